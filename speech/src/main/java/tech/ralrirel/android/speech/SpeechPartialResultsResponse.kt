/*
 * Carries the event-bus channel id that a stream's chunks are published on.
 */
package tech.ralrirel.android.speech

data class SpeechPartialResultsResponse(val dataChannel: String)
