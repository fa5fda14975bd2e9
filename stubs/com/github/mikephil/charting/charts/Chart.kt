// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.Utils
import kotlin.math.abs
import kotlin.math.max

/** Base of the chart views: data, selection, listeners and touch; the subclasses draw. */
abstract class Chart<T : ChartData<*>> @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    internal var mData: T? = null

    @set:JvmName("setDataValue")
    var data: T?
        get() = mData
        set(value) {
            // Unlike the library's setData, this neither calls notifyDataSetChanged nor gives the
            // data sets a default value formatter; formatValue works out the default decimals on
            // each draw instead.
            mData = value
            mIndicesToHighlight = null
            invalidate()
        }
    fun setData(data: T?) { this.data = data }

    @get:JvmName("getDescriptionValue")
    val description = Description()
    fun getDescription(): Description = description

    val legend = Legend()

    /** Extra space (dp) around the drawing. */
    fun setExtraOffsets(left: Float, top: Float, right: Float, bottom: Float) {
        extraLeft = Utils.dp(left)
        extraTop = Utils.dp(top)
        extraRight = Utils.dp(right)
        extraBottom = Utils.dp(bottom)
    }

    /** How much of its speed a flung pie keeps each frame, from 0 (stops at once) to 0.999. */
    @set:JvmName("setDragDecelerationFrictionCoefValue")
    var dragDecelerationFrictionCoef = 0.9f
        set(value) { field = value.coerceIn(0f, 0.999f) }
    fun setDragDecelerationFrictionCoef(coef: Float) { dragDecelerationFrictionCoef = coef }

    @set:JvmName("setTouchEnabledValue")
    var isTouchEnabled = true
    fun setTouchEnabled(enabled: Boolean) { isTouchEnabled = enabled }

    @set:JvmName("setHighlightPerTapEnabledValue")
    var isHighlightPerTapEnabled = true
    fun setHighlightPerTapEnabled(enabled: Boolean) { isHighlightPerTapEnabled = enabled }

    fun setOnChartValueSelectedListener(l: OnChartValueSelectedListener?) { selectionListener = l }
    fun setOnChartGestureListener(l: OnChartGestureListener?) { gestureListener = l }

    /** Marks entries as selected without calling the listener; null clears the selection. */
    fun highlightValues(highs: Array<Highlight>?) {
        mIndicesToHighlight = if (highs.isNullOrEmpty()) null else highs
        touchListener.lastHighlighted = mIndicesToHighlight?.get(0)
        invalidate()
    }

    /** Redraws the chart in its final state; no animation is run and the easing is not used. */
    @Suppress("UNUSED_PARAMETER")
    fun animateY(durationMillis: Int, easing: Easing.EasingOption) { invalidate() }

    /** Highest y value of the data (the data must be set). */
    val yMax: Float get() = mData!!.yMax

    internal var extraLeft = 0f
    internal var extraTop = 0f
    internal var extraRight = 0f
    internal var extraBottom = 0f
    internal var selectionListener: OnChartValueSelectedListener? = null
    internal var gestureListener: OnChartGestureListener? = null
    internal var mIndicesToHighlight: Array<Highlight>? = null
    internal val contentRect = RectF()
    internal val touchListener = ChartTouchListener(this)
    internal val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val noDataPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(247, 189, 51)
        textAlign = Paint.Align.CENTER
        textSize = Utils.dp(12f)
    }

    /** Selects h (null: nothing) and, if asked, tells the OnChartValueSelectedListener. */
    internal fun highlightValue(h: Highlight?, callListener: Boolean) {
        val e = if (h == null) null else entryForHighlight(h)
        if (h == null || e == null) {
            mIndicesToHighlight = null
            if (callListener) selectionListener?.onNothingSelected()
        } else {
            mIndicesToHighlight = arrayOf(h)
            if (callListener) selectionListener?.onValueSelected(e, h)
        }
        invalidate()
    }

    internal fun isHighlighted(dataIndex: Int, dataSetIndex: Int, x: Float, y: Float): Boolean =
        mIndicesToHighlight?.any { it.dataIndex == dataIndex && it.dataSetIndex == dataSetIndex && it.x == x && it.y == y } == true

    internal abstract fun getHighlightByTouchPoint(x: Float, y: Float): Highlight?
    internal abstract fun entryForHighlight(h: Highlight): Entry?
    internal abstract fun drawChart(canvas: Canvas, data: T)

    internal open fun onTouchStart(x: Float, y: Float) {}
    internal open fun onDrag(listener: ChartTouchListener, e: MotionEvent, dx: Float, dy: Float): ChartTouchListener.ChartGesture =
        ChartTouchListener.ChartGesture.NONE
    internal open fun onPinch(factor: Float, focusX: Float, focusY: Float): Boolean = false
    internal open fun onFlingVelocity(e: MotionEvent, velocityX: Float, velocityY: Float) {}

    /** The set's formatter, or the library's default: decimals chosen from the data's range. */
    internal fun formatValue(set: DataSet<*>, value: Float): String {
        set.valueFormatter?.let { return it.getFormattedValue(value) }
        val data = mData!!
        val reference = if (data.entryCount < 2) max(abs(data.yMin), abs(data.yMax)) else abs(data.yMax - data.yMin)
        return Utils.format(value, Utils.decimals(reference))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mData == null || !isTouchEnabled) return false
        return touchListener.onTouch(this, event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = mData
        // The library shows this text only when the data is null; here data with no entries shows
        // it too.
        if (data == null || data.entryCount == 0) {
            canvas.drawText("No chart data available.", width / 2f, height / 2f, noDataPaint)
            return
        }
        drawChart(canvas, data)
    }
}
