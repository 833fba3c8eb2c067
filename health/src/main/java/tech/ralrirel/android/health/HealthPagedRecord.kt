/*
 * Start date and id a record exposes for pagination.
 */
package tech.ralrirel.android.health

interface HealthPagedRecord {
    val paginationStartDate: String
    val paginationId: String
}
