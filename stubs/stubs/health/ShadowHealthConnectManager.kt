// Stand-in for the Health Connect system service (absent here): a Robolectric shadow of
// android.health.connect.HealthConnectManager that keeps inserted records in memory and answers
// reads by record type, time range, order and page size, with a page token that only tells that
// more records follow, refusing a read whose health permission the app does not hold.
// publishService() publishes a "healthconnect" service so that the framework builds the manager;
// the real connect-client converts the records.
package stubs.health

import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.Record
import android.os.IInterface
import android.os.OutcomeReceiver
import java.lang.reflect.Proxy
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@Implements(value = HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {

    @Implementation
    fun insertRecords(
        records: List<Record>,
        executor: Executor,
        callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>
    ) {
        val packageName = RuntimeEnvironment.getApplication().packageName
        records.forEach { record ->
            val metadata = Metadata.Builder()
                .setId(UUID.randomUUID().toString())
                .setDataOrigin(DataOrigin.Builder().setPackageName(packageName).build())
                .setLastModifiedTime(Instant.now())
                .build()
            ReflectionHelpers.setField(record, "mMetadata", metadata)
        }
        synchronized(stored) { stored += records }
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>
    ) {
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val permission = readPermission(filters.recordType)
        if (RuntimeEnvironment.getApplication().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            executor.execute {
                callback.onError(HealthConnectException(HealthConnectException.ERROR_SECURITY, "$permission is not granted"))
            }
            return
        }
        val range = filters.timeRangeFilter as TimeInstantRangeFilter?
        val matching = synchronized(stored) { stored.toList() }
            .filter { filters.recordType.isInstance(it) }
            .filter { range?.startTime == null || !time(it).isBefore(range.startTime) }
            .filter { range?.endTime == null || time(it).isBefore(range.endTime) }
            .sortedBy(::time)
            .let { if (filters.isAscending) it else it.reversed() }
        @Suppress("UNCHECKED_CAST")
        val page = matching.take(filters.pageSize) as List<T>
        // The module pages by its own cursor and reads only whether a next page exists.
        val nextToken = if (page.size < matching.size) page.size.toLong() else NO_TOKEN
        executor.execute { callback.onResult(ReadRecordsResponse(page, nextToken)) }
    }

    companion object {
        private const val NO_TOKEN = -1L
        private val stored = mutableListOf<Record>()

        /** Forgets every record, as on a phone whose Health Connect holds none. */
        @JvmStatic
        fun reset() {
            synchronized(stored) { stored.clear() }
        }

        /** Publishes the "healthconnect" system service; any call that reaches it fails. */
        @JvmStatic
        fun publishService() {
            @Suppress("UNCHECKED_CAST")
            val service = Class.forName("android.health.connect.aidl.IHealthConnectService") as Class<out IInterface>
            val proxy = Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { self, method, args ->
                when (method.name) {
                    "hashCode" -> System.identityHashCode(self)
                    "equals" -> self === args[0]
                    "toString" -> "healthconnect stand-in"
                    else -> throw UnsupportedOperationException("healthconnect stand-in: ${method.name}")
                }
            } as IInterface
            ShadowServiceManager.addBinderService("healthconnect", service, proxy)
        }

        private fun time(record: Record): Instant =
            (record as? InstantRecord)?.time ?: (record as IntervalRecord).startTime

        /** StepsRecord -> android.permission.health.READ_STEPS; exercise sessions -> READ_EXERCISE. */
        private fun readPermission(type: Class<*>): String {
            val name = type.simpleName.removeSuffix("Record").removeSuffix("Session")
            return "android.permission.health.READ_" + name.replace(Regex("(?<=.)([A-Z])"), "_$1").uppercase()
        }
    }
}
