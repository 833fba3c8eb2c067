/*
 * Holds the inputs for a reverse lookup: coordinates, result cap and locale.
 */
package tech.ralrirel.android.geolocation

import java.util.Locale

data class ReverseGeocodeInput(
    val latitude: Double,
    val longitude: Double,
    val maxResults: Int,
    val locale: Locale,
)
