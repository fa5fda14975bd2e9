package com.melnetro.qbeta

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewTreeObserver

class SharePopupLayoutListener(
    private val popup: TodaysAuditsFragment.SharePopup
) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * The listener removes itself on the first call, so the slide-in runs once per popup even if
     * layout happens again.
     */
    override fun onGlobalLayout() {
        // Kill the tree listener
        popup.viewTreeObserver.removeOnGlobalLayoutListener(this)
        popup.contentView.visibility = View.VISIBLE
        // The content starts a third of its measured height lower. With a height of 300, it moves
        // from translationY 100 to 0.
        val height = popup.contentView.measuredHeight.toFloat()
        ObjectAnimator.ofFloat(
            popup.contentView, "translationY", height / 3, 0f
        )
            .setDuration(popup.animationDuration)
            .start()
    }
}
