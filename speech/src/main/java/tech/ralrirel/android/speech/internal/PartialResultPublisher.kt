/*
 * Sends each interim transcript to the event bus under the stream's session id as a successful,
 * non-final chunk, so listeners get text while speech is still being recognized. It leaves the
 * recognition state untouched.
 */
package tech.ralrirel.android.speech.internal

import android.util.Log
import tech.ralrirel.android.contracts.methodDefinition.ModuleMethodEventBus
import tech.ralrirel.android.speech.SpeechPartialResultsDataChunk
import tech.ralrirel.android.speech.SpeechRecognitionResponse

internal class PartialResultPublisher(
    private val bus: ModuleMethodEventBus,
    private val sessionId: String
) : (SpeechRecognitionResponse) -> Unit {
    override fun invoke(response: SpeechRecognitionResponse) {
        val chunk = SpeechPartialResultsDataChunk(
            success = true,
            data = response,
            final = false,
            errorMessage = null
        )
        Log.d(SpeechService.TAG, response.text.toString())
        bus.publish(sessionId, chunk)
    }
}
