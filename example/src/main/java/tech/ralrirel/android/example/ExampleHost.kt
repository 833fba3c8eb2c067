/*
 * Collects each module's methods under the name "namespace.method" and runs them on request,
 * handing their results to a callback. In init, registerModule starts each module, and the module
 * may call exposeMethod only while its start is running. During that window, startingNamespace
 * holds the namespace that exposeMethod uses as the key prefix. call looks the name up inside a
 * coroutine on the main dispatcher and gives done either the method's return value or its failure.
 * Every invocation shares the one eventBus, which appends each publish to published in arrival
 * order.
 */
package tech.ralrirel.android.example

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import tech.ralrirel.android.contracts.AppContext
import tech.ralrirel.android.contracts.RalrirelContextProvider
import tech.ralrirel.android.contracts.RalrirelModule
import tech.ralrirel.android.contracts.RalrirelModuleRegistry
import tech.ralrirel.android.contracts.methodDefinition.ModuleMethodEventBus
import tech.ralrirel.android.contracts.methodDefinition.ModuleMethodParams
import tech.ralrirel.android.contracts.methodDefinition.RalrirelAppInvokingMethod
import tech.ralrirel.android.codeScanner.CodeScannerModule
import tech.ralrirel.android.contacts.ContactsModule
import tech.ralrirel.android.geolocation.GeolocationModule
import tech.ralrirel.android.health.HealthModule
import tech.ralrirel.android.smsuserconsent.SmsUserConsentModule
import tech.ralrirel.android.speech.SpeechModule

/**
 * The example host: starts each registered module, keeps the methods it exposes by
 * "namespace.method", and calls them on the main thread with [activity] as UI context.
 */
class ExampleHost(private val activity: Activity) : RalrirelContextProvider, RalrirelModuleRegistry {
    /**
     * A second exposeMethod with the same full name replaces the first, so only the latest lambda
     * answers that name.
     */
    private val methods = mutableMapOf<String, suspend (ModuleMethodParams) -> Any?>()
    /**
     * Non-null only inside registerModule. For example, a module with namespace "health" that
     * exposes "readSamples" here is stored as "health.readSamples".
     */
    private var startingNamespace: String? = null
    /**
     * Under SupervisorJob, a failing child does not cancel the scope, so later call()s can still
     * launch.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** What modules publish, in order: (channel, data). */
    val published = mutableListOf<Pair<String, Any?>>()
    /**
     * Every invocation gets this same bus, so published interleaves all modules' events in the
     * order they happen.
     */
    private val eventBus = ModuleMethodEventBus { channel, data ->
        published += channel to data
        println("~ $channel: $data")
    }

    /**
     * Modules start in this order, so if two expose the same full name, the later registration
     * wins.
     */
    init {
        registerModule(CodeScannerModule())
        registerModule(ContactsModule())
        registerModule(GeolocationModule())
        registerModule(HealthModule())
        registerModule(SmsUserConsentModule())
        registerModule(SpeechModule())
    }

    /**
     * A new AppContext is built on each call and carries the application context rather than the
     * Activity.
     */
    override fun context() = AppContext(
        version = "1.0.0",
        debugMode = true,
        packageName = activity.packageName,
        androidContext = activity.applicationContext
    )

    /**
     * Any call made outside a module's start finds no namespace and throws.
     */
    override fun exposeMethod(methodName: String, method: suspend (ModuleMethodParams) -> Any?) {
        val namespace = startingNamespace
            ?: throw IllegalStateException("exposeMethod is only valid while a module starts")
        methods["$namespace.$methodName"] = method
    }

    /**
     * The finally block clears the namespace even when start throws; methods exposed before the
     * throw stay in the map.
     */
    override fun registerModule(module: RalrirelModule, namespace: String?) {
        startingNamespace = namespace ?: module.namespace()
        try {
            module.start(this)
        } finally {
            startingNamespace = null
        }
    }

    /** Starts "namespace.method" with [data]; [done] gets its result, or the thrown error. */
    fun call(name: String, data: JSONObject, done: (Result<Any?>) -> Unit): Job = scope.launch {
        // The lookup runs when the coroutine is dispatched on the main thread, not when call() is
        // invoked.
        val method = methods[name]
        // done runs once for each call, on the main dispatcher. An unregistered name fails with
        // "unknown method" plus the name.
        done(
            if (method == null) Result.failure(Exception("unknown method $name"))
            else runCatching {
                // runCatching turns anything the method throws into a failure Result. The
                // invoking-method version matches the version that context() reports.
                method(ModuleMethodParams(data, activity, RalrirelAppInvokingMethod(name, "1.0.0"), eventBus))
            }
        )
    }
}
