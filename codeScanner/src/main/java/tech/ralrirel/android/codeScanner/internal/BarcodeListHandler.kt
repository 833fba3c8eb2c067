package tech.ralrirel.android.codeScanner.internal

import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.common.Barcode
import android.graphics.RectF

class BarcodeListHandler(
    private val imageProxy: ImageProxy,
    private val analyzer: BarcodeAnalyzer
) : (List<Barcode>) -> Unit {
    override fun invoke(barcodes: List<Barcode>) {
        // The frame is released to CameraX whatever the result. Only the first barcode is
        // reported, and the scanner is then closed. One with no text value reports nothing and
        // scanning goes on.
        imageProxy.close()
        if (barcodes.isNotEmpty()) {
            val barcode = barcodes.first()
            analyzer.onScanned(barcode.rawValue ?: return)
            analyzer.scanner.close()
        } else {
            analyzer.cameraScannerBoxView.rect = RectF()
        }
    }

}
