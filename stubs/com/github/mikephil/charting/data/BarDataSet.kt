// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.data

import android.graphics.Color

class BarDataSet(values: List<BarEntry>, label: String) : DataSet<BarEntry>(values, label) {
    /** Colour laid (at alpha 120) over a selected bar. */
    var highLightColor = Color.rgb(255, 187, 115)

    internal val highLightAlpha = 120
}
