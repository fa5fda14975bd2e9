/*
 * Shows a measurement summary for one audit, with one row per measured point. Each row counts how
 * many findings fell within tolerance, outside it, or matched the spec. On first creation the
 * audit code comes from an intent extra and is kept in the SaveData view model, so restoreData can
 * reload the audit after recreation before init binds the views. setAvailableData walks every
 * sample's details, tallies per-point counts into three ContentValues maps, turns them into
 * Information rows and hands the sorted list to the RvMeasurement adapter. Tapping a row opens
 * SpecsDetailReportActivity for that audit and point.
 */
package com.melnetro.qbeta

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.SaveData

class SpecsReportActivity : BaseActivity() {

    /**
     * Null until init looks it up; setAvailableData dereferences it with !!, so init must assign
     * it first.
     */
    var rvMeasurement: RecyclerView? = null
    var auditData = AuditData()
    var sAuditCode = ""
    var sLogo = ""
    /**
     * Rows shown by the adapter, one per distinct point; setAvailableData appends to it, and the
     * adapter holds this same list.
     */
    var alMeasurement = ArrayList<Information>()
    /**
     * Scoped to the activity through viewModels, so it outlives configuration changes and carries
     * the audit code into restoreData.
     */
    val saveData: SaveData by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_specs_report)

        // Only a fresh start reads the intent; after recreation the audit code comes from saveData
        // instead. The AuditCode extra must be present, or the !! throws.
        if (savedInstanceState == null) {
            saveData.clear()
            sAuditCode = intent.getStringExtra("AuditCode")!!
            auditData = Common.getReportAuditData(context, sAuditCode)
            // An audit without a brand logo leaves the logo empty, as restoreData does.
            sLogo = auditData.auditDetails?.brand?.logo ?: ""

            saveData.auditCode = sAuditCode
        }

        // Runs in both cases, so on a fresh start the audit is loaded twice. It must precede init,
        // because init shows sAuditCode and builds the list from auditData.
        restoreData()
        init()
    }

    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getReportAuditData(context, sAuditCode)
        sLogo = auditData.auditDetails?.brand?.logo ?: ""
    }

    private fun setAvailableData() {
        Common.setPicture(
            context, sLogo,
            findViewById(R.id.ivBrand), false
        )
        // Per-point tallies keyed by point name: findings outside tolerance, findings inside
        // tolerance but off spec, and findings counted as actual (equal to spec, or not numeric).
        val keyValuesOutOf = ContentValues()
        val keyValuesWithIn = ContentValues()
        val keyValuesActual = ContentValues()
        val samplesList = ArrayList<String>()
        try {
            // A null samples, details, point or tolerance bound throws here and lands in the outer
            // catch, so no rows are built.
            for (sItem in auditData.measurements!!.samples!!) {
                for (sSubItem in sItem.details!!) {
                    val sPoint = sSubItem.point!!
                    val sMinus = sSubItem.tolerance!!.minus!!
                    val sPlus = sSubItem.tolerance!!.plus!!
                    val sFinding = sSubItem.finding
                    val sSpecs = sSubItem.specs

                    /*Adding Points to sampleList*/
                    if (!samplesList.contains(sPoint)) {
                        // samplesList keeps the distinct points in first-seen order, compared
                        // case-sensitively, and it alone decides which rows exist.
                        samplesList.add(sPoint)
                    }

                    try {
                        val dFinding = sFinding!!.toFloat()
                        val dSpecs = sSpecs!!.toFloat()
                        val dMinus = sMinus.toFloat()
                        val dPlus = sPlus.toFloat()

                        // Worked case: specs 10, minus 0.5 and plus 1 give the band 9.5 to 11. A
                        // finding of 10.8 counts as within, 11.2 as out of, and exactly 10 goes to
                        // the actual tally. Both band ends are inclusive.
                        if (sFinding != 0.0f && dFinding != dSpecs) {
                            if (dFinding >= dSpecs - dMinus && dFinding <= dSpecs + dPlus) {
                                var count = 1
                                // Reads the current count with a case-insensitive key scan and
                                // stores count + 1 under sPoint, so the first hit for a point
                                // stores 1. The same pattern repeats for the other two maps.
                                for ((key, value) in keyValuesWithIn.valueSet()) {
                                    val `val` = value.toString().toInt()

                                    if (key.equals(sPoint, ignoreCase = true)) {
                                        count = `val` + 1
                                        break
                                    }
                                }
                                keyValuesWithIn.put(sPoint, count)
                            } else {
                                var count = 1
                                for ((key, value) in keyValuesOutOf.valueSet()) {
                                    val `val` = value.toString().toInt()

                                    if (key.equals(sPoint, ignoreCase = true)) {
                                        count = `val` + 1
                                        break
                                    }
                                }
                                keyValuesOutOf.put(sPoint, count)
                            }
                        } else {
                            var count = 1
                            for ((key, value) in keyValuesActual.valueSet()) {
                                val `val` = value.toString().toInt()

                                if (key.equals(sPoint, ignoreCase = true)) {
                                    count = `val` + 1
                                    break
                                }
                            }
                            keyValuesActual.put(sPoint, count)
                        }
                    } catch (e: NumberFormatException) {
                        // A value that does not parse as a number is tallied as actual. A null
                        // finding or specs throws a NullPointerException instead, which only the
                        // outer catch handles.
                        Log.e("NumberFormatException", "Number")
                        var count = 1
                        for ((key, value) in keyValuesActual.valueSet()) {
                            val `val` = value.toString().toInt()

                            if (key.equals(sPoint, ignoreCase = true)) {
                                count = `val` + 1
                                break
                            }
                        }
                        keyValuesActual.put(sPoint, count)
                    }
                }
            }

            // These three loops only log the tallies.
            for ((key, value) in keyValuesOutOf.valueSet()) {
                val sOutOf = value.toString().toInt()
                Log.e("OutOf", "$key : $sOutOf : ")
            }

            for ((key, value) in keyValuesWithIn.valueSet()) {
                val sWithIn = value.toString().toInt()
                Log.e("Within", "$key : $sWithIn : ")
            }

            for ((key, value) in keyValuesActual.valueSet()) {
                val sActual = value.toString().toInt()
                Log.e("Actual", "$key : $sActual : ")
            }

            /*Adding Data into Information Class*/
            for (i in samplesList.indices) {
                // A point missing from a map has no findings of that kind and defaults to "0", so
                // every row carries all three counts.
                val items = Information()
                items.point = samplesList[i]
                val sOutOf =
                    if (keyValuesOutOf.getAsString(samplesList[i]) == null) "0" else keyValuesOutOf.getAsString(
                        samplesList[i]
                    )
                val sActual =
                    if (keyValuesActual.getAsString(samplesList[i]) == null) "0" else keyValuesActual.getAsString(
                        samplesList[i]
                    )
                val sWithIn =
                    if (keyValuesWithIn.getAsString(samplesList[i]) == null) "0" else keyValuesWithIn.getAsString(
                        samplesList[i]
                    )

                // sampleSize is the number of samples, not details. With 5 samples, a point found
                // within tolerance in 2 of them gets withIn 2 of 5.
                items.sampleSize = auditData.measurements!!.samples!!.size.toString()
                items.actual = sActual
                items.outOf = sOutOf
                items.withIn = sWithIn
                alMeasurement.add(items)
                Log.e("ActualValues", "${samplesList[i]} Actual: $sActual WithIn: $sWithIn Out: $sOutOf")
            }

            /*Binding All data into list*/
            findViewById<View>(R.id.nestedScrollView).parent
                .requestChildFocus(
                    findViewById(R.id.nestedScrollView),
                    findViewById(R.id.nestedScrollView)
                )
            // Builds an HTML label whose font color attribute is derived from the tabColor
            // resource; the sample count is appended after it.
            val sInspected = "<font color='" + Color.parseColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        context,
                        R.color.tabColor
                    )
                )
            ) + "'>" + getString(R.string.totalSamplesInspectedForMeasurementDiscrepancies) + "</font>"
            findViewById<TextView>(R.id.tvTotalInspectedSamples1).text = auditData.measurements!!.samples!!.size.toString()
            findViewById<TextView>(R.id.tvTotalInspectedSamples).text = Html.fromHtml(
                sInspected + " " + Common.customString(
                    context,
                    auditData.measurements!!.samples!!.size.toString()
                )
            )
            // The second sort is stable, so rows end up in ascending outOf order, with ties kept
            // in ascending withIn order. For example, (outOf 1, withIn 3), (0, 2), (1, 0) become
            // (0, 2), (1, 0), (1, 3).
            alMeasurement.sortWith { o1, o2 -> o1.withIn!!.toFloat().compareTo(o2.withIn!!.toFloat()) }


            alMeasurement.sortWith { o1, o2 -> o1.outOf!!.toFloat().compareTo(o2.outOf!!.toFloat()) }

            rvMeasurement!!.layoutManager = LinearLayoutManager(this)
            rvMeasurement!!.adapter = RvMeasurement(this, alMeasurement, "")
            rvMeasurement!!.isNestedScrollingEnabled = false
        } catch (e: Exception) {
            // An exception anywhere above is only logged, and every step after it, including
            // attaching the adapter, is skipped.
            Log.e("App", e.toString())
        }
    }

    /**
     * Adapter over the Information rows. As an inner class, its row clicks use the activity's
     * sAuditCode and startActivity.
     */
    inner class RvMeasurement internal constructor(var context: Context, private val alData: ArrayList<Information>, var check: String) : RecyclerView.Adapter<RvMeasurement.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.measurement_progress_model, parent, false)
            return ViewHolder(view, context, alData)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The counts are strings parsed with Integer.valueOf. With sampleSize 5, outOf 1 and
            // withIn 2, the bar shows 1 of 5 as primary progress and 3 of 5 as secondary, so the
            // secondary part covers both off-spec kinds.
            holder.progressBar.max = Integer.valueOf(alData[position].sampleSize)
            holder.progressBar.progress = Integer.valueOf(alData[position].outOf)
            holder.progressBar.secondaryProgress = Integer.valueOf(alData[position].withIn) + Integer.valueOf(alData[position].outOf)
            holder.tvPoint.text = alData[position].point
            // Shows the raw outOf count, not a percentage.
            holder.tvPercent.text = alData[position].outOf
        }

        override fun getItemCount(): Int {
            return alData.size
        }

        inner class ViewHolder internal constructor(itemView: View, var context: Context,
                                                    var alData: ArrayList<Information>) : RecyclerView.ViewHolder(itemView) {
            var relativeLayout: RelativeLayout? = null
            var tvPoint: TextView
            var tvPercent: TextView
            var progressBar: ProgressBar

            init {
                tvPoint = itemView.findViewById(R.id.tvPoint)
                tvPercent = itemView.findViewById(R.id.tvPercent)
                progressBar = itemView.findViewById(R.id.progressBar)
                // adapterPosition is read at click time, so the point passed on matches the row
                // currently bound to this holder.
                itemView.setOnClickListener {
                    val leftIntent = Intent(this.context, SpecsDetailReportActivity::class.java)
                    leftIntent.putExtra("AuditCode", sAuditCode)
                    leftIntent.putExtra("Point", alData[adapterPosition].point)
                    startActivity(leftIntent)
                }
            }
        }
    }

    /**
     * Must run after restoreData. It assigns rvMeasurement, which setAvailableData needs, and
     * shows the already restored audit code.
     */
    private fun init() {
        rvMeasurement = findViewById(R.id.rvMeasurement)

        findViewById<TextView>(R.id.tvAuditCode).text = sAuditCode
        setAvailableData()
    }

}
