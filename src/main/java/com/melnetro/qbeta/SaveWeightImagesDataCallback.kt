/*
 * Handles the server reply to uploading one picture from a queue of weight or EAN images held in
 * fileData. On success the local picture is deleted, the first queued entry is removed, and the
 * shorter queue is written back to the task file. That file is deleted once the queue is empty.
 * Failures are recorded with the endpoint name, and sMd5 leaves Common.alRequests on every path.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SaveWeightImagesDataCallback(private val sMd5: String, private val task: SyncService.SaveWeightImagesData, private val gson: Gson, private val picture: File, private val fileData : AdditionalImagesActivity.ImagesData) : Callback {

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
                Common.setFailure(task.context, resSync.status!!, task.auditCode, resSync.message + " : " + if(task.isEan) "quonda/save-ean-file.php" else "quonda/save-weight-file.php : " + task.sFile)
            }
            else{
                if(picture.exists())
                    picture.delete()

                // drop the uploaded picture and persist the remaining queue
                fileData.pictures!!.removeAt(0)
                Common.writeAuditFile(task.context, gson.toJson(fileData), task.auditCode, task.sFile, false, true, false)
                // For example, a queue of 3 is rewritten holding 2. After the third successful
                // reply it holds 0, and the task file, just rewritten, is removed.
                if(fileData.pictures!!.size == 0)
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
