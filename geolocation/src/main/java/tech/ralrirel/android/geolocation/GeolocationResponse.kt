package tech.ralrirel.android.geolocation

/**
 * Represents the response of geolocation-related operations.
 * Contains the status and, if applicable, additional details.
 *
 * @property status The current geolocation permission status.
 * @property details Optional details related to geolocation permissions.
 */
data class GeolocationResponse(
    val status: GeolocationStatus,
    val details: GeolocationDetails?
)
