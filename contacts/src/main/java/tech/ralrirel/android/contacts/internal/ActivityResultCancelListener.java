/*
 * Serves as a Kotlin callback that takes a Throwable, removes the activity result handler
 * registered under ContactsManager.PICK_CONTACT_REQUEST_CODE, and returns Unit.
 */
package tech.ralrirel.android.contacts.internal;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import tech.ralrirel.android.contracts.ActivityResultHandler;

public final class ActivityResultCancelListener implements Function1<Throwable, Unit> {
  public final ActivityResultHandler resultHandler;

  public ActivityResultCancelListener(ActivityResultHandler resultHandler) {
    this.resultHandler = resultHandler;
  }

  @Override
  public final Unit invoke(Throwable throwable) {
    // The throwable is ignored; this only removes the handler.
    resultHandler.unregisterActivityResultHandler(ContactsManager.PICK_CONTACT_REQUEST_CODE);
    // Kotlin callers of Function1 expect a Unit value, so Unit.INSTANCE is returned rather than
    // null.
    return Unit.INSTANCE;
  }
}
