/*
 * Registers the "contacts" handlers with the context provider. Each handler reads its fields from
 * the call's JSON data and hands the work to one shared ContactsManager. Streams are tracked in
 * the manager's deferreds and jobs maps, keyed by the caller's "dataChannel" string: streamReady
 * completes the waiting deferred, and cancelStream removes and cancels the running job. The
 * permission handlers turn the requested access scope into Android permissions. createContact
 * checks write access before it parses the data and inserts on the IO dispatcher.
 */
package tech.ralrirel.android.contacts

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.ralrirel.android.contacts.internal.ContactJsonParser
import tech.ralrirel.android.contacts.internal.ContactsCursorReader
import tech.ralrirel.android.contacts.internal.ContactsManager
import tech.ralrirel.android.contacts.internal.CreateContactOperation
import tech.ralrirel.android.contracts.RalrirelContextProvider
import tech.ralrirel.android.contracts.RalrirelModule
import tech.ralrirel.android.contracts.ModuleVersion
import tech.ralrirel.android.contracts.methodDefinition.ModuleMethodParams

/**
 * ### Ralrirel Contacts Module
 *
 * The `ContactsModule` class implements the `RalrirelModule` interface for Android.
 * It streams the device contacts, creates contacts, and opens, deletes or picks a contact from the native app.
 *
 * ## Dependencies
 *
 * - `RalrirelContextProvider`: - Provides access to context, resources, exposed methods etc
 * between the Ralrirel App and the native code
 *
 * ## Exposed methods
 *
 * - `streamAllContacts()`
 * - `streamReady()`
 * - `cancelStream()`
 * - `checkPermission()`
 * - `requestPermission()`
 * - `isSupported()`
 * - `openContact()`
 * - `pickContact()`
 * - `deleteContact()`
 * - `createContact()`
 */

@SuppressLint("UnusedClass")
class ContactsModule : RalrirelModule {
    /**
     * One manager instance serves every handler, so the stream maps it holds are shared by all
     * calls for as long as this module lives.
     */
    private val contactsService = ContactsManager()

    override fun namespace(): String = "contacts"

    override fun version(): ModuleVersion = ModuleVersion("1.0.0", 1)

    override fun start(contextProvider: RalrirelContextProvider) {
        contextProvider.exposeMethod("streamAllContacts") { getContactsParams ->
            contactsService.startContactStream(
                getContactsParams.androidUIContext,
                getContactsParams.eventBus,
            )
        }

        contextProvider.exposeMethod("streamReady") { streamReadyParams ->
            val id = streamReadyParams.data.optString("dataChannel")
            // An id with no registered deferred is ignored by the safe call, so an early or
            // repeated streamReady does nothing.
            contactsService.deferreds[id]?.complete(Unit)
            null
        }

        contextProvider.exposeMethod("cancelStream") { cancelStreamParams ->
            val id = cancelStreamParams.data.optString("dataChannel")
            // The entry is removed before it is cancelled, so a second cancelStream with the same
            // id finds nothing and does nothing.
            contactsService.jobs.remove(id)?.cancel()
            null
        }

        contextProvider.exposeMethod("checkPermission") { params ->
            val context = params.androidUIContext

            ContactsModels.ContactsPermissionOutput(
                status = ContactsModels.ContactsAccessScope.fromString(params.data.optString("access"))
                    .let { scope ->
                        if (scope.permissions
                                .all { contactsService.hasPermission(context, it) }
                        )
                            // GRANTED only when every permission in the scope is already held, so
                            // a single missing one falls through to the rationale check.
                            ContactsModels.PermissionStatus.GRANTED
                        else
                            with(context) {
                                (this as? Activity)?.run {
                                    // With two scope permissions, a rationale of true for either
                                    // gives DENIED, and false for both gives BLOCKED. A context
                                    // that is not an Activity cannot be asked, so the elvis below
                                    // also reports BLOCKED.
                                    if (scope.permissions
                                            .any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }
                                    )
                                        ContactsModels.PermissionStatus.DENIED
                                    else ContactsModels.PermissionStatus.BLOCKED
                                }
                            } ?: ContactsModels.PermissionStatus.BLOCKED
                    }
            )
        }


        contextProvider.exposeMethod("requestPermission") { params ->
            val context = params.androidUIContext
            val contactsAccess =
                ContactsModels.ContactsAccessScope.fromString(params.data.optString("access"))
            // Whatever requestAccess returns for this scope becomes the handler's result.
            contactsService.requestAccess(context, contactsAccess)
        }

        contextProvider.exposeMethod("isSupported") { params ->
            val context = params.androidUIContext

            val packageInfo =
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_PERMISSIONS,
                )
            // requestedPermissions is null when the app requests no permissions, so it is treated
            // as empty. Support means the app requests at least one of the manager's contacts
            // permissions.
            val permissions = packageInfo.requestedPermissions ?: emptyArray()
            permissions.toSet().any { it in ContactsManager.CONTACTS_PERMISSIONS }
        }

        contextProvider.exposeMethod("openContact") { getOpenContactParams ->
            val id = getOpenContactParams.data.optString("id")
            contactsService.openContact(getOpenContactParams.androidUIContext, id)
            null
        }

        contextProvider.exposeMethod("pickContact") { pickContactParams ->
            contactsService.pickContact(pickContactParams.androidUIContext)
        }

        contextProvider.exposeMethod("deleteContact") { deleteContactParams ->
            val id = deleteContactParams.data.optString("id")
            contactsService.deleteContact(deleteContactParams.androidUIContext, id)
            null
        }

        contextProvider.exposeMethod("createContact") { params ->
            val context = params.androidUIContext
            val data = params.data

            if (!contactsService.hasPermission(context, Manifest.permission.WRITE_CONTACTS)) {
                // The permission is checked before parsing, so no contact data is read or written
                // without write access. The message is the error key.
                throw Exception("contacts.permission.write.denied")
            }

            // The reader is built from this call's content resolver and passed to the create
            // operation.
            val contactsReader = ContactsCursorReader(context.contentResolver)

            val contact = ContactJsonParser.parseContact(data)
            // Only the insert is moved to the IO dispatcher; parsing runs on the caller's context.
            // Any exception from execute propagates out of the handler.
            withContext(Dispatchers.IO) {
                CreateContactOperation(contact, contactsReader).execute()
            }
            null
        }
    }
}
