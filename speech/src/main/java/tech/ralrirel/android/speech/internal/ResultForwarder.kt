/*
 * Hands each recognition result straight to finishRecognition, which clears state and resumes any
 * waiting continuation, without publishing anything.
 */
package tech.ralrirel.android.speech.internal

import tech.ralrirel.android.speech.SpeechRecognitionResponse

internal class ResultForwarder(
    private val service: SpeechService
) : (Result<SpeechRecognitionResponse>) -> Unit {
    override fun invoke(result: Result<SpeechRecognitionResponse>) {
        service.finishRecognition(result)
    }
}
