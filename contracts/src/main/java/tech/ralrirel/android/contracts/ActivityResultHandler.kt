package tech.ralrirel.android.contracts

/**
 * Contract for a host Activity that hands the results of activities started for result
 * (`onActivityResult`) to the listeners that modules register by request code.
 */
interface ActivityResultHandler {
    /**
     * Registers [handler] for results that arrive with [requestCode], replacing any earlier one.
     */
    fun registerActivityResultHandler(requestCode: Int, handler: ActivityResultListener)

    /**
     * Removes the listener registered for [requestCode], if any.
     */
    fun unregisterActivityResultHandler(requestCode: Int)
}
