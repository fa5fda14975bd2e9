/*
 * Gives ViewPager an endless horizontal range by showing it CYCLES times the real pages and
 * mapping every virtual position back by modulo. setAdapter wraps the adapter in CycleAdapter and
 * jumps to the middle round; setCurrentItem passes through toVirtual, and realItem maps the
 * current position back. The transformer registered in init styles each page from its offset, and
 * scroll duration and interpolator reach ViewPager by replacing its private scroller through
 * reflection.
 */
package com.melnetro.qbeta.infinitecycleviewpager

import android.content.Context
import android.database.DataSetObserver
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

/**
 * ViewPager that cycles through its adapter's pages: the adapter is wrapped so that the pages
 * repeat for [CYCLES] rounds, and paging starts in the middle round. realItem is the adapter
 * position of the current page. setCurrentItem with a position up to the adapter's count moves to
 * that page by the shortest way forward or back from the current one, so realItem + 1 is the
 * next page even at the end of a round.
 *
 * Pages are scaled between [maxPageScale] (centre) and [minPageScale] (one page away), smoothly
 * when [mediumScaled], otherwise in one step; side pages are moved [minPageScaleOffset] pixels
 * towards the centre (negative) or away from it, and the centre page is raised by
 * [centerPageScaleOffset] pixels so that it is drawn over overlapping neighbours.
 */
class HorizontalInfiniteCycleViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    var mediumScaled: Boolean = true
    var maxPageScale: Float = 1.0f
    var minPageScale: Float = 0.5f
    var centerPageScaleOffset: Float = 0f
    var minPageScaleOffset: Float = 0f

    /**
     * Each change, like setScrollDuration, installs a new scroller built with this interpolator;
     * null gives Scroller's default.
     */
    var interpolator: Interpolator? = null
        set(value) {
            field = value
            applyScroller()
        }

    /**
     * 0 keeps the duration ViewPager asks for; a positive value replaces it for every scroll.
     */
    private var scrollDuration = 0
    private var realAdapter: PagerAdapter? = null

    val realItem: Int
        get() {
            val count = realAdapter?.count ?: 0
            // Example: 5 pages, virtual item 1003 gives 1003 % 5 = 3.
            return if (count == 0) 0 else super.getCurrentItem() % count
        }

    init {
        setPageTransformer(false) { page, position -> transformPage(page, position) }
    }

    /**
     * Fixes the time of every page scroll to the given milliseconds.
     */
    fun setScrollDuration(duration: Int) {
        scrollDuration = duration
        applyScroller()
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        realAdapter = adapter
        if (adapter == null) {
            super.setAdapter(null)
            return
        }
        super.setAdapter(CycleAdapter(adapter))
        // Example: 5 pages start at 5 * 200 = 1000, which is real page 0, with 1000 pages of room
        // backwards.
        super.setCurrentItem(middle(adapter.count), false)
    }

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(toVirtual(item))
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        super.setCurrentItem(toVirtual(item), smoothScroll)
    }

    /**
     * Positions up to the real count are adapter positions; ViewPager itself passes wrapped
     * positions, which lie far above it and are kept.
     */
    private fun toVirtual(item: Int): Int {
        val count = realAdapter?.count ?: return item
        // Example with 5 pages: 7 is above count and kept as a virtual position, while 5 is taken
        // as real and leads one page forward from page 4.
        if (count == 0 || item > count) return item
        // Kotlin % keeps the sign, then the delta is folded to at most half a round either way:
        // realItem 4 and item 0 give -4, plus 5 = 1, one page forward.
        var delta = (item - realItem) % count
        if (delta > count / 2) delta -= count
        if (delta < -count / 2) delta += count
        return super.getCurrentItem() + delta
    }

    private fun middle(count: Int): Int = if (count == 0) 0 else count * (CYCLES / 2)

    private fun transformPage(page: View, position: Float) {
        // position is the offset from centre in page widths; pages more than one away get the
        // one-page values.
        val distance = abs(position).coerceAtMost(1f)
        val scale = if (mediumScaled) {
            // Example: max 1.0, min 0.5, half a page away gives 1.0 - 0.5 * 0.5 = 0.75.
            maxPageScale - (maxPageScale - minPageScale) * distance
        } else {
            // Pages less than half a page from centre get full size.
            if (distance < 0.5f) maxPageScale else minPageScale
        }
        page.scaleX = scale
        page.scaleY = scale
        page.translationX = position.coerceIn(-1f, 1f) * minPageScaleOffset
        // Full elevation at centre, none one page away; higher Z is drawn on top where pages
        // overlap.
        page.translationZ = centerPageScaleOffset * (1f - distance)
    }

    private fun applyScroller() {
        // ViewPager keeps its Scroller private and has no setter for duration or interpolator.
        val field = ViewPager::class.java.getDeclaredField("mScroller")
        field.isAccessible = true
        field.set(this, object : Scroller(context, interpolator) {
            override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                super.startScroll(startX, startY, dx, dy, if (scrollDuration > 0) scrollDuration else duration)
            }
        })
    }

    /**
     * Repeats the real adapter's pages; it follows the real adapter's data changes.
     */
    private class CycleAdapter(private val real: PagerAdapter) : PagerAdapter() {

        /**
         * Real data changes are forwarded so ViewPager recounts the repeated range.
         */
        init {
            real.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() {
                    notifyDataSetChanged()
                }
            })
        }

        /**
         * Example: 5 real pages give 2000 virtual pages; no real pages give 0.
         */
        override fun getCount(): Int = real.count * CYCLES

        override fun isViewFromObject(view: View, obj: Any): Boolean = real.isViewFromObject(view, obj)

        /**
         * Example: virtual position 1003 with 5 real pages is real position 3.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            real.instantiateItem(container, position % real.count)

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            real.destroyItem(container, position % real.count, obj)
        }

        override fun startUpdate(container: ViewGroup) = real.startUpdate(container)

        override fun finishUpdate(container: ViewGroup) = real.finishUpdate(container)

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            real.setPrimaryItem(container, position % real.count, obj)
        }

        /**
         * An adapter position would be a wrong index here, so a moved page is rebuilt instead.
         */
        override fun getItemPosition(obj: Any): Int {
            val position = real.getItemPosition(obj)
            // POSITION_UNCHANGED and POSITION_NONE are negative and pass through; any real index
            // becomes POSITION_NONE.
            return if (position >= 0) POSITION_NONE else position
        }

        override fun getPageTitle(position: Int): CharSequence? = real.getPageTitle(position % real.count)

        override fun getPageWidth(position: Int): Float = real.getPageWidth(position % real.count)

        override fun saveState(): Parcelable? = real.saveState()

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) = real.restoreState(state, loader)
    }

    private companion object {
        const val CYCLES = 400
    }
}
