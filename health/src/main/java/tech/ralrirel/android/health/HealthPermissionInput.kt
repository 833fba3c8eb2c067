/*
 * Data type names whose read permissions are to be requested.
 */
package tech.ralrirel.android.health

data class HealthPermissionInput(
    val read: List<String>,
)
