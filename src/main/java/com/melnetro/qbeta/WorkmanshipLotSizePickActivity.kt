/*
 * Shows the lots of one workmanship audit. The screen has header details, the cumulative sample
 * size with its inspection level, allowed defect counts taken from the audit's AQL chart, and an
 * expandable list of lots. onCreate gets the audit code from the intent on first launch and stores
 * it in the SaveData view model, so a recreated activity reloads the same audit; init then binds
 * the views and header text, and eventCall wires the two summary icons. Every onResume calls
 * getLots, which shows a progress dialog, rebuilds the whole lot list through updateLots on the UI
 * thread, and dismisses the dialog two seconds after the task ends. Each lot row works out its
 * status from its progress and defects files, and its start button opens the per-lot audit screen.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.melnetro.qbeta.Common.Companion.executeAsyncTask
import com.melnetro.qbeta.WorkmanshipAuditActivity.AuditProgressInfo
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData

import java.io.File

class WorkmanshipLotSizePickActivity : BaseActivity() {

    var rvLotsAdapter: RvLots? = null
    /**
     * Keeps the audit code across configuration changes; onCreate clears it only on a fresh launch
     * (savedInstanceState null), before storing the new code.
     */
    val saveData: SaveData by viewModels()


    var rvLots: RecyclerView? = null
    var tvDefectsAllowed: TextView? = null
    var tvAQL: TextView? = null
    var tvSampleSize: TextView? = null
    var tvLots: TextView? = null

    var tvAuditCode: TextView? = null
    var tvOrderQty: TextView? = null
    var tvPoNo: TextView? = null
    var tvAQLL: TextView? = null
    var tvMinorAQL: TextView? = null
    var tvDefects: TextView? = null



    /**
     * Starts as an empty Audits and is replaced by onCreate and restoreData before any view reads
     * it.
     */
    var auditData: Audits = Audits()


    private var sAuditCode: String = ""
    /**
     * Set to true only in init, when the audit's customSampleSize is "Y" (case-insensitive); it is
     * never set back to false here.
     */
    var customSampleSize = false
    private var sLogo: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_wormanship_lot_size_pick)

        findViewById<View>(R.id.rlLayout).visibility = View.GONE
        // On first creation the AuditCode extra must be present, or the !! throws; on recreation
        // the code comes from saveData instead.
        if (savedInstanceState == null) {
            saveData.clear()
            sAuditCode = intent.getStringExtra("AuditCode")!!

            auditData = Common.getAuditData(context, sAuditCode)

            saveData.auditCode = sAuditCode
        }
        // Runs on both paths, so auditData is always rebuilt from the code held in saveData.
        restoreData()
        // The audit's brand and its logo must be non-null, or this line throws before any view is
        // set up.
        sLogo = auditData.brand!!.logo!!


        // init binds the views that setAvailableData uses and that updateLots later fills;
        // onResume runs after onCreate, so the views are bound before getLots.
        init()
        eventCall()
    }



    /**
     * Reloads the audit from storage using the code kept in the view model.
     */
    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)
    }

    fun eventCall() {
        // The write icon opens the checklist screen for the same audit code.
        findViewById<ImageView>(R.id.ivSummaryWrite).setOnClickListener {
            val intent = Intent(
                    context,
                    WorkmanshipChecklistActivity::class.java
            )
            intent.putExtra("AuditCode", sAuditCode)
            startActivity(intent)
        }
        findViewById<ImageView>(R.id.ivSummaryView).setOnClickListener {
            if (!customSampleSize && sCumulativeSampleSize != "") {
                val sampleSizeCompleted: Int = workmanshipSamplesCompleted()
                val cumulativeSampleSize = sCumulativeSampleSize.toInt()
            }
            // The view icon opens the summary screen for the same audit code.
            val intent = Intent(
                    context,
                    WorkmanshipSummaryActivity::class.java
            )
            intent.putExtra("AuditCode", sAuditCode)
            startActivity(intent)
        }
    }

    /**
     * Sums the samples already covered across every "progress" file of this audit. A file marked
     * completed or skipped (exact "Y") adds its whole sampleSize. Otherwise it adds one per sample
     * whose approved is "Y", ignoring case. Example: a completed file with sampleSize "32" plus an
     * open file with 3 of 5 samples approved gives 35. An exception (null list, bad JSON,
     * non-numeric size) ends the loop, and the sum reached so far is returned.
     */
    private fun workmanshipSamplesCompleted(): Int {
        var total = 0
        try {
            val files = Common.listOfFiles(context, sAuditCode, "progress")
            for (file in files!!) {
                val progress = Common.readAuditFile(context, sAuditCode, file)
                val progressInfo =
                        Gson().fromJson(progress, AuditProgressInfo::class.java)
                if (progressInfo.completed.equals("Y") || progressInfo.skipped.equals("Y")) {
                    total += progressInfo.sampleSize!!.toInt()
                } else {
                    for (check in progressInfo.samples!!) {
                        if (check.approved.equals("Y", ignoreCase = true)) {
                            total += 1
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return total
    }

    /**
     * Returns true when the lot data holds at least one lot, and in that case copies its
     * cumulativeSampleSize into sCumulativeSampleSize. If the list is empty or any step throws, it
     * returns false and that field keeps its earlier value ("0" by default).
     */
    private fun isLotCompleted(): Boolean {
        try {
            val lotData = Common.getLotData(context, sAuditCode)
            if (lotData.lots!!.size > 0) {
                sCumulativeSampleSize = lotData.cumulativeSampleSize!!
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Fills the header from auditData; the AQL shown here is the major value, and aql and po must
     * be non-null.
     */
    private fun setAvailableData() {
        tvAuditCode!!.text = sAuditCode
        tvAQL!!.text = auditData.aql!!.major.toString()
        tvPoNo!!.text = auditData.po!!.poNo
        tvOrderQty!!.text = auditData.orderQty.toString()
    }

    /**
     * Runs on each return to this screen, for example after a lot audit, so row statuses reflect
     * any progress files written meanwhile.
     */
    override fun onResume() {
        super.onResume()
        getLots()
    }

    private fun getLots() {
        val progressBox = ProgressBox()
        lifecycleScope.executeAsyncTask(onPreExecute = {
            progressBox.show(context)
        }, doInBackground = {
            runOnUiThread {
                // updateLots writes to views, so it is posted to the main thread rather than run
                // on the background path.
                updateLots()
            }

        }, onPostExecute = {
            try {
                // Keeps the dialog visible for 2000 ms after the task ends. hide and dismiss share
                // one try, so a dialog whose window has already gone does not escape as an
                // exception.
                val hd = Handler()
                hd.postDelayed({
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, 2000L)
            } catch (e: Exception) {
                Log.e("Exception --31", e.toString())
                e.printStackTrace()
                Common.showToast(context, getString(R.string.errorRetry))
            }
        })

    }

    /**
     * Rebuilds everything that depends on lot data: lot count, sample size text, allowed defects,
     * the minor AQL row and a new adapter. Because the adapter is new each time, any expanded row
     * collapses on every resume.
     */
    private fun updateLots() {
        val loginData = Common.getLoginData(context)
        val lotData = Common.getLotData(context, sAuditCode)
        tvLots!!.text = lotData.lots!!.size.toString()
        var sampleSizeLevel = ""
        // Maps inspection levels 1, 2 and 3 to Roman numerals; any other value leaves the level
        // text empty.
        sampleSizeLevel = if (auditData.inspectionLevel.toString().equals("1", ignoreCase = true)) {
            "I"
        } else if (auditData.inspectionLevel.toString().equals("2", ignoreCase = true)) {
            "II"
        } else if (auditData.inspectionLevel.toString().equals("3", ignoreCase = true)) {
            "III"
        } else {
            ""
        }
        // Shows the cumulative sample size followed by the general inspection level label and
        // numeral in parentheses.
        tvSampleSize!!.text =
                ((lotData.cumulativeSampleSize
                        + " (")
                        + getString(R.string.generalInspectionLevel)
                        + " "
                        + sampleSizeLevel
                        + ")")
        // For 100% inspection audits, the level text is replaced by a "100%" inspection label.
        if (auditData.hundredPercent.equals("Y", ignoreCase = true)) {
            tvSampleSize!!.text =
                    ((lotData.cumulativeSampleSize
                            + " (100% ")
                            + getString(R.string.inspection)
                            + ")")
        }
        var isMinorAQL = false
        // Scans the report list in the login data for this audit's report id with minorAqlLevel
        // "Y"; every link in the login data chain must be non-null, or this throws.
        for (reports in loginData.data!!.loginData!!.quonda!!.reports!!) {
            if (auditData.reportId.toString().equals(reports.id.toString(), ignoreCase = true) && reports.minorAqlLevel.equals("Y", ignoreCase = true)
            ) {
                isMinorAQL = true
                break
            }
        }
        // The colour resource is turned into a hex ARGB string and parsed back to an int. All
        // three severity labels use that same colour.
        val f2 = Integer.toHexString(
                ContextCompat.getColor(
                        context,
                        R.color.workTextAboveColor
                )
        )
        val cMinor = Color.parseColor("#$f2")
        val transMinor =
                ("<font color='" + cMinor + "'>" + getString(R.string.minor)
                        + "</font>")
        val cMajor = Color.parseColor("#$f2")
        val transMajor =
                ("<font color='" + cMajor + "'>"
                        + getString(R.string.major) + ",</font>")
        val cCritical = Color.parseColor("#$f2")
        val transCritical =
                ("<font color='" + cCritical + "'>" + getString(R.string.critical)
                        + ",</font>")
        // The quantity used for chart lookup is the sum of all lot sizes. A null or non-numeric
        // size stops the summing, and the partial sum is used.
        var orderQty = 0
        try {
            for (lot in lotData.lots!!) {
                orderQty += lot.lotSize!!.toInt()
            }
        } catch (e: java.lang.Exception) {
            Log.e("Exception --2", e.toString())
            e.printStackTrace()
        }
        // Picks the first chart row whose quantity range contains the quantity, with both bounds
        // inclusive. Example: a quantity of 500 matches a row with from 281 and to 500.
        for (aql in auditData.aql!!.chart!!) {
            if (orderQty < aql.quantity!!.from!!) continue
            if (orderQty > aql.quantity!!.to!!) continue
            iDefectsAllowed = aql.defectsAllowed!!.major!!
            break
        }
        // Same range lookup as above, this time for the minor defects allowed.
        for (aql in auditData.aql!!.chart!!) {
            if (orderQty < aql.quantity!!.from!!) continue
            if (orderQty > aql.quantity!!.to!!) continue
            iDefectsAllowedMinor = aql.defectsAllowed!!.minor!!
            break
        }
        // Finds i, the first chart row whose sampleSize is larger than the cumulative sample size.
        // Row i-1 then overrides the range-based values. Example: sample sizes 8, 13, 20, 32 with
        // a cumulative size of 20 give i = 3, so the row with sampleSize 20 supplies the limits. A
        // non-numeric cumulative size throws here, outside any try.
        var i = 0
        while (i < auditData.aql!!.chart!!.size) {
            if (auditData.aql!!.chart!![i].sampleSize!! > lotData.cumulativeSampleSize!!
                            .toInt()
            ) break
            i++
        }
        // No chart row above the cumulative sample size: fall back to 0
        if (i == auditData.aql!!.chart!!.size) i = 0
        // When i is 0 the index is -1, so the access throws and is caught, and the values from the
        // range lookup remain.
        try {
            iDefectsAllowed = auditData.aql!!.chart!![i - 1].defectsAllowed!!
                    .major!!
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            iDefectsAllowedMinor =
                    auditData.aql!!.chart!![i - 1].defectsAllowed!!.minor!!
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // i is 0 in two cases: the first row already exceeds the cumulative size, or no row does.
        // Only when the last row's sampleSize is strictly below the cumulative size do its limits
        // apply. Example: a last row of 315 with a cumulative size of 400 uses the last row. A
        // cumulative size of exactly 315 leaves the range-based values.
        if (i == 0) {
            try {
                if (auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1].sampleSize!! < lotData.cumulativeSampleSize!!
                                .toInt()
                ) {
                    iDefectsAllowed =
                            auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1].defectsAllowed!!
                                    .major!!
                    iDefectsAllowedMinor =
                            auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1].defectsAllowed!!
                                    .minor!!
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        // Renders "0 critical, N major, M minor", with each number in bold in the tab colour;
        // critical defects allowed are fixed at zero.
        tvDefectsAllowed!!.text = Html.fromHtml(
                customString("0") + " " + transCritical + " " + customString(
                        iDefectsAllowed.toString()
                ) + " " + transMajor + " " + customString(
                        iDefectsAllowedMinor.toString()
                ) + " " + transMinor
        )
        // When a minor AQL is set, shows its row, relabels the first AQL as major and writes the
        // same defects text again.
        if (auditData.aql!!.minor!! > 0f) {
            findViewById<View>(R.id.llMinorAql).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvAQLL).text =
                    getString(R.string.majorAql)
            findViewById<TextView>(R.id.tvMinorAQL).text =
                    auditData.aql!!.minor.toString()
            tvDefectsAllowed!!.text = Html.fromHtml(
                    customString("0") + " " + transCritical + " " + customString(
                            iDefectsAllowed.toString()
                    ) + " " + transMajor + " " + customString(
                            iDefectsAllowedMinor.toString()
                    ) + " " + transMinor
            )
        }
        findViewById<View>(R.id.llDefects).visibility = View.GONE
        rvLots!!.layoutManager = LinearLayoutManager(this)
        // The cast requires the lots to be an ArrayList of AddLotDetailsActivity.Lots; another
        // list type throws ClassCastException.
        rvLots!!.adapter = RvLots(
                this, rvLots!!, lotData.lots as ArrayList<AddLotDetailsActivity.Lots>
        ).also { rvLotsAdapter = it }
        rvLots!!.isNestedScrollingEnabled = false
        rvLotsAdapter!!.notifyDataSetChanged()
        // The root layout was hidden in onCreate, and it is shown only after all fields and the
        // list are filled.
        findViewById<View>(R.id.rlLayout).visibility = View.VISIBLE
    }

    /**
     * Set by updateLots from the AQL chart and used only to build the defects text.
     */
    var iDefectsAllowed = 0
    var iDefectsAllowedMinor = 0
    /**
     * Holds the cumulative sample size as text; it is set only when isLotCompleted finds at least
     * one lot.
     */
    var sCumulativeSampleSize = "0"


    /**
     * Binds the header views and reads flags from auditData, so it needs auditData loaded first.
     */
    private fun init() {
        rvLots = findViewById<RecyclerView>(R.id.rvLots)
        tvDefectsAllowed = findViewById<TextView>(R.id.tvDefectsAllowed)
        tvAQL = findViewById<TextView>(R.id.tvAQL)
        tvSampleSize = findViewById<TextView>(R.id.tvSampleSize)
        tvLots = findViewById<TextView>(R.id.tvLots)

        tvAuditCode = findViewById<TextView>(R.id.tvAuditCode)
        tvOrderQty = findViewById<TextView>(R.id.tvOrderQty)
        tvPoNo = findViewById<TextView>(R.id.tvPoNo)
        tvMinorAQL = findViewById<TextView>(R.id.tvMinorAQL)
        tvAQLL = findViewById<TextView>(R.id.tvAQLL)
        tvDefects = findViewById<TextView>(R.id.tvDefects)

        if (auditData.customSampleSize.equals("Y", ignoreCase = true)) {
            customSampleSize = true
        }

        // The returned flag is ignored; the call is made for its effect on sCumulativeSampleSize.
        isLotCompleted()

        setAvailableData()
    }

    /**
     * Wraps the text in bold, coloured with the tab colour, with a leading space inside the font
     * tag, ready for Html.fromHtml.
     */
    private fun customString(full: String): String {
        val tvColor: String = Integer.toHexString(
                ContextCompat.getColor(
                        context,
                        R.color.tabColor
                )
        )
        val cTv = Color.parseColor("#$tvColor")
        return ("<font color='" + cTv + "'> " + "<b>" + full + "</b>"
                + "</font>")
    }

    /**
     * Lists lots with at most one row expanded at a time. The selection is kept as an adapter
     * position, so recycled rows restore their expanded state in bind.
     */
    inner class RvLots(
            context: Context,
            private val recyclerView: RecyclerView,
            data: ArrayList<AddLotDetailsActivity.Lots>
    ) : RecyclerView.Adapter<RvLots.ViewHolder>() {
        var context = context
        var data = data
        private val UNSELECTED = -1

        /**
         * Adapter position of the expanded row, or UNSELECTED (-1) when no row is expanded.
         */
        private var selectedItem = UNSELECTED

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
                View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener,
                View.OnLongClickListener {
            private var expandableLayout: ExpandableLayout? = null

            private var tvLotSize: TextView? = null
            private var tvLotNo: TextView? = null
            private var tvZero: TextView? = null
            private var tvSizes: TextView? = null
            private var tvLine: TextView? = null
            private var tvStyle: TextView? = null
            private var tvPos: TextView? = null
            private var tvColors: TextView? = null
            private var rlRoot: RelativeLayout? = null
            var llLine: LinearLayout? = null
            var llBtns: LinearLayout? = null
            private var tvSampleSize: TextView? = null
            var llReferenceNo: LinearLayout? = null
            private var tvReferenceNo: TextView? = null
            private var btnStart: TextView? = null
            private var btnEdit: Button? = null
            var llBlink: LinearLayout? = null

            /**
             * Looks up the row's views once and routes clicks on the row, edit and start views to
             * onClick; expansion uses an overshoot animation.
             */
            init {
                expandableLayout = itemView.findViewById(R.id.expandable_layout)
                expandableLayout!!.interpolator = OvershootInterpolator()
                expandableLayout!!.setOnExpansionUpdateListener(this)
                btnEdit = itemView.findViewById(R.id.btnEdit)
                btnStart = itemView.findViewById(R.id.btnStart)
                llBlink = itemView.findViewById(R.id.llBlink)
                tvStyle = itemView.findViewById(R.id.tvStyle)
                tvSampleSize = itemView.findViewById(R.id.tvSampleSize)
                tvLotSize = itemView.findViewById(R.id.tvLotSize)
                tvLotNo = itemView.findViewById(R.id.tvLotNo)
                tvPos = itemView.findViewById(R.id.tvPos)
                tvColors = itemView.findViewById(R.id.tvColors)
                llLine = itemView.findViewById(R.id.llLine)
                llBtns = itemView.findViewById(R.id.llBtns)
                tvSizes = itemView.findViewById(R.id.tvSizes)
                tvLine = itemView.findViewById(R.id.tvLine)
                rlRoot = itemView.findViewById(R.id.rlRoot)
                llReferenceNo = itemView.findViewById(R.id.llRefernceNo)
                tvReferenceNo = itemView.findViewById(R.id.tvRefernceNo)
                tvZero = itemView.findViewById(R.id.tvZero)
                rlRoot!!.setOnClickListener(this)
                btnEdit!!.setOnClickListener(this)
                btnStart!!.setOnClickListener(this)
            }

            /**
             * Reads adapterPosition rather than the position passed to onBindViewHolder. Expansion
             * is set without animation, so a recycled row matches the current selection at once.
             */
            fun bind() {
                val position = adapterPosition
                val isSelected = position == selectedItem
                rlRoot!!.isSelected = isSelected
                expandableLayout!!.setExpanded(isSelected, false)
                tvStyle!!.text = data[position].styles
                tvSampleSize!!.text = data[position].sampleSize
                tvLotSize!!.text = data[position].lotSize
                tvPos!!.text = data[position].po
                tvColors!!.text = data[position].colorsName
                tvSizes!!.text = data[position].sizes
                // The lot number shown is the 1-based list position, not the lot's stored index.
                tvLotNo!!.text = (context.getString(R.string.lotNo) + " "
                        + (position + 1))
                llLine!!.visibility = View.GONE
                // The reference number row is made visible only for report id "69".
                if (auditData.reportId.toString().equals("69", ignoreCase = true)) {
                    llReferenceNo!!.visibility = View.VISIBLE
                    tvReferenceNo!!.text = data[position].reference
                }

                // Each lot's state lives in files named "progress<index>.txt" and
                // "defects<index>.txt" in the audit directory.
                val dir = Common.getAuditDir(getApplicationContext(), sAuditCode, true)
                val isProgressFile = File(
                        dir,
                        "progress" + data[position].index
                                + ".txt"
                )
                val isDefectFile = File(
                        dir,
                        "defects" + data[position].index
                                + ".txt"
                )

                val animationDrawableIcon = AnimationDrawable()
                val progress =  Common.readAuditFile(
                        context,
                        sAuditCode,
                        isProgressFile.name
                )
                // Status rules: with neither file, a zero-sample lot that is editable and not
                // custom gets the pass icon, and any other lot gets "Start". With non-empty
                // progress, completed, skipped or skippedC shows "Review" with the pass icon, and
                // anything else shows "Resume". With empty progress but a defects file, it shows
                // "Resume". Errors are logged, and the background may then stay unset.
                try {
                    if (!isProgressFile.exists() && !isDefectFile.exists()) {
                        if (data[position].sampleSize.equals("0", ignoreCase = true) && auditData.editSampleSize.equals(
                                        "Y"
                                ) && auditData.customSampleSize.equals("N")
                        ) {
                            animationDrawableIcon.addFrame(
                                    context.resources.getDrawable(
                                            R.drawable.blink_pass
                                    ), 0)
                            llBlink!!.background = animationDrawableIcon
                        } else {
                            animationDrawableIcon.addFrame(
                                    context.resources.getDrawable(
                                            R.drawable.blink_not_started
                                    ), 0)
                            btnStart!!.text = getString(R.string.start)
                        }
                    } else if (progress != "") {
                        val progressInfo =
                            Gson().fromJson(
                                    progress,
                                AuditProgressInfo::class.java
                        )
                        if (progressInfo.skipped.equals("Y", ignoreCase = true)
                                || progressInfo.completed.equals("Y", ignoreCase = true)) {
                            btnStart!!.text = getString(R.string.review)
                            animationDrawableIcon.addFrame(
                                    context.resources.getDrawable(
                                            R.drawable.blink_pass
                                    ), 0
                            )
                        } else if (progressInfo.skippedC.equals("Y", ignoreCase = true)) {
                            btnStart!!.text = getString(R.string.review)
                            animationDrawableIcon.addFrame(
                                    context.resources.getDrawable(
                                            R.drawable.blink_pass
                                    ), 0
                            )
                        } else {
                            animationDrawableIcon.addFrame(
                                    context.resources.getDrawable(
                                            R.drawable.blink_not_started
                                    ), 0
                            )
                            btnStart!!.text = getString(R.string.resume)
                        }
                    } else {
                        if (isProgressFile.exists() || isDefectFile.exists()) {
                            animationDrawableIcon.addFrame(
                                    context.resources.getDrawable(
                                            R.drawable.blink_not_started
                                    ), 0
                            )
                            btnStart!!.text = getString(R.string.resume)
                        }
                    }
                    llBlink!!.background = animationDrawableIcon
                } catch (e: Exception) {
                    Log.e("exception", e.toString())
                }

                // Zero-sample lots that are editable and not custom get no buttons, only the zero
                // label. This check runs even when the files above exist.
                if (data[position].sampleSize.equals("0", ignoreCase = true) && auditData.editSampleSize.equals(
                                "Y"
                        ) && auditData.customSampleSize.equals("N")
                ) {
                    animationDrawableIcon.addFrame(
                            context.resources.getDrawable(
                                    R.drawable.blink_pass
                            ), 0
                    )
                    llBlink!!.background = animationDrawableIcon
                    tvZero?.visibility = View.VISIBLE
                    llBtns?.visibility = View.GONE
                } else {
                    tvZero?.visibility = View.GONE
                    llBtns?.visibility = View.VISIBLE
                }
            }

            /**
             * Tapping a row first collapses the currently selected row if it is on screen. Tapping
             * the same row again clears the selection; tapping another row expands it and makes it
             * the selection.
             */
            override fun onClick(v: View?) {
                val holder =
                        recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?
                if (v!!.id == R.id.rlRoot) {
                    if (holder != null) {
                        holder.rlRoot!!.isSelected = false
                        holder.expandableLayout!!.collapse()
                    }
                    val position = adapterPosition
                    if (position == selectedItem) {
                        selectedItem = UNSELECTED
                        return
                    }
                    rlRoot!!.isSelected = true
                    expandableLayout!!.expand()
                    selectedItem = position
                } else if (v.id == R.id.btnStart) {
                    // Passes the lot's stored index and its 1-based list number to the audit
                    // screen.
                    val intent = Intent(
                            context,
                            WorkmanshipAuditActivity::class.java
                    )
                    intent.putExtra("AuditCode", sAuditCode)
                    intent.putExtra("Index", data[getAdapterPosition()].index)
                    intent.putExtra(
                            "LotNo",
                            (getAdapterPosition() + 1).toString()
                    )

                    // With this flag, any result requested from this activity would be returned by
                    // the audit screen instead.
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                    startActivity(intent)
                }
            }

            override fun onExpansionUpdate(
                    expansionFraction: Float,
                    state: Int
            ) {
            }

            override fun onLongClick(v: View?): Boolean {
                return true
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            // The row layout is inflated without attaching it; the RecyclerView attaches it
            // itself.
            val view: View = layoutInflater.inflate(R.layout.rv_lot_size_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind()
        }

        /**
         * One row per lot in the list passed at construction.
         */
        override fun getItemCount(): Int {
            return data.size
        }
    }
}
