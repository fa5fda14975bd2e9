// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.utils

import android.graphics.Color

object ColorTemplate {
    @JvmStatic
    fun getHoloBlue(): Int = Color.rgb(51, 181, 229)
}
