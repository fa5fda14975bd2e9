package com.melnetro.qbeta

import android.util.Log
import android.view.View
import android.widget.TextView
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.KeyValue
import java.util.Collections

class ScheduleLineActivity : BaseActivity() {

    private var alStyles = ArrayList<KeyValue>()
    private var alMMS = ArrayList<KeyValue>()
    private var alColors = ArrayList<KeyValue>()
    private lateinit var checkedDataStyles: ArrayList<String>
    private lateinit var checkedDataMMS: ArrayList<String>
    private lateinit var checkedDataColors: ArrayList<String>
    private lateinit var checkedDataSizes: ArrayList<String>

    private var alSizes = ArrayList<KeyValue>()

    private var isSelectedAllStyles = false
    private var isSelectedAllColors = false
    private var isSelectedAllSizes = false
    private var isSelectedAllMMS = false

    private lateinit var strPos: String

    private var tvStyles: TextView?=null
    private var tvSizes: TextView?=null
    private var tvColors: TextView?=null
    private var tvMMS: TextView?=null
    private var isEditAudit = false

    private var isAutoSelection: Boolean = false

    private var customCheckBoxStyles: CustomCheckBox?=null
    private var customCheckBoxColors: CustomCheckBox?=null
    private var customCheckBoxSizes: CustomCheckBox?=null
    private var customCheckBoxMMS: CustomCheckBox?=null

    /**
     * A one-element array works as a mutable boolean flag holder for each "check all" box.
     */
    private val checkCCStyles = BooleanArray(1)
    private val checkCCColors = BooleanArray(1)
    private val checkCCSizes = BooleanArray(1)
    /**
     * checkCCMMS is lateinit, unlike the other flag holders. It must be assigned before
     * selectAllData reaches the MMS block, or that block throws.
     */
    private lateinit var checkCCMMS: BooleanArray

    /**
     * When auto-selection is on, this checks every entry at each level in order: styles, then
     * colors, then sizes, then MMS. Each level fills the list read by the next level's guard.
     * Colors and sizes are filtered by the selections made just before them, so the blocks must
     * keep this order.
     */
    private fun selectAllData(keyValue: KeyValue) {

        //------------------------------------------------Styles---------------------------------------------------------

        if (isAutoSelection && alStyles.size > 0) {
            checkedDataStyles.clear()
            for (i in alStyles.indices) {
                checkedDataStyles.add(alStyles[i].key.toString())
            }
            saveData.checkedDataStyles = checkedDataStyles
            isSelectedAllStyles = true
            customCheckBoxStyles?.setChecked(true)
            checkCCStyles[0] = true

            val strBuilder: java.lang.StringBuilder = java.lang.StringBuilder()
            val strBuilder1: java.lang.StringBuilder = java.lang.StringBuilder()
            for (i in checkedDataStyles.indices) {
                for (item in alStyles) {
                    if (checkedDataStyles[i].equals(item.key, ignoreCase = true)) {
                        strBuilder.append(item.value).append(", ")
                        strBuilder1.append(item.key).append(",")
                        break
                    }
                }
            }
            // Every key was just added, so this always holds here. The check-all state set above
            // is simply set again.
            if (checkedDataStyles.size == alStyles.size) {
                isSelectedAllStyles = true
                customCheckBoxStyles?.setChecked(true)
                checkCCStyles[0] = true
            }

            var mat = ""
            var matId = ""
            try {
                matId = strBuilder1.toString()
                // Both builders end in a separator, so the last one is cut off here. With keys
                // "12" and "15", matId becomes "12,15" and mat becomes "A, B". An empty builder
                // makes substring throw; the catch leaves mat as "", and the placeholder text
                // below covers that case.
                matId = matId.substring(0, matId.length - 1)
                mat = strBuilder.toString()
                mat = mat.substring(0, mat.length - 2)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            tvStyles?.setText(mat)
            tvStyles?.setContentDescription(matId)
            // An empty mat means nothing matched. The prompt text is shown instead, while the
            // content description stays empty.
            if (mat == "") tvStyles?.setText(getString(R.string.selectPOs))
            setStyleAdapter(keyValue)

            // alColors is filled by add() below and is not cleared in this block. Any removal of
            // stale colors has to come from resetColors before this point.
            resetColors()
            val list: ArrayList<String> = ArrayList()
            // The style filter is the split of strPos, not checkedDataStyles. checkedDataStyles is
            // tested against poId, so a line item needs its style in strPos and its PO among the
            // checked keys.
            val array = strPos.split(",").toTypedArray()
            Collections.addAll(list, *array)

            findViewById<View>(R.id.llColorsAll).visibility = View.GONE

            if (!isEditAudit) {
                // The !! throws when data, posData or lineItems is null. No colors are added in
                // that case, and the blocks that follow are never reached.
                keyValue.data?.posData?.lineItems!!.forEach {
                    Log.e(
                        "styleData12",
                        strPos + " : " + it.styleId + " : " + list.size + " : " + list[0] + " : " + it.poId
                    )
                    if (list.contains(it.styleId.toString()) && checkedDataStyles.contains(it.poId.toString())) alColors.add(
                        KeyValue(it.colorId.toString(), it.colorName.toString())
                    )
                }
            } else {
                keyValue.data?.scheduleData?.lineItems!!.forEach {
                    if (list.contains(it.styleId.toString()) && checkedDataStyles.contains(it.poId.toString())) alColors.add(
                        KeyValue(it.colorId.toString(), it.colorName.toString())
                    )
                }
            }
            // A line item gives one color entry per matching row, so a color shared by several
            // rows or POs shows up more than once until noRepeat runs.
            alColors = Common.noRepeat(alColors)
            setColorsAdapter(keyValue)


            findViewById<View>(R.id.llMMSAll).visibility = View.VISIBLE
            if (!isEditAudit) {
                // alMMS is not cleared before these adds, so stale sets from an earlier pass stay
                // in the list. The MMS section dedupes again before it selects.
                keyValue.data?.stylesData?.msSets!!.forEach {
                    if (checkedDataStyles.contains(it.styleId.toString()))
                        alMMS.add(KeyValue(it.setId.toString(), it.setName.toString()))
                }
            } else {
                keyValue.data?.scheduleData?.msSets!!.forEach {
                    if (checkedDataStyles.contains(it.styleId.toString()))
                        alMMS.add(KeyValue(it.setId.toString(), it.setName.toString()))
                }
            }
            alMMS = Common.noRepeat(alMMS)
            setMMSAdapter(keyValue)


        }

        //---------------------------------------------Colors------------------------------------------------------------
        if (isAutoSelection && (alColors.size > 0)) {
            checkedDataColors.clear()
            isSelectedAllColors = true
            customCheckBoxColors?.setChecked(true)

            for (i in alColors.indices) {
                checkedDataColors.add(alColors[i].key.toString())
            }
            saveData.checkedDataColors = checkedDataColors
            checkCCColors[0] = true

            val strBuilder: java.lang.StringBuilder = java.lang.StringBuilder()
            val strBuilder1: java.lang.StringBuilder = java.lang.StringBuilder()
            for (i in checkedDataColors.indices) {
                for (item in alColors) {
                    if (checkedDataColors[i].equals(item.key, ignoreCase = true)) {
                        strBuilder.append(item.value).append(", ")
                        strBuilder1.append(item.key).append(",")
                        break
                    }
                }
            }
            if (checkedDataColors.size == alColors.size) {
                isSelectedAllColors = true
                customCheckBoxColors?.setChecked(true)
                checkCCColors[0] = true
            }

            var mat = ""
            var matId = ""
            try {
                matId = strBuilder1.toString()
                matId = matId.substring(0, matId.length - 1)
                mat = strBuilder.toString()
                mat = mat.substring(0, mat.length - 2)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            tvColors?.setText(mat)
            tvColors?.setContentDescription(matId)
            if (mat == "") tvColors?.setText(getString(R.string.selectColors))
            setColorsAdapter(keyValue)
            resetSizes()

            val list: ArrayList<String> = ArrayList()
            val array = strPos.split(",").toTypedArray()
            Collections.addAll(list, *array)



            findViewById<View>(R.id.llSizesAll).visibility = View.VISIBLE
            if (!isEditAudit) {
                // Sorting by sizeId fixes the display order, and noRepeat keeps the first
                // occurrence of each size. The !! throws when there is no line-item list, just
                // like in the colors step.
                keyValue.data?.posData?.lineItems?.sortedBy { it.sizeId }!!.forEach {
                    // A size is kept only when its line item matches the style list, a checked PO
                    // and a checked color all at once.
                    if (list.contains(it.styleId.toString()) && checkedDataStyles.contains(it.poId.toString()) && checkedDataColors.contains(
                            it.colorId.toString()
                        )
                    ) alSizes.add(KeyValue(it.sizeId.toString(), it.sizeName.toString()))
                }
            } else {
                keyValue.data?.scheduleData?.lineItems?.sortedBy { it.sizeId }!!.forEach {
                    if (list.contains(it.styleId.toString()) && checkedDataStyles.contains(it.poId.toString()) && checkedDataColors.contains(
                            it.colorId.toString()
                        )
                    ) alSizes.add(KeyValue(it.sizeId.toString(), it.sizeName.toString()))
                }
            }
            alSizes = Common.noRepeat(alSizes)
            setSizesAdapter(keyValue)

        }
        // ---------------------------------------------Sizes--------------------------------------------------------------
        if (isAutoSelection && (alSizes.size > 0)) {
            checkedDataSizes.clear()
            isSelectedAllSizes = true
            customCheckBoxSizes?.setChecked(true)
            for (i in alSizes.indices) {
                checkedDataSizes.add(alSizes[i].key.toString())
            }
            saveData.checkedDataSizes = checkedDataSizes
            checkCCSizes[0] = true
            val strBuilder: java.lang.StringBuilder = java.lang.StringBuilder()
            val strBuilder1: java.lang.StringBuilder = java.lang.StringBuilder()
            for (i in checkedDataSizes.indices) {
                for (item in alSizes) {
                    if (checkedDataSizes[i].equals(item.key, ignoreCase = true)) {
                        strBuilder.append(item.value).append(", ")
                        strBuilder1.append(item.key).append(",")
                        break
                    }
                }
            }
            if (checkedDataSizes.size == alSizes.size) {
                isSelectedAllSizes = true
                customCheckBoxSizes?.setChecked(true)
                checkCCSizes[0] = true
            }


            var mat = ""
            var matId = ""
            try {
                matId = strBuilder1.toString()
                matId = matId.substring(0, matId.length - 1)
                mat = strBuilder.toString()
                mat = mat.substring(0, mat.length - 2)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            tvSizes?.setText(mat)
            tvSizes?.setContentDescription(matId)
            if (mat == "") tvSizes?.setText(getString(R.string.selectSizes))
            setSizesAdapter(keyValue)
            // When there is only one size, the "select all" row is hidden, since that single entry
            // is already checked.
            if (alSizes.size == 1) {
                findViewById<View>(R.id.llSizesAll).visibility = View.GONE
            }
        }

        //---------------------------------------------MMS------------------------------------------------------------
        if (isAutoSelection && alMMS.isNotEmpty()) {
            // Sets may have been added from several styles, so duplicates are removed again before
            // every set is checked.
            alMMS = Common.noRepeat(alMMS)
            checkedDataMMS.clear()
            isSelectedAllMMS = true
            customCheckBoxMMS?.setChecked(true)

            for (i in alMMS.indices) {
                checkedDataMMS.add(alMMS[i].key.toString())
            }
            saveData.checkedDataMMS = checkedDataMMS
            checkCCMMS[0] = true

            val strBuilder: java.lang.StringBuilder = java.lang.StringBuilder()
            val strBuilder1: java.lang.StringBuilder = java.lang.StringBuilder()
            for (i in checkedDataMMS.indices) {
                for (item in alMMS) {
                    if (checkedDataMMS[i].equals(item.key, ignoreCase = true)) {
                        // MMS names are joined with newlines, not ", ". For that reason only one
                        // trailing character is removed below.
                        strBuilder.append(item.value).append("\n")
                        strBuilder1.append(item.key).append(",")
                        break
                    }
                }
            }
            if (checkedDataMMS.size == alMMS.size) {
                isSelectedAllMMS = true
                customCheckBoxMMS?.setChecked(true)
                checkCCMMS[0] = true
            }
            var mat = ""
            var matId = ""
            try {
                matId = strBuilder1.toString()
                matId = matId.substring(0, matId.length - 1)
                mat = strBuilder.toString()
                mat = mat.substring(0, mat.length - 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            tvMMS?.setText(mat)
            tvMMS?.setContentDescription(matId)
            if (mat == "") tvMMS?.setText(getString(R.string.smms))
            setMMSAdapter(keyValue)
            if (alMMS.size == 1) {
                findViewById<View>(R.id.llMMSAll).visibility = View.GONE
            }
        }

    }

}
