/*
 * Turns the final outcome of one recognition into a last chunk on the event bus, then ends the
 * recognition. A success carries the response with success true. A failure carries null data and
 * the exception's message, which may itself be null. In both cases final is true, which marks the
 * chunk as the stream's last.
 */
package tech.ralrirel.android.speech.internal

import android.util.Log
import tech.ralrirel.android.contracts.methodDefinition.ModuleMethodEventBus
import tech.ralrirel.android.speech.SpeechPartialResultsDataChunk
import tech.ralrirel.android.speech.SpeechRecognitionResponse

internal class FinalResultPublisher(
    private val bus: ModuleMethodEventBus,
    private val sessionId: String,
    private val service: SpeechService
) : (Result<SpeechRecognitionResponse>) -> Unit {
    override fun invoke(result: Result<SpeechRecognitionResponse>) {
        Log.d(SpeechService.TAG, "startStreamingSpeechRecognition.onResult: ${result.getOrNull()}")
        val data = result.getOrNull()
        val chunk = if (data != null) {
            SpeechPartialResultsDataChunk(
                success = true,
                data = data,
                final = true,
                errorMessage = null
            )
        } else {
            SpeechPartialResultsDataChunk(
                success = false,
                data = null,
                final = true,
                errorMessage = result.exceptionOrNull()?.message
            )
        }
        bus.publish(sessionId, chunk)
        // The chunk is published before finishRecognition clears the session and stream channel.
        service.finishRecognition(result)
    }
}
