/*
 * Holds recognized text, which defaults to null when no text is given.
 */
package tech.ralrirel.android.speech

data class SpeechRecognitionResponse(val text: String? = null)
