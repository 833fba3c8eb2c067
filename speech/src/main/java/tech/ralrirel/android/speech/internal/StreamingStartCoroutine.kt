/*
 * Starts a streaming recognition whose partial and final results are published to the event bus
 * under the caller's session id. With nothing running it starts at once. When a recognition is in
 * progress, it stops that one, sends the replaced stream its closing chunk and posts a restart to
 * the main looper 200 ms later. Both start paths record the bus channel in streamChannel before
 * starting, so a later replacement knows where to send its notice.
 */
package tech.ralrirel.android.speech.internal

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import tech.ralrirel.android.contracts.methodDefinition.ModuleMethodEventBus
import tech.ralrirel.android.speech.SpeechPartialResultsDataChunk
import tech.ralrirel.android.speech.SpeechRecognitionRequestInput

/**
 * Runs on the main looper after the delay and takes the lock again, because the posted task runs
 * outside the block that scheduled it.
 */
private fun restartRecognition(
    service: SpeechService,
    input: SpeechRecognitionRequestInput,
    bus: ModuleMethodEventBus,
    sessionId: String
) {
    synchronized(service.lock) {
        service.streamChannel = sessionId
        service.startRecognition(
            input = input,
            partialResults = true,
            onResult = FinalResultPublisher(bus, sessionId, service),
            partialCallback = PartialResultPublisher(bus, sessionId)
        )
    }
}

internal suspend fun startStreamingRecognition(
    service: SpeechService,
    activity: Activity,
    bus: ModuleMethodEventBus,
    sessionId: String,
    input: SpeechRecognitionRequestInput
) {
    synchronized(service.lock) {
        service.activityRef = WeakReference(activity)

        // currentSessionId holds the recognizer's own UUID, not the bus session id; null means
        // nothing is running.
        if (service.currentSessionId == null) {
            service.streamChannel = sessionId
            service.startRecognition(
                input = input,
                partialResults = true,
                onResult = FinalResultPublisher(bus, sessionId, service),
                partialCallback = PartialResultPublisher(bus, sessionId)
            )
        } else {
            Log.d(SpeechService.TAG, "startStreamingSpeechRecognition: An existing recognition is in progress. Stopping it.")

            // Read before the stop clears it; null when the running session is not a stream.
            val replacedChannel = service.streamChannel
            // This call resumes any waiting continuation with the stopHasBeenCalled failure and
            // clears streamChannel.
            service.stopRecognition()
            // The stop notice ends the replaced stream; this stream's chunks come after the restart.
            if (replacedChannel != null) bus.publish(
                replacedChannel,
                SpeechPartialResultsDataChunk(
                    success = false,
                    errorMessage = "Ralrirel.SpeechService.stopHasBeenCalled",
                    final = true,
                    data = null
                )
            )
            // The restart runs about 200 ms later on the main thread, outside this lock, and
            // currentSessionId stays null until then.
            Handler(Looper.getMainLooper()).postDelayed({
                restartRecognition(service, input, bus, sessionId)
            }, 200)
        }
    }
}
