package com.melnetro.qbeta

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Login
import com.melnetro.qbeta.models.NameId
import java.io.File
import java.util.Locale

class MeasurementMultipleSizesActivity : BaseActivity() {

    private var sAuditCode = ""
    var tvStyle: TextView? = null
    var tvColor: TextView? = null
    var tvMMS: TextView? = null
    var tvAuditType: TextView? = null
    var aaPoStyle: ArrayAdapter<KeyValue>? = null
    var pointsAdapter: RVCheckBoxes? = null
    var popup: SharePopup? = null
    var strPointsIds = ""
    var rvPointsAdapter: rvRecipient? = null

    class CustomPointIds {
        @SerializedName("Style")
        var style: String? = null

        @SerializedName("Points")
        var points: String? = null

        @SerializedName("Type")
        var type: String? = null
    }

    private fun saveSizeSpecs() {
        val aPoints = ArrayList<String>()
        var bZeroSampleSize = false
        Common.executeAsyncTask(lifecycleScope,
            { },
            {
                // split on "," always gives at least one element, so an empty strPointsIds becomes
                // a list holding one empty string.
                val aSelectedPoints =
                    strPointsIds.split(",".toRegex()).toTypedArray()
                val lstSelPoints: MutableList<String> = ArrayList(listOf(*aSelectedPoints))
                var acd = Common.getAuditDir(context, sAuditCode, true)
                val fDir = File(acd!!)
                val parent = findViewById<View>(R.id.llSizes1) as LinearLayout
                for (i in 0 until parent.childCount) {
                    val v: View = parent.getChildAt(i)
                    val v_parent = v as LinearLayout
                    val sizeName = v_parent.findViewById<View>(R.id.tvSize1) as TextView
                    val tvStyleId = v_parent.findViewById<View>(R.id.tvPoStyle1) as TextView
                    val etSampleSize = v_parent.findViewById<View>(R.id.etSampleSize) as EditText
                    val spnr = v_parent.findViewById<View>(R.id.spnrPoStyle) as Spinner
                    val selStyle = aaPoStyle?.getItem(spnr.selectedItemPosition)
                    val sRequiredSampleSize: Int
                    // A row whose PO style key is empty is skipped. It adds nothing to aPoints and
                    // writes or deletes no files.
                    if (selStyle!!.key.toString().equals("", ignoreCase = true)) {
                        continue
                    }
                    // An empty field counts as 0. Text that is not an integer throws here and ends
                    // the background task.
                    sRequiredSampleSize = if (!etSampleSize.text.toString().equals("", ignoreCase = true)) etSampleSize.text.toString()
                        .toInt() else 0
                    // File names are compared in lower case, so the set, style, PO style and size
                    // parts must already be lower case, or digits only, to match. The trailing "-"
                    // stops one size id from matching another that starts with it.
                    val li = fDir.list { dir: File?, name: String ->
                        name.lowercase(Locale.getDefault()).startsWith(
                            "measurements-" + tvMMS?.contentDescription + "-" + tvStyle?.contentDescription + "-" + selStyle.key + "-" + sizeName.contentDescription + "-"
                        )
                                && name.lowercase(Locale.getDefault()).endsWith(".txt")
                    }
                    val lstSampleNos = li!!
                    var scd = 0
                    // set when saved samples beyond the required sample size were removed
                    var bSamplesReduced = false
                    if (!lstSampleNos.isEmpty() && sRequiredSampleSize > 0) {
                        if (lstSampleNos.size <= sRequiredSampleSize) {
                            scd = lstSampleNos.size
                        } else {
                            // Saved samples are numbered from 1. With a required size of 3 and 5
                            // files listed, samples 4 and 5 are deleted and their numbers are
                            // added to aPoints so the completion step counts this as a change.
                            for (intensity in sRequiredSampleSize + 1..lstSampleNos.size) {
                                val kb =
                                    "measurements-" + tvMMS?.contentDescription + "-" + tvStyle?.contentDescription + "-" + selStyle.key + "-" + sizeName.contentDescription + "-" + intensity + ".txt"
                                val tempFile = File(fDir, kb)
                                if (tempFile.exists()) tempFile.delete()
                                aPoints.add(intensity.toString())
                                Log.e("fileeeeeee", kb + " : " + tempFile.exists())
                            }
                            // If the row whose samples were reduced is the last row, the task ends
                            // here with status OK. Earlier rows go on with bSamplesReduced set, so
                            // they add no new samples.
                            if (i == parent.childCount - 1) {
                                Common.status("OK", "Y")
                                return@executeAsyncTask
                            }
                            bSamplesReduced = true
                        }
                    }
                    // A sample size of zero, or an empty field (which parses to 0), deletes every
                    // saved sample for this size. The extra "1" keeps aPoints non-empty even when
                    // no file name matched.
                    if (!lstSampleNos.isEmpty() && sRequiredSampleSize == 0) {
                        for (intensity in 1..lstSampleNos.size) {
                            val kb =
                                "measurements-" + tvMMS?.contentDescription + "-" + tvStyle?.contentDescription + "-" + selStyle.key + "-" + sizeName.contentDescription + "-" + intensity + ".txt"
                            val tempFile = File(fDir, kb)
                            if (tempFile.exists()) tempFile.delete()
                            aPoints.add(intensity.toString())
                            Log.e("fileeeeeee", kb + " : " + tempFile.exists())
                        }
                        aPoints.add("1")
                    }
                    // This only holds when the saved count equals the required size exactly, so
                    // nothing is created. The count goes into aPoints so the completion step still
                    // counts the row as handled.
                    if (!lstSampleNos.isEmpty() && scd == sRequiredSampleSize && sRequiredSampleSize == lstSampleNos.size) {
                        aPoints.add(scd.toString())
                    }
                    Log.e(
                        "fileeeeeee",
                        scd.toString() + " : " + sRequiredSampleSize + " : " + lstSampleNos.size
                    )
                    // bZeroSampleSize records that at least one row asked for new samples. If
                    // aPoints is still empty afterwards, the toast reports that no size specs were
                    // found instead of asking for a sample size.
                    if (sRequiredSampleSize > 0 && !bSamplesReduced) {
                        bZeroSampleSize = true
                        // scd starts at the number of saved samples. Each pass writes one sample
                        // for every matching spec set, so a size with 2 saved samples and a
                        // required size of 5 gets three new passes. If no spec matches, the loop
                        // still ends because scd is incremented after the inner loop.
                        while (scd < sRequiredSampleSize) {
                            for (objSpecs in auditData.sizeSpecs!!) {
                                if (objSpecs.setId.toString()
                                        .equals(
                                            tvMMS?.contentDescription.toString(),
                                            ignoreCase = true
                                        ) && objSpecs.styleSizeId.toString()
                                        .equals(selStyle.key, ignoreCase = true) && objSpecs.styleId.toString()
                                        .equals(tvStyle?.contentDescription.toString(), ignoreCase = true) && !objSpecs.points!!.isEmpty()
                                ) {
                                    val objLoginResponse: Login = Common.getLoginData(
                                        context
                                    )
                                    val soMeasurementData =
                                        MeasurementCalculationActivity.MeasurementData()
                                    soMeasurementData.user = objLoginResponse.data?.loginData?.user?.id
                                    soMeasurementData.auditCode = sAuditCode
                                    soMeasurementData.dateTime = Common.dateTime
                                    soMeasurementData.size = sizeName.text.toString()
                                    soMeasurementData.sizeId =
                                        sizeName.contentDescription.toString()
                                    // 99999 is kept as the position when the size is not found in
                                    // auditData.sizes, or when its position is null (the null
                                    // throws and the exception is caught).
                                    var lvIndex: Int = 99999
                                    try {
                                        var objSizeSpecs: NameId? = null
                                        for (objSS in auditData.sizes!!) {
                                            if (sizeName.contentDescription.toString()
                                                    .equals(objSS.id.toString(), true)
                                            ) {
                                                objSizeSpecs = objSS
                                                break
                                            }
                                        }
                                        if (objSizeSpecs != null) lvIndex = objSizeSpecs.position!!
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    soMeasurementData.position = lvIndex
                                    soMeasurementData.style = tvStyle?.text.toString()
                                    soMeasurementData.styleId =
                                        tvStyle?.contentDescription.toString()
                                    soMeasurementData.poStyle = selStyle.value
                                    soMeasurementData.poStyleId = selStyle.key.toString()
                                    soMeasurementData.colorId =
                                        tvColor?.contentDescription.toString()
                                    soMeasurementData.color =
                                        tvColor?.text.toString()
                                    soMeasurementData.pointIds = strPointsIds
                                    soMeasurementData.setId =
                                        tvMMS?.contentDescription.toString()
                                    soMeasurementData.set = tvMMS?.text.toString()
                                    soMeasurementData.nature =
                                        tvAuditType?.contentDescription.toString()
                                    var acd = Common.getAuditDir(context, sAuditCode, true)
                                    val fDir = File(acd!!)
                                    // The directory is listed again on every pass so that files
                                    // written earlier in this same loop are counted.
                                    val li = fDir.list { dir: File?, name: String ->
                                        name.lowercase(Locale.getDefault())
                                            .startsWith(
                                                "measurements-" + tvMMS?.contentDescription + "-"
                                                        + tvStyle?.contentDescription + "-" + selStyle.key + "-" + sizeName.contentDescription + "-"
                                            )
                                                && name.lowercase(Locale.getDefault()).endsWith(".txt")
                                    }
                                    var scd: Int = 0
                                    // The new sample number is one more than the highest number
                                    // already on disk, not the file count. This way gaps left by
                                    // deleted files are never overwritten; for example, files 1
                                    // and 3 give sample 4. A name whose middle part is not an
                                    // integer throws NumberFormatException.
                                    for (objS in li!!) {
                                        val intensity = objS.replace(
                                            "measurements-" + tvMMS?.contentDescription + "-"
                                                    + tvStyle?.contentDescription + "-" + selStyle.key + "-" + sizeName.contentDescription + "-",
                                            ""
                                        )
                                            .replace(".txt", "").toInt()
                                        if (intensity > scd) scd = intensity
                                    }
                                    scd++
                                    soMeasurementData.sampleNo = scd.toString()
                                    soMeasurementData.specs =
                                        ArrayList()
                                    // For types FB and C, every point in the spec goes into the
                                    // sample. For type CS, only points listed in strPointsIds are
                                    // used. Any other type produces a sample with no specs and
                                    // adds nothing to aPoints.
                                    for (objSpecPoint in objSpecs.points!!) {
                                        if (tvAuditType?.contentDescription.toString()
                                                .equals("FB", ignoreCase = true)
                                        ) {
                                            aPoints.add(objSpecPoint.pointId.toString())
                                            val objS: MeasurementCalculationActivity.Specs =
                                                MeasurementCalculationActivity.Specs()
                                            objS.point = ""
                                            objS.pointId =
                                                objSpecPoint.pointId.toString()
                                            objS.deviation = ""
                                            objS.finding = ""
                                            objS.setEtape("N")
                                            soMeasurementData.specs?.add(objS)
                                        } else if (tvAuditType?.contentDescription.toString()
                                                .equals("C", ignoreCase = true)
                                        ) {
                                            aPoints.add(objSpecPoint.pointId.toString())
                                            val objS: MeasurementCalculationActivity.Specs =
                                                MeasurementCalculationActivity.Specs()
                                            objS.point = ""
                                            objS.finding = ""
                                            objS.pointId =
                                                objSpecPoint.pointId.toString()
                                            objS.deviation = ""
                                            objS.setEtape("N")
                                            soMeasurementData.specs?.add(objS)
                                        } else if (tvAuditType?.contentDescription.toString()
                                                .equals("CS", ignoreCase = true) && lstSelPoints.contains(
                                                objSpecPoint.pointId.toString()
                                            )
                                        ) {
                                            aPoints.add(objSpecPoint.pointId.toString())
                                            val objS: MeasurementCalculationActivity.Specs =
                                                MeasurementCalculationActivity.Specs()
                                            objS.point = ""
                                            objS.finding = ""
                                            objS.pointId =
                                                objSpecPoint.pointId.toString()
                                            objS.deviation = ""
                                            objS.setEtape("N")
                                            soMeasurementData.specs?.add(objS)
                                        }
                                    }
                                    soMeasurementData.result = ""
                                    var fName: String
                                    // Only specsFlow "M" puts set, style, PO style and size into
                                    // the file name. Other flows write measurements-<n>.txt, and
                                    // the listing above does not match that name, so the sample
                                    // number never advances in that case.
                                    fName = if (auditData.specsFlow.equals("M", true)) {
                                        "measurements-" + tvMMS?.contentDescription + "-" +
                                                tvStyle?.contentDescription + "-" +
                                                selStyle.key + "-" +
                                                sizeName.contentDescription + "-" +
                                                scd + ".txt"
                                    } else {
                                        "measurements-" + scd + ".txt"
                                    }
                                    val gson = Gson()
                                    val json = gson.toJson(soMeasurementData)     //Takes Java object and converts to JSON string
                                    Common.writeAuditFile(
                                        context,
                                        json,
                                        sAuditCode,
                                        fName,
                                        true,
                                        true,
                                        true
                                    )
                                }
                            }
                            scd++
                        }
                    }
                }
                Common.status("OK", "Y")
            },
            {
                try {
                    progressBox.dialog.dismiss()
                    progressBox.dialog.hide()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // An empty aPoints means no row created, deleted or confirmed any sample. The
                // toast wording depends on whether any row asked for samples.
                if (aPoints.size == 0) {
                    if (!bZeroSampleSize) Common.showToast(
                        context,
                        getString(R.string.please) + " " + getString(R.string.enterSampleSize) + " " + getString(
                            R.string.first
                        )
                    )
                    else Common.showToast(
                        context,
                        getString(R.string.noSizeSpecsFound)
                    )
                    try {
                        if (popup != null) popup?.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    if (pointsAdapter != null) pointsAdapter?.notifyDataSetChanged()
                    if (rvPointsAdapter != null) rvPointsAdapter?.notifyDataSetChanged()
                    // btnClick means the save was started from the button. Only then are the
                    // chosen points stored, the temporary sample preference cleared and the list
                    // screen opened, which also clears btnClick.
                    if (btnClick) {
                        val objCustomIds =
                            CustomPointIds()
                        objCustomIds.style = tvStyle?.contentDescription.toString()
                        objCustomIds.type = tvAuditType?.contentDescription.toString()
                        objCustomIds.points = strPointsIds
                        val gson1 = Gson()
                        val json1 = gson1.toJson(objCustomIds)     //Takes Java object and converts to JSON string
                        // meas-stats.txt records style, audit type and chosen point ids, so the
                        // measurement list can use the same point selection.
                        Common.writeAuditFile(
                            context,
                            json1,
                            sAuditCode,
                            "meas-stats.txt",
                            true,
                            true,
                            true
                        )
                        val prefs =
                            getSharedPreferences(Common.USER_INFO, MODE_PRIVATE)
                        val ePrefs = prefs.edit()
                        // The key is prefixed with the audit code, so only this audit's temporary
                        // sample is removed.
                        ePrefs.remove("${sAuditCode}TempSample")
                        ePrefs.apply()
                        val i = Intent(
                            this,
                            MeasurementListActivity::class.java
                        )
                        i.putExtra("AuditCode", sAuditCode)
                        startActivity(i)
                        btnClick = false
                        finish()
                    }
                }
            })

    }
}
