/*
 * Drives the SMS User Consent module through a scripted host under Robolectric and checks each way
 * a startSmsConsent call ends: with the message the user shares, with a denial or timeout error,
 * replaced by a newer start, unable to listen, or refused by a host lacking the result contract.
 * Each test writes host lines with script.line, then reads the call's answer with result or error,
 * or the whole answer log with output.
 */
package tech.ralrirel.android.smsuserconsent

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.ralrirel.android.example.HostScript
import tech.ralrirel.android.geolocation.GeolocationResponse
import tech.ralrirel.android.geolocation.GeolocationStatus

@RunWith(RobolectricTestRunner::class)
class SmsUserConsentModuleTest {
    private val script by lazy { HostScript().apply { line("play-services") } }

    @Test
    fun startSmsConsentReturnsTheMessageTheUserSharesFromTheGivenSenderAlone() {
        script.line("smsUserConsent.startSmsConsent {\"senderPhoneNumber\": \"+447700900123\"}")
        // Neither this SMS from another sender nor the unnamed one on the next line reaches the
        // consent, since SmsRetriever.accepts passes only the sender given at start.
        script.line("sms from +15550001111 Win a prize")
        script.line("sms Win a prize")
        script.line("sms from +447700900123 Your code is 2468")
        script.line("consent allow")
        assertEquals(SmsConsentResult("Your code is 2468"), script.result("smsUserConsent.startSmsConsent"))
        // Another module's screen opened between the SMS and the consent leaves both answers right.
        script.line("smsUserConsent.startSmsConsent {}")
        script.line("sms Code 1357")
        script.line("geolocation.requestPermission {\"precision\": \"precise\"}")
        script.line("consent allow")
        script.line("dialog ACCESS_FINE_LOCATION ACCESS_COARSE_LOCATION")
        assertEquals(SmsConsentResult("Code 1357"), script.result("smsUserConsent.startSmsConsent"))
        assertEquals(GeolocationStatus.GRANTED, (script.result("geolocation.requestPermission") as GeolocationResponse).status)
    }

    @Test
    fun aRefusedConsentOrATimeoutEndsInAnError() {
        script.line("smsUserConsent.startSmsConsent {}")
        script.line("sms Your code is 123456")
        script.line("consent deny")
        assertEquals("User denied SMS consent", script.error("smsUserConsent.startSmsConsent"))
        script.line("smsUserConsent.startSmsConsent {}")
        script.line("sms-timeout")
        assertEquals("SMS consent timed out after 5 minutes", script.error("smsUserConsent.startSmsConsent"))
    }

    @Test
    fun aNewStartEndsTheOlderSessionWithoutTheMessage() {
        // The first call must fail with the replacement error before the second receives the
        // message, in that order in the output.
        script.line("smsUserConsent.startSmsConsent {}")
        script.line("smsUserConsent.startSmsConsent {}")
        script.line("sms Your code is 123456")
        script.line("consent allow")
        assertEquals(
            listOf(
                "<- smsUserConsent.startSmsConsent: error: SMS consent replaced by a new request",
                "<- smsUserConsent.startSmsConsent: SmsConsentResult(message=Your code is 123456)"
            ),
            script.output
        )
    }

    @Test
    fun aStartThatCannotListenFails() {
        val withoutPlayServices = HostScript()
        withoutPlayServices.line("smsUserConsent.startSmsConsent {}")
        assertEquals("17: Google Play services is not installed", withoutPlayServices.error("smsUserConsent.startSmsConsent"))
    }

    @Test
    fun theHostMustHandleActivityResults() {
        // A plain Activity, not the script's default host, so the module cannot receive the
        // consent screen's result.
        val plain = HostScript(Robolectric.buildActivity(Activity::class.java).setup().get())
        plain.line("smsUserConsent.startSmsConsent {}")
        assertEquals("Activity must implement ActivityResultHandler contract", plain.error("smsUserConsent.startSmsConsent"))
    }
}
