/*
 * Animation listener that calls blinkItem(-1) on the given comments list when the animation ends.
 * Start and repeat events are ignored.
 */
package com.melnetro.qbeta

import android.view.animation.Animation

class RvCommentsAnimationListener(private val comments: ChatActivity.RvComments) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
    }

    override fun onAnimationEnd(animation: Animation?) {
        comments.blinkItem(-1)
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }
}
