/*
 * Reveals a popup's content after its first layout and slides it up into place.
 */
package com.melnetro.qbeta.protoware

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewTreeObserver

internal class ContentSlideListener(private val popup: pQaReportDetails.SharePopup) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Unregistered first so later layout passes don't restart the slide.
        popup.viewTreeObserver.removeOnGlobalLayoutListener(this)
        popup.contentView.visibility = View.VISIBLE
        // E.g. content 300 px tall starts 100 px down.
        val dy = popup.contentView.measuredHeight / 3f
        val anim = ObjectAnimator.ofFloat(popup.contentView, "translationY", dy, 0f)
        anim.duration = popup.animationDuration
        anim.start()

    }
}
