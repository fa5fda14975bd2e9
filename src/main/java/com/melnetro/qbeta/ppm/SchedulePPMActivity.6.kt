package com.melnetro.qbeta.ppm

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.KeyValue
import java.util.ArrayList

class SchedulePPMActivity : BaseActivity() {

    private lateinit var tvVendor: TextView
    private lateinit var tvVendorUnit: TextView
    private lateinit var tvAuditStage: TextView
    private lateinit var llVendorUnit: LinearLayout
    private val SELECT_VENDOR: Int
    private val SELECT_VENDOR_UNIT: Int
    private val SELECT_LINES: Int
    private val SELECT_BRAND: Int
    private val SELECT_REPORT_TYPE: Int
    private val SELECT_AUDIT_STAGE: Int
    private val SELECT_AQL: Int
    private val SELECT_INSPECTION_LEVEL: Int
    private val SELECT_MINOR_AQL: Int
    private val SELECT_AUDITOR: Int

    private lateinit var tvBrand: TextView
    private lateinit var tvInspectionLevel: TextView
    private lateinit var tvAql: TextView


    private var isEditAudit: Boolean = false

    private lateinit var llProductionLine : LinearLayout
    private lateinit var etProductionLine : EditText
    private var strProductionLine : String? = null


    private val alAql = ArrayList<KeyValue>()
    private val alInspectionLevel = ArrayList<KeyValue>()

    private val alVendors = ArrayList<KeyValue>()
    private val alUnit = ArrayList<KeyValue>()
    private val lBrandVendors = ArrayList<KeyValue>()
    private val alBrandVendors = ArrayList<KeyValue>()


    /**
     * Applies a chosen brand. The selected id lives in tvBrand.contentDescription, and the visible
     * name goes in its text. Other selectors read the id back from there, as in
     * setVendorDependentData and setInspectionLevelDependentData.
     */
    private fun setBrandDependentData(id: String, name: String) {
        val loginData = Common.getLoginData(getContext())

        tvBrand.contentDescription = id
        tvBrand.text = name

        // Dependent selections are reset before the brand's AQL, inspection level and vendors are
        // filled in below.
        resetBrandVendorAndUnit(false,true,true)
        resetPOs()
        resetStyles()
        resetColors()
        resetSizes()
        resetLines()

        for(data in loginData.data!!.loginData!!.brands!!) {
            if (id.equals(data.id.toString(), true)) {
                val aql = data.aqlMajor.toString()
                val minorAql = data.aqlMinor.toString()
                // At this point the contentDescription holds the brand's AQL value, not a list
                // key. The matching loop further down swaps in the key.
                findViewById<TextView>(R.id.tvMinorAql).contentDescription = minorAql
                tvAql.contentDescription = aql
                break
            }
        }

        // For brands "67" and "624" the saved inspection level is not used, so the user must pick
        // one. Brand "624" must also pick its major AQL.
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
                    val inspectionLevel = data.inspectionLevel!!
                    tvInspectionLevel.contentDescription = inspectionLevel
                    break
                }
            }

            // Showing name of Inspection Level  from ID
            for (i in 0 until alInspectionLevel.size) {
                // This runs setInspectionLevelDependentData, so the level's name is shown, not
                // just its id.
                if (alInspectionLevel[i].key.equals(tvInspectionLevel.contentDescription.toString(), true)) {
                    setInspectionLevelDependentData(alInspectionLevel[i].key!!, alInspectionLevel[i].value)
                    break
                }
            }
        }

        // Comparing already saved Aql to List Item
        for(item in alAql) {
            val value = item.value
            val key = item.key!!
            val decimal = Common.parseDecimal(value)
            val fl = decimal.toFloat()
            // If the first comparison rewrote tvAql.contentDescription to a key, later items are
            // compared against that key instead of the original value.
            if (fl == Common.parseDecimal(tvAql.contentDescription.toString()).toFloat())
            {
                tvAql.contentDescription = key
                tvAql.text = value
            }

            if (fl == Common.parseDecimal(findViewById<TextView>(R.id.tvMinorAql).contentDescription.toString()).toFloat())
            {
                findViewById<TextView>(R.id.tvMinorAql).text = value
                findViewById<TextView>(R.id.tvMinorAql).contentDescription = key
            }
        }

        // Getting Vendors added against Brand
        val brandVendorsKey = KeyValue.findByKey(id, alBrandVendors)
        // alVendors is filled only if this brand has an entry in alBrandVendors. It is filtered
        // from lBrandVendors by that entry's value.
        if(brandVendorsKey != null)
            alVendors.addAll(KeyValue.filter(lBrandVendors, brandVendorsKey.value))

        // To get PP Styles against Brand in case of Audit Stage = PM
        if (Common.isNetworkAvailable(this)) {
            // For the "PM" stage, styles are fetched for the brand. No vendor lines are fetched
            // here.
            if (tvAuditStage.contentDescription.toString().equals("PM", true)) {
                isEditAudit = false
                getPPStyles(id, "", true)
            }
        }
    }

    private fun setVendorDependentData(id: String, name: String)
    {
        tvVendor.contentDescription = id
        tvVendor.text = name


        val selectedBrandID = tvBrand.contentDescription.toString()
        val selectedAuditStage = tvAuditStage.contentDescription.toString()

        // The unit list is reset before alUnit is refilled from the chosen vendor's units.
        resetBrandVendorAndUnit(false, false,true)

        for (vendor in Common.getLoginData(getContext()).data!!.loginData!!.vendors!!) {
            if (id.equals(vendor.id.toString(), true)) {
                for (unit in vendor.units!!) {
                    alUnit.add(KeyValue(unit.id.toString(), unit.name))
                }

                break
            }
        }

        // In the "PM" stage, POs stay selected across vendor changes.
        if (!tvAuditStage.contentDescription.toString().equals("PM", true)) {
            resetPOs()
        }

        resetStyles()
        resetSizes()
        resetColors()
        resetLines()

        llProductionLine.visibility = View.GONE
        etProductionLine.setText("")


        // With no units, the unit row is hidden and lines are requested right away with unit id
        // "0". Otherwise lines wait for a unit choice.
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

    private fun setVendorUnitDependentData(id: String, name: String)
    {
        tvVendorUnit.contentDescription = id
        tvVendorUnit.text = name

        llProductionLine.visibility = View.GONE
        etProductionLine.setText("")

        val selectedAuditStage = tvAuditStage.contentDescription.toString()

        // Outside the "PM" stage, lines depend on both the vendor and the unit.
        if(!selectedAuditStage.equals("PM", true))
        {
            if(Common.isNetworkAvailable(this)) {
                getLines(tvVendor.contentDescription.toString(), id)
            }
            else
                Common.showToast(getContext(), getString(R.string.connected))
        }

    }

    private fun setInspectionLevelDependentData(id: String, name: String)
    {
        tvInspectionLevel.contentDescription = id
        tvInspectionLevel.text = name

        val selectedBrandID = tvBrand.contentDescription.toString()
        // Only brand "624" rebuilds the AQL list from the inspection level. Levels "1" and "3" get
        // six values up to 4. Level "2" gets five values up to 2.5. Any other level leaves alAql
        // as it was. The major AQL choice is cleared either way.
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

    private fun setMajorAqlDependentData(id: String, name: String) {
        tvAql.contentDescription = id
        tvAql.text = name
    }

    private fun setMinorAqlDependentData(id: String, name: String) {
        findViewById<TextView>(R.id.tvMinorAql).text = name
        findViewById<TextView>(R.id.tvMinorAql).contentDescription = id
    }

    private fun setLineDependentData(id: String, name: String) {
        findViewById<TextView>(R.id.tvProductionLine).text = name
        findViewById<TextView>(R.id.tvProductionLine).contentDescription = id
        strProductionLine = id

        // Line id "-1" opens a free-text field for a production line. In that case
        // strProductionLine becomes "0_" rather than "-1".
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


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK results are handled, and super.onActivityResult is reached only in that
        // case. With RESULT_OK, a null intent throws at data!!.
        if (resultCode == RESULT_OK) {

            // A missing extra gives null, which toString() passes on as the text "null".
            val id: String? = data!!.getStringExtra("Key")
            val name: String? = data.getStringExtra("Value")

            // Request codes not listed here are ignored.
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
     * The auditor id is stored on both the card and the text view.
     */
    private fun setAuditorData(id: String, name: String) {
        findViewById<TextView>(R.id.tvAuditor).text = name
        findViewById<View>(R.id.cvAuditor).contentDescription = id
        findViewById<TextView>(R.id.tvAuditor).contentDescription = id
    }

}
