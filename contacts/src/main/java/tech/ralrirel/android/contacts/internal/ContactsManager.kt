/*
 * Manages contact access for callers that pass in an Android Context: streaming all contacts in
 * batches, requesting permissions, picking, deleting and opening a contact. A stream call returns
 * a request id at once, and a coroutine in the manager's own scope waits on the
 * CompletableDeferred stored under that id before it reads anything. Chunks reach the caller only
 * through the event bus under that id. The deferreds and jobs maps hold per-request state while a
 * stream is alive, and each entry is removed when its coroutine ends. Picking suspends until the
 * Activity delivers a result to a listener registered under a fixed request code.
 */
package tech.ralrirel.android.contacts.internal

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import tech.ralrirel.android.contacts.ContactsModels.Contact
import tech.ralrirel.android.contacts.ContactsModels.ContactStreamChunk
import tech.ralrirel.android.contacts.ContactsModels.ContactStreamResponse
import tech.ralrirel.android.contacts.ContactsModels.ContactsAccessScope
import tech.ralrirel.android.contacts.ContactsModels.ContactsPermissionOutput
import tech.ralrirel.android.contacts.ContactsModels.PermissionStatus
import tech.ralrirel.android.contracts.ActivityResultHandler
import tech.ralrirel.android.contracts.ActivityResultListener
import tech.ralrirel.android.contracts.PermissionRequesterActivity
import tech.ralrirel.android.contracts.methodDefinition.ModuleMethodEventBus

class ContactsManager {
    /**
     * SupervisorJob keeps one failed stream from cancelling the other streams launched in this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Keyed by request id; code outside this method completes an entry to let its stream begin,
     * and each entry is removed once its coroutine finishes.
     */
    internal val deferreds = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    /**
     * Holds each running stream's Job under its request id, so a stream can be found and cancelled
     * while it runs.
     */
    internal val jobs = ConcurrentHashMap<String, Job>()

    fun startContactStream(
        context: Context,
        bus: ModuleMethodEventBus
    ): ContactStreamResponse {
        // The id is returned before any work happens, so the caller has it in hand before
        // completing the deferred and before any chunk is published.
        val requestId = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<Unit>()
        deferreds[requestId] = deferred
        // The application context is kept because the coroutine may outlive the passed-in context.
        val appContext = context.applicationContext

        val job = scope.launch {
            try {
                // The stream only begins once the deferred for this request has been completed.
                val streamStart = withTimeoutOrNull(30.seconds) { deferred.await() }
                // A null here means the 30 seconds ran out before the deferred completed, so the
                // stream ends with a single final failure chunk.
                if (streamStart == null) {
                    bus.publish(requestId, ContactStreamChunk(false, "contacts.stream.not.started", true, null))
                    return@launch
                }

                // The permission is checked only after the start signal, so it reflects the state
                // at the moment reading begins.
                val missingRead = !hasPermission(appContext, Manifest.permission.READ_CONTACTS)
                if (missingRead) {
                    bus.publish(requestId, ContactStreamChunk(false, "contacts.permission.denied", true, null))
                    return@launch
                }

                val reader = ContactsCursorReader(appContext.contentResolver)
                val batchSize = 200
                var offset = 0L

                // Pages through the contacts, continuing after the last id of each full batch.
                while (true) {
                    val lookupKeys = withContext(Dispatchers.IO) {
                        ListContactIdsOperation(offset, reader).execute()
                    }

                    if (lookupKeys.isEmpty()) {
                        break
                    }

                    val chunk = withContext(Dispatchers.IO) {
                        LoadContactsOperation(lookupKeys, reader).execute()
                    }

                    // Each data chunk passes false as its third argument; only the closing
                    // publishes below pass true.
                    bus.publish(requestId, ContactStreamChunk(true, null, false, chunk))

                    // A batch shorter than batchSize is taken as the last one, which saves an
                    // extra query that would come back empty.
                    if (lookupKeys.size < batchSize) {
                        break
                    }

                    // For example, if a full batch ends with "431", the next
                    // ListContactIdsOperation starts from offset 431.
                    offset = lookupKeys.last().toLong()
                }

                bus.publish(requestId, ContactStreamChunk(true, null, true, null))
            } catch (cancellation: CancellationException) {
                // Rethrown so that a cancelled stream stops without publishing a failure chunk.
                throw cancellation
            } catch (error: Throwable) {
                // Any other error ends the stream with a final chunk carrying the exception
                // message, which may be null.
                bus.publish(requestId, ContactStreamChunk(false, error.message, true, null))
            } finally {
                // Runs on success, timeout, error or cancellation, so a finished request always
                // leaves deferreds.
                deferreds.remove(requestId)
            }
        }

        jobs[requestId] = job
        // If the job has already completed, invokeOnCompletion runs the handler at once, so the
        // entry is still removed.
        job.invokeOnCompletion {
            jobs.remove(requestId)
        }

        return ContactStreamResponse(requestId)
    }

    /**
     * Returns GRANTED without prompting when every permission in the scope is already held;
     * otherwise it prompts and sorts a refusal into BLOCKED or DENIED.
     */
    suspend fun requestAccess(
        context: Context,
        scope: ContactsAccessScope
    ): ContactsPermissionOutput {
        val permissions = scope.permissions

        if (permissions.all { hasPermission(context, it) }) {
            return ContactsPermissionOutput(PermissionStatus.GRANTED)
        }

        // Prompting needs an Activity that implements PermissionRequesterActivity; any other
        // context fails with a message key.
        if (context !is PermissionRequesterActivity) {
            throw Exception("contacts.permission.context.isnt.activity")
        }
        val requestResult = context.requestPermission(permissions)
        val results = requestResult()

        // A permission missing from the results map counts as not granted, because only an
        // explicit true passes.
        val allGranted = permissions.all { permission -> results[permission] == true }
        if (allGranted) {
            return ContactsPermissionOutput(PermissionStatus.GRANTED)
        }

        val activity = context as Activity
        // After a refusal, Android reports no rationale for a permission set to "don't ask again",
        // so BLOCKED means no permission in the scope can be prompted for again.
        val blocked = permissions.none { permission ->
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        }

        return ContactsPermissionOutput(
            if (blocked) PermissionStatus.BLOCKED else PermissionStatus.DENIED
        )
    }

    /**
     * Returns null when the picker is cancelled or returns no URI; otherwise it reads the chosen
     * contact.
     */
    suspend fun pickContact(context: Context): Contact? {
        val handler = context as? ActivityResultHandler
            ?: throw Exception("contacts.pick.context.isnt.activity")
        // The listener resumes this continuation when the Activity reports a result for
        // PICK_CONTACT_REQUEST_CODE.
        val uri = suspendCancellableCoroutine<Uri?> { continuation ->
            handler.registerActivityResultHandler(
                PICK_CONTACT_REQUEST_CODE,
                ActivityResultContinuationListener(handler, continuation)
            )
            // Unregistering on cancellation stops a late result from resuming a continuation that
            // has already been abandoned.
            continuation.invokeOnCancellation {
                handler.unregisterActivityResultHandler(PICK_CONTACT_REQUEST_CODE)
            }

            val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
            try {
                (context as Activity).startActivityForResult(intent, PICK_CONTACT_REQUEST_CODE)
            } catch (error: Exception) {
                // If no app can handle the pick intent, the listener is removed and the caller
                // gets a fixed message key instead.
                handler.unregisterActivityResultHandler(PICK_CONTACT_REQUEST_CODE)
                continuation.resumeWithException(Exception("contacts.pick.unavailable"))
            }
        } ?: return null

        return try {
            val reader = ContactsCursorReader(context.contentResolver)
            // Tells QueryContactOperation whether READ_CONTACTS is currently held.
            val includeDetails = hasPermission(context, Manifest.permission.READ_CONTACTS)
            withContext(Dispatchers.IO) {
                QueryContactOperation(includeDetails, reader, uri).execute()
            }
        } catch (error: Exception) {
            // Any read failure reaches the caller as this single message key; the original
            // exception is not attached.
            throw Exception("contacts.pick.read.failed")
        }
    }

    suspend fun deleteContact(context: Context, lookupKey: String) {
        if (!hasPermission(context, Manifest.permission.WRITE_CONTACTS)) {
            throw Exception("contacts.permission.write.denied")
        }

        val reader = ContactsCursorReader(context.contentResolver)
        val deleted = withContext(Dispatchers.IO) {
            DeleteContactOperation(lookupKey, reader).execute()
        }

        // A count of zero means no row matched the lookup key, which is reported as not found.
        if (deleted == 0) {
            throw Exception("contacts.delete.not.found")
        }
    }

    fun openContact(context: Context, lookupKey: String) {
        val contactUri = Uri.withAppendedPath(
            ContactsContract.Contacts.CONTENT_LOOKUP_URI,
            Uri.encode(lookupKey)
        )
        val intent = Intent(Intent.ACTION_VIEW, contactUri)
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    internal fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Bridges one pick result to the suspended pickContact call.
     */
    private class ActivityResultContinuationListener(
        private val handler: ActivityResultHandler,
        private val continuation: kotlinx.coroutines.CancellableContinuation<Uri?>
    ) : ActivityResultListener {
        override fun onResult(resultCode: Int, data: Intent?) {
            // Unregistering first makes the listener single-use for this request code.
            handler.unregisterActivityResultHandler(PICK_CONTACT_REQUEST_CODE)
            if (resultCode != Activity.RESULT_OK) {
                continuation.resume(null)
                return
            }

            continuation.resume(data?.data)
        }
    }

    companion object {
        /**
         * The two permissions a full read-and-write scope would cover.
         */
        val CONTACTS_PERMISSIONS = listOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
        )

        /**
         * Shared by the register, start and unregister calls, so all three must use this same
         * value.
         */
        internal const val PICK_CONTACT_REQUEST_CODE = 0xC0A7
    }
}
