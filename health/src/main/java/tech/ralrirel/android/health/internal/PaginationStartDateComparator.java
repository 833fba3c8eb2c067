/*
 * Orders HealthPagedRecord objects by their pagination start date, parsing each ISO-8601 string
 * into an Instant.
 */
package tech.ralrirel.android.health.internal;

import java.time.Instant;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import tech.ralrirel.android.health.HealthPagedRecord;

public final class PaginationStartDateComparator implements Comparator {
  @Override
  public final int compare(Object a, Object b) {
    // Both strings are parsed again on every comparison, and a malformed date throws
    // DateTimeParseException midway through a sort.
    return ComparisonsKt.compareValues(
      Instant.parse(((HealthPagedRecord)a).getPaginationStartDate()),
      Instant.parse(((HealthPagedRecord)b).getPaginationStartDate())
    );
  }
}
