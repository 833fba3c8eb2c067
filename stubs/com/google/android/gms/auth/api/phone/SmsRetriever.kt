// Stand-in for Google Play services' SMS Retriever API, which is absent here: the members that
// SmsUserConsentService calls. Listening starts when Play services (package com.google.android.gms)
// is installed; the SMS itself comes as the SMS_RETRIEVED broadcast, which the example host plays
// only for an SMS that the listening accepts (see SmsRetriever.accepts).
package com.google.android.gms.auth.api.phone

import android.app.Activity
import android.content.pm.PackageManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object SmsRetriever {
    const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
    const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"
    const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
    const val EXTRA_CONSENT_INTENT = "com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT"
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"

    /** The sender that the latest listening started with; null: any sender. */
    internal var listeningSender: String? = null

    @JvmStatic
    fun getClient(activity: Activity) = SmsRetrieverClient(activity)

    /** Whether an SMS from [sender] (null: unnamed) reaches the listening, as Play services decides. */
    fun accepts(sender: String?) = listeningSender == null || listeningSender == sender
}

class SmsRetrieverClient(private val activity: Activity) {
    /** Starts listening for one SMS (from [senderPhoneNumber] alone when given). */
    fun startSmsUserConsent(senderPhoneNumber: String?): Task<Void?> = try {
        activity.packageManager.getPackageInfo("com.google.android.gms", 0)
        SmsRetriever.listeningSender = senderPhoneNumber
        Tasks.forResult(null)
    } catch (e: PackageManager.NameNotFoundException) {
        Tasks.forException(ApiException(Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Play services is not installed")))
    }
}
