/*
 * Bridges an activity result into a suspended coroutine. Given a result code and an Intent, it
 * removes the pick-contact handler from the ActivityResultHandler, then resumes the stored
 * continuation with the returned data Uri or with null.
 */
package tech.ralrirel.android.contacts.internal;

import android.app.Activity;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CancellableContinuationImpl;

import tech.ralrirel.android.contracts.ActivityResultHandler;

public final class ActivityResultContinuationListener implements Function2<Number, Intent, Unit> {
  public final ActivityResultHandler resultHandler;
  public final CancellableContinuationImpl continuation;

  public ActivityResultContinuationListener(
      ActivityResultHandler resultHandler, CancellableContinuationImpl continuation) {
    this.resultHandler = resultHandler;
    this.continuation = continuation;
  }

  @Override
  public final Unit invoke(Number resultCode, Intent data) {
    // The cancel listener unregisters with the same request code.
    resultHandler.unregisterActivityResultHandler(ContactsManager.PICK_CONTACT_REQUEST_CODE);
    // A successful Result is passed to resumeWith as the plain value.
    if (resultCode.intValue() == Activity.RESULT_OK) {
      // On RESULT_OK the continuation receives the Intent's data Uri, and an OK result with no
      // Intent yields null.
      continuation.resumeWith(data != null ? data.getData() : null);
    } else {
      // Any other code, such as RESULT_CANCELED, also resumes with null.
      continuation.resumeWith(null);
    }
    return Unit.INSTANCE;
  }
}
