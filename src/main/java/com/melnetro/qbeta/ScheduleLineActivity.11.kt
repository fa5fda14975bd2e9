package com.melnetro.qbeta

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import com.melnetro.qbeta.app.KeyValue

class ScheduleLineActivity : BaseActivity() {

    private lateinit var alAuditors: ArrayList<KeyValue>
    private val alBrands: ArrayList<KeyValue> = ArrayList()
    private val alAql: ArrayList<KeyValue> = ArrayList()
    private val alInspectionLevel: ArrayList<KeyValue> = ArrayList()
    private val alVendors: ArrayList<KeyValue> = ArrayList()
    private val alUnit: ArrayList<KeyValue> = ArrayList()
    private val alLines: ArrayList<KeyValue> = ArrayList()
    private val alReportTypes: ArrayList<KeyValue> = ArrayList()
    private val alAuditStage: ArrayList<KeyValue> = ArrayList()

    private var checkedDataStyles: ArrayList<String> = ArrayList()
    private lateinit var strPos: String
    private lateinit var alAllPos: ArrayList<KeyValue>
    private lateinit var sAllPos: ArrayList<String>
    private var aaPos: ArrayAdapter<String>? = null
    private lateinit var sFromDate: String
    private lateinit var sToDate: String

    private var checkedDataColors: ArrayList<String> = ArrayList()
    private var checkedDataSizes: ArrayList<String> = ArrayList()
    private lateinit var endTime: String

    private var checkedDataMMS: ArrayList<String> = ArrayList()

    private var tvReportType: TextView? = null
    private var mactvPos: MultiAutoCompleteTextView? = null
    private var tvAuditDate: TextView? = null
    private var tvStartTime: TextView? = null
    private var btnSchedule: Button? = null

    /**
     * Restores an existing schedule into the form. The dependent setters run in a fixed order:
     * report type, audit stage, brand, vendor, unit, inspection level, AQLs, auditor, then line.
     * Each lookup stops at its first case-insensitive match, and no setter runs when nothing
     * matches.
     */
    private fun setEditData(edit: KeyValue) {
        for (i in alReportTypes.indices) {
            if (alReportTypes[i].key.equals(edit.data?.scheduleData?.reportType.toString(), true)) {
                setReportDependentData(alReportTypes[i].key.toString(), alReportTypes[i].value)
                break
            }
        }
        for (i in alAuditStage.indices) {
            if (alAuditStage[i].key.equals(edit.data?.scheduleData?.auditStage.toString(), true)) {
                setAuditStageDependentData(alAuditStage[i].key.toString(), alAuditStage[i].value)
                break
            }
        }
        for (i in alBrands.indices) {
            if (alBrands[i].key.equals(edit.data?.scheduleData?.brand.toString(), true)) {
                setBrandDependentData(alBrands[i].key.toString(), alBrands[i].value, false)
                break
            }
        }
        for (i in alVendors.indices) {
            if (alVendors[i].key.equals(edit.data?.scheduleData?.vendor.toString(), true)) {
                setVendorDependentData(alVendors[i].key.toString(), alVendors[i].value, false)
                break
            }
        }
        for (i in alUnit.indices) {
            if (alUnit[i].key.equals(edit.data?.scheduleData?.unit.toString(), true)) {
                setVendorUnitDependentData(alUnit[i].key.toString(), alUnit[i].value)
                break
            }
        }
        for (i in alInspectionLevel.indices) {
            if (alInspectionLevel[i].key.equals(edit.data?.scheduleData?.inspectionLevel.toString(), true)) {
                setInspectionLevelDependentData(alInspectionLevel[i].key.toString(), alInspectionLevel[i].value)
                break
            }
        }
        for (i in alAql.indices) {
            // AQL entries are matched by value, not key, because the saved schedule stores the AQL
            // value itself; the major and minor loops share the same list.
            if (alAql[i].value.equals(edit.data?.scheduleData?.majorAql.toString(), true)) {
                setMajorAqlDependentData(alAql[i].key.toString(), alAql[i].value)
                break
            }
        }
        for (i in alAql.indices) {
            if (alAql[i].value.equals(edit.data?.scheduleData?.minorAql.toString(), true)) {
                setMinorAqlDependentData(alAql[i].key.toString(), alAql[i].value)
                break
            }
        }
        for (i in alAuditors.indices) {
            if (alAuditors[i].key.equals(edit.data?.scheduleData?.auditorId.toString(), true)) {
                setAuditorData(alAuditors[i].key.toString(), alAuditors[i].value)
                break
            }
        }

        // The saved line list is appended to alLines before the match below, so the stored line
        // can only be found once these entries exist; a null linesList throws here.
        for (i in edit.data?.scheduleData?.linesList!!) {
            alLines.add(KeyValue(i.id.toString(), i.name))
        }
        for (i in alLines.indices) {
            if (alLines[i].key.equals(edit.data?.scheduleData?.line.toString(), true)) {
                setLineDependentData(alLines[i].key.toString(), alLines[i].value)
                break
            }
        }

        // based on ppm
        edit.data?.scheduleData?.auditStage.toString().equals("PM", true)
        setMacEditData(edit, true)
        /*
            * Edit-Styles Data
        */
        val styleData = edit.data?.scheduleData?.pos.toString()
        // Saved styles come as one comma-separated string; each distinct entry is added once to
        // checkedDataStyles before the style list is built and selected.
        val arrayStyles = styleData.split(",".toRegex()).toTypedArray()
        for (i in arrayStyles.indices) {
            if (!checkedDataStyles.contains(arrayStyles[i])) {
                checkedDataStyles.add(arrayStyles[i])
            }
        }
        setStyleData(edit)
        selectStylesData(edit, false)
        /*
            * Edit-Colors Data
        */
        val colorData = edit.data?.scheduleData?.colors.toString()
        val arrayColors = colorData.split(",".toRegex()).toTypedArray()
        // Unlike styles, the colour list is built before the saved colours are marked as checked;
        // the checks still happen before selectColorsData runs.
        setColorsData(edit)
        for (i in arrayColors.indices) {
            if (!checkedDataColors.contains(arrayColors[i])) {
                checkedDataColors.add(arrayColors[i])
            }
        }
        selectColorsData(edit, false)
        /*
            * Edit-Sizes Data
        */
        val sizeData = edit.data?.scheduleData?.sizes.toString()
        val arraySizes = sizeData.split(",".toRegex()).toTypedArray()
        // Sizes follow the same order as colours: build the list, record the distinct saved sizes,
        // then select them.
        setSizesData(edit)
        for (i in arraySizes.indices) {
            if (!checkedDataSizes.contains(arraySizes[i])) {
                checkedDataSizes.add((arraySizes[i]))
            }
        }
        selectSizesData(edit, false)

        tvAuditDate?.text = edit.data?.scheduleData?.auditDate

        tvStartTime?.text = edit.data?.scheduleData?.startTime
        endTime = edit.data?.scheduleData?.endTime.toString()

        val poLineItems = edit.data?.scheduleData?.poLineItems.toString()

        // The lines-items label and the style-set selection run 1.5 seconds later on the main
        // thread, after the style, colour and size steps above have run.
        Handler().postDelayed({
            // Splitting an empty string still yields one element, so the label reads "1" even when
            // no line items were saved.
            val arrayPS = poLineItems.split(",").toTypedArray()
            (findViewById<View>(R.id.tvLineItems) as TextView).text =
                "${arrayPS.size} ${getString(R.string.lineItemsSelected)}"
            // The raw comma list is kept in the content description so the selection can be read
            // back from the view later.
            findViewById<View>(R.id.cvLineItems).contentDescription = poLineItems

            /*
                * Styles & MMS Data
            */
            val mmsData = edit.data?.scheduleData?.styleSets.toString()
            val arrayMMS = mmsData.split(",".toRegex()).toTypedArray()
            setMMSData(edit)
            for (i in arrayMMS.indices) {
                if (!checkedDataMMS.contains(arrayMMS[i])) {
                    checkedDataMMS.add(arrayMMS[i])
                }
            }
            selectMMSData(edit, false)
        }, 1500)


        // The button switches to update mode; its content description "Update" distinguishes this
        // from a new schedule.
        btnSchedule?.text = getString(R.string.updateSchedule)
        btnSchedule?.contentDescription = "Update"

        Log.e("poLineItems", "$poLineItems : ${edit.data?.scheduleData?.fromDate} : ${edit.data?.scheduleData?.toDate}")

        // The from and to dates are stored as text, so a missing date becomes "null" rather than
        // empty.
        sFromDate = edit.data?.scheduleData?.fromDate.toString()
        sToDate = edit.data?.scheduleData?.toDate.toString()
        (findViewById<View>(R.id.tvFromDate) as TextView).text = sFromDate
        (findViewById<View>(R.id.tvToDate) as TextView).text = sToDate
    }

    /**
     * Rebuilds the style suggestions from the schedule's line items and fills the field with the
     * styles saved on the schedule. Both lists are cleared first, so repeated calls do not stack
     * entries.
     */
    private fun setMacEditData(edit: KeyValue, isPPM: Boolean) {
        alAllPos.clear()
        sAllPos.clear()
        val check: ArrayList<String> = ArrayList()
        // Each style number is kept once, paired with its style id; a null lineItems throws.
        for (i in edit.data?.scheduleData?.lineItems!!) {
            if (tvReportType?.contentDescription.toString().equals("69", true)) {
                if (!check.contains(i.styleNo.toString())) {
                    alAllPos.add(KeyValue(i.styleId.toString(), i.styleNo.toString()))
                    check.add(i.styleNo.toString())
                }
            } else {
                if (!check.contains(i.styleNo.toString())) {
                    alAllPos.add(KeyValue(i.styleId.toString(), i.styleNo.toString()))
                    check.add(i.styleNo.toString())
                }
            }

        }
        // The list is deduplicated again after the loop, and sAllPos is refilled from its result
        // so the adapter shows the same order.
        alAllPos = Common.noRepeat(alAllPos)
        for (items in alAllPos) {
            sAllPos.add(items.value)
        }
        aaPos =
            ArrayAdapter(
                this@ScheduleLineActivity,
                R.layout.multi_auto_complete_text_model,
                R.id.tvItem,
                sAllPos
            )
        mactvPos?.setAdapter(aaPos)
        val tmpString = StringBuilder()
        val getDataStyle = edit.data?.scheduleData?.styles.toString()
        val getDataStyles = getDataStyle.split(",".toRegex()).toTypedArray()

        // The saved styles hold ids, so each id found in alAllPos is turned into its style number
        // for display, each followed by a comma.
        for (i in alAllPos.indices) {
            Log.e("stylesData", "$getDataStyle : ${alAllPos.size} : ${alAllPos[i].key} : ${alAllPos[i].value}")
            if (getDataStyles.contains(alAllPos[i].key)) {
                tmpString.append(alAllPos[i].value).append(",")
            }
        }

        // For report type "69", if no id matched above, style numbers are taken straight from the
        // line items whose style id is in the saved list, each only once.
        if (tvReportType?.contentDescription.toString().equals("69", true)) {
            if (tmpString.toString().equals("", true)) {
                val check2: ArrayList<String> = ArrayList()
                for (i in edit.data?.scheduleData?.lineItems!!) {
                    if (getDataStyles.contains(i.styleId.toString())) {
                        if (!check2.contains(i.styleNo.toString())) {
                            check2.add(i.styleNo.toString())
                            tmpString.append(i.styleNo).append(",")
                        }
                    }
                }
            }
        }

        mactvPos?.setText(tmpString.toString())
        // The stored style string is saved as is first, then saved again without a single trailing
        // comma, for example "12,15," becomes "12,15".
        strPos = edit.data?.scheduleData?.styles.toString()
        getSaveData().styleId = strPos
        try {
            if (strPos.endsWith(",", true)) {
                strPos = strPos.substring(0, strPos.length - 1)
            }
            getSaveData().styleId = strPos
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
