package tech.ralrirel.android.smsuserconsent

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import tech.ralrirel.android.contracts.RalrirelContextProvider
import tech.ralrirel.android.contracts.RalrirelModule
import tech.ralrirel.android.contracts.ModuleVersion
import tech.ralrirel.android.contracts.methodDefinition.ModuleMethodParams
import tech.ralrirel.android.smsuserconsent.internal.SmsUserConsentService

/**
 * SMS User Consent API module implementation for Ralrirel
 * Exposes startSmsConsent, which uses the Google Play Services SMS User Consent API
 * and returns the text of the SMS the user agreed to share
 */
@SuppressLint("UnusedClass")
class SmsUserConsentModule : RalrirelModule {
    
    /**
     * One service per module instance, so a new startSmsConsent call ends the previous request's
     * session before starting its own.
     */
    private val smsUserConsentService = SmsUserConsentService()
    
    override fun namespace(): String {
        return "smsUserConsent"
    }
    
    /**
     * An empty senderPhoneNumber is turned into null, which starts listening without a sender
     * filter.
     */
    override fun start(contextProvider: RalrirelContextProvider) {
        
        // Expose the startSmsConsent method
        contextProvider.exposeMethod("startSmsConsent") { params: ModuleMethodParams ->
            
            // Get the activity context
            val activity = params.androidUIContext.toActivityNotNull()
            
            // Get the optional sender phone number from data
            val senderPhoneNumber = params.data.optString("senderPhoneNumber", null)?.takeIf { it.isNotEmpty() }
            
            
            // Call the service method directly
            smsUserConsentService.startConsent(activity, senderPhoneNumber)
        }
        
    }
    
    override fun version(): ModuleVersion {
        return ModuleVersion("1.2.0", 1)
    }
}

// Extension to get non-null activity
private fun Context.toActivityNotNull(): Activity {
    // Unchecked cast: a UI context that is not an Activity fails here with ClassCastException.
    return this as Activity
}
