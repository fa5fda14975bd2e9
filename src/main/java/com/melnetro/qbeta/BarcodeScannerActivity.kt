/*
 * Runs a back-camera barcode scanner screen that returns scanned codes to its caller as an
 * activity result. createCameraSource connects a BarcodeDetector, through a MultiProcessor and
 * tracker factory, to the overlay. onResume starts it in the preview, onPause stops it and
 * onDestroy releases it. Codes arrive either from the tracker callback onBarcodeDetected or from a
 * confirmed tap resolved by onTap, and both pass the same filter into addBarcode. With the
 * "Single" extra set, the first code is returned under "Barcode" and the screen closes. Otherwise
 * codes collect in alBarcodes and a matching row list until saveBarcodes returns them under
 * "Barcodes".
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.melnetro.qbeta.scanner.BarcodeGraphic
import com.melnetro.qbeta.scanner.BarcodeGraphicTracker
import com.melnetro.qbeta.scanner.BarcodeTrackerFactory
import com.melnetro.qbeta.scanner.CameraSource
import com.melnetro.qbeta.scanner.CameraSourcePreview
import com.melnetro.qbeta.scanner.GraphicOverlay

import java.io.IOException

class BarcodeScannerActivity : BaseActivity(), BarcodeGraphicTracker.BarcodeUpdateListener {

    /**
     * Read from the "Single" intent extra in init. When true, the first accepted code ends the
     * screen, and onResume hides the list panel.
     */
    private var bSingle = false
    private var objCameraSource: CameraSource? = null
    private var objPreview: CameraSourcePreview? = null
    private var objGraphicOverlay: GraphicOverlay<BarcodeGraphic>? = null
    private var objGestureDetector: GestureDetector? = null
    private var objScaleGestureDetector: ScaleGestureDetector? = null
    /**
     * Accepted codes in the order they were added. Each index matches the row at the same index in
     * llBarcodes, which removeBarcode relies on to remove both together. It holds no duplicates
     * because addBarcode checks contains first.
     */
    private val alBarcodes = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_barcode_scanner)
        init()
    }

    /**
     * The overlay must be looked up before createCameraSource, because the tracker factory
     * receives objGraphicOverlay at that moment. Both detectors must exist before onTouchEvent,
     * which dereferences them with !!.
     */
    private fun init(){
        objPreview = findViewById(R.id.preview)
        objGraphicOverlay = findViewById(R.id.graphicOverlay)
        createCameraSource(autoFocus = true, useFlash = false)
        objGestureDetector = GestureDetector(this, CaptureGestureListener())
        objScaleGestureDetector = ScaleGestureDetector(this, ScaleListener())
        try {
            bSingle = intent.getBooleanExtra("Single", false)
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Both detectors see every event, since both calls run before the or-expression, so pinch and
     * tap tracking stay in step. The event counts as handled if either detector consumed it.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val bScale = objScaleGestureDetector!!.onTouchEvent(e)
        val bGesture = objGestureDetector!!.onTouchEvent(e)
        return bScale || bGesture || super.onTouchEvent(e)
    }

    /**
     * Builds the camera source but does not start it. The focus and flash modes are passed as null
     * when their flag is off; init asks for continuous autofocus and no torch.
     */
    private fun createCameraSource(autoFocus: Boolean, useFlash: Boolean) {
        val context: Context = applicationContext
        val barcodeDetector = BarcodeDetector.Builder(context).build()
        val barcodeFactory = BarcodeTrackerFactory(objGraphicOverlay, this)
        barcodeDetector.setProcessor(MultiProcessor.Builder(barcodeFactory).build())

        val builder = CameraSource.Builder(applicationContext, barcodeDetector)
            .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(1024, 768)
            .setRequestedFps(15.0f)

        val focusBuilder = builder.setFocusMode(if (autoFocus) Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE else null)
        objCameraSource = focusBuilder
            .setFlashMode(if (useFlash) Camera.Parameters.FLASH_MODE_TORCH else null)
            .build()
    }

    /**
     * Runs each time the screen comes back to the front, so the camera is restarted after every
     * onPause stop. In single mode the list panel is removed and the camera frame is stretched to
     * fill the parent.
     */
    override fun onResume() {
        super.onResume()
        if(Common.sUser == ""){
            finish()
        }
        startCameraSource()
        if(bSingle){
            this.findViewById<RelativeLayout>(R.id.rlBarcodes).visibility = View.GONE
            this.findViewById<FrameLayout>(R.id.flCamera).layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onPause() {
        super.onPause()
        if (objPreview != null) {
            objPreview!!.stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (objPreview != null) {
            objPreview!!.release()
        }
    }

    /**
     * On IOException the source is released and set to null, so later calls do nothing because no
     * new source is built afterwards.
     */
    private fun startCameraSource() {
        if (objCameraSource != null) {
            try {
                if (objPreview!= null) {
                    objPreview!!.start(objCameraSource, objGraphicOverlay)
                }
            } catch (e: IOException) {
                objCameraSource?.release()
                objCameraSource = null
            }
        }
    }

    /**
     * Subtracts the overlay's screen position from the tap and divides by its scale factors. For
     * example, a tap at raw (300, 500) on an overlay at (0, 100) with both factors 2 maps to (150,
     * 200). It then takes the first graphic whose box contains the point, or else the one whose
     * box centre is nearest. Returns true only when that code passes the filter and is passed to
     * addBarcode; any exception yields false.
     */
    private fun onTap(rawX: Float, rawY: Float): Boolean {
        var objBestBarcode: Barcode? = null
        val location = IntArray(2)
        try {
            objGraphicOverlay?.getLocationOnScreen(location)
            val x = (rawX - location[0]) / objGraphicOverlay!!.widthScaleFactor
            val y = (rawY - location[1])/ objGraphicOverlay!!.heightScaleFactor
            // Squared distances are compared, which ranks candidates the same as true distance
            // without a square root.
            var objBestDistance = Float.MAX_VALUE
            for (graphic in objGraphicOverlay!!.graphics) {
                val barcode: Barcode = graphic.barcode
                if (barcode.boundingBox.contains(x.toInt(), y.toInt())) {
                    objBestBarcode = barcode
                    break
                }
                val fDx = x - barcode.boundingBox.centerX()
                val fDy = y - barcode.boundingBox.centerY()
                val fDistance = fDx * fDx + fDy * fDy
                if (fDistance < objBestDistance) {
                    objBestBarcode = barcode
                    objBestDistance = fDistance
                }
            }

            if (objBestBarcode != null) {
                val sUrl = objBestBarcode.displayValue
                // Codes that start with "http" or are longer than 50 characters are rejected. A
                // 12-character product code, for example, passes.
                return if (!(sUrl.startsWith("http") || objBestBarcode.displayValue.length > 50)) {
                    addBarcode(objBestBarcode.displayValue)
                    true
                } else {
                    false
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
        return false
    }

    /**
     * Called by the tracker for each detected barcode, with no tap needed. Rejected codes are
     * dropped silently.
     */
    override fun onBarcodeDetected(objBestBarcode: Barcode) {
        val sUrl = objBestBarcode.displayValue
        if (!(sUrl.startsWith("http") || objBestBarcode.displayValue.length > 50)) {
            addBarcode(objBestBarcode.displayValue)
        }
    }

    /**
     * In single mode every call sets the result, beeps and finishes, with no duplicate check.
     * Otherwise a new code is stored at once, but its row is built inside a post to llBarcodes, so
     * the view work runs on the main thread whichever thread calls this.
     */
    private fun addBarcode(sBarcode: String?){
        if(bSingle){
            val returnIntent = Intent()
            returnIntent.putExtra("Barcode", sBarcode)
            setResult(RESULT_OK, returnIntent)
            try {
                val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP,150)
            } catch (e: Exception){
                e.printStackTrace()
            }

            finish()
        } else{
            if(!alBarcodes.contains(sBarcode)){
                try {
                    alBarcodes.add(sBarcode!!)
                    this.findViewById<LinearLayout>(R.id.llBarcodes).post {
                        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val llBarcodes = this.findViewById<LinearLayout>(R.id.llBarcodes)
                        val llBarcodeRow = inflater.inflate(R.layout.barcode_scanner_row, null) as LinearLayout
                        llBarcodeRow.findViewById<TextView>(R.id.tvBarcode).text = sBarcode
                        // The code is kept as the remove icon's content description so that
                        // removeBarcode can tell which entry to drop.
                        llBarcodeRow.findViewById<ImageView>(R.id.ivRemove).contentDescription = sBarcode
                        llBarcodes.addView(llBarcodeRow)
                        if (llBarcodes.childCount > 0){
                            this.findViewById<LinearLayout>(R.id.llFinish).visibility = View.VISIBLE
                        }
                        try {
                            val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP,150)
                        } catch (e: Exception){
                            e.printStackTrace()
                        }
                    }
                } catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Invoked from a row's remove icon. The index is read from alBarcodes before removal, so the
     * view at that same index is removed. The finish bar is hidden once no rows remain.
     */
    fun removeBarcode(v: View){
        val sBarcode = (v as ImageView).contentDescription.toString()
        if(alBarcodes.contains(sBarcode)){
            val iRow = alBarcodes.indexOf(sBarcode)
            alBarcodes.remove(sBarcode)
            val llBarcodes = this.findViewById<LinearLayout>(R.id.llBarcodes)
            llBarcodes.removeViewAt(iRow)
            try {
                val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP,150)
            } catch (e: Exception){
            }
            if(llBarcodes.childCount == 0){
                this.findViewById<LinearLayout>(R.id.llFinish).visibility = View.GONE
            }
        }
    }

    /**
     * Returns the whole list, possibly empty, under "Barcodes" and closes the screen.
     */
    fun saveBarcodes(v: View){
        val returnIntent = Intent()
        returnIntent.putExtra("Barcodes", alBarcodes)
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    /**
     * If onTap accepts no code, the default handler's result is returned instead.
     */
    inner class CaptureGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            return onTap(e.rawX, e.rawY) || super.onSingleTapConfirmed(e)
        }
    }

    /**
     * Zoom is applied once, when the pinch ends, using the detector's scale factor. onScaleBegin
     * returns true so the gesture is tracked, and onScale returns false so the factor keeps
     * accumulating from the start of the pinch.
     */
    inner class ScaleListener : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            return false
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            objCameraSource?.doZoom(detector.scaleFactor)
        }
    }
}
