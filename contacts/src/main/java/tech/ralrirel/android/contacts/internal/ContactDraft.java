/*
 * Holds the per-contact state, looked up by a key that never changes after construction; the three
 * lists start empty and only their references are final, so callers append items while the other
 * fields may be reassigned.
 */
package tech.ralrirel.android.contacts.internal;

import java.util.ArrayList;

import tech.ralrirel.android.contacts.ContactsModels;

// Mutable aggregation of a contact's rows before the final Contact is created.
public final class ContactDraft {
  /**
   * OrderComparator looks this key up in its index map to decide the draft's sort position.
   */
  public final String key;
  public String displayName;
  public String source;
  public ContactsModels.ContactStructuredName structuredName;
  public final ArrayList<ContactsModels.ContactPhone> phones;
  public final ArrayList<ContactsModels.ContactEmail> emails;
  public final ArrayList<ContactsModels.ContactAddress> addresses;
  public ContactsModels.ContactOrganization organization;

  public ContactDraft(String key, String displayName, String source) {
    this.key = key;
    this.displayName = displayName;
    this.source = source;
    phones = new ArrayList<>();
    emails = new ArrayList<>();
    addresses = new ArrayList<>();
  }
}
