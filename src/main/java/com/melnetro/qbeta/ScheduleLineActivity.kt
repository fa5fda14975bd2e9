/*
 * Drives the form for scheduling a line audit. The user picks a report type, audit stage, brand,
 * vendor, unit, styles or reference numbers, POs, colours, sizes, style sets, AQL levels,
 * inspection level, auditor, line, date and times, and the form posts them to the server. Each
 * choice is kept twice: as an id in a view's contentDescription beside its name in the view's
 * text, and in the SaveData view model so restoreData can replay it after recreation. Choices
 * cascade: a report decides which rows show, a brand fills vendors and AQL defaults, and a vendor
 * fills units and loads POs or styles through getPos. Ticked POs then narrow the colours, which
 * narrow the sizes and style sets. Pickers start with the SELECT_* request codes and return
 * through onActivityResult, which calls the matching handler; scheduleAudit checks the fields in a
 * fixed order before posting.
 */
package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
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
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.core.app.NotificationCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.melnetro.qbeta.Common.Companion.isNetworkAvailable
import com.melnetro.qbeta.Common.Companion.showToast
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Data
import com.melnetro.qbeta.models.Login
import com.melnetro.qbeta.models.SaveData
import com.melnetro.qbeta.ppm.SchedulePPMActivity
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * The activity keeps all form state in its own fields. Lists named al... hold the choices on
 * offer, lists named checkedData... hold the keys the user ticked, and the one-element boolean
 * arrays are flags whose [0] slot nested lambdas and the adapter flip in place.
 */
@SuppressLint("SetTextI18n", "CutPasteId")
class ScheduleLineActivity : BaseActivity() {
    /**
     * The three select-all flags are read by RVCheckBoxes when it binds a row: a true flag ticks
     * every row of that list before the per-key check runs.
     */
    var isSelectedAllSizes: Boolean = false
    var isSelectedAllColors: Boolean = false
    var isSelectedAllStyles: Boolean = false
    /**
     * Select-all flag for the style set list, read by RVCheckBoxes and set by selectMMSData,
     * selectAllData and setMMSAdapter.
     */
    private var isSelectedAllMMS: Boolean = false
    /**
     * Keys of the ticked rows in the order they were ticked. Each change is also written to the
     * matching saveData list so a recreated activity can tick them again.
     */
    private var checkedDataSizes: ArrayList<String> = ArrayList()
    private var checkedDataColors: ArrayList<String> = ArrayList()
    private var checkedDataStyles: ArrayList<String> = ArrayList()
    /**
     * checkCCMMS[0] is the state of the style set select-all box: the select-all handler flips it,
     * and a full manual selection or resetMMS sets it.
     */
    private val checkCCMMS = booleanArrayOf(false)
    /**
     * checkMMS[0] is whether the style set panel is expanded; onMmsToggle flips it and resetMMS
     * sets it back to false.
     */
    private val checkMMS = booleanArrayOf(false)

    private var checkedDataMMS: ArrayList<String> = ArrayList()
    /**
     * Style sets on offer, as set id and set name, limited to the styles whose ids are in strPos.
     */
    private var alMMS: ArrayList<KeyValue> = ArrayList()
    /**
     * Last parsed server response holding line items and style sets. getPos, getEditData and
     * setLineItems overwrite it, and the style text handlers read it with !!, so before the first
     * response those calls throw and are caught.
     */
    var kvStyles: KeyValue? = null
    lateinit var llAuditors: LinearLayout
    lateinit var llLine: LinearLayout
    lateinit var llMajorAql: LinearLayout
    lateinit var llMinorAql: LinearLayout
    lateinit var llInspectionLevel: LinearLayout
    lateinit var llVendorUnit: LinearLayout
    lateinit var customCheckBoxSizes: CustomCheckBox
    lateinit var customCheckBoxColors: CustomCheckBox
    lateinit var customCheckBoxStyles: CustomCheckBox
    private lateinit var customCheckBoxMMS: CustomCheckBox
    lateinit var tvAuditStage: TextView
    private lateinit var tvReportType: TextView
    private lateinit var tvAuditDate: TextView
    lateinit var tvAuditType: TextView
    private lateinit var tvAql: TextView
    private lateinit var tvInspectionLevel: TextView
    lateinit var tvBrand: TextView
    lateinit var tvVendor: TextView
    private lateinit var tvVendorUnit: TextView
    private lateinit var tvProductionLine: TextView
    lateinit var tvPOS: TextView
    private lateinit var tvProductCode: TextView
    private lateinit var tvEndTime: TextView
    private lateinit var tvSampleSize: TextView
    private lateinit var tvMMS: TextView
    private lateinit var cvMMS: CardView
    private lateinit var tvSizes: TextView
    lateinit var cvSizes: CardView
    private lateinit var tvColors: TextView
    lateinit var cvColors: CardView
    private lateinit var tvStyles: TextView
    lateinit var cvStyles: CardView
    lateinit var cvAuditStage: CardView
    lateinit var cvReportType: CardView
    lateinit var cvAuditDate: CardView
    lateinit var cvAuditType: CardView
    lateinit var cvAql: CardView
    lateinit var cvInspectionLevel: CardView
    lateinit var cvBrand: CardView
    lateinit var cvVendor: CardView
    lateinit var cvVendorUnit: CardView
    lateinit var cvProductionLine: CardView
    lateinit var cvPOS: CardView
    lateinit var cvProductCode: CardView
    lateinit var cvStartTime: CardView
    lateinit var cvEndTime: CardView
    lateinit var cvSampleSize: CardView
    lateinit var rvAuditType: RecyclerView
    lateinit var rvReportType: RecyclerView
    lateinit var rvVendorUnit: RecyclerView
    lateinit var rvProductionLine: RecyclerView
    lateinit var rvSampleSize: RecyclerView
    lateinit var etProductionLine: EditText
    private lateinit var rvMMS: RecyclerView
    lateinit var rvSizes: RecyclerView
    lateinit var rvColors: RecyclerView
    lateinit var rvStyles: RecyclerView
    private lateinit var ivMMS: ImageView
    lateinit var ivSizes: ImageView
    lateinit var ivColors: ImageView
    lateinit var ivStyles: ImageView
    lateinit var ivInspectionLevel: ImageView
    private lateinit var elMMS: ExpandableLayout
    private lateinit var elSizes: ExpandableLayout
    private lateinit var elColors: ExpandableLayout
    private lateinit var elStyles: ExpandableLayout
    private lateinit var elSampleSize: ExpandableLayout
    /**
     * True when the chosen report's scheduleFlow is "PoStyle". It picks the vendor-pos endpoint
     * over brand-vendor-styles in getPos and keeps the Styles panel from being hidden in
     * setReportDependentData.
     */
    private var isPoStyle: Boolean = false
    /**
     * Adapter over sAllPos for the style autocomplete; it is rebuilt whenever the suggestions
     * change.
     */
    private var aaPos: ArrayAdapter<String>? = null
    /**
     * Suggestion pairs of style id and shown text, in the same order as the display strings in
     * sAllPos.
     */
    private var alAllPos: ArrayList<KeyValue> = ArrayList()
    private var sAllPos: ArrayList<String> = ArrayList()
    /**
     * Comma-separated style ids resolved from the autocomplete text, usually ending in a comma,
     * e.g. "11,14,". It filters POs, colours, sizes and style sets, and scheduleAudit refuses to
     * post while it is empty.
     */
    private var strPos: String = ""
    /**
     * Id of the chosen production line, "0_" while the new-line entry is chosen, or empty when
     * nothing is chosen; scheduleAudit sends it.
     */
    private var strProductionLine: String = ""
    /**
     * The five report flags are set by setReportDependentData when the matching report entry holds
     * "Y" for that field, and each one shows its row.
     */
    private var isLine = false
    private var isAuditor = false
    private var isInspectionLevel = false
    /**
     * True while an existing schedule is edited. getPos and getPPStyles return at once, and the
     * list builders read scheduleData instead of posData. The brand and vendor pickers and the
     * style text handlers set it back to false.
     */
    private var isEditAudit = false
    /**
     * Picks scheduleData over posData when setLineItems rebuilds sizes; getPos clears it once a
     * fresh response arrives.
     */
    private var isLineItemsEdit = false
    private var isMinorAql = false
    private var isMajorAql = false
    /**
     * Lets getLines run in edit mode after the user opened the unit picker; getLines clears it on
     * each run.
     */
    private var isVendorUnitClick = false
    /**
     * Id of the report applied last. setReportDependentData reloads POs only when a new id differs
     * from it.
     */
    private var sReportTypeOld = ""
    /**
     * ETD range as "yyyy-MM-dd", sent with getPos and with the schedule request.
     */
    private var sFromDate: String = ""
    private var sToDate: String = ""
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
     * lBrandVendors holds every vendor from login data as id and name. alBrandVendors pairs each
     * offered brand id with that brand's vendors text, and setBrandDependentData combines the two
     * to fill alVendors.
     */
    private val lBrandVendors = ArrayList<KeyValue>()
    private val alBrandVendors = ArrayList<KeyValue>()
    /**
     * alAuditStages holds every stage as code and name. alReportStages maps a report id to its
     * stages text, and alAuditStage holds the stages offered for the current report.
     */
    private val alAuditStages = ArrayList<KeyValue>()
    private val alReportStages = ArrayList<KeyValue>()
    private val alReportTypes = ArrayList<KeyValue>()
    private val alAuditStage = ArrayList<KeyValue>()
    /**
     * Set by the start time picker to now plus sampleSizeTime minutes, in milliseconds.
     */
    private var lTime: Long = 0
    /**
     * Minutes added to the picked start time to get the end time; only onStartTimeClick reads it.
     */
    private var sampleSizeTime: Int = 0
    lateinit var btnSchedule: Button
    private var rvColorsAdapter: RVCheckBoxes? = null
    private var rvSizesAdapter: RVCheckBoxes? = null
    private var rvStylesAdapter: RVCheckBoxes? = null
    private var rvMMSAdapter: RVCheckBoxes? = null
    /**
     * Derived from the class name, so for this class it reads
     * "com.melnetro.qbeta.ScheduleLineActivity.Lock". Renaming or moving the class changes the
     * value.
     */
    private val LOCK_NAME = ScheduleLineActivity::class.java.name + ".Lock"
    /**
     * True while onCreate loads edit data or passed vendor data itself, so restoreData skips its
     * replay. getPos and getEditData clear it when their responses arrive.
     */
    private var isDataLoad = false
    /**
     * Set when the intent carries brand extras. While true, applying a report keeps the Styles
     * panel and the AQL labels; it is cleared after a report change reloads the POs.
     */
    private var isPoSearch: Boolean = false
    /**
     * Copied to saveData so restoreData can rebuild the style suggestions from the saved ids after
     * recreation.
     */
    private var isPoSearchDataRetain: Boolean = false
    /**
     * End time from the edited schedule; scheduleAudit sends this value as the end time.
     */
    private var endTime: String = ""
    private val saveData: SaveData by viewModels()
    /**
     * The chosen report's specsFeatures value; "A" or "E" shows the style set section.
     */
    private var specsFeatures: String = ""
    /**
     * Empty for a new schedule. When set, scheduleAudit posts to the re-schedule endpoint and the
     * edit flow loads it through getEditData.
     */
    var auditCode: String = ""
    private var reportId: String = ""
    private var isComma: Boolean = false
    private var lastSelectedProductionLines = -1
    /**
     * Report flag autoSelection "Y": selectAllData then ticks every style, colour, size and style
     * set after a PO load.
     */
    private var isAutoSelection: Boolean = false
    /**
     * Report flag referenceLabel "Y": prompts then use the reference number wording instead of the
     * style wording.
     */
    private var isReferenceLabel: Boolean = false

    /**
     * Request codes that tell onActivityResult which field a picker result belongs to, so every
     * value must stay distinct.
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
    private val SELECT_LINE_ITEMS = 1241

    lateinit var llProductionLine: LinearLayout
    lateinit var ivProductionLine: ImageView
    lateinit var ivVendorUnit: ImageView
    private lateinit var elProductionLine: ExpandableLayout
    private lateinit var elPOS: ExpandableLayout
    private lateinit var elAuditType: ExpandableLayout
    private lateinit var elBrand: ExpandableLayout
    private lateinit var elVendorUnit: ExpandableLayout
    private lateinit var elAuditStage: ExpandableLayout
    private lateinit var elReportType: ExpandableLayout
    val checkColors = booleanArrayOf(false)
    val checkSizes = booleanArrayOf(false)
    val checkStyles = booleanArrayOf(false)
    val checkCCColors = booleanArrayOf(false)
    val checkCCSizes = booleanArrayOf(false)
    val checkCCStyles = booleanArrayOf(false)
    private lateinit var elVendor: ExpandableLayout
    private lateinit var elProductCode: ExpandableLayout
    private lateinit var mactvPos: MultiAutoCompleteTextView
    private lateinit var tvStartTime: TextView
    lateinit var ivAuditDate: ImageView
    lateinit var ivReportType: ImageView
    lateinit var ivAuditStage: ImageView
    lateinit var ivAuditType: ImageView
    lateinit var ivBrand: ImageView
    lateinit var ivVendor: ImageView
    lateinit var ivPOS: ImageView
    lateinit var ivProductCode: ImageView
    lateinit var ivSampleSize: ImageView
    lateinit var ivStartTime: ImageView
    lateinit var ivEndTime: ImageView
    var mContext: Context? = null
    private lateinit var helper: DbHelper
    private lateinit var data: Data
    lateinit var database: SQLiteDatabase
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_schedule_line)
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(context, getString(R.string.connected))
            finish()
        }
        // On first creation the intent is the source: the report id and audit code are read and
        // saveData is cleared and seeded with them. On recreation saveData already holds them and
        // restore copies them back.
        if (savedInstanceState == null) {
            // getStringExtra returns null when the extra is missing, and toString turns that into
            // the text "null".
            reportId = intent.getStringExtra("ReportId").toString()
            if (intent.hasExtra("AuditCode")) {
                auditCode = intent.getStringExtra("AuditCode").toString()
            }
            saveData.clear()
            saveData.reportId = reportId
            saveData.auditCode = auditCode
        }
        // restore runs before init and the handlers so auditCode and reportId are set before
        // anything reads them.
        restore()
        // init binds the views, so it must run before setAvailableData and eventCall, which both
        // use them.
        init()
        invalidateOptionsMenu()
        // Fills the picker lists from the cached login data and preselects the auditor.
        setAvailableData(Common.getLoginData(context))
        // Installs the click handlers, replacing the listeners init set on the same views.
        eventCall()
        // Configures the style autocomplete: tokenizer, item click, Enter key, focus and text
        // watcher.
        setMacTv()
        // Edit mode is set up only on first creation; on recreation restoreData reloads the edit
        // data from saveData.isEdit.
        if (intent.hasExtra("Edit") && savedInstanceState == null) {
            isEditAudit = true
            isLineItemsEdit = true
            // isDataLoad makes restoreData skip its delayed replay because getEditData will fill
            // the form.
            isDataLoad = true
            if (intent.hasExtra("AuditCode")) {
                auditCode = intent.getStringExtra("AuditCode").toString()
            }
            saveData.isEdit = isEditAudit
            saveData.auditCode = auditCode
            saveData.isLineItemEdit = isLineItemsEdit
            getEditData(auditCode)
        }
        if (savedInstanceState == null) {
            if (intent.hasExtra("ReportId") && intent.hasExtra("ReportName")) {
                // The report from the intent is applied before brand and vendor so the visibility
                // flags and the stage list exist when they are set.
                setReportDependentData(intent.getStringExtra("ReportId").toString(), intent.getStringExtra("ReportName").toString())
                saveData.reportId = intent.getStringExtra("ReportId").toString()
                saveData.reportName = intent.getStringExtra("ReportName").toString()
            }

            val i = intent
            if (i != null) {
                if (savedInstanceState == null) {
                    // Etd sets both ends of the range to the same day. EtdTo and EtdFrom are
                    // checked afterwards and override either end, so Etd alone gives a one-day
                    // range.
                    if (i.hasExtra("Etd")) {
                        sToDate = i.getStringExtra("Etd").toString()
                        sFromDate = sToDate;
                        saveData.etd = sToDate
                        findViewById<TextView>(R.id.tvFromDate).text = sFromDate
                        findViewById<TextView>(R.id.tvToDate).text = sToDate
                    }
                    if (i.hasExtra("EtdTo")) {
                        sToDate = i.getStringExtra("EtdTo").toString()
                        saveData.etdTo = sToDate
                        findViewById<TextView>(R.id.tvToDate).text = sToDate
                    }
                    if (i.hasExtra("EtdFrom")) {
                        sFromDate = i.getStringExtra("EtdFrom").toString()
                        saveData.etdFrom = sFromDate
                        findViewById<TextView>(R.id.tvFromDate).text = sFromDate
                    }
                    // Brand extras come from a PO search: they mark the search data as retained
                    // and apply the brand with isStyleSearch true.
                    if (i.hasExtra("BrandId") && i.hasExtra("Brand")) {
                        saveData.brandId = i.getStringExtra("BrandId").toString()
                        saveData.brand = i.getStringExtra("Brand").toString()
                        isPoSearchDataRetain = true
                        saveData.isPoSearchDataRetain = true
                        isPoStyle = false
                        isPoSearch = true
                        setBrandDependentData(i.getStringExtra("BrandId").toString(), i.getStringExtra("Brand").toString(), true)
                    }
                    // A passed vendor is applied one second later by loadIntentData under a
                    // progress dialog; isDataLoad keeps restoreData from replaying older saved
                    // values in the meantime.
                    if (i.hasExtra("Vendor") && i.hasExtra("VendorId")) {
                        isDataLoad = true
                        saveData.vendorId = i.getStringExtra("VendorId").toString()
                        saveData.vendor = i.getStringExtra("Vendor").toString()
                        val progressBox = ProgressBox()
                        try {
                            progressBox.show(context)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Give the screen a moment to build before loading the passed vendor
                        Handler().postDelayed({
                            loadIntentData(i, progressBox)
                        }, 1000)
                    }
                }
            }
        }
        // restoreData runs last so every list and view it replays into already exists.
        restoreData()
    }

    // Fills the PO/style suggestions from the search result intent and reloads the POs.
    private fun loadIntentData(intent: Intent, pBox: ProgressBox) {
        // isStyleSearch true makes setVendorDependentData return before it calls getPos or resets
        // anything, because the search extras supply the POs.
        setVendorDependentData(intent.getStringExtra("VendorId").toString(),
            intent.getStringExtra("Vendor").toString(), true)
        alAllPos.clear()
        sAllPos.clear()
        try {
            // For "HB" users the shown text comes from the Desc extra, for others from the Style
            // extra. Both are split on commas and paired by index with StyleId: StyleId "4,9" and
            // Style "A,B" give (4,A) and (9,B). A shorter text list throws IndexOutOfBounds, which
            // is caught and keeps the pairs built so far.
            if (Common.getLoginData(context).data?.loginData?.user?.type.equals("HB", true)) {
                val lstStyleName = intent.getStringExtra("StyleId")!!.split(",")
                val styleNameList: ArrayList<String> = ArrayList(lstStyleName)
                val lstDesc = intent.getStringExtra("Desc")!!.split(",")
                val descList: ArrayList<String> = ArrayList(lstDesc)
                for (i in styleNameList.indices) {
                    alAllPos.add(KeyValue(styleNameList[i], descList[i]))
                    sAllPos.add(descList[i])
                }
            } else {
                val lstStyleName = intent.getStringExtra("StyleId")!!.split(",")
                val styleNameList: ArrayList<String> = ArrayList(lstStyleName)
                val lstStyle = intent.getStringExtra("Style")!!.split(",")
                val styleList: ArrayList<String> = ArrayList(lstStyle)
                for (i in styleNameList.indices) {
                    alAllPos.add(KeyValue(styleNameList[i], styleList[i]))
                    sAllPos.add(styleList[i])
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Stored in saveData so restoreData can rebuild the same suggestions after recreation.
        saveData.styleId = intent.getStringExtra("StyleId").toString()
        saveData.desc = intent.getStringExtra("Desc").toString()
        saveData.style = intent.getStringExtra("Style").toString()
        saveData.po = intent.getStringExtra("Po").toString()

        // A new adapter is built over the refilled display list, and the progress dialog closes
        // before it is attached.
        aaPos =
            ArrayAdapter(this@ScheduleLineActivity,
                R.layout.multi_auto_complete_text_model,
                R.id.tvItem,
                sAllPos)

        try {
            pBox.dialog.dismiss()
            pBox.dialog.hide()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The text ends with a comma so the comma tokenizer treats the last entry as complete.
        mactvPos?.setAdapter(aaPos)
        if (Common.getLoginData(context).data?.loginData?.user?.type.equals("HB", true)) {
            strPos = intent.getStringExtra("StyleId").toString()
            mactvPos?.setText("${intent.getStringExtra("Desc")},")
        } else {
            strPos = intent.getStringExtra("StyleId").toString()
            mactvPos?.setText("${intent.getStringExtra("Style")},")
        }

        // isStyle true makes getPos send the field text and, once the response is in, tick every
        // line item it returned.
        getPos(intent.getStringExtra("BrandId").toString(),
            intent.getStringExtra("VendorId").toString(),
            true,
            intent.getStringExtra("Po").toString())
    }

    /**
     * Copies the two ids back from the view model; it runs before init, so only fields are touched
     * here.
     */
    private fun restore() {
        auditCode = saveData.auditCode
        reportId = saveData.reportId
    }

    /**
     * Replays the saved choices when onCreate did not load data itself. Edit mode reloads the
     * schedule, and the report applies at once. The remaining fields follow after 2000 ms inside a
     * progress dialog, in the order stage, brand, vendor, unit, style text, line, AQLs, dates,
     * line items and times, because brand fills the vendor list and vendor fills the unit list.
     */
    private fun restoreData() {
        if (!isDataLoad) {
            auditCode = saveData.auditCode

            isEditAudit = saveData.isEdit
            if (isEditAudit) {
                getEditData(auditCode.toString())
                isLineItemsEdit = true
            }

            if (saveData.reportId.isNotEmpty()) {
                setReportDependentData(saveData.reportId, saveData.reportName)
            }

            isPoSearchDataRetain = saveData.isPoSearchDataRetain

            // The progress dialog stays up until the delayed replay below has finished and closes
            // it.
            val pBox = ProgressBox()
            pBox.show(this@ScheduleLineActivity)

            // Saved selections are applied after a delay so the dependent lists can load first.
            Handler().postDelayed({
                if (saveData.stageId.isNotEmpty()) {
                    setAuditStageDependentData(saveData.stageId, saveData.stage)
                }
                if (saveData.brandId.isNotEmpty()) {
                    setBrandDependentData(saveData.brandId, saveData.brand, true)
                }
                if (saveData.vendorId.isNotEmpty()) {
                    setVendorDependentData(saveData.vendorId, saveData.vendor, true)
                }
                // The unit is applied directly after the empty 350 ms post; only saveData supplies
                // its id and name.
                if (saveData.unitId.isNotEmpty()) {
                    Handler().postDelayed({
                    }, 350)
                    setVendorUnitDependentData(saveData.unitId, saveData.unit)
                }
                // The saved style text is restored with the cursor at its end, and getPos with
                // isStyle false reloads the POs for the saved brand and vendor.
                if (saveData.style.isNotEmpty()) {
                    mactvPos?.setText(saveData.style)
                    mactvPos?.setSelection(saveData.style.length)

                    strPos = saveData.styleId
                    getPos(saveData.brandId, saveData.vendorId, false, strPos)
                }
                if (saveData.lineId.isNotEmpty()) {
                    setLineDependentData(saveData.lineId, saveData.line)
                }
                if (saveData.majorAqlId.isNotEmpty()) {
                    setMajorAqlDependentData(saveData.majorAqlId, saveData.majorAql)
                }
                if (saveData.minorAqlId.isNotEmpty()) {
                    setMinorAqlDependentData(saveData.minorAqlId, saveData.minorAql)
                }
                if (saveData.etdTo.isNotEmpty()) {
                    sToDate = saveData.etdTo
                }
                if (saveData.etdFrom.isNotEmpty()) {
                    sFromDate = saveData.etdFrom
                }
                // Saved line item ids rebuild the sizes from the stored response through
                // setLineItems.
                if (saveData.lineItemsId.isNotEmpty()) {
                    setLineItems(saveData.lineItemsId, "")
                }
                if (saveData.dateTime.isNotEmpty()) {
                    tvAuditDate?.text = saveData.dateTime
                }
                if (saveData.startTime.isNotEmpty()) {
                    tvStartTime?.text = saveData.startTime
                }
                if (saveData.endTime.isNotEmpty()) {
                    tvEndTime?.text = saveData.endTime
                }
                try {
                    pBox.dialog.dismiss()
                    pBox.dialog.hide()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 2000)

            // With retained PO search data, one second after creation the vendor is reapplied with
            // isStyleSearch, the suggestion pairs are rebuilt from the saved ids, and POs are
            // reloaded with the saved PO text. This runs before the 2000 ms replay above.
            if (isPoSearchDataRetain) {
                isPoStyle = false
                isPoSearch = true

                if (saveData.styleId.isNotEmpty()) {
                    Handler().postDelayed({
                        setVendorDependentData(saveData.vendorId, saveData.vendor, true)
                        alAllPos.clear()
                        sAllPos.clear()
                        try {
                            // Same pairing rule as loadIntentData: "HB" users see the saved desc
                            // text, others the saved style text, paired by index with the saved
                            // style ids.
                            if (Common.getLoginData(context).data?.loginData?.user?.type.equals("HB",
                                    true)) {
                                val lstStyleName = saveData.styleId.split(",")
                                val styleNameList: ArrayList<String> = ArrayList(lstStyleName)
                                val lstDesc = saveData.desc.split(",")
                                val descList: ArrayList<String> = ArrayList(lstDesc)
                                for (i in styleNameList.indices) {
                                    alAllPos.add(KeyValue(styleNameList[i], descList[i]))
                                    sAllPos.add(descList[i])
                                }
                            } else {
                                val lstStyleName = saveData.styleId.split(",")
                                val styleNameList: ArrayList<String> = ArrayList(lstStyleName)
                                val lstStyle = saveData.style.split(",")
                                val styleList: ArrayList<String> = ArrayList(lstStyle)
                                for (i in styleNameList.indices) {
                                    alAllPos.add(KeyValue(styleNameList[i], styleList[i]))
                                    sAllPos.add(styleList[i])
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        aaPos =
                            ArrayAdapter(this@ScheduleLineActivity,
                                R.layout.multi_auto_complete_text_model,
                                R.id.tvItem,
                                sAllPos)
                        mactvPos?.setAdapter(aaPos)
                        if (Common.getLoginData(context).data?.loginData?.user?.type.equals("HB",
                                true)) {
                            strPos = saveData.styleId.toString()
                            mactvPos?.setText("${saveData.desc},")
                        } else {
                            strPos = saveData.styleId.toString()
                            mactvPos?.setText("${saveData.style},")
                        }

                        // isStyle true also ticks all returned line items once the response
                        // arrives.
                        getPos(saveData.brandId.toString(),
                            saveData.vendorId.toString(),
                            true,
                            saveData.po.toString())
                    }, 1000)
                }
            }
        }
    }

    /**
     * Clears the line item choice: the label goes back to its prompt and the id list kept in
     * cvLineItems's contentDescription is emptied, which is what scheduleAudit sends.
     */
    private fun resetLineItems() {

        (findViewById<View>(R.id.tvLineItems) as TextView).apply {
            text = getString(R.string.selectLineItems)
        }
        findViewById<View>(R.id.cvLineItems).contentDescription = ""
    }

    /**
     * Fills the auditor, report, stage, brand, vendor, AQL and inspection level lists from login
     * data. Each !! throws when login data lacks that list, so a missing list ends onCreate with
     * an exception.
     */
    private fun setAvailableData(loginData: Login) {
        for (i in loginData.data?.loginData?.auditors!!) {
            alAuditors.add(KeyValue(i.id.toString(), i.name))
        }
        var brandIds = ""
        //Finding the available brands for the selected report
        for (i in loginData.data?.loginData?.quonda?.reports!!) {
            alReportTypes.add(KeyValue(i.id.toString(), i.name))
            alReportStages.add(KeyValue(i.id.toString(), i.stages))
            // The report id comes from the intent extra, not saveData, so on recreation the brand
            // filter still follows the report the activity was started with.
            if (intent.getStringExtra("ReportId").toString().equals(i.id.toString(), true)) {
                brandIds = i.brands
            }
        }

        alReportTypes.sort()
        loginData.data?.loginData?.quonda?.auditStages?.sortedBy { it.name }

        loginData.data?.loginData?.brands?.sortedBy { it.name }

        // Preselect the logged-in user as auditor
        for (j in 0 until alAuditors.size) {
            // The comparison ignores case. The id is stored on both cvAuditor and tvAuditor, and
            // scheduleAudit reads tvAuditor's contentDescription.
            if (alAuditors[j].key.equals(loginData.data?.loginData?.user?.auditorId.toString(), true)) {
                findViewById<TextView>(R.id.tvAuditor).text = alAuditors[j].value
                findViewById<View>(R.id.cvAuditor).contentDescription = alAuditors[j].key
                findViewById<TextView>(R.id.tvAuditor).contentDescription = alAuditors[j].key
                break
            }
        }

        // Stage codes and names; resetStagesList later picks the ones a report allows from this
        // full list.
        for (i in loginData.data?.loginData?.quonda?.auditStages!!) {
            alAuditStages.add(KeyValue(i.code, i.name))
        }

        // brandIds "3,7" keeps only brands 3 and 7, while an empty report brand list keeps every
        // brand. Each kept brand also stores its vendors text for setBrandDependentData.
        val brandIdList = brandIds.split(",".toRegex()).toTypedArray()
        for (i in loginData.data?.loginData?.brands!!) {
            if (brandIds.equals("", true)) {
                alBrands.add(KeyValue(i.id.toString(), i.name))
                alBrandVendors.add(KeyValue(i.id.toString(), i.vendors.toString()))
            } else {
                for (k in brandIdList) {
                    if (i.id.toString().equals(k, true)) {
                        alBrands.add(KeyValue(i.id.toString(), i.name))
                        alBrandVendors.add(KeyValue(i.id.toString(), i.vendors.toString()))
                        break
                    }
                }
            }
        }

        // Every vendor of the login data; setBrandDependentData narrows them to the chosen brand's
        // vendors.
        for (i in loginData.data?.loginData?.vendors!!) {
            lBrandVendors.add(KeyValue(i.id.toString(), i.name))
        }

        for (i in loginData.data?.loginData?.quonda?.aqlStandards!!) {
            alAql.add(KeyValue(i.id.toString(), i.name))
        }

        for (i in loginData.data?.loginData?.quonda?.inspectionLevels!!) {
            alInspectionLevel.add(KeyValue(i.id.toString(), i.name))
        }

        //Brand Auto Selection if it is single, at once: an edited schedule arriving later must not be reset by it
        Handler().postDelayed(
            {
                val strBrandId: String
                val strBrandName: String
                // Runs only when exactly one brand is offered, and applies it with isStyleSearch
                // false.
                if (alBrands.size == 1) {
                    strBrandId = alBrands[0].key.toString()
                    strBrandName = alBrands[0].value
                    setBrandDependentData(strBrandId, strBrandName, false)
                }
            },
            0,
        )
    }

    private fun eventCall() {
        // The report picker has no precondition; the current report id is passed as "Selected" so
        // the picker can mark it.
        cvReportType?.setOnClickListener {
            setFocusable()
            val selectedReportType = tvReportType?.contentDescription.toString()
            val title = getString(R.string.selectReportType)

            // Each picker is told which field it serves through its SELECT_* request code.
            gotoSelectionScreen(alReportTypes, selectedReportType, title, SELECT_REPORT_TYPE)
        }

        // Line items need a brand, a vendor and a style text ending in a comma, i.e. a completed
        // entry. For example "S1,S2," passes, while "S1,S2" or an empty text shows the style or
        // reference prompt.
        findViewById<View>(R.id.cvLineItems).setOnClickListener {
            val strSelectedBrandsId = tvBrand?.contentDescription.toString()
            val strSelectedVendorsId = tvVendor?.contentDescription.toString()

            if (strSelectedBrandsId == "") {
                Common.showToast(context, getString(R.string.selectBrandFirst))
                return@setOnClickListener
            }
            if (strSelectedVendorsId == "") {
                Common.showToast(context, getString(R.string.selectVendorFirst))
                return@setOnClickListener
            }

            val strAllSelectedRefNo = mactvPos?.text.toString()
            val strSelectRefNos = strAllSelectedRefNo.trim()

            // The picker gets the trimmed style text and the report id; its result comes back
            // under SELECT_LINE_ITEMS.
            val i = Intent(applicationContext, SelectLineItemsActivity::class.java)
            setFocusable()
            i.putExtra("RefNo", strSelectRefNos)
            i.putExtra("ReportId", tvReportType?.contentDescription.toString())
            try {
                if (strSelectRefNos.isNotEmpty()) {
                    val lastChar = strSelectRefNos.substring(strSelectRefNos.length - 1)
                    Log.e("lastChar", lastChar)
                    if (!lastChar.equals(",", true)) {
                        Common.showToast(context, if (!isReferenceLabel) getString(R.string.styleNotSel) else getString(R.string.refNotSel))
                        return@setOnClickListener
                    }
                } else if (strSelectRefNos.isEmpty()) {
                    Common.showToast(context, if (!isReferenceLabel) getString(R.string.styleNotSel) else getString(R.string.refNotSel))
                    return@setOnClickListener
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // "Edit"="Y" tells the line item picker that this is an edited schedule.
            if (isLineItemsEdit) {
                i.putExtra("Edit", "Y")
            }
            // The ids already chosen are passed so the picker can preselect them.
            i.putExtra("Selected", findViewById<View>(R.id.cvLineItems).contentDescription.toString())
            startActivityForResult(i, SELECT_LINE_ITEMS)
        }

        // The from date picker opens at sFromDate, or at today when sFromDate cannot be parsed.
        findViewById<View>(R.id.cvFromDate).setOnClickListener {
            val strSelectedBrandsId = tvBrand?.contentDescription.toString()
            val strSelectedVendorsId = tvVendor?.contentDescription.toString()
            setFocusable()
            val c = Calendar.getInstance()
            var year = c.get(Calendar.YEAR)
            var month = c.get(Calendar.MONTH)
            var day = c.get(Calendar.DAY_OF_MONTH)

            // SimpleDateFormat without a locale uses the default locale, which onAuditDateClick
            // and onStartTimeClick change to the configuration locale.
            try {
                val date1 = SimpleDateFormat("yyyy-MM-dd").parse(sFromDate)
                val mcurrentDate = Calendar.getInstance()
                mcurrentDate.time = date1
                month = mcurrentDate.get(Calendar.MONTH)
                day = mcurrentDate.get(Calendar.DAY_OF_MONTH)
                year = mcurrentDate.get(Calendar.YEAR)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val dpd = DatePickerDialog(
                context,
                R.style.DialogTheme,
                { _, year1, monthOfYear, dayOfMonth ->
                    // Display Selected date in TextView
                    val selectedFromDate = "$year1-${convertString(monthOfYear + 1)}-${convertString(dayOfMonth)}"
                    // monthOfYear is zero-based, hence the +1, and convertString pads to two
                    // digits: month index 2 and day 9 give "03" and "09".
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
                    try {
                        val date1 = simpleDateFormat.parse(selectedFromDate)!!
                        val fromDate = date1.time
                        val fd = findViewById<View>(R.id.tvToDate) as TextView
                        // The to date is read from its view. A from date later than it is refused
                        // with a toast and nothing changes.
                        val date2 = simpleDateFormat.parse(fd.text.toString())
                        val toDate = date2.time
                        if (fromDate > toDate) {
                            Common.showToast(context, getString(R.string.dateRangeOverlaps))
                        } else {
                            // Brand and vendor are checked only after the range passes, using the
                            // ids read when the picker opened.
                            if (strSelectedBrandsId == "") {
                                Common.showToast(context, getString(R.string.selectBrandFirst))
                                return@DatePickerDialog
                            }
                            if (strSelectedVendorsId == "") {
                                Common.showToast(context, getString(R.string.selectVendorFirst))
                                return@DatePickerDialog
                            }
                            val strSelectedBrandsId = findViewById<View>(R.id.tvBrand).contentDescription.toString()

                            // Online, a new range clears the style text and ids, stores the from
                            // date in the view, the field and saveData, and reloads POs for the
                            // new range; offline only a toast shows.
                            if (Common.isNetworkAvailable(context)) {
                                strPos = ""
                                saveData.styleId = ""
                                mactvPos?.setText("")
                                findViewById<TextView>(R.id.tvFromDate).text = selectedFromDate
                                sFromDate = findViewById<TextView>(R.id.tvFromDate).text.toString()
                                saveData.etdFrom = sFromDate
                                getPos(strSelectedBrandsId, strSelectedVendorsId, false, "")
                            } else {
                                Common.showToast(context, getString(R.string.connected))
                            }
                        }
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                },
                year,
                month,
                day,
            )
            Log.e("fromDate", "$year : $month : $day")
            dpd.show()
        }

        // The remaining handlers delegate to private methods that receive the activity and the
        // clicked view.
        findViewById<View>(R.id.cvToDate).setOnClickListener { showToDatePicker(this, it) }
        cvMMS?.setOnClickListener { onMmsToggle(this, it) }
        findViewById<View>(R.id.cvMinorAql).setOnClickListener { onMinorAqlClick(this, it) }
        findViewById<View>(R.id.cvAql).setOnClickListener { onMajorAqlClick(this, it) }
        findViewById<View>(R.id.cvAuditor).setOnClickListener { onAuditorClick(this, it) }
        cvAuditStage?.setOnClickListener { onAuditStageClick(this, it) }
        cvBrand?.setOnClickListener { onBrandClick(this, it) }
        cvVendor?.setOnClickListener { onVendorClick(this, it) }
        cvVendorUnit?.setOnClickListener { onVendorUnitClick(this, it) }
        cvInspectionLevel?.setOnClickListener { onInspectionLevelClick(this, it) }
        cvStyles?.setOnClickListener { onStylesToggle(this, it) }
        cvColors?.setOnClickListener { onColorsClick(this, it) }
        cvSizes?.setOnClickListener { onSizesClick(this, it) }
        cvProductionLine?.setOnClickListener { onLinesClick(this, it) }
        cvAuditDate?.setOnClickListener { onAuditDateClick(this, it) }
        cvStartTime?.setOnClickListener { onStartTimeClick(this, it) }

        // scheduleAudit wires the schedule button once the listeners are installed.
        scheduleAudit()
    }

    /**
     * Mirror of the from date picker: opens at sToDate, refuses a to date before the from date,
     * then checks brand and vendor captured at open time. On success it clears the style text,
     * stores the date and reloads POs.
     */
    private fun showToDatePicker(activity: ScheduleLineActivity, v: View) {
        val brand: String = activity.tvBrand?.contentDescription.toString()
        val vendor: String = activity.tvVendor?.contentDescription.toString()
        activity.setFocusable()
        val calendar = Calendar.getInstance()
        var year = calendar.get(Calendar.YEAR)
        var month = calendar.get(Calendar.MONTH)
        var day = calendar.get(Calendar.DAY_OF_MONTH)
        try {
            val formatter = SimpleDateFormat("yyyy-MM-dd")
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
            activity.context,
            R.style.DialogTheme,
            { view, y, mo, d ->
                val str = "$y-" + activity.convertString(mo + 1) + "-" + activity.convertString(d)
                // The string built above has the shape "yyyy-MM-dd", so this parse matches the
                // from date text format.
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                val mDate: Date
                try {
                    mDate = sdf.parse(str)
                    val selected_date = mDate.time
                    val from_date =
                        sdf.parse(activity.findViewById<TextView>(R.id.tvFromDate).text.toString())
                            .time
                    // Comparing epoch milliseconds of two midnight dates; equal dates pass, so a
                    // one-day range is allowed.
                    if (selected_date < from_date) {
                        showToast(
                            activity.context,
                            activity.getString(R.string.dateRangeOverlaps)
                        )
                    } else if (brand == "") {
                        showToast(
                            activity.context,
                            activity.getString(R.string.selectBrandFirst)
                        )
                    } else if (vendor == "") {
                        showToast(
                            activity.context,
                            activity.getString(R.string.selectVendorFirst)
                        )
                    } else {
                        if (isNetworkAvailable(activity.context)) {
                            strPos = ""
                            mactvPos?.setText("")
                            saveData.styleId = ""
                            activity.findViewById<TextView>(R.id.tvToDate).text = str
                            sToDate = activity.findViewById<TextView>(R.id.tvToDate).text.toString()
                            activity.saveData.etdTo = sToDate
                            getPos(brand, vendor, false, "")
                        } else {
                            showToast(activity.context, activity.getString(R.string.connected))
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
     * Expands or collapses the style set panel and rotates its arrow by 180 degrees. With no sets
     * on offer it shows the style or reference prompt depending on isReferenceLabel.
     */
    private fun onMmsToggle(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        if (alMMS.isNotEmpty()) {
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
            if (!isReferenceLabel) {
                showToast(activity.context, activity.getString(R.string.selectStylesFirst))
            } else showToast(activity.context, activity.getString(R.string.selectRefNoFirst))
        }
    }

    /**
     * The minor AQL picker needs a brand id that is neither empty nor "0". It uses the same alAql
     * list as the major picker, with its own request code.
     */
    private fun onMinorAqlClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        if (tvBrand?.contentDescription.toString() != "" && tvBrand?.contentDescription.toString() != "0") {
            gotoSelectionScreen(
                alAql,
                activity.findViewById<View>(R.id.tvMinorAql).contentDescription.toString(),
                activity.getString(R.string.selectMinorAql),
                SELECT_MINOR_AQL
            )
        } else {
            showToast(activity.context, activity.getString(R.string.selectBrandFirst))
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
            showToast(activity.context, activity.getString(R.string.selectBrandFirst))
        }
    }

    /**
     * The auditor picker has no precondition; the current auditor id comes from tvAuditor's
     * contentDescription.
     */
    private fun onAuditorClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        gotoSelectionScreen(
            alAuditors,
            activity.findViewById<View>(R.id.tvAuditor).contentDescription.toString(),
            activity.getString(R.string.selectInspector),
            SELECT_AUDITOR
        )
    }

    /**
     * The stage picker needs a report and offers alAuditStage, which resetStagesList builds for
     * that report.
     */
    private fun onAuditStageClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        if (tvReportType?.contentDescription.toString() != "" && tvReportType?.contentDescription.toString() != "0") {
            gotoSelectionScreen(
                alAuditStage,
                activity.findViewById<View>(R.id.tvAuditStage).contentDescription.toString(),
                activity.getString(R.string.selectInspectionStage),
                SELECT_AUDIT_STAGE
            )
        } else {
            showToast(activity.context, activity.getString(R.string.selectReportTypeFirst))
        }
    }

    private fun onBrandClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        // Picking a brand leaves edit mode, so the loads that follow the pick run as for a new
        // schedule.
        isEditAudit = false
        if (tvReportType?.contentDescription.toString() != "" && tvReportType?.contentDescription.toString() != "0") {
            gotoSelectionScreen(
                alBrands,
                tvBrand?.contentDescription.toString(),
                activity.getString(R.string.selectBrand),
                SELECT_BRAND
            )
        } else {
            showToast(activity.context, activity.getString(R.string.selectReportTypeFirst))
        }
    }

    /**
     * The vendor picker offers alVendors, which setBrandDependentData fills for the chosen brand.
     */
    private fun onVendorClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        isEditAudit = false
        if (tvBrand?.contentDescription.toString() != "" && tvBrand?.contentDescription.toString() != "0") {
            gotoSelectionScreen(
                alVendors,
                tvVendor?.contentDescription.toString(),
                activity.getString(R.string.selectVendor),
                SELECT_VENDOR
            )
        } else {
            showToast(activity.context, activity.getString(R.string.selectBrandFirst))
        }
    }

    private fun onVendorUnitClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        // Set before opening the picker so getLines runs even in edit mode when a unit comes back.
        isVendorUnitClick = true
        if (tvVendor?.contentDescription.toString() != "" && tvVendor?.contentDescription.toString() != "0") {
            gotoSelectionScreen(
                alUnit,
                tvVendorUnit?.contentDescription.toString(),
                activity.getString(R.string.selectVendorUnit),
                SELECT_VENDOR_UNIT
            )
        } else {
            showToast(activity.context, activity.getString(R.string.selectVendorFirst))
        }
    }

    /**
     * The inspection level picker also needs a brand, because the brand supplies the default
     * level.
     */
    private fun onInspectionLevelClick(activity: ScheduleLineActivity, v: View) {
        activity.setFocusable()
        if (tvBrand?.contentDescription.toString() != "" && tvBrand?.contentDescription.toString() != "0") {
            gotoSelectionScreen(
                alInspectionLevel,
                tvInspectionLevel?.contentDescription.toString(),
                activity.getString(R.string.selectInspectionLevel),
                SELECT_INSPECTION_LEVEL
            )
        } else {
            showToast(activity.context, activity.getString(R.string.selectBrandFirst))
        }
    }

    /**
     * Expands or collapses the PO panel when POs exist; otherwise it asks for styles first.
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
            showToast(activity.context, activity.getString(R.string.selectStylesFirst))
        }
    }

    /**
     * With isSelectAll true the select-all box toggles: the first press ticks every PO and the
     * second clears them. With false, as the edit flow calls it, checkedDataStyles is used as it
     * stands. The summary then lists names joined by ", " and ids joined by ",".
     */
    private fun selectStylesData(keyValue: KeyValue, isSelectAll: Boolean) {
        if (isSelectAll) {
            if (!checkCCStyles[0]) {
                checkedDataStyles.clear()
                for (i in 0 until alStyles.size)
                    checkedDataStyles.add(alStyles[i].key.toString())
                isSelectedAllStyles = true
                customCheckBoxStyles?.setChecked(true)
                checkCCStyles[0] = true
            } else {
                checkedDataStyles.clear()
                isSelectedAllStyles = false
                customCheckBoxStyles?.setChecked(false)
                checkCCStyles[0] = false
            }
        }
        // Stored before the summary is built so a recreated activity restores the same ticks.
        saveData.checkedDataStyles = checkedDataStyles

        // Keys without a match in alStyles are skipped. Ticked ["12","15"] named P1 and P2 give
        // the text "P1, P2" and the contentDescription "12,15".
        val sbKey = StringBuilder()
        val sbValue = StringBuilder()
        for (i in checkedDataStyles.indices)
            for (keyValueStyles in alStyles)
                if (checkedDataStyles[i].equals(keyValueStyles.key, true)) {
                    sbValue.append(keyValueStyles.value).append(", ")
                    sbKey.append(keyValueStyles.key).append(",")
                    break
                }

        // A full manual selection also turns the select-all box on.
        if (checkedDataStyles.size == alStyles.size) {
            isSelectedAllStyles = true
            customCheckBoxStyles?.setChecked(true)
            checkCCStyles[0] = true
        }

        // Trim the trailing separators; an empty selection stops at the first failing substring
        var styleID = ""
        var styleValues = ""
        try {
            styleID = sbKey.toString()
            styleID = styleID.substring(0, styleID.length - 1)
            styleValues = sbValue.toString()
            styleValues = styleValues.substring(0, styleValues.length - 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.e("styleValues", "$styleID : $styleValues")
        tvStyles?.text = styleValues
        tvStyles?.contentDescription = styleID
        // An empty selection shows the PO prompt instead of blank text.
        if (styleValues == "")
            tvStyles?.text = getString(R.string.selectPOs)

        // Changing POs rebuilds the colours, which rebuild the sizes and style sets, and then the
        // style sets again.
        setStyleAdapter(keyValue)
        setColorsData(keyValue)
        setMMSData(keyValue)
    }

    /**
     * Same toggle as selectStylesData for style sets, but the names are joined with line breaks,
     * so "Set A" and "Set B" show on two lines, and one trailing character is cut from each
     * string.
     */
    private fun selectMMSData(keyValue: KeyValue, isSelectAll: Boolean) {
        if (isSelectAll) {
            if (!checkCCMMS[0]) {
                checkedDataMMS.clear()
                isSelectedAllMMS = true
                customCheckBoxMMS?.setChecked(true)
                for (i in 0 until alMMS.size)
                    checkedDataMMS.add(alMMS[i].key.toString())
                checkCCMMS[0] = true
            } else {
                checkedDataMMS.clear()
                isSelectedAllMMS = false
                customCheckBoxMMS?.setChecked(false)
                checkCCMMS[0] = false
            }
        }
        // Saved before the summary so recreation restores the same sets.
        saveData.checkedDataMMS = checkedDataMMS

        val mDataKey = StringBuilder()
        val mDataValue = StringBuilder()
        for (i in checkedDataMMS.indices)
            for (keyValueMMS in alMMS)
                if (checkedDataMMS[i].equals(keyValueMMS.key, true)) {
                    mDataValue.append(keyValueMMS.value).append("\n")
                    mDataKey.append(keyValueMMS.key).append(",")
                    break
                }

        if (checkedDataMMS.size == alMMS.size) {
            isSelectedAllMMS = true
            customCheckBoxMMS?.setChecked(true)
            checkCCMMS[0] = true
        }

        // Trim the trailing separators; an empty selection stops at the first failing substring
        var mDataKeyValue = ""
        var mDataValues = ""
        try {
            mDataKeyValue = mDataKey.toString()
            mDataKeyValue = mDataKeyValue.substring(0, mDataKeyValue.length - 1)
            mDataValues = mDataValue.toString()
            mDataValues = mDataValues.substring(0, mDataValues.length - 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        tvMMS?.text = mDataValues
        tvMMS?.contentDescription = mDataKeyValue
        if (mDataValues == "")
            tvMMS?.text = getString(R.string.smms)

        setMMSAdapter(keyValue)
    }

    /**
     * Replaces cbStyleAll's click listener with one bound to the given response. It is called
     * after each rebuild, so the box always acts on the latest data.
     */
    private fun selectStyleAll(keyValue: KeyValue) {
        findViewById<View>(R.id.cbStyleAll).setOnClickListener {
            setFocusable()
            selectStylesData(keyValue, true)
        }
    }

    /**
     * Same listener replacement for the style set select-all box, cbCheckMMS.
     */
    private fun selectMMSAll(keyValue: KeyValue) {
        findViewById<View>(R.id.cbCheckMMS).setOnClickListener {
            setFocusable()
            selectMMSData(keyValue, true)
        }
    }

    /**
     * Same listener replacement for the colour select-all box, cbCheckColors.
     */
    private fun selectColorsAll(keyValue: KeyValue) {
        findViewById<View>(R.id.cbCheckColors).setOnClickListener {
            setFocusable()
            selectColorsData(keyValue, true)
        }
    }

    /**
     * Handlers kept in the companion receive the activity explicitly and reach its private fields
     * through it.
     */
    companion object {

        /**
         * Expands or collapses the colour panel when colours exist. Otherwise PoStyle reports ask
         * for styles first; other reports say colours are unavailable when POs exist without
         * colours, and ask for POs first when there are none.
         */
        private fun onColorsClick(act: ScheduleLineActivity, v: View?) {
            act.setFocusable()
            if (act.alColors.size > 0)
                if (!act.checkColors[0]) {
                    act.ivColors!!.animate().rotation(180F).start()
                    act.elColors?.expand(true)
                    act.checkColors[0] = true
                } else {
                    act.ivColors!!.animate().rotation(0F).start()
                    act.elColors?.collapse(true)
                    act.checkColors[0] = false
                }
            else
                if (act.isPoStyle)
                    Common.showToast(
                        act.context,
                        act.getString(R.string.selectStylesFirst)
                    )
                else
                    when {
                        act.alStyles.isNotEmpty() && act.alColors.size == 0 ->
                            Common.showToast(
                                act.context,
                                act.getString(R.string.colorsNotAvailable)
                            )
                        else ->
                            Common.showToast(act.context, act.getString(R.string.selectPosFirst))
                    }
        }

        /**
         * Sizes come from ticked colours or chosen line items; with none on offer the user is
         * asked for line items first.
         */
        private fun onSizesClick(act: ScheduleLineActivity, v: View?) {
            act.setFocusable()
            if (act.alSizes.isNotEmpty())
                if (!act.checkSizes[0]) {
                    act.ivSizes!!.animate().rotation(180F).start()
                    act.elSizes?.expand(true)
                    act.checkSizes[0] = true
                } else {
                    act.ivSizes!!.animate().rotation(0F).start()
                    act.elSizes?.collapse(true)
                    act.checkSizes[0] = false
                }
            else
                Common.showToast(act.context, act.getString(R.string.selectLineItemsFirst))
        }

        /**
         * Opens the line picker when lines were loaded. Otherwise the toast asks for a unit when
         * the unit row is visible, or for a vendor when it is not.
         */
        private fun onLinesClick(act: ScheduleLineActivity, v: View?) {
            act.setFocusable()
            if (act.alLines.isNotEmpty())
                act.gotoSelectionScreen(
                    act.alLines, act.tvProductionLine?.contentDescription.toString(),
                    act.getString(R.string.selectProductionLine), act.SELECT_LINES
                )
            else
                if (act.llVendorUnit != null && act.llVendorUnit?.visibility == View.VISIBLE)
                    Common.showToast(act.context, act.getString(R.string.selectVendorUnitFirst))
                else
                    Common.showToast(act.context, act.getString(R.string.selectVendorFirst))
        }

        /**
         * Sets the default locale to the configuration locale, a process-wide change that later
         * SimpleDateFormat calls without a locale pick up. The picker opens at today in the user's
         * language, and the pick is stored as "yyyy-MM-dd" in the view and in saveData.
         */
        private fun onAuditDateClick(act: ScheduleLineActivity, v: View?) {
            act.setFocusable()
            val userDetails = Common.getLoginData(act.context)
            val confLocale = act.resources.configuration.locale
            Locale.setDefault(confLocale)
            val c: Calendar =
                Calendar.getInstance(Locale(userDetails?.data?.loginData?.user?.language))
            val year: Int = c.get(Calendar.YEAR)
            val month: Int = c.get(Calendar.MONTH)
            val day: Int = c.get(Calendar.DAY_OF_MONTH)
            // The lambda's year parameter shadows the outer year; the picked values build the
            // string.
            val datePickerDialog = DatePickerDialog(
                act, R.style.DialogTheme,
                { _, year, monthOfYear, dayOfMonth ->
                    act.tvAuditDate?.text = "$year-${act.convertString(
                        monthOfYear + 1
                    )}-${act.convertString(dayOfMonth)}"
                    act.saveData.dateTime = "$year-${act.convertString(
                        monthOfYear + 1
                    )}-${act.convertString(dayOfMonth)}"
                }, year, month, day
            )
            datePickerDialog.show()
        }

        /**
         * Shows a 12-hour time picker titled start time. The pick is written as "HH:mm", and the
         * end time is derived from it and stored in the view and saveData.
         */
        private fun onStartTimeClick(act: ScheduleLineActivity, v: View?) {
            act.setFocusable()
            val userDetails = Common.getLoginData(act.context)
            val confLocale = act.resources.configuration.locale
            Locale.setDefault(confLocale)
            // now is taken when the dialog opens, not when the time is picked.
            val now: Long = System.currentTimeMillis()
            val c = Calendar.getInstance(Locale(userDetails?.data?.loginData?.user?.language))
            val hour: Int = c.get(Calendar.HOUR_OF_DAY)
            val minute: Int = c.get(Calendar.MINUTE)
            val timePickerDialog = TimePickerDialog(act, R.style.DialogTheme,
                TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                    act.tvStartTime?.text = "${act.convertString(
                        hourOfDay
                    )}:${act.convertString(minute)}"

                    val sdf = SimpleDateFormat("HH:mm")
                    try {
                        // Example: the dialog opens at 10:00 and 11:30 is picked with
                        // sampleSizeTime 45. dMin is 90 minutes, so the result is 10:00 + 45 + 90
                        // = 12:15. With sampleSizeTime at its initial 0 the end time equals the
                        // picked start.
                        act.lTime = TimeUnit.MINUTES.toMillis(act.sampleSizeTime.toLong()) + now
                        val date = sdf.parse(act.tvStartTime?.text.toString())
                        val currDate = sdf.parse(sdf.format(Date(now)))
                        // Both times are parsed as "HH:mm" on the same day, so dMin is the picked
                        // time minus the current time of day, negative for earlier picks.
                        val dMin = date.time - currDate.time

                        val result = sdf.format(Date(dMin + act.lTime))
                        act.tvEndTime?.text = result
                        act.saveData.endTime = act.tvEndTime?.text.toString()
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }, hour, minute, false
            )
            timePickerDialog.setTitle(act.getString(R.string.startTime))
            timePickerDialog.show()
        }
    }

    /**
     * Same toggle and summary rules as selectStylesData for colours, then the sizes are rebuilt
     * for the new colour choice.
     */
    private fun selectColorsData(keyValue: KeyValue,isSelectAll:Boolean) {
        if (isSelectAll) {
            if (!checkCCColors[0]) {
                checkedDataColors.clear()
                isSelectedAllColors = true
                customCheckBoxColors?.isChecked = true
                for (i in alColors.indices) {
                    checkedDataColors.add(alColors[i].key.toString())
                }
                checkCCColors[0] = true
            } else {
                checkedDataColors.clear()
                isSelectedAllColors = false
                customCheckBoxColors?.isChecked = false
                checkCCColors[0] = false
            }
        }
        // Stored before the summary so the ticks survive recreation.
        saveData.checkedDataColors = checkedDataColors
        val sbText = StringBuilder()
        val sbValue = StringBuilder()
        for (i in checkedDataColors.indices) {
            for (kv in alColors) {
                if (checkedDataColors[i].equals(kv.key, ignoreCase = true)) {
                    sbText.append(kv.value).append(", ")
                    sbValue.append(kv.key).append(",")
                    break
                }
            }
        }
        // A full manual selection turns the select-all box on as well.
        if (checkedDataColors.size == alColors.size) {
            isSelectedAllColors = true
            customCheckBoxColors?.isChecked = true
            checkCCColors[0] = true
        }
        var data = ""
        var keyColors = ""
        // Strip the trailing separators; an empty selection ends up in the catch
        try {
            keyColors = sbValue.toString()
            keyColors = keyColors.substring(0, keyColors.length - 1)
            data = sbText.toString()
            data = data.substring(0, data.length - 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // An empty selection leaves data blank, so the colour prompt is shown.
        tvColors?.text = data
        tvColors?.contentDescription = keyColors
        if (data == "") {
            tvColors?.text = getString(R.string.selectColors)
        }
        setColorsAdapter(keyValue)
        setSizesData(keyValue)
    }

    /**
     * Replaces the size select-all box listener (cbCheck) with one bound to the given response.
     */
    private fun selectSizesAll(keyValue: KeyValue) {
        findViewById<View>(R.id.cbCheck).setOnClickListener {
            setFocusable()
            selectSizesData(keyValue,true)
        }
    }

    /**
     * Same toggle and summary rules for sizes; nothing further is rebuilt from sizes.
     */
    private fun selectSizesData(keyValue: KeyValue,isSelectAll:Boolean) {
        if (isSelectAll) {
            if (!checkCCSizes[0]) {
                checkedDataSizes.clear()
                isSelectedAllSizes = true
                customCheckBoxSizes?.isChecked = true
                for (i in alSizes.indices) {
                    checkedDataSizes.add(alSizes[i].key.toString())
                }
                checkCCSizes[0] = true
            } else {
                checkedDataSizes.clear()
                isSelectedAllSizes = false
                customCheckBoxSizes?.isChecked = false
                checkCCSizes[0] = false
            }
        }
        saveData.checkedDataSizes = checkedDataSizes
        val sbText = StringBuilder()
        val sbValue = StringBuilder()
        for (i in checkedDataSizes.indices) {
            for (kv in alSizes) {
                if (checkedDataSizes[i].equals(kv.key, ignoreCase = true)) {
                    sbText.append(kv.value).append(", ")
                    sbValue.append(kv.key).append(",")
                    break
                }
            }
        }
        // All sizes ticked by hand also switches the select-all box on.
        if (checkedDataSizes.size == alSizes.size) {
            isSelectedAllSizes = true
            customCheckBoxSizes?.isChecked = true
            checkCCSizes[0] = true
        }
        var data = ""
        var keySizes = ""
        // Strip the trailing separators; an empty selection ends up in the catch
        try {
            keySizes = sbValue.toString()
            keySizes = keySizes.substring(0, keySizes.length - 1)
            data = sbText.toString()
            data = data.substring(0, data.length - 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        tvSizes?.text = data
        tvSizes?.contentDescription = keySizes
        if (data == "") {
            tvSizes?.text = getString(R.string.selectSizes)
        }
        setSizesAdapter(keyValue)
    }

    /**
     * Runs only for reports with autoSelection and ticks everything in cascade: all POs, then
     * colours built for them, then sizes for those colours, then style sets. Each stage runs only
     * when its list has entries, so an empty stage does not reset the ones after it.
     */
    private fun selectAllData(keyValue: KeyValue) {

        //------------------------------------------------Styles---------------------------------------------------------

        if (isAutoSelection && alStyles.size > 0) {
            // Every offered PO is ticked and saved, and the select-all state is set before the
            // summary is built.
            checkedDataStyles.clear()
            for (i in alStyles.indices) {
                checkedDataStyles.add(alStyles[i].key.toString())
            }
            saveData.checkedDataStyles = checkedDataStyles
            isSelectedAllStyles = true
            customCheckBoxStyles?.setChecked(true)
            checkCCStyles[0] = true

            val strBuilder: java.lang.StringBuilder = java.lang.StringBuilder()
            val strBuilder1: java.lang.StringBuilder = java.lang.StringBuilder()
            for (i in checkedDataStyles.indices) {
                for (item in alStyles) {
                    if (checkedDataStyles[i].equals(item.key, ignoreCase = true)) {
                        strBuilder.append(item.value).append(", ")
                        strBuilder1.append(item.key).append(",")
                        break
                    }
                }
            }
            if (checkedDataStyles.size == alStyles.size) {
                isSelectedAllStyles = true
                customCheckBoxStyles?.setChecked(true)
                checkCCStyles[0] = true
            }

            var mat = ""
            var matId = ""
            try {
                matId = strBuilder1.toString()
                matId = matId.substring(0, matId.length - 1)
                mat = strBuilder.toString()
                mat = mat.substring(0, mat.length - 2)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            tvStyles?.setText(mat)
            tvStyles?.setContentDescription(matId)
            if (mat == "") tvStyles?.setText(getString(R.string.selectPOs))
            setStyleAdapter(keyValue)

            // The colour list is rebuilt from scratch for the freshly ticked POs.
            resetColors()
            val list: ArrayList<String> = ArrayList()
            // strPos split on commas; a trailing comma leaves an empty last entry, which only
            // matches an empty styleId.
            val array = strPos.split(",").toTypedArray()
            Collections.addAll(list, *array)

            findViewById<View>(R.id.llColorsAll).visibility = View.GONE

            // Edit mode reads the schedule's own line items, otherwise the PO response.
            if (!isEditAudit) {
                keyValue.data?.posData?.lineItems!!.forEach {
                    Log.e(
                        "styleData12",
                        strPos + " : " + it.styleId + " : " + list.size + " : " + list[0] + " : " + it.poId
                    )
                    if (list.contains(it.styleId.toString()) && checkedDataStyles.contains(it.poId.toString())) alColors.add(
                        KeyValue(it.colorId.toString(), it.colorName.toString())
                    )
                }
            } else {
                keyValue.data?.scheduleData?.lineItems!!.forEach {
                    if (list.contains(it.styleId.toString()) && checkedDataStyles.contains(it.poId.toString())) alColors.add(
                        KeyValue(it.colorId.toString(), it.colorName.toString())
                    )
                }
            }
            alColors = Common.noRepeat(alColors)
            setColorsAdapter(keyValue)


            // Style sets are kept when their styleId is among the ticked keys in
            // checkedDataStyles.
            findViewById<View>(R.id.llMMSAll).visibility = View.VISIBLE
            if (!isEditAudit) {
                keyValue.data?.stylesData?.msSets!!.forEach {
                    if (checkedDataStyles.contains(it.styleId.toString()))
                        alMMS.add(KeyValue(it.setId.toString(), it.setName.toString()))
                }
            } else {
                keyValue.data?.scheduleData?.msSets!!.forEach {
                    if (checkedDataStyles.contains(it.styleId.toString()))
                        alMMS.add(KeyValue(it.setId.toString(), it.setName.toString()))
                }
            }
            alMMS = Common.noRepeat(alMMS)
            setMMSAdapter(keyValue)


        }

        //---------------------------------------------Colors------------------------------------------------------------
        if (isAutoSelection && (alColors.size > 0)) {
            // All colours are ticked and saved, and the size list is rebuilt below for them.
            checkedDataColors.clear()
            isSelectedAllColors = true
            customCheckBoxColors?.setChecked(true)

            for (i in alColors.indices) {
                checkedDataColors.add(alColors[i].key.toString())
            }
            saveData.checkedDataColors = checkedDataColors
            checkCCColors[0] = true

            val strBuilder: java.lang.StringBuilder = java.lang.StringBuilder()
            val strBuilder1: java.lang.StringBuilder = java.lang.StringBuilder()
            for (i in checkedDataColors.indices) {
                for (item in alColors) {
                    if (checkedDataColors[i].equals(item.key, ignoreCase = true)) {
                        strBuilder.append(item.value).append(", ")
                        strBuilder1.append(item.key).append(",")
                        break
                    }
                }
            }
            if (checkedDataColors.size == alColors.size) {
                isSelectedAllColors = true
                customCheckBoxColors?.setChecked(true)
                checkCCColors[0] = true
            }

            var mat = ""
            var matId = ""
            try {
                matId = strBuilder1.toString()
                matId = matId.substring(0, matId.length - 1)
                mat = strBuilder.toString()
                mat = mat.substring(0, mat.length - 2)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            tvColors?.setText(mat)
            tvColors?.setContentDescription(matId)
            if (mat == "") tvColors?.setText(getString(R.string.selectColors))
            setColorsAdapter(keyValue)
            resetSizes()

            val list: ArrayList<String> = ArrayList()
            val array = strPos.split(",").toTypedArray()
            Collections.addAll(list, *array)



            // Sizes need the style in strPos, the PO ticked and the colour ticked, and they are
            // gathered in sizeId order.
            findViewById<View>(R.id.llSizesAll).visibility = View.VISIBLE
            if (!isEditAudit) {
                keyValue.data?.posData?.lineItems?.sortedBy { it.sizeId }!!.forEach {
                    if (list.contains(it.styleId.toString()) && checkedDataStyles.contains(it.poId.toString()) && checkedDataColors.contains(
                            it.colorId.toString()
                        )
                    ) alSizes.add(KeyValue(it.sizeId.toString(), it.sizeName.toString()))
                }
            } else {
                keyValue.data?.scheduleData?.lineItems?.sortedBy { it.sizeId }!!.forEach {
                    if (list.contains(it.styleId.toString()) && checkedDataStyles.contains(it.poId.toString()) && checkedDataColors.contains(
                            it.colorId.toString()
                        )
                    ) alSizes.add(KeyValue(it.sizeId.toString(), it.sizeName.toString()))
                }
            }
            alSizes = Common.noRepeat(alSizes)
            setSizesAdapter(keyValue)

        }
        // ---------------------------------------------Sizes--------------------------------------------------------------
        if (isAutoSelection && (alSizes.size > 0)) {
            // All sizes are ticked; with exactly one size the select-all row is hidden.
            checkedDataSizes.clear()
            isSelectedAllSizes = true
            customCheckBoxSizes?.setChecked(true)
            for (i in alSizes.indices) {
                checkedDataSizes.add(alSizes[i].key.toString())
            }
            saveData.checkedDataSizes = checkedDataSizes
            checkCCSizes[0] = true
            val strBuilder: java.lang.StringBuilder = java.lang.StringBuilder()
            val strBuilder1: java.lang.StringBuilder = java.lang.StringBuilder()
            for (i in checkedDataSizes.indices) {
                for (item in alSizes) {
                    if (checkedDataSizes[i].equals(item.key, ignoreCase = true)) {
                        strBuilder.append(item.value).append(", ")
                        strBuilder1.append(item.key).append(",")
                        break
                    }
                }
            }
            if (checkedDataSizes.size == alSizes.size) {
                isSelectedAllSizes = true
                customCheckBoxSizes?.setChecked(true)
                checkCCSizes[0] = true
            }


            var mat = ""
            var matId = ""
            try {
                matId = strBuilder1.toString()
                matId = matId.substring(0, matId.length - 1)
                mat = strBuilder.toString()
                mat = mat.substring(0, mat.length - 2)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            tvSizes?.setText(mat)
            tvSizes?.setContentDescription(matId)
            if (mat == "") tvSizes?.setText(getString(R.string.selectSizes))
            setSizesAdapter(keyValue)
            if (alSizes.size == 1) {
                findViewById<View>(R.id.llSizesAll).visibility = View.GONE
            }
        }

        //---------------------------------------------MMS------------------------------------------------------------
        if (isAutoSelection && alMMS.isNotEmpty()) {
            // All style sets are ticked, with their names joined by line breaks in the summary.
            alMMS = Common.noRepeat(alMMS)
            checkedDataMMS.clear()
            isSelectedAllMMS = true
            customCheckBoxMMS?.setChecked(true)

            for (i in alMMS.indices) {
                checkedDataMMS.add(alMMS[i].key.toString())
            }
            saveData.checkedDataMMS = checkedDataMMS
            checkCCMMS[0] = true

            val strBuilder: java.lang.StringBuilder = java.lang.StringBuilder()
            val strBuilder1: java.lang.StringBuilder = java.lang.StringBuilder()
            for (i in checkedDataMMS.indices) {
                for (item in alMMS) {
                    if (checkedDataMMS[i].equals(item.key, ignoreCase = true)) {
                        strBuilder.append(item.value).append("\n")
                        strBuilder1.append(item.key).append(",")
                        break
                    }
                }
            }
            if (checkedDataMMS.size == alMMS.size) {
                isSelectedAllMMS = true
                customCheckBoxMMS?.setChecked(true)
                checkCCMMS[0] = true
            }
            var mat = ""
            var matId = ""
            try {
                matId = strBuilder1.toString()
                matId = matId.substring(0, matId.length - 1)
                mat = strBuilder.toString()
                mat = mat.substring(0, mat.length - 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            tvMMS?.setText(mat)
            tvMMS?.setContentDescription(matId)
            if (mat == "") tvMMS?.setText(getString(R.string.smms))
            setMMSAdapter(keyValue)
            if (alMMS.size == 1) {
                findViewById<View>(R.id.llMMSAll).visibility = View.GONE
            }
        }

    }

    // Private handlers that apply a chosen report, audit stage and brand to the screen:
    // they show or hide fields, fill in labels and values, and load the dependent lists.

    private fun setReportDependentData(id: String, name: String) {
        // Applies a report: it clears the stage, builds the stage list, auto-applies a single
        // stage, then sets the visibility flags, labels and rows from the report entry. POs reload
        // only when the report changed while brand and vendor are set, and the stage is not PM.
        val loginData: Login = Common.getLoginData(context)
        tvReportType?.contentDescription = id
        tvReportType?.text = name
        tvAuditStage?.contentDescription = ""
        tvAuditStage?.text = getString(R.string.selectInspectionStage)
        // Fills alAuditStage for this report.
        resetStagesList(id)
        // A single stage is applied at once; if it is marked ppm the activity hands over to
        // SchedulePPMActivity and finishes.
        if (alAuditStage.size == 1) {
            setAuditStageDependentData(alAuditStage[0].key.toString(), alAuditStage[0].value)
        }
        // All flags are cleared first so a report without an entry leaves every optional row
        // hidden.
        isMajorAql = false
        isInspectionLevel = false
        isAuditor = false
        isLine = false
        isMinorAql = false
        isPoStyle = false
        isAutoSelection = false
        isReferenceLabel = false

        // Each loop scans the reports for this id, ignoring case, with the flag equal to "Y"
        // ignoring case; Kotlin's and evaluates both sides.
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
        // When the matching report's flow is "PoStyle" this sets isPoStyle to true.
        for (data in loginData.data?.loginData?.quonda?.reports!!) {
            if (id.equals(data.id.toString(), true) and data.scheduleFlow.equals(
                    "PoStyle",
                    true
                )
            ) {
                isPoStyle = true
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
        // Later statements override earlier ones. For example, with isMinorAql the major label
        // becomes majorAql1 even after the !isPoSearch branch set it to Aql.
        if (!isPoSearch) {
            findViewById<View>(R.id.llStyles).visibility = View.GONE
        }
        if (!isPoStyle) {
            findViewById<View>(R.id.llStyles).visibility = View.GONE
            findViewById<TextView>(R.id.tvAqlLabel).setText(getString(R.string.majorAql1))
            findViewById<TextView>(R.id.tvMinorAqlLabel).setText(getString(R.string.minorAql1))
        }
        if (!isPoSearch) {
            findViewById<TextView>(R.id.tvAqlLabel).setText(R.string.Aql)
            findViewById<TextView>(R.id.tvAql).setText(R.string.selectAql)
        }
        // Every optional row is hidden first, then the flags show the ones this report uses.
        llMajorAql?.visibility = View.GONE
        llMinorAql?.visibility = View.GONE
        llInspectionLevel?.visibility = View.GONE
        llAuditors?.visibility = View.GONE
        llLine?.visibility = View.GONE
        if (isMajorAql) {
            llMajorAql?.visibility = View.VISIBLE
        }

        if (isMinorAql) {
            findViewById<TextView>(R.id.tvAqlLabel).setText(R.string.majorAql1)
            if (!isPoSearch) {
                // Outside a PO search, the major AQL has to be picked again once the minor row
                // appears.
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
        // PM stages never reload POs here.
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
                // The search state ends once POs are reloaded for the new report.
                isPoSearch = false
            }
        }
        // Stored after the comparison so the next call compares against this report.
        sReportTypeOld = id
        if (!isReferenceLabel) {
            findViewById<TextView>(R.id.tvAutoPo)!!.setText(R.string.styleNos)
        }
        // Cleared first so a report without an entry hides the style set section.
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
     * Stores the stage, hides the style and colour rows, and shows sizes. A "PM" stage also hides
     * sizes, line, inspection level, AQL and minor AQL, and resets brand, vendor and unit. Any
     * stage marked ppm "Y" hands the report and stage to SchedulePPMActivity, and this activity
     * finishes.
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
        // The match ignores case on the code, and only the first matching stage starts the PPM
        // screen.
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
     * Stores the brand, resets vendor and unit but not the brand label, and clears POs, styles,
     * colours, sizes, lines and style sets. The brand's default AQLs and inspection level are then
     * applied, and its vendors fill alVendors. isStyleSearch is not read here.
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
        // The brand's raw aqlMajor and aqlMinor values go into contentDescription first, and the
        // loop below translates them into alAql keys and names.
        for (data in loginData.data?.loginData?.brands!!) {
            if (id.equals(data.id.toString(), true)) {
                var aqlMajor = data.aqlMajor.toString()
                var aqlMinor = data.aqlMinor.toString()
                findViewById<View>(R.id.tvMinorAql).contentDescription = aqlMinor
                tvAql?.contentDescription = aqlMajor
                break
            }
        }
        // The brand's default inspection level id is stored, then applied through
        // setInspectionLevelDependentData when alInspectionLevel has it.
        for (data in loginData.data?.loginData?.brands!!) {
            if (id.equals(data.id.toString(), true)) {
                var inspectionLevelId = data.inspectionLevel.toString()
                tvInspectionLevel?.contentDescription = inspectionLevelId
                break
            }
        }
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
            // Captured before the loop, so writing a key into tvAql's contentDescription inside
            // the loop does not change what later entries compare against.
            var showingAql = tvAql?.contentDescription.toString()
            var showingMinorAql =
                findViewById<View>(R.id.tvMinorAql).contentDescription.toString()

            for (i in alAql) {
                var name = i.value
                var lvl = i.key.toString()
                // Names are compared as Float values after Common.parseDecimal, so the match is
                // numeric: a default and an entry that both come out as 2.5 match.
                var aqlFloat = Common.parseDecimal(name).toFloat()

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
            // A parse failure ends the matching; the views keep whatever was set before it.
            e.printStackTrace()
        }

        // When the brand has no vendors entry, alVendors stays empty after the reset above.
        val kv = KeyValue.findByKey(id, alBrandVendors)
        if (kv != null) {
            alVendors.addAll(KeyValue.filter(lBrandVendors, kv.value))
        }

        // PM stages load brand styles right away, with an empty style filter.
        if (Common.isNetworkAvailable(this)) {
            if (tvAuditStage?.contentDescription.toString().equals("PM", true)) {
                isEditAudit = false
                getPPStyles(id, "")
            }
        }
    }

    // Handlers that apply a chosen value from a selection screen to the saved schedule and its views,
    // and the activity result dispatcher that routes each request code to its handler.
    private fun setVendorDependentData(id: String, name: String, isStyleSearch: Boolean) {
        // Stores the vendor, then loads POs through getPos for non-PM stages, unless isStyleSearch
        // returns first. After that it fills the unit list from login data, clears downstream
        // lists, and shows the unit row when units exist. Without units it loads lines for unit
        // "0" when the report has a line field.
        tvVendor?.contentDescription = id
        tvVendor?.text = name
        saveData.vendorId = id
        saveData.vendor = name

        val strBrand = tvBrand?.contentDescription.toString()
        if (!tvAuditStage?.contentDescription.toString().equals("PM", true)) {
            if (Common.isNetworkAvailable(this)) {
                // Returning here also skips the unit list, the resets and the line load, because
                // the search supplies the data.
                if (isStyleSearch) {
                    return
                }
                getPos(strBrand, id, false, "")
            } else {
                Common.showToast(context, getString(R.string.connected))
            }
        }

        // Only the unit is reset here; brand and vendor stay.
        resetBrandVendorAndUnit(false, false, true)

        // collect the units of the chosen vendor
        val vendors = Common.getLoginData(context).data?.loginData?.vendors
        for (vendor in vendors!!) {
            if (id.equals(vendor.id.toString(), true)) {
                for (unit in vendor.units!!) {
                    alUnit.add(KeyValue(unit.id.toString(), unit.name))
                }
                break
            }
        }

        // getPos answers asynchronously, so these resets run before its response refills the
        // lists; PM stages keep their PO text.
        if (!tvAuditStage?.contentDescription.toString().equals("PM", true)) {
            resetPOs()
        }
        resetStyles()
        resetSizes()
        resetColors()
        resetLines()
        llProductionLine?.visibility = View.GONE
        etProductionLine?.setText("")

        // With units on offer the lines wait for a unit choice, which loads them in
        // setVendorUnitDependentData.
        if (alUnit.size != 0) {
            llVendorUnit?.visibility = View.VISIBLE
        } else {
            llVendorUnit?.visibility = View.GONE
            if (isLine && Common.isNetworkAvailable(this)) {
                if (!tvAuditStage?.contentDescription.toString().equals("PM", true)) {
                    getLines(id, "0")
                }
            }
        }
    }

    /**
     * Stores the unit, hides and empties the new-line field, and loads the lines for this vendor
     * and unit when the report has a line field and the stage is not PM.
     */
    private fun setVendorUnitDependentData(id: String, name: String) {
        saveData.unitId = id
        saveData.unit = name
        tvVendorUnit?.contentDescription = id
        tvVendorUnit?.text = name
        llProductionLine?.visibility = View.GONE
        etProductionLine?.setText("")

        if (!tvAuditStage?.contentDescription.toString().equals("PM", true)) {
            if (Common.isNetworkAvailable(this)) {
                if (isLine) {
                    getLines(tvVendor?.contentDescription.toString(), id)
                }
            } else {
                Common.showToast(context, getString(R.string.connected))
            }
        }
    }

    /**
     * Stores the inspection level. For brand id "624" it also clears the major AQL and replaces
     * the AQL choices: ids "1" and "3" give six entries and id "2" gives five, while other ids
     * keep the list as it was.
     */
    private fun setInspectionLevelDependentData(id: String, name: String) {
        saveData.inspectionLevelId = id
        saveData.inspectionLevel = name
        tvInspectionLevel?.contentDescription = id
        tvInspectionLevel?.text = name

        if (tvBrand?.contentDescription.toString().equals("624", true)) {
            tvAql?.text = getString(R.string.selectMajorAql)
            tvAql?.contentDescription = ""

            if (id.equals("1", true) || id.equals("3", true)) {
                alAql.clear()
                alAql.add(KeyValue("1", "0.1"))
                alAql.add(KeyValue("2", "0.25"))
                alAql.add(KeyValue("3", "1"))
                alAql.add(KeyValue("4", "1.5"))
                alAql.add(KeyValue("5", "2.5"))
                alAql.add(KeyValue("6", "4"))
            } else if (id.equals("2", true)) {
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
     * Stores the major AQL; scheduleAudit sends the shown name, not the id.
     */
    private fun setMajorAqlDependentData(id: String, name: String) {
        saveData.majorAqlId = id
        saveData.majorAql = name
        tvAql?.contentDescription = id
        tvAql?.text = name
    }

    /**
     * Stores the minor AQL; scheduleAudit likewise sends its shown name.
     */
    private fun setMinorAqlDependentData(id: String, name: String) {
        saveData.minorAqlId = id
        saveData.minorAql = name
        findViewById<TextView>(R.id.tvMinorAql).text = name
        findViewById<TextView>(R.id.tvMinorAql).contentDescription = id
    }

    /**
     * Stores the line. The "-1" entry, which setLineData puts first, opens a text field for a new
     * line and sets strProductionLine to the "0_" marker until scheduleAudit adds the typed name.
     */
    private fun setLineDependentData(id: String, name: String) {
        saveData.lineId = id
        saveData.line = name
        findViewById<TextView>(R.id.tvProductionLine).text = name
        findViewById<TextView>(R.id.tvProductionLine).contentDescription = id
        strProductionLine = id
        if (id.equals("-1", true)) {
            etProductionLine?.setText("")
            llProductionLine?.visibility = View.VISIBLE
            etProductionLine?.isFocusable = true
            etProductionLine?.requestFocus()
            etProductionLine?.requestFocusFromTouch()
            strProductionLine = "0_"
        } else {
            llProductionLine?.visibility = View.GONE
        }
    }

    /**
     * Only RESULT_OK results are handled. The picker returns "Key" and "Value", and a missing
     * extra becomes the text "null" through toString before it reaches the handler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            val strId = data?.getStringExtra("Key")
            val strName = data?.getStringExtra("Value")

            if (requestCode == SELECT_REPORT_TYPE) {
                setReportDependentData(strId.toString(), strName.toString())
            } else if (requestCode == SELECT_AUDIT_STAGE) {
                setAuditStageDependentData(strId.toString(), strName.toString())
            } else if (requestCode == SELECT_BRAND) {
                setBrandDependentData(strId.toString(), strName.toString(), false)
            } else if (requestCode == SELECT_VENDOR) {
                setVendorDependentData(strId.toString(), strName.toString(), false)
            } else if (requestCode == SELECT_VENDOR_UNIT) {
                setVendorUnitDependentData(strId.toString(), strName.toString())
            } else if (requestCode == SELECT_INSPECTION_LEVEL) {
                setInspectionLevelDependentData(strId.toString(), strName.toString())
            } else if (requestCode == SELECT_AQL) {
                setMajorAqlDependentData(strId.toString(), strName.toString())
            } else if (requestCode == SELECT_MINOR_AQL) {
                setMinorAqlDependentData(strId.toString(), strName.toString())
            } else if (requestCode == SELECT_LINES) {
                setLineDependentData(strId.toString(), strName.toString())
            } else if (requestCode == SELECT_AUDITOR) {
                setAuditorData(strId.toString(), strName.toString())
            } else if (requestCode == SELECT_LINE_ITEMS) {
                setLineItems(strId.toString(), strName.toString())
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * id holds comma-separated line item ids. The label shows their count, so "5,8,9" reads as 3
     * selected, and because split always yields at least one element an empty id reads as 1. The
     * sizes are then rebuilt from the stored response for the matching line items.
     */
    private fun setLineItems(id: String, name: String) {
        saveData.lineItemsId = id
        findViewById<View>(R.id.llSizesAll).visibility = View.VISIBLE
        val arrLineItems = id.split(",").toTypedArray()
        findViewById<TextView>(R.id.tvLineItems).text =
            "${arrLineItems.size} " + getString(R.string.lineItemsSelected)
        findViewById<View>(R.id.cvLineItems).contentDescription = id

        // Sizes are cleared first so only the sizes of these line items are offered.
        resetSizes()
        // Reads the "SchLineItems" entry of the "Info" preferences. A missing entry gives "", Gson
        // returns null for empty input, and the !! below then throws.
        val strLineItems = getSharedPreferences("Info", MODE_PRIVATE).getString("SchLineItems", "")
        kvStyles = com.google.gson.Gson().fromJson(strLineItems, KeyValue::class.java)

        // collect the sizes of the chosen line items
        if (isLineItemsEdit) {
            // isLineItemsEdit picks scheduleData or posData as the source. Both are sorted by
            // sizePosition, so sizes come out in size order.
            val alLineItems =
                kvStyles?.data?.scheduleData?.lineItems?.sortedBy { it.sizePosition }
            alLineItems!!.forEach {
                arrLineItems.forEach { ele ->
                    if (ele.equals(it.lineItemId.toString(), true)) {
                        alSizes.add(KeyValue(it.sizeId.toString(), it.sizeName.toString()))
                    }
                }
            }
        } else {
            val alLineItems = kvStyles?.data?.posData?.lineItems?.sortedBy { it.sizePosition }
            alLineItems!!.forEach {
                arrLineItems.forEach { ele ->
                    if (ele.equals(it.lineItemId.toString(), true)) {
                        alSizes.add(KeyValue(it.sizeId.toString(), it.sizeName.toString()))
                    }
                }
            }
        }

        // Then adapter, single-size handling and the select-all listener, all bound to the parsed
        // response.
        alSizes = Common.noRepeat(alSizes)
        setSizesAdapter(kvStyles!!)
        singleSize()
        selectSizesAll(kvStyles!!)
    }

    /**
     * Stores the auditor id and name, putting the id on both cvAuditor and tvAuditor.
     */
    private fun setAuditorData(id: String, name: String) {
        saveData.auditorId = id
        saveData.auditorName = name

        findViewById<TextView>(R.id.tvAuditor).text = name
        findViewById<View>(R.id.cvAuditor).contentDescription = id
        findViewById<View>(R.id.tvAuditor).contentDescription = id
    }

    /**
     * Fills the form from an existing schedule. isEditAudit is true here, so getPos and
     * getPPStyles return at once and lists come from scheduleData. Each setter resets what follows
     * it, so the order is fixed: report, stage, brand (fills alVendors), vendor (fills alUnit),
     * unit, then the remaining fields.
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
        // AQLs are matched by shown value, not id, because the schedule stores the values.
        for (i in alAql.indices) {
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

        // Lines come from the schedule itself rather than a getLines call, which edit mode blocks.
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
        // Fills the suggestions and strPos before POs are built, because setStyleData filters by
        // strPos.
        setMacEditData(edit, true)
        /*
            * Edit-Styles Data
        */
        val styleData = edit.data?.scheduleData?.pos.toString()
        val arrayStyles = styleData.split(",".toRegex()).toTypedArray()
        for (i in arrayStyles.indices) {
            if (!checkedDataStyles.contains(arrayStyles[i])) {
                checkedDataStyles.add(arrayStyles[i])
            }
        }
        // selectStylesData with false keeps the ticks as they are and only rebuilds the summary.
        setStyleData(edit)
        selectStylesData(edit, false)
        /*
            * Edit-Colors Data
        */
        val colorData = edit.data?.scheduleData?.colors.toString()
        val arrayColors = colorData.split(",".toRegex()).toTypedArray()
        // setColorsData resets the colours, so the schedule's colours are ticked after it runs.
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
        // The same applies to sizes: rebuild first, then tick the schedule's sizes.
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

        // Line items and style sets are applied 1500 ms later, after the rebuilds above have run.
        Handler().postDelayed({
            val arrayPS = poLineItems.split(",").toTypedArray()
            (findViewById<View>(R.id.tvLineItems) as TextView).text =
                "${arrayPS.size} ${getString(R.string.lineItemsSelected)}"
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


        // The button label and contentDescription switch to update for an edited schedule.
        btnSchedule?.text = getString(R.string.updateSchedule)
        btnSchedule?.contentDescription = "Update"

        Log.e("poLineItems", "$poLineItems : ${edit.data?.scheduleData?.fromDate} : ${edit.data?.scheduleData?.toDate}")

        // The stored range replaces the default range set in init.
        sFromDate = edit.data?.scheduleData?.fromDate.toString()
        sToDate = edit.data?.scheduleData?.toDate.toString()
        (findViewById<View>(R.id.tvFromDate) as TextView).text = sFromDate
        (findViewById<View>(R.id.tvToDate) as TextView).text = sToDate
    }

    /**
     * Builds suggestions from the schedule's line items, one per distinct styleNo; both branches
     * of the "69" check do the same. The style text lists the styleNos whose styleId is in the
     * schedule's styles. strPos takes those ids without a trailing comma, e.g. "4,9," becomes
     * "4,9". isPPM is not read.
     */
    private fun setMacEditData(edit: KeyValue, isPPM: Boolean) {
        alAllPos.clear()
        sAllPos.clear()
        val check: ArrayList<String> = ArrayList()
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

        for (i in alAllPos.indices) {
            Log.e("stylesData", "$getDataStyle : ${alAllPos.size} : ${alAllPos[i].key} : ${alAllPos[i].value}")
            if (getDataStyles.contains(alAllPos[i].key)) {
                tmpString.append(alAllPos[i].value).append(",")
            }
        }

        // For report "69", when no suggestion matched, the text is built from the line items whose
        // styleId is among the saved styles.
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
        strPos = edit.data?.scheduleData?.styles.toString()
        saveData.styleId = strPos
        try {
            if (strPos.endsWith(",", true)) {
                strPos = strPos.substring(0, strPos.length - 1)
            }
            saveData.styleId = strPos
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts the audit code and stores the raw response under "SchLineItems" before parsing it, so
     * setLineItems can read it later. Status 200 fills the form through setEditData, other
     * statuses show the server message. isDataLoad is cleared and the dialog closed either way.
     */
    private fun getEditData(auditCode: String) {

        val pBox = ProgressBox()
        try {
            pBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        val formBody = APIParams.editScheduleParams(auditCode)

        val request = API.POST(applicationContext, "quonda/audit-schedule.php", formBody)!!

        client.newCall(request).enqueue(object : Callback {

            // On network failure only the dialog closes; the form stays as it was.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {

                // An OkHttp body can be read only once, so the string is kept and parsed twice:
                // once here into kvStyles and once on the UI thread.
                val sResponse = response.body?.string()

                val editor = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE).edit()
                editor.putString("SchLineItems", sResponse)
                editor.apply()

                val gson = Gson()
                kvStyles = gson.fromJson(sResponse, KeyValue::class.java)

                Log.e("response", sResponse!!)

                runOnUiThread {
                    try {

                        val value = gson.fromJson(sResponse, KeyValue::class.java)

                        try {
                            // The server's logout value is copied to Common.LOGOUT; a failure
                            // there does not stop the rest.
                            Common.LOGOUT = value.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        if (value.status == 200) {

                            setEditData(value)

                        } else {
                            Common.showToast(context, value.message)
                        }

                    } catch (e: Exception) {
                        Log.e("Exception --6", e.toString())
                        e.printStackTrace()
                    }

                    try {
                        isDataLoad = false
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Loads POs or styles for a brand and vendor within the ETD range, and does nothing in edit
     * mode. isStyle sends the trimmed field text and, after the response, ticks all its line
     * items. The response is stored under "SchLineItems", style sets are reset and isLineItemsEdit
     * cleared. Status 200 refills suggestions (isStyle false) or POs (isStyle true).
     */
    private fun getPos(brand: String, vendor: String, isStyle: Boolean, po: String) {

        Log.e("styles111", "$brand : $vendor : $isStyle")

        if (isEditAudit) {
            return
        }


        var sStyle = ""

        if (isStyle) {

            // trim with it <= ' ' drops spaces and control characters at both ends.
            sStyle = mactvPos?.text.toString().trim { it <= ' ' }
        }

        val pBox = ProgressBox()
        try {
            pBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        Log.e("styles111", sStyle)

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        val formBody = APIParams.refParams(
            brand,
            vendor,
            tvReportType?.contentDescription.toString(),
            sStyle,
            sFromDate,
            sToDate, po
        )

        // PoStyle reports ask for vendor POs, the others for brand-vendor styles.
        val sUrl = if (isPoStyle) {
            "quonda/vendor-pos.php"
        } else {
            "quonda/brand-vendor-styles.php"
        }

        val request = API.POST(applicationContext, sUrl, formBody)!!

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {

                val sResponse = response.body?.string()
                val gson = Gson()
                Log.e("response", sResponse!!)

                runOnUiThread {
                    try {
                        kvStyles = gson.fromJson(sResponse, KeyValue::class.java)


                        val editor =
                            getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE).edit()
                        editor.putString("SchLineItems", sResponse)
                        editor.apply()

                        resetMMS()

                        // The stored response now holds posData, so setLineItems must read that
                        // branch.
                        isLineItemsEdit = false

                        try {
                            Common.LOGOUT = kvStyles!!.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        if (kvStyles?.status == 200) {

                            if (!isStyle) setMacData(kvStyles!!, true)
                            else setStyleData(kvStyles!!)

                        } else {
                            Common.showToast(context, kvStyles!!.message)
                        }

                    } catch (e: Exception) {
                        Log.e("Exception --5", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        isDataLoad = false
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    try {
                        // The follow-up runs 500 ms after the response is applied, even when the
                        // status was not 200.
                        val h = Handler()
                        h.postDelayed({
                            if (isStyle) {

                                try {
                                    val alAll = ArrayList<String>()
                                    val sb = StringBuilder()

                                    // Distinct line item ids joined by commas: ids 5, 5, 8 give
                                    // "5,8," and then "5,8". An empty list makes the substring
                                    // throw, which is caught, so no line items are set.
                                    for (lineItem in kvStyles?.data?.posData?.lineItems!!) {
                                        if (!alAll.contains(lineItem.lineItemId.toString())) {
                                            sb.append(lineItem.lineItemId).append(",")
                                            alAll.add(lineItem.lineItemId.toString())
                                        }
                                    }

                                    val sAll = sb.toString()
                                    setLineItems(sAll.substring(0, sAll.length - 1), "")

                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            }

                            // This runs even when status is not 200 or parsing failed. A null
                            // kvStyles is skipped here.
                            kvStyles?.let { selectAllData(it) }

                            try {
                                Log.e("strPosssss", "$strPos : ")
                                setMMSData(kvStyles!!)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }, 500)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * PM flow: loads the brand's styles, filtered by the typed text, and refills the suggestions
     * on status 200; edit mode skips the call.
     */
    private fun getPPStyles(brand: String, style: String) {

        if (isEditAudit) {
            return
        }

        val pBox = ProgressBox()
        try {
            pBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        val formBody = APIParams.ppStyleParams(brand, style)

        val request = API.POST(applicationContext, "quonda/brand-styles.php", formBody)!!

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {

                val sResponse = response.body?.string()

                Log.e("response", sResponse!!)

                runOnUiThread {
                    try {

                        val gson = Gson()
                        val value = gson.fromJson(sResponse, KeyValue::class.java)

                        try {
                            Common.LOGOUT = value.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        if (value.status == 200) {

                            setMacData(value, true)

                        } else {
                            Common.showToast(context, value.message)
                        }

                    } catch (e: Exception) {
                        Log.e("Exception --4", e.toString())
                        e.printStackTrace()
                    }

                    try {
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Loads a vendor's production lines for a unit ("0" when the vendor has none). In edit mode it
     * runs only after a unit pick, and that permission is used up on each run.
     */
    private fun getLines(vendor: String, unit: String) {

        if (isEditAudit) {
            if (!isVendorUnitClick) {
                return
            }
        }

        isVendorUnitClick = false

        val pBox = ProgressBox()

        try {
            pBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        val formBody = APIParams.lineParams(vendor, unit)

        val request = API.POST(applicationContext, "quonda/vendor-lines.php", formBody)!!

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {

                val sResponse = response.body?.string()

                Log.e("response", sResponse!!)

                runOnUiThread {
                    try {

                        val gson = Gson()
                        val value = gson.fromJson(sResponse, KeyValue::class.java)

                        try {
                            Common.LOGOUT = value.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Status 200 rebuilds alLines; other statuses show the server message and
                        // keep the old list.
                        if (value.status == 200) {

                            setLineData(value)

                        } else {
                            Common.showToast(context, value.message)
                        }

                    } catch (e: Exception) {
                        Log.e("Exception --2", e.toString())
                        e.printStackTrace()
                    }

                    try {
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    // Rebuilds the production line list, with the "new line" entry first
    private fun setLineData(value: KeyValue) {

        // resetLines also clears the current line choice, so the user must pick again.
        resetLines()

        alLines.add(KeyValue("-1", getString(R.string.enterNewLine)))

        for (line in value.data?.vendorData?.lines!!) {
            alLines.add(KeyValue(line.id.toString(), line.name))
        }

    }

    /**
     * Clears the line list and choice; the label returns to its prompt and no id is left to send.
     */
    private fun resetLines() {
        tvProductionLine?.text = getString(R.string.selectProductionLine)
        alLines.clear()
        tvProductionLine?.contentDescription = ""
        strProductionLine = ""
        lastSelectedProductionLines = -1
    }

    /**
     * Refills the suggestion pairs and the adapter. isPPM false reads vendorData.pos, and true
     * reads posData.lineItems; every call in this class passes true. The line item choice is
     * cleared because the styles behind it changed.
     */
    private fun setMacData(record: KeyValue, isPPM: Boolean) {
        alAllPos.clear()
        sAllPos.clear()

        val checkId = ArrayList<String>()

        if (!isPPM)
        {
            val style = record.data?.vendorData?.pos!!

            style.forEach { styleData ->

                alAllPos.add(KeyValue(styleData.id.toString(), styleData.name))
                sAllPos.add(styleData.name)
            }

        }
        else
        {
            val lineItems = record.data?.posData?.lineItems!!
            lineItems.forEach { lineData ->

                // report type "69" is de-duplicated by style number
                if (tvReportType?.contentDescription.toString().equals("69",true))
                {
                    if (!checkId.contains(lineData.styleNo.toString())) {
                        alAllPos.add(KeyValue(lineData.styleId.toString(), lineData.styleNo.toString()))
                        checkId.add(lineData.styleNo.toString())
                    }
                }
                else {
                    if (!checkId.contains(lineData.styleId.toString())) {
                        alAllPos.add(KeyValue(lineData.styleId.toString(), lineData.styleNo.toString()))
                        checkId.add(lineData.styleNo.toString())
                    }
                }
            }
        }

        // The display list is rebuilt from the pairs so both lists share one order.
        alAllPos = Common.noRepeat(alAllPos)
        alAllPos.forEach {
            sAllPos.add(it.value)
        }

        aaPos = ArrayAdapter(this, R.layout.multi_auto_complete_text_model, R.id.tvItem, sAllPos)
        mactvPos?.setAdapter(aaPos)
        resetLineItems()
    }

    /**
     * Resets any mix of brand, vendor and unit; the unit is reset only while units are on offer,
     * and the vendor reset also empties alVendors.
     */
    private fun resetBrandVendorAndUnit(brand: Boolean, vendor: Boolean, unit: Boolean) {
        if (brand) {
            tvBrand?.text = getString(R.string.selectBrand)
            tvBrand?.contentDescription = ""
        }
        if (vendor) {
            alVendors.clear()
            tvVendor?.text = getString(R.string.selectVendor)
            tvVendor?.contentDescription = ""
        }
        if (alUnit.size > 0) {
            if (unit)
            {
                alUnit.clear()
                tvVendorUnit?.text = getString(R.string.selectVendorUnit)
                tvVendorUnit?.contentDescription = ""
            }
        }
    }

    /**
     * Does nothing when there are no suggestions, so the text stays in that case.
     */
    private fun resetPOs()
    {
        if (alAllPos.isNotEmpty())
        {
            mactvPos?.setText("")
            alAllPos.clear()
            sAllPos.clear()
            aaPos?.clear()
            strPos = ""
        }
    }

    /**
     * Clears the style set list, ticks, select-all state and summary, and collapses the panel with
     * its arrow turned back.
     */
    private fun resetMMS() {
        tvMMS?.text = getString(R.string.smms)
        alMMS.clear()
        checkedDataMMS.clear()
        customCheckBoxMMS?.isChecked = false
        isSelectedAllMMS = false
        checkCCMMS[0] = false
        checkMMS[0] = false
        tvMMS?.contentDescription = ""
        elMMS?.collapse(true)
        ivMMS!!.animate().rotation(0f).start()
    }

    /**
     * Same reset for colours; the callers then rebuild the list.
     */
    private fun resetColors() {
        tvColors?.text = getString(R.string.selectColors)

        alColors.clear()
        checkedDataColors.clear()

        customCheckBoxColors?.isChecked = false
        isSelectedAllColors = false
        checkCCColors[0] = false
        checkColors[0] = false
        tvColors?.contentDescription = ""
        elColors?.collapse(true)
        ivColors!!.animate().rotation(0f).start()
    }

    /**
     * Same reset for sizes.
     */
    private fun resetSizes() {
        tvSizes?.text = getString(R.string.selectSizes)

        alSizes.clear()
        checkedDataSizes.clear()

        customCheckBoxSizes?.isChecked = false
        isSelectedAllSizes = false
        checkCCSizes[0] = false
        checkSizes[0] = false
        tvSizes?.contentDescription = ""
        elSizes?.collapse(true)
        ivSizes!!.animate().rotation(0f).start()
    }

    /**
     * Same reset for POs; the summary returns to the PO prompt.
     */
    private fun resetStyles() {
        tvStyles?.text = getString(R.string.selectPOs)

        alStyles.clear()
        checkedDataStyles.clear()

        customCheckBoxStyles?.isChecked = false
        isSelectedAllStyles = false
        checkCCStyles[0] = false
        checkStyles[0] = false
        tvStyles?.contentDescription = ""
        elStyles?.collapse(true)
        ivStyles!!.animate().rotation(0f).start()
    }

    /**
     * Shows the PO panel and fills alStyles with (poId, poNo) for line items whose styleId is in
     * strPos. It then sets the adapter, single-PO handling, colours and the select-all listeners.
     * Edit mode reads scheduleData, otherwise posData.
     */
    private fun setStyleData(record: KeyValue)
    {
        findViewById<View>(R.id.llStyles).visibility = View.VISIBLE

        val strSelectedPos = mutableListOf<String>()
        // "4,9," splits into "4", "9" and an empty last entry.
        strSelectedPos.addAll(strPos.split(",".toRegex()).toTypedArray())

        if (!isEditAudit) {

            record.data?.posData?.lineItems!!.forEach { lineData ->

                Log.e("styleData1", strPos+" : "+lineData.styleId+ " : "+ strSelectedPos.size+" : "+ strSelectedPos[0])

                if (strSelectedPos.contains(lineData.styleId.toString())) {

                    alStyles.add(KeyValue(lineData.poId.toString(), lineData.poNo.toString()))
                }

            }

        }
        else{

            record.data?.scheduleData?.lineItems!!.forEach { lineData ->

                Log.e("styleData2", strPos+" : "+lineData.styleId+ " : "+ strSelectedPos.size+" : "+ strSelectedPos[0])

                if (strSelectedPos.contains(lineData.styleId.toString())) {

                    alStyles.add(KeyValue(lineData.poId.toString(), lineData.poNo.toString()))
                }

            }

        }

        alStyles = Common.noRepeat(alStyles)
        Log.e("styleData2", alStyles.size.toString())

        setStyleAdapter(record)
        // With exactly one PO the whole panel is hidden and that PO is ticked.
        singleStyle()
        setColorsData(record)
        selectStyleAll(record)
        setMMSData(record)
        selectMMSAll(record)



    }

    /**
     * Rebuilds the style sets for the styles in strPos, from stylesData normally or scheduleData
     * in edit mode. When the first source throws, for example on a missing list, the catch reads
     * scheduleData instead. The section shows only when sets exist.
     */
    private fun setMMSData(record: KeyValue)
    {
        resetMMS()

        val strSelectedPos = mutableListOf<String>()
        strSelectedPos.addAll(strPos.split(",".toRegex()).toTypedArray())

        findViewById<View>(R.id.llMMSAll).visibility = View.VISIBLE

        try {
            if (!isEditAudit) {
                record.data?.stylesData?.msSets!!.forEach { stylesData ->

                    if (strSelectedPos.contains(stylesData.styleId.toString())) {

                        alMMS.add(KeyValue(stylesData.setId.toString(), stylesData.setName.toString()))
                    }

                }

            }
            else{

                record.data?.scheduleData?.msSets!!.forEach { msData ->

                    if (strSelectedPos.contains(msData.styleId.toString())) {

                        alMMS.add(KeyValue(msData.setId.toString(), msData.setName.toString()))
                    }

                }
            }
        }

        catch (e:Exception)
        {
            record.data?.scheduleData?.msSets!!.forEach { msData ->

                if (strSelectedPos.contains(msData.styleId.toString())) {

                    alMMS.add(KeyValue(msData.setId.toString(), msData.setName.toString()))
                }

            }

        }

        alMMS = Common.noRepeat(alMMS)

        try {
            if (alMMS.size > 0)
            {
                findViewById<View>(R.id.llMMS).visibility = View.VISIBLE
            }
            else findViewById<View>(R.id.llMMS).visibility = View.GONE
        }
        catch (e:Exception){
            e.printStackTrace()
        }

        setMMSAdapter(record)
        singleMMS()
        selectMMSAll(record)
    }

    /**
     * A new adapter is attached on each call. When saveData holds ticked sets, they become the
     * current ticks and the summary is rebuilt with ", ", e.g. "Set A, Set B" with ids "3,7".
     */
    private fun setMMSAdapter(record: KeyValue)
    {
        rvMMS?.layoutManager = LinearLayoutManager(this@ScheduleLineActivity)
        rvMMSAdapter = RVCheckBoxes(this@ScheduleLineActivity, alMMS, "MMS",record)
        rvMMS?.adapter = rvMMSAdapter
        rvMMS?.isNestedScrollingEnabled = false

        if (saveData.checkedDataMMS.isNotEmpty())
        {
            val ids = StringBuilder()
            val idArray = StringBuilder()
            var sId = ""
            var sMMS = ""

            checkedDataMMS = saveData.checkedDataMMS

            for (i in 0 until checkedDataMMS.size)
            {
                for (item in alMMS) {
                    if (checkedDataMMS[i].equals(item.key,true))
                    {
                        ids.append(item.value).append(", ")
                        idArray.append(item.key).append(",")
                        break
                    }
                }

            }

            try {
                sMMS = idArray.toString().substring(0, idArray.toString().length - 1)
                sId = ids.toString().substring(0, ids.toString().length - 2)
            }
            catch (e:Exception)
            {
                e.printStackTrace()
            }

            tvMMS?.text = sId
            tvMMS?.contentDescription = sMMS

            if (sId == "")
            {
                tvMMS?.text = getString(R.string.smms)
            }

            // All sets ticked turns the select-all box on, with both checkbox setters called.
            if (alMMS.size == checkedDataMMS.size)
            {
                isSelectedAllMMS = true
                customCheckBoxMMS?.isChecked = true
                customCheckBoxMMS?.setChecked(true, true)
                checkCCMMS[0] = true
            }
        }

        rvMMSAdapter?.notifyDataSetChanged()
    }

    /**
     * With exactly one set, the select-all row is hidden and that set is shown and ticked.
     */
    private fun singleMMS() {
        if (alMMS.size == 1)
        {
            findViewById<View>(R.id.llMMSAll).visibility = View.GONE

            tvMMS?.text = alMMS[0].value
            tvMMS?.contentDescription = alMMS[0].key

            if (!checkedDataMMS.contains(alMMS[0].key)) {
                checkedDataMMS.add(alMMS[0].key.toString())
            }
        }
    }

    // Builds the style, colour and size selection lists, their adapters and summary texts,
    // and resolves stage lists.
    private fun setStyleAdapter(keyValue: KeyValue) {

        // Rebuilds the PO adapter; saved ticks in saveData become the current ticks and the
        // summary, so a selection survives rebuilds and recreation.
        rvStyles?.layoutManager = LinearLayoutManager(this)
        rvStylesAdapter = RVCheckBoxes(this, alStyles, "Styles", keyValue)
        rvStyles?.adapter = rvStylesAdapter
        rvStyles?.setNestedScrollingEnabled(false)

        if (saveData.checkedDataStyles.isNotEmpty()) {
            var strName = ""
            var strId = ""

            checkedDataStyles = saveData.checkedDataStyles
            for (i in 0 until checkedDataStyles.size) {
                for (value in alStyles) {

                    if (checkedDataStyles[i].equals(value.key, true)) {
                        strName += value.value + ", "
                        strId += value.key + ","
                        break
                    }
                }
            }

            // Drop the trailing separators
            try {
                strId = strId.substring(0, strId.length - 1)
                strName = strName.substring(0, strName.length - 2)

            } catch (e: Exception) {
                e.printStackTrace()
            }

            tvStyles?.text = strName
            tvStyles?.contentDescription = strId

            // An empty restored summary shows the selectStyles prompt here, while selectStylesData
            // uses selectPOs.
            if (strName == "") tvStyles?.text = getString(R.string.selectStyles)

            if (alStyles.size == checkedDataStyles.size) {
                isSelectedAllStyles = true
                customCheckBoxStyles?.isChecked = true
                customCheckBoxStyles?.setChecked(true, true)
                checkCCStyles[0] = true
            }

        }

        rvStylesAdapter?.notifyDataSetChanged()

    }

    /**
     * Same rebuild and restore for colours.
     */
    private fun setColorsAdapter(keyValue: KeyValue) {

        rvColors?.layoutManager = LinearLayoutManager(this)
        rvColorsAdapter = RVCheckBoxes(this, alColors, "Colors", keyValue)
        rvColors?.adapter = rvColorsAdapter
        rvColors?.setNestedScrollingEnabled(false)

        if (saveData.checkedDataColors.isNotEmpty()) {
            var strName = ""
            var strId = ""

            checkedDataColors = saveData.checkedDataColors
            for (i in 0 until checkedDataColors.size) {
                for (value in alColors) {

                    if (checkedDataColors[i].equals(value.key, true)) {
                        strName += value.value + ", "
                        strId += value.key + ","
                        break
                    }
                }
            }

            // Drop the trailing separators
            try {
                strId = strId.substring(0, strId.length - 1)
                strName = strName.substring(0, strName.length - 2)

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            tvColors?.text = strName
            tvColors?.contentDescription = strId

            if (strName == "") tvColors?.text = getString(R.string.selectColors)

            if (alColors.size == checkedDataColors.size) {
                isSelectedAllColors = true
                customCheckBoxColors?.isChecked = true
                customCheckBoxColors?.setChecked(true, true)
                checkCCColors[0] = true
            }

        }

        rvColorsAdapter?.notifyDataSetChanged()

    }

    /**
     * Same rebuild and restore for sizes.
     */
    private fun setSizesAdapter(keyValue: KeyValue) {

        rvSizes?.layoutManager = LinearLayoutManager(this)
        rvSizesAdapter = RVCheckBoxes(this, alSizes, "Sizes", keyValue)
        rvSizes?.adapter = rvSizesAdapter
        rvSizes?.setNestedScrollingEnabled(false)

        if (saveData.checkedDataSizes.isNotEmpty()) {
            var strName = ""
            var strId = ""

            checkedDataSizes = saveData.checkedDataSizes
            for (i in 0 until checkedDataSizes.size) {
                for (value in alSizes) {

                    if (checkedDataSizes[i].equals(value.key, true)) {
                        strName += value.value + ", "
                        strId += value.key + ","
                        break
                    }
                }
            }

            // Drop the trailing separators
            try {
                strId = strId.substring(0, strId.length - 1)
                strName = strName.substring(0, strName.length - 2)

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            tvSizes?.text = strName
            tvSizes?.contentDescription = strId

            if (strName == "") tvSizes?.text = getString(R.string.selectSizes)

            if (alSizes.size == checkedDataSizes.size) {
                isSelectedAllSizes = true
                customCheckBoxSizes?.isChecked = true
                customCheckBoxSizes?.setChecked(true, true)
                checkCCSizes[0] = true
            }

        }

        rvSizesAdapter?.notifyDataSetChanged()

    }

    /**
     * With exactly one PO, the whole PO panel is hidden, not just its select-all row, and that PO
     * is ticked.
     */
    private fun singleStyle() {
        if (alStyles.size == 1) {
            findViewById<View>(R.id.llStyles).visibility = View.GONE
            tvStyles?.text = alStyles[0].value
            tvStyles?.contentDescription = alStyles[0].key
            if (!checkedDataStyles.contains(alStyles[0].key)) checkedDataStyles.add(alStyles[0].key.toString())
        }
    }

    /**
     * Resets the colours, then offers the colours of line items whose style is in strPos and whose
     * PO is ticked. Then it sets the adapter, single-colour handling, sizes and the select-all
     * listener.
     */
    private fun setColorsData(keyValue: KeyValue) {

        resetColors()
        val strIds = strPos.split(",".toRegex())
        val tempAlColors: ArrayList<String> = ArrayList(strIds.toTypedArray().toList())

        findViewById<View>(R.id.llColorsAll).visibility = View.VISIBLE

        if (!isEditAudit) {
            for (items in keyValue.data?.posData?.lineItems!!) {
                Log.e("styleData12", strPos + " : " + items.styleId.toString() + " : " + tempAlColors.size + " : " + tempAlColors[0] + " : " + items.poId)
                if (tempAlColors.contains(items.styleId.toString()) &&
                    checkedDataStyles.contains(items.poId.toString())
                ) {
                    alColors.add(KeyValue(items.colorId.toString(), items.colorName.toString()))
                }
            }
        } else {

            for (items in keyValue.data?.scheduleData?.lineItems!!) {
                if (tempAlColors.contains(items.styleId.toString()) &&
                    checkedDataStyles.contains(items.poId.toString())
                ) {
                    alColors.add(KeyValue(items.colorId.toString(), items.colorName.toString()))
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
     * With exactly one colour, its select-all row is hidden and the colour is shown and ticked, so
     * sizes can follow.
     */
    private fun singleColor() {
        if (alColors.size == 1) {
            findViewById<View>(R.id.llColorsAll).visibility = View.GONE
            tvColors?.text = alColors[0].value
            tvColors?.contentDescription = alColors[0].key
            if (!checkedDataColors.contains(alColors[0].key)) checkedDataColors.add(alColors[0].key.toString())
        }
    }

    /**
     * Resets the sizes, then offers the sizes of line items whose style is in strPos and whose PO
     * and colour are ticked, in sizeId order. It then rebuilds the style sets as well.
     */
    private fun setSizesData(keyValue: KeyValue) {

        resetSizes()
        val strIds = strPos.split(",".toRegex())
        val tempAlSizes: ArrayList<String> = ArrayList(strIds.toTypedArray().toList())
        findViewById<View>(R.id.llSizesAll).visibility = View.VISIBLE

        if (!isEditAudit) {
            for (items in keyValue.data?.posData?.lineItems?.sortedBy { it.sizeId }!!) {
                if (tempAlSizes.contains(items.styleId.toString()) &&
                    checkedDataStyles.contains(items.poId.toString()) &&
                    checkedDataColors.contains(items.colorId.toString())
                ) {
                    alSizes.add(KeyValue(items.sizeId.toString(), items.sizeName.toString()))
                }
            }
        } else {
            for (items in keyValue.data?.scheduleData?.lineItems?.sortedBy { it.sizeId }!!) {
                if (tempAlSizes.contains(items.styleId.toString()) &&
                    checkedDataStyles.contains(items.poId.toString()) &&
                    checkedDataColors.contains(items.colorId.toString())
                ) {
                    alSizes.add(KeyValue(items.sizeId.toString(), items.sizeName.toString()))
                }
            }
        }
        alSizes = Common.noRepeat(alSizes)

        setSizesAdapter(keyValue)
        singleSize()
        selectSizesAll(keyValue)
        setMMSData(keyValue)
        selectMMSAll(keyValue)

    }

    /**
     * With exactly one size, its select-all row is hidden and that size is shown and ticked.
     */
    private fun singleSize() {
        if (alSizes.size == 1) {
            findViewById<View>(R.id.llSizesAll).visibility = View.GONE
            tvSizes?.text = alSizes[0].value
            tvSizes?.contentDescription = alSizes[0].key
            if (!checkedDataSizes.contains(alSizes[0].key)) checkedDataSizes.add(alSizes[0].key.toString())
        }
    }

    // Collects the audit stages listed for the given report stage; an empty list means all stages
    private fun resetStagesList(id: String): ArrayList<KeyValue> {
        alAuditStage.clear()

        val rStages =
            KeyValue.findByKey(
                id,
                alReportStages
            )

        if (rStages != null) {
            // A stages text such as "A,C" offers stages A and C in that order; codes missing from
            // alAuditStages are skipped. A report without an entry leaves the list empty. The
            // returned list is alAuditStage itself.
            val hideByDefault: List<String> = rStages.value.split(
                ","
            )

            val tempAlreadyAddedStage = ArrayList<KeyValue>()
            if (rStages.value.equals("", true)) {
                tempAlreadyAddedStage.addAll(alAuditStages)
            } else {
                for (hide in hideByDefault.indices) {
                    val stages = KeyValue.findByKey(
                        hideByDefault[hide],
                        alAuditStages
                    )
                    if (stages != null) {
                        tempAlreadyAddedStage.add(stages)
                    }
                }
            }

            for (i in tempAlreadyAddedStage.indices) {
                alAuditStage.add(tempAlreadyAddedStage[i])
            }
        }
        return alAuditStage
    }

    private fun init(){
        // A missing view throws inside the try and is only logged, which leaves every later field
        // unbound, and its first use then throws.
        try {
            tvMMS = findViewById(R.id.tvMMS)
            ivMMS = findViewById(R.id.ivMMS)
            cvMMS = findViewById(R.id.cvMMS)
            rvMMS = findViewById(R.id.rvMMS)
            customCheckBoxMMS = findViewById(R.id.cbCheckMMS)
            elMMS = findViewById(R.id.elMMS)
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
            llLine=findViewById(R.id.llProduction)
            llInspectionLevel=findViewById(R.id.llInspectionLevel)
            llAuditors=findViewById(R.id.llAuditors)



        }catch (e:Exception){
            Log.e("exception",e.toString())
        }



        // The activity itself is the listener for these views; eventCall, which runs later,
        // replaces most of them with its own handlers.
        cvAuditType?.setOnClickListener(this)
        cvAuditStage?.setOnClickListener(this)
        cvBrand?.setOnClickListener(this)
        cvVendor?.setOnClickListener(this)
        cvPOS?.setOnClickListener(this)
        cvProductCode?.setOnClickListener(this)
        cvSizes?.setOnClickListener(this)
        cvSampleSize?.setOnClickListener(this)
        cvAuditDate?.setOnClickListener(this)
        cvStartTime?.setOnClickListener(this)
        cvEndTime?.setOnClickListener(this)
        cvReportType?.setOnClickListener(this)
        cvProductionLine?.setOnClickListener(this)
        cvStyles?.setOnClickListener(this)
        cvColors?.setOnClickListener(this)
        cvVendorUnit?.setOnClickListener(this)

        customCheckBoxSizes?.setOnClickListener(this)
        customCheckBoxColors?.setOnClickListener(this)
        customCheckBoxStyles?.setOnClickListener(this)
        cvAql?.setOnClickListener(this)
        cvInspectionLevel?.setOnClickListener(this)
        customCheckBoxMMS?.setOnClickListener(this)
        cvMMS?.setOnClickListener(this)

        val calender = Calendar.getInstance()
        val year = calender.get(Calendar.YEAR)
        val month = calender.get(Calendar.MONTH)
        val day = calender.get(Calendar.DAY_OF_MONTH)
        val hour = calender.get(Calendar.HOUR_OF_DAY)
        val minuts = calender.get(Calendar.MINUTE)
        // Date and both times default to now, padded, e.g. "09:05".
        tvAuditDate?.text = convertString(year) + "-" + convertString(month+1)+"-"+convertString(day)
        tvStartTime?.text = convertString(hour)+":"+convertString(minuts)
        tvEndTime?.text = convertString(hour)+":"+convertString(minuts)

        // Touching the new-line field makes it focusable again, after setFocusable turned that
        // off. Returning false keeps the normal touch handling.
        etProductionLine?.setOnTouchListener { view, motionEvent ->
                etProductionLine?.setFocusable(true);
                etProductionLine?.requestFocus()
                etProductionLine?.requestFocusFromTouch()
           return@setOnTouchListener false


        }

        sFromDate = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // Range ends 15 days ahead; it starts 180 days back for "CH" users, 60 days back otherwise
        val after = System.currentTimeMillis() + 1296000000L
        val userType = Common.getLoginData(context).data?.loginData?.user?.type
        val range = if (userType.equals("CH", true)) 15552000000L else 5184000000L
        val before = System.currentTimeMillis() - range
        sToDate = SimpleDateFormat("yyyy-MM-dd").format(after)
        sFromDate = SimpleDateFormat("yyyy-MM-dd").format(before)
        (findViewById<View>(R.id.tvFromDate) as TextView).text = sFromDate
        (findViewById<View>(R.id.tvToDate) as TextView).text = sToDate


    }

    /**
     * Pads to two digits: 7 becomes "07" and 12 stays "12".
     */
    private fun convertString(input: Int): String {
        return if (input >= 10) {
            "" + input
        } else "0$input"
    }

    /**
     * Hides the style field's cursor and makes the new-line field unfocusable; most handlers call
     * it first.
     */
    private fun setFocusable() {
        mactvPos?.setCursorVisible(false)
        etProductionLine?.setFocusable(false)
    }

    /**
     * Opens the searchable picker with the list, the current id, a title and the "Schedule" flag;
     * the result returns under the given request code.
     */
    private fun gotoSelectionScreen(
        alist: ArrayList<KeyValue>, s_value: String,
        s_name: String, selector: Int
    ) {
        val i = Intent(applicationContext, SearchableListActivity::class.java)
        i.putParcelableArrayListExtra("List", alist)
        i.putExtra("Selected", s_value)
        i.putExtra("name", s_name)
        i.putExtra("Schedule", "Y")
        startActivityForResult(i, selector)
    }

    private fun setMacTv() {
        mactvPos = findViewById<MultiAutoCompleteTextView>(R.id.mactvPos)

        // Suggestions appear after two typed characters, and the comma tokenizer lets several
        // entries share the field.
        mactvPos?.setThreshold(2)
        mactvPos?.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
        // On a picked suggestion, strPos is rebuilt from every comma-separated token that equals a
        // suggestion exactly. The picked name is then moved to the end: "A,B,A," with A picked
        // becomes "B,A,".
        mactvPos?.setOnItemClickListener { av, arg1, pos, arg3 ->
            val sPo = mactvPos?.text.toString().trim { it <= ' ' }
            val name = av.getItemAtPosition(pos).toString()
            val arr = sPo.split(",".toRegex()).toTypedArray()

            val list = java.util.ArrayList<String?>()
            list.addAll(mutableListOf(*arr))
            val sbKeys = StringBuilder()
            for (i in alAllPos) {
                if (list.contains(i.value)) {
                    sbKeys.append("${i.key},")
                }
            }

            strPos = sbKeys.toString()
            saveData.styleId = strPos

            val finalUser = sPo.replace("$name,", "")
            val temp = "$finalUser$name,"

            mactvPos?.setText("${temp}")
            mactvPos?.setSelection(temp.length)

            // The style sets follow the new styles; without a loaded response the !! throws and is
            // caught.
            try {
                setMMSData(kvStyles!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // For non-PM stages the sizes and style sets are reset, because they depend on the
            // chosen styles.
            if (!tvAuditStage?.contentDescription.toString()
                    .equals("PM", ignoreCase = true)
            ) {
                resetSizes()
                resetMMS()
            }

            val imm: InputMethodManager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(mactvPos?.windowToken, 0)
        }
        // On Enter the tokens are matched to suggestions ignoring case, and the text is rewritten
        // as the matched names in suggestion order. With pairs (4,"A") and (9,"B"), typing "b,a"
        // gives the text "A,B," and strPos "4,9,". No match clears the text now and again 50 ms
        // later.
        mactvPos?.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                Objects.requireNonNull(imm).hideSoftInputFromWindow(v.windowToken, 0)

                val sPo = mactvPos?.text.toString().trim { it <= ' ' }
                val sPos = mactvPos?.text.toString().trim { it <= ' ' }
                    .split(",".toRegex()).toTypedArray()
                var temp = ""

                for (i in sPos.indices) {
                    if (!temp.lowercase(Locale.getDefault())
                            .contains("${sPos[i].lowercase(Locale.getDefault())},")
                    ) {
                        temp += "${sPos[i]},"
                    }
                }

                var isStyle = false

                val arr = sPo.split(",".toRegex()).toTypedArray()

                val list = java.util.ArrayList<String?>()
                list.addAll(mutableListOf(*arr))
                val sbKeys = StringBuilder()
                val sbValues = StringBuilder()
                for (i in alAllPos) {
                    for (j in list) {
                        if (i.value.equals(j, true)) {
                            sbKeys.append("${i.key},")
                            sbValues.append("${i.value},")
                            isStyle = true
                            break
                        }
                    }
                }

                Log.e("styleValue", "$isStyle sbKeys: $sbKeys sbValues: $sbValues sPo: $sPo sPos: $sPos temp: $temp")

                if (isStyle) {
                    mactvPos?.setText(sbValues.toString())
                    mactvPos?.setSelection(sbValues.toString().length)
                } else {
                    mactvPos?.text?.clear()
                    mactvPos?.setSelection(0)
                    Handler().postDelayed({ mactvPos?.setText("") }, 50)
                }

                // strPos is replaced even when nothing matched, leaving it empty.
                this.strPos = sbKeys.toString()
                saveData.styleId = strPos

                try {
                    setMMSData(kvStyles!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (isNetworkAvailable(this)) {
                    isComma = true
                    isEditAudit = false
                    resetLineItems()
                } else {
                    showToast(context, getString(R.string.connected))
                }
                // false lets the key event continue to the field.
                return@setOnKeyListener false
            }
            false
        }
        // Touching the field shows the cursor again.
        mactvPos?.setOnTouchListener { view, motionEvent ->
            mactvPos?.setCursorVisible(true)
            false
        }
        // On focus, the scroll view moves so the field sits 5 px below the brand block.
        mactvPos?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                val llBrand = findViewById<LinearLayout>(R.id.llBrand1)
                val scrollView = findViewById<NestedScrollView>(R.id.scrollView)
                scrollView.smoothScrollTo(0, llBrand!!.bottom + 5)
            }
        }
        mactvPos?.addTextChangedListener(object : TextWatcher {
            // Text before the change, so onTextChanged can tell a real edit from a rewrite that
            // left the text equal.
            var sFieldValue = ""

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                sFieldValue = s.toString()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val brand = tvBrand?.contentDescription.toString()
                val vendor = tvVendor?.contentDescription.toString()

                // Non-PM stages need both brand and vendor before the text is acted on, while PM
                // stages need only the brand.
                if ((if (!tvAuditStage?.contentDescription.toString()
                        .equals("PM", ignoreCase = true)
                ) !brand.equals(
                        "",
                        ignoreCase = true
                    ) && !vendor.equals("", ignoreCase = true) else !brand.equals(
                        "",
                        ignoreCase = true
                    ))
                ) {
                    // PM stages fetch brand styles once at least three characters are typed and no
                    // suggestions are loaded; the field is then cleared.
                    if (tvAuditStage?.contentDescription.toString()
                            .equals("PM", ignoreCase = true) && mactvPos?.adapter != null
                    ) {
                        if (!s.toString().equals(sFieldValue, ignoreCase = true) && mactvPos!!.adapter.count == 0
                            && s.length >= 3
                        ) {
                            if (isNetworkAvailable(this@ScheduleLineActivity)) {
                                isEditAudit = false
                                getPPStyles(brand, s.toString())
                                strPos = ""
                                saveData.styleId = ""
                                mactvPos?.setText("")
                            }
                        }
                    }
                    // A change that ends in a comma completes an entry. For non-PM stages the text
                    // is de-duplicated ignoring case, so "s1,S1,s2," becomes "s1,s2,". strPos is
                    // rebuilt and the line item choice cleared.
                    if (s.toString().endsWith(",") && !s.toString().equals(sFieldValue, ignoreCase = true)) {
                        if (!tvAuditStage?.contentDescription.toString()
                                .equals("PM", ignoreCase = true)
                        ) {
                            // Posted so the rewrite runs after the current text change finishes.
                            // Rewriting triggers the watcher again, and the sFieldValue check ends
                            // it when the text comes back unchanged.
                            Handler().postDelayed({
                                val sPo = mactvPos?.text.toString().trim { it <= ' ' }
                                val sPos = mactvPos?.text.toString().trim { it <= ' ' }
                                    .split(",".toRegex())
                                    .toTypedArray()
                                var temp = ""

                                for (i in sPos.indices) {
                                    if (!temp.lowercase(Locale.getDefault())
                                            .contains("${sPos[i].lowercase(Locale.getDefault())},")
                                    ) {
                                        temp += "${sPos[i]},"
                                    }
                                }
                                mactvPos?.setText(temp)
                                mactvPos?.setSelection(temp.length)

                                val arr = sPo.split(",".toRegex())
                                    .toTypedArray()

                                val list = java.util.ArrayList<String?>()
                                list.addAll(mutableListOf(*arr))
                                val sbKeys = StringBuilder()
                                for (i in alAllPos) {
                                    if (list.contains(i.value)) {
                                        sbKeys.append("${i.key},")
                                    }
                                }

                                strPos = sbKeys.toString()
                                saveData.styleId = strPos
                                Log.e("strPosssss5", strPos + " : ")

                                try {
                                    setMMSData(kvStyles!!)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                if (isNetworkAvailable(this@ScheduleLineActivity)) {
                                    isComma = true
                                    isEditAudit = false
                                    resetLineItems()
                                } else {
                                    showToast(context, getString(R.string.connected))
                                }
                            }, 0)
                        }
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * Installs the schedule button handler; eventCall calls this last.
     */
    private fun scheduleAudit() {
        btnSchedule?.setOnClickListener { scheduleAudit(it) }
    }

    /**
     * Checks the fields in a fixed order, and the first missing one shows its toast and stops the
     * request: report, stage, brand, vendor, visible unit, styles, visible line items, sizes,
     * style sets, line, AQLs, inspection level and auditor. It then posts to the schedule
     * endpoint, or the re-schedule endpoint when auditCode is set.
     */
    private fun scheduleAudit(v: View) {
        setFocusable()
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(context, getString(R.string.connected))
            return
        }
        // Ids come from contentDescription, while AQLs, date and start time come from the shown
        // text.
        val strMMS = tvMMS?.contentDescription.toString()
        val strReportType = tvReportType?.contentDescription.toString()
        val strAuditStage = tvAuditStage?.contentDescription.toString()
        val strBrand = tvBrand?.contentDescription.toString()
        val strVendor = tvVendor?.contentDescription.toString()
        val strVendorUnit = tvVendorUnit?.contentDescription.toString()

        val strStyle = tvStyles?.contentDescription.toString()
        val strColor = tvColors?.contentDescription.toString()
        val strSize = tvSizes?.contentDescription.toString()
        val strAQL = tvAql?.text.toString()
        val strMinorAQL = (findViewById<View>(R.id.tvMinorAql) as TextView).text.toString()
        val strInspectionLevel = tvInspectionLevel?.contentDescription.toString()
        val strAuditors = findViewById<View>(R.id.tvAuditor).contentDescription.toString()
        val strAuditDate = tvAuditDate?.text.toString()
        val strStartTime = tvStartTime?.text.toString()
        // Comma-separated line item ids from the line item picker or setLineItems.
        var lineitems = findViewById<View>(R.id.cvLineItems).contentDescription.toString()
        if (strReportType == "") {
            Common.showToast(
                context,
                getString(R.string.selectReportTypeFirst)
            )
            return
        }
        if (strAuditStage == "") {
            Common.showToast(
                context,
                getString(R.string.selectInspectionStageFirst)
            )
            return
        }
        if (strBrand == "") {
            Common.showToast(
                context,
                getString(R.string.selectBrandFirst)
            )
            return
        }
        if (strVendor == "") {
            Common.showToast(
                context,
                getString(R.string.selectVendorFirst)
            )
            return
        }
        // A unit is required only while the unit row is visible, i.e. when the vendor has units.
        if (strVendorUnit == "" && llVendorUnit?.visibility == View.VISIBLE) {
            Common.showToast(
                context,
                getString(R.string.selectVendorUnitFirst)
            )
            return
        }

        // trim leading and trailing whitespace of the entered numbers
        val posText = mactvPos?.text.toString()
        // Trims spaces and control characters from both ends, so "  S1,  " becomes "S1,".
        var start = 0
        var end = posText.length - 1
        var startFound = false
        while (start <= end) {
            var value = posText[if (startFound) end else start].toInt()
            var isWhiteSpace = value <= ' '.toInt()
            if (!startFound) {
                if (!isWhiteSpace) {
                    startFound = true
                } else {
                    start++
                }
            } else {
                if (!isWhiteSpace) {
                    break
                }
                end--
            }
        }
        val posf = posText.subSequence(start, end + 1).toString()
        // A blank field clears strPos so old style ids are not sent.
        if (posf.equals("", ignoreCase = true)) {
            strPos = ""
        }

        if (isReferenceLabel && strPos == "") {
            Common.showToast(
                context,
                getString(R.string.selectRefNoFirst)
            )
            return
        } else if (!isReferenceLabel && strPos == "") {
            Common.showToast(
                context,
                getString(R.string.selectStylesFirst)
            )
            return
        }
        // Line items are required only while their row is visible.
        if (lineitems.equals("", ignoreCase = true)
            && findViewById<View>(R.id.llLineItems).visibility == View.VISIBLE
        ) {
            Common.showToast(context, getString(R.string.selectLineItemsFirst))
            return
        }
        // PM audits skip the size, style set, line, AQL and inspection level checks.
        if (strSize == "" && !strAuditStage.equals("PM", ignoreCase = true)) {
            Common.showToast(
                context,
                getString(R.string.selectSizesFirst)
            )
            return
        }

        if (
            findViewById<View>(R.id.llMMS).visibility == View.VISIBLE &&
            strMMS == "" &&
            !strAuditStage.equals("PM", ignoreCase = true)
        ) {
            Common.showToast(
                context,
                getString(R.string.smms) + " " + getString(R.string.first)
            )
            return
        }
        if (strProductionLine == "" && !strAuditStage.equals("PM", ignoreCase = true) && findViewById<View>(
                R.id.llProduction
            ).visibility == View.VISIBLE
        ) {
            Common.showToast(context, getString(R.string.selectProductionLineFirst))
            return
        }
        // An open new-line field must hold text for non-PM stages; the field gets focus when it is
        // empty.
        if (llProductionLine?.visibility == View.VISIBLE) {
            if (etProductionLine?.length() == 0 &&
                !strAuditStage.equals("PM", ignoreCase = true)
            ) {
                Common.showToast(
                    context,
                    getString(R.string.enterTheProductionLineFirst)
                )
                etProductionLine?.requestFocus()
                return
            }
        }
        // While the new-line field is shown, the typed production line overrides any selected one
        // and is sent with a "0_" prefix, e.g. "12" becomes "0_12"; PM audits skip this and keep
        // strProductionLine as it was.
        if (llProductionLine?.visibility == View.VISIBLE && etProductionLine!!.length() > 0 &&
            !strAuditStage.equals("PM", ignoreCase = true)
        ) {
            strProductionLine = "0_" + etProductionLine?.text
        }
        // An AQL needs both shown text and an id before it counts as chosen.
        if ((strAQL == "" || tvAql?.contentDescription.isNullOrEmpty()) && !strAuditStage.equals("PM", ignoreCase = true)
            && findViewById<View>(R.id.llAql).visibility == View.VISIBLE
        ) {
            Common.showToast(
                context,
                getString(R.string.selectAqlFirst)
            )
            return
        }
        if ((strMinorAQL == "" || findViewById<View>(R.id.tvMinorAql).contentDescription.isNullOrEmpty()) && !strAuditStage.equals(
                "PM",
                ignoreCase = true
            ) && findViewById<View?>(R.id.llMinorAql).visibility == View.VISIBLE
        ) {
            Common.showToast(
                context,
                getString(R.string.minoraqlfirst)
            )
            return
        }
        if (strInspectionLevel == "" && !strAuditStage.equals(
                "PM",
                ignoreCase = true
            ) && findViewById<View?>(R.id.llInspectionLevel).visibility == View.VISIBLE
        ) {
            Common.showToast(
                context,
                getString(R.string.pleaseSelectInspectionLevel)
            )
            return
        }

        if (strAuditors.equals("", ignoreCase = true)
            && findViewById<View>(R.id.llAuditors).visibility == View.VISIBLE
        ) {
            Common.showToast(context, getString(R.string.inspectorfirst))
            return
        }
        val isPMAudit = strAuditStage.equals("PM", ignoreCase = true)
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e2: Exception) {
            e2.printStackTrace()
        }
        // The button stays disabled while the request runs, so a second tap cannot post twice.
        btnSchedule?.isEnabled = false
        val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        val params =
            APIParams.scheduleParams(
                strReportType,
                strAuditStage,
                strBrand,
                strVendor,
                strVendorUnit,
                strPos,
                strStyle,
                strColor,
                strSize,
                strProductionLine,
                strAuditDate,
                strStartTime,
                endTime,
                strInspectionLevel,
                strAQL,
                strMinorAQL,
                strAuditors,
                Common.getDeviceId(
                    context
                ),
                auditCode,
                lineitems,
                isPMAudit,
                false,
                "",
                sFromDate,
                sToDate,
                strMMS
            )
        // An empty auditCode means a new schedule; any other value re-schedules that audit.
        val request: Request = API.POST(
            applicationContext,
            if (auditCode == "") "quonda/schedule-audit.php" else "quonda/re-schedule-audit.php",
            params
        )!!
        // The callback receives the activity and the dialog, so it can close the dialog and
        // continue on this activity.
        client.newCall(request).enqueue(ScheduleLineResponseCallback(this, progressBox))
    }

    //Here we get the data of the scheduled audit and save it
    internal fun getAuditData(
        auditCode: String,
        progressBox: ProgressBox,
        previousAuditCode: String
    ) {
        // Posts the audit code and saves the raw response through Common.saveAuditDataSch. It then
        // shows a scheduled or rescheduled toast and notification, depending on whether
        // previousAuditCode is empty, and returns to MainActivity.
        val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        val params = APIParams.getEmailParams(auditCode)
        val request: Request = API.POST(applicationContext, "quonda/audit-data.php", params)!!
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body?.string()!!
                Log.e("response", sResponse)
                runOnUiThread {
                    try {
                        try {
                            // Logout is read only when the JSON has that key, and a parse failure
                            // does not stop the save below.
                            val `object` = JSONObject(sResponse)
                            if (`object`.has("logout"))
                                Common.LOGOUT = `object`.getString("logout")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        //Save data
                        Common.saveAuditDataSch(context, auditCode, sResponse)
                        // An empty previous code means a new schedule, otherwise a reschedule.
                        if (previousAuditCode == "") {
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
                        // The notification title is the audit code followed by a space and the
                        // same message.
                        getString(if (previousAuditCode == "") R.string.inspectionScheduledSuccessfully else R.string.inspectionRescheduledSuccessfully).let { sendNotification(it, auditCode, " $it") }
                        gotoMainActivity()
                    } catch (e: Exception) {
                        Log.e("Exception --5", e.toString())
                        e.printStackTrace()
                    }
                    // The dialog is closed whether or not saving and navigation succeeded.
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                }
            }
        })
    }

    private fun gotoMainActivity() {
        //go back to MainActivity
        val nextActivity = Intent(
            this,
            MainActivity::class.java
        )
        nextActivity.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        nextActivity.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The past-audit flag is cleared before MainActivity starts, and this activity then
        // finishes.
        Common.isPastAuditCalled = false
        startActivity(Intent(nextActivity))
        finish()
    }

    /**
     * Builds a high-priority notification on channel "Quonda" whose tap opens MainActivity. A 15
     * second wake lock tagged LOCK_NAME turns the screen on, and the channel is created on Android
     * 8 and later. The fixed id 2 means each new notification replaces the previous one.
     */
    fun sendNotification(sMessage: String?, sAuditCode: String, scheduled: String) {
        val notificationManager = getSystemService(
            NOTIFICATION_SERVICE
        ) as NotificationManager
        //prepare builder
        var builder = NotificationCompat.Builder(this, "Quonda")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)  //show messages on phone screen even if phone is locked
            .setPriority(NotificationCompat.PRIORITY_MAX)  //show important notifications at top
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true) //auto remove on tap
            .setSmallIcon(R.drawable.icon_qbeta_1)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.icon_qbeta_1))
            .setContentTitle(sAuditCode + scheduled)
            .setTicker(sAuditCode + scheduled)
            .setContentText(sMessage)
            .setSubText(sMessage)
            .setDefaults(-1) //for sound & vibration
            .setStyle(NotificationCompat.BigTextStyle().bigText(sMessage))

        //for navigation to intended activity
        val nextActivity = Intent(
            applicationContext,
            MainActivity::class.java
        )
        nextActivity.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        nextActivity.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and FLAG_IMMUTABLE is
        // required for newer Android versions.
        val intent = PendingIntent.getActivity(
            applicationContext, 0,
            nextActivity, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setContentIntent(intent)

        val powerManager =
            getSystemService(POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.PARTIAL_WAKE_LOCK,
            LOCK_NAME
        )
        // acquire with a timeout releases the lock by itself after 15000 ms.
        wakeLock.acquire(15000)

        // Creating a channel that already exists leaves it as it is, so repeating this on every
        // notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val NOTIFICATION_CHANNEL_ID = "Quonda"
            val channelName = "Quonda"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                channelName,
                importance
            )
            notificationManager.createNotificationChannel(mChannel)
        }
        val NOTIFICATION_ID = 2
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * One adapter class serves four lists, told apart by check ("Sizes", "Styles", "MMS" or
     * "Colors"). As an inner class it reads and changes the activity's checked lists, flags and
     * summaries directly.
     */
    inner class RVCheckBoxes(
        ctx: Context,
        private val aData: ArrayList<KeyValue>,
        var check: String,
        private val keyValue: KeyValue
    ) : RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {

        private val context: Context = ctx

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_checkbox_item_start, parent, false)
            return ViewHolder(itemView, context, aData, check, keyValue)
        }

        /**
         * A row is ticked when its list's select-all flag is set or its key is in the list's
         * checked keys; keys are compared as exact strings.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value

            // The click listener is removed while the check state is set and put back at the end
            // of binding.
            holder.cbCheck.setOnClickListener(null)

            if (check.equals("Sizes", ignoreCase = true)) {
                holder.cbCheck.isChecked = isSelectedAllSizes

                for (i in checkedDataSizes.indices) {
                    if (aData[position].key.toString() == checkedDataSizes[i]) {
                        holder.cbCheck.isChecked = true
                        break
                    }
                }
            } else if (check.equals("Styles", ignoreCase = true)) {
                holder.cbCheck.isChecked = isSelectedAllStyles

                for (i in 0 until checkedDataStyles.size) {
                    if (aData[position].key.toString() == checkedDataStyles[i]) {
                        holder.cbCheck.isChecked = true
                        break
                    }
                }
            }else if (check.equals("MMS", ignoreCase = true)) {
                holder.cbCheck.isChecked = isSelectedAllMMS

                for (i in 0 until checkedDataMMS.size) {
                    if (aData[position].key.toString() == checkedDataMMS[i]) {
                        holder.cbCheck.isChecked = true
                        break
                    }
                }
            } else if (check.equals("Colors", ignoreCase = true)) {
                holder.cbCheck.isChecked = isSelectedAllColors

                for (i in checkedDataColors.indices) {
                    if (aData[position].key.toString() == checkedDataColors[i]) {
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
         * Holds a row's title and checkbox and handles clicks on the row and on the box.
         */
        inner class ViewHolder(
            view: View,
            var context: Context,
            var aData: ArrayList<KeyValue>,
            var check: String,
            var keyValue: KeyValue
        ) : RecyclerView.ViewHolder(view), View.OnClickListener {

            lateinit var tvTitle: TextView
            lateinit var cbCheck: CustomCheckBox
            // Holder flag kept alongside the selection; clicks follow the selected list
            private val checkData = booleanArrayOf(false)

            /**
             * Toggles this row's key in the list's checked keys and saves the list. Styles rebuild
             * colours and style sets, and colours rebuild sizes. The summary lists names joined by
             * line breaks and ids by commas.
             */
            override fun onClick(v: View) {

                val strBuilder = StringBuilder()
                val strBuilderKey = StringBuilder()
                var strKey = ""
                var strValue = ""
                var arValue = ArrayList<String>()
                var alSelectData = ArrayList<KeyValue>()

                if (check.equals("Styles", ignoreCase = true)) {
                    // The toggle follows whether this row's key is already selected.
                    if (!checkedDataStyles.contains(aData[adapterPosition].key.toString())) {
                        checkData[0] = true
                        if (!checkedDataStyles.contains(aData[adapterPosition].key)) {
                            checkedDataStyles.add(aData[adapterPosition].key.toString())
                        }
                        cbCheck.setChecked(true, true)

                    } else {
                        // Unticking any row turns the list's select-all box off.
                        isSelectedAllStyles = false
                        checkCCStyles[0] = false

                        customCheckBoxStyles?.setChecked(false, false)

                        checkedDataStyles.remove(aData[adapterPosition].key)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }


                    // The new PO ticks rebuild colours, which rebuild sizes and sets, and then the
                    // sets once more.
                    setColorsData(keyValue)
                    setMMSData(keyValue)

                            arValue = checkedDataStyles
                            saveData.checkedDataStyles = checkedDataStyles

                            alSelectData = alStyles

                } else if (check.equals("MMS", ignoreCase = true)) {
                    if (!checkedDataMMS.contains(aData[adapterPosition].key.toString())) {
                        checkData[0] = true
                        if (!checkedDataMMS.contains(aData[adapterPosition].key)) {
                            checkedDataMMS.add(aData[adapterPosition].key.toString())
                        }

                        cbCheck.setChecked(true, true)
                    } else {
                        isSelectedAllMMS = false
                        checkCCMMS[0] = false

                        customCheckBoxMMS?.setChecked(false,false)
                        checkedDataMMS.remove(aData[adapterPosition].key)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }
                    saveData.checkedDataMMS = checkedDataMMS

                            arValue = checkedDataMMS
                            alSelectData = alMMS

                } else if (check.equals("Colors", ignoreCase = true)) {
                    if (!checkedDataColors.contains(aData[adapterPosition].key.toString())) {
                        checkData[0] = true
                        if (!checkedDataColors.contains(aData[adapterPosition].key)) {
                           checkedDataColors.add(aData[adapterPosition].key.toString())
                        }
                        cbCheck.setChecked(true, true)
                    } else {
                        isSelectedAllColors = false
                        checkCCColors[0] = false

                        customCheckBoxColors?.setChecked(false, false)

                        checkedDataColors.remove(aData[adapterPosition].key)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }
                    saveData.checkedDataColors = checkedDataColors

                            arValue = checkedDataColors
                            alSelectData = alColors

                    // New colour ticks rebuild the sizes for them.
                    setSizesData(keyValue)

                } else if (check.equals("Sizes", ignoreCase = true)) {
                    if (!checkedDataSizes.contains(aData[adapterPosition].key.toString())) {
                        checkData[0] = true
                        if (!checkedDataSizes.contains(aData[adapterPosition].key)) {
                            checkedDataSizes.add(aData[adapterPosition].key.toString())
                        }

                        cbCheck.setChecked(true, true)
                    } else {
                        isSelectedAllSizes = false
                        checkCCSizes[0] = false

                        customCheckBoxSizes?.setChecked(false, false)

                        checkedDataSizes.remove(aData[adapterPosition].key)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }
                    saveData.checkedDataSizes = checkedDataSizes
                        arValue = checkedDataSizes
                    alSelectData = alSizes
                }

                // Names follow the order of the checked keys: keys "3","7" named Red and Blue give
                // "Red\nBlue" and "3,7".
                for (i in arValue.indices) {
                    for (data in alSelectData) {
                        if (arValue[i].equals(data.key, ignoreCase = true)) {
                            strBuilder.append(data.value).append("\n")
                            strBuilderKey.append(data.key).append(",")
                            break
                        }
                    }
                }

                // With nothing ticked the substring throws and is caught, so both strings stay
                // empty and the prompt shows.
                try {
                    strKey = strBuilderKey.toString()
                    strKey = strKey.substring(0, strKey.length - 1)
                    strValue = strBuilder.toString()
                    strValue = strValue.substring(0, strValue.length - 1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }


                if (check.equals("Styles", ignoreCase = true)) {
                    tvStyles?.text = strValue
                    tvStyles?.contentDescription = strKey
                    if (strValue == "") tvStyles?.text = getString(R.string.selectPOs)


                } else if (check.equals("Colors", ignoreCase = true)) {
                    tvColors?.text = strValue
                    tvColors?.contentDescription = strKey
                    if (strValue == "") tvColors?.text = getString(R.string.selectColors)

                } else if (check.equals("Sizes", ignoreCase = true)) {

                    tvSizes?.text = strValue
                    tvSizes?.contentDescription = strKey
                    if (strValue == "") tvSizes?.text = getString(R.string.selectSizes)

                } else if (check.equals("MMS", ignoreCase = true)) {

                    tvMMS?.text = strValue
                    tvMMS?.contentDescription = strKey
                    if (strValue == "") tvMMS?.text = getString(R.string.smms)
                }

            }

            /**
             * Both views are bound here, and clicks on the whole row go to onClick.
             */
            init {
                tvTitle = view.findViewById(R.id.tvTitle)
                cbCheck = view.findViewById(R.id.cbCheck)
                view.setOnClickListener(this)

                if (aData.size == 1) {
                    // A list with a single entry starts with the holder flag set.
                    checkData[0] = true
                } else if (isSelectedAllStyles && check.equals("Styles", ignoreCase = true)) {
                    checkData[0] = true
                } else if (isSelectedAllMMS && check.equals("MMS", ignoreCase = true)) {
                    checkData[0] = true
                } else if (isSelectedAllColors && check.equals("Colors", ignoreCase = true)) {
                    checkData[0] = true
                } else if (isSelectedAllSizes && check.equals("Sizes", ignoreCase = true)) {
                    checkData[0] = true
                }

                // Checks every entry of aData, not just this row: if any key of the list is
                // already selected, the flag is set for every holder created afterwards.
                if (check.equals("Styles", ignoreCase = true)) {
                    for (data in aData) {
                            for (i in 0 until checkedDataStyles.size) {
                                if (data.key.toString() == checkedDataStyles[i]) {
                                    checkData[0] = true
                                    break
                                }
                            }

                    }
                }

                else if (check.equals("Colors", ignoreCase = true)) {
                    for (data in aData) {
                            for (i in 0 until checkedDataColors.size) {
                                if (data.key.toString() == checkedDataColors[i]) {
                                    checkData[0] = true
                                    break
                                }
                            }

                    }
                }

                else if (check.equals("MMS", ignoreCase = true)) {
                    for (data in aData) {
                            for (i in 0 until checkedDataMMS.size) {
                                if (data.key.toString() == checkedDataMMS[i]) {
                                    checkData[0] = true
                                    break
                                }
                            }

                    }
                }
                else if (check.equals("Sizes", ignoreCase = true)) {
                    for (data in aData) {
                            for (i in 0 until checkedDataSizes.size) {
                                if (data.key.toString() == checkedDataSizes[i]) {
                                    checkData[0] = true
                                    break
                                }
                            }

                    }
                }
            }
        }
    }
}
