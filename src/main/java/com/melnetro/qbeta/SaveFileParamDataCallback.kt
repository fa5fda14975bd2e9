/*
 * Handles the server's reply to uploading one parameter file of an audit. A 200 status deletes
 * that audit file, and a 404 discards the whole inspection. Any other status goes to
 * Common.setFailure with a message that names the endpoint matched to the file name. Both
 * callbacks remove sMd5 from the shared Common.alRequests list, so the entry is cleared however
 * the call ends.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class SaveFileParamDataCallback(
    private val sMd5: String,
    private val saveFileParamData: SyncService.SaveFileParamData) : Callback {

    override fun onFailure(call: Call, e: IOException) :Unit {
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
        Log.e("SYNC_RESPONSE", saveFileParamData.auditCode +" : "+ saveFileParamData.sFile+ " : "+saveFileParamData.isQuonda +" : "+ e.toString())
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body
        // A body read error goes to onFailure, which clears the request entry, and nothing below
        // runs.
        val sResponse = try { body!!.string() } catch (e: IOException) { onFailure(call, e); return }

        Log.e("SYNC_RESPONSE", sResponse.toString() + " : " )
        try {
            val syncRsp = Gson().fromJson(sResponse.toString(), SyncService.SyncModel::class.java)
            if(syncRsp.status == 200) {
                Common.deleteAuditFile(saveFileParamData.context, saveFileParamData.auditCode, saveFileParamData.sFile)
            } else if(syncRsp.status == 404){
                Common.discardInspection(saveFileParamData.context, saveFileParamData.auditCode)
            } else {
                // The endpoint is picked by a case-insensitive name match. "PACKAGING.TXT" gives
                // the packaging endpoint, "labeling.txt" gives the labeling one, and every other
                // name gives the workmanship one.
                Common.setFailure(saveFileParamData.context, syncRsp.status!!, saveFileParamData.auditCode, syncRsp.message + " : "+
                        if (saveFileParamData.sFile.equals("packaging.txt", ignoreCase = true)) {
                            "quonda/save-packaging-details.php"
                        } else if (saveFileParamData.sFile.equals("labeling.txt", ignoreCase = true)) {
                            "quonda/save-labeling-details.php"
                        } else {
                            "quonda/save-workmanship.php"
                        } + " : "+ saveFileParamData.sFile)
            }
        } catch (e: Exception) {
            // A malformed body or a null status is only logged, so the audit file is kept for now.
            Log.e("SYNC_RESPONSE", e.toString())
        }

        Log.e("SYNC_RESPONSE", saveFileParamData.auditCode +" : "+ saveFileParamData.sFile+ " : "+saveFileParamData.isQuonda +" : "+ sResponse.toString())
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
    }
}
