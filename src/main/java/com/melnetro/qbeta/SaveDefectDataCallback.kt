/*
 * Handles the server's reply to uploading one defect, and on success it updates shared objects the
 * caller passed in. A 200 reply saves the defect index under the existing id, or under the id the
 * server returned for a new defect. It adds the defect's pictures that are not yet queued to
 * add-defect-images.txt with syncStatus "N", marks the defect as synced, and writes
 * auditDefectInfo back to sFile. When the audit is complete, it first removes the defect at iFound
 * from the list. A 404 reply discards the inspection, any other status goes to Common.setFailure,
 * and sMd5 is always released from Common.alRequests.
 */
package com.melnetro.qbeta

import android.util.Log

import com.google.gson.Gson
import com.melnetro.qbeta.DefectSubmitionActivity.DefectAuditInfo
import com.melnetro.qbeta.DefectSubmitionActivity.Defects
import com.melnetro.qbeta.DefectSubmitionActivity.Pictures

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * defect, sPicture, iFound and the two labels are Ref holders, so their values are read when the
 * reply arrives. iFound must be the defect's index in auditDefectInfo.defects.
 */
class SaveDefectDataCallback(private val sMd5: String,
                             private val saveDefectData: SyncService.SaveDefectData,
                             private val gson: Gson,
                             private val defect: kotlin.jvm.internal.Ref.ObjectRef<Defects>,
                             private val auditDefectInfo: DefectAuditInfo,
                             private val sPicture : kotlin.jvm.internal.Ref.ObjectRef<String>,
                             private val iFound : kotlin.jvm.internal.Ref.IntRef,
                             private val updateDefect : kotlin.jvm.internal.Ref.ObjectRef<String>,
                             private val saveDefect : kotlin.jvm.internal.Ref.ObjectRef<String>): Callback {

    /**
     * A transport failure leaves every local file and the shared objects unchanged.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (Common.alRequests.contains(sMd5)) Common.alRequests.remove(sMd5)
        Log.e("SYNC_RESPONSE", saveDefectData.auditCode + " : " + saveDefectData.sFile + " : " + saveDefectData.isQuonda + " : " + e)
    }

    override fun onResponse(call: Call, response: Response) {
        // A failed body read is handed to onFailure, which also does the alRequests cleanup.
        val sMessage = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }
        Log.e("SYNC_RESPONSE","$sMessage : ")
        try {
            val syncModel = gson.fromJson(sMessage, SyncService.SyncModel::class.java)
            if (syncModel.status == 200 || syncModel.status == 404) {
                if (syncModel.status == 200) {
                    // An empty defectId marks a new defect, so the index is saved with the id from
                    // the server response instead.
                    if (defect.element.defectId != "")
                        Common.saveDefectIndex(saveDefectData.context, saveDefectData.auditCode!!, saveDefectData.auditDir!!, defect.element.defectIndex!!, defect.element.defectId!!)
                    else Common.saveDefectIndex(saveDefectData.context, saveDefectData.auditCode, saveDefectData.auditDir!!, defect.element.defectIndex!!, syncModel.data!!.responseData!!.defectId)
                    // defect-status.txt is deleted only when its content reads as an empty string.
                    if (Common.readAuditFile(saveDefectData.context, saveDefectData.auditCode, "defect-status.txt").equals("", true))
                        Common.deleteAuditFile(saveDefectData.context, saveDefectData.auditCode, "defect-status.txt")
                    // This default holds the caller's user and this audit code. It is replaced
                    // wholesale when the images file already has content.
                    var defectAuditInfo = DefectAuditInfo()
                    val sImages = Common.readAuditFile(saveDefectData.context, saveDefectData.auditCode, "add-defect-images.txt")
                    defectAuditInfo.user = auditDefectInfo.user
                    defectAuditInfo.auditCode = saveDefectData.auditCode
                    defectAuditInfo.pics = ArrayList<Pictures>()
                    if (sImages != "")
                        defectAuditInfo = gson.fromJson(sImages, DefectAuditInfo::class.java)
                    // A picture is skipped if it equals sPicture or is already in the list.
                    // Because new pictures go into that same list, a picture repeated in
                    // defect.pics is added once. Example: pics [a, b] with sPicture a and b
                    // already queued adds nothing.
                    for (j in defect.element.pics!!.indices) {
                        var bPicture = false
                        if (sPicture.element == defect.element.pics!![j].picture!!) bPicture = true
                        for (k in defectAuditInfo.pics!!.indices) {
                            if (defectAuditInfo.pics!![k].picture == defect.element.pics!![j].picture!!)
                                bPicture = true
                        }
                        if (!bPicture) {
                            val pictures = Pictures()
                            pictures.picture = defect.element.pics!![j].picture!!
                            if (defect.element.defectId == "") {
                                pictures.defectId = syncModel.data!!.responseData!!.defectId
                            } else pictures.defectId = defect.element.defectId
                            pictures.syncStatus = "N"
                            defectAuditInfo.pics!!.add(pictures)
                        }
                    }

                    // The images file is rewritten only when at least one picture is queued.
                    if (defectAuditInfo.pics!!.size > 0) {
                        val sImagesJson = gson.toJson(defectAuditInfo)
                        Common.writeAuditFile(saveDefectData.context, sImagesJson, saveDefectData.auditCode!!, "add-defect-images.txt", false, true, false)
                    }

                    // These marks reach the file written below only if defect.element is the same
                    // object held in auditDefectInfo.defects.
                    defect.element.syncStatus = "Y"
                    defect.element.updated = "N"
                    if (defect.element.defectId == "")
                        defect.element.defectId = syncModel.data!!.responseData!!.defectId
                    if (Common.isAuditCompleted(saveDefectData.context, saveDefectData.auditCode!!)) {
                        // An iFound outside the list throws. The catch only logs it, so sFile is
                        // not rewritten.
                        auditDefectInfo.defects!!.removeAt(iFound.element)
                        if (auditDefectInfo.defects!!.isEmpty())
                            Common.deleteAuditFile(saveDefectData.context, saveDefectData.auditCode, saveDefectData.sFile!!)
                    }
                    // The whole auditDefectInfo, after any removal, is serialized back into sFile.
                    val sDefectsJson = gson.toJson(auditDefectInfo)
                    Common.writeAuditFile(saveDefectData.context, sDefectsJson, saveDefectData.auditCode, saveDefectData.sFile!!, false, true, false)
                } else if (syncModel.status == 404)
                    // A 404 reply discards the whole inspection rather than only this defect.
                    Common.discardInspection(saveDefectData.context, saveDefectData.auditCode!!)
            } else
                Common.setFailure(saveDefectData.context, syncModel.status!!, saveDefectData.auditCode,
                    syncModel.message + " : " + if (defect.element.defectId != "") updateDefect.element else saveDefect.element + " : " + saveDefectData.sFile)

        } catch (ex: Exception) { Log.e("SYNC_RESPONSE", ex.toString()) }
        // This runs even after a caught exception, so the request key is always released.
        Log.e("SYNC_RESPONSE", saveDefectData.auditCode + " : " + saveDefectData.sFile + " : " + saveDefectData.isQuonda + " : " + sMessage)
        if (Common.alRequests.contains(sMd5)) Common.alRequests.remove(sMd5)
    }
}
