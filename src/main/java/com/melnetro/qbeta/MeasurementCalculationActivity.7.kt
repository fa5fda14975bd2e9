package com.melnetro.qbeta

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File
import java.util.Locale

class MeasurementCalculationActivity : BaseActivity() {

    var rvCalculation: RecyclerView? = null
    var rvCalculationAdapter: RvCalculation? = null
    private var sAuditCode = ""

    private var isEtapeOn : Boolean = false

    class Specs {

        @SerializedName("Point")
        var point: String? = null

        @SerializedName("Finding")
        var finding: String? = null

        @SerializedName("Etape")
        var etape: String? = null

        @SerializedName("Deviation")
        var deviation: String? = null

        @SerializedName("PointId")
        var pointId: String? = null
    }

    var isFinish = false

    /**
     * Works out the sample number when none is set, saves the measurements as a JSON file
     * in the audit folder and reports the outcome.
     */
    private fun saveMeasurements() {
        Common.executeAsyncTask(lifecycleScope, {
        }, {
            var res = false
            try {
                val sAuditDir: String? = Common.getAuditDir(context, sAuditCode, true)
                val auditsDir = File(sAuditDir!!)
                // An empty sample string means no sample number was chosen yet; it is then derived
                // from the files already in the audit folder.
                var iNextSample = if (sSample != "") sSample.toInt() else 0

                // With specs flow "M" sample numbers are counted per set, style, PO style and
                // size, so only files carrying that full prefix are scanned.
                if(auditData.specsFlow.equals("M", true)){
                    if (iNextSample == 0){
                        val ss = auditsDir.list { dir: File?, name: String ->
                            name.lowercase(
                                Locale.getDefault()
                            )
                                .startsWith("measurements-" + sMMSId + "-" + sStyleId + "-" + sPoStyleId + "-" + sSizeId + "-") && name.lowercase(
                                Locale.getDefault()
                            ).endsWith(".txt")
                        }
                        var last = 0
                        // Example: files ending in -1, -3 and -2 give last = 3, so the new sample
                        // becomes 4. With no matching files last stays 0 and the first sample is
                        // 1.
                        for (s in ss!!) {
                            // Any matching name whose middle part is not an integer makes toInt
                            // throw, which lands in the catch and reports a save error.
                            val index =
                                s.replace("measurements-" + sMMSId + "-" + sStyleId + "-" + sPoStyleId + "-" + sSizeId + "-", "")
                                    .replace(".txt", "").toInt()
                            if (index > last) {
                                last = index
                            }
                        }
                        iNextSample = last + 1
                        sSample = iNextSample.toString()
                    }
                }
                else{
                    if (iNextSample == 0) {
                        // Outside flow "M" all measurement files share one numbering, so every
                        // "measurements-" file counts.
                        val ss = auditsDir.list { _, name: String ->
                            name.lowercase(
                                Locale.getDefault()
                            )
                                .startsWith("measurements-") && name.lowercase(
                                Locale.getDefault()
                            ).endsWith(
                                ".txt"
                            )
                        }
                        var last = 0
                        for (s in ss!!) {
                            val index: Int =
                                s.replace("measurements-", "").replace(".txt", "").toInt()
                            if (index > last) {
                                last = index
                            }
                        }
                        iNextSample = last + 1
                        sSample = iNextSample.toString()
                    }
                }

                // Until the audit is finished, the chosen sample number is remembered under an
                // audit-specific key so later saves reuse it.
                if(!isFinish) {
                    val editor =
                        getSharedPreferences(Common.USER_INFO, MODE_PRIVATE).edit()
                    editor.putString("${sAuditCode}TempSample", sSample)
                    editor.apply()
                }

                val localLoginData = Common.getLoginData(context)
                //region create measurements data file
                val auditMeasurementsData : MeasurementData = MeasurementData()
                auditMeasurementsData.user = localLoginData.data?.loginData?.user?.id
                auditMeasurementsData.auditCode = sAuditCode
                auditMeasurementsData.dateTime = Common.dateTime
                auditMeasurementsData.size = sSize
                auditMeasurementsData.sizeId = sSizeId
                auditMeasurementsData.style = sStyle
                auditMeasurementsData.styleId= sStyleId
                auditMeasurementsData.poStyle= sPoStyle
                auditMeasurementsData.poStyleId= sPoStyleId
                auditMeasurementsData.colorId = sColorId
                auditMeasurementsData.color = sColor
                auditMeasurementsData.pointIds = strPointsId
                auditMeasurementsData.setId = sMMSId
                auditMeasurementsData.set = sMMS
                auditMeasurementsData.nature = sAuditId
                auditMeasurementsData.sampleNo = sSample
                auditMeasurementsData.specs = ArrayList()

                var fail = 0
                var total = 0
                rvCalculationAdapter?.let{
                    // Rows are read from the RecyclerView's child views by position, which assumes
                    // every row in alData is currently laid out as a child.
                    for (i in 0 until it.alData.size) {
                        total = it.alData.size
                        val viewHolder =
                            rvCalculation!!.getChildAt(i)

                        val etFindings = viewHolder.findViewById<EditText>(R.id.etFindings)
                        val tvPoint = viewHolder.findViewById<TextView>(R.id.tvPoint)
                        val tvValue = viewHolder.findViewById<TextView>(R.id.tvValue)
                        val tvDeviation = viewHolder.findViewById<TextView>(R.id.tvDeviation)
                        val sp = Specs()
                        // Commas become dots so decimal values typed in comma locales are stored
                        // in one format.
                        sp.point = tvValue.text.toString().replace(",",".")
                        sp.finding = etFindings.text.toString().replace(",",".")
                        // The point id and deviation travel in contentDescription, not in the
                        // visible text.
                        sp.pointId = tvPoint.contentDescription.toString()
                        sp.deviation = tvDeviation?.contentDescription.toString()
                        if(isEtapeOn){
                            sp.etape ="Y"
                        }else{
                            sp.etape ="N"
                        }

                        // A deviation marked "o" (case ignored) counts that point as failed.
                        if(tvDeviation.contentDescription.toString().equals("o",true)){
                            fail++
                        }

                        auditMeasurementsData.specs?.add(sp)
                    }
                }

                //region identify result
                val per = (100* fail.toFloat()) / total.toFloat()

                // A positive threshold fails the sample only when the failure percentage exceeds
                // it; otherwise any single failure fails it.
                if(specsFailurePer > 0){
                    if(per > specsFailurePer){
                        auditMeasurementsData.result = "F"
                    }else{
                        auditMeasurementsData.result = "P"
                    }
                }else{
                    if (fail > 0) {
                        auditMeasurementsData.result = "F"
                    } else {
                        auditMeasurementsData.result = "P"
                    }
                }

                var dataFileName = ""

                //endRegion

                //region write measurements to file
                var nameForMeasurement = ""
                if(auditData.specsFlow.equals("M",true)){
                    nameForMeasurement = "measurements-" + sMMSId + "-" +sStyleId + "-" + sPoStyleId + "-" + sSizeId + "-"
                }else{
                    nameForMeasurement = "measurements-"
                }
                dataFileName = nameForMeasurement + sSample + ".txt"

                // Unfinished saves go to a temp file keyed only by sample number, so repeated
                // saves overwrite it.
                if(isFinish.not()){
                    dataFileName = "temp-measurements-" + sSample + ".txt"
                }

                val g = Gson()

                val jsonData = g.toJson(auditMeasurementsData)

                res = Common.writeAuditFile(context, jsonData, sAuditCode, dataFileName, true, true, true)

                //endRegion

            } catch (e: Exception) {
                e.printStackTrace()
                res = false
            }
            if (res) {
                Common.status("OK", getString(R.string.inspectionMeasurementsSavedSuccessfully))
            } else {
                Common.status("ERROR", getString(R.string.errorSavingMeasurementsData))
            }
        }, {
            // Only a finishing save clears the stored sample, deletes the temp files and moves on
            // to the list screen.
            if(isFinish){
                val status = Common.getStatus(it)

                // The result string produced in the background step is parsed back to decide
                // whether the write succeeded.
                if (status.status.equals("OK", ignoreCase = true)) {

                    val editor =
                        getSharedPreferences(Common.USER_INFO, MODE_PRIVATE).edit()
                    editor.remove("${sAuditCode}TempSample")
                    editor.apply()

                    Common.showToast(context, status.message!!)

                    //deleting temp files
                    Common.listOfFiles(context, sAuditCode, "temp-measurements-")!!.forEach{
                        Common.deleteAuditFile(context, sAuditCode, it)
                    }

                    val intent = Intent(this, MeasurementListActivity::class.java)
                    intent.putExtra("AuditCode",sAuditCode)
                    startActivity(intent)
                    finish()
                } else {
                    Common.showToast(context, getString(R.string.errorSavingMeasurementsData))
                }
            }

            // Dismissal is guarded because the dialog may already be gone or the window detached.
            try {
                progressBox.dialog.dismiss()
                progressBox.dialog.hide()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

}
