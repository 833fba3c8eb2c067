package tech.ralrirel.android.contracts

/**
 * Interface representing a module within the Ralrirel Android SDK ecosystem.
 * Modules are self-contained units of functionality that can be registered and initialized
 * by the Ralrirel runtime.
 *
 * @see ModuleVersion
 * @see RalrirelContextProvider
 */
interface RalrirelModule {
    /**
     * Returns the namespace identifier for this module.
     * The namespace is used to identify the module within the Ralrirel ecosystem.
     *
     * @return A string representing the module's namespace
     */
    fun namespace(): String

    /**
     * Returns the version information for this module.
     * This includes both semantic version and build code.
     *
     * @return A ModuleVersion instance containing version information
     */
    fun version(): ModuleVersion

    /**
     * Initializes and starts the module's functionality.
     * Provides necessary context through the RalrirelContextProvider.
     *
     * @param contextProvider The context provider that grants access to Ralrirel SDK
     * functionality and resources
     * @throws Exception if the module fails to start properly
     */
    @Throws(Exception::class)
    fun start(contextProvider: RalrirelContextProvider)
}
