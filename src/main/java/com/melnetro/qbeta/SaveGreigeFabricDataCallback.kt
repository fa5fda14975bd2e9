/*
 * Handles the server's reply to uploading the greige fabric data of an audit. On a 200 status it
 * deletes every audit file that Common.listOfFiles returns for the "griege-fab-" prefix, not only
 * saveGreigeFabricData.sFile. A 404 discards the inspection, and other statuses are recorded under
 * the fixed label "fabric2". The file list is stored in listFabric, a reference shared with the
 * code that created this callback, so that code sees the new list. Both callbacks remove sMd5 from
 * Common.alRequests.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class SaveGreigeFabricDataCallback(
    private val sMd5: String,
    private val saveGreigeFabricData: SyncService.SaveGreigeFabricData,
    private val listFabric: Ref.ObjectRef<Array<String>>
) : Callback {

    override fun onFailure(call: Call, e: IOException) :Unit {
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
        Log.e("SYNC_RESPONSE", saveGreigeFabricData.auditCode +" : "+ saveGreigeFabricData.sFile+ " : "+saveGreigeFabricData.isQuonda +" : "+ e.toString())
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body
        // A body read error goes to onFailure, which clears the request entry, and the return
        // skips the rest.
        val sResponse = try { body!!.string() } catch (e: IOException) { onFailure(call, e); return }

        Log.e("SYNC_RESPONSE", sResponse.toString() + " : " )
        try {
            val syncRsp = Gson().fromJson(sResponse.toString(), SyncService.SyncModel::class.java)
            if(syncRsp.status == 200) {
                // A null result fails the !! check; the exception is caught below and logged, and
                // no file is deleted.
                listFabric.element = Common.listOfFiles(saveGreigeFabricData.context, saveGreigeFabricData.auditCode, "griege-fab-")!!
                for (sFile in listFabric.element) {
                    Common.deleteAuditFile(saveGreigeFabricData.context, saveGreigeFabricData.auditCode, sFile)
                }
            } else if(syncRsp.status == 404){
                Common.discardInspection(saveGreigeFabricData.context, saveGreigeFabricData.auditCode)
            } else {
                Common.setFailure(saveGreigeFabricData.context, syncRsp.status!!, saveGreigeFabricData.auditCode, syncRsp.message + " : quonda/save-rolls-info.php : fabric2")
            }
        } catch (e: Exception) {
            // A malformed body or a null status is only logged, so the fabric files stay in place.
            Log.e("SYNC_RESPONSE", e.toString())
        }

        Log.e("SYNC_RESPONSE", saveGreigeFabricData.auditCode +" : "+ saveGreigeFabricData.sFile+ " : "+saveGreigeFabricData.isQuonda +" : "+ sResponse.toString())
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
    }
}
