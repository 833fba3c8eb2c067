/*
 * Fills a map of ContactDraft objects from the Android contacts provider in up to three steps.
 * query pages the contact IDs. readRawContacts sets each contact's display name and lookup key.
 * readData walks the Data table rows for the same IDs. readEntities does the row work and takes
 * the ID column as a parameter, so it can read any cursor whose rows carry the draft key. Drafts
 * are created the first time their key is seen, so both read methods add to the same map in either
 * order.
 */
package tech.ralrirel.android.contacts.internal

import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import tech.ralrirel.android.contacts.ContactsModels

/**
 * Reads contacts through the contacts provider. Drafts are keyed by the contact `_ID`; their
 * source is the contact's lookup key.
 */
class ContactsCursorReader(val resolver: ContentResolver) {

    /**
     * One page (the stream's batch of 200) of the contacts' `_ID`s matching [selection], in
     * ascending `_ID` order.
     */
    fun query(selection: String, args: Array<String>): Cursor? = resolver.query(
        Contacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, "200")
            .build(),
        arrayOf(Contacts._ID),
        selection,
        args,
        "${Contacts._ID} ASC"
    )

    /** Display name and lookup key of the contacts whose `_ID` is in [keys]. */
    fun readRawContacts(keys: List<String>, drafts: MutableMap<String, ContactDraft>) {
        // Only the CONTACT_PROJECTION columns are read, each looked up by name with
        // getColumnIndexOrThrow, so dropping one from the projection makes this throw.
        resolver.query(
            Contacts.CONTENT_URI,
            CONTACT_PROJECTION,
            "${Contacts._ID} IN (${placeholders(keys)})",
            keys.toTypedArray(),
            null
        )?.use { c ->
            while (c.moveToNext()) {
                val key = c.getString(c.getColumnIndexOrThrow(Contacts._ID))
                // A contact not yet in the map gets a draft with an empty name and no source. An
                // existing draft is updated in place.
                val draft = drafts.getOrPut(key) { ContactDraft(key, "", null) }
                draft.displayName = c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME)) ?: ""
                // The lookup key overwrites any source already set, whereas readEntities sets it
                // only on a newly created draft.
                draft.source = c.getString(c.getColumnIndexOrThrow(Contacts.LOOKUP_KEY))
            }
        }
    }

    /** The data rows (name, phones, emails, addresses, organization) of the contacts in [keys]. */
    fun readData(keys: List<String>, drafts: MutableMap<String, ContactDraft>) {
        // These are data rows, and their _ID is each row's own ID. Keying by that ID would make
        // one draft per phone or email rather than one per contact, so the rows are keyed by
        // Data.CONTACT_ID.
        resolver.query(
            Data.CONTENT_URI,
            ENTITY_PROJECTION,
            "${Data.CONTACT_ID} IN (${placeholders(keys)})",
            keys.toTypedArray(),
            null
        )?.use { c -> readEntities(c, drafts, Data.CONTACT_ID) }
    }

    /**
     * One "?" per key, so the IDs are bound as selection arguments; for example, three keys give
     * "?,?,?".
     */
    private fun placeholders(keys: List<String>) = keys.joinToString(",") { "?" }

    companion object {
        val CONTACT_PROJECTION = arrayOf(Contacts.LOOKUP_KEY, Contacts._ID, Contacts.DISPLAY_NAME)

        /**
         * DATA1 to DATA10 hold the per-kind columns that readEntities reads by their kind-specific
         * names.
         */
        val ENTITY_PROJECTION = arrayOf(
            Contacts._ID, Data.CONTACT_ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Data.MIMETYPE,
            Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
            Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10
        )

        /**
         * Wire names are searched in list order, so if two names convert to the same code the
         * earlier one wins.
         */
        private val PHONE_TYPES = listOf(
            "other_fax", "mobile", "tty_tdd", "work_pager", "work_mobile", "callback", "car", "mms", "home",
            "isdn", "main", "work", "other", "pager", "radio", "telex", "fax_home", "fax_work", "assistant",
            "company_main"
        )
        private val EMAIL_TYPES = listOf("mobile", "home", "work", "other")
        private val ADDRESS_TYPES = listOf("home", "work", "other")

        /**
         * Reads rows by MIMETYPE into the drafts keyed by [idColumn], creating a draft for a key not
         * seen yet.
         */
        fun readEntities(cursor: Cursor, drafts: MutableMap<String, ContactDraft>, idColumn: String) {
            fun text(column: String): String? {
                val index = cursor.getColumnIndex(column)
                // A column absent from the cursor gives index -1 and so null, as does an SQL NULL,
                // so a cursor with fewer columns is still read.
                return if (index >= 0 && !cursor.isNull(index)) cursor.getString(index) else null
            }
            // ContactTypeMapper's table reversed; a custom type reads back as "custom" with its label.
            fun type(names: List<String>, toInt: (String) -> Int): Pair<String, String?> {
                // Phone.TYPE and Phone.LABEL are the generic type and label data columns, so email
                // and postal rows are read through them too. A missing type is taken as
                // TYPE_CUSTOM, and a non-numeric one makes toInt throw NumberFormatException.
                val code = text(Phone.TYPE)?.toInt() ?: Phone.TYPE_CUSTOM
                val name = names.firstOrNull { toInt(it) == code }
                // A code that no name converts to gives ("custom", label). A known code gives
                // (name, null), and any label is left out.
                return if (name == null) "custom" to text(Phone.LABEL) else name to null
            }
            while (cursor.moveToNext()) {
                // Rows without a key are skipped.
                val key = text(idColumn) ?: continue
                // Only a newly created draft takes the name and lookup key from this row. An
                // existing draft keeps its own.
                val draft = drafts.getOrPut(key) {
                    ContactDraft(
                        key,
                        text(Contacts.DISPLAY_NAME) ?: "",
                        text(Contacts.LOOKUP_KEY)
                    )
                }
                // Rows of any other MIME type, or with none, are passed over.
                when (text(Data.MIMETYPE)) {
                    // A later name row replaces an earlier one, and the same holds for
                    // organization. Phones, emails and addresses are appended instead.
                    StructuredName.CONTENT_ITEM_TYPE ->
                        draft.structuredName = ContactsModels.ContactStructuredName(
                            text(StructuredName.PREFIX),
                            text(StructuredName.GIVEN_NAME),
                            text(StructuredName.MIDDLE_NAME),
                            text(StructuredName.FAMILY_NAME),
                            text(StructuredName.SUFFIX),
                            text(StructuredName.PHONETIC_GIVEN_NAME),
                            text(StructuredName.PHONETIC_MIDDLE_NAME),
                            text(StructuredName.PHONETIC_FAMILY_NAME)
                        )
                    // A phone row with no number is skipped, as is an email row with no address
                    // below.
                    Phone.CONTENT_ITEM_TYPE -> text(Phone.NUMBER)?.let { number ->
                        val (type, label) = type(PHONE_TYPES, ContactTypeMapper::phoneTypeToInt)
                        draft.phones.add(
                            ContactsModels.ContactPhone(
                                number,
                                text(Phone.NORMALIZED_NUMBER),
                                type,
                                label
                            )
                        )
                    }
                    Email.CONTENT_ITEM_TYPE -> text(Email.ADDRESS)?.let { address ->
                        val (type, label) = type(EMAIL_TYPES, ContactTypeMapper::emailTypeToInt)
                        draft.emails.add(ContactsModels.ContactEmail(address, type, label))
                    }
                    // Postal rows are always added, even when every field is null.
                    StructuredPostal.CONTENT_ITEM_TYPE -> {
                        val (type, label) = type(ADDRESS_TYPES, ContactTypeMapper::addressTypeToInt)
                        draft.addresses.add(
                            ContactsModels.ContactAddress(
                                text(StructuredPostal.FORMATTED_ADDRESS),
                                text(StructuredPostal.STREET),
                                text(StructuredPostal.POBOX),
                                text(StructuredPostal.NEIGHBORHOOD),
                                text(StructuredPostal.CITY),
                                text(StructuredPostal.REGION),
                                text(StructuredPostal.POSTCODE),
                                text(StructuredPostal.COUNTRY),
                                type,
                                label
                            )
                        )
                    }
                    Organization.CONTENT_ITEM_TYPE -> draft.organization = ContactsModels.ContactOrganization(
                        text(Organization.COMPANY),
                        text(Organization.TITLE),
                        text(Organization.DEPARTMENT)
                    )
                }
            }
        }
    }
}
