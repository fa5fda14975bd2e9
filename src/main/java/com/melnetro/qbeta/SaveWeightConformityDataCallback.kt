/*
 * Handles the server reply to a weight-conformity, EAN-code or assortment upload. Two
 * Ref.BooleanRef flags decide which one, and isEan takes priority over isAssortment. Status 200
 * deletes the task file plus every per-item file with the matching prefix. Other statuses record a
 * failure naming the endpoint, and sMd5 leaves Common.alRequests on both paths.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SaveWeightConformityDataCallback(private val sMd5: String, private val task: SyncService.SaveWeightConformityData, private val isEan : Ref.BooleanRef, private val isAssortment : Ref.BooleanRef) : Callback {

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
                Common.setFailure(task.context, resSync.status!!, task.auditCode, resSync.message + " : " + if(isEan.element) "quonda/save-ean-codes.php" else if(isAssortment.element) "quonda/save-assortment-details.php" else "quonda/save-weight-conformity.php")
            }
            else{
                Common.deleteAuditFile(task.context, task.auditCode, task.sFile)
                // remove the per-item data files belonging to this upload type
                val prefix = if(isEan.element) "ean-data-" else if(isAssortment.element) "assort-data-" else "wc-data-"
                val listOfFiles = Common.listOfFiles(task.context, task.auditCode, prefix)
                // Each name listed for the prefix in this audit is deleted through the same call
                // that removed the task file.
                for(i in listOfFiles!!)
                    Common.deleteAuditFile(task.context, task.auditCode, i)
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
