/*
 * Saves the observation for the activity's current point as two files in the audit directory when
 * the type is Save, in any case, and returns a status string. One file holds a JSON object with
 * the user, status, remarks, time, location and the picture paths as Document0, Document1 and so
 * on. The other holds a Gson record of type OBS that lists the same pictures with their indices.
 * Any other type writes nothing and still reports OK. The activity needs loaded points, with
 * iCurrentPoint inside their range, and a logged-in user.
 */
package com.melnetro.qbeta.vman

import com.google.gson.Gson
import com.melnetro.qbeta.AdditionalImagesActivity
import com.melnetro.qbeta.Common.Companion.getDateTime
import com.melnetro.qbeta.Common.Companion.getAuditDir
import com.melnetro.qbeta.Common.Companion.getLoginData
import com.melnetro.qbeta.Common.Companion.writeAuditFile
import java.io.File
import org.json.JSONObject

internal class SaveObservationTask (private val type: String, private val activity: vPointsActivity, private val comments: String) :
    () -> String {

    override fun invoke(): String {
        if (type.equals("Save", true)) {
            val iAuditDir = getAuditDir(activity.applicationContext, activity.auditCode, true)
            // This lookup sits outside the try, so a null points list or an index out of range
            // throws to the caller.
            val iPoint = activity.points!![activity.iCurrentPoint]
            try {
                // Only the names of these File objects are used. writeAuditFile gets the audit
                // code and the file name.
                val iFile = File(iAuditDir, "point-${iPoint.id}.txt")
                val iPicFile = File(iAuditDir, "pic-point-${iPoint.id}.txt")
                val iData = JSONObject()
                iData.put("User", getLoginData(activity.context).data!!.loginData!!.user!!.id)
                iData.put("AuditCode", activity.auditCode)
                iData.put("Point", "${iPoint.id}")
                iData.put("Status", activity.sStatus)
                iData.put("Remarks", comments)
                iData.put("DateTime", getDateTime())
                // Documents holds the picture count as text, for example "2" for two pictures,
                // which matches the Document0 and Document1 keys below.
                iData.put("Documents", activity.sPictures.size.toString())
                iData.put("Latitude", vChooseActivity.latitude)
                iData.put("Longitude", vChooseActivity.longitude)
                for (i in activity.sPictures.indices) {
                    val file      = File(activity.sPictures[i])
                    iData.put("Document$i", file.absolutePath)
                }
                val iDataFile = AdditionalImagesActivity.ImagesData()
                iDataFile.remarks = ""
                iDataFile.auditCode = activity.auditCode
                iDataFile.dateTime = getDateTime()
                iDataFile.user = getLoginData(activity.context).data!!.loginData!!.user!!.id
                iDataFile.type = "OBS"
                iDataFile.id = "${iPoint.id}"
                iDataFile.pictures = ArrayList<AdditionalImagesActivity.Picture>()
                for (i in activity.sPictures.indices) {
                    val picFile      = File(activity.sPictures[i])
                    val pic = AdditionalImagesActivity.Picture()
                    pic.picture = picFile.absolutePath
                    pic.index = i.toString()
                    iDataFile.pictures!!.add(pic)
                }
                // The picture record is written first. If that write throws, the point file is not
                // written.
                writeAuditFile(
                    activity.context,
                    Gson().toJson(iDataFile),
                    activity.auditCode,
                    iPicFile.name,
                    true,
                    true,
                    false
                )
                writeAuditFile(
                    activity.context,
                    iData.toString(),
                    activity.auditCode,
                    iFile.name,
                    true,
                    true,
                    false
                )
            } catch (e: Exception) {
                // Any failure while building or writing, such as a missing login user, ends up
                // here. The picture file may already exist at this point.
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}"
            }
        }
        // Reached after a successful save or for any type other than Save. For example, type
        // "Skip" returns Action 'Skip'.
        return "{'Status':'OK','Action':'$type'}"
    }
}
