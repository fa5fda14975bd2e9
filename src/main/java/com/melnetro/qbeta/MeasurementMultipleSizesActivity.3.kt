package com.melnetro.qbeta

import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import java.io.File
import java.util.ArrayList
import java.util.Locale

class MeasurementMultipleSizesActivity : BaseActivity() {

    private var tvMMS: TextView? = null
    private var tvStyle: TextView? = null
    private var tvColor: TextView? = null
    private var tvAuditType: TextView? = null

    private var ivMMS: ImageView? = null
    private var ivStyle: ImageView? = null
    private var ivSize: ImageView? = null
    private var ivColor: ImageView? = null
    private var ivAuditType: ImageView? = null

    private var elMMS: ExpandableLayout? = null
    private var elStyle: ExpandableLayout? = null
    private var elSize: ExpandableLayout? = null
    private var elColor: ExpandableLayout? = null
    private var elAuditType: ExpandableLayout? = null
    private var sAuditCode = ""

    /**
     * These are one-element arrays, so the click lambdas can flip the flag while the reference
     * itself stays fixed.
     */
    private val checkAuditType = booleanArrayOf(false)
    private val checkSize = booleanArrayOf(false)
    private val checkColor = booleanArrayOf(false)
    private val checkStyle = booleanArrayOf(false)
    private val checkMMS = booleanArrayOf(false)

    private var alStyles: ArrayList<KeyValue> = ArrayList()
    private var aaPoStyle: ArrayAdapter<KeyValue>? = null

    private var progressBox = ProgressBox()
    private var btnClick: Boolean = false
    private var strPointsIds = ""
    private fun eventCall() {
//        style
        llStyle?.setOnClickListener {
            // Styles can only be chosen after an MMS has loaded them, so an empty list gets the
            // select-MMS-first message.
            if (alStyles.size == 0) {
                var sValidation =
                    getString(R.string.select) + " " + getString(R.string.mms).replace(":", "") + " " + getString(
                        R.string.first
                    )
                Common.showToast(
                    context,
                    sValidation
                )
            } else {
                // Opening the style panel collapses the size, colour and audit type panels and
                // resets their arrows and flags, so at most one of these stays open.
                if (!checkStyle[0]) {
                    ivStyle?.animate()?.rotation(180f)?.start()
                    elStyle?.expand()
                    checkStyle[0] = true
                    elSize?.collapse(true)
                    elColor?.collapse(true)
                    elAuditType?.collapse(true)
                    ivSize?.animate()?.rotation(0f)?.start()
                    checkSize[0] = false
                    ivColor?.animate()?.rotation(0f)?.start()
                    checkColor[0] = false
                    ivAuditType?.animate()?.rotation(0f)?.start()
                    checkAuditType[0] = false
                } else {
                    ivStyle?.animate()?.rotation(0f)?.start()
                    elStyle?.collapse()
                    checkStyle[0] = false
                }
            }
            // Runs on every tap, whether the panel opened, closed or was blocked.
            getSelectPomIds()
        }
//        mms
        llMMS?.setOnClickListener {
            if (!checkMMS[0]) {
                ivMMS?.animate()?.rotation(180f)?.start()
                elMMS?.expand()
                checkMMS[0] = true
            } else {
                ivMMS?.animate()?.rotation(0f)?.start()
                elMMS?.collapse()
                checkMMS[0] = false
            }
            getSelectPomIds()
        }
        // save button
        val btnSaveSizeSpecs = findViewById<CustomButton>(R.id.btnSave)
        btnSaveSizeSpecs.setOnClickListener {

            // Each selection is read from the content description of its TextView. A null
            // description becomes the text "null", not "", so that case passes this check.
            if (tvMMS?.contentDescription.toString() == "") {
                val sValidation =
                    getString(R.string.select) + " " + getString(R.string.mms).replace(
                        ":",
                        ""
                    ) + " " + getString(R.string.first)
                Common.showToast(
                    context,
                    sValidation
                )
            } else if (tvStyle?.contentDescription.toString() == "") {
                val sValidation = getString(R.string.selectStyleFirst)

                Common.showToast(
                    context,
                    sValidation
                )
            } else if (tvColor?.contentDescription.toString() == "" && findViewById<LinearLayout>(R.id.llColors).visibility === View.VISIBLE) {
                val sValidation = getString(R.string.selectColorFirst)
                Common.showToast(
                    context,
                    sValidation
                )
            } else if (tvAuditType?.contentDescription.toString()
                    .equals("", ignoreCase = true)
            ) {
                val sValidation = getString(R.string.selectMeasurementTypeFirst)
                Common.showToast(
                    context,
                    sValidation
                )
            } else {

                // The CS measurement type also requires at least one custom POM id, held in
                // strPointsIds. Users of type CH are shown a different wording of the same
                // message, and both paths stop the save.
                if (tvAuditType?.contentDescription.toString()
                        .equals("CS", ignoreCase = true) && strPointsIds.equals(
                        "",
                        true
                    )
                ) {
                    val dataResp = Common.getLoginData(
                        context
                    ).data
                    if (dataResp?.loginData?.user?.type.equals("CH", ignoreCase = true)) {
                        Common.showToast(
                            context,
                            getString(R.string.select) + " " + getString(R.string.customPOMIdSelectionD) + " " + getString(
                                R.string.first
                            )
                        );
                        return@setOnClickListener
                    }
                    Common.showToast(
                        context,
                        getString(R.string.selectCustomPOMIdFirst)
                    );
                    return@setOnClickListener
                }


                val llSizes1 = findViewById<LinearLayout>(R.id.llSizes1)
                var atLeastOnePoStyleSelected = false
                val count = llSizes1.childCount
                // This is a first pass over the size rows that only checks whether any row has a
                // PO style with a non-empty key. The result is reported only after the file scan
                // below has also run.
                for (i in 0 until count) {
                    val view1 = llSizes1.getChildAt(i)
                    val llMain = view1 as LinearLayout
                    val spnrPoStyle: Spinner = llMain.findViewById(R.id.spnrPoStyle)
                    val selectedItem = aaPoStyle?.getItem(spnrPoStyle.selectedItemPosition)
                    // Assumes the adapter is set and the spinner position is valid. A null item
                    // throws here.
                    if (!selectedItem!!.key.toString().equals("", false)) {
                        atLeastOnePoStyleSelected = true
                        break
                    }
                }
                val auditDir = Common.getAuditDir(
                    context,
                    sAuditCode, true
                )
                // Assumes getAuditDir returns a path when its third argument is true, because a
                // null path throws here.
                val folder = File(auditDir!!)
                var atLeaseOneFileFound = false
                // Rows without a PO style are skipped. The loop stops at the first row that
                // already has more saved measurement files than its sample size allows.
                for (i in 0 until count) {
                    val view1 = llSizes1.getChildAt(i)
                    val llMain = view1 as LinearLayout
                    val spnrPoStyle: Spinner = llMain.findViewById(R.id.spnrPoStyle)
                    val etSampleSize: EditText = llMain.findViewById(R.id.etSampleSize)
                    val tvSize1: TextView = llMain.findViewById(R.id.tvSize1)
                    val selectedItem = aaPoStyle?.getItem(spnrPoStyle.selectedItemPosition)
                    if (selectedItem!!.key.toString().equals("", false)) continue // no po style selected
                    var iSampleSize = 0
                    if (!etSampleSize.text.toString().equals("", false)) {
                        // A blank sample size counts as 0. Non-numeric text throws
                        // NumberFormatException, since valueOf is not guarded.
                        iSampleSize = Integer.valueOf(etSampleSize.text.toString())
                    }
                    val zPrefix = selectedItem
                    // measurement text files already saved for this mms, style, po style and size
                    val files = folder.list { dir, name -> name.lowercase(Locale.getDefault())
                        .startsWith("measurements-" + tvMMS?.contentDescription.toString() + "-" + tvStyle?.contentDescription.toString() + "-" + zPrefix.key + "-" + tvSize1.contentDescription.toString() + "-") && name.lowercase(Locale.getDefault()).endsWith(".txt") }
                    Log.e("fileeeeeee1", "${files.size} ; $iSampleSize : ")
                    // Counts as a hit only when saved files exceed a non-zero sample size, or when
                    // any file exists and the sample size is zero or blank. For example, 3 files
                    // with sample size 2 is a hit, while 2 files with sample size 2 is not. The &&
                    // pairs bind before ||, so the two cases are alternatives.
                    if ((files!!.size != 0) && (iSampleSize > 0) && (files.size > iSampleSize) || (files.size != 0) &&
                        (iSampleSize == 0)
                    ) {
                        atLeaseOneFileFound = true
                        break
                    }
                }
                // The missing PO style check takes priority over the existing files dialog, even
                // though both flags were computed.
                if (atLeastOnePoStyleSelected == false) {
                    val sValidation =
                        getString(R.string.select) + " " + getString(R.string.poStyle).replace(
                            ":",
                            ""
                        ) + " " + getString(R.string.first)
                    Common.showToast(
                        context,
                        sValidation
                    )
                } else if (atLeaseOneFileFound == true) {
                    dialog()
                } else {
                    // btnClick is set before saving starts. A failure to show the progress box is
                    // only logged, so the save still runs.
                    btnClick = true
                    try {
                        progressBox.show(context)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    saveSizeSpecs()
                }

            }

        }
    }
}
