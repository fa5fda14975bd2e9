/*
 * Shows past audits as a paged list. Each page is fetched by POST from an endpoint chosen by the
 * app mode, and the first page is cached to a file that is replayed when the device is offline. A
 * successful page is appended to the shared data list, and each audit is stored in preferences.
 * The first page, and any offline replay, also rebuilds a summary carousel whose selected card
 * switches the host activity between its calendar, tabbed and stats panels. Row binding reads
 * per-audit files, cached detail data and user permissions to choose each row's controls, and
 * fetches missing detail data in the background. Common.isPastAuditCalled gates getAudits, so
 * another page is requested only after the scroll listener clears it.
 */
package com.melnetro.qbeta

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.VectorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.melnetro.qbeta.app.BlurPopupWindow
import com.melnetro.qbeta.app.EndlessScrollListener
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.infinitecycleviewpager.HorizontalInfiniteCycleViewPager
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.Login
import com.melnetro.qbeta.models.StyleComments
import com.melnetro.qbeta.models.TabAudits
import com.melnetro.qbeta.protoware.pQaReportDetails
import com.melnetro.qbeta.vman.vOverallStatsActivity
import com.melnetro.qbeta.vsn.HorizontalPagerAdapterVSN

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * Most panel views used here belong to the host activity, not to this fragment's layout. The
 * carousel lookup uses !!, so the activity must already hold a view with id hicvpPast when this
 * fragment's view is created.
 */
class PastAuditsFragment : Fragment() {
    var flCalendar: FrameLayout? = null
    var flStats: FrameLayout? = null
    var tabLayout: TabLayout? = null
    var viewPager: ViewPager? = null
    var tvNoAudits: TextView? = null
    /**
     * Adapter for the audit list. It is created only when the first page arrives in settingData,
     * and later pages reuse it through notifyDataSetChanged.
     */
    var pastAudits: PastAudits? = null
    /**
     * Set by each row bind that has style comments, so it ends up holding the inline adapter of
     * the most recently bound such row, not of any particular audit.
     */
    var protoware: RvProtoware? = null
    /**
     * One progress dialog serves both the online and offline paths. Each path hides and dismisses
     * it itself, inside try blocks, because showing it may have failed.
     */
    var progressBox =
        ProgressBox()
    /**
     * Accumulates audits across pages. The PastAudits adapter receives this same list object, so
     * what addAll appends in settingData is what the adapter shows after a refresh.
     */
    var data = ArrayList<Audits>()
    var horizontalPagerAdapter: HorizontalPagerAdapterVSN? = null
    /**
     * Current page number. It starts at 1 and is set to page + 1 by the scroll listener before
     * each further request. It is read when a response arrives to decide whether to cache it,
     * create the adapter and build the carousel.
     */
    private var iPageNo: Int = 1
    var recyclerView: RecyclerView? = null
    var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Built in init but attached to the RecyclerView only in settingData, so no further page can
     * load until a first non-empty page has been shown.
     */
    var endlessScrollListener: EndlessScrollListener? = null
    var horizontalInfiniteCycleViewPagerPast: HorizontalInfiniteCycleViewPager? = null
    /**
     * Comments of the last tapped row. They reach SharePopup through this field because
     * createContentView reads it, so it must be set before the popup is created.
     */
    var aStyleComments: List<StyleComments>? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.past_audits_fragment, container, false)
        // init stores views that getAudits and settingData later dereference with !!, so it must
        // run before any request is made.
        init(view)
        return view
    }

    /**
     * Rebuilds the summary carousel from the response's audit and sample counts. On the first page
     * only, it attaches the listener that swaps the host panels. Common.alAuditDataPast is cleared
     * first, so after a successful call it holds exactly the one Information entry made here.
     */
    private fun settingHorizontalAdapter(response: TabAudits) {
        Common.alAuditDataPast.clear()
        // Looked up now but forced with !! further down, before the page check. A missing
        // CalendarFragment in calContainer therefore throws on every call, not only on the first
        // page.
        val fragment =
            fragmentManager?.findFragmentById(R.id.calContainer) as CalendarFragment?
        val information = Information()
        // Each summary count is forced with !!. A response lacking any level of
        // data.auditsData.summary.audits throws here and leaves alAuditDataPast empty; the
        // caller's try block then catches it before the carousel is touched.
        information.iTotalAudits = response.data!!.auditsData!!.summary!!.audits!!.total!!
        information.iLeftAudits = response.data!!.auditsData!!.summary!!.audits!!.pending!!
        information.iCompletedAudits = response.data!!.auditsData!!.summary!!.audits!!.completed!!
        information.sCompletedAudits = getString(R.string.completed)
        information.sLeftAudits = getString(R.string.pending)
        information.sTotalAudits = getString(R.string.inspectionsIn30Days)
        // In Vman mode the sample counts are not read from the response at all; each is set to the
        // fixed text "1".
        if (!Common.isVman) {
            information.pendingSamples =
                response.data!!.auditsData!!.summary!!.samples!!.pending.toString()
            information.inspectedSamples =
                response.data!!.auditsData!!.summary!!.samples!!.inspected.toString()
            information.totalSamples =
                response.data!!.auditsData!!.summary!!.samples!!.total.toString()
        } else {
            information.pendingSamples = "1"
            information.inspectedSamples = "1"
            information.totalSamples = "1"
        }
        Common.alAuditDataPast.add(information)

        // The adapter receives both the past and the today lists plus a "past" tag. The today list
        // is whatever Common.alAuditDataToday holds at this moment.
        horizontalPagerAdapter = HorizontalPagerAdapterVSN(
            requireActivity(),
            Common.alAuditDataPast,
            Common.alAuditDataToday, "past"
        )

        horizontalInfiniteCycleViewPagerPast!!.adapter = horizontalPagerAdapter
        // A scroll duration of 250 with the platform's linear interpolator makes card changes move
        // at a constant speed.
        horizontalInfiniteCycleViewPagerPast!!.setScrollDuration(250)
        horizontalInfiniteCycleViewPagerPast!!.interpolator =
            AnimationUtils.loadInterpolator(requireActivity(), android.R.anim.linear_interpolator)

        val marginHorizontal = -70f

        // Converts -70 dp to pixels for the current screen density. At a density of 2.0 this gives
        // -140 px, and the negative value is handed to minPageScaleOffset below.
        val marginMinPagerOffset = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            marginHorizontal, resources.displayMetrics
        )
        // Pages scale between 0.5 and 1.0 of full size, with the centre page offset by 35 and the
        // smallest pages pulled in by the negative pixel offset.
        horizontalInfiniteCycleViewPagerPast!!.mediumScaled =
            true
        horizontalInfiniteCycleViewPagerPast!!.maxPageScale = 1.0f
        horizontalInfiniteCycleViewPagerPast!!.minPageScale = 0.5f
        horizontalInfiniteCycleViewPagerPast!!.centerPageScaleOffset = 35f
        horizontalInfiniteCycleViewPagerPast!!.minPageScaleOffset = marginMinPagerOffset
        // Moves one card past the current real position right after the adapter is set, so a fresh
        // adapter does not open on its first card.
        horizontalInfiniteCycleViewPagerPast!!.currentItem =
            horizontalInfiniteCycleViewPagerPast!!.realItem + 1
        val calendarFragment = fragment!!
        // Later pages return here, so the page-change listener is attached only by calls made
        // while iPageNo is 1. The adapter and scale settings above are still reapplied on every
        // call.
        if (iPageNo > 1) {
            return
        }
        horizontalInfiniteCycleViewPagerPast!!.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Branches on realItem, the carousel's position among the real cards, instead of the
            // raw position argument, which can differ for an infinite pager.
            override fun onPageSelected(position: Int) {
                when (horizontalInfiniteCycleViewPagerPast!!.realItem) {
                    0 -> {
                        // The calendar switch runs 300 ms later on a Handler bound to the current
                        // thread's looper. If another card is selected during that window, the
                        // delayed block still runs and shows the calendar.
                        val handler = Handler()
                        handler.postDelayed({
                            Log.e("calCalled", "1")
                            flStats!!.visibility = View.GONE
                            tabLayout!!.visibility = View.GONE
                            viewPager!!.visibility = View.GONE
                            flCalendar!!.visibility = View.VISIBLE
                            // Requests the current month as yyyy-MM, e.g. year first then a
                            // two-digit month. A Common.bCheckData of true skips the reload; the
                            // scroll listener clears that flag before each further page.
                            val monthName = SimpleDateFormat("yyyy-MM").format(Date())
                            try {
                                if (!Common.bCheckData) {
                                    calendarFragment.getAudits(monthName)
                                }
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }
                        }, 300)

                    }
                    // Card 1 shows the tab strip and its pager at once, with no delay, and hides
                    // the stats and calendar frames.
                    1 -> {
                        flStats!!.visibility = View.GONE
                        flCalendar!!.visibility = View.GONE
                        tabLayout!!.visibility = View.VISIBLE
                        viewPager!!.visibility = View.VISIBLE
                    }
                    // Card 2 shows the stats frame immediately. After 300 ms it loads the chart
                    // unless the stats fragment already reports isChart as true.
                    2 -> {
                        flStats!!.visibility = View.VISIBLE
                        flCalendar!!.visibility = View.GONE
                        tabLayout!!.visibility = View.GONE
                        viewPager!!.visibility = View.GONE
                        val handler = Handler()
                        handler.postDelayed({
                            try {
                                // The stats fragment is found through fragmentManager when the
                                // delayed block runs. A missing manager or fragment becomes a
                                // NullPointerException, which the catch below logs.
                                val statsFragment =
                                    fragmentManager!!.findFragmentById(R.id.statsContainer) as OverAllStatsFragment?
                                if (!statsFragment!!.isChart) {
                                    statsFragment.getChartData(true)
                                }
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }
                        }, 300)
                    }
                }


            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Stores the list views from this fragment's layout and the panel views from the host
     * activity, then prepares the listener that requests later pages.
     */
    private fun init(view: View) {
        recyclerView = view.findViewById(R.id.rvPastAudits)
        tvNoAudits = view.findViewById(R.id.tvNoAudits)
        linearLayoutManager = LinearLayoutManager(context)
        recyclerView!!.layoutManager = linearLayoutManager
        tvNoAudits = view.findViewById(R.id.tvNoAudits)
        viewPager = requireActivity().findViewById(R.id.viewpager)
        tabLayout = requireActivity().findViewById(R.id.tabs)
        flStats = requireActivity().findViewById(R.id.flStats)
        flCalendar = requireActivity().findViewById(R.id.flCalendar)
        horizontalInfiniteCycleViewPagerPast =
            requireActivity().findViewById(R.id.hicvpPast)
        // The carousel is made visible here, although it is filled only after the first successful
        // response.
        horizontalInfiniteCycleViewPagerPast!!.visibility = View.VISIBLE
        endlessScrollListener = object :
            EndlessScrollListener(linearLayoutManager) {

            // Runs only with a network connection, so scrolling to the end offline loads nothing.
            // It clears both gates, so getAudits is not skipped and the calendar reload is
            // re-enabled. It then requests page + 1; for example, page 1 from the listener sets
            // iPageNo to 2 and calls getAudits("2").
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                if (Common.isNetworkAvailable(requireActivity())) {
                    iPageNo = page + 1
                    Common.bCheckData = false
                    Common.isPastAuditCalled = false
                    getAudits(iPageNo.toString())
                }
            }
        }
    }

    /**
     * Fetches one page unless Common.isPastAuditCalled is already true. Online, it posts to a
     * mode-specific endpoint and applies the reply on the UI thread. Offline, it replays the
     * cached first page from a mode-specific file. Either way the flag becomes true only after a
     * status-200 body has been applied, so a failed or rejected request leaves later calls free to
     * retry.
     */
    fun getAudits(pageId: String) {
        if (!Common.isPastAuditCalled) {
            try {

                // Shown on every attempt, and each branch below closes it. A failure to show is
                // only logged, so the request still goes out.
                progressBox.show(requireActivity())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                if (Common.isNetworkAvailable(requireActivity())) {
                    var client =
                        OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS)
                            .readTimeout(300, TimeUnit.SECONDS).build()
                    // Endpoint precedence: Vman wins over Protoware, and every other mode, Qmip
                    // included, uses the quonda path.
                    var URL = "quonda/audits.php"
                    if (Common.isVman)
                        URL = "vman/audits.php"
                    else if (Common.isProtoware)
                        URL = "protoware/audits.php"
                    // The page number travels as pageId; the other two arguments are the same for
                    // every page requested here.
                    var requestBody = APIParams.auditsParams("", "Y", pageId)
                    var request: Request =
                        API.POST(requireContext(), URL, requestBody)!!
                    // The progress dialog is dismissed by the callback
                    client.newCall(request).enqueue(object : Callback {
                        // Runs on OkHttp's background thread. The dialog is closed on the UI
                        // thread only while the fragment is attached, and isPastAuditCalled stays
                        // false, so a later call can retry.
                        override fun onFailure(call: Call, e: IOException) {
                            if (activity != null) {
                                    activity!!.runOnUiThread {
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
                            // The body is read to a string on the background thread before
                            // switching threads, because an OkHttp response body can be consumed
                            // only once. A response without a body fails the !! here, before
                            // anything reaches the UI thread.
                            val sResponse = response.body!!.string()
                            if (activity != null) {
                                // Parsing and all view work happen on the UI thread. They are
                                // skipped entirely if the fragment has lost its activity by then.
                                activity?.runOnUiThread {
                                    try {
                                        val auditList = Gson().fromJson(sResponse, TabAudits::class.java)
                                        // Success means the JSON status field equals 200,
                                        // independent of the HTTP code. Any other status shows the
                                        // server's message, and a null message throws into the
                                        // catch below.
                                        if (auditList.status != null && auditList.status == 200) {
                                                Log.e("response",sResponse)
                                                // The first page's raw response is cached before
                                                // use, so the offline branch can replay it; later
                                                // pages would replace it in the same file.
                                                if (iPageNo == 1) savingData(sResponse)
                                                // The caching and carousel decisions around this
                                                // call read iPageNo when the reply arrives, not
                                                // pageId. A call made with another pageId while
                                                // iPageNo is 1 is therefore treated as the first
                                                // page.
                                                settingData(auditList, pageId)
                                                if (iPageNo == 1){
                                                    settingHorizontalAdapter(auditList)
                                                }
                                                // Set only after the page was applied. It blocks
                                                // further getAudits calls until the scroll listener
                                                // clears it for the next page.
                                                Common.isPastAuditCalled = true


                                            try {
                                                // Stores the logout value from the response for the
                                                // rest of the app; any exception while reading it is
                                                // logged and ignored.
                                                Common.LOGOUT =
                                                    auditList.logout
                                            } catch (e: java.lang.Exception) {
                                                e.printStackTrace()
                                            }
                                        } else {
                                            Common.showToast(
                                                activity!!,
                                                auditList.message!!
                                            )
                                        }
                                    } catch (e: Exception) {
                                        Log.e("Exception1", e.toString())
                                        e.printStackTrace()
                                    }
                                    // Runs after both the success and the failure handling,
                                    // because it follows the catch instead of sitting inside it.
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
                } else {
                    try {
                        // Starts from the default cache file and replaces it per mode in the order
                        // Protoware, Qmip, Vman. With several mode flags set, the last matching
                        // one wins.
                        var data: String =
                            Common.readDirFile(requireActivity(), "past-audits.txt")

                        if (Common.isProtoware)
                            data = Common.readDirFile(requireActivity(), "past-audits-p.txt")
                        if (Common.isQmip)
                            data = Common.readDirFile(
                                requireActivity(),
                                "past-audits-qmip.txt"
                            )
                        if (Common.isVman)
                            data = Common.readDirFile(requireActivity(), "past-audits-v.txt")

                        // Gson returns null for empty input, and the status access then throws;
                        // malformed JSON throws directly. Both lead into the outer catch.
                        var auditList = Gson().fromJson(data, TabAudits::class.java)
                        if (auditList.status != null && auditList.status == 200) {
                            settingData(auditList, pageId)
                            // Unlike the online path, the offline path rebuilds the carousel for
                            // any pageId, not only the first page.
                            settingHorizontalAdapter(auditList)
                            Common.isPastAuditCalled = true
                        } else {
                            // A missing or invalid cache raises an exception and goes to the catch
                            // below, which closes the dialog and shows the same message. A non-200
                            // cached status shows a connection message.
                            Common.showToast(requireActivity(), getString(R.string.connected))
                        }
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        Log.e("Exception --Off", e.toString())
                        e.printStackTrace()
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                        Common.showToast(requireActivity(), getString(R.string.connected))
                    }
                }
            } catch (e: Exception) {
                // Catches failures raised before the request is queued, such as a null request
                // from API.POST or a failing network check.
                e.printStackTrace()
            }
        }
    }

    /**
     * Applies one page to the list. An empty first page shows the no-audits text. A non-empty page
     * is appended, stored per audit in preferences and shown. An empty later page changes nothing,
     * so the rows already loaded stay on screen.
     */
    private fun settingData(
        auditList: TabAudits,
        pageId: String
    ) {
        // pageId is compared ignoring case, and "1" is the only value that counts as the first
        // page here. The adapter decision further down uses iPageNo instead.
        if (auditList.data!!.auditsData!!.auditList!!.isEmpty() && pageId.equals("1", true)) {
            recyclerView!!.visibility = View.GONE
            tvNoAudits!!.visibility = View.VISIBLE
        }
        if (!auditList.data!!.auditsData!!.auditList!!.isEmpty()) {
            // Pages are appended as they come, so a page delivered twice would show its audits
            // twice; nothing here removes duplicates.
            data.addAll(auditList.data!!.auditsData!!.auditList!!)
            var sharedPreference: SharedPreferences? = null
            // Without an activity the editor stays null. The loop below still runs
            // discardInspection for each audit, and only the preference writes are skipped.
            if (activity != null) {
                sharedPreference =
                    activity!!.getSharedPreferences(
                        Common.USER_INFO,
                        Context.MODE_PRIVATE
                    )
            }
            var editor: SharedPreferences.Editor? = null
            if (sharedPreference != null)
                editor = sharedPreference.edit()
            for (i in auditList.data?.auditsData?.auditList!!) {
                if (editor != null)
                    // Each audit is written as JSON under its code followed by AuditData, in the
                    // USER_INFO preferences. A single apply after the loop commits the whole page.
                    editor.putString(i.auditCode + "AuditData", Gson().toJson(i))
                // Called for every audit on the page, whatever its status or stored files.
                Common.discardInspection(requireActivity(), i.auditCode.toString())
            }
            if (editor != null)
                editor.apply()
            recyclerView!!.visibility = View.VISIBLE
            tvNoAudits!!.visibility = View.GONE

            // The adapter is created once, on the first page, around the shared data list. For
            // later pages, the notifyDataSetChanged below redraws the grown list.
            if (iPageNo == 1) {
                pastAudits = PastAudits(requireActivity(), recyclerView!!, data)
                recyclerView!!.adapter = pastAudits
            }
            recyclerView!!.addOnScrollListener(endlessScrollListener!!)
            // A full refresh rebinds every visible row, which reruns the file checks, preference
            // reads and possible detail fetches in bind.
            pastAudits!!.notifyDataSetChanged()
        }
    }

    /**
     * Rebinds visible rows when the fragment returns, so each bind re-reads audit files,
     * permissions and cached detail data that may have changed meanwhile.
     */
    override fun onResume() {
        super.onResume()
        pastAudits?.notifyDataSetChanged()
    }

    /**
     * Caches the raw page under a file chosen by mode. Qmip is checked first. The Protoware branch
     * writes the same file the offline path reads in that mode.
     */
    private fun savingData(sResponse: String) {
        if (Common.isQmip)
            Common.writeDirFile(requireActivity(), sResponse, "past-audits-qmip.txt", true)
        else if (Common.isVman)
            Common.writeDirFile(requireActivity(), sResponse, "past-audits-v.txt", true)
        else if (Common.isProtoware)
            Common.writeDirFile(requireActivity(), sResponse, "past-audits-p.txt", true)
        else
            Common.writeDirFile(requireActivity(), sResponse, "past-audits.txt", true)
    }

    /**
     * Fetches the detail data for one audit and stores it with Common.saveAuditDataSch. bind and
     * onClick read that data to decide whether an audit is ready to open. The endpoint is the
     * quonda path in every mode, and the reply is handled on the UI thread.
     */
    private fun getAuditData(auditCode: String) {
        var client =
            OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS).build()
        val URL = "quonda/audit-data.php"
        var requestBody = APIParams.getEmailParams(auditCode)
        var request: Request = API.POST(requireContext(), URL, requestBody)!!
        client.newCall(request).enqueue(object : Callback {
            // A network failure is only logged. The row keeps its UPDATE state until a later bind
            // asks again.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()
                Log.e("response", sResponse)
                // requireActivity throws if the fragment is detached when the reply arrives. This
                // outer catch absorbs that, and the fetched data is dropped.
                try {

                    requireActivity().runOnUiThread {
                        try {

                            // Success is judged by the HTTP status alone, so any 2xx body is
                            // stored as the detail data without checking its content.
                            if (response.isSuccessful) {
                                Common.saveAuditDataSch(
                                    requireActivity(),
                                    auditCode,
                                    sResponse
                                )
                                // The refresh lets bind find the stored data, so the row's start
                                // button switches back from the update icon to the file icon.
                                pastAudits?.notifyDataSetChanged()
                            }
                            try {
                                // A body that is not a JSON object throws here and only skips the
                                // logout update; the data was already saved above.
                                val jo = JSONObject(sResponse)
                                if (jo.has("logout")) {
                                    Common.LOGOUT = jo.getString("logout")
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }

                        } catch (e: Exception) {
                            Log.e("Exception --5", e.toString())
                            e.printStackTrace()
                        }
                    }

                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        })

    }
    /**
     * Adapter over the fragment's data list with a single selected row. The selection is tracked
     * by adapter position in selectedItem, where UNSELECTED (-1) means none.
     */
    inner class PastAudits(
        context: Context,
        private val recyclerView: RecyclerView,
        data: ArrayList<Audits>
    ) :
        RecyclerView.Adapter<PastAudits.ViewHolder>() {
        var data: ArrayList<Audits>
        var context: Context

        private val UNSELECTED = -1
        private var selectedItem = UNSELECTED

        /**
         * Holds every view of recycler_item. init forces several of them with !!, so those ids
         * must exist in that layout. One holder listens for clicks from its row roots and buttons
         * and dispatches on the clicked view's id.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener,
            View.OnLongClickListener {

            private var btnEdit: ImageView? = itemView.findViewById(R.id.btnEdit)
            private var btnStart: ImageView? = itemView.findViewById(R.id.btnStart)
            private var btnEditv: TextView? = itemView.findViewById(R.id.btnEditv)
            private var btnStartv: TextView? = itemView.findViewById(R.id.btnStartv)
            private var btnDelete: TextView? = itemView.findViewById(R.id.btnDelete)
            private var rlRoot: RelativeLayout? = itemView.findViewById(R.id.rlRoot)
            var rlRootv: RelativeLayout? = itemView.findViewById(R.id.rlRootv)
            private var tvPo: TextView? = itemView.findViewById(R.id.tvPo)
            private var tvRef: TextView? = itemView.findViewById(R.id.tvRef)
            var ivBrand: ImageView? = itemView.findViewById(R.id.ivBrand)
            var ivBrandv: ImageView? = itemView.findViewById(R.id.ivBrandv)
            private var tvVendor: TextView? = itemView.findViewById(R.id.tvVendor)
            private var tvVendorv: TextView? = itemView.findViewById(R.id.tvVendorv)
            private var tvStyle: TextView? = itemView.findViewById(R.id.tvStyle)
            private var tvCode: TextView? = itemView.findViewById(R.id.tvCode)
            private var tvLabelStyle: TextView? = itemView.findViewById(R.id.tvLabelStyle)
            private var tvVendorText: TextView? = itemView.findViewById(R.id.tvVendorText)
            private var tvProductsText: TextView? = itemView.findViewById(R.id.tvProductsText)
            private var tvOrderSizeText: TextView? = itemView.findViewById(R.id.tvOrderSizeText)
            private var tvStage: TextView? = itemView.findViewById(R.id.tvStage)
            private var tvScore: TextView? = itemView.findViewById(R.id.tvScore)
            private var tvStageText: TextView? = itemView.findViewById(R.id.tvStageText)
            private var tvDate: TextView? = itemView.findViewById(R.id.tvDate)
            var llStyle: LinearLayout? = itemView.findViewById(R.id.llStyle)
            private var tvCategory: TextView? = itemView.findViewById(R.id.tvCategory)
            private var tvBrand: TextView? = itemView.findViewById(R.id.tvBrand)
            private var tvWash: TextView? = itemView.findViewById(R.id.tvWash)
            private var tvSizes: TextView? = itemView.findViewById(R.id.tvSizes)
            private var tvVendorUnit: TextView? = itemView.findViewById(R.id.tvVendorUnit)
            private var tvTime: TextView? = itemView.findViewById(R.id.tvTime)
            private var tvTimev: TextView? = itemView.findViewById(R.id.tvTimev)
            private var tvOrderSize: TextView? = itemView.findViewById(R.id.tvOrderSize)
            private var tvProducts: TextView? = itemView.findViewById(R.id.tvProducts)
            private var tvInspector: TextView? = itemView.findViewById(R.id.tvInspector)
            var ivCircle: ImageView? = itemView.findViewById(R.id.ivCircle)
            var ivCirclev: ImageView? = itemView.findViewById(R.id.ivCirclev)
            private var btnChat: ImageView? = itemView.findViewById(R.id.btnChat)

            private var expandableLayout: ExpandableLayout? =
                itemView.findViewById(R.id.expandable_layout)
            var llBlink: LinearLayout? = itemView.findViewById(R.id.llBlink)
            var llProtoware: LinearLayout? = itemView.findViewById(R.id.llProtoware)
            var llNoInformation: LinearLayout? = itemView.findViewById(R.id.llNoInformation)
            var rvProtoware: RecyclerView? = itemView.findViewById(R.id.rvProtoware)
            var llCode: LinearLayout? = itemView.findViewById(R.id.llCode)
            var llVendor: LinearLayout? = itemView.findViewById(R.id.llVendor)
            var llRef: LinearLayout? = itemView.findViewById(R.id.llRef)
            var llPo: LinearLayout? = itemView.findViewById(R.id.llPo)
            var llOrderSize: LinearLayout? = itemView.findViewById(R.id.llOrderSize)
            var llWash: LinearLayout? = itemView.findViewById(R.id.llWash)
            var llSizes: LinearLayout? = itemView.findViewById(R.id.llSizes)
            var llProducts: LinearLayout? = itemView.findViewById(R.id.llProducts)
            private var llStage: LinearLayout? = itemView.findViewById(R.id.llStage)
            var llQuonda: LinearLayout? = itemView.findViewById(R.id.llQuonda)
            var llButtons: LinearLayout? = itemView.findViewById(R.id.llButtons)
            override fun onExpansionUpdate(expansionFraction: Float, state: Int) {

            }

            /**
             * Long presses on either root are consumed and do nothing. Because true is returned,
             * they also do not fire the click handler.
             */
            override fun onLongClick(p0: View?): Boolean {
                return true
            }

            init {
                // The overshoot interpolator makes an expanding row go slightly past its final
                // size before settling.
                expandableLayout!!.interpolator = OvershootInterpolator()
                expandableLayout!!.setOnExpansionUpdateListener(this)
                rlRoot!!.setOnClickListener(this)
                rlRootv!!.setOnClickListener(this)
                btnEdit!!.setOnClickListener(this)
                btnStart!!.setOnClickListener(this)
                btnEditv!!.setOnClickListener(this)
                btnStartv!!.setOnClickListener(this)
                btnChat!!.setOnClickListener(this)
                btnDelete!!.setOnClickListener(this)
                rlRoot!!.setOnLongClickListener(this)
                rlRootv!!.setOnLongClickListener(this)
            }

            /**
             * Fills the row at adapterPosition in several passes that overwrite one another:
             * mode-specific text, result colours, button states from audit files, permissions and
             * completion, then record saving and detail-data checks. onClick dispatches on
             * btnStart's final contentDescription (START, RESUME, VIEW REPORT or UPDATE), so the
             * order of these passes decides what a tap on it does.
             */
            fun bind() {
                if (Common.isVman) {
                    rlRootv?.visibility = View.VISIBLE
                    llQuonda?.visibility = View.GONE
                } else {
                    rlRootv?.visibility = View.GONE
                    llQuonda?.visibility = View.VISIBLE
                }
                btnStart!!.setImageResource(R.drawable.icon_file_lines)
                // Uses the holder's current adapter position rather than the position given to
                // onBindViewHolder; during a normal bind the two agree.
                val position = adapterPosition
                val auditCode = data[position].auditCode!!
                val auditDir = Common.getAuditDir(context, auditCode, false)
                // A product-quantity.txt file in the audit directory marks the audit as resumable.
                // This label is provisional: the VIEW REPORT assignment a few steps below replaces
                // it.
                if (File(auditDir, "product-quantity.txt").exists()) {
                    btnEdit!!.visibility = INVISIBLE
                    btnStart!!.contentDescription = "RESUME"
                } else {
                    btnEdit!!.visibility = VISIBLE
                    btnStart!!.contentDescription = "START"
                }
                // Restores the selection highlight on recycled holders, because selectedItem
                // outlives individual holders.
                rlRoot!!.isSelected = position == selectedItem
                var todayDate =""
                var startTime = ""
                // Dates in yyyy-MM-dd form become dd MMM yyyy, day first with a short month name.
                // A null or unparsable date leaves the text empty.
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                val sdf1 = SimpleDateFormat("dd MMM yyyy")
                todayDate =
                    try {
                        val d = sdf.parse(data[position].auditDate!!.date)
                        sdf1.format(d)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        ""
                    }
                // Times are converted from 24-hour to 12-hour form; for example, 14:30:00 becomes
                // 02:30 PM. A null or unparsable time gives an empty string.
                val sdf3 = SimpleDateFormat("HH:mm:ss")
                val sdf4 = SimpleDateFormat("hh:mm a")
                startTime =
                    try {
                        val dd = sdf3.parse(data[position].auditDate!!.startTime)
                        sdf4.format(dd)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        ""
                    }

                tvCode!!.text = auditCode
                // This block runs in every mode except Vman and Protoware. Protoware rows are
                // filled by the next block, and Vman rows further down.
                if (!Common.isVman&& !Common.isProtoware) {
                    tvVendor!!.text = data[position].vendor!!.name!!
                    tvProductsText!!.text =
                        context.getString(R.string.sampleSize) + ": "
                    tvProducts!!.text =
                        data[position].sampleSize.toString()
                    tvStage!!.text = data[position].auditStage!!.name
                    tvOrderSizeText!!.text =
                        context.getString(R.string.orderSize) + " "
                    tvOrderSize!!.text =
                        data[position].orderQty.toString()
                    // For stage code PM, compared ignoring case, the order-size slot is relabelled
                    // to show the style number instead of the quantity.
                    if (data[position].auditStage!!.code.equals("PM", true)) {
                        tvOrderSizeText!!.text =
                            context.getString(R.string.style) + ": "
                        tvOrderSize!!.text =
                            data[position].style!!.styleNo.toString()
                    }
                    tvTime!!.text = startTime
                    tvDate!!.text = todayDate
                    // Report 69 shows a factory code: the first three characters of the vendor
                    // name. A shorter name is shown whole.
                    if (data[position].reportId == 69) {
                        tvTime!!.text = startTime
                        tvDate!!.text = todayDate
                        tvVendorText!!.text = getString(R.string.factoryCode)
                        val vendorCode = data[position].vendor!!.name!!.take(3)
                        tvVendor!!.text = vendorCode
                        tvRef!!.text = data[position].style?.referenceNo
                        llStage!!.visibility = View.GONE
                        llRef!!.visibility = View.VISIBLE
                        llPo!!.visibility = View.VISIBLE
                        tvPo!!.text = data[position].po?.poNo
                    }
                    // Rows with style comments show them inline through a new RvProtoware in a
                    // one-column grid. The same comments also open in SharePopup when the row is
                    // tapped.
                    if (data[position].styleComments!!.isNotEmpty()) {
                        llProtoware!!.visibility = View.VISIBLE
                        llNoInformation!!.visibility = View.GONE
                        protoware = RvProtoware(context, data[position].styleComments!!)
                        rvProtoware!!.layoutManager = GridLayoutManager(context, 1)
                        rvProtoware!!.adapter = protoware
                    } else {
                        llProtoware!!.visibility = View.GONE
                        llNoInformation!!.visibility = View.VISIBLE
                    }
                }
                // Protoware rows reuse the stage and order-size slots for the style number and
                // sample type, and add wash and size lines.
                if (Common.isProtoware) {
                    val builder = StringBuilder()
                    var stringList = ""
                    try {
                        // The loop leaves a trailing comma and space that the substring cuts off:
                        // sizes S and M build "S, M, " and end as "S, M". An empty list makes the
                        // substring end at -2, which throws and leaves the text empty; a null list
                        // does the same through the !!.
                        for (id in data[position].sizes!!) {
                            builder.append(id.name).append(", ")
                        }
                        stringList = builder.toString()
                        stringList = stringList.substring(0, stringList.length - 2)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    tvStageText!!.text = getString(R.string.lblStyle)
                    llWash!!.visibility = View.VISIBLE
                    llSizes!!.visibility = View.VISIBLE
                    tvWash!!.text = data[position].wash
                    tvSizes!!.text = " $stringList"
                    tvVendorText!!.text = context.getString(R.string.vendor)
                    tvVendor!!.text = data[position].vendor!!.name!!
                    tvProductsText!!.text = context.getString(R.string.sampleSize) + ":"
                    tvProducts!!.text = data[position].sampleSize.toString()
                    tvStage!!.text = data[position].style?.styleNo
                    tvOrderSizeText!!.text = getString(R.string.sampleType)
                    tvOrderSize!!.text = data[position].sampleType
                    tvTime!!.text = startTime
                    tvDate!!.text = todayDate
                }
                // Both brand images get the same logo. A null brand or logo fails the !! checks.
                Common.setPicture(context, data[position].brand!!.logo!!, ivBrand!!, false)
                Common.setPicture(context, data[position].brand!!.logo!!, ivBrandv!!, false)
                val sp = activity!!.getSharedPreferences(
                    Common.USER_INFO,
                    Context.MODE_PRIVATE
                )
                // A preference stored under the audit's own code with that code as its value acts
                // as a marker. It is removed below once the audit has a result.
                val savedCode = sp.getString(auditCode, "")!!
                val animationDrawable = AnimationDrawable()
                val animationDrawable2 = AnimationDrawable()
                // From here VIEW REPORT is the default label. The no-result branch below and the
                // detail-data checks at the end may replace it.
                btnStart!!.contentDescription = "VIEW REPORT"
                // Vman rows take the result from status, other modes from auditResult. An empty
                // string means there is no result yet; a null fails the !!.
                val result = if (Common.isVman) data[position].status!! else data[position].auditResult!!
                if (result != "") {
                // The colour string must be in a form Color.parseColor accepts, such as #RRGGBB,
                // or this bind throws.
                val color: String = Common.getResultColor(context, result)
                // mutate gives this row its own drawable state, so the 3 px stroke colour does not
                // change other views that use blink_pass.
                val drawable = ContextCompat.getDrawable(context, R.drawable.blink_pass)!!.mutate() as GradientDrawable
                drawable.setStroke(3, Color.parseColor(color))
                animationDrawable2.addFrame(drawable, 0)
                llBlink!!.background = animationDrawable2
                    val drawableCircle: Drawable = ContextCompat.getDrawable(context, R.drawable.circle_green)!!
                    drawableCircle.mutate()
                    (drawableCircle as VectorDrawable).setTint(Color.parseColor(color))
                    ivCircle!!.background =drawableCircle
                    ivCirclev!!.background = drawableCircle
                btnEdit!!.visibility = INVISIBLE
                btnStart!!.visibility = VISIBLE
                btnStart!!.contentDescription = "VIEW REPORT"
                btnEditv!!.visibility = INVISIBLE
                btnStartv!!.visibility = VISIBLE
                btnStartv!!.text = getString(R.string.viewReport)
                btnStartv!!.contentDescription = "VIEW REPORT"

                if (savedCode.equals(auditCode, true)) {
                    val editor: SharedPreferences.Editor = sp.edit()
                    editor.remove(auditCode)
                    editor.apply()
                }
            } else {
            try {
                    // Without a result, audit-started.txt decides the state. If it exists the row
                    // gets RESUME and edit is hidden; otherwise START with both button sets shown.
                    // An exception is only logged and keeps VIEW REPORT.
                    if (Common.isAuditFileExist(context, auditCode, "audit-started.txt")) {
                        animationDrawable.addFrame(
                            context.resources.getDrawable(R.drawable.blink_pending),
                            400
                        )
                        btnEdit!!.visibility = INVISIBLE
                        btnStart!!.visibility = VISIBLE
                        btnStart!!.contentDescription = "RESUME"
                    } else {
                        animationDrawable.addFrame(
                            context.resources.getDrawable(R.drawable.blink_not_started),
                            400
                        )
                        btnEdit!!.visibility = VISIBLE
                        btnStart!!.visibility = VISIBLE
                        btnStart!!.contentDescription = "START"
                        btnEditv!!.visibility = VISIBLE
                        btnStartv!!.visibility = VISIBLE
                        btnStartv!!.text = getString(R.string.start)
                        btnStartv!!.contentDescription = "START"
                    }
                } catch (e: Exception) {
                    Log.e("exceptionVMan", e.toString())
                }
                }

                // A completed.txt file hides every action button, whatever the steps above
                // decided. The same check runs again after the Vman block.
                if (Common.isAuditFileExist(context, auditCode, "completed.txt")) {
                    btnStart!!.visibility = INVISIBLE
                    btnEdit!!.visibility = INVISIBLE
                    btnDelete!!.visibility = INVISIBLE
                    btnStartv!!.visibility = INVISIBLE
                    btnEditv!!.visibility = INVISIBLE
                    btnDelete!!.visibility = INVISIBLE
                }
                // Permission flags are compared to N ignoring case; any other value, including Y,
                // leaves the button as set above. Each level of the login data is forced with !!,
                // so login data lacking one fails the bind.
                val loginData: Login = Common.getLoginData(context)
                if (loginData.data!!.loginData!!.user!!.permissions!!.schedules!!.edit.equals(
                        "N",
                        true
                    )
                ) {
                    btnEdit!!.visibility = INVISIBLE
                    btnEditv!!.visibility = INVISIBLE
                }
                if (loginData.data!!.loginData!!.user!!.permissions!!.audits!!.add.equals(
                        "N",
                        true
                    )
                ) {
                    btnStart!!.visibility = INVISIBLE
                    btnStartv!!.visibility = INVISIBLE
                }
                if (loginData.data!!.loginData!!.user!!.permissions!!.audits!!.delete.equals(
                        "N",
                        true
                    )
                ) {
                    btnDelete!!.visibility = INVISIBLE
                }
                // Vman rows show one-line texts with labels and hide the inspector line, both
                // comment areas and the Quonda button bar.
                if (Common.isVman) {
                    tvInspector!!.text =
                        getString(R.string.inspector) + ": " + Common.getLoginData(context).data!!.loginData!!.user!!.name
                    tvTimev!!.text = data[position].auditDate!!.date + " (" + auditCode + ")"
                    tvVendorv!!.text = context.getString(R.string.vendor) + " " + data[position].vendor?.name
                    tvBrand!!.text = getString(R.string.brand) + " " + data[position].brand?.name
                    tvCategory!!.text =  getString(R.string.category) + " " + data[position].category?.name
                    tvVendorUnit!!.text =  getString(R.string.vendorUnit) + ": " + data[position].unit?.name
                    tvScore!!.visibility = View.VISIBLE
                    // Only an empty unit name hides the unit line.
                    if (data[position].unit?.name.equals("", true)) {
                        tvVendorUnit!!.visibility = View.GONE
                    }
                     // The score reads obtained over total; for example, 45 and 50 show as 45/50.
                     tvScore!!.text = getString(R.string.score) + ": " + data[position].scoreObtained + "/" + data[position].totalScore
                    tvInspector!!.visibility = View.GONE
                    llProtoware!!.visibility = View.GONE
                    llNoInformation!!.visibility = View.GONE
                    llButtons!!.visibility = View.GONE
                }
                if (Common.isAuditFileExist(context, auditCode, "completed.txt")) {
                    btnStart!!.visibility = INVISIBLE
                    btnEdit!!.visibility = INVISIBLE
                    btnDelete!!.visibility = INVISIBLE
                    btnStartv!!.visibility = INVISIBLE
                    btnEditv!!.visibility = INVISIBLE
                }
                // Whatever the branches above decided, every bind ends with edit, delete and the
                // Vman edit button invisible.
                btnEdit!!.visibility = INVISIBLE
                btnDelete!!.visibility = INVISIBLE
                btnEditv!!.visibility = INVISIBLE
                try {
                    // Y, compared ignoring case, shows the chat button. Any other value, including
                    // null, hides it, and so does an exception.
                    if (data[position].commentsFeature.equals("Y",true)) {
                        btnChat?.visibility = VISIBLE
                    } else {
                        btnChat?.visibility = INVISIBLE
                    }
                } catch (e:Exception) {
                    btnChat?.visibility = INVISIBLE
                }
                // The list entry is saved first as the audit's record. The merge below overwrites
                // it when the detail data is available.
                Common.saveAuditData(context, data[position].auditCode!!, Gson().toJson(data[position]))

                try {
                    // Builds a richer record from several sources: the cached detail data's
                    // data.auditData object plus the audit code, objects from the Info preference
                    // entry keyed by the code followed by auditData, and fields from the list
                    // entry. If the cache, that preference entry or any object read from it is
                    // missing, JSONObject throws, the catch logs it, and the plain record from
                    // above stays saved.
                    val joTemp = JSONObject(Common.getAuditDataSch(context, data[position].auditCode!!))
                           var jo = joTemp.getJSONObject("data").getJSONObject("auditData")
                           jo.put("auditCode", data[position].auditCode)
                           val sharedPreference: SharedPreferences = context.getSharedPreferences(
                               "Info",
                               Context.MODE_PRIVATE
                           )
                           val savedAuditData = sharedPreference.getString(data[position].auditCode+"auditData", "")!!
                           val jObj = JSONObject(savedAuditData)
                           jo.put("auditor", jObj.getJSONObject("auditor"))
                           jo.put("reportId", data[position].reportId)
                           jo.put("auditStage", jObj.getJSONObject("auditStage"))
                           jo.put("brand", jObj.getJSONObject("brand"))
                           jo.put("vendor", jObj.getJSONObject("vendor"))
                           jo.put("po", jObj.getJSONObject("po"))
                           jo.put("style", jObj.getJSONObject("style"))
                           jo.put("styleComments", jObj.getJSONArray("styleComments"))
                           jo.put("orderQty", data[position].orderQty)
                           jo.put("sampleSize", data[position].sampleSize)
                           jo.put("completed", data[position].completed)
                           jo.put("auditResult", data[position].auditResult)
                           jo.put("commentsFeature", data[position].commentsFeature)
                             Common.saveAuditData(context, data[position].auditCode!!, jo.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {

                    val loadData =
                        Common.getLoginData(context)
                    // CH users, compared ignoring case, see the PO line and a style line labelled
                    // with the iNumber string. A null user type counts as not CH.
                    if (loadData.data?.loginData?.user?.type.equals(
                            "CH",
                            true
                        )
                    ) {
                        llPo?.visibility = View.VISIBLE
                        tvPo?.text = data[position].po?.poNo
                        llStyle?.visibility = View.VISIBLE
                        tvStyle?.text = data[position].style?.styleNo
                        tvLabelStyle?.text = getString(R.string.iNumber) + ":"
                    }


                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                // No cached detail data means the audit is not ready, so a fetch starts and
                // btnStart becomes UPDATE. UPDATE matches no branch in onClick, so a tap does
                // nothing until the reply triggers a rebind. Every bind of such a row starts
                // another fetch until one stores data.
                if (Common.getAuditDataSch(
                        context,
                        data[position].auditCode!!
                    ).equals("", true)
                ) {
                    getAuditData(data[position].auditCode!!)
                    btnStart!!.setImageResource(R.drawable.icon_update)
                    btnStart!!.contentDescription = "UPDATE"
                } else {
                    if (!Common.getAuditDataSch(
                            context,
                            data[position].auditCode!!
                        ).equals("", true)
                    ) {
                        btnStart!!.setImageResource(R.drawable.icon_file_lines)
                    }
                    // Only for audits not yet started, a list timeStamp that differs from the
                    // saved record's, ignoring case, also forces a refetch. This bind already
                    // rewrote that record above, from the list entry or from the merged detail
                    // data.
                    if (!Common.isAuditFileExist(
                            requireActivity(),
                            data[position].auditCode!!, "audit-started.txt"
                        )
                    ) {
                        try {
                            if (!data[position].timeStamp.equals(
                                    Common.getAuditData(
                                        context,
                                        data[position].auditCode!!
                                    ).timeStamp,
                                    true
                                )
                            ) {
                                getAuditData(data[position].auditCode!!)
                                btnStart!!.setImageResource(R.drawable.icon_update)
                                btnStart!!.contentDescription = "UPDATE"
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                }

            }

            /**
             * Dispatches on the clicked view's id. Row taps toggle the single selection and clear
             * the highlight on the previously selected holder if it is still on screen. Button
             * taps act on this row's audit, most of them only with a network connection.
             */
            override fun onClick(p0: View?) {
                // When selectedItem is UNSELECTED or its row has scrolled away, no holder is found
                // and no highlight is cleared.
                val lastSelectedItem =
                    recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?
                if (p0!!.id == R.id.rlRoot) {
                    val position = adapterPosition
                    if (lastSelectedItem != null)
                        lastSelectedItem.rlRoot!!.isSelected = false
                    // Tapping the selected row again clears the selection; tapping any other row
                    // selects it.
                    if (position == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        rlRoot!!.isSelected = true
                        selectedItem = position
                        // Selecting the row at position 1 collapses the app bar with animation;
                        // other positions leave the app bar as it is.
                        if (selectedItem == 1) {
                            (activity!!.findViewById<View>(R.id.appbar) as AppBarLayout).setExpanded(
                                false,
                                true
                            )
                        }
                        if (Common.isAuditFileExist(
                                context,
                                data[position].auditCode!!,
                                "completed.txt"
                            )
                        ) {
                            Common.showToast(context, getString(R.string.inspectionCompleted))
                        }
                    }
                    // The comments popup opens on every tap of a row with comments, whether that
                    // tap selected or deselected it. aStyleComments is set first because
                    // SharePopup reads it while building its view.
                    try {
                        if (data[position].styleComments!!.isNotEmpty()) {
                            aStyleComments = data[position].styleComments!!
                            val popup = SharePopup(requireActivity())
                            popup.dismissOnClickBack = true
                            popup.show()
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                } else if (p0.id == R.id.rlRootv) {
                    val position = adapterPosition
                    if (lastSelectedItem != null)
                        lastSelectedItem.rlRootv!!.isSelected = false
                    if (position == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        rlRootv!!.isSelected = true
                        selectedItem = position
                        if (selectedItem == 1) {
                            (activity!!.findViewById<View>(R.id.appbar) as AppBarLayout).setExpanded(
                                false,
                                true
                            )
                        }
                        if (Common.isAuditFileExist(
                                context,
                                data[position].auditCode!!,
                                "completed.txt"
                            )
                        ) {
                            Common.showToast(context, getString(R.string.inspectionCompleted))
                        }
                    }
                    // Only in Vman mode does a root tap open the stats screen, and only with a
                    // network connection. The logo extra is forced with !!.
                    if (Common.isVman) {
                        if (!Common.isNetworkAvailable(context)) {
                            Common.showToast(context, getString(R.string.connected))
                        } else {
                            var intent = Intent(context, vOverallStatsActivity::class.java)
                            intent.putExtra("AuditCode", data[position].auditCode!!)
                            intent.putExtra("Logo", data[position].brand?.logo!!)
                            startActivity(intent)
                        }
                    }
                } else {
                    // The Vman start button opens the same stats screen as a Vman row tap, with
                    // the same network requirement.
                    if (p0.id == R.id.btnStartv) {
                        val position = adapterPosition
                        if (!Common.isNetworkAvailable(context)) {
                            Common.showToast(context, getString(R.string.connected))
                        } else {
                            var intent = Intent(context, vOverallStatsActivity::class.java)
                            intent.putExtra("AuditCode", data[position].auditCode!!)
                            intent.putExtra("Logo", data[position].brand?.logo!!)
                            startActivity(intent)
                        }
                    } else if (p0.id == R.id.btnChat) {
                        // Chat needs the cached detail data. Without it, a fetch starts and the
                        // user is asked to wait; a tap after the reply has been stored opens the
                        // chat.
                        val position = adapterPosition
                        if (Common.getAuditDataSch(context, data[position].auditCode!!).equals("", true)) {
                            Common.showToast(
                                requireActivity(),
                                getString(R.string.pleaseWaitWhilePrepareYourInspectionData)
                            )
                            getAuditData(data[position].auditCode!!)
                        } else {
                            val chatIntent = Intent(activity, ChatActivity::class.java)
                            chatIntent.putExtra("AuditCode", data[position].auditCode)
                            startActivity(chatIntent)
                        }
                    } else if (p0.id == R.id.btnStart) {
                        val position = adapterPosition
                        // START and RESUME open the stats screen with Type false once detail data
                        // is cached, even offline; otherwise they fetch the data first.
                        if (btnStart!!.contentDescription.toString().equals("START", true) || btnStart!!.contentDescription.toString().equals("RESUME", true)) {
                            if (Common.getAuditDataSch(context, data[position].auditCode!!).equals("", true)) {
                                Common.showToast(requireActivity(), getString(R.string.pleaseWaitWhilePrepareYourInspectionData))
                                getAuditData(data[position].auditCode!!)
                            } else {
                                var intent = Intent(context, OverAllStatsActivity::class.java)
                                intent.putExtra("AuditCode", data[position].auditCode)
                                intent.putExtra("Type", false)
                                startActivity(intent)
                            }
                        }
                        // VIEW REPORT needs a network connection. Protoware opens its report
                        // screen directly, while other modes open the stats screen once detail
                        // data is cached.
                        if (btnStart!!.contentDescription.toString().equals("VIEW REPORT", true)) {
                            if (Common.isProtoware) {
                                if (!Common.isNetworkAvailable(context)) {
                                    Common.showToast(context, getString(R.string.connected))
                                } else {
                                    var intent = Intent(context, pQaReportDetails::class.java)
                                    intent.putExtra("AuditCode", data[position].auditCode!!)
                                    intent.putExtra("Logo", data[position].brand?.logo!!)
                                    startActivity(intent)
                                }
                            } else {
                                if (!Common.isNetworkAvailable(context)) {
                                    Common.showToast(context, getString(R.string.connected))
                                } else {
                                    if (Common.getAuditDataSch(
                                            context,
                                            data[position].auditCode.toString()
                                        ).equals("", true)
                                    ) {
                                        Common.showToast(
                                            requireActivity(),
                                            getString(R.string.pleaseWaitWhilePrepareYourInspectionData)
                                        )
                                        getAuditData(data[position].auditCode!!)
                                    } else {
                                        var intent =
                                            Intent(context, OverAllStatsActivity::class.java)
                                        intent.putExtra("AuditCode", data[position].auditCode)
                                        intent.putExtra("Type", false)
                                        startActivity(intent)
                                    }
                                }
                            }
                        }
                    } else if (p0.id == R.id.btnEdit) {
                        val position = adapterPosition
                        if (!Common.isNetworkAvailable(context)) {
                            Common.showToast(context, getString(R.string.connected))
                        } else if (!(data[position].auditor!!.deviceId.equals(Common.getDeviceId(context),true))) {
                            Common.showToast(context, getString(R.string.deviceIdEdit))
                        } else {
                            // startSchedule receives the report id as text, an empty second
                            // argument, the audit code and the stage code, which must not be null.
                            Common.startSchedule(
                                context,
                                data[position].reportId.toString(),
                                "",
                                data[position].auditCode!!,
                                data[position].auditStage?.code!!
                            )
                        }
                    }
                }
            }
        }

        /**
         * Inflated with attachToRoot false, because RecyclerView attaches the row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_item, parent, false)
            )
        }

        /**
         * The position argument is not passed on; bind reads adapterPosition itself.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind()
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * Stores the arguments as given; data is the fragment's list object, not a copy.
         */
        init {
            this.context = context
            this.data = data
        }
    }

    /**
     * Blurred popup that lists the fragment's aStyleComments, read when its content view is
     * created. Two close views each dismiss it.
     */
    inner class SharePopup(context: Context) :
        BlurPopupWindow(context) {
        var tvClose: TextView? = null
        var tvClose1: TextView? = null
        var rvProtoware: RecyclerView? = null
        var llNoInformation: LinearLayout? = null
        var llProtoware: LinearLayout? = null
        override fun createContentView(parent: ViewGroup): View {
            val dialogView: View = LayoutInflater.from(context).inflate(
                R.layout.protoware_comments_model, parent, false
            )
            tvClose = dialogView.findViewById(R.id.tvClose)
            tvClose1 = dialogView.findViewById(R.id.tvClose1)
            rvProtoware = dialogView.findViewById(R.id.rvProtoware)
            llNoInformation = dialogView.findViewById(R.id.llNoInformation)
            llProtoware = dialogView.findViewById(R.id.llProtoware)
            val layoutParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            layoutParams.gravity = Gravity.CENTER
            // A top padding of 100 px, not scaled by density, pushes the content down inside the
            // popup.
            dialogView.setPadding(0, 100, 0, 0)
            dialogView.layoutParams = layoutParams
            dialogView.visibility = View.VISIBLE
            // aStyleComments is forced with !!, so the popup may only be created after a row tap
            // has set it. An empty list shows the no-information view instead of the comments.
            if (!aStyleComments!!.isEmpty()) {
                val adapter =
                    RvProtoware(requireActivity(), aStyleComments!!)
                rvProtoware!!.layoutManager = LinearLayoutManager(requireActivity())
                rvProtoware!!.adapter = adapter
                llProtoware!!.visibility = View.VISIBLE
                llNoInformation!!.visibility = View.GONE
            } else {
                llProtoware!!.visibility = View.GONE
                llNoInformation!!.visibility = View.VISIBLE
            }
            tvClose!!.setOnClickListener(View.OnClickListener { v: View? ->
                dismiss()
            })
            tvClose1!!.setOnClickListener(View.OnClickListener { v: View? ->
                dismiss()
            })
            return dialogView
        }

        override fun onShow() {
            super.onShow()
            // The listener removes itself on the first layout pass and does nothing else.
            contentView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            )
        }

        override fun createShowAnimator(): ObjectAnimator? {
            return null
        }

        override fun createDismissAnimator(): ObjectAnimator? {
            val dist: Int = contentView.measuredHeight / 2
            return null
        }

        /**
         * Sets scale ratio 0.25, blur radius 8 and a tint on the builder, and its
         * createPopupWindow returns a SharePopup for the builder's context.
         */
        inner class Builder(context: Context) :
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
     * Renders each style comment as one HTML line of date, user and comment text, next to the
     * comment's picture.
     */
    inner class RvProtoware(context: Context, data: List<StyleComments>) : RecyclerView.Adapter<RvProtoware.ViewHolder>() {
        private val mInflater: LayoutInflater
        var context: Context
        var data: List<StyleComments>

        /**
         * Each row is made clickable, but the click handler does nothing.
         */
        inner class ViewHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
            var context: Context
            var tvProtoware: TextView
            var ivProtoware:ImageView
            override fun onClick(v: View) {}

            init {
                this.context = context
                tvProtoware = itemView.findViewById(R.id.tvProtoware)
                ivProtoware = itemView.findViewById(R.id.ivProtoware)
                itemView.setOnClickListener(this)
            }
        }

        init {
            mInflater = LayoutInflater.from(context)
            this.context = context
            this.data = data
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.rv_protoware_item, parent, false)
            return ViewHolder(view, context)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The colour makes a round trip. toHexString of the resource colour, e.g. ff2196f3, is
            // parsed back by Color.parseColor into an int. The font tag therefore receives the
            // signed decimal value, -14575885 in that example, not a hex string.
            val date =
                "<font color='" + Color.parseColor(
                    "#" + Integer.toHexString(ContextCompat.getColor(requireActivity(), R.color.tabColor))
                ) + "'> " + data[position].date + "|</font>"
            val user = "<font color='" + Color.parseColor(
                "#" + Integer.toHexString(ContextCompat.getColor(requireActivity(), R.color.tabColor))
            ) + "'><b> " + data[position].user + ": </b></font>"
            // The three parts are joined into one HTML string: the date with a trailing bar, the
            // user in bold with a colon, then the comment in a fixed colour.
            val comment = "<font color='#717B8B'>" + data[position].comments + "</font>"
            holder.tvProtoware.text = Html.fromHtml(date + user + comment)
            // A null picture fails the !! check and stops the bind.
            Common.setPicture(context,data[position].picture!!, holder.ivProtoware,true)
        }

        override fun getItemCount(): Int {
            return data.size
        }
    }
}
