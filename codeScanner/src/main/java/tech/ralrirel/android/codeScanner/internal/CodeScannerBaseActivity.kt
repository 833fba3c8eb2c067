/*
 * Base activity for a camera code scanner: it reads the scan options from the launching intent,
 * lets the subclass build its views in setUp, then starts the camera once camera permission is
 * confirmed. requestCameraProvider waits for the CameraX provider on the main thread and hands it
 * to startCamera. startCamera binds a preview to previewView and frame analysis to a
 * BarcodeAnalyzer, which runs on cameraExecutor and reports to a ScanResultHandler. Failures and
 * early exits complete the shared ScanContinuationHolder exceptionally.
 */
package tech.ralrirel.android.codeScanner.internal

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Size
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import tech.ralrirel.android.codeScanner.CodeScannerModels

abstract class CodeScannerBaseActivity : AppCompatActivity() {

    companion object {
        fun startCamera(cameraProviderFuture : ListenableFuture<*>, activity: CodeScannerBaseActivity) {
            // This runs only from the future's listener, so the future is already done and get
            // returns without blocking.
            val cameraProvider = cameraProviderFuture.get() as ProcessCameraProvider
            val preview = Preview.Builder().build().also {
                it.surfaceProvider = activity.previewView.surfaceProvider
            }

            // Frames aim for 1280x720 and fall back to the closest smaller size, then to a larger
            // one if no smaller size exists.
            val resolutionSelector = ResolutionSelector.Builder()
                .setResolutionStrategy(
                    ResolutionStrategy(
                        Size(1280, 720),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                    )
                ).setAspectRatioStrategy(AspectRatioStrategy(1, AspectRatioStrategy.FALLBACK_RULE_AUTO))
                .build()

            // If the analyzer is still busy, older frames are dropped and only the newest waits,
            // so scanning never falls behind the live camera.
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setResolutionSelector(resolutionSelector)
                .build()

            // The handler gets the provider, presumably so it can unbind the camera once a result
            // arrives.
            val resultHandler = ScanResultHandler(cameraProvider, activity)
            imageAnalysis.setAnalyzer(
                activity.cameraExecutor,
                BarcodeAnalyzer(activity.cameraScannerBoxView, activity.formats, resultHandler)
            )

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Unbind use cases before rebinding
                cameraProvider.unbindAll()
                // Binding to the activity's lifecycle makes CameraX start and stop the camera with
                // the activity.
                activity.camera = cameraProvider.bindToLifecycle(activity, cameraSelector, preview, imageAnalysis)
            } catch (exc: Exception) {
                Log.d(activity.getTag(), "${activity.getTag()}.startCamera.failed")
                // This fails the pending scan with the bind error, so the caller is not left
                // waiting.
                ScanContinuationHolder.completeExceptionally(exc)
                activity.finish()
            }
        }
    }


    protected abstract fun getTag(): String

    protected abstract val previewView: PreviewView
    protected lateinit var cameraExecutor: ExecutorService
    private val cameraHelper = ScannerInternals()
    protected lateinit var cameraScannerBoxView : CameraScannerBoxView

    protected var formats: List<String>? = null
    protected var layout: CodeScannerModels.CodeScannerLayout? = null
    protected var camera: Camera? = null
    protected var scanning: Boolean = false
    protected var torchEnabled: Boolean = false

    abstract fun setUp()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
        super.onCreate(savedInstanceState)
        // If the extra is absent, formats stays null.
        val formatsExtra = intent.getStringArrayExtra("formats")
        if (formatsExtra != null) {
            formats = formatsExtra.toList()
        }
        // The typed overload of getParcelableExtra exists only from API 33.
        layout = if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra("layout", CodeScannerModels.CodeScannerLayout::class.java)
        else
            intent.getParcelableExtra("layout")

        // setUp must set the lateinit views and cameraExecutor, because startCamera and onDestroy
        // read them.
        setUp()

        if (!cameraHelper.isCameraPermissionGranted(this)) {
            finish()
        } else {
            requestCameraProvider()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // During a rotation the activity is recreated, so the scan must not be aborted.
        if (isChangingConfigurations) return
        ScanContinuationHolder.completeExceptionally(Exception("${getTag()}.aborted"))
        cameraExecutor.shutdown()
    }

    fun requestCameraProvider()  {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            startCamera(cameraProviderFuture, this)
        }, ContextCompat.getMainExecutor(this))
    }
}
