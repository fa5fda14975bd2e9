/*
 * Shows a read-only report of the fabric measurements stored for one audit. onCreate reads the
 * audit code from the launching intent and loads the report data through Common. init then builds
 * the screen: one inflated row per fabric measurement, with its values copied into edit fields set
 * to input type 0, a pass, fail or hold label, and a nested strip of captioned pictures loaded
 * with Glide. Rows and pictures are appended in list order, and nothing is written back.
 */
package com.melnetro.qbeta.precut

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.models.AuditData

class ViewMeasurementActivity : BaseActivity() {
    var sAuditCode: String = ""
    var auditDataReport = AuditData()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_view_measurement)
        // The double-bang throws if the launching intent has no AuditCode extra, so every caller
        // must supply one.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        // This must run before init, which reads every value it shows from auditDataReport.
        auditDataReport = Common.getReportAuditData(context, sAuditCode)
        init()
    }

    private fun init() {
        val tvAuditCode = findViewById<TextView>(R.id.tvAuditCode)
        tvAuditCode!!.text = getString(R.string.inspectionCode) + " " + auditDataReport.auditCode


        // This throws if the report has no measurement list, while an empty list leaves llData
        // with no rows.
        for (fab in auditDataReport.fabricMeasurements!!) {
            val llData: LinearLayout = findViewById(R.id.llData)
            val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // The row is inflated without a parent, so layout attributes on its root element are
            // ignored and addView supplies default ones.
            val llView: View = layoutInflater.inflate(R.layout.view_measurement_model, null)

            val llItem = llView as LinearLayout
            llItem.findViewById<EditText>(R.id.etLotNo).setText("${fab.lotNo}")
            llItem.findViewById<EditText>(R.id.etRollNo).setText("${fab.rollNo}")
            llItem.findViewById<EditText>(R.id.etWidth).setText("${fab.width}")
            llItem.findViewById<EditText>(R.id.etTicketYards).setText("${fab.ticketYards}")
            llItem.findViewById<EditText>(R.id.etActualYards).setText("${fab.actualYards}")
            llItem.findViewById<EditText>(R.id.etHoles).setText("${fab.holes}")
            llItem.findViewById<EditText>(R.id.etSlubs).setText("${fab.slubs}")
            llItem.findViewById<EditText>(R.id.etStains).setText("${fab.stains}")
            llItem.findViewById<EditText>(R.id.etFly).setText("${fab.fly}")
            llItem.findViewById<EditText>(R.id.etOther).setText("${fab.other}")


            //locking edittext
            llItem.findViewById<EditText>(R.id.etLotNo).inputType = 0
            llItem.findViewById<EditText>(R.id.etRollNo).inputType = 0
            llItem.findViewById<EditText>(R.id.etWidth).inputType = 0
            llItem.findViewById<EditText>(R.id.etTicketYards).inputType = 0
            llItem.findViewById<EditText>(R.id.etActualYards).inputType = 0
            llItem.findViewById<EditText>(R.id.etHoles).inputType = 0
            llItem.findViewById<EditText>(R.id.etSlubs).inputType = 0
            llItem.findViewById<EditText>(R.id.etStains).inputType = 0
            llItem.findViewById<EditText>(R.id.etFly).inputType = 0
            llItem.findViewById<EditText>(R.id.etOther).inputType = 0

            //getting result
            var result = getString(R.string.lblPass)

            // The label defaults to pass, and only F or H, in either case, change it, so any other
            // code also shows pass.
            if (fab.result.equals("F", true)) {
                result = getString(R.string.lblFail)
            }

            if (fab.result.equals("H", true)) {
                result = getString(R.string.lblHold)
            }
            llItem.findViewById<TextView>(R.id.tvResult).text =
                getString(R.string.result) + ": " + result

            for (pic in fab.pictures!!) {
                val llPics: LinearLayout = llItem.findViewById(R.id.llPics)
                val layoutInflater =
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                val llView: View = layoutInflater.inflate(R.layout.precut_image_model, null)

                // This llItem shadows the measurement row only inside the picture loop, so the
                // addView after the loop still adds the whole row to llData.
                val llItem = llView as LinearLayout
                val ivImage = llItem.findViewById<ImageView>(R.id.ivPic)
                val tvCaption = llItem.findViewById<TextView>(R.id.tvCaption)

                // Glide loads pic.picture asynchronously, so the image may appear after the row is
                // already on screen.
                Glide.with(context)
                    .load(pic.picture)
                    .into(ivImage)

                tvCaption.text = pic.caption
                llPics.addView(llItem)

            }
            llData.addView(llItem)


        }


    }
}
