// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served by any registry here): an
// ImageView with pinch zoom, double-tap zoom and panning, which is all this app uses of it.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * The picture is fitted by its scale type (fitCenter unless the layout says otherwise) and can be
 * zoomed between 1x and 3x with two fingers or by double taps (1x, 1.75x, 3x), and panned while
 * larger than the view.
 */
class PhotoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    // Set by ImageView's constructor (through setScaleType) before this class's fields exist.
    private lateinit var displayScaleType: ScaleType
    private var ready = false
    private val baseMatrix = Matrix()
    private val suppMatrix = Matrix()
    private val drawMatrix = Matrix()
    private val rect = RectF()
    private val values = FloatArray(9)

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val factor = detector.scaleFactor
            // Scale limits are fixed at 1x, 1.75x and 3x here; PhotoView has the same defaults but
            // lets them be changed through setters.
            val s = (scale() * factor).coerceIn(MIN_SCALE, MAX_SCALE) / scale()
            suppMatrix.postScale(s, s, detector.focusX, detector.focusY)
            apply()
            return true
        }
    })

    /**
     * There is no onFling here, so a quick swipe stops when the finger lifts, unlike PhotoView,
     * which keeps the picture moving after a fling.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (scaleDetector.isInProgress) return false
            suppMatrix.postTranslate(-distanceX, -distanceY)
            apply()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            val target = when {
                scale() < MID_SCALE -> MID_SCALE
                scale() < MAX_SCALE -> MAX_SCALE
                else -> MIN_SCALE
            }
            // The new scale is set at once, unlike PhotoView, which animates the double-tap zoom.
            val s = target / scale()
            suppMatrix.postScale(s, s, e.x, e.y)
            apply()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()
    })

    init {
        if (!::displayScaleType.isInitialized) displayScaleType = ScaleType.FIT_CENTER
        super.setScaleType(ScaleType.MATRIX)
        ready = true
        update()
    }

    /** The scale type used to fit the picture; the view itself always draws through a matrix. */
    override fun getScaleType(): ScaleType = if (::displayScaleType.isInitialized) displayScaleType else ScaleType.FIT_CENTER

    override fun setScaleType(scaleType: ScaleType?) {
        // MATRIX is silently ignored here, unlike PhotoView, which throws IllegalStateException
        // for it.
        if (scaleType == null || scaleType == ScaleType.MATRIX) return
        displayScaleType = scaleType
        if (ready) update()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (ready) update()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        if (ready) update()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        update()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (drawable == null) return super.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // While zoomed or pinching, a scrolling parent must not take the gesture.
        if (event.actionMasked != MotionEvent.ACTION_UP && event.actionMasked != MotionEvent.ACTION_CANCEL) {
            // While zoomed, the parent never gets the drag back, unlike PhotoView, which by
            // default lets the parent intercept once the picture reaches an edge.
            parent?.requestDisallowInterceptTouchEvent(scale() > MIN_SCALE || event.pointerCount > 1)
        }
        return true
    }

    private fun scale(): Float {
        suppMatrix.getValues(values)
        return values[Matrix.MSCALE_X]
    }

    /** Fits the picture again and drops any zoom. */
    private fun update() {
        val d = drawable
        val viewW = (width - paddingLeft - paddingRight).toFloat()
        val viewH = (height - paddingTop - paddingBottom).toFloat()
        suppMatrix.reset()
        baseMatrix.reset()
        if (d == null || viewW <= 0f || viewH <= 0f || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) {
            apply()
            return
        }
        val w = d.intrinsicWidth.toFloat()
        val h = d.intrinsicHeight.toFloat()
        when (displayScaleType) {
            ScaleType.CENTER -> baseMatrix.postTranslate((viewW - w) / 2f, (viewH - h) / 2f)
            ScaleType.CENTER_CROP, ScaleType.CENTER_INSIDE -> {
                val s = if (displayScaleType == ScaleType.CENTER_CROP) maxOf(viewW / w, viewH / h) else minOf(1f, viewW / w, viewH / h)
                baseMatrix.postScale(s, s)
                baseMatrix.postTranslate((viewW - w * s) / 2f, (viewH - h * s) / 2f)
            }
            else -> {
                val fit = when (displayScaleType) {
                    ScaleType.FIT_START -> Matrix.ScaleToFit.START
                    ScaleType.FIT_END -> Matrix.ScaleToFit.END
                    ScaleType.FIT_XY -> Matrix.ScaleToFit.FILL
                    else -> Matrix.ScaleToFit.CENTER
                }
                baseMatrix.setRectToRect(RectF(0f, 0f, w, h), RectF(0f, 0f, viewW, viewH), fit)
            }
        }
        apply()
    }

    /** Keeps the picture against the edges (centred when smaller than the view) and shows it. */
    private fun apply() {
        val d = drawable
        if (d != null) {
            drawMatrix.set(baseMatrix)
            drawMatrix.postConcat(suppMatrix)
            rect.set(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
            drawMatrix.mapRect(rect)
            val viewW = (width - paddingLeft - paddingRight).toFloat()
            val viewH = (height - paddingTop - paddingBottom).toFloat()
            val dx = when {
                rect.width() <= viewW -> when (displayScaleType) {
                    ScaleType.FIT_START -> -rect.left
                    ScaleType.FIT_END -> viewW - rect.right
                    else -> (viewW - rect.width()) / 2f - rect.left
                }
                rect.left > 0f -> -rect.left
                rect.right < viewW -> viewW - rect.right
                else -> 0f
            }
            val dy = when {
                rect.height() <= viewH -> when (displayScaleType) {
                    ScaleType.FIT_START -> -rect.top
                    ScaleType.FIT_END -> viewH - rect.bottom
                    else -> (viewH - rect.height()) / 2f - rect.top
                }
                rect.top > 0f -> -rect.top
                rect.bottom < viewH -> viewH - rect.bottom
                else -> 0f
            }
            suppMatrix.postTranslate(dx, dy)
            drawMatrix.set(baseMatrix)
            drawMatrix.postConcat(suppMatrix)
        } else drawMatrix.reset()
        imageMatrix = drawMatrix
    }

    private companion object {
        const val MIN_SCALE = 1f
        const val MID_SCALE = 1.75f
        const val MAX_SCALE = 3f
    }
}
