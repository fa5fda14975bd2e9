// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.Utils

class LineDataSet(values: List<Entry>, label: String) : DataSet<Entry>(values, label), ILineDataSet {
    enum class Mode { LINEAR, CUBIC_BEZIER }

    var mode = Mode.LINEAR

    /** Width in dp, kept between 0.2 and 10. */
    var lineWidth = Utils.dp(2.5f)
        set(value) { field = Utils.dp(value.coerceIn(0.2f, 10f)) }

    /** Radius in dp; values below 1 are ignored, as in the library. */
    var circleRadius = Utils.dp(8f)
        set(value) { if (value >= 1f) field = Utils.dp(value) }

    /** Radius in dp; values below 0.5 are ignored, as in the library. */
    var circleHoleRadius = Utils.dp(4f)
        set(value) { if (value >= 0.5f) field = Utils.dp(value) }

    /** One colour for every circle. */
    @set:JvmName("setCircleColorValue")
    var circleColor: Int
        get() = mCircleColors[0]
        set(value) { mCircleColors = mutableListOf(value) }
    fun setCircleColor(color: Int) { circleColor = color }
    /** Colours used in turn for the circles; the list given is kept, not copied. */
    fun setCircleColors(colors: List<Int>) { mCircleColors = colors }
    fun resetCircleColors() { mCircleColors = ArrayList() }

    @set:JvmName("setCircleColorHoleValue")
    var circleColorHole = Color.WHITE
    fun setCircleColorHole(color: Int) { circleColorHole = color }

    fun setDrawCircles(enabled: Boolean) { mDrawCircles = enabled }
    fun setDrawCircleHole(enabled: Boolean) { mDrawCircleHole = enabled }
    fun setDrawFilled(enabled: Boolean) { mDrawFilled = enabled }

    /** Fills the area under the line when set; otherwise a plain colour with fillAlpha is used. */
    var fillDrawable: Drawable? = null
    var fillAlpha = 85

    internal var mCircleColors: List<Int> = mutableListOf(Color.rgb(140, 234, 255))
    internal var mDrawCircles = true
    internal var mDrawCircleHole = true
    internal var mDrawFilled = false
    internal val fillColor = Color.rgb(140, 234, 255)
    internal val highLightColor = Color.rgb(255, 187, 115)
    internal val highlightLineWidth = Utils.dp(0.5f)
    internal val cubicIntensity = 0.2f
}
