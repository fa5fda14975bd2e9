package com.melnetro.qbeta

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.melnetro.qbeta.app.EndlessScrollListener
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.infinitecycleviewpager.HorizontalInfiniteCycleViewPager
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.StyleComments
import com.melnetro.qbeta.models.TabAudits
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class TodaysAuditsFragment : Fragment() {
    var progressBox = ProgressBox()
    var audits = Audits()
    var data: ArrayList<Audits> = ArrayList()

    var recyclerView: RecyclerView? = null
    var horizontalInfiniteCycleViewPagerTodays: HorizontalInfiniteCycleViewPager? = null
    var horizontalPagerAdapter: HorizontalPagerAdapter? = null
    var viewPager: ViewPager? = null
    var flCalendar: FrameLayout? = null
    var flStats: FrameLayout? = null
    var appBarLayout: AppBarLayout? = null
    var linearLayoutManager: LinearLayoutManager? = null
    var endlessScrollListener: EndlessScrollListener? = null
    var tvNoAudits: TextView? = null
    var pbLoading = ProgressBox()
    private var iPageNo = 1
    var aStyleComments: List<StyleComments>? = null
    var todayAudits: TodayAudits? = null
    var protoware: RvProtoware? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.todays_audits_fragment, container, false)
        init(view)
        getAudits_2()
        return view
    }

    private fun init(view: View) {
        horizontalInfiniteCycleViewPagerTodays = requireActivity().findViewById(R.id.hicvp)
        recyclerView = view.findViewById(R.id.rvTodaysAudits)
        tvNoAudits = view.findViewById(R.id.tvNoAudits)
        viewPager = requireActivity().findViewById(R.id.viewpager)
        tabLayout = requireActivity().findViewById(R.id.tabs)
        flStats = requireActivity().findViewById(R.id.flStats)
        flCalendar = requireActivity().findViewById(R.id.flCalendar)
        appBarLayout = requireActivity().findViewById(R.id.appbar)

        linearLayoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = linearLayoutManager

        // Scrolling near the end asks for the next page, but only when online, so scrolling
        // offline does not move the page counter.
        endlessScrollListener = object : EndlessScrollListener(linearLayoutManager!!) {
            override fun onLoadMore(
                page: Int,
                totalItemsCount: Int,
                view: RecyclerView
            ) {
                val b: Boolean = Common.isNetworkAvailable(requireActivity())
                if (b) {
                    // The listener's page number is one behind the request numbering, which starts
                    // at 1.
                    iPageNo = page + 1
                    getAudits_2()
                }
            }
        }
    }

    var tabLayout: TabLayout? = null
    /**
     * Loads one page of today's audits (page number from iPageNo) and fills the list; page 1 also
     * rebuilds the horizontal pager. With no network it reads the last saved response instead of
     * calling the server.
     */
    private fun getAudits_2() {
        // The date is built as year-month-day with zero padding. Calendar.MONTH counts from zero,
        // so January is 0 and gets +1; for example 5 March becomes "2024-03-05" style output with
        // month 03 and day 05.
        val c = Calendar.getInstance()
        val todate = c.get(Calendar.YEAR).toString() + "-" +
                String.format("%02d", c.get(Calendar.MONTH) + 1) + "-" +
                String.format("%02d", c.get(Calendar.DAY_OF_MONTH))

        // Only a fresh first page clears the shared today list, so later pages add to it instead
        // of replacing it.
        if (iPageNo == 1) Common.getAlAuditDataToday().clear()
        try {
            // Showing the dialog can throw if the activity is going away; the load still goes
            // ahead without it.
            progressBox.show(requireActivity())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (!Common.isNetworkAvailable(requireActivity())) {
            // Offline: fall back to the last saved response for the current app variant
            try {
                // The variant flags are checked in turn and each later match overwrites the file
                // name, so if several flags were set, Protoware would win over Vman, and Vman over
                // Qmip.
                var response = Common.readDirFile(requireActivity(), "today-audits.txt")
                if (Common.isQmip) {
                    response = Common.readDirFile(requireActivity(), "today-audits-qmip.txt")
                }
                if (Common.isVman) {
                    response = Common.readDirFile(requireActivity(), "today-audits-v.txt")
                }
                if (Common.isProtoware) {
                    response = Common.readDirFile(requireActivity(), "today-audits-p.txt")
                }
                val tabAudits = Gson().fromJson(response, TabAudits::class.java)
                // A missing status is treated the same as any status other than 200: nothing is
                // shown from the saved data.
                if (tabAudits.status == null || tabAudits.status != 200) {
                    Common.showToast(requireActivity(), getString(R.string.connected))
                } else {
                    settingData(tabAudits)
                    settingHorizontalAdapter(tabAudits)
                }
            } catch (e: Exception) {
                Log.e("Exception --Off", e.toString())
                e.printStackTrace()
            }
            try {
                progressBox.dialog.hide()
                progressBox.dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The offline path ends here and never reaches the network request below.
            return
        }
        // Long timeouts: 100 seconds to connect and 300 seconds to read.
        val client = OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()
        val request = API.POST(
            requireContext(),
            if (Common.isVman) "vman/audits.php" else if (Common.isProtoware) "protoware/audits.php" else "quonda/audits.php",
            APIParams.auditsParams(todate, "N", iPageNo.toString() + "")
        )
        // The callback runs off the main thread; every view or dialog change below is posted with
        // runOnUiThread, and skipped if the fragment is no longer attached.
        client.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (activity != null) {
                    activity?.runOnUiThread {
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, before the activity check, because it can only be
                // consumed once and must not be read on the main thread.
                val sResponse = response.body?.string()
                if (activity != null) {
                    activity?.runOnUiThread {
                        try {
                            // A null body throws here and lands in the catch below, which still
                            // hides the dialog.
                            Log.e("response", sResponse!!)
                            val tabAudits: TabAudits =
                                Gson().fromJson(sResponse, TabAudits::class.java)
                            if (tabAudits.status == null || tabAudits.status != 200) {
                                Common.showToast(requireActivity(), tabAudits.message!!)
                            } else {
                                // The raw response is stored before it is shown, so an offline
                                // load later can use it.
                                savingData(sResponse)
                                settingData(tabAudits)
                                try {
                                    // The logout flag is applied in its own try so a failure there
                                    // does not stop the notification routing or the pager update.
                                    Common.setLOGOUT(tabAudits.logout)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                // Opened from a notification: route to the screen for its action
                                if (!Common.isChatOpen) {
                                    if (requireActivity().intent.hasExtra("AuditCode")) {
                                        Common.isChatOpen = true
                                        val notificationAction: String? = requireActivity()
                                            .intent
                                            .getStringExtra("Action")
                                        // equals on a nullable String is safe here: a missing
                                        // Action gives false for every branch, and nothing is
                                        // opened.
                                        if (notificationAction.equals(
                                                "AuditSync",
                                                ignoreCase = true
                                            )
                                        ) {
                                            val i = Intent(
                                                activity,
                                                OverAllStatsActivity::class.java
                                            )
                                            i.putExtra("Type", false)
                                            i.putExtra(
                                                "AuditCode",
                                                requireActivity()
                                                    .intent
                                                    ?.getStringExtra("AuditCode")!!
                                            )
                                            startActivity(i)
                                        } else if (notificationAction.equals(
                                                "Comment",
                                                ignoreCase = true
                                            )
                                        ) {
                                            val i =
                                                Intent(context, ChatActivity::class.java)
                                            i.putExtra("Type", false)
                                            i.putExtra(
                                                "AuditCode",
                                                requireActivity()
                                                    .intent
                                                    ?.getStringExtra("AuditCode")!!
                                            )
                                            startActivity(i)
                                        } else if (notificationAction.equals(
                                                "AuditReSchedule",
                                                ignoreCase = true
                                            ) || notificationAction.equals(
                                                "AuditSchedule",
                                                ignoreCase = true
                                            )
                                        ) {
                                            getAuditData(
                                                requireActivity().intent.getStringExtra(
                                                    "AuditCode"
                                                )!!, true
                                            )
                                        }
                                    }
                                }
                                // The horizontal pager is built only from the first page; later
                                // pages only add to the list.
                                if (iPageNo == 1) {
                                    settingHorizontalAdapter(tabAudits)
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("Exception1", e.toString())
                            e.printStackTrace()
                        }
                        // The dialog is hidden after both success and error, since the catch above
                        // swallows all exceptions.
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * Closes the loading dialog if the user leaves while a request is still running. Otherwise the
     * dialog could stay attached to a stopped activity.
     */
    override fun onStop() {
        super.onStop()
        try {
            progressBox.dialog.hide()
            progressBox.dialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
