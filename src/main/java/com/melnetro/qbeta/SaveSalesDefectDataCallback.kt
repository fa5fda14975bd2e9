/*
 * Handles the server reply to one labeling or packaging defect upload; the defect picture is
 * passed in alongside the task. On success the picture and the task's audit file are deleted. A
 * 404 discards the inspection, and any other outcome is recorded as a failure. Both the failure
 * and response paths clear sMd5 from Common.alRequests.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SaveSalesDefectDataCallback(private val sMd5: String, private val task: SyncService.SaveSalesDefectData, private val gson: Gson, private val picture : File) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if(Common.alRequests.contains(sMd5))
            Common.alRequests.remove(sMd5)
        Log.e("SYNC_RESPONSE", task.auditCode + " : " + task.sFile + " : " + task.isQuonda + " : " + e)
    }

    override fun onResponse(call: Call, response: Response) {
        val res = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }

        Log.e("SYNC_RESPONSE", "$res : ")
        try {
            val resSync = gson.fromJson(res, SyncService.SyncModel::class.java)
            // a non-empty message is treated as a failure even with status 200
            if(resSync.status == null || resSync.status != 200 || resSync.message != ""){
                if(resSync.status != null && resSync.status == 404){
                    Common.discardInspection(task.context, task.auditCode)
                }
                else{
                    // task.isLabeling picks the endpoint name, and task.sFile is appended only
                    // after the packaging endpoint.
                    Common.setFailure(task.context, resSync.status!!, task.auditCode, "${resSync.message} : ${if(task.isLabeling) "quonda/save-labeling-defect.php" else "quonda/save-packaging-defect.php : ${task.sFile}"}")
                }
            }
            else{
                if(picture.exists())
                    picture.delete()
                Common.deleteAuditFile(task.context, task.auditCode, task.sFile)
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
