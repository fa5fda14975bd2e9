/*
 * Shows a read-only product conformity report for one audit code. On first creation the code comes
 * from the launching intent and is kept in the SaveData view model. On every creation, restoreData
 * reloads the report from that stored code through Common. init then fills the header, comments
 * and result, and inflates one card per observation, each with a disabled single-entry spinner and
 * a row of thumbnails that open PictureActivity.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.SaveData

class ProductConformityViewActivity : BaseActivity() {
    var auditDataReport = AuditData()
    val saveData by viewModels<SaveData>()
    var sAuditCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_product_conformity_view)

        // Only a fresh start clears the view model and reads the intent; after recreation the view
        // model still holds the audit code. A missing AuditCode extra throws here.
        if(savedInstanceState == null) {
            saveData.clear()
            this.sAuditCode = intent.getStringExtra("AuditCode")!!
            this.auditDataReport = Common.getReportAuditData(this.context, sAuditCode)
            saveData.auditCode = this.sAuditCode
        }

        // Runs on both paths, so sAuditCode and auditDataReport always come from the code stored
        // in the view model.
        restoreData()
        init()
    }

    private fun restoreData(){
        this.sAuditCode = saveData.auditCode
        auditDataReport = Common.getReportAuditData(context, sAuditCode)
    }

    private fun init(){
        findViewById<TextView>(R.id.tvAuditCode)!!.text = this.getString(R.string.inspectionCode) + " " + auditDataReport.auditCode
        findViewById<TextView>(R.id.tvComments).text = auditDataReport.productConformity?.comments
        // Empty comments get a placeholder text. Null comments leave the field blank, because
        // equals on a null receiver returns false against an empty string.
        if(auditDataReport.productConformity?.comments.equals("", true))
            findViewById<TextView>(R.id.tvComments).text = this.getString(R.string.noAdditionalCommentsAdded)

        // Result codes P, F and NA match case-insensitively; any other value leaves tvResult with
        // its layout text.
        if(auditDataReport.productConformity?.auditResult.equals("P", true))
            findViewById<TextView>(R.id.tvResult).text =  " " + this.getString(R.string.passed)
        else if(auditDataReport.productConformity?.auditResult.equals("F", true))
            findViewById<TextView>(R.id.tvResult).text =  " " + this.getString(R.string.failed)
        else if(auditDataReport.productConformity?.auditResult.equals("NA", true))
            findViewById<TextView>(R.id.tvResult).text =  " " + this.getString(R.string.lblNA)

        // A null productConformity or a null observation list throws a NullPointerException here.
        for(data in auditDataReport.productConformity?.observations!!) {
            //Main UI
            val llProd = findViewById<LinearLayout>(R.id.llData)

            val myInflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val itemView = myInflater.inflate(R.layout.product_conformity_model,
                null) as CardView

            // Numbers each card from the container's current child count, so the first card reads
            // "1." and the third reads "3.".
            itemView.findViewById<TextView>(R.id.tvNo).text= (llProd.childCount + 1).toString()+"."
            // 4 is View.INVISIBLE, so the media block stays hidden but keeps its space in the
            // card.
            itemView.findViewById<View>(R.id.llMedia).visibility = 4

            //Spinner
            val alProductConformity = object : ArrayAdapter<KeyValue>(this, R.layout.spinner) {
                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Passing null instead of convertView inflates each dropdown row fresh, so the
                    // recolouring below always applies to a new view.
                    val view = super.getDropDownView(position, null, parent)

                    view.setBackgroundColor(getColor(R.color.colorThemeBottom))
                    (view as TextView).setTextColor(getColor(R.color.tabColor))

                    return view
                }
            }
            alProductConformity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // The adapter holds a single entry with an empty key and the observation name as its
            // label, so the spinner just displays the name.
            alProductConformity.add(KeyValue("", data.name!!))

            val spnrConformity = itemView.findViewById<Spinner>(R.id.spnrConformity)
            spnrConformity.adapter = alProductConformity

            // Disabled because this screen only displays recorded observations and allows no new
            // selection.
            spnrConformity.isEnabled = false

            //Pics
            val llPics = itemView.findViewById<LinearLayout>(R.id.llPics)

            // Hides the picture label when the observation has no pictures; a null picture list
            // throws.
            if (data.pictures!!.isEmpty())
                itemView.findViewById<View>(R.id.tvPicLabel).visibility = View.GONE

            //Set up all media layout
            for (model in data.pictures!!) {
                val myInflaterPacking =
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val inflatedLayout1 =
                    myInflaterPacking.inflate(R.layout.rv_item_packing, null) as LinearLayout

                val ivPacking = inflatedLayout1.findViewById<ImageView>(R.id.ivPacking)
                val tvCaption = inflatedLayout1.findViewById<TextView>(R.id.tvCaption)

                Glide.with(this.context)
                    .load(model.picture)
                    .into(ivPacking)
                // The remove button and the caption are hidden because pictures on this screen are
                // view-only.
                inflatedLayout1.findViewById<ImageView>(R.id.ivRemove).visibility = View.GONE

                //Onclick will open picture activity
                ivPacking.setOnClickListener {
                    val intent = Intent(this.context,PictureActivity::class.java)
                        .putExtra("Picture", model.picture)
                    startActivity(intent)
                }
                tvCaption.visibility = View.GONE

                llPics.addView(inflatedLayout1) //inflated layout
            }

            // Appending only after numbering keeps childCount in step with the next card's number.
            llProd.addView(itemView) //inflated layout
        }
    }
}
