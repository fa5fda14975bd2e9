/*
 * Shows a read-only action plan for one point of an audit report that is already stored on the
 * device. onCreate reads the audit code. setCommonAvailableData then parses the report JSON saved
 * in the "Info" preferences, fills the header, and selects the cap and observation point lists
 * whose section and category names match the "Section" and "Category" intent extras. RvAuditDetail
 * binds the selected cap point and looks up its observation point by id. Each row gets two picture
 * strips, built by GridAdapter and sized by refreshPicturesGrid. The adapter reads the
 * activity-level point lists directly, so those lists are filled before the adapter is attached.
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

class vViewRptActionPlanActivity : BaseActivity() {

    /**
     * Stays null until init runs, and later code dereferences it with !!, so init must come first.
     */
    var rvPoints: RecyclerView? = null
    /**
     * Filled from the "AuditCode" extra and also used as the prefix of the preferences key that
     * holds the report.
     */
    var sAuditCode: String = ""
    /**
     * Observation points for the chosen section and category. If no observation category matches,
     * it stays empty and every row hides its point-picture strip.
     */
    var aAuditPointsFinal = ArrayList<PointsTab>()
    /**
     * Holds zero or one cap point, and its size is the adapter's item count.
     */
    var aAuditPoints = ArrayList<PointsTab>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vview_rpt_action_plan)
        // getStringExtra returns null when the extra is absent, and !! then throws, so the
        // activity needs this extra to start.
        sAuditCode = intent.getStringExtra("AuditCode")!!

        init()
    }

    private fun init() {
        rvPoints = findViewById(R.id.rvPoints)

        setCommonAvailableData()
    }

    private fun setCommonAvailableData() {
        // A report must already be saved under the audit code plus "AuditDataReport". With the ""
        // default, Gson's fromJson returns null and the header lookups below cannot proceed.
        var sAuditData = context.getSharedPreferences("Info", 0).getString(sAuditCode + "AuditDataReport", "")
        val digitalData = Gson().fromJson(sAuditData, DigitalReport::class.java)
        findViewById<TextView>(R.id.tvAuditCode).text = sAuditCode
        findViewById<TextView>(R.id.tvInspectionCategory).text = digitalData.data?.vmanResponseData?.auditCategory
        findViewById<TextView>(R.id.tvInspectionType).text = digitalData.data?.vmanResponseData?.auditType
        findViewById<TextView>(R.id.tvBrand).text = digitalData.data?.vmanResponseData?.brand
        findViewById<TextView>(R.id.tvVendor).text = digitalData.data?.vmanResponseData?.vendor
        findViewById<TextView>(R.id.tvVendorUnit).text = digitalData.data?.vmanResponseData?.unit
        // The row is hidden only for an empty unit. A null unit fails equals, so the row stays
        // visible with blank text.
        if(digitalData.data?.vmanResponseData?.unit.equals("", true)){
            findViewById<View>(R.id.llVendorUnit).visibility =  View.GONE
        }
        // Each part goes through toString, so scores 42 and 50 show "42/50", and a missing value
        // shows as "null".
        findViewById<TextView>(R.id.tvScore).text = digitalData.data?.vmanResponseData?.scoreObtained.toString() + "/" + digitalData.data?.vmanResponseData?.totalScore.toString()
        val tvResult = findViewById<TextView>(R.id.tvResult)
        // auditResult is matched ignoring case against "P", "F" and "H", which pick the pass, fail
        // and hold labels. Any other value leaves tvResult as the layout defines it.
        if (digitalData.data?.vmanResponseData?.auditResult.equals("P", true)) {
            tvResult.text = getString(R.string.lblPass)
            tvResult.setBackgroundColor(getColor(R.color.colorGreen))
        } else if (digitalData.data?.vmanResponseData?.auditResult.equals("F", true)) {
            tvResult.text = getString(R.string.lblFail)
            tvResult.setBackgroundColor(Color.parseColor("#FC2F00"))
        } else if (digitalData.data?.vmanResponseData?.auditResult.equals("H", true)) {
            tvResult.text = getString(R.string.lblHold)
            tvResult.setBackgroundColor(Color.parseColor("#ECAA41"))
        }
        var aPoints = ArrayList<PointsTab>()
        // The labeled break ends both loops at the first section and category whose names match
        // the extras. The !! throws if vmanResponseData or cap is null.
        capSections@ for (data in digitalData.data?.vmanResponseData!!.cap!!) {
            if (data.name.equals(intent.getStringExtra("Section"), true)) {
                for (cap in data.categories!!) {
                    if (cap.name.equals(intent.getStringExtra("Category"), true)) {
                        // The cast reuses the parsed list without copying it. Gson builds List
                        // fields as ArrayList, so the cast holds for parsed data.
                        aPoints = cap.points as ArrayList<PointsTab>
                        break@capSections
                    }
                }
            }
        }
        // A fresh list, so rows only ever come from this parse.
        aAuditPoints = ArrayList()
        // only the first point of the category is taken
        for (data in aPoints) {
            aAuditPoints.add(data)
            // The break after the first add means aAuditPoints ends with at most one point, or
            // none if aPoints is empty.
            break
        }

        // vmanResponseData.observations[].categories[].points[].pictures[].url
        observationSections@ for (data in digitalData.data?.vmanResponseData!!.observations!!) {
            if (data.name.equals(intent.getStringExtra("Section"), true)) {
                for (observe in data.categories!!) {
                    if (observe.name.equals(intent.getStringExtra("Category"), true)) {
                        aAuditPointsFinal = observe.points as ArrayList<PointsTab>
                        break@observationSections
                    }
                }
            }
        }

        rvPoints!!.layoutManager = LinearLayoutManager(this)
        // No notifyDataSetChanged is needed, because both point lists are complete before this
        // adapter is attached.
        val adapter = RvAuditDetail(this)
        rvPoints!!.adapter = adapter
        rvPoints!!.isNestedScrollingEnabled = false
    }

    /**
     * Inner class, so it reads aAuditPoints and aAuditPointsFinal straight from the activity and
     * can call getString and getColor.
     */
    inner class RvAuditDetail(var context: Context) :
        RecyclerView.Adapter<RvAuditDetail.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            val view = mInflater.inflate(R.layout.v_failed_points_model, parent, false)
            return ViewHolder(view, context)
        }

        override fun onBindViewHolder(holder: ViewHolder, iCurrentPoint: Int) {
            // Any exception in binding, such as a null pictures list, is logged, and the row is
            // left partly bound.
            try {
                var sPicCaps = ArrayList<String>()
                if (aAuditPointsFinal.size > 0) {
                    for (point in aAuditPointsFinal) {
                        // Ids are compared as text, ignoring case. For example, cap point id 17
                        // matches observation point id 17, whose picture URLs fill sPicCaps, and
                        // the loop stops at that first match.
                        if (point.id.toString().equals(aAuditPoints[iCurrentPoint].id.toString(), true)) {

                            for (pic in point.pictures!!) {
                                sPicCaps.add(pic.url.toString())
                            }
                            break
                        }
                    }
                }
                val sRemarks = aAuditPoints[iCurrentPoint].remarks.toString()
                val aPictures = aAuditPoints[iCurrentPoint].pictures
                val sScore = aAuditPoints[iCurrentPoint].reviewScore.toString()
                val sCAP = aAuditPoints[iCurrentPoint].cap.toString()
                val sDuedate = aAuditPoints[iCurrentPoint].dueDate.toString()

                val sUploadedURL = ArrayList<String>()
                // The !! on the cap point's pictures throws for a null list, which sends control
                // to the catch below.
                for (i in aPictures!!) {
                    sUploadedURL.add(i.url.toString())
                }

                // The same list is passed as the adapter items and as sPictures, so the cell count
                // and the per-position lookup stay in step.
                val gridViewAdapter = GridAdapter(
                    context,
                    R.layout.audit_picture, R.id.ivPicture, sUploadedURL, sUploadedURL
                )
                holder.gvPictures.adapter = gridViewAdapter
                refreshPicturesGrid(
                    holder.gvPictures,
                    sUploadedURL,
                    holder.llPictures
                )

                val gridViewAdapter1 = GridAdapter(
                    context,
                    R.layout.audit_picture, R.id.ivPicture, sPicCaps, sPicCaps
                )
                holder.gvPointPictures.adapter = gridViewAdapter1
                refreshPicturesGrid(
                    holder.gvPointPictures,
                    sPicCaps,
                    holder.llPointPictures
                )

                // An empty remarks string is replaced by the noRemarksGiven text, and an empty due
                // date by the select label.
                holder.tvRemarks.text = if (sRemarks.equals("", true)) getString(R.string.noRemarksGiven) else sRemarks
                holder.btnDueDate.text = if (sDuedate.equals("", true)) getString(R.string.select) else sDuedate

                holder.tvCorrectiveAction.text = sCAP
                if (sCAP.equals("", true)) {
                    holder.tvCorrectiveAction.text =
                        getString(R.string.noCapAdded)
                }

                holder.tvPoint.text = aAuditPoints[iCurrentPoint].point
                holder.tvPointComments.visibility = View.GONE

                val sPointCode = aAuditPoints[iCurrentPoint].pointCode
                // A point code that is empty or the literal text "null", in any case, shows as
                // "--".
                holder.tvPointNo.text = if (sPointCode.equals("null", true) || sPointCode.equals("", true)) "--" else sPointCode
                // nature "Z" and "C", ignoring case, each get their own text color. Every other
                // value falls back to tabColor.
                if (aAuditPoints[iCurrentPoint].nature.equals("Z", true)) {
                    holder.tvPoint.setTextColor(Color.parseColor("#E15C4C"))
                } else if (aAuditPoints[iCurrentPoint].nature.equals("C", true)) {
                    holder.tvPoint.setTextColor(Color.parseColor("#ECAA41"))
                } else {
                    holder.tvPoint.setTextColor(getColor(R.color.tabColor))
                }

                holder.tvCorrectiveAction.visibility = View.VISIBLE


                // The buttons are disabled because this screen only shows the stored score.
                // Activation is cleared first so a recycled row does not keep the previous row's
                // state.
                holder.btnPassed.isEnabled = false
                holder.btnFailed.isEnabled = false
                holder.btnPending.isEnabled = false
                holder.btnPassed.isActivated = false
                holder.btnFailed.isActivated = false
                holder.btnPending.isActivated = false

                // tvPicsCaps follows the uploaded-picture list, and tvPics follows the
                // observation-picture list. Each text view shows only when its list is empty.
                if (sUploadedURL.size == 0) {
                    holder.tvPicsCaps.visibility = View.VISIBLE
                } else {
                    holder.tvPicsCaps.visibility = View.GONE
                }

                if (sPicCaps.size == 0) {
                    holder.tvPics.visibility = View.VISIBLE
                } else {
                    holder.tvPics.visibility = View.GONE
                }

                // The score may come as NA/N/Y or as NA/0/1, so both checks are run. Any other
                // value leaves every button inactive.
                if (sScore.equals("NA", true)) {
                    // "NA" activates btnFailed, "N" activates btnPending and "Y" activates
                    // btnPassed. The second chain maps "0" and "1" the same way as "N" and "Y".
                    holder.btnFailed.isActivated = true
                    holder.btnPending.isActivated = false
                    holder.btnPassed.isActivated = false
                } else if (sScore.equals("N", true)) {
                    holder.btnPending.isActivated = true
                    holder.btnPassed.isActivated = false
                    holder.btnFailed.isActivated = false
                } else if (sScore.equals("Y", true)) {
                    holder.btnPassed.isActivated = true
                    holder.btnPending.isActivated = false
                    holder.btnFailed.isActivated = false
                }

                if (sScore.equals("NA", true)) {
                    holder.btnFailed.isActivated = true
                    holder.btnPending.isActivated = false
                    holder.btnPassed.isActivated = false
                } else if (sScore.equals("0", true)) {
                    holder.btnPending.isActivated = true
                    holder.btnPassed.isActivated = false
                    holder.btnFailed.isActivated = false
                } else if (sScore.equals("1", true)) {
                    holder.btnPassed.isActivated = true
                    holder.btnPending.isActivated = false
                    holder.btnFailed.isActivated = false
                }
            } catch (ex: Exception) {
                // The error is only logged, and the RecyclerView keeps showing whatever was bound
                // before the failure.
                Log.e("Exception", ex.toString())
            }
        }

            override fun getItemCount(): Int {
                // Either 0 or 1, because setCommonAvailableData keeps at most one point.
                return aAuditPoints.size
            }


        /**
         * Looks up every row view once, when the row is inflated. This class is nested in
         * RvAuditDetail, so it is separate from the activity-level ViewHolder that GridAdapter
         * uses.
         */
        inner class ViewHolder(itemView: View, context: Context) :
            RecyclerView.ViewHolder(itemView) {
            var context = context
            var tvPicsCaps: TextView = itemView.findViewById(R.id.tvPicsCaps)
            var ivNote: ImageView = itemView.findViewById(R.id.ivNote)
            var tvPointComments: TextView = itemView.findViewById(R.id.tvPointComments)
            var tvPics: TextView = itemView.findViewById(R.id.tvPics)
            var tvCorrectiveAction: TextView = itemView.findViewById(R.id.tvCorrectiveAction)
            var gvPointPictures: GridView = itemView.findViewById(R.id.gvPointPictures)
            var llPointPictures: LinearLayout = itemView.findViewById(R.id.llPointPictures)
            var tvPointNo: TextView = itemView.findViewById(R.id.tvPointNo)
            var tvRemarks: TextView = itemView.findViewById(R.id.tvRemarks)
            var btnDueDate: Button = itemView.findViewById(R.id.btnDueDate)
            var tvPoint: TextView = itemView.findViewById(R.id.tvPoint)
            var llPictures: LinearLayout = itemView.findViewById(R.id.llPictures)
            var btnPassed: Button = itemView.findViewById(R.id.btnPassed)
            var btnPending: Button = itemView.findViewById(R.id.btnPending)
            var btnFailed: Button = itemView.findViewById(R.id.btnFailed)
            var gvPictures: GridView = itemView.findViewById(R.id.gvPictures)
        }
    }


    /**
     * The width is 150 dp per picture, converted with the display density. For example, 3 pictures
     * at density 2.0 give 900 px and 3 columns, so all cells sit in one row. With no pictures the
     * width is 0 and the enclosing layout is hidden.
     */
    fun refreshPicturesGrid(gvPictures: GridView, sPictures: ArrayList<String>, llPictures: LinearLayout) {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val gridWidth =
            (sPictures.size * 150 * metrics.density).toInt()
        val params = LinearLayout.LayoutParams(
            gridWidth, LinearLayout.LayoutParams.MATCH_PARENT
        )
        gvPictures.layoutParams = params
        gvPictures.numColumns = sPictures.size
        llPictures.visibility = if (sPictures.size == 0) View.GONE else View.VISIBLE
    }


    /**
     * Fills one picture strip. The objects list is forced non-null with !!, and sPictures supplies
     * the path for each position.
     */
    inner class GridAdapter(
        private val mContext: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: List<String>?,
        var sPictures: ArrayList<String>
    ) : ArrayAdapter<String>(mContext, resource, textViewResourceId, objects!!) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var vGridItem = convertView
            // to reduce the number of times findViewById is called
            // we store each view in a ViewHolder object
            // uses the tag property of the View object to store the holder
            val holder: ViewHolder
            // check if the view already exists
            if (vGridItem == null) {
                val inflater =
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // get the cell layout template
                vGridItem = inflater.inflate(R.layout.audit_picture, null)
                // create an instance of the ViewHolder for this grid cell
                holder = ViewHolder(vGridItem)
                // tie the holder to the view
                vGridItem.tag = holder
            } else {
                // the view already exists so just get the holder
                holder = vGridItem.tag as ViewHolder
            }

            // The placeholder is set first because a recycled cell may still show the previous
            // picture.
            val photo = holder.getPicture()!!
            photo.setImageResource(R.drawable.no_image)
            // Setting the content description tags both the picture and the remove icon with the
            // cell's position.
            photo.contentDescription = position.toString()

            val sPicture: String = sPictures[position]

            if (sPicture.startsWith("/")) {
            }

            if (sPicture.lowercase(Locale.getDefault()).endsWith(".pdf") || sPicture.uppercase(
                    Locale.getDefault()
                ).endsWith(
                    ".PDF"
                )
            ) {
                // PDF names show the PDF icon and get no click listener, so tapping them opens
                // nothing.
                photo.setImageResource(R.drawable.icon_pdf)
                Log.e("sPicture", " : $sPicture")
                Glide.with(applicationContext).load(R.drawable.icon_pdf).into(photo)
            } else if (sPicture.lowercase(Locale.getDefault()).endsWith(".jpg")
                || sPicture.lowercase(Locale.getDefault())
                    .endsWith(".jpeg")
                || sPicture.lowercase(Locale.getDefault()).endsWith(".png")
            ) {
                // Only .jpg, .jpeg and .png names, ignoring case, open PictureActivity, which
                // receives the path under "Picture".
                photo.setOnClickListener {
                    val intent = Intent(context, PictureActivity::class.java)
                    intent.putExtra("Picture", sPicture)
                    startActivity(intent)
                }

                Glide.with(context)
                    .load(sPicture)
                    .into(photo)
            } else {
                // Any other extension shows the generic file icon.
                photo.setImageResource(R.drawable.icon_file)
            }

            val removeIcon = holder.getRemoveIcon()!!
            removeIcon.contentDescription = position.toString()
            // The remove icon is always hidden, because this screen cannot delete pictures.
            removeIcon.visibility = View.GONE

            val imgFile = File(sPicture)
            val tvName = holder.getName()
            // File.name keeps only the last path segment, so "/dir/photo1.jpg" is shown as
            // "photo1.jpg".
            tvName!!.text = imgFile.name

            return vGridItem!!
        }
    }

    /**
     * Caches the three cell views. Each getter looks up its view on the first call and returns the
     * stored one afterwards. The !! on vGridItem throws if the holder was built with a null view.
     */
    private class ViewHolder(private val vGridItem: View?) {

        private var ivPicture: ImageView? = null
        private var ivRemove: ImageView? = null
        private var tvName: TextView? = null

        fun getPicture(): ImageView? {

            if (ivPicture == null) {
                ivPicture = vGridItem!!.findViewById(R.id.ivPicture)
            }
            return ivPicture
        }

        fun getRemoveIcon(): ImageView? {

            if (ivRemove == null) {
                ivRemove = vGridItem!!.findViewById(R.id.ivRemove)
            }
            return ivRemove
        }

        fun getName(): TextView? {

            if (tvName == null) {
                tvName = vGridItem!!.findViewById(R.id.tvName)
            }
            return tvName
        }
    }
}
