/*
 * Sorts drafts by the position stored for their key in a map that it keeps by reference, so later
 * changes to that map affect later comparisons.
 */
package tech.ralrirel.android.contacts.internal;

import java.util.Comparator;
import java.util.LinkedHashMap;

import kotlin.comparisons.ComparisonsKt;

// Orders drafts by the index stored for their key; keys without an index sort last.
public final class OrderComparator implements Comparator<ContactDraft> {
  public final LinkedHashMap<String, Integer> indexByKey;

  public OrderComparator(LinkedHashMap<String, Integer> indexByKey) {
    this.indexByKey = indexByKey;
  }

  @Override
  public final int compare(ContactDraft left, ContactDraft right) {
    Integer leftIndex = indexByKey.get(left.key);
    Integer rightIndex = indexByKey.get(right.key);
    // A missing index counts as Integer.MAX_VALUE, so an indexed draft comes first (2 <
    // MAX_VALUE), and two unindexed drafts compare as equal.
    return ComparisonsKt.compareValues(
        leftIndex != null ? leftIndex.intValue() : Integer.MAX_VALUE,
        rightIndex != null ? rightIndex.intValue() : Integer.MAX_VALUE);
  }
}
