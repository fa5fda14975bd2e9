/*
 * Builds a statistical report for one measurement point of an audit. It reads the audit JSON saved
 * in the "Info" shared preferences, keeps every sample point whose name matches the requested
 * point, and turns each reading into a deviation from its spec. From those deviations it fills the
 * observation count, mean, standard deviation, conforming percentage, CPK and limit texts, then
 * draws a histogram of deviation counts with an optional bell-like line on a CombinedChart.
 * onCreate must read the intent extras before init runs. setAvailableData fills the shared fields
 * alXaxis, entries and entriesLineData, which the axis formatter, the limit lines, generateBarData
 * and generateLineData read afterwards.
 */
package com.melnetro.qbeta.protoware

import android.content.ContentValues
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.models.DigitalReport

import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.util.Arrays
import java.util.Collections
import java.util.Locale

class pSpecsDetailReportActivity : BaseActivity() {
    /**
     * Point name from the intent; it is matched against each point name ignoring case, so "p1" and
     * "P1" select the same readings.
     */
    var sPoint = ""
    /**
     * Together with fUSL, this holds the tolerances of the last matching point that parsed in the
     * second pass. Both are treated as positive magnitudes, so the lower limit on the deviation
     * axis sits at -fLSL.
     */
    var fLSL = 0f
    var fUSL = 0f
    var auditCode = ""
    var sLogo = ""
    /**
     * Pairs a bar's x value text (item1) with its count text (item2). Equality and the hash use
     * both strings, while the de-duplication in setAvailableData compares item1 alone.
     */
    class Custom(val item1: String, val item2: String) {
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false
            val custom = o as Custom
            return if (item1 != custom.item1) false else item2 == custom.item2
        }
        /**
         * Combines both string hashes with the factor 31, so equal pairs hash alike, as hash-based
         * collections need.
         */
        override fun hashCode(): Int {
            var result = item1.hashCode()
            result = 31 * result + item2.hashCode()
            return result
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState, R.layout.activity_pspecs_detail_report)
        // Each extra is asserted non-null, so starting the screen without AuditCode, Point or Logo
        // throws here before any view is filled.
        auditCode = intent!!.getStringExtra("AuditCode")!!
        sPoint = intent.getStringExtra("Point")!!
        sLogo = intent!!.getStringExtra("Logo")!!

        // Runs after the extras are read, because init shows auditCode and sPoint and
        // setAvailableData uses all three.
        init()
    }

    private fun init() {
        findViewById<TextView>(R.id.tvAuditCode).setText(auditCode)
        findViewById<TextView>(R.id.tvPoint).setText(getString(R.string.point) + " " + sPoint)

        // The chart must be assigned before setAvailableData, which dereferences it with !!.
        chart = findViewById(R.id.chart)
        setAvailableData()
    }

    /**
     * Bar entries, one per unique x value, placed at their position in alXaxis; filled by
     * setAvailableData and read by generateBarData.
     */
    var entries = ArrayList<BarEntry>()
    /**
     * Count of readings judged within tolerance; it is the numerator of the conforming percentage.
     */
    var iWithinValues = 0;
    private var chart: CombinedChart? = null
    /**
     * Points of the bell-like line, added while the bars are built; the line is drawn only when
     * there are more than two.
     */
    var entriesLineData = ArrayList<Entry>()
    private fun setAvailableData() {
        // Access the sharedPreference and retrieve the data for the specified audit
        val sharedPreferences = getSharedPreferences("Info",
            MODE_PRIVATE
        )
        // The key is the audit code followed by "AuditDataReport". A missing entry yields the
        // empty default, for which Gson returns null, so the first access inside the try below
        // throws and is only logged.
        val pointData = sharedPreferences.getString(auditCode+"AuditDataReport", "")
        // Convert the data into a DigitalReport object for the audit details
        val digitalReport = Gson().fromJson(pointData, DigitalReport::class.java)
        // Set the brand logo to display the image
        Common.setPicture(context, sLogo, findViewById<ImageView>(R.id.ivBrand), false)
        // Used as a histogram map: each key is a deviation formatted to two decimals, and its
        // value is how many readings share it.
        val contentValues = ContentValues()
        // Names of matching points, each stored once.
        val alPoints = ArrayList<String>()
        val alRoundedDeviations = ArrayList<Float>()
        // Any exception here, including a null hit by the !! asserts on the parsed JSON, lands in
        // the final catch, which only logs. Views set before the failure keep their new text, and
        // later ones keep the layout text.
        try {
            var dDeviation: Double
            val measurements = digitalReport.data?.auditData?.measurements!!

            // Last parsed minus and plus tolerances of the selected point
            var fMinValue = 0.0f
            // Together with fMinValue, this ends as the tolerance of the last matching point; only
            // the larger of the two is used later, to size fSDMultiple.
            var fMaxValue = 0.0f
            for (samples in measurements.samples!!) {
                for (details in samples.points!!) {
                    // First pass: only the tolerances and rounded deviations are gathered here;
                    // counts and chart values come from the second pass.
                    if (details.pointName!!.equals(sPoint, ignoreCase = true)) {
                        val fMinusTolerance = details.tolerance!!.minus!!
                        val fPlusTolerance = details.tolerance!!.plus!!
                        val sFindings = details.value!!
                        // An empty reading, or any other text that is not a number, counts as 0.0.
                        val fFindings = if (!sFindings.equals("", ignoreCase = true)) (try { sFindings.toFloat() } catch (e: NumberFormatException) { 0.0f }) else 0.0f
                        val fSpecs = details.specs!!
                        try {
                            // This local fLSL shadows the field, so this pass leaves the field
                            // untouched.
                            val fLSL = NumberFormat.getInstance(Locale.US).parse(fMinusTolerance.toString()).toFloat()
                            fMaxValue = NumberFormat.getInstance(Locale.US).parse(fPlusTolerance.toString()).toFloat()
                            fMinValue = fLSL
                            val decimalFormat = DecimalFormat("#.###")
                            // Unlike the second pass, a zero reading is not forced to a deviation
                            // of 0 here; its text "0.0" is compared with the spec like any other
                            // reading.
                            val deviation = calculateDeviation(fSpecs.toString(), fLSL, fMaxValue, fFindings.toString())
                            Log.e("mMinMax", decimalFormat.format(deviation.toDouble()).toString())
                            // The deviation is rounded to three decimals through text and parsed
                            // back, so alRoundedDeviations holds values such as -0.125 rather than
                            // -0.12500001.
                            alRoundedDeviations.add(Common.parseDecimal(decimalFormat.format(deviation.toDouble())).toFloat())
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                }
                Collections.sort(alRoundedDeviations)
            }
            // iObs and fTotalFindings accumulate over the second pass; fTotalFindings is only
            // logged.
            var iObs = 0
            var fTotalFindings = 0.0f

            // The two-decimal format builds the histogram keys, so deviations of 0.121 and 0.124
            // both land under the key "0.12".
            val dfTwoDecimals = DecimalFormat("#.##")
            // Collects the deviation recorded in either branch below, in reading order; the mean
            // and SD are taken from it.
            val alDeviations = ArrayList<Double>()
            // Second pass over the same points: it records the tolerances, the within-tolerance
            // count, the deviations and the histogram counts.
            for (samples in digitalReport.data?.auditData?.measurements!!.samples!!) {
                for (detail in samples.points!!) {
                    val sPointName = detail.pointName!!
                    if (sPointName.equals(sPoint, ignoreCase = true)) {
                        val fMinusTolerance = detail.tolerance!!.minus!!
                        val fPlusTolerance = detail.tolerance!!.plus!!
                        // iObs counts every matching point, including ones whose parse fails below,
                        // so it is the observation count shown in tvObs and the divisor for the
                        // percentages.
                        iObs++
                        val sFindings = detail.value!!
                        val fFindings = if (!sFindings.equals("", ignoreCase = true)) (try { sFindings.toFloat() } catch (e: NumberFormatException) { 0.0f }) else 0.0f
                        val fSpecs = detail.specs!!
                        if (!alPoints.contains(sPointName)) {
                            alPoints.add(sPointName)
                        }
                        // Number of findings sharing the same rounded deviation
                        var iCount = 1
                        // fFindings is already a float here; parsing its text again through a US
                        // NumberFormat keeps the dot separator readable whatever the device
                        // locale.
                        try {
                            // toString always renders with a dot, so the text is parsed as US.
                            val nf = NumberFormat.getInstance(Locale.US)
                            val parsedFindings = nf.parse(fFindings.toString()).toFloat()
                            val parsedSpecs = nf.parse(fSpecs.toString()).toFloat()
                            val parsedMinusTolerance = nf.parse(fMinusTolerance.toString()).toFloat()
                            val parsedPlusTolerance = nf.parse(fPlusTolerance.toString()).toFloat()

                            // fUSL and fLSL are fields, so after the loop they hold the last
                            // matching point's tolerances, which the CPK, the limit texts and the
                            // limit lines use.
                            fTotalFindings += parsedFindings
                            fUSL = parsedPlusTolerance
                            fLSL = parsedMinusTolerance

                            Log.e(
                                "CalculateDeviation",
                                calculateDeviation(
                                    fSpecs.toString(),
                                    fLSL,
                                    fUSL,
                                    fFindings.toString()
                                ).toString()
                            )
                            // A zero reading (empty or non-numeric text) and an exact hit both
                            // count as within. Otherwise the reading must lie in [specs - minus,
                            // specs + plus]; specs 10 with minus 0.5 and plus 0.3 accepts 9.5
                            // through 10.3.
                            if (fFindings == 0.0f || parsedFindings == parsedSpecs) {
                                iWithinValues++
                            } else if (parsedFindings >= parsedSpecs - parsedMinusTolerance && parsedFindings <= parsedSpecs + parsedPlusTolerance) {
                                iWithinValues++
                            }

                            // A zero reading gives a deviation of 0 rather than its distance from
                            // the spec.
                            dDeviation = if (fFindings == 0.0f) {
                                0.0
                            } else {
                                calculateDeviation(
                                    fSpecs.toString(),
                                    fLSL,
                                    fUSL,
                                    fFindings.toString()
                                ).toDouble()
                            }

                            alDeviations.add(dDeviation)
                            // Looks up the current count for this deviation's key. A key already
                            // seen twice goes from 2 to 3, and a new key keeps iCount at 1.
                            for (entry in contentValues.valueSet()) {
                                val key = entry.key
                                val iStoredCount = Integer.valueOf(entry.value.toString()).toInt()
                                if (key.equals(dfTwoDecimals.format(dDeviation).toString(), true)) {
                                    iCount = iStoredCount + 1
                                    break
                                }
                            }
                            // put replaces the earlier count stored under the same key.
                            contentValues.put(dfTwoDecimals.format(dDeviation).toString(), iCount)
                        } catch (e: NumberFormatException) {
                            // Records the reading the same way as the normal path, but uses the
                            // field tolerances left by the last point that parsed. A zero reading
                            // still counts as within.
                            dDeviation = if (fFindings == 0.0f) {
                                0.0
                            } else {
                                calculateDeviation(
                                    fSpecs.toString(),
                                    this.fLSL,
                                    this.fUSL,
                                    fFindings.toString()
                                ).toDouble()
                            }
                            alDeviations.add(dDeviation)
                            if (fFindings == 0.0f) iWithinValues++
                            for (entry in contentValues.valueSet()) {
                                val key = entry.key
                                val iStoredCount = Integer.valueOf(entry.value.toString()).toInt()
                                if (key.equals(dfTwoDecimals.format(dDeviation).toString(), ignoreCase = true)) {
                                    iCount += iStoredCount
                                    break
                                }
                            }
                            // iCount starts at 1, so adding the stored count also gives the stored
                            // count plus one.
                            contentValues.put(dfTwoDecimals.format(dDeviation).toString(), iCount)
                            Log.e("NumberFormatException", e.toString())
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            // Copied into a primitive array for Statistics and calculateSD.
            val arrDeviations = DoubleArray(alDeviations.size)
            for (index in alDeviations.indices) {
                arrDeviations[index] = alDeviations[index]
            }
            val dfSummary = DecimalFormat("#.##")
            // Statistics gives the mean (sum over size), while calculateSD gives the population
            // SD; with no deviations, both are NaN.
            val statistics = Statistics(arrDeviations)
            val dSD = calculateSD(arrDeviations)
            val fObs = iObs.toFloat()
            Log.e("iTotalFindings: ", "iTotalFindings: $fTotalFindings iNoOfObs: $iObs ${statistics.mean} with $iWithinValues")
            findViewById<TextView>(R.id.tvObs).text = iObs.toString()
            findViewById<TextView>(R.id.tvMean).text = dfSummary.format(statistics.mean).toString()
            // The text check catches a NaN SD, as with no observations. A zero SD shows "0" rather
            // than a formatted "0.00".
            if (dfSummary.format(dSD).toString().equals("NaN", ignoreCase = true)) {
                findViewById<TextView>(R.id.tvSD).text = "0"
            } else if (dSD.toFloat() == 0.0f) {
                findViewById<TextView>(R.id.tvSD).text = "0"
            } else {
                findViewById<TextView>(R.id.tvSD).text = String.format("%.2f", dSD)
            }
            try {
                // Share of observations within tolerance: 7 of 8 gives "87.5%". With no
                // observations, the float division gives NaN rather than an exception.
                findViewById<TextView>(R.id.tvConforming).text = (dfTwoDecimals.format(iWithinValues * 100.0f / fObs).toString() + "%")
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            // CPU is the distance from the mean up to the upper limit, and CPL the distance down
            // to the lower limit at -fLSL, each in units of three SDs; the smaller is shown as
            // CPK. With USL 0.5, LSL 0.5, mean 0.1 and SD 0.1, CPU is 0.4/0.3 ≈ 1.33 and CPL is
            // 0.6/0.3 = 2, so "1.33" is shown.
            var cPUValue = (fUSL - statistics.mean) / (3 * dSD)
            var cPLValue = (statistics.mean - fLSL * -1) / (3 * dSD)
            // A zero SD makes a non-zero numerator infinite, which becomes 0 here. A zero
            // numerator over a zero SD gives NaN instead, which the text checks below turn into
            // "0".
            if (cPUValue.isInfinite()) cPUValue = 0.0
            if (cPLValue.isInfinite()) cPLValue = 0.0
            // A NaN on either side makes this comparison false, so the CPL branch is taken.
            if (cPUValue < cPLValue) {
                if (dfSummary.format(cPUValue).toString().equals("NaN", ignoreCase = true)) {
                    findViewById<TextView>(R.id.tvCPK).text = "0"
                } else {
                    findViewById<TextView>(R.id.tvCPK).text = dfSummary.format(cPUValue).toString()
                }
            } else if (dfSummary.format(cPLValue).toString().equals("NaN", ignoreCase = true)) {
                findViewById<TextView>(R.id.tvCPK).text = "0"
            } else {
                findViewById<TextView>(R.id.tvCPK).text = dfSummary.format(cPLValue).toString()
            }
            // fLSL is a magnitude, so the lower limit is shown with a leading minus, except that
            // zero shows a plain "0".
            findViewById<TextView>(R.id.tvLSL).text = "-$fLSL"
            if (fLSL == 0.0f) {
                findViewById<TextView>(R.id.tvLSL).text = "0"
            }
            findViewById<TextView>(R.id.tvUSL).text = fUSL.toString()
            if (fUSL == 0.0f) {
                findViewById<TextView>(R.id.tvUSL).text = "0"
            }
            // Bars with counts come first, from the histogram map; filler bars with count 0 are
            // appended for the axis values afterwards.
            val alBars = ArrayList<Custom>()
            try {
                for (entry in contentValues.valueSet()) {
                    val key = entry.key
                    val iStoredCount = Integer.valueOf(entry.value.toString()).toInt()
                    alBars.add(
                        Custom(
                            Common.parseDecimal(key).toString(),
                            iStoredCount.toString()
                        )
                    )
                    // Each deviation and its mirror go onto the x axis, so the axis stays
                    // symmetric around zero.
                    val fDeviation = Common.parseDecimal(key).toFloat()
                    alXaxis.add(fDeviation)
                    alXaxis.add(-1 * fDeviation)
                    Log.e("Points", "$key $iStoredCount")
                }
                // Both limits, their mirrors and zero are always axis values, so the limit lines
                // can find an index.
                alXaxis.add(fUSL)
                alXaxis.add(fLSL)
                alXaxis.add(-1 * fUSL)
                alXaxis.add(-1 * fLSL)
                alXaxis.add(Common.parseDecimal("0").toFloat())
                // fSDMultiple starts as the SD rounded to two decimals. If it is smaller than the
                // larger tolerance, it becomes the first multiple of the SD at or beyond that
                // tolerance: with SD 0.2 and a tolerance of 0.5, it goes 0.2, 0.4, 0.8 because
                // fStep adds the running value each time.
                var fSDMultiple = Common.parseDecimal(String.format("%.2f", dSD)).toFloat()
                // A zero SD leaves fSDMultiple at 0, so no step loop runs and the ±fSDMultiple
                // values fall onto zero.
                if (fSDMultiple > 0.0f) {
                    // Takes the larger of the tolerances from the first pass.
                    val mfUSL = if (fMinValue > fMaxValue) fMinValue else fMaxValue
                    if (fSDMultiple < mfUSL) {
                        var fStep = 0.0f
                        while (fStep < mfUSL) {
                            fStep += fSDMultiple
                            fSDMultiple = fStep
                        }
                    }
                }
                alXaxis.add(-1 * fSDMultiple)
                alXaxis.add(fSDMultiple)
                // Passing the values through a HashSet drops repeats but loses the order, which
                // the sort below restores.
                val hashSet = HashSet(alXaxis)
                alXaxis.clear()
                alXaxis.addAll(hashSet)
                // Minus one times 0 gives -0.0f, which Float equality treats as different from
                // 0.0f, so it survives the HashSet; removing it keeps a single zero label.
                for (index in alXaxis.indices) {
                    alXaxis.remove(-0.0f)
                }
                // Sorts ascending, so index 0 holds the smallest value and the last index the
                // largest.
                alXaxis.sort()
                var fMax = 0.0f
                var fMin = 0.0f
                // After sorting, fMin is the smallest axis value and fMax the largest; one extra
                // unit is added beyond each end as padding.
                for (index in alXaxis.indices) {
                    fMin = alXaxis[0]
                    fMax = alXaxis[alXaxis.size - 1]
                }
                // NaN sorts last among Floats, so a NaN largest value is replaced by the mirror of
                // the smallest, and a NaN smallest by the mirror of the largest.
                if (fMax.toString().equals("NaN", ignoreCase = true)) {
                    fMax = fMin * -1
                }
                if (fMin.toString().equals("NaN", ignoreCase = true)) {
                    fMin = fMax * -1
                }
                Log.e("MaxMin", fMax.toString() + " " + fMin)
                // With values running from -0.5 to 0.8, the padding adds -1.5 and 1.8 as the new
                // ends.
                alXaxis.add(fMin - 1)
                alXaxis.add(fMax + 1)
                alXaxis.sort()
                // Drops any NaN left after the padding, so each remaining value can label a bar.
                for (index in alXaxis.indices) {
                    if (alXaxis[index].isNaN()) {
                        alXaxis.removeAt(index)
                    }
                }
                for (index in alXaxis.indices) {
                    Log.e("alXAxis", alXaxis[index].toString())
                }
                // Every axis value gets a zero-height filler bar, so each x position exists even
                // where no reading fell.
                for (index in alXaxis.indices) {
                    alBars.add(Custom(alXaxis[index].toString(), "0"))
                }
                // The sort is stable, so values that compare equal keep their insertion order and
                // a counted bar stays ahead of the filler with the same value.
                Collections.sort(alBars) { f, s -> java.lang.Float.valueOf(f.item1.toFloat()).compareTo(s.item1.toFloat()) }
                val alUniqueBars = ArrayList<Custom>()
                // Keeps the first bar for each item1 text; after the stable sort, that is the
                // counted bar whenever its text matches the filler's.
                for (bar in alBars) {
                    var bDuplicate = false
                    for (custom in alUniqueBars) {
                        if (custom.item1 == bar.item1 || custom == bar) {
                            bDuplicate = true
                            break
                        }
                    }
                    if (!bDuplicate) alUniqueBars.add(bar)
                }

                // The text of this negative multiple is compared below with each bar's item1 to
                // place the line's left end.
                val fNegSDMultiple = -fSDMultiple

                for (i in alUniqueBars.indices) {
                    // Bars are placed at index i rather than at the deviation value, so the x-axis
                    // formatter and the limit lines map indices back to alXaxis. This only lines
                    // up while alXaxis and alUniqueBars hold the same values in the same order.
                    entries.add(BarEntry(i.toFloat(), alUniqueBars[i].item2.toFloat()))

                    // The line peaks at the SD height at zero and drops to 0 at plus and minus
                    // fSDMultiple, giving a rough bell outline that is drawn only when all three
                    // points are found.
                    if (alUniqueBars[i].item1.equals("0.0", ignoreCase = true)) {
                        // The peak height is the SD value itself, drawn on the same scale as the
                        // bar counts.
                        if (fSDMultiple > 0.0f) {
                            entriesLineData.add(Entry(i.toFloat(), dSD.toFloat()))
                        }
                    } else if (alUniqueBars[i].item1.equals(fSDMultiple.toString(), ignoreCase = true)) {
                        if (fSDMultiple > 0.0f) {
                            entriesLineData.add(Entry(i.toFloat(), 0f))
                        }
                    } else if (alUniqueBars[i].item1.equals(fNegSDMultiple.toString(), ignoreCase = true)) {
                        if (fSDMultiple > 0.0f) {
                            entriesLineData.add(Entry(i.toFloat(), 0f))
                        }
                    }
                    Log.e("noRepeat", "${alUniqueBars[i].item1} item2: ${Integer.parseInt(alUniqueBars[i].item2)}")
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // Touch and drag are off, so the chart only displays.
            chart!!.setTouchEnabled(false)
            chart!!.dragDecelerationFrictionCoef = 0.9f
            chart!!.setDragEnabled(false)
            chart!!.setScaleEnabled(true)
            chart!!.setDrawGridBackground(true)
            chart!!.setHighlightPerDragEnabled(true)
            chart!!.description.isEnabled = false
            chart!!.setDrawGridBackground(true)
            chart!!.setGridBackgroundColor(Color.parseColor("#24282D"))
            chart!!.setExtraOffsets(0f, 0f, 0f, 5f)
            chart!!.setDrawBorders(true)
            chart!!.setBorderColor(Color.parseColor("#B1B1B1"))
            chart!!.setBorderWidth(2f)
            // Bars are drawn first and the line on top of them.
            chart!!.drawOrder = arrayOf(
                CombinedChart.DrawOrder.BAR,
                CombinedChart.DrawOrder.LINE
            )

            // Limit lines sit at x indices, not at values. The lower limit is looked up at -fLSL,
            // and a value absent from alXaxis falls back to index 0.
            val xIndexLSL = findIndex(alXaxis, fLSL * -1f)
            val xIndexUSL = findIndex(alXaxis, fUSL)
            val xIndexZero = findIndex(alXaxis, "0".toFloat())

            chart!!.legend.isEnabled = false
            val axisRight = chart!!.axisRight
            axisRight.isEnabled = false

            val leftAxis = chart!!.axisLeft
            leftAxis.setDrawGridLines(true)
            leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
            leftAxis.isGranularityEnabled = true
            leftAxis.granularity = 1f
            leftAxis.textSize = 8f
            // Counts start at zero so bars rise from the axis. The percentage labels divide by
            // fObs, so a count of 3 among 12 observations reads 25%.
            leftAxis.axisMinimum = 0f
            leftAxis.textColor = getColor(R.color.tabColor);
            leftAxis.setDrawLimitLinesBehindData(false)
            // Shows the bar heights as a percentage of all observations
            leftAxis.valueFormatter =
                IAxisValueFormatter { value, axis ->
                    val perc = String.format("%.0f", value * 100 / fObs)
                    "${Integer.valueOf(perc)}%"
                }

            // Red dashed line at the lower limit's index.
            val limitLineLSL = LimitLine(xIndexLSL.toFloat(), "")
            limitLineLSL.lineWidth = 2f
            limitLineLSL.enableDashedLine(15f, 15f, 0f)
            limitLineLSL.lineColor = Color.rgb(190,75,61)

            val limitLineZero = LimitLine(xIndexZero.toFloat(), "")
            limitLineZero.lineWidth = 2f
            limitLineZero.enableDashedLine(15f, 15f, 0f)
            limitLineZero.lineColor = getColor(R.color.tabColor)

            val limitLineUSL = LimitLine(xIndexUSL.toFloat(), "")
            limitLineUSL.lineWidth = 2f
            limitLineUSL.enableDashedLine(15f, 15f, 0f)
            limitLineUSL.lineColor = Color.rgb(49,134,96)

            val xAxis = chart!!.xAxis

            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.textSize = 8f

            // With both limits zero, only the zero line is drawn; with only an upper limit, the
            // zero and upper lines; otherwise all three.
            if (fUSL == 0f && fLSL == 0f) {
                xAxis.addLimitLine(limitLineZero)
            } else if (fLSL == 0f && fUSL > 0f) {
                xAxis.addLimitLine(limitLineZero)
                xAxis.addLimitLine(limitLineUSL)
            } else {
                xAxis.addLimitLine(limitLineLSL)
                xAxis.addLimitLine(limitLineZero)
                xAxis.addLimitLine(limitLineUSL)
            }

            xAxis.textColor = getColor(R.color.tabColor);
            xAxis.setDrawAxisLine(true)
            xAxis.setDrawGridLines(true)
            xAxis.setCenterAxisLabels(false)
            xAxis.setLabelRotationAngle(-90f);
            xAxis.setDrawLabels(true)
            xAxis.granularity = 1f
            xAxis.isGranularityEnabled = true
            // One label per axis value, rotated to vertical.
            xAxis.setLabelCount(alXaxis.size)
            xAxis.setDrawLimitLinesBehindData(false);
            // The label for x value i is alXaxis at index i, with the float truncated to an int
            // index.
            xAxis.valueFormatter  = IAxisValueFormatter { value, axis ->
                (alXaxis[value.toInt()]).toString()
            }

            val cd = CombinedData()
            // The line needs the zero point and both ±fSDMultiple points; with fewer it would be a
            // partial curve, so only bars are drawn.
            if (entriesLineData.size > 2) {
                // Line data is set before bar data; the draw order set above decides which is
                // drawn on top.
                cd.setData(generateLineData())
            }
            cd.setData(generateBarData())

            chart!!.data = cd
            chart!!.invalidate()

            // Asks the scroll view's parent to give focus to the nested scroll view once the chart
            // is built.
            this.findViewById<View>(R.id.nestedScrollView).parent.requestChildFocus( findViewById<View>(R.id.nestedScrollView), findViewById<View>(R.id.nestedScrollView) )
        } catch (e: Exception) {
            Log.e("App", e.toString() + "")
        }
    }

    /**
     * Sorted, de-duplicated x values. setAvailableData fills them, and findIndex and the x-axis
     * formatter read them after it returns.
     */
    var alXaxis = ArrayList<Float>()

    // Finds the index of the given value in the x-axis values, or 0 if it is not present
    fun findIndex(array: ArrayList<Float>, value: Float):Int{
        // Uses exact equality, so a value that only rounds to the same label is not found.
        for(i in array.indices) {
            if (array[i] == value) {
                return i;
            }
        }
        // 0 is also the first axis position, so a missing value puts its limit line at the
        // leftmost bar.
        return 0;
    }

    // Population standard deviation of the given values
    fun calculateSD(numArray: DoubleArray): Double {
        // An empty array divides 0.0 by 0 and returns NaN.
        val length = numArray.size
        var standardDeviation = 0.0
        var sum = 0.0
        for (num in numArray) {
            sum += num
        }
        // Divides by the count, not the count minus one, so {1, 3} has mean 2 and SD 1.
        val mean = sum / length
        for (num in numArray) {
            standardDeviation += Math.pow(num - mean, 2.0)
        }
        return Math.sqrt(standardDeviation / length)
    }

    // Returns the difference between findings and specs (specs may be a fraction such as "1 1/2" or "3/4")
    fun calculateDeviation(sSpecs: String, fMinusTolerance: Float, fPlusTolerance: Float, sFindings: String): Float {
        // Stays 0 when the specs fail to parse, the findings are blank or the findings equal the
        // specs.
        var fDeviation = 0.0f
        // Findings text that cannot be parsed becomes 0.
        val fFindings: Float = try {
            if (!sFindings.equals("", ignoreCase = true)) {
                java.lang.Float.valueOf(sFindings)
            } else {
                0.0f
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0.0f
        }
        var bInvalidSpecs = true
        var fSpecs = 0.0f
        try {
            // A space together with a slash is read as a whole number plus a fraction: "1 1/2"
            // splits into "1" and "1/2", giving 1 + 1/2 = 1.5.
            if (sSpecs.contains("/")) {
                if (sSpecs.contains(" ")) {
                    val sWhole = sSpecs.split(" ").toTypedArray()
                    val sFraction = sWhole[1].split("/").toTypedArray()
                    fSpecs = java.lang.Float.valueOf(sWhole[0].trim { it <= ' ' }) +
                            java.lang.Float.valueOf(sFraction[0].trim { it <= ' ' }) /
                            java.lang.Float.valueOf(sFraction[1].trim { it <= ' ' })
                } else {
                    // A bare fraction such as "3/4" gives 0.75.
                    val sNumber = sSpecs.split("/").toTypedArray()
                    fSpecs = java.lang.Float.valueOf(sNumber[0].trim { it <= ' ' }) /
                            java.lang.Float.valueOf(sNumber[1].trim { it <= ' ' })
                }
            } else {
                // Plain numbers such as "2.5" parse directly.
                fSpecs = java.lang.Float.valueOf(sSpecs)
            }
            // Reached only if the parsing above did not throw.
            bInvalidSpecs = false
        } catch (e: Exception) {
            // Specs that cannot be parsed leave the deviation at 0
        }
        if (!bInvalidSpecs) {
            try {
                // The tolerance test leaves the result unchanged: inside or outside it, each
                // branch yields findings minus specs rounded to three decimals. For specs "1 1/2"
                // and findings "1.62", the result is 0.12.
                if (!sFindings.trim { it <= ' ' }.equals("", ignoreCase = true) && fFindings != fSpecs) {
                    if (fFindings >= fSpecs - fMinusTolerance && fFindings <= fSpecs + fPlusTolerance) {
                        if (fFindings < fSpecs) {
                            val dfNumberFormat = DecimalFormat("#.###")
                            fDeviation = Common.parseDecimal(dfNumberFormat.format((fFindings - fSpecs).toDouble())).toFloat()
                        } else if (fFindings > fSpecs) {
                            val dfNumberFormat = DecimalFormat("#.###")
                            fDeviation = Common.parseDecimal(dfNumberFormat.format((fFindings - fSpecs).toDouble())).toFloat()
                        }
                    } else if (fFindings < fSpecs) {
                        val dfNumberFormat = DecimalFormat("#.###")
                        fDeviation = Common.parseDecimal(dfNumberFormat.format((fFindings - fSpecs).toDouble())).toFloat()
                    } else if (fFindings > fSpecs) {
                        val dfNumberFormat = DecimalFormat("#.###")
                        fDeviation = Common.parseDecimal(dfNumberFormat.format((fFindings - fSpecs).toDouble())).toFloat()
                    }
                }
            } catch (e: ParseException) {
            }
        }
        return fDeviation
    }

    private fun generateLineData(): LineData {
        val d = LineData()
        // Built from entriesLineData, which setAvailableData must already have filled.
        val set = LineDataSet(entriesLineData, "Line DataSet")
        set.color = getColor(R.color.colorGreen)
        set.lineWidth = 1.5f
        set.circleRadius = 0f
        set.setDrawCircleHole(false)
        set.setDrawCircles(false);
        // Cubic Bezier smooths the three points into a curve; circles and values are off, so only
        // the line shows.
        set.mode = LineDataSet.Mode.CUBIC_BEZIER
        set.setDrawValues(false)
        set.valueTextSize = 10f
        set.valueTextColor = Color.rgb(240, 238, 70)
        d.addDataSet(set)
        return d
    }

    private fun generateBarData(): BarData {
        val d = BarData()
        // One bar per entry at its index position; the 0.2 width leaves gaps, because x steps by
        // 1.
        val set = BarDataSet(entries, "Bar DataSet")
        set.color = Color.rgb(251, 212, 0)
        set.valueTextColor = Color.TRANSPARENT
        set.highLightColor = Color.TRANSPARENT
        d.setBarWidth(0.2F)
        d.addDataSet(set)
        set.axisDependency = YAxis.AxisDependency.LEFT
        return d
    }


    /**
     * Summary figures over a deviation array; setAvailableData reads only mean.
     */
    class Statistics(data: DoubleArray) {
        /**
         * Holds the array passed in rather than a copy, so median's sort also reorders the
         * caller's array.
         */
        var data: DoubleArray
        var size: Int
        /**
         * Recomputed on each access as sum over size, which is NaN for an empty array.
         */
        val mean: Double
            get() {
                var sum = 0.0
                for (a in data) sum += a
                return sum / size
            }
        /**
         * Sample variance, dividing by size - 1, so for {1, 3} it is 2; calculateSD uses the
         * population formula instead.
         */
        val variance: Double
            get() {
                val mean = mean
                var temp = 0.0
                for (a in data) temp += (a - mean) * (a - mean)
                return temp / (size - 1)
            }
        val stdDev: Double
            get() = Math.sqrt(variance)

        /**
         * Sorts data in place. An even size averages the two middle values, so {4, 1, 3, 2} gives
         * 2.5.
         */
        fun median(): Double {
            Arrays.sort(data)
            return if (data.size % 2 == 0) (data[data.size / 2] + data[data.size / 2 - 1]) / 2 else data[data.size / 2]
        }

        /**
         * Assigns size and data from the constructor argument.
         */
        init {
            size = data.size
            this.data = data
        }
    }

}
