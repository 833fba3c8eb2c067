/*
 * Has the same paging fields as the exercise request, plus a HealthDataType field, with descending
 * order and no limit or cursor by default.
 */
package tech.ralrirel.android.health

data class HealthReadSamplesInput(
    val dataType: HealthDataType,
    val startDate: String,
    val endDate: String,
    val limit: Int? = null,
    val ascending: Boolean = false,
    val cursor: String? = null,
)
