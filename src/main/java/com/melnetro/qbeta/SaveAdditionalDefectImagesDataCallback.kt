/*
 * Handles the server reply to one defect picture upload started by
 * SyncService.SaveAdditionalDefectImagesData. On a 200 status it appends a synced entry for the
 * picture to the audit's synced-pics.txt record. It then updates the pending list auditDefectInfo
 * and writes it back to owner.sFile. A 404 discards the inspection, other statuses go to
 * Common.setFailure, and both outcomes release sMd5 from Common.alRequests.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SaveAdditionalDefectImagesDataCallback(
    private val sMd5: String,
    private val owner: SyncService.SaveAdditionalDefectImagesData,
    private val gson : Gson, private val sPicture : String, private val picture : DefectSubmitionActivity.Pictures,
    private val auditDefectInfo: DefectSubmitionActivity.DefectAuditInfo, private val iFound : Int
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        // A failed body read is handed to onFailure, which frees sMd5, and the method returns.
        val s = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }
        Log.e("SYNC_RESPONSE", "$s : ")
        try {
            val model = gson.fromJson(s, SyncService.SyncModel::class.java)
            if (model.status != null && model.status == 200) {

                var auditDefectInfoTemp = DefectSubmitionActivity.DefectAuditInfo()
                // An empty string from readAuditFile is treated as no record yet. In that case a
                // fresh record is seeded with the logged-in user id, the audit code and an empty
                // list; otherwise the stored JSON is parsed and extended.
                val json=  Common.readAuditFile(owner.context, owner.auditCode, "synced-pics.txt")
                if (json == "") {
                    auditDefectInfoTemp.user = Common.getLoginData(owner.context).data?.loginData?.user?.id
                    auditDefectInfoTemp.auditCode = owner.auditCode
                    auditDefectInfoTemp.pics = arrayListOf<DefectSubmitionActivity.Pictures>()
                }
                if (json != "") {
                    auditDefectInfoTemp = gson.fromJson(
                        json,
                        DefectSubmitionActivity.DefectAuditInfo::class.java
                    )
                }
                // The synced entry stores sPicture rather than the pending picture's own field,
                // keeps the pending picture's defect id, and is flagged synced (Y) and not deleted
                // (N).
                val pictures = DefectSubmitionActivity.Pictures()
                pictures.picture = sPicture
                pictures.defectId = picture.defectId
                pictures.syncStatus = "Y"
                pictures.deleted = "N"

                auditDefectInfoTemp.pics!!.add(pictures)
                if (auditDefectInfoTemp.pics!!.size > 0) {
                    Common.writeAuditFile(
                        owner.context,
                        gson.toJson(auditDefectInfoTemp),
                        owner.auditCode,
                        "synced-pics.txt",
                        false, true, false
                    )
                }
                // Once the audit counts as completed, the pending entry at iFound is dropped, and
                // when none remain the pending file is deleted instead of rewritten. An
                // out-of-range iFound throws into the catch below.
                if (Common.isAuditCompleted(owner.context, owner.auditCode)){
                    auditDefectInfo.pics!!.removeAt(iFound)
                    if (auditDefectInfo.pics!!.size == 0){
                        Common.deleteAuditFile(owner.context, owner.auditCode, owner.sFile)
                    }
                }
                // The picture object is marked synced before auditDefectInfo is serialised, so if
                // it is among the remaining entries the rewritten file carries Y for it.
                picture.syncStatus = "Y"
                if (auditDefectInfo.pics!!.size > 0) {
                    Common.writeAuditFile(
                        owner.context,
                        gson.toJson(auditDefectInfo),
                        owner.auditCode,
                        owner.sFile,
                        false,
                        true,
                        false
                    )
                }
            }else if (model.status != null && model.status == 404) {
                Common.discardInspection(owner.context, owner.auditCode)

            }else {
                // A null status also reaches this branch, and the !! throws into the catch, which
                // only logs.
                Common.setFailure(
                    owner.context, model.status!!,
                    owner.auditCode, "${model.message} : quonda/save-defect-image.php : ${owner.sFile}"
                )
            }
        } catch (e: Exception) {
            Log.e("SYNC_RESPONSE", e.toString())
        }
        Log.e(
            "SYNC_RESPONSE",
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
