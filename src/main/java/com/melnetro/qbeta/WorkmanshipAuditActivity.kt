/*
 * Walks an inspector through the samples of one lot in an audit, one sample at a time, and keeps
 * the lot's progress in a JSON file named progress plus the lot index, through Common's audit file
 * helpers. Audit code, lot index and lot number come from the launching intent on first creation
 * and from the SaveData view model after that. init then binds the views, and setAvailableData
 * reads the lot's sample size and the AQL chart limits. The current sample number iChecked is
 * moved by the arrow controls and the approve button; each save goes through refreshProgress,
 * which writes the sample list and totals and then, in its result block, advances iChecked and
 * redraws through updateStats. updateViews recounts defects from the same lot's defects file,
 * derives the defect rate and the pass or fail result, and writes them back into the progress
 * file, while custom sample size mode has no fixed sample count and instead rewrites the lot
 * quantities file as samples are added.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData
import java.text.DecimalFormat
import java.text.ParseException

/**
 * Screen state lives in fields: the bound views, the loaded audit, the current sample position,
 * and the running defect totals and limits, which the listeners and refreshProgress read and
 * change in place.
 */
class WorkmanshipAuditActivity : BaseActivity() {

    var btnMinor: Button? = null
    var btnMajor: Button? = null
    var btnCritical: Button? = null
    var btnApproved: Button? = null
    var btnSkipRemaining: Button? = null
    var tvSampleSize1: TextView? = null
    var tvSampleSize2: TextView? = null
    var tvSampleChecked1: TextView? = null
    var tvSampleChecked2: TextView? = null
    var ibLeft: LinearLayout? = null
    var ibRight: LinearLayout? = null
    var tvDr: TextView? = null
    var tvAQL: TextView? = null
    var progressBar: ProgressBar? = null
    var tvAuditCode: TextView? = null
    var llViewMore: LinearLayout? = null

    /**
     * Audit definition for sAuditCode, reloaded in restoreData; its aql chart supplies the sample
     * size and defect limit rows used in setAvailableData and in the refreshProgress result block.
     */
    var auditData: Audits = Audits()
    private var sAuditCode = ""
    private var sAuditResult = ""
    /**
     * Number of samples planned for this lot, taken from the lot's sampleSize; it is set to 0 in
     * custom sample size mode, where updateStats hides the sample size labels.
     */
    private var iSampleSize = 0
    /**
     * Cumulative sample size across lots as read in setAvailableData, copied into each saved
     * progress record.
     */
    private var sCumulativeSampleSize = ""
    private var sIndex = ""
    /**
     * 1-based number of the sample on screen; updateStats turns 0 into 1, and the defect buttons
     * pass it to the defect screen as SampleNo.
     */
    private var iChecked = 1
    /**
     * Major defect limit, with iMinorDefectsAllowed as the minor limit; both are looked up from
     * the AQL chart and compared against the totals in updateViews to choose P or F.
     */
    private var iDefectsAllowed = 0
    private var iMinorDefectsAllowed = 0
    var isMinorAql: Boolean = false
    var customSampleSize: Boolean = false
    /**
     * Defect rate as a percentage, rounded to two decimals in updateViews.
     */
    private var iDr: Float = 0F
    /**
     * Set by the skip button only outside custom mode; it makes refreshProgress approve all later
     * samples and makes its result block finish the activity, and that block clears it.
     */
    var isSkipped: Boolean = false
    /**
     * Asks the refreshProgress result block to step iChecked forward after a successful save; the
     * left arrows clear it, and the result block resets it.
     */
    var bMoveNext: Boolean = false
    /**
     * These totals are recounted from zero in each updateViews call.
     */
    var iTotalCriticalDefects: Int = 0
    var iTotalMajorDefects: Int = 0
    var iTotalMinorDefects: Int = 0
    /**
     * Dialog wrapper shared by every save; it is shown only when isShow is true and is closed in
     * the refreshProgress result block.
     */
    var progressBox: ProgressBox = ProgressBox()
    var bUpdateLeftRight: Boolean = false
    var lotNo: String = ""

    /**
     * View model that keeps the audit code, lot index and lot number across recreation, so the
     * intent is only read when there is no saved instance state.
     */
    val saveData: SaveData by viewModels()


    /**
     * Order matters here: saveData must be filled before restoreData reads it, restoreData must
     * load auditData before init passes it to setViewMore and reads its flags, and init must bind
     * the views before eventCall attaches listeners to them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_workmanship_audit)
        if (savedInstanceState == null) {
            // Clearing first keeps values from an earlier audit out of a fresh start; because of
            // the !! on each extra, a launch without AuditCode, Index or LotNo ends in a
            // NullPointerException.
            saveData.clear()
            sAuditCode = intent.getStringExtra("AuditCode")!!
            auditData = Common.getAuditData(context, sAuditCode)
            sIndex = intent.getStringExtra("Index")!!
            lotNo = intent.getStringExtra("LotNo")!!
            saveData.auditCode = sAuditCode
            saveData.lotNo = lotNo
            saveData.index = sIndex
        }
        restoreData()
        init()
        eventCall()

    }

    /**
     * Reloads the audit definition from Common on each creation rather than keeping it in the view
     * model.
     */
    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)
        sIndex = saveData.index
        lotNo = saveData.lotNo
    }

    /**
     * Wires the controls; the defect nature codes 0, 1 and 2 sent by the minor, major and critical
     * buttons are the same codes updateViews counts as minor, major and critical.
     */
    private fun eventCall() {
        btnMinor!!.setOnClickListener {
            gotoActivity(DefectSubmitionActivity::class.java, 0)
        }
        btnMajor!!.setOnClickListener {
            gotoActivity(DefectSubmitionActivity::class.java, 1)
        }
        btnCritical!!.setOnClickListener {
            gotoActivity(DefectSubmitionActivity::class.java, 2)
        }
        // On the last sample the save runs without bMoveNext and the screen closes; on any other
        // sample the save is asked to advance to the next one. refreshProgress turns the button
        // back on in its result block.
        btnApproved!!.setOnClickListener {
            btnApproved!!.isEnabled = false //disable btn After One click
            if (iChecked == iSampleSize) {
                refreshProgress(false)
                finish()
            } else {
                bMoveNext = true
                refreshProgress(false)
            }
        }
        // In custom mode there is no sample count to fill in, so this only flags an existing
        // progress file with SkippedC Y and closes, and nothing is written when the file is empty.
        // Outside custom mode the save marks every remaining sample approved, and the result block
        // finishes the screen.
        btnSkipRemaining!!.setOnClickListener {
            if (customSampleSize) {
                val fileName =
                    "progress" + sIndex + ".txt"
                val json: String =
                    Common.readAuditFile(context, sAuditCode, fileName)
                var apData = AuditProgressInfo()
                if (json != "") {
                    apData = Gson().fromJson(
                        json,
                        AuditProgressInfo::class.java
                    )

                    //Update into progress
                    apData.skippedC = "Y"
                    val tempSampleJson: String = Gson().toJson(apData)
                    Common.writeAuditFile(
                        context,
                        tempSampleJson,
                        sAuditCode,
                        fileName,
                        true,
                        true,
                        false
                    )
                }
                finish()
            } else {
                isSkipped = true
                refreshProgress(true)
            }
        }

        // Jumps to the position getProgressData derives from the saved progress, for example
        // sample 5 when SampleNo 4 is stored and the lot is not completed.
        findViewById<View>(R.id.ibRightA).setOnClickListener {
            getProgressData()

        }

        // Setting 0 relies on updateStats raising it to 1, so this returns to the first sample
        // without saving.
        findViewById<View>(R.id.ibLeftA).setOnClickListener {
            iChecked = 0
            bUpdateLeftRight = true
            bMoveNext = false
            updateStats()

        }

        // Makes the same save as the approve button but never closes the screen; at the last
        // sample bMoveNext is not set here.
        findViewById<View>(R.id.ibRight1).setOnClickListener {
            if (iChecked == iSampleSize) {
                refreshProgress(false)
            } else {
                bMoveNext = true
                refreshProgress(false)
            }
        }

        // Moves back one sample without saving; with the floor of 0 and the way updateStats treats
        // 0, pressing it at sample 1 stays on sample 1.
        findViewById<View>(R.id.ibLeft1).setOnClickListener {
            if (iChecked > 0) {
                iChecked--
            }
            bUpdateLeftRight = true
            bMoveNext = false
            updateStats()
        }
    }

    /**
     * Saves the current sample through Common.executeAsyncTask with three blocks. The first shows
     * the progress box when isShow is true and disables approve and both arrow groups. The second
     * rebuilds and writes the progress file and returns a status, and the third reacts to that
     * status. Turning the controls off up front keeps a second tap from starting another save
     * before the result block turns them back on.
     */
    private fun refreshProgress(isShow: Boolean) {
        Common.executeAsyncTask(lifecycleScope,
            {
                try {
                    if (isShow) {
                        progressBox.show(context)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                runOnUiThread {
                    btnApproved!!.isEnabled = false //disable btn After One click
                    ibRight!!.isEnabled = false
                    ibLeft!!.isEnabled = false
                }
            },
            { //Store the file
                // A default record is built first for when no progress file exists yet: samples 1
                // to iSampleSize, with only sample 1 approved. With iSampleSize 3 that gives
                // sample 1 Y, sample 2 N and sample 3 N.
                val fileName =
                    "progress" + sIndex + ".txt"
                val json: String = Common.readAuditFile(context, sAuditCode, fileName)
                var progressInfo = AuditProgressInfo()
                progressInfo.user = Common.getLoginData(context).data!!.loginData!!.user!!.id
                progressInfo.auditCode = sAuditCode
                progressInfo.cumulativeSampleSize = sCumulativeSampleSize
                progressInfo.reportId = auditData.reportId.toString()
                progressInfo.skipped = "N"
                progressInfo.completed = "N"
                progressInfo.samples = arrayListOf()
                var samPlesInfo: Samples = Samples()
                if (!progressInfo.samples!!.size.equals(iSampleSize)) {
                    for (i in 1..iSampleSize) {
                        samPlesInfo = Samples()
                        samPlesInfo.dateTime = Common.getDateTime()
                        samPlesInfo.sampleNo = i.toString()
                        samPlesInfo.approved = "N"
                        if(i==1){
                            samPlesInfo.approved = "Y"
                        }
                        progressInfo.samples!!.add(samPlesInfo)
                    }
                }
                // When a file exists, it replaces the default record entirely; mSampleNo keeps the
                // saved sample number, samPlesInfo points at the stored entry for iChecked, and
                // bFound counts the matches.
                var mSampleNo = "0"
                var bFound = 0
                if (json != "") {
                    progressInfo = Gson().fromJson(
                        json,
                        AuditProgressInfo::class.java
                    )
                    mSampleNo = progressInfo.sampleNo.toString()
                    progressInfo.samples!!.forEach {
                        if (it.sampleNo.equals(iChecked.toString())) {
                            bFound++
                            samPlesInfo = it
                        }
                    }
                }
                //If Modifing Last Saved Sample
                if (iChecked > 1) {
                    //Reset Date Time
                    samPlesInfo.dateTime = Common.getDateTime()
                    samPlesInfo.sampleNo = iChecked.toString()
                    samPlesInfo.approved = "Y"
                }
                // SampleNo is chosen in order: the current sample, then iSampleSize while
                // Common.isAddToRemaining is set (the flag is consumed here), then iChecked minus
                // 1 in custom mode, and finally the stored value if that is higher. For example, a
                // stored 7 with iChecked 3 keeps 7, so revisiting an older sample does not move
                // the saved position back.
                progressInfo.sampleNo = iChecked.toString()
                if (Common.isAddToRemaining) {
                    progressInfo.sampleNo = iSampleSize.toString()
                    Common.isAddToRemaining = false
                }
                if (customSampleSize) {
                    progressInfo.sampleNo = (iChecked - 1).toString()
                }
                //If Going to modify old date
                if (iChecked < mSampleNo.toInt()) {
                    progressInfo.sampleNo = mSampleNo
                }
                progressInfo.lotIndex = sIndex
                // Rate, result and totals come from the last updateViews run, not from a recount
                // here.
                progressInfo.dr = iDr.toString()
                progressInfo.auditResult = sAuditResult
                progressInfo.sampleSize = iSampleSize.toString()
                progressInfo.majorDefects = iTotalMajorDefects.toString()
                progressInfo.minorDefects = iTotalMinorDefects.toString()
                progressInfo.criticalDefects = iTotalCriticalDefects.toString()

                //Completed Status
                progressInfo.endDateTime = ""
                // Start time is stamped only when saving sample 1, and completion only when
                // iChecked equals iSampleSize; every other save leaves endDateTime empty.
                if (iChecked == 1) {
                    progressInfo.startDateTime = Common.getDateTime()
                }
                if (iChecked == iSampleSize) {
                    progressInfo.endDateTime = Common.getDateTime()
                    progressInfo.completed = "Y"
                }
                //Completed All Samples
                if (isSkipped) {
                    // Covers sample numbers iChecked+1 up to iSampleSize. For example, iChecked
                    // 3 and iSampleSize 10 give 4..10.
                    for (i in iChecked + 1..iSampleSize) {
                        // Reuses the stored entry for sample i when there is one and appends a new
                        // entry otherwise, so an existing entry is updated instead of added again.
                        val remainingSample = progressInfo.samples!!.firstOrNull { it.sampleNo == i.toString() }
                            ?: Samples().also { progressInfo.samples!!.add(it) }
                        //Reset Date Time
                        remainingSample.dateTime = Common.getDateTime()
                        remainingSample.sampleNo = i.toString()
                        remainingSample.approved = "Y"
                    }
                    progressInfo.completed = "Y"
                    progressInfo.skipped = "Y"
                }
                // Appends the edited sample only when the stored list had no entry for it; bFound
                // is also 0 when no file existed.
                if (iChecked > 1 && bFound == 0 && !isSkipped) {
                    progressInfo.samples!!.add(samPlesInfo)
                }
                // Every save resets SyncStatus to N.
                progressInfo.syncStatus = "N"
                val jsonTemp: String = Gson().toJson(progressInfo)
                Common.writeAuditFile(
                    context,
                    jsonTemp,
                    sAuditCode,
                    fileName,
                    true,
                    true,
                    false
                )
                // The status string built here is what the result block receives and checks for
                // OK.
                Common.status("OK", getString(R.string.sampleDataSavedSuccessfully))
            }, {
                val status = it
                // Only an OK status advances or redraws; the flag reset and re-enabling below run
                // in either case.
                if (Common.getStatus(status).status.equals("OK", true)) {
                    if (bMoveNext) {
                        // The iSampleSize 0 case is custom mode, which has no planned count to
                        // stop at.
                        if (iSampleSize == 0 || (iSampleSize != 0 && iChecked <= iSampleSize)) {
                            iChecked++
                            //Custom Upadte
                            if (customSampleSize) {
                                // In custom mode the number of samples done is iChecked minus 1
                                // after the step, and that number becomes the lot's sample size,
                                // the lot's size and part of the cumulative size in the quantities
                                // file.
                                val fileName =
                                    "progress" + sIndex + ".txt"
                                val json: String =
                                    Common.readAuditFile(
                                        context,
                                        sAuditCode,
                                        fileName
                                    )
                                var mSampleNo = "0"
                                var progressInfo = AuditProgressInfo()
                                if (json != "") {
                                    progressInfo = Gson().fromJson(
                                        json,
                                        AuditProgressInfo::class.java
                                    )
                                    mSampleNo = progressInfo.sampleNo.toString()
                                }
                                //updated into product qunatity
                                val lotDetailsData =
                                    Common.getLotData(context, sAuditCode)
                                lotDetailsData.syncStatus = "N"
                                lotDetailsData.sampleNo = (iChecked - 1).toString()
                                lotDetailsData.sampleSize = (iChecked - 1).toString()
                                lotDetailsData.cumulativeSampleSize = (iChecked - 1).toString()
                                // Cumulative size is this lot's done count plus each other lot's
                                // stored sampleSize. For example, iChecked 6 gives 5, and other
                                // lots of 20 and 30 make 55. An unreadable sampleSize stops the
                                // sum and keeps the partial total.
                                var iSumSampleSizeTemp = 0
                                try {
                                    iSumSampleSizeTemp = iChecked - 1
                                    for (j in 0 until lotDetailsData.lots!!.size) {
                                        if (!lotDetailsData.lots!![j].index.equals(
                                                sIndex,
                                                true
                                            )
                                        ) {
                                            iSumSampleSizeTemp += lotDetailsData.lots!![j].sampleSize!!.toInt()
                                        }
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                                lotDetailsData.cumulativeSampleSize =
                                    iSumSampleSizeTemp.toString()
                                // Finds this lot by a case-insensitive index match so that its own
                                // sizes can be overwritten.
                                var indexPosition = -1
                                if (lotDetailsData.lots!!.isNotEmpty()) {
                                    for (j in 0 until lotDetailsData.lots!!.size) {
                                        if (lotDetailsData.lots!![j].index.equals(
                                                sIndex,
                                                true
                                            )
                                        ) {
                                            indexPosition = j
                                            break
                                        }
                                    }
                                }
                                //Adding lot sample size
                                if (lotDetailsData.lots!!.isNotEmpty()) {
                                    lotDetailsData.lots!![indexPosition].sampleSize =
                                        (iChecked - 1).toString()
                                    lotDetailsData.lots!![indexPosition].lotSize =
                                        (iChecked - 1).toString()
                                }
                                val jsonTemp: String = Gson().toJson(lotDetailsData)
                                //Store the file
                                if (iChecked > mSampleNo.toInt()) {
                                    Common.writeAuditFile(
                                        context,
                                        jsonTemp,
                                        sAuditCode,
                                        "product-quantity.txt",
                                        true,
                                        true,
                                        false
                                    )
                                }
                                // Limits are recalculated from the chart using the cumulative size
                                // read back from the quantities file: take the first row whose
                                // sampleSize is larger, then use the row before it. With chart
                                // sizes 8, 13 and 20, a size of 13 stops at index 2 and uses index
                                // 1. A size of 25 finds no row, so reading row -1 throws, is
                                // caught, and the last row is used. A size of 5 also stops at
                                // index 0 but keeps the old limits.
                                if (customSampleSize || auditData.hundredPercent.equals(
                                        "Y",
                                        true
                                    )
                                ) {
                                    //Get product quantity data
                                    val editLotData =
                                        Common.getLotData(context, sAuditCode)
                                    var defectsAllowedIndex = 0
                                    for (j in 0 until auditData.aql!!.chart!!.size) {
                                        if (auditData.aql!!.chart!![j].sampleSize!! > editLotData.cumulativeSampleSize!!.toInt()) {
                                            defectsAllowedIndex = j
                                            break
                                        }
                                    }
                                    try {
                                        iDefectsAllowed =
                                            auditData.aql!!.chart!![defectsAllowedIndex - 1].defectsAllowed!!.major!!
                                        iMinorDefectsAllowed =
                                            auditData.aql!!.chart!![defectsAllowedIndex - 1].defectsAllowed!!.minor!!
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                    }
                                    if (defectsAllowedIndex == 0) {
                                        try {
                                            if (editLotData.cumulativeSampleSize!!.toInt() > auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1].sampleSize!!) {
                                                iDefectsAllowed =
                                                    auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1].defectsAllowed!!.major!!
                                                iMinorDefectsAllowed =
                                                    auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1].defectsAllowed!!.minor!!
                                            }
                                        } catch (ex: Exception) {
                                            ex.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }
                        // Cleared whether or not the step happened, so the next save advances only
                        // if asked again.
                        bMoveNext = false
                    }

                    // A skip save ends the screen here, after the progress file has been written
                    // with the remaining samples approved.
                    if (isSkipped) {
                        finish()
                    }
                    updateStats()
                }
                // Reset outside the OK branch, so a failed skip save does not carry the flag into
                // the next save.
                isSkipped = false
                // Exceptions from closing the progress box are printed and ignored, so the
                // controls below are still turned back on.
                try {
                    progressBox.dialog.hide()
                    progressBox.dialog.dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                btnApproved!!.isEnabled = true
                ibRight!!.isEnabled = true
                ibLeft!!.isEnabled = true
            })
    }

    /**
     * Gson model of one lot's progress file; field names map to the SerializedName keys, flags are
     * stored as Y or N strings, and numbers are kept as strings that are parsed with toInt where
     * they are read, so a non-numeric value there throws.
     */
    class AuditProgressInfo {
        @SerializedName("AuditCode")
        var auditCode: String? = null

        @SerializedName("User")
        var user: String? = null

        @SerializedName("SampleNo")
        var sampleNo: String? = null

        @SerializedName("LotIndex")
        var lotIndex: String? = null

        @SerializedName("CumulativeSampleSize")
        var cumulativeSampleSize: String? = null

        @SerializedName("ReportId")
        var reportId: String? = null

        @SerializedName("Dr")
        var dr: String? = null

        @SerializedName("AuditResult")
        var auditResult: String? = null

        @SerializedName("SampleSize")
        var sampleSize: String? = null

        @SerializedName("MinorDefects")
        var minorDefects: String? = null

        @SerializedName("MajorDefects")
        var majorDefects: String? = null

        @SerializedName("CriticalDefects")
        var criticalDefects: String? = null

        @SerializedName("Skipped")
        var skipped: String? = null

        @SerializedName("Completed")
        var completed: String? = null

        @SerializedName("DateTime")
        var dateTime: String? = null

        /**
         * Per-sample approval list, matched by the SampleNo string rather than by position.
         */
        @SerializedName("Samples")
        var samples: MutableList<Samples>? = null

        @SerializedName("SyncStatus")
        var syncStatus: String? = null

        @SerializedName("StartDateTime")
        var startDateTime: String = ""

        @SerializedName("EndDateTime")
        var endDateTime: String = ""

        /**
         * Set to Y only by the skip button in custom mode, separately from Skipped.
         */
        @SerializedName("SkippedC")
        var skippedC: String = ""
    }

    /**
     * One entry per sample number, holding its approval flag and the time it was last saved.
     */
    class Samples {
        @SerializedName("SampleNo")
        var sampleNo: String? = null

        @SerializedName("LotIndex")
        var lotIndex: String? = null

        @SerializedName("DateTime")
        var dateTime: String? = null

        @SerializedName("Approved")
        var approved: String? = null
    }

    /**
     * Opens the target screen for the current sample, passing every value as a string, including
     * DefectNature 0, 1 or 2 from the defect buttons.
     */
    fun gotoActivity(theClass: Class<*>?, iNature: Int) {
        val intent = Intent(context, theClass)
        intent.putExtra("AuditCode", sAuditCode)
        intent.putExtra("Index", sIndex)
        intent.putExtra("SampleNo", iChecked.toString())
        intent.putExtra("DefectNature", iNature.toString())
        intent.putExtra("LotNo", lotNo)
        intent.putExtra(
            "SampleSize",
            iSampleSize.toString()
        )
        startActivity(intent)
    }

    /**
     * Loads this lot's figures and the defect limits; the lot is found by a case-insensitive index
     * match in the quantities data.
     */
    private fun setAvailableData() {
        tvAuditCode!!.text = getString(R.string.inspectionCode) + " " + sAuditCode

        var lot = AddLotDetailsActivity.Lots()

        val lotDetailsData = Common.getLotData(context, sAuditCode)
        for (j in 0 until lotDetailsData.lots!!.size) {
            if (lotDetailsData.lots!![j].index.equals(sIndex, true)) {
                lot = lotDetailsData.lots!![j]
                break
            }
        }
        //Setting Minor AQL for inspector
        for (i in Common.getLoginData(context).data!!.loginData!!.quonda!!.reports!!) {
            if (auditData.reportId.toString().equals(i.id.toString(), true)) {
                if (i.minorAqlLevel.equals("Y", true)) {
                    isMinorAql = true
                    break
                }
            }
        }

        // Total of every lot's lotSize; a null or non-numeric size stops the loop and keeps the
        // partial sum.
        var iLotQty = 0 //Lots Collective Lot Size
        try {
            for (lot in Common.getLotData(context, sAuditCode).lots!!) {
                iLotQty += lot.lotSize!!.toInt()
            }
        } catch (ex: Exception) {
            Log.e("Exception --2", ex.toString())
            ex.printStackTrace()
        }

        //Getting Minor Defects Allowed
        if (auditData.aql!!.minor!! > (0f)) {
            // A chart row applies when its quantity range includes iLotQty with both ends
            // inclusive; for example, 150 matches a row from 91 to 150 but not one from 151 to
            // 280.
            for (i in auditData.aql!!.chart!!) {
                if (iLotQty < i.quantity!!.from!!) {
                    continue
                } else if (iLotQty > i.quantity!!.to!!) {
                    continue
                } else {
                    iMinorDefectsAllowed =
                        i.defectsAllowed!!.minor!!
                    break
                }
            }

            //Getting Defect Allowed using code
            var iDefectsAllowedIndex = 0
            // The minor limit found by lot quantity is then replaced by the sample size lookup,
            // which takes the row before the first row whose sampleSize exceeds iSampleSize.
            for (i in 0 until auditData.aql!!.chart!!.size) {
                if (auditData.aql!!.chart!![i].sampleSize!! > iSampleSize) {
                    iDefectsAllowedIndex = i
                    break
                }
            }
            try {
                iMinorDefectsAllowed =
                    auditData.aql!!.chart!![iDefectsAllowedIndex - 1].defectsAllowed!!.minor!!
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            if (iDefectsAllowedIndex == 0) {
                try {
                    if (iSampleSize > auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1].sampleSize!!) {
                        iMinorDefectsAllowed =
                            auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1].defectsAllowed!!.minor!!
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        // iSampleSize is set from the lot only at this point; custom mode forces it to 0, so the
        // arrow and approve logic has no end point.
        iSampleSize = lot.sampleSize!!.toInt()
        if (customSampleSize)
            iSampleSize = 0
        sCumulativeSampleSize = lotDetailsData.cumulativeSampleSize.toString()

        tvSampleSize1!!.text = iSampleSize.toString()
        tvSampleSize2!!.text = iSampleSize.toString()

        tvSampleChecked1!!.text = (iChecked - 1).toString()
        tvSampleChecked2!!.text = iChecked.toString()

        tvAQL!!.text = auditData.aql!!.major.toString()

        // The major limit uses the same lot quantity rule; only custom mode or hundredPercent Y
        // audits then switch to the sample size lookup below.
        for (i in auditData.aql!!.chart!!) {
            if (iLotQty < i.quantity!!.from!!) {
                continue
            } else if (iLotQty > i.quantity!!.to!!) {
                continue
            } else {
                iDefectsAllowed = i.defectsAllowed!!.major!!
                break
            }
        }
        if (customSampleSize || auditData.hundredPercent.equals("Y", true)) {
            var iDefectsAllowedIndex = 0
            for (i in 0 until auditData.aql!!.chart!!.size) {
                if (auditData.aql!!.chart!![i].sampleSize!! > iSampleSize) {
                    iDefectsAllowedIndex = i
                    break
                }
            }
            try {
                iDefectsAllowed =
                    auditData.aql!!.chart!![iDefectsAllowedIndex - 1].defectsAllowed!!.major!!
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            if (iDefectsAllowedIndex == 0) {
                try {
                    if (iSampleSize > auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1].sampleSize!!) {
                        iDefectsAllowed = auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1].defectsAllowed!!.major!!
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

    }

    /**
     * Derives the position to show from the stored progress: the sample size when the lot is
     * completed or skipped, and one past SampleNo otherwise. Gson returns null for an empty file,
     * which leaves iChecked unchanged.
     */
    private fun getProgressData() {
        val fileName =
            "progress" + sIndex + ".txt"
        val json: String =
            Common.readAuditFile(context, sAuditCode, fileName)
        val progressInfo: AuditProgressInfo? = Gson().fromJson(
            json,
            AuditProgressInfo::class.java
        )
        if (progressInfo != null) {
            iChecked =
                if (progressInfo.completed == "Y" || progressInfo.skipped == "Y") progressInfo.sampleSize!!.toInt() else (progressInfo.sampleNo!!.toInt() + 1)
        }
        // Outside custom mode the position is capped at iSampleSize, so a completed lot of 10
        // shows sample 10, not 11.
        if (!customSampleSize) {
            if (iChecked > iSampleSize) {
                iChecked = iSampleSize
            }
        }
        // In custom mode one more is added past sample 1 to offset the iChecked minus 1 that
        // refreshProgress stores there. For example, a save at iChecked 5 stores 4, and 4 plus 1
        // plus 1 returns to 6, where the step after that save had left the screen.
        if (customSampleSize && iChecked > 1) {
            iChecked += 1
        }
        updateStats()
    }

    /**
     * Redraws the counters, progress bar and button labels for iChecked, then lets updateViews
     * recount the defects. Before the last sample, the bar and the first counter show the samples
     * already done, iChecked minus 1; at or beyond the last sample they show iChecked. For
     * example, sample 4 of 10 draws 3 on the bar, and sample 10 of 10 draws 10.
     */
    private fun updateStats() {
        bUpdateLeftRight = false
        if (iChecked == 0) {
            iChecked = 1
        }
        // Custom mode hides the totals and, since iSampleSize is 0, sets the bar's max to 0; the
        // first counter then shows iChecked minus 1.
        if (customSampleSize) {
            findViewById<TextView>(R.id.tvSampleSize1).visibility = View.INVISIBLE
            findViewById<View>(R.id.tvSampleSizeSlash).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tvSampleSize2).visibility = View.INVISIBLE
            findViewById<View>(R.id.tvSampleSize2Slash).visibility = View.INVISIBLE
            progressBar!!.max = iSampleSize
            if (iChecked < iSampleSize) {
                progressBar!!.setProgress(iChecked - 1, true)
                tvSampleChecked1!!.text = (iChecked - 1).toString()
                tvSampleChecked2!!.text = iChecked.toString()
            } else {
                progressBar!!.setProgress(iChecked, true)
                tvSampleChecked1!!.text = iChecked.toString()
                tvSampleChecked2!!.text = iChecked.toString()
            }
            if (customSampleSize) {
                tvSampleChecked1!!.text = (iChecked - 1).toString()
            }

        } else {
            // With no planned samples, the bar and counters are left as they were.
            if (iSampleSize > 0) {
                progressBar!!.max = iSampleSize
                if (iChecked < iSampleSize) {
                    progressBar!!.setProgress(iChecked - 1, true)
                    tvSampleChecked1!!.text = (iChecked - 1).toString()
                    tvSampleChecked2!!.text = iChecked.toString()
                } else {
                    progressBar!!.setProgress(iChecked, true)
                    tvSampleChecked1!!.text = iChecked.toString()
                    tvSampleChecked2!!.text = iChecked.toString()
                }
                if (customSampleSize) {
                    tvSampleChecked1!!.text = (iChecked - 1).toString()
                }
            }
        }
        // Label order matters: updateViews may switch the default to Next for a sample that
        // already has defects, and the last sample then overrides both with approve and finish.
        btnApproved!!.text = getString(R.string.approved)
        updateViews()
        if (iSampleSize == iChecked) {
            btnApproved!!.text = getString(R.string.approveAndFinish)
            btnSkipRemaining?.visibility = View.GONE
        }

    }

    /**
     * The skip button label depends on position: approve all on sample 1, approve remaining after
     * it, and finish in custom mode.
     */
    private fun updateViews() {
        if (iChecked == 1) {
            btnSkipRemaining!!.text = getString(R.string.approvevAll)
        }
        if (iChecked > 1) {
            btnSkipRemaining!!.text = getString(R.string.approvevRemaining)
        }
        if (customSampleSize) {
            btnSkipRemaining?.text = getString(R.string.finish)
        }
        // Totals are rebuilt from the defects file on each call; todayApprovedCount counts only
        // the major and critical entries, and that count drives the defect rate.
        var todayApprovedCount = 0
        iTotalCriticalDefects = 0
        iTotalMajorDefects = 0
        iTotalMinorDefects = 0
        var fileName = "defects" + sIndex + ".txt"
        var json: String = Common.readAuditFile(
            context,
            sAuditCode,
            fileName
        )
        if (json != "") {
            val auditDefectsInfo = Gson().fromJson(
                json,
                DefectSubmitionActivity.DefectAuditInfo::class.java
            )
            for (i in auditDefectsInfo.defects!!) {
                if (i.defectNature.equals("1", true) || i.defectNature
                        .equals(
                            "2",
                            true
                        )
                ) {
                    todayApprovedCount++
                }
                if (i.defectNature.equals("0", true)) {
                    iTotalMinorDefects++
                }
                if (i.defectNature.equals("1", true)) {
                    iTotalMajorDefects++
                }
                if (i.defectNature.equals("2", true)) {
                    iTotalCriticalDefects++
                }
                // Any defect logged against the current sample changes the approve button to Next.
                if (iChecked == i.sampleNo!!.toInt()) {
                    btnApproved!!.text = getString(R.string.next)
                }

            }
        }
        // The rate is major plus critical defects per 100 samples, so 3 such defects over 50
        // samples give 6.0; custom mode divides by the lot's cumulative sample size instead.
        iDr =
            ((todayApprovedCount.toFloat() * 100) / iSampleSize.toFloat())

        if (customSampleSize) {
            val lotData = Common.getLotData(context, sAuditCode)
            iDr = ((todayApprovedCount.toFloat() * 100) / lotData.cumulativeSampleSize!!.toInt().toFloat())
        }

        // Rounding goes through a formatted string and Common.parseDecimal; a NaN result is set to
        // 0, and parse failures are only logged, leaving iDr unrounded.
        var format: DecimalFormat = DecimalFormat("0.00")
        try {
            iDr = Common.parseDecimal(format.format(iDr)).toFloat()
            if (iDr.isNaN())
                iDr = 0f
        } catch (ex: NumberFormatException) {
            Log.e("NumberFormat", ex.toString())
        } catch (ex: ParseException) {
            Log.e("NumberFormatParse", ex.toString())
        }
        tvDr!!.text = "$iDr%"
        // The result is F for any critical defect or for more majors than iDefectsAllowed; when
        // the AQL has a minor level, the minor total is also checked against iMinorDefectsAllowed.
        // For example, 0 critical, 2 of 3 allowed majors and 5 minors with 4 allowed give F only
        // when that minor level is above 0.
        sAuditResult =
            if (iTotalCriticalDefects > 0 || iTotalMajorDefects > iDefectsAllowed) "F" else "P"
        //Getting Result Result
        if (auditData.aql!!.minor!! > (0f)) {
            sAuditResult =
                if (iTotalCriticalDefects > 0 || if (auditData.aql!!.minor!! > (0f)) (iTotalMajorDefects > iDefectsAllowed || iTotalMinorDefects > iMinorDefectsAllowed) else iTotalMajorDefects > iDefectsAllowed) "F" else "P"
        }
        //Store the file
        fileName =
            "progress" + sIndex + ".txt"
        json = Common.readAuditFile(context, sAuditCode, fileName)
        // Only an existing progress file is updated; before the first save, these values stay in
        // fields until refreshProgress writes them.
        if (json != "") {
            val progressInfo: AuditProgressInfo? = Gson().fromJson(
                json,
                AuditProgressInfo::class.java
            )
            progressInfo!!.dr = iDr.toString()
            progressInfo.auditResult = sAuditResult
            progressInfo.sampleSize = iSampleSize.toString()
            progressInfo.majorDefects = iTotalMajorDefects.toString()
            progressInfo.minorDefects = iTotalMinorDefects.toString()
            progressInfo.criticalDefects = iTotalCriticalDefects.toString()
            val tempProgressJson: String = Gson().toJson(progressInfo)
            Common.writeAuditFile(
                context,
                tempProgressJson,
                sAuditCode,
                fileName,
                true,
                true,
                false
            )
        }
    }

    /**
     * Runs after onCreate and again on each return from the defect screen, so the position and
     * counts are re-read from the files.
     */
    override fun onResume() {
        super.onResume()
        getProgressData()
        // When Common.isAddToRemaining is set, iChecked is raised to the last sample while
        // refreshProgress is started, which makes that save store iSampleSize as SampleNo and
        // clear the flag. The earlier position is then put back and redrawn without a step.
        if(Common.isAddToRemaining){
            //Upadate all
            val tempiChecked = iChecked
            iChecked = iSampleSize
            refreshProgress(false)
            iChecked = tempiChecked
            bUpdateLeftRight = true
            bMoveNext = false
            updateStats()

        }
    }

    /**
     * Binds the views and colours the four arrow icons green; customSampleSize must be set before
     * setAvailableData, since it decides whether iSampleSize is zeroed.
     */
    private fun init() {
        btnMinor = findViewById(R.id.btnMinor)
        btnMajor = findViewById(R.id.btnMajor)
        btnCritical = findViewById(R.id.btnCritical)
        btnApproved = findViewById(R.id.btnApproved)
        btnSkipRemaining = findViewById(R.id.btnSkipRemaining)
        tvSampleSize1 = findViewById(R.id.tvSampleSize1)
        tvSampleSize2 = findViewById(R.id.tvSampleSize2)
        tvSampleChecked1 = findViewById(R.id.tvSampleChecked1)
        tvSampleChecked2 = findViewById(R.id.tvSampleChecked2)
        ibLeft = findViewById(R.id.ibLeft)
        ibRight = findViewById(R.id.ibRight)
        tvDr = findViewById(R.id.tvDr)
        tvAQL = findViewById(R.id.tvAQL)
        progressBar = findViewById(R.id.progressBar)

        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMore(
            context,
            llViewMore!!,
            auditData
        )

        (findViewById<ImageButton>(R.id.ibLeft1)).setColorFilter(
            getColor(
                R.color.colorGreen
            )
        )
        (findViewById<ImageView>(R.id.ibLeftA1)).setColorFilter(
            getColor(
                R.color.colorGreen
            )
        )
        (findViewById<ImageButton>(R.id.ibRight1)).setColorFilter(
            getColor(
                R.color.colorGreen
            )
        )
        (findViewById<ImageView>(R.id.ibRightA1)).setColorFilter(
            getColor(
                R.color.colorGreen
            )
        )

        if (auditData.customSampleSize.equals("Y", true)) {
            customSampleSize = true
        }
        setAvailableData()
    }

}
