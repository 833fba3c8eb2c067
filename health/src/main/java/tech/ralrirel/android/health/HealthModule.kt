/*
 * Registers the health namespace with the host and exposes six methods that take JSON data and the
 * UI context. Availability and supported types are answered here from the Health Connect SDK
 * status and the app's declared permissions. Permission requests and reads of samples and
 * exercises go through one shared HealthConnectReader, and characteristics come from
 * HealthCharacteristicsOutput.
 */
package tech.ralrirel.android.health

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import tech.ralrirel.android.contracts.RalrirelContextProvider
import tech.ralrirel.android.contracts.RalrirelModule
import tech.ralrirel.android.contracts.ModuleVersion
import tech.ralrirel.android.health.internal.HealthConnectReader
import tech.ralrirel.android.health.internal.HealthDataTypeRegistry

/**
 * Health Connect-backed module registrar.
 */
@SuppressLint("UnusedClass")
class HealthModule : RalrirelModule {
    override fun namespace(): String = "health"

    override fun version(): ModuleVersion = ModuleVersion(
        semver = "1.1.0",
        buildCode = 1,
    )

    /**
     * Created once per module and used by every exposed method, so all reads and permission
     * requests share one reader.
     */
    private val healthService = HealthConnectReader()

    override fun start(contextProvider: RalrirelContextProvider) {
        contextProvider.exposeMethod("isAvailable") { params ->
            val context = params.androidUIContext
            // Any status other than the two handled here, such as the SDK being unavailable, is
            // reported as unsupported rather than thrown.
            when (HealthConnectClient.getSdkStatus(context)) {
                HealthConnectClient.SDK_AVAILABLE -> HealthAvailabilityResponse.available()
                HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
                    HealthAvailabilityResponse.unavailable(
                        HealthAvailabilityReason.providerUpdateRequired,
                    )
                }

                else -> HealthAvailabilityResponse.unavailable(
                    HealthAvailabilityReason.unsupported,
                )
            }
        }

        contextProvider.exposeMethod(
            "getSupportedDataTypes",
        ) { params ->
            val context = params.androidUIContext
            // Collects the health permissions the app lists in its manifest. A package that lists
            // none yields an empty set.
            val grantedPermissions = context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions
                ?.filter { it.startsWith("android.permission.health.") }
                ?.toSet()
                .orEmpty()

            // A type is listed only if its registry read permission is in that set, so a type
            // whose permission is absent is left out.
            val supported = HealthDataTypeRegistry.recordTypes
                .filterValues { binding -> binding.readPermission in grantedPermissions }
                .keys.toList()

            HealthSupportedDataTypesOutput(supported)
        }

        contextProvider.exposeMethod("requestPermissions") { params ->
            val permissions = params.data.toHealthPermissionInput()
            val activity = params.androidUIContext.toActivityNotNull()
            // Only a ComponentActivity can launch the request, so any other Activity fails with
            // IllegalStateException before any name is mapped.
            if (activity is ComponentActivity) {
                // "exercise" maps straight to the ExerciseSessionRecord permission. Other names
                // that fail to parse or have no registry entry are dropped without error.
                val androidPermissions = permissions.read.mapNotNull { value ->
                    if (value == EXERCISE_PERMISSION_KEY) {
                        HealthPermission.getReadPermission(ExerciseSessionRecord::class)
                    } else {
                        val type = runCatching { HealthDataType.fromString(value) }.getOrNull()
                        type?.let { HealthDataTypeRegistry.recordTypes[it] }
                            ?.readPermission
                    }
                }.toSet()

                // If every name was dropped, no dialog is launched and the call returns normally.
                if (androidPermissions.isNotEmpty()) {
                    healthService.requestPermissions(activity, androidPermissions)
                }
            } else {
                throw IllegalStateException(
                    "Host Activity must extend ComponentActivity to request Health Connect permissions.",
                )
            }
        }

        // dataType, startDate and endDate are required, because getString throws if they are
        // missing. limit and cursor become null when absent, and ascending defaults to false.
        contextProvider.exposeMethod("readSamples") { params ->
            val input = HealthReadSamplesInput(
                dataType = HealthDataType.fromString(params.data.getString("dataType")),
                startDate = params.data.getString("startDate"),
                endDate = params.data.getString("endDate"),
                limit = if (params.data.has("limit")) params.data.getInt("limit") else null,
                ascending = params.data.optBoolean("ascending", false),
                cursor = if (params.data.has("cursor")) params.data.getString("cursor") else null,
            )
            healthService.readSamples(input, params.androidUIContext)
        }

        contextProvider.exposeMethod("readExercises") { params ->
            val input = HealthReadExercisesInput(
                startDate = params.data.getString("startDate"),
                endDate = params.data.getString("endDate"),
                limit = if (params.data.has("limit")) params.data.getInt("limit") else null,
                ascending = params.data.optBoolean("ascending", false),
                cursor = if (params.data.has("cursor")) params.data.getString("cursor") else null,
            )
            healthService.readExercises(input, params.androidUIContext)
        }

        // The names array is required, and each entry must parse through
        // HealthCharacteristicName.fromString.
        contextProvider.exposeMethod("getCharacteristics") { params ->
            val input = HealthCharacteristicsInput(
                names = params.data.getJSONArray("names").toCharacteristicNameList(),
            )
            HealthCharacteristicsOutput().toMap(input.names)
        }
    }
}
