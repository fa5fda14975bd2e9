/*
 * Opens an android.hardware.Camera with the preview size, fps range, rotation, focus and flash
 * chosen from the Builder settings. A worker thread feeds the NV21 preview frames to a Detector.
 * The camera fills four preallocated byte arrays, each mapped by identity to a ByteBuffer wrapper,
 * and FrameProcessingRunnable keeps at most one pending buffer, handing older or finished ones
 * back to the camera. start, stop, release and doZoom all lock cameraLock, and stop joins the
 * worker before the camera is released.
 */
package com.melnetro.qbeta.scanner

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import java.io.IOException
import java.nio.ByteBuffer
import java.util.IdentityHashMap

/**
 * Runs the camera preview and hands its frames to a detector on a separate thread. Only the
 * latest frame is kept; frames that arrive while the detector is busy are dropped.
 */
@Suppress("DEPRECATION")
class CameraSource private constructor(private val context: Context, detector: Detector<*>) {
    /**
     * Guards camera and processingThread across start, stop, release and doZoom.
     */
    private val cameraLock = Any()
    private var camera: Camera? = null
    /**
     * Set only through the Builder; CameraSourcePreview reads it to tell the overlay which way the
     * camera faces.
     */
    var cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK
        private set
    /** Frame rotation for the detector, in Frame.ROTATION_* units (quarter turns). */
    private var rotation = 0
    /**
     * createCamera fills these with the size actually chosen, so they stay 0 until the first
     * start; the preview view and the worker both use them.
     */
    var previewWidth = 0
        private set
    var previewHeight = 0
        private set

    /**
     * Requested values only; createCamera picks the nearest supported ones.
     */
    private var requestedFps = 30.0f
    private var requestedPreviewWidth = 1024
    private var requestedPreviewHeight = 768
    /**
     * Null leaves the camera's own mode; a mode the device lacks is logged and skipped.
     */
    private var focusMode: String? = null
    private var flashMode: String? = null

    /**
     * A new thread is made on every start, but the same runnable is reused across starts.
     */
    private var processingThread: Thread? = null
    private val frameProcessor = FrameProcessingRunnable(detector)
    /**
     * Keyed by array identity: the camera hands back the same array objects it was given, and
     * arrays compare by reference, so this finds the wrapper for each returned frame.
     */
    private val bytesToByteBuffer = IdentityHashMap<ByteArray, ByteBuffer>()

    /**
     * Each setter validates its input and writes straight into one CameraSource instance; build
     * returns that same instance, so further setter calls still change it.
     */
    class Builder(context: Context, detector: Detector<*>) {
        private val cameraSource = CameraSource(context, detector)

        fun setRequestedFps(fps: Float): Builder {
            require(fps > 0) { "Invalid fps: $fps" }
            cameraSource.requestedFps = fps
            return this
        }

        fun setFocusMode(mode: String?): Builder {
            cameraSource.focusMode = mode
            return this
        }

        fun setFlashMode(mode: String?): Builder {
            cameraSource.flashMode = mode
            return this
        }

        fun setRequestedPreviewSize(width: Int, height: Int): Builder {
            require(width > 0 && height > 0) { "Invalid preview size: ${width}x$height" }
            cameraSource.requestedPreviewWidth = width
            cameraSource.requestedPreviewHeight = height
            return this
        }

        fun setFacing(facing: Int): Builder {
            require(facing == Camera.CameraInfo.CAMERA_FACING_BACK || facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { "Invalid camera: $facing" }
            cameraSource.cameraFacing = facing
            return this
        }

        fun build(): CameraSource = cameraSource
    }

    /** Stops the camera and releases the detector; the source cannot be started again. */
    fun release() {
        // Stopping first ends the worker thread, so the detector is no longer in use when it is
        // released.
        synchronized(cameraLock) {
            stop()
            frameProcessor.release()
        }
    }

    /** Opens the camera, shows its preview on the holder and starts sending frames to the detector. */
    @Throws(IOException::class)
    fun start(surfaceHolder: SurfaceHolder): CameraSource {
        synchronized(cameraLock) {
            // A second start while the camera is open does nothing and keeps the first surface.
            if (camera != null) {
                return this
            }
            val newCamera = createCamera()
            // If the surface cannot be attached, the camera just opened is released and camera
            // stays null, so a later start can try again.
            try {
                newCamera.setPreviewDisplay(surfaceHolder)
                newCamera.startPreview()
            } catch (e: Exception) {
                newCamera.release()
                throw e
            }
            camera = newCamera
            processingThread = Thread(frameProcessor)
            // Marked active before the thread starts; otherwise run() would still see active false
            // after a stop and return at once.
            frameProcessor.setActive(true)
            processingThread!!.start()
        }
        return this
    }

    fun stop() {
        synchronized(cameraLock) {
            // Clearing active wakes the worker, which returns from run(); joining here means no
            // frame is inside the detector when the camera is torn down.
            frameProcessor.setActive(false)
            processingThread?.let {
                try {
                    it.join()
                } catch (e: InterruptedException) {
                    Log.d(TAG, "Frame processing thread interrupted on stop.")
                }
            }
            processingThread = null
            // Once the map is empty, setNextFrame drops late callback frames instead of queueing
            // them.
            bytesToByteBuffer.clear()
            camera?.let {
                it.stopPreview()
                it.setPreviewCallbackWithBuffer(null)
                try {
                    it.setPreviewDisplay(null)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to clear camera preview: $e")
                }
                it.release()
            }
            camera = null
        }
    }

    /**
     * Zooms in for a scale above 1 (by a tenth of the range per unit) and out for a scale below 1
     * (proportionally). Returns the zoom index set, or 0 when zoom is not available.
     */
    fun doZoom(scale: Float): Int {
        synchronized(cameraLock) {
            // Returns 0 both when no camera is open and when zoom is unsupported.
            val cam = camera ?: return 0
            val parameters = cam.parameters
            if (!parameters.isZoomSupported) {
                Log.w(TAG, "Zoom is not supported on this device")
                return 0
            }
            val maxZoom = parameters.maxZoom
            // Example with maxZoom 30 and zoom 4: the base is 5. Scale 1.5 gives 5 + 1.5 × 3 =
            // 9.5, rounded to 10, so index 9; scale 0.5 gives 2.5, rounded to 3, so index 2.
            // maxZoom / 10 is integer division.
            var currentZoom = parameters.zoom + 1
            val newZoom = if (scale > 1) {
                currentZoom + scale * (maxZoom / 10)
            } else {
                currentZoom * scale
            }
            currentZoom = Math.round(newZoom) - 1
            // Clamped to 0..maxZoom before being applied.
            if (currentZoom < 0) {
                currentZoom = 0
            } else if (currentZoom > maxZoom) {
                currentZoom = maxZoom
            }
            parameters.zoom = currentZoom
            cam.parameters = parameters
            return currentZoom
        }
    }

    private fun createCamera(): Camera {
        val cameraId = getIdForRequestedCamera(cameraFacing)
        // -1 from getIdForRequestedCamera means no camera faces the requested way.
        if (cameraId == -1) {
            throw IOException("Could not find requested camera.")
        }
        val newCamera = Camera.open(cameraId)
        val parameters = newCamera.parameters

        // On either failure the camera already opened is released before throwing, so it is not
        // left held.
        val size = selectPreviewSize(parameters) ?: run {
            newCamera.release()
            throw IOException("Could not find suitable preview size.")
        }
        val fpsRange = selectPreviewFpsRange(parameters) ?: run {
            newCamera.release()
            throw IOException("Could not find suitable preview frames per second range.")
        }
        previewWidth = size.width
        previewHeight = size.height
        parameters.setPreviewSize(size.width, size.height)
        parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])
        parameters.previewFormat = ImageFormat.NV21

        // Needs the camera id to read the sensor orientation; it also sets rotation, which the
        // worker puts on every Frame.
        setRotation(newCamera, parameters, cameraId)

        focusMode?.let {
            if (parameters.supportedFocusModes?.contains(it) == true) {
                parameters.focusMode = it
            } else {
                Log.i(TAG, "Camera focus mode: $it is not supported on this device.")
            }
        }
        flashMode?.let {
            if (parameters.supportedFlashModes?.contains(it) == true) {
                parameters.flashMode = it
            } else {
                Log.i(TAG, "Camera flash mode: $it is not supported on this device.")
            }
        }
        // All settings reach the camera in this one call; focus and flash are set only when the
        // supported lists contain them.
        newCamera.parameters = parameters

        // Four buffers: one being filled, one being detected, and two spare.
        newCamera.setPreviewCallbackWithBuffer { data, cam -> frameProcessor.setNextFrame(data, cam) }
        for (i in 0 until 4) {
            newCamera.addCallbackBuffer(createPreviewBuffer(size.width, size.height))
        }
        return newCamera
    }

    private fun getIdForRequestedCamera(facing: Int): Int {
        val cameraInfo = Camera.CameraInfo()
        // The first camera with the wanted facing wins; the loop reuses one CameraInfo object.
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, cameraInfo)
            if (cameraInfo.facing == facing) {
                return i
            }
        }
        return -1
    }

    /** The supported size nearest to the requested one. */
    private fun selectPreviewSize(parameters: Camera.Parameters): Camera.Size? {
        var selected: Camera.Size? = null
        var minDiff = Int.MAX_VALUE
        for (size in parameters.supportedPreviewSizes ?: emptyList()) {
            // Distance is |Δwidth| + |Δheight|, and ties keep the earlier size. Example for
            // 1024×768: 1280×720 scores 256 + 48 = 304 and 960×720 scores 64 + 48 = 112, so
            // 960×720 is chosen. Returns null when the device lists no sizes.
            val diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight)
            if (diff < minDiff) {
                selected = size
                minDiff = diff
            }
        }
        return selected
    }

    /** The supported range whose ends are nearest to the requested fps (ranges are in fps * 1000). */
    private fun selectPreviewFpsRange(parameters: Camera.Parameters): IntArray? {
        // 30 fps becomes 30000 to match the range units. Example: [15000, 30000] scores 15000 + 0
        // and [30000, 30000] scores 0, so the fixed range wins; ties keep the earlier range.
        val desired = (requestedFps * 1000.0f).toInt()
        var selected: IntArray? = null
        var minDiff = Int.MAX_VALUE
        for (range in parameters.supportedPreviewFpsRange ?: emptyList()) {
            val diff = Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) +
                    Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])
            if (diff < minDiff) {
                selected = range
                minDiff = diff
            }
        }
        return selected
    }

    /** Turns the preview to match the screen, and records the rotation the detector has to undo. */
    private fun setRotation(camera: Camera, parameters: Camera.Parameters, cameraId: Int) {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Display rotation in degrees, with 0 for anything unlisted.
        val degrees = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val cameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, cameraInfo)
        val angle: Int
        val displayAngle: Int
        // The front image is mirrored, so its display turn is the inverse of the image angle.
        // Example: a front sensor at 270 with the display at 0 gives angle 270 and displayAngle
        // 90; a back sensor at 90 with the display at 90 gives 0 for both.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (cameraInfo.orientation + degrees) % 360
            displayAngle = (360 - angle) % 360
        } else {
            angle = (cameraInfo.orientation - degrees + 360) % 360
            displayAngle = angle
        }
        // 270 becomes 3, for example.
        rotation = angle / 90
        camera.setDisplayOrientation(displayAngle)
        // This takes effect only through the parameters assignment in createCamera, after this
        // method returns.
        parameters.setRotation(angle)
    }

    private fun createPreviewBuffer(width: Int, height: Int): ByteArray {
        val bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21)
        // NV21 uses 12 bits per pixel, so 1024×768 needs 9,437,184 bits, or 1,179,648 bytes, and
        // the buffer gets 1,179,649. Longs keep the bit count from overflowing for large sizes.
        val sizeInBits = width.toLong() * height.toLong() * bitsPerPixel
        val bufferSize = Math.ceil(sizeInBits / 8.0).toInt() + 1
        val byteArray = ByteArray(bufferSize)
        val buffer = ByteBuffer.wrap(byteArray)
        // Registering the array here is what lets setNextFrame find its wrapper later.
        bytesToByteBuffer[byteArray] = buffer
        return byteArray
    }

    /**
     * Shared by the camera callback, which calls setNextFrame, and the worker thread running
     * run(); lock guards active and the pending-frame fields.
     */
    private inner class FrameProcessingRunnable(private var detector: Detector<*>?) : Runnable {
        /**
         * Frame timestamps are milliseconds since this runnable was created, not wall-clock time.
         */
        private val startTimeMillis = SystemClock.elapsedRealtime()
        private val lock = Object()
        private var active = true
        private var pendingTimeMillis = 0L
        /**
         * Counts accepted frames, so ids keep rising across stop and start on the same source.
         */
        private var pendingFrameId = 0
        private var pendingFrameData: ByteBuffer? = null

        /** Called only after the processing thread has ended. */
        fun release() {
            // With detector null, a later run() skips detection but still hands buffers back.
            detector?.release()
            detector = null
        }

        fun setActive(active: Boolean) {
            synchronized(lock) {
                this.active = active
                // Wakes the worker when active turns false so it can leave its wait.
                lock.notifyAll()
            }
        }

        /** Keeps this frame as the next one to detect; a frame still waiting goes back to the camera. */
        fun setNextFrame(data: ByteArray, camera: Camera) {
            synchronized(lock) {
                // A pending frame is replaced: its buffer goes back to the camera first, so only
                // the newest frame waits and no buffer is lost.
                pendingFrameData?.let {
                    camera.addCallbackBuffer(it.array())
                    pendingFrameData = null
                }
                val buffer = bytesToByteBuffer[data]
                // Happens after stop has cleared the map; this array is then not re-queued to the
                // camera.
                if (buffer == null) {
                    Log.d(TAG, "Skipping frame. Could not find ByteBuffer associated with the image data from the camera.")
                    return
                }
                pendingTimeMillis = SystemClock.elapsedRealtime() - startTimeMillis
                pendingFrameId++
                pendingFrameData = buffer
                // Wakes the worker waiting in run().
                lock.notifyAll()
            }
        }

        override fun run() {
            while (true) {
                var outputFrame: Frame
                var data: ByteBuffer
                synchronized(lock) {
                    // Waits until there is a frame or the runnable is stopped; an interrupt ends
                    // the loop.
                    while (active && pendingFrameData == null) {
                        try {
                            lock.wait()
                        } catch (e: InterruptedException) {
                            Log.d(TAG, "Frame processing loop terminated.", e)
                            return
                        }
                    }
                    // A stop wins over a pending frame, which is then not detected.
                    if (!active) {
                        return
                    }
                    data = pendingFrameData!!
                    outputFrame = Frame.Builder()
                        .setImageData(data, previewWidth, previewHeight, ImageFormat.NV21)
                        .setId(pendingFrameId)
                        .setTimestampMillis(pendingTimeMillis)
                        .setRotation(rotation)
                        .build()
                    // Taken out of pending under the lock, so setNextFrame will not hand this
                    // buffer back to the camera while it is being detected.
                    pendingFrameData = null
                }
                try {
                    // Detection runs outside the lock so new frames can keep arriving and
                    // replacing the pending one; any Throwable is logged so the loop keeps
                    // running.
                    detector?.receiveFrame(outputFrame)
                } catch (t: Throwable) {
                    Log.e(TAG, "Exception thrown from receiver.", t)
                } finally {
                    // The buffer always goes back to the camera, even when detection throws;
                    // otherwise the camera would run out of its four buffers.
                    camera?.addCallbackBuffer(data.array())
                }
            }
        }
    }

    companion object {
        private const val TAG = "CameraSource"
    }
}
