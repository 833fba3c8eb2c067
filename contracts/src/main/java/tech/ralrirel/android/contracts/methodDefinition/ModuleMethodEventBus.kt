/*
 * Wraps a supplied callback so callers can publish optional data to named channels.
 */
package tech.ralrirel.android.contracts.methodDefinition

data class ModuleMethodEventBus(
    private val publish: (channel: String, data: Any?) -> Unit,
) {
    fun publish(channel: String, data: Any? = null) {
        // Calls the constructor lambda, not this method, so this does not recurse.
        publish.invoke(channel, data)
    }
}
