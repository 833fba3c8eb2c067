/*
 * Flattens a GeocodingPlace into a string-keyed map whose keys match its property names.
 */
package tech.ralrirel.android.geolocation

internal fun GeocodingPlace.toBridgeMap(): Map<String, Any?> {
    // Null fields stay in the map as null-valued entries rather than being dropped.
    return mapOf(
        "latitude" to latitude,
        "longitude" to longitude,
        "name" to name,
        "street" to street,
        "subLocality" to subLocality,
        "locality" to locality,
        "subAdministrativeArea" to subAdministrativeArea,
        "administrativeArea" to administrativeArea,
        "postalCode" to postalCode,
        "country" to country,
        "countryCode" to countryCode,
        "formattedAddress" to formattedAddress,
    )
}
