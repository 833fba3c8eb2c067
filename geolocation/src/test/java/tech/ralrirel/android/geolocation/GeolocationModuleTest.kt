/*
 * Drives the geolocation module through HostScript lines and compares each call's result or error
 * message with an expected response. Lines set the phone's state: granted permissions, rationale
 * flags, the location switch and simulated positions. A "dialog" line answers the permission
 * dialog that a pending requestPermission or upgrade call opened. Each line settles the main
 * looper before returning, so a result can be read right after the line that completes the call.
 */
package tech.ralrirel.android.geolocation

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.ralrirel.android.example.HostScript
import tech.ralrirel.android.geolocation.GeolocationPrecisionTypes.approximate
import tech.ralrirel.android.geolocation.GeolocationPrecisionTypes.precise

@RunWith(RobolectricTestRunner::class)
class GeolocationModuleTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so every test starts with a fresh
     * Activity, host and permission state.
     */
    private val script = HostScript()

    /**
     * getOrThrow rethrows the call's failure, and the cast fails if the module returned any other
     * type.
     */
    private fun response(method: String) = script.result(method) as GeolocationResponse

    /**
     * Passes the precision string into the JSON as given, so callers choose the exact spelling the
     * module checks.
     */
    private fun check(precision: String): GeolocationResponse {
        script.line("geolocation.checkPermission {\"precision\": \"$precision\"}")
        return response("geolocation.checkPermission")
    }

    @Test
    fun checkPermissionTellsPreciseFromApproximate() {
        // With coarse access only, a precise check is expected as LIMITED and an approximate check
        // as GRANTED, both reporting approximate and no background access.
        script.line("granted ACCESS_COARSE_LOCATION")
        assertEquals(GeolocationResponse(GeolocationStatus.LIMITED, GeolocationDetails(approximate, false)), check("precise"))
        assertEquals(GeolocationResponse(GeolocationStatus.GRANTED, GeolocationDetails(approximate, false)), check("approximate"))
        // Adding fine and background access lifts the precise check to GRANTED, with precise
        // precision and background true.
        script.line("granted ACCESS_FINE_LOCATION ACCESS_BACKGROUND_LOCATION")
        assertEquals(GeolocationResponse(GeolocationStatus.GRANTED, GeolocationDetails(precise, true)), check("precise"))
    }

    @Test
    fun checkPermissionTellsDeniedFromBlockedAndUnavailable() {
        // Nothing is granted and no rationale is set, so BLOCKED is expected. Setting a rationale
        // for fine location turns the answer into DENIED.
        assertEquals(GeolocationStatus.BLOCKED, check("precise").status)
        script.line("rationale ACCESS_FINE_LOCATION true")
        assertEquals(GeolocationStatus.DENIED, check("precise").status)
        // With the location switch off, the status is UNAVAILABLE and details are null, even
        // though the permission state is unchanged.
        script.line("location off")
        assertEquals(GeolocationResponse(GeolocationStatus.UNAVAILABLE, null), check("precise"))
    }

    @Test
    fun checkPermissionRejectsAnUnknownPrecision() {
        // Precision values are matched case-sensitively, so "Precise" is refused with this
        // message.
        script.line("geolocation.checkPermission {\"precision\": \"Precise\"}")
        assertEquals("value.Precise.is.not.valid", script.error("geolocation.checkPermission"))
    }

    @Test
    fun requestPermissionAsksForPreciseAndApproximate() {
        script.line("geolocation.requestPermission {\"precision\": \"precise\"}")
        // The dialog grants coarse location only, so the precise request settles as LIMITED.
        // Granting both fine and coarse next gives GRANTED precise without background.
        script.line("dialog ACCESS_COARSE_LOCATION")
        assertEquals(GeolocationResponse(GeolocationStatus.LIMITED, GeolocationDetails(approximate, false)), response("geolocation.requestPermission"))
        script.line("geolocation.requestPermission {\"precision\": \"precise\"}")
        script.line("dialog ACCESS_FINE_LOCATION ACCESS_COARSE_LOCATION")
        assertEquals(GeolocationResponse(GeolocationStatus.GRANTED, GeolocationDetails(precise, false)), response("geolocation.requestPermission"))
    }

    @Test
    fun requestPermissionForApproximateTellsGrantedDeniedAndBlocked() {
        script.line("geolocation.requestPermission {\"precision\": \"approximate\"}")
        // A bare "dialog" line grants nothing. The result is BLOCKED without a rationale and
        // DENIED once the rationale flag is true.
        script.line("dialog")
        assertEquals(GeolocationStatus.BLOCKED, response("geolocation.requestPermission").status)
        script.line("rationale ACCESS_COARSE_LOCATION true")
        script.line("geolocation.requestPermission {\"precision\": \"approximate\"}")
        script.line("dialog")
        assertEquals(GeolocationStatus.DENIED, response("geolocation.requestPermission").status)
        script.line("geolocation.requestPermission {\"precision\": \"approximate\"}")
        script.line("dialog ACCESS_COARSE_LOCATION")
        assertEquals(GeolocationResponse(GeolocationStatus.GRANTED, GeolocationDetails(approximate, false)), response("geolocation.requestPermission"))
    }

    @Test
    fun requestPermissionIsUnavailableWithLocationOff() {
        // With location off, the request is expected to end as UNAVAILABLE without any dialog line
        // being answered.
        script.line("location off")
        script.line("geolocation.requestPermission {\"precision\": \"precise\"}")
        assertEquals(GeolocationResponse(GeolocationStatus.UNAVAILABLE, null), response("geolocation.requestPermission"))
    }

    @Test
    fun requestPermissionNeedsAPermissionRequesterHost() {
        // A plain Activity is not a HostActivity, so HostScript builds its own ExampleHost over an
        // Activity that cannot request permissions.
        val plain = HostScript(Robolectric.buildActivity(Activity::class.java).setup().get())
        plain.line("geolocation.requestPermission {\"precision\": \"precise\"}")
        assertEquals("Host Activity must implement PermissionRequesterActivity.", plain.error("geolocation.requestPermission"))
    }

    @Test
    fun getCurrentLocationGivesACoarsePositionUnderApproximateAccessAndTheExactOneUnderPrecise() {
        // The position line comes after the call starts, so the call is expected to take that
        // later fix. Under coarse access, 48.8584 and 2.2945 come back rounded to 48.86 and 2.29.
        script.line("granted ACCESS_COARSE_LOCATION")
        script.line("geolocation.getCurrentLocation {}")
        script.line("position 48.8584 2.2945")
        assertEquals(mapOf("latitude" to 48.86, "longitude" to 2.29), script.result("geolocation.getCurrentLocation"))
        // Once fine access is granted, the same fix is expected back unrounded.
        script.line("granted ACCESS_FINE_LOCATION")
        script.line("geolocation.getCurrentLocation {}")
        script.line("position 48.8584 2.2945")
        assertEquals(mapOf("latitude" to 48.8584, "longitude" to 2.2945), script.result("geolocation.getCurrentLocation"))
    }

    @Test
    fun getCurrentLocationNeedsPermissionAndLocationOn() {
        // With no permission, the call fails at once with permissionNotGranted. With permission
        // but location off, it fails with locationNotEnabled.
        script.line("geolocation.getCurrentLocation {}")
        assertEquals("Ralrirel.PermissionError.permissionNotGranted", script.error("geolocation.getCurrentLocation"))
        script.line("granted ACCESS_COARSE_LOCATION")
        script.line("location off")
        script.line("geolocation.getCurrentLocation {}")
        assertEquals("Ralrirel.PermissionError.locationNotEnabled", script.error("geolocation.getCurrentLocation"))
    }

    @Test
    fun upgradeToBackgroundPermissionIsGrantedOrLimited() {
        // If the dialog leaves background location off, the upgrade is expected to be LIMITED
        // while keeping precise. Granting background access makes it GRANTED with background true.
        script.line("granted ACCESS_FINE_LOCATION ACCESS_COARSE_LOCATION")
        script.line("geolocation.upgradeToBackgroundPermission {}")
        script.line("dialog")
        assertEquals(GeolocationResponse(GeolocationStatus.LIMITED, GeolocationDetails(precise, false)), response("geolocation.upgradeToBackgroundPermission"))
        script.line("geolocation.upgradeToBackgroundPermission {}")
        script.line("dialog ACCESS_BACKGROUND_LOCATION")
        assertEquals(GeolocationResponse(GeolocationStatus.GRANTED, GeolocationDetails(precise, true)), response("geolocation.upgradeToBackgroundPermission"))
    }
}
