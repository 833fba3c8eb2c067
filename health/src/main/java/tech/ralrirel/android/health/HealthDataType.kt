/*
 * Names every health data type the module accepts, both sampled metrics and the profile
 * characteristics also listed in HealthCharacteristicName.
 */
package tech.ralrirel.android.health

enum class HealthDataType {
    steps,
    distance,
    floorsClimbed,
    activeEnergyBurned,
    heartRate,
    restingHeartRate,
    oxygenSaturation,
    respiratoryRate,
    bodyTemperature,
    weight,
    height,
    bodyFat,
    biologicalSex,
    dateOfBirth,
    bloodType,
    fitzpatrickSkinType,
    wheelchairUse;

    companion object {
        /**
         * Uses an exact, case-sensitive name match; unknown strings throw the same
         * unsupportedDataType message that characteristic parsing uses.
         */
        fun fromString(value: String): HealthDataType {
            return values().firstOrNull { it.name == value }
                ?: throw Exception("Ralrirel.HealthServiceError.unsupportedDataType")
        }
    }
}
