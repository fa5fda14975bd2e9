/*
 * Shows a read-only summary of a stored audit report and lists its observation categories grouped
 * by section. onCreate reads the audit code from the intent, binds an empty adapter and fills the
 * header from report JSON cached in the "Info" shared preferences under the audit code followed by
 * "AuditDataReport". Each onStart shows a progress box, resets the counters and reparses the same
 * JSON to rebuild the category list. It then binds a new adapter and closes the progress box.
 * Tapping a row opens vViewRptPointActivity with the audit code, audit type, category name and
 * section.
 */
package com.melnetro.qbeta.vman

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.DigitalReport
import com.melnetro.qbeta.models.Points
import com.melnetro.qbeta.models.PointsTab
import com.melnetro.qbeta.models.SizeSpecs

import java.util.Objects
import java.util.Vector

class vViewRptObservationActivity : BaseActivity() {
    var iCompleted = 0
    /**
     * Reset in onStart and added to while getCategories walks the observations.
     */
    var iTotalPoints = 0
    var objAdapter: CategorieAdapter? = null
    /**
     * Backing list shared with the adapter; getCategories clears and refills it in place.
     */
    private var vCategories = Vector<Category>()

    private var pbLoading = ProgressBox()

    var sAuditCode = ""
    var sAuditDate = ""
    /**
     * Taken from the stored report in setCommonAvailableData and passed on to the point screen.
     */
    var sAuditType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vview_rpt_observation)

        // The !! throws if the launching intent has no "AuditCode" extra.
        this.sAuditCode = intent.getStringExtra("AuditCode")!!
        this.sAuditDate = intent.getStringExtra("AuditDate")!!

        // Must run after sAuditCode is set, because the header data is read from a preference key
        // built from it.
        init()

    }

    private fun init() {
        vCategories = Vector<Category>()
        objAdapter = CategorieAdapter(
            this,
            R.layout.audit_observations_category, R.id.tvCategory, vCategories
        )
        val listView = findViewById<ListView>(R.id.lvCategories)
        listView.adapter = objAdapter
        // Each row sends its own category name and section, read from the adapter item at the
        // tapped position.
        findViewById<ListView>(R.id.lvCategories).onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val iIntent = Intent(applicationContext, vViewRptPointActivity::class.java)
                iIntent.putExtra("AuditCode", sAuditCode)
                iIntent.putExtra("AuditType", sAuditType)
                iIntent.putExtra("Category", Objects.requireNonNull(objAdapter?.getItem(position))?.sCategory)
                iIntent.putExtra("Section", Objects.requireNonNull(objAdapter?.getItem(position))?.section)
                iIntent.putExtra("Report", "Report")
                startActivity(iIntent)
            }

        setCommonAvailableData()
    }

    override fun onStart() {
        super.onStart()
        try {
            // Wrapped so that a failure to show the dialog does not stop the list from loading.
            pbLoading.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reset each time the screen becomes visible, so returning from the point screen does not
        // add to totals from the last load.
        iCompleted = 0
        iTotalPoints = 0
        getCategories()
    }

    private fun setCommonAvailableData() {
        // For audit code "A1" the key is "A1AuditDataReport"; a missing entry gives the empty
        // default.
        val sReports = context.getSharedPreferences("Info", 0).getString(sAuditCode+"AuditDataReport", "")
        val objReports = Gson().fromJson(sReports, DigitalReport::class.java)
        // The audit type must be present: the !! throws if it or any object on the path to it is
        // null.
        sAuditType = objReports?.data?.vmanResponseData?.auditType!!
        findViewById<TextView>(R.id.tvAuditCode).text = sAuditCode
        findViewById<TextView>(R.id.tvInspectionCategory).text = objReports?.data?.vmanResponseData?.auditCategory
        findViewById<TextView>(R.id.tvInspectionType).text = objReports?.data?.vmanResponseData?.auditType
        findViewById<TextView>(R.id.tvBrand).text = objReports?.data?.vmanResponseData?.brand
        findViewById<TextView>(R.id.tvVendor).text = objReports?.data?.vmanResponseData?.vendor
        findViewById<TextView>(R.id.tvVendorUnit).text = objReports?.data?.vmanResponseData?.unit;
        // Only an empty unit hides the row; a null unit makes the check false, so the row stays
        // visible with blank text.
        if (objReports?.data?.vmanResponseData?.unit.equals("",ignoreCase = true)) {
            findViewById<View>(R.id.llVendorUnit).visibility = View.GONE
        }
        // Shows e.g. "45/60"; a missing part is printed as "null".
        findViewById<TextView>(R.id.tvScore).text =  "${objReports?.data?.vmanResponseData?.scoreObtained}/${objReports?.data?.vmanResponseData?.totalScore}"
        val ivResult = findViewById<TextView>(R.id.tvResult)
        val sAuditResult = objReports?.data?.vmanResponseData?.auditResult

        // Result codes are matched ignoring case, so "p" also shows Pass; any other value leaves
        // the text and background as they were.
        when {
            sAuditResult.equals("P", true) -> {
                ivResult.text = getString(R.string.lblPass)
                ivResult.setBackgroundColor(getColor(R.color.colorGreen))
            }
            sAuditResult.equals("F", true) -> {
                ivResult.text = getString(R.string.lblFail)
                ivResult.setBackgroundColor(Color.parseColor("#FC2F00"))
            }
            sAuditResult.equals("H", true) -> {
                ivResult.text = getString(R.string.lblHold)
                ivResult.setBackgroundColor(Color.parseColor("#ECAA41"))
            }

        }

    }

    private fun  getCategories() {
        var objCategory: Category
        var sCategoryId: String

        // All list building happens in the last block; the first does nothing and the second only
        // returns an empty string.
        Common.executeAsyncTask<String>(lifecycleScope, {}, {
            "" // Return value
        }, {
            try {
                val sReports = context.getSharedPreferences("Info", 0).getString(sAuditCode+"AuditDataReport", "")
                val objReports = Gson().fromJson(sReports, DigitalReport::class.java)
                // Cleared first so that reloading on each onStart does not repeat rows.
                vCategories.clear()
                for (objSize: SizeSpecs in objReports?.data?.vmanResponseData?.observations!!) {
                    // Skip sections that are already listed
                    var bSectionExist = false
                    // Sections are matched by name ignoring case, so a later observation named
                    // "packing" after "Packing" is skipped with all its categories. The check
                    // looks only at rows already added, so a repeated name whose first observation
                    // had no categories is still listed.
                    for (i in 0 until vCategories.size) {
                        if (vCategories[i].section.equals(objSize.name, ignoreCase = true)) {
                            bSectionExist = true
                            break
                        }
                    }
                    if (bSectionExist) continue
                    for (objCat: Points in objSize.categories!!) {
                        sCategoryId = objCat.name.toString()

                        // Every row starts as not started, completed and without comments; for a
                        // category with 3 points the answered text is "    (0/3)".
                        objCategory = Category(objCat.id.toString(), sCategoryId, false, true, false, objSize.name.toString(),
                            ( "    (0/"+ (objCat.points?.size ?: 0) +")"))
                        for (objPoint: PointsTab in objCat.points!!) {
                            iTotalPoints += (objCat?.points?.size ?: 0)
                        }
                        vCategories.add(objCategory)
                    }
                }
            } catch (e: Exception) {
                // Any failure, such as missing observations or categories, is only logged; rows
                // added before it stay in the list.
                Log.e("Exception1", e.toString())
            }
            // With no rows the screen shows a message and finishes, but the steps below still run
            // and close the progress box.
            if (vCategories.size == 0) {
                Common.showToast(
                    context,
                    getString(R.string.noPointExist)
                )
                finish()
            }
            try {
                // Replaces the adapter made in init with one over the refilled list, and the click
                // listener is set again on the same ListView.
                objAdapter = CategorieAdapter(
                    this,
                    R.layout.audit_observations_category, R.id.tvCategory, vCategories
                )
                val listView = findViewById<ListView>(R.id.lvCategories)
                listView.adapter = objAdapter
                objAdapter!!.notifyDataSetChanged()


                findViewById<ListView>(R.id.lvCategories).onItemClickListener =
                    AdapterView.OnItemClickListener { parent, view, position, id ->
                        val iIntent = Intent(applicationContext, vViewRptPointActivity::class.java)
                        iIntent.putExtra("AuditCode", sAuditCode)
                        iIntent.putExtra("AuditType", sAuditType)
                        iIntent.putExtra("Category", Objects.requireNonNull(objAdapter?.getItem(position))?.sCategory)
                        iIntent.putExtra("Section", Objects.requireNonNull(objAdapter?.getItem(position))?.section)
                        iIntent.putExtra("Report", "Report")
                        startActivity(iIntent)
                    }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            try {
                // Hidden and then dismissed; a failure in either is only printed, so it cannot
                // escape the loading block.
                pbLoading.dialog.hide()
                pbLoading.dialog.dismiss()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Inflates rows from audit_observations_category and reuses recycled views through the
     * ViewHolder stored in each view's tag.
     */
    inner class CategorieAdapter(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: List<Category>?
    ) :
        ArrayAdapter<Category>(context, resource, textViewResourceId, objects!!) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var convertView = convertView
            var viewHolder: ViewHolder?
            var ivComments: ImageView
            var ivArrow: ImageView
            val objCategory = getItem(position) as Category

            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.audit_observations_category, null)
                viewHolder = ViewHolder(convertView)
                convertView.tag = viewHolder
            } else viewHolder = convertView.tag as ViewHolder

            // Completed wins over started, which wins over plain; the drawable then alternates by
            // position, so a completed row at position 2 uses list_even_row_completed. Rows built
            // by getCategories are all marked completed, so they take the completed drawables.
            if (objCategory.bCompleted) convertView!!.setBackgroundResource(if (position % 2 == 0) R.drawable.list_even_row_completed else R.drawable.list_odd_row_completed) else if (objCategory.bStarted) convertView!!.setBackgroundResource(if (position % 2 == 0) R.drawable.list_even_row_selected else R.drawable.list_odd_row_selected) else convertView!!.setBackgroundResource(if (position % 2 == 0) R.drawable.list_even_row else R.drawable.list_odd_row)

            ivComments = viewHolder.comments
            ivArrow = viewHolder.arrow

            viewHolder.section.visibility  = View.VISIBLE

            // The icon follows bComments but is then hidden, so it never shows on this screen.
            ivComments.setImageResource(if (objCategory.bComments) R.drawable.comments2 else R.drawable.comments)
            ivComments.visibility = View.GONE

            ivArrow.visibility    = View.VISIBLE

            // The category name also becomes the row's content description for accessibility
            // services.
            convertView!!.contentDescription    = objCategory.sCategory
            viewHolder.category.text            = objCategory.sCategory
            viewHolder.section.text             = objCategory.section

            viewHolder.section.visibility  = View.VISIBLE

            return convertView
        }

        /**
         * Looks up each child view on first access and keeps it, so a recycled row repeats no
         * findViewById calls.
         */
        private inner class ViewHolder(private val vCategory: View) {
            private var ivComments: ImageView? = null
            private var ivArrow: ImageView? = null
            private var tvCategory: TextView? = null
            private var tvAuditSection: TextView? = null

            val category: TextView
                get() {
                    if (tvCategory == null) tvCategory = vCategory.findViewById<TextView>(R.id.tvCategory)
                    return tvCategory!!
                }
            val comments: ImageView
                get() {
                    if (ivComments == null) ivComments = vCategory.findViewById<ImageView>(R.id.ivComments)
                    return ivComments as ImageView
                }
            val arrow: ImageView
                get() {
                    if (ivArrow == null) ivArrow = vCategory.findViewById<ImageView>(R.id.ivArrow)
                    return ivArrow as ImageView
                }

            val section: TextView
                get() {
                    if (tvAuditSection == null) tvAuditSection = vCategory.findViewById<TextView>(R.id.tvAuditSection)
                    return tvAuditSection!!
                }
        }

    }

    /**
     * Plain row data for one category; toString returns the category name.
     */
    class Category(sCategoryId: String, sCategory: String, bStarted: Boolean, bCompleted: Boolean, bComments: Boolean, section: String, sPointsAnswered: String) {
        protected var sCategoryId = sCategoryId
        var sCategory = sCategory
        var bStarted = bStarted
        var bCompleted = bCompleted
        var bComments = bComments
        var section = section
        var sPointsAnswered = sPointsAnswered

        override fun toString(): String {
            return sCategory
        }
    }

}
