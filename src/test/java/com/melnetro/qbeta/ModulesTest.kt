package com.melnetro.qbeta

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.Screens.pump
import com.melnetro.qbeta.Screens.waitUntil
import com.melnetro.qbeta.protoware.pChooseAuditActivity
import com.melnetro.qbeta.protoware.pCommentsActivity
import com.melnetro.qbeta.protoware.pQaReportDetails
import com.melnetro.qbeta.protoware.pStartAuditActivity
import com.melnetro.qbeta.vman.vActionPlanActivity
import com.melnetro.qbeta.vman.vAttendenceActivity
import com.melnetro.qbeta.vman.vAuditMapActivity
import com.melnetro.qbeta.vman.vCertificationsActivity
import com.melnetro.qbeta.vman.vChooseActivity
import com.melnetro.qbeta.vman.vGeneralDetailsActivity
import com.melnetro.qbeta.vman.vObservationActivity
import com.melnetro.qbeta.vman.vOverallStatsActivity
import com.melnetro.qbeta.vman.vPointsActivity
import com.melnetro.qbeta.vman.vScheduleActivity
import com.melnetro.qbeta.vman.vSupplyChainActivity
import com.melnetro.qbeta.vman.vViewRptActionPlanActivity
import com.melnetro.qbeta.vman.vViewRptAttendanceActivity
import com.melnetro.qbeta.vman.vViewRptMapActivity
import com.melnetro.qbeta.vman.vViewRptObservationActivity
import com.melnetro.qbeta.vman.vViewRptPointActivity
import com.melnetro.qbeta.vman.vViewRptSupplyChainActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StandInServer
import java.io.File
import java.time.LocalDate

/** Vman and Protoware audits: schedule, perform and report, from the module's home screen. */
@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Order matters: uploads are reset and the server is wired into Common before any screen
     * exists. No login happens here; each test logs in through home.
     */
    @Before fun start() {
        Screens.resetUploads()
        server = StandInServer()
        server.start()
        Common.SERVER_PROD = server.baseUrl()
        // A GPS fix for the finalize step: permissions granted and a last known location.
        Screens.gpsFix(24.8607, 67.0011)
    }

    @After fun stop() = server.stop()

    /**
     * Takes whatever activity was started next, whatever its class. An older start still left in
     * the queue would be returned here, and nextController's assert would then report the
     * mismatch.
     */
    private fun started(from: Activity): Intent {
        var started: Intent? = null
        waitUntil(what = "a started screen") { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    private fun <T : Activity> next(from: Activity, expected: Class<T>): T = nextController(from, expected).get()

    private fun <T : Activity> nextController(from: Activity, expected: Class<T>): ActivityController<T> {
        val started = started(from)
        // The class is checked before the activity is built, so landing on the wrong screen fails
        // with both class names shown.
        assertEquals(expected.name, started.component!!.className)
        return Robolectric.buildActivity(expected, started).setup()
    }

    private fun layout(rv: RecyclerView) {
        // measure(0, 0) uses an UNSPECIFIED spec. The 1000 × 4000 px layout gives the RecyclerView
        // room to create holders for every row that a test taps.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 4000)
    }

    /** Logs ayesha in and picks the module at [section] of the chooser (1 Protoware, 3 Vman); returns the home intent. */
    private fun home(section: Int): Intent {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText("ayesha")
        login.findViewById<EditText>(R.id.etPassword).setText("ayesha123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        val chooser = next(login, LoginSelectionActivity::class.java)
        val sections = chooser.findViewById<RecyclerView>(R.id.rvSections)
        // Laid out before the lookup, since findViewHolderForAdapterPosition only finds rows that
        // have been laid out.
        layout(sections)
        sections.findViewHolderForAdapterPosition(section)!!.itemView.performClick()
        // Returns the intent that the chooser started rather than an activity. This lets a test
        // build MainActivity from it more than once, for both the today and past lists.
        return started(chooser)
    }

    /** Today's list of the home screen at [intent]; taps the row button [button] of audit [code]. */
    private fun startFromToday(intent: Intent, code: String, button: Int): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.rvTodaysAudits)
        waitUntil(what = "today's list") { list.adapter != null && list.adapter!!.itemCount > 0 }
        // An exact 1000 × 20000 spec, so every row of today's list is bound and has a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 20000)
        val adapter = list.adapter as TodaysAuditsFragment.TodayAudits
        // first() fails if code is not on today's list.
        val row = (0 until adapter.itemCount).first { adapter.data[it].auditCode == code }
        // Binding the row fetches the audit's data when it is not cached yet (the button reads UPDATE till then).
        waitUntil(what = "audit data cached") { Common.getAuditDataSch(app, code) != "" }
        // Now that the data is cached, notifyItemChanged and a fresh layout rebind the row, so the
        // button is tapped in its bound state.
        adapter.notifyItemChanged(row)
        list.layout(0, 0, 1000, 20000)
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(button).performClick()
        return main
    }

    private fun sync() {
        // Runs one sync pass straight on a directly built service, without going through the
        // started-service queue.
        Robolectric.buildService(SyncService::class.java, Intent(app, SyncService::class.java)).create().startCommand(0, 1)
    }

    /** Answers the camera intent [a] started with a picture written where it asked. */
    private fun takePicture(a: Activity, file: File = field(a, "photoFile") as File) {
        // The camera request has to be the next activity that was started for a result.
        val intent = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        // Writes a 40 × 30 bitmap as a quality-90 JPEG to the file the activity asked for. It then
        // delivers RESULT_OK with no data, so the activity finds the picture at that path.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null)
    }

    /**
     * getDeclaredField only searches the object's own class, so a field inherited from a
     * superclass is not found.
     */
    private fun field(a: Any, name: String): Any? = a.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(a)

    /** The file the last download request of [a] asks for, fetched from the server. */
    private fun downloaded(a: Activity): ByteArray {
        val dm = a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Collects requests by id from 0 up to and including the request count, dropping ids with
        // no request; the last one found is the newest. last() fails if the screen made no
        // download request.
        val request = (0L..shadowOf(dm).requestCount.toLong()).mapNotNull { shadowOf(dm).getRequest(it) }.last()
        val uri = shadowOf(request).uri
        return java.net.URL(uri.toString()).openStream().use { it.readBytes() }
    }

    /**
     * Copies the audit's entries while holding the store's lock, so later server writes cannot
     * change the map under the test. An unknown code gives an empty map.
     */
    private fun kept(code: String) = synchronized(server.store()) { HashMap(server.store().sections[code] ?: mapOf()) }

    /** The module's schedule screen, opened as Common.dialogSchedule opens it from the home screen. */
    private fun <T : Activity> scheduleScreen(cls: Class<T>): T {
        Common.auditCode = ""
        // Built straight from a plain intent with no extras.
        return Robolectric.buildActivity(cls, Intent(app, cls)).setup().get()
    }

    private fun select(activity: Activity, id: Int, text: String) {
        val spinner = activity.findViewById<Spinner>(id)
        // Spinner entries arrive asynchronously. The test waits until the exact label is there,
        // selects it, and then pumps so that spinners depending on it can load.
        waitUntil(what = "'$text' in spinner") { (0 until spinner.adapter.count).any { spinner.adapter.getItem(it).toString() == text } }
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == text })
        pump(200)
    }

    /** Ticks only the given section boxes of the Vman schedule form. */
    private fun sections(schedule: Activity, vararg checked: Int) {
        // Every box is set, not only the ticked ones, so boxes that start checked are cleared when
        // not listed.
        for (id in intArrayOf(R.id.cbGeneralDetails, R.id.cbAttendance, R.id.cbObservations, R.id.cbCertifications, R.id.cbSupplyChain)) {
            schedule.findViewById<CheckBox>(id).isChecked = id in checked
        }
    }

    /** Schedules a Vman audit for today on the schedule screen with the given section boxes ticked; returns its code. */
    private fun scheduleInApp(vararg checked: Int): String {
        val schedule = scheduleScreen(vScheduleActivity::class.java)
        select(schedule, R.id.spCategory, "Social")
        select(schedule, R.id.spType, "Initial")
        select(schedule, R.id.spBrand, "Northwind")
        select(schedule, R.id.spVendor, "Karachi Apparel")
        select(schedule, R.id.spUnit, "Main Unit")
        // The chosen category, type, brand, vendor and unit lead to a bank of 3 points.
        waitUntil(what = "points of the bank") { schedule.findViewById<TextView>(R.id.tvPoints).text == "3" }
        sections(schedule, *checked)
        schedule.findViewById<View>(R.id.btnSchedule).performClick()
        // A successful schedule returns to the home screen.
        assertEquals(MainActivity::class.java.name, started(schedule).component!!.className)
        // The new code is read from the last audit in the store, which assumes the store keeps
        // audits in insertion order.
        return server.store().audits.values.last().get("auditCode").asString
    }

    @Test fun vmanSchedulingCreatesTheAuditAndARescheduleKeepsItsPoints() {
        val home = home(3)
        assertTrue(Common.isVman)
        // Only the observations box is ticked, which the stored sections value then reflects.
        val code = scheduleInApp(R.id.cbObservations)
        val audit = server.store().audits[code]!!
        assertTrue(code.startsWith("C"))
        // The audit date is today, in ISO form.
        assertEquals(LocalDate.now().toString(), audit.getAsJsonObject("auditDate").get("date").asString)
        assertEquals("Observations", audit.get("sections").asString)
        assertEquals("Karachi Apparel", audit.getAsJsonObject("vendor").get("name").asString)

        // An audit with only some of the bank's points: "Edit" shows them, and lists the vendor's earlier audit once.
        audit.getAsJsonObject("schedule").addProperty("Points", "111")
        val earlier = scheduleInApp(R.id.cbObservations)
        // Marked completed so that this second audit counts as the vendor's earlier audit.
        server.store().audits[earlier]!!.addProperty("completed", "Y")
        val edit = next(startFromToday(home, code, R.id.btnEditv), vScheduleActivity::class.java)
        val points = edit.findViewById<TextView>(R.id.tvPoints)
        waitUntil(what = "the audit's points") { points.text == "1" }
        // After a further 500 ms of pumping the count must still be 1, so a late load of the whole
        // bank must not overwrite it.
        pump(500)
        assertEquals("1", points.text)
        val previous = edit.findViewById<Spinner>(R.id.spPreviousAudit).adapter
        // The previous-audit spinner holds a blank first entry and the completed audit exactly
        // once, compared by key.
        assertEquals(listOf("", earlier), (0 until previous.count).map { (previous.getItem(it) as KeyValue).key })
        // Another category asks for its own bank's points.
        select(edit, R.id.spCategory, "Technical")
        waitUntil(what = "the Technical bank's points") { points.text == "2" }
        edit.findViewById<View>(R.id.btnSchedule).performClick()
        assertEquals(MainActivity::class.java.name, started(edit).component!!.className)
        // The Technical bank's points 211 and 212 replace 111, and totalScore follows the number
        // of points, 2.
        assertEquals("211,212", audit.getAsJsonObject("schedule").get("Points").asString)
        assertEquals("2", audit.get("totalScore").asString)
    }

    @Test fun vmanScheduleRefusesAMissingFieldWithTheCodesMessage() {
        home(3)
        val schedule = scheduleScreen(vScheduleActivity::class.java)
        val before = server.store().audits.size
        schedule.findViewById<View>(R.id.btnSchedule).performClick()
        // With nothing selected, the category check is what refuses first.
        assertEquals(schedule.getString(R.string.selectCategoryFirst), ShadowToast.getTextOfLatestToast())
        select(schedule, R.id.spCategory, "Social")
        select(schedule, R.id.spType, "Initial")
        select(schedule, R.id.spBrand, "Northwind")
        select(schedule, R.id.spVendor, "Lahore Knits")
        select(schedule, R.id.spUnit, "Unit A")
        waitUntil(what = "points") { schedule.findViewById<TextView>(R.id.tvPoints).text == "3" }
        // With no boxes listed, every section box is cleared.
        sections(schedule)
        schedule.findViewById<View>(R.id.btnSchedule).performClick()
        assertEquals(schedule.getString(R.string.selectSectionsFirst), ShadowToast.getTextOfLatestToast())
        pump(200)
        // Neither refused attempt created an audit on the server.
        assertEquals(before, server.store().audits.size)
    }

    @Test fun vmanPointIsSavedFinalizedWithGpsUploadedAndScored() {
        val code = "C3101"
        val chooser = chooseSections(code, "Observations")
        // Remarks are typed with surrounding spaces and arrive trimmed.
        val dir = answerFirstPoint(chooser.get(), code, R.id.btnPassed, "  Exits clear ")
        val up = finalizeAndUpload(chooser, code)
        assertTrue(File(dir, "completed.txt").exists())
        assertEquals("Exits clear", up["save-audit-observation:111"]!!.get("Remarks").asString)
        assertEquals("24.8607", up["mark-audit-completed"]!!.get("Latitude").asString)
        val audit = server.store().audits[code]!!
        // Passing one of the three points gives a score of 1 of 3 and the result F.
        assertEquals("1", audit.get("scoreObtained").asString)
        assertEquals("3", audit.get("totalScore").asString)
        assertEquals("F", audit.get("auditResult").asString)
    }

    /** Starts Vman audit [code] with only [sections] from today's list of [home]; returns its section chooser. */
    private fun chooseSections(code: String, sections: String, home: Intent = home(3)): ActivityController<vChooseActivity> {
        // Overwrites the audit's sections on the server before the app fetches the audit, so the
        // chooser offers only those tiles. By default home(3) logs in again.
        server.store().audits[code]!!.addProperty("sections", sections)
        return nextController(startFromToday(home, code, R.id.btnStartv), vChooseActivity::class.java)
    }

    private fun tile(choose: vChooseActivity, position: Int): View {
        val tiles = choose.findViewById<RecyclerView>(R.id.rvGridLayout)
        // The grid is laid out first so the tile's view holder exists.
        layout(tiles)
        return tiles.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Answers the first point of the first observation category of [code] with [answer] and [remarks]; returns the audit folder. */
    private fun answerFirstPoint(choose: vChooseActivity, code: String, answer: Int, remarks: String): File {
        tile(choose, 0).performClick()
        val observation = next(choose, vObservationActivity::class.java)
        val categories = observation.findViewById<ListView>(R.id.lvCategories)
        // The test waits until both observation categories are loaded, then taps the first one.
        waitUntil(what = "categories") { categories.adapter.count == 2 }
        categories.performItemClick(null, 0, 0)
        val points = next(observation, vPointsActivity::class.java)
        pump(200)
        points.findViewById<View>(answer).performClick()
        points.findViewById<EditText>(R.id.etRemarks).setText(remarks)
        points.findViewById<View>(R.id.btnSave).performClick()
        val dir = File(Common.getAuditDir(app, code, true))
        // The answer is saved as point-111.txt in the audit folder, the same id that its upload
        // key save-audit-observation:111 carries.
        waitUntil(what = "point-111.txt") { File(dir, "point-111.txt").exists() }
        return dir
    }

    /** Back on the chooser (it re-reads the section files), finalizes the audit and runs the upload. */
    private fun finalizeAndUpload(chooser: ActivityController<vChooseActivity>, code: String): Map<String, com.google.gson.JsonObject> {
        // pause and resume run before Finalize, so the chooser has re-read the section files that
        // the other screens wrote.
        val choose = chooser.pause().resume().get()
        pump(300)
        choose.findViewById<View>(R.id.btnFinalize).performClick()
        // Confirms the finalise dialog with its Yes button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick()
        // Finalising returns to the home screen; that start is polled for and taken off the queue.
        waitUntil(what = "home after finalize") { shadowOf(choose).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        sync()
        // Allows up to 30 s for the upload to mark the audit completed on the server, then returns
        // everything that was kept.
        waitUntil(30_000, "completion on the server") { server.store().audits[code]!!.get("completed").asString == "Y" }
        return kept(code)
    }

    /** Opens the report of completed Vman audit [code] from the past list of [home]. */
    private fun reportFromPastList(home: Intent, code: String): vOverallStatsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        // Page 1 of the home pager is the past list.
        main.viewPager!!.currentItem = 1
        val list = main.findViewById<RecyclerView>(R.id.rvPastAudits)
        // The adapter is read on every call, because it may be set or replaced when the list
        // loads. Until then there are no rows.
        val rows = { (list.adapter as PastAuditsFragment.PastAudits?)?.data?.map { it.auditCode } ?: listOf() }
        waitUntil(what = "$code in the past list") { code in rows() }
        layout(list)
        // A code's index in the adapter's data is its adapter position.
        list.findViewHolderForAdapterPosition(rows().indexOf(code))!!.itemView.findViewById<View>(R.id.btnStartv).performClick()
        val report = next(main, vOverallStatsActivity::class.java)
        waitUntil(what = "report") { report.findViewById<View>(R.id.rlRoot).visibility == View.VISIBLE }
        return report
    }

    /** Taps the report's row titled [title]; returns the screen it opens. */
    private fun <T : Activity> reportRow(report: vOverallStatsActivity, title: Int, cls: Class<T>): T {
        val rows = report.findViewById<RecyclerView>(R.id.rvDetails)
        layout(rows)
        // Every row needs a holder so titles can be compared, hence the layout first; !! fails if
        // a row was not laid out.
        val holders = (0 until rows.adapter!!.itemCount).map { rows.findViewHolderForAdapterPosition(it)!!.itemView }
        holders.first { it.findViewById<TextView>(R.id.tvTitle).text == report.getString(title) }.performClick()
        return next(report, cls)
    }

    @Test fun vmanEachSectionsEntriesAreKeptAndUploaded() {
        val home = home(3)
        val code = scheduleInApp(R.id.cbGeneralDetails, R.id.cbAttendance, R.id.cbCertifications, R.id.cbSupplyChain)
        val chooser = chooseSections(code, "GeneralDetails,Attendance,Certifications,SupplyChain", home)
        val choose = chooser.get()

        tile(choose, 0).performClick()
        val details = next(choose, vGeneralDetailsActivity::class.java)
        // The product range is already filled in from the stored audit before any input.
        assertEquals("Knitted tops", details.findViewById<EditText>(R.id.etProductRange).text.toString())
        details.findViewById<EditText>(R.id.etTotalStitchingMachines).setText("150")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        details.findViewById<View>(R.id.btnTakePhoto).performClick()
        // This screen's camera target is fAppDir combined with the name in sPicture, rather than
        // photoFile.
        takePicture(details, File(field(details, "fAppDir") as File, field(details, "sPicture") as String))
        val dir = File(Common.getAuditDir(app, code, true))
        // details-pics.txt records the taken picture in the audit folder.
        waitUntil(what = "details-pics.txt") { File(dir, "details-pics.txt").exists() }
        details.findViewById<View>(R.id.btnSave).performClick()
        waitUntil(what = "details saved") { details.isFinishing }

        tile(choose, 1).performClick()
        val attendance = next(choose, vAttendenceActivity::class.java)
        val pager = attendance.findViewById<ViewPager>(R.id.vpTabs)
        waitUntil(what = "meeting tabs") { pager.adapter != null }
        // The pager needs a size before it creates its fragments. The opening meeting is the
        // fragment whose Position argument is 0.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 1000, 2000)
        val opening = attendance.supportFragmentManager.fragments.first { it.requireArguments().getInt("Position") == 0 }.requireView()
        opening.findViewById<EditText>(R.id.etName).setText("Imran Ali")
        opening.findViewById<EditText>(R.id.etPosition).setText("HR Manager")
        opening.findViewById<View>(R.id.btnSaveMeeting).performClick()
        // Saving the meeting finishes the screen straight away, with no wait needed.
        assertTrue(attendance.isFinishing)

        tile(choose, 2).performClick()
        val certifications = next(choose, vCertificationsActivity::class.java)
        val name = certifications.findViewById<TextView>(R.id.tvCategory)
        waitUntil(what = "first certification") { name.text == "ISO 9001" }
        // The first certification is answered yes with remarks and the second is skipped. Only
        // certification 1 is uploaded, as checked below.
        certifications.findViewById<View>(R.id.btnYes).performClick()
        certifications.findViewById<EditText>(R.id.etRemarks).setText("Valid till 2027")
        certifications.findViewById<View>(R.id.btnSave).performClick()
        waitUntil(what = "second certification") { name.text == "OEKO-TEX" }
        certifications.findViewById<View>(R.id.btnSkip).performClick()
        waitUntil(what = "certifications done") { certifications.isFinishing }

        tile(choose, 3).performClick()
        val chain = next(choose, vSupplyChainActivity::class.java)
        pump(200)
        // No subcontractors, which goes up as SubContractors N. Then yes for companies, with one
        // company entered in the fifth row.
        chain.findViewById<View>(R.id.btnNo).performClick()
        chain.findViewById<View>(R.id.btnYes1).performClick()
        // Selection 1 is the first option after position 0; the report later shows it as tier 2
        // and trader.
        chain.findViewById<Spinner>(R.id.spnrTier5).setSelection(1)
        chain.findViewById<Spinner>(R.id.spnrCompanyType5).setSelection(1)
        chain.findViewById<EditText>(R.id.etName5).setText("Lahore Traders")
        chain.findViewById<EditText>(R.id.etNoOfFields).setText("3")
        chain.findViewById<View>(R.id.btnAdd).performClick()
        // Add creates building rows in llBuildings, and only the first one is filled in.
        val building = chain.findViewById<android.view.ViewGroup>(R.id.llBuildings).getChildAt(0)
        building.findViewById<EditText>(R.id.etPurpose).setText("Stitching")
        building.findViewById<EditText>(R.id.etFloors).setText("2")
        building.findViewById<Spinner>(R.id.spnrFireCertificate).setSelection(1)
        building.findViewById<Spinner>(R.id.spnrBuildingApproval).setSelection(1)
        chain.findViewById<View>(R.id.btnSave).performClick()
        waitUntil(what = "supply chain saved") { chain.isFinishing }

        val up = finalizeAndUpload(chooser, code)
        assertEquals("150", up["save-audit-details"]!!.get("StitchingMachines").asString)
        assertEquals("Knitted tops", up["save-audit-details"]!!.get("ProductRange").asString)
        // The picture goes up as its own save-audit-file:GD: entry. If it is missing, the failure
        // message lists the keys that were kept.
        assertTrue(up.keys.toString(), up.keys.any { it.startsWith("save-audit-file:GD:") })
        assertTrue(up["save-audit-attendance"]!!.get("OpeningMeeting").asString.contains("Imran Ali"))
        assertEquals("Y", up["save-audit-certification:1"]!!.get("Certified").asString)
        assertEquals("Valid till 2027", up["save-audit-certification:1"]!!.get("Comments").asString)
        // The skipped certification leaves no entry at all.
        assertFalse(up.containsKey("save-audit-certification:2"))
        val sc = up["save-audit-supply-chain"]!!
        assertEquals("N", sc.get("SubContractors").asString)
        assertTrue(sc.get("CompaniesDetail").asString.contains("Lahore Traders"))
        assertTrue(sc.get("Buildings").asString.contains("Stitching"))

        // The report, opened from the past list, shows the opening meeting (no closing one) and the entered company.
        val report = reportFromPastList(home, code)
        val meetings = reportRow(report, R.string.attendance, vViewRptAttendanceActivity::class.java)
        val attendee = meetings.findViewById<android.view.ViewGroup>(R.id.llAttendants).getChildAt(0)
        assertEquals("Imran Ali", attendee.findViewById<EditText>(R.id.etName).text.toString())
        // No closing meeting was entered, so its attendee list is empty.
        assertEquals(0, meetings.findViewById<android.view.ViewGroup>(R.id.llAttendants1).childCount)
        val supply = reportRow(report, R.string.supplyChain, vViewRptSupplyChainActivity::class.java)
        assertEquals(app.getString(R.string.tier2), supply.findViewById<Spinner>(R.id.spnrTier5).selectedItem.toString())
        assertEquals(app.getString(R.string.trader), supply.findViewById<Spinner>(R.id.spnrCompanyType5).selectedItem.toString())
        assertEquals("Lahore Traders", supply.findViewById<EditText>(R.id.etName5).text.toString())
    }

    @Test fun vmanFailedPointAppearsInTheActionPlanAndItsPlanIsKept() {
        val home = home(3)
        val code = scheduleInApp(R.id.cbObservations)
        val chooser = chooseSections(code, "Observations", home)
        val choose = chooser.get()
        // Answering No fails the point, which is what makes the action plan available.
        val dir = answerFirstPoint(choose, code, R.id.btnNo, "Exit blocked by cartons")

        chooser.pause().resume()
        // After the chooser has re-read its files, the failed point enables the action plan tile.
        waitUntil(what = "action plan tile") { choose.bActionPlan }
        val planTile = tile(choose, 1)
        assertEquals(View.VISIBLE, planTile.findViewById<View>(R.id.frameLayout).visibility)
        planTile.performClick()
        val map = next(choose, vAuditMapActivity::class.java)
        val failed = map.findViewById<ListView>(R.id.lvCategories)
        waitUntil(what = "failed categories") { failed.adapter.count == 1 }
        assertEquals("Health & Safety", failed.adapter.getItem(0).toString())
        failed.performItemClick(null, 0, 0)
        val plan = next(map, vActionPlanActivity::class.java)
        waitUntil(what = "point of the plan") { plan.findViewById<TextView>(R.id.tvPoint).text == "Fire exits are marked and free" }
        assertEquals("Exit blocked by cartons", plan.findViewById<TextView>(R.id.tvRemarks).text.toString())
        plan.findViewById<EditText>(R.id.etCorrectiveAction).setText("Clear the exit and mark it")
        plan.findViewById<View>(R.id.btnDueDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pump(100)
        val due = plan.findViewById<TextView>(R.id.btnDueDate).text.toString()
        plan.findViewById<View>(R.id.btnSave).performClick()
        waitUntil(what = "plan saved") { plan.isFinishing }
        // The plan is saved under the same point id, as map-111.txt.
        assertTrue(File(dir, "map-111.txt").exists())

        val up = finalizeAndUpload(chooser, code)
        // The No answer is uploaded as Status 0.
        assertEquals("0", up["save-audit-observation:111"]!!.get("Status").asString)
        assertEquals("Clear the exit and mark it", up["save-audit-cap:111"]!!.get("CorrectiveAction").asString)
        assertEquals(due, up["save-audit-cap:111"]!!.get("DueDate").asString)

        val report = reportFromPastList(home, code)
        val failedCategories = reportRow(report, R.string.actionPlan, vViewRptMapActivity::class.java)
        val categories = failedCategories.findViewById<ListView>(R.id.lvCategories)
        waitUntil(what = "failed categories of the report") { categories.adapter.count == 1 }
        categories.performItemClick(null, 0, 0)
        val reportPlan = next(failedCategories, vViewRptActionPlanActivity::class.java).findViewById<RecyclerView>(R.id.rvPoints)
        layout(reportPlan)
        val row = reportPlan.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Fire exits are marked and free", row.findViewById<TextView>(R.id.tvPoint).text.toString())
        assertEquals("Clear the exit and mark it", row.findViewById<TextView>(R.id.tvCorrectiveAction).text.toString())

        // The point report shows the answer No on the point: Pending and No chosen, Passed and Yes not.
        val observed = reportRow(report, R.string.obs, vViewRptObservationActivity::class.java).findViewById<ListView>(R.id.lvCategories)
        waitUntil(what = "categories of the report") { observed.adapter.count > 0 }
        observed.performItemClick(null, 0, 0)
        val reportPoints = next(observed.context as Activity, vViewRptPointActivity::class.java).findViewById<RecyclerView>(R.id.rvPoints)
        // pump runs inside the condition, so the list gets laid out between checks until its first
        // row has a holder.
        waitUntil(what = "points of the report") { pump(); reportPoints.findViewHolderForAdapterPosition(0) != null }
        val point = reportPoints.findViewHolderForAdapterPosition(0)!!.itemView
        // isActivated marks the chosen buttons: Pending and No are on, Passed and Yes are off.
        assertEquals(listOf(true, true, false, false), listOf(R.id.btnPending, R.id.btnNo, R.id.btnPassed, R.id.btnYes).map { point.findViewById<View>(it).isActivated })
        // A point left unanswered still shows its text.
        assertEquals("First aid boxes are stocked", reportPoints.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tvPoint).text.toString())
    }

    @Test fun vmanReportShowsTheStoredSectionsAndScoreAndDownloadsThePdf() {
        home(3)
        // Opens the report for stored audit C3095 directly, with an empty logo extra.
        val intent = Intent(app, vOverallStatsActivity::class.java).putExtra("AuditCode", "C3095").putExtra("Logo", "")
        val report = Robolectric.buildActivity(vOverallStatsActivity::class.java, intent).setup().get()
        // The wait also ends if the screen finishes, so a failed load shows up in the asserts
        // instead of a timeout.
        waitUntil(what = "report") { report.findViewById<View>(R.id.rlRoot).visibility == View.VISIBLE || report.isFinishing }
        assertEquals("18/20", report.findViewById<TextView>(R.id.tvScore).text.toString())
        val rows = report.findViewById<RecyclerView>(R.id.rvDetails)
        // One row for each of the six report sections stored for C3095.
        assertEquals(6, rows.adapter!!.itemCount)
        report.findViewById<View>(R.id.ivPDF).performClick()
        // ISO-8859-1 maps each byte to exactly one character, so the binary PDF can be searched as
        // text without decoding errors.
        val pdf = String(downloaded(report), Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Score: 18/20"))
    }

    @Test fun vmanReportIsEmailedToTheChosenRecipients() {
        home(3)
        val intent = Intent(app, vOverallStatsActivity::class.java).putExtra("AuditCode", "C3095").putExtra("Logo", "")
        val report = Robolectric.buildActivity(vOverallStatsActivity::class.java, intent).setup().get()
        waitUntil(what = "report") { report.findViewById<View>(R.id.rlRoot).visibility == View.VISIBLE }
        report.findViewById<View>(R.id.ivEmailAt).performClick()
        // The popup and its recipient list appear only after loading. More than one row is needed,
        // because row 1 is the one that gets ticked.
        waitUntil(what = "recipients") { report.popup?.tvSend != null && (report.emailAdapter?.itemCount ?: 0) > 1 }
        val popup = report.popup!!
        popup.tvSend!!.performClick()
        // Sending with no recipient chosen is refused with a toast.
        assertEquals(report.getString(R.string.pleaseSelectEmailRecipientsFirst), ShadowToast.getTextOfLatestToast())
        val list = popup.contentView.findViewById<RecyclerView>(R.id.rvEmail)
        layout(list)
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CheckBox>(R.id.cbCheck).isChecked = true
        popup.etAddEmail!!.setText("audits@buyer.example")
        popup.tvAddEmail!!.performClick()
        popup.tvSend!!.performClick()
        waitUntil(what = "sent") { ShadowToast.getTextOfLatestToast() == report.getString(R.string.qaRptEmailed) }
        val mail = kept("C3095").entries.single { it.key.startsWith("email:") }.value
        assertEquals(report.alEmails[1].emailId, mail.get("Users").asString)
        // Users holds the ticked recipient's id. Others holds the typed addresses, each followed
        // by a comma, so a single address ends in one.
        assertEquals("audits@buyer.example,", mail.get("Others").asString)
    }

    @Test fun protowareCommentsAndPictureAreKeptFinalizedAndUploaded() {
        val code = "M2101"
        // Section 1 of the chooser opens Protoware; the row's start button leads to the start
        // screen.
        val main = startFromToday(home(1), code, R.id.btnStart)
        val start = next(main, pStartAuditActivity::class.java)
        start.findViewById<View>(R.id.btnStart).performClick()
        val choose = next(start, pChooseAuditActivity::class.java)
        val tiles = choose.findViewById<RecyclerView>(R.id.rvGridLayout)
        layout(tiles)
        // Tile 3 of the Protoware chooser opens the comments screen.
        tiles.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        val comments = next(choose, pCommentsActivity::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Tapping ivFront starts the camera. The picture later goes up as a save-audit-file:Front:
        // entry.
        comments.findViewById<View>(R.id.ivFront).performClick()
        takePicture(comments)
        comments.findViewById<EditText>(R.id.etMerchComments).setText("Trims as approved")
        comments.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(comments.isFinishing)

        // Passed gives the audit result P, which both the upload and the server's audit then
        // carry.
        choose.findViewById<View>(R.id.btnPassed).performClick()
        choose.findViewById<View>(R.id.btnFinalize).performClick()
        sync()
        // Allows up to 30 s for the sync to mark the audit completed on the server.
        waitUntil(30_000, "completion on the server") { server.store().audits[code]!!.get("completed").asString == "Y" }
        val up = kept(code)
        assertEquals("Trims as approved", up["save-audit"]!!.get("MerchComments").asString)
        assertEquals("P", up["save-audit"]!!.get("AuditResult").asString)
        assertTrue(up.keys.toString(), up.keys.any { it.startsWith("save-audit-file:Front:") })
        assertEquals("P", server.store().audits[code]!!.get("auditResult").asString)
    }

    @Test fun protowareReportShowsTheStoredValuesAndDownloadsThePdf() {
        home(1)
        val intent = Intent(app, pQaReportDetails::class.java).putExtra("AuditCode", "M2095").putExtra("Logo", "")
        val report = Robolectric.buildActivity(pQaReportDetails::class.java, intent).setup().get()
        // The wait also ends if the screen finishes, so a failed load fails on the asserts.
        waitUntil(what = "report") { report.findViewById<View>(R.id.rlLayout).visibility == View.VISIBLE || report.isFinishing }
        assertEquals("NW-JKT-07", report.findViewById<TextView>(R.id.tvStyle).text.toString())
        assertEquals("Size Set", report.findViewById<TextView>(R.id.tvSampleType).text.toString())
        report.findViewById<View>(R.id.ivPDF2).performClick()
        val pdf = String(downloaded(report), Charsets.ISO_8859_1)
        // The PDF is read as ISO-8859-1 text and must start with the PDF signature and name the
        // audit code.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("M2095"))
    }
}
