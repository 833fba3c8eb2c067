package tech.ralrirel.android.contacts.internal

import android.net.Uri
import android.provider.ContactsContract

/** Deletes a Contact by lookup key and returns the number of deleted rows. */
class DeleteContactOperation(
    private val lookupKey: String,
    private val reader: ContactsCursorReader
) {
    fun execute(): Int {
        // The lookup key is URI-encoded so characters such as '/' in it cannot change the path.
        val uri = Uri.withAppendedPath(
            ContactsContract.Contacts.CONTENT_LOOKUP_URI,
            Uri.encode(lookupKey)
        )
        // Returns 0 when no contact matches the key.
        return reader.resolver.delete(uri, null, null)
    }
}
