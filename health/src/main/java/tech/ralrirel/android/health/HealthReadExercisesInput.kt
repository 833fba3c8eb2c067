/*
 * Request parameters for reading exercises between two date strings; defaults to descending order
 * with no limit and no cursor.
 */
package tech.ralrirel.android.health

data class HealthReadExercisesInput(
    val startDate: String,
    val endDate: String,
    val limit: Int? = null,
    val ascending: Boolean = false,
    val cursor: String? = null,
)
