/*
 * Lists the greige fabric rolls saved for one audit and lets the user add, edit or delete them.
 * onCreate reads the audit code from the intent, loads the audit header and wires the views
 * through init. Each onResume then calls getData, which reads each file Common.listOfFiles returns
 * for the "griege-fab-" prefix, parses its JSON into Information rows and binds a new adapter over
 * alData. Row buttons either open FabricAddActivity with the row's values as extras, or open the
 * confirmation dialog, which deletes the roll file, its defect files and its defect images and
 * then reloads the list.
 */
package com.melnetro.qbeta.fabric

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
import java.util.Objects

import org.json.JSONObject

class FabricListActivity : BaseActivity() {

    /** Views */
    var rvRollsPanel: RecyclerView? = null
    var tvAuditCode: TextView? = null
    var llViewMore: LinearLayout? = null

    /** Other */
    var auditData : Audits =  Audits()
    /**
     * Set once in onCreate, this code keys every file lookup and is passed on to each screen
     * started from here.
     */
    private var sAuditCode: String = ""
    var recylerAdapter: RecylerAdapter? = null
    /**
     * The adapter holds this same list, so getData clears and refills it in place rather than
     * replacing it.
     */
    var alData = ArrayList<Information>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_fabric_list)
        // The !! makes the activity fail at start if it was launched without an "AuditCode" extra.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        auditData = Common.getAuditData(context, sAuditCode)
        init()
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate picks up rolls added or edited in FabricAddActivity
        // when the user comes back.
        getData()
    }

    private fun getData() {
        // Clearing first keeps repeated onResume calls from showing each roll twice.
        alData.clear()
        val arrData = Common.listOfFiles(context, sAuditCode, "griege-fab-")!!
        // One try wraps the whole loop, so a file with malformed JSON or a missing key makes
        // getString throw, the remaining files are skipped, and only the rows parsed before it are
        // shown.
        try {
            arrData.forEach {
                val sJson = Common.readAuditFile(context, sAuditCode, it)
                // Files with empty content are skipped instead of being handed to JSONObject.
                if (sJson != "") {
                    val jObject = JSONObject(sJson)
                    val information = Information()
                    information.date = jObject.getString("DateTime")
                    information.index = jObject.getString("Index")
                    information.actual = jObject.getString("Actual")
                    information.rollNo = jObject.getString("RollNo")
                    information.reference = jObject.getString("Reference")
                    information.given = jObject.getString("Given")
                    alData.add(information)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A fresh adapter is built on every load over the same alData list, and nested scrolling
        // is turned off on the RecyclerView.
        recylerAdapter = RecylerAdapter(this@FabricListActivity, alData)
        rvRollsPanel!!.layoutManager = LinearLayoutManager(this@FabricListActivity)
        rvRollsPanel!!.adapter = recylerAdapter
        rvRollsPanel!!.isNestedScrollingEnabled = false
        recylerAdapter!!.notifyDataSetChanged()
    }

    /**
     * It is an inner class so its holders can reach the activity's sAuditCode, startActivity and
     * dialog.
     */
    inner class RecylerAdapter(var context: Context, var data: ArrayList<Information>) :
        RecyclerView.Adapter<RecylerAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.rv_greige_fabric_list_item, parent, false
            )
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind()
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * Root, edit and delete clicks all come to the one onClick, which tells them apart by view
         * id; the expansion callback does nothing.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
            private val tvRollNo: TextView = itemView.findViewById(R.id.tvRollNo)
            private val tvGiven: TextView = itemView.findViewById(R.id.tvGiven)
            private val tvReference: TextView = itemView.findViewById(R.id.tvReference)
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

            fun bind() {
                // The row is read through adapterPosition, the holder's current place in the
                // adapter, rather than a position passed in.
                val pos = adapterPosition
                tvReference.text = data[pos].reference
                tvRollNo.text = data[pos].rollNo
                tvGiven.text = data[pos].given
                tvActual.text = data[pos].actual
            }

            override fun onClick(view: View) {
                if (view.id == R.id.btnEdit) {
                    // All six fields of the row, including Index and DateTime, go along with
                    // "Edit" set to "Y" and the audit code.
                    val intent = Intent(context, FabricAddActivity::class.java)
                    intent.putExtra("AuditCode", sAuditCode)
                    intent.putExtra("Edit", "Y")
                    intent.putExtra("RollNo", data[adapterPosition].rollNo)
                    intent.putExtra("Actual", data[adapterPosition].actual)
                    intent.putExtra("Reference", data[adapterPosition].reference)
                    intent.putExtra("Given", data[adapterPosition].given)
                    intent.putExtra("Index", data[adapterPosition].index)
                    intent.putExtra("DateTime", data[adapterPosition].date)
                    startActivity(intent)
                }
                if (view.id == R.id.btnDelete) {
                    // The roll's saved index, not its list position, names the files to delete;
                    // getData always fills it from the "Index" key.
                    dialog(data[adapterPosition].index!!)
                }

            }

            override fun onExpansionUpdate(expansionFraction: Float, state: Int) {}
        }
    }

    /**
     * Shows a yes/no dialog; only "Yes" deletes anything, and "No" just dismisses it.
     */
    fun dialog(index: String) {
        val dialog = Dialog(this@FabricListActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        // The transparent window background keeps the default dialog frame from showing around the
        // custom layout.
        Objects.requireNonNull(dialog.window)!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<TextView>(R.id.tvText).text = getString(R.string.deleteEntry)
        dialog.findViewById<View>(R.id.btnNo)
            .setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnYes)
            .setOnClickListener { v: View? ->
                val sDir = Common.getAuditDir(applicationContext, sAuditCode, true)
                // The roll file is named from its index, for example index 3 gives
                // "griege-fab-3.txt", which the getData prefix also matches.
                val file2 = File(sDir, "griege-fab-" + index + ".txt")
                if (file2.exists()) file2.delete()
                // The dash after the index keeps the files of roll 1 from matching those of roll
                // 12, since "griege-defect-1-" is not a prefix of "griege-defect-12-".
                val arrData = Common.listOfFiles(
                    context, sAuditCode,
                    "griege-defect-" + index + "-"
                )!!
                try {
                    arrData.forEach { sFileName ->
                        Common.deleteAuditFile(
                            context, sAuditCode, sFileName
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val arrImages = Common.listOfFiles(
                    context, sAuditCode,
                    "griege-def-images-" + index + "-"
                )!!
                // Each image record is JSON read into ImagesData; every picture path it lists is
                // deleted from disk before the record file itself.
                try {
                    arrImages.forEach { sFileName ->
                        val sJson =
                            Common.readAuditFile(context, sAuditCode, sFileName)
                        if (sJson != "") {
                            val images = Gson().fromJson(
                                sJson,
                                AdditionalImagesActivity.ImagesData::class.java
                            )
                            // A record whose pictures list is null throws here, and the catch
                            // below ends the loop, leaving that record and any later ones in
                            // place.
                            images.pictures!!.forEach { picture ->
                                val file1 = File(picture.picture)
                                if (file1.exists()) file1.delete()
                            }
                            Common.deleteAuditFile(context, sAuditCode, sFileName)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Common.showToast(context, getString(R.string.entryRemovedSuccess))
                // The list is rebuilt from the remaining files before the dialog closes, so the
                // deleted roll disappears at once.
                getData()
                dialog.dismiss()
            }
        dialog.show()
    }

    private fun eventCall() {
        val btnAddPanel = findViewById<Button>(R.id.btnAddPanel)
        btnAddPanel.setOnClickListener { v: View? ->
            gotoActivity(
                FabricAddActivity::class.java
            )
        }

    }

    /**************************************************************************************************
     * Calling Activity
     */
    fun gotoActivity(activity: Class<*>?) {
        // Only the audit code is passed, with no "Edit" extra, which is how new rolls are started
        // from the add button and from init.
        val intent = Intent(context, activity)
        intent.putExtra("AuditCode", sAuditCode)
        startActivity(intent)
    }

    /**************************************************************************************************
     * Initializing Resources
     */
    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMore(context, llViewMore!!, auditData)
        tvAuditCode!!.text = getString(R.string.inspectionCode) + " " + sAuditCode
        rvRollsPanel = findViewById(R.id.rvRollsPanel)
        eventCall()
        // Here a null result is tolerated, unlike in getData; only an empty list sends the user
        // straight to the add screen.
        val arrData = Common.listOfFiles(context, sAuditCode, "griege-fab-")
        // No rolls saved yet: open the add screen straight away
        if (arrData != null && arrData.size == 0) gotoActivity(FabricAddActivity::class.java)
        findViewById<View>(R.id.scrollView).parent
            .requestChildFocus(findViewById(R.id.scrollView), findViewById(R.id.scrollView))
    }
}
