package com.melnetro.qbeta

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewTreeObserver

internal class SharePopupLayoutListener(private val popup: PastAuditsFragment.SharePopup) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // The listener removes itself on the first layout pass, so the entrance animation plays
        // only once.
        popup.viewTreeObserver.removeOnGlobalLayoutListener(this)
        popup.contentView.visibility = View.VISIBLE
        // The content starts one third of its height lower. A 300 px tall view slides up from 100
        // px to 0.
        val translationY: Float = popup.contentView.measuredHeight / 3F
        ObjectAnimator.ofFloat(popup.contentView, "translationY", translationY, 0F)
            .setDuration(popup.animationDuration)
            .start()
    }
}
