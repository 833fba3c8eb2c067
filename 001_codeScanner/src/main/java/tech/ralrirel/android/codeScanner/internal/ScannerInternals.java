package tech.ralrirel.android.codeScanner.internal;

/**
 * Final and empty, so it cannot be subclassed and holds no state.
 */
public final class ScannerInternals {
}
