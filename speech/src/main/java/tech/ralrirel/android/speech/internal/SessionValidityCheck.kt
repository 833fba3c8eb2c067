/*
 * Reports, under the service lock, whether its session id still matches the service's current one.
 */
package tech.ralrirel.android.speech.internal

internal class SessionValidityCheck(
    private val service: SpeechService,
    private val sessionId: String
) : () -> Boolean {
    override fun invoke(): Boolean = synchronized(service.lock) {
        sessionId == service.currentSessionId
    }
}
