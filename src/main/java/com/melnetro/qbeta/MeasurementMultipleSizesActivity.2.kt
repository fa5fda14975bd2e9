package com.melnetro.qbeta

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits

/**
 * Holds the selection flow for an audit. Every choice is written into auditData, and auditData is
 * carried forward to AuditMeasurementPageActivity.
 */
class MeasurementMultipleSizesActivity : BaseActivity() {

    private var cvMMS: CardView? = null
    private var cvStyle: CardView? = null
    private var cvAuditType: CardView? = null
    private var cvSize: CardView? = null
    private var cvPoStyle: CardView? = null
    private var cvColor: CardView? = null
    private var btnContinue: Button? = null
    private var tvMMS: TextView? = null
    private var ivStyle: ImageView? = null
    private var ivAuditType: ImageView? = null
    private var ivSize: ImageView? = null
    private var ivPoStyle: ImageView? = null
    private var ivColor: ImageView? = null
    private var elStyle: ExpandableLayout? = null
    private var elAuditType: ExpandableLayout? = null
    private var elSize: ExpandableLayout? = null
    private var elPoStyle: ExpandableLayout? = null
    private var elColor: ExpandableLayout? = null
    /**
     * The selection bottom sheet is given this object and edits it. Continue then sends this same
     * instance to the next screen.
     */
    private var auditData = Audits()

    // Expanded state of each section; opening one section collapses the others
    private val checkAuditType = booleanArrayOf(false)
    private val checkSize = booleanArrayOf(false)
    private val checkPoStyle = booleanArrayOf(false)
    private val checkColor = booleanArrayOf(false)
    private val checkStyle = booleanArrayOf(false)

    private var alSizes = ArrayList<KeyValue>()
    private var alPoStyles = ArrayList<KeyValue>()
    private var alColors = ArrayList<KeyValue>()

    /**
     * Wires up the selection cards. Each expandable section first checks that the choices it
     * depends on have been made. Opening one section closes the others, so only one is open at a
     * time.
     */
    private fun eventCall() {
        cvSize?.setOnClickListener {
            // An empty size list means the earlier choice has not loaded any sizes yet. Which
            // earlier choice that is depends on the screen: if the colour row is shown, sizes come
            // after colour; otherwise they come after style.
            if (alSizes.size == 0) {
                if (findViewById<View>(R.id.llColors).visibility == View.VISIBLE) {
                    Common.showToast(context, getString(R.string.selectColorFirst))
                } else {
                    Common.showToast(context, getString(R.string.selectStyleFirst))
                }
            } else {
                if (!checkSize[0]) {
                    ivSize?.animate()?.rotation(180f)?.start()
                    elSize?.expand()
                    checkSize[0] = true
                    elColor?.collapse(true)
                    elAuditType?.collapse(true)
                    elStyle?.collapse(true)
                    ivColor?.animate()?.rotation(0f)?.start()
                    checkColor[0] = false
                    ivAuditType?.animate()?.rotation(0f)?.start()
                    checkAuditType[0] = false
                    ivStyle?.animate()?.rotation(0f)?.start()
                    checkStyle[0] = false
                    // Selected POM ids are refreshed every time the size section opens, so they
                    // reflect the latest choices.
                    getSelectPomIds()
                } else {
                    ivSize?.animate()?.rotation(0f)?.start()
                    elSize?.collapse()
                    checkSize[0] = false
                }
            }
        }
        cvPoStyle?.setOnClickListener {
            try {
                // Only a list that exists but is empty stops here. A null styleSizes skips this
                // check and moves on to the alPoStyles check below.
                if (auditData.styleSizes != null && auditData.styleSizes!!.size == 0){
                    Common.showToast(context, getString(R.string.sNoPoStyle))
                    return@setOnClickListener
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The message is built from the PO size label with its ":" removed, so it reads as
            // plain words inside the sentence.
            if (alPoStyles.size == 0) {
                Common.showToast(
                    context,
                    getString(R.string.select) + " " + getString(R.string.poSize).replace(
                        ":",
                        ""
                    ) + " " + getString(R.string.first)
                )
            } else {
                if (!checkPoStyle[0]) {
                    ivPoStyle?.animate()?.rotation(180f)?.start()
                    elPoStyle?.expand()
                    checkPoStyle[0] = true
                    elColor?.collapse(true)
                    elSize?.collapse(true)
                    elAuditType?.collapse(true)
                    elStyle?.collapse(true)
                    ivSize?.animate()?.rotation(0f)?.start()
                    ivColor?.animate()?.rotation(0f)?.start()
                    checkColor[0] = false
                    checkSize[0] = false
                    ivAuditType?.animate()?.rotation(0f)?.start()
                    checkAuditType[0] = false
                    ivStyle?.animate()?.rotation(0f)?.start()
                    checkStyle[0] = false
                } else {
                    ivPoStyle?.animate()?.rotation(0f)?.start()
                    elPoStyle?.collapse()
                    checkPoStyle[0] = false
                }
            }
        }
        cvColor?.setOnClickListener {
            if (alColors.size == 0) {
                Common.showToast(context, getString(R.string.selectStyleFirst))
            } else {
                if (!checkColor[0]) {
                    ivColor?.animate()?.rotation(180f)?.start()
                    elColor?.expand()
                    checkColor[0] = true
                    elSize?.collapse(true)
                    elAuditType?.collapse(true)
                    elStyle?.collapse(true)
                    ivSize?.animate()?.rotation(0f)?.start()
                    checkSize[0] = false
                    ivAuditType?.animate()?.rotation(0f)?.start()
                    checkAuditType[0] = false
                    ivStyle?.animate()?.rotation(0f)?.start()
                    checkStyle[0] = false
                } else {
                    ivColor?.animate()?.rotation(0f)?.start()
                    elColor?.collapse()
                    checkColor[0] = false
                }
            }
        }
        cvAuditType?.setOnClickListener {
            // tvMMS.contentDescription holds the chosen MMS id, and an empty string means nothing
            // has been chosen yet. So the audit type cannot be opened until an MMS is picked.
            if (tvMMS?.contentDescription.toString().equals("", true)) {
                Common.showToast(
                    context,
                    getString(R.string.select) + " " + getString(R.string.mms).replace(
                        ":",
                        ""
                    ) + " " + getString(R.string.first)
                )
                return@setOnClickListener
            }
            if (!checkAuditType[0]) {
                ivAuditType?.animate()?.rotation(180f)?.start()
                elAuditType?.expand()
                checkAuditType[0] = true
                elSize?.collapse(true)
                elColor?.collapse(true)
                elStyle?.collapse(true)
                ivSize?.animate()?.rotation(0f)?.start()
                checkSize[0] = false

                ivColor?.animate()?.rotation(0f)?.start()
                checkColor[0] = false

                ivStyle?.animate()?.rotation(0f)?.start()
                checkStyle[0] = false
            } else {
                ivAuditType?.animate()?.rotation(0f)?.start()
                elAuditType?.collapse()
                checkAuditType[0] = false
            }
            // This runs whether the section was opened or closed, so the POM ids are refreshed
            // after every tap.
            getSelectPomIds()
        }

        cvStyle?.setOnClickListener {
            if (findViewById<View>(R.id.llStyle).isVisible) {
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
            } else {
                if (findViewById<View>(R.id.llSegment).visibility == View.VISIBLE) {
                    Common.showToast(context, getString(R.string.selectSegmentFirst))
                }
                if (findViewById<View>(R.id.llDepartment).visibility == View.VISIBLE) {
                    Common.showToast(context, getString(R.string.selectDepartmentFirst))
                }
            }
        }
        cvMMS?.setOnClickListener {
            if (findViewById<View>(R.id.llMMS).isVisible) {
                // The sheet gets auditData and reports the picked entry back. isEmpty makes the
                // label turn red instead of the normal dark colour.
                MultipleMeasurementSizeBottomSheet(auditData,
                    object : MultipleMeasurementSizeBottomSheet.MMSCallback {
                        override fun onMMSSelect(keyValue: KeyValue, isEmpty: Boolean) {
                            auditData.mmS_Id = keyValue
                            // The selection is also written onto this activity's intent, so the
                            // intent carries the current auditData.
                            intent.putExtra(Audits::class.java.name, auditData)

                            tvMMS!!.text = keyValue.name
                            // The id is kept in contentDescription. The audit type card and the
                            // Continue button read it to tell whether an MMS has been chosen.
                            tvMMS!!.contentDescription = keyValue.id.toString()
                            if (isEmpty) {
                                tvMMS?.setTextColor(ContextCompat.getColor(context, R.color.red))
                            } else {
                                tvMMS?.setTextColor(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.tvColorDark
                                    )
                                )
                            }
                        }
                    }).show(supportFragmentManager, "")
            } else {
                // When the MMS row is hidden, any earlier choice is cleared, so that later checks
                // treat it as not chosen.
                tvMMS?.text = ""
                tvMMS?.contentDescription = ""
            }
        }
        // Only the first branch whose condition holds will run. This order sets which missing
        // choice is reported first, and the screen moves on only when none of them match.
        btnContinue?.setOnClickListener {
            when {
                cvMMS?.isVisible == true && tvMMS?.contentDescription.toString()
                    .equals("", true) -> {
                    Common.showToast(
                        context,
                        getString(R.string.select) + " " + getString(R.string.mms)
                            .replace(":", "")
                    )
                }
                // When the style, size and colour cards are all shown, styles can be picked
                // several at a time, so the list styleIds is checked. When only the style card is
                // shown, the single styleId is checked instead.
                cvStyle?.isVisible == true && cvSize?.isVisible == true && cvColor?.isVisible == true
                        && auditData.styleIds?.size == 0 -> {
                        Common.showToast(
                                context,
                                getString(R.string.select) + " " + ApiConstant.StyleLabel().sdStyle
                        )
                    return@setOnClickListener
                }
                cvStyle?.isVisible == true && cvSize?.isVisible == false && cvColor?.isVisible == false
                        && auditData.styleId == null -> {
                    Common.showToast(
                            context,
                            getString(R.string.select) + " " + ApiConstant.StyleLabel().sdStyle
                    )
                }
                // Labels can carry ":", "*" and "=" marks for display on the form. These marks are
                // removed so the label reads as plain words in the toast.
                cvAuditType?.isVisible == true && findViewById<TextView>(R.id.tvAuditType)?.contentDescription.toString()
                    .equals("", true) -> {
                    Common.showToast(
                        context,
                        getString(R.string.select) + " " + getString(R.string.auditType)
                            .replace(":", "")
                            .replace("*", "")
                            .replace("=", "")
                    )
                }
                cvSize?.isVisible == true && auditData.sizes!!.size == 0 -> {
                    Common.showToast(
                        context,
                        getString(R.string.select) + " " + getString(R.string.size)
                            .replace(":", "")
                    )
                }
                cvPoStyle?.isVisible == true && auditData.styleSizes!!.size == 0 -> {
                    Common.showToast(
                        context,
                        getString(R.string.select) + " " + getString(R.string.poSize)
                            .replace(":", "")
                    )
                }
                cvColor?.isVisible == true && auditData.colors!!.size == 0 -> {
                    Common.showToast(
                        context,
                        getString(R.string.select) + " " + getString(R.string.color)
                            .replace(":", "")
                    )
                }
                // An empty or null contentDescription on tvSegment means no segment has been
                // chosen. The same rule applies to tvDepartment below.
                findViewById<View>(R.id.llSegment).isVisible && findViewById<TextView>(R.id.tvSegment).contentDescription.isNullOrEmpty() -> {
                    Common.showToast(
                        context, "${getString(R.string.select)} ${
                            getString(R.string.segment).replace(":", "")
                                .replace(
                                    "*", ""
                                )
                        }"
                    )
                }
                findViewById<View>(R.id.llDepartment).isVisible && findViewById<TextView>(R.id.tvDepartment).contentDescription.isNullOrEmpty() -> {
                    Common.showToast(
                        context, "${getString(R.string.select)} ${
                            getString(R.string.department).replace(":", "")
                                .replace(
                                    "*", ""
                                ).replace("=", "")
                        }"
                    )
                }
                else -> {
                    // This replaces the activity's intent field with a new Intent, so the audit
                    // passed on here is the final auditData.
                    intent = Intent(context, AuditMeasurementPageActivity::class.java)
                    intent.putExtra(Audits::class.java.name, auditData)
                    startActivity(intent)
                }
            }
        }
    }

}
