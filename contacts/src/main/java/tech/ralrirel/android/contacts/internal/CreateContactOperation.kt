/*
 * Builds an ordered list of ContentProviderOperations that inserts one raw contact and then one
 * Data row for the name, each phone, each email, each address and the organization of the given
 * Contact. It submits the list in a single applyBatch against the contacts authority. Every Data
 * row takes its RAW_CONTACT_ID from the result of operation 0 by back reference, so the raw
 * contact insert has to stay first in the list. The ContactsCursorReader is used only for its
 * resolver, and execute reports a missing raw contact uri by throwing IllegalStateException
 * instead of returning a value.
 */
package tech.ralrirel.android.contacts.internal

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import tech.ralrirel.android.contacts.ContactsModels.Contact

/**
 * Inserts a Contact through one ContentResolver.applyBatch.
 *
 * Data rows are linked to the raw contact (result 0) with withValueBackReference.
 * Account is left null.
 */
class CreateContactOperation(
    private val contact: Contact,
    private val reader: ContactsCursorReader
) {
    fun execute() {
        val ops = ArrayList<ContentProviderOperation>()
        // This must be the first operation added, because every Data insert below points its
        // RAW_CONTACT_ID at result index 0; putting anything ahead of it would attach the rows to
        // a different result.
        ops.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()
        ) // result index 0

        val sn = contact.structuredName
        // A name row is written when structuredName exists or displayName has non-blank text. With
        // structuredName null, each name part is written as null and only DISPLAY_NAME carries
        // text; with a blank displayName and no structuredName, no name row is added.
        if (sn != null || contact.displayName.isNotBlank()) {
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.displayName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, sn?.prefix)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, sn?.givenName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, sn?.middleName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, sn?.familyName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, sn?.suffix)
                    .build()
            )
        }
        // One Phone row is added per entry, in list order, and an empty phones list adds none; the
        // mapped type int is computed once and drives both the TYPE column and the label choice.
        for (p in contact.phones) {
            // The LABEL column is filled only when the type maps to TYPE_CUSTOM; for any mapped
            // type it is null.
            val t = ContactTypeMapper.phoneTypeToInt(p.type)
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, p.number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, t)
                    .withValue(
                        ContactsContract.CommonDataKinds.Phone.LABEL,
                        if (t == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                            // "custom" in any case stores customLabel. Any other type that maps to
                            // TYPE_CUSTOM is stored as its own text, so an unrecognised type string
                            // is kept as the label.
                            if (p.type.equals("custom", ignoreCase = true)) p.customLabel else p.type
                        } else null
                    )
                    .build()
            )
        }
        // Emails follow the phone pattern: one Data row per entry, with the type mapped through
        // emailTypeToInt and LABEL set only when that mapping yields Email.TYPE_CUSTOM.
        for (e in contact.emails) {
            val t = ContactTypeMapper.emailTypeToInt(e.type)
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, e.address)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, t)
                    .withValue(
                        ContactsContract.CommonDataKinds.Email.LABEL,
                        if (t == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                            // Example: type "CUSTOM" with customLabel "Club" stores "Club". If
                            // some other type string maps to TYPE_CUSTOM, that string itself
                            // becomes the label and customLabel is ignored.
                            if (e.type.equals("custom", ignoreCase = true)) e.customLabel else e.type
                        } else null
                    )
                    .build()
            )
        }
        // Each address writes FORMATTED_ADDRESS and every structured part side by side exactly as
        // given, so a null part is stored as null and nothing is derived from the formatted text.
        for (a in contact.addresses) {
            val t = ContactTypeMapper.addressTypeToInt(a.type)
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, a.formatted)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, a.street)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, a.poBox)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, a.neighborhood)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, a.city)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, a.region)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, a.postcode)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, a.country)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, t)
                    .withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                        if (t == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
                            // The comparison is against StructuredPostal.TYPE_CUSTOM, so a label
                            // is stored only when addressTypeToInt returns that value; otherwise
                            // LABEL is null.
                            if (a.type.equals("custom", ignoreCase = true)) a.customLabel else a.type
                        } else null
                    )
                    .build()
            )
        }
        // At most one Organization row is added. A null organization adds none, while a present
        // one writes company, title and department even when some of them are null.
        contact.organization?.let { org ->
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, org.company)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, org.title)
                    .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, org.department)
                    .build()
            )
        }

        // Exceptions thrown by applyBatch itself reach the caller unchanged. Only result 0 is
        // checked here, so the results of the Data row inserts are never inspected.
        val results = reader.resolver.applyBatch(ContactsContract.AUTHORITY, ops)
        // result[0] is the RawContacts insert; a null uri means the insert failed.
        results[0].uri
            ?: throw IllegalStateException("contacts.create.failed")
    }
}
