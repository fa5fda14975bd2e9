/*
 * Collects measured values for every measurement point of one size of one sample in an audit,
 * shows how far each value is from its spec, and saves the set as JSON. onCreate takes the audit,
 * sample and size from the intent. init parses the stored audit JSON, and getSizeSpecs then builds
 * and sorts the point list on a background task before binding it to the RvCalculation adapter,
 * which prefills rows from any earlier saved file. Values typed by hand or delivered by the
 * ETAPE_READING broadcast go into the focused row, and every text change reruns
 * calculateDeviation, which leaves a one-letter code in the deviation view's contentDescription.
 * saveMeasurements reads the rows back from the views, counts the "o" codes to decide pass or
 * fail, and writes the audit file whose name setAvailableData reads.
 */
package com.melnetro.qbeta.protoware

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.Common.Companion.bEtapeConnected
import com.melnetro.qbeta.Common.Companion.executeAsyncTask
import com.melnetro.qbeta.Common.Companion.getLoginData
import com.melnetro.qbeta.Common.Companion.getStatus
import com.melnetro.qbeta.Common.Companion.hasPermissions
import com.melnetro.qbeta.Common.Companion.showToast
import com.melnetro.qbeta.Common.Companion.status
import com.melnetro.qbeta.MeasurementCalculationActivity.MeasurementData
import com.melnetro.qbeta.MeasurementCalculationActivity.MeasurementPoint
import com.melnetro.qbeta.MeasurementCalculationActivity.Specs
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits

import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Objects

/**
 * The screen's state is kept in fields that the broadcast receivers and the adapter read directly,
 * so the adapter is an inner class.
 */
@Suppress("LocalVariableName")
class pMeasurementCalculationActivity : BaseActivity() {
    /**
     * Comes from the "AuditCode" extra and keys both the shared-preferences entry and the audit
     * file location.
     */
    var auditCode : String = ""
    /**
     * Replaced in init by the parsed audit JSON, which supplies sizeSpecs and measurementsUnit.
     */
    var auditData : Audits = Audits()
    /**
     * Set in onResume to true when a bonded Bluetooth device's name starts with "alt" in any case;
     * while true, the icon is left alone and every saved spec is marked etape "Y".
     */
    private var isEtapeOn : Boolean = false
    /**
     * onResume runs again after the permission dialog closes, so this flag keeps the dialog from
     * being launched more than once per activity instance.
     */
    private var btPermissionRequested = false
    /**
     * Stays null until getSizeSpecs' result callback binds the list; saveMeasurements then has no
     * rows to read.
     */
    var rvCalculationAdapter : RvCalculation? = null
    var sSize : String = ""
    /**
     * Selects the size spec in auditData and forms part of the saved file name, together with
     * sSample.
     */
    var sSizeId : String = ""
    var sSample : String = ""
    var progressBox : ProgressBox = ProgressBox()
    /**
     * Filled on the background task and handed to the adapter as the same instance, so its order
     * is the row order.
     */
    val lMeasurementPoints: java.util.ArrayList<MeasurementPoint> = java.util.ArrayList<MeasurementPoint>()
    /**
     * Holds the saved measurements for this sample and size; a non-empty value makes
     * onBindViewHolder prefill the rows.
     */
    var readMeasurementData: String = ""
    var tvAuditCode: TextView? = null
    var tvSize: TextView? = null
    var rvCalculation: RecyclerView? = null
    var llViewMore: LinearLayout? = null
    /**
     * The callback does not look at the results; whether access was granted is found by the next
     * permission check in onResume.
     */
    private val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        permissions.entries.forEach {
        }
    }
    /**
     * Each of the four extras must be present, since !! throws when one is missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_pmeasurement_calculation)
        auditCode = intent.getStringExtra("AuditCode")!!
        sSample = intent.getStringExtra("Sample")!!
        sSize = intent.getStringExtra("Size")!!
        sSizeId = intent.getStringExtra("SizeId")!!
        init()
    }

    @Suppress("NAME_SHADOWING")
    private fun eventCall() {
        findViewById<View>(R.id.btnSubmit).setOnClickListener {
            try { progressBox.show(context) }catch (ex: Exception) { ex.printStackTrace() }
            saveMeasurements()
        }
    }

    /**
     * On API 31 and above without BLUETOOTH_CONNECT, permission is asked for once; otherwise the
     * bonded devices are scanned. A missing adapter or a security error ends in the catch and
     * leaves isEtapeOn unchanged.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!btPermissionRequested) {
                    btPermissionRequested = true
                    requestMultiplePermissions.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
                }
            } else {
                // Example: with bonded devices "Headset" and "Alt01", the first sets false and the
                // second sets true and breaks. With no bonded devices the earlier value stays.
                for (name in BluetoothAdapter.getDefaultAdapter().bondedDevices) {
                    if (name.name.lowercase().startsWith("alt")) {
                        isEtapeOn = true
                        break
                    }else {
                        isEtapeOn = false
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * auditData must be parsed before setAvailableData runs, because getSizeSpecs reads
     * auditData.sizeSpecs, and rvCalculation must be found before its result callback attaches the
     * adapter.
     */
    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text = getString(R.string.auditCode) + " " + auditCode
        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMoreProtoware(context, auditCode, llViewMore!!)
        val info = getSharedPreferences("Info", Context.MODE_PRIVATE)
        // The audit JSON is stored under the key "<auditCode>AuditData".
        val sAudit = info.getString("${auditCode}AuditData", "")
        auditData = Gson().fromJson(sAudit, Audits::class.java)
        eventCall()
        rvCalculation = findViewById(R.id.rvCalculation)
        setAvailableData()
        tvSize = findViewById(R.id.tvSize)
        tvSize!!.text = getString(R.string.size) + " " + sSize
    }

    /**
     * Shows the spinner that getSizeSpecs' result callback dismisses, and registers five receivers
     * that onDestroy unregisters.
     */
    private fun setAvailableData() {
        try { progressBox.show(context) }catch (ex: Exception) { ex.printStackTrace() }
        getSizeSpecs(sSizeId)
        // From API 26 on, each receiver is registered with RECEIVER_NOT_EXPORTED; older versions
        // use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerReceiver(brEtapeReading, IntentFilter("ETAPE_READING"), RECEIVER_NOT_EXPORTED) else registerReceiver(brEtapeReading, IntentFilter("ETAPE_READING"))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerReceiver(brBluetoothStatus, IntentFilter("BLUETOOTH_STATUS"), RECEIVER_NOT_EXPORTED) else registerReceiver(brBluetoothStatus, IntentFilter("BLUETOOTH_STATUS"))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerReceiver(brLocationStatus, IntentFilter("LOCATION_STATUS"), RECEIVER_NOT_EXPORTED) else registerReceiver(brLocationStatus, IntentFilter("LOCATION_STATUS"))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"), RECEIVER_NOT_EXPORTED) else registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerReceiver(brEtapeLog, IntentFilter("ETAPE_LOG"), RECEIVER_NOT_EXPORTED) else registerReceiver(brEtapeLog, IntentFilter("ETAPE_LOG"))
        // On first creation onResume has not run yet, so isEtapeOn is still false here and the
        // icon follows bEtapeConnected.
        if (!isEtapeOn) {
            if (bEtapeConnected) {
                findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_etape_connected)
            } else {
                findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_specs_n)
            }
        }

        // The result block starts hidden; brEtapeReading later moves focus to it once the last
        // visible row is filled.
        findViewById<View>(R.id.llResult).visibility = View.GONE
        setupConnectivity()
        // The name pattern matches the one saveMeasurements writes, so reopening the same sample
        // and size shows its saved findings.
        readMeasurementData = Common.readAuditFile(context,
            auditCode, "measurements-${sSample}-$sSizeId.txt")
    }

    /**
     * Runs the lookup off the main thread and reports through status and getStatus. ERROR shows a
     * toast and closes the screen; any other status binds the adapter and reveals the conformity
     * block.
     */
    private fun getSizeSpecs(sizeId: String) {
        executeAsyncTask(lifecycleScope, {}, {
            for (sizeSpecs in auditData.sizeSpecs!!) {
                if (sizeSpecs.sizeId.toString().equals(sizeId, true)) {
                    for (point in sizeSpecs.points!!) {
                        val sPointId = point.pointId.toString()
                        val sPoint = point.pointName!!
                        val sNature = point.nature!!
                        val sSpecs = point.specs.toString()
                        val sTolerance = point.tolerance!!
                        val fMinusTolerance = point.minusTolerance!!
                        val fPlusTolerance = point.plusTolerance!!
                        val iPosition = point.position!!
                        // Each point gets an empty heading and a multiplier of 1.
                        lMeasurementPoints.add(MeasurementPoint(sPointId, sPoint, sNature,
                            sSpecs, sTolerance, fMinusTolerance, fPlusTolerance, iPosition, sHeading = "", iMultiplier = 1))
                    }
                    // Only the first size spec whose id matches, ignoring case, contributes
                    // points.
                    break
                }
            }
            // Uses MeasurementPoint's natural ordering, which fixes the row order and, through
            // alData, the order in which points are saved.
            lMeasurementPoints.sort()

            // No matching size spec or no points leads to the ERROR branch, which finishes the
            // activity.
            if (lMeasurementPoints.size > 0) {
                status("OK", "Y")
            } else {
                status("ERROR", getString(R.string.noSizeSpecsFound))
            }
        }, {
            val stat = getStatus(it)
            // The comparison is case-sensitive and matches the "ERROR" written by the background
            // block.
            if (stat.status.equals("ERROR", ignoreCase = false)) {
                showToast(context, stat.message!!)
                finish()
            } else {
                val layoutManager = LinearLayoutManager(this)
                rvCalculation!!.layoutManager = layoutManager
                rvCalculationAdapter =
                    RvCalculation(this, lMeasurementPoints)
                rvCalculation!!.adapter = rvCalculationAdapter
                // Turned off so the list scrolls together with the surrounding NestedScrollView.
                rvCalculation!!.isNestedScrollingEnabled = false
                findViewById<View>(R.id.llMeasurementConformity).visibility = View.VISIBLE
            }
            // Runs on both branches, so the spinner from setAvailableData is always dismissed.
            try { progressBox.dialog.dismiss();progressBox.dialog.hide() }catch (ex: Exception) { ex.printStackTrace() }
        })
    }

    /**
     * Turns the spec into a float (decimal, "a/b" or "w a/b") and compares the finding with it.
     * The result goes into text, color and a contentDescription code: "a" for blank or equal, "w"
     * for inside tolerance, "o" for outside. Example: spec "1 1/2" is 1.5 with tolerances 0.25 and
     * 0.25. Finding "1.6" lies in [1.25, 1.75] and shows "+ 0.1" in orange with "w". Finding "2"
     * shows "+ 0.5" in red with "o".
     */
    @SuppressLint("SetTextI18n")
    fun calculateDeviation(
        sSpecs: String,
        fMinusTolerance: Float,
        fPlusTolerance: Float,
        sFindings: String,
        tvDeviation: TextView
    ) {
        var deviation = 0.0f
        // A non-blank value that will not parse, such as "abc", is compared as 0; a blank or
        // whitespace-only value also becomes 0 but takes the blank branch below.
        val find = try { if (!sFindings.equals("", true)) sFindings.toFloat() else 0.toFloat() } catch (e: Exception) { e.printStackTrace(); 0.toFloat() }
        val findings = find
        var specs = 0.0f
        var isException = false
        try {
            // The mixed form splits on a single space, so "1  1/2" with two spaces leaves an empty
            // fraction part, fails to index and ends in the "-" branch.
            specs = if (sSpecs.contains("/")) {
                if (sSpecs.contains(" ")) {
                    // mixed fraction such as "1 1/2"
                    val sParts = sSpecs.split(" ".toRegex()).toTypedArray()
                    val sFraction = sParts[1].split("/".toRegex()).toTypedArray()
                    val sWhole = sParts[0].trim { it <= ' ' }
                    val sNumerator = sFraction[0].trim { it <= ' ' }
                    val sDenominator = sFraction[1].trim { it <= ' ' }
                    sWhole.toFloat() + (sNumerator.toFloat() / sDenominator.toFloat())
                } else {
                    val sFraction = sSpecs.split("/".toRegex()).toTypedArray()
                    val sNumerator = sFraction[0].trim { it <= ' ' }
                    val sDenominator = sFraction[1].trim { it <= ' ' }
                    sNumerator.toFloat() / sDenominator.toFloat()
                }
            } else sSpecs.toFloat()
        } catch (e: Exception) {
            isException = true
        }
        if (!isException) {
            // Text and code are reset on each call because recycled rows can carry values from
            // another point.
            tvDeviation.text = "0"
            tvDeviation.contentDescription = "a"
            // A finding exactly equal to the spec also takes the green branch, so the text stays
            // "0".
            if (!sFindings.trim { it <= ' ' }.equals("", ignoreCase = true) && findings != specs) {
                // Both bounds are inclusive, so 1.25 and 1.75 count as within tolerance for the
                // example above.
                if (findings >= specs - fMinusTolerance && findings <= specs + fPlusTolerance) {
                    if (findings < specs) {
                        deviation = specs - findings
                        tvDeviation.text = "- " + DecimalFormat("#.###").format(deviation.toDouble())
                    } else if (findings > specs) {
                        deviation = findings - specs
                        tvDeviation.text = "+ " + DecimalFormat("#.###").format(deviation.toDouble())
                    }
                    tvDeviation.contentDescription = "w"
                    tvDeviation.setTextColor(Color.parseColor("#ee960b")) //orange
                } else {
                    if (findings < specs) {
                        deviation = specs - findings
                        tvDeviation.text = "- " + DecimalFormat("#.###").format(deviation.toDouble())
                    } else if (findings > specs) {
                        deviation = findings - specs
                        tvDeviation.text = "+ " + DecimalFormat("#.###").format(deviation.toDouble())
                    }
                    tvDeviation.contentDescription = "o"
                    tvDeviation.setTextColor(Color.parseColor("#bb0000")) //red
                }
            } else {
                tvDeviation.setTextColor(Color.parseColor("#00bb00")) //green
                tvDeviation.contentDescription = "a"
            }
        } else {
            // Only text and color change here; contentDescription keeps whatever code the view
            // last held, and that code is what saveMeasurements reads.
            tvDeviation.text = "-"
            tvDeviation.setTextColor(Color.parseColor("#bb0000")) //red
        }
    }

    /**
     * Changes the icon only when permissions are held and no paired "alt" device was found, using
     * the same choice as setAvailableData.
     */
    fun setupConnectivity() {
        if (hasPermissions(this)) {
            if (!isEtapeOn) {
                if (bEtapeConnected) {
                    findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_etape_connected)
                } else {
                    findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_specs_n)
                }

            }
        }
    }

    /**
     * All five receivers are unregistered; if one call throws, the catch skips those after it.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(brBluetoothStatus)
            unregisterReceiver(brLocationStatus)
            unregisterReceiver(brEtapeStatus)
            unregisterReceiver(brEtapeReading)
            unregisterReceiver(brEtapeLog)
        } catch (ex: Exception) {
        }
    }

    /**
     * On "OFF" the default icon is shown first, but the setupConnectivity call after it can switch
     * back to the connected icon while bEtapeConnected is still true.
     */
    private val brBluetoothStatus: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { //Bluetooth
            if (intent.getStringExtra("Status").equals("OFF", ignoreCase = true)) {
                showToast(context, "Bluetooth Disabled")
                findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_specs_n)
            } else if (intent.getStringExtra("Status").equals("ON", ignoreCase = true)) {
                showToast(context, "Bluetooth Enabled")
            }
            setupConnectivity()
        }
    }
    /**
     * Any location status change only refreshes the icon.
     */
    private val brLocationStatus: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { //Location
            setupConnectivity()
        }
    }

    /**
     * A missing "Status" extra compares as not "Connected", so it shows the default icon.
     */
    private val brEtapeStatus: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { //eTape
            if (!isEtapeOn) {
                if (intent.getStringExtra("Status").equals("Connected", ignoreCase = true)) {
                    showToast(context, getString(R.string.eTapeDeviceConnected))
                    findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_etape_connected)
                } else if (!intent.getStringExtra("Status").equals("Connected", ignoreCase = true)) {
                    findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_specs_n)
                }
            }
            setupConnectivity()
        }
    }
    private val brEtapeLog: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { //eTape
        }
    }
    /**
     * Handles a tape reading only for rows attached to the RecyclerView, since childCount counts
     * attached views and not every point.
     */
    private val brEtapeReading: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context, intent: Intent) { //eTape
            // CEILING rounds up at three decimals, so reading "1.2341" becomes "1.235". With a
            // "cm" audit unit that becomes 1.235 × 2.54 = 3.1369, shown as "3.137".
            val df = DecimalFormat("0.000")
            var bLoadRead = true
            var i = 0
            val p = rvCalculation!!.childCount
            // put the reading into the focused field, then move focus to the next one
            while (i < p) {
                val et = rvCalculation!!.getChildAt(i).findViewById<EditText>(R.id.etFindings)
                if (et.hasFocus()) {
                    df.roundingMode = RoundingMode.CEILING
                    var reading = df.format(intent.getStringExtra("Reading")!!.toDouble()).toString()
                    if (auditData.measurementsUnit.equals("cm", ignoreCase = true)) {
                        reading = df.format(reading.toDouble() * 2.54).toString()
                    }
                    // Setting the text fires the row's TextWatcher, which recomputes the
                    // deviation; contentDescription "Y" marks the field as filled from the tape.
                    et.setText(reading)
                    et.contentDescription = "Y"
                    try {
                        val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                        //sends out tone for 150 ms
                        toneGenerator.startTone(44, 150)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    // Focus leaves the filled row; the loop's next iteration gives focus to the
                    // following row and breaks, so readings move down the list one row at a time.
                    et.clearFocus()
                    bLoadRead = false
                } else {
                    if (!bLoadRead) {
                        et.requestFocus()
                        break
                    }
                }
                i++
            }
            // True whenever the loop runs to the end with rows present: the reading filled the
            // last visible row, or no row had focus. With no rows, both clauses are false because
            // bLoadRead stays true.
            if (p > 0 && p == i || p == i && !bLoadRead) {
                for (j in 0 until p) {
                    rvCalculation!!.getChildAt(j).findViewById<EditText>(R.id.etFindings).clearFocus()
                }
                rvCalculation!!.clearFocus()
                findViewById<View>(R.id.llResult).requestFocus()
                val nestedScrollView = findViewById<NestedScrollView>(R.id.scrollView)
                // Scrolls down by the scroll view's own height so the result block comes into
                // view.
                nestedScrollView.smoothScrollBy(nestedScrollView.width, nestedScrollView.height)
            }
            // The soft keyboard is hidden and kept hidden so it does not reopen when focus moves
            // to the next row.
            val view = currentFocus
            if (view != null) {
                val imm = Objects.requireNonNull(getSystemService(INPUT_METHOD_SERVICE)) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }
    }

    /**
     * On either enable request, an OK result shows a toast and refreshes the icon, and a cancel
     * shows only a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            Common.REQUEST_ENABLE_BLUETOOTH -> {
                if (resultCode == RESULT_OK) {
                    showToast(context, getString(R.string.bluetoothEnabled))
                    setupConnectivity()
                } else if (resultCode == RESULT_CANCELED) {
                    showToast(context, getString(R.string.bluetoothEnableRequestDenied))
                }
            }
            Common.REQUEST_ENABLE_LOCATION -> {
                if (resultCode == RESULT_OK) {
                    showToast(context, getString(R.string.locationEnabled))
                    setupConnectivity()
                } else if (resultCode == RESULT_CANCELED) {
                    showToast(context, getString(R.string.bluetoothEnableRequestDenied))
                }
            }
        }
    }

    /**
     * Only the location request is handled here, and only the first grant result is checked; other
     * codes go to the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            Common.LOCATION_PERMISSION_REQUEST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        showToast(context, getString(R.string.locationPermissionsGranted))
                        setupConnectivity()
                } else {
                    showToast(context, getString(R.string.permissionsRequestDenied))
                }
            }else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Builds MeasurementData on the background task from the login user, the audit, the size and
     * the sample, adds one Specs per adapter row and writes it as JSON. The result callback closes
     * the screen on OK and shows an error toast otherwise.
     */
    private fun saveMeasurements() {
        executeAsyncTask(lifecycleScope, {}, {
            val loginData = getLoginData(context)
            val measurementData = MeasurementData()
            measurementData.user = loginData.data!!.loginData!!.user!!.id
            measurementData.auditCode = auditCode
            measurementData.dateTime = Common.getDateTime()
            measurementData.size = sSize
            measurementData.sizeId = sSizeId
            measurementData.sampleNo = sSample
            measurementData.specs = ArrayList<Specs>()
            var totalPoints: Int = 0
            var countOffSpecs: Int = 0
            if (rvCalculationAdapter != null) {
                // Row i is read from attached child view i, so the saved values come from the
                // views rather than alData, in the sorted point order.
                for (i in 0 until rvCalculationAdapter!!.alData.size) {
                    totalPoints = rvCalculationAdapter!!.alData.size
                    val p = rvCalculation!!.getChildAt(i)
                    val etFindings = p.findViewById<EditText>(R.id.etFindings)
                    val tvPoint = p.findViewById<TextView>(R.id.tvPoint)
                    val tvDeviation = p.findViewById<TextView>(R.id.tvDeviation)
                    val specs = Specs()
                    specs.point = etFindings.text.toString()
                    // pointId comes from the contentDescription that onBindViewHolder set, and
                    // deviation is the a/w/o code left by calculateDeviation.
                    specs.pointId = tvPoint.contentDescription.toString()
                    specs.deviation = tvDeviation.contentDescription.toString()
                    // The tape flag reflects only whether a paired "alt" device exists, not the
                    // per-row "Y" set when a reading arrives.
                    if (isEtapeOn) {
                        specs.etape = "Y"
                    } else {
                        specs.etape = "N"
                    }
                    if (tvDeviation.contentDescription.toString().equals("o", ignoreCase = true)) {
                        countOffSpecs++
                    }
                    measurementData.specs!!.add(specs)
                }
            }
            var result: String = ""
            // Fails when more than 5% of points are off spec: 2 of 20 (10%) gives "F" and 1 of 20
            // (5%) gives "P". With no points the division gives NaN, which is not greater than 5,
            // so the result is "P".
            result = if((countOffSpecs * 100f / totalPoints) > 5.0f) {
                "F"
            } else{
                "P"
            }
            measurementData.result = result
            // Same name that setAvailableData reads, so a save replaces what the next visit
            // prefills.
            val fileName = "measurements-${sSample}-${sSizeId}.txt"
            val data = Gson().toJson(measurementData)
            Common.writeAuditFile(context, data, auditCode, fileName,
                true, true, false)
            // "OK" here makes the result callback toast this message and finish.
            status("OK", getString(R.string.inspectionMeasurementsSavedSuccessfully))
        }, {
            val stat = getStatus(it)
            if (stat.status.equals("OK", ignoreCase = true)) {
                showToast(context, stat.message!!)
                finish()
            } else {
                showToast(context, getString(R.string.errorSavingMeasurementsData))
            }
            // Dismisses the spinner shown by the submit click, on both outcomes.
            try { progressBox.dialog.dismiss();progressBox.dialog.hide() }catch (ex: Exception) { ex.printStackTrace() }
        })
    }

    /**
     * Binds each MeasurementPoint to a row with its spec, its tolerance, an input field and a
     * deviation view; it is inner so it can call calculateDeviation and read readMeasurementData.
     */
    inner class RvCalculation(var context: Context, val alData: ArrayList<MeasurementPoint>) :
        RecyclerView.Adapter<RvCalculation.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = mInflater.inflate(R.layout.rv_calculation_item, parent, false)
            return ViewHolder(view, context)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvPoint.text = alData[position].sPoint
            holder.tvSpecs.text = alData[position].sSpecs
            holder.tvTolerance.text = alData[position].sTolerance
            // The value block is hidden but still takes its space in the layout.
            holder.llValue.visibility = View.INVISIBLE
            val last = position == alData.size - 1
            holder.etFindings.imeOptions =
                if (last) EditorInfo.IME_ACTION_DONE else  EditorInfo.IME_ACTION_NEXT

            val measurementPoint = alData[position]
            holder.tvPoint.contentDescription = measurementPoint.sPointId

            if (readMeasurementData != "") {
                // The saved JSON is parsed again for each bound row, and the saved spec is matched
                // by point id, ignoring case.
                val mData : MeasurementData?= Gson().fromJson(readMeasurementData, MeasurementData::class.java)
                val readPoint = mData!!.specs!!.find {
                    it.pointId.equals(measurementPoint.sPointId, true)
                }
                if (readPoint != null) {
                    holder.etFindings.setText(readPoint.point)
                    // Restores the saved tape flag as the field's contentDescription.
                    holder.etFindings.contentDescription = readPoint.etape
                    // setText ran before this bind's watcher is attached, so the deviation is
                    // computed here directly.
                    calculateDeviation(measurementPoint.sSpecs,
                        measurementPoint.fMinusTolerance, measurementPoint.fPlusTolerance,
                        holder.etFindings.text.toString(), holder.tvDeviation)
                }
            }else {
                // With no saved file, the deviation starts at "0" in the layout's default color.
                holder.tvDeviation.text = "0"
            }
            val findingsTextWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Each edit is checked against this row's point, captured when the row was bound.
                override fun afterTextChanged(s: Editable?) {
                    calculateDeviation(measurementPoint.sSpecs,
                        measurementPoint.fMinusTolerance, measurementPoint.fPlusTolerance,
                        s.toString(), holder.tvDeviation)
                }
            }
            holder.etFindings.addTextChangedListener(findingsTextWatcher)
        }

        override fun getItemCount(): Int {
            return alData.size
        }

        /**
         * Looks up each row's views once so that binding and saveMeasurements can reach them by
         * field.
         */
        inner class ViewHolder(itemView: View, context: Context) :
            RecyclerView.ViewHolder(itemView), OnClickListener {
            var context: Context = context
            var tvPoint: TextView = itemView.findViewById(R.id.tvPoint)
            var tvDeviation: TextView = itemView.findViewById(R.id.tvDeviation)
            var tvSpecs: TextView = itemView.findViewById(R.id.tvSpecs)
            var tvTolerance: TextView = itemView.findViewById(R.id.tvTolerance)
            var etFindings: EditText = itemView.findViewById(R.id.etFindings)
            var llValue: LinearLayout = itemView.findViewById<LinearLayout>(R.id.llValue)
            override fun onClick(view: View) {}
            init {
                itemView.setOnClickListener(this)
            }
        }
    }
}
