/*
 * Reads one contact from the given uri in one of two ways, chosen by fetchEntities. Without
 * entities it queries the uri with CONTACT_PROJECTION and builds a Contact from the first row
 * only, with empty lists and null name and organization. With entities it queries the uri's entity
 * directory and lets readEntities group the rows into drafts keyed by _id. It then converts the
 * first draft. A null cursor, an empty result or a row with no usable id gives null.
 */
package tech.ralrirel.android.contacts.internal

import android.net.Uri
import android.provider.ContactsContract
import tech.ralrirel.android.contacts.ContactsModels.Contact

/**
 * Loads a single Contact from a contact uri.
 *
 * Without entities only the key and the display name are read; with entities the
 * full Contact is read from the uri's entities directory.
 */
class QueryContactOperation(
    private val fetchEntities: Boolean,
    private val reader: ContactsCursorReader,
    private val uri: Uri
) {
    fun execute(): Contact? {
        if (!fetchEntities) {
            val cursor = reader.resolver.query(uri, ContactsCursorReader.CONTACT_PROJECTION, null, null, null)
                ?: return null
            cursor.use { c ->
                if (!c.moveToFirst()) return null
                // id is the lookup key, falling back to _id
                val idx = c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)
                // LOOKUP_KEY is used when its column is present and non-null, then _id as text.
                // For example, a null lookup key with _id 7 gives id "7"; if both are missing, the
                // method returns null.
                val key = (if (idx >= 0 && !c.isNull(idx)) c.getString(idx) else null)
                    ?: c.getColumnIndex(ContactsContract.Contacts._ID).let {
                        if (it >= 0 && !c.isNull(it)) c.getString(it) else null
                    } ?: return null
                val nIdx = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                // A missing or null display name becomes an empty string, not null.
                val name = if (nIdx >= 0 && !c.isNull(nIdx)) c.getString(nIdx) else ""
                return Contact(
                    id = key,
                    displayName = name,
                    structuredName = null,
                    phones = emptyList(),
                    emails = emptyList(),
                    addresses = emptyList(),
                    organization = null
                )
            }
        }

        // Full Contact from the uri's entities directory.
        val entUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Entity.CONTENT_DIRECTORY)
        val cursor = reader.resolver.query(entUri, ContactsCursorReader.ENTITY_PROJECTION, null, null, null)
            ?: return null
        val drafts = LinkedHashMap<String, ContactDraft>()
        cursor.use { c ->
            ContactsCursorReader.readEntities(c, drafts, ContactsContract.Contacts._ID)
        }
        // Only the first draft is used; any further drafts grouped from the cursor are dropped.
        val d = drafts.values.firstOrNull() ?: return null
        return Contact(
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
