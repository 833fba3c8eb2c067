package tech.ralrirel.android.smsuserconsent.internal

/**
 * A cancelled call unregisters its result handler and receiver.
 */
internal class CancellationHandler(
    private val service: SmsUserConsentService
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        service.cleanup()
    }
}
