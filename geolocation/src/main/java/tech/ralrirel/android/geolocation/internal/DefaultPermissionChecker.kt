package tech.ralrirel.android.geolocation.internal

import android.app.Activity
import androidx.core.app.ActivityCompat
import tech.ralrirel.android.contracts.PermissionRequesterActivity
import tech.ralrirel.android.geolocation.GeolocationDetails
import tech.ralrirel.android.geolocation.GeolocationPrecisionTypes
import tech.ralrirel.android.geolocation.GeolocationResponse
import tech.ralrirel.android.geolocation.GeolocationStatus

/**
 * Default implementation of [PermissionStrategy] that knows how to request permissions using
 * the [PermissionRequesterActivity] contract.
 *
 * This class encapsulates the logic for requesting location permissions based on the desired
 * [GeolocationPrecisionTypes] and interpreting the results to provide a clear [GeolocationResponse]
 * to the caller. The caller's [Activity] must implement [PermissionRequesterActivity] to handle
 * permission requests.
 *
 * The permission request flow will result in one of the following responses:
 * - [GeolocationStatus.GRANTED]: If both precise and approximate permissions are granted.
 * - [GeolocationStatus.LIMITED]: If only approximate permission is granted.
 * - [GeolocationStatus.DENIED]: If the permission is denied, but the system will allow a subsequent
 *   request (i.e., `shouldShowRequestPermissionRationale()` returns true).
 * - [GeolocationStatus.BLOCKED]: In every other case, e.g. if the permission is permanently denied
 *   (i.e., `shouldShowRequestPermissionRationale()` returns false after a denial).
 */
internal class DefaultPermissionChecker : PermissionStrategy {

    /**
     * Requests location permissions based on the specified precision and returns a structured response.
     *
     * **Prerequisite:** The [activity] must implement the [PermissionRequesterActivity] interface.
     *
     * @param activity The [Activity] from which to request the permission. This must be an instance
     *                 of [PermissionRequesterActivity].
     * @param precision The desired level of location precision ([GeolocationPrecisionTypes.precise] or
     *                  [GeolocationPrecisionTypes.approximate]). The request will always check for
     *                  [GeolocationPrecisionTypes.approximate] permission as a baseline for granted status.
     * @return A [GeolocationResponse] object containing the status of the permission request and
     *         location details (including background access status, if applicable).
     * @throws IllegalStateException if the provided [activity] does not implement
     *                               [PermissionRequesterActivity].
     */
    override suspend fun requestLocationPermission(
        activity: Activity, precision: GeolocationPrecisionTypes
    ): GeolocationResponse {

        // The check runs before any request, so a host without the contract gets an exception and
        // no permission dialog is shown.
        if (activity !is PermissionRequesterActivity) {
            throw IllegalStateException("Host Activity must implement PermissionRequesterActivity.")
        }

        // Always request BOTH the requested and the approximate permission to determine the outcome.
        val permissionsToRequest = listOf(
            precision.androidPermission, GeolocationPrecisionTypes.approximate.androidPermission
        )

        // The request's return value is invoked with the trailing parentheses. The resulting map
        // is keyed by permission string.
        val results = activity.requestPermission(permissionsToRequest)()

        // The approximate location permission is the baseline for any location access.
        // A missing result counts as not granted.
        val isApproximateGranted = results[GeolocationPrecisionTypes.approximate.androidPermission] ?: false

        // A missing precise entry counts as not granted, so GRANTED is returned only when the
        // result map reports precise as granted. A request for approximate that carries no precise
        // entry ends as LIMITED at best.
        val isPreciseGranted = results[GeolocationPrecisionTypes.precise.androidPermission] ?: false
        // This is read after the request, so it reflects the state the dialog left behind. It is
        // computed for every branch but only reported in the two granted ones.
        val hasBackgroundPermission = BackgroundPermissionUtils.hasBackgroundLocationPermission(activity)

        // Branch order matters. The two granted cases come first, so the third case is reached
        // only when approximate was not granted. A result with precise granted but approximate
        // denied skips the rationale check and ends as BLOCKED.
        return when {
            // Case 1: Granted precise and approximate permissions.
            isPreciseGranted && isApproximateGranted -> {
                GeolocationResponse(
                    status = GeolocationStatus.GRANTED,
                    details = GeolocationDetails(
                        precision = GeolocationPrecisionTypes.precise,
                        backgroundPermission = hasBackgroundPermission
                    )
                )
            }

            // Case 2: Only approximate permission was granted.
            // If only approximate is granted, it means the precise one was denied.
            !isPreciseGranted && isApproximateGranted -> {
                GeolocationResponse(
                    status = GeolocationStatus.LIMITED,
                    details = GeolocationDetails(
                        precision = GeolocationPrecisionTypes.approximate,
                        backgroundPermission = hasBackgroundPermission
                    )
                )
            }

            // Case 3: Denied, but the system still allows asking again.
            !isPreciseGranted && ActivityCompat.shouldShowRequestPermissionRationale(activity, precision.androidPermission) -> {
                // The rationale check uses the requested permission, not the approximate one. It
                // is asked only after the request has returned.
                GeolocationResponse(status = GeolocationStatus.DENIED, details = null)
            }

            // Case 4: Any other outcome, e.g. the system won't show a dialog again.
            else -> {
                GeolocationResponse(status = GeolocationStatus.BLOCKED, details = null)
            }
        }
    }
}
