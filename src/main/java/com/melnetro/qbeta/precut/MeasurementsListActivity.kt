/*
 * Shows the fabric measurement entries saved for one audit as a list, and lets the user edit or
 * delete each entry. onCreate reads the audit code from the intent and loads the audit data. init
 * then wires the views, and it opens the add screen at once when there are no "fabric-" files.
 * onResume calls getData, which re-reads every "fabric-" file, parses its JSON into Information
 * rows in alData and attaches a new adapter. Row buttons either pass the row's fields to
 * MeasurementsAddActivity or open a confirm dialog; confirming deletes the entry's files and
 * reloads the list.
 */
package com.melnetro.qbeta.precut

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.melnetro.qbeta.AdditionalImagesActivity
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.models.Audits

import java.io.File

import org.json.JSONObject

class MeasurementsListActivity : BaseActivity() {
    /**
     * Replaced in onCreate by the stored data for sAuditCode, then handed to Common.setViewMore in
     * init.
     */
    var auditData = Audits()
    /**
     * Key for every file lookup in this screen, and forwarded as the "AuditCode" extra to each
     * activity started from here.
     */
    private var sAuditCode: String = ""
    var tvAuditCode: TextView? = null
    private var llViewMore: LinearLayout? = null
    var rvMeasurement: RecyclerView? = null
    var recylerAdapter: RecylerAdapter? = null
    /**
     * The same list instance is cleared and refilled by getData and given to each new adapter, so
     * rows always reflect the last load.
     */
    var alData = ArrayList<Information>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_measurements_list)
        // The !! throws if the extra is absent, so any caller must supply "AuditCode".
        sAuditCode = intent.getStringExtra("AuditCode")!!
        auditData = Common.getAuditData(context, sAuditCode)
        // init needs both sAuditCode and auditData, so it must run after the two lines above.
        init()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes adds or edits made in MeasurementsAddActivity appear
        // when the user comes back.
        getData()
    }

    private fun getData() {
        // Without clearing, each resume would append a second copy of every row.
        alData.clear()
        // Here a null result throws, while init checks for null before using the same call.
        val files = Common.listOfFiles(context, sAuditCode, "fabric-")!!
        // One try wraps the whole loop, so a malformed file or a missing key stops reading the
        // files after it. Rows parsed before the failure stay in alData and are still shown.
        try {
            for (file in files) {
                val jsonData = Common.readAuditFile(context, sAuditCode, file)
                // Files that read back as an empty string are skipped rather than parsed.
                if (jsonData != "") {
                    val jsonObject = JSONObject(jsonData)
                    val fabricData = Information()
                    fabricData.date = jsonObject.getString("DateTime")
                    // Index links this row to its "fabric-<index>.txt" and
                    // "precut-images-<index>.txt" files, which dialog deletes by that value.
                    fabricData.index = jsonObject.getString("Index")
                    fabricData.actual = jsonObject.getString("ActualYards")
                    fabricData.lotNo = jsonObject.getString("LotNo")
                    fabricData.rollNo = jsonObject.getString("RollNo")
                    fabricData.width = jsonObject.getString("Width")
                    fabricData.ticket = jsonObject.getString("TicketYards")
                    fabricData.holes = jsonObject.getString("Holes")
                    fabricData.slubs = jsonObject.getString("Slubs")
                    fabricData.stains = jsonObject.getString("Stains")
                    fabricData.fly = jsonObject.getString("Fly")
                    fabricData.other = jsonObject.getString("Other")
                    fabricData.result = jsonObject.getString("Result")
                    alData.add(fabricData)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A fresh adapter is built on every load, but it wraps the same alData list.
        recylerAdapter = RecylerAdapter(this, alData)
        rvMeasurement!!.layoutManager = LinearLayoutManager(this)
        rvMeasurement!!.adapter = recylerAdapter
        rvMeasurement!!.isNestedScrollingEnabled = false
        recylerAdapter!!.notifyDataSetChanged()
    }

    /**
     * Declared inner so its holders can reach the activity's sAuditCode, startActivity and dialog.
     */
    inner class RecylerAdapter(var context: Context, var data: ArrayList<Information>) : RecyclerView.Adapter<RecylerAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_measurement_fabric, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The position argument is ignored; bind reads adapterPosition itself.
            holder.bind()
        }

        override fun getItemCount(): Int {
            return data.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener,  ExpandableLayout.OnExpansionUpdateListener {
            private val tvLotNo: TextView = itemView.findViewById(R.id.tvLotNo)
            private val tvRollNo: TextView = itemView.findViewById(R.id.tvRollNo)
            private val tvWidth: TextView = itemView.findViewById(R.id.tvWidth)
            private val tvTicket: TextView = itemView.findViewById(R.id.tvTicket)
            private val tvActual: TextView = itemView.findViewById(R.id.tvActual)
            private val rlRoot: RelativeLayout = itemView.findViewById(R.id.rlRoot)
            var llBlink: LinearLayout = itemView.findViewById(R.id.llBlink)
            private val btnEdit: Button = itemView.findViewById(R.id.btnEdit)
            private val btnDelete: Button = itemView.findViewById(R.id.btnDelete)

            init {
                rlRoot.setOnClickListener(this)
                btnEdit.setOnClickListener(this)
                btnDelete.setOnClickListener(this)
            }

            override fun onExpansionUpdate(expansionFraction: Float, state: Int) {

            }

            fun bind() {
                // The holder's current adapter position picks the row in data for every field
                // below.
                val position: Int = adapterPosition
                tvLotNo.text = data[position].lotNo
                tvRollNo.text = data[position].rollNo
                tvWidth.text = data[position].width
                tvTicket.text = data[position].ticket
                tvActual.text = data[position].actual

                // The single frame has a duration of 0 and is chosen by the result. "P" in either
                // case gets the pass drawable, and any other value gets the fail drawable.
                val animationDrawable = AnimationDrawable()
                animationDrawable.addFrame(
                    if (data[position].result.equals(
                            "P",
                            ignoreCase = true
                        )
                    ) {
                        resources.getDrawable(R.drawable.blink_pass)
                    }
                    else {
                        context.resources.getDrawable(
                            R.drawable.blink_fail
                        )
                    }, 0
                )
                llBlink.background = animationDrawable
            }

            /**
             * One listener serves rlRoot, btnEdit and btnDelete, and each branch below is chosen
             * by the clicked view's id.
             */
            override fun onClick(view: View) {
                if (view.id == R.id.btnEdit) {
                    val intent = Intent(context, MeasurementsAddActivity::class.java)
                    intent.putExtra("AuditCode", sAuditCode)
                    // "Edit" set to "Y", together with every stored field, lets the add screen
                    // open prefilled with this row; "Index" tells it which entry is being edited.
                    intent.putExtra("Edit", "Y")
                    intent.putExtra("LotNo", data[adapterPosition].lotNo)
                    intent.putExtra("RollNo", data[adapterPosition].rollNo)
                    intent.putExtra("Width", data[adapterPosition].width)
                    intent.putExtra("Ticket", data[adapterPosition].ticket)
                    intent.putExtra("Actual", data[adapterPosition].actual)
                    intent.putExtra("Holes", data[adapterPosition].holes)
                    intent.putExtra("Slubs", data[adapterPosition].slubs)
                    intent.putExtra("Stains", data[adapterPosition].stains)
                    intent.putExtra("Fly", data[adapterPosition].fly)
                    intent.putExtra("Other", data[adapterPosition].other)
                    intent.putExtra("Index", data[adapterPosition].index)
                    intent.putExtra("Result", data[adapterPosition].result)
                    intent.putExtra("DateTime", data[adapterPosition].date)
                    startActivity(intent)
                }
                if (view.id == R.id.btnDelete) {
                    // Deletion is keyed only by the row's Index, and the !! throws if it is null.
                    dialog(data[adapterPosition].index!!)
                }
            }
        }
    }

    /**
     * Plain accessor pair for the private llViewMore field.
     */
    fun getLlViewMore(): LinearLayout? {
        return llViewMore
    }

    fun setLlViewMore(llViewMore: LinearLayout?) {
        this.llViewMore = llViewMore
    }

    /**
     * Builds a title-less dialog with a transparent background. No just closes it; Yes deletes the
     * entry identified by index.
     */
    fun dialog(index: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val tvText = dialog.findViewById<TextView>(R.id.tvText)
        tvText.text = getString(R.string.deleteSpecsEntry)

        val btnNo = dialog.findViewById<View>(R.id.btnNo)
        btnNo.setOnClickListener { dialog.dismiss() }

        val btnYes = dialog.findViewById<View>(R.id.btnYes)
        btnYes.setOnClickListener {
            // The entry's own file is "fabric-<index>.txt" in the audit directory, and it is
            // deleted only if it exists.
            val path = Common.getAuditDir(applicationContext, sAuditCode, true)
            val file = File(path, "fabric-$index.txt")
            if (file.exists()) {
                file.delete()
            }

            // The image list for this entry is JSON holding picture file paths. Each existing
            // picture file is deleted first, then the list file itself.
            val imagesData = Common.readAuditFile(context, sAuditCode, "precut-images-$index.txt")
            if (imagesData != "") {
                val gson = Gson()
                // The !! throws if the JSON has no pictures field, which aborts the rest of the
                // click handler.
                val pictures = gson.fromJson(imagesData, AdditionalImagesActivity.ImagesData::class.java).pictures!!

                for (picture in pictures) {
                    val file1 = File(picture!!.picture)
                    if (file1.exists()) {
                        file1.delete()
                    }
                }
                Common.deleteAuditFile(context, sAuditCode, "precut-images-$index.txt")
            }

            Common.showToast(context, getString(R.string.measurementsSpecsEntryRemoved))
            // Reloads from disk, so the removed row disappears before the dialog closes.
            getData()
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun eventCall() {
        // The add button opens MeasurementsAddActivity through gotoActivity, without any edit
        // extras.
        findViewById<View>(R.id.btnAddSpecs).setOnClickListener {
            gotoActivity(MeasurementsAddActivity::class.java)
        }
    }

    /**
     * Only "AuditCode" is passed, so the target gets no "Edit" flag and no prefilled fields.
     */
    fun gotoActivity(cls: Class<*>?) {
        val intent = Intent(context, cls)
        intent.putExtra("AuditCode", sAuditCode)
        startActivity(intent)
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById<LinearLayout>(R.id.llViewMore)
        Common.setViewMore(context, llViewMore!!, auditData)
        tvAuditCode!!.text = "${getString(R.string.inspectionCode)} $sAuditCode"
        eventCall()

        val files = Common.listOfFiles(context, sAuditCode, "fabric-")
        // A null file list skips this, and only an empty list opens the add screen at once.
        if (files != null && files.size == 0) {
            gotoActivity(MeasurementsAddActivity::class.java)
        }

        rvMeasurement = findViewById(R.id.rvMeasurement)

        // Asks the scroll view's parent to focus the scroll view itself, passing it as both the
        // child and the focused view.
        findViewById<View>(R.id.scrollView).parent.requestChildFocus(findViewById(R.id.scrollView), findViewById(R.id.scrollView))
    }
}
