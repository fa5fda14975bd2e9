/*
 * Builds a statistics report for one measurement point of an audit. It collects every sample
 * detail whose point matches, turns each finding into a signed deviation from its spec, and shows
 * the observation count, mean, standard deviation, conforming percentage, a CPK figure and the
 * tolerance limits. Deviations are counted per two-decimal value. Those counts are merged with
 * extra x positions (tolerances, zero, a stepped SD and padding) and drawn as bars on a
 * CombinedChart, with an optional line. The audit code and point live in the SaveData view model,
 * so onCreate, restoreData, init and setAvailableData must run in that order.
 */
package com.melnetro.qbeta

import android.content.ContentValues
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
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
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.SaveData
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.util.Arrays
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

class SpecsDetailReportActivity: BaseActivity() {

    /**
     * Reloaded from Common on every creation by restoreData, so it is never carried across
     * recreation itself.
     */
    var auditData = AuditData()
    var sAuditCode = ""
    var sLogo = ""
    var sPoint = ""

    /**
     * Sorted, de-duplicated x positions for the chart; the x-axis label formatter and the limit
     * lines look values up here by index.
     */
    var alXaxis = ArrayList<Float>()
    /**
     * One bar per distinct x position; its height is how many observations had that deviation, and
     * zero for padding positions.
     */
    var entries = ArrayList<BarEntry>()
    /**
     * Gets points only at the zero position and at the plus and minus stepped SD positions; it is
     * drawn only when it holds more than two.
     */
    var entriesLineData = ArrayList<Entry>()
    private var chart: CombinedChart? = null

    /**
     * Incremented once per conforming observation during setAvailableData; the conforming
     * percentage divides it by the observation count.
     */
    var iWithinValues = 0

    /**
     * Hold the tolerances of the last matching detail parsed. The minus tolerance is kept as a
     * positive magnitude, which is why the lower limit is shown as "-fLSL" and mirrored with * -1
     * on the axis.
     */
    var fLSL = 0f
    var fUSL = 0f

    /**
     * Scoped to the activity's ViewModelStore, so auditCode and pointsId survive configuration
     * changes while the other fields are rebuilt.
     */
    val saveData: SaveData by viewModels()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_specs_detail_report)

        // Only a fresh launch reads the intent; the !! throws if either extra is missing. On
        // recreation the values come from saveData instead.
        if (savedInstanceState == null) {
            saveData.clear()
            sAuditCode = intent.getStringExtra("AuditCode")!!
            auditData = Common.getReportAuditData(context, sAuditCode)
            sPoint = intent.getStringExtra("Point")!!
            sLogo = auditData.auditDetails?.brand?.logo ?: ""
            saveData.auditCode = sAuditCode
            saveData.pointsId = sPoint
        }
        // Runs on both paths; on a fresh launch it loads the audit again from the code just
        // stored.
        restoreData()
        init()
    }
    
    /**
     * Rebuilds every field that onCreate would set, using only what saveData holds, so the screen
     * can be redrawn after process or configuration changes.
     */
    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getReportAuditData(context, sAuditCode)
        sPoint = saveData.pointsId
        sLogo = auditData.auditDetails?.brand?.logo ?: ""
    }

    /**
     * Must run after restoreData, because the header texts and setAvailableData read sAuditCode,
     * sPoint and sLogo.
     */
    private fun init() {

        findViewById<TextView>(R.id.tvAuditCode).text = sAuditCode
        findViewById<TextView>(R.id.tvPoint).text = "${getString(R.string.point)} $sPoint"

        chart = findViewById(R.id.chart)
        setAvailableData()
    }

    /**
     * Makes two passes over all samples. The first gathers rounded deviations and the last
     * matching tolerances. The second counts observations and conforming values, builds the
     * deviation list and the histogram, and then fills the texts and the chart. Any exception not
     * caught inside, including a null hit by !!, jumps to the final catch, which only logs it and
     * leaves the remaining views and chart unset.
     */
    private fun setAvailableData() {
        Common.setPicture(context, sLogo, findViewById(R.id.ivBrand), false)

        // Used as a string-to-count map: the key is a deviation formatted with "#.##", and the
        // value is how many observations produced it.
        val hmReplicaPoints = ContentValues()
        val alPoints = ArrayList<String>()
        val mMinMax = ArrayList<Float>()

        /* Specs Detail Report */
        try {

            // After the first pass these hold the last matching detail's tolerances; the SD
            // stepping below grows the step up to the larger of them.
            var mMinTol = 0f
            var mMaxTol = 0f
            var mMinText : Float
            var mMaxText : Float

            // The !! chain means that a null measurements, samples or details list throws and
            // aborts the whole report through the outer catch.
            for (sample in auditData.measurements!!.samples!!) {

                for (detail in sample.details!!) {
                    val point = detail.point!!

                    if (point.equals(sPoint, true)) {
                        mMinText = detail.tolerance!!.minus!!
                        mMaxText = detail.tolerance!!.plus!!
                        val sFindings = detail.finding!!
                        val sSpecs = detail.specs!!

                        try {
                            // Tolerances are already floats; they go through Float.toString and a
                            // US-locale parser so that "." is always read as the decimal
                            // separator.
                            mMinTol = NumberFormat.getInstance(Locale.US).parse(mMinText.toString()).toFloat()
                            mMaxTol = NumberFormat.getInstance(Locale.US).parse(mMaxText.toString()).toFloat()

                            try {
                                val df = DecimalFormat("#.###")

                                // Example: specs 10, finding 10.2 gives 0.2, which is formatted
                                // with "#.###" and stored in mMinMax.
                                val mSpecs = calculateDeviation(sSpecs.toString(), mMinTol, mMaxTol, sFindings.toString())
                                Log.e("mMinMax", df.format(mSpecs.toDouble()))

                                val sSpecs2 = df.format(mSpecs.toDouble())
                                mMinMax.add(Common.parseDecimal(sSpecs2).toFloat())
                            } catch (e: NumberFormatException) {
                                e.printStackTrace()
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                }
                mMinMax.sort()
            }

            val dFormat = DecimalFormat("#.##")
            val pointsArray = ArrayList<Double>()
            var mTotalFindings = 0f
            var iObs = 0

            // Second pass; each matching detail counts as one observation, even when its parsing
            // fails later.
            for (sample in auditData.measurements!!.samples!!) {
                for (detail in sample.details!!) {
                    val point = detail.point!!

                    if (point.equals(sPoint, true)) {
                        iObs++

                        mMinText = detail.tolerance!!.minus!!
                        mMaxText = detail.tolerance!!.plus!!
                        val sFindings = detail.finding!!
                        val sSpecs = detail.specs!!

                        // Only the matched point itself can be added here, so alPoints holds at
                        // most that one string.
                        if (!alPoints.contains(point)) {
                            alPoints.add(point)
                        }

                        try {
                            val numberFinderFl = NumberFormat.getInstance(Locale.US)
                            val numberSpecs = NumberFormat.getInstance(Locale.US)
                            val numberMinTol = NumberFormat.getInstance(Locale.US)
                            val numberMaxTol = NumberFormat.getInstance(Locale.US)
                            val numberFinder = numberFinderFl.parse(sFindings.toString())
                            val numberFSL = numberSpecs.parse(sSpecs.toString())
                            val numberMin = numberMinTol.parse(mMinText.toString())
                            val numberMax = numberMaxTol.parse(mMaxText.toString())

                            val sPlots = numberFinder.toDouble().toFloat()
                            val mFavSLS = numberFSL.toDouble().toFloat()
                            val minTol = numberMin.toDouble().toFloat()
                            val maxTol = numberMax.toDouble().toFloat()

                            mTotalFindings += sPlots

                            // Overwritten for every matching detail, so the limits shown and used
                            // for CPK are those of the last match.
                            fLSL = minTol
                            fUSL = maxTol

                            Log.e("CalculateDeviation", calculateDeviation(sSpecs.toString(), minTol, maxTol, sFindings.toString()).toString())

                            // A detail conforms when its finding is zero, equals the spec, or lies
                            // in [spec - minus, spec + plus]. Example: spec 10, minus 0.5, plus
                            // 0.3: 9.6 conforms and 10.4 does not.
                            if (sFindings == 0f || sPlots == mFavSLS) {
                                iWithinValues++
                            } else if (sPlots >= mFavSLS - minTol && sPlots <= mFavSLS + maxTol) {
                                iWithinValues++
                            }

                            // to calculate standard deviation set default value to 0 for no findings items and actual calculated deviation for positive findings items
                            val sTemp = if (sFindings == 0f) {
                                0f
                            } else {
                                // calculate deviation from findings
                                calculateDeviation(sSpecs.toString(), fLSL, fUSL, sFindings.toString())
                            }

                            val sampleStandardDeviation = sTemp.toDouble()
                            pointsArray.add(sampleStandardDeviation)

                            // Looks for an existing bucket with the same two-decimal text and adds
                            // one to its count; put then replaces the old entry. Example:
                            // deviations 0.2, 0.2 and -0.1 give {"0.2": 2, "-0.1": 1}.
                            var count = 1
                            for (pair in hmReplicaPoints.valueSet()) {
                                val key = pair.key
                                val value = pair.value.toString().toInt()

                                if (key.equals(dFormat.format(sampleStandardDeviation), true)) {
                                    count += (value)
                                    break
                                }
                            }

                            hmReplicaPoints.put(dFormat.format(sampleStandardDeviation), count)
                        } catch (e: NumberFormatException) {
                            // When a number fails to parse, the deviation is still recorded and
                            // bucketed using fLSL and fUSL from an earlier detail. Here only a
                            // zero finding counts as conforming.
                            val sTemp = if (sFindings == 0f) {
                                0f
                            } else {
                                calculateDeviation(sSpecs.toString(), fLSL, fUSL, sFindings.toString())
                            }

                            val sampleStandardDeviation = sTemp.toDouble()
                            pointsArray.add(sampleStandardDeviation)
                            if (sFindings == 0f) {
                                iWithinValues++
                            }

                            var count = 1
                            for (pair in hmReplicaPoints.valueSet()) {
                                val key = pair.key
                                val value = pair.value.toString().toInt()

                                if (key.equals(dFormat.format(sampleStandardDeviation), true)) {
                                    count += (value)
                                    break
                                }
                            }

                            hmReplicaPoints.put(dFormat.format(sampleStandardDeviation), count)
                            Log.e("NumberFormatException", e.toString())
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            val arry = DoubleArray(pointsArray.size)
            for (i in 0 until arry.size)
                arry[i] = pointsArray[i]

            val newFormat = DecimalFormat("#.##")
            // Statistics.mean divides the sum by the count; calculateSD is the population form,
            // dividing by n. An empty list makes both NaN.
            val stats = Statistics(arry)
            val sd = calculateSD(arry)

            // Float division, so zero observations gives NaN instead of throwing. Example: 9
            // conforming of 12 gives 75.
            val mConPer = (iWithinValues * 100f) / iObs

            Log.e("iTotalFindings: ", "iTotalFindings: $mTotalFindings iNoOfObs: $iObs ${stats.mean} with $iWithinValues")

            var max: Float
            var min: Float

            findViewById<TextView>(R.id.tvObs).text = iObs.toString()
            findViewById<TextView>(R.id.tvMean).text = dFormat.format(stats.mean)

            // Shows "0" when the formatted SD reads NaN, as it does for an empty list, or when the
            // SD is exactly zero.
            if (dFormat.format(sd).equals("NaN", true)) {
                findViewById<TextView>(R.id.tvSD).text = "0"
            } else {
                if ((sd.toFloat()) == 0f) {
                    findViewById<TextView>(R.id.tvSD).text = "0"
                } else {
                    findViewById<TextView>(R.id.tvSD).text = String.format("%.2f", sd)
                }
            }

            try {
                findViewById<TextView>(R.id.tvConforming).text = "${newFormat.format(mConPer)}%"
            } catch (e1: ParseException) {
                e1.printStackTrace()
            }

            // Upper capability is (USL - mean) / 3sd. The lower one adds fLSL to the mean, because
            // fLSL is a positive magnitude. Example: mean 0.1, limits 0.5 and 0.5, sd 0.1 gives
            // 1.33 and 2.0, and 1.33 is shown.
            val mCPK = ((fUSL - stats.mean) / (3 * sd))
            val mCPL = ((stats.mean - -1 * fLSL) / (3 * sd))
            var mCPUp: Double
            var mCPLeft: Double

            // With a zero SD the ratios become infinite and are replaced by 0. A zero numerator
            // over zero gives NaN instead, which the text checks below catch.
            if (mCPK.isInfinite()) {
                mCPUp = 0.0
            } else {
                mCPUp = mCPK
            }
            if (mCPL.isInfinite()) {
                mCPLeft = 0.0
            } else {
                mCPLeft = mCPL
            }

            // Shows the smaller of the two. Any comparison with NaN is false, so a NaN upper value
            // falls through to the lower branch.
            if (mCPUp < mCPLeft) {
                if (dFormat.format(mCPUp).equals("NaN", true)) {
                    findViewById<TextView>(R.id.tvCPK).text = "0"
                } else {
                    findViewById<TextView>(R.id.tvCPK).text = dFormat.format(mCPUp)
                }
            } else {
                if (dFormat.format(mCPLeft).equals("NaN", true)) {
                    findViewById<TextView>(R.id.tvCPK).text = "0"
                } else {
                    findViewById<TextView>(R.id.tvCPK).text = dFormat.format(mCPLeft)
                }
            }

            findViewById<TextView>(R.id.tvLSL).text = "-$fLSL"
            // Avoids showing "-0.0" when there is no lower tolerance.
            if (fLSL == 0f) {
                findViewById<TextView>(R.id.tvLSL).text = "0"
            }

            findViewById<TextView>(R.id.tvUSL).text = fUSL.toString()
            if (fUSL == 0f) {
                findViewById<TextView>(R.id.tvUSL).text = "0"
            }

            // Bar points for the x axis
            val arraySt = ArrayList<Custom>()

            try {
                var key: String
                var value: Int?

                // Loop to set the stats bar showing in the graphs
                for (pair in hmReplicaPoints.valueSet()) {
                    key = pair.key
                    value = pair.value.toString().toInt()

                    val key1 = Common.parseDecimal(key).toString()
                    val value1 = value.toString()

                    arraySt.add(Custom(key1, value1))

                    val dMax = Common.parseDecimal(key).toFloat()

                    alXaxis.add(dMax)
                    alXaxis.add(dMax * -1)

                    Log.e("Points", "$key $value")
                }

                alXaxis.add(fUSL)
                alXaxis.add(fLSL)
                alXaxis.add(fUSL * -1)
                alXaxis.add((fLSL * -1))

                alXaxis.add(Common.parseDecimal("0").toFloat())

                var sdPoints = String.format("%.2f", sd)
                var dSD = Common.parseDecimal(sdPoints).toFloat()

                // Grow the SD step until it reaches the larger tolerance
                if (dSD > 0f) {
                    max = if (mMinTol > mMaxTol) mMinTol else mMaxTol
                    min = dSD

                    if (min < max) {
                        while (min < max) {
                            min += dSD
                            dSD = min
                        }
                    }
                }

                alXaxis.add(dSD * -1)
                alXaxis.add(dSD)

                // Remove duplicate alXaxis points
                val noDupliY = HashSet(alXaxis)
                alXaxis.clear()
                alXaxis.addAll(noDupliY)

                // Mirroring zero yields -0.0, which Float.equals treats as distinct from 0.0, so
                // the set kept both. remove(-0f) deletes that -0.0 and leaves 0.0 in place.
                for (i in 0 until alXaxis.size) {
                    alXaxis.remove(-0f)
                }
                alXaxis.sort()

                // min and max become the first and last sorted values; with an empty list both
                // stay 0.
                max = 0f
                min = 0f
                for (i in 0 until alXaxis.size) {
                    min = alXaxis[0]
                    max = alXaxis[alXaxis.size - 1]
                }

                // Float sorting places NaN last, so a NaN that reached the list shows up as max
                // and is replaced by the mirrored min.
                if (max.toString().equals("NaN", true)) {
                    max = min * -1
                }
                if (min.toString().equals("NaN", true)) {
                    min = max * -1
                }
                Log.e("MaxMin", "$max $min")

                // Adds one unit of padding on each side so the outer bars do not sit on the chart
                // edges.
                alXaxis.add(min - 1)
                alXaxis.add(max + 1)

                alXaxis.sort()

                for (i in 0 until alXaxis.size) {
                    val tempFloat = alXaxis[i]
                    if (tempFloat.isNaN()) {
                        alXaxis.removeAt(i)
                    }
                }

                for (i in 0 until alXaxis.size) {
                    Log.e("alXAxis", alXaxis[i].toString())
                }

                // Every axis position becomes a zero-height bar candidate, so the bar index lines
                // up with a labelled x position.
                for (i in 0 until alXaxis.size) {
                    val tempStr = alXaxis[i].toString()
                    arraySt.add(Custom(tempStr, "0"))
                }

                // The sort is stable and histogram entries were added first. When a counted entry
                // and a zero entry have equal text, the counted one therefore comes first and
                // survives the de-duplication below.
                arraySt.sortWith { p0, p1 -> p0.item1.toFloat().compareTo(p1.item1.toFloat()) }
                val noRepeat = ArrayList<Custom>()

                // Keeps the first entry for each x text and skips any later entry with the same
                // text.
                loop@ for (s in arraySt) {
                    for (element in noRepeat) {
                        if ((element.item1 == s.item1) || (element == s)) {
                            continue@loop
                        }
                    }
                    noRepeat.add(s)
                }

                val tempBY = -dSD

                // Bar x is the list index, not the deviation value. The line gets height sd at the
                // "0.0" position and 0 at the ±dSD positions, and the cubic mode smooths them into
                // a curve.
                for (i in 0 until noRepeat.size) {
                    entries.add(BarEntry(i.toFloat(), (noRepeat[i].item2.toFloat())))
                    if (noRepeat[i].item1.equals("0.0", true)) {
                        if (dSD > 0f) {
                            entriesLineData.add(Entry(i.toFloat(), (sd.toFloat())))
                        }
                    } else if (noRepeat[i].item1.equals(dSD.toString(), true)) {
                        if (dSD > 0f) {
                            entriesLineData.add(Entry(i.toFloat(), 0f))
                        }
                    }else if (noRepeat[i].item1.equals(tempBY.toString(), true)) {
                        if (dSD > 0f) {
                            entriesLineData.add(Entry(i.toFloat(), 0f))
                        }
                    }

                    Log.e("noRepeat", noRepeat[i].item1 + " item2: " + noRepeat[i].item2.toInt())
                }
            } catch (e1: ParseException) {
                e1.printStackTrace()
            }

            // Touch is disabled, so the chart is display-only even though scaling is enabled.
            chart!!.isTouchEnabled = false
            chart!!.dragDecelerationFrictionCoef = 0.9f
            chart!!.isDragEnabled = false
            chart!!.isScaleEnabled = true
            chart!!.setDrawGridBackground(true)
            chart!!.isHighlightPerDragEnabled = true
            chart!!.description.isEnabled = false
            chart!!.setDrawGridBackground(true)
            chart!!.setGridBackgroundColor(getColor(R.color.statsGraphColor))
            chart!!.setExtraOffsets(0f, 0f, 0f, 5f)
            chart!!.setDrawBorders(true)
            chart!!.borderColor = Color.parseColor("#B1B1B1")
            chart!!.borderWidth = 2f

            val orders = arrayOf(
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
            )

            chart!!.drawOrder = orders
            val l1 = chart!!.legend
            l1.isEnabled = false

            chart!!.axisRight.isEnabled = false

            // Limit lines are placed by index in alXaxis. findIndex uses exact float equality and
            // returns 0 when a value is absent.
            val minObject = (fLSL * -1)
            val minIndex = findIndex(alXaxis, minObject)
            val maxIndex = findIndex(alXaxis, fUSL)
            val zeroIndex = findIndex(alXaxis, "0".toFloat())

            val yAxis = chart!!.axisLeft
            yAxis.setDrawGridLines(true)
            yAxis.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
            yAxis.setGranularityEnabled(true)
            yAxis.granularity = 1f
            yAxis.textSize = 8f
            yAxis.axisMinimum = 0f
            yAxis.textColor = getColor(R.color.tabColor)
            yAxis.setDrawLimitLinesBehindData(false)

            // Bar heights are counts; labels show them as a whole-number percentage of
            // observations. Example: 3 of 12 shows "25%".
            yAxis.valueFormatter = IAxisValueFormatter { value, _ ->
                var _v = String.format("%.0f",(value*100)/iObs)
                _v = _v.toInt().toString()
                _v += "%"
                _v
            }

            val ll1 = LimitLine(minIndex.toFloat(), "")

            ll1.lineWidth = 2f
            ll1.enableDashedLine(15f, 15f, 0f)
            ll1.lineColor =  Color.rgb(190, 75, 61)

            val ll2 = LimitLine(zeroIndex.toFloat(), "")
            ll2.lineWidth = 2f
            ll2.enableDashedLine(15f, 15f, 0f)
            ll2.lineColor = getColor(R.color.tabColor)

            val ll3 = LimitLine(maxIndex.toFloat(), "")
            ll3.lineWidth = 2f
            ll3.enableDashedLine(15f, 15f, 0f)
            ll3.lineColor = Color.rgb(49, 134, 96)

            val xAxis = chart!!.xAxis
            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.textSize = 8f

            // Both tolerances zero shows only the zero line; no lower but a positive upper
            // tolerance shows zero and upper; anything else shows all three.
            if (fUSL == 0f && fLSL == 0f) {
                xAxis.addLimitLine(ll2)
            }
            else if (fLSL == 0f && fUSL > 0f) {
                xAxis.addLimitLine(ll2)
                xAxis.addLimitLine(ll3)
            }
            else {
                xAxis.addLimitLine(ll1)
                xAxis.addLimitLine(ll2)
                xAxis.addLimitLine(ll3)
            }

            xAxis.textColor = getColor(R.color.tabColor)
            xAxis.setDrawAxisLine(true)
            xAxis.setDrawGridLines(true)
            xAxis.centerAxisLabels = false
            xAxis.labelRotationAngle = -90f
            xAxis.setDrawLabels(true)
            xAxis.granularity = 1f
            xAxis.setGranularityEnabled(true)
            xAxis.labelCount = alXaxis.size
            xAxis.setDrawLimitLinesBehindData(false)
            // Maps a bar index back to its x value; an index outside alXaxis would throw.
            xAxis.valueFormatter = IAxisValueFormatter { value, _ ->
                val index = value.toInt()
                alXaxis[index].toString()
            }

            val data = CombinedData()

            // Requires the zero point plus both ±dSD points before a line is added.
            if (entriesLineData.size > 2) {
                data.setData(generateLineData())
            }

            data.setData(generateBarData())
            chart!!.data = data
            chart!!.invalidate()

            val nestedScrollView = findViewById<View>(R.id.nestedScrollView)
            nestedScrollView.parent.requestChildFocus(nestedScrollView, nestedScrollView)

        } catch (e: Exception) {
            Log.e("App", e.toString())
        }
    }

    /**
     * Returns the first index whose value equals the target exactly; 0 means either a match at the
     * start or no match at all.
     */
    fun findIndex(array: ArrayList<Float>, value: Float): Int {
        for (i in array.indices) {
            if (array[i] == value) {
                return i
            }
        }
        return 0
    }

    /**
     * Population standard deviation, dividing by n. Example: [0, 0.2] has mean 0.1 and squared
     * deviations summing to 0.02; 0.02 / 2 = 0.01, whose root is 0.1. An empty array gives NaN.
     */
    fun calculateSD(numArray: DoubleArray): Double {
        var sum = 0.0
        var standardDeviation = 0.0
        val length = numArray.size
        for (num in numArray) {
            sum += num
        }
        val mean = sum / length
        for (num in numArray) {
            standardDeviation += (num - mean).pow(2.0)
        }
        return sqrt(standardDeviation / length)
    }

    // Calculates the deviation between the specs and the findings of a sample.
    // Specs may be a plain value, a fraction ("1/2") or a mixed fraction ("12 1/2").
    fun calculateDeviation(sSpecs: String, fMinusTolerance: Float, fPlusTolerance: Float, sFindings: String): Float {

        // Returns findings minus spec, rounded to three decimals, or 0 when the findings are blank
        // or equal to the spec, or when the spec cannot be parsed. Both the in-tolerance and
        // out-of-tolerance branches compute the same value, so the tolerances do not change the
        // result.
        var deviation = 0f
        var favSLS: Float

        try {
            // Blank or non-numeric findings become 0 instead of failing.
            favSLS = if(!sFindings.equals("",true)) {
                sFindings.toFloat()
            } else {
                0f
            }
        } catch (e: Exception) {
            e.printStackTrace()
            favSLS = 0f
        }

        // Var to figure out if any exception occured or not
        var m = 1
        var numbervalue = 0f

        try {
            // Example: "1/2" gives 0.5 and "12 1/2" gives 12.5. With two spaces, as in "12  1/2",
            // the second part is empty, indexing throws, m stays 1 and the result is 0.
            numbervalue = if (sSpecs.contains("/")) {
                if (sSpecs.contains(" ")) {
                    // Splitting the actual specs for calculation
                    val splitSpecs = sSpecs.split(" ").toTypedArray()

                    // Splitting "/" of last part of specs
                    val dividedSpecs = splitSpecs[1].split("/").toTypedArray()

                    // Trimming white spaces of left and right side
                    val totalOfTheSpecs = splitSpecs[0].trim { it <= ' ' }
                    val dividedWholeSpecs = dividedSpecs[0].trim { it <= ' ' }
                    val specsLowerPart = dividedSpecs[1].trim { it <= ' ' }

                    // Converting the above words into floats for calculation purpose
                    totalOfTheSpecs.toFloat() + (dividedWholeSpecs.toFloat() / specsLowerPart.toFloat())
                } else {
                    // Splitting the special charachters of the string
                    val splitSpecs = sSpecs.split("/").toTypedArray()
                    val totalOfTheSpecs = splitSpecs[0].trim { it <= ' ' }
                    val specsLowerPart = splitSpecs[1].trim { it <= ' ' }

                    totalOfTheSpecs.toFloat() / specsLowerPart.toFloat()
                }
            } else {
                // If special characters are not present, use the plain value
                sSpecs.toFloat()
            }
            m = 0
        } catch (e: Exception) {
        }
        if (m == 0) {
            try {
                // Example: spec 12.5, finding 12.3 gives -0.2; a finding of exactly 12.5 leaves
                // deviation at 0.
                if (sFindings.trim { it <= ' ' }.isNotEmpty() && favSLS != numbervalue) {

                    // If the actual findings data is between min and max tolerance
                    if (favSLS >= numbervalue - fMinusTolerance && favSLS <= numbervalue + fPlusTolerance) {
                        if (favSLS < numbervalue) {
                            val df = DecimalFormat("#.###")
                            // Rounds through text so the returned float matches the three-decimal
                            // value shown elsewhere.
                            deviation = Common.parseDecimal(df.format((favSLS - numbervalue).toDouble())).toFloat()
                        } else if (favSLS > numbervalue) {
                            val df = DecimalFormat("#.###")
                            deviation = Common.parseDecimal(df.format((favSLS - numbervalue).toDouble())).toFloat()
                        }
                    } else {

                        if (favSLS < numbervalue) {
                            val df = DecimalFormat("#.###")
                            deviation = Common.parseDecimal(df.format((favSLS - numbervalue).toDouble())).toFloat()
                        } else if (favSLS > numbervalue) {
                            val df = DecimalFormat("#.###")
                            deviation = Common.parseDecimal(df.format((favSLS - numbervalue).toDouble())).toFloat()
                        }
                    }
                }
            } catch (e: ParseException) {
            }
        }

        return deviation
    }

/**
 * Wraps entriesLineData in one smooth green line with no circles or value labels; it is called
 * only when that list has more than two points.
 */
private fun generateLineData(): LineData {

    val d = LineData()

    val entryData = entriesLineData
    val set = LineDataSet(entryData, "Line DataSet")
    set.color = getColor(R.color.colorGreen)
    set.lineWidth = 1.5f
    set.circleRadius = 0f
    set.setDrawCircleHole(false)
    set.setDrawCircles(false)
    set.mode = LineDataSet.Mode.CUBIC_BEZIER
    set.setDrawValues(false)
    set.valueTextSize = 10f
    set.valueTextColor = Color.rgb(240, 238, 70)
    d.addDataSet(set)

    return d
}

/**
 * One yellow bar per entry, 0.2 x units wide. Colour 0 is fully transparent, so bar values and
 * highlights are not visible.
 */
private fun generateBarData(): BarData {

    val d = BarData()

    val set = BarDataSet(entries, "Bar DataSet")
    set.color = Color.rgb(251, 212, 0)
    set.valueTextColor = 0
    set.highLightColor = 0
    d.barWidth = 0.2f
    d.addDataSet(set)
    set.axisDependency = YAxis.AxisDependency.LEFT

    return d
}

/**
 * Keeps a reference to the given array rather than a copy; median sorts that array in place. Mean
 * divides by size and variance by size - 1, so an empty array gives NaN. Only mean is read here.
 */
class Statistics(_data: DoubleArray) {
    var data: DoubleArray
    var size: Int = 0

    val mean: Double
        get() {
            var sum = 0.0
            for (a in data) sum += a
            return sum / size
        }

    val variance: Double
        get() {
            val mean = mean
            var temp = 0.0
            for (a in data) temp += (a - mean) * (a - mean)
            return temp / (size - 1)
        }

    val stdDev: Double
        get() = sqrt(variance)

    fun median(): Double {
        Arrays.sort(data)
        return if (data.size % 2 == 0) ((data[data.size / 2] + data[data.size / 2 - 1]) / 2) else data[data.size / 2]
    }

    init {
        data = _data
        size = _data.size
    }
}

/**
 * An x-position text paired with a bar-height text. equals and hashCode cover both fields, so two
 * entries match only when position and count are both the same.
 */
class Custom(val item1: String, val item2: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Custom

        if (item1 != other.item1) return false
        return item2 == other.item2
    }

    override fun hashCode(): Int {
        var result = item1.hashCode()
        result = 31 * result + item2.hashCode()
        return result
    }
}

}
