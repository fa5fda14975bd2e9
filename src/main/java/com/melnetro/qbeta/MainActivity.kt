/*
 * Runs the post-login home screen, with two tabs (today's and past inspections) hosted in a
 * ViewPager and a greeting header built from the stored login data. onCreate calls init, which
 * finds the views, builds the pager adapter, links the tabs and registers tab and page listeners.
 * Selecting a page switches which of two cycle pagers is visible and updates isTodayAudits; the
 * first visit to the past tab asks its fragment to load audits. onPause and onResume report to
 * QApp, and onResume relaunches this activity when QApp has flagged it as not visible.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.melnetro.qbeta.app.CircleTransform
import com.melnetro.qbeta.app.QApp
import com.melnetro.qbeta.infinitecycleviewpager.HorizontalInfiniteCycleViewPager

class MainActivity : BaseActivity() {
    private var adapter: ViewPagerAdapter? = null
    var viewPager: ViewPager? = null
    var tabLayout: TabLayout? = null


    var ivOverFlow: ImageView? = null
    var flStats: FrameLayout? = null
    var flCalendar: FrameLayout? = null


    var horizontalInfiniteCycleViewPagerTodays: HorizontalInfiniteCycleViewPager? = null
    var horizontalInfiniteCycleViewPagerPast: HorizontalInfiniteCycleViewPager? = null
    /**
     * Starts true because page 0 (today's inspections) is shown first; onPageSelected keeps it in
     * step with the current page.
     */
    var isTodayAudits = true
    var horizontalInfiniteCycleViewPagerCal: HorizontalInfiniteCycleViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_main)

        Common.setLanguage(context)
        init()
        invalidateOptionsMenu()
    }


    override fun onPause() {
        super.onPause()
        QApp.activityPaused()
    }

    override fun onResume() {
        super.onResume()
        QApp.activityResumed()


        // The flag is cleared before the relaunch, so the next onResume does not start the
        // activity again.
        if (QApp.activityNotVisible) {
            QApp.activityNotVisible = false

            val intent = Intent(this, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            Common.isPastAuditCalled = false
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)

        }
        // Every resume schedules isThemeSwitch to be reset to false 15 seconds later, even if the
        // activity is relaunched in between.
        Handler().postDelayed({ Common.isThemeSwitch = false }, 15000)

    }

    private fun init() {


        // Runs before any view lookup, so the login check comes ahead of the screen setup.
        Common.autoLogout(this)
        viewPager = findViewById(R.id.viewpager)
        tabLayout = findViewById(R.id.tabs)
        tvTitleReg = findViewById(R.id.tvTitleReg)
        ivOverFlow = findViewById(R.id.ivOverflow)


        flStats = findViewById(R.id.flStats)
        flCalendar = findViewById(R.id.flCalendar)


        horizontalInfiniteCycleViewPagerTodays = findViewById(R.id.hicvp)
        horizontalInfiniteCycleViewPagerPast = findViewById(R.id.hicvpPast)
        horizontalInfiniteCycleViewPagerCal = findViewById(R.id.hicvpCalendar)


        val llView = findViewById<View>(R.id.llView)
        llView.visibility = View.INVISIBLE

        // The adapter must be set before setupWithViewPager, because the tabs take their labels
        // from the adapter's getPageTitle.
        setupViewPager(viewPager!!)
        tabLayout?.let { it.setupWithViewPager(viewPager) }

        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == 0) {
                    tabLayout?.setSelectedTabIndicatorColor(getColor(R.color.colorGreen))
                } else if (tab.position == 1) {
                    tabLayout?.setSelectedTabIndicatorColor(getColor(R.color.colorGreen))
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Draw thin dividers between the tabs
        val tabStrip = tabLayout?.getChildAt(0)
        // TabLayout's first child is the strip holding the tab views; the type check skips the
        // dividers if that child is not a LinearLayout.
        if (tabStrip is LinearLayout) {

            tabStrip.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE

            val drawable = GradientDrawable()
            drawable.setColor(Color.parseColor("#D8D8D8"))
            // A horizontal LinearLayout uses the drawable's width, so each divider is 2 px wide;
            // with zero divider padding it spans the full tab height.
            drawable.setSize(2, 1)
            tabStrip.dividerPadding = 0
            tabStrip.dividerDrawable = drawable
        }

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        isTodayAudits = true
                        horizontalInfiniteCycleViewPagerPast?.setVisibility(View.GONE)
                        horizontalInfiniteCycleViewPagerTodays?.setVisibility(View.VISIBLE)
                    }
                    1 -> {
                        Log.e("PastAudit", "PastAudits")
                        isTodayAudits = false
                        horizontalInfiniteCycleViewPagerPast?.setVisibility(View.VISIBLE)
                        horizontalInfiniteCycleViewPagerTodays?.setVisibility(View.GONE)
                        // getItem returns the same instance stored in the adapter's list, and page
                        // 1 is the PastAuditsFragment added second in setupViewPager, so the cast
                        // matches that order.
                        val pastAuditsFragment =
                            adapter?.getItem(viewPager!!.getCurrentItem()) as PastAuditsFragment
                        // Audits are fetched only while the fragment holds none, so returning to
                        // this tab reuses the list already loaded.
                        if (pastAuditsFragment.pastAudits == null && pastAuditsFragment.pastAudits == null) {
                            pastAuditsFragment.getAudits("1")
                        }
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // The !! throws if the login data or any object along the chain is null, so this screen
        // needs a complete stored login.
        Common.sEmail = Common.getLoginData(context).data?.loginData?.user?.email!!
        Common.sUser = Common.getLoginData(context).data?.loginData?.user?.id!!

        val sessionManager = Common.getLoginData(context)

        // A missing profile picture is passed to Glide as null. The image is drawn through
        // CircleTransform.
        Glide.with(context).load(sessionManager.data
            ?.loginData?.user?.profilePicture)
            .transform(CircleTransform(context)).into(findViewById<ImageView>(R.id.ivUser))


    // String concatenation turns a null name into the literal text null inside the greeting.
    findViewById<TextView>(R.id.tvUser).text =
        getString(R.string.hello) + ", " + sessionManager.data?.loginData?.user?.name + "!"
    findViewById<TextView>(R.id.tvMessage).text = sessionManager.data?.loginData?.user?.greetingMessage

}

    /**
     * Tab order follows call order: today's inspections become position 0 and past inspections
     * position 1, the positions that onPageSelected switches on.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        adapter = ViewPagerAdapter(supportFragmentManager)
        adapter!!.addFragment(TodaysAuditsFragment(), getString(R.string.todaysInspections))
        adapter?.addFragment(PastAuditsFragment(), getString(R.string.pastInspection))
        viewPager.adapter = adapter
    }

    /**
     * Keeps two parallel lists in which index i holds a page's fragment and its title, so
     * addFragment is the only way to add a page and keeps them aligned.
     */
    class ViewPagerAdapter(manager: FragmentManager?) :
        FragmentPagerAdapter(manager!!) {
        private val mFragmentList = arrayListOf<Fragment>()
        private val mFragmentTitleList = arrayListOf<String>()

        /**
         * Hands back the stored instance rather than creating a new one, which is what lets the
         * activity cast it and call methods on it.
         */
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }
}
