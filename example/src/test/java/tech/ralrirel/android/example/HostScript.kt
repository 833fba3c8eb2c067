package tech.ralrirel.android.example

import android.content.pm.PackageManager
import android.os.Looper
import kotlinx.coroutines.Job
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays a script against the example host under Robolectric. A line `namespace.method {json}`
 * starts a call, which prints `<- namespace.method: result` (or `error: message`) when it ends;
 * the other lines play the phone's parts (see [phone]). `${namespace.method.field}` stands for a
 * field of what that call returned.
 */
class HostScript {
    val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    val results = mutableMapOf<String, Result<Any?>>()
    val output = mutableListOf<String>()
    private val calls = mutableListOf<Job>()

    /** The phone's parts, by a script line's first word. */
    val phone = mutableMapOf<String, (List<String>) -> Unit>(
        // granted PERMISSION...: the app holds these already.
        "granted" to { names -> shadowOf(activity.application).grantPermissions(*names.map(::permission).toTypedArray()) },
        // rationale PERMISSION true|false: whether Android would explain the permission first.
        "rationale" to { (name, show) ->
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission(name), show.toBoolean())
        },
        // dialog PERMISSION...: the user answers the open permission dialog, granting these alone.
        "dialog" to { names -> answerPermissionDialog(names.map(::permission)) },
    )

    fun run(lines: List<String>) {
        lines.forEach(::line)
        calls.forEachIndexed { index, job -> if (!job.isCompleted) print("still waiting: call #${index + 1}") }
    }

    fun line(text: String) {
        val line = Regex("\\$\\{([\\w.]+)\\.(\\w+)}").replace(text.trim()) { field(it.groupValues[1], it.groupValues[2]) }
        if (line.isEmpty() || line.startsWith("#")) return
        val words = line.split(Regex("\\s+"), 2)
        if ('.' in words[0]) {
            val name = words[0]
            calls += activity.host.call(name, JSONObject(words.getOrElse(1) { "{}" })) { result ->
                results[name] = result
                print("<- $name: " + result.fold({ "$it" }, { "error: ${it.message}" }))
            }
        } else {
            val act = phone[words[0]] ?: throw IllegalArgumentException("unknown line: $line")
            act(words.getOrElse(1) { "" }.split(Regex("\\s+")).filter { it.isNotEmpty() })
        }
        settle()
    }

    /** What [name] returned; fails when it has not ended or threw. */
    fun result(name: String): Any? = results.getValue(name).getOrThrow()

    /** The error message [name] ended with. */
    fun error(name: String): String? = results.getValue(name).exceptionOrNull()?.message

    /** Runs the main looper until the calls that can go on have gone on. */
    fun settle() {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            if (calls.all { it.isCompleted }) return
            Thread.sleep(5)
        }
    }

    private fun answerPermissionDialog(granted: List<String>) {
        val request = shadowOf(activity).lastRequestedPermission
            ?: throw IllegalStateException("no permission dialog is open")
        shadowOf(activity.application).grantPermissions(*granted.toTypedArray())
        val grants = request.requestedPermissions.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants.toIntArray())
    }

    private fun field(name: String, field: String): String {
        val value = result(name) ?: throw IllegalStateException("$name returned null")
        return "${value.javaClass.getMethod("get" + field.replaceFirstChar(Char::uppercase)).invoke(value)}"
    }

    private fun permission(name: String) = if ('.' in name) name else "android.permission.$name"

    private fun print(text: String) {
        output += text
        println(text)
    }
}
