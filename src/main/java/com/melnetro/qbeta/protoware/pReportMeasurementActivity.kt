/*
 * Shows, for one audit, how many readings of each measurement point sat at spec, within tolerance
 * or out of tolerance across all samples. onCreate takes the audit code and logo from the
 * launching intent. init then fills the header and calls setAvailableData. That method loads the
 * saved JSON report, tallies readings into three ContentValues counters and turns them into
 * Information rows for the nested RvMeasurement adapter. Each row draws its counts as a stacked
 * progress bar, and tapping a row opens the per-point detail screen with the same audit code and
 * logo.
 */
package com.melnetro.qbeta.protoware

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.models.DigitalReport

/**
 * init runs inside onCreate after the layout is set, and it needs those views to exist.
 */
class pReportMeasurementActivity : BaseActivity() {
    var rvMeasurement: RecyclerView? = null
    /**
     * Audit code from the launching intent; it keys the stored report and is passed on to the
     * detail screen when a row is tapped.
     */
    var auditCode = ""
    var sLogo: String = ""
    /**
     * One Information row per distinct point name, filled once by setAvailableData and handed to
     * the adapter by reference.
     */
    var alMeasurement: ArrayList<Information> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_preport_measurement)
        val intent = intent
        // Both extras are asserted non-null, so the intent must carry AuditCode and Logo strings.
        auditCode = intent.getStringExtra("AuditCode")!!
        sLogo = intent.getStringExtra("Logo")!!
        init()
    }

    /**
     * Tallies every reading of every sample into per-point counters, then builds one row per point
     * with its counts as decimal strings. Any exception not caught by the inner
     * NumberFormatException handler, such as a null asserted field, reaches the outer catch and is
     * only logged, and no adapter is attached.
     */
    private fun setAvailableData() {
        val sharedpreferences: SharedPreferences = getSharedPreferences("Info", Context.MODE_PRIVATE)
        // The report is stored as Gson JSON under the audit code followed by AuditDataReport in
        // the Info preferences file.
        val reportData = sharedpreferences.getString(auditCode + "AuditDataReport", "")
        val digitalReport = Gson().fromJson(reportData, DigitalReport::class.java)
        val ivBrand = findViewById<View>(R.id.ivBrand) as ImageView
        Common.setPicture(context, sLogo, ivBrand, false)
        var points = ArrayList<String>()
        val cvPointsOut = ContentValues()
        val cvPointsWithin = ContentValues()
        val cvPointsActual = ContentValues()
        try {
            // Readings are counted per point name, so a point read in three samples adds three
            // across its counters.
            for (sample in digitalReport.data?.auditData?.measurements!!.samples!!) {
                for (detail in sample.points!!) {
                    val pointName = detail.pointName
                    val minus = detail.tolerance!!.minus
                    val plus = detail.tolerance!!.plus
                    // an empty reading counts as 0
                    val value = if (!detail.value!!.equals("", ignoreCase = true)) (try { detail.value!!.toFloat() } catch (e: NumberFormatException) { 0f }) else 0f
                    val specs = detail.specs
                    // points keeps distinct names in first-seen order, which is the row order
                    // before the sorts below.
                    if (!points.contains(pointName)) {
                        points.add(pointName!!)
                    }
                    try {
                        val specsValue = specs!!
                        val minusValue = minus!!
                        val plusValue = plus!!
                        // With specs 10, minus 1 and plus 2: a value of 10 or an empty reading
                        // goes to actual, 9.5 or 12 falls in the 9 to 12 band and goes to within,
                        // and 12.5 or 8 goes to out.
                        if (value == 0f || value == specsValue) {
                            var add_point = false
                            // Searches for a case-insensitive key match and stores the incremented
                            // count under the current name; a first sighting stores 1.
                            for ((key, value1) in cvPointsActual.valueSet()) {
                                if (key.equals(pointName, ignoreCase = true)) {
                                    cvPointsActual.put(pointName, value1.toString().toInt() + 1)
                                    add_point = true
                                    break
                                }
                            }
                            if (!add_point) {
                                cvPointsActual.put(pointName, 1)
                            }
                        } else if (value >= specsValue - minusValue && value <= specsValue + plusValue) {
                            var add_point = false
                            for ((key, value1) in cvPointsWithin.valueSet()) {
                                if (key.equals(pointName, ignoreCase = true)) {
                                    cvPointsWithin.put(pointName, value1.toString().toInt() + 1)
                                    add_point = true
                                    break
                                }
                            }
                            if (!add_point) {
                                cvPointsWithin.put(pointName, 1)
                            }
                        } else {
                            var add_point = false
                            for ((key, value1) in cvPointsOut.valueSet()) {
                                if (key.equals(pointName, ignoreCase = true)) {
                                    cvPointsOut.put(pointName, value1.toString().toInt() + 1)
                                    add_point = true
                                    break
                                }
                            }
                            if (!add_point) {
                                cvPointsOut.put(pointName, 1)
                            }
                        }
                    } catch (e: NumberFormatException) {
                        // A NumberFormatException during classification counts the reading as
                        // actual, the same bucket as an empty or zero value.
                        var add_point = false
                        Log.e("NumberFormatException", "Number")
                        for ((key, value1) in cvPointsActual.valueSet()) {
                            if (key.equals(pointName, ignoreCase = true)) {
                                cvPointsActual.put(pointName, value1.toString().toInt() + 1)
                                add_point = true
                                break
                            }
                        }
                        if (!add_point) {
                            cvPointsActual.put(pointName, 1)
                        }
                    }
                }
            }
            for ((key, value1) in cvPointsOut.valueSet()) {
                Log.e("OutOf", key + " : " + value1.toString().toInt() + " : ")
            }
            for ((key, value1) in cvPointsWithin.valueSet()) {
                Log.e("Within", key + " : " + value1.toString().toInt() + " : ")
            }
            for ((key, value1) in cvPointsActual.valueSet()) {
                Log.e("Actual", key + " : " + value1.toString().toInt() + " : ")
            }
            // A point missing from a counter defaults to "0", so every row carries three integer
            // strings that the sorts and the adapter parse.
            for (i in points.indices) {
                var oParamValue: String? = "0"
                var actual = "0"
                var within: String? = "0"
                if (cvPointsOut.getAsString(points[i]) != null) {
                    oParamValue = cvPointsOut.getAsString(points[i])
                }
                if (cvPointsActual.getAsString(points[i]) != null) {
                    actual = cvPointsActual.getAsString(points[i])
                }
                if (cvPointsWithin.getAsString(points[i]) != null) {
                    within = cvPointsWithin.getAsString(points[i])
                }
                val information = Information()
                information.point = points[i]
                // Sample size is the number of samples, not the number of readings for this point,
                // and it becomes the progress bar maximum.
                information.sampleSize = digitalReport.data?.auditData?.measurements!!.samples!!.size.toString()
                information.actual = actual
                information.outOf = oParamValue
                information.withIn = within
                alMeasurement.add(information)
                Log.e("ActualValues", "" + points[i] + " Actual: " + actual + " WithIn: " + within + " Out: " + oParamValue)
            }
            (findViewById<View>(R.id.nestedScrollView)).parent.requestChildFocus(findViewById(R.id.nestedScrollView), findViewById(R.id.nestedScrollView))
            // The label is wrapped in a font tag coloured from tabColor and is followed by the
            // sample count.
            val name = "<font color='" + Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(context, R.color.tabColor))) + "'>" + getString(R.string.totalSamplesInspectedForMeasurementDiscrepancies) + "</font>"
            (findViewById<View>(R.id.tvTotalInspectedSamples1) as TextView).setText(digitalReport.data?.auditData?.measurements!!.samples!!.size.toString())
            (findViewById<View>(R.id.tvTotalInspectedSamples) as TextView).setText(Html.fromHtml(name + " " + Common.customString(context, digitalReport.data?.auditData?.measurements!!.samples!!.size.toString())))
            // The sorts are stable, so the second one leaves rows ordered by out count ascending,
            // with ties kept in within-count order. For example, rows with (within, out) of (3,1),
            // (1,1) and (0,2) end as (1,1), (3,1), (0,2).
            alMeasurement.sortWith { information: Information, t1: Information -> java.lang.Float.compare(java.lang.Float.parseFloat(information.withIn!!), java.lang.Float.parseFloat(t1.withIn!!)) }
            alMeasurement.sortWith { information: Information, t1: Information -> java.lang.Float.compare(java.lang.Float.parseFloat(information.outOf!!), java.lang.Float.parseFloat(t1.outOf!!)) }
            rvMeasurement!!.layoutManager = LinearLayoutManager(this)
            // The adapter is attached only after sorting, so it shows the final order; nested
            // scrolling is turned off so the list moves with the surrounding nested scroll view.
            rvMeasurement!!.adapter = RvMeasurement(this, alMeasurement, "")
            rvMeasurement!!.isNestedScrollingEnabled = false
        } catch (ex: Exception) {
            Log.e("App", ex.toString())
        }
    }

    /**
     * rvMeasurement must be assigned before setAvailableData runs, because that method attaches
     * the adapter to it.
     */
    private fun init() {
        rvMeasurement = findViewById<View>(R.id.rvMeasurement) as RecyclerView?
        (findViewById<View>(R.id.tvAuditCode) as TextView).setText(auditCode)
        setAvailableData()
    }

   /**
    * Declared as an inner class so its view holders can read the activity's sLogo and auditCode
    * when a row is tapped.
    */
   inner class RvMeasurement(
        var context: Context,
        alData: ArrayList<Information>,
        var check: String
    ) :
        RecyclerView.Adapter<RvMeasurement.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        private val alData: ArrayList<Information>

        init {
            this.alData = alData
        }

        // inflates the cell layout from xml when needed
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.measurement_progress_model, parent, false)
            return ViewHolder(view, context, alData)
        }

        // binds the data to the ViewHolder
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Counts are stored as strings, so each bind parses them; sampleSize sets the bar's
            // full scale.
            holder.progressBar.max = Integer.valueOf(alData[position].sampleSize)
            holder.progressBar.progress = Integer.valueOf(alData[position].outOf)
            // Out-of-tolerance readings fill the primary bar and within readings stack after them
            // on the secondary bar. With sampleSize 5, out 1 and within 2, the primary fills 1/5
            // and the secondary reaches 3/5.
            holder.progressBar.secondaryProgress = Integer.valueOf(alData[position].withIn) + Integer.valueOf(alData[position].outOf)
            holder.tvPoint.text = alData[position].point
            // The side text shows the raw out count, not a percentage.
            holder.tvPercent.text = alData[position].outOf
        }

        // total number of cells
        override fun getItemCount(): Int {
            return alData.size
        }


        // stores and recycles views as they are scrolled off screen
        inner class ViewHolder(
            itemView: View,
            var context: Context,
            var alData: ArrayList<Information>
        ) :
            RecyclerView.ViewHolder(itemView) {
            var relativeLayout: RelativeLayout? = null
            var tvPoint: TextView = itemView.findViewById(R.id.tvPoint)
            var tvPercent: TextView = itemView.findViewById(R.id.tvPercent)
            var progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

            init {
                // Opens pSpecsDetailReportActivity for the tapped row's point, passing the
                // activity's logo and audit code. The point is read at click time from the
                // holder's current adapter position.
                itemView.setOnClickListener {
                    val intent = Intent(this.context, pSpecsDetailReportActivity::class.java)
                    intent.putExtra("Point", alData[adapterPosition].point)
                    intent.putExtra("Logo", sLogo)
                    intent.putExtra("AuditCode", auditCode)
                    startActivity(intent)
                }
            }
        }
    }
}
