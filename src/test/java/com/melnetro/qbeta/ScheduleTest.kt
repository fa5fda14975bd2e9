/*
 * Drives each schedule flow end to end under Robolectric against a local StandInServer. Each test
 * logs in, goes from the home screen through the report picker into one schedule activity, fills
 * its cards through SearchableListActivity pickers, presses Schedule and reads back what the
 * server stored. Activities are never launched on their own. next and asked take intents off the
 * shadow queues and build the target by hand, and pick hands a picker's answer back with
 * receiveResult. Background requests are awaited with pump and waitUntil, and idle waits for the
 * progress dialog to go before a card that needs loaded data is used.
 */
package com.melnetro.qbeta

import android.app.Activity
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.Screens.pump
import com.melnetro.qbeta.Screens.waitUntil
import com.melnetro.qbeta.ppm.SchedulePPMActivity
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StandInServer
import java.text.SimpleDateFormat
import java.time.LocalDate

/** Scheduling and rescheduling Quonda audits through each schedule flow, and the PPM stage. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ScheduleTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read afresh on every use as an ISO yyyy-MM-dd string, which the assertions compare with the
     * stored AuditDate.
     */
    private val today get() = LocalDate.now().toString()

    @Before fun start() {
        // Static upload state is cleared first, so requests queued by an earlier test are dropped
        // before this test's server starts.
        Screens.resetUploads()
        server = StandInServer()
        server.start()
        // This must be set before LoginActivity is built, so that every request the screens send
        // reaches this server.
        Common.SERVER_PROD = server.baseUrl()
    }

    @After fun stop() = server.stop()

    private fun next(from: Activity, expected: Class<out Activity>): Activity {
        // Polls the shadow of [from] until it records a started activity, checks the class name
        // and builds that activity from the same intent, so its extras reach the new screen. Each
        // call takes one entry off the queue, so an unread earlier start would be returned here
        // instead of the one awaited.
        var started: Intent? = null
        waitUntil(what = "start of ${expected.simpleName}") { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        assertEquals(expected.name, started!!.component!!.className)
        return Robolectric.buildActivity(expected, started).setup().get()
    }

    /** hina: Quonda only, may add schedules, auditor 5. */
    private fun home(): MainActivity {
        // Logs in through the real screen. The login request runs in the background, so both hops,
        // to LoginSelectionActivity and then to MainActivity, are awaited with next.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText("hina")
        login.findViewById<EditText>(R.id.etPassword).setText("hina123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        return next(next(login, LoginSelectionActivity::class.java), MainActivity::class.java) as MainActivity
    }

    /** Opens the report picker from the toolbar "+" and forwards with the report chosen. */
    private fun scheduleScreen(main: MainActivity, report: String, name: String, expected: Class<out Activity>): Activity {
        // dialogSchedule must start ScheduleReportActivity from main; nothing is chosen yet, so
        // the report card shows only its prompt.
        Common.dialogSchedule(main)
        val picker = next(main, ScheduleReportActivity::class.java)
        assertEquals(listOf(picker.getString(R.string.selectReportType)), Screens.visibleTexts(picker.findViewById(R.id.cvReportType)))
        pick(picker, R.id.cvReportType, report, name)
        // Once chosen, the prompt is gone and the card shows only the report's name.
        assertEquals(listOf(name), Screens.visibleTexts(picker.findViewById(R.id.cvReportType)))
        picker.findViewById<View>(R.id.btnSchedule).performClick()
        return next(picker, expected)
    }

    /** Taps a card, taps the row showing [value] in the SearchableListActivity it opens and hands its answer ([key]) back. */
    private fun pick(a: Activity, card: Int, key: String, value: String) {
        // Clicking the card must issue a request for a result; asked skips any plain starts that
        // are still queued.
        a.findViewById<View>(card).performClick()
        val asked = asked(a)
        assertEquals(SearchableListActivity::class.java.name, asked.intent.component!!.className)
        val picker = Robolectric.buildActivity(SearchableListActivity::class.java, asked.intent).setup().get()
        val rows = picker.findViewById<ListView>(R.id.lvItems)
        // Each row's view is built straight from the adapter because the ListView is never laid
        // out, so indexes in shown are adapter positions.
        val shown = (0 until rows.adapter.count).map { rows.adapter.getView(it, null, rows).findViewById<TextView>(R.id.tvItem).text.toString() }
        val at = shown.indexOf(value)
        assertTrue("$value not in $shown", at >= 0)
        // performItemClick with the freshly built row calls the picker's item listener, which must
        // finish it with the row's key in the Key extra.
        rows.performItemClick(rows.adapter.getView(at, null, rows), at, 0L)
        assertTrue(picker.isFinishing)
        assertEquals(key, shadowOf(picker).resultIntent.getStringExtra("Key"))
        // The picker's result code and intent are passed to the caller by hand, then 300 ms of
        // looper time lets the caller run what its result handling posted.
        shadowOf(a).receiveResult(asked.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        pump(300)
    }

    /** The last request for a result (the queue also holds plain starts, with request code -1). */
    private fun asked(a: Activity): org.robolectric.shadows.ShadowActivity.IntentForResult {
        // Loops over the requests for a result, throwing away entries with request code -1 (plain
        // startActivity calls). On the first real request it also pops one plain started-activity
        // entry, to keep the two queues in step. An empty queue fails with the latest toast text,
        // so the failure shows what the screen last reported.
        while (true) {
            val asked: org.robolectric.shadows.ShadowActivity.IntentForResult? = shadowOf(a).nextStartedActivityForResult
            if (asked == null) throw AssertionError("no picker; last message: " + ShadowToast.getTextOfLatestToast())
            if (asked.requestCode != -1) return asked.also { shadowOf(a).nextStartedActivity }
        }
    }

    /**
     * Each pass sleeps and runs 200 ms of main looper time. It stops once the latest dialog is
     * gone or hidden, so it depends on the screen showing a dialog while a request is out. With no
     * dialog showing it returns after a single pass.
     */
    private fun idle(a: Activity) = waitUntil(what = "requests") { pump(200); ShadowDialog.getLatestDialog()?.isShowing != true }

    private fun tick(a: Activity, list: Int, vararg rows: Int) {
        // Positions are clicked in the order given; row lays the list out again before each one,
        // so the holder exists.
        for (r in rows) row(a.findViewById(list), r).findViewById<CheckBox>(R.id.cbCheck).performClick()
    }

    private fun row(rv: RecyclerView, at: Int): View {
        // A RecyclerView makes no rows until it is measured and laid out. Forcing a 1000 x 5000
        // box creates the rows used here, and the !! fails if a position still falls outside that
        // box.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 5000)
        return rv.findViewHolderForAdapterPosition(at)!!.itemView
    }

    /** Types entries into the PO/style box and picks the suggestion, as the drop-down does. */
    private fun enter(a: Activity, text: String, choose: Boolean) {
        // The text is set first and the looper run, so the adapter can load and filter
        // suggestions. With choose set, a throwaway ListView wraps the same adapter so that the
        // box's item listener gets a real AdapterView. The match is the text before the first
        // comma: "PO-1001," picks the item equal to "PO-1001", and first throws if it is not
        // offered. idle then waits out any request the choice triggers.
        val box = a.findViewById<MultiAutoCompleteTextView>(R.id.mactvPos)
        box.setText(text)
        pump(300)
        if (choose) {
            val list = android.widget.ListView(a).apply { adapter = box.adapter as android.widget.ListAdapter }
            val at = (0 until list.adapter.count).first { list.adapter.getItem(it) == text.substringBefore(",") }
            box.onItemClickListener!!.onItemClick(list, null, at, 0L)
        }
        idle(a)
    }

    /**
     * Finished once any stored audit has a schedule member.
     */
    private fun awaitSchedule() = awaitOrSay("schedule") { server.store().audits.values.any { it.has("schedule") } }

    /** Waits for [what]; if it never comes, fails with the screen's last message. */
    private fun awaitOrSay(what: String, cond: () -> Boolean) = try {
        waitUntil(what = what, cond = cond)
    } catch (e: AssertionError) {
        // Replaces the bare timeout with the latest toast, so a refused schedule fails with the
        // screen's own message.
        throw AssertionError("no $what; last message: " + ShadowToast.getTextOfLatestToast())
    }

    /**
     * Throws if code is not in the store, and gives null if that audit has no schedule member.
     */
    private fun scheduled(code: String) = server.store().audits[code]!!.getAsJsonObject("schedule")
    /**
     * Treats the last key of the audit map as the audit just created, so the assertions depend on
     * that map's iteration order ending with the newest entry.
     */
    private fun newCode() = server.store().audits.keys.last()

    /** After scheduling: the notification names the audit, MainActivity is back and lists it today. */
    private fun assertShownToday(screen: Activity, code: String): MainActivity {
        val notifications = shadowOf(screen.getSystemService(NotificationManager::class.java))
        // The notification is awaited before MainActivity is expected, then the newest one is
        // checked.
        waitUntil(what = "notification") { notifications.allNotifications.isNotEmpty() }
        val main = next(screen, MainActivity::class.java)
        val n = notifications.allNotifications.last()
        assertEquals("Quonda", n.channelId)
        // Only the start of the title is fixed, and it must be the audit code.
        assertTrue(shadowOf(n).contentTitle.toString().startsWith(code))
        val list = main.findViewById<RecyclerView>(R.id.rvTodaysAudits)
        // The list's adapter is set and filled after a request, so the wait covers both a null
        // adapter and an empty one.
        waitUntil(what = "today's list") { list.adapter != null && list.adapter!!.itemCount > 0 }
        // The row is found by audit code in the adapter's data, not by position, because today's
        // list can hold other audits.
        val at = (0 until list.adapter!!.itemCount).first { (list.adapter as TodaysAuditsFragment.TodayAudits).data[it].auditCode == code }
        list.scrollToPosition(at)
        // scrollToPosition takes effect only at the next layout, so each pass pumps the looper
        // until the holder exists.
        waitUntil(what = "row of $code") { pump(); list.findViewHolderForAdapterPosition(at) != null }
        // The stored AuditTime is 24-hour HH:mm and the row shows hh:mm a, so 14:30 must read
        // 02:30 PM; both formatters use the default locale.
        val time = SimpleDateFormat("hh:mm a").format(SimpleDateFormat("HH:mm").parse(scheduled(code).get("AuditTime").asString)!!)
        assertEquals(time, list.findViewHolderForAdapterPosition(at)!!.itemView.findViewById<TextView>(R.id.tvTime).text.toString())
        return main as MainActivity
    }

    @Test fun poStyleFlowCreatesTheAuditThatShowsInTodaysList() {
        val s = scheduleScreen(home(), "1", "Final Audit", ScheduleAuditActivity::class.java)
        pick(s, R.id.cvBrand, "1", "Northwind")
        pick(s, R.id.cvVendor, "1", "Lahore Knits")
        idle(s)
        pick(s, R.id.cvVendorUnit, "2", "Unit B")
        idle(s)
        enter(s, "PO-1001,", true)
        tick(s, R.id.rvItems, 0)           // NW-100
        tick(s, R.id.rvSizes, 0, 2)        // S, L of its one colour
        s.findViewById<View>(R.id.btnSchedule).performClick()
        awaitSchedule()
        val code = newCode()
        val sch = scheduled(code)
        // Every value is compared as a string. Sizes "1,3" are the first and third sizes ticked (S
        // and L). Auditor 5 is the logged-in user. The AQL, inspection level and stage are never
        // set by the test, so these are the values the screen must fill in by itself.
        assertEquals(listOf("1", "IN", "1", "1", "2", "1", "1", "1", "1,3", "2.5", "4.0", "2", "5", today),
            listOf("ReportType", "AuditStage", "Brand", "Vendor", "Unit", "Pos", "Styles", "Colors", "Sizes", "MajorAql", "MinorAql", "InspectionLevel", "Auditor", "AuditDate").map { sch.get(it).asString })
        assertEquals(400, server.store().audits[code]!!.get("orderQty").asInt)
        assertShownToday(s, code)
    }

    @Test fun stylePoFlowPicksStylesFirst() {
        val s = scheduleScreen(home(), "4", "Style Audit", ScheduleStylePoActivity::class.java)
        pick(s, R.id.cvBrand, "1", "Northwind")
        idle(s)
        pick(s, R.id.cvVendor, "1", "Lahore Knits")
        idle(s)
        pick(s, R.id.cvVendorUnit, "1", "Unit A")
        idle(s)
        enter(s, "NW-100,", true)
        tick(s, R.id.rvItems, 1)           // PO-1002
        // cbSizesAll ticks every size at once instead of single rows, which is why Sizes comes
        // back as "1,2".
        s.findViewById<View>(R.id.cbSizesAll).performClick()
        s.findViewById<View>(R.id.btnSchedule).performClick()
        awaitSchedule()
        val sch = scheduled(newCode())
        assertEquals(listOf("1", "2", "3", "1,2"), listOf("Styles", "Pos", "Colors", "Sizes").map { sch.get(it).asString })
        assertShownToday(s, newCode())
    }

    @Test fun lineItemFlowSchedulesTheChosenLineItems() {
        val s = scheduleScreen(home(), "2", "Inline Audit", ScheduleLineActivity::class.java)
        idle(s)                            // the screen re-applies what SaveData kept, 2 s after it opens
        pick(s, R.id.cvBrand, "1", "Northwind")
        pick(s, R.id.cvVendor, "1", "Lahore Knits")
        idle(s)
        pick(s, R.id.cvVendorUnit, "1", "Unit A")
        idle(s)
        pick(s, R.id.cvProductionLine, "2", "Line 2")
        enter(s, "NW-100,", false)         // a style with line items on two POs
        // Line items are chosen in a screen of their own that is opened for a result, so it is
        // built from the request's intent and its answer fed back.
        s.findViewById<View>(R.id.cvLineItems).performClick()
        val asked = asked(s)
        val picker = Robolectric.buildActivity(SelectLineItemsActivity::class.java, asked.intent).setup().get()
        tick(picker, R.id.rvLineItems, 0)  // PO-1001, S
        picker.findViewById<View>(R.id.btnDone).performClick()
        // RESULT_OK is passed as is; only the picker's result intent is read.
        shadowOf(s).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        pump(300)
        s.findViewById<View>(R.id.btnSchedule).performClick()
        awaitSchedule()
        val audit = server.store().audits[newCode()]!!
        // trimEnd drops the trailing comma some list values carry, so "1," compares as "1".
        assertEquals(listOf("2", "IN", "2", "1"), listOf("ReportType", "AuditStage", "Line", "LineItems").map { scheduled(newCode()).get(it).asString.trimEnd(',') })
        assertEquals(200, audit.get("orderQty").asInt)
        val code = newCode()
        val main = assertShownToday(s, code)

        // "Edit" on its today row: the screen comes back with its vendor, PO and line items, and reschedules them
        val list = main.findViewById<RecyclerView>(R.id.rvTodaysAudits)
        // row lays the list out first, so the Edit button of the audit's own row can be clicked.
        row(list, (0 until list.adapter!!.itemCount).first { (list.adapter as TodaysAuditsFragment.TodayAudits).data[it].auditCode == code })
            .findViewById<View>(R.id.btnEdit).performClick()
        val e = next(main, ScheduleLineActivity::class.java)
        idle(e)
        // The waits must be in this order: idle covers the schedule request, then 2 s of looper
        // time covers the delayed display of line items.
        pump(2000)                         // the line items are shown 1.5 s after the schedule arrives
        assertEquals(listOf("Lahore Knits", "NW-100,", "PO-1001", "1 " + e.getString(R.string.lineItemsSelected)),
            listOf(R.id.tvVendor, R.id.mactvPos, R.id.tvStyle, R.id.tvLineItems).map { e.findViewById<TextView>(it).text.toString() })
        pick(e, R.id.cvAuditor, "2", "Bilal Ahmed")
        e.findViewById<View>(R.id.btnSchedule).performClick()
        // Waiting for Auditor to change to "2" on the same code shows the edit reached the server
        // as an update.
        awaitOrSay("re-schedule") { scheduled(code).get("Auditor").asString == "2" }
        assertEquals(listOf("1", "1", "1", "1", "2", "1"), listOf("Vendor", "Unit", "Pos", "Styles", "Line", "LineItems").map { scheduled(code).get(it).asString.trimEnd(',') })
        // Exactly one scheduled audit in the store shows that editing reused the code and did not
        // create a second audit.
        assertEquals(1, server.store().audits.values.count { it.has("schedule") })
    }

    @Test fun aPpmStageGoesThroughSchedulePPM() {
        val a = scheduleScreen(home(), "3", "PP Meeting", ScheduleAuditActivity::class.java)
        // Report 3 first opens ScheduleAuditActivity, which must pass on to SchedulePPMActivity
        // for this stage.
        val s = next(a, SchedulePPMActivity::class.java)
        // The stage code is held in the view's content description, not in its text.
        assertEquals("PM", s.findViewById<TextView>(R.id.tvAuditStage).contentDescription)
        pick(s, R.id.cvBrand, "1", "Northwind")
        idle(s)
        pick(s, R.id.cvVendor, "2", "Karachi Apparel")
        pick(s, R.id.cvVendorUnit, "3", "Main Unit")
        enter(s, "NW-200,", true)
        s.findViewById<View>(R.id.btnSchedule).performClick()
        awaitSchedule()
        val sch = scheduled(newCode())
        // Pos is expected to be empty because only a style was entered.
        assertEquals(listOf("3", "PM", "2", "2", ""), listOf("ReportType", "AuditStage", "Vendor", "Styles", "Pos").map { sch.get(it).asString.trimEnd(',') })
        assertShownToday(s, newCode())
    }

    @Test fun reschedulingChangesDateAndAuditor() {
        val main = home()
        // The audit is created through the server's own script, so the screen meets it only as an
        // existing schedule. The code comes from the reply.
        val code = post("quonda/schedule-audit.php", "ReportType=1&AuditStage=FI&Brand=1&Vendor=1&Unit=1&Pos=1&Styles=2&Colors=2&Sizes=2,3" +
            "&AuditDate=$today&AuditTime=10:00&InspectionLevel=2&MajorAql=2.5&MinorAql=4.0&Auditor=5&User=5")
        Common.startSchedule(main, "1", "Final Audit", code, "FI")
        val s = next(main, ScheduleAuditActivity::class.java)
        idle(s)
        // idle waits for the stored schedule to load, and the PO box shows it with a trailing
        // comma.
        assertEquals("PO-1001,", s.findViewById<TextView>(R.id.mactvPos).text.toString())
        pick(s, R.id.cvAuditor, "2", "Bilal Ahmed")
        s.findViewById<View>(R.id.cvAuditDate).performClick()
        val tomorrow = LocalDate.now().plusDays(1)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        pump(200)
        s.findViewById<View>(R.id.btnSchedule).performClick()
        waitUntil(what = "re-schedule") { scheduled(code).get("Auditor").asString == "2" }
        // The new date is checked in the audit's auditDate member, not in the schedule.
        assertEquals(tomorrow.toString(), server.store().audits[code]!!.getAsJsonObject("auditDate").get("date").asString)
        // Fields the test left alone keep the values that were posted.
        assertEquals(listOf("1", "2", "2", "2,3"), listOf("Pos", "Styles", "Colors", "Sizes").map { scheduled(code).get(it).asString })
        assertEquals(1, server.store().audits.values.count { it.has("schedule") })
        next(s, MainActivity::class.java)
    }

    @Test fun aMissingChoiceIsRefusedWithTheCodesMessage() {
        val main = home()
        Common.dialogSchedule(main)
        val picker = next(main, ScheduleReportActivity::class.java)
        // With no report chosen, Schedule must show a toast and start nothing.
        picker.findViewById<View>(R.id.btnSchedule).performClick()
        assertEquals(picker.getString(R.string.selectReportTypeFirst), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(picker).nextStartedActivity)
        val s = scheduleScreen(main, "1", "Final Audit", ScheduleAuditActivity::class.java)
        pick(s, R.id.cvBrand, "1", "Northwind")
        // A brand alone is refused, and the message asks for the vendor.
        s.findViewById<View>(R.id.btnSchedule).performClick()
        assertEquals(s.getString(R.string.selectVendorFirst), ShadowToast.getTextOfLatestToast())
        pick(s, R.id.cvVendor, "1", "Lahore Knits")
        idle(s)
        pick(s, R.id.cvVendorUnit, "1", "Unit A")
        // A PO is entered but no size is ticked, so the next refusal concerns sizes.
        enter(s, "PO-1002,", true)
        s.findViewById<View>(R.id.btnSchedule).performClick()
        assertEquals(s.getString(R.string.selectSizesFirst), ShadowToast.getTextOfLatestToast())
        pump(300)
        // After the refusals no audit in the store has a schedule.
        assertTrue(server.store().audits.values.none { it.has("schedule") })
    }

    /** A request straight to the stand-in, as another device would send it; returns the new audit code. */
    private fun post(script: String, form: String): String {
        // Sends the form url-encoded exactly as given, so values must already be URL-safe. The
        // whole reply is read, and the code is taken from data.auditData.auditCode; any other
        // reply shape throws.
        val c = java.net.URL(server.baseUrl() + script).openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write(form.toByteArray()) }
        val body = c.inputStream.bufferedReader().readText()
        return com.google.gson.JsonParser.parseString(body).asJsonObject.getAsJsonObject("data").getAsJsonObject("auditData").get("auditCode").asString
    }
}
