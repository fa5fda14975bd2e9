package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import com.google.gson.Gson
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Audits
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// Shared helpers, session management and data utilities
class Common {

    /**
     * Shared static helpers for notifications, cached audit data, sync checks, view animations,
     * logout and app version info. All state lives in files under getAppDir or in
     * SharedPreferences, so callers need only a Context.
     */
    companion object {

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
    }
}
