/*
 * Shows one defect's picture and details. On a fresh start it reads the audit code, image
 * reference, defect type, code, area and sample number from the intent and stores them in the
 * SaveData view model. On every creation it copies them back into fields, so a recreated activity
 * keeps its values. init binds the views, then setAvailableData fills them. An image starting with
 * "http" is loaded remotely into the zoomable PhotoView behind a progress box; any other value is
 * treated as a file name inside the audit directory.
 */
package com.melnetro.qbeta

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.github.chrisbanes.photoview.PhotoView
import com.melnetro.qbeta.Common.Companion.getAuditDir
import com.melnetro.qbeta.Common.Companion.showToast
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.SaveData
import java.io.File

class DefectImageDetailActivity : BaseActivity() {
    var ivDefect: ImageView? = null
    var tvDefectType: TextView? = null
    var tvDefectCode: TextView? = null
    var tvDefectArea: TextView? = null
    var tvSampleNo: TextView? = null
    var sAuditDir = ""
    var fAuditDir: File? = null
    var sAuditCode = ""
    var pbLoading = ProgressBox()
    val saveData: SaveData by viewModels()

    // region SaveInstanceData
    var image = ""
    var type = ""
    var code = ""
    var area = ""
    var sampleNo = ""
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_defect_image_detail)

        // Extras are read only on a fresh start, because after recreation the view model still
        // holds them; clear() runs before the new values are written, and each !! throws if that
        // extra is absent.
        if (savedInstanceState == null) {
            saveData.clear()
            sAuditCode = intent.getStringExtra("AuditCode")!!
            image = intent.getStringExtra("Image")!!
            type = intent.getStringExtra("DefectType")!!
            code = intent.getStringExtra("DefectCode")!!
            area = intent.getStringExtra("DefectArea")!!
            sampleNo = intent.getStringExtra("SampleNo")!!
            saveData.auditCode = sAuditCode
            saveData.image = image
            saveData.defectType = type
            saveData.defectCode = code
            saveData.defectArea = area
            saveData.sampleNo = sampleNo
        }
        // region SaveInstanceData
        restoreData()
        // endregion

        init()
    }

    // region SaveInstanceData
    private fun restoreData() {
        // This runs on every creation, so the fields always come from the view model, whether it
        // was just filled from the intent or kept across recreation.
        sAuditCode = saveData.auditCode
        image = saveData.image
        type = saveData.defectType
        code = saveData.defectCode
        area = saveData.defectArea
        sampleNo = saveData.sampleNo
    }
    // endregion

    private fun setAvailableData() {
        // Any exception in the steps below is printed and the remaining steps are skipped.
        try {
            // An empty image or the placeholder logo means there is no defect picture
            if (!image.equals("", ignoreCase = true) && !image.equals("http://images.example/brands/png/brand-logo.jpg", ignoreCase = true)
            ) {
                val url = image
                Glide.with(this@DefectImageDetailActivity).load(url).into(ivDefect!!)
            } else {
                findViewById<View>(R.id.tvNoImage).visibility = View.VISIBLE
            }

            // Each value gets a leading space, so a type of "Scratch" shows as " Scratch".
            tvDefectType?.text = " $type"
            tvDefectCode?.text = " $code"
            tvDefectArea?.text = " $area"
            tvSampleNo?.text = " $sampleNo"

            // Local images are resolved inside this directory; the !! throws if getAuditDir
            // returns null, and the catch below handles that.
            sAuditDir = getAuditDir(applicationContext, sAuditCode, false)!!
            fAuditDir = File(sAuditDir)

            val photoView = findViewById<PhotoView>(R.id.photoView)
            if (image.startsWith("http")) {
                // The progress box stays up until one of the listener callbacks dismisses it.
                pbLoading.show(context)
                Glide.with(this@DefectImageDetailActivity)
                    .load(image)
                    .listener(object : RequestListener<Drawable?> {
                        override fun onLoadFailed(e: GlideException?, model: Any, target: com.bumptech.glide.request.target.Target<Drawable?>, isFirstResource: Boolean): Boolean {
                            // The dismiss and hide calls are wrapped so that a failure there
                            // cannot stop the toast and finish() that follow.
                            try {
                                pbLoading.dialog.dismiss()
                                pbLoading.dialog.hide()
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                            showToast(context, getString(R.string.errorLoadingImage))
                            finish()
                            // Returning false leaves the normal failure handling to Glide after
                            // the screen has been closed.
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any, target: com.bumptech.glide.request.target.Target<Drawable?>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            try {
                                pbLoading.dialog.dismiss()
                                pbLoading.dialog.hide()
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                            // Returning false lets Glide set the drawable on photoView itself.
                            return false
                        }
                    })
                    .into(photoView as ImageView)
            } else {
                val file = File(fAuditDir, image)
                // A missing local file leaves photoView empty and shows no message.
                if (file.exists()) {
                    Glide.with(this@DefectImageDetailActivity).load(file).into(photoView as ImageView)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun init() {
        // The views must be bound before setAvailableData, which writes to them.
        ivDefect = findViewById(R.id.ivDefect)
        ivReports = findViewById(R.id.ivReports)
        tvDefectType = findViewById(R.id.tvDefectType)
        tvDefectCode = findViewById(R.id.tvDefectCode)
        tvDefectArea = findViewById(R.id.tvDefectArea)
        tvSampleNo = findViewById(R.id.tvSampleNo)

        setAvailableData()
    }
}
