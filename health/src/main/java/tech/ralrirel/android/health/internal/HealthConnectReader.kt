/*
 * Reads Health Connect records within a time window and converts them into the module's sample and
 * exercise models, one page at a time. It also requests Health Connect permissions through an
 * activity's result registry. readSamples and readExercises both hand off to readRecordPage, which
 * parses the bounds, narrows the window with an optional cursor, queries Health Connect, maps each
 * record through a function the caller supplies, and then filters, sorts and builds the next
 * cursor. Paging relies on a time cursor plus the ids already returned at that time, not on Health
 * Connect's page token, which only signals that more data exists. The class keeps no state, so its
 * calls may run in any order.
 */
package tech.ralrirel.android.health.internal

import android.content.Context
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.suspendCancellableCoroutine
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.reflect.KClass
import tech.ralrirel.android.health.HealthDataType
import tech.ralrirel.android.health.HealthExercise
import tech.ralrirel.android.health.HealthExercisePlatformDetails
import tech.ralrirel.android.health.HealthPagedRecord
import tech.ralrirel.android.health.HealthReadExercisesInput
import tech.ralrirel.android.health.HealthReadExercisesOutput
import tech.ralrirel.android.health.HealthReadSamplesInput
import tech.ralrirel.android.health.HealthReadSamplesOutput
import tech.ralrirel.android.health.HealthSample
import tech.ralrirel.android.health.HealthSourceInfo

/**
 * Each read gets the Health Connect client from the context it is given, so nothing is cached
 * between calls.
 */
class HealthConnectReader {
    /**
     * Suspends until the system permission screen returns, then resumes with the set the user
     * granted, which may be a subset of those requested. The launcher is registered directly on
     * the registry, not through a lifecycle, so it has to be unregistered by hand: once in the
     * result callback and once on coroutine cancellation.
     */
    suspend fun requestPermissions(activity: ComponentActivity, permissions: Set<String>): Set<String> =
        suspendCancellableCoroutine { continuation ->
            val requestKey = "health-connect-permissions-${UUID.randomUUID()}"
            // lateinit lets the callback below refer to the launcher that the register call is
            // still creating.
            lateinit var launcher: ActivityResultLauncher<Set<String>>
            launcher = activity.activityResultRegistry.register(
                requestKey,
                PermissionController.createRequestPermissionResultContract(),
            ) { granted ->
                launcher.unregister()
                continuation.resume(granted)
            }
            // Without this, cancelling the caller would leave the registration behind in the
            // activity's registry.
            continuation.invokeOnCancellation { launcher.unregister() }
            launcher.launch(permissions)
        }

    suspend fun readSamples(input: HealthReadSamplesInput, context: Context): HealthReadSamplesOutput {
        // Only data types registered with a record class and a unit can be read as samples; any
        // other type fails here, before Health Connect is queried.
        val binding = HealthDataTypeRegistry.recordTypes[input.dataType]
            ?: throw Exception("Ralrirel.HealthServiceError.notReadableAsSample")
        val (records, nextCursor) = readRecordPage(
            context,
            binding.recordType,
            input.startDate,
            input.endDate,
            input.limit,
            input.ascending,
            input.cursor,
            "readSamples(${input.dataType.name})",
        ) { record ->
            record.toSamples(input.dataType, binding.unit)
        }
        return HealthReadSamplesOutput(records, nextCursor)
    }

    suspend fun readExercises(input: HealthReadExercisesInput, context: Context): HealthReadExercisesOutput {
        // Exercise sessions use the same paging as samples, and each session record maps to at
        // most one HealthExercise.
        val (exercises, nextCursor) = readRecordPage(
            context,
            ExerciseSessionRecord::class,
            input.startDate,
            input.endDate,
            input.limit,
            input.ascending,
            input.cursor,
            "readExercises",
            ::mapExerciseRecord,
        )
        return HealthReadExercisesOutput(exercises, nextCursor)
    }

    private suspend fun <T : HealthPagedRecord> readRecordPage(
        context: Context,
        recordType: KClass<out Record>,
        startDateRaw: String,
        endDateRaw: String,
        limit: Int?,
        ascending: Boolean,
        cursorRaw: String?,
        operation: String,
        toRecords: (Record) -> List<T>,
    ): Pair<List<T>, String?> {
        // Both bounds must parse as instants, with a Z or an offset; a bare local date is logged
        // at debug level and turned into the error message code below.
        val startDate = try {
            Instant.parse(startDateRaw)
        } catch (error: DateTimeParseException) {
            Log.d("RalrirelHealth", "$operation: invalid startDate \"$startDateRaw\"", error)
            throw Exception("Ralrirel.HealthServiceError.invalidInputStartDate")
        }
        val endDate = try {
            Instant.parse(endDateRaw)
        } catch (error: DateTimeParseException) {
            Log.d("RalrirelHealth", "$operation: invalid endDate \"$endDateRaw\"", error)
            throw Exception("Ralrirel.HealthServiceError.invalidInputEndDate")
        }
        // As built further down, the cursor holds the start time of the last record returned and
        // the ids of the records returned at exactly that time.
        val cursor = cursorRaw?.let { SamplesCursorDecoder.decode(it) }
        // A cursor shrinks the window toward the unvisited side. Ascending pages start at the
        // cursor time, and descending pages end one nanosecond past it. Records at the cursor time
        // are therefore fetched again and removed by id later.
        val timeRange = when {
            cursor == null -> TimeRangeFilter.between(startDate, endDate)
            ascending -> TimeRangeFilter.between(cursor.time, endDate)
            else -> TimeRangeFilter.between(startDate, cursor.time.plusNanos(1))
        }
        // These bounds repeat the window for the filter after the read, because Health Connect
        // selects source records by their own times while paging is judged by each mapped record's
        // paginationStartDate.
        val queryStartDate = if (cursor != null && ascending) cursor.time else startDate
        val queryEndDate = if (cursor != null && !ascending) cursor.time else endDate
        // When paging backwards from a cursor, records at the cursor time itself are still candidates.
        val includeEndDate = cursor != null && !ascending
        // A missing limit gives 100 and other values are clamped to 1..500, so 0 becomes 1 and
        // 1000 becomes 500.
        val pageLimit = (limit ?: 100).coerceIn(1, 500)
        val cursorBoundaryCount = cursor?.boundaryIds?.size ?: 0
        // Over-fetch so records already returned at the cursor boundary can be skipped without shrinking the page.
        val queryLimit = (pageLimit + cursorBoundaryCount).coerceAtMost(500)
        val response = try {
            HealthConnectClient.getOrCreate(context).readRecords(
                ReadRecordsRequest(
                    recordType = recordType,
                    timeRangeFilter = timeRange,
                    ascendingOrder = ascending,
                    pageSize = queryLimit,
                ),
            )
        } catch (error: SecurityException) {
            Log.w("RalrirelHealth", "$operation denied by Health Connect: ${error.message}")
            // A permission denial is not raised to the caller, who gets an empty page and no
            // cursor, so paging ends.
            return Pair(emptyList(), null)
        }
        // Only the presence of a page token is used, as a sign that the window holds more records
        // than were fetched; the token itself is never sent back.
        val hasMore = response.pageToken != null
        val mappedRecords = try {
            // flatMap drops records the mapper does not handle, because it returns an empty list
            // for them, and it expands series records into several entries.
            response.records
                .flatMap(toRecords)
                .filter { Instant.parse(it.paginationStartDate) >= queryStartDate }
                .filter {
                    val startDate = Instant.parse(it.paginationStartDate)
                    if (includeEndDate) startDate <= queryEndDate else startDate < queryEndDate
                }
                .sortedWith(if (ascending) PaginationComparator(PaginationStartDateComparator()) else PaginationComparator(PaginationStartDateComparator()).reversed())
        } catch (error: SecurityException) {
            // Mapping reads record fields, so a denial raised here is handled like a denied read.
            Log.w("RalrirelHealth", "$operation denied by Health Connect: ${error.message}")
            return Pair(emptyList(), null)
        }
        // Skip records at the cursor time that an earlier page already returned.
        val filteredRecords = if (cursor != null) {
            mappedRecords.filterNot {
                // A record is skipped only when it sits exactly at the cursor time and its id is
                // in the boundary set; other records at that time count as new.
                it.paginationStartDate == cursor.formatTime() && cursor.boundaryIds.contains(it.paginationId)
            }
        } else {
            mappedRecords
        }
        // Drops the extra records fetched for boundary skipping, so at most pageLimit are
        // returned.
        val sampleRecords = filteredRecords.take(pageLimit)
        // If every fetched record was skipped as already returned, the cursor is anchored on the
        // last fetched record instead.
        val lastRecord = sampleRecords.lastOrNull() ?: mappedRecords.lastOrNull()
        val nextCursor = when {
            // No cursor is returned when Health Connect reported nothing further and the filtered
            // list fit within one page.
            !hasMore && filteredRecords.size <= pageLimit -> null
            lastRecord == null -> null
            // An anchor at the cursor's own time and id means no progress was made; returning null
            // stops the caller from requesting the same page forever.
            cursor != null &&
                Instant.parse(lastRecord.paginationStartDate) == cursor.time &&
                cursor.boundaryIds.contains(lastRecord.paginationId) -> null
            else -> {
                // For example, a page ending with records a and b at the same instant yields a
                // cursor at that instant with ids {a, b}. The next page starts at that instant
                // again and skips a and b by id.
                val boundaryTime = lastRecord.paginationStartDate
                val sameTimeRecords = sampleRecords.filter { it.paginationStartDate == boundaryTime }
                val sameTimeIds = sameTimeRecords.map { it.paginationId }.toSet()
                // When the new anchor time equals the old cursor time, the old ids are kept as
                // well, so records returned across several pages at one busy instant all stay
                // skipped.
                val preservedBoundaryIds = if (cursor != null && cursor.formatTime() == boundaryTime) {
                    cursor.boundaryIds + sameTimeIds
                } else {
                    sameTimeIds
                }
                SamplesCursor(Instant.parse(lastRecord.paginationStartDate), preservedBoundaryIds).encode()
            }
        }
        return Pair(sampleRecords, nextCursor)
    }

    companion object {
        /**
         * Each sample takes its source from the record's data-origin package. Values are read in
         * fixed units (meters, kilocalories, Celsius, kilograms, counts or per-minute rates), and
         * the unit string is passed through unchanged, so it has to match those units.
         */
        fun Record.toSamples(dataType: HealthDataType, unit: String): List<HealthSample> {
            val source = HealthSourceInfo(metadata.dataOrigin.packageName, null)
            // Interval records give one sample spanning start to end, and instant records give one
            // sample at their time. A heart-rate series gives one sample per point, with ids such
            // as "<id>/0", "<id>/1" and "<id>/2" for three points. Percentages are scaled to
            // fractions, so 97 percent becomes 0.97. Unlisted record types yield an empty list.
            return when (this) {
                is StepsRecord -> listOf(
                    sample(metadata.id, dataType, startTime, endTime, count.toDouble(), unit, source),
                )
                is DistanceRecord -> listOf(
                    sample(metadata.id, dataType, startTime, endTime, distance.inMeters, unit, source),
                )
                is FloorsClimbedRecord -> listOf(
                    sample(metadata.id, dataType, startTime, endTime, floors, unit, source),
                )
                is ActiveCaloriesBurnedRecord -> listOf(
                    sample(metadata.id, dataType, startTime, endTime, energy.inKilocalories, unit, source),
                )
                is HeartRateRecord -> samples.mapIndexed { index, heartRateSample ->
                    sample(
                        id = "${metadata.id}/$index",
                        dataType = dataType,
                        startDate = heartRateSample.time,
                        endDate = heartRateSample.time,
                        value = heartRateSample.beatsPerMinute.toDouble(),
                        unit = unit,
                        source = source,
                    )
                }
                is RestingHeartRateRecord -> listOf(
                    sample(metadata.id, dataType, time, time, beatsPerMinute.toDouble(), unit, source),
                )
                is OxygenSaturationRecord -> listOf(
                    sample(metadata.id, dataType, time, time, percentage.value / 100.0, unit, source),
                )
                is RespiratoryRateRecord -> listOf(
                    sample(metadata.id, dataType, time, time, rate, unit, source),
                )
                is BodyTemperatureRecord -> listOf(
                    sample(metadata.id, dataType, time, time, temperature.inCelsius, unit, source),
                )
                is WeightRecord -> listOf(
                    sample(metadata.id, dataType, time, time, weight.inKilograms, unit, source),
                )
                is HeightRecord -> listOf(
                    sample(metadata.id, dataType, time, time, height.inMeters, unit, source),
                )
                is BodyFatRecord -> listOf(
                    sample(metadata.id, dataType, time, time, percentage.value / 100.0, unit, source),
                )
                else -> emptyList()
            }
        }

        /**
         * Any record that is not an exercise session maps to an empty list.
         */
        fun mapExerciseRecord(record: Record): List<HealthExercise> =
            if (record is ExerciseSessionRecord) {
                // The duration is taken in whole milliseconds and then divided, so a session of
                // 90,500 ms reports 90.5 seconds.
                val durationSeconds = Duration.between(
                    record.startTime,
                    record.endTime,
                ).toMillis() / 1000.0
                // Maps Health Connect exercise type codes to exercise names.
                val exerciseType = when (record.exerciseType) {
                    // Codes not listed here, including gaps such as 1 and 3, fall to "other", a
                    // different name from the "other_workout" given to code 0.
                    ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT -> "other_workout"
                    ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON -> "badminton"
                    ExerciseSessionRecord.EXERCISE_TYPE_BASEBALL -> "baseball"
                    ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL -> "basketball"
                    ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> "biking"
                    ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "biking_stationary"
                    ExerciseSessionRecord.EXERCISE_TYPE_BOOT_CAMP -> "boot_camp"
                    ExerciseSessionRecord.EXERCISE_TYPE_BOXING -> "boxing"
                    ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS -> "calisthenics"
                    ExerciseSessionRecord.EXERCISE_TYPE_CRICKET -> "cricket"
                    ExerciseSessionRecord.EXERCISE_TYPE_DANCING -> "dancing"
                    ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL -> "elliptical"
                    ExerciseSessionRecord.EXERCISE_TYPE_EXERCISE_CLASS -> "exercise_class"
                    ExerciseSessionRecord.EXERCISE_TYPE_FENCING -> "fencing"
                    ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AMERICAN -> "football_american"
                    ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AUSTRALIAN -> "football_australian"
                    ExerciseSessionRecord.EXERCISE_TYPE_FRISBEE_DISC -> "frisbee_disc"
                    ExerciseSessionRecord.EXERCISE_TYPE_GOLF -> "golf"
                    ExerciseSessionRecord.EXERCISE_TYPE_GUIDED_BREATHING -> "guided_breathing"
                    ExerciseSessionRecord.EXERCISE_TYPE_GYMNASTICS -> "gymnastics"
                    ExerciseSessionRecord.EXERCISE_TYPE_HANDBALL -> "handball"
                    ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "high_intensity_interval_training"
                    ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "hiking"
                    ExerciseSessionRecord.EXERCISE_TYPE_ICE_HOCKEY -> "ice_hockey"
                    ExerciseSessionRecord.EXERCISE_TYPE_ICE_SKATING -> "ice_skating"
                    ExerciseSessionRecord.EXERCISE_TYPE_MARTIAL_ARTS -> "martial_arts"
                    ExerciseSessionRecord.EXERCISE_TYPE_PADDLING -> "paddling"
                    ExerciseSessionRecord.EXERCISE_TYPE_PARAGLIDING -> "paragliding"
                    ExerciseSessionRecord.EXERCISE_TYPE_PILATES -> "pilates"
                    ExerciseSessionRecord.EXERCISE_TYPE_RACQUETBALL -> "racquetball"
                    ExerciseSessionRecord.EXERCISE_TYPE_ROCK_CLIMBING -> "rock_climbing"
                    ExerciseSessionRecord.EXERCISE_TYPE_ROLLER_HOCKEY -> "roller_hockey"
                    ExerciseSessionRecord.EXERCISE_TYPE_ROWING -> "rowing"
                    ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> "rowing_machine"
                    ExerciseSessionRecord.EXERCISE_TYPE_RUGBY -> "rugby"
                    ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> "running"
                    ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "running_treadmill"
                    ExerciseSessionRecord.EXERCISE_TYPE_SAILING -> "sailing"
                    ExerciseSessionRecord.EXERCISE_TYPE_SCUBA_DIVING -> "scuba_diving"
                    ExerciseSessionRecord.EXERCISE_TYPE_SKATING -> "skating"
                    ExerciseSessionRecord.EXERCISE_TYPE_SKIING -> "skiing"
                    ExerciseSessionRecord.EXERCISE_TYPE_SNOWBOARDING -> "snowboarding"
                    ExerciseSessionRecord.EXERCISE_TYPE_SNOWSHOEING -> "snowshoeing"
                    ExerciseSessionRecord.EXERCISE_TYPE_SOCCER -> "soccer"
                    ExerciseSessionRecord.EXERCISE_TYPE_SOFTBALL -> "softball"
                    ExerciseSessionRecord.EXERCISE_TYPE_SQUASH -> "squash"
                    ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING -> "stair_climbing"
                    ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING_MACHINE -> "stair_climbing_machine"
                    ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "strength_training"
                    ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING -> "stretching"
                    ExerciseSessionRecord.EXERCISE_TYPE_SURFING -> "surfing"
                    ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "swimming_open_water"
                    ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "swimming_pool"
                    ExerciseSessionRecord.EXERCISE_TYPE_TABLE_TENNIS -> "table_tennis"
                    ExerciseSessionRecord.EXERCISE_TYPE_TENNIS -> "tennis"
                    ExerciseSessionRecord.EXERCISE_TYPE_VOLLEYBALL -> "volleyball"
                    ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walking"
                    ExerciseSessionRecord.EXERCISE_TYPE_WATER_POLO -> "water_polo"
                    ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> "weightlifting"
                    ExerciseSessionRecord.EXERCISE_TYPE_WHEELCHAIR -> "wheelchair"
                    ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "yoga"
                    else -> "other"
                }
                // Start and end are formatted as UTC instants, while the title and notes are
                // copied as given.
                listOf(
                    HealthExercise(
                        id = record.metadata.id,
                        exerciseType = exerciseType,
                        platformDetails = HealthExercisePlatformDetails("android"),
                        startDate = ISO_DATE_TIME_FORMATTER.format(record.startTime),
                        endDate = ISO_DATE_TIME_FORMATTER.format(record.endTime),
                        durationSeconds = durationSeconds,
                        title = record.title,
                        notes = record.notes,
                        source = HealthSourceInfo(record.metadata.dataOrigin.packageName, null),
                    ),
                )
            } else {
                emptyList()
            }

        /**
         * Shared builder for samples that formats both instants with the same UTC formatter as
         * exercises.
         */
        private fun sample(id: String, dataType: HealthDataType, startDate: Instant, endDate: Instant, value: Double, unit: String, source: HealthSourceInfo) =
            HealthSample(
                id = id,
                dataType = dataType,
                startDate = ISO_DATE_TIME_FORMATTER.format(startDate),
                endDate = ISO_DATE_TIME_FORMATTER.format(endDate),
                value = value,
                unit = unit,
                source = source,
            )
    }
}

/**
 * ISO_INSTANT prints instants in UTC with a trailing Z and only as many fraction digits as needed,
 * so samples and exercises share one date format.
 */
private val ISO_DATE_TIME_FORMATTER = DateTimeFormatter.ISO_INSTANT
