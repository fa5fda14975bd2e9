/*
 * Handles the server reply to one product-safety upload made through OkHttp. A reply with status
 * 200 deletes the task's audit file, a 404 discards the whole inspection, and any other status
 * records a failure for the audit. On both the failure and response paths the key sMd5 is removed
 * from Common.alRequests.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SaveProductSafetyDataCallback(private val sMd5: String, private val task: SyncService.SaveProductSafetyData) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if(Common.alRequests.contains(sMd5))
            Common.alRequests.remove(sMd5)
        Log.e("SYNC_RESPONSE", task.auditCode + " : " + task.sFile + " : " + task.isQuonda + " : " + e)
    }

    override fun onResponse(call: Call, response: Response) {
        // If the body can't be read, the failure path runs instead and returns, so the key is
        // removed and the error is logged once.
        val res = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }

        Log.e("SYNC_RESPONSE", "$res : ")

        try {
            val resSync = Gson().fromJson(res, SyncService.SyncModel::class.java)
            if(resSync.status == null || resSync.status != 200){
                // 404 means the audit no longer exists on the server
                if(resSync.status != null && resSync.status == 404){
                    Common.discardInspection(task.context, task.auditCode)
                }
                else{
                    Common.setFailure(task.context, resSync.status!!, task.auditCode, resSync.message + " : " + "quonda/delete-audit-defect.php : " + task.sFile)
                }
            }
            else{
                Common.deleteAuditFile(task.context, task.auditCode, task.sFile)
            }
        }
        catch (g: Exception){
            Log.e("SYNC_RESPONSE", "$g")
        }

        Log.e("SYNC_RESPONSE", "${task.auditCode} : ${task.sFile} : ${task.isQuonda} : $res")
        // This runs even when parsing or handling threw, because the catch above only logs.
        if(Common.alRequests.contains(sMd5))
            Common.alRequests.remove(sMd5)
    }
}
