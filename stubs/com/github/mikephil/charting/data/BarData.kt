// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.data

class BarData : ChartData<BarDataSet>() {
    /** Bar width in x units. */
    @set:JvmName("setBarWidthValue")
    var barWidth = 0.85f
    fun setBarWidth(width: Float) { barWidth = width }
}
