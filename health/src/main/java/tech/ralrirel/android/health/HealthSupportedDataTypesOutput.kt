/*
 * Wraps the list of HealthDataType values in a single output object.
 */
package tech.ralrirel.android.health

data class HealthSupportedDataTypesOutput(val types: List<HealthDataType>)
