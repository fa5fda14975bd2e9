/*
 * Draws a ProgressBar as a ring with a bitmap centred inside it. init reads colours, total text
 * and stroke width from the CircularProgressBar styleable and sets up the paints. onMeasure
 * squares the view and sets the ring bounds before any draw. onDraw strokes the background circle,
 * then the progress arc from the top, then the bitmap. Assigning bitmap, setProgress,
 * animateProgressTo's frame updates and setTotalAudits each lead to invalidate and a repaint.
 */
package com.melnetro.qbeta.app

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar

import com.melnetro.qbeta.R

class CircularProgressbarBitmap : ProgressBar {

    /**
     * Ring bounds, empty until onMeasure sets them.
     */
    private val mCircleBounds = RectF()
    private val mProgressColorPaint = Paint()
    private val mBackgroundColorPaint = Paint()
    private val mTotalAuditsPaint = Paint()
    private var mHasShadow: Boolean = true

    private val mShadowColor = Color.BLACK

    private var mTotalAudits = ""

    private var mStrokeWidth = STROKE_WIDTH

    /**
     * Public backing field for bitmap. Writing it directly skips the setter's invalidate, so the
     * new image appears only at the next redraw from some other cause.
     */
    var cachedBitmap: Bitmap? = null

    /**
     * The getter returns the cache. The synchronized setter stores the bitmap, null included,
     * which removes the centre image, and then invalidates.
     */
    var bitmap: Bitmap?
        get() = cachedBitmap


        @Synchronized set(bitmap) {

            cachedBitmap = bitmap

            invalidate()
        }
    /**
     * Same callbacks as CircularProgressbar's listener but a separate type, so a listener written
     * for one cannot be passed to the other.
     */
    interface ProgressAnimationListener {
        fun onAnimationStart()

        fun onAnimationFinish()

        fun onAnimationProgress(progress: Int)
    }

    /**
     * This constructor passes null attrs to init, so every styled attribute takes its default.
     */
    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    /**
     * Runs once per constructor; every TypedArray read must come before recycle.
     */
    fun init(attrs: AttributeSet?, style: Int) {
        // Software layer, so the shadow layers set in onDraw are rendered on the arcs.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        val a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, style, 0)
        val resources = resources

        mHasShadow = a.getBoolean(R.styleable.CircularProgressBar_cpb_hasShadow, true)

        // Color.parseColor throws IllegalArgumentException on a malformed string; an absent
        // attribute uses a resource colour instead.
        val progressColor = a.getString(R.styleable.CircularProgressBar_cpb_progressColor)
        if (progressColor == null) {
            mProgressColorPaint.setColor(resources.getColor(R.color.colorGreen))
        } else {

            mProgressColorPaint.setColor(Color.parseColor(progressColor))
        }

        val backgroundColor = a.getString(R.styleable.CircularProgressBar_cpb_backgroundColor)
        if (backgroundColor == null) {
            mBackgroundColorPaint.setColor(resources.getColor(R.color.circleColor))
        } else {
            mBackgroundColorPaint.setColor(Color.parseColor(backgroundColor))
        }

        val totalAuditsColor = a.getString(13)
        if (totalAuditsColor == null)
            mTotalAuditsPaint.setColor(resources.getColor(R.color.tabColor))
        else
            mTotalAuditsPaint.setColor(resources.getColor(R.color.tabColor))


        val auditsTodayColor = a.getString(1)


        var auditsTodayText: String? = a.getString(R.styleable.CircularProgressBar_cpb_totalAudits)
        if (auditsTodayText != null) {
            mTotalAudits = auditsTodayText
        }


        // Taken as raw pixels through getInt and used for the background stroke and the bounds
        // inset.
        mStrokeWidth = a.getInt(R.styleable.CircularProgressBar_cpb_strokeWidth, STROKE_WIDTH)

        a.recycle()

        // The progress arc is always 6dp wide, for example 18px at density 3.0, whatever
        // cpb_strokeWidth says.
        val progressDefaultStrikeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6f,
                resources.displayMetrics).toInt()

        mProgressColorPaint.setAntiAlias(true)
        mProgressColorPaint.setStyle(Paint.Style.STROKE)
        mProgressColorPaint.setStrokeWidth(progressDefaultStrikeWidth.toFloat())

        mBackgroundColorPaint.setAntiAlias(true)
        mBackgroundColorPaint.setStyle(Paint.Style.STROKE)
        mBackgroundColorPaint.setStrokeWidth(mStrokeWidth.toFloat())

        // onDraw passes this paint to drawBitmap, so the alpha of the tabColor set above also
        // applies to the bitmap.
        mTotalAuditsPaint.setStyle(Paint.Style.FILL)
        mTotalAuditsPaint.setAntiAlias(true)

    }

    /**
     * Shares the view's monitor with the synchronized bitmap and text setters.
     */
    @Synchronized
    override fun onDraw(canvas: Canvas) {
        mBackgroundColorPaint!!.setShadowLayer(1f, 0f, 1f, Color.parseColor("#F0F0F0"))

        canvas.drawArc(mCircleBounds, 0f, 360f, false, mBackgroundColorPaint)

        // Sweep from progress over max: 50 of 200 gives 90 degrees. A max of 0 or less gives no
        // arc.
        val angle = if (max > 0) progress.toFloat() / max * 360 else 0f

        // Custom drawing with shadow
        mProgressColorPaint!!.setShadowLayer(3f, 0f, 1f, Color.parseColor("#F0F0F0"))


        // Starts at the top (270 degrees in canvas angles) and sweeps clockwise.
        canvas.drawArc(mCircleBounds, 270f, angle, false, mProgressColorPaint)

       // Centred with integer division on the laid-out size: a 300px view and a 101px bitmap give
       // 99 on both axes. A bitmap larger than the view gets negative offsets and spills past the
       // edges.
       if(cachedBitmap != null){
           var x = (width - cachedBitmap!!.width) /2
           var y=(height - cachedBitmap!!.height) /2;
           canvas.drawBitmap(cachedBitmap!!, x.toFloat(), y.toFloat(), mTotalAuditsPaint)
       }

        // Runs last, so ProgressBar's own drawing lands over the ring and the bitmap.
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // getDefaultSize uses the spec size unless the mode is UNSPECIFIED.
        val height = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val min = Math.min(width, height)

        // Always square, sized to the smallest side.
        setMeasuredDimension(min, min)

        // With min 240 and stroke width 20, the bounds run from 20 to 220 on both axes.
        mCircleBounds.set(mStrokeWidth.toFloat(), mStrokeWidth.toFloat(), (min - mStrokeWidth).toFloat(), (min - mStrokeWidth).toFloat())
    }

    /**
     * Set progress of the circular progress bar.
     */
    @Synchronized
    override fun setProgress(progress: Int) {
        // ProgressBar clamps into 0..max before storing; invalidate then redraws the arc.
        super.setProgress(progress)

        // Redraw UI
        invalidate()
    }

    /**
     * Animate the progress of the circular progress bar.
     *
     * @param start    Start progress.
     * @param end      End progress.
     * @param listener Progress animation listener.
     */
    fun animateProgressTo(start: Int, end: Int, listener: ProgressAnimationListener?) {
        // A zero start leaves the current progress as is until the first frame sets it.
        if (start != 0) {
            progress = start
        }

        // Intermediate values update the visible progress as the animation runs.
        val animator = ObjectAnimator.ofFloat(this, "animateProgress", start.toFloat(), end.toFloat())

        // One second with linear timing, so progress moves evenly between start and end.
        animator.setDuration(1000)
        animator.setInterpolator(LinearInterpolator())
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                listener?.onAnimationStart()
            }

            override fun onAnimationEnd(animation: Animator) {
                // Animator also calls onAnimationEnd after onAnimationCancel, so a cancelled run
                // still jumps to end and reports finish.
                progress = end
                listener?.onAnimationFinish()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        // Each frame truncates the value. The listener gets that truncated value itself, not the
        // clamped progress, so the two can differ outside 0..max.
        animator.addUpdateListener { animation ->
            var value = animation.animatedValue as Float
            progress = value.toInt()
            listener?.onAnimationProgress(value.toInt())
        }
        animator.start()
    }

    fun getTotalAudits(): String {
        return mTotalAudits
    }

    /**
     * The parameter is non-null, so Kotlin callers cannot pass null; the text is stored and the
     * view invalidated.
     */
    @Synchronized
    fun setTotalAudits(totalAudits: String) {
        this.mTotalAudits = totalAudits
        invalidate()
    }


    companion object {
        /**
         * Default stroke width in pixels when the attribute is absent.
         */
        private val STROKE_WIDTH = 20
        private val TAG = CircularProgressbarBitmap::class.java.simpleName;
    }
}
