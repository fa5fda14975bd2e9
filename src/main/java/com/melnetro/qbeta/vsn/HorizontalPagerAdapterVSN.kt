/*
 * Pager adapter with a fixed three pages. Each page inflates the same item layout and shows only
 * some of its widgets. Page 0 shows a calendar bitmap ring filled to the inspected-sample
 * percentage of Common.alAuditData. Page 1 shows a graph bitmap ring filled to a fixed 47. Page 2
 * shows either the past or the today audit ring, chosen by sCheck. Every percentage comes from the
 * first element of its list, as inspected times 100 over total. The three percentages are
 * recomputed each time a page is instantiated.
 */
package com.melnetro.qbeta.vsn

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.CircularProgressbar
import com.melnetro.qbeta.app.CircularProgressbarBitmap
import com.melnetro.qbeta.app.Information

import java.util.ArrayList

class HorizontalPagerAdapterVSN : PagerAdapter {
    private var mContext: Context? = null
    /**
     * The value "past" shows the past ring on page 2; any other value, null included, shows the
     * today ring.
     */
    var sCheck: String? = null
    var data: ArrayList<Information>? = null
    /**
     * These lists start empty; the first constructor leaves them empty, so their percentages stay
     * 0.
     */
    var alAuditDataToday = ArrayList<Information>()
    var alAuditDataPast = ArrayList<Information>()
    /**
     * Overwritten with Common.alAuditData in every instantiateItem call.
     */
    var alAuditData = ArrayList<Information>()
    private var mLayoutInflater: LayoutInflater? = null

    constructor(context: Context?, data: ArrayList<Information>?, sCheck: String?) {
        this.data = data
        mContext = context
        this.sCheck = sCheck
        mLayoutInflater = LayoutInflater.from(context)
    }

    constructor(mContext: Context?, alAuditDataPast: ArrayList<Information>, alAuditDataToday: ArrayList<Information>, sCheck: String?) {
        this.mContext = mContext
        this.alAuditDataPast = alAuditDataPast
        this.alAuditDataToday = alAuditDataToday
        this.sCheck = sCheck
        mLayoutInflater = LayoutInflater.from(mContext)
    }

    override fun getCount(): Int {
        // The page count does not depend on the size of any list.
        return 3
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes the ViewPager destroy and re-instantiate every page on
        // notifyDataSetChanged, so new list contents are shown.
        return PagerAdapter.POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val vsnPagerItemLayout = mLayoutInflater!!.inflate(R.layout.viewpager_item, container, false)

        val mainContainerIndicator = vsnPagerItemLayout.findViewById<FloatingActionButton>(R.id.fab)
        val circularProgressActiveUser = vsnPagerItemLayout.findViewById<CircularProgressbar>(R.id.cpbAudits)
        val circularProgressInActiveUser = vsnPagerItemLayout.findViewById<CircularProgressbar>(R.id.cpbAuditsPast)
        val customViewCalendar = vsnPagerItemLayout.findViewById<CircularProgressbarBitmap>(R.id.cpbBitmapCal)
        val customViewGraph = vsnPagerItemLayout.findViewById<CircularProgressbarBitmap>(R.id.cpbBitmapGraph)

        // Float division, then truncation: inspected 30 and total 120 give 30 * 100.0f / 120 =
        // 25.0, so 25. A total of 0 gives infinity, which toInt turns into Int.MAX_VALUE, or NaN
        // and so 0 when inspected is also 0. A null inspectedSamples or totalSamples throws at !!.
        var iPercentageAduits = 0
        if (alAuditDataPast.size > 0) {
            iPercentageAduits = (alAuditDataPast[0].inspectedSamples!!.toInt() * 100.0f / alAuditDataPast[0].totalSamples!!.toInt()).toInt()
        }

        var iPercentageAduitsToday = 0
        if (alAuditDataToday.size > 0) {
            iPercentageAduitsToday = (alAuditDataToday[0].inspectedSamples!!.toInt() * 100.0f / alAuditDataToday[0].totalSamples!!.toInt()).toInt()
        }
        var iPercentageSamplesToday = 0
        // Read from the shared Common list each time, so page 0 reflects its current first entry.
        alAuditData = Common.alAuditData
        if (alAuditData.size > 0) {
            iPercentageSamplesToday = (alAuditData[0].inspectedSamples!!.toInt() * 100f / alAuditData[0].totalSamples!!.toInt()).toInt()
        }
        if (position == 0) {
            circularProgressInActiveUser.visibility = View.GONE
            circularProgressActiveUser.visibility = View.GONE
            customViewGraph.visibility = View.GONE
            mainContainerIndicator.visibility = View.GONE
            customViewCalendar.visibility = View.VISIBLE

            customViewCalendar.bitmap = BitmapFactory.decodeResource(mContext!!.resources, R.drawable.icon_calendar)
            // Animates from 0 up to the computed percentage; the listener callbacks do nothing.
            customViewCalendar.animateProgressTo(0, iPercentageSamplesToday, object : CircularProgressbarBitmap.ProgressAnimationListener {
                override fun onAnimationStart() {}
                override fun onAnimationProgress(progress: Int) {}
                override fun onAnimationFinish() {}
            })
        }
        if (position == 2) {
            mainContainerIndicator.visibility = View.GONE
            if (sCheck == "past") {
                circularProgressInActiveUser.visibility = View.VISIBLE
                circularProgressActiveUser.visibility = View.GONE
            } else {
                circularProgressInActiveUser.visibility = View.GONE
                circularProgressActiveUser.visibility = View.VISIBLE
            }

            customViewCalendar.visibility = View.GONE
            customViewGraph.visibility = View.GONE
            // Both rings are animated whichever one is visible. Each onAnimationStart fills that
            // ring's labels from the first element of its list, and only when that list is
            // non-empty.
            circularProgressActiveUser.animateProgressTo(0, iPercentageAduitsToday, object : CircularProgressbar.ProgressAnimationListener {
                override fun onAnimationStart() {
                    if (alAuditDataToday.size > 0) {
                        circularProgressActiveUser.setTotalAudits(alAuditDataToday[0].iTotalAudits.toString())
                        circularProgressActiveUser.setAuditsToday(alAuditDataToday[0].sTotalAudits!!)
                        circularProgressActiveUser.setCompleted(alAuditDataToday[0].iCompletedAudits.toString() + " " + alAuditDataToday[0].sCompletedAudits)
                        circularProgressActiveUser.setLeft(alAuditDataToday[0].iLeftAudits.toString() + " " + alAuditDataToday[0].sLeftAudits)
                    }
                }

                override fun onAnimationProgress(progress: Int) {}
                override fun onAnimationFinish() {}
            })
            circularProgressInActiveUser.animateProgressTo(0, iPercentageAduits, object : CircularProgressbar.ProgressAnimationListener {
                override fun onAnimationStart() {
                    if (alAuditDataPast.size > 0) {
                        circularProgressInActiveUser.setTotalAudits(alAuditDataPast[0].iTotalAudits.toString())
                        circularProgressInActiveUser.setAuditsToday(alAuditDataPast[0].sTotalAudits!!)
                        circularProgressInActiveUser.setCompleted(alAuditDataPast[0].iCompletedAudits.toString() + " " + alAuditDataPast[0].sCompletedAudits)
                        circularProgressInActiveUser.setLeft(alAuditDataPast[0].iLeftAudits.toString() + " " + alAuditDataPast[0].sLeftAudits)
                    }
                }

                override fun onAnimationProgress(progress: Int) {}
                override fun onAnimationFinish() {}
            })
        }

        // The fab's visibility is not changed here, so it keeps whatever the layout gives it.
        if (position == 1) {
            circularProgressInActiveUser.visibility = View.GONE
            circularProgressActiveUser.visibility = View.GONE
            customViewCalendar.visibility = View.GONE
            customViewGraph.visibility = View.VISIBLE

            customViewGraph.bitmap = BitmapFactory.decodeResource(mContext!!.resources, R.drawable.icon_line_graphic)
            // The target 47 is fixed and not derived from any audit data.
            customViewGraph.animateProgressTo(0, 47, object : CircularProgressbarBitmap.ProgressAnimationListener {
                override fun onAnimationStart() {}
                override fun onAnimationProgress(progress: Int) {}
                override fun onAnimationFinish() {}

            })
        }

        // Setting a listener marks the page view clickable, so taps are consumed by the page,
        // though nothing happens.
        vsnPagerItemLayout.setOnClickListener {   }

        // The adapter must add the view itself. The returned view is the key that isViewFromObject
        // compares by equality and destroyItem removes.
        container.addView(vsnPagerItemLayout)
        return vsnPagerItemLayout
    }


    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View?)
    }

}
