package com.melnetro.qbeta

import android.content.Context
import android.content.pm.PackageManager
import android.widget.EditText
import android.widget.TextView
import com.melnetro.qbeta.app.Information
import java.io.File
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Common {
    companion object {
        val SUPPORT_SERVER = "https://support.app.example/app/v2/"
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

        fun getAuditDir(cContext: Context, sAuditCode: String): String {
            return getAuditDir(cContext, sAuditCode, true)!!
        }

        /**
         * With bCreateDir false nothing is created, so the returned path may not exist yet. The
         * caller must check for that.
         */
        fun getAuditDir(
            cContext: Context,
            sAuditCode: String?,
            bCreateDir: Boolean
        ): String? {
            val qBetaDir: File? = cContext.getExternalFilesDir(APP_DIR)

            if (bCreateDir) {
                Utils.makeDirectory(qBetaDir)
            }

            // getExternalFilesDir returns null when external storage is unavailable, and the !!
            // then throws.
            val sInternalDir = qBetaDir!!.absolutePath + File.separator + sAuditCode
            val auditDir = File(sInternalDir)
            if (bCreateDir) {
                Utils.makeDirectory(auditDir)
            }

            return auditDir.absolutePath
        }

        fun deleteAPIFiles(context: Context, auditCode: String) {
            val auditDir = getAuditDir(context, auditCode)
            //Delete the saved API files (save-*.txt)
            val alFilesToDelete =
                File(auditDir).list { dir, name -> name.lowercase(Locale.ROOT).startsWith("save-") && name.lowercase(
                    Locale.ROOT
                ).endsWith(".txt") }
            // File.list returns null when the audit directory cannot be listed, and this loop then
            // throws.
            for (entry in alFilesToDelete) {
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

    }
}
