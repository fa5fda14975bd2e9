/*
 * Lists the greige fabric defect entries saved for one roll index of an audit and lets the user
 * add, edit or delete them. Each entry is a JSON text file in the audit's storage. onCreate reads
 * the AuditCode, RollNo and Index extras and runs init, which wires the views and opens the add
 * screen when no entries exist yet. onResume calls getData, which rebuilds alData from the files
 * and installs a new adapter, so the list refreshes whenever the user returns from the add or edit
 * screen. Delete removes the entry file, the image files it lists and that list file, then
 * reloads.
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

import org.json.JSONObject

class FabricDefectListActivity : BaseActivity() {

    var llViewMore: LinearLayout? = null
    var recylerAdapter: RecylerAdapter? = null
    var rvDefects: RecyclerView? = null
    var tvAuditCode: TextView? = null


    var auditData: Audits = Audits()
    private var sAuditCode: String = ""
    /**
     * Backing list shared with the adapter by reference; getData clears and refills it in place.
     */
    var alData: ArrayList<Information> = ArrayList()
    var sRollNo: String =""
    /**
     * Combined into the file-name prefix "griege-defect-" + sIndex, which both listing and
     * deleting rely on.
     */
    var sIndex: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_fabric_defect_list)
        // The `!!` makes the activity throw at start if this extra is absent; the same holds for
        // RollNo and Index below.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        auditData = Common.getAuditData(context, sAuditCode)
        sRollNo = intent.getStringExtra("RollNo")!!
        sIndex = intent.getStringExtra("Index")!!
        init()
    }

    /**
     * Runs after onCreate's init has set rvDefects, which getData dereferences with `!!`. It runs
     * again on return from FabricDefectActivity, so edits and additions show up.
     */
    override fun onResume() {
        super.onResume()
        getData()
    }

    private fun getData() {


        // Cleared first so that repeated onResume calls do not append duplicate rows.
        alData.clear()

        // The `!!` sits outside the try, so a null listing throws rather than showing an empty
        // list.
        val fileList =
            Common.listOfFiles(
                context,
                sAuditCode,
                "griege-defect-" + sIndex
            )!!
        // A single try wraps the whole loop. A file that is not valid JSON, or that lacks any of
        // the keys read below, stops reading at that file. Rows added before it are still shown.
        try {
            for (i in fileList.indices) {

                val mData = Common.readAuditFile(
                    context,
                    sAuditCode,
                    fileList[i]
                )
                // Files read back as empty text are skipped and add no row.
                if (mData != "") {

                    val jsonObject = JSONObject(mData)
                    val information = Information()
                    information.date = jsonObject.getString("DateTime")
                    information.index = jsonObject.getString("Index")
                    information.type = jsonObject.getString("DefectTypeName")
                    information.code = jsonObject.getString("DefectCodeName")
                    information.defectType = jsonObject.getString("DefectType")
                    information.defectCode = jsonObject.getString("DefectCode")
                    information.panel = jsonObject.getString("Panel")
                    information.grade = jsonObject.getString("Grade")
                    information.defects = jsonObject.getString("Defects")
                    information.rollNo = jsonObject.getString("RollNo")
                    information.defectIndex = jsonObject.getString("DefectIndex")
                    alData.add(information)
                }

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A new adapter is built on each call, so the one shown always wraps the current alData.
        recylerAdapter =
            RecylerAdapter(this, alData)
        rvDefects!!.setLayoutManager(
            LinearLayoutManager(
                this
            )
        )
        rvDefects!!.setAdapter(recylerAdapter)
        rvDefects!!.setNestedScrollingEnabled(false)
        recylerAdapter!!.notifyDataSetChanged()


    }

    /**
     * Declared inner so rows can reach the activity's sAuditCode, sIndex, sRollNo, startActivity
     * and dialog.
     */
    inner class RecylerAdapter(var context: Context, var data: ArrayList<Information>) :
        RecyclerView.Adapter<RecylerAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.rv_greige_fabric_defects_list,
                    parent,
                    false
                )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind()
        }

        override fun getItemCount(): Int {
            return data.size
        }

        inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView),
            View.OnClickListener,
            ExpandableLayout.OnExpansionUpdateListener {
            private val tvPanel: TextView = itemView.findViewById(R.id.tvPanel)
            private val tvDefectType: TextView = itemView.findViewById(R.id.tvDefectType)
            private val tvDefectCode: TextView = itemView.findViewById(R.id.tvDefectCode)
            private val tvGrade: TextView = itemView.findViewById(R.id.tvGrade)
            private val tvDefects: TextView = itemView.findViewById(R.id.tvDefects)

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

                // Reads adapterPosition rather than the position passed to onBindViewHolder, and
                // indexes data with it.
                val pos = adapterPosition

                tvPanel.text = data[pos].panel
                tvDefectType.text = data[pos].type
                tvDefectCode.text = data[pos].code
                tvGrade.text = data[pos].grade
                tvDefects.text = data[pos].defects


            }


            /**
             * rlRoot is registered too, but its clicks match neither branch and do nothing.
             */
            override fun onClick(v: View) {


                if (v.id == R.id.btnEdit) {
                    val intent = Intent(context, FabricDefectActivity::class.java)
                    intent.putExtra("AuditCode", sAuditCode)
                    // The "Edit" flag set to "Y" is what distinguishes this launch from the add
                    // launch in gotoActivity, which sends no such extra.
                    intent.putExtra("Edit", "Y")
                    intent.putExtra("Index", sIndex)
                    intent.putExtra("RollNo", sRollNo)
                    intent.putExtra("DateTime", data[adapterPosition].date)
                    intent.putExtra("Panel", data[adapterPosition].panel)
                    intent.putExtra("Defects", data[adapterPosition].defects)
                    intent.putExtra("Grade", data[adapterPosition].grade)
                    intent.putExtra("Type", data[adapterPosition].type)
                    intent.putExtra("Code", data[adapterPosition].code)
                    intent.putExtra("DefectType", data[adapterPosition].defectType)
                    intent.putExtra("DefectCode", data[adapterPosition].defectCode)
                    // Second "Index" extra; it replaces the sIndex value put above, so the screen
                    // receives the row's own stored Index.
                    intent.putExtra("Index", data[adapterPosition].index)
                    intent.putExtra("DefectIndex", data[adapterPosition].defectIndex)
                    startActivity(intent)

                }

                if (v.id == R.id.btnDelete) {
                    // The row's defectIndex becomes the suffix of the file names deleted in
                    // dialog.
                    dialog(data[adapterPosition].defectIndex!!)
                }


            }

            override fun onExpansionUpdate(fraction: Float, state: Int) {

            }
        }


    }

    /**
     * Shows a yes/no confirmation. On yes it deletes the entry for index under the current sIndex.
     * For example, sIndex "2" with index "5" removes "griege-defect-2-5.txt", along with the image
     * list "griege-def-images-2-5.txt" and the pictures that list names.
     */
    fun dialog(index: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val tvText = dialog.findViewById<TextView>(R.id.tvText)
        tvText.text = getString(R.string.deleteDefectEntry)

        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {

            val auditDir = Common.getAuditDir(applicationContext, sAuditCode, true)
            val defectFile = File(auditDir, "griege-defect-" + sIndex + "-" + index + ".txt")
            // A missing entry file is skipped silently, and the steps below still run.
            if (defectFile.exists()) {
                defectFile.delete()
            }

            val img = Common.readAuditFile(
                context,
                sAuditCode,
                "griege-def-images-" + sIndex + "-" + index + ".txt"
            )

            // The image list is optional; only non-empty content is parsed as ImagesData.
            if (img!=""){
                val receivedDetails = Gson().fromJson(
                    img,
                    AdditionalImagesActivity.ImagesData::class.java
                )
                val pictures = receivedDetails.pictures!!

                for (i in pictures.indices){

                    // Each picture value is used directly as a file path, and only files that
                    // exist are deleted.
                    val file = File(pictures[i].picture)
                    if (file.exists()){
                        file.delete()
                    }
                }

                // The list file goes last, after the pictures it names have been removed.
                Common.deleteAuditFile(
                    context,
                    sAuditCode,
                    "griege-def-images-" + sIndex + "-" + index + ".txt"
                )

            }


            // The toast appears whether or not any file was actually found.
            Common.showToast(context, getString(R.string.defectDeletedSuccessfully))

            // Reloads from disk so the deleted row drops out before the dialog closes.
            getData()
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun eventCall() {
        // Opens FabricDefectActivity without the Edit flag, which is how the add path differs from
        // the edit path.
        findViewById<View>(R.id.btnAddDefect).setOnClickListener { v: View? -> gotoActivity(FabricDefectActivity::class.java) }

    }

    /**
     * Passes only AuditCode, Index and RollNo, with no row fields.
     */
    fun gotoActivity(cls: Class<*>?) {
        val intent = Intent(context, cls)
        intent.putExtra("AuditCode", sAuditCode)
        intent.putExtra("Index", sIndex)
        intent.putExtra("RollNo", sRollNo)
        startActivity(intent)


    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMore(context, llViewMore!!, auditData)
        tvAuditCode!!.text = "${getString(R.string.inspectionCode)} $sAuditCode"
        rvDefects = findViewById(R.id.rvDefects)

        eventCall()


        // With no defects recorded yet, open the add-defect screen straight away
        val files = Common.listOfFiles(context,sAuditCode,"griege-defect-" + sIndex)
        // A null listing skips the automatic open; only a non-null, empty one triggers it.
        if (files != null) {
            if (files.isEmpty()){
                gotoActivity(FabricDefectActivity::class.java)
            }
        }

        // Asks the scroll view's parent to give focus to the scroll view itself, with it as both
        // the child and the focused view.
        findViewById<View>(R.id.scrollView).parent
            .requestChildFocus(findViewById(R.id.scrollView), findViewById(R.id.scrollView))


    }
}
