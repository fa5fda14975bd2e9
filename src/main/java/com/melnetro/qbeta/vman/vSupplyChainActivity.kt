/*
 * Runs an audit's supply-chain form. onCreate reads the audit code, and init wires the views,
 * fills five shared spinner adapters, shows a progress box and starts an async load through
 * getSupplyChain before eventCall attaches the yes/no toggles. The toggles decide whether the
 * four-row subcontractor and company tables are visible, and they record "Y" or "N" in
 * sSubContractors and sCompanies. saveSupplyChain(View) reads those flags, the spinner selections,
 * the text fields and each added building block. It validates them, serialises them to JSON
 * strings and hands all nine strings to an async writer.
 */
package com.melnetro.qbeta.vman

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import org.json.JSONArray
import org.json.JSONObject

class vSupplyChainActivity : BaseActivity() {

    var tvAuditCode : TextView? = null
    var llViewMore : LinearLayout? = null
    var btnYes : Button? = null
    var btnNo : Button? = null
    var btnYes1 : Button? = null
    var btnNo1 : Button? = null
    /**
     * Every tier spinner (spnrTier1 to spnrTier8) uses this one adapter, so they show the same
     * items, and save maps each spinner's selected position back through it to get the stored key.
     */
    var aaTier : ArrayAdapter<KeyValue>? = null
    var aaCompanyType : ArrayAdapter<KeyValue>? = null
    /**
     * Used only by company-type spinners 5 to 8, which offer a different option list from spinners
     * 1 to 4 (aaCompanyType).
     */
    var aaCompanyType2 : ArrayAdapter<KeyValue>? = null
    var aaFireCertificate : ArrayAdapter<KeyValue>? = null
    var aaBuildingApproval : ArrayAdapter<KeyValue>? = null

    /**
     * Shown once before the initial load and again before a save; this file never dismisses it.
     */
    var progressBox : ProgressBox = ProgressBox()
    var auditCode = ""
    /**
     * Set to true by init when the launching intent carries a "Report" extra.
     */
    var isReport = false

    /**
     * Each flag is a one-element array that the click listeners change in place. Each yes/no pair
     * is kept mutually exclusive: selecting one clears the other.
     */
    val checkY = booleanArrayOf(false)
    val checkN = booleanArrayOf(false)
    val checkY1 = booleanArrayOf(false)
    val checkN1 = booleanArrayOf(false)
    /**
     * Empty until a subcontractor button is tapped, then "Y" or "N". Save refuses to continue
     * while it is empty. sCompanies follows the same rule for the second question.
     */
    var sSubContractors = ""
    var sCompanies = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Hands the layout resource to BaseActivity's two-argument onCreate, so the views exist
        // before init runs.
        super.onCreate(savedInstanceState, R.layout.activity_vsupply_chain)
        // The activity must be started with an "AuditCode" extra. If it is missing, getStringExtra
        // returns null and the cast to String throws.
        auditCode = intent.getStringExtra("AuditCode") as String

        init()
    }

    private fun init() {
        if(intent.hasExtra("Report")) {
            isReport = true
        }
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text = "${getString(R.string.auditCode)} $auditCode"

        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMoreVman(context, auditCode, llViewMore!!)

        btnYes = findViewById(R.id.btnYes)
        btnNo = findViewById(R.id.btnNo)
        btnYes1 = findViewById(R.id.btnYes1)
        btnNo1 = findViewById(R.id.btnNo1)

        aaTier = SupplyChainSpinnerAdapter1(this)
        aaTier!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        aaCompanyType = SupplyChainSpinnerAdapter2(this)
        aaCompanyType!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        aaCompanyType2 = SupplyChainSpinnerAdapter3(this)
        aaCompanyType2!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        aaFireCertificate = SupplyChainSpinnerAdapter4(this)
        aaFireCertificate!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        aaBuildingApproval = SupplyChainSpinnerAdapter5(this)
        aaBuildingApproval!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // The first entry of every adapter has an empty key and a prompt label. This makes
        // position 0 mean "nothing chosen", which save checks only for the building spinners.
        aaTier?.add(KeyValue("", getString(R.string.selectTier)))
        aaTier?.add(KeyValue("Tier 2", getString(R.string.tier2)))
        aaTier?.add(KeyValue("Tier 3", getString(R.string.tier3)))
        aaTier?.add(KeyValue("Tier 4", getString(R.string.tier4)))
        aaTier?.add(KeyValue("Tier 5", getString(R.string.tier5)))
        aaTier?.add(KeyValue("NA", getString(R.string.lblNA)))

        aaCompanyType?.add(KeyValue("", getString(R.string.selectCompanyType)))
        aaCompanyType?.add(KeyValue("Branch Factory/Unit", getString(R.string.branchFactoryUnit)))
        aaCompanyType?.add(KeyValue("Subcontractor", getString(R.string.lblSubContractor)))

        aaCompanyType2?.add(KeyValue("", getString(R.string.selectCompanyType)))
        aaCompanyType2?.add(KeyValue("Trader", getString(R.string.trader)))
        aaCompanyType2?.add(KeyValue("Exporter", getString(R.string.exporter)))
        aaCompanyType2?.add(KeyValue("Farm/Field", getString(R.string.farmField)))
        aaCompanyType2?.add(KeyValue("Packing-House", getString(R.string.packingHouse)))

        aaFireCertificate?.add(KeyValue("", getString(R.string.selectFireCertificate)))
        aaFireCertificate?.add(KeyValue("Yes", getString(R.string.yes)))
        aaFireCertificate?.add(KeyValue("No", getString(R.string.no)))
        aaFireCertificate?.add(KeyValue("NA", getString(R.string.lblNA)))

        aaBuildingApproval?.add(KeyValue("", getString(R.string.selectBuildingApproval)))
        aaBuildingApproval?.add(KeyValue("Yes", getString(R.string.yes)))
        aaBuildingApproval?.add(KeyValue("No", getString(R.string.no)))
        aaBuildingApproval?.add(KeyValue("NA", getString(R.string.lblNA)))

        // Several spinners share one adapter instance. Each spinner keeps its own selected
        // position, but any change to the adapter's items would show up in all of them.
        findViewById<Spinner>(R.id.spnrTier1).adapter = aaTier
        findViewById<Spinner>(R.id.spnrTier2).adapter = aaTier
        findViewById<Spinner>(R.id.spnrTier3).adapter = aaTier
        findViewById<Spinner>(R.id.spnrTier4).adapter = aaTier
        findViewById<Spinner>(R.id.spnrTier5).adapter = aaTier
        findViewById<Spinner>(R.id.spnrTier6).adapter = aaTier
        findViewById<Spinner>(R.id.spnrTier7).adapter = aaTier
        findViewById<Spinner>(R.id.spnrTier8).adapter = aaTier

        findViewById<Spinner>(R.id.spnrCompanyType1).adapter = aaCompanyType
        findViewById<Spinner>(R.id.spnrCompanyType2).adapter = aaCompanyType
        findViewById<Spinner>(R.id.spnrCompanyType3).adapter = aaCompanyType
        findViewById<Spinner>(R.id.spnrCompanyType4).adapter = aaCompanyType
        findViewById<Spinner>(R.id.spnrCompanyType5).adapter = aaCompanyType2
        findViewById<Spinner>(R.id.spnrCompanyType6).adapter = aaCompanyType2
        findViewById<Spinner>(R.id.spnrCompanyType7).adapter = aaCompanyType2
        findViewById<Spinner>(R.id.spnrCompanyType8).adapter = aaCompanyType2

        // A failure to show the progress box is only printed, so the load below still starts.
        try {
            progressBox.show(context)
        } catch (ex : Exception) {
            ex.printStackTrace()
        }
        // The load is started before eventCall attaches the button listeners.
        getSupplyChain()
        eventCall()
    }

    private fun eventCall() {

        // A tap on the already active button does nothing. Otherwise it activates this button,
        // deactivates its partner and shows the subcontractor rows. The other three listeners
        // follow the same pattern for their own section.
        btnYes!!.setOnClickListener {
            if(!checkY[0]) {
                checkY[0] = true
                checkN[0] = false
                btnYes!!.isActivated = true
                btnNo!!.isActivated = false
                findViewById<View>(R.id.llSubContractors).visibility = View.VISIBLE
                sSubContractors = "Y"
            }
        }

        btnNo!!.setOnClickListener {
            if(!checkN[0]) {
                checkN[0] = true
                checkY[0] = false
                btnNo!!.isActivated = true
                btnYes!!.isActivated = false
                // Hiding the rows leaves their fields as they are, but save skips them once the
                // flag is "N".
                findViewById<View>(R.id.llSubContractors).visibility = View.GONE
                sSubContractors = "N"
            }
        }

        btnYes1!!.setOnClickListener {
            if(!checkY1[0]) {
                checkY1[0] = true
                checkN1[0] = false
                btnYes1!!.isActivated = true
                btnNo1!!.isActivated = false
                findViewById<View>(R.id.llCompanies).visibility = View.VISIBLE
                sCompanies = "Y"
            }
        }

        btnNo1!!.setOnClickListener {
            if(!checkN1[0]) {
                checkN1[0] = true
                checkY1[0] = false
                btnNo1!!.isActivated = true
                btnYes1!!.isActivated = false
                findViewById<View>(R.id.llCompanies).visibility = View.GONE
                sCompanies = "N"
            }
        }
    }

    /**
     * Takes a View parameter, which fits the signature Android needs for a layout onClick handler.
     * Each call appends one building block numbered from the current child count: with two blocks
     * present, the new one reads "Building # 3".
     */
    fun addBuilding(v : View?) {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val llBuildings = findViewById<LinearLayout>(R.id.llBuildings)
        val groupView = layoutInflater.inflate(R.layout.audit_supply_chain_building, null) as LinearLayout
        groupView.findViewById<TextView>(R.id.tvBuildingNo).text = "Building # ${llBuildings.childCount + 1}"
        // Every building block reuses the same two adapters, so their spinners all show the same
        // Yes, No and NA options.
        groupView.findViewById<Spinner>(R.id.spnrFireCertificate).adapter = aaFireCertificate
        groupView.findViewById<Spinner>(R.id.spnrBuildingApproval).adapter = aaBuildingApproval
        llBuildings.addView(groupView)
        // The check runs after the add, so the button hides once the twentieth block is added, and
        // no further blocks can be added through it.
        if(llBuildings.childCount == 20) {
            findViewById<View>(R.id.btnAdd).visibility = View.GONE
        }
    }

    /**
     * Checks run in a fixed order: subcontractor question, company question, then each building in
     * display order. The first failure shows a toast and returns before the save button is
     * disabled, so the user can correct the field and tap again.
     */
    fun saveSupplyChain(v : View) {
        val arrSubContractors = JSONArray()
        val arrCompanies = JSONArray()

        val sNoOfFields = findViewById<EditText>(R.id.etNoOfFields).text.toString()
        val sMainCustomersTurnover = findViewById<EditText>(R.id.etMainCustomersTurnover).text.toString()
        val sLastOrder = findViewById<EditText>(R.id.etLastOrder).text.toString()
        val sFactoryInformation = findViewById<EditText>(R.id.etFactoryInformation).text.toString()

        if(sSubContractors.equals("", true)) {
            Common.showToast(context, getString(R.string.doesTheFact))
            return
        }

        // Only "Y" fills the array. With "N", an empty array is sent. When filled, all four rows
        // are always written, even if their name and address are blank.
        if(sSubContractors.equals("Y", true)) {
            try {
                val row1 = JSONObject()
                val row2 = JSONObject()
                val row3 = JSONObject()
                val row4 = JSONObject()

                // selectedItemPosition indexes straight into the shared adapter. A spinner left on
                // the prompt yields the empty key, which is stored as is because the tier and
                // company-type spinners are not checked.
                val key1 = aaTier!!.getItem(findViewById<Spinner>(R.id.spnrTier1).selectedItemPosition)
                val key2 = aaTier!!.getItem(findViewById<Spinner>(R.id.spnrTier2).selectedItemPosition)
                val key3 = aaTier!!.getItem(findViewById<Spinner>(R.id.spnrTier3).selectedItemPosition)
                val key4 = aaTier!!.getItem(findViewById<Spinner>(R.id.spnrTier4).selectedItemPosition)
                val key5 = aaCompanyType!!.getItem(findViewById<Spinner>(R.id.spnrCompanyType1).selectedItemPosition)
                val key6 = aaCompanyType!!.getItem(findViewById<Spinner>(R.id.spnrCompanyType2).selectedItemPosition)
                val key7 = aaCompanyType!!.getItem(findViewById<Spinner>(R.id.spnrCompanyType3).selectedItemPosition)
                val key8 = aaCompanyType!!.getItem(findViewById<Spinner>(R.id.spnrCompanyType4).selectedItemPosition)

                // The predicate trims every character at or below a space, which covers control
                // characters as well as spaces.
                val sName1 = findViewById<EditText>(R.id.etName1).text.toString().trim { it <= ' ' }
                val sName2 = findViewById<EditText>(R.id.etName2).text.toString().trim { it <= ' ' }
                val sName3 = findViewById<EditText>(R.id.etName3).text.toString().trim { it <= ' ' }
                val sName4 = findViewById<EditText>(R.id.etName4).text.toString().trim { it <= ' ' }

                val sAddress1 = findViewById<EditText>(R.id.etAddress1).text.toString().trim { it <= ' ' }
                val sAddress2 = findViewById<EditText>(R.id.etAddress2).text.toString().trim { it <= ' ' }
                val sAddress3 = findViewById<EditText>(R.id.etAddress3).text.toString().trim { it <= ' ' }
                val sAddress4 = findViewById<EditText>(R.id.etAddress4).text.toString().trim { it <= ' ' }

                row1.put("Tier", key1?.key)
                row1.put("CompanyType", key5?.key)
                row1.put("Name", sName1)
                row1.put("Address", sAddress1)

                row2.put("Tier", key2?.key)
                row2.put("CompanyType", key6?.key)
                row2.put("Name", sName2)
                row2.put("Address", sAddress2)

                row3.put("Tier", key3?.key)
                row3.put("CompanyType", key7?.key)
                row3.put("Name", sName3)
                row3.put("Address", sAddress3)

                row4.put("Tier", key4?.key)
                row4.put("CompanyType", key8?.key)
                row4.put("Name", sName4)
                row4.put("Address", sAddress4)

                arrSubContractors.put(row1)
                arrSubContractors.put(row2)
                arrSubContractors.put(row3)
                arrSubContractors.put(row4)
            } catch (ex : Exception) {
                ex.printStackTrace()
            }
        }

        // This check comes after the subcontractor rows are built, so a missing answer here throws
        // that work away and nothing is sent.
        if(sCompanies.equals("", true)) {
            Common.showToast(context, getString(R.string.anyOtherFact))
            return
        }

        if(sCompanies.equals("Y", true)) {
            try {
                val row5 = JSONObject()
                val row6 = JSONObject()
                val row7 = JSONObject()
                val row8 = JSONObject()

                // These four rows reuse aaTier for their tiers but read company types from
                // aaCompanyType2.
                val key9 = aaTier!!.getItem(findViewById<Spinner>(R.id.spnrTier5).selectedItemPosition)
                val key10 = aaTier!!.getItem(findViewById<Spinner>(R.id.spnrTier6).selectedItemPosition)
                val key11 = aaTier!!.getItem(findViewById<Spinner>(R.id.spnrTier7).selectedItemPosition)
                val key12 = aaTier!!.getItem(findViewById<Spinner>(R.id.spnrTier8).selectedItemPosition)
                val key13 = aaCompanyType2!!.getItem(findViewById<Spinner>(R.id.spnrCompanyType5).selectedItemPosition)
                val key14 = aaCompanyType2!!.getItem(findViewById<Spinner>(R.id.spnrCompanyType6).selectedItemPosition)
                val key15 = aaCompanyType2!!.getItem(findViewById<Spinner>(R.id.spnrCompanyType7).selectedItemPosition)
                val key16 = aaCompanyType2!!.getItem(findViewById<Spinner>(R.id.spnrCompanyType8).selectedItemPosition)

                val sName5 = findViewById<EditText>(R.id.etName5).text.toString().trim { it <= ' ' }
                val sName6 = findViewById<EditText>(R.id.etName6).text.toString().trim { it <= ' ' }
                val sName7 = findViewById<EditText>(R.id.etName7).text.toString().trim { it <= ' ' }
                val sName8 = findViewById<EditText>(R.id.etName8).text.toString().trim { it <= ' ' }

                val sAddress5 = findViewById<EditText>(R.id.etAddress5).text.toString().trim { it <= ' ' }
                val sAddress6 = findViewById<EditText>(R.id.etAddress6).text.toString().trim { it <= ' ' }
                val sAddress7 = findViewById<EditText>(R.id.etAddress7).text.toString().trim { it <= ' ' }
                val sAddress8 = findViewById<EditText>(R.id.etAddress8).text.toString().trim { it <= ' ' }

                row5.put("Tier", key9?.key)
                row5.put("CompanyType", key13?.key)
                row5.put("Name", sName5)
                row5.put("Address", sAddress5)

                row6.put("Tier", key10?.key)
                row6.put("CompanyType", key14?.key)
                row6.put("Name", sName6)
                row6.put("Address", sAddress6)

                row7.put("Tier", key11?.key)
                row7.put("CompanyType", key15?.key)
                row7.put("Name", sName7)
                row7.put("Address", sAddress7)

                row8.put("Tier", key12?.key)
                row8.put("CompanyType", key16?.key)
                row8.put("Name", sName8)
                row8.put("Address", sAddress8)

                arrCompanies.put(row5)
                arrCompanies.put(row6)
                arrCompanies.put(row7)
                arrCompanies.put(row8)
            } catch (ex : Exception) {
                ex.printStackTrace()
            }
        }

        val llBuildings = findViewById<LinearLayout>(R.id.llBuildings)
        val arrBuildings = JSONArray()
        try {
            // Blocks are visited in the order they were added. Because i + 1 is appended to each
            // toast, the number in the message matches the "Building # n" label: if the third
            // block has no floors, the floors message ends with 3.
            for (i in 0 until llBuildings.childCount) {
                val groupView = llBuildings.getChildAt(i) as LinearLayout

                val purpose = groupView.findViewById<EditText>(R.id.etPurpose).text.toString().trim { it <= ' ' }
                val floors = groupView.findViewById<EditText>(R.id.etFloors).text.toString().trim { it <= ' ' }
                val fireCert = groupView.findViewById<Spinner>(R.id.spnrFireCertificate)
                val key = aaFireCertificate!!.getItem(fireCert.selectedItemPosition)
                val buildingApproval = groupView.findViewById<Spinner>(R.id.spnrBuildingApproval)
                val key1 = aaBuildingApproval!!.getItem(buildingApproval.selectedItemPosition)

                // Calling equals("", true) on a trimmed string is an emptiness test, so a purpose
                // made only of spaces fails.
                if(purpose.equals("", true)) {
                    Common.showToast(context, "${getString(R.string.pEnterBuildPurpose)}${i + 1}")
                    groupView.findViewById<EditText>(R.id.etPurpose).requestFocus()
                    return
                }

                if(floors.equals("", true)) {
                    Common.showToast(context, "${getString(R.string.pEnterFloors)}${i + 1}")
                    groupView.findViewById<EditText>(R.id.etFloors).requestFocus()
                    return
                }

                // Only the empty prompt key is rejected, so "NA" counts as a valid answer.
                if(key?.key.equals("", true)) {
                    Common.showToast(context, "${getString(R.string.pEnterFireCert)}${i + 1}")
                    groupView.findViewById<Spinner>(R.id.spnrFireCertificate).requestFocus()
                    return
                }

                if(key1?.key.equals("", true)) {
                    Common.showToast(context, "${getString(R.string.pEnterBuildApproval)}${i + 1}")
                    groupView.findViewById<Spinner>(R.id.spnrBuildingApproval).requestFocus()
                    return
                }

                // A row is added only after all four checks on its block pass.
                val row = JSONObject()
                row.put("Purpose", purpose)
                row.put("Floors", floors)
                row.put("FireCertificate", key?.key)
                row.put("BuildingApproval", key1?.key)

                arrBuildings.put(row)
            }
        } catch (e : Exception) {
            e.printStackTrace()
        }

        // The save button is disabled before the async write starts, which blocks a second
        // submission while it runs. Nothing in this file enables it again.
        findViewById<View>(R.id.btnSave).isEnabled = false
        try {
            progressBox.show(context)
        } catch (ex : Exception) {
            ex.printStackTrace()
        }
        // The three arrays travel as JSON strings. The four free-text fields are sent untrimmed,
        // and they are not checked for emptiness.
        saveSupplyChain(sSubContractors, arrSubContractors.toString(), sCompanies, arrCompanies.toString(), arrBuildings.toString(), sNoOfFields, sMainCustomersTurnover, sLastOrder, sFactoryInformation)
    }

    /**
     * Passes this activity to the reader and the handler, which Common.executeAsyncTask runs on
     * the activity's lifecycleScope.
     */
    private fun getSupplyChain() {
        Common.executeAsyncTask(lifecycleScope,GetSupplyChainNoOp, GetSupplyChainReader(this), SupplyChainHandler(this))
    }

    /**
     * The writer takes nine strings by position, so this argument order must match its constructor
     * exactly.
     */
    private fun saveSupplyChain(sub : String, subC : String, comp : String, compD : String, build : String, noOF : String, mainC : String, last : String, fact : String) {
        Common.executeAsyncTask(lifecycleScope, SaveSupplyChainNoOp, SaveSupplyChainWriter(this, sub, subC, comp, compD, build, noOF, mainC, last, fact), SaveSupplyChainHandler(this))
    }

    /**
     * Runs every time the activity resumes, including right after the first onCreate.
     */
    override fun onResume() {
        super.onResume()
        Common.checkLocationSettings(this, this)
    }
}
