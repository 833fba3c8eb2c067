package tech.ralrirel.android.contracts

interface RalrirelModuleRegistry {
    /**
     * Registers a module, optionally under the given namespace.
     */
    @Throws(Exception::class)
    fun register(module: RalrirelModule, namespace: String? = null)
}
