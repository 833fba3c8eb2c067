/*
 * Orders records by start instant and breaks ties by pagination id, so sorting is deterministic.
 */
package tech.ralrirel.android.health.internal;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import tech.ralrirel.android.health.HealthPagedRecord;

public final class PaginationComparator implements Comparator {
  public final PaginationStartDateComparator dateComparator;

  public PaginationComparator(PaginationStartDateComparator dateComparator) {
    this.dateComparator = dateComparator;
  }

  @Override
  public final int compare(Object a, Object b) {
    // Equal instants from records with ids "a" and "b" give a negative result, so "a" comes first.
    int byDate = dateComparator.compare(a, b);
    if (byDate != 0) {
      return byDate;
    } else {
      // Equal start dates fall back to the pagination id
      return ComparisonsKt.compareValues(
        ((HealthPagedRecord)a).getPaginationId(),
        ((HealthPagedRecord)b).getPaginationId()
      );
    }
  }
}
