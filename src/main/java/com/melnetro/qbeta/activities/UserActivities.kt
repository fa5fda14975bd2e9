/*
 * Shows the signed-in user's activities as a paged, expandable list. Rows can be expanded, opened
 * for editing in CreateUserActivity, or deleted after a confirmation dialog. Pages are fetched by
 * POST to user-activities.php. onResume starts at page 1, and the scroll listener asks for each
 * later page. Every response is parsed as TabAudits on the UI thread and handed to setData, which
 * either builds a fresh adapter or appends to the existing one, depending on pageNo. A successful
 * delete resets pageNo and the scroll listener, then reloads from page 1, so the shared
 * progressBox and pageNo are reused across all requests.
 */
package com.melnetro.qbeta.activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.melnetro.qbeta.API
import com.melnetro.qbeta.APIParams
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.EndlessScrollListener
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.TabAudits

import java.io.IOException
import java.util.ArrayList
import java.util.Objects
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Activity that owns the list, its paging state and the delete flow; the nested adapter calls back
 * into it through dialog() and startActivity.
 */
class UserActivities : BaseActivity() {

    var rvActivities: RecyclerView? = null
    var userListing: UserListing? = null
    var progressBox = ProgressBox()
    /**
     * Page number sent to the server, kept as a string. setData compares its value when a response
     * arrives with "1" to choose between replacing and appending the rows.
     */
    var pageNo: String = "1"

    /**
     * Kept as a field so that onResume and a successful delete can reset its paging state before
     * reloading page 1.
     */
    var endlessScrollListener: EndlessScrollListener? = null
    private val LOCK_NAME = UserActivities::class.java.name + ".Lock"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_user_activities)
        init()
    }

    /**
     * Fetches the page named by pageNo and hands a status-200 result to setData; the progress box
     * stays up until the request fails or its response is handled.
     */
    internal fun getActivities() {
        try {
            // Avoids stacking a second box when one is already up, e.g. during a reload after a
            // delete. If reading the dialog's state throws, the box is shown anyway.
            if (!progressBox.dialog.isShowing)
                progressBox.show(this@UserActivities)
        } catch (e: Exception) {
            progressBox.show(this@UserActivities)
        }

        // A new client is built for each call, with a 100-second connect timeout and a 300-second
        // read timeout.
        val httpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        val values = APIParams.activitiesParams(pageNo)

        val request = API.POST(context, "user-activities.php", values)
        // enqueue runs the call off the main thread, and OkHttp delivers both callbacks on a
        // background thread, so every view and dialog change below is wrapped in runOnUiThread.
        httpClient.newCall(request!!).enqueue(object : Callback {
            // On a network failure only the progress box is closed; the rows already shown and
            // pageNo are left as they were.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, on the background thread, because string() does blocking
                // I/O; only the resulting text is passed to the UI thread.
                val sResponse = response.body!!.string()
                runOnUiThread {
                    try {
                        Log.e("response", sResponse)
                        val tabLocations = Gson().fromJson(sResponse, TabAudits::class.java)
                        // Status 200 stores the logout flag in Common.LOGOUT and fills the list.
                        // Any other status shows the server's message as a toast and leaves the
                        // list unchanged.
                        when (tabLocations.status) {
                            200 -> {
                                try {
                                    Common.LOGOUT = tabLocations.logout
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                }
                                setData(tabLocations)
                            }
                            else -> Common.showToast(context, tabLocations.message!!)
                        }
                    } catch (e: Exception) {
                        // Parsing or binding errors are only logged; the block after this still
                        // closes the progress box in every case.
                        Log.e("Exception1", e.toString())
                        e.printStackTrace()
                    }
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

    /**
     * Fills the list from one page of results. On page 1 an empty result shows tvNoAudits and
     * hides the list.
     */
    private fun setData(tabAudits: TabAudits) {
        // A later page is added below the rows already listed.
        if (pageNo != "1" && userListing != null) {
            // For example, with pageNo "3" and an adapter present, page 3's rows are added to the
            // same list object the adapter reads, and the adapter is redrawn.
            userListing!!.data.addAll(tabAudits.data!!.activitiesData!!)
            userListing!!.notifyDataSetChanged()
            return
        }
        if (tabAudits.data!!.activitiesData!!.isEmpty()) {
            findViewById<View>(R.id.tvNoAudits).visibility = View.VISIBLE
            if (rvActivities != null)
                rvActivities!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.tvNoAudits).visibility = View.GONE
            if (rvActivities != null)
                rvActivities!!.visibility = View.VISIBLE
            // A first page replaces the adapter with a new one over its list, and the
            // expanded-row selection starts again at -1.
            userListing = UserListing(context, rvActivities!!, tabAudits.data!!.activitiesData as ArrayList<Audits>)
            rvActivities!!.adapter = userListing
            if (userListing != null)
                userListing!!.notifyDataSetChanged()
        }
    }

    /**
     * Asks the user to confirm a delete. Yes starts deleteActivity with the given code and closes
     * the dialog; No only closes it.
     */
    fun dialog(code: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        Objects.requireNonNull(dialog.window)!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        (dialog.findViewById<View>(R.id.tvText) as TextView).text = getString(R.string.deleteActivity)
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            deleteActivity(code)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Posts the activity code to delete-activity.php using the same client settings and thread
     * handling as getActivities. The reply is parsed as TabAudits only for its status, logout flag
     * and message.
     */
    private fun deleteActivity(code: String) {
        // Shown without the isShowing check; getActivities sees it as already showing and does not
        // open another.
        progressBox.show(this)

        val httpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        val values = APIParams.deleteActivityParam(code)

        val request = API.POST(context, "delete-activity.php", values)
        httpClient.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {

                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()
                runOnUiThread {
                    try {
                        Log.e("response", sResponse)
                        val tabLocations = Gson().fromJson(sResponse, TabAudits::class.java)
                        when (tabLocations.status) {
                            200 -> {
                                try {
                                    Common.LOGOUT = tabLocations.logout
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                }

                                // After a delete the list is fetched again from its first
                                // page. getActivities() shows the progress box again if needed
                                // and closes it when that request finishes, so this callback does
                                // not close it itself.
                                Common.showToast(context, getString(R.string.activityDeleted))
                                pageNo = "1"
                                endlessScrollListener?.resetState()
                                getActivities()
                            }
                            else -> {
                                // On a non-200 status no reload follows, so the box is closed here
                                // before the toast.
                                progressBox.dialog.dismiss()
                                Common.showToast(context, tabLocations.message!!)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("Exception1", e.toString())
                        e.printStackTrace()
                        // A parsing failure also means no reload, so the box has to be closed
                        // here.
                        progressBox.dialog.dismiss()
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The list is reloaded from its first page every time the screen resumes, so changes
        // saved in CreateUserActivity appear on return.
        pageNo = "1"
        endlessScrollListener?.resetState()
        getActivities()
    }

    /**
     * The same layout manager serves the RecyclerView and the scroll listener, so the listener can
     * track the visible positions. eventCall wires the button that opens CreateUserActivity.
     */
    private fun init() {
        val layoutManager = LinearLayoutManager(this)

        rvActivities = findViewById(R.id.rvActivities)
        rvActivities!!.layoutManager = layoutManager

        eventCall()

        endlessScrollListener = object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // EndlessScrollListener passes the page it has reached, and the request sends the
                // next one, e.g. page 1 gives pageNo "2".
                pageNo = (page + 1).toString()
                getActivities()
            }
        }
        rvActivities!!.addOnScrollListener(endlessScrollListener!!)
    }

    private fun eventCall() {
        findViewById<View>(R.id.btnUserActivity).setOnClickListener {
            startActivity(Intent(context, CreateUserActivity::class.java))
        }
    }

    /**
     * Adapter over the list that setData appends to. It keeps at most one expanded row, recorded
     * by its adapter position.
     */
    inner class UserListing(var context: Context, private val recyclerView: RecyclerView, var data: ArrayList<Audits>) :
        RecyclerView.Adapter<UserListing.ViewHolder>() {

        private val UNSELECTED = -1
        /**
         * Adapter position of the expanded row, or -1 when none is expanded. Because setData
         * builds a new adapter for page 1, each reload starts at -1.
         */
        private var selectedItem = UNSELECTED

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.rv_user_activities_listing,
                parent, false
            )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind()
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * Row holder for the list. Clicks on the row, Edit and Delete all go through onClick,
         * which switches on the view id.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
            ExpandableLayout.OnExpansionUpdateListener, View.OnLongClickListener {

            private var rlRoot: RelativeLayout? = null
            private var expandableLayout: ExpandableLayout? = null
            private var tvDate: TextView? = null
            private var tvStartTime: TextView? = null
            private var tvEndTime: TextView? = null
            private var tvLocation: TextView? = null
            private var tvDetails: TextView? = null
            private var ivBrand: ImageView? = null
            private var btnEdit: Button? = null
            private var btnDelete: Button? = null
            var llBlink: LinearLayout? = null


            /**
             * Views are looked up once per holder. The row root, Edit and Delete all use this
             * holder as their click listener.
             */
            init {
                expandableLayout = this.itemView.findViewById(R.id.expandable_layout)
                expandableLayout!!.interpolator = OvershootInterpolator()
                expandableLayout!!.setOnExpansionUpdateListener(this)
                rlRoot = this.itemView.findViewById(R.id.rlRoot)
                rlRoot!!.setOnClickListener(this)
                tvDate = this.itemView.findViewById(R.id.tvDate)
                tvEndTime = this.itemView.findViewById(R.id.tvEndTime)
                tvStartTime = this.itemView.findViewById(R.id.tvStartTime)
                tvLocation = this.itemView.findViewById(R.id.tvLocation)
                tvDetails = this.itemView.findViewById(R.id.tvDetails)
                ivBrand = this.itemView.findViewById(R.id.ivBrand)
                btnDelete = this.itemView.findViewById(R.id.btnDelete)
                btnEdit = this.itemView.findViewById(R.id.btnEdit)

                btnEdit?.setOnClickListener(this)
                btnDelete?.setOnClickListener(this)
            }

            /**
             * A recycled holder is expanded only if its position is selectedItem. The change is
             * made without animation, so a reused view never keeps another row's expanded state.
             */
            fun bind() {
                val position = adapterPosition
                val hasSelection = selectedItem == position
                rlRoot!!.isSelected = hasSelection
                expandableLayout!!.setExpanded(hasSelection, false)

                // Shown as fromDate followed by the activity code in parentheses.
                tvDate!!.text = data[position].fromDate + " (" + data[position].activityCode + ")"

                tvEndTime?.text = getString(R.string.endTime) + ": " + data[position].endTime
                tvStartTime?.text = getString(R.string.startTime) + ": " + data[position].startTime
                tvLocation?.text = getString(R.string.location) + ": " + data[position].location?.name
                tvDetails?.text = getString(R.string.details) + ": " + data[position].details

                // Loads the row's logo into ivBrand through Common.setPicture.
                Common.setPicture(context, data[adapterPosition].logo!!, ivBrand!!, false)
            }

            override fun onClick(p0: View?) {
                // Looks up the holder of the expanded row, which is null when that row is
                // off-screen; in that case its collapsed state comes from bind() once it scrolls
                // back.
                val holder = recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?

                when (p0!!.id) {

                    R.id.rlRoot -> {
                        // Collapse the currently expanded row, if it is visible
                        if (holder != null) {
                            holder.rlRoot!!.isSelected = false
                            holder.expandableLayout!!.collapse()
                        }

                        // Tapping the expanded row again only collapses it and sets -1. For
                        // example, with selectedItem 2, tapping row 2 gives -1, while tapping row
                        // 5 collapses row 2, expands row 5 and sets selectedItem to 5.
                        val position = adapterPosition
                        if (position == selectedItem) {
                            selectedItem = UNSELECTED
                            return
                        }
                        rlRoot!!.isSelected = true
                        expandableLayout!!.expand()
                        selectedItem = position
                    }

                    R.id.btnEdit -> {
                        // Sends the row's values to CreateUserActivity as string extras. LocId is
                        // converted with toString, so a row without a location sends the text
                        // "null".
                        val position = adapterPosition
                        val intent = Intent(context, CreateUserActivity::class.java)
                        intent.putExtra("LocName", data[position].location?.name)
                        intent.putExtra("LocId", data[position].location?.id.toString())
                        intent.putExtra("EndTime", data[position].endTime)
                        intent.putExtra("StartTime", data[position].startTime)
                        intent.putExtra("Details", data[position].details)
                        intent.putExtra("Date", data[position].fromDate)
                        intent.putExtra("Code", data[position].activityCode)
                        startActivity(intent)
                    }

                    R.id.btnDelete -> {
                        // Opens the activity-level confirmation dialog for this row's code; any
                        // later reload comes from deleteActivity.
                        val position = adapterPosition
                        dialog(data[position].activityCode!!)
                    }
                }
            }

            override fun onLongClick(v: View?): Boolean {
                return true
            }

            override fun onExpansionUpdate(expansionFraction: Float, state: Int) {

            }
        }
    }
}
