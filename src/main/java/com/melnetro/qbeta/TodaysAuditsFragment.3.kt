package com.melnetro.qbeta

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.gson.Gson
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.TabAudits
import java.io.File
import java.io.IOException
import java.util.Objects
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class TodaysAuditsFragment : Fragment() {
    private var todayAudits: TodayAudits? = null

    private var pbLoading = ProgressBox()

    var progressBox = ProgressBox()
    private var data = ArrayList<Audits>()
    private var audits = Audits()
/**
     * Email support
     * */
    //region EMAIL SUPPORT

    private fun supportEmail(iAuditId: String) {
        val fileList: ArrayList<File> = ArrayList()
        try {
            val appDirPath = Common.getAppDir(requireActivity()) + File.separator + iAuditId
            val fDir = File(appDirPath)
            Common.getFilesList(fDir, fileList)
            // The zip is written to "<auditId>.zip" in the app directory, the same path read
            // below; nothing is sent if writing fails.
            val bResult: Boolean = Common.writeZipFile(requireActivity(), fDir, fileList)
            if (bResult) {
                val appDir: File = File(Common.getAppDir(requireActivity()), "$iAuditId.zip")
                val path: Uri = FileProvider.getUriForFile(
                    requireActivity(), "com.melnetro.qbeta.fileprovider", appDir
                )
                val intentSenTo = Intent(Intent.ACTION_SENDTO)
                intentSenTo.data = Uri.parse("mailto:")
                val email = Intent(Intent.ACTION_SEND)
                email.putExtra(Intent.EXTRA_STREAM, path)
                email.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@helpdesk.example"))
                email.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Support Request: $iAuditId"
                )
                email.putExtra(
                    Intent.EXTRA_TEXT,
                    "Hi Support,\n\nPlease review the Inspection # " + iAuditId + " attached data, we are having an issue with the inspection.\n\nThanks\n" + Common.getLoginData(
                        requireActivity()
                    ).data?.loginData?.user?.name
                )
                //need this to prompts email client only
                email.selector = intentSenTo
                startActivity(Intent.createChooser(email, getString(R.string.sendEmail)))
            }
        } catch (e: Exception) {
            // Any failure, including having no app to handle the intent, ends in the same no-email
            // toast.
            Common.showToast(requireActivity(), getString(R.string.noEmail))
            e.printStackTrace()
        }
    }

    private fun getAuditData(auditID: String, isAudit: Boolean) {
        val processbox = ProgressBox()
        if (isAudit) {
            try {
                processbox.show(requireActivity())
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        // A long read timeout is used because the server may take minutes to answer.
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()
        val params = APIParams.getEmailParams(auditID)
        val request = API.POST(
            requireContext(),
            "quonda/audit-data.php",
            params
        )
        // AuditDataCallback receives the progress box, which is shown only when isAudit is true.
        client.newCall(request!!).enqueue(
            AuditDataCallback(
                processbox,
                this,
                auditID,
                isAudit
            )
        )
    }


    //endregion

    fun dialogRemoveData(auditCode: String?, removeLocalData: Boolean) {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        Objects.requireNonNull(dialog.window)!!
            .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val textView = dialog.findViewById<TextView>(R.id.tvText)
        textView.text = getString(R.string.resetAudit)
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            if (removeLocalData) { // delete the local audit files and saved progress
                val fDir = File(Common.getAuditDir(requireContext(), auditCode.toString(), false))
                if (fDir.exists()) {
                    // The filter accepts every entry, so only direct children are deleted; a
                    // subdirectory with contents stays, and then fDir is not empty and is kept.
                    val files = fDir.list { _: File?, _: String? -> true }
                    for (sFile in files) {
                        val aFile = File(fDir, sFile)
                        if (aFile.exists()) {
                            aFile.delete()
                        }
                    }
                    // list() returns null if the directory cannot be read, and the non-null
                    // assertion throws in that case.
                    val sFileList = fDir.list()!!
                    if (sFileList.size == 0) {
                        fDir.delete()
                    }
                    val sharedPrefUserInfo: SharedPreferences =
                        requireActivity().getSharedPreferences(
                            Common.USER_INFO,
                            Context.MODE_PRIVATE
                        )
                    val editor = sharedPrefUserInfo.edit()
                    // These keys, stored per audit code, hold its saved progress and start time;
                    // dropping them lets the audit start fresh.
                    editor.remove(auditCode + "auditData1")
                    editor.remove(auditCode + "auditData")
                    editor.remove(auditCode + "StartDateTime")
                    editor.remove(auditCode + "Started")

                    try {
                        // The adapter is refreshed before editor.apply() is called, so it sees the
                        // preferences as they were before the removal.
                        todayAudits?.notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    editor.apply()
                    Common.showToast(requireActivity(), getString(R.string.resetAuditSuccess))
                }
            }
            dialog.dismiss()
        }
        dialog.show()
    }
    private fun startExportZipFile(str: String, sAuditCode: String) {
        val input: androidx.work.Data = androidx.work.Data.Builder()
            .putString("PARAM", str)
            .putString("AUDIT_DIR", sAuditCode)
            .build()

        val request = OneTimeWorkRequestBuilder<ExportZipFileWorker>()
            .setInputData(input)
            .build()

        WorkManager.getInstance(requireActivity())
            .enqueue(request)

        // The observer is bound to this fragment's lifecycle, so a result that arrives after the
        // fragment is destroyed is never delivered and the loading box stays up.
        WorkManager.getInstance(requireActivity()).getWorkInfoByIdLiveData(request.id)
            .observe(this) {
                if (it != null) {
                    try {
                        when {
                            // SUCCEEDED, CANCELLED, BLOCKED and FAILED each close the loading box;
                            // ENQUEUED and RUNNING fall through so the box stays visible while the
                            // worker runs.
                            it.state === WorkInfo.State.SUCCEEDED -> {
                                handleSuccess(it)
                                hideLoading()
                            }
                            it.state === WorkInfo.State.CANCELLED -> {
                                Common.showToast(requireActivity(),getString(R.string.failedToExport) )
                                hideLoading()
                            }
                            // BLOCKED is treated as a failure here, so the loading box is closed
                            // even though the work may still run later.
                            it.state === WorkInfo.State.BLOCKED -> {
                                Common.showToast(requireActivity(),getString(R.string.failedToExport) )
                                hideLoading()
                            }
                            it.state === WorkInfo.State.FAILED -> {
                                Common.showToast(requireActivity(),getString(R.string.failedToExport) )
                                hideLoading()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("exception", e.toString())
                        e.printStackTrace()
                    }
                }
            }
    }

    private fun handleSuccess(workInfo: WorkInfo) {
        // The worker reports "OK" in STATUS, and MESSAGE carries either the zip base name on
        // success or the text shown in the toast on failure.
        val result: String? = workInfo.outputData.getString("STATUS")
        val fileName: String? = workInfo.outputData.getString("MESSAGE")
        // Runs before the status check, so the files named by MESSAGE are removed whether or not
        // the export succeeded.
        Common.deleteAPIFiles(requireActivity(), fileName.toString())

        if (result.equals("OK", true)) {
            // The zip is looked up as "<MESSAGE>.zip" in the app directory, so the worker must
            // write it there under that name.
            val appDir = File(Common.getAppDir(requireActivity()), "$fileName.zip")
            // The authority must match the provider declared in the manifest, or getUriForFile
            // throws.
            val contentUri = FileProvider.getUriForFile(
                requireActivity(),
                "com.melnetro.qbeta.fileprovider",
                appDir
            )
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            shareIntent.type = "application/zip"
            startActivity(shareIntent)
        } else {
            Common.showToast(requireActivity(), "$fileName")
        }

    }

    private fun hideLoading() {
        try {
            // The box is closed only if it is showing; errors such as a dialog never created are
            // logged and ignored.
            if (pbLoading.dialog.isShowing) {
                pbLoading.dialog.hide()
                pbLoading.dialog.dismiss()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    fun dialog(auditCode: String?, removeLocalData: Boolean) {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        Objects.requireNonNull(dialog.window)!!
            .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val textView = dialog.findViewById<TextView>(R.id.tvText)
        textView.text = getString(R.string.delAudit)

        if (removeLocalData) {
            textView.text = getString(R.string.exportAudit)
        }

        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {

            if (removeLocalData) {

                try {
                    val sAppDir = Common.getAppDir(requireActivity())
                    val sAuditDir: String = sAppDir + File.separator+auditCode;
                    val fDir = File(sAuditDir)
                    pbLoading.show(requireActivity())

                    Common.exportDataAsPerAPIs(requireActivity(),auditCode.toString())

                    // Waits 2500 ms before queuing the zip worker so the export written by
                    // exportDataAsPerAPIs can land first; the callback runs on the main looper and
                    // may fire after the fragment is detached.
                    Handler().postDelayed({
                        startExportZipFile(auditCode.toString(), fDir.absolutePath)
                    }, 2500)

                } catch (e: java.lang.Exception) {
                    e.printStackTrace()

                }

            }else{
                deleteAudit(auditCode!!)
            }

            dialog.dismiss()
        }
        dialog.show()
    }

    private fun deleteAudit(iAuditId: String) {

        try {
            progressBox.show(requireActivity())
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()
        val params = APIParams.getEmailParams(iAuditId)
        val request = API.POST(
            requireContext(),
            "quonda/delete-audit.php",
            params
        )
        client.newCall(request!!)
            .enqueue(object : Callback {
                override fun onFailure(
                    call: Call,
                    e: IOException
                ) {
                    // On a network failure the box is closed only if the fragment still has an
                    // activity; no toast is shown.
                    if (activity != null) {
                        activity?.runOnUiThread {
                            try {
                                progressBox.dialog.hide()
                                progressBox.dialog.dismiss()
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    Log.e("sResponse1", " : $e")
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read on the OkHttp thread; parsing and UI work move to the main
                    // thread only if the fragment is still attached.
                    val sResponse = response.body?.string()
                    if (activity != null) {
                        activity?.runOnUiThread {
                            try {
                                val auditStatus =
                                    Gson().fromJson(sResponse, TabAudits::class.java)
                                if (auditStatus.status == 200) {
                                    Common.showToast(requireContext(), getString(R.string.auditDeleted))
                                    try {
                                        // Kept in its own try so a failure reading logout still
                                        // lets the flag reset and the navigation below run.
                                        Common.LOGOUT = auditStatus.logout
                                    } catch (e: java.lang.Exception) {
                                        e.printStackTrace()
                                    }
                                    // The module flags are reset before going back to
                                    // MainActivity.
                                    Common.isQmip = false;
                                    Common.isVman = false;
                                    Common.isProtoware = false;
                                    val intent =
                                        Intent(requireActivity(),MainActivity::class.java)
                                    // The second assignment overwrites the first, so only
                                    // FLAG_ACTIVITY_CLEAR_TOP is in effect when MainActivity
                                    // starts.
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    startActivity(intent)
                                } else {
                                    Common.showToast(
                                        activity!!,
                                        auditStatus.message!!
                                    )
                                }
                            } catch (e: java.lang.Exception) {
                                Log.e("Exception1", e.toString())
                                e.printStackTrace()
                            }
                            // Closes the progress box after either outcome, including when parsing
                            // the response throws.
                            try {
                                progressBox.dialog.hide()
                                progressBox.dialog.dismiss()
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            })
    }




    private fun auditStarted(sAuditCode: String) {
        val jsonData: String
        try {

            val loginData =
                Common.getLoginData(requireContext())
            val auditStartInfo = StartAuditActivity.AuditStartInfo()
            auditStartInfo.setUser(loginData.data?.loginData?.user?.id)
            auditStartInfo.setAuditCode(sAuditCode)
            auditStartInfo.setDateTime(Common.getDateTime())
            jsonData = Gson().toJson(auditStartInfo)
            val sharedPrefUserInfo =
                requireActivity().getSharedPreferences(
                    Common.USER_INFO,
                    Context.MODE_PRIVATE
                )
            val sStartTime: String? =
                sharedPrefUserInfo.getString(sAuditCode + "StartDateTime", "")
            // The start time is stored only on the first start: no audit-started.txt on disk and
            // no saved StartDateTime.
            if (!Common.isAuditFileExist(requireActivity(), sAuditCode, "audit-started.txt")
            ) {
                if (sStartTime.equals("", ignoreCase = true)) {
                    val editor = sharedPrefUserInfo.edit()
                    editor.putString(
                        sAuditCode + "StartDateTime",
                        Common.getDateTime()
                    )
                    editor.apply()
                }
            }
            // The start record is written on every call, whether or not a start time already
            // existed.
            Common.writeAuditFile(
                requireActivity(),
                jsonData,
                sAuditCode,
                "audit-started.txt",
                writeLog = true,
                addZipData = true,
                replaceInList = false
            )
            // For Quonda audits the same record is also written to quonda_server.txt.
            if (Common.isQuonda) {
                Common.writeAuditFile(
                    requireActivity(),
                    jsonData,
                    sAuditCode,
                    "quonda_server.txt",
                    writeLog = true,
                    addZipData = true,
                    replaceInList = false
                )
            }
            Log.e("jsonData", jsonData)
        } catch (e: java.lang.Exception) {
            Log.e("jsonData", e.toString())
            e.printStackTrace()
        }
    }



}
