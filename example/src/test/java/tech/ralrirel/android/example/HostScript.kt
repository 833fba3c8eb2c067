package tech.ralrirel.android.example

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.health.ShadowHealthConnectManager
import java.time.Duration
import java.io.File
import java.time.Instant

/**
 * Plays a script against the example host under Robolectric. A line `namespace.method {json}`
 * starts a call, which prints `<- namespace.method: result` (or `error: message`) when it ends;
 * the other lines play the phone's parts (see [phone]). `${namespace.method.field}` stands for a
 * field of what that call returned.
 */
class HostScript(val activity: Activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()) {
    val host = (activity as? HostActivity)?.host ?: ExampleHost(activity)

    init {
        ShadowHealthConnectManager.publishService()
        ShadowHealthConnectManager.reset()
    }
    val results = mutableMapOf<String, Result<Any?>>()
    val output = mutableListOf<String>()
    private val calls = mutableListOf<Job>()
    /** Screens started for a result that no line has answered yet, oldest first. */
    private val openForResult = mutableListOf<ShadowActivity.IntentForResult>()

    /** The app's own screen that a module opened and that is still showing, if any. */
    var screen: ActivityController<out Activity>? = null
        private set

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
        // location on|off: the device's location switch.
        "location" to { (state) -> shadowOf(locationManager()).setLocationEnabled(state == "on") },
        // position LATITUDE LONGITUDE: the device's position, as every location provider gives it.
        "position" to { (latitude, longitude) ->
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
                shadowOf(locationManager()).simulateLocation(Location(provider).apply {
                    this.latitude = latitude.toDouble()
                    this.longitude = longitude.toDouble()
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            }
        },
        // play-services: Google Play services is installed.
        "play-services" to { _ -> shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" }) },
        // sms [from NUMBER] WORDS...: an SMS with this text arrives while the SMS retriever listens;
        // it is delivered only when the listening takes SMS from that sender.
        "sms" to { words ->
            val sender = words.getOrNull(1)?.takeIf { words[0] == "from" }
            if (SmsRetriever.accepts(sender)) smsRetrieved(CommonStatusCodes.SUCCESS, words.drop(if (sender != null) 2 else 0).joinToString(" "))
        },
        // sms-timeout: the SMS retriever's five minutes pass with no SMS.
        "sms-timeout" to { _ -> smsRetrieved(CommonStatusCodes.TIMEOUT, null) },
        // consent allow|deny: the user's answer on the SMS consent screen.
        // The consent screen shares the SMS that it was opened for.
        "consent" to { (answer) ->
            if (answer == "allow") answerScreen(CONSENT_SCREEN, Activity.RESULT_OK) { screen ->
                Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, screen.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE))
            }
            else answerScreen(CONSENT_SCREEN, Activity.RESULT_CANCELED) { null }
        },
        // contacts N: N more contacts in the address book, "Contact 1" to "Contact N", each with a mobile number.
        "contacts" to { (count) -> repeat(count.toInt()) { addContact("Contact ${it + 1}", "+1555000${it + 1}") } },
        // pick [NAME...]: the user picks the contact with this name in the contact picker, or backs out.
        "pick" to { words ->
            val name = words.joinToString(" ")
            if (name.isEmpty()) answerScreen(Intent.ACTION_PICK, Activity.RESULT_CANCELED) { null }
            else answerScreen(Intent.ACTION_PICK, Activity.RESULT_OK) { Intent().setData(contactUri(name)) }
        },
        // screens: prints the screens that modules started since the last such line.
        "screens" to { _ -> generateSequence { shadowOf(activity).nextStartedActivity }.forEach { print("screen: ${it.action} ${it.data ?: ""}") } },
        // health KIND VALUE START [END]: a health record is written to Health Connect. KIND is
        // steps (a count), heartRate (bpm,bpm,... spread from START to END), weight (kg),
        // oxygenSaturation (percent) or exercise (a type code).
        "health" to { words -> insertHealthRecord(words[0], words[1], Instant.parse(words[2]), words.getOrNull(3)?.let(Instant::parse)) },
        // camera FILE|none: the picture the camera sees (none: nothing to read).
        "camera" to { (file) ->
            if (file == "none") System.clearProperty("camera.picture") else System.setProperty("camera.picture", File(file).absolutePath)
        },
        // tap TEXT...: the user taps the view with this text or description on the open screen
        // (an input field is typed into, not tapped).
        "tap" to { words ->
            val text = words.joinToString(" ")
            val view = views(openScreen().window.decorView).firstOrNull { it !is EditText && label(it) == text }
                ?: throw IllegalArgumentException("no \"$text\" on the screen")
            view.performClick()
        },
        // type TEXT...: the user types this into the open screen's input field and presses done.
        "type" to { words ->
            val field = views(openScreen().window.decorView).filterIsInstance<EditText>().first()
            field.setText(words.joinToString(" "))
            field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        },
        // microphone: the phone has a microphone and a speech recognition service.
        "microphone" to { _ ->
            shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
            shadowOf(activity.packageManager).addResolveInfoForIntent(
                Intent(RecognitionService.SERVICE_INTERFACE),
                ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "example.recognizer"; name = "Recognizer" } }
            )
        },
        // hear [partial] WORDS...: the recognizer hears these words, as a partial or the final result.
        "hear" to { words ->
            val partial = words.firstOrNull() == "partial"
            val bundle = Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words.drop(if (partial) 1 else 0).joinToString(" ")))
            }
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            if (partial) recognizer.triggerOnPartialResults(bundle) else recognizer.triggerOnResults(bundle)
        },
        // recognizer-error CODE: the recognizer fails with this SpeechRecognizer.ERROR_* code.
        "recognizer-error" to { (code) -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(code.toInt()) },
    )

    fun run(lines: List<String>) {
        lines.forEach(::line)
        // Streams may still publish from background threads.
        do {
            val seen = host.published.size
            Thread.sleep(300)
            settle()
        } while (host.published.size != seen)
        calls.forEachIndexed { index, job -> if (!job.isCompleted) print("still waiting: call #${index + 1}") }
    }

    fun line(text: String) {
        val line = Regex("\\$\\{([\\w.]+)\\.(\\w+)}").replace(text.trim()) { field(it.groupValues[1], it.groupValues[2]) }
        if (line.isEmpty() || line.startsWith("#")) return
        val words = line.split(Regex("\\s+"), 2)
        if ('.' in words[0]) {
            val name = words[0]
            calls += host.call(name, JSONObject(words.getOrElse(1) { "{}" })) { result ->
                results[name] = result
                print("<- $name: " + result.fold({ "$it" }, { "error: ${it.message}" }))
            }
        } else {
            val act = phone[words[0]] ?: throw IllegalArgumentException("unknown line: $line")
            act(words.getOrElse(1) { "" }.split(Regex("\\s+")).filter { it.isNotEmpty() })
        }
        settle()
    }

    /** Settles until [done] holds, for work that goes on off the main thread; about 5 s at most. */
    fun settleUntil(done: () -> Boolean) {
        repeat(100) {
            settle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    /** What [name] returned; fails when it has not ended or threw. */
    fun result(name: String): Any? = results.getValue(name).getOrThrow()

    /** The error message [name] ended with. */
    fun error(name: String): String? = results.getValue(name).exceptionOrNull()?.message

    /**
     * Runs the main looper, 50 ms of its clock a turn, until the calls that can go on have gone on
     * (a second at most). Plays the system's part for the app's own screens: opens those that a
     * module starts, and closes those that finish.
     */
    fun settle() {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            showScreens()
            if (calls.all { it.isCompleted }) return
            Thread.sleep(5)
        }
    }

    private fun showScreens() {
        screen?.takeIf { it.get().isFinishing }?.let {
            it.pause().stop().destroy()
            screen = null
            print("screen closed")
        }
        val started = shadowOf(activity).peekNextStartedActivity() ?: return
        val component = started.component?.takeIf { it.packageName == activity.packageName } ?: return
        shadowOf(activity).nextStartedActivity
        print("screen: ${component.className.substringAfterLast('.')}")
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, started).setup()
        screen = controller
        print("  shows: " + views(controller.get().window.decorView).mapNotNull(::label))
    }

    private fun openScreen() = screen?.get() ?: throw IllegalStateException("no screen is open")

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** What the user sees on a shown view: its text, hint or description. */
    private fun label(view: View): String? {
        if (!view.isShown) return null
        val text = (view as? TextView)?.let { it.text?.takeIf(CharSequence::isNotEmpty) ?: it.hint }
        return (text ?: view.contentDescription)?.toString()?.takeIf { it.isNotEmpty() }
    }

    private fun answerPermissionDialog(granted: List<String>) {
        val request = shadowOf(activity).lastRequestedPermission
            ?: throw IllegalStateException("no permission dialog is open")
        shadowOf(activity.application).grantPermissions(*granted.toTypedArray())
        val grants = request.requestedPermissions.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        // The system's permission screen answers the request as an activity result.
        answerScreen(PackageManager.ACTION_REQUEST_PERMISSIONS, Activity.RESULT_OK) {
            Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants.toIntArray())
        }
    }

    /**
     * The oldest open screen with [action], started for result, finishes with this result and the
     * data made from its intent; the other open screens stay open.
     */
    fun answerScreen(action: String, resultCode: Int, data: (Intent) -> Intent?) {
        // Robolectric hands the newest first.
        openForResult += generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList().asReversed()
        val screen = openForResult.firstOrNull { it.intent.action == action }
            ?: throw IllegalStateException("no $action screen is open")
        openForResult.remove(screen)
        shadowOf(activity).receiveResult(screen.intent, resultCode, data(screen.intent))
    }

    private fun smsRetrieved(status: Int, message: String?) {
        val consentScreen = Intent(CONSENT_SCREEN).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message)
        // Play services sends the broadcast, holding the permission that the receiver asks of senders.
        shadowOf(activity.application).grantPermissions(SmsRetriever.SEND_PERMISSION)
        activity.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consentScreen)
        )
    }

    private fun field(name: String, field: String): String {
        val value = result(name) ?: throw IllegalStateException("$name returned null")
        return "${value.javaClass.getMethod("get" + field.replaceFirstChar(Char::uppercase)).invoke(value)}"
    }

    private fun insertHealthRecord(kind: String, value: String, start: Instant, end: Instant?) {
        val metadata = Metadata.manualEntry()
        val record = when (kind) {
            "steps" -> StepsRecord(start, null, end!!, null, value.toLong(), metadata)
            "heartRate" -> {
                val beats = value.split(",").map(String::toLong)
                val step = Duration.between(start, end!!).dividedBy(beats.size.toLong())
                HeartRateRecord(start, null, end, null, beats.mapIndexed { i, bpm -> HeartRateRecord.Sample(start + step.multipliedBy(i.toLong()), bpm) }, metadata)
            }
            "weight" -> WeightRecord(start, null, Mass.kilograms(value.toDouble()), metadata)
            "oxygenSaturation" -> OxygenSaturationRecord(start, null, Percentage(value.toDouble()), metadata)
            "exercise" -> ExerciseSessionRecord(start, null, end!!, null, metadata, value.toInt(), exerciseRoute = null)
            else -> throw IllegalArgumentException("unknown health record $kind")
        }
        runBlocking { HealthConnectClient.getOrCreate(activity).insertRecords(listOf(record)) }
    }

    private fun addContact(name: String, number: String) {
        val resolver = activity.contentResolver
        val rawContact = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, ContentValues())!!)
        listOf(
            mapOf(Data.MIMETYPE to StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to name),
            mapOf(Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to number, Phone.TYPE to "${Phone.TYPE_MOBILE}")
        ).forEach { row ->
            resolver.insert(Data.CONTENT_URI, ContentValues().apply {
                put(Data.RAW_CONTACT_ID, rawContact)
                row.forEach { (column, value) -> put(column, value) }
            })
        }
    }

    private fun contactUri(name: String): Uri = activity.contentResolver.query(
        Contacts.CONTENT_URI, arrayOf(Contacts._ID, Contacts.LOOKUP_KEY), "${Contacts.DISPLAY_NAME} = ?", arrayOf(name), null
    )!!.use { c ->
        if (!c.moveToFirst()) throw IllegalArgumentException("no contact named $name")
        Contacts.getLookupUri(c.getLong(0), c.getString(1))
    }

    private fun locationManager() = activity.getSystemService(LocationManager::class.java)!!

    private fun permission(name: String) = if ('.' in name) name else "android.permission.$name"

    private companion object {
        /** Stands for Google Play services' SMS consent screen. */
        const val CONSENT_SCREEN = "example.sms.CONSENT"
    }

    private fun print(text: String) {
        output += text
        println(text)
    }
}
