/*
 * Wraps one SpeechRecognitionStatus value as a response object for permission calls.
 */
package tech.ralrirel.android.speech

data class SpeechPermissionResponse(val status: SpeechRecognitionStatus)
