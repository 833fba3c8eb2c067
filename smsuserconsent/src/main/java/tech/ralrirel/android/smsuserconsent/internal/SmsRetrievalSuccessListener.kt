package tech.ralrirel.android.smsuserconsent.internal

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener

/**
 * A started retriever only means listening has begun; the message comes through the receiver, so
 * this settles nothing.
 */
internal class SmsRetrievalSuccessListener : OnSuccessListener<Void?> {
    override fun onSuccess(result: Void?) {
        Log.d("SmsUserConsentService", "SMS User Consent listening started")
    }
}
