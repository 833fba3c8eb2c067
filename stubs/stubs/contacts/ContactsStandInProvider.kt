// Stand-in for Android's contacts provider (a system app, absent here): a ContentProvider for the
// authority com.android.contacts over an in-memory SQLite database, answering the URIs, selections
// and columns that the contacts module uses. Each raw contact makes one contact of its own.
package stubs.contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import java.util.UUID

class ContactsStandInProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // The database lives in memory, so its rows last only as long as this provider, while the
        // real provider keeps contacts on disk.
        db = SQLiteDatabase.create(null)
        val dataColumns = (1..10).joinToString("") { ", data$it TEXT" }
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT)")
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT$dataColumns)")
        val data = (1..10).joinToString("") { ", data.data$it" }
        db.execSQL(
            "CREATE VIEW data_view AS SELECT data._id AS _id, raw_contact_id, contact_id, lookup, display_name, mimetype$data " +
                "FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id JOIN contacts ON contacts._id = contact_id"
        )
        // A contact's entities carry the contact's _id.
        db.execSQL("CREATE VIEW entities AS SELECT contact_id AS _id, contact_id, lookup, display_name, mimetype${data.replace("data.", "")} FROM data_view")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (table, where, args) = when (MATCHER.match(uri)) {
            CONTACTS -> Triple("contacts", selection, selectionArgs)
            DATA -> Triple("data_view", selection, selectionArgs)
            CONTACT, CONTACT_ENTITIES -> Triple(if (MATCHER.match(uri) == CONTACT) "contacts" else "entities", "_id = ?", arrayOf(contactIdOf(uri)))
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        return db.query(table, projection, where, args, null, null, sortOrder, uri.getQueryParameter(ContactsContract.LIMIT_PARAM_KEY))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        return when (MATCHER.match(uri)) {
            RAW_CONTACTS -> {
                val contact = ContentValues().apply { put("lookup", UUID.randomUUID().toString()) }
                row.put("contact_id", db.insertOrThrow("contacts", null, contact))
                ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", null, row))
            }
            DATA -> {
                val id = db.insertOrThrow("data", null, row)
                // The display name comes only from the DISPLAY_NAME column, while the real
                // provider can also build it from the name parts.
                if (row.getAsString("mimetype") == StructuredName.CONTENT_ITEM_TYPE) {
                    db.execSQL(
                        "UPDATE contacts SET display_name = ? WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                        arrayOf(row.getAsString(StructuredName.DISPLAY_NAME), row.getAsString("raw_contact_id"))
                    )
                }
                ContentUris.withAppendedId(uri, id)
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    /** Deletes the contact that a lookup URI names, with its raw contacts and data. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        // Only lookup URIs are accepted here, while the real provider also deletes through its
        // other contact URIs.
        if (MATCHER.match(uri) != CONTACT) throw IllegalArgumentException("Unknown URI $uri")
        val id = arrayOf(contactIdOf(uri) ?: return 0)
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", id)
        db.delete("raw_contacts", "contact_id = ?", id)
        return db.delete("contacts", "_id = ?", id)
    }

    /**
     * Nothing is changed and zero rows are reported, unlike the real provider, which applies the
     * values.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    /**
     * No MIME type is given for any URI, while the real provider reports one for each URI it
     * serves.
     */
    override fun getType(uri: Uri): String? = null

    /** The contact _id of contacts/lookup/KEY or contacts/lookup/KEY/#; the key wins. */
    private fun contactIdOf(uri: Uri): String? {
        return db.rawQuery("SELECT _id FROM contacts WHERE lookup = ?", arrayOf(uri.pathSegments[2])).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    }

    private companion object {
        const val CONTACTS = 1
        const val CONTACT = 2
        const val CONTACT_ENTITIES = 3
        const val RAW_CONTACTS = 4
        const val DATA = 5
        val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            val authority = ContactsContract.AUTHORITY
            addURI(authority, "contacts", CONTACTS)
            addURI(authority, "contacts/lookup/*", CONTACT)
            addURI(authority, "contacts/lookup/*/#", CONTACT)
            addURI(authority, "contacts/lookup/*/#/entities", CONTACT_ENTITIES)
            addURI(authority, "raw_contacts", RAW_CONTACTS)
            addURI(authority, "data", DATA)
        }
    }
}
