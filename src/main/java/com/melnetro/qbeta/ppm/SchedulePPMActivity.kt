package com.melnetro.qbeta.ppm

import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import java.util.ArrayList

class SchedulePPMActivity : BaseActivity() {

    /**
     * Request codes used to match results returned to this activity; each must stay distinct from
     * the others here, because a duplicate would send a result to the wrong handler.
     */
    private val SELECT_VENDOR = 22222
    private val SELECT_VENDOR_UNIT = 1240
    private val SELECT_LINES = 1111
    private val SELECT_BRAND = 33333
    private val SELECT_REPORT_TYPE = 44444
    private val SELECT_AUDIT_STAGE = 55555

    /**
     * The AQL, inspection-level, minor-AQL and auditor codes share one numeric range with the
     * vendor-unit code, so a new code must not reuse any of 1236 to 1240.
     */
    private val SELECT_AQL = 1236
    private val SELECT_INSPECTION_LEVEL = 1237
    private val SELECT_MINOR_AQL = 1238

    private val SELECT_AUDITOR = 1239

    private var isPoSearch: Boolean = false
    private var isLine: Boolean = false
    /**
     * Set from outside this class, so they stay public rather than private.
     */
    var isSelectedAllSizes: Boolean = false
    var isSelectedAllStyles: Boolean = false
    var isSelectedAllColors: Boolean = false
    private var isAuditor: Boolean = false
    private var isEditAudit: Boolean = false
    private var isPoStyle: Boolean = false
    private var isMajorAql: Boolean = false
    private var isMinorAql: Boolean = false
    private var isVendorUnitClick: Boolean = false
    private var isInspectionLevel: Boolean = false

    /**
     * Null until suggestions are loaded; callers must check it before use.
     */
    private var aaPos: ArrayAdapter<String>? = null
    private lateinit var mactvPos: MultiAutoCompleteTextView
    lateinit var etProductionLine: EditText
    private var sampleSizeTime: Int = 0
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

    /**
     * -1 means no production line has been selected yet, so 0 remains a valid first index.
     */
    private var lastSelectedProductionLines = -1

    /**
     * One-element arrays give a mutable flag that a lambda or adapter can change through a val
     * reference; index 0 is the only slot.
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
     * Kept in step with sAllPos, which holds plain strings for the suggestion adapter; replacing
     * one without the other leaves the suggestions out of step with their keys.
     */
    private var alAllPos: ArrayList<KeyValue> = ArrayList()
    private var sAllPos: ArrayList<String> = ArrayList()
    private var strPos: String = ""
    private var strProductionLine: String = ""
    private var sReportTypeOld: String = ""

    private var alAuditors: ArrayList<KeyValue> = ArrayList()
    private val alBrands = ArrayList<KeyValue>()
    private val alAql = ArrayList<KeyValue>()
    private val alInspectionLevel = ArrayList<KeyValue>()
    private val alVendors = ArrayList<KeyValue>()
    /**
     * Declared var, unlike most lists here, so the whole list can be replaced and not only
     * cleared; anything holding the old reference keeps the stale list.
     */
    private var alSizes: ArrayList<KeyValue> = ArrayList()
    private var alStyles: ArrayList<KeyValue> = ArrayList()
    private val alUnit = ArrayList<KeyValue>()
    private val alLines = ArrayList<KeyValue>()
    private var alColors: ArrayList<KeyValue> = ArrayList()
    /**
     * lBrandVendors and alBrandVendors are separate lists with the same element type; a change
     * meant for one must not be applied to the other.
     */
    private val lBrandVendors = ArrayList<KeyValue>()
    private val alBrandVendors = ArrayList<KeyValue>()
    private val alAuditStages = ArrayList<KeyValue>()
    private val alReportStages = ArrayList<KeyValue>()
    private val alReportTypes = ArrayList<KeyValue>()
    private val alAuditStage = ArrayList<KeyValue>()
    /**
     * Hold the checked entries as strings; each list is kept separate from its KeyValue source
     * list above.
     */
    private val checkedDataSizes = ArrayList<String>()
    private val checkedDataColors = ArrayList<String>()
    private val checkedDataStyles = ArrayList<String>()

    /**
     * A flag that starts false; code that reads it must treat false as its value before any input
     * has been handled.
     */
    private var isComma = false

    /**
     * Built from the fully qualified class name, so the name is unique to this activity and stays
     * unchanged as long as the class is not renamed or moved.
     */
    private val LOCK_NAME = SchedulePPMActivity::class.java.name + ".Lock"

    /**
     * Stays empty until an end time is chosen, so an empty string means no end time has been set.
     */
    private var endTime: String = ""

}
