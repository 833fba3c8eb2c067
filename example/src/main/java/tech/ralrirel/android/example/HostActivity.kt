package tech.ralrirel.android.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.ralrirel.android.contracts.ActivityResultHandler
import tech.ralrirel.android.contracts.ActivityResultListener
import tech.ralrirel.android.contracts.PermissionRequesterActivity
import kotlin.coroutines.resume

/**
 * The example host's Activity: it asks the system for permissions through the activity result
 * API and hands `onActivityResult` to the listeners that modules register by request code.
 */
class HostActivity : ComponentActivity(), PermissionRequesterActivity, ActivityResultHandler {
    lateinit var host: ExampleHost
        private set
    private val resultListeners = mutableMapOf<Int, ActivityResultListener>()
    private var permissionRequests = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        host = ExampleHost(this)
    }

    override suspend fun requestPermission(permissions: List<String>): suspend () -> Map<String, Boolean> = {
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        try {
            suspendCancellableCoroutine { continuation ->
                launcher = activityResultRegistry.register(
                    "permissions#${permissionRequests++}",
                    ActivityResultContracts.RequestMultiplePermissions()
                ) { result -> continuation.resume(result) }
                launcher.launch(permissions.toTypedArray())
            }
        } finally {
            // Unregistered once its result has come, or when the request is cancelled.
            launcher.unregister()
        }
    }

    override fun registerActivityResultHandler(requestCode: Int, handler: ActivityResultListener) {
        resultListeners[requestCode] = handler
    }

    override fun unregisterActivityResultHandler(requestCode: Int) {
        resultListeners.remove(requestCode)
    }

    // Results of startActivityForResult, as modules start them.
    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val listener = resultListeners[requestCode]
        if (listener != null) listener.onResult(resultCode, data)
        else super.onActivityResult(requestCode, resultCode, data)
    }
}
