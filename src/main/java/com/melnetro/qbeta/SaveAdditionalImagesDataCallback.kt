/*
 * Handles the server reply to one additional image upload from
 * SyncService.SaveAdditionalImagesData, where fPicture is the local image and fileData the pending
 * list saved to owner.sFile. On 200 the image file is deleted, the list's first entry is removed
 * and the list is saved, and its file is deleted once the list is empty. A 404 discards the
 * inspection and other statuses go to Common.setFailure. sMd5 leaves Common.alRequests in both
 * onResponse and onFailure.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SaveAdditionalImagesDataCallback(
    private val sMd5: String,
    private val owner: SyncService.SaveAdditionalImagesData,
    private val gson : Gson,
    private val fPicture: File,
    private val fileData: AdditionalImagesActivity.ImagesData
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        val s = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }
        Log.e("SYNC_RESPONSE", "$s : ")
        try {
            val model = gson.fromJson(s, SyncService.SyncModel::class.java)
            if (model.status != null && model.status == 200) {
                if (fPicture.exists()) {
                    fPicture.delete()
                }
                // removeAt(0) drops the head of the list whatever picture it holds. The list is
                // saved first and only then deleted when empty, so an empty list is briefly
                // written.
                fileData.pictures!!.removeAt(0)
                Common.writeAuditFile(
                    owner.context,
                    gson.toJson(fileData),
                    owner.auditCode,
                    owner.sFile,
                    false,
                    true,
                    false
                )
                if (fileData.pictures!!.isEmpty()) {
                    Common.deleteAuditFile(owner.context, owner.auditCode, owner.sFile)
                }
            }else if (model.status != null && model.status == 404) {
                Common.discardInspection(owner.context, owner.auditCode)

            }else {
                // The endpoint label depends on the audit code. One starting with c or C, such as
                // C1024, gives "message : vman/save-audit-file.php" with no file name; any other
                // gives the quonda path followed by owner.sFile.
                Common.setFailure(
                    owner.context, model.status!!,
                    owner.auditCode, "${model.message} : ${if (owner.auditCode.startsWith("C", true)) 
                            "vman/save-audit-file.php" else "quonda/save-audit-file.php : ${owner.sFile}"}"
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("SYNC_RESPONSE add", e.toString())
        }
        Log.e(
            "SYNC_RESPONSE add",
            "${owner.auditCode} : ${owner.sFile} : ${owner.isQuonda} : " + s
        )
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        if (Common.alRequests.contains(sMd5)) {
            Common.alRequests.remove(sMd5)
        }
        Log.e(
            "SYNC_RESPONSE",
            "${owner.auditCode} : ${owner.sFile} : ${owner.isQuonda} : $e"
        )
    }

}
