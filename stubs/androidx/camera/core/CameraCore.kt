// Stand-in for CameraX's core classes (androidx.camera.core), which need a camera device that
// Robolectric has none of: the members that the code scanner calls. Frames come from the stand-in
// ProcessCameraProvider, made from the picture that the setting "camera.picture" names.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import android.util.Log
import androidx.camera.core.resolutionselector.ResolutionSelector
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.util.concurrent.Executor

interface CameraControl {
    fun enableTorch(torch: Boolean): ListenableFuture<Void?>
}

interface Camera {
    val cameraControl: CameraControl
}

/** The stand-in device: its torch only logs what it is told. */
internal object StandInCamera : Camera, CameraControl {
    override val cameraControl: CameraControl get() = this

    override fun enableTorch(torch: Boolean): ListenableFuture<Void?> {
        Log.i("CameraStandIn", if (torch) "torch on" else "torch off")
        return Futures.immediateFuture(null)
    }
}

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

/** One camera frame: a YUV image of which the Y (luminance) plane carries the picture. */
class ImageProxy internal constructor(
    private val width: Int,
    private val height: Int,
    private val luminance: ByteArray,
    private val onClose: () -> Unit
) {
    val imageInfo: ImageInfo = object : ImageInfo {
        override val rotationDegrees = 0
    }

    val image: Image? = object : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = this@ImageProxy.width
        override fun getHeight() = this@ImageProxy.height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() {}
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = this@ImageProxy.width
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        })
    }

    fun close() = onClose()
}
