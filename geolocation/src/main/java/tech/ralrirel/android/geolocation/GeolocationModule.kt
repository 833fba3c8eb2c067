package tech.ralrirel.android.geolocation

import android.annotation.SuppressLint
import android.location.LocationManager
import tech.ralrirel.android.contracts.RalrirelContextProvider
import tech.ralrirel.android.contracts.RalrirelModule
import tech.ralrirel.android.contracts.ModuleVersion
import tech.ralrirel.android.geolocation.internal.DefaultPermissionChecker
import tech.ralrirel.android.geolocation.internal.ForegroundPermissionStrategy
import tech.ralrirel.android.geolocation.internal.GeolocationChecker
import tech.ralrirel.android.geolocation.internal.PermissionStrategy

/**
 * A module for handling geolocation-related operations.
 * This module provides functionality to check, request, and retrieve the current geolocation.
 *
 * The module offers the following methods:
 * - checkPermission
 * - requestPermission
 * - getCurrentLocation
 * - upgradeToBackgroundPermission
 */
@SuppressLint("UnusedClass")
class GeolocationModule : RalrirelModule {

    /**
     * A single checker instance serves every exposed method of this module.
     */
    private val geolocationService = GeolocationChecker

    /**
     * Returns the namespace for this module.
     *
     * @return The namespace string "geolocation".
     */
    override fun namespace(): String {
        return "geolocation"
    }

    /**
     * Initializes the module and exposes the available methods.
     *
     * @param contextProvider The provider for the Ralrirel context.
     */
    override fun start(contextProvider: RalrirelContextProvider) {
        // Method to check geolocation permission
        contextProvider.exposeMethod("checkPermission") { params ->
            val activity = params.androidUIContext.toActivityNotNull()
            // Precision must exactly match an enum entry name; anything else throws
            // IllegalArgumentException before any check runs.
            val input = GeolocationCheckInput(params.data.getString("precision"))

            return@exposeMethod geolocationService.checkGeolocation(input, activity)
        }

        // Method to request geolocation permission
        contextProvider.exposeMethod("requestPermission") { params ->
            val activity = params.androidUIContext.toActivityNotNull()
            val input = GeolocationRequestInput(params.data.getString("precision"))
            val precision = input.precision

            val isGpsEnabled = geolocationService.isProviderEnabled(LocationManager.GPS_PROVIDER, activity)
            val isNetworkEnabled = geolocationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER, activity)

            // With both the GPS and network providers switched off, no permission is requested and
            // the caller gets UNAVAILABLE with no details.
            if (!isGpsEnabled && !isNetworkEnabled) {
                return@exposeMethod GeolocationResponse(GeolocationStatus.UNAVAILABLE, null)
            }

            // Precise requests go through DefaultPermissionChecker and approximate ones through
            // ForegroundPermissionStrategy; both receive the chosen precision.
            val permissionChecker: PermissionStrategy = if (precision == GeolocationPrecisionTypes.precise) {
                DefaultPermissionChecker()
            } else {
                ForegroundPermissionStrategy()
            }

            return@exposeMethod permissionChecker.requestLocationPermission(activity, precision)
        }

        // Suspended method to retrieve the current geolocation.
        contextProvider.exposeMethod("getCurrentLocation") { params ->
            val activity = params.androidUIContext.toActivityNotNull()

            // No input is read here; only the calling activity is needed.
            return@exposeMethod geolocationService.fetchCurrentLocation(activity)
        }

        // Method to request background location permission.
        contextProvider.exposeMethod("upgradeToBackgroundPermission") { params ->
            val activity = params.androidUIContext.toActivityNotNull()

            // Unlike requestPermission, this path does not first check whether a location provider
            // is enabled.
            return@exposeMethod geolocationService.requestLocationAccess(activity)
        }
    }

    /**
     * Returns the version of the module.
     *
     * @return The module version.
     */
    override fun version(): ModuleVersion {
        return ModuleVersion("1.2.0", 2)
    }
}
