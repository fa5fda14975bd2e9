/*
 * Activity that hosts the dashboard screen: on creation it clears the shared audit lists in
 * Common, hides the tab strip, and adds DashboardFragment plus a tagged VSNCalendarFragment. After
 * 15 seconds it resets Common.isThemeSwitch. The back button only folds the calendar fragment's
 * OTP panel back into its year view, so the tag used when adding that fragment must match the one
 * looked up on back.
 */
package com.melnetro.qbeta.vsn

import android.os.Bundle
import android.os.Handler
import android.view.View

import com.google.android.material.tabs.TabLayout
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.infinitecycleviewpager.HorizontalInfiniteCycleViewPager

class Dashboard : BaseActivity() {
    var tabLayout: TabLayout? = null
    var horizontalInfiniteCycleViewPager: HorizontalInfiniteCycleViewPager? = null

    companion object {
        var bMonth: Boolean = false
        var iMonth: Int = 0
        var iYear: Int = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_dashboard)
        init()
    }

    private fun init() {
        Common.alAuditDataToday.clear()
        Common.alAuditDataPast.clear()
        tabLayout = findViewById(R.id.tabs)
        horizontalInfiniteCycleViewPager = findViewById(R.id.hicvp)
        tabLayout?.visibility =View.GONE
        // Fragments are added only when the manager holds none, so the restored fragments are not
        // duplicated when the activity is recreated. A commit made after state has been saved
        // throws IllegalStateException, which is caught and only logged.
        if (supportFragmentManager.fragments.isEmpty()) try {
            val transactionMain = supportFragmentManager.beginTransaction()
            transactionMain.add(R.id.main_container, DashboardFragment())
            transactionMain.commit()

            // The tag must equal the one onBackPressed looks up, or its cast fails.
            val vsnCalendarFragmentTag = "CalFragVSN"
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.calContainerVSN, VSNCalendarFragment(), vsnCalendarFragmentTag)
            transaction.commit()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        // The Handler binds to the looper of the calling thread, here the main thread, and clears
        // the flag 15000 ms later.
        Handler().postDelayed({ Common.isThemeSwitch = false }, 15000)
    }

    /**
     * super is not called, so back never finishes the activity. It only swaps the calendar panels
     * when the OTP panel is showing.
     */
    override fun onBackPressed() {
        val vsnCalendarFragmentTag = "CalFragVSN"
        // The non-null cast throws if no fragment with this tag is attached.
        val fragC = supportFragmentManager.findFragmentByTag(vsnCalendarFragmentTag) as VSNCalendarFragment
        if(fragC.llOtp?.visibility==View.VISIBLE){
            fragC.llOtp?.visibility=View.GONE
            fragC.tvMonth?.visibility=View.INVISIBLE
            fragC.llYearCalendar?.visibility=View.VISIBLE
        }
    }
}
