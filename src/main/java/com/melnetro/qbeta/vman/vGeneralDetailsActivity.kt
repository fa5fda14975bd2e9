/*
 * Drives the general-details form of one audit, keyed by the AuditCode extra, and keeps its data
 * in JSON files inside that audit's directory. On creation it fills the form from "details.txt"
 * when that file has content, otherwise from an Audits object cached in SharedPreferences, and it
 * loads the picture list from "details-pics.txt". Radio groups store one-letter codes in String
 * fields, and the Save button passes them with the text inputs to saveAuditDetails, which rewrites
 * details.txt and finishes the activity. Camera and gallery images are rotated by EXIF, placed in
 * the audit directory, appended to sPictures and shown in a one-row grid, and the whole list is
 * rewritten after each add or removal. With a "Report" extra the remove icons are hidden, and once
 * saved details load every input is disabled.
 */
package com.melnetro.qbeta.vman

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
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
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.melnetro.qbeta.AdditionalImagesActivity
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.Common.Companion.executeAsyncTask
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits

import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class vGeneralDetailsActivity : BaseActivity() {

    var tvAuditCode: TextView ?= null
    /**
     * One dialog is shown in init and again on Save, and each async callback hides and dismisses
     * it, so a callback that skips dismissal leaves the box on screen.
     */
    var progressBox: ProgressBox = ProgressBox()
    /**
     * Required key for every file read, file write and preference lookup in this screen; it stays
     * "" only until onCreate assigns it.
     */
    var auditCode: String = ""
    lateinit var etDateFoundation: EditText
    lateinit var etProductRange: EditText
    lateinit var etOwnership: EditText
    lateinit var etProductionCapability: EditText
    lateinit var etFactoryArea: EditText
    lateinit var etProductionCapacity: EditText
    lateinit var etTotalStitchingMachines: EditText
    lateinit var etActiveCustomer: EditText
    lateinit var etApprovedCustomers: EditText
    lateinit var etCertifications: EditText
    lateinit var et3rdPartyComplianceAudits: EditText
    lateinit var etAnnualTurnoverVolume: EditText
    lateinit var etAnnualTurnoverValue: EditText
    lateinit var etFactoryAddress: EditText
    lateinit var etFactoryCRContactName: EditText
    lateinit var etFactoryCRContactPhone: EditText
    lateinit var etFactoryCRContactEmail: EditText
    lateinit var etTotalEmployees: EditText

    lateinit var etAgeFacilityManufacturingOperations: EditText
    lateinit var etMajorBuyers: EditText
    lateinit var etFactoryUseSubcontractors: EditText

    var btnSave: Button ?= null

    /**
     * Holds "O" (owned) or "R" (rented), written by the radio listener or by loaded data, and
     * stays "" until one is chosen; saved exactly as held.
     */
    var sFactoryOwnership = ""
    /**
     * This and the next three fields hold "Y" or "N" from their radio groups, or "" when nothing
     * is picked, and go to the JSON keys WasteWater, Canteen, ChildCare and Dormotories.
     */
    var sWasteWater = ""
    var sCanteen = ""
    var sChildcare = ""
    var sDormotories = ""

    /**
     * "0000-00-00" marks "not set yet"; setAvailableData replaces it with today's date, and the
     * date picker or a loaded EndDate overwrites it later. It is saved as the EndDate key.
     */
    private var sEndDate = "0000-00-00"

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    val CAMERA_PHOTO: Int = 1001
    val GALLERY_PHOTO: Int = 1002
    /**
     * Directory for new camera photos, reassigned in every onResume; the remove icon also deletes
     * a picture from disk only when its path lies under this directory.
     */
    private lateinit var fAppDir: File
    /**
     * Name of the pending camera file, set just before the camera launches and read back in
     * onActivityResult to find the written image.
     */
    var sPicture: String = ""
    private lateinit var gvPictures: GridView
    private lateinit var caAdapter: GridAdapter
    /**
     * Backing list of caAdapter and the source of details-pics.txt; list order is display order
     * and becomes each picture's saved index.
     */
    private val sPictures: ArrayList<String> = ArrayList()
    /**
     * Matched in onRequestPermissionsResult so that only the camera request started here is
     * handled.
     */
    private val PERMISSION_REQUEST_CODE = 20186
    /**
     * True when the activity was opened with a "Report" extra; it switches the screen to
     * view-only.
     */
    var isReport : Boolean = false
    lateinit var llViewMore : LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState, R.layout.activity_vgeneral_details)

        // The `!!` makes a missing AuditCode extra throw here, so callers must always supply it.
        auditCode = intent.getStringExtra("AuditCode")!!

        init()
    }

    private fun init() {

        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text = getString(R.string.auditCode) + " " + auditCode

        // Only the presence of "Report" matters, not its value.
        if (intent.hasExtra("Report")) {
            isReport = true
        }

        etDateFoundation = findViewById(R.id.etDateFoundation)
        etProductRange = findViewById(R.id.etProductRange)
        etOwnership = findViewById(R.id.etOwnership)
        etProductionCapability = findViewById(R.id.etProductionCapability)
        etFactoryArea = findViewById(R.id.etFactoryArea)
        etProductionCapacity = findViewById(R.id.etProductionCapacity)
        etTotalStitchingMachines = findViewById(R.id.etTotalStitchingMachines)
        etActiveCustomer = findViewById(R.id.etActiveCustomer)
        etApprovedCustomers = findViewById(R.id.etApprovedCustomers)
        etCertifications = findViewById(R.id.etCertifications)
        et3rdPartyComplianceAudits = findViewById(R.id.et3rdPartyComplianceAudits)
        etAnnualTurnoverVolume = findViewById(R.id.etAnnualTurnoverVolume)
        etAnnualTurnoverValue = findViewById(R.id.etAnnualTurnoverValue)
        etFactoryAddress = findViewById(R.id.etFactoryAddress)
        etFactoryCRContactName = findViewById(R.id.etFactoryCRContactName)
        etFactoryCRContactPhone = findViewById(R.id.etFactoryCRContactPhone)
        etFactoryCRContactEmail = findViewById(R.id.etFactoryCRContactEmail)
        etTotalEmployees = findViewById(R.id.etTotalEmployees)


        etAgeFacilityManufacturingOperations = findViewById(R.id.etAgeFacilityManufacturingOperations)
        etMajorBuyers = findViewById(R.id.etMajorBuyers)
        etFactoryUseSubcontractors = findViewById(R.id.etFactoryUseSubcontractors)

        // Runs before the loads so tvAuditDate shows today's date until getAuditDetails, if it
        // runs, replaces it with the saved EndDate.
        setAvailableData()
        eventCall()

        try {
            // The box opened here is closed by getAuditDetailsPics' callback, which runs whichever
            // branch below is taken, and by getAuditDetails' callback when details exist.
            progressBox.show(context!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        getAuditDetailsPics()

        // An empty or unreadable details.txt means nothing was saved for this audit, so the form
        // starts from the cached Audits profile; otherwise the saved JSON wins.
        if(Common.readAuditFile(context!!, auditCode, "details.txt").equals("", true)) {
            setSystemData()
        } else {
            getAuditDetails()
        }

        llViewMore = findViewById(R.id.llViewMore)
        // Fills llViewMore for this audit through the shared helper.
        Common.setViewMoreVman(
            context!!,
            auditCode,
            llViewMore
        )
    }

    /**
     * Prefills text inputs and the ownership code from the cached Audits profile. Radio buttons
     * are not checked here and the four Y/N codes stay "", so those answers start blank on a first
     * visit.
     */
    private fun setSystemData(){

        // If nothing is cached under auditCode+"AuditData", Gson returns null for an empty string
        // and the form is left empty.
        val sAudit = getSharedPreferences("Info", Context.MODE_PRIVATE).getString(auditCode+"AuditData","")
        val data = Gson().fromJson(sAudit, Audits::class.java) ?: return

        etDateFoundation.setText(data.profile?.dateOfFoundation)
        etProductRange.setText(data.profile?.productRange)
        etOwnership.setText(data.profile?.ownership)
        etProductionCapability.setText(data.profile?.productionCapability)
        etFactoryArea.setText(data.profile?.factoryArea)
        etProductionCapacity.setText(data.profile?.productionCapacity)
        etTotalStitchingMachines.setText(data.profile?.stitchingMachines)
        etActiveCustomer.setText(data.profile?.activeCustomers)
        etApprovedCustomers.setText(data.profile?.approvedCustomers)
        etCertifications.setText(data.profile?.certifications)
        et3rdPartyComplianceAudits.setText(data.profile?.thirdPartyComplianceAudits)
        etAnnualTurnoverVolume.setText(data.profile?.annualTurnoverVolume)
        etAnnualTurnoverValue.setText(data.profile?.annualTurnoverValue)

        etFactoryCRContactName.setText(data.profile?.factoryCrName)
        etFactoryCRContactPhone.setText(data.profile?.factoryCrPhone)
        etFactoryCRContactEmail.setText(data.profile?.factoryCrEmail)
        etFactoryAddress.setText(data.profile?.factoryAddress)

        // When the cached profile has no factory ownership, it is left empty.
        sFactoryOwnership = data.profile?.factoryOwnership ?: ""
        // Missing profile values reach setText as null, which leaves the field empty.
        etTotalEmployees.setText(data.profile?.totalEmployees)

        // The observations box has no field, so it is found by id wherever it is read or written.
        findViewById<EditText>(R.id.etGeneralObservations).setText(data.profile?.generalObservations)

    }

    /**
     * Builds today's date as yyyy-MM-dd when none is set. Calendar.MONTH is zero-based, so a month
     * index of 2 becomes 3 and "%02d" turns it into "03"; the day is padded the same way.
     */
    private fun setAvailableData() {

        if (sEndDate.equals("0000-00-00", true)){
            val cal = Calendar.getInstance()
            sEndDate = "" + cal.get(Calendar.YEAR)+"-"+String.format("%02d", cal.get(Calendar.MONTH) + 1)+"-"+String.format("%02d", cal.get(Calendar.DATE))
        }

        findViewById<TextView>(R.id.tvAuditDate).text = sEndDate

    }

    /**
     * Listeners only record codes in fields; nothing is written until Save. Checking a radio
     * button from code, as getAuditDetails does, also fires these listeners, which store the same
     * code again.
     */
    private fun eventCall() {

        findViewById<RadioGroup>(R.id.rgFactoryOwnership).setOnCheckedChangeListener { radioGroup, i ->
            when(i){
                R.id.rbOwned -> {
                    sFactoryOwnership = "O"
                }
                R.id.rbRented -> {
                    sFactoryOwnership = "R"
                }
            }
        }

        findViewById<RadioGroup>(R.id.rgWasteWater).setOnCheckedChangeListener { radioGroup, i ->
            when(i){

                R.id.rbWasteWaterY -> {
                    sWasteWater = "Y"
                }
                R.id.rbWasteWaterN -> {
                    sWasteWater = "N"
                }

            }
        }

        findViewById<RadioGroup>(R.id.rgCanteen).setOnCheckedChangeListener { radioGroup, i ->
            when(i){

                R.id.rbCanteenY -> {
                    sCanteen = "Y"
                }
                R.id.rbCanteenN -> {
                    sCanteen = "N"
                }

            }
        }

        findViewById<RadioGroup>(R.id.rgChildcare).setOnCheckedChangeListener { radioGroup, i ->
            when(i){

                R.id.rbChildcareY -> {
                    sChildcare = "Y"
                }
                R.id.rbChildcareN -> {
                    sChildcare = "N"
                }

            }
        }

        findViewById<RadioGroup>(R.id.rgDormotories).setOnCheckedChangeListener { radioGroup, i ->
            when(i){

                R.id.rbDormotoriesY -> {
                    sDormotories = "Y"
                }
                R.id.rbDormotoriesN -> {
                    sDormotories = "N"
                }

            }
        }


        findViewById<View>(R.id.cvAuditDate).setOnClickListener {
            // The picker always opens on today's date, not on the date already shown in
            // tvAuditDate.
            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)

            // The callback month i2 is zero-based, hence +1; sEndDate is then read back from the
            // TextView so the shown date and the saved date stay identical.
            DatePickerDialog(this, R.style.DialogTheme, { view, i, i2, i3 ->
                findViewById<TextView>(R.id.tvAuditDate).text = "" + i + "-" + Common.convertString(i2+1) + "-" + Common.convertString(i3)
                sEndDate = findViewById<TextView>(R.id.tvAuditDate).text.toString()
            } , year, month, day).show()
        }

        findViewById<Button>(R.id.btnSave).setOnClickListener {

            // Disabled to stop repeat taps from starting overlapping saves; the callbacks of
            // saveAuditDetails and saveAuditDetailsPics turn it back on.
            findViewById<Button>(R.id.btnSave).isEnabled = false
            try {
                progressBox.show(context!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Arguments are positional against the 41 parameters of saveAuditDetails, and each ""
            // fills a JSON key this screen has no input for. Adding or removing one argument
            // shifts every later value onto the wrong key.
            saveAuditDetails("", "", etDateFoundation.text.toString(), etProductRange.text.toString(), etOwnership.text.toString()
                , etProductionCapability.text.toString(), etFactoryArea.text.toString(), etProductionCapacity.text.toString()
                , etTotalStitchingMachines.text.toString(), etActiveCustomer.text.toString(), etApprovedCustomers.text.toString()
                , "", etCertifications.text.toString(), et3rdPartyComplianceAudits.text.toString(), etAnnualTurnoverVolume.text.toString()
                , etAnnualTurnoverValue.text.toString(), etFactoryAddress.text.toString(), etFactoryCRContactName.text.toString()
                , etFactoryCRContactPhone.text.toString(), etFactoryCRContactEmail.text.toString(), sFactoryOwnership
                , etTotalEmployees.text.toString(),
                "", "", etAgeFacilityManufacturingOperations.text.toString(), "", "", ""
                , etMajorBuyers.text.toString(), etFactoryUseSubcontractors.text.toString(), "", "", "", "", "", ""
                , "", sWasteWater, sCanteen, sChildcare, sDormotories
            )

        }
    }

    private fun showGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val mimeTypes = arrayOf("image/jpeg", "image/jpg", "image/png")
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, GALLERY_PHOTO)
    }

    /**
     * A single pick arrives in data.data; when that is null, each clipData item is handled in
     * turn. Any exception ends in the validPic toast.
     */
    private fun setGalleryImage(data: Intent) {
        try {
            val uri: Uri = data.data ?: run {
                data.clipData?.let {
                    for (i in 0 until it.itemCount) {
                        val uri = it.getItemAt(i).uri
                        setData(uri, i, it.itemCount)
                    }
                }
                return
            }

            setData(uri, 0, 1)

        } catch (ex: Exception) {
            Common.showToast(this, getString(R.string.validPic))
        }

    }

    /**
     * Checks the extension, applies the EXIF rotation, copies the file into the audit directory
     * under a time-prefixed name and deletes the source. It then appends the new path, redraws the
     * grid and rewrites details-pics.txt.
     */
    private fun setData(uri: Uri, iValue: Int, sValue: Int) {

        try {
            val fileName = Common.getFileName(this, uri)!!
            val filePath = Common.getFilePath(this, uri)

            // The check is case-insensitive on the resolved file name, so "SCAN.JPG" passes and
            // "scan.webp" gets the validFile toast.
            if (!fileName.lowercase(Locale.getDefault()).endsWith(".jpg") && !fileName.lowercase(Locale.getDefault()).endsWith(".png") && !fileName.lowercase(Locale.getDefault()).endsWith(
                    ".jpeg")) {
                Common.showToast(context!!, getString(R.string.validFile))
                return
            }

            val f = File(filePath)

            if (f.exists()) {
                try {
                    val exif = ExifInterface(f.absolutePath)
                    // A missing tag reads as ORIENTATION_UNDEFINED, which matches no branch, so
                    // the image is left unrotated.
                    val orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED
                    )
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        Common.rotateImage(f, 180f)
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        Common.rotateImage(f, 90f)
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        Common.rotateImage(f, 270f)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (f.exists()) {
                val fDir = File(Common.getAuditDir(applicationContext, auditCode, true))
                val dateNow = Date()
                // Seconds since midnight, used as a file name prefix
                val dateTemp = dateNow.hours * 3600 + dateNow.minutes * 60 + dateNow.seconds
                // A file picked at 10:05:30 gives 10*3600+5*60+30 = 36330, so "IMG.jpg" is stored
                // as "36330_IMG.jpg"; picks of the same name in different seconds get different
                // names.
                val fSource = File(fDir, "${dateTemp}_${f.name}")
                if (!sPictures.contains(fSource.name))
                    Common.copyFile(f, fSource)

                // After the copy the file at the resolved path is deleted, so only the
                // audit-directory copy remains.
                f.delete()

                if (!sPictures.contains(fSource.absolutePath))
                    sPictures.add(fSource.absolutePath)

                caAdapter.notifyDataSetChanged()
                refreshPicturesGrid()
                // The whole picture list is saved again after each addition.
                saveAuditDetailsPics("Save")
            }
        } catch (e: Exception){
            Common.showToast(this, getString(R.string.validPic))
        }
    }

    override fun onResume() {
        super.onResume()
        // The third argument is false in report mode and true otherwise; this is the directory
        // that takePhoto and the remove check use.
        fAppDir = File(Common.getAuditDir(applicationContext, auditCode, !isReport).toString())
    }

    override fun onStart() {
        super.onStart()

        // The grid and a fresh adapter over the same sPictures list are rebuilt on every start, so
        // pictures added earlier reappear.
        gvPictures = findViewById(R.id.gvPictures) as GridView
        caAdapter = GridAdapter(this, R.layout.audit_picture, R.id.ivPicture, sPictures)
        gvPictures.adapter = caAdapter
        refreshPicturesGrid()

    }

    fun pickPhoto(v: View) {
        showGallery()
    }

    /**
     * Without camera permission this only asks for it and returns; the user has to tap again after
     * granting.
     */
    fun takePhoto(v: View) {

        if (checkPermission()) {

            // Falls back to the audit directory with the third argument true when the directory
            // from onResume does not exist yet.
            if (!fAppDir.exists()) {
                val sDir = Common.getAuditDir(applicationContext, auditCode, true)
                fAppDir = File(sDir)
            }

            // Allow file URIs to be handed to the camera app
            try {
                val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                m.invoke(null)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            // The millisecond timestamp gives each photo a distinct name, kept in sPicture for the
            // result handler.
            sPicture = System.currentTimeMillis().toString() + ".jpg"
            val photoFile = File(fAppDir, sPicture)
            // The authority string must match a FileProvider declared in the manifest, or
            // getUriForFile throws.
            val path = FileProvider.getUriForFile(
                this,
                "com.melnetro.qbeta.fileprovider",
                photoFile
            )
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // With EXTRA_OUTPUT the camera writes the full image to photoFile, so the result
            // handler reads the file rather than the returned intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, path);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(takePictureIntent, CAMERA_PHOTO)

        } else {
            requestPermission()
        }

    }

    private fun checkPermission(): Boolean {
        val result = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        )
        return result == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            PERMISSION_REQUEST_CODE
        )
    }

    /**
     * A grant only shows a toast and does not retake the photo. A denial shows a toast and, while
     * the permission is still missing, a dialog whose OK asks again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Common.showToast(context!!, getString(R.string.permGrant))
                return
            }
            Common.showToast(context!!, getString(R.string.permDenied))
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                val messageText = getString(R.string.permAllow)
                showMessageOKCancel(messageText, DialogInterface.OnClickListener { _, _ ->
                    requestPermission()
                })
            }
        }
    }

    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok), okListener)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
            .show()
    }

    /**
     * Cancelled or failed results are ignored. A camera result is processed from fAppDir/sPicture,
     * and a gallery result is passed to setGalleryImage.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_PHOTO) {
                // An empty sPicture means no camera launch was recorded, so there is no file to
                // look for.
                if (!sPicture.equals("", true)) {
                    val f = File(fAppDir, sPicture)
                    if (f.exists()) {
                        try {
                            val exif = ExifInterface(f.absolutePath)
                            val orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED
                            )
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                Common.rotateImage(f, 180f)
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                Common.rotateImage(f, 90f)
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                Common.rotateImage(f, 270f)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        val fDir = File(Common.getAuditDir(applicationContext, auditCode, true)!!)
                        // The target keeps the camera file's name inside the audit directory for
                        // this code.
                        val fTarget = File(fDir, f.name)

                        // Writes the resized copy to fTarget using the shared size limit, and
                        // Common.setLocationTag then tags that copy; the path of the copy is the
                        // one recorded.
                        Common.resizeImage(f, fTarget, Common.MISC_IMG_MAX_SIZE)
                        Common.setLocationTag(fTarget)

                        sPictures.add(fTarget.absolutePath)
                        caAdapter.notifyDataSetChanged()
                        refreshPicturesGrid()
                        saveAuditDetailsPics("Save")
                    }
                }

            } else if (requestCode == GALLERY_PHOTO) {
                setGalleryImage(data!!)
            }
        }

    }

    /**
     * Restores the picture list from details-pics.txt. An empty file yields "", which makes the
     * JSONObject constructor throw in the callback, where it is only logged; nothing is added, and
     * the progress box is still closed.
     */
    private fun getAuditDetailsPics(){
        lifecycleScope.executeAsyncTask(onPreExecute = {
        }, doInBackground = {

            var sReturn = ""
            var isError = false

            try {
                var sContent = Common.readAuditFile(context!!, auditCode, "details-pics.txt")
                if (!sContent.equals("", true)){
                    val joData = JSONObject(sContent)

                    // Adding Status lets the callback treat a stored file and the error object the
                    // same way; the error object also carries Message, which blocks the load.
                    joData.put("Status", "OK")

                    sReturn = joData.toString()
                }
            } catch (e: Exception) {
                isError = true
            }

            if (isError) {
                // org.json accepts these single-quoted strings, so the callback can parse them.
                sReturn = "{'Status':'ERROR','Message':'An ERROR occurred, please re-try'}"
            }

            sReturn
        }, onPostExecute = {

            try {
                val joResult = JSONObject(it)

                if (joResult.getString("Status").equals("OK", true)) {

                    if (!joResult.has("Message")) {

                        val jaPictures: JSONArray?

                        jaPictures = if (joResult.has("Pictures")) {
                            joResult.getJSONArray("Pictures")
                        } else {
                            null
                        }

                        // Entries are appended without clearing sPictures, which suits the single
                        // call from init; a second call would list every picture twice.
                        if (jaPictures != null) {
                            for (i in 0 until jaPictures.length()) {
                                val joPicData = jaPictures.getJSONObject(i)
                                // Each entry must hold a "Picture" string, and getString throws if
                                // it is missing, which abandons the rest of the loop.
                                val ivData = joPicData.getString("Picture")

                                sPictures.add(ivData)

                            }

                        }
                        refreshPicturesGrid()
                    }
                }
            } catch (e: Exception) {
                Log.e("Exception", e.toString())
            }

            try {
                progressBox.dialog!!.hide()
                progressBox.dialog!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Loads details.txt into the form. Every getString throws when its key is missing, which jumps
     * to the validFile toast and leaves every later field and radio button unset; a file without
     * "AgeOfFacility", for example, still fills the text fields above it and the ownership radio
     * but not the last three inputs or the Y/N radios.
     */
    private fun getAuditDetails() {

        lifecycleScope.executeAsyncTask(onPreExecute = {
        }, doInBackground = {

            var sReturn = ""
            var isError = false

            try {
                var sContent = Common.readAuditFile(context!!, auditCode, "details.txt")
                if (!sContent.equals("", true) && !sContent.equals("", true)){
                    val joData = JSONObject(sContent)

                    joData.put("Status", "OK")

                    sReturn = joData.toString()
                }
            } catch (e: Exception) {
                isError = true
            }

            if (isError) {
                sReturn = "{'Status':'ERROR','Message':'An ERROR occurred, please re-try'}"
            }

            sReturn
        }, onPostExecute = {
            try {
                val joResult = JSONObject(it)
                if (joResult.getString("Status").equals("OK", true)) {
                    if (!joResult.has("Message")) {

                        etDateFoundation.setText(joResult.getString("DateOfFoundation"))
                        etProductRange.setText(joResult.getString("ProductRange"))
                        etOwnership.setText(joResult.getString("Ownership"))
                        etProductionCapability.setText(joResult.getString("ProductionCapability"))
                        etFactoryArea.setText(joResult.getString("FactoryArea"))
                        etProductionCapacity.setText(joResult.getString("ProductionCapacity"))
                        etTotalStitchingMachines.setText(joResult.getString("StitchingMachines"))
                        etActiveCustomer.setText(joResult.getString("ActiveCustomers"))
                        etApprovedCustomers.setText(joResult.getString("ApprovedCustomers"))
                        etCertifications.setText(joResult.getString("Certifications"))
                        et3rdPartyComplianceAudits.setText(joResult.getString("ThirdPartyComplianceAudits"))
                        etAnnualTurnoverVolume.setText(joResult.getString("AnnualTurnoverVolume"))
                        etAnnualTurnoverValue.setText(joResult.getString("AnnualTurnoverValue"))

                        etFactoryCRContactName.setText(joResult.getString("FactoryCrName"))
                        etFactoryCRContactPhone.setText(joResult.getString("FactoryCrPhone"))
                        etFactoryCRContactEmail.setText(joResult.getString("FactoryCrEmail"))
                        etFactoryAddress.setText(joResult.getString("FactoryAddress"))

                        sFactoryOwnership = joResult.getString("FactoryOwnership")
                        etTotalEmployees.setText(joResult.getString("TotalEmployees"))

                        findViewById<EditText>(R.id.etGeneralObservations).setText(joResult.getString("GeneralObservations"))
                        // Shows the saved EndDate; in report mode the block below overwrites it
                        // with the AuditDate extra.
                        findViewById<TextView>(R.id.tvAuditDate).text = joResult.getString("EndDate")

                        // Report mode clears placeholder hints so empty fields show blank, and
                        // disables every input, the date card and the radio buttons.
                        if(isReport){
                            etDateFoundation.hint=""
                            etProductRange.hint=""
                            etOwnership.hint =""
                            etProductionCapability.hint=""
                            etFactoryArea.hint=""
                            etProductionCapacity.hint=""
                            findViewById<EditText>(R.id.etGeneralObservations).hint=""
                            etTotalStitchingMachines.hint=""
                            etActiveCustomer.hint=""
                            etCertifications.hint=""
                            et3rdPartyComplianceAudits.hint=""
                            etAnnualTurnoverValue.hint=""
                            etAnnualTurnoverVolume.hint=""
                            etFactoryCRContactName.hint=""
                            etFactoryCRContactPhone.hint=""
                            etFactoryCRContactEmail.hint=""
                            etFactoryAddress.hint=""
                            etTotalEmployees.hint=""

                            etAgeFacilityManufacturingOperations.hint=""
                            etMajorBuyers.hint=""
                            etFactoryUseSubcontractors.hint=""
                            etApprovedCustomers.hint=""


                            etDateFoundation.isEnabled =false
                            etProductRange.isEnabled=false
                            etOwnership.isEnabled=false
                            etProductionCapability.isEnabled=false
                            etFactoryArea.isEnabled=false
                            etProductionCapacity.isEnabled=false
                            findViewById<EditText>(R.id.etGeneralObservations).isEnabled=false
                            etTotalStitchingMachines.isEnabled=false
                            etActiveCustomer.isEnabled=false
                            etCertifications.isEnabled=false
                            et3rdPartyComplianceAudits.isEnabled=false
                            etAnnualTurnoverValue.isEnabled=false
                            etAnnualTurnoverVolume.isEnabled=false
                            etFactoryCRContactName.isEnabled=false
                            etFactoryCRContactPhone.isEnabled=false
                            etFactoryCRContactEmail.isEnabled=false
                            etFactoryAddress.isEnabled=false
                            etTotalEmployees.isEnabled=false

                            etAgeFacilityManufacturingOperations.isEnabled=false
                            etMajorBuyers.isEnabled=false
                            etFactoryUseSubcontractors.isEnabled=false
                            etApprovedCustomers.isEnabled=false
                            findViewById<View>(R.id.cvAuditDate).isEnabled=false
                            findViewById<RadioButton>(R.id.rbOwned).isEnabled=false
                            findViewById<RadioButton>(R.id.rbRented).isEnabled=false
                            findViewById<RadioButton>(R.id.rbWasteWaterY).isEnabled=false
                            findViewById<RadioButton>(R.id.rbWasteWaterN).isEnabled=false
                            findViewById<RadioButton>(R.id.rbCanteenN).isEnabled=false
                            findViewById<RadioButton>(R.id.rbCanteenY).isEnabled=false
                            findViewById<RadioButton>(R.id.rbChildcareY).isEnabled=false
                            findViewById<RadioButton>(R.id.rbChildcareN).isEnabled=false
                            findViewById<RadioButton>(R.id.rbDormotoriesN).isEnabled=false
                            findViewById<RadioButton>(R.id.rbDormotoriesY).isEnabled=false

                            // An absent AuditDate extra is passed as null, which leaves the date
                            // empty.
                            findViewById<TextView>(R.id.tvAuditDate).text=intent.getStringExtra("AuditDate")

                        }
                        // Checking the button from code also fires the group listener, which
                        // stores the same code again.
                        if (sFactoryOwnership.equals("O", true)){
                            findViewById<RadioButton>(R.id.rbOwned).isChecked = true
                        } else if (sFactoryOwnership.equals("R", true)){
                            findViewById<RadioButton>(R.id.rbRented).isChecked = true
                        }

                        etAgeFacilityManufacturingOperations.setText(joResult.getString("AgeOfFacility"))
                        etMajorBuyers.setText(joResult.getString("MajorBuyers"))
                        etFactoryUseSubcontractors.setText(joResult.getString("SubContractors"))


                        sWasteWater = joResult.getString("WasteWater")
                        if(sWasteWater.equals("Y", true)){
                            findViewById<RadioButton>(R.id.rbWasteWaterY).isChecked = true
                        } else if (sWasteWater.equals("N", true)){
                            findViewById<RadioButton>(R.id.rbWasteWaterN).isChecked = true
                        }

                        sCanteen = joResult.getString("Canteen")
                        if(sCanteen.equals("Y", true)){
                            findViewById<RadioButton>(R.id.rbCanteenY).isChecked = true
                        } else if (sCanteen.equals("N", true)){
                            findViewById<RadioButton>(R.id.rbCanteenN).isChecked = true
                        }

                        sChildcare = joResult.getString("ChildCare")
                        if(sChildcare.equals("Y", true)){
                            findViewById<RadioButton>(R.id.rbChildcareY).isChecked = true
                        } else if (sChildcare.equals("N", true)){
                            findViewById<RadioButton>(R.id.rbChildcareN).isChecked = true
                        }

                        sDormotories = joResult.getString("Dormotories")
                        if(sDormotories.equals("Y", true)){
                            findViewById<RadioButton>(R.id.rbDormotoriesY).isChecked = true
                        } else if (sDormotories.equals("N", true)){
                            findViewById<RadioButton>(R.id.rbDormotoriesN).isChecked = true
                        }


                        if (joResult.has("EndDate")) { sEndDate = joResult.getString("EndDate") }

                    }
                }
            } catch (e: Exception) {
                Common.showToast(context!!, getString(R.string.validFile))
                Log.e("Exception", e.toString())
            }

            try {
                progressBox.dialog!!.hide()
                progressBox.dialog!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Writes every parameter plus user, time, observations, sEndDate and coordinates as one JSON
     * object to details.txt. Its keys are the ones getAuditDetails reads back, so a renamed key
     * makes reload fail for that field and every field after it.
     */
    private fun saveAuditDetails(peak: String, low: String, date: String, prod: String, own: String, prodC: String, fact: String, prodCa: String, stitch: String, act: String, app: String, perm: String, cert: String, third: String, annual: String, annualT: String, factA: String, factN: String, factP: String, factE: String, factO: String, total: String, temp: String, cont: String, age: String, month: String, rsl: String, rslC: String, major: String, sub: String, best: String, appr: String, comm: String, doc: String, grat: String, mult: String, hazard: String, waste: String, canteen: String, child: String, dormo: String) {
        lifecycleScope.executeAsyncTask(onPreExecute = {
        }, doInBackground = {

            var sReturn = ""
            var isError = false

            val sDir = Common.getAuditDir(applicationContext!!, auditCode, true)

            try {val sGeneralObservations = findViewById<EditText>(R.id.etGeneralObservations).text.toString()
                // Only the name "details.txt" is taken from this File; writeAuditFile is given the
                // audit code and name, not this path.
                val
                        fCompany = File(sDir, "details.txt")
                val joParams = JSONObject().apply {
                    // Any null in this login chain throws, which takes the error branch, so
                    // nothing is written when no login data is stored.
                    put("User", Common.getLoginData(context!!).data!!.loginData!!.user!!.id)
                    put("AuditCode", auditCode)
                    put("DateTime", Common.getDateTime())
                    put("PeakSeasonMonth", peak)
                    put("LowSeasonMonth", low)
                    put("DateOfFoundation", date)
                    put("ProductRange", prod)
                    put("Ownership", own)
                    put("ProductionCapability", prodC)
                    put("FactoryArea", fact)
                    put("ProductionCapacity", prodCa)
                    put("StitchingMachines", stitch)
                    put("ActiveCustomers", act)
                    put("ApprovedCustomers", app)
                    put("PermanentEmployees", perm)
                    put("Certifications", cert)
                    put("ThirdPartyComplianceAudits", third)
                    put("AnnualTurnoverVolume", annual)
                    put("AnnualTurnoverValue", annualT)
                    put("FactoryAddress", factA)
                    put("FactoryCrName", factN)
                    put("FactoryCrPhone", factP)
                    put("FactoryCrEmail", factE)
                    put("FactoryOwnership", factO)
                    put("TotalEmployees", total)
                    put("TemporaryEmployees", temp)
                    put("ContractualEmployees", cont)
                    put("AgeOfFacility", age)
                    put("MonthlyEmployeeTurnover", month)
                    put("RslPolicy", rsl)
                    put("RslCompliant", rslC)
                    put("MajorBuyers", major)
                    put("SubContractors", sub)
                    put("BestPractices", best)
                    put("ApprenticeProgram", appr)
                    put("CommunicationChannel", comm)
                    put("DocumentedOrientation", doc)
                    put("GratuityPfBenefits", grat)
                    put("MultiStoreyBuilding", mult)
                    put("HazardousChemicals", hazard)
                    put("WasteWater", waste)
                    put("Canteen", canteen)
                    put("ChildCare", child)
                    put("Dormotories", dormo)
                    put("GeneralObservations", sGeneralObservations)
                    put("EndDate", sEndDate)
                    // Coordinates come from static fields on vChooseActivity and are saved as they
                    // stand at this moment.
                    put("Latitude", vChooseActivity.latitude)
                    put("Longitude", vChooseActivity.longitude)
                }

                Common.writeAuditFile(
                    context!!, joParams.toString(),
                    auditCode, fCompany.name, true, true, false
                )

                // org.json accepts the single quotes, so the callback parses this string normally.
                sReturn = "{'Status':'OK','Message':'Audit Details Saved successfully!'}"

            } catch (e: Exception) { isError = true }

            if (isError) { sReturn = "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}" }

            sReturn

        }) {

            try {
                val joResult = JSONObject(it)
                // The activity finishes and the success toast is shown only on success. A failed
                // write shows the error toast.
                if (joResult.getString("Status").equals("OK", true)) {
                    finish()
                    Common.showToast(context!!, getString(R.string.audDetailsSuccess))
                } else {
                    Common.showToast(context!!, getString(R.string.errorRetry))
                }
            } catch (e: Exception) {
                Common.showToast(context!!, getString(R.string.errorRetry))
            }

            try {
                progressBox.dialog!!.hide()
                progressBox.dialog!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Runs on every outcome, so a failed save can be retried.
            findViewById<Button>(R.id.btnSave).isEnabled = true
        }
    }

    /**
     * Rewrites details-pics.txt from the whole current list with type "GD"; each entry's index is
     * its list position. sType only picks the success message.
     */
    private fun saveAuditDetailsPics(sType: String){
        lifecycleScope.executeAsyncTask(onPreExecute = {
        }, doInBackground = {

            var sReturn = ""
            var isError = false

            try {

                val joParams = AdditionalImagesActivity.ImagesData()
                joParams.remarks = ""
                joParams.auditCode = auditCode
                joParams.dateTime = Common.getDateTime()
                joParams.user = Common.getLoginData(context!!).data!!.loginData!!.user!!.id
                joParams.type = "GD"
                // Each call starts from an empty list, so the file always mirrors sPictures
                // exactly.
                joParams.pictures = ArrayList()

                for (i in 0 until sPictures.size) {
                    val fPicture = File(sPictures[i])
                    val joPicture = AdditionalImagesActivity.Picture()
                    joPicture.picture = fPicture.absolutePath
                    joPicture.index = i.toString()

                    joParams.pictures!!.add(joPicture)
                }

                val sContent = Gson().toJson(joParams)

                Common.writeAuditFile(
                    context!!, sContent,
                    auditCode, "details-pics.txt", true, true, false
                )

            } catch (e: Exception) {
                isError = true
            }

            if (isError) {
                sReturn = "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}"
            }else{
                if(sType.equals("Delete",true))
                sReturn = "{'Status':'OK','Message':'Picture removed successfully!'}"
                else
                    sReturn = "{'Status':'OK','Message':'Picture saved successfully!'}"

            }

            sReturn
        }) {

            try {
                val joResult = JSONObject(it)
                val msg = joResult.getString("Message")
                // The toast is chosen by whether the returned message contains "removed"; any
                // other message shows the saved toast.
                if(msg.contains("removed")){
                    Common.showToast(context!!, getString(R.string.picRemovedSuccess))
                }
                else
                    Common.showToast(context!!, getString(R.string.Picturesavedsuccessfully))

            } catch (e: Exception) {
                Common.showToast(context!!, getString(R.string.errorRetry))
            }

            try {
                progressBox.dialog!!.hide()
                progressBox.dialog!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Also re-enables Save, which this screen disabled only during a details save.
            findViewById<Button>(R.id.btnSave).isEnabled = true
        }

    }

    /**
     * Sizes the grid as one row: with 3 pictures at density 2.0 the width is 150*3*2.0 = 900 px
     * over 3 columns. With none the width is 0 and the llPictures container is hidden.
     */
    fun refreshPicturesGrid() {
        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val gridWidth = (150 * sPictures.size * (displayMetrics.density)).toInt()
        val params = LinearLayout.LayoutParams(
            gridWidth,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        gvPictures.layoutParams = params
        gvPictures.setNumColumns(sPictures.size)
        findViewById<View>(R.id.llPictures).visibility =
            if (sPictures.size == 0) View.GONE else View.VISIBLE
    }

    /**
     * Inner so getView can read sPictures, isReport, fAppDir and caAdapter directly; rows are
     * looked up in sPictures by position, not through getItem.
     */
    inner class GridAdapter(
        private val mContext: Context,
        layoutResourceId: Int,
        mPictureResource: Int,
        imgs: ArrayList<String>
    ) :
        ArrayAdapter<String>(mContext, layoutResourceId, mPictureResource, imgs) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View? = convertView
            val holder: ViewHolder
            // A recycled row keeps its ViewHolder in its tag, so the child views are found only
            // once per row.
            if (view == null) {
                val inflater =
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.audit_picture, null)
                holder = ViewHolder(view)
                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }
            var pictureAtPosition = sPictures[position]

            // Absolute paths are loaded as file:// URIs
            if (pictureAtPosition.startsWith("/")) {
                pictureAtPosition = "file://$pictureAtPosition"
            }

            val ivPic = holder.picture
            // The placeholder is set first so a recycled row does not show the previous picture
            // while Glide loads the new one.
            ivPic.setImageResource(R.drawable.no_image)
            // The position is stored in contentDescription of both image views; the remove click
            // parses it back as the list index.
            ivPic.setContentDescription(position.toString())

            when {
                // Only .jpg, .jpeg and .png are loaded by Glide, .pdf gets a PDF icon and any
                // other ending a generic file icon.
                pictureAtPosition.lowercase(Locale.getDefault()).endsWith(".pdf") -> {
                    ivPic.setImageResource(R.drawable.icon_pdf)
                }
                pictureAtPosition.lowercase(Locale.getDefault()).endsWith(".jpg") -> {
                    Glide.with(this@vGeneralDetailsActivity).load(pictureAtPosition).into(ivPic)
                }
                pictureAtPosition.lowercase(Locale.getDefault()).endsWith(".jpeg") -> {
                    Glide.with(this@vGeneralDetailsActivity).load(pictureAtPosition).into(ivPic)
                }
                pictureAtPosition.lowercase(Locale.getDefault()).endsWith(".png") -> {
                    Glide.with(this@vGeneralDetailsActivity).load(pictureAtPosition).into(ivPic)
                }
                else -> {
                    ivPic.setImageResource(R.drawable.icon_file)
                }
            }

            val ivRemove = holder.removeIcon
            ivRemove.setContentDescription(position.toString())
            if (isReport) { ivRemove.visibility = View.GONE }
            ivRemove.setOnClickListener { v ->
                val index =
                    Integer.valueOf((v as ImageView).contentDescription.toString())
                // Only files under fAppDir are deleted from disk, and the entry is dropped from
                // the list either way.
                if (sPictures[index].contains(fAppDir.absolutePath)) {
                    val f = File(sPictures[index])
                    if (f.exists()) f.delete()
                }
                sPictures.removeAt(index)
                caAdapter.notifyDataSetChanged()
                refreshPicturesGrid()
                // Rewrites details-pics.txt right away, so a removal persists without pressing
                // Save.
                saveAuditDetailsPics("Delete")
            }

            val fPicture = File(pictureAtPosition)

            val tvName = holder.name
            tvName.text = fPicture.name
            return view!!
        }

    }

    /**
     * Caches a row's picture, remove icon and name views, looking each up on first use only.
     */
    private class ViewHolder(private val vGridItem: View) {
        private var ivPicture: ImageView? = null
        private var ivRemove: ImageView? = null
        private var tvName: TextView? = null

        val picture: ImageView
            get() {
                if (ivPicture == null) {
                    ivPicture = vGridItem.findViewById<View>(R.id.ivPicture) as ImageView
                }
                return ivPicture!!
            }

        val removeIcon: ImageView
            get() {
                if (ivRemove == null) {
                    ivRemove = vGridItem.findViewById<View>(R.id.ivRemove) as ImageView
                }
                return ivRemove!!
            }

        val name: TextView
            get() {
                if (tvName == null) {
                    tvName = vGridItem.findViewById<View>(R.id.tvName) as TextView
                }
                return tvName!!
            }
    }

}
