/*
 * Carries the characteristic values that were read and turns them into a map holding only the
 * requested ones; any field that was not read stays null.
 */
package tech.ralrirel.android.health

internal data class HealthCharacteristicsOutput(
    val biologicalSex: String? = null,
    val dateOfBirth: String? = null,
    val bloodType: String? = null,
    val fitzpatrickSkinType: String? = null,
    val wheelchairUse: Boolean? = null,
) {
    /**
     * Walks the requested list in order, so the linked map keeps the caller's order. A requested
     * characteristic with no value still gets its key, mapped to null. A repeated name rewrites
     * the same key, so [bloodType, bloodType] gives one entry.
     */
    fun toMap(requested: List<HealthCharacteristicName>): Map<String, Any?> {
        val result = linkedMapOf<String, Any?>()
        requested.forEach { name ->
            when (name) {
                HealthCharacteristicName.biologicalSex -> result["biologicalSex"] = biologicalSex
                HealthCharacteristicName.dateOfBirth -> result["dateOfBirth"] = dateOfBirth
                HealthCharacteristicName.bloodType -> result["bloodType"] = bloodType
                HealthCharacteristicName.fitzpatrickSkinType -> result["fitzpatrickSkinType"] = fitzpatrickSkinType
                HealthCharacteristicName.wheelchairUse -> result["wheelchairUse"] = wheelchairUse
            }
        }
        return result
    }
}
