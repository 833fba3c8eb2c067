// Stand-in for ML Kit's InputImage (ML Kit's decoder is native Android code, absent here): the
// luminance (Y) plane of a camera frame, as the barcode scanner stand-in reads it.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(
    internal val luminance: ByteArray,
    internal val rowStride: Int,
    internal val width: Int,
    internal val height: Int
) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
            return InputImage(bytes, plane.rowStride, image.width, image.height)
        }
    }
}
