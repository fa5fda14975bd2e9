/*
 * Walks the user through the certifications for one audit code, one at a time, and records for
 * each a Y/N answer, a remark and attached photos or documents. The certification list comes from
 * the stored login data. iCurrentCertification picks the entry on screen, and only
 * saveCertification moves it, and only after its work step reports OK. A "Save" writes two audit
 * files per certification: the answer as JSON, and the picture list serialized by Gson.
 * getCertificationDetails reads the answer back, or the shared-preferences audit data in report
 * mode, to refill the buttons, the remarks and sPictures, which backs the one-row picture grid.
 * Camera, gallery and file-picker results arrive through onActivityResult and are copied into the
 * audit directory before they are added to sPictures.
 */
package com.melnetro.qbeta.vman

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.melnetro.qbeta.AdditionalImagesActivity
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox

import java.io.File
import java.lang.reflect.Method
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Requires an "AuditCode" string extra. A "Report" extra, whatever its value, switches the screen
 * to a read-only view of submitted data.
 */
class vCertificationsActivity : BaseActivity() {

    /**
     * Set once in onCreate. It selects the audit directory and the files written there, and in
     * report mode it prefixes the shared-preferences key.
     */
    var auditCode = ""
    var progressBox = ProgressBox()
    /**
     * Makes the first load in onResume run only once per instance, so coming back from the camera
     * or a picker doesn't reload the current certification and wipe its pending attachments.
     */
    private var bNewActivity = true
    /**
     * Zero-based index into alCertifications. The counter shows it plus one, so index 0 of 5
     * certifications reads "1 " and " 5".
     */
    private var iCurrentCertification = 0
    private var iTotalCertifications = 0
    /**
     * Single-element arrays used as mutable flags that the click lambdas can change. At most one
     * of checkY[0] and checkN[0] is true, and they are kept in step with sStatus and the buttons'
     * activated state.
     */
    val checkY = booleanArrayOf(false)
    val checkN = booleanArrayOf(false)
    /**
     * "" means nothing is chosen; otherwise "Y" or "N". save refuses to run while it is empty.
     */
    private var sStatus = ""
    private lateinit var gvPictures: GridView
    /**
     * File name of the photo the camera is asked to write. takePhoto sets it and onActivityResult
     * reads it to find the result.
     */
    private var sPicture = ""
    /**
     * Absolute file paths in edit mode, or the "URL" values in report mode, for the current
     * certification's attachments. The grid adapter uses this same list, so every change is
     * followed by notifyDataSetChanged or refreshPicturesGrid.
     */
    private val sPictures = ArrayList<String>()
    private lateinit var caAdapter: GridAdapter
    /**
     * Assigned in onResume. takePhoto and the remove handler in GridAdapter read it, so they rely
     * on onResume having run.
     */
    private lateinit var fAppDir: File
    /**
     * Request codes that onActivityResult uses to tell camera, gallery and attachment results
     * apart.
     */
    val CAMERA_PHOTO = 1001
    val GALLERY_PHOTO = 1002
    private val ATTACHMENT = 1003
    /**
     * key is the certification id as a string and goes into file names; value is the name shown on
     * screen and matched against report data.
     */
    private val alCertifications = ArrayList<KeyValue>()
    /**
     * Passed by pickFile as EXTRA_MIME_TYPES to narrow the picker. setDataA then makes its own
     * check on the file extension.
     */
    var mimeTypes = arrayOf("application/pdf",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", //.xlsx
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document", //.docx
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation", //.pptx
        "application/zip", "application/vnd.android.package-archive")

    var btnYes: Button? = null
    var btnNo: Button? = null
    var isReport = false

    var tvAuditCode: TextView? = null
    var llViewMore: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vcertifications)

        // The !! makes the activity fail at creation when the "AuditCode" extra is missing.
        auditCode = this.intent.getStringExtra("AuditCode")!!
        init()
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text = getString(R.string.auditCode) + " " + auditCode

        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMoreVman(context, auditCode, llViewMore!!)

        // Only the presence of the extra matters; its value is never read.
        if (intent.hasExtra("Report")) {
            isReport = true
        }

        btnYes = findViewById(R.id.btnYes)
        btnNo = findViewById(R.id.btnNo)

        // Fills alCertifications before any load indexes into it. The first
        // getCertificationDetails call comes later, from onResume.
        setAvailableData()
        eventCall()
    }

    private fun setAvailableData() {
        val loginData = Common.getLoginData(context)
        // Throws if the login data has no certification list. The list order sets the order in
        // which certifications are shown.
        for (certification in loginData.data?.loginData?.protoware?.certifications!!) {
            alCertifications.add(KeyValue(certification.id.toString(), certification.name))
        }

        iTotalCertifications = alCertifications.size

        val tvCurrentPoint = findViewById<TextView>(R.id.tvCurrentPoint)
        tvCurrentPoint.text = "${iCurrentCertification + 1} "

        val tvTotalPoints = findViewById<TextView>(R.id.tvTotalPoints)
        tvTotalPoints.text = " $iTotalCertifications"

    }

    /**
     * Yes and No behave as exclusive toggles. Tapping the button that is already active does
     * nothing, so a choice can be switched but not cleared here; only a successful
     * saveCertification resets it.
     */
    private fun eventCall() {
        btnYes!!.setOnClickListener {
            if (!checkY[0]) {
                checkY[0] = true
                checkN[0] = false

                btnYes!!.isActivated = true
                btnNo!!.isActivated = false

                sStatus = "Y"

                // contentDescription mirrors the selection: "Y" on Yes, "N" on No, and "" on the
                // other button.
                btnYes!!.contentDescription = "Y"
                btnNo!!.contentDescription = ""

            }

        }

        btnNo!!.setOnClickListener {
            if (!checkN[0]) {
                checkN[0] = true
                checkY[0] = false

                btnNo!!.isActivated = true
                btnYes!!.isActivated = false

                sStatus = "N"

                btnYes!!.contentDescription = ""
                btnNo!!.contentDescription = "N"

            }
        }
    }

    /**
     * Runs through Common.executeAsyncTask with three lambdas: an empty first step, a work step
     * that returns a JSON-like string, and a last step that receives that string as it. Only
     * "Save" writes files. "Previous" and "Next" just return OK with their action. Callers show
     * progressBox first, and this method dismisses it unless a detail load follows.
     */
    private fun saveCertification(action: String, status: String, sComments: String) {
        Common.executeAsyncTask(lifecycleScope, {

        }, {
            if (action.equals("Save", true)) {
                var fCertification: File
                var fCertificationPic: File

                val dir = Common.getAuditDir(this.applicationContext, auditCode, true)
                try {
                    // The File objects only supply names for writeAuditFile. For certification key
                    // "12" the names are "certification-12.txt" and "pic-certification-12.txt".
                    fCertification =
                        File(dir, "certification-" + alCertifications[iCurrentCertification].key + ".txt")
                    fCertificationPic =
                        File(dir, "pic-certification-" + alCertifications[iCurrentCertification].key + ".txt")

                    val jParams = JSONObject()
                    jParams.put("User", Common.getLoginData(context).data!!.loginData!!.user!!.id)
                    jParams.put("AuditCode", auditCode)
                    jParams.put("Certification", alCertifications[iCurrentCertification].key)
                    jParams.put("Certified", status)
                    jParams.put("Comments", sComments)
                    jParams.put("DateTime", Common.getDateTime())
                    // "Documents" holds the count and "Document0" onward hold the paths. Two
                    // attachments give "Documents":"2", "Document0" and "Document1".
                    // getCertificationDetails reads back exactly these keys, so both sides must
                    // change together.
                    jParams.put("Documents", sPictures.size.toString())
                    // Coordinates are read from vChooseActivity's shared fields at the moment of
                    // saving.
                    jParams.put("Latitude", vChooseActivity.latitude)
                    jParams.put("Longitude", vChooseActivity.longitude)
                    for (i in sPictures.indices) {
                        val f = File(sPictures[i])
                        jParams.put("Document$i", f.absolutePath)
                    }

                    // The companion picture record is typed "CER" and uses the certification key
                    // as its id, with one indexed Picture per entry in sPictures.
                    val picturesData = AdditionalImagesActivity.ImagesData()
                    picturesData.remarks = ""
                    picturesData.auditCode = auditCode
                    picturesData.dateTime = Common.getDateTime()
                    picturesData.id = alCertifications[iCurrentCertification].key
                    picturesData.user = Common.getLoginData(context).data!!.loginData!!.user!!.id

                    picturesData.type = "CER"
                    picturesData.pictures = ArrayList()
                    for (i in sPictures.indices) {
                        val f = File(sPictures[i])
                        val tempPicture = AdditionalImagesActivity.Picture()
                        tempPicture.picture = f.absolutePath
                        tempPicture.index = i.toString()
                        picturesData.pictures!!.add(tempPicture)
                    }

                    var sTemp = Gson().toJson(picturesData)
                    Common.writeAuditFile(context, sTemp, auditCode, fCertificationPic.name, true, true, false)

                    sTemp = jParams.toString()
                    Common.writeAuditFile(context, sTemp, auditCode, fCertification.name, true, true, false)
                } catch (e: Exception) {
                    // Any exception while building or writing becomes an ERROR string. The last
                    // step then shows a retry toast and leaves the index and the on-screen input
                    // as they were.
                    return@executeAsyncTask "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}"
                }
            }

            "{'Status':'OK','Action':'$action'}"
        }, {
            try {
                val jParams = JSONObject(it)
                if (jParams.getString("Status").equals("OK", true)) {
                    // On success the selection, remarks and attachments are cleared before the
                    // index moves, so the next certification starts blank unless stored data is
                    // found for it.
                    sStatus = ""
                    checkY[0] = false
                    checkN[0] = false
                    btnYes!!.isActivated = false
                    btnNo!!.isActivated = false
                    val etRemarks = findViewById<EditText>(R.id.etRemarks)
                    etRemarks.setText("")
                    sPicture = ""
                    sPictures.clear()
                    refreshPicturesGrid()
                    // On the last index every action except "Previous" finishes the activity. With
                    // 5 certifications at index 4, "Save" or "Next" finishes, while "Previous"
                    // goes to index 3.
                    if (iCurrentCertification == iTotalCertifications - 1 && !jParams.getString("Action")
                            .equals("Previous", true)
                    ) {
                        finish()
                    } else {
                        // "Save" advances the same way as "Next".
                        if (jParams.getString("Action").equals("Next", true) || jParams.getString("Action")
                                .equals("Save", true)
                        ) {
                            iCurrentCertification++
                        } else if (jParams.getString("Action").equals("Previous", true)) {
                            iCurrentCertification--
                        }

                        if (jParams.getString("Action").equals("Save", true)) {
                            Common.showToast(context, "Certification Saved!")
                        }

                        // The progress box stays up until the details are loaded
                        getCertificationDetails()
                        // Returns early so the progress box stays up. getCertificationDetails
                        // dismisses it when it finishes.
                        return@executeAsyncTask
                    }
                } else {
                    Common.showToast(context, getString(R.string.errorRetry))
                }

            } catch (e: Exception) {
                Common.showToast(context, getString(R.string.errorRetry))
            }

            // Reached on errors, on finishing, and after a failed parse. Dismissal failures are
            // only logged.
            try {
                progressBox.dialog.hide()
                progressBox.dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Loads the stored answer for the current index. The work step reads "certification-<key>.txt"
     * if it exists and refills sPictures from its Document entries. A missing file still gives OK
     * with empty Certified and Comments. The last step applies either the report data or the
     * returned JSON, then always dismisses the progress box.
     */
    private fun getCertificationDetails() {
        Common.executeAsyncTask(lifecycleScope, {

        }, {
            var jResult = ""
            var sCertified = ""
            var sCommentsFF = ""
            try {
                var fCertification: File

                // Passes !isReport, the same flag onResume uses when building fAppDir.
                val dir = Common.getAuditDir(this.applicationContext, auditCode, !isReport)
                fCertification = File(dir, "certification-" + alCertifications[iCurrentCertification].key + ".txt")

                if (fCertification.exists()) {
                    var sTemp = fCertification.name

                    var answers = Common.readAuditFile(context, auditCode, sTemp)
                    // An empty read counts as an error, so the screen keeps its current state and
                    // shows a retry toast.
                    if (answers.equals("", true)) {
                        return@executeAsyncTask "{'Status':'ERROR','Message':'An ERROR occurred, please re-try'}"
                    }

                    val jParams = JSONObject(answers)
                    sCertified = jParams.getString("Certified")
                    sCommentsFF = jParams.getString("Comments")

                    val iPics = jParams.getString("Documents").toInt()

                    // Replaced only when the answer file exists. Otherwise sPictures keeps
                    // whatever it held, which after a successful saveCertification is empty.
                    sPictures.clear()
                    for (i in 0 until iPics) {
                        sPictures.add(jParams.getString("Document$i"))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return@executeAsyncTask "{'Status':'ERROR','Message':'An ERROR occurred, please re-try'}"
            }

            // With no stored file, Certified is "". That matches neither "Y" nor "N", so the
            // buttons stay cleared and the remarks are set to "".
            jResult = JSONObject()
                .put("Status", "OK")
                .put("Certified", sCertified)
                .put("Comments", sCommentsFF)
                .toString()
            return@executeAsyncTask jResult
        }, {
            try {

                // Report mode hides the action buttons and reads "<auditCode>AuditData" from the
                // "Info" preferences; audit code "A7" gives the key "A7AuditData". Entries are
                // matched by certification name, ignoring case, not by id, and the first match
                // wins because of the break.
                if (isReport) {
                    findViewById<View>(R.id.llButtons).visibility = View.GONE
                    val info = getSharedPreferences("Info", MODE_PRIVATE)
                    val sAuditDataF = info.getString("$auditCode" + "AuditData", "")

                    // When the preference is missing, the "" default makes JSONObject throw. The
                    // catch below turns that into a retry toast.
                    val jAuditDataF = JSONObject(sAuditDataF)
                    val jsonArray =
                        JSONArray(jAuditDataF.getString("Certifications"))

                    for (e in 0 until jsonArray.length()) {
                        if (alCertifications[iCurrentCertification].value.equals(jsonArray.getJSONObject(e)
                                .getString("Certification"), true)
                        ) {
                            // "Valid" values "No" and "Yes", in any case, map to N and Y. Any
                            // other value leaves the buttons untouched.
                            if (jsonArray.getJSONObject(e).getString("Valid").equals("No", true)) {
                                sStatus = "N"
                                btnYes!!.isActivated = false
                                btnNo!!.isActivated = true

                                checkN[0] = true
                                checkY[0] = false

                                btnNo!!.contentDescription = "N"
                                btnYes!!.contentDescription = ""

                            } else if (jsonArray.getJSONObject(e).getString("Valid").equals("Yes", true)) {
                                sStatus = "Y"
                                btnNo!!.isActivated = false
                                btnYes!!.isActivated = true

                                checkY[0] = true
                                checkN[0] = false

                                btnYes!!.contentDescription = "Y"
                                btnNo!!.contentDescription = ""
                            }

                            // Swaps the editable remarks box for read-only text and hides Skip,
                            // since nothing can be changed in this mode.
                            findViewById<View>(R.id.etRemarks).visibility = View.GONE
                            findViewById<View>(R.id.tvComments).visibility = View.VISIBLE
                            findViewById<View>(R.id.btnSkip).visibility = View.GONE

                            findViewById<TextView>(R.id.tvComments).text =
                                jsonArray.getJSONObject(e).getString("Comments")
                            // An empty comment shows the noCommentsAdded placeholder instead of
                            // blank text.
                            if (jsonArray.getJSONObject(e).getString("Comments").equals("", true))
                                findViewById<TextView>(R.id.tvComments).text = getString(R.string.noCommentsAdded)

                            findViewById<EditText>(R.id.etRemarks).setText(
                                jsonArray.getJSONObject(e).getString("Comments")
                            )

                            // "Pictures" is itself a JSON array string whose objects carry "URL".
                            // These strings go into sPictures, and the adapter passes them to
                            // Glide as they are.
                            val jsonArrayImages =
                                JSONArray(jsonArray.getJSONObject(e).getString("Pictures"))

                            sPictures.clear()
                            for (i in 0 until jsonArrayImages.length()) {
                                sPictures.add(jsonArrayImages.getJSONObject(i).getString("URL"))
                            }

                            // tvNoPic shows only when the matched entry has no pictures.
                            if (sPictures.size == 0) {
                                findViewById<View>(R.id.tvNoPic).visibility = View.VISIBLE
                            } else {
                                findViewById<View>(R.id.tvNoPic).visibility = View.GONE
                            }

                            break
                        }

                    }
                }

                // Runs in both modes, so the grid and counters always reflect the index reached
                // after navigation.
                refreshPicturesGrid()
                updateStats()
                // In edit mode the Y/N choice and remarks come from the JSON returned by the work
                // step.
                if (!isReport) {
                    val jParams = JSONObject(it)
                    if (jParams.getString("Status").equals("OK", true)) {
                        if (jParams.getString("Certified").equals("N", true)) {
                            sStatus = "N"
                            btnYes!!.isActivated = false
                            btnNo!!.isActivated = true

                            checkN[0] = true
                            checkY[0] = false

                            btnNo!!.contentDescription = "N"
                            btnYes!!.contentDescription = ""

                        } else if (jParams.getString("Certified").equals("Y", true)) {
                            sStatus = "Y"
                            btnNo!!.isActivated = false
                            btnYes!!.isActivated = true

                            checkY[0] = true
                            checkN[0] = false

                            btnYes!!.contentDescription = "Y"
                            btnNo!!.contentDescription = ""
                        }

                        val etRemarks = findViewById<EditText>(R.id.etRemarks)
                        etRemarks.setText(jParams.getString("Comments"))
                    }
                }
            } catch (e: Exception) {

                Common.showToast(context, getString(R.string.errorRetry))
            }

            try {
                progressBox.dialog.hide()
                progressBox.dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * fAppDir is rebuilt on every resume, before the grid refresh and before any camera use. The
     * first load is delayed 500 ms behind the progress box, and location settings are checked on
     * every resume.
     */
    override fun onResume() {
        super.onResume()

        fAppDir = File(Common.getAuditDir(this.applicationContext, auditCode, !isReport))
        refreshPicturesGrid()

        if (bNewActivity) {
            try {
                progressBox.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Handler() binds to the calling thread's looper, which here is the main thread, so
            // getCertificationDetails starts from there.
            Handler().postDelayed({
                getCertificationDetails()
            }, 500)

            bNewActivity = false
        }
        Common.checkLocationSettings(this, this)
    }

    /**
     * onStart runs before onResume, so gvPictures and caAdapter exist before any
     * refreshPicturesGrid call there or in a load. The adapter wraps sPictures itself rather than
     * a copy.
     */
    override fun onStart() {
        super.onStart()

        gvPictures = findViewById(R.id.gvPictures)
        caAdapter = GridAdapter(this, R.layout.audit_picture, R.id.ivPicture, sPictures)
        gvPictures.adapter = caAdapter

        refreshPicturesGrid()
    }

    /**
     * Hides Previous at index 0 and Next on the last index, where Save and Skip switch to their
     * finish labels. With 3 certifications, index 2 shows saveAndFinish and skipAndFinish.
     * Failures are logged rather than shown.
     */
    fun updateStats() {
        try {
            findViewById<TextView>(R.id.tvCurrentPoint).text = "${iCurrentCertification + 1} "
            findViewById<TextView>(R.id.tvTotalPoints).text = " $iTotalCertifications"

            if (iCurrentCertification == 0) {
                findViewById<View>(R.id.ibPrevious).visibility = View.INVISIBLE
            } else {
                findViewById<View>(R.id.ibPrevious).visibility = View.VISIBLE
            }

            if (iCurrentCertification == iTotalCertifications - 1) {
                findViewById<View>(R.id.ibNext).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btnSave).text = getString(R.string.saveAndFinish)
                findViewById<Button>(R.id.btnSkip).text = getString(R.string.skipAndFinish)
            } else {
                findViewById<View>(R.id.ibNext).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnSave).text = getString(R.string.saveContinue)
                findViewById<Button>(R.id.btnSkip).text = getString(R.string.skipContinue)
            }

            findViewById<TextView>(R.id.tvCategory).text = alCertifications[iCurrentCertification].value
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * previous, next and skip each take a View so they can serve as click handlers. They pass
     * empty status and comments, so nothing is written.
     */
    fun previous(v: View) {
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        saveCertification("Previous", "", "")
    }

    fun next(v: View) {
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        saveCertification("Next", "", "")
    }

    /**
     * trim { it <= ' ' } strips leading and trailing spaces and control characters. The choice,
     * not the remark, is what the save requires.
     */
    fun save(v: View) {
        var sTemp = findViewById<EditText>(R.id.etRemarks).text.toString()
        sTemp = sTemp.trim { it <= ' ' }

        if (sStatus.equals("", true)) {
            Common.showToast(context, getString(R.string.pSelectCert))
            return
        }

        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        saveCertification("Save", sStatus, sTemp)

    }

    /**
     * Skip uses the "Next" action, so it discards the current input and moves on or finishes just
     * as Next does.
     */
    fun skip(v: View) {
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        saveCertification("Next", "", "")
    }

    /**
     * Does nothing if the audit directory doesn't exist yet. The photo is named
     * "<currentTimeMillis>.jpg" inside fAppDir.
     */
    fun takePhoto(v: View) {
        if (fAppDir.exists()) {
            // Allow file URIs to be handed to other apps
            try {
                // Looked up by name through reflection and called as a static method. If it can't
                // be found or invoked, the exception is logged and capture goes on.
                val m: Method = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                m.invoke(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            sPicture = "${System.currentTimeMillis()}.jpg"
            val file = File(fAppDir, sPicture)

            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws.
            val uri: Uri = FileProvider.getUriForFile(
                this,
                "com.melnetro.qbeta.fileprovider",
                file
            )

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The grant flags let the camera app write to the content URI it receives.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            startActivityForResult(intent, CAMERA_PHOTO)
        }
    }

    fun pickPhoto(v: View) {
        showGallery()
    }

    private fun showGallery() {
        val intentGallery = Intent(Intent.ACTION_GET_CONTENT)
        var extraMimeTypes = arrayOf("image/jpeg", "image/jpg", "image/png")
        intentGallery.type = "*/*"

        intentGallery.addCategory(Intent.CATEGORY_OPENABLE)
        intentGallery.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intentGallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        intentGallery.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes)

        intentGallery.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intentGallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        startActivityForResult(intentGallery, GALLERY_PHOTO)
    }

    /**
     * Prefers the single data URI and otherwise walks every clipData item. Any exception ends in
     * the validPic toast.
     */
    private fun setGalleryImage(gData: Intent) {
        try {
            if (gData.data != null) {
                val contentURI = gData.data
                setData(contentURI!!, 0, 1)
            } else {
                var clipData: ClipData? = gData.clipData
                if (clipData != null) {
                    var count = clipData.itemCount
                    var currentItem = 0
                    while (currentItem < count) {
                        val imageUri = clipData.getItemAt(currentItem).uri
                        setData(imageUri, currentItem, count)
                        currentItem += 1
                    }
                }
            }
        } catch (e: Exception) {
            Common.showToast(this, getString(R.string.validPic))
            return
        }
    }

    /**
     * Accepts only names ending in .jpg, .png or .jpeg, ignoring case. A null file name throws
     * through the !! and shows the validPic toast. If the resolved file exists, it is rotated per
     * EXIF, location-tagged and copied into the audit directory.
     */
    private fun setData(contentURI: Uri, iCount: Int, iTotalFiles: Int) {
        try {
            var fileName = Common.getFileName(this, contentURI)
            var sPath = Common.getFilePath(this, contentURI)


            if (!fileName!!.lowercase(Locale.getDefault()).endsWith(".jpg") && !fileName.lowercase(Locale.getDefault())
                    .endsWith(".png") && !fileName.lowercase(Locale.getDefault()).endsWith(".jpeg")
            ) {
                Common.showToast(context, getString(R.string.validFile))
                return
            }

            val f = File(sPath)

            if (f.exists()) {
                try {
                    // ORIENTATION_ROTATE_90, _180 and _270 rotate the file in place by 90, 180 or
                    // 270 degrees. Other values, including undefined, leave it as is.
                    val ei = ExifInterface(f.absolutePath)
                    val orientation: Int =
                        ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> Common.rotateImage(f, 90f)
                        ExifInterface.ORIENTATION_ROTATE_180 -> Common.rotateImage(f, 180f)
                        ExifInterface.ORIENTATION_ROTATE_270 -> Common.rotateImage(f, 270f)
                        else -> {
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                Common.setLocationTag(f)
            }

            if (f.exists()) {
                var f1 = File(Common.getAuditDir(this.applicationContext, auditCode, true))
                val d = Date()
                // Seconds since midnight. At 10:05:30 this is 36000 + 300 + 30 = 36330, so
                // "photo.jpg" is copied as "36330_photo.jpg".
                var iSeconds = d.hours * 3600 + d.minutes * 60 + d.seconds

                val fResized = File(f1, "${iSeconds}_" + f.name)

                if (!sPictures.contains(fResized.name))
                    Common.copyFile(f, fResized)

                f.delete()

                Common.setLocationTag(fResized)

                // The same absolute path is never listed twice.
                if (!sPictures.contains(fResized.absolutePath))
                    sPictures.add(fResized.absolutePath)

            }
            caAdapter.notifyDataSetChanged()
            refreshPicturesGrid()
        } catch (e: Exception) {
            Common.showToast(this, getString(R.string.validPic))
            return
        }
    }

    /**
     * Opens a local, single-item document picker restricted to mimeTypes. The result comes back as
     * ATTACHMENT.
     */
    fun pickFile(v: View) {
        val intentGallery = Intent(Intent.ACTION_GET_CONTENT)

        intentGallery.type = "*/*"

        intentGallery.addCategory(Intent.CATEGORY_OPENABLE)
        intentGallery.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intentGallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        intentGallery.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)

        intentGallery.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intentGallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        startActivityForResult(intentGallery, ATTACHMENT)
    }

    /**
     * Dispatches like setGalleryImage: the single data URI first, otherwise each clipData item in
     * turn.
     */
    private fun setAttachmentData(gData: Intent) {
        if (gData.data != null) {
            val contentURI = gData.data
            setDataA(contentURI!!, 0, 1)
        } else {
            var clipData: ClipData? = gData.clipData
            if (clipData != null) {
                var count = clipData.itemCount
                var currentItem = 0
                while (currentItem < count) {
                    val imageUri = clipData.getItemAt(currentItem).uri
                    setDataA(imageUri, currentItem, count)
                    currentItem += 1
                }
            }
        }

    }

    private fun setDataA(contentURI: Uri, iCount: Int, iTotalFiles: Int) {
        var fileName = Common.getFileName(this, contentURI)
        var sPath = Common.getFilePath(this, contentURI)

        // Accepted attachment extensions: pdf, xls, xlsx, doc, docx, ppt, pptx, zip and rar,
        // case-insensitive; a missing path is refused as an invalid file.
        if (sPath == null || !fileName.lowercase(Locale.getDefault())
                .endsWith(".pdf") && !fileName.lowercase(Locale.getDefault())
                .endsWith(".xlsx") && !fileName.lowercase(
                Locale.getDefault()
            )
                .endsWith(".xls") && !fileName.lowercase(Locale.getDefault()).endsWith(".docx") && !fileName.lowercase(
                Locale.getDefault()
            )
                .endsWith(".doc") && !fileName.lowercase(Locale.getDefault())
                .endsWith(".pptx") && !fileName.lowercase(
                Locale.getDefault()
            )
                .endsWith(".ppt") && !fileName.lowercase(Locale.getDefault()).endsWith(".zip") && !fileName.lowercase(
                Locale.getDefault()
            )
                .endsWith(".rar")
        ) {

            Common.showToast(context, getString(R.string.validFile))
            return
        }

        var attachment = Information()
        // Keeps only letters, digits, '-' and '.', so "Report (final) v2.pdf" becomes
        // "Reportfinalv2.pdf", stored as "36330_Reportfinalv2.pdf" at 10:05:30.
        fileName = fileName.replace("[^A-Za-z0-9-.]".toRegex(), "")
        var f1 = File(Common.getAuditDir(this.applicationContext, auditCode, true))
        val d = Date()
        var iSeconds = d.hours * 3600 + d.minutes * 60 + d.seconds

        var fIn = File(sPath)
        val fResized = File(f1, "${iSeconds}_" + fileName)
        Common.copyFile(fIn, fResized)

        attachment.fileName = fResized.name
        attachment.path = fResized.absolutePath
        // Attachments share sPictures with photos, so they are saved and listed through the same
        // Document entries.
        sPictures.add(fResized.absolutePath)

        caAdapter.notifyDataSetChanged()

        refreshPicturesGrid()

        fIn.delete()
    }

    /**
     * Only RESULT_OK results are handled. A camera result also needs sPicture to be set, and the
     * captured file must exist.
     */
    public override fun onActivityResult(iRequestCode: Int, iResultCode: Int, gData: Intent?) {
        super.onActivityResult(iRequestCode, iResultCode, gData)

        if (iResultCode == Activity.RESULT_OK) {
            if (iRequestCode == CAMERA_PHOTO && !sPicture.equals("", true)) {
                val file = File(fAppDir, sPicture)

                if (file.exists()) {
                    try {
                        val ei = ExifInterface(file.absolutePath)
                        val orientation: Int =
                            ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> Common.rotateImage(file, 90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> Common.rotateImage(file, 180f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> Common.rotateImage(file, 270f)
                            else -> {
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // The photo, already rotated in place, is resized into the audit directory
                    // under the same name, capped by MISC_IMG_MAX_SIZE, then location-tagged.
                    var f1 = File(Common.getAuditDir(this.applicationContext, auditCode, true));
                    val fResized = File(f1, file.name)

                    Common.resizeImage(file, fResized, Common.MISC_IMG_MAX_SIZE)

                    Common.setLocationTag(fResized)

                    sPictures.add(fResized.absolutePath)
                    caAdapter.notifyDataSetChanged()

                    refreshPicturesGrid()
                }

            } else if (iRequestCode == GALLERY_PHOTO) {
                // Gallery and attachment results assume a non-null Intent because of the !!.
                setGalleryImage(gData!!)
            } else if (iRequestCode == ATTACHMENT) {
                setAttachmentData(gData!!)
            }


        }
    }

    /**
     * Sizes the grid as one row with one column per item, each 150 dp wide. Three items at density
     * 2.0 give 3 × 150 × 2 = 900 px. llPictures is hidden when the list is empty.
     */
    fun refreshPicturesGrid() {
        val metrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(metrics)

        // width in pixels
        val iPixelsWidth = (sPictures.size * 150 * metrics.density).toInt()
        val params = LinearLayout.LayoutParams(
            iPixelsWidth,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        gvPictures.layoutParams = params
        gvPictures.numColumns = sPictures.size
        findViewById<View>(R.id.llPictures).visibility = if (sPictures.size == 0) View.GONE else View.VISIBLE
    }

    /**
     * Reads sPictures directly by position, the same list given to the ArrayAdapter, so counts and
     * items always agree.
     */
    inner class GridAdapter(
        private val mContext: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: MutableList<String>?
    ) : ArrayAdapter<String>(mContext, resource, textViewResourceId, objects!!) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            var convertView = convertView
            // Recycled item views keep their ViewHolder in tag, so the child views are looked up
            // only once.
            if (convertView == null) {
                val vi = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = vi.inflate(R.layout.audit_picture, null)
                holder = ViewHolder(convertView)
                convertView!!.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }

            var ivPicture = holder.getPicture()
            // Resets to the placeholder first so a recycled view never keeps the previous item's
            // image.
            ivPicture!!.setImageResource(R.drawable.no_image)
            ivPicture.contentDescription = position.toString()

            val imagePath: String = sPictures[position]
            Log.e("sPicture", imagePath)

            // Picks the display by extension, ignoring case: a PDF icon, a Glide-loaded image
            // (from a File in edit mode, from the raw string in report mode), or a generic file
            // icon.
            if (imagePath.lowercase(Locale.getDefault())
                    .endsWith(".pdf")
            ) {
                ivPicture.setImageResource(R.drawable.icon_pdf)
            } else if (imagePath.lowercase(Locale.getDefault())
                    .endsWith(".jpg") || imagePath.lowercase(Locale.getDefault())
                    .endsWith(".jpeg") || imagePath.lowercase(
                    Locale.getDefault()
                )
                    .endsWith(".png")
            ) {
                if (!isReport) {
                    val imgFile = File(imagePath)
                    if (imgFile.exists()) {
                        Log.e("sPicture", "file exist")
                    }
                    Glide.with(this@vCertificationsActivity).load(imgFile).into(ivPicture)
                } else {
                    Glide.with(this@vCertificationsActivity).load(imagePath).into(ivPicture)
                }
            } else {
                ivPicture.setImageResource(R.drawable.icon_file)
            }

            var ivRemove = holder.getRemoveIcon()
            // The position is stored in contentDescription so the click listener knows which entry
            // to remove.
            ivRemove!!.contentDescription = position.toString()

            if (isReport)
                ivRemove.visibility = View.GONE

            ivRemove.setOnClickListener {
                val v = it as ImageView
                val pos = v.contentDescription.toString().toInt()
                // Deletes the file only when its path contains the audit directory path. The list
                // entry is removed either way.
                if (sPictures[pos].contains(fAppDir.absolutePath)) {
                    val f = File(sPictures[pos])
                    if (f.exists()) {
                        f.delete()
                    }
                }

                sPictures.removeAt(pos)
                caAdapter.notifyDataSetChanged()
                refreshPicturesGrid()

            }

            val f = File(imagePath)
            var tvName = holder.getName()
            tvName!!.text = f.name

            return convertView!!
        }

    }

    /**
     * Finds each child view on first request and caches it. The !! assumes the holder was built
     * with a non-null item view.
     */
    private class ViewHolder constructor(private val vGridItem: View?) {
        private var ivPicture: ImageView? = null
        fun getPicture(): ImageView? {
            if (ivPicture == null)
                ivPicture = vGridItem!!.findViewById<ImageView>(R.id.ivPicture)
            return ivPicture
        }

        private var ivRemove: ImageView? = null
        fun getRemoveIcon(): ImageView? {
            if (ivRemove == null)
                ivRemove = vGridItem!!.findViewById<ImageView>(R.id.ivRemove)

            return ivRemove
        }

        private var tvName: TextView? = null
        fun getName(): TextView? {
            if (tvName == null)
                tvName = vGridItem!!.findViewById<TextView>(R.id.tvName)
            return tvName
        }
    }

}
