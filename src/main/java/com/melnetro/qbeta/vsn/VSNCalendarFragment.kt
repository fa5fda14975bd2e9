/*
 * Shows a twelve-month grid of counts (pos, on time, delayed, pending) for one year, a calendar,
 * and an expandable per-brand list, all filled from server responses. init loads the current year
 * through getYearData, and setOtpYear then fills data for the RvAuditDetail grid. Tapping a month
 * cell calls getOtpMonth, whose setOtpMonth builds an EventListAdapterVSN in rvOtp. Tapping a
 * calendar date calls getOtp, whose setOtp pushes events into customCalendar. Each fetch shows a
 * ProgressBox, posts through API.POST, parses a KeyValue on the UI thread and hands it on only
 * when status is 200. State is shared through the static AppConstants event lists and the
 * Dashboard fields bMonth, iYear and iMonth.
 */
package com.melnetro.qbeta.vsn

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.melnetro.qbeta.API
import com.melnetro.qbeta.APIParams
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.RoundedCornersTransformation
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.calendar.AppConstants
import com.melnetro.qbeta.calendar.CustomCalendarVSN
import com.melnetro.qbeta.calendar.EventDetailListAdapter
import com.melnetro.qbeta.calendar.EventModelVSN
import com.melnetro.qbeta.calendar.OnDateClickListener

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException

/**
 * Several views are looked up on the hosting activity rather than in this fragment's layout, so
 * they are shared with whatever else the activity shows there.
 */
class VSNCalendarFragment : Fragment() {
    var llYearCalendar: LinearLayout? = null
    var tvYear: TextView? = null
    var tvMonth: TextView? = null
    var ivOverFlow: ImageView? = null
    var customCalendar: CustomCalendarVSN? = null
    var rvYear: RecyclerView? = null
    /**
     * Set once in init to the current year in "yyyy" form; the year buttons change iCurrentYear,
     * not this.
     */
    var sYearMonth: String = ""
    var tv_Year: TextView? = null
    /**
     * Year whose grid is shown. The previous and next buttons change it, and a month tap copies it
     * to Dashboard.iYear and passes it to getOtpMonth.
     */
    var iCurrentYear: Int = 0
    /**
     * Rows for the shown year, one per month returned. The year buttons clear it, setOtpYear
     * appends to it, and the RvAuditDetail adapter is handed this same list.
     */
    var data = ArrayList<Information>()
    /**
     * Rows for one month, rebuilt from scratch by setMonth on each response.
     */
    var alMonthData = ArrayList<Information>()
    /**
     * Twelve labels in calendar order. A label's list position is its zero-based month, and the
     * list size is the grid's item count.
     */
    var alMonths = ArrayList<String>()
    var rvAuditDetailAdapter: RvAuditDetail? = null
    var flCalendar: FrameLayout? = null
    var tabLayout: TabLayout? = null
    var flStats: FrameLayout? = null
    /**
     * Current year; it is the bound tested by the next button.
     */
    var iUptoYear: Int = 0
    var llOtp: LinearLayout? = null
    var rvOtp: RecyclerView? = null
    /**
     * Per-brand rows backing EventListAdapterVSN in rvOtp; getOtpMonth empties it before each
     * request.
     */
    var eventModelList = ArrayList<EventModelVSN>()
    var eventListAdapter: EventListAdapterVSN? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.vsn_calendar_fragment, container, false)
        // init has to run before the view is returned because it wires every listener and starts
        // the first request.
        init(view)
        return view
    }

    /**
     * Wires views, resets shared calendar state, fills the month labels and starts the request for
     * the current year. Views found through requireActivity() must exist in the host activity's
     * layout; if one is absent its field stays null, and the safe calls below skip it.
     */
    private fun init(view: View) {
        customCalendar = view.findViewById(R.id.customCalendar)
        rvYear = view.findViewById(R.id.rvYear)
        ivOverFlow = requireActivity().findViewById(R.id.ivOverflow)
        tvMonth = requireActivity().findViewById(R.id.tvMonth)
        flCalendar = requireActivity().findViewById(R.id.flCalendar)
        tvYear = requireActivity().findViewById(R.id.tvYear)
        llOtp = view.findViewById(R.id.llOtp)
        rvOtp = view.findViewById(R.id.rvOtp)

        customCalendar?.setHeaderTextColor("#ffffff")
        customCalendar?.setExtraDatesOfMonthTextColor("#707070")
        customCalendar?.setDatesOfMonthTextColor("#D3D3D3")
        customCalendar?.setWeekDayLayoutTextColor("#D3D3D3")
        customCalendar?.setCurrentDateTextColor("#ffffff")

        tabLayout = requireActivity().findViewById(R.id.tabs)
        flStats = requireActivity().findViewById(R.id.flStats)
        flCalendar = requireActivity().findViewById(R.id.flCalendar)
        tv_Year = view.findViewById(R.id.tv_Year)

        // These AppConstants lists are static. Clearing them and resetting main_calendar to now
        // makes the month view open on the current month with no events left over from an earlier
        // screen.
        AppConstants.eventList.clear()
        AppConstants.eventListVSN.clear()
        AppConstants.main_calendar = Calendar.getInstance()
        customCalendar?.showMonthViewWithBelowEvents()

        llYearCalendar = view.findViewById(R.id.llYearCalendar)
        // The year grid stays hidden until setOtpYear makes it visible after a successful
        // response.
        llYearCalendar?.visibility = View.GONE
        tvMonth?.visibility = View.INVISIBLE

        // Three columns, so the twelve months form four rows.
        rvYear?.layoutManager = GridLayoutManager(activity, 3)
        rvOtp?.layoutManager = LinearLayoutManager(activity)

        // Order must stay January to December: RvAuditDetail matches cells to server rows and to
        // the current month by this text, and ViewHolder.onClick turns the text into a month
        // index.
        alMonths.add(getString(R.string.jan))
        alMonths.add(getString(R.string.feb))
        alMonths.add(getString(R.string.mar))
        alMonths.add(getString(R.string.apr))
        alMonths.add(getString(R.string.may))
        alMonths.add(getString(R.string.jun))
        alMonths.add(getString(R.string.jul))
        alMonths.add(getString(R.string.aug))
        alMonths.add(getString(R.string.sep))
        alMonths.add(getString(R.string.oct))
        alMonths.add(getString(R.string.nov))
        alMonths.add(getString(R.string.dec))

        // getYearData only enqueues a request. Its UI work is posted to the main thread, which is
        // still running init, so the year fields set below are in place before the response is
        // handled.
        sYearMonth = SimpleDateFormat("yyyy").format(Date())
        getYearData(sYearMonth)

        tv_Year?.text = sYearMonth
        tvYear?.text = sYearMonth
        iUptoYear = sYearMonth.toInt()
        iCurrentYear = iUptoYear

        // click handler for previous icon
        view.findViewById<View>(R.id.iv_previous).setOnClickListener {
            // There is no lower bound; each tap moves back one year. The old rows are cleared and
            // the grid hidden until the new year's response arrives.
            iCurrentYear--
            data.clear()
            llYearCalendar?.visibility = View.GONE
            // Notifying right after the clear makes the adapter drop the old rows at once instead
            // of waiting for the new response.
            rvAuditDetailAdapter?.notifyDataSetChanged()
            tv_Year?.text = iCurrentYear.toString()
            tvYear?.text = iCurrentYear.toString()
            getYearData(iCurrentYear.toString())
        }

        view.findViewById<View>(R.id.iv_next).setOnClickListener {
            // The test runs before the increment. With iCurrentYear equal to iUptoYear it still
            // passes, so the year moves to iUptoYear + 1; from there a further tap fails the test.
            if (iCurrentYear <= iUptoYear) {
                iCurrentYear++
                data.clear()
                llYearCalendar?.visibility = View.GONE
                rvAuditDetailAdapter?.notifyDataSetChanged()
                tv_Year?.text = iCurrentYear.toString()
                tvYear?.text = iCurrentYear.toString()
                getYearData(iCurrentYear.toString())
            }
        }

        //Year overflow
        ivOverFlow?.setOnClickListener(View.OnClickListener { //Creating the instance of PopupMenu
            // Wrapping the activity in R.style.popup gives the menu that theme.
            val wrapper: Context = ContextThemeWrapper(activity, R.style.popup)

            val popup = PopupMenu(wrapper, ivOverFlow)
            //Inflating the Popup using xml file
            popup.menuInflater.inflate(R.menu.year_menus, popup.menu)

            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.year) {
                    // Switches to year mode: grid shown, calendar and brand list hidden.
                    // Dashboard.bMonth is set to false here and set back to true by a month tap in
                    // RvAuditDetail.ViewHolder.onClick.
                    llYearCalendar?.visibility = View.VISIBLE
                    customCalendar?.visibility = View.GONE
                    tvMonth?.visibility = View.INVISIBLE
                    llOtp?.visibility = View.GONE
                    Dashboard.bMonth = false

                }
                // Returns true for every item, so the click counts as handled even when it is not
                // the year item.
                true
            }
            popup.show() //showing popup menu
        })

        customCalendar?.setOnDateClickListener(object : OnDateClickListener {
            override fun onClick(date: Date?) {
                // The request expects "yyyy-MM-dd"; setOtp later reformats the same string for the
                // calendar.
                val sDate = SimpleDateFormat("yyyy-MM-dd").format(date)
                getOtp(sDate, date!!)
            }

            // Long presses on dates do nothing.
            override fun onLongClick(date: Date?) {
            }
        })
    }

    /**
     * Requests per-brand rows for one month and year. month is a 1-based number as text; for
     * example "Mar" in the grid becomes "3". It uses the same endpoint as getOtp, but fills the
     * month and year slots and leaves the date empty. The list is emptied and notified first so
     * old brands disappear while the request runs.
     */
    fun getOtpMonth(month: String, year: String) {
        eventModelList.clear()
        eventListAdapter?.notifyDataSetChanged()
        // show is wrapped in its own try so that a failure to display the box does not stop the
        // request.
        val progressBox = ProgressBox()
        try {
            progressBox.show(requireActivity())
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // A new client is built for every call, waiting up to 100 s to connect and 300 s between
        // reads.
        val builder = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        // Across this class the slots of getMonthYearParams are month, year, date and a fourth
        // that is always empty.
        val formBody = APIParams.getMonthYearParams(month, year, "", "")
        // request!! throws before anything is enqueued if API.POST returns null.
        val request = API.POST(requireActivity(), "vsn/otp-brands.php", formBody)
        builder.newCall(request!!)
            .enqueue(object : Callback {
                // OkHttp calls this on its own thread, so only the dismissal is posted to the UI
                // thread; the log line runs on the callback thread.
                override fun onFailure(call: Call, e: IOException) {
                    activity?.runOnUiThread {
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                    Log.e("sResponse1", " : $e")
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {

                    // The body is read here on the callback thread, before switching to the main
                    // thread. OkHttp allows a body to be consumed only once.
                    val sResponse = response.body!!.string()
                    Log.e("response", sResponse)
                    // When the fragment is detached, activity is null and the whole block is
                    // skipped, including closing the progress box.
                    activity?.runOnUiThread(Runnable {
                        try {
                            val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)

                            try {
                                // Kept in its own try so that a failure here does not stop the
                                // status check.
                                Common.LOGOUT = keyValue.logout
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // Only status 200 counts as success; any other status shows the
                            // server's message as a toast.
                            if (keyValue.status == 200) {
                                setOtpMonth(keyValue,month,year)
                            } else {
                                Common.showToast(
                                    requireActivity(),
                                    keyValue.message
                                )
                            }
                        } catch (e: Exception) {
                            // Catches parse errors and anything thrown by setOtpMonth, including
                            // its !! on a missing details list.
                            Log.e("Exception --6", e.toString()
                            )
                            e.printStackTrace()
                        }
                        // Runs after either branch and after a caught exception, so the box closes
                        // on success, on an error status and on a parse failure.
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    })
                }
            })
    }

    /**
     * Turns each detail into an EventModelVSN with month as the first field and year as the last.
     * Values go through toString, so a null number becomes the text "null". Vendors are serialised
     * back to a JSON string with Gson and parsed again with org.json in EventViewHolder.bind.
     */
    private fun setOtpMonth(keyValue: KeyValue,month: String,year: String) {
        val alData = keyValue.data?.otpData?.details!!
        for (i in alData) {
            val index = i.index.toString()
            val otp = i.otp.toString()
            val pos = i.pos.toString()
            val onTime = i.onTime.toString()
            val delayed = i.delayed.toString()
            val pending = i.pending.toString()
            val brandName = i.brand?.name
            val brandId = i.brand?.id.toString()
            val brandLogo = i.brand?.logo
            val vendors = Gson().toJson(i.vendors)

            // For example, a tap on "Mar" builds rows whose first field is "3", which bind later
            // copies into each vendor's month.
            val model=EventModelVSN(month, index, otp, pos, onTime, delayed, pending, brandName, brandId, brandLogo, vendors,year)
            eventModelList.add(model)
        }

        // A new adapter is made for each response. The "month" flag and rvOtp are passed so that a
        // row's click can find the holder of the previously expanded row.
        eventListAdapter = EventListAdapterVSN(requireContext(), eventModelList, "month", rvOtp!!,year,month)
        rvOtp!!.adapter = eventListAdapter
        eventListAdapter?.notifyDataSetChanged()
    }

    /**
     * Works like getOtpMonth but sends only the clicked day. The result goes to the calendar's own
     * list rather than to rvOtp, and no list is cleared before the request.
     */
    private fun getOtp(sDate: String, date: Date) {
        val progressBox = ProgressBox()
        try {
            progressBox.show(requireActivity())
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        val builder = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        val formBody = APIParams.getMonthYearParams("", "", sDate, "")
        val request = API.POST(requireActivity(), "vsn/otp-brands.php", formBody)
        builder.newCall(request!!)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    activity?.runOnUiThread {
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                    Log.e("sResponse1", " : $e")
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {

                    val sResponse = response.body!!.string()
                    Log.e("response", sResponse)
                    activity?.runOnUiThread(Runnable {
                        try {
                            val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)

                            try {
                                Common.LOGOUT = keyValue.logout
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            if (keyValue.status == 200) {
                                setOtp(keyValue, sDate, date)
                            } else {
                                Common.showToast(
                                    requireActivity(),
                                    keyValue.message
                                )
                            }
                        } catch (e: Exception) {
                            Log.e("Exception --6", e.toString()
                            )
                            e.printStackTrace()
                        }
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    })
                }
            })
    }

    /**
     * Registers every brand detail for the clicked day with the calendar, then copies the matching
     * entries from AppConstants.eventListVSN into the calendar's eventModelList.
     */
    private fun setOtp(keyValue: KeyValue, sDate: String, date: Date) {

        // Emptied first so that only this response's entries can match in the loop below.
        AppConstants.eventListVSN.clear()

        val alData = keyValue.data?.otpData?.details!!

        for (i in alData) {
            val index = i.index.toString()
            val otp = i.otp.toString()
            val pos = i.pos.toString()
            val onTime = i.onTime.toString()
            val delayed = i.delayed.toString()
            val pending = i.pending.toString()
            val brandName = i.brand?.name
            val brandId = i.brand?.id.toString()
            val brandLogo = i.brand?.logo
            val vendors = Gson().toJson(i.vendors)

            // The inner date shadows the parameter. Every detail gets the same day, converted from
            // "yyyy-MM-dd" to "dd-MM-yyyy".
            val sd = SimpleDateFormat("yyyy-MM-dd")
            val date = sd.parse(sDate)

            val sdfDate = SimpleDateFormat("dd-MM-yyyy")
            val strdate = sdfDate.format(date)

            customCalendar!!.addEventVSN(strdate, index, otp, pos, onTime, delayed, pending, brandName, brandId, brandLogo, vendors)
        }

        // An entry is copied only when its date text equals the clicked date formatted by
        // AppConstants.sdfDate. Copies are appended with an empty year, and this method does not
        // clear the calendar's eventModelList beforehand.
        for (i in 0 until AppConstants.eventListVSN.size) {
            if (AppConstants.eventListVSN[i].date.equals(AppConstants.sdfDate.format(date))) {
                customCalendar!!.eventModelList.add(EventModelVSN(AppConstants.eventListVSN[i].date,
                    AppConstants.eventListVSN[i].index, AppConstants.eventListVSN[i].otp, AppConstants.eventListVSN[i].pos,
                    AppConstants.eventListVSN[i].onTime,AppConstants.eventListVSN[i].delayed,AppConstants.eventListVSN[i].pending,
                    AppConstants.eventListVSN[i].brandName,AppConstants.eventListVSN[i].brandId,
                    AppConstants.eventListVSN[i].logo_jpg,AppConstants.eventListVSN[i].vendors,""))
            }
        }
        // The calendar's adapter may not exist yet, so the notification is sent only when it does.
        if (customCalendar!!.eventListAdapter != null) {
            customCalendar?.eventListAdapter?.notifyDataSetChanged()
        }
    }


    /**
     * Posts only the year to the otp-year endpoint, and on success hands the result to setOtpYear.
     * It is called from init and from both year buttons, which clear data first because setOtpYear
     * only appends.
     */
    fun getYearData(year: String) {
        val progressBox = ProgressBox()
        try {
            progressBox.show(requireActivity())
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        val builder = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        val formBody = APIParams.getMonthYearParams("", year, "", "")
        val request = API.POST(requireActivity(), "vsn/otp-year.php", formBody)
        builder.newCall(request!!)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    activity?.runOnUiThread {
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                    Log.e("sResponse1", " : $e")
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {

                    val sResponse = response.body!!.string()
                    Log.e("response", sResponse)
                    activity?.runOnUiThread(Runnable {
                        try {
                            val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)

                            try {
                                Common.LOGOUT = keyValue.logout
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            if (keyValue.status == 200) {
                                setOtpYear(keyValue,year)
                            } else {
                                Common.showToast(
                                    requireActivity(),
                                    keyValue.message
                                )
                            }
                        } catch (e: Exception) {
                            Log.e("Exception --6", e.toString()
                            )
                            e.printStackTrace()
                        }
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    })
                }
            })
    }

    /**
     * Builds one Information per month entry in the response. onTime is stored in completed, which
     * the grid shows with the completed label. The otp!! throws when the list is missing, and the
     * caller's try catches it.
     */
    private fun setOtpYear(keyValue: KeyValue,year: String) {
        val alData=keyValue.data?.otpData?.otp!!
        for (i in alData) {
            val month = i.month.toString()
            val otp = i.otp.toString()
            val pos = i.pos.toString()
            val onTime = i.onTime.toString()
            val delayed = i.delayed.toString()
            val pending = i.pending.toString()


            val information = Information()
            information.month=month
            information.otp = otp
            information.pos = pos
            information.completed = onTime
            information.pending = pending
            information.delayed = delayed

            data.add(information)
        }

        // the adapter takes the year reported by the server, not the requested one
        rvAuditDetailAdapter = RvAuditDetail(requireContext(), data, alMonths, keyValue.data?.otpData?.year!!)
        // A new adapter replaces the old one on each response, and only now is the grid made
        // visible.
        rvYear!!.adapter = rvAuditDetailAdapter
        llYearCalendar!!.visibility = View.VISIBLE

    }

    /**
     * Always shows twelve cells in alMonths order. Each cell finds its counts by comparing month
     * text with the server rows, so alData needs no fixed order and may have gaps.
     */
    inner class RvAuditDetail(
        var context: Context,
        private val alData: ArrayList<Information>,
        var alMonths: ArrayList<String>,
        var sCurrentYear: String
    ) : RecyclerView.Adapter<RvAuditDetail.ViewHolder>() {

        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.vsn_year_item, parent, false)
            return ViewHolder(view, context, alMonths)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Formats the current month with "MMM" in the default locale. A cell turns green only
            // when that text equals its label (ignoring case) and the current year equals
            // sCurrentYear.
            val currentMonth = SimpleDateFormat("MMM").format(Date())
            val currentYear = SimpleDateFormat("yyyy").format(Date())
            if (currentMonth.equals(alMonths[position], true) && currentYear .equals(sCurrentYear, true)) {
                holder.tvMonth1.setTextColor(requireActivity().getColor(R.color.colorGreen))
                holder.tvMonth1.text = alMonths[position]
            } else {
                holder.tvMonth1.text = alMonths[position]
            }

            // Linear search by month text, ignoring case; the last matching row wins. A month with
            // no matching row leaves the four count views unchanged.
            for (i in alData.indices) {
                if (alMonths[position].equals(alData[i].month, true)) {
                    holder.tvPo.text = alData[i].pos+" "+getString(R.string.POs)
                    holder.tvCompleted.text = alData[i].completed +" "+getString(R.string.completed)
                    holder.tvPending.text = alData[i].pending +" "+getString(R.string.pending)
                    holder.tvDelayed.text = alData[i].delayed +" "+getString(R.string.delayed)
                }
            }
        }

        /**
         * Twelve, one per label, however many rows the server returned.
         */
        override fun getItemCount(): Int {
            return alMonths.size
        }

        /**
         * Here alData is the list of month labels, not the count rows.
         */
        inner class ViewHolder(
            itemView: View,
            var context: Context,
            var alData: ArrayList<String>
        ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvMonth1: TextView
            var tvPo: TextView
            var tvCompleted: TextView
            var tvPending: TextView
            var tvDelayed: TextView

            init {
                tvMonth1 = itemView.findViewById(R.id.tvMonth)
                tvPo = itemView.findViewById(R.id.tvPo)
                tvCompleted = itemView.findViewById(R.id.tvCompleted)
                tvPending = itemView.findViewById(R.id.tvPending)
                tvDelayed = itemView.findViewById(R.id.tvDelayed)
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                val iPosition = adapterPosition

                // zero-based month index from the short month name
                var iRealDate: Int
                // The label is compared, ignoring case, with English abbreviations. "Jan" and any
                // label that is not in the chain both give 0; for example "Mar" gives 2.
                iRealDate = if (alData[iPosition].equals(
                        "Feb",
                        true
                    )
                ) 1 else if (alData[iPosition].equals("Mar", true)) 2 else if (alData[iPosition].equals(
                        "Apr",
                        true
                    )
                ) 3 else if (alData[iPosition].equals("May", true)) 4 else if (alData[iPosition].equals(
                        "Jun",
                        true
                    )
                ) 5 else if (alData[iPosition].equals("Jul", true)) 6 else if (alData[iPosition].equals(
                        "Aug",
                        true
                    )
                ) 7 else if (alData[iPosition].equals("Sep", true)) 8 else if (alData[iPosition].equals(
                        "Oct",
                        true
                    )
                ) 9 else if (alData[iPosition].equals("Nov", true)) 10 else if (alData[iPosition].equals(
                        "Dec",
                        true
                    )
                ) 11 else 0

                // Shared static fields: the shown year, the zero-based month and the month-mode
                // flag.
                Dashboard.iYear=iCurrentYear
                Dashboard.iMonth=iRealDate
                Dashboard.bMonth=true

                // Switches to month mode: grid hidden, month label and brand list shown.
                llYearCalendar?.visibility = View.GONE
                tvMonth?.visibility = View.VISIBLE
                tvMonth?.text = alData[iPosition]
                llOtp?.visibility = View.VISIBLE
                rvOtp?.visibility = View.VISIBLE

                // The +1 turns the zero-based index into the 1-based number the request takes; for
                // example "Dec" becomes 11 and is sent as "12".
                getOtpMonth((iRealDate+1).toString(),iCurrentYear.toString())

            }
        }
    }

    /**
     * The signature takes year before month, while getMonthYearParams takes month first. It posts
     * to the otp-month endpoint, and on success setMonth rebuilds the calendar's events.
     */
    fun getMonthData(year: String,month: String) {
        val progressBox = ProgressBox()
        try {
            progressBox.show(requireActivity())
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        val builder = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        val formBody = APIParams.getMonthYearParams(month, year, "", "")
        val request = API.POST(requireActivity(), "vsn/otp-month.php", formBody)
        builder.newCall(request!!)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    activity?.runOnUiThread {
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                    Log.e("sResponse1", " : $e")
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {

                    val sResponse = response.body!!.string()
                    Log.e("response", sResponse)
                    activity?.runOnUiThread(Runnable {
                        try {
                            val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)

                            try {
                                Common.LOGOUT = keyValue.logout
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            if (keyValue.status == 200) {
                                setMonth(keyValue)
                            } else {
                                Common.showToast(
                                    requireActivity(),
                                    keyValue.message
                                )
                            }
                        } catch (e: Exception) {
                            Log.e("Exception --6", e.toString()
                            )
                            e.printStackTrace()
                        }
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    })
                }
            })
    }

    /**
     * Rebuilds alMonthData from the response, sorts it, and adds one calendar event per day row.
     */
    private fun setMonth(keyValue: KeyValue) {
        // The single month value in the response is stamped on every row.
        val month=keyValue.data?.otpData?.month!!
        // Both the fragment's list and the static AppConstants.eventList are emptied before
        // rebuilding.
        alMonthData.clear()
        AppConstants.eventList.clear()

        val alData=keyValue.data?.otpData?.otp!!
        for(i in alData) {
            val index = i.index.toString()
            val otp = i.otp.toString()
            val pos = i.pos.toString()
            val date=i.date.toString()
            val onTime = i.onTime.toString()
            val delayed = i.delayed.toString()
            val pending = i.pending.toString()

            val information = Information()
            information.month=month
            information.index = index
            information.otp = otp
            information.pos = pos
            information.onTime = onTime
            information.pending = pending
            information.delayed = delayed
            information.date=date

            alMonthData.add(information)
        }


        // index holds text, so the sort is by string: "10" sorts before "2".
        alMonthData.sortBy {
            it.index
        }


        for (i in 0 until alMonthData.size) {
            // Each row's date must be "yyyy-MM-dd"; a ParseException here is caught by the
            // caller's try.
            val sd = SimpleDateFormat("yyyy-MM-dd")
            val date = sd.parse(alMonthData[i].date)

            val sdfDate = SimpleDateFormat("dd-MM-yyyy")
            val strdate = sdfDate.format(date)

            // Each count is parsed as an Int, and text such as "null" throws into the caller's
            // catch. Example: onTime "3", delayed "0", pending "0" gives "P", "" and the
            // R.string.empty text.
            val sStatus = if (alMonthData[i].onTime.toInt() > 0) "P" else ""
            val sStatus1 = if (alMonthData[i].delayed.toInt() > 0) "F" else ""
            var sStatus2 = if (alMonthData[i].pending.toInt() > 0) "Hold" else ""
            if (sStatus2.equals("", true)) sStatus2 = getString(R.string.empty)

            // In this long positional call, sStatus2, sStatus and sStatus1 take the fifth to
            // seventh arguments, after the date, the two literals and the text.
            customCalendar!!.addEvent(strdate,"P","F"," "+  getString(R.string.inspectionAt) + "  " + getString(R.string.forPONo) + "  " + getString(
                        R.string.againstStyleNo) + " ",sStatus2,sStatus,sStatus1,"","","","","","","","","","","","","","","",0,"","","","","","","","")
            // The month view is redrawn after every added event, not once after the loop.
            customCalendar!!.showMonthViewWithBelowEvents()
        }
    }
    /**
     * One expandable row per brand. At most one row is expanded at a time, tracked by
     * selectedItem, and recyclerView is used to reach the holder of the previously expanded row.
     */
    inner class EventListAdapterVSN(
        private val context: Context,
        private val eventModelList: ArrayList<EventModelVSN>,
        private val strViewFlag: String,
        private val recyclerView: RecyclerView,
        var sYear: String,
        var month: String
    )
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var eventDetailListAdapter: EventDetailListAdapter? = null
        /**
         * -1 means no row is expanded.
         */
        private val UNSELECTED = -1
        private var selectedItem = UNSELECTED

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.vsn_dashboard_item, parent, false)
            return EventViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val event = eventModelList[position]
            (holder as EventViewHolder).setEvent(event)
            // bind reads adapterPosition instead of the position argument.
            holder.bind()
        }

        override fun getItemCount(): Int {
            return eventModelList.size
        }

        inner class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener,
            View.OnLongClickListener {
            private val expandableLayout: ExpandableLayout
            private val rlRoot: RelativeLayout
            var rvVendors: RecyclerView
            var ivBrand:ImageView
            var tvOnTime:TextView
            var tvDelayed:TextView
            var tvPending:TextView
            var tvBrand:TextView
            var ivCircle:ImageView
            var llBlink:LinearLayout

            init {
                expandableLayout = itemView.findViewById(R.id.expandable_layout)
                expandableLayout.interpolator = OvershootInterpolator()
                rvVendors=itemView.findViewById(R.id.rvVendors)
                ivBrand=itemView.findViewById(R.id.ivBrand)
                tvOnTime=itemView.findViewById(R.id.tvOnTime)
                tvDelayed=itemView.findViewById(R.id.tvDelayed)
                tvPending=itemView.findViewById(R.id.tvPending)
                tvBrand=itemView.findViewById(R.id.tvBrand)
                ivCircle=itemView.findViewById(R.id.ivCircle)
                llBlink=itemView.findViewById(R.id.llBlink)
                expandableLayout.setOnExpansionUpdateListener(this)
                rlRoot = itemView.findViewById(R.id.rlRoot)
                rlRoot.setOnClickListener(this)
                rlRoot.setOnLongClickListener(this)
            }

             /**
              * Parses the vendor JSON into rows for a nested list, colours the row by its otp
              * value, restores its expanded state and loads the brand logo.
              */
             fun bind() {
                 val pos = adapterPosition
                 val vendors = eventModelList[pos].vendors
                 val alData = ArrayList<Information>()
                 try {
                     // Each vendor object must have index, otp, pos, onTime, delayed, pending,
                     // vendor and id. A missing key throws JSONException, which is caught below,
                     // and only the vendors parsed before it are kept.
                     val jsonArray = JSONArray(vendors)
                     if (jsonArray.length() > 0) {
                         for (i in 0 until jsonArray.length()) {
                             val index = jsonArray.getJSONObject(i).getString("index")
                             val otp = jsonArray.getJSONObject(i).getString("otp")
                             val sPos = jsonArray.getJSONObject(i).getString("pos")
                             val onTime = jsonArray.getJSONObject(i).getString("onTime")
                             val delayed = jsonArray.getJSONObject(i).getString("delayed")
                             val pending = jsonArray.getJSONObject(i).getString("pending")
                             val vendor = jsonArray.getJSONObject(i).getString("vendor")
                             val id = jsonArray.getJSONObject(i).getString("id")

                             val information=Information()
                             information.index=index
                             information.otp=otp
                             information.pos=sPos
                             information.id=id.toInt()
                             information.onTime=onTime
                             information.delayed=delayed
                             information.pending=pending
                             information.vendor=vendor
                             // Gets the model's first field, which is the month number when the
                             // model was built by setOtpMonth.
                             information.month=eventModelList[pos].date
                             information.year=eventModelList[pos].year

                             alData.add(information)
                         }
                     }
                 } catch (e: JSONException) {
                     e.printStackTrace()
                 }
                 val animationDrawable = AnimationDrawable()
                     // Branches are tested in order on otp as a double. Between 75 and 96
                     // (exclusive) gives hold; below 76 gives fail and red; above 95 gives pass
                     // and green. So 80 and 95.5 are hold, 70 is red, 96 is green.
                     if (eventModelList[pos].otp.toDouble() > 75 && eventModelList[pos].otp.toDouble() < 96) {
                         // A one-frame AnimationDrawable with duration 0 is used as the
                         // background; nothing here starts it.
                         animationDrawable.addFrame(
                             context.resources.getDrawable(R.drawable.blink_hold),
                             0
                         )
                         llBlink.background = animationDrawable
                         ivCircle.background =
                             context.resources.getDrawable(R.drawable.circle_pending)
                     } else  if (eventModelList[pos].otp.toDouble() < 76) {
                         animationDrawable.addFrame(
                             context.resources.getDrawable(R.drawable.blink_fail),
                             0
                         )
                         llBlink.background = animationDrawable
                         ivCircle.background = context.resources.getDrawable(R.drawable.circle_red)
                     }  else if (eventModelList[pos].otp.toDouble() > 95) {
                         animationDrawable.addFrame(
                             context.resources.getDrawable(R.drawable.blink_pass),
                             0
                         )
                         llBlink.background = animationDrawable
                         ivCircle.background = context.resources.getDrawable(R.drawable.circle_green)
                     }

                 // A new child adapter is made on every bind, keyed by brand id, year and month.
                 eventDetailListAdapter = EventDetailListAdapter(context, alData,eventModelList[pos].brandId,sYear, month)
                 rvVendors.layoutManager = LinearLayoutManager(context)
                 rvVendors.adapter = eventDetailListAdapter
                 rvVendors.isNestedScrollingEnabled=false

                 // Applying the state without animation makes a recycled row show whether its own
                 // position is selected, not the state of the row it showed before.
                 val isSelected: Boolean = pos == selectedItem
                 rlRoot.isSelected = isSelected
                 expandableLayout.setExpanded(isSelected, false)

                 tvOnTime.text=eventModelList[pos].onTime
                 tvDelayed.text=eventModelList[pos].delayed
                 tvPending.text=eventModelList[pos].pending
                 tvBrand.text=eventModelList[pos].brandName

                 if(alData.size>0) {
                     eventDetailListAdapter!!.notifyDataSetChanged()
                 }

                 // Converts dp to whole pixels as value times density, truncated; at density 2.0
                 // that is radius 140, margin 6 and inset 2.
                 val iRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f, context.resources.displayMetrics).toInt()
                 val iMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, context.resources.displayMetrics).toInt()
                 val iInset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics).toInt()
                 val sStrokeColor = "#20232e"

                 // Glide loads the brand logo into ivBrand with rounded corners and the given
                 // stroke colour.
                 Glide.with(context)
                     .load(eventModelList[pos].logo_jpg)
                     .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(context, iRadius, iInset, sStrokeColor, iMargin)))
                     .into(ivBrand)
             }

            override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            }

            /**
             * Toggles expansion on rlRoot taps, keeping at most one row open.
             */
            override fun onClick(view: View) {
                // Looked up before selectedItem changes, so it is the holder of the previously
                // expanded row. It is null when nothing is selected (-1) or when that row is not
                // laid out.
                val holder = recyclerView.findViewHolderForAdapterPosition(selectedItem) as EventViewHolder?
                if (view.id == R.id.rlRoot) {
                    val selected = adapterPosition
                    // Tapping the open row clears selectedItem, and since the holder found above
                    // is this row, the collapse below closes it. Tapping another row expands it,
                    // records it, then collapses the old one.
                    if (selected == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        rlRoot.isSelected = true
                        expandableLayout.expand()
                        selectedItem = selected
                    }
                    holder?.let {
                        it.rlRoot.isSelected = false
                        it.expandableLayout.collapse()
                    }
                }
            }

            fun setEvent(eventModel: EventModelVSN) {
                if (strViewFlag == "month") {
                }
            }

            /**
             * Returning false leaves the long press unconsumed, so normal handling continues.
             */
            override fun onLongClick(v: View): Boolean {

                return false
            }

        }
    }
}
