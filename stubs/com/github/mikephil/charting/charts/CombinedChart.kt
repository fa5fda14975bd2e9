// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.CombinedData

/** Draws the bar data and the line data of a CombinedData on the same axes. */
class CombinedChart @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : BarLineChartBase<CombinedData>(context, attrs, defStyle) {

    /**
     * Only bar and line here; the library's enum also has bubble, candle and scatter.
     */
    enum class DrawOrder { BAR, LINE }

    /** Kinds of data in the order they are drawn, later ones on top. */
    var drawOrder = arrayOf(DrawOrder.BAR, DrawOrder.LINE)

    override fun orderedGroups(data: CombinedData): List<ChartData<*>> =
        drawOrder.mapNotNull { if (it == DrawOrder.BAR) data.barData else data.lineData }
}
