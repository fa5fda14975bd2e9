package com.melnetro.qbeta

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.KeyValue

/**
 * Builds the style, colour and size selection lists, their adapters and summary texts,
 * and resolves stage lists. Relies on these members declared elsewhere in the class:
 *
 *   val saveData: SaveData
 *   private fun selectMMSAll(keyValue: KeyValue)
 *   private fun selectColorsAll(keyValue: KeyValue)
 *   private fun selectSizesAll(keyValue: KeyValue)
 *   private fun resetColors()
 *   private fun resetSizes()
 *   private fun setMMSData(keyValue: KeyValue)
 *   class RVCheckBoxes : RecyclerView.Adapter<RVCheckBoxes.ViewHolder>
 */
class ScheduleLineActivity : BaseActivity() {

    private var tvSizes: TextView? = null
    private var tvStyles: TextView? = null
    private var tvColors: TextView? = null
    private var rvStyles: RecyclerView? = null
    private var rvColors: RecyclerView? = null
    private var rvSizes: RecyclerView? = null
    private var rvStylesAdapter: RVCheckBoxes? = null
    private var rvColorsAdapter: RVCheckBoxes? = null
    private var rvSizesAdapter: RVCheckBoxes? = null
    private var customCheckBoxStyles: CustomCheckBox? = null
    private var customCheckBoxColors: CustomCheckBox? = null
    private var customCheckBoxSizes: CustomCheckBox? = null
    private var isSelectedAllStyles: Boolean = false
    private var isSelectedAllColors: Boolean = false
    private var isSelectedAllSizes: Boolean = false
    private val checkCCStyles: BooleanArray = BooleanArray(1) { false }
    private val checkCCColors: BooleanArray = BooleanArray(1) { false }
    private val checkCCSizes: BooleanArray = BooleanArray(1) { false }
    private lateinit var strPos: String
    private lateinit var alStyles: ArrayList<KeyValue>
    private lateinit var alColors: ArrayList<KeyValue>
    private lateinit var alSizes: ArrayList<KeyValue>
    private val alAuditStages: ArrayList<KeyValue> = ArrayList()
    private val alReportStages: ArrayList<KeyValue> = ArrayList()
    private val alAuditStage: ArrayList<KeyValue> = ArrayList()
    private var checkedDataStyles: ArrayList<String> = ArrayList()
    private var checkedDataColors: ArrayList<String> = ArrayList()
    private var checkedDataSizes: ArrayList<String> = ArrayList()
    private var isEditAudit: Boolean = false

    private fun setStyleAdapter(keyValue: KeyValue) {

        rvStyles?.layoutManager = LinearLayoutManager(this)
        rvStylesAdapter = RVCheckBoxes(this, alStyles, "Styles", keyValue)
        rvStyles?.adapter = rvStylesAdapter
        rvStyles?.setNestedScrollingEnabled(false)

        if (saveData.checkedDataStyles.isNotEmpty()) {
            var strName = ""
            var strId = ""

            // This shares the saveData list rather than copying it, so later adds such as the one
            // in singleStyle also land in saveData.checkedDataStyles.
            checkedDataStyles = saveData.checkedDataStyles
            for (i in 0 until checkedDataStyles.size) {
                for (value in alStyles) {

                    // Keys match ignoring case, and only the first matching style is taken per
                    // saved key.
                    if (checkedDataStyles[i].equals(value.key, true)) {
                        strName += value.value + ", "
                        strId += value.key + ","
                        break
                    }
                }
            }

            // Drop the trailing separators
            try {
                // Each match appended "," and ", ", so cutting one and two chars drops them; keys
                // "12","40" give "12,40". With no match strId is empty, substring(0, -1) throws,
                // and both strings stay empty.
                strId = strId.substring(0, strId.length - 1)
                strName = strName.substring(0, strName.length - 2)

            } catch (e: Exception) {
                e.printStackTrace()
            }

            tvStyles?.text = strName
            tvStyles?.contentDescription = strId

            // Reached when no saved key matched any listed style, leaving the prompt text instead
            // of a blank label.
            if (strName == "") tvStyles?.text = getString(R.string.selectStyles)

            // Select-all is restored by count alone: the saved list must be as long as the style
            // list.
            if (alStyles.size == checkedDataStyles.size) {
                isSelectedAllStyles = true
                customCheckBoxStyles?.isChecked = true
                customCheckBoxStyles?.setChecked(true, true)
                checkCCStyles[0] = true
            }

        }

        rvStylesAdapter?.notifyDataSetChanged()

    }

    private fun setColorsAdapter(keyValue: KeyValue) {

        rvColors?.layoutManager = LinearLayoutManager(this)
        rvColorsAdapter = RVCheckBoxes(this, alColors, "Colors", keyValue)
        rvColors?.adapter = rvColorsAdapter
        rvColors?.setNestedScrollingEnabled(false)

        if (saveData.checkedDataColors.isNotEmpty()) {
            var strName = ""
            var strId = ""

            checkedDataColors = saveData.checkedDataColors
            for (i in 0 until checkedDataColors.size) {
                for (value in alColors) {

                    if (checkedDataColors[i].equals(value.key, true)) {
                        strName += value.value + ", "
                        strId += value.key + ","
                        break
                    }
                }
            }

            // Drop the trailing separators
            try {
                // Same trimming as for styles; an empty result throws here and the labels stay
                // empty.
                strId = strId.substring(0, strId.length - 1)
                strName = strName.substring(0, strName.length - 2)

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            tvColors?.text = strName
            tvColors?.contentDescription = strId

            if (strName == "") tvColors?.text = getString(R.string.selectColors)

            if (alColors.size == checkedDataColors.size) {
                isSelectedAllColors = true
                customCheckBoxColors?.isChecked = true
                customCheckBoxColors?.setChecked(true, true)
                checkCCColors[0] = true
            }

        }

        rvColorsAdapter?.notifyDataSetChanged()

    }

    private fun setSizesAdapter(keyValue: KeyValue) {

        rvSizes?.layoutManager = LinearLayoutManager(this)
        rvSizesAdapter = RVCheckBoxes(this, alSizes, "Sizes", keyValue)
        rvSizes?.adapter = rvSizesAdapter
        rvSizes?.setNestedScrollingEnabled(false)

        if (saveData.checkedDataSizes.isNotEmpty()) {
            var strName = ""
            var strId = ""

            checkedDataSizes = saveData.checkedDataSizes
            for (i in 0 until checkedDataSizes.size) {
                for (value in alSizes) {

                    if (checkedDataSizes[i].equals(value.key, true)) {
                        strName += value.value + ", "
                        strId += value.key + ","
                        break
                    }
                }
            }

            // Drop the trailing separators
            try {
                // Same trimming as for styles; an empty result throws here and the labels stay
                // empty.
                strId = strId.substring(0, strId.length - 1)
                strName = strName.substring(0, strName.length - 2)

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            tvSizes?.text = strName
            tvSizes?.contentDescription = strId

            if (strName == "") tvSizes?.text = getString(R.string.selectSizes)

            if (alSizes.size == checkedDataSizes.size) {
                isSelectedAllSizes = true
                customCheckBoxSizes?.isChecked = true
                customCheckBoxSizes?.setChecked(true, true)
                checkCCSizes[0] = true
            }

        }

        rvSizesAdapter?.notifyDataSetChanged()

    }

    /**
     * With a single style the chooser is hidden and that style is selected without user input.
     */
    private fun singleStyle() {
        if (alStyles.size == 1) {
            findViewById<View>(R.id.llStyles).visibility = View.GONE
            tvStyles?.text = alStyles[0].value
            tvStyles?.contentDescription = alStyles[0].key
            // The contains check keeps repeated calls from adding the same key twice.
            if (!checkedDataStyles.contains(alStyles[0].key)) checkedDataStyles.add(alStyles[0].key.toString())
        }
    }

    private fun setColorsData(keyValue: KeyValue) {

        resetColors()
        // strPos is split on commas; an empty strPos yields one empty id, which matches no style.
        val strIds = strPos.split(",".toRegex())
        val tempAlColors: ArrayList<String> = ArrayList(strIds.toTypedArray().toList())

        findViewById<View>(R.id.llColorsAll).visibility = View.VISIBLE

        if (!isEditAudit) {
            // The !! throws if the data has no line items. A colour is offered only when its line
            // item's style is in strPos and its poId is among the checked styles.
            for (items in keyValue.data?.posData?.lineItems!!) {
                Log.e("styleData12", strPos + " : " + items.styleId.toString() + " : " + tempAlColors.size + " : " + tempAlColors[0] + " : " + items.poId)
                if (tempAlColors.contains(items.styleId.toString()) &&
                    checkedDataStyles.contains(items.poId.toString())
                ) {
                    // One entry is added per matching line item, so the same colour can be added
                    // more than once before noRepeat.
                    alColors.add(KeyValue(items.colorId.toString(), items.colorName.toString()))
                }
            }
        } else {

            // When editing, colours come from the schedule's line items instead of the PO data.
            for (items in keyValue.data?.scheduleData?.lineItems!!) {
                if (tempAlColors.contains(items.styleId.toString()) &&
                    checkedDataStyles.contains(items.poId.toString())
                ) {
                    alColors.add(KeyValue(items.colorId.toString(), items.colorName.toString()))
                }
            }
        }

        alColors = Common.noRepeat(alColors)

        // Order matters: the adapter needs the filled list, singleColor may add to
        // checkedDataColors, and setSizesData filters on those checked colours.
        setColorsAdapter(keyValue)
        singleColor()
        setSizesData(keyValue)
        selectColorsAll(keyValue)

    }

    /**
     * With a single colour the select-all row is hidden and that colour is selected automatically.
     */
    private fun singleColor() {
        if (alColors.size == 1) {
            findViewById<View>(R.id.llColorsAll).visibility = View.GONE
            tvColors?.text = alColors[0].value
            tvColors?.contentDescription = alColors[0].key
            if (!checkedDataColors.contains(alColors[0].key)) checkedDataColors.add(alColors[0].key.toString())
        }
    }

    private fun setSizesData(keyValue: KeyValue) {

        resetSizes()
        val strIds = strPos.split(",".toRegex())
        val tempAlSizes: ArrayList<String> = ArrayList(strIds.toTypedArray().toList())
        findViewById<View>(R.id.llSizesAll).visibility = View.VISIBLE

        if (!isEditAudit) {
            // Sorting by sizeId makes the size list appear in sizeId order. A size also needs its
            // colour checked.
            for (items in keyValue.data?.posData?.lineItems?.sortedBy { it.sizeId }!!) {
                if (tempAlSizes.contains(items.styleId.toString()) &&
                    checkedDataStyles.contains(items.poId.toString()) &&
                    checkedDataColors.contains(items.colorId.toString())
                ) {
                    alSizes.add(KeyValue(items.sizeId.toString(), items.sizeName.toString()))
                }
            }
        } else {
            // When editing, sizes come from the schedule's line items instead of the PO data.
            for (items in keyValue.data?.scheduleData?.lineItems?.sortedBy { it.sizeId }!!) {
                if (tempAlSizes.contains(items.styleId.toString()) &&
                    checkedDataStyles.contains(items.poId.toString()) &&
                    checkedDataColors.contains(items.colorId.toString())
                ) {
                    alSizes.add(KeyValue(items.sizeId.toString(), items.sizeName.toString()))
                }
            }
        }
        alSizes = Common.noRepeat(alSizes)

        // The adapter is built first, then singleSize may auto-select, before the MMS data that
        // follows is derived.
        setSizesAdapter(keyValue)
        singleSize()
        selectSizesAll(keyValue)
        setMMSData(keyValue)
        selectMMSAll(keyValue)

    }

    /**
     * With a single size the select-all row is hidden and that size is selected automatically.
     */
    private fun singleSize() {
        if (alSizes.size == 1) {
            findViewById<View>(R.id.llSizesAll).visibility = View.GONE
            tvSizes?.text = alSizes[0].value
            tvSizes?.contentDescription = alSizes[0].key
            if (!checkedDataSizes.contains(alSizes[0].key)) checkedDataSizes.add(alSizes[0].key.toString())
        }
    }

    // Collects the audit stages listed for the given report stage; an empty list means all stages
    private fun resetStagesList(id: String): ArrayList<KeyValue> {
        // The same list instance is cleared and returned on every call, so a list returned earlier
        // changes too.
        alAuditStage.clear()

        val rStages =
            KeyValue.findByKey(
                id,
                alReportStages
            )

        // An id not found among report stages leaves the result empty.
        if (rStages != null) {
            val hideByDefault: List<String> = rStages.value.split(
                ","
            )

            val tempAlreadyAddedStage = ArrayList<KeyValue>()
            // Splitting "" yields one empty key, which would match nothing, so an empty value is
            // handled apart and means every audit stage.
            if (rStages.value.equals("", true)) {
                tempAlreadyAddedStage.addAll(alAuditStages)
            } else {
                for (hide in hideByDefault.indices) {
                    val stages = KeyValue.findByKey(
                        hideByDefault[hide],
                        alAuditStages
                    )
                    // Listed stage keys missing from alAuditStages are skipped; the rest keep
                    // their listed order.
                    if (stages != null) {
                        tempAlreadyAddedStage.add(stages)
                    }
                }
            }

            for (i in tempAlreadyAddedStage.indices) {
                alAuditStage.add(tempAlreadyAddedStage[i])
            }
        }
        return alAuditStage
    }

}
