package tech.ralrirel.android.codeScanner.implementation.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Custom view that draws an animated laser line moving within a defined bounding box (cutout).
 *
 * The laser line moves vertically up and down within the specified cutout bounds,
 * with fading effects at the top and bottom edges.
 *
 * This view is designed to visually simulate a scanning beam in a QR code scanner interface.
 */
class LaserAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // Paint used to draw the laser line
    private val laserPaint = Paint().apply {
        style = Paint.Style.FILL
        // drawLine uses strokeWidth as the line thickness whatever the style; 3dp is 9px at a
        // density of 3.
        strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            3f,
            resources.displayMetrics
        )
    }

    // ValueAnimator responsible for animating the laser position vertically
    private var animator: ValueAnimator? = null

    // Current Y coordinate for the laser line
    private var laserY = 0f

    // Bounding box (cutout) in which the laser moves
    private var cutoutBounds: RectF = RectF()


    /**
     * Sets the cutout bounding box and triggers a redraw.
     */
    fun setCutoutBounds(bounds: RectF) {
        cutoutBounds = bounds
        invalidate()
    }

    /**
     * Called when layout changes; initializes a default cutout if none was set.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // A default is built only when no bounds were set, so bounds from setCutoutBounds are
        // kept. It uses the view's own size, inset 2dp left and right, at full height.
        if (changed && cutoutBounds.isEmpty) {
            val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
            cutoutBounds = RectF(
                padding,
                0f,
                (right - left) - padding,
                (bottom - top).toFloat()
            )
        }
    }

    /**
     * Sets the laser line color. Defaults to red if the color parsing fails.
     */
    fun setLaserColor(hexColor: String) {
        try {
            laserPaint.color = Color.parseColor(hexColor)
        } catch (e: IllegalArgumentException) {
            laserPaint.color = Color.RED // Fallback
        }
    }

    /**
     * Starts a continuous animation of the laser line moving up and down within the cutout bounds.
     */
    fun startAnimation() {
        // Without this cancel, two animators would both write laserY after a second start.
        animator?.cancel() // Cancel any existing animation
        animator = null

        // Bounds are read once here, so later setCutoutBounds calls do not move a running
        // animation until startAnimation is called again. Before layout the bounds are empty, so
        // the range is 0 to 0 and nothing is drawn.
        val startY = cutoutBounds.top
        val endY = cutoutBounds.bottom

        animator = ValueAnimator.ofFloat(startY, endY).apply {
            duration = 2000
            // With REVERSE and INFINITE, each pass runs 2 s downward and then 2 s back up,
            // forever.
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = LinearInterpolator()
            addUpdateListener {
                laserY = it.animatedValue as Float
                invalidate() // Request redraw
            }
            start()
        }
    }

    /**
     * Custom draw logic for rendering the laser line with fading effects.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // This also avoids dividing by a zero height when computing progress.
        if (cutoutBounds.isEmpty) return

        // Calculate relative Y position in [0, 1] on the scannable area
        val progress = (laserY - cutoutBounds.top) / cutoutBounds.height()

        // Define a fractional padding from edges where fading occurs
        val fadeZone = 0.15f // 15% fade zone on each edge

        // Fade in/out effect:
        // - fully transparent at start (progress = 0)
        // - fade in gradually to fully opaque at 15%
        // - fully opaque in the middle
        // - fade out gradually starting at 85%
        // - fully transparent at end (progress = 1)
        val alpha = when {
            // At progress 0.06: 0.06 / 0.15 * 255 = 102.
            progress < fadeZone -> ((progress / fadeZone) * 255).toInt()
            // At progress 0.95: (1 - 0.95) / 0.15 * 255 = 85.
            progress > (1f - fadeZone) -> (((1f - progress) / fadeZone) * 255).toInt()
            else -> 255
        }.coerceIn(0, 255)


        laserPaint.alpha = alpha

        // Draw the laser line
        canvas.drawLine(cutoutBounds.left, laserY, cutoutBounds.right, laserY, laserPaint)
    }

    /**
     * Cancels the animation when the view is detached.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the update listener from invalidating a detached view and keeping it referenced.
        animator?.cancel()
        animator = null
    }
}
