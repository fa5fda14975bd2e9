package com.melnetro.qbeta

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.KeyValue

class ScheduleLineActivity : BaseActivity() {
    var mContext: Context? = null

    private lateinit var helper: DbHelper
    private lateinit var data: Data
    lateinit var database: SQLiteDatabase
    lateinit var saveData: SaveData
    private lateinit var progressBar: ProgressBar

    private lateinit var rvSizes: RecyclerView
    var tvSizes: TextView? = null
    var customCheckBoxSizes: CustomCheckBox? = null

    var customCheckBoxStyles: CustomCheckBox? = null

    var customCheckBoxColors: CustomCheckBox? = null

    var customCheckBoxMMS: CustomCheckBox? = null

    var tvMMS: TextView? = null
    var tvColors: TextView? = null
    var tvStyles: TextView? = null

    var isSelectedAllSizes: Boolean = false
    var isSelectedAllStyles: Boolean = false
    var isSelectedAllColors: Boolean = false
    var isSelectedAllMMS: Boolean = false

    private lateinit var alSizes: ArrayList<KeyValue>
    private lateinit var checkedDataSizes: ArrayList<String>

    private lateinit var alColors: ArrayList<KeyValue>
    private lateinit var checkedDataColors: ArrayList<String>

    private lateinit var alMMS: ArrayList<KeyValue>
    private lateinit var checkedDataMMS: ArrayList<String>


    private lateinit var alStyles: ArrayList<KeyValue>
    private lateinit var checkedDataStyles: ArrayList<String>

    /**
     * Shared adapter for the four filter groups. It reads and changes the activity's selection
     * lists and flags directly instead of keeping a copy.
     */
    inner class RVCheckBoxes(
        ctx: Context,
        private val aData: ArrayList<KeyValue>,
        var check: String,
        private val keyValue: KeyValue
    ) : RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {

        private val context: Context = ctx

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_checkbox_item_start, parent, false)
            // check and keyValue are passed to every holder; check picks which group's lists and
            // flags the holder reads and writes ("Sizes", "Styles", "MMS" or "Colors", any case).
            return ViewHolder(itemView, context, aData, check, keyValue)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value

            // The listener is cleared before setting isChecked, so restoring the state while
            // binding cannot trigger onClick.
            holder.cbCheck.setOnClickListener(null)

            // A row shows checked when the group's "select all" flag is set or its key is in the
            // group's selected list; the flag is applied first, and a matching key can only add a
            // check.
            if (check.equals("Sizes", ignoreCase = true)) {
                holder.cbCheck.isChecked = isSelectedAllSizes

                // Keys are compared as strings with exact case, unlike the case-insensitive match
                // in onClick.
                for (i in checkedDataSizes.indices) {
                    if (aData[position].key.toString() == checkedDataSizes[i]) {
                        holder.cbCheck.isChecked = true
                        break
                    }
                }
            } else if (check.equals("Styles", ignoreCase = true)) {
                holder.cbCheck.isChecked = isSelectedAllStyles

                for (i in 0 until checkedDataStyles.size) {
                    if (aData[position].key.toString() == checkedDataStyles[i]) {
                        holder.cbCheck.isChecked = true
                        break
                    }
                }
            }else if (check.equals("MMS", ignoreCase = true)) {
                holder.cbCheck.isChecked = isSelectedAllMMS

                for (i in 0 until checkedDataMMS.size) {
                    if (aData[position].key.toString() == checkedDataMMS[i]) {
                        holder.cbCheck.isChecked = true
                        break
                    }
                }
            } else if (check.equals("Colors", ignoreCase = true)) {
                holder.cbCheck.isChecked = isSelectedAllColors

                for (i in checkedDataColors.indices) {
                    if (aData[position].key.toString() == checkedDataColors[i]) {
                        holder.cbCheck.isChecked = true
                        break
                    }
                }
            }


            // The holder is re-attached as listener only after the checked state is set.
            holder.cbCheck.setOnClickListener(holder)
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        inner class ViewHolder(
            view: View,
            var context: Context,
            var aData: ArrayList<KeyValue>,
            var check: String,
            var keyValue: KeyValue
        ) : RecyclerView.ViewHolder(view), View.OnClickListener {

            lateinit var tvTitle: TextView
            lateinit var cbCheck: CustomCheckBox
            // Whether a click on this row unchecks (true) or checks (false) it
            private val checkData = booleanArrayOf(false)

            override fun onClick(v: View) {

                val strBuilder = StringBuilder()
                val strBuilderKey = StringBuilder()
                var strKey = ""
                var strValue = ""
                var arValue = ArrayList<String>()
                var alSelectData = ArrayList<KeyValue>()

                if (check.equals("Styles", ignoreCase = true)) {
                    // The toggle follows checkData, which is per holder, not the row's current
                    // checkbox state; a recycled holder keeps the value from the row it showed
                    // before.
                    if (!checkData[0]) {
                        checkData[0] = true
                        // contains is given the raw key, while add stores key.toString(); for a
                        // non-String key the check never matches and duplicates can build up.
                        if (!checkedDataStyles.contains(aData[adapterPosition].key)) {
                            checkedDataStyles.add(aData[adapterPosition].key.toString())
                        }
                        cbCheck.setChecked(true, true)

                    } else {
                        // Unchecking a single row clears the "all selected" state for this group
                        // and unticks its header checkbox without firing its listener.
                        isSelectedAllStyles = false
                        checkCCStyles[0] = false

                        customCheckBoxStyles?.setChecked(false, false)

                        // remove uses the raw key as well, so it only drops the entry when the
                        // stored string equals the key object.
                        checkedDataStyles.remove(aData[adapterPosition].key)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }


                    // Changing Styles reloads the Colors and MMS lists for the chosen key;
                    // changing Colors reloads Sizes. Sizes and MMS changes trigger no reload.
                    setColorsData(keyValue)
                    setMMSData(keyValue)

                            // arValue and saveData share the same list object as
                            // checkedDataStyles, so later edits to one appear in the others.
                            arValue = checkedDataStyles
                            saveData.checkedDataStyles = checkedDataStyles

                            alSelectData = alStyles

                } else if (check.equals("MMS", ignoreCase = true)) {
                    if (!checkData[0]) {
                        checkData[0] = true
                        if (!checkedDataMMS.contains(aData[adapterPosition].key)) {
                            checkedDataMMS.add(aData[adapterPosition].key.toString())
                        }

                        cbCheck.setChecked(true, true)
                    } else {
                        isSelectedAllMMS = false
                        checkCCMMS[0] = false

                        customCheckBoxMMS?.setChecked(false,false)
                        checkedDataMMS.remove(aData[adapterPosition].key)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }
                    // The selection is stored in saveData after every toggle, whether the row was
                    // checked or unchecked.
                    saveData.checkedDataMMS = checkedDataMMS

                            arValue = checkedDataMMS
                            alSelectData = alMMS

                } else if (check.equals("Colors", ignoreCase = true)) {
                    if (!checkData[0]) {
                        checkData[0] = true
                        if (!checkedDataColors.contains(aData[adapterPosition].key)) {
                           checkedDataColors.add(aData[adapterPosition].key.toString())
                        }
                        cbCheck.setChecked(true, true)
                    } else {
                        isSelectedAllColors = false
                        checkCCColors[0] = false

                        customCheckBoxColors?.setChecked(false, false)

                        checkedDataColors.remove(aData[adapterPosition].key)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }
                    saveData.checkedDataColors = checkedDataColors

                            arValue = checkedDataColors
                            alSelectData = alColors

                    // Sizes are reloaded after the Colors label is built, using the adapter's
                    // keyValue.
                    setSizesData(keyValue)

                } else if (check.equals("Sizes", ignoreCase = true)) {
                    if (!checkData[0]) {
                        checkData[0] = true
                        if (!checkedDataSizes.contains(aData[adapterPosition].key)) {
                            checkedDataSizes.add(aData[adapterPosition].key.toString())
                        }

                        cbCheck.setChecked(true, true)
                    } else {
                        isSelectedAllSizes = false
                        checkCCSizes[0] = false

                        customCheckBoxSizes?.setChecked(false, false)

                        checkedDataSizes.remove(aData[adapterPosition].key)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }
                    // Sizes is the last group in the chain, so changing it reloads no other list.
                    saveData.checkedDataSizes = checkedDataSizes
                        arValue = checkedDataSizes
                    alSelectData = alSizes
                }

                // Selected keys are matched back to labels in selection order, case-insensitively;
                // a key with no match in alSelectData is skipped. Example: selected ["2","1"] with
                // labels 1→"S", 2→"M" gives "M\nS\n" and "2,1,".
                for (i in arValue.indices) {
                    for (data in alSelectData) {
                        if (arValue[i].equals(data.key, ignoreCase = true)) {
                            strBuilder.append(data.value).append("\n")
                            strBuilderKey.append(data.key).append(",")
                            break
                        }
                    }
                }

                try {
                    strKey = strBuilderKey.toString()
                    // Removes the trailing comma and newline. With nothing selected both builders
                    // are empty, substring(0, -1) throws, and the catch leaves strKey and strValue
                    // as "".
                    strKey = strKey.substring(0, strKey.length - 1)
                    strValue = strBuilder.toString()
                    strValue = strValue.substring(0, strValue.length - 1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }


                if (check.equals("Styles", ignoreCase = true)) {
                    tvStyles?.text = strValue
                    tvStyles?.contentDescription = strKey
                    // An empty selection shows the placeholder text again; contentDescription
                    // keeps the comma-joined keys (or "") so other code can read back the
                    // selection.
                    if (strValue == "") tvStyles?.text = getString(R.string.selectPOs)


                } else if (check.equals("Colors", ignoreCase = true)) {
                    tvColors?.text = strValue
                    tvColors?.contentDescription = strKey
                    if (strValue == "") tvColors?.text = getString(R.string.selectColors)

                } else if (check.equals("Sizes", ignoreCase = true)) {

                    tvSizes?.text = strValue
                    tvSizes?.contentDescription = strKey
                    if (strValue == "") tvSizes?.text = getString(R.string.selectSizes)

                } else if (check.equals("MMS", ignoreCase = true)) {

                    tvMMS?.text = strValue
                    tvMMS?.contentDescription = strKey
                    if (strValue == "") tvMMS?.text = getString(R.string.smms)
                }

            }

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
                cbCheck = view.findViewById(R.id.cbCheck)
                // The whole row is clickable, not only the checkbox, and both run the same
                // onClick.
                view.setOnClickListener(this)

                if (aData.size == 1) {
                    // A list with a single entry starts in the "uncheck on next click" state, so
                    // the first click on the only row unchecks it rather than re-adding it.
                    checkData[0] = true
                } else if (isSelectedAllStyles && check.equals("Styles", ignoreCase = true)) {
                    checkData[0] = true
                } else if (isSelectedAllMMS && check.equals("MMS", ignoreCase = true)) {
                    checkData[0] = true
                } else if (isSelectedAllColors && check.equals("Colors", ignoreCase = true)) {
                    checkData[0] = true
                } else if (isSelectedAllSizes && check.equals("Sizes", ignoreCase = true)) {
                    checkData[0] = true
                }

                // Checks every entry of aData, not just this row: if any key of the list is
                // already selected, every holder created afterwards treats its first click as an
                // uncheck.
                if (check.equals("Styles", ignoreCase = true)) {
                    for (data in aData) {
                            for (i in 0 until checkedDataStyles.size) {
                                if (data.key.toString() == checkedDataStyles[i]) {
                                    checkData[0] = true
                                    break
                                }
                            }

                    }
                }

                else if (check.equals("Colors", ignoreCase = true)) {
                    for (data in aData) {
                            for (i in 0 until checkedDataColors.size) {
                                if (data.key.toString() == checkedDataColors[i]) {
                                    checkData[0] = true
                                    break
                                }
                            }

                    }
                }

                else if (check.equals("MMS", ignoreCase = true)) {
                    for (data in aData) {
                            for (i in 0 until checkedDataMMS.size) {
                                if (data.key.toString() == checkedDataMMS[i]) {
                                    checkData[0] = true
                                    break
                                }
                            }

                    }
                }
                else if (check.equals("Sizes", ignoreCase = true)) {
                    for (data in aData) {
                            for (i in 0 until checkedDataSizes.size) {
                                if (data.key.toString() == checkedDataSizes[i]) {
                                    checkData[0] = true
                                    break
                                }
                            }

                    }
                }
            }
        }
    }



}
