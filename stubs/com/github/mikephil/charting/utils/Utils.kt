// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.utils

import android.content.res.Resources
import android.graphics.Paint
import android.graphics.Rect
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round

internal object Utils {
    fun dp(value: Float): Float = value * Resources.getSystem().displayMetrics.density

    fun roundToNextSignificant(number: Double): Float {
        if (number.isInfinite() || number.isNaN() || number == 0.0) return 0f
        val d = ceil(log10(abs(number)))
        val magnitude = 10.0.pow(1 - d)
        return (round(number * magnitude) / magnitude).toFloat()
    }

    /** Decimal digits the default value formatter uses for values of this size. */
    fun decimals(number: Float): Int {
        val i = roundToNextSignificant(number.toDouble())
        if (i.isInfinite() || i == 0f) return 0
        return ceil(-log10(i.toDouble())).toInt() + 2
    }

    fun format(value: Float, digits: Int): String =
        DecimalFormat("###,###,###,##0" + if (digits > 0) "." + "0".repeat(digits) else "").format(value.toDouble())

    fun textHeight(paint: Paint, text: String): Int {
        val r = Rect()
        paint.getTextBounds(text, 0, text.length, r)
        return r.height()
    }
}
