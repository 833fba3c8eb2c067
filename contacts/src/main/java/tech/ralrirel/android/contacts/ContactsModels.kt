/*
 * Holds the shared types of the contacts feature: permission outcomes, an access scope that maps a
 * requested string to Android contacts permissions, and immutable data classes for a contact, its
 * parts and streamed batches of contacts. fromString turns caller input into a scope and throws an
 * IllegalArgumentException with a message key when the input is missing or unknown.
 */
package tech.ralrirel.android.contacts

import android.Manifest

class ContactsModels {

    enum class PermissionStatus {
        GRANTED,
        DENIED,
        BLOCKED
    }

    /**
     * Each scope carries the manifest permissions it needs, and readWrite lists both read and
     * write.
     */
    enum class ContactsAccessScope(val permissions: List<String>) {
        read(listOf(Manifest.permission.READ_CONTACTS)),
        write(listOf(Manifest.permission.WRITE_CONTACTS)),
        readWrite(listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS));

        companion object {
            @Throws(IllegalArgumentException::class)
            fun fromString(access: String?): ContactsAccessScope {
                // Null and empty input both fail here with one message, before any name lookup.
                if (access.isNullOrEmpty()) {
                    throw IllegalArgumentException("contacts.access.is.required")
                }

                // valueOf matches constant names exactly and is case-sensitive, so "read" succeeds
                // but "READ" is rethrown as "value.READ.is.not.valid".
                return try {
                    valueOf(access)
                } catch (e: IllegalArgumentException) {
                    // Throw clear error in case of invalid value
                    throw IllegalArgumentException("value.$access.is.not.valid")
                }
            }
        }
    }

    // Output models
    data class ContactsPermissionOutput(
        val status: PermissionStatus
    )

    // Data models based on Contacts
    data class Contact(
        val id: String,
        val displayName: String,
        val structuredName: ContactStructuredName?,
        val phones: List<ContactPhone>,
        val emails: List<ContactEmail>,
        val addresses: List<ContactAddress>,
        val organization: ContactOrganization?
    )

    data class ContactStructuredName(
        val prefix: String?,
        val givenName: String?,
        val middleName: String?,
        val familyName: String?,
        val suffix: String?,
        val phoneticGiven: String?,
        val phoneticMiddle: String?,
        val phoneticFamily: String?
    )

    /**
     * Only number and type are required here, while the normalized form and the custom label may
     * be null.
     */
    data class ContactPhone(
        val number: String,
        val normalizedNumber: String?,
        val type: String,
        val customLabel: String?
    )

    data class ContactEmail(
        val address: String,
        val type: String,
        val customLabel: String?
    )

    data class ContactAddress(
        val formatted: String?,
        val street: String?,
        val poBox: String?,
        val neighborhood: String?,
        val city: String?,
        val region: String?,
        val postcode: String?,
        val country: String?,
        val type: String,
        val customLabel: String?
    )


    data class ContactOrganization(
        val company: String?,
        val title: String?,
        val department: String?
    )


    /**
     * success and errorMessage report the outcome of a batch, final marks the last one, and data
     * is nullable.
     */
    data class ContactStreamChunk(
        val success: Boolean,
        val errorMessage: String?,
        val final: Boolean,
        val data: List<Contact>?
    )

    data class ContactStreamResponse(
        val dataChannel: String
    )
}
