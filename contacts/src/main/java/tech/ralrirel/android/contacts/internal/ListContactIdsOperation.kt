/*
 * Queries contacts whose _id is above afterId through the reader and returns their ids as strings,
 * in the order the cursor yields them. The selection is kept as a list of clauses joined with AND,
 * with the arguments bound to the ? placeholders in the same order.
 */
package tech.ralrirel.android.contacts.internal

import android.provider.ContactsContract

/**
 * Pages over the contact ids: returns the ids of the contacts whose `_id` is
 * greater than afterId.
 */
class ListContactIdsOperation(
    private val afterId: Long,
    private val reader: ContactsCursorReader
) {
    fun execute(): List<String> {
        // A negative afterId throws IllegalArgumentException before any query is made.
        require(afterId >= 0) { "afterId must be non-negative" }
        val selection = mutableListOf<String>()
        val args = mutableListOf<String>()

        selection.add("${ContactsContract.Contacts._ID} > ?")
        args.add(afterId.toString())

        val filter = ""
        if (filter.isNotEmpty()) {
            selection.add("${ContactsContract.Contacts.DISPLAY_NAME_PRIMARY} LIKE ? ESCAPE '\\'")
            // escape SQL LIKE wildcards, then wrap for a contains match
            val escaped = buildString {
                for (ch in filter) {
                    if (ch == '%' || ch == '\\' || ch == '_') append('\\')
                    append(ch)
                }
            }
            args.add("%$escaped%")
        }

        val sel = selection.joinToString(" AND ")

        // A null cursor gives an empty list, just as a query with no matching rows does.
        val cursor = reader.query(sel, args.toTypedArray()) ?: return emptyList()
        val ids = mutableListOf<String>()
        cursor.use { c ->
            val idIdx = c.getColumnIndexOrThrow(ContactsContract.Contacts._ID)
            while (c.moveToNext()) {
                // The id is read as a Long and turned into text, so _id 42 becomes "42".
                ids.add(c.getLong(idIdx).toString())
            }
        }
        return ids
    }
}
