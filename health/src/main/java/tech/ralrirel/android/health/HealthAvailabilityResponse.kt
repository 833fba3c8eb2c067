/*
 * Builds the availability result maps; only the unavailable form carries a reason key, set to the
 * enum constant's name.
 */
package tech.ralrirel.android.health

internal object HealthAvailabilityResponse {
    fun available(): Map<String, Any?> = mapOf("available" to true)

    fun unavailable(reason: HealthAvailabilityReason): Map<String, Any?> = mapOf(
        "available" to false,
        "reason" to reason.name,
    )
}
