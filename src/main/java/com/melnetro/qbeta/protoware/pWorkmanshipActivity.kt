/*
 * Shows one row per physical sample of an audit and lets the user add a workmanship defect to a
 * sample or open the defects it already has. onCreate reads the audit code from the intent and
 * wires the views in init, and onResume rebuilds the whole list with getSamples each time the
 * activity comes back to the front. getSamples reads the audit JSON from shared preferences and
 * expands every size quantity into that many rows, then numbers them with one running sample
 * number across all sizes. Each row, when bound, reads the audit's defects.txt and, for a sample
 * that already has a defect, changes the edit button and keeps the defect index in its content
 * description, which onClick reads to pick the next activity.
 */
package com.melnetro.qbeta.protoware

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits

import org.json.JSONArray
import org.json.JSONObject

class pWorkmanshipActivity : BaseActivity() {
    var recylerAdapter: SizesAdapter? = null
    var rvSamples: RecyclerView? = null
    var tvAuditCode: TextView? = null
    var llViewMore: LinearLayout? = null
    var auditCode = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_pworkmanship)
        // The !! throws if the intent has no AuditCode; the code is the key for the stored audit
        // data and for the defect file read by the rows.
        auditCode = intent.getStringExtra("AuditCode")!!
        init()
    }

    override fun onResume() {
        super.onResume()
        getSamples()
    }

    private fun getSamples() {
        val prefs = getSharedPreferences("Info", MODE_PRIVATE)
        // The audit is stored as Gson JSON under the audit code followed by AuditData; if that
        // yields no audit, the !! inside the try throws and the list is shown empty.
        val jsonAudit = prefs.getString(auditCode + "AuditData", "")
        val gson = Gson()
        val audit = gson.fromJson(jsonAudit, Audits::class.java)
        val normalData = ArrayList<Information>()
        val objSizeQty = ArrayList<KeyValue>()//Stores size quantities
        val objSize = ArrayList<KeyValue>()//Stores Sizes
        val sampleData = ArrayList<Information>()
        // Any exception here is only logged; one thrown before the second loop leaves sampleData
        // empty, so the RecyclerView still gets an adapter but shows no rows.
        try {
            for (item in audit!!.sizeQuantities!!)
                objSizeQty.add(KeyValue(item.size.toString(), item.quantity!!.toString()))
            for (item in audit.sizes!!)
                objSize.add(KeyValue(item.id.toString(), item.name.toString()))
            // Each size quantity's size is matched case-insensitively against the size ids to find
            // the display name; with no match, type stays empty and the rows show no size name.
            for (i in objSizeQty.indices) { //Outer loop starting for each quantity
                var type = ""
                for (j in objSize.indices) { //For to check if sizequantity size has exist in sizes a get that size name
                    if (objSizeQty[i].key.equals(objSize[j].key, ignoreCase = true)) {
                        type = objSize[j].value //Get size name
                        break
                    }
                }
                // Adds one row per unit, with actual numbered from 1 within the size; for example,
                // S with quantity 2 and M with quantity 3 give S1, S2, M1, M2, M3. A quantity that
                // is not an integer throws, and 0 adds nothing.
                for (k in 1..objSizeQty[i].value.toInt()) { //Loop starting till quantity of the size
                    val data = Information()
                    data.sizeId = objSizeQty[i].key
                    data.size = type
                    data.sampleNo = k.toString()
                    data.actual = k.toString()
                    normalData.add(data)
                }
            }
            // Keeps actual as the number within the size but sets sampleNo to the running
            // position, so the five rows above get sampleNo 1 to 5; defects are matched on
            // sampleNo, and it is passed to the next screen.
            for (i in normalData.indices) {
                val data = Information()
                data.sizeId = normalData[i].sizeId
                data.size = normalData[i].size
                data.sampleNo = (i + 1).toString()
                data.actual = normalData[i].actual
                sampleData.add(data)
            }
        } catch (ex: Exception) {
            Log.e("Exception12", ex.toString())
            ex.printStackTrace()
        }
        // A new adapter replaces the previous one on every resume, so every row is bound again and
        // reads the defect file afresh.
        recylerAdapter = SizesAdapter(this, sampleData)
        val mLayoutManager = LinearLayoutManager(this)
        rvSamples!!.layoutManager = mLayoutManager
        rvSamples!!.adapter = recylerAdapter
        rvSamples!!.isNestedScrollingEnabled = false
        recylerAdapter!!.notifyDataSetChanged()
    }

    private fun init() {
        rvSamples = findViewById(R.id.rvSamples)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text = getString(R.string.auditCode) + " " + auditCode
        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMoreProtoware(context, auditCode, llViewMore!!)
    }

    /**
     * Binds the sample rows into the shared measurement row layout and hides the parts of it that
     * samples do not use.
     */
    inner class SizesAdapter(var context: Context, var data: ArrayList<Information>) : RecyclerView.Adapter<SizesAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_measurement_items, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind()
        }

        override fun getItemCount(): Int {
            return data.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
            private val btnEdit: Button = itemView.findViewById(R.id.btnEdit)
            private val btnDelete: Button = itemView.findViewById(R.id.btnDelete)
            var llBlink: LinearLayout = itemView.findViewById(R.id.llBlink)
            /**
             * Holds the layout's own background so bind can put it back; holders are recycled, so
             * a row reused after showing a sample with a defect would otherwise keep the blink
             * background.
             */
            private val defaultBlinkBackground = llBlink.background
            private val tvStyle: TextView = itemView.findViewById(R.id.tvStyle)
            private val tvColors: TextView = itemView.findViewById(R.id.tvColor)
            private val tvSizes: TextView = itemView.findViewById(R.id.tvSize)
            var llColor: LinearLayout = itemView.findViewById(R.id.llColors)
            var llStyle: LinearLayout = itemView.findViewById(R.id.llStyle)
            var llNature: LinearLayout = itemView.findViewById(R.id.llNature)
            private val tvNature: TextView = itemView.findViewById(R.id.tvNature)
            private val tvSampleNo: TextView = itemView.findViewById(R.id.tvSampleNo)
            var llSamples: LinearLayout = itemView.findViewById(R.id.llSamples)
            private val rlRoot: RelativeLayout = itemView.findViewById(R.id.rlRoot)
            var llMeasurementSet: LinearLayout = itemView.findViewById(R.id.llMeasurementSet)
            var llStyleSize: LinearLayout = itemView.findViewById(R.id.llStyleSize)
            fun bind() {
                // Reads adapterPosition rather than a position argument; bind runs only from
                // onBindViewHolder.
                val pos = adapterPosition
                tvSizes.text = data[pos].size
                llMeasurementSet.visibility = View.GONE
                llStyleSize.visibility = View.GONE
                btnDelete.visibility = View.INVISIBLE
                llSamples.visibility = View.VISIBLE
                tvSampleNo.text = data[pos].actual
                llNature.visibility = View.GONE
                llStyle.visibility = View.GONE
                val animDrawable = AnimationDrawable()
                // Text, content description and background are reset on every bind, because a
                // reused holder may still hold the values of a sample that had a defect.
                btnEdit.text = "ADD DEFECT"
                btnEdit.contentDescription = ""
                llBlink.background = defaultBlinkBackground
                //region Blink animation for samples that already have a defect
                val mainDefectList = JSONArray()
                val mainDefect = JSONObject()
                try {
                    // An empty result is treated as no defects; otherwise the file must be a JSON
                    // object whose Defects array holds objects with SampleNo and DefectIndex
                    // strings.
                    val read = Common.readAuditFile(context, auditCode, "defects.txt")
                    if (read != "") {
                        val defectList = JSONObject(read).getJSONArray("Defects")
                        val defects = defectList.length()
                        for (i in 0 until defects) {
                            mainDefectList.put(defectList.getJSONObject(i))
                        }
                        val defect = defectList.length()
                        for (i in 0 until defect) {
                            val sampleNo = defectList.getJSONObject(i).getString("SampleNo")
                            val defectIndex = defectList.getJSONObject(i).getString("DefectIndex")
                            // The first defect whose SampleNo equals the row's running number
                            // wins; for example, the row with sampleNo 4, shown as M2, matches a
                            // defect saved with SampleNo 4.
                            if (sampleNo.equals(data[pos].sampleNo, ignoreCase = true)) {
                                btnEdit.text = getString(R.string.editAddDefect)
                                btnEdit.contentDescription = defectIndex
                                // The blink_pass drawable is the only frame, with a duration of 0.
                                animDrawable.addFrame(context.resources.getDrawable(R.drawable.blink_pass), 0)
                                llBlink.background = animDrawable
                                break
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // A malformed file or a missing key is only logged, and the row keeps the
                    // default add state set above.
                    Log.e("Exception --D", ex.toString())
                }
                //endregion
            }

            init {
                rlRoot.setOnClickListener(this)
                btnEdit.setOnClickListener(this)
                btnDelete.setOnClickListener(this)
            }

            /**
             * An empty content description means no defect was found in bind, so pDefectActivity
             * opens to add one; otherwise the defect list opens in Edit mode with the stored
             * index. Both get the audit code, the running sample number and the size id.
             */
            override fun onClick(view: View) {
                if (view.id == R.id.btnEdit) {
                    var intent = Intent(this@pWorkmanshipActivity, pDefectActivity::class.java)
                    if (!(btnEdit.contentDescription.toString() == "")) {
                        intent = Intent(context, pWorkmanshipDefectListActivity::class.java)
                        intent.putExtra("Edit", "Edit")
                        intent.putExtra("DefectIndex", btnEdit.contentDescription.toString())
                    }
                    intent.putExtra("AuditCode", auditCode)
                    intent.putExtra("SampleNo", data[adapterPosition].sampleNo)
                    intent.putExtra("SizeId", data[adapterPosition].sizeId.toString())
                    startActivity(intent)
                }
                if (view.id == R.id.btnDelete) {
                    val pos = adapterPosition
                }
            }

            override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            }

        }
    }
}
