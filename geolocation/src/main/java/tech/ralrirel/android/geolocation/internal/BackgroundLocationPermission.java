/*
 * Reports the background location permission state for an Activity as a GeolocationResponse.
 * Details are filled in only when the permission is granted; every other status carries null
 * details.
 */
package tech.ralrirel.android.geolocation.internal;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import tech.ralrirel.android.geolocation.GeolocationDetails;
import tech.ralrirel.android.geolocation.GeolocationPrecisionTypes;
import tech.ralrirel.android.geolocation.GeolocationResponse;
import tech.ralrirel.android.geolocation.GeolocationStatus;

abstract public class BackgroundLocationPermission {
    public static GeolocationResponse checkBackgroundLocation(Activity activity) {
        // ACCESS_BACKGROUND_LOCATION is a separate permission only from Android Q (API 29), so
        // older versions get UNAVAILABLE.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return new GeolocationResponse(GeolocationStatus.UNAVAILABLE, null);
        }

        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return new GeolocationResponse(
                    GeolocationStatus.GRANTED,
                    new GeolocationDetails(GeolocationPrecisionTypes.precise, true)
            );

        }

        // A true rationale flag maps to DENIED and false maps to BLOCKED, so a permission never
        // requested yet also reads as BLOCKED, since Android returns false then too.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        GeolocationStatus status = showRationale ? GeolocationStatus.DENIED : GeolocationStatus.BLOCKED;
        return new GeolocationResponse(status, null);
    }
}
