package tech.ralrirel.android.geolocation

/**
 * Input model for geolocation check.
 * Supports converting a precision string to a [GeolocationPrecisionTypes] enum.
 *
 * @property precision The expected precision level.
 */
data class GeolocationCheckInput(
    val precision: GeolocationPrecisionTypes
) {
    /**
     * Maps a raw precision string to a [GeolocationPrecisionTypes] enum.
     *
     * @param precision Precision string as defined in [GeolocationPrecisionTypes].
     * @throws IllegalArgumentException if the precision value is invalid.
     */
    constructor(precision: String) : this(GeolocationPrecisionTypes.fromString(precision))
}
