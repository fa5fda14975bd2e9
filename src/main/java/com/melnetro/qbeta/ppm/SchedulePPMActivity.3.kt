package com.melnetro.qbeta.ppm

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue

class SchedulePPMActivity : BaseActivity() {

    private var isPoStyle         = false
    private var isEditAudit       = false

    private var cvReportType                    : CardView? = null
    private var tvReportType                    : TextView? = null

    private var cvBrand                         : CardView? = null
    private var tvBrand                         : TextView? = null

    private var cvVendor                        : CardView? = null
    private var tvVendor                        : TextView? = null

    private var cvVendorUnit                    : CardView? = null
    private var tvVendorUnit                    : TextView? = null
    private var isVendorUnitClick         : Boolean = false

    private var cvInspectionLevel               : CardView? = null
    private var tvInspectionLevel               : TextView? = null

    private var cvProductionLine                : CardView? = null

    private var cvAuditStage                    : CardView? = null
    private var tvAuditStage                    : TextView? = null

    private var tvAql                           : TextView? = null

    private var cvStyles                        : CardView? = null
    private var ivStyles                        : ImageView? = null
    private var elStyles                        : ExpandableLayout? = null

    private var cvSizes                         : CardView? = null

    private var cvColors                        : CardView? = null
    private var ivColors                        : ImageView? = null
    private var elColors                        : ExpandableLayout? = null

    private var cvAuditDate                     : CardView? = null
    private var cvStartTime                     : CardView? = null

    /**
     * Single-element arrays hold the expanded state of the styles and colors lists; each click
     * handler reads and flips index 0.
     */
    private val checkStyles               = booleanArrayOf(false)
    private val checkColors               = booleanArrayOf(false)

    // Request codes of the selection screen
    private val SELECT_VENDOR             = 1
    private val SELECT_VENDOR_UNIT        = 2

    private val SELECT_BRAND              = 3
    private val SELECT_REPORT_TYPE        = 4
    private val SELECT_AUDIT_STAGE        = 5
    private val SELECT_AQL                = 6
    private val SELECT_INSPECTION_LEVEL   = 7
    private val SELECT_MINOR_AQL          = 8
    private val SELECT_AUDITOR            = 9

    private var alAuditors                        : ArrayList<KeyValue> = ArrayList()   //  Auditors
    private val alBrands                          : ArrayList<KeyValue> = ArrayList()   //  Brands
    private val alAql                             : ArrayList<KeyValue> = ArrayList()   //  Aqls
    private val alInspectionLevel                 : ArrayList<KeyValue> = ArrayList()   //  Inspection levels
    private val alVendors                         : ArrayList<KeyValue> = ArrayList()   //  Vendors
    private var alStyles                          : ArrayList<KeyValue> = ArrayList()   //  Styles
    private val alUnit                          : ArrayList<KeyValue> = ArrayList()   //  Units
    private var alColors                          : ArrayList<KeyValue> = ArrayList() //Colors
    private val alReportTypes                     : ArrayList<KeyValue> = ArrayList()   //  Report Types
    private val alAuditStage                      : ArrayList<KeyValue> = ArrayList()   //  Audit stages

    private fun eventCall() {

        cvReportType!!.setOnClickListener {
            // Called at the start of every card handler before any selection screen opens or any
            // toast is shown.
            setFocusable()
            val id =    tvReportType!!.contentDescription.toString()
            val name =  getString(R.string.selectReportType)
            // The current id is passed to the selection screen together with a request code; the
            // code says which field the result belongs to.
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
            // Minor and major AQL, inspection level and vendor all need a brand selected first;
            // tvBrand's contentDescription carries the brand id.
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
            // Audit stage and brand both need a report type selected first.
            if( tvReportType!!.contentDescription.toString() == "" || tvReportType!!.contentDescription.toString() == "0") {
                val message =   getString(R.string.selectReportTypeFirst)
                Common.showToast(context, message)
            } else {
                val id =        findViewById<View>(R.id.tvAuditStage).contentDescription.toString()
                val name =      getString(R.string.selectInspectionStage)
                gotoSelectionScreen(alAuditStage, id, name, SELECT_AUDIT_STAGE)
            }
        }

        cvBrand!!.setOnClickListener {
            setFocusable()
            // Cleared before the report type check, so any tap on the brand card leaves edit mode,
            // even one that only shows a toast.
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
            // Cleared before the brand check, just as the brand card does.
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

        cvVendorUnit!!.setOnClickListener {
            setFocusable()
            // Set before the vendor check, so it is true even when the toast is shown and the
            // selection screen never opens.
            isVendorUnitClick = true
            // Vendor units need a vendor selected first.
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

        cvStyles!!.setOnClickListener {
            // Each card's selected id is held in its TextView's contentDescription; "" or "0"
            // counts as nothing selected, so the handlers below check the parent choice that way
            // before opening a list.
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
                // With no styles loaded, nothing expands; the toast depends on whether the screen
                // is in PO/style mode and, if not, on the report type.
                if(!isPoStyle) {
                    // An empty report type id shows no message at all, so a tap here does nothing
                    // visible.
                    if( tvReportType!!.contentDescription.toString() != "") {
                        // Integer.valueOf throws NumberFormatException if the report type id is
                        // not numeric; only "" is skipped above, so "0" reaches here and takes the
                        // below-500 branch.
                        val id = Integer.valueOf(tvReportType!!.contentDescription.toString())
                        // Report type ids of 500 and above ask for styles first, lower ids ask for
                        // a reference number first; e.g. id 512 shows selectStylesFirst and id 37
                        // shows selectRefNoFirst.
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

        cvColors!!.setOnClickListener {
            setFocusable()
            // Same toggle as styles: checkColors[0] must change together with the arrow rotation
            // and the expand or collapse call.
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
                    // Styles are present but no colors came with them, so the user is told colors
                    // are not available rather than asked to pick POs.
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

        cvSizes!!.setOnClickListener { view -> onSizesClick(view) }

        cvProductionLine!!.setOnClickListener { view -> onProductionLineClick(view) }

        cvAuditDate!!.setOnClickListener { view -> onAuditDateClick(view) }

        cvStartTime!!.setOnClickListener { view -> onStartTimeClick(view) }

        // Runs once all listeners are set, as the last step of eventCall.
        scheduleAudit()
    }
}
