/*
 * Lets the user step through the audit points of one section and category, record a status and
 * remarks for each, and attach pictures or documents. The points come from a Gson-serialised
 * Audits object in shared preferences, and iCurrentPoint is the index into them. For each point,
 * getPointDetails reads a saved JSON file back into sStatus, sPictures and the button states, and
 * updateStats redraws the navigation. The previous, next, save and skip handlers all go through
 * saveObservation, which clears the shared selection state, moves the index and reloads. Camera,
 * gallery and file-picker results are copied into the audit directory, and their paths are
 * appended to sPictures, the list behind the GridAdapter.
 */
package com.melnetro.qbeta.vman

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.PointsTab

import java.io.File
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Startup order matters: onCreate runs init, then setAvailableData, then eventCall. onStart builds
 * the grid adapter. The first onResume sets fAppDir and schedules the first point load, so
 * takePhoto and the remove icon rely on onResume having run.
 */
class vPointsActivity : BaseActivity() {

    var progressBox = ProgressBox()
    /**
     * Taken from the required "AuditCode" extra. It keys both the preferences entry and the audit
     * directory.
     */
    var auditCode = ""
    /**
     * Zero-based index into points. It is displayed as iCurrentPoint + 1, so index 0 shows as "1".
     */
    var iCurrentPoint = 0
    /**
     * Set when the launching intent carries a "Report" extra, whatever its value. It changes which
     * audit directory is used and hides picture removal.
     */
    var isReport = false
    /**
     * Stays 0 if the section and category lookup fails, because the exception is caught before it
     * is assigned.
     */
    private var iTotalAuditPoints = 0

    lateinit var points: List<PointsTab>
    lateinit var tvAuditCode: TextView
    lateinit var llViewMore: LinearLayout

    lateinit var btnPending: Button
    lateinit var btnPassed: Button
    lateinit var btnFailed: Button
    lateinit var btnYes: Button
    lateinit var btnNo: Button

    /**
     * Each flag is a one-element array so the click listeners and async callbacks can flip it in
     * place. Passed, Pending and Failed form one exclusive group; Y and N form another.
     */
    val checkPassed = booleanArrayOf(false)
    val checkPending = booleanArrayOf(false)
    val checkFailed = booleanArrayOf(false)
    val checkY = booleanArrayOf(false)
    val checkN = booleanArrayOf(false)

    private lateinit var gvPictures: GridView
    /**
     * Ensures the delayed first load in onResume runs only once and not on every resume.
     */
    private var bNewActivity = true
    /**
     * Name of the pending camera file, set in takePhoto and read back when the camera result
     * arrives.
     */
    private var sPicture = ""
    /**
     * Holds absolute file paths, or the stored document strings in report mode. The same list
     * instance is handed to the GridAdapter, so adding or removing here followed by
     * notifyDataSetChanged updates the grid.
     */
    val sPictures = arrayListOf<String>()

    private lateinit var fAppDir: File
    /**
     * Holds the current answer: "1" for Passed or Yes, "0" for Pending or No, "NA" for Failed, and
     * "" when nothing is chosen. save refuses to proceed while it is empty.
     */
    var sStatus = ""

    /**
     * Request codes that onActivityResult uses to route each returned result to its handler.
     */
    val CAMERA_PHOTO = 1001
    val GALLERY_PHOTO = 1002
    val ATTACHMENT = 1003

    /**
     * Offered to the document picker in pickFile. setDataA then filters again by file extension.
     */
    var mimeTypes = arrayOf(
        "application/pdf",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/zip",
        "application/vnd.android.package-archive"
    )

    private lateinit var caAdapter: GridAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vpoints)

        // Both double-bang operators throw if the activity is started without an "AuditCode"
        // string extra.
        auditCode = intent!!.getStringExtra("AuditCode")!!

        init()

    }

    private fun init() {

        if (intent.hasExtra("Report")) {
            isReport = true
        }

        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode.setText("${getString(R.string.auditCode)} $auditCode")

        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMoreVman(context, auditCode, llViewMore)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        btnPassed = findViewById(R.id.btnPassed)
        btnFailed = findViewById(R.id.btnFailed)
        btnPending = findViewById(R.id.btnPending)
        btnYes = findViewById(R.id.btnYes)
        btnNo = findViewById(R.id.btnNo)

        setAvailableData()

    }

    private fun setAvailableData() {

        // The stored value is the JSON of an Audits object kept under "<auditCode>AuditData", for
        // example "A12AuditData" for audit code A12.
        val pref: SharedPreferences = getSharedPreferences("Info", 0)
        val sAudit = pref.getString("${auditCode}AuditData", "")

        val auditData = Gson().fromJson(sAudit, Audits::class.java)
        try {

            // The labelled run block lets return@loop leave both nested forEach loops at the first
            // category match; without it the search would go on to later sections. Section and
            // category names are matched ignoring case.
            run loop@{
                auditData.points!!.forEach {
                    if (it.name.equals(intent.getStringExtra("Section"), true)) {

                        it.categories!!.forEach { category ->
                            if (category.name.equals(intent.getStringExtra("Category"), true)) {
                                points = category.points!!
                                return@loop
                            }
                        }
                    }
                }
            }

            // If no category matched, points is still uninitialised, so reading it throws. The
            // catch below absorbs that, leaving the total at 0 and the navigation row visible.
            iTotalAuditPoints = points.size
            // With a single point there is nothing to navigate to, so the previous and next row is
            // removed.
            if (iTotalAuditPoints == 1) {
                findViewById<View>(R.id.tlNavigation).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val tvCategory = findViewById<TextView>(R.id.tvCategory1)
        tvCategory.setText(intent.getStringExtra("Section"))

        // The extra is passed as a string and must parse as an integer, or toInt throws outside
        // the try block.
        if (intent.hasExtra("CurrentPoint")) {
            iCurrentPoint = intent.getStringExtra("CurrentPoint").toString().toInt()
        }

        val tvCurrentPoint = findViewById<TextView>(R.id.tvCurrentPoint)
        tvCurrentPoint.setText("${iCurrentPoint + 1} ")

        val tvTotalPoints = findViewById<TextView>(R.id.tvTotalPoints)
        tvTotalPoints.setText(" $iTotalAuditPoints")

        eventCall()

    }


    /**
     * The two button groups share sStatus, so the last click in either group decides the answer.
     * Each handler runs only when its button is not already selected. It clears the
     * contentDescription markers on all five buttons, so only the newest choice carries a "Y", "N"
     * or "NA" marker, but it leaves the activated state of the other group unchanged.
     */
    private fun eventCall() {

        btnYes.setOnClickListener {
            if (!checkY[0]) {
                checkY[0] = true
                checkN[0] = false
                btnYes.isActivated = true
                btnNo.isActivated = false
                sStatus = "1"

                // Clicking Yes removes the Passed, Failed and Pending markers but keeps their
                // highlighted look.
                btnPassed.contentDescription = ""
                btnFailed.contentDescription = ""
                btnPending.contentDescription = ""
                btnYes.contentDescription = "Y"
                btnNo.contentDescription = ""
            }
        }

        btnNo.setOnClickListener {
            if (!checkN[0]) {
                checkN[0] = true
                checkY[0] = false
                btnNo.isActivated = true
                btnYes.isActivated = false

                btnPassed.contentDescription = ""
                btnFailed.contentDescription = ""
                btnPending.contentDescription = ""
                btnYes.contentDescription = ""
                btnNo.contentDescription = "N"
                sStatus = "0"
            }
        }

        btnPassed.setOnClickListener {
            if (!checkPassed[0]) {
                checkPassed[0] = true
                checkFailed[0] = false
                checkPending[0] = false
                btnPassed.isActivated = true
                btnPending.isActivated = false
                btnFailed.isActivated = false

                btnPassed.contentDescription = "Y"
                btnFailed.contentDescription = ""
                btnPending.contentDescription = ""
                btnYes.contentDescription = ""
                btnNo.contentDescription = ""
                sStatus = "1"
            }
        }

        btnFailed.setOnClickListener {
            if (!checkFailed[0]) {
                checkFailed[0] = true
                checkPassed[0] = false
                checkPending[0] = false
                btnFailed.isActivated = true
                btnPending.isActivated = false
                btnPassed.isActivated = false

                btnPassed.contentDescription = ""
                // Failed maps to the "NA" status rather than to "0".
                btnFailed.contentDescription = "NA"
                btnPending.contentDescription = ""
                btnYes.contentDescription = ""
                btnNo.contentDescription = ""
                sStatus = "NA"

            }
        }

        btnPending.setOnClickListener {
            if (!checkPending[0]) {
                checkPending[0] = true
                checkPassed[0] = false
                checkFailed[0] = false
                btnPending.isActivated = true
                btnPassed.isActivated = false
                btnFailed.isActivated = false

                btnPassed.contentDescription = ""
                btnFailed.contentDescription = ""
                // Pending and No both record "0", so a reload cannot tell which of them was
                // clicked. getPointDetails lights both for "0".
                btnPending.contentDescription = "N"
                btnYes.contentDescription = ""
                btnNo.contentDescription = ""
                sStatus = "0"

            }
        }

    }


    /**
     * A new adapter is built on every start. It wraps the shared sPictures list rather than a
     * copy.
     */
    override fun onStart() {
        super.onStart()

        gvPictures =
            findViewById(R.id.gvPictures)

        caAdapter = GridAdapter(
            this, R.layout.audit_picture, R.id.ivPicture, sPictures
        )
        gvPictures.setAdapter(caAdapter)

        refreshPicturesGrid()

    }

    override fun onResume() {
        super.onResume()

        refreshPicturesGrid()
        // Report mode passes false as the flag, so it may read a different directory from the one
        // that new attachments are written to, which always passes true.
        fAppDir = File(Common.getAuditDir(this.applicationContext, auditCode, !isReport))

        if (bNewActivity) {

            try {
                progressBox.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The first load is delayed by 500 ms after the progress box is shown. Handler() binds
            // to the calling thread, here the main thread, so getPointDetails starts there.
            Handler().postDelayed({ getPointDetails() }, 500)
            bNewActivity = false

        }

    }

    /**
     * Recomputes the counter and the navigation for iCurrentPoint. With 5 points at index 4, Next
     * is hidden and the buttons read save-and-finish. At index 0, Previous is hidden. A
     * single-point audit always shows the plain save and skip labels. Any exception, such as an
     * index out of range, is only printed.
     */
    @SuppressLint("SetTextI18n", "ResourceAsColor")
    fun updateStats() {
        try {

            val tvCurrentPoint = findViewById<TextView>(R.id.tvCurrentPoint)
            tvCurrentPoint.setText("${iCurrentPoint + 1} ")

            val tvTotalPoints = findViewById<TextView>(R.id.tvTotalPoints)
            tvTotalPoints.setText(" $iTotalAuditPoints")


            if (iCurrentPoint == 0) {
                findViewById<View>(R.id.ibPrevious).visibility = View.INVISIBLE
            } else
                findViewById<View>(R.id.ibPrevious).visibility = View.VISIBLE

            if (iTotalAuditPoints == 1) {
                val btnSave = findViewById<Button>(R.id.btnSave)
                btnSave.text = getString(R.string.save)
                val btnSkip = findViewById<Button>(R.id.btnSkip)
                btnSkip.text = getString(R.string.skip)
            } else {
                if (iCurrentPoint == iTotalAuditPoints - 1) {
                    findViewById<View>(R.id.ibNext).visibility = View.INVISIBLE

                    val btnSave = findViewById<Button>(R.id.btnSave)
                    btnSave.text = getString(R.string.saveAndFinish)
                    val btnSkip = findViewById<Button>(R.id.btnSkip)
                    btnSkip.text = getString(R.string.skipAndFinish)
                } else {
                    findViewById<View>(R.id.ibNext).visibility = View.VISIBLE

                    val btnSave = findViewById<Button>(R.id.btnSave)
                    btnSave.text = getString(R.string.saveContinue)
                    val btnSkip = findViewById<Button>(R.id.btnSkip)
                    btnSkip.text = getString(R.string.skipContinue)
                }
            }

            val point = points[iCurrentPoint]
            if (!isReport) {
                val tvCategory = findViewById<TextView>(R.id.tvCategory)
                tvCategory.setText(intent.getStringExtra("Category"))
                val tvPoint = findViewById<TextView>(R.id.tvPoint)
                tvPoint.setText(point.point)
            } else {
                val tvCategory = findViewById<TextView>(R.id.tvCategory)
                tvCategory.setText(intent.getStringExtra("Category"))
                val tvPoint = findViewById<TextView>(R.id.tvPoint)
                tvPoint.setText(point.point)
            }

            var sPointNo: String = if (!isReport) point.no!! else point.no!!
            // A missing point number, stored as "null" or empty, is shown as "--".
            if (sPointNo.equals("null", true) || sPointNo.equals("", true)) {
                sPointNo = "--"
            }
            val tvPointNo = findViewById<TextView>(R.id.tvPointNo)
            tvPointNo.setText(sPointNo)


            // The point text colour depends on its nature code, matched ignoring case: "Z" and "C"
            // get fixed colours and anything else gets the tab colour.
            if (!isReport) {
                if (point.nature.equals("Z", true)) {
                    val tvPoint = findViewById<TextView>(R.id.tvPoint)
                    tvPoint.setTextColor(Color.parseColor("#E15C4C"))
                } else if (point.nature.equals("C", true)) {
                    val tvPoint = findViewById<TextView>(R.id.tvPoint)
                    tvPoint.setTextColor(Color.parseColor("#ECAA41"))
                } else {
                    val tvPoint = findViewById<TextView>(R.id.tvPoint)
                    tvPoint.setTextColor(getColor(R.color.tabColor))
                }
            } else {
                if (point.nature.equals("Z", true)) {
                    val tvPoint = findViewById<TextView>(R.id.tvPoint)
                    tvPoint.setTextColor(Color.parseColor("#E15C4C"))
                } else if (point.nature.equals("C", true)) {
                    val tvPoint = findViewById<TextView>(R.id.tvPoint)
                    tvPoint.setTextColor(Color.parseColor("#ECAA41"))
                } else {
                    val tvPoint = findViewById<TextView>(R.id.tvPoint)
                    tvPoint.setTextColor(getColor(R.color.tabColor))
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Moves back one point. The action string decides, in saveObservation's callback, whether the
     * index goes down or up.
     */
    fun previous(v: View) {

        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        saveObservation(
            "Previous",
            ""
        )

    }


    fun next(v: View) {

        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        saveObservation(
            "Next",
            ""
        )

    }

    /**
     * Requires an answer to be selected before the progress box is shown, so an empty status only
     * produces a toast.
     */
    fun save(v: View) {

        if (sStatus.equals("", true)) {
            Common.showToast(context, getString(R.string.pSelectAnsw))
            return
        }

        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val m: String = findViewById<EditText>(R.id.etRemarks).getText().toString()
        // Trims characters up to and including space from both ends of the remarks. For "  ok \n",
        // i stops at 2 and len shrinks from 5 to 3, so subSequence(2, 4) gives "ok". An empty or
        // all-blank text ends with i greater than len and yields "".
        var i = 0
        var len = m.length - 1
        var found = false
        while (i <= len) {
            val q = if (!found) i else len
            val isSpace = (m[q] <= ' ')
            if (!found) {
                if (!isSpace) found = true else i++
            } else {
                if (isSpace)
                    len--
                else
                    break
            }
        }

        saveObservation(
            "Save",
            m.subSequence(i, len + 1).toString()
        )

    }

    /**
     * Skip sends the same "Next" action as next, so it also advances without saving remarks.
     */
    fun skip(v: View) {

        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        saveObservation(
            "Next",
            ""
        )

    }

    /**
     * Does nothing if the audit directory does not exist yet. fAppDir is assigned in onResume, so
     * the button must not be usable before then.
     */
    fun takePhoto(v: View) {

        if (fAppDir.exists()) {
            try {
                // Calls the StrictMode method by reflection. Any failure, for example the method
                // being absent, is printed and ignored.
                val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                m.invoke(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The file name is the current epoch time in milliseconds plus ".jpg". It is kept in
            // sPicture so onActivityResult can find the same file.
            sPicture = "${Date().time}.jpg"
            val vImageFile = File(fAppDir, sPicture)
            // The camera writes into this content URI and is granted read and write access to it
            // through the flags below.
            val vCameraUri = FileProvider.getUriForFile(
                this, "com.melnetro.qbeta.fileprovider", vImageFile
            )

            val intent = Intent("android.media.action.IMAGE_CAPTURE")
            intent.putExtra(MediaStore.EXTRA_OUTPUT, vCameraUri)
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            startActivityForResult(intent, CAMERA_PHOTO)
        }

    }

    fun pickPhoto(v: View) {
        showGallery()
    }

    /**
     * Requests a single openable local file. The wildcard type is narrowed by EXTRA_MIME_TYPES to
     * JPEG and PNG.
     */
    private fun showGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)

        val mimetypes = arrayOf("image/jpeg", "image/jpg", "image/png")
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        startActivityForResult(intent, GALLERY_PHOTO)
    }

    private fun setGalleryImage(data: Intent) {
        try {

            var uri: Uri? = null
            // A single result comes in data.data and returns at once. Otherwise every clipData
            // item is processed. Any exception shows the invalid-picture toast.
            data.data?.let {
                uri = it
                setData(uri!!)
                return
            }
            data.clipData?.let {

                for (i in 0 until it.itemCount) {
                    uri = it.getItemAt(i).uri
                    setData(uri!!)
                }
            }

        } catch (e: Exception) {
            Common.showToast(this, getString(R.string.validPic))
        }
    }

    /**
     * Accepts only .jpg, .jpeg and .png names, ignoring case. It corrects the EXIF rotation and
     * tags the location on the source file, then copies the file into the audit directory and
     * deletes the source. A missing file name throws and ends in the invalid-picture toast.
     */
    private fun setData(uri: Uri) {

        try {
            val sFileName = Common.getFileName(this, uri)!!
            val sFilePath = Common.getFilePath(this, uri)

            if (sFileName.lowercase(Locale.getDefault())
                    .endsWith(".jpg") ||
                sFileName.lowercase(Locale.getDefault())
                    .endsWith(".png") ||
                sFileName.lowercase(Locale.getDefault())
                    .endsWith(".jpeg")
            ) {

                val sourceFile = File(sFilePath)
                if (sourceFile.exists()) {
                    try {
                        val exif = ExifInterface(sourceFile.absolutePath)
                        val orientation: Int = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED
                        )

                        // Only the 90, 180 and 270 degree orientation tags cause a rotation.
                        // Undefined or other values leave the image as it is.
                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> Common.rotateImage(sourceFile, 90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> Common.rotateImage(
                                sourceFile,
                                180f
                            )
                            ExifInterface.ORIENTATION_ROTATE_270 -> Common.rotateImage(
                                sourceFile,
                                270f
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    Common.setLocationTag(sourceFile)
                }

                if (sourceFile.exists()) {

                    val appFile = File(Common.getAuditDir(applicationContext, auditCode, true))
                    val Now = Date()
                    // The prefix is the number of seconds since midnight. At 14:05:30, for
                    // example, photo.jpg becomes "50730_photo.jpg".
                    val pictureFile =
                        File(appFile, (Now.hours * 3600 + Now.minutes * 60 + Now.seconds).toString() + "_" + sourceFile.name)

                    if (!sPictures.contains(pictureFile.name))
                        Common.copyFile(sourceFile, pictureFile)
                    sourceFile.delete()
                    Common.setLocationTag(pictureFile)

                    // A path already in the list is not added a second time.
                    if (!sPictures.contains(pictureFile.absolutePath)) {
                        sPictures.add(pictureFile.absolutePath)
                    }
                }
                caAdapter.notifyDataSetChanged()
                refreshPicturesGrid()

            } else
                Common.showToast(context, getString(R.string.validFile))

        } catch (e: Exception) {
            Common.showToast(this, getString(R.string.validPic))
        }
    }

    /**
     * Same picker setup as showGallery, but it offers the document types in mimeTypes instead of
     * images.
     */
    fun pickFile(view: View) {

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, ATTACHMENT)

    }

    /**
     * Follows the same single-versus-clipData routing as setGalleryImage. The index and total are
     * passed through to setDataA.
     */
    private fun setAttachmentData(
        data: Intent
    ) {
        var uri: Uri? = null

        data.data?.let {
            uri = it
            setDataA(uri!!, 0, 1)
            return
        }

        data.clipData?.let {

            for (i in 0 until it.itemCount) {
                uri = it.getItemAt(i).uri
                setDataA(uri!!, i, it.itemCount)
            }
        }

    }

    private fun setDataA(uri: Uri, index: Int, total: Int) {
        val sFileName = Common.getFileName(this, uri)!!
        val sFilePath = Common.getFilePath(this, uri)

        // Only office documents and archives are accepted, checked by extension and
        // case-insensitively. This list differs from the mimeTypes offered to the picker. A
        // missing path is refused as an invalid file.
        if (sFilePath != null && (sFileName.lowercase(Locale.getDefault())
                .endsWith(".pdf") ||
            sFileName.lowercase(Locale.getDefault())
                .endsWith(".xlsx") ||
            sFileName.lowercase(Locale.getDefault())
                .endsWith(".xls") ||
            sFileName.lowercase(Locale.getDefault())
                .endsWith(".docx") ||
            sFileName.lowercase(Locale.getDefault())
                .endsWith(".doc") ||
            sFileName.lowercase(Locale.getDefault())
                .endsWith(".pptx") ||
            sFileName.lowercase(Locale.getDefault())
                .endsWith(".ppt") ||
            sFileName.lowercase(Locale.getDefault())
                .endsWith(".zip") ||
            sFileName.lowercase(Locale.getDefault())
                .endsWith(".rar"))
        ) {

            val information = Information()

            val Now = Date()

            // Strip characters not allowed in the stored file name
            val sDocName = sFileName.replace(("[^A-Za-z0-9-.]").toRegex(), "")
            // Names follow the seconds-since-midnight prefix used for pictures, for example "My
            // Report (1).pdf" saved at 00:01:05 becomes "65_MyReport1.pdf".
            val appFile = File(Common.getAuditDir(applicationContext, auditCode, true))
            val sourceFile = File(sFilePath)
            val pictureFile =
                File(appFile, (Now.hours * 3600 + Now.minutes * 60 + Now.seconds).toString() + "_" + sDocName)

            Common.copyFile(sourceFile, pictureFile)

            information.setFileName(pictureFile.name)
            information.setPath(pictureFile.absolutePath)

            sPictures.add(pictureFile.absolutePath)
            caAdapter.notifyDataSetChanged()
            refreshPicturesGrid()

            // The source is deleted after it is copied, so the chosen file does not remain at its
            // original path.
            sourceFile.delete()


        } else
            Common.showToast(context, getString(R.string.validFile))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored. For the gallery and attachment codes, a
        // successful result is assumed to carry data.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_PHOTO) {
                // Uses the name kept by takePhoto. An empty name means there is no pending camera
                // file to pick up.
                if (!sPicture.equals("", true)) {
                    val vImageFile = File(fAppDir, sPicture)
                    if (vImageFile.exists()) {
                        try {
                            val exif = ExifInterface(vImageFile.absolutePath)
                            val orientation: Int = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED
                            )

                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> Common.rotateImage(vImageFile, 90f)
                                ExifInterface.ORIENTATION_ROTATE_180 -> Common.rotateImage(
                                    vImageFile,
                                    180f
                                )
                                ExifInterface.ORIENTATION_ROTATE_270 -> Common.rotateImage(
                                    vImageFile,
                                    270f
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // The resized copy keeps the camera file's name but goes to the directory
                        // obtained with the flag set to true. That copy is the path added to the
                        // grid.
                        val pictureFile =
                            File(Common.getAuditDir(applicationContext, auditCode, true)!!, vImageFile.name)
                        Common.resizeImage(vImageFile, pictureFile, Common.MISC_IMG_MAX_SIZE)
                        Common.setLocationTag(pictureFile)

                        sPictures.add(pictureFile.absolutePath)
                        caAdapter.notifyDataSetChanged()
                        refreshPicturesGrid()
                    }
                }
            } else if (requestCode == GALLERY_PHOTO) {
                setGalleryImage(data!!)
            } else if (requestCode == ATTACHMENT) {
                setAttachmentData(data!!)
            }
        }
    }


    /**
     * Loads the saved answer for points[iCurrentPoint] from "point-<id>.txt". The file's JSON
     * holds Status, Remarks, a Documents count and Document0 to DocumentN-1; with Documents "2",
     * Document0 and Document1 are read into sPictures. The string built here, Status "OK" plus the
     * remarks, is parsed in the final block. On any exception it returns "", which fails to parse
     * there and shows the retry toast outside report mode.
     */
    private fun getPointDetails() {

        Common.executeAsyncTask(lifecycleScope, {},
            {

                var remarks = ""
                var docs = ""

                try {

                    val point = points[iCurrentPoint]

                    val sFile =
                        File(Common.getAuditDir(applicationContext, auditCode, !isReport), "point-" + point.id + ".txt")
                    val sData = Common.readAuditFile(context, auditCode, sFile.name)

                    // When no data is stored, sStatus and sPictures are left as they are and the
                    // remarks come back empty.
                    if (!sData.equals("", true)) {

                        val jResponse = JSONObject(sData)
                        sStatus = jResponse.getString("Status")
                        remarks = jResponse.getString("Remarks")
                        docs = jResponse.getString("Documents")

                        sPictures.clear()
                        for (i in 0 until docs.toInt()) {
                            sPictures.add(jResponse.getString("Document$i"))
                        }

                        val jResult = JSONObject()
                        jResult.put("Status", "OK")
                        jResult.put("Remarks", remarks)

                        return@executeAsyncTask jResult.toString()
                    } else {
                        val jResult = JSONObject()
                        jResult.put("Status", "OK")
                        jResult.put("Remarks", "")
                        return@executeAsyncTask jResult.toString()
                    }

                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                return@executeAsyncTask ""
            },
            { result: String ->

                refreshPicturesGrid()
                updateStats()
                // Restores the button state from the stored status: "NA" lights Failed, "0" lights
                // Pending and No, and "1" lights Passed and Yes. Any other value leaves the
                // buttons as they were.
                if (sStatus.equals("NA", true)) {
                    checkFailed[0] = true
                    checkPassed[0] = false
                    checkPending[0] = false
                    btnFailed.isActivated = true
                    btnPending.isActivated = false
                    btnPassed.isActivated = false

                    btnPassed.contentDescription = ""
                    btnFailed.contentDescription = "NA"
                    btnPending.contentDescription = ""
                    btnYes.contentDescription = ""
                    btnNo.contentDescription = ""

                } else if (sStatus.equals("0", true)) {
                    checkPending[0] = true
                    checkPassed[0] = false
                    checkFailed[0] = false
                    btnPending.isActivated = true
                    btnPassed.isActivated = false
                    btnFailed.isActivated = false

                    btnYes.isActivated = false
                    btnNo.isActivated = true
                    checkN[0] = true
                    checkY[0] = false

                    btnPassed.contentDescription = ""
                    btnFailed.contentDescription = ""
                    btnPending.contentDescription = "N"
                    btnYes.contentDescription = ""
                    btnNo.contentDescription = "N"

                } else if (sStatus.equals("1", true)) {
                    checkPassed[0] = true
                    checkFailed[0] = false
                    checkPending[0] = false
                    btnPassed.isActivated = true
                    btnPending.isActivated = false
                    btnFailed.isActivated = false

                    btnNo.isActivated = false
                    btnYes.isActivated = true
                    checkY[0] = true
                    checkN[0] = false

                    btnPassed.contentDescription = "Y"
                    btnFailed.contentDescription = ""
                    btnPending.contentDescription = ""
                    btnYes.contentDescription = "Y"
                    btnNo.contentDescription = ""

                }

                // Remarks are filled in only outside report mode. An empty remark shows the
                // no-comments text in the comments view.
                if (!isReport) {
                    try {
                        val jResponse = JSONObject(result)
                        val sStatus = jResponse.getString("Status")
                        if (sStatus.equals("OK", true)) {

                            val etRemarks = findViewById<EditText>(R.id.etRemarks)
                            etRemarks.setText(jResponse.getString("Remarks"))

                            val tvComments = findViewById<TextView>(R.id.tvComments)
                            tvComments.setText(jResponse.getString("Remarks"))

                            if (jResponse.getString("Remarks").equals("", true))
                                tvComments.setText(getString(R.string.noCommentsAdded))

                        }
                    } catch (e: Exception) {
                        Common.showToast(context, getString(R.string.errorRetry))
                    }
                }

                // Closes the progress box opened by onResume or by a navigation handler.
                // Exceptions, for example when the dialog was never shown, are ignored.
                try {
                    progressBox.dialog.hide()
                    progressBox.dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            })

    }


    /**
     * Runs the save task with the given action and comments. The callback then resets all
     * selection state whatever the outcome. On an "OK" result it clears the remarks and
     * attachments. If the last point was done and the action is not "Previous", it finishes the
     * activity. Otherwise it moves the index, for example from 2 to 3 on "Next" or "Save" and from
     * 2 to 1 on "Previous", and reloads.
     */
    private fun saveObservation(sAction: String, sComments: String) {

        Common.executeAsyncTask(lifecycleScope, NoOpSaveObservation,
            SaveObservationTask(sAction, this, sComments),
            { result: String ->
                checkFailed[0] = false
                checkPassed[0] = false
                checkPending[0] = false
                btnFailed.isActivated = false
                btnPending.isActivated = false
                btnPassed.isActivated = false
                sStatus = ""

                checkY[0] = false
                checkN[0] = false
                btnYes.isActivated = false
                btnNo.isActivated = false

                btnPassed.contentDescription = ""
                btnFailed.contentDescription = ""
                btnPending.contentDescription = ""
                btnYes.contentDescription = ""
                btnNo.contentDescription = ""

                try {
                    val jResponse = JSONObject(result)
                    val sStatus = jResponse.getString("Status")
                    if (sStatus.equals("OK", true)) {
                        val etRemarks = findViewById<EditText>(R.id.etRemarks)
                        etRemarks.setText("")
                        this.sStatus = ""

                        sPicture = ""
                        sPictures.clear()
                        refreshPicturesGrid()

                        // The "Action" field is read from the task's result, not from sAction. For
                        // 5 points, a "Next" or "Save" at index 4 finishes the activity.
                        if (iCurrentPoint == iTotalAuditPoints - 1 && !jResponse.getString("Action").equals("Previous", true)) {
                            finish()
                        } else {
                            if (jResponse.getString("Action").equals("Next", true) ||
                                jResponse.getString("Action").equals("Save", true)
                            ) {
                                iCurrentPoint++
                            } else if (jResponse.getString("Action").equals("Previous", true)) {
                                iCurrentPoint--
                            }

                            if (jResponse.getString("Action").equals("Save", true))
                                Common.showToast(context, getString(R.string.audObsSavedSuccess))

                            // The early return leaves the progress box open; getPointDetails
                            // closes it once the next point has loaded.
                            getPointDetails()
                            return@executeAsyncTask
                        }

                    } else
                        Common.showToast(context, getString(R.string.errorRetry))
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
     * Sizes the grid to 150 density-independent pixels per item in a single row. Three items at
     * density 2.0 give a width of 900 px and 3 columns. With no items the whole pictures section
     * is hidden.
     */
    fun refreshPicturesGrid() {

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)

        val width = (150 * sPictures.size * dm.density).toInt()
        val layoutParams = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
        gvPictures.layoutParams = layoutParams
        gvPictures.numColumns = sPictures.size

        //Hide the pictures layout if no pictures
        if (sPictures.size == 0)
            findViewById<View>(R.id.llPictures).visibility = View.GONE
        else
            findViewById<View>(R.id.llPictures).visibility = View.VISIBLE
    }


    /**
     * Builds one cell per entry in sPictures. PDFs show a PDF icon, images are loaded with Glide,
     * and other files show a generic file icon. Each cell's remove icon deletes the entry from the
     * list.
     */
    inner class GridAdapter(private val mContext: Context, resource: Int, textViewResourceId: Int, objects: MutableList<String>) :
        ArrayAdapter<String>(mContext, resource, textViewResourceId, objects) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var cView = convertView
            val holder: ViewHolder
            // New cells are inflated from audit_picture and keep their ViewHolder in the tag.
            // Recycled cells reuse it.
            if (convertView == null) {
                val layoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                cView = layoutInflater.inflate(R.layout.audit_picture, null)
                holder = ViewHolder(cView!!)
                cView.tag = holder
            } else {
                holder = cView!!.tag as ViewHolder
            }

            val ivPicture = holder.getPicture()!!
            // Every cell is reset to the placeholder first, so a recycled cell does not keep
            // showing the previous entry's image.
            ivPicture.setImageResource(R.drawable.no_image)
            ivPicture.contentDescription = position.toString()

            val p = sPictures[position]
            p.startsWith("/")
            if (p.lowercase(Locale.getDefault()).endsWith(".pdf") || p.uppercase(Locale.getDefault()).endsWith(".PDF")) {
                ivPicture.setImageResource(R.drawable.icon_pdf)
                Glide.with(this@vPointsActivity).load(R.drawable.icon_pdf).into(ivPicture)
            } else if (p.lowercase(Locale.getDefault()).endsWith(".jpg") || p.lowercase(Locale.getDefault())
                    .endsWith(".jpeg") || p.lowercase(Locale.getDefault()).endsWith(".png")
            ) {
                // Report-mode entries are handed to Glide as strings; otherwise they are wrapped
                // in a File.
                if (isReport)
                    Glide.with(this@vPointsActivity).load(p).into(ivPicture)
                else {
                    val a = File(p)
                    Glide.with(this@vPointsActivity).load(a).into(ivPicture)
                }
            } else {
                ivPicture.setImageResource(R.drawable.icon_file)
            }

            val ivRemove = holder.getRemoveIcon()!!
            // The position is stored in contentDescription so the listener knows which entry to
            // remove, even after the cell has been recycled for another position.
            ivRemove.contentDescription = position.toString()
            // Pictures can't be removed in report mode
            if (isReport)
                ivRemove.visibility = View.GONE

            ivRemove.setOnClickListener { v ->
                val p = (v as ImageView).contentDescription.toString().toInt()
                // The file on disk is deleted only when its path lies under fAppDir. Other entries
                // are just dropped from the list.
                if (sPictures[p].contains(fAppDir.absolutePath)) {
                    val f = File(sPictures[p])
                    if (f.exists())
                        f.delete()
                }
                sPictures.removeAt(p)
                caAdapter.notifyDataSetChanged()
                refreshPicturesGrid()
            }

            // The caption shows only the last path segment, for example "50730_photo.jpg".
            val temp = File(p)
            val tvName = holder.getName()!!
            tvName.setText(temp.name)

            return cView!!
        }
    }

    /**
     * Looks up each child view once, on first access, and caches it for later calls on the same
     * cell.
     */
    private class ViewHolder(private val vGridItem: View) {

        private var tvName: TextView? = null
        private var ivPicture: ImageView? = null
        private var ivRemove: ImageView? = null

        fun getName(): TextView? {
            if (tvName == null) {
                tvName = vGridItem.findViewById<View>(R.id.tvName) as TextView
            }
            return tvName
        }

        fun getPicture(): ImageView? {
            if (ivPicture == null) {
                ivPicture = vGridItem.findViewById<View>(R.id.ivPicture) as ImageView
            }
            return ivPicture
        }

        fun getRemoveIcon(): ImageView? {
            if (ivRemove == null) {
                ivRemove = vGridItem
                    .findViewById<View>(R.id.ivRemove) as ImageView
            }
            return ivRemove
        }
    }


}
