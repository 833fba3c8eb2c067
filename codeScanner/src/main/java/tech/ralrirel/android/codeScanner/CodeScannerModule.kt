/*
 * Registers a code scanner module under the "codeScanner" namespace. On start it exposes
 * "startScanner", which wraps each call's data in a CodeScannerInput and passes it, with the
 * caller's UI context, to the one CodeScannerHelper, returning launchScanner's result.
 */
package tech.ralrirel.android.codeScanner

import tech.ralrirel.android.codeScanner.internal.CodeScannerHelper
import tech.ralrirel.android.contracts.RalrirelContextProvider
import tech.ralrirel.android.contracts.RalrirelModule
import tech.ralrirel.android.contracts.ModuleVersion
import tech.ralrirel.android.contracts.methodDefinition.ModuleMethodParams

class CodeScannerModule : RalrirelModule {

    /**
     * One helper per module instance, shared by every startScanner call.
     */
    private val codeScannerService = CodeScannerHelper()
    override fun namespace(): String {
        return "codeScanner"
    }

    override fun start(contextProvider: RalrirelContextProvider) {
        // Each call builds a fresh input, but every call reuses the same helper instance.
        contextProvider.exposeMethod("startScanner") { methodParams: ModuleMethodParams ->
            val input = CodeScannerModels.CodeScannerInput(methodParams.data)
            return@exposeMethod codeScannerService.launchScanner(methodParams.androidUIContext, input)
        }
    }

    override fun version(): ModuleVersion {
        return ModuleVersion(semver = "1.1.0", buildCode = 1)
    }
}
