/*
 * Builds one row per EAN position, grades each row's typed EAN against the expected code as it is
 * typed, and saves the rows and pictures as two audit files. onCreate reads the style, size, EAN,
 * index and the JSON position and caption lists. init then creates the rows before getData
 * (editing) or setReportData (read-only report) fills them, since both find rows by their position
 * text. alPictures and alRemoved track the picture strip for saving and deletion, and takeImage
 * and onActivityResult share sPicture and photoFile across the camera round trip.
 */
package com.melnetro.qbeta

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.NameId
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * EAN check of one style/size row: the EAN actually found at each configured position is compared
 * with the expected one. Saved to ean-data-<style>-<size>-<index>.txt ("EanCodes" rows with a
 * Result each) and pictures to the ean-images- file of the same name.
 */
class EANCodeDetailsActivity : BaseActivity() {
    /**
     * When true, the screen only shows report data: camera and save are hidden and the row inputs
     * are disabled.
     */
    var isReport = false
    var tvAuditCode: TextView? = null
    var llCodes: LinearLayout? = null
    var llPics: LinearLayout? = null
    /**
     * Loaded only in report mode; otherwise it stays empty.
     */
    var auditDataReport: AuditData = AuditData()
    private var sAuditCode = ""
    private var style = ""
    private var styleId = ""
    private var size = ""
    private var sizeId = ""
    private var ean = ""
    private var index = ""
    /**
     * Position names give the rows; an empty list yields one unnamed row.
     */
    private var alPositions: List<NameId> = ArrayList()
    /**
     * Caption choices offered in every row; an empty list hides each row's caption spinner.
     */
    private var alCaptions: List<NameId> = ArrayList()
    private val alPictures = ArrayList<String>()
    /** Pictures taken off the list; their files are deleted when the screen is saved. */
    private val alRemoved = ArrayList<String>()

    private val CAMERA = 11112
    private val PERMISSION_REQUEST_CODE = 20186
    var sPicture = ""
    var photoFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_eancode_details)
        // AuditCode is required and the !! throws without it.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        style = intent.getStringExtra("Style") ?: ""
        styleId = intent.getStringExtra("StyleId") ?: ""
        size = intent.getStringExtra("Size") ?: ""
        sizeId = intent.getStringExtra("SizeId") ?: ""
        ean = intent.getStringExtra("Ean") ?: ""
        index = intent.getStringExtra("Index") ?: ""
        isReport = intent.getBooleanExtra("Report", false)
        // Positions and captions come as the JSON of the audit's eanCodes lists ("null" when
        // absent).
        val listType = object : TypeToken<List<NameId>>() {}.type
        try {
            // A null parse result, from a missing extra or the text null, becomes an empty list;
            // malformed JSON is caught and leaves the initial empty list.
            alPositions = Gson().fromJson<List<NameId>>(intent.getStringExtra("Position"), listType) ?: ArrayList()
            alCaptions = Gson().fromJson<List<NameId>>(intent.getStringExtra("Caption"), listType) ?: ArrayList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (isReport) {
            auditDataReport = Common.getReportAuditData(context, sAuditCode)
        }
        init()
    }

    private fun fileKey(): String {
        // Key shared by the data and image files. Style id 12, size id 4 and index 2 give
        // 12-4-2.txt, so each indexed style/size row has its own pair of files.
        return "$styleId-$sizeId-$index.txt"
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llCodes = findViewById(R.id.llCodes)
        llPics = findViewById(R.id.llPics)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode
        findViewById<TextView>(R.id.tvStyle).text = style
        findViewById<TextView>(R.id.tvSize).text = size
        findViewById<TextView>(R.id.tvEAN).text = ean
        // One row per configured position; without positions a single row is checked.
        if (alPositions.isEmpty()) {
            addCode("")
        } else {
            // A null position name gives an unnamed row, which then matches saved codes whose
            // position is empty.
            for (position in alPositions) addCode(position.name ?: "")
        }
        findViewById<View>(R.id.ivCamera).setOnClickListener { takeImage() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveData() }
        if (isReport) setReportData() else getData()
    }

    private fun addCode(position: String) {
        val row = LayoutInflater.from(this).inflate(R.layout.ean_code_details_model, llCodes, false) as LinearLayout
        row.findViewById<TextView>(R.id.tvPosition).text = position
        // An unnamed row hides its label but keeps the empty text, which getData and saveData
        // still use.
        row.findViewById<View>(R.id.tvPosition).visibility = if (position == "") View.GONE else View.VISIBLE
        val aaCaption = ArrayAdapter<KeyValue>(this, R.layout.spinner_light)
        aaCaption.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        aaCaption.add(KeyValue("", getString(R.string.selectCaption)))
        for (caption in alCaptions) aaCaption.add(KeyValue(caption.id.toString(), caption.name ?: ""))
        val spnrCaption = row.findViewById<Spinner>(R.id.spnrCaption)
        spnrCaption.adapter = aaCaption
        // The spinner is only hidden, so saveData still reads its selection, the prompt with its
        // empty key.
        spnrCaption.visibility = if (alCaptions.isEmpty()) View.GONE else View.VISIBLE
        val etActualEan = row.findViewById<EditText>(R.id.etActualEan)
        val tvResult = row.findViewById<TextView>(R.id.tvResult)
        // The grade is recomputed on every edit, so text loaded through setRow also gets its grade
        // shown.
        etActualEan.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                showResult(tvResult, resultOf(s.toString()))
            }
        })
        llCodes?.addView(row)
    }

    /**
     * P when the found EAN equals the expected one (spaces ignored), F otherwise, "" when empty.
     */
    private fun resultOf(actual: String): String {
        val sActual = actual.trim()
        if (sActual == "") return ""
        // With expected 12345, a found value of " 12345 " gives P, 12346 gives F and blank gives
        // an empty result.
        return if (sActual.equals(ean.trim(), true)) "P" else "F"
    }

    private fun showResult(tvResult: TextView, result: String) {
        // The grade letter is kept as the content description, while the text shows the localized
        // word.
        tvResult.contentDescription = result
        when (result) {
            "P" -> {
                tvResult.text = getString(R.string.passed)
                tvResult.setBackgroundColor(Color.parseColor("#2CAC73"))
            }
            "F" -> {
                tvResult.text = getString(R.string.failed)
                tvResult.setBackgroundColor(Color.parseColor("#E15C4C"))
            }
            else -> {
                tvResult.text = ""
                tvResult.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    private fun setRow(row: View, actual: String, caption: String?, result: String?) {
        row.findViewById<EditText>(R.id.etActualEan).setText(actual)
        val spnrCaption = row.findViewById<Spinner>(R.id.spnrCaption)
        for (i in 0 until spnrCaption.count) {
            // Captions are matched by display name rather than id, because saveData stores the
            // name; no match leaves the prompt selected.
            if ((spnrCaption.getItemAtPosition(i) as KeyValue).value.equals(caption ?: "", true)) {
                spnrCaption.setSelection(i)
                break
            }
        }
        // Runs after setText, so a stored result replaces the grade the text watcher just
        // computed; with null the computed grade stays.
        if (result != null) showResult(row.findViewById(R.id.tvResult), result)
    }

    /**
     * Rows are matched to saved codes by position name.
     */
    private fun getData() {
        val sData = Common.readAuditFile(context, sAuditCode, "ean-data-" + fileKey())
        if (sData != "") {
            try {
                // Each saved code fills every row with the same position text, ignoring case, so
                // rows sharing a position name all receive that code.
                val array = JSONArray(JSONObject(sData).getString("EanCodes"))
                for (i in 0 until array.length()) {
                    val jo = array.getJSONObject(i)
                    for (r in 0 until llCodes!!.childCount) {
                        val row = llCodes!!.getChildAt(r)
                        if (row.findViewById<TextView>(R.id.tvPosition).text.toString()
                                .equals(jo.getString("Position"), true)
                        ) {
                            // No stored result is passed, so the grade freshly computed from the
                            // text is shown.
                            setRow(row, jo.getString("ActualEan"), jo.getString("Caption"), null)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val sImages = Common.readAuditFile(context, sAuditCode, "ean-images-" + fileKey())
        if (sImages != "") {
            try {
                val data = Gson().fromJson(sImages, AdditionalImagesActivity.ImagesData::class.java)
                for (picture in data.pictures ?: ArrayList()) {
                    if (picture.picture != null) {
                        alPictures.add(picture.picture!!)
                        // Saved pictures stay removable, unlike the ones shown in report mode.
                        addPicture(picture.picture!!, true)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setReportData() {
        findViewById<View>(R.id.ivCamera).visibility = View.GONE
        findViewById<View>(R.id.btnSave).visibility = View.GONE
        for (item in auditDataReport.eanCodes?.details ?: listOf()) {
            // Only report details for this exact style, size and EAN, compared as text ignoring
            // case, are used.
            if (!(item.style.equals(style, true) && item.size.equals(size, true) && item.ean.equals(ean, true))) continue
            for (code in item.codes ?: listOf()) {
                for (r in 0 until llCodes!!.childCount) {
                    val row = llCodes!!.getChildAt(r)
                    if (row.findViewById<TextView>(R.id.tvPosition).text.toString().equals(code.position ?: "", true)) {
                        setRow(row, code.actualEan ?: "", code.caption, code.result ?: "")
                    }
                }
                for (picture in code.pictures ?: listOf()) {
                    // A remote url is preferred over the local path; addPicture loads http paths
                    // by URL and the rest as files.
                    val url = picture.url ?: picture.picture
                    if (url != null) addPicture(url, false)
                }
            }
        }
        // Every row is disabled, filled or not, so the report cannot be edited.
        for (r in 0 until llCodes!!.childCount) {
            val row = llCodes!!.getChildAt(r)
            row.findViewById<View>(R.id.etActualEan).isEnabled = false
            row.findViewById<View>(R.id.spnrCaption).isEnabled = false
        }
    }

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
        // Report pictures keep the listener but hide the button, so they cannot be removed.
        if (!canRemove) ivRemove.visibility = View.GONE
        ivRemove.setOnClickListener {
            alPictures.remove(path)
            llPics?.removeView(view)
            alRemoved.add(path)
            Common.showToast(context, getString(R.string.imageRemoved))
        }
        llPics?.addView(view)
    }

    /**
     * Every row needs the EAN found there before saving.
     */
    private fun saveData() {
        val dateTime = Common.getDateTime()
        val userId = Common.getLoginData(context).data?.loginData?.user?.id.toString()
        try {
            val jaCodes = JSONArray()
            for (r in 0 until llCodes!!.childCount) {
                val row = llCodes!!.getChildAt(r)
                val actual = row.findViewById<EditText>(R.id.etActualEan).text.toString().trim()
                // The check stops at the first empty row, before anything is written, so a partial
                // set is never saved.
                if (actual == "") {
                    Common.showToast(context, getString(R.string.enterEanCodeFirst))
                    return
                }
                val caption = row.findViewById<Spinner>(R.id.spnrCaption).selectedItem as KeyValue?
                val jo = JSONObject()
                // Index is the 1-based row order; the third position row gets 3.
                jo.put("Index", (r + 1).toString())
                jo.put("Position", row.findViewById<TextView>(R.id.tvPosition).text.toString())
                // The prompt, including a hidden spinner's, saves an empty caption; otherwise the
                // caption's name is stored, not its id.
                jo.put("Caption", if (caption == null || caption.key == "") "" else caption.value)
                jo.put("ExpEan", ean)
                jo.put("ActualEan", actual)
                // The result is recomputed from the trimmed text rather than read from the row's
                // view.
                jo.put("Result", resultOf(actual))
                jaCodes.put(jo)
            }
            val joData = JSONObject()
            joData.put("User", userId)
            joData.put("AuditCode", sAuditCode)
            joData.put("DateTime", dateTime)
            joData.put("Style", style)
            joData.put("StyleId", styleId)
            joData.put("Size", size)
            joData.put("SizeId", sizeId)
            joData.put("Ean", ean)
            joData.put("EanCodes", jaCodes)
            // A failed write returns before the image file or removed files are touched.
            if (!Common.writeAuditFile(context, joData.toString(), sAuditCode, "ean-data-" + fileKey(), true, true, true))
                return
            // The pictures are queued for save-ean-file.php with the row's style, size and EAN.
            if (alPictures.isEmpty()) {
                // With no pictures, the image file is deleted rather than written empty.
                Common.deleteAuditFile(context, sAuditCode, "ean-images-" + fileKey())
            } else {
                val data = AdditionalImagesActivity.ImagesData()
                data.auditCode = sAuditCode
                data.user = userId
                data.dateTime = dateTime
                data.type = "EAN"
                data.style = styleId
                data.size = sizeId
                data.ean = ean
                data.pictures = ArrayList()
                for (path in alPictures) {
                    val picture = AdditionalImagesActivity.Picture()
                    picture.picture = path
                    picture.caption = ""
                    picture.dateTime = dateTime
                    data.pictures!!.add(picture)
                }
                Common.writeAuditFile(context, Gson().toJson(data), sAuditCode, "ean-images-" + fileKey(), true, true, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Reached only when the try block did not return, so a failed save keeps removed files on
        // disk.
        for (path in alRemoved) {
            val file = File(path)
            if (file.exists()) file.delete()
        }
        Common.showToast(context, getString(R.string.dataSavedSuccessfully))
        finish()
    }

    fun takeImage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE)
            return
        }
        // The name is the current milliseconds, an underscore and the audit's image serial number.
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
            // Starting throws when no camera app handles the intent, and then only the noCam toast
            // is shown.
            startActivityForResult(intent, CAMERA)
        } catch (e: Exception) {
            Common.showToast(context, getString(R.string.noCam))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CAMERA && resultCode == RESULT_OK) {
            try {
                // The photo is rotated by its orientation, copied under the same name into the
                // audit folder and shrunk in place. The serial is stored and the temp file deleted
                // only when the copy saved.
                val bitmap = Common.rotateBitmapOrientation(photoFile?.absolutePath)!!
                val file = File(Common.getAuditDir(this, sAuditCode, true), sPicture)
                if (Common.saveBitmap(bitmap, file)) {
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
            // A grant retries the capture; an empty result array counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                takeImage()
            else
                Common.showToast(context, getString(R.string.permDenied))
        }
    }
}
