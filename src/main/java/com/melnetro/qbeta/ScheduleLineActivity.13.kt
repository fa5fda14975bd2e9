package com.melnetro.qbeta

import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue

class ScheduleLineActivity : BaseActivity() {

    private lateinit var strPos: String
    private lateinit var alStyles: ArrayList<KeyValue>
    private lateinit var alColors: ArrayList<KeyValue>
    private lateinit var alSizes: ArrayList<KeyValue>
    private val alVendors = ArrayList<KeyValue>()
    private lateinit var alMMS: ArrayList<KeyValue>
    private lateinit var alAllPos: ArrayList<KeyValue>

    private var sAllPos = ArrayList<String>()
    private val alUnit = ArrayList<KeyValue>()

    private var aaPos: ArrayAdapter<String>? = null
    private var mactvPos: MultiAutoCompleteTextView? = null

    private lateinit var checkedDataSizes: ArrayList<String>
    private lateinit var checkedDataColors: ArrayList<String>
    private lateinit var checkedDataMMS: ArrayList<String>
    private lateinit var checkedDataStyles: ArrayList<String>

    private var isSelectedAllColors: Boolean = false
    private var isSelectedAllSizes: Boolean = false
    private var isSelectedAllStyles: Boolean = false
    private var isSelectedAllMMS: Boolean = false

    private var isEditAudit = false

    private val checkColors = booleanArrayOf(false)
    private val checkSizes = booleanArrayOf(false)
    private val checkStyles = booleanArrayOf(false)
    private val checkMMS = booleanArrayOf(false)

    private val checkCCColors = booleanArrayOf(false)
    private val checkCCSizes = booleanArrayOf(false)
    private val checkCCStyles = booleanArrayOf(false)
    private val checkCCMMS = booleanArrayOf(false)

    private var customCheckBoxColors: CustomCheckBox? = null
    private var customCheckBoxSizes: CustomCheckBox? = null
    private var customCheckBoxStyles: CustomCheckBox? = null
    private var customCheckBoxMMS: CustomCheckBox? = null

    private var rvMMS: RecyclerView? = null
    private var rvMMSAdapter: RVCheckBoxes? = null

    private var tvBrand: TextView? = null
    private var tvVendorUnit: TextView? = null
    private var tvVendor: TextView? = null
    private var tvReportType: TextView? = null
    private var tvColors: TextView? = null
    private var tvSizes: TextView? = null
    private var tvStyles: TextView? = null
    private var tvMMS: TextView? = null

    private var elColors: ExpandableLayout? = null
    private var elSizes: ExpandableLayout? = null
    private var elStyles: ExpandableLayout? = null
    private var elMMS: ExpandableLayout? = null

    private var ivColors: ImageView? = null
    private var ivSizes: ImageView? = null
    private var ivStyles: ImageView? = null
    private var ivMMS: ImageView? = null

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

        // Common.noRepeat runs after both branches, so duplicates that got past checkId are still
        // collapsed before the adapter gets its strings.
        alAllPos = Common.noRepeat(alAllPos)
        // sAllPos is filled again from the de-duplicated list. In the non-PPM branch names were
        // already added above, so that path can add each name twice.
        alAllPos.forEach {
            sAllPos.add(it.value)
        }

        aaPos = ArrayAdapter(this, R.layout.multi_auto_complete_text_model, R.id.tvItem, sAllPos)
        mactvPos?.setAdapter(aaPos)
        resetLineItems()
    }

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
        // The unit is cleared only when units were loaded. Otherwise the unit label and its id are
        // left as they are, even when unit is true.
        if (alUnit.size > 0) {
            if (unit)
            {
                alUnit.clear()
                tvVendorUnit?.text = getString(R.string.selectVendorUnit)
                tvVendorUnit?.contentDescription = ""
            }
        }
    }

    private fun resetPOs()
    {
        // Nothing is reset when no POs are loaded, so strPos keeps its old value in that case.
        if (alAllPos.isNotEmpty())
        {
            mactvPos?.setText("")
            alAllPos.clear()
            strPos = ""
        }
    }

    /**
     * Every MMS selection flag, the checkbox and the expander are reset together so they cannot
     * disagree. ivMMS must already be bound, or the !! throws.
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
     * Same reset as resetMMS, applied to colours.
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
     * Same reset as resetMMS, applied to sizes.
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
     * Same reset applied to styles. The label uses the PO prompt because style entries here are
     * POs.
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

    private fun setStyleData(record: KeyValue)
    {
        findViewById<View>(R.id.llStyles).visibility = View.VISIBLE

        val strSelectedPos = mutableListOf<String>()
        // strPos is a comma-separated list of selected style ids. Splitting an empty strPos gives
        // one empty string, so index 0 in the logs below always exists.
        strSelectedPos.addAll(strPos.split(",".toRegex()).toTypedArray())

        if (!isEditAudit) {

            record.data?.posData?.lineItems!!.forEach { lineData ->

                Log.e("styleData1", strPos+" : "+lineData.styleId+ " : "+ strSelectedPos.size+" : "+ strSelectedPos[0])

                // Only line items whose style id is among the selected POs become style entries,
                // keyed by PO id and labelled by PO number.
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

        // The same PO can appear on several line items, so duplicates are collapsed before the
        // adapter is built.
        alStyles = Common.noRepeat(alStyles)
        Log.e("styleData2", alStyles.size.toString())

        // Order matters here. The adapter and the single-style shortcut must see the final
        // alStyles before colours, the all-checkbox and MMS are derived from it.
        setStyleAdapter(record)
        singleStyle()
        setColorsData(record)
        selectStyleAll(record)
        setMMSData(record)
        selectMMSAll(record)



    }

    private fun setMMSData(record: KeyValue)
    {
        // MMS state is cleared first, so rebuilding for a new PO selection never keeps sets or
        // checks from the old one.
        resetMMS()

        val strSelectedPos = mutableListOf<String>()
        strSelectedPos.addAll(strPos.split(",".toRegex()).toTypedArray())

        findViewById<View>(R.id.llMMSAll).visibility = View.VISIBLE

        // If stylesData or its msSets is null, the !! throws and the catch loads the sets from
        // scheduleData instead. If that is also null, the exception escapes.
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

        // A set shared by several selected styles would otherwise show once per style.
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

    private fun setMMSAdapter(record: KeyValue)
    {
        rvMMS?.layoutManager = LinearLayoutManager(this@ScheduleLineActivity)
        rvMMSAdapter = RVCheckBoxes(this@ScheduleLineActivity, alMMS, "MMS",record)
        rvMMS?.adapter = rvMMSAdapter
        rvMMS?.isNestedScrollingEnabled = false

        // Saved MMS selections are applied only if any exist. Keys that are no longer in alMMS are
        // skipped for the label but still count in checkedDataMMS.
        if (saveData.checkedDataMMS.isNotEmpty())
        {
            val ids = StringBuilder()
            val idArray = StringBuilder()
            var sId = ""
            var sMMS = ""

            // This takes the saved list itself rather than a copy, so later adds to checkedDataMMS
            // also change saveData.
            checkedDataMMS = saveData.checkedDataMMS

            for (i in 0 until checkedDataMMS.size)
            {
                for (item in alMMS) {
                    // Keys are compared ignoring case, and the first match ends the inner search.
                    if (checkedDataMMS[i].equals(item.key,true))
                    {
                        ids.append(item.value).append(", ")
                        idArray.append(item.key).append(",")
                        break
                    }
                }

            }

            try {
                // Trims the trailing "," from the keys and ", " from the labels, e.g. "12,15,"
                // becomes "12,15" and "A, B, " becomes "A, B". If no saved key matched, both
                // builders are empty, substring throws, and the values stay "".
                sMMS = idArray.toString().substring(0, idArray.toString().length - 1)
                sId = ids.toString().substring(0, ids.toString().length - 2)
            }
            catch (e:Exception)
            {
                e.printStackTrace()
            }

            tvMMS?.text = sId
            tvMMS?.contentDescription = sMMS

            // An empty label here means no saved MMS key matched the current list, so the
            // placeholder text is shown again.
            if (sId == "")
            {
                tvMMS?.text = getString(R.string.smms)
            }

            // The size of the saved list is compared with the number of options, not with the
            // number of matches. All is therefore marked whenever the counts are equal.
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

    private fun singleMMS() {
        // With exactly one set there is nothing to choose, so the select-all row is hidden and the
        // set is selected automatically. The contains check keeps repeated calls from adding it
        // twice.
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
}
