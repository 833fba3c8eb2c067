/*
 * Shared contract for the foreground and background permission flows: suspends until a
 * GeolocationResponse is ready for the given activity and precision.
 */
package tech.ralrirel.android.geolocation.internal

import android.app.Activity
import tech.ralrirel.android.geolocation.GeolocationPrecisionTypes
import tech.ralrirel.android.geolocation.GeolocationResponse

interface PermissionStrategy {
    suspend fun requestLocationPermission(
        activity: Activity,
        precision: GeolocationPrecisionTypes
    ): GeolocationResponse
}
