/*
 * Receives the SMS Retriever broadcast for one consent session and turns its status into either
 * the launch of the consent screen or a failed coroutine. Each receiver keeps the session id it
 * was created with and drops broadcasts once the service has moved to another session or cleared
 * it. On success it starts the consent intent under request code 1001, so the user's answer
 * returns through the activity result handler the service registered. On timeout, a missing intent
 * or any other status it runs cleanup first, then resumes the continuation with an exception if it
 * is still active.
 */
package tech.ralrirel.android.smsuserconsent.internal

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import tech.ralrirel.android.smsuserconsent.SmsConsentResult

/**
 * Bound to one startConsent call; the continuation is public so that a later startConsent can fail
 * it before replacing this receiver.
 */
internal class SmsConsentReceiver(
    private val sessionId: String,
    private val service: SmsUserConsentService,
    private val activity: Activity,
    val continuation: CancellableContinuation<SmsConsentResult>
) : BroadcastReceiver() {
    
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("SmsUserConsentService", "========================================")
        Log.d("SmsUserConsentService", "Broadcast receiver onReceive called, action: ${intent.action}")
        Log.d("SmsUserConsentService", "========================================")
        
        // Verify this receiver is still the active one for this session
        if (sessionId != service.sessionId) {
            // cleanup sets the service's sessionId to null, so a broadcast arriving after cleanup
            // is dropped here as well.
            Log.w("SmsUserConsentService", "Ignoring broadcast from old/different session. Broadcast session: $sessionId, Current session: ${service.sessionId}")
            return
        }
        
        // Broadcasts with any other action are ignored and leave the continuation waiting.
        if (intent.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
            service.processSmsRetrievalResult(intent, activity, continuation)
        }
    }
}

/**
 * Runs with the service as receiver, so cleanup below is the service's own cleanup, which
 * unregisters this broadcast receiver and the result handler.
 */
private fun SmsUserConsentService.processSmsRetrievalResult(
    intent: Intent,
    activity: Activity,
    continuation: CancellableContinuation<SmsConsentResult>
) {
    val extras = intent.extras
    // Missing extras or a missing or non-Status value give null, which falls to the else branch
    // and fails with status code null.
    val status = extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
    
    Log.d("SmsUserConsentService", "Status code: ${status?.statusCode}, Status message: ${status?.statusMessage}")
    
    when (status?.statusCode) {
        CommonStatusCodes.SUCCESS -> {
            Log.d("SmsUserConsentService", "SUCCESS status received - SMS arrived")
            
            val consentIntent = extras?.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
            if (consentIntent != null) {
                try {
                    Log.d("SmsUserConsentService", "Starting consent activity with request code: 1001")
                    // The request code must equal the one startConsent registered with the
                    // ActivityResultHandler, or the answer never reaches that handler; cleanup is
                    // not called here because the handler must stay registered until then.
                    activity.startActivityForResult(consentIntent, 1001)
                    Log.d("SmsUserConsentService", "Consent activity started - waiting for user response")
                    // The result will come through the ActivityResultHandler
                } catch (e: Exception) {
                    Log.e("SmsUserConsentService", "Failed to start SMS consent activity", e)
                    cleanup()
                    // The check keeps a coroutine that was already resumed or cancelled from being
                    // resumed a second time.
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            IllegalStateException("Failed to start SMS consent activity", e)
                        )
                    }
                }
            } else {
                Log.e("SmsUserConsentService", "Consent intent is null")
                cleanup()
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        IllegalStateException("SMS consent intent is null")
                    )
                }
            }
        }
        CommonStatusCodes.TIMEOUT -> {
            Log.w("SmsUserConsentService", "TIMEOUT status received - 5 minute window expired")
            cleanup()
            if (continuation.isActive) {
                continuation.resumeWithException(
                    TimeoutException("SMS consent timed out after 5 minutes")
                )
            }
        }
        else -> {
            // Covers a null status as well as any code other than SUCCESS and TIMEOUT.
            Log.e("SmsUserConsentService", "Unexpected status code: ${status?.statusCode}")
            cleanup()
            if (continuation.isActive) {
                continuation.resumeWithException(
                    IllegalStateException("SMS consent failed with status code: ${status?.statusCode}")
                )
            }
        }
    }
}
