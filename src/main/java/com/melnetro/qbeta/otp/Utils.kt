/*
 * Converts dp and sp sizes into whole pixels using the context's display metrics. Each unit has an
 * Int and a Float overload that do the same math.
 */
package com.melnetro.qbeta.otp

import android.content.Context
import android.util.TypedValue

object Utils {
    internal fun getPixels(context: Context, valueInDp: Int): Int {
        val metrics = context.resources.displayMetrics
        // applyDimension multiplies by the display density, then toInt truncates toward zero: at
        // density 2.625, 10 dp gives 26.25 and returns 26.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            valueInDp.toFloat(),
            metrics
        ).toInt()
    }

    internal fun getPixels(context: Context, valueInDp: Float): Int {
        val metrics = context.resources.displayMetrics
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            valueInDp,
            metrics
        ).toInt()
    }

    internal fun getPixelsSp(context: Context, valueInSp: Int): Int {
        val metrics = context.resources.displayMetrics
        // SP also applies the user's font scale, so the result grows when the system text size is
        // raised; the fraction is truncated as for dp.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            valueInSp.toFloat(),
            metrics
        ).toInt()
    }

    internal fun getPixelsSp(context: Context, valueInSp: Float): Int {
        val metrics = context.resources.displayMetrics
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            valueInSp,
            metrics
        ).toInt()
    }
}
