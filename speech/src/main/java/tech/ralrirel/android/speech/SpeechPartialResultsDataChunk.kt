/*
 * Holds one streamed chunk: a success flag, error text, finality and an optional result.
 */
package tech.ralrirel.android.speech

data class SpeechPartialResultsDataChunk(val success: Boolean, val errorMessage: String?, val final: Boolean, val data: SpeechRecognitionResponse?)
