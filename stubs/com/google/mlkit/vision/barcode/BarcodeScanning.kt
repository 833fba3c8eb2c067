// Stand-in for ML Kit's barcode scanning (its decoder is native Android code, absent here): the
// client that BarcodeAnalyzer calls hands each frame to ZXing, reading only the formats it was
// built with.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

class BarcodeScannerOptions private constructor(internal val formats: List<Int>) {
    class Builder {
        private var formats = listOf<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = listOf(format) + moreFormats.toList() }

        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) {
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(
            DecodeHintType.POSSIBLE_FORMATS to options.formats.mapNotNull(ZXING_FORMATS::get),
            DecodeHintType.TRY_HARDER to true
        ))
    }

    /** The barcodes found in the frame: none, or the one ZXing reads. */
    fun process(image: InputImage): Task<List<Barcode>> {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.rowStride, image.height, 0, 0, image.width, image.height, false
        )
        // Unlike ML Kit, which reports every barcode it finds in a frame, this stub yields at most
        // one, in a Task that is already complete on return.
        return try {
            val result = synchronized(reader) { reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))) }
            Tasks.forResult(listOf(Barcode(result.text)))
        } catch (notFound: NotFoundException) {
            Tasks.forResult(emptyList())
        }
    }

    /**
     * The body is empty here, while ML Kit's close releases the scanner.
     */
    fun close() {}

    private companion object {
        /**
         * Formats missing from this map are dropped from the hints without notice.
         */
        val ZXING_FORMATS = mapOf(
            Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
            Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
            Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
            Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
            Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC
        )
    }
}
