/*
 * Edits one carton's assortment record. onCreate takes the audit code and carton key, init fills
 * both spinners from the logged-in user's quonda lists, and getData then restores any saved record
 * and pictures into those views, so init must run first. alPictures mirrors the rows in llPics,
 * and alRemoved collects paths taken off them. saveData writes the record, rewrites or deletes the
 * image list from alPictures, and deletes removed files only once the try block completes. Camera
 * capture runs through takeImage, onRequestPermissionsResult and onActivityResult, which share
 * sPicture and photoFile between launch and result.
 */
package com.melnetro.qbeta

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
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
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Reports
import org.json.JSONObject
import java.io.File

/**
 * One wrongly assorted carton: country block, assortment defect, number of defects, comments and
 * pictures. The carton key (CartonIndex) names assort-data-<key>.txt and assort-images-<key>.txt,
 * which AssortmentActivity lists as cards.
 */
class AssortmentDetailsActivity : BaseActivity() {
    var tvAuditCode: TextView? = null
    var spnrCountryBlock: Spinner? = null
    var spnrDefect: Spinner? = null
    var etNoOfDefects: EditText? = null
    var etComments: EditText? = null
    var llPics: LinearLayout? = null
    private var sAuditCode = ""
    private var cartonIndex = ""
    /**
     * Paths currently shown, in display order; saveData writes exactly these into the image list.
     */
    private val alPictures = ArrayList<String>()
    /** Pictures taken off the list; their files are deleted when the screen is saved. */
    private val alRemoved = ArrayList<String>()

    /**
     * Request codes that route the camera result and the permission answer back to the matching
     * handlers below.
     */
    private val CAMERA = 11112
    private val PERMISSION_REQUEST_CODE = 20186
    /**
     * File name of the photo being taken. It is set in takeImage and reused in onActivityResult as
     * the name of the copy in the audit folder.
     */
    var sPicture = ""
    /**
     * Camera output in the app's external Pictures folder; it is deleted once the copy is saved.
     */
    var photoFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_assortment_details)
        sAuditCode = intent.getStringExtra("AuditCode")!!
        // Both extras are required, and the !! throws when either is missing.
        cartonIndex = intent.getStringExtra("CartonIndex")!!
        init()
        getData()
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        spnrCountryBlock = findViewById(R.id.spnrCountryBlock)
        spnrDefect = findViewById(R.id.spnrDefect)
        etNoOfDefects = findViewById(R.id.etNoOfDefects)
        etComments = findViewById(R.id.etComments)
        llPics = findViewById(R.id.llPics)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode
        findViewById<TextView>(R.id.tvCarton).text =
            getString(R.string.carton) + " # " + (intent.getStringExtra("CartonLabel") ?: "")
        // A failed login-data read leaves quonda null, so both spinners hold only their prompt
        // entries.
        val quonda = try {
            Common.getLoginData(context).data?.loginData?.quonda
        } catch (e: Exception) {
            null
        }
        spnrCountryBlock?.adapter = adapterOf(quonda?.countryBlocks, getString(R.string.selectCountryBlock))
        spnrDefect?.adapter = adapterOf(quonda?.assortmentDefects, getString(R.string.selectDefect))
        findViewById<View>(R.id.ivCamera).setOnClickListener { takeImage() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveData() }
    }

    /**
     * The first entry has an empty key, which saveData treats as nothing chosen; item ids become
     * keys through toString.
     */
    private fun adapterOf(list: List<Reports>?, prompt: String): ArrayAdapter<KeyValue> {
        val adapter = ArrayAdapter<KeyValue>(this, R.layout.spinner_light)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        adapter.add(KeyValue("", prompt))
        for (item in list ?: listOf()) adapter.add(KeyValue(item.id.toString(), item.name))
        return adapter
    }

    /**
     * Selects the first entry whose key matches, ignoring case; an unknown or empty key leaves the
     * prompt selected.
     */
    private fun select(spinner: Spinner?, key: String) {
        if (spinner == null) return
        for (i in 0 until spinner.count) {
            if ((spinner.getItemAtPosition(i) as KeyValue).key.equals(key, true)) {
                spinner.setSelection(i)
                break
            }
        }
    }

    private fun getData() {
        val sData = Common.readAuditFile(context, sAuditCode, "assort-data-$cartonIndex.txt")
        if (sData != "") {
            try {
                // getString throws when a field is missing, so restoring stops at that field while
                // the fields set before it stay filled.
                val jo = JSONObject(sData)
                select(spnrCountryBlock, jo.getString("CountryBlock"))
                select(spnrDefect, jo.getString("Defect"))
                etNoOfDefects?.setText(jo.getString("NoOfDefects"))
                etComments?.setText(jo.getString("Comments"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val sImages = Common.readAuditFile(context, sAuditCode, "assort-images-$cartonIndex.txt")
        if (sImages != "") {
            try {
                // Only each picture's path is kept; captions and dates in the file are rebuilt on
                // save.
                val data = Gson().fromJson(sImages, AdditionalImagesActivity.ImagesData::class.java)
                for (picture in data.pictures ?: ArrayList()) {
                    if (picture.picture != null) {
                        alPictures.add(picture.picture!!)
                        addPicture(picture.picture!!)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun addPicture(path: String) {
        // The packing row layout is reused with its caption hidden; attachToRoot is false, so the
        // row is added explicitly at the end.
        val view = LayoutInflater.from(this).inflate(R.layout.rv_item_packing, llPics, false) as LinearLayout
        val ivPacking = view.findViewById<ImageView>(R.id.ivPacking)
        Glide.with(this).load(File(path)).into(ivPacking)
        view.findViewById<View>(R.id.tvCaption).visibility = View.GONE
        ivPacking.setOnClickListener {
            startActivity(Intent(context, PictureActivity::class.java).putExtra("Picture", path))
        }
        // Removal only updates the list and views. The file stays on disk until a successful save,
        // so leaving without saving keeps it.
        view.findViewById<View>(R.id.ivRemove).setOnClickListener {
            alPictures.remove(path)
            llPics?.removeView(view)
            alRemoved.add(path)
            Common.showToast(context, getString(R.string.imageRemoved))
        }
        llPics?.addView(view)
    }

    private fun saveData() {
        // Country block is optional; an unselected spinner yields an empty key, which is saved as
        // is.
        val countryBlock = (spnrCountryBlock?.selectedItem as KeyValue?)?.key ?: ""
        val defect = (spnrDefect?.selectedItem as KeyValue?)?.key ?: ""
        val noOfDefects = etNoOfDefects?.text.toString().trim()
        // Defect and defect count are required. The count is only checked for being non-empty, not
        // for being a number.
        if (defect == "") {
            Common.showToast(context, getString(R.string.selectDefect))
            return
        }
        if (noOfDefects == "") {
            Common.showToast(context, getString(R.string.enterNoOfDefects))
            return
        }
        val dateTime = Common.getDateTime()
        val userId = Common.getLoginData(context).data?.loginData?.user?.id.toString()
        try {
            val jo = JSONObject()
            jo.put("User", userId)
            jo.put("AuditCode", sAuditCode)
            jo.put("DateTime", dateTime)
            jo.put("CartonIndex", cartonIndex)
            jo.put("CountryBlock", countryBlock)
            jo.put("Defect", defect)
            jo.put("NoOfDefects", noOfDefects)
            jo.put("Comments", etComments?.text.toString())
            // A failed data write returns before the image list or removed files are touched.
            if (!Common.writeAuditFile(context, jo.toString(), sAuditCode, "assort-data-$cartonIndex.txt", true, true, true))
                return
            // The carton's pictures are uploaded one by one with the carton key as Id.
            if (alPictures.isEmpty()) {
                // With no pictures left, the list file is deleted rather than written empty.
                Common.deleteAuditFile(context, sAuditCode, "assort-images-$cartonIndex.txt")
            } else {
                val data = AdditionalImagesActivity.ImagesData()
                data.auditCode = sAuditCode
                data.user = userId
                data.dateTime = dateTime
                data.type = "Assortment"
                data.id = cartonIndex
                data.pictures = ArrayList()
                // Every picture gets an empty caption and this save's time, replacing whatever the
                // file held for it.
                for (path in alPictures) {
                    val picture = AdditionalImagesActivity.Picture()
                    picture.picture = path
                    picture.caption = ""
                    picture.dateTime = dateTime
                    data.pictures!!.add(picture)
                }
                Common.writeAuditFile(context, Gson().toJson(data), sAuditCode, "assort-images-$cartonIndex.txt", true, true, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Reached only when the try block did not return, so a failed record write keeps removed
        // files on disk.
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
        // The name joins the current time in milliseconds with the audit's image serial number, as
        // <millis>_<serial>.jpg.
        sPicture = System.currentTimeMillis().toString() + "_" +
                Common.getImageSerialNo(context, sAuditCode) + ".jpg"
        // The camera writes into this Pictures subfolder through the FileProvider URI; the kept
        // copy goes to the audit folder in onActivityResult.
        val dir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), Common.APP_DIR)
        dir.mkdirs()
        photoFile = File(dir, sPicture)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(this, "com.melnetro.qbeta.fileprovider", photoFile!!)
        )
        // These flags let the camera app read and write the URI it is handed.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            // Starting throws when no app handles image capture, and the user then sees the noCam
            // toast.
            startActivityForResult(intent, CAMERA)
        } catch (e: Exception) {
            Common.showToast(context, getString(R.string.noCam))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture returns a code other than RESULT_OK and adds nothing.
        if (requestCode == CAMERA && resultCode == RESULT_OK) {
            try {
                // The photo is rotated by its orientation, saved under the same name in the audit
                // folder and shrunk in place to MISC_IMG_MAX_SIZE. The serial is stored and the
                // temp file deleted only when that save succeeds.
                val bitmap = Common.rotateBitmapOrientation(photoFile?.absolutePath)!!
                val file = File(Common.getAuditDir(this, sAuditCode, true), sPicture)
                if (Common.saveBitmap(bitmap, file)) {
                    Common.resizeImage(file, file, Common.MISC_IMG_MAX_SIZE)
                    Common.setImageSerialNo(context, sAuditCode, sPicture)
                    photoFile?.delete()
                    alPictures.add(file.absolutePath)
                    addPicture(file.absolutePath)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // A grant retries the capture. An empty result array, as when the request is
            // interrupted, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                takeImage()
            else
                Common.showToast(context, getString(R.string.permDenied))
        }
    }
}
