/*
 * Tags exercise records with their platform, which defaults to "android".
 */
package tech.ralrirel.android.health

data class HealthExercisePlatformDetails(
    val platform: String = "android",
)
