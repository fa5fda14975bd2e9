package com.melnetro.qbeta

import android.graphics.Color
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.DigitalReport

class OverAllStatsActivity : BaseActivity(), OnChartValueSelectedListener,
    OnChartGestureListener {

    private var auditData = Audits()
    private var digitalReport = DigitalReport()
    private var sAuditCode = ""
    private var sLogo = ""
    private var tvSampleSize: TextView? = null
    private var tvResult: TextView? = null
    private var tvDefectsAllowed: TextView? = null
    private var tvDefects: TextView? = null
    private var isPrecutStages = false
    private var isWorkmanshipExist = false
    private var iCriticalDefect = 0
    private var iMajorDefect = 0
    private var iMinorDefect = 0
    private var iCumulativeSampleSize = 0
    private var tvOrderQty: TextView? = null
    private var tvPoNo: TextView? = null
    private var tvAQL: TextView? = null
    private var tvAQLTwo: TextView? = null

    private var isOffline = false

    // Fills the summary header: audit code, brand logo, inspection level, sample size,
    // allowed and found defects, AQL, result and order details, and hides rows that do not apply.
    private fun setAvailableData() {
        val oLoginModel = Common.getLoginData(context)

        // Defect counts are loaded first because the found-defects line below prints them.
        getDefectsCount()
        getDefects()

        // Offline, the logo already held in sLogo is kept. Online, it is taken from the report's
        // brand, so a missing brand turns into the text "null".
        if (!isOffline) {
            sLogo = digitalReport.data?.auditData?.auditDetails?.brand?.logo.toString()
        }

        // Turns the colour resource into a "#" hex string and parses it back to an int. The int's
        // decimal text goes into the font tags below.
        val resChanged = "#" + Integer.toHexString(
            ContextCompat.getColor(context, R.color.workTextAboveColor)
        )
        val resFinal = Color.parseColor(resChanged)
        val defMinor = "<font color='$resFinal'>" + getString(R.string.minor) + "</font>"
        val defMajor = "<font color='$resFinal'>" + getString(R.string.major) + ",</font>"
        val defCritical = "<font color='$resFinal'>" + getString(R.string.critical) + ",</font>"

        findViewById<TextView>(R.id.tvAuditCode).text = sAuditCode
        Common.setPicture(context, sLogo, findViewById<ImageView>(R.id.ivBrand), false)

        if (isOffline) {
            for (oReport in oLoginModel.data?.loginData?.quonda?.reports!!) {
                if (auditData.reportId.toString()
                        .equals(oReport.id.toString(), ignoreCase = true)
                ) {
                    if (oReport.minorAqlLevel.equals("Y", ignoreCase = true)) {
                        break
                    }
                }
            }
        } else {
            for (oReport in oLoginModel.data?.loginData?.quonda?.reports!!) {
                if (digitalReport.data?.auditData?.auditDetails?.reportId.toString().equals(
                        oReport.id.toString(),
                        ignoreCase = true
                    )
                ) {
                    if (oReport.minorAqlLevel.equals("Y", ignoreCase = true)) {
                        break
                    }
                }
            }
        }
        var inspectionLevel = ""

        // Only inspection levels 1 to 3 map to Roman numerals. Any other value leaves the label
        // empty.
        if (isOffline) {
            if (auditData.inspectionLevel.toString().equals("1", ignoreCase = true)) {
                inspectionLevel = "I"
            } else if (auditData.inspectionLevel.toString().equals("2", ignoreCase = true)) {
                inspectionLevel = "II"
            } else if (auditData.inspectionLevel.toString().equals("3", ignoreCase = true)) {
                inspectionLevel = "III"
            }
        } else {
            if (digitalReport.data?.auditData?.auditDetails?.inspectionLevel.toString()
                    .equals("1", ignoreCase = true)
            ) {
                inspectionLevel = "I"
            } else if (digitalReport.data?.auditData?.auditDetails?.inspectionLevel.toString()
                    .equals("2", ignoreCase = true)
            ) {
                inspectionLevel = "II"
            } else if (digitalReport.data?.auditData?.auditDetails?.inspectionLevel.toString()
                    .equals("3", ignoreCase = true)
            ) {
                inspectionLevel = "III"
            }
        }

        var totalOrderQty = 0

        // Each lot size adds to the order quantity. If a lot is missing or not numeric, the
        // exception stops the sum, and the total counted up to that point is used for the chart
        // lookup.
        try {
            val lotData = Common.getLotData(context, sAuditCode)
            for (k in lotData.lots!!) {
                totalOrderQty += k.lotSize!!.toInt()
            }
        } catch (e: Exception) {
            Log.e("Exception --2", e.toString())
            e.printStackTrace()
        }

        var minor = 0
        if (isOffline) {
            for (aql in auditData.aql?.chart!!) {
                // Both ends of the quantity range are inclusive, and the first matching chart row
                // wins.
                if (totalOrderQty >= aql.quantity?.from!! && totalOrderQty <= aql.quantity?.to!!) {
                    minor = aql.defectsAllowed?.minor!!
                    break
                }
            }
        } else {
            minor = digitalReport.data?.auditData?.auditDetails?.defectsAllowed?.minor!!
        }

        var major = 0
        if (isOffline) {
            for (aql in auditData.aql?.chart!!) {
                if (totalOrderQty >= aql.quantity?.from!! && totalOrderQty <= aql.quantity?.to!!) {
                    major = aql.defectsAllowed?.major!!
                    break
                }
            }

            // Limits follow the last chart row whose sample size the cumulative sample size has reached
            try {
                // Any failure here, such as missing lot data or a non-numeric cumulative size, is
                // caught. The order-quantity based limits then remain in place.
                val ld = Common.getLotData(context, sAuditCode)
                var yr = 0
                for (i in auditData.aql?.chart!!.indices) {
                    // Finds the first chart row whose sample size is greater than the cumulative
                    // sample size; the row before it is the one that has been reached. With sample
                    // sizes 20, 32, 50 and a cumulative size of 40, yr becomes 2 and row 1 (32)
                    // supplies the limits.
                    if (auditData.aql?.chart!![i].sampleSize!! > Integer.valueOf(ld.cumulativeSampleSize)) {

                        yr = i
                        break
                    }
                }
                // When yr is 0, the index yr - 1 is -1 and throws. The catch then keeps the major
                // and minor values found from the order-quantity lookup above.
                try {
                    major = auditData.aql?.chart!![yr - 1].defectsAllowed?.major!!
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    minor = auditData.aql?.chart!![yr - 1].defectsAllowed?.minor!!
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    // yr stays 0 both when no row exceeds the cumulative size and when the first
                    // row already does. Only the first case, a cumulative size above the last
                    // row's sample size, switches to the last row. With sizes 20, 32, 50 and a
                    // cumulative size of 60, the last row's limits apply.
                    if (yr == 0) {
                        if (Integer.valueOf(ld.cumulativeSampleSize) > auditData.aql?.chart!![auditData.aql?.chart!!.size - 1].sampleSize!!) {
                            major =
                                auditData.aql?.chart!![auditData.aql?.chart!!.size - 1].defectsAllowed?.major!!
                            minor =
                                auditData.aql?.chart!![auditData.aql?.chart!!.size - 1].defectsAllowed?.minor!!
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            major = digitalReport.data?.auditData?.auditDetails?.defectsAllowed?.major!!
        }

        // The default label shows the cumulative sample size with the general inspection level. A
        // hundred-percent audit overrides it below.
        tvSampleSize?.text =
            iCumulativeSampleSize.toString() + " (" + getString(R.string.generalInspectionLevel) + " " + inspectionLevel + ")"

        // The hundred-percent flag is read only from the online report. Offline audits keep the
        // general-level label.
        try {
            if (digitalReport.data?.auditData?.auditDetails?.hundredPercent.equals(
                    "Y",
                    ignoreCase = true
                )
            ) {
                tvSampleSize!!.text =
                    iCumulativeSampleSize.toString() + " (100% " + getString(R.string.inspection) + ")"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The critical allowance is always shown as 0. Only the major and minor allowances come
        // from the data.
        tvDefectsAllowed?.text = Html.fromHtml(
            Common.customString(
                context,
                "0"
            ) + " " + defCritical + " " + Common.customString(
                context,
                major.toString()
            ) + " " + defMajor + " " + Common.customString(
                context,
                minor.toString()
            ) + " " + defMinor
        )
        tvDefects?.text = Html.fromHtml(
            Common.customString(
                context,
                iCriticalDefect.toString()
            ) + " " + defCritical + " " + Common.customString(
                context,
                iMajorDefect.toString()
            ) + " " + defMajor + " " + Common.customString(
                context,
                iMinorDefect.toString()
            ) + " " + defMinor
        )
        // The result starts as not finalized on an amber background. Only the online branch
        // replaces it with the audit's own result text and colour.
        findViewById<View>(R.id.rlLayout).visibility = View.VISIBLE
        tvResult?.text = getString(R.string.inspectionIsNotFinalized)
        tvResult?.setBackgroundColor(Color.parseColor("#ECAA41"))

        if (isOffline) {
            tvAQL?.text = auditData.aql?.major.toString()
        } else {
            tvAQL?.text =
                digitalReport.data?.auditData?.auditDetails?.aql?.major.toString()
        }

        if (!isOffline) {
            val auditResult =
                Common.getResultColor(context, digitalReport.data?.auditData?.auditDetails?.auditResult.toString())
            val resultText = Common.getResultText(context, digitalReport.data?.auditData?.auditDetails?.auditResult.toString())
            tvResult?.text = resultText
            tvResult?.setBackgroundColor(Color.parseColor(auditResult))

            // Audits at stage PM hide the stage, key stats, images and progression sections.
            if (digitalReport.data?.auditData?.auditDetails?.auditStage.toString()
                    .equals("PM", ignoreCase = true)
            ) {
                findViewById<View>(R.id.llAuditStage).visibility = View.GONE
                findViewById<View>(R.id.llAuditStage1).visibility = View.GONE
                findViewById<View>(R.id.llKeyStatsAndImages).visibility = View.GONE
                findViewById<View>(R.id.llStyleProgressionHistory).visibility = View.GONE
                findViewById<View>(R.id.llBrandProgressionAtVendor).visibility = View.GONE
            }
        }

        if (isOffline) {
            tvOrderQty?.text = auditData.orderQty.toString()
            tvPoNo?.text = auditData.po?.poNo
            tvAQLTwo?.text =
                "@ AQL: " + auditData.aql?.major.toString()
        } else {
            tvOrderQty?.text =
                digitalReport.data?.auditData?.auditDetails?.orderQty.toString()
            tvPoNo?.text = digitalReport.data?.auditData?.auditDetails?.po?.name
            tvAQLTwo?.text =
                "@ AQL: " + digitalReport.data?.auditData?.auditDetails?.aql?.major.toString()
        }

        if (isOffline) {
            // The minor AQL row is shown only when a minor AQL above zero exists. A null minor AQL
            // throws here.
            if (auditData.aql?.minor!! > 0) {
                findViewById<View>(R.id.llMinorAql).visibility = View.VISIBLE

                findViewById<TextView>(R.id.tvAQLL).text =
                    getString(R.string.majorAql)

                findViewById<TextView>(R.id.tvMinorAQL).text =
                    auditData.aql?.minor.toString()
            }
        } else {
            if (digitalReport.data?.auditData?.auditDetails?.aql?.minor!! > 0) {
                findViewById<View>(R.id.llMinorAql).visibility = View.VISIBLE

                findViewById<TextView>(R.id.tvAQLL).text =
                    getString(R.string.majorAql)

                findViewById<TextView>(R.id.tvMinorAQL).text =
                    digitalReport.data?.auditData?.auditDetails?.aql?.minor.toString()
            }
        }

        // Pre-cut stages hide the lot, cumulative, AQL and defect rows, even when a minor AQL row
        // was just made visible.
        if (isPrecutStages) {
            findViewById<View>(R.id.llLots).visibility = View.GONE
            findViewById<View>(R.id.llCumu).visibility = View.GONE
            findViewById<View>(R.id.llMinorAql).visibility = View.GONE
            findViewById<View>(R.id.llAql).visibility = View.GONE
            findViewById<View>(R.id.llMaxDefects).visibility = View.GONE
            findViewById<View>(R.id.llDefects).visibility = View.GONE
            findViewById<View>(R.id.llAuditStage1).visibility = View.GONE
        }

        // Without workmanship, the same rows are hidden as for pre-cut stages. Either condition
        // alone is enough to hide them.
        if (!isWorkmanshipExist) {
            findViewById<View>(R.id.llLots).visibility = View.GONE
            findViewById<View>(R.id.llCumu).visibility = View.GONE
            findViewById<View>(R.id.llMinorAql).visibility = View.GONE
            findViewById<View>(R.id.llAql).visibility = View.GONE
            findViewById<View>(R.id.llMaxDefects).visibility = View.GONE
            findViewById<View>(R.id.llDefects).visibility = View.GONE
            findViewById<View>(R.id.llAuditStage1).visibility = View.GONE
        }
    }


}
