/*
 * Shows today's audits as a paged list and keeps the host activity's summary carousel and its
 * calendar, tab and stats panes in step with it. getAudits_2 posts a dated, paged request to an
 * endpoint chosen by the app-variant flags in Common. When the device is offline it replays the
 * last first-page response saved by savingData instead. settingData appends each page to the
 * shared data list, which the TodayAudits adapter also holds, and caches every audit's JSON in
 * shared preferences. On the first page, settingHorizontalAdapter adds a summary entry to
 * Common.alAuditDataToday and wires up the carousel. Each row decides its buttons from the audit's
 * local files, the server result and the user's permissions. Taps and long presses on a row lead
 * to starting, resuming, editing, reporting on, deleting, exporting, resetting or emailing an
 * audit, or to a popup that lists its style comments.
 */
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
import com.melnetro.qbeta.vsn.HorizontalPagerAdapterVSN
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import android.content.Context
import android.os.Handler
import android.util.TypedValue
import com.melnetro.qbeta.app.Information
import java.text.SimpleDateFormat
import java.util.Date
import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Window
import androidx.core.content.FileProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.util.Objects
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.melnetro.qbeta.app.ExpandableLayout
import android.graphics.drawable.AnimationDrawable
import androidx.recyclerview.widget.GridLayoutManager
import com.melnetro.qbeta.Common.Companion.getAuditDataSch
import com.melnetro.qbeta.Common.Companion.getAuditDir
import com.melnetro.qbeta.Common.Companion.getLoginData
import com.melnetro.qbeta.Common.Companion.isAuditFileExist
import com.melnetro.qbeta.Common.Companion.readAuditFile
import com.melnetro.qbeta.Common.Companion.saveAuditData
import com.melnetro.qbeta.Common.Companion.setPicture
import org.json.JSONObject
import com.melnetro.qbeta.Common.Companion.getDeviceId
import com.melnetro.qbeta.Common.Companion.isNetworkAvailable
import com.melnetro.qbeta.Common.Companion.isProtoware
import com.melnetro.qbeta.Common.Companion.showToast
import com.melnetro.qbeta.Common.Companion.startSchedule
import com.melnetro.qbeta.protoware.pStartAuditActivity
import com.melnetro.qbeta.vman.vChooseActivity
import android.view.MenuItem
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu
import android.animation.ObjectAnimator
import android.text.Html
import android.view.Gravity
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import com.melnetro.qbeta.app.BlurPopupWindow

/**
 * Fragment state is shared across paging: iPageNo and data persist between getAudits_2 calls, and
 * the inner adapter and popup classes read the fragment's fields directly because they are inner
 * classes.
 */
class TodaysAuditsFragment : Fragment() {
    /**
     * One dialog instance is shared by getAudits_2, deleteAudit and onStop. Whichever finishes
     * first hides it, and every hide is wrapped in try so that a dialog that was never shown only
     * prints a stack trace.
     */
    var progressBox = ProgressBox()
    /**
     * Holds the row the user last tapped that has style comments. SharePopup.createContentView
     * reads it when the popup is built, so onClick must assign it before calling show.
     */
    var audits = Audits()
    /**
     * Accumulates rows from every loaded page. The same ArrayList instance is handed to
     * TodayAudits, so appending here and calling notifyDataSetChanged is enough to show a new
     * page.
     */
    var data: ArrayList<Audits> = ArrayList()

    var recyclerView: RecyclerView? = null
    /**
     * Belongs to the host activity's layout, not this fragment's. init looks it up through
     * requireActivity, and settingHorizontalAdapter gives it an adapter and a page listener.
     */
    var horizontalInfiniteCycleViewPagerTodays: HorizontalInfiniteCycleViewPager? = null
    var horizontalPagerAdapter: HorizontalPagerAdapterVSN? = null
    var viewPager: ViewPager? = null
    var flCalendar: FrameLayout? = null
    var flStats: FrameLayout? = null
    var appBarLayout: AppBarLayout? = null
    var linearLayoutManager: LinearLayoutManager? = null
    var endlessScrollListener: EndlessScrollListener? = null
    var tvNoAudits: TextView? = null
    /**
     * A separate dialog used only by the export flow in dialog(). hideLoading dismisses it only if
     * it is showing, so a failed or late export callback never tries to close a dialog that is
     * already gone.
     */
    var pbLoading = ProgressBox()
    /**
     * Starts at 1 and is raised by onLoadMore. Page 1 is special in several places: it clears the
     * summary list, saves the raw response for offline use, creates the adapter and builds the
     * carousel.
     */
    private var iPageNo = 1
    /**
     * Paired with audits and set in the same onClick branch. SharePopup dereferences it with !!,
     * so the popup must never be shown before a row tap has filled it.
     */
    var aStyleComments: List<StyleComments>? = null
    /**
     * Created once, when the first page holds rows, and bound to the shared data list. Later pages
     * only call notifyDataSetChanged on it, and onStart, onResume and dialogRemoveData refresh it
     * the same way.
     */
    var todayAudits: TodayAudits? = null
    /**
     * Overwritten on every bind of a row that has style comments, so it always holds the adapter
     * built for the most recently bound row, not for any particular one.
     */
    var protoware: RvProtoware? = null

    private var layoutManager: RecyclerView.LayoutManager? = null

    var adapter: TodayAudits? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // init must run before getAudits_2. The offline branch can call settingData synchronously,
        // and settingData needs recyclerView and uses endlessScrollListener!!, both of which init
        // creates.
        val view = inflater.inflate(R.layout.todays_audits_fragment, container, false)
        init(view)
        getAudits_2()
        return view
    }

    private fun init(view: View) {
        // The carousel, view pager, tabs, stats and calendar frames and the app bar are all looked
        // up in the activity. The fragment later toggles their visibility, so this only works
        // inside a host whose layout has these ids.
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

        // The listener decides when more rows are needed and reports a page number. onLoadMore
        // requests page+1, so a reported page of 1 fetches page 2. When offline it returns without
        // changing iPageNo, so that page is simply not requested.
        endlessScrollListener = object : EndlessScrollListener(linearLayoutManager!!) {
            override fun onLoadMore(
                page: Int,
                totalItemsCount: Int,
                view: RecyclerView
            ) {
                val b: Boolean = Common.isNetworkAvailable(requireActivity())
                if (b) {
                    iPageNo = page + 1
                    getAudits_2()
                }
            }
        }
    }

    var tabLayout: TabLayout? = null
    /**
     * Loads one page of today's audits. It builds the date string, resets the summary list on page
     * 1 and shows the progress box. It then either replays the cached response synchronously when
     * offline or posts the request asynchronously, and both paths end by dismissing the dialog.
     */
    private fun getAudits_2() {
        val c = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the +1, and %02d pads to two digits: a month index
        // of 2 becomes "03" and day 7 becomes "07", giving the year-MM-dd form the request
        // expects.
        val todate = c.get(Calendar.YEAR).toString() + "-" +
                String.format("%02d", c.get(Calendar.MONTH) + 1) + "-" +
                String.format("%02d", c.get(Calendar.DAY_OF_MONTH))

        // Only a first-page load clears the shared summary list, because settingHorizontalAdapter
        // adds one Information entry per build. Without the clear, every refresh would stack
        // another summary card into the carousel.
        if (iPageNo == 1) Common.alAuditDataToday.clear()
        try {
            // Showing the dialog can throw if the activity cannot host it. The exception is
            // printed and loading still continues, so data appears even without a progress box.
            progressBox.show(requireActivity())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (!Common.isNetworkAvailable(requireActivity())) {
            // Offline: fall back to the last saved response for the current app variant
            try {
                // These checks run in sequence rather than as else-if, so when several variant
                // flags are true the last match wins: the Protoware file overrides the Vman one,
                // which overrides the Qmip one.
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
                // A cached body whose status is missing or not 200 shows the connectivity toast
                // instead of rows. Any failure while reading or parsing the file is only logged,
                // which leaves the list as it was.
                val tabAudits = Gson().fromJson(response, TabAudits::class.java)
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
                // The dialog is dismissed and the method returns here, so an offline load never
                // reaches the network code below, whether or not the cached data could be shown.
                progressBox.dialog.hide()
                progressBox.dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }
        // A new client is built for each call, with a 100-second connect timeout and a 300-second
        // read timeout. deleteAudit and getAuditData build identical clients.
        val client = OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()
        // Vman is tested before Protoware, and every other variant, including Qmip, uses the
        // quonda endpoint. The page number is sent as a string, built from iPageNo plus an empty
        // string.
        val request = API.POST(
            requireContext(),
            if (Common.isVman) "vman/audits.php" else if (Common.isProtoware) "protoware/audits.php" else "quonda/audits.php",
            APIParams.auditsParams(todate, "N", iPageNo.toString() + "")
        )
        // OkHttp runs these callbacks on a background thread, so all view work is posted with
        // runOnUiThread. The activity null check skips the UI work entirely once the fragment has
        // been detached.
        client.newCall(request!!).enqueue(object : Callback {
            // A failed request only dismisses the dialog and logs. There is no retry, and iPageNo
            // keeps the value onLoadMore gave it, so the list shows nothing for that page.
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
                // The body is read here, on the background thread, before switching to the UI
                // thread, because reading it performs network I/O. A null body leads to the !!
                // below throwing, which the surrounding catch logs.
                val sResponse = response.body?.string()
                if (activity != null) {
                    activity?.runOnUiThread {
                        try {
                            Log.e("response", sResponse!!)
                            val tabAudits: TabAudits =
                                Gson().fromJson(sResponse, TabAudits::class.java)
                            // A non-200 status shows the server's message. If message is null, the
                            // !! throws and the catch only logs it, so the user sees nothing but
                            // the dialog closing.
                            if (tabAudits.status == null || tabAudits.status != 200) {
                                Common.showToast(requireActivity(), tabAudits.message!!)
                            } else {
                                // The first page's raw response is stored before it is shown,
                                // so an offline load later can use it; later pages (an empty one
                                // comes at once) would replace it in the same file.
                                if (iPageNo == 1) savingData(sResponse)
                                settingData(tabAudits)
                                try {
                                    // Every successful page copies the server's logout value into
                                    // Common.LOGOUT. The try keeps a failure in that assignment
                                    // from stopping the routing and carousel steps that follow.
                                    Common.LOGOUT = tabAudits.logout
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                // Opened from a notification: route to the screen for its action
                                if (!Common.isChatOpen) {
                                    if (requireActivity().intent.hasExtra("AuditCode")) {
                                        // The flag is set before any activity is started, so later
                                        // pages, reloads and other screens that check isChatOpen
                                        // do not act on the same notification extras a second
                                        // time.
                                        Common.isChatOpen = true
                                        val notificationAction: String? = requireActivity()
                                            .intent
                                            .getStringExtra("Action")
                                        // Kotlin's nullable equals returns false when
                                        // notificationAction is null, so a launch intent that has
                                        // AuditCode but no Action routes nowhere while still
                                        // setting isChatOpen.
                                        if (notificationAction.equals(
                                                "AuditSync",
                                                ignoreCase = true
                                            )
                                        ) {
                                            val i = Intent(
                                                activity,
                                                OverAllStatsActivity::class.java
                                            )
                                            // The report and chat screens both receive Type=false
                                            // together with the audit code taken from the launch
                                            // intent.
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
                                            // The schedule and reschedule actions do not open a
                                            // screen. They refetch the audit's data with
                                            // isAudit=true, so a progress box is shown while
                                            // GetAuditDataCallback handles the reply.
                                            getAuditData(
                                                requireActivity().intent.getStringExtra(
                                                    "AuditCode"
                                                )!!, true
                                            )
                                        }
                                    }
                                }
                                // The carousel and its child fragments are built only for the
                                // first online page. Later pages just extend the list, while the
                                // offline path builds the carousel on every call.
                                if (iPageNo == 1) {
                                    settingHorizontalAdapter(tabAudits)
                                }
                            }
                        } catch (e: Exception) {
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
            }
        })
    }

    /**
     * Dismissing here keeps the progress box from staying on screen when the fragment stops while
     * a request is still running. Callbacks that arrive afterwards try to hide it again inside
     * their own try blocks.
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

    /**
     * Adds the calendar and stats fragments to their containers, appends today's summary to the
     * shared carousel list, then sets up the carousel's adapter, scaling and page listener. Pages
     * 0, 1 and 2 switch the activity between the calendar, the tab pager and the stats panels.
     */
    private fun settingHorizontalAdapter(tabAudits: TabAudits) {
        try {
            val fragmentManager = requireActivity()
                .supportFragmentManager

            // Both transactions use add and commit. An IllegalStateException, which commit throws
            // once the activity has saved its state, is printed, and the summary and carousel
            // setup still run.
            val ft1 = fragmentManager.beginTransaction()
            ft1.add(R.id.calContainer, CalendarFragment(), "CalendarFragment")
            ft1.commit()

            val fragmentManager2 = requireActivity()
                .supportFragmentManager

            val ft2 = fragmentManager2.beginTransaction()
            ft2.add(R.id.statsContainer, OverAllStatsFragment())
            ft2.commit()

        } catch (e: java.lang.IllegalStateException) {
            e.printStackTrace()
        }

        // Each count is taken with !!, so a summary with any missing audit count throws. The
        // generic catch logs it, no Information is added, and the carousel is then built without
        // today's card.
        try {
            val information =
                Information()
            information.setITotalAudits(
                tabAudits.data?.auditsData?.summary?.audits?.total!!
            )
            information.setILeftAudits(
                tabAudits.data?.auditsData?.summary?.audits?.pending!!
            )
            information.setICompletedAudits(
                tabAudits.data?.auditsData?.summary?.audits?.completed!!
            )
            information.setSCompletedAudits(getString(R.string.completed))
            information.setSLeftAudits(getString(R.string.left))
            information.setSTotalAudits(getString(R.string.inspectionsToday))

            // Under Vman the three sample counters are fixed to "1". Other variants use the
            // server's sample numbers, where a null value becomes the text "null" through
            // toString.
            if (Common.isVman) {
                information.setPendingSamples("1")
                information.setInspectedSamples("1")
                information.setTotalSamples("1")
            } else {
                information.setPendingSamples(tabAudits.data?.auditsData?.summary?.samples?.pending.toString())
                information.setInspectedSamples(tabAudits.data?.auditsData?.summary?.samples?.inspected.toString())
                information.setTotalSamples(tabAudits.data?.auditsData?.summary?.samples?.total.toString())
            }
            Common.alAuditDataToday.add(information)

        } catch (e: java.lang.Exception) {
            Log.e("NumberFormatException1", e.toString())
        }

        // The adapter receives both the past and the today summary lists plus the "todays" tag, so
        // the same adapter class can serve more than one carousel.
        horizontalPagerAdapter = HorizontalPagerAdapterVSN(
            requireActivity(),
            Common.alAuditDataPast, Common.alAuditDataToday, "todays"
        )

        horizontalInfiniteCycleViewPagerTodays?.setAdapter(horizontalPagerAdapter)
        val dpValue = -70
        val d = resources.displayMetrics
        // The margin is -70 dp converted to pixels for the current screen: at a density of 2.0 it
        // becomes -140 px. It is used as the minimum page scale offset.
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue.toFloat(), d)

        // After these scale settings, the carousel is advanced one page past its current realItem
        // through the host MainActivity's own carousel reference. The cast requires the host to be
        // a MainActivity.
        horizontalInfiniteCycleViewPagerTodays?.mediumScaled = true
        horizontalInfiniteCycleViewPagerTodays?.maxPageScale = 1.0f
        horizontalInfiniteCycleViewPagerTodays?.minPageScale = 0.5f
        horizontalInfiniteCycleViewPagerTodays?.centerPageScaleOffset = 35.0f
        horizontalInfiniteCycleViewPagerTodays?.minPageScaleOffset = margin

        (activity as MainActivity?)?.horizontalInfiniteCycleViewPagerTodays!!.setCurrentItem(
            (activity as MainActivity?)?.horizontalInfiniteCycleViewPagerTodays!!.realItem + 1
        )

        horizontalInfiniteCycleViewPagerTodays
            ?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // The current page decides which pane shows. Real item 0, while
            // MainActivity.isTodayAudits is true, opens the calendar after a delay. Item 1 shows
            // the tab pager, and item 2 shows stats and loads the chart after a delay.
            override fun onPageSelected(position: Int) {

                if (((activity as MainActivity?)?.horizontalInfiniteCycleViewPagerTodays?.realItem
                            == 0 &&
                            (activity as MainActivity?)!!.isTodayAudits)) {
                    // The calendar branch runs after 300 ms. It finds the CalendarFragment added
                    // earlier by its container id, hides stats, tabs and pager, and shows the
                    // calendar frame.
                    Handler().postDelayed(
                        {
                            val fragmentManager = this@TodaysAuditsFragment.fragmentManager!!
                            val fragment = fragmentManager.findFragmentById(R.id.calContainer)
                            val calendarFragment = fragment as CalendarFragment?

                            flStats?.visibility = View.GONE
                            tabLayout?.visibility = View.GONE
                            viewPager?.visibility = View.GONE
                            flCalendar?.visibility = View.VISIBLE

                            // Despite the variable's name, this formats the current month as
                            // year-month, which is what getAudits receives.
                            val sdfCurrentDate = SimpleDateFormat("yyyy-MM")
                            val currentDatePlusOne = sdfCurrentDate.format(Date())
                            try {
                                // The month is loaded only while Common.bCheckData is false and a
                                // CalendarFragment is found in calContainer. A
                                // NullPointerException in this call relaunches MainActivity.
                                if (!Common.bCheckData && calendarFragment != null) {
                                    calendarFragment.getAudits(currentDatePlusOne)
                                }
                            } catch (e: NullPointerException) {
                                val intent = Intent(
                                    activity,
                                    MainActivity::class.java
                                )
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                            }
                        },
                        300
                    )
                } else if (((activity as MainActivity?)
                        ?.horizontalInfiniteCycleViewPagerTodays?.realItem == 1)) {
                    // Item 1 hides the stats and calendar frames and shows the tab strip and pager
                    // at once, with no delay.
                    flStats?.visibility = View.GONE
                    flCalendar?.visibility = View.GONE
                    tabLayout?.visibility = View.VISIBLE
                    viewPager?.visibility = View.VISIBLE

                } else if (((activity as MainActivity?)
                        ?.horizontalInfiniteCycleViewPagerTodays?.realItem == 2)) {
                    flStats?.visibility = View.VISIBLE
                    flCalendar?.visibility = View.GONE
                    tabLayout?.visibility = View.GONE
                    viewPager?.visibility = View.GONE
                    Handler().postDelayed(
                        {
                            try {
                                // After 300 ms, the stats fragment in statsContainer fetches its
                                // chart only if isChart is false. If the fragment is missing, the
                                // !! throws a NullPointerException, which is only printed.
                                val fragmentManager = this@TodaysAuditsFragment.fragmentManager!!
                                val fragment = fragmentManager.findFragmentById(R.id.statsContainer)
                                val overAllStatsFragment = fragment as OverAllStatsFragment?
                                if (!overAllStatsFragment!!.isChart) {
                                    overAllStatsFragment.getChartData(true)
                                }
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }
                        },
                        300
                    )
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Appends one page of audits. An empty first page shows the no-audits text instead of the
     * list. A non-empty page caches each audit's JSON, extends the shared list, creates the
     * adapter on page 1 and attaches the paging listener.
     */
    private fun settingData(tabAudits: TabAudits) {

        // auditList is dereferenced with !!, so a response without a list throws to the caller's
        // catch. An empty list on a later page falls through to the else branch and adds nothing.
        if (tabAudits.data?.auditsData?.auditList!!.isEmpty() && iPageNo == 1) {
            recyclerView?.visibility = View.GONE
            tvNoAudits?.visibility = View.VISIBLE
        } else {
            // Each audit's full JSON is stored in USER_INFO under its code followed by
            // "AuditData". All puts are batched in one editor and applied once, after the list has
            // been extended.
            val sharedPreferences =
                activity?.getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
            val editor =
                sharedPreferences?.edit()
            for (audits in tabAudits.data?.auditsData!!.auditList!!) {
                editor?.putString(audits.auditCode + "AuditData", Gson().toJson(audits))
            }
            data.addAll(tabAudits.data?.auditsData?.auditList!!)

            editor?.apply()

            recyclerView?.visibility = View.VISIBLE
            tvNoAudits?.visibility = View.GONE

            // The adapter is created only for page 1 and holds the same data list. Any later page
            // relies on the notifyDataSetChanged below to show the rows that were appended.
            if (iPageNo == 1) {
                todayAudits = TodayAudits(requireActivity(), recyclerView!!, data)
                recyclerView?.adapter = todayAudits
            }

            todayAudits?.notifyDataSetChanged()

            // The paging listener is attached only after a page with rows has arrived. When the
            // first page is empty this line is never reached, so scrolling can never request page
            // 2.
            recyclerView?.addOnScrollListener(endlessScrollListener!!)


        }
    }

    /**
     * Rebinding on start lets rows pick up changes that other screens made to audit files, such as
     * audit-started.txt or completed.txt, because bind reads those files every time.
     */
    override fun onStart() {
        super.onStart()
        todayAudits?.notifyDataSetChanged()
    }

    /**
     * Runs the same rebind on resume, so returning from a started or edited audit updates the
     * row's buttons and status circle.
     */
    override fun onResume() {
        super.onResume()

        todayAudits?.notifyDataSetChanged()
    }

    /**
     * Writes the raw first-page response to the variant's cache file, the one the offline branch
     * of getAudits_2 reads. The checks form an else-if chain, so the first true flag wins: Qmip,
     * then Vman, then Protoware, then the default file.
     */
    private fun savingData(response: String) {
        if (Common.isQmip)
            Common.writeDirFile(
                requireActivity(),
                response, "today-audits-qmip.txt",
                true
            )
        else if (Common.isVman)
            Common.writeDirFile(
                requireActivity(),
                response, "today-audits-v.txt",
                true
            )
        else if (Common.isProtoware)
            Common.writeDirFile(
                requireActivity(),
                response, "today-audits-p.txt",
                true
            )
        else
            Common.writeDirFile(
                requireActivity(),
                response, "today-audits.txt",
                true
            )
    }

/**
     * Email support
     * */
    //region EMAIL SUPPORT

    private fun supportEmail(iAuditId: String) {
        // Collects every file under the audit's folder in the app directory and zips them through
        // Common.writeZipFile. It then offers the zip to an email app with a prefilled subject and
        // body that include the logged-in user's name.
        val fileList: ArrayList<File> = ArrayList()
        try {
            val appDirPath = Common.getAppDir(requireActivity()) + File.separator + iAuditId
            val fDir = File(appDirPath)
            Common.getFilesList(fDir, fileList)
            val bResult: Boolean = Common.writeZipFile(requireActivity(), fDir, fileList)
            if (bResult) {
                // The zip is expected at <audit id>.zip directly under the app directory.
                // FileProvider turns it into a content URI so the receiving app can read it
                // without direct file access.
                val appDir: File = File(Common.getAppDir(requireActivity()), "$iAuditId.zip")
                val path: Uri = FileProvider.getUriForFile(
                    requireActivity(), "com.melnetro.qbeta.fileprovider", appDir
                )
                val intentSenTo = Intent(Intent.ACTION_SENDTO)
                intentSenTo.data = Uri.parse("mailto:")
                val email = Intent(Intent.ACTION_SEND)
                email.putExtra(Intent.EXTRA_STREAM, path)
                email.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@helpdesk.example"))
                email.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Support Request: $iAuditId"
                )
                email.putExtra(
                    Intent.EXTRA_TEXT,
                    "Hi Support,\n\nPlease review the Inspection # " + iAuditId + " attached data, we are having an issue with the inspection.\n\nThanks\n" + Common.getLoginData(
                        requireActivity()
                    ).data?.loginData?.user?.name
                )
                //need this to prompts email client only
                email.selector = intentSenTo
                startActivity(Intent.createChooser(email, getString(R.string.sendEmail)))
            }
        } catch (e: Exception) {
            // Any failure, including no app answering the chooser or a missing login name, ends
            // here with the no-email toast. A false result from writeZipFile shows nothing at all.
            Common.showToast(requireActivity(), getString(R.string.noEmail))
            e.printStackTrace()
        }
    }

    /**
     * Fetches one audit's full data in the background. The progress box is local to this call and
     * is shown only when isAudit is true, so row binds (isAudit=false) refresh silently while the
     * notification route shows progress.
     */
    private fun getAuditData(auditID: String, isAudit: Boolean) {
        val processbox = ProgressBox()
        if (isAudit) {
            try {
                processbox.show(requireActivity())
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()
        // The audit-data request uses the same parameter builder as deleteAudit, so both endpoints
        // receive the audit id the same way.
        val params = APIParams.getEmailParams(auditID)
        val request = API.POST(
            requireContext(),
            "quonda/audit-data.php",
            params
        )
        // GetAuditDataCallback receives the progress box, which is shown only when isAudit is true.
        client.newCall(request!!).enqueue(
            GetAuditDataCallback(
                processbox,
                this,
                auditID,
                isAudit
            )
        )
    }

    //endregion

    fun dialogRemoveData(auditCode: String?, removeLocalData: Boolean) {
        // Asks before resetting an audit. Confirming with removeLocalData set clears the audit's
        // local folder and its saved preference keys, and pressing No or confirming without that
        // flag only closes the dialog.
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        Objects.requireNonNull(dialog.window)!!
            .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val textView = dialog.findViewById<TextView>(R.id.tvText)
        textView.text = getString(R.string.resetAudit)
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            if (removeLocalData) { // delete the local audit files and saved progress
                val fDir = File(Common.getAuditDir(requireContext(), auditCode.toString(), false))
                if (fDir.exists()) {
                    // Only direct children of the audit folder are deleted. File.delete fails on a
                    // non-empty subfolder, so such a subfolder and the audit folder itself would
                    // remain.
                    val files = fDir.list { _: File?, _: String? -> true }
                    for (sFile in files) {
                        val aFile = File(fDir, sFile)
                        if (aFile.exists()) {
                            aFile.delete()
                        }
                    }
                    // The folder is removed only once the listing shows it empty. The preference
                    // keys and the success toast are handled only when the folder existed, so a
                    // missing folder resets nothing.
                    val sFileList = fDir.list()!!
                    if (sFileList.size == 0) {
                        fDir.delete()
                    }
                    val sharedPrefUserInfo: SharedPreferences =
                        requireActivity().getSharedPreferences(
                            Common.USER_INFO,
                            Context.MODE_PRIVATE
                        )
                    val editor = sharedPrefUserInfo.edit()
                    editor.remove(auditCode + "auditData1")
                    editor.remove(auditCode + "auditData")
                    editor.remove(auditCode + "StartDateTime")
                    editor.remove(auditCode + "Started")

                    try {
                        // Rows are rebound so that their buttons follow the deleted files. The
                        // preference removals are applied just after, in the same click.
                        todayAudits?.notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    editor.apply()
                    Common.showToast(requireActivity(), getString(R.string.resetAuditSuccess))
                }
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Hands the zip export to a WorkManager worker, with the audit code as PARAM and the folder
     * path as AUDIT_DIR. It then watches that work's state to share the result or report failure.
     */
    private fun startExportZipFile(str: String, sAuditCode: String) {
        val input: androidx.work.Data = androidx.work.Data.Builder()
            .putString("PARAM", str)
            .putString("AUDIT_DIR", sAuditCode)
            .build()

        val request = OneTimeWorkRequestBuilder<ExportZipFileWorker>()
            .setInputData(input)
            .build()

        WorkManager.getInstance(requireActivity())
            .enqueue(request)

        // Observing with the fragment as lifecycle owner stops the observer when the fragment is
        // destroyed. ENQUEUED and RUNNING states match no branch and leave the loading dialog up.
        WorkManager.getInstance(requireActivity()).getWorkInfoByIdLiveData(request.id)
            .observe(this) {
                if (it != null) {
                    try {
                        when {
                            it.state === WorkInfo.State.SUCCEEDED -> {
                                handleSuccess(it)
                                hideLoading()
                            }
                            it.state === WorkInfo.State.CANCELLED -> {
                                Common.showToast(requireActivity(),getString(R.string.failedToExport) )
                                hideLoading()
                            }
                            // CANCELLED, BLOCKED and FAILED all show the same failed-export toast
                            // and close the loading dialog.
                            it.state === WorkInfo.State.BLOCKED -> {
                                Common.showToast(requireActivity(),getString(R.string.failedToExport) )
                                hideLoading()
                            }
                            it.state === WorkInfo.State.FAILED -> {
                                Common.showToast(requireActivity(),getString(R.string.failedToExport) )
                                hideLoading()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("exception", e.toString())
                        e.printStackTrace()
                    }
                }
            }
    }

    private fun handleSuccess(workInfo: WorkInfo) {
        // The worker reports STATUS and MESSAGE. MESSAGE doubles as the zip's base file name on
        // success and as the toast text otherwise.
        val result: String? = workInfo.outputData.getString("STATUS")
        val fileName: String? = workInfo.outputData.getString("MESSAGE")
        // Files named after MESSAGE are cleaned up before the status is checked, so the cleanup
        // runs on both success and failure. A null name is passed as the text "null".
        Common.deleteAPIFiles(requireActivity(), fileName.toString())

        // Only an exact OK, ignoring case, shares the zip. The intent has type application/zip,
        // and the file is reached through the same FileProvider authority used by supportEmail.
        if (result.equals("OK", true)) {
            val appDir = File(Common.getAppDir(requireActivity()), "$fileName.zip")
            val contentUri = FileProvider.getUriForFile(
                requireActivity(),
                "com.melnetro.qbeta.fileprovider",
                appDir
            )
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            shareIntent.type = "application/zip"
            startActivity(shareIntent)
        } else {
            Common.showToast(requireActivity(), "$fileName")
        }

    }

    private fun hideLoading() {
        try {
            if (pbLoading.dialog.isShowing) {
                pbLoading.dialog.hide()
                pbLoading.dialog.dismiss()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * One confirmation dialog serves two actions. With removeLocalData true it offers export, and
     * otherwise it offers deletion of the audit on the server.
     */
    fun dialog(auditCode: String?, removeLocalData: Boolean) {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        Objects.requireNonNull(dialog.window)!!
            .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val textView = dialog.findViewById<TextView>(R.id.tvText)
        textView.text = getString(R.string.delAudit)

        if (removeLocalData) {
            textView.text = getString(R.string.exportAudit)
        }

        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {

            if (removeLocalData) {

                try {
                    val sAppDir = Common.getAppDir(requireActivity())
                    val sAuditDir: String = sAppDir + File.separator+auditCode;
                    val fDir = File(sAuditDir)
                    // The export first shows pbLoading and runs Common.exportDataAsPerAPIs for the
                    // audit. The worker starts 2.5 seconds later, and the isAdded check skips it
                    // if the fragment has left, since startExportZipFile calls requireActivity.
                    pbLoading.show(requireActivity())

                    Common.exportDataAsPerAPIs(requireActivity(),auditCode.toString())

                    Handler().postDelayed({
                        if (isAdded) startExportZipFile(auditCode.toString(), fDir.absolutePath)
                    }, 2500)

                } catch (e: java.lang.Exception) {
                    e.printStackTrace()

                }

            }else{
                // Deletion asserts a non-null code, so a null code throws from the click listener
                // before the dialog can be dismissed.
                deleteAudit(auditCode!!)
            }

            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Posts a delete request for one audit. A 200 status restarts MainActivity from scratch, and
     * any other status shows the server's message.
     */
    private fun deleteAudit(iAuditId: String) {

        try {
            progressBox.show(requireActivity())
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()
        val params = APIParams.getEmailParams(iAuditId)
        val request = API.POST(
            requireContext(),
            "quonda/delete-audit.php",
            params
        )
        // As in getAudits_2, both callbacks run on OkHttp's thread and do their UI work through
        // runOnUiThread only while the fragment is still attached.
        client.newCall(request!!)
            .enqueue(object : Callback {
                override fun onFailure(
                    call: Call,
                    e: IOException
                ) {
                    if (activity != null) {
                        activity?.runOnUiThread {
                            try {
                                progressBox.dialog.hide()
                                progressBox.dialog.dismiss()
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    Log.e("sResponse1", " : $e")
                }

                override fun onResponse(call: Call, response: Response) {
                    val sResponse = response.body?.string()
                    if (activity != null) {
                        activity?.runOnUiThread {
                            try {
                                val auditStatus =
                                    Gson().fromJson(sResponse, TabAudits::class.java)
                                if (auditStatus.status == 200) {
                                    Common.showToast(requireContext(), getString(R.string.auditDeleted))
                                    try {
                                        Common.LOGOUT = auditStatus.logout
                                    } catch (e: java.lang.Exception) {
                                        e.printStackTrace()
                                    }
                                    // All three variant flags are cleared before MainActivity is
                                    // relaunched. Any code that reads them afterwards sees the
                                    // default quonda variant until something sets them again.
                                    Common.isQmip = false;
                                    Common.isVman = false;
                                    Common.isProtoware = false;
                                    val intent =
                                        Intent(requireActivity(),MainActivity::class.java)
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    startActivity(intent)
                                } else {
                                    // A non-200 reply whose message is null throws at the !!. The
                                    // catch logs it, and the dialog is still dismissed in the
                                    // block below.
                                    Common.showToast(
                                        activity!!,
                                        auditStatus.message!!
                                    )
                                }
                            } catch (e: java.lang.Exception) {
                                Log.e("Exception1", e.toString())
                                e.printStackTrace()
                            }
                            try {
                                progressBox.dialog.hide()
                                progressBox.dialog.dismiss()
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            })
    }

    /**
     * Marks an audit as started locally: it records the start time once, writes audit-started.txt
     * with the user, code and time, and also writes quonda_server.txt when Common.isQuonda is set.
     * Every failure is caught and logged.
     */
    private fun auditStarted(sAuditCode: String) {
        val jsonData: String
        try {

            val loginData =
                Common.getLoginData(requireContext())
            val auditStartInfo = StartAuditActivity.AuditStartInfo()
            auditStartInfo.user = loginData.data?.loginData?.user?.id
            auditStartInfo.auditCode = sAuditCode
            auditStartInfo.dateTime = Common.getDateTime()
            jsonData = Gson().toJson(auditStartInfo)
            val sharedPrefUserInfo =
                requireActivity().getSharedPreferences(
                    Common.USER_INFO,
                    Context.MODE_PRIVATE
                )
            // The start time is saved only when audit-started.txt does not yet exist and no
            // non-empty time is stored, so resuming an audit keeps its original start time.
            val sStartTime: String? =
                sharedPrefUserInfo.getString(sAuditCode + "StartDateTime", "")
            if (!Common.isAuditFileExist(requireActivity(), sAuditCode, "audit-started.txt")
            ) {
                if (sStartTime.equals("", ignoreCase = true)) {
                    val editor = sharedPrefUserInfo.edit()
                    editor.putString(
                        sAuditCode + "StartDateTime",
                        Common.getDateTime()
                    )
                    editor.apply()
                }
            }
            // Writing audit-started.txt is what makes bind show RESUME for this row and lets the
            // long-press menu offer export, reset and support email.
            Common.writeAuditFile(
                requireActivity(),
                jsonData,
                sAuditCode,
                "audit-started.txt",
                true,
                true,
                false
            )
            if (Common.isQuonda) {
                Common.writeAuditFile(
                    requireActivity(),
                    jsonData,
                    sAuditCode,
                    "quonda_server.txt",
                    true,
                    true,
                    false
                )
            }
            Log.e("jsonData", jsonData)
        } catch (e: java.lang.Exception) {
            Log.e("jsonData", e.toString())
            e.printStackTrace()
        }
    }

    /**
     * Binds the shared data list to rows and tracks a single selected row. Every display and
     * button decision happens in ViewHolder.bind, and every action is dispatched in
     * ViewHolder.onClick.
     */
    inner class TodayAudits(
            context: Context,
            private val recyclerView: RecyclerView,
            var data: ArrayList<Audits>
    ) : RecyclerView.Adapter<TodayAudits.ViewHolder>() {
        var context: Context
        private val UNSELECTED = -1
        /**
         * Holds the adapter position of the selected row, or -1 when none is selected. onClick
         * toggles it, and bind compares it with the row's position to set the selected state.
         */
        private var selectedItem = -1

        init {
            this.context = context
        }

        /**
         * One holder serves both the standard layout and the Vman layout, which share a single
         * item view. bind shows the right root for the current variant and fills whichever views
         * the layout contains.
         */
        inner class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
                ExpandableLayout.OnExpansionUpdateListener, View.OnLongClickListener {

            private var expandableLayout: ExpandableLayout? = null
            private var btnEdit: ImageView? = null
            private var btnStart: ImageView? = null
            private var btnEditv: TextView? = null
            private var btnStartv: TextView? = null
            private var btnDelete: TextView? = null
            private var btnChat: ImageView? = null
            var rlRootv: RelativeLayout? = null
            var ivBrand: ImageView? = null
            private var tvBrand: TextView? = null
            private var tvStageText: TextView? = null
            var ivBrandv: ImageView? = null
            var llBlink: LinearLayout? = null
            var llNoInformation: LinearLayout? = null
            var llProtoware: LinearLayout? = null
            private var tvVendor: TextView? = null
            private var tvVendorv: TextView? = null
            private var tvVendorUnit: TextView? = null
            private var tvStage: TextView? = null
            private var tvScore: TextView? = null
            var llQuonda: LinearLayout? = null
            var llButtons: LinearLayout? = null
            private var tvProducts: TextView? = null
            private var tvTime: TextView? = null
            private var tvTimev: TextView? = null
            private var tvInspector: TextView? = null
            private var tvCategory: TextView? = null
            private var tvOrderSize: TextView? = null
            var rvProtoware: RecyclerView? = null
            var ivCircle: ImageView? = null
            var ivCirclev: ImageView? = null
            private var rlRoot: RelativeLayout? = null
            private var llStage: LinearLayout? = null
            private var tvPo: TextView? = null
            private var tvRef: TextView? = null
            private var tvWash: TextView? = null
            private var tvSizes: TextView? = null
            private var llCode: LinearLayout? = null
            private var tvCode: TextView? = null
            private var tvDate: TextView? = null
            private var tvVendorText: TextView? = null
            private var tvProductsText: TextView? = null
            private var tvOrderSizeText: TextView? = null
            private var llVendor: LinearLayout? = null
            private var llRef: LinearLayout? = null
            private var llPo: LinearLayout? = null
            private var llStyle: LinearLayout? = null
            private var tvStyle: TextView? = null
            private var tvLabelStyle: TextView? = null
            private var llOrderSize: LinearLayout? = null
            private var llWash: LinearLayout? = null
            private var llSizes: LinearLayout? = null
            private var llProducts: LinearLayout? = null
            /**
             * Decisions run in a fixed order and later steps override earlier ones: local files,
             * the audit-result letter, the server's auditResult, permissions, the Vman state,
             * completed.txt, the Protoware rule and the cache check. Reordering them changes which
             * buttons end up visible.
             */
            fun bind() {
               // The row is read through adapterPosition rather than onBindViewHolder's argument.
               // If the holder has no position, the -1 index makes data[position] throw.
               val position = adapterPosition

                // Saves the row's own JSON as the audit data on every bind. Further down, a merged
                // version overwrites it when the schedule cache and the Info preference entry both
                // exist.
                saveAuditData(context, data[position].auditCode.toString(), Gson().toJson(data[position]))
                    if (Common.isVman){
                        rlRootv?.visibility = View.VISIBLE
                        llQuonda?.visibility = View.GONE
                    }else{
                        rlRootv?.visibility = View.GONE
                        llQuonda?.visibility = View.VISIBLE
                    }
                    val code: String = data[position].auditCode.toString()

                    // Reopen the audit that was being resumed
                    if (requireActivity().intent.hasExtra("Resume") && Common.isAuditStart && code.equals(
                            Common.auditCode,
                            true
                        )
                    ) {
                        // The resume flag is cleared before starting StartAuditActivity, so only
                        // the first bind of the matching row reopens the audit. This happens only
                        // when the activity was launched with a Resume extra and Common.auditCode
                        // matches, ignoring case.
                        Common.isAuditStart = false
                        val intent = Intent(activity, StartAuditActivity::class.java)
     saveAuditData(context,data[position].auditCode.toString(),Gson().toJson(data[position]))
                        try {
                            // Builds the merged audit record: the cached schedule's
                            // data.auditData, plus nested objects from the Info preference entry
                            // for this code, plus the row's scalar fields. Any missing key throws
                            // a JSONException and leaves the plain save in place.
                            val datas = JSONObject(getAuditDataSch(context,data[position].auditCode.toString())).getJSONObject("data")
                                .getJSONObject("auditData")
                            datas.put("auditCode", data[position].auditCode)
                            val auditData = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
                                .getString(data[position].auditCode + "auditData", "")
                            val tempData = JSONObject(auditData!!)
                            datas.put("auditor", tempData.getJSONObject("auditor"))
                            datas.put("reportId", data[position].reportId)
                            datas.put("auditStage", tempData.getJSONObject("auditStage"))
                            datas.put("brand", tempData.getJSONObject("brand"))
                            datas.put("vendor", tempData.getJSONObject("vendor"))
                            datas.put("po", tempData.getJSONObject("po"))
                            datas.put("style", tempData.getJSONObject("style"))
                            datas.put("styleComments", tempData.getJSONObject("styleComments"))
                            datas.put("orderQty", data[position].orderQty)
                            datas.put("sampleSize", data[position].sampleSize)
                            datas.put("completed", data[position].completed)
                            datas.put("auditResult", data[position].auditResult)
                            datas.put("commentsFeature", data[position].commentsFeature)
                            saveAuditData(context,data[position].auditCode!!,datas.toString())

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        intent.putExtra("AuditCode",data[position].auditCode)
                        startActivity(intent)
                    }

                    // A product-quantity.txt file in the audit folder marks progress, so the edit
                    // icon is hidden and the start button is labelled RESUME.
                    val auditDir = getAuditDir(context, code, false)
                    if (File(auditDir, "product-quantity.txt").exists()) {
                        btnEdit?.visibility = View.INVISIBLE
                        btnStart?.contentDescription = "RESUME"
                    } else {
                        btnEdit?.visibility = View.VISIBLE
                        btnStart?.contentDescription = "START"
                    }
                    
                    // A local audit-result.txt whose Result is P, M, F or H picks a status circle
                    // and hides edit and delete. An empty Result only greys the circle, and any
                    // other value changes nothing.
                    if (isAuditFileExist(context,code,"audit-result.txt")) {

                        val jsonObj = JSONObject(readAuditFile(context, code, "audit-result.txt"))

                        if (jsonObj.has("Result")) {
                            when (jsonObj.getString("Result")) {
                                "P" -> {

                                    btnEdit?.visibility = View.INVISIBLE
                                    btnStart?.contentDescription = "RESUME"
                                    ivCircle?.background = context.getDrawable(R.drawable.circle_green)
                                    btnDelete?.visibility=View.INVISIBLE
                                    btnEditv?.visibility = View.INVISIBLE
                                    btnStartv?.text = context.getString(R.string.resume)
                                    btnStartv?.contentDescription = "RESUME"
                                    ivCirclev?.background = context.getDrawable(R.drawable.circle_green)
                                }
                                "M" -> {

                                    btnEdit?.visibility = View.INVISIBLE
                                    btnStart?.contentDescription = "RESUME"
                                    ivCircle?.background = context.getDrawable(R.drawable.circle_m_pass)
                                    btnDelete?.visibility=View.INVISIBLE
                                    btnEditv?.visibility = View.INVISIBLE
                                    btnStartv?.text = context.getString(R.string.resume)
                                    btnStartv?.contentDescription = "RESUME"
                                    ivCirclev?.background = context.getDrawable(R.drawable.circle_m_pass)
                                }
                                "F" -> {

                                    btnEdit?.visibility = View.INVISIBLE
                                    btnStart?.contentDescription = "RESUME"
                                    ivCircle?.background = context.getDrawable(R.drawable.circle_fail)
                                    btnDelete?.visibility=View.INVISIBLE
                                    btnEditv?.visibility = View.INVISIBLE
                                    btnStartv?.text = context.getString(R.string.resume)
                                    btnStartv?.contentDescription = "RESUME"
                                    ivCirclev?.background = context.getDrawable(R.drawable.circle_fail)
                                }
                                "H" -> {

                                    btnEdit?.visibility = View.INVISIBLE
                                    btnStart?.contentDescription = "RESUME"
                                    ivCircle?.background = context.getDrawable(R.drawable.circle_pending)
                                    btnEditv?.visibility = View.INVISIBLE
                                    btnStartv?.text = context.getString(R.string.resume)
                                    btnStartv?.contentDescription = "RESUME"
                                    ivCirclev?.background = context.getDrawable(R.drawable.circle_pending)
                                    btnDelete?.visibility =View.INVISIBLE
                                }
                                ""->{
                                    ivCircle?.background = context.getDrawable(R.drawable.circle_grey)
                                }
                            }
                        }
                    } else {
                       ivCircle?.background = context.getDrawable(R.drawable.circle_grey)
                    }

               val isSelected = position == selectedItem
                rlRoot?.isSelected = isSelected
                // Ref and PO rows start hidden on every bind, because recycled holders may carry
                // them over from a previous row. The reportId and user-type branches below show
                // them again where needed.
                llRef?.visibility = View.GONE
                llPo?.visibility = View.GONE

                val sdf1 = SimpleDateFormat("yyyy-MM-dd")
                val sdf2 = SimpleDateFormat("dd MMM yyyy")
                var date=""
                try {
                    date=sdf2.format(sdf1.parse(data[position].auditDate?.date))
                }catch (e:Exception){
                    e.printStackTrace()
                }

                // Start times are reformatted from 24-hour to 12-hour form: "14:30:00" becomes
                // "02:30 PM". A missing or unparsable value leaves the text empty instead of
                // failing the bind.
                val sdf3 = SimpleDateFormat("HH:mm:ss")
                val sdf4 = SimpleDateFormat("hh:mm a")
                var date2=""

                try {
                    date2=sdf4.format(sdf3.parse(data[position].auditDate?.startTime))
                }catch (e:Exception){
                    e.printStackTrace()
                }
                tvCode?.text = code.toString()

                    // Rows that are neither Vman nor Protoware show vendor, sample size, stage,
                    // order size, time and date. When the stage code is PM, ignoring case, the
                    // order-size slot shows the style number instead.
                    if(!Common.isVman && !Common.isProtoware) {
                        tvVendor?.text = data[position].vendor?.name.toString()
                        tvProductsText?.text = context.getString(R.string.sampleSize) + ": "
                        tvProducts?.text = data[position].sampleSize.toString()
                        tvStage?.text = data[position].auditStage?.name
                        tvOrderSizeText?.text = context.getString(R.string.orderSize) + " "
                        tvOrderSize?.text = data[position].orderQty.toString()

                        if (data[position].auditStage?.code.equals("PM", true)) {
                            tvOrderSizeText?.text =
                                context.getString(R.string.style) + ": "
                            tvOrderSize?.text = data[position].style?.styleNo.toString()
                        }

                        tvTime?.text = date2
                        tvDate?.text = date

                        // Rows whose reportId is 69 relabel the vendor as a factory code and show
                        // only the first three characters of the vendor name, so "ABCDEF" appears
                        // as "ABC". They also hide the stage and show the reference and PO rows.
                        if (data[position].reportId == 69) {
                            tvTime?.text = date2
                            tvDate?.text = date
                            tvVendorText?.text = getString(R.string.factoryCode)
                            tvVendor?.text = data[position].vendor?.name?.take(3)
                            tvRef?.text = data[position].style?.referenceNo
                            llStage?.visibility = View.GONE
                            llRef?.visibility = View.VISIBLE
                            llPo?.visibility = View.VISIBLE
                            tvPo?.text = data[position].po?.poNo
                           }

                        try {
                            val loginData = getLoginData(context)
                            // A logged-in user of type CH also sees the PO and style rows, with
                            // the style label replaced by the iNumber string.
                            if (loginData.data?.loginData?.user?.type.equals("CH", true)) {
                                llPo?.visibility = View.VISIBLE
                                tvPo?.text = data[position].po?.poNo
                                llStyle?.visibility = View.VISIBLE
                                tvStyle?.text = data[position].style?.styleNo
                                tvLabelStyle?.text = getString(R.string.iNumber) + ":"
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Both branches hide the inline comments area and the no-information view.
                        // The adapter built here fills a list that stays hidden, and the comments
                        // are shown through SharePopup when the row is tapped.
                        if (data[position].styleComments!!.isNotEmpty()) {
                                llProtoware?.visibility = View.GONE
                                llNoInformation?.visibility = View.GONE
                                protoware = RvProtoware(
                                    context,
                                    data[position].styleComments!!
                                )
                                rvProtoware?.layoutManager = GridLayoutManager(
                                    context,
                                    1
                                )
                                rvProtoware?.adapter = protoware

                        } else {

                                llProtoware?.visibility = View.GONE
                                llNoInformation?.visibility = View.GONE
                        }
                    }

                    if(Common.isProtoware) {
                        var sizes=""
                        try {
                            // Sizes are joined with ", " and the trailing separator is trimmed, so
                            // S and M become "S, M". An empty list makes substring throw, and that
                            // leaves "S, M, "-style text as just "", while a null list also yields
                            // "".
                            for (item in data[position].sizes!!) {
                                sizes += item.name + ", "
                            }
                            try {
                                sizes = sizes.substring(0, sizes.length - 2)
                            }catch (e:Exception){
                                e.printStackTrace()
                            }
                        }catch (e:Exception){
                            e.printStackTrace()
                            sizes=""
                        }
                        tvStageText?.text = getString(R.string.lblStyle)
                       llWash?.visibility=View.VISIBLE
                        llSizes?.visibility=View.VISIBLE
                        tvWash?.text = " "+data[position].wash
                        tvSizes?.text = " "+sizes
                        tvVendorText?.text = context.getString(R.string.vendor)
                        tvVendor?.text = data[position].vendor?.name.toString()
                        tvProductsText?.text = context.getString(R.string.sampleSize) + ":"
                        tvProducts?.text = data[position].sampleSize.toString()
                        tvStage?.text = data[position].style?.styleNo
                        tvOrderSizeText?.text = getString(R.string.sampleType)
                        tvOrderSize?.text = data[position].sampleType
                        tvTime?.text = date2
                        tvDate?.text = date
                    }

                    // The brand logo is loaded into both the standard and the Vman image views.
                    // The !! requires both views to exist in recycler_item.
                    setPicture(context, data[position].brand?.logo.toString(), ivBrand!!,false)
                    setPicture(context, data[position].brand?.logo.toString(), ivBrandv!!,false)
                val sharedpreferences = activity?.getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
                // A preference value stored under the bare audit code is removed once the server
                // reports a P, F or H result and the value equals the code, ignoring case.
                val localStorageCodes = sharedpreferences?.getString(code, "")!!
                    val anim = AnimationDrawable()
                    val anim2 = AnimationDrawable()
                    val handler = Handler()
                    // The server's auditResult drives the main button. An empty result shows START
                    // or RESUME depending on audit-started.txt, while P, F and H show VIEW REPORT,
                    // set their status circle and hide edit and delete.
                    when (data[position].auditResult) {
                        "" -> {
                            try {
                                if (isAuditFileExist(context, code, "audit-started.txt")) {
                                    anim.addFrame(context.resources.getDrawable(R.drawable.blink_pending), 400)

                                    btnEdit?.visibility = View.INVISIBLE
                                    btnStart?.visibility=View.VISIBLE
                                    btnStart?.contentDescription = "RESUME"
                                    btnEditv?.visibility = View.INVISIBLE
                                    btnDelete?.visibility=View.INVISIBLE
                                    btnStartv?.visibility=View.VISIBLE
                                    btnStartv?.text = getString(R.string.resume)
                                    btnStartv?.contentDescription = "RESUME"

                                } else {
                                    anim.addFrame(context.resources.getDrawable(R.drawable.blink_not_started), 400)

                                    btnEdit?.visibility = View.VISIBLE
                                    btnStart?.visibility=View.VISIBLE
                                    btnStart?.contentDescription = "START"
                                    btnEditv?.visibility = View.VISIBLE
                                    btnStartv?.visibility=View.VISIBLE
                                    btnDelete?.visibility=View.VISIBLE
                                    btnStartv?.text = getString(R.string.start)
                                    btnStartv?.contentDescription = "START"
                                }

                            } catch (e: java.lang.Exception) {
                                Log.e("exception", e.toString())
                                e.printStackTrace()
                            }
                        }
                        "P" -> {
                            anim2.addFrame(context.resources.getDrawable(R.drawable.blink_pass), 0)
                            llBlink?.background = anim2
                            ivCircle?.background = context.resources.getDrawable(R.drawable.circle_green)
                            ivCirclev?.background = context.resources.getDrawable(R.drawable.circle_green)
                            btnEdit?.visibility =View.INVISIBLE
                            btnStart?.visibility=View.VISIBLE
                            btnStart?.contentDescription = "VIEW REPORT"
                            btnEditv?.visibility = View.INVISIBLE
                            btnDelete?.visibility=View.INVISIBLE
                            btnStartv?.visibility=View.VISIBLE
                            btnStartv?.text = getString(R.string.viewReport)
                            btnStartv?.contentDescription = "VIEW REPORT"

                            if (localStorageCodes.equals(code, true)) {
                                val editor = sharedpreferences.edit()
                                editor.remove(code)
                                editor.apply()
                            }
                        }
                        "F" -> {
                            anim2.addFrame(context.resources.getDrawable(R.drawable.blink_fail), 0)
                            llBlink?.background = anim2
                            ivCircle?.background = context.resources.getDrawable(R.drawable.circle_fail)
                            ivCirclev?.background = context.resources.getDrawable(R.drawable.circle_fail)
                            btnEdit?.visibility =View.INVISIBLE
                            btnStart?.visibility=View.VISIBLE
                            btnStart?.contentDescription = "VIEW REPORT"
                            btnEditv?.visibility = View.INVISIBLE
                            btnDelete?.visibility=View.INVISIBLE
                            btnStartv?.visibility=View.VISIBLE
                            btnStartv?.text = getString(R.string.viewReport)
                            btnStartv?.contentDescription = "VIEW REPORT"

                            if (localStorageCodes.equals(code, true)) {
                                val editor = sharedpreferences.edit()
                                editor.remove(code)
                                editor.apply()
                            }
                        }
                        "H" -> {
                            anim2.addFrame(context.resources.getDrawable(R.drawable.blink_hold), 0)
                            ivCircle?.background = context.resources.getDrawable(R.drawable.circle_pending)
                            ivCirclev?.background = context.resources.getDrawable(R.drawable.circle_pending)
                            btnEdit?.visibility =View.INVISIBLE
                            btnStart?.visibility=View.VISIBLE
                            btnStart?.contentDescription = "VIEW REPORT"
                            btnEditv?.visibility = View.INVISIBLE
                            btnDelete?.visibility=View.INVISIBLE
                            btnStartv?.visibility=View.VISIBLE
                            btnStartv?.text = getString(R.string.viewReport)
                            btnStartv?.contentDescription = "VIEW REPORT"
                            llBlink?.background = anim2

                            if (localStorageCodes.equals(code, true)) {
                                val editor = sharedpreferences.edit()
                                editor.remove(code)
                                editor.apply()
                            }
                        }
                    }

               // Permissions apply after the result branches. A schedules edit value of N hides
               // both edit buttons, and a schedules delete value of N hides the delete button,
               // whatever was set above.
               val loginData = getLoginData(context)

                val scheduleEdit = loginData.data?.loginData?.user?.permissions?.schedules?.edit

               if (scheduleEdit.equals("N", ignoreCase = true)){
                   btnEdit?.visibility = View.INVISIBLE
                   btnEditv?.visibility = View.INVISIBLE
               }

                    val audit = loginData.data?.loginData?.user?.permissions?.audits?.add
                    audit.equals("N", ignoreCase = true)

                    val auditDelete = loginData.data?.loginData?.user?.permissions?.schedules?.delete


                    if (auditDelete.equals("N", ignoreCase = true)){
                        btnDelete?.visibility = View.INVISIBLE
                    }

                    // Vman rows fill the alternate layout's labelled texts and hide the
                    // vendor-unit line when the unit name is empty. START or RESUME then depends
                    // only on audit-started.txt.
                    if (Common.isVman) {

                        tvInspector?.text = "${getString(R.string.inspector)}: ${getLoginData(context).data?.loginData?.user?.name}"
                        tvTimev?.text = "${data[position].auditDate?.date} (${code})"
                        tvVendorv?.text = "${context.getString(R.string.vendor)} ${data[position].vendor?.name}"
                        tvBrand?.text = "${getString(R.string.brand)} ${data[position].brand?.name}"
                        tvCategory?.text = "${getString(R.string.category)} ${data[position].category?.name}"
                        tvVendorUnit?.text = "${getString(R.string.vendorUnit)}: ${data[position].unit?.name}"
                        tvScore?.visibility = View.GONE
                        llButtons?.visibility = View.VISIBLE

                        if (data[position].unit?.name.equals("", ignoreCase = true)) {
                            tvVendorUnit?.visibility = View.GONE
                        }
                        tvInspector?.visibility = View.GONE
                        llProtoware?.visibility = View.GONE
                        llNoInformation?.visibility = View.GONE
                        if (isAuditFileExist(context,code,"audit-started.txt")) {
                            anim.addFrame(context.resources.getDrawable(R.drawable.blink_pending), 400)
                            btnEditv?.visibility = View.INVISIBLE
                            btnDelete?.visibility=View.INVISIBLE
                            btnStartv?.visibility=View.VISIBLE
                            btnStartv?.text = getString(R.string.resume)
                            btnStartv?.contentDescription = "RESUME"
                        } else {
                            anim.addFrame(context.resources.getDrawable(R.drawable.blink_not_started), 400)
                            btnEditv?.visibility = View.VISIBLE
                            btnStartv?.visibility=View.VISIBLE
                            btnDelete?.visibility=View.VISIBLE
                            btnStartv?.text = getString(R.string.start)
                            btnStartv?.contentDescription = "START"
                        }
                    }

                    // completed.txt overrides every earlier decision and hides the start, edit and
                    // delete buttons of both layouts.
                    if (isAuditFileExist(context, code, "completed.txt")) {
                        btnStart?.visibility = View.INVISIBLE
                        btnEdit?.visibility = View.INVISIBLE
                        btnDelete?.visibility = View.INVISIBLE

                        btnStartv?.visibility = View.INVISIBLE
                        btnEditv?.visibility = View.INVISIBLE
                    }

                    saveAuditData(context,data[position].auditCode.toString(),Gson().toJson(data[position]))
                    try {
                        // Repeats the merge performed in the resume branch, so the stored audit
                        // data combines the cached schedule with the Info preference entry
                        // whenever both exist. If either is missing, the row JSON saved at the top
                        // of bind stays.
                        val datas = JSONObject(getAuditDataSch(context,data[position].auditCode.toString())).getJSONObject("data")
                            .getJSONObject("auditData")
                        datas.put("auditCode", data[position].auditCode)
                        val auditData = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
                            .getString(data[position].auditCode + "auditData", "")
                        val tempData = JSONObject(auditData!!)
                        datas.put("auditor", tempData.getJSONObject("auditor"))
                        datas.put("reportId", data[position].reportId)
                        datas.put("auditStage", tempData.getJSONObject("auditStage"))
                        datas.put("brand", tempData.getJSONObject("brand"))
                        datas.put("vendor", tempData.getJSONObject("vendor"))
                        datas.put("po", tempData.getJSONObject("po"))
                        datas.put("style", tempData.getJSONObject("style"))
                        datas.put("styleComments", tempData.getJSONArray("styleComments"))
                        datas.put("orderQty", data[position].orderQty)
                        datas.put("sampleSize", data[position].sampleSize)
                        datas.put("completed", data[position].completed)
                        datas.put("auditResult", data[position].auditResult)
                        datas.put("commentsFeature", data[position].commentsFeature)
                        saveAuditData(context,data[position].auditCode.toString(), datas.toString())

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    try {
                        // The chat button shows only when commentsFeature is Y, ignoring case. Any
                        // exception here hides it.
                        if (data[position].commentsFeature.equals("Y", true)) {
                            btnChat?.visibility = View.VISIBLE
                        } else {
                            btnChat?.visibility = View.INVISIBLE
                        }
                    }catch (e:Exception){
                        btnChat?.visibility = View.INVISIBLE
                    }

                    if(Common.isProtoware){
                        btnEdit?.visibility = View.INVISIBLE
                    }

                    // With no cached schedule for the audit, a background fetch starts and the
                    // button switches to UPDATE. Each bind repeats the fetch while the cache stays
                    // empty.
                    val jsonObj = getAuditDataSch(context,data[position].auditCode.toString())

                    // UPDATE matches neither the START/RESUME branch nor the VIEW REPORT branch in
                    // onClick, so tapping the button does nothing until a later bind changes its
                    // label.
                    if(jsonObj.equals("",true)) {

                        getAuditData(data[position].auditCode.toString(),false)

                        btnStart?.setImageResource(R.drawable.icon_update)
                        btnStart?.contentDescription = "UPDATE"

                    }else {
                        if(!getAuditDataSch(context,data[position].auditCode.toString()).equals("",true)){
                            btnStart?.setImageResource(R.drawable.icon_circle_play)
                        }

                        // Only audits that have not been started are compared with the saved copy.
                        // A different timeStamp, ignoring case, triggers a refetch and shows
                        // UPDATE, while a started audit keeps its local data even if the server's
                        // copy changed.
                        if(!isAuditFileExist(requireActivity(),data[position].auditCode.toString(),"audit-started.txt")){
               try{

                        val savedAudit = Common.getAuditData(context,data[adapterPosition].auditCode.toString())
                           if(!data[position].timeStamp.equals(savedAudit.timeStamp,true)){
                        getAuditData(data[adapterPosition].auditCode.toString(),false)

                        btnStart?.setImageResource(R.drawable.icon_update)
                        btnStart?.contentDescription = "UPDATE"
                    }
                   }catch (e:java.lang.Exception){
                 e.printStackTrace()
               }
                        }
                    }
            }

            init {
                // The expandable layout is optional. When present it gets an overshoot
                // interpolator and this holder as its update listener, and onExpansionUpdate does
                // nothing with the updates.
                expandableLayout = itemView.findViewById(R.id.expandable_layout)
                if (expandableLayout != null) {
                    expandableLayout!!.interpolator = OvershootInterpolator()
                }
                if (expandableLayout != null) {
                    expandableLayout!!.setOnExpansionUpdateListener(this)
                }
                btnEdit = itemView.findViewById(R.id.btnEdit)
                btnStart = itemView.findViewById(R.id.btnStart)
                btnEditv = itemView.findViewById(R.id.btnEditv)
                btnStartv = itemView.findViewById(R.id.btnStartv)
                btnDelete = itemView.findViewById(R.id.btnDelete)
                btnChat = itemView.findViewById(R.id.btnChat)
                rlRootv = itemView.findViewById(R.id.rlRootv)
                ivBrand = itemView.findViewById(R.id.ivBrand)
                tvBrand = itemView.findViewById(R.id.tvBrand)
                tvStageText = itemView.findViewById(R.id.tvStageText)
                ivBrandv = itemView.findViewById(R.id.ivBrandv)
                llBlink = itemView.findViewById(R.id.llBlink)
                llNoInformation = itemView.findViewById(R.id.llNoInformation)
                llProtoware = itemView.findViewById(R.id.llProtoware)
                tvVendor = itemView.findViewById(R.id.tvVendor)
                tvVendorv = itemView.findViewById(R.id.tvVendorv)
                tvVendorUnit = itemView.findViewById(R.id.tvVendorUnit)
                tvStage = itemView.findViewById(R.id.tvStage)
                tvScore = itemView.findViewById(R.id.tvScore)
                llQuonda = itemView.findViewById(R.id.llQuonda)
                llButtons = itemView.findViewById(R.id.llButtons)
                tvProducts = itemView.findViewById(R.id.tvProducts)
                tvTime = itemView.findViewById(R.id.tvTime)
                tvTimev = itemView.findViewById(R.id.tvTimev)
                tvInspector = itemView.findViewById(R.id.tvInspector)
                tvCategory = itemView.findViewById(R.id.tvCategory)
                tvOrderSize = itemView.findViewById(R.id.tvOrderSize)
                rvProtoware = itemView.findViewById(R.id.rvProtoware)
                ivCircle = itemView.findViewById(R.id.ivCircle)
                ivCirclev = itemView.findViewById(R.id.ivCirclev)
                rlRoot = itemView.findViewById(R.id.rlRoot)
                llStage = itemView.findViewById(R.id.llStage)
                tvPo = itemView.findViewById(R.id.tvPo)
                tvRef = itemView.findViewById(R.id.tvRef)
                tvWash = itemView.findViewById(R.id.tvWash)
                tvSizes = itemView.findViewById(R.id.tvSizes)
                llCode = itemView.findViewById(R.id.llCode)
                tvCode = itemView.findViewById(R.id.tvCode)
                tvDate = itemView.findViewById(R.id.tvDate)
                tvVendorText = itemView.findViewById(R.id.tvVendorText)
                tvProductsText = itemView.findViewById(R.id.tvProductsText)
                tvOrderSizeText = itemView.findViewById(R.id.tvOrderSizeText)
                llVendor = itemView.findViewById(R.id.llVendor)
                llVendor = itemView.findViewById(R.id.llVendor)
                llRef = itemView.findViewById(R.id.llRef)
                llPo = itemView.findViewById(R.id.llPo)
                llStyle = itemView.findViewById(R.id.llStyle)
                tvStyle = itemView.findViewById(R.id.tvStyle)
                tvLabelStyle = itemView.findViewById(R.id.tvLabelStyle)
                llOrderSize = itemView.findViewById(R.id.llOrderSize)
                llWash = itemView.findViewById(R.id.llWash)
                llSizes = itemView.findViewById(R.id.llSizes)
                llProducts = itemView.findViewById(R.id.llProducts)
                // All action views share this holder's onClick, which tells them apart by view id.
                // The Vman root rlRootv gets no listener here.
                rlRoot?.setOnClickListener(this)
                btnEdit?.setOnClickListener(this)
                btnStart?.setOnClickListener(this)
                btnEditv?.setOnClickListener(this)
                btnStartv?.setOnClickListener(this)
                btnDelete?.setOnClickListener(this)
                btnChat?.setOnClickListener(this)
                rlRoot?.setOnLongClickListener(this)
            }

            override fun onExpansionUpdate(expansionFraction: Float, state: Int) {

            }

            override fun onLongClick(view: View?): Boolean {
                // A completed audit consumes the long press without showing a menu. A holder
                // without a position would index the list with -1.
                val position = adapterPosition

                // Completed audits get no popup menu
                if(Common.isAuditFileExist(context,data[position].auditCode.toString(),"completed.txt")){
                    return true
                }

                // The menu is built with the popup theme through a ContextThemeWrapper and
                // inflated from data_menu. Item visibility is then adjusted for the audit's local
                // state.
                val wrapper: Context = ContextThemeWrapper(
                    requireActivity(),
                    R.style.popup
                )
                val popup = PopupMenu(wrapper, view!!) //instantiating popup menu
                popup.menuInflater.inflate(R.menu.data_menu, popup.menu) //inflating menu from xml resource

                // An audit that has not been started offers only delete. A started one offers
                // export, reset and support email and hides delete.
                if(!Common.isAuditFileExist(context,data[position].auditCode.toString(),"audit-started.txt")){
                    val pop = popup.menu
                    pop.findItem(R.id.export).isVisible = false
                    pop.findItem(R.id.reset).isVisible = false
                    pop.findItem(R.id.supportEmail).isVisible = false
                }else{
                    val pop = popup.menu
                    pop.findItem(R.id.export).isVisible = true
                    pop.findItem(R.id.delete).isVisible = false
                    pop.findItem(R.id.reset).isVisible = true
                    pop.findItem(R.id.supportEmail).isVisible = true

                }

                // Delete is also hidden when the server marks the audit started or the user may
                // not delete schedules. Either condition records code+"Started"=Y in USER_INFO,
                // even when only the permission caused it.
                if(data[position].started.equals("Y",ignoreCase = true) || Common.getLoginData(context).data?.loginData?.user?.permissions?.schedules?.delete.equals("N",ignoreCase = true)){

                    val pop = popup.menu
                    pop.findItem(R.id.delete).isVisible = false

                    requireActivity().getSharedPreferences(Common.USER_INFO,Context.MODE_PRIVATE).edit().apply(){
                        putString(data[position].auditCode.toString()+"Started","Y")
                        apply() }
                }

                // dialog(false) asks to delete on the server, dialog(true) asks to export, reset
                // asks to clear local data, and support email zips and sends the folder. Returning
                // true marks every click as handled.
                popup.setOnMenuItemClickListener { item: MenuItem ->    //implementing setOnMenuItemClickListener

                    when(item.itemId){
                        R.id.delete    -> {
                            dialog(data[position].auditCode.toString(),false)
                        }

                        R.id.export   -> {
                            dialog(data[position].auditCode.toString(),true)
                        }

                        R.id.reset   -> {
                            dialogRemoveData(data[position].auditCode.toString(),true)
                        }

                        R.id.supportEmail -> {
                            supportEmail(data[position].auditCode.toString())
                        }

                    }

                    true
                }

                popup.show()
                return true
            }

            override fun onClick(view: View?) {
                // The previously selected holder is looked up before selectedItem changes, so its
                // highlight can be cleared. It is null when that row is not currently laid out.
                val selected = recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?
                if (view != null && view.id == R.id.rlRoot) {
                    if (selected != null) {
                        selected.rlRoot?.isSelected = false
                    }
                    val position = adapterPosition

                    // Tapping the selected row again clears the selection. Selecting any other row
                    // highlights it, collapses the app bar if it is the row at position 1, and
                    // shows a toast if the audit is completed.
                    if (position == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        rlRoot?.isSelected = true
                        selectedItem = position
                        if (adapterPosition == 1) {
                            val mAppBarLayout = activity!!.findViewById<View>(R.id.appbar) as AppBarLayout
                            mAppBarLayout.setExpanded(false, true)
                        }
                        if (isAuditFileExist(context, data[adapterPosition].auditCode.toString(), "completed.txt")) {
                            showToast(context, getString(R.string.inspectionCompleted))
                        }
                    }
                    try {
                        // audits and aStyleComments are assigned before the popup is created,
                        // because SharePopup reads them in createContentView. A row without
                        // comments opens no popup.
                        val styleComments = data[position].styleComments!!
                        if (styleComments.isNotEmpty()) {
                            audits = data[position]
                            aStyleComments = data[position].styleComments!!
                            SharePopup(requireActivity()).apply {
                                dismissOnClickBack = true
                            }.show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (view != null && view.id == R.id.rlRootv){
                    // The Vman root mirrors the standard selection logic but opens no popup.
                    if (selected != null) {
                        selected.rlRootv?.isSelected = false
                    }
                    val position = adapterPosition

                    if (position == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        rlRootv?.isSelected = true
                        selectedItem = position
                        if (adapterPosition == 1) {
                            val mAppBarLayout = activity!!.findViewById<View>(R.id.appbar) as AppBarLayout
                            mAppBarLayout.setExpanded(false, true)
                        }
                        if (isAuditFileExist(context, data[adapterPosition].auditCode.toString(), "completed.txt")) {
                            showToast(context, getString(R.string.inspectionCompleted))
                        }
                    }
                    val styleComments = data[position].styleComments!!
                    if (styleComments.isNotEmpty()) {

                    }
                } else if (view != null && view.id == R.id.btnChat) {
                    val position = adapterPosition
                    if (position != -1){
                        // Chat needs the cached schedule data. Without it, the tap starts a
                        // background fetch and asks the user to wait instead of opening
                        // ChatActivity.
                        if (getAuditDataSch(context, data[position].auditCode.toString()).equals("",true)) {
                            showToast(requireActivity(),getString(R.string.pleaseWaitWhilePrepareYourInspectionData))
                            getAuditData(data[position].auditCode.toString(), false)
                            return
                        }

                        startActivity(Intent(activity, ChatActivity::class.java).apply {
                            putExtra("AuditCode", this@TodayAudits.data[position].auditCode)
                        })
                    }
                } else if (view != null && view.id == R.id.btnStart) {
                    val position = adapterPosition
                    if (position != -1){
                        // The button's state is read from the contentDescription that bind set,
                        // not from its icon. START and RESUME share the same launch path.
                        if (btnStart?.contentDescription.toString().equals("START", true) ||
                                btnStart?.contentDescription.toString().equals("RESUME", true)) {

                            var strDeviceId = ""

                            try {
                                // A string template turns a null deviceId into the text "null".
                                // Such an audit matches neither the empty string nor this device's
                                // id and gets the device-conflict toast.
                                strDeviceId = "${data[position].auditor?.deviceId}"
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // Only an unassigned audit or one assigned to this device may be started here
                            if (strDeviceId.equals("", true) || strDeviceId.equals(getDeviceId(context), true)) {
                                // Protoware audits open their own start screen directly, without
                                // the cached-data check applied to the other variants.
                                if(isProtoware){
                                    startActivity(Intent(activity, pStartAuditActivity::class.java).apply {
                                        putExtra("AuditCode", this@TodayAudits.data[position].auditCode)
                                    })
                                } else {
                                    if (getAuditDataSch(context, data[position].auditCode.toString()).equals("",true)) {
                                        showToast(requireActivity(),getString(R.string.pleaseWaitWhilePrepareYourInspectionData))
                                        getAuditData(data[position].auditCode.toString(), false)
                                        return
                                    }

                                    // Common.auditCode is set before StartAuditActivity opens.
                                    // bind compares it with each row's code when the activity is
                                    // later relaunched with the Resume extra.
                                    Common.auditCode = data[position].auditCode.toString()
                                    startActivity(Intent(activity, StartAuditActivity::class.java).apply {
                                        putExtra("AuditCode", this@TodayAudits.data[position].auditCode)
                                    })
                                }
                            } else {
                                showToast(context, getString(R.string.deviceIdConduct))
                            }
                        }
                        // Viewing a report needs a network connection and the audit's cached
                        // schedule data. Without the cache, the tap starts a fetch and the user is
                        // asked to wait.
                        if (btnStart?.contentDescription.toString().equals("VIEW REPORT", true)) {
                            if (!isNetworkAvailable(context)) {
                                showToast(context, getString(R.string.connected))
                                return
                            }
                            val reportPosition = adapterPosition
                            if (reportPosition != -1){
                                if (getAuditDataSch(context, data[reportPosition].auditCode.toString()).equals("",true)) {
                                    showToast(requireActivity(),getString(R.string.pleaseWaitWhilePrepareYourInspectionData))
                                    getAuditData(data[reportPosition].auditCode.toString(), false)
                                    return
                                }
                                val intent =
                                    Intent(context, OverAllStatsActivity::class.java)
                                intent.putExtra(
                                    "AuditCode",
                                    data[reportPosition].auditCode
                                )
                                intent.putExtra("Type", false)
                                startActivity(intent)
                            }
                        }
                    }
                } else if (view != null && view.id == R.id.btnDelete){
                    val position = adapterPosition
                    dialog(data[position].auditCode, false)
                } else if (view != null && view.id == R.id.btnStartv) {
                    // This branch compares the button's displayed text, so it matches only when
                    // the start and resume strings render as START or RESUME, ignoring case.
                    if (btnStartv?.text.toString().equals("START", true) ||
                            btnStartv?.text.toString().equals("RESUME", true)
                        ) {
                            val position = adapterPosition
                            if (position == -1) return
                            // Only an empty deviceId or one equal to this device's id, ignoring
                            // case, may proceed. A null deviceId fails both tests and is refused.
                            if (!data[position].auditor?.deviceId.equals("")) {
                                if (!data[position].auditor?.deviceId.equals(
                                        getDeviceId(context),
                                        true
                                    )
                                ) {
                                    showToast(context, getString(R.string.deviceIdConduct))
                                    return
                                }
                            }

                            Common.auditCode = data[position].auditCode.toString()
                            // The audit is marked started locally before vChooseActivity opens, so
                            // the next bind shows RESUME for this row.
                            auditStarted(data[position].auditCode.toString())
                            startActivity(
                                Intent(
                                    activity,
                                    vChooseActivity::class.java
                                ).apply {
                                    putExtra(
                                        "AuditCode",
                                        this@TodayAudits.data[position].auditCode.toString()
                                    )
                                })
                    }
                    if (btnStartv?.contentDescription.toString().equals("VIEW REPORT", true)) {
                        if (!isNetworkAvailable(context)) {
                            showToast(context, getString(R.string.connected))
                            return
                        }
                        val intent2 =
                            Intent(context, OverAllStatsActivity::class.java)
                        intent2.putExtra(
                            "AuditCode",
                            data[adapterPosition].auditCode
                        )
                        intent2.putExtra("Type", false)
                        startActivity(intent2)
                    }
                } else if (view != null && view.id == R.id.btnEdit) {
                    // Editing a schedule needs a network connection and the same device check as
                    // starting. The standard edit button passes the audit's stage code to
                    // startSchedule.
                    if (!isNetworkAvailable(context)) {
                        showToast(context, getString(R.string.connected))
                        return
                    }
                    val position = adapterPosition
                    if (position != -1) {
                        if (!data[position].auditor?.deviceId.equals("")) {
                            if (!data[position].auditor?.deviceId.equals(
                                    getDeviceId(
                                        context
                                    ), true
                                )
                            ) {
                                showToast(context, getString(R.string.deviceIdEdit))
                                return
                            }
                        }
                        startSchedule(
                            context,
                            data[position].reportId.toString(),
                            "",
                            data[position].auditCode.toString(),
                            data[position].auditStage?.code.toString()
                        )
                    }
                } else if (view != null && view.id == R.id.btnEditv) {
                    if (!isNetworkAvailable(context)) {
                        showToast(context, getString(R.string.connected))
                        return
                    }
                    val position = adapterPosition
                    if (position != -1) {
                        if (!data[position].auditor?.deviceId.equals("")) {
                            if (!data[position].auditor?.deviceId.equals(
                                    getDeviceId(
                                        context
                                    ), true
                                )
                            ) {
                                showToast(context, getString(R.string.deviceIdEdit))
                                return
                            }
                        }
                        // The Vman edit button passes an empty stage code and otherwise calls
                        // startSchedule the same way as btnEdit.
                        startSchedule(
                            context,
                            data[position].reportId.toString(),
                            "",
                            data[position].auditCode.toString(),
                            ""
                        )
                    }
                }
            }


            fun getLlStyle(): LinearLayout? {
                return llStyle
            }

            fun setLlStyle(llStyle: LinearLayout?) {
                this.llStyle = llStyle
            }


            fun getLlCode(): LinearLayout? {
                return llCode
            }

            fun setLlCode(llCode: LinearLayout?) {
                this.llCode = llCode
            }

            fun getLlVendor(): LinearLayout? {
                return llVendor
            }

            fun setLlVendor(llVendor: LinearLayout?) {
                this.llVendor = llVendor
            }

            fun getLlRef(): LinearLayout? {
                return llRef
            }

            fun setLlRef(llRef: LinearLayout?) {
                this.llRef = llRef
            }


            fun getLlPo(): LinearLayout? {
                return llPo
            }

            fun setLlPo(llPo: LinearLayout?) {
                this.llPo = llPo
            }

            fun getLlOrderSize(): LinearLayout? {
                return llOrderSize
            }

            fun setLlOrderSize(llOrderSize: LinearLayout?) {
                this.llOrderSize = llOrderSize
            }

            fun getLlWash(): LinearLayout? {
                return llWash
            }

            fun setLlWash(llWash: LinearLayout?) {
                this.llWash = llWash
            }

            fun getLlSizes(): LinearLayout? {
                return llSizes
            }

            fun setLlSizes(llSizes: LinearLayout?) {
                this.llSizes = llSizes
            }

            fun getLlProducts(): LinearLayout? {
                return llProducts
            }

            fun setLlProducts(llProducts: LinearLayout?) {
                this.llProducts = llProducts
            }
        }

        /**
         * There is a single row layout for every variant. bind decides at bind time which of its
         * two roots is visible.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_item, parent, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // bind() reads its row through adapterPosition.
            holder.bind()
        }

        override fun getItemCount(): Int {
            return data.size
        }

    }

    /**
     * A blurred popup that repeats the tapped row's header and lists its style comments. All
     * content comes from the fragment's audits and aStyleComments fields, which onClick sets
     * before calling show.
     */
    inner class SharePopup(context: Context) : BlurPopupWindow(context) {
        var tvClose1: TextView? = null
        var rvProtoware: RecyclerView? = null
        var ivClose: ImageView? = null
        var llNoInformation: LinearLayout? = null
        var llProtoware: LinearLayout? = null
        var llRef: LinearLayout? = null
        var llPo: LinearLayout? = null
        var tvCode: TextView? = null
        var tvVendor: TextView? = null
        var tvProductsText: TextView? = null
        var tvProducts: TextView? = null
        var tvStage: TextView? = null
        var tvOrderSizeText: TextView? = null
        var tvOrderSize: TextView? = null
        var tvTime: TextView? = null
        var tvDate: TextView? = null
        var tvVendorText: TextView? = null
        var tvRef: TextView? = null
        var llStage: LinearLayout? = null
        var tvPo: TextView? = null
        var ivBrand: ImageView? = null

        /**
         * Inflates the comments layout and fills the header the same way bind does. Date and time
         * parse failures leave those texts empty rather than stopping the popup.
         */
        override fun createContentView(parent: ViewGroup): View {
            val v = LayoutInflater.from(context).inflate(
                R.layout.protoware_comments_model,
                parent,
                false
            )
            ivClose = v.findViewById<ImageView>(R.id.ivClose)
            llRef = v.findViewById(R.id.llRef)
            llPo = v.findViewById(R.id.llPo)
            tvCode = v.findViewById<TextView>(R.id.tvCode)
            tvVendor = v.findViewById<TextView>(R.id.tvVendor)
            tvProductsText = v.findViewById<TextView>(R.id.tvProductsText)
            tvProducts = v.findViewById<TextView>(R.id.tvProducts)
            tvStage = v.findViewById<TextView>(R.id.tvStage)
            tvOrderSizeText = v.findViewById<TextView>(R.id.tvOrderSizeText)
            tvOrderSize = v.findViewById<TextView>(R.id.tvOrderSize)
            tvTime = v.findViewById<TextView>(R.id.tvTime)
            tvDate = v.findViewById<TextView>(R.id.tvDate)
            tvVendorText = v.findViewById<TextView>(R.id.tvVendorText)
            tvRef = v.findViewById(R.id.tvRef)
            llStage = v.findViewById<LinearLayout>(R.id.llStage)
            tvPo = v.findViewById<TextView>(R.id.tvPo)
            ivBrand = v.findViewById(R.id.ivBrand)
            ivClose = v.findViewById<ImageView>(R.id.ivClose)
            tvClose1 = v.findViewById<TextView>(R.id.tvClose1)
            rvProtoware = v.findViewById<RecyclerView>(R.id.rvProtoware)
            llNoInformation = v.findViewById<LinearLayout>(R.id.llNoInformation)
            llProtoware = v.findViewById<LinearLayout>(R.id.llProtoware)
            Common.setPicture(context, audits.brand?.logo.toString(), ivBrand!!, false)
            llRef?.visibility = View.GONE
            llPo?.visibility = View.GONE
            val date = SimpleDateFormat("yyyy-MM-dd")
            val outputDateFormat = SimpleDateFormat("dd MMM yyyy")

            var cDate: String? = ""
            try {
                cDate = outputDateFormat.format(date.parse(audits.auditDate!!.date!!)!!)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            var time: String? = ""

            val dateTime = SimpleDateFormat("HH:mm:ss")
            val outputTime = SimpleDateFormat("hh:mm a")

            try {
                time = outputTime.format(dateTime.parse(audits.auditDate!!.startTime!!)!!)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            tvCode?.text = audits.auditCode

            // Only rows that are neither Vman nor Protoware get the detailed header. Other
            // variants show just the code, the brand and the comments.
            if (!Common.isVman && !Common.isProtoware) {
                tvVendor?.text = audits.vendor?.name.toString()
                tvProductsText?.text = context.getString(R.string.sampleSize) + ": "
                tvProducts?.text = audits.sampleSize.toString()
                tvStage?.text = audits.auditStage?.name
                tvOrderSizeText?.text = context.getString(R.string.orderSize) + " "
                tvOrderSize?.text = audits.orderQty.toString()
                if (audits.auditStage?.code.equals("PM", true)) {
                    tvOrderSizeText?.text = context.getString(R.string.style) + ": "
                    tvOrderSize?.text = audits.style?.styleNo.toString()
                }
                tvTime?.text = time
                tvDate?.text = cDate

                if (audits.reportId != null && audits.reportId == 69) {
                    tvTime?.text = time
                    tvDate?.text = cDate
                    tvVendorText?.text = getString(R.string.factoryCode)
                    // A vendor name shorter than three characters is shown whole; a null name
                    // leaves the field null instead.
                    tvVendor?.text = audits.vendor?.name?.take(3)
                    tvRef?.text = audits.style?.referenceNo
                    llStage?.visibility = View.GONE

                    llRef?.visibility = View.VISIBLE
                    llPo?.visibility = View.VISIBLE
                    tvPo?.text = audits.po?.poNo
                }

            }

            val lp = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.gravity = Gravity.CENTER
            v.layoutParams = lp
            // setPadding takes pixels, so the 100 px top inset is larger or smaller on screen
            // depending on density.
            v.setPadding(0, 100, 0, 0)
            v.visibility = View.VISIBLE


            // aStyleComments is asserted non-null. With comments, a vertical list is shown, and
            // without them the no-information view appears instead.
            if (aStyleComments!!.isNotEmpty()) {
                val protoware = RvProtoware(requireActivity(), aStyleComments!!)
                rvProtoware?.layoutManager = LinearLayoutManager(requireActivity())
                rvProtoware?.adapter = protoware
                llProtoware?.visibility = View.VISIBLE
                llNoInformation?.visibility = View.GONE
            } else {
                llProtoware?.visibility = View.GONE
                llNoInformation?.visibility = View.VISIBLE
            }



            ivClose?.setOnClickListener(View.OnClickListener {
                dismiss()
            })

            tvClose1?.setOnClickListener(View.OnClickListener {
                dismiss()
            })

            return v
        }

        /**
         * The layout listener removes itself on the first global layout and does nothing else.
         */
        override fun onShow() {
            super.onShow()
            contentView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            )
        }

        override fun createDismissAnimator(): ObjectAnimator? {
            val end = contentView.measuredHeight / 2
            return null
        }

        override fun createShowAnimator(): ObjectAnimator? {
            return null
        }

        /**
         * Sets a scale ratio of 0.25, a blur radius of 8 and a tint for popups built through it.
         * onClick constructs SharePopup directly, so these settings are not applied to that popup.
         */
        inner class Builder(context: Context?) :
            BlurPopupWindow.Builder<SharePopup>(context) {
            init {
                setScaleRatio(0.25f)
                    .setBlurRadius(8f)
                    .setTintColor(0x30000000)
            }

            override fun createPopupWindow(): SharePopup {
                return SharePopup(mContext)
            }
        }
    }

    /**
     * Renders style comments as one HTML-styled line each, showing date, bold user name and
     * comment text, with a picture loaded through Common.setPicture.
     */
    inner class RvProtoware(ctx: Context, data: List<StyleComments>) :
        RecyclerView.Adapter<RvProtoware.ViewHolder>() {

        private val mInflater: LayoutInflater
        var ctx: Context
        var data: List<StyleComments>

        init {
            this.mInflater = LayoutInflater.from(ctx)
            this.data = data
            this.ctx = ctx
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v: View = mInflater.inflate(R.layout.rv_protoware_item, parent, false)
            return ViewHolder(v, ctx)
        }


        /**
         * The date and user parts share the tabColor resource. Each comment line is the date
         * segment, the name segment and the comment segment concatenated.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            var date = "<font color='" + Color.parseColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.tabColor
                    )
                )
            ) + "'> "+ data[position].date+"|</font>"

            var name = "<font color='" + Color.parseColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.tabColor
                    )
                )
            ) + "'><b> "+ data[position].user+": </b></font>"

            // Masking with 0xFFFFFF keeps only the RGB part of the parsed color, and %06X prints
            // it as six hex digits, so the comment text gets the font color "#717B8B".
            var comments = "<font color='" + String.format(
                "#%06X",
                0xFFFFFF and Color.parseColor(
                    "#717B8B"
                )
            ) + "'>"+ data[position].comments+"</font>"

            holder.tvProtoware.text = Html.fromHtml("$date$name$comments")
            Common.setPicture(
                ctx,
                data[position].picture.toString(),
                holder.ivProtoware,
                true
            )

        }


        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * Holds the text and image views for one comment. It registers a click listener whose
         * handler is empty, so tapping a comment has no effect.
         */
        inner class ViewHolder(itemView: View, ctx: Context) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
            var tvProtoware: TextView
            var ivProtoware: ImageView
            var ctx: Context

            init {
                tvProtoware = itemView.findViewById(R.id.tvProtoware)
                ivProtoware = itemView.findViewById(R.id.ivProtoware)
                itemView.setOnClickListener(this)
                this.ctx = ctx
            }

            override fun onClick(v: View) {}
        }
    }
}
