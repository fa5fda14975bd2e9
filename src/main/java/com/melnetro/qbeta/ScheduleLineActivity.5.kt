package com.melnetro.qbeta

import android.app.DatePickerDialog
import android.view.View
import android.widget.ImageView
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import com.melnetro.qbeta.Common.Companion.isNetworkAvailable
import com.melnetro.qbeta.Common.Companion.showToast
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ScheduleLineActivity : BaseActivity() {
    // Request codes for the selection screen, assigned at construction
    private val SELECT_VENDOR: Int
    private val SELECT_VENDOR_UNIT: Int
    private val SELECT_BRAND: Int
    private val SELECT_AUDIT_STAGE: Int
    private val SELECT_AQL: Int
    private val SELECT_INSPECTION_LEVEL: Int
    private val SELECT_MINOR_AQL: Int
    private val SELECT_AUDITOR: Int

    private var strPos: String = ""
    private var sToDate: String = ""

    private var alAuditors = ArrayList<KeyValue>()
    private val alBrands = ArrayList<KeyValue>()
    private val alAql = ArrayList<KeyValue>()
    private val alInspectionLevel = ArrayList<KeyValue>()
    private val alVendors = ArrayList<KeyValue>()
    private val alAuditStage = ArrayList<KeyValue>()
    private var alStyles = ArrayList<KeyValue>()
    private val alUnit = ArrayList<KeyValue>()

    private val checkStyles = booleanArrayOf(false)

    private var mactvPos: MultiAutoCompleteTextView? = null
    private var tvAql: TextView? = null
    private var tvAuditStage: TextView? = null
    private var tvBrand: TextView? = null
    private var tvInspectionLevel: TextView? = null
    private var tvReportType: TextView? = null
    private var tvVendor: TextView? = null
    private var tvVendorUnit: TextView? = null
    private var ivStyles: ImageView? = null

    private var elStyles: ExpandableLayout? = null

    private val checkMMS = booleanArrayOf(false)
    private var ivMMS: ImageView? = null
    private var elMMS: ExpandableLayout? = null
    private var alMMS = ArrayList<KeyValue>()

    private var isReferenceLabel: Boolean = false
    private var isEditAudit: Boolean = false
    private var isVendorUnitClick: Boolean = false

    private fun showToDatePicker(activity: ScheduleLineActivity, v: View) {
        // Null views yield the string "null", not "", so the empty-string brand and vendor checks
        // below only catch an empty content description.
        val brand: String = activity.tvBrand?.contentDescription.toString()
        val vendor: String = activity.tvVendor?.contentDescription.toString()
        activity.setFocusable()
        val calendar = Calendar.getInstance()
        var year = calendar.get(Calendar.YEAR)
        var month = calendar.get(Calendar.MONTH)
        var day = calendar.get(Calendar.DAY_OF_MONTH)
        try {
            val formatter = SimpleDateFormat("yyyy-MM-dd")
            // sToDate is empty or unparsable on first open, so the exception path leaves the
            // picker on today's date.
            val date = formatter.parse(activity.sToDate)
            val calendar1 = Calendar.getInstance()
            calendar1.time = date
            year = calendar1[Calendar.YEAR]
            month = calendar1[Calendar.MONTH]
            day = calendar1[Calendar.DAY_OF_MONTH]
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val datePickerDialog = DatePickerDialog(
            activity.getContext(),
            R.style.DialogTheme,
            { view, y, mo, d ->
                val str = "$y-" + activity.convertString(mo + 1) + "-" + activity.convertString(d)
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                val mDate: Date
                try {
                    mDate = sdf.parse(str)
                    val selected_date = mDate.time
                    val from_date =
                        sdf.parse(activity.findViewById<TextView>(R.id.tvFromDate).text.toString())
                            .time
                    // An end date earlier than the from-date is rejected, and nothing is stored in
                    // that case.
                    if (selected_date < from_date) {
                        showToast(
                            activity.getContext(),
                            activity.getString(R.string.dateRangeOverlaps)
                        )
                    } else if (brand == "") {
                        showToast(
                            activity.getContext(),
                            activity.getString(R.string.selectBrandFirst)
                        )
                    } else if (vendor == "") {
                        showToast(
                            activity.getContext(),
                            activity.getString(R.string.selectVendorFirst)
                        )
                    } else {
                        // The chosen date is committed only when online, because the PO list is
                        // reloaded at once for the new range.
                        if (isNetworkAvailable(activity.getContext())) {
                            // Any earlier PO and style selection belongs to the old date range, so
                            // it is cleared before the reload.
                            strPos = ""
                            mactvPos?.setText("")
                            saveData.styleId = ""
                            activity.findViewById<TextView>(R.id.tvToDate).text = str
                            // The field is read back from the view so that sToDate and
                            // saveData.etdTo hold exactly the displayed text.
                            sToDate = activity.findViewById<TextView>(R.id.tvToDate).text.toString()
                            activity.saveData.etdTo = sToDate
                            getPos(brand, vendor, false, "")
                        } else {
                            showToast(activity.getContext(), activity.getString(R.string.connected))
                        }
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }, year, month, day
        )
        datePickerDialog.show()
    }

    /**
     * Only toggles the MMS panel once MMS entries exist, and the arrow rotates 180 degrees while
     * the panel is expanded.
     */
    private fun onMmsToggle(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        if (alMMS.isNotEmpty()) {
            // checkMMS is a one-element array that holds the expanded state, and it is flipped
            // only after the animation starts.
            if (!checkMMS[0]) {
                ivMMS!!.animate().rotation(180f).start()
                elMMS?.expand(true)
                checkMMS[0] = true
            } else {
                ivMMS!!.animate().rotation(0f).start()
                elMMS?.collapse(true)
                checkMMS[0] = false
            }
        } else {
            // The hint depends on whether the screen labels its input as a reference number or as
            // styles.
            if (!isReferenceLabel) {
                showToast(activity.getContext(), activity.getString(R.string.selectStylesFirst))
            } else showToast(activity.getContext(), activity.getString(R.string.selectRefNoFirst))
        }
    }

    private fun onMinorAqlClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        // A brand description of "" or "0" counts as no brand chosen, and minor AQL values are
        // offered only after a brand is picked.
        if (tvBrand?.contentDescription.toString() != "" && tvBrand?.contentDescription.toString() != "0") {
            // Minor and major AQL share the alAql list, and only the request code and title tell
            // the results apart.
            gotoSelectionScreen(
                alAql,
                activity.findViewById<View>(R.id.tvMinorAql).contentDescription.toString(),
                activity.getString(R.string.selectMinorAql),
                SELECT_MINOR_AQL
            )
        } else {
            showToast(activity.getContext(), activity.getString(R.string.selectBrandFirst))
        }
    }

    private fun onMajorAqlClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        if (tvBrand?.contentDescription.toString() != "" && tvBrand?.contentDescription.toString() != "0") {
            gotoSelectionScreen(
                alAql,
                activity.findViewById<View>(R.id.tvAql).contentDescription.toString(),
                activity.getString(R.string.selectMajorAql),
                SELECT_AQL
            )
        } else {
            showToast(activity.getContext(), activity.getString(R.string.selectBrandFirst))
        }
    }


    private fun onAuditorClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        // Inspector selection has no prerequisite, unlike the other pickers.
        gotoSelectionScreen(
            alAuditors,
            activity.findViewById<View>(R.id.tvAuditor).contentDescription.toString(),
            activity.getString(R.string.selectInspector),
            SELECT_AUDITOR
        )
    }

    private fun onAuditStageClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        // The audit stage needs a report type first, and "0" is treated the same as empty.
        if (tvReportType?.contentDescription.toString() != "" && tvReportType?.contentDescription.toString() != "0") {
            gotoSelectionScreen(
                alAuditStage,
                activity.findViewById<View>(R.id.tvAuditStage).contentDescription.toString(),
                activity.getString(R.string.selectInspectionStage),
                SELECT_AUDIT_STAGE
            )
        } else {
            showToast(activity.getContext(), activity.getString(R.string.selectReportTypeFirst))
        }
    }

    private fun onBrandClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        // A new brand choice ends edit mode, presumably so the dependent fields are reloaded
        // instead of kept.
        isEditAudit = false
        // Brand is the second step in the chain of report type, then brand, then vendor and the
        // other pickers.
        if (tvReportType?.contentDescription.toString() != "" && tvReportType?.contentDescription.toString() != "0") {
            gotoSelectionScreen(
                alBrands,
                tvBrand?.contentDescription.toString(),
                activity.getString(R.string.selectBrand),
                SELECT_BRAND
            )
        } else {
            showToast(activity.getContext(), activity.getString(R.string.selectReportTypeFirst))
        }
    }

    private fun onVendorClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        // Picking a vendor also leaves edit mode, as picking a brand does.
        isEditAudit = false
        if (tvBrand?.contentDescription.toString() != "" && tvBrand?.contentDescription.toString() != "0") {
            gotoSelectionScreen(
                alVendors,
                tvVendor?.contentDescription.toString(),
                activity.getString(R.string.selectVendor),
                SELECT_VENDOR
            )
        } else {
            showToast(activity.getContext(), activity.getString(R.string.selectBrandFirst))
        }
    }

    private fun onVendorUnitClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        // The flag is set before the vendor check, so it stays true even when the vendor-first
        // toast is shown.
        isVendorUnitClick = true
        if (tvVendor?.contentDescription.toString() != "" && tvVendor?.contentDescription.toString() != "0") {
            gotoSelectionScreen(
                alUnit,
                tvVendorUnit?.contentDescription.toString(),
                activity.getString(R.string.selectVendorUnit),
                SELECT_VENDOR_UNIT
            )
        } else {
            showToast(activity.getContext(), activity.getString(R.string.selectVendorFirst))
        }
    }

    private fun onInspectionLevelClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        // Inspection level depends on a brand, not on a vendor.
        if (tvBrand?.contentDescription.toString() != "" && tvBrand?.contentDescription.toString() != "0") {
            gotoSelectionScreen(
                alInspectionLevel,
                tvInspectionLevel?.contentDescription.toString(),
                activity.getString(R.string.selectInspectionLevel),
                SELECT_INSPECTION_LEVEL
            )
        } else {
            showToast(activity.getContext(), activity.getString(R.string.selectBrandFirst))
        }
    }


    /**
     * Mirrors onMmsToggle for the styles panel: it expands or collapses only when styles are
     * loaded, and otherwise asks for styles first.
     */
    private fun onStylesToggle(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        if (alStyles.size > 0) {
            if (!checkStyles[0]) {
                ivStyles!!.animate().rotation(180f).start()
                elStyles?.expand(true)
                checkStyles[0] = true
            } else {
                ivStyles!!.animate().rotation(0f).start()
                elStyles?.collapse(true)
                checkStyles[0] = false
            }
        } else {
            showToast(activity.getContext(), activity.getString(R.string.selectStylesFirst))
        }
    }
}
