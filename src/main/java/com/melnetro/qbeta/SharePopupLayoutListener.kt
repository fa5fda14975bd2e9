/*
 * Holds two global-layout listeners, one for the PastAuditsFragment share popup and one for the
 * TodaysAuditsFragment share popup. Each removes itself on the first layout pass, so it runs once.
 * It then shows the popup's content and slides it up from a third of its measured height to rest,
 * over the popup's animation duration.
 */
package com.melnetro.qbeta

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewTreeObserver

internal class SharePopupLayoutListener(private val popup: PastAuditsFragment.SharePopup) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        popup.viewTreeObserver.removeOnGlobalLayoutListener(this)
        popup.contentView.visibility = View.VISIBLE
        // A content height of 600 pixels starts the slide at 200 and ends it at 0.
        val translationY: Float = popup.contentView.measuredHeight / 3F
        ObjectAnimator.ofFloat(popup.contentView, "translationY", translationY, 0F)
            .setDuration(popup.animationDuration)
            .start()
    }
}

class TodaysSharePopupLayoutListener(
    private val popup: TodaysAuditsFragment.SharePopup
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Kill the tree listener
        popup.viewTreeObserver.removeOnGlobalLayoutListener(this)
        popup.contentView.visibility = View.VISIBLE
        val height = popup.contentView.measuredHeight.toFloat()
        ObjectAnimator.ofFloat(
            popup.contentView, "translationY", height / 3, 0f
        )
            .setDuration(popup.animationDuration)
            .start()
    }
}
