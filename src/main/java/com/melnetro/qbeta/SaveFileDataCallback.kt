/*
 * Handles the server's reply to uploading a single audit attachment. A 200 status deletes the
 * local attachment and drops the first entry of fileData.files. It then rewrites the audit file
 * with the remaining entries, or deletes it once none are left. A 404 discards the whole
 * inspection, and any other status is recorded through Common.setFailure. Both callbacks remove
 * sMd5 from the shared Common.alRequests list, so the entry is cleared after a network failure, an
 * unreadable body, a parse error or any status.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.IOException

class SaveFileDataCallback(
    private val sMd5: String,
    private val saveFileData: SyncService.SaveFileData,
    private val gson: Gson,
    private val file: File,
    private val fileData: AttachmentsActivity.AttachmentsData
    ) : Callback {

    /**
     * OkHttp calls this when the request fails before a response arrives; onResponse also calls it
     * when the body cannot be read.
     */
    override fun onFailure(call: Call, e: IOException) :Unit {
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
        Log.e("SYNC_RESPONSE", saveFileData.auditCode +" : "+ saveFileData.sFile+ " : "+saveFileData.isQuonda +" : "+ e.toString())
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body
        // A body read error is passed to onFailure, which clears the request entry, and the return
        // skips everything below.
        val sResponse = try { body!!.string() } catch (e: IOException) { onFailure(call, e); return }

        Log.e("SYNC_RESPONSE", sResponse.toString() + " : " )
        try {
            val syncRsp = gson.fromJson(sResponse.toString(), SyncService.SyncModel::class.java)
            if (syncRsp.status == 200) {
                if (file.exists()) {
                    file.delete()
                }

                // The first attachment has been uploaded; keep the remaining ones for the next sync
                fileData.files!!.removeAt(0)
                // For example, a list of three entries is written back with the two that have not
                // been uploaded yet.
                val sFile = gson.toJson(fileData)
                Common.writeAuditFile(saveFileData.context, sFile, saveFileData.auditCode, saveFileData.sFile, false, true, false)

                // When the removed entry was the last one, the audit file just written is deleted
                // again.
                if (fileData.files!!.isEmpty()) {
                    Common.deleteAuditFile(saveFileData.context, saveFileData.auditCode, saveFileData.sFile)
                }
            } else if(syncRsp.status == 404){
                Common.discardInspection(saveFileData.context, saveFileData.auditCode)
            } else {
                Common.setFailure(saveFileData.context, syncRsp.status!!, saveFileData.auditCode, syncRsp.message + " : quonda/save-audit-file.php : "+ saveFileData.sFile)
            }
        } catch (e: Exception) {
            // A malformed body or a null status ends up here and is only logged, so no local file
            // is changed.
            e.printStackTrace()
            Log.e("SYNC_RESPONSE", e.toString())
        }

        Log.e("SYNC_RESPONSE", saveFileData.auditCode +" : "+ saveFileData.sFile+ " : "+saveFileData.isQuonda +" : "+ sResponse.toString())
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
    }
}
