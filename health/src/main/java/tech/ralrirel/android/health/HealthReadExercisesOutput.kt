/*
 * Pairs a list of HealthExercise records with an optional nextCursor string, which defaults to
 * null.
 */
package tech.ralrirel.android.health

data class HealthReadExercisesOutput(
    val exercises: List<HealthExercise>,
    val nextCursor: String? = null,
)
