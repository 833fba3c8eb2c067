package tech.ralrirel.android.codeScanner.internal

import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * An [ImageAnalysis.Analyzer] implementation that leverages Google ML Kit
 * to detect and parse barcodes from camera frames in real time.
 *
 * Supports mapping of frontend-specified barcode formats (e.g., "qr_code", "aztec")
 * to ML Kit's internal `BarcodeFormat` integer values.
 *
 * Once a barcode is successfully scanned, it triggers a [ScanResultHandler] with the decoded value.
 *
 * @property cameraScannerBoxView View overlay providing the scanning bounding box.
 * @property formats List of supported barcode formats as strings. When null, a default set of formats is used.
 * @property onScanned Callback invoked with the scanned barcode string.
 */
class BarcodeAnalyzer(
    val cameraScannerBoxView: CameraScannerBoxView,
    private val formats: List<String>?,
    val onScanned: ScanResultHandler,
) : ImageAnalysis.Analyzer {

    /**
     * Mapping of frontend format identifiers to ML Kit's internal format constants.
     */
    private val formatMap = mapOf(
        "qr_code" to Barcode.FORMAT_QR_CODE,
        "aztec" to Barcode.FORMAT_AZTEC,
        "data_matrix" to Barcode.FORMAT_DATA_MATRIX,
        "pdf417" to Barcode.FORMAT_PDF417,
        "ean_13" to Barcode.FORMAT_EAN_13,
        "code_128" to Barcode.FORMAT_CODE_128
    )

    /** ML Kit's barcode scanner, initialized based on the selected formats. */
    val scanner: BarcodeScanner

    init {
        val builder = BarcodeScannerOptions.Builder()

        // Resolve formats to try or fallback to defaults if none provided.
        val formatList = formats?.mapNotNull(formatMap::get)
            ?: listOf(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_AZTEC, Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_PDF417, Barcode.FORMAT_CODE_128, Barcode.FORMAT_EAN_13)

        // Throw if any provided format could not be resolved.
        if (formats != null && formatList.size != formats.size) {
            // Rejects the whole list if any name is unknown. No partial scanner is built.
            throw IllegalArgumentException("codeScanner.barcodeAnalyzer.receivedInvalidFormats")
        }

        // Pass all formats
        builder.setBarcodeFormats(
            formatList[0],
            *formatList.slice(1..formatList.lastIndex).toIntArray()
        )

        // Formats are fixed once the client is built. Changing them needs a new analyzer.
        scanner = BarcodeScanning.getClient(builder.build())
    }

    /**
     * Called by CameraX for each frame. Extracts barcodes from the image frame and triggers the callback
     * when a valid barcode is detected.
     *
     * @param image The incoming image frame.
     */
    override fun analyze(image: ImageProxy) {
        val mediaImage = image.image ?: return

        val inputImage = InputImage.fromMediaImage(
            mediaImage,
            image.imageInfo.rotationDegrees
        )

        // process runs asynchronously, so the proxy must stay open here. It is closed by
        // BarcodeListHandler on success or by handleScanFailure on failure.
        scanner.process(inputImage)
            .addOnSuccessListener(BarcodeListHandler(image, this)::invoke)
            .addOnFailureListener { handleScanFailure(image, it) }
    }

    /**
     * Logs the scanning error and closes the image proxy.
     * @param proxy The image proxy that failed processing.
     * @param e The exception thrown during scanning.
     */
    private fun handleScanFailure(proxy: ImageProxy, e: Exception) {
        proxy.close()
        Log.e("QrCodeAnalyzer", "barcode.fail", e)
    }
}
