/*
 * Pairs a list of HealthSample records with an optional nextCursor string, which defaults to null.
 */
package tech.ralrirel.android.health

data class HealthReadSamplesOutput(
    val samples: List<HealthSample>,
    val nextCursor: String? = null,
)
