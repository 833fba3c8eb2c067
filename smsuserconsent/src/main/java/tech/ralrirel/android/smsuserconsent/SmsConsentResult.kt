package tech.ralrirel.android.smsuserconsent

/**
 * Result of an SMS User Consent API call
 * Contains only the SMS message text after it has been retrieved by SMS User Consent API
 */
data class SmsConsentResult(
    val message: String? = null
)
