/*
 * Shows the workmanship defects recorded for one sample and size of an audit, and links to
 * pDefectActivity to add or edit them. On every resume, updateDefects reads the audit's
 * defects.txt through defectDetails. It keeps only the rows whose SampleNo and Size match the
 * launching intent's extras and hands them to the inner RvSizes adapter. Both the add button and a
 * row's edit icon start pDefectActivity with AuditCode, SampleNo and SizeId. The edit path also
 * sends the Edit flag and the row's DefectIndex, and the list is rebuilt when the user returns.
 */
package com.melnetro.qbeta.protoware

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.Information

import java.io.BufferedReader
import java.io.File
import java.io.FileReader

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class pWorkmanshipDefectListActivity : BaseActivity() {
    var auditCode = ""
    var rvSizes: RecyclerView? = null
    var rvSizesAdapter: RvSizes? = null
    var tvAuditCode: TextView? = null
    var sSizes = ""
    var llViewMore: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_pworkmanship_defect_list)
        val intent = intent
        // The AuditCode extra is required; the !! makes onCreate throw if the launching intent
        // lacks it.
        auditCode = intent.getStringExtra("AuditCode")!!
        init()
    }

    private fun init() {
        rvSizes = findViewById(R.id.rvSizes)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text = "${getString(R.string.auditCode)} $auditCode"
        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMoreProtoware(context, auditCode, llViewMore!!)
    }

    /**
     * Rebuilds the defect list from disk. If defectDetails hits an error it returns an object
     * string, and constructing a JSONArray from it throws a JSONException. That exception is
     * caught here, so no rows are shown, but the add button is still wired below.
     */
    fun updateDefects() {
        val list = ArrayList<Information>()
        try {
            val aDefectRow = JSONArray(defectDetails)
            val rows = aDefectRow.length()

            for (iRow in 0 until rows) {
                val cSampleNo = aDefectRow.getJSONObject(iRow).getString("SampleNo")
                val cNature = aDefectRow.getJSONObject(iRow).getString("Nature")
                val cSize = aDefectRow.getJSONObject(iRow).getString("Size")
                // Matching ignores case. If the SampleNo or SizeId extra is null, equals returns
                // false and no row is kept.
                if (cSampleNo.equals(intent.getStringExtra("SampleNo"), ignoreCase = true) && cSize.equals(intent.getStringExtra("SizeId"), ignoreCase = true)){
                    val cType = aDefectRow.getJSONObject(iRow).getString("Type")
                    val cNatureOfDefect = aDefectRow.getJSONObject(iRow).getString("DefectNature")
                    val cIndex = aDefectRow.getJSONObject(iRow).getString("DefectIndex")
                    val info = Information()
                    info.nature = cNature
                    info.defectNature = cNatureOfDefect
                    info.sampleNo = cSampleNo
                    info.defectType = cType
                    info.index = cIndex
                    info.sizeId = cSize
                    list.add(info)
                }
            }
            // Only a non-empty result installs a new adapter; an empty one leaves the RecyclerView
            // as it was.
            if (list.isNotEmpty()) {
                rvSizes?.layoutManager = LinearLayoutManager(this)
                rvSizesAdapter = RvSizes(this, list)
                rvSizes?.adapter = rvSizesAdapter
                rvSizes?.isNestedScrollingEnabled = false
                rvSizesAdapter?.notifyDataSetChanged()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // This runs on every resume and replaces the previous listener rather than adding another.
        // The new defect carries the same sample and size as this screen.
        findViewById<View>(R.id.btnAddDefect).setOnClickListener {
            val intent = Intent(this@pWorkmanshipDefectListActivity, pDefectActivity::class.java)
            intent.putExtra("AuditCode", auditCode)
            intent.putExtra("SampleNo", getIntent().getStringExtra("SampleNo") )
            intent.putExtra("SizeId", getIntent().getStringExtra("SizeId") )
            startActivity(intent)
        }
    }

    /**
     * Opens pDefectActivity in edit mode, where DefectIndex identifies which stored defect to
     * load.
     */
    private fun gotoDefect(
        sSample: String?,
        sIndex: String?,
        sSize: String?,
    ) {
        val intent = Intent(this, pDefectActivity::class.java)
        intent.putExtra("AuditCode", auditCode)
        intent.putExtra("SampleNo", sSample)
        intent.putExtra("Edit", "Edit")
        intent.putExtra("DefectIndex", sIndex)
        intent.putExtra("SizeId", sSize)
        startActivity(intent)
    }

    /**
     * Reads defects.txt from the audit directory as one JSON object and copies each element of its
     * "Defects" array into a new array, returned as a string. A missing file yields "[]". Any
     * exception while reading or parsing yields an error object string instead.
     */
    private val defectDetails: String
        get() {
            val context: Context = applicationContext
            val auditDir = Common.getAuditDir(context, auditCode, true)
            val aData = JSONArray()
            val oData = JSONObject()
            try {
                val file = File(auditDir, "defects.txt")
                if (file.exists()) {
                    val text = StringBuilder()
                    val br = BufferedReader(FileReader(file))
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        text.append(line)
                    }
                    br.close()
                    val oDefects = JSONObject(text.toString())
                    val aDefects = oDefects.getJSONArray("Defects")
                    val len = aDefects.length()
                    for (i in 0 until len) {
                        aData.put(aDefects.getJSONObject(i))
                    }
                }
            } catch (e: Exception) {
                // The returned value is a JSON object, not an array.
                return "{'Status':'ERROR','Message':'" + getString(R.string.errorRetry) + "'}"
            }
            return aData.toString()
        }

    override fun onResume() {
        super.onResume()
        // Refreshing here makes changes saved in pDefectActivity appear when the user comes back.
        updateDefects()
    }

    /**
     * Binds the filtered defects to rows showing type, nature and a coloured sample number. Its
     * ViewHolders call the outer gotoDefect for editing.
     */
    inner class RvSizes internal constructor(
        var context: Context,
        var data: ArrayList<Information>
    ) : RecyclerView.Adapter<RvSizes.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        // inflates the row layout from xml when needed
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.rv_defects_model, parent, false)
            return ViewHolder(view, context, data)
        }

        // binds the data to the view in each row
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvDefectType.text = data[position].defectType
            holder.tvNatureDefect.text = data[position].nature
            // The colour resource is an ARGB int. toHexString turns, for example, 0xFF112233 into
            // "ff112233", giving "#ff112233", which parseColor turns back into the same int for
            // the font tag.
            val color = "#" + Integer.toHexString(
                ContextCompat.getColor(
                    context,
                    R.color.tabColor
                )
            )
            val text = "<font color='" + Color.parseColor(color) + "'>" + data[position].sampleNo + "  </font>"
            // The sample number is rendered through Html.fromHtml so that the font tag is applied.
            holder.tvSampleNo.text = Html.fromHtml(text)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        // stores and recycles views as they are scrolled off screen
        inner class ViewHolder internal constructor(
            itemView: View,
            context: Context,
            dataValue: ArrayList<Information>
        ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var data: ArrayList<Information>
            var context: Context
            var tvNatureDefect: TextView
            var tvEdit: ImageView
            var tvSampleNo: TextView
            var tvDefectType: TextView
            var ivDelete: ImageView

            init {
                data = dataValue
                this.context = context
                tvNatureDefect = itemView.findViewById(R.id.tvDefectNature)
                tvEdit = itemView.findViewById(R.id.tvEdit)
                tvSampleNo = itemView.findViewById(R.id.tvSampleNo)
                tvDefectType = itemView.findViewById(R.id.tvDefectType)
                ivDelete = itemView.findViewById(R.id.ivDelete)
                // The delete icon is hidden, so rows on this screen offer editing only.
                ivDelete.visibility = View.INVISIBLE

                // adapterPosition is read at click time, so the row's current position selects the
                // defect, not the position it had when the holder was created.
                tvEdit.setOnClickListener {
                    gotoDefect(
                        dataValue[adapterPosition].sampleNo,
                        dataValue[adapterPosition].index,
                        dataValue[adapterPosition].sizeId
                    )
                }
            }

            override fun onClick(view: View) {

            }
        }
    }
}
