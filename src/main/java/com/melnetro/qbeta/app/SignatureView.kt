/*
 * A stroke is built in a Path while the finger moves, and onDraw paints it live over the backing
 * bitmap. When the finger lifts, the stroke is written into that bitmap through its canvas. The
 * bitmap is made again on each size change, with the old content copied in. A picture set before
 * layout waits in pending until onSizeChanged can draw it. empty tracks whether anything has been
 * drawn or set, for isBitmapEmpty.
 */
package com.melnetro.qbeta.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

/**
 * Signature pad: finger strokes are drawn in black on a white, view-sized bitmap, which is what
 * getSignatureBitmap returns.
 */
class SignatureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        // 3dp converted to pixels for this screen, e.g. 9 px at a density of 3.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)
    }
    private val path = Path()
    private var lastX = 0f
    private var lastY = 0f

    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null

    /**
     * A picture given before the view has a size; it is drawn once the bitmap exists.
     */
    private var pending: Bitmap? = null
    private var empty = true

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero size, as while hidden or before layout, keeps the current bitmap so nothing drawn
        // is lost.
        if (w <= 0 || h <= 0) return
        val old = bitmap
        val newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val newCanvas = Canvas(newBitmap)
        newCanvas.drawColor(Color.WHITE)
        // Old content is copied unscaled at the top-left: when the view shrinks, the part outside
        // is cut off; when it grows, the new area stays white.
        if (old != null) newCanvas.drawBitmap(old, 0f, 0f, null)
        bitmap = newBitmap
        canvas = newCanvas
        // The waiting picture is drawn only now, once the canvas has the view's size, so
        // drawPicture can scale it to fill that size.
        pending?.let {
            pending = null
            drawPicture(it)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        // The stroke in progress is drawn on top here; it is not yet part of the bitmap.
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking the gesture over as a scroll in the middle
                // of a signature.
                parent?.requestDisallowInterceptTouchEvent(true)
                path.reset()
                path.moveTo(x, y)
                lastX = x
                lastY = y
            }
            MotionEvent.ACTION_MOVE -> {
                // Each move curves toward the midpoint of the last and new touch, using the last
                // touch as the control point, which smooths jagged samples; e.g. last (10,10) and
                // now (20,30) end the curve at (15,20).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2)
                lastX = x
                lastY = y
            }
            MotionEvent.ACTION_UP -> {
                path.lineTo(x, y)
                // Only on lift does the stroke reach the bitmap; with no canvas yet (before the
                // first size change) it is not kept, though empty still becomes false.
                canvas?.drawPath(path, paint)
                path.reset()
                empty = false
            }
            // A cancelled stroke is discarded without touching the bitmap or the empty flag.
            MotionEvent.ACTION_CANCEL -> path.reset()
            else -> return false
        }
        invalidate()
        return true
    }

    /**
     * Returns a copy of what is shown: the white background, any picture set and the strokes.
     */
    fun getSignatureBitmap(): Bitmap {
        // The copy is immutable and separate, so later strokes do not change the returned image;
        // before layout the waiting picture is copied at its own size instead.
        return bitmap?.copy(Bitmap.Config.ARGB_8888, false)
            ?: pending!!.copy(Bitmap.Config.ARGB_8888, false)
    }

    /**
     * Shows an earlier signature, scaled to fill the view; further strokes draw on top of it.
     */
    fun setBitmap(picture: Bitmap) {
        // Counts as not empty even when the given picture is blank.
        empty = false
        if (canvas == null) {
            pending = picture
        } else {
            drawPicture(picture)
        }
    }

    fun isBitmapEmpty(): Boolean = empty

    fun clearCanvas() {
        // Dropping pending keeps a picture that was not yet drawn from appearing after layout.
        pending = null
        path.reset()
        canvas?.drawColor(Color.WHITE)
        empty = true
        invalidate()
    }

    private fun drawPicture(picture: Bitmap) {
        val c = canvas ?: return
        c.drawColor(Color.WHITE)
        // A null source rect takes the whole picture, which is stretched to the view's rect
        // without keeping its aspect ratio; filtering smooths the scaling.
        c.drawBitmap(picture, null, Rect(0, 0, c.width, c.height), Paint(Paint.FILTER_BITMAP_FLAG))
        invalidate()
    }
}
