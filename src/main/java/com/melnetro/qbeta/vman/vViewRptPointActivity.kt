/*
 * Shows a read-only view of one audit's points for a single section and category. onCreate takes
 * the audit code from the intent, and init finds the list before setCommonAvailableData reads a
 * JSON DigitalReport from the "Info" preferences. That report fills the header, and the points of
 * the first matching category are stored in aAuditPoints. RvAuditDetail then binds one row per
 * point, with its remarks, number, nature colour and disabled status buttons. Each row's pictures
 * go to a GridAdapter, which is sized by refreshPicturesGrid, and tapping an image opens
 * PictureActivity.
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
import com.melnetro.qbeta.models.DigitalReport
import com.melnetro.qbeta.models.PointsTab
import java.io.File
import java.util.Locale

/**
 * Reads its data from the intent extras "AuditCode", "Section" and "Category".
 */
class vViewRptPointActivity : BaseActivity() {
    var rvPoints: RecyclerView? = null
    /**
     * Shown in the header and used as the prefix of the preferences key, so it must be set before
     * setCommonAvailableData runs.
     */
    var sAuditCode = ""
    /**
     * Shared by the lookup in setCommonAvailableData and by RvAuditDetail, which reads it when
     * rows are bound. It stays empty if no section and category match, so the list shows no rows.
     */
    var aAuditPoints = ArrayList<PointsTab>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vview_rpt_point)
        // The !! throws if the intent has no "AuditCode" extra.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        init()
    }

    private fun init() {
        rvPoints = findViewById(R.id.rvPoints)
        // rvPoints must be found first, because setCommonAvailableData dereferences it with !!.
        setCommonAvailableData()
    }

    private fun setCommonAvailableData() {
        val sharedPreferences = context.getSharedPreferences("Info", MODE_PRIVATE)
        // For the audit code "A1", the key is "A1AuditDataReport".
        val sData = sharedPreferences.getString(sAuditCode + "AuditDataReport", "")
        val digitalReport = Gson().fromJson(sData, DigitalReport::class.java)
        val tvAuditCode = findViewById<TextView>(R.id.tvAuditCode)
        tvAuditCode.text = sAuditCode
        val tvInspectionCategory = findViewById<TextView>(R.id.tvInspectionCategory)
        tvInspectionCategory.text = digitalReport.data?.vmanResponseData?.auditCategory
        val tvInspectionType = findViewById<TextView>(R.id.tvInspectionType)
        tvInspectionType.text = digitalReport.data?.vmanResponseData?.auditType
        val tvBrand = findViewById<TextView>(R.id.tvBrand)
        tvBrand.text = digitalReport.data?.vmanResponseData?.brand
        val tvVendor = findViewById<TextView>(R.id.tvVendor)
        tvVendor.text = digitalReport.data?.vmanResponseData?.vendor
        val tvVendorUnit = findViewById<TextView>(R.id.tvVendorUnit)
        tvVendorUnit.text = digitalReport.data?.vmanResponseData?.unit
        // Kotlin's nullable equals is false for a null unit, so only an empty string hides the
        // unit row.
        if (digitalReport.data?.vmanResponseData?.unit.equals("", ignoreCase = true)) {
            findViewById<View>(R.id.llVendorUnit).visibility = View.GONE
        }

        val obtainScore = digitalReport.data?.vmanResponseData?.scoreObtained
        val totalScore = digitalReport.data?.vmanResponseData?.totalScore
        val tvScore = findViewById<TextView>(R.id.tvScore)
        // A null score is printed as text, so a missing obtained score with a total of 10 shows
        // "null/10".
        tvScore.text = "$obtainScore/$totalScore"

        val tvResult = findViewById<TextView>(R.id.tvResult)
        // Codes are matched case-insensitively. Any other value, or null, leaves tvResult's text
        // and background as the layout sets them.
        when {
            digitalReport.data?.vmanResponseData?.auditResult.equals("P", ignoreCase = true) -> {
                tvResult.text = getString(R.string.lblPass)
                tvResult.setBackgroundColor(getColor(R.color.colorGreen))
            }
            digitalReport.data?.vmanResponseData?.auditResult.equals("F", ignoreCase = true) -> {
                tvResult.text = getString(R.string.lblFail)
                tvResult.setBackgroundColor(Color.parseColor("#FC2F00"))
            }
            digitalReport.data?.vmanResponseData?.auditResult.equals("H", ignoreCase = true) -> {
                tvResult.text = getString(R.string.lblHold)
                tvResult.setBackgroundColor(Color.parseColor("#ECAA41"))
            }
        }

        // Sections with the same name are searched in turn until the category is found
        sectionLoop@ for (auditSection in digitalReport.data?.vmanResponseData?.observations!!) {
            // The extra is read again on every pass. If it is absent, it matches only a section
            // whose name is also null.
            if (auditSection.name.equals(intent.getStringExtra("Section"), ignoreCase = true)) {
                // The !! throws if a matching section has no categories list.
                for (auditCategory in auditSection.categories!!) {
                    if (auditCategory.name.equals(intent.getStringExtra("Category"), ignoreCase = true)) {
                        // The cast throws if points is a List that is not an ArrayList.
                        aAuditPoints = auditCategory.points as ArrayList<PointsTab>
                        // The labelled break leaves both loops, so the first matching category
                        // wins.
                        break@sectionLoop
                    }
                }
            }
        }

        //region binding audits
        rvPoints!!.layoutManager = LinearLayoutManager(this)
        // Created after the lookup, so the adapter's first binds see the chosen points.
        rvPoints!!.adapter = RvAuditDetail(this)
        rvPoints!!.isNestedScrollingEnabled = false
        //endregion
    }

    /**
     * Binds each entry of aAuditPoints to a v_points_model row, and passes its context on to each
     * ViewHolder.
     */
    inner class RvAuditDetail(
        var context: Context
    ) : RecyclerView.Adapter<RvAuditDetail.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.v_points_model, parent, false)
            return ViewHolder(view, context)
        }

        /**
         * The outer try guards the index and score read. The inner try keeps a failure in
         * bindPointDetails from skipping the button state below, as long as the score was already
         * read.
         */
        override fun onBindViewHolder(holder: ViewHolder, iCurrentPoint: Int) {
            var sScore = ""
            try {
                // The score is read before the details are bound. If it is null, sScore stays ""
                // and none of the status buttons is activated.
                sScore = aAuditPoints[iCurrentPoint].score ?: ""
                try {
                    bindPointDetails(holder = holder, iCurrentPoint = iCurrentPoint)
                } catch (exception: Exception) {
                    Log.e("ExceptionP", exception.toString())
                    exception.printStackTrace()
                }
            } catch (exception: Exception) {
                Log.e("ExceptionP", exception.toString())
                exception.printStackTrace()
            }

            //region load Points
            holder.btnPassed.isEnabled = false
            // All three status buttons are disabled, so a row only shows the stored score and
            // can't change it.
            holder.btnFailed.isEnabled = false
            holder.btnPending.isEnabled = false
            // Activation is reset on all five buttons because recycled holders keep the previous
            // row's state.
            holder.btnPassed.isActivated = false
            holder.btnFailed.isActivated = false
            holder.btnPending.isActivated = false
            holder.btnYes.isActivated = false
            holder.btnNo.isActivated = false

            // Every button is cleared first. "NA" is shown by activating btnFailed only. Only
            // "N" and "Y" also set btnYes/btnNo. Any other score leaves every button inactive.
            if (sScore.equals("NA", ignoreCase = true)) {
                holder.btnFailed.isActivated = true
                holder.btnPending.isActivated = false
                holder.btnPassed.isActivated = false
            } else if (sScore.equals("N", ignoreCase = true)) {
                holder.btnPending.isActivated = true
                holder.btnPassed.isActivated = false
                holder.btnFailed.isActivated = false

                holder.btnYes.isActivated = false
                holder.btnNo.isActivated = true
            } else if (sScore.equals("Y", ignoreCase = true)) {
                holder.btnPassed.isActivated = true
                holder.btnPending.isActivated = false
                holder.btnFailed.isActivated = false

                holder.btnNo.isActivated = false
                holder.btnYes.isActivated = true
            }
            //endregion
        }

        /**
         * Fills the comments, pictures grid, point text, number and nature colour for one point.
         */
        private fun bindPointDetails(holder: ViewHolder, iCurrentPoint: Int) {
            val auditPoint = aAuditPoints[iCurrentPoint]

            //region bind comments Point
            holder.tvComments.text = auditPoint.remarks
            holder.tvComments.visibility = View.VISIBLE
            // Only an empty remark gets the placeholder text. A null remark fails this check and
            // leaves the text as set above.
            if (auditPoint.remarks.equals("", ignoreCase = true)) {
                holder.tvComments.text = getString(R.string.noCommentsAdded)
            }
            val sPictures = ArrayList<String>()
            // A null pictures list adds nothing, and a picture without a url is skipped.
            auditPoint.pictures?.forEach { picturesData ->
                picturesData.url?.let { sPictures.add(it) }
            }
            //endregion

            //region load audit pictures grid
            val gridAdapter =
                GridAdapter(context, R.layout.audit_picture, R.id.ivPicture, sPictures, sPictures)
            // The same list is passed both as the adapter's items, which set its count, and as
            // sPictures, which getView reads by position.
            holder.gvPictures.adapter = gridAdapter
            val tvNoPic = holder.tvNoPic
            // The grid is resized on every bind because recycled rows can have a different number
            // of pictures.
            refreshPicturesGrid(holder.gvPictures, sPictures, holder.llPictures)
            // The "no pictures" label is shown only when no url was collected.
            if (sPictures.size == 0) {
                tvNoPic.visibility = View.VISIBLE
            } else {
                tvNoPic.visibility = View.GONE
            }
            //endregion

            //region bind Point number and bind Point Nature
            holder.tvPoint.text = auditPoint.point
            val sPointNo = auditPoint.pointCode
            // A code stored as the text "null", or an empty code, is shown as "--".
            holder.tvPointNo.text =
                if (!sPointNo.equals("null", ignoreCase = true) && !sPointNo.equals("", ignoreCase = true)) sPointNo else ("--")
            // "Z" and "C" get their own colours, compared case-insensitively. Every other value,
            // null included, uses tabColor.
            if (auditPoint.nature.equals("Z", ignoreCase = true)) {
                holder.tvPoint.setTextColor(Color.parseColor("#E15C4C"))
            } else if (auditPoint.nature.equals("C", ignoreCase = true)) {
                holder.tvPoint.setTextColor(Color.parseColor("#ECAA41"))
            } else {
                holder.tvPoint.setTextColor(getColor(R.color.tabColor))
            }
            //endregion
        }

        /**
         * One row per point of the chosen category.
         */
        override fun getItemCount(): Int {
            return aAuditPoints.size
        }

        /**
         * Looks up every child view of a point row once, when the row is created.
         */
        inner class ViewHolder(itemView: View, var context: Context) :
            RecyclerView.ViewHolder(itemView) {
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
        }
    }

    /**
     * Lays the pictures out in a single row by making the grid one column per picture. For 3
     * pictures at density 2.0, the width is 3 × 150 × 2.0 = 900 px with 3 columns. With no
     * pictures, the width and columns are 0 and llPictures is hidden.
     */
    fun refreshPicturesGrid(
        gvPictures: GridView,
        sPictures: ArrayList<String>,
        llPictures: LinearLayout
    ) {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = sPictures.size * 150 * displayMetrics.density
        // The width is a float, and toInt drops the fraction.
        val lLayoutParam = LinearLayout.LayoutParams(width.toInt(), LinearLayout.LayoutParams.MATCH_PARENT)
        gvPictures.layoutParams = lLayoutParam
        gvPictures.numColumns = sPictures.size
        llPictures.visibility = if (sPictures.size == 0) View.GONE else View.VISIBLE
    }

    /**
     * Shows one picture, PDF or file tile per path. The !! throws if objects is null.
     */
    inner class GridAdapter(
        private val mContext: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: List<String>?,
        var sPictures: ArrayList<String>
    ) :
        ArrayAdapter<String>(mContext, resource, textViewResourceId, objects!!) {
        /**
         * A recycled convertView reuses the ViewHolder stored in its tag. Otherwise a new
         * audit_picture item is inflated and tagged.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var gridItem = convertView
            val holder: ViewHolder
            if (convertView == null) {
                val inflater =
                    mContext.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                gridItem = inflater.inflate(R.layout.audit_picture, null)
                holder = ViewHolder(gridItem!!)
                gridItem.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }
            val ivPictureFile = holder.picture!!
            // The placeholder is set first so that a recycled tile doesn't show the previous
            // picture while the new one loads.
            ivPictureFile.setImageResource(R.drawable.no_image)
            // The tile's position is stored as its content description.
            ivPictureFile.contentDescription = position.toString()

            //region Preview photo
            val sPicture: String = sPictures[position]
            val bAbsolutePath = sPicture.startsWith("/")
            val bIsPreviewable = sPicture.lowercase(Locale.getDefault()).endsWith(".jpg") ||
                    sPicture.lowercase(Locale.getDefault()).endsWith(".jpeg") ||
                    sPicture.lowercase(Locale.getDefault()).endsWith(".png")
            // Only the lowercase extension check decides this, and a ".PDF" name also matches it.
            val bIsPDF = sPicture.lowercase(Locale.getDefault()).endsWith(".pdf") || sPicture.uppercase(
                Locale.getDefault()
            ).endsWith(".PDF")
            // PDF tiles only show the PDF icon and get no click listener here.
            if (bIsPDF) {
                ivPictureFile.setImageResource(R.drawable.icon_pdf)
                Log.e("sPicture", " : $sPicture")
                Glide.with(applicationContext).load(R.drawable.icon_pdf).into(ivPictureFile)
            } else {
                // ".jpg", ".jpeg" and ".png" paths are loaded with Glide and open PictureActivity
                // with the path in the "Picture" extra. Any other extension gets the generic file
                // icon.
                if (bIsPreviewable) {
                    ivPictureFile.setOnClickListener {
                        val intent = Intent(context, PictureActivity::class.java)
                        intent.putExtra("Picture", sPicture)
                        startActivity(intent)
                    }
                    Log.e("sPicture", " : $sPicture")
                    Glide.with(context).load(sPicture).into(ivPictureFile)
                } else {
                    ivPictureFile.setImageResource(R.drawable.icon_file)
                }
            }
            //endregion

            //region remove button setting
            val ivRemove = holder.removeIcon!!
            ivRemove.contentDescription = position.toString()
            // The remove icon is always hidden here, since this view is read-only.
            ivRemove.visibility = View.GONE
            //endregion

            //region file name setting
            val fPicture = File(sPicture)
            val tvName = holder.name!!
            tvName.text = fPicture.name
            //endregion
            return gridItem!!
        }
    }

    /**
     * Holds the views of one grid tile. Each getter finds its view on first access and then
     * returns the cached reference, so findViewById runs at most once per view for each inflated
     * tile. Within GridAdapter, the name ViewHolder refers to this class, not to the one in
     * RvAuditDetail.
     */
    private class ViewHolder(private val vGridItem: View?) {
        private var ivPicture: ImageView? = null
        private var ivRemove: ImageView? = null
        private var tvName: TextView? = null
        val picture: ImageView?
            get() {
                if (ivPicture == null) {
                    ivPicture = vGridItem!!.findViewById(R.id.ivPicture)
                }
                return ivPicture
            }

        val removeIcon: ImageView?
            get() {
                if (ivRemove == null) {
                    ivRemove = vGridItem!!.findViewById(R.id.ivRemove)
                }
                return ivRemove
            }

        val name: TextView?
            get() {
                if (tvName == null) {
                    tvName = vGridItem!!.findViewById(R.id.tvName)
                }
                return tvName
            }
    }
}
