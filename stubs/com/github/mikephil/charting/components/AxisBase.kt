// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.utils.Utils
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/** Range, labels, grid and limit lines of a chart axis. */
abstract class AxisBase : ComponentBase() {
    var valueFormatter: IAxisValueFormatter? = null

    /** Label text size in dp, kept between 6 and 24. */
    var textSize = Utils.dp(10f)
        set(value) { field = Utils.dp(value.coerceIn(6f, 24f)) }

    @set:JvmName("setTextColorValue")
    var textColor = Color.BLACK
    fun setTextColor(color: Int) { textColor = color }

    /** Smallest step between two labels; setting it also turns the granularity on. */
    var granularity = 1f
        set(value) {
            field = value
            isGranularityEnabled = true
        }

    @set:JvmName("setGranularityEnabledValue")
    var isGranularityEnabled = false
    fun setGranularityEnabled(enabled: Boolean) { isGranularityEnabled = enabled }

    /** Wanted number of labels, kept between 2 and 25; setting it this way does not force it. */
    @set:JvmName("setLabelCountValue")
    var labelCount = 6
        set(value) {
            field = value.coerceIn(2, 25)
            mForceLabels = false
        }
    fun setLabelCount(count: Int) { labelCount = count }
    fun setLabelCount(count: Int, force: Boolean) {
        labelCount = count
        mForceLabels = force
    }

    @set:JvmName("setCenterAxisLabelsValue")
    var centerAxisLabels = false
    fun setCenterAxisLabels(enabled: Boolean) { centerAxisLabels = enabled }

    /** Setting a bound fixes it; otherwise it follows the data. */
    var axisMinimum: Float
        get() = mAxisMinimum
        set(value) {
            mCustomAxisMin = true
            mAxisMinimum = value
        }
    var axisMaximum: Float
        get() = mAxisMaximum
        set(value) {
            mCustomAxisMax = true
            mAxisMaximum = value
        }

    fun setDrawGridLines(enabled: Boolean) { mDrawGridLines = enabled }
    fun setDrawAxisLine(enabled: Boolean) { mDrawAxisLine = enabled }
    fun setDrawLabels(enabled: Boolean) { mDrawLabels = enabled }
    fun addLimitLine(l: LimitLine) { mLimitLines.add(l) }
    fun setDrawLimitLinesBehindData(enabled: Boolean) { mDrawLimitLinesBehindData = enabled }

    internal var mForceLabels = false
    internal var mDrawGridLines = true
    internal var mDrawAxisLine = true
    internal var mDrawLabels = true
    internal var mDrawLimitLinesBehindData = false
    internal val mLimitLines = ArrayList<LimitLine>()
    internal var mAxisMinimum = 0f
    internal var mAxisMaximum = 0f
    internal var mCustomAxisMin = false
    internal var mCustomAxisMax = false
    /**
     * These colours are fixed here; the library's axis lets setGridColor and setAxisLineColor
     * change them.
     */
    internal val gridColor = Color.GRAY
    internal val axisLineColor = Color.GRAY
    internal val xOffset = Utils.dp(5f)
    internal var yOffset = Utils.dp(5f)

    /** Label values (where grid lines go), where they are drawn, and their default decimals. */
    internal var mEntries = FloatArray(0)
    internal var mLabelPositions = FloatArray(0)
    internal var mDecimals = 0

    internal open fun calculate(dataMin: Float, dataMax: Float) {
        var min = if (mCustomAxisMin) mAxisMinimum else dataMin
        var max = if (mCustomAxisMax) mAxisMaximum else dataMax
        if (abs(max - min) == 0f) {
            max += 1f
            min -= 1f
        }
        mAxisMinimum = min
        mAxisMaximum = max
    }

    /** Chooses "round" label values between min and max, as the library does. */
    internal fun computeAxisValues(min: Float, max: Float) {
        val range = abs(max - min).toDouble()
        if (range <= 0.0 || range.isInfinite() || range.isNaN()) {
            mEntries = FloatArray(0)
            mLabelPositions = mEntries
            return
        }
        var interval = Utils.roundToNextSignificant(range / labelCount).toDouble()
        if (isGranularityEnabled && interval < granularity) interval = granularity.toDouble()
        val magnitude = Utils.roundToNextSignificant(10.0.pow(floor(log10(interval)))).toDouble()
        if ((interval / magnitude).toInt() > 5) interval = floor(10 * magnitude)
        val values = ArrayList<Float>()
        if (mForceLabels) {
            interval = range / (labelCount - 1)
            var v = min.toDouble()
            repeat(labelCount) {
                values.add(v.toFloat())
                v += interval
            }
        } else if (interval > 0.0) {
            var first = ceil(min / interval) * interval
            if (centerAxisLabels) first -= interval
            val last = Math.nextUp(floor(max / interval) * interval)
            var f = first
            while (f <= last) {
                values.add(if (f == 0.0) 0f else f.toFloat())
                f += interval
            }
        }
        mDecimals = if (interval < 1) ceil(-log10(interval)).toInt() else 0
        mEntries = values.toFloatArray()
        val offset = (interval / 2).toFloat()
        mLabelPositions = if (centerAxisLabels) FloatArray(mEntries.size) { mEntries[it] + offset } else mEntries
    }

    internal fun formattedLabel(value: Float): String =
        valueFormatter?.getFormattedValue(value, this) ?: Utils.format(value, mDecimals)
}
