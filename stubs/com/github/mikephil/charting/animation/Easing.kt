// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.animation

object Easing {
    /**
     * The library's enum defines many more options.
     */
    enum class EasingOption { EaseInOutQuad }
}
