package com.melnetro.qbeta

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class MeasurementCalculationActivity : BaseActivity() {

    /**
     * Gson maps the capitalised JSON keys onto these fields; a missing key leaves the field null.
     */
    class Specs {
        @SerializedName("Etape")
        var etape: String? = null

        @SerializedName("Deviation")
        var deviation: String? = null

        @SerializedName("Finding")
        var finding: String? = null

        @SerializedName("PointId")
        var pointId: String? = null

        @SerializedName("Point")
        var point: String? = null

    }


    inner class RvCalculation(var context: Context,val alData: ArrayList<MeasurementPoint>
    ) :
        RecyclerView.Adapter<RvCalculation.ViewHolder>() {

        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        // inflates the row layout from xml when needed
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val view: View =
                mInflater.inflate(R.layout.rv_calculation_item, parent, false)
            return ViewHolder(
                view,
                context
            )
        }

        // binds the data to the TextView in each row
        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            holder.tvPoint.setText(alData[position].sPoint)
            holder.tvSpecs.setText(alData[position].sSpecs)
            holder.tvTolerance.setText(alData[position].sTolerance)
            // The last row gets Done on the keyboard and every other row gets Next, so the
            // keyboard moves through the findings in order.
            val isLastItem = (position == alData.size - 1)

            if (isLastItem)
                holder.etFindings.imeOptions = EditorInfo.IME_ACTION_DONE
            else
                holder.etFindings.imeOptions = EditorInfo.IME_ACTION_NEXT

            val mp: MeasurementPoint = alData[position]
            // The multiplier section is shown only when the value is greater than 1; a multiplier
            // of 0 or 1 hides it.
            if (mp.iMultiplier > 1) {
                holder.llMultiplier.visibility = View.VISIBLE
            } else {
                holder.llMultiplier.visibility = View.GONE
            }

            // A heading row, matched on "Y" ignoring case, shows the point text as a title and
            // hides the spec section.
            if (mp.sHeading.equals("Y", true)) {
                holder.tvHeading.visibility = View.VISIBLE
                holder.flSpecs.visibility = View.GONE
                holder.tvHeading.text = mp.sPoint
            } else {
                holder.tvHeading.visibility = View.GONE
                holder.flSpecs.visibility = View.VISIBLE
            }
            // The point id is stored as the content description, so a row can be tied back to its
            // point from the view.
            holder.tvPoint.setContentDescription(mp.sPointId)
            // An empty string means no saved measurement data, so the row shows a deviation of "0"
            // and no saved finding; the saved JSON is parsed again for every bound row.
            if (getReadMeasurementData() != "")
            {
                var mData = Gson().fromJson(getReadMeasurementData(), MeasurementData::class.java)
                // Only the first spec whose PointId matches this row, ignoring case, is applied;
                // later duplicates are skipped by the break.
                for (point in mData.specs!!)
                {
                    if (point.pointId.equals(mp.sPointId, true))
                    {
                        // The "" prefix turns a null finding or point into the text "null" rather
                        // than passing null.
                        Common.setEditTextFormattedNumber(holder.etFindings,""+point.finding)
                        Common.setTextViewFormattedNumber(holder.tvValue,""+point.point)
                        holder.etFindings.setContentDescription(point.etape)
                        holder.tvTolerance.setContentDescription(point.point)
                        // Runs after the finding is written to the field, so the deviation
                        // reflects the saved value and not what the recycled view held before.
                        calculateDeviation(mp.sSpecs,mp.fMinusTolerance,mp.fPlusTolerance,holder.etFindings.text.toString(),holder.tvDeviation,holder.tvValue,mp.iMultiplier)
                        break
                    }
                }
            }
            else
                holder.tvDeviation.setText("0")

            // A spec of "0" or "0.0" marks a row with no target: input is disabled, the field is
            // cleared and the point label widens to the full row.
            if (alData[position].sSpecs.equals("0",true) || alData[position].sSpecs.equals("0.0",true)) {
                holder.etFindings.inputType = InputType.TYPE_NULL
                holder.etFindings.setText("")
                holder.etFindings.hint=""
                holder.llBrand.visibility=View.GONE
                holder.llView1.visibility=View.GONE
                val params =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                holder.tvPoint.layoutParams = params
            }

            // A new watcher is added on every bind and earlier ones are never removed, so a
            // recycled holder keeps watchers that point at rows bound before.
            holder.etFindings.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // recalculates the deviation whenever the finding changes
                override fun afterTextChanged(s: Editable?) {
                    // Recomputes on every edit, including the programmatic setText calls made
                    // while binding.
                    calculateDeviation(mp.sSpecs,mp.fMinusTolerance,mp.fPlusTolerance,s.toString(),holder.tvDeviation,holder.tvValue,mp.iMultiplier)
                }
            })
        }

        // total number of rows
        override fun getItemCount(): Int {
            return alData.size
        }

        // stores and recycles views as they are scrolled off screen
        inner class ViewHolder(itemView: View, var context: Context) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvPoint: TextView = itemView.findViewById(R.id.tvPoint)
            var tvValue: TextView = itemView.findViewById(R.id.tvValue)
            var tvHeading: TextView = itemView.findViewById(R.id.tvHeading)
            var flSpecs: FrameLayout = itemView.findViewById(R.id.flSpecs)
            var rlAudit: RelativeLayout = itemView.findViewById(R.id.rlAudit)
            var llBrand: RelativeLayout = itemView.findViewById(R.id.llBrand)
            var llSpeaks: LinearLayout = itemView.findViewById(R.id.llSpeak)
            var llMultiplier: LinearLayout = itemView.findViewById(R.id.llMultiplier)
            var llView1: LinearLayout = itemView.findViewById(R.id.llView1)
            var tvDeviation: TextView = itemView.findViewById(R.id.tvDeviation)
            var tvDeviationL: TextView = itemView.findViewById(R.id.tvDeviationL)
            var tvSpecs: TextView = itemView.findViewById(R.id.tvSpecs)
            var tvTolerance: TextView = itemView.findViewById(R.id.tvTolerance)
            var etFindings: EditText = itemView.findViewById(R.id.etFindings)
            var tvSpecsL: TextView = itemView.findViewById(R.id.tvSpecsL)
            var tvToleranceL: TextView = itemView.findViewById(R.id.tvToleranceL)
            var etFindingsL: TextView = itemView.findViewById(R.id.etFindingsL)

            init {

                itemView.setOnClickListener(this)

            }



            override fun onClick(v: View) {
            }

        }
    }

    /**
     * Carries two orderings: natural order by ascending iPosition, and as a Comparator by
     * descending iPosition.
     */
    open class MeasurementPoint(
        var sPointId: String,
        var sPoint: String,
        var sNature: String,
        var sSpecs: String,
        var sTolerance: String,
        var fMinusTolerance: Float,
        var fPlusTolerance: Float,
        var iPosition: Int,
        var sHeading: String,
        var iMultiplier: Int
    ): Comparator<MeasurementPoint>, Comparable<MeasurementPoint> {

        /**
         * Returns only the point id, so lists or logs of points show just their ids.
         */
        override fun toString(): String {
            return sPointId
        }

        /**
         * Equal positions compare as 0, so a stable sort keeps their existing order.
         */
        override fun compareTo(other: MeasurementPoint): Int {
            if (this.iPosition > other.iPosition)
                return 1
            else if (this.iPosition < other.iPosition)
                return -1
            else return 0

        }

        // orders by descending position
        override fun compare(m1: MeasurementPoint, m2: MeasurementPoint): Int {

            if (m1.iPosition > m2.iPosition)
                return -1
            else if (m1.iPosition < m2.iPosition)
                return 1
            else return 0
        }

    }

}
