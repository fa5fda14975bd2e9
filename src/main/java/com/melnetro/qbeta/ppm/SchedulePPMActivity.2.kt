package com.melnetro.qbeta.ppm

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Login

class SchedulePPMActivity : BaseActivity() {
    var sReportTypeOld: String = ""
    var isComma: Boolean = false
    var isPoStyle: Boolean = false
    var isAuditor: Boolean = false
    var isInspectionLevel: Boolean = false
    var isMajorAql: Boolean = false
    var isMinorAql: Boolean = false
    var endTime: String = ""
    var tvColors: TextView? = null
    var tvStyles: TextView? = null
    var tvVendorUnit: TextView? = null
    var tvAql: TextView? = null
    var tvInspectionLevel: TextView? = null
    var elSizes: ExpandableLayout? = null
    var elStyles: ExpandableLayout? = null
    var elColors: ExpandableLayout? = null
    var elSampleSize: ExpandableLayout? = null
    var elAuditType: ExpandableLayout? = null
    var elAuditStage: ExpandableLayout? = null
    var elReportType: ExpandableLayout? = null
    var elBrand: ExpandableLayout? = null
    var elVendor: ExpandableLayout? = null
    var elVendorUnit: ExpandableLayout? = null
    var elPOS: ExpandableLayout? = null
    var elProductCode: ExpandableLayout? = null
    var elProductionLine: ExpandableLayout? = null
    var strPos: String = ""
    var strProductionLine: String = ""
    private var aaPos: ArrayAdapter<String>? = null
    private var mactvPos: MultiAutoCompleteTextView? = null
    private var alAllPos: ArrayList<KeyValue> = ArrayList()
    private var sAllPos: ArrayList<String> = ArrayList()
    var lTime = 0L
    var sampleSizeTime: Int = 0
    var isLine: Boolean = false
    var isPoSearch: Boolean = false

    var alAuditors: ArrayList<KeyValue> = ArrayList()
    private val alBrands: ArrayList<KeyValue> = ArrayList()
    private val alAql: ArrayList<KeyValue> = ArrayList()
    private val alInspectionLevel: ArrayList<KeyValue> = ArrayList()
    private val lBrandVendors: ArrayList<KeyValue> = ArrayList()
    private val alBrandVendors: ArrayList<KeyValue> = ArrayList()
    private val alAuditStages: ArrayList<KeyValue> = ArrayList()
    private val alReportStages: ArrayList<KeyValue> = ArrayList()
    private val alReportTypes: ArrayList<KeyValue> = ArrayList()

    var rvStylesAdapter: RVCheckBoxes? = null
    var rvSizesAdapter: RVCheckBoxes? = null
    var rvColorsAdapter: RVCheckBoxes? = null
    var isEditAudit = false

    var isVendorUnitClick = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_schedule_ppmactivity)
        // finish() only schedules the close, so init and the data setup below still run when
        // offline.
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(context, getString(R.string.connected))
            finish()
        }
        init()
        invalidateOptionsMenu()
        setAvailableData(Common.getLoginData(context))
        eventCall()
        setMacTv()
        // An edit launch needs a non-null "AuditCode" extra; its absence throws on the non-null
        // assertion.
        if (intent.hasExtra("Edit")) {
            isEditAudit = true
            getEditData(intent.getStringExtra("AuditCode")!!)
        }
        // Intent presets run after the edit load and the single-brand default in setAvailableData,
        // so a brand, vendor or report passed in the intent replaces those values.
        setPoData()
        setReportData()
    }

    private fun setReportData() {
        val intent: Intent? = getIntent()
        if (intent != null && intent.hasExtra("ReportId") && intent.hasExtra("ReportName")) {
            setReportDependentData(intent.getStringExtra("ReportId")!!, intent.getStringExtra("ReportName")!!)
        }
    }

    /**
     * Brand extras apply only when both id and name are present; the same holds for the vendor
     * pair, which also needs "StyleId" and a non-null "Style".
     */
    private fun setPoData() {
        val intent: Intent? = getIntent()
        if (intent != null) {
            if (intent.hasExtra("BrandId") && intent.hasExtra("Brand")) {
                isPoStyle = false
                isPoSearch = true
                setBrandDependentData(intent.getStringExtra("BrandId")!!, intent.getStringExtra("Brand")!!)
            }
            // Runs for every intent, so it logs "null : null" when no brand extras are present.
            Log.e("brandIdName", intent.getStringExtra("BrandId") + " : " + intent.getStringExtra("Brand"))
            if (intent.hasExtra("Vendor") && intent.hasExtra("VendorId")) {
                setVendorDependentData(intent.getStringExtra("VendorId")!!, intent.getStringExtra("Vendor")!!)
                // The PO list is reset to just the style from the intent, so only that entry is
                // offered and preselected.
                alAllPos.clear()
                sAllPos.clear()
                alAllPos.add(KeyValue(intent.getStringExtra("StyleId"), intent.getStringExtra("Style")!!))
                sAllPos.add(intent.getStringExtra("Style")!!)
                // A new adapter is built because sAllPos was just replaced.
                aaPos = ArrayAdapter(this, R.layout.multi_auto_complete_text_model, R.id.tvItem, sAllPos)
                mactvPos!!.setAdapter(aaPos)
                // strPos holds the style id, while the field shows the style name followed by a
                // comma so the next token can be typed.
                strPos = intent.getStringExtra("StyleId")!!
                mactvPos!!.setText(intent.getStringExtra("Style") + ",")
            }
        }
    }
    /**
     * Fills the picker lists from the cached login data; every nested list must be non-null or the
     * non-null assertions throw.
     */
    private fun setAvailableData(loginData: Login) {
        for (data in loginData.data!!.loginData!!.auditors!!) {
            alAuditors.add(KeyValue(data.id.toString(), data.name))
        }

        for (data in loginData.data!!.loginData!!.quonda!!.reports!!) {
            alReportTypes.add(KeyValue(data.id.toString(), data.name))
            alReportStages.add(KeyValue(data.id.toString(), data.stages))
        }
        // Only report types are sorted, so alReportStages keeps the order of the login data and is
        // not aligned by index with alReportTypes.
        alReportTypes.sort()

        // These sorted copies are never read; stages and brands below keep the login order.
        var sortedAuditStages = loginData.data!!.loginData!!.quonda!!.auditStages!!.sortedBy { it.name }

        var sortedAuditBrands = loginData.data!!.loginData!!.brands!!.sortedBy { it.name }

        for (data in loginData.data!!.loginData!!.quonda!!.auditStages!!) {
            alAuditStages.add(KeyValue(data.code, data.name))
        }

        for (data in loginData.data!!.loginData!!.brands!!) {
            alBrands.add(KeyValue(data.id.toString(), data.name))
            alBrandVendors.add(KeyValue(data.id.toString(), data.vendors!!))
        }

        // Preselects the logged-in user's auditor, with a case-insensitive id match; the id is
        // also kept in contentDescription on both views. If no auditor matches, the field is left
        // as it is.
        for (i in alAuditors.indices) {
            if (alAuditors[i].key.equals(loginData.data!!.loginData!!.user!!.auditorId.toString(), true)) {
                findViewById<TextView>(R.id.tvAuditor).text = alAuditors[i].value
                findViewById<View>(R.id.cvAuditor).contentDescription = alAuditors[i].key
                findViewById<View>(R.id.tvAuditor).contentDescription = alAuditors[i].key
                break
            }
        }

        for (data in loginData.data!!.loginData!!.vendors!!) {
            lBrandVendors.add(KeyValue(data.id.toString(), data.name))
        }

        // A single brand is chosen automatically; with none or several, the user picks one.
        if (alBrands.size == 1) setBrandDependentData(alBrands[0].key.toString(), alBrands[0].value)

        for (data in loginData.data!!.loginData!!.quonda!!.aqlStandards!!) {
            // name is converted with toString(), so a null name becomes the text "null".
            alAql.add(KeyValue(data.id.toString(), data.name.toString()))
        }

        for (data in loginData.data!!.loginData!!.quonda!!.inspectionLevels!!) {
            alInspectionLevel.add(KeyValue(data.id.toString(), data.name))
        }
    }


}
