package com.melnetro.qbeta

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.Screens.waitUntil
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.protoware.pChooseAuditActivity
import com.melnetro.qbeta.protoware.pDefectActivity
import com.melnetro.qbeta.protoware.pExceptionalSheetsActivity
import com.melnetro.qbeta.protoware.pMeasurementAuditActivity
import com.melnetro.qbeta.protoware.pMeasurementCalculationActivity
import com.melnetro.qbeta.protoware.pMeasurementListActivity
import com.melnetro.qbeta.protoware.pQaReportDetails
import com.melnetro.qbeta.protoware.pReportMeasurementActivity
import com.melnetro.qbeta.protoware.pScheduleAuditActivity
import com.melnetro.qbeta.protoware.pSpecsDetailReportActivity
import com.melnetro.qbeta.protoware.pStartAuditActivity
import com.melnetro.qbeta.protoware.pWorkmanshipActivity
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
import org.robolectric.shadows.ShadowToast
import server.StandInServer
import java.io.File
import java.time.LocalDate

/** Protoware sample audits: scheduling, the audit's sections and their uploads, the schedule form's checks. */
@RunWith(RobolectricTestRunner::class)
class ProtowareTest {
    /**
     * Created and started before each test and stopped after it; Common.SERVER_PROD points the app
     * at it.
     */
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        Screens.resetUploads()
        server = StandInServer()
        server.start()
        Common.SERVER_PROD = server.baseUrl()
        // Bluetooth permissions and a GPS fix are in place before any screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        Screens.gpsFix(24.8607, 67.0011)
    }

    @After fun stop() = server.stop()

    /** The next screen [from] started of class [expected] (others started meanwhile are skipped). */
    private fun <T : Activity> next(from: Activity, expected: Class<T>): T {
        var started: Intent? = null
        // Each poll takes one intent off the queue. An intent for another class is dropped and the
        // next poll looks at the following one, so the wait ends at the first intent for the
        // expected class.
        waitUntil(what = expected.simpleName) {
            shadowOf(from).nextStartedActivity?.takeIf { it.component?.className == expected.name }?.also { started = it } != null
        }
        // setup() creates, starts and resumes the screen before it is returned.
        return Robolectric.buildActivity(expected, started).setup().get()
    }

    private fun layout(rv: RecyclerView) {
        // Without a measure and layout pass a RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null; a 4000 px height lets many rows be bound
        // at once.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 4000)
    }

    /** Taps the view [id] of row [row] of [rv], or the row itself when [id] is 0. */
    private fun click(rv: RecyclerView, row: Int, id: Int = 0) {
        layout(rv)
        // The !! fails the test if the row is beyond what the layout bound.
        val item = rv.findViewHolderForAdapterPosition(row)!!.itemView
        (if (id == 0) item else item.findViewById<View>(id)).performClick()
    }

    /** Logs ayesha in and picks Protoware (section 1) in the chooser; returns the home intent. */
    private fun home(): Intent {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText("ayesha")
        login.findViewById<EditText>(R.id.etPassword).setText("ayesha123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        val chooser = next(login, LoginSelectionActivity::class.java)
        val sections = chooser.findViewById<RecyclerView>(R.id.rvSections)
        layout(sections)
        sections.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        var started: Intent? = null
        // Any started activity ends this wait, unlike in next(), because each test builds the home
        // screen itself from the returned intent.
        waitUntil(what = "home") { shadowOf(chooser).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    private fun today(main: MainActivity): TodaysAuditsFragment.TodayAudits {
        val list = main.findViewById<RecyclerView>(R.id.rvTodaysAudits)
        // The wait lasts until today's audits have filled the adapter; the cast requires the list
        // to use TodaysAuditsFragment.TodayAudits.
        waitUntil(what = "today's list") { list.adapter != null && list.adapter!!.itemCount > 0 }
        return list.adapter as TodaysAuditsFragment.TodayAudits
    }

    /** Answers the selection list that tapping [card] opens with its entry named [name]. */
    private fun pick(a: Activity, card: Int, name: String) {
        a.findViewById<View>(card).performClick()
        // The card starts the selection screen for a result, with its entries as a KeyValue list
        // under List.
        val intent = shadowOf(a).nextStartedActivityForResult
        // first() throws if no entry has that value, so a wrong name fails the test at the pick
        // itself.
        val entry = intent.intent.getParcelableArrayListExtra<KeyValue>("List")!!.first { it.value == name }
        // The answer carries Key and Value extras, the form a selection screen returns.
        shadowOf(a).receiveResult(intent.intent, Activity.RESULT_OK, Intent().putExtra("Key", entry.key).putExtra("Value", entry.value))
    }

    /** Answers the camera intent [a] started with a picture written where it asked. */
    private fun takePicture(a: Activity) {
        val intent = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        // The screen's private photoFile is read by reflection, and a 40 × 30 JPEG is written
        // there so the screen finds a real picture in that file.
        val file = a.javaClass.getDeclaredField("photoFile").apply { isAccessible = true }.get(a) as File
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result is RESULT_OK with no data intent; the picture exists only in the file.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null)
    }

    /**
     * The section map is copied while holding the store's monitor, so assertions read a fixed
     * snapshot; a code with no entries gives an empty map.
     */
    private fun kept(code: String) = synchronized(server.store()) { HashMap(server.store().sections[code] ?: mapOf()) }

    /** Report type, brand, vendor and the style (whose sizes then load) of the schedule form. */
    private fun fillStep1(schedule: Activity) {
        pick(schedule, R.id.cvReportType, "Sample Audit")
        pick(schedule, R.id.cvBrand, "Northwind")
        pick(schedule, R.id.cvVendor, "Karachi Apparel")
        val styles = schedule.findViewById<android.widget.MultiAutoCompleteTextView>(R.id.mactvPos)
        // The styles load after the brand and vendor picks, so the text is set only once the
        // adapter has some. It ends with a comma, after which a second style can be appended.
        waitUntil(what = "styles of the brand") { (styles.adapter?.count ?: 0) > 0 }
        styles.setText("NW-JKT-07,")
    }

    @Test fun schedulingCreatesTheAuditAndItShowsInTodaysList() {
        val home = home()
        assertTrue(Common.isProtoware)
        val main = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        Common.dialogSchedule(main)
        val schedule = next(main, pScheduleAuditActivity::class.java)
        fillStep1(schedule)
        val sizes = schedule.findViewById<RecyclerView>(R.id.rvSize)
        waitUntil(what = "sizes of the style") { sizes.adapter?.itemCount == 3 }
        pick(schedule, R.id.cvSampleType, "Fit")
        pick(schedule, R.id.cvWashColor, "Rinse")
        pick(schedule, R.id.cvAuditor, "Ayesha Khan")
        // Size 1 is added twice and size 2 once, which gives the three samples the server's audit
        // reports as sampleSize 3.
        click(sizes, 0, R.id.ivAdd); click(sizes, 0, R.id.ivAdd); click(sizes, 1, R.id.ivAdd)
        // The form is advanced twice before Schedule is tapped.
        schedule.findViewById<View>(R.id.btnNext).performClick()
        schedule.findViewById<View>(R.id.btnNext).performClick()
        schedule.findViewById<View>(R.id.btnSchedule).performClick()
        next(schedule, MainActivity::class.java)

        // The audit just scheduled is taken to be the last one in the store's audits.
        val audit = server.store().audits.values.last()
        val code = audit.get("auditCode").asString
        assertTrue(code.startsWith("M"))
        assertEquals(LocalDate.now().toString(), audit.getAsJsonObject("auditDate").get("date").asString)
        assertEquals("Karachi Apparel", audit.getAsJsonObject("vendor").get("name").asString)
        assertEquals("Fit", audit.get("sampleType").asString)
        assertEquals(3, audit.get("sampleSize").asInt)
        val nm = app.getSystemService(NotificationManager::class.java)
        // A notification whose title starts with the new code must have been posted.
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith(code) })

        // A fresh home screen loads today's audits again, and the new code must appear among them.
        val list = today(Robolectric.buildActivity(MainActivity::class.java, home).setup().get())
        waitUntil(what = "$code in today's list") { list.data.any { it.auditCode == code } }
    }

    @Test fun exceptionalSheetDefectAndMeasurementsAreKeptAndUploaded() {
        val code = "M2101"
        val main = Robolectric.buildActivity(MainActivity::class.java, home()).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.rvTodaysAudits)
        val adapter = today(main)
        // The audit's row is found by its code rather than by a fixed position.
        val row = (0 until adapter.itemCount).first { adapter.data[it].auditCode == code }
        // Binding the row fetches the audit's data when it is not cached yet (the button reads UPDATE till then).
        layout(list)
        waitUntil(what = "audit data cached") { Common.getAuditDataSch(app, code) != "" }
        // Rebinding the row once the data is cached updates its button, so the tap below starts
        // the audit.
        adapter.notifyItemChanged(row)
        click(list, row, R.id.btnStart)
        val start = next(main, pStartAuditActivity::class.java)
        start.findViewById<View>(R.id.btnStart).performClick()
        val choose = next(start, pChooseAuditActivity::class.java)
        val tiles = choose.findViewById<RecyclerView>(R.id.rvGridLayout)

        // Exceptional sheet: as scheduled
        click(tiles, 0)
        val sheet = next(choose, pExceptionalSheetsActivity::class.java)
        assertEquals("100% cotton", sheet.findViewById<TextView>(R.id.tvFabricComp).text.toString())
        assertEquals("Rinse", sheet.findViewById<TextView>(R.id.tvWashColor).text.toString())  // the view-more details

        // Measurements of samples 1 and 2 of size S, then the section's result
        click(tiles, 1)
        val measurement = next(choose, pMeasurementAuditActivity::class.java)
        measurement.findViewById<View>(R.id.btnMeasurements).performClick()
        val samples = next(measurement, pMeasurementListActivity::class.java)
        // Samples 1 and 2 get chest values of 50.5 and 52 and a body length of 68. Each submit
        // finishes the calculation screen, and the wait checks that before the next sample is
        // opened.
        for ((row, chest) in listOf(0 to "50.5", 1 to "52")) {
            click(samples.findViewById(R.id.rvMeasurement), row, R.id.btnEdit)
            val calc = next(samples, pMeasurementCalculationActivity::class.java)
            val points = calc.findViewById<RecyclerView>(R.id.rvCalculation)
            waitUntil(what = "points of size S") { points.childCount == 2 }
            points.getChildAt(0).findViewById<EditText>(R.id.etFindings).setText(chest)
            points.getChildAt(1).findViewById<EditText>(R.id.etFindings).setText("68")
            calc.findViewById<View>(R.id.btnSubmit).performClick()
            waitUntil(what = "measurements saved") { calc.isFinishing }
        }
        // The section's own result and comment are set by hand; the save closes the measurement
        // screen.
        measurement.findViewById<RadioButton>(R.id.rbPass).isChecked = true
        measurement.findViewById<EditText>(R.id.etComments).setText("Within tolerance")
        measurement.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(measurement.isFinishing)

        // A workmanship defect on sample 1: refused without its type, kept once complete
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(tiles, 2)
        val workmanship = next(choose, pWorkmanshipActivity::class.java)
        click(workmanship.findViewById(R.id.rvSamples), 0, R.id.btnEdit)
        val defect = next(workmanship, pDefectActivity::class.java)
        takePicture(defect)
        // Submitting with only a picture is refused with the defect-type toast.
        defect.findViewById<View>(R.id.btnSubmitDefect).performClick()
        assertEquals(defect.getString(R.string.selectDefectTypeFirst), ShadowToast.getTextOfLatestToast())
        pick(defect, R.id.cvDefectType, "Stitching")
        pick(defect, R.id.cvDefectCode, "Broken stitch")
        pick(defect, R.id.cvDefectArea, "Front")
        // The nature is picked by its localised label, and the server copy records it as 1.
        pick(defect, R.id.cvDefectNature, defect.getString(R.string.major))
        defect.findViewById<EditText>(R.id.etComments).setText("Loose thread")
        defect.findViewById<View>(R.id.btnSubmitDefect).performClick()
        waitUntil(what = "defect saved") { defect.isFinishing }

        // The audit is marked passed and finalised, then SyncService is run by hand to send it.
        // The wait allows up to 30 s for the server to mark the audit completed.
        choose.findViewById<View>(R.id.btnPassed).performClick()
        choose.findViewById<View>(R.id.btnFinalize).performClick()
        Robolectric.buildService(SyncService::class.java, Intent(app, SyncService::class.java)).create().startCommand(0, 1)
        waitUntil(30_000, "completion on the server") { server.store().audits[code]!!.get("completed").asString == "Y" }
        val up = kept(code)
        // The sample key begins with save-sample-specs:1:41, the same 41 as the defect's Size;
        // Point501 holds 50.5, the chest value of sample 1.
        val specs = up.entries.first { it.key.startsWith("save-sample-specs:1:41") }.value
        assertEquals("50.5", specs.get("Point501").asString)
        assertEquals("P", specs.get("Result").asString)
        val saved = up.entries.first { it.key.startsWith("save-defect:") }.value
        assertEquals("Loose thread", saved.get("Remarks").asString)
        assertEquals("1", saved.get("DefectNature").asString)
        assertEquals("41", saved.get("Size").asString)
        // The defect's server copy must carry a PictureUrl field.
        assertTrue(saved.has("PictureUrl"))
        // The result and comment typed on the measurement screen arrive with save-audit.
        assertEquals("P", up["save-audit"]!!.get("MeasurementsResult").asString)
        assertEquals("Within tolerance", up["save-audit"]!!.get("MeasurementsComments").asString)

        // The report's measurements: per point, how many samples were out of tolerance; a point opens its details
        val report = Robolectric.buildActivity(pQaReportDetails::class.java, Intent(app, pQaReportDetails::class.java)
            .putExtra("AuditCode", code).putExtra("Logo", "")).setup().get()
        // The report is ready once rlLayout is visible.
        waitUntil(what = "report") { report.findViewById<View>(R.id.rlLayout).visibility == View.VISIBLE }
        // Row 1 of the details opens the measurement conformity screen.
        click(report.findViewById(R.id.rvDetails), 1)
        val conformity = next(report, pReportMeasurementActivity::class.java)
        val rows = conformity.findViewById<RecyclerView>(R.id.rvMeasurement)
        // There is one row per point: chest width and body length.
        assertEquals(2, rows.adapter!!.itemCount)
        click(rows, 1)
        val chest = rows.findViewHolderForAdapterPosition(1)!!.itemView
        // The chest width row reads 1, meaning one sample was out of tolerance for that point.
        assertEquals(listOf("Chest width", "1"), listOf(R.id.tvPoint, R.id.tvPercent).map { chest.findViewById<TextView>(it).text.toString() })
        val point = next(conformity, pSpecsDetailReportActivity::class.java)
        assertEquals(point.getString(R.string.point) + " Chest width", point.findViewById<TextView>(R.id.tvPoint).text.toString())
        assertEquals("2", point.findViewById<TextView>(R.id.tvObs).text.toString())
    }

    @Test fun scheduleFormRefusesAnEmptyRequiredFieldWithTheCodesMessage() {
        home()
        Common.auditCode = ""
        val schedule = Robolectric.buildActivity(pScheduleAuditActivity::class.java, Intent(app, pScheduleAuditActivity::class.java)).setup().get()
        // The audit count is taken first, so the end of the test can check that the refused form
        // sent nothing.
        val before = server.store().audits.size
        val next = schedule.findViewById<View>(R.id.btnNext)
        // With nothing filled in, Next is refused with the report type's message.
        next.performClick()
        assertEquals(schedule.getString(R.string.selectReportTypeFirst), ShadowToast.getTextOfLatestToast())
        fillStep1(schedule)
        waitUntil(what = "sizes of the style") { schedule.findViewById<RecyclerView>(R.id.rvSize).adapter?.itemCount == 3 }
        // A second style entered after the first loads that style's sizes.
        schedule.findViewById<android.widget.MultiAutoCompleteTextView>(R.id.mactvPos).append("NW-PNT-02,")
        // The size list then shows the second style's two sizes.
        waitUntil(what = "sizes of the second style") { schedule.findViewById<RecyclerView>(R.id.rvSize).adapter?.itemCount == 2 }
        // Step 1 is filled, but no sample type is chosen yet, so Next is refused again and the
        // form stays on step 1.
        next.performClick()
        assertEquals(schedule.getString(R.string.selectSampleTypeFirst), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, schedule.findViewById<View>(R.id.llStep1).visibility)
        // No audit reached the server.
        assertEquals(before, server.store().audits.size)
    }

    @Test fun theReportIsEmailedToTheChosenRecipients() {
        home()
        val intent = Intent(app, pQaReportDetails::class.java).putExtra("AuditCode", "M2095").putExtra("Logo", "")
        val report = Robolectric.buildActivity(pQaReportDetails::class.java, intent).setup().get()
        waitUntil(what = "report") { report.findViewById<View>(R.id.rlLayout).visibility == View.VISIBLE }
        report.findViewById<View>(R.id.ivEmailAt).performClick()
        // The popup and its recipients load asynchronously. The wait asks for more than one
        // recipient, because row 1 is checked below.
        waitUntil(what = "recipients") { report.popup?.tvSend != null && (report.emailAdapter?.itemCount ?: 0) > 1 }
        val popup = report.popup!!
        // Send with no recipient chosen is refused.
        popup.tvSend!!.performClick()
        assertEquals(report.getString(R.string.pleaseSelectEmailRecipientsFirst), ShadowToast.getTextOfLatestToast())
        val list = popup.contentView.findViewById<RecyclerView>(R.id.rvEmail)
        layout(list)
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.widget.CheckBox>(R.id.cbCheck).isChecked = true
        popup.etAddEmail!!.setText("samples@buyer.example")
        // The typed address is added to the other recipients before sending.
        popup.tvAddEmail!!.performClick()
        popup.tvSend!!.performClick()
        // The success toast marks the end of the send.
        waitUntil(what = "sent") { ShadowToast.getTextOfLatestToast() == report.getString(R.string.qaRptEmailed) }
        // single() requires exactly one email request to have been kept for the audit.
        val mail = kept("M2095").entries.single { it.key.startsWith("email:") }.value
        // Users holds the checked recipient's emailId, and Others holds the added address with a
        // trailing comma.
        assertEquals(report.alEmails[1].emailId, mail.get("Users").asString)
        assertEquals("samples@buyer.example,", mail.get("Others").asString)
    }
}
