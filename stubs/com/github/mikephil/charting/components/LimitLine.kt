// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.components

import android.graphics.Color
import android.graphics.DashPathEffect
import com.github.mikephil.charting.utils.Utils

/** A line across the chart at a value of its axis, with an optional label. */
class LimitLine(internal val limit: Float, internal val label: String) {
    /** Width in dp, kept between 0.2 and 12. */
    var lineWidth = Utils.dp(2f)
        set(value) { field = Utils.dp(value.coerceIn(0.2f, 12f)) }
    var lineColor = Color.rgb(237, 91, 91)
    internal var dashPathEffect: DashPathEffect? = null

    fun enableDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {
        dashPathEffect = DashPathEffect(floatArrayOf(lineLength, spaceLength), phase)
    }
}
