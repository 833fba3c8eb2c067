// Stand-in for Google Play services' fused location provider, which is absent here: the members
// that GeolocationChecker calls, handing on to android.location.LocationManager.
package com.google.android.gms.location

import android.app.Activity
import android.content.Context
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

class CurrentLocationRequest private constructor(val priority: Int, val granularity: Int) {
    class Builder {
        private var priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY
        private var granularity = Granularity.GRANULARITY_PERMISSION_LEVEL
        fun setPriority(priority: Int) = apply { this.priority = priority }
        fun setGranularity(granularity: Int) = apply { this.granularity = granularity }
        fun build() = CurrentLocationRequest(priority, granularity)
    }
}

class FusedLocationProviderClient(private val activity: Activity) {
    /** A fresh location from the first enabled provider (network, then GPS); null when none is on. */
    fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location?> {
        val result = TaskCompletionSource<Location?>()
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) }
        if (provider == null) result.setResult(null)
        else manager.getCurrentLocation(provider, null, activity.mainExecutor) { result.setResult(it) }
        return result.task
    }
}
