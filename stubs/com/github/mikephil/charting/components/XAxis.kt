// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.utils.Utils

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP

    @set:JvmName("setLabelRotationAngleValue")
    var labelRotationAngle = 0f
    fun setLabelRotationAngle(angle: Float) { labelRotationAngle = angle }

    init {
        yOffset = Utils.dp(4f)
    }
}
