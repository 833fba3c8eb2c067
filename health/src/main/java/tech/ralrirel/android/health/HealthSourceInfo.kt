/*
 * Both fields default to null, so a source may lack either an identifier or a name.
 */
package tech.ralrirel.android.health

data class HealthSourceInfo(
    val bundleId: String? = null,
    val name: String? = null,
)
