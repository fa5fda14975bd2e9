/*
 * Saves the corrective action plan for the current audit point of a vActionPlanActivity when type
 * is "Save", ignoring case, and returns a JSON-like status string. It reads the activity's audit
 * code, point list and index, due date, review status and picture paths. From these it writes two
 * files through Common.writeAuditFile: a JSON record of the plan, and a Gson-serialized
 * AdditionalImagesActivity.ImagesData listing the pictures with type "CAP". Any other type does no
 * work.
 */
package com.melnetro.qbeta.vman

import com.google.gson.Gson
import com.melnetro.qbeta.AdditionalImagesActivity
import com.melnetro.qbeta.Common
import org.json.JSONObject
import java.io.File

/**
 * type decides whether anything is saved, and action is stored as the CorrectiveAction text.
 */
internal class SaveActionPlanFunction(private val type: String,
                                      private val activity: vActionPlanActivity, private val action: String):
    () -> String {
    override fun invoke(): String {
        if(type.equals("Save",true)) {
            // A missing Report extra marks a new audit, and that flag picks the audit directory.
            val isNewAudit = !activity.intent.hasExtra("Report")
            val dir = Common.getAuditDir(activity.applicationContext, activity.auditCode, isNewAudit)
            try {
                // Both names are keyed by the current point's id, so saving the same point again
                // reuses the same file names; dir only shapes the names passed to writeAuditFile.
                val pictureFile = File(dir, "pic-map-${activity.aAuditPoints[activity.iCurrentPoint].id}.txt")
                val downloadFile = File(dir, "map-${activity.aAuditPoints[activity.iCurrentPoint].id}.txt")
                val json = JSONObject()
                json.put("User", Common.getLoginData(activity.context).data!!.loginData!!.user!!.id)
                json.put("AuditCode", activity.auditCode)
                json.put("Point", activity.aAuditPoints[activity.iCurrentPoint].id.toString())
                json.put("DueDate", activity.sDueDate)
                json.put("ReviewStatus", activity.sReviewStatus)
                json.put("CorrectiveAction", action)
                json.put("DateTime", Common.getDateTime())
                // The count tells a reader how many DocumentN keys follow; for example, two
                // pictures give Document0 and Document1.
                json.put("Documents", activity.sPictures.size.toString())
                json.put("Latitude", vChooseActivity.latitude)
                json.put("Longitude", vChooseActivity.longitude)
                for (i in 0 until activity.sPictures.size) {
                    val picture = File(activity.sPictures[i])
                    json.put("Document$i", picture.absolutePath)
                }
                val imagesData = AdditionalImagesActivity.ImagesData()
                imagesData.remarks = ""
                imagesData.auditCode = activity.auditCode
                imagesData.dateTime = Common.getDateTime()
                imagesData.user = Common.getLoginData(activity.context).data!!.loginData!!.user!!.id
                imagesData.type  = "CAP"
                imagesData.id = activity.aAuditPoints[activity.iCurrentPoint].id.toString()
                imagesData.pictures = ArrayList()
                for (i in 0 until activity.sPictures.size) {
                    val picture = File(activity.sPictures[i])
                    val imgPicture = AdditionalImagesActivity.Picture()
                    imgPicture.picture = picture.absolutePath
                    imgPicture.index = i.toString()
                    imagesData.pictures!!.add(imgPicture)
                }
                Common.writeAuditFile(activity.context, Gson().toJson(imagesData),
                    activity.auditCode, pictureFile.name, true,
                    true, false)
                Common.writeAuditFile(activity.context,
                    json.toString(), activity.auditCode, downloadFile.name, true,
                    true, false)
            } catch (e: Exception) {
                // Any exception here, including a null anywhere in the login-data chain, turns
                // into this error string instead of propagating.
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}"
            }
        }
        // Types other than Save return OK and echo the type back.
        return "{'Status':'OK','Action':'${type}'}"
    }
}
