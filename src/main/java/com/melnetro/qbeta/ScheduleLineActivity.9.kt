package com.melnetro.qbeta

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Login
import com.melnetro.qbeta.ppm.SchedulePPMActivity

// Private handlers that apply a chosen report, audit stage and brand to the screen:
// they show or hide fields, fill in labels and values, and load the dependent lists.
// Members used here but declared elsewhere in the class:
// val saveData: SaveData
// private fun setInspectionLevelDependentData(id: String, name: String)
// private fun getPos(brand: String, vendor: String, isStyleSearch: Boolean, po: String)
// private fun getPPStyles(brand: String, style: String)
// private fun resetLines()
// private fun resetBrandVendorAndUnit(resetBrand: Boolean, resetVendor: Boolean, resetUnit: Boolean)
// private fun resetPOs()
// private fun resetMMS()
// private fun resetColors()
// private fun resetSizes()
// private fun resetStyles()
// private fun resetStagesList(id: String): ArrayList<KeyValue>
class ScheduleLineActivity : BaseActivity() {

    private var llMajorAql: LinearLayout? = null
    private var llMinorAql: LinearLayout? = null
    private var llInspectionLevel: LinearLayout? = null

    private var llAuditors: LinearLayout? = null
    private var llLine: LinearLayout? = null
    private var tvReportType: TextView? = null
    private var tvAuditStage: TextView? = null
    private var tvBrand: TextView? = null
    private var tvVendor: TextView? = null
    private var tvInspectionLevel: TextView? = null
    private var tvAql: TextView? = null
    private var isMajorAql: Boolean = false
    private var isMinorAql: Boolean = false
    private var isInspectionLevel: Boolean = false
    private var isAuditor: Boolean = false
    private var isLine: Boolean = false
    private var isPoSearch: Boolean = false
    private var isPoStyle: Boolean = false
    private var isEditAudit: Boolean = false
    private var sReportTypeOld: String? = null
    private var isAutoSelection = false
    private var isReferenceLabel = false
    private var specsFeatures: String? = ""

    private val alVendors = ArrayList<KeyValue>()

    /**
     * Applies a chosen report type: stores its id in contentDescription and its name as text,
     * clears the stage, and rebuilds the stage list. Each flag starts false and is set only by a
     * report whose id matches case-insensitively with the field equal to "Y".
     */
    private fun setReportDependentData(id: String, name: String) {
        val loginData: Login = Common.getLoginData(context)
        tvReportType?.contentDescription = id
        tvReportType?.text = name
        tvAuditStage?.contentDescription = ""
        tvAuditStage?.text = getString(R.string.selectInspectionStage)
        resetStagesList(id)
        // A report with exactly one stage selects it at once, so the stage screen and saveData are
        // filled without user action. This may open SchedulePPMActivity and finish this one before
        // the rest of this method runs.
        if (alAuditStage.size == 1) {
            setAuditStageDependentData(alAuditStage[0].key.toString(), alAuditStage[0].value)
        }
        isMajorAql = false
        isInspectionLevel = false
        isAuditor = false
        isLine = false
        isMinorAql = false
        isPoStyle = false
        isAutoSelection = false
        isReferenceLabel = false

        // The reports list is force-unwrapped, so missing login data throws here instead of
        // leaving the flags at false.
        for (data in loginData.data?.loginData?.quonda?.reports!!) {
            if (id.equals(data.id.toString(), true) and data.referenceLabel.equals(
                    "Y",
                    true
                )
            ) {
                isReferenceLabel = true
                break
            }
        }
        // When the matching report's flow is "PoStyle" this sets isPoStyle to false, the same
        // value it was reset to above, so isPoStyle is false after this loop either way.
        for (data in loginData.data?.loginData?.quonda?.reports!!) {
            if (id.equals(data.id.toString(), true) and data.scheduleFlow.equals(
                    "PoStyle",
                    true
                )
            ) {
                isPoStyle = false
                break
            }
        }

        for (data in loginData.data?.loginData?.quonda?.reports!!) {
            if (id.equals(data.id.toString(), true) and data.majorAqlLevel.equals("Y", true)) {
                isMajorAql = true
                break
            }
        }
        for (data in loginData.data?.loginData?.quonda?.reports!!) {
            if (id.equals(data.id.toString(), true) and data.autoSelection.equals("Y", true)) {
                isAutoSelection = true
                break
            }
        }
        for (data in loginData.data?.loginData?.quonda?.reports!!) {
            if (id.equals(data.id.toString(), true) and data.minorAqlLevel.equals("Y", true)) {
                isMinorAql = true
                break
            }
        }
        for (data in loginData.data?.loginData?.quonda?.reports!!) {
            if (id.equals(data.id.toString(), true) and data.inspectionLevel.equals(
                    "Y",
                    true
                )
            ) {
                isInspectionLevel = true
                break
            }
        }
        for (data in loginData.data?.loginData?.quonda?.reports!!) {
            if (id.equals(data.id.toString(), true) and data.auditorField.equals("Y", true)) {
                isAuditor = true
                break
            }
        }
        for (data in loginData.data?.loginData?.quonda?.reports!!) {
            if (id.equals(data.id.toString(), true) and data.lineField.equals("Y", true)) {
                isLine = true
                break
            }
        }
        if (!isPoSearch) {
            findViewById<View>(R.id.llStyles).visibility = View.GONE
        }
        if (!isPoStyle) {
            findViewById<View>(R.id.llStyles).visibility = View.GONE
            findViewById<TextView>(R.id.tvAqlLabel).setText(getString(R.string.majorAql1))
            findViewById<TextView>(R.id.tvMinorAqlLabel).setText(getString(R.string.minorAql1))
        }
        // This runs after the isPoStyle block, so when PO search is off the plain AQL label set
        // here replaces the major-AQL label set above.
        if (!isPoSearch) {
            findViewById<TextView>(R.id.tvAqlLabel).setText(R.string.Aql)
            findViewById<TextView>(R.id.tvAql).setText(R.string.selectAql)
        }
        // All optional rows are hidden first and then shown only for the flags set above, so
        // fields left over from an earlier report do not stay visible.
        llMajorAql?.visibility = View.GONE
        llMinorAql?.visibility = View.GONE
        llInspectionLevel?.visibility = View.GONE
        llAuditors?.visibility = View.GONE
        llLine?.visibility = View.GONE
        if (isMajorAql) {
            llMajorAql?.visibility = View.VISIBLE
        }

        // With a minor AQL row shown, the first AQL row is relabelled as major. Its selection is
        // cleared only when PO search is off, so values that came from a PO search stay.
        if (isMinorAql) {
            findViewById<TextView>(R.id.tvAqlLabel).setText(R.string.majorAql1)
            if (!isPoSearch) {
                tvAql?.contentDescription = ""
                findViewById<TextView>(R.id.tvAql).setText(R.string.selectMajorAql)
            }
            llMinorAql?.visibility = View.VISIBLE
        }
        if (isInspectionLevel) {
            llInspectionLevel?.visibility = View.VISIBLE
        }

        if (isAuditor) {
            llAuditors?.visibility = View.VISIBLE
        }

        if (isLine) {
            llLine?.visibility = View.VISIBLE
        }

        var sBrandId = tvBrand?.contentDescription?.toString().toString()
        var sVendorId = tvVendor?.contentDescription?.toString().toString()
        // The "PM" stage skips the PO fetch. Otherwise POs are loaded only when brand and vendor
        // are both chosen and the report differs from the last one applied, so choosing the same
        // report again does not fetch again.
        if (tvAuditStage?.contentDescription.toString().equals("PM", true)) {
        } else {
            if ((!(sVendorId.equals(
                    "",
                    true
                )) && !(sBrandId.equals("", true))) and !(sReportTypeOld.equals(
                    id, true
                ))
            ) {
                if (Common.isNetworkAvailable(this)) {
                    getPos(sBrandId, sVendorId, false, "")
                } else {
                    Common.showToast(
                        context,
                        getString(R.string.connected)
                    )
                }
                isPoSearch = false
            }
        }
        // Stored after the comparison above, so the next call compares against this report.
        sReportTypeOld = id
        if (!isReferenceLabel) {
            findViewById<TextView>(R.id.tvAutoPo)!!.setText(R.string.styleNos)
        }
        // Cleared first so a report with no match leaves the MMS row hidden. Only "A" or "E", in
        // any case, shows it.
        specsFeatures = ""
        for (data in loginData.data?.loginData?.quonda?.reports!!) {
            if (id.equals(data.id.toString(), true)) {
                specsFeatures = data.specsFeatures
                break
            }
        }
        if (specsFeatures.equals("A", true) or
            specsFeatures.equals("E", true)
        ) {
            findViewById<View>(R.id.llMMS).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.llMMS).visibility = View.GONE
        }
    }

    /**
     * Applies a chosen audit stage to the view and to saveData. The sizes row is visible by
     * default, and the "PM" stage hides the production, inspection and AQL rows and resets brand,
     * vendor and unit.
     */
    private fun setAuditStageDependentData(id: String, name: String) {
        tvAuditStage?.contentDescription = id
        tvAuditStage?.text = name
        saveData.stageId = id
        saveData.stage = name
        findViewById<View>(R.id.llStyle).visibility = View.GONE
        findViewById<View>(R.id.llColors).visibility = View.GONE
        findViewById<View>(R.id.llSizes).visibility = View.VISIBLE

        if (id.equals("PM", true)) {
            findViewById<View>(R.id.llStyle).visibility = View.GONE
            findViewById<View>(R.id.llColors).visibility = View.GONE
            findViewById<View>(R.id.llSizes).visibility = View.GONE
            findViewById<View>(R.id.llProduction).visibility = View.GONE
            findViewById<View>(R.id.llInspectionLevel).visibility = View.GONE
            findViewById<View>(R.id.llAql).visibility = View.GONE
            llMinorAql?.visibility = View.GONE
            resetBrandVendorAndUnit(true, true, true)
        }

        var loginData: Login = Common.getLoginData(context)
        // A stage whose code matches with ppm "Y" hands the chosen report and stage to
        // SchedulePPMActivity and closes this screen. The break stops a second launch when several
        // stages match.
        for (data in loginData.data?.loginData?.quonda?.auditStages!!) {
            if (id.equals(data.code, true) and data.ppm.equals("Y", true)) {
                val intent = Intent(context, SchedulePPMActivity::class.java)
                intent.putExtra(
                    "ReportId",
                    tvReportType?.contentDescription.toString()
                )
                intent.putExtra(
                    "ReportName",
                    tvReportType?.text.toString()
                )
                intent.putExtra("StageCode", id)
                intent.putExtra("StageName", name)
                startActivity(intent)
                finish()
                break
            }
        }
    }

    /**
     * Applies a chosen brand. It resets vendor, unit and every list below the brand, then fills
     * the brand's default AQL and inspection level.
     */
    private fun setBrandDependentData(id: String, name: String, isStyleSearch: Boolean) {
        var loginData: Login = Common.getLoginData(context)
        saveData.brandId = id
        saveData.brand = name
        tvBrand?.contentDescription = id
        tvBrand?.text = name
        resetBrandVendorAndUnit(false, true, true)
        resetPOs()
        resetStyles()
        resetColors()
        resetSizes()
        resetLines()
        resetMMS()
        for (data in loginData.data?.loginData?.brands!!) {
            if (id.equals(data.id.toString(), true)) {
                var aqlMajor = data.aqlMajor.toString()
                var aqlMinor = data.aqlMinor.toString()
                // The brand's raw AQL values are held in contentDescription for now. The loop
                // below swaps them for the matching list key when one exists.
                findViewById<View>(R.id.tvMinorAql).contentDescription = aqlMinor
                tvAql?.contentDescription = aqlMajor
                break
            }
        }
        for (data in loginData.data?.loginData?.brands!!) {
            if (id.equals(data.id.toString(), true)) {
                var inspectionLevelId = data.inspectionLevel.toString()
                tvInspectionLevel?.contentDescription = inspectionLevelId
                break
            }
        }
        // The brand's default inspection level is applied only when it matches a key in
        // alInspectionLevel. Otherwise the raw id stays in contentDescription.
        for (i in alInspectionLevel.indices) {
            var inspectionLevelId = alInspectionLevel[i].key
            if (inspectionLevelId.equals(
                    tvInspectionLevel?.contentDescription.toString(),
                    true
                )
            ) {
                setInspectionLevelDependentData(
                    alInspectionLevel[i].key.toString(),
                    alInspectionLevel[i].value
                )
                break
            }
        }

        try {
            var showingAql = tvAql?.contentDescription.toString()
            var showingMinorAql =
                findViewById<View>(R.id.tvMinorAql).contentDescription.toString()

            // AQL entries are matched by their numeric value, so "2.5" and "2.50" count as the
            // same. When several entries match, the last one wins.
            for (i in alAql) {
                var name = i.value
                var lvl = i.key.toString()
                var aqlFloat = Common.parseDecimal(name).toFloat()

                // These are parsed inside the loop, so an unparsable brand value throws on the
                // first entry. The catch then leaves the raw brand values in place.
                var majorAqlFloat = Common.parseDecimal(showingAql).toFloat()
                if (aqlFloat == majorAqlFloat) {
                    tvAql?.contentDescription = lvl
                    tvAql?.text = name
                }

                var minorAqlFloat = Common.parseDecimal(showingMinorAql).toFloat()
                if (aqlFloat == minorAqlFloat) {
                    findViewById<TextView>(R.id.tvMinorAql).text = name
                    findViewById<View>(R.id.tvMinorAql).contentDescription = lvl
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Vendors are added to alVendors without clearing it here. This relies on the vendor reset
        // above to empty it first.
        val kv = KeyValue.findByKey(id, alBrandVendors)
        if (kv != null) {
            alVendors.addAll(KeyValue.filter(lBrandVendors, kv.value))
        }

        if (Common.isNetworkAvailable(this)) {
            // Pre-production styles are fetched only for the "PM" stage and only when online. A
            // fresh fetch is treated as a new audit, not an edit.
            if (tvAuditStage?.contentDescription.toString().equals("PM", true)) {
                isEditAudit = false
                getPPStyles(id, "")
            }
        }
    }

    private val alAql = ArrayList<KeyValue>()
    private val alInspectionLevel = ArrayList<KeyValue>()
    private val alBrandVendors = ArrayList<KeyValue>()
    private val lBrandVendors = ArrayList<KeyValue>()
    private val alAuditStage = ArrayList<KeyValue>()
}
