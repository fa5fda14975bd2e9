/*
 * Shows a paged list of audits that match the search filters passed in the launching intent, and
 * opens the stats screen for a tapped audit. init reads the filters and requests page 1. getAudits
 * posts them with the current page number and parses the reply into TabAudits on the UI thread.
 * settingData either builds RecylerAdapter or appends to its list, then attaches the scroll
 * listener, whose onLoadMore raises iPageNo and calls getAudits again. Common.isVman decides which
 * row layout and fields RecylerAdapter uses. In the regular layout a row tap caches the row and
 * either fetches its detail through getAuditData or opens OverAllStatsActivity directly.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.melnetro.qbeta.app.EndlessScrollListener
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.TabAudits

import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

import org.json.JSONObject

/**
 * Search audits — paged list of audits matching the user’s search filters. Loads data in {@code getAudits}; populates
 * {@code rvAudits} via {@code RecylerAdapter}.
 */
class SearchAuditsActivity : BaseActivity() {

    // UI: Recycler host, flags, and adapter for the regular and Vman layouts.
    lateinit var rvAudits: RecyclerView
    /**
     * Set to true once a non-empty first page has been shown; after that, settingData no longer
     * checks for an empty page.
     */
    var isDataExist = false
    /**
     * Created only for page 1; later pages are appended to its data list, so this must be non-null
     * before any page after the first arrives.
     */
    var recylerAdapter: RecylerAdapter? = null

    // Paging state: infinite scroll via EndlessScrollListener; filters passed from the search screen.
    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Assigned in init and attached to rvAudits only in settingData, so scrolling cannot request
     * more pages until one page has been shown.
     */
    lateinit var endlessScrollListener: EndlessScrollListener
    /**
     * These four filters are copied from required intent extras and sent unchanged with every page
     * request.
     */
    private var sFromDate = ""
    private var sToDate = ""
    private var sVendor = ""
    private var sBrand = ""
    /**
     * Starts at 1, which tells settingData to build a new adapter; onLoadMore overwrites it before
     * each further request.
     */
    private var iPageNo: Int = 1

    // mode = selected display/search type passed from the search screen.
    private var sCheck = ""
    /**
     * Filled only when Check is "Inspection" (any letter case); otherwise the request sends it as
     * an empty string.
     */
    private var sAuditCode = ""
    /**
     * Filled only when Check is "Activity" (any letter case); otherwise it stays empty in the
     * request.
     */
    private var sAuditor = ""

    // Lifecycle — onCreate()
    override fun onCreate(savedInstanceState: Bundle?) {
        // Passes this screen's layout to BaseActivity, so the views that init looks up exist.
        super.onCreate(savedInstanceState, R.layout.activity_search_audits)

        // Must run after the layout is set, because it calls findViewById and starts the first
        // request.
        init()
    }

    private fun init() {
        rvAudits = findViewById(R.id.rvAudits)

        // The also block stores the Check extra in sCheck before the comparison, and the else
        // branch then reads sCheck. A missing Check extra makes `!!` throw.
        if (intent.getStringExtra("Check")!!.also { sCheck = it }.equals("Inspection", ignoreCase = true)) {
            sAuditCode = intent.getStringExtra("AuditCode")!!
        } else if (sCheck.equals("Activity", ignoreCase = true)) {
            sAuditor = intent.getStringExtra("Auditor")!!
        }
        // Brand, FromDate, ToDate and Vendor are all required, because each `!!` throws when its
        // extra is absent.
        sBrand = intent.getStringExtra("Brand")!!
        sFromDate = intent.getStringExtra("FromDate")!!
        sToDate = intent.getStringExtra("ToDate")!!
        sVendor = intent.getStringExtra("Vendor")!!

        // One manager serves both the RecyclerView and the scroll listener, so the listener
        // measures the same list that is displayed.
        linearLayoutManager = LinearLayoutManager(this)
        rvAudits.layoutManager = linearLayoutManager

        // The request is started before the listener is assigned. This still works because the
        // response handler is posted to the UI thread, and it can only run after init has returned
        // and endlessScrollListener exists.
        getAudits()
        // Loads the next page when the list is scrolled to its end
        endlessScrollListener = object : EndlessScrollListener(linearLayoutManager) {
            // Whatever page number the listener reports, the next request asks for the page after
            // it; for example, a reported page of 1 sets iPageNo to 2.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                iPageNo = page + 1
                getAudits()
            }
        }

    }

    /**
     * Shows a progress dialog, sends the filters with the current page, and hands a status-200
     * reply to settingData. The dialog is closed on every outcome.
     */
    private fun getAudits() {
        val progressBox = ProgressBox()
        try {
            // Showing the dialog is wrapped in try, so a failure to show it does not stop the
            // request.
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A new client is built for each call, with a 100-second connect timeout and a 300-second
        // read timeout.
        val client =
            OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS).build()

        // The arguments are positional: audit code, dates, vendor, brand and auditor, then the
        // page number as a string and three empty strings.
        val postData =
            APIParams.searchAuditsParams(
                sAuditCode,
                sFromDate,
                sToDate,
                sVendor,
                sBrand,
                sAuditor,
                iPageNo.toString(),
                "",
                "",
                ""
            )

        // The `!!` on enqueue below throws if API.POST returns null.
        val request = API.POST(applicationContext, "quonda/audits.php", postData)

        client.newCall(request!!).enqueue(object : Callback {
            // Runs on an OkHttp worker thread, so the dialog is closed through runOnUiThread.
            // Nothing is retried, and the list is left as it was.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBox.dialog.hide()
                    progressBox.dialog.dismiss()
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the worker thread before switching to the UI thread. A null
                // body makes `!!` throw there, outside the try blocks.
                val sResponse = response.body!!.string()
                runOnUiThread {
                    try {
                        val gson = Gson()
                        // Malformed JSON throws here and is caught by the outer catch, which skips
                        // the data but still closes the dialog.
                        val tabAudits = gson.fromJson(sResponse, TabAudits::class.java)

                        // Only status 200 updates the list. Any other status shows the server
                        // message, and a null message throws into the outer catch.
                        if (tabAudits.status != null && tabAudits.status == 200) {
                            try {
                                // Stores the reply's logout value in shared global state; a
                                // failure here does not stop the list from updating.
                                Common.LOGOUT = tabAudits.logout
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            Log.e("response", sResponse)

                            settingData(tabAudits)
                        } else {
                            Common.showToast(context, tabAudits.message!!)
                        }
                    } catch (e: java.lang.Exception) {
                        // Any parse error, null chain or error thrown by settingData ends up here,
                        // and the dismissal below still runs.
                        Log.e("Exception1", e.toString())
                        e.printStackTrace()
                    }
                    // Kept in its own try so the dialog is closed even when the code above failed.
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }


    // Shows the loaded audits, or the empty state when nothing has been loaded yet.
    private fun settingData(tabAudits: TabAudits) {
        // The empty state can only appear before any data has been shown. Once isDataExist is
        // true, an empty later page goes to the append branch and adds nothing.
        if (!isDataExist) {
            // Each `!!` in data.auditsData.auditList throws if the reply lacks that level;
            // getAudits catches it.
            if (tabAudits.data!!.auditsData!!.auditList!!.isEmpty()) {
                rvAudits.visibility = View.GONE
                findViewById<View>(R.id.tvNoAudits).visibility = View.VISIBLE
                return
            }
        }

        // Only the first page builds a new adapter around the response list. Later pages are
        // added to the list the adapter holds, and the notify call below shows them.
        if (iPageNo == 1) {
            // Marks that rows are on screen and swaps the empty-state text back for the list.
            isDataExist = true
             rvAudits.visibility = View.VISIBLE
            findViewById<View>(R.id.tvNoAudits).visibility = View.GONE
            // The adapter keeps this same list instance, so the addAll in the else branch changes
            // exactly what is displayed.
            recylerAdapter = RecylerAdapter(
                context, rvAudits,
                tabAudits.data!!.auditsData!!.auditList as ArrayList<Audits>
            )
            rvAudits.adapter = recylerAdapter
        } else {
            // Requires recylerAdapter to exist, which holds only if page 1 returned rows first.
            recylerAdapter!!.data.addAll(tabAudits.data!!.auditsData!!.auditList!!)
        }

        // Rebinds every visible row, so bind runs again for each of them and rewrites its cached
        // record.
        recylerAdapter!!.notifyDataSetChanged()
        // Paging is enabled only from here, after the first page is on screen.
        rvAudits.addOnScrollListener(endlessScrollListener)
    }


    // Recycler adapter — layout per role, bind rows, and route click to {@code getAuditData(...)} or OverAllStatsActivity.
    inner class RecylerAdapter(
        var context: Context,
        recyclerView: RecyclerView,
        var data: ArrayList<Audits>
    ) :
        RecyclerView.Adapter<RecylerAdapter.ViewHolder>() {

        /**
         * Used by onClick to look up a holder by position.
         */
        private val recyclerView: RecyclerView
        private val UNSELECTED: Int = -1
        /**
         * Fixed at -1, which never equals a valid adapter position, so every row binds as
         * unselected and collapsed.
         */
        private val selectedItem: Int = -1

        init {
            this.recyclerView = recyclerView
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View
            // The layout is chosen by Common.isVman when the holder is created. ViewHolder init
            // binds views from that same check, and the two must agree or the later `!!` uses
            // throw.
            if (!Common.isVman) {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_item, parent, false)
            } else {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.v_recycler_item, parent, false)
            }

            // Each holder gets the adapter's own list, so appended pages are visible to its click
            // handler and bind.
            return ViewHolder(view, data)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // bind reads the row through adapterPosition and not the position parameter.
            holder.bind()
        }

        override fun getItemCount(): Int {
            // The size grows as later pages are appended to data.
            return data.size
        }


        /**
         * Its fields are nullable because the isVman branch in init sets only the views that exist
         * in the chosen layout; the rest stay null.
         */
        inner class ViewHolder(itemView: View, var data: ArrayList<Audits>) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener,
            ExpandableLayout.OnExpansionUpdateListener {

            private var expandableLayout: ExpandableLayout? = null
            private var btnEdit: ImageView? = null
            private var btnStart: ImageView? = null
            private var btnChat: ImageView? = null
            var ivBrand: ImageView? = null
            var llBlink: LinearLayout? = null
            var llNoInformation: LinearLayout? = null
            var llProtoware: LinearLayout? = null
            private var tvVendor: TextView? = null
            private var tvCode: TextView? = null
            private var tvStage: TextView? = null
            private var tvProducts: TextView? = null
            private var tvTime: TextView? = null
            private var tvOrderSize: TextView? = null
            var rvProtoware: RecyclerView? = null
            var ivCircle: ImageView? = null
            private var rlRoot: RelativeLayout? = null
            private var tvDate: TextView? = null
            private var tvVendorUnit: TextView? = null
            private var tvScore: TextView? = null
            private var tvBrand: TextView? = null
            private var tvCategory: TextView? = null
            private var tvInspector: TextView? = null

            init {
                // The regular layout binds the expandable section and action buttons; bind later
                // uses them with `!!`.
                if (!Common.isVman) {
                    expandableLayout =
                        itemView.findViewById<View>(R.id.expandable_layout) as ExpandableLayout?
                    expandableLayout!!.interpolator = OvershootInterpolator()
                    expandableLayout!!.setOnExpansionUpdateListener(this)
                    btnEdit = itemView.findViewById<View>(R.id.btnEdit) as ImageView?
                    btnStart = itemView.findViewById<View>(R.id.btnStart) as ImageView?
                    btnChat = itemView.findViewById<View>(R.id.btnChat) as ImageView?
                    ivBrand = itemView.findViewById<View>(R.id.ivBrand) as ImageView?
                    llBlink = itemView.findViewById<View>(R.id.llBlink) as LinearLayout?
                    llNoInformation =
                        itemView.findViewById<View>(R.id.llNoInformation) as LinearLayout?
                    llProtoware = itemView.findViewById<View>(R.id.llProtoware) as LinearLayout?
                    tvVendor = itemView.findViewById<View>(R.id.tvVendor) as TextView?
                    tvCode = itemView.findViewById<View>(R.id.tvCode) as TextView?
                    tvStage = itemView.findViewById<View>(R.id.tvStage) as TextView?
                    tvProducts = itemView.findViewById<View>(R.id.tvProducts) as TextView?
                    tvTime = itemView.findViewById<View>(R.id.tvTime) as TextView?
                    tvOrderSize = itemView.findViewById<View>(R.id.tvOrderSize) as TextView?
                    rvProtoware = itemView.findViewById<View>(R.id.rvProtoware) as RecyclerView?
                    ivCircle = itemView.findViewById<View>(R.id.ivCircle) as ImageView?
                    rlRoot = itemView.findViewById<View>(R.id.rlRoot) as RelativeLayout?
                    tvDate = itemView.findViewById<View>(R.id.tvDate) as TextView?
                } else {
                    // The Vman layout binds a different set of views: the vendor unit, score,
                    // brand, category and inspector fields. Of these, only rlRoot gets an extra
                    // click listener, which leads to onClick.
                    ivBrand = itemView.findViewById<View>(R.id.ivBrand) as ImageView?
                    llBlink = itemView.findViewById<View>(R.id.llBlink) as LinearLayout?
                    tvVendor = itemView.findViewById<View>(R.id.tvVendor) as TextView?
                    tvVendorUnit = itemView.findViewById<View>(R.id.tvVendorUnit) as TextView?
                    tvScore = itemView.findViewById<View>(R.id.tvScore) as TextView?
                    tvBrand = itemView.findViewById<View>(R.id.tvBrand) as TextView?
                    tvCategory = itemView.findViewById<View>(R.id.tvCategory) as TextView?
                    tvInspector = itemView.findViewById<View>(R.id.tvInspector) as TextView?
                    tvTime = itemView.findViewById<View>(R.id.tvTime) as TextView?
                    ivCircle = itemView.findViewById<View>(R.id.ivCircle) as ImageView?
                    rlRoot = itemView.findViewById<View>(R.id.rlRoot) as RelativeLayout?
                    rlRoot!!.setOnClickListener(this)
                }

                // Captured so the click handler below can read this activity's string resources.
                val activity: SearchAuditsActivity = this@SearchAuditsActivity

                // The whole row is clickable in both layouts; the branch below decides what a tap
                // does.
                itemView.setOnClickListener(View.OnClickListener {
                    // In Vman mode, a tap while offline shows a no-connection toast and returns.
                    if (Common.isVman) {
                        if (!Common.isNetworkAvailable(context)) {
                            Common.showToast(
                                this@RecylerAdapter.context,
                                this@RecylerAdapter.context.getString(R.string.noInternetConnection)
                            )

                            return@OnClickListener
                        }
                        val position: Int = adapterPosition
                    } else {
                        // Regular mode first stores the tapped row, serialized with Gson, under
                        // its audit code.
                        Common.saveAuditData(
                            context, data[adapterPosition].auditCode!!,
                            Gson().toJson(data[adapterPosition])
                        )

                        // An empty cached detail for this audit code means its detail has not been
                        // fetched, so it is requested over the network; otherwise the stats screen
                        // opens at once.
                        if (Common.getAuditDataSch(context, data[adapterPosition].auditCode!!)
                                .equals("", ignoreCase = true)
                        ) {
                            if (!Common.isNetworkAvailable(context)) {
                                // Without network the fetch is skipped and a toast is shown.
                                Common.showToast(context, activity.getString(R.string.connected))
                                return@OnClickListener
                            }
                            // Passes the brand logo so getAuditData can forward it to the stats
                            // screen; a null brand or logo makes `!!` throw.
                            getAuditData(
                                data[adapterPosition].auditCode!!,
                                data[adapterPosition].brand!!.logo!!
                            )
                        } else {
                            // Uses the same extras that getAuditData puts on its intent: Logo,
                            // AuditCode and Type set to false.
                            val intent = Intent(context, OverAllStatsActivity::class.java)
                            intent.putExtra("Logo", data[adapterPosition].brand!!.logo!!)
                            intent.putExtra("AuditCode", data[adapterPosition].auditCode!!)
                            intent.putExtra("Type", false)
                            context.startActivity(intent)
                        }
                    }
                })
            }


            /**
             * First rebuilds and saves the merged audit record for this row, then fills the text
             * views for the active layout, then loads the logo and sets the status colors.
             */
            fun bind() {
                val position: Int = adapterPosition

                try {
                    // If no detail is cached for this audit, the JSON parse fails and the catch
                    // skips the merge, leaving the saved record as the click handler wrote it.
                    val jo1 =
                        JSONObject(Common.getAuditDataSch(context, data[adapterPosition].auditCode!!))
                    val joData = jo1.getJSONObject("data")
                    val jo = joData.getJSONObject("auditData")
                    jo.put("auditCode", data[adapterPosition].auditCode)
                    // Reads the key made of the audit code followed by "auditData" from the Info
                    // preferences; for example, code A1 reads "A1auditData".
                    val spSch =
                        context.getSharedPreferences("Info", Context.MODE_PRIVATE)
                    val sAudit = spSch.getString(
                        data[adapterPosition].auditCode + "auditData",
                        ""
                    )
                    // Nested objects are copied from that stored record. Any missing key throws
                    // before the save, so a record is saved either fully merged or not at all.
                    val joAudit: JSONObject = JSONObject(sAudit!!)
                    jo.put("auditor", joAudit.getJSONObject("auditor"))
                    jo.put("reportId", data[adapterPosition].reportId)
                    jo.put("auditStage", joAudit.getJSONObject("auditStage"))
                    jo.put("brand", joAudit.getJSONObject("brand"))
                    jo.put("vendor", joAudit.getJSONObject("vendor"))
                    jo.put("po", joAudit.getJSONObject("po"))
                    jo.put("style", joAudit.getJSONObject("style"))
                    jo.put("styleComments", joAudit.getJSONArray("styleComments"))
                    jo.put("orderQty", data[adapterPosition].orderQty)
                    jo.put("sampleSize", data[adapterPosition].sampleSize)
                    jo.put("completed", data[adapterPosition].completed)
                    jo.put("auditResult", data[adapterPosition].auditResult)
                    jo.put("commentsFeature", data[adapterPosition].commentsFeature)
                    // Overwrites the record that the click handler saved with the merged version.
                    Common.saveAuditData(context, data[adapterPosition].auditCode!!, jo.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (!Common.isVman) {
                    // Converts the server date from year-month-day form into day, abbreviated
                    // month and year. Both formats use the device locale for month names.
                    val sdf: DateFormat = SimpleDateFormat("yyyy-MM-dd")
                    val sdf1: DateFormat = SimpleDateFormat("dd MMM yyyy")
                    var sDate = ""
                    try {
                        // If the date is missing or unparsable, sDate stays empty and the row
                        // shows a blank date.
                        sDate = sdf1.format(sdf.parse(data[position].auditDate!!.date))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    var sTime = ""
                    val sdf_t: DateFormat = SimpleDateFormat("HH:mm:ss")
                    val sdf_t_to: DateFormat = SimpleDateFormat("hh:mm a")
                    try {
                        // For example, a start time of "14:30:00" is shown as "02:30 PM", with the
                        // AM/PM text taken from the device locale.
                        sTime =
                            sdf_t_to.format(sdf_t.parse(data[position].auditDate!!.startTime))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (btnChat != null) btnChat!!.visibility = View.GONE
                    // Always false because selectedItem is -1, so every row is drawn unselected
                    // and its expandable section closed.
                    val isSelected = position == selectedItem
                    rlRoot!!.isSelected = isSelected
                    expandableLayout!!.setExpanded(isSelected, false)

                    tvVendor!!.text = data[position].vendor!!.name
                    // Shows the sample size after the localized label; a null sampleSize prints as
                    // the text "null".
                    tvProducts!!.text = getString(R.string.sampleSize) + ": " + data[position].sampleSize
                    tvStage!!.text = data[position].auditStage!!.name
                    tvOrderSize!!.text = data[position].orderQty.toString()
                    btnEdit!!.visibility = View.GONE
                    btnStart!!.visibility = View.GONE
                    tvCode!!.text = data[position].auditCode
                    tvTime!!.text = sTime
                    tvDate!!.text = sDate
                }

                else {
                    // The time view here shows the date followed by the audit code in brackets;
                    // for example, date D and code A1 give "D  (A1)".
                    tvInspector!!.text =
                        "Inspector: " + data[position].auditor!!.name
                    tvTime!!.text =
                        data[position].auditDate!!.date + "  (" + data[position].auditCode + ")"
                    tvVendor!!.text = data[position].vendor!!.name
                    tvBrand!!.text = data[position].brand!!.name
                }

                // Converts 70, 3 and 1 dp to pixels for the current screen and truncates each
                // value; at density 2.0 they become 140, 6 and 2.
                val radisu = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    70f,
                    getResources().getDisplayMetrics()
                ).toInt()

                val radisu2 = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    3f,
                    getResources().getDisplayMetrics()
                ).toInt()

                val radisu1 = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    1f,
                    getResources().getDisplayMetrics()
                ).toInt()

                // Loads the brand logo with a rounded-corner transformation and the given colour;
                // each call starts a new Glide load into ivBrand.
                Glide.with(context).load(data[position].brand!!.logo)
                    .apply(
                        RequestOptions.bitmapTransform(
                            RoundedCornersTransformation(
                                this@SearchAuditsActivity,
                                radisu,
                                radisu1,
                                "#20232e",
                                radisu2
                            )
                        )
                    ).into(ivBrand!!)

                // Each status case adds a single frame with duration 0 and uses it as the row's
                // background.
                val frameAnimation = AnimationDrawable()

                // An empty result uses the pending drawables, "O" and "H" share the hold
                // drawables, "F" uses fail and "P" uses pass. Any other value sets nothing, so a
                // recycled row keeps the colours from its previous binding.
                when (data[position].auditResult) {
                    "" -> {
                        frameAnimation.addFrame(
                            context.resources.getDrawable(R.drawable.blink_pending),
                            0
                        )
                        llBlink!!.setBackground(frameAnimation)

                        ivCircle!!.background =
                            context.resources.getDrawable(R.drawable.circle_grey)
                    }
                    "O", "H" -> {
                        frameAnimation.addFrame(
                            context.resources.getDrawable(R.drawable.blink_hold),
                            0
                        )
                        llBlink!!.setBackground(frameAnimation)

                        ivCircle!!.background =
                            context.resources.getDrawable(R.drawable.circle_pending)
                    }
                    "F" -> {
                        frameAnimation.addFrame(
                            context.resources.getDrawable(R.drawable.blink_fail),
                            0
                        )
                        llBlink!!.setBackground(frameAnimation)
                        ivCircle!!.background = context.resources.getDrawable(R.drawable.circle_fail)
                    }

                    "P" -> {
                        frameAnimation.addFrame(
                            context.resources.getDrawable(R.drawable.blink_pass),
                            0
                        )
                        llBlink!!.setBackground(frameAnimation)
                        ivCircle!!.background =
                            context.resources.getDrawable(R.drawable.circle_green)
                    }
                }
            }

            /**
             * Reached from rlRoot, which has a listener only in the Vman layout. When offline it
             * shows a no-connection toast and returns.
             */
            override fun onClick(v: View) {
                val holder =
                    recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?

                if (v.id == R.id.rlRoot) {
                    if (Common.isVman) {
                        if (!Common.isNetworkAvailable(context)) {
                            Toast.makeText(
                                context,
                                getString(R.string.noInternetConnection),
                                Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        val position: Int = adapterPosition
                    }
                }
            }


            /**
             * Expansion progress is reported here, but nothing is done with it.
             */
            override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            }
        }
    }


    // Network/API: fetches the audit's data, caches it and opens OverAllStatsActivity.
    private fun getAuditData(auditCode: String, logo: String) {
        // Fetches one audit's detail, caches it when the reply succeeds, refreshes the list so
        // bind can merge it, and then opens OverAllStatsActivity after one second.
        val pd = ProgressBox()
        pd.show(context)

        val client =
            OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS).build()

        // The request body is built from the audit code alone.
        val emailParams = APIParams.getEmailParams(auditCode)

        val request = API.POST(context, "quonda/audit-data.php", emailParams)

        client.newCall(request!!).enqueue(object : Callback {
            // On failure the dialog is closed and the error logged; the stats screen is not
            // opened.
            override fun onFailure(call: Call, e: IOException) {
                try {
                    pd.dialog.dismiss()
                    pd.dialog.hide()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read and logged on the worker thread; a null body makes `!!` throw
                // there.
                val sResponse = response.body!!.string()
                Log.e("response", sResponse)
                runOnUiThread {
                    try {
                        // A successful response is stored before the list is refreshed, so when
                        // the rebound rows call bind, they find the data and build the merged
                        // record.
                        if (response.isSuccessful) {
                            Common.saveAuditDataSch(context, auditCode, sResponse)
                        }
                        if (recylerAdapter != null) {
                            // Rebinding makes each visible row rerun bind, which now finds the
                            // cached detail and saves the merged record.
                            recylerAdapter?.notifyDataSetChanged()
                        }

                        try {
                            // The logout value is read in its own try, so a reply that is not JSON
                            // does not stop the screen from opening.
                            val jo = JSONObject(sResponse)
                            if (jo.has("logout")) {
                                val logout = jo.getString("logout")
                                Common.LOGOUT = logout
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Created inside runOnUiThread, so it posts to the main thread. After 1000
                        // ms it closes the dialog and opens the stats screen, whether or not the
                        // reply was successful.
                        Handler().postDelayed({
                            try {
                                pd.dialog.dismiss()
                                pd.dialog.hide()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            val i = Intent(context, OverAllStatsActivity::class.java)
                            i.putExtra("Logo", logo)
                            i.putExtra("AuditCode", auditCode)
                            i.putExtra("Type", false)
                            context.startActivity(i)
                        }, 1000)


                    } catch (e: java.lang.Exception) {
                        // Catches errors from the caching and refresh steps; if one occurs, the
                        // delayed open is never scheduled.
                        Log.e("Exception --5", e.toString())
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
