/*
 * Lets an inspector record one weight sample for a style, colour and, for piece weight, a size,
 * and checks it against a range built from a standard value and percentage tolerances. onCreate
 * reads the sample's identity and standard from the intent and derives the minimum and maximum.
 * init fills the labels and then chooses between an editable mode, which reloads previously saved
 * files, and a read-only report mode, which looks the sample up in the report audit data. While
 * editing, a text watcher keeps sResult in step with the typed weight and the camera flow adds to
 * alPictures. saveData writes the weight JSON and the picture list under one shared file key, then
 * deletes the pictures removed on screen.
 */
package com.melnetro.qbeta

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.melnetro.qbeta.models.AuditData
import org.json.JSONObject
import java.io.File

/**
 * One weighed sample of a fabric (GSM) or piece weight row. The weight is checked against the
 * standard value with its lower and upper tolerance, taken as percentages of the value. The sample
 * goes to wc-data-<style>-<color>-<size>-<sample>.txt and its pictures to the wc-images- file of
 * the same name; WeightConformityActivity colours its badge from the saved Result.
 */
class WeightConformityDetailsActivity : BaseActivity() {
    /**
     * Set from the Report extra; init uses it to decide whether saved files or report data fill
     * the screen.
     */
    var isReport = false
    var tvAuditCode: TextView? = null
    var tvResult: TextView? = null
    var etWeight: EditText? = null
    var llPics: LinearLayout? = null
    /**
     * Stays an empty AuditData unless isReport is true, in which case onCreate replaces it with
     * the report data for the audit code.
     */
    var auditDataReport: AuditData = AuditData()
    private var sAuditCode = ""
    private var style = ""
    private var styleId = ""
    private var color = ""
    private var colorId = ""
    private var size = ""
    private var sizeId = ""
    private var unit = ""
    private var sample = ""
    private var isFabric = false
    private var fValue = 0f
    private var fLower = 0f
    private var fUpper = 0f
    /**
     * Both bounds of the passing range are inclusive; they are derived once in onCreate and used
     * by setWeightResult, the range label and saveData.
     */
    private var fMin = 0f
    private var fMax = 0f
    /**
     * Holds P, F or empty; an empty value blocks saveData, and it is recomputed whenever the
     * weight text changes.
     */
    var sResult = ""
    /**
     * Paths written to the images file on save; report mode never adds to this list.
     */
    private val alPictures = ArrayList<String>()
    /** Pictures taken off the list; their files are deleted when the screen is saved. */
    private val alRemoved = ArrayList<String>()

    private val CAMERA = 11112
    private val PERMISSION_REQUEST_CODE = 20186
    /**
     * The picture name is kept between takeImage and onActivityResult so the processed copy in the
     * audit folder gets the same name.
     */
    var sPicture = ""
    /**
     * Temporary camera output in the app's external pictures folder; it is deleted once the
     * processed copy has been saved.
     */
    var photoFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_weight_conformity_details)
        sAuditCode = intent.getStringExtra("AuditCode")!!
        style = intent.getStringExtra("Style") ?: ""
        styleId = intent.getStringExtra("StyleId") ?: ""
        color = intent.getStringExtra("Color") ?: ""
        colorId = intent.getStringExtra("ColorId") ?: ""
        size = intent.getStringExtra("Size") ?: ""
        sizeId = intent.getStringExtra("SizeId") ?: ""
        unit = intent.getStringExtra("Unit") ?: ""
        // A unit sent as the text null, in any letter case, is blanked so the labels don't show
        // that word.
        if (unit.equals("null", true)) unit = ""
        sample = intent.getStringExtra("Sample") ?: ""
        isFabric = intent.getBooleanExtra("Fabric", false)
        isReport = intent.getBooleanExtra("Report", false)
        // Tolerances and value arrive as text; a missing one ("null") counts as 0.
        fValue = Common.getFloat(intent.getStringExtra("Value"))
        fLower = Common.getFloat(intent.getStringExtra("LowerTolerance"))
        fUpper = Common.getFloat(intent.getStringExtra("UpperTolerance"))
        // Tolerances are percentages of the value: a value of 200 with lower 5 and upper 10 gives
        // a range of 190 to 220.
        fMin = fValue - fValue * fLower / 100
        fMax = fValue + fValue * fUpper / 100
        if (isReport) {
            auditDataReport = Common.getReportAuditData(context, sAuditCode)
        }
        init()
    }

    /**
     * Built from the ids rather than the display names, so reopening the same sample reads back
     * the same pair of data and images files.
     */
    private fun fileKey(): String {
        return "$styleId-$colorId-$sizeId-$sample.txt"
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvResult = findViewById(R.id.tvResult)
        etWeight = findViewById(R.id.etWeight)
        llPics = findViewById(R.id.llPics)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode
        findViewById<TextView>(R.id.tvStyle).text = style
        findViewById<TextView>(R.id.tvColor).text = color
        findViewById<TextView>(R.id.tvSize).text = size
        // Fabric weight has no size, so the size row is hidden; the report lookup likewise ignores
        // size for fabric.
        findViewById<View>(R.id.llSize).visibility = if (isFabric) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tvSample).text = sample
        findViewById<TextView>(R.id.tvType).text =
            if (isFabric) getString(R.string.fabricWeight) else getString(R.string.pieceWeight)
        findViewById<TextView>(R.id.tvStandard).text =
            "$fValue $unit (-$fLower% / +$fUpper%)"
        // Only the label and the saved MinWeight and MaxWeight are rounded; setWeightResult
        // compares against the unrounded bounds.
        findViewById<TextView>(R.id.tvRange).text = "${round(fMin)} - ${round(fMax)} $unit"
        // The watcher is attached before getData or setReportData sets the text, so loading a
        // weight also triggers a result computation.
        etWeight?.addTextChangedListener(WeightResultWatcher(this))
        findViewById<View>(R.id.ivCamera).setOnClickListener { takeImage() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveData() }
        if (isReport) {
            setReportData()
        } else {
            getData()
        }
    }

    /**
     * Locale.ENGLISH keeps a dot as the decimal separator on every device locale, so 190 is shown
     * and saved as 190.00.
     */
    private fun round(f: Float): String {
        return String.format(java.util.Locale.ENGLISH, "%.2f", f)
    }

    /**
     * Called by WeightResultWatcher on every change of the weight: P inside the tolerance range,
     * F outside it, nothing while the field is empty or not a number.
     */
    fun setWeightResult() {
        val sWeight = etWeight?.text.toString().trim()
        sResult = ""
        if (sWeight != "") {
            try {
                val weight = sWeight.toFloat()
                // Both ends pass: with a range of 190 to 220, the weights 190 and 220 pass and
                // 189.99 fails. Text such as a lone dot throws, which leaves sResult empty.
                sResult = if (weight >= fMin && weight <= fMax) "P" else "F"
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        showResult()
    }

    /**
     * The comparison ignores case, so a stored lowercase p or f also shows a badge; any other
     * value clears the text and the colour.
     */
    private fun showResult() {
        when {
            sResult.equals("P", true) -> {
                tvResult?.text = getString(R.string.passed)
                tvResult?.setBackgroundColor(Color.parseColor("#2CAC73"))
            }
            sResult.equals("F", true) -> {
                tvResult?.text = getString(R.string.failed)
                tvResult?.setBackgroundColor(Color.parseColor("#E15C4C"))
            }
            else -> {
                tvResult?.text = ""
                tvResult?.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    private fun getData() {
        val sData = Common.readAuditFile(context, sAuditCode, "wc-data-" + fileKey())
        // An empty read leaves the weight field and the result blank.
        if (sData != "") {
            try {
                val jo = JSONObject(sData)
                etWeight?.setText(jo.getString("Weight"))
                // This replaces the result the watcher just computed from setText with the saved
                // verdict, so the stored result is what is shown.
                sResult = jo.getString("Result")
                showResult()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val sImages = Common.readAuditFile(context, sAuditCode, "wc-images-" + fileKey())
        if (sImages != "") {
            try {
                val data = Gson().fromJson(sImages, AdditionalImagesActivity.ImagesData::class.java)
                // Entries without a path are skipped; loaded pictures can be removed again and are
                // kept for the next save.
                for (picture in data.pictures ?: ArrayList()) {
                    if (picture.picture != null) {
                        alPictures.add(picture.picture!!)
                        addPicture(picture.picture!!, true)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Report mode shows the matching sample of the report (same style, colour, size and sample)
     * read-only.
     */
    private fun setReportData() {
        etWeight?.isEnabled = false
        findViewById<View>(R.id.ivCamera).visibility = View.GONE
        findViewById<View>(R.id.btnSave).visibility = View.GONE
        val list = if (isFabric) auditDataReport.weightConformity?.fabricWeight
        else auditDataReport.weightConformity?.pieceWeight
        for (item in list ?: listOf()) {
            // Style, colour and size are compared ignoring case and the sample is compared as
            // text; only the first matching item is shown.
            if (item.style.equals(style, true) && item.color.equals(color, true)
                && (isFabric || item.size.equals(size, true)) && item.sample.toString() == sample
            ) {
                etWeight?.setText(item.value ?: "")
                sResult = item.result ?: ""
                showResult()
                for (picture in item.pictures ?: listOf()) {
                    // picture is preferred over image, and either one can be a URL, which
                    // addPicture loads remotely.
                    val url = picture.picture ?: picture.image
                    if (url != null) addPicture(url, false)
                }
                break
            }
        }
    }

    /**
     * Paths starting with http are loaded by Glide as URLs and all others as local files. Removing
     * a picture only drops its path and marks it for deletion, so the file stays on disk until
     * saveData succeeds, and leaving without saving keeps it.
     */
    private fun addPicture(path: String, canRemove: Boolean) {
        val view = LayoutInflater.from(this).inflate(R.layout.rv_item_packing, llPics, false) as LinearLayout
        val ivPacking = view.findViewById<ImageView>(R.id.ivPacking)
        if (path.startsWith("http", true)) Glide.with(this).load(path).into(ivPacking)
        else Glide.with(this).load(File(path)).into(ivPacking)
        view.findViewById<View>(R.id.tvCaption).visibility = View.GONE
        ivPacking.setOnClickListener {
            startActivity(Intent(context, PictureActivity::class.java).putExtra("Picture", path))
        }
        val ivRemove = view.findViewById<View>(R.id.ivRemove)
        if (!canRemove) ivRemove.visibility = View.GONE
        ivRemove.setOnClickListener {
            alPictures.remove(path)
            llPics?.removeView(view)
            alRemoved.add(path)
            Common.showToast(context, getString(R.string.imageRemoved))
        }
        llPics?.addView(view)
    }

    private fun saveData() {
        // A weight that isn't a number leaves sResult empty, so this check rejects it too.
        if (etWeight?.text.toString().trim() == "" || sResult == "") {
            Common.showToast(context, getString(R.string.enterWeightFirst))
            return
        }
        val dateTime = Common.getDateTime()
        val userId = Common.getLoginData(context).data?.loginData?.user?.id.toString()
        try {
            val jo = JSONObject()
            jo.put("User", userId)
            jo.put("AuditCode", sAuditCode)
            jo.put("DateTime", dateTime)
            jo.put("Type", if (isFabric) "Fabric" else "Piece")
            jo.put("Style", style)
            jo.put("StyleId", styleId)
            jo.put("Color", color)
            jo.put("ColorId", colorId)
            jo.put("Size", size)
            jo.put("SizeId", sizeId)
            jo.put("Sample", sample)
            jo.put("Value", fValue.toString())
            jo.put("LowerTolerance", fLower.toString())
            jo.put("UpperTolerance", fUpper.toString())
            jo.put("MinWeight", round(fMin))
            jo.put("MaxWeight", round(fMax))
            jo.put("Unit", unit)
            jo.put("Weight", etWeight?.text.toString().trim())
            jo.put("Result", sResult)
            // If the data file can't be written, nothing else is saved, the screen stays open and
            // removed pictures stay on disk.
            if (!Common.writeAuditFile(context, jo.toString(), sAuditCode, "wc-data-" + fileKey(), true, true, true))
                return
            // The pictures are queued for save-weight-file.php with the ids of their sample.
            if (alPictures.isEmpty()) {
                // With no pictures left, the old images file is deleted rather than written empty.
                Common.deleteAuditFile(context, sAuditCode, "wc-images-" + fileKey())
            } else {
                val data = AdditionalImagesActivity.ImagesData()
                data.auditCode = sAuditCode
                data.user = userId
                data.dateTime = dateTime
                data.type = if (isFabric) "Fabric" else "Piece"
                // The style, colour and size fields of the images file carry ids, not the display
                // names that the data file also stores.
                data.style = styleId
                data.color = colorId
                data.size = sizeId
                data.sample = sample
                data.pictures = ArrayList()
                for (path in alPictures) {
                    val picture = AdditionalImagesActivity.Picture()
                    picture.picture = path
                    picture.caption = ""
                    picture.dateTime = dateTime
                    data.pictures!!.add(picture)
                }
                Common.writeAuditFile(context, Gson().toJson(data), sAuditCode, "wc-images-" + fileKey(), true, true, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Removed files are deleted only after the writes above, so an early return or an
        // exception keeps them.
        for (path in alRemoved) {
            val file = File(path)
            if (file.exists()) file.delete()
        }
        Common.showToast(context, getString(R.string.dataSavedSuccessfully))
        finish()
    }

    fun takeImage() {
        // Without camera permission, the permission is requested and onRequestPermissionsResult
        // calls this method again once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE)
            return
        }
        // The name combines the current time with the audit's image serial number.
        sPicture = System.currentTimeMillis().toString() + "_" +
                Common.getImageSerialNo(context, sAuditCode) + ".jpg"
        val dir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), Common.APP_DIR)
        dir.mkdirs()
        photoFile = File(dir, sPicture)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(this, "com.melnetro.qbeta.fileprovider", photoFile!!)
        )
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivityForResult(intent, CAMERA)
        } catch (e: Exception) {
            // This is reached when no app can handle the capture intent.
            Common.showToast(context, getString(R.string.noCam))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CAMERA && resultCode == RESULT_OK) {
            try {
                // A failed save leaves the temporary file in place and adds no picture; any
                // exception, including a null bitmap, is only logged.
                val bitmap = Common.rotateBitmapOrientation(photoFile?.absolutePath)!!
                val file = File(Common.getAuditDir(this, sAuditCode, true), sPicture)
                if (Common.saveBitmap(bitmap, file)) {
                    // The resized image overwrites the saved copy in place.
                    Common.resizeImage(file, file, Common.MISC_IMG_MAX_SIZE)
                    Common.setImageSerialNo(context, sAuditCode, sPicture)
                    photoFile?.delete()
                    alPictures.add(file.absolutePath)
                    addPicture(file.absolutePath, true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result is checked because only the camera permission is requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                takeImage()
            else
                Common.showToast(context, getString(R.string.permDenied))
        }
    }
}
