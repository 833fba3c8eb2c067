/*
 * Reports, without prompting, whether background location is currently granted. Below API 29 it
 * always returns false, because the separate background permission is only checked from Q onward.
 */
package tech.ralrirel.android.geolocation.internal

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Utility class for checking background location permission status.
 */
object BackgroundPermissionUtils {
    fun hasBackgroundLocationPermission(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
        return false
    }
}
