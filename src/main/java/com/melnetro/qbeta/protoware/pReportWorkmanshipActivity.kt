/*
 * Shows the workmanship defects of one saved audit report as a scrolling list. onCreate reads the
 * audit code from the launching intent, then init loads the report JSON stored under that code in
 * the "Info" preferences and parses it with Gson. init turns each defect into an Information row
 * with a readable nature label and its first picture. It then hands the rows to the inner adapter,
 * whose view holders display the text and load the picture with Glide.
 */
package com.melnetro.qbeta.protoware

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.models.DigitalReport

class pReportWorkmanshipActivity : BaseActivity() {
    var auditCode = ""
    var sLogo = ""
    var rvDefects: RecyclerView? = null

    override
    fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(
            savedInstanceState,
            R.layout.activity_preport_workmanship
        )
        // The !! throws if the intent lacks an AuditCode extra; init needs the code set first,
        // because it builds the preferences key from it.
        auditCode = intent.getStringExtra("AuditCode")!!
        init()
    }

    private fun init() {
        val sharedPreferences = getSharedPreferences("Info",
                MODE_PRIVATE)
        // For audit code A1 the key is A1AuditDataReport; a missing entry falls back to an empty
        // string.
        val AuditDatas = sharedPreferences.getString(auditCode+"AuditDataReport", "")
        val auditData = Gson().fromJson(AuditDatas, DigitalReport::class.java)
        val tvAuditCode = findViewById<TextView>(R.id.tvAuditCode)
        tvAuditCode.text = getString(R.string.auditCode)+" "+auditCode
        rvDefects = findViewById<RecyclerView>(R.id.rvDefects)
        rvDefects?.layoutManager = LinearLayoutManager(this)

        try {
            // An empty list shows a toast and calls finish, but finish does not end this method,
            // so the code below still runs and sets an adapter with no rows.
            if (auditData.data?.auditData?.workmanshipDefects?.size==0) {
                Common.showToast(context,getString(R.string.workDefectsAreNotRecorded))
                finish()
            }
            val data = ArrayList<Information>()
            // A null defect list fails this !!, and the catch below leaves the RecyclerView
            // without an adapter.
            auditData.data?.auditData?.workmanshipDefects!!.forEach {
                val information = Information()
                information.defectArea = (it.defectArea)
                information.defectType = (it.defectType)
                information.defectCode = (it.defectCode)
                // Only the first picture is kept; an empty list stores an empty path, while a null
                // list throws, and then no rows are shown.
                if(it.picture!!.isNotEmpty()){
                    information.pic = it.picture!![0]
                }else{
                    information.pic = ""
                }
                information.size = (it.size)
                information.sampleNo = it.sampleNo.toString()
                // The nature is compared as text, ignoring case: 1 becomes Major, 2 becomes
                // Critical, and anything else, including a null value (text "null"), becomes
                // Minor.
                information.nature = (
                        if(it.defectNature.toString().equals("1",true)){
                            "Major"
                        } else if(it.defectNature.toString().equals("2",true)){
                            "Critical"
                        } else{
                            "Minor"
                        })
                data.add(information)

            }
            // The adapter is attached only after every defect has converted without throwing.
            rvDefects?.adapter =
                RvDefectsDetail(this@pReportWorkmanshipActivity, data)
        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    /**
     * Shows one row per Information in list order; the init block at the end sets mInflater during
     * construction, before any view holder is created.
     */
    inner class RvDefectsDetail(var context: Context, var data: ArrayList<Information>) : RecyclerView.Adapter<RvDefectsDetail.ViewHolder>()  {
        private val mInflater: LayoutInflater
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            val view = mInflater.inflate(R.layout.rv_p_reports_defects_model, parent, false)
            return ViewHolder(view, context, data)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvDefectType.text =data[position].defectType
            holder.tvDefectNature.text =data[position].nature
            holder.tvDefectCode.text = data[position].defectCode
            holder.tvDefectArea.text = data[position].defectArea
            holder.tvSampleNo.text = data[position].sampleNo
            holder.tvSize.text = data[position].size
            // Loads whatever path the conversion stored, which is empty when the defect had no
            // pictures.
            Glide.with(this@pReportWorkmanshipActivity).load(data[position].pic).into(holder.ivPicture)

        }

        override fun getItemCount(): Int {
            return data.size

        }

        /**
         * Looks up each row view once, when the holder is created, so onBindViewHolder only
         * assigns values.
         */
        inner class ViewHolder(itemView: View, context: Context, data: ArrayList<Information>) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var context: Context
            var tvDefectType: TextView
            var tvDefectNature: TextView
            var tvDefectArea: TextView
            var tvDefectCode: TextView
            var tvSize: TextView
            var tvSampleNo: TextView
            var ivPicture: ImageView
            var data: ArrayList<Information>
            override fun onClick(v: View) {
            }

            init {
                tvDefectNature = itemView.findViewById(R.id.tvDefectNature)
                tvSampleNo = itemView.findViewById(R.id.tvSampleNo)
                tvDefectType = itemView.findViewById(R.id.tvDefectType)
                tvDefectCode = itemView.findViewById(R.id.tvDefectCode)
                tvDefectArea = itemView.findViewById(R.id.tvDefectArea)
                ivPicture = itemView.findViewById(R.id.ivPicture)
                tvSize = itemView.findViewById(R.id.tvSize)
                this.context = context
                this.data = data
            }
        }

        init {
            mInflater = LayoutInflater.from(context)
        }
    }
}
