/*
 * Lets a user schedule a new audit or reschedule an existing one by walking a chain of choices:
 * report type, audit stage, brand, vendor, vendor unit, POs or styles, colours, sizes, production
 * line, AQL, inspection level, auditor, date and time. Each chosen id is kept in the
 * contentDescription of its TextView and the shown name in its text, and scheduleAuditClick reads
 * those back when it builds the request. Each set...DependentData method stores one choice and
 * clears the choices further down the chain. Lists come from the login data cached by Common and
 * from OkHttp calls whose callbacks switch to the UI thread before they touch views. List choices
 * go out through gotoSelectionScreen with a request code and come back in onActivityResult. The
 * style, colour and size lists are rebuilt from the line items of one server response, filtered by
 * the checked keys that the inner RVCheckBoxes adapter reads and writes.
 */
package com.melnetro.qbeta.ppm

import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.melnetro.qbeta.API
import com.melnetro.qbeta.APIParams
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.MainActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.SearchableListActivity
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Login
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.Objects
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject

class SchedulePPMActivity : BaseActivity() {

    /**
     * Request codes for gotoSelectionScreen; onActivityResult picks the setter by comparing
     * against them, so every code must differ from the others.
     */
    private val SELECT_VENDOR = 22222
    private val SELECT_VENDOR_UNIT = 1240
    private val SELECT_LINES = 1111
    private val SELECT_BRAND = 33333
    private val SELECT_REPORT_TYPE = 44444
    private val SELECT_AUDIT_STAGE = 55555

    /**
     * Request codes for the AQL and inspection-level pickers, dispatched the same way in
     * onActivityResult.
     */
    private val SELECT_AQL = 1236
    private val SELECT_INSPECTION_LEVEL = 1237
    private val SELECT_MINOR_AQL = 1238

    private val SELECT_AUDITOR = 1239

    /**
     * Set to true only when the screen is opened with BrandId and Brand extras; while true,
     * setReportDependentData keeps the current style labels and the chosen AQL instead of
     * resetting them to prompts.
     */
    private var isPoSearch: Boolean = false
    /**
     * The report-driven flags below are all cleared and then recomputed by setReportDependentData
     * from the login data entry of the chosen report; each one decides whether one optional row is
     * shown.
     */
    private var isLine: Boolean = false
    /**
     * The isSelectedAll flags are true when every entry of that list is checked; RVCheckBoxes uses
     * them as the starting checked state of each row before it looks up individual keys.
     */
    var isSelectedAllSizes: Boolean = false
    var isSelectedAllStyles: Boolean = false
    var isSelectedAllColors: Boolean = false
    private var isAuditor: Boolean = false
    /**
     * True while an existing audit is being loaded. While it is set, getPos, getPPStyles and
     * getStyles return at once, getLines runs only after a vendor unit tap, and the style, colour
     * and size builders read scheduleData instead of posData. Brand or vendor taps and edits in
     * the PO field clear it.
     */
    private var isEditAudit: Boolean = false
    /**
     * True when the chosen report's scheduleFlow is "PoStyle"; it selects the endpoints in getPos
     * and getStyles and which prompt a toast shows.
     */
    private var isPoStyle: Boolean = false
    private var isMajorAql: Boolean = false
    private var isMinorAql: Boolean = false
    /**
     * Lets one getLines call go through during an edit after the vendor unit card is tapped;
     * getLines clears it again each time it proceeds.
     */
    private var isVendorUnitClick: Boolean = false
    private var isInspectionLevel: Boolean = false

    /**
     * Adapter over sAllPos that feeds suggestions to mactvPos; it is replaced whenever the
     * suggestion lists are rebuilt.
     */
    private var aaPos: ArrayAdapter<String>? = null
    private lateinit var mactvPos: MultiAutoCompleteTextView
    lateinit var etProductionLine: EditText
    /**
     * Minutes that onStartTimeClick adds to the chosen start time to get the end time shown.
     */
    private var sampleSizeTime: Int = 0
    /**
     * Current time plus sampleSizeTime in milliseconds, written each time a start time is picked.
     */
    private var lTime: Long = 0

    lateinit var btnSchedule: Button
    private lateinit var elPOS: ExpandableLayout
    private lateinit var elProductionLine: ExpandableLayout
    private lateinit var elVendorUnit: ExpandableLayout
    private lateinit var elColors: ExpandableLayout
    private lateinit var elSizes: ExpandableLayout
    private lateinit var elStyles: ExpandableLayout
    private lateinit var elProductCode: ExpandableLayout

    private lateinit var elAuditType: ExpandableLayout
    private lateinit var elAuditStage: ExpandableLayout
    private lateinit var elReportType: ExpandableLayout
    private lateinit var elSampleSize: ExpandableLayout
    private lateinit var elBrand: ExpandableLayout
    private lateinit var elVendor: ExpandableLayout

    lateinit var llLine: LinearLayout
    lateinit var llProductionLine: LinearLayout
    lateinit var llInspectionLevel: LinearLayout
    lateinit var llMinorAql: LinearLayout
    lateinit var llMajorAql: LinearLayout
    lateinit var llAuditors: LinearLayout
    lateinit var llVendorUnit: LinearLayout

    /**
     * The tv fields hold two values: text is the name the user sees, and contentDescription is the
     * id or comma-joined ids that later steps compare against and submit.
     */
    lateinit var tvAql: TextView
    lateinit var tvVendorUnit: TextView
    private lateinit var tvColors: TextView
    lateinit var tvSizes: TextView
    private lateinit var tvStyles: TextView
    lateinit var tvInspectionLevel: TextView
    lateinit var tvPOS: TextView
    lateinit var tvProductionLine: TextView
    lateinit var tvAuditStage: TextView
    lateinit var tvAuditType: TextView
    lateinit var tvReportType: TextView
    lateinit var tvSampleSize: TextView
    lateinit var tvBrand: TextView
    lateinit var tvVendor: TextView
    lateinit var tvProductCode: TextView
    lateinit var tvStartTime: TextView
    lateinit var tvEndTime: TextView
    lateinit var tvAuditDate: TextView

    lateinit var cvColors: CardView
    lateinit var cvSizes: CardView
    lateinit var cvStyles: CardView
    lateinit var cvInspectionLevel: CardView
    lateinit var cvAql: CardView
    lateinit var cvPOS: CardView
    lateinit var cvAuditStage: CardView
    lateinit var cvReportType: CardView
    lateinit var cvAuditType: CardView
    lateinit var cvBrand: CardView
    lateinit var cvVendor: CardView
    lateinit var cvVendorUnit: CardView
    lateinit var cvSampleSize: CardView
    lateinit var cvProductionLine: CardView
    lateinit var cvProductCode: CardView
    lateinit var cvStartTime: CardView
    lateinit var cvEndTime: CardView
    lateinit var cvAuditDate: CardView

    lateinit var ivPOS: ImageView
    lateinit var ivProductionLine: ImageView
    lateinit var ivVendorUnit: ImageView
    lateinit var ivColors: ImageView
    lateinit var ivSizes: ImageView
    lateinit var ivStyles: ImageView
    lateinit var ivInspectionLevel: ImageView
    lateinit var ivAuditStage: ImageView
    lateinit var ivAuditType: ImageView
    lateinit var ivReportType: ImageView
    lateinit var ivSampleSize: ImageView
    lateinit var ivBrand: ImageView
    lateinit var ivVendor: ImageView
    lateinit var ivProductCode: ImageView
    lateinit var ivStartTime: ImageView
    lateinit var ivEndTime: ImageView
    lateinit var ivAuditDate: ImageView

    lateinit var rvProductionLine: RecyclerView
    lateinit var rvVendorUnit: RecyclerView
    lateinit var rvAuditType: RecyclerView
    lateinit var rvReportType: RecyclerView
    lateinit var rvSampleSize: RecyclerView
    lateinit var rvColors: RecyclerView
    lateinit var rvSizes: RecyclerView
    lateinit var rvStyles: RecyclerView

    lateinit var customCheckBoxColors: CustomCheckBox
    lateinit var customCheckBoxSizes: CustomCheckBox
    lateinit var customCheckBoxStyles: CustomCheckBox

    private var lastSelectedProductionLines = -1

    /**
     * One-element arrays used as mutable flags. checkX[0] records whether that expandable list is
     * open; checkCCX[0] records whether its select-all box is ticked.
     */
    val checkColors = booleanArrayOf(false)
    val checkSizes = booleanArrayOf(false)
    val checkStyles = booleanArrayOf(false)
    val checkCCColors = booleanArrayOf(false)
    val checkCCSizes = booleanArrayOf(false)
    val checkCCStyles = booleanArrayOf(false)

    private lateinit var rvSizesAdapter: RVCheckBoxes
    private lateinit var rvStylesAdapter: RVCheckBoxes
    private lateinit var rvColorsAdapter: RVCheckBoxes

    /**
     * alAllPos holds the key and name of each suggestion and sAllPos holds the same names in the
     * same order for the adapter. strPos is the comma-joined keys that are submitted as the PO or
     * style field.
     */
    private var alAllPos: ArrayList<KeyValue> = ArrayList()
    private var sAllPos: ArrayList<String> = ArrayList()
    private var strPos: String = ""
    /**
     * Id of the chosen production line. It is "0_" while a new line is being typed, and
     * scheduleAuditClick then appends the typed text to it.
     */
    private var strProductionLine: String = ""
    private var sReportTypeOld: String = ""

    /**
     * alReportStages uses the same report ids as keys as alReportTypes, with the report's stage
     * codes as its value. alAuditStages holds every stage, and alAuditStage holds only those
     * allowed for the current report, as built by resetStagesList.
     */
    private var alAuditors: ArrayList<KeyValue> = ArrayList()
    private val alBrands = ArrayList<KeyValue>()
    private val alAql = ArrayList<KeyValue>()
    private val alInspectionLevel = ArrayList<KeyValue>()
    private val alVendors = ArrayList<KeyValue>()
    private var alSizes: ArrayList<KeyValue> = ArrayList()
    private var alStyles: ArrayList<KeyValue> = ArrayList()
    private val alUnit = ArrayList<KeyValue>()
    private val alLines = ArrayList<KeyValue>()
    private var alColors: ArrayList<KeyValue> = ArrayList()
    /**
     * lBrandVendors holds every vendor from login data and alBrandVendors holds each brand's
     * vendor list; alVendors is the subset for the chosen brand, refilled in
     * setBrandDependentData.
     */
    private val lBrandVendors = ArrayList<KeyValue>()
    private val alBrandVendors = ArrayList<KeyValue>()
    private val alAuditStages = ArrayList<KeyValue>()
    private val alReportStages = ArrayList<KeyValue>()
    private val alReportTypes = ArrayList<KeyValue>()
    private val alAuditStage = ArrayList<KeyValue>()
    /**
     * Keys of the checked styles, colours and sizes in the order they were checked. They set the
     * summary text and contentDescription, and each level filters the next one: styles filter
     * colours, and styles with colours filter sizes.
     */
    private val checkedDataSizes = ArrayList<String>()
    private val checkedDataColors = ArrayList<String>()
    private val checkedDataStyles = ArrayList<String>()

    /**
     * Set by the comma handler of the PO field; the next getStyles call then treats the last
     * comma-separated piece as free text and clears the flag.
     */
    private var isComma = false

    /**
     * Tag for the wake lock taken in sendNotification.
     */
    private val LOCK_NAME = SchedulePPMActivity::class.java.name + ".Lock"

    /**
     * Set only from the loaded schedule in setEditData, and passed as the end time in
     * scheduleParams.
     */
    private var endTime: String = ""

    /**
     * The order matters here. init binds the views that everything else uses, setAvailableData
     * fills the lists that eventCall and the edit lookups search, and getEditData only starts a
     * request, so setPoData and setReportData run before the edit data comes back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_schedule_ppmactivity)
        // finish() does not return from onCreate, so the setup below still runs while the screen
        // closes.
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(context, getString(R.string.connected))
            finish()
        }
        init()
        invalidateOptionsMenu()
        setAvailableData(Common.getLoginData(context))
        eventCall()
        setMacTv()
        // In edit mode the form is filled later, when the audit-schedule response reaches
        // setEditData on the UI thread.
        if (intent.hasExtra("Edit")) {
            isEditAudit = true
            getEditData(intent.getStringExtra("AuditCode")!!)
        }
        // Brand and vendor extras are applied before the report extras. For stage "PM",
        // setAuditStageDependentData clears brand and vendor again.
        setPoData()
        setReportData()
    }

    /**
     * Applies a report type passed by the caller; both ReportId and ReportName must be present,
     * otherwise nothing changes.
     */
    private fun setReportData() {
        val intent: Intent? = getIntent()
        if (intent != null && intent.hasExtra("ReportId") && intent.hasExtra("ReportName")) {
            setReportDependentData(intent.getStringExtra("ReportId")!!, intent.getStringExtra("ReportName")!!)
        }
    }

    /**
     * Applies brand and vendor passed by the caller. With vendor extras it also seeds the PO field
     * with a single style, so strPos holds its key without a server call.
     */
    private fun setPoData() {
        val intent: Intent? = getIntent()
        if (intent != null) {
            if (intent.hasExtra("BrandId") && intent.hasExtra("Brand")) {
                isPoStyle = false
                isPoSearch = true
                setBrandDependentData(intent.getStringExtra("BrandId")!!, intent.getStringExtra("Brand")!!)
            }
            Log.e("brandIdName", intent.getStringExtra("BrandId") + " : " + intent.getStringExtra("Brand"))
            if (intent.hasExtra("Vendor") && intent.hasExtra("VendorId")) {
                setVendorDependentData(intent.getStringExtra("VendorId")!!, intent.getStringExtra("Vendor")!!)
                // After setVendorDependentData has run, the suggestions are replaced by the one
                // passed style. The text ends with a comma so the comma tokenizer treats the entry
                // as complete.
                alAllPos.clear()
                sAllPos.clear()
                alAllPos.add(KeyValue(intent.getStringExtra("StyleId"), intent.getStringExtra("Style")!!))
                sAllPos.add(intent.getStringExtra("Style")!!)
                aaPos = ArrayAdapter(this, R.layout.multi_auto_complete_text_model, R.id.tvItem, sAllPos)
                mactvPos!!.setAdapter(aaPos)
                strPos = intent.getStringExtra("StyleId")!!
                mactvPos!!.setText(intent.getStringExtra("Style") + ",")
            }
        }
    }

    /**
     * Copies login data into the key/value lists the pickers use. Each !! throws if a section is
     * missing, so this needs complete login data.
     */
    private fun setAvailableData(loginData: Login) {
        for (data in loginData.data!!.loginData!!.auditors!!) {
            alAuditors.add(KeyValue(data.id.toString(), data.name))
        }

        for (data in loginData.data!!.loginData!!.quonda!!.reports!!) {
            alReportTypes.add(KeyValue(data.id.toString(), data.name))
            alReportStages.add(KeyValue(data.id.toString(), data.stages))
        }
        // Only the report-type list is sorted; the other lists keep login order and are looked up
        // by key.
        alReportTypes.sort()

        var sortedAuditStages = loginData.data!!.loginData!!.quonda!!.auditStages!!.sortedBy { it.name }

        var sortedAuditBrands = loginData.data!!.loginData!!.brands!!.sortedBy { it.name }

        for (data in loginData.data!!.loginData!!.quonda!!.auditStages!!) {
            alAuditStages.add(KeyValue(data.code, data.name))
        }

        for (data in loginData.data!!.loginData!!.brands!!) {
            alBrands.add(KeyValue(data.id.toString(), data.name))
            alBrandVendors.add(KeyValue(data.id.toString(), data.vendors!!))
        }

        // Preselects the logged-in user as auditor when a matching auditor id is found, compared
        // ignoring case. Both cvAuditor and tvAuditor get the key, and scheduleAuditClick reads
        // the one on tvAuditor.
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

        // A user with exactly one brand has it chosen at once, before any report type, which also
        // loads its vendors and saved AQL values.
        if (alBrands.size == 1) setBrandDependentData(alBrands[0].key.toString(), alBrands[0].value)

        for (data in loginData.data!!.loginData!!.quonda!!.aqlStandards!!) {
            alAql.add(KeyValue(data.id.toString(), data.name.toString()))
        }

        for (data in loginData.data!!.loginData!!.quonda!!.inspectionLevels!!) {
            alInspectionLevel.add(KeyValue(data.id.toString(), data.name))
        }
    }

    /**
     * Installs the tap handlers. Their checks enforce the chain report type, then brand, then
     * vendor, then unit, and AQL and inspection level need a brand. Each handler first calls
     * setFocusable to hide the PO field's cursor and make the line field unfocusable.
     */
    private fun eventCall() {

        cvReportType!!.setOnClickListener {
            setFocusable()
            val id =    tvReportType!!.contentDescription.toString()
            val name =  getString(R.string.selectReportType)
            gotoSelectionScreen(alReportTypes, id, name, SELECT_REPORT_TYPE)
        }

        findViewById<View>(R.id.cvAuditor).setOnClickListener {
            setFocusable()
            val id =    findViewById<View>(R.id.tvAuditor).contentDescription.toString()
            val name =  getString(R.string.selectInspector)
            gotoSelectionScreen(alAuditors, id, name, SELECT_AUDITOR)
        }

        findViewById<View>(R.id.cvMinorAql).setOnClickListener {
            setFocusable()
            // A brand counts as unset when its id is "" or "0"; the same test guards every card
            // that depends on a choice made earlier.
            if( tvBrand!!.contentDescription.toString() == "" || tvBrand!!.contentDescription.toString() == "0") {
                val message =   getString(R.string.selectBrandFirst)
                Common.showToast(context, message)
            } else {
                val id =        findViewById<View>(R.id.tvMinorAql).contentDescription.toString()
                val name =      getString(R.string.selectMinorAql)
                gotoSelectionScreen(alAql, id, name, SELECT_MINOR_AQL)
            }
        }

        findViewById<View>(R.id.cvAql).setOnClickListener {
            setFocusable()
            if( tvBrand!!.contentDescription.toString() == "" || tvBrand!!.contentDescription.toString() == "0") {
                val message =   getString(R.string.selectBrandFirst)
                Common.showToast(context, message)
            } else {
                val id =        findViewById<View>(R.id.tvAql).contentDescription.toString()
                val name =      getString(R.string.selectMajorAql)
                gotoSelectionScreen(alAql, id, name, SELECT_AQL)
            }
        }

        cvAuditStage!!.setOnClickListener {
            setFocusable()
            if( tvReportType!!.contentDescription.toString() == "" || tvReportType!!.contentDescription.toString() == "0") {
                val message =   getString(R.string.selectReportTypeFirst)
                Common.showToast(context, message)
            } else {
                val id =        findViewById<View>(R.id.tvAuditStage).contentDescription.toString()
                val name =      getString(R.string.selectInspectionStage)
                gotoSelectionScreen(alAuditStage, id, name, SELECT_AUDIT_STAGE)
            }
        }

        // Picking a brand leaves edit mode, so the fetches it triggers are not skipped.
        cvBrand!!.setOnClickListener {
            setFocusable()
            isEditAudit = false
            if( tvReportType!!.contentDescription.toString() == "" || tvReportType!!.contentDescription.toString() == "0") {
                val message =   getString(R.string.selectReportTypeFirst)
                Common.showToast(context, message)
            } else {
                val id =        tvBrand!!.contentDescription.toString()
                val name =      getString(R.string.selectBrand)
                gotoSelectionScreen(alBrands, id, name, SELECT_BRAND)
            }
        }

        cvVendor!!.setOnClickListener {
            setFocusable()
            isEditAudit = false
            if( tvBrand!!.contentDescription.toString() == "" || tvBrand!!.contentDescription.toString() == "0") {
                val message =   getString(R.string.selectBrandFirst)
                Common.showToast(context, message)
            } else {
                val id =        tvVendor!!.contentDescription.toString()
                val name =      getString(R.string.selectVendor)
                gotoSelectionScreen(alVendors, id, name, SELECT_VENDOR)
            }
        }

        // The flag is set before the vendor check, so it stays true even when the toast is shown
        // instead of the picker.
        cvVendorUnit!!.setOnClickListener {
            setFocusable()
            isVendorUnitClick = true
            if( tvVendor!!.contentDescription.toString() == "" || tvVendor!!.contentDescription.toString() == "0") {
                val message =   getString(R.string.selectVendorFirst)
                Common.showToast(context, message)
            } else {
                val id =        tvVendorUnit!!.contentDescription.toString()
                val name =      getString(R.string.selectVendorUnit)
                gotoSelectionScreen(alUnit, id, name, SELECT_VENDOR_UNIT)
            }
        }

        cvInspectionLevel!!.setOnClickListener {
            setFocusable()
            if( tvBrand!!.contentDescription.toString() == "" || tvBrand!!.contentDescription.toString() == "0") {
                val message =   getString(R.string.selectBrandFirst)
                Common.showToast(context, message)
            } else {
                val id =        tvInspectionLevel!!.contentDescription.toString()
                val name =      getString(R.string.selectInspectionLevel)
                gotoSelectionScreen(alInspectionLevel, id, name, SELECT_INSPECTION_LEVEL)
            }
        }

        // When styles exist, each tap opens or closes the list and turns the arrow by 180 degrees.
        // Otherwise a prompt is chosen by flow: report ids of 500 or more ask for styles, lower
        // ids ask for a reference number, and no toast is shown when no report type is set.
        // Integer.valueOf throws if the id is not numeric.
        cvStyles!!.setOnClickListener {
            setFocusable()
            if(alStyles.size > 0) {
                if (!checkStyles[0]) {
                    ivStyles!!.animate().rotation(180F).start()
                    elStyles!!.expand(true)
                    checkStyles[0] = true
                } else {
                    ivStyles!!.animate().rotation(0f).start()
                    elStyles!!.collapse(true)
                    checkStyles[0] = false
                }
            } else {
                if(!isPoStyle) {
                    if( tvReportType!!.contentDescription.toString() != "") {
                        val id = Integer.valueOf(tvReportType!!.contentDescription.toString())
                        if (id >= 500) {
                            val message = getString(R.string.selectStylesFirst)
                            Common.showToast(context, message)
                        } else {
                            val message = getString(R.string.selectRefNoFirst)
                            Common.showToast(context, message)
                        }
                    }
                } else {
                    val message =   getString(R.string.selectPOsFirst)
                    Common.showToast(context, message)
                }
            }
        }

        // Same toggle as styles. With no colours, a style list that exists but produced no colours
        // gives the "not available" message instead of the selection prompt.
        cvColors!!.setOnClickListener {
            setFocusable()
            if(alColors.size > 0) {
                if (!checkColors[0]) {
                    ivColors!!.animate().rotation(180F).start()
                    elColors!!.expand(true)
                    checkColors[0] = true
                } else {
                    ivColors!!.animate().rotation(0f).start()
                    elColors!!.collapse(true)
                    checkColors[0] = false
                }
            } else {    // Prompt for first selecting POs/ Styles
                if(!isPoStyle) {
                    if(alStyles.size > 0 && alColors.size == 0) {
                        val message =   getString(R.string.colorsNotAvailable)
                        Common.showToast(context, message)
                    } else {
                        val message =   getString(R.string.selectPosFirst)
                        Common.showToast(context, message)
                    }
                } else {
                    val message =   getString(R.string.selectStylesFirst)
                    Common.showToast(context, message)
                }
            }
        }

        // Sizes, line, date and start time delegate to named methods, which also replace the
        // listeners that init set on these cards.
        cvSizes!!.setOnClickListener { view -> onSizesClick(view) }

        cvProductionLine!!.setOnClickListener { view -> onProductionLineClick(view) }

        cvAuditDate!!.setOnClickListener { view -> onAuditDateClick(view) }

        cvStartTime!!.setOnClickListener { view -> onStartTimeClick(view) }

        // Wires the schedule button last, after all field handlers.
        scheduleAudit()
    }

    /**
     * Replaces the click listener of the sizes select-all box; each call installs it again with
     * the newest response, so the box always acts on the current size list.
     */
    private fun selectSizesAll(keyValue: KeyValue) {
        findViewById<View>(R.id.cbCheck).setOnClickListener { v ->
            setFocusable()
            selectSizesData(keyValue, true)
        }
    }

    /**
     * With isSelectAll it toggles every style on or off by rebuilding checkedDataStyles from
     * alStyles. In both cases it then rebuilds the summary from the checked keys. For example,
     * alStyles (7,"A"),(9,"B") with only "9" checked gives the text "B" and the id "9".
     */
    private fun selectStylesData(keyValue: KeyValue, isSelectAll: Boolean) {
        if (isSelectAll) {
            if (!checkCCStyles[0]) {
                checkedDataStyles.clear()
                for (in1 in alStyles.indices) {
                    checkedDataStyles.add(alStyles[in1].key!!)
                }

                isSelectedAllStyles = true
                customCheckBoxStyles!!.setChecked(true)
                checkCCStyles[0] = true
            } else {
                checkedDataStyles.clear()
                isSelectedAllStyles = false
                customCheckBoxStyles!!.setChecked(false)
                checkCCStyles[0] = false
            }

        }
        val `val` = StringBuilder()
        val key = StringBuilder()
        var out = ""
        var out2 = ""
        for (in2 in checkedDataStyles.indices) {
            for (e in alStyles) {
                if (checkedDataStyles[in2].equals(e.key, ignoreCase = true)) {
                    `val`.append(e.value).append(", ")
                    key.append(e.key).append(",")


                    break
                }

            }

        }
        // The counts are compared, not the contents; an empty style list with nothing checked also
        // counts as everything selected.
        if (checkedDataStyles.size == alStyles.size) {
            isSelectedAllStyles = true
            customCheckBoxStyles!!.setChecked(true)
            checkCCStyles[0] = true
        }

        // With nothing checked the builders are empty, substring gets -1 and throws, and out stays
        // "", so the prompt text is shown below.
        try {
            out2 = key.toString().substring(0, key.toString().length - 1)
            out = `val`.toString()
            out = out.substring(0, out.length - 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        tvStyles!!.text = out
        tvStyles!!.contentDescription = out2
        if (out == "")
            tvStyles!!.text = getString(R.string.selectStyles)
        // The colour list is rebuilt last; setColorsData resets colours and, through setSizesData,
        // sizes as well.
        setStyleAdapter(keyValue)
        setColorsData(keyValue)
    }

    private fun selectStyleAll(keyValue: KeyValue) {
        findViewById<View>(R.id.cbStyleAll).setOnClickListener { v ->
            setFocusable()
            selectStylesData(keyValue, true)
        }
    }

    /**
     * Colour counterpart of selectStylesData. It ends by rebuilding the size list, because sizes
     * are filtered by both the checked styles and the checked colours.
     */
    private fun selectColorsData(keyValue: KeyValue, isSelectAll: Boolean) {
        if (isSelectAll) {
            if (!checkCCColors[0]) {
                checkedDataColors.clear()
                isSelectedAllColors = true
                customCheckBoxColors!!.setChecked(true)
                for (in1 in alColors.indices) {
                    checkedDataColors.add(alColors[in1].key!!)
                }
                checkCCColors[0] = true
            } else {
                checkedDataColors.clear()
                isSelectedAllColors = false
                customCheckBoxColors!!.setChecked(false)
                checkCCColors[0] = false
            }

        }
        val `val` = StringBuilder()
        val key = StringBuilder()
        var out = ""
        var out2 = ""
        for (in2 in checkedDataColors.indices) {
            for (e in alColors) {
                if (checkedDataColors[in2].equals(e.key, ignoreCase = true)) {
                    `val`.append(e.value).append(", ")
                    key.append(e.key).append(",")


                    break
                }

            }

        }
        // Same count comparison as for styles, so ticking every colour one by one also ticks the
        // select-all box.
        if (checkedDataColors.size == alColors.size) {
            isSelectedAllColors = true
            customCheckBoxColors!!.setChecked(true)
            checkCCColors[0] = true
        }
        try {
            out2 = key.toString().substring(0, key.toString().length - 1)
            out = `val`.toString()
            out = out.substring(0, out.length - 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        tvColors!!.text = out
        tvColors!!.contentDescription = out2
        if (out == "")
            tvColors!!.text = getString(R.string.selectColors)
        setColorsAdapter(keyValue)
        setSizesData(keyValue)
    }

    /**
     * Binds the colours select-all box to the latest response, the same way as selectSizesAll.
     */
    private fun selectColorsAll(keyValue: KeyValue) {
        findViewById<View>(R.id.cbCheckColors).setOnClickListener { v ->
            setFocusable()
            selectColorsData(keyValue, true)
        }
    }

    /**
     * Sizes only exist after colours are checked, so an empty list always asks for colours first.
     */
    private fun onSizesClick(v: View?) {
        setFocusable()
        if (alSizes.size > 0) {
            if (!checkSizes[0]) {
                ivSizes!!.animate().rotation(180.toFloat()).start()
                elSizes!!.expand(true)
                checkSizes[0] = true
            } else {
                ivSizes!!.animate().rotation(0.toFloat()).start()
                elSizes!!.collapse(true)
                checkSizes[0] = false
            }
        } else {
            Common.showToast(context, getString(R.string.selectColorsFirst))
        }
    }

    /**
     * alLines is filled by setLineData after getLines returns, with the "-1" new-line entry first,
     * so a non-empty list always offers that entry.
     */
    private fun onProductionLineClick(v: View?) {
        setFocusable()

        if (alLines.size > 0) {

            gotoSelectionScreen(alLines, tvProductionLine!!.contentDescription.toString(), getString(R.string.selectProductionLine), SELECT_LINES)
        } else {
            // With no lines, the prompt depends on whether the vendor-unit row is shown, because
            // lines are fetched per unit when the vendor has units.
            if (llVendorUnit!!.visibility == View.VISIBLE) {
                Common.showToast(context, getString(R.string.selectVendorUnitFirst))
            } else {
                Common.showToast(context, getString(R.string.selectVendorFirst))

            }

        }

    }

    /**
     * Opens a date picker on today's date, using a calendar for the user's language locale.
     * Locale.setDefault changes the process-wide default locale to the resources' locale before
     * that.
     */
    private fun onAuditDateClick(v: View?) {
        setFocusable()
        val userProfile = Common.getLoginData(context)
        Locale.setDefault(resources.configuration.locale)
        val cal = Calendar.getInstance(Locale(userProfile.data!!.loginData!!.user!!.language))
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)
        // monthOfYear is zero-based, so 1 is added; month index 2 is written as "03" by
        // convertString, giving yyyy-MM-dd text.
        DatePickerDialog(this,
                R.style.DialogTheme,
                { view, year, monthOfYear, dayOfMonth ->
                    tvAuditDate!!.text = year.toString() + "-" + convertString(monthOfYear + 1) + "-" + convertString(dayOfMonth)
                }, year, month, day).show()
    }

    /**
     * Opens a 12-hour time picker (the last argument is false) starting at the current time; the
     * chosen time is written as zero-padded HH:mm text.
     */
    private fun onStartTimeClick(v: View?) {
        setFocusable()
        val userProfile = Common.getLoginData(context)
        Locale.setDefault(resources.configuration.locale)
        val currentTimeMillis = System.currentTimeMillis()
        val cal = Calendar.getInstance(Locale(userProfile.data!!.loginData!!.user!!.language))
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)
        val timePickerDialog = TimePickerDialog(this,
                R.style.DialogTheme,
                { view, hourOfDay, minute ->
                    tvStartTime!!.text = convertString(hourOfDay).toString() + ":" + convertString(minute)
                    // SimpleDateFormat without a locale uses the default one, and both times are
                    // parsed with the same pattern, so they fall on the same day and only their
                    // clock times differ.
                    val df = SimpleDateFormat("HH:mm")
                    try {
                        // Worked example: now is 10:00, the user picks 11:30 and sampleSizeTime is
                        // 45. The difference is 90 minutes, and adding now plus 45 minutes formats
                        // as 12:15.
                        this.lTime = TimeUnit.MINUTES.toMillis(this.sampleSizeTime.toLong()) + currentTimeMillis
                        // The picked text is parsed back from the view, so it must stay in HH:mm
                        // form.
                        val dateStart = df.parse(tvStartTime!!.text.toString())
                        // Formatting and then parsing now drops the date and keeps only hours and
                        // minutes, matching the parsed start time.
                        val dateNow = df.parse(df.format(java.util.Date(currentTimeMillis)))
                        // End time is the chosen start time plus sampleSizeTime minutes
                        val calcul = (dateStart.time - dateNow.time) + this.lTime

                        // Only the shown end time changes here; the endTime field submitted with
                        // the form is not touched.
                        tvEndTime!!.text = df.format(java.util.Date(calcul))
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }, hour, minute, false)
        timePickerDialog.setTitle(getString(R.string.startTime))
        timePickerDialog.show()
    }

    /*--------------------------------------------------------Filter For Sizes[Start]---------------------------------------------------------------------*/
    private fun selectSizesData(keyValue:KeyValue,isSelectAll:Boolean){
        // Size counterpart of selectStylesData. Sizes are the last level, so it only refreshes its
        // own adapter and does not rebuild any other list.
        if(isSelectAll){
            if(!checkCCSizes[0]){
                checkedDataSizes.clear()
                isSelectedAllSizes=true
                customCheckBoxSizes.setChecked(true)
                for (j in 0 until alSizes.size) {
                    checkedDataSizes.add(alSizes[j].key!!)
                }
                checkCCSizes[0]=true
            }else{
                checkedDataSizes.clear()
                isSelectedAllSizes=false
                customCheckBoxSizes.setChecked(false)
                checkCCSizes[0]=false
            }
        }
        val sbValue = StringBuilder()
        val sbId=StringBuilder()
        for (i in checkedDataSizes.indices) {
            for (j in alSizes.indices) {
                if (checkedDataSizes[i].equals(alSizes[j].key, ignoreCase = true)) {
                    sbValue.append(alSizes[j].value).append(", ")
                    sbId.append(alSizes[j].key).append(",")
                    break
                }
            }
        }
        // Ticking every size one by one also ticks the select-all box, by comparing counts.
        if(checkedDataSizes.size==alSizes.size){
            isSelectedAllSizes=true
            customCheckBoxSizes.setChecked(true)
            checkCCSizes[0]=true
        }
        var sSizesId=""
        var sSizesValue=""
        var sValue = ""
        var chkId = ""
        // Trailing separators are stripped; an empty selection makes substring throw and keeps the raw text
        try {
            chkId = sbId.toString()
            sSizesId = chkId.substring(0, chkId.length - 1)
            try {
                sValue = sbValue.toString()
                sSizesValue = sValue.substring(0, sValue.length - 2)
            } catch (e: Exception) {
                e.printStackTrace()
                sSizesValue = sValue
            }
        } catch (e: Exception) {
            e.printStackTrace()
            sSizesId = chkId
        }
        // contentDescription receives the comma-joined size ids that scheduleAuditClick submits;
        // the text gets names separated by ", ".
        tvSizes.text = sSizesValue
        tvSizes.contentDescription = sSizesId
        if (sSizesValue == "") {
            tvSizes.text = getString(R.string.selectSizes)
        }
        setSizesAdapter(keyValue)
    }

    /*--------------------------------------------------------Filter For Sizes[End]---------------------------------------------------------------------*/

    /*--------------------------------------------------------Set ReportType Dependent Data[Start]---------------------------------------------------------------------*/
    private fun setReportDependentData(id:String,name:String) {
        // Applies a report type. It stores the id, resets the stage and rebuilds the allowed stage
        // list, recomputes the six flags from this report's login entry, switches labels, shows
        // the optional rows, and then picks a default stage.
        val loginData=Common.getLoginData(context)
        tvReportType.contentDescription=id
        tvReportType.text=name

        // The stage is cleared before the list is rebuilt, so a stage chosen for the previous
        // report does not stay paired with the new one.
        tvAuditStage.contentDescription=""
        tvAuditStage.text = getString(R.string.selectInspectionStage)
        resetStagesList(id)

        isMajorAql=false
        isInspectionLevel=false
        isAuditor=false
        isLine=false
        isMinorAql=false
        isPoStyle=false

        // Each loop stops only at a report with the same id whose field is "Y"; a match with
        // another value lets the loop run on, so a later entry with the same id can still set the
        // flag.
        for (reports in loginData.data!!.loginData!!.quonda!!.reports!!) {
            if (id.equals(reports.id.toString(), ignoreCase = true)) {
                if (reports.scheduleFlow.equals("PoStyle", ignoreCase = true)){
                    isPoStyle=true
                    break
                }
            }
        }

        for (reports in loginData.data!!.loginData!!.quonda!!.reports!!) {
            if (id.equals(reports.id.toString(), ignoreCase = true)) {
                if (reports.majorAqlLevel.equals("Y", ignoreCase = true)){
                    isMajorAql=true
                    break
                }
            }
        }

        for (reports in loginData.data!!.loginData!!.quonda!!.reports!!) {
            if (id.equals(reports.id.toString(), ignoreCase = true)) {
                if (reports.minorAqlLevel.equals("Y", ignoreCase = true)){
                    isMinorAql=true
                    break
                }
            }
        }

        for (reports in loginData.data!!.loginData!!.quonda!!.reports!!) {
            if (id.equals(reports.id.toString(), ignoreCase = true)) {
                if (reports.inspectionLevel.equals("Y", ignoreCase = true)){
                    isInspectionLevel=true
                    break
                }
            }
        }

        for (reports in loginData.data!!.loginData!!.quonda!!.reports!!) {
            if (id.equals(reports.id.toString(), ignoreCase = true)) {
                if (reports.auditorField.equals("Y", ignoreCase = true)){
                    isAuditor=true
                    break
                }
            }
        }

        for (reports in loginData.data!!.loginData!!.quonda!!.reports!!) {
            if (id.equals(reports.id.toString(), ignoreCase = true)) {
                if (reports.lineField.equals("Y", ignoreCase = true)){
                    isLine=true
                    break
                }
            }
        }

        // Labels are set in two passes: the first sets style wording outside a PO search, then the
        // second overwrites it with PO wording whenever the flow is not "PoStyle". Ids of 500 or
        // more then switch tvAutoPo to style numbers.
        if(!isPoSearch){
            findViewById<TextView>(R.id.tvStyle).text=getString(R.string.selectStyles)
            findViewById<TextView>(R.id.tvStyles).text=getString(R.string.styleNos)
            findViewById<View>(R.id.llStyles).visibility=View.VISIBLE
            findViewById<TextView>(R.id.tvAutoPo).text=getString(R.string.ponos)
        }

        if(!isPoStyle){
            findViewById<TextView>(R.id.tvStyle).text=getString(R.string.selectPONos)
            findViewById<TextView>(R.id.tvStyles).text=getString(R.string.ponos)
            findViewById<View>(R.id.llStyles).visibility=View.VISIBLE
            findViewById<TextView>(R.id.tvAutoPo).text=getString(R.string.referencenos)

            findViewById<TextView>(R.id.tvAqlLabel).text=getString(R.string.selectMajorAql)
            findViewById<TextView>(R.id.tvMinorAqlLabel).text=getString(R.string.selectMinorAql)
            if (Common.getInt(id)>=500){
                findViewById<TextView>(R.id.tvAutoPo).text=getString(R.string.styleNos)
            }
        }

        // Outside a PO search, the AQL label and value return to their generic prompts.
        if (!isPoSearch){
            findViewById<TextView>(R.id.tvAqlLabel).setText(R.string.Aql)
            findViewById<TextView>(R.id.tvAql).setText(R.string.selectAql)
        }
        // Every optional row is hidden first, so rows from the previous report do not stay
        // visible; only the flagged ones are shown again below.
        llMajorAql.visibility=View.GONE
        llMinorAql.visibility=View.GONE
        llInspectionLevel.visibility=View.GONE
        llAuditors.visibility=View.GONE
        llLine.visibility=View.GONE

        if (isMajorAql){
            llMajorAql.visibility=View.VISIBLE
        }
        // With a minor AQL row, the major row gets its own label. Outside a PO search the major
        // choice is also cleared, and scheduleAuditClick treats the prompt text as empty.
        if (isMinorAql){
            findViewById<TextView>(R.id.tvAqlLabel).setText(R.string.majorAql1)
            if (!isPoSearch){
                tvAql.contentDescription=""
                findViewById<TextView>(R.id.tvAql).setText(R.string.selectMajorAql)
            }
            llMinorAql.visibility=View.VISIBLE
        }
        if (isInspectionLevel){
            llInspectionLevel.visibility=View.VISIBLE
        }
        if (isAuditor){
            llAuditors.visibility=View.VISIBLE
        }
        if (isLine){
            llLine.visibility=View.VISIBLE
        }

        tvBrand.contentDescription.toString()
        tvVendor.contentDescription.toString()

        sReportTypeOld=id

        ///Set First Item By Default
        if(alAuditStage.size>0){
            setAuditStageDependentData(alAuditStage[0].key!!,alAuditStage[0].value)
        }

        // The stage passed by the caller replaces the default first stage. StageCode and StageName
        // must both be present once StageCode is, because of the !!.
        if (intent.hasExtra("StageCode")){
            val stageCode=intent.getStringExtra("StageCode")!!
            val stageName=intent.getStringExtra("StageName")!!
            setAuditStageDependentData(stageCode,stageName)
        }
    }

    /*--------------------------------------------------------Set ReportType Dependent Data[End]---------------------------------------------------------------------*/

    /*--------------------------------------------------------Set AuditStage Dependent Data[Start]---------------------------------------------------------------------*/
    private fun setAuditStageDependentData(id:String,name:String){
        // Stores the stage and shows the style, colour and size rows. Stage "PM" hides them along
        // with the line, inspection and AQL rows, and clears brand, vendor and unit, so the user
        // must pick the brand again, which then fetches PP styles. llProduction, llInspectionLevel
        // and llAql are shown again only by setReportDependentData.
        tvAuditStage.contentDescription=id
        tvAuditStage.text=name

        findViewById<View>(R.id.llStyle).visibility=View.VISIBLE
        findViewById<View>(R.id.llColors).visibility=View.VISIBLE
        findViewById<View>(R.id.llSizes).visibility=View.VISIBLE

        findViewById<TextView>(R.id.tvAutoPo).setText(R.string.POs)
        if (id.equals("PM", ignoreCase = true)) {
            findViewById<View>(R.id.llStyle).visibility=View.GONE
            findViewById<View>(R.id.llColors).visibility=View.GONE
            findViewById<View>(R.id.llSizes).visibility=View.GONE
            findViewById<View>(R.id.llProduction).visibility=View.GONE
            findViewById<View>(R.id.llInspectionLevel).visibility=View.GONE
            findViewById<View>(R.id.llAql).visibility=View.GONE
            llMinorAql.visibility=View.GONE

            findViewById<TextView>(R.id.tvAutoPo).text=getString(R.string.styless)


            resetBrandVendorAndUnit(true,true,true)
        }
    }

    /*--------------------------------------------------------Set AuditStage Dependent Data[End]---------------------------------------------------------------------*/

    private fun setBrandDependentData(id: String, name: String) {
        // Applies a brand. It clears vendor, unit, POs, styles, colours, sizes and lines (but not
        // the brand itself), loads the brand's saved AQL and inspection level, rebuilds the AQL
        // list, fills the vendor list, and for stage "PM" fetches PP styles.
        val loginData = Common.getLoginData(context)

        tvBrand.contentDescription = id
        tvBrand.text = name

        resetBrandVendorAndUnit(false,true,true)
        resetPOs()
        resetStyles()
        resetColors()
        resetSizes()
        resetLines()

        // The brand's saved major and minor AQL are first placed in the contentDescriptions as raw
        // values; the matching loop below replaces them with list keys.
        for(data in loginData.data!!.loginData!!.brands!!) {
            if (id.equals(data.id.toString(), true)) {
                val aql = data.aqlMajor.toString()
                val minorAql = data.aqlMinor.toString()
                findViewById<TextView>(R.id.tvMinorAql).contentDescription = minorAql
                tvAql.contentDescription = aql
                break
            }
        }

        // Brand ids are compared as strings. For these two ids the saved inspection level is not
        // used, and for "624" the AQL is cleared too, because setInspectionLevelDependentData
        // picks its AQL list from the level.
        if (id.equals("67", true) || id.equals("624", true)) {
            tvInspectionLevel.text = getString(R.string.selectInspectionLevel)
            tvInspectionLevel.contentDescription = ""

            if (id.equals("624", true)) {
                tvAql.text = getString(R.string.selectAql)
                tvAql.contentDescription = ""
            }
        } else {
            // Showing already saved Inspection Level
            for(data in loginData.data!!.loginData!!.brands!!) {
                if (id.equals(data.id.toString(), true)) {
                    // The !! throws if the brand has no saved inspection level.
                    val inspectionLevel = data.inspectionLevel!!
                    tvInspectionLevel.contentDescription = inspectionLevel
                    break
                }
            }

            // Showing name of Inspection Level  from ID
            for (i in 0 until alInspectionLevel.size) {
                // The saved id is looked up in the level list, and the match goes through the
                // regular setter so the name is shown too.
                if (alInspectionLevel[i].key.equals(tvInspectionLevel.contentDescription.toString(), true)) {
                    setInspectionLevelDependentData(alInspectionLevel[i].key!!, alInspectionLevel[i].value)
                    break
                }
            }
        }

        // The AQL list is rebuilt from the login data, since an inspection level of brand "624"
        // may have replaced it with a subset.
        if (alAql.isNotEmpty()) {
            // The AQL list is rebuilt only when it is not empty, so an empty list stays empty.
            alAql.clear()
            for (data in loginData.data!!.loginData!!.quonda!!.aqlStandards!!) {
                alAql.add(KeyValue(data.id.toString(), data.name.toString()))
            }
        }

        // Comparing already saved Aql to List Item
        val savedAql = tvAql.contentDescription.toString()
        val savedMinorAql = findViewById<TextView>(R.id.tvMinorAql).contentDescription.toString()
        for(item in alAql) {
            val value = item.value
            val key = item.key!!
            // Matching is numeric. If an item's name and the saved value both give 2.5 through
            // Common.parseDecimal, that item's key and name become the shown major AQL. Major and
            // minor are checked on every item, so one item can fill both.
            val decimal = Common.parseDecimal(value)
            val fl = decimal.toFloat()
            // Both comparisons use the saved values read before the loop, so a key written here
            // is not compared against later items.
            if (fl == Common.parseDecimal(savedAql).toFloat())
            {
                tvAql.contentDescription = key
                tvAql.text = value
            }

            if (fl == Common.parseDecimal(savedMinorAql).toFloat())
            {
                findViewById<TextView>(R.id.tvMinorAql).text = value
                findViewById<TextView>(R.id.tvMinorAql).contentDescription = key
            }
        }

        // Getting Vendors added against Brand
        val brandVendorsKey = KeyValue.findByKey(id, alBrandVendors)
        // alVendors was just cleared by resetBrandVendorAndUnit, so after addAll it holds only
        // what KeyValue.filter picks from all vendors using this brand's vendor list. A brand
        // without an entry leaves it empty.
        if(brandVendorsKey != null)
            alVendors.addAll(KeyValue.filter(lBrandVendors, brandVendorsKey.value))

        // To get PP Styles against Brand in case of Audit Stage = PM
        if (Common.isNetworkAvailable(this)) {
            // isEditAudit is cleared first, because getPPStyles returns at once while it is set.
            if (tvAuditStage.contentDescription.toString().equals("PM", true)) {
                isEditAudit = false
                getPPStyles(id, "", true)
            }
        }
    }

    /**
     * Applies a vendor. It clears only the unit, fills alUnit from this vendor's units, resets the
     * lists below, and then either shows the unit row or fetches lines at once.
     */
    private fun setVendorDependentData(id: String, name: String)
    {
        tvVendor.contentDescription = id
        tvVendor.text = name


        val selectedBrandID = tvBrand.contentDescription.toString()
        val selectedAuditStage = tvAuditStage.contentDescription.toString()

        // Only the unit is reset; alUnit is refilled from login data just below.
        resetBrandVendorAndUnit(false, false,true)

        for (vendor in Common.getLoginData(context).data!!.loginData!!.vendors!!) {
            if (id.equals(vendor.id.toString(), true)) {
                for (unit in vendor.units!!) {
                    alUnit.add(KeyValue(unit.id.toString(), unit.name))
                }

                break
            }
        }

        // In stage "PM" the PP style list depends only on the brand, so it is kept when the vendor
        // changes.
        if (!tvAuditStage.contentDescription.toString().equals("PM", true)) {
            resetPOs()
        }

        resetStyles()
        resetSizes()
        resetColors()
        resetLines()

        // Hides the free-text line row, so a line typed for the previous vendor is dropped.
        llProductionLine.visibility = View.GONE
        etProductionLine.setText("")


        // A vendor with no units has its lines fetched with unit "0"; with units, the fetch waits
        // for setVendorUnitDependentData.
        if (alUnit.size == 0) {
            llVendorUnit.visibility = View.GONE

            if (Common.isNetworkAvailable(this)) {
                if (!tvAuditStage.contentDescription.toString().equals("PM", true)) {
                    getLines(id, "0")
                }
            }
        } else {
            llVendorUnit.visibility = View.VISIBLE
        }
    }

    /**
     * Applies a vendor unit and, outside stage "PM", fetches that vendor's lines for this unit, or
     * shows the offline message when there is no network.
     */
    private fun setVendorUnitDependentData(id: String, name: String)
    {
        tvVendorUnit.contentDescription = id
        tvVendorUnit.text = name

        llProductionLine.visibility = View.GONE
        etProductionLine.setText("")

        val selectedAuditStage = tvAuditStage.contentDescription.toString()

        if(!selectedAuditStage.equals("PM", true))
        {
            if(Common.isNetworkAvailable(this)) {
                getLines(tvVendor.contentDescription.toString(), id)
            }
            else
                Common.showToast(context, getString(R.string.connected))
        }

    }

    /**
     * Stores the level. For brand "624" it clears the major AQL and replaces the AQL list with a
     * fixed list chosen by level: six entries for "1" or "3", five for "2", and no change for
     * other ids.
     */
    private fun setInspectionLevelDependentData(id: String, name: String)
    {
        tvInspectionLevel.contentDescription = id
        tvInspectionLevel.text = name

        val selectedBrandID = tvBrand.contentDescription.toString()
        if(selectedBrandID.equals("624", true)) {
            tvAql.text = getString(R.string.selectMajorAql)
            tvAql.contentDescription = ""

            if(id.equals("1", true) || id.equals("3", true)) {
                alAql.clear()
                alAql.add(KeyValue("1", "0.1"))
                alAql.add(KeyValue("2", "0.25"))
                alAql.add(KeyValue("3", "1"))
                alAql.add(KeyValue("4", "1.5"))
                alAql.add(KeyValue("5", "2.5"))
                alAql.add(KeyValue("6", "4"))
            } else if(id.equals("2", true)) {
                alAql.clear()
                alAql.add(KeyValue("1", "0.1"))
                alAql.add(KeyValue("2", "0.25"))
                alAql.add(KeyValue("3", "1"))
                alAql.add(KeyValue("4", "1.5"))
                alAql.add(KeyValue("5", "2.5"))
            }


        }
    }

    /**
     * Stores the chosen major AQL; scheduleAuditClick submits the text, not this key.
     */
    private fun setMajorAqlDependentData(id: String, name: String) {
        tvAql.contentDescription = id
        tvAql.text = name
    }

    /**
     * Stores the chosen minor AQL; as with the major one, the text is what gets submitted.
     */
    private fun setMinorAqlDependentData(id: String, name: String) {
        findViewById<TextView>(R.id.tvMinorAql).text = name
        findViewById<TextView>(R.id.tvMinorAql).contentDescription = id
    }

    /**
     * "-1" is the new-line entry that setLineData puts first. It opens and focuses the free-text
     * row, and "0_" acts as a placeholder so the submit check for an empty line passes;
     * scheduleAuditClick adds the typed text after it.
     */
    private fun setLineDependentData(id: String, name: String) {
        findViewById<TextView>(R.id.tvProductionLine).text = name
        findViewById<TextView>(R.id.tvProductionLine).contentDescription = id
        strProductionLine = id

        if(id.equals("-1", true))
        {
            etProductionLine.setText("")
            llProductionLine.visibility = View.VISIBLE
            etProductionLine.isFocusable = true
            etProductionLine.requestFocus()
            etProductionLine.requestFocusFromTouch()

            strProductionLine = "0_"
        }
        else
            llProductionLine.visibility = View.GONE
    }

    /**
     * Only RESULT_OK results are handled. data!! expects the picker to return an intent with Key
     * and Value extras, and the setter is chosen by request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {

            val id: String? = data!!.getStringExtra("Key")
            val name: String? = data.getStringExtra("Value")

            when {
                requestCode == SELECT_REPORT_TYPE -> setReportDependentData(id.toString(), name.toString())
                requestCode == SELECT_AUDIT_STAGE -> setAuditStageDependentData(id.toString(), name.toString())
                requestCode == SELECT_BRAND -> setBrandDependentData(id.toString(), name.toString())
                requestCode == SELECT_VENDOR -> setVendorDependentData(id.toString(), name.toString())
                requestCode == SELECT_VENDOR_UNIT -> setVendorUnitDependentData(id.toString(), name.toString())
                requestCode == SELECT_INSPECTION_LEVEL -> setInspectionLevelDependentData(id.toString(), name.toString())
                requestCode == SELECT_AQL -> setMajorAqlDependentData(id.toString(), name.toString())
                requestCode == SELECT_MINOR_AQL -> setMinorAqlDependentData(id.toString(), name.toString())
                requestCode == SELECT_LINES -> setLineDependentData(id.toString(), name.toString())
                requestCode == SELECT_AUDITOR -> setAuditorData(id.toString(), name.toString())
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Both contentDescriptions get the id, so either view gives the auditor key.
     */
    private fun setAuditorData(id: String, name: String) {
        findViewById<TextView>(R.id.tvAuditor).text = name
        findViewById<View>(R.id.cvAuditor).contentDescription = id
        findViewById<TextView>(R.id.tvAuditor).contentDescription = id
    }

    /**
     * Replays the saved choices through the same setters, in chain order, because each setter
     * rebuilds the list the next lookup searches: report type fills alAuditStage, brand fills
     * alVendors and vendor fills alUnit. A value that is not found skips its setter and leaves
     * that field as it was.
     */
    private fun setEditData(response: KeyValue) {
        // Report Type
        for (i in alReportTypes.indices) {
            if (alReportTypes[i].key.equals("${response.data!!.scheduleData!!.reportType}", true)) {
                setReportDependentData(alReportTypes[i].key!!, alReportTypes[i].value)
                break
            }
        }

        // auditStage!! throws if the loaded schedule has no stage.
        for (i in alAuditStage.indices) {
            if (alAuditStage[i].key.equals(response.data!!.scheduleData!!.auditStage!!, true)) {
                setAuditStageDependentData(alAuditStage[i].key!!, alAuditStage[i].value)
                break
            }
        }

        // isEditAudit is still true here, so the PP style fetch that a "PM" brand would start
        // returns at once, and the PO field is filled from the saved line items below instead.
        for (i in alBrands.indices) {
            if (alBrands[i].key.equals("${response.data!!.scheduleData!!.brand}", true)) {
                setBrandDependentData(alBrands[i].key!!, alBrands[i].value)
                break
            }
        }

        for (i in alVendors.indices) {
            if (alVendors[i].key.equals("${response.data!!.scheduleData!!.vendor}", true)) {
                setVendorDependentData(alVendors[i].key!!, alVendors[i].value)
                break
            }
        }

        for (i in alUnit.indices) {
            if (alUnit[i].key.equals("${response.data!!.scheduleData!!.unit}", true)) {
                setVendorUnitDependentData(alUnit[i].key!!, alUnit[i].value)
                break
            }
        }

        // Always called with true, so the suggestions are keyed by style id and the text is
        // matched against the saved styles list.
        setMacEditData(response, true)

        for (i in alAuditors.indices) {
            if (alAuditors[i].key.equals("${response.data!!.scheduleData!!.auditorId}", true)) {
                setAuditorData(alAuditors[i].key!!, alAuditors[i].value)
                break
            }
        }

        // Date and start time are shown exactly as the server sends them; endTime is kept for the
        // submit call.
        tvAuditDate!!.text = response.data!!.scheduleData!!.auditDate
        tvStartTime!!.text = response.data!!.scheduleData!!.startTime
        endTime = response.data!!.scheduleData!!.endTime!!

        btnSchedule!!.text = getString(R.string.updateSchedule)
        btnSchedule!!.contentDescription = "Update"
    }

    /**
     * Builds the suggestions from the saved line items and shows the names of the saved entries.
     * Example: styles "12,15," with line items 12 "S1", 15 "S2" and 20 "S3" gives the text "S1,
     * S2" and strPos "12,15".
     */
    private fun setMacEditData(response: KeyValue, isPPM: Boolean) {
        alAllPos.clear()
        sAllPos.clear()
        if (!isPPM) {
            for (pos in response.data!!.scheduleData!!.lineItems!!) {
                alAllPos.add(KeyValue("${pos.poId}", pos.poNo!!))
            }
        } else {
            for (pos in response.data!!.scheduleData!!.lineItems!!) {
                alAllPos.add(KeyValue("${pos.styleId}", pos.styleName!!))
            }
        }
        // Only the list returned by Common.noRepeat is kept, and sAllPos is built from it so the
        // names line up with the keys.
        alAllPos = Common.noRepeat(alAllPos)
        for (obj in alAllPos) {
            sAllPos.add(obj.value)
        }
        aaPos = ArrayAdapter(this, R.layout.multi_auto_complete_text_model, R.id.tvItem, sAllPos)
        mactvPos!!.setAdapter(aaPos)

        // PO
        var sPoStyle = ""
        val sb = StringBuilder()
        if (!isPPM) {
            val alSPos = response.data!!.scheduleData!!.pos!!.split(",".toRegex())
                .toTypedArray()
            for (aPos in alAllPos) {
                // The split pieces are matched exactly against the keys, without trimming or
                // ignoring case.
                if (alSPos.contains(aPos.key))
                    sb.append(aPos.value).append(", ")
            }
            sPoStyle = sb.toString()
        } else {
            val alSPos = response.data!!.scheduleData!!.styles!!.split(",".toRegex())
                .toTypedArray()
            for (aPos in alAllPos) {
                if (alSPos.contains(aPos.key))
                    sb.append(aPos.value).append(", ")
            }
            sPoStyle = sb.toString()
        }
        try {
            // An empty result makes substring throw, so the field ends up empty.
            sPoStyle = sPoStyle.substring(0, sPoStyle.length - 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.e("sPoStyle", "$sPoStyle ; ")
        mactvPos!!.setText(sPoStyle)

        //PO id keys
        val sb1 = StringBuilder()
        for (pos in alAllPos) {
            sb1.append(pos.key).append(",")
        }
        // strPos is taken from the saved styles field whichever way isPPM is set, with one
        // trailing comma removed.
        strPos = "${response.data!!.scheduleData!!.styles}"
        try {
            if (strPos.endsWith(",", true)) {
                strPos = strPos.substring(0, (strPos.length - 1))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads an existing schedule by audit code with a fresh OkHttp client (100 s connect, 300 s
     * read timeout). A success response goes to setEditData on the UI thread; a failure only
     * closes the progress box.
     */
    private fun getEditData(auditCode: String) {
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val client =
            OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(
                300,
                TimeUnit.SECONDS
            ).build()
        val params = APIParams.editScheduleParams(auditCode)
        val request = API.POST(applicationContext, "quonda/audit-schedule.php", params)

        client.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        // hide and dismiss are wrapped in a try, so a dialog error does not stop
                        // the callback.
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's callback thread; it can be read only once, so it is
                // kept as a string for logging and parsing.
                val sResponse = response.body!!.string()
                Log.e("response", sResponse)
                runOnUiThread {
                    try {
                        val kvObj = Gson().fromJson(sResponse, KeyValue::class.java)

                        try {
                            // Every response passes its logout value to Common.LOGOUT, whatever
                            // the status.
                            Common.LOGOUT = kvObj.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Only status 200 fills the form; any other status shows the server's
                        // message.
                        if (kvObj.status == 200) {
                            setEditData(kvObj)
                        } else Common.showToast(context, kvObj.message)

                    } catch (e: Exception) {
                        Log.e("Exception --6", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Fetches the suggestion list for brand and vendor, unless an edit is loading. isPoStyle
     * chooses the vendor-pos or the brand-vendor-styles endpoint, and success fills suggestions
     * from vendorData.pos through setMacData.
     */
    private fun getPos(brand: String, vendor: String) {
        if (isEditAudit) return
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val client =
            OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(
                300,
                TimeUnit.SECONDS
            ).build()
        // The report type id is sent with the request.
        val params = APIParams.posParams(brand, vendor, tvReportType!!.contentDescription.toString(), "")
        val request =
            API.POST(applicationContext, if (isPoStyle) "quonda/vendor-pos.php" else "quonda/brand-vendor-styles.php", params)

        client.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()
                Log.e("response", sResponse)
                runOnUiThread {
                    try {
                        val kvObj = Gson().fromJson(sResponse, KeyValue::class.java)

                        try {
                            Common.LOGOUT = kvObj.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        if (kvObj.status == 200) {
                            setMacData(kvObj, false)
                        } else Common.showToast(context, kvObj.message)

                    } catch (e: Exception) {
                        Log.e("Exception --5", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Api call to get pp styles
     * isShow -> true if progress bar is to be shown otherwise false
     * */
    private fun getPPStyles(brand: String, styleName: String, isShow: Boolean) {
        // Searches PP styles of a brand by typed name, unless an edit is loading. The progress box
        // appears only when isShow is true; the text watcher passes false, so typing shows none.
        // Success fills suggestions from stylesData.styles.
        if (isEditAudit) return
        val progressBox = ProgressBox()
        if (isShow) {
            try {
                progressBox.show(context)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()
        val data = APIParams.ppStyleParams(brand, styleName)
        val request = API.POST(applicationContext, "quonda/brand-styles.php", data)!!
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()
                Log.e("response", "$sResponse")

                runOnUiThread {
                    try {
                        val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)
                        try {
                            Common.LOGOUT = keyValue.logout
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                        if (keyValue.status == 200) {
                            setMacData(keyValue, true)
                        } else {
                            Common.showToast(context, keyValue.message)
                        }
                    } catch (e: Exception) {
                        Log.e("Exception --4", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        // When isShow is false the dialog was never shown, and any exception from
                        // closing it is caught here.
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Api call to fetch Styles
     * */
    private fun getStyles(styleName: String, brandId: String, vendorId: String) {
        // Fetches line items for the entered POs or styles, unless an edit is loading. Outside
        // "PoStyle" it first works out which known entries are typed and whether a free-text entry
        // follows, and success goes to setStyleData.
        if (isEditAudit) return

        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        var strStyle = ""
        var strStyleR = ""
        var strPO = ""
        if (!isPoStyle) {
            val list = ArrayList<String>()
            // Example: suggestions (5,"P1") and (6,"P2") with the text "P1,P2," split into "P1",
            // "P2" and "" (Kotlin keeps the trailing empty piece). strStyle becomes "5,6,", and
            // the last piece "" is used only when isComma is set.
            val str = mactvPos!!.text.toString().split(Regex(",")).toTypedArray()
            list.addAll(str.toList())
            for (i in alAllPos.indices) {
                if (list.contains(alAllPos[i].value)) {
                    strStyle += alAllPos[i].key + ","
                }
            }
            if (isComma) {
                strStyleR = str[str.size - 1]
                isComma = false
            }
            // The last typed entry is only sent as free text when it is not a known value
            strPO = strStyleR
            for (i in alAllPos.indices) {
                if (strStyleR.equals(alAllPos[i].value, true)) {
                    strPO = ""
                    break
                }
            }
            // strPos combines the known keys with the free text; setStyleData later replaces it
            // with the PO keys from the response.
            strPos = strStyle + strPO
            Log.e("StyleResponse1", "$strStyle : $strPO")
        }


        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        // In "PoStyle" flow strStyle and strPO stay "", and the request relies on styleName and
        // isPoStyle.
        val data = APIParams.styleParams(brandId, vendorId, tvReportType!!.contentDescription.toString(), strStyle, strPO, styleName, isPoStyle)
        val request = API.POST(applicationContext, if(isPoStyle) "quonda/po-styles.php" else "quonda/style-pos.php", data)!!

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()
                Log.e("response", "$sResponse")

                runOnUiThread {
                    try {
                        val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)
                        try {
                            Common.LOGOUT = keyValue.logout
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                        if (keyValue.status == 200) {
                            setStyleData(keyValue)
                        } else {
                            Common.showToast(context, keyValue.message)
                        }
                    } catch (e: Exception) {
                        Log.e("Exception --3", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Api call to fetch Lines
     * */
    private fun getLines(vendorId: String, vendorUnitId: String) {
        // During an edit, lines are fetched only after a vendor unit tap; the flag is cleared each
        // time the fetch goes ahead.
        if (isEditAudit && !isVendorUnitClick) {
            return
        }
        isVendorUnitClick = false

        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        // vendorUnitId is "0" when the vendor has no units; see setVendorDependentData.
        val data = APIParams.lineParams(vendorId, vendorUnitId)
        val request = API.POST(applicationContext, "quonda/vendor-lines.php", data)!!

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()
                Log.e("response", "$sResponse")

                runOnUiThread {
                    try {
                        val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)
                        try {
                            Common.LOGOUT = keyValue.logout
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                        if (keyValue.status == 200) {
                            setLineData(keyValue)
                        } else {
                            Common.showToast(context, keyValue.message)
                        }
                    } catch (e: Exception) {
                        Log.e("Exception --2", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * set lines data
     * */
    private fun setLineData(keyValue: KeyValue) {
        // resetLines also drops the current line choice, so every new line list needs a new pick;
        // the new-line entry "-1" always comes first.
        resetLines()
        alLines.add(KeyValue("-1", getString(R.string.enterNewLine)))
        for (i in keyValue.data!!.vendorData!!.lines!!) {
            alLines.add(KeyValue(i.id.toString(), i.name))
        }
    }

    /**
     * Reset lines arraylist
     * */
    private fun resetLines() {
        // Returns the line field to its prompt and clears its list and chosen id; setLineData
        // calls it before each refill.
        tvProductionLine!!.text = getString(R.string.selectProductionLine)
        alLines.clear()
        tvProductionLine!!.contentDescription = ""
        strProductionLine = ""
        lastSelectedProductionLines = -1
    }

    /**
     * Set Multi auto complete P.O data / Style data adapter
     * isPPM -> true if pp style data otherwise false
     * */
    private fun setMacData(keyValue: KeyValue, isPPM: Boolean) {
        // Rebuilds both suggestion lists in the same order, so a name's index in sAllPos matches
        // its entry in alAllPos. The text already in the field is kept.
        alAllPos.clear()
        sAllPos.clear()
        if (!isPPM) {
            for (i in keyValue.data!!.vendorData!!.pos!!) {
                alAllPos.add(KeyValue(i.id.toString(), i.name))
                sAllPos.add(i.name)
            }
        } else {
            for (i in keyValue.data!!.stylesData!!.styles!!) {
                alAllPos.add(KeyValue(i.id.toString(), i.name))
                sAllPos.add(i.name)
            }
        }
        aaPos = ArrayAdapter<String>(this, R.layout.multi_auto_complete_text_model, R.id.tvItem, sAllPos)
        mactvPos!!.setAdapter(aaPos)
    }

    /**
     * Reset brand, vendor and vendor unit
     * @param resetBrand -> Reset Brand if true
     * @param resetVendor -> Reset Vendor if true
     * @param resetUnit -> Reset Vendor Unit if true
     * */
    private fun resetBrandVendorAndUnit(resetBrand: Boolean, resetVendor: Boolean, resetUnit: Boolean) {
        // The unit is cleared only when its list is not empty, so with an empty list the unit text
        // and id stay as they were. Clearing the vendor also empties alVendors, which
        // setBrandDependentData refills.
        if(resetBrand) {
            tvBrand!!.text = getString(R.string.selectBrand)
            tvBrand!!.contentDescription = ""
        }
        if(resetVendor) {
            alVendors.clear()
            tvVendor!!.text = getString(R.string.selectVendor)
            tvVendor!!.contentDescription = ""
        }
        if(alUnit.isNotEmpty() && resetUnit) {
            alUnit.clear()
            tvVendorUnit!!.text = getString(R.string.selectVendorUnit)
            tvVendorUnit!!.contentDescription = ""
        }
    }

    /**
     * Does nothing when there are no suggestions, so typed text stays in the field.
     */
    private fun resetPOs() {
        if(alAllPos.isNotEmpty()) {
            mactvPos!!.setText("")
            alAllPos.clear()
            sAllPos.clear()
            aaPos?.clear()
            strPos = ""
        }
    }

    /**
     * Returns colours to the prompt state: empty list, nothing checked, select-all off and the
     * list closed.
     */
    private fun resetColors() {
        tvColors!!.text = getString(R.string.selectColors)
        alColors.clear()
        checkedDataColors.clear()
        customCheckBoxColors!!.isChecked = false
        isSelectedAllColors = false
        checkCCColors[0] = false
        checkColors[0] = false
        tvColors!!.contentDescription = ""
        elColors!!.collapse(true)
        ivColors!!.animate().rotation(0f).start()
    }

    /**
     * Returns sizes to the same cleared state as colours.
     */
    private fun resetSizes() {
        tvSizes!!.text = getString(R.string.selectSizes)
        alSizes.clear()
        checkedDataSizes.clear()
        customCheckBoxSizes!!.isChecked = false
        isSelectedAllSizes = false
        checkCCSizes[0] = false
        checkSizes[0] = false
        tvSizes!!.contentDescription = ""
        elSizes!!.collapse(true)
        ivSizes!!.animate().rotation(0f).start()
    }

    /**
     * Clears styles the same way; the PO field's item click calls it right after starting
     * getStyles, so the list is empty before setStyleData appends to it.
     */
    private fun resetStyles() {
        tvStyles.text = getString(R.string.selectStyles)
        alStyles.clear()
        checkedDataStyles.clear()
        customCheckBoxStyles.isChecked = false
        isSelectedAllStyles = false

        checkCCStyles[0] = false
        checkStyles[0] = false

        tvStyles.contentDescription = ""

        elStyles.collapse(true)
        ivStyles.animate().rotation(0f).start()
    }

    /**
     * Shows the style row and appends styles from the new-request line items, or from the saved
     * schedule during an edit. It then builds the adapter, auto-selects a lone style, derives
     * colours and binds the select-all box.
     */
    private fun setStyleData(keyValue: KeyValue) {
        findViewById<View>(R.id.llStyles).visibility = View.VISIBLE
        if (!isEditAudit) {
            keyValue.data!!.posData!!.lineItems!!.let {
                for (items in it) {
                    this.alStyles.add(KeyValue(items.styleId.toString(), items.styleNo!!))
                }
            }
        } else {
            keyValue.data!!.scheduleData!!.lineItems!!.let {
                for (items in it) {
                    this.alStyles.add(KeyValue(items.styleId.toString(), items.styleNo!!))
                }
            }
        }
        // The adapter is built after this, so it uses the list returned by Common.noRepeat.
        alStyles = Common.noRepeat(alStyles)

        setStyleAdapter(keyValue)
        singleStyle()
        setColorsData(keyValue)
        selectStyleAll(keyValue)


        if (!isEditAudit) {
            val alPos = ArrayList<KeyValue>()

            keyValue.data!!.posData!!.lineItems!!.let {
                for (items in it) {
                    alPos.add(KeyValue(items.poId.toString(), items.poNo!!))
                }
            }
            val nrPOs = Common.noRepeat(alPos)

            val pos = StringBuilder()
            nrPOs.forEachIndexed { _, p ->
                pos.append(p.key).append(",")
            }
            // For a new request, strPos becomes the POs of the returned line items; for example,
            // PO ids 3 and 4 give "3,4," and then "3,4" once the trailing comma is removed.
            strPos = pos.toString()

            try {
                if (strPos?.endsWith(",", ignoreCase = true)!!) {
                    strPos = strPos!!.substring(0, strPos!!.length - 1)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * A new adapter is built on each call so it uses the current alStyles, which Common.noRepeat
     * can replace. The response is passed on so row taps can rebuild the colours.
     */
    private fun setStyleAdapter(keyValue: KeyValue) {
        rvStyles.layoutManager = LinearLayoutManager(this)
        rvStylesAdapter = RVCheckBoxes(this@SchedulePPMActivity, alStyles, "Styles", keyValue)
        rvStyles.adapter = rvStylesAdapter
        rvStyles.isNestedScrollingEnabled = false
        rvStylesAdapter.notifyDataSetChanged()
    }

    /**
     * Built the same way for colours; the response lets a colour tap rebuild the sizes.
     */
    private fun setColorsAdapter(keyValue: KeyValue) {
        rvColors.layoutManager = LinearLayoutManager(this)
        rvColorsAdapter = RVCheckBoxes(this@SchedulePPMActivity, alColors, "Colors", keyValue)
        rvColors.adapter = rvColorsAdapter
        rvColors.isNestedScrollingEnabled = false
        rvColorsAdapter.notifyDataSetChanged()
    }

    /**
     * Built the same way for sizes.
     */
    private fun setSizesAdapter(keyValue: KeyValue) {
        rvSizes.layoutManager = LinearLayoutManager(this)
        rvSizesAdapter = RVCheckBoxes(this@SchedulePPMActivity, alSizes, "Sizes", keyValue)
        rvSizes.adapter = rvSizesAdapter
        rvSizes.isNestedScrollingEnabled = false
        rvSizesAdapter.notifyDataSetChanged()
    }

    /**
     * With exactly one style, the multi-select row is hidden and that style is checked, so the
     * colour filter that runs next finds it.
     */
    private fun singleStyle() {
        if (alStyles.size == 1) {
            findViewById<View>(R.id.llStyles).visibility = View.GONE
            tvStyles.text = alStyles[0].value
            tvStyles.contentDescription = alStyles[0].key
            if (!checkedDataStyles.contains(alStyles[0].key)) {
                checkedDataStyles.add(alStyles[0].key!!)
            }
        }
    }

    /**
     * Resets colours, then keeps the colour of each line item whose style is checked, from posData
     * for a new request or scheduleData during an edit. It then rebuilds sizes and binds the
     * select-all box.
     */
    private fun setColorsData(keyValue: KeyValue) {
        resetColors()
        findViewById<View>(R.id.llColorsAll).visibility = View.VISIBLE
        if (!isEditAudit) {
            keyValue.data!!.posData!!.lineItems!!.let {
                for (items in it) {
                    if (checkedDataStyles.contains(items.styleId.toString())) {
                        this.alColors.add(
                            KeyValue(
                                items.colorId.toString(),
                                items.colorName!!
                            )
                        )
                    }

                }
            }
        } else {
            keyValue.data!!.scheduleData!!.lineItems!!.let {
                for (items in it) {
                    if (checkedDataStyles.contains(items.styleId.toString())) {
                        this.alColors.add(
                            KeyValue(
                                items.colorId.toString(),
                                items.colorName!!
                            )
                        )
                    }

                }
            }
        }
        alColors = Common.noRepeat(alColors)

        setColorsAdapter(keyValue)
        singleColor()
        setSizesData(keyValue)
        selectColorsAll(keyValue)
    }

    /**
     * With exactly one colour, the select row is hidden and that colour is checked, so the size
     * filter keeps its sizes.
     */
    private fun singleColor() {
        if (alColors.size == 1) {
            findViewById<View>(R.id.llColorsAll).visibility = View.GONE
            tvColors.text = alColors[0].value
            // Like singleStyle and singleSize, this stores the key.
            tvColors.contentDescription = alColors[0].key

            if (!checkedDataColors.contains(alColors[0].key)) {
                checkedDataColors.add(alColors[0].key!!)
            }
        }
    }

    /**
     * Keeps sizes whose line item has both its style and its colour checked. Example: items
     * (s1,c1,z1), (s1,c2,z2) and (s2,c1,z3) with style s1 and colour c1 checked give only z1.
     */
    private fun setSizesData(keyValue: KeyValue) {
        resetSizes()
        findViewById<View>(R.id.llSizesAll).visibility = View.VISIBLE
        if (!isEditAudit) {
            keyValue.data!!.posData!!.lineItems!!.let {
                for (items in it) {
                    if (checkedDataStyles.contains(items.styleId.toString()) && checkedDataColors.contains(
                            items.colorId.toString()
                        )
                    ) {
                        this.alSizes.add(
                            KeyValue(
                                items.sizeId.toString(),
                                items.sizeName!!
                            )
                        )
                    }

                }
            }
        } else {
            keyValue.data!!.scheduleData!!.lineItems!!.let {
                for (items in it) {
                    if (checkedDataStyles.contains(items.styleId.toString()) && checkedDataColors.contains(
                            items.colorId.toString()
                        )
                    ) {
                        this.alSizes.add(
                            KeyValue(
                                items.sizeId.toString(),
                                items.sizeName!!
                            )
                        )
                    }

                }
            }
        }
        alSizes = Common.noRepeat(alSizes)

        setSizesAdapter(keyValue)
        singleSize()
        selectSizesAll(keyValue)

    }

    /**
     * With exactly one size, it is shown and checked, so the size check in scheduleAuditClick
     * passes without a tap.
     */
    private fun singleSize() {
        if (alSizes.size == 1) {
            findViewById<View>(R.id.llSizesAll).visibility = View.GONE
            tvSizes.text = alSizes[0].value
            tvSizes.contentDescription = alSizes[0].key

            if (!checkedDataSizes.contains(alSizes[0].key)) {
                checkedDataSizes.add(alSizes[0].key!!)
            }
        }
    }

    // Audit stages allowed for the given report stage; an empty stage list allows all audit stages
    private fun resetStagesList(id: String): ArrayList<KeyValue> {
        // A report with no entry in alReportStages leaves the list empty. Codes are matched as
        // split, without trimming, and unknown codes are skipped, so the list follows the report's
        // own order.
        alAuditStage.clear()

        KeyValue.findByKey(id, alReportStages)?.let {
            val tempArray = it.value?.split(",")
            val alTempArray = ArrayList<KeyValue>()

            if (it.value?.equals("", ignoreCase = true) == true) {
                alTempArray.addAll(alAuditStages)
            } else {
                tempArray?.forEach { id ->
                    KeyValue.findByKey(
                        id,
                        alAuditStages
                    )?.let { alTempArray.add(it) }
                }
            }
            alTempArray.forEach { stage ->
                alAuditStage.add(stage)
            }
        }
        return alAuditStage
    }

    /**
     * Binds every view field inside one try. A missing id is only logged, and the lateinit fields
     * after it stay unset and throw when first used.
     */
    private fun init() {
        try {
            btnSchedule = findViewById(R.id.btnSchedule)

            cvAuditType = findViewById(R.id.cvAuditType)
            cvAuditStage = findViewById(R.id.cvAuditStage)
            cvBrand = findViewById(R.id.cvBrand)
            cvVendor = findViewById(R.id.cvVendor)
            cvPOS = findViewById(R.id.cvPOS)
            cvProductCode = findViewById(R.id.cvProductCode)
            cvSampleSize = findViewById(R.id.cvSampleSize)
            cvAuditDate = findViewById(R.id.cvAuditDate)
            cvStartTime = findViewById(R.id.cvStartTime)
            cvEndTime = findViewById(R.id.cvEndTime)
            cvProductionLine = findViewById(R.id.cvProductionLine)
            cvReportType = findViewById(R.id.cvReportType)
            cvColors = findViewById(R.id.cvColor)
            cvStyles = findViewById(R.id.cvStyle)
            cvSizes = findViewById(R.id.cvSizes)
            cvVendorUnit = findViewById(R.id.cvVendorUnit)
            cvAql = findViewById(R.id.cvAql)

            tvAuditType = findViewById(R.id.tvAuditType)
            tvAuditStage = findViewById(R.id.tvAuditStage)
            tvBrand = findViewById(R.id.tvBrand)
            tvVendor = findViewById(R.id.tvVendor)
            tvPOS = findViewById(R.id.tvPOS)
            tvProductCode = findViewById(R.id.tvProductCode)
            tvSizes = findViewById(R.id.tvSizes)
            tvSampleSize = findViewById(R.id.tvSampleSize)
            tvAuditDate = findViewById(R.id.tvAuditDate)
            tvStartTime = findViewById(R.id.tvStartTime)
            tvEndTime = findViewById(R.id.tvEndTime)
            tvProductionLine = findViewById(R.id.tvProductionLine)
            tvReportType = findViewById(R.id.tvReportType)
            tvColors = findViewById(R.id.tvColor)
            tvStyles = findViewById(R.id.tvStyle)
            tvVendorUnit = findViewById(R.id.tvVendorUnit)
            tvAql = findViewById(R.id.tvAql)

            ivAuditType = findViewById(R.id.ivAuditType)
            ivAuditStage = findViewById(R.id.ivAuditStage)
            ivBrand = findViewById(R.id.ivBrand)
            ivVendor = findViewById(R.id.ivVendor)
            ivPOS = findViewById(R.id.ivPOS)
            ivProductCode = findViewById(R.id.ivProductCode)
            ivSizes = findViewById(R.id.ivSizes)
            ivSampleSize = findViewById(R.id.ivSampleSize)
            ivAuditDate = findViewById(R.id.ivAuditDate)
            ivStartTime = findViewById(R.id.ivStartTime)
            ivEndTime = findViewById(R.id.ivEndTime)
            ivProductionLine = findViewById(R.id.ivProductionLine)
            ivReportType = findViewById(R.id.ivReportType)
            ivColors = findViewById(R.id.ivColor)
            ivStyles = findViewById(R.id.ivStyle)
            ivVendorUnit = findViewById(R.id.ivVendorUnit)

            ivInspectionLevel = findViewById(R.id.ivInspectionLevel)
            tvInspectionLevel = findViewById(R.id.tvInspectionLevel)
            cvInspectionLevel = findViewById(R.id.cvInspectionLevel)

            elAuditType = findViewById(R.id.elAuditType)
            elAuditStage = findViewById(R.id.elAuditStage)
            elBrand = findViewById(R.id.elBrand)
            elVendor = findViewById(R.id.elVendor)
            elPOS = findViewById(R.id.elPOS)
            elProductCode = findViewById(R.id.elProductCode)
            elSizes = findViewById(R.id.elSizes)
            elSampleSize = findViewById(R.id.elSampleSize)
            elProductionLine = findViewById(R.id.elProductionLine)
            elReportType = findViewById(R.id.elReportType)
            elColors = findViewById(R.id.elColor)
            elStyles = findViewById(R.id.elStyle)
            elVendorUnit = findViewById(R.id.elVendorUnit)

            rvAuditType = findViewById(R.id.rvAuditType)
            rvReportType = findViewById(R.id.rvReportType)
            rvColors = findViewById(R.id.rvColors)
            rvSizes = findViewById(R.id.rvSizes)
            rvStyles = findViewById(R.id.rvStyle)
            rvSampleSize = findViewById(R.id.rvSampleSize)
            rvProductionLine = findViewById(R.id.rvProductionLine)
            rvVendorUnit = findViewById(R.id.rvVendorUnit)

            llVendorUnit = findViewById(R.id.llVendorUnit)
            llProductionLine = findViewById(R.id.llProductionLine)
            etProductionLine = findViewById(R.id.etProductionLine)

            customCheckBoxSizes = findViewById(R.id.cbCheck)
            customCheckBoxColors = findViewById(R.id.cbCheckColors)
            customCheckBoxStyles = findViewById(R.id.cbStyleAll)

            mactvPos = findViewById(R.id.mactvPos)

            llMajorAql = findViewById(R.id.llAql)
            llMinorAql = findViewById(R.id.llMinorAql)
            llLine = findViewById(R.id.llProduction)

            llInspectionLevel = findViewById(R.id.llInspectionLevel)
            llAuditors = findViewById(R.id.llAuditors)
        } catch (e: Exception) {
            Log.e("exception", e.toString())
        }

        // These listeners send taps to the activity itself. A view holds one click listener, so
        // eventCall and the selectXAll methods later replace them on the views they handle.
        cvAuditType!!.setOnClickListener(this)
        cvAuditStage!!.setOnClickListener(this)
        cvBrand!!.setOnClickListener(this)
        cvVendor!!.setOnClickListener(this)
        cvPOS!!.setOnClickListener(this)
        cvProductCode!!.setOnClickListener(this)
        cvSizes!!.setOnClickListener(this)
        cvSampleSize!!.setOnClickListener(this)
        cvAuditDate!!.setOnClickListener(this)
        cvStartTime!!.setOnClickListener(this)
        cvEndTime!!.setOnClickListener(this)
        cvReportType!!.setOnClickListener(this)
        cvProductionLine!!.setOnClickListener(this)
        cvStyles!!.setOnClickListener(this)
        cvColors!!.setOnClickListener(this)
        cvVendorUnit!!.setOnClickListener(this)

        customCheckBoxSizes!!.setOnClickListener(this)
        customCheckBoxColors!!.setOnClickListener(this)
        customCheckBoxStyles!!.setOnClickListener(this)

        cvAql!!.setOnClickListener(this)
        cvInspectionLevel!!.setOnClickListener(this)

        // Date, start and end time start at the device's current date and time; end equals start
        // until a start time is picked.
        val calendar = Calendar.getInstance()

        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]

        tvAuditDate!!.text = "${convertString(year)}-${convertString(month + 1)}-${convertString(day)}"
        tvStartTime!!.text = "${convertString(hour)}:${convertString(minute)}"
        tvEndTime!!.text = "${convertString(hour)}:${convertString(minute)}"

        // Touching the line field makes it focusable again after setFocusable turned that off;
        // returning false lets the normal touch handling run.
        etProductionLine!!.setOnTouchListener { v, event ->
            etProductionLine!!.isFocusable = true
            etProductionLine!!.requestFocus()
            etProductionLine!!.requestFocusFromTouch()
            false
        }
    }

    /**
     * Pads values 0 to 9 with a leading zero, so 7 becomes "07" and 12 stays "12".
     */
    private fun convertString(input: Int): String {
        return if (input < 10) {
            return "0$input"
        } else {
            "$input"
        }
    }

    /**
     * Called at the start of tap handlers so the PO field's cursor hides and the line field cannot
     * keep the focus.
     */
    private fun setFocusable() {
        mactvPos!!.isCursorVisible = false
        etProductionLine!!.isFocusable = false
    }

    /**
     * Opens the searchable list with the current id marked; KeyValue is passed as a Parcelable
     * list, and the choice comes back to onActivityResult under selector.
     */
    private fun gotoSelectionScreen(data: ArrayList<KeyValue>, selected: String, name: String, selector: Int) {
        val intent = Intent(applicationContext, SearchableListActivity::class.java)
        intent.putParcelableArrayListExtra("List", data)
        intent.putExtra("Selected", selected)
        intent.putExtra("name", name)
        startActivityForResult(intent, selector)
    }

    /**
     * Sets up the PO/style field. Suggestions start after 2 characters and entries are
     * comma-separated; it also handles item picks, Enter, and typing that ends an entry.
     */
    private fun setMacTv() {
        mactvPos = findViewById(R.id.mactvPos)
        mactvPos!!.threshold = 2
        mactvPos!!.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
        mactvPos!!.onItemClickListener =
            AdapterView.OnItemClickListener { adapterView: AdapterView<*>, _: View?, pos: Int, _: Long ->
                val str = mactvPos!!.text.toString().trim()

                // strText is the picked name, and strPos is rebuilt from the entries of the text
                // before the edit; getStyles then recomputes it from the new text.
                val strText = adapterView.getItemAtPosition(pos).toString()
                val arrPos =
                    str.split(",".toRegex()).toTypedArray()

                //holds the entered values, used to look up their keys
                val arr2 = ArrayList<String>()
                Collections.addAll(arr2, *arrPos)
                val stringBuilder = StringBuilder()
                for (item in alAllPos) {
                    if (arr2.contains(item.value)) {
                        stringBuilder.append(item.key + ",")
                    }
                }
                strPos = stringBuilder.toString()

                //replace any existing value in text and add the current clicked one
                val strPost = "${str.replace("$strText,", "")}$strText"
                // Every "name," copy of the picked entry is removed, and the entry is added again
                // at the end with a comma, so it ends up last and ready for the next token.
                val strF = "$strPost,"
                // Read before setText replaces the text, so getStyles gets the text as it was when
                // the item was picked.
                val trim = mactvPos!!.text.toString().trim { it <= ' ' }
                mactvPos!!.setText(strF)
                mactvPos!!.setSelection(strF.length)

                val brand = findViewById<View>(R.id.tvBrand).contentDescription.toString()
                val vendor = findViewById<View>(R.id.tvVendor).contentDescription.toString()
                // Outside stage "PM", picking an entry fetches its line items; in "PM" the picked
                // PP style names are themselves the entries, so nothing is fetched.
                if (!tvAuditStage!!.contentDescription.toString().equals("PM", ignoreCase = true)
                ) {
                    if (Common.isNetworkAvailable(this)) {
                        isEditAudit = false
                        getStyles(trim, brand, vendor)
                    } else {
                        Common.showToast(context, getString(R.string.connected))
                    }
                }
                // These resets run right after the request is queued and before its response, so
                // setStyleData later appends to empty lists.
                resetStyles()
                resetColors()
                resetSizes()
                //Hide soft keyboard
                val keyboard =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                keyboard.hideSoftInputFromWindow(mactvPos!!.windowToken, 0)
            }

        // Enter on key down hides the keyboard and is consumed, so no line break or focus move
        // happens.
        mactvPos!!.setOnKeyListener { v: View, keyCode: Int, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val keyboard = Objects.requireNonNull(
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                )
                keyboard.hideSoftInputFromWindow(v.windowToken, 0)
                return@setOnKeyListener true
            }
            false
        }

        // Touching the field shows the cursor again after setFocusable hid it.
        mactvPos!!.setOnTouchListener(View.OnTouchListener { _: View?, _: MotionEvent? ->
            mactvPos!!.isCursorVisible = true
            false
        })
        mactvPos!!.addTextChangedListener(object : TextWatcher {
            // Holds the text from just before each change, so onTextChanged can ignore events
            // where the text is the same, ignoring case.
            var sFieldValue = ""

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
                sFieldValue = s.toString()
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Nothing happens until a brand is chosen in stage "PM", or both brand and vendor
                // in other stages.
                val brand = tvBrand!!.contentDescription.toString()
                val vendor = tvVendor!!.contentDescription.toString()
                if (tvAuditStage!!.contentDescription.toString().equals("PM", ignoreCase = true)) {
                    if (brand.equals("", ignoreCase = true)) {
                        return
                    }
                } else if (brand.equals("", ignoreCase = true) ||
                    vendor.equals("", ignoreCase = true)
                ) {
                    return
                }

                if (tvAuditStage!!.contentDescription.toString().equals("PM", ignoreCase = true)) {
                    if (mactvPos!!.adapter != null &&
                        !s.toString().equals(sFieldValue, ignoreCase = true)
                    ) {
                        mactvPos!!.adapter.count
                        // In "PM", each change that leaves 3 or more characters starts a new PP
                        // style search, without a progress box.
                        if (s.length >= 3 && Common.isNetworkAvailable(this@SchedulePPMActivity)) {
                            isEditAudit = false
                            getPPStyles(brand, s.toString(), false)
                        }
                    }
                }

                //remove duplicate entries once a new entry is completed with a comma
                if (s.toString().endsWith(",") &&
                    !s.toString().equals(sFieldValue, ignoreCase = true)
                ) {
                    // In "PM", text ending in a comma is cleaned after 50 ms, once the view has
                    // finished its own edit. Example: "S1,s1,S2," becomes "S1,S2,", since names
                    // are compared in lower case and the trailing empty piece is skipped. The
                    // setText below triggers this watcher once more, and that pass leaves the text
                    // unchanged.
                    if (tvAuditStage!!.contentDescription.toString().equals("PM", ignoreCase = true)) {
                        Handler().postDelayed(
                            {
                                mactvPos!!.text.toString().trim { it <= ' ' }
                                val trim = mactvPos!!.text.toString().trim { it <= ' ' }
                                val arrPos = trim.split(",".toRegex()).toTypedArray()
                                var fString = ""
                                for (i in arrPos.indices) {
                                    if (!fString.lowercase().contains("${arrPos[i].lowercase()},")) {
                                        fString += arrPos[i] + ","
                                    }
                                }
                                mactvPos!!.setText(fString)
                                mactvPos!!.setSelection(fString.length)

                                if (Common.isNetworkAvailable(this@SchedulePPMActivity)) {
                                    // isComma tells the next getStyles call to read the last piece
                                    // as free text.
                                    isComma = true
                                    isEditAudit = false
                                } else {
                                    Common.showToast(
                                        context,
                                        getString(R.string.connected)
                                    )
                                }
                                // A completed entry clears the style, colour and size choices,
                                // because they depended on the old list.
                                resetStyles()
                                resetColors()
                                resetSizes()
                            }, 50
                        )
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * Binds the schedule button; the form is read only when it is tapped.
     */
    private fun scheduleAudit() {
        btnSchedule!!.setOnClickListener { view -> scheduleAuditClick(this, view) }
    }

    // Validates the scheduling form and sends it to the server
    private fun scheduleAuditClick(
        schedulePPMActivity: SchedulePPMActivity,
        view: View?
    ) = schedulePPMActivity.run {
        // Reads the ids from contentDescriptions, but the AQL values from the visible text. It
        // checks fields in a fixed order, and the first failure shows a toast and stops. Stage
        // "PM" skips the style, colour, size, line, AQL and inspection checks.
        setFocusable()
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(context, getString(R.string.connected))
            return@run
        }
        var strReportType = tvReportType!!.contentDescription.toString()
        var strPhase = tvAuditStage!!.contentDescription.toString()
        val strBrand = tvBrand!!.contentDescription.toString()
        val strVendor = tvVendor!!.contentDescription.toString()
        val strVendorUnit = tvVendorUnit!!.contentDescription.toString()

        var strStyles = tvStyles!!.contentDescription.toString()
        var strColors = tvColors!!.contentDescription.toString()
        var strSizes = tvSizes!!.contentDescription.toString()

        var strAql = tvAql!!.text.toString()
        var strMinorAql = findViewById<TextView>(R.id.tvMinorAql).text.toString()
        // A prompt shown in place of a chosen AQL counts as no selection.
        if (strAql == getString(R.string.selectAql) || strAql == getString(R.string.selectMajorAql)) strAql = ""
        if (strMinorAql == getString(R.string.selectMinorAql)) strMinorAql = ""
        var strInspectionLevel = tvInspectionLevel!!.contentDescription.toString()
        var strAuditors = findViewById<View>(R.id.tvAuditor).contentDescription.toString()


        var strAuditDate = tvAuditDate!!.text.toString()

        var strStartDate = tvStartTime!!.text.toString()


        if (strReportType == "") {
            Common.showToast(context, getString(R.string.selectReportTypeFirst))

            return@run
        }
        if (strPhase == "") {
            Common.showToast(context, getString(R.string.selectInspectionStageFirst))
            return@run
        }
        if (strBrand == "") {
            Common.showToast(context, getString(R.string.selectBrandFirst))
            return@run
        }
        if (strVendor == "") {
            Common.showToast(context, getString(R.string.selectVendorFirst))
            return@run
        }
        if (strVendorUnit == "" && llVendorUnit!!.visibility == View.VISIBLE) {
            Common.showToast(context, getString(R.string.selectVendorUnitFirst))
            return@run
        }
        // The loop trims whitespace at both ends of the text. For "  P1, " startIndex moves to 2,
        // endIndex moves back to 4, and the result is "P1,". A field of only spaces gives "",
        // which also clears strPos.
        val strPos2 = mactvPos!!.text.toString()

        // Trim leading and trailing whitespace from the entered POs
        val lastIndex = strPos2.length - 1
        var startIndex = 0
        var startFound = false
        var endIndex = lastIndex

        while (startIndex <= endIndex) {
            val index = if (!startFound) startIndex else endIndex
            val matches = strPos2.get(index) <= ' '
            if (!startFound) {
                if (matches) startIndex++ else startFound = true
            } else {
                if (!matches) break
                endIndex--
            }
        }

        var subSequence = strPos2.subSequence(startIndex, endIndex + 1).toString()
        if (subSequence.equals("", true)) {
            strPos = ""
        }
        // Without POs or styles, the prompt depends on the flow and on whether the report id is
        // 500 or more; parseInt throws if the id is not numeric.
        if (strPos == "") {
            if (!strPhase.equals("PM", true)) {
                if (isPoStyle) {
                    Common.showToast(context, getString(R.string.selectPOsFirst))
                    return@run
                }
                var intReportType = Integer.parseInt(strReportType)
                if (intReportType >= 500) {
                    Common.showToast(context, getString(R.string.selectStylesFirst))
                    return@run
                } else {
                    Common.showToast(context, getString(R.string.selectRefNoFirst))
                    return@run
                }

            } else {
                Common.showToast(context, getString(R.string.selectStyleFirst))
                return@run
            }
        }
        if (strStyles == "" && !strPhase.equals("PM", true)) {
            if (isPoStyle) {
                Common.showToast(context, getString(R.string.selectStylesFirst))
            } else {
                Common.showToast(context, getString(R.string.selectPosFirst))
            }

            return@run
        }
        if (strColors == "" && !strPhase.equals("PM", true)) {
            Common.showToast(context, getString(R.string.selectColorsFirst))

            return@run
        }
        if (strSizes == "" && !strPhase.equals("PM", true)) {
            Common.showToast(context, getString(R.string.selectSizesFirst))

            return@run
        }
        // The line is required only while its row is shown; the "0_" placeholder from setLineData
        // counts as a choice.
        if (strProductionLine == "" && !strPhase.equals(
                "PM",
                true
            ) && findViewById<View>(R.id.llProduction).visibility == View.VISIBLE
        ) {
            Common.showToast(context, getString(R.string.selectProductionLineFirst))

            return@run
        }
        // While the new-line row is shown, it must contain text.
        if (llProductionLine!!.visibility == View.VISIBLE && etProductionLine!!.length() == 0 && !strPhase.equals(
                "PM",
                true
            )
        ) {
            Common.showToast(context, getString(R.string.enterTheProductionLineFirst))
            etProductionLine!!.requestFocus()

            return@run
        }
        if (llProductionLine!!.visibility == View.VISIBLE && etProductionLine!!.length() > 0 && !strPhase.equals("PM", true)) {

            // While the new-line row is shown, the typed production line gets a "0_" prefix. Skipping
            // the prefix would change the value sent to the server.
            strProductionLine = "0_" + etProductionLine!!.text
        }
        // AQL and inspection checks apply only to rows that setReportDependentData or
        // setAuditStageDependentData left visible.
        if (strAql == "" && !strPhase.equals(
                "PM",
                true
            ) && findViewById<View>(R.id.llAql).visibility == View.VISIBLE
        ) {
            Common.showToast(context,  getString(R.string.selectAqlFirst))
            return@run
        }

        if (strMinorAql == "" && !strPhase.equals(
                "PM",
                true
            ) && findViewById<View>(R.id.llMinorAql).visibility == View.VISIBLE
        ) {
            Common.showToast(context, getString(R.string.minoraqlfirst))
            return@run
        }

        if (strInspectionLevel == "" && !strPhase.equals(
                "PM",
                true
            ) && findViewById<View>(R.id.llInspectionLevel).visibility == View.VISIBLE
        ) {
            Common.showToast(
                context,
                getString(R.string.pleaseSelectInspectionLevel)
            )
            return@run
        }
        if (strAuditors.equals("", true) && findViewById<View>(R.id.llAuditors).visibility == View.VISIBLE) {
            Common.showToast(context,  getString(R.string.inspectorfirst))
            return@run
        }
        // A caller-supplied AuditCode turns the request into a reschedule: the code is sent, and
        // the reschedule endpoint is used below.
        var strAuditCode = ""
        if (intent.hasExtra("AuditCode")) {
            strAuditCode = intent.getStringExtra("AuditCode")!!
        }
        var isPM = strPhase.equals("PM", true)
        val pgb = ProgressBox()
        try {
            pgb.show(context)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // The button stays disabled while the request is running, so a second tap cannot send the
        // form twice.
        btnSchedule!!.isEnabled = false
        var mClient =
            OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(
                300,
                TimeUnit.SECONDS
            ).build()

        // The arguments are passed by position, so their order must match
        // APIParams.scheduleParams.
        var formBody = APIParams.scheduleParams(
            strReportType,
            strPhase,
            strBrand,
            strVendor,
            strVendorUnit,
            strPos,
            strStyles,
            strColors,
            strSizes,
            strProductionLine,
            strAuditDate,
            strStartDate,
            endTime,
            strInspectionLevel,
            strAql,
            strMinorAql,
            strAuditors,
            Common.getDeviceId(context),
            strAuditCode,
            "",
            isPM,
            isPoStyle,
            "", "", "", ""
        )
        var scheduleUrl = "quonda/schedule-audit.php"
        if (strAuditCode != "") {
            scheduleUrl = "quonda/re-schedule-audit.php"
        }
        // The same client and response handling serve both new and rescheduled audits; only the
        // endpoint differs.
        var request = API.POST(applicationContext, scheduleUrl, formBody)



        // The reply is handled by SchedulePPMActivityScheduleAudit11: on status 200 it passes
        // data.auditData.auditCode on to getAuditData, otherwise it shows the message.
        mClient.newCall(request!!).enqueue(SchedulePPMActivityScheduleAudit11(this, pgb, Ref.ObjectRef<String>().apply { element = strAuditCode }))

    }

    /**
     * Fetches the full audit data for the audit code the server returned and saves the raw
     * response with Common.saveAuditDataSch before parsing it. It then updates the logout value,
     * shows a success message, posts a notification and returns to MainActivity. strAuditCode is
     * the caller's original code and is "" for a new schedule.
     */
    fun getAuditData(auditCode: String, pgb: ProgressBox, strAuditCode: String) {
        val mClient =
            OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(
                300,
                TimeUnit.SECONDS
            ).build()


        var formBody = APIParams.getEmailParams(auditCode)
        var request = API.POST(applicationContext, "quonda/audit-data.php", formBody)

        mClient.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        pgb.dialog.hide()

                        pgb.dialog.dismiss()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : ${e.toString()}")
            }

            override fun onResponse(call: Call, response: Response) {
                val response = response.body!!.string()
                Log.e("response", response)
                runOnUiThread {
                    try {
                        // The whole response body is saved before any parsing, so a JSON error
                        // below does not stop it from being stored.
                        Common.saveAuditDataSch(context, auditCode, response)
                        try {
                            val j = JSONObject(response)
                            if (j.has("logout")) {
                                val logout = j.getString("logout")
                                Common.LOGOUT = logout
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // An empty original code means a new schedule; otherwise the audit was
                        // rescheduled, and the message is chosen the same way for the toast and
                        // the notification.
                        if (strAuditCode == "") {
                            Common.showToast(
                                context,
                                getString(R.string.inspectionScheduledSuccessfully)
                            )
                        } else {
                            Common.showToast(
                                context,
                                getString(R.string.inspectionRescheduledSuccessfully)
                            )
                        }
                        // The same message is the notification text and, after a leading space,
                        // the end of its title, so the title reads as the audit code followed by
                        // the message.
                        getString(if (strAuditCode == "") R.string.inspectionScheduledSuccessfully else R.string.inspectionRescheduledSuccessfully).let { sendNotification(it, auditCode, " $it") }
                        gotoMainActivity()
                    } catch (ex: Exception) {
                        Log.e("Exception --5", ex.toString())
                        ex.printStackTrace()

                    }
                    try {
                        pgb.dialog.hide()

                        pgb.dialog.dismiss()
                    } catch (ex: Exception) {
                        ex.printStackTrace()

                    }
                }
            }

        })

    }

    /**
     * Resets Common.isPastAuditCalled, opens MainActivity and finishes this screen.
     */
    private fun gotoMainActivity() {
        var intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK;
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        Common.isPastAuditCalled = false
        startActivity(Intent(intent))
        finish()
    }

    /**
     * Posts a high-priority notification that opens MainActivity when tapped. Id 2 is fixed, so
     * each new notification replaces the previous one.
     */
    fun sendNotification(sMessage: String?, sAuditCode: String, scheduled: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(this, "Quonda")
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setTicker(sAuditCode + scheduled)
            .setPriority(Notification.PRIORITY_MAX)
            .setCategory("msg")
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.icon_qbeta_1)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.icon_qbeta_1))
            .setContentTitle(sAuditCode + scheduled)
            .setContentText(sMessage)
            .setSubText(sMessage)
            .setDefaults(Notification.DEFAULT_ALL)
            .setStyle(NotificationCompat.BigTextStyle().bigText(sMessage))


        // Pending intent to open the main activity on clicking the notification
        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates one pending intent, and
        // FLAG_IMMUTABLE keeps other apps from changing it.
        val pendingIntent =
            PendingIntent.getActivity(applicationContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, LOCK_NAME)
        // The wake lock has a 15 second timeout, so it is released by itself.
        wakelock.acquire(15000)
        // Channels exist only from API 26; the channel id must match the one given to the builder
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel("Quonda", "Quonda", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val notification: Notification = builder.build()
        notificationManager.notify(2, notification)
    }

    /**
     * Checkbox list adapter shared by styles, colours and sizes; check holds "Styles", "Colors" or
     * "Sizes". As an inner class it reads and writes the activity's checked lists and flags
     * directly, and keyValue is the server response passed back to setColorsData and setSizesData
     * when a row is tapped.
     */
    inner class RVCheckBoxes(
        ctx: Context, private val aData: ArrayList<KeyValue>,
        var check: String, private val keyValue: KeyValue
    ) :
        RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {
        private val context: Context

        init {
            context = ctx
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_checkbox_item_start, parent, false)
            return ViewHolder(view, context, aData, check, keyValue)
        }

        /**
         * The click listener is removed while the checked state is set and attached again
         * afterwards. A row starts from the list's select-all flag and is ticked if its key is in
         * the checked list, so recycled rows show the right state.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value
            holder.cbCheck.setOnClickListener(null)
            if (check.equals("Sizes", ignoreCase = true)) {
                holder.cbCheck.isChecked = isSelectedAllSizes

                for (j in checkedDataSizes.indices) {
                    if (aData[position].key!! == checkedDataSizes[j]) {
                        holder.cbCheck.isChecked = true
                        break
                    }
                }

            } else if (check.equals("Styles", ignoreCase = true)) {
                holder.cbCheck.isChecked = isSelectedAllStyles

                for (j in checkedDataStyles.indices) {
                    if (aData[position].key!! == checkedDataStyles[j]) {
                        holder.cbCheck.isChecked = true
                        break
                    }
                }

            } else if (check.equals("Colors", ignoreCase = true)) {
                holder.cbCheck.isChecked = isSelectedAllColors

                for (j in checkedDataColors.indices) {
                    if (aData[position].key!! == checkedDataColors[j]) {
                        holder.cbCheck.isChecked = true
                        break
                    }
                }
            }
            holder.cbCheck.setOnClickListener(holder)
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        /**
         * Both a tap on the row and a tap on its box go to onClick.
         */
        inner class ViewHolder(
            view: View, var context: Context, var aData: ArrayList<KeyValue>,
            var check: String, var keyValue: KeyValue
        ) : RecyclerView.ViewHolder(view), View.OnClickListener {
            var tvTitle: TextView
            var cbCheck: CustomCheckBox
            private val checkData = booleanArrayOf(false)

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
                cbCheck = view.findViewById(R.id.cbCheck)
                view.setOnClickListener(this)

                // Start checked when there is a single option or all options of this kind are selected
                if (aData.size == 1 || (isSelectedAllStyles && check.equals("Styles", ignoreCase = true)) ||
                    (isSelectedAllColors && check.equals("Colors", ignoreCase = true)) ||
                    (isSelectedAllSizes && check.equals("Sizes", ignoreCase = true))
                )
                    // checkData[0] is one flag per holder, not per row, and it starts true if any
                    // key in the whole list is already checked; taps decide from the checked list
                    // instead.
                    checkData[0] = true


                if (check.equals("Styles", ignoreCase = true)) {
                    for (keyValues in aData) {

                        for (k in checkedDataStyles.indices) {
                            if (keyValues.key!! == checkedDataStyles[k]) {
                                checkData[0] = true
                                break
                            }
                        }

                    }
                } else if (check.equals("Colors", ignoreCase = true)) {
                    for (keyValues in aData) {

                        for (k in checkedDataColors.indices) {
                            if (keyValues.key!! == checkedDataColors[k]) {
                                checkData[0] = true
                                break
                            }
                        }

                    }
                } else if (check.equals("Sizes", ignoreCase = true)) {
                    for (keyValues in aData) {
                        for (k in checkedDataSizes.indices) {
                            if (keyValues.key!! == checkedDataSizes[k]) {
                                checkData[0] = true
                                break
                            }
                        }
                    }
                }
            }
            /**
             * Toggles this row's key in the matching checked list. Unchecking also clears the
             * select-all flag and unticks that box. The next level is then rebuilt (styles rebuild
             * colours and sizes, colours rebuild sizes) along with the summary. Example: colours
             * (1,"Red") and (2,"Blue") checked in the order "2","1" give "Blue, Red" and "2,1".
             */
            override fun onClick(v: View?) {

                val sbIDs = StringBuilder()
                val sbData = StringBuilder()
                var aDataChecked = ArrayList<String>()
                var aTempData = ArrayList<KeyValue>()

                if (check.equals("Styles", ignoreCase = true)) {
                    if (!checkedDataStyles.contains(aData[adapterPosition].key)) {
                        checkData[0] = true
                        if(!checkedDataStyles.contains(aData[adapterPosition].key))
                            checkedDataStyles.add(aData[adapterPosition].key!!)
                        cbCheck.setChecked(true, true)
                    } else {
                        isSelectedAllStyles=false
                        checkCCStyles[0] = false
                        customCheckBoxStyles!!.setChecked(false, false)
                        checkedDataStyles.remove(aData[adapterPosition].key)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }

                    // setColorsData resets colours and sizes, so changing a style drops every
                    // colour and size pick.
                    setColorsData(keyValue)
                    aDataChecked = checkedDataStyles
                    aTempData = alStyles
                } else if (check.equals("Colors", ignoreCase = true)) {
                    if (!checkedDataColors.contains(aData[adapterPosition].key)) {

                        checkData[0] = true
                        if(!checkedDataColors.contains(aData[adapterPosition].key))
                            checkedDataColors.add(aData[adapterPosition].key!!)
                        cbCheck.setChecked(true, true)
                    } else {

                        isSelectedAllColors=false
                        checkCCColors[0] = false
                        customCheckBoxColors!!.setChecked(false, false)

                        checkedDataColors.remove(aData[adapterPosition].key)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }
                    setSizesData(keyValue)
                    aDataChecked = checkedDataColors
                    aTempData = alColors
                } else if (check.equals("Sizes", ignoreCase = true)) {
                    if (!checkedDataSizes.contains(aData[adapterPosition].key)) {
                        checkData[0] = true
                        if(!checkedDataSizes.contains(aData[adapterPosition].key))
                            checkedDataSizes.add(aData[adapterPosition].key!!)
                        cbCheck.setChecked(true, true)
                    } else {

                        isSelectedAllSizes=false
                        checkCCSizes[0] = false
                        customCheckBoxSizes!!.setChecked(false, false)

                        checkedDataSizes.remove(aData[adapterPosition].key)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)

                    }

                    aDataChecked = checkedDataSizes
                    aTempData = alSizes
                }

                // The summary follows the checked order, not the list order.
                for (i in aDataChecked.indices) {

                    for (k in aTempData.indices) {
                        if (aDataChecked[i].equals(aTempData[k].key, ignoreCase = true)) {
                            sbData.append(
                                aTempData[k].value
                            )
                                .append(", ")

                            sbIDs.append(aTempData[k].key)
                                .append(",")

                            break
                        }
                    }

                }
                // Drop the trailing separators; fails when nothing is selected
                var sData = ""
                var sName = ""
                // With nothing left checked, substring throws and both strings stay "", so the
                // prompt text is shown below.
                try {
                    sData = sbIDs.toString()
                    sData = sData.substring(0, sData.length - 1)
                    sName = sbData.toString()
                    sName = sName.substring(0, sName.length - 2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (check.equals("Styles", ignoreCase = true)) {
                    tvStyles!!.text = sName
                    tvStyles!!.contentDescription = sData
                    if (sName == "")
                        tvStyles!!.setText(getString(R.string.selectStyles))
                } else if (check.equals("Colors", ignoreCase = true)) {
                    tvColors!!.text = sName
                    tvColors!!.contentDescription = sData
                    if (sName == "")
                        tvColors!!.setText(getString(R.string.selectColors))
                } else if (check.equals("Sizes", ignoreCase = true)) {
                    tvSizes!!.text = sName
                    tvSizes!!.contentDescription = sData
                    if (sName == "")
                        tvSizes!!.setText(getString(R.string.selectSizes))
                }
            }
        }
    }
}
