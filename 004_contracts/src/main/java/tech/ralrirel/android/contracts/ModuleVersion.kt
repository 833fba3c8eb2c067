package tech.ralrirel.android.contracts

/**
 * As a data class, two versions are equal only when semver and apiLevel both match.
 */
data class ModuleVersion(
    val semver: String,
    val apiLevel: Int,
)
