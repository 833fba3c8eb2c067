package tech.ralrirel.android.geolocation

/**
 * Extra geolocation information attached to a [GeolocationResponse].
 *
 * @property precision The precision level (`approximate` or `precise`), if any.
 * @property backgroundPermission Indicates whether background permission is granted.
 */
data class GeolocationDetails(
    val precision: GeolocationPrecisionTypes?,
    val backgroundPermission: Boolean
)
