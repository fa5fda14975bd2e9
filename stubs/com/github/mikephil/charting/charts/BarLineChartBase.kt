// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.utils.Utils
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * A chart with an x axis and a left and a right y axis that draws line and bar data: grid,
 * limit lines, labels from the axes' formatters, circles, values and the selection. It can be
 * panned once zoomed in and zoomed with two fingers or a double tap.
 */
abstract class BarLineChartBase<T : ChartData<*>> @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : Chart<T>(context, attrs, defStyle) {

    @get:JvmName("getXAxisValue")
    val xAxis = XAxis()
    fun getXAxis(): XAxis = xAxis

    @get:JvmName("getAxisLeftValue")
    val axisLeft = YAxis(YAxis.AxisDependency.LEFT)
    fun getAxisLeft(): YAxis = axisLeft

    val axisRight = YAxis(YAxis.AxisDependency.RIGHT)

    @set:JvmName("setDragEnabledValue")
    var isDragEnabled = true
    fun setDragEnabled(enabled: Boolean) { isDragEnabled = enabled }

    @set:JvmName("setScaleEnabledValue")
    var isScaleEnabled = true
    fun setScaleEnabled(enabled: Boolean) { isScaleEnabled = enabled }

    /** While not zoomed in, a drag (when dragging is on) selects the entry under the finger. */
    @set:JvmName("setHighlightPerDragEnabledValue")
    var isHighlightPerDragEnabled = true
    fun setHighlightPerDragEnabled(enabled: Boolean) { isHighlightPerDragEnabled = enabled }

    fun setDrawGridBackground(enabled: Boolean) { drawGridBackground = enabled }
    fun setGridBackgroundColor(color: Int) { gridBackgroundPaint.color = color }
    fun setDrawBorders(enabled: Boolean) { drawBorders = enabled }

    @set:JvmName("setBorderColorValue")
    var borderColor = Color.BLACK
    fun setBorderColor(color: Int) { borderColor = color }

    /** Width in dp. */
    @set:JvmName("setBorderWidthValue")
    var borderWidth = Utils.dp(1f)
        set(value) { field = Utils.dp(value) }
    fun setBorderWidth(width: Float) { borderWidth = width }

    private var drawGridBackground = false
    private var drawBorders = false
    private val gridBackgroundPaint = Paint().apply { color = Color.rgb(240, 240, 240) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val rect = RectF()
    private var zoomX = 1f
    private var zoomY = 1f
    private var panX = 0f
    private var panY = 0f

    /** The data objects in the order they are drawn. */
    internal open fun orderedGroups(data: T): List<ChartData<*>> = data.groups

    private fun px(x: Float): Float =
        contentRect.left + (x - xAxis.mAxisMinimum) / (xAxis.mAxisMaximum - xAxis.mAxisMinimum) * contentRect.width() * zoomX + panX

    private fun py(y: Float, axis: YAxis): Float =
        contentRect.bottom - (y - axis.mAxisMinimum) / (axis.mAxisMaximum - axis.mAxisMinimum) * contentRect.height() * zoomY + panY

    private fun valueX(px: Float): Float =
        xAxis.mAxisMinimum + (px - contentRect.left - panX) / (contentRect.width() * zoomX) * (xAxis.mAxisMaximum - xAxis.mAxisMinimum)

    private fun valueY(py: Float, axis: YAxis): Float =
        axis.mAxisMinimum + (contentRect.bottom + panY - py) / (contentRect.height() * zoomY) * (axis.mAxisMaximum - axis.mAxisMinimum)

    private fun axisOf(set: DataSet<*>): YAxis = if (set.axisDependency == YAxis.AxisDependency.LEFT) axisLeft else axisRight

    private fun inX(x: Float) = x >= contentRect.left - 1f && x <= contentRect.right + 1f
    private fun inY(y: Float) = y >= contentRect.top - 1f && y <= contentRect.bottom + 1f

    override fun drawChart(canvas: Canvas, data: T) {
        xAxis.calculate(data.xMin, data.xMax)
        axisLeft.calculate(data.yMin(YAxis.AxisDependency.LEFT), data.yMax(YAxis.AxisDependency.LEFT))
        axisRight.calculate(data.yMin(YAxis.AxisDependency.RIGHT), data.yMax(YAxis.AxisDependency.RIGHT))
        // Space for the labels is measured on the whole range, the labels drawn are the visible ones.
        for (axis in arrayOf(xAxis, axisLeft, axisRight)) axis.computeAxisValues(axis.mAxisMinimum, axis.mAxisMaximum)
        calculateOffsets()
        xAxis.computeAxisValues(valueX(contentRect.left), valueX(contentRect.right))
        for (axis in arrayOf(axisLeft, axisRight)) axis.computeAxisValues(valueY(contentRect.bottom, axis), valueY(contentRect.top, axis))

        if (drawGridBackground) canvas.drawRect(contentRect, gridBackgroundPaint)
        if (drawBorders) {
            stroke(borderColor, borderWidth)
            canvas.drawRect(contentRect, paint)
        }
        drawAxisLinesAndGrid(canvas)

        canvas.save()
        canvas.clipRect(contentRect)
        drawLimitLines(canvas, true)
        for (group in orderedGroups(data)) {
            when (group) {
                is BarData -> for (set in group.mDataSets) drawBars(canvas, set, group.barWidth)
                is LineData -> for (set in group.mDataSets) drawLine(canvas, set)
            }
        }
        drawLimitLines(canvas, false)
        drawHighlights(canvas, data)
        canvas.restore()

        for (set in data.sets) if (set is LineDataSet) drawCircles(canvas, set)
        drawAxisLabels(canvas)
        if (data.entryCount < 100 * zoomX) for (set in data.sets) drawValues(canvas, set)
    }

    private fun stroke(color: Int, width: Float) {
        paint.style = Paint.Style.STROKE
        paint.color = color
        paint.strokeWidth = width
        paint.pathEffect = null
    }

    private fun fill(color: Int) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.pathEffect = null
    }

    private fun labelSize(axis: AxisBase): Pair<Float, Float> {
        labelPaint.textSize = axis.textSize
        var width = 0f
        for (v in axis.mEntries) width = max(width, labelPaint.measureText(axis.formattedLabel(v)))
        return width to Utils.textHeight(labelPaint, "Q").toFloat()
    }

    private fun xLabelHeight(): Float {
        val (w, h) = labelSize(xAxis)
        val a = Math.toRadians(xAxis.labelRotationAngle.toDouble())
        return (abs(w * sin(a)) + abs(h * cos(a))).toFloat()
    }

    private fun calculateOffsets() {
        var left = 0f
        var top = 0f
        var right = 0f
        var bottom = 0f
        if (axisLeft.isEnabled && axisLeft.mDrawLabels) left += labelSize(axisLeft).first + axisLeft.xOffset * 2
        if (axisRight.isEnabled && axisRight.mDrawLabels) right += labelSize(axisRight).first + axisRight.xOffset * 2
        if (xAxis.isEnabled && xAxis.mDrawLabels) {
            val h = xLabelHeight() + xAxis.yOffset
            if (xAxis.position == XAxis.XAxisPosition.BOTTOM) bottom += h else top += h
        }
        val minOffset = Utils.dp(15f)
        contentRect.set(
            max(minOffset, left + extraLeft), max(minOffset, top + extraTop),
            width - max(minOffset, right + extraRight), height - max(minOffset, bottom + extraBottom)
        )
    }

    private fun drawAxisLinesAndGrid(canvas: Canvas) {
        val r = contentRect
        if (xAxis.isEnabled) {
            if (xAxis.mDrawGridLines) {
                stroke(xAxis.gridColor, 1f)
                for (v in xAxis.mEntries) px(v).let { if (inX(it)) canvas.drawLine(it, r.top, it, r.bottom, paint) }
            }
            if (xAxis.mDrawAxisLine) {
                stroke(xAxis.axisLineColor, 1f)
                val y = if (xAxis.position == XAxis.XAxisPosition.BOTTOM) r.bottom else r.top
                canvas.drawLine(r.left, y, r.right, y, paint)
            }
        }
        for (axis in arrayOf(axisLeft, axisRight)) {
            if (!axis.isEnabled) continue
            if (axis.mDrawGridLines) {
                stroke(axis.gridColor, 1f)
                for (v in axis.mEntries) py(v, axis).let { if (inY(it)) canvas.drawLine(r.left, it, r.right, it, paint) }
            }
            if (axis.mDrawAxisLine) {
                stroke(axis.axisLineColor, 1f)
                val x = if (axis === axisLeft) r.left else r.right
                canvas.drawLine(x, r.top, x, r.bottom, paint)
            }
        }
    }

    private fun drawLimitLines(canvas: Canvas, behindData: Boolean) {
        for (axis in arrayOf(xAxis, axisLeft, axisRight)) {
            if (!axis.isEnabled || axis.mDrawLimitLinesBehindData != behindData) continue
            for (l in axis.mLimitLines) {
                stroke(l.lineColor, l.lineWidth)
                paint.pathEffect = l.dashPathEffect
                path.reset()
                if (axis is YAxis) {
                    val y = py(l.limit, axis)
                    path.moveTo(contentRect.left, y)
                    path.lineTo(contentRect.right, y)
                } else {
                    val x = px(l.limit)
                    path.moveTo(x, contentRect.bottom)
                    path.lineTo(x, contentRect.top)
                }
                canvas.drawPath(path, paint)
                if (l.label.isNotEmpty()) {
                    // Limit line labels always use 10 dp black text at one fixed place, and the
                    // LimitLine's own text size, colour and label position are ignored.
                    // MPAndroidChart uses those settings. Its default position puts a y limit
                    // line's label at the right end above the line, while here it sits at the
                    // left.
                    labelPaint.textSize = Utils.dp(10f)
                    labelPaint.color = Color.BLACK
                    labelPaint.textAlign = Paint.Align.LEFT
                    val h = Utils.textHeight(labelPaint, l.label)
                    if (axis is YAxis) canvas.drawText(l.label, contentRect.left + axis.xOffset, py(l.limit, axis) - l.lineWidth - axis.yOffset, labelPaint)
                    else canvas.drawText(l.label, px(l.limit) + l.lineWidth + axis.xOffset, contentRect.top + axis.yOffset + h, labelPaint)
                }
            }
        }
    }

    private fun drawLine(canvas: Canvas, set: LineDataSet) {
        if (set.values.isEmpty()) return
        val axis = axisOf(set)
        val xs = FloatArray(set.values.size) { px(set.values[it].x) }
        val ys = FloatArray(set.values.size) { py(set.values[it].y, axis) }
        path.reset()
        path.moveTo(xs[0], ys[0])
        val n = xs.size
        for (j in 1 until n) {
            if (set.mode == LineDataSet.Mode.CUBIC_BEZIER) {
                val pp = max(j - 2, 0)
                val nx = min(j + 1, n - 1)
                val k = set.cubicIntensity
                path.cubicTo(
                    xs[j - 1] + (xs[j] - xs[pp]) * k, ys[j - 1] + (ys[j] - ys[pp]) * k,
                    xs[j] - (xs[nx] - xs[j - 1]) * k, ys[j] - (ys[nx] - ys[j - 1]) * k,
                    xs[j], ys[j]
                )
            } else path.lineTo(xs[j], ys[j])
        }
        if (set.mDrawFilled) {
            // Filled down to the axis bottom for positive data, up to its top for negative data.
            val level = when {
                set.yMin >= 0f -> axis.mAxisMinimum
                set.yMax <= 0f -> axis.mAxisMaximum
                else -> 0f
            }
            val fillPath = Path(path)
            fillPath.lineTo(xs[n - 1], py(level, axis))
            fillPath.lineTo(xs[0], py(level, axis))
            fillPath.close()
            val drawable = set.fillDrawable
            if (drawable != null) {
                canvas.save()
                canvas.clipPath(fillPath)
                drawable.setBounds(contentRect.left.toInt(), contentRect.top.toInt(), contentRect.right.toInt(), contentRect.bottom.toInt())
                drawable.draw(canvas)
                canvas.restore()
            } else {
                fill(set.fillColor)
                paint.alpha = set.fillAlpha
                canvas.drawPath(fillPath, paint)
            }
        }
        stroke(set.color, set.lineWidth)
        canvas.drawPath(path, paint)
    }

    private fun barRect(e: Entry, barWidth: Float, axis: YAxis): RectF {
        rect.set(px(e.x - barWidth / 2f), py(max(e.y, 0f), axis), px(e.x + barWidth / 2f), py(min(e.y, 0f), axis))
        return rect
    }

    private fun drawBars(canvas: Canvas, set: BarDataSet, barWidth: Float) {
        val axis = axisOf(set)
        set.values.forEachIndexed { i, e ->
            fill(set.colorAt(i))
            canvas.drawRect(barRect(e, barWidth, axis), paint)
        }
    }

    private fun drawCircles(canvas: Canvas, set: LineDataSet) {
        if (!set.mDrawCircles) return
        val axis = axisOf(set)
        set.values.forEachIndexed { i, e ->
            val x = px(e.x)
            val y = py(e.y, axis)
            if (!inX(x) || !inY(y)) return@forEachIndexed
            fill(set.mCircleColors[i % set.mCircleColors.size])
            canvas.drawCircle(x, y, set.circleRadius, paint)
            if (set.mDrawCircleHole && set.circleHoleRadius < set.circleRadius) {
                fill(set.circleColorHole)
                canvas.drawCircle(x, y, set.circleHoleRadius, paint)
            }
        }
    }

    private fun drawValues(canvas: Canvas, set: DataSet<*>) {
        if (!set.mDrawValues) return
        val axis = axisOf(set)
        valuePaint.color = set.valueTextColor
        valuePaint.textSize = set.valueTextSize
        valuePaint.textAlign = Paint.Align.CENTER
        val textHeight = Utils.textHeight(valuePaint, "8")
        for (e in set.values) {
            val x = px(e.x)
            var y = py(e.y, axis)
            if (!inX(x) || !inY(y)) continue
            y -= if (set is LineDataSet) {
                (if (set.mDrawCircles) set.circleRadius * 1.75f else set.circleRadius * 0.875f)
            } else {
                if (e.y >= 0f) Utils.dp(4.5f) else -(textHeight + Utils.dp(4.5f))
            }
            canvas.drawText(formatValue(set, e.y), x, y, valuePaint)
        }
    }

    private fun drawHighlights(canvas: Canvas, data: T) {
        val highs = mIndicesToHighlight ?: return
        for (h in highs) {
            val group = data.groups.getOrNull(h.dataIndex) ?: continue
            val set = group.sets.getOrNull(h.dataSetIndex) ?: continue
            val e = entryIn(set, h) ?: continue
            val axis = axisOf(set)
            if (set is LineDataSet) {
                stroke(set.highLightColor, set.highlightLineWidth)
                val x = px(e.x)
                val y = py(e.y, axis)
                canvas.drawLine(x, contentRect.top, x, contentRect.bottom, paint)
                canvas.drawLine(contentRect.left, y, contentRect.right, y, paint)
            } else if (set is BarDataSet && group is BarData) {
                fill(set.highLightColor)
                paint.alpha = set.highLightAlpha
                canvas.drawRect(barRect(e, group.barWidth, axis), paint)
            }
        }
    }

    private fun drawAxisLabels(canvas: Canvas) {
        if (xAxis.isEnabled && xAxis.mDrawLabels) {
            labelPaint.textSize = xAxis.textSize
            labelPaint.color = xAxis.textColor
            labelPaint.textAlign = Paint.Align.CENTER
            val h = xLabelHeight()
            val centerY = if (xAxis.position == XAxis.XAxisPosition.BOTTOM) contentRect.bottom + xAxis.yOffset + h / 2f
                else contentRect.top - xAxis.yOffset - h / 2f
            val fm = labelPaint.fontMetrics
            for (i in xAxis.mEntries.indices) {
                val x = px(xAxis.mLabelPositions[i])
                if (!inX(x)) continue
                canvas.save()
                canvas.translate(x, centerY)
                canvas.rotate(xAxis.labelRotationAngle)
                canvas.drawText(xAxis.formattedLabel(xAxis.mEntries[i]), 0f, -(fm.ascent + fm.descent) / 2f, labelPaint)
                canvas.restore()
            }
        }
        for (axis in arrayOf(axisLeft, axisRight)) {
            if (!axis.isEnabled || !axis.mDrawLabels) continue
            labelPaint.textSize = axis.textSize
            labelPaint.color = axis.textColor
            labelPaint.textAlign = if (axis === axisLeft) Paint.Align.RIGHT else Paint.Align.LEFT
            val x = if (axis === axisLeft) contentRect.left - axis.xOffset else contentRect.right + axis.xOffset
            val offset = Utils.textHeight(labelPaint, "A") / 2.5f
            for (i in axis.mEntries.indices) {
                val y = py(axis.mLabelPositions[i], axis)
                if (!inY(y)) continue
                canvas.drawText(axis.formattedLabel(axis.mEntries[i]), x, y + offset, labelPaint)
            }
        }
    }

    private fun entryIn(set: DataSet<*>, h: Highlight): Entry? =
        set.values.firstOrNull { it.x == h.x && it.y == h.y } ?: set.values.firstOrNull { it.x == h.x }

    override fun entryForHighlight(h: Highlight): Entry? {
        val set = mData?.groups?.getOrNull(h.dataIndex)?.sets?.getOrNull(h.dataSetIndex) ?: return null
        return entryIn(set, h)
    }

    /** The entry nearest in x to the touch (then nearest in distance), within 500 dp. */
    override fun getHighlightByTouchPoint(x: Float, y: Float): Highlight? {
        val data = mData ?: return null
        var best: Highlight? = null
        var bestDx = Float.MAX_VALUE
        var bestDistance = Float.MAX_VALUE
        data.groups.forEachIndexed { g, group ->
            group.sets.forEachIndexed { s, set ->
                val axis = axisOf(set)
                for (e in set.values) {
                    val dx = abs(px(e.x) - x)
                    val distance = hypot(dx, py(e.y, axis) - y)
                    if (dx < bestDx || (dx == bestDx && distance < bestDistance)) {
                        bestDx = dx
                        bestDistance = distance
                        best = Highlight(e.x, e.y, s).also { it.dataIndex = g }
                    }
                }
            }
        }
        return if (bestDistance <= Utils.dp(500f)) best else null
    }

    private fun clampPan() {
        panX = panX.coerceIn(-(zoomX - 1f) * contentRect.width(), 0f)
        panY = panY.coerceIn(0f, (zoomY - 1f) * contentRect.height())
    }

    override fun onDrag(listener: ChartTouchListener, e: MotionEvent, dx: Float, dy: Float): ChartTouchListener.ChartGesture {
        if (!isDragEnabled) return ChartTouchListener.ChartGesture.NONE
        // A pan stops when the finger lifts because there is no drag deceleration here. In
        // MPAndroidChart deceleration is on by default, so the chart keeps moving after a quick
        // swipe.
        if (zoomX > 1f || zoomY > 1f) {
            parent?.requestDisallowInterceptTouchEvent(true)
            panX += dx
            panY += dy
            clampPan()
            invalidate()
            gestureListener?.onChartTranslate(e, dx, dy)
            return ChartTouchListener.ChartGesture.DRAG
        }
        if (!isHighlightPerDragEnabled) return ChartTouchListener.ChartGesture.NONE
        listener.highlightDrag(listener.highlightAt(e.x, e.y))
        return ChartTouchListener.ChartGesture.DRAG
    }

    /** Zooms both axes by factor around the focus point, never below the whole range. */
    override fun onPinch(factor: Float, focusX: Float, focusY: Float): Boolean {
        // Both axes always zoom by the same factor. MPAndroidChart, with pinch zoom off by
        // default, zooms only along the axis in which the two fingers are farther apart.
        if (!isScaleEnabled || contentRect.isEmpty) return false
        parent?.requestDisallowInterceptTouchEvent(true)
        val fractionX = (focusX - contentRect.left - panX) / (contentRect.width() * zoomX)
        val fractionY = (contentRect.bottom + panY - focusY) / (contentRect.height() * zoomY)
        zoomX = max(1f, zoomX * factor)
        zoomY = max(1f, zoomY * factor)
        panX = focusX - contentRect.left - fractionX * contentRect.width() * zoomX
        panY = focusY - contentRect.bottom + fractionY * contentRect.height() * zoomY
        clampPan()
        invalidate()
        return true
    }
}
