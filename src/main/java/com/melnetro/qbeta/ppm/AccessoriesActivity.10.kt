package com.melnetro.qbeta.ppm

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import java.util.ArrayList

class AccessoriesActivity : BaseActivity() {
    var ivLeather: ImageView? = null
    var tvLeather: TextView? = null
    var elLeather: ExpandableLayout? = null
    var ivCNC: ImageView? = null
    var tvCNC: TextView? = null
    var elCNC: ExpandableLayout? = null
    var ivP: ImageView? = null
    var tvP: TextView? = null
    var elP: ExpandableLayout? = null
    var ivI: ImageView? = null
    var tvI: TextView? = null
    var elI: ExpandableLayout? = null
    var ivE: ImageView? = null
    var tvE: TextView? = null
    var elE: ExpandableLayout? = null
    var ivH: ImageView? = null
    var tvH: TextView? = null
    var elH: ExpandableLayout? = null
    var ivUPC: ImageView? = null
    var tvUPC: TextView? = null
    var elUPC: ExpandableLayout? = null
    var ivTrialEmb: ImageView? = null
    var tvTrialEmb: TextView? = null
    var elTrialEmb: ExpandableLayout? = null
    var ivStatusMain: ImageView? = null
    var tvStatusMain: TextView? = null
    var elStatusMain: ExpandableLayout? = null

    /**
     * Each dropdown remembers its chosen row in its own field; -1 matches no adapter position, so
     * no radio button is checked until the user picks one.
     */
    private var lastSelectedPositionMain = -1
    private var lastSelectedPositionLeather = -1
    private var lastSelectedPositionCNC = -1
    private var lastSelectedPositionP = -1
    private var lastSelectedPositionI = -1
    private var lastSelectedPositionE = -1
    private var lastSelectedPositionH = -1
    private var lastSelectedPositionUPC = -1
    private var lastSelectedPositionTrialEmb = -1

    /**
     * One adapter class serves every dropdown; the check string picks which lastSelectedPosition
     * field, header views and flag it reads and writes, so each list needs its own instance with
     * its own key.
     */
    inner class RVRadioButton(
        private val context: Context,
        private val aData: ArrayList<KeyValue>,
        var check: String
    ) : RecyclerView.Adapter<RVRadioButton.ViewHolder>() {

        /**
         * The holder keeps its own copies of the data list and key, passed in from
         * onCreateViewHolder; they refer to the same list and key as the adapter.
         */
        inner class ViewHolder(view: View, var context: Context, var aData: ArrayList<KeyValue>, var check: String) :
            RecyclerView.ViewHolder(view), View.OnClickListener {

            var tvTitle: TextView = view.findViewById(R.id.tvTitle)
            var rbCheck: RadioButton = view.findViewById(R.id.rbCheck)

            /**
             * Both the row and the radio button take the same click handler, so a tap anywhere on
             * the row selects it.
             */
            init {
                view.setOnClickListener(this)
                rbCheck.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                // The position is read when the click happens rather than captured at bind time,
                // so it stays correct after the list is rebound.
                val adapterPos = adapterPosition
                // A key with no matching branch does nothing on click, and its rows always bind
                // unchecked.
                when (check) {

                    "Main" -> {
                        lastSelectedPositionMain = adapterPos
                        // The whole list is rebound so the row that was checked before loses its
                        // tick; only one row per dropdown shows as checked.
                        notifyDataSetChanged()
                        // Rotation 0 returns the arrow to its resting angle, matching the panel
                        // collapsing on the next line.
                        ivStatusMain!!.animate().rotation(0F).start()
                        elStatusMain!!.collapse()
                        // Clearing the first element of the shared flag array records that this
                        // panel is closed, so the next header tap reads it as closed.
                        checkMain[0] = false
                        // The header shows the chosen row's value, so the user sees the pick after
                        // the list is hidden.
                        tvStatusMain!!.text = aData[lastSelectedPositionMain].value
                    }

                    "Leather" -> {
                        lastSelectedPositionLeather = adapterPos
                        notifyDataSetChanged()
                        ivLeather!!.animate().rotation(0F).start()
                        elLeather!!.collapse()
                        checkLeather[0] = false
                        tvLeather!!.text = aData[lastSelectedPositionLeather].value
                    }
                    "CNC" -> {
                        lastSelectedPositionCNC = adapterPos
                        notifyDataSetChanged()
                        ivCNC!!.animate().rotation(0F).start()
                        elCNC!!.collapse()
                        checkCNC[0] = false
                        tvCNC!!.text = aData[lastSelectedPositionCNC].value
                    }

                    "P" -> {
                        lastSelectedPositionP = adapterPos
                        notifyDataSetChanged()
                        ivP!!.animate().rotation(0F).start()
                        elP!!.collapse()
                        checkP[0] = false
                        tvP!!.text = aData[lastSelectedPositionP].value
                    }

                    "I" -> {
                        lastSelectedPositionI = adapterPos
                        notifyDataSetChanged()
                        ivI!!.animate().rotation(0F).start()
                        elI!!.collapse()
                        checkI[0] = false
                        tvI!!.text = aData[lastSelectedPositionI].value
                    }

                    "E" -> {
                        lastSelectedPositionE = adapterPos
                        notifyDataSetChanged()
                        ivE!!.animate().rotation(0F).start()
                        elE!!.collapse()
                        checkE[0] = false
                        tvE!!.text = aData[lastSelectedPositionE].value
                    }

                    "H" -> {
                        lastSelectedPositionH = adapterPos
                        notifyDataSetChanged()
                        ivH!!.animate().rotation(0F).start()
                        elH!!.collapse()
                        checkH[0] = false
                        tvH!!.text = aData[lastSelectedPositionH].value
                    }

                    "UPC" -> {
                        lastSelectedPositionUPC = adapterPos
                        notifyDataSetChanged()
                        ivUPC!!.animate().rotation(0F).start()
                        elUPC!!.collapse()
                        checkUPC[0] = false
                        tvUPC!!.text = aData[lastSelectedPositionUPC].value
                    }

                    "TrialEmb" -> {
                        lastSelectedPositionTrialEmb = adapterPos
                        notifyDataSetChanged()
                        ivTrialEmb!!.animate().rotation(0F).start()
                        elTrialEmb!!.collapse()
                        checkTrialEmb[0] = false
                        tvTrialEmb!!.text = aData[lastSelectedPositionTrialEmb].value
                    }

                }
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.rv_radiobutton_item, parent, false)
            // The layout must contain tvTitle and rbCheck, or the holder's lookups fail when it is
            // built.
            return ViewHolder(view, context, aData, check)
        }

        /**
         * An empty data list shows no rows and takes no clicks, so the header keeps its current
         * text.
         */
        override fun getItemCount(): Int {
            return aData.size
        }

        /**
         * The checked state is set on every bind, because recycled holders would otherwise keep
         * the tick from another row.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value
            when (check) {

                "Main" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionMain == position
                }
                "Leather" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionLeather == position
                }
                "CNC" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionCNC == position
                }
                "P" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionP == position
                }
                "I" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionI == position
                }
                "E" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionE == position
                }
                "H" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionH == position
                }
                "UPC" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionUPC == position
                }
                "TrialEmb" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionTrialEmb == position
                }

            }
        }

    }

}
