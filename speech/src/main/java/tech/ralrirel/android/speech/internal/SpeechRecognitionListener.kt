/*
 * Adapts Android's RecognitionListener callbacks to the service's result callbacks. Errors and
 * final results first ask the session check, and are dropped when the session has since been
 * stopped or replaced. Otherwise an error code becomes a failure with a fixed message, and final
 * results become a success holding the first match. Partial results skip the session check and go
 * to the optional partial callback, but only when a first match exists. The remaining callbacks
 * only log or do nothing.
 */
package tech.ralrirel.android.speech.internal

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.Log
import tech.ralrirel.android.speech.SpeechRecognitionResponse

internal class SpeechRecognitionListener(
    private val onResult: (Result<SpeechRecognitionResponse>) -> Unit,
    private val sessionCheck: SessionValidityCheck,
    private val partialCallback: ((SpeechRecognitionResponse) -> Unit)?
) : RecognitionListener {

    override fun onReadyForSpeech(params: Bundle?) {
        Log.d(SpeechService.TAG, "onReadyForSpeech($this)")
    }

    override fun onBeginningOfSpeech() {}

    override fun onRmsChanged(rmsdB: Float) {}

    override fun onBufferReceived(buffer: ByteArray?) {}

    override fun onEndOfSpeech() {
        Log.d(SpeechService.TAG, "onEndOfSpeech")
    }

    override fun onError(error: Int) {
        Log.e(SpeechService.TAG, "startSpeechRecognition error($this): $error")
        // Without this check, a listener left over from an ended session would report into the
        // state of a newer session.
        if (!sessionCheck()) {
            Log.d(SpeechService.TAG, "onError: stale callback ignored")
            return
        }
        // Any error code not listed here maps to errorUnknown.
        val message = when (error) {
            SpeechRecognizer.ERROR_AUDIO -> "Ralrirel.SpeechService.errorAudio"
            SpeechRecognizer.ERROR_CLIENT -> "Ralrirel.SpeechService.errorClient"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Ralrirel.SpeechService.errorPermissions"
            SpeechRecognizer.ERROR_NETWORK -> "Ralrirel.SpeechService.errorNetwork"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Ralrirel.SpeechService.errorNetworkTimeout"
            SpeechRecognizer.ERROR_NO_MATCH -> "Ralrirel.SpeechService.errorNoMatch"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Ralrirel.SpeechService.errorRecognizerBusy"
            SpeechRecognizer.ERROR_SERVER -> "Ralrirel.SpeechService.errorServer"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Ralrirel.SpeechService.errorSpeechTimeout"
            else -> "Ralrirel.SpeechService.errorUnknown"
        }
        onResult(Result.failure(RuntimeException(message)))
    }

    override fun onEvent(eventType: Int, params: Bundle?) {}

    override fun onResults(results: Bundle?) {
        Log.d(SpeechService.TAG, "startSpeechRecognition onResults")
        if (!sessionCheck()) {
            Log.d(SpeechService.TAG, "onResults: stale callback ignored")
            return
        }
        val matches = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        // A null bundle or an empty list still gives a success, holding a response with null text
        // rather than a failure; only the first entry is used.
        val response = SpeechRecognitionResponse(matches?.firstOrNull())
        onResult(Result.success(response))
    }

    override fun onPartialResults(partialResults: Bundle?) {
        Log.d(SpeechService.TAG, "startSpeechRecognition onPartialResults")
        // Without a callback the partial bundle is never read, and a missing or empty list sends
        // nothing.
        if (partialCallback != null) {
            val matches = partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            matches?.firstOrNull()?.let {
                partialCallback(SpeechRecognitionResponse(it))
            }
        }
    }
}
