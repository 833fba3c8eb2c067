/*
 * Completes a suspended permission request when the launcher reports the granted permissions,
 * resuming the waiting coroutine with that set.
 */
package tech.ralrirel.android.health.internal

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import kotlinx.coroutines.CancellableContinuation
import kotlin.Result
import kotlin.jvm.internal.Ref

/**
 * Result callback for a permission request launcher.
 * Unregisters the launcher before resuming the continuation with the granted set.
 */
internal class PermissionResultCallback(
    private val launcherRef: Ref.ObjectRef<ActivityResultLauncher<*>?>,
    private val continuation: CancellableContinuation<Set<String>>,
) : ActivityResultCallback<Set<String>> {
    override fun onActivityResult(result: Set<String>) {
        // A null ref element throws the same error a lateinit read would.
        val launcher = launcherRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property launcher has not been initialized")
        // Unregistering first releases the launcher even when the continuation is no longer
        // active.
        launcher.unregister()
        // Skips resuming once the continuation is cancelled or completed.
        if (continuation.isActive) {
            continuation.resumeWith(Result.success(result))
        }
    }
}
