/*
 * Runs a carton-by-carton packaging or labeling inspection for one audit. The auditor types or
 * scans a carton number, then approves the carton or records defects with a photo, and each step
 * is saved back into a JSON audit file. onCreate puts the audit code, counts and file name into
 * the SaveData view model, and keeps the walk position in the instance bundle. Button handlers
 * check the carton number against the file's detail rows and then call refreshProgress, which
 * updates the rows and the audit result on a background task and then advances the position.
 * Defect photos go to PackagingDefectActivity, and the defect records that come back fill a grid
 * where they can be deleted. Once the sample is passed, it opens PackagingResultActivity and
 * finishes.
 */
package com.melnetro.qbeta

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.ExifInterface
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.StrictMode
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.melnetro.qbeta.app.AQLChart
import com.melnetro.qbeta.app.AQL_PL
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData

import java.io.File
import java.util.Date
import java.util.Objects
import java.util.Vector

/**
 * Holds the state of one audit's carton walk. iChecked is the current carton index, bMoveNext says
 * whether the next refreshProgress records that carton and advances, and sCartonNo is the number
 * typed or scanned for it.
 */
class PackagingActivity : BaseActivity() {
    var llViewMore: LinearLayout? = null
    var btnSkipRemaining: Button? = null
    var tvAuditCode: TextView? = null
    var auditData = Audits()
    /**
     * Request codes for startActivityForResult. onActivityResult tells the four result types apart
     * by these values, so each must stay distinct.
     */
    private val CARTON_NOS = 1111
    private val DEFECT_PICTURE = 2222
    private val DEFECT_DETAILS = 3333
    private val GALLERY = 2123
    private var sAuditCode = ""
    /**
     * Set when defect files exist for the current carton. refreshProgress uses it to choose "F" or
     * "P", and updateStats uses it to choose button styles. The end of every refresh clears it
     * again.
     */
    private var bDefective = false
    private var iTotalCartons = 0
    /**
     * Index of the carton being worked on. Detail rows are matched by comparing their string index
     * with iChecked.toString(). It is 0 before the first refresh has advanced it to 1.
     */
    private var iChecked = 0
    private var iSampleSize = 0
    private var gvPictures: GridView? = null
    private var fAuditDir: File? = null
    private var caAdapter: GridAdapter? = null
    private val PERMISSION_REQUEST_CODE = 20186
    /**
     * When true, the next refreshProgress writes sCartonNo into row iChecked and its result
     * handler increments iChecked. Previous sets it false, so that refresh only redraws the
     * screen.
     */
    private var bMoveNext = true
    private var sCartonNo = ""
    private var sPicture = ""
    private var sFileName = ""
    /**
     * Backing list for GridAdapter. setDefectImages clears and refills this same instance, so the
     * adapter sees the change after notifyDataSetChanged.
     */
    private var vDefects: Vector<Defect>? = null
    /**
     * Set when returning from defect details. The refresh result handler then cancels bMoveNext,
     * so the carton is recorded as failed but stays current.
     */
    var isDefectAdded = false
    /**
     * Chooses the "packaging-" or "labeling-" prefix used to find defect record files. It is true
     * only when the audit file name is packaging.txt.
     */
    var isPackaging = false
    /**
     * Set once the audit file holds a detail row after a recorded carton. The skip button then
     * reads "approve remaining" instead of "approve all".
     */
    var isStarted = false
    /**
     * Makes the next refreshProgress fill in every index up to the sample size. On success, the
     * result handler then opens the result screen.
     */
    var isSkipRemaining = false
    /**
     * The view model keeps the audit code, carton total, sample size and file name across
     * recreation. onCreate fills it only on first creation, and restoreData reads it back every
     * time.
     */
    val saveData by viewModels<SaveData>()

    /**
     * The intent extras are read only when there is no saved state. TotalCartons and SampleSize
     * arrive as strings and are parsed with toInt, so a missing or non-numeric extra throws here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_packaging)

        if (savedInstanceState == null) {
            saveData.clear()
            sAuditCode = intent.getStringExtra("AuditCode")!!
            auditData = Common.getAuditData(context, sAuditCode)
            iTotalCartons = intent.getStringExtra("TotalCartons")!!.toInt()
            iSampleSize = intent.getStringExtra("SampleSize")!!.toInt()
            sFileName = intent.getStringExtra("FileName")!!

            saveData.auditCode = sAuditCode
            saveData.carton = iTotalCartons.toString()
            saveData.sampleSize = iSampleSize.toString()
            saveData.fileName = sFileName
        }

        // Runs on both paths, so the fields always come from the view model, which was filled just
        // above on first creation.
        restoreData()
        // The position counters live in the bundle rather than the view model. Each default is the
        // field's current value.
        if (savedInstanceState != null) {
            iChecked = savedInstanceState.getInt("Checked", iChecked)
            bMoveNext = savedInstanceState.getBoolean("MoveNext", bMoveNext)
            sCartonNo = savedInstanceState.getString("CartonNo", sCartonNo) ?: ""
        }

        // The file name alone selects the mode. Any other name runs a labeling inspection.
        if (sFileName.equals("packaging.txt", ignoreCase = true)) {
            isPackaging = true
        }

        // init must run before eventCall and onResume, because they use btnSkipRemaining, vDefects
        // and fAuditDir, which init assigns.
        init()

        eventCall()
    }

    /**
     * Saves the three walk-position fields that onCreate reads back after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("Checked", iChecked)
        outState.putBoolean("MoveNext", bMoveNext)
        outState.putString("CartonNo", sCartonNo)
    }

    /**
     * Reloads the audit record through Common on every call. The carton total and sample size are
     * stored as strings and converted back here.
     */
    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)
        iTotalCartons = saveData.carton.toInt()
        iSampleSize = saveData.sampleSize.toInt()
        sFileName = saveData.fileName
    }

    /**
     * Every handler rereads the audit file and parses it as SalesData, so each check sees what the
     * last refresh wrote.
     */
    private fun eventCall() {
        findViewById<View>(R.id.ivBarcode).setOnClickListener {
            val barcodeIntent = Intent(applicationContext, BarcodeScannerActivity::class.java)
            barcodeIntent.putExtra("Single", true)
            startActivityForResult(barcodeIntent, CARTON_NOS)
        }
        // Approved rejects a carton number already stored under an index other than iChecked.
        // Re-entering the number of the current row is allowed.
        findViewById<View>(R.id.btnApproved).setOnClickListener {
            sCartonNo = (findViewById<View>(R.id.etCartonNo) as EditText).text.toString()
            val data =
                Gson().fromJson(
                    Common.readAuditFile(context, sAuditCode, sFileName),
                    SalesActivity.SalesData::class.java
                )
            // Example: a row with index "2" and carton "A7", while iChecked is 3. Typing "a7"
            // matches ignoring case, so it is rejected. With iChecked at 2, the same entry passes.
            for (i in data.details!!.indices) {
                if (sCartonNo != "") {
                    if (sCartonNo.equals(data.details!![i].cartonNo, ignoreCase = true)) {
                        if (iChecked.toString()
                                .equals(data.details!![i].index, ignoreCase = true)
                        ) {

                        } else {
                            Common.showToast(
                                context, getString(R.string.specifiedCartonNoisalreadyentered)
                            )
                            (findViewById<View>(R.id.etCartonNo) as EditText).requestFocus()
                            return@setOnClickListener
                        }
                    }
                }
            }
            (findViewById<View>(R.id.btnApproved) as Button).isEnabled = false
            // Tells refreshProgress to record this carton. It is recorded as "P", or as "F" if
            // defect files exist for it, and the walk then advances.
            bMoveNext = true
            if (progressBox == null && !progressBox!!.dialog.isShowing) {
                try {
                    progressBox!!.show(context)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Closes any open progress dialog before the refresh. Errors from closing are only
            // printed.
            try {
                progressBox!!.dialog.hide()
                progressBox!!.dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            refreshProgress()
        }
        // Previous steps iChecked back by one, never below 0, and reloads that row's carton
        // number. With bMoveNext false, nothing is recorded.
        findViewById<View>(R.id.ibPrevious).setOnClickListener {
            if (iChecked > 0) {
                iChecked--
            }
            sCartonNo = ""
            bMoveNext = false
            bDefective = false
            val data =
                Gson().fromJson(
                    Common.readAuditFile(context, sAuditCode, sFileName),
                    SalesActivity.SalesData::class.java
                )
            // Example: iChecked goes from 4 to 3, and the row with index "3" supplies sCartonNo.
            // If no row has that index, the field stays empty.
            for (i in data.details!!.indices) {
                if (data.details!![i].index == iChecked.toString()) {
                    sCartonNo = data.details!![i].cartonNo!!
                    break
                }
            }
            // Redraws the defect grid and the buttons for the new position directly, without going
            // through refreshProgress.
            setDefectImages()
            updateStats()
        }
        // Once the sample size is at least 1 and iChecked has reached it, Next opens the result
        // screen. Otherwise it works like Approved, but checks duplicates by list position instead
        // of by row index.
        findViewById<View>(R.id.ibNext).setOnClickListener {
            if (1 <= iSampleSize && iSampleSize <= iChecked) {
                val i = Intent(
                    applicationContext,
                    PackagingResultActivity::class.java
                )
                i.putExtra("AuditCode", sAuditCode)
                i.putExtra("FileName", sFileName)
                i.putExtra("ReportId", auditData.reportId.toString())
                startActivity(i)
                finish()
            } else {
                sCartonNo = (findViewById<View>(R.id.etCartonNo) as EditText).text.toString()
                val packagingLabelingActivity =
                    Gson().fromJson(
                        Common.readAuditFile(context, sAuditCode, sFileName),
                        SalesActivity.SalesData::class.java
                    )
                // tvCurrentCarton shows a 1-based position. Example: it shows "3", so iPosition
                // becomes 2 and list entry 2 is left out of the duplicate scan.
                var iPosition =
                    findViewById<TextView>(R.id.tvCurrentCarton).text.toString().toInt()
                iPosition -= 1
                try {
                    var bDuplicate = false
                    for (i in packagingLabelingActivity.details!!.indices) {
                        if (sCartonNo != "" && iPosition != i) {
                            if (sCartonNo.equals(packagingLabelingActivity.details!![i].cartonNo, ignoreCase = true)) {
                                bDuplicate = true
                                break
                            }
                        }
                    }
                    if (bDuplicate) {
                        Common.showToast(
                            context, getString(R.string.specifiedCartonNoisalreadyentered)
                        )
                        (findViewById<View>(R.id.etCartonNo) as EditText).requestFocus()
                        return@setOnClickListener
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                bMoveNext = true
                if (progressBox == null && !progressBox!!.dialog.isShowing) {
                    try {
                        progressBox!!.show(context)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                try {
                    progressBox!!.dialog.hide()
                    progressBox!!.dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                refreshProgress()
            }
        }
        // Sets the flag that makes refreshProgress fill in all remaining indices. Its result
        // handler then moves to the result screen.
        findViewById<View>(R.id.btnSkipRemaining).setOnClickListener {
            isSkipRemaining = true
            if (progressBox == null && !progressBox!!.dialog.isShowing) {
                try {
                    progressBox!!.show(context)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            refreshProgress()
        }
        // The camera permission is needed first. Without it, this only asks for the permission,
        // and the auditor must tap again.
        findViewById<View>(R.id.btnDefective).setOnClickListener {
            if (checkPermission()) {
                sCartonNo = (findViewById<View>(R.id.etCartonNo) as EditText).text.toString()

                // A blank or whitespace-only carton number is refused before any photo is taken.
                if ((findViewById<View>(R.id.etCartonNo) as EditText).text.toString()
                        .trim { it <= ' ' }.equals("", ignoreCase = true)
                ) {
                    Common.showToast(
                        context, getString(R.string.pleaseEnterTheCarton)
                    )
                    (findViewById<View>(R.id.etCartonNo) as EditText).requestFocus()
                    return@setOnClickListener
                }
                val packagingLabelingActivity =
                    Gson().fromJson(
                        Common.readAuditFile(context, sAuditCode, sFileName),
                        SalesActivity.SalesData::class.java
                    )
                var iPosition =
                    findViewById<TextView>(R.id.tvCurrentCarton).text.toString().toInt()
                iPosition -= 1
                // Uses the same duplicate check by list position as Next. A matching number at any
                // other position blocks the defect.
                for (i in packagingLabelingActivity.details!!.indices) {
                    if (sCartonNo != "" && iPosition != i) {
                        if (sCartonNo.equals(
                                packagingLabelingActivity.details!![i].cartonNo, ignoreCase = true
                            )
                        ) {
                            Common.showToast(
                                context, getString(R.string.specifiedCartonNoisalreadyentered)
                            )
                            (findViewById<View>(R.id.etCartonNo) as EditText).requestFocus()
                            return@setOnClickListener
                        }
                    }
                }

                // Opens the dialog that chooses between camera and gallery.
                takeDefectImage()
            } else {
                requestPermission()
            }
        }
    }

    /**
     * Called on every resume. It shows the progress dialog and runs one refresh. On first start,
     * iChecked is 0 and bMoveNext is true, so this refresh records no carton row, but its handler
     * moves iChecked to 1.
     */
    private fun setAvailableData() {
        findViewById<TextView>(R.id.tvSampleSize).text = iSampleSize.toString()

        progressBox!!.show(context)
        refreshProgress()
    }

    /**
     * Common.executeAsyncTask gets three lambdas. The first is empty. The second reads the file,
     * updates it, writes it back and returns a status string. The third takes that string and
     * updates the views.
     */
    private fun refreshProgress() {
        Common.executeAsyncTask(lifecycleScope, {}, {
            var bError = false
            var sCartonNo = ""
            bDefective = false
            var packagingLabelingActivity = SalesActivity.SalesData()
            // Empty file content leaves a fresh SalesData. A parse failure is printed and also
            // leaves the fresh object.
            val sResponse: String = Common.readAuditFile(context, sAuditCode, sFileName)
            try {
                if (sResponse != "") {
                    packagingLabelingActivity =
                        Gson().fromJson(
                            Common.readAuditFile(
                                context, sAuditCode, sFileName
                            ), SalesActivity.SalesData::class.java
                        )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Defect record files are found by label and by the 1-based position shown on screen.
            // A shown "0" is treated as "1". Example: labeling at carton 3 gives the prefix
            // "labeling-3-".
            val sLabel = if (isPackaging) "packaging-" else "labeling-"
            var sPosition = findViewById<TextView>(R.id.tvCurrentCarton).text.toString()
            if (sPosition.equals("0", ignoreCase = true)) {
                sPosition = "1"
            }
            val vSamples = Common.listOfFiles(
                context, sAuditCode, "$sLabel$sPosition-"
            )
            // Any record file for this carton marks it as failed.
            if (vSamples!!.size > 0) {
                bDefective = true
            }
            var sEndDateTime = ""
            // The end time is set only when the last sample is recorded with advance. Otherwise it
            // is cleared. Example: sample size 5, iChecked 5 and bMoveNext true gives a timestamp.
            if (iChecked == iSampleSize && iSampleSize > 0 && bMoveNext) {
                sEndDateTime = Common.getDateTime()
            }
            try {
                packagingLabelingActivity.checked = iChecked.toString()
                packagingLabelingActivity.endDateTime = sEndDateTime
                // Updates the row whose index equals iChecked with the current number and result,
                // or appends a new row when none matches.
                if (bMoveNext && iChecked >= 1) {
                    var bFound = false
                    for (i in packagingLabelingActivity.details!!.indices) {
                        if (packagingLabelingActivity.details!![i].index!!.toInt() == iChecked) {
                            packagingLabelingActivity.details!![i].cartonNo = this@PackagingActivity.sCartonNo
                            packagingLabelingActivity.details!![i].result =
                                if (bDefective) "F" else "P"
                            bFound = true
                            break
                        }
                    }
                    if (!bFound) {
                        val details = SalesActivity.Details()
                        details.result = if (bDefective) "F" else "P"
                        details.index = iChecked.toString()
                        details.cartonNo = this@PackagingActivity.sCartonNo
                        packagingLabelingActivity.details!!.add(details)
                    }
                    if (packagingLabelingActivity.details!!.size > 0) {
                        isStarted = true
                    }
                    // Looks up row iChecked + 1, so that after going back, the next carton's saved
                    // number fills the field. Example: recording row 2 with a row "3" holding "C9"
                    // returns "C9".
                    for (i in packagingLabelingActivity.details!!.indices) {
                        if (packagingLabelingActivity.details!![i].index!!.toInt() == iChecked + 1) {
                            sCartonNo = packagingLabelingActivity.details!![i].cartonNo!!
                            break
                        }
                    }
                } else {
                    sCartonNo = ""
                }
                Log.e("bDefective", bDefective.toString() + " : " + vSamples.size + " : " + iChecked + " d: " + sPosition)
                // At index 0, this preloads row 1's number and resets its result from position 1's
                // defect files.
                if (iChecked == 0) {
                    for (i in packagingLabelingActivity.details!!.indices) {
                        if (packagingLabelingActivity.details!![i].index!!.toInt() == iChecked + 1) {
                            sCartonNo = packagingLabelingActivity.details!![i].cartonNo!!
                            packagingLabelingActivity.details!![i].result =
                                if (bDefective) "F" else "P"
                            break
                        }
                    }
                }
                // Stays set once any remaining carton has failed
                var bFailed = false
                // Walks the indices from iChecked through iSampleSize, both ends included. When
                // iChecked is 0, index 0 is part of the walk.
                if (isSkipRemaining) {
                    var iCartonIndex = 0
                    for (i in iChecked..iSampleSize) {
                        // If some row's carton number equals i as text, iCartonIndex steps up by
                        // one from its last value. Otherwise it becomes i. It selects the defect
                        // prefix that is checked. Example: with no such numbers at i = 4, the
                        // prefix is "packaging-4-".
                        var bDuplicate = false
                        for (p in packagingLabelingActivity.details!!) {
                            if (i.toString().equals(p.cartonNo, ignoreCase = true)) {
                                bDuplicate = true
                                break
                            }
                        }
                        if (bDuplicate) {
                            iCartonIndex += 1
                        } else {
                            iCartonIndex = i
                        }
                        var sCartonNo = ""
                        var sResult = ""

                        // sCartonNo and sResult are row i's stored values, read before this pass
                        // changes anything.
                        for (p in packagingLabelingActivity.details!!) {
                            if (i.toString().equals(p.index, ignoreCase = true)) {
                                sCartonNo = p.cartonNo!!
                                sResult = p.result!!
                                break
                            }
                        }
                        bDefective = false
                        var vSamples1 = Common.listOfFiles(
                            context, sAuditCode, "$sLabel$iCartonIndex-"
                        )
                        if (vSamples1!!.size > 0) bDefective = true
                        val details = SalesActivity.Details()
                        // A row with no carton number is overwritten at list position i - 1, with
                        // its result taken from the defect files. When i - 1 is outside the list,
                        // as it is for i = 0, the catch path fills the new Details instead.
                        if (sCartonNo.equals("", ignoreCase = true)) {
                            try {
                                packagingLabelingActivity.details!![i - 1].cartonNo = ""
                                packagingLabelingActivity.details!![i - 1].index = i.toString()
                                packagingLabelingActivity.details!![i - 1].result = if (bDefective) "F" else "P"
                            } catch (e: Exception) {
                                details.index = i.toString()
                                details.cartonNo = ""
                                details.result = if (bDefective) "F" else "P"
                            }
                        } else {
                            details.index = i.toString()
                            details.cartonNo = sCartonNo
                            details.result = sResult
                        }
                        // Prevents a second row with the same index. A new row is appended only
                        // when no row carries index i.
                        var bIndex = false
                        for (p in packagingLabelingActivity.details!!) {
                            if (i.toString().equals(p.index, ignoreCase = true)) {
                                bIndex = true
                                break
                            }
                        }
                        Log.e("CartonValues", "i: $i iCartonIndex: $iCartonIndex bDuplicate: $bDuplicate sCartonNo: $sCartonNo sResult: $sResult bIndex: $bIndex")
                        // Applies when the report's cartonsAqlCheck is "Y" and the result is
                        // empty, null, "P" or "F". The result then turns "F" after any walked row
                        // whose earlier stored result was "F", and is "P" before that.
                        val bCartonsAqlCheck = cartonsAqlCheck.equals("Y", ignoreCase = true)
                        if (bCartonsAqlCheck && (packagingLabelingActivity.auditResult == null || packagingLabelingActivity.auditResult == "" || packagingLabelingActivity.auditResult == "P" || packagingLabelingActivity.auditResult == "F")) {
                            if (sResult.equals("F", ignoreCase = true)) {
                                bFailed = true
                            }
                            if (bFailed)
                                packagingLabelingActivity.auditResult = "F"
                            else
                                packagingLabelingActivity.auditResult = "P"
                        }
                        if (!bIndex) {
                            packagingLabelingActivity.details!!.add(details)
                        }

                    }
                }
                // If the skip pass saw no failure, this scans all rows. Any "F" fails the audit.
                // An empty row list leaves the result unchanged, as does a result holding any
                // other value.
                if (!bFailed) {
                    if (packagingLabelingActivity.auditResult == null || packagingLabelingActivity.auditResult == "" || packagingLabelingActivity.auditResult == "P" || packagingLabelingActivity.auditResult == "F") {
                        for (rFailed in packagingLabelingActivity.details!!) {
                            if (Objects.equals(rFailed.result, "F")) {
                                bFailed = true
                                break
                            }
                        }
                        if (packagingLabelingActivity.details!!.isNotEmpty()) {
                            if (bFailed)
                                packagingLabelingActivity.auditResult = "F"
                            else
                                packagingLabelingActivity.auditResult = "P"
                        }
                    }
                }
                // When a failure percent or an AQL and level are configured, this replaces the
                // earlier result. Example: 2 failed rows with sample size 8 is 25%, which is above
                // a limit of 20, so the result is "F".
                val packFailurePercent = auditData.packFailurePercent
                val aql = auditData.packFailureAql!!.aql
                val level = auditData.packFailureAql!!.level
                try {
                    var failCount = 0
                    for (rFailed in packagingLabelingActivity.details!!) {
                        if (Objects.equals(rFailed.result, "F"))
                            failCount++
                    }
                    if (packFailurePercent > 0) {
                        val failPercent = failCount * 100.0f / iSampleSize.toFloat()
                        if (failPercent > packFailurePercent) {
                            packagingLabelingActivity.auditResult = "F"
                        } else {
                            packagingLabelingActivity.auditResult = "P"
                        }
                    } else if (aql > 0 && level > 0) {
                        // Uses exact float equality, so only a stored value equal to 0.65f takes
                        // the AQL_PL path. Every other AQL goes through AQLChart, with level and
                        // AQL passed as strings.
                        if (aql == 0.65f) {
                            // Fails when the failed-row count is greater than the count returned
                            // for the total number of cartons.
                            if (failCount > AQL_PL.charType(
                                    iTotalCartons, true
                                )
                            ) {
                                packagingLabelingActivity.auditResult = "F"
                            } else {
                                packagingLabelingActivity.auditResult = "P"
                            }
                        } else {
                            if (failCount > AQLChart.charType(
                                    level.toString(), aql.toString(), iTotalCartons, true
                                )
                            ) {//GENERAL AQL
                                packagingLabelingActivity.auditResult = "F"
                            } else {
                                packagingLabelingActivity.auditResult = "P"
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Writes the whole updated document back. A false return from writeAuditFile
                // becomes an error status.
                val gson = Gson()
                val sFile = gson.toJson(packagingLabelingActivity)
                if (!Common.writeAuditFile(
                        context, sFile, sAuditCode, sFileName, true, true, true
                    )
                ) {
                    bError = true
                }
            } catch (e: Exception) {
                // Any exception in the update, including a null detail list or a null
                // packFailureAql, gives the error status.
                Log.e("exception --s", e.toString())
                bError = true
            }
            // On success, the message carries the next carton's number, or an empty string. On
            // failure, it carries the retry text.
            if (bError) {
                Common.status("ERROR", getString(R.string.errorRetry))
            } else Common.status("OK", sCartonNo)
        }, { sResponse: String ->
            val btnApproved = findViewById<Button>(R.id.btnApproved)
            val btnDefective = findViewById<Button>(R.id.btnDefective)
            // After a defect was just added, the walk does not advance, so the same carton stays
            // current for more defects or for approval.
            if (isDefectAdded) {
                bMoveNext = false
            }
            isDefectAdded = false
            val response = Common.getStatus(sResponse)
            try {
                if (response.status.equals("OK", ignoreCase = true)) {
                    var bFinished = false
                    // Advances only while iChecked does not exceed the sample size, and fills the
                    // field with the returned number. Example: sample 5 and iChecked 5 goes to 6,
                    // which then counts as finished.
                    if (bMoveNext) {
                        if (iChecked <= iSampleSize) {
                            sCartonNo = response.message!!
                            iChecked += 1
                            (findViewById<View>(R.id.etCartonNo) as EditText).setText(
                                response.message
                            )
                            (findViewById<View>(R.id.etCartonNo) as EditText).requestFocus()
                        }
                        bMoveNext = false
                        bDefective = false
                        if (1 <= iSampleSize && iSampleSize < iChecked) {
                            bFinished = true
                        }
                    }
                    // If not finished, the grid and stats are redrawn. If finished or skipping,
                    // the buttons are locked and the result screen opens after 500 ms.
                    if (!bFinished && !isSkipRemaining) {
                        if (iChecked <= iSampleSize) {
                            setDefectImages()
                            updateStats()
                        }
                    } else {
                        btnApproved.isEnabled = false
                        btnDefective.isEnabled = false

                        isSkipRemaining = false

                        btnApproved.postDelayed({
                            try {
                                progressBox!!.dialog.hide()
                                progressBox!!.dialog.dismiss()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            val i = Intent(
                                applicationContext,
                                PackagingResultActivity::class.java
                            )
                            i.putExtra("AuditCode", sAuditCode)
                            i.putExtra("FileName", sFileName)
                            i.putExtra("ReportId", auditData.reportId.toString())
                            startActivity(i)
                            finish()
                        }, 500)
                    }

                    // Any saved defect file, a started walk or a position past 1 switches the skip
                    // label to "approve remaining".
                    val sLabel = if (isPackaging) "packaging-" else "labeling-"
                    val vSamples = Common.listOfFiles(
                        context, sAuditCode, sLabel
                    )
                    if (vSamples!!.size > 0 || isStarted || iChecked > 1) {
                        btnSkipRemaining!!.text = getString(R.string.approvevRemaining)
                    } else {
                        btnSkipRemaining!!.text = getString(R.string.approvevAll)
                    }
                }
            } catch (e: Exception) {
                Log.e("exception --s2", e.toString())
            }
            // Closes the progress dialog 2 seconds later, whatever the outcome.
            val handler = Handler()
            handler.postDelayed(Runnable {
                try {
                    progressBox!!.dialog.hide()
                    progressBox!!.dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 2000)
            // The buttons come back on unless the sample is complete, in which case the result
            // screen is about to open.
            if (1 <= iSampleSize && iSampleSize < iChecked) {
            } else {
                btnApproved.isEnabled = true
                btnDefective.isEnabled = true
            }
            // Cleared so that the next refresh decides again from the defect files.
            bDefective = false
        })
    }

    /**
     * Only opens the choice between camera and gallery.
     */
    fun takeDefectImage() {
        dialog()
    }

    /**
     * Checks the camera permission only. Gallery picking is not gated here.
     */
    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE
        )
    }

    /**
     * If the permission was denied and is still missing, this offers to ask again through OK.
     * Cancel just closes the message.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // Check Permissions Granted or not
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Common.showToast(context, getString(R.string.permGrant))
                } else {
                    Common.showToast(
                        context, getString(R.string.permDenied)
                    )
                    if (ContextCompat.checkSelfPermission(
                            this, Manifest.permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        showMessageOKCancel(getString(R.string.permAllow)) { dialog, which ->
                            requestPermission()
                        }
                        return
                    }
                }
            }
        }
    }

    /**
     * OK runs okListener. Cancel has no listener and only closes the dialog.
     */
    private fun showMessageOKCancel(
        message: String, okListener: DialogInterface.OnClickListener?
    ) {
        AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(getString(R.string.ok), okListener)
            .setNegativeButton(getString(R.string.cancel), null).create().show()
    }

    /**
     * Reuses the file_remove_dialog layout, relabeling its yes and no buttons as camera and
     * gallery.
     */
    fun dialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        (dialog.findViewById<View>(R.id.tvText) as TextView).text =
            getString(R.string.clickOnCamera)
        (dialog.findViewById<View>(R.id.btnYes) as Button).text = getString(R.string.camera)
        (dialog.findViewById<View>(R.id.btnNo) as Button).text = getString(R.string.gallery)
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener {
            val photoPickerIntent = Intent(Intent.ACTION_GET_CONTENT)
            val mimeTypes = arrayOf("image/jpeg", "image/jpg", "image/png")
            photoPickerIntent.type = "*/*"
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
            photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            photoPickerIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivityForResult(photoPickerIntent, GALLERY)
            dialog.dismiss()
        }
        (dialog.findViewById<View>(R.id.btnYes) as Button).setOnClickListener {
            val btnApproved = findViewById<Button>(R.id.btnApproved)
            val btnDefective = findViewById<Button>(R.id.btnDefective)
            // Switches the buttons to their defect labels and style before the photo is taken.
            if (iSampleSize > 0 && iChecked == iSampleSize) {
                btnApproved.text = getString(R.string.finish)
            } else btnApproved.text = getString(R.string.nEXTCARTON)
            btnDefective.text = getString(R.string.ADDDEFECT)
            findViewById<View>(R.id.btnDefective).background = getDrawable(R.drawable.btn_skip_remaining)
            findViewById<View>(R.id.btnApproved).background = getDrawable(R.drawable.btn_skip_remaining)
            val sPath = Common.getAuditDir(applicationContext, sAuditCode, true)
            val fAuditDir = File(sPath)
            if (fAuditDir.exists()) {
                try {
                    // Calls StrictMode's disableDeathOnFileUriExposure through reflection. Any
                    // failure is only printed.
                    val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                    m.invoke(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val now = Date()
                // Seconds since midnight. Example: 14:05:30 gives 14*3600 + 5*60 + 30 = 50730, so
                // the name starts with the audit code and then "_50730_".
                val lSeconds = now.hours * 3600 + now.minutes * 60 + now.seconds.toLong()
                sPicture = sAuditCode + "_" + lSeconds + "_" + Common.getImageSerialNo(context, sAuditCode) + ".jpg"
                onLaunchCamera()
            } else {
                findViewById<Button>(R.id.btnApproved).isEnabled = true
                findViewById<Button>(R.id.btnDefective).isEnabled = true
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    var photoFile: File? = null
    /**
     * The camera writes the full image into photoFile through a FileProvider URI with read and
     * write grants. gotoDefect later reads that same file.
     */
    fun onLaunchCamera() {
        val cam = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        photoFile = getPhotoFileUri(sPicture)
        if (photoFile != null) {
            val fileProvider = FileProvider.getUriForFile(
                this, "com.melnetro.qbeta.fileprovider", photoFile!!
            )
            cam.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider)
            cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            try {
                // If no activity can take the capture intent, the exception here turns into the
                // no-camera toast.
                startActivityForResult(cam, DEFECT_PICTURE)
            } catch (e: Exception) {
                Common.showToast(
                    context, getString(R.string.noCam)
                )
            }
        }
    }

    /**
     * Builds a File under the app's own pictures directory and APP_DIR. A failure to create the
     * directory is only logged, and the File is still returned.
     */
    fun getPhotoFileUri(fileName: String): File? {
        // Get safe storage directory for photos
        // Use `getExternalFilesDir` on Context to access package-specific directories.
        // This way, we don't need to request external read/write runtime permissions.
        val mediaStorageDir =
            File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), Common.APP_DIR)

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("exception 1", "failed to create directory")
        }

        // Return the file target for the photo based on filename
        return File(mediaStorageDir.path + File.separator + fileName)
    }

    /**
     * Gallery path: the picture has already been copied into the audit directory under sPicture.
     * This rotates it by EXIF and opens the defect screen. A missing picture enables the buttons
     * again.
     */
    fun gotoDefect1() {
        if (!sPicture.equals("", ignoreCase = true)) {
            val sPath = Common.getAuditDir(applicationContext, sAuditCode, true)
            val fAuditDir = File(sPath)
            val fImage = File(fAuditDir, sPicture)
            if (fImage.exists()) {
                var exif: ExifInterface? = null
                try {
                    exif = ExifInterface(fImage.absolutePath)
                    val orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED
                    )
                    // Only the three rotation tags cause a rotation. Normal, flipped and undefined
                    // orientations leave the file as it is.
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_270 -> {
                            Common.rotateImage(fImage, 270f)
                        }
                        ExifInterface.ORIENTATION_ROTATE_180 -> {
                            Common.rotateImage(fImage, 180f)
                        }
                        ExifInterface.ORIENTATION_ROTATE_90 -> {
                            Common.rotateImage(fImage, 90f)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val defectIntent = Intent(
                    applicationContext,
                    PackagingDefectActivity::class.java
                )
                // Gives the defect screen the position, the sample size as a string, the file
                // name, the picture, the carton number and the audit code. Its result returns as
                // DEFECT_DETAILS.
                defectIntent.putExtra("Checked", iChecked)
                defectIntent.putExtra("SampleSize", iSampleSize.toString())
                defectIntent.putExtra("FileName", sFileName)
                defectIntent.putExtra("Picture", sPicture)
                defectIntent.putExtra("CartonNo", sCartonNo)
                defectIntent.putExtra("AuditCode", sAuditCode)
                startActivityForResult(defectIntent, DEFECT_DETAILS)
            } else {
                (findViewById<View>(R.id.btnApproved) as Button).isEnabled = true
                (findViewById<View>(R.id.btnDefective) as Button).isEnabled = true
            }
        } else {
            (findViewById<View>(R.id.btnApproved) as Button).isEnabled = true
            (findViewById<View>(R.id.btnDefective) as Button).isEnabled = true
        }
    }

    /**
     * Camera path: loads photoFile as an orientation-corrected bitmap, saves it into the audit
     * directory as sPicture, records it with setImageSerialNo, checks EXIF on the copy and opens
     * the defect screen. If saveBitmap fails, neither branch runs.
     */
    fun gotoDefect() {
        if (!sPicture.equals("", ignoreCase = true)) {
            val sPath = Common.getAuditDir(applicationContext, sAuditCode, true)
            val fAuditDir = File(sPath)
            val fImage = File(fAuditDir, sPicture)

            val bitmap = Common.rotateBitmapOrientation(photoFile!!.absolutePath)
            val dir = Common.getAuditDir(this, sAuditCode, true)
            val mediaFile = File(dir, sPicture)
            if (Common.saveBitmap(bitmap!!, mediaFile)) {
                if (fImage.exists()) {
                    Common.setImageSerialNo(context, sAuditCode, sPicture)
                    var exif: ExifInterface? = null
                    try {
                        exif = ExifInterface(fImage.absolutePath)
                        val orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED
                        )
                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_270 -> {
                                Common.rotateImage(fImage, 270f)
                            }
                            ExifInterface.ORIENTATION_ROTATE_180 -> {
                                Common.rotateImage(fImage, 180f)
                            }
                            ExifInterface.ORIENTATION_ROTATE_90 -> {
                                Common.rotateImage(fImage, 90f)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val defectIntent = Intent(
                        applicationContext,
                        PackagingDefectActivity::class.java
                    )
                    defectIntent.putExtra("Checked", iChecked)
                    defectIntent.putExtra("SampleSize", iSampleSize.toString())
                    defectIntent.putExtra("FileName", sFileName)
                    defectIntent.putExtra("Picture", sPicture)
                    defectIntent.putExtra("CartonNo", sCartonNo)
                    defectIntent.putExtra("AuditCode", sAuditCode)
                    startActivityForResult(defectIntent, DEFECT_DETAILS)
                } else {
                    (findViewById<View>(R.id.btnApproved) as Button).isEnabled = true
                    (findViewById<View>(R.id.btnDefective) as Button).isEnabled = true
                }
            }
        } else {
            (findViewById<View>(R.id.btnApproved) as Button).isEnabled = true
            (findViewById<View>(R.id.btnDefective) as Button).isEnabled = true
        }
    }

    /**
     * Only RESULT_OK results are handled. A cancelled camera or defect screen leaves the buttons
     * as they were.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == DEFECT_PICTURE) {
                gotoDefect()
            } else if (requestCode == DEFECT_DETAILS) {
                // Defect saved: bMoveNext makes the refresh write "F" for row iChecked, and
                // isDefectAdded then stops the result handler from advancing.
                bDefective = true
                if (progressBox == null && !progressBox!!.dialog.isShowing) {
                    try {
                        progressBox!!.show(context)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                bMoveNext = true
                isDefectAdded = true
                setDefectImages()
                updateStats()
                refreshProgress()
            } else if (requestCode == CARTON_NOS) {
                try {
                    // A missing intent or missing Barcode extra throws here, and the error is only
                    // printed.
                    sCartonNo = data!!.getStringExtra("Barcode")!!
                    (findViewById<View>(R.id.etCartonNo) as EditText).setText(sCartonNo)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (requestCode == GALLERY) {
                setGalleryPicture(data!!)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Accepts only display names ending in .jpg, .jpeg or .png. Any exception, such as an
     * unresolved path, shows the validPic toast.
     */
    private fun setGalleryPicture(data: Intent) {
        try {
            val fileName = Common.getFileName(this, data.data!!)
            val selectedFilePath = Common.getFilePath(this, data.data!!)
            if (fileName!!.endsWith(".jpg", ignoreCase = true) || fileName.endsWith(".png", ignoreCase = true) || fileName.endsWith(".jpeg", ignoreCase = true)) {
                val selectedFiles = File(selectedFilePath!!)
                if (selectedFiles.exists()) {
                    var exif: ExifInterface? = null
                    try {
                        // Rotates the selected source file in place according to its EXIF
                        // orientation, before it is copied.
                        exif = ExifInterface(selectedFiles.absolutePath)
                        val orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED
                        )
                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_270 -> {
                                Common.rotateImage(selectedFiles, 270f)
                            }
                            ExifInterface.ORIENTATION_ROTATE_180 -> {
                                Common.rotateImage(selectedFiles, 180f)
                            }
                            ExifInterface.ORIENTATION_ROTATE_90 -> {
                                Common.rotateImage(selectedFiles, 90f)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val sPath = Common.getAuditDir(applicationContext, sAuditCode, true)
                val fAuditDir = File(sPath)
                val now = Date()
                // Seconds since midnight, as in the camera name. The copy is named "PACK-" plus
                // that value, "_", the serial and ".jpg".
                val imageName = now.hours * 3600 + now.minutes * 60 + now.seconds.toLong()
                val selectedFile = File(
                    fAuditDir, "PACK-" + imageName + "_" + Common.getImageSerialNo(
                        context, sAuditCode
                    ) + ".jpg"
                )
                if (selectedFiles.exists()) {
                    Common.copyFile(selectedFiles, selectedFile)
                    sPicture = selectedFile.name
                    Common.setImageSerialNo(context, sAuditCode, selectedFile.name)
                }
                gotoDefect1()
            } else {
                Common.showToast(this, getString(R.string.validFile))
            }
        } catch (e: Exception) {
            Common.showToast(this, getString(R.string.validPic))
        }
    }

    /**
     * Makes the grid 150 dp wide per defect, in one row with one column per defect. Example: 3
     * defects at density 2.0 gives 900 px. The grid is hidden when the list is empty.
     */
    fun refreshPicturesGrid() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val density = displayMetrics.density
        val value = 150 * vDefects!!.size
        val width = (value * density).toInt()
        val layoutParams = LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT)
        gvPictures!!.layoutParams = layoutParams
        gvPictures!!.numColumns = vDefects!!.size
        findViewById<View>(R.id.llPictures).visibility =
            if (vDefects!!.size == 0) View.GONE else View.VISIBLE
    }

    /**
     * Asks before deleting one defect. Yes shows the progress dialog and runs DeleteDefect with
     * the record file name, the picture path and the position.
     */
    fun dialog(
        context: Context?, objDefect: Defect, iPosition: Int
    ) {
        val dialog = Dialog(context!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        (dialog.findViewById<View>(R.id.tvText) as TextView).text =
            getString(R.string.deleteImage)
        (dialog.findViewById<View>(R.id.btnNo) as Button).setOnClickListener { dialog.dismiss() }
        (dialog.findViewById<View>(R.id.btnYes) as Button).setOnClickListener {
            try {
                progressBox!!.show(this@PackagingActivity)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            DeleteDefect().execute(objDefect.sFile, objDefect.sPicture, iPosition.toString())
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Copies sCartonNo into the field. The counter shows iChecked, or 1 while it is 0.
     */
    fun updateStats() {
        (findViewById<View>(R.id.etCartonNo) as EditText).setText(sCartonNo)
        if (bDefective) {
            (findViewById<View>(R.id.etCartonNo) as EditText).isEnabled = true
        } else {
            (findViewById<View>(R.id.etCartonNo) as EditText).isEnabled = true
        }
        findViewById<TextView>(R.id.tvSampleSize).text = iSampleSize.toString()
        findViewById<TextView>(R.id.tvCurrentCarton).text = iChecked.toString()
        if (iChecked == 0) findViewById<TextView>(R.id.tvCurrentCarton).text = "1"
        val sLabel = if (isPackaging) "packaging-" else "labeling-"
        val vSamples = Common.listOfFiles(
            context, sAuditCode, sLabel
        )
        if (vSamples!!.size > 0 || isStarted || iChecked > 1) {
            btnSkipRemaining!!.text = getString(R.string.approvevRemaining)
        } else {
            btnSkipRemaining!!.text = getString(R.string.approvevAll)
        }
        // Defect state: outlined style, and the approve button reads finish on the last sample or
        // next carton otherwise. Without defects, the green approve style and approve labels are
        // used.
        if (bDefective) {
            btnSkipRemaining!!.text = getString(R.string.approvevRemaining)
            findViewById<View>(R.id.btnDefective).background = getDrawable(R.drawable.btn_skip_remaining)
            findViewById<View>(R.id.btnApproved).background = getDrawable(R.drawable.btn_skip_remaining)
            if (iChecked == iSampleSize) {
                findViewById<Button>(R.id.btnApproved).text = getString(R.string.finish)
            } else
                findViewById<Button>(R.id.btnApproved).text = getString(R.string.nEXTCARTON)
            findViewById<Button>(R.id.btnDefective).text = getString(R.string.ADDDEFECT)
        } else {
            findViewById<View>(R.id.btnDefective).background = getDrawable(R.drawable.btnminor_bg)
            findViewById<View>(R.id.btnApproved).background = getDrawable(R.drawable.btn_green)
            if (iChecked == iSampleSize) {
                findViewById<Button>(R.id.btnApproved).text = getString(R.string.APPROVEFINISH)
            } else
                findViewById<Button>(R.id.btnApproved).text = getString(R.string.approved)
            findViewById<Button>(R.id.btnDefective).text = getString(R.string.DEFECTIVE)
        }
        // Previous appears only from index 2 on. Example: at iChecked 1 there is nothing to go
        // back to.
        if (iChecked <= 1) {
            findViewById<View>(R.id.ibPrevious).visibility = View.GONE
        } else {
            findViewById<View>(R.id.ibPrevious).visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds vDefects from the defect JSON files whose prefix is label plus iChecked. It keeps
     * only records whose picture exists in the audit directory, and sets bDefective when any
     * remain.
     */
    fun setDefectImages() {
        vDefects!!.clear()
        val sLabel = if (isPackaging) "packaging-" else "labeling-"

        val vFiles = Common.listOfFiles(
            context, sAuditCode, "$sLabel$iChecked-"
        )
        for (i in vFiles!!.indices) {
            val data =
                Gson().fromJson(
                    Common.readAuditFile(context, sAuditCode, vFiles[i]),
                    PackagingDefectActivity.DefectData::class.java
                )
            // The record's picture name is taken relative to the audit directory. Entries whose
            // image is gone are skipped.
            val file = File(fAuditDir, data.picture)
            if (file.exists()) {
                vDefects!!.add(
                    Defect(
                        data.defect!!, file.absolutePath, vFiles[i]
                    )
                )
            }
        }
        if (vDefects!!.size > 0) {
            bDefective = true
            (findViewById<View>(R.id.etCartonNo) as EditText).isEnabled = true
        } else {
            (findViewById<View>(R.id.etCartonNo) as EditText).isEnabled = true
        }
        if (caAdapter != null) caAdapter!!.notifyDataSetChanged()
        refreshPicturesGrid()
    }

    /**
     * Defaults to "N". onResume replaces it with the cartonsAqlCheck of the login report whose id
     * matches the audit's reportId. The skip pass in refreshProgress reads it.
     */
    var cartonsAqlCheck = "N"
    /**
     * Starts a refresh, redraws the grid and stats, then attaches a new adapter over the same
     * vDefects list. The report lookup runs last.
     */
    override fun onResume() {
        super.onResume()
        if (caAdapter != null) caAdapter!!.notifyDataSetChanged()
        setAvailableData()
        refreshPicturesGrid()
        updateStats()

        caAdapter =
            GridAdapter(this, R.layout.audit_picture, R.id.ivPicture, vDefects)
        gvPictures!!.adapter = caAdapter

        val loginPackingActivity = Common.getLoginData(context)
        for (report in loginPackingActivity.data!!.loginData!!.quonda!!.reports!!) {
            if (auditData.reportId.toString().equals(report.id.toString(), ignoreCase = true)) {
                cartonsAqlCheck = report.cartonsAqlCheck
                break
            }
        }
    }

    /**
     * Binds the shared views, creates the empty defect list and resolves the audit directory that
     * defect pictures are read from. In labeling mode, it also changes the title.
     */
    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)

        Common.setViewMore(context, llViewMore!!, auditData)
        tvAuditCode!!.text = getString(R.string.inspectionCode) + " " + sAuditCode
        btnSkipRemaining = findViewById<View>(R.id.btnSkipRemaining) as Button
        gvPictures = findViewById<View>(R.id.gvPictures) as GridView
        vDefects = Vector()
        vDefects!!.clear()
        val sPath = Common.getAuditDir(applicationContext, sAuditCode, true)
        fAuditDir = File(sPath)
        if (!isPackaging) {
            findViewById<TextView>(R.id.tvTitleName).text = getString(R.string.LabelingInspection)
        }
    }

    /**
     * Finds each child view of a grid cell on first access and caches it for later calls.
     */
    private class ViewHolder(private val vGridItem: View) {
        private var ivPicture: ImageView? = null
        private var ivRemove: ImageView? = null
        private var tvName: TextView? = null
        val picture: ImageView?
            get() {
                if (ivPicture == null) {
                    ivPicture = vGridItem.findViewById(R.id.ivPicture)
                }
                return ivPicture
            }
        val removeIcon: ImageView?
            get() {
                if (ivRemove == null) {
                    ivRemove = vGridItem.findViewById(R.id.ivRemove)
                }
                return ivRemove
            }
        val name: TextView?
            get() {
                if (tvName == null) {
                    tvName = vGridItem.findViewById(R.id.tvName)
                }
                return tvName
            }
    }

    /**
     * ArrayAdapter over vDefects with a custom cell. A recycled convertView gets its ViewHolder
     * back from the tag instead of being inflated again.
     */
    inner class GridAdapter(
        private val mContext: Context, resource: Int, textViewResourceId: Int, objects: Vector<Defect>?
    ) : ArrayAdapter<Defect>(mContext, resource, textViewResourceId, objects!!) {

        override fun getView(
            position: Int, convertView: View?, parent: ViewGroup
        ): View {
            val objDefect = getItem(position)

            var vGridItem: View? = convertView
            val viewHolder: ViewHolder
            if (vGridItem == null) {
                val vInflater =
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                vGridItem = vInflater.inflate(R.layout.audit_picture, null)
                viewHolder = ViewHolder(vGridItem)
                vGridItem.tag = viewHolder
            } else {
                viewHolder = vGridItem.tag as ViewHolder
            }

            // sPicture holds the absolute image path set by setDefectImages. It is decoded to fit
            // within 200 by 200.
            val sFile = objDefect?.sPicture

            val picture: ImageView = viewHolder.picture!!
            picture.contentDescription = sFile
            picture.setImageBitmap(
                Common.decodeSampledBitmapFromResource(
                    resources, sFile, 200, 200
                )
            )

            val removeIcon: ImageView = viewHolder.removeIcon!!
            // The position travels in contentDescription and the defect travels in the tag. The
            // remove listener reads both back from the clicked view.
            removeIcon.contentDescription = position.toString()
            removeIcon.tag = objDefect

            // Opens PictureRotateActivity with only the file name and the audit code.
            picture.setOnClickListener {
                val file = File(sFile!!)
                val intent = Intent(applicationContext, PictureRotateActivity::class.java)
                intent.putExtra("Picture", file.name)
                intent.putExtra("AuditCode", sAuditCode)
                startActivity(intent)
            }
            removeIcon.setOnClickListener { v ->
                val objDefectTemp: Defect? = (v as ImageView).tag as Defect
                val iPos = v.getContentDescription().toString().toInt()
                dialog(this@PackagingActivity, objDefectTemp!!, iPos)
            }

            // Uses the defect's title as the caption text.
            val name: TextView = viewHolder.name!!
            name.text = objDefect!!.sTitle

            return vGridItem!!
        }
    }

    /**
     * The first parameter is the record file name inside the audit directory, the second is the
     * picture's absolute path and the third is the position, which is not read. If exactly one
     * defect was shown and the audit file has content, row iChecked is reset to "P" and saved.
     */
    inner class DeleteDefect : AsyncTask<String?, Void?, String>() {
        override fun doInBackground(vararg sParams: String?): String {
            var sResponse = ""
            val delImage = File(fAuditDir, sParams[0])
            val image = File(sParams[1])
            delImage.delete()
            if (image.exists()) image.delete()
            if (vDefects!!.size == 1 && Common.readAuditFile(context, sAuditCode, sFileName) != "") {
                val gson = Gson()
                val data =
                    gson.fromJson(
                        Common.readAuditFile(
                            context, sAuditCode, sFileName
                        ), SalesActivity.SalesData::class.java
                    )
                for (i in data.details!!.indices) {
                    if (data.details!![i].index!!.toInt() == iChecked) {
                        data.details!![i].result = "P"
                    }
                }
                sResponse = gson.toJson(data)
                Common.writeAuditFile(
                    context,
                    sResponse,
                    sAuditCode,
                    sFileName,
                    true,
                    true,
                    false
                )
                return Common.status("OK", getString(R.string.defectDeletedSuccessfully))
            } else {
                return Common.status("ERROR", getString(R.string.errorRetry))
            }
        }

        /**
         * Does not read the returned status. It always reloads the grid from the remaining files,
         * shows the deleted toast and runs a refresh.
         */
        override fun onPostExecute(sResponse: String) {
            try {
                bDefective = false
                setDefectImages()
                updateStats()
                Common.showToast(context, getString(R.string.defectDeletedSuccessfully))
                refreshProgress()
                progressBox!!.dialog.dismiss()
                progressBox!!.dialog.hide()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Grid item: sTitle is the defect name, sPicture is the image's absolute path and sFile is the
     * record file name. toString gives ArrayAdapter the title.
     */
    class Defect(
        var sTitle: String, var sPicture: String, var sFile: String
    ) {

        override fun toString(): String {
            return sTitle
        }
    }

    /**
     * One progress dialog shared by every handler. Calls to show and close it are wrapped in try
     * blocks that only print errors.
     */
    var progressBox = ProgressBox()
}
