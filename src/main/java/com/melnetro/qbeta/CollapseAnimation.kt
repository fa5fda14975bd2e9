/*
 * Shrinks a view's layout height from initialHeight toward zero as the animation runs, then sets
 * the view to GONE on the final frame instead of leaving it at zero height.
 */
package com.melnetro.qbeta

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

class CollapseAnimation(
        private val view: View,
        private val initialHeight: Int
) : Animation() {

    override fun willChangeBounds(): Boolean {
        return true
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        if (interpolatedTime == 1f) {
            view.visibility = View.GONE
        } else {
            // Height falls linearly: with initialHeight 200 at time 0.25 it is 200 - 50 = 150.
            view.layoutParams.height = (initialHeight - (initialHeight * interpolatedTime).toInt())
            view.requestLayout()
        }
    }
}
