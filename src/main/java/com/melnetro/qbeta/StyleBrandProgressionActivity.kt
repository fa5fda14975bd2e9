/*
 * Shows the defect-rate progression for one audit, either across styles for a brand or across
 * inspection dates for a style. The view model keeps the audit code and mode, and each creation
 * reloads the audit from them. init binds the views and then calls setAvailableData. That method
 * fills the summary texts and logo, builds parallel lists of chart points, circle colours and
 * x-axis labels, and passes them to setData. It then sets up the axes, whose label formatters read
 * those same lists by the point's x index.
 */
package com.melnetro.qbeta

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.SaveData
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Works in brand mode when the "Brand" extra is true and in style mode otherwise, and isBrand
 * picks which progression and labels are used throughout.
 */
class StyleBrandProgressionActivity : BaseActivity() {
    var auditData = AuditData()
    var mChart: LineChart? = null
    /**
     * Set to the number of stats points; it fixes the x-axis label count and decides whether a
     * custom label formatter is installed.
     */
    var iAxisSize: Int = 0
    /**
     * Each point's x is its index in stats, so index i in values, alColors and the label lists all
     * refer to the same audit.
     */
    var values: ArrayList<Entry> = ArrayList()
    var alColors: ArrayList<Int> = ArrayList()
    /**
     * Filled only in brand mode, with one style label per point.
     */
    var alXValues: ArrayList<String> = ArrayList()
    /**
     * Filled only in style mode, with one inspection date per point, stored in hours.
     */
    var alXLongValues: ArrayList<Long> = ArrayList()
    var ivBrand: ImageView? = null
    var tvStyleBrand: TextView? = null
    var tvInlineDr: TextView? = null
    var tvFinalDr: TextView? = null
    var tvPreShipmentDr: TextView? = null
    /**
     * Held by a view model, so the audit code and mode survive configuration changes;
     * savedInstanceState is only used to tell a fresh start from a re-creation.
     */
    val saveData: SaveData by viewModels()
    var auditCode = ""
    var tvTitleActivity: TextView? = null
    var isBrand = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_style_brand_progression)

        // On a fresh start, the intent extras are copied into saveData. "AuditCode" is required,
        // because a missing extra fails the !!.
        if (null == savedInstanceState) {
            saveData.clear()
            auditCode = intent.getStringExtra("AuditCode")!!
            auditData = Common.getReportAuditData(context, auditCode)
            isBrand = intent.getBooleanExtra("Brand", false)
            saveData.auditCode = auditCode
            saveData.isBrand = isBrand
        }
        // Runs in both cases, so from here on the state comes from saveData, and on a fresh start
        // the audit is loaded a second time.
        restoreData()
        init()
    }

    private fun restoreData() {
        auditCode = saveData.auditCode
        auditData = Common.getReportAuditData(context, auditCode)
        isBrand = saveData.isBrand
    }

    /**
     * Brand progression, brand name and brand logo are read with !! even in style mode, so brand
     * data must exist for either mode.
     */
    private fun setAvailableData() {
        try {
            var inlineDr = auditData.brandProgression!!.inlineDr.toString()
            var finalDr = auditData.brandProgression!!.finalDr.toString()
            var preShipmentDr = auditData.brandProgression!!.preShipmentDr.toString()
            var stats = auditData.brandProgression!!.stats
            var name = auditData.auditDetails!!.brand!!.name!!

            if (!isBrand) {
                inlineDr = auditData.styleProgression!!.inlineDr.toString()
                finalDr = auditData.styleProgression!!.finalDr.toString()
                preShipmentDr = auditData.styleProgression!!.preShipmentDr.toString()
                stats = auditData.styleProgression!!.stats
                name = auditData.auditDetails!!.style!!.name!!
            }
            tvInlineDr!!.text = inlineDr + "%"
            tvFinalDr!!.text = finalDr + "%"
            tvPreShipmentDr!!.text = preShipmentDr + "%"

            // stats must be non-null here; an empty list stops the method at the check further
            // down.
            iAxisSize = stats!!.size

            if (isBrand) {
                tvTitleActivity!!.text = getString(R.string.lblBrandProgressionAtVendor)
                tvStyleBrand!!.text = name
                findViewById<TextView>(R.id.tvXAxis).text = getString(R.string.styleNo)
            } else {
                tvTitleActivity!!.text = getString(R.string.lblStyleProgressionHistory)
                tvStyleBrand!!.text = getString(R.string.styleNo) + ": " + name
                findViewById<TextView>(R.id.tvXAxis).text = getString(R.string.inspectionDate)
            }

            val radiusDP = 70f
            // Converts dp to pixels for the current screen; for example, 70 dp at density 2.0
            // gives 140 px.
            val radiusPixel =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDP, resources.displayMetrics)
                    .toInt()

            val marginDP = 1f
            val marginPixel =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDP, resources.displayMetrics).toInt()
            // Builds a "#"-prefixed hex string from the colour int, as
            // RoundedCornersTransformation is given a colour string here.
            val borderColor = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.cbColor))

            val borderDP = 3f
            val borderPixel =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderDP, resources.displayMetrics).toInt()

            // Always loads the brand logo, in style mode too.
            Glide.with(this).load(auditData.auditDetails!!.brand!!.logo!!)
                .apply(
                    RequestOptions.bitmapTransform(
                        RoundedCornersTransformation(
                            this, radiusPixel, marginPixel, borderColor, borderPixel
                        )
                    )
                )
                .into(ivBrand!!)


            // Returning here also skips the chart and axis setup below, so with no stats the chart
            // has no data and keeps its default look.
            if (stats.isEmpty()) {
                return
            }
            for (i in 0 until stats.size) {
                val dr = stats[i].dr.toString()
                val auditResult = stats[i].auditResult
                val auditStage = stats[i].auditStage
                val auditDate = stats[i].auditDate

                // Dates are kept as hours since the epoch for the x-axis formatter
                var date = SimpleDateFormat("yyyy-MM-dd").parse(auditDate)
                var millis = date.time
                // Hours rather than millis keeps the stored value small; the formatter converts
                // back with HOURS.toMillis, so both sides must use the same unit.
                // Rounding up keeps the hour inside the same local day when the zone offset is
                // not a whole number of hours.
                var dateValue = TimeUnit.MILLISECONDS.toHours(millis + TimeUnit.HOURS.toMillis(1) - 1)

                // A ParseException here is confined to this point's entry and label, and the loop
                // continues with the next stat.
                try {
                    if (isBrand) {
                        name = stats[i].style.toString()
                        values.add(Entry(Common.parseDecimal(i.toString()).toFloat(), Common.parseDecimal(dr).toFloat()))
                        alXValues.add(name)
                    } else {
                        values.add(Entry(Common.parseDecimal(i.toString()).toFloat(), Common.parseDecimal(dr).toFloat()))
                        alXLongValues.add(dateValue)
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

                when {
                    auditResult.equals("P", ignoreCase = true) -> {
                        alColors.add(Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(context, R.color.colorGreen))))
                    }
                    (auditResult.equals("F", ignoreCase = true)) && (auditStage.equals("Final", ignoreCase = true)) -> {
                        alColors.add(Color.parseColor("#EC474A"))
                    }
                    else -> {
                        alColors.add(Color.parseColor("#ACACAC"))
                    }
                }
            }

            // Must run before the axis setup, because leftAxis.axisMaximum reads mChart.yMax from
            // this data.
            setData(values, alColors)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        try {
            mChart!!.description.isEnabled = false
            mChart!!.setTouchEnabled(true)
            mChart!!.dragDecelerationFrictionCoef = 0.9f
            mChart!!.isDragEnabled = true
            mChart!!.setScaleEnabled(true)
            mChart!!.setDrawGridBackground(true)
            mChart!!.isHighlightPerDragEnabled = true
            mChart!!.invalidate()
            mChart!!.legend.isEnabled = false

            val xAxis = mChart!!.xAxis
            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.textSize = 8f
            xAxis.textColor = getColor(R.color.tabColor)
            xAxis.setDrawAxisLine(true)
            xAxis.setDrawGridLines(true)
            xAxis.setCenterAxisLabels(false)
            xAxis.labelRotationAngle = -90f
            xAxis.setDrawLabels(true)
            xAxis.granularity = 1f
            xAxis.isGranularityEnabled = true
            // Forcing the count to the number of points gives one label per point when combined
            // with granularity 1.
            xAxis.setLabelCount(iAxisSize, true)
            xAxis.setDrawLimitLinesBehindData(false)

            // With one point or fewer, no formatter is installed and the axis shows its default
            // numeric labels.
            if (iAxisSize > 1) {
                if (!isBrand) {
                    xAxis.valueFormatter = object : IAxisValueFormatter {
                        private val mFormat = SimpleDateFormat("dd MMM")

                        override fun getFormattedValue(value: Float, axis: AxisBase): String {
                            // The axis value is the point's index, so value 2 reads
                            // alXLongValues[2] and shows it as day and short month.
                            val millis = TimeUnit.HOURS.toMillis(alXLongValues[value.toInt()])
                            return mFormat.format(Date(millis))
                        }
                    }
                } else
                    xAxis.valueFormatter = IAxisValueFormatter { value, axis -> return@IAxisValueFormatter alXValues[value.toInt()] }
            }
            mChart!!.setDrawGridBackground(true)
            mChart!!.setGridBackgroundColor(getColor(R.color.statsGraphColor))
            mChart!!.setExtraOffsets(0f,0f, 0.0f, 10.0f)

            val leftAxis: YAxis = mChart!!.axisLeft
            leftAxis.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
            leftAxis.textColor = getColor(R.color.tabColor)
            leftAxis.setDrawGridLines(true)
            leftAxis.isGranularityEnabled = true
            leftAxis.granularity = 1f

            // Leaves 10 units of headroom above the highest rate; a top defect rate of 45 gives an
            // axis maximum of 55.
            leftAxis.axisMaximum = (mChart!!.yMax+10)
            leftAxis.textSize = 8f

            val rightAxis: YAxis = mChart!!.axisRight
            rightAxis.isEnabled = false
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Wraps all points in one left-axis cubic line. setCircleColors applies alColors to the
     * circles in point order, and every circle hole is grey.
     */
    private fun setData(values: ArrayList<Entry>, alColors: ArrayList<Int>) {
        val set1 = LineDataSet(values, "DataSet 1")

        set1.axisDependency = YAxis.AxisDependency.LEFT
        set1.mode = LineDataSet.Mode.CUBIC_BEZIER
        set1.color = getColor(R.color.tabColor)
        set1.valueTextColor = ColorTemplate.getHoloBlue()
        set1.lineWidth = 2.5f
        set1.setDrawFilled(true)
        set1.setDrawCircles(true)
        set1.setDrawValues(false)
        set1.fillAlpha = 65
        set1.fillDrawable = ContextCompat.getDrawable(this, R.drawable.line_chart_gradient)
        set1.setDrawCircleHole(true)
        set1.circleHoleRadius = 3f
        set1.setCircleColorHole(Color.parseColor("#ACACAC"))
        // Clears the data set's default circle colour before the per-point list is applied.
        set1.resetCircleColors()
        set1.circleRadius = 5f
        set1.setCircleColors(alColors)
        val dataSets = ArrayList<ILineDataSet>()
        dataSets.add(set1) // add the data sets

        // create a data object with the data sets
        val data = LineData(dataSets)
        data.setValueTextColor(getColor(R.color.tabColor))
        data.setValueTextSize(9f)

        // set data
        mChart!!.setDrawBorders(true)
        mChart!!.setBorderColor(Color.parseColor("#B1B1B1"))
        mChart!!.setBorderWidth(2f)
        mChart!!.data = data
        mChart!!.invalidate()
    }

    /**
     * Views are bound before setAvailableData, which dereferences each of them with !!.
     */
    private fun init() {
        ivBrand = findViewById(R.id.ivBrand)
        tvTitleActivity = findViewById(R.id.tvTitleActivity)
        mChart = findViewById(R.id.lineChart)
        tvStyleBrand = findViewById(R.id.tvStyleBrand)
        tvInlineDr = findViewById(R.id.tvInlineDr)
        tvFinalDr = findViewById(R.id.tvFinalDr)
        tvPreShipmentDr = findViewById(R.id.tvPreShipmentDr)

        setAvailableData()
    }
}
