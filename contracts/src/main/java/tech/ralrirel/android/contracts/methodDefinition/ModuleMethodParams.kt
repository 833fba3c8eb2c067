package tech.ralrirel.android.contracts.methodDefinition

import android.content.Context
import org.json.JSONObject

/**
 * Sole argument passed to methods registered through RalrirelContextProvider.exposeMethod.
 */
data class ModuleMethodParams(
    val data: JSONObject,
    val androidUIContext: Context,
    val ralrirelAppInvokingMethod: RalrirelAppInvokingMethod,
    val eventBus: ModuleMethodEventBus
)
