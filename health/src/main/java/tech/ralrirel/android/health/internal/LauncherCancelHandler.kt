/*
 * Unregisters the permission launcher when the awaiting coroutine is cancelled, reading it from
 * the ref the result callback also uses.
 */
package tech.ralrirel.android.health.internal

import androidx.activity.result.ActivityResultLauncher
import kotlin.jvm.internal.Ref

/**
 * Cancellation handler that unregisters the permission request launcher.
 */
internal class LauncherCancelHandler(
    private val launcherRef: Ref.ObjectRef<ActivityResultLauncher<*>?>,
) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        // Throws if the launcher was never stored.
        val launcher = launcherRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property launcher has not been initialized")
        launcher.unregister()
    }
}
