package tech.ralrirel.android.contracts

import android.annotation.SuppressLint

/**
 * Interface that defines the contract for handling Android permission requests from within an activity.
 */
@SuppressLint("UnusedInterface")
interface PermissionRequesterActivity {

    /**
     * Requests multiple permissions from the user.
     *
     * @param permissions List of Android permission strings to request.
     * @return A suspendable lambda function that, when invoked, returns a Map where:
     *         - Key is the permission string
     *         - Value is Boolean indicating whether the permission was granted (true) or denied (false)
     */
    @SuppressLint("UnusedMethod")
    suspend fun requestPermission(permissions: List<String>): suspend () -> Map<String, Boolean>
}
