/*
 * Runs the foreground location request for one precision level and maps the dialog result into a
 * GeolocationResponse. Only the permission tied to the requested precision is asked for. Whether
 * precise and background access are held is then read from the live grant state, not from the
 * dialog. A grant yields GRANTED with the precision actually held, and a refusal becomes DENIED or
 * BLOCKED depending on the rationale check.
 */
package tech.ralrirel.android.geolocation.internal

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import tech.ralrirel.android.contracts.PermissionRequesterActivity
import tech.ralrirel.android.geolocation.GeolocationDetails
import tech.ralrirel.android.geolocation.GeolocationPrecisionTypes
import tech.ralrirel.android.geolocation.GeolocationResponse
import tech.ralrirel.android.geolocation.GeolocationStatus

class ForegroundPermissionStrategy : PermissionStrategy {

    override suspend fun requestLocationPermission(
        activity: Activity,
        precision: GeolocationPrecisionTypes
    ): GeolocationResponse {
        val permissionGetterActivity = (activity as? PermissionRequesterActivity)
            ?: throw IllegalStateException("Host Activity must implement PermissionRequesterActivity.")

        // Only one permission is requested, so for a precise request the result map has no
        // approximate key.
        val permissionsToRequest = listOf(precision.androidPermission)

        val resultMap = permissionGetterActivity.requestPermission(permissionsToRequest)()

        // The approximate entry decides the outcome. A precise request has none, and its granted
        // precise entry includes approximate access; a missing entry counts as not granted.
        val isApproximateGranted = resultMap[GeolocationPrecisionTypes.approximate.androidPermission]
            ?: resultMap[precision.androidPermission] ?: false

        return if (isApproximateGranted) {
            // This reads the live grant state, so a precise grant held from earlier is reported as
            // precise even when only approximate was requested.
            val isPreciseGranted = ContextCompat.checkSelfPermission(activity,
                GeolocationPrecisionTypes.precise.androidPermission) ==
                    PackageManager.PERMISSION_GRANTED
            // Background access is never requested here, only reported, and it is always false
            // below API 29.
            val isBackgroundGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED

            val finalPrecision = if (isPreciseGranted) {
                GeolocationPrecisionTypes.precise
            } else {
                GeolocationPrecisionTypes.approximate
            }

            GeolocationResponse(
                GeolocationStatus.GRANTED,
                GeolocationDetails(finalPrecision, isBackgroundGranted)
            )
        } else {

            // If the system says a rationale should be shown, the user refused but can still be
            // asked again, which gives DENIED; otherwise the result is BLOCKED.
            val shouldShow = !isApproximateGranted &&
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        precision.androidPermission
                    )
            if (shouldShow) {
                GeolocationResponse(
                    GeolocationStatus.DENIED,
                    null
                )
            } else {
                GeolocationResponse(
                    GeolocationStatus.BLOCKED,
                    null
                )
            }
        }
    }
}
