/*
 * Builds, once at class initialization, a table from each skin's ordinal to a fixed case number,
 * so a switch branches on the table entry rather than on ordinals directly.
 */
package tech.ralrirel.android.codeScanner.internal;

import tech.ralrirel.android.codeScanner.CodeScannerModels;

/**
 * Maps each CodeScannerSkin ordinal to the case index used by switch statements.
 */
public abstract class SkinSwitchMap {
    public static final int[] $SwitchMap$tech$ralrirel$android$codeScanner$CodeScannerModels$CodeScannerSkin;

    static {
        // Sized by the enum at run time, so any skin without an entry keeps 0, which matches none
        // of the cases 1 to 3.
        int[] switchMap = new int[CodeScannerModels.CodeScannerSkin.values().length];
        try {
            switchMap[CodeScannerModels.CodeScannerSkin.BARCODE_PORTRAIT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            switchMap[CodeScannerModels.CodeScannerSkin.BARCODE_LANDSCAPE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            switchMap[CodeScannerModels.CodeScannerSkin.QR_CODE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        $SwitchMap$tech$ralrirel$android$codeScanner$CodeScannerModels$CodeScannerSkin = switchMap;
    }
}
