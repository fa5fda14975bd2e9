/*
 * Lists an audit's categories, grouped by section, with progress taken from which point and
 * comment files exist in the audit directory. onCreate reads the AuditCode extra and calls init,
 * which fills the header, binds CategorieAdapter to the vCategories vector and sends taps to
 * vPointsActivity. Each onResume shows the progress box, zeroes both counters and calls
 * getCategories, which hands its loading work to Common.executeAsyncTask. That work rebuilds
 * vCategories from the audit JSON in SharedPreferences "Info", shows and stores the totals, and
 * then refreshes the adapter. If no categories are found, the activity closes.
 */
package com.melnetro.qbeta.vman

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits

import java.io.File
import java.util.Vector

class vObservationActivity : BaseActivity() {

    var llViewMore: LinearLayout? = null
    var objAdapter: CategorieAdapter? = null
    /**
     * The same vector instance is given to the adapter, so it is cleared and refilled in place and
     * then followed by notifyDataSetChanged, never replaced.
     */
    private var vCategories: Vector<Category>? = null
    /**
     * Comes from the required AuditCode extra and prefixes every preference key, for example "A12"
     * reads "A12AuditData".
     */
    var auditCode = ""
    /**
     * Sent unchanged as the AuditType extra to vPointsActivity.
     */
    var sAuditType = ""
    /**
     * getCategories adds to this for every point file it finds but never resets it, so onResume
     * zeroes it before each reload.
     */
    var iCompleted = 0
    var iTotalPoints = 0
    var progressBox = ProgressBox()
    var tvAuditCode: TextView? = null
    var tvCategory: TextView? = null
    /**
     * True when the intent carries a "Report" extra of any value. It selects the audit directory,
     * through the inverted flag given to getAuditDir, and is passed on to vPointsActivity.
     */
    var isReport = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vobservation)
        // The !! throws if the AuditCode extra is missing, so every caller must supply it.
        auditCode = intent!!.getStringExtra("AuditCode")!!
        init()
    }

    /**
     * used to init data/layout elements
     */
    private fun init() {
        if (intent.hasExtra("Report")) isReport = true
        tvAuditCode = findViewById<View>(R.id.tvAuditCode) as TextView
        tvAuditCode = findViewById<View>(R.id.tvAuditCode) as TextView
        tvCategory = findViewById<View>(R.id.tvCategory) as TextView
        tvAuditCode!!.text = "${getString(R.string.auditCode)} $auditCode"
        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMoreVman(context, auditCode, llViewMore!!)
        // Read the saved audit data
        val auditsJSONPref =
            getSharedPreferences("Info", Context.MODE_PRIVATE)
        val auditsJSON = auditsJSONPref.getString("${auditCode}AuditData", "")
        // Parses the same saved JSON that getCategories reads later; here only the category name
        // is needed for the header.
        val audits = Gson().fromJson(auditsJSON, Audits::class.java)
        // The category and its name must both be present, or the !! throws during startup.
        tvCategory!!.text = audits.category?.name!!
        vCategories = Vector<Category>()
        objAdapter =
            CategorieAdapter(
                this@vObservationActivity,
                R.layout.audit_observations_category,
                R.id.tvCategory,
                vCategories
            )

        // Set adapter for Categories list view
        val lv = findViewById<ListView>(R.id.lvCategories)
        // Row views come from CategorieAdapter.getView, not from the layout and text view ids
        // passed above.
        lv.adapter = objAdapter

        // Redirect to next activities when categories tapped
        lv.onItemClickListener =
            AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
                val i = Intent(applicationContext, vPointsActivity::class.java)
                i.putExtra("AuditCode", auditCode)
                i.putExtra("AuditType", sAuditType)
                // Looks the item up by the tapped position, so the extras match the row as
                // currently ordered in vCategories.
                i.putExtra("Category", objAdapter!!.getItem(position)!!.sCategory)
                i.putExtra("Section", objAdapter!!.getItem(position)!!.section)
                // Passes report mode on so the next screen reads the same audit directory.
                if (isReport) i.putExtra("Report", "Report")
                startActivity(i)
            }
    }

    // Load all categories from the saved audit data
    private fun getCategories() {
        Common.executeAsyncTask<String>(this.lifecycleScope, {
        }, {
            ""
        }, {
            val auditsJSONPref =
                getSharedPreferences("Info", Context.MODE_PRIVATE)
            // Reads the key that init also reads. Each resume parses it again, so points and
            // categories are rebuilt from the stored JSON every time.
            val auditsJSON = auditsJSONPref.getString("${auditCode}AuditData", "")
            val audits = Gson().fromJson(auditsJSON, Audits::class.java)
            // Clearing first stops repeated resumes from adding every category again.
            vCategories?.clear()
            iTotalPoints = 0
            try {
                // verify isComment file
                val parentDir = Common.getAuditDir(
                    applicationContext, auditCode, !isReport
                )

                for (vpoint in audits.points!!) {
                    // skip sections that are already listed
                    var exist = false
                    for (i in vCategories!!.indices) {
                        if (vCategories!![i].section.equals(vpoint.name, ignoreCase = true))
                            exist = true
                    }
                    if (exist) {
                        continue
                    }

                    // iterate all categories
                    for (categories in vpoint.categories!!) {
                        val category = categories.name!!
                        val id = "${categories.id}"
                        val section = vpoint.name!!
                        var bComments = false
                        var bStarted = false
                        var bIsComplete = true
                        var iStrpointsAnswered = 0
                        // Only the file's presence is checked, not its contents.
                        bComments = File(parentDir, "comments-$id.txt").exists()
                        // The total counts every point in the category before any file is checked,
                        // so it is the denominator whether or not a point is answered.
                        iTotalPoints += categories.points!!.size
                        // Each existing point file marks the category started and adds to both
                        // answered counters; any missing file clears bIsComplete. A category with
                        // no points keeps bIsComplete true and bStarted false, shows "(0/0)" and
                        // is drawn as completed.
                        for (i in categories.points!!.indices) {
                            if (!isReport) {
                                val isPoint = File(
                                    parentDir,
                                    "point-" + categories.points!![i].id + ".txt"
                                ).exists()
                                if (isPoint) {
                                    bStarted = true
                                    iStrpointsAnswered += 1
                                    iCompleted += 1
                                } else bIsComplete = false
                            } else {
                                val isPoint = File(
                                    parentDir,
                                    "point-" + categories.points!![i].id + ".txt"
                                ).exists()
                                if (isPoint) {
                                    bStarted = true
                                    iStrpointsAnswered += 1
                                    iCompleted += 1
                                } else bIsComplete = false
                            }
                        }
                        // Leading spaces separate the count from the section name it is appended
                        // to in getView. For example, 2 of 3 point files present gives "
                        // (2/3)".
                        val strpointsAnswered =
                            "    (" + iStrpointsAnswered + "/" + categories.points!!.size + ")"
                        vCategories!!.add(
                            Category(
                                id,
                                category,
                                bStarted,
                                bIsComplete,
                                bComments,
                                section,
                                strpointsAnswered
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e("Exception1", "" + e)
                e.printStackTrace()
            }
            findViewById<TextView>(R.id.tvPointsCount).visibility = View.VISIBLE
            // Shows the totals across all listed categories, for example 5 answered of 12 gives
            // "(5/12)".
            findViewById<TextView>(R.id.tvPointsCount).text =
                "($iCompleted/$iTotalPoints)"
            val sharedPref = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
            val editor = sharedPref?.edit()
            // Stored per audit in the USER_INFO preferences as <code>ObsCompleted and
            // <code>ObsTotal; apply writes them without waiting.
            editor?.putInt(auditCode + "ObsCompleted", iCompleted)
            editor?.putInt(auditCode + "ObsTotal", iTotalPoints)
            editor?.apply()
            //if categories not exist
            if (vCategories!!.size == 0) {
                Common.showToast(context, getString(R.string.noPointExist))
                finish()
            }
            objAdapter!!.notifyDataSetChanged()

            // Dismiss progress box
            try {
                // Failures while closing the dialog are swallowed so that finishing the load
                // cannot crash.
                progressBox.dialog.hide()
                progressBox.dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    // call getCateogries() method on resume
    override fun onResume() {
        super.onResume()
        try {
            // Shown before loading starts and dismissed at the end of getCategories.
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Load all categories
        iCompleted = 0
        iTotalPoints = 0
        getCategories()
    }

    // show point detail: category and status complete/incomplete
    inner class CategorieAdapter(
        mContext: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: List<Category?>?
    ) : ArrayAdapter<Category?>(mContext, resource, textViewResourceId, objects!!) {
        /**
         * Reuses convertView when given and keeps its ViewHolder in the view tag, so child views
         * are found only once per row view.
         */
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val category = getItem(position)
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            var v: View
            var vh: ViewHolder
            if (convertView == null) {
                v = inflater.inflate(R.layout.audit_observations_category, null)
                vh = ViewHolder(v)
                v.tag = vh
            } else {
                v = convertView
                vh = v.tag as ViewHolder
            }
            // Completed takes priority over started, and started over untouched. Even and odd
            // positions use alternating drawables, for example a started row at position 3 gets
            // list_odd_row_selected.
            if (category!!.bCompleted) v.setBackgroundResource(if (position % 2 == 0) R.drawable.list_even_row_completed else R.drawable.list_odd_row_completed) else if (category.bStarted) v.setBackgroundResource(if (position % 2 == 0) R.drawable.list_even_row_selected else R.drawable.list_odd_row_selected) else v.setBackgroundResource(if (position % 2 == 0) R.drawable.list_even_row else R.drawable.list_odd_row)
            /*
             * Take the ImageView from layout and set the  image
             */
            val imageView = vh.comments
            val arrow = vh.arrow
            val tv = vh.section
            tv!!.visibility = View.VISIBLE

            // Chooses the filled or plain comments icon from whether a comments file exists.
            val bIsComent = category.bComments
            if (bIsComent) {
                imageView!!.setImageResource(R.drawable.comments2)
            } else {
                imageView!!.setImageResource(R.drawable.comments)
            }
            imageView.visibility = View.GONE
            arrow!!.visibility = View.VISIBLE
            // Gives the row the category name as its accessibility description.
            v.contentDescription = category.sCategory
            vh.category!!.text = category.sCategory
            // Puts the answered count from getCategories after the section name, for example
            // "Kitchen    (2/3)".
            vh.section!!.text = category.section + category.sPointsAnswered
            return v
        }

        // ViewHolder for each item from list
        private inner class ViewHolder(private val vCategory: View) {
            private var tvCategory: TextView? = null
            private var ivComments: ImageView? = null
            private var ivArrow: ImageView? = null
            private var tvAuditSection: TextView? = null
            val category: TextView?
                get() {
                    if (tvCategory == null) {
                        tvCategory = vCategory.findViewById<View>(R.id.tvCategory) as TextView
                    }
                    return tvCategory
                }

            val comments: ImageView?
                get() {
                    if (ivComments == null) {
                        ivComments = vCategory.findViewById<View>(R.id.ivComments) as ImageView
                    }
                    return ivComments
                }

            val arrow: ImageView?
                get() {
                    if (ivArrow == null) {
                        ivArrow = vCategory.findViewById<View>(R.id.ivArrow) as ImageView
                    }
                    return ivArrow
                }

            val section: TextView?
                get() {
                    if (tvAuditSection == null) {
                        tvAuditSection = vCategory.findViewById<View>(R.id.tvAuditSection) as TextView
                    }
                    return tvAuditSection
                }
        }
    }

    // Structure to save category
    class Category // full constructor
        (
        var sCategoryId: String,
        var sCategory: String,
        var bStarted: Boolean,
        var bCompleted: Boolean,
        var bComments: Boolean,
        var section: String,
        var sPointsAnswered: String
    ) {
        // override toString to show category name on screen
        override fun toString(): String {
            return sCategory
        }
    }
}
