// Stand-in for Google Play services' fused location provider, which is absent here: the members
// that GeolocationChecker calls, handing on to android.location.LocationManager.
package com.google.android.gms.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}

object Priority {
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

object Granularity {
    const val GRANULARITY_PERMISSION_LEVEL = 0
}

class CurrentLocationRequest private constructor(val granularity: Int) {
    class Builder {
        private var granularity = Granularity.GRANULARITY_PERMISSION_LEVEL
        /** Every provider here gives the same fix, so the priority changes nothing. */
        fun setPriority(priority: Int) = this
        fun setGranularity(granularity: Int) = apply { this.granularity = granularity }
        fun build() = CurrentLocationRequest(granularity)
    }
}

class FusedLocationProviderClient(private val activity: Activity) {
    /**
     * A fresh location from the first enabled provider (network, then GPS); null when none is on.
     * At permission-level granularity without ACCESS_FINE_LOCATION, it is rounded to about a km.
     */
    fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location?> {
        val result = TaskCompletionSource<Location?>()
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) }
        val coarse = request.granularity == Granularity.GRANULARITY_PERMISSION_LEVEL &&
            activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        if (provider == null) result.setResult(null)
        else manager.getCurrentLocation(provider, null, activity.mainExecutor) { location ->
            result.setResult(if (coarse && location != null) Location(location).apply {
                latitude = Math.round(latitude * 100) / 100.0
                longitude = Math.round(longitude * 100) / 100.0
            } else location)
        }
        return result.task
    }
}
