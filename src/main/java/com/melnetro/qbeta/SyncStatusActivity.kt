/*
 * Shows how much data each completed local audit still has to upload, and offers a few maintenance
 * actions around that. While the activity is resumed, a runnable on the main looper rescans the
 * app directory every five seconds and rebuilds alData, which the inner adapter renders as one
 * progress row per audit. The buttons in the layout clear the cache and sign out, refresh the
 * stored login over HTTP, or unzip an audit archive from the Downloads folder. Each row can reset
 * that audit's failure counters and restart syncing. It can also export the audit through a
 * WorkManager job whose result is shared as a zip file.
 */
package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Login

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FilenameFilter
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Single screen whose list is rebuilt entirely by apiCallsCount, so row data never outlives one
 * five-second tick.
 */
class SyncStatusActivity : BaseActivity() {
    /**
     * Bound to the main looper, so the polling runnable and the delayed work it schedules run on
     * the UI thread and may touch alData and the adapter directly.
     */
    var handler = Handler(Looper.getMainLooper())
    /**
     * Recreated on each onResume and removed in onPause, onStop and onDestroy; it stays null until
     * the first resume.
     */
    var runnable: Runnable? = null
    var rvStatus: RecyclerView? = null
    var rvAuditProgressAdapter: RvAuditProgress? = null
    /**
     * Spinner for the account refresh started by btnRefresh; both validateLogin callbacks dismiss
     * it.
     */
    private val progressDialog = ProgressBox()
    /**
     * Shared by reference with the adapter, so it must be cleared and refilled in place rather
     * than replaced.
     */
    var alData = ArrayList<Information>()

    /**
     * Firebase messaging token sent with the login request; it stays empty until the asynchronous
     * fetch in onCreate succeeds, so a refresh pressed earlier sends an empty token.
     */
    var token: String = ""
    /**
     * Spinner for the per-row export, shown in the adapter and closed by hideLoading once the
     * worker reaches a final state.
     */
    var pbLoading = ProgressBox()

    private fun tempPermission() {
        try {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse(java.lang.String.format("package:%s", applicationContext.packageName))
            startActivityForResult(intent, 2296)
        } catch (e: Exception) {
            val intent = Intent()
            intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
            startActivityForResult(intent, 2296)
        }
    }

    /**
     * Wires the list to alData before any polling starts, because onResume runs after this and the
     * first scan immediately notifies the adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_sync_status)

        rvStatus = findViewById(R.id.rvStatus)
        rvStatus!!.layoutManager = LinearLayoutManager(this@SyncStatusActivity)
        rvAuditProgressAdapter = RvAuditProgress(this@SyncStatusActivity, alData)
        rvStatus!!.adapter = rvAuditProgressAdapter
        rvStatus!!.isNestedScrollingEnabled = false

        // The llData section of the layout is visible only when Common.bDebug is set.
        if (Common.bDebug) findViewById<View>(R.id.llData).visibility = View.VISIBLE else findViewById<View>(R.id.llData).visibility = View.GONE

        // FirebaseApp may not be initialised, in which case getInstance throws and the account is
        // refreshed without a token.
        try {
        // The listener fires later on the main thread, so token may still be empty when
        // eventCall's handlers are first used.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.e("FCM_TOKEN", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }
            // Get new FCM registration token
            this@SyncStatusActivity.token = task.result
            Log.e("FCM_TOKEN1", this@SyncStatusActivity.token)
        }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Registers the three button handlers only after the adapter and token fetch are set up.
        eventCall()
    }

    /**
     * Confirmation dialog for wiping local data. On "yes" it first deletes files from the app
     * directory, then clears the user preferences, deletes app data and signs the user out.
     */
    fun dialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        (dialog.findViewById<View>(R.id.tvText) as TextView).text = resources.getString(R.string.rYouSureCache)
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { dialog.dismiss() }
        // File deletion and sign-out are in separate try blocks, so sign-out still runs when
        // deleting files throws.
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            try {
                val dir = Common.getAppDir(context)
                var fDir: File
                val fAuditDir: File?
                fAuditDir = File(dir)
                // First pass works on the top level of the app directory: File.delete removes
                // plain files and empty folders, while non-empty folders stay and are handled by
                // the second pass.
                if (fAuditDir.exists() && fAuditDir.canRead() && fAuditDir.canWrite() && fAuditDir.isDirectory) {
                    fDir = File(dir)
                    var list: Array<String>
                    var f: File
                    list = fDir.list(FilenameFilter { dir, name -> true })
                    for (element in list) {
                        f = File(dir, element)
                        if (f.exists()) f.delete()
                    }
                    // If the first pass left nothing behind, the app directory itself is removed.
                    list = fDir.list()
                    if (list.isEmpty()) fDir.delete()
                    // Second pass goes one level deep: every direct child that is a readable
                    // directory has its entries deleted and is then removed if empty; anything
                    // nested deeper is left alone.
                    for (sFile in fAuditDir.list()) {
                        if (sFile == null || sFile.equals("", ignoreCase = true)) continue
                        val sDir = dir + File.separator + sFile
                        fDir = File(sDir)
                        if (!fDir.exists() || !fDir.canRead() || !fDir.isDirectory || !fDir.exists()) continue
                        list = fDir.list(FilenameFilter { dir, name -> true })
                        for (element in list) {
                            f = File(sDir, element)
                            if (f.exists()) f.delete()
                        }
                        list = fDir.list()
                        if (list.isEmpty()) fDir.delete()
                    }
                }
            } catch (ignore: Exception) {
                try {
                    ignore.printStackTrace()
                } catch (ignored: Exception) {
                    ignored.printStackTrace()
                    dialog.dismiss()
                    return@setOnClickListener
                }
            }
            // Clearing Common.USER_INFO removes the saved credentials, API URL and per-audit sync
            // counters in that file, so signout happens with no stored session left.
            try {
                val pref: SharedPreferences = context.getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
                val editor = pref.edit()
                editor.clear()
                editor.apply()
                Common.deleteAppData(this)
                Common.signout(this)
                dialog.dismiss()
            } catch (ignore: Exception) {
                ignore.printStackTrace()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Binds the clear-cache, refresh-login and open-storage buttons.
     */
    private fun eventCall() {
        findViewById<View>(R.id.btnClear).setOnClickListener { dialog() }
        // Shows the spinner before the asynchronous login call; if show throws, the request is
        // still sent.
        findViewById<View>(R.id.btnRefresh).setOnClickListener {
            try {
                progressDialog.show(this@SyncStatusActivity)
            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }
            validateLogin()
        }
        // Imports an audit archive placed in the shared Downloads folder, then starts syncing it.
        findViewById<View>(R.id.btnOpenStorage).setOnClickListener {
            val sAuditCode = findViewById<EditText>(R.id.etAuditCode).text.toString()
            if (sAuditCode == "") {
                Common.showToast(applicationContext, "Enter Audit Code first")
                findViewById<EditText>(R.id.etAuditCode).requestFocus()
                return@setOnClickListener
            }
            // Only the zip file name is upper-cased: typing "ab12" reads
            // /storage/emulated/0/Download/AB12.zip but unzips into the directory returned for
            // "ab12".
            val sAudit = sAuditCode.uppercase(Locale.ROOT)
            val path = "/storage/emulated/0/Download/$sAudit.zip"
            val zFile = File(path)
            val sZip = zFile.absolutePath
            // The third argument is passed as true; the result is force-unwrapped, so a null
            // directory throws here before unzip runs.
            val sLocation = Common.getAuditDir(this@SyncStatusActivity, sAuditCode, true)!!
            Common.unzip(sZip, sLocation)
            Common.showToast(applicationContext, "Audit Data fetched successfully!")
            Common.syncAudits(applicationContext)
            findViewById<EditText>(R.id.etAuditCode).setText("")
        }
    }

    /**
     * Replays the login with the credentials saved by an earlier savingData, so the account data
     * and API URL are refreshed without asking the user again.
     */
    private fun validateLogin() {
        // A new client per call, with long connect and read timeouts of 100 s and 300 s.
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        // Missing keys fall back to empty strings, so the request is still sent when nothing is
        // stored.
        val pref: SharedPreferences = context.getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
        val sUserN = pref.getString("Username", "")!!
        val sPassword = pref.getString("Password", "")!!
        // The final "Y" flag and the current token are passed through to APIParams.loginParams.
        val params = APIParams.loginParams(context, sUserN, sPassword, token, "Y")
        val request: Request = API.POST(applicationContext, "login.php", params)!!
        // OkHttp runs both callbacks on a background thread, so every view and toast call is
        // wrapped in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressDialog.dialog.hide()
                        progressDialog.dialog.dismiss()
                    } catch (ignore: Exception) {
                        ignore.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            // The body is read here, off the main thread, because string() consumes the network
            // stream; only the parsed text is handed to the UI thread.
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()
                Log.e("response", sResponse)
                runOnUiThread {
                    try {
                        val login: Login = Gson().fromJson<Login>(sResponse, Login::class.java)
                        // Only status 200 stores anything; in that case user, loginData and apiUrl
                        // are force-unwrapped, and a missing part throws into the catch below, so
                        // nothing is saved.
                        if (login.status == 200) {
                            val sUser = login.data!!.loginData!!.user!!.id
                            val sLocale = login.data!!.loginData!!.user!!.language
                            val sAPI = login.data!!.loginData!!.apiUrl
                            savingData(sResponse, sUser, sLocale, sUserN, sPassword, sAPI!!)
                        } else Common.showToast(applicationContext, login.message)
                    } catch (ignore: Exception) {
                        Log.e("Exception --L1", ignore.toString())
                        ignore.printStackTrace()
                    }
                    // Runs after the parse attempt whether it succeeded or not, so the spinner
                    // closes on every response.
                    try {
                        progressDialog.dialog.hide()
                        progressDialog.dialog.dismiss()
                    } catch (ignore: Exception) {
                        ignore.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Persists a successful login: the raw JSON goes to login.txt and into Common.LOGIN_DATA, and
     * the parsed fields go into the same user preferences that validateLogin reads next time.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun savingData(response: String, user: String?, lang: String?, username: String, password: String, apiUrl: String) {
        Common.writeDirFile(context, response, "login.txt", true)
        // longVersionCode exists from API 28 (P); older devices use the int versionCode widened to
        // Long.
        val l: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } else {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
        }
        // Commits asynchronously with apply; the toast can appear before the values reach disk.
        val pref: SharedPreferences = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("SavedUser", user)
        editor.putString("User", user)
        editor.putString("Language", lang)
        editor.putString("Username", username)
        editor.putString("Password", password)
        editor.putString("VersionCode", l.toString())
        editor.putString("ApiUrl", apiUrl)
        editor.putString(Common.LOGIN_DATA, response)
        editor.apply()
        Common.showToast(context, getString(R.string.accRefreshed))
    }

    /**
     * Starts the five-second polling loop; the first scan is posted right away.
     */
    override fun onResume() {
        super.onResume()
        // A fresh runnable each resume; onPause removes the previous one, so only one loop is
        // active at a time.
        runnable = object : Runnable {
            override fun run() {
                try {
                    apiCallsCount()
                } catch (ignore: Exception) {
                    ignore.printStackTrace()
                } finally {
                    // Rescheduling in finally keeps the loop alive even when a scan throws.
                    handler.postDelayed(this, 5000)
                }
            }
        }
        handler.post(runnable as Runnable)
    }

    /**
     * Stops polling while the screen is not in the foreground; if onResume never ran, the null
     * runnable throws and is caught.
     */
    override fun onPause() {
        try {
            handler.removeCallbacks(runnable!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onPause()
    }

    /**
     * Repeats the removal from onPause; removing a callback that is not queued has no effect.
     */
    override fun onStop() {
        try {
            handler.removeCallbacks(runnable!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onStop()
    }

    /**
     * Final removal, so no scan is queued against a destroyed activity.
     */
    override fun onDestroy() {
        try {
            handler.removeCallbacks(runnable!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    // Counts the pending sync items of every completed audit folder
    private fun apiCallsCount() {
        // Rebuilt from scratch each tick; only audit folders that qualify in this scan appear.
        alData.clear()
        val sAppDir = Common.getAppDir(applicationContext)
        var sDir: String? = sAppDir
        var sAuditCode: String?
        var sProgress: String
        var length: Int
        // Starts as the app directory and is later reassigned to each audit folder; the for loop
        // keeps iterating the array listed here.
        var appDirectory = File(sDir)
        if (appDirectory.exists() && appDirectory.canRead() && appDirectory.canWrite() && appDirectory.isDirectory) {
            for (sFile in appDirectory.list()) {
                if (sFile == null || sFile.equals("", ignoreCase = true)) continue
                sAuditCode = sFile.toString()
                sDir = sAppDir + File.separator + sAuditCode
                appDirectory = File(sDir)
                if (appDirectory.exists() && appDirectory.canRead() && appDirectory.isDirectory) {
                    val fComplete = File(sDir, "completed.txt")
                    // Only folders whose name begins with S, M or C and that contain completed.txt
                    // are counted; others are skipped silently.
                    if ((sAuditCode.startsWith("S") || sAuditCode.startsWith("M") || sAuditCode.startsWith("C")) && fComplete.exists()) {
                        var icount = 0
                        var sData: String? = null
                        var jsonObject: JSONObject
                        var defArray: JSONArray
                        var r: Int
                        var picArray: JSONArray
                        // icount totals the outstanding uploads for this audit: items from each
                        // JSON file plus one for each marker file or matching file name found
                        // below.
                        val defectFiles = Common.listOfFiles(context, sAuditCode, "defects")
                        val progressFiles = Common.listOfFiles(context, sAuditCode, "progress")
                        // Each defects file holds a Defects array; one defect counts its pictures,
                        // or 1 when it has none, while still unsynced or when updated with Status
                        // N. A defect with SyncStatus N and 3 pictures adds 3; one without
                        // pictures adds 1.
                        for (s in defectFiles!!) {
                            try {
                                sData = Common.readAuditFile(context, sAuditCode, s)
                                // Empty files are skipped; a parse error only skips the rest of
                                // that one file.
                                if (sData.equals("", ignoreCase = true)) continue
                                jsonObject = JSONObject(sData!!)
                                defArray = JSONArray(jsonObject.getString("Defects"))
                                r = 0
                                length = defArray.length()
                                while (r < length) {
                                    picArray = JSONArray()
                                    try {
                                        // A missing or malformed Pictures field leaves picArray
                                        // empty, so the defect then counts as 1.
                                        picArray = JSONArray(defArray.getJSONObject(r).getString("Pictures"))
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    // getString throws when SyncStatus, Updated or Status is
                                    // missing, which abandons the rest of this defects file.
                                    if (defArray.getJSONObject(r).getString("SyncStatus").equals("N", ignoreCase = true)) {
                                        if (picArray.length() > 0) icount += picArray.length() else icount++
                                    } else if (defArray.getJSONObject(r).getString("Updated").equals("Y", ignoreCase = true) &&
                                        defArray.getJSONObject(r).getString("Status").equals("N", ignoreCase = true)
                                    ) {
                                        if (picArray.length() > 0) icount += picArray.length() else icount++
                                    } else if (defArray.getJSONObject(r).getString("Updated").equals("Y", ignoreCase = true) &&
                                        defArray.getJSONObject(r).getString("Status").equals("Y", ignoreCase = true)
                                    ) {
                                        // Updated defects with Status Y count the unsynced
                                        // pictures in add-defect-images.txt, or 1 when that file
                                        // does not exist; the file is read again for every such
                                        // defect, so two such defects each add its full count.
                                        val newImages = File(sDir, "add-defect-images.txt")
                                        if (!newImages.exists()) {
                                            icount++
                                            r++
                                            continue
                                        }
                                        sData = Common.readAuditFile(context, sAuditCode, newImages.name)
                                        if (sData.equals("", ignoreCase = true)) {
                                            r++
                                            continue
                                        }
                                        val addDefectImages = JSONObject(sData)
                                        // The images file counts only if its AuditCode matches
                                        // this folder, compared case-insensitively.
                                        if (!sAuditCode.equals(addDefectImages.getString("AuditCode"), ignoreCase = true)) {
                                            r++
                                            continue
                                        }
                                        try {
                                            val addedPics = JSONArray(addDefectImages.getString("Pictures"))
                                            val picLength = addedPics.length()
                                            for (k in 0 until picLength) {
                                                if (addedPics.getJSONObject(k).getString("SyncStatus").equals("N", ignoreCase = true)) icount++
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    r++
                                }
                            } catch (e: Exception) {
                                Log.e("exception --D", e.toString())
                            }
                        }
                        // Each entry in defect-status.txt subtracts one; with 5 defect items and 2
                        // status entries the defects contribute 3. This runs only when defect
                        // files were found.
                        try {
                            if (defectFiles.isNotEmpty()) {
                                val defectStatuses = File(sDir, "defect-status.txt")
                                if (defectStatuses.exists()) {
                                    sData = Common.readAuditFile(context, sAuditCode, defectStatuses.name)
                                    if (!sData.equals("", ignoreCase = true)) {
                                        val defArray2 = JSONArray(sData)
                                        if (defArray2.length() > 0) icount -= defArray2.length()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("exception --P", e.toString())
                        }
                        // A progress file adds one only while its SyncStatus is N; a blank file
                        // adds nothing.
                        for (sCodes in progressFiles!!) {
                            try {
                                val fProgress = File(sDir, sCodes)
                                if (fProgress.exists()) {
                                    sProgress = Common.readAuditFile(context, sAuditCode, fProgress.name)
                                    if (!sProgress.equals("", ignoreCase = true)) {
                                        jsonObject = JSONObject(sProgress!!)
                                        if (!jsonObject.getString("SyncStatus").equals("N", ignoreCase = true)) continue
                                        icount++
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e("exception --P", e.toString())
                            }
                        }
                        // From here each marker file present adds exactly one, whatever it
                        // contains.
                        val productQuantities = File(sDir, "product-quantity.txt")
                        if (productQuantities.exists()) icount++
                        val cap = File(sDir, "cap.txt")
                        if (cap.exists()) icount++
                        val savFront = File(sDir, "sav-front-image.txt")
                        if (savFront.exists()) icount++
                        val savBack = File(sDir, "sav-back-image.txt")
                        if (savBack.exists()) icount++
                        val summary = File(sDir, "summary.txt")
                        if (summary.exists()) icount++
                        //
                        val files = Common.listOfFiles(context, sAuditCode, "fabric-")
                        // The file lists from Common.listOfFiles add their sizes; a null result
                        // throws, ending this scan tick.
                        val filesGrg1 = Common.listOfFiles(context, sAuditCode, "griege-fab-")
                        val filesGrg2 = Common.listOfFiles(context, sAuditCode, "griege-defect-")
                        val filesGrg3 = Common.listOfFiles(context, sAuditCode, "griege-def-images-")
                        val filesGrg4 = Common.listOfFiles(context, sAuditCode, "precut-images-")
                        val filesGrg5 = Common.listOfFiles(context, sAuditCode, "sorted-specs-")
                        icount += filesGrg5!!.size
                        icount += files!!.size
                        icount += filesGrg1!!.size
                        icount += filesGrg2!!.size
                        icount += filesGrg3!!.size
                        icount += filesGrg4!!.size
                        val fabFiles1 = Common.listOfFiles(context, sAuditCode, "measurements-")
                        icount += fabFiles1!!.size
                        // These two filters look in the audit folder, since appDirectory now
                        // points there; names are lower-cased first, so
                        // "Weight-Conformity-1-FAB.txt" matches the first filter.
                        val fabFiles2 = appDirectory.list { dir, name -> name.lowercase(Locale.ROOT).startsWith("weight-conformity-") && name.lowercase(Locale.ROOT).endsWith("fab.txt") }
                        icount += fabFiles2.size
                        val fabFiles3 = appDirectory.list { dir, name -> name.lowercase(Locale.ROOT).startsWith("weight-conformity-") && name.lowercase(Locale.ROOT).endsWith("pie.txt") }
                        icount += fabFiles3.size

                        val weight2 = File(sDir, "weight-conformity-piece.txt")
                        val weight3 = File(sDir, "weight-conformity-fabric.txt")
                        val eanCodes = File(sDir, "ean-codes.txt")
                        val assortments = File(sDir, "assortment.txt")
                        val packaging = File(sDir, "packaging.txt")
                        val labeling = File(sDir, "labeling.txt")
                        if (weight2.exists()) icount++
                        if (weight3.exists()) icount++
                        if (eanCodes.exists()) icount++
                        if (assortments.exists()) icount++
                        if (packaging.exists()) icount++
                        if (labeling.exists()) icount++
                        val filesPackaging1 = Common.listOfFiles(context, sAuditCode, "packaging-")
                        icount += filesPackaging1!!.size
                        val filesLabeling1 = Common.listOfFiles(context, sAuditCode, "labeling-")
                        icount += filesLabeling1!!.size
                        val airWayBill = File(sDir, "airway-bill.txt")
                        if (airWayBill.exists()) icount++
                        //
                        val specsImages = File(sDir, "specs-images.txt")
                        val frontImages = File(sDir, "front-images.txt")
                        val backImages = File(sDir, "back-images.txt")
                        val measFittingImages = File(sDir, "meas-fitting-images.txt")
                        val packingLabeling = File(sDir, "packing-labeling-images.txt")
                        val additionalImages = File(sDir, "additional-images.txt")
                        val packLabImages = File(sDir, "pack-lab-images.txt")

                        // Each image manifest adds the length of its Pictures array, or 0 when it
                        // is missing or unreadable.
                        icount += getPicturesLength(specsImages)
                        icount += getPicturesLength(frontImages)
                        icount += getPicturesLength(backImages)
                        icount += getPicturesLength(measFittingImages)
                        icount += getPicturesLength(packingLabeling)
                        icount += getPicturesLength(additionalImages)
                        icount += getPicturesLength(packLabImages)
                        //
                        val masterCartons = File(sDir, "master-cartons.txt")
                        if (masterCartons.exists()) icount++
                        //
                        val fileAttachments = File(sDir, "attachments.txt")
                        // Attachments add the lengths of the PDF, Word, Excel and File arrays; a
                        // key that is missing adds nothing.
                        if (fileAttachments.exists()) {
                            try {
                                sData = Common.readAuditFile(context, sAuditCode, fileAttachments.name)
                                if (!sData.equals("", ignoreCase = true)) {
                                    jsonObject = JSONObject(sData)
                                    if (jsonObject.has("PDF")) {
                                        defArray = JSONArray(jsonObject.getString("PDF"))
                                        icount += defArray.length()
                                    }
                                    if (jsonObject.has("Word")) {
                                        defArray = JSONArray(jsonObject.getString("Word"))
                                        icount += defArray.length()
                                    }
                                    if (jsonObject.has("Excel")) {
                                        defArray = JSONArray(jsonObject.getString("Excel"))
                                        icount += defArray.length()
                                    }
                                    if (jsonObject.has("File")) {
                                        defArray = JSONArray(jsonObject.getString("File"))
                                        icount += defArray.length()
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e("exception --A", e.toString())
                            }
                        }
                        try {
                            // Separate from the attachments.txt count above; a null list throws
                            // here and is caught without affecting icount.
                            icount += Common.listOfFiles(context, sAuditCode, "attachments")!!.size
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        //
                        val signatures = File(sDir, "signatures.txt")
                        if (signatures.exists()) icount++
                        val qualityChecklists = File(sDir, "conformity-checklist.txt")
                        if (qualityChecklists.exists()) icount++
                        val packingLabelingCheckList = File(sDir, "packing-labeling-checklist.txt")
                        if (packingLabelingCheckList.exists()) icount++
                        //
                        val syncedPics = File(sDir, "synced-pics.txt")
                        // Only pictures marked both Deleted Y and SyncStatus Y add one each.
                        if (syncedPics.exists()) {
                            try {
                                sData = Common.readAuditFile(context, sAuditCode, syncedPics.name)
                                if (!sData.equals("", ignoreCase = true)) {
                                    jsonObject = JSONObject(sData)
                                    defArray = JSONArray(jsonObject.getString("Pics"))
                                    r = 0
                                    length = defArray.length()
                                    while (r < length) {
                                        if (defArray.getJSONObject(r).getString("Deleted").equals("Y", ignoreCase = true)) {
                                            if (defArray.getJSONObject(r).getString("SyncStatus").equals("Y", ignoreCase = true)) icount++
                                        }
                                        r++
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e("exception --S", e.toString())
                            }
                        }
                        //
                        val accessories = File(sDir, "accessories-details.txt")
                        if (accessories.exists()) icount++
                        //
                        val oc = File(sDir, "overall-conclusion.txt")
                        if (oc.exists()) icount++
                        //
                        val productSafety = File(sDir, "product-safety.txt")
                        if (productSafety.exists()) icount++
                        //
                        val minutes = File(sDir, "min-meeting.txt")
                        if (minutes.exists()) icount++
                        //
                        val resultF = File(sDir, "audit-result.txt")
                        if (resultF.exists()) icount++
                        //
                        val resetF = File(sDir, "reset.txt")
                        if (resetF.exists()) icount++
                        //
                        val detailsF = File(sDir, "details.txt")
                        if (detailsF.exists()) icount++
                        val fileAttendance = File(sDir, "attendance.txt")
                        if (fileAttendance.exists()) icount++
                        //
                        val fPointsCount = Common.listOfFiles(context, sAuditCode, "point-")
                        icount += fPointsCount!!.size
                        //
                        val fImgPointsCount = Common.listOfFiles(context, sAuditCode, "pic-point-")
                        icount += fImgPointsCount!!.size
                        //
                        val fCommentCount = Common.listOfFiles(context, sAuditCode, "comments-")
                        icount += fCommentCount!!.size
                        //
                        val fCert = Common.listOfFiles(context, sAuditCode, "certification-")
                        icount += fCert!!.size
                        //
                        val fImgCert = Common.listOfFiles(context, sAuditCode, "pic-certification-")
                        icount += fImgCert!!.size
                        //
                        val fSupplyChain = File(sDir, "supply-chain.txt")
                        if (fSupplyChain.exists()) icount++
                        //
                        val fMap = Common.listOfFiles(context, sAuditCode, "map-")
                        icount += fMap!!.size
                        //
                        val fImgMap = Common.listOfFiles(context, sAuditCode, "pic-map-")
                        icount += fImgMap!!.size
                        //
                        if (sAuditCode!!.startsWith("C")) icount++

                        val detailPic = File(sDir, "details-pics.txt")
                        // Audits whose code starts with C also get one extra count added just
                        // before this.
                        icount += getPicturesLength(detailPic)

                        // The stored total is read from the "Info" preferences. When it is empty,
                        // 0 or -1, the current count is used as the total and also written under
                        // Common.USER_INFO.
                        val sh = getSharedPreferences("Info", Context.MODE_PRIVATE)
                        var sValue = sh.getString(sAuditCode + "ApiCallsCount", "")
                        if (sValue.equals("", ignoreCase = true) || sValue.equals("0", ignoreCase = true) || sValue.equals("-1", ignoreCase = true)) {
                            val editor = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE).edit()
                            editor.putString(sAuditCode + "ApiCallsCount", icount.toString())
                            editor.apply()
                            sValue = icount.toString()
                        }
                        Log.e("progressCount", "$sAuditCode : $icount : $sValue")
                        // Both counts are kept as strings; the adapter parses them to draw the
                        // bar.
                        val information = Information()
                        information.auditCode = sAuditCode
                        information?.apiCallsCount = sValue
                        information?.filesCount = icount.toString()
                        information?.fAuditDir = appDirectory
                        alData.add(information)
                        // Notifies after each row is added, so the list fills in gradually during
                        // one scan.
                        rvAuditProgressAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
        // The empty message shows only when no audit qualified in this scan.
        findViewById<View>(R.id.tvNoAudits).visibility = View.GONE
        if (alData.size == 0) findViewById<View>(R.id.tvNoAudits).visibility = View.VISIBLE
    }

    /**
     * Returns the size of the Pictures array in a JSON file, or 0 when the file is missing, empty,
     * unparsable or has no Pictures key.
     */
    private fun getPicturesLength(fPicture: File): Int {
        try {
            if (fPicture.exists()) {
                val sbPicData: StringBuilder = StringBuilder()
                // Lines are joined without their line breaks; JSON allows whitespace between
                // tokens, so parsing is unaffected.
                val bufferedReader = BufferedReader(FileReader(fPicture))
                var mLine: String?
                while (bufferedReader.readLine().also { mLine = it } != null) {
                    sbPicData.append(mLine)
                }
                bufferedReader.close()
                // An empty file returns 0 before parsing; an exception returns 0 as well and skips
                // the close call.
                if (sbPicData.toString().equals("", ignoreCase = true)) return 0
                val jsonPicObject = JSONObject(sbPicData.toString())
                if (jsonPicObject.has("Pictures")) {
                    val pictures = JSONArray(jsonPicObject.getString("Pictures"))
                    return pictures.length()
                }
                return 0
            }
        } catch (e: Exception) {
        }
        return 0
    }

    /**
     * Runs ExportZipFileWorker with PARAM set to the audit code and AUDIT_DIR to its folder, and
     * reacts once the job reaches a final state.
     */
    private fun startExportZipFile(sAuditCode: String, sAuditDir: String) {
        val data: Data = Data.Builder()
            .putString("PARAM", sAuditCode)
            .putString("AUDIT_DIR", sAuditDir)
            .build()
        val oneTimeWorkRequest = OneTimeWorkRequestBuilder<ExportZipFileWorker>()
            .setInputData(data)
            .build()
        WorkManager.getInstance(this).enqueue(oneTimeWorkRequest)
        // The observer is bound to this activity's lifecycle, so a result that arrives after
        // destruction is not delivered.
        WorkManager.getInstance(this).getWorkInfoByIdLiveData(oneTimeWorkRequest.id).observe(this) { workInfo ->
            if (workInfo != null) {
                try {
                    // ENQUEUED and RUNNING fall into the empty branch; the spinner stays up until
                    // success or failure.
                    when (workInfo.state) {
                        WorkInfo.State.SUCCEEDED -> {
                            handleSuccess(workInfo)
                            hideLoading()
                        }
                        // BLOCKED is handled as a failure together with FAILED and CANCELLED.
                        WorkInfo.State.FAILED, WorkInfo.State.CANCELLED, WorkInfo.State.BLOCKED -> {
                            Common.showToast(context, getString(R.string.failedToExport))
                            hideLoading()
                        }
                        else -> {}
                    }
                } catch (ignore: Exception) {
                    Log.e("exception", ignore.toString())
                    ignore.printStackTrace()
                }
            }
        }
    }

    /**
     * Reads the worker's STATUS and MESSAGE outputs. On OK, MESSAGE is the zip's base name inside
     * the app directory; otherwise it is the text to show.
     */
    private fun handleSuccess(workInfo: WorkInfo) {
        val status = workInfo.outputData.getString("STATUS")
        val fileName = workInfo.outputData.getString("MESSAGE")
        // Runs whatever the status; a missing MESSAGE becomes the string "null" here.
        Common.deleteAPIFiles(context, fileName.toString())

        if (status.equals("OK", ignoreCase = true)) {
            val file = File(Common.getAppDir(applicationContext) + File.separator + fileName + ".zip")
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws and the catch in the observer logs it.
            val uri = FileProvider.getUriForFile(this, "com.melnetro.qbeta.fileprovider", file)
            val i = Intent(Intent.ACTION_SEND)
            i.putExtra(Intent.EXTRA_STREAM, uri)
            i.type = "application/zip"
            startActivity(i)
        } else {
            Common.showToast(context, fileName.toString())
        }
    }

    /**
     * Closes the export spinner only if it is showing; errors are only printed.
     */
    private fun hideLoading() {
        try {
            if (pbLoading.dialog.isShowing) {
                pbLoading.dialog.hide()
                pbLoading.dialog.dismiss()
            }
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }
    }

    /**
     * Row adapter over the activity's alData; as an inner class it reaches the activity's
     * preferences, views and export methods directly.
     */
    inner class RvAuditProgress(context: Context, private val alData: ArrayList<Information>) : RecyclerView.Adapter<RvAuditProgress.ViewHolder?>() {
        private val mInflater: LayoutInflater
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = mInflater.inflate(R.layout.sync_status_model, parent, false)
            return ViewHolder(view, context, alData)
        }

        /**
         * position is captured by the listeners below; the lint warning about stale positions is
         * suppressed.
         */
        override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {

            // Manual retry: resets this audit's failure counter, failure time, message and delete
            // flag, removes it from Common.alRequestStarted, clears every pending request in
            // Common.alRequests and starts Common.syncAudits again.
            holder.btnRotate.setOnClickListener {
                val editor = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE).edit()
                editor.putInt(alData[position].auditCode + "Failure", 0)
                editor.putString(alData[position].auditCode + "FailureDone", "N")
                editor.putString(alData[position].auditCode + "DeleteAudit", "")
                editor.putLong(alData[position].auditCode + "FailureTime", 0)
                editor.putString(alData[position].auditCode + "Message", "")
                editor.apply()
                this@SyncStatusActivity.rvAuditProgressAdapter?.notifyDataSetChanged()
                try {
                    if (Common.alRequestStarted.contains(alData[position].auditCode.toString())) Common.alRequestStarted.remove(alData[position].auditCode.toString())
                } catch (ignore: java.lang.Exception) {
                    ignore.printStackTrace()
                }
                Common.alRequests.clear()
                Common.syncAudits(this@SyncStatusActivity.context)
            }
            // Returning false lets the click listener still receive the tap.
            holder.btnRotate.setOnTouchListener { v, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) findViewById<View>(R.id.btnRotate).isPressed = true
                false
            }
            // Completed uploads are total minus remaining: a total of 40 with 10 left gives
            // progress 30 of 40 and 75%; a total of 0 throws on division and the catch leaves the
            // bar unset.
            try {
                val iCount: Int = alData[position].filesCount!!.toInt()
                val iTotal: Int = alData[position].apiCallsCount!!.toInt()
                val iSum: Int = iTotal - iCount
                val iPercent = iSum * 100 / iTotal
                holder.progressBar.max = iTotal
                holder.progressBar.progress = iSum
                holder.tvPercent.text = "$iPercent%"
            } catch (e: Exception) {
                e.printStackTrace()
            }
            holder.tvAuditCode.text = getString(R.string.inspectionCode) + " " + alData[position].auditCode
            val pref = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
            // The retry button shows only after more than four recorded failures, that is five or
            // more.
            if (pref.getInt(alData[position].auditCode + "Failure", 0) > 4) holder.btnRotate.visibility = View.VISIBLE else holder.btnRotate.visibility = View.GONE
            // Shows the spinner, runs Common.exportDataAsPerAPIs for this audit, then starts the
            // zip worker 2.5 seconds later.
            holder.tvExport.setOnClickListener(View.OnClickListener {
                try {
                    pbLoading.show(context)
                    Common.exportDataAsPerAPIs(context, alData[position].auditCode.toString())
                    // The no-argument Handler binds to the current thread's looper, which is the
                    // main thread inside a click listener.
                    Handler().postDelayed({ // Call Export Zip File Worker
                        startExportZipFile(alData[position].auditCode.toString(), alData[position].fAuditDir!!.absolutePath)
                    }, 2500)
                } catch (ignore: java.lang.Exception) {
                    ignore.printStackTrace()
                }
            })
            holder.tvExport.setOnTouchListener { v, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) findViewById<View>(R.id.tvExport).isPressed = true
                false
            }
        }

        /**
         * One row for each audit found in the latest scan.
         */
        override fun getItemCount(): Int {
            return alData.size
        }

        /**
         * Caches the row's views once per inflated layout; context and alData are stored here but
         * binding reads from the adapter.
         */
        inner class ViewHolder(itemView: View, var context: Context, var alData: ArrayList<Information>) : RecyclerView.ViewHolder(itemView) {
            var tvAuditCode: TextView
            var tvPercent: TextView
            var tvExport: TextView
            var progressBar: ProgressBar
            var llRotate: LinearLayout
            var btnRotate: Button

            init {
                tvAuditCode = itemView.findViewById(R.id.tvAuditCode)
                tvPercent = itemView.findViewById(R.id.tvPercent)
                tvExport = itemView.findViewById(R.id.tvExport)
                progressBar = itemView.findViewById(R.id.progressBar)
                llRotate = itemView.findViewById(R.id.llRotate)
                btnRotate = itemView.findViewById(R.id.btnRotate)
            }
        }

        init {
            mInflater = LayoutInflater.from(context)
        }
    }
}
