package tech.ralrirel.android.contracts

/**
 * Represents version information for an Ralrirel module.
 * This data class captures semantic versioning and build code information.
 *
 * @property semver The semantic version string of the module (MAJOR.MINOR.PATCH)
 * @property buildCode Numeric build code for the module version
 */
data class ModuleVersion(
    val semver: String,
    val buildCode: Int
)
