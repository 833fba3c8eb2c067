/*
 * Turns a cursor string into a SamplesCursor by splitting at the first pipe into an instant and an
 * optional id set; a bad timestamp becomes a generic exception.
 */
package tech.ralrirel.android.health.internal

import android.util.Log
import java.time.Instant
import java.time.format.DateTimeParseException

internal object SamplesCursorDecoder {

    fun decode(s: String): SamplesCursor {
        // Format: `<ISO instant>|<comma-separated boundary ids>`; the id part is optional.
        val pipeIdx = s.indexOf('|')
        val timeStr = if (pipeIdx >= 0) s.substring(0, pipeIdx) else s
        val idsStr = if (pipeIdx >= 0) s.substring(pipeIdx + 1) else ""

        val time = try {
            Instant.parse(timeStr)
        } catch (e: DateTimeParseException) {
            Log.d("RalrirelHealth", "SamplesCursor.decode: invalid timestamp segment \"$timeStr\"", e)
            throw Exception("Ralrirel.HealthServiceError.invalidInputCursor")
        }

        // Without this check split would yield a set holding one empty string; duplicate ids like
        // "a,a" collapse.
        val ids = if (idsStr.isEmpty()) {
            emptySet<String>()
        } else {
            idsStr.split(',').toSet()
        }
        return SamplesCursor(time, ids)
    }
}
