/*
 * Holds one numeric value with its unit, start and end dates and an optional source, and exposes
 * its id and startDate as HealthPagedRecord pagination keys.
 */
package tech.ralrirel.android.health

data class HealthSample(
    val id: String,
    val dataType: HealthDataType,
    val startDate: String,
    val endDate: String,
    val value: Double,
    val unit: String,
    val source: HealthSourceInfo? = null,
) : HealthPagedRecord {
    override val paginationId: String get() = id
    override val paginationStartDate: String get() = startDate
}
