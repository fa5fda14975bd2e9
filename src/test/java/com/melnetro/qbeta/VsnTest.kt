/*
 * Logs in, opens the VSN section from the chooser and walks its screens against a StandInServer
 * that is created anew for each test. It checks the on-time percentages, the per-brand and
 * per-vendor counts and the PO lists that the seeded orders produce. next() waits for the started
 * intent and returns the built activity already typed. row() waits until the adapter holds a
 * position and lays the list out before fetching that holder. stages() is the shared path to one
 * PO colour's stages, and reopened() builds a fresh Dashboard so the rings are computed again
 * after a save.
 */
package com.melnetro.qbeta

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.Screens.pump
import com.melnetro.qbeta.Screens.waitUntil
import com.melnetro.qbeta.app.CircularProgressbarVSN
import com.melnetro.qbeta.vsn.Dashboard
import com.melnetro.qbeta.vsn.DashboardType
import com.melnetro.qbeta.vsn.VSNCalendarFragment
import com.melnetro.qbeta.vsn.VSNPoColorDetailsActivity
import com.melnetro.qbeta.vsn.VSNPoDetailsActivity
import com.melnetro.qbeta.vsn.VSNPosListActivity
import com.melnetro.qbeta.vsn.VSNSavePoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StandInServer
import java.time.LocalDate

/**
 * VSN "Track IT": on-time rings, calendar months by brand, PO lists, a PO colour's stages and saving a
 * stage. Seeded POs (ETD from today): PO-1001 -20 on time, PO-2001 +15 with Fabric overdue, PO-3001 -60
 * on time (Northwind/Lahore Knits, Northwind/Karachi Apparel, Bluebird/Karachi Apparel), PO-1002 -10 late.
 */
@RunWith(RobolectricTestRunner::class)
class VsnTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Only the production URL is pointed at the server; these screens use no support endpoint and
     * no GPS fix.
     */
    @Before fun start() {
        Screens.resetUploads()
        server = StandInServer()
        server.start()
        Common.SERVER_PROD = server.baseUrl()
    }

    @After fun stop() = server.stop()

    /**
     * The generic form returns the started activity as T, so callers need no cast.
     */
    private fun <T : Activity> next(from: Activity, expected: Class<T>): T {
        var started: Intent? = null
        waitUntil(what = "start of ${expected.simpleName}") { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        assertEquals(expected.name, started!!.component!!.className)
        return Robolectric.buildActivity(expected, started).setup().get()
    }

    private fun row(rv: RecyclerView, position: Int): RecyclerView.ViewHolder {
        // Waits until the adapter holds more than `position` items, so the fetched holder exists.
        waitUntil(what = "row $position") { (rv.adapter?.itemCount ?: 0) > position }
        // Measures with unspecified specs, then lays out 1000 by 6000 px so that rows are bound;
        // without it the holder lookup returns null.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 6000)
        return rv.findViewHolderForAdapterPosition(position)!!
    }

    private fun text(holder: RecyclerView.ViewHolder, id: Int) = holder.itemView.findViewById<TextView>(id).text.toString()

    /** ayesha logs in and picks VSN (third tile) in the chooser. */
    private fun dashboard(): Dashboard {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText("ayesha")
        login.findViewById<EditText>(R.id.etPassword).setText("ayesha123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        val chooser = next(login, LoginSelectionActivity::class.java)
        // Position 2 of the sections grid opens the VSN dashboard.
        row(chooser.findViewById(R.id.rvSections), 2).itemView.performClick()
        return next(chooser, Dashboard::class.java)
    }

    /** The dashboard opened again, as the drawer's "dashboard" item opens it. */
    private fun reopened() = Robolectric.buildActivity(Dashboard::class.java, Intent(app, Dashboard::class.java)).setup().get()

    private fun ring(activity: Activity, id: Int): CircularProgressbarVSN {
        val ring = activity.findViewById<CircularProgressbarVSN>(id)
        // The ring's text is filled in only after its figures load, so an empty value means it is
        // not ready yet.
        waitUntil(what = "ring figures") { ring.totalAudits.isNotEmpty() }
        return ring
    }

    /** Next 30 days ring -> brand -> vendor's delayed POs -> PO-2001 -> Navy: the stages screen. */
    private fun stages(): VSNPoDetailsActivity {
        val dashboard = dashboard()
        ring(dashboard, R.id.cpbOTPNext30).performClick()
        val type = next(dashboard, DashboardType::class.java)
        val brand = row(type.findViewById(R.id.rvOTP), 0)
        // Clicking rlRoot expands the brand's vendor list; pump(500) lets that nested list fill.
        brand.itemView.findViewById<View>(R.id.rlRoot).performClick()
        pump(500)
        val vendor = row(brand.itemView.findViewById(R.id.rvVendors), 0)
        assertEquals("Karachi Apparel", text(vendor, R.id.tvVendor))
        // tvRed is the vendor's delayed count; clicking it lists that vendor's delayed POs.
        vendor.itemView.findViewById<View>(R.id.tvRed).performClick()
        val list = next(type, VSNPosListActivity::class.java)
        val po = row(list.findViewById(R.id.rvPos), 0)
        assertEquals("PO-2001", text(po, R.id.tvPo))
        po.itemView.performClick()
        val colours = next(list, VSNPoColorDetailsActivity::class.java)
        // The colours screen labels what it lists with the delayed-orders status.
        assertEquals(colours.getString(R.string.ordersWithDelayedStatus), colours.findViewById<TextView>(R.id.tvStatus).text.toString())
        val navy = row(colours.findViewById(R.id.rvPos), 0)
        assertEquals("Navy", text(navy, R.id.tvPo))
        navy.itemView.performClick()
        return next(colours, VSNPoDetailsActivity::class.java)
    }

    private fun pickDate(screen: Activity, card: Int, date: LocalDate) {
        screen.findViewById<View>(card).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months are zero-based, so monthValue - 1 is passed: March (3) becomes
        // 2.
        picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        // The positive button hands the date to the screen's listener; pump(100) lets the
        // resulting toast or text update run.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pump(100)
    }

    @Test fun dashboardRingsShowTheOnTimeShareOfTheStoredPos() {
        val dashboard = dashboard()
        // Working from the seeded ETDs: the last 90 days hold PO-1001 (-20, on time), PO-3001
        // (-60, on time) and PO-1002 (-10, late), so 2 of 3 gives 66.7%.
        assertEquals("66.7%", ring(dashboard, R.id.cpbOTP90).totalAudits)
        // The last 30 days hold PO-1001 on time and PO-1002 late, so 1 of 2 gives 50.0%.
        assertEquals("50.0%", ring(dashboard, R.id.cpbOTP30).totalAudits)
        // The next 30 days hold only PO-2001, whose Fabric stage is overdue, so 0 of 1 gives 0.0%.
        assertEquals("0.0%", ring(dashboard, R.id.cpbOTPNext30).totalAudits)
        dashboard.findViewById<View>(R.id.cpbOTP30).performClick()
        val type = next(dashboard, DashboardType::class.java)
        val northwind = row(type.findViewById(R.id.rvOTP), 0)
        assertEquals("Northwind", text(northwind, R.id.tvBrand))
        // The first brand row splits the 30-day window as 1 on time, 1 delayed and 0 pending.
        assertEquals(listOf("1", "1", "0"), listOf(text(northwind, R.id.tvOnTime), text(northwind, R.id.tvDelayed), text(northwind, R.id.tvPending)))
    }

    @Test fun aCalendarMonthListsItsPosByBrand() {
        val dashboard = dashboard()
        val calendar = dashboard.supportFragmentManager.findFragmentByTag("CalFragVSN") as VSNCalendarFragment
        // PO-1001's ETD, 20 days back, picks the month to open.
        val due = LocalDate.now().minusDays(20)
        waitUntil(what = "year grid") { calendar.llYearCalendar!!.visibility == View.VISIBLE }
        // When 20 days back falls in the previous year, the calendar is stepped back one year
        // first.
        if (due.year != LocalDate.now().year) {
            calendar.requireView().findViewById<View>(R.id.iv_previous).performClick()
            waitUntil(what = "previous year") { calendar.llYearCalendar!!.visibility == View.VISIBLE }
        }
        // The year grid is zero-based, so a due date in March opens row 2.
        row(calendar.rvYear!!, due.monthValue - 1).itemView.performClick()
        val northwind = row(calendar.rvOtp!!, 0)
        assertEquals("Northwind", text(northwind, R.id.tvBrand))
        assertEquals(1, calendar.rvOtp!!.adapter!!.itemCount)
        northwind.itemView.findViewById<View>(R.id.rlRoot).performClick()
        pump(500)
        val lahore = row(northwind.itemView.findViewById(R.id.rvVendors), 0)
        assertEquals("Lahore Knits", text(lahore, R.id.tvVendor))
        // tvGreen is the vendor's on-time count; clicking it lists those POs.
        assertEquals("1", text(lahore, R.id.tvGreen))
        lahore.itemView.findViewById<View>(R.id.tvGreen).performClick()
        val list = next(dashboard, VSNPosListActivity::class.java)
        val po = row(list.findViewById(R.id.rvPos), 0)
        assertEquals("PO-1001", text(po, R.id.tvPo))
        assertEquals(list.getString(R.string.ordersWithOnTimeStatus), list.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals(1, list.findViewById<RecyclerView>(R.id.rvPos).adapter!!.itemCount)
    }

    @Test fun savingAStageDateAndCompletionChangesTheFigures() {
        val details = stages()
        val rv = details.findViewById<RecyclerView>(R.id.rvPos)
        val fabric = row(rv, 0)
        // The colour has five stages, and Fabric comes first without an actual completion date.
        assertEquals(5, rv.adapter!!.itemCount)
        assertEquals("Fabric", text(fabric, R.id.tvStage))
        assertEquals("NA", text(fabric, R.id.tvActualCompletionDate))
        assertEquals("4 Weeks", details.findViewById<TextView>(R.id.tvTimeline).text.toString())
        fabric.itemView.findViewById<View>(R.id.ivAdd).performClick()
        val save = next(details, VSNSavePoActivity::class.java)
        // The save screen opens with the stage's start date, 18 days before today.
        assertEquals(LocalDate.now().minusDays(18).toString(), save.findViewById<TextView>(R.id.tvStartDate).text.toString())
        save.findViewById<SeekBar>(R.id.sbCompletion).progress = 100
        // An end date 6 days back lies after that start, so it is accepted.
        pickDate(save, R.id.cvEndDate, LocalDate.now().minusDays(6))
        save.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil(what = "saved") { save.isFinishing }
        // With Fabric complete, PO-2001 no longer counts as delayed, so the next-30 ring goes from
        // 0 of 1 to 1 of 1: 100.0%.
        assertEquals("100.0%", ring(reopened(), R.id.cpbOTPNext30).totalAudits)
    }

    @Test fun anEndDateBeforeTheStartIsRefused() {
        val save = stages().let { details ->
            row(details.findViewById(R.id.rvPos), 0).itemView.findViewById<View>(R.id.ivAdd).performClick()
            next(details, VSNSavePoActivity::class.java)
        }
        // 30 days back is before the start date of 18 days back, so the date is refused with a
        // toast and the field stays unfilled.
        pickDate(save, R.id.cvEndDate, LocalDate.now().minusDays(30))
        assertEquals(save.getString(R.string.endDateShould), ShadowToast.getTextOfLatestToast())
        assertEquals("", save.findViewById<TextView>(R.id.tvEndDate).text.toString())
        // Submitting without an end date is refused, and after pump(300) the screen is still open.
        save.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals(save.getString(R.string.pSelectEndDate), ShadowToast.getTextOfLatestToast())
        pump(300)
        assertFalse(save.isFinishing)
        // Nothing was saved, so the next-30 ring stays at 0.0%.
        assertEquals("0.0%", ring(reopened(), R.id.cpbOTPNext30).totalAudits)
    }

    @Test fun poSearchOpensThePoColours() {
        // Called only so that a user is logged in; the dashboard itself is not used.
        dashboard()
        // Only OrderNo is filled in, with Check "PO" and the "vsn" flag set; the other filters are
        // passed as empty extras.
        val search = Robolectric.buildActivity(SearchPOResultActivity::class.java, Intent(app, SearchPOResultActivity::class.java)
            .putExtra("Vendor", "").putExtra("Brand", "").putExtra("OrderNo", "PO-2001").putExtra("DateType", "")
            .putExtra("FromDate", "").putExtra("ToDate", "").putExtra("Check", "PO").putExtra("vsn", "vsn")).setup().get()
        // The search screen starts the colours screen for the matched PO, whose only colour is
        // listed.
        val colours = next(search, VSNPoColorDetailsActivity::class.java)
        val rv = colours.findViewById<RecyclerView>(R.id.rvPos)
        assertEquals("Navy", text(row(rv, 0), R.id.tvPo))
        assertEquals(1, rv.adapter!!.itemCount)
        // The colours screen labels its list as search results rather than as an on-time or
        // delayed status.
        assertEquals(colours.getString(R.string.poSearchData), colours.findViewById<TextView>(R.id.tvStatus).text.toString())
    }
}
