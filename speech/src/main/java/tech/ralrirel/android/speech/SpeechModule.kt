/*
 * Exposes speech recognition to the host under the "speech" namespace, with every method
 * delegating to one shared SpeechService. The one-shot method suspends the caller until its
 * continuation is resumed. The streaming method returns a channel id at once and runs recognition
 * in a coroutine that publishes chunks on the event bus. The one-shot path reads and replaces the
 * recognizer, continuation and channel fields while holding the service lock.
 */
package tech.ralrirel.android.speech

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.ralrirel.android.contracts.RalrirelContextProvider
import tech.ralrirel.android.contracts.RalrirelModule
import tech.ralrirel.android.contracts.ModuleVersion
import tech.ralrirel.android.speech.internal.CancellationHandler
import tech.ralrirel.android.speech.internal.RecognitionStarter
import tech.ralrirel.android.speech.internal.ResultForwarder
import tech.ralrirel.android.speech.internal.SpeechService
import tech.ralrirel.android.speech.internal.startStreamingRecognition

@SuppressLint("UnusedClass")
class SpeechModule : RalrirelModule {
    /**
     * One instance is shared by every exposed method, so a call to one method can stop recognition
     * started by another.
     */
    private val speechService = SpeechService()

    override fun namespace(): String = "speech"

    override fun version(): ModuleVersion = ModuleVersion("1.2.0", 2)

    override fun start(contextProvider: RalrirelContextProvider) {
        contextProvider.exposeMethod("checkPermission") { params ->
            val activity = params.androidUIContext.toActivityNotNull()
            SpeechService.checkPermission(activity)
        }

        contextProvider.exposeMethod("requestPermission") { params ->
            val activity = params.androidUIContext.toActivityNotNull()
            speechService.requestPermission(activity)
        }

        contextProvider.exposeMethod("startSpeechRecognition"
        ) { params ->
            val activity = params.androidUIContext.toActivityNotNull()
            val locale = Locale.getDefault().toLanguageTag()
            // The device locale is used when "language" is missing or blank. For example, on an
            // English (US) device, "" becomes "en-US".
            val language = params.data.optString("language", locale).ifBlank { locale }
            val request = SpeechRecognitionRequestInput(language)

            Log.d(SpeechService.TAG, "startSpeechRecognition.start =============================== ")
            // The caller stays suspended until something resumes this continuation, and the value
            // it is resumed with becomes the method's result.
            suspendCancellableCoroutine<SpeechRecognitionResponse> { continuation ->
                synchronized(speechService.lock) {
                    // A weak reference lets the service reach the activity without keeping it
                    // alive.
                    speechService.activityRef = WeakReference(activity)
                    if (speechService.recognizer != null) {
                        Log.d(
                            SpeechService.TAG,
                            "startSpeechRecognition: An existing recognition is in progress. Stopping it."
                        )
                        // A running stream is told that it ended, as a new stream tells it.
                        val replacedChannel = speechService.streamChannel
                        // The channel is read before stopRecognition runs, so the final chunk goes
                        // to the stream that was active.
                        speechService.stopRecognition()
                        replacedChannel?.let {
                            params.eventBus.publish(
                                it,
                                SpeechPartialResultsDataChunk(
                                    success = false,
                                    errorMessage = "Ralrirel.SpeechService.stopHasBeenCalled",
                                    final = true,
                                    data = null
                                )
                            )
                        }
                        // Start again once the running recognizer had time to stop
                        Handler(Looper.getMainLooper()).postDelayed(
                            RecognitionStarter(speechService, continuation, request),
                            200L
                        )
                    } else {
                        // The continuation is stored and given a cancellation handler before
                        // recognition starts, so a cancelled caller reaches the service.
                        speechService.recognitionContinuation = continuation
                        continuation.invokeOnCancellation(CancellationHandler(speechService))
                        speechService.startRecognition(request, false, ResultForwarder(speechService), null)
                    }
                }
            }
        }

        contextProvider.exposeMethod("startSpeechRecognitionStream"
        ) { params ->
            val activity = params.androidUIContext.toActivityNotNull()
            val locale = Locale.getDefault().toLanguageTag()
            val language = params.data.optString("language", locale).ifBlank { locale }
            val request = SpeechRecognitionRequestInput(language)
            val eventBus = params.eventBus

            Log.d(SpeechService.TAG, "startStreamingSpeechRecognition.start =============================== ")
            // Each stream gets a fresh random channel, so chunks from separate calls are never
            // published on the same id.
            val dataChannel = UUID.randomUUID().toString()
            speechService.scope.launch {
                startStreamingRecognition(speechService, activity, eventBus, dataChannel, request)
            }
            // This returns before recognition has started, and the client listens on dataChannel
            // for the chunks.
            SpeechPartialResultsResponse(dataChannel)
        }

        // This stops whatever is running, whether one-shot or stream, and publishes no ending
        // chunk, unlike the restart path above.
        contextProvider.exposeMethod("stopSpeechRecognition") {
            speechService.stopRecognition()
        }
    }

}
