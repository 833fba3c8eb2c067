package tech.ralrirel.android.smsuserconsent.internal

import android.content.Intent
import kotlinx.coroutines.CancellableContinuation
import tech.ralrirel.android.contracts.ActivityResultListener
import tech.ralrirel.android.smsuserconsent.SmsConsentResult

/**
 * Receives the consent screen's result (request code 1001), ends the session and settles the
 * pending call with the message or the error, unless it was settled already.
 */
internal class ConsentResultCallback(
    private val service: SmsUserConsentService,
    private val continuation: CancellableContinuation<SmsConsentResult>
) : ActivityResultListener {
    override fun onResult(resultCode: Int, data: Intent?) {
        val result = runCatching { service.parseConsentResult(resultCode, data) }
        service.cleanup()
        if (continuation.isActive) {
            continuation.resumeWith(result)
        }
    }
}
