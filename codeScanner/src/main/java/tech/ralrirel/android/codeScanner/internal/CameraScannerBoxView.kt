package tech.ralrirel.android.codeScanner.internal

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * A simple overlay view that draws a rectangular bounding box on top of the camera preview.
 * Used to visually indicate the active code scanning area.
 *
 * @param context The Activity context used for inflating and drawing the view.
 */
class CameraScannerBoxView(context: CodeScannerBaseActivity) : View(context) {
    /**
     * Paint used to render the bounding box stroke.
     */
    private val paint = Paint()

    /**
     * The rectangle that represents the scanner's bounding box on the screen.
     * Setting this property triggers a redraw and layout pass.
     */
    var rect = RectF()
        set(rect) {
            // Every assignment redraws, including the empty RectF set for frames with no barcode.
            field = rect
            invalidate()
            requestLayout()
        }

    /**
     * Custom draw logic that renders the scanner box as a rounded rectangle with red stroke.
     *
     * @param canvas The canvas on which the view is drawn.
     */
    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Stroke width and corner radius are raw pixels and do not scale with screen density.
        paint.style = Paint.Style.STROKE
        paint.color = Color.RED
        paint.strokeWidth = 5f
        canvas.drawRoundRect(this.rect, 10f, 10f, paint)
    }
}
