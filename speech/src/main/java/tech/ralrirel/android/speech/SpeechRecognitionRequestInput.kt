/*
 * Carries the language tag that a single recognition request should use.
 */
package tech.ralrirel.android.speech

data class SpeechRecognitionRequestInput(val language: String)
