// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.components

import kotlin.math.abs

class YAxis(internal val axisDependency: AxisDependency) : AxisBase() {
    enum class AxisDependency { LEFT, RIGHT }

    /** Labels are drawn outside the chart area, the library's default. */
    enum class YAxisLabelPosition { OUTSIDE_CHART }

    @set:JvmName("setPositionValue")
    var position = YAxisLabelPosition.OUTSIDE_CHART
    fun setPosition(pos: YAxisLabelPosition) { position = pos }

    /** Adds 10 % of the data range above and below, unless that bound is fixed. */
    override fun calculate(dataMin: Float, dataMax: Float) {
        var min = dataMin
        var max = dataMax
        val range = abs(max - min)
        if (range == 0f) {
            max += 1f
            min -= 1f
        }
        val space = range / 100f * 10f
        mAxisMinimum = if (mCustomAxisMin) mAxisMinimum else min - space
        mAxisMaximum = if (mCustomAxisMax) mAxisMaximum else max + space
    }
}
