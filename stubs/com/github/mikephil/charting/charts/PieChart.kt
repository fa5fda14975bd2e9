// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.utils.Utils
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws the slices of a PieData (with gaps, a hole, the transparent ring and the centre text),
 * the values (as percentages when asked) and the entry labels, inside or outside the slices.
 * A tap selects a slice, which then stands out; a drag turns the pie when rotation is on.
 */
class PieChart @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : Chart<PieData>(context, attrs, defStyle) {

    /** Values are drawn as their percentage of the sum of all values. */
    fun setUsePercentValues(enabled: Boolean) { usePercentValues = enabled }

    @set:JvmName("setCenterTextValue")
    var centerText: CharSequence = ""
    fun setCenterText(text: CharSequence?) { centerText = text ?: "" }
    fun setCenterTextSize(size: Float) { centerTextPaint.textSize = Utils.dp(size) }
    fun setDrawCenterText(enabled: Boolean) { drawCenterText = enabled }

    @set:JvmName("setDrawHoleEnabledValue")
    var isDrawHoleEnabled = true
    fun setDrawHoleEnabled(enabled: Boolean) { isDrawHoleEnabled = enabled }
    fun setHoleColor(color: Int) { holePaint.color = color }

    /** Radius of the hole in percent of the pie's radius. */
    @set:JvmName("setHoleRadiusValue")
    var holeRadius = 50f
    fun setHoleRadius(percent: Float) { holeRadius = percent }

    /** Outer radius, in percent of the pie's radius, of the ring drawn around the hole. */
    @set:JvmName("setTransparentCircleRadiusValue")
    var transparentCircleRadius = 55f
    fun setTransparentCircleRadius(percent: Float) { transparentCircleRadius = percent }
    fun setTransparentCircleColor(color: Int) {
        val alpha = transparentCirclePaint.alpha
        transparentCirclePaint.color = color
        transparentCirclePaint.alpha = alpha
    }
    fun setTransparentCircleAlpha(alpha: Int) { transparentCirclePaint.alpha = alpha }

    /** Where the first slice starts, in degrees clockwise from three o'clock. */
    @set:JvmName("setRotationAngleValue")
    var rotationAngle = 270f
        set(value) {
            rawRotationAngle = value
            field = (value % 360f + 360f) % 360f
        }
    fun setRotationAngle(angle: Float) { rotationAngle = angle }

    @set:JvmName("setRotationEnabledValue")
    var isRotationEnabled = true
    fun setRotationEnabled(enabled: Boolean) { isRotationEnabled = enabled }

    fun setEntryLabelColor(color: Int) { entryLabelPaint.color = color }
    fun setEntryLabelTextSize(size: Float) { entryLabelPaint.textSize = Utils.dp(size) }

    private var usePercentValues = false
    private var drawCenterText = true
    private var rawRotationAngle = 270f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val transparentCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        alpha = 105
    }
    private val centerTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = Utils.dp(12f)
    }
    private val entryLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = Utils.dp(13f)
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val path = Path()
    private val rect = RectF()
    private val circleBox = RectF()
    private var drawAngles = FloatArray(0)
    private var absoluteAngles = FloatArray(0)
    private var startAngle = 0f
    private var rotating = false
    private var angularVelocity = 0f
    private var lastFrameTime = 0L

    /** Keeps a flung pie turning, slowing by dragDecelerationFrictionCoef each frame. */
    private val decelerate = object : Runnable {
        override fun run() {
            val now = AnimationUtils.currentAnimationTimeMillis()
            angularVelocity *= dragDecelerationFrictionCoef
            rotationAngle = rawRotationAngle + angularVelocity * (now - lastFrameTime) / 1000f
            lastFrameTime = now
            invalidate()
            if (abs(angularVelocity) >= 0.001f) postOnAnimation(this) else angularVelocity = 0f
        }
    }

    override fun drawChart(canvas: Canvas, data: PieData) {
        val set = data.dataSet
        // Only the extra offsets shrink the drawing area here; the library's pie also keeps room
        // for the legend when it is drawn outside the chart.
        contentRect.set(extraLeft, extraTop, width - extraRight, height - extraBottom)
        val cx = contentRect.centerX()
        val cy = contentRect.centerY()
        val half = min(contentRect.width(), contentRect.height()) / 2f
        val shift = set.selectionShift
        circleBox.set(cx - half + shift, cy - half + shift, cx + half - shift, cy + half - shift)
        val radius = circleBox.width() / 2f
        if (radius <= 0f) return
        val sum = set.values.fold(0f) { s, e -> s + e.y }
        drawAngles = FloatArray(set.values.size) { 360f * abs(set.values[it].y) / sum }
        absoluteAngles = FloatArray(drawAngles.size)
        var total = 0f
        for (i in drawAngles.indices) {
            total += drawAngles[i]
            absoluteAngles[i] = total
        }
        val holeR = if (isDrawHoleEnabled) radius * holeRadius / 100f else 0f

        drawSlices(canvas, set, cx, cy, radius, holeR)
        if (isDrawHoleEnabled) {
            if (Color.alpha(holePaint.color) > 0) canvas.drawCircle(cx, cy, holeR, holePaint)
            val ringR = radius * transparentCircleRadius / 100f
            if (ringR > holeR && transparentCirclePaint.alpha > 0) {
                path.reset()
                path.addCircle(cx, cy, ringR, Path.Direction.CW)
                path.addCircle(cx, cy, holeR, Path.Direction.CCW)
                canvas.drawPath(path, transparentCirclePaint)
            }
        }
        drawValues(canvas, set, cx, cy, radius, sum)
        if (drawCenterText && centerText.isNotEmpty()) drawCenterText(canvas, cx, cy, if (isDrawHoleEnabled) holeR else radius)
    }

    private fun drawSlices(canvas: Canvas, set: PieDataSet, cx: Float, cy: Float, radius: Float, holeR: Float) {
        val visible = set.values.count { abs(it.y) > 0f }
        var angle = 0f
        for ((i, e) in set.values.withIndex()) {
            val sliceAngle = drawAngles[i]
            if (abs(e.y) > 0f) {
                val r = if (isHighlighted(0, 0, i.toFloat(), e.y)) radius + set.selectionShift else radius
                val gapOuter = if (visible <= 1) 0f else Math.toDegrees((set.sliceSpace / r).toDouble()).toFloat()
                val sweepOuter = max(0f, sliceAngle - gapOuter)
                path.reset()
                if (sweepOuter >= 360f - 0.001f) {
                    path.addCircle(cx, cy, r, Path.Direction.CW)
                    if (holeR > 0f) path.addCircle(cx, cy, holeR, Path.Direction.CCW)
                } else {
                    rect.set(cx - r, cy - r, cx + r, cy + r)
                    path.arcTo(rect, rotationAngle + angle + gapOuter / 2f, sweepOuter, true)
                    if (holeR > 0f) {
                        val gapInner = if (visible <= 1) 0f else Math.toDegrees((set.sliceSpace / holeR).toDouble()).toFloat()
                        val sweepInner = max(0f, sliceAngle - gapInner)
                        rect.set(cx - holeR, cy - holeR, cx + holeR, cy + holeR)
                        path.arcTo(rect, rotationAngle + angle + gapInner / 2f + sweepInner, -sweepInner)
                    } else path.lineTo(cx, cy)
                    path.close()
                }
                paint.color = set.colorAt(i)
                canvas.drawPath(path, paint)
            }
            angle += sliceAngle
        }
    }

    /** Values and entry labels, placed as the library places them. */
    private fun drawValues(canvas: Canvas, set: PieDataSet, cx: Float, cy: Float, radius: Float, sum: Float) {
        valuePaint.color = set.valueTextColor
        valuePaint.textSize = set.valueTextSize
        linePaint.color = set.valueLineColor
        linePaint.strokeWidth = set.valueLineWidth
        val holePercent = holeRadius / 100f
        val labelRadius = radius - if (isDrawHoleEnabled) (radius - radius * holePercent) / 2f else radius / 10f * 3.6f
        val lineHeight = Utils.textHeight(valuePaint, "Q") + Utils.dp(4f)
        val offset = Utils.dp(5f)
        val outside = PieDataSet.ValuePosition.OUTSIDE_SLICE
        for ((i, e) in set.values.withIndex()) {
            val label = e.label
            val xOut = label != null && set.xValuePosition == outside
            val yOut = set.mDrawValues && set.yValuePosition == outside
            val xIn = label != null && set.xValuePosition != outside
            val yIn = set.mDrawValues && set.yValuePosition != outside
            if (!xOut && !yOut && !xIn && !yIn) continue
            val gapMiddle = Math.toDegrees((set.sliceSpace / labelRadius).toDouble()).toFloat()
            val angle = rotationAngle + (if (i == 0) 0f else absoluteAngles[i - 1]) + (drawAngles[i] - gapMiddle / 2f) / 2f
            val bx = cos(Math.toRadians(angle.toDouble())).toFloat()
            val by = sin(Math.toRadians(angle.toDouble())).toFloat()
            val text = formatValue(set, if (usePercentValues) e.y / sum * 100f else e.y)
            if (xOut || yOut) {
                val pct = set.valueLinePart1OffsetPercentage / 100f
                val line1Radius = if (isDrawHoleEnabled) (radius - radius * holePercent) * pct + radius * holePercent else radius * pct
                val x1 = labelRadius * (1 + set.valueLinePart1Length) * bx + cx
                val y1 = labelRadius * (1 + set.valueLinePart1Length) * by + cy
                val toLeft = (angle % 360f).let { it >= 90f && it <= 270f }
                val part2 = labelRadius * set.valueLinePart2Length
                val x2 = if (toLeft) x1 - part2 else x1 + part2
                val align = if (toLeft) Paint.Align.RIGHT else Paint.Align.LEFT
                val lx = if (toLeft) x2 - offset else x2 + offset
                canvas.drawLine(line1Radius * bx + cx, line1Radius * by + cy, x1, y1, linePaint)
                canvas.drawLine(x1, y1, x2, y1, linePaint)
                when {
                    xOut && yOut -> {
                        drawText(canvas, text, lx, y1, align, valuePaint)
                        drawText(canvas, label!!, lx, y1 + lineHeight, align, entryLabelPaint)
                    }
                    xOut -> drawText(canvas, label!!, lx, y1 + lineHeight / 2f, align, entryLabelPaint)
                    else -> drawText(canvas, text, lx, y1 + lineHeight / 2f, align, valuePaint)
                }
            }
            if (xIn || yIn) {
                val x = labelRadius * bx + cx
                val y = labelRadius * by + cy
                when {
                    xIn && yIn -> {
                        drawText(canvas, text, x, y, Paint.Align.CENTER, valuePaint)
                        drawText(canvas, label!!, x, y + lineHeight, Paint.Align.CENTER, entryLabelPaint)
                    }
                    xIn -> drawText(canvas, label!!, x, y + lineHeight / 2f, Paint.Align.CENTER, entryLabelPaint)
                    else -> drawText(canvas, text, x, y + lineHeight / 2f, Paint.Align.CENTER, valuePaint)
                }
            }
        }
    }

    private fun drawText(canvas: Canvas, text: String, x: Float, y: Float, align: Paint.Align, p: Paint) {
        p.textAlign = align
        canvas.drawText(text, x, y, p)
    }

    @Suppress("DEPRECATION")
    private fun drawCenterText(canvas: Canvas, cx: Float, cy: Float, innerRadius: Float) {
        val layout = StaticLayout(
            centerText, centerTextPaint, max(1, ceil(innerRadius * 2f).toInt()),
            Layout.Alignment.ALIGN_CENTER, 1f, 0f, false
        )
        canvas.save()
        canvas.translate(cx - innerRadius, cy - layout.height / 2f)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun angleForPoint(x: Float, y: Float): Float {
        val a = Math.toDegrees(atan2((y - circleBox.centerY()).toDouble(), (x - circleBox.centerX()).toDouble())).toFloat()
        return (a % 360f + 360f) % 360f
    }

    override fun getHighlightByTouchPoint(x: Float, y: Float): Highlight? {
        val data = mData ?: return null
        if (hypot(x - circleBox.centerX(), y - circleBox.centerY()) > circleBox.width() / 2f) return null
        val a = ((angleForPoint(x, y) - rotationAngle) % 360f + 360f) % 360f
        val index = absoluteAngles.indexOfFirst { it > a }
        val e = data.dataSet.values.getOrNull(index) ?: return null
        return Highlight(index.toFloat(), e.y, 0)
    }

    override fun entryForHighlight(h: Highlight): Entry? = mData?.dataSet?.values?.getOrNull(h.x.toInt())

    override fun onTouchStart(x: Float, y: Float) {
        removeCallbacks(decelerate)
        angularVelocity = 0f
        rotating = false
        startAngle = angleForPoint(x, y) - rawRotationAngle
    }

    override fun onDrag(listener: ChartTouchListener, e: MotionEvent, dx: Float, dy: Float): ChartTouchListener.ChartGesture {
        if (!isRotationEnabled) return ChartTouchListener.ChartGesture.NONE
        parent?.requestDisallowInterceptTouchEvent(true)
        rotating = true
        rotationAngle = angleForPoint(e.x, e.y) - startAngle
        invalidate()
        return ChartTouchListener.ChartGesture.ROTATE
    }

    override fun onFlingVelocity(e: MotionEvent, velocityX: Float, velocityY: Float) {
        if (!rotating) return
        val rx = e.x - circleBox.centerX()
        val ry = e.y - circleBox.centerY()
        val r2 = rx * rx + ry * ry
        if (r2 == 0f) return
        // The library measures the angular speed from touch angles sampled during the drag; here
        // it is the tangential part of the fling velocity, (rx·vy − ry·vx)/r² radians per second.
        // For example, a touch 100 px right of the centre flung downward at 500 px/s gives
        // 100·500/10000 = 5 rad/s, about 286°/s.
        angularVelocity = Math.toDegrees(((rx * velocityY - ry * velocityX) / r2).toDouble()).toFloat()
        lastFrameTime = AnimationUtils.currentAnimationTimeMillis()
        postOnAnimation(decelerate)
    }
}
