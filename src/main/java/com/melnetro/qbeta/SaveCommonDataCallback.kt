/*
 * Handles the server's reply to one queued upload of common audit data, and which upload it was is
 * read from the boolean flags. A 200 reply deletes the local source file. Depending on the flags,
 * it also clears the audit-start marker, records the start in a file and in preferences, or turns
 * saved product-conformity pictures into an images file. A 404 reply discards the inspection, and
 * any other status is recorded through Common.setFailure with a label naming the endpoint. Every
 * path ends by removing sMd5 from Common.alRequests, either at the end of onResponse or inside
 * onFailure.
 */
package com.melnetro.qbeta

import android.content.Context
import android.util.Log

import com.google.gson.Gson

import java.io.IOException

import kotlin.text.startsWith

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * The flags are Ref.BooleanRef holders, so each check reads .element at the moment the reply
 * arrives, not the value it had when the callback was built.
 */
class SaveCommonDataCallback(private val sMd5: String,
                             private val saveCommonData: SyncService.SaveCommonData,
                             private val isAuditStarted : kotlin.jvm.internal.Ref.BooleanRef,
                             private val isAttendanceOut : kotlin.jvm.internal.Ref.BooleanRef,
                             private val isProdConformity : kotlin.jvm.internal.Ref.BooleanRef,
                             private val isAccessoriesDetails : kotlin.jvm.internal.Ref.BooleanRef,
                             private val isOverAll : kotlin.jvm.internal.Ref.BooleanRef,
                             private val isMeeting : kotlin.jvm.internal.Ref.BooleanRef,
                             private val isDetails : kotlin.jvm.internal.Ref.BooleanRef,
                             private val isAttendance : kotlin.jvm.internal.Ref.BooleanRef,
                             private val isSupplyChain : kotlin.jvm.internal.Ref.BooleanRef,
                             private val isDeleteDefect : kotlin.jvm.internal.Ref.BooleanRef): Callback{
    /**
     * A transport failure deletes no local file, so the data stays on disk.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (Common.alRequests.contains(sMd5)) Common.alRequests.remove(sMd5)
        try {
            // The audit-start marker is removed only when this request is the audit-start one. An
            // exception here is printed and does not stop the log line below.
            if (Common.alRequestStarted.contains(saveCommonData.auditCode) && isAuditStarted.element)
                Common.alRequestStarted.remove(saveCommonData.auditCode)
        } catch (ex: Exception) {
            ex.printStackTrace() }
        Log.e("SYNC_RESPONSE", saveCommonData.auditCode + " : " + saveCommonData.sFile + " : " + saveCommonData.isQuonda + " : " + e)
    }

    override fun onResponse(call: Call, response: Response) {
        // If reading the body throws, the call is handled as a failure and returns at once, so
        // onFailure does the alRequests cleanup instead of the lines at the end.
        val sMessage = try { response.body!!.string() } catch (e: IOException) { onFailure(call, e); return }
        Log.e("SYNC_RESPONSE", "$sMessage : ")
        try {
            val syncModel = Gson().fromJson(sMessage, SyncService.SyncModel::class.java)
            // Only 200 and 404 count as handled. Any other status, including a null status, goes
            // to the failure branch.
            if (syncModel.status == 200 || syncModel.status == 404) {
                if (syncModel.status == 200) {
                    // A confirmed attendance-out upload also removes server.txt for this audit.
                    if (isAttendanceOut.element)
                        Common.deleteAuditFile(saveCommonData.context, saveCommonData.auditCode, "server.txt")
                    if (isAuditStarted.element) {
                        try {
                            if (Common.alRequestStarted.contains(saveCommonData.auditCode))
                                Common.alRequestStarted.remove(saveCommonData.auditCode)
                        } catch (ex: Exception) {
                            ex.printStackTrace() }

                        try {
                            // Records the start in audit-started-server.txt and in preferences
                            // under the audit code plus "PwAudit". For audit code "A1", the key is
                            // "A1PwAudit" and the value is "Y".
                            Common.writeAuditFile(saveCommonData.context, "started", saveCommonData.auditCode, "audit-started-server.txt", true, false, false)
                            val editor = saveCommonData.context.getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE).edit()
                            editor.putString(saveCommonData.auditCode + "PwAudit", "Y")
                            editor.apply()
                        } catch (ex: Exception) { ex.printStackTrace() }
                    }
                    if (isProdConformity.element) {
                        // When the file reads as an empty string, the conversion is skipped but
                        // sFile is still deleted below.
                        val data = Common.readAuditFile(saveCommonData.context, saveCommonData.auditCode, "p-conformity.txt")
                        if (data != "") {
                            val jobject = JSONObject(data)
                            // "Pictures" is read as a string and parsed again as a JSON array.
                            val jArray = JSONArray(jobject.getString("Pictures"))
                            var imageData = AdditionalImagesActivity.ImagesData()
                            imageData.remarks = ""
                            imageData.auditCode = saveCommonData.auditCode!!
                            imageData.dateTime = jobject.getString("DateTime")
                            // Any null in this login-data chain throws. The outer catch then logs
                            // it, and sFile is not deleted.
                            imageData.user = Common.getLoginData(saveCommonData.context).data!!.loginData!!.user!!.id
                            imageData.type = "PC"
                            imageData.pictures = ArrayList()

                            // Each array entry keeps its Picture, Serial and DateTime values and
                            // gets a blank caption. Two entries produce two Picture objects.
                            for (i in 0 until jArray.length()) {
                                val picture = AdditionalImagesActivity.Picture()
                                picture.picture = jArray.getJSONObject(i).getString("Picture")
                                picture.caption = ""
                                picture.serial = jArray.getJSONObject(i).getString("Serial")
                                picture.dateTime = jArray.getJSONObject(i).getString("DateTime")
                                imageData.pictures!!.add(picture)
                            }

                            val imageJson = Gson().toJson(imageData)
                            // The images file is written before the source file is deleted, so a
                            // failed write leaves p-conformity.txt in place.
                            Common.writeAuditFile(saveCommonData.context, imageJson, saveCommonData.auditCode!!, "p-conformity-images.txt", true, true, false)
                        }

                        Common.deleteAuditFile(saveCommonData.context, saveCommonData.auditCode!!, saveCommonData.sFile!!)
                    } else Common.deleteAuditFile(saveCommonData.context, saveCommonData.auditCode!!, saveCommonData.sFile!!)
                } else if (syncModel.status == 404) Common.discardInspection(saveCommonData.context, saveCommonData.auditCode!!)
            } else {
                val sMess: String
                // The first flag that is true picks the label, so with several flags set, the one
                // listed earlier wins. The else label adds sFile.
                when {
                    isAccessoriesDetails.element -> sMess = "quonda/save-pp-meeting-checklist.php"
                    isOverAll.element -> sMess = "quonda/save-overall-result.php"
                    isMeeting.element -> sMess = "quonda/save-pp-meeting.php"
                    isDetails.element -> sMess = "vman/save-audit-details.php"
                    isAttendance.element -> sMess = "vman/save-audit-attendance.php"
                    isSupplyChain.element -> sMess = "vman/save-audit-supply-chain.php"
                    isProdConformity.element -> sMess = "quonda/save-product-conformity.php"
                    isDeleteDefect.element -> sMess = "quonda/delete-audit-defect.php"
                    isAuditStarted.element -> {
                        sMess = if (saveCommonData.auditCode!!.startsWith("m", true)) "protoware/start-audit.php"
                        else "quonda/start-audit.php"
                    }
                    else -> sMess = "quonda/delete-audit-defect.php : " + saveCommonData.sFile
                }

                // A null status makes status!! throw here. The catch only logs it, so no failure
                // is recorded.
                Common.setFailure(saveCommonData.context, syncModel.status!!, saveCommonData.auditCode, syncModel.message + " : " + sMess)
            }
        } catch (ex: Exception) { Log.e("SYNC_RESPONSE", ex.toString()) }
        // This logging and cleanup run even after a caught exception, because the catch above
        // swallows it.
        Log.e("SYNC_RESPONSE", saveCommonData.auditCode + " : " + saveCommonData.sFile + " : " + saveCommonData.isQuonda + " : " + sMessage)
        if (Common.alRequests.contains(sMd5)) Common.alRequests.remove(sMd5)
    }
}
