/*
 * Describes one exercise session and gives its id and start date to the paging logic through
 * HealthPagedRecord.
 */
package tech.ralrirel.android.health

data class HealthExercise(
    val id: String,
    val exerciseType: String,
    val platformDetails: HealthExercisePlatformDetails,
    val startDate: String,
    val endDate: String,
    val durationSeconds: Double,
    val title: String? = null,
    val notes: String? = null,
    val source: HealthSourceInfo? = null,
) : HealthPagedRecord {
    /**
     * Pagination reads the session id and start date unchanged, so paging sees the same values the
     * caller receives.
     */
    override val paginationId: String
        get() = id

    override val paginationStartDate: String
        get() = startDate
}
