// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Utils

/** Entries with their colours and value text; the list given is kept, not copied. */
abstract class DataSet<E : Entry>(internal val values: List<E>, internal val label: String) {
    /** Colours used in turn for the entries (one colour: the line or bar colour). */
    @set:JvmName("setColorsValue")
    var colors: List<Int> = mutableListOf(Color.rgb(140, 234, 255))
    fun setColors(colors: List<Int>) { this.colors = colors }

    @set:JvmName("setColorValue")
    var color: Int
        get() = colors[0]
        set(value) { colors = mutableListOf(value) }
    fun setColor(color: Int) { this.color = color }

    @set:JvmName("setValueTextColorValue")
    var valueTextColor = Color.BLACK
    fun setValueTextColor(color: Int) { valueTextColor = color }

    /** Size in dp. */
    var valueTextSize = Utils.dp(17f)
        set(value) { field = Utils.dp(value) }

    /** Icon settings are kept only: no entry in this app carries an icon. */
    @set:JvmName("setIconsOffsetValue")
    var iconsOffset = MPPointF(0f, 0f)
    fun setIconsOffset(offset: MPPointF) { iconsOffset = offset }
    fun setDrawIcons(enabled: Boolean) { mDrawIcons = enabled }

    var axisDependency = YAxis.AxisDependency.LEFT

    fun setDrawValues(enabled: Boolean) { mDrawValues = enabled }

    internal var mDrawValues = true
    internal var mDrawIcons = true
    internal var valueFormatter: PercentFormatter? = null

    internal fun colorAt(index: Int): Int = colors[index % colors.size]
    internal val yMin: Float get() = values.minOfOrNull { it.y } ?: Float.MAX_VALUE
    internal val yMax: Float get() = values.maxOfOrNull { it.y } ?: -Float.MAX_VALUE
    internal val xMin: Float get() = values.minOfOrNull { it.x } ?: Float.MAX_VALUE
    internal val xMax: Float get() = values.maxOfOrNull { it.x } ?: -Float.MAX_VALUE
}
