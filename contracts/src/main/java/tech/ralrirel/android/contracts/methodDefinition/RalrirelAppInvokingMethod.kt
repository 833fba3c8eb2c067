/*
 * Holds a slug and version string, carried to exposed methods through ModuleMethodParams.
 */
package tech.ralrirel.android.contracts.methodDefinition

data class RalrirelAppInvokingMethod(
    val slug: String,
    val version: String
)
