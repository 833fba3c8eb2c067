package tech.ralrirel.android.contracts

import android.content.Intent

/**
 * Receives the result of an activity started for result, through [ActivityResultHandler].
 */
interface ActivityResultListener {
    fun onResult(resultCode: Int, data: Intent?)
}
