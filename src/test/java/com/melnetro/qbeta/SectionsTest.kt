/*
 * Tests the audit section screens under Robolectric against a local StandInServer. start logs in
 * and stores the server's copy of one audit on the device. Each test then opens
 * ChooseAuditActivity, taps a tile, fills in the section and saves, and often runs SyncService to
 * check what reached the server. Screens are built by hand from the intents the shadows record,
 * and answers from pickers, the camera, the scanner and the signature pad are handed back with
 * receiveResult. Screens built through open keep their controllers, so a screen can be paused and
 * resumed to refresh.
 */
package com.melnetro.qbeta

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.vision.barcode.Barcode
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melnetro.qbeta.Screens.pump
import com.melnetro.qbeta.Screens.waitUntil
import com.melnetro.qbeta.scanner.BarcodeGraphic
import com.melnetro.qbeta.scanner.BarcodeTrackerFactory
import com.melnetro.qbeta.scanner.GraphicOverlay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.StandInServer
import java.io.File
import java.net.URL

/** Sections 2-5 and 10 of a Quonda audit, and its attachments, pictures, signatures and airway bill. */
@RunWith(RobolectricTestRunner::class)
class SectionsTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every test works on this audit, and it must exist in the server's store, because start
     * copies its JSON from there.
     */
    private val code = "S1201"

    @Before fun start() {
        Screens.resetUploads()
        server = StandInServer()
        server.start()
        Common.SERVER_PROD = server.baseUrl()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText("ayesha")
        login.findViewById<EditText>(R.id.etPassword).setText("ayesha123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        val prefs = app.getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
        // Login counts as finished once LOGIN_DATA holds a non-empty string in the user prefs.
        waitUntil(what = "login") { prefs.getString(Common.LOGIN_DATA, "") != "" }
        // The audit as the home list hands it to the audit screens (TodaysAuditsFragment, StartAudit)
        Common.saveAuditData(app, code, synchronized(server.store()) { server.store().audits[code].toString() })
        // server.txt is the one file start writes, which is why the refusal test leaves it out
        // when it checks that nothing else was saved.
        Common.writeAuditFile(app, server.baseUrl(), code, "server.txt", true, false, false)
        Common.sUser = "1" // as MainActivity sets it on the way to the audits
        // The picture flows open the camera, so the permission is granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Empties the app-wide queue of started screens, so the login's starts are never taken for
        // a section screen.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    @After fun stop() = server.stop()

    /**
     * Keyed by activity instance. Only screens built through open can be resumed later.
     */
    private val controllers = HashMap<Activity, ActivityController<out Activity>>()

    /**
     * By default the intent carries the audit code under AuditCode. A caller passes its own intent
     * when it needs to replay one a screen asked for.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls).putExtra("AuditCode", code)): T =
        Robolectric.buildActivity(cls, intent).setup().also { controllers[it.get()] = it }.get()

    /** Back on [a] from a screen it opened. */
    private fun resume(a: Activity) = controllers[a]!!.pause().resume()

    /** Waits until [from] starts another screen, checks which, and opens it. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> next(from: Activity, expected: Class<T>): T {
        // Polls like the schedule tests' next, but builds through open, so the new screen is kept
        // in controllers and can be resumed.
        var started: Intent? = null
        waitUntil(what = "start of ${expected.simpleName}") { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        assertEquals(expected.name, started!!.component!!.className)
        return open(expected, started!!)
    }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun type(v: View, id: Int, text: String) = v.findViewById<EditText>(id).setText(text)
    private fun type(a: Activity, id: Int, text: String) = type(a.window.decorView, id, text)
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Clicks the tile of a list (ChooseAuditActivity's sections or bottom list) showing [name]. */
    private fun tile(a: Activity, list: Int, name: String) {
        // measure(0, 0) is an unspecified spec, so the list sizes to its content. The 1000 x 4000
        // layout has to hold every tile, or findViewHolderForAdapterPosition gives null and the !!
        // fails.
        val rv = a.findViewById<RecyclerView>(list)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 4000)
        for (i in 0 until rv.adapter!!.itemCount) {
            val item = rv.findViewHolderForAdapterPosition(i)!!.itemView
            if (item.findViewById<TextView>(R.id.tvAuditsDetails).text == name) return run { item.performClick() }
        }
        throw AssertionError("no tile $name")
    }

    private fun section(name: String, cls: Class<out Activity>): Activity {
        // Each call opens a new ChooseAuditActivity before tapping the tile.
        val choose = open(ChooseAuditActivity::class.java)
        tile(choose, R.id.rvGridLayout, name)
        return next(choose, cls)
    }

    /** Answers the camera intent [a] started with a picture written where it asked. */
    private fun takePicture(a: Activity) {
        // The target file comes from a public getPhotoFile method found by reflection, so every
        // screen used here must declare it. A 40 x 30 JPEG is written there as the picture. The
        // result carries no intent, so the screen has to find the picture in its own file.
        val intent = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        val file = a.javaClass.getMethod("getPhotoFile").invoke(a) as File
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null)
    }

    /**
     * A file never written reads as an empty string, which the carton-count test relies on.
     */
    private fun file(name: String) = Common.readAuditFile(app, code, name)

    /** Finalizes the audit as ChooseAuditActivity does, runs the uploader and waits for the server to hold [what]. */
    private fun upload(vararg what: String): Map<String, JsonObject> {
        // completed.txt marks the audit finished, as ChooseAuditActivity does. Then a single start
        // command runs the uploader. The 30 s wait ends only when every entry in [what] is the
        // start of some stored key, so "quonda/save-audit-file.php/PC/" matches any picture path
        // below it.
        Common.writeAuditFile(app, "completed", code, "completed.txt", true, false, false)
        Robolectric.buildService(SyncService::class.java, Intent(app, SyncService::class.java)).create().startCommand(0, 1)
        waitUntil(30_000, what.joinToString()) { kept().keys.let { keys -> what.all { w -> keys.any { it.startsWith(w) } } } }
        return kept()
    }

    /**
     * The section map is copied under the store's lock, so the test reads a snapshot while the
     * server writes. An audit with no uploads gives an empty map.
     */
    private fun kept(): Map<String, JsonObject> = synchronized(server.store()) { HashMap(server.store().sections[code] ?: mapOf()) }
    /**
     * Details arrives as a JSON string inside the form, so it is parsed a second time.
     */
    private fun details(o: JsonObject): JsonArray = JsonParser.parseString(o["Details"].asString).asJsonArray
    /**
     * Downloads a URL the server sent back, such as FileData, to check the bytes it serves.
     */
    private fun get(url: String) = URL(url).openStream().use { it.readBytes() }

    // ---- product / weight conformity, EAN codes, assortment ----

    @Test fun productConformityAnswersAndPicturesAreKeptAndUploaded() {
        val pc = section("Product Conformity", ProductConformityActivity::class.java)
        val card = pc.findViewById<LinearLayout>(R.id.llProdList).getChildAt(0)
        // Spinner entry 2 must mark the card failed, and that must activate the screen's Failed
        // button.
        card.findViewById<Spinner>(R.id.spnrConformity).setSelection(2)
        pump()
        assertTrue(pc.findViewById<View>(R.id.btnFailed).isActivated)
        card.findViewById<View>(R.id.ivCamera).performClick()
        takePicture(pc)
        type(pc, R.id.etComments, "Trims off")
        click(pc, R.id.btnSave)
        assertTrue(pc.isFinishing)
        // Saving writes p-conformity.txt with the overall result and the chosen answer.
        val saved = JsonParser.parseString(file("p-conformity.txt")).asJsonObject
        assertEquals("F", saved["Result"].asString)
        assertEquals("2", saved["Observations"].asString)

        val kept = upload("quonda/save-product-conformity.php", "quonda/save-audit-file.php/PC/")
        val form = kept["quonda/save-product-conformity.php"]!!
        assertEquals("Trims off", form["Comments"].asString)
        // The form has no pictures; each picture goes up as a separate file under the PC path,
        // carrying a serial.
        assertTrue(!form.has("Pictures"))
        val picture = kept.entries.first { it.key.startsWith("quonda/save-audit-file.php/PC/") }.value
        assertEquals("2", picture["Serial"].asString)
        assertTrue(get(picture["FileData"].asString).size > 100)
    }

    @Test fun weightsGiveTheToleranceResultAndAreKept() {
        val wc = section("Weight Conformity", WeightConformityActivity::class.java)
        val row = wc.findViewById<LinearLayout>(R.id.llStyleColorsF).getChildAt(0)
        // Each triple is the sample button, the weight typed and the expected result. The range
        // 171.00 - 189.00 gsm puts 185 inside it and 190 outside.
        for ((sample, weight, result) in listOf(Triple(R.id.llSample1, "185", R.string.passed), Triple(R.id.llSample2, "190", R.string.failed))) {
            row.findViewById<View>(sample).performClick()
            val details = next(wc, WeightConformityDetailsActivity::class.java)
            assertEquals("171.00 - 189.00 gsm", details.findViewById<TextView>(R.id.tvRange).text)
            type(details, R.id.etWeight, weight)
            assertEquals(details.getString(result), details.findViewById<TextView>(R.id.tvResult).text)
            click(details, R.id.btnSave)
            assertTrue(details.isFinishing)
        }
        // The overall result is set by hand; the per-sample results only go into Details.
        click(wc, R.id.btnFailed)
        click(wc, R.id.btnSave)
        val sent = details(upload("quonda/save-weight-conformity.php")["quonda/save-weight-conformity.php"]!!)
        // Sorted by weight, so the order in which samples are sent does not matter.
        assertEquals(listOf("185" to "P", "190" to "F"), sent.map { it.asJsonObject.let { o -> o["Weight"].asString to o["Result"].asString } }.sortedBy { it.first })
    }

    @Test fun eanCodesAreCheckedAgainstTheExpectedCodeAndKept() {
        val ean = section("EAN", EANCodeActivity::class.java)
        ean.findViewById<LinearLayout>(R.id.llStyleSize).getChildAt(0).performClick()
        val details = next(ean, EANCodeDetailsActivity::class.java)
        val rows = details.findViewById<LinearLayout>(R.id.llCodes)
        assertEquals(2, rows.childCount)
        // The two codes differ only in their last digit, and only the first must be taken as
        // matching.
        type(rows.getChildAt(0), R.id.etActualEan, "4006381333931")
        type(rows.getChildAt(1), R.id.etActualEan, "4006381333932")
        assertEquals(details.getString(R.string.passed), rows.getChildAt(0).findViewById<TextView>(R.id.tvResult).text)
        assertEquals(details.getString(R.string.failed), rows.getChildAt(1).findViewById<TextView>(R.id.tvResult).text)
        click(details, R.id.btnSave)
        click(ean, R.id.btnFailed)
        click(ean, R.id.btnSave)
        val form = upload("quonda/save-ean-codes.php")["quonda/save-ean-codes.php"]!!
        assertEquals("F", form["Result"].asString)
        val codes = details(form)[0].asJsonObject["EanCodes"].asJsonArray
        // The positions must arrive in the same order as the rows on screen.
        assertEquals(listOf("Hang tag:P", "Carton:F"), codes.map { it.asJsonObject.let { c -> c["Position"].asString + ":" + c["Result"].asString } })
    }

    @Test fun anAssortmentOfCartonsIsKept() {
        val asm = section("Assortment", AssortmentActivity::class.java)
        type(asm, R.id.etCartons, "10")
        // The count has to be confirmed with llDone before a carton can be added.
        click(asm, R.id.llDone)
        click(asm, R.id.llAddCarton)
        val carton = next(asm, AssortmentDetailsActivity::class.java)
        carton.findViewById<Spinner>(R.id.spnrCountryBlock).setSelection(1)
        carton.findViewById<Spinner>(R.id.spnrDefect).setSelection(2)
        type(carton, R.id.etNoOfDefects, "3")
        click(carton, R.id.btnSave)
        // Back on the assortment screen, the counts must reflect the carton just saved.
        resume(asm)
        // These are the figures the screen must show for one wrong carton out of 10 cartons.
        assertEquals("1", asm.findViewById<TextView>(R.id.tvWrongCartons).text)
        assertEquals("10.0", asm.findViewById<TextView>(R.id.tvDefective).text)
        assertEquals("2.0", asm.findViewById<TextView>(R.id.tvMaxAllowed).text)
        click(asm, R.id.btnPassed)
        click(asm, R.id.btnSave)
        val form = upload("quonda/save-assortment-details.php")["quonda/save-assortment-details.php"]!!
        assertEquals("10", form["Cartons"].asString)
        val sent = details(form)[0].asJsonObject
        assertEquals(listOf("1", "2", "3"), listOf(sent["CountryBlock"].asString, sent["Defect"].asString, sent["NoOfDefects"].asString))
    }

    @Test fun aMissingRequiredValueIsRefusedWithTheCodesMessage() {
        val pc = section("Product Conformity", ProductConformityActivity::class.java)
        click(pc, R.id.btnSave)
        assertEquals(pc.getString(R.string.pleaseselectresultfirst), toast())
        val wc = section("Weight Conformity", WeightConformityActivity::class.java)
        wc.findViewById<LinearLayout>(R.id.llStyleColorsP).getChildAt(0).findViewById<View>(R.id.llSample1).performClick()
        val weight = next(wc, WeightConformityDetailsActivity::class.java)
        click(weight, R.id.btnSave)
        assertEquals(weight.getString(R.string.enterWeightFirst), toast())
        val asm = section("Assortment", AssortmentActivity::class.java)
        click(asm, R.id.llAddCarton)
        // The expected message is built from three strings, with the colon removed from the
        // TotalCartons label.
        assertEquals(asm.getString(R.string.enter) + " " + asm.getString(R.string.TotalCartons).replace(":", "") + " " + asm.getString(R.string.first), toast())
        type(asm, R.id.etCartons, "1")
        click(asm, R.id.llAddCarton)
        val carton = next(asm, AssortmentDetailsActivity::class.java)
        click(carton, R.id.btnSave)
        assertEquals(carton.getString(R.string.selectDefect), toast())
        val ean = section("EAN", EANCodeActivity::class.java)
        ean.findViewById<LinearLayout>(R.id.llStyleSize).getChildAt(0).performClick()
        val codes = next(ean, EANCodeDetailsActivity::class.java)
        click(codes, R.id.btnSave)
        assertEquals(codes.getString(R.string.enterEanCodeFirst), toast())
        // No refused save wrote a section file; only start's server.txt remains.
        assertEquals(listOf<String>(), Common.listOfFiles(app, code, "")!!.filter { it != "server.txt" })
    }

    @Test fun theseSectionsSatisfyFinalizesMandatoryChecks() {
        val choose = open(ChooseAuditActivity::class.java)
        fun finalize() = click(choose, R.id.btnFinalize)
        fun missing(section: Int) = choose.getString(R.string.please) + " " + choose.getString(R.string.complete) + " " +
            choose.getString(section) + " " + choose.getString(R.string.first)
        // Finalize names the first unfinished section in a fixed order: product conformity,
        // weight, EAN codes, assortment. Once all four are saved, it asks for the inspection
        // result instead.
        finalize()
        assertEquals(missing(R.string.productConformity), toast())
        section("Product Conformity", ProductConformityActivity::class.java).let { click(it, R.id.btnPassed); click(it, R.id.btnSave) }
        finalize()
        assertEquals(missing(R.string.weightConformity), toast())
        // Marking weight conformity N/A is enough to count the section as done.
        section("Weight Conformity", WeightConformityActivity::class.java).let { click(it, R.id.btnNa); click(it, R.id.btnSave) }
        finalize()
        assertEquals(missing(R.string.eANCodes), toast())
        section("EAN", EANCodeActivity::class.java).let { click(it, R.id.btnPassed); click(it, R.id.btnSave) }
        finalize()
        assertEquals(missing(R.string.assortments), toast())
        section("Assortment", AssortmentActivity::class.java).let { type(it, R.id.etCartons, "5"); click(it, R.id.btnPassed); click(it, R.id.btnSave) }
        finalize()
        assertEquals(choose.getString(R.string.selectInspectionResultFirst), toast())
    }

    // ---- packing and labeling, with the barcode scanner ----

    private fun sales(total: String, sample: String): SalesActivity {
        // Counts are typed as text, so an empty total reaches the screen's own check.
        val sales = section("Packaging / Labeling", SalesActivity::class.java) as SalesActivity
        type(sales, R.id.etPackingTotalCartons, total)
        type(sales, R.id.etPackingSampleSize, sample)
        click(sales, R.id.btnStartPackingAudit)
        return sales
    }

    /** Empties the global queue of started screens, so the next one found is the one awaited. */
    private fun drain() { while (shadowOf(app).nextStartedActivity != null) Unit }

    /** Opens the carton screen for [file] and waits until its first pass over the file is done. */
    private fun cartons(from: Activity, name: String): PackagingActivity {
        // The carton screen writes its file in the background. Its first carton marked P is taken
        // to mean setup is done, and 200 ms more lets the screen catch up.
        val screen = next(from, PackagingActivity::class.java)
        waitUntil(what = "first carton") { file(name).contains("\"AuditResult\":\"P\"") }
        pump(200)
        return screen
    }

    /** Waits for the result screen the carton screen opens, checks the result the code computed and saves it. */
    private fun result(from: Activity, computed: Int, comments: String) {
        // The computed result is read from whichever button is activated.
        val result = next(from, PackagingResultActivity::class.java)
        assertTrue(result.findViewById<View>(computed).isActivated)
        type(result, R.id.etComments, comments)
        click(result, R.id.btnSave)
        assertTrue(result.isFinishing)
    }

    @Test fun checkingCartonsForPackagingAndLabelingRecordsDefectsAndTheComputedResult() {
        val sales = sales("10", "2")
        val packaging = cartons(sales, "packaging.txt")
        // Carton 1 is defective: a picture, then the defect form with a packing defect code
        type(packaging, R.id.etCartonNo, "CTN-1")
        click(packaging, R.id.btnDefective)
        // The latest dialog is the confirmation, and its Yes button leads on to the camera.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick()
        takePicture(packaging)
        // After the picture, the carton screen asks for the defect form; it is built from that
        // same request.
        val asked = shadowOf(packaging).nextStartedActivityForResult
        val defect = open(PackagingDefectActivity::class.java, asked.intent)
        click(defect, R.id.cvDefectCodes)
        val list = shadowOf(defect).nextStartedActivityForResult
        assertEquals(SearchableListActivity::class.java.name, list.intent.component!!.className)
        // The defect code list is answered directly with key 301 and its text, without building
        // the list screen.
        shadowOf(defect).receiveResult(list.intent, Activity.RESULT_OK, Intent().putExtra("Key", "301").putExtra("Value", "Wrong carton marking"))
        click(defect, R.id.btnSave)
        waitUntil(what = "defect saved") { defect.isFinishing }
        shadowOf(packaging).receiveResult(asked.intent, shadowOf(defect).resultCode, shadowOf(defect).resultIntent)
        // Approving waits until the screen has cleared isDefectAdded for the returned defect.
        waitUntil(what = "defect recorded") { !packaging.isDefectAdded }
        click(packaging, R.id.btnApproved)
        waitUntil(what = "carton 2") { packaging.findViewById<TextView>(R.id.tvCurrentCarton).text == "2" }
        type(packaging, R.id.etCartonNo, "CTN-2")
        drain()
        click(packaging, R.id.btnApproved)
        // 1 failed carton of 2 is over the audit's packFailurePercent (10)
        result(packaging, R.id.btnFailed, "Marks smudged")

        // Back on the sales screen for the labeling half, which takes its own counts.
        resume(sales)
        type(sales, R.id.etLabelingTotalCartons, "10")
        type(sales, R.id.etLabelingSampleSize, "2")
        drain()
        click(sales, R.id.btnStartLabelingAudit)
        val labeling = cartons(sales, "labeling.txt")
        drain()
        // Skipping the remaining cartons must still give a pass result for labeling.
        click(labeling, R.id.btnSkipRemaining)
        result(labeling, R.id.btnPassed, "")

        val kept = upload("quonda/save-packaging-details.php", "quonda/save-labeling-details.php", "quonda/save-packaging-defect.php/1/")
        // Each row reads Index:CartonNo:Result. Labeling rows have empty carton numbers because
        // none were typed.
        fun rows(o: JsonObject) = details(o).map { it.asJsonObject.let { d -> d["Index"].asString + ":" + d["CartonNo"].asString + ":" + d["Result"].asString } }
        val pack = kept["quonda/save-packaging-details.php"]!!
        assertEquals(listOf("F", "Marks smudged", "10", "2"), listOf("AuditResult", "Comments", "TotalCartons", "SampleSize").map { pack[it].asString })
        assertEquals(listOf("1:CTN-1:F", "2:CTN-2:P"), rows(pack))
        val label = kept["quonda/save-labeling-details.php"]!!
        assertEquals("P", label["AuditResult"].asString)
        assertEquals(listOf("1::P", "2::P"), rows(label))
        val picture = kept.entries.first { it.key.startsWith("quonda/save-packaging-defect.php/1/") }.value
        assertEquals("301", picture["DefectCode"].asString)
        assertTrue(get(picture["PictureData"].asString).size > 100)
        // No defect was recorded in labeling, so no labeling defect upload may appear.
        assertTrue(kept.keys.none { it.startsWith("quonda/save-labeling-defect.php") })

        // The report's packing part: the defective carton with its defect and picture
        val report = open(OverAllStatsActivity::class.java)
        waitUntil(what = "report") { report.findViewById<View>(R.id.llDetails).visibility == View.VISIBLE }
        val sections = report.findViewById<RecyclerView>(R.id.rvDetails)
        sections.measure(0, 0); sections.layout(0, 0, 1000, 4000)
        // Position 4 in the report's section list must be the packing part.
        sections.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        val packing = next(report, SalesActivity::class.java)
        click(packing, R.id.btnStartPackingAudit)
        val cartons = next(packing, PLReportActivity::class.java).findViewById<LinearLayout>(R.id.llParent)
        assertEquals(2, cartons.childCount)
        assertEquals("Wrong carton marking", cartons.getChildAt(0).findViewById<TextView>(R.id.tvDefects1).text.toString())
        // The defective carton must list its defect text and exactly one picture.
        assertEquals(1, cartons.getChildAt(0).findViewById<LinearLayout>(R.id.llImages).childCount)
    }

    @Test fun aScannedBarcodeFillsTheCartonsCode() {
        val packaging = next(sales("10", "2"), PackagingActivity::class.java)
        click(packaging, R.id.ivBarcode)
        val asked = shadowOf(packaging).nextStartedActivityForResult.intent
        val scanner = open(BarcodeScannerActivity::class.java, asked)
        // The camera and the detector's model are a device: the test plays the detector and hands
        // the scanner's tracker factory what it would have found.
        val barcode = Barcode().apply {
            // The corner points give the barcode a 60 x 20 box on the overlay.
            rawValue = "CTN-0042"; displayValue = "CTN-0042"
            cornerPoints = arrayOf(Point(0, 0), Point(60, 0), Point(60, 20), Point(0, 20))
        }
        @Suppress("UNCHECKED_CAST")
        val overlay = scanner.findViewById<View>(R.id.graphicOverlay) as GraphicOverlay<BarcodeGraphic>
        // onNewItem with id 1 hands over the barcode as if it had just been found. The scanner
        // must then finish with the value as its result.
        BarcodeTrackerFactory(overlay, scanner).create(barcode).onNewItem(1, barcode)
        assertTrue(scanner.isFinishing)
        shadowOf(packaging).receiveResult(asked, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("CTN-0042", packaging.findViewById<EditText>(R.id.etCartonNo).text.toString())
    }

    @Test fun aWrongCartonCountIsRefusedWithTheCodesMessage() {
        val sales = sales("", "2")
        // An empty total is refused as soon as the audit is started.
        assertEquals(sales.getString(R.string.PleaseentertheNoofTotalCartons), toast())
        // A sample of 0 is refused, and 6 of 5 cartons is refused as larger than the total.
        type(sales, R.id.etPackingTotalCartons, "5"); type(sales, R.id.etPackingSampleSize, "0")
        click(sales, R.id.btnStartPackingAudit)
        assertEquals(sales.getString(R.string.PleaseentertheNoofCartonsPicked), toast())
        type(sales, R.id.etPackingSampleSize, "6")
        click(sales, R.id.btnStartPackingAudit)
        assertEquals(sales.getString(R.string.TheNoofCartonsPickedcannot), toast())
        // None of the refusals wrote packaging.txt.
        assertEquals("", file("packaging.txt"))
    }

    // ---- attachments, additional images, signatures, airway bill ----

    private fun annex(name: String, cls: Class<out Activity>): Activity {
        // Annex screens are tiles in the lower list, not the section grid.
        val choose = open(ChooseAuditActivity::class.java)
        tile(choose, R.id.rvAnnexures, name)
        return next(choose, cls)
    }

    @Test fun anAttachedPdfAndACaptionedImageAreKeptUploadedAndServedBack() {
        val attachments = annex(app.getString(R.string.attachments), AttachmentsActivity::class.java)
        click(attachments, R.id.cvPDF)
        val pick = next(attachments, FilePickDetailsActivity::class.java)
        click(pick, R.id.cvFile)
        // The document picker answers with a content URI (named by the app's FileProvider, its bytes supplied)
        val pdf = File(app.getExternalFilesDir(null), "picked/Audit report.pdf").apply { parentFile!!.mkdirs(); writeBytes("%PDF-1.4 inspection report".toByteArray()) }
        val asked = shadowOf(pick).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        // getUriForFile throws unless this authority and the file's folder are declared for the
        // app's FileProvider.
        val uri = androidx.core.content.FileProvider.getUriForFile(app, "com.melnetro.qbeta.fileprovider", pdf)
        // The content resolver serves the file's bytes for that URI, since no real document
        // provider answers.
        shadowOf(app.contentResolver).registerInputStream(uri, pdf.inputStream())
        shadowOf(pick).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The badge counts the files picked, here one.
        assertEquals("1", pick.findViewById<TextView>(R.id.tvBadge).text)
        resume(attachments)
        assertEquals("1 " + app.getString(R.string.documentsAttached), attachments.findViewById<TextView>(R.id.tvPDF).text)

        val images = annex(app.getString(R.string.additionalImages), AdditionalImagesActivity::class.java)
        click(images, R.id.cvCamera)
        takePicture(images)
        val caption = open(AdditionalImagesCaptionActivity::class.java, shadowOf(images).nextStartedActivityForResult.intent)
        type(caption, R.id.etCaption, "Front view")
        click(caption, R.id.btnSave)
        assertTrue(caption.isFinishing)
        assertTrue(file("additional-images.txt").contains("\"Caption\":\"Front view\""))

        // The space is dropped from the name, so "Audit report.pdf" is stored under
        // "Auditreport.pdf".
        val kept = upload("quonda/save-audit-file.php/M//Auditreport.pdf")
        // The picture uploads separately, so it is awaited on its own key.
        waitUntil(what = "picture") { kept().keys.any { it.startsWith("quonda/save-audit-file.php/M//") && it.endsWith(".jpg") } }
        assertEquals("%PDF-1.4 inspection report", String(get(kept["quonda/save-audit-file.php/M//Auditreport.pdf"]!!["FileData"].asString)))
        val picture = kept().entries.first { it.key.endsWith(".jpg") }.value
        assertEquals("Front view", picture["Caption"].asString)
        assertTrue(get(picture["FileData"].asString).size > 100)
    }

    /** Draws a stroke on the signature pad of [a] (or none), then saves. */
    private fun sign(a: Activity, stroke: Boolean) {
        // The pad is given 400 x 200, so the touches land inside it. The three events draw one
        // stroke from x 20 to 300, with y = 60 + x / 10, so the middle point is at (150, 75).
        val pad = a.findViewById<com.melnetro.qbeta.app.SignatureView>(R.id.svSignature)
        pad.layout(0, 0, 400, 200)
        if (stroke) for ((action, x) in listOf(android.view.MotionEvent.ACTION_DOWN to 20f, android.view.MotionEvent.ACTION_MOVE to 150f, android.view.MotionEvent.ACTION_UP to 300f))
            // Both times are 0 and meta state is 0; only action and position vary.
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, 60f + x / 10, 0))
        click(a, R.id.btnSave)
    }

    @Test fun signingAsInspectorAndManufacturerSavesBothPicturesAndUploadsThem() {
        val signatures = annex(app.getString(R.string.signatures), SignaturesActivity::class.java)
        for (pad in listOf(R.id.ivInspector, R.id.ivManufacturer)) {
            click(signatures, pad)
            val asked = shadowOf(signatures).nextStartedActivityForResult
            val user = open(UserSignatureActivity::class.java, asked.intent)
            sign(user, true)
            assertTrue(user.isFinishing)
            shadowOf(signatures).receiveResult(asked.intent, shadowOf(user).resultCode, shadowOf(user).resultIntent)
        }
        // Both signatures are saved as JPEG files in the audit's folder.
        assertTrue(File(Common.getAuditDir(app, code, false), "inspector.jpg").length() > 100)
        assertTrue(File(Common.getAuditDir(app, code, false), "manufacturer.jpg").length() > 100)
        type(signatures, R.id.etManufacturer, "Imran Ali")
        type(signatures, R.id.etComments, "Signed on site")
        click(signatures, R.id.btnSave)
        assertTrue(signatures.isFinishing)

        val form = upload("quonda/save-signatures.php")["quonda/save-signatures.php"]!!
        // The inspector's name is filled in from the logged-in user, not typed.
        assertEquals(listOf("Ayesha Khan", "Imran Ali", "Signed on site"), listOf("Inspector", "Manufacturer", "Comments").map { form[it].asString })
        for (field in listOf("InspectorSignatures", "ManufacturerSignatures")) {
            val jpeg = get(form[field].asString)
            // FF D8 are the first two bytes of every JPEG, so both served signatures must be
            // JPEGs.
            assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        }
    }

    @Test fun anEmptySignatureIsRefused() {
        val signatures = annex(app.getString(R.string.signatures), SignaturesActivity::class.java)
        click(signatures, R.id.btnSave)
        assertEquals(signatures.getString(R.string.pleaseEnterInspectorSignature), toast())
        click(signatures, R.id.ivInspector)
        val user = open(UserSignatureActivity::class.java, shadowOf(signatures).nextStartedActivityForResult.intent)
        // A save with no stroke must be refused and leave the pad open.
        sign(user, false)
        assertEquals(user.getString(R.string.pleaseMarkTheSignature), toast())
        assertTrue(!user.isFinishing)
        assertTrue(!File(Common.getAppDir(app), "inspector.jpg").exists())
    }

    @Test fun theAirwayBillNumberAndDateAreKept() {
        val airway = annex(app.getString(R.string.airwayBillForSamples), AirwayBillActivity::class.java)
        click(airway, R.id.btnSave)
        assertEquals(airway.getString(R.string.isAirway), toast())
        // Answering yes makes the bill number required.
        click(airway, R.id.btnYes)
        click(airway, R.id.btnSave)
        assertEquals(airway.getString(R.string.enterAirway), toast())
        type(airway, R.id.etAirway, "AWB-778812")
        type(airway, R.id.etComments, "Two samples by courier")
        click(airway, R.id.btnSave)
        assertTrue(airway.isFinishing)
        val saved = JsonParser.parseString(file("airway-bill.txt")).asJsonObject
        // The saved time must have the form yyyy-MM-dd HH:mm:ss.
        assertTrue(saved["DateTime"].asString.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")))
        val form = upload("quonda/save-airway-bill.php")["quonda/save-airway-bill.php"]!!
        assertEquals(listOf("Y", "AWB-778812", "Two samples by courier"), listOf(form["Applicable"].asString, form["AirwayBill"].asString, form["Comments"].asString))
    }
}
