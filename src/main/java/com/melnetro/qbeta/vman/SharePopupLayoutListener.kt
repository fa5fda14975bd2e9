package com.melnetro.qbeta.vman

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewTreeObserver

class SharePopupLayoutListener(private val popup: vOverallStatsActivity.SharePopup) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Runs once after the first layout pass, when the content's measured height is known.
     */
    override fun onGlobalLayout() {
        // At this point the layout is complete and the
        // content of the popup has been measured.

        // Remove ourself from observing layout changes
        popup.viewTreeObserver
                .removeOnGlobalLayoutListener(this)

        // Make the content visible before animating
        popup.contentView.visibility = View.VISIBLE

        // Start offset of the slide-in animation
        val height = popup.contentView.measuredHeight / 3.0f

        // Animate the popup
        ObjectAnimator.ofFloat(
                popup.contentView,
                "translationY",
                height,
                0f
        ).setDuration(popup.animationDuration).start()
    }
}
