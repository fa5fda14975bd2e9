/*
 * Drives the home screen through Robolectric against a local HTTP server that each test starts
 * fresh. Every test logs in through the login form, picks a module from the chooser and then works
 * on the MainActivity that results. Moves between screens go through next: it polls the current
 * activity's shadow for the intent that activity started, then builds the target activity from
 * that intent. Each screen is therefore a new activity built by the test. Assertions compare what
 * lists, cards and dialogs show against figures recomputed from the server's store, so they hold
 * for whatever audits the store is seeded with.
 */
package com.melnetro.qbeta

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.Screens.pump
import com.melnetro.qbeta.Screens.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.time.LocalDate

/** The home screen: today's and past lists, calendar and stats cards, row actions, search and notifications. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * Created anew in start for every test; tests both seed its store and read results back from
     * it.
     */
    private lateinit var server: StandInServer
    /**
     * Re-read on each access, so it always follows the application Robolectric creates for the
     * current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * ISO form yyyy-MM-dd, the same form as the auditDate.date strings it is compared with.
     */
    private val today get() = LocalDate.now().toString()

    /**
     * Runs before each test. It clears upload state, starts a new server and copies its base URL
     * into Common.SERVER_PROD before any activity is built.
     */
    @Before fun start() {
        Screens.resetUploads()
        server = StandInServer()
        server.start()
        Common.SERVER_PROD = server.baseUrl()
        // WorkManager (the export) runs work only in the app's main process, named after the package as the system does.
        app.applicationInfo.processName = app.packageName
        org.robolectric.shadows.ShadowApplication.setProcessName(app.packageName)
    }

    /**
     * Stopping the server after every test means the next test begins with a new server and store.
     */
    @After fun stop() = server.stop()

    /**
     * Polls until from has started some activity, checks its class name against expected, then
     * builds and sets up that class from the captured intent so its extras arrive.
     * nextStartedActivity removes the intent it returns, which is why it is kept in started inside
     * the wait instead of being read again. If another activity was started first, the assertion
     * fails.
     */
    private fun next(from: Activity, expected: Class<out Activity>): Activity {
        var started: Intent? = null
        waitUntil(what = "start of ${expected.simpleName}") { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        assertEquals(expected.name, started!!.component!!.className)
        return Robolectric.buildActivity(expected, started).setup().get()
    }

    /** Logs in through the login form and opens the module at [section] of the chooser. */
    private fun home(user: String, password: String, section: Int = 0): MainActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText(user)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        // The login answer arrives asynchronously; next waits for the chooser to be started.
        login.findViewById<View>(R.id.btnLogin).performClick()
        return module(next(login, LoginSelectionActivity::class.java), section)
    }

    /**
     * Also used alone by the offline check, with a chooser built directly and no login.
     */
    private fun module(chooser: Activity, section: Int = 0): MainActivity {
        val sections = chooser.findViewById<RecyclerView>(R.id.rvSections)
        // The list has no window here, so it is measured and laid out by hand. Without this, no
        // view holders exist and the !! below fails.
        sections.measure(0, 0); sections.layout(0, 0, 1000, 2000)
        sections.findViewHolderForAdapterPosition(section)!!.itemView.performClick()
        return next(chooser, MainActivity::class.java) as MainActivity
    }

    /**
     * With prefix "S" this counts every S audit whose auditDate.date equals today, completed or
     * not.
     */
    private fun todayCount(prefix: String) = server.store().audits.values.count {
        it["auditCode"].asString.startsWith(prefix) && it["auditDate"].asJsonObject["date"].asString == today
    }

    /** Waits for the list's first rows, then lays it out tall enough to show them all (as scrolling to its end does). */
    private fun loaded(list: RecyclerView): List<String> {
        waitUntil(what = "list") { list.adapter != null && list.adapter!!.itemCount > 0 }
        // EXACTLY specs force the 1000 by 40000 size whatever the rows' own heights are.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 40000)
        return codes(list)
    }

    /**
     * Reads codes from the adapter's data rather than from row views, so rows never laid out still
     * count. It returns an empty list while there is no adapter, and any adapter other than the
     * first two is cast to PastAudits.
     */
    private fun codes(list: RecyclerView): List<String> {
        val adapter = list.adapter ?: return emptyList()
        return (0 until adapter.itemCount).map {
            when (adapter) {
                is TodaysAuditsFragment.TodayAudits -> adapter.data[it].auditCode!!
                is SearchAuditsActivity.RecylerAdapter -> adapter.data[it].auditCode!!
                else -> (adapter as PastAuditsFragment.PastAudits).data[it].auditCode!!
            }
        }
    }

    @Test fun todaysListShowsTheStoredAuditsOfTodayAndPagingLoadsMore() {
        val store = server.store()
        // Adds 22 copies of S1101 coded S9001 to S9022; they keep S1101's date, so today's list
        // needs more than one page of 20.
        for (i in 1..22) store.audits["S9%03d".format(i)] = store.audits["S1101"]!!.deepCopy().apply { addProperty("auditCode", "S9%03d".format(i)) }
        val main = home("ayesha", "ayesha123")
        val list = main.findViewById<RecyclerView>(R.id.rvTodaysAudits)
        waitUntil(what = "first page") { list.adapter != null && list.adapter!!.itemCount > 0 }
        // The first page holds exactly 20 rows and begins with S1103.
        assertEquals(20, codes(list).size)
        assertEquals("S1103", codes(list)[0])
        // Laying out every row reaches the end of the first page, and the list then asks for the
        // second.
        loaded(list)
        waitUntil(what = "second page") { list.adapter!!.itemCount > 20 }
        // Once paged, the list must hold exactly as many rows as the store has S audits dated
        // today, the 22 copies included.
        assertEquals(todayCount("S"), list.adapter!!.itemCount)
        assertTrue(codes(list).containsAll(listOf("S1101", "S1102", "S1103")))
        assertTrue("S1104" !in codes(list) && "S1095" !in codes(list))
    }

    @Test fun pastTabShowsTheCompletedAuditsAndBothListsOfflineAfterAnOnlineLoad() {
        val main = home("ayesha", "ayesha123")
        val today = loaded(main.findViewById(R.id.rvTodaysAudits))
        // Pager page 1 is the past tab.
        main.viewPager!!.currentItem = 1
        val past = loaded(main.findViewById(R.id.rvPastAudits))
        // The past list must equal, as a set, the S audits with completed set to Y; row order is
        // not checked here.
        val completed = server.store().audits.values.filter { it["auditCode"].asString.startsWith("S") && it["completed"].asString == "Y" }
        assertEquals(completed.map { it["auditCode"].asString }.toSet(), past.toSet())
        assertTrue("S1097" in past && "S1101" !in past)
        // Scrolled to their ends, both lists asked for their (empty) second pages: wait for the answers.
        waitUntil(what = "second pages") { main.supportFragmentManager.fragments.all { f ->
            (f as? TodaysAuditsFragment)?.progressBox?.dialog?.isShowing != true && (f as? PastAuditsFragment)?.progressBox?.dialog?.isShowing != true } }

        // Clearing the active network puts the device offline. The module is then reopened from a
        // new chooser, so both lists can only come from what the online load kept on the device.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = module(Robolectric.buildActivity(LoginSelectionActivity::class.java).setup().get())
        // Offline lists must match the online ones row for row, order included.
        assertEquals(today, loaded(offline.findViewById(R.id.rvTodaysAudits)))
        offline.viewPager!!.currentItem = 1
        assertEquals(past, loaded(offline.findViewById(R.id.rvPastAudits)))
    }

    @Test fun calendarCardShowsTheAuditsOnTheirDates() {
        val main = home("ayesha", "ayesha123")
        loaded(main.findViewById(R.id.rvTodaysAudits))
        // Page 0 of the card pager is the calendar card.
        main.horizontalInfiniteCycleViewPagerTodays!!.currentItem = 0
        // AppConstants.eventList is shared and filled asynchronously; an event for S1101 shows the
        // events have arrived.
        waitUntil(what = "calendar events") { com.melnetro.qbeta.calendar.AppConstants.eventList.any { it.getsAuditCode() == "S1101" } }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.flCalendar).visibility)
        // The first seven characters of today, yyyy-MM, select this month's audits.
        val month = today.substring(0, 7)
        for (audit in server.store().audits.values.filter { it["auditCode"].asString.startsWith("S") }) {
            val date = audit["auditDate"].asJsonObject["date"].asString
            val event = com.melnetro.qbeta.calendar.AppConstants.eventList.find { it.getsAuditCode() == audit["auditCode"].asString }
            // A yyyy-MM-dd date split on dashes, reversed and rejoined gives dd-MM-yyyy, the form
            // strDate must have. Audits outside this month must have no event at all.
            if (date.startsWith(month)) assertEquals(date.split("-").reversed().joinToString("-"), event!!.strDate) else assertEquals(null, event)
        }
    }

    @Test fun statsCardShowsFiguresComputedFromTheStoredAudits() {
        val main = home("ayesha", "ayesha123")
        loaded(main.findViewById(R.id.rvTodaysAudits))
        // Page 2 of the card pager is the stats card.
        main.horizontalInfiniteCycleViewPagerTodays!!.currentItem = 2
        val stats = main.supportFragmentManager.findFragmentById(R.id.statsContainer) as OverAllStatsFragment
        // isChart and xAxes are filled only once the chart data has come in.
        waitUntil(what = "charts") { stats.isChart && stats.xAxes.isNotEmpty() }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.flStats).visibility)
        val month = today.substring(0, 7)
        // Counts S audits that are completed, at stage FI and dated this month; the chart's last
        // point must equal this count.
        val finals = server.store().audits.values.count {
            it["auditCode"].asString.startsWith("S") && it["completed"].asString == "Y" &&
                it["auditStage"].asJsonObject["code"].asString == "FI" && it["auditDate"].asJsonObject["date"].asString.startsWith(month)
        }
        // Six months are shown, the last being the current month formatted as MMM yy in the
        // default locale.
        assertEquals(6, stats.alMonths.size)
        assertEquals(java.text.SimpleDateFormat("MMM yy").format(java.util.Date()), stats.alMonths.last())
        assertEquals(finals.toFloat(), stats.xAxes.last().y)
    }

    /** Long-presses the row of [code] and picks [item] from its menu, then confirms the dialog. */
    private fun rowMenu(main: MainActivity, code: String, item: Int) {
        val list = main.findViewById<RecyclerView>(R.id.rvTodaysAudits)
        // If code is not in the list, indexOf gives -1, and the view holder lookup then returns
        // null and fails the !!.
        val position = loaded(list).indexOf(code)
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.rlRoot).performLongClick()
        pump()
        val window = shadowOf(app).latestPopupWindow
        // Searches the popup's view tree depth first and returns the first ListView, which holds
        // the menu entries.
        fun findList(v: View): android.widget.ListView? = v as? android.widget.ListView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }
        val menu = findList(window.contentView)!!
        // Entries are matched by item id, not by position, so menu order does not matter; first
        // throws if the item is absent.
        val index = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as android.view.MenuItem).itemId == item }
        // With a null view, performItemClick still reaches the list's item click listener with
        // this index and id.
        menu.performItemClick(null, index, menu.adapter.getItemId(index))
        pump()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick()
    }

    @Test fun deletingAnAuditRemovesItOnTheServerAndFromTheList() {
        val main = home("ayesha", "ayesha123")
        rowMenu(main, "S1101", R.id.delete)
        // Deletion is asynchronous, so the store is polled until S1101 is gone.
        waitUntil(what = "deletion") { !server.store().audits.containsKey("S1101") }
        // After deleting, the screen starts a new MainActivity; its list must have lost S1101 and
        // kept S1102.
        val again = next(main, MainActivity::class.java)
        val list = loaded(again.findViewById(R.id.rvTodaysAudits))
        assertTrue("S1101" !in list && "S1102" in list)
    }

    @Test fun exportMakesAZipOfTheAuditFolder() {
        // The two files are written into S1102's folder before login, so the export has known
        // content to pack.
        val dir = java.io.File(Common.getAuditDir(app, "S1102", true))
        java.io.File(dir, "audit-started.txt").writeText("started")
        java.io.File(dir, "product-quantity.txt").writeText("{}")
        val main = home("ayesha", "ayesha123")
        rowMenu(main, "S1102", R.id.export)
        // Main-looper time is run forward before polling for the zip, which the export produces
        // through WorkManager.
        pump(2600)
        waitUntil(what = "zip") { java.io.File(Common.getAppDir(app), "S1102.zip").exists() }
        var share: Intent? = null
        // Only an ACTION_SEND intent ends the wait; any other started activity is consumed and
        // skipped.
        waitUntil(what = "share") { shadowOf(main).nextStartedActivity?.takeIf { it.action == Intent.ACTION_SEND }?.also { share = it } != null }
        assertEquals("application/zip", share!!.type)
        val zip = java.io.File(Common.getAppDir(app), "S1102.zip")
        // Entries are matched by suffix, since the folder prefix inside the zip is not set by the
        // test.
        val names = java.util.zip.ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertTrue(names.any { it.endsWith("audit-started.txt") } && names.any { it.endsWith("product-quantity.txt") })
    }

    /**
     * Goes from the search menu item to SearchActivity, taps card, types text on
     * SearchSpecificActivity, presses search and returns the result screen. The result defaults to
     * the PO result activity.
     */
    private fun search(main: MainActivity, card: Int, text: String, result: Class<out Activity> = SearchPOResultActivity::class.java): Activity {
        shadowOf(main).clickMenuItem(R.id.search)
        val search = next(main, SearchActivity::class.java)
        search.findViewById<View>(card).performClick()
        val specific = next(search, SearchSpecificActivity::class.java)
        specific.findViewById<EditText>(R.id.etSearch).setText(text)
        specific.findViewById<View>(R.id.btnSearch).performClick()
        return next(specific, result)
    }

    private fun searchPo(main: MainActivity, po: String) = search(main, R.id.cvSearchPO, po)

    @Test fun searchByPoOrInspectionCodeFindsEveryPageAndANumberWithNoMatchShowsTheEmptyMessage() {
        // Twenty-six copies of S1097, coded S8001 to S8026, make two pages for an inspection
        // search on S8.
        val matching = (1..26).map { "S8%03d".format(it) }
        for (code in matching) server.store().audits[code] = server.store().audits["S1097"]!!.deepCopy().apply { addProperty("auditCode", code) }
        val main = home("ayesha", "ayesha123")
        val audits = search(main, R.id.cvSearchInspection, "S8", SearchAuditsActivity::class.java).findViewById<RecyclerView>(R.id.rvAudits)
        assertEquals(20, loaded(audits).size)  // the first page, scrolled to its end
        waitUntil(what = "second page") { audits.adapter!!.itemCount > 20 }
        // Once both pages are in, all 26 codes appear.
        assertEquals(matching.toSet(), codes(audits).toSet())
        val found = searchPo(main, "PO-2001")
        // svPoDetails becomes visible when the PO lookup has answered.
        waitUntil(what = "PO details") { found.findViewById<View>(R.id.svPoDetails).visibility == View.VISIBLE }
        assertTrue(Screens.visibleTexts(found.window.decorView).any { "PO-2001" in it })
        val none = searchPo(main, "PO-9999")
        // For a PO with no match, tvOrderDetails is filled with the unableToLocatePONumber text.
        waitUntil(what = "empty message") { none.findViewById<android.widget.TextView>(R.id.tvOrderDetails).text.isNotEmpty() }
        assertEquals(none.getString(R.string.unableToLocatePONumber), none.findViewById<android.widget.TextView>(R.id.tvOrderDetails).text.toString())
    }

    @Test fun aNotificationFromTheServerShowsWithItsBadgeAndOpensItsTarget() {
        // Builds a notification with the fields the server sends and puts it first in the user's
        // list.
        val note = com.google.gson.JsonObject().apply {
            addProperty("id", 7); addProperty("auditCode", "S1101"); addProperty("type", "AuditSchedule")
            addProperty("notification", "S1101 has been scheduled for you"); addProperty("dateTime", "$today 08:00:00")
            addProperty("mentions", ""); addProperty("picture", ""); addProperty("name", "Bilal Ahmed")
        }
        server.store().byUsername("ayesha").notifications.add(0, note)
        Common.lNotificationsCall = 0
        val main = home("ayesha", "ayesha123")
        val badge = { main.findViewById<android.widget.TextView>(R.id.tvNotification) }
        waitUntil(what = "badge") { badge()?.visibility == View.VISIBLE }
        // The badge shows 1.
        assertEquals("1", badge()!!.text.toString())
        shadowOf(main).clickMenuItem(R.id.notification)
        val notes = next(main, NotificationActivity::class.java)
        val list = notes.findViewById<android.widget.ListView>(R.id.lvNotifications)
        waitUntil(what = "notification row") { list.adapter.count > 0 }
        // getView builds the row straight from the adapter with no layout; its contentDescription
        // carries the audit code.
        val row = list.adapter.getView(0, null, list)
        assertEquals("S1101", row.contentDescription)
        // Tapping the row opens StartAuditActivity with the notification's audit code in the
        // AuditCode extra.
        row.performClick()
        val start = next(notes, StartAuditActivity::class.java)
        assertEquals("S1101", start.intent.getStringExtra("AuditCode"))
    }
}
