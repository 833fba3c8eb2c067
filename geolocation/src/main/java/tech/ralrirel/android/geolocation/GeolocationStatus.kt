package tech.ralrirel.android.geolocation

/**
 * Enum representing different geolocation permission states.
 */
enum class GeolocationStatus {

    /** Permission has been granted. */
    GRANTED,

    /** Permission has been denied. */
    DENIED,

    /** Geolocation service is unavailable. */
    UNAVAILABLE,

    /** Permission is blocked. */
    BLOCKED,

    /** Permission is granted with limitations. */
    LIMITED
}
