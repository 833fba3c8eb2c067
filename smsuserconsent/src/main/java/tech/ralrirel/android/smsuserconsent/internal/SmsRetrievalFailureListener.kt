package tech.ralrirel.android.smsuserconsent.internal

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import tech.ralrirel.android.smsuserconsent.SmsConsentResult

/**
 * A retriever that could not start ends the session and fails the pending call, unless it was
 * settled already.
 */
internal class SmsRetrievalFailureListener(
    private val service: SmsUserConsentService,
    private val continuation: CancellableContinuation<SmsConsentResult>
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.e("SmsUserConsentService", "SMS User Consent failed to start", exception)
        service.cleanup()
        if (continuation.isActive) {
            continuation.resumeWithException(exception)
        }
    }
}
