/*
 * Asks the user for background location access on top of an existing precise grant and turns the
 * answer into a GeolocationResponse. The host activity shows the permission dialog through
 * PermissionRequesterActivity. The checks run in a fixed order, so a host without that interface,
 * or a missing precise grant, throws before the API-level test or any dialog. Every response
 * reports precise precision, and only the background flag changes with the answer.
 */
package tech.ralrirel.android.geolocation.internal

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import tech.ralrirel.android.contracts.PermissionRequesterActivity
import tech.ralrirel.android.geolocation.GeolocationDetails
import tech.ralrirel.android.geolocation.GeolocationPrecisionTypes
import tech.ralrirel.android.geolocation.GeolocationResponse
import tech.ralrirel.android.geolocation.GeolocationStatus

/**
 * Strategy to request background location permission.
 * Handles both granting and denying the permission.
 */
class BackgroundPermissionStrategy : PermissionStrategy {

    override suspend fun requestLocationPermission(
        activity: Activity,
        precision: GeolocationPrecisionTypes
    ): GeolocationResponse {
        // Check for Host Activity implementation
        val permissionGetterActivity = (activity as? PermissionRequesterActivity)
            ?: throw IllegalStateException("Host Activity must implement PermissionRequesterActivity.")

        // Ensure precise location permission is granted before requesting background
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Thrown on every API level, including below Q, because this check runs before the
            // version test.
            throw IllegalStateException("Precise location permission must be granted before requesting background permission")
        }

        // ACCESS_BACKGROUND_LOCATION exists from API 29 (Q), so on older levels nothing is
        // requested and UNAVAILABLE is returned with the background flag false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return GeolocationResponse(
                status = GeolocationStatus.UNAVAILABLE,
                details = GeolocationDetails(GeolocationPrecisionTypes.precise, false)
            )
        }

        val permissionsToRequest = listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

        // The call returned by requestPermission is invoked at once and suspends until the result
        // map arrives; a missing key counts as not granted.
        val resultMap = permissionGetterActivity.requestPermission(permissionsToRequest)()
        val isGranted = resultMap[Manifest.permission.ACCESS_BACKGROUND_LOCATION] ?: false

        return if (isGranted) {
            GeolocationResponse(
                status = GeolocationStatus.GRANTED,
                details = GeolocationDetails(GeolocationPrecisionTypes.precise, true)
            )
        } else {
            // A refusal leaves the foreground precise grant in place, so the result is LIMITED
            // rather than DENIED.
            GeolocationResponse(
                status = GeolocationStatus.LIMITED,
                details = GeolocationDetails(GeolocationPrecisionTypes.precise, false)
            )
        }
    }
}
