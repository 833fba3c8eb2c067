/*
 * Exercises the speech module through a scripted host under Robolectric, whose shadow speech
 * recognizer stands in for the device's. The tests cover how the permission status is read and
 * requested, single recognitions and how recognizer error codes become error keys, streams that
 * publish chunks on their own data channel, and how a stop or a newer start ends whatever session
 * is running. Recognition tests first call withPermission, since a start without a granted
 * RECORD_AUDIO fails.
 */
package tech.ralrirel.android.speech

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import tech.ralrirel.android.example.HostScript

@RunWith(RobolectricTestRunner::class)
class SpeechModuleTest {
    private val script = HostScript()

    /**
     * Casts the call's answer, so it throws if the call ended in an error instead.
     */
    private fun status(method: String) = (script.result(method) as SpeechPermissionResponse).status

    /**
     * Both lines are needed: a microphone alone still leaves the start failing with
     * missingPermission, as startWithoutPermissionFails shows.
     */
    private fun withPermission() {
        script.line("microphone")
        script.line("granted RECORD_AUDIO")
    }

    @Test
    fun checkPermissionTellsUnavailableBlockedDeniedAndGranted() {
        // The status climbs one step per line: no microphone gives UNAVAILABLE, a microphone with
        // no grant and no rationale gives BLOCKED, a rationale flag gives DENIED, and a grant
        // gives GRANTED.
        script.line("speech.checkPermission {}")
        assertEquals(SpeechRecognitionStatus.UNAVAILABLE, status("speech.checkPermission"))
        script.line("microphone")
        script.line("speech.checkPermission {}")
        assertEquals(SpeechRecognitionStatus.BLOCKED, status("speech.checkPermission"))
        script.line("rationale RECORD_AUDIO true")
        script.line("speech.checkPermission {}")
        assertEquals(SpeechRecognitionStatus.DENIED, status("speech.checkPermission"))
        script.line("granted RECORD_AUDIO")
        script.line("speech.checkPermission {}")
        assertEquals(SpeechRecognitionStatus.GRANTED, status("speech.checkPermission"))
    }

    @Test
    fun requestPermissionAsksAndReadsTheStatusAgain() {
        script.line("microphone")
        // The call stays open until the dialog line answers it; the status is read after the
        // dialog, so the rationale set in between turns the empty answer into DENIED.
        script.line("speech.requestPermission {}")
        script.line("rationale RECORD_AUDIO true")
        script.line("dialog")
        assertEquals(SpeechRecognitionStatus.DENIED, status("speech.requestPermission"))
        script.line("speech.requestPermission {}")
        // This time the dialog grants RECORD_AUDIO, so the status read afterwards is GRANTED.
        script.line("dialog RECORD_AUDIO")
        assertEquals(SpeechRecognitionStatus.GRANTED, status("speech.requestPermission"))
    }

    @Test
    fun requestPermissionNeedsAPermissionRequesterHost() {
        val plain = HostScript(Robolectric.buildActivity(Activity::class.java).setup().get())
        plain.line("microphone")
        plain.line("speech.requestPermission {}")
        assertEquals("Host Activity must implement PermissionRequesterActivity.", plain.error("speech.requestPermission"))
    }

    @Test
    fun startSpeechRecognitionReturnsTheFinalText() {
        withPermission()
        script.line("speech.startSpeechRecognition {\"language\": \"en-US\"}")
        script.line("hear hello world")
        assertEquals("hello world", (script.result("speech.startSpeechRecognition") as SpeechRecognitionResponse).text)
    }

    @Test
    fun startWithoutPermissionFails() {
        script.line("microphone")
        script.line("speech.startSpeechRecognition {}")
        assertEquals("Ralrirel.SpeechService.missingPermission", script.error("speech.startSpeechRecognition"))
    }

    @Test
    fun recognizerErrorCodesBecomeKeys() {
        withPermission()
        script.line("speech.startSpeechRecognition {}")
        // A known recognizer code maps to its own key; the unknown code 999 below falls back to
        // errorUnknown.
        script.line("recognizer-error ${SpeechRecognizer.ERROR_NO_MATCH}")
        assertEquals("Ralrirel.SpeechService.errorNoMatch", script.error("speech.startSpeechRecognition"))
        script.line("speech.startSpeechRecognition {}")
        script.line("recognizer-error 999")
        assertEquals("Ralrirel.SpeechService.errorUnknown", script.error("speech.startSpeechRecognition"))
    }

    @Test
    fun streamPublishesPartialChunksThenOneFinalChunk() {
        withPermission()
        script.line("speech.startSpeechRecognitionStream {}")
        // The call answers at once with the channel; recognized text then arrives as chunks
        // published to the host under that channel.
        val channel = (script.result("speech.startSpeechRecognitionStream") as SpeechPartialResultsResponse).dataChannel
        // A partial hearing yields a chunk with final false; the later full hearing yields the one
        // final chunk, and the exact two-entry list proves nothing else was published.
        script.line("hear partial good")
        script.line("hear good morning")
        assertEquals(
            listOf(
                channel to SpeechPartialResultsDataChunk(true, null, final = false, SpeechRecognitionResponse("good")),
                channel to SpeechPartialResultsDataChunk(true, null, final = true, SpeechRecognitionResponse("good morning"))
            ),
            script.host.published
        )
    }

    @Test
    fun aNewStartEndsTheRunningStreamOnThatStreamsChannel() {
        withPermission()
        script.line("speech.startSpeechRecognitionStream {}")
        val first = (script.result("speech.startSpeechRecognitionStream") as SpeechPartialResultsResponse).dataChannel
        // Starting a second stream stops the first, whose channel gets a stopped chunk.
        script.line("speech.startSpeechRecognitionStream {}")
        val second = (script.result("speech.startSpeechRecognitionStream") as SpeechPartialResultsResponse).dataChannel
        // The second stream starts 200 ms after the first one stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // A single recognition also stops the second stream; each channel receives exactly one
        // chunk with success false, the stopHasBeenCalled key, final true and no text.
        script.line("speech.startSpeechRecognition {}")
        script.line("hear fresh")
        val stopped = SpeechPartialResultsDataChunk(false, "Ralrirel.SpeechService.stopHasBeenCalled", final = true, null)
        assertEquals(listOf(first to stopped, second to stopped), script.host.published)
        assertEquals("fresh", (script.result("speech.startSpeechRecognition") as SpeechRecognitionResponse).text)
    }

    @Test
    fun stopEndsTheWaitingCall() {
        withPermission()
        script.line("speech.startSpeechRecognition {}")
        // Stopping fails the pending call with stopHasBeenCalled, not with a recognizer error.
        script.line("speech.stopSpeechRecognition {}")
        assertEquals("Ralrirel.SpeechService.stopHasBeenCalled", script.error("speech.startSpeechRecognition"))
    }

    @Test
    fun aSecondStartStopsTheFirstWhoseLateCallbacksAreIgnored() {
        withPermission()
        script.line("speech.startSpeechRecognition {}")
        // Reads the first recognizer's listener out of the shadow's internal state through
        // reflection, so its callback can be fired after a newer start has replaced it.
        val firstListener = ReflectionHelpers.getField<RecognitionListener>(
            ReflectionHelpers.callInstanceMethod(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()), "getState"),
            "recognitionListener"
        )
        script.line("speech.startSpeechRecognition {}")
        // The stale listener reports "late"; the output below holds only the stopped error and
        // "fresh", so the late result reached no call.
        firstListener.onResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("late")) })
        script.line("hear fresh")
        assertEquals(
            listOf(
                "<- speech.startSpeechRecognition: error: Ralrirel.SpeechService.stopHasBeenCalled",
                "<- speech.startSpeechRecognition: SpeechRecognitionResponse(text=fresh)"
            ),
            script.output
        )
    }
}
