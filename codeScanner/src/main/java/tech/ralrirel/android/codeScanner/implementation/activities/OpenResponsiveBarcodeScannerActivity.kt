/*
 * Builds the barcode scanning screen on top of CodeScannerBaseActivity. setUp inflates the
 * manual-entry layout, lays a CameraScannerBoxView over it and applies the layout's skin, texts
 * and buttons. It shares previewView, camera, cameraExecutor and torchEnabled with the base class.
 * A scan ends here in one of two ways: a code typed and confirmed goes through ScanResultHandler
 * like a scanned one, while the manual-input button fails the pending continuation and closes the
 * screen.
 */
package tech.ralrirel.android.codeScanner.implementation.activities

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.res.ResourcesCompat
import java.util.concurrent.Executors
import tech.ralrirel.android.codeScanner.CodeScannerModels.CodeScannerButton
import tech.ralrirel.android.codeScanner.R
import tech.ralrirel.android.codeScanner.mapButtons
import tech.ralrirel.android.codeScanner.internal.CameraScannerBoxView
import tech.ralrirel.android.codeScanner.internal.CodeScannerBaseActivity
import tech.ralrirel.android.codeScanner.internal.ManualEntryLayoutBinding
import tech.ralrirel.android.codeScanner.internal.ScanContinuationHolder
import tech.ralrirel.android.codeScanner.internal.ScanResultHandler

/**
 * Barcode screen: the camera preview with the laser, a hint, a torch toggle, an input field
 * where the user may type the code instead of scanning it, and the layout's buttons under it.
 */
internal class OpenResponsiveBarcodeScannerActivity : CodeScannerBaseActivity() {

    /**
     * Set at the start of setUp. previewView and every click or editor handler read it, so none of
     * them may run before setUp.
     */
    private lateinit var binding: ManualEntryLayoutBinding

    override fun getTag(): String = "ResponsiveBarcodeScanner"

    override val previewView: PreviewView get() = binding.previewView

    override fun setUp() {
        binding = ManualEntryLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        cameraExecutor = Executors.newSingleThreadExecutor()
        cameraScannerBoxView = CameraScannerBoxView(this)
        // Added after setContentView so the box view is layered over the whole inflated layout and
        // fills it.
        addContentView(cameraScannerBoxView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        layout?.skin?.laserAnimation?.takeIf { it.enabled }?.let { laserSettings ->
            binding.laserView.apply {
                setLaserColor(laserSettings.color)
                visibility = View.VISIBLE
                // Posted so the animation starts from the view's queue after setup has returned,
                // with the view already made visible.
                post { startAnimation() }
            }
        }
        layout?.i18n?.let { i18n ->
            binding.hintText.text = i18n.title
            binding.inputField.hint = i18n.manualInput
            // Only a non-null torch text replaces the toggle button's description. Otherwise the
            // layout's own word stays.
            i18n.torch?.let { binding.toggleButton.contentDescription = it }
        }
        layout?.mapButtons()?.forEach { button ->
            binding.buttonBar.addView(Button(this).apply {
                text = button.label
                setTextColor(Color.WHITE)
                background = ResourcesCompat.getDrawable(resources, R.drawable.buttom_background, null)
                // Zero width with weight 1 makes the buttons share the bar evenly, so two buttons
                // each take half.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                isAllCaps = false
                setOnClickListener {
                    // Any button that is not TORCH is MANUAL_INPUT, the only other kind.
                    if (button.type == CodeScannerButton.TORCH) toggleTorch() else triggerManualInput()
                }
            })
        }

        binding.toggleButton.setOnClickListener { toggleTorch() }
        // A typed code ends the scan as a scanned one does.
        binding.inputField.setOnEditorActionListener { field, actionId, _ ->
            val code = field.text.toString().trim()
            // Returning false leaves the action to default handling. Only Done with text left
            // after trimming ends the scan, for example "  123 " gives "123".
            if (actionId != EditorInfo.IME_ACTION_DONE || code.isEmpty()) return@setOnEditorActionListener false
            ScanResultHandler(ProcessCameraProvider.getInstance(this).get(), this)(code)
            true
        }
    }

    private fun toggleTorch() {
        torchEnabled = !torchEnabled
        // If no camera is bound yet, only the flag flips, and the next toggle starts from the
        // flipped state.
        camera?.cameraControl?.enableTorch(torchEnabled)
    }

    // Ends the pending scan with a failure so the caller switches to manual input.
    private fun triggerManualInput() {
        // The exception message is the error the caller receives, as the tests check.
        ScanContinuationHolder.completeExceptionally(Exception("camera.scanner.manualInput"))
        finish()
    }
}
