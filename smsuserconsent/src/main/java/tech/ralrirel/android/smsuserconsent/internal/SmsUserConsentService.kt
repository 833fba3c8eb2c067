/*
 * Runs one SMS User Consent request as a suspending call and holds the state of the single request
 * in progress: the broadcast receiver, a weak reference to the activity and a session id.
 * startConsent fails any pending request and cleans up, then registers a result handler for
 * request code 1001, starts the retriever task, registers a SmsConsentReceiver and attaches task
 * listeners and a cancellation handler, in that order. The receiver opens the consent screen when
 * an SMS arrives, and parseConsentResult maps the returned result code and intent to a
 * SmsConsentResult or an exception. cleanup undoes the registrations and clears all three fields.
 */
package tech.ralrirel.android.smsuserconsent.internal

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.ralrirel.android.contracts.ActivityResultHandler
import tech.ralrirel.android.smsuserconsent.SmsConsentResult

internal class SmsUserConsentService {
    
    /**
     * Receiver of the current session; startConsent reads its continuation to fail a request it
     * replaces.
     */
    private var receiver: SmsConsentReceiver? = null
    /**
     * Weak so the service does not hold the activity; if it has been collected, cleanup
     * unregisters nothing and only clears the fields.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Null between sessions, so every receiver's session check fails while no request is running.
     */
    var sessionId: String? = null // Track current session to prevent cross-session interference
    
    suspend fun startConsent(
        activity: Activity, 
        senderPhoneNumber: String? = null
    ): SmsConsentResult = suspendCancellableCoroutine { continuation ->
        
        
        Log.d("SmsUserConsentService", "startSmsConsent called with senderPhoneNumber: $senderPhoneNumber")
        
        // Clean up any previous state before starting new request
        Log.d("SmsUserConsentService", "Cleaning up any previous state before starting new request")
        // A request still pending fails first: once cleanup drops its handler and receiver,
        // nothing else would resume its caller.
        receiver?.continuation?.let {
            if (it.isActive) it.resumeWithException(IllegalStateException("SMS consent replaced by a new request"))
        }
        // Must run before activityRef is reassigned, because cleanup unregisters from the activity
        // that the old reference points to.
        cleanup()
        
        // Generate new session ID for this request
        val newSessionId = UUID.randomUUID().toString()
        sessionId = newSessionId
        Log.d("SmsUserConsentService", "Starting new SMS consent session: $newSessionId")
        
        activityRef = WeakReference(activity)
        
        // Try to cast to ActivityResultHandler
        val activityResultHandler = activity as? ActivityResultHandler
        // Checked before anything is registered, so failing here leaves no handler or receiver to
        // undo.
        if (activityResultHandler == null) {
            Log.e("SmsUserConsentService", "Activity does not implement ActivityResultHandler contract")
            if (continuation.isActive) {
                continuation.resumeWithException(
                    IllegalStateException("Activity must implement ActivityResultHandler contract")
                )
            }
            return@suspendCancellableCoroutine
        }
        
        Log.d("SmsUserConsentService", "ActivityResultHandler cast successful")
        
        try {
            // Register activity result handler
            Log.d("SmsUserConsentService", "Registering activity result handler with request code: 1001")
            // Registered before the retriever starts, so the handler is in place whenever the
            // receiver launches the consent screen with the same request code.
            activityResultHandler.registerActivityResultHandler(
                requestCode = 1001,
                handler = ConsentResultCallback(this, continuation)
            )
            
            // Create SMS Retriever client
            Log.d("SmsUserConsentService", "Creating SmsRetriever client")
            val client = SmsRetriever.getClient(activity)
            // Both branches pass senderPhoneNumber through; the module turns an empty string into
            // null, so null here means no sender filter.
            val task = if (senderPhoneNumber != null) {
                Log.d("SmsUserConsentService", "Starting SMS User Consent with sender filter: $senderPhoneNumber")
                client.startSmsUserConsent(senderPhoneNumber)
            } else {
                Log.d("SmsUserConsentService", "Starting SMS User Consent without sender filter")
                client.startSmsUserConsent(null)  // null: no sender filter
            }
            
            
            // Register broadcast receiver
            Log.d("SmsUserConsentService", "Creating broadcast receiver for SMS_RETRIEVED_ACTION")
            Log.d("SmsUserConsentService", "Expected intent action: ${SmsRetriever.SMS_RETRIEVED_ACTION}")
            
            val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
            // Gets the new session id and this continuation, so once a newer startConsent has run,
            // this receiver ignores its broadcasts.
            val newReceiver = SmsConsentReceiver(newSessionId, this@SmsUserConsentService, activity, continuation)
            // Stored before registration so that if registerReceiver throws, cleanup in the catch
            // still has the receiver to try to unregister.
            receiver = newReceiver
            
            Log.d("SmsUserConsentService", "Registering broadcast receiver with SEND_PERMISSION")
            // Registered on the activity, so it has to be unregistered from that same activity,
            // which cleanup reaches through activityRef.
            ContextCompat.registerReceiver(
                activity,
                newReceiver,
                intentFilter,
                SmsRetriever.SEND_PERMISSION,  // Only allow senders holding the SmsRetriever send permission
                null,
                ContextCompat.RECEIVER_EXPORTED
            )
            
            Log.d("SmsUserConsentService", "Broadcast receiver registered successfully")
            
            // Set up success/failure listeners
            task.addOnSuccessListener(SmsRetrievalSuccessListener())
            
            task.addOnFailureListener(SmsRetrievalFailureListener(this@SmsUserConsentService, continuation))
            
            // Handle cancellation
            continuation.invokeOnCancellation(CancellationHandler(this@SmsUserConsentService))
            
        } catch (e: Exception) {
            // Any failure in the setup steps above undoes what was registered so far and fails the
            // call with the original exception.
            Log.e("SmsUserConsentService", "Exception in startSmsConsent", e)
            cleanup()
            if (continuation.isActive) {
                continuation.resumeWithException(e)
            }
        }
    }
    
    /**
     * Each unregistration has its own try, so a failure unregistering the handler still lets the
     * receiver be unregistered, and finally clears the fields even if that throws.
     */
    internal fun cleanup() {
        Log.d("SmsUserConsentService", "Cleaning up resources")
        val activity = activityRef?.get()
        
        // Unregister activity result handler
        try {
            val activityResultHandler = activity as? ActivityResultHandler
            // Uses the same request code 1001 that startConsent registered and the receiver
            // launches with.
            activityResultHandler?.unregisterActivityResultHandler(1001)
            Log.d("SmsUserConsentService", "Activity result handler unregistered")
        } catch (e: Exception) {
            Log.w("SmsUserConsentService", "Error unregistering activity result handler", e)
        }
        
        // Unregister receiver
        try {
            receiver?.let {
                activity?.unregisterReceiver(it)
                Log.d("SmsUserConsentService", "Broadcast receiver unregistered")
            }
        } catch (e: Exception) {
            Log.w("SmsUserConsentService", "Error unregistering broadcast receiver", e)
        } finally {
            receiver = null
            activityRef = null
            sessionId = null
        }
    }
    
    /**
     * Throws rather than resuming a continuation. For example, RESULT_OK with the message extra
     * gives SmsConsentResult(message), RESULT_OK without it throws, RESULT_CANCELED throws "User
     * denied SMS consent", and result code 5 throws "SMS consent failed with result code: 5".
     */
    fun parseConsentResult(resultCode: Int, data: Intent?): SmsConsentResult {
        Log.d("SmsUserConsentService", "Processing consent result - resultCode: $resultCode")
        
        return when (resultCode) {
            Activity.RESULT_OK -> {
                Log.d("SmsUserConsentService", "User approved consent")
                
                // A null data intent also yields a null message and so takes the throwing branch
                // below.
                val message = data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                // The message may carry a one-time code, so only its length is logged
                Log.d("SmsUserConsentService", "SMS message extracted, length: ${message?.length}")
                
                // Only the raw message is returned
                if (message != null) {
                    SmsConsentResult(message)
                } else {
                    Log.e("SmsUserConsentService", "SMS message is null after user consent")
                    throw IllegalStateException("SMS message is null after user consent")
                }
            }
            Activity.RESULT_CANCELED -> {
                Log.w("SmsUserConsentService", "User denied SMS consent")
                throw IllegalStateException("User denied SMS consent")
            }
            else -> {
                Log.e("SmsUserConsentService", "Unexpected result code: $resultCode")
                throw IllegalStateException("SMS consent failed with result code: $resultCode")
            }
        }
    }
    
}
