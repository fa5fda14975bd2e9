/*
 * Shows a defect breakdown for one audit as a donut pie chart, with an overall defect rate in its
 * centre. onCreateView reads the audit code from the host activity's intent, sums major and
 * critical defects from the "progress" files and divides them by the lot's cumulative sample size
 * to get the centre text. It then calls getDefects, which tallies defects per type from the
 * "defects" files into parallel entries and colors lists. setData turns those lists into the
 * chart's data. The chart and the "no defects" text swap visibility depending on whether any
 * counted defect was found.
 */
package com.melnetro.qbeta

import android.content.ContentValues
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.MPPointF
import com.google.gson.Gson
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.models.Audits

import java.text.DecimalFormat
import java.text.ParseException

/**
 * Registered as the chart's selection listener, but both callbacks are empty, so a tap only
 * produces the chart's own highlight.
 */
class DefectClassificationAuditFragment : Fragment(), OnChartValueSelectedListener {
    private var mChart: PieChart? = null
    var tvDrBased: TextView? = null
    var tvDefectRate: TextView? = null
    var tvNoDefects: TextView? = null
    /**
     * Stays empty if the intent has no "AuditCode" extra, because the non-null assertion throws
     * inside the catch below; later file lookups then use the empty code.
     */
    private var sAuditCode: String = ""
    var auditData = Audits()
    /**
     * entries and colors are matched by position when setData builds the data set, so slice i gets
     * colour i.
     */
    var entries = ArrayList<PieEntry>()
    var colors = ArrayList<Int>()
    var alDefects = ArrayList<Information>()
    /**
     * Set to true by the first counted defect and never reset, so it stays true for later files
     * and later calls to getDefects.
     */
    var bGraph = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.defect_classification_fragment, container, false)
        mChart = view.findViewById(R.id.pieChart)
        tvDrBased = view.findViewById(R.id.tvDrBased)
        var sDefectrate = ""



        tvDefectRate=view.findViewById(R.id.tvDefectRate)
        tvNoDefects=view.findViewById(R.id.tvNoDefect)

        try
        {
            sAuditCode = requireActivity().intent.getStringExtra("AuditCode")!!

            auditData = Common.getAuditData(requireActivity(), sAuditCode)

        }
        catch (e:Exception)
        {
            e.printStackTrace()
        }


        // The defect-rate text view is hidden here; the rate appears only as the chart's centre
        // text.
        tvDefectRate?.visibility = View.GONE
        mChart?.setUsePercentValues(true)
        mChart?.description?.isEnabled = false
        mChart?.setExtraOffsets(5f, 10f, 5f, 5f)
        mChart?.setDragDecelerationFrictionCoef(0.95f)

        // This local shadows the auditData field, and only its cumulativeSampleSize is read below.
        var auditData = Common.getLotData(requireActivity(), sAuditCode)
        val alProgressFiles = Common.listOfFiles(requireActivity(), sAuditCode, "progress")
        var iMidf = 0
        var iCridf = 0
        // A parse error or a null majorDefects/criticalDefects in any file stops the loop, keeping
        // whatever totals were summed before it.
        try
        {
            if(alProgressFiles!!.isNotEmpty())
            {
                for(file in alProgressFiles)
                {
                    val sFileData = Common.readAuditFile(requireActivity(), sAuditCode, file)
                    if(sFileData != "")
                    {
                        var gson = Gson().fromJson(sFileData, WorkmanshipAuditActivity.AuditProgressInfo::class.java) as WorkmanshipAuditActivity.AuditProgressInfo
                        iMidf += gson.majorDefects!!.toInt()
                        iCridf += gson.criticalDefects!!.toInt()
                    }
                }
            }
        }
        catch (e:Exception)
        {
            e.printStackTrace()
        }
        // Example: 3 major and 1 critical defects with a sample size of 200 give 400 / 200 = 2.0,
        // formatted to "2.00".
        val percentage = 100f * (iMidf + iCridf)
        val sPercentage = auditData.cumulativeSampleSize

        val df2 = DecimalFormat("0.00")
        try {
            // A null or non-numeric sample size throws NumberFormatException, leaving sDefectrate
            // empty so the centre shows just "%". A zero size does not throw, because the division
            // is done in float.
            val fDR = percentage / sPercentage.orEmpty().toInt()
            sDefectrate = Common.parseDecimal(df2.format(fDR.toDouble())).toString()
        } catch (e: NumberFormatException) {
            Log.e("NumberFormat", e.toString())
        } catch (e: ParseException) {
            Log.e("NumberFormatParse", e.toString())
        }

        mChart?.centerText = generateCenterSpannableText("$sDefectrate%")
        mChart?.setCenterTextSize(18f)
        mChart?.setDrawHoleEnabled(true)
        mChart?.setHoleColor(Color.TRANSPARENT)
        mChart?.setTransparentCircleColor(Color.TRANSPARENT)
        mChart?.setTransparentCircleAlpha(0)
        mChart?.setHoleRadius(58f)
        mChart?.setTransparentCircleRadius(61f)
        mChart?.setDrawCenterText(true)
        mChart?.setRotationAngle(0f)
        mChart?.setRotationEnabled(true)
        mChart?.setHighlightPerTapEnabled(true)
        mChart?.setOnChartValueSelectedListener(this)
        mChart?.animateY(1400, Easing.EasingOption.EaseInOutQuad)
        val l = mChart?.legend
        if(l != null) l.isEnabled=false
        mChart?.setEntryLabelColor(requireActivity().getColor(R.color.tabColor))
        mChart?.setEntryLabelTextSize(12f)
        // Runs after the chart is configured, so setData applies its data set to a chart that
        // already has its hole, labels and listener set up.
        getDefects()
        return view
    }

    /**
     * Rebuilds entries and colors from scratch on each call. Only defects whose defectNature is
     * "1" or "2", ignoring case, are counted.
     */
    private fun getDefects()
    {
        alDefects.clear()
        entries.clear()
        colors.clear()
        val alDefectFiles = Common.listOfFiles(requireActivity(), sAuditCode, "defects")
        var bDefectsAvailable = false
        try
        {
            if(alDefectFiles!!.isNotEmpty())
            {
                var contentVal = ContentValues()
                var contentColor = ContentValues()
                var defect_count = 0
                for(file in alDefectFiles)
                {
                    val sFileData = Common.readAuditFile(requireActivity(), sAuditCode, file)
                    if(sFileData != "")
                    {
                        var gson = Gson().fromJson(sFileData, DefectSubmitionActivity.DefectAuditInfo::class.java) as DefectSubmitionActivity.DefectAuditInfo
                        // This visibility choice is always overwritten by the bGraph block after
                        // the loop, so the last non-empty file decides what is shown.
                        if(gson.defects!!.size == 0){
                            mChart?.visibility=View.GONE
                            tvNoDefects?.visibility=View.VISIBLE
                        }else{
                            mChart?.visibility=View.VISIBLE
                            tvNoDefects?.visibility=View.GONE
                        }
                        for (defect in gson.defects!!)
                        {
                            if(defect.defectNature.equals("1", true) || defect.defectNature.equals("2", true))
                            {
                                val sColor = defect.colorCode
                                val sDefectName = defect.type
                                bGraph=true
                                defect_count++
                                var icount = 1
                                // Looks up an existing count for this type name, ignoring case. A
                                // type seen for the first time starts at 1.
                                for(values in contentVal.valueSet())
                                {
                                    val key = values.key
                                    val value = Integer.valueOf(values.value.toString())
                                    if(key.equals(sDefectName, true))
                                    {
                                        icount = value+1
                                        break
                                    }
                                }
                                contentVal.put(sDefectName, icount)
                                var sColorcode = sColor
                                // Keeps the colour of the first defect seen for a type, so later
                                // defects of the same type cannot change its slice colour.
                                for(values in contentColor.valueSet())
                                {
                                    val key = values.key
                                    val value = values.value.toString()
                                    if(key.equals(sDefectName, true))
                                    {
                                        sColorcode=value
                                        break
                                    }
                                }
                                contentColor.put(sDefectName, sColorcode)
                            }
                        }
                        if(bGraph)
                        {
                            mChart?.visibility=View.VISIBLE
                            tvNoDefects?.visibility=View.GONE
                            tvDrBased?.visibility=View.VISIBLE
                        }else{
                            mChart?.visibility=View.GONE
                            tvNoDefects?.visibility=View.VISIBLE
                            tvDrBased?.visibility=View.GONE
                        }
                        // setData runs only if at least one file had a non-empty defects list,
                        // even if none of its defects had a counted nature.
                        if(gson.defects!!.size > 0)
                            bDefectsAvailable = true
                    }
                }

                for(values in contentVal.valueSet())
                {
                    val key = values.key
                    val value = Integer.valueOf(values.value.toString())
                    // Uses integer division. For example, 3 of 7 counted defects gives 300 / 7 =
                    // 42, so slices can sum to slightly under 100. setUsePercentValues makes the
                    // chart rescale them when it draws.
                    entries.add(PieEntry((value.times(100) / defect_count).toFloat(), key))
                }
                for(values in contentColor.valueSet())
                {
                    val value = values.value.toString()
                    // An invalid colour string makes Color.parseColor throw. The catch below
                    // leaves colors shorter than entries, and setData still runs.
                    colors.add(Color.parseColor(value))
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
        if(bDefectsAvailable)
            setData()
    }

    /**
     * Values sit inside the slices as percentages, while type labels sit outside them on grey
     * lines.
     */
    private fun setData() {
        val dataSet = PieDataSet(entries, "")
        dataSet.setDrawIcons(false)
        dataSet.setSliceSpace(2f)
        dataSet.setIconsOffset(MPPointF(0f, 40f))
        dataSet.setSelectionShift(7f)
        dataSet.setColors(colors)
        dataSet.setValueLinePart1OffsetPercentage(90f)
        dataSet.setValueLinePart1Length(0.4f)
        dataSet.setValueLinePart2Length(0.1f)
        dataSet.setValueLineColor(Color.GRAY)
        dataSet.setValueTextColor(requireActivity().getColor(R.color.tabColor))
        dataSet.yValuePosition = PieDataSet.ValuePosition.INSIDE_SLICE
        dataSet.xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
        val data = PieData(dataSet)
        data.setValueFormatter(PercentFormatter())
        data.setValueTextSize(8f)
        data.setValueTextColor(requireActivity().getColor(R.color.tabColor))
        mChart?.setData(data)
        // undo all highlights
        mChart?.highlightValues(null)
        // Forces a redraw so the new data shows without waiting for another layout pass.
        mChart?.invalidate()
    }
    /**
     * Applies a normal typeface and the tab colour to the whole string, from 0 to its length.
     */
    private fun generateCenterSpannableText(data: String): SpannableString {
        val s = SpannableString(data)
        s.setSpan(StyleSpan(Typeface.NORMAL), 0, s.length, 0)
        s.setSpan(
            ForegroundColorSpan(requireActivity().getColor(R.color.tabColor)),
            0, s.length, 0
        )
        return s
    }
    /**
     * Left empty, so selecting a slice updates nothing else on screen.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
    }

    /**
     * Also empty, so clearing a selection has no effect beyond the chart itself.
     */
    override fun onNothingSelected() {

    }

}
