/*
 * Holds the parsed characteristic names a caller asked for, in request order.
 */
package tech.ralrirel.android.health

internal data class HealthCharacteristicsInput(
    val names: List<HealthCharacteristicName>,
)
