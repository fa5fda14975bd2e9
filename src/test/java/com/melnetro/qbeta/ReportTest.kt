/*
 * Runs Robolectric tests of the audit report screen and of the PP-meeting, greige-fabric and
 * pre-cut section screens against an in-process HTTP server. start() derives two extra audits from
 * a template, logs in through the UI and caches each audit's data and server address on the
 * device. A test then either posts uploads straight to the server with post(), or fills a screen
 * and runs SyncService through upload(). After that it opens OverAllStatsActivity with report()
 * and follows rows into section screens with next(). The server's store is written from its own
 * threads, so every read or edit here locks on the store object.
 */
package com.melnetro.qbeta

import android.app.Activity
import android.app.DatePickerDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melnetro.qbeta.Screens.pump
import com.melnetro.qbeta.Screens.waitUntil
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.fabric.FabricAddActivity
import com.melnetro.qbeta.fabric.FabricDefectActivity
import com.melnetro.qbeta.fabric.FabricDefectListActivity
import com.melnetro.qbeta.fabric.ViewRollsDefectsActivity
import com.melnetro.qbeta.fabric.ViewRollsPanelActivity
import com.melnetro.qbeta.ppm.AccessoriesActivity
import com.melnetro.qbeta.ppm.MinMeetingActivity
import com.melnetro.qbeta.ppm.ProductSafetyActivity
import com.melnetro.qbeta.precut.MeasurementsAddActivity
import com.melnetro.qbeta.precut.ViewMeasurementActivity
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StandInServer
import java.io.File
import java.net.URL

/** The audit report and the PP-meeting, greige and pre-cut sections. */
@RunWith(RobolectricTestRunner::class)
class ReportTest {
    /**
     * Created fresh for each test in start() and stopped in stop(), so no test sees another's
     * uploads.
     */
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * An audit already present in the store, used as a finished inspection.
     */
    private val done = "S1103"
    /**
     * This code and fabric are not in the store until start() copies them from the template audit.
     */
    private val ppm = "S7001"
    private val fabric = "S7002"

    @Before fun start() {
        Screens.resetUploads()
        server = StandInServer()
        server.start()
        // Must be set before the login click so the login request, and every later call, goes to
        // this server.
        Common.SERVER_PROD = server.baseUrl()
        // Locked because the server's threads read and write the same maps.
        synchronized(server.store()) {
            val template = server.store().audits["S1101"]!!
            // deepCopy keeps the template's object unchanged. The copy gets reportId 3, sections
            // 18, 19 and 21 and the PP Meeting stage.
            server.store().audits[ppm] = template.deepCopy().apply {
                addProperty("auditCode", ppm); addProperty("reportId", 3); addProperty("sections", "18,19,21")
                add("auditStage", JsonParser.parseString("""{"code":"PM","name":"PP Meeting"}"""))
            }
            // Keeps the template's report id and stage and changes only the code and the section
            // list (22 and 23).
            server.store().audits[fabric] = template.deepCopy().apply { addProperty("auditCode", fabric); addProperty("sections", "22,23") }
        }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText("ayesha")
        login.findViewById<EditText>(R.id.etPassword).setText("ayesha123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        val prefs = app.getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
        // Login runs in the background, so the test polls until the stored login data is no longer
        // empty.
        waitUntil(what = "login") { prefs.getString(Common.LOGIN_DATA, "") != "" }
        // Caches each audit's JSON as the app would have downloaded it, and writes the server
        // address into the audit's server.txt.
        for (code in listOf(done, ppm, fabric)) {
            Common.saveAuditData(app, code, synchronized(server.store()) { server.store().audits[code].toString() })
            Common.writeAuditFile(app, server.baseUrl(), code, "server.txt", true, false, false)
        }
        // Drains the activities started during login, so later nextStartedActivity checks see only
        // starts caused by the test.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    @After fun stop() = server.stop()

    /**
     * Builds the activity through setup() (create, start, resume), with AuditCode plus any extra
     * string pairs in its intent.
     */
    private fun <T : Activity> open(cls: Class<T>, code: String, vararg extras: Pair<String, String>): T {
        val intent = Intent(app, cls).putExtra("AuditCode", code)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Polls because a screen may start the next one only after background work. It asserts the
     * started class, then builds that class from the same intent so the caller's extras reach it.
     */
    private fun <T : Activity> next(from: Activity, expected: Class<T>): T {
        var started: Intent? = null
        waitUntil(what = "start of ${expected.simpleName}") { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        assertEquals(expected.name, started!!.component!!.className)
        return Robolectric.buildActivity(expected, started).setup().get()
    }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Text of the most recent toast in this test, or null if none was shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Posts an upload as the app's uploader does (form fields plus the login's User). */
    private fun post(script: String, vararg fields: Pair<String, String>) {
        // User 1 is the id sent for the logged-in user. The caller's fields are appended after it.
        val body = FormBody.Builder().add("User", "1")
        fields.forEach { body.add(it.first, it.second) }
        // Runs synchronously and closes the response. The status code is not checked, so a refused
        // post only shows up in later assertions.
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + script).post(body.build()).build()).execute().close()
    }

    /** Finalizes [code] as ChooseAuditActivity does, runs the uploader and waits for the server to hold [what]. */
    private fun upload(code: String, vararg what: String): Map<String, JsonObject> {
        // Writes the completed marker, then starts SyncService once with start id 1, which uploads
        // the audit's saved sections.
        Common.writeAuditFile(app, "completed", code, "completed.txt", true, false, false)
        Robolectric.buildService(SyncService::class.java, Intent(app, SyncService::class.java)).create().startCommand(0, 1)
        // Waits up to 30 s until every name in what is the prefix of some stored section key. For
        // example, with save-rolls-info and save-roll-defects, both must have arrived.
        waitUntil(30_000, what.joinToString()) { kept(code).keys.let { keys -> what.all { w -> keys.any { it.startsWith(w) } } } }
        return kept(code)
    }

    /**
     * Copies the map under the lock so callers can read a snapshot without holding it. An audit
     * with nothing stored gives an empty map.
     */
    private fun kept(code: String): Map<String, JsonObject> = synchronized(server.store()) { HashMap(server.store().sections[code] ?: mapOf()) }

    /** Opens the report of [code] and waits for the server's answer to be shown. */
    private fun report(code: String): OverAllStatsActivity {
        val report = open(OverAllStatsActivity::class.java, code)
        // The details layout becomes visible only once the server's answer has been applied, so it
        // serves as the signal that loading is done.
        waitUntil(what = "report") { report.findViewById<View>(R.id.llDetails).visibility == View.VISIBLE }
        return report
    }

    /** Clicks the report's section row [n]. */
    private fun row(report: Activity, n: Int): View {
        val rv = report.findViewById<RecyclerView>(R.id.rvDetails)
        // Under Robolectric a RecyclerView creates holders only after measure and layout. The
        // 4000-pixel height leaves room for every row; a row not laid out gives null and the !!
        // throws.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 4000)
        return rv.findViewHolderForAdapterPosition(n)!!.itemView
    }

    /** Picks option [n] of a drop-down list. */
    private fun pick(rv: RecyclerView, n: Int) {
        // Same layout step as row(), with a 1000-pixel height, which is enough for the short
        // drop-down lists used here.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        rv.findViewHolderForAdapterPosition(n)!!.itemView.performClick()
    }

    private fun seedInspection() {
        // One lot of 900 pieces with 80 samples, which the report shows as 1 lot and 80 samples
        // evaluated.
        post("quonda/save-product-quantity.php", "AuditCode" to done, "SampleSize" to "80", "Comments" to "",
            "Lots" to """[{"lotNo":"1","lotSize":"900","sampleSize":"80"}]""")
        // Four defects: two on sample 3 (natures 1 and 2), one on sample 5 (nature 0) and one on
        // sample 7 (nature 1). Per nature 0, 1 and 2 that gives 1, 2 and 1, and the DateTime
        // values differ on every post.
        for ((sample, nature, time) in listOf(Triple("3", "1", "a"), Triple("3", "2", "b"), Triple("5", "0", "c"), Triple("7", "1", "d"))) {
            post("quonda/save-defect.php", "AuditCode" to done, "SampleNo" to sample, "LotNo" to "1", "DefectType" to "2",
                "DefectCode" to "201", "DefectArea" to "1", "DefectNature" to nature, "DateTime" to time, "DefectId" to "")
        }
    }

    // ---- the report ----

    @Test fun theReportShowsTheResultAndDefectFiguresComputedFromTheStoredSections() {
        seedInspection()
        val report = report(done)
        // Result P is compared through getResultText, so the test follows whatever label that
        // method gives.
        assertEquals(Common.getResultText(report, "P"), text(report, R.id.tvResult))
        assertEquals("1", text(report, R.id.tvLots))
        assertEquals("80", text(report, R.id.tvSamplesEvaluated))
        // samples 3 and 7 have major or critical defects: 2 of 80 = 2.5 %
        assertEquals("2", text(report, R.id.tvDefectiveGarments))
        // Removes thousands separators, keeps only whole-number tokens and expects the per-nature
        // counts 1, 2 and 1 in that order.
        assertTrue(text(report, R.id.tvDefects).replace(",", "").split(" ").filter { it.toIntOrNull() != null } == listOf("1", "2", "1"))
        assertTrue(text(report, R.id.tvDefectsAllowed).contains("5"))
    }

    @Test fun anUnknownAuditsReportIsRefusedWithTheServersMessage() {
        // The audit is cached locally with the template's data so the screen can open, but the
        // server store has no S0000, so the server refuses it.
        Common.saveAuditData(app, "S0000", synchronized(server.store()) { server.store().audits["S1101"].toString() })
        val report = open(OverAllStatsActivity::class.java, "S0000")
        // The screen finishes itself after the refusal, and the server's message is what it shows
        // as a toast.
        waitUntil(what = "refusal") { report.isFinishing }
        assertEquals("Audit not found", toast())
    }

    @Test fun aPictureOpensFullScreen() {
        val url = synchronized(server.store()) {
            // Encodes a 40 by 30 blank bitmap as PNG. keepFile returns the stored name that is
            // appended to the files/ path.
            val bytes = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            server.baseUrl() + "files/" + server.store().keepFile("defect.png", bytes)
        }
        val picture = Robolectric.buildActivity(PictureActivity::class.java, Intent(app, PictureActivity::class.java).putExtra("Picture", url)).setup().get()
        val view = picture.findViewById<com.github.chrisbanes.photoview.PhotoView>(R.id.photoView)
        // The PhotoView gets a drawable only after the picture has been fetched and decoded.
        waitUntil(what = "picture") { view.drawable != null }
        assertTrue(!picture.isFinishing)
    }

    @Test fun theReportIsEmailedToTheChosenRecipientsAndRefusedWithoutAny() {
        val report = report(done)
        click(report, R.id.ivEmailAt)
        // The popup and its recipient list fill in asynchronously. The wait ends only when the
        // send button exists and all 5 recipients are listed.
        waitUntil(what = "recipients") { report.popup?.tvSend != null && report.emailAdapter?.itemCount == 5 }
        val send = report.popup!!.tvSend!!
        // With nothing checked or added, sending is refused locally.
        send.performClick()
        assertEquals(report.getString(R.string.pleaseSelectEmailRecipientsFirst), toast())
        val list = report.popup!!.contentView.findViewById<RecyclerView>(R.id.rvEmail)
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        // Ticks recipient row 1 and adds a typed address, so the mail goes to two addresses in
        // that order.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CheckBox>(R.id.cbCheck).isChecked = true
        report.popup!!.etAddEmail!!.setText("qa@buyer.example")
        report.popup!!.contentView.findViewById<View>(R.id.tvAddEmail).performClick()
        send.performClick()
        waitUntil(what = "sent") { toast() == report.getString(R.string.qaRptEmailed) }
        // single() also asserts that exactly one mail was sent.
        val mail = synchronized(server.store()) { server.store().outbox.single() }
        assertEquals(done, mail["auditCode"].asString)
        assertEquals(listOf("bilal@example.com", "qa@buyer.example"), mail["to"].asJsonArray.map { it.asString })
    }

    @Test fun thePdfIsDownloadedFromTheServersReportUrl() {
        val report = report(done)
        click(report, R.id.ivPDF)
        val dm = shadowOf(report.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(report.getString(R.string.pleaseWaitWhilePrepareYourFilesForDownload), toast())
        // The id DownloadManager assigns is not known, so ids 0 to 2 are scanned. firstNotNullOf
        // throws if none holds a request.
        val request = shadowOf((0L..2L).firstNotNullOf { dm.getRequest(it) })
        val url = "${server.baseUrl()}quonda/qa-report.php?User=1&AuditCode=$done"
        assertEquals(url, request.uri.toString())
        // ISO-8859-1 maps every byte to one character, so the binary file decodes without error
        // before its PDF header is checked.
        assertTrue(String(URL(url).openStream().use { it.readBytes() }, Charsets.ISO_8859_1).startsWith("%PDF"))
    }

    @Test fun theConformitySectionsOpenFromTheReportWithTheUploadedValuesReadOnly() {
        val code = "S1201"
        // This audit is already in the server store but was not cached in start(), so its data is
        // saved locally here.
        Common.saveAuditData(app, code, synchronized(server.store()) { server.store().audits[code].toString() })
        // Observations 2 is the option the product-conformity screen shows as its first
        // observation, checked below through the spinner's selected KeyValue.
        post("quonda/save-product-conformity.php", "AuditCode" to code, "Result" to "F", "Comments" to "Trims off", "Observations" to "2")
        post("quonda/save-weight-conformity.php", "AuditCode" to code, "Result" to "F", "Comments" to "Too heavy",
            "Details" to """[{"Type":"Piece","Style":"NW-100","Color":"Navy","Size":"M","Sample":"1","Weight":"212","Result":"F"}]""")
        post("quonda/save-ean-codes.php", "AuditCode" to code, "Result" to "P", "Comments" to "Codes match",
            "Details" to """[{"Style":"NW-100","Size":"M","Ean":"123","EanCodes":[{"Position":"Polybag","ExpEan":"123","ActualEan":"123","Result":"P"}]}]""")
        post("quonda/save-assortment-details.php", "AuditCode" to code, "Result" to "P", "Comments" to "", "Cartons" to "5",
            "Details" to """[{"CartonIndex":"1","CountryBlock":"DE","Defect":"Wrong mix","NoOfDefects":"2","Comments":"Sizes swapped"}]""")
        post("quonda/save-packaging-details.php", "AuditCode" to code, "TotalCartons" to "40", "SampleSize" to "3", "AuditResult" to "P",
            "Comments" to "", "Details" to """[{"Index":"1","CartonNo":"1","Result":"P"}]""")
        // Report rows 0 to 4 follow the order of the five posted sections: product conformity,
        // weight, EAN codes, assortment and packaging.
        val report = report(code)
        row(report, 0).performClick()
        val pc = next(report, ProductConformityViewActivity::class.java)
        assertEquals(listOf(pc.getString(R.string.failed), "Trims off"), listOf(text(pc, R.id.tvResult).trim(), text(pc, R.id.tvComments)))
        val observation = pc.findViewById<LinearLayout>(R.id.llData).getChildAt(0).findViewById<Spinner>(R.id.spnrConformity)
        assertEquals("Trims differ from approved sample", (observation.selectedItem as KeyValue).value)
        val shown = listOf(WeightConformityActivity::class.java to listOf("Too heavy"), EANCodeActivity::class.java to listOf("Codes match"),
            AssortmentActivity::class.java to listOf("5", "Wrong mix", "DE", "Sizes swapped"), SalesActivity::class.java to listOf("40", "3"))
        for ((i, screen) in shown.withIndex()) {
            row(report, i + 1).performClick()
            val view = next(report, screen.first)
            assertTrue(Screens.visibleTexts(view.window.decorView).containsAll(screen.second))
            // A screen with no save button counts as hidden, through the ?: default.
            assertEquals(View.GONE, view.findViewById<View>(R.id.btnSave)?.visibility ?: View.GONE)
        }
    }

    // ---- PP meeting, greige fabric, pre-cut ----

    @Test fun meetingMinutesAreKeptUploadedAndShownReadOnly() {
        val minutes = open(MinMeetingActivity::class.java, ppm)
        // The first save, with no point entered, is refused.
        click(minutes, R.id.btnSave)
        assertEquals("Please enter at least one Meeting Point to continue", toast())
        val row = minutes.findViewById<LinearLayout>(R.id.llPoints).getChildAt(0)
        row.findViewById<EditText>(R.id.etPoint).setText("Shade band approved by buyer")
        click(minutes, R.id.btnSave)
        // Saving writes min-meeting.txt locally. The upload then sends it as save-pp-meeting with
        // the point inside Observations.
        assertTrue(Common.readAuditFile(app, ppm, "min-meeting.txt").contains("Shade band approved by buyer"))
        val kept = upload(ppm, "save-pp-meeting")
        assertTrue(kept["save-pp-meeting"]!!["Observations"].asString.contains("Shade band approved by buyer"))
        val report = report(ppm)
        assertEquals(2, report.findViewById<RecyclerView>(R.id.rvDetails).adapter!!.itemCount)
        row(report, 0).performClick() // keeps the report for the section screens, as any row does
        // Opened directly with Report set to true, the flag that makes the screen read-only here:
        // the save button is hidden and the uploaded point is shown.
        val view = Robolectric.buildActivity(MinMeetingActivity::class.java,
            Intent(app, MinMeetingActivity::class.java).putExtra("AuditCode", ppm).putExtra("Report", true)).setup().get()
        assertEquals(View.GONE, view.findViewById<View>(R.id.btnSave).visibility)
        val point = view.findViewById<LinearLayout>(R.id.llPoints).getChildAt(0).findViewById<EditText>(R.id.etPoint)
        assertEquals("Shade band approved by buyer", point.text.toString())
    }

    @Test fun accessoriesDetailsAndChecklistAreKeptUploadedAndShownReadOnlyFromTheReport() {
        val acc = open(AccessoriesActivity::class.java, ppm)
        click(acc, R.id.btnSave)
        assertEquals("Select Documents Date first", toast())
        // Each date card opens a DatePickerDialog. Its month argument is zero-based, so it is one
        // less than the month in the stored string checked below.
        for (id in listOf(R.id.cvDocDate, R.id.cvSpecsDate, R.id.cvReviewDate, R.id.cvPPDate)) {
            click(acc, id)
            (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2026, 11, 1); onClick(this, DialogInterface.BUTTON_POSITIVE) }
        }
        for (id in listOf(R.id.etGSM, R.id.etGSMActual, R.id.etWashType, R.id.etFabricType, R.id.etPlacementM, R.id.etPlacementL, R.id.etPlacementC,
            R.id.etPlacementP, R.id.etPlacementI, R.id.etPlacementE, R.id.etPlacementH, R.id.etPlacementU, R.id.etSewingNeedle, R.id.etTrialInSizes)) type(acc, id, "160")
        for (id in listOf(R.id.btnYesWash, R.id.btnYes, R.id.btnYesThreadType, R.id.btnYesThreadColor, R.id.btnYesEmbCard, R.id.btnYesTrim, R.id.btnYesFabric)) click(acc, id)
        // Option 0 of each drop-down is stored as As per required, the value checked in
        // MainLabelImNo.
        for (id in listOf(R.id.rvStatusMain, R.id.rvLeather, R.id.rvCNC, R.id.rvP, R.id.rvI, R.id.rvE, R.id.rvH, R.id.rvUPC, R.id.rvTrialEmb)) pick(acc.findViewById(id), 0)
        val color = acc.findViewById<LinearLayout>(R.id.llColors).getChildAt(0)
        color.findViewById<EditText>(R.id.etBodyColor).setText("Navy")
        // These buttons belong to the first colour row. btnYesP and btnNoO show up again as
        // activated in the read-only view.
        for (id in listOf(R.id.btnYesP, R.id.btnYesR, R.id.btnYesT, R.id.btnYesD, R.id.btnYesZ, R.id.btnYesE, R.id.btnNoO)) color.findViewById<View>(id).performClick()
        click(acc, R.id.btnSave)
        waitUntil(what = "saved") { toast() == acc.getString(R.string.dataSavedSuccessfully) }
        val kept = upload(ppm, "save-pp-meeting-checklist")["save-pp-meeting-checklist"]!!
        assertEquals("2026-12-01", kept["DocumentDate"].asString)
        assertEquals("As per required", kept["MainLabelImNo"].asString)
        // Checklist arrives as a JSON string inside the form, so it is parsed again before reading
        // the first colour row.
        assertEquals("Navy", JsonParser.parseString(kept["Checklist"].asString).asJsonArray[0].asJsonObject["BodyColor"].asString)
        val report = report(ppm)
        row(report, 1).performClick()
        val view = next(report, AccessoriesActivity::class.java)
        assertEquals(View.GONE, view.findViewById<View>(R.id.btnSave).visibility)
        assertEquals(listOf("2026-12-01", "As per required", "160"), listOf(text(view, R.id.tvDocDate), text(view, R.id.tvStatusMain), text(view, R.id.etGSM)))
        val shownColor = view.findViewById<LinearLayout>(R.id.llColors).getChildAt(0)
        assertEquals("Navy", shownColor.findViewById<EditText>(R.id.etBodyColor).text.toString())
        // In the read-only screen, isActivated is what marks a chosen Yes or No button.
        assertEquals(listOf(true, true), listOf(R.id.btnYesP, R.id.btnNoO).map { shownColor.findViewById<View>(it).isActivated })
    }

    @Test fun productSafetyAnswersAreKeptUploadedAndShownReadOnlyFromTheReport() {
        val safety = open(ProductSafetyActivity::class.java, ppm)
        val tests = safety.findViewById<LinearLayout>(R.id.llParent1)
        val garments = safety.findViewById<LinearLayout>(R.id.llParent2)
        // The question rows are added asynchronously, and the wait is for all 9 garment rows.
        waitUntil(what = "questions") { garments.childCount == 9 }
        click(safety, R.id.btnSave)
        assertEquals("Please Select Flammability Test first", toast())
        // Rows of both parents are paired in order with the models of both lists. The pairs run in
        // matching order, and zip stops at the shorter side.
        val rows = (0 until tests.childCount).map { tests.getChildAt(it) } + (0 until garments.childCount).map { garments.getChildAt(it) }
        // cellType decides how each answer is given: DD picks the first option, TF takes text, CC
        // takes No plus a comment, and anything else is answered Yes.
        for ((row, m) in rows.zip(safety.alUpdatedFilterChecklist + safety.alGarmentCheckList)) when (m.cellType) {
            "DD" -> { row.findViewById<View>(R.id.cvDropdownI).performClick(); pick(row.findViewById(R.id.rvDropdownI), 0) }
            "TF" -> row.findViewById<EditText>(R.id.etTF).setText("Sample room head")
            "CC" -> { row.findViewById<View>(R.id.btnNoCC).performClick(); row.findViewById<EditText>(R.id.etCC).setText("none") }
            else -> row.findViewById<View>(R.id.btnYesCB).performClick()
        }
        click(safety, R.id.btnSave)
        waitUntil(what = "saved") { toast() == safety.getString(R.string.dataSavedSuccessfully) }
        val kept = upload(ppm, "save-pp-meeting-safety")["save-pp-meeting-safety"]!!
        assertEquals(listOf("Pass", "Approved", "Required", "Sample room head", "No", "none"),
            listOf("Flammability", "NeckStretch", "Md", "SpecVerifier", "WorkAidForStyle", "WorkAidForStyleComments").map { kept[it].asString })
        // Deleting the local answers means the read-only screen opened below cannot show them from
        // product-safety.txt.
        File(Common.getAuditDir(app, ppm, false), "product-safety.txt").delete()
        val report = report(ppm)
        row(report, 0).performClick()
        val view = next(report, ProductSafetyActivity::class.java)
        val shown = view.findViewById<LinearLayout>(R.id.llParent2)
        waitUntil(what = "answers") { shown.childCount == 9 }
        assertEquals(View.GONE, view.findViewById<View>(R.id.btnSave).visibility)
        // The first test row's drop-down shows the picked answer and is disabled.
        val first = view.findViewById<LinearLayout>(R.id.llParent1).getChildAt(0)
        assertEquals("Pass", first.findViewById<TextView>(R.id.tvDropdownI).text.toString())
        assertTrue(!first.findViewById<View>(R.id.cvDropdownI).isEnabled)
        // Garment rows 3 and 8 are the text-field and comment rows whose answers were sent as
        // SpecVerifier and WorkAidForStyleComments.
        assertEquals("Sample room head", shown.getChildAt(3).findViewById<EditText>(R.id.etTF).text.toString())
        assertEquals("none", shown.getChildAt(8).findViewById<EditText>(R.id.etCC).text.toString())
    }

    @Test fun aRollWithItsDefectsIsKeptUploadedAndShownInTheReport() {
        val roll = open(FabricAddActivity::class.java, fabric)
        type(roll, R.id.etRoll, "R-17"); type(roll, R.id.etReference, "REF-9"); type(roll, R.id.etActual, "98"); type(roll, R.id.etGiven, "100")
        click(roll, R.id.btnDefect)
        val defects = next(roll, FabricDefectListActivity::class.java)
        click(defects, R.id.btnAddDefect)
        val defect = next(defects, FabricDefectActivity::class.java)
        click(defect, R.id.btnSave)
        assertEquals(defect.getString(R.string.selectDefectTypeFirst), toast())
        click(defect, R.id.cvDefectType)
        // The type and code pickers are started for a result. receiveResult hands back the Key and
        // Value pair the picker would return.
        var pick = shadowOf(defect).nextStartedActivityForResult
        shadowOf(defect).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("Key", "1").putExtra("Value", "Fabric"))
        click(defect, R.id.cvDefectCode)
        pick = shadowOf(defect).nextStartedActivityForResult
        shadowOf(defect).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("Key", "101").putExtra("Value", "FA01 - Hole"))
        type(defect, R.id.etPanel, "2"); type(defect, R.id.etGrade, "3"); type(defect, R.id.etDefects, "4")
        click(defect, R.id.btnSave)
        assertEquals(defect.getString(R.string.defectSaved), toast())
        // Both the roll and its defect must reach the server before the report is opened.
        upload(fabric, "save-rolls-info", "save-roll-defects")
        val report = report(fabric)
        // Row 1 of the fabric report leads to the roll panel, and its edit button opens the
        // defects saved for that roll.
        row(report, 1).performClick()
        val panel = next(report, ViewRollsPanelActivity::class.java)
        assertTrue(Screens.visibleTexts(panel.window.decorView).containsAll(listOf("R-17", "REF-9", "100", "98")))
        panel.findViewById<View>(R.id.btnEdit).performClick()
        val shown = next(panel, ViewRollsDefectsActivity::class.java)
        assertTrue(Screens.visibleTexts(shown.window.decorView).containsAll(listOf("2", "Fabric", "FA01 - Hole", "3", "4")))
    }

    @Test fun preCutMeasurementsAreKeptUploadedAndShownInTheReport() {
        val add = open(MeasurementsAddActivity::class.java, fabric)
        type(add, R.id.etLotNo, "4"); type(add, R.id.etRollNo, "12"); type(add, R.id.etWidth, "60")
        type(add, R.id.etTicketYards, "110"); type(add, R.id.etActualYards, "108"); type(add, R.id.etHoles, "2")
        click(add, R.id.btnSave)
        // With all fields filled but no pass or fail chosen, the save is refused.
        assertEquals(add.getString(R.string.pResultFirst), toast())
        click(add, R.id.btnFailed)
        click(add, R.id.btnSave)
        assertEquals(add.getString(R.string.dataSavedSuccessfully), toast())
        val kept = upload(fabric, "save-fabric-measurements")
        // The stored entries are searched by their Endpoint field, and single() asserts that
        // exactly one measurement entry arrived.
        assertEquals("108", kept.values.single { it["Endpoint"]?.asString == "save-fabric-measurements" }["ActualYards"].asString)
        val report = report(fabric)
        row(report, 0).performClick()
        val view = next(report, ViewMeasurementActivity::class.java)
        // The first data row shows the uploaded actual yards and holes.
        val row = view.findViewById<LinearLayout>(R.id.llData).getChildAt(0)
        assertEquals("108", row.findViewById<EditText>(R.id.etActualYards).text.toString())
        assertEquals("2", row.findViewById<EditText>(R.id.etHoles).text.toString())
    }

    @Test fun aRequiredFieldLeftEmptyIsRefusedWithTheCodesMessage() {
        val add = open(MeasurementsAddActivity::class.java, fabric)
        // With every field empty, the first message names the lot number.
        click(add, R.id.btnSave)
        assertEquals(add.getString(R.string.pEnterLotNo), toast())
        val roll = open(FabricAddActivity::class.java, fabric)
        type(roll, R.id.etRoll, "R-1")
        click(roll, R.id.btnSave)
        assertEquals(roll.getString(R.string.pEnterReference), toast())
        // Neither refused save wrote a file with the greige or fabric prefix. listOfFiles must
        // return a list here, or the !! throws.
        assertEquals(0, Common.listOfFiles(app, fabric, "griege-fab-")!!.size + Common.listOfFiles(app, fabric, "fabric-")!!.size)
    }
}
