// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.data

/** Line data and bar data drawn on the same axes. */
class CombinedData : ChartData<DataSet<out Entry>>() {
    internal var lineData: LineData? = null
    internal var barData: BarData? = null

    fun setData(data: LineData) { lineData = data }
    fun setData(data: BarData) { barData = data }

    override val groups: List<ChartData<*>> get() = listOfNotNull(lineData, barData)
    override val sets: List<DataSet<out Entry>> get() = groups.flatMap { it.sets }
}
