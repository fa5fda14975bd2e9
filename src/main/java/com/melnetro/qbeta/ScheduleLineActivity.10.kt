package com.melnetro.qbeta

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.melnetro.qbeta.app.KeyValue

// Handlers that apply a chosen value from a selection screen to the saved schedule and its views,
// and the activity result dispatcher that routes each request code to its handler.
class ScheduleLineActivity : BaseActivity() {

    private var tvBrand: TextView? = null
    private var tvVendor: TextView? = null
    private var tvVendorUnit: TextView? = null
    private var llVendorUnit: LinearLayout? = null
    private var llProductionLine: LinearLayout? = null
    private var etProductionLine: EditText? = null
    private var kvStyles: KeyValue? = null
    private val SELECT_BRAND = 1
    private val SELECT_REPORT_TYPE = 2
    private val SELECT_AUDIT_STAGE = 3
    private val SELECT_VENDOR = 4
    private val SELECT_VENDOR_UNIT = 5
    private val SELECT_AUDITOR = 8
    private val SELECT_LINE_ITEMS = 12
    private val SELECT_INSPECTION_LEVEL = 13
    private val SELECT_AQL = 14
    private val SELECT_MINOR_AQL = 15
    private val SELECT_LINES = 16
    private var isLine = false
    private var isLineItemsEdit = true
    private var tvAql: TextView? = null
    private var tvInspectionLevel: TextView? = null
    private var tvAuditStage: TextView? = null
    private var strProductionLine: String? = null
    private val alAql = ArrayList<KeyValue>()
    private var alSizes = ArrayList<KeyValue>()
    private val alUnit = ArrayList<KeyValue>()

    private fun setVendorDependentData(id: String, name: String, isStyleSearch: Boolean) {
        tvVendor?.contentDescription = id
        tvVendor?.text = name
        saveData.vendorId = id
        saveData.vendor = name

        val strBrand = tvBrand?.contentDescription.toString()
        // Stage "PM" skips all network work here, including the offline toast.
        if (!tvAuditStage?.contentDescription.toString().equals("PM", true)) {
            if (Common.isNetworkAvailable(this)) {
                if (isStyleSearch) {
                    // With network and a style-search call, the method stops here, so units,
                    // resets and line loading below are skipped.
                    return
                }
                getPos(strBrand, id, false, "")
            } else {
                Common.showToast(getContext(), getString(R.string.connected))
            }
        }

        // Runs after getPos is started, so the reset must not clear what getPos fills in on this
        // same path.
        resetBrandVendorAndUnit(false, false, true)

        // collect the units of the chosen vendor
        val vendors = Common.getLoginData(getContext()).data?.loginData?.vendors
        // Throws if the login data has no vendor list. A vendor id with no match leaves alUnit as
        // it was after the reset.
        for (vendor in vendors!!) {
            if (id.equals(vendor.id.toString(), true)) {
                for (unit in vendor.units!!) {
                    alUnit.add(KeyValue(unit.id.toString(), unit.name))
                }
                break
            }
        }

        if (!tvAuditStage?.contentDescription.toString().equals("PM", true)) {
            resetPOs()
        }
        resetStyles()
        resetSizes()
        resetColors()
        resetLines()
        llProductionLine?.visibility = View.GONE
        etProductionLine?.setText("")

        if (alUnit.size != 0) {
            llVendorUnit?.visibility = View.VISIBLE
        } else {
            llVendorUnit?.visibility = View.GONE
            // Lines are loaded straight away only when the vendor has no units. Otherwise they
            // wait for a unit choice, which calls getLines with that unit id.
            if (isLine && Common.isNetworkAvailable(this)) {
                if (!tvAuditStage?.contentDescription.toString().equals("PM", true)) {
                    // "0" is passed as the unit id because this vendor has no units.
                    getLines(id, "0")
                }
            }
        }
    }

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
                Common.showToast(getContext(), getString(R.string.connected))
            }
        }
    }

    private fun setInspectionLevelDependentData(id: String, name: String) {
        saveData.inspectionLevelId = id
        saveData.inspectionLevel = name
        tvInspectionLevel?.contentDescription = id
        tvInspectionLevel?.text = name

        // The AQL list is rebuilt only for brand "624". Any other brand keeps its current list and
        // the chosen major AQL.
        if (tvBrand?.contentDescription.toString().equals("624", true)) {
            tvAql?.text = getString(R.string.selectMajorAql)
            // The earlier major AQL is cleared because it may not be in the new list.
            tvAql?.contentDescription = ""

            // Levels "1" and "3" get six values up to "4". Level "2" gets the same list without
            // "4". Any other level leaves alAql unchanged.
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

    private fun setMajorAqlDependentData(id: String, name: String) {
        saveData.majorAqlId = id
        saveData.majorAql = name
        tvAql?.contentDescription = id
        tvAql?.text = name
    }

    private fun setMinorAqlDependentData(id: String, name: String) {
        saveData.minorAqlId = id
        saveData.minorAql = name
        findViewById<TextView>(R.id.tvMinorAql).text = name
        findViewById<TextView>(R.id.tvMinorAql).contentDescription = id
    }

    private fun setLineDependentData(id: String, name: String) {
        saveData.lineId = id
        saveData.line = name
        findViewById<TextView>(R.id.tvProductionLine).text = name
        findViewById<TextView>(R.id.tvProductionLine).contentDescription = id
        strProductionLine = id
        // "-1" marks a line typed by hand. The edit field is shown and focused, and
        // strProductionLine becomes "0_" in place of the id.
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results are dropped, and super is not called for them.
        if (resultCode == RESULT_OK) {
            // A missing extra becomes the text "null" through toString() and is stored as that
            // value.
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

    private fun setLineItems(id: String, name: String) {
        saveData.lineItemsId = id
        findViewById<View>(R.id.llSizesAll).visibility = View.VISIBLE
        // For example, id "7,9,12" gives three items and shows "3 " followed by the selected-items
        // text. An empty id still counts as one item.
        val arrLineItems = id.split(",").toTypedArray()
        findViewById<TextView>(R.id.tvLineItems).text =
            "${arrLineItems.size} " + getString(R.string.lineItemsSelected)
        findViewById<View>(R.id.cvLineItems).contentDescription = id

        resetSizes()
        // Line items are read from the JSON last stored under "SchLineItems". If nothing was
        // stored, kvStyles is null and the !! calls below throw.
        val strLineItems = getSharedPreferences("Info", MODE_PRIVATE).getString("SchLineItems", "")
        kvStyles = com.google.gson.Gson().fromJson(strLineItems, KeyValue::class.java)

        // collect the sizes of the chosen line items
        if (isLineItemsEdit) {
            // isLineItemsEdit picks scheduleData or posData as the source. Both are sorted by
            // numeric size number, so sizes come out in size order. A size number that is not
            // numeric throws here.
            val alLineItems =
                kvStyles?.data?.scheduleData?.lineItems?.sortedBy { it.sizenumber.toDouble() }
            // A selected item that does not appear in the list adds no size.
            alLineItems!!.forEach {
                arrLineItems.forEach { ele ->
                    if (ele.equals(it.lineItemId.toString(), true)) {
                        alSizes.add(KeyValue(it.sizeId.toString(), it.sizeName.toString()))
                    }
                }
            }
        } else {
            val alLineItems = kvStyles?.data?.posData?.lineItems?.sortedBy { it.sizenumber.toDouble() }
            alLineItems!!.forEach {
                arrLineItems.forEach { ele ->
                    if (ele.equals(it.lineItemId.toString(), true)) {
                        alSizes.add(KeyValue(it.sizeId.toString(), it.sizeName.toString()))
                    }
                }
            }
        }

        // Line items with the same size add it more than once, so repeats are removed before the
        // adapter is built.
        alSizes = Common.noRepeat(alSizes)
        setSizesAdapter(kvStyles!!)
        singleSize()
        // Runs after the size adapter and singleSize, so all sizes are chosen against the new
        // list.
        selectSizesAll(kvStyles!!)
    }

    private fun setAuditorData(id: String, name: String) {
        saveData.auditorId = id
        saveData.auditorName = name

        findViewById<TextView>(R.id.tvAuditor).text = name
        // The id is set on both the card and the text view, so either one can be read later.
        findViewById<View>(R.id.cvAuditor).contentDescription = id
        findViewById<View>(R.id.tvAuditor).contentDescription = id
    }

}
