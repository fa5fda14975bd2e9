/*
 * Shows a stored supply-chain audit report as a read-only form. It rebuilds the report from JSON
 * kept in the "Info" shared preferences under the audit code and fills spinners and text fields
 * from it. onCreate reads the audit code from the intent, then init builds five KeyValue adapters,
 * attaches them to the spinners, and calls setCommonAvailableData for the header and getData for
 * the supply-chain section. getData selects each spinner by matching adapter keys against stored
 * values, inflates one building row per stored building through addBuilding, and disables every
 * field. The adapters and sAuditCode are shared state, so they must be set before either loader
 * runs.
 */
package com.melnetro.qbeta.vman

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.DigitalReport

class vViewRptSupplyChainActivity : BaseActivity() {
    /**
     * The Yes/No pairs show the subcontracting answer (btnYes/btnNo) and the other-companies
     * answer (btnYes1/btnNo1); init disables all four and getData only sets their activated state
     * to mirror the stored value.
     */
    var btnYes: Button? = null
    var btnNo: Button? = null
    var btnYes1: Button? = null
    var btnNo1: Button? = null
    /**
     * Audit code from the intent; it also prefixes the preferences key the report is read from,
     * e.g. code "A1" reads key "A1AuditDataReport".
     */
    var sAuditCode = ""
    /**
     * Set to "Y" or "N" from the stored isSubContracting answer (case ignored); stays empty when
     * the answer is neither.
     */
    var sSubContractors = ""
    /**
     * Same rule as sSubContractors, driven by the stored isOtherCompanies answer.
     */
    var sCompanies = ""

    /**
     * Each adapter holds KeyValue pairs whose key is compared with the stored report value and
     * whose second argument is a string resource; position 0 of every adapter has an empty key and
     * stays selected when no stored value matches.
     */
    private var aaTier: ArrayAdapter<KeyValue>? = null
    private var aaCompanyType: ArrayAdapter<KeyValue>? = null
    /**
     * A different option set from aaCompanyType, used only by company-type spinners 5 to 8 of the
     * other-companies rows.
     */
    private var aaCompanyType2: ArrayAdapter<KeyValue>? = null
    private var aaFireCertificate: ArrayAdapter<KeyValue>? = null
    private var aaBuildingApproval: ArrayAdapter<KeyValue>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vview_rpt_supply_chain)
        // The AuditCode extra is required, since the !! throws without it; init must come after
        // this line because both loaders build the preferences key from sAuditCode.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        init()
    }

    /**
     * Builds and fills the adapters first, then attaches them, then loads data; getData and
     * addBuilding both need the adapters populated before they run, or no key can match.
     */
    private fun init() {
        btnYes = findViewById(R.id.btnYes)
        btnNo = findViewById(R.id.btnNo)
        btnYes1 = findViewById(R.id.btnYes1)
        btnNo1 = findViewById(R.id.btnNo1)
        // Disabled so the stored answer cannot be changed; getData only toggles isActivated to
        // show which answer was recorded.
        btnYes?.isEnabled = false
        btnNo?.isEnabled = false
        btnYes1?.isEnabled = false
        btnNo1?.isEnabled = false

        // getDropDownView passes null instead of convertView, so every dropdown row is built fresh
        // by the superclass and then recoloured. The cast to TextView holds because the platform
        // simple_spinner_dropdown_item row is a CheckedTextView. The same styling is repeated for
        // all five adapters below.
        aaTier = object : ArrayAdapter<KeyValue>(this@vViewRptSupplyChainActivity, R.layout.spinner) {
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: View = super.getDropDownView(position, null, parent)
                view.setBackgroundColor(getColor(R.color.spnrColor))
                val tv: TextView = view as TextView
                tv.setTextColor(getColor(R.color.tabColor))
                return view
            }
        }.apply {
            // The closed spinner draws with R.layout.spinner, while the opened list uses the
            // platform dropdown row styled above.
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        aaCompanyType = object : ArrayAdapter<KeyValue>(this@vViewRptSupplyChainActivity, R.layout.spinner) {
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: View = super.getDropDownView(position, null, parent)
                view.setBackgroundColor(getColor(R.color.spnrColor))
                val tv: TextView = view as TextView
                tv.setTextColor(getColor(R.color.tabColor))
                return view
            }
        }.apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        aaCompanyType2 = object : ArrayAdapter<KeyValue>(this@vViewRptSupplyChainActivity, R.layout.spinner) {
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: View = super.getDropDownView(position, null, parent)
                view.setBackgroundColor(getColor(R.color.spnrColor))
                val tv: TextView = view as TextView
                tv.setTextColor(getColor(R.color.tabColor))
                return view
            }
        }.apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        aaFireCertificate = object : ArrayAdapter<KeyValue>(this@vViewRptSupplyChainActivity, R.layout.spinner) {
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: View = super.getDropDownView(position, null, parent)
                view.setBackgroundColor(getColor(R.color.spnrColor))
                val tv: TextView = view as TextView
                tv.setTextColor(getColor(R.color.tabColor))
                return view
            }
        }.apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        aaBuildingApproval = object : ArrayAdapter<KeyValue>(this@vViewRptSupplyChainActivity, R.layout.spinner) {
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: View = super.getDropDownView(position, null, parent)
                view.setBackgroundColor(getColor(R.color.spnrColor))
                val tv: TextView = view as TextView
                tv.setTextColor(getColor(R.color.tabColor))
                return view
            }
        }.apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        // Keys must equal the strings stored in the report, compared ignoring case; e.g. a stored
        // tier of "tier 3" matches "Tier 3" at position 2.
        aaTier?.add(KeyValue("", getString(R.string.selectTier)))
        aaTier?.add(KeyValue("Tier 2", getString(R.string.tier2)))
        aaTier?.add(KeyValue("Tier 3", getString(R.string.tier3)))
        aaTier?.add(KeyValue("Tier 4", getString(R.string.tier4)))
        aaTier?.add(KeyValue("Tier 5", getString(R.string.tier5)))
        aaTier?.add(KeyValue("NA", getString(R.string.lblNA)))

        // Company types offered for the four subcontractor rows.
        aaCompanyType?.add(KeyValue("", getString(R.string.selectCompanyType)))
        aaCompanyType?.add(KeyValue("Branch Factory/Unit", getString(R.string.branchFactoryUnit)))
        aaCompanyType?.add(KeyValue("Subcontractor", getString(R.string.lblSubContractor)))

        // Company types offered for the four other-company rows.
        aaCompanyType2?.add(KeyValue("", getString(R.string.selectCompanyType)))
        aaCompanyType2?.add(KeyValue("Trader", getString(R.string.trader)))
        aaCompanyType2?.add(KeyValue("Exporter", getString(R.string.exporter)))
        aaCompanyType2?.add(KeyValue("Farm/Field", getString(R.string.farmField)))
        aaCompanyType2?.add(KeyValue("Packing-House", getString(R.string.packingHouse)))

        // Fire certificate and building approval options are attached to every inflated building
        // row by addBuilding.
        aaFireCertificate?.add(KeyValue("", getString(R.string.selectFireCertificate)))
        aaFireCertificate?.add(KeyValue("Yes", getString(R.string.yes)))
        aaFireCertificate?.add(KeyValue("No", getString(R.string.no)))
        aaFireCertificate?.add(KeyValue("NA", getString(R.string.lblNA)))

        aaBuildingApproval?.add(KeyValue("", getString(R.string.selectBuildingApproval)))
        aaBuildingApproval?.add(KeyValue("Yes", getString(R.string.yes)))
        aaBuildingApproval?.add(KeyValue("No", getString(R.string.no)))
        aaBuildingApproval?.add(KeyValue("NA", getString(R.string.lblNA)))

        // One adapter can back several spinners because each Spinner keeps its own selection; the
        // item list is shared, so changing aaTier changes the options of all eight tier spinners.
        // Tiers 1 to 4 belong to subcontractors and 5 to 8 to other companies.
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

        // The header loads before the supply-chain section; both parse the same stored JSON
        // independently.
        setCommonAvailableData()
        getData()
    }

    /**
     * Fills the supply-chain section in four passes: subcontractors, other companies, building
     * rows, then free-text fields, disabling each view once filled.
     */
    private fun getData() {
        // Requires the report to have been saved earlier under sAuditCode + "AuditDataReport"; the
        // empty default is only used when that key is absent.
        val mPrefs = context.getSharedPreferences("Info", MODE_PRIVATE)
        val json = mPrefs.getString(sAuditCode + "AuditDataReport", "")
        val digitalReport = Gson().fromJson(json, DigitalReport::class.java)
        // A null anywhere in this chain makes supplyChain null; both Yes checks then fail and
        // their sections are hidden, but the buildings step further down needs supplyChain and its
        // buildings list present.
        val supplyChain = digitalReport.data?.vmanResponseData?.supplyChain
        // The add button is hidden because rows are created only from stored buildings;
        // addBuilding is still used below to inflate them.
        findViewById<View>(R.id.btnAdd).visibility = View.GONE

        // Only "Yes", ignoring case, shows the subcontractor rows; "No", null or any other value
        // takes the else branch.
        if ("Yes".equals(supplyChain?.isSubContracting, ignoreCase = true)) {
            btnYes!!.isActivated = true
            btnNo!!.isActivated = false
            findViewById<View>(R.id.llSubContractors).visibility = View.VISIBLE
            sSubContractors = "Y"
            // Each loop pass compares one adapter key against the first four subcontractors. A
            // list shorter than four leaves the spinners of the missing entries on their default
            // first entry.
            try {
                for (i in 0 until aaTier!!.count) {
                    if (aaTier!!.getItem(i)?.key.equals(supplyChain?.subContractors?.getOrNull(0)?.tier, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrTier1).setSelection(i)
                    }
                    if (aaTier!!.getItem(i)?.key.equals(supplyChain?.subContractors?.getOrNull(1)?.tier, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrTier2).setSelection(i)
                    }
                    if (aaTier!!.getItem(i)?.key.equals(supplyChain?.subContractors?.getOrNull(2)?.tier, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrTier3).setSelection(i)
                    }
                    if (aaTier!!.getItem(i)?.key.equals(supplyChain?.subContractors?.getOrNull(3)?.tier, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrTier4).setSelection(i)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Disabled after selection so the shown tiers stay read-only; a spinner with no match
            // keeps the placeholder.
            findViewById<View>(R.id.spnrTier1).isEnabled = false
            findViewById<View>(R.id.spnrTier2).isEnabled = false
            findViewById<View>(R.id.spnrTier3).isEnabled = false
            findViewById<View>(R.id.spnrTier4).isEnabled = false
            try {
                // Same key matching as the tier loop, against aaCompanyType for the first four
                // subcontractors.
                for (i in 0 until aaCompanyType!!.count) {
                    if (aaCompanyType!!.getItem(i)?.key.equals(supplyChain?.subContractors?.getOrNull(0)?.type, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrCompanyType1).setSelection(i)
                    }
                    if (aaCompanyType!!.getItem(i)?.key.equals(supplyChain?.subContractors?.getOrNull(1)?.type, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrCompanyType2).setSelection(i)
                    }
                    if (aaCompanyType!!.getItem(i)?.key.equals(supplyChain?.subContractors?.getOrNull(2)?.type, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrCompanyType3).setSelection(i)
                    }
                    if (aaCompanyType!!.getItem(i)?.key.equals(supplyChain?.subContractors?.getOrNull(3)?.type, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrCompanyType4).setSelection(i)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            findViewById<View>(R.id.spnrCompanyType1).isEnabled = false
            findViewById<View>(R.id.spnrCompanyType2).isEnabled = false
            findViewById<View>(R.id.spnrCompanyType3).isEnabled = false
            findViewById<View>(R.id.spnrCompanyType4).isEnabled = false
            // get() here throws on a short list, and the catch stops at the first missing index;
            // with two subcontractors, etName1 and etName2 are filled and etName3 and etName4 stay
            // empty.
            try {
                findViewById<EditText>(R.id.etName1).setText(supplyChain?.subContractors?.get(0)?.name)
                findViewById<EditText>(R.id.etName2).setText(supplyChain?.subContractors?.get(1)?.name)
                findViewById<EditText>(R.id.etName3).setText(supplyChain?.subContractors?.get(2)?.name)
                findViewById<EditText>(R.id.etName4).setText(supplyChain?.subContractors?.get(3)?.name)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // A separate try so addresses fill independently of any failure in the name block.
            try {
                findViewById<EditText>(R.id.etAddress1).setText(supplyChain?.subContractors?.get(0)?.address)
                findViewById<EditText>(R.id.etAddress2).setText(supplyChain?.subContractors?.get(1)?.address)
                findViewById<EditText>(R.id.etAddress3).setText(supplyChain?.subContractors?.get(2)?.address)
                findViewById<EditText>(R.id.etAddress4).setText(supplyChain?.subContractors?.get(3)?.address)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            findViewById<View>(R.id.etName1).isEnabled = false
            findViewById<View>(R.id.etName2).isEnabled = false
            findViewById<View>(R.id.etName3).isEnabled = false
            findViewById<View>(R.id.etName4).isEnabled = false
            findViewById<View>(R.id.etAddress1).isEnabled = false
            findViewById<View>(R.id.etAddress2).isEnabled = false
            findViewById<View>(R.id.etAddress3).isEnabled = false
            findViewById<View>(R.id.etAddress4).isEnabled = false
        } else {
            // For "No" only the No button is activated and the flag becomes "N"; any other value
            // leaves both buttons unactivated and sSubContractors empty.
            findViewById<View>(R.id.llSubContractors).visibility = View.GONE
            if ("No".equals(supplyChain?.isSubContracting, ignoreCase = true)) {
                btnNo!!.isActivated = true
                btnYes!!.isActivated = false
                sSubContractors = "N"
            }
        }

        // Mirrors the subcontractor branch for other companies, filling rows 5 to 8 from the
        // companies list.
        if ("Yes".equals(supplyChain?.isOtherCompanies, ignoreCase = true)) {
            btnYes1!!.isActivated = true
            btnNo1!!.isActivated = false
            findViewById<View>(R.id.llCompanies).visibility = View.VISIBLE
            sCompanies = "Y"
            try {
                for (i in 0 until aaTier!!.count) {
                    // companies!! throws when the list is null, and the catch then leaves all of
                    // tiers 5 to 8 on the placeholder; getOrNull still handles lists shorter than
                    // four.
                    if (aaTier!!.getItem(i)?.key.equals(supplyChain?.companies!!.getOrNull(0)?.tier, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrTier5).setSelection(i)
                    }
                    if (aaTier!!.getItem(i)?.key.equals(supplyChain?.companies!!.getOrNull(1)?.tier, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrTier6).setSelection(i)
                    }
                    if (aaTier!!.getItem(i)?.key.equals(supplyChain?.companies!!.getOrNull(2)?.tier, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrTier7).setSelection(i)
                    }
                    if (aaTier!!.getItem(i)?.key.equals(supplyChain?.companies!!.getOrNull(3)?.tier, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrTier8).setSelection(i)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            findViewById<View>(R.id.spnrTier5).isEnabled = false
            findViewById<View>(R.id.spnrTier6).isEnabled = false
            findViewById<View>(R.id.spnrTier7).isEnabled = false
            findViewById<View>(R.id.spnrTier8).isEnabled = false
            try {
                // Company types for rows 5 to 8 are matched against aaCompanyType2, not
                // aaCompanyType.
                for (i in 0 until aaCompanyType2!!.count) {
                    if (aaCompanyType2!!.getItem(i)?.key.equals(supplyChain?.companies!!.getOrNull(0)?.type, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrCompanyType5).setSelection(i)
                    }
                    if (aaCompanyType2!!.getItem(i)?.key.equals(supplyChain?.companies!!.getOrNull(1)?.type, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrCompanyType6).setSelection(i)
                    }
                    if (aaCompanyType2!!.getItem(i)?.key.equals(supplyChain?.companies!!.getOrNull(2)?.type, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrCompanyType7).setSelection(i)
                    }
                    if (aaCompanyType2!!.getItem(i)?.key.equals(supplyChain?.companies!!.getOrNull(3)?.type, ignoreCase = true)) {
                        findViewById<Spinner>(R.id.spnrCompanyType8).setSelection(i)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            findViewById<View>(R.id.spnrCompanyType5).isEnabled = false
            findViewById<View>(R.id.spnrCompanyType6).isEnabled = false
            findViewById<View>(R.id.spnrCompanyType7).isEnabled = false
            findViewById<View>(R.id.spnrCompanyType8).isEnabled = false
            try {
                // Same short-list behaviour as the subcontractor names: with three companies,
                // etName5 to etName7 are filled, index 3 throws, and etName8 stays empty.
                findViewById<EditText>(R.id.etName5).setText(supplyChain?.companies!![0].name)
                findViewById<EditText>(R.id.etName6).setText(supplyChain?.companies!![1].name)
                findViewById<EditText>(R.id.etName7).setText(supplyChain?.companies!![2].name)
                findViewById<EditText>(R.id.etName8).setText(supplyChain?.companies!![3].name)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                findViewById<EditText>(R.id.etAddress5).setText(supplyChain?.companies!![0].address)
                findViewById<EditText>(R.id.etAddress6).setText(supplyChain?.companies!![1].address)
                findViewById<EditText>(R.id.etAddress7).setText(supplyChain?.companies!![2].address)
                findViewById<EditText>(R.id.etAddress8).setText(supplyChain?.companies!![3].address)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            findViewById<View>(R.id.etName5).isEnabled = false
            findViewById<View>(R.id.etName6).isEnabled = false
            findViewById<View>(R.id.etName7).isEnabled = false
            findViewById<View>(R.id.etName8).isEnabled = false
            findViewById<View>(R.id.etAddress5).isEnabled = false
            findViewById<View>(R.id.etAddress6).isEnabled = false
            findViewById<View>(R.id.etAddress7).isEnabled = false
            findViewById<View>(R.id.etAddress8).isEnabled = false
        } else {
            findViewById<View>(R.id.llCompanies).visibility = View.GONE
            // Same rule as the subcontractor else branch: only "No" activates btnNo1 and sets
            // sCompanies to "N".
            if ("No".equals(supplyChain?.isOtherCompanies, ignoreCase = true)) {
                btnNo1!!.isActivated = true
                btnYes1!!.isActivated = false
                sCompanies = "N"
            }
        }

        // buildings!! requires the list to be present; one row is inflated per stored building,
        // e.g. three buildings give rows labelled 1 to 3.
        val size = supplyChain?.buildings!!.size
        for (i in 0 until size)
            addBuilding(null)
        val llBuildings = findViewById<LinearLayout>(R.id.llBuildings)
        // Child index b is used directly as an index into buildings, so the container must hold
        // only the rows just added for the two to line up.
        val count = llBuildings.childCount
        for (b in 0 until count) {
            val buildingView = llBuildings.getChildAt(b) as LinearLayout
            buildingView.findViewById<EditText>(R.id.etPurpose).setText(supplyChain?.buildings!![b].purpose)
            buildingView.findViewById<EditText>(R.id.etFloors).setText(supplyChain?.buildings!![b].floors)
            buildingView.findViewById<View>(R.id.etPurpose).isEnabled = false
            buildingView.findViewById<View>(R.id.etFloors).isEnabled = false

            // Fire certificate is matched ignoring case; the loop breaks at the first match, and
            // the spinner is disabled only when a match is found, so an unmatched value leaves it
            // on the placeholder and enabled.
            for (i in 0 until aaFireCertificate!!.count) {
                if (aaFireCertificate!!.getItem(i)?.key.equals(supplyChain?.buildings!![b].fireCertificate, ignoreCase = true)) {
                    buildingView.findViewById<Spinner>(R.id.spnrFireCertificate).setSelection(i)
                    buildingView.findViewById<View>(R.id.spnrFireCertificate).isEnabled = false
                    break
                }
            }

            for (i in 0 until aaBuildingApproval!!.count) {
                // Building approval is compared with exact case, so a stored "yes" matches no key;
                // the disabling rule is the same as for fire certificate.
                if (aaBuildingApproval!!.getItem(i)?.key.equals(supplyChain?.buildings!![b].buildingApproval)) {
                    buildingView.findViewById<Spinner>(R.id.spnrBuildingApproval).setSelection(i)
                    buildingView.findViewById<View>(R.id.spnrBuildingApproval).isEnabled = false
                    break
                }
            }
        }

        // Free-text fields are copied as stored; a null value leaves the field empty.
        findViewById<EditText>(R.id.etNoOfFields).setText(supplyChain?.noOfFields)
        findViewById<EditText>(R.id.etMainCustomersTurnover).setText(supplyChain?.mainCustomersTurnover)
        findViewById<EditText>(R.id.etLastOrder).setText(supplyChain?.lastOrder)
        findViewById<EditText>(R.id.etFactoryInformation).setText(supplyChain?.factoryInformation)

        findViewById<View>(R.id.etNoOfFields).isEnabled = false
        findViewById<View>(R.id.etMainCustomersTurnover).isEnabled = false
        findViewById<View>(R.id.etLastOrder).isEnabled = false
        findViewById<View>(R.id.etFactoryInformation).isEnabled = false

        // Scroll back to the top once the filled-in views have been laid out
        Handler().postDelayed({ findViewById<NestedScrollView>(R.id.nestedScrollView).smoothScrollTo(0, 0) }, 100)
    }

    /**
     * Fills the report header from the same stored JSON: audit code, category, type, brand,
     * vendor, unit, score and result.
     */
    private fun setCommonAvailableData() {
        val mPrefs = context.getSharedPreferences("Info", MODE_PRIVATE)
        val json = mPrefs.getString(sAuditCode + "AuditDataReport", "")
        val digitalReport = Gson().fromJson(json, DigitalReport::class.java)

        findViewById<TextView>(R.id.tvAuditCode).text = sAuditCode
        findViewById<TextView>(R.id.tvInspectionCategory).text = digitalReport.data?.vmanResponseData?.auditCategory
        findViewById<TextView>(R.id.tvInspectionType).text = digitalReport.data?.vmanResponseData?.auditType
        findViewById<TextView>(R.id.tvBrand).text = digitalReport.data?.vmanResponseData?.brand
        findViewById<TextView>(R.id.tvVendor).text = digitalReport.data?.vmanResponseData?.vendor
        findViewById<TextView>(R.id.tvVendorUnit).text = digitalReport.data?.vmanResponseData?.unit
        // Only an empty unit hides the unit row; a null unit fails this comparison, so the row
        // stays visible with empty text.
        if (digitalReport.data?.vmanResponseData?.unit.equals("", ignoreCase = true)) {
            findViewById<View>(R.id.llVendorUnit).visibility = View.GONE
        }
        // Joins the two scores with a slash, e.g. 45 and 60 give "45/60"; a null scoreObtained is
        // printed as the text "null".
        findViewById<TextView>(R.id.tvScore).text = digitalReport.data?.vmanResponseData?.scoreObtained.toString() + "/" + digitalReport.data?.vmanResponseData?.totalScore
        val tvResult = findViewById<TextView>(R.id.tvResult)
        val auditResult: String? = digitalReport.data?.vmanResponseData?.auditResult
        // The result codes P, F and H, ignoring case, map to pass, fail and hold labels with their
        // colours; any other code leaves tvResult as laid out.
        if (auditResult.equals("P", ignoreCase = true)) {
            tvResult.text = getString(R.string.lblPass)
            tvResult.setBackgroundColor(getColor(R.color.colorGreen))
        } else if (auditResult.equals("F", ignoreCase = true)) {
            tvResult.text = getString(R.string.lblFail)
            tvResult.setBackgroundColor(Color.parseColor("#FC2F00"))
        } else if (auditResult.equals("H", ignoreCase = true)) {
            tvResult.text = getString(R.string.lblHold)
            tvResult.setBackgroundColor(Color.parseColor("#ECAA41"))
        }
    }

    /**
     * Inflates one building row, numbers it and attaches the shared fire-certificate and
     * building-approval adapters. The View parameter is not read, so getData passes null.
     */
    fun addBuilding(v: View?) {
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val llBuildings = findViewById<LinearLayout>(R.id.llBuildings)
        val llBuilding = inflater.inflate(R.layout.audit_supply_chain_building, null) as LinearLayout
        // The number is taken before the row is added, so with two rows already present the new
        // one is labelled "Building # 3".
        llBuilding.findViewById<TextView>(R.id.tvBuildingNo).text = "Building # " + (llBuildings.childCount + 1)
        llBuilding.findViewById<Spinner>(R.id.spnrFireCertificate).adapter = aaFireCertificate
        llBuilding.findViewById<Spinner>(R.id.spnrBuildingApproval).adapter = aaBuildingApproval
        llBuildings.addView(llBuilding)
        // The add button is hidden only at exactly 20 rows; getData has already hidden it before
        // adding any rows.
        if (llBuildings.childCount == 20) {
            findViewById<View>(R.id.btnAdd).visibility = View.GONE
        }
    }
}
