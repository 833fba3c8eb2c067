/*
 * Drives one Android SpeechRecognizer at a time for an activity, checks and requests the
 * microphone permission, and turns a recognition into a result callback plus, when one is waiting,
 * a resumed continuation. startRecognition stamps a fresh session id, builds the recognizer intent
 * and attaches a listener whose session check drops callbacks from older sessions.
 * finishRecognition tears down the recognizer under the lock, clears the session and stream
 * channel, and resumes the pending continuation. stopRecognition ends in finishRecognition. A
 * destroyed activity or missing permission is reported as a failure through onResult.
 */
package tech.ralrirel.android.speech.internal

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import tech.ralrirel.android.contracts.PermissionRequesterActivity
import tech.ralrirel.android.speech.SpeechPermissionResponse
import tech.ralrirel.android.speech.SpeechRecognitionRequestInput
import tech.ralrirel.android.speech.SpeechRecognitionResponse
import tech.ralrirel.android.speech.SpeechRecognitionStatus

/**
 * State here is shared with recognizer callbacks and posted tasks. stopRecognition,
 * finishRecognition and SessionValidityCheck all take lock before touching it.
 */
class SpeechService {
    /**
     * Coroutine scope bound to the main thread.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Active recognizer and the continuation of the pending request.
     */
    internal var recognizer: SpeechRecognizer? = null
    /**
     * finishRecognition nulls this before resuming it, so that method resumes each continuation at
     * most once.
     */
    @JvmField
    internal var recognitionContinuation: CancellableContinuation<SpeechRecognitionResponse>? = null

    /**
     * Held weakly to avoid leaking the activity.
     */
    internal var activityRef: WeakReference<Activity>? = null

    /**
     * Generation token used to invalidate late callbacks after stop/replace.
     */
    internal var currentSessionId: String? = null

    /**
     * Data channel of the running stream, null when no stream runs, so a start that replaces it
     * can tell it that it ended.
     */
    internal var streamChannel: String? = null

    /**
     * Serializes access to recognizer/continuation/session state so that
     * stop, start replacement and callbacks never compete with each other.
     */
    @JvmField
    internal val lock = Any()

    companion object {
        internal const val TAG = "Ralrirel.SpeechService"

        /**
         * Checks if the device supports speech recognition and if the microphone permission is granted.
         *
         * assumptions:
         * - `Manifest.permission.RECORD_AUDIO` has been added to the manifest.
         *
         * @param activity The activity of the app.
         * @return The permission status of the microphone.
         */
        fun checkPermission(activity: Activity): SpeechPermissionResponse {
            Log.d(TAG, "checkPermission.start")

            val packageManager = activity.packageManager
            // UNAVAILABLE outranks every permission state: a missing package manager, no
            // microphone feature or no recognition service all stop here.
            if (packageManager == null ||
                !packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) ||
                !SpeechRecognizer.isRecognitionAvailable(activity)
            ) {
                Log.d(TAG, "checkPermission microphone not found")
                return SpeechPermissionResponse(
                    SpeechRecognitionStatus.UNAVAILABLE
                )
            }

            // A granted permission returns before the rationale check, so GRANTED never depends on
            // it.
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(TAG, "checkPermission granted")
                return SpeechPermissionResponse(
                    SpeechRecognitionStatus.GRANTED
                )
            }

            // The rationale flag is true after an earlier denial that the user may still reverse,
            // so that case reads as DENIED.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.RECORD_AUDIO
                )
            ) {
                Log.d(TAG, "checkPermission denied")
                return SpeechPermissionResponse(
                    SpeechRecognitionStatus.DENIED
                )
            }

            // A false rationale flag covers both a permission never asked for and one the user
            // chose never to be asked about again, so both report BLOCKED.
            Log.d(TAG, "checkPermission blocked")
            return SpeechPermissionResponse(
                SpeechRecognitionStatus.BLOCKED
            )
        }
    }

    /**
     * Requests the microphone permission.
     *
     * assumptions:
     * - [PermissionRequesterActivity] has been implemented in the host activity.
     * - `Manifest.permission.RECORD_AUDIO` has been added to the manifest.
     *
     * @param activity The activity of the app.
     * @return The permission status of the microphone.
     * @throws IllegalStateException If the host activity doesn't implement [PermissionRequesterActivity].
     */
    @Throws(IllegalStateException::class)
    suspend fun requestPermission(
        activity: Activity
    ): SpeechPermissionResponse {
        Log.d(TAG, "requestPermission.start")

        when (activity) {
            is PermissionRequesterActivity -> {
                val status = checkPermission(activity)

                // Both DENIED and BLOCKED lead to a request, while GRANTED and UNAVAILABLE return
                // the first check unchanged.
                if (status.status in listOf(
                        SpeechRecognitionStatus.DENIED,
                        SpeechRecognitionStatus.BLOCKED
                    )
                ) {
                    // The host's requestPermission returns something invocable, and the trailing
                    // parentheses run it at once.
                    activity.requestPermission(
                        listOf(
                            Manifest.permission.RECORD_AUDIO
                        )
                    )()
                } else return status

                // The outcome is read again from the system rather than taken from the request, so
                // it reflects the permission as it now stands.
                return checkPermission(activity)
            }

            else -> {
                throw IllegalStateException(
                    "Host Activity must implement PermissionRequesterActivity."
                )
            }
        }
    }

    fun stopRecognition() {
        Log.d(TAG, "stopSpeechRecognition.start")
        synchronized(lock) {
            Log.d(TAG, "stopSpeechRecognition.start in lock")
            // With neither a continuation nor a recognizer there is nothing to tear down, so
            // repeated stops only log.
            val hasPendingWork = recognitionContinuation != null || recognizer != null
            if (!hasPendingWork) {
                Log.d(TAG, "stopSpeechRecognition recognitionContinuation is already null")
                return
            }

            // A recognizer or continuation without a session id also returns here, without any
            // cleanup.
            if (currentSessionId == null) {
                Log.d(TAG, "stopSpeechRecognition: No recognition in progress.")
                return
            }

            // This call is made while holding lock; JVM monitors are reentrant, so the
            // synchronized block inside finishRecognition does not deadlock.
            finishRecognition(
                Result.failure(
                    IllegalStateException("Ralrirel.SpeechService.stopHasBeenCalled")
                )
            )
        }
    }

    fun startRecognition(
        input: SpeechRecognitionRequestInput,
        partialResults: Boolean,
        onResult: (Result<SpeechRecognitionResponse>) -> Unit,
        partialCallback: ((SpeechRecognitionResponse) -> Unit)?
    ) {
        // Each start gets a new UUID. Listeners built for earlier starts compare their own id
        // against this one through SessionValidityCheck and drop their callbacks when it differs.
        val sessionId = UUID.randomUUID().toString()
        this.currentSessionId = sessionId

        try {
            val activity = activityRef?.get()
                ?: throw IllegalStateException("Ralrirel.SpeechService.activityDestroyed")

            val status = checkPermission(activity)
            if (status.status != SpeechRecognitionStatus.GRANTED) {
                throw IllegalStateException("Ralrirel.SpeechService.missingPermission")
            }

            // An existing recognizer is reused. finishRecognition destroys and nulls it, so the
            // first start after a finish creates a new one.
            if (recognizer == null) {
                recognizer = SpeechRecognizer
                    .createSpeechRecognizer(activity.applicationContext)
                Log.d(TAG, "creating speechRecognizer ($recognizer)")
            }

            // The partialResults flag asks the recognizer for interim results, which the listener
            // routes to partialCallback.
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE,
                    input.language
                )
                putExtra(
                    RecognizerIntent.EXTRA_PARTIAL_RESULTS,
                    partialResults
                )
            }

            // Setting a new listener on a reused recognizer ties its callbacks to this session id.
            recognizer?.setRecognitionListener(
                SpeechRecognitionListener(
                    onResult = onResult,
                    sessionCheck = SessionValidityCheck(this, sessionId),
                    partialCallback = partialCallback
                )
            )

            Log.d(TAG, "startSpeechRecognition startListening ($recognizer)")
            recognizer?.startListening(intent)
        } catch (e: Exception) {
            Log.e(TAG, "startSpeechRecognition global exception", e)
            onResult(Result.failure(e))
        }
    }

    /**
     * Stops, final results and cancellation all end here. With nothing running, it only logs and
     * resets fields that are already null.
     */
    fun finishRecognition(result: Result<SpeechRecognitionResponse>) {
        synchronized(lock) {
            Log.d(TAG, "finishRecognition.start.in.lock")

            // The recognizer is stopped and its listener detached before the session and stream
            // channel are cleared.
            stopRecognizer()
            currentSessionId = null
            streamChannel = null

            // The field is cleared before resumeWith, so any later finish call, including one made
            // while resuming, finds it null.
            recognitionContinuation?.let { continuation ->
                recognitionContinuation = null
                Log.d(TAG, "finishRecognition closing state ($result)...")
                continuation.resumeWith(result)
                Log.d(TAG, "finishRecognition cleaning state...")
            }
        }
    }

    /**
     * Called only from finishRecognition, so it always runs while lock is held.
     */
    private fun stopRecognizer() {
        Log.d(TAG, "stopSpeechRecognizer($recognizer) ...")

        // Each teardown step has its own try, so a failure in one still lets the later steps run;
        // the finally block nulls the field even when destroy throws. A null recognizer only logs.
        recognizer?.let { recognizer ->
            try {
                recognizer.stopListening()
            } catch (e: IllegalStateException) {
                Log.e(TAG, "stopSpeechRecognition stopListening error", e)
            }

            try {
                recognizer.setRecognitionListener(null)
                Log.d(TAG, "stopSpeechRecognizer: listener detached")
            } catch (e: Exception) {
                Log.e(TAG, "stopSpeechRecognizer: error detaching listener", e)
            }

            try {
                recognizer.cancel()
            } catch (e: Exception) {
                Log.e(TAG, "stopSpeechRecognizer cancel error", e)
            }

            try {
                recognizer.destroy()
            } catch (e: Exception) {
                Log.e(TAG, "stopSpeechRecognizer destroy error", e)
            } finally {
                this.recognizer = null
            }

            Log.d(TAG, "stopSpeechRecognizer: instance deallocated")
        } ?: Log.i(TAG, "stopSpeechRecognizer: recognizer is null")
    }
}
