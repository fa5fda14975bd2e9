/*
 * Draws the activity's decor view into a small bitmap, blurs it in software and shows it under a
 * content view supplied by the subclass, all inside a FrameLayout added directly to the decor
 * view. show() builds the layers and fades the background in. dismiss() runs an animator and then
 * remove() detaches the view, with the dismissing flag blocking repeated dismissals. The back key
 * and background taps are caught here, so they never reach the activity while the popup is
 * attached. The nested Builder creates a popup through its subclass hook and copies its blur
 * settings onto it.
 */
package com.melnetro.qbeta.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Full-window popup laid over the activity: show() adds it to the decor view on top of a blurred,
 * tinted picture of the screen, with the subclass's content view in front. The picture is the
 * screen drawn at [scaleRatio] of its size, box-blurred by [blurRadius] of those small pixels and
 * stretched back, then tinted with [tintColor].
 */
abstract class BlurPopupWindow(context: Context) : FrameLayout(context) {

    /**
     * Fade length in milliseconds for the background fade-in and for the default fade-out.
     */
    var animationDuration: Long = 300
    var dismissOnClickBack = true
    var dismissOnTouchBackground = true
    /**
     * ARGB colour drawn over the blurred picture with SRC_ATOP, so it tints only where the picture
     * has pixels.
     */
    var tintColor = 0x30000000
    /**
     * Fraction of the screen size the picture is drawn at; for example, 0.25 on a 1080×1920 decor
     * gives 270×480 pixels.
     */
    var scaleRatio = 0.25f
    /**
     * Cut to whole pixels of the small picture; for example, 8 averages up to 17 pixels per pass,
     * and values below 1 skip blurring.
     */
    var blurRadius = 8f

    private var mContentView: View? = null
    private val backgroundView = ImageView(context)
    /**
     * Set while a dismiss animation runs so that a second dismiss is ignored; cleared by remove()
     * and by show().
     */
    private var dismissing = false

    /**
     * The view made by createContentView. It is made right after the subclass is constructed (its
     * fields then keep what createContentView sets), or by show() if that comes first.
     */
    val contentView: View
        get() = mContentView!!

    init {
        backgroundView.scaleType = ImageView.ScaleType.FIT_XY
        // Focusable, taking focus before its children, so dispatchKeyEvent sees the back key once
        // show() calls requestFocus.
        isFocusableInTouchMode = true
        descendantFocusability = FOCUS_BEFORE_DESCENDANTS
        // Posted so that createContentView runs after the subclass constructor has finished; if
        // show() already made the view, this does nothing.
        Handler(Looper.getMainLooper()).post { if (mContentView == null) mContentView = createContentView(this) }
    }

    protected abstract fun createContentView(parent: ViewGroup): View

    /**
     * Called at the end of show(), when the popup is in the window but not yet laid out.
     */
    protected open fun onShow() {}

    protected open fun createShowAnimator(): ObjectAnimator? = null

    protected open fun createDismissAnimator(): ObjectAnimator? = null

    fun show() {
        // A popup that is already attached is ignored, and a context without an activity shows
        // nothing.
        if (parent != null) return
        val decor = findActivity(context)?.window?.decorView as? ViewGroup ?: return
        val content = mContentView ?: createContentView(this).also { mContentView = it }
        // Clears the previous background and content so a second show() does not add them twice.
        removeAllViews()
        // Taken before the popup is added, so it pictures only the screen underneath.
        val screen = blurredScreen(decor)
        backgroundView.setImageBitmap(screen)
        backgroundView.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
        // Before the first layout there is no picture of the screen, so the tint alone is shown.
        backgroundView.setBackgroundColor(if (screen == null) tintColor else Color.TRANSPARENT)
        addView(backgroundView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Content without layout params is centred at its own size.
        if (content.layoutParams == null) {
            content.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        }
        addView(content)
        dismissing = false
        // Resets the alpha that a default fade-out dismiss leaves at 0.
        alpha = 1f
        decor.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        requestFocus()
        backgroundView.alpha = 0f
        backgroundView.animate().alpha(1f).setDuration(animationDuration).start()
        createShowAnimator()?.start()
        onShow()
    }

    /**
     * Runs the dismiss animator, or fades the popup out when there is none, and then removes it.
     */
    fun dismiss() {
        // Ignored when the popup is not attached or a dismiss is already running.
        if (parent == null || dismissing) return
        dismissing = true
        val animator = createDismissAnimator()
        if (animator != null) {
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    remove()
                }
            })
            animator.start()
        } else {
            animate().alpha(0f).setDuration(animationDuration).withEndAction { remove() }.start()
        }
    }

    private fun remove() {
        (parent as? ViewGroup)?.removeView(this)
        dismissing = false
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key never reaches the activity while the popup is shown.
            if (event.action == KeyEvent.ACTION_UP && dismissOnClickBack) dismiss()
            // Both key down and key up are consumed, and only key up dismisses.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Receives the touches that the content view did not take; a tap outside the content
     * dismisses when dismissOnTouchBackground is set. Touches never pass to the screen behind.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && dismissOnTouchBackground) {
            val bounds = Rect()
            // With no content view the rect stays empty, so any tap dismisses.
            mContentView?.getHitRect(bounds)
            if (!bounds.contains(event.x.toInt(), event.y.toInt())) dismiss()
        }
        return true
    }

    private fun blurredScreen(decor: View): Bitmap? {
        // A decor that is not laid out yet gives 0 and returns null.
        val width = (decor.width * scaleRatio).toInt()
        val height = (decor.height * scaleRatio).toInt()
        if (width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The canvas is scaled so that the whole decor fits the small bitmap.
        canvas.scale(scaleRatio, scaleRatio)
        decor.draw(canvas)
        val radius = blurRadius.toInt()
        if (radius > 0) {
            val pixels = IntArray(width * height)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            // Horizontal pass: each row is a line of width pixels, one apart. The next call is the
            // vertical pass: each column is a line of height pixels, width apart. Together the two
            // passes blur a square box.
            boxBlur(pixels, width, height, radius, 1, width)
            boxBlur(pixels, height, width, radius, width, 1)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        }
        return bitmap
    }

    /**
     * One pass of a box blur over each line of the image: [length] pixels a line, [step] apart
     * within a line and [lineStep] apart between line starts.
     */
    private fun boxBlur(pixels: IntArray, length: Int, lines: Int, radius: Int, step: Int, lineStep: Int) {
        // Copy of the current line, so the averages use unblurred values while the pixels array is
        // overwritten.
        val line = IntArray(length)
        for (l in 0 until lines) {
            val start = l * lineStep
            for (i in 0 until length) line[i] = pixels[start + i * step]
            for (i in 0 until length) {
                var a = 0
                var r = 0
                var g = 0
                var b = 0
                // The window is clipped at the line ends; for example, radius 2 at i = 0 averages
                // pixels 0 to 2, so n = 3.
                val from = maxOf(0, i - radius)
                val to = minOf(length - 1, i + radius)
                for (j in from..to) {
                    val c = line[j]
                    // ushr keeps the alpha unsigned, and shr with the mask extracts each colour
                    // channel.
                    a += c ushr 24
                    r += (c shr 16) and 0xFF
                    g += (c shr 8) and 0xFF
                    b += c and 0xFF
                }
                val n = to - from + 1
                // Integer division truncates each channel's average.
                pixels[start + i * step] = ((a / n) shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }

    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        // Unwraps ContextWrapper layers until an Activity is found; an application context gives
        // null.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    /**
     * Makes a popup through createPopupWindow and gives it the look set here.
     */
    abstract class Builder<T : BlurPopupWindow?>(context: Context?) {
        /**
         * A null context throws IllegalArgumentException here.
         */
        protected val mContext: Context = requireNotNull(context)
        /**
         * The defaults equal the popup's own, so build() without setters keeps them.
         */
        private var scaleRatio = 0.25f
        private var blurRadius = 8f
        private var tintColor = 0x30000000

        fun setScaleRatio(scaleRatio: Float): Builder<T> {
            this.scaleRatio = scaleRatio
            return this
        }

        fun setBlurRadius(blurRadius: Float): Builder<T> {
            this.blurRadius = blurRadius
            return this
        }

        fun setTintColor(tintColor: Int): Builder<T> {
            this.tintColor = tintColor
            return this
        }

        protected abstract fun createPopupWindow(): T

        fun build(): T {
            // Settings are applied after the subclass creates the popup; a null popup skips them
            // and is returned as it is.
            val popup = createPopupWindow()
            popup?.scaleRatio = scaleRatio
            popup?.blurRadius = blurRadius
            popup?.tintColor = tintColor
            return popup
        }
    }
}
