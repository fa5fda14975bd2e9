/*
 * Handles the server reply to an airway bill upload from SyncService.SaveAirwayBillData. Status
 * 200 deletes the pending file owner.sFile, 404 passes the audit to Common.discardInspection, and
 * any other status is recorded with Common.setFailure. Parsing errors are only logged, and sMd5 is
 * removed from Common.alRequests whether the call succeeds or fails.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SaveAirwayBillDataCallback(
    private val sMd5: String,
    private val owner: SyncService.SaveAirwayBillData,
    private val gson: Gson
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        // A body read error goes through onFailure so the request key is still released.
        val s = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }
        Log.e("SYNC_RESPONSE", "$s : ")
        try {
            val model = gson.fromJson(s, SyncService.SyncModel::class.java)
            if (model.status != null && model.status == 200) {
                Common.deleteAuditFile(owner.context, owner.auditCode, owner.sFile)
            }else if (model.status != null && model.status == 404) {
                Common.discardInspection(owner.context, owner.auditCode)

            }else {
                // A null status also reaches this branch. The !! then throws into the catch, and
                // only a log line results.
                Common.setFailure(
                    owner.context, model.status!!,
                    owner.auditCode, "${model.message} : quonda/save-airway-bill.php : ${owner.sFile}"
                )
            }
        } catch (e: Exception) {
            Log.e("SYNC_RESPONSE", e.toString())
        }
        Log.e(
            "SYNC_RESPONSE",
            "${owner.auditCode} : ${owner.sFile} : ${owner.isQuonda} : " + s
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
            "${owner.auditCode} : ${owner.sFile} : ${owner.isQuonda} : $e"
        )
    }

}
