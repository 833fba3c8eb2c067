package tech.ralrirel.android.contracts

import tech.ralrirel.android.contracts.methodDefinition.ModuleMethodParams

/**
 * A provider interface for accessing Ralrirel application context and exposing functional capabilities.
 * Implementers of this interface are responsible for providing access to the application's context
 * and allowing for the registration of exposed methods within the Ralrirel SDK ecosystem.
 *
 */

interface RalrirelContextProvider {
    /**
     * Retrieves the current application context.
     *
     * @return An [AppContext] instance containing the current application context information.
     */
    fun context(): AppContext

    /**
     * Exposes a method that can be invoked by the application through the provided context.
     *
     * @param methodName The name of the method to be exposed.
     * @param method A suspendable method that processes the parameters and returns a result.
     *               The method takes [ModuleMethodParams] as input and can return any type.
     * @throws IllegalStateException if the method registration fails or if called in an invalid state.
     */
    @Throws(IllegalStateException::class)
    fun exposeMethod(methodName: String, method: suspend (ModuleMethodParams) -> Any?)
}
