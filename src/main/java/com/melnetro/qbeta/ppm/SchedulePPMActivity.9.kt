package com.melnetro.qbeta.ppm

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue

class SchedulePPMActivity : BaseActivity() {

    private lateinit var tvStyles: TextView
    private lateinit var tvColors: TextView
    private lateinit var tvSizes: TextView
    private lateinit var rvStyles: RecyclerView
    private lateinit var rvColors: RecyclerView
    private lateinit var rvSizes: RecyclerView
    private lateinit var elStyles: ExpandableLayout
    private lateinit var ivStyles: ImageView
    private var isSelectedAllStyles: Boolean = false
    private lateinit var customCheckBoxStyles: CustomCheckBox
    private var isEditAudit = false

    private val checkStyles = booleanArrayOf(false)
    private val checkCCStyles = booleanArrayOf(false)

    private var strPos: String? = null

    private lateinit var rvStylesAdapter: RVCheckBoxes
    private lateinit var rvColorsAdapter: RVCheckBoxes
    private lateinit var rvSizesAdapter: RVCheckBoxes

    private var alSizes = ArrayList<KeyValue>()
    private var alStyles = ArrayList<KeyValue>()
    private var alColors = ArrayList<KeyValue>()

    private val alAuditStages = ArrayList<KeyValue>()
    private val alReportStages = ArrayList<KeyValue>()
    private val alAuditStage = ArrayList<KeyValue>()

    private val checkedDataSizes = ArrayList<String>()
    private val checkedDataColors = ArrayList<String>()
    private val checkedDataStyles = ArrayList<String>()

    private fun resetStyles() {
        tvStyles.text = getString(R.string.selectStyles)
        alStyles.clear()
        checkedDataStyles.clear()
        customCheckBoxStyles.isChecked = false
        isSelectedAllStyles = false

        // Single-element arrays hold the flags so lambdas elsewhere can change them; both are
        // cleared here together with the select-all box.
        checkCCStyles[0] = false
        checkStyles[0] = false

        tvStyles.contentDescription = ""

        // The list is collapsed and its arrow turned back to 0 degrees so the view matches the
        // cleared selection.
        elStyles.collapse(true)
        ivStyles.animate().rotation(0f).start()
    }

    private fun setStyleData(keyValue: KeyValue) {
        findViewById<View>(R.id.llStyles).visibility = View.VISIBLE
        if (!isEditAudit) {
            keyValue.data!!.posData!!.lineItems!!.let {
                for (items in it) {
                    this.alStyles.add(KeyValue(items.styleId.toString(), items.styleNo!!))
                }
            }
        } else {
            keyValue.data!!.scheduleData!!.lineItems!!.let {
                for (items in it) {
                    this.alStyles.add(KeyValue(items.styleId.toString(), items.styleNo!!))
                }
            }
        }
        // Duplicates are removed after collection because several line items share one style; this
        // list is what later steps read, so it must be deduplicated before the adapter is built.
        alStyles = Common.noRepeat(alStyles)

        // Order matters: the adapter and singleStyle must run before setColorsData, because colors
        // are filtered by checkedDataStyles, which singleStyle may fill with the only style.
        setStyleAdapter(keyValue)
        singleStyle()
        setColorsData(keyValue)
        selectStyleAll(keyValue)


        // The PO list is built only for a new audit; when editing, strPos keeps whatever it held
        // before.
        if (!isEditAudit) {
            val alPos = ArrayList<KeyValue>()

            keyValue.data!!.posData!!.lineItems!!.let {
                for (items in it) {
                    alPos.add(KeyValue(items.poId.toString(), items.poNo!!))
                }
            }
            // Line items repeat a PO once per style, color and size, so keys are deduplicated
            // before joining; for POs 12, 12, 15 the result is "12,15".
            val nrPOs = Common.noRepeat(alPos)

            val pos = StringBuilder()
            nrPOs.forEachIndexed { _, p ->
                pos.append(p.key).append(",")
            }
            strPos = pos.toString()

            try {
                // Strips the single trailing comma left by the loop; with no line items strPos is
                // "" and is left as is.
                if (strPos?.endsWith(",", ignoreCase = true)!!) {
                    strPos = strPos!!.substring(0, strPos!!.length - 1)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun setStyleAdapter(keyValue: KeyValue) {
        rvStyles.layoutManager = LinearLayoutManager(this)
        rvStylesAdapter = RVCheckBoxes(this@SchedulePPMActivity, alStyles, "Styles", keyValue)
        rvStyles.adapter = rvStylesAdapter
        rvStyles.isNestedScrollingEnabled = false
        rvStylesAdapter.notifyDataSetChanged()
    }

    private fun setColorsAdapter(keyValue: KeyValue) {
        rvColors.layoutManager = LinearLayoutManager(this)
        rvColorsAdapter = RVCheckBoxes(this@SchedulePPMActivity, alColors, "Colors", keyValue)
        rvColors.adapter = rvColorsAdapter
        rvColors.isNestedScrollingEnabled = false
        rvColorsAdapter.notifyDataSetChanged()
    }


    private fun setSizesAdapter(keyValue: KeyValue) {
        rvSizes.layoutManager = LinearLayoutManager(this)
        rvSizesAdapter = RVCheckBoxes(this@SchedulePPMActivity, alSizes, "Sizes", keyValue)
        rvSizes.adapter = rvSizesAdapter
        rvSizes.isNestedScrollingEnabled = false
        rvSizesAdapter.notifyDataSetChanged()
    }


    private fun singleStyle() {
        // With exactly one style there is nothing to choose: the picker is hidden and that style
        // is checked automatically, so the color and size steps see it as selected.
        if (alStyles.size == 1) {
            findViewById<View>(R.id.llStyles).visibility = View.GONE
            tvStyles.text = alStyles[0].value
            tvStyles.contentDescription = alStyles[0].key
            // The contains check keeps repeated calls from adding the same key twice.
            if (!checkedDataStyles.contains(alStyles[0].key)) {
                checkedDataStyles.add(alStyles[0].key!!)
            }
        }
    }

    private fun setColorsData(keyValue: KeyValue) {
        // Colors are rebuilt from scratch on every call so that colors of styles no longer checked
        // do not remain.
        resetColors()
        findViewById<View>(R.id.llColorsAll).visibility = View.VISIBLE
        if (!isEditAudit) {
            keyValue.data!!.posData!!.lineItems!!.let {
                for (items in it) {
                    // Only colors belonging to a checked style are offered; with no style checked
                    // the color list stays empty.
                    if (checkedDataStyles.contains(items.styleId.toString())) {
                        this.alColors.add(
                            KeyValue(
                                items.colorId.toString(),
                                items.colorName!!
                            )
                        )
                    }

                }
            }
        } else {
            keyValue.data!!.scheduleData!!.lineItems!!.let {
                for (items in it) {
                    if (checkedDataStyles.contains(items.styleId.toString())) {
                        this.alColors.add(
                            KeyValue(
                                items.colorId.toString(),
                                items.colorName!!
                            )
                        )
                    }

                }
            }
        }
        alColors = Common.noRepeat(alColors)

        setColorsAdapter(keyValue)
        // singleColor must run before setSizesData, because sizes are filtered by
        // checkedDataColors, which it may fill.
        singleColor()
        setSizesData(keyValue)
        selectColorsAll(keyValue)
    }

    private fun singleColor() {
        if (alColors.size == 1) {
            findViewById<View>(R.id.llColorsAll).visibility = View.GONE
            tvColors.text = alColors[0].value
            // This stores the color name, while singleStyle and singleSize store the key.
            tvColors.contentDescription = alColors[0].value

            if (!checkedDataColors.contains(alColors[0].key)) {
                checkedDataColors.add(alColors[0].key!!)
            }
        }
    }

    private fun setSizesData(keyValue: KeyValue) {
        // Sizes are rebuilt on every call so that a change of style or color cannot leave stale
        // sizes behind.
        resetSizes()
        findViewById<View>(R.id.llSizesAll).visibility = View.VISIBLE
        if (!isEditAudit) {
            keyValue.data!!.posData!!.lineItems!!.let {
                for (items in it) {
                    // A size is offered only when both its style and its color are checked, so
                    // every size shown exists as a real line item.
                    if (checkedDataStyles.contains(items.styleId.toString()) && checkedDataColors.contains(
                            items.colorId.toString()
                        )
                    ) {
                        this.alSizes.add(
                            KeyValue(
                                items.sizeId.toString(),
                                items.sizeName!!
                            )
                        )
                    }

                }
            }
        } else {
            keyValue.data!!.scheduleData!!.lineItems!!.let {
                for (items in it) {
                    if (checkedDataStyles.contains(items.styleId.toString()) && checkedDataColors.contains(
                            items.colorId.toString()
                        )
                    ) {
                        this.alSizes.add(
                            KeyValue(
                                items.sizeId.toString(),
                                items.sizeName!!
                            )
                        )
                    }

                }
            }
        }
        alSizes = Common.noRepeat(alSizes)

        setSizesAdapter(keyValue)
        singleSize()
        selectSizesAll(keyValue)

    }

    private fun singleSize() {
        if (alSizes.size == 1) {
            findViewById<View>(R.id.llSizesAll).visibility = View.GONE
            tvSizes.text = alSizes[0].value
            tvSizes.contentDescription = alSizes[0].key

            if (!checkedDataSizes.contains(alSizes[0].key)) {
                checkedDataSizes.add(alSizes[0].key!!)
            }
        }
    }


    // Audit stages allowed for the given report stage; an empty stage list allows all audit stages
    private fun resetStagesList(id: String): ArrayList<KeyValue> {
        // alAuditStage is shared and cleared on each call, so a list returned earlier changes as
        // well; if the report stage id is unknown, the result is empty.
        alAuditStage.clear()

        KeyValue.findByKey(id, alReportStages)?.let {
            val tempArray = it.value?.split(",")
            val alTempArray = ArrayList<KeyValue>()

            if (it.value?.equals("", ignoreCase = true) == true) {
                alTempArray.addAll(alAuditStages)
            } else {
                // Ids in the comma list that match no audit stage are skipped without error.
                tempArray?.forEach { id ->
                    KeyValue.findByKey(
                        id,
                        alAuditStages
                    )?.let { alTempArray.add(it) }
                }
            }
            alTempArray.forEach { stage ->
                alAuditStage.add(stage)
            }
        }
        return alAuditStage
    }
}
