/*
 * Animates a ConstraintLayout's height by rewriting its layout params on each frame and then
 * requesting layout.
 */
package com.melnetro.qbeta

import android.view.animation.Animation
import android.view.animation.Transformation
import androidx.constraintlayout.widget.ConstraintLayout

class ResizeAnim(
    var view: ConstraintLayout,
    private val startHeight: Int,
    private val targetHeight: Int
) : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // When both heights are nonzero, the height grows by targetHeight on top of startHeight,
        // so 100 and 50 end at 150. Otherwise it interpolates from startHeight to targetHeight, so
        // 0 to 200 reaches 100 at half time.
        if (startHeight != 0 && targetHeight != 0)
            view.layoutParams.height = (startHeight + (targetHeight * interpolatedTime)).toInt()
        else
            view.layoutParams.height = (startHeight + (targetHeight - startHeight) * interpolatedTime).toInt()
        view.requestLayout()
    }

    override fun willChangeBounds(): Boolean {
        return true
    }
}
