package com.melnetro.qbeta

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.SaveData
import java.util.ArrayList

class ScheduleLineActivity : BaseActivity() {

    var lTime: Long = 0
    var sampleSizeTime: Int = 0
    var isLineItemsEdit: Boolean = false
    var isEditAudit: Boolean = false
    var isDataLoad = false
    var isReferenceLabel: Boolean = false
    var isComma: Boolean = false
    /**
     * These are zero-length arrays. An adapter built with one of them and any row would throw if
     * an entry were ever true, but contains(true) is always false here, so every row stays
     * unchecked.
     */
    val checkMMS: BooleanArray = BooleanArray(0)
    val checkCCMMS: BooleanArray = BooleanArray(0)
    val saveData by lazy { applicationContext as SaveData }


    var elBrand: ExpandableLayout? = null
    var elStyles: ExpandableLayout? = null
    var elColors: ExpandableLayout? = null
    var elSizes: ExpandableLayout? = null
    var elVendor: ExpandableLayout? = null
    var elVendorUnit: ExpandableLayout? = null
    var elProductCode: ExpandableLayout? = null
    var elPOS: ExpandableLayout? = null
    var elProductionLine: ExpandableLayout? = null
    var elMMS: ExpandableLayout? = null
    var elAuditType: ExpandableLayout? = null
    var elReportType: ExpandableLayout? = null
    var elAuditStage: ExpandableLayout? = null
    var elSampleSize: ExpandableLayout? = null

    var rvStylesAdapter: RVCheckBoxes? = null
    var rvMMSAdapter: RVCheckBoxes? = null
    var rvColorsAdapter: RVCheckBoxes? = null
    var rvSizesAdapter: RVCheckBoxes? = null
    var rvMMS: RecyclerView? = null

    var tvVendorUnit: TextView? = null
    var tvProductCode: TextView? = null
    var tvProductionLine: TextView? = null
    var tvColors: TextView? = null
    var tvSizes: TextView? = null
    var tvAuditDate: TextView? = null
    var tvReportType: TextView? = null
    var tvSampleSize: TextView? = null
    var tvStartTime: TextView? = null
    var tvEndTime: TextView? = null
    var tvStyles: TextView? = null
    var tvMMS: TextView? = null
    var tvAql: TextView? = null
    var ivMMS: ImageView? = null
    var cvMMS: CardView? = null
    var customCheckBoxMMS: CustomCheckBox? = null
    var tvInspectionLevel: TextView? = null

    var strPos = ""
    var strProductionLine = ""
    var isVendorUnitClick = false
    var isLine = false
    var isMinorAql = false
    var isMajorAql = false
    var auditCode = "0"
    var isPoSearch = false
    var isPoSearchDataRetain = false
    var isPoStyle = false
    var sFromDate = ""
    var sToDate = ""
    var isSelectedAllMMS = false
    var sReportTypeOld = ""
    var isAuditor = false
    var alAuditors: ArrayList<KeyValue> = ArrayList()
    var isAutoSelection = false
    var isInspectionLevel = false
    var endTime = "1"
    var specsFeatures = ""
    var reportId = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_schedule_line)
        // Without a network the screen finishes at once. Setup below still runs for this creation,
        // because finish does not return early.
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(getContext(), getString(R.string.connected))
            finish()
        }
        // Shared SaveData is reset only on first creation. On recreation the stored state is kept,
        // and restore() reads it back.
        if (savedInstanceState == null) {
            reportId = intent.getStringExtra("ReportId").toString()
            if (intent.hasExtra("AuditCode")) {
                auditCode = intent.getStringExtra("AuditCode").toString()
            }
            saveData.clear()
            saveData.setReportId(reportId)
            saveData.setAuditCode(auditCode)
        }
        restore()
        init()
        invalidateOptionsMenu()
        setAvailableData(Common.getLoginData(getContext()))
        eventCall()
        setMacTv()
        // The edit flags are set only on first creation. After recreation they come back from
        // SaveData through restore rather than from the intent.
        if (intent.hasExtra("Edit") && savedInstanceState == null) {
            isEditAudit = true
            isLineItemsEdit = true
            isDataLoad = true
            if (intent.hasExtra("AuditCode")) {
                auditCode = intent.getStringExtra("AuditCode").toString()
            }
            saveData.setEdit(isEditAudit)
            saveData.setAuditCode(auditCode)
            saveData.setLineItemEdit(isLineItemsEdit)
            getEditData(auditCode)
        }
        if (savedInstanceState == null) {
            if (intent.hasExtra("ReportId") && intent.hasExtra("ReportName")) {
                setReportDependentData(intent.getStringExtra("ReportId").toString(), intent.getStringExtra("ReportName").toString())
                saveData.setReportId(intent.getStringExtra("ReportId").toString())
                saveData.setReportName(intent.getStringExtra("ReportName").toString())
            }

            val i = intent
            if (i != null) {
                if (savedInstanceState == null) {
                    // Etd fills both ends of the date range. EtdTo and EtdFrom, checked
                    // afterwards, override the matching end when present. For example, Etd plus
                    // EtdTo gives from equal to Etd and to equal to EtdTo.
                    if (i.hasExtra("Etd")) {
                        sToDate = i.getStringExtra("Etd").toString()
                        sFromDate = sToDate;
                        saveData.setEtd(sToDate)
                        findViewById<TextView>(R.id.tvFromDate).text = sFromDate
                        findViewById<TextView>(R.id.tvToDate).text = sToDate
                    }
                    if (i.hasExtra("EtdTo")) {
                        sToDate = i.getStringExtra("EtdTo").toString()
                        saveData.setEtdTo(sToDate)
                        findViewById<TextView>(R.id.tvToDate).text = sToDate
                    }
                    if (i.hasExtra("EtdFrom")) {
                        sFromDate = i.getStringExtra("EtdFrom").toString()
                        saveData.setEtdFrom(sFromDate)
                        findViewById<TextView>(R.id.tvFromDate).text = sFromDate
                    }
                    // Brand data arriving from a PO search is marked to be retained, and the
                    // brand-dependent data is loaded in PO-search mode, not style mode.
                    if (i.hasExtra("BrandId") && i.hasExtra("Brand")) {
                        saveData.setBrandId(i.getStringExtra("BrandId").toString())
                        saveData.setBrand(i.getStringExtra("Brand").toString())
                        isPoSearchDataRetain = true
                        saveData.setPoSearchDataRetain(true)
                        isPoStyle = false
                        isPoSearch = true
                        setBrandDependentData(i.getStringExtra("BrandId").toString(), i.getStringExtra("Brand").toString(), true)
                    }
                    if (i.hasExtra("Vendor") && i.hasExtra("VendorId")) {
                        isDataLoad = true
                        saveData.setVendorId(i.getStringExtra("VendorId").toString())
                        saveData.setVendor(i.getStringExtra("Vendor").toString())
                        val progressBox = ProgressBox()
                        // If the progress box cannot be shown, the failure is only logged. The
                        // delayed dismiss below still runs regardless.
                        try {
                            progressBox.show(getContext())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Give the screen a moment to build before loading the passed vendor
                        Handler().postDelayed({
                            progressBox.dismiss()
                        }, 1000)
                    }
                }
            }
        }
        // restoreData runs on every creation, after the intent values have been written into
        // SaveData.
        restoreData()
    }


    class RVCheckBoxes(
        private var alStyles: ArrayList<KeyValue>,
        private var checkBox: BooleanArray,
        private var column: Int,
        private var isFlag: Boolean,
        private var tvFlags: TextView? = null,
        private var tvDes: TextView? = null,
        private val onItemClickListener: OnItemClickListener
    ) : RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {
        private var onClickPosition = 0
        var isClick = true
        private var checkBoxSelections: BooleanArray = BooleanArray(0)

        init {
            this.checkBoxSelections = BooleanArray(alStyles.size)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RVCheckBoxes.ViewHolder {
            val itemView: View
            val holder: ViewHolder
            if (isFlag) {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.custom_checkbox_vertical, parent, false)
                holder = ViewHolder(itemView)
            } else {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.custom_checkbox, parent, false)
                holder = ViewHolder(itemView)
            }
            return holder
        }

        override fun onBindViewHolder(holder: RVCheckBoxes.ViewHolder, position: Int) {
            holder.checkBox.text = alStyles[position].value
            // Rows are rotated 90 degrees by default. The flag layout resets this to 0 below, so
            // only the non-flag layout shows rotated.
            holder.cl.rotation = 90f
            // Selection comes from the caller's array, not checkBoxSelections. An all-false array
            // unchecks every row, and a true entry checks the row at that index. The array must be
            // at least as long as alStyles once any entry is true, or get(position) throws.
            if (checkBox.contains(true)) {
                if (checkBox.get(position)) {
                    holder.checkBox.isChecked = true
                } else {
                    holder.checkBox.isChecked = false
                }
            }else{
                holder.checkBox.isChecked = false
            }
            // In flag mode the label switches from value to flag. The checked state is then
            // reapplied the same way as above, so both paths end with identical selection rules.
            if (isFlag) {
                holder.cl.rotation = 0f
                holder.checkBox.text = alStyles[position].flag
                if (position < alStyles.size) {
                    // The lambda only builds a new LayoutParams and discards it. The receiver's
                    // params are reassigned unchanged, so the 50-unit height is not applied by
                    // this block.
                    holder.checkBox.updateLayoutParams<ConstraintLayout.LayoutParams> {
                        ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, 50.toPixel())
                    }
                }
                if (checkBox.contains(true)) {
                    if (checkBox.get(position)) {
                        holder.checkBox.isChecked = true
                    } else {
                        holder.checkBox.isChecked = false
                    }
                }else{
                    holder.checkBox.isChecked = false
                }
            }

            // Only the last tapped row, starting at 0 before any tap, can reveal tvFlags and
            // tvDes. Once that row is checked it also stops taking clicks, so it cannot be toggled
            // off from here.
            if (onClickPosition == position) {
                if (holder.checkBox.isChecked) {
                    tvFlags?.visible()
                    tvDes?.visible(); tvDes?.text = alStyles[position].value
                    holder.checkBox.isClickable = false
                    holder.cl.setClickable(false)
                }
            }
            // The listener captures the bind-time position. A rebind through notifyDataSetChanged
            // refreshes it, since each row keeps its own view type.
            holder.cl.setOnClickListener {
                onClickPosition = position
                onItemClickListener.onClick(it, position)
            }
        }

        override fun getItemCount(): Int {
            return alStyles.size
        }

        /**
         * Each position gets its own view type, so RecyclerView never recycles a holder from one
         * row into another. The rotation and layout set per row therefore stay with that row.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        interface OnItemClickListener {
            fun onClick(view: View, position: Int)
        }

        /**
         * This replaces the list but keeps the caller's checkBox array. If the new list is longer
         * than that array, binding a row beyond it throws once any entry is true.
         */
        fun setAdapter(alStyles: ArrayList<KeyValue>, column: Int) {
            this.alStyles = alStyles
            this.column = column
            checkBoxSelections = BooleanArray(alStyles.size)
            notifyDataSetChanged()
        }

        /**
         * This clears every selection by swapping in a fresh all-false array sized to the current
         * list. After this the adapter no longer shares the caller's array.
         */
        fun setCheckBoxFalse() {
            checkBox = BooleanArray(alStyles.size)
            notifyDataSetChanged()
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
            val cl: ConstraintLayout = itemView.findViewById(R.id.cl)
        }

        companion object {
            fun newInstance(
                alStyles: ArrayList<KeyValue>,
                checkBox: BooleanArray,
                column: Int,
                isFlag: Boolean,
                tvFlags: TextView? = null,
                tvDes: TextView? = null,
                onItemClickListener: OnItemClickListener
            ) = RVCheckBoxes(alStyles, checkBox, column, isFlag, tvFlags, tvDes, onItemClickListener = onItemClickListener)
        }
    }

}
