/*
 * Reads the current location permission state, drives the background request and fetches a single
 * location fix. checkGeolocation is the read-only core: it first makes sure location is switched
 * on, then maps the grants held to a GeolocationResponse. fetchCurrentLocation uses it as a gate
 * before asking the fused provider for a fix. requestLocationAccess goes on to
 * BackgroundPermissionStrategy only when the background check leaves something to ask. No state is
 * kept between calls.
 */
package tech.ralrirel.android.geolocation.internal

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.annotation.RequiresPermission
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import tech.ralrirel.android.geolocation.GeolocationCheckInput
import tech.ralrirel.android.geolocation.GeolocationDetails
import tech.ralrirel.android.geolocation.GeolocationPrecisionTypes
import tech.ralrirel.android.geolocation.GeolocationResponse
import tech.ralrirel.android.geolocation.GeolocationStatus

internal object GeolocationChecker {

    fun checkGeolocation(input: GeolocationCheckInput, activity: Activity): GeolocationResponse {
        val precision = input.precision

        // UNAVAILABLE takes priority over any grant, because permissions are not checked at all
        // while location is off. On API 28 and up both calls read the same device-wide switch.
        if (!isProviderEnabled(LocationManager.GPS_PROVIDER, activity) &&
            !isProviderEnabled(LocationManager.NETWORK_PROVIDER, activity)
        ) {
            return GeolocationResponse(status = GeolocationStatus.UNAVAILABLE, details = null)
        }


        // For an approximate request, holding the approximate permission is enough for GRANTED.
        // The reported precision is precise if the precise grant is also held.
        if (precision == GeolocationPrecisionTypes.approximate) {

            val hasApprox = ContextCompat.checkSelfPermission(
                activity,
                GeolocationPrecisionTypes.approximate.androidPermission
            ) == PackageManager.PERMISSION_GRANTED

            val hasBackground = BackgroundPermissionUtils.hasBackgroundLocationPermission(activity)

            return if (hasApprox) {
                val hasPrecise = ContextCompat.checkSelfPermission(
                    activity,
                    GeolocationPrecisionTypes.precise.androidPermission
                ) == PackageManager.PERMISSION_GRANTED

                val finalPrecision = if (hasPrecise)
                    GeolocationPrecisionTypes.precise
                else
                    GeolocationPrecisionTypes.approximate

                GeolocationResponse(
                    status = GeolocationStatus.GRANTED,
                    details = GeolocationDetails(
                        precision = finalPrecision,
                        backgroundPermission = hasBackground
                    )
                )
            } else {
                // A rationale value of true means the user refused but can still be asked again
                // (DENIED); false is treated as BLOCKED.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        precision.androidPermission
                    )
                ) {
                    GeolocationResponse(status = GeolocationStatus.DENIED, details = null)
                } else {
                    GeolocationResponse(status = GeolocationStatus.BLOCKED, details = null)
                }
            }
        }


        // Any other precision is handled as a precise request, and the outcome depends on both
        // grants.
        val approximateGranted = ContextCompat.checkSelfPermission(
            activity, GeolocationPrecisionTypes.approximate.androidPermission
        ) == PackageManager.PERMISSION_GRANTED

        val preciseGranted = ContextCompat.checkSelfPermission(
            activity, GeolocationPrecisionTypes.precise.androidPermission
        ) == PackageManager.PERMISSION_GRANTED

        val backgroundGranted = BackgroundPermissionUtils.hasBackgroundLocationPermission(activity)

        // Example: approximate granted and precise not gives LIMITED with approximate precision
        // and the live background flag. With neither granted, the rationale check chooses between
        // DENIED and BLOCKED.
        return when {
            preciseGranted && approximateGranted -> GeolocationResponse(
                status = GeolocationStatus.GRANTED,
                details = GeolocationDetails(
                    precision = GeolocationPrecisionTypes.precise,
                    backgroundPermission = backgroundGranted
                )
            )

            !preciseGranted && approximateGranted -> GeolocationResponse(
                status = GeolocationStatus.LIMITED,
                details = GeolocationDetails(
                    precision = GeolocationPrecisionTypes.approximate,
                    backgroundPermission = backgroundGranted
                )
            )

            !preciseGranted && ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                precision.androidPermission
            ) -> GeolocationResponse(status = GeolocationStatus.DENIED, details = null)

            else -> GeolocationResponse(status = GeolocationStatus.BLOCKED, details = null)
        }
    }


    fun isProviderEnabled(
        provider: String,
        activity: Activity
    ): Boolean {
        val locationManager =
            ContextCompat.getSystemService(activity, LocationManager::class.java)!!

        // From API 28 the provider argument is ignored and the global location setting is read;
        // below that, only the named provider is checked.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            locationManager.isProviderEnabled(provider)
        }
    }

    /**
     * A background status of GRANTED or UNAVAILABLE is returned as is, with no dialog. Any other
     * status goes to BackgroundPermissionStrategy, which throws if the precise grant is missing.
     */
    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    suspend fun requestLocationAccess(activity: Activity): GeolocationResponse {

        if (!isProviderEnabled(LocationManager.GPS_PROVIDER, activity) &&
            !isProviderEnabled(LocationManager.NETWORK_PROVIDER, activity)
        ) {
            return GeolocationResponse(status = GeolocationStatus.UNAVAILABLE, details = null)
        }

        val background = BackgroundLocationPermission.checkBackgroundLocation(activity)

        if (background.status == GeolocationStatus.GRANTED ||
            background.status == GeolocationStatus.UNAVAILABLE
        ) {
            return background
        }

        val strategy = BackgroundPermissionStrategy()
        return strategy.requestLocationPermission(activity, GeolocationPrecisionTypes.precise)
    }

    @RequiresPermission(
        anyOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION]
    )
    suspend fun fetchCurrentLocation(activity: Activity): Map<String, Double> {

        val fusedClient = LocationServices.getFusedLocationProviderClient(activity)

        // checkGeolocation returns LIMITED when only approximate access is held, so below API 29
        // only a precise grant passes this gate. From API 29 approximate access is enough.
        val minPrecision =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                GeolocationPrecisionTypes.precise
            else
                GeolocationPrecisionTypes.approximate

        val permissionResponse =
            checkGeolocation(GeolocationCheckInput(minPrecision), activity)

        // GRANTED falls through to the location request. UNAVAILABLE and every other status throw
        // before the fused client is used.
        when (permissionResponse.status) {
            GeolocationStatus.GRANTED -> {

            }

            GeolocationStatus.UNAVAILABLE -> throw Exception("Ralrirel.PermissionError.locationNotEnabled")
            else -> {
                throw Exception("Ralrirel.PermissionError.permissionNotGranted")


            }
        }

        // Balanced power priority is used, and the granularity follows the permission level, so an
        // approximate-only grant receives a coarse fix.
        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
            .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
            .build()

        // The coroutine resumes once, from whichever listener fires. A null location throws, and a
        // successful result has only latitude and longitude keys.
        return suspendCoroutine { continuation ->
            fusedClient.getCurrentLocation(request, null)
                .addOnSuccessListener { location ->
                    if (location != null) {
                        val locationResponse = mapOf(
                            "latitude" to location.latitude,
                            "longitude" to location.longitude
                        )
                        continuation.resume(locationResponse)
                    } else {
                        continuation.resumeWithException(Exception("Ralrirel.GeolocationService.cannot.get.location"))
                    }
                }
                .addOnFailureListener {
                    continuation.resumeWithException(Exception("Ralrirel.GeolocationService.error.getting.location"))
                }
        }
    }
}
