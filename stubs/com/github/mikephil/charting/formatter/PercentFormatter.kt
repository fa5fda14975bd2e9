// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.formatter

import java.text.DecimalFormat

/** Formats a drawn value as a percentage with one decimal, e.g. "37.5 %". */
class PercentFormatter {
    private val format = DecimalFormat("###,###,##0.0")

    internal fun getFormattedValue(value: Float): String = format.format(value.toDouble()) + " %"
}
