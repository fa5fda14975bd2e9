// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.utils.Utils

class PieDataSet(values: List<PieEntry>, label: String) : DataSet<PieEntry>(values, label) {
    enum class ValuePosition { INSIDE_SLICE, OUTSIDE_SLICE }

    /** Gap between slices in dp, kept between 0 and 20. */
    @set:JvmName("setSliceSpaceValue")
    var sliceSpace = 0f
        set(value) { field = Utils.dp(value.coerceIn(0f, 20f)) }
    fun setSliceSpace(space: Float) { sliceSpace = space }

    /** How far (dp) a selected slice stands out; the pie is made that much smaller to leave room. */
    @set:JvmName("setSelectionShiftValue")
    var selectionShift = Utils.dp(18f)
        set(value) { field = Utils.dp(value) }
    fun setSelectionShift(shift: Float) { selectionShift = shift }

    /** Where the line to an outside label starts, in percent of the slice's depth. */
    @set:JvmName("setValueLinePart1OffsetPercentageValue")
    var valueLinePart1OffsetPercentage = 75f
    fun setValueLinePart1OffsetPercentage(percent: Float) { valueLinePart1OffsetPercentage = percent }

    @set:JvmName("setValueLinePart1LengthValue")
    var valueLinePart1Length = 0.3f
    fun setValueLinePart1Length(length: Float) { valueLinePart1Length = length }

    @set:JvmName("setValueLinePart2LengthValue")
    var valueLinePart2Length = 0.4f
    fun setValueLinePart2Length(length: Float) { valueLinePart2Length = length }

    @set:JvmName("setValueLineColorValue")
    var valueLineColor = Color.BLACK
    fun setValueLineColor(color: Int) { valueLineColor = color }

    /** Where the entry labels (x) and the values (y) are drawn. */
    var xValuePosition = ValuePosition.INSIDE_SLICE
    var yValuePosition = ValuePosition.INSIDE_SLICE

    internal val valueLineWidth = Utils.dp(1f)
}
