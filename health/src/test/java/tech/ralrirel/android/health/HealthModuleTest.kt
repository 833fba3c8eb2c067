/*
 * Drives the health module through HostScript against a shadowed Health Connect service. Records
 * are written with "health" lines, read permissions are granted with "granted" or a "dialog"
 * answer, and the results of isAvailable, readSamples, readExercises and getCharacteristics are
 * checked. The samples helper runs one readSamples call and casts its result, and the day fragment
 * bounds every read to one UTC day. Several tests chain calls, feeding one page's nextCursor into
 * the next request, so the order of the lines matters.
 */
package tech.ralrirel.android.health

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager
import tech.ralrirel.android.example.HostScript

@RunWith(RobolectricTestRunner::class)
class HealthModuleTest {
    private val script = HostScript()
    /**
     * A JSON fragment spliced into request bodies that covers 2026-12-01T00:00Z up to
     * 2026-12-02T00:00Z.
     */
    private val day = "\"startDate\": \"2026-12-01T00:00:00Z\", \"endDate\": \"2026-12-02T00:00:00Z\""

    /**
     * For example, grant("STEPS") plays "granted android.permission.health.READ_STEPS". The name
     * contains dots, so HostScript keeps it as written.
     */
    private fun grant(vararg types: String) =
        script.line("granted " + types.joinToString(" ") { "android.permission.health.READ_$it" })

    private fun samples(json: String): HealthReadSamplesOutput {
        script.line("health.readSamples {$json}")
        return script.result("health.readSamples") as HealthReadSamplesOutput
    }

    @Test
    fun isAvailableFollowsTheHealthConnectService() {
        // HostScript's init publishes the shadow Health Connect service, so availability is
        // expected to be true here.
        script.line("health.isAvailable {}")
        assertEquals(mapOf("available" to true), script.result("health.isAvailable"))
    }

    @Test
    fun isAvailableIsUnsupportedWithoutTheService() {
        // This turns the service off after HostScript has published it, so the module is expected
        // to report available false with reason "unsupported".
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        script.line("health.isAvailable {}")
        assertEquals(mapOf("available" to false, "reason" to "unsupported"), script.result("health.isAvailable"))
    }

    @Test
    fun getSupportedDataTypesListsTheTypesWhoseReadPermissionIsDeclared() {
        script.line("health.getSupportedDataTypes {}")
        // The expected list is the first 12 entries of HealthDataType, in declaration order.
        assertEquals(HealthDataType.entries.take(12), (script.result("health.getSupportedDataTypes") as HealthSupportedDataTypesOutput).types)
    }

    @Test
    fun requestPermissionsAsksAndThenReadsAreAllowed() {
        // The record is written before any permission exists. A read without READ_STEPS is
        // expected to return an empty page with a null cursor rather than an error.
        script.line("health steps 1200 2026-12-01T08:00:00Z 2026-12-01T09:00:00Z")
        assertEquals(HealthReadSamplesOutput(emptyList(), null), samples("\"dataType\": \"steps\", $day"))
        // An unknown name in the read list ("nonsense") does not fail the request. The dialog line
        // then grants steps only.
        script.line("health.requestPermissions {\"read\": [\"steps\", \"exercise\", \"nonsense\"]}")
        script.line("dialog android.permission.health.READ_STEPS")
        assertEquals(listOf(1200.0), samples("\"dataType\": \"steps\", $day").samples.map { it.value })
    }

    @Test
    fun requestPermissionsNeedsAComponentActivity() {
        val plain = HostScript(Robolectric.buildActivity(Activity::class.java).setup().get())
        plain.line("health.requestPermissions {\"read\": [\"steps\"]}")
        assertEquals("Host Activity must extend ComponentActivity to request Health Connect permissions.", plain.error("health.requestPermissions"))
    }

    @Test
    fun readSamplesPagesWithACursorAndSplitsOneInstantAcrossPages() {
        grant("STEPS")
        // Writes three step records, valued 1, 2 and 3. The first two both start at 08:00, so two
        // records share one start instant.
        listOf("08", "08", "09").forEachIndexed { i, hour ->
            script.line("health steps ${i + 1} 2026-12-01T$hour:00:00Z 2026-12-01T$hour:30:00Z")
        }
        // Asks for one ascending sample per page, and each following request passes the previous
        // page's nextCursor.
        val first = samples("\"dataType\": \"steps\", $day, \"limit\": 1, \"ascending\": true")
        val second = samples("\"dataType\": \"steps\", $day, \"limit\": 1, \"ascending\": true, \"cursor\": \"${first.nextCursor}\"")
        val third = samples("\"dataType\": \"steps\", $day, \"limit\": 1, \"ascending\": true, \"cursor\": \"${second.nextCursor}\"")
        // Start hours come back 08, 08, 09. The values are sorted before comparing because the
        // order of the two 08:00 records is not asserted.
        assertEquals(listOf("08", "08", "09"), (first.samples + second.samples + third.samples).map { it.startDate.substring(11, 13) })
        assertEquals(listOf(1.0, 2.0, 3.0), (first.samples + second.samples + third.samples).map { it.value }.sorted())
        // The cursor after page two is expected to be the shared start instant, then "|", then the
        // sorted ids of both 08:00 records seen so far.
        assertEquals(first.samples.single().startDate + "|" + listOf(first, second).map { it.samples.single().id }.sorted().joinToString(","), second.nextCursor)
        // The last page is expected to carry no cursor.
        assertNull(third.nextCursor)
    }

    @Test
    fun readSamplesOrdersDescendingByDefaultAndClampsTheLimit() {
        grant("STEPS")
        script.line("health steps 1 2026-12-01T08:00:00Z 2026-12-01T08:30:00Z")
        script.line("health steps 2 2026-12-01T09:00:00Z 2026-12-01T09:30:00Z")
        // Without "ascending", samples are expected newest first. A limit of 0 is expected to act
        // as one sample per page, with the cursor still reaching the second record.
        assertEquals(listOf(2.0, 1.0), samples("\"dataType\": \"steps\", $day").samples.map { it.value })
        assertEquals(listOf(1.0, 2.0), samples("\"dataType\": \"steps\", $day, \"ascending\": true").samples.map { it.value })
        val clamped = samples("\"dataType\": \"steps\", $day, \"limit\": 0")
        assertEquals(listOf(2.0), clamped.samples.map { it.value })
        assertEquals(listOf(1.0), samples("\"dataType\": \"steps\", $day, \"limit\": 0, \"cursor\": \"${clamped.nextCursor}\"").samples.map { it.value })
    }

    @Test
    fun invalidDatesAndCursorAreRefused() {
        // A date without a time, the word "tomorrow" and a cursor whose instant part is not a
        // timestamp are each refused with their own error.
        script.line("health.readSamples {\"dataType\": \"steps\", \"startDate\": \"2026-12-01\", \"endDate\": \"2026-12-02T00:00:00Z\"}")
        assertEquals("Ralrirel.HealthServiceError.invalidInputStartDate", script.error("health.readSamples"))
        script.line("health.readExercises {\"startDate\": \"2026-12-01T00:00:00Z\", \"endDate\": \"tomorrow\"}")
        assertEquals("Ralrirel.HealthServiceError.invalidInputEndDate", script.error("health.readExercises"))
        script.line("health.readSamples {\"dataType\": \"steps\", $day, \"cursor\": \"yesterday|a\"}")
        assertEquals("Ralrirel.HealthServiceError.invalidInputCursor", script.error("health.readSamples"))
    }

    @Test
    fun seriesGiveOneSamplePerPointAndPercentagesBecomeFractions() {
        grant("HEART_RATE", "OXYGEN_SATURATION")
        // Three beats over three minutes give a step of one minute, so samples fall at 08:00,
        // 08:01 and 08:02, and their ids end in /0, /1 and /2.
        script.line("health heartRate 72,75,80 2026-12-01T08:00:00Z 2026-12-01T08:03:00Z")
        script.line("health oxygenSaturation 97 2026-12-01T08:00:00Z")
        val heart = samples("\"dataType\": \"heartRate\", $day, \"ascending\": true").samples
        assertEquals(listOf(72.0, 75.0, 80.0), heart.map { it.value })
        assertEquals(listOf("/0", "/1", "/2"), heart.map { it.id.takeLast(2) })
        // An oxygen saturation of 97 percent is expected back as the fraction 0.97.
        assertEquals(listOf(0.97), samples("\"dataType\": \"oxygenSaturation\", $day").samples.map { it.value })
    }

    @Test
    fun readExercisesNamesTheTypeAndGivesTheDuration() {
        grant("EXERCISE")
        // Runs from 07:00:00 to 07:01:30.500, so the expected duration is 90.5 seconds. The two
        // type codes are expected back as the listed names, in ascending order.
        script.line("health exercise 56 2026-12-01T07:00:00Z 2026-12-01T07:01:30.500Z")
        script.line("health exercise 0 2026-12-01T08:00:00Z 2026-12-01T08:10:00Z")
        script.line("health.readExercises {$day, \"ascending\": true}")
        val exercises = (script.result("health.readExercises") as HealthReadExercisesOutput).exercises
        assertEquals(listOf("running", "other_workout"), exercises.map { it.exerciseType })
        assertEquals(90.5, exercises.first().durationSeconds, 0.0)
    }

    @Test
    fun unknownDataTypeOrCharacteristicIsRefused() {
        // Data type and characteristic names are matched exactly, so "mood" and the capitalized
        // "BloodType" both fail with unsupportedDataType.
        script.line("health.readSamples {\"dataType\": \"mood\", $day}")
        assertEquals("Ralrirel.HealthServiceError.unsupportedDataType", script.error("health.readSamples"))
        script.line("health.getCharacteristics {\"names\": [\"BloodType\"]}")
        assertEquals("Ralrirel.HealthServiceError.unsupportedDataType", script.error("health.getCharacteristics"))
    }

    @Test
    fun getCharacteristicsAnswersEachRequestedName() {
        // Each requested name becomes a key in the result, and here both values are expected to be
        // null.
        script.line("health.getCharacteristics {\"names\": [\"bloodType\", \"wheelchairUse\"]}")
        assertEquals(mapOf("bloodType" to null, "wheelchairUse" to null), script.result("health.getCharacteristics"))
    }
}
