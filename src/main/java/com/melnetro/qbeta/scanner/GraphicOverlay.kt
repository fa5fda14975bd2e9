/*
 * Holds a set of graphics drawn on top of the camera preview. One lock guards the set, the preview
 * size and the facing, because graphics can be added and removed while the view draws.
 * setCameraInfo records the preview size and facing, and onDraw turns the size into scale factors
 * before drawing each graphic. Graphics call scaleX, scaleY and translateX to map frame
 * coordinates to view pixels. Every change posts an invalidate so the view redraws.
 */
package com.melnetro.qbeta.scanner

import android.content.Context
import android.graphics.Canvas
import android.hardware.Camera
import android.util.AttributeSet
import android.view.View

/**
 * Draws graphics over the camera preview. Graphics work in preview-frame coordinates; the scale
 * factors map them to view coordinates and are refreshed on every draw from the size set by
 * setCameraInfo.
 */
class GraphicOverlay<T : GraphicOverlay.Graphic>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val lock = Any()
    private var previewWidth = 0
    private var previewHeight = 0
    private var facing = Camera.CameraInfo.CAMERA_FACING_BACK
    /**
     * A HashSet, so adding an equal graphic twice keeps one, and the draw order is not fixed.
     */
    private val graphicSet = HashSet<T>()

    /**
     * Both stay 1 until a draw happens after setCameraInfo.
     */
    var widthScaleFactor = 1.0f
        private set
    var heightScaleFactor = 1.0f
        private set

    /** A copy taken under the lock, so it can be iterated while detections keep arriving. */
    val graphics: List<T>
        get() = synchronized(lock) { ArrayList(graphicSet) }

    abstract class Graphic(private val overlay: GraphicOverlay<*>) {
        abstract fun draw(canvas: Canvas)

        fun scaleX(horizontal: Float): Float = horizontal * overlay.widthScaleFactor

        fun scaleY(vertical: Float): Float = vertical * overlay.heightScaleFactor

        /** The front camera image is mirrored, so x is flipped for it. */
        fun translateX(x: Float): Float {
            return if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Example: a preview width of 480 in a 1080-wide view gives a factor of 2.25; x =
                // 100 maps to 225, or to 855 for the front camera.
                overlay.width - scaleX(x)
            } else {
                scaleX(x)
            }
        }

        fun translateY(y: Float): Float = scaleY(y)

        fun postInvalidate() {
            overlay.postInvalidate()
        }
    }

    fun clear() {
        synchronized(lock) { graphicSet.clear() }
        postInvalidate()
    }

    fun add(graphic: T) {
        synchronized(lock) { graphicSet.add(graphic) }
        postInvalidate()
    }

    fun remove(graphic: T) {
        synchronized(lock) { graphicSet.remove(graphic) }
        postInvalidate()
    }

    fun setCameraInfo(previewWidth: Int, previewHeight: Int, facing: Int) {
        synchronized(lock) {
            this.previewWidth = previewWidth
            this.previewHeight = previewHeight
            this.facing = facing
        }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(lock) {
            // Skipped until the preview size is known, which keeps the previous factors.
            if (previewWidth != 0 && previewHeight != 0) {
                widthScaleFactor = width.toFloat() / previewWidth.toFloat()
                heightScaleFactor = height.toFloat() / previewHeight.toFloat()
            }
            // Drawing happens while the set is being iterated under the lock, so a graphic's draw
            // must not add or remove graphics.
            for (graphic in graphicSet) {
                graphic.draw(canvas)
            }
        }
    }
}
