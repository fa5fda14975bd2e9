package com.melnetro.qbeta

import android.view.View
import android.widget.TextView
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.KeyValue

class ScheduleLineActivity : BaseActivity() {
    private var tvColors: TextView? = null
    private var tvSizes: TextView? = null
    private var customCheckBoxColors: CustomCheckBox? = null
    private var customCheckBoxSizes: CustomCheckBox? = null
    /**
     * A one-element array holds the toggle flag as a mutable cell.
     */
    private val checkCCColors = booleanArrayOf(false)
    private val checkCCSizes = booleanArrayOf(false)
    private var isSelectedAllColors = false
    private var isSelectedAllSizes = false
    private lateinit var alColors: ArrayList<KeyValue>
    private lateinit var alSizes: ArrayList<KeyValue>
    private lateinit var checkedDataColors: ArrayList<String>
    private lateinit var checkedDataSizes: ArrayList<String>

    private fun selectColorsData(keyValue: KeyValue,isSelectAll:Boolean) {
        if (isSelectAll) {
            // The select-all press toggles. The first press fills the selection with every key,
            // and the next press empties it. checkCCColors[0] records which of the two happened
            // last.
            if (!checkCCColors[0]) {
                checkedDataColors.clear()
                isSelectedAllColors = true
                customCheckBoxColors?.isChecked = true
                for (i in alColors.indices) {
                    checkedDataColors.add(alColors[i].key.toString())
                }
                checkCCColors[0] = true
            } else {
                checkedDataColors.clear()
                isSelectedAllColors = false
                customCheckBoxColors?.isChecked = false
                checkCCColors[0] = false
            }
        }
        saveData.checkedDataColors = checkedDataColors
        val sbText = StringBuilder()
        val sbValue = StringBuilder()
        // Output follows the order of checkedDataColors, not the order of alColors.
        for (i in checkedDataColors.indices) {
            for (kv in alColors) {
                // Keys match case-insensitively. The break stops at the first match, so each
                // checked key adds its text only once.
                if (checkedDataColors[i].equals(kv.key, ignoreCase = true)) {
                    sbText.append(kv.value).append(", ")
                    sbValue.append(kv.key).append(",")
                    break
                }
            }
        }
        // If every item ends up checked one by one, this marks the state as all-selected, so the
        // next select-all press clears the selection.
        if (checkedDataColors.size == alColors.size) {
            isSelectedAllColors = true
            customCheckBoxColors?.isChecked = true
            checkCCColors[0] = true
        }
        var data = ""
        var keyColors = ""
        // Strip the trailing separators; an empty selection ends up in the catch
        try {
            keyColors = sbValue.toString()
            // With keys 3 and 7, "3,7," becomes "3,7". The display text drops two characters
            // because its separator is ", ".
            keyColors = keyColors.substring(0, keyColors.length - 1)
            data = sbText.toString()
            data = data.substring(0, data.length - 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        tvColors?.text = data
        // The comma-joined keys are kept in contentDescription, and the visible text shows the
        // values.
        tvColors?.contentDescription = keyColors
        // No matching selection leaves data empty, so the prompt text is shown instead.
        if (data == "") {
            tvColors?.text = getString(R.string.selectColors)
        }
        setColorsAdapter(keyValue)
        // A change of colors also rebuilds the sizes data.
        setSizesData(keyValue)
    }

    private fun selectSizesAll(keyValue: KeyValue) {
        // Each tap on cbCheck toggles select-all for sizes.
        findViewById<View>(R.id.cbCheck).setOnClickListener {
            setFocusable()
            selectSizesData(keyValue,true)
        }
    }

    private fun selectSizesData(keyValue: KeyValue,isSelectAll:Boolean) {
        if (isSelectAll) {
            if (!checkCCSizes[0]) {
                checkedDataSizes.clear()
                isSelectedAllSizes = true
                customCheckBoxSizes?.isChecked = true
                for (i in alSizes.indices) {
                    checkedDataSizes.add(alSizes[i].key.toString())
                }
                checkCCSizes[0] = true
            } else {
                checkedDataSizes.clear()
                isSelectedAllSizes = false
                customCheckBoxSizes?.isChecked = false
                checkCCSizes[0] = false
            }
        }
        saveData.checkedDataSizes = checkedDataSizes
        val sbText = StringBuilder()
        val sbValue = StringBuilder()
        for (i in checkedDataSizes.indices) {
            for (kv in alSizes) {
                if (checkedDataSizes[i].equals(kv.key, ignoreCase = true)) {
                    sbText.append(kv.value).append(", ")
                    sbValue.append(kv.key).append(",")
                    break
                }
            }
        }
        // Same promotion as for colors. A full manual selection counts as select-all.
        if (checkedDataSizes.size == alSizes.size) {
            isSelectedAllSizes = true
            customCheckBoxSizes?.isChecked = true
            checkCCSizes[0] = true
        }
        var data = ""
        var keySizes = ""
        // Strip the trailing separators; an empty selection ends up in the catch
        try {
            keySizes = sbValue.toString()
            // With keys S and M, "S,M," becomes "S,M".
            keySizes = keySizes.substring(0, keySizes.length - 1)
            data = sbText.toString()
            data = data.substring(0, data.length - 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        tvSizes?.text = data
        tvSizes?.contentDescription = keySizes
        if (data == "") {
            tvSizes?.text = getString(R.string.selectSizes)
        }
        setSizesAdapter(keyValue)
    }
}
