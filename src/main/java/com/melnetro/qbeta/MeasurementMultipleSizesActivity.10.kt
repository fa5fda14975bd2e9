package com.melnetro.qbeta

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue

/**
 * Holds the dropdown sections (expandable layout, label and arrow icon) for each measurement
 * filter, plus the selected row of each list.
 */
class MeasurementMultipleSizesActivity : BaseActivity() {

    var elMMS: ExpandableLayout? = null
    var tvMMS: TextView? = null
    var ivMMS: ImageView? = null

    var elAuditType: ExpandableLayout? = null
    var tvAuditType: TextView? = null
    var ivAuditType: ImageView? = null

    var elColor: ExpandableLayout? = null
    var tvColor: TextView? = null
    var ivColor: ImageView? = null

    var elStyle: ExpandableLayout? = null
    var tvStyle: TextView? = null
    var ivStyle: ImageView? = null

    private var lastSelectedPositionAuditType = -1
    private var lastSelectedPositionSize = -1
    private var lastSelectedPositionColors = -1
    private var lastSelectedPositionStyles = -1
    private var lastSelectedPositionPoStyles = -1
    /**
     * All selection indexes start at -1 so no radio button is checked until the user picks a row.
     */
    private var lastSelectedPositionMMS = -1
    /**
     *   RV Radio Button Adapter handles its UI
     */

    inner class RVRadioButton(
        private val context: Context,
        private val aData: ArrayList<KeyValue>,
        var check: String,
        var tvStyleSizes: TextView,
        var poStyle: BooleanArray,
        var ePoStyle: ExpandableLayout,
        var iPoStyle: ImageView
    ) :
        RecyclerView.Adapter<RVRadioButton.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_radiobutton_item, parent, false)
            return ViewHolder(v, context, aData, check)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value

            // Each list keeps its selected row in its own activity-level field, so several
            // adapters can share this class without overwriting each other's choice; -1 means
            // nothing is selected.
            when (check) {
                "MMS" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionMMS == position
                }
                "Styles" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionStyles == position
                }
                "PoStyles" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionPoStyles == position
                }
                "Type" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionAuditType == position
                }
                "Sizes" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionSize == position
                }
                "Colors" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionColors == position
                }
            }

            // A PoStyles row is also checked when its key matches the key already stored on
            // tvStyleSizes, even if the position fields don't match, so a choice made earlier
            // still shows after rebinding.
            if (check.equals("PoStyles", true))
                if (aData[position].key.toString()
                    .equals(tvStyleSizes.contentDescription.toString(), true)
                ) {
                    holder.rbCheck.isChecked = true
                }
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        inner class ViewHolder(
            view: View,
            var context: Context,
            var aData: ArrayList<KeyValue>,
            var check: String
        ) :
            RecyclerView.ViewHolder(view), View.OnClickListener {

            var tvTitle: TextView = view.findViewById(R.id.tvTitle)
            var rbCheck: RadioButton = view.findViewById(R.id.rbCheck)

            init {
                view.setOnClickListener(this)
                rbCheck.setOnClickListener(this)
            }

            /**
             * A click stores the picked position, turns the arrow back to 0 degrees, collapses the
             * section, clears its open flag, and writes the value as label text and the key as
             * contentDescription, which later steps read as the chosen key.
             */
            override fun onClick(v: View) {
                when {
                    check.equals("MMS", true) -> {
                        lastSelectedPositionMMS = adapterPosition
                        ivMMS?.animate()?.rotation(0F)?.start()
                        elMMS?.collapse()
                        checkMMS[0] = false
                        tvMMS?.text = aData[adapterPosition].value
                        tvMMS?.contentDescription = aData[adapterPosition].key
                        // Choosing an MMS entry rebuilds the style list and resets the type
                        // selection, because both depend on it.
                        setStylesAdapter()
                        // A full redraw is needed so the row checked before loses its check mark.
                        notifyDataSetChanged()
                        resetTypes()
                    }
                    check.equals("Styles", true) -> {
                        lastSelectedPositionStyles = adapterPosition
                        ivStyle?.animate()?.rotation(0F)?.start()
                        elStyle?.collapse()
                        checkStyle[0] = false
                        tvStyle?.text = aData[adapterPosition].value
                        tvStyle?.contentDescription = aData[adapterPosition].key
                        // The colour list is reloaded for the newly chosen style.
                        setColorsData()
                        notifyDataSetChanged()
                    }
                    // PoStyles doesn't record a position field; the selection lives only in the
                    // key stored on tvStyleSizes, which the bind step compares against.
                    check.equals("PoStyles", true) -> {
                        iPoStyle.animate()?.rotation(0F)?.start()
                        ePoStyle?.collapse()
                        poStyle[0] = false
                        tvStyleSizes.text = aData[adapterPosition].value
                        tvStyleSizes.contentDescription = aData[adapterPosition].key
                        notifyDataSetChanged()
                    }
                    check.equals("Type", true) -> {
                        lastSelectedPositionAuditType = adapterPosition
                        ivAuditType?.animate()?.rotation(0F)?.start()
                        elAuditType?.collapse()
                        checkAuditType[0] = false
                        tvAuditType?.text = aData[adapterPosition].value
                        tvAuditType?.contentDescription = aData[adapterPosition].key
                        // Choosing type "CS" requires a style to be picked first (its stored key
                        // is non-empty); otherwise the choice is reverted to the placeholder text,
                        // empty key and no selected row, and the early return skips the redraw.
                        if (aData[adapterPosition].key.equals("CS", true) && tvStyle?.contentDescription.toString() == "") {
                            Common.showToast(context, getString(R.string.selectStyleFirst))
                            tvAuditType?.text = getString(R.string.selectMeasurementType)
                            tvAuditType?.contentDescription = ""
                            lastSelectedPositionAuditType = -1
                            return
                        } else if (aData[adapterPosition].key.equals("CS", true) && tvStyle?.contentDescription.toString() != "") {
                            // With a style already chosen, "CS" opens a popup that can be closed
                            // with the back button.
                            popup = SharePopup(context)
                            popup?.setDismissOnClickBack(true)
                            popup?.show()
                        }
                        notifyDataSetChanged()
                    }
                    check.equals("Sizes", true) -> {
                        lastSelectedPositionSize = adapterPosition
                        ivSize?.animate()?.rotation(0F)?.start()
                        elSize?.collapse()
                        checkSize[0] = false
                        tvSize?.text = aData[adapterPosition].value
                        tvSize?.contentDescription = aData[adapterPosition].key
                        notifyDataSetChanged()
                        // A size change clears the type selection and reloads the PO style list.
                        resetTypes()
                        setPoStyleData()
                    }
                    check.equals("Colors", true) -> {
                        lastSelectedPositionColors = adapterPosition
                        ivColor?.animate()?.rotation(0F)?.start()
                        elColor?.collapse()
                        checkColor[0] = false
                        tvColor?.text = aData[adapterPosition].value
                        tvColor?.contentDescription = aData[adapterPosition].key
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

    //    region Variables
    var popup: SharePopup? = null

    var ivSize: ImageView? = null
    var tvSize: TextView? = null
    var elSize: ExpandableLayout? = null

    //    endregion
}
