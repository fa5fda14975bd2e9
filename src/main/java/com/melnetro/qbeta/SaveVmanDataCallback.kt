/*
 * Handles the server reply to a vman upload that can cover several audit files, listed in aData.
 * Status 200 deletes every file named in aData. Any other status, including 404, is recorded as a
 * failure, because this callback has no discard branch. sMd5 is cleared from Common.alRequests on
 * both paths.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SaveVmanDataCallback(private val sMd5: String, private val task: SyncService.SaveVmanData, private val aData:  Array<String>, private val isPoint : Ref.BooleanRef, private val isMap : Ref.BooleanRef) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if(Common.alRequests.contains(sMd5))
            Common.alRequests.remove(sMd5)
        Log.e("SYNC_RESPONSE", task.auditCode + " : " + task.sFile + " : " + task.isQuonda + " : " + e)
    }

    override fun onResponse(call: Call, response: Response) {
        val res = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }

        Log.e("SYNC_RESPONSE", "$res : ")

        try {
            val resSync = Gson().fromJson(res, SyncService.SyncModel::class.java)
            if(resSync.status == null || resSync.status != 200){
                // The endpoint name comes from isPoint first, then isMap, otherwise certification.
                // Both refs are read at reply time, and only the certification name gets
                // task.sFile appended.
                Common.setFailure(task.context, resSync.status!!, task.auditCode, resSync.message + " : " + if(isPoint.element) "vman/save-audit-observation.php" else if(isMap.element) "vman/save-audit-cap.php" else "vman/save-audit-certification.php : " + task.sFile)
            }
            else{
                for (i in aData.indices)
                    Common.deleteAuditFile(task.context, task.auditCode, aData[i])
            }
        }
        catch (g: Exception){
            Log.e("SYNC_RESPONSE", "$g")
        }

        Log.e("SYNC_RESPONSE", "${task.auditCode} : ${task.sFile} : ${task.isQuonda} : $res")
        if(Common.alRequests.contains(sMd5))
            Common.alRequests.remove(sMd5)
    }
}
