/*
 * Builds and submits an audit schedule form. Each pick is made in SearchableListActivity and comes
 * back through onActivityResult, keyed by the request codes. A chosen value is kept on its
 * TextView: the id in contentDescription and the name in text. Each set…DependentData method
 * clears the fields that depend on it and may start server calls through post. The picked POs or
 * styles feed line items, which build three chained check lists (items, colours, sizes) through
 * fillList. scheduleAudit validates the form in a fixed order and posts it, and on success the
 * reply handler calls getAuditData, which stores the audit and returns to MainActivity.
 */
package com.melnetro.qbeta

import android.app.DatePickerDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.ContentValues
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.LineItems
import com.melnetro.qbeta.models.NameAndId
import com.melnetro.qbeta.ppm.SchedulePPMActivity
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject

/**
 * Schedules a Quonda audit for a report whose scheduleFlow is "PoStyle": the vendor's POs are
 * picked first (quonda/vendor-pos.php), then the styles, colours and sizes of their line items
 * (quonda/po-styles.php). With the "Edit" and "AuditCode" extras the stored schedule is loaded
 * (quonda/audit-schedule.php) and sent back to quonda/re-schedule-audit.php.
 * ScheduleStylePoActivity is the same screen with styles first and POs second.
 */
open class ScheduleAuditActivity : BaseActivity() {

    /**
     * Request codes for SearchableListActivity; onActivityResult sends each one to its setter.
     */
    private val SELECT_VENDOR = 22222
    private val SELECT_VENDOR_UNIT = 1240
    private val SELECT_LINES = 1111
    private val SELECT_BRAND = 33333
    private val SELECT_REPORT_TYPE = 44444
    private val SELECT_AUDIT_STAGE = 55555
    private val SELECT_AQL = 1236
    private val SELECT_INSPECTION_LEVEL = 1237
    private val SELECT_MINOR_AQL = 1238
    private val SELECT_AUDITOR = 1239

    /** true: POs in the text box, styles in the check list; false: the other way round. */
    protected open val isPoStyle = true

    /** The audit being re-scheduled; "" for a new schedule. */
    var auditCode: String = ""
    var btnSchedule: Button? = null

    private lateinit var tvReportType: TextView
    private lateinit var tvAuditStage: TextView
    private lateinit var tvBrand: TextView
    private lateinit var tvVendor: TextView
    private lateinit var tvVendorUnit: TextView
    private lateinit var tvProductionLine: TextView
    private lateinit var tvInspectionLevel: TextView
    private lateinit var tvAql: TextView
    private lateinit var tvMinorAql: TextView
    private lateinit var tvAuditor: TextView
    private lateinit var tvAuditDate: TextView
    private lateinit var tvStartTime: TextView
    private lateinit var mactvPos: MultiAutoCompleteTextView
    private lateinit var etProductionLine: EditText
    private lateinit var llVendorUnit: LinearLayout
    private lateinit var llProduction: LinearLayout
    private lateinit var llProductionLine: LinearLayout
    private lateinit var llInspectionLevel: LinearLayout
    private lateinit var llAql: LinearLayout
    private lateinit var llMinorAql: LinearLayout
    private lateinit var llAuditors: LinearLayout
    private lateinit var rvItems: RecyclerView
    private lateinit var rvColors: RecyclerView
    private lateinit var rvSizes: RecyclerView
    private lateinit var cbItemsAll: CheckBox
    private lateinit var cbColorsAll: CheckBox
    private lateinit var cbSizesAll: CheckBox

    private val alReportTypes = ArrayList<KeyValue>()
    /**
     * Report id to its comma-separated list of allowed stage codes.
     */
    private val alReportStages = ArrayList<KeyValue>()
    /**
     * Every audit stage, keyed by stage code; alAuditStage below holds only the stages the current
     * report allows.
     */
    private val alAuditStages = ArrayList<KeyValue>()
    private val alAuditStage = ArrayList<KeyValue>()
    private val alBrands = ArrayList<KeyValue>()
    /**
     * Brand id to the brand's vendor list; with lBrandVendors, which holds every vendor, it gives
     * alVendors for the chosen brand.
     */
    private val alBrandVendors = ArrayList<KeyValue>()
    private val lBrandVendors = ArrayList<KeyValue>()
    private val alVendors = ArrayList<KeyValue>()
    private val alUnit = ArrayList<KeyValue>()
    private val alLines = ArrayList<KeyValue>()
    private val alAql = ArrayList<KeyValue>()
    private val alInspectionLevel = ArrayList<KeyValue>()
    private val alAuditors = ArrayList<KeyValue>()

    /** Suggestions of the text box (POs, or styles) and the ids of the entries picked there. */
    private var alAllPos = ArrayList<KeyValue>()
    /**
     * Comma-separated ids of the picked POs or styles, as readPos builds them; "" when nothing is
     * picked.
     */
    private var strPos = ""

    /** Line items of the picked POs (or styles) and the three check lists built from them. */
    private var lineItems: List<LineItems> = ArrayList()
    private val alItems = ArrayList<KeyValue>()
    private val alColors = ArrayList<KeyValue>()
    private val alSizes = ArrayList<KeyValue>()
    private val checkedItems = ArrayList<String>()
    private val checkedColors = ArrayList<String>()
    private val checkedSizes = ArrayList<String>()

    /**
     * Id of the chosen line, or "0_" while a new line is being typed, completed as "0_" plus the
     * typed name at submit; "" when none is chosen.
     */
    private var strProductionLine = ""
    /**
     * Line id from a stored schedule, held until the vendor's lines arrive, then applied once and
     * cleared.
     */
    private var sEditLine = ""
    /**
     * Filled only from a stored schedule and sent back unchanged.
     */
    private var endTime = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_schedule_audit)
        // All choices depend on server calls, so the screen closes at once when offline.
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(context, getString(R.string.connected))
            finish()
            return
        }
        init()
        setAvailableData()
        if (intent.hasExtra("ReportId") && intent.hasExtra("ReportName")) {
            setReportDependentData(intent.getStringExtra("ReportId")!!, intent.getStringExtra("ReportName")!!)
        }
        // Runs after the report is set, so the brand, vendor and PO extras apply on top of it.
        setIntentData()
        if (intent.hasExtra("Edit") && intent.hasExtra("AuditCode")) {
            auditCode = intent.getStringExtra("AuditCode") ?: ""
            // Runs last; the stored schedule arrives later and then replaces whatever the extras
            // had set.
            getEditData(auditCode)
        }
    }

    /**
     * Brand, vendor and PO (or style) handed over by the PO/style search.
     */
    private fun setIntentData() {
        if (intent.hasExtra("BrandId") && intent.hasExtra("Brand")) {
            setBrandDependentData(intent.getStringExtra("BrandId")!!, intent.getStringExtra("Brand")!!)
        }
        if (intent.hasExtra("VendorId") && intent.hasExtra("Vendor")) {
            setVendorDependentData(intent.getStringExtra("VendorId")!!, intent.getStringExtra("Vendor")!!)
        }
        // The extra names depend on the flow: PoId and Po when POs come first, StyleId and Style
        // otherwise.
        val id = intent.getStringExtra(if (isPoStyle) "PoId" else "StyleId")
        val name = intent.getStringExtra(if (isPoStyle) "Po" else "Style")
        if (!id.isNullOrEmpty() && !name.isNullOrEmpty()) {
            // Set after brand and vendor because both of those clear the text box. The entry is
            // added to the suggestions so readPos can match it, and the trailing comma matches how
            // CommaTokenizer ends a picked entry.
            alAllPos.add(KeyValue(id, name))
            setMacAdapter()
            mactvPos.setText("$name,")
            strPos = id
            // Line items are loaded only when both brand and vendor are known.
            if (tvBrand.contentDescription.toString() != "" && tvVendor.contentDescription.toString() != "") {
                getLineItems()
            }
        }
    }

    private fun setAvailableData() {
        // Every !! here throws if the matching part of the login data is missing.
        val loginData = Common.getLoginData(context).data!!.loginData!!
        for (data in loginData.auditors!!) {
            alAuditors.add(KeyValue(data.id.toString(), data.name))
        }
        for (data in loginData.quonda!!.reports!!) {
            alReportTypes.add(KeyValue(data.id.toString(), data.name))
            alReportStages.add(KeyValue(data.id.toString(), data.stages))
        }
        // Sorted by KeyValue's own ordering.
        alReportTypes.sort()
        for (data in loginData.quonda!!.auditStages!!.sortedWith(ScheduleAuditSetAvailableDataComparator1<NameAndId>())) {
            alAuditStages.add(KeyValue(data.code, data.name))
        }
        for (data in loginData.brands!!.sortedWith(ScheduleAuditSetAvailableDataComparator2<NameAndId>())) {
            alBrands.add(KeyValue(data.id.toString(), data.name))
            alBrandVendors.add(KeyValue(data.id.toString(), data.vendors ?: ""))
        }
        for (data in loginData.vendors!!) {
            lBrandVendors.add(KeyValue(data.id.toString(), data.name))
        }
        for (data in loginData.quonda!!.aqlStandards!!) {
            alAql.add(KeyValue(data.id.toString(), data.name))
        }
        for (data in loginData.quonda!!.inspectionLevels!!) {
            alInspectionLevel.add(KeyValue(data.id.toString(), data.name))
        }
        // The logged-in auditor is preselected.
        KeyValue.findByKey(loginData.user?.auditorId.toString(), alAuditors)?.let {
            setAuditorData(it.key!!, it.value)
        }
        // With a single brand, it is chosen at once along with its vendors and AQLs.
        if (alBrands.size == 1) {
            setBrandDependentData(alBrands[0].key!!, alBrands[0].value)
        }
    }

    private fun init() {
        btnSchedule = findViewById(R.id.btnSchedule)
        tvReportType = findViewById(R.id.tvReportType)
        tvAuditStage = findViewById(R.id.tvAuditStage)
        tvBrand = findViewById(R.id.tvBrand)
        tvVendor = findViewById(R.id.tvVendor)
        tvVendorUnit = findViewById(R.id.tvVendorUnit)
        tvProductionLine = findViewById(R.id.tvProductionLine)
        tvInspectionLevel = findViewById(R.id.tvInspectionLevel)
        tvAql = findViewById(R.id.tvAql)
        tvMinorAql = findViewById(R.id.tvMinorAql)
        tvAuditor = findViewById(R.id.tvAuditor)
        tvAuditDate = findViewById(R.id.tvAuditDate)
        tvStartTime = findViewById(R.id.tvStartTime)
        mactvPos = findViewById(R.id.mactvPos)
        etProductionLine = findViewById(R.id.etProductionLine)
        llVendorUnit = findViewById(R.id.llVendorUnit)
        llProduction = findViewById(R.id.llProduction)
        llProductionLine = findViewById(R.id.llProductionLine)
        llInspectionLevel = findViewById(R.id.llInspectionLevel)
        llAql = findViewById(R.id.llAql)
        llMinorAql = findViewById(R.id.llMinorAql)
        llAuditors = findViewById(R.id.llAuditors)
        rvItems = findViewById(R.id.rvItems)
        rvColors = findViewById(R.id.rvColors)
        rvSizes = findViewById(R.id.rvSizes)
        cbItemsAll = findViewById(R.id.cbItemsAll)
        cbColorsAll = findViewById(R.id.cbColorsAll)
        cbSizesAll = findViewById(R.id.cbSizesAll)

        // The two labels swap with the flow, so the text box and the first check list name the
        // right kind.
        findViewById<TextView>(R.id.tvPosLabel).text = getString(if (isPoStyle) R.string.POs else R.string.styles)
        findViewById<TextView>(R.id.tvItemsLabel).text = getString(if (isPoStyle) R.string.styles else R.string.POs)
        for (rv in arrayOf(rvItems, rvColors, rvSizes)) {
            rv.layoutManager = LinearLayoutManager(this)
            // Nested scrolling is off so the lists scroll together with the page instead of inside
            // it.
            rv.isNestedScrollingEnabled = false
        }

        findViewById<View>(R.id.cvReportType).setOnClickListener {
            gotoSelectionScreen(alReportTypes, tvReportType, getString(R.string.selectReportType), SELECT_REPORT_TYPE)
        }
        findViewById<View>(R.id.cvAuditStage).setOnClickListener {
            // Each card checks the field it depends on first and shows a toast instead of opening
            // the list.
            if (isEmpty(tvReportType)) Common.showToast(context, getString(R.string.selectReportTypeFirst))
            else gotoSelectionScreen(alAuditStage, tvAuditStage, getString(R.string.selectInspectionStage), SELECT_AUDIT_STAGE)
        }
        findViewById<View>(R.id.cvBrand).setOnClickListener {
            if (isEmpty(tvReportType)) Common.showToast(context, getString(R.string.selectReportTypeFirst))
            else gotoSelectionScreen(alBrands, tvBrand, getString(R.string.selectBrand), SELECT_BRAND)
        }
        findViewById<View>(R.id.cvVendor).setOnClickListener {
            if (isEmpty(tvBrand)) Common.showToast(context, getString(R.string.selectBrandFirst))
            else gotoSelectionScreen(alVendors, tvVendor, getString(R.string.selectVendor), SELECT_VENDOR)
        }
        findViewById<View>(R.id.cvVendorUnit).setOnClickListener {
            if (isEmpty(tvVendor)) Common.showToast(context, getString(R.string.selectVendorFirst))
            else gotoSelectionScreen(alUnit, tvVendorUnit, getString(R.string.selectVendorUnit), SELECT_VENDOR_UNIT)
        }
        findViewById<View>(R.id.cvProductionLine).setOnClickListener {
            if (isEmpty(tvVendor)) Common.showToast(context, getString(R.string.selectVendorFirst))
            else gotoSelectionScreen(alLines, tvProductionLine, getString(R.string.selectProductionLine), SELECT_LINES)
        }
        findViewById<View>(R.id.cvInspectionLevel).setOnClickListener {
            if (isEmpty(tvBrand)) Common.showToast(context, getString(R.string.selectBrandFirst))
            else gotoSelectionScreen(alInspectionLevel, tvInspectionLevel, getString(R.string.selectInspectionLevel), SELECT_INSPECTION_LEVEL)
        }
        findViewById<View>(R.id.cvAql).setOnClickListener {
            if (isEmpty(tvBrand)) Common.showToast(context, getString(R.string.selectBrandFirst))
            else gotoSelectionScreen(alAql, tvAql, getString(R.string.selectMajorAql), SELECT_AQL)
        }
        findViewById<View>(R.id.cvMinorAql).setOnClickListener {
            if (isEmpty(tvBrand)) Common.showToast(context, getString(R.string.selectBrandFirst))
            else gotoSelectionScreen(alAql, tvMinorAql, getString(R.string.selectMinorAql), SELECT_MINOR_AQL)
        }
        findViewById<View>(R.id.cvAuditor).setOnClickListener {
            gotoSelectionScreen(alAuditors, tvAuditor, getString(R.string.selectInspector), SELECT_AUDITOR)
        }
        findViewById<View>(R.id.cvAuditDate).setOnClickListener { onAuditDateClick() }
        findViewById<View>(R.id.cvStartTime).setOnClickListener { onStartTimeClick() }

        // A tick on an "all" box refills the checked keys, redraws the list and rebuilds the lists
        // that follow it; colours rebuild sizes in turn.
        cbItemsAll.setOnClickListener { selectAll(cbItemsAll, alItems, checkedItems); rvItems.adapter?.notifyDataSetChanged(); setColorsData() }
        cbColorsAll.setOnClickListener { selectAll(cbColorsAll, alColors, checkedColors); rvColors.adapter?.notifyDataSetChanged(); setSizesData() }
        cbSizesAll.setOnClickListener { selectAll(cbSizesAll, alSizes, checkedSizes); rvSizes.adapter?.notifyDataSetChanged() }

        // Suggestions appear after one typed character, and entries are separated by commas.
        mactvPos.threshold = 1
        mactvPos.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
        mactvPos.onItemClickListener = AdapterView.OnItemClickListener { _, _, _, _ ->
            strPos = readPos()
            val keyboard = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            keyboard.hideSoftInputFromWindow(mactvPos.windowToken, 0)
            if (!Common.isNetworkAvailable(this)) {
                Common.showToast(context, getString(R.string.connected))
            } else if (isEmpty(tvVendor)) {
                Common.showToast(context, getString(R.string.selectVendorFirst))
            } else {
                getLineItems()
            }
        }

        val calendar = Calendar.getInstance()
        // Calendar months start at 0, hence the +1; for example the third month gives "03" and the
        // date reads year-03-day.
        tvAuditDate.text = "${calendar[Calendar.YEAR]}-${convertString(calendar[Calendar.MONTH] + 1)}-${convertString(calendar[Calendar.DAY_OF_MONTH])}"
        // 24-hour HH:mm, e.g. 9:05 in the morning gives "09:05".
        tvStartTime.text = "${convertString(calendar[Calendar.HOUR_OF_DAY])}:${convertString(calendar[Calendar.MINUTE])}"

        btnSchedule?.setOnClickListener { scheduleAudit() }
    }

    /**
     * An id of "" or "0" counts as not chosen.
     */
    private fun isEmpty(tv: TextView): Boolean {
        val id = tv.contentDescription?.toString() ?: ""
        return id == "" || id == "0"
    }

    /**
     * Pads to two digits: 7 gives "07" and 12 stays "12".
     */
    private fun convertString(input: Int): String = if (input < 10) "0$input" else "$input"

    private fun gotoSelectionScreen(data: ArrayList<KeyValue>, tv: TextView, name: String, selector: Int) {
        val intent = Intent(applicationContext, SearchableListActivity::class.java)
        intent.putParcelableArrayListExtra("List", data)
        // Passes the current id so the list can mark the current choice.
        intent.putExtra("Selected", tv.contentDescription?.toString() ?: "")
        intent.putExtra("name", name)
        startActivityForResult(intent, selector)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || data == null) return
        // A missing extra becomes the text "null" through toString.
        val id = data.getStringExtra("Key").toString()
        val name = data.getStringExtra("Value").toString()
        when (requestCode) {
            SELECT_REPORT_TYPE -> setReportDependentData(id, name)
            SELECT_AUDIT_STAGE -> setAuditStageData(id, name)
            SELECT_BRAND -> setBrandDependentData(id, name)
            SELECT_VENDOR -> setVendorDependentData(id, name)
            SELECT_VENDOR_UNIT -> setVendorUnitDependentData(id, name)
            SELECT_LINES -> setLineDependentData(id, name)
            SELECT_INSPECTION_LEVEL -> setText(tvInspectionLevel, id, name)
            SELECT_AQL -> setText(tvAql, id, name)
            SELECT_MINOR_AQL -> setText(tvMinorAql, id, name)
            SELECT_AUDITOR -> setAuditorData(id, name)
        }
    }

    private fun setText(tv: TextView, id: String, name: String) {
        tv.contentDescription = id
        tv.text = name
    }

    private fun setAuditorData(id: String, name: String) {
        setText(tvAuditor, id, name)
        // The auditor id is also kept on the card itself.
        findViewById<View>(R.id.cvAuditor).contentDescription = id
    }

    /**
     * The report decides which optional rows (AQLs, inspection level, auditor, line) are shown
     * and which audit stages may be picked; the first allowed stage is preselected, unless it is a
     * PPM stage among others.
     */
    private fun setReportDependentData(id: String, name: String) {
        setText(tvReportType, id, name)
        val report = Common.getLoginData(context).data?.loginData?.quonda?.reports?.firstOrNull { it.id.toString() == id }
        // A row is shown only when its report flag is "Y" in any case; an unknown report hides all
        // five rows.
        llAql.visibility = if ("Y".equals(report?.majorAqlLevel, true)) View.VISIBLE else View.GONE
        llMinorAql.visibility = if ("Y".equals(report?.minorAqlLevel, true)) View.VISIBLE else View.GONE
        llInspectionLevel.visibility = if ("Y".equals(report?.inspectionLevel, true)) View.VISIBLE else View.GONE
        llAuditors.visibility = if ("Y".equals(report?.auditorField, true)) View.VISIBLE else View.GONE
        llProduction.visibility = if ("Y".equals(report?.lineField, true)) View.VISIBLE else View.GONE

        // An empty stage list on the report allows every audit stage.
        alAuditStage.clear()
        val stages = KeyValue.findByKey(id, alReportStages)?.value ?: ""
        if (stages == "") {
            alAuditStage.addAll(alAuditStages)
        } else {
            // For example stages "2, 5" give codes "2" and "5" after trim; codes not among the
            // known stages are skipped.
            for (code in stages.split(",")) {
                KeyValue.findByKey(code.trim(), alAuditStages)?.let { alAuditStage.add(it) }
            }
        }
        // The stage is cleared first, so a stage from another report never stays chosen.
        setText(tvAuditStage, "", getString(R.string.selectInspectionStage))
        // && binds tighter than ||. A single allowed stage is always chosen, even a PPM stage,
        // which then leaves for SchedulePPMActivity. With several stages the first is chosen only
        // when it is not PPM.
        if (alAuditStage.size == 1 || alAuditStage.isNotEmpty() && !isPpmStage(alAuditStage[0].key)) setAuditStageData(alAuditStage[0].key!!, alAuditStage[0].value)
        if (intent.hasExtra("StageCode")) {
            // The StageCode extra sets the stage text directly, so it never leads to the PPM
            // screen.
            KeyValue.findByKey(intent.getStringExtra("StageCode"), alAuditStage)?.let { setText(tvAuditStage, it.key!!, it.value) }
        }
    }

    /** A stage with ppm "Y" hands the report and stage to SchedulePPMActivity, as ScheduleLineActivity does. */
    private fun setAuditStageData(id: String, name: String) {
        setText(tvAuditStage, id, name)
        if (isPpmStage(id)) {
            startActivity(Intent(context, SchedulePPMActivity::class.java).putExtra("ReportId", tvReportType.contentDescription.toString())
                .putExtra("ReportName", tvReportType.text.toString()).putExtra("StageCode", id).putExtra("StageName", name))
            // This screen is closed, so back does not return to it.
            finish()
        }
    }

    private fun isPpmStage(id: String?) =
        Common.getLoginData(context).data?.loginData?.quonda?.auditStages?.any { it.code.equals(id, true) && it.ppm.equals("Y", true) } == true

    /**
     * A brand brings its vendors and its saved inspection level and AQLs. In the style-first flow
     * the brand's styles are loaded for the text box.
     */
    private fun setBrandDependentData(id: String, name: String) {
        setText(tvBrand, id, name)
        // A new brand clears the vendor, units, lines and the picked POs or styles, since all of
        // them depend on it.
        setText(tvVendor, "", getString(R.string.selectVendor))
        alVendors.clear()
        KeyValue.findByKey(id, alBrandVendors)?.let { alVendors.addAll(KeyValue.filter(lBrandVendors, it.value)) }
        resetUnitAndLines()
        resetPos()

        val brand = Common.getLoginData(context).data?.loginData?.brands?.firstOrNull { it.id.toString() == id }
        setText(tvInspectionLevel, "", getString(R.string.selectInspectionLevel))
        // Uses the brand's saved inspection level when that id is in the list.
        KeyValue.findByKey(brand?.inspectionLevel, alInspectionLevel)?.let { setText(tvInspectionLevel, it.key!!, it.value) }
        setText(tvAql, "", getString(R.string.selectMajorAql))
        setText(tvMinorAql, "", getString(R.string.selectMinorAql))
        for (aql in alAql) {
            // AQLs are compared as numbers through Common.parseDecimal rather than as text.
            val value = Common.parseDecimal(aql.value)
            brand?.aqlMajor?.let { if (value == Common.parseDecimal(it)) setText(tvAql, aql.key!!, aql.value) }
            brand?.aqlMinor?.let { if (value == Common.parseDecimal(it)) setText(tvMinorAql, aql.key!!, aql.value) }
        }
        if (!isPoStyle) {
            // In the style-first flow the brand's styles fill the suggestions, with no PO filter.
            getPos(APIParams.brand_styles, APIParams.ppStyleParams(id, ""))
        }
    }

    /**
     * A vendor brings its units; without units the production lines are loaded for unit "0". In
     * the PO-first flow the vendor's POs are loaded for the text box.
     */
    private fun setVendorDependentData(id: String, name: String) {
        setText(tvVendor, id, name)
        resetUnitAndLines()
        for (vendor in Common.getLoginData(context).data!!.loginData!!.vendors!!) {
            if (vendor.id.toString() == id) {
                vendor.units?.forEach { alUnit.add(KeyValue(it.id.toString(), it.name)) }
                break
            }
        }
        if (alUnit.isEmpty()) {
            llVendorUnit.visibility = View.GONE
            // Without units the lines are loaded for unit "0" and the unit row stays hidden, so
            // scheduleAudit does not ask for a unit.
            getLines(id, "0")
        } else {
            llVendorUnit.visibility = View.VISIBLE
        }
        if (isPoStyle) {
            resetPos()
            // In the PO-first flow a vendor change clears the picks and loads that vendor's POs.
            getPos(APIParams.vendor_pos, APIParams.posParams(tvBrand.contentDescription.toString(), id, tvReportType.contentDescription.toString(), ""))
        } else if (strPos != "") {
            // In the style-first flow the picked styles stay, and their line items are loaded
            // again for the new vendor.
            getLineItems()
        }
    }

    private fun setVendorUnitDependentData(id: String, name: String) {
        setText(tvVendorUnit, id, name)
        getLines(tvVendor.contentDescription.toString(), id)
    }

    /** Line "-1" is a new line typed by the user; it is sent as "0_" plus the typed name. */
    private fun setLineDependentData(id: String, name: String) {
        setText(tvProductionLine, id, name)
        strProductionLine = id
        etProductionLine.setText("")
        llProductionLine.visibility = if (id == "-1") View.VISIBLE else View.GONE
        if (id == "-1") {
            // "0_" only marks that a name is needed; scheduleAudit appends the typed text, e.g.
            // "L7" gives "0_L7".
            strProductionLine = "0_"
            etProductionLine.requestFocus()
        }
    }

    private fun resetUnitAndLines() {
        alUnit.clear()
        setText(tvVendorUnit, "", getString(R.string.selectVendorUnit))
        llVendorUnit.visibility = View.GONE
        alLines.clear()
        setText(tvProductionLine, "", getString(R.string.selectProductionLine))
        strProductionLine = ""
        etProductionLine.setText("")
        llProductionLine.visibility = View.GONE
    }

    private fun resetPos() {
        alAllPos.clear()
        setMacAdapter()
        mactvPos.setText("")
        strPos = ""
        // Clearing the line items and checks and then calling setItemsData empties all three check
        // lists.
        lineItems = ArrayList()
        checkedItems.clear()
        checkedColors.clear()
        checkedSizes.clear()
        setItemsData()
    }

    private fun setMacAdapter() {
        mactvPos.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, alAllPos.map { it.value }))
    }

    /** Ids of the entries in the text box that match a suggestion, as "1,2". */
    private fun readPos(): String {
        // For example "PO1, PO2,X," with suggestions PO1 (11) and PO2 (12) gives "11,12"; X
        // matches nothing and is dropped, and a repeated entry appears once.
        val names = mactvPos.text.toString().split(",").map { it.trim() }.filter { it != "" }
        return alAllPos.filter { names.contains(it.value.trim()) }.map { it.key }.distinct().joinToString(",")
    }

    /**
     * Posts a request and hands a 200 reply to onOk on the UI thread; any other status shows the
     * server's message. The progress box is closed on every path.
     */
    private fun post(script: String, params: ContentValues, onOk: (KeyValue) -> Unit) {
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Allows up to 100 s to connect and 300 s to read.
        val client = OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(300, TimeUnit.SECONDS).build()
        client.newCall(API.POST(applicationContext, script, params)!!).enqueue(object : Callback {
            // A network failure only closes the progress box and logs; the user sees no message.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { dismiss(progressBox) }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // Callbacks run on an OkHttp thread, so the body is read here and the views are
                // touched only inside runOnUiThread.
                val sResponse = response.body?.string()
                Log.e("response", "$script : $sResponse")
                runOnUiThread {
                    try {
                        // A null or unreadable body fails inside this try, so onOk is not called
                        // and the box is still closed.
                        val kv = Gson().fromJson(sResponse, KeyValue::class.java)
                        // The logout field of every reply is copied to Common.LOGOUT.
                        Common.LOGOUT = kv.logout
                        if (kv.status == 200) onOk(kv) else Common.showToast(context, kv.message)
                    } catch (e: Exception) {
                        Log.e("Exception --$script", e.toString())
                        e.printStackTrace()
                    }
                    dismiss(progressBox)
                }
            }
        })
    }

    private fun dismiss(progressBox: ProgressBox) {
        try {
            // Errors from closing a box that is not showing are only printed.
            progressBox.dialog.hide()
            progressBox.dialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Suggestions for the text box: the vendor's POs, or the brand's styles. */
    private fun getPos(script: String, params: ContentValues) {
        post(script, params) { kv ->
            val list = if (isPoStyle) kv.data?.vendorData?.pos else kv.data?.stylesData?.styles
            alAllPos.clear()
            list?.forEach { alAllPos.add(KeyValue(it.id.toString(), it.name)) }
            setMacAdapter()
        }
    }

    /** Line items of the picked POs (po-styles.php) or of the picked styles (vendor-pos.php). */
    private fun getLineItems() {
        val brand = tvBrand.contentDescription.toString()
        val vendor = tvVendor.contentDescription.toString()
        val reportType = tvReportType.contentDescription.toString()
        val script = if (isPoStyle) APIParams.po_styles else APIParams.vendor_pos
        // PO-first asks po-styles.php with the picked POs; style-first asks vendor-pos.php with
        // the picked styles.
        val params = if (isPoStyle) APIParams.styleParams(brand, vendor, reportType, "", "", strPos, true)
        else APIParams.posParams(brand, vendor, reportType, strPos)
        post(script, params) { kv ->
            lineItems = kv.data?.posData?.lineItems ?: ArrayList()
            checkedItems.clear()
            checkedColors.clear()
            checkedSizes.clear()
            setItemsData()
        }
    }

    private fun getLines(vendor: String, unit: String) {
        post(APIParams.vendor_lines, APIParams.lineParams(vendor, unit)) { kv ->
            alLines.clear()
            // The "-1" entry is always first so a new line can be typed even when the vendor has
            // no lines.
            alLines.add(KeyValue("-1", getString(R.string.enterNewLine)))
            kv.data?.vendorData?.lines?.forEach { alLines.add(KeyValue(it.id.toString(), it.name)) }
            // Applies a stored line once when lines arrive; it is cleared so later loads do not
            // choose it again.
            KeyValue.findByKey(sEditLine, alLines)?.let { setLineDependentData(it.key!!, it.value) }
            sEditLine = ""
        }
    }

    /**
     * Key of a line item's first check list: its style id when POs come first, its PO id
     * otherwise.
     */
    private fun itemKey(li: LineItems): String = if (isPoStyle) li.styleId.toString() else li.poId.toString()

    /** Styles (or POs) of the loaded line items; colours and sizes follow the checked ones. */
    private fun setItemsData() {
        alItems.clear()
        for (li in lineItems) {
            alItems.add(KeyValue(itemKey(li), (if (isPoStyle) li.styleNo else li.poNo) ?: ""))
        }
        // The onChange lambda rebuilds colours whenever an item is ticked, and the call after it
        // rebuilds them now.
        fillList(alItems, checkedItems, cbItemsAll, rvItems) { setColorsData() }
        setColorsData()
    }

    private fun setColorsData() {
        alColors.clear()
        for (li in lineItems) {
            // Only colours of checked items are listed. For example, with item A ticked, A/red and
            // B/blue give only red.
            if (checkedItems.contains(itemKey(li))) alColors.add(KeyValue(li.colorId.toString(), li.colorName ?: ""))
        }
        fillList(alColors, checkedColors, cbColorsAll, rvColors) { setSizesData() }
        setSizesData()
    }

    private fun setSizesData() {
        alSizes.clear()
        // Line items are sorted with ScheduleAuditSetSizesDataComparator1 before sizes are listed.
        for (li in lineItems.sortedWith(ScheduleAuditSetSizesDataComparator1<LineItems>())) {
            // A size is listed only when both its item and its colour are checked.
            if (checkedItems.contains(itemKey(li)) && checkedColors.contains(li.colorId.toString())) {
                alSizes.add(KeyValue(li.sizeId.toString(), li.sizeName ?: ""))
            }
        }
        fillList(alSizes, checkedSizes, cbSizesAll, rvSizes) { }
    }

    /**
     * Removes repeats, drops checked keys no longer in the list, checks a single entry by itself
     * and shows the list.
     */
    private fun fillList(list: ArrayList<KeyValue>, checked: ArrayList<String>, cbAll: CheckBox, rv: RecyclerView, onChange: () -> Unit) {
        // The list is replaced with Common.noRepeat's result.
        val unique = Common.noRepeat(list)
        list.clear()
        list.addAll(unique)
        // Drops checked keys that are no longer listed; for example, unticking a style removes its
        // colours from checkedColors.
        checked.retainAll(list.mapNotNull { it.key })
        // A single entry is ticked by itself when nothing is checked.
        if (list.size == 1 && checked.isEmpty()) checked.add(list[0].key!!)
        // The "all" box is ticked only when every entry is checked; an empty list leaves it
        // unticked.
        cbAll.isChecked = list.isNotEmpty() && checked.size == list.size
        // The adapter shares the list and checked keys, so its ticks change this activity's lists
        // directly.
        rv.adapter = RVCheckBoxes(list, checked, cbAll, onChange)
    }

    private fun selectAll(cbAll: CheckBox, list: ArrayList<KeyValue>, checked: ArrayList<String>) {
        checked.clear()
        // Unticking the "all" box clears every check in that list.
        if (cbAll.isChecked) list.forEach { checked.add(it.key!!) }
    }

    private fun onAuditDateClick() {
        val cal = Calendar.getInstance()
        // The picker's month starts at 0, so it is shifted by one before the date is written.
        DatePickerDialog(this, R.style.DialogTheme, { _, year, month, day ->
            tvAuditDate.text = "$year-${convertString(month + 1)}-${convertString(day)}"
        }, cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH]).show()
    }

    private fun onStartTimeClick() {
        val cal = Calendar.getInstance()
        // The dial shows 12-hour time, but the listener's hour runs from 0 to 23, so the text
        // stays in 24-hour form.
        val timePickerDialog = TimePickerDialog(this, R.style.DialogTheme, { _, hour, minute ->
            tvStartTime.text = "${convertString(hour)}:${convertString(minute)}"
        }, cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE], false)
        timePickerDialog.setTitle(getString(R.string.startTime))
        timePickerDialog.show()
    }

    private fun getEditData(auditCode: String) {
        post(APIParams.audit_schedule, APIParams.editScheduleParams(auditCode)) { kv -> setEditData(kv) }
    }

    /**
     * Fills the form from the stored schedule: report, stage, brand, vendor and unit first, as
     * each resets what follows it, then the POs/styles, line items and the checked lists.
     */
    private fun setEditData(kv: KeyValue) {
        val sd = kv.data!!.scheduleData!!
        KeyValue.findByKey(sd.reportType.toString(), alReportTypes)?.let { setReportDependentData(it.key!!, it.value) }
        // Applied after the report has built alAuditStage, and with setText only, so a stored PPM
        // stage does not leave this screen.
        KeyValue.findByKey(sd.auditStage, alAuditStage)?.let { setText(tvAuditStage, it.key!!, it.value) }
        KeyValue.findByKey(sd.brand.toString(), alBrands)?.let { setBrandDependentData(it.key!!, it.value) }
        // Set before the vendor and unit because they start the line loads that apply this value.
        sEditLine = sd.line.toString()
        KeyValue.findByKey(sd.vendor.toString(), alVendors)?.let { setVendorDependentData(it.key!!, it.value) }
        KeyValue.findByKey(sd.unit.toString(), alUnit)?.let { setVendorUnitDependentData(it.key!!, it.value) }
        KeyValue.findByKey(sd.inspectionLevel.toString(), alInspectionLevel)?.let { setText(tvInspectionLevel, it.key!!, it.value) }
        for (aql in alAql) {
            val value = Common.parseDecimal(aql.value)
            // The stored major AQL is compared as a float, the minor one through parseDecimal.
            if (sd.majorAql != null && value.toFloat() == sd.majorAql) setText(tvAql, aql.key!!, aql.value)
            sd.minorAql?.let { if (value == Common.parseDecimal(it)) setText(tvMinorAql, aql.key!!, aql.value) }
        }
        KeyValue.findByKey(sd.auditorId.toString(), alAuditors)?.let { setAuditorData(it.key!!, it.value) }
        sd.auditDate?.let { tvAuditDate.text = it }
        sd.startTime?.let { tvStartTime.text = it }
        endTime = sd.endTime ?: ""

        lineItems = sd.lineItems ?: ArrayList()
        // Stray commas are removed, e.g. ",11,12," becomes "11,12".
        val picked = ((if (isPoStyle) sd.pos else sd.styles) ?: "").trim(',')
        alAllPos.clear()
        // Suggestions are rebuilt from the stored line items, and repeats are removed below.
        for (li in lineItems) {
            if (isPoStyle) alAllPos.add(KeyValue(li.poId.toString(), li.poNo ?: ""))
            else alAllPos.add(KeyValue(li.styleId.toString(), li.styleNo ?: ""))
        }
        alAllPos = Common.noRepeat(alAllPos)
        setMacAdapter()
        strPos = picked
        val ids = picked.split(",")
        // Only the picked ids are written back, each followed by a comma, e.g. "PO1,PO2,".
        mactvPos.setText(alAllPos.filter { ids.contains(it.key) }.joinToString("") { it.value + "," })

        checkedItems.clear()
        // The first check list takes the other field: styles when POs come first, POs otherwise.
        checkedItems.addAll(((if (isPoStyle) sd.styles else sd.pos) ?: "").split(",").filter { it != "" })
        checkedColors.clear()
        checkedColors.addAll((sd.colors ?: "").split(",").filter { it != "" })
        checkedSizes.clear()
        checkedSizes.addAll((sd.sizes ?: "").split(",").filter { it != "" })
        // fillList then drops any stored check that is not among the rebuilt entries.
        setItemsData()

        btnSchedule?.text = getString(R.string.updateSchedule)
    }

    private fun csv(list: ArrayList<String>): String = list.joinToString(",")

    private fun scheduleAudit() {
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(context, getString(R.string.connected))
            return
        }
        // The box is read again here, so entries typed after the last suggestion pick still count.
        strPos = readPos()
        // The first failed check decides the toast; the order follows the order of the form.
        val message = when {
            isEmpty(tvReportType) -> R.string.selectReportTypeFirst
            // Only "" counts as unset here, since stages use codes rather than numeric ids.
            tvAuditStage.contentDescription.toString() == "" -> R.string.selectInspectionStageFirst
            isEmpty(tvBrand) -> R.string.selectBrandFirst
            isEmpty(tvVendor) -> R.string.selectVendorFirst
            // A unit is required only when the vendor has units and the unit row is shown.
            isEmpty(tvVendorUnit) && llVendorUnit.visibility == View.VISIBLE -> R.string.selectVendorUnitFirst
            strPos == "" -> if (isPoStyle) R.string.selectPOsFirst else R.string.selectStylesFirst
            checkedItems.isEmpty() -> if (isPoStyle) R.string.selectStylesFirst else R.string.selectPosFirst
            checkedColors.isEmpty() -> R.string.selectColorsFirst
            checkedSizes.isEmpty() -> R.string.selectSizesFirst
            llProduction.visibility == View.VISIBLE && strProductionLine == "" -> R.string.selectProductionLineFirst
            llProductionLine.visibility == View.VISIBLE && etProductionLine.length() == 0 -> R.string.enterTheProductionLineFirst
            llAql.visibility == View.VISIBLE && isEmpty(tvAql) -> R.string.selectAqlFirst
            llMinorAql.visibility == View.VISIBLE && isEmpty(tvMinorAql) -> R.string.minoraqlfirst
            llInspectionLevel.visibility == View.VISIBLE && isEmpty(tvInspectionLevel) -> R.string.pleaseSelectInspectionLevel
            llAuditors.visibility == View.VISIBLE && isEmpty(tvAuditor) -> R.string.inspectorfirst
            else -> 0
        }
        if (message != 0) {
            Common.showToast(context, getString(message))
            return
        }
        if (llProductionLine.visibility == View.VISIBLE) {
            // Completes the new-line value, e.g. "0_L7" for a typed "L7".
            strProductionLine = "0_" + etProductionLine.text
        }
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The button is disabled so a second tap cannot send the schedule twice.
        btnSchedule?.isEnabled = false
        val client = OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(300, TimeUnit.SECONDS).build()
        val params = APIParams.scheduleParams(
            tvReportType.contentDescription.toString(),
            tvAuditStage.contentDescription.toString(),
            tvBrand.contentDescription.toString(),
            tvVendor.contentDescription.toString(),
            if (isEmpty(tvVendorUnit)) "" else tvVendorUnit.contentDescription.toString(),
            strPos,
            csv(checkedItems),
            csv(checkedColors),
            csv(checkedSizes),
            strProductionLine,
            tvAuditDate.text.toString(),
            tvStartTime.text.toString(),
            endTime,
            if (isEmpty(tvInspectionLevel)) "" else tvInspectionLevel.contentDescription.toString(),
            if (isEmpty(tvAql)) "" else tvAql.text.toString(),
            if (isEmpty(tvMinorAql)) "" else tvMinorAql.text.toString(),
            if (isEmpty(tvAuditor)) "" else tvAuditor.contentDescription.toString(),
            Common.getDeviceId(context),
            auditCode,
            "",
            false,
            isPoStyle,
            "", "", "", ""
        )
        // A new schedule goes to schedule, an edit to re_schedule.
        val request = API.POST(applicationContext, if (auditCode == "") APIParams.schedule else APIParams.re_schedule, params)!!
        client.newCall(request).enqueue(scheduleCallback(progressBox))
    }

    /**
     * Open so a subclass can give its own handling of the schedule reply.
     */
    protected open fun scheduleCallback(progressBox: ProgressBox): Callback = ScheduleAuditResponseCallback(this, progressBox)

    /**
     * Loads and keeps the scheduled audit (quonda/audit-data.php), then returns to the home
     * screen. activityAuditCode is "" for a new schedule and the edited code for a re-schedule.
     */
    fun getAuditData(auditCode: String, progressBox: ProgressBox, activityAuditCode: String) {
        val client = OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(300, TimeUnit.SECONDS).build()
        val request = API.POST(applicationContext, APIParams.audit_data, APIParams.getEmailParams(auditCode))!!
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { dismiss(progressBox) }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body?.string() ?: ""
                Log.e("response", sResponse)
                runOnUiThread {
                    try {
                        try {
                            val json = JSONObject(sResponse)
                            // The logout check has its own try, so a reply that is not JSON is
                            // still saved.
                            if (json.has("logout")) Common.LOGOUT = json.getString("logout")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // The raw reply is saved as the audit's data whatever it holds.
                        Common.saveAuditDataSch(context, auditCode, sResponse)
                        val message = getString(if (activityAuditCode == "") R.string.inspectionScheduledSuccessfully else R.string.inspectionRescheduledSuccessfully)
                        Common.showToast(context, message)
                        // The title becomes the audit code followed by a space and the message.
                        sendNotification(message, auditCode, " $message")
                        gotoMainActivity()
                    } catch (e: Exception) {
                        Log.e("Exception --5", e.toString())
                        e.printStackTrace()
                    }
                    dismiss(progressBox)
                }
            }
        })
    }

    /** Posts the local notification on the "Quonda" channel; tapping it opens MainActivity. */
    private fun sendNotification(sMessage: String, sAuditCode: String, scheduled: String) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel("Quonda", "Quonda", NotificationManager.IMPORTANCE_HIGH))
        }
        // CLEAR_TOP brings back an existing MainActivity instead of stacking a new one.
        val intent = Intent(applicationContext, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val builder = NotificationCompat.Builder(this, "Quonda")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.icon_qbeta_1)
            .setContentTitle(sAuditCode + scheduled)
            .setContentText(sMessage)
            .setContentIntent(PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        notificationManager.notify(2, builder.build())
    }

    private fun gotoMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP removes the screens above MainActivity, and finish closes this one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        Common.isPastAuditCalled = false
        startActivity(intent)
        finish()
    }

    /**
     * One check box per entry; checked holds the keys of the ticked rows, and onChange rebuilds
     * the lists that depend on this one.
     */
    inner class RVCheckBoxes(
        private val aData: ArrayList<KeyValue>,
        private val checked: ArrayList<String>,
        private val cbAll: CheckBox,
        private val onChange: () -> Unit
    ) : RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.rv_schedule_check_item, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.cbCheck.text = aData[position].value
            // The tick state comes from checked rather than from the recycled view.
            holder.cbCheck.isChecked = checked.contains(aData[position].key)
        }

        override fun getItemCount(): Int = aData.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val cbCheck: CheckBox = view.findViewById(R.id.cbCheck)

            init {
                cbCheck.setOnClickListener {
                    // adapterPosition is read at click time, so the row keeps the right key after
                    // it is recycled.
                    val key = aData[adapterPosition].key!!
                    if (cbCheck.isChecked) {
                        if (!checked.contains(key)) checked.add(key)
                    } else {
                        checked.remove(key)
                    }
                    // The "all" box follows each single tick, e.g. ticking the last of three
                    // unchecked entries gives 3 of 3 and ticks it.
                    cbAll.isChecked = checked.size == aData.size
                    // Rebuilds the lists that depend on this one, which also drops their checks
                    // that no longer apply.
                    onChange()
                }
            }
        }
    }
}
