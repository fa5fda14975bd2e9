/*
 * Displays a read-only certification report for one audit, built from a DigitalReport stored as
 * JSON in the "Info" shared preferences under the audit code plus "AuditDataReport". onCreate
 * reads the audit code, and then init runs setCommonAvailableData, which parses the report, fills
 * the header views and builds alCertifications before it attaches the RvAuditDetail adapter.
 * alCertifications is the state they share: its size sets the row count, and its values are the
 * keys each row uses to look up its certification. Each row binding parses the stored report
 * again, finds the matching certification, and shows its yes/no state, comments and attachments
 * through GridAdapter and refreshPicturesGrid.
 */
package com.melnetro.qbeta.vman

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.PictureActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.DigitalReport

import java.io.File
import java.util.Locale

class vViewRptCertificationActivity : BaseActivity() {
    var rvPoints: RecyclerView? = null
    /**
     * Set once in onCreate and read by every later lookup, so it must hold the audit code before
     * init runs.
     */
    var sAuditCode = ""
    var sAuditDate = ""
    /**
     * Holds one entry per certification, in report order. The key is the 1-based position as a
     * string and the value is the certification name. It must be filled before the adapter is
     * attached, because getItemCount and onBindViewHolder index into it.
     */
    private val alCertifications = ArrayList<KeyValue>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vview_rpt_certification)

        // The !! makes the "AuditCode" extra required: the activity throws at startup if the
        // caller omits it.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        init()
    }

    private fun init() {
        rvPoints = findViewById(R.id.rvPoints)
        setCommonAvailableData()
    }
    private fun setCommonAvailableData() {
        val pre = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
        // The key combines the audit code and a fixed suffix, so each audit's report is stored
        // under its own key. The report must already be saved here, or report.data below cannot be
        // read.
        val s = pre.getString(sAuditCode + "AuditDataReport", "")
        val report = Gson().fromJson(s, DigitalReport::class.java)
        val tvAuditCode: TextView = findViewById(R.id.tvAuditCode)
        tvAuditCode.text = sAuditCode

        //************************** tvInspectionCategory *********************************//
        val tvInspectionCategory: TextView = findViewById(R.id.tvInspectionCategory)
        tvInspectionCategory.text = report.data?.vmanResponseData?.auditCategory

        //************************** tvInspectionType *********************************//
        val tvInspectionType: TextView = findViewById(R.id.tvInspectionType)
        tvInspectionType.text = report.data?.vmanResponseData?.auditType

        //************************** tvBrand *********************************//
        val tvBrand: TextView = findViewById(R.id.tvBrand)
        tvBrand.text = report.data?.vmanResponseData?.brand

        //************************** tvVendor *********************************//
        val tvVendor: TextView = findViewById(R.id.tvVendor)
        tvVendor.text = report.data?.vmanResponseData?.vendor

        //************************** tvVendorUnit *********************************//
        val tvVendorUnit: TextView = findViewById(R.id.tvVendorUnit)
        tvVendorUnit.text = report.data?.vmanResponseData?.unit

        //*********************************** llVendorUnit ************************************//
        if (report.data?.vmanResponseData?.unit.equals("",true)){
            val llVendorUnit: View = findViewById(R.id.llVendorUnit)
            llVendorUnit.visibility = View.GONE
        }

        //************************** tvScore *********************************//
        val tvScore: TextView = findViewById(R.id.tvScore)
        // Shows obtained over total, e.g. 45 and 50 give "45/50".
        tvScore.text = report.data?.vmanResponseData?.scoreObtained.toString()+"/"+report.data?.vmanResponseData?.totalScore

        //************************** tvResult *********************************//
        val tvResult: TextView = findViewById(R.id.tvResult)
        // The result codes match without regard to case, so "p" also counts as a pass. A code
        // other than P, F or H leaves the result view as it is in the layout.
        if (report.data?.vmanResponseData?.auditResult.equals("P",true)){
            tvResult.text = getString(R.string.lblPass)
            tvResult.setBackgroundColor(getColor(R.color.colorGreen))
        }else if (report.data?.vmanResponseData?.auditResult.equals("F",true)){
            tvResult.text = getString(R.string.lblFail)
            tvResult.setBackgroundColor(Color.parseColor("#FC2F00"))
        }else if (report.data?.vmanResponseData?.auditResult.equals("H",true)){
            tvResult.text = getString(R.string.lblHold)
            tvResult.setBackgroundColor(Color.parseColor("#ECAA41"))
        }

        //************************** Certifications *********************************//
        for (i in 0 until report.data?.vmanResponseData?.certifications!!.size) {
            // For the certifications "ISO" and "BSCI", this gives ("1","ISO") and ("2","BSCI").
            // The list is built only once here, so the rows reflect the report as it was when the
            // screen opened.
            alCertifications.add(KeyValue((i + 1).toString() + "", report.data?.vmanResponseData?.certifications!![i].certification.toString()+""))
        }

        //************************** rvPoints *********************************//
        rvPoints!!.layoutManager = LinearLayoutManager(this)
        // The adapter is created only after alCertifications is complete, because its item count
        // is read from that list.
        rvPoints!!.adapter = RvAuditDetail(this)
        rvPoints!!.isNestedScrollingEnabled = false
    }

    /**
     * Lists one row per alCertifications entry. Each row reuses the shared points layout, shows
     * only the yes/no pair and disables every button, so the user cannot change anything.
     */
    inner class RvAuditDetail(context: Context) : RecyclerView.Adapter<RvAuditDetail.ViewHolder>() {
        var context: Context

        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        init {
            this.context = context
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.v_points_model, parent, false)
            return ViewHolder(view,context)
        }

        /**
         * Holds the views of one v_points_model row. The pass, pending and fail buttons are bound
         * only so that onBindViewHolder can disable and set them.
         */
        inner class ViewHolder(
            itemView: View,
            var context: Context) : RecyclerView.ViewHolder(itemView) {
            var ivNote: ImageView = itemView.findViewById(R.id.ivNote)
            var tvPointNo: TextView = itemView.findViewById(R.id.tvPointNo)
            var tvComments: TextView = itemView.findViewById(R.id.tvComments)
            var tvNoPic: TextView = itemView.findViewById(R.id.tvNoPic)
            var tvPoint: TextView = itemView.findViewById(R.id.tvPoint)
            var llPictures: LinearLayout = itemView.findViewById(R.id.llPictures)
            var llYN: LinearLayout = itemView.findViewById(R.id.llYN)
            var llYNA: LinearLayout = itemView.findViewById(R.id.llYNA)
            var btnPassed: Button = itemView.findViewById(R.id.btnPassed)
            var btnPending: Button = itemView.findViewById(R.id.btnPending)
            var btnFailed: Button = itemView.findViewById(R.id.btnFailed)
            var btnYes: Button = itemView.findViewById(R.id.btnYes)
            var btnNo: Button = itemView.findViewById(R.id.btnNo)
            var gvPictures: GridView = itemView.findViewById(R.id.gvPictures)
            var tvPointLable: TextView = itemView.findViewById(R.id.tvPointLable)
        }

        /**
         * Reads the report from preferences on every bind instead of keeping a parsed copy. The
         * row is matched by name without regard to case, and the loop stops at the first match, so
         * two certifications with the same name both show the first one's data. sStatus stays
         * empty when nothing matches.
         */
        override fun onBindViewHolder(holder: ViewHolder, iCurrentPoint: Int) {
            var sStatus = ""
            // Any exception, such as a null pictures list, is only logged. Execution then
            // continues below, so the buttons are still disabled.
            try {
                holder.tvPointLable.visibility = View.GONE
                holder.llYNA.visibility = View.GONE
                holder.llYN.visibility = View.VISIBLE
                val s: String?
                val pre = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
                s = pre.getString(sAuditCode + "AuditDataReport", "")
                val auditData = Gson().fromJson(s, DigitalReport::class.java).data
                for (point in auditData?.vmanResponseData?.certifications!!) {
                    if (alCertifications[iCurrentPoint].value.equals( point.certification, ignoreCase = true )) {

                        if (point.valid.equals("No", ignoreCase = true)) {
                            holder.btnYes.isActivated = false
                            holder.btnNo.isActivated = true
                            sStatus = "N"
                        } else if (point.valid.equals("Yes", ignoreCase = true)) {
                            holder.btnNo.isActivated = false
                            holder.btnYes.isActivated = true
                            sStatus = "Y"
                        }

                        //************************** Comments *********************************//
                        holder.tvComments.text = point.comments
                        // A null comment does not equal "", so the placeholder appears only for an
                        // empty comment.
                        if (point.comments.equals("",true)){
                            holder.tvComments.text = getString(R.string.noCommentsAdded)
                        }


                        //************************** Pictures *********************************//
                        val alPictures = ArrayList<String>()
                        for (picture in point.pictures!!) {
                            alPictures.add(picture.url.toString())
                        }
                        // The same list is passed as the adapter's items, which set the count, and
                        // as sPictures, which getView reads by position.
                        val gridAdapter = GridAdapter(
                            context,
                            R.layout.audit_picture,
                            R.id.ivPicture,
                            alPictures,
                            alPictures
                        )
                        holder.gvPictures.adapter = gridAdapter
                        // Resizes the grid so that all of this row's attachments fit in one
                        // horizontal line.
                        refreshPicturesGrid(holder.gvPictures, alPictures, holder.llPictures)
                        if (alPictures.size == 0){
                            holder.tvNoPic.visibility = View.VISIBLE
                        }else{
                            holder.tvNoPic.visibility = View.GONE
                        }
                        break
                    }
                }
                holder.tvPoint.text = getString(R.string.certified)
                // Shows the certification name, not its 1-based key.
                holder.tvPointNo.text = alCertifications[iCurrentPoint].value
            } catch (e: Exception) {
                Log.e("ExceptionP", e.toString())
                e.printStackTrace()
            }
            // Runs after the try block, so every button in the row is disabled even when binding
            // fails.
            holder.btnPassed.isEnabled = false
            holder.btnFailed.isEnabled = false
            holder.btnPending.isEnabled = false
            holder.btnNo.isEnabled = false
            holder.btnYes.isEnabled = false

            // The status comes from the matched point's valid field: "No" gives N and "Yes" gives
            // Y. Any other value, or no match, clears all activated states.
            if (sStatus.equals("N", ignoreCase = true)) {
                // A "No" certification also marks the pending button, and a "Yes" one marks the
                // passed button.
                holder.btnPending.isActivated = true
                holder.btnPassed.isActivated = false
                holder.btnFailed.isActivated = false
                holder.btnYes.isActivated = false
                holder.btnNo.isActivated = true

            } else if (sStatus.equals("Y", ignoreCase = true)) {
                holder.btnPassed.isActivated = true
                holder.btnPending.isActivated = false
                holder.btnFailed.isActivated = false
                holder.btnNo.isActivated = false
                holder.btnYes.isActivated = true
            } else {
                holder.btnPassed.isActivated = false
                holder.btnPending.isActivated = false
                holder.btnFailed.isActivated = false
                holder.btnNo.isActivated = false
                holder.btnYes.isActivated = false
            }

        }

        override fun getItemCount(): Int {
            return alCertifications.size
        }

    }

    /**
     * Gives each picture 150 dp of width. For example, 3 pictures at density 2.0 give 3 × 150 ×
     * 2.0 = 900 px and 3 columns, so they sit in one row. With no pictures the width and column
     * count are 0, and the container is hidden.
     */
    fun refreshPicturesGrid(gvPictures: GridView, sPictures: ArrayList<String>, llPictures: LinearLayout) {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val gridWidth = (sPictures.size * 150 * displayMetrics.density).toInt()
        val params = LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.MATCH_PARENT)
        gvPictures.layoutParams = params
        gvPictures.numColumns = sPictures.size
        llPictures.visibility = if (sPictures.size == 0) View.GONE
        else View.VISIBLE
    }


    /**
     * Shows one cell per attachment path. The cell's icon and click behaviour depend on the file
     * extension, and the cell caption is the file name.
     */
    inner class GridAdapter(private val mContext: Context, resource: Int, textViewResourceId: Int, objects: List<String?>?, var sPictures: ArrayList<String>) :
        ArrayAdapter<String?>(mContext, resource, textViewResourceId, objects!!) {

        override fun getView(position: Int, covntertView: View?, parent: ViewGroup): View {
            var covntertView = covntertView
            val strPicture: String
            val holder: ViewHolder
            // A new cell is inflated and gets a holder stored in its tag. A recycled cell reuses
            // its holder, which avoids looking up its views again.
            if (covntertView == null) {
                val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                covntertView = inflater.inflate(R.layout.audit_picture, null)
                holder = ViewHolder(covntertView)
                covntertView.tag = holder
            } else holder = covntertView.tag as ViewHolder
            var imageView = holder.picture
            // Resetting to the placeholder first keeps a recycled cell from briefly showing the
            // previous picture.
            imageView!!.setImageResource(R.drawable.no_image)
            imageView.contentDescription = position.toString() + ""
            // The picture is read from sPictures by position, so that list must have at least as
            // many items as the adapter reports.
            strPicture = sPictures[position]
            //******************** Glide *************************//
            if (strPicture.lowercase(Locale.getDefault()).endsWith(".pdf") ||
                strPicture.uppercase(Locale.getDefault()).endsWith(".PDF")
            ) {
                imageView.setImageResource(R.drawable.icon_pdf)
                Glide.with(mContext).load(R.drawable.icon_pdf).into(imageView)
            } else if (strPicture.lowercase(Locale.getDefault()).endsWith(".jpg")
                || strPicture.lowercase(Locale.getDefault()).endsWith(".jpeg")
                || strPicture.lowercase(Locale.getDefault()).endsWith(".png")
            ) {
                // Only jpg, jpeg and png attachments open PictureActivity. Each passes its path or
                // URL under the "Picture" extra.
                imageView.setOnClickListener {
                    val intent = Intent(context,PictureActivity::class.java)
                    intent.putExtra("Picture",strPicture)
                    startActivity(intent)
                }
                Glide.with(mContext).load(strPicture).into(imageView)
            } else imageView.setImageResource(R.drawable.icon_file)
            imageView = holder.removeIcon
            imageView!!.contentDescription = position.toString() + ""
            // The remove icon from the shared picture layout is always hidden here, because this
            // screen is read-only.
            imageView.visibility = View.GONE
            val fileX: File = File(strPicture)
            val textView = holder.name
            // File.name keeps only the text after the last slash, so a URL ending in /photo.jpg is
            // shown as photo.jpg.
            textView!!.text = fileX.name
            return covntertView!!
        }

    }

    /**
     * This is the holder that GridAdapter resolves to, because RvAuditDetail's ViewHolder is not
     * in its scope. Each getter finds its view on first access and then returns the cached
     * reference.
     */
    private class ViewHolder(private val vGridItem: View?) {
        private var ivPicture: ImageView? = null
        private var ivRemove: ImageView? = null
        private var tvName: TextView? = null
        val picture: ImageView?
            get() {
                if (ivPicture == null) ivPicture = vGridItem!!.findViewById(R.id.ivPicture)
                return ivPicture
            }
        val removeIcon: ImageView?
            get() {
                if (ivRemove == null) ivRemove = vGridItem!!.findViewById(R.id.ivRemove)
                return ivRemove
            }
        val name: TextView?
            get() {
                if (tvName == null) tvName = vGridItem!!.findViewById(R.id.tvName)
                return tvName
            }
    }
}
