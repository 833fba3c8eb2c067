package tech.ralrirel.android.codeScanner.internal;

import kotlinx.coroutines.CancellableContinuationImpl;

/**
 * Static holder for a CancellableContinuation.
 */
public abstract class ScanContinuationHolder {
    /**
     * A single process-wide slot that is null until set; each assignment replaces the previous
     * one.
     */
    public static CancellableContinuationImpl continuation;
}
