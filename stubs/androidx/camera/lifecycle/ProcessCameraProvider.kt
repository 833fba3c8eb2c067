// Stand-in for CameraX's ProcessCameraProvider over a camera device that Robolectric lacks: while an
// ImageAnalysis is bound, it hands the analyzer a frame about ten times a second, made from the
// picture file that the setting "camera.picture" (a system property) names; no setting, no frames.
// A frame's Y plane is the picture's luminance, as a camera's YUV frame carries it.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {
    @Volatile
    private var feed: Thread? = null

    fun unbindAll() {
        feed?.interrupt()
        feed = null
    }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        unbindAll()
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
        if (analysis != null) {
            feed = Thread({ feedFrames(analysis) }, "camera-stand-in").apply { isDaemon = true; start() }
        }
        // As CameraX does, the camera closes with its owner.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbindAll()
        })
        return StandInCamera
    }

    /** Keeps only the latest frame: the next one comes after the analyzer closed the last. */
    private fun feedFrames(analysis: ImageAnalysis) {
        try {
            while (!Thread.currentThread().isInterrupted) {
                val picture = System.getProperty("camera.picture")?.let { ImageIO.read(File(it)) }
                if (picture != null) {
                    val luminance = ByteArray(picture.width * picture.height) { i ->
                        val rgb = picture.getRGB(i % picture.width, i / picture.width)
                        ((299 * (rgb shr 16 and 0xFF) + 587 * (rgb shr 8 and 0xFF) + 114 * (rgb and 0xFF)) / 1000).toByte()
                    }
                    val closed = CountDownLatch(1)
                    val frame = ImageProxy(picture.width, picture.height, luminance) { closed.countDown() }
                    analysis.executor?.execute { analysis.analyzer?.analyze(frame) }
                    closed.await(5, TimeUnit.SECONDS)
                }
                Thread.sleep(100)
            }
        } catch (stopped: InterruptedException) {
            // unbound
        } catch (shutDown: java.util.concurrent.RejectedExecutionException) {
            // the screen's executor is gone
        }
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
