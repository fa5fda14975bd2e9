/*
 * Shows the header of a stored audit report and a list of its categories, and opens the action
 * plan screen for a tapped category. onCreate reads the audit code, and init then wires the
 * adapter to the shared vCategories vector. Next, setCommonAvailableData fills the header, and
 * getCategories refills the vector and notifies the adapter. Both readers parse the same JSON kept
 * in the "Info" SharedPreferences under the audit code plus "AuditDataReport". So sAuditCode must
 * be set before init runs, and the adapter must exist before getCategories calls
 * notifyDataSetChanged.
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
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.models.CapData
import com.melnetro.qbeta.models.DigitalReport
import com.melnetro.qbeta.models.PointsTab
import java.util.Vector

class vViewRptMapActivity : BaseActivity() {

    var sAuditCode: String = ""
    var objAdapter: CategorieAdapter? = null

    /**
     * The same Vector instance is handed to the adapter and later cleared and refilled by
     * getCategories. Assigning a new vector here would leave the adapter showing the old one.
     */
    private var vCategories: Vector<Category>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vview_rpt_map)

        // The !! makes the activity throw at start if the launching intent has no "AuditCode"
        // extra.
        sAuditCode = intent.getStringExtra("AuditCode")!!

        init()
    }

    private fun init() {
        vCategories = Vector()
        // Set the adapter.
        objAdapter = CategorieAdapter(
            this@vViewRptMapActivity,
            R.layout.audit_observations_category,
            R.id.tvCategory, vCategories
        )
        (findViewById<View>(R.id.lvCategories) as ListView).adapter = objAdapter
        (findViewById<View>(R.id.lvCategories) as ListView).onItemClickListener =
            OnItemClickListener { _, _, position, _ ->
                val iLensList = Intent(applicationContext, vViewRptActionPlanActivity::class.java)
                iLensList.putExtra("AuditCode", sAuditCode)
                // Every extra comes from the tapped row's Category. FailPoints carries sPoints,
                // which getCategories always sets to "0".
                iLensList.putExtra("Category", objAdapter?.getItem(position)?.sCategory)
                iLensList.putExtra("CategoryId", objAdapter?.getItem(position)?.sCategoryId)
                iLensList.putExtra("FailPoints", objAdapter?.getItem(position)?.sPoints)
                iLensList.putExtra("Section", objAdapter?.getItem(position)?.section)
                iLensList.putExtra("Report", "Report")
                startActivity(iLensList)
            }
        // The header is filled before the list is loaded, because getCategories may call finish()
        // when no rows are found.
        setCommonAvailableData()
        getCategories()
    }

    private fun getCategories() {
        // Any exception in this block is caught and logged, for example a null cap list hitting
        // the !! below. It skips the empty-list check, so the screen stays open with whatever rows
        // were added before the failure.
        try {
            val sShared = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
            val auditData = sShared.getString(sAuditCode + "AuditDataReport", "")
            val gson = Gson()
            val digitalReport = gson.fromJson(auditData, DigitalReport::class.java)
            val lstCapData: List<CapData>? =
                digitalReport.data?.vmanResponseData?.cap
            vCategories!!.clear()
            var CategoryId: String
            var sCategory: String
            var Section: String
            for (prods in lstCapData!!) {
                var isExist = false
                // Dedupe is by section name, case-insensitive, against sections already added; a
                // later section is skipped only if its name matches an earlier section
                // name.
                for (i in vCategories!!.indices) {
                    // Sections are compared case-insensitively only against sections already added
                    // as rows. A section whose categories produced no rows adds no name, so a
                    // later section with the same name is not skipped.
                    if (vCategories!![i].section.equals(prods.name, ignoreCase = true)) {
                        isExist = true
                    }
                }
                if (isExist) {
                    continue
                } else {
                    for (categories in prods.categories!!) {
                        var sPointsFailed: String

                        sCategory = categories.name.toString()
                        CategoryId = categories.id.toString()
                        Section = prods.name.toString()
                        var points = ArrayList<PointsTab>()
                        // Within the current section, this finds the first category whose id
                        // matches case-insensitively and takes its points. With duplicate ids,
                        // both rows use the first one's points. For example, A(id 5, no points)
                        // and B(id 5, 3 points) both get an empty list, so neither row is added.
                        for (Category in prods.categories!!) {
                            if (CategoryId.equals(Category.id.toString(), ignoreCase = true)) {
                                // The unchecked cast throws if points is null or not an ArrayList,
                                // and control then jumps to the catch below.
                                points = Category.points as ArrayList<PointsTab>
                                break
                            }
                        }
                        // Only categories with at least one point become rows. Each row gets
                        // iPoints 1, bCompleted false and bStarted true, so getView always draws
                        // it with the selected background.
                        val bStarted = points.size > 0
                        if (bStarted) {
                            sPointsFailed = "0"

                            Log.e("sPointsFailed", sPointsFailed)
                            vCategories!!.add(Category(sCategory, 1, sPointsFailed, false, bStarted, CategoryId, Section))
                        }
                    }
                }
            }
            // If no rows were found, a toast is shown and the activity closes without opening any
            // category.
            if (vCategories!!.size == 0) {
                Common.showToast(context, getString(R.string.noFailedPointExist))
                finish()
            }
        } catch (e: Exception) {
            Log.e("JSONException3", e.toString())
            e.printStackTrace()
        }
        // This runs even after a caught exception, so the list shows every row added before the
        // failure.
        objAdapter!!.notifyDataSetChanged()
    }

    private fun setCommonAvailableData() {
        val sShared = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
        val auditData = sShared.getString(sAuditCode + "AuditDataReport", "")
        val gson = Gson()
        val digitalReport = gson.fromJson(auditData, DigitalReport::class.java)

        (findViewById<View>(R.id.tvAuditCode) as TextView).text = sAuditCode

        (findViewById<View>(R.id.tvInspectionCategory) as TextView).text =
            digitalReport.data?.vmanResponseData?.auditCategory

        (findViewById<View>(R.id.tvInspectionType) as TextView).text =
            digitalReport.data?.vmanResponseData?.auditType

        (findViewById<View>(R.id.tvBrand) as TextView).text =
            digitalReport.data?.vmanResponseData?.brand

        (findViewById<View>(R.id.tvVendor) as TextView).text =
            digitalReport.data?.vmanResponseData?.vendor
        (findViewById<View>(R.id.tvVendorUnit) as TextView).text =
            digitalReport.data?.vmanResponseData?.unit

        val Unit = digitalReport.data?.vmanResponseData?.unit
        // Unit is a nullable String. A null receiver compared with "" gives false, so a null unit
        // keeps the row visible and only an exact empty string hides it.
        if (Unit.equals("", ignoreCase = true)) {
            findViewById<View>(R.id.llVendorUnit).visibility = View.GONE
        }

        (findViewById<View>(R.id.tvScore) as TextView).text =
            digitalReport.data?.vmanResponseData?.scoreObtained.toString() + "/" + digitalReport.data?.vmanResponseData?.totalScore

        val tvResult = findViewById<TextView>(R.id.tvResult)
        val AuditResult = digitalReport.data?.vmanResponseData?.auditResult
        // The result codes P, F and H are matched case-insensitively. Any other value, or null,
        // leaves tvResult with its layout defaults.
        if (AuditResult.equals("P", ignoreCase = true)) {
            tvResult.text = getString(R.string.lblPass)
            tvResult.setBackgroundColor(getColor(R.color.colorGreen))
        } else if (AuditResult.equals("F", ignoreCase = true)) {
            tvResult.text = getString(R.string.lblFail)
            tvResult.setBackgroundColor(Color.parseColor("#FC2F00"))
        } else if (AuditResult.equals("H", ignoreCase = true)) {
            tvResult.text = getString(R.string.lblHold)
            tvResult.setBackgroundColor(Color.parseColor("#ECAA41"))
        }
    }

    /**
     * A row model. toString returns the category name, which is the text ArrayAdapter would show
     * by default.
     */
    class Category(
        var sCategory: String, var iPoints: Int, var sPoints: String,
        var bStarted: Boolean,
        var bCompleted: Boolean,
        var sCategoryId: String,
        var section: String,
    ) {

        override fun toString(): String {
            return sCategory
        }
    }

    inner class CategorieAdapter(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: List<Category>?
    ) : ArrayAdapter<Category?>(context, resource, textViewResourceId, objects!!) {
        /**
         * Recycled views keep their ViewHolder in the tag, and new views get one on inflation. The
         * background is chosen by precedence: completed first, then started, then plain. Each case
         * alternates even and odd drawables by position, so a started row at position 3 gets
         * list_odd_row_selected.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val vOption = getItem(position)
            val inflater = context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
            val viewHolder: ViewHolder
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.audit_observations_category, null)
                viewHolder = ViewHolder(convertView)
                convertView
                    ?.setTag(viewHolder)
            } else {
                viewHolder = convertView.tag as ViewHolder
            }
            if (vOption!!.bCompleted == true) {
                convertView
                    ?.setBackgroundResource(if (position % 2 == 0) R.drawable.list_even_row_completed else R.drawable.list_odd_row_completed)
            } else if (vOption.bStarted == true) {
                convertView
                    ?.setBackgroundResource(
                        if (position % 2 == 0) R.drawable.list_even_row_selected else R.drawable.list_odd_row_selected
                    )
            } else {
                convertView
                    ?.setBackgroundResource(if (position % 2 == 0) R.drawable.list_even_row else R.drawable.list_odd_row)
            }
            // contentDescription is set before the text lookup, so a row keeps its accessible name
            // even when tvCategory is missing.
            convertView!!.contentDescription = vOption.sCategory
            // If the row layout has no tvCategory, the view is returned without setting its text.
            val txtTitle = viewHolder.category ?: return convertView
            txtTitle.text = vOption.sCategory
            return convertView
        }

        /**
         * The holder looks up tvCategory lazily on first access and caches it. If the lookup
         * returns null, it searches again on every later access.
         */
        private inner class ViewHolder(private val vCategory: View) {
            private var tvCategory: TextView? = null

            val category: TextView?
                get() {
                    if (null == tvCategory) {
                        tvCategory = vCategory.findViewById<TextView>(R.id.tvCategory)
                    }
                    return tvCategory
                }
        }
    }
}
