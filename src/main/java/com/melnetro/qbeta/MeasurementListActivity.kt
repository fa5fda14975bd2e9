/*
 * Shows one audit's measurement samples. onResume calls getSamples, which reads every
 * measurements- file of the audit, parses each as MeasurementCalculationActivity.MeasurementData
 * into alSamples, refreshes the adapter, derives the section result and hands it to
 * saveMeasurementResult. The adapter holds the same alSamples list, so rows update by clearing and
 * refilling it and calling notifyDataSetChanged. Edit opens the calculation screen filled from the
 * stored record and closes this list; delete goes through a confirmation dialog that removes the
 * file and rebuilds.
 */
package com.melnetro.qbeta

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.melnetro.qbeta.models.Audits

/**
 * Lists the measured samples of an audit, one row per measurements-*.txt file. A row can be
 * opened again on the calculation screen or deleted. While no overall conclusion is saved, the
 * section result (F when any sample failed, else P) is kept in audit-result.txt.
 */
class MeasurementListActivity : BaseActivity() {
    var tvAuditCode: TextView? = null
    var tvResult: TextView? = null
    var llViewMore: LinearLayout? = null
    var rvMeasurement: RecyclerView? = null
    var recylerAdapter: RecylerAdapter? = null
    var auditData: Audits = Audits()
    private var sAuditCode = ""
    /**
     * Shared by reference with the adapter, so it must be changed in place and never replaced.
     */
    var alSamples = ArrayList<Sample>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_measurement_list)
        sAuditCode = intent.getStringExtra("AuditCode")!!
        auditData = Common.getAuditData(context, sAuditCode)
        init()
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvResult = findViewById(R.id.tvResult)
        llViewMore = findViewById(R.id.llViewMore)
        rvMeasurement = findViewById(R.id.rvMeasurement)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode
        Common.setViewMore(context, llViewMore!!, auditData)
        recylerAdapter = RecylerAdapter(this, alSamples)
        rvMeasurement?.layoutManager = LinearLayoutManager(this)
        rvMeasurement?.adapter = recylerAdapter
        rvMeasurement?.isNestedScrollingEnabled = false
        // Same specsFlow choice as MeasurementAuditActivity, but this list finishes, so it is not
        // left behind the measuring screen.
        findViewById<Button>(R.id.btnAddSpecs).setOnClickListener {
            val cls = if (auditData.specsFlow.equals("M", true))
                MeasurementMultipleSizesActivity::class.java
            else
                MeasurementStartActivity::class.java
            val intent = Intent(context, cls)
            intent.putExtra("AuditCode", sAuditCode)
            startActivity(intent)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate reloads the rows and result whenever the user
        // returns from editing or measuring.
        getSamples()
    }

    /**
     * Rebuilds the rows from the saved files, ordered by file name, and refreshes the section
     * result.
     */
    private fun getSamples() {
        alSamples.clear()
        val gson = Gson()
        // sorted() is plain string order, so rows follow the file names character by character.
        val files = (Common.listOfFiles(context, sAuditCode, "measurements-") ?: arrayOf()).sorted()
        for (file in files) {
            val json = Common.readAuditFile(context, sAuditCode, file)
            // Empty files are skipped, and a file that fails to parse is skipped by the catch, so
            // neither gets a row nor counts toward the result.
            if (json == "") continue
            try {
                val data = gson.fromJson(json, MeasurementCalculationActivity.MeasurementData::class.java)
                alSamples.add(Sample(file, data))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        recylerAdapter?.notifyDataSetChanged()
        // Only results equal to F, ignoring case, count as failures. For three samples with
        // results P, f and P, failed is 1 and the result is F; with no samples it is "" and the
        // result text is blank.
        var failed = 0
        for (sample in alSamples) {
            if (sample.data.result.equals("F", true)) failed++
        }
        val result = if (alSamples.isEmpty()) "" else if (failed > 0) "F" else "P"
        tvResult?.text = when (result) {
            "P" -> getString(R.string.passed)
            "F" -> getString(R.string.failed)
            else -> ""
        }
        // Also called after a delete, so removing the last failing sample can turn the stored
        // result back to P.
        saveMeasurementResult(result)
    }

    /**
     * Leaves audit-result.txt alone when it does not exist yet or once the overall conclusion is
     * saved, because from then on that screen owns the measurement result.
     */
    private fun saveMeasurementResult(result: String) {
        // The conclusion check comes first; an empty or missing audit-result.txt then also stops
        // here, so this method never creates the file.
        if (Common.isAuditFileExist(context, sAuditCode, "overall-conclusion.txt")) return
        val json = Common.readAuditFile(context, sAuditCode, "audit-result.txt")
        if (json == "") return
        try {
            val gson = Gson()
            val data = gson.fromJson(json, MeasurementAuditActivity.MeasurementData::class.java)
            // A stored null counts as "". An unchanged result, such as a stored "P" against "p",
            // returns without writing, so repeated resumes do not rewrite the file.
            if (result.equals(data.measurementResult ?: "", true)) return
            data.measurementResult = result
            // The whole parsed object is serialised again with only measurementResult changed.
            Common.writeAuditFile(context, gson.toJson(data), sAuditCode, "audit-result.txt", true, true, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Confirmation before a delete: No only closes; Yes deletes the sample's file, toasts and
     * calls getSamples so both the rows and the section result are rebuilt.
     */
    fun dialog(sample: Sample) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<TextView>(R.id.tvText).text = getString(R.string.deleteSpecsEntry)
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            Common.deleteAuditFile(context, sAuditCode, sample.file)
            Common.showToast(context, getString(R.string.measurementsSpecsEntryRemoved))
            dialog.dismiss()
            getSamples()
        }
        dialog.show()
    }

    /**
     * Pairs the file name, which delete needs, with the parsed record the row shows.
     */
    class Sample(val file: String, val data: MeasurementCalculationActivity.MeasurementData)

    /**
     * An inner class so its holders can use the activity's getString, dialog, sAuditCode and
     * finish.
     */
    inner class RecylerAdapter(var context: Context, var data: ArrayList<Sample>) :
        RecyclerView.Adapter<RecylerAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_measurement_items, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(data[position])
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * One click listener serves both buttons; it is set once in init, so rebinding a recycled
         * holder adds nothing.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            private val tvSize: TextView = itemView.findViewById(R.id.tvSize)
            private val tvSampleNo: TextView = itemView.findViewById(R.id.tvSampleNo)
            private val tvStyle: TextView = itemView.findViewById(R.id.tvStyle)
            private val tvColor: TextView = itemView.findViewById(R.id.tvColor)
            private val llBlink: LinearLayout = itemView.findViewById(R.id.llBlink)
            private val llColor: LinearLayout = itemView.findViewById(R.id.llColors)
            private val llNature: LinearLayout = itemView.findViewById(R.id.llNature)
            private val llMeasurementSet: LinearLayout = itemView.findViewById(R.id.llMeasurementSet)
            private val llStyleSize: LinearLayout = itemView.findViewById(R.id.llStyleSize)
            private val btnEdit: Button = itemView.findViewById(R.id.btnEdit)
            private val btnDelete: Button = itemView.findViewById(R.id.btnDelete)

            init {
                btnEdit.setOnClickListener(this)
                btnDelete.setOnClickListener(this)
            }

            fun bind(sample: Sample) {
                val m = sample.data
                tvSize.text = m.size
                tvSampleNo.text = m.sampleNo
                tvStyle.text = m.style
                // The colour line is shown only for samples measured with a colour.
                tvColor.text = m.color
                llColor.visibility = if (m.color.isNullOrEmpty()) View.GONE else View.VISIBLE
                // The nature, set and style-size lines are always hidden in this list.
                llNature.visibility = View.GONE
                llMeasurementSet.visibility = View.GONE
                llStyleSize.visibility = View.GONE
                btnEdit.text = getString(R.string.editSizeSpecs)
                // Only a result equal to P, ignoring case, gets the pass background; anything
                // else, null included, shows the fail one.
                if (m.result.equals("P", true))
                    llBlink.setBackgroundResource(R.drawable.blink_pass)
                else
                    llBlink.setBackgroundResource(R.drawable.blink_fail)
            }

            override fun onClick(v: View) {
                // The position is read at click time, so it matches the list as rebuilt by the
                // latest getSamples.
                val sample = data[adapterPosition]
                when (v.id) {
                    R.id.btnEdit -> {
                        // The stored record gives every extra the calculation screen reads, so it
                        // reopens the same file (Sample is the stored sample number). That screen
                        // opens this list again after a finishing save, so this one closes.
                        val m = sample.data
                        // The per-audit key is the audit code followed by TempSample, and it is
                        // removed before the calculation screen starts.
                        getSharedPreferences(Common.USER_INFO, MODE_PRIVATE).edit()
                            .remove("${sAuditCode}TempSample").apply()
                        val intent = Intent(context, MeasurementCalculationActivity::class.java)
                        intent.putExtra("AuditCode", sAuditCode)
                        intent.putExtra("Size", m.size ?: "")
                        intent.putExtra("Sample", m.sampleNo)
                        intent.putExtra("ColorId", m.colorId)
                        intent.putExtra("Color", m.color ?: "")
                        // The AuditId extra carries the stored nature value; the id fields
                        // (ColorId, StyleId, PoStyleId, SetId) go as stored, while the text fields
                        // fall back to empty strings.
                        intent.putExtra("AuditId", m.nature ?: "")
                        intent.putExtra("SizeId", m.sizeId ?: "")
                        intent.putExtra("StyleId", m.styleId)
                        intent.putExtra("Style", m.style ?: "")
                        intent.putExtra("PointsId", m.pointIds ?: "")
                        intent.putExtra("PoStyleId", m.poStyleId)
                        intent.putExtra("PoStyle", m.poStyle ?: "")
                        intent.putExtra("SetId", m.setId)
                        intent.putExtra("Set", m.set ?: "")
                        startActivity(intent)
                        finish()
                    }
                    R.id.btnDelete -> dialog(sample)
                }
            }
        }
    }
}
