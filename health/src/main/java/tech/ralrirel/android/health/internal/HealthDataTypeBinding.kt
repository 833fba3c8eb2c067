package tech.ralrirel.android.health.internal

import androidx.health.connect.client.records.Record
import kotlin.reflect.KClass

/**
 * Binding for a single Ralrirel health data type: the record class that backs it,
 * its read permission string, and its unit.
 */
internal data class HealthDataTypeBinding(
    val recordType: KClass<out Record>,
    val readPermission: String,
    val unit: String,
)
