package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.gson.Gson
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.fabric.ViewRollsPanelActivity
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.ppm.AccessoriesActivity
import com.melnetro.qbeta.ppm.MinMeetingActivity
import com.melnetro.qbeta.ppm.ProductSafetyActivity
import com.melnetro.qbeta.precut.ViewMeasurementActivity

class OverAllStatsActivity : BaseActivity(), OnChartValueSelectedListener, OnChartGestureListener {

    /**
     * Passed as "AuditCode" to every section screen and used as the key when saving the report
     * audit data.
     */
    private var sAuditCode: String = ""
    private var auditData: Audits = Audits()


    // Lists the report sections; clicking a row opens that section's report screen
    inner class RvDetails internal constructor(context: Context, data: ArrayList<KeyValue>, check: String) : RecyclerView.Adapter<RvDetails.ViewHolder>() {

        private val mInflater: LayoutInflater
        var data: ArrayList<KeyValue>
        var context: Context
        var check: String

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):ViewHolder {
            val view = mInflater.inflate(R.layout.rv_details_model, parent, false)
            return ViewHolder(view, context, check, data)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text=data[position].value
            // Section ids are compared as strings. A row whose key is null fails at this !!, and
            // an id with no branch keeps whatever icon the recycled holder last showed.
            var sectionId:String=data[position].key!!
            when {
                sectionId.equals("2", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_product_conformity_n)
                }
                sectionId.equals("9", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_workmanship_n)
                }
                sectionId.equals("23", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_cap)
                }
                sectionId.equals("24", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_product_conformity)
                }
                // Sections 22 and 12 share the specs icon, and 24, 18 and 21 share the product
                // conformity icon. Only the click handler tells them apart.
                sectionId.equals("22", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_specs_n)
                }
                sectionId.equals("12", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_specs_n)
                }
                sectionId.equals("3", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_weight_conformity_n)
                }
                sectionId.equals("14", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_color_conformity)
                }
                sectionId.equals("4", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_ean_code_n)
                }
                sectionId.equals("5", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_assortment_n)
                }
                sectionId.equals("10", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_pack_labeling)
                }
                sectionId.equals("6", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_carton)
                }
                sectionId.equals("19", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_lot)
                }
                sectionId.equals("18", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_product_conformity)
                }
                sectionId.equals("21", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_product_conformity)
                }
                sectionId.equals("17", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.areas_of_imrovements)
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        // The holder keeps its own references to the adapter's context, check and list. Replacing
        // adapter.data with a new list is therefore not seen by holders that already exist.
        inner class ViewHolder internal constructor(itemView: View, context: Context, check: String, data: ArrayList<KeyValue>) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvTitle: TextView
            var view: View? = null
            var context: Context
            var check: String
            var data: ArrayList<KeyValue>
            var ivIcon: ImageView
            override fun onClick(v: View) {
                // adapterPosition is read at click time, so the row reflects the current list. It
                // is NO_POSITION (-1) during a pending layout, which would make the index fail.
                var sectionId:String=data[adapterPosition].key!!
                // An id with no matching branch keeps this empty Intent, which names no target
                // activity, and it is still passed to startActivity below.
                var i: Intent = Intent()

                when {
                    sectionId.equals("18", ignoreCase = true) -> {
                        i = Intent(context, ProductSafetyActivity::class.java)
                        i.putExtra("Report",true)
                    }
                    sectionId.equals("21", ignoreCase = true) -> {
                        i = Intent(context, MinMeetingActivity::class.java)
                        i.putExtra("Report",true)
                    }
                    sectionId.equals("19", ignoreCase = true) -> {
                        i = Intent(context, AccessoriesActivity::class.java)
                        i.putExtra("Report",true)
                    }
                    sectionId.equals("12", ignoreCase = true) -> {
                        i = Intent(context, SpecsReportActivity::class.java)
                    }
                    sectionId.equals("9", ignoreCase = true) -> {
                        i = Intent(context, WorkmanshipReportActivity::class.java)
                    }
                    // Section 24 opens the same workmanship report as section 9 and is told apart
                    // only by the "Checklist" extra.
                    sectionId.equals("24", ignoreCase = true) -> {
                        i = Intent(context, WorkmanshipReportActivity::class.java)
                        i.putExtra("Checklist","Y")
                    }
                    sectionId.equals("22", ignoreCase = true) -> {
                        i = Intent(context, ViewMeasurementActivity::class.java)
                    }
                    sectionId.equals("23", ignoreCase = true) -> {
                        i = Intent(context, ViewRollsPanelActivity::class.java)
                    }
                    sectionId.equals("2", ignoreCase = true) -> {
                        i = Intent(context, ProductConformityViewActivity::class.java)
                    }
                    sectionId.equals("3", ignoreCase = true) -> {
                        i = Intent(context, WeightConformityActivity::class.java)
                        i.putExtra("Report",true)
                    }
                    sectionId.equals("4", ignoreCase = true) -> {
                        i = Intent(context, EANCodeActivity::class.java)
                        i.putExtra("Report",true)
                    }
                    sectionId.equals("5", ignoreCase = true) -> {
                        i = Intent(context, AssortmentActivity::class.java)
                        i.putExtra("Report",true)
                    }
                    sectionId.equals("17", ignoreCase = true) -> {
                        i = Intent(context, OverallConclusionActivity::class.java)
                        val gson = Gson()
                        // The !! calls make this click throw if the report lacks overallResult,
                        // workmanship or measurements, so section 17 needs all three present in
                        // the loaded report.
                        val conclusion = gson.toJson(getDigitalReport().data?.auditData?.overallResult!!)

                        i.putExtra("Overall",conclusion)
                        // Section 17 sends "Report" as the string "Y", while the other report
                        // sections send it as the boolean true. A receiver reading it by one type
                        // will not see the other.
                        i.putExtra("Report","Y")
                        i.putExtra("AuditCode", sAuditCode)
                        i.putExtra("Workmanship",gson.toJson(getDigitalReport().data?.auditData?.workmanship!!))
                        var auditResult: String = ""

                        // Packaging and labeling collapse into one "PackLab" grade: any "F" on
                        // either wins, otherwise any "P", otherwise "H" is sent. For example,
                        // packaging "P" with labeling "F" gives "F".
                        if (getDigitalReport().data?.auditData?.packaging?.auditResult == "F" || getDigitalReport().data?.auditData?.labeling?.auditResult == "F") {
                            auditResult = "F"
                        } else if (getDigitalReport().data?.auditData?.packaging?.auditResult == "P" || getDigitalReport().data?.auditData?.labeling?.auditResult == "P") {
                            auditResult = "P"
                        }
                        i.putExtra("Measurement",gson.toJson(getDigitalReport().data?.auditData?.measurements!!))
                        i.putExtra("PackLab",if(auditResult=="")"H" else auditResult)
                    }
                    sectionId.equals("10", ignoreCase = true) -> {
                        i = Intent(context, SalesActivity::class.java)
                        i.putExtra("Report",true)
                    }
                }
                i.putExtra("SectionId", sectionId)
                i.putExtra("AuditCode", sAuditCode)
                // The full audit data is saved under the audit code before the screen opens, so
                // the opened section can read it from there instead of from extras.
                Common.saveReportAuditData(context,sAuditCode, Gson().toJson(getDigitalReport().data?.auditData))
                // This repeats the "AuditCode" put above with the same value. Section 17 also set
                // it inside its branch, so every path ends with sAuditCode.
                i.putExtra("AuditCode",sAuditCode)
                startActivity(i)
            }
            init {
                this.context = context
                this.check = check
                this.data = data
                tvTitle=itemView.findViewById(R.id.tvTitle)
                ivIcon = itemView.findViewById(R.id.ivIcon)
                itemView.setOnClickListener(this)
            }
        }

        // data is passed into the constructor
        init {
            // The inflater is built once from the constructor context and reused for every row
            // layout.
            mInflater = LayoutInflater.from(context)
            this.data = data
            this.context = context
            this.check = check
        }
    }
}
