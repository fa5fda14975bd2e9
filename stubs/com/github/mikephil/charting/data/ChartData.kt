// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.formatter.PercentFormatter

/** The data sets of a chart; the value text settings apply to the sets already added. */
abstract class ChartData<T : DataSet<out Entry>> {
    internal val mDataSets = ArrayList<T>()

    /** Whether taps may select entries of this data. */
    var isHighlightEnabled = true

    fun addDataSet(d: T) { mDataSets.add(d) }
    fun setValueTextColor(color: Int) { for (s in sets) s.valueTextColor = color }
    fun setValueTextSize(size: Float) { for (s in sets) s.valueTextSize = size }
    fun setValueFormatter(f: PercentFormatter) { for (s in sets) s.valueFormatter = f }
    fun setDrawValues(enabled: Boolean) { for (s in sets) s.setDrawValues(enabled) }

    /** The data objects a highlight's dataIndex refers to: this one, or a combined chart's parts. */
    internal open val groups: List<ChartData<*>> get() = listOf(this)
    internal open val sets: List<DataSet<out Entry>> get() = mDataSets

    internal val entryCount: Int get() = sets.sumOf { it.values.size }
    internal val yMin: Float get() = sets.fold(Float.MAX_VALUE) { m, s -> minOf(m, s.yMin) }
    internal val yMax: Float get() = sets.fold(-Float.MAX_VALUE) { m, s -> maxOf(m, s.yMax) }
    internal val xMin: Float get() = sets.fold(Float.MAX_VALUE) { m, s -> minOf(m, s.xMin) }
    internal val xMax: Float get() = sets.fold(-Float.MAX_VALUE) { m, s -> maxOf(m, s.xMax) }

    /** Range of the sets drawn against that axis, or of all sets when none is. */
    internal fun yMin(dependency: YAxis.AxisDependency): Float =
        sets.filter { it.axisDependency == dependency }.ifEmpty { sets }.fold(Float.MAX_VALUE) { m, s -> minOf(m, s.yMin) }
    internal fun yMax(dependency: YAxis.AxisDependency): Float =
        sets.filter { it.axisDependency == dependency }.ifEmpty { sets }.fold(-Float.MAX_VALUE) { m, s -> maxOf(m, s.yMax) }
}
