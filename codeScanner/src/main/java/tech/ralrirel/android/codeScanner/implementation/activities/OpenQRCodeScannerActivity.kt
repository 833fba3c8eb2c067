/*
 * Builds the QR scanner screen and wires its controls. It inflates the layout, splits the height
 * between a top panel, the camera overlay and a bottom panel by weight, and lays a full-screen
 * scanner box view over everything. The title, description, buttons and laser animation come from
 * the optional `layout` settings. Camera state is set here but declared outside this class: the
 * executor, the box view, the camera and the torch flag. The manual-input button ends the pending
 * scan through the shared continuation, and the close button simply finishes the activity.
 */
package tech.ralrirel.android.codeScanner.implementation.activities

import android.content.res.Configuration
import android.graphics.Color
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Space
import androidx.camera.view.PreviewView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.Executors
import kotlin.coroutines.resumeWithException
import tech.ralrirel.android.codeScanner.CodeScannerModels
import tech.ralrirel.android.codeScanner.R
import tech.ralrirel.android.codeScanner.implementation.ui.LaserAnimationView
import tech.ralrirel.android.codeScanner.internal.CameraScannerBoxView
import tech.ralrirel.android.codeScanner.internal.CodeScannerBaseActivity
import tech.ralrirel.android.codeScanner.internal.ScannerLayoutBinding
import tech.ralrirel.android.codeScanner.internal.ScanContinuationHolder

internal class OpenQRCodeScannerActivity : CodeScannerBaseActivity() {

    override fun getTag(): String = "QRCodeScanner"

    /**
     * Assigned at the start of setUp, so previewView and applyWindowInsets must not run before
     * setUp.
     */
    private lateinit var binding: ScannerLayoutBinding
    /**
     * Stays null unless the laser is enabled in the skin settings, and it is the only reference
     * used to start the animation.
     */
    private var laserView: LaserAnimationView? = null

    override fun setUp() {


        binding = ScannerLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Only topPanel gets the listener, and applyWindowInsets then pads all three panels from
        // that single callback.
        ViewCompat.setOnApplyWindowInsetsListener(binding.topPanel, ::applyWindowInsets)
        binding.closeButton.setOnClickListener(::onCloseClicked)
        // A single thread keeps camera work in order off the main thread.
        cameraExecutor = Executors.newSingleThreadExecutor()
        cameraScannerBoxView = CameraScannerBoxView(this)
        // Added after setContentView, so the box view sits on top of the inflated layout and
        // covers the whole window.
        addContentView(cameraScannerBoxView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        layout?.skin?.laserAnimation?.let { laserSettings ->
            if (laserSettings.enabled) {
                binding.laserView.apply {
                    setLaserColor(laserSettings.color)
                    visibility = View.VISIBLE
                    laserView = this
                }
            }
        }

        // Adjust weights based on orientation
        val orientation = resources.configuration.orientation
        val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
        val previewWeight: Float
        val containerWeight: Float // for top and bottom containers

        if (isPortrait) {
            // Portrait gives the preview 0.315, so each container gets (1 - 0.315) / 2 = 0.3425.
            // Landscape gives 0.45, so each container gets 0.275. Both cases sum to 1.
            previewWeight = 0.315f
        } else {
            previewWeight = 0.45f
        }

        containerWeight = (1f - previewWeight) / 2f

        // A zero height lets the weight decide the panel's share of the parent's height.
        binding.topPanel.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            containerWeight
        )

        binding.overlayLayout.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            previewWeight
        )

        binding.bottomPanel.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            containerWeight
        )

        // Setup text content and scrolling. No buttons list still shows the texts and starts the
        // laser.
        layout?.let { layout ->
            layout.i18n?.let { i18n ->
                (layout.buttons ?: emptyList()).let { buttons ->

                    // Setup title
                    binding.titleText.apply {
                        // A missing or empty title is parsed as null, and the view then stays
                        // hidden.
                        i18n.title?.let { title ->
                            text = title
                            visibility = View.VISIBLE
                            movementMethod = ScrollingMovementMethod()
                            isVerticalScrollBarEnabled = true
                            // Posted so the reset runs after layout, when a scrollable title might
                            // otherwise keep an offset, and the text starts at its first line.
                            post { scrollTo(0, 0) }
                        }
                    }

                    // Setup description
                    binding.descriptionText.apply {
                        i18n.description?.let { description ->
                            text = description
                            visibility = View.VISIBLE
                            movementMethod = ScrollingMovementMethod()
                            isVerticalScrollBarEnabled = true
                        }
                    }

                    // Everything in this block, including the laser start, runs only when both
                    // layout and i18n are present.
                    with(binding.buttonBar) {
                        // Setup buttons
                        var hasButtons = false

                        // Button weight 49 and spacer weight 2 split the bar's width. With two
                        // buttons, 49 + 2 + 49 = 100, so the spacer takes 2 percent of the width.
                        for (buttonType in buttons) {
                            // Add spacer between buttons (except before first button)
                            if (hasButtons) {
                                val spacer = Space(context).apply {
                                    layoutParams = LinearLayout.LayoutParams(
                                        0,
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        2f // Flexible space between buttons
                                    )
                                }
                                addView(spacer)
                            }
                            hasButtons = true

                            val (buttonFunction, buttonText) = when(buttonType.value) {
                                "torch" -> Pair(::toggleTorch, i18n.torch)
                                "manualInput" -> Pair(::triggerManualInput, i18n.manualInput)
                                else -> return@with
                            }

                            // Create button with equal weight
                            Button(context).apply {
                                text = buttonText
                                setTextColor(Color.WHITE)
                                setOnClickListener { buttonFunction() }
                                background = ResourcesCompat.getDrawable(resources, R.drawable.buttom_background, null)
                                // In landscape a button is only as tall as its text, and in
                                // portrait it fills the bar's height.
                                layoutParams = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    LinearLayout.LayoutParams(
                                        0,
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        49f
                                    )
                                } else {
                                    LinearLayout.LayoutParams(
                                        0,
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        49f
                                    )
                                }
                                isAllCaps = false
                                addView(this)
                            }
                        }
                        // Posted so the animation starts once the laser view has been laid out and
                        // has a size.
                        laserView?.post {
                            laserView?.startAnimation()
                        }
                    }
                }
            }
        }
    }

    override val previewView: PreviewView get() = binding.previewView

    /**
     * Top and side insets go to topPanel, and side insets to the overlay. The bottom inset
     * goes to bottomPanel. The insets are returned unconsumed.
     */
    private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        binding.run {
            // Each call keeps the padding on the sides that get no inset, so earlier padding from
            // the layout survives repeated inset passes.
            topPanel.setPadding(systemBars.left, systemBars.top, systemBars.right, topPanel.paddingBottom)
            overlayLayout.setPadding(systemBars.left, overlayLayout.paddingTop, systemBars.right, overlayLayout.paddingBottom)
            bottomPanel.setPadding(systemBars.left, bottomPanel.paddingTop, systemBars.right, systemBars.bottom)
        }
        // Returning the insets unconsumed leaves them available to other views.
        return insets
    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    private fun toggleTorch() {
        // The flag flips even when camera is null, so it can differ from the actual torch state
        // until a camera exists.
        torchEnabled = !torchEnabled
        camera?.cameraControl?.enableTorch(torchEnabled)
    }

    // Ends the pending scan with a failure so the caller switches to manual input
    private fun triggerManualInput() {
        // The message string is the signal the caller receives for manual input. Setting the
        // continuation to null afterwards stops a second resume of the same continuation.
        ScanContinuationHolder.continuation?.resumeWithException(Exception("camera.scanner.manualInput"))
        ScanContinuationHolder.continuation = null
        finish()
    }

    companion object {
        var sessionId = 0
    }

}
