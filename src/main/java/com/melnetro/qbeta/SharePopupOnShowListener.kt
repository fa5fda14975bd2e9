/*
 * Gives MeasurementCalculationActivity's SharePopup its entrance. On the first layout pass the
 * content view is shown and slides up into place over the popup's animationDuration.
 */
package com.melnetro.qbeta

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewTreeObserver

class SharePopupOnShowListener(private val popup: MeasurementCalculationActivity.SharePopup) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // The listener removes itself first, so the entrance animation runs once, on the first
        // layout pass that has a measured height.
        popup.contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // The view is made visible before the animation starts, so it is seen moving rather than
        // appearing only at the end.
        popup.contentView.visibility = View.VISIBLE
        // The view starts a third of its height lower and slides up to 0; a 300 px view starts at
        // 100.
        val height = popup.contentView.measuredHeight.toFloat() / 3.0f
        ObjectAnimator.ofFloat(popup.contentView, "translationY", height, 0f)
            .setDuration(popup.animationDuration)
            .start()
    }

}
