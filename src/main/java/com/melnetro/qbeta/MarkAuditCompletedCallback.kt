/*
 * Handles the server reply to a mark-audit-completed request sent by
 * SyncService.MarkAuditCompleted, reading its context, auditCode and isQuonda. A 200 status clears
 * the audit's pending file and two marker files in sAuditDir. Any other status is passed to
 * Common.setFailure. Both onResponse and onFailure remove sMd5 from Common.alRequests and log
 * under SYNC_RESPONSE.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MarkAuditCompletedCallback(
    private val sMd5: String,
    private val owner: SyncService.MarkAuditCompleted,
    private val sFile: String,
    private val sAuditDir: String
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        // If reading the body fails, the IOException is routed to onFailure so sMd5 is still
        // released, and nothing else in this method runs.
        val s = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }
        Log.e("SYNC_RESPONSE", "$s : ")
        try {
            val model = Gson().fromJson(s, SyncService.SyncModel::class.java)
            if (model.status != null && model.status == 200) {
                Common.deleteAuditFile(owner.context, owner.auditCode, sFile)
                val file = File(sAuditDir, "audit-started.txt");
                val file2 = File(sAuditDir, "quonda_server.txt");
                if (file2.exists()) {
                    file2.delete()
                }
                if (file.exists()) {
                    file.delete()
                }
            }else{
                // A null status also lands in this branch. The !! then throws into the catch
                // below, which only logs it.
                Common.setFailure(owner.context, model.status!!,
                    owner.auditCode, "${model.message} : vman/mark-audit-completed.php : $sFile")
            }
        } catch (e: Exception) {
            Log.e("SYNC_RESPONSE", e.toString())
        }
        Log.e(
            "SYNC_RESPONSE",
            "${owner.auditCode} : $sFile : ${owner.isQuonda} : " + s
        )
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
        Log.e(
            "SYNC_RESPONSE",
            "${owner.auditCode} : $sFile : ${owner.isQuonda} : $e")
    }

}
