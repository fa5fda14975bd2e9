/*
 * Grows a view's layout height from zero toward targetHeight as the animation runs, then sets
 * WRAP_CONTENT on the final frame so the view takes its measured size.
 */
package com.melnetro.qbeta

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

class ExpandAnimation(
        private val view: View,
        private val targetHeight: Int
) : Animation() {

    override fun willChangeBounds(): Boolean {
        return true
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        view.layoutParams.height = if (interpolatedTime == 1f)
            ViewGroup.LayoutParams.WRAP_CONTENT
        else
            (targetHeight * interpolatedTime).toInt()
        view.requestLayout()
    }
}
