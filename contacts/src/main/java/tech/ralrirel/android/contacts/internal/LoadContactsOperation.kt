/*
 * Fills one shared LinkedHashMap of drafts by calling readRawContacts and then readData for each
 * chunk of keys. It then sorts the drafts by the position of their key in the input and converts
 * each one into a Contact.
 */
package tech.ralrirel.android.contacts.internal

import tech.ralrirel.android.contacts.ContactsModels.Contact

/**
 * Batch load in chunks of 500 keys; the contacts come back in the order of the
 * given keys.
 */
class LoadContactsOperation(
    private val keys: List<String>,
    private val reader: ContactsCursorReader
) {
    fun execute(): List<Contact> {
        if (keys.isEmpty()) return emptyList()
        val drafts = LinkedHashMap<String, ContactDraft>()
        // For example, 1200 keys give chunks of 500, 500 and 200, so there are three rounds of
        // reads.
        for (chunk in keys.chunked(500)) {
            reader.readRawContacts(chunk, drafts)
            reader.readData(chunk, drafts)
        }
        // If a key is duplicated, associateTo keeps its last index.
        val order = keys.withIndex().associateTo(LinkedHashMap()) { (i, k) -> k to i }
        return drafts.values
            .sortedWith(OrderComparator(order))
            .map { d ->
                Contact(
                    id = d.source ?: d.key,
                    displayName = d.displayName,
                    structuredName = d.structuredName,
                    phones = d.phones.toList(),
                    emails = d.emails.toList(),
                    addresses = d.addresses.toList(),
                    organization = d.organization
                )
            }
    }
}
