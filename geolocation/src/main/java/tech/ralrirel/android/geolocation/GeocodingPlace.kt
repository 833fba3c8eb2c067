/*
 * Holds one geocoding result as a coordinate pair plus address parts.
 */
package tech.ralrirel.android.geolocation

/**
 * Only latitude and longitude are required; every address field may be null.
 */
data class GeocodingPlace(
    val latitude: Double,
    val longitude: Double,
    val name: String?,
    val street: String?,
    val subLocality: String?,
    val locality: String?,
    val subAdministrativeArea: String?,
    val administrativeArea: String?,
    val postalCode: String?,
    val country: String?,
    val countryCode: String?,
    val formattedAddress: String?,
)
