/*
 * Runs one form screen that records accessory, wash, fabric and trim details for the audit named
 * by the AuditCode intent extra, plus up to six color rows of yes/no checks. onCreate loads the
 * audit, init binds views, and eventCall wires the listeners, status lists and date pickers.
 * Outside report mode, eventCall then calls getData, which restores a saved JSON file. In report
 * mode, setDigitalData fills the form from report data and locks it. A yes/no choice lives in
 * single-element boolean arrays and, as the value that gets saved, in the contentDescription of
 * the pair's Yes button. onSubmitClick checks the fields in a fixed order, and saveData writes
 * them through Gson to accessories-details.txt.
 */
package com.melnetro.qbeta.ppm

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.BasicModel
import java.io.File
import java.util.ArrayList
import java.util.Calendar

/**
 * The BaseActivity superclass supplies an onCreate overload that takes the layout id, and the
 * members context, toolbar, tvDateToolbar, tvTitleToolbar, llBack, ivEmail, ivAdd and ivReports,
 * none of which are declared here. Views are looked up by id rather than bound, so every field
 * below stays null or uninitialized until init or eventCall assigns it.
 */
class AccessoriesActivity : BaseActivity() {

    /**
     * Decides between the two modes. When true, setDigitalData fills and disables the form and
     * getData is skipped. When false, eventCall may add a blank color row and load the saved file.
     * onCreate sets it from the Report extra's boolean, but init later sets it true whenever that
     * extra is present at all, so after init only the extra's presence counts.
     */
    var isReport = false

    /**
     * Holds an empty Audits until onCreate replaces it with Common.getAuditData for sAuditCode. In
     * edit mode, eventCall reads style!!.styleName from it, so the loaded audit must carry a
     * style.
     */
    var auditData = Audits()
    /**
     * Stays empty until onCreate reads the AuditCode extra. It is the key for the audit directory
     * lookup, for the file read in getData and the write in saveData, for the report lookup, and
     * for the header text set in init.
     */
    var sAuditCode = ""
    /**
     * Shows the inspection-code label followed by sAuditCode, set once in init.
     */
    var tvAuditCode: TextView? = null
    /**
     * These lateinit buttons are assigned in init. Touching any of them before init runs throws
     * UninitializedPropertyAccessException, which is one reason onCreate calls init before
     * eventCall and setDigitalData.
     */
    private lateinit var btnYesThreadColor: Button
    private lateinit var btnNoThreadColor: Button
    private lateinit var btnYesThreadType: Button
    private lateinit var btnNoThreadType: Button
    /**
     * Unlike most buttons, btnNo and btnYes are assigned in eventCall, not init. setDigitalData
     * and onSubmitClick both dereference them with !!, so they depend on eventCall having already
     * run.
     */
    var btnNo: Button? = null
    var btnYes: Button? = null
    /**
     * A free-text field, required non-empty by onSubmitClick and saved as sewingNeedle.
     */
    var etSewingNeedle: EditText? = null
    var etThreadType: EditText? = null
    var etThreadColor: EditText? = null
    /**
     * Each of these TextViews shows the chosen status for one accessory section. onSubmitClick
     * treats the text "Select Status" as no choice. RVRadioButton and getData write an alStatus
     * value into it, and saveData stores its text as that section's ImNo field.
     */
    var tvE: TextView? = null
    var tvH: TextView? = null
    var tvI: TextView? = null
    var tvUPC: TextView? = null
    var tvP: TextView? = null
    var tvCNC: TextView? = null
    var tvLeather: TextView? = null
    /**
     * Shows the chosen trial status from alTrialEmb. onSubmitClick treats any text beginning with
     * "select", in any case, as unset.
     */
    private lateinit var tvTrialEmb: TextView

    /**
     * The No/Yes pair for emb cards. The saved value is btnYesEmbCard's contentDescription, either
     * "Available" or "Not Available".
     */
    private lateinit var btnNoEmbCard: Button
    private lateinit var btnYesEmbCard: Button

    /**
     * The No/Yes pair for trial fabric. The saved value is btnYesFabric's contentDescription,
     * either "Actual" or "Not Actual".
     */
    private lateinit var btnNoFabric: Button
    private lateinit var btnYesFabric: Button

    /**
     * The No/Yes pair for trim inspection. The saved value is btnYesTrim's contentDescription,
     * either "Available" or "Not Available".
     */
    private lateinit var btnNoTrim: Button
    private lateinit var btnYesTrim: Button
    /**
     * Only displays the stored inspections string and receives focus when that choice is missing.
     * The saved value comes from btnYesTrim, not from this field.
     */
    var etTrimInspection: EditText? = null

    /**
     * Tapping one of these cards runs its section's toggle, which expands or collapses the
     * section's status list. setDigitalData disables them in report mode, so the lists cannot be
     * opened there.
     */
    var cvE: CardView? = null
    var cvH: CardView? = null
    var cvI: CardView? = null
    var cvUPC: CardView? = null
    var cvP: CardView? = null
    var cvCNC: CardView? = null
    var cvLeather: CardView? = null
    private lateinit var cvTrialEmb: CardView

    /**
     * The placement fields, one per accessory section. Each must be non-empty for onSubmitClick to
     * reach saveData, and each is saved into the matching Placement property.
     */
    var etPlacementE: EditText? = null
    var etPlacementH: EditText? = null
    var etPlacementI: EditText? = null
    /**
     * The etIM fields are filled by getData with the saved ImNo string and receive focus when a
     * section's status is missing. saveData takes the ImNo values from the status TextViews
     * instead, so text typed here is not what gets stored.
     */
    var etIME: EditText? = null
    var etIMH: EditText? = null
    var etIMI: EditText? = null
    var etIMU: EditText? = null
    var etIMC: EditText? = null
    var etPlacementC: EditText? = null
    var etIMM: EditText? = null
    var etPlacementM: EditText? = null
    var etIMP: EditText? = null
    var etPlacementP: EditText? = null
    var etIML: EditText? = null
    var etPlacementL: EditText? = null
    var etPlacementU: EditText? = null
    /**
     * Fabric and GSM inputs. All three are required by onSubmitClick and saved as fabricType,
     * gmtGsm and gsmActual.
     */
    var etFabricType: EditText? = null
    var etGSM: EditText? = null
    var etGSMActual: EditText? = null
    /**
     * The Main section's parts: a card that toggles, an expandable body, an arrow icon rotated 0
     * or 180 degrees, the status text and the status list.
     */
    var cvStatusMain: CardView? = null
    var elStatusMain: ExpandableLayout? = null
    var ivStatusMain: ImageView? = null
    var tvStatusMain: TextView? = null
    var rvStatusMain: RecyclerView? = null
    var rvAdapterMain: RVRadioButton? = null
    /**
     * Filled with four status entries by eventCall and shared by eight adapters. Each adapter
     * keeps its own selected index in a separate field, so sharing the list does not share
     * selections. Running eventCall twice would append the entries again.
     */
    private var alStatus: ArrayList<KeyValue> = ArrayList()

    /**
     * Trial and description fields. etGmt is prefilled in eventCall from the audit style, while
     * the trial fields display stored values. Of these, only etGmt and etTrialInSizes are read for
     * saving.
     */
    var etTrialFabric: EditText? = null
    var etTrialEmb: EditText? = null
    var etTrialInSizes: EditText? = null
    var etGmt: EditText? = null
    var etWashType: EditText? = null
    var etEmbCards: EditText? = null
    /**
     * Set true only by the add-color click. addColor reads it to move focus into the new row's
     * llOthers and then clears it, so the blank row added at startup takes no focus.
     */
    var isAddColorClick = false

    /**
     * The Wash / Non-Wash pair. The saved value is btnYesWash's contentDescription, either "Wash"
     * or "Non-Wash". etWashedNonWash only displays the stored string and receives focus when the
     * choice is missing.
     */
    var btnYesWash: Button? = null
    var btnNoNonWash: Button? = null
    var etWashedNonWash: EditText? = null

    /**
     * Every accessory section below repeats the same pattern. The el field is the body that
     * expands, the iv field is the arrow, the rv field is the list, and the adapter is an
     * RVRadioButton whose check string names the section.
     */
    var elLeather: ExpandableLayout? = null
    var ivLeather: ImageView? = null
    var rvLeather: RecyclerView? = null
    var rvAdapterLeather: RVRadioButton? = null

    var elCNC: ExpandableLayout? = null
    var ivCNC: ImageView? = null
    var rvCNC: RecyclerView? = null
    var rvAdapterCNC: RVRadioButton? = null

    var elP: ExpandableLayout? = null
    var ivP: ImageView? = null
    var rvP: RecyclerView? = null
    var rvAdapterP: RVRadioButton? = null

    var elI: ExpandableLayout? = null
    var ivI: ImageView? = null
    var rvI: RecyclerView? = null
    var rvAdapterI: RVRadioButton? = null

    var elE: ExpandableLayout? = null
    var ivE: ImageView? = null
    var rvE: RecyclerView? = null
    var rvAdapterE: RVRadioButton? = null

    var elH: ExpandableLayout? = null
    var ivH: ImageView? = null
    var rvH: RecyclerView? = null
    var rvAdapterH: RVRadioButton? = null

    var elUPC: ExpandableLayout? = null
    var ivUPC: ImageView? = null
    var rvUPC: RecyclerView? = null
    /**
     * The UPC and TrialEmb adapters are lateinit, assigned in eventCall. getData's
     * rvAdapterUPC?.notifyDataSetChanged() would throw if it ran before that assignment, but
     * getData is only called at the end of eventCall.
     */
    private lateinit var rvAdapterUPC: RVRadioButton

    private lateinit var elTrialEmb: ExpandableLayout
    private lateinit var ivTrialEmb: ImageView
    private lateinit var rvTrialEmb: RecyclerView
    private lateinit var rvAdapterTrialEmb: RVRadioButton
    /**
     * Holds three entries added in eventCall, used only by the TrialEmb adapter.
     */
    private var alTrialEmb: ArrayList<KeyValue> = ArrayList()

    /**
     * Assigned in init but not used afterwards. Click wiring and hiding both look the view up
     * again by R.id.btnSave.
     */
    var btnSave: Button? = null

    // Single-element arrays used as mutable selection flags
    val checkYes = booleanArrayOf(false)
    /**
     * The two flags of a pair are kept opposite once a choice is made. Both false means nothing
     * was chosen yet, and the matching on*Click handlers do nothing if their own flag is already
     * true.
     */
    val checkNo = booleanArrayOf(false)

    val checkYesWash = booleanArrayOf(false)
    val checkNoNonWash = booleanArrayOf(false)

    /**
     * checkMain records whether the Main section is expanded, not a yes/no answer.
     * onStatusMainToggle flips it, and a row click in RVRadioButton resets it to false after
     * collapsing.
     */
    val checkMain = booleanArrayOf(false)
    /**
     * Holds the index into alStatus of the chosen Main status, or -1 for none. Row positions start
     * at 0, so -1 leaves every radio button unchecked in onBindViewHolder.
     */
    private var lastSelectedPositionMain = -1

    /**
     * Each check/lastSelectedPosition pair below works like checkMain and
     * lastSelectedPositionMain: an expanded flag, plus a selected index that starts at -1.
     */
    val checkLeather = booleanArrayOf(false)
    private var lastSelectedPositionLeather = -1

    val checkCNC = booleanArrayOf(false)
    private var lastSelectedPositionCNC = -1

    val checkP = booleanArrayOf(false)
    private var lastSelectedPositionP = -1

    val checkI = booleanArrayOf(false)
    private var lastSelectedPositionI = -1

    val checkE = booleanArrayOf(false)
    private var lastSelectedPositionE = -1

    val checkH = booleanArrayOf(false)
    private var lastSelectedPositionH = -1

    val checkUPC = booleanArrayOf(false)
    private var lastSelectedPositionUPC = -1

    /**
     * The TrialEmb index points into alTrialEmb rather than alStatus. With three entries, its
     * valid range is 0 to 2.
     */
    private val checkTrialEmb = booleanArrayOf(false)
    private var lastSelectedPositionTrialEmb = -1

    /**
     * The local flags for the thread color, thread type, emb card, fabric and trim pairs. The
     * matching on*Click handlers and the restore code in getData and setDigitalData keep each pair
     * exclusive.
     */
    private val checkYesThreadColor = booleanArrayOf(false)
    private val checkNoThreadColor = booleanArrayOf(false)

    private val checkYesThreadType = booleanArrayOf(false)
    private val checkNoThreadType = booleanArrayOf(false)

    private val checkYesEmbCard = booleanArrayOf(false)
    private val checkNoEmbCard = booleanArrayOf(false)

    private val checkYesFabric = booleanArrayOf(false)
    private val checkNoFabric = booleanArrayOf(false)

    private val checkYesTrim = booleanArrayOf(false)
    private val checkNoTrim = booleanArrayOf(false)

    /**
     * Replaced in onCreate only when the Report extra exists. setDigitalData reads generalDetails,
     * accessories, trims and checklist from it, and eventCall reads auditDetails.style from it.
     */
    private var auditDataReport = AuditData()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The BaseActivity overload receives the layout id, so the layout exists before init calls
        // findViewById.
        super.onCreate(savedInstanceState, R.layout.activity_accessories)


        // If the AuditCode extra is missing, !! throws inside this try. The exception is printed,
        // sAuditCode stays empty and auditData keeps its default, and startup continues.
        try{
            sAuditCode = intent.getStringExtra("AuditCode")!!
            auditData = Common.getAuditData(context , sAuditCode)

        }catch (e: Exception){
            e.printStackTrace()
        }

        // Report data is looked up with the same sAuditCode. If the try above failed, that code is
        // still empty.
        if(intent.hasExtra("Report")){
            auditDataReport = Common.getReportAuditData( context , sAuditCode )
            isReport = intent.getBooleanExtra("Report" , false)
        }

        // The order matters. init binds views, eventCall assigns btnYes and btnNo and builds the
        // adapters, and setDigitalData then overwrites the placeholder dates and etGmt that
        // eventCall set.
        init()
        eventCall()
        setDigitalData()
    }

    /**
     * Fills every field from auditDataReport, sets text fields to TYPE_NULL input and disables
     * cards and buttons. The result is a read-only view of a submitted report.
     */
    private fun setDigitalData()
    {
        if (isReport)
        {
            // The whole fill runs in one try. Any exception, such as a null checklist hitting !!,
            // stops filling at that point and is only logged, so the fields set before it stay
            // filled and the rest keep their edit-mode state.
            try {


                (findViewById<View>(R.id.tvDocDate) as TextView).text=auditDataReport.generalDetails?.documentDate

                (findViewById<View>(R.id.tvSpecsDate) as TextView).text=auditDataReport.generalDetails?.specsDate
                (findViewById<View>(R.id.tvReviewDate) as TextView).text=auditDataReport.generalDetails?.reviewDate
                (findViewById<View>(R.id.tvPPDate) as TextView).text=auditDataReport.generalDetails?.approvalDate


                // Disabling the date cards stops their click listeners from opening a
                // DatePickerDialog. Hiding btnSave means onSubmitClick cannot run in this mode.
                findViewById<View>(R.id.cvDocDate).isEnabled=false
                findViewById<View>(R.id.cvSpecsDate).isEnabled=false
                findViewById<View>(R.id.cvReviewDate).isEnabled=false
                findViewById<View>(R.id.cvPPDate).isEnabled=false
                findViewById<View>(R.id.btnSave).visibility= View.GONE


                // TYPE_NULL input makes the field read-only here. A null value from the report
                // shows as empty text.
                etWashedNonWash!!.let {
                    it.setText(auditDataReport.generalDetails?.washNonWash)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etWashType!!.let {
                    it.setText(auditDataReport.generalDetails?.washType)
                    it.setInputType(InputType.TYPE_NULL)
                }

                // Wash test report


                if (auditDataReport.generalDetails?.washTestReport.equals("Pass",true))
                {
                    // This restore follows the pattern used for every pair. A value of "Pass" (any
                    // case) activates Yes, and "Fail" activates No. Any other value, including
                    // empty, leaves both flags false and the buttons as laid out.
                    checkYes[0] = true
                    checkNo[0] = false
                    btnYes!!.let { it.isActivated=true }
                    btnNo!!.let { it.isActivated=false }
                    // The Yes button's contentDescription carries the pair's value in both
                    // branches, so "Fail" is also written on btnYes. This is the same place
                    // saveData reads washTestReport from.
                    btnYes!!.let { it.setContentDescription("Pass") }
                }
                else if (auditDataReport.generalDetails?.washTestReport.equals("Fail",true))
                {
                    checkNo[0] = true
                    checkYes[0] = false
                    btnNo!!.let { it.isActivated=true }
                    btnYes!!.let { it.isActivated=false }
                    // The No branch still writes to btnYes, keeping the single source of the
                    // pair's value.
                    btnYes!!.let { it.setContentDescription("Fail") }
                }

                //Wash Type
                if (auditDataReport.generalDetails?.washNonWash.equals("Wash",true))
                {
                    // "Wash" and "Non-Wash" are matched ignoring case. The value restored here
                    // also appeared as plain text in etWashedNonWash above.
                    checkYesWash[0] = true
                    checkNoNonWash[0] = false
                    btnYesWash!!.let { it.isActivated=true }
                    btnNoNonWash!!.let { it.isActivated=false }
                    btnYesWash!!.let { it.setContentDescription("Wash") }
                }
                else if (auditDataReport.generalDetails?.washNonWash.equals("Non-Wash",true))
                {
                    checkNoNonWash[0] = true
                    checkYesWash[0] = false
                    btnNoNonWash!!.let { it.isActivated=true }
                    btnYesWash!!.let { it.isActivated=false }
                    btnYesWash!!.let { it.setContentDescription("Non-Wash") }
                }

                // Disabling the pair after setting isActivated keeps the restored highlight
                // visible and blocks clicks, so the flags cannot change in report mode.
                btnYes!!.let { it.isEnabled=false }
                btnNo!!.let { it.isEnabled=false }
                btnYesWash!!.let { it.isEnabled=false }
                btnNoNonWash!!.let { it.isEnabled=false }

                // init already hid llAddColor in report mode. Disabling it here also blocks its
                // click handler.
                findViewById<View>(R.id.llAddColor).isEnabled=false


                etFabricType!!.let {
                    it.setText(auditDataReport.generalDetails?.fabricType)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etGSM!!.let {
                    it.setText(auditDataReport.generalDetails?.gmtGsm)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etGSMActual!!.let {
                    it.setText(auditDataReport.generalDetails?.gsmActual)
                    it.setInputType(InputType.TYPE_NULL)
                }
                // This replaces the style name that eventCall put in etGmt in report mode, so the
                // report's gmtDescription is what is shown.
                etGmt!!.let {
                        it.setText(auditDataReport.generalDetails?.gmtDescription)
                        it.setInputType(InputType.TYPE_NULL)
                }




                // The status text comes straight from the report's mainLabelImNo. Unlike getData,
                // nothing here matches it against alStatus, so the list selection stays at -1.
                tvStatusMain!!.let { it.setText(auditDataReport.accessories?.mainLabelImNo) }
                // A disabled card never runs onStatusMainToggle, so the status list cannot be
                // expanded to pick another value.
                cvStatusMain!!.let {
                    it.isEnabled=false

                }
                // etIMM is made read-only as well, although report mode never sets its text.
                etPlacementM!!.let {
                    it.setText(auditDataReport.accessories?.mainLabelPlacement)
                    etIMM!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)

                }



                // The Leather, CNC, P, I, E, H and UPC blocks below repeat the Main pattern:
                // status text from the report's ImNo field, card disabled, placement filled, and
                // both EditTexts made read-only.
                tvLeather!!.let { it.setText(auditDataReport.accessories?.leatherPatchImNo) }
                cvLeather!!.let {
                    it.isEnabled = false
                }
                etPlacementL!!.let { it.setText(auditDataReport.accessories?.leatherPatchPlacement)
                    etIML!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)
                }



                tvCNC!!.let { it.setText(auditDataReport.accessories?.cncImNo) }
                cvCNC!!.let {
                    it.isEnabled=false
                }
                etPlacementC!!.let { it.setText(auditDataReport.accessories?.cncPlacement)
                    etIMC!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)
                }


                tvP!!.let { it.setText(auditDataReport.accessories?.poIdImNo) }
                cvP!!.let {
                    it.isEnabled=false
                }
                etPlacementP!!.let { it.setText(auditDataReport.accessories?.poIdPlacement)
                    etIMP!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)
                }


                tvI!!.let { it.setText(auditDataReport.accessories?.interFacingImNo) }
                cvI!!.let {
                    it.isEnabled=false
                }
                etPlacementI!!.let { it.setText(auditDataReport.accessories?.interFacingPlacement)
                    etIMI!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)
                }


                tvE!!.let { it.setText(auditDataReport.accessories?.elasticImNo) }
                cvE!!.let {
                    it.isEnabled=false
                }
                etPlacementE!!.let { it.setText(auditDataReport.accessories?.elasticPlacement)
                    etIME!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)
                }


                tvH!!.let { it.setText(auditDataReport.accessories?.hangTagImNo) }
                cvH!!.let {
                    it.isEnabled=false
                }

                etPlacementH!!.let {
                    it.setText(auditDataReport.accessories?.hangTagPlacement)
                    etIMH!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)
                }


                tvUPC!!.let { it.setText(auditDataReport.accessories?.upcImNo) }
                cvUPC!!.let {
                    it.isEnabled=false
                }
                etPlacementU!!.let {
                    it.setText(auditDataReport.accessories?.upcPlacement)
                    etIMU!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)
                }



                // The trim strings are shown as text and made read-only. For thread type, thread
                // colors, emb cards, inspections and trial fabric, the same string also drives a
                // button pair further down.
                etSewingNeedle!!.let {
                    it.setText(auditDataReport.trims?.sewingNeedle)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etThreadType!!.let {
                    it.setText(auditDataReport.trims?.threadType)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etThreadColor!!.let {
                    it.setText(auditDataReport.trims?.threadColors)
                    it.setInputType(InputType.TYPE_NULL)

                }
                etEmbCards!!.let {
                    it.setText(auditDataReport.trims?.embCards)
                    it.setInputType(InputType.TYPE_NULL)
                }
                // etTrialEmb shows trims.trialEmb, and tvTrialEmb receives the same string further
                // down.
                etTrialEmb!!.let {
                    it.setText(auditDataReport.trims?.trialEmb)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etTrialFabric!!.let {
                    it.setText(auditDataReport.trims?.trialFabric)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etTrialInSizes!!.let {
                    it.setText(auditDataReport.trims?.trialSizes)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etTrimInspection!!.let {
                    it.setText(auditDataReport.trims?.inspections)
                    it.setInputType(InputType.TYPE_NULL)
                }


                // Thread type is restored from the same string shown in etThreadType: "Actual"
                // activates Yes and "Not Actual" activates No, ignoring case.
                if (auditDataReport.trims?.threadType.equals("Actual",true))
                {
                    checkYesThreadType[0] = true
                    checkNoThreadType[0] = false
                    btnYesThreadType!!.let { it.isActivated=true }
                    btnNoThreadType!!.let { it.isActivated=false }
                    btnYesThreadType!!.let { it.setContentDescription("Actual") }
                }
                else if (auditDataReport.trims?.threadType.equals("Not Actual",true))
                {
                    checkNoThreadType[0] = true
                    checkYesThreadType[0] = false
                    btnNoThreadType!!.let { it.isActivated=true }
                    btnYesThreadType!!.let { it.isActivated=false }
                    btnYesThreadType!!.let { it.setContentDescription("Not Actual") }
                }

                btnYesThreadType!!.let { it.isEnabled=false }
                btnNoThreadType!!.let { it.isEnabled=false }


                // Thread colors follow the same Actual / Not Actual mapping on their own pair of
                // buttons.
                if (auditDataReport.trims?.threadColors.equals("Actual",true))
                {
                    checkYesThreadColor[0] = true
                    checkNoThreadColor[0] = false
                    btnYesThreadColor!!.let { it.isActivated=true }
                    btnNoThreadColor!!.let { it.isActivated=false }
                    btnYesThreadColor!!.let { it.setContentDescription("Actual") }
                }
                else if (auditDataReport.trims?.threadColors.equals("Not Actual",true))
                {
                    checkNoThreadColor[0] = true
                    checkYesThreadColor[0] = false
                    btnNoThreadColor!!.let { it.isActivated=true }
                    btnYesThreadColor!!.let { it.isActivated=false }
                    btnYesThreadColor!!.let { it.setContentDescription("Not Actual") }
                }
                btnYesThreadColor!!.let { it.isEnabled=false }
                btnNoThreadColor!!.let { it.isEnabled=false }



                // Emb cards use the Available / Not Available pair of strings, matching what
                // onYesEmbCardClick and onNoEmbCardClick write.
                if (auditDataReport.trims?.embCards.equals("Available",true))
                {
                    checkYesEmbCard[0] = true
                    checkNoEmbCard[0] = false
                    btnYesEmbCard!!.let { it.isActivated=true }
                    btnNoEmbCard!!.let { it.isActivated=false }
                    btnYesEmbCard!!.let { it.setContentDescription("Available") }
                }
                else if (auditDataReport.trims?.embCards.equals("Not Available",true))
                {
                    checkNoEmbCard[0] = true
                    checkYesEmbCard[0] = false
                    btnNoEmbCard!!.let { it.isActivated=true }
                    btnYesEmbCard!!.let { it.isActivated=false }
                    btnYesEmbCard!!.let { it.setContentDescription("Not Available") }
                }
                btnYesEmbCard!!.let { it.isEnabled=false }
                btnNoEmbCard!!.let { it.isEnabled=false }



                // Inspections use the same Available / Not Available strings as emb cards, on the
                // trim pair.
                if (auditDataReport.trims?.inspections.equals("Available",true))
                {
                    checkYesTrim[0] = true
                    checkNoTrim[0] = false
                    btnYesTrim!!.let { it.isActivated=true }
                    btnNoTrim!!.let { it.isActivated=false }
                    btnYesTrim!!.let { it.setContentDescription("Available") }
                }
                else if (auditDataReport.trims?.inspections.equals("Not Available",true))
                {
                    checkNoTrim[0] = true
                    checkYesTrim[0] = false
                    btnNoTrim!!.let { it.isActivated=true }
                    btnYesTrim!!.let { it.isActivated=false }
                    btnYesTrim!!.let { it.setContentDescription("Not Available") }
                }
                btnYesTrim!!.let { it.isEnabled=false }
                btnNoTrim!!.let { it.isEnabled=false }


                // Trial fabric is restored with the Actual / Not Actual strings.
                if (auditDataReport.trims?.trialFabric.equals("Actual",true))
                {
                    checkYesFabric[0] = true
                    checkNoFabric[0] = false
                    btnYesFabric!!.let { it.isActivated=true }
                    btnNoFabric!!.let { it.isActivated=false }
                    btnYesFabric!!.let { it.setContentDescription("Actual") }
                }
                else if (auditDataReport.trims?.trialFabric.equals("Not Actual",true))
                {
                    checkNoFabric[0] = true
                    checkYesFabric[0] = false
                    btnNoFabric!!.let { it.isActivated=true }
                    btnYesFabric!!.let { it.isActivated=false }
                    btnYesFabric!!.let { it.setContentDescription("Not Actual") }
                }


                // Disabling cvTrialEmb stops onTrialEmbToggle, so the trial status list stays
                // closed.
                tvTrialEmb!!.let { it.setText(auditDataReport.trims?.trialEmb) }
                cvTrialEmb!!.let { it.isEnabled=false }
                // The fabric pair is disabled only after the trial embellishment card, but all
                // pairs end up disabled in report mode.
                btnYesFabric!!.let { it.isEnabled=false }
                btnNoFabric!!.let { it.isEnabled=false }


                // One read-only color row per checklist entry
                for (item in auditDataReport.checklist?.checklist!!) {
                    // Each field is turned into a String with toString(). The answers are then
                    // mapped "Y" to "Yes" and "N" to "No", ignoring case, and any other value
                    // passes through unchanged. For example, "y" becomes "Yes" and activates the
                    // Yes button, while "X" stays "X" and activates neither.
                    var serial = item.serial.toString()
                    var body_color = item.bodyColor.toString()
                    var p = item.panels.toString().let { if (it.equals("Y",true)) "Yes" else if (it.equals("N",true)) "No" else it }
                    var r = item.ribs.toString().let { if (it.equals("Y",true)) "Yes" else if (it.equals("N",true)) "No" else it }
                    var t = item.twillTape.toString().let { if (it.equals("Y",true)) "Yes" else if (it.equals("N",true)) "No" else it }
                    var d = item.drawCord.toString().let { if (it.equals("Y",true)) "Yes" else if (it.equals("N",true)) "No" else it }
                    var z = item.zipper.toString().let { if (it.equals("Y",true)) "Yes" else if (it.equals("N",true)) "No" else it }
                    var e = item.embellishment.toString().let { if (it.equals("Y",true)) "Yes" else if (it.equals("N",true)) "No" else it }
                    var o = item.others.toString().let { if (it.equals("Y",true)) "Yes" else if (it.equals("N",true)) "No" else it }

                    // The container is looked up again on every pass, so each row is appended to
                    // the same llColors in checklist order.
                    val linearCustomTextLayout = findViewById<LinearLayout>(R.id.llColors)

                    val inflater =
                        this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    // Inflating with a null parent means the row's root layout attributes are not
                    // applied. addView then gives the row the container's default layout params.
                    val view: LinearLayout =
                        inflater.inflate(R.layout.pp_color_model, null) as LinearLayout
                    val btnYesP = view.findViewById<Button>(R.id.btnYesP)
                    val btnNoP = view.findViewById<Button>(R.id.btnNoP)
                    val btnYesR = view.findViewById<Button>(R.id.btnYesR)
                    val btnNoR = view.findViewById<Button>(R.id.btnNoR)
                    val btnYesT = view.findViewById<Button>(R.id.btnYesT)
                    val btnNoT = view.findViewById<Button>(R.id.btnNoT)
                    val btnYesD = view.findViewById<Button>(R.id.btnYesD)
                    val btnNoD = view.findViewById<Button>(R.id.btnNoD)
                    val btnYesZ = view.findViewById<Button>(R.id.btnYesZ)
                    val btnNoZ = view.findViewById<Button>(R.id.btnNoZ)
                    val btnYesE = view.findViewById<Button>(R.id.btnYesE)
                    val btnNoE = view.findViewById<Button>(R.id.btnNoE)
                    val btnYesO = view.findViewById<Button>(R.id.btnYesO)
                    val btnNoO = view.findViewById<Button>(R.id.btnNoO)

                    // The body color is shown read-only, with TYPE_NULL input, like the other
                    // report fields.
                    val et = view.findViewById<EditText>(R.id.etBodyColor)
                    et.setText(body_color)
                    et.setInputType(InputType.TYPE_NULL)

                    // All fourteen buttons in the row are disabled and none gets a click listener,
                    // so the activation set below is final.
                    btnYesP.let { it.isEnabled=false }
                    btnNoP.let { it.isEnabled=false }
                    btnYesR.let { it.isEnabled=false }
                    btnNoR.let { it.isEnabled=false }
                    btnYesT.let { it.isEnabled=false }
                    btnNoT.let { it.isEnabled=false }
                    btnYesD.let { it.isEnabled=false }
                    btnNoD.let { it.isEnabled=false }
                    btnYesZ.let { it.isEnabled=false }
                    btnNoZ.let { it.isEnabled=false }
                    btnYesE.let { it.isEnabled=false }
                    btnNoE.let { it.isEnabled=false }
                    btnYesO.let { it.isEnabled=false }
                    btnNoO.let { it.isEnabled=false }



                    // The row's "Y" or "N" is written back onto its Yes button's
                    // contentDescription, in the same format addColor and getData produce for
                    // saveData. That keeps the encoding the same even though saving is unavailable
                    // here.
                    if (p.equals("Yes",true))
                    {
                        btnYesP.let { it.isActivated=true }
                        btnNoP.let { it.isActivated=false }
                        btnYesP.let { it.setContentDescription("Y") }
                    }
                    else if (p.equals("No",true))
                    {
                        btnNoP.let { it.isActivated=true }
                        btnYesP.let { it.isActivated=false }
                        btnYesP.let { it.setContentDescription("N") }
                    }

                    if (r.equals("Yes",true))
                    {
                        btnYesR.let { it.isActivated=true }
                        btnNoR.let { it.isActivated=false }
                        btnYesR.let { it.setContentDescription("Y") }
                    }
                    else if (r.equals("No",true))
                    {
                        btnNoR.let { it.isActivated=true }
                        btnYesR.let { it.isActivated=false }
                        btnYesR.let { it.setContentDescription("N") }
                    }
                    if (t.equals("Yes",true))
                    {
                        btnYesT.let { it.isActivated=true }
                        btnNoT.let { it.isActivated=false }
                        btnYesT.let { it.setContentDescription("Y") }
                    }
                    else if (t.equals("No",true))
                    {
                        btnNoT.let { it.isActivated=true }
                        btnYesT.let { it.isActivated=false }
                        btnYesT.let { it.setContentDescription("N") }
                    }
                    if (d.equals("Yes",true))
                    {
                        btnYesD.let { it.isActivated=true }
                        btnNoD.let { it.isActivated=false }
                        btnYesD.let { it.setContentDescription("Y") }
                    }
                    else if (d.equals("No",true))
                    {
                        btnNoD.let { it.isActivated=true }
                        btnYesD.let { it.isActivated=false }
                        btnYesD.let { it.setContentDescription("N") }
                    }
                    if (z.equals("Yes",true))
                    {
                        btnYesZ.let { it.isActivated=true }
                        btnNoZ.let { it.isActivated=false }
                        btnYesZ.let { it.setContentDescription("Y") }
                    }
                    else if (z.equals("No",true))
                    {
                        btnNoZ.let { it.isActivated=true }
                        btnYesZ.let { it.isActivated=false }
                        btnYesZ.let { it.setContentDescription("N") }
                    }
                    if (e.equals("Yes",true))
                    {
                        btnYesE.let { it.isActivated=true }
                        btnNoE.let { it.isActivated=false }
                        btnYesE.let { it.setContentDescription("Y") }
                    }
                    else if (e.equals("No",true))
                    {
                        btnNoE.let { it.isActivated=true }
                        btnYesE.let { it.isActivated=false }
                        btnYesE.let { it.setContentDescription("N") }
                    }
                    if (o.equals("Yes",true))
                    {
                        btnYesO.let { it.isActivated=true }
                        btnNoO.let { it.isActivated=false }
                        btnYesO.let { it.setContentDescription("Y") }
                    }
                    else if (o.equals("No",true))
                    {
                        btnNoO.let { it.isActivated=true }
                        btnYesO.let { it.isActivated=false }
                        btnYesO.let { it.setContentDescription("N") }
                    }

                    // Rows are appended after anything already in llColors. Because init hides
                    // llAddColor and eventCall skips addColor in report mode, only report rows
                    // appear.
                    linearCustomTextLayout.addView(view)

                }

            } catch (x: Exception) {
                // Failures are only logged under the ReportException tag. The user sees a partly
                // filled form and no message.
                Log.e("ReportException", x.toString())
                x.printStackTrace()
            }

        }
    }

    /**
     * Wires every listener, date picker and status list for both modes. In edit mode, it ends by
     * starting getData, which needs the adapters created here.
     */
    fun eventCall() {
        // A blank first color row is added only when no accessories-details.txt exists yet. When
        // the file exists, getData rebuilds the rows from it instead, so the user never gets a
        // blank row stacked on top of restored ones.
        if (!isReport) {
            // Start with one empty color row when no details were saved yet
            val fileDir: String = Common.getAuditDir(applicationContext, sAuditCode, true)
            val afile = File(fileDir, "accessories-details.txt")
            if (!afile.exists()) addColor()

        }

        // In edit mode, auditData.style!! throws if the audit has no style, and nothing in
        // eventCall catches it. In report mode, the style name comes from auditDetails and is
        // later replaced by setDigitalData.
        if (!isReport) {
            etGmt!!.setText(auditData.style!!.styleName)
        } else {
            etGmt!!.setText(auditDataReport.auditDetails?.style!!.name)
        }

        // The flag set before addColor tells it this row came from a user click, so the new row's
        // llOthers is focused.
        findViewById<View>(R.id.llAddColor).setOnClickListener {
            isAddColorClick = true
            addColor()
        }

        Calendar.getInstance()
        // These placeholder strings double as the "not chosen" markers. onSubmitClick compares the
        // dates against exactly these texts, ignoring case, so changing a label here needs the
        // same change there. getData and setDigitalData overwrite them with stored dates.
        findViewById<TextView>(R.id.tvDocDate).text = "Select Document Date"
        findViewById<TextView>(R.id.tvSpecsDate).text = "Select Specs Date"
        findViewById<TextView>(R.id.tvReviewDate).text = "Select Review Date"
        findViewById<TextView>(R.id.tvPPDate).text = "Select PP Sample Approval Date"

        // The picker always opens on today's date, not on a date already chosen. The callback's
        // month is zero-based, so one is added. For example, year Y, month 2, day 7 becomes "Y-"
        // plus convertString(3) plus "-" plus convertString(7).
        val cvDocDate: View = findViewById(R.id.cvDocDate)
        cvDocDate.setOnClickListener {
            val mcurrentDate =
                Calendar.getInstance()
            val mYear = mcurrentDate[Calendar.YEAR]
            val mMonth = mcurrentDate[Calendar.MONTH]
            val mDay = mcurrentDate[Calendar.DAY_OF_MONTH]
            val mDatePicker = DatePickerDialog(
                this,
                R.style.DialogTheme,
                { datepicker, selectedyear, selectedmonth, selectedday ->

                    findViewById<TextView>(R.id.tvDocDate).text =
                        "$selectedyear-${(Common.convertString(selectedmonth + 1))}-${
                            Common.convertString(selectedday)
                        }"
                }, mYear, mMonth, mDay
            )
            mDatePicker.show()
        }

        // The specs, review and PP approval cards repeat the document date picker, each writing
        // only into its own TextView.
        val cvSpecsDate: View = findViewById(R.id.cvSpecsDate)
        cvSpecsDate.setOnClickListener {
            val mcurrentDate =
                Calendar.getInstance()
            val mYear = mcurrentDate[Calendar.YEAR]
            val mMonth = mcurrentDate[Calendar.MONTH]
            val mDay = mcurrentDate[Calendar.DAY_OF_MONTH]
            val mDatePicker = DatePickerDialog(
                this,
                R.style.DialogTheme,
                { datepicker, selectedyear, selectedmonth, selectedday ->

                    findViewById<TextView>(R.id.tvSpecsDate).text =
                        "$selectedyear-${(Common.convertString(selectedmonth + 1))}-${
                            Common.convertString(selectedday)
                        }"
                }, mYear, mMonth, mDay
            )
            mDatePicker.show()
        }

        val cvReviewDate: View = findViewById(R.id.cvReviewDate)
        cvReviewDate.setOnClickListener {
            val mcurrentDate =
                Calendar.getInstance()
            val mYear = mcurrentDate[Calendar.YEAR]
            val mMonth = mcurrentDate[Calendar.MONTH]
            val mDay = mcurrentDate[Calendar.DAY_OF_MONTH]
            val mDatePicker = DatePickerDialog(
                this,
                R.style.DialogTheme,
                { datepicker, selectedyear, selectedmonth, selectedday ->

                    findViewById<TextView>(R.id.tvReviewDate).text =
                        "$selectedyear-${(Common.convertString(selectedmonth + 1))}-${
                            Common.convertString(selectedday)
                        }"
                }, mYear, mMonth, mDay
            )
            mDatePicker.show()
        }

        val cvPPDate: View = findViewById(R.id.cvPPDate)
        cvPPDate.setOnClickListener {
            val mcurrentDate =
                Calendar.getInstance()
            val mYear = mcurrentDate[Calendar.YEAR]
            val mMonth = mcurrentDate[Calendar.MONTH]
            val mDay = mcurrentDate[Calendar.DAY_OF_MONTH]
            val mDatePicker = DatePickerDialog(
                this,
                R.style.DialogTheme,
                { datepicker, selectedyear, selectedmonth, selectedday ->

                    findViewById<TextView>(R.id.tvPPDate).text =
                        "$selectedyear-${(Common.convertString(selectedmonth + 1))}-${
                            Common.convertString(selectedday)
                        }"
                }, mYear, mMonth, mDay
            )
            mDatePicker.show()
        }

        // btnYes and btnNo are assigned here rather than in init, right before their listeners are
        // attached.
        btnYes = findViewById(R.id.btnYes)
        btnNo = findViewById(R.id.btnNo)
        // Each yes/no pair behaves like a two-way toggle. The chosen yes button turns accent, or
        // the chosen no button turns primary, and the other button in the pair turns gray. The
        // on*Click handler records the choice in the flags and the Yes button's contentDescription.
        btnYes!!.setOnClickListener {
            // The on*Click handler runs first and may do nothing if this side is already chosen.
            // The colors are applied on every click anyway. getData and setDigitalData restore
            // only isActivated, not these background colors.
            onYesClick(it)
            btnYes!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btnNo!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnNo!!.setOnClickListener {
            onNoClick(it)
            btnNo!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            btnYes!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }

        // The wash, thread type, thread color, emb card, trim and fabric pairs below follow the
        // same order: handler first, then accent on Yes or primary on No, with the other button
        // turned gray.
        btnYesWash!!.setOnClickListener {
            onYesWashClick(it)
            btnYesWash!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btnNoNonWash!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnNoNonWash!!.setOnClickListener {
            onNoNonWashClick(it)
            btnNoNonWash!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            btnYesWash!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnYesThreadType!!.setOnClickListener {
            onYesThreadTypeClick(it)
            btnYesThreadType!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btnNoThreadType!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnNoThreadType!!.setOnClickListener {
            onNoThreadTypeClick(it)
            btnNoThreadType!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            btnYesThreadType!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnYesThreadColor!!.setOnClickListener {
            onYesThreadColorClick(it)
            btnYesThreadColor!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btnNoThreadColor!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnNoThreadColor!!.setOnClickListener {
            onNoThreadColorClick(it)
            btnNoThreadColor!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            btnYesThreadColor!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnYesEmbCard!!.setOnClickListener {
            onYesEmbCardClick(it)
            btnYesEmbCard!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btnNoEmbCard!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnNoEmbCard!!.setOnClickListener {
            onNoEmbCardClick(it)
            btnNoEmbCard!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            btnYesEmbCard!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnYesTrim!!.setOnClickListener {
            onYesTrimClick(it)
            btnYesTrim!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btnNoTrim!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnNoTrim!!.setOnClickListener {
            onNoTrimClick(it)
            btnNoTrim!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            btnYesTrim!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }

        btnYesFabric!!.setOnClickListener {
            onYesFabricClick(it)
            btnYesFabric!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btnNoFabric!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnNoFabric!!.setOnClickListener {
            onNoFabricClick(it)
            btnNoFabric!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            btnYesFabric!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }

        //STATUS
        alStatus.add(KeyValue("1", "As per required"))
        // These value strings are what the section TextViews show and what saveData stores.
        // getData finds the selected index by matching a stored string against them, ignoring
        // case.
        alStatus.add(KeyValue("2", "Not as per required"))
        alStatus.add(KeyValue("3", "Missing"))
        alStatus.add(KeyValue("4", "N/A"))

        rvStatusMain!!.layoutManager = LinearLayoutManager(this)
        // The third argument is the section key that RVRadioButton's when blocks switch on. It
        // must be one of the exact strings handled there, or rows neither show a selection nor
        // react to clicks.
        rvAdapterMain = RVRadioButton(this, alStatus, "Main")
        rvStatusMain!!.adapter = rvAdapterMain
        rvStatusMain!!.isNestedScrollingEnabled = false
        // Each card expands or collapses its own section; picking a row collapses it again.
        cvStatusMain!!.setOnClickListener(::onStatusMainToggle)


        // The Leather, CNC, P, I, E, H and UPC lists repeat the Main setup with their own key and
        // toggle, all sharing alStatus.
        rvLeather!!.layoutManager = LinearLayoutManager(this)
        rvAdapterLeather = RVRadioButton(this, alStatus, "Leather")
        rvLeather!!.adapter = rvAdapterLeather
        rvLeather!!.isNestedScrollingEnabled = false
        cvLeather!!.setOnClickListener(::onLeatherToggle)

        rvCNC!!.layoutManager = LinearLayoutManager(this)
        rvAdapterCNC = RVRadioButton(this, alStatus, "CNC")
        rvCNC!!.adapter = rvAdapterCNC
        rvCNC!!.isNestedScrollingEnabled = false
        cvCNC!!.setOnClickListener(::onCncToggle)


        rvP!!.layoutManager = LinearLayoutManager(this)
        rvAdapterP = RVRadioButton(this, alStatus, "P")
        rvP!!.adapter = rvAdapterP
        rvP!!.isNestedScrollingEnabled = false
        cvP!!.setOnClickListener(::onPToggle)

        rvI!!.layoutManager = LinearLayoutManager(this)
        rvAdapterI = RVRadioButton(this, alStatus, "I")
        rvI!!.adapter = rvAdapterI
        rvI!!.isNestedScrollingEnabled = false
        cvI!!.setOnClickListener(::onIToggle)

        rvE!!.layoutManager = LinearLayoutManager(this)
        rvAdapterE = RVRadioButton(this, alStatus, "E")
        rvE!!.adapter = rvAdapterE
        rvE!!.isNestedScrollingEnabled = false
        cvE!!.setOnClickListener(::onEToggle)


        rvH!!.layoutManager = LinearLayoutManager(this)
        rvAdapterH = RVRadioButton(this, alStatus, "H")
        rvH!!.adapter = rvAdapterH
        rvH!!.isNestedScrollingEnabled = false
        cvH!!.setOnClickListener(::onHToggle)


        // The trial list has only three choices. A stored trialEmb is restored by matching it
        // against these values.
        alTrialEmb.add(KeyValue("1", "Actual"))
        alTrialEmb.add(KeyValue("2", "Not Actual"))
        alTrialEmb.add(KeyValue("3", "N/A"))

        rvTrialEmb!!.layoutManager = LinearLayoutManager(this)
        // The TrialEmb key makes the adapter use lastSelectedPositionTrialEmb and write into
        // tvTrialEmb.
        rvAdapterTrialEmb = RVRadioButton(this, alTrialEmb, "TrialEmb")
        rvTrialEmb!!.adapter = rvAdapterTrialEmb
        rvTrialEmb!!.isNestedScrollingEnabled = false
        cvTrialEmb!!.setOnClickListener(::onTrialEmbToggle)



        rvUPC!!.layoutManager = LinearLayoutManager(this)
        rvAdapterUPC = RVRadioButton(this, alStatus, "UPC")
        rvUPC!!.adapter = rvAdapterUPC
        rvUPC!!.isNestedScrollingEnabled = false
        cvUPC!!.setOnClickListener(::onUpcToggleClick)

        // The save listener is attached in both modes. In report mode, setDigitalData hides the
        // button, so it cannot be clicked.
        findViewById<View>(R.id.btnSave).setOnClickListener{
            onSubmitClick(it)
        }

        // getData runs last, so every adapter it refreshes with notifyDataSetChanged already
        // exists.
        if (!isReport) getData()


    }

    // Click handlers for the yes/no option buttons and the expand/collapse
    // toggles for the accessory sections.
    // ─── Click handlers ───────────────────────────────────────────────────────

    private fun onYesClick(view: View) {
        // The guard turns a repeated Yes click into a no-op. The first Yes click sets the flags,
        // the activation and the "Pass" value, which saveData stores as washTestReport.
        if (!checkYes[0]) {
            checkYes[0] = true; checkNo[0] = false
            btnYes!!.isActivated = true
            btnNo!!.isActivated = false
            btnYes!!.contentDescription = "Pass"
        }
    }

    /**
     * No writes "Fail" onto btnYes, not btnNo, because btnYes's description is the single place
     * the pair's value is read.
     */
    private fun onNoClick(view: View) {
        if (!checkNo[0]) {
            checkNo[0] = true; checkYes[0] = false
            btnNo!!.isActivated = true
            btnYes!!.isActivated = false
            btnYes!!.contentDescription = "Fail"
        }
    }

    /**
     * "Wash" stored here becomes washNonWash in saveData. getData and setDigitalData match the
     * same string on restore.
     */
    private fun onYesWashClick(view: View) {
        if (!checkYesWash[0]) {
            checkYesWash[0] = true; checkNoNonWash[0] = false
            btnYesWash!!.isActivated = true
            btnNoNonWash!!.isActivated = false
            btnYesWash!!.contentDescription = "Wash"
        }
    }

    /**
     * The Non-Wash choice is also written onto btnYesWash, for the same single-source reason.
     */
    private fun onNoNonWashClick(view: View) {
        if (!checkNoNonWash[0]) {
            checkNoNonWash[0] = true; checkYesWash[0] = false
            btnNoNonWash!!.isActivated = true
            btnYesWash!!.isActivated = false
            btnYesWash!!.contentDescription = "Non-Wash"
        }
    }

    /**
     * "Actual" and "Not Actual" are the values saved as threadType and matched again on restore.
     */
    private fun onYesThreadTypeClick(view: View) {
        if (!checkYesThreadType[0]) {
            checkYesThreadType[0] = true; checkNoThreadType[0] = false
            btnYesThreadType!!.isActivated = true
            btnNoThreadType!!.isActivated = false
            btnYesThreadType!!.contentDescription = "Actual"
        }
    }

    private fun onNoThreadTypeClick(view: View) {
        if (!checkNoThreadType[0]) {
            checkNoThreadType[0] = true; checkYesThreadType[0] = false
            btnNoThreadType!!.isActivated = true
            btnYesThreadType!!.isActivated = false
            btnYesThreadType!!.contentDescription = "Not Actual"
        }
    }

    /**
     * The thread color pair uses the same Actual / Not Actual strings, saved as threadColors.
     */
    private fun onYesThreadColorClick(view: View) {
        if (!checkYesThreadColor[0]) {
            checkYesThreadColor[0] = true; checkNoThreadColor[0] = false
            btnYesThreadColor!!.isActivated = true
            btnNoThreadColor!!.isActivated = false
            btnYesThreadColor!!.contentDescription = "Actual"
        }
    }

    private fun onNoThreadColorClick(view: View) {
        if (!checkNoThreadColor[0]) {
            checkNoThreadColor[0] = true; checkYesThreadColor[0] = false
            btnNoThreadColor!!.isActivated = true
            btnYesThreadColor!!.isActivated = false
            btnYesThreadColor!!.contentDescription = "Not Actual"
        }
    }

    /**
     * "Available" and "Not Available" are the values saved as embCards.
     */
    private fun onYesEmbCardClick(view: View) {
        if (!checkYesEmbCard[0]) {
            checkYesEmbCard[0] = true; checkNoEmbCard[0] = false
            btnYesEmbCard!!.isActivated = true
            btnNoEmbCard!!.isActivated = false
            btnYesEmbCard!!.contentDescription = "Available"
        }
    }

    private fun onNoEmbCardClick(view: View) {
        if (!checkNoEmbCard[0]) {
            checkNoEmbCard[0] = true; checkYesEmbCard[0] = false
            btnNoEmbCard!!.isActivated = true
            btnYesEmbCard!!.isActivated = false
            btnYesEmbCard!!.contentDescription = "Not Available"
        }
    }

    /**
     * The trim pair's value is saved as inspections.
     */
    private fun onYesTrimClick(view: View) {
        if (!checkYesTrim[0]) {
            checkYesTrim[0] = true; checkNoTrim[0] = false
            btnYesTrim!!.isActivated = true
            btnNoTrim!!.isActivated = false
            btnYesTrim!!.contentDescription = "Available"
        }
    }

    private fun onNoTrimClick(view: View) {
        if (!checkNoTrim[0]) {
            checkNoTrim[0] = true; checkYesTrim[0] = false
            btnNoTrim!!.isActivated = true
            btnYesTrim!!.isActivated = false
            btnYesTrim!!.contentDescription = "Not Available"
        }
    }

    /**
     * The fabric pair's value is saved as trialFabric.
     */
    private fun onYesFabricClick(view: View) {
        if (!checkYesFabric[0]) {
            checkYesFabric[0] = true; checkNoFabric[0] = false
            btnYesFabric!!.isActivated = true
            btnNoFabric!!.isActivated = false
            btnYesFabric!!.contentDescription = "Actual"
        }
    }

    private fun onNoFabricClick(view: View) {
        if (!checkNoFabric[0]) {
            checkNoFabric[0] = true; checkYesFabric[0] = false
            btnNoFabric!!.isActivated = true
            btnYesFabric!!.isActivated = false
            btnYesFabric!!.contentDescription = "Not Actual"
        }
    }

    // ─── Expand / collapse helpers ────────────────────────────────────────────

    private fun onStatusMainToggle(view: View) {
        // The flag decides the direction. Collapsed means rotate the arrow to 180 degrees, expand,
        // and mark open; open means rotate back to 0, collapse, and mark closed. A row click in
        // RVRadioButton also resets this flag, so the next card tap expands again.
        if (!checkMain[0]) {
            ivStatusMain!!.animate().rotation(180f).start()
            elStatusMain!!.expand(true)
            checkMain[0] = true
        } else {
            ivStatusMain!!.animate().rotation(0f).start()
            elStatusMain!!.collapse(true)
            checkMain[0] = false
        }
    }

    /**
     * The Leather, CNC, P, I, E, H, TrialEmb and UPC toggles below repeat onStatusMainToggle with
     * their own flag, icon and layout.
     */
    private fun onLeatherToggle(view: View) {
        if (!checkLeather[0]) {
            ivLeather!!.animate().rotation(180f).start()
            elLeather!!.expand(true)
            checkLeather[0] = true
        } else {
            ivLeather!!.animate().rotation(0f).start()
            elLeather!!.collapse(true)
            checkLeather[0] = false
        }
    }

    private fun onCncToggle(view: View) {
        if (!checkCNC[0]) {
            ivCNC!!.animate().rotation(180f).start()
            elCNC!!.expand(true)
            checkCNC[0] = true
        } else {
            ivCNC!!.animate().rotation(0f).start()
            elCNC!!.collapse(true)
            checkCNC[0] = false
        }
    }

    private fun onPToggle(view: View) {
        if (!checkP[0]) {
            ivP!!.animate().rotation(180f).start()
            elP!!.expand(true)
            checkP[0] = true
        } else {
            ivP!!.animate().rotation(0f).start()
            elP!!.collapse(true)
            checkP[0] = false
        }
    }

    private fun onIToggle(view: View) {
        if (!checkI[0]) {
            ivI!!.animate().rotation(180f).start()
            elI!!.expand(true)
            checkI[0] = true
        } else {
            ivI!!.animate().rotation(0f).start()
            elI!!.collapse(true)
            checkI[0] = false
        }
    }

    private fun onEToggle(view: View) {
        if (!checkE[0]) {
            ivE!!.animate().rotation(180f).start()
            elE!!.expand(true)
            checkE[0] = true
        } else {
            ivE!!.animate().rotation(0f).start()
            elE!!.collapse(true)
            checkE[0] = false
        }
    }

    private fun onHToggle(view: View) {
        if (!checkH[0]) {
            ivH!!.animate().rotation(180f).start()
            elH!!.expand(true)
            checkH[0] = true
        } else {
            ivH!!.animate().rotation(0f).start()
            elH!!.collapse(true)
            checkH[0] = false
        }
    }

    private fun onTrialEmbToggle(view: View) {
        if (!checkTrialEmb[0]) {
            ivTrialEmb!!.animate().rotation(180f).start()
            elTrialEmb!!.expand(true)
            checkTrialEmb[0] = true
        } else {
            ivTrialEmb!!.animate().rotation(0f).start()
            elTrialEmb!!.collapse(true)
            checkTrialEmb[0] = false
        }
    }

    private fun onUpcToggleClick(view: View) {
        if(!checkUPC[0]) {
            ivUPC!!.animate().rotation(180f).start()
            elUPC!!.expand(true)
            checkUPC[0] = true
        } else {
            ivUPC!!.animate().rotation(0f).start()
            elUPC!!.collapse(true)
            checkUPC[0] = false
        }
    }

    // Checks the form fields in order, focusing the first missing one; saves when all are set.
    private fun onSubmitClick(view: View) {

        // Values are read once up front. Yes/no answers come from the Yes buttons'
        // contentDescription, and statuses are read later from the TextViews. The etIM reads have
        // no effect on validation.
        val gsm = etGSM!!.text.toString()
        val gsmActual = etGSMActual!!.text.toString()
        val gmt = etGmt!!.text.toString()
        // An empty string counts as not chosen in the checks below.
        val washStatus = btnYesWash!!.contentDescription.toString()
        val washType = etWashType!!.text.toString()
        val internalTestReport = btnYes!!.contentDescription.toString()
        val fabricType = etFabricType!!.text.toString()
        etIMM!!.text.toString()
        val placementMain = etPlacementM!!.text.toString()
        etIML!!.text.toString()
        val placementLeather = etPlacementL!!.text.toString()
        etIMC!!.text.toString()
        val placementCnc = etPlacementC!!.text.toString()
        etIMP!!.text.toString()
        val placementPo = etPlacementP!!.text.toString()
        etIMI!!.text.toString()
        val placementInterFacing = etPlacementI!!.text.toString()
        etIME!!.text.toString()
        val placementElastic = etPlacementE!!.text.toString()
        etIMH!!.text.toString()
        val placementHangTag = etPlacementH!!.text.toString()
        etIMU!!.text.toString()
        val placementUpc = etPlacementU!!.text.toString()
        val sewingNeedle = etSewingNeedle!!.text.toString()
        val threadType = btnYesThreadType!!.contentDescription.toString()
        val threadColor = btnYesThreadColor!!.contentDescription.toString()
        val embCards = btnYesEmbCard!!.contentDescription.toString()
        val trimInspection = btnYesTrim!!.contentDescription.toString()
        etTrialEmb!!.text.toString()
        val trialFabric = btnYesFabric!!.contentDescription.toString()
        val trialInSizes = etTrialInSizes!!.text.toString()

        // Each date check returns early. If two dates are unset, only the first in order
        // (document, specs, review, PP) is reported on this click.
        val tvDocDate = findViewById<View>(R.id.tvDocDate) as TextView
        if(tvDocDate.text.toString().equals("Select Document Date", ignoreCase = true)) {
            Common.showToast(context, "Select Documents Date first")
            findViewById<View>(R.id.tvDocDate).requestFocus()
            return
        }

        val tvSpecsDate = findViewById<View>(R.id.tvSpecsDate) as TextView
        if(tvSpecsDate.text.toString().equals("Select Specs Date", ignoreCase = true)) {
            Common.showToast(context, "Select Specs Date first")
            findViewById<View>(R.id.tvSpecsDate).requestFocus()
            return
        }

        val tvReviewDate = findViewById<View>(R.id.tvReviewDate) as TextView
        if(tvReviewDate.text.toString().equals("Select Review Date", ignoreCase = true)) {
            Common.showToast(context, "Select Review Date first")
            findViewById<View>(R.id.tvReviewDate).requestFocus()
            return
        }

        val tvPPDate = findViewById<View>(R.id.tvPPDate) as TextView
        if(tvPPDate.text.toString().equals("Select PP Sample Approval Date", ignoreCase = true)) {
            Common.showToast(context, "Select PP Sample Approval Date first")
            findViewById<View>(R.id.tvPPDate).requestFocus()
            return
        }

        // This is a single if/else chain, so exactly one toast and one focus change happen per
        // click: for the first empty or unselected field in chain order. saveData runs only when
        // every check passes.
        if(gsm.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter GSM Require first")
            etGSM!!.requestFocus()
        } else if(gsmActual.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter GSM Actual first")
            etGSMActual!!.requestFocus()
        } else if(gmt.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Gmt Description first")
            etGmt!!.requestFocus()
        } else if(washStatus.equals("", ignoreCase = true)) {
            // The wash choice lives on a button, so focus goes to the display field
            // etWashedNonWash instead.
            Common.showToast(context, "Please select Wash / Non-Wash first")
            etWashedNonWash!!.requestFocus()
        } else if(washType.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Wash Type first")
            etWashType!!.requestFocus()
        } else if(internalTestReport.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please select Internal Test Report first")
            btnYes!!.requestFocus()
        } else if(fabricType.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Fabric Type first")
            etFabricType!!.requestFocus()
        } else if(placementMain.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of Main Label first")
            etPlacementM!!.requestFocus()
        } else if(tvStatusMain!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of Main Label first")
            etIMM!!.requestFocus()
        } else if(placementLeather.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of Leather Patch first")
            etPlacementL!!.requestFocus()
        } else if(tvLeather!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of Leather Patch first")
            etIML!!.requestFocus()
        } else if(placementCnc.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of CNC first")
            etPlacementC!!.requestFocus()
        } else if(tvCNC!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of CNC first")
            etIMC!!.requestFocus()
        } else if(placementPo.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of P.O ID first")
            etPlacementP!!.requestFocus()
        } else if(tvP!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of P.O ID first")
            etIMP!!.requestFocus()
        } else if(placementInterFacing.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of Inter Facing first")
            etPlacementI!!.requestFocus()
        } else if(tvI!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of Inter Facing first")
            etIMI!!.requestFocus()
        } else if(placementElastic.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of Elastic (Color/Width) first")
            etPlacementE!!.requestFocus()
        } else if(tvE!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of Elastic (Color/Width) first")
            etIME!!.requestFocus()
        } else if(placementHangTag.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of Hang Tag first")
            etPlacementH!!.requestFocus()
        } else if(tvH!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of Hang Tag first")
            etIMH!!.requestFocus()
        } else if(placementUpc.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of UPC first")
            etPlacementU!!.requestFocus()
        } else if(tvUPC!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of UPC first")
            etIMU!!.requestFocus()
        } else if(sewingNeedle.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Sewing Needle first")
            etSewingNeedle!!.requestFocus()
        } else if(threadType.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please select Thread Type first")
            etThreadType!!.requestFocus()
        } else if(threadColor.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please select Thread Color first")
            etThreadColor!!.requestFocus()
        } else if(embCards.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please select Emb Cards / Report first")
            etEmbCards!!.requestFocus()
        } else if(trimInspection.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please select Trims Inspection Report first")
            etTrimInspection!!.requestFocus()
        } else if(tvTrialEmb!!.text.toString().lowercase().startsWith("select")) {
            Common.showToast(context, "Please select Embellishment first")
            etTrialEmb!!.requestFocus()
        } else if(trialFabric.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please select Fabric first")
            etTrialFabric!!.requestFocus()
        } else if(trialInSizes.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Presented Sizes first")
            etTrialInSizes!!.requestFocus()
        } else {
            // Reached only after every check above has passed.
            saveData()
        }
    }

    /**
     * Reloads the form from accessories-details.txt. Common.executeAsyncTask gets an empty first
     * lambda, a second that reads the file, and a third that receives the text and fills views,
     * flags, list selections and color rows.
     */
    private fun getData() {
        Common.executeAsyncTask(
            lifecycleScope,
            {},
            {
                Common.readAuditFile(
                    context,
                    sAuditCode,
                    "accessories-details.txt"
                )
            },
            {
                // Empty text means nothing was saved, and the form keeps what eventCall built,
                // including its blank color row.
                if (it != "") {
                    var allData: Accessories?
                    val gson = Gson()
                    // Accessories has a no-argument constructor, so keys missing from the JSON
                    // keep their "" defaults. Malformed JSON makes fromJson throw, and nothing
                    // here catches it.
                    allData = gson.fromJson(it, Accessories::class.java)
                    // Saved dates replace the placeholders, so the date checks in onSubmitClick
                    // pass without the dates being picked again.
                    findViewById<TextView>(R.id.tvDocDate).text = allData.documentDate
                    findViewById<TextView>(R.id.tvSpecsDate).text = allData.specsDate
                    findViewById<TextView>(R.id.tvReviewDate).text = allData.reviewDate
                    findViewById<TextView>(R.id.tvPPDate).text = allData.approvalDate

                    etGSM!!.setText(allData.gmtGsm);
                    etGSMActual!!.setText(allData.gsmActual);
                    etGmt!!.setText(allData.gmtDescription);
                    etWashedNonWash!!.setText(allData.washNonWash);
                    etWashType!!.setText(allData.washType);
                    // The wash pair is restored with the same strings its click handlers write.
                    // Unknown values leave both flags false.
                    if (allData.washNonWash.equals("Wash", true)) {
                        checkYesWash[0] = true;
                        checkNoNonWash[0] = false;
                        btnYesWash!!.isActivated = true;
                        btnNoNonWash!!.isActivated = false;
                        btnYesWash!!.contentDescription = "Wash";
                    } else if (allData.washNonWash.equals("Non-Wash", true)) {
                        checkNoNonWash[0] = true;
                        checkYesWash[0] = false;
                        btnNoNonWash!!.isActivated = true;
                        btnYesWash!!.isActivated = false;
                        btnYesWash!!.contentDescription = "Non-Wash";
                    }

                    if (allData.washTestReport.equals("Pass", true)) {
                        checkYes[0] = true;
                        checkNo[0] = false;
                        btnYes!!.isActivated = true;
                        btnNo!!.isActivated = false;
                        btnYes!!.contentDescription = "Pass";
                    } else if (allData.washTestReport.equals("Fail", true)) {
                        checkNo[0] = true;
                        checkYes[0] = false;
                        btnNo!!.isActivated = true;
                        btnYes!!.isActivated = false;
                        btnYes!!.contentDescription = "Fail";
                    }

                    etFabricType!!.setText(allData.fabricType);
                    // etIMM receives mainLabelImNo, which saveData took from tvStatusMain's text,
                    // so it holds a status string.
                    etIMM!!.setText(allData.mainLabelImNo);
                    etPlacementM!!.setText(allData.mainLabelPlacement);
                    // Finds the saved status among the four values, ignoring case. For example,
                    // "missing" matches index 2, sets lastSelectedPositionMain to 2 and shows
                    // "Missing". With no match the index stays -1 and the TextView keeps its
                    // layout text.
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.mainLabelImNo, true)) {
                            lastSelectedPositionMain = i
                            tvStatusMain!!.text = alStatus[i].value
                        }
                    }
                    // Rebinding makes onBindViewHolder check the radio button at the restored
                    // index.
                    rvAdapterMain?.notifyDataSetChanged();

                    // The Leather, CNC, P, I, E, H and UPC restores repeat the Main steps against
                    // their own fields and indexes.
                    etIML!!.setText(allData.leatherPatchImNo);
                    etPlacementL!!.setText(allData.leatherPatchPlacement);
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.leatherPatchImNo, true)) {
                            lastSelectedPositionLeather = i
                            tvLeather!!.text = alStatus[i].value
                        }
                    }
                    rvAdapterLeather?.notifyDataSetChanged();

                    etIMC!!.setText(allData.cncImNo);
                    etPlacementC!!.setText(allData.cncPlacement);
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.cncImNo, true)) {
                            lastSelectedPositionCNC = i
                            tvCNC!!.text = alStatus[i].value
                        }
                    }
                    rvAdapterCNC?.notifyDataSetChanged();

                    etIMP!!.setText(allData.poIdImNo);
                    etPlacementP!!.setText(allData.poIdPlacement);
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.poIdImNo, true)) {
                            lastSelectedPositionP = i
                            tvP!!.text = alStatus[i].value
                        }
                    }
                    rvAdapterP?.notifyDataSetChanged();


                    etIMI!!.setText(allData.interFacingImNo);
                    etPlacementI!!.setText(allData.interFacingPlacement);
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.interFacingImNo, true)) {
                            lastSelectedPositionI = i
                            tvI!!.text = alStatus[i].value
                        }
                    }
                    rvAdapterI?.notifyDataSetChanged();


                    etIME!!.setText(allData.elasticImNo);
                    etPlacementE!!.setText(allData.elasticPlacement);
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.elasticImNo, true)) {
                            lastSelectedPositionE = i
                            tvE!!.text = alStatus[i].value
                        }
                    }
                    rvAdapterE?.notifyDataSetChanged()


                    etIMH!!.setText(allData.hangTagImNo);
                    etPlacementH!!.setText(allData.hangTagPlacement);
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.hangTagImNo, true)) {
                            lastSelectedPositionH = i
                            tvH!!.text = alStatus[i].value
                        }
                    }
                    rvAdapterH?.notifyDataSetChanged();


                    etIMU!!.setText(allData.upcImNo);
                    etPlacementU!!.setText(allData.upcPlacement);
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.upcImNo, true)) {
                            lastSelectedPositionUPC = i
                            tvUPC!!.text = alStatus[i].value
                        }
                    }
                    rvAdapterUPC?.notifyDataSetChanged()


                    // The trim strings go into the display EditTexts. The button pairs are
                    // restored from the same strings below.
                    etSewingNeedle!!.setText(allData.sewingNeedle);
                    etThreadType!!.setText(allData.threadType);
                    etThreadColor!!.setText(allData.threadColors);
                    etEmbCards!!.setText(allData.embCards);
                    etTrialEmb!!.setText(allData.trialEmb);
                    etTrialFabric!!.setText(allData.trialFabric);
                    etTrialInSizes!!.setText(allData.trialSizes);
                    etTrimInspection!!.setText(allData.inspections);
                    // The trial value is matched against three entries. For example, "n/a" gives
                    // index 2 and the text "N/A".
                    for (i in 0..alTrialEmb.size - 1) {
                        if (alTrialEmb[i].value.equals(allData.trialEmb, true)) {
                            lastSelectedPositionTrialEmb = i
                            tvTrialEmb!!.text = alTrialEmb[i].value
                        }
                    }
                    rvAdapterTrialEmb?.notifyDataSetChanged();


                    // Thread type, thread colors, inspections, emb cards and fabric are restored
                    // in the order written, each with its own string pair. Values outside those
                    // pairs leave the buttons untouched.
                    if (allData.threadType.equals("Actual", true)) {
                        checkYesThreadType[0] = true;
                        checkNoThreadType[0] = false;
                        btnYesThreadType!!.isActivated = true;
                        btnNoThreadType!!.isActivated = false;
                        btnYesThreadType!!.contentDescription = "Actual";
                    } else if (allData.threadType.equals("Not Actual", true)) {
                        checkNoThreadType[0] = true;
                        checkYesThreadType[0] = false;
                        btnNoThreadType!!.isActivated = true;
                        btnYesThreadType!!.isActivated = false;
                        btnYesThreadType!!.contentDescription = "Not Actual";
                    }

                    if (allData.threadColors.equals("Actual", true)) {
                        checkYesThreadColor[0] = true;
                        checkNoThreadColor[0] = false;
                        btnYesThreadColor!!.isActivated = true;
                        btnNoThreadColor!!.isActivated = false;
                        btnYesThreadColor!!.contentDescription = "Actual";
                    } else if (allData.threadColors.equals("Not Actual", true)) {
                        checkNoThreadColor[0] = true;
                        checkYesThreadColor[0] = false;
                        btnNoThreadColor!!.isActivated = true;
                        btnYesThreadColor!!.isActivated = false;
                        btnYesThreadColor!!.contentDescription = "Not Actual";
                    }

                    if (allData.inspections.equals("Available", true)) {
                        checkYesTrim[0] = true;
                        checkNoTrim[0] = false;
                        btnYesTrim!!.isActivated = true;
                        btnNoTrim!!.isActivated = false;
                        btnYesTrim!!.contentDescription = "Available";
                    } else if (allData.inspections.equals("Not Available", true)) {
                        checkNoTrim[0] = true;
                        checkYesTrim[0] = false;
                        btnNoTrim!!.isActivated = true;
                        btnYesTrim!!.isActivated = false;
                        btnYesTrim!!.contentDescription = "Not Available";
                    }

                    if (allData.embCards.equals("Available", true)) {
                        checkYesEmbCard[0] = true;
                        checkNoEmbCard[0] = false;
                        btnYesEmbCard!!.isActivated = true;
                        btnNoEmbCard!!.isActivated = false;
                        btnYesEmbCard!!.contentDescription = "Available";
                    } else if (allData.embCards.equals("Not Available", true)) {
                        checkNoEmbCard[0] = true;
                        checkYesEmbCard[0] = false;
                        btnNoEmbCard!!.isActivated = true;
                        btnYesEmbCard!!.isActivated = false;
                        btnYesEmbCard!!.contentDescription = "Not Available";
                    }

                    if (allData.trialFabric.equals("Actual", true)) {
                        checkYesFabric[0] = true;
                        checkNoFabric[0] = false;
                        btnYesFabric!!.isActivated = true;
                        btnNoFabric!!.isActivated = false;
                        btnYesFabric!!.contentDescription = "Actual";
                    } else if (allData.trialFabric.equals("Not Actual", true)) {
                        checkNoFabric[0] = true;
                        checkYesFabric[0] = false;
                        btnNoFabric!!.isActivated = true;
                        btnYesFabric!!.isActivated = false;
                        btnYesFabric!!.contentDescription = "Not Actual";
                    }

                    // A saved file must contain a Checklist array. If it does not, this is null
                    // and the !! on the loop throws.
                    val alChecklist = allData.checklist;
                    for (list in alChecklist!!) {
                        val id = list.id;
                        val body_color = list.bodyColor;
                        val panels = list.panels;
                        val ribs = list.ribs;
                        val twillTape = list.twillTape;
                        val drawCord = list.drawCord;
                        val zipper = list.zipper;
                        val embellishment = list.embellishment;
                        val others = list.others;

                        // Rows here are editable, unlike setDigitalData's. They get the same
                        // listeners addColor attaches, but not the focus move or the six-row
                        // check.
                        val llColors: LinearLayout = findViewById(R.id.llColors);
                        val inflater: LayoutInflater =
                            getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val listView = inflater.inflate(R.layout.pp_color_model, null)
                                as LinearLayout

                        // Each row gets its own fresh flag arrays. The click lambdas capture them,
                        // so rows never share selection state.
                        var checkYesP = booleanArrayOf(false);
                        var checkNoP = booleanArrayOf(false);
                        var checkYesR = booleanArrayOf(false);
                        var checkNoR = booleanArrayOf(false);
                        var checkYesT = booleanArrayOf(false);
                        var checkNoT = booleanArrayOf(false);
                        var checkYesD = booleanArrayOf(false);
                        var checkNoD = booleanArrayOf(false);
                        var checkYesZ = booleanArrayOf(false);
                        var checkNoZ = booleanArrayOf(false);
                        var checkYesE = booleanArrayOf(false);
                        var checkNoE = booleanArrayOf(false);
                        var checkYesO = booleanArrayOf(false);
                        var checkNoO = booleanArrayOf(false);


                        val etBodyColor = listView.findViewById<EditText>(R.id.etBodyColor)
                        val btnYesP = listView.findViewById<Button>(R.id.btnYesP)
                        val btnNoP = listView.findViewById<Button>(R.id.btnNoP)
                        val btnYesR = listView.findViewById<Button>(R.id.btnYesR)
                        val btnNoR = listView.findViewById<Button>(R.id.btnNoR)
                        val btnYesT = listView.findViewById<Button>(R.id.btnYesT)
                        val btnNoT = listView.findViewById<Button>(R.id.btnNoT)
                        val btnYesD = listView.findViewById<Button>(R.id.btnYesD)
                        val btnNoD = listView.findViewById<Button>(R.id.btnNoD)
                        val btnYesZ = listView.findViewById<Button>(R.id.btnYesZ)
                        val btnNoZ = listView.findViewById<Button>(R.id.btnNoZ)
                        val btnYesE = listView.findViewById<Button>(R.id.btnYesE)
                        val btnNoE = listView.findViewById<Button>(R.id.btnNoE)
                        val btnYesO = listView.findViewById<Button>(R.id.btnYesO)
                        val btnNoO = listView.findViewById<Button>(R.id.btnNoO)


                        // The body color is set as editable text. saveData later reads it back
                        // from etBodyColor.
                        etBodyColor.setText(body_color);
                        // Only "Y" and "N", ignoring case, are recognized. For example, "y"
                        // activates Yes and writes "Y". Any other stored value leaves the row's
                        // Yes description as laid out.
                        if (panels.equals("Y", true)) {
                            checkYesP[0] = true;
                            checkNoP[0] = false;
                            btnYesP.isActivated = true;
                            btnNoP.isActivated = false;
                            btnYesP.contentDescription = "Y";
                        } else if (panels.equals("N", true)) {
                            checkNoP[0] = true;
                            checkYesP[0] = false;
                            btnNoP.isActivated = true;
                            btnYesP.isActivated = false;
                            btnYesP.contentDescription = "N";
                        }

                        if (ribs.equals("Y", true)) {
                            checkYesR[0] = true;
                            checkNoR[0] = false;
                            btnYesR.isActivated = true;
                            btnNoR.isActivated = false;
                            btnYesR.contentDescription = "Y";
                        } else if (ribs.equals("N", true)) {
                            checkNoR[0] = true;
                            checkYesR[0] = false;
                            btnNoR.isActivated = true;
                            btnYesR.isActivated = false;
                            btnYesR.contentDescription = "N";
                        }

                        if (twillTape.equals("Y", true)) {
                            checkYesT[0] = true;
                            checkNoT[0] = false;
                            btnYesT.isActivated = true;
                            btnNoT.isActivated = false;
                            btnYesT.contentDescription = "Y";
                        } else if (twillTape.equals("N", true)) {
                            checkNoT[0] = true;
                            checkYesT[0] = false;
                            btnNoT.isActivated = true;
                            btnYesT.isActivated = false;
                            btnYesT.contentDescription = "N";
                        }

                        if (drawCord.equals("Y", true)) {
                            checkYesD[0] = true;
                            checkNoD[0] = false;
                            btnYesD.isActivated = true;
                            btnNoD.isActivated = false;
                            btnYesD.contentDescription = "Y";
                        } else if (drawCord.equals("N", true)) {
                            checkNoD[0] = true;
                            checkYesD[0] = false;
                            btnNoD.isActivated = true;
                            btnYesD.isActivated = false;
                            btnYesD.contentDescription = "N";
                        }

                        if (zipper.equals("Y", true)) {
                            checkYesZ[0] = true;
                            checkNoZ[0] = false;
                            btnYesZ.isActivated = true;
                            btnNoZ.isActivated = false;
                            btnYesZ.contentDescription = "Y";
                        } else if (zipper.equals("N", true)) {
                            checkNoZ[0] = true;
                            checkYesZ[0] = false;
                            btnNoZ.isActivated = true;
                            btnYesZ.isActivated = false;
                            btnYesZ.contentDescription = "N";
                        }

                        if (embellishment.equals("Y", true)) {
                            checkYesE[0] = true;
                            checkNoE[0] = false;
                            btnYesE.isActivated = true;
                            btnNoE.isActivated = false;
                            btnYesE.contentDescription = "Y";
                        } else if (embellishment.equals("N", true)) {
                            checkNoE[0] = true;
                            checkYesE[0] = false;
                            btnNoE.isActivated = true;
                            btnYesE.isActivated = false;
                            btnYesE.contentDescription = "N";
                        }

                        if (others.equals("Y", true)) {
                            checkYesO[0] = true;
                            checkNoO[0] = false;
                            btnYesO.isActivated = true;
                            btnNoO.isActivated = false;
                            btnYesO.contentDescription = "Y";
                        } else if (others.equals("N", true)) {
                            checkNoO[0] = true;
                            checkYesO[0] = false;
                            btnNoO.isActivated = true;
                            btnYesO.isActivated = false;
                            btnYesO.contentDescription = "N";
                        }


                        // These listeners match the ones in addColor. The Yes button writes "Y"
                        // and the No button writes "N", both onto the Yes button that saveData
                        // reads.
                        btnYesP.setOnClickListener {
                            if (!checkYesP[0]) {
                                checkYesP[0] = true;
                                checkNoP[0] = false;
                                btnYesP.isActivated = true;
                                btnNoP.isActivated = false;
                                btnYesP.contentDescription = "Y";
                            }

                        }
                        btnNoP.setOnClickListener {
                            if (!checkNoP[0]) {
                                checkNoP[0] = true;
                                checkYesP[0] = false;
                                btnNoP.isActivated = true;
                                btnYesP.isActivated = false;
                                btnYesP.contentDescription = "N";
                            }

                        }
                        btnYesR.setOnClickListener {
                            if (!checkYesR[0]) {
                                checkYesR[0] = true;
                                checkNoR[0] = false;
                                btnYesR.isActivated = true;
                                btnNoR.isActivated = false;
                                btnYesR.contentDescription = "Y";
                            }

                        }
                        btnNoR.setOnClickListener {
                            if (!checkNoR[0]) {
                                checkNoR[0] = true;
                                checkYesR[0] = false;
                                btnNoR.isActivated = true;
                                btnYesR.isActivated = false;
                                btnYesR.contentDescription = "N";
                            }

                        }
                        btnYesT.setOnClickListener {
                            if (!checkYesT[0]) {
                                checkYesT[0] = true;
                                checkNoT[0] = false;
                                btnYesT.isActivated = true;
                                btnNoT.isActivated = false;
                                btnYesT.contentDescription = "Y";
                            }

                        }
                        btnNoT.setOnClickListener {
                            if (!checkNoT[0]) {
                                checkNoT[0] = true;
                                checkYesT[0] = false;
                                btnNoT.isActivated = true;
                                btnYesT.isActivated = false;
                                btnYesT.contentDescription = "N";
                            }

                        }
                        btnYesD.setOnClickListener {
                            if (!checkYesD[0]) {
                                checkYesD[0] = true;
                                checkNoD[0] = false;
                                btnYesD.isActivated = true;
                                btnNoD.isActivated = false;
                                btnYesD.contentDescription = "Y";
                            }

                        }
                        btnNoD.setOnClickListener {
                            if (!checkNoD[0]) {
                                checkNoD[0] = true;
                                checkYesD[0] = false;
                                btnNoD.isActivated = true;
                                btnYesD.isActivated = false;
                                btnYesD.contentDescription = "N";
                            }

                        }
                        btnYesZ.setOnClickListener {
                            if (!checkYesZ[0]) {
                                checkYesZ[0] = true;
                                checkNoZ[0] = false;
                                btnYesZ.isActivated = true;
                                btnNoZ.isActivated = false;
                                btnYesZ.contentDescription = "Y";
                            }

                        }
                        btnNoZ.setOnClickListener {
                            if (!checkNoZ[0]) {
                                checkNoZ[0] = true;
                                checkYesZ[0] = false;
                                btnNoZ.isActivated = true;
                                btnYesZ.isActivated = false;
                                btnYesZ.contentDescription = "N";
                            }

                        }
                        btnYesE.setOnClickListener {
                            if (!checkYesE[0]) {
                                checkYesE[0] = true;
                                checkNoE[0] = false;
                                btnYesE.isActivated = true;
                                btnNoE.isActivated = false;
                                btnYesE.contentDescription = "Y";
                            }

                        }
                        btnNoE.setOnClickListener {
                            if (!checkNoE[0]) {
                                checkNoE[0] = true;
                                checkYesE[0] = false;
                                btnNoE.isActivated = true;
                                btnYesE.isActivated = false;
                                btnYesE.contentDescription = "N";
                            }

                        }

                        btnYesO.setOnClickListener {
                            if (!checkYesO[0]) {
                                checkYesO[0] = true;
                                checkNoO[0] = false;
                                btnYesO.isActivated = true;
                                btnNoO.isActivated = false;
                                btnYesO.contentDescription = "Y";
                            }

                        }
                        btnNoO.setOnClickListener {
                            if (!checkNoO[0]) {
                                checkNoO[0] = true;
                                checkYesO[0] = false;
                                btnNoO.isActivated = true;
                                btnYesO.isActivated = false;
                                btnYesO.contentDescription = "N";
                            }

                        }
                        // Restored rows are appended in file order. eventCall adds no blank row
                        // when the file exists, so normally these are the only rows.
                        llColors.addView(listView)
                    }


                }
            })
    }

    /**
     * Builds an Accessories object from the current views, writes it as JSON to
     * accessories-details.txt, and on an OK status shows a toast and finishes the activity.
     */
    private fun saveData() {
        Common.executeAsyncTask(lifecycleScope, {}, {

            val data = Accessories()
            // Every step of the login chain is asserted non-null with !!, so missing login data
            // throws instead of saving.
            data.user = Common.getLoginData(context).data!!.loginData!!.user!!.id
            data.dateTime = Common.getDateTime()
            data.auditCode = sAuditCode

            // The dates are stored exactly as displayed, in the picker's year-month-day form, or
            // as a restored string.
            data.documentDate = findViewById<TextView>(R.id.tvDocDate).text.toString()
            data.specsDate = findViewById<TextView>(R.id.tvSpecsDate).text.toString()
            data.reviewDate = findViewById<TextView>(R.id.tvReviewDate).text.toString()
            data.approvalDate = findViewById<TextView>(R.id.tvPPDate).text.toString()
            data.gmtGsm = etGSM!!.text.toString()
            data.gsmActual = etGSMActual!!.text.toString()
            data.gmtDescription = etGmt!!.text.toString()
            // Button-pair answers come from the Yes buttons' contentDescription, so an unchosen
            // pair saves whatever description the layout gave.
            data.washNonWash = btnYesWash!!.contentDescription.toString()
            data.washType = etWashType!!.text.toString()
            data.washTestReport = btnYes!!.contentDescription.toString()
            data.fabricType = etFabricType!!.text.toString()
            // Each ImNo field gets the status TextView's text, such as "As per required", rather
            // than the etIM text.
            data.mainLabelImNo = tvStatusMain!!.text.toString()
            data.mainLabelPlacement = etPlacementM!!.text.toString()
            data.leatherPatchImNo = tvLeather!!.text.toString()
            data.leatherPatchPlacement = etPlacementL!!.text.toString()
            data.cncImNo = tvCNC!!.text.toString()
            data.cncPlacement = etPlacementC!!.text.toString()
            data.poIdImNo = tvP!!.text.toString()
            data.poIdPlacement = etPlacementP!!.text.toString()
            data.interFacingImNo = tvI!!.text.toString()
            data.interFacingPlacement = etPlacementI!!.text.toString()
            data.elasticImNo = tvE!!.text.toString()
            data.elasticPlacement = etPlacementE!!.text.toString()
            data.hangTagImNo = tvH!!.text.toString()
            data.hangTagPlacement = etPlacementH!!.text.toString()
            data.upcImNo = tvUPC!!.text.toString()
            data.upcPlacement = etPlacementU!!.text.toString()
            data.sewingNeedle = etSewingNeedle!!.text.toString()
            data.threadType = btnYesThreadType!!.contentDescription.toString()
            data.threadColors = btnYesThreadColor!!.contentDescription.toString()
            data.embCards = btnYesEmbCard!!.contentDescription.toString()
            data.inspections = btnYesTrim!!.contentDescription.toString()
            data.trialEmb = tvTrialEmb!!.text.toString()
            data.trialFabric = btnYesFabric!!.contentDescription.toString()
            data.trialSizes = etTrialInSizes!!.text.toString()

            // The checklist is rebuilt from scratch on every save, so removed or reordered rows
            // are never left over from an earlier file.
            data.checklist = ArrayList()
            val llColors = findViewById<LinearLayout>(R.id.llColors)
            val colorCount = llColors.childCount

            // Ids follow the row's position. For example, the third row gets "3", whatever id it
            // had in the file.
            for (i in 0 until colorCount) {
                val checklist = AccessoriesChecklist()
                val view = llColors.getChildAt(i)
                val llColor = view as LinearLayout
                val btnYesP = llColor.findViewById<Button>(R.id.btnYesP)
                val btnYesR = llColor.findViewById<Button>(R.id.btnYesR)
                val btnYesT = llColor.findViewById<Button>(R.id.btnYesT)
                val btnYesD = llColor.findViewById<Button>(R.id.btnYesD)
                val btnYesZ = llColor.findViewById<Button>(R.id.btnYesZ)
                val btnYesE = llColor.findViewById<Button>(R.id.btnYesE)
                val btnYesO = llColor.findViewById<Button>(R.id.btnYesO)
                // This local reads the row's etBodyColor, and its name hides the etWashType field
                // only inside this loop.
                val etWashType = llColor.findViewById<EditText>(R.id.etBodyColor)
                checklist.id = (i + 1).toString()
                checklist.bodyColor = etWashType.text.toString()
                // Each answer is the row's Yes button description, "Y" or "N", as set by the row
                // listeners.
                checklist.panels = btnYesP.contentDescription.toString()
                checklist.ribs = btnYesR.contentDescription.toString()
                checklist.twillTape = btnYesT.contentDescription.toString()
                checklist.drawCord = btnYesD.contentDescription.toString()
                checklist.zipper = btnYesZ.contentDescription.toString()
                checklist.embellishment = btnYesE.contentDescription.toString()
                checklist.others = btnYesO.contentDescription.toString()
                data.checklist!!.add(checklist)
            }


            // Gson uses the SerializedName keys, so the file can be read back by getData's
            // fromJson.
            val dataToWrite = Gson().toJson(data)
            // writeAuditFile returns a success flag that picks the status below.
            val success = Common.writeAuditFile(
                context,
                dataToWrite,
                sAuditCode,
                "accessories-details.txt",
                true,
                true,
                true
            )
            // The status is built from an "OK" or "ERROR" code. Only the code is checked in the
            // handler that follows.
            return@executeAsyncTask if (success) {
                Common.status("OK", getString(R.string.dataSavedSuccessfully))
            } else Common.status("ERROR", getString(R.string.dataSavedSuccessfully))
        }, {
            // On OK, the toast shows the message and the activity closes. On any other status,
            // nothing visible happens and the form stays open.
            val status = Common.getStatus(it)
            if (status.status.equals("OK", ignoreCase = true)) {
                Common.showToast(context, status.message!!)
                finish()
            }

        })

    }

    /**
     * Appends one editable color row with seven yes/no pairs. Each pair has its own flags and
     * writes "Y" or "N" onto its Yes button, where saveData reads the answer.
     */
    private fun addColor() {
        val llColors = findViewById<LinearLayout>(R.id.llColors)
        // Six rows is the cap. A seventh click shows a toast and adds nothing.
        if (llColors.childCount == 6) {
            Common.showToast(context, "You can only Add Six Colors")
            return
        }

        val linearLayoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val qualitiesLL =
            (linearLayoutInflater.inflate(R.layout.pp_color_model, null) as LinearLayout)
        // These arrays are new on every call and are captured by the listeners below, so each row
        // keeps separate state.
        val checkYesP = booleanArrayOf(false)
        val checkNoP = booleanArrayOf(false)
        val checkYesR = booleanArrayOf(false)
        val checkNoR = booleanArrayOf(false)
        val checkYesT = booleanArrayOf(false)
        val checkNoT = booleanArrayOf(false)
        val checkYesD = booleanArrayOf(false)
        val checkNoD = booleanArrayOf(false)
        val checkYesZ = booleanArrayOf(false)
        val checkNoZ = booleanArrayOf(false)
        val checkYesE = booleanArrayOf(false)
        val checkNoE = booleanArrayOf(false)
        val checkYesO = booleanArrayOf(false)
        val checkNoO = booleanArrayOf(false)


        val btnYesP = qualitiesLL.findViewById<Button>(R.id.btnYesP)
        val btnNoP = qualitiesLL.findViewById<Button>(R.id.btnNoP)

        val btnYesR = qualitiesLL.findViewById<Button>(R.id.btnYesR)
        val btnNoR = qualitiesLL.findViewById<Button>(R.id.btnNoR)

        val btnYesT = qualitiesLL.findViewById<Button>(R.id.btnYesT)
        val btnNoT = qualitiesLL.findViewById<Button>(R.id.btnNoT)

        val btnYesD = qualitiesLL.findViewById<Button>(R.id.btnYesD)
        val btnNoD = qualitiesLL.findViewById<Button>(R.id.btnNoD)

        val btnYesZ = qualitiesLL.findViewById<Button>(R.id.btnYesZ)
        val btnNoZ = qualitiesLL.findViewById<Button>(R.id.btnNoZ)

        val btnYesE = qualitiesLL.findViewById<Button>(R.id.btnYesE)
        val btnNoE = qualitiesLL.findViewById<Button>(R.id.btnNoE)

        val btnYesO = qualitiesLL.findViewById<Button>(R.id.btnYesO)
        val btnNoO = qualitiesLL.findViewById<Button>(R.id.btnNoO)

        // Only user-triggered rows take focus, and the flag is cleared so later calls, such as the
        // startup row, do not.
        if (isAddColorClick) {
            qualitiesLL.findViewById<View>(R.id.llOthers).requestFocus()
            isAddColorClick = false
        }

        // Each pair's No handler also writes to the Yes button's description. A pair never clicked
        // keeps the layout's description, which saveData stores as is.
        btnYesP.setOnClickListener {
            if (!checkYesP[0]) {
                checkYesP[0] = true
                checkNoP[0] = false
                btnYesP.isActivated = true
                btnNoP.isActivated = false
                btnYesP.contentDescription = "Y"
            }
        }
        btnNoP.setOnClickListener {
            if (!checkNoP[0]) {
                checkNoP[0] = true
                checkYesP[0] = false
                btnNoP.isActivated = true
                btnYesP.isActivated = false
                btnYesP.contentDescription = "N"
            }
        }

        btnYesR.setOnClickListener {
            if (!checkYesR[0]) {
                checkYesR[0] = true
                checkNoR[0] = false
                btnYesR.isActivated = true
                btnNoR.isActivated = false
                btnYesR.contentDescription = "Y"
            }
        }
        btnNoR.setOnClickListener {
            if (!checkNoR[0]) {
                checkNoR[0] = true
                checkYesR[0] = false
                btnNoR.isActivated = true
                btnYesR.isActivated = false
                btnYesR.contentDescription = "N"
            }
        }

        btnYesT.setOnClickListener {
            if (!checkYesT[0]) {
                checkYesT[0] = true
                checkNoT[0] = false
                btnYesT.isActivated = true
                btnNoT.isActivated = false
                btnYesT.contentDescription = "Y"
            }
        }
        btnNoT.setOnClickListener {
            if (!checkNoT[0]) {
                checkNoT[0] = true
                checkYesT[0] = false
                btnNoT.isActivated = true
                btnYesT.isActivated = false
                btnYesT.contentDescription = "N"
            }
        }

        btnYesD.setOnClickListener {
            if (!checkYesD[0]) {
                checkYesD[0] = true
                checkNoD[0] = false
                btnYesD.isActivated = true
                btnNoD.isActivated = false
                btnYesD.contentDescription = "Y"
            }
        }
        btnNoD.setOnClickListener {
            if (!checkNoD[0]) {
                checkNoD[0] = true
                checkYesD[0] = false
                btnNoD.isActivated = true
                btnYesD.isActivated = false
                btnYesD.contentDescription = "N"
            }
        }

        btnYesZ.setOnClickListener {
            if (!checkYesZ[0]) {
                checkYesZ[0] = true
                checkNoZ[0] = false
                btnYesZ.isActivated = true
                btnNoZ.isActivated = false
                btnYesZ.contentDescription = "Y"
            }
        }
        btnNoZ.setOnClickListener {
            if (!checkNoZ[0]) {
                checkNoZ[0] = true
                checkYesZ[0] = false
                btnNoZ.isActivated = true
                btnYesZ.isActivated = false
                btnYesZ.contentDescription = "N"
            }
        }

        btnYesE.setOnClickListener {
            if (!checkYesE[0]) {
                checkYesE[0] = true
                checkNoE[0] = false
                btnYesE.isActivated = true
                btnNoE.isActivated = false
                btnYesE.contentDescription = "Y"
            }
        }
        btnNoE.setOnClickListener {
            if (!checkNoE[0]) {
                checkNoE[0] = true
                checkYesE[0] = false
                btnNoE.isActivated = true
                btnYesE.isActivated = false
                btnYesE.contentDescription = "N"
            }
        }

        btnYesO.setOnClickListener {
            if (!checkYesO[0]) {
                checkYesO[0] = true
                checkNoO[0] = false
                btnYesO.isActivated = true
                btnNoO.isActivated = false
                btnYesO.contentDescription = "Y"
            }
        }
        btnNoO.setOnClickListener {
            if (!checkNoO[0]) {
                checkNoO[0] = true
                checkYesO[0] = false
                btnNoO.isActivated = true
                btnYesO.isActivated = false
                btnYesO.contentDescription = "N"
            }
        }

        // The row goes to the end of llColors, which fixes its id as its position plus one at save
        // time.
        llColors.addView(qualitiesLL)

    }

    /**
     * Binds every view field by id and sets the header text. It must run before eventCall, which
     * dereferences these fields with !!.
     */
    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text = getString(R.string.inspectionCode) + " " + sAuditCode

        // The Report extra's mere presence switches to report mode here, regardless of the boolean
        // it carries.
        if (intent.hasExtra("Report")) {
            isReport = true
        }

        if (isReport) {
            // Report mode hides the add-color row so no new color rows can be started.
            findViewById<View>(R.id.llAddColor).visibility = View.GONE
        }

        btnNoNonWash = findViewById(R.id.btnNoNonWash)
        btnYesWash = findViewById(R.id.btnYesWash)
        btnSave = findViewById(R.id.btnSave)

        // These fields belong to BaseActivity and are assigned here with this screen's views.
        toolbar = findViewById(R.id.toolbar)
        tvDateToolbar = findViewById(R.id.tvDate)
        tvTitleToolbar = findViewById(R.id.tvTitle)
        llBack = findViewById(R.id.llBack)
        ivEmail = findViewById(R.id.ivEmail)
        ivAdd = findViewById(R.id.ivAdd)
        ivReports = findViewById(R.id.ivReports)

        // This is where the lateinit buttons get their values. eventCall attaches listeners to
        // them right after.
        btnYesThreadType = findViewById(R.id.btnYesThreadType)
        btnNoThreadType = findViewById(R.id.btnNoThreadType)
        btnYesThreadColor = findViewById(R.id.btnYesThreadColor)
        btnNoThreadColor = findViewById(R.id.btnNoThreadColor)
        btnYesEmbCard = findViewById(R.id.btnYesEmbCard)
        btnNoEmbCard = findViewById(R.id.btnNoEmbCard)
        btnYesFabric = findViewById(R.id.btnYesFabric)
        btnNoFabric = findViewById(R.id.btnNoFabric)
        btnYesTrim = findViewById(R.id.btnYesTrim)
        btnNoTrim = findViewById(R.id.btnNoTrim)

        // Each section's five views are bound together. The toggles and RVRadioButton assume all
        // five are present.
        cvStatusMain = findViewById(R.id.cvStatusMain)
        tvStatusMain = findViewById(R.id.tvStatusMain)
        ivStatusMain = findViewById(R.id.ivStatusMain)
        elStatusMain = findViewById(R.id.elStatusMain)
        rvStatusMain = findViewById(R.id.rvStatusMain)

        cvLeather = findViewById(R.id.cvLeather)
        tvLeather = findViewById(R.id.tvLeather)
        ivLeather = findViewById(R.id.ivLeather)
        elLeather = findViewById(R.id.elLeather)
        rvLeather = findViewById(R.id.rvLeather)

        cvCNC = findViewById(R.id.cvCNC)
        tvCNC = findViewById(R.id.tvCNC)
        ivCNC = findViewById(R.id.ivCNC)
        elCNC = findViewById(R.id.elCNC)
        rvCNC = findViewById(R.id.rvCNC)

        cvP = findViewById(R.id.cvP)
        tvP = findViewById(R.id.tvP)
        ivP = findViewById(R.id.ivP)
        elP = findViewById(R.id.elP)
        rvP = findViewById(R.id.rvP)

        cvI = findViewById(R.id.cvI)
        tvI = findViewById(R.id.tvI)
        ivI = findViewById(R.id.ivI)
        elI = findViewById(R.id.elI)
        rvI = findViewById(R.id.rvI)

        cvE = findViewById(R.id.cvE)
        tvE = findViewById(R.id.tvE)
        ivE = findViewById(R.id.ivE)
        elE = findViewById(R.id.elE)
        rvE = findViewById(R.id.rvE)

        cvH = findViewById(R.id.cvH)
        tvH = findViewById(R.id.tvH)
        ivH = findViewById(R.id.ivH)
        elH = findViewById(R.id.elH)
        rvH = findViewById(R.id.rvH)

        cvUPC = findViewById(R.id.cvUPC)
        tvUPC = findViewById(R.id.tvUPC)
        ivUPC = findViewById(R.id.ivUPC)
        elUPC = findViewById(R.id.elUPC)
        rvUPC = findViewById(R.id.rvUPC)

        cvTrialEmb = findViewById(R.id.cvTrialEmb)
        tvTrialEmb = findViewById(R.id.tvTrialEmb)
        ivTrialEmb = findViewById(R.id.ivTrialEmb)
        elTrialEmb = findViewById(R.id.elTrialEmb)
        rvTrialEmb = findViewById(R.id.rvTrialEmb)

        // The text fields bound last are read by onSubmitClick, saveData, getData and
        // setDigitalData.
        etGSM = findViewById(R.id.etGSM)
        etGSMActual = findViewById(R.id.etGSMActual)
        etGmt = findViewById(R.id.etGmt)
        etWashedNonWash = findViewById(R.id.etWashedNonWash)
        etWashType = findViewById(R.id.etWashType)
        etFabricType = findViewById(R.id.etFabricType)
        etIMM = findViewById(R.id.etIMM)
        etPlacementM = findViewById(R.id.etPlacementM)
        etIML = findViewById(R.id.etIML)
        etPlacementL = findViewById(R.id.etPlacementL)
        etIMC = findViewById(R.id.etIMC)
        etPlacementC = findViewById(R.id.etPlacementC)
        etIMP = findViewById(R.id.etIMP)
        etPlacementP = findViewById(R.id.etPlacementP)
        etIMI = findViewById(R.id.etIMI)
        etPlacementI = findViewById(R.id.etPlacementI)
        etIME = findViewById(R.id.etIME)
        etPlacementE = findViewById(R.id.etPlacementE)
        etIMH = findViewById(R.id.etIMH)
        etPlacementH = findViewById(R.id.etPlacementH)
        etIMU = findViewById(R.id.etIMU)
        etPlacementU = findViewById(R.id.etPlacementU)
        etSewingNeedle = findViewById(R.id.etSewingNeedle)
        etThreadType = findViewById(R.id.etThreadType)
        etThreadColor = findViewById(R.id.etThreadColor)
        etEmbCards = findViewById(R.id.etEmbCards)
        etTrimInspection = findViewById(R.id.etTrimInspection)
        etTrialEmb = findViewById(R.id.etTrialEmb)
        etTrialFabric = findViewById(R.id.etTrialFabric)
        etTrialInSizes = findViewById(R.id.etTrialInSizes)
    }

    // Yes/No click handlers used by addColor: each activates one button of the pair
    // and deactivates the other, keeping the shared yes/no flags in sync.
    companion object {

        /**
         * Sets Yes on a pair that shares its two flag arrays with the caller. Nothing changes if
         * Yes is already set, and otherwise button gets the description "Y".
         */
        private fun yesClickT(checkYesT: BooleanArray, checkNoT: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkYesT[0]) {
                checkYesT[0] = true
                checkNoT[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                button.contentDescription = "Y"
            }
        }

        /**
         * Writes "N" onto otherButton, not button. A caller must pass the pair's Yes button as
         * otherButton for saveData to find the answer there.
         */
        private fun noClickT(checkNoT: BooleanArray, checkYesT: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkNoT[0]) {
                checkNoT[0] = true
                checkYesT[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                otherButton.contentDescription = "N"
            }
        }

        /**
         * The D, Z, E and O helpers below repeat the T pair logic with their own parameter names.
         */
        private fun yesClickD(checkYesD: BooleanArray, checkNoD: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkYesD[0]) {
                checkYesD[0] = true
                checkNoD[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                button.contentDescription = "Y"
            }
        }

        private fun noClickD(checkNoD: BooleanArray, checkYesD: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkNoD[0]) {
                checkNoD[0] = true
                checkYesD[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                otherButton.contentDescription = "N"
            }
        }

        private fun yesClickZ(checkYesZ: BooleanArray, checkNoZ: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkYesZ[0]) {
                checkYesZ[0] = true
                checkNoZ[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                button.contentDescription = "Y"
            }
        }

        private fun noClickZ(checkNoZ: BooleanArray, checkYesZ: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkNoZ[0]) {
                checkNoZ[0] = true
                checkYesZ[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                otherButton.contentDescription = "N"
            }
        }

        private fun yesClickE(checkYesE: BooleanArray, checkNoE: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkYesE[0]) {
                checkYesE[0] = true
                checkNoE[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                button.contentDescription = "Y"
            }
        }

        private fun noClickE(checkNoE: BooleanArray, checkYesE: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkNoE[0]) {
                checkNoE[0] = true
                checkYesE[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                otherButton.contentDescription = "N"
            }
        }

        private fun yesClickO(checkYesO: BooleanArray, checkNoO: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkYesO[0]) {
                checkYesO[0] = true
                checkNoO[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                button.contentDescription = "Y"
            }
        }

        private fun noClickO(checkNoO: BooleanArray, checkYesO: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkNoO[0]) {
                checkNoO[0] = true
                checkYesO[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                otherButton.contentDescription = "N"
            }
        }
    }

    /**
     * An inner adapter, so it can read and write the activity's lastSelectedPosition fields, flags
     * and section views directly. The check key chooses which section a given instance drives. A
     * key not listed in its when blocks binds rows unchecked and ignores clicks.
     */
    inner class RVRadioButton(
        private val context: Context,
        private val aData: ArrayList<KeyValue>,
        var check: String
    ) : RecyclerView.Adapter<RVRadioButton.ViewHolder>() {

        /**
         * The holder copies the adapter's context, data and key. onClick indexes aData with the
         * clicked position.
         */
        inner class ViewHolder(view: View, var context: Context, var aData: ArrayList<KeyValue>, var check: String) :
            RecyclerView.ViewHolder(view), View.OnClickListener {

            var tvTitle: TextView = view.findViewById(R.id.tvTitle)
            var rbCheck: RadioButton = view.findViewById(R.id.rbCheck)

            init {
                // Both the row and its radio button route to the same onClick, so tapping either
                // selects the row.
                view.setOnClickListener(this)
                rbCheck.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                val adapterPos = adapterPosition
                when (check) {

                    "Main" -> {
                        // Order of steps: store the position, rebind so only that row is checked,
                        // collapse the section, clear its expanded flag so the next card tap
                        // expands again, then copy the value into the TextView. For example,
                        // tapping row 1 shows "Not as per required".
                        lastSelectedPositionMain = adapterPos
                        notifyDataSetChanged()
                        ivStatusMain!!.animate().rotation(0F).start()
                        elStatusMain!!.collapse()
                        checkMain[0] = false
                        tvStatusMain!!.text = aData[lastSelectedPositionMain].value
                    }

                    "Leather" -> {
                        lastSelectedPositionLeather = adapterPos
                        notifyDataSetChanged()
                        ivLeather!!.animate().rotation(0F).start()
                        elLeather!!.collapse()
                        checkLeather[0] = false
                        tvLeather!!.text = aData[lastSelectedPositionLeather].value
                    }
                    "CNC" -> {
                        lastSelectedPositionCNC = adapterPos
                        notifyDataSetChanged()
                        ivCNC!!.animate().rotation(0F).start()
                        elCNC!!.collapse()
                        checkCNC[0] = false
                        tvCNC!!.text = aData[lastSelectedPositionCNC].value
                    }

                    "P" -> {
                        lastSelectedPositionP = adapterPos
                        notifyDataSetChanged()
                        ivP!!.animate().rotation(0F).start()
                        elP!!.collapse()
                        checkP[0] = false
                        tvP!!.text = aData[lastSelectedPositionP].value
                    }

                    "I" -> {
                        lastSelectedPositionI = adapterPos
                        notifyDataSetChanged()
                        ivI!!.animate().rotation(0F).start()
                        elI!!.collapse()
                        checkI[0] = false
                        tvI!!.text = aData[lastSelectedPositionI].value
                    }

                    "E" -> {
                        lastSelectedPositionE = adapterPos
                        notifyDataSetChanged()
                        ivE!!.animate().rotation(0F).start()
                        elE!!.collapse()
                        checkE[0] = false
                        tvE!!.text = aData[lastSelectedPositionE].value
                    }

                    "H" -> {
                        lastSelectedPositionH = adapterPos
                        notifyDataSetChanged()
                        ivH!!.animate().rotation(0F).start()
                        elH!!.collapse()
                        checkH[0] = false
                        tvH!!.text = aData[lastSelectedPositionH].value
                    }

                    "UPC" -> {
                        lastSelectedPositionUPC = adapterPos
                        notifyDataSetChanged()
                        ivUPC!!.animate().rotation(0F).start()
                        elUPC!!.collapse()
                        checkUPC[0] = false
                        tvUPC!!.text = aData[lastSelectedPositionUPC].value
                    }

                    "TrialEmb" -> {
                        lastSelectedPositionTrialEmb = adapterPos
                        notifyDataSetChanged()
                        ivTrialEmb!!.animate().rotation(0F).start()
                        elTrialEmb!!.collapse()
                        checkTrialEmb[0] = false
                        tvTrialEmb!!.text = aData[lastSelectedPositionTrialEmb].value
                    }

                }
            }

        }

        /**
         * Rows inflate from rv_radiobutton_item with the parent passed and attachToRoot false, so
         * row layout attributes apply.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.rv_radiobutton_item, parent, false)
            return ViewHolder(view, context, aData, check)
        }

        /**
         * The count is the shared list's size: four for alStatus, three for alTrialEmb.
         */
        override fun getItemCount(): Int {
            return aData.size
        }

        /**
         * A row's radio button is checked only if its position equals the section's stored index,
         * so -1 checks none and exactly one row is checked after a selection.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value
            when (check) {

                "Main" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionMain == position
                }
                "Leather" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionLeather == position
                }
                "CNC" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionCNC == position
                }
                "P" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionP == position
                }
                "I" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionI == position
                }
                "E" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionE == position
                }
                "H" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionH == position
                }
                "UPC" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionUPC == position
                }
                "TrialEmb" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionTrialEmb == position
                }

            }
        }

    }

    // The nested Accessories and AccessoriesChecklist data models hold the accessory
    // specification fields and the checklist entries, each serialized under its server-side name.
    class Accessories  : BasicModel(){

        /**
         * The SerializedName strings are the JSON keys in accessories-details.txt. A Kotlin
         * property can be renamed freely, but changing a key stops existing files from restoring
         * that field.
         */
        @SerializedName("DocumentDate")
        var documentDate: String = ""

        @SerializedName("SpecsDate")
        var specsDate: String = ""

        @SerializedName("ReviewDate")
        var reviewDate: String = ""

        @SerializedName("ApprovalDate")
        var approvalDate: String = ""

        @SerializedName("GmtGsm")
        var gmtGsm: String = ""

        @SerializedName("GsmActual")
        var gsmActual: String = ""

        @SerializedName("GmtDescription")
        var gmtDescription: String = ""

        @SerializedName("WashNonWash")
        var washNonWash: String = ""

        @SerializedName("WashType")
        var washType: String = ""

        @SerializedName("WashTestReport")
        var washTestReport: String = ""

        @SerializedName("FabricType")
        var fabricType: String = ""

        /**
         * The ImNo properties hold status text taken from the section TextViews, and getData
         * matches them against alStatus.
         */
        @SerializedName("MainLabelImNo")
        var mainLabelImNo: String = ""

        @SerializedName("MainLabelPlacement")
        var mainLabelPlacement: String = ""

        @SerializedName("LeatherPatchImNo")
        var leatherPatchImNo: String = ""

        @SerializedName("LeatherPatchPlacement")
        var leatherPatchPlacement: String = ""

        @SerializedName("CncImNo")
        var cncImNo: String = ""

        @SerializedName("CncPlacement")
        var cncPlacement: String = ""

        @SerializedName("PoIdImNo")
        var poIdImNo: String = ""

        @SerializedName("PoIdPlacement")
        var poIdPlacement: String = ""

        @SerializedName("InterFacingImNo")
        var interFacingImNo: String = ""

        @SerializedName("InterFacingPlacement")
        var interFacingPlacement: String = ""

        @SerializedName("ElasticImNo")
        var elasticImNo: String = ""

        @SerializedName("ElasticPlacement")
        var elasticPlacement: String = ""

        @SerializedName("HangTagImNo")
        var hangTagImNo: String = ""

        @SerializedName("HangTagPlacement")
        var hangTagPlacement: String = ""

        @SerializedName("UpcImNo")
        var upcImNo: String = ""

        @SerializedName("UpcPlacement")
        var upcPlacement: String = ""

        @SerializedName("SewingNeedle")
        var sewingNeedle: String = ""

        @SerializedName("ThreadType")
        var threadType: String = ""

        @SerializedName("ThreadColors")
        var threadColors: String = ""

        @SerializedName("EmbCards")
        var embCards: String = ""

        @SerializedName("Inspections")
        var inspections: String = ""

        @SerializedName("TrialEmb")
        var trialEmb: String = ""

        @SerializedName("TrialFabric")
        var trialFabric: String = ""

        @SerializedName("TrialSizes")
        var trialSizes: String = ""

        /**
         * Nullable with a null default. saveData always sets a list, and getData requires one to
         * be present.
         */
        @SerializedName("Checklist")
        var checklist: MutableList<AccessoriesChecklist>? = null

    }

    /**
     * One color row per entry. It does not extend BasicModel, and every field defaults to "".
     */
    class AccessoriesChecklist  {
        /**
         * Written as the row's position plus one. getData reads it, but rows are placed by order,
         * not by id.
         */
        @SerializedName("Id")
        var id: String = ""

        @SerializedName("BodyColor")
        var bodyColor: String = ""

        /**
         * Each answer field holds "Y" or "N" from the row's Yes button, or the layout's
         * description if the pair was never chosen.
         */
        @SerializedName("Panels")
        var panels: String = ""

        @SerializedName("Ribs")
        var ribs: String = ""

        @SerializedName("TwillTape")
        var twillTape: String = ""

        @SerializedName("DrawCord")
        var drawCord: String = ""

        @SerializedName("Zipper")
        var zipper: String = ""

        @SerializedName("Embellishment")
        var embellishment: String = ""

        @SerializedName("Others")
        var others: String = ""


    }
}
