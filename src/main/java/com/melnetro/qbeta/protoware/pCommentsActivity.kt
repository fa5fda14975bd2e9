/*
 * Lets the auditor edit this section's pictures and comments and writes them back to the audit
 * folder through Common. onCreate loads the saved picture names into sFront and sBack and the
 * comment texts into the fields. A tap on a picture starts the camera, and onActivityResult copies
 * the shot into the audit folder and switches sFront or sBack to it. Nothing is recorded until
 * save, which writes both picture records and then comments-p.txt, closing the screen only if that
 * last write succeeds.
 */
package com.melnetro.qbeta.protoware

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import java.io.File
import java.util.Date
import org.json.JSONObject

/**
 * Comments section of a Protoware audit: a front and a back picture of the sample and the
 * merchant, specs, workmanship, fitting, note and destination comments. The pictures are kept in
 * the audit folder and named, with their data, in sav-front-image.txt / sav-back-image.txt
 * ({"FileName","FileData"}), the comments in comments-p.txt; SyncService uploads them once the audit is finalized.
 */
class pCommentsActivity : BaseActivity() {

    /**
     * FRONT_PICTURE and BACK_PICTURE double as camera request codes; REQUEST_CODE is only for the
     * camera permission.
     */
    private val FRONT_PICTURE = 1
    private val BACK_PICTURE = 2
    private val REQUEST_CODE = 200

    private var auditCode = ""
    /**
     * File names, in the audit folder, of the pictures on screen; "" means none, which save treats
     * as nothing to record.
     */
    private var sFront = ""
    private var sBack = ""
    /**
     * Set by takePicture and read by onActivityResult, together with photoFile, so both describe
     * the shot most recently started.
     */
    private var sPicture = ""
    private var iRequest = 0
    private var photoFile: File? = null

    private lateinit var ivFront: ImageView
    private lateinit var ivBack: ImageView
    private lateinit var etMerchComments: EditText
    private lateinit var etSpecComments: EditText
    private lateinit var etOtherComments: EditText
    private lateinit var etFittingComments: EditText
    private lateinit var etNoteSuggestions: EditText
    private lateinit var etDestination: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_pcomments)
        // Must be started with an AuditCode extra; without one this throws.
        auditCode = intent.getStringExtra("AuditCode")!!
        findViewById<TextView>(R.id.tvAuditCode).text = getString(R.string.auditCode) + " " + auditCode
        Common.setViewMoreProtoware(context, auditCode, findViewById<LinearLayout>(R.id.llViewMore))
        ivFront = findViewById(R.id.ivFront)
        ivBack = findViewById(R.id.ivBack)
        etMerchComments = findViewById(R.id.etMerchComments)
        etSpecComments = findViewById(R.id.etSpecComments)
        etOtherComments = findViewById(R.id.etOtherComments)
        etFittingComments = findViewById(R.id.etFittingComments)
        etNoteSuggestions = findViewById(R.id.etNoteSuggestions)
        etDestination = findViewById(R.id.etDestination)

        // Read before any picture is taken, so save can later tell whether a picture was replaced.
        sFront = readFileName("sav-front-image.txt")
        sBack = readFileName("sav-back-image.txt")
        showPicture(ivFront, sFront)
        showPicture(ivBack, sBack)
        try {
            val sData = Common.readAuditFile(context, auditCode, "comments-p.txt")
            // No saved file gives "", leaving the fields empty; optString also gives "" for a
            // missing key.
            if (sData != "") {
                val json = JSONObject(sData)
                etMerchComments.setText(json.optString("MerchComments"))
                etSpecComments.setText(json.optString("SpecComments"))
                etOtherComments.setText(json.optString("OtherComments"))
                etFittingComments.setText(json.optString("FittingComments"))
                etNoteSuggestions.setText(json.optString("NoteSuggestions"))
                etDestination.setText(json.optString("Destination"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        ivFront.setOnClickListener { takePicture(FRONT_PICTURE) }
        ivBack.setOnClickListener { takePicture(BACK_PICTURE) }
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
    }

    /**
     * Gives "" for no file, empty data, unreadable JSON or no FileName key, since getString throws
     * on a missing key and the catch takes it.
     */
    private fun readFileName(sFile: String): String {
        try {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData != "") return JSONObject(sData).getString("FileName")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    private fun showPicture(iv: ImageView, sName: String) {
        val file = File(Common.getAuditDir(context, auditCode, true), sName)
        // An empty name or a file no longer there leaves the view unchanged.
        if (sName != "" && file.exists()) {
            iv.setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
        }
    }

    private fun takePicture(iPicture: Int) {
        // Without permission this only asks; once it is granted, the picture has to be tapped
        // again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CODE)
            return
        }
        val aDd = Date()
        // The seconds since midnight go into the name. Example: code "PW1" at 10:05:30 gives 36000
        // + 300 + 30 = 36330 and the name "PW1_front_36330.jpg".
        val intSec = aDd.hours * 3600 + aDd.minutes * 60 + aDd.seconds
        sPicture = auditCode + (if (iPicture == FRONT_PICTURE) "_front_" else "_back_") + intSec + ".jpg"
        iRequest = iPicture
        // The camera writes to a temporary file in the app's external pictures folder, not in the
        // audit folder.
        val mediaStorageDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), Common.APP_DIR)
        mediaStorageDir.mkdirs()
        photoFile = File(mediaStorageDir, sPicture)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // getUriForFile needs a FileProvider with this authority whose paths cover
        // mediaStorageDir; the grant flags below let the camera app write there.
        val uri: Uri = FileProvider.getUriForFile(this, "com.melnetro.qbeta.fileprovider", photoFile!!)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // With no camera app to take the intent, a toast says so.
            startActivityForResult(intent, iPicture)
        } catch (ex: Exception) {
            Common.showToast(context, getString(R.string.noCam))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a denial is reported; a grant does not start the camera.
        if (requestCode == REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Common.showToast(context, getString(R.string.permDenied))
        }
    }

    /**
     * The camera's picture is turned upright, copied into the audit folder and shrunk; it replaces
     * the front or back picture once the section is saved.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture keeps the previous picture and its name.
        if (resultCode != RESULT_OK || (requestCode != FRONT_PICTURE && requestCode != BACK_PICTURE)) return
        try {
            // A null from either !! throws and lands in the catch below, so the picture on screen
            // stays as it was.
            val rotated = Common.rotateBitmapOrientation(photoFile!!.absolutePath)!!
            val file = File(Common.getAuditDir(context, auditCode, true), sPicture)
            // The new name is adopted only after a successful save; resizeImage takes the same
            // file as source and target, so it shrinks in place.
            if (Common.saveBitmap(rotated, file)) {
                Common.resizeImage(file, file, Common.DEFECT_IMG_MAX_SIZE)
                if (requestCode == FRONT_PICTURE) {
                    sFront = sPicture
                    showPicture(ivFront, sFront)
                } else {
                    sBack = sPicture
                    showPicture(ivBack, sBack)
                }
            }
            // The temporary camera file is removed; the audit folder holds the kept copy.
            photoFile!!.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun save() {
        // One time stamp is shared by the two picture records and the comments.
        val sDateTime = Common.getDateTime()
        savePicture("sav-front-image.txt", sFront, sDateTime)
        savePicture("sav-back-image.txt", sBack, sDateTime)
        val json = JSONObject()
        json.put("MerchComments", etMerchComments.text.toString())
        json.put("SpecComments", etSpecComments.text.toString())
        json.put("OtherComments", etOtherComments.text.toString())
        json.put("FittingComments", etFittingComments.text.toString())
        json.put("NoteSuggestions", etNoteSuggestions.text.toString())
        json.put("Destination", etDestination.text.toString())
        json.put("DateTime", sDateTime)
        // The results of the picture writes are not checked; only this write decides whether the
        // screen closes.
        if (Common.writeAuditFile(context, json.toString(), auditCode, "comments-p.txt", true, true, true)) {
            Common.showToast(context, getString(R.string.dataSavedSuccessfully))
            finish()
        }
    }

    /** Writes the picture's record; a replaced picture file is removed from the audit folder. */
    private fun savePicture(sFile: String, sName: String, sDateTime: String) {
        // No picture means no record is written, so any earlier record stays.
        if (sName == "") return
        val sOld = readFileName(sFile)
        // The old file is deleted only when a different name replaced it, so saving twice without
        // a new shot keeps the file.
        if (sOld != "" && sOld != sName) {
            File(Common.getAuditDir(context, auditCode, true), sOld).delete()
        }
        val json = JSONObject()
        json.put("FileName", sName)
        // FileData carries the picture's contents in the form Common.getFileData returns them.
        json.put("FileData", Common.getFileData(File(Common.getAuditDir(context, auditCode, true), sName).absolutePath))
        json.put("DateTime", sDateTime)
        Common.writeAuditFile(context, json.toString(), auditCode, sFile, true, true, false)
    }
}
