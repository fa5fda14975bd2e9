/*
 * Handles the reply to one audit-file upload during sync. On either outcome it removes the
 * request's key from Common.alRequests. A readable body is parsed with Gson into SyncModel. A
 * status of 200 can trigger moving the audit's files out of their directory and then updates the
 * audit's flags in shared preferences.
 */
package com.melnetro.qbeta

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * sMd5 is the key this upload holds in Common.alRequests. sendAuditData supplies the context,
 * audit code, file name and audit directory used below.
 */
class SendAuditDataCallback(
    private val sMd5: String,
    private val sendAuditData: SyncService.SendAuditData
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if(Common.alRequests.contains(sMd5)){
            Common.alRequests.remove(sMd5)
        }
        Log.e(
            "SYNC_RESPONSE",
            sendAuditData.auditCode + " : " + sendAuditData.sFile + " : " + sendAuditData.isQuonda + " : " + e
        )
    }


    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // If reading the body throws an IOException partway through, the code goes through
        // onFailure, so the key is still released and the error logged, and handleBody is skipped.
        val sResponse = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }
        Log.e("SYNC_RESPONSE", "$sResponse : ")
        // handleBody catches its own exceptions, so the key removal below still runs for bodies
        // that don't parse.
        handleBody(sResponse)

        Log.e(
            "SYNC_RESPONSE",
            sendAuditData.auditCode + " : " + sendAuditData.sFile + " : " + sendAuditData.isQuonda + " : " + sResponse
        )


        if(Common.alRequests.contains(sMd5)){
            Common.alRequests.remove(sMd5)
        }

    }

    private fun handleBody(sResponse: String) {
        try {
            val gSon = Gson()
            val syncModel =
                gSon.fromJson(sResponse, SyncService.SyncModel::class.java)
            val status = syncModel.status
            // status is null when the body has no status field. Any status other than 200 leaves
            // files and preferences untouched.
            if (status != null) {
                if (status == 200) {
                    val infoDetails =
                        sendAuditData.context.getSharedPreferences("Info", Context.MODE_PRIVATE)
                    val sharedPrefs =
                        sendAuditData.context.getSharedPreferences(
                            Common.USER_INFO,
                            Context.MODE_PRIVATE
                        )
                    val edInfoPrefs = sharedPrefs.edit()
                    // The flag is read from the "Info" preferences with a default of "", so files
                    // are moved only when it is "Y" in some case. The flags are written below to
                    // the Common.USER_INFO preferences.
                    val sDelete =
                        infoDetails.getString(
                            sendAuditData.auditCode + "DeleteAudit",
                            ""
                        )!!
                    try {
                        if (sDelete.equals("Y", ignoreCase = true)) {
                            val auditDir = File(sendAuditData.auditDir)
                            if (auditDir.exists()) {
                                val files = auditDir.list { dir, name -> true }
                                for (sName in files) {
                                    val file = File(sendAuditData.auditDir, sName)
                                    if (file.exists()) {
                                        try {
                                            // Non-.txt files are copied to the images audit
                                            // directory before deletion. For example, photo.jpg is
                                            // copied then deleted, while notes.txt is only
                                            // deleted.
                                            if (!file.name.endsWith(".txt")) {
                                                // A failed copy is caught just below, and the delete
                                                // after it still runs.
                                                val cacheDir = File(Common.getImagesAuditDir()!!)
                                                val outputFile = File(cacheDir, file.name)
                                                Common.copyFile(file, outputFile)
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    if (file.exists()) {
                                        file.delete()
                                    }
                                }
                                var files1 = auditDir.list()!!
                                // The directory itself is removed only when a fresh listing shows
                                // nothing left in it.
                                if (files1.isEmpty()){
                                    auditDir.delete()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // These flags are written on every 200 reply, whether or not deletion was
                    // requested or succeeded.
                    edInfoPrefs.putString(sendAuditData.auditCode + "FailureDone", "Y")
                    edInfoPrefs.putString(sendAuditData.auditCode + "DeleteAudit", "")
                    edInfoPrefs.apply()
                }
            }
        } catch (e: Exception) {
            // A body that doesn't map to SyncModel only produces this log line; no flags change.
            Log.e("SYNC_RESPONSE", e.toString())
        }
    }
}
