/*
 * Lists, for one audit, the categories that hold failed points, and opens an action-plan screen
 * for the tapped one. onCreate reads the audit code and wires an empty list in init. Each onResume
 * shows a progress dialog and calls getCategories, which reads the saved audit JSON, checks
 * per-point files in the audit directory, rebuilds vCategories and a fresh adapter, then dismisses
 * the dialog. The Category objects it builds carry the counts and flags that CategorieAdapter
 * turns into row colours, and that the tap handler copies into the launched Intent. It also writes
 * the mapped and total failed-point counts back to preferences.
 */
package com.melnetro.qbeta.vman

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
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
import com.melnetro.qbeta.models.PointsTab
import java.io.File
import java.util.Vector
import org.json.JSONObject

class vAuditMapActivity : BaseActivity() {
    /**
     * Shown in onResume and hidden and dismissed at the end of the getCategories callback.
     */
    var progressBox = ProgressBox()
    /**
     * Set from the required AuditCode extra in onCreate; it prefixes the preference keys and is
     * passed to Common.getAuditDir and Common.readAuditFile.
     */
    var auditCode = ""
    var tvAuditCode: TextView? = null


    var llViewMore: LinearLayout? = null
    var isReport = false
    /**
     * Replaced by a new adapter on every getCategories run; the click listeners read rows through
     * this field at click time, so they use the current adapter.
     */
    var objAdapter: vAuditMapActivity.CategorieAdapter? = null
    /**
     * Backing list shared by both adapters; getCategories clears and refills it.
     */
    private var vCategories: Vector<Category>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vaudit_map)
        // The !! makes a missing AuditCode extra throw here, before any view is set up.
        auditCode = intent.getStringExtra("AuditCode")!!
        init()
    }

    private fun init() {
        if (intent.hasExtra("Report")){
            isReport = true
        }
        tvAuditCode = findViewById<View>(R.id.tvAuditCode) as TextView
        tvAuditCode = findViewById<View>(R.id.tvAuditCode) as TextView
        tvAuditCode!!.setText(getString(R.string.auditCode) + " " + auditCode)

        llViewMore = findViewById<View>(R.id.llViewMore) as LinearLayout
        Common.setViewMoreVman(context, auditCode, llViewMore!!)

        vCategories = Vector<Category>()
        // Starts with an empty list so the ListView has an adapter before onResume loads data.
        objAdapter = CategorieAdapter(this@vAuditMapActivity, R.layout.audit_observations_category, R.id.tvCategory, vCategories)
        (findViewById<View>(R.id.lvCategories) as ListView).setAdapter(objAdapter)

        (findViewById<View>(R.id.lvCategories) as ListView).setOnItemClickListener { adapterView, view, i, l ->
            val intent = Intent(applicationContext, vActionPlanActivity::class.java)
            // This listener is replaced by the one set in getCategories once that callback runs;
            // FailPoints is the comma-joined id string built there.
            intent.putExtra("AuditCode", auditCode)
            intent.putExtra("Category", objAdapter?.getItem(i)?.sCategory)
            intent.putExtra("CategoryId", objAdapter?.getItem(i)?.sCategoryId)
            intent.putExtra("FailPoints", objAdapter?.getItem(i)?.sPoints)
            intent.putExtra("Section", objAdapter?.getItem(i)?.section)
            startActivity(intent)
        }
    }

    private fun getCategories() {
        Common.executeAsyncTask(lifecycleScope, {
        }, {
            ""
        }, {
            // The audit structure comes from the Info preferences under auditCode + "AuditData"
            // and is parsed with Gson into Audits.
            val sp = getSharedPreferences("Info", Context.MODE_PRIVATE)
            val json = sp.getString(auditCode + "AuditData", "")
            val gson = Gson()
            val audits = gson.fromJson(json, Audits::class.java)

            // Cleared before refilling so a second resume does not append rows to what the
            // previous run listed.
            vCategories?.clear()
            try {
                // The third argument is false when a Report extra is present; which directory that
                // gives is decided in Common.getAuditDir.
                val auditDir = Common.getAuditDir(applicationContext, auditCode, !intent.hasExtra("Report"))
                // successPoints counts failed points that have a map file and totalPoints counts
                // all failed points, summed over every category; both are saved after the loop.
                var successPoints = 0
                var totalPoints= 0
                for (specs in audits.points!!) {
                    // A section that is already listed is not added again
                    if (!intent.hasExtra("Report")) {
                        // Only rows added for earlier sections are compared, so a repeated section
                        // name is skipped only when its first occurrence produced at least one
                        // row.
                        if (vCategories!!.any{
                            it.section.equals(specs.name, ignoreCase = true)
                        }) {
                            continue
                        }
                    }
                    var sCategory =""
                    var sCategoryId =""
                    var sPoints: String
                    var iPoints: Int
                    var sSection =""
                    // Each category of the section is checked on its own and becomes one row if it
                    // has at least one failed point.
                    for (categories in specs.categories!!) {
                        if (!intent.hasExtra("Report")) {
                            sCategory = categories.name.toString()
                            sCategoryId = categories.id.toString()
                            sSection = specs.name.toString()
                        }
                        var pointsTabs = ArrayList<PointsTab>()
                        // Finds the category whose id matches the current one, ignoring case; the
                        // loop breaks on the first match, so with duplicate ids the first
                        // category's points are used.
                        for (categories1 in specs.categories!!) {
                            if (!intent.hasExtra("Report")) {
                                if (sCategoryId.equals(categories1.id.toString(), ignoreCase = true)) {
                                    pointsTabs = categories1.points as ArrayList<PointsTab>
                                    break
                                }
                            }
                        }
                        var bStarted = false
                        iPoints= 0
                        // bCompleted starts true and is cleared by any failed point without a map
                        // file; bStarted is set by any failed point with one. Example: failed
                        // points 12 and 15 with only map-12.txt present give iPoints 2, sPoints
                        // "0,12,15", bStarted true, bCompleted false.
                        var bCompleted = true
                        // sPoints starts as "0", so every id list the next screen receives begins
                        // with that entry.
                        sPoints = "0"
                        for (item in pointsTabs){
                            if (!intent.hasExtra("Report")) {
                                try {
                                    // A point counts only if its point-<id>.txt file exists in the
                                    // audit directory and holds non-empty JSON.
                                    val objFile = File(auditDir, "point-" + item.id + ".txt")
                                    if (objFile.exists()) {
                                        val localData = Common.readAuditFile(context, auditCode, objFile.name )
                                        // continue moves on to the next point of this category.
                                        if (localData.equals("", ignoreCase = true)) continue

                                        val json = JSONObject(localData.toString())

                                        // Only failed points (status "0") are counted
                                        if (json.getString("Status").equals("0", ignoreCase = true)) {
                                            iPoints++
                                            totalPoints++
                                            sPoints += "," + item.id

                                            // A map-<id>.txt beside the point file marks that
                                            // failed point as mapped.
                                            val objFileMap = File(auditDir, "map-" + item.id + ".txt")
                                            if (objFileMap.exists()) {
                                                successPoints++
                                            }

                                            if (objFileMap.exists()) {
                                                bStarted = true
                                            } else {
                                                bCompleted = false
                                            }
                                        }
                                    }
                                } catch (e: java.lang.Exception) {
                                    // Unparseable JSON or a missing Status key throws here, which
                                    // skips only that point; the loop goes on.
                                    e.printStackTrace()
                                }
                            }
                        }
                        // Categories without failed points are left out of the list.
                        if (iPoints != 0) {
                            vCategories?.add(Category(sCategory, iPoints, sPoints, bStarted, bCompleted, sCategoryId, sSection ))
                        }
                    }


                }

                Log.e("mapTotalValues", successPoints.toString()+" : "+totalPoints.toString())
                // These counts go to the Common.USER_INFO preferences, not the Info preferences
                // read above, under auditCode + "MapCompleted" and auditCode + "MapTotal"; apply
                // writes them in the background.
                val sp = getSharedPreferences(Common.USER_INFO, MODE_PRIVATE)
                val editor = sp?.edit()
                editor?.putInt(auditCode + "MapCompleted", successPoints)
                editor?.putInt(auditCode + "MapTotal", totalPoints)
                editor?.apply()

                // With no failed point in any category the screen shows a message and finishes
                // itself; the code below still runs on the finishing activity.
                if (vCategories != null && vCategories!!.size == 0) {
                    Common.showToast(context, getString(R.string.noFailedPointExist))


                    finish()

                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            try {
                // A new adapter over the refilled vector replaces the current one, and its
                // listener, unlike the one from init, also forwards Logo and the Report marker.
                objAdapter = CategorieAdapter(
                    this@vAuditMapActivity,
                    R.layout.audit_observations_category,
                    R.id.tvCategory,
                    vCategories
                )
                (findViewById<View>(R.id.lvCategories) as ListView).setAdapter(objAdapter)

                (findViewById<View>(R.id.lvCategories) as ListView).setOnItemClickListener { adapterView, view, i, l ->

                    val intent =
                        Intent( applicationContext, vActionPlanActivity::class.java)
                    intent.putExtra("AuditCode", auditCode)
                    intent.putExtra("Category", objAdapter?.getItem(i)?.sCategory)
                    intent.putExtra("CategoryId", objAdapter?.getItem(i)?.sCategoryId)
                    intent.putExtra("FailPoints", objAdapter?.getItem(i)?.sPoints)
                    intent.putExtra("Section", objAdapter?.getItem(i)?.section)
                    intent.putExtra("Logo", getIntent().getStringExtra("Logo"))
                    // Report is passed on only when this screen was opened with it, so the next
                    // screen runs in the same mode.
                    if (this@vAuditMapActivity.getIntent().hasExtra("Report")) intent.putExtra("Report", "Report")
                    startActivity(intent)
                }
                objAdapter?.notifyDataSetChanged()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            try {
                // Caught on its own, after the list has been rebuilt, so a failure closing the
                // dialog cannot skip the list update.
                progressBox.dialog.hide()
                progressBox.dialog.dismiss()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        try {
            progressBox.show(context)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        // Categories are recomputed on every resume, so coming back from the action-plan screen
        // picks up new map files and row colours.
        getCategories()
    }

    /**
     * One list row: a category with at least one failed point, its failed count, the comma-joined
     * ids starting with "0", whether any or all of those points are mapped, its id and its section
     * name.
     */
    class Category(sCategory: String, iPoints: Int, sPoints: String, bStarted: Boolean, bCompleted: Boolean, sCategoryId : String, section: String) {
        var sCategory: String
        var iPoints: Int
        var sPoints: String
        var bStarted: Boolean
        var bCompleted: Boolean
        var sCategoryId : String
        var section : String

        init {
            this.sCategory = sCategory
            this.iPoints = iPoints
            this.sPoints = sPoints
            this.bStarted = bStarted
            this.bCompleted = bCompleted
            this.sCategoryId = sCategoryId
            this.section  = section
        }

        /**
         * Returns the category name, the text ArrayAdapter uses when it renders or filters items
         * through toString.
         */
        override fun toString(): String {
            return sCategory
        }
    }

    /**
     * The objects!! makes a null list throw at construction; ArrayAdapter keeps the passed list
     * itself, so changes to vCategories appear after notifyDataSetChanged.
     */
    inner class CategorieAdapter( context: Context, resource: Int, textViewResourceId: Int,
                                  objects: List<Category?>?) : ArrayAdapter<Category?>(context, resource, textViewResourceId,
                                                                            objects!!) {
        /**
         * Rows are recycled: a view is inflated and tagged with a ViewHolder only when convertView
         * is null, otherwise the holder comes from the tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val category = getItem(position)
            val objHolder: ViewHolder
            var view = convertView
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            if (view == null) {
                view = inflater.inflate(R.layout.audit_observations_category, null)
                objHolder = ViewHolder(view)
                view!!.tag = objHolder
            } else {
                objHolder = view.tag as ViewHolder
            }
            // Completed takes priority over started; each state has an even and an odd drawable
            // picked by position, so row 3 with nothing mapped uses list_odd_row.
            if (category!!.bCompleted) {
                view!!.setBackgroundResource(if (position % 2 == 0) R.drawable.list_even_row_completed else R.drawable.list_odd_row_completed)
            } else if (category!!.bStarted) {
                view!!.setBackgroundResource(if (position % 2 == 0) R.drawable.list_even_row_selected else R.drawable.list_odd_row_selected)
            } else {
                view!!.setBackgroundResource(if (position % 2 == 0) R.drawable.list_even_row else R.drawable.list_odd_row)
            }
            // The content description repeats the category name for accessibility services.
            view!!.setContentDescription(category!!.sCategory)
            objHolder.category!!.setText(category.sCategory)
            return view
        }

        /**
         * Looks up tvCategory on first access and caches it, so each recycled row searches its
         * layout only once.
         */
        private inner class ViewHolder(view: View) {
            private val vCategory: View = view
            private var tvCategory: TextView? = null
            val category: TextView?
                get() {
                    if (tvCategory == null) {
                        tvCategory = vCategory.findViewById<View>(R.id.tvCategory) as TextView
                    }
                    return tvCategory
                }
        }
    }


}
