package tech.ralrirel.android.codeScanner.internal;

import kotlin.ResultKt;
import kotlinx.coroutines.CancellableContinuation;

/**
 * Static holder for a CancellableContinuation.
 */
public abstract class ScanContinuationHolder {
    /**
     * A single process-wide slot that is null until set; each assignment replaces the previous
     * one.
     */
    public static CancellableContinuation<String> continuation;

    /**
     * Ends the pending scan, if any, with this error and frees the slot.
     */
    public static void completeExceptionally(Throwable error) {
        CancellableContinuation<String> pending = continuation;
        continuation = null;
        if (pending != null) {
            pending.resumeWith(ResultKt.createFailure(error));
        }
    }
}
