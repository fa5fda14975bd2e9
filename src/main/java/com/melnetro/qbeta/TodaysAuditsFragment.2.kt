package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.melnetro.qbeta.app.EndlessScrollListener
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.infinitecycleviewpager.HorizontalInfiniteCycleViewPager
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.TabAudits
import java.text.SimpleDateFormat
import java.util.Date

class TodaysAuditsFragment : Fragment() {

    private var recyclerView: RecyclerView? = null
    private var tvNoAudits: TextView? = null
    var data = ArrayList<Audits>()
    private var todayAudits: TodayAudits? = null
    private var endlessScrollListener: EndlessScrollListener? = null
    var horizontalInfiniteCycleViewPagerTodays: HorizontalInfiniteCycleViewPager? = null
    private var horizontalPagerAdapter: HorizontalPagerAdapter? = null
    var tabLayout: TabLayout? = null
    var flCalendar: FrameLayout? = null
    var flStats: FrameLayout? = null
    var viewPager: ViewPager? = null
    var audits = Audits()
    private var iPageNo = 1

    private fun settingHorizontalAdapter(tabAudits: TabAudits) {
        try {
            val fragmentManager = requireActivity()
                .supportFragmentManager

            val ft1 = fragmentManager.beginTransaction()
            // Both child fragments go into the activity's manager, not the child manager, so the
            // lookups in the page listener find them by container id.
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

        // Any null count in the summary throws at the !! checks; the catch below then skips this
        // entry, so alAuditDataToday gets nothing on this call.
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

            // For Vman the sample counts are always "1" rather than values from the response.
            if (Common.isVman()) {
                information.setPendingSamples("1")
                information.setInspectedSamples("1")
                information.setTotalSamples("1")
            } else {
                information.setPendingSamples(tabAudits.data?.auditsData?.summary?.samples?.pending.toString())
                information.setInspectedSamples(tabAudits.data?.auditsData?.summary?.samples?.inspected.toString())
                information.setTotalSamples(tabAudits.data?.auditsData?.summary?.samples?.total.toString())
            }
            // Entries are only ever added to this shared list, so each call adds one more summary.
            Common.alAuditDataToday.add(information)

        } catch (e: java.lang.Exception) {
            Log.e("NumberFormatException1", e.toString())
        }

        horizontalPagerAdapter = HorizontalPagerAdapter(
            requireActivity(),
            Common.alAuditDataPast, Common.alAuditDataToday, "todays"
        )

        horizontalInfiniteCycleViewPagerTodays?.setAdapter(horizontalPagerAdapter)
        // A negative dp value gives a negative pixel offset, which pulls the smaller side pages in
        // toward the centre page.
        val dpValue = -70
        val d = resources.displayMetrics
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue.toFloat(), d)

        horizontalInfiniteCycleViewPagerTodays?.setMediumScaled(true)
        horizontalInfiniteCycleViewPagerTodays?.setMaxPageScale(1.0f)
        horizontalInfiniteCycleViewPagerTodays?.setMinPageScale(0.5f)
        horizontalInfiniteCycleViewPagerTodays?.setCenterPageScaleOffset(35.0f)
        horizontalInfiniteCycleViewPagerTodays?.setMinPageScaleOffset(margin)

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

            override fun onPageSelected(position: Int) {

                // Only the cycle pager in MainActivity is read here, not the pager field of this
                // fragment, so which panel shows depends on MainActivity's position.
                if (((activity as MainActivity?)?.horizontalInfiniteCycleViewPagerTodays?.realItem
                            == 0 &&
                            (activity as MainActivity?)!!.isTodayAudits)) {
                    // The calendar lookup waits 300 ms after the page is selected;
                    // findFragmentById returns null until the add committed in
                    // settingHorizontalAdapter has run, and then the calendar is skipped.
                    Handler().postDelayed(
                        {
                            val fragmentManager = this@TodaysAuditsFragment.fragmentManager!!
                            val fragment = fragmentManager.findFragmentById(R.id.calContainer)
                            val calendarFragment = fragment as CalendarFragment?

                            flStats?.visibility = View.GONE
                            tabLayout?.visibility = View.GONE
                            viewPager?.visibility = View.GONE
                            flCalendar?.visibility = View.VISIBLE

                            val sdfCurrentDate = SimpleDateFormat("yyyy-MM")
                            val currentDatePlusOne = sdfCurrentDate.format(Date())
                            try {
                                // The calendar fetches only while Common.bCheckData is false and
                                // the fragment exists, so reselecting the page does not fetch
                                // again once that flag is set.
                                if (!Common.bCheckData && calendarFragment != null) {
                                    calendarFragment.getAudits(currentDatePlusOne)
                                }
                            } catch (e: NullPointerException) {
                                val intent = Intent(
                                    activity,
                                    MainActivity::class.java
                                )
                                // The second assignment replaces the first, so only
                                // FLAG_ACTIVITY_CLEAR_TOP is set when MainActivity restarts.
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
                    // The stats panel is made visible at once, but its chart request waits 300 ms,
                    // as the calendar request does.
                    Handler().postDelayed(
                        {
                            try {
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


    private fun settingData(tabAudits: TabAudits) {

        // The empty-list message shows only on the first page; an empty later page goes through
        // the else branch and adds nothing.
        if (tabAudits.data?.auditsData?.auditList!!.isEmpty() && iPageNo == 1) {
            recyclerView?.visibility = View.GONE
            tvNoAudits?.visibility = View.VISIBLE
        } else {
            val sharedPreferences =
                activity?.getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
            val editor =
                sharedPreferences?.edit()
            for (audits in tabAudits.data?.auditsData!!.auditList!!) {
                // Each audit is stored as JSON under its audit code plus "AuditData", so an audit
                // that appears twice keeps only the last copy.
                editor?.putString(audits.auditCode + "AuditData", Gson().toJson(audits))
            }
            data.addAll(tabAudits.data?.auditsData?.auditList!!)

            // apply() writes in the background; the values are visible through these preferences
            // at once but may not be on disk yet.
            editor?.apply()

            recyclerView?.visibility = View.VISIBLE
            tvNoAudits?.visibility = View.GONE

            if (iPageNo == 1) {
                // The adapter is built once, on page one, over the shared data list; later pages
                // are appended to that same list and only refreshed.
                todayAudits = TodayAudits(requireActivity(), recyclerView!!, data)
                recyclerView?.adapter = todayAudits
            }

            todayAudits?.notifyDataSetChanged()

            // This runs on every non-empty page, so the same scroll listener is added again each
            // time, and a null listener throws here.
            recyclerView?.addOnScrollListener(endlessScrollListener!!)


        }
    }

    override fun onStart() {
        super.onStart()
        todayAudits?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()

        todayAudits?.notifyDataSetChanged()
    }

    private fun savingData(response: String) {
        // Each app variant writes its own file, so cached responses from different variants never
        // overwrite each other.
        if (Common.isQmip())
            Common.writeDirFile(
                requireActivity(),
                response, "today-audits-qmip.txt",
                true
            )
        else if (Common.isVman())
            Common.writeDirFile(
                requireActivity(),
                response, "today-audits-v.txt",
                true
            )
        else if (Common.isProtoware())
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

}
