/*
 * Shows the defects recorded for one greige fabric roll, taken from the audit's report data.
 * onCreate reads the required "AuditCode" extra, loads the report through
 * Common.getReportAuditData and calls init. init finds the roll whose id matches the "Id" extra
 * and inflates one row per defect into llData, with one image-and-caption tile per picture.
 * Nothing is reloaded after onCreate, so the screen shows the report as it was when opened.
 */
package com.melnetro.qbeta.fabric

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.models.AuditData

class ViewRollsDefectsActivity : BaseActivity() {

    /** Other */
    var auditDataReport: AuditData =  AuditData()
    var sAuditCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_view_rolls_defects)
        sAuditCode = intent.getStringExtra("AuditCode")!!
        auditDataReport = Common.getReportAuditData(context, sAuditCode)
        init()
    }

    private fun init() {
        val tvAuditCode: TextView = findViewById<TextView>(R.id.tvAuditCode)!!
        tvAuditCode.text = getString(R.string.inspectionCode) + " " + auditDataReport.auditCode
        // Ids are compared as strings ignoring case; if the "Id" extra is missing or matches no
        // roll, equals returns false for every roll and llData stays empty.
        auditDataReport.greigeFabric!!.forEach { fabric ->
            if (fabric.id.toString().equals(intent.getStringExtra("Id"), true)) {
                fabric.defects!!.forEach { defect ->
                    val llData: LinearLayout = findViewById(R.id.llData)
                    // Each defect row is inflated without a parent and is only attached by the
                    // addView call after its pictures are filled in.
                    val linearLayout =
                        (this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                            .inflate(
                                R.layout.view_griege_defects_list, null
                            ) as LinearLayout
                    linearLayout.findViewById<TextView>(R.id.tvPanel).text =
                        defect.panel.toString()
                    linearLayout.findViewById<TextView>(R.id.tvDefectType).text =
                        defect.defectType.toString()
                    linearLayout.findViewById<TextView>(R.id.tvDefectCode).text =
                        defect.defectCode.toString()
                    linearLayout.findViewById<TextView>(R.id.tvGrade).text =
                        defect.grade.toString()
                    linearLayout.findViewById<TextView>(R.id.tvDefects).text =
                        defect.defects.toString()
                    // The !! requires every defect of the matched roll to carry a pictures list,
                    // even an empty one.
                    defect.pictures!!.forEach { picture ->
                        val llImages: LinearLayout = linearLayout.findViewById(R.id.llPics)
                        val ll = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                            .inflate(
                                R.layout.precut_image_model, null
                            ) as LinearLayout
                        val ivPic = ll.findViewById<ImageView>(R.id.ivPic)
                        val tvCaption = ll.findViewById<TextView>(R.id.tvCaption)
                        // Glide loads the stored picture path into the image view in the
                        // background, so the row is added before the image appears.
                        Glide.with(context).load(picture.picture).into(ivPic)
                        tvCaption.text = picture.caption
                        // An empty caption is shown as the "not available" label instead of a
                        // blank line.
                        if (picture.caption.equals("", true))
                            tvCaption.text = getString(R.string.lblNA)
                        llImages.addView(ll)
                    }
                    llData.addView(linearLayout)
                }
            }
        }
    }
}
