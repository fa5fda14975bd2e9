/*
 * Handles the server's reply to uploading lot details of an audit. On a 200 status the lot file is
 * either deleted or, while the audit is still open, rewritten with auditLotsInfo marked as synced.
 * A 404 discards the inspection, and other statuses go to Common.setFailure. Both callbacks remove
 * sMd5 from the shared Common.alRequests list, so the entry is cleared however the call ends.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class SaveLotsDataCallback(
    private val sMd5: String,
    private val saveLotsData: SyncService.SaveLotsData,
    private val gson: Gson,
    private val file: String,
    private val auditLotsInfo: AddLotDetailsActivity.AuditLotInfo
) : Callback {

    override fun onFailure(call: Call, e: IOException) :Unit {
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
        Log.e("SYNC_RESPONSE", saveLotsData.auditCode +" : "+ saveLotsData.sFile+ " : "+saveLotsData.isQuonda +" : "+ e.toString())
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body
        // A body read error goes to onFailure, which clears the request entry, and nothing below
        // runs.
        val sResponse = try { body!!.string() } catch (e: IOException) { onFailure(call, e); return }

        Log.e("SYNC_RESPONSE", sResponse.toString() + " : " )
        try {
            val syncRsp = gson.fromJson(sResponse.toString(), SyncService.SyncModel::class.java)
            if(syncRsp.status == 200) {
                // When the constructor's file and saveLotsData.sFile name the same file, for
                // example both "lots.txt", that file is deleted whatever the audit state.
                // Otherwise the audit state decides what happens below.
                if (file == saveLotsData.sFile) {
                    Common.deleteAuditFile(saveLotsData.context, saveLotsData.auditCode, file)
                } else {
                    // While the audit is still open the lot file is kept and marked as synced
                    if (!Common.isAuditCompleted(saveLotsData.context, saveLotsData.auditCode)) {
                        // This changes the auditLotsInfo object passed in, so its holder also sees
                        // syncStatus "Y".
                        auditLotsInfo.syncStatus = "Y"
                        val sFile = gson.toJson(auditLotsInfo)
                        Common.writeAuditFile(saveLotsData.context, sFile, saveLotsData.auditCode, saveLotsData.sFile, false, true, false)
                    } else {
                        Common.deleteAuditFile(saveLotsData.context, saveLotsData.auditCode, saveLotsData.sFile)
                    }
                }
            } else if(syncRsp.status == 404){
                Common.discardInspection(saveLotsData.context, saveLotsData.auditCode)
            } else {
                Common.setFailure(saveLotsData.context, syncRsp.status!!, saveLotsData.auditCode, syncRsp.message + " : quonda/save-product-quantity.php : "+ saveLotsData.sFile)
            }
        } catch (e: Exception) {
            // A malformed body or a null status is only logged, so the lot file is left as it was.
            Log.e("SYNC_RESPONSE", e.toString())
        }

        Log.e("SYNC_RESPONSE", saveLotsData.auditCode +" : "+ saveLotsData.sFile+ " : "+saveLotsData.isQuonda +" : "+ sResponse.toString())
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
    }
}
