package tech.ralrirel.android.contracts.methodDefinition

import android.content.Context
import org.json.JSONObject

/**
 * Holding an instance beyond the call also keeps its Context from being garbage collected.
 */
data class ModuleMethodParams(
    val data: JSONObject,
    val androidUIContext: Context,
    val ralrirelAppInvokingMethod: RalrirelAppInvokingMethod,
    val eventBus: ModuleMethodEventBus
)
