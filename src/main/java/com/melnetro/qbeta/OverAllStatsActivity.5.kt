package com.melnetro.qbeta

import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.gson.Gson
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.DigitalReport
import java.text.DecimalFormat
import java.text.ParseException

class OverAllStatsActivity : BaseActivity(), OnChartValueSelectedListener, OnChartGestureListener {

    private var rvDetails: RecyclerView? = null

    private var tvLots: TextView? = null
    private var tvDefectiveGarments: TextView? = null
    private var tvSamplesEvaluated: TextView? = null
    private var bTap: Boolean = false
    private var isOffline: Boolean = false
    private var sAuditCode = ""
    private var mChart: PieChart? = null
    private var mChartDefects: PieChart? = null
    private val entriesDefects = ArrayList<PieEntry>()


    private val colorsDefects = ArrayList<Int>()
    private var iLots = 0
    private var iCumulativeSampleSize = 0
    private var iDefectiveSamples = 0
    private var iMajorDefect = 0
    private var iMinorDefect = 0
    private var iCriticalDefect = 0
    private var iDR = 0f
    private var iTotalSamplesCompleted = 0
    private var digitalReport = DigitalReport()
    private var auditData = Audits()


    private fun getDefects() {
            var iDefectsTotalSum = 0
            if (isOffline) {
                val files =
                    Common.listOfFiles(getContext(), sAuditCode, "defects")
                if (files!!.isNotEmpty()) {
                    val displayValues =
                        ContentValues()
                    val colorValues =
                        ContentValues()
                    var i = 0
                    for (items in files) {
                        val string =
                            Common.readAuditFile(
                                getContext(),
                                sAuditCode,
                                items
                            )
                        if (string != "") {
                            val kValue =
                                ArrayList<KeyValue>()
                            val defectAuditInfo =
                                Gson().fromJson(
                                    string,
                                    DefectSubmitionActivity.DefectAuditInfo::class.java
                                )
                            for (defect in defectAuditInfo.defects!!) {
                                // Only natures "1" and "2" count toward the defect chart and
                                // defective samples. The online branch treats these as major and
                                // critical.
                                if (defect.defectNature.equals(
                                        "1",
                                        true
                                    ) || defect.defectNature.equals(
                                        "2",
                                        true
                                    )
                                ) {
                                    kValue.add(
                                        KeyValue.setData(
                                            defect.sampleNo,
                                            defect.defectIndex!!
                                        )
                                    )
                                    bTap = true
                                    val colorCode = defect.colorCode
                                    val displayName = defect.type
                                    i++
                                    var displayValue = 1
                                    // ContentValues acts as a running tally per defect type. The
                                    // key match ignores case, but put() below uses the current
                                    // name's case, so names differing only by case can end up as
                                    // separate entries.
                                    for (item in displayValues.valueSet()) {
                                        if (item.key.equals(displayName, true)) {
                                            displayValue =
                                                item.value.toString().toInt() + 1
                                            break
                                        }
                                    }
                                    displayValues.put(displayName, displayValue)
                                    var defectColor = colorCode
                                    // The first colour stored for a defect type is kept, so later
                                    // defects of that type cannot change the slice colour.
                                    for (jItem in colorValues.valueSet()) {
                                        if (jItem.key.equals(displayName, true)) {
                                            defectColor = jItem.value.toString()
                                            break
                                        }
                                    }
                                    colorValues.put(displayName, defectColor)
                                }
                            }
                            // Counts each sample/defect-index pair once per file, so several major
                            // or critical defects on the same sample add only one defective
                            // sample.
                            val noRepeat = Common.noRepeat(kValue)
                            iDefectsTotalSum += noRepeat.size
                        }
                    }
                    for (display in displayValues.valueSet()) {
                        val displayName = display.key
                        val displayValue = display.value.toString().toInt()
                        // Shares use integer division before the float conversion, so they
                        // truncate: 1 of 3 defects gives 1*100/3 = 33, and the slices may sum to
                        // less than 100.
                        entriesDefects.add(
                            PieEntry(
                                (displayValue * 100 / i).toFloat(),
                                displayName
                            )
                        )
                    }
                    // Colours are added in colorValues order and entries in displayValues order.
                    // Both maps get the same keys in the same order, which keeps each colour
                    // paired with its slice.
                    for (colour in colorValues.valueSet())
                        colorsDefects.add(Color.parseColor(colour.value.toString()))
                }
                // When iCumulativeSampleSize is 0 this float division gives NaN (or Infinity if
                // defects exist); the NaN case is reset to 0 before the chart is drawn.
                iDR = (iDefectsTotalSum * 100.0f) / iCumulativeSampleSize
                val formatter = DecimalFormat("0.00")
                try {
                    // Rounds the rate to two decimals by formatting then parsing, e.g. 12.3456
                    // becomes "12.35" and then 12.35. If parsing fails, the unrounded value is
                    // kept.
                    iDR = Common.parseDecimal(formatter.format(iDR)).toFloat()
                } catch (nfe: NumberFormatException) {
                    Log.e("NumberFormat", nfe.toString())
                } catch (nfep: ParseException) {
                    Log.e("NumberFormatParse", nfep.toString())
                }
            } else {
                val kValue =
                    ArrayList<KeyValue>()
                val displayValues =
                    ContentValues()
                val colorValues =
                    ContentValues()
                // Online mode takes the completed-sample count from the report's audit details
                // instead of adding up progress files.
                iTotalSamplesCompleted = digitalReport.data?.auditData?.auditDetails?.sampleSize!!
                var i = 0
                for (item in digitalReport.data?.auditData?.workmanshipDefects!!) {
                    // Nature 0 is counted as minor but kept out of the chart and the
                    // defective-sample set.
                    if (item.defectNature == 0)
                        iMinorDefect++

                    if (item.defectNature == 1)
                        iMajorDefect++

                    if (item.defectNature == 2)
                        iCriticalDefect++

                    if (item.defectNature == 1 || item.defectNature == 2) {
                        bTap = true
                        kValue.add(
                            KeyValue.setData(
                                item.sampleNo.toString(),
                                item.lotNo!!
                            )
                        )
                        val colorCode = item.defectColor
                        val displayName = item.defectType
                        i++
                        var displayValue = 1
                        for (display in displayValues.valueSet()) {
                            if (display.key.equals(displayName, true)) {
                                displayValue = Integer.parseInt(display.value.toString()) + 1
                                break
                            }
                        }
                        displayValues.put(displayName, displayValue)
                        var defectColor = colorCode
                        for (colour in colorValues.valueSet()) {
                            if (colour.key.equals(displayName, true)) {
                                defectColor = colour.value.toString()
                                break
                            }
                        }
                        colorValues.put(displayName, defectColor)
                    }
                }

                for (display in displayValues.valueSet()) {
                    val displayName = display.key
                    val displayValue = display.value.toString().toInt()
                    entriesDefects.add(
                        PieEntry(
                            (displayValue * 100 / i).toFloat(),
                            displayName
                        )
                    )
                }
                for (colour in colorValues.valueSet())
                    colorsDefects.add(Color.parseColor(colour.value.toString()))

                // Matching ignores case on both key and value, so "A"/"b" and "a"/"B" count as one
                // defective sample.
                var arraySamples: ArrayList<KeyValue> = ArrayList()

                // Keep each sample/lot pair only once
                for (k in kValue) {
                    var k1 = false
                    for (out in arraySamples) {
                        if ((out.key.equals(k.key, true) && out.value.equals(k.value,true)) || out == k) {
                            k1 = true
                            break
                        }
                    }
                    if (!k1)
                        arraySamples.add(k)
                }

                // The defective-sample count is the number of distinct sample/lot pairs, not the
                // number of defects.
                iDefectsTotalSum = arraySamples.size

                // Online mode takes the rate from the report rather than working it out from the
                // defect list.
                iDR = digitalReport.data?.auditData?.auditDetails?.dr!!
                val formatter = DecimalFormat("0.00")
                try {
                    iDR = Common.parseDecimal(formatter.format(iDR)).toFloat()
                } catch (nfe: NumberFormatException) {
                    Log.e("NumberFormat", nfe.toString())
                } catch (nfep: ParseException) {
                    Log.e("NumberFormatParse", nfep.toString())
                }
            }

        try {
            // NaN appears when a rate is divided by a zero sample size; showing 0 avoids passing
            // "NaN" to setData.
            if (iDR.isNaN()) {
                iDR = 0F
            }
            // Rates above 100 are capped at "100" for display.
            setData(if (iDR > 100.0) "100" else iDR.toString())
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        tvSamplesEvaluated?.text = iTotalSamplesCompleted.toString()
        tvLots?.text = iLots.toString()
        rvDetails?.visibility = View.GONE
        findViewById<View>(R.id.llDetails).visibility = View.GONE
        iDefectiveSamples = iDefectsTotalSum
        tvDefectiveGarments?.text = iDefectiveSamples.toString()
        // The detail list only has data in online mode, so it stays hidden offline.
        if(!isOffline)
        {rvDetails?.visibility = View.VISIBLE
        findViewById<View>(R.id.llDetails).visibility = View.VISIBLE}

        setAuditMenusData()
    }

    private fun getDefectsCount() {
        // Offline totals depend on the lot file existing. Without it, iLots, iCumulativeSampleSize
        // and the counters stay as they were.
        if (Common.isFileExist(getContext(),sAuditCode,"product-quantity.txt") && isOffline) {
            val objProduct = Common.getLotData(getContext(),sAuditCode)
            iLots = objProduct.lots!!.size
            val listOfFile =
                Common.listOfFiles(getContext(), sAuditCode, "progress")
            if (listOfFile!!.isNotEmpty()) {
                for (items in listOfFile) {
                    val response =
                        Common.readAuditFile(getContext(), sAuditCode, items)
                    if (response != "") {
                        val progressInfo: WorkmanshipAuditActivity.AuditProgressInfo = Gson().fromJson(response, WorkmanshipAuditActivity.AuditProgressInfo::class.java)
                        iMajorDefect += progressInfo.majorDefects!!.toInt()
                        iMinorDefect += progressInfo.minorDefects!!.toInt()
                        iCriticalDefect += progressInfo.criticalDefects!!.toInt()
                        // A skipped lot counts its whole sample size as completed; otherwise only
                        // the samples reached so far count.
                        iTotalSamplesCompleted += if(progressInfo.skipped.equals("Y",true)) progressInfo.sampleSize!!.toInt() else progressInfo.sampleNo!!.toInt()
                    }


                }
            }

            // Adds to the field instead of assigning it, so calling this twice doubles the value.
            // getDefects later divides by this total.
            iCumulativeSampleSize += objProduct.cumulativeSampleSize!!.toInt()
            // Minor defects are left out of this rate. For example, 3 major and 1 critical in 200
            // samples gives 4*100/200 = 2.0.
            iDR = ((iMajorDefect + iCriticalDefect) * 100.0f) / objProduct.cumulativeSampleSize!!.toInt()
            val formatter = DecimalFormat("0.00")
            try {
                iDR = Common.parseDecimal(formatter.format(iDR)).toFloat()
            } catch (nfe: NumberFormatException) {
                Log.e("NumberFormat", nfe.toString())
            } catch (nfep: ParseException) {
                Log.e("NumberFormatParse", nfep.toString())
            }
        }

        // Online values replace whatever the offline branch set, since both are taken straight
        // from the report.
        if (!isOffline) {
            iLots = digitalReport.data?.auditData?.productQuantities?.lots!!.size
            iCumulativeSampleSize = digitalReport.data?.auditData?.productQuantities?.sampleSize!!
        }
    }

    override fun onBackPressed() {
        // Back first returns from the defect chart to the main chart, and only leaves the screen
        // when the defect chart is not showing.
        if(mChartDefects != null && mChartDefects?.visibility == View.VISIBLE)
        {
            mChartDefects?.visibility = View.GONE
            mChart?.visibility = View.VISIBLE
        }
        else
        super.onBackPressed()
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput with HIDE_NOT_ALWAYS toggles the keyboard, so calling it while the
        // keyboard is hidden can show it.
        if (imm.isActive) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

}
