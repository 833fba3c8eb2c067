/*
 * Exercises the contacts module through a HostScript. Script lines grant permissions, seed a
 * number of contacts, call contacts methods with JSON, and answer dialogs and pickers. The tests
 * then read the results, the errors, the started intents and the chunks published for a stream.
 * Streaming takes two calls: streamAllContacts, then streamReady with the data channel the first
 * call returned.
 */
package tech.ralrirel.android.contacts

import android.content.Intent
import android.provider.ContactsContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.ralrirel.android.contacts.ContactsModels.Contact
import tech.ralrirel.android.contacts.ContactsModels.ContactStreamChunk
import tech.ralrirel.android.contacts.ContactsModels.PermissionStatus
import tech.ralrirel.android.example.HostScript

@RunWith(RobolectricTestRunner::class)
class ContactsModuleTest {
    private val script = HostScript()

    private fun stream(): List<ContactStreamChunk> {
        script.line("contacts.streamAllContacts {}")
        // The ${...} form inserts the dataChannel from the earlier call's result, which ties the
        // ready signal to that stream.
        script.line("contacts.streamReady {\"dataChannel\": \"\${contacts.streamAllContacts.dataChannel}\"}")
        // Waits until a chunk marked final is published, then returns every published chunk in
        // order.
        script.settleUntil { script.host.published.any { (it.second as ContactStreamChunk).final } }
        return script.host.published.map { it.second as ContactStreamChunk }
    }

    private fun status(method: String, access: String): PermissionStatus {
        script.line("contacts.$method {\"access\": \"$access\"}")
        return (script.result("contacts.$method") as ContactsModels.ContactsPermissionOutput).status
    }

    @Test
    fun streamPublishesPagesOf200ThenAFinalChunk() {
        script.line("granted READ_CONTACTS")
        script.line("contacts 201")
        val chunks = stream()
        // 201 contacts give pages of 200 and 1 before the final chunk. The single contact on the
        // second page is the last one, "Contact 201".
        assertEquals(listOf(200, 1), chunks.dropLast(1).map { it.data!!.size })
        assertEquals("Contact 201", chunks[1].data!!.single().displayName)
        assertEquals(ContactStreamChunk(true, null, true, null), chunks.last())
    }

    @Test
    fun streamWithoutReadPermissionGivesTheDeniedChunk() {
        // Without read permission the stream yields only one final chunk, which carries the denied
        // error.
        assertEquals(listOf(ContactStreamChunk(false, "contacts.permission.denied", true, null)), stream())
    }

    @Test
    fun cancelStreamStopsAStreamBeforeItStarts() {
        script.line("granted READ_CONTACTS")
        script.line("contacts.streamAllContacts {}")
        script.line("contacts.cancelStream {\"dataChannel\": \"\${contacts.streamAllContacts.dataChannel}\"}")
        script.line("contacts.streamReady {\"dataChannel\": \"\${contacts.streamAllContacts.dataChannel}\"}")
        // Cancelling before streamReady means nothing is ever published.
        assertEquals(emptyList<Any>(), script.host.published)
    }

    @Test
    fun checkAndRequestPermissionTellGrantedDeniedAndBlocked() {
        // With nothing granted and no rationale, the status reads as blocked. With a rationale for
        // the write permission, readWrite reads as denied.
        assertEquals(PermissionStatus.BLOCKED, status("checkPermission", "read"))
        script.line("rationale WRITE_CONTACTS true")
        assertEquals(PermissionStatus.DENIED, status("checkPermission", "readWrite"))
        script.line("contacts.requestPermission {\"access\": \"readWrite\"}")
        script.line("dialog READ_CONTACTS")
        // The dialog grants READ_CONTACTS only. Asking for readWrite therefore still ends denied,
        // while read is granted afterwards.
        assertEquals(PermissionStatus.DENIED, (script.result("contacts.requestPermission") as ContactsModels.ContactsPermissionOutput).status)
        assertEquals(PermissionStatus.GRANTED, status("checkPermission", "read"))
        assertEquals(PermissionStatus.GRANTED, status("requestPermission", "read"))
    }

    @Test
    fun anInvalidOrEmptyAccessScopeIsRefused() {
        script.line("contacts.checkPermission {\"access\": \"READ\"}")
        // Access values are case-sensitive, and a missing access gives its own error.
        assertEquals("value.READ.is.not.valid", script.error("contacts.checkPermission"))
        script.line("contacts.requestPermission {}")
        assertEquals("contacts.access.is.required", script.error("contacts.requestPermission"))
    }

    @Test
    fun isSupportedWhenTheAppDeclaresAContactsPermission() {
        script.line("contacts.isSupported {}")
        assertEquals(true, script.result("contacts.isSupported"))
    }

    @Test
    fun createContactFollowsTheJsonAndLabelRules() {
        script.line("granted READ_CONTACTS WRITE_CONTACTS")
        script.line(
            "contacts.createContact {\"displayName\": \"Ada\", \"structuredName\": {\"givenName\": \"Ada\", \"familyName\": \"\"}," +
                " \"phones\": [{\"number\": \"\"}, {\"number\": \"1\"}, {\"number\": \"2\", \"type\": \"custom\", \"customLabel\": \"desk\"}," +
                " {\"number\": \"3\", \"type\": \"pigeon\"}, {\"number\": \"4\", \"type\": \"WORK\"}], \"emails\": [{\"type\": \"home\"}]}"
        )
        val contact = stream().first().data!!.single()
        assertEquals("Ada", contact.displayName)
        // The empty family name is stored as null.
        assertEquals(ContactsModels.ContactStructuredName(null, "Ada", null, null, null, null, null, null), contact.structuredName)
        // The phone with an empty number is dropped. A missing type becomes "other", an unknown
        // type becomes "custom" with its name kept as the label, and "WORK" matches without regard
        // to case.
        assertEquals(
            listOf("1" to "other", "2" to "custom", "3" to "custom", "4" to "work"),
            contact.phones.map { it.number to it.type }
        )
        assertEquals(listOf(null, "desk", "pigeon", null), contact.phones.map { it.customLabel })
        // An email without an address is not stored.
        assertEquals(emptyList<Any>(), contact.emails)
    }

    @Test
    fun createContactNeedsWritePermission() {
        script.line("contacts.createContact {\"displayName\": \"Ada\"}")
        assertEquals("contacts.permission.write.denied", script.error("contacts.createContact"))
    }

    @Test
    fun pickOpenAndDeleteAContact() {
        script.line("granted READ_CONTACTS WRITE_CONTACTS")
        script.line("contacts 2")
        script.line("contacts.pickContact {}")
        script.line("pick Contact 2")
        val picked = script.result("contacts.pickContact") as Contact
        assertEquals("+15550002", picked.phones.single().number)

        script.line("contacts.openContact {\"id\": \"${picked.id}\"}")
        val view = shadowOf(script.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The id is a lookup key, so the view intent opens the contacts/lookup path with it.
        assertEquals(listOf("contacts", "lookup", picked.id), view.data!!.pathSegments)

        script.line("contacts.deleteContact {\"id\": \"${picked.id}\"}")
        assertEquals(listOf("Contact 1"), stream().first().data!!.map { it.displayName })
        script.line("contacts.deleteContact {\"id\": \"${picked.id}\"}")
        // Deleting the same id a second time finds nothing.
        assertEquals("contacts.delete.not.found", script.error("contacts.deleteContact"))
    }

    @Test
    fun pickContactWithoutReadPermissionReadsIdAndNameOnly() {
        script.line("contacts 1")
        script.line("contacts.pickContact {}")
        script.line("pick Contact 1")
        val picked = script.result("contacts.pickContact") as Contact
        // Without read permission the pick gives the name but no phones.
        assertEquals("Contact 1" to emptyList<Any>(), picked.displayName to picked.phones)
        script.line("contacts.pickContact {}")
        script.line("pick")
        // A pick that chooses no contact gives a null result.
        assertNull(script.result("contacts.pickContact"))
    }
}
