/*
 * Handles the server's reply to uploading the greige fabric defects of an audit. On a 200 status
 * it deletes every audit file that Common.listOfFiles returns for the "griege-defect-" prefix, not
 * only saveGreigeFabricDefectsData.sFile. A 404 discards the inspection, and other statuses are
 * recorded under the fixed label "fabric1". The file list is written into listFabric, a reference
 * shared with the code that created this callback. Both callbacks remove sMd5 from
 * Common.alRequests, so the entry is cleared however the call ends.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class SaveGreigeFabricDefectsDataCallback(
    private val sMd5: String,
    private val saveGreigeFabricDefectsData: SyncService.SaveGreigeFabricDefectsData,
    private val listFabric: Ref.ObjectRef<Array<String>>
) : Callback {

    override fun onFailure(call: Call, e: IOException) :Unit {
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
        Log.e("SYNC_RESPONSE", saveGreigeFabricDefectsData.auditCode +" : "+ saveGreigeFabricDefectsData.sFile+ " : "+saveGreigeFabricDefectsData.isQuonda +" : "+ e.toString())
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
                // The shared reference is replaced before deleting. A null list fails the !!
                // check, is logged below, and leaves every file in place.
                listFabric.element = Common.listOfFiles(saveGreigeFabricDefectsData.context, saveGreigeFabricDefectsData.auditCode, "griege-defect-")!!
                for (sFile in listFabric.element) {
                    Common.deleteAuditFile(saveGreigeFabricDefectsData.context, saveGreigeFabricDefectsData.auditCode, sFile)
                }
            } else if(syncRsp.status == 404){
                Common.discardInspection(saveGreigeFabricDefectsData.context, saveGreigeFabricDefectsData.auditCode)
            } else {
                Common.setFailure(saveGreigeFabricDefectsData.context, syncRsp.status!!, saveGreigeFabricDefectsData.auditCode, syncRsp.message + " : quonda/save-roll-defects.php : fabric1")
            }
        } catch (e: Exception) {
            // A malformed body or a null status is only logged, so the defect files stay in place.
            Log.e("SYNC_RESPONSE", e.toString())
        }

        Log.e("SYNC_RESPONSE", saveGreigeFabricDefectsData.auditCode +" : "+ saveGreigeFabricDefectsData.sFile+ " : "+saveGreigeFabricDefectsData.isQuonda +" : "+ sResponse.toString())
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
    }
}
