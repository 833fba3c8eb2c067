/*
 * Ends the running recognition when handed a cancellation cause: it passes that cause to
 * finishRecognition as a failure, or a fixed IllegalStateException when the cause is null.
 */
package tech.ralrirel.android.speech.internal

import android.util.Log

internal class CancellationHandler(
    private val service: SpeechService
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        Log.d(SpeechService.TAG, "start speechRecognition invokeOnCancellation.cleaning...")
        service.finishRecognition(
            Result.failure(cause ?: IllegalStateException("Ralrirel.SpeechService.cancellation"))
        )
    }
}
