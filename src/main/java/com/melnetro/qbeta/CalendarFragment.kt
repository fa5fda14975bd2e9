/*
 * Shows the user's audits on a CustomCalendar in month, week or day view, themes the calendar for
 * dark or light mode, and fills it with audit events. getAudits either requests the calendar for a
 * year-month from the server or reads the last cached response from a file, and both paths hand
 * the parsed CalenderAudits to settingCalendar. settingCalendar adds one event per distinct audit
 * code, caches each audit, and calls getAuditData where the stored schedule data is missing or out
 * of date. It then rebuilds the audit pager in the host activity and redraws the month view. The
 * Common flags isVman, isProtoware and isQmip choose the endpoint, the cache file and which audit
 * fields are shown, and sViewCheck remembers the chosen view between resumes.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.calendar.AppConstants
import com.melnetro.qbeta.calendar.CustomCalendar
import com.melnetro.qbeta.models.CalenderAudits
import com.melnetro.qbeta.vsn.HorizontalPagerAdapterVSN

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

import org.json.JSONObject

class CalendarFragment : Fragment() {
    /**
     * Holds "Month", "Week" or "Day". The overflow menu writes it and onResume reads it, so after
     * a resume the calendar shows the view the user last picked. Any other value makes onResume
     * show nothing.
     */
    var sViewCheck: String = "Month"
    /**
     * Set in init to the current date formatted as a four-digit year, a dash and a two-digit
     * month, using the default locale.
     */
    var sYearMonth: String = ""
    /**
     * Copied from calendarData.monthYear on every successful settingCalendar call.
     */
    var sMonthYearAPI: String = ""
    /**
     * This and the next two sample counts are filled only for non-Vman variants. String templates
     * turn a missing count into the text "null" rather than leaving the string empty.
     */
    var sTotalSamples: String = ""
    var sInspectedSamples: String = ""
    var sPendingSamples: String = ""
    /**
     * Set from summary.audits.total only after a successful online load. The offline path leaves
     * it unchanged.
     */
    var sPlanned: String = ""

    /**
     * Found in this fragment's own layout. Every calendar call goes through a safe call, so
     * nothing happens before init runs.
     */
    var customCalendar: CustomCalendar? = null
    /**
     * This and the following views are looked up in the host activity's layout, not the
     * fragment's, so they are null unless the activity's layout contains these ids.
     */
    var ivOverFlow: ImageView? = null
    var tvMonth: TextView? = null
    var flCalendar: FrameLayout? = null
    var flStats: FrameLayout? = null
    var tvYear: TextView? = null
    var tabLayout: TabLayout? = null
    var viewPager: ViewPager? = null

    // Infinite Cycle
    var horizontalPagerAdapterTodays: HorizontalPagerAdapterVSN? = null
    /**
     * Both pager adapters are replaced with new instances each time settingCalendar runs.
     */
    var horizontalPagerAdapterPast: HorizontalPagerAdapterVSN? = null

    // Classes
    var progressBox = ProgressBox()

    // Array Lists
    val event = ArrayList<String>()

    /**
     * init calls requireActivity, which is valid here because the fragment is already attached
     * when its view is created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.calendar_fragment, container, false)
        init(view)
        return view
    }

    /**
     * Re-applies the remembered view so that the calendar matches the last menu choice after the
     * fragment comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        when (sViewCheck) {
            "Month" -> {
                showMonthViewWithBelowEvents()
            }
            "Week" -> {
                showWeekView()
            }
            "Day" -> {
                showDayView()
            }
        }
    }

    /**
     * These three wrappers only forward to CustomCalendar. Callers update sViewCheck separately.
     */
    private fun showMonthViewWithBelowEvents() {
        customCalendar?.showMonthViewWithBelowEvents()
    }

    private fun showWeekView() {
        customCalendar?.showWeekView()
    }

    private fun showDayView() {
        customCalendar?.showDayView()
    }

    /**
     * Wires the views, applies the colour theme, resets the shared calendar and installs the
     * view-switch menu. It does not load any audits itself.
     */
    private fun init(view: View) {
        customCalendar = view.findViewById(R.id.customCalendar)
        ivOverFlow = requireActivity().findViewById(R.id.ivOverflow)
        tvMonth = requireActivity().findViewById(R.id.tvMonth)
        flCalendar = requireActivity().findViewById(R.id.flCalendar)
        tvYear = requireActivity().findViewById(R.id.tvYear)
        tabLayout = requireActivity().findViewById(R.id.tabs)
        flStats = requireActivity().findViewById(R.id.flStats)
        flCalendar = requireActivity().findViewById(R.id.flCalendar)
        viewPager = requireActivity().findViewById(R.id.viewpager)
        // Without a saved preference, anything other than an explicit light system mode counts as dark
        val isDarkMode = if (Common.getDarkMode(requireActivity()).equals("", true)) {
            // Masks out the night bits of uiMode. Only UI_MODE_NIGHT_NO gives light, so an
            // undefined night mode is treated as dark.
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_NO
        } else {
            // A stored value of "Y", in any case, means dark. Any other non-empty value means
            // light.
            Common.getDarkMode(requireActivity()).equals("Y", true)
        }
        // The palette is applied before any events are added. The extra-dates colour is the same
        // in both branches.
        if (isDarkMode) {
            customCalendar?.setCalendarBackgroundColor("#20222E")
            customCalendar?.setHeaderTextColor("#ffffff")
            customCalendar?.setExtraDatesOfMonthTextColor("#707070")
            customCalendar?.setDatesOfMonthTextColor("#D3D3D3")
            customCalendar?.setWeekDayLayoutTextColor("#D3D3D3")
            customCalendar?.setCurrentDateTextColor("#ffffff")
            customCalendar?.setEventCellTextColor("#D3D3D3")
        } else {
            customCalendar?.setCalendarBackgroundColor("#f2f2f2")
            customCalendar?.setHeaderTextColor("#1D1D1D")
            customCalendar?.setExtraDatesOfMonthTextColor("#707070")
            customCalendar?.setDatesOfMonthTextColor("#1D1D1D")
            customCalendar?.setWeekDayLayoutTextColor("#1D1D1D")
            customCalendar?.setCurrentDateTextColor("#1D1D1D")
            customCalendar?.setEventCellTextColor("#1D1D1D")
        }
        // Resets the shared AppConstants.main_calendar to the current moment each time the view is
        // created.
        AppConstants.main_calendar = Calendar.getInstance()
        sYearMonth = SimpleDateFormat("yyyy-MM").format(Date())
        // A new popup is built on every click. The ContextThemeWrapper applies R.style.popup to
        // the menu.
        ivOverFlow?.setOnClickListener {
            val wrapper: Context = ContextThemeWrapper(activity, R.style.popup)
            val popupMenu = PopupMenu(wrapper, ivOverFlow)
            popupMenu.menuInflater.inflate(R.menu.calendar_menu, popupMenu.menu)
            // The view is switched first and the choice recorded after. The listener returns true
            // for every item, so an unknown id is consumed without doing anything.
            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.day -> {
                        showDayView()
                        sViewCheck = "Day"
                    }
                    R.id.week -> {
                        showWeekView()
                        sViewCheck = "Week"
                    }
                    R.id.month -> {
                        showMonthViewWithBelowEvents()
                        sViewCheck = "Month"
                    }
                }
                true
            }
            popupMenu.show()
        }
    }

    /**
     * Shows a progress dialog and then branches on connectivity. Online, it posts an asynchronous
     * request and processes the reply on the UI thread. Offline, it replays the cached response
     * synchronously. Both paths end in settingCalendar and close the dialog.
     */
    fun getAudits(yearMonth: String) {
        try {
            // showing progress dialog
            try {
                // A failure to show the dialog is only printed, so loading continues without it.
                progressBox.show(requireActivity())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Connectivity decides between a network request and the cached file. There is no
            // fallback from a failed request to the cache.
            if (Common.isNetworkAvailable(requireActivity())) {
                // A new client is built for each call, with a 100-second connect timeout and a
                // 300-second read timeout.
                val client = OkHttpClient().newBuilder()
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS).build()
                // Vman is checked before Protoware, and every other variant, Qmip included, uses
                // the quonda endpoint. Qmip differs only in its cache file name.
                val base64 = API.POST(requireContext(),
                    if (Common.isVman) {
                        "vman/calendar.php"
                    } else if (Common.isProtoware) {
                        "protoware/calendar.php"
                    } else {
                        "quonda/calendar.php"
                    }, APIParams.calendarParams(yearMonth))
                // enqueue returns at once. Both callbacks run on an OkHttp worker thread, so UI
                // work is posted through activity?.runOnUiThread. If the fragment has detached,
                // activity is null and that block is skipped.
                client.newCall(base64!!).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        activity?.runOnUiThread {
                            try {
                                progressBox.dialog.hide()
                                progressBox.dialog.dismiss()
                            } catch (e1: Exception) {
                                e1.printStackTrace()
                            }
                        }
                        // The failure is only logged. The calendar keeps whatever events it
                        // already had.
                        Log.e("sResponse1", " : $e")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val body = response.body
                        // The body is read on the worker thread before switching threads. string()
                        // consumes the body, so it can be read only once.
                        val sResponse = body?.string()
                        activity?.runOnUiThread {
                            try {
                                // Parsing sits inside the try. Malformed JSON is logged, and the
                                // second try below still closes the dialog.
                                val calenderAudits = Gson().fromJson(sResponse,
                                    CalenderAudits::class.java)
                                // Only a status of exactly 200 counts as success. Any other
                                // status, or a missing one, goes to the toast.
                                if (calenderAudits.status != null
                                    && calenderAudits.status == 200
                                ) {
                                    Log.e("response", sResponse!!)
                                    try {
                                        // Stores the server's logout value globally for the rest
                                        // of the app.
                                        Common.LOGOUT = calenderAudits.logout
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    sPlanned = "${calenderAudits.data?.calendarData?.summary?.audits?.total}"
                                    // The raw response is written to the variant's cache file
                                    // before the calendar is built, so the offline branch can
                                    // replay the same JSON later.
                                    savingData(sResponse)
                                    settingCalendar(calenderAudits, false)
                                } else {
                                    // Shows the server's own message for a non-200 status.
                                    Common.showToast(activity!!, calenderAudits.message)
                                }
                                // Set after any response that parsed, whether successful or not.
                                // If parsing threw, it keeps its previous value.
                                Common.bCheckData = true
                            } catch (e: Exception) {
                                Log.e("Exception --C", "$e")
                                e.printStackTrace()
                            }
                            // The dialog is closed whatever happened in the block above.
                            try {
                                progressBox.dialog.hide()
                                progressBox.dialog.dismiss()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                })
            } else {
                try {
                    // Set before the file is read, so it becomes true even if reading or parsing
                    // fails below.
                    Common.bCheckData = true
                    // The default file is read first and later checks overwrite it, so when
                    // several flags are true the last one wins. For example, isQmip and isVman
                    // both true reads the vman file. Protoware takes precedence over both.
                    var sResponse = Common.readDirFile(requireActivity(), "calendar-audits.txt")
                    if (Common.isQmip) {
                        sResponse =
                            Common.readDirFile(requireActivity(), "calendar-audits-qmip.txt")
                    }
                    if (Common.isVman) {
                        sResponse =
                            Common.readDirFile(requireActivity(), "calendar-audits-vman.txt")
                    }
                    if (Common.isProtoware) {
                        sResponse =
                            Common.readDirFile(requireActivity(), "calendar-audits-p.txt")
                    }
                    // If the parse yields null, the safe calls make the status check fail and the
                    // toast path runs.
                    val calenderAudits = Gson().fromJson(sResponse, CalenderAudits::class.java)
                    if (calenderAudits?.status != null
                        && calenderAudits?.status == 200
                    ) {
                        // checkOff is true here, which makes settingCalendar use the offline title
                        // and sample-size rules for audits without a result.
                        settingCalendar(calenderAudits, true)
                    } else {
                        Common.showToast(requireActivity(), getString(R.string.connected))
                    }
                    // The dialog is closed here only when nothing above has thrown. An exception
                    // goes to the catch below instead.
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } catch (e: Exception) {
                    Log.e("Exception --Off", "$e")
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turns a parsed response into calendar events, with checkOff marking data replayed from the
     * cache. It must run on the UI thread because it touches views and fragments. Exceptions are
     * not caught here and reach the caller's catch.
     */
    private fun settingCalendar(calenderAudits: CalenderAudits, checkOff: Boolean) {
        // A missing calendarData throws here, before any event is cleared or added.
        sMonthYearAPI = calenderAudits.data?.calendarData!!.monthYear
        // Vman responses leave the three sample counts from the previous load unchanged.
        if (!Common.isVman) {
            sTotalSamples = "${calenderAudits.data?.calendarData?.summary?.samples?.total}"
            sInspectedSamples = "${calenderAudits.data?.calendarData?.summary?.samples?.inspected}"
            sPendingSamples = "${calenderAudits.data?.calendarData?.summary?.samples?.pending}"
        }
        // event holds the audit codes already added in this call. Clearing it makes de-duplication
        // start fresh on each load.
        event.clear()
        if (calenderAudits.data?.calendarData?.calenderAudits != null) {
            // Walks each outer entry's auditList. An entry whose auditList is null is skipped.
            for (i in calenderAudits.data?.calendarData?.calenderAudits!!.indices) {
                if (calenderAudits.data?.calendarData?.calenderAudits!![i].auditList != null) {
                    for (j in calenderAudits.data?.calendarData?.calenderAudits!![i].auditList!!.indices) {
                        // De-duplicates by audit code across all entries. If two entries both list
                        // code A, only the first copy is cached, refreshed and added as an event.
                        if (!event.contains(
                                calenderAudits.data?.calendarData?.calenderAudits!![i].auditList!![j].auditCode
                            )
                        ) {
                            event.add(
                                calenderAudits.data?.calendarData?.calenderAudits!![i].auditList!![j].auditCode.toString()
                            )
                            // Storing offline data
                            Common.saveAuditData(requireContext(),
                                calenderAudits.data?.calendarData?.calenderAudits!![i].auditList!![j].auditCode!!,
                                Gson().toJson(calenderAudits.data?.calendarData?.calenderAudits!![i].auditList!![j]))
                            // Decides whether to fetch full audit data. An empty schedule cache
                            // always fetches. A non-empty cache fetches only when the audit has no
                            // audit-started.txt and the server timeStamp differs, ignoring case,
                            // from the cached one. A started audit is never refetched here.
                            if (Common.getAuditDataSch(
                                    requireActivity(),
                                    calenderAudits.data?.calendarData?.calenderAudits!![i].auditList!![j].auditCode!!
                                ).equals("", true)
                            ) {
                                getAuditData(calenderAudits.data?.calendarData?.calenderAudits!![i].auditList!![j].auditCode!!)
                            } else if (!Common.isAuditFileExist(
                                    requireActivity(),
                                    calenderAudits.data?.calendarData?.calenderAudits!![i].auditList!![j].auditCode!!,
                                    "audit-started.txt"
                                )
                            ) {
                                // A null server timestamp or any failure in the comparison is
                                // caught here, and the fetch is skipped for this audit.
                                try {
                                    if (calenderAudits.data?.calendarData?.calenderAudits!![i].auditList!![j].timeStamp!!
                                            .equals(
                                                Common.getAuditData(
                                                    requireContext(),
                                                    calenderAudits.data?.calendarData?.calenderAudits!![i].auditList!![j].auditCode!!
                                                ).timeStamp, true
                                            ).not()
                                    ) {
                                        getAuditData(calenderAudits.data?.calendarData?.calenderAudits!![i].auditList!![j].auditCode!!)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            // Reorders the server's year-month-day date into day-month-year for
                            // the calendar. A date that fails to parse throws out of the loop, and
                            // the remaining audits are not added.
                            val inputFormat: SimpleDateFormat =
                                SimpleDateFormat("yyyy-MM-dd")
                            val outputFormat = SimpleDateFormat("dd-MM-yyyy")
                            val date: Date? =
                                inputFormat.parse(calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditDate?.date)
                            val sDate: String = outputFormat.format(date)
                            // Offline audits that have no result yet use a slightly different event layout
                            val offlineWithoutResult = checkOff
                                    && calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditResult!!.equals("", true)
                            // Vman and Protoware use fixed start and end times instead of the
                            // audit's own times.
                            val dbStartTime =
                                if (Common.isVman
                                    || Common.isProtoware
                                ) {
                                    "09:38:38"
                                } else {
                                    calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditDate?.startTime
                                }
                            val dbEndTime =
                                if (Common.isVman
                                    || Common.isProtoware
                                ) {
                                    "10:09:55"
                                } else {
                                    calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditDate?.endTime
                                }
                            // The title layout depends on the variant: Vman uses type, category,
                            // vendor, unit and brand; Protoware uses code, vendor and style; the
                            // default uses code, stage, vendor, PO and style.
                            val textTitle =
                                if (Common.isVman) {
                                    // The two Vman titles differ only in spacing: the online form
                                    // has no space between the vendor name and the following word
                                    // but adds one after the customer text.
                                    if (offlineWithoutResult) {
                                        "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditType?.name} (" +
                                                "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].category?.name}) " +
                                                "${getString(R.string.inS)} " +
                                                "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].vendor?.name} " +
                                                "${getString(R.string.inS)} " +
                                                "(${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].unit?.name}) " +
                                                "${getString(R.string.forCustomer)}" +
                                                "(${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].brand?.name})"
                                    } else {
                                        "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditType?.name} (" +
                                                "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].category?.name}) " +
                                                "${getString(R.string.inS)} " +
                                                "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].vendor?.name}" +
                                                "${getString(R.string.inS)} " +
                                                "(${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].unit?.name}) " +
                                                "${getString(R.string.forCustomer)} " +
                                                "(${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].brand?.name})"
                                    }
                                } else if (Common.isProtoware) {
                                    "(${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditCode}) " +
                                            " ${getString(R.string.inspectionAt)} " +
                                            "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].vendor?.name} " +
                                            "${getString(R.string.forStyleNo)} " +
                                            calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].style?.styleNo
                                } else {
                                    "(${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditCode}) " +
                                            "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditStage?.name} " +
                                            "${getString(R.string.inspectionAt)} " +
                                            "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].vendor?.name} " +
                                            "${getString(R.string.forPONo)} " +
                                            "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].po?.poNo} " +
                                            "${getString(R.string.againstStyleNo)} " +
                                            calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].style?.styleNo
                                }
                            // Vman shows the audit's status field, and other variants show
                            // auditResult.
                            val status =
                                if (Common.isVman) {
                                    calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].status
                                } else {
                                    calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditResult
                                }
                            val code =
                                calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditCode
                            // Offline audits without a result show the sample size except on Vman
                            // and Protoware. Otherwise only Vman blanks it. So Protoware shows a
                            // sample size online, or offline once a result exists.
                            val sampleSize =
                                if (offlineWithoutResult) {
                                    if (Common.isVman || Common.isProtoware) {
                                        ""
                                    } else {
                                        "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].sampleSize}"
                                    }
                                } else if (Common.isVman) {
                                    ""
                                } else {
                                    "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].sampleSize}"
                                }
                            val brandName =
                                calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].brand?.name
                            val vendorName =
                                calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].vendor?.name
                            // Vman and Protoware blank out this stage and the PO, season, style,
                            // quantity, ETD, AQL, latest stage, report id and inspection level
                            // fields that follow.
                            val auditStage =
                                if (Common.isVman || Common.isProtoware) {
                                    ""
                                } else {
                                    calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditStage?.name
                                }
                            val poNO =
                                if (Common.isVman || Common.isProtoware) {
                                    ""
                                } else {
                                    calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].po?.poNo
                                }
                            val season =
                                if (Common.isVman || Common.isProtoware) {
                                    ""
                                } else {
                                    calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].style?.season
                                }
                            val styleNo =
                                if (Common.isVman || Common.isProtoware) {
                                    ""
                                } else {
                                    calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].style?.styleNo
                                }
                            val orderQty =
                                if (Common.isVman || Common.isProtoware) {
                                    ""
                                } else {
                                    "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].orderQty}"
                                }
                            // These fields, the sample counts, buyer, factory and SKU are always
                            // passed empty or zero from this screen.
                            val poColor = ""
                            val destination = ""
                            val etd =
                                if (Common.isVman || Common.isProtoware) {
                                    ""
                                } else {
                                    calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].po?.etd
                                }
                            val aqlValue =
                                if (Common.isVman || Common.isProtoware) {
                                    ""
                                } else {
                                    "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].aql?.major}"
                                }
                            val auditLatestStage =
                                if (Common.isVman || Common.isProtoware) {
                                    ""
                                } else {
                                    calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditStage?.name
                                }
                            val reportId = if (Common.isVman || Common.isProtoware) {
                                ""
                            } else {
                                "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].reportId}"
                            }
                            val goodSamples = ""
                            val badSamples = ""
                            val progress = 0
                            val logo =
                                calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].brand?.logo
                            val skuNo = ""
                            val serverDate =
                                calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditDate?.date
                            val buyer = ""
                            val factory = ""
                            val auditSatageCode =
                                calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditStage?.code
                            val inspectionLevel = if (Common.isVman || Common.isProtoware) {
                                ""
                            } else {
                                "${calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].inspectionLevel}"
                            }
                            // Only Protoware blanks the auditor's device id. Vman still passes it.
                            val deviceId = if (Common.isProtoware) {
                                ""
                            } else {
                                calenderAudits.data?.calendarData!!.calenderAudits!![i].auditList!![j].auditor?.deviceId
                            }
                            // The arguments are positional, so their order must match
                            // CustomCalendar.addEvent exactly. The literal "" sits between factory
                            // and the stage code.
                            customCalendar?.addEvent(
                                calenderAudits.data?.calendarData?.calenderAudits!![i].auditList!![j],
                                sDate,
                                dbStartTime,
                                dbEndTime,
                                textTitle,
                                status,
                                code,
                                sampleSize,
                                auditStage,
                                brandName,
                                vendorName,
                                poNO,
                                season,
                                styleNo,
                                orderQty,
                                poColor,
                                destination,
                                etd,
                                aqlValue,
                                auditLatestStage,
                                reportId,
                                buyer,
                                skuNo,
                                progress,
                                logo,
                                goodSamples,
                                serverDate,
                                badSamples,
                                factory,
                                "",
                                auditSatageCode,
                                inspectionLevel,
                                deviceId
                            )
                        }
                    }
                }
            }
        }

        // After the events are added, the audit pager shown in the host activity is rebuilt for
        // whichever page is selected.
        val selectedFrag =
            (activity as MainActivity?)?.viewPager?.currentItem
        // These tags follow the "android:switcher:<pager id>:<position>" names that
        // FragmentPagerAdapter gives its pages, so they find the fragments at positions 0 and 1,
        // or null if those pages were never created.
        val pastAudits = requireActivity().supportFragmentManager
            .findFragmentByTag("android:switcher:" + com.melnetro.qbeta.R.id.viewpager.toString() + ":0")
        val todayAudits = requireActivity().supportFragmentManager
            .findFragmentByTag("android:switcher:" + com.melnetro.qbeta.R.id.viewpager.toString() + ":1")
        // Position 0 gets a "todays" adapter on its infinite cycle pager, and position 1 gets a
        // "past" adapter. Both adapters are built from the shared Common past and today lists.
        if (selectedFrag == 0 && pastAudits != null) {
            horizontalPagerAdapterTodays = HorizontalPagerAdapterVSN(
                requireActivity(),
                Common.alAuditDataPast,
                Common.alAuditDataToday,
                "todays"
            )
            (pastAudits as TodaysAuditsFragment).horizontalInfiniteCycleViewPagerTodays
                ?.adapter = horizontalPagerAdapterTodays
        } else if ((activity as MainActivity?)?.viewPager?.currentItem == 1 && todayAudits != null) {
            horizontalPagerAdapterPast = HorizontalPagerAdapterVSN(
                    requireActivity(),
                    Common.alAuditDataPast,
                    Common.alAuditDataToday,
                    "past")
            horizontalPagerAdapterTodays = HorizontalPagerAdapterVSN(
                    requireActivity(),
                    Common.alAuditDataPast,
                    Common.alAuditDataToday,
                    "todays")
            (todayAudits as PastAuditsFragment).horizontalInfiniteCycleViewPagerPast
                    ?.setAdapter(horizontalPagerAdapterPast)
        }

        // The no-argument Handler uses the current thread's looper, which is the UI thread here.
        // After 300 ms the month view is shown regardless of sViewCheck.
        Handler().postDelayed({ showMonthViewWithBelowEvents() }, 300)
    }

    /**
     * This fetches the full data for one audit and stores a successful raw response under its
     * code. Network failures are only logged, so the schedule cache stays empty and the next
     * calendar load tries again.
     */
    private fun getAuditData(auditCode: String) {
        // requireActivity throws if this is called while the fragment is detached. The reference
        // captured here is reused in the callback.
        val hostActivity = requireActivity()
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()
        // The quonda audit-data endpoint is used for every variant, with the audit code as the
        // only parameter source.
        val base64 = API.POST(requireContext(),
            "quonda/audit-data.php", APIParams.getEmailParams(auditCode))
        client.newCall(base64!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // This runs on the OkHttp worker thread. The activity captured when the request
                // started is used, so a detached fragment does not stop the response being saved.
                val sResponse = response.body!!.string()
                Log.e("response", sResponse)
                hostActivity.runOnUiThread {
                    try {
                        // The logout flag is optional. If the body is not valid JSON, the
                        // exception is printed and a successful response is still saved below.
                        val jsonObject = JSONObject(sResponse)
                        // Only overwrites the global logout value when the key is present.
                        if (jsonObject.has("logout")) {
                            Common.LOGOUT = jsonObject.getString("logout")
                        }
                    } catch (e: Exception) {
                        try {
                            e.printStackTrace()
                        } catch (e1: Exception) {
                            Log.e("Exception --5", "$e1")
                            e1.printStackTrace()
                            return@runOnUiThread
                        }
                    }
                    // save audit data
                    try {
                        // isSuccessful covers HTTP codes 200 to 299. For example, a 404 body is
                        // not saved, the schedule cache stays empty, and the next settingCalendar
                        // fetches again.
                        if (response.isSuccessful) {
                            Common.saveAuditDataSch(hostActivity, auditCode, sResponse)
                        }
                    } catch (e: Exception) {
                        Log.e("Exception --5", "$e")
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Writes the raw calendar JSON to the file that getAudits reads when offline. The checks run
     * Qmip, Vman, Protoware in that order, so the first true flag picks the file.
     */
    private fun savingData(responseStr: String) {
        if (Common.isQmip) {
            Common.writeDirFile(requireActivity(), responseStr, "calendar-audits-qmip.txt", true)
        } else if (Common.isVman) {
            Common.writeDirFile(requireActivity(), responseStr, "calendar-audits-vman.txt", true)
        } else if (Common.isProtoware) {
            Common.writeDirFile(requireActivity(), responseStr, "calendar-audits-p.txt", true)
        } else {
            Common.writeDirFile(requireActivity(), responseStr, "calendar-audits.txt", true)
        }
    }
}
