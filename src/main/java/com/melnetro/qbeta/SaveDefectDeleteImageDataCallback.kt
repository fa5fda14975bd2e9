/*
 * Handles the server's reply to a defect-image delete request. A 200 reply sets deleted to "N" on
 * every picture in auditDefectInfo and rewrites sFile, then removes that file when the audit is
 * complete. A 404 reply discards the inspection, and other statuses are recorded with a
 * delete-defect-image label. Every path releases sMd5 from Common.alRequests.
 */
package com.melnetro.qbeta

import android.util.Log

import com.google.gson.Gson
import com.melnetro.qbeta.DefectSubmitionActivity.DefectAuditInfo

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SaveDefectDeleteImageDataCallback(private val sMd5: String,
                                        private val saveDefectDeleteImageData: SyncService.SaveDefectDeleteImageData,
                                        private val gson: Gson,
                                        private val auditDefectInfo: DefectAuditInfo): Callback{
    /**
     * A transport failure leaves the pictures' deleted values and sFile untouched.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (Common.alRequests.contains(sMd5)) Common.alRequests.remove(sMd5)
        Log.e("SYNC_RESPONSE", saveDefectDeleteImageData.auditCode + " : " + saveDefectDeleteImageData.sFile
                + " : " + saveDefectDeleteImageData.isQuonda + " : " + e)
    }

    override fun onResponse(call: Call, response: Response) {
        // A failed body read goes through onFailure, which releases sMd5, and then returns.
        val sMessage = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }
        Log.e("SYNC_RESPONSE", "$sMessage : ")

        try {
            val syncModel = gson.fromJson(sMessage, SyncService.SyncModel::class.java)
            if (syncModel.status == 200 || syncModel.status == 404) {
                if (syncModel.status == 200) {
                    // Every picture is reset, not just one. If pics is null this throws, the catch
                    // logs it, and nothing is written.
                    for (pictures in auditDefectInfo.pics!!) {
                        pictures.deleted = "N"
                    }

                    val data = gson.toJson(auditDefectInfo)
                    // The file is written first and deleted right after when
                    // Common.isAuditCompleted is true, so a completed audit keeps no copy.
                    Common.writeAuditFile(saveDefectDeleteImageData.context, data, saveDefectDeleteImageData.auditCode, saveDefectDeleteImageData.sFile!!, false, true, false)
                    if (Common.isAuditCompleted(saveDefectDeleteImageData.context, saveDefectDeleteImageData.auditCode!!))
                        Common.deleteAuditFile(saveDefectDeleteImageData.context, saveDefectDeleteImageData.auditCode, saveDefectDeleteImageData.sFile!!)
                } else if (syncModel.status == 404)
                    // A 404 reply discards the whole inspection for this audit code.
                    Common.discardInspection(saveDefectDeleteImageData.context, saveDefectDeleteImageData.auditCode!!)
            } else
                Common.setFailure(saveDefectDeleteImageData.context, syncModel.status!!, saveDefectDeleteImageData.auditCode, syncModel.message + " : quonda/delete-defect-image.php : " + saveDefectDeleteImageData.sFile)

        } catch (ex: Exception) { Log.e("SYNC_RESPONSE", ex.toString()) }
        // This logging and cleanup also run after a caught exception, because the catch above
        // swallows it.
        Log.e("SYNC_RESPONSE", saveDefectDeleteImageData.auditCode + " : " + saveDefectDeleteImageData.sFile + " : " + saveDefectDeleteImageData.isQuonda + " : " + sMessage)
        if (Common.alRequests.contains(sMd5)) Common.alRequests.remove(sMd5)
    }
}
