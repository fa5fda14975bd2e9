package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnFailureListener
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.DefectTypes
import com.melnetro.qbeta.models.Login
import com.melnetro.qbeta.models.NameAndId
import com.melnetro.qbeta.models.Reports
import com.melnetro.qbeta.models.StatusData
import com.melnetro.qbeta.ppm.SchedulePPMActivity
import com.melnetro.qbeta.protoware.pScheduleAuditActivity
import com.melnetro.qbeta.vman.vChooseActivity
import com.melnetro.qbeta.vman.vScheduleActivity
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// Shared helpers, session management and data utilities
@SuppressLint("NewApi")
class Common {
    companion object {
        var SUPPORT_SERVER = "https://support.app.example/app/v2/"
        var SERVER_PROD = "https://prod.app.example/app/v4/"
        var SERVER_DEV = "https://dev.app.example/app/v4/"
        var SERVER_TEST = "https://test.app.example/app/v4/"
        const val LOCATION_PERMISSION_REQUEST = 9002
        const val REQUEST_ENABLE_BLUETOOTH = 9003
        const val REQUEST_ENABLE_LOCATION = 9004
        const val FILE_PROVIDER = "com.melnetro.qbeta.fileprovider"

        var isWorkmanshipFileOpen = false
        var isPastAuditCalled = false
        var isNotificationCall = false
        var isCommentNotificationCall = false
        var bCheckData = false
        var isAddToRemaining = false
        var lNotificationsCall: Long = 0L
        var isQuonda = false
        var isQmip = false
        var isVman = false
        var isProtoware = false
        var isVsnExecute = false
        var isChatOpen = false
        var isVsn = false
        var LOGOUT = ""
        var alRequests = ArrayList<String>()
        var alRequestStarted = ArrayList<String>()

        const val CONNECT_ETAPE = "CONNECT_ETAPE"
        const val SYNC_RESPONSE = "SYNC_RESPONSE"
        const val LOCATION_STATUS = "LOCATION_STATUS"
        const val BLUETOOTH_STATUS = "BLUETOOTH_STATUS"
        const val ETAPE_STATUS = "ETAPE_STATUS"
        const val ETAPE_READING = "ETAPE_READING"
        const val ETAPE_LOG = "ETAPE_LOG"


        var error = "ERROR"
        var SYNC_TAG = "Sync --1"
        var ok = "OK"
        val APP_DIR = "qBetaV2"
        val USER_INFO = "Info"
        val LOGIN_DATA = "LoginData"
        val TIME_ZONE = "GMT+05:00"

        // Max size and quality used when compressing defect images.
        val DEFECT_IMG_MAX_SIZE = 1000
        val DEFECT_IMG_QUALITY = 90

        // Max size and quality for misc images.
        val MISC_IMG_MAX_SIZE = 1500
        val MISC_IMG_QUALITY = 100

        var sUser = ""
        var sEmail = ""

        var alAuditData = ArrayList<Information>()
        var auditCode = ""
        var isAuditStart = false
        var alAuditDataPast = ArrayList<Information>()
        var alAuditDataToday = ArrayList<Information>()
        var notificationCount = 0
        var bEtapeConnected = false
        val iServerType = 0

        val isThreadRunning = AtomicBoolean(false)
        var isTaskRunning = AtomicBoolean(false)
        var isThemeSwitch = false
        var isFinalServiceRunning = false
        var bDebug = false
        var esMainThread: ScheduledExecutorService? = null
        var refreshSupport = false

        fun deleteAPIFiles(context: Context, auditCode: String) {
            val auditDir = getAuditDir(context, auditCode)
            //Delete the saved API files (save-*.txt)
            val alFilesToDelete =
                File(auditDir).list { dir, name -> name.lowercase(Locale.ROOT).startsWith("save-") && name.lowercase(
                    Locale.ROOT
                ).endsWith(".txt") }
            // File.list returns null when the audit directory cannot be listed, and this loop is
            // then skipped.
            for (entry in alFilesToDelete ?: return) {
                val tmpFile = File(auditDir, entry)
                if (tmpFile.exists()) {
                    tmpFile.delete()
                }
            }
        }

        fun formatNumberForLocale(value: String): String {
            // Only the first '.' is meant as a decimal point. Every '.' becomes the default
            // locale's separator, for example "12.5" becomes "12,5" in a comma locale.
            val separator: Char =
                DecimalFormatSymbols.getInstance(Locale.getDefault()).decimalSeparator
            return value.replace('.', separator)
        }

        @JvmStatic
        fun setEditTextFormattedNumber(editText: EditText, savedValue: String) {
            editText.setText(formatNumberForLocale(savedValue))
        }

        fun setTextViewFormattedNumber(editText: TextView, savedValue: String) {
            editText.setText(formatNumberForLocale(savedValue))
        }

        @JvmStatic
        val isExecutorActive: Boolean
            get() = if (esMainThread == null || esMainThread!!.isShutdown || esMainThread!!.isTerminated) {
                false
            } else true

        fun initializeExecutor() {
            // A new executor is made only when none exists or the old one is shut down, so a
            // running one is reused.
            if (esMainThread == null || esMainThread!!.isShutdown) {
                esMainThread = Executors.newSingleThreadScheduledExecutor()
            }
        }

        fun discardInspection(context: Context, auditCode: String) {
            val auditDir = getAuditDir(context, auditCode, false)
            val dir = File(auditDir!!)
            if (dir.exists()) {
                // Only plain files are removed here. A subdirectory that still has entries fails
                // to delete and keeps dir from being removed below.
                val alFilesToDelete = dir.list { _: File?, name: String? -> true }
                for (entry in alFilesToDelete) {
                    val tmpFile = File(auditDir, entry)
                    if (tmpFile.exists()) {
                        tmpFile.delete()
                    }
                }
                val files = dir.list()
                // The audit directory itself is deleted only once it is empty.
                if (files!!.size == 0) dir.delete()
            }
        }

        /**
         * Sorts n in place, so the caller's list is reordered. Example: [5, 1, 2, 3, 7, 8] gives
         * "1 - 3, 5, 7 - 8"; an empty list gives "". A duplicate value breaks a run and is printed
         * again.
         */
        fun formatRanges(n: ArrayList<Int>): String {
            n.sort()
            val sb = StringBuilder()

            var i = 0
            while (i < n.size) {
                if (i != 0) sb.append(", ")

                val start = n[i]
                sb.append(start)

                val startRangeIndex = i
                i++
                while (i < n.size && n[i] == n[i - 1] + 1) {
                    i++
                }

                // A range is written only when the run holds two or more values; a single value
                // stands alone.
                if (i > startRangeIndex + 1) {
                    sb.append(" - ").append(n[i - 1])
                }
            }

            return sb.toString()
        }

        /**
         * Takes the text after the last "_", keeps only its digits and stores that number plus
         * one. For "img_12.jpg" the digits are "12" and "13" is saved. With no digits, or more
         * than Int can hold, toInt throws.
         */
        fun setImageSerialNo(context: Context, auditCode: String, picture: String) {
            val numberPartParts: List<String> =
                picture.split("_")
            val numberPart = numberPartParts[numberPartParts.size - 1]
            val digitsOnly =
                numberPart.filter { it.isDigit() }
            var digitsOnly1 = digitsOnly.toInt()
            digitsOnly1++
            val editor =
                context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE)
                    .edit()

            // The key is the audit code with "ImageSerialNo" appended, so each audit keeps its own
            // counter.
            editor.putString(
                auditCode + "ImageSerialNo",
                digitsOnly1.toString()
            )
            editor.apply()
        }

        /**
         * This reads the same "Info" file that USER_INFO names in setImageSerialNo. Before any
         * serial has been saved for this audit, "1" is returned.
         */
        fun getImageSerialNo(context: Context, auditCode: String): String {
            return context.getSharedPreferences("Info", Context.MODE_PRIVATE)
                .getString(auditCode + "ImageSerialNo", "1")!!
        }

        fun deleteAppData(context: Context) {
            try {
                // Only the cache directory is cleared. Failures are printed and swallowed.
                deleteDir(context.cacheDir)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
            // An empty array yields true, because only an explicit denial fails the check.
            for (grantResult in grantResults) if (grantResult == PackageManager.PERMISSION_DENIED) return false
            return true
        }

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        fun deleteDir(dir: File?): Boolean {
            if (dir != null && dir.isDirectory) {
                val children = dir.list()
                for (i in children.indices) {
                    val success = deleteDir(File(dir, children[i]))
                    if (!success) {
                        return false
                    }
                }
                return dir.delete()
            } else if (dir != null && dir.isFile) {
                return dir.delete() // Delete the file
            }
            return false
        }


        // Runs doInBackground off the calling thread and passes its result to onPostExecute.
        fun <R> CoroutineScope.executeAsyncTask(
            onPreExecute: () -> Unit,
            doInBackground: () -> R,
            onPostExecute: (R) -> Unit
        ): Job = launch {
            onPreExecute()
            // Only doInBackground runs on the IO dispatcher. onPreExecute and onPostExecute run on
            // the scope's own dispatcher.
            val result = withContext(Dispatchers.IO) {
                doInBackground()
            }
            onPostExecute(result)
        }

        @JvmName("executeAsyncTaskIn")
        fun <R> executeAsyncTask(scope: CoroutineScope, onPreExecute: () -> Unit, doInBackground: () -> R,
                                 onPostExecute: (R) -> Unit): Job = scope.executeAsyncTask(onPreExecute, doInBackground, onPostExecute)

        /*
         * Shared static helpers for notifications, cached audit data, sync checks, view animations,
         * logout and app version info. All state lives in files under getAppDir or in
         * SharedPreferences, so callers need only a Context.
         */
        fun addNotification(cContext: Context, sId: String, sAuditCode: String, sType: String,
                            sNotification: String, sDateTime: String, sMentions: String, pic: String, name: String): Boolean
        {
            try {

                val sAuditDir = getAppDir(cContext)
                // A missing user turns into the string "null" through toString, not "", so the
                // empty check below only catches an id that is itself empty.
                val sVal = getLoginData(cContext).data?.loginData?.user?.id.toString()

                //Filter notifications for Android by this user
                if (sVal.equals("", true)) {
                    Log.e("quonda" ,"Notification SKIPPED - No User")
                    return false
                }

                // Notifications are kept per user as one JSON array in a single text file; the
                // whole file is read, changed and rewritten on each call.
                val fileEvents = File(sAuditDir, "notifications-$sVal.txt")
                var jsonArray = JSONArray()
                if (fileEvents.exists()) {
                    var line: String?
                    val sBuilder = StringBuilder()
                    val sbrEvent = BufferedReader(FileReader(fileEvents))
                    while (sbrEvent.readLine().also { line = it } != null) {
                        sBuilder.append(line)
                    }
                    sbrEvent.close()
                    // A corrupt or partial file makes JSONArray throw; the outer catch then
                    // returns false and the new notification is not stored.
                    jsonArray = JSONArray(sBuilder.toString())
                }

                @SuppressLint("SimpleDateFormat")
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss",  Locale.getDefault())
                // Timestamps made here use TIME_ZONE rather than the device zone, so they stay
                // comparable with server-supplied values passed in as sDateTime.
                sdf.timeZone = TimeZone.getTimeZone(TIME_ZONE)

                var sDateTime1 = sDateTime
                if (sDateTime.equals(""))
                    sDateTime1 = sdf.format(Date())

                var bPresent = false
                var sID1 = ""
                // Ids are compared ignoring case, so "A1" and "a1" count as the same notification
                // and the second is dropped.
                for (i in 0 until jsonArray.length()) {
                    sID1 = jsonArray.getJSONObject(i).getString("Id")

                    if (sId.equals(sID1, true)) {
                        bPresent = true
                        break
                    }
                }

                // A duplicate id leaves the file untouched but still returns true, so callers
                // cannot tell a skip from a save.
                if (!bPresent) {//Entry dont exists
                    val jsonObj = JSONObject()
                    jsonObj.put("Id", sId)
                    jsonObj.put("Notification", sNotification)
                    jsonObj.put("AuditCode", sAuditCode)
                    jsonObj.put("Type", sType)
                    jsonObj.put("Mentions", sMentions)
                    jsonObj.put("DateTime", sDateTime1)
                    // "N" marks the entry as unread; unreadNotifications counts these and
                    // resetNotifications clears them.
                    jsonObj.put("Status", "N")
                    jsonObj.put("Picture", pic)
                    jsonObj.put("Name", name)
                    jsonArray.put(jsonObj)

                    //Save event to file
                    try {
                        // A failed write is only logged and the method still returns true.
                        val writer = BufferedWriter(FileWriter(fileEvents, false))
                        writer.use { it ->
                            it.write(jsonArray.toString())
                            it.flush()
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                return true
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
                return false
            }
        }

        fun unreadNotifications(cContext: Context): Int {
            try {
                val sAuditDir = getAppDir(cContext)
                // Unlike addNotification there is no empty-user guard here; a missing id reads the
                // file named with "null".
                val sVal = getLoginData(cContext).data?.loginData?.user?.id
                val fileEvents = File(sAuditDir, "notifications-$sVal.txt")
                val jsonArray = JSONArray()
                if (fileEvents.exists()) {
                    var line: String?
                    val sBuilder = StringBuilder()
                    val sbrEvent = BufferedReader(FileReader(fileEvents))
                    while (sbrEvent.readLine().also { line = it } != null) {
                        sBuilder.append(line)
                    }
                    sbrEvent.close()
                    val sValue = sBuilder.toString()
                    val jArray = JSONArray(sValue)

                    //Count unread items - N
                    var cntFailedEvent = 0
                    for (i in 0 until jArray.length()) {
                        val sStatus = jArray.getJSONObject(i).getString("Status")
                        if (sStatus.equals("N", true)) {
                            cntFailedEvent++
                        }
                    }
                    // With no file the empty array is used, so the count is 0.
                    return cntFailedEvent
                }

                return jsonArray.length()
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
            return 0
        }

        fun resetNotifications(cContext: Context): Boolean {
            try {
                val sAuditDir = getAppDir(cContext)
                var line: String?
                val sVal = getLoginData(cContext).data?.loginData?.user?.id
                val fileEvents = File(sAuditDir, "notifications-$sVal.txt")
                var jArray = JSONArray()
                if (fileEvents.exists()) {
                    val sBuilder = StringBuilder()
                    val sbrEvent = BufferedReader(FileReader(fileEvents))
                    while (sbrEvent.readLine().also { line = it } != null) {
                        sBuilder.append(line)
                    }
                    sbrEvent.close()
                    val sValue = sBuilder.toString()
                    jArray = JSONArray(sValue)
                }
                // Status becomes "" for every entry, which marks all of them as read at once.
                for (i in 0 until jArray.length()) {
                    val jsonobject = jArray.getJSONObject(i)
                    jsonobject.put("Status", "")
                }
                try {
                    // The file is rewritten even when it did not exist, so an empty array "[]" is
                    // created on first reset.
                    val writer = BufferedWriter(FileWriter(fileEvents, false))
                    writer.use { it ->
                        it.write(jArray.toString())
                        it.flush()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                return true
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
                return false
            }
        }

        fun saveReportAuditData(context: Context, auditCode: String, data: String) {
            // USER_INFO is used for writing while the getters read "Info"; the two names must
            // refer to the same preferences file for saved data to be read back.
            val preferences: SharedPreferences? = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE)
            val editor = preferences?.edit()
            // The "auditDataR" suffix keeps the report copy apart from the "auditData" and
            // "auditData1" entries of the same audit code.
            editor?.putString(auditCode + "auditDataR", data)
            editor?.apply()
        }

        fun getReportAuditData(context: Context, auditCode: String): AuditData {
            val preferences = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
            val data = preferences.getString(auditCode + "auditDataR", "")
            val gson = Gson()
            // A missing key yields "", and Gson returns null for empty input, so callers can get
            // null despite the non-null return type.
            return gson.fromJson(data, AuditData::class.java)
        }

        fun getAuditDataAPI(context: Context, auditCode: String) {
            // Long timeouts: 100 s to connect and 300 s to read, as the audit data response can be
            // slow.
            val client = OkHttpClient().newBuilder()
                .connectTimeout(100, TimeUnit.SECONDS).readTimeout(300, TimeUnit.SECONDS)
                .build()
            val emailParams = APIParams.getEmailParams(auditCode)
            val request = API.POST(context, "quonda/audit-data.php", emailParams)
            // The response is handled on OkHttp's background thread by AuditDataApiCallback; this
            // method returns before any data is saved.
            client.newCall(request!!).enqueue(AuditDataApiCallback(context, auditCode))
        }

        fun saveAuditData(context: Context, auditCode: String, data: String) {
            val preferences: SharedPreferences? =
                context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE)
            val editor = preferences?.edit()
            editor?.putString(auditCode + "auditData", data)
            editor?.apply()
        }

        fun saveAuditDataSch(context: Context, auditCode: String, data: String) {
            val preferences: SharedPreferences? =
                context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE)
            val editor = preferences?.edit()
            editor?.putString(auditCode + "auditData1", data)
            editor?.apply()
        }

        fun getAuditDataSch(context: Context, auditCode: String): String {
            val preferences = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
            // Returns "" when nothing has been stored for this audit code.
            return preferences.getString(auditCode + "auditData1", "").toString()
        }

        fun getAuditData(context: Context, auditCode: String): Audits {
            val preferences = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
            val data = preferences.getString(auditCode + "auditData", "")
            val gson = Gson()
            return gson.fromJson(data, Audits::class.java)
        }

        fun resumeSync(context: Context) {
            Log.d(SYNC_TAG, " resume service")
            try {
                // 300000 ms = 5 min; a sync.txt older than this is treated as a stalled sync.
                val iInterval: Long = 300000 //5 Minutes

                //Check for new files
                val appDir = getAppDir(context)
                val directory = File(appDir)
                if (directory.exists() && directory.canRead() && directory.canWrite() && directory.isDirectory) {
                    val list = directory.list()
                    // list() returns null on an I/O error; the !! then throws and the outer catch
                    // ends the scan.
                    for (sItem in list!!) {
                        if (sItem == null || sItem.equals("", true))
                            continue

                        val sValue = appDir + File.separator + sItem
                        val fileAudit = File(sValue)
                        if (fileAudit.exists() && fileAudit.canRead() && fileAudit.isDirectory) {
                            val sAuditDir = sValue
                            val f = File(sAuditDir, "sync.txt")
                            if (f.exists()) {
                                val iLastModified = f.lastModified()
                                if ((System.currentTimeMillis()) > (iLastModified + iInterval)) {//Resume related process
                                    // The pending request list is cleared before each restart;
                                    // syncAudits can run once for every stale audit directory
                                    // found in the same pass.
                                    alRequests.clear()
                                    syncAudits(context)
                                }
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        fun writeSyncFile(sAuditDir: String) {
            try {
                val f = File(sAuditDir, "sync.txt")
                // Only the file's modification time matters to resumeSync; the text written is a
                // placeholder.
                val writer = BufferedWriter(FileWriter(f, false))
                writer.use { it ->
                    it.write("sync.txt")
                    it.flush()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        fun getFloat(sValue: String?): Float {
            return try {
                // A null input becomes the text "null", which fails to parse and gives 0F, as does
                // any other non-numeric text.
                sValue.toString().toFloat()
            } catch (e: java.lang.Exception) {
                e.printStackTrace();
                0F
            }
        }

        fun collapse(v: View) {
            val initialHeight: Int = v.measuredHeight
            val a: Animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    // At the last frame the view is hidden instead of being set to height 0, so it
                    // stops taking up layout space.
                    if (interpolatedTime == 1f) {
                        v.visibility = View.GONE
                    } else {
                        v.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                        v.requestLayout()
                    }
                }

                override fun willChangeBounds(): Boolean {
                    return true
                }
            }
            // Duration is 1 ms per dp of height, e.g. 300 px at density 2.0 gives 150 ms.
            a.duration = (initialHeight / v.context.resources.displayMetrics.density).toInt().toLong()
            v.startAnimation(a)
        }

        fun expand(v: View) {
            // The view is measured before being shown so the target height is known; its height is
            // then forced to 1 px, since 0 can stop the animation from running.
            v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val targetHeight: Int = v.measuredHeight
            v.layoutParams.height = 1
            v.visibility = View.VISIBLE
            val a: Animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    // At the end the height goes back to WRAP_CONTENT so later content changes can
                    // resize the view.
                    v.layoutParams.height = if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
                    v.requestLayout()
                }

                override fun willChangeBounds(): Boolean {
                    return true
                }
            }
            a.duration = (targetHeight / v.context.resources.displayMetrics.density).toInt().toLong()
            v.startAnimation(a)
        }

        fun logout(context: Activity) {
            val cContext = context as Context
            // Logout needs the server call, so it is refused offline and the user stays logged in.
            if (!isNetworkAvailable(cContext)) {
                val strInternet: String =context.resources.getString(R.string.logoutConnected)
                showToast(cContext, strInternet)
                return
            }

            val progressBox = ProgressBox()
            // Showing a dialog on a finishing or destroyed activity would throw, so the box is
            // shown only while the activity is alive.
            if (!context.isFinishing && !context.isDestroyed) {
                progressBox.show(cContext)
            }

            val client = OkHttpClient().newBuilder()
                    .connectTimeout(100, TimeUnit.SECONDS).readTimeout(300, TimeUnit.SECONDS)
                    .build()
            // Throws if no user is logged in, because of the !! on user.
            val params: ContentValues = APIParams.logoutParams(getLoginData(cContext).data?.loginData?.user!!.id)
            val request: Request = API.POST(cContext, "logout.php", params)!!
            client.newCall(request).enqueue(LogoutCallback(context, progressBox))
        }

        fun getAppVersion(context: Context): String {
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: java.lang.Exception) {
                ""
            }
        }

        fun getAppValue(): String {
            // iServerType 0 and 1 map to Prod and Test; every other value reports Dev.
            return when (Common.iServerType) {
                0 -> "Prod"
                1 -> "Test"
                else -> "Dev"
            }
        }

        fun getAppVersionCode(context: Context): Int {
            return try {
                // versionCode is deprecated on newer APIs but still returns the low 32 bits of the
                // version; 0 means the lookup failed.
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            } catch (e: java.lang.Exception) {
                0
            }
        }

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
                        returnCursor.use { it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)) }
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
                    var outputStream: OutputStream? = null
                    try {
                        outputStream = FileOutputStream(file)
                        // Up to 1 MB, but never so small that a read can return 0 forever
                        val buffers =
                            ByteArray(Math.max(Math.min(inputStream!!.available(), 1024 * 1024), 8192))
                        // Read data from the input stream
                        var bytesRead: Int
                        while (inputStream.read(buffers).also { bytesRead = it } != -1) {
                            outputStream.write(buffers, 0, bytesRead)
                        }
                    } finally {
                        inputStream?.close()
                        outputStream?.close()
                    }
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
            userEditor.putString(sAuditCode +"Message", "$sMessage : ${getAppVersionCode(context)} : ${getAppVersion(context)} : ${getAppValue()} : ${sharedPreferences.getString("Username", "")!!}")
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
                val auditStages : List<NameAndId>? = userInfo.data?.loginData?.quonda?.auditStages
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

        /**
         * Starts the sync service unless a sync is already running
         */
        fun syncAudits(context: Context) {

            // The flag is checked before the service lookup, so a sync running on a thread blocks
            // a new start even when no service instance is listed.
            if (Common.isThreadRunning.get()) {
                Log.e(SYNC_TAG, "thread is already running");
                return
            }

            if (Common.isServiceRunning(context, SyncService::class.java)) {
                Log.e("SyncService", "Service is already running");
                return;
            }

            val syncIntent = Intent(context, SyncService::class.java)

            // A plain start is tried first. If it throws, for example when a background start is
            // not allowed, the foreground-service variants are tried in turn. Every failure is
            // only logged, so the caller never learns whether the start worked.
            try {
                Log.e(SYNC_TAG, "foreground service started --2");
                context.startService(syncIntent);
            } catch (e:Exception){
                try {
                    Log.e(SYNC_TAG, "foreground service started");
                    ContextCompat.startForegroundService(context, syncIntent)
                }  catch (e:Exception){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Log.e(SYNC_TAG, "foreground service started --1");
                            context.startForegroundService(syncIntent);
                        } catch (r:Exception) {
                            r.printStackTrace()
                        }
                    }else{
                        try {
                            Log.e(SYNC_TAG, "foreground service started --2");
                            context.startService(syncIntent);
                        } catch (r:Exception) {
                            r.printStackTrace()
                        }
                    }
                }

            }

         }

        /**
         * Returns the UTF-8 MD5 digest as hex built byte by byte. The formatting rule of the loop
         * below decides the exact output length.
         */
        fun md5(sValue: String): String {
            try {

                val digest = MessageDigest.getInstance("MD5")
                digest.update(sValue.toByteArray(charset("UTF-8")))
                val messageDigest = digest.digest()

                // Create Hex String
                val hexString = StringBuilder(messageDigest.size * 2)
                for (aMessageDigest in messageDigest) {
                    // Kotlin Byte is signed, so each byte is masked to 0..255 before the check and
                    // the conversion, which always gives two hex digits.
                    if ((aMessageDigest.toInt() and 0xff) < 16)
                        hexString.append('0')
                    hexString.append(Integer.toHexString(aMessageDigest.toInt() and 0xff))
                }
                return hexString.toString()

            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("MD5 should be supported", e)
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException("UTF-8 should be supported", e)
            }

        }

        /**
         * Returns the whole file as Base64 text with DEFAULT line breaks. If the file cannot be
         * opened, it returns "". If reading stops partway, it returns the bytes read so far.
         */
        fun getFileData(sFile: String): String {

            var sFileName = sFile
            var sFileContent = ""

            try {
                if (sFileName.startsWith("file:/")) {
                    sFileName = sFileName.replace("file:///", "/").replace("file:/", "/")
                }
                val byteBuffer = ByteArrayOutputStream()
                val fInputFile = FileInputStream(sFileName)

                val buffer = ByteArray(8192)
                var len: Int
                try {
                    while (true) {
                        len = fInputFile.read(buffer)
                        if (len == -1) {
                            break
                        }
                        byteBuffer.write(buffer, 0, len)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    fInputFile.close()
                }

                sFileContent = Base64.encodeToString(byteBuffer.toByteArray(), Base64.DEFAULT)
            } catch (e: Exception) {
                Log.e("exception", e.toString())
                e.printStackTrace()
            }

            return sFileContent

        }

        fun getFileExtension(sFile: String): String {
            // With no dot, lastIndexOf gives -1, so the whole string is returned. A name ending in
            // "." gives "".
            return sFile.substring(sFile.lastIndexOf(".") + 1)
        }

        fun addPicToGallery(context: Context, photoPath: String?) {
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val f = File(photoPath)
            val contentUri = Uri.fromFile(f)
            mediaScanIntent.data = contentUri
            context.sendBroadcast(mediaScanIntent)
        }

        /**
         * Returns false on any failure, including a null file, and the destination may then be
         * left partly written.
         */
        fun copyFile(fSource: File?, fDestination: File?): Boolean {

            try {

                val source = FileInputStream(fSource).channel
                val destination = FileOutputStream(fDestination).channel

                // transferTo copies up to source.size() bytes from offset 0, and a destination
                // that already exists is truncated by FileOutputStream.
                source.transferTo(0, source.size(), destination)
                source.close()
                destination.close()

                return true
            } catch (e: Exception) {
                return false
            }


        }

        fun resizeImage(fInputFile: File, fOutputFile: File, iMaxDimension: Int): Boolean {
            return resizeImage(fInputFile, fOutputFile, iMaxDimension, DEFECT_IMG_QUALITY)
        }

        fun resizeImage(fInputFile: File, fOutputFile:File, iMaxDimension: Int, iQuality: Int): Boolean {

            var result = true
            try {
                val istream = FileInputStream(fInputFile)

                //Decode image size
                val o = BitmapFactory.Options()
                o.inJustDecodeBounds = true

                BitmapFactory.decodeStream(istream, null, o)
                istream.close()

                var width_tmp = o.outWidth
                var height_tmp = o.outHeight

                val istream2 = FileInputStream(fInputFile)

                //Decode with inSampleSize
                val o2 = BitmapFactory.Options()
                // Integer division gives the sample factor, e.g. 4000x3000 with max 1000 gives
                // max(4, 3) = 4. If both sides are below the max, the factor is 0, which the
                // decoder treats as 1. An iMaxDimension of 0 throws ArithmeticException, and that
                // is not an IOException, so it escapes this method.
                o2.inSampleSize = Math.max(width_tmp/iMaxDimension, height_tmp/iMaxDimension)

                var bitmap = istream2.use { BitmapFactory.decodeStream(it, null, o2) }

                val matrix = Matrix()
                val imgWidth  = bitmap!!.width.toFloat()
                val imgHeight = bitmap.height.toFloat()
                val src = RectF(0f, 0f, imgWidth, imgHeight)
                val dest = RectF(0f, 0f, iMaxDimension.toFloat(), iMaxDimension.toFloat())
                // CENTER fit keeps the aspect ratio inside an iMaxDimension square, so both scale
                // entries are the same. For example, 1000x750 into 800 gives a scale of 0.8 and an
                // output of 800x600.
                matrix.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER)

                var scale = FloatArray(9)
                matrix.getValues(scale)
                bitmap = Bitmap.createScaledBitmap(bitmap,(bitmap.width * scale[Matrix.MSCALE_X]).toInt(),(bitmap.height * scale[Matrix.MSCALE_Y]).toInt(),true)

                try {
                    val output = FileOutputStream(fOutputFile)
                    output.use { bitmap.compress(Bitmap.CompressFormat.JPEG, iQuality, it) }

                    // EXIF is copied after the JPEG is written because ExifInterface can only
                    // rewrite attributes of a file that already holds image data.
                    var exif = ExifInterface(fInputFile.absolutePath)
                    val sExifData = arrayOf("FNumber","DateTime","ExposureTime","Flash","FocalLength","GPSAltitude","GPSAltitudeRef","GPSDateStamp","GPSLatitude","GPSLatitudeRef","GPSLongitude","GPSLongitudeRef","GPSProcessingMethod","GPSTimeStamp","ISOSpeedRatings","Make","Model","Orientation","WhiteBalance")

                    var exif2 =  ExifInterface(fOutputFile.absolutePath)

                    for (dataIndex in sExifData.indices){
                        val curValue = exif.getAttribute(sExifData[dataIndex])
                        if (curValue != null) {
                            exif2.setAttribute(sExifData[dataIndex], curValue)
                        }
                    }
                    // Both size tags are written as iMaxDimension even when the scaled bitmap is
                    // smaller on one side, such as 800x600.
                    exif2.setAttribute("ImageWidth", iMaxDimension.toString())
                    exif2.setAttribute("ImageLength", iMaxDimension.toString())
                    exif2.saveAttributes()
                    result = true
                }catch (e: Exception){
                    Log.e("Exception", "Resize ERROR : " + fOutputFile.absolutePath + " :: " + e)
                    result = false
                }
            } catch (e: IOException) {
                Log.e("Exception", "Resize ERROR ::: " + fOutputFile.absolutePath + " :: " + e)
                result = false
            }


            return result
        }

        /**
         * Only the 90, 180 and 270 tags cause a rotation. Mirrored or missing orientations leave
         * the file as it is.
         */
        fun rotateToCorrectAngle(fPicture: File) {
            try {
                val exif = ExifInterface(fPicture.absolutePath)


                val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
                )

                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotateImage(fPicture, 180f)
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotateImage(fPicture, 270f)
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotateImage(fPicture, 90f)
                }

            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }

        /**
         * Copies the content behind the uri into a new file and returns its path. It returns null
         * when the uri has no authority or the copy fails.
         */
        fun getPathFromInputStreamUri(context: Context, uri: Uri): String? {
            var inputStream: InputStream? = null
            var filePath: String? = null

            if (uri.authority != null) {
                try {

                    inputStream = context.contentResolver.openInputStream(uri) // context needed
                    val photoFile = createTemporalFileFrom(inputStream)

                    filePath = photoFile?.absolutePath

                } catch (e: Exception) {
                    e.printStackTrace()

                } finally {
                    try {
                        inputStream?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }

            return filePath
        }

        private fun createTemporalFileFrom(inputStream: InputStream?): File? {
            var targetFile: File? = null
            if (inputStream != null) {
                var read: Int
                val buffer = ByteArray(8 * 1024)
                // The name is based on the current time in milliseconds, so two copies made in the
                // same millisecond use the same path and the second overwrites the first.
                targetFile = File(getDownloadsDir() + System.currentTimeMillis() + ".jpg")
                val outputStream = FileOutputStream(targetFile!!)
                while (true) {
                    read = inputStream!!.read(buffer)
                    if (read == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, read)
                }
                outputStream.flush()
                try {
                    outputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return targetFile
        }

        fun status(stats: String, message: String):String{
            var statuDat = StatusData()
            statuDat.status = stats
            statuDat.message = message
            return Gson().toJson(statuDat).toString()
        }

        fun getStatus(data:String): StatusData {
            return Gson().fromJson(data,StatusData::class.java)
        }

        /**
         * Writes the rotated JPEG at quality 90 to "rotated.tmp" next to the source, then replaces
         * the source with it. Two rotations running in the same folder share that temporary name.
         */
        fun rotateImage(fSource: File, fAngle: Float): Boolean {

            try {
                val bmpSource = BitmapFactory.decodeFile(fSource.absolutePath)

                val matrix = Matrix()
                matrix.setRotate(fAngle)


                val bmpRotated = Bitmap.createBitmap(
                    bmpSource, 0, 0, bmpSource.width,
                    bmpSource.height, matrix, true
                )

                val tmpFile = File(fSource.parent, "rotated.tmp")
                val out = FileOutputStream(tmpFile)

                out.use { bmpRotated!!.compress(Bitmap.CompressFormat.JPEG, 90, it) }

                // Copy the old attributes and reset the orientation
                val exIF = ExifInterface(fSource.absolutePath)

                val sExifData = arrayOf(
                    "FNumber",
                    "DateTime",
                    "ExposureTime",
                    "Flash",
                    "FocalLength",
                    "GPSAltitude",
                    "GPSAltitudeRef",
                    "GPSDateStamp",
                    "GPSLatitude",
                    "GPSLatitudeRef",
                    "GPSLongitude",
                    "GPSLongitudeRef",
                    "GPSProcessingMethod",
                    "GPSTimeStamp",
                    "ISOSpeedRatings",
                    "Make",
                    "Model",
                    "WhiteBalance"
                )

                val exIF2 = ExifInterface(tmpFile.absolutePath)
                for (i in sExifData.indices) {
                    val curValue = exIF.getAttribute(sExifData[i])
                    if (curValue != null) {
                        exIF2.setAttribute(sExifData[i], curValue)
                    }
                }

                // Orientation is reset to 1 (normal) because the pixels are now upright, and
                // keeping the old tag would make viewers rotate the image a second time.
                exIF2.setAttribute("Orientation", "1")
                exIF2.saveAttributes()

                // The source is deleted before the rename, so if the rename fails only the
                // temporary file is left.
                fSource.delete()
                tmpFile.renameTo(fSource)

                return true

            } catch (ex: Exception) {
                return false
            }

        }

        fun turnOnBluetooth(objActivity: Activity) {
            try {
                // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S). On older
                // versions the enable request is always sent.
                if(ActivityCompat.checkSelfPermission(objActivity, android.Manifest.permission.BLUETOOTH_CONNECT)==PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                    objActivity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        fun isGpsOn(objContext: Context): Boolean {
            val manager = objContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            try {
                // Either the GPS or the network provider being on counts as location on. Any
                // exception is treated as off.
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    return true
                }
                if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    return true
                }
            } catch (e: Exception) {

            }

            return false
        }

        fun turnOnGps(objActivity: Activity?) {
            val locationRequest = LocationRequest.create()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationRequest.interval = 10000
            // The fastest interval is a fifth of the 10 s interval, which is 2 s.
            locationRequest.fastestInterval = (10000 / 5).toLong()

            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setNeedBle(true)
            builder.setAlwaysShow(true)

            val result = LocationServices.getSettingsClient(objActivity!!).checkLocationSettings(builder.build())

            result.addOnSuccessListener(objActivity) { response ->
                response.locationSettingsStates
            }

            result.addOnFailureListener(objActivity, OnFailureListener { e ->
                val statusCode = (e as ApiException).statusCode
                when (statusCode) {

                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        try {

                            // RESOLUTION_REQUIRED is handled by showing the system dialog with
                            // request code REQUEST_ENABLE_LOCATION. All other status codes are ignored.
                            val resolvableApiException = e as ResolvableApiException
                            resolvableApiException.startResolutionForResult(objActivity, REQUEST_ENABLE_LOCATION)
                        } catch (sendEx: IntentSender.SendIntentException) {

                        }

                    }
                }
            })
        }

        fun hasPermissions(objContext: Context): Boolean {
            val targetSdkVersion = objContext.applicationInfo.targetSdkVersion
            if (objContext.applicationContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH)!= PackageManager.PERMISSION_GRANTED) {
                return false
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetSdkVersion >= Build.VERSION_CODES.Q) {
                if (objContext.applicationContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            } else {
                if (objContext.applicationContext.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }

        fun isBluetoothOn(): Boolean {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            return if (bluetoothAdapter == null) {
                false
            } else {
                bluetoothAdapter.isEnabled()
            }
        }

        /**
         * Returns the largest power of two that keeps both halved sides at or above the request.
         * For example, 4000x3000 to 1000x750 gives 4, since 2000/2 >= 1000 and 1500/2 >= 750, but
         * 2000/4 < 1000.
         */
        fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Raw height and width of image
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            if (height > reqHeight || width > reqWidth) {

                val halfHeight = height / 2
                val halfWidth = width / 2

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth
                ) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }

        fun decodeSampledBitmapFromResource(
            res: Resources?,
            resId: String?,
            reqWidth: Int,
            reqHeight: Int
        ): Bitmap? {

            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // The bounds-only pass fills outWidth and outHeight without allocating pixels. resId
            // is used as a file path here.
            BitmapFactory.decodeFile(resId, options)

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            // RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory the decoded
            // bitmap needs.
            options.inPreferredConfig = Bitmap.Config.RGB_565
            options.inDither = true
            return BitmapFactory.decodeFile(resId, options)
        }
        fun getResultColor(context: Context, result: String): String{
            val auditLoginData = Common.getLoginData(context = context)
            val loginData = auditLoginData.data

            var daTypes:List<DefectTypes>? = loginData?.loginData?.quonda?.auditResults

            // A missing result list throws. An unmatched code falls back to the default colour
            // below, and the matching ignores case.
            for (objDef in daTypes!!) {
                if(result.equals(objDef.code, true)){
                    return objDef.color
                }
            }
            return "#328660"
        }

        fun getResultText(context: Context, result: String): String {
            // Throws if any part of the stored login data chain is null. A code with no match
            // returns an empty string; matching ignores case.
            for (data in getLoginData(context).data?.loginData?.quonda?.auditResults!!) {
                if (result.equals(data.code, true)) {
                    return data.name
                }
            }
            return ""
        }

        fun getDateTime(): String {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // Formats the current time in the app's fixed TIME_ZONE instead of the device zone, so
            // stamps agree across devices.
            dateFormat.timeZone = TimeZone.getTimeZone(TIME_ZONE)
            return dateFormat.format(Date())
        }

        fun listOfFiles(context: Context, auditCode: String, files: String): Array<String>? {
            val file = File(getAuditDir(context, auditCode, false))
            // Matches files whose lowercased name starts with the given prefix and ends in ".txt".
            // The prefix itself is not lowercased, so it must be passed in lower case to match.
            // Returns null if the audit directory cannot be listed.
            return file.list(FilenameFilter { s, name ->
                (name.lowercase(Locale.ROOT).startsWith(files) &&
                        name.lowercase(Locale.ROOT).endsWith(".txt"))

            })
        }

        fun getImagesAuditDir(): String {
            val file =
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path)
            try {
                // mkdirs reports failure by returning false rather than throwing, so the path is
                // returned whether or not the folder exists.
                file.mkdirs()
            } catch (ex: Exception) {
                Log.e("Exception", "Audit Folder :: $ex")
            }
            return file.absolutePath
        }

        fun checkLocationSettings(objContext: Context, objActivity: Activity) {
            val mLocationManager =
                objContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val bEnable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            // The dialog only appears when the GPS provider is off; network location alone does
            // not satisfy this check.
            if (!bEnable) {
                val alertDialog = AlertDialog.Builder(objContext)
                alertDialog.setTitle(objContext.getString(R.string.location))
                alertDialog.setMessage(objContext.getString(R.string.enableLocation))
                alertDialog.setPositiveButton(objContext.getString(R.string.locSettings)) { dialog, which ->
                    objContext.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    dialog.dismiss()
                }
                alertDialog.setNegativeButton(objContext.getString(R.string.cancel)) { dialog, which ->
                    objActivity.moveTaskToBack(true)
                    dialog.dismiss()
                }
                alertDialog.show()
            }
        }

        fun setViewMoreProtoware(context: Context, auditCode: String, llParent: LinearLayout) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val llContainer = inflater.inflate(R.layout.view_more_protoware, null) as LinearLayout
            // A one-element array holds the expanded state, so the click listener can flip it on
            // each tap; it starts collapsed.
            val clicked = booleanArrayOf(false)
            val llDropDown = llContainer.findViewById<LinearLayout>(R.id.llDropDown)
            val ivDropDown = llContainer.findViewById<ImageView>(R.id.ivDropdown)
            val expandableLayout = llContainer.findViewById<ExpandableLayout>(R.id.expandable_layout)
            val tvAuditDetail = llContainer.findViewById<TextView>(R.id.tvAuditDetail)
            val tvBrand = llContainer.findViewById<TextView>(R.id.tvBrand)
            val tvVendor = llContainer.findViewById<TextView>(R.id.tvVendor)
            val tvWashColor = llContainer.findViewById<TextView>(R.id.tvWashColor)
            val tvSampleType = llContainer.findViewById<TextView>(R.id.tvSampleType)
            val tvStyle = llContainer.findViewById<TextView>(R.id.tvStyle)
            val tvSeason = llContainer.findViewById<TextView>(R.id.tvSeason)
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences("Info", Context.MODE_PRIVATE)
            // An audit with no stored data gives an empty string, which JSONObject rejects; the
            // catch then leaves every field blank.
            val response = sharedPreferences.getString(auditCode + "AuditData", "")
            try {
                // The fields are set in order inside one try, so a missing key leaves that field
                // and all later ones unset.
                val fullObj = JSONObject(response)
                tvBrand.text = fullObj.getJSONObject("brand").getString("name")
                tvVendor.text = fullObj.getJSONObject("vendor").getString("name")
                tvStyle.text = fullObj.getJSONObject("style").getString("styleNo")
                tvSeason.text = fullObj.getJSONObject("season").getString("name")
                tvSampleType.text = fullObj.getString("sampleType")
                tvWashColor.text = fullObj.getString("wash")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The panel is still added when the drop-down row is absent, but it then cannot be
            // expanded.
            if (llDropDown != null) {
                llDropDown.setOnClickListener {
                    if (!clicked[0]) {
                        ivDropDown.animate().rotation(180f).start()
                        expandableLayout.expand(true)
                        tvAuditDetail.text = context.getString(R.string.showLess)
                        clicked[0] = true
                    } else {
                        ivDropDown.animate().rotation(0f).start()
                        expandableLayout.collapse(true)
                        tvAuditDetail.text = context.getString(R.string.viewMore)
                        clicked[0] = false
                    }
                }
            }
            llParent.addView(llContainer)
        }

        fun setViewMoreVman(context: Context, auditCode: String, llParent: LinearLayout) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val llContainer = inflater.inflate(R.layout.view_more_vman, null) as LinearLayout
            val clicked = booleanArrayOf(false)
            val llDropDown = llContainer.findViewById<LinearLayout>(R.id.llDropDown)
            val ivDropDown = llContainer.findViewById<ImageView>(R.id.ivDropdown)
            val expandableLayout = llContainer.findViewById<ExpandableLayout>(R.id.expandable_layout)
            val tvAuditDetail = llContainer.findViewById<TextView>(R.id.tvAuditDetail)
            val tvInspectionCategory = llContainer.findViewById<TextView>(R.id.tvInspectionCategory)
            val tvInspectionType = llContainer.findViewById<TextView>(R.id.tvInspectionType)
            val tvBrand = llContainer.findViewById<TextView>(R.id.tvBrand)
            val tvVendor = llContainer.findViewById<TextView>(R.id.tvVendor)
            val tvVendorUnit = llContainer.findViewById<TextView>(R.id.tvVendorUnit)
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences("Info", Context.MODE_PRIVATE)
            val response = sharedPreferences.getString(auditCode + "AuditData", "")
            // As in the other panel, missing or empty stored data leaves the fields blank.
            try {
                val fullObj = JSONObject(response)
                tvInspectionCategory.text = fullObj.getJSONObject("category").getString("name")
                tvInspectionType.text = fullObj.getJSONObject("auditType").getString("name")
                tvBrand.text = fullObj.getJSONObject("brand").getString("name")
                tvVendor.text = fullObj.getJSONObject("vendor").getString("name")
                tvVendorUnit.text = fullObj.getJSONObject("unit").getString("name")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (llDropDown != null) {
                llDropDown.setOnClickListener {
                    if (!clicked[0]) {
                        ivDropDown.animate().rotation(180f).start()
                        expandableLayout.expand(true)
                        tvAuditDetail.text = context.getString(R.string.showLess)
                        clicked[0] = true
                    } else {
                        ivDropDown.animate().rotation(0f).start()
                        expandableLayout.collapse(true)
                        tvAuditDetail.text = context.getString(R.string.viewMore)
                        clicked[0] = false
                    }
                }
            }
            llParent.addView(llContainer)
        }

        fun setViewMore(context: Context, llParent: LinearLayout, audit: Audits) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val llContainer = inflater.inflate(R.layout.view_more_layout, null) as LinearLayout
            val clicked = booleanArrayOf(false)
            val llDropDown = llContainer.findViewById<LinearLayout>(R.id.llDropDown)
            val ivDropDown = llContainer.findViewById<ImageView>(R.id.ivDropdown)
            val expandableLayout = llContainer.findViewById<ExpandableLayout>(R.id.expandable_layout)
            val tvAuditDetail = llContainer.findViewById<TextView>(R.id.tvAuditDetail)
            val tvPos = llContainer.findViewById<TextView>(R.id.tvPos)
            val tvSeason = llContainer.findViewById<TextView>(R.id.tvSeason)
            val tvStyle = llContainer.findViewById<TextView>(R.id.tvStyle)
            val tvOrderQty = llContainer.findViewById<TextView>(R.id.tvOrderQty)
            val tvSizes = llContainer.findViewById<TextView>(R.id.tvSizes)
            val tvColors = llContainer.findViewById<TextView>(R.id.tvColors)

            val styles = ArrayList<KeyValue>()
            val colors = ArrayList<KeyValue>()
            var stylList = ""
            var sizeList = ""
            var colorList = ""

            //styles
            for (item in audit.lineItems!!) {
                // Throws if lineItems or any styleNo is null.
                styles.add(KeyValue("${item.styleId}", item.styleNo!!))
            }
            val styleListBuilder = StringBuilder()
            // Duplicate style ids from several line items are collapsed before joining, so each
            // style appears once; for example items with styles A, A, B give "A, B".
            for (id in noRepeat(styles)) {
                styleListBuilder.append(id.value).append(", ")
            }
            try {
                stylList = styleListBuilder.toString()
                try {
                    // A list with no entries builds an empty string, so substring(0, -2) throws;
                    // the catch leaves stylList empty, which later hides the style row.
                    stylList = stylList.substring(0, stylList.length - 2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            //sizes
            val sizeListBuilder = StringBuilder()
            // Sizes are listed in ascending id order, not in the order received. A null sizes list
            // throws here.
            for (id in audit.sizes?.sortedBy { it.id }!!) {
                sizeListBuilder.append(id.name).append(", ")
            }
            try {
                sizeList = sizeListBuilder.toString()
                try {
                    // With no sizes the builder is empty and substring throws; sizeList then stays
                    // empty and the sizes row is hidden below.
                    sizeList = sizeList.substring(0, sizeList.length - 2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            //colors
            for (item in audit.lineItems!!) {
                colors.add(KeyValue("${item.colorId}", item.colorName!!))
            }
            val colorListBuilder = StringBuilder()
            // Colors are deduplicated the same way as styles, so line items sharing a color list
            // it once.
            for (id in noRepeat(colors)) {
                colorListBuilder.append(id.value).append(", ")
            }
            try {
                colorList = colorListBuilder.toString()
                try {
                    // Drops the trailing ", " separator; on an empty list the throw is caught and
                    // colorList stays empty, hiding the colors row.
                    colorList = colorList.substring(0, colorList.length - 2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            tvPos.text = audit.po?.poNo
            tvSeason.text = audit.po?.season
            tvStyle.text = stylList
            tvSizes.text = sizeList
            tvColors.text = colorList
            tvOrderQty.text = "${audit.orderQty}"

            // equals on a null poNo returns false, so a missing PO keeps the row visible and shows
            // no text; only an empty string hides it.
            if (audit.po?.poNo.equals("", true)) {
                llContainer.findViewById<View>(R.id.llPos).visibility = View.GONE
            }
            if (stylList.equals("", true)) {
                llContainer.findViewById<View>(R.id.llStyle).visibility = View.GONE
            }
            if (audit.po?.season.equals("", true)) {
                llContainer.findViewById<View>(R.id.llSeason).visibility = View.GONE
            }
            if (colorList.equals("", true)) {
                llContainer.findViewById<View>(R.id.llColorM).visibility = View.GONE
            }
            if (sizeList.equals("", true)) {
                llContainer.findViewById<View>(R.id.llSizes).visibility = View.GONE
            }
            // Throws if orderQty is null; a quantity of zero hides the row.
            if (audit.orderQty!! == 0) {
                llContainer.findViewById<View>(R.id.llQty).visibility = View.GONE
            }
            // Only reportId 69 keeps PO numbers under the PO row and styles under the style row,
            // and also shows the reference number. Every other report swaps the two values and
            // their labels.
            if ("${audit.reportId}".equals("69", true)) {
                llContainer.findViewById<LinearLayout>(R.id.llReferenceNumber).visibility =
                    View.VISIBLE
                (llContainer.findViewById<View>(R.id.tvReferenceNumber) as TextView).text =
                    audit.style?.referenceNo
            }else{
                // The swap depends on stylList and the PO number both being computed above. The
                // rows hidden for empty values keep their layout ids, so a hidden row stays hidden
                // even though its content moved.
                tvStyle.text = audit.po?.poNo
                tvPos.text = stylList
                val styleLabel=llContainer.findViewById<View>(R.id.tvStyleLable) as TextView
                styleLabel.text=context.getString(R.string.PONumbers)
                val poLabel=llContainer.findViewById<View>(R.id.tvPoLable) as TextView
                poLabel.text=context.getString(R.string.styles)
            }

            if (llDropDown != null) {
                llDropDown.setOnClickListener {
                    if (!clicked[0]) {
                        ivDropDown.animate().rotation(180f).start()
                        expandableLayout.expand(true)
                        tvAuditDetail.text = context.getString(R.string.showLess)
                        clicked[0] = true
                    } else {
                        ivDropDown.animate().rotation(0f).start()
                        expandableLayout.collapse(true)
                        tvAuditDetail.text = context.getString(R.string.viewMore)
                        clicked[0] = false
                    }
                }
            }
            llParent.addView(llContainer)
        }

        fun autoLogout(context: Activity) {
            try {
                // Current time is formatted and re-parsed in the configured zone; the parse drops
                // milliseconds, so date1TimeInMilli is whole seconds.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                dateFormat.timeZone = TimeZone.getTimeZone(TIME_ZONE)
                val currentDate = dateFormat.format(Date())
                val date1 = dateFormat.parse(currentDate)
                val date1TimeInMilli = date1.time

                // Logout is only checked while online.
                if (isNetworkAvailable(context)) {
                    val sessionTime = getLoginData(context).data?.loginData?.user?.sessionTime
                    val maxTime = 1

                    // Logs out when the stored session time is at least 1 and earlier than now in
                    // milliseconds, so a session time of 0 never triggers it. A null session time
                    // throws and is swallowed by the catch below.
                    if (sessionTime!! in maxTime..<date1TimeInMilli) {
                        logout(context)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * check is a one-element array so the caller sees the toggled state; true means expanded.
         */
        private fun setViewMore(check: BooleanArray, ivDropDown: ImageView, expandableLayout: ExpandableLayout, tvDropDownLabel: TextView, context: Context, tvCollapseExpand: View) {
            if (!check[0]) {
                ivDropDown.animate().rotation(180f).start()
                expandableLayout.expand(true)
                tvDropDownLabel.text = context.getString(R.string.showLess)
                check[0] = true
                return
            }
            ivDropDown.animate().rotation(0f).start()
            expandableLayout.collapse(true)
            tvDropDownLabel.text = context.getString(R.string.viewMore)
            check[0] = false
        }


        fun isLocationEnabled(context: Context): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // This is a new method provided in API 28
                val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                lm.isLocationEnabled
            } else {
                // This was deprecated in API 28
                val mode = Settings.Secure.getInt(
                    context.contentResolver,
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF
                )
                mode != Settings.Secure.LOCATION_MODE_OFF
            }
        }

        /**
         * Returns the first address line, or "" when nothing is found or the geocoder fails.
         * Unparseable coordinates become 0.0, 0.0.
         */
        fun getGpsLocation(cContext: Context, sLatitude: String?, sLongitude: String?): String {
            var sAddress = ""
            try {
                val oGeo = Geocoder(cContext, Locale.getDefault())
                val oAddressList: List<Address> =
                    oGeo.getFromLocation(getDouble(sLatitude), getDouble(sLongitude), 1)!!
                if (oAddressList.size > 0) {
                    sAddress = oAddressList[0].getAddressLine(0)
                }
            } catch (ex: IOException) {
                Log.e("Location", "Geocoding ERROR: $ex")
            }
            return sAddress
        }

        fun customString(context: Context, s: String): String {
            val color = ContextCompat.getColor(context, R.color.tabColor)
            // The color int becomes ARGB hex and is parsed back to the same int, so the font tag
            // carries a decimal color value.
            val colorString = "#" + Integer.toHexString(color)
            val colorStringEnabled = Color.parseColor(colorString)
            return "<font color='$colorStringEnabled'> <b>$s</b></font>"
        }

        fun setDarkMode(context: Context, darkMode: String) {
            val sharedPreferences: SharedPreferences = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = sharedPreferences.edit()
            editor.putString("DarkMode", darkMode)
            editor.apply()
        }

        /**
         * Reads from "Info" while setDarkMode writes to USER_INFO; both must name the same
         * file for the value to round-trip. Returns "" when unset.
         */
        fun getDarkMode(context: Context): String {
            val preferences: SharedPreferences = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
            return preferences.getString("DarkMode", "")!!
        }

        /**
         * The radius is 70dp with a light border, or 35dp with a grey border when isProtoware;
         * margin 2dp and border 1dp are converted to pixels.
         */
        fun setPicture(context: Context, url: String, ivPicture: ImageView, isProtoware: Boolean) {
            val sizeDp: Int
            val colorStringEnabled = if (!isProtoware) {
                sizeDp = 70
                "#F2F2F2"
            } else {
                sizeDp = 35
                "#808A9B"
            }

            val mImageRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp.toFloat(), context.resources.displayMetrics).toInt()
            val mImageMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, context.resources.displayMetrics).toInt()
            val mImageBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics).toInt()
            Glide.with(context).load(url).apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(context, mImageRadius, mImageBorder, colorStringEnabled, mImageMargin))).into(ivPicture)
        }

        /**
         * Prefers ANDROID_ID. When that is null or empty, a random UUID is used instead, which
         * differs on every call.
         */
        fun getDeviceId(context: Context): String {
            var deviceUuid: String? = ""

            try {
                deviceUuid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (deviceUuid == null || deviceUuid.equals("", ignoreCase = true)) {
                deviceUuid = UUID.randomUUID().toString()
                // randomUUID never returns null or empty, so this retry never runs.
                if (deviceUuid == null || deviceUuid.equals("", ignoreCase = true)) {
                    try {
                        deviceUuid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if (deviceUuid == null || deviceUuid.equals("", ignoreCase = true)) {
                }
            }
            return deviceUuid!!
        }


        /**
         * Keeps the first entry for each key in input order; later entries with the same key are
         * dropped. Cost is quadratic in list size.
         */
        fun noRepeat(noRepeat: ArrayList<KeyValue>): ArrayList<KeyValue> {
            val values = ArrayList<KeyValue>()
            for (keyVal in noRepeat) {
                var b = true
                for (values1 in values) {
                    if (values1.key == keyVal.key || values1 == keyVal) {
                        b = false
                        break
                    }
                }
                if (b) {
                    values.add(keyVal)
                }
            }
            return values

        }

        /**
         * Finishes the activity only when no user is stored, i.e. after signout.
         */
        fun finishActivity(activity: Activity) {
            val sharedPref = activity.getSharedPreferences("Info", Activity.MODE_PRIVATE)
            var sUser = sharedPref.getString("User", "")
            if (sUser.equals("", true)) {
                activity.finish()
            }
        }


        fun getUser(): String {
            return sUser
        }

        /**
         * Null or malformed input gives 0.0 rather than an exception.
         */
        fun getDouble(sValue: String?): Double {
            try {
                return java.lang.Double.valueOf(sValue)
            } catch (e: Exception) {
            }
            return 0.0
        }

        /**
         * Null, malformed or out-of-range input gives 0.
         */
        fun getInt(sValue: String?): Int {
            try {
                return Integer.valueOf(sValue)
            } catch (e: Exception) {
            }
            return 0
        }

        /**
         * Parses with the device locale's separators, so "1,5" is 1.5 in a comma locale.
         * Unparseable input gives 0.0, since parse returns null instead of throwing.
         */
        fun parseDecimal(input: String): Double {
            var output: Number? = 0.0
            try {
                val format = NumberFormat.getNumberInstance(Locale.getDefault())
                output = format.parse(input, ParsePosition(0))
            } catch (ignore: Exception) {
            }
            return output?.toDouble() ?: 0.0
        }

        fun setDefaultLanguage(context: Context) {
            val sysLang: String = Locale.getDefault().language
            val resources = context.resources
            val displayMetrics = resources.displayMetrics
            val configuration = resources.configuration
            configuration.setLocale(Locale(sysLang))
            resources.updateConfiguration(configuration, displayMetrics)
        }

        /**
         * Clears the stored user and API URL before the login screen opens, so the restarted flow
         * finds no session.
         */
        fun signout(activity: Activity) {
            val editor = activity.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE).edit()
            editor.putString("SyncService", "N")
            editor.putString("User", "")
            editor.putString("ApiUrl", "")
            editor.apply()
            sUser = ""
            activity.finish()
            val intent = Intent(activity, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // Assigning flags replaces NO_ANIMATION, so only CLEAR_TOP applies.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity.startActivity(intent)
        }


        /**
         * An unset language gives Locale(""), the root locale.
         */
        fun setLanguage(context: Context) {
            val sharedPreferences = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
            val lang = sharedPreferences.getString("Language", "")
            val resources: Resources = context.resources
            val displayMetrics: DisplayMetrics = resources.displayMetrics
            val configuration: Configuration = resources.configuration
            configuration.setLocale(Locale(lang))
            resources.updateConfiguration(configuration, displayMetrics)
        }

        fun isAuditFileExist(context: Context, auditCode: String, file: String): Boolean {
            val sAuditDirPath = getAuditDir(context, auditCode, false)
            val fFile = File(sAuditDirPath, file)
            return fFile.exists()
        }

        /**
         * Completion is marked only by the presence of completed.txt in the audit folder.
         */
        fun isAuditCompleted(context: Context, auditCode: String): Boolean {
            val sAuditDirPath = getAuditDir(context, auditCode, false)
            val fFile = File(sAuditDirPath, "completed.txt")
            return fFile.exists()
        }

        fun deleteAuditFile(context: Context, auditCode: String, file: String) {
            val sAuditDirPath = getAuditDir(context, auditCode, false)
            val fFile = File(sAuditDirPath, file)
            if (fFile.exists()) {
                fFile.delete()
            }

        }


        fun hideKeyboard(activity: Activity?) {
            // A null activity makes this cast throw.
            val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            if (imm.isActive) {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS) // hide
            }
        }

        /**
         * Zero-pads to two digits, so 7 becomes "07"; negatives come out as "0-5".
         */
        fun convertString(input: Int): String {
            return if (input >= 10) {
                input.toString()
            } else {
                "0$input"
            }
        }


        fun passwordChange(context: Context) {
            val intent = Intent(context, PasswordChangeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            // This assignment overwrites CLEAR_TASK; only CLEAR_TOP takes effect.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
        }

        fun syncStatusChange(context: Context) {
            val intent = Intent(context, SyncStatusActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            // This assignment overwrites CLEAR_TASK; only CLEAR_TOP takes effect.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
        }

        fun checkStoragePermission(context: Context): Boolean {
            // From API 30, all-files access is checked in place of the legacy write permission;
            // both branches show the same toast on failure.
            if (Build.VERSION.SDK_INT >= 30){
                if (!Environment.isExternalStorageManager()){
                    val msg = context.getString(R.string.storagePermission)
                    showToast(context, msg)
                    return false
                }
            }else{
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    val msg = context.getString(R.string.storagePermission)
                    showToast(context, msg)
                    return false
                }
            }

            return true
        }

        fun readAuditFile(context: Context, auditCode: String, file: String): String {
            val sAuditDirPath = getAuditDir(context, auditCode, false)
            val fFile = File(sAuditDirPath, file)
            val oStringBuilder = StringBuilder()
            if (fFile.exists()) {
                try {
                    // Lines are joined without separators, so a multi-line file comes back as one
                    // line; this fits the compact JSON that writeAuditFile stores.
                    BufferedReader(InputStreamReader(FileInputStream(fFile), Charsets.UTF_8)).use { reader ->
                        var line: String? = reader.readLine()
                        while (line != null) {
                            oStringBuilder.append(line)
                            line = reader.readLine()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // A missing or unreadable file yields "".
            return oStringBuilder.toString()
        }

        fun setLocationTag(fImageFile: File): Boolean {
            var bSuccess = false
            try {
                // Nothing is written unless both coordinates are non-empty; then the method
                // returns false without touching the file.
                if (!vChooseActivity.latitude.equals("") && !vChooseActivity.longitude.equals("")) {
                    val exif = ExifInterface(fImageFile.absolutePath)
                    Log.e("LocationService", "Tag Off " + vChooseActivity.latitude + " : " + vChooseActivity.longitude)
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, getGpsTag(vChooseActivity.latitude.removePrefix("-")))
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, getGpsTag(vChooseActivity.longitude.removePrefix("-")))
                    // Exactly 0 is tagged "S"/"W"; the sign is stripped before getGpsTag, so the
                    // hemisphere is carried only by the reference tags.
                    if (vChooseActivity.latitude.toDouble() > 0) {
                        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
                    } else {
                        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S")
                    }

                    if (vChooseActivity.longitude.toDouble() > 0) {
                        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
                    } else {
                        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W")
                    }

                    // The attributes are only persisted here; a failure anywhere above leaves the
                    // file unchanged and returns false.
                    exif.saveAttributes()
                    bSuccess = true
                }
            } catch (e: Exception) {
                Log.e("LocationService", e.toString())
                bSuccess = false
            }
            return bSuccess
        }

        /**
         * Converts a decimal-degree string into the EXIF rational form "deg/1,min/1,sec/10^n".
         * Example: "31.5204" gives fraction 0.5204*60 = 31.224 minutes, so "31/1,31/1"; then
         * 0.224*60 = 13.44 seconds, giving "1344/100". Any failure returns whatever was built so
         * far, possibly "".
         */
        fun getGpsTag(sLatLng: String): String {
            var sGpsLoc = ""
            try {
                // Splits on the literal dot; an integer input with no fractional part throws on
                // index 1 and the result stays "".
                val sLocArr = sLatLng.split("\\.".toRegex()).toTypedArray()
                var sSec = (0.0 + ("0." + sLocArr[1]).toDouble() * 60).toString()
                sGpsLoc = sLocArr[0] + "/" + 1
                val sMinArr = sSec.split("\\.".toRegex()).toTypedArray()
                sGpsLoc += "," + sMinArr[0] + "/" + 1
                val df = DecimalFormat("#.#####", DecimalFormatSymbols(Locale.ROOT))
                sSec = df.format(("0." + sMinArr[1]).toDouble() * 60).toDouble().toString()
                sMinArr[1] = sSec.split("\\.".toRegex()).toTypedArray()[1]
                var sDeno = "1"
                // The denominator gets one zero per fractional digit, so "13.44" becomes 1344/100.
                val iDeno = sMinArr[1].length
                for (i in 0 until iDeno) {
                    sDeno += "0"
                }
                sGpsLoc += "," + sSec.replace(".", "") + "/" + sDeno
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return sGpsLoc
        }

        /**
         * Returns true only when the file was written. Blank data, JSON that is neither object nor
         * array, or a write error all return false.
         */
        fun writeAuditFile(context: Context, data: String, auditCode: String, file: String, bCreateFolder: Boolean, validateJson: Boolean, showMessage: Boolean
        ): Boolean {
            if (data.trim().isEmpty()) {
                return false
            }
            val sAuditDirPath = getAuditDir(context, auditCode, bCreateFolder)
            val fLogFile = File(sAuditDirPath, file)
            var res: String
            if (validateJson) {
                try {
                    val gsonFormatter = Gson()
                    val oJsonElement = gsonFormatter.fromJson(data, JsonElement::class.java)
                    if (oJsonElement.isJsonObject || oJsonElement.isJsonArray) {
                        // The data is re-serialized through Gson, so the stored text is compact
                        // JSON rather than the caller's original text.
                        res = gsonFormatter.toJson(oJsonElement)
                    } else {
                        // Thrown on purpose so primitives share the invalid-JSON path below.
                        throw Exception(context.getString(R.string.invalidJSON))
                    }
                } catch (ex: Exception) {
                    if (showMessage) {
                        try {
                            val msg = context.getString(R.string.invalidJSON)
                            showToast(context, msg)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return false
                        }
                    }
                    return false
                }
            } else {
                res = data
            }
            try {
                // FileOutputStream truncates any existing file with this name.
                BufferedWriter(OutputStreamWriter(FileOutputStream(fLogFile), "UTF-8")).use { writer ->
                    writer.write(res)
                    writer.flush()
                    // Returning inside use still closes the writer first.
                    return true
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return false
        }

        fun getAppDir(cContext: Context): String {
            // getDir creates the directory if needed. mkdirs is then a no-op, and the mode only
            // sets the permissions when creating.
            val fAppDir = cContext.getDir(APP_DIR, Context.MODE_APPEND)
            try {
                fAppDir.mkdirs()
            } catch (e: Exception) {
            }
            return fAppDir.absolutePath
        }

        fun getAuditDir(cContext: Context, sAuditCode: String): String {
            return getAuditDir(cContext, sAuditCode, false)
        }

        /**
         * Creates the directory only when bCreateDir is true. Callers that just check paths pass
         * false so nothing is created.
         */
        fun getAuditDir(cContext: Context, sAuditCode: String, bCreateDir: Boolean): String {
            val sAuditDir = getAppDir(cContext) + File.separator + sAuditCode + File.separator
            val fAuditDir = File(sAuditDir)
            if (bCreateDir) {
                try {
                    fAuditDir.mkdirs()
                } catch (e: Exception) {
                    Log.e("Exception", "Audit Folder :: $e")
                }
            }
            return fAuditDir.absolutePath
        }

        fun writeDirFile(context: Context, data: String, file: String, validateJson: Boolean): Boolean {
            // Blank data is refused before the file is opened, so an existing file is never
            // truncated to empty.
            if (data.trim().isEmpty()) return false

            val dirPath = getAppDir(context)
            val dir = File(dirPath)
            var file = File(dir, file)
            var jsonData = data

            if (validateJson) {
                try {
                    val gson = Gson()
                    val jsonElement = gson.fromJson(data, JsonElement::class.java)
                    // Only an object or an array is accepted. A bare string, a number or JSON null
                    // is rejected, and the text is written back in Gson's compact form.
                    if (jsonElement.isJsonObject || jsonElement.isJsonArray) {
                        jsonData = gson.toJson(jsonElement)
                    } else {
                        throw Exception("Invalid JSON format")
                    }

                } catch (e: Exception) {
                    return false
                }

            }

            try {
                // FileOutputStream truncates, so the whole file is replaced on every write.
                BufferedWriter(OutputStreamWriter(FileOutputStream(file), "UTF-8")).use { writer ->
                    writer.write(jsonData)
                    writer.flush()
                }
                return true

            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

        }

        fun readDirFile(context: Context, file: String): String {
            var line: String? = null
            val dirPath = getAppDir(context)
            val dir = File(dirPath)
            val file = File(dir, file)
            var fileData = StringBuilder()

            if (file.exists()) {
                try {
                    // readLine drops the line breaks, so multi-line text comes back joined into
                    // one line. That is harmless for JSON but changes other content.
                    BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use { reader ->
                        while (reader.readLine().also { line = it } != null) {
                            fileData.append(line)
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // A missing or unreadable file gives an empty string, not null.
            return fileData.toString()
        }

        fun getLoginData(context: Context): Login {
            val share = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
            val s = share.getString(LOGIN_DATA, "")
            val gson = Gson()
            // If no login is saved, the empty string makes Gson return null even though the return
            // type is Login.
            return gson.fromJson(s, Login::class.java)
        }

        fun isFileExist(context: Context, auditCode: String, fileName: String): Boolean {
            val auditDirPath = getAuditDir(context, auditCode, false)
            val file = File(auditDirPath, fileName)
            return file.exists()
        }

        fun getLotData(context: Context, auditCode: String): AddLotDetailsActivity.AuditLotInfo {
            val json = readAuditFile(context, auditCode, "product-quantity.txt")
            val gson = Gson()
            // Uses readAuditFile for "product-quantity.txt" in the audit's own directory. Empty
            // content (no lot saved yet) gives lot info with nothing set.
            return gson.fromJson(json, AddLotDetailsActivity.AuditLotInfo::class.java) ?: AddLotDetailsActivity.AuditLotInfo()
        }

        fun isNetworkAvailable(context: Context): Boolean {
            return try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Both available and connected are required. A network that is still connecting
                // counts as offline.
                cm.activeNetworkInfo != null && cm.activeNetworkInfo!!.isAvailable && cm.activeNetworkInfo!!.isConnected
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }

        }

        fun showToast(context: Context, msg: String) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }

        fun getDownloadsDir(): String? {
            var sWorDir: String? = null
            // The public Downloads folder is shared storage, so writing to it can depend on
            // storage permissions.
            val fWorDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path)
            try {
                fWorDir.mkdirs()
            } catch (e: Exception) {
                Log.e("Exception", "Downloads Folder :: $e")
            }
            sWorDir = fWorDir.absolutePath
            return sWorDir
        }

        /**
         * Returns false on any IOException. Files already extracted stay on disk, and the streams
         * opened here are not closed on that path.
         */
        fun unzip(sZipFile: String?, sUnzipDir: String): Boolean {
            val fUnzipDir = File(sUnzipDir)
            if (!fUnzipDir.exists())
                fUnzipDir.mkdirs()

            val buffer = ByteArray(1024)
            try {
                val sBaseDir = fUnzipDir.canonicalPath + File.separator
                val fisFile = FileInputStream(sZipFile)
                val bisFile = ZipInputStream(fisFile)
                var zeEntry: ZipEntry? = bisFile.nextEntry

                while (zeEntry != null) {
                    val sFileName = zeEntry.name
                    val fUnzipFile = File(sUnzipDir + File.separator + sFileName)
                    // Entries whose canonical path falls outside the target directory, such as
                    // names containing "..", are skipped rather than written. The base path ends
                    // with a separator so a sibling like "out2" does not pass a check for "out".
                    if (!fUnzipFile.canonicalPath.startsWith(sBaseDir)) {
                        bisFile.closeEntry()
                        zeEntry = bisFile.nextEntry
                        continue
                    }
                    File(fUnzipFile.parent).mkdirs()
                    val fosFile = FileOutputStream(fUnzipFile)

                    while (true) {
                        // A read of 0 or -1 ends the current entry.
                        val len = bisFile.read(buffer)
                        if (len <= 0)
                            break
                        fosFile.write(buffer, 0, len)
                    }

                    fosFile.close()
                    bisFile.closeEntry()
                    zeEntry = bisFile.nextEntry
                }

                bisFile.closeEntry()
                bisFile.close()
                fisFile.close()
            } catch (e: IOException) {
                return false
            }
            return true
        }

        /**
         * Walks the tree depth-first and adds both files and directories to fList. Each directory
         * comes before its contents.
         */
        fun getFilesList(fDir: File, fList: ArrayList<File>) {
            val files = fDir.listFiles()

            if (files != null) {
                for (fFile in files) {
                    fList.add(fFile)
                    if (fFile.isDirectory)
                        getFilesList(fFile, fList)
                }
            }
        }

        fun writeZipFile(context: Context, fZipDir: File, fList: ArrayList<File>): Boolean {
            // The archive is named after the directory and placed in the app directory, replacing
            // any earlier zip of the same name.
            val fZipOp = File(getAppDir(context), fZipDir.name + ".zip")
            try {
                FileOutputStream(fZipOp).use { fos ->
                    ZipOutputStream(BufferedOutputStream(fos)).use { zos ->
                        for (fFile in fList) {
                            // Directories get no entry of their own. Their files keep the folder
                            // in the entry name, and empty directories are left out of the
                            // archive.
                            if (!fFile.isDirectory)
                                addToZip(fZipDir, fFile, zos)
                        }
                    }
                }
            } catch (e: IOException) {
                Log.e("zip_exception", "Zip Error: $e")
                return false
            }

            return true
        }

        /**
         * An IOException on one file is logged and that file is dropped, so writeZipFile still
         * returns true.
         */
        private fun addToZip(fZipDir: File, fEntry: File, zOutputStream: ZipOutputStream) {
            val BUFFER_SIZE = 1024
            try {
                FileInputStream(fEntry).use { fis ->
                    BufferedInputStream(fis, BUFFER_SIZE).use { origin ->
                        val path = fEntry.canonicalPath
                        // entry name is the path relative to the zipped directory
                        val unmodifiedFilePath = path.substring(fZipDir.canonicalPath.length + 1)

                        val ze = ZipEntry(unmodifiedFilePath)
                        zOutputStream.putNextEntry(ze)
                        val buffer = ByteArray(BUFFER_SIZE)
                        var count: Int = -1
                        while (origin.read(buffer).also { count = it } >= 0) {
                            zOutputStream.write(buffer, 0, count)
                        }

                        zOutputStream.closeEntry()
                    }
                }
            } catch (e: IOException) {
                Log.e("zip_exception", "Zip Error: $e")
            }

        }


        fun rotateBitmapOrientation(photoFilePath: String?): Bitmap? {
            val bmOptions = BitmapFactory.Options()
            bmOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(photoFilePath, bmOptions)
            val bitmap = BitmapFactory.decodeFile(photoFilePath, BitmapFactory.Options())

            // Read EXIF Data
            var exif: ExifInterface? = null
            try {
                exif = ExifInterface(photoFilePath!!)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            val orientString = exif?.getAttribute(ExifInterface.TAG_ORIENTATION)
            // A missing tag, or EXIF that failed to load, counts as normal orientation. A
            // non-numeric tag value would throw NumberFormatException here.
            val orientation = orientString?.toInt()
                    ?: ExifInterface.ORIENTATION_NORMAL

            // Orientation values other than the three plain rotations, such as the mirrored ones,
            // are left unrotated.
            var rotationAngle = 0
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270

            // Rotate Bitmap
            val matrix = Matrix()
            val x = bitmap.width.toFloat()
            val y = bitmap.height.toFloat()
            // Rotating about the centre keeps the image in place. With filter set to true,
            // createBitmap resizes the output to fit the rotated bounds, so 90 and 270 degrees
            // swap width and height.
            matrix.setRotate(rotationAngle.toFloat(), x / 2, y / 2)
            // The crop size comes from the bounds-only decode, while the pivot comes from the full
            // decode. Both describe the same file, so the whole image is kept.
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmOptions.outWidth, bmOptions.outHeight, matrix, true)

            // Return result
            return rotatedBitmap
        }

        fun saveBitmap(bitmap: Bitmap, file: File): Boolean {
            try {
                FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    return true
                }
            } catch (e: FileNotFoundException) {
                Log.d("exception1", "File not found: $e")
            } catch (e: IOException) {
                Log.d("exception", "Error accessing file: $e")
            }

            return false
        }

        private fun isNetworkConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)

            // This only checks for the internet capability, not that the network has been
            // validated.
            return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

        }

        fun isQuonda(context: Context): Boolean {
            val share = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE)
            // Any stored value other than "true" in any letter case, including a missing one,
            // means false.
            val quonda = share.getString("Quonda", "")
            return quonda!!.equals("true", ignoreCase = true)
        }

        /**
         * Counts the saved items of an audit to measure its progress. Each section file adds one,
         * and picture, defect and attachment lists add their length. Codes not starting with S, M
         * or C return 0.
         */
        fun getApiCallsCount(context: Context, sAuditCode: String): Int {
            var iProgressCount: Int = 0

            // The directory is resolved with the create flag set before the prefix check, so this
            // runs for every audit code.
            val sAuditDir: String = getAuditDir(context, sAuditCode, true)!!
            val file: File = File(sAuditDir)

            // only S, M and C audits are counted
            if (!sAuditCode.startsWith("S") && !sAuditCode.startsWith("M") && !sAuditCode.startsWith("C")) {
                return 0
            }

            // Names are lowercased before matching, so "Defects-1.TXT" is counted the same as
            // "defects-1.txt".
            val aTXTFiles: Array<String> = file.list(FilenameFilter { dir, sName -> sName.lowercase().startsWith("defects") && sName.lowercase().endsWith(".txt") })
            for (sTXTFile: String in aTXTFiles) {
                try {
                    val dataFile: File = File(sAuditDir, sTXTFile)
                    if (dataFile.exists()) {
                        val stringBuilder: StringBuilder = StringBuilder()
                        val reader: BufferedReader = BufferedReader(FileReader(dataFile))
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            stringBuilder.append(line)
                        }
                        reader.close()
                        // An empty file is skipped here, so it adds nothing instead of raising a
                        // parse error.
                        if (!stringBuilder.toString().equals("", true)) {
                            val jsonData: JSONObject = JSONObject(stringBuilder.toString())
                            // getString yields the JSON text of the value, so "Defects" parses
                            // whether it is stored as a nested array or as an encoded string.
                            val jsonDefects: JSONArray = JSONArray(jsonData.getString("Defects"))
                            for (i in 0..jsonDefects.length() - 1) {
                                // A defect with a "Pictures" key adds its picture count, which is
                                // zero for an empty list. A defect without the key adds one. For
                                // example, [{Pictures:[a,b]}, {}, {Pictures:[]}] adds 2 + 1 + 0 =
                                // 3.
                                if (jsonDefects.getJSONObject(i).has("Pictures")) {
                                    val jsonImgs: JSONArray = JSONArray(jsonDefects.getJSONObject(i).getString("Pictures"))
                                    if (jsonImgs.length() > 0)
                                        iProgressCount += jsonImgs.length()
                                } else {
                                    iProgressCount++
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("exception --D", e.toString())
                }
            }

            val aTXTProgressFiles: Array<String> = file.list(FilenameFilter { dir, sName -> sName.lowercase().startsWith("progress") && sName.lowercase().endsWith(".txt") })

            val aFabFaults: Array<String>? = listOfFiles(context, sAuditCode, "fabric-")
            val aGriegeFabrics: Array<String>? = listOfFiles(context, sAuditCode, "griege-fab-")
            val aGriegeDefects: Array<String>? = listOfFiles(context, sAuditCode, "griege-defect-")
            val aGriegeDefectsPictures: Array<String>? = listOfFiles(context, sAuditCode, "griege-def-images-")
            val aPrecutImages: Array<String>? = listOfFiles(context, sAuditCode, "precut-images-")
            val aSpecsFileNames: Array<String>? = listOfFiles(context, sAuditCode, "sorted-specs-")
            iProgressCount += aSpecsFileNames!!.size
            iProgressCount += aFabFaults!!.size
            iProgressCount += aGriegeFabrics!!.size
            iProgressCount += aGriegeDefects!!.size
            iProgressCount += aGriegeDefectsPictures!!.size
            iProgressCount += aPrecutImages!!.size
            iProgressCount += aTXTProgressFiles.size

            if (File(sAuditDir, "product-quantity.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "cap.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "sav-front-image.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "sav-back-image.txt").exists()) {
                iProgressCount++
            }

            if (File(sAuditDir, "summary.txt").exists()) {
                iProgressCount++
            }
            val aMesaFiles: Array<String> = file.list(FilenameFilter { dir, sName ->
                sName.lowercase().startsWith("measurements-") &&
                        sName.lowercase().endsWith(".txt")
            })
            iProgressCount += aMesaFiles.size

            // Only names ending in "fab.txt" match, so "weight-conformity-fabric.txt" is not
            // caught here. It is counted once by its own check below.
            val aWeightConfoFiles: Array<String> = file.list(FilenameFilter { dir, sName ->
                sName.lowercase().startsWith("weight-conformity-") && sName.lowercase().endsWith("fab.txt")
            })
            iProgressCount += aWeightConfoFiles.size

            // "weight-conformity-piece.txt" ends in "ce.txt", not "pie.txt", so it is not counted
            // here as well as by its own check below.
            val aWeightConfoPieceFiles: Array<String> = file.list(FilenameFilter { dir, sName ->
                sName.lowercase().startsWith("weight-conformity-") && sName.lowercase().endsWith("pie.txt")
            })
            iProgressCount += aWeightConfoPieceFiles.size
            if (File(sAuditDir, "weight-conformity-piece.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "weight-conformity-fabric.txt").exists()) {
                iProgressCount++
            }


            if (File(sAuditDir, "ean-codes.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "assortment.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "packaging.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "labeling.txt").exists()) {
                iProgressCount++
            }

            val aPackaging: Array<String> = file.list(FilenameFilter { dir, sName -> sName.lowercase().startsWith("packaging-") && sName.lowercase().endsWith(".txt") })
            iProgressCount += aPackaging.size
            val aLabeling: Array<String> = file.list(FilenameFilter { dir, sName -> sName.lowercase().startsWith("labeling-") && sName.lowercase().endsWith(".txt") })
            iProgressCount += aLabeling.size
            if (File(sAuditDir, "airway-bill.txt").exists()) {
                iProgressCount++
            }

            // Each of these files adds the length of its "Pictures" list. A missing, empty or
            // unreadable file adds 0.
            iProgressCount += getPicturesLength(File(sAuditDir, "specs-images.txt"))
            iProgressCount += getPicturesLength(File(sAuditDir, "front-images.txt"))
            iProgressCount += getPicturesLength(File(sAuditDir, "back-images.txt"))
            iProgressCount += getPicturesLength(File(sAuditDir, "meas-fitting-images.txt"))
            iProgressCount += getPicturesLength(File(sAuditDir, "packing-labeling-images.txt"))
            iProgressCount += getPicturesLength(File(sAuditDir, "additional-images.txt"))
            iProgressCount += getPicturesLength(File(sAuditDir, "pack-lab-images.txt"))

            if (File(sAuditDir, "master-cartons.txt").exists()) {
                iProgressCount++
            }

            //region attachment files
            val dataFileAttachments: File = File(sAuditDir, "attachments.txt")
            // Each of the PDF, Word, Excel and File lists adds its length, and a missing key adds
            // nothing. For example, {PDF:[a], Excel:[b,c]} adds 3.
            if (dataFileAttachments.exists()) {
                try {
                    val stringBuilder: StringBuilder = StringBuilder()
                    val reader: BufferedReader = BufferedReader(FileReader(dataFileAttachments))
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                    }
                    reader.close()
                    // An empty attachments file is skipped so the JSON parse does not throw.
                    if (!stringBuilder.toString().equals("", true)) {
                        val jsonAtt: JSONObject = JSONObject(stringBuilder.toString())
                        if (jsonAtt.has("PDF")) {
                            val jsonPDF: JSONArray = JSONArray(jsonAtt.getString("PDF"))
                            iProgressCount += jsonPDF.length()
                        }
                        if (jsonAtt.has("Word")) {
                            val jsonWord: JSONArray = JSONArray(jsonAtt.getString("Word"))
                            iProgressCount += jsonWord.length()
                        }
                        if (jsonAtt.has("Excel")) {
                            val jsonExcel: JSONArray = JSONArray(jsonAtt.getString("Excel"))
                            iProgressCount += jsonExcel.length()
                        }
                        if (jsonAtt.has("File")) {
                            val jsonFile: JSONArray = JSONArray(jsonAtt.getString("File"))
                            iProgressCount += jsonFile.length()
                        }
                    }
                } catch (e: Exception) {
                    Log.e("exception --A", e.toString())
                }
            }
            // A single try wraps every page, so the first failing page stops the loop. Pages read
            // before it stay counted.
            try {
                val attFiles = listOfFiles(context, sAuditCode, "attachments")
                for (page in attFiles!!) {
                    val fileData = readAuditFile(context, sAuditCode, page)
                    // Pages that read back as an empty string are skipped. Other pages must hold a
                    // "Files" list, or the loop ends in the catch.
                    if (fileData != "") {
                        val fileJSONData = JSONObject(fileData)
                        val filesJarray: JSONArray = JSONArray(fileJSONData.getString("Files"))
                        iProgressCount += filesJarray.length()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            //endregion attachment end

            if (File(sAuditDir, "signatures.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "conformity-checklist.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "packing-labeling-checklist.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "min-meeting.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "accessories-details.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "overall-conclusion.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "product-safety.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "audit-result.txt").exists()) {
                iProgressCount++
            }

            if (File(sAuditDir, "reset.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "details.txt").exists()) {
                iProgressCount++
            }

            if (File(sAuditDir, "attendance.txt").exists()) {
                iProgressCount++
            }

            // This filter has no ".txt" suffix, so any file starting with "point-" counts,
            // whatever its extension. The same holds for the "comments-", "certification-" and
            // "map-" filters below.
            val aPointFiles: Array<String> = file.list(FilenameFilter { dir, sName ->
                sName.lowercase().startsWith("point-")
            })
            iProgressCount += aPointFiles.size

            val aMAPFiles: Array<String>? = listOfFiles(context, sAuditCode, "pic-map-")
            iProgressCount += aMAPFiles!!.size

            val aPointPicFiles: Array<String>? = listOfFiles(context, sAuditCode, "pic-point-")
            iProgressCount += aPointPicFiles!!.size

            val aCertificationPicFiles: Array<String>? = listOfFiles(context, sAuditCode, "pic-certification-")
            iProgressCount += aCertificationPicFiles!!.size

            val aCommentsFiles: Array<String> = file.list(FilenameFilter { dir, sName ->
                sName.lowercase().startsWith("comments-")
            })
            iProgressCount += aCommentsFiles.size

            val aCertificationFiles: Array<String> = file.list(FilenameFilter { dir, sName ->
                sName.lowercase().startsWith("certification-")
            })
            iProgressCount += aCertificationFiles.size

            if (File(sAuditDir, "supply-chain.txt").exists()) {
                iProgressCount++
            }

            // "map-" is matched case-insensitively, but names starting with "pic-map-" begin with
            // "pic", so they are not counted a second time here.
            val aMapFiles: Array<String> = file.list(FilenameFilter { dir, sName ->
                sName.lowercase().startsWith("map-")
            })
            iProgressCount += aMapFiles.size
            iProgressCount += getPicturesLength(File(sAuditDir, "details-pics.txt"))

            // Audits whose code starts with C get one extra count on top of their files.
            if (sAuditCode.startsWith("C")) {
                iProgressCount++
            }
            Log.e("progressCount", sAuditCode + " : " + iProgressCount + " : ")
            return iProgressCount
        }

        /**
         * Returns the length of the "Pictures" list in a JSON file. It returns 0 when the file is
         * missing, empty, has no "Pictures" key, or cannot be read or parsed.
         */
        private fun getPicturesLength(file: File): Int {
            try {
                if (file.exists()) {
                    val stringBuilder: StringBuilder = StringBuilder()
                    val reader: BufferedReader = BufferedReader(FileReader(file))
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                    }
                    reader.close()
                    if (!stringBuilder.toString().equals("", true)) {
                        val jsonData: JSONObject = JSONObject(stringBuilder.toString())
                        if (jsonData.has("Pictures")) {
                            val jsonPictures: JSONArray = JSONArray(jsonData.getString("Pictures"))
                            return jsonPictures.length()
                        }
                    }
                    return 0
                }
            } catch (e: Exception) {
                // an unreadable or malformed file counts as no pictures
            }
            return 0
        }

        fun exportDataAsPerAPIs(context: Context, auditCode: String) {
        }

    }
}
