/*
 * Hosts a single SurfaceView for the camera preview. start(), surfaceCreated and onLayout each try
 * to start the CameraSource, and it starts once there is both a pending request and a live
 * surface. When the camera starts, the overlay gets the preview size with its sides ordered for
 * the screen orientation and is then cleared. onLayout sizes the SurfaceView to cover the whole
 * view while keeping the preview's aspect ratio.
 */
package com.melnetro.qbeta.scanner

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import java.io.IOException

/**
 * Shows the camera preview in a SurfaceView. The camera starts once both start() was called and
 * the surface exists, whichever comes last; the overlay is then told the preview size.
 */
class CameraSourcePreview(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    private val surfaceView = SurfaceView(context)
    /**
     * Set by start() and cleared once the camera has actually started, so later layout passes do
     * not restart it.
     */
    private var startRequested = false
    /**
     * Tracks the holder callbacks; a destroyed surface does not stop the camera here.
     */
    private var surfaceAvailable = false
    private var cameraSource: CameraSource? = null
    private var overlay: GraphicOverlay<*>? = null

    init {
        surfaceView.holder.addCallback(SurfaceCallback())
        addView(surfaceView)
    }

    /** A null source stops the preview. */
    @Throws(IOException::class)
    fun start(cameraSource: CameraSource?, overlay: GraphicOverlay<*>?) {
        this.overlay = overlay
        // Passing null stops the previous source and then forgets it without releasing it.
        if (cameraSource == null) {
            stop()
        }
        this.cameraSource = cameraSource
        if (this.cameraSource != null) {
            startRequested = true
            startIfReady()
        }
    }

    fun stop() {
        cameraSource?.stop()
    }

    fun release() {
        cameraSource?.release()
        cameraSource = null
    }

    @Throws(IOException::class)
    private fun startIfReady() {
        val source = cameraSource ?: return
        if (startRequested && surfaceAvailable) {
            source.start(surfaceView.holder)
            overlay?.let {
                // Example: a 1024×768 preview gives the overlay 768×1024 in portrait and 1024×768
                // in landscape.
                val min = Math.min(source.previewWidth, source.previewHeight)
                val max = Math.max(source.previewWidth, source.previewHeight)
                // In portrait the preview frame is turned, so its short side runs across the screen.
                if (isPortraitMode()) {
                    it.setCameraInfo(min, max, source.cameraFacing)
                } else {
                    it.setCameraInfo(max, min, source.cameraFacing)
                }
                // Graphics left from before the start are dropped.
                it.clear()
            }
            startRequested = false
        }
    }

    private inner class SurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceCreated(surface: SurfaceHolder) {
            surfaceAvailable = true
            try {
                startIfReady()
            } catch (se: SecurityException) {
                Log.e(TAG, "Do not have permission to start the camera", se)
            } catch (e: IOException) {
                Log.e(TAG, "Could not start camera source.", e)
            }
        }

        override fun surfaceDestroyed(surface: SurfaceHolder) {
            surfaceAvailable = false
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    }

    /** Fills the width and keeps the preview's aspect ratio; the rest is cropped. */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Fallback ratio until the camera has reported its preview size.
        var previewWidth = 320
        var previewHeight = 240
        cameraSource?.let {
            if (it.previewWidth != 0 && it.previewHeight != 0) {
                previewWidth = it.previewWidth
                previewHeight = it.previewHeight
            }
        }
        // In portrait the frame's sides are swapped to match the screen.
        if (isPortraitMode()) {
            val tmp = previewWidth
            previewWidth = previewHeight
            previewHeight = tmp
        }
        val viewWidth = right - left
        val viewHeight = bottom - top
        var childWidth = viewWidth
        // Example: a 1024×768 preview in portrait is 768×1024. In a 1080×1920 view the width fit
        // gives height 1440, which is too short, so the height is used and the child is 1440×1920,
        // running past the right edge.
        var childHeight = (viewWidth.toFloat() / previewWidth.toFloat() * previewHeight).toInt()
        if (childHeight < viewHeight) {
            childHeight = viewHeight
            childWidth = (viewHeight.toFloat() / previewHeight.toFloat() * previewWidth).toInt()
        }
        for (i in 0 until childCount) {
            // Every child gets the same box, anchored at the top-left corner.
            getChildAt(i).layout(0, 0, childWidth, childHeight)
        }
        try {
            // A layout pass can be the first moment both conditions hold, so it also tries to
            // start.
            startIfReady()
        } catch (se: SecurityException) {
            Log.e(TAG, "Do not have permission to start the camera", se)
        } catch (e: IOException) {
            Log.e(TAG, "Could not start camera source.", e)
        }
    }

    private fun isPortraitMode(): Boolean {
        // Anything other than landscape, including an undefined orientation, counts as portrait.
        return context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
    }

    companion object {
        private const val TAG = "CameraSourcePreview"
    }
}
