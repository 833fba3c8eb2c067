/*
 * Encodes a time and boundary ids into the string SamplesCursorDecoder parses back.
 */
package tech.ralrirel.android.health.internal

import java.time.Instant
import java.time.format.DateTimeFormatter

internal data class SamplesCursor(val time: Instant, val boundaryIds: Set<String>) {
    fun formatTime(): String = DateTimeFormatter.ISO_INSTANT.format(time)

    fun encode(): String {
        // Sorting makes equal sets encode identically.
        val ids = boundaryIds.sorted().joinToString(",")
        return "${formatTime()}|$ids"
    }
}
