/*
 * Shows the summary screen for one workmanship audit. It reads the audit's progress and defect
 * files to total minor, major and critical defects and inspected units, computes a defect rate,
 * and fills a per-defect list and a per-size table. On every resume it also rebuilds, on a
 * background task, a count of defects per type and name, and uses it to refresh or delete the
 * audit's "cap.txt" action plan. Deleting a defect through the confirmation dialog rewrites the
 * defect and progress files, records the removed defect id in a "del-def-" file, and then reruns
 * both recomputations.
 */
package com.melnetro.qbeta

import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.melnetro.qbeta.DefectSubmitionActivity.DefectAuditInfo
import com.melnetro.qbeta.WorkmanshipAuditActivity.AuditProgressInfo
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData

import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.util.ArrayList

import org.json.JSONObject

class WorkmanshipSummaryActivity : BaseActivity() {
    /**
     * Audit settings for the current audit code. They are loaded from Common.getAuditData in
     * onCreate and again in restoreData, and read for the report id, stage code, AQL, sizes and
     * screen options.
     */
    var auditData = Audits()
    var llViewMore: LinearLayout? = null
    /**
     * Running totals that setAvailableData fills from the progress files. They are reset to zero
     * at the start of each call, so repeated resumes do not add up.
     */
    var iMinorDefect = 0
    var iMajorDefect = 0
    var iCriticalDefect = 0
    /**
     * One entry per recorded defect across all defect files. It backs the detail list and is the
     * emptiness check behind both expand toggles; it is cleared at the start of each
     * setAvailableData call.
     */
    var alDefects = ArrayList<Information?>()
    var rvDefectDetails: RecyclerView? = null
    var rvDefectsDetailAdapter: rvDefectsDetail? = null
    /**
     * Single-element array used as a mutable open/closed flag for the defect detail panel; true
     * means expanded.
     */
    val checkDefectDetails = booleanArrayOf(false)
    var nestedScrollView: NestedScrollView? = null
    /**
     * Defect rate in percent, rounded to two decimals: (major + critical) * 100 / cumulative
     * sample size.
     */
    var iDR : Float = 0F
    var progressBar: ProgressBar? = null
    var ivDefectDetails: ImageView? = null
    var tvAuditCode: TextView? = null
    var tvSampleSize1: TextView? = null
    var tvSampleSize2: TextView? = null
    var tvDr: TextView? = null
    var tvAql: TextView? = null
    var tvDefectDetails: TextView? = null
    var llDefectDetails: LinearLayout? = null
    var elDefectDetails: ExpandableLayout? = null
    var tvDefectsClassification: TextView? = null
    var llDefectsClassification: LinearLayout? = null
    var elDefectsClassification: ExpandableLayout? = null
    var ivDefectsClassification: ImageView? = null
    var rvDefectsClassification: RecyclerView? = null
    /**
     * Open/closed flag for the size-wise classification panel, kept the same way as
     * checkDefectDetails.
     */
    val checkDefectDetailsC = booleanArrayOf(false)
    /**
     * Set in init when the audit's customSampleSize is "Y". When true, the inspected-unit count is
     * replaced by the lot's cumulative sample size and the total label is hidden.
     */
    var customSampleSize = false
    /**
     * View-model store for the audit code. A recreated activity reads the code from here because
     * the intent extra is only read on a fresh start.
     */
    val saveData by viewModels<SaveData>()

    /**
     * Audit code that every file read and write in this screen is keyed by; it is filled from
     * saveData in restoreData.
     */
    private var sAuditCode: String = ""

    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null

    /**
     * The order matters: restoreData supplies the audit code and data, init binds views that
     * depend on auditData, and eventCall attaches listeners to the bound views. onResume later
     * relies on all three having run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_workmanship_summary)

        // Only a fresh start clears the stored state and takes "AuditCode" from the intent; the !!
        // means a missing extra throws here. After recreation the saved code is used instead.
        if (savedInstanceState == null) {
            saveData.clear()
            sAuditCode = intent.getStringExtra("AuditCode")!!
            auditData = Common.getAuditData(context, sAuditCode)
            saveData.auditCode = sAuditCode
        }

        // Runs on both paths, so on a fresh start the audit data is loaded a second time from the
        // code just stored.
        restoreData()
        init()
        eventCall()
    }

    /**
     * Reloads sAuditCode and auditData from the view-model so both stay in step after a
     * configuration change.
     */
    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)
    }

    /**
     * Wires the two expandable panels. Each click toggles its flag, rotates the arrow by 180
     * degrees, swaps the label text and expands or collapses the layout. Both refuse to open when
     * no defects are loaded.
     */
    private fun eventCall() {
        llDefectDetails!!.setOnClickListener {
            // With no defects there is nothing to show, so a toast is raised and the panel state
            // is left untouched.
            if (alDefects.isEmpty()) {
                val sMsg = getString(R.string.defectsAreNotRecorded)
                Common.showToast(context, sMsg)
                return@setOnClickListener
            }
            if (!checkDefectDetails[0]) {
                ivDefectDetails!!.animate().rotation(180F).start()
                elDefectDetails!!.expand(false)
                tvDefectDetails!!.text = getString(R.string.closeDefectsDetail)
                checkDefectDetails[0] = true
                // The scroll is delayed by 100 ms so that the expansion has started before the
                // view scrolls down to a fixed offset of 900 px.
                Handler().postDelayed({ nestedScrollView!!.smoothScrollTo(0, 900) }, 100)
            } else {
                ivDefectDetails!!.animate().rotation(0F).start()
                elDefectDetails!!.collapse(true)
                tvDefectDetails!!.text = getString(R.string.viewDefectsDetail)
                checkDefectDetails[0] = false
            }
        }

        // Same toggle pattern as the detail panel, driven by checkDefectDetailsC and the
        // classification views.
        llDefectsClassification!!.setOnClickListener {
            if (alDefects.size == 0) {
                val msg = getString(R.string.defectsAreNotRecorded)
                Common.showToast(context, msg)
                return@setOnClickListener
            }
            if (!checkDefectDetailsC[0]) {
                ivDefectsClassification!!.animate().rotation(180F).start()
                elDefectsClassification!!.expand(false)
                tvDefectsClassification!!.text = getString(R.string.closeDefectsDetailS)
                checkDefectDetailsC[0] = true
                Handler().postDelayed({ nestedScrollView!!.smoothScrollTo(0, 900) }, 100)
            } else {
                ivDefectsClassification!!.animate().rotation(0F).start()
                elDefectsClassification!!.collapse(true)
                tvDefectsClassification!!.text = getString(R.string.viewDefectsDetailS)
                checkDefectDetailsC[0] = false
            }
        }
    }

    /**
     * Recomputes everything on each return to the screen, for example after editing a defect in
     * DefectSubmitionActivity, so totals and the action plan reflect the files as they are now.
     */
    override fun onResume() {
        super.onResume()
        setAvailableData()
        getDefects()
    }

    /**
     * Background step: reads every "defects" file for the audit, turns each defect's code and type
     * into names using the login data's report definitions, and groups them into action-plan
     * entries with counts. It then passes a status plus JSON to the result step. Result step: on
     * "OK", it reconciles the counts with the existing cap.txt, or deletes cap.txt when no entries
     * were produced.
     */
    private fun getDefects() {
        Common.executeAsyncTask(lifecycleScope, {}, {
            val actionPlan = CAPActivity.ActionPlan()
            actionPlan.cap = ArrayList()
            // Reported to the result step. It becomes "ERROR" if any exception occurs during the
            // scan, and the result step then makes no change to cap.txt.
            var sScanStatus = "OK"
            try {
                //Get defects
                val defectFiles = Common.listOfFiles(
                    context,
                    sAuditCode,
                    "defects"
                )
                // Assumes listOfFiles() returns a list for this audit; a null result ends the scan
                // in the catch below, and the scan is reported as failed.
                for (file in defectFiles!!) {
                    // A file that reads as an empty string is skipped entirely.
                    val data = Common.readAuditFile(context, sAuditCode, file)
                    if (data != "") {
                        val defectInfo = Gson().fromJson(data, DefectAuditInfo::class.java)
                        val defectType: MutableList<KeyValue> = ArrayList()
                        val defectName: MutableList<KeyValue> = ArrayList()

                        // Get data
                        val loginData = Common.getLoginData(context).data!!.loginData
                        // The lookup lists defectType and defectName are rebuilt for every defect
                        // file, from the report whose id matches auditData.reportId as compared in
                        // the next lines.
                        val reports =
                            loginData?.quonda!!.reports
                        for (report in reports!!) {
                            // Ids are compared as strings, ignoring case, so an Int or String
                            // reportId on either side still matches.
                            if (auditData.reportId.toString().equals(report.id.toString(), ignoreCase = true)) {
                                for (i in report.defectTypes!!.indices) {
                                    val stage = report.defectTypes!![i].stages
                                    // stages is a comma-separated list of stage codes. An empty
                                    // list means the defect type applies to every stage; otherwise
                                    // it is kept only if one entry equals the audit's stage code.
                                    // For example, "A,B" with stage "b" is kept, and with stage
                                    // "C" it is skipped.
                                    val sStage =
                                        stage.split(",").toTypedArray()
                                    if (!report.defectTypes!![i].stages.equals("", ignoreCase = true)) {
                                        var isAdd = false
                                        for (sS in sStage) {
                                            if (sS.equals(auditData.auditStage?.code, ignoreCase = true)) {
                                                isAdd = true
                                                break
                                            }
                                        }
                                        if (!isAdd) {
                                            continue
                                        }
                                    }
                                    // Key is the defect type id and value is its display name,
                                    // used later to translate each defect's defectType.
                                    defectType.add(
                                        KeyValue(
                                            report.defectTypes!![i].id.toString(),
                                            report.defectTypes!![i].name
                                        )
                                    )
                                    // The same stage filter, applied to each defect within a type
                                    // that passed the type-level filter.
                                    for (j in report.defectTypes!![i].defects!!.indices) {
                                        val stages = report.defectTypes!![i].defects!![j].stages
                                        val allStages =
                                            stages.split(",").toTypedArray()
                                        if (!report.defectTypes!![i].defects!![j].stages.equals("", ignoreCase = true
                                            )
                                        ) {
                                            var isAdd1 = false
                                            for (allStage in allStages) {
                                                if (allStage.equals(auditData.auditStage?.code, ignoreCase = true)) {
                                                    isAdd1 = true
                                                    break
                                                }
                                            }
                                            if (!isAdd1) {
                                                continue
                                            }
                                        }
                                        // Key is "typeId-defectId", for example "7-15". A recorded
                                        // defect's code must have this exact form, ignoring case,
                                        // to be translated to its name.
                                        defectName.add(
                                            KeyValue(
                                                report.defectTypes!![i].id.toString() + "-" + report.defectTypes!![i].defects!![j].id,
                                                report.defectTypes!![i].defects!![j].name
                                            )
                                        )
                                    }
                                }
                            }
                        }
                        var j: Int
                        // Turns each recorded defect into an action-plan entry or adds to an
                        // existing entry's count.
                        for (i in defectInfo.defects!!.indices) {
                            var defectId: String? = defectInfo.defects!![i].code
                            var defect = defectInfo.defects!![i].defectType
                            val defNature = defectInfo.defects!![i].defectNature
                            // Defects whose nature is "0" are left out of the action plan.
                            // Elsewhere in this screen nature "0" is counted as minor.
                            if (defNature.equals("0", ignoreCase = true)) {
                                continue
                            }
                            // Linear search that replaces the code with the defect's name. If
                            // nothing matches, defectId keeps the raw code, and that raw code
                            // becomes the entry's defect value.
                            j = 0
                            while (j < defectName.size) {
                                if (defectName[j].key.equals(defectId, ignoreCase = true)) {
                                    defectId = defectName[j].value
                                    break
                                }
                                j++
                            }
                            // The type id is translated the same way, falling back to the raw id
                            // when no type matches.
                            j = 0
                            while (j < defectType.size) {
                                if (defectType[j].key.equals(defect, ignoreCase = true)) {
                                    defect = defectType[j].value
                                    break
                                }
                                j++
                            }
                            // Entries are unique per (defect, type) pair, compared ignoring case.
                            // For example, three defects of the same name and type across any
                            // files give one entry with count "3".
                            var newDefect = true
                            for (cap in actionPlan.cap!!) {
                                // If duplicate entry then add count
                                if (!cap.defect.equals(defectId, ignoreCase = true) || !cap.type.equals(
                                        defect,
                                        ignoreCase = true
                                    )
                                ) {
                                    continue
                                }
                                // count is kept as a decimal string, so it is parsed and
                                // incremented here.
                                val count = cap.count!!.toInt() + 1
                                cap.count = count.toString()
                                newDefect = false
                                break
                            }
                            // The first occurrence of a pair creates the entry. Its id is the
                            // defect's dateTime, and the free-text CAP fields start empty.
                            if (newDefect) {
                                val cap = CAPActivity.Cap()
                                cap.id = defectInfo.defects!![i].dateTime
                                cap.type = defect
                                cap.defect = defectId
                                cap.count = "1"
                                cap.cap = ""
                                cap.date = ""
                                cap.rootCause = ""
                                cap.person = ""
                                cap.position = ""
                                // Points back at the defect file by position, for example
                                // "defects2.txt" for position 2.
                                cap.defectFile =
                                    "defects" + defectInfo.defects!![i].position + ".txt"
                                actionPlan.cap?.add(cap)
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Any exception, including a null file list or missing login data, marks the whole
                // scan as failed.
                sScanStatus = "ERROR"
            }
            // The partial or complete plan is serialised either way; only the status decides
            // whether the result step uses it.
            val actionPlanStr = Gson().toJson(actionPlan)
            Common.status(sScanStatus, actionPlanStr)
        }, getDefects@{ result ->
            val status = Common.getStatus(result)
            // An "ERROR" status leaves cap.txt exactly as it was.
            if (status.status.equals("OK", ignoreCase = true)) {
                val actionPlan: CAPActivity.ActionPlan
                actionPlan = Gson().fromJson(status.message, CAPActivity.ActionPlan::class.java)
                try {
                    // Skip if no defects
                    if (actionPlan.cap!!.isEmpty()) {
                        // No entries from the current defects means no action plan is needed, so
                        // the existing file is removed.
                        Common.deleteAuditFile(context, sAuditCode, "cap.txt")
                        return@getDefects
                    }

                    // Read Current CAP file
                    val data = Common.readAuditFile(context, sAuditCode, "cap.txt")
                    // cap.txt is only updated here, never created, so with no saved plan there is
                    // nothing to reconcile.
                    if (data == "") {
                        return@getDefects
                    }
                    // The rebuilt plan keeps the saved plan's dateTime and user and takes the
                    // audit code from this screen.
                    val newActionPlan = CAPActivity.ActionPlan()
                    newActionPlan.cap = ArrayList()
                    val prevActionPlan = Gson().fromJson(data, CAPActivity.ActionPlan::class.java)
                    newActionPlan.auditCode = sAuditCode
                    newActionPlan.dateTime = prevActionPlan.dateTime
                    newActionPlan.user = prevActionPlan.user
                    var isUpdate = false
                    // Only saved entries whose type and defect equal a current entry are carried
                    // over, with the count taken from the current scan. Their CAP, root cause,
                    // person and other fields are kept. Saved entries with no current match are
                    // dropped, and current entries with no saved match are not added.
                    for (c in actionPlan.cap!!) {
                        for (i in prevActionPlan.cap!!.indices) {
                            // Unlike the grouping in the background step, this comparison uses ==
                            // and is case-sensitive.
                            if (c.type == prevActionPlan.cap!![i].type && c.defect == prevActionPlan.cap!![i].defect) {
                                isUpdate = true
                                prevActionPlan.cap!![i].count = c.count
                                newActionPlan.cap?.add(prevActionPlan.cap!![i])
                            }
                        }
                    }
                    // When at least one entry matched, the rebuilt plan replaces cap.txt.
                    if (isUpdate) {
                        Common.writeAuditFile(
                            context,
                            Gson().toJson(newActionPlan),
                            sAuditCode,
                            "cap.txt",
                            true,
                            true,
                            false
                        )
                    }
                    // No matches leaves an empty plan, so cap.txt is deleted instead. Together
                    // with the check above, exactly one of write or delete happens.
                    if (newActionPlan.cap?.size == 0) {
                        Common.deleteAuditFile(context, sAuditCode, "cap.txt")
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        })
    }

    /**
     * Main synchronous refresh. It totals defects and inspected units from the progress files,
     * computes the defect rate against the lot's cumulative sample size, rebuilds the tabs, loads
     * every defect into alDefects, counts defects per size for each nature, and fills both lists.
     * It is called from onResume and after a deletion.
     */
    private fun setAvailableData() {
        iMinorDefect = 0
        iMajorDefect = 0
        iCriticalDefect = 0
        var iInspectedUnit = 0
        alDefects.clear()
        // tabLayout must already be bound, which init guarantees because onCreate runs before
        // onResume.
        tabLayout!!.setTabTextColors(getColor(R.color.workTextColor), getColor(R.color.tabColor))
        tvAuditCode!!.text = getString(R.string.inspectionCode) + " " + sAuditCode
        // cumulativeSampleSize from the lot data is the denominator of the defect rate and the
        // progress bar's maximum. Its !!.toInt() means a missing or non-numeric value throws.
        val lotData = Common.getLotData(context, sAuditCode)

        // Progress file
        val progressFiles =
            Common.listOfFiles(context, sAuditCode, "progress")
        // Get defects and inspected units
        if (progressFiles!!.isNotEmpty()) {
            // Each progress file holds counts as strings. A file that reads empty is skipped, and
            // the !!.toInt() calls throw on a missing count.
            for (progressFile in progressFiles) {
                val data = Common.readAuditFile(context, sAuditCode, progressFile)
                if (data != "") {
                    val audit = Gson().fromJson(data, AuditProgressInfo::class.java)
                    iMajorDefect += audit.majorDefects!!.toInt()
                    iMinorDefect += audit.minorDefects!!.toInt()
                    iCriticalDefect += audit.criticalDefects!!.toInt()
                    // A skipped sample counts its full sampleSize as inspected; otherwise sampleNo
                    // is taken as the number of units done.
                    iInspectedUnit += if (audit.skipped.equals("Y", true)) {
                        audit.sampleSize!!.toInt()
                    } else {
                        audit.sampleNo!!.toInt()
                    }
                }
            }
        }

        // Calculate DR
        iDR = (iMajorDefect + iCriticalDefect).toFloat() * 100f / lotData.cumulativeSampleSize!!.toInt()
        // Rounds the rate to two decimals by formatting and parsing back. For example, 2 major
        // plus 1 critical over 125 samples gives 300 / 125 = 2.4, formatted "2.40", and the parsed
        // value is shown with a "%". A cumulative size of 0 makes the float division give Infinity
        // or NaN rather than throwing.
        val format: NumberFormat = DecimalFormat("0.00")
        try {
            val num = format.format(iDR.toDouble())
            iDR = Common.parseDecimal(num).toFloat()
        } catch (nfe: NumberFormatException) {
            Log.e("NumberFormat", nfe.toString())
        } catch (ex: ParseException) {
            Log.e("NumberFormatParse", ex.toString())
        }
        // Minor defects do not enter the rate; it counts only major and critical.
        tvDr!!.text = "$iDR%"
        tvSampleSize2!!.text = lotData.cumulativeSampleSize
        tvAql!!.text = auditData.aql!!.major.toString()
        progressBar!!.max = lotData.cumulativeSampleSize!!.toInt()
        // With a custom sample size the inspected count is forced to the cumulative size, so the
        // progress bar shows as full. The lot data is read again here, and a failure keeps the
        // total from the progress files.
        if (customSampleSize) {
            try {
                val dataC = Common.getLotData(context, sAuditCode)
                iInspectedUnit = dataC.cumulativeSampleSize!!.toInt()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        tvSampleSize1!!.text = iInspectedUnit.toString()
        progressBar!!.progress = iInspectedUnit
        // The pager and tabs are looked up and given a new adapter on every refresh, replacing the
        // previous one.
        viewPager = findViewById(R.id.viewpager)
        tabLayout = findViewById(R.id.tabs)
        setupViewPager(viewPager!!)
        tabLayout!!.setupWithViewPager(viewPager)

        // Set defects
        val defFiles = Common.listOfFiles(
            context,
            sAuditCode,
            "defects"
        )
        // These maps are keyed by the defect's size id. Each value is the running count of defects
        // of that nature and size.
        val minorDefect = ContentValues() // For minor defect size-wise
        val majorDefect = ContentValues() // For major defect size-wise
        val criticalDefect = ContentValues() // For critical defect size-wise
        // Every defect from every non-empty file goes into alDefects. The file-level index is
        // stored with each defect so edit and delete can find its files again.
        if (defFiles!!.isNotEmpty()) {
            for (defFile in defFiles) {
                val data = Common.readAuditFile(context, sAuditCode, defFile)
                if (data != "") {
                    val defectList = Gson().fromJson(data, DefectAuditInfo::class.java)
                    for (defect in defectList.defects!!) {
                        val info = Information()
                        info.sampleNo = defect.sampleNo
                        info.nature = defect.nature
                        info.type = defect.type
                        info.defectNature = defect.defectNature
                        info.defectIndex = defect.defectIndex
                        info.index = defectList.index
                        info.lotNo = defect.lotNo
                        info.size = defect.size
                        info.sampleSize = defect.sampleSize
                        alDefects.add(info)


                        // Size wise defects counts
                        if (defect.defectNature.equals("0", ignoreCase = true)) {
                            // Scans the stored counts. A matching size key takes its count plus
                            // one; otherwise the count restarts at 1. put then overwrites the
                            // entry. For example, a second minor defect of size "4" turns 1 into
                            // 2.
                            var found = false
                            var cntT = 1
                            for ((key, value1) in minorDefect.valueSet()) {
                                cntT = value1.toString().toInt()
                                if (key.equals(defect.size, ignoreCase = true)) {
                                    found = true
                                    ++cntT
                                    break
                                }
                            }
                            if (!found) cntT = 1
                            minorDefect.put(defect.size, cntT)
                        }
                        // Nature "1" is tallied into majorDefect the same way.
                        if (defect.defectNature.equals("1", ignoreCase = true)) {
                            var found = false
                            var cntT = 1
                            for ((key, value1) in majorDefect.valueSet()) {
                                cntT = value1.toString().toInt()
                                if (key.equals(defect.size, ignoreCase = true)) {
                                    found = true
                                    ++cntT
                                    break
                                }
                            }
                            if (!found) cntT = 1
                            Log.e("sizeeeee", defect.size + " : ")
                            majorDefect.put(defect.size, cntT)
                        }
                        // Nature "2" is tallied into criticalDefect the same way.
                        if (defect.defectNature.equals("2", ignoreCase = true)) {
                            var found = false
                            var cntT = 1
                            for ((key, value1) in criticalDefect.valueSet()) {
                                cntT = value1.toString().toInt()
                                if (key.equals(defect.size, ignoreCase = true)) {
                                    found = true
                                    ++cntT
                                    break
                                }
                            }
                            if (!found) cntT = 1
                            criticalDefect.put(defect.size, cntT)
                        }
                    }
                }
            }
        }
        // Table rows follow the audit's sizes in ascending id order, not the order in which
        // defects were found.
        val dList = auditData.sizes?.sortedBy { it.id }
        val iISs = ArrayList<Information?>()

        // Add data
        if (auditData.defectScreen?.size?.show.toString().equals("Y", ignoreCase = true)) {
            // One row per size, even when it has no defects, with each count defaulting to "0".
            // For example, two minor and one major defect of size id 4 give that row minor "2",
            // major "1", critical "0".
            for (id in dList!!) {
                val info = Information()
                info.size = id!!.name.toString()
                info.minor = "0"
                info.major = "0"
                info.critical = "0"
                // Map keys are matched against the size id as a string, ignoring case.
                for ((key, value1) in minorDefect.valueSet()) {
                    val cnt = value1.toString()
                    if (id.id.toString().equals(key, ignoreCase = true)) {
                        info.minor = cnt
                        break
                    }
                }
                for ((key, value1) in majorDefect.valueSet()) {
                    val cnt = value1.toString()
                    if (id.id.toString().equals(key, ignoreCase = true)) {
                        info.major = cnt
                        break
                    }
                }
                for ((key, value1) in criticalDefect.valueSet()) {
                    val cnt = value1.toString()
                    if (id.id.toString().equals(key, ignoreCase = true)) {
                        info.critical = cnt
                        break
                    }
                }
                iISs.add(info)
            }
        }
        // The size-wise list is attached only when the size screen is enabled and the audit has
        // sizes. Nested scrolling is turned off so the list scrolls with the outer
        // NestedScrollView.
        if (iISs.isNotEmpty()) {
            rvDefectsClassification!!.layoutManager = LinearLayoutManager(this)
            val rvDefectsSizeWiseAdapter = RvDefectsSizeWise(this, iISs)
            rvDefectsClassification!!.adapter = rvDefectsSizeWiseAdapter
            rvDefectsClassification!!.isNestedScrollingEnabled = false
        }
        // A new adapter is built over the shared alDefects list on each refresh.
        if (alDefects.isNotEmpty()) {
            rvDefectDetails!!.layoutManager = LinearLayoutManager(this)
            rvDefectsDetailAdapter = rvDefectsDetail(this, alDefects)
            rvDefectDetails!!.adapter = rvDefectsDetailAdapter
            rvDefectDetails!!.setNestedScrollingEnabled(false)
            rvDefectsDetailAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Two fixed pages, an "inspection completed" page and a defect classification page, titled in
     * the order they are added.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(AuditCompletedFragment(), getString(R.string.lblInspectionCompleted))
        adapter.addFragment(DefectClassificationAuditFragment(), getString(R.string.defectClassification))
        viewPager.adapter = adapter
    }

    /**
     * Binds every view and applies the audit's display options. It must run after auditData is
     * loaded and before setAvailableData or eventCall use the views.
     */
    private fun init() {
        llViewMore = findViewById(R.id.llViewMore)
        // Fills the "view more" block from the audit data through Common.
        Common.setViewMore(context,llViewMore!!,auditData)

        tvDr = findViewById(R.id.tvDr)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAql = findViewById(R.id.tvAQL)
        tvSampleSize1 = findViewById(R.id.tvSampleSize1)
        tvSampleSize2 = findViewById(R.id.tvSampleSize2)
        progressBar = findViewById(R.id.progressBar)
        elDefectDetails = findViewById(R.id.elDefectDetails)
        ivDefectDetails = findViewById(R.id.ivDefectDetails)
        tvDefectDetails = findViewById(R.id.tvDefectDetails)
        llDefectDetails = findViewById(R.id.llDefectDetails)
        rvDefectDetails = findViewById(R.id.rvDefectDetails)
        nestedScrollView = findViewById(R.id.scrollView)
        viewPager = findViewById(R.id.viewpager)
        tabLayout = findViewById(R.id.tabs)
        elDefectsClassification = findViewById(R.id.elDefectsClassification)
        ivDefectsClassification = findViewById(R.id.ivDefectsClassification)
        tvDefectsClassification = findViewById(R.id.tvDefectsClassification)
        llDefectsClassification = findViewById(R.id.llDefectsClassification)
        rvDefectsClassification = findViewById(R.id.rvDefectsClassification)
        // The size-wise classification panel is shown only when the audit's size screen option is
        // "Y".
        if (auditData.defectScreen?.size?.show.toString().equals("Y", ignoreCase = true)) {
            if (llDefectsClassification != null) llDefectsClassification!!.visibility = View.VISIBLE
        } else {
            if (llDefectsClassification != null) llDefectsClassification!!.visibility = View.GONE
        }
        // Any value other than "Y", ignoring case, leaves customSampleSize false.
        if (auditData.customSampleSize.equals("Y", ignoreCase = true)) {
            customSampleSize = true
        }
        // With a custom sample size, the total and its slash are hidden with INVISIBLE, so they
        // keep their layout space.
        if (customSampleSize) {
            if (tvSampleSize2 != null) tvSampleSize2!!.visibility = View.INVISIBLE
            findViewById<View>(R.id.tvSampleSize2Slash).visibility = View.INVISIBLE
        }
    }

    /**
     * Asks for confirmation before deleting one defect. index selects the defects and progress
     * files, defectIndex the defect within the file, and nature ("0", "1" or "2") which progress
     * counter drops by one.
     */
    fun dialog(index: String, defectIndex: String, nature: String) {
        val dialog = Dialog(this)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvText = dialog.findViewById<TextView>(R.id.tvText)
        tvText.text = getString(R.string.deleteDefectDetails)
        val btnNo = dialog.findViewById<View>(R.id.btnNo)
        btnNo.setOnClickListener { dialog.dismiss() }
        val btnYes = dialog.findViewById<View>(R.id.btnYes)
        // All changes happen only on Yes, in order: picture files, the defect file, a deletion
        // record, the progress file, then the UI refresh.
        btnYes.setOnClickListener {

            // Defects file
            val fileName = "defects$index.txt"
            // When the defect file reads empty, nothing below runs and the dialog stays open.
            val data = Common.readAuditFile(context, sAuditCode, fileName)
            if (data != "") {
                // Pictures are stored in the audit directory that Common.getAuditDir returns; the
                // !! means a null path throws.
                val picPath =
                    Common.getAuditDir(
                        applicationContext,
                        sAuditCode,
                        true
                    )
                val dir = File(picPath!!)
                val defectInfo = Gson().fromJson(data, DefectAuditInfo::class.java)
                var defectPosition = -1
                // Finds the first defect with a matching defectIndex, ignoring case, and deletes
                // those of its picture files that exist before the entry is removed.
                for (i in defectInfo.defects!!.indices) {
                    if (defectInfo.defects!![i].defectIndex.equals(defectIndex, ignoreCase = true)) {
                        defectPosition = i
                        // delete pic files
                        for (pic in defectInfo.defects!![i].pics!!) {
                            val pFile = pic.picture
                            val f = File(dir, pFile!!)
                            if (f.exists()) {
                                f.delete()
                            }
                        }
                        break
                    }
                }
                // Removes the matched entry from the in-memory list; the file is rewritten below.
                defectInfo.defects?.removeAt(defectPosition)
                // When Common.getDefectId1 returns a non-empty id for this defect, a
                // "del-def-<id>.txt" file with the audit code, defect id and user id is written
                // for the deletion.
                val defId = Common.getDefectId1(picPath, defectIndex)
                if (defId != "") {
                    val dData = JSONObject()
                    dData.put("AuditCode", sAuditCode)
                    dData.put(
                        "Defect",
                        defId
                    )
                    dData.put(
                        "User",
                        Common.getLoginData(context).data?.loginData?.user?.id
                    )
                    Common.writeAuditFile(
                        context,
                        dData.toString(),
                        sAuditCode,
                        "del-def-$defId.txt",
                        true,
                        true,
                        false
                    )
                }
                // A file whose list is now empty is deleted rather than saved, so later scans find
                // one file fewer.
                if (defectInfo.defects!!.isNotEmpty()) {
                    val sDefectInfo = Gson().toJson(defectInfo)
                    Common.writeAuditFile(
                        this,
                        sDefectInfo,
                        sAuditCode,
                        fileName,
                        true,
                        true,
                        false
                    )
                } else {
                    Common.deleteAuditFile(
                        context,
                        sAuditCode,
                        fileName
                    )
                }

                // Update progress
                val fileName2 = "progress$index.txt"
                // The progress file with the same index holds the counts that setAvailableData
                // totals. Only the counter for this defect's nature is decreased.
                val data2 =
                    Common.readAuditFile(context, sAuditCode, fileName2)
                var audit = AuditProgressInfo()
                if (data2 != "") {
                    audit = Gson().fromJson(data2, AuditProgressInfo::class.java)
                    // nature.toInt() throws on a non-numeric value. Any value other than 0, 1 or 2
                    // changes no counter, but the file is still rewritten.
                    if (nature.toInt() == 0) {
                        audit.minorDefects = (audit.minorDefects!!.toInt() - 1).toString()
                    }
                    if (nature.toInt() == 1) {
                        audit.majorDefects = (audit.majorDefects!!.toInt() - 1).toString()
                    }
                    if (nature.toInt() == 2) {
                        audit.criticalDefects = (audit.criticalDefects!!.toInt() - 1).toString()
                    }
                    val sAuditInfo = Gson().toJson(audit)
                    Common.writeAuditFile(
                        context,
                        sAuditInfo,
                        sAuditCode,
                        fileName2,
                        true,
                        true,
                        false
                    )
                }
                // Both panels are collapsed and their flags reset, because the lists are rebuilt
                // and their content may change.
                ivDefectDetails!!.animate().rotation(0F).start()
                elDefectDetails!!.collapse(true)
                tvDefectDetails!!.text = getString(R.string.viewDefectsDetail)
                checkDefectDetails[0] = false
                ivDefectsClassification!!.animate().rotation(0F).start()
                elDefectsClassification!!.collapse(true)
                tvDefectsClassification!!.text = getString(R.string.viewDefectsDetailS)
                checkDefectDetailsC[0] = false
                // getDefects reruns after the files are written, so the action-plan counts drop
                // with the deleted defect.
                getDefects()
                Common.showToast(
                    context,
                    getString(R.string.defectRemoved)
                )
                // Recomputes totals, the rate and both lists from the updated files before the
                // dialog closes.
                setAvailableData()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Opens the given activity for the same audit with "Edit" set to "Y" and the defect's
     * identifiers as extras. The detail list uses it to open DefectSubmitionActivity.
     */
    fun gotoActivity(
        cls: Class<*>?,
        nature: String,
        sampleNo: String,
        index: String,
        defectIndex: String,
        lotNo: String,
        sampleSize: String
    ) {
        val i = Intent(context, cls)
        i.putExtra("AuditCode", sAuditCode)
        i.putExtra("Index", index)
        i.putExtra("SampleNo", sampleNo)
        i.putExtra("DefectNature", nature)
        i.putExtra("Edit", "Y")
        i.putExtra("DefectIndex", defectIndex)
        i.putExtra("LotNo", lotNo)
        i.putExtra("SampleSize", sampleSize)
        startActivity(i)
    }

    /**
     * Adapter for the per-defect list. Each row shows type, nature, sample number and lot number,
     * with edit and delete buttons that call back into the activity.
     */
    inner class rvDefectsDetail(
        var context: Context,
        var data: ArrayList<Information?>
    ) : RecyclerView.Adapter<rvDefectsDetail.ViewHolder>() {
        private val mInflater: LayoutInflater
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val view = mInflater.inflate(R.layout.rv_defects_model, parent, false)
            return ViewHolder(view, context, data)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvDefectType.text = data[position]!!.type
            holder.tvNatureDefect.text = data[position]!!.nature
            // Builds an HTML string with the sample number and the lot number in separate font
            // tags, rendered through Html.fromHtml.
            val stSampleSize = "<font color='" + Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(context, R.color.tabColor))) + "'>" + data[position]!!.sampleNo + "  </font>"
            val stLotNo =
                "<font color='#FCBF04'>(" + getString(R.string.lotNo) + ": " + data[position]!!.lotNo + ")</font>"
            holder.tvSampleNo.text = Html.fromHtml("$stSampleSize$stLotNo")
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * The holder keeps the adapter's list and reads it at adapterPosition when clicked, so a
         * click acts on the row's current position.
         */
        inner class ViewHolder(
            itemView: View,
            var context: Context,
            var data: ArrayList<Information?>
        ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvEdit: ImageView
            var ivDelete: ImageView
            var tvNatureDefect: TextView
            var tvDefectType: TextView
            var tvSampleNo: TextView

            override fun onClick(v: View) {
            }

            init {
                tvEdit = itemView.findViewById(R.id.tvEdit)
                ivDelete = itemView.findViewById(R.id.ivDelete)
                tvNatureDefect = itemView.findViewById(R.id.tvDefectNature)
                tvDefectType = itemView.findViewById(R.id.tvDefectType)
                tvSampleNo = itemView.findViewById(R.id.tvSampleNo)

                // Edit
                tvEdit.setOnClickListener {
                    // Every identifier is required: a null field throws at the !! below before any
                    // activity is opened.
                    val defectNature = data[adapterPosition]!!.defectNature
                    val sampleNo = data[adapterPosition]!!.sampleNo
                    val index = data[adapterPosition]!!.index
                    val defectIndex = data[adapterPosition]!!.defectIndex
                    val lotNo = data[adapterPosition]!!.lotNo
                    gotoActivity(
                        DefectSubmitionActivity::class.java,
                        defectNature!!,
                        sampleNo!!,
                        index!!,
                        defectIndex!!,
                        lotNo!!,
                        data[adapterPosition]!!.sampleSize.toString()
                    )
                }

                // delete
                ivDelete.setOnClickListener {
                    // Passes the file index, defect index and nature so the dialog can find and
                    // adjust the right files.
                    val index = data[adapterPosition]!!.index
                    val defectIndex = data[adapterPosition]!!.defectIndex
                    val defectNature = data[adapterPosition]!!.defectNature
                    dialog(index!!, defectIndex!!, defectNature!!)
                }
            }
        }

        init {
            mInflater = LayoutInflater.from(context)
        }
    }

    /**
     * Keeps fragments and their titles in two parallel lists that share an index, so addFragment
     * must run before the adapter is attached.
     */
    class ViewPagerAdapter(manager: FragmentManager?) : FragmentPagerAdapter(manager!!) {
        private val mFragmentList: MutableList<Fragment> = ArrayList()
        private val mFragmentTitleList: MutableList<String> = ArrayList()
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Appends to both lists together, which keeps the page title at the same position as its
         * fragment.
         */
        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }
    }

    /**
     * Adapter for the size-wise table. Each row shows a size with its minor, major and critical
     * counts as prepared by setAvailableData.
     */
    inner class RvDefectsSizeWise(var context: Context, var data: ArrayList<Information?>) :
        RecyclerView.Adapter<RvDefectsSizeWise.ViewHolder>() {
        private val mInflater: LayoutInflater
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val view: View = mInflater.inflate(R.layout.rv_size_wise_defects, parent, false)
            return ViewHolder(view, context, data)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvSize.text = data[position]!!.size
            holder.tvMinor.text = data[position]!!.minor
            holder.tvMajor.text = data[position]!!.major
            holder.tvCritical.text = data[position]!!.critical

            // Odd rows and even rows get different background colors to alternate the stripes.
            if (position % 2 == 1) {
                holder.llRow.setBackgroundColor(getColor(R.color.colorLotCol))
            } else {
                holder.llRow.setBackgroundColor(getColor(R.color.bgCardColor))
            }
            // The header row inside the item layout is shown only on the first item, so the table
            // has one heading.
            if (position == 0) {
                holder.llFirstRow.visibility = View.VISIBLE
            } else {
                holder.llFirstRow.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        inner class ViewHolder(
            itemView: View,
            var context: Context,
            var data: ArrayList<Information?>
        ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvSize: TextView
            var tvMinor: TextView
            var tvMajor: TextView
            var tvCritical: TextView
            var llFirstRow: LinearLayout
            var llRow: LinearLayout
            override fun onClick(view: View) {}

            init {
                tvSize = itemView.findViewById(R.id.tvSize)
                tvMinor = itemView.findViewById(R.id.tvMinor)
                tvMajor = itemView.findViewById(R.id.tvMajor)
                tvCritical = itemView.findViewById(R.id.tvCritical)
                llFirstRow = itemView.findViewById(R.id.llFirstRow)
                llRow = itemView.findViewById(R.id.llRow)
            }
        }

        init {
            mInflater = LayoutInflater.from(context)
        }
    }

}
