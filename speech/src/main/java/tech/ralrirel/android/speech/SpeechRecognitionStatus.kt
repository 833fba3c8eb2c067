/*
 * Lists four status values: granted, denied, unavailable and blocked, for permission responses.
 */
package tech.ralrirel.android.speech

enum class SpeechRecognitionStatus {
    GRANTED,
    DENIED,
    UNAVAILABLE,
    BLOCKED
}
