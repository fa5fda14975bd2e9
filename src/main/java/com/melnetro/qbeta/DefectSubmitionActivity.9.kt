package com.melnetro.qbeta

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import java.io.File

class DefectSubmitionActivity : BaseActivity() {

    var isEdit = false

    var tvDefectType: TextView? = null


    private var sIndex: String = ""
    private var sDelete: String = ""


    var defectId: String = ""
    lateinit var sAuditDir: String
    var sampleSize: String? = null

    // Saves the defect for every sample from sampleNo to sampleSize in the background,
    // then reports the result to the user.
    private fun saveMultipleDefect(
        type: String,
        code: String,
        area: String,
        comments: String,
        typeText: String,
        codeText: String,
        delete: String,
        areaText: String
    ) {
        Common.executeAsyncTask(lifecycleScope, {
        }, {
            var iSave = 0
            // Pictures are only attached to the first sample that is saved
            var iPicsSaved = 0

            sAuditDir = Common.getAuditDir(applicationContext, sAuditCode, true)!!

            // Both ends are inclusive: sampleNo 3 and sampleSize 5 save samples 3, 4 and 5. If
            // sampleNo or sampleSize does not parse as an Int, toInt throws outside the try and
            // the whole task fails.
            for (i in sampleNo.toString().toInt() until sampleSize.toString().toInt() + 1) {
                try {
                    var ap = DefectAuditInfo()
                    var sDefectNature = "Minor"
                    if (iDefectNature == 1)
                        sDefectNature = "Major"
                    else if (iDefectNature == 2)
                        sDefectNature = "Critical"

                    val loginUser = Common.getLoginData(context)
                    // A new defect's index is the current time in milliseconds, read once per
                    // sample. An existing entry that matches sDefectIndex keeps its stored index
                    // instead.
                    var defectIndex = (System.currentTimeMillis()).toString()
                    ap.user = loginUser.data?.loginData?.user?.id
                    ap.auditCode = sAuditCode
                    ap.index = sIndex
                    ap.defects = ArrayList()
                    ap.reportId = auditData.reportId.toString()

                    val sFileName: String = "defects" + sIndex + ".txt"
                    var sData = Common.readAuditFile(context, sAuditCode!!, sFileName)

                    var ad = Defects()
                    var found = false
                    ad.lotNo = lotNo
                    ad.updated = "N"
                    ad.syncStatus = "N"

                    // An empty read means there is no defects file yet, so the fresh
                    // DefectAuditInfo built above is used and no existing entry can match.
                    if (sData != "") {
                        ap = Gson().fromJson(sData, DefectAuditInfo::class.java)
                        val it = ap!!.defects!!.iterator()
                        while (it.hasNext()) {
                            val entry = it.next()
                            // The match ignores case. Only the first matching entry is taken, and
                            // it is edited in place, so it must not be added to the list again.
                            if (entry.defectIndex.equals(sDefectIndex, true)) {
                                found = true
                                defectIndex = entry.defectIndex!!
                                val defectId = getDefectId(sAuditDir, entry.defectIndex!!)
                                if (!defectId.equals("", true)) {
                                    entry.updated = "Y"
                                    entry.syncStatus = "Y"
                                    // The entry is flagged updated and synced, and its index-to-id
                                    // mapping is saved again, only when a stored defect id exists
                                    // for that index.
                                    saveDefectIndex(sAuditDir, entry.defectIndex!!, defectId!!)
                                }
                                this.defectId = entry.defectId!!
                                // This overwrites the id read from the entry on the line above.
                                // The stored id for the index is what ad.defectId finally gets.
                                this.defectId = getDefectId(sAuditDir, entry.defectIndex!!)!!
                                ad = entry
                                break
                            }
                        }
                    }

                    // The picture list is always reset, so an edited entry loses its old pictures
                    // unless this is the first sample saved.
                    ad.pics = ArrayList<Pictures>()
                    //Pictures
                    if (iPicsSaved != 0) {
                        File(sAuditDir)
                    } else {
                        // Every image in alImages is attached to the first sample only. Later
                        // iterations see iPicsSaved set to 1 and get an empty list.
                        for (j in 0..alImages.size - 1) {
                            var pics = Pictures()
                            pics.picture = alImages[j]
                            ad.pics?.add(pics)
                        }
                    }

                    ad.defectIndex = defectIndex
                    ad.sampleNo = i.toString()
                    ad.sampleSize = sampleSize
                    ad.defectNature = iDefectNature.toString()
                    ad.defectType = type
                    ad.defectCode = code
                    ad.defectArea = area
                    ad.remarks = comments
                    ad.colorCode = sColorCode
                    ad.type = tvDefectType?.text.toString()
                    ad.code = codeText
                    ad.area = areaText
                    ad.defectId = this.defectId
                    ad.nature = sDefectNature
                    ad.dateTime = Common.getDateTime()
                    ad.position = sIndex
                    ad.repairability = findViewById<TextView>(R.id.tvRepairability).contentDescription.toString()
                    ad.style = findViewById<TextView>(R.id.tvStyle).contentDescription.toString()
                    ad.color = findViewById<TextView>(R.id.tvColor).contentDescription.toString()
                    ad.size = findViewById<TextView>(R.id.tvSize).contentDescription.toString()
                    ad.sizeName = findViewById<TextView>(R.id.tvSize).text.toString()


                    // When the style is editable, the typed text replaces the value read from the
                    // view's contentDescription. The size field below follows the same rule.
                    if (sStyleEditable.equals("Y", true))
                        ad.style = findViewById<EditText>(R.id.etStyle).text.toString()

                    if (sSizeEditable.equals("Y", true))
                        ad.size = findViewById<EditText>(R.id.etSize).text.toString()





                    // Only a new defect is appended. A matched entry is already in ap.defects, and
                    // the changes made through ad reach it there.
                    if (!found)
                        ap.defects?.add(ad)

                    //Update Defect File

                    sData =
                        Gson().toJson(ap)
                    Common.writeAuditFile(
                        context,
                        sData,
                        sAuditCode!!,
                        sFileName,
                        true,
                        true,
                        false
                    )

                    sDelete = delete

                    //update progress
                    if (iDefectNature != iTempDefectNature) {
                        val sProgressFileName: String = "progress" + sIndex + ".txt"
                        var sProgressData =
                            Common.readAuditFile(context, sAuditCode!!, sProgressFileName)
                        var apApp = WorkmanshipAuditActivity.AuditProgressInfo()

                        // With no progress file present, the counts are left alone and nothing is
                        // written.
                        if (sProgressData != "") {
                            apApp = Gson().fromJson(
                                sProgressData,
                                WorkmanshipAuditActivity.AuditProgressInfo::class.java
                            )

                            if (iTempDefectNature == 0) {
                                apApp!!.minorDefects = ((apApp!!.minorDefects!!.toInt() - 1)).toString()
                            }
                            if (iTempDefectNature == 1) {
                                apApp!!.majorDefects = ((apApp!!.majorDefects!!.toInt() - 1)).toString()
                            }
                            if (iTempDefectNature == 2) {
                                apApp!!.criticalDefects =
                                    ((apApp.criticalDefects!!.toInt() - 1)).toString()
                            }

                            //add to new
                            if (iDefectNature == 0) {
                                apApp!!.minorDefects = ((apApp!!.minorDefects!!.toInt() + 1)).toString()
                            }
                            if (iDefectNature == 1) {
                                apApp!!.majorDefects = ((apApp!!.majorDefects!!.toInt() + 1)).toString()
                            }
                            if (iDefectNature == 2) {
                                apApp!!.criticalDefects =
                                    ((apApp.criticalDefects!!.toInt() + 1)).toString()
                            }


                            //update progress
                            if (!Common.writeAuditFile(
                                    context,
                                    Gson().toJson(apApp),
                                    sAuditCode!!,
                                    sProgressFileName,
                                    true,
                                    true,
                                    true
                                )
                            ) {
                                // A failed progress write marks the whole run as failed, but the
                                // defect file for this sample has already been written.
                                iSave = 1
                            }
                        }
                    }
                    // This is set only after a sample's save completes. If the first sample
                    // throws, the pictures are tried again on the next sample.
                    iPicsSaved = 1
                } catch (ex: Exception) {
                    // A failure in one sample is recorded, and the loop still goes on to the
                    // remaining samples.
                    iSave = 1
                }
            }

            var status = ""
            // The success message gives the range as sampleNo to sampleSize. Any failure in any
            // sample gives the retry error instead.
            if (iSave != 0)
                status =
                    Common.status(Common.error, getString(R.string.errorRetry))
            else
                status = Common.status(
                    Common.ok,
                    getString(R.string.defectAddedSuccess) + " " + sampleNo + " " + getString(
                        R.string.to
                    ) + " " + sampleSize
                )

            status

        }, { status ->
            try {
                // Errors while closing the dialog are only printed, so the result below is still
                // handled even if the dialog is already gone.
                progressBox.dialog.dismiss()
                progressBox.dialog.hide()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                val checkStatus = Common.getStatus(status)

                if (checkStatus.status.equals("OK", true)) {
                    // After a successful "Delete", the buttons stay as they are and the activity
                    // stays open.
                    if (sDelete.equals("Delete", true))
                        return@executeAsyncTask

                    findViewById<View>(R.id.btnSubmitDefect).isEnabled = false
                    if (copyDefectToAll.equals("Y", true))
                        findViewById<View>(R.id.btnAddToRemaining).isEnabled = false

                    if (isEdit == true) {
                        Common.showToast(context, getString(R.string.defectUpdated))
                        finish()
                    } else {
                        // This flag is set only when a defect is newly added, never after an edit.
                        Common.addToRemaining = true
                        Common.showToast(context, checkStatus.message!!)
                        finish()
                    }
                } else {
                    Common.showToast(context, checkStatus.message!!)
                }
            } catch (ex: Exception) {
                Common.showToast(context, getString(R.string.errorRetry))
            }
        })
    }
}
