/*
 * Fetches otp figures from the server and shows them in three circular gauges, one each for the
 * last 90 days, the last 30 days and the next 30 days, then sets up a cycling pager that lives in
 * the host activity. onCreateView inflates the layout and calls init, which looks up the
 * activity's panels, starts getOtp, sets the starting panel visibility and attaches tap handlers
 * to the gauges. getOtp posts an async OkHttp request under a progress dialog and, back on the UI
 * thread, parses a KeyValue and hands it to setOtp when status is 200. setOtp writes the
 * per-period string fields, which the tap handlers read later, animates the gauges and configures
 * the pager with a page listener that switches which activity panels are visible.
 */
package com.melnetro.qbeta.vsn

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.melnetro.qbeta.API
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.CircularProgressbarVSN
import com.melnetro.qbeta.app.DetailsData
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.infinitecycleviewpager.HorizontalInfiniteCycleViewPager

import java.io.IOException
import java.util.Objects
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class DashboardFragment : Fragment() {
    /**
     * Per-period values as strings (type label, otp, pos, onTime, delayed, pending), written only
     * by setOtp and read by the gauge tap handlers; they stay empty until a 200 response has been
     * handled.
     */
    var  sOTP90:String = ""
    var  sOTP30:String = ""
    var  sOTPNext30:String = ""
    var  sOtp90:String = ""
    var  sPos90:String = ""
    var  sOnTime90:String = ""
    var  sDelayed90:String = ""
    var  sPending90:String = ""
    var  sOtp30:String = ""
    var  sPos30:String = ""
    var  sOnTime30:String = ""
    var  sDelayed30:String = ""
    var  sPending30:String = ""
    var  sOtpNext30:String = ""
    var  sPosNext30:String = ""
    var  sOnTimeNext30:String = ""
    var  sDelayedNext30:String = ""
    var  sPendingNext30:String = ""
    /**
     * Views from the host activity's layout, not this fragment's, so they are null when the
     * activity has no view with that id.
     */
    var flStats: FrameLayout? = null
    var flCalendar: FrameLayout? = null
    var appBarLayout: AppBarLayout? = null
    var tabLayout: TabLayout? = null

    var llMainContainer: LinearLayout? = null
    /**
     * Built anew in setOtp after each successful response.
     */
    var horizontalPagerAdapter: HorizontalPagerAdapterVSN? = null
    var horizontalInfiniteCycleViewPager: HorizontalInfiniteCycleViewPager? = null

    /**
     * Inflated with attachToRoot false, because the fragment manager adds the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.vsn_dashboard_fragment, container, false)
        init(view)
        return view
    }
    /**
     * Wires the fragment to the activity panels, starts the data request and installs tap
     * handlers; the request runs async, so the handlers are in place before setOtp can run.
     */
    private fun init(view:View) {
        // Looked up through activity, so these are null if the fragment is not attached yet.
        horizontalInfiniteCycleViewPager = activity?.findViewById(R.id.hicvp)
        flStats = activity?.findViewById(R.id.flStats)
        flCalendar = activity?.findViewById(R.id.flCalendar)
        appBarLayout = activity?.findViewById(R.id.appbar)
        tabLayout = activity?.findViewById(R.id.tabs)
        llMainContainer = activity?.findViewById(R.id.main_container)
        val cpbOTP90: CircularProgressbarVSN = view.findViewById(R.id.cpbOTP90)
        val cpbOTP30: CircularProgressbarVSN = view.findViewById(R.id.cpbOTP30)
        val cpbOTPNext30: CircularProgressbarVSN = view.findViewById(R.id.cpbOTPNext30)
        getOtp(cpbOTP90,cpbOTP30,cpbOTPNext30,view)
        // Kept hidden until setOtp shows it, so a failed or non-200 request leaves the gauges
        // hidden.
        view.findViewById<View>(R.id.nestedScrollView).visibility = View.GONE
        // This starting state is the same one the page listener applies for item 0.
        if (flStats != null) flStats!!.visibility = View.GONE
        if (tabLayout != null) tabLayout!!.visibility = View.GONE
        if (flCalendar != null) flCalendar!!.visibility = View.VISIBLE
        if (llMainContainer != null) llMainContainer!!.visibility = View.GONE
        // Each handler sends its own period's six values to DashboardType; a tap before the
        // response arrives sends empty strings.
        cpbOTP30.setOnClickListener{
            val intent = Intent(context,DashboardType::class.java)
            intent.putExtra("Type",sOTP30)
            intent.putExtra("Otp",sOtp30)
            intent.putExtra("Pos",sPos30)
            intent.putExtra("OnTime",sOnTime30)
            intent.putExtra("Delayed",sDelayed30)
            intent.putExtra("Pending",sPending30)
            startActivity(intent)
        }
        cpbOTP90.setOnClickListener{
            val intent = Intent(context,DashboardType::class.java)
            intent.putExtra("Type",sOTP90)
            intent.putExtra("Otp",sOtp90)
            intent.putExtra("Pos",sPos90)
            intent.putExtra("OnTime",sOnTime90)
            intent.putExtra("Delayed",sDelayed90)
            intent.putExtra("Pending",sPending90)
            startActivity(intent)
        }
        cpbOTPNext30.setOnClickListener{
            val intent = Intent(context,DashboardType::class.java)
            intent.putExtra("Type",sOTPNext30)
            intent.putExtra("Otp",sOtpNext30)
            intent.putExtra("Pos",sPosNext30)
            intent.putExtra("OnTime",sOnTimeNext30)
            intent.putExtra("Delayed",sDelayedNext30)
            intent.putExtra("Pending",sPendingNext30)
            startActivity(intent)
        }

    }
    /**
     * Performs the otp request; the three gauges and view are only carried through to setOtp.
     */
    private fun getOtp(cpbOTP90: CircularProgressbarVSN, cpbOTP30: CircularProgressbarVSN, cpbOTPNext30: CircularProgressbarVSN, view: View){
        val progressBox = ProgressBox()
        // Showing the dialog can throw if the activity is in a bad state, so the error is logged
        // and the request still goes out.
        try {
            if (activity != null) progressBox.show(requireActivity())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A new client per call, with a 100 s connect and 300 s read timeout.
        val client = OkHttpClient().newBuilder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS).build()
        // No parameters are added here; the values are passed empty to API.POST.
        val values = ContentValues()
        val request = API.POST(requireActivity(), "vsn/otp.php", values)
        // The !! throws on the calling thread if API.POST returns null, before anything is queued.
        client.newCall(request!!).enqueue(object : Callback {
            // Runs on an OkHttp worker thread, so the dialog is closed through runOnUiThread, and
            // only while an activity is still attached.
            override fun onFailure(call: Call, e: IOException) {
                if (activity != null) {
                    activity?.runOnUiThread {
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (ee: Exception) {
                            ee.printStackTrace()
                        }
                    }
                }
                Log.e("sResponse1", " : $e")
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the worker thread; string() consumes it, so it can be
                // read only once.
                val sResponse = response.body!!.string()
                Log.e("response", sResponse)
                // When the fragment has been detached, the response is dropped and the dialog is
                // not closed by this path.
                if (activity != null) {
                    activity?.runOnUiThread {
                        try {
                            // Malformed JSON throws into the outer catch below, so nothing is
                            // shown but the dialog is still closed.
                            val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)
                            try {
                                // The logout flag is copied into Common from every parsed
                                // response, whatever its status.
                                Common.LOGOUT = keyValue.logout
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            if (keyValue.status == 200) {
                                setOtp(cpbOTP90,cpbOTP30,cpbOTPNext30,view,keyValue)
                            } else {
                                // Non-200 responses only show the server's message.
                                Common.showToast(requireActivity(), keyValue.message)
                            }
                        } catch (ex: Exception) {
                            Log.e("Exception --6", ex.toString())
                            ex.printStackTrace()
                        }
                        // Placed outside the parsing try so the dialog closes whether or not
                        // parsing or setOtp threw.
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (ee: Exception) {
                            ee.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * Shows the result: stores each known period's values, animates its gauge and then sets up the
     * pager. Any exception here propagates to getOtp's catch.
     */
    private fun setOtp(cpbOTP90: CircularProgressbarVSN, cpbOTP30: CircularProgressbarVSN,
            cpbOTPNext30: CircularProgressbarVSN, view: View, keyValue: KeyValue) {

        // Shown before the details are read, so a null details list leaves the view visible with
        // untouched gauges.
        view.findViewById<View>(R.id.nestedScrollView).visibility = View.VISIBLE

        // The !! throws if data, otpData or details is null.
        val details: List<DetailsData> = keyValue.data?.otpData?.details!!
        // Types are matched ignoring case; other types are skipped, and a repeated type overwrites
        // the stored fields and restarts that gauge's animation.
        for (i in details.indices) {
            val type = details[i].type!!
            if (type.equals("Last90Days",true)) {
                sOTP90 =type
                sOtp90 =details[i].otp.toString()
                sPos90 =details[i].pos.toString()
                sOnTime90 =details[i].onTime.toString()
                sDelayed90 =details[i].delayed.toString()
                sPending90 =details[i].pending.toString()
                // The otp text is parsed as a float and truncated for the animation target, e.g.
                // "87.6" goes to 87. A null otp becomes "null", and toFloat then throws.
                cpbOTP90.animateProgressTo(0, sOtp90.toFloat().toInt(), object : CircularProgressbarVSN.ProgressAnimationListenerVSN {
                    // Labels and colour are set when the animation starts. The colour has three
                    // bands: above 95, from 75 to 95 inclusive, and below 75. So 95.0 takes the
                    // middle colour and 74.9 the last.
                    override fun onAnimationStart() {
                        cpbOTP90.setTotalAudits(sOtp90 + "%")
                        cpbOTP90.setAuditsToday(sPos90 + " " + getString(R.string.ordersFulfilled))
                        cpbOTP90.setCompleted(sOnTime90 +" "+ getString(R.string.ordersOnTime))
                        cpbOTP90.setDelayed(sDelayed90+ " "+ getString(R.string.delayed))
                        cpbOTP90.setLeft(sPending90+ " "+ getString(R.string.pending))
                        if (sOtp90.toFloat()>95.0f){
                            cpbOTP90.setProgressColor("#BBD431")
                        }else if (sOtp90.toFloat()<= 95.0f && sOtp90.toFloat()>= 75.0f){
                            cpbOTP90.setProgressColor("#ECAA41")
                        }else{
                            cpbOTP90.setProgressColor("#E11E26")
                        }
                    }

                    override fun onAnimationProgress(progress: Int) {
                    }

                    override fun onAnimationFinish() {
                    }
                })
            }
            else if (type.equals("Last30Days",true)) {
                sOTP30 =type
                sOtp30 =details[i].otp.toString()
                sPos30 =details[i].pos.toString()
                sOnTime30 =details[i].onTime.toString()
                sDelayed30 =details[i].delayed.toString()
                sPending30 =details[i].pending.toString()
                // Same steps as the 90-day branch, using the 30-day fields and gauge.
                cpbOTP30.animateProgressTo(0, sOtp30.toFloat().toInt(), object : CircularProgressbarVSN.ProgressAnimationListenerVSN {
                    override fun onAnimationStart() {
                        cpbOTP30.setTotalAudits(sOtp30 + "%")
                        cpbOTP30.setAuditsToday(sPos30 + " " +  getString(R.string.ordersFulfilled))
                        cpbOTP30.setCompleted(sOnTime30+" "+ getString(R.string.ordersOnTime))
                        cpbOTP30.setDelayed(sDelayed30+ " "+ getString(R.string.delayed))
                        cpbOTP30.setLeft(sPending30+ " "+ getString(R.string.pending))
                        if (sOtp30.toFloat()>95.0f){
                            cpbOTP30.setProgressColor("#BBD431")
                        }else if (sOtp30.toFloat()<= 95.0f && sOtp30.toFloat()>= 75.0f){
                            cpbOTP30.setProgressColor("#ECAA41")
                        }else{
                            cpbOTP30.setProgressColor("#E11E26")
                        }
                    }

                    override fun onAnimationProgress(progress: Int) {
                    }

                    override fun onAnimationFinish() {
                    }
                })
            }
            else if (type.equals("Next30Days",true)) {
                sOTPNext30 =type
                sOtpNext30 =details[i].otp.toString()
                sPosNext30 =details[i].pos.toString()
                sOnTimeNext30 =details[i].onTime.toString()
                sDelayedNext30 =details[i].delayed.toString()
                sPendingNext30 =details[i].pending.toString()
                // Same steps again, for the next-30-days fields and gauge.
                cpbOTPNext30.animateProgressTo(0, sOtpNext30.toFloat().toInt(), object : CircularProgressbarVSN.ProgressAnimationListenerVSN {
                    override fun onAnimationStart() {
                        cpbOTPNext30.setTotalAudits(sOtpNext30 + "%")
                        cpbOTPNext30.setAuditsToday(sPosNext30 + " " +  getString(R.string.ordersFulfilled))
                        cpbOTPNext30.setCompleted(sOnTimeNext30+" "+  getString(R.string.ordersOnTime))
                        cpbOTPNext30.setDelayed(sDelayedNext30+ " "+  getString(R.string.delayed))
                        cpbOTPNext30.setLeft(sPendingNext30+ " "+  getString(R.string.pending))
                        if (sOtpNext30.toFloat()>95.0f){
                            cpbOTPNext30.setProgressColor("#BBD431")
                        }else if (sOtpNext30.toFloat()<= 95.0f && sOtpNext30.toFloat()>= 75.0f){
                            cpbOTPNext30.setProgressColor("#ECAA41")
                        }else{
                            cpbOTPNext30.setProgressColor("#E11E26")
                        }
                    }

                    override fun onAnimationProgress(progress: Int) {
                    }

                    override fun onAnimationFinish() {
                    }
                })
            }
        }


            // Pages come from the shared lists in Common, which this code only reads.
            horizontalPagerAdapter =
                HorizontalPagerAdapterVSN(
                    getActivity(),
                    Common.alAuditDataPast,
                    Common.alAuditDataToday,"todays"
                )
            // The !! throws if the activity had no view with that id.
            horizontalInfiniteCycleViewPager!!.adapter = horizontalPagerAdapter
        // -70 dp converted to pixels using the screen density, e.g. -140 px at density 2.0.
        val offset = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            -70f,
            resources.displayMetrics
        )

            // The centre page is drawn at full scale and side pages down to half scale, pulled
            // inward by the negative offset.
            horizontalInfiniteCycleViewPager!!.mediumScaled = true
            horizontalInfiniteCycleViewPager!!.maxPageScale = 1.0f
            horizontalInfiniteCycleViewPager!!.minPageScale = 0.5f
            horizontalInfiniteCycleViewPager!!.centerPageScaleOffset = 35.0f
            horizontalInfiniteCycleViewPager!!.minPageScaleOffset = offset
            (activity as Dashboard?)!!.horizontalInfiniteCycleViewPager!!.currentItem =
                (activity as Dashboard?)!!.horizontalInfiniteCycleViewPager!!.realItem
            // A new listener is added on each successful response, so repeated calls stack
            // listeners.
            horizontalInfiniteCycleViewPager!!.addOnPageChangeListener(object :
                ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // Switches on the activity pager's realItem rather than position, and the cast
                // requires the host activity to be a Dashboard. Each branch uses !! on the panel
                // fields, so a missing panel throws here.
                override fun onPageSelected(position: Int) {
                    when ((Objects.requireNonNull(activity) as Dashboard).horizontalInfiniteCycleViewPager!!.realItem) {
                        // Item 0 brings back the starting layout from init, 300 ms later, through
                        // a Handler on the calling thread's looper.
                        0 -> Handler().postDelayed({
                            flStats!!.visibility = View.GONE
                            tabLayout!!.visibility = View.GONE
                            flCalendar!!.visibility = View.VISIBLE
                            llMainContainer!!.visibility = View.GONE
                        }, 300)
                        // Item 1 shows the tabs and main container and hides stats and calendar.
                        1 -> {
                            flStats!!.visibility = View.GONE
                            flCalendar!!.visibility = View.GONE
                            tabLayout!!.visibility = View.VISIBLE
                            llMainContainer!!.visibility = View.VISIBLE
                        }
                        // Item 2 shows only the stats panel.
                        2 -> {
                            flStats!!.visibility = View.VISIBLE
                            flCalendar!!.visibility = View.GONE
                            llMainContainer!!.visibility = View.GONE
                            tabLayout!!.visibility = View.GONE
                        }
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })

    }


}
