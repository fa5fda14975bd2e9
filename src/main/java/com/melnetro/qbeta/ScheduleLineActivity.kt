package com.melnetro.qbeta

import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView

import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.SaveData
import java.util.ArrayList

class ScheduleLineActivity : BaseActivity() {
    var isSelectedAllSizes: Boolean = false
    var isSelectedAllColors: Boolean = false
    var isSelectedAllStyles: Boolean = false
    private var isSelectedAllMMS: Boolean = false
    private var checkedDataSizes: ArrayList<String> = ArrayList()
    private var checkedDataColors: ArrayList<String> = ArrayList()
    private var checkedDataStyles: ArrayList<String> = ArrayList()
    /**
     * Each single-element array is held by a val, so its reference never changes, but element 0
     * can be flipped from inside a lambda or listener that captured it. A plain Boolean val could
     * not be changed this way.
     */
    private val checkCCMMS = booleanArrayOf(false)
    private val checkMMS = booleanArrayOf(false)

    private var checkedDataMMS: ArrayList<String> = ArrayList()
    private var alMMS: ArrayList<KeyValue> = ArrayList()
    var kvStyles: KeyValue? = null
    /**
     * Every lateinit view below must be assigned before its first read. Reading one earlier throws
     * UninitializedPropertyAccessException rather than returning null.
     */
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
    private var isPoStyle: Boolean = false
    private var aaPos: ArrayAdapter<String>? = null
    /**
     * This list and sAllPos are separate lists, so any change made to one must be mirrored in the
     * other to keep them in step.
     */
    private var alAllPos: ArrayList<KeyValue> = ArrayList()
    private var sAllPos: ArrayList<String> = ArrayList()
    private var strPos: String = ""
    private var strProductionLine: String = ""
    private var isLine = false
    private var isAuditor = false
    private var isInspectionLevel = false
    private var isEditAudit = false
    private var isLineItemsEdit = false
    private var isMinorAql = false
    private var isMajorAql = false
    private var isVendorUnitClick = false
    private var sReportTypeOld = ""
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
    private val lBrandVendors = ArrayList<KeyValue>()
    private val alBrandVendors = ArrayList<KeyValue>()
    private val alAuditStages = ArrayList<KeyValue>()
    private val alReportStages = ArrayList<KeyValue>()
    private val alReportTypes = ArrayList<KeyValue>()
    private val alAuditStage = ArrayList<KeyValue>()
    /**
     * Zero until a real value is stored, so a check against 0 can tell whether it has been set.
     */
    private var lTime: Long = 0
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
    private var isDataLoad = false
    private var isPoSearch: Boolean = false
    private var isPoSearchDataRetain: Boolean = false
    private var endTime: String = ""
    /**
     * Created lazily on first access and kept by the ViewModel store across configuration changes
     * such as rotation. Touching it before the activity is attached to its application throws.
     */
    private val saveData: SaveData by viewModels()
    private var specsFeatures: String = ""
    private var auditCode: String = ""
    private var reportId: String = ""
    private var isComma: Boolean = false
    /**
     * -1 lies outside every valid list index, so it can never be mistaken for a real position.
     */
    private var lastSelectedProductionLines = -1
    private var isAutoSelection: Boolean = false
    private var isReferenceLabel: Boolean = false

    /**
     * The code values are all different from one another. Any new code must differ from every
     * existing one, or the two cases could not be told apart when a code comes back.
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
    /**
     * These flags use the same single-element array form as checkCCMMS and checkMMS, so they can
     * likewise be changed from within captured callbacks.
     */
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

}
