/*
 * Draws a ProgressBar as a ring, with up to two centred text lines inside it. Each constructor
 * calls init, which reads colours, texts and stroke width from the CircularProgressBar styleable
 * and sets up the paints. onMeasure squares the view and fills mCircleBounds, which stays empty
 * until the first measure pass. onDraw then strokes a full background circle, a progress arc that
 * starts at the top, and the texts. setProgress, the per-frame updates of animateProgressTo,
 * setTotalAudits and setAuditsToday all end in invalidate, so the next onDraw repaints.
 */
package com.melnetro.qbeta.app

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar

import com.melnetro.qbeta.R

class CircularProgressbar : ProgressBar {

    /**
     * Rectangle the ring arcs are drawn in, written only by onMeasure, so drawing before a measure
     * pass strokes an empty rectangle.
     */
    private val mCircleBounds = RectF()
    private val mProgressColorPaint = Paint()
    private val mBackgroundColorPaint = Paint()
    private val mTotalAuditsPaint = Paint()
    private val mAuditsTodayPaint = Paint()
    private val mCompletedPaint = Paint()
    private val mleftPaint = Paint()
    private var mHasShadow: Boolean = true

    private val mShadowColor = Color.BLACK

    /**
     * Centre texts. An empty mTotalAudits suppresses both lines in onDraw, and an empty
     * mAuditsToday only changes where the total sits.
     */
    private var mTotalAudits = ""
    private var mAuditsToday = ""
    private var mCompleted = ""
    private var mLeft = ""

    /**
     * Pixels, not dp: used as the background ring stroke and as the inset of mCircleBounds on
     * every edge.
     */
    private var mStrokeWidth = STROKE_WIDTH


    /**
     * Callbacks for animateProgressTo: start and finish come from the animator listener, and
     * progress comes on every animation frame.
     */
    interface ProgressAnimationListener {
        fun onAnimationStart()

        fun onAnimationFinish()

        fun onAnimationProgress(progress: Int)
    }

    /**
     * Each constructor hands its attrs and defStyle to init; this one passes null attrs, so every
     * styled attribute takes its default.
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
     * Runs once per constructor. All TypedArray reads must happen before the recycle call below.
     */
    fun init(attrs: AttributeSet?, style: Int) {
        // Software layer, so the shadow layers that onDraw sets on the ring paints are rendered on
        // the arcs.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        val a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, style, 0)
        val resources = resources

        mHasShadow = a.getBoolean(R.styleable.CircularProgressBar_cpb_hasShadow, true)

        // Colour attributes are read as strings, and Color.parseColor throws
        // IllegalArgumentException on a malformed one. An absent attribute falls back to a
        // resource colour.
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
        if (auditsTodayColor == null)
            mAuditsTodayPaint.setColor(resources.getColor(R.color.tabColor))
        else
            mAuditsTodayPaint.setColor(resources.getColor(R.color.tabColor))


        val completed = auditsTodayColor
        if (auditsTodayColor == null)
            mCompletedPaint.setColor(resources.getColor(R.color.colorGreen))
        else
            mCompletedPaint.setColor(resources.getColor(R.color.colorGreen))

        if (completed == null)
            mleftPaint.setColor(Color.parseColor("#ECAA41"))
        else
            mleftPaint.setColor(Color.parseColor("#ECAA41"))


        // One variable is reused for all four text reads, and each text keeps its empty default
        // unless the attribute is present.
        var auditsTodayText: String? = a.getString(R.styleable.CircularProgressBar_cpb_totalAudits)
        if (auditsTodayText != null) {
            mTotalAudits = auditsTodayText
        }

        auditsTodayText = a.getString(R.styleable.CircularProgressBar_cpb_auditsToday)
        if (auditsTodayText != null) {
            mAuditsToday = auditsTodayText
        }

        auditsTodayText = a.getString(R.styleable.CircularProgressBar_cpb_completed)
        if (auditsTodayText != null) {
            mCompleted = auditsTodayText
        }

        auditsTodayText = a.getString(R.styleable.CircularProgressBar_cpb_left)
        if (auditsTodayText != null) {
            mLeft = auditsTodayText
        }
        // Read with getInt, so the attribute is taken as raw pixels and not scaled as a dimension.
        mStrokeWidth = a.getInt(R.styleable.CircularProgressBar_cpb_strokeWidth, STROKE_WIDTH)

        a.recycle()

        // The progress arc is 6dp wide whatever cpb_strokeWidth says. At density 2.0 that is 12px,
        // and toInt truncates any fraction.
        val progressDefaultStrikeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6f,
                resources.displayMetrics).toInt()

        mProgressColorPaint.setAntiAlias(true)
        mProgressColorPaint.setStyle(Paint.Style.STROKE)
        mProgressColorPaint.setStrokeWidth(progressDefaultStrikeWidth.toFloat())

        mBackgroundColorPaint.setAntiAlias(true)
        mBackgroundColorPaint.setStyle(Paint.Style.STROKE)
        mBackgroundColorPaint.setStrokeWidth(mStrokeWidth.toFloat())

        // Text sizes of 40dp for the total and 12dp for the second line; at density 3.0 they are
        // 120px and 36px.
        val n = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40f,
                resources.displayMetrics).toInt()

        val defaultAuditsTodayFontSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12f,
                resources.displayMetrics).toInt()

        mTotalAuditsPaint.setTextSize(n.toFloat())
        mTotalAuditsPaint.setStyle(Paint.Style.FILL)
        mTotalAuditsPaint.setAntiAlias(true)
        mTotalAuditsPaint.setTypeface(Typeface.create("roboto_bold", Typeface.NORMAL))


        mAuditsTodayPaint.setTextSize(defaultAuditsTodayFontSize.toFloat())
        mAuditsTodayPaint.setStyle(Paint.Style.FILL)
        mAuditsTodayPaint.setAntiAlias(true)
        mAuditsTodayPaint.setTypeface(Typeface.create("roboto_regular", Typeface.NORMAL))


    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        // The shadow is reset on every draw, before the full 360-degree background ring is
        // stroked.
        mBackgroundColorPaint!!.setShadowLayer(1f, 0f, 1f, Color.parseColor("#F0F0F0"))

        canvas.drawArc(mCircleBounds, 0f, 360f, false, mBackgroundColorPaint)

        // Sweep angle from progress over max: 25 of 100 gives 90 degrees. A max of 0 or less gives
        // no arc rather than an infinite or NaN sweep.
        val angle = if (max > 0) progress.toFloat() / max * 360 else 0f

        // Custom drawing with shadow
        mProgressColorPaint!!.setShadowLayer(3f, 0f, 1f, Color.parseColor("#F0F0F0"))


        // 270 degrees is the top of the circle in canvas angles, and a positive sweep runs
        // clockwise, so 90 degrees ends at the right-hand side.
        canvas.drawArc(mCircleBounds, 270f, angle, false, mProgressColorPaint)

        if (!TextUtils.isEmpty(mTotalAudits)) {


            // The x offset that centres the total horizontally.
            val totalAuditsTextXPosition = ((measuredWidth / 2).toFloat() - mTotalAuditsPaint!!.measureText(mTotalAudits) / 2).toInt()
            // Baseline of the total, starting at the vertical centre of the view.
            var auditsTodayTextYPosition = measuredHeight / 2
            // Ascent is negative and descent positive, so this is the ascent's size less the
            // descent: ascent -37 with descent 10 gives 27.
            val totalAuditsTextHeight = Math.abs(mTotalAuditsPaint!!.descent() + mTotalAuditsPaint!!.ascent())

            // Without a second line, lower the total by half its height to centre it
            if (TextUtils.isEmpty(mAuditsToday)) {
                auditsTodayTextYPosition += (totalAuditsTextHeight / 2).toInt()
            }

            canvas.drawText(mTotalAudits, totalAuditsTextXPosition.toFloat(), auditsTodayTextYPosition.toFloat(), mTotalAuditsPaint)


            // The second line is centred the same way, with its baseline totalAuditsTextHeight
            // below the total's; an empty string draws nothing.
            val auditsTodayTextXPosition = ((measuredWidth / 2).toFloat() - mAuditsTodayPaint!!.measureText(mAuditsToday) / 2).toInt()
            canvas.drawText(mAuditsToday, auditsTodayTextXPosition.toFloat(), (auditsTodayTextYPosition + totalAuditsTextHeight.toInt()).toFloat(), mAuditsTodayPaint)

        }

        // Runs last, so anything ProgressBar itself draws lands over the ring.
        super.onDraw(canvas)
    }

    /**
     * The view is always square, sized to the smaller side; 300 by 400 gives 300 by 300.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // getDefaultSize uses the spec size for EXACTLY and AT_MOST and the suggested minimum for
        // UNSPECIFIED.
        val height = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        // With the default stroke width of 20 and min 300, the ring bounds run from 20 to 280 on
        // both axes.
        val min = Math.min(width, height)

        setMeasuredDimension(min, min)

        // Bounds are inset by the configured stroke width on each edge.
        mCircleBounds.set(mStrokeWidth.toFloat(), mStrokeWidth.toFloat(), (min - mStrokeWidth).toFloat(), (min - mStrokeWidth).toFloat())
    }

    /**
     * Set progress of the circular progress bar.
     */
    @Synchronized
    override fun setProgress(progress: Int) {
        // ProgressBar clamps the value into 0..max before storing it; invalidate then schedules
        // onDraw with the new sweep.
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
        // A zero start leaves the current progress alone, so the first animation frame is what
        // brings a nonzero bar back to 0.
        if (start != 0) {
            progress = start
        }

        // The update listener applies each animated value to the progress.
        val animator = ValueAnimator.ofFloat(start.toFloat(), end.toFloat())

        // 1000 ms with linear timing: going 0 to 100 moves about 10 units every 100 ms.
        animator.setDuration(1000)
        animator.setInterpolator(LinearInterpolator())
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                listener?.onAnimationStart()
            }

            override fun onAnimationEnd(animation: Animator) {
                // Progress is set to the exact end value here; a cancelled animation leaves it at
                // its last animated value.
                progress = end
                listener?.onAnimationFinish()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        // Each frame truncates the float, so 42.7 becomes 42. The listener gets progress read back
        // after ProgressBar's clamping.
        animator.addUpdateListener { animation ->
            var value = animation.animatedValue as Float
            progress = value.toInt()
            listener?.onAnimationProgress(progress)
        }
        // Animators need a Looper thread, normally the UI thread.
        animator.start()
    }

    /**
     * An empty string hides the second line and lowers the total to the centre on the next draw.
     */
    @Synchronized
    fun setAuditsToday(auditsToday: String) {
        this.mAuditsToday = auditsToday
        invalidate()
    }

    @Synchronized
    fun setCompleted(completed: String) {
    }

    @Synchronized
    fun setLeft(left: String) {
    }

    /**
     * A null argument throws NullPointerException at the !! even though the type allows it. An
     * empty string hides both lines.
     */
    @Synchronized
    fun setTotalAudits(totalAudits: String?) {
        this.mTotalAudits = totalAudits!!
        invalidate()
    }

    companion object {
        /**
         * Default stroke width in pixels, used when cpb_strokeWidth is absent.
         */
        private val STROKE_WIDTH = 20
    }
}
