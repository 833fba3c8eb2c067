/*
 * Lists the profile characteristics a caller may request, parsed from their exact string names.
 */
package tech.ralrirel.android.health

internal enum class HealthCharacteristicName {
    biologicalSex,
    dateOfBirth,
    bloodType,
    fitzpatrickSkinType,
    wheelchairUse;

    companion object {
        /**
         * Matching is case-sensitive against the constant name, so "BloodType" fails; any unknown
         * string throws a plain Exception with the unsupportedDataType message.
         */
        fun fromString(value: String): HealthCharacteristicName {
            return values().firstOrNull { it.name == value }
                ?: throw Exception("Ralrirel.HealthServiceError.unsupportedDataType")
        }
    }
}
