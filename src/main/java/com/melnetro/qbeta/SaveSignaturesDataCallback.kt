/*
 * Handles the server reply to a signatures upload, which carries an inspector and a manufacturer
 * signature file. Status 200 deletes whichever of the two files still exist, then the task's audit
 * file. A 404 discards the inspection, and other statuses record a failure naming the endpoint.
 * sMd5 is removed from Common.alRequests on both the failure and response paths.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * isProtoware is a Ref.BooleanRef, so its value is read when the reply arrives, not when the
 * callback is built; a change made through the same ref before then changes the endpoint named in
 * a failure.
 */
class SaveSignaturesDataCallback(private val sMd5: String, private val task: SyncService.SaveSignaturesData, private val gson: Gson, private val inspectorSignatures : File, private val manufacturerSignatures : File, private val isProtoware : Ref.BooleanRef) : Callback {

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
            if(resSync.status == null || resSync.status != 200){
                if(resSync.status != null && resSync.status == 404){
                    Common.discardInspection(task.context, task.auditCode)
                }
                else{
                    // The conditional takes in the rest of the expression, so task.sFile is
                    // appended only to the quonda endpoint name.
                    Common.setFailure(task.context, resSync.status!!, task.auditCode, resSync.message + " : " + if(isProtoware.element) "protoware/save-signatures.php" else "quonda/save-signatures.php : " + task.sFile)
                }
            }
            else{
                if(inspectorSignatures.exists())
                    inspectorSignatures.delete()
                if(manufacturerSignatures.exists())
                    manufacturerSignatures.delete()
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
