package com.melnetro.qbeta

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.Screens.pump
import com.melnetro.qbeta.Screens.waitUntil
import device.ETape
import com.google.gson.JsonObject
import org.json.JSONObject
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import server.StandInServer
import java.io.File

/** Section 12: measuring sizes and samples against their specs, the e-tape, the POM order, the upload. */
@RunWith(RobolectricTestRunner::class)
class MeasurementsTest {
    /**
     * Created fresh before each test and stopped after it; its store is what the upload assertions
     * read.
     */
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)

    /**
     * Uploads are reset and the app is pointed at the new server before logging in, because the
     * login request goes to Common.SERVER_PROD. The wait for LoggedIn to read Y keeps every test
     * from starting before the login response has been handled.
     */
    @Before fun start() {
        Screens.resetUploads()
        server = StandInServer()
        server.start()
        Common.SERVER_PROD = server.baseUrl()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText("ayesha")
        login.findViewById<EditText>(R.id.etPassword).setText("ayesha123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil(what = "login") { prefs.getString("LoggedIn", "") == "Y" }
    }

    @After fun stop() = server.stop()

    /** The audit's data as the app fetches it (audit-data.php), kept as its working copy the way the today list does. */
    private fun loadAudit(code: String) {
        // The fetch is asynchronous, so the wait polls the cached copy until it is no longer empty
        // before parsing it.
        Common.getAuditDataAPI(app, code)
        waitUntil(what = "audit data") { Common.getAuditDataSch(app, code) != "" }
        // Only data.auditData of the response is saved as the working copy.
        val data = JSONObject(Common.getAuditDataSch(app, code)).getJSONObject("data").getJSONObject("auditData")
        Common.saveAuditData(app, code, data.toString())
        Common.getAuditDir(app, code, true)  // made when the audit is started (StartAudit)
    }

    /**
     * The new screen is built with setup(), so it is created, started and resumed before it is
     * returned.
     */
    private fun <T : Activity> next(from: Activity, expected: Class<T>): T =
        Robolectric.buildActivity(expected, started(from, expected)).setup().get()

    private fun started(from: Activity, expected: Class<out Activity>): Intent {
        var started: Intent? = null
        // The queue is global and also holds e.g. the permission requests; those are passed over.
        try {
            waitUntil(what = "start of ${expected.simpleName}") {
                // Each poll drains the queue until it finds an intent for the expected class or
                // runs dry. Intents passed over are consumed, so a later call cannot see them
                // again.
                generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == expected.name }
                    ?.also { started = it } != null
            }
        } catch (e: AssertionError) {
            // On a timeout the latest toast is added to the message, since a screen that refuses
            // to move on may say why in a toast.
            throw AssertionError("${e.message}; last toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
        }
        // waitUntil returns only once started has been set, so the !! does not throw here.
        return started!!
    }

    /** The audit goes up once finalised (completed.txt, as ChooseAudit writes it). */
    private fun upload(code: String) {
        // The completed marker is written first; syncAudits then requests SyncService, and that
        // sync is what sends the audit's files.
        Common.writeAuditFile(app, "completed", code, "completed.txt", true, false, false)
        Common.syncAudits(app)
        // Robolectric records the started service instead of running it, so its intent is taken
        // from the queue and the service is created and given one start command by hand.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == SyncService::class.java.name }
        Robolectric.buildService(SyncService::class.java, intent).create().startCommand(0, 1)
    }

    private fun section(code: String): MeasurementAuditActivity {
        loadAudit(code)
        // SectionId 12 selects the measurement section, the section named in the class comment.
        val intent = Intent(app, MeasurementAuditActivity::class.java).putExtra("AuditCode", code).putExtra("SectionId", "12")
        return Robolectric.buildActivity(MeasurementAuditActivity::class.java, intent).setup().get()
    }

    /** Opens a selector card and taps one of its rows. */
    private fun pick(a: Activity, card: Int, list: Int, position: Int) {
        // The card opens the list, and pump lets it be shown and laid out; without it
        // findViewHolderForAdapterPosition finds no holder and the !! throws.
        a.findViewById<View>(card).performClick()
        pump()
        a.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        pump()
    }

    /** Measurement section of S1101 → start screen: size (0 S, 1 M, 2 L), full body → calculation screen with its rows. */
    private fun measure(size: Int): MeasurementCalculationActivity {
        // The section screen's Add specs button leads to the start screen, where size and audit
        // type must both be picked before Continue opens the calculation screen.
        val start = next(section("S1101").also { it.findViewById<View>(R.id.btnAddSpecs).performClick() }, MeasurementStartActivity::class.java)
        pick(start, R.id.cvSize, R.id.rvSize, size)
        pick(start, R.id.cvAuditType, R.id.rvAuditType, 0)
        start.findViewById<View>(R.id.btnContinueAudit).performClick()
        val calc = next(start, MeasurementCalculationActivity::class.java)
        // Rows appear only once the points have loaded, so the wait keeps the tests from reading
        // an empty list.
        waitUntil(what = "points") { rows(calc).childCount > 0 }
        return calc
    }

    private fun rows(calc: Activity) = calc.findViewById<RecyclerView>(R.id.rvCalculation)
    /**
     * getChildAt counts laid-out child views, not adapter positions, so these helpers reach only
     * rows the RecyclerView has laid out.
     */
    private fun row(calc: Activity, i: Int) = rows(calc).getChildAt(i)
    private fun finding(calc: Activity, i: Int) = row(calc, i).findViewById<EditText>(R.id.etFindings)
    private fun deviation(calc: Activity, i: Int) = row(calc, i).findViewById<TextView>(R.id.tvDeviation)

    /** Back on the sample list, the audit is uploaded: the one sample the server keeps. */
    private fun uploadedSample(calc: Activity): JsonObject {
        // The calculation screen is followed to the sample list before the upload starts.
        next(calc, MeasurementListActivity::class.java)
        upload("S1101")
        // The sample file disappearing is taken as the sign that the upload has finished.
        waitUntil(what = "upload") { !Common.isAuditFileExist(app, "S1101", "measurements-1.txt") }
        // single() fails if the server holds no sample or more than one, so each test must submit
        // exactly one sample before calling this.
        return server.store().sections["S1101"]!!.filterKeys { it.startsWith("save-sample-specs:") }.values.single()
    }

    private fun submit(calc: Activity): JSONObject {
        calc.findViewById<View>(R.id.btnSubmit).performClick()
        // Submitting writes measurements-1.txt; the wait covers the write, and pump lets the
        // screen finish what follows it.
        waitUntil(what = "saved sample") { Common.isAuditFileExist(app, "S1101", "measurements-1.txt") }
        pump()
        return JSONObject(Common.readAuditFile(app, "S1101", "measurements-1.txt"))
    }

    @Test fun aSampleIsMarkedAgainstTheSizesTolerancesAndReachesTheServer() {
        val calc = measure(2)  // L: chest 52 ±1, body length 72 ±1.5 and six more points, more rows than the screen holds
        assertEquals(8, rows(calc).childCount)
        // The values fill points 1 to 8 in order. With chest 52 ±1, the value 52.5 lies inside 51
        // to 53 and is marked w. With body length 72 ±1.5, the value 75 lies beyond 73.5 and is
        // marked o.
        val values = listOf("52.5", "75", "24", "46", "19", "51", "25", "3")
        values.forEachIndexed { i, v -> finding(calc, i).setText(v) }
        assertEquals("w", deviation(calc, 0).contentDescription)  // inside the band
        assertEquals("o", deviation(calc, 1).contentDescription)  // outside it
        val saved = submit(calc)
        assertEquals("F", saved.getString("Result"))  // 1 of 8 points out is over the audit's 10 %
        val kept = uploadedSample(calc)
        // The server copy must carry the set, the PO size and the sample number, along with every
        // point value exactly as typed, so 52.5 stays "52.5".
        assertEquals("1", kept.get("SetId").asString)
        assertEquals("3", kept.get("PoSize").asString)
        assertEquals("1", kept.get("SampleNo").asString)
        assertEquals("F", kept.get("Result").asString)
        values.forEachIndexed { i, v -> assertEquals(v, kept.get("Point${i + 1}").asString) }
    }

    @Test fun anEmptyValueCountsAsNotMeasuredAndDoesNotFail() {
        val calc = measure(0)  // S: chest 48 ±1, body length 68 ±1.5
        finding(calc, 0).setText("48")  // body length is left unmeasured
        // An untouched point is marked a rather than o. It is not counted as out, so the one
        // measured point, 48 against 48 ±1, gives a pass.
        assertEquals("a", deviation(calc, 1).contentDescription)
        assertEquals("P", submit(calc).getString("Result"))
        val kept = uploadedSample(calc)
        assertEquals("P", kept.get("Result").asString)
        assertEquals("48", kept.get("Point1").asString)
        // The unmeasured point still reaches the server, as an empty string.
        assertEquals("", kept.get("Point2").asString)
    }

    @Test fun aReadingFromTheETapeLandsInTheFocusedPoint() {
        // Scan and connect permissions and an enabled adapter are in place before the screens
        // open, and the fake tape is registered as a scan result carrying its advertisement.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        val tape = ETape()
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("eTape") }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(tape.advertisement(device))

        val calc = measure(1)
        // The start screen asked for the e-tape service; the system starts it, and the tape is found and connected.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == BluetoothService::class.java.name }
        // Running the service by hand starts its work, and pump lets the scan and the connection
        // attempt run; single() below requires exactly one GATT connection to the device.
        Robolectric.buildService(BluetoothService::class.java, started).create().startCommand(0, 1)
        pump()
        val gatt = shadowOf(device).bluetoothGatts.single()
        // The tape's service and its reading characteristic are made discoverable and notifiable
        // before the connection is reported, so discovery and notification setup can succeed once
        // it is.
        shadowOf(gatt).addDiscoverableService(tape.service)
        shadowOf(gatt).allowCharacteristicNotification(tape.reading)
        shadowOf(gatt).notifyConnection(device.address)
        waitUntil(what = "tape connected") { Common.bEtapeConnected }

        // A reading goes to whichever point has focus, so point 1 is focused first.
        finding(calc, 0).requestFocus()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, tape.measure(20.0))  // 20 in
        waitUntil(what = "reading") { finding(calc, 0).text.isNotEmpty() }
        assertEquals("50.80", finding(calc, 0).text.toString())  // the audit measures in cm
        // The 20 in reading becomes 20 × 2.54 = 50.8 and is shown with two decimals. The field's
        // content description turns to Y, and focus moves on to point 2, ready for the next
        // reading.
        assertEquals("Y", finding(calc, 0).contentDescription)
        assertEquals("w", deviation(calc, 0).contentDescription)
        assertTrue(finding(calc, 1).hasFocus())
    }

    @Test fun theSortedOrderIsKeptAndUsedWhenMeasuring() {
        val section = section("S1101")
        assertEquals(View.VISIBLE, section.findViewById<View>(R.id.btnSortPoms).visibility)  // sortPoms = Y
        section.findViewById<View>(R.id.btnSortPoms).performClick()
        val sort = next(section, MeasurementsSortActivity::class.java)
        // The adapter is set only once the points have loaded, so the wait must come before any
        // move.
        waitUntil(what = "points to sort") { sort.rvSortAdapter != null }
        sort.rvSortAdapter!!.onMoveItem(1, 0)  // body length before chest width
        sort.findViewById<View>(R.id.btnSave).performClick()
        // The order is saved per set as point → position: body length (Point2) is now first and
        // chest width (Point1) second.
        val order = JSONObject(Common.readAuditFile(app, "S1101", "sorted-specs-1.txt"))
        assertEquals(1, order.getInt("Point2"))
        assertEquals(2, order.getInt("Point1"))

        val calc = measure(0)
        // The calculation screen lists the points in the saved order, so its first row is point 2.
        assertEquals("2", row(calc, 0).findViewById<TextView>(R.id.tvPoint).contentDescription)
        assertEquals("1", row(calc, 1).findViewById<TextView>(R.id.tvPoint).contentDescription)

        upload("S1101")
        // As with samples, removal of the order file marks the end of its upload; the server keeps
        // the order under save-poms-order:1.
        waitUntil(what = "order upload") { !Common.isAuditFileExist(app, "S1101", "sorted-specs-1.txt") }
        val kept = server.store().sections["S1101"]!!["save-poms-order:1"]!!
        assertEquals("1", kept.get("Point2").asString)
        assertEquals("2", kept.get("Point1").asString)
    }

    @Test fun multipleSizesSwitchAndKeepTheirValues() {
        val section = section("S1104")  // specsFlow M: set A, one style, sizes S and M
        section.findViewById<View>(R.id.btnAddSpecs).performClick()
        // The controller is kept rather than only its activity, so the screen can be recreated
        // below.
        val sizesScreen = Robolectric.buildActivity(MeasurementMultipleSizesActivity::class.java,
            started(section, MeasurementMultipleSizesActivity::class.java)).setup()
        var sizes = sizesScreen.get()
        assertEquals(2, sizes.findViewById<LinearLayout>(R.id.llSizes1).childCount)  // the one style chose itself
        sizes.findViewById<View>(R.id.btnContinueAudit).performClick()  // so did the one set, but no type is chosen yet
        // Continue is refused with a toast naming the missing audit type.
        assertEquals("${sizes.getString(R.string.select)} ${sizes.getString(R.string.auditType)}", ShadowToast.getTextOfLatestToast())
        sizes.findViewById<View>(R.id.cvMMS).performClick()
        pump()
        sizes = sizesScreen.recreate().get()  // a rotation with the sheet open closes it
        pump()
        // Recreation builds the sheet again without its constructor arguments; its onCreate sees
        // no callback and dismisses it, so no sheet is left.
        assertTrue(sizes.supportFragmentManager.fragments.none { it is MultipleMeasurementSizeBottomSheet })
        sizes.findViewById<View>(R.id.cvMMS).performClick()
        pump()
        // The sheet's view is a ScrollView whose first child is the list. In that list, child 0 is
        // the title and child 1 the first set's row, which is why index 1 is tapped.
        val sheet = sizes.supportFragmentManager.fragments.filterIsInstance<MultipleMeasurementSizeBottomSheet>().single()
        ((sheet.requireView() as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1).performClick()  // Set A
        pump()
        // Picking the set reports its id, 1, which the screen holds as the card's content
        // description.
        assertEquals("1", sizes.findViewById<TextView>(R.id.tvMMS).contentDescription)
        pick(sizes, R.id.cvAuditType, R.id.rvAuditType, 0)  // full body
        sizes.findViewById<View>(R.id.btnContinueAudit).performClick()
        val page = Robolectric.buildActivity(AuditMeasurementPageActivity::class.java,
            started(sizes, AuditMeasurementPageActivity::class.java)).setup()
        fun spec(i: Int) = page.get().findViewById<LinearLayout>(R.id.llSpecs).getChildAt(i)
        // Each call opens the calculation screen from a size's Measure button, expects one row per
        // value, submits and returns through the sample list. Pausing and resuming the page
        // refreshes the sample counts it shows.
        fun measureSize(i: Int, vararg values: String) {
            spec(i).findViewById<View>(R.id.btnMeasure).performClick()
            val calc = next(page.get(), MeasurementCalculationActivity::class.java)
            waitUntil(what = "points") { rows(calc).childCount == values.size }
            values.forEachIndexed { p, v -> finding(calc, p).setText(v) }
            calc.findViewById<View>(R.id.btnSubmit).performClick()
            next(calc, MeasurementListActivity::class.java)
            page.pause().resume()
        }
        // Reads the Finding of each entry in a sample file's Specs array, in order.
        fun findings(file: String) = JSONObject(Common.readAuditFile(app, "S1104", file)).getJSONArray("Specs")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("Finding") } }

        measureSize(0, "48.5", "68")  // S
        measureSize(1, "50", "73")    // M
        measureSize(0, "47", "69")    // S again: its second sample
        // S has two of its three samples measured and M one of three.
        assertEquals("2 / 3", spec(0).findViewById<TextView>(R.id.tvSamples).text.toString())
        assertEquals("1 / 3", spec(1).findViewById<TextView>(R.id.tvSamples).text.toString())
        // measurements-<set>-<style>-<PO size>-<size>-<sample>.txt
        assertEquals(listOf("48.5", "68"), findings("measurements-1-1-1-1-1.txt"))
        assertEquals(listOf("47", "69"), findings("measurements-1-1-1-1-2.txt"))
        assertEquals(listOf("50", "73"), findings("measurements-1-1-2-2-1.txt"))
        assertEquals("F", JSONObject(Common.readAuditFile(app, "S1104", "measurements-1-1-2-2-1.txt")).getString("Result"))
    }

    @Test fun aSpokenValueLandsInTheFocusedPoint() {
        // Speech input is switched on through the login data's text2Speech flag, written
        // synchronously with commit before the calculation screen opens.
        val login = Common.getLoginData(app).also { it.data!!.loginData!!.user!!.text2Speech = "Y" }
        app.getSharedPreferences("Info", Context.MODE_PRIVATE).edit().putString(Common.LOGIN_DATA, com.google.gson.Gson().toJson(login)).commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val calc = measure(1)
        assertEquals(View.VISIBLE, calc.findViewById<View>(R.id.llMic).visibility)
        calc.findViewById<View>(R.id.llMic).performClick()  // listens, with the first point focused
        val recogniser = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recogniser.lastRecognizerIntent.action)
        // The recogniser reports "50.5 ok". The number lands in the focused point formatted as
        // 50.50, just as an e-tape reading would, and focus moves on to point 2.
        recogniser.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("50.5 ok")) })
        pump()
        assertEquals("50.50", finding(calc, 0).text.toString())
        assertEquals("Y", finding(calc, 0).contentDescription)
        assertEquals("w", deviation(calc, 0).contentDescription)
        assertTrue(finding(calc, 1).hasFocus())
    }
}
