package tech.ralrirel.android.geolocation

import android.Manifest

/**
 * Defines possible precision levels for geolocation data.
 */
enum class GeolocationPrecisionTypes(val androidPermission: String) {

    /** Provides approximate geolocation data (low accuracy). */
    approximate(Manifest.permission.ACCESS_COARSE_LOCATION),

    /** Provides precise geolocation data (high accuracy). */
    precise(Manifest.permission.ACCESS_FINE_LOCATION);

    companion object {
        /**
         * Creates a [GeolocationPrecisionTypes] instance from a string value.
         *
         * @param precision The precision level as a string.
         * @throws IllegalArgumentException if the value does not match any enum entry.
         */
        fun fromString(precision: String): GeolocationPrecisionTypes {
            return try {
                // Matching is case-sensitive against the lowercase entry names, so "Precise" or
                // "PRECISE" is rejected.
                GeolocationPrecisionTypes.valueOf(precision)
            } catch (e: IllegalArgumentException) {
                // The message carries the raw input as a dotted key; the original exception is not
                // kept as the cause.
                throw IllegalArgumentException("value.$precision.is.not.valid")
            }
        }
    }
}
