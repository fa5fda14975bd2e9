/*
 * Exercises the workmanship part of an audit that is already under way. Setup logs ayesha in and
 * writes the local files a started audit S6101 has, so each test can open its section screen
 * directly. Defects are recorded through the sample screen and the defect form, whose list and
 * camera requests are answered through Robolectric's result shadows. Local results are read back
 * from the audit's files. SyncService is then started to upload them, and kept reads what reached
 * the server's store under a key prefix, holding the store's lock. After each test the uploads are
 * reset and the server is stopped.
 */
package com.melnetro.qbeta

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melnetro.qbeta.Screens.pump
import com.melnetro.qbeta.Screens.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import server.StandInServer
import java.io.File

/** Workmanship of a started audit: defects on samples, their edit and deletion, the checklist, CAP and overall conclusion. */
@RunWith(RobolectricTestRunner::class)
class WorkmanshipTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val code = "S6101"
    /**
     * Every defect the server keeps for this audit is stored under a key that starts with this
     * prefix; kept filters on it.
     */
    private val defectKey = "save-defect:"

    @Before fun start() {
        server = StandInServer()
        server.start()
        Common.SERVER_PROD = server.baseUrl()
        // Both run before every test, so each one starts logged in with S6101's local files in
        // place.
        login()
        startedAudit()
    }

    @After fun stop() {
        Screens.resetUploads()
        server.stop()
    }

    /** Logs in through the login form, as the app keeps it. */
    private fun login() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText("ayesha")
        login.findViewById<EditText>(R.id.etPassword).setText("ayesha123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // Only the launch is awaited; which screen comes next is not checked here.
        waitUntil(what = "login") { shadowOf(login).nextStartedActivity != null }
    }

    /** The audit's local state as StartAuditActivity leaves it: working copy, start marker, server and one lot of 50 (sample 5). */
    private fun startedAudit() {
        // Taken under the store's lock as a Gson deep copy, so the app's working copy and any
        // edits to it never touch the server's record.
        val audit = synchronized(server.store()) { server.store().audits[code]!!.deepCopy() }
        Common.saveAuditData(app, code, audit.toString())
        val url = server.baseUrl()
        // Marks S6101 as started by user 1 at the current time; the three flag arguments are
        // passed to writeAuditFile as they stand for each file.
        Common.writeAuditFile(app, "{\"User\":\"1\",\"AuditCode\":\"$code\",\"dateTime\":\"${Common.getDateTime()}\"}", code, "audit-started.txt", true, true, false)
        Common.writeAuditFile(app, url, code, "audit-started-server.txt", true, false, false)
        Common.writeAuditFile(app, url, code, "server.txt", true, false, false)
        // One lot of 50 pieces with a sample of 5, so samples 1 to 5 are audited and the defect
        // figures below are out of 5.
        Common.writeAuditFile(app, """{"Lots":[{"Index":"1","StyleIds":"21","Styles":"NW-TEE-01","PoIds":"61","Po":"NW-6101",
            "Colors":"31","ColorsName":"Navy","SizeIds":"1,2,3","Sizes":"S,M,L","LotSize":"50","SampleSize":"5"}],
            "CumulativeSampleSize":"5","SampleSize":"5","AuditCode":"$code","User":"1"}""", code, "product-quantity.txt", true, true, false)
        // Screens that read Common.auditCode instead of an extra see this audit.
        Common.auditCode = code
    }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup()

    /** Waits until [from] starts [expected] and opens it as the system would. */
    private fun <T : Activity> next(from: Activity, expected: Class<T>): ActivityController<T> {
        var started: Intent? = null
        waitUntil(what = "start of ${expected.simpleName}") { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        assertEquals(expected.name, started!!.component!!.className)
        // started is captured inside the wait's lambda, so the non-null assertion repeats here for
        // the compiler.
        return start(expected, started!!)
    }

    private fun section(cls: Class<out Activity>, id: String) =
        Intent(app, cls).putExtra("AuditCode", code).putExtra("SectionId", id)

    private fun laidOut(rv: RecyclerView): RecyclerView {
        // Exact width and at most 4000 tall, so every row of the short lists used here gets a view
        // holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, 4000)
        return rv
    }

    /** Answers the list screen the defect form opened with [key]/[value]. */
    private fun pick(form: Activity, card: Int, key: String, value: String) {
        form.findViewById<View>(card).performClick()
        // Consumes the queued request; receiveResult is given that same intent so Robolectric can
        // match it to the form's request code.
        val asked = shadowOf(form).nextStartedActivityForResult
        assertEquals(SearchableListActivity::class.java.name, asked.intent.component!!.className)
        // Key is the id and Value the label shown, e.g. Key 101 and Value Hole for a defect code.
        shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("Key", key).putExtra("Value", value))
    }

    /** Takes a picture: the camera writes a JPEG to the file the intent names and answers OK. */
    private fun takePicture(form: Activity) {
        // Granted first so the tap goes straight to the camera intent instead of a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        form.findViewById<View>(R.id.ivDefectAdd).performClick()
        val asked = shadowOf(form).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.action)
        val uri = asked.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes a 64 by 48 JPEG under the app's pictures folder in Common.APP_DIR, named by the
        // last segment of the URI the form put in EXTRA_OUTPUT, which is where the form then reads
        // it.
        File(File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), Common.APP_DIR), uri.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // A null data intent is answered, since the picture is already in the file the form named.
        shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, null)
    }

    /** Records a defect of [nature] (0 minor, 1 major, 2 critical) from the sample screen. */
    private fun recordDefect(sample: Activity, nature: Int, type: Pair<String, String>, codeId: Pair<String, String>, area: Pair<String, String>) {
        // nature picks the button by index: 0 minor, 1 major, 2 critical.
        sample.findViewById<View>(listOf(R.id.btnMinor, R.id.btnMajor, R.id.btnCritical)[nature]).performClick()
        val form = next(sample, DefectSubmitionActivity::class.java).get()
        pick(form, R.id.cvDefectType, type.first, type.second)
        pick(form, R.id.cvDefectCode, codeId.first, codeId.second)
        pick(form, R.id.cvDefectArea, area.first, area.second)
        takePicture(form)
        form.findViewById<View>(R.id.btnSubmitDefect).performClick()
        // The form closes itself only after the defect is saved, so isFinishing marks the save.
        waitUntil(what = "defect saved") { form.isFinishing }
    }

    private fun sync() {
        // Calls onStartCommand once with start id 1; the callers' waits then poll the store until
        // the uploads arrive.
        Robolectric.buildService(SyncService::class.java).create().startCommand(0, 1)
    }

    private fun kept(prefix: String): List<JsonObject> = synchronized(server.store()) {
        // Copies each record under the lock, so the assertions read a fixed snapshot while the
        // server may still be writing.
        server.store().sections[code].orEmpty().filterKeys { it.startsWith(prefix) }.values.map { it.deepCopy() }
    }

    /**
     * Parsed again on every call so it shows the latest local save; Gson gives null for an empty
     * file, which the callers allow for with ?.
     */
    private fun defects() = Gson().fromJson(Common.readAuditFile(app, code, "defects1.txt"), DefectSubmitionActivity.DefectAuditInfo::class.java)

    /** Two major defects on samples 1 and 2 (allowed: 1) from the hub's workmanship tile. */
    private fun twoMajorDefects(): ActivityController<WorkmanshipAuditActivity> {
        // The lot list opened with section id 9 shows the one lot written in setup.
        val lots = start(WorkmanshipLotSizePickActivity::class.java, section(WorkmanshipLotSizePickActivity::class.java, "9")).get()
        val rvLots = lots.findViewById<RecyclerView>(R.id.rvLots)
        waitUntil(what = "lots") { rvLots.adapter?.itemCount == 1 }
        laidOut(rvLots).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnStart).performClick()
        val audit = next(lots, WorkmanshipAuditActivity::class.java)
        recordDefect(audit.get(), 1, "1" to "Fabric", "101" to "Hole", "1" to "Front")
        // Pausing and resuming brings the sample screen back as it would after the form closes, so
        // it shows the new defect.
        audit.pause().resume()
        audit.get().findViewById<View>(R.id.btnApproved).performClick()
        // btnApproved moves on from sample 1; the wait checks the screen now shows sample 2.
        waitUntil(what = "sample 2") { audit.get().findViewById<TextView>(R.id.tvSampleChecked2).text == "2" }
        recordDefect(audit.get(), 1, "2" to "Stitching", "201" to "Broken stitch", "2" to "Back")
        audit.pause().resume()
        return audit
    }

    @Test fun defectsOnSamplesCountAgainstTheAqlAndReachTheServer() {
        val audit = twoMajorDefects().get()
        // 2 defects on a sample of 5 give 2 / 5 = 40.0%.
        assertEquals("40.0%", audit.findViewById<TextView>(R.id.tvDr).text.toString())
        val progress = JsonParser.parseString(Common.readAuditFile(app, code, "progress1.txt")).asJsonObject
        assertEquals("2", progress["MajorDefects"].asString)
        // 2 major defects where 1 is allowed fail the audit, so the result is F.
        assertEquals("F", progress["AuditResult"].asString)
        // Skipping the rest approves samples 3 to 5, each kept once.
        audit.findViewById<View>(R.id.btnSkipRemaining).performClick()
        waitUntil(what = "rest skipped") { audit.isFinishing }
        val samples = JsonParser.parseString(Common.readAuditFile(app, code, "progress1.txt")).asJsonObject["Samples"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("1", "2", "3", "4", "5"), samples.map { it["SampleNo"].asString })
        // drop(2) leaves samples 3 to 5, each added once by the skip.
        assertEquals(listOf("Y", "Y", "Y"), samples.drop(2).map { it["Approved"].asString })
        sync()
        // Waits for both sides: two records on the server and every local defect marked syncStatus
        // Y.
        waitUntil(what = "defects on the server") { kept(defectKey).size == 2 && defects()?.defects?.all { it.syncStatus == "Y" } == true }
        val sent = kept(defectKey).sortedBy { it["SampleNo"].asString }
        assertEquals(listOf("1", "2"), sent.map { it["SampleNo"].asString })
        assertEquals(listOf("101", "201"), sent.map { it["DefectCode"].asString })
        assertEquals(listOf("1", "2"), sent.map { it["DefectArea"].asString })
        assertEquals(listOf("1", "1"), sent.map { it["DefectNature"].asString })
        // Pictures arrives as a JSON string holding an array with the one picture taken.
        assertEquals(1, JsonParser.parseString(sent[0]["Pictures"].asString).asJsonArray.size())
        // The server keeps the same DefectId values as the local file, so later edits and deletes
        // can refer to them.
        assertEquals(sent.map { it["DefectId"].asString }.toSet(), defects().defects!!.map { it.defectId }.toSet())
    }

    @Test fun anEditedDefectIsUpdatedAndADeletedOneIsRemovedOnTheServer() {
        twoMajorDefects()
        sync()
        // Syncing first means the edit and the delete below must be sent as changes to records the
        // server already has.
        waitUntil(what = "defects on the server") { kept(defectKey).size == 2 && defects()?.defects?.all { it.syncStatus == "Y" } == true }
        val summary = start(WorkmanshipSummaryActivity::class.java, Intent(app, WorkmanshipSummaryActivity::class.java).putExtra("AuditCode", code))
        val rv = summary.get().findViewById<RecyclerView>(R.id.rvDefectDetails)
        waitUntil(what = "defect rows") { rv.adapter?.itemCount == 2 }
        laidOut(rv).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tvEdit).performClick()
        val form = next(summary.get(), DefectSubmitionActivity::class.java).get()
        // The code field's contentDescription holds the code id, 101, once the saved defect has
        // been loaded into the form.
        waitUntil(what = "defect loaded") { form.findViewById<TextView>(R.id.tvDefectCode).contentDescription?.toString() == "101" }
        pick(form, R.id.cvDefectArea, "3", "Sleeve")
        form.findViewById<EditText>(R.id.etComments).setText("hole near cuff")
        form.findViewById<View>(R.id.btnSubmitDefect).performClick()
        waitUntil(what = "edit saved") { form.isFinishing }
        // Resuming makes the summary show its rows again after the form has closed.
        summary.pause().resume()
        waitUntil(what = "rows again") { rv.adapter?.itemCount == 2 }
        laidOut(rv).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.ivDelete).performClick()
        // The delete button opens a confirmation dialog; btnYes confirms it.
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btnYes).performClick()
        // The deletion is written locally at once: one defect is left in defects1.txt before any
        // sync.
        assertEquals(1, defects().defects!!.size)
        sync()
        waitUntil(what = "update and delete on the server") {
            // Only the edited defect is left, with area 3 (Sleeve) in place of 1.
            kept(defectKey).let { it.size == 1 && it[0]["DefectArea"].asString == "3" }
        }
        assertEquals("hole near cuff", kept(defectKey)[0]["Remarks"].asString)
    }

    @Test fun aDefectWithoutItsRequiredPictureIsRefused() {
        // The audit also asks for a style, chosen and typed.
        val audit = synchronized(server.store()) { server.store().audits[code]!!.deepCopy() }
        // Turns the style field on for this audit's defect screen, shown, editable and mandatory,
        // before the form reads the audit.
        audit.getAsJsonObject("defectScreen").getAsJsonObject("style").run { addProperty("show", "Y"); addProperty("editable", "Y"); addProperty("mandatory", "Y") }
        Common.saveAuditData(app, code, audit.toString())
        // Opened directly for a minor defect on sample 1 of lot 1, without the sample screen.
        val form = start(DefectSubmitionActivity::class.java, Intent(app, DefectSubmitionActivity::class.java)
            .putExtra("AuditCode", code).putExtra("Index", "1").putExtra("SampleNo", "1").putExtra("DefectNature", "0")
            .putExtra("LotNo", "1").putExtra("SampleSize", "5")).get()
        pick(form, R.id.cvDefectType, "1", "Fabric")
        pick(form, R.id.cvDefectCode, "101", "Hole")
        pick(form, R.id.cvDefectArea, "1", "Front")
        pick(form, R.id.cvStyle, "21", "NW-TEE-01")
        form.findViewById<View>(R.id.btnSubmitDefect).performClick()
        // Every choice has been made, yet the missing picture is refused first.
        assertEquals(form.getString(R.string.pleasetakePicturefirst), ShadowToast.getTextOfLatestToast())
        takePicture(form)
        // Choosing a new defect type clears the chosen code, so the next submit asks for a code
        // again.
        form.findViewById<View>(R.id.cvDefectType).performClick()
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("Key", "2").putExtra("Value", "Stitching"))
        form.findViewById<View>(R.id.btnSubmitDefect).performClick()
        assertEquals(form.getString(R.string.selectDefectCodeFirst), ShadowToast.getTextOfLatestToast())
        pump(200)
        assertFalse(form.isFinishing)
        // Nothing is written to defects1.txt while the form refuses.
        assertEquals("", Common.readAuditFile(app, code, "defects1.txt"))
        pick(form, R.id.cvDefectCode, "201", "Broken stitch")
        pick(form, R.id.cvDefectArea, "1", "Front")
        form.findViewById<View>(R.id.btnSubmitDefect).performClick()
        // The style picked from the list is not enough; text must also be typed in etStyle, and
        // the typed text is what gets saved.
        assertEquals(form.getString(R.string.enterStyle), ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.etStyle).setText("NW-TEE-01 navy")
        form.findViewById<View>(R.id.btnSubmitDefect).performClick()
        waitUntil(what = "defect saved") { form.isFinishing }
        assertEquals("NW-TEE-01 navy", defects().defects!![0].style)
    }

    @Test fun theChecklistIsRequiredBeforeFinalizeAndItsAnswersAreKept() {
        val hub = start(ChooseAuditActivity::class.java, Intent(app, ChooseAuditActivity::class.java).putExtra("AuditCode", code)).get()
        File(Common.getAuditDir(app, code), "product-quantity.txt").let { assertTrue(it.exists()) }
        // Marks workmanship as finished with sample 5 of 5 done, so only the checklist can stop
        // the finalize.
        Common.writeAuditFile(app, """{"AuditCode":"$code","SampleNo":"5","SampleSize":"5","Completed":"Y","Skipped":"N","Samples":[]}""",
            code, "progress1.txt", true, true, false)
        hub.findViewById<View>(R.id.btnFinalize).performClick()
        assertEquals(hub.getString(R.string.completeChecklistFirst), ShadowToast.getTextOfLatestToast())
        // The refused finalize also launches the checklist screen, which next picks up.
        val checklist = next(hub, WorkmanshipChecklistActivity::class.java).get()
        val rows = checklist.findViewById<android.view.ViewGroup>(R.id.llChecklist)
        assertEquals(2, rows.childCount)
        checklist.findViewById<View>(R.id.btnSave).performClick()
        // The label of the first unanswered item is added to the toast.
        assertEquals(checklist.getString(R.string.completeChecklistFirst) + ": Approved sample available", ShadowToast.getTextOfLatestToast())
        rows.getChildAt(0).findViewById<View>(R.id.btnYes).performClick()
        // Spinner position 2 of the second item is sent as Not matched, as checked below.
        rows.getChildAt(1).findViewById<Spinner>(R.id.spnrOption).setSelection(2)
        checklist.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(checklist.isFinishing)
        // Written before syncing, as in the CAP and conclusion tests, whose section uploads are
        // awaited only after it.
        Common.writeAuditFile(app, "completed", code, "completed.txt", true, false, false)
        sync()
        waitUntil(what = "checklist on the server") { kept("save-workmanship").isNotEmpty() }
        val sent = kept("save-workmanship")[0]
        // One key per checklist row carries its answer.
        assertEquals("Y", sent["Checklist61"].asString)
        assertEquals("Not matched", sent["Checklist62"].asString)
    }

    @Test fun aCorrectiveActionPerDefectIsKept() {
        twoMajorDefects()
        val cap = start(CAPActivity::class.java, section(CAPActivity::class.java, "20")).get()
        val rows = cap.findViewById<android.view.ViewGroup>(R.id.llDefects)
        // One CAP row per defect, so two after twoMajorDefects.
        waitUntil(what = "cap rows") { rows.childCount == 2 }
        cap.findViewById<View>(R.id.btnSave).performClick()
        // The toast names the first row's defect type, Fabric, whose root cause is still missing.
        assertEquals(cap.getString(R.string.pleaseSelectRootCause) + " Fabric", ShadowToast.getTextOfLatestToast())
        for (i in 0 until 2) {
            val row = rows.getChildAt(i)
            row.findViewById<EditText>(R.id.etCap).setText("Action $i")
            row.findViewById<EditText>(R.id.etName).setText("Line chief $i")
            // Spinner positions 1 and 2 are sent as Machine and Method.
            row.findViewById<Spinner>(R.id.spnrRootCause).setSelection(i + 1)
        }
        cap.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(cap.isFinishing)
        Common.writeAuditFile(app, "completed", code, "completed.txt", true, false, false)
        sync()
        waitUntil(what = "cap on the server") { kept("save-cap").isNotEmpty() }
        val plan = JsonParser.parseString(kept("save-cap")[0]["Cap"].asString)
        // The plan is read whether it arrives as an array or as an object that holds the array
        // under Cap.
        val caps = (if (plan.isJsonObject) plan.asJsonObject["Cap"] else plan).asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("Action 0", "Action 1"), caps.map { it["Cap"].asString })
        assertEquals(listOf("Machine", "Method"), caps.map { it["RootCause"].asString })
    }

    @Test fun theOverallConclusionsResultsAndRemarksAreKept() {
        val oc = start(OverallConclusionActivity::class.java, section(OverallConclusionActivity::class.java, "17")).get()
        val rows = oc.findViewById<android.view.ViewGroup>(R.id.llParent)
        pump(300)
        // The conclusion screen shows seven rows.
        assertEquals(7, rows.childCount)
        oc.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(oc.getString(R.string.pleaseSelectThe)))
        for (i in 0 until rows.childCount) {
            // Row 4 is answered No and the rest Yes; the one No makes the overall result F.
            rows.getChildAt(i).findViewById<View>(if (i == 4) R.id.btnNoCC else R.id.btnYesCC).performClick()
            rows.getChildAt(i).findViewById<EditText>(R.id.etCC).setText("remark $i")
        }
        oc.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(oc.isFinishing)
        val saved = Gson().fromJson(Common.readAuditFile(app, code, "overall-conclusion.txt"), OverallConclusionActivity.OverallData::class.java)
        assertEquals("F", saved.overallResult)
        // A tap on one row of the reopened screen keeps the other rows' results and remarks.
        val again = start(OverallConclusionActivity::class.java, section(OverallConclusionActivity::class.java, "17")).get()
        pump(300)
        // A tap on row 6 of the reopened screen saves again; remark 4 still being in the file
        // shows the other rows were kept.
        again.findViewById<android.view.ViewGroup>(R.id.llParent).getChildAt(6).findViewById<View>(R.id.btnNoCC).performClick()
        assertTrue(Common.readAuditFile(app, code, "overall-conclusion.txt").contains("remark 4"))
        Common.writeAuditFile(app, "completed", code, "completed.txt", true, false, false)
        sync()
        waitUntil(what = "conclusion on the server") { kept("save-overall-result").isNotEmpty() }
        val sent = kept("save-overall-result")[0]
        // ?: sent.toString() makes a missing key fail with the whole record in the message.
        assertEquals("F", sent["FunctionalityResult"]?.asString ?: sent.toString())
        // Row 4's No and remark are sent as the functionality result and remarks, a Yes row as P.
        assertEquals("remark 4", sent["FunctionalityRemarks"].asString)
        assertEquals("P", sent["SafetyResult"].asString)
    }

    @Test fun theReportsKeyStatsShowTheUploadedDefectsAndOpenOneLarge() {
        // The lot entered on the lots screen instead of the prepared one
        File(Common.getAuditDir(app, code), "product-quantity.txt").delete()
        val lots = start(AddLotActivity::class.java, section(AddLotActivity::class.java, "1")).get()
        lots.findViewById<View>(R.id.llAddLot).performClick()
        val lot = next(lots, AddLotDetailsActivity::class.java).get()
        lot.findViewById<View>(R.id.cbCheckSizes).performClick()
        lot.findViewById<EditText>(R.id.etLotSize).setText("50")
        lot.findViewById<View>(R.id.btnSave).performClick()
        waitUntil(what = "lot saved") { lot.isFinishing }
        // The lots screen waits for the details screen's result, which is handed back here as OK
        // with an empty intent.
        shadowOf(lots).receiveResult(shadowOf(lots).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        pump(200)
        twoMajorDefects()
        sync()
        // Both the lot and the two defects must be on the server before the report is opened.
        waitUntil(what = "lot and defects on the server") { kept("save-product-quantity").isNotEmpty() && kept(defectKey).size == 2 }
        val report = start(OverAllStatsActivity::class.java, Intent(app, OverAllStatsActivity::class.java).putExtra("AuditCode", code)).get()
        waitUntil(what = "report") { report.findViewById<View>(R.id.llDetails).visibility == View.VISIBLE }
        report.findViewById<View>(R.id.llKeyStatsAndImages).performClick()
        val stats = next(report, KeyStatsImagesActivity::class.java).get()
        // Only major defects were recorded, so the minor section is hidden.
        assertEquals(View.GONE, stats.findViewById<View>(R.id.llDefectsMinor).visibility)
        stats.findViewById<View>(R.id.llDefectsMajor).performClick()
        val rv = stats.findViewById<RecyclerView>(R.id.rvDefectsMajor)
        waitUntil(what = "major defects") { rv.adapter?.itemCount == 2 }
        val first = laidOut(rv).findViewHolderForAdapterPosition(0)!!.itemView
        // The lot number label starts with a space before the #.
        assertEquals(" # 1", first.findViewById<TextView>(R.id.tvLotNo1).text.toString())
        first.findViewById<View>(R.id.ivDefect).performClick()
        val large = next(stats, DefectImageDetailActivity::class.java).get()
        // The large image is loaded from the server's address, so the picture was uploaded and is
        // served from there.
        assertTrue(large.intent.getStringExtra("Image")!!.startsWith(server.baseUrl()))
        assertTrue(!large.isFinishing)
    }
}
