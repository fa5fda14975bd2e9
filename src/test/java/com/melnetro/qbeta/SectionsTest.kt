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
        waitUntil(what = "login") { prefs.getString(Common.LOGIN_DATA, "") != "" }
        // The audit as the home list hands it to the audit screens (TodaysAuditsFragment, StartAudit)
        Common.saveAuditData(app, code, synchronized(server.store()) { server.store().audits[code].toString() })
        Common.writeAuditFile(app, server.baseUrl(), code, "server.txt", true, false, false)
        Common.sUser = "1" // as MainActivity sets it on the way to the audits
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    @After fun stop() = server.stop()

    private val controllers = HashMap<Activity, ActivityController<out Activity>>()

    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls).putExtra("AuditCode", code)): T =
        Robolectric.buildActivity(cls, intent).setup().also { controllers[it.get()] = it }.get()

    /** Back on [a] from a screen it opened. */
    private fun resume(a: Activity) = controllers[a]!!.pause().resume()

    /** Waits until [from] starts another screen, checks which, and opens it. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> next(from: Activity, expected: Class<T>): T {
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
        val rv = a.findViewById<RecyclerView>(list)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 4000)
        for (i in 0 until rv.adapter!!.itemCount) {
            val item = rv.findViewHolderForAdapterPosition(i)!!.itemView
            if (item.findViewById<TextView>(R.id.tvAuditsDetails).text == name) return run { item.performClick() }
        }
        throw AssertionError("no tile $name")
    }

    private fun section(name: String, cls: Class<out Activity>): Activity {
        val choose = open(ChooseAuditActivity::class.java)
        tile(choose, R.id.rvGridLayout, name)
        return next(choose, cls)
    }

    /** Answers the camera intent [a] started with a picture written where it asked. */
    private fun takePicture(a: Activity) {
        val intent = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        val file = a.javaClass.getMethod("getPhotoFile").invoke(a) as File
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null)
    }

    private fun file(name: String) = Common.readAuditFile(app, code, name)

    /** Finalizes the audit as ChooseAuditActivity does, runs the uploader and waits for the server to hold [what]. */
    private fun upload(vararg what: String): Map<String, JsonObject> {
        Common.writeAuditFile(app, "completed", code, "completed.txt", true, false, false)
        Robolectric.buildService(SyncService::class.java, Intent(app, SyncService::class.java)).create().startCommand(0, 1)
        waitUntil(30_000, what.joinToString()) { kept().keys.let { keys -> what.all { w -> keys.any { it.startsWith(w) } } } }
        return kept()
    }

    private fun kept(): Map<String, JsonObject> = synchronized(server.store()) { HashMap(server.store().sections[code] ?: mapOf()) }
    private fun details(o: JsonObject): JsonArray = JsonParser.parseString(o["Details"].asString).asJsonArray
    private fun get(url: String) = URL(url).openStream().use { it.readBytes() }

    // ---- issue 8: product / weight conformity, EAN codes, assortment ----

    @Test fun productConformityAnswersAndPicturesAreKeptAndUploaded() {
        val pc = section("Product Conformity", ProductConformityActivity::class.java)
        val card = pc.findViewById<LinearLayout>(R.id.llProdList).getChildAt(0)
        card.findViewById<Spinner>(R.id.spnrConformity).setSelection(2)
        pump()
        assertTrue(pc.findViewById<View>(R.id.btnFailed).isActivated)
        card.findViewById<View>(R.id.ivCamera).performClick()
        takePicture(pc)
        type(pc, R.id.etComments, "Trims off")
        click(pc, R.id.btnSave)
        assertTrue(pc.isFinishing)
        val saved = JsonParser.parseString(file("p-conformity.txt")).asJsonObject
        assertEquals("F", saved["Result"].asString)
        assertEquals("2", saved["Observations"].asString)

        val kept = upload("quonda/save-product-conformity.php", "quonda/save-audit-file.php/PC/")
        val form = kept["quonda/save-product-conformity.php"]!!
        assertEquals("Trims off", form["Comments"].asString)
        assertTrue(!form.has("Pictures"))
        val picture = kept.entries.first { it.key.startsWith("quonda/save-audit-file.php/PC/") }.value
        assertEquals("2", picture["Serial"].asString)
        assertTrue(get(picture["FileData"].asString).size > 100)
    }

    @Test fun weightsGiveTheToleranceResultAndAreKept() {
        val wc = section("Weight Conformity", WeightConformityActivity::class.java)
        val row = wc.findViewById<LinearLayout>(R.id.llStyleColorsF).getChildAt(0)
        for ((sample, weight, result) in listOf(Triple(R.id.llSample1, "185", R.string.passed), Triple(R.id.llSample2, "190", R.string.failed))) {
            row.findViewById<View>(sample).performClick()
            val details = next(wc, WeightConformityDetailsActivity::class.java)
            assertEquals("171.00 - 189.00 gsm", details.findViewById<TextView>(R.id.tvRange).text)
            type(details, R.id.etWeight, weight)
            assertEquals(details.getString(result), details.findViewById<TextView>(R.id.tvResult).text)
            click(details, R.id.btnSave)
            assertTrue(details.isFinishing)
        }
        click(wc, R.id.btnFailed)
        click(wc, R.id.btnSave)
        val sent = details(upload("quonda/save-weight-conformity.php")["quonda/save-weight-conformity.php"]!!)
        assertEquals(listOf("185" to "P", "190" to "F"), sent.map { it.asJsonObject.let { o -> o["Weight"].asString to o["Result"].asString } }.sortedBy { it.first })
    }

    @Test fun eanCodesAreCheckedAgainstTheExpectedCodeAndKept() {
        val ean = section("EAN", EANCodeActivity::class.java)
        ean.findViewById<LinearLayout>(R.id.llStyleSize).getChildAt(0).performClick()
        val details = next(ean, EANCodeDetailsActivity::class.java)
        val rows = details.findViewById<LinearLayout>(R.id.llCodes)
        assertEquals(2, rows.childCount)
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
        assertEquals(listOf("Hang tag:P", "Carton:F"), codes.map { it.asJsonObject.let { c -> c["Position"].asString + ":" + c["Result"].asString } })
    }

    @Test fun anAssortmentOfCartonsIsKept() {
        val asm = section("Assortment", AssortmentActivity::class.java)
        type(asm, R.id.etCartons, "10")
        click(asm, R.id.llDone)
        click(asm, R.id.llAddCarton)
        val carton = next(asm, AssortmentDetailsActivity::class.java)
        carton.findViewById<Spinner>(R.id.spnrCountryBlock).setSelection(1)
        carton.findViewById<Spinner>(R.id.spnrDefect).setSelection(2)
        type(carton, R.id.etNoOfDefects, "3")
        click(carton, R.id.btnSave)
        resume(asm)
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
        assertEquals(listOf<String>(), Common.listOfFiles(app, code, "")!!.filter { it != "server.txt" })
    }

    @Test fun theseSectionsSatisfyFinalizesMandatoryChecks() {
        val choose = open(ChooseAuditActivity::class.java)
        fun finalize() = click(choose, R.id.btnFinalize)
        fun missing(section: Int) = choose.getString(R.string.please) + " " + choose.getString(R.string.complete) + " " +
            choose.getString(section) + " " + choose.getString(R.string.first)
        finalize()
        assertEquals(missing(R.string.productConformity), toast())
        section("Product Conformity", ProductConformityActivity::class.java).let { click(it, R.id.btnPassed); click(it, R.id.btnSave) }
        finalize()
        assertEquals(missing(R.string.weightConformity), toast())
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

    // ---- issue 9: packing and labeling, with the barcode scanner ----

    private fun sales(total: String, sample: String): SalesActivity {
        val sales = section("Packaging / Labeling", SalesActivity::class.java) as SalesActivity
        type(sales, R.id.etPackingTotalCartons, total)
        type(sales, R.id.etPackingSampleSize, sample)
        click(sales, R.id.btnStartPackingAudit)
        return sales
    }

    @Test fun aScannedBarcodeFillsTheCartonsCode() {
        val packaging = next(sales("10", "2"), PackagingActivity::class.java)
        click(packaging, R.id.ivBarcode)
        val asked = shadowOf(packaging).nextStartedActivityForResult.intent
        val scanner = open(BarcodeScannerActivity::class.java, asked)
        // The camera and the detector's model are a device: the test plays the detector and hands
        // the scanner's tracker factory what it would have found.
        val barcode = Barcode().apply {
            rawValue = "CTN-0042"; displayValue = "CTN-0042"
            cornerPoints = arrayOf(Point(0, 0), Point(60, 0), Point(60, 20), Point(0, 20))
        }
        @Suppress("UNCHECKED_CAST")
        val overlay = scanner.findViewById<View>(R.id.graphicOverlay) as GraphicOverlay<BarcodeGraphic>
        BarcodeTrackerFactory(overlay, scanner).create(barcode).onNewItem(1, barcode)
        assertTrue(scanner.isFinishing)
        shadowOf(packaging).receiveResult(asked, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("CTN-0042", packaging.findViewById<EditText>(R.id.etCartonNo).text.toString())
    }

    @Test fun aWrongCartonCountIsRefusedWithTheCodesMessage() {
        val sales = sales("", "2")
        assertEquals(sales.getString(R.string.PleaseentertheNoofTotalCartons), toast())
        type(sales, R.id.etPackingTotalCartons, "5"); type(sales, R.id.etPackingSampleSize, "0")
        click(sales, R.id.btnStartPackingAudit)
        assertEquals(sales.getString(R.string.PleaseentertheNoofCartonsPicked), toast())
        type(sales, R.id.etPackingSampleSize, "6")
        click(sales, R.id.btnStartPackingAudit)
        assertEquals(sales.getString(R.string.TheNoofCartonsPickedcannot), toast())
        assertEquals("", file("packaging.txt"))
    }

    // ---- issue 10: attachments, additional images, signatures, airway bill ----

    private fun annex(name: String, cls: Class<out Activity>): Activity {
        val choose = open(ChooseAuditActivity::class.java)
        tile(choose, R.id.rvAnnexures, name)
        return next(choose, cls)
    }

    @Test fun theAirwayBillNumberAndDateAreKept() {
        val airway = annex(app.getString(R.string.airwayBillForSamples), AirwayBillActivity::class.java)
        click(airway, R.id.btnSave)
        assertEquals(airway.getString(R.string.isAirway), toast())
        click(airway, R.id.btnYes)
        click(airway, R.id.btnSave)
        assertEquals(airway.getString(R.string.enterAirway), toast())
        type(airway, R.id.etAirway, "AWB-778812")
        type(airway, R.id.etComments, "Two samples by courier")
        click(airway, R.id.btnSave)
        assertTrue(airway.isFinishing)
        val saved = JsonParser.parseString(file("airway-bill.txt")).asJsonObject
        assertTrue(saved["DateTime"].asString.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")))
        val form = upload("quonda/save-airway-bill.php")["quonda/save-airway-bill.php"]!!
        assertEquals(listOf("Y", "AWB-778812", "Two samples by courier"), listOf(form["Applicable"].asString, form["AirwayBill"].asString, form["Comments"].asString))
    }
}
