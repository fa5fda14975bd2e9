/*
 * Runs audit S5001 through the inspection flow on Robolectric against a local server. The flow
 * logs in, picks the first module, starts the audit from today's list to reach the hub, then adds
 * lots, finalizes and lets SyncService upload. The getters audit and kept read the server store on
 * every access, so they show what the server holds after asynchronous requests, while auditDir
 * points at the audit's folder on the device. Uploads are triggered by building SyncService and
 * calling startCommand directly, and the tests then poll the store or the folder with waitUntil.
 */
package com.melnetro.qbeta

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.melnetro.qbeta.Screens.pump
import com.melnetro.qbeta.Screens.visibleTexts
import com.melnetro.qbeta.Screens.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import java.io.File

/** A Quonda inspection: start from today's list, the audit hub, lots, finalize and the upload engine. */
@RunWith(RobolectricTestRunner::class)
class InspectionTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val code = "S5001"
    /**
     * Throws through the !! once the audit has been removed from the store.
     */
    private val audit get() = server.store().audits[code]!!
    /**
     * Sections the server kept for this audit, keyed by request name such as start-audit or
     * save-product-quantity; empty when there are none.
     */
    private val kept get() = server.store().sections[code] ?: emptyMap()
    private val auditDir get() = File(Common.getAuditDir(app, code, false))

    @Before fun start() {
        Screens.resetUploads()
        server = StandInServer()
        server.start()
        // Set before any activity is built so every request goes to this test's server.
        Common.SERVER_PROD = server.baseUrl()
        // A GPS fix for AirLocation: permission granted and a last known location.
        Screens.gpsFix(31.5204, 74.3587)
    }

    @After fun stop() = server.stop()

    /**
     * Consumes the next intent started by from, checks its class name and builds that activity
     * from the intent.
     */
    private fun next(from: Activity, expected: Class<out Activity>): Activity {
        var started: Intent? = null
        waitUntil(what = "start of ${expected.simpleName}") { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        assertEquals(expected.name, started!!.component!!.className)
        return Robolectric.buildActivity(expected, started).setup().get()
    }

    private fun row(list: RecyclerView, pos: Int): View {
        // Spec 0 is UNSPECIFIED; the 20000-pixel layout binds the row at pos, otherwise the !!
        // fails.
        list.measure(0, 0); list.layout(0, 0, 1000, 20000)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** Logs in, opens Quonda and starts the audit from today's list; returns the audit hub. */
    private fun hub(): ChooseAuditActivity = start(home(), code)

    /** Logs in and opens Quonda: its MainActivity. */
    private fun home(): Activity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText("ayesha")
        login.findViewById<EditText>(R.id.etPassword).setText("ayesha123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        val chooser = next(login, LoginSelectionActivity::class.java)
        row(chooser.findViewById(R.id.rvSections), 0).performClick()
        return next(chooser, MainActivity::class.java)
    }

    /** Starts [code] from today's list of [main]; returns the audit hub. */
    private fun start(main: Activity, code: String): ChooseAuditActivity {
        val list = main.findViewById<RecyclerView>(R.id.rvTodaysAudits)
        var pos = -1
        // Polls the adapter's data, not its views, because the list loads asynchronously; pos
        // keeps the index once code is found.
        waitUntil(what = "today's row of $code") {
            pos = (list.adapter as? TodaysAuditsFragment.TodayAudits)?.data?.indexOfFirst { it.auditCode == code } ?: -1
            pos >= 0
        }
        // Binding the row fetches the audit's data when it is not cached yet.
        row(list, pos)
        // getAuditDataSch stays empty until the fetch started by binding has stored the audit's
        // data.
        waitUntil(what = "audit data cached") { Common.getAuditDataSch(app, code) != "" }
        val start = row(list, pos).findViewById<View>(R.id.btnStart)
        start.performClick()
        val startScreen = next(main, StartAuditActivity::class.java)
        startScreen.findViewById<View>(R.id.btnStart).performClick()
        // audit-started-server.txt appears in the audit folder once the server has answered the
        // start request.
        waitUntil(what = "start-audit answer") { File(Common.getAuditDir(app, code, false), "audit-started-server.txt").exists() }
        // Three seconds of main-looper time run before the hub start is looked for.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        return next(startScreen, ChooseAuditActivity::class.java) as ChooseAuditActivity
    }

    private fun sync() {
        // Builds SyncService with its own intent and calls startCommand with flags 0 and start id
        // 1. The uploads it begins finish asynchronously, so tests poll afterwards.
        Robolectric.buildService(SyncService::class.java, Intent(app, SyncService::class.java)).create().startCommand(0, 1)
    }

    private fun writeLot() {
        // Writes product-quantity.txt with a single lot of size 600 and sample 80, so finalize and
        // sync have a lot to work with.
        Common.writeAuditFile(app, """{"User":"1","AuditCode":"$code","SyncStatus":"N","CumulativeSampleSize":"80",
            "Lots":[{"Index":"1","StyleIds":"61","PoIds":"51","Colors":"81","SizeIds":"91","LotSize":"600","SampleSize":"80"}]}""",
            code, "product-quantity.txt", true, true, true)
    }

    @Test fun startingFromTodaysListTellsTheServerAndOpensTheHub() {
        val hub = hub()
        assertEquals("Y", audit.get("started").asString)
        assertTrue(kept.containsKey("start-audit"))
        assertTrue(File(auditDir, "audit-started.txt").exists())
        assertTrue("Lots" in visibleTexts(hub.window.decorView))
        // The location in audit-result.txt comes from the fix set in start.
        waitUntil(what = "GPS fix") { Common.readAuditFile(app, code, "audit-result.txt").contains("31.5204") }
    }

    @Test fun lotsEnteredAreUploadedAndKeptByTheServer() {
        val main = home()
        val hub = start(main, code)
        row(hub.findViewById(R.id.rvGridLayout), 0).performClick()
        val lots = next(hub, AddLotActivity::class.java)
        lots.findViewById<View>(R.id.llAddLot).performClick()
        val details = next(lots, AddLotDetailsActivity::class.java)
        details.findViewById<EditText>(R.id.etLotSize).setText("600")
        details.findViewById<View>(R.id.btnSave).performClick()
        // Saving finishes the details activity.
        waitUntil(what = "lot saved") { details.isFinishing }
        // Results are not passed between activities built this way, so the lots screen is handed
        // RESULT_OK for the intent it started.
        shadowOf(lots).receiveResult(shadowOf(lots).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        pump(200)
        sync()
        waitUntil(what = "lots upload") { kept.containsKey("save-product-quantity") }
        val sent = kept["save-product-quantity"]!!
        // Lots reaches the server as a JSON string, so the lot size is searched for as text.
        assertTrue(sent.get("Lots").asString.contains("\"LotSize\":\"600\""))
        assertEquals("80", sent.get("SampleSize").asString)

        // Editing the lot once defects are recorded discards them and opens the same lot.
        Common.writeAuditFile(app, """{"Defects":[]}""", code, "defects1.txt", true, true, true)
        row(lots.findViewById(R.id.rvAddLot), 0).findViewById<View>(R.id.tvEdit).performClick()
        // Confirms the discard dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick()
        val edited = next(lots, AddLotDetailsActivity::class.java)
        assertEquals(lots.getString(R.string.workmanshipDataDiscarded), ShadowToast.getTextOfLatestToast())
        waitUntil(what = "lot shown for editing") { edited.findViewById<EditText>(R.id.etLotSize).text.toString() == "600" }

        // S1102's report takes line items: its lot is made of the line items picked.
        val lineHub = start(main, "S1102")
        row(lineHub.findViewById(R.id.rvGridLayout), 0).performClick()
        val lineLots = next(lineHub, AddLotActivity::class.java)
        lineLots.findViewById<View>(R.id.llAddLot).performClick()
        val items = next(lineLots, AddLotLineItemsActivity::class.java)
        items.findViewById<View>(R.id.btnSave).performClick()
        // Saving before any line items are picked is refused with a toast.
        assertEquals(items.getString(R.string.selectLineItemsFirst), ShadowToast.getTextOfLatestToast())
        items.findViewById<View>(R.id.cvLineItems).performClick()
        val picker = next(items, SelectLineItemsActivity::class.java)
        picker.findViewById<View>(R.id.cbSelectAll).performClick()
        picker.findViewById<View>(R.id.btnDone).performClick()
        // The picker's result intent is handed back to the line-items screen by hand.
        shadowOf(items).receiveResult(shadowOf(items).nextStartedActivityForResult.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        // Picking all line items fills the lot size with 160.
        assertEquals("160", items.findViewById<EditText>(R.id.etLotSize).text.toString())
        items.findViewById<View>(R.id.cbCheckSizes).performClick()  // both sizes, M and L
        items.findViewById<View>(R.id.btnSave).performClick()
        waitUntil(what = "line-item lot saved") { items.isFinishing }
        sync()
        waitUntil(what = "line-item lots upload") { server.store().sections["S1102"]?.containsKey("save-product-quantity") == true }
        val lot = server.store().sections["S1102"]!!["save-product-quantity"]!!.get("Lots").asString
        // The lot must list line items 11 and 12 and have size 160; the lot text is the failure
        // message.
        assertTrue(lot, lot.contains("\"LineItemIds\":\"11,12\"") && lot.contains("\"LotSize\":\"160\""))
    }

    @Test fun finalizeIsRefusedWithoutLotsThenCompletesAndUploads() {
        val hub = hub()
        // Passed is the result that reaches the server as auditResult P.
        hub.findViewById<View>(R.id.btnPassed).performClick()
        hub.findViewById<View>(R.id.btnFinalize).performClick()
        // Without lots, finalize only shows completeDescriptionFirst and writes no completed.txt.
        assertEquals(hub.getString(R.string.completeDescriptionFirst), ShadowToast.getTextOfLatestToast())
        assertFalse(File(auditDir, "completed.txt").exists())

        writeLot()
        hub.findViewById<View>(R.id.btnFinalize).performClick()
        // With a lot present, finalize asks for confirmation; yes writes completed.txt and returns
        // to MainActivity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick()
        assertTrue(File(auditDir, "completed.txt").exists())
        next(hub, MainActivity::class.java)

        sync()
        waitUntil(what = "audit completed on the server") { audit.get("completed").asString == "Y" }
        assertEquals("P", audit.get("auditResult").asString)
        assertTrue(kept.containsKey("save-product-quantity"))
        // After a successful upload, audit-result.txt and product-quantity.txt are gone from the
        // device; list() is null if the folder itself is gone.
        waitUntil(what = "uploads gone") { (auditDir.list() ?: arrayOf()).none { it == "audit-result.txt" || it == "product-quantity.txt" } }
    }

    @Test fun anAuditTheServerNoLongerHasIsDiscardedOnTheDevice() {
        hub()
        // The removal is made while holding the store's lock.
        synchronized(server.store()) { server.store().audits.remove(code) }
        writeLot()
        sync()
        // Syncing the lot then meets an audit the server no longer has, and the device deletes the
        // audit's folder.
        waitUntil(what = "audit discarded") { !auditDir.exists() }
    }

    @Test fun syncStatusShowsTheFinalizedAuditPendingThenDone() {
        val hub = hub()
        writeLot()
        hub.findViewById<View>(R.id.btnPassed).performClick()
        hub.findViewById<View>(R.id.btnFinalize).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick()
        val main = next(hub, MainActivity::class.java)
        // Runs the sync status menu action directly, without opening the drawer.
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.syncStatus, 0)
        val status = next(main, SyncStatusActivity::class.java)
        val rows = status.findViewById<RecyclerView>(R.id.rvStatus)
        waitUntil(what = "pending row") { rows.adapter!!.itemCount == 1 }
        // The row's first two visible texts, each cut to its last word, are the audit code and 0%.
        assertEquals(listOf(code, "0%"), visibleTexts(row(rows, 0)).take(2).map { it.substringAfterLast(' ') })
        sync()
        // Waits up to 30 seconds, running one second of looper time per check until the second
        // text reads 100%.
        waitUntil(30_000, "all sent") { pump(1000); visibleTexts(row(rows, 0))[1] == "100%" }
        assertEquals("Y", audit.get("completed").asString)
    }
}
