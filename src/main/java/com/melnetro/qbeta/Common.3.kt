package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Dialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.biometric.BiometricManager
import com.melnetro.qbeta.models.NameAndId
import com.melnetro.qbeta.models.Reports
import com.melnetro.qbeta.ppm.SchedulePPMActivity
import com.melnetro.qbeta.protoware.pScheduleAuditActivity
import com.melnetro.qbeta.vman.vScheduleActivity
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("NewApi")
class Common() {
    companion object {
        fun saveDefectIndex(
            context: Context,
            auditCode: String,
            sAuditDir: String,
            index: String,
            defectId: String
        ) {
            try {

                val file = File(sAuditDir, "defect-status.txt")
                val stringBuilder = StringBuilder()
                var jsonArray: JSONArray? = null
                if (file.exists()) {
                    val reader = BufferedReader(FileReader(file))

                    var line: String? = null
                    while (reader.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                    }
                    reader.close()
                    jsonArray = JSONArray(stringBuilder.toString())
                }
                if (jsonArray == null) jsonArray = JSONArray()
                var jsonObject: JSONObject? = null
                // An empty result means no entry for this index yet, so a new one is appended;
                // otherwise the existing entry is rewritten in place. The index match ignores
                // case, so "A1" and "a1" share one entry.
                if (getDefectIndex(sAuditDir, index).equals("", ignoreCase = true)) {
                    jsonObject = JSONObject()
                    jsonObject.put("Index", index)
                    // Every save resets Updated to "N", so getDefectId stops returning this defect
                    // until something marks the entry "Y" again.
                    jsonObject.put("Updated", "N")
                    jsonObject.put("DefectId", defectId)
                    jsonArray.put(jsonObject)
                    try {
                        writeAuditFile(
                            context,
                            jsonArray.toString(),
                            auditCode,
                            file.name,
                            true,
                            validateJson = true,
                            false
                        )
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                } else {
                    // Only the first entry whose Index matches is updated, then the loop stops, so
                    // any later duplicates are left as they were.
                    for (j in 0 until jsonArray.length()) {
                        if (jsonArray.getJSONObject(j).getString("Index")
                                .equals(index, ignoreCase = true)
                        ) {
                            jsonArray.getJSONObject(j).put("Index", index)
                            jsonArray.getJSONObject(j).put("Updated", "N")
                            jsonArray.getJSONObject(j).put("DefectId", defectId)
                            try {
                                writeAuditFile(
                                    context,
                                    jsonArray.toString(),
                                    auditCode,
                                    file.name,
                                    true,
                                    validateJson = true,
                                    false
                                )
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            break
                        }
                    }
                }
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }
        }

        /**
         * Returns the DefectId of the first entry matching the index whatever its Updated flag, or
         * "" when the file is missing, has no match, or cannot be parsed.
         */
        fun getDefectId1(sAuditDir: String?, index: String?): String {
            try {
                val file = File(sAuditDir, "defect-status.txt")
                var defectId = ""
                var sIndex: String
                var sUpdated: String
                if (file.exists()) {
                    val stringBuilder = StringBuilder()
                    val reader = BufferedReader(FileReader(file))
                    var line: String? = null
                    while (reader.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                    }
                    reader.close()
                    val jsonArray = JSONArray(stringBuilder.toString())
                    for (j in 0 until jsonArray.length()) {
                        sIndex = jsonArray.getJSONObject(j).getString("Index")
                        // Unlike getDefectId, the Updated value is read but not used in the match
                        // here; getString still throws if the key is absent, which returns "".
                        sUpdated = jsonArray.getJSONObject(j).getString("Updated")
                        val sDefectId = jsonArray.getJSONObject(j).getString("DefectId")
                        if (sIndex.equals(index, ignoreCase = true)) {
                            defectId = sDefectId
                            break
                        }
                    }
                }
                return defectId
            } catch (ignored: Exception) {
                ignored.printStackTrace()
                return ""
            }
        }

        /**
         * Returns a DefectId only for an entry whose Updated flag is "Y"; a pending ("N") entry
         * yields "", the same as no entry at all.
         */
        fun getDefectId(sAuditDir: String?, index: String?): String {
            try {
                val file = File(sAuditDir, "defect-status.txt")
                var defectId = ""
                var sIndex: String
                var sUpdated: String
                if (file.exists()) {
                    val stringBuilder = StringBuilder()
                    val reader = BufferedReader(FileReader(file))
                    var line: String? = null
                    while (reader.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                    }
                    reader.close()
                    val jsonArray = JSONArray(stringBuilder.toString())
                    for (j in 0 until jsonArray.length()) {
                        sIndex = jsonArray.getJSONObject(j).getString("Index")
                        sUpdated = jsonArray.getJSONObject(j).getString("Updated")
                        val sDefectId = jsonArray.getJSONObject(j).getString("DefectId")
                        if (sIndex.equals(
                                index,
                                ignoreCase = true
                            ) && sUpdated.equals("Y", ignoreCase = true)
                        ) {
                            defectId = sDefectId
                            break
                        }
                    }
                }
                return defectId
            } catch (ignored: Exception) {
                ignored.printStackTrace()
                return ""
            }
        }

        /**
         * Returns the stored Index spelling of the first case-insensitive match, or "" when none
         * is found or the file cannot be read; callers treat "" as absent.
         */
        fun getDefectIndex(sAuditDir: String, index: String): String {
            try {
                val file = File(sAuditDir, "defect-status.txt")
                var sIndex: String
                if (file.exists()) {
                    val stringBuilder = StringBuilder()
                    val reader = BufferedReader(FileReader(file))
                    var line: String? = null
                    while (reader.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                    }
                    reader.close()
                    val jsonArray = JSONArray(stringBuilder.toString())
                    for (j in 0 until jsonArray.length()) {
                        sIndex = jsonArray.getJSONObject(j).getString("Index")
                        if (sIndex.equals(index, ignoreCase = true)) {
                            return sIndex
                        }
                    }
                }
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }
            return ""
        }

        fun isBiometricHardWareAvailable(con: Context): Boolean {
            val biometricManager = BiometricManager.from(con)
            // Only BIOMETRIC_SUCCESS counts as available; every error or unknown status, including
            // -1 and -2, reports false.
            return when (biometricManager.canAuthenticate()) {
                -2 -> false
                -1 -> false
                BiometricManager.BIOMETRIC_SUCCESS -> true
                else -> false
            }
        }

        @SuppressLint("Range")
        @Throws(IllegalArgumentException::class)
        fun getFileName(context: Context, uri: Uri): String {
            // The query result is forced non-null, so a provider that returns no cursor throws
            // NullPointerException instead of the declared IllegalArgumentException.
            val returnCursor = context.contentResolver.query(uri, null, null, null, null)!!;

            // An empty cursor is closed before throwing so the cursor is not leaked.
            if (returnCursor.count <= 0){
                returnCursor.close()
                throw IllegalArgumentException("Can't obtain file name, cursor is empty")
            }

            // Move to the first row in the Cursor and read the display name.
            returnCursor.moveToFirst()

            val fileName: String = returnCursor.getString(returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
            returnCursor.close()
            return fileName
        }

        @SuppressLint("Range")
        fun getFilePath(context: Context, contentUri: Uri): String?{
            try {
                val projection = arrayOf(
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                )

                var returnCursor: Cursor? =
                    context.contentResolver.query(contentUri, projection, null, null, null)

                if(returnCursor != null){
                    // moveToFirst's result is not checked; with zero rows getString throws and the
                    // catch below returns null.
                    returnCursor!!.moveToFirst()

                    val name =
                        returnCursor.getString(returnCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
                    // Copy the content into the app's cache directory
                    val file = File(context.cacheDir, File(name).name)
                    // The display name comes from the content provider, so it is cut to its last
                    // path part and then the canonical path is checked to stay directly inside the
                    // cache directory; a name like ".." would otherwise resolve outside it.
                    if (!file.canonicalPath.startsWith(context.cacheDir.canonicalPath + File.separator)) {
                        throw IOException("Invalid file name: $name")
                    }
                    val inputStream: InputStream? =
                        context.contentResolver.openInputStream(contentUri)
                    val outputStream: OutputStream = FileOutputStream(file)
                    // Up to 1 MB, but never so small that a read can return 0 forever
                    val buffers =
                        ByteArray(Math.max(Math.min(inputStream!!.available(), 1024 * 1024), 8192))
                    // Read data from the input stream
                    var bytesRead: Int
                    while (inputStream.read(buffers).also { bytesRead = it } != -1) {
                        outputStream.write(buffers, 0, bytesRead)
                    }
                    inputStream.close()
                    outputStream.close()
                    return file.absolutePath
                }
                else {
                    Log.d("", "returnCursor is null")
                }
            } catch (e: Exception) {
                Log.d("", "exception caught at getFilePath(): " + e)
            }
            return null
        }


        /**
         * A non-empty ApiUrl saved in preferences always overrides serverType; only when it is
         * empty does 0 pick production, 1 test, and any other value development.
         */
        fun getServer(context: Context, serverType: Int): String {
            Log.e("serverUrl", getServer(context) + " : ")
            if(getServer(context)!=""){
                return getServer(context)
            }
            return when (serverType) {
                0 -> SERVER_PROD
                1 -> SERVER_TEST
                else -> SERVER_DEV
            }
        }

        fun getServer(context: Context): String {
            val sharedPreferences = context.getSharedPreferences(USER_INFO, 0)
            // The default "" means the stored value is never null here, so the !! only guards the
            // platform type.
            return  sharedPreferences.getString("ApiUrl", "")!!

        }

        fun getSyncServer(context: Context, auditCode: String): String {
            return readAuditFile(context, auditCode, "server.txt")
        }

        fun returnFailure(context: Context, auditCode: String) {
            if(isAuditCompleted(context, auditCode)){
                val sharedPreferences = context.getSharedPreferences(USER_INFO, 0)
                val iFail = sharedPreferences.getInt(auditCode + "Failure", 0)
                val iFailTime = sharedPreferences.getLong(auditCode + "FailureTime", 0)
                val currentTime = System.currentTimeMillis()
            }
        }

        fun setFailure(context: Context, status: Int, sAuditCode: String, sMessage: String){
            // HTTP 406 responses are not counted as failures.
            if(status == HttpURLConnection.HTTP_NOT_ACCEPTABLE){
                return
            }

            // Failures are tracked only for audits already completed.
            if (!isAuditCompleted(context, sAuditCode))
                return

            val userEditor = context.getSharedPreferences(USER_INFO, 0).edit()
            val sharedPreferences = context.getSharedPreferences(USER_INFO, 0)

            // The per-audit count and time live under keys built from the audit code plus a
            // suffix, e.g. audit "X12" uses "X12Failure" and "X12FailureTime".
            var iFail = sharedPreferences.getInt(sAuditCode + "Failure", 0)
            iFail = iFail + 1
            userEditor.putInt(sAuditCode + "Failure", iFail)
            userEditor.putLong(sAuditCode +"FailureTime", System.currentTimeMillis())
            // Any message containing "deleted", in any case, flags the audit with DeleteAudit =
            // "Y".
            if((sMessage.lowercase()).contains("deleted")){
                userEditor.putString(sAuditCode + "DeleteAudit", "Y")
            }
            // The stored message appends version code, version name, appValue and username,
            // separated by " : ".
            userEditor.putString(sAuditCode +"Message", "$sMessage : ${getAppVersionCode(context)} : ${getAppVersion(context)} : $appValue : ${sharedPreferences.getString("Username", "")!!}")
            userEditor.apply()
        }

        @SuppressLint("UseRequireInsteadOfGet")
        fun startSchedule(context: Context, reportId: String, reportName: String, auditCode: String, stageCode: String) {
            var intent: Intent? = null
            val userInfo: Login = getLoginData(context)
            val reports: List<Reports> = userInfo.data?.loginData?.quonda?.reports!!
            var bPPM = true
            var StageFound = 0
            var StageName = ""
            var isStyleDetailsAvail = false
            var isLineDetailsAvail = false
            // If several reports share the id, the last match sets the flags.
            for (report in reports){
                if(report.id.toString() == reportId){
                    bPPM = report.scheduleFlow.equals("PoStyle", true)
                    isLineDetailsAvail = report.lineItems.equals("Y", true)
                    isStyleDetailsAvail = report.scheduleFlow.equals("Style", true)
                }
            }

            // A PPM stage is looked up only for non-Style flows; a match needs both the stage code
            // (ignoring case) and ppm = "Y".
            if(!isStyleDetailsAvail){
                val auditStages : MutableList<NameAndId>? = userInfo.data?.loginData?.quonda?.auditStages
                for(stage in auditStages!!){
                    if(!stageCode.equals(stage.code,true) || !stage.ppm.equals("Y",true))
                        continue
                    StageName = stage.name
                    StageFound = 1
                    break
                }
            }
            // Line-item reports take priority over every other flow and return before the PPM,
            // vman and style checks.
            if(isLineDetailsAvail){
                intent = Intent(context, ScheduleLineActivity::class.java)
                intent.putExtra("ReportId", reportId)
                intent.putExtra("ReportName", reportName)
                if (auditCode != "") {
                    intent.putExtra("AuditCode", auditCode)
                    intent.putExtra("Edit", "Edit")
                }
                context.startActivity(intent)
                return
            }

            // Style flow or a matching PPM stage opens the PPM screen; stage extras are added only
            // when a stage was found.
            if(isStyleDetailsAvail || StageFound!=0){
                intent = Intent(context, SchedulePPMActivity::class.java)
                if(StageFound!=0){
                    intent.putExtra("StageCode", stageCode)
                    intent.putExtra("StageName", StageName)
                }
            } else {
                if(isVman)
                    intent = Intent(context, vScheduleActivity::class.java)
                else {
                    // bPPM is true for "PoStyle" and also when no report matched, so an unknown
                    // report id falls through to ScheduleAuditActivity.
                    intent = if(bPPM){
                        Intent(context, ScheduleAuditActivity::class.java)
                    } else {
                        Intent(context, ScheduleStylePoActivity::class.java)
                    }
                }
            }
            intent!!.putExtra("ReportId", reportId)
            intent.putExtra("ReportName", reportName)
            // A non-empty audit code marks the schedule screen as editing that audit.
            if (auditCode != "") {
                intent.putExtra("AuditCode", auditCode)
                intent.putExtra("Edit", "Edit")
            }
            context.startActivity(intent)
        }

        fun dialogSchedule(context: Context) {

            // From MainActivity, vman and Protoware open their own schedule screens directly,
            // before the add-schedule permission is checked.
            if(context is MainActivity && isVman){
                auditCode = ""
                val intent = Intent(context, vScheduleActivity::class.java)
                context.startActivity(intent)
                return
            }

            if(context is MainActivity && isProtoware){
                auditCode = ""
                val intent = Intent(context, pScheduleAuditActivity::class.java)
                context.startActivity(intent)
                return
            }
            val userInfo: Login = getLoginData(context)
            val addSchedule: String?= userInfo.data?.loginData?.user?.permissions?.schedules?.add
            // Only an explicit "N" blocks scheduling; a missing permission value allows it.
            if("N".equals(addSchedule,true)){
                return
            }

            // MainActivity skips the confirmation dialog; other screens ask first.
            if(context is MainActivity){
                auditCode = ""
                val intent = Intent(context, ScheduleReportActivity::class.java)
                context.startActivity(intent)
                return
            }

            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.file_remove_dialog)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val tvText = dialog.findViewById<TextView>(R.id.tvText)
            tvText.text = context.getString(R.string.scheduleNewInspection)

            if (isVman) tvText.text = context.getString(R.string.schAudit)

            dialog.findViewById<View>(R.id.btnNo).setOnClickListener {
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
                // The global audit code is cleared so the schedule screen starts a new audit
                // rather than editing one.
                auditCode = ""


                if(isVman){
                    val intent = Intent(context, vScheduleActivity::class.java)
                    context.startActivity(intent)
                    // These early returns leave the dialog open behind the started screen.
                    return@setOnClickListener
                } else if(isProtoware){
                    val intent = Intent(context, pScheduleAuditActivity::class.java)
                    context.startActivity(intent)
                    return@setOnClickListener
                }

                val intent = Intent(context, ScheduleReportActivity::class.java)
                context.startActivity(intent)
                dialog.dismiss()
            }
            dialog.show()
        }

        fun restartService(context: Context, serviceClass: Class<out Service>) {
            val serviceIntent = Intent(context, serviceClass)

            // A service that is already running is left as is and not restarted.
            if (isServiceRunning(context, serviceClass)) {
                Log.e(SYNC_TAG, "Service is already running: ${serviceClass.name}")
                return
            }

            try {

                // Stop the existing service
                try {
                    // Stop is attempted anyway in case a stale instance exists; a failure here is
                    // logged and does not prevent the start below.
                    context.stopService(serviceIntent)
                    Log.e(SYNC_TAG, "Stopping service: ${serviceClass.name}")
                } catch (error: Exception) {
                    error.printStackTrace()
                }

                // Proceed with starting the service
                val handler = Handler(Looper.getMainLooper()) // Use Looper to ensure the handler posts on the main thread
                // The start runs on the main thread 7.5 seconds later, giving the stop time to
                // complete.
                handler.postDelayed({
                    synchronized(this) {
                        try {
                            // From Android O on, a background start must go through
                            // startForegroundService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(serviceIntent)
                            } else {
                                context.startService(serviceIntent)
                            }
                            Log.e(SYNC_TAG, "Service restarted: ${serviceClass.name}")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.e(SYNC_TAG, "Error while starting service: ${e.message}")
                        }
                    }
                }, 7500)

            } catch (ignore: Exception) {
                ignore.printStackTrace()
                Log.e(SYNC_TAG, "Error while stopping service: ${ignore.message}")
            }
        }


        fun isServiceRunning(context: Context, serviceClass: Class<out Service>): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Matching is by class name against every running service the system reports.
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (serviceClass.getName() == service.service.className) {
                    return true
                }
            }
            return false
        }


    }
}
