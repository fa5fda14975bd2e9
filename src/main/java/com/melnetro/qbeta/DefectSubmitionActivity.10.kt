package com.melnetro.qbeta

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.melnetro.qbeta.Common.Companion.APP_DIR
import com.melnetro.qbeta.Common.Companion.executeAsyncTask
import com.melnetro.qbeta.Common.Companion.getDateTime
import com.melnetro.qbeta.Common.Companion.getError
import com.melnetro.qbeta.Common.Companion.getImageSerialNo
import com.melnetro.qbeta.Common.Companion.getLoginData
import com.melnetro.qbeta.Common.Companion.getOk
import com.melnetro.qbeta.Common.Companion.getStatus
import com.melnetro.qbeta.Common.Companion.readAuditFile
import com.melnetro.qbeta.Common.Companion.showToast
import com.melnetro.qbeta.Common.Companion.status
import com.melnetro.qbeta.Common.Companion.writeAuditFile
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.ArrayList
import java.util.Date
import org.json.JSONArray

// This excerpt is part of the class DefectSubmitionActivity. It covers saving a defect with its
// pictures and index files, recording the defect index, and launching the camera with its permission check.
// Members of the class used here, declared in other parts:
//   fun getSDefectIndex(): String
//   fun getSColorCode(): String
//   fun getAuditData(): Audits
//   fun getAlImages(): ArrayList<String>
//   fun getITempDefectNature(): Int
//   fun getLotNo(): String
//   fun getSStyleEditable(): String
//   fun getSSizeEditable(): String
//   fun getCopyDefectToAll(): String
//   fun getSampleNo(): String
//   fun getSampleSize(): String
//   private fun getDefectId(sAuditDir: String?, index: String): String?
class DefectSubmitionActivity : BaseActivity() {

    var sAuditDir: String? = null
    var iDefectNature = 0
    private var sIndex = ""
    var sAuditCode = ""
    var defectId = ""
    private var sPicture = ""
    private var sDelete: String = ""
    var isEdit = false
    var tvDefectType: TextView? = null
    private val DEFECT_PICTURE = 0
    val PERMISSION_REQUEST_CODE = 0
    var photoFile: File? = null

    private fun saveDefect(type: String, code: String, location: String, remarks: String, typeName: String, codeName: String, del: String, locName: String) {

        executeAsyncTask(lifecycleScope, {}, fun(): String {
            var error = false
            try {
                var defectAuditInfo = DefectAuditInfo()
                // A nature of 0 maps to "Minor", 1 to "Major" and 2 to "Critical". Any other value
                // keeps the "Minor" label.
                var nature = "Minor"
                if (iDefectNature == 1)
                    nature = "Major"
                else if (iDefectNature == 2) nature = "Critical"

                var loginData = getLoginData(context)
                // A new defect's index is the current time in milliseconds as a string, for
                // example "1700000000000".
                var id: String = System.currentTimeMillis().toString()
                defectAuditInfo.user = loginData.data?.loginData?.user?.id
                defectAuditInfo.auditCode = sAuditCode
                defectAuditInfo.index = sIndex

                defectAuditInfo.defects = ArrayList()
                defectAuditInfo.reportId = auditData.reportId.toString()
                val f = "defects${sIndex}.txt"
                val readDefects = readAuditFile(context, sAuditCode, f)
                var isUpdate = false
                var defect: Defects = Defects()


                defect.lotNo = lotNo

                defect.updated = "N"
                defect.syncStatus = "N"

                // An empty read means there is no defects file for this position yet, so the new
                // DefectAuditInfo with its empty list is kept and the defect is appended to it.
                if (readDefects != "") {
                    defectAuditInfo = Gson().fromJson(readDefects, DefectAuditInfo::class.java)
                    // Entries are matched on defectIndex, ignoring case. A match turns the save
                    // into an update of that entry instead of adding a second one.
                    for (def in defectAuditInfo.defects!!) {
                        if (def.defectIndex.equals(sDefectIndex, true)) {
                            // Reusing the stored index keeps the entry's identity. The millisecond
                            // timestamp from above is only used for new defects.
                            id = def.defectIndex!!
                            isUpdate = true
                            val statusDefectId = getDefectId(sAuditDir, def.defectIndex!!)
                            if (!statusDefectId.equals("", true)) {
                                def.updated = "Y"
                                def.syncStatus = "Y"
                                // Only when a DefectId is recorded for this index is the entry
                                // flagged as updated and the status file rewritten with that id.
                                saveDefectIndex(sAuditDir, def.defectIndex!!, statusDefectId!!)
                            }
                            defectId = def.defectId!!

                            defectId = getDefectId(sAuditDir, def.defectIndex!!)!!
                            // From here on the fields are written onto the object already held in
                            // defectAuditInfo.defects, so serialising the list saves the edit in
                            // place.
                            defect = def
                            break
                        }
                    }
                }

                // The picture list is rebuilt from alImages on every save, so pictures dropped
                // from alImages also disappear from a stored defect.
                defect.pics = ArrayList()
                for (i in 0 until alImages.size) {
                    var p = Pictures()
                    p.picture = alImages[i]
                    defect.pics?.add(p)
                }

                defect.defectIndex = id
                defect.sampleNo = sampleNo
                defect.sampleSize = sampleSize
                defect.defectNature = iDefectNature.toString()
                defect.defectType = type
                defect.defectCode = code
                defect.defectArea = location
                defect.remarks = remarks
                defect.colorCode = sColorCode
                defect.type = tvDefectType?.text.toString()
                defect.code = codeName
                defect.area = locName
                defect.defectId = defectId
                defect.nature = nature
                defect.dateTime = getDateTime()
                defect.position = sIndex
                // The views carry the stored value in contentDescription and the display name in
                // text. sizeName takes the text, the other fields take the value.
                defect.repairability = findViewById<View>(R.id.tvRepairability).contentDescription.toString()
                defect.style = findViewById<View>(R.id.tvStyle).contentDescription.toString()
                defect.color = findViewById<View>(R.id.tvColor).contentDescription.toString()
                defect.size = findViewById<View>(R.id.tvSize).contentDescription.toString()
                defect.sizeName = findViewById<TextView>(R.id.tvSize).text.toString()

                // When style or size is editable, the typed text replaces the value chosen from
                // the view.
                if (sStyleEditable.equals("Y", true))
                    defect.style = findViewById<EditText>(R.id.etStyle).text.toString()
                if (sSizeEditable.equals("Y", true))
                    defect.size = findViewById<EditText>(R.id.etSize).text.toString()
                // An existing entry is already in the list, so only a new defect is added. This
                // keeps the file free of duplicate entries.
                if (!isUpdate)
                    defectAuditInfo.defects?.add(defect)
                val data = Gson().toJson(defectAuditInfo)

                if (!writeAuditFile(context, data, sAuditCode, f, true, true, true))
                    error = true

                // The delete marker is kept in a field so the result callback on the UI side can
                // read it after the background work ends.
                sDelete = del
                // The progress counts move only when the nature changed. One is taken from the old
                // bucket and one is added to the new one. For example, minor 3 and major 1 become
                // minor 2 and major 2 when a minor defect becomes major. If the progress file is
                // empty, no count is touched.
                if (iDefectNature != iTempDefectNature) {

                    val f = "progress${sIndex}.txt"
                    val readProgress = readAuditFile(context, sAuditCode, f)
                    var progressData = WorkmanshipAuditActivity.AuditProgressInfo()
                    if (readProgress != "") {
                        progressData = Gson().fromJson(readProgress, WorkmanshipAuditActivity.AuditProgressInfo::class.java)
                        if (iTempDefectNature == 0)
                            progressData.minorDefects = (progressData.minorDefects!!.toInt() - 1).toString()
                        if (iTempDefectNature == 1)
                            progressData.majorDefects = (progressData.majorDefects!!.toInt() - 1).toString()
                        if (iTempDefectNature == 2)
                            progressData.criticalDefects = (progressData.criticalDefects!!.toInt() - 1).toString()


                        if (iDefectNature == 0)
                            progressData.minorDefects = (progressData.minorDefects!!.toInt() + 1).toString()
                        if (iDefectNature == 1)
                            progressData.majorDefects = (progressData.majorDefects!!.toInt() + 1).toString()
                        if (iDefectNature == 2)
                            progressData.criticalDefects = (progressData.criticalDefects!!.toInt() + 1).toString()

                        if (!writeAuditFile(context, Gson().toJson(progressData), sAuditCode, f, true, true, true))
                            error = true
                    }

                }

            } catch (e: Exception) {
                error = true
            }
            // Any exception inside the background block is reported as the generic retry error
            // rather than thrown.
            return if (error) status(getError(), getString(R.string.errorRetry))
            else status(getOk(), getString(R.string.defectSaved))

        }, fun(data: String) {

            try {
                val status = getStatus(data)
                if (status.status.equals("OK", true)) {


                    // After a "Delete" save the screen stays open and the buttons remain enabled.
                    // Otherwise the buttons are disabled to block a second submit, and the screen
                    // closes.
                    if (!sDelete.equals("Delete", true)) {
                        findViewById<View>(R.id.btnSubmitDefect).isEnabled = false
                        if (copyDefectToAll.equals("Y", true))
                            findViewById<View>(R.id.btnAddToRemaining).isEnabled = false
                        if (isEdit) {
                            showToast(context, getString(R.string.defectUpdated))
                            finish()
                        } else {
                            showToast(context, status.message!!)
                            finish()
                        }
                    }

                } else showToast(context, status.message!!)
            } catch (e: Exception) {
                showToast(context, getString(R.string.errorRetry))
            }
        })
    }

    /**
     * This does nothing when defect-status.txt does not exist or has no entry with a matching
     * Index. Errors are only logged.
     */
    private fun saveDefectIndex(auditDir: String?, defectIndex: String, defectId: String) {


        try {
            val defectStatusFile = File(auditDir, "defect-status.txt")
            if (defectStatusFile.exists()) {

                var line: String?
                val data: StringBuilder = java.lang.StringBuilder()
                val reader = BufferedReader(FileReader(defectStatusFile))

                // The lines are joined without separators, which is enough to parse a single JSON
                // array.
                while (reader.readLine().also { line = it } != null) {
                    data.append(line)
                }
                reader.close()

                val dataArr = JSONArray(data.toString())
                for (i in 0 until dataArr.length()) {
                    if (dataArr.getJSONObject(i).getString("Index").equals(defectIndex, true)) {
                        dataArr.getJSONObject(i).put("Index", defectIndex)
                        dataArr.getJSONObject(i).put("Updated", "Y")
                        dataArr.getJSONObject(i).put("DefectId", defectId)
                        // The whole array is written back, replacing the file. This happens only
                        // for the first matching entry.
                        val writer = BufferedWriter(FileWriter(defectStatusFile))
                        writer.write(dataArr.toString())
                        writer.close()
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("exception--d", e.toString())
            e.printStackTrace()
        }
    }


    fun addWorkmanshipDefect(i: Int) {
        // The nature is set before capture so that the later save reads the chosen value.
        iDefectNature = i
        takeDefectImage()
    }

    fun takeDefectImage() {

        val mediaStorageDir = File(sAuditDir)

        try {
            // This is called by reflection because the method is not in the public SDK. If it is
            // missing or fails, the exception is printed and the capture continues.
            val builder = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
            builder.invoke(null as Any?)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // When the audit directory is missing, no file name is made and the camera does not start.
        if (mediaStorageDir.exists()) {
            val date = Date()
            // Seconds elapsed since midnight
            val time1 = date.hours * 3600 + date.minutes * 60 + date.seconds
            sPicture = sAuditCode + "_" + time1 + "_" + getImageSerialNo(context, sAuditCode) + ".jpg"
            onLaunchCamera()
        }
    }

    fun onLaunchCamera() {

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        photoFile = getPhotoFileUri(sPicture)
        if (photoFile != null) {
            // This authority has to match the FileProvider declared by the app, or getUriForFile
            // throws.
            val fileProvider = FileProvider.getUriForFile(this, "com.melnetro.qbeta.fileprovider", photoFile!!)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider)
            // The camera app needs these grants to write the picture to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            try {
                startActivityForResult(intent, DEFECT_PICTURE)
            } catch (e: Exception) {
                // This is shown when no activity can handle the capture intent.
                showToast(context, getString(R.string.noCam))
            }
        }
    }

    fun getPhotoFileUri(fileName: String): File? {

        // The picture goes under the app's own external pictures directory, not the audit
        // directory checked earlier.
        val mediaStorageDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), APP_DIR)

        // A failed mkdirs is only logged, and the path is still returned.
        if (!mediaStorageDir.exists()) if (!mediaStorageDir.mkdirs()) {
            Log.d("exception 1", "failed to create directory")
        }

        return File(mediaStorageDir.path + File.separator + fileName)

    }

    /**
     * Only the camera permission is checked. Storage is not, because the picture is written to
     * app-specific storage.
     */
    private fun checkPermission(): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)

        return (cameraPermission == PackageManager.PERMISSION_GRANTED)
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE)
    }

}
