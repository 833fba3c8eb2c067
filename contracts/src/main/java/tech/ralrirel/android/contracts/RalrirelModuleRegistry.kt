package tech.ralrirel.android.contracts

/**
 * Interface responsible for managing the registration of Ralrirel modules.
 *
 * @see RalrirelModule
 */
interface RalrirelModuleRegistry {
    /**
     * Registers a new module with the Ralrirel registry system.
     *
     * @param module The module implementation to be registered
     * @param namespace Optional namespace identifier for the module.
     * @throws Exception if the module registration fails
     */
    @Throws(Exception::class)
    fun registerModule(module: RalrirelModule, namespace: String? = null)
}
