/*
 * Handles the server's reply to uploading the measurement specs of an audit. A 200 status deletes
 * the measurement file, a 404 discards the inspection, and other statuses are recorded through
 * Common.setFailure. isProtoware is a shared reference that is read only when a failure is
 * recorded, so its value at that moment decides which endpoint the message names. Both callbacks
 * remove sMd5 from Common.alRequests, so the entry is cleared however the call ends.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class SaveMeasurementDataCallback(
    private val sMd5: String,
    private val saveMeasurementData: SyncService.SaveMeasurementData,
    private val gson: Gson,
    private val isProtoware: Ref.BooleanRef
) : Callback {

    override fun onFailure(call: Call, e: IOException) :Unit {
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
        Log.e("SYNC_RESPONSE", saveMeasurementData.auditCode +" : "+ saveMeasurementData.sFile+ " : "+saveMeasurementData.isQuonda +" : "+ e.toString())
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body
        // A body read error goes to onFailure, which clears the request entry, and the return
        // skips the rest.
        val sResponse = try { body!!.string() } catch (e: IOException) { onFailure(call, e); return }

        Log.e("SYNC_RESPONSE", sResponse.toString() + " : " )
        try {
            val syncRsp = gson.fromJson(sResponse.toString(), SyncService.SyncModel::class.java)

            if (syncRsp.status == 200) {
                Common.deleteAuditFile(saveMeasurementData.context, saveMeasurementData.auditCode, saveMeasurementData.sFile)
            } else if(syncRsp.status == 404){
                Common.discardInspection(saveMeasurementData.context, saveMeasurementData.auditCode)
            } else {
                // When isProtoware is true, the message names the protoware endpoint and leaves
                // out the file name. Otherwise it names the quonda endpoint followed by sFile.
                Common.setFailure(saveMeasurementData.context, syncRsp.status!!, saveMeasurementData.auditCode, syncRsp.message + " : "+
                        if (isProtoware.element) {
                            "protoware/save-sample-specs.php"
                        } else {
                            "quonda/save-sample-specs.php : " + saveMeasurementData.sFile
                        }
                )
            }
        } catch (e: Exception) {
            // A malformed body or a null status is only logged, so the measurement file is kept.
            Log.e("SYNC_RESPONSE", e.toString())
        }

        Log.e("SYNC_RESPONSE", saveMeasurementData.auditCode +" : "+ saveMeasurementData.sFile+ " : "+saveMeasurementData.isQuonda +" : "+ sResponse.toString())
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
    }
}
