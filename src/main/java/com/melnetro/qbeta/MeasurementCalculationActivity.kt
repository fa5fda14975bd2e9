/*
 * Collects measurement findings for the points of one size spec set, whether typed, sent by a
 * Bluetooth tape device as broadcasts, or spoken through SpeechRecognizer. Launch extras are
 * copied into the SaveData view model so restoreData can refill the string fields after
 * recreation. init then loads the points into RvCalculation, whose rows run calculateDeviation on
 * each edit. The tape receiver and the speech listener both write into the focused etFindings row
 * and move focus down the attached rows. saveMeasurements reads those row views back into a
 * MeasurementData JSON file, and SharePopup edits the point ids used for CS audits.
 */
package com.melnetro.qbeta

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.app.BlurPopupWindow
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.LoginData
import com.melnetro.qbeta.models.Points
import com.melnetro.qbeta.models.SaveData
import com.melnetro.qbeta.models.SizeSpecs
import org.json.JSONObject
import java.io.File
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Locale
import java.util.Objects
import java.util.regex.Pattern

class MeasurementCalculationActivity : BaseActivity() {
    /**
     * Read from Common.isBluetoothOn in init. bStateReceiver sets it to false, together with
     * isEtapeOn and Common.bEtapeConnected, when the adapter reports STATE_OFF.
     */
    var bBluetoothOn = false
    /**
     * Counts speech errors since the mic was last started or a result arrived. onError restarts
     * listening while the incremented count is 4 or less. Setting it to 5 makes the next error
     * bring it to 6, which stops the mic instead.
     */
    var iSpeechCount = 0
    /**
     * True when onResume finds a bonded device whose lowercased name starts with "alt". While it
     * is true, the tape status receiver and setupConnectivity leave the main icon alone, and
     * saveMeasurements marks every saved row with etape "Y".
     */
    private var isEtapeOn = false
    /**
     * Limits the Bluetooth permission request to one launch per activity instance. onResume runs
     * again when the permission dialog closes, so without this flag a denial would bring the
     * dialog straight back.
     */
    private var btPermissionRequested = false
    /**
     * False while a save is a working copy: saveMeasurements then writes
     * temp-measurements-<sample>.txt and remembers the sample number, and setAvailableData prefers
     * that temp file. btnSubmit sets it to true before saving, which selects the final file name
     * and the move to MeasurementListActivity.
     */
    var isFinish = false
    var llBack1: LinearLayout? = null
    var llViewMore: LinearLayout? = null
    /**
     * Adapter of the popup's full point list with ticks; it is rebuilt each time the 6-argument
     * getSizeSpecs finishes.
     */
    var pointsAdapter: RVCheckBoxes? = null
    var popup: SharePopup? = null
    var rvCalculation: RecyclerView? = null
    var rvCalculationAdapter: RvCalculation? = null
    /**
     * Adapter of the popup's list of selected point names. It holds alPointsSelected itself, so
     * changes to that list show after notifyDataSetChanged.
     */
    var rvPointsAdapter: rvRecipient? = null
    /**
     * Failure threshold in percent, taken from auditData. Above zero, the sample fails only when
     * the share of out-of-tolerance rows exceeds it. At zero, any such row fails the sample.
     */
    var specsFailurePer = 0f
    /**
     * Created in initSpeech, which runs on every setAvailableData call, and destroyed in
     * onDestroy.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    var speechRecognizerIntent: Intent? = null
    var tvAuditCode: TextView? = null
    var tvSize: TextView? = null
    /**
     * Audit loaded from Common.getAuditData by audit code. Its sizeSpecs, specsFlow,
     * measurementsUnit and specsFailurePercent steer row loading, file naming, unit conversion and
     * the pass or fail result.
     */
    var auditData = Audits()
    /**
     * This field and the s-prefixed strings below come from the launch extras and are mirrored in
     * saveData. They also make up the names of the audit files read and written here.
     */
    private var sAuditCode = ""
    /**
     * Comma-separated point ids chosen for a CS audit, such as "3,7". getSelectPomIds and each
     * tick in RVCheckBoxes rebuild it, and it is empty when nothing is selected. The CS branch of
     * getSizeSpecs shows only the ids it lists.
     */
    var strPointsId = ""
    var sSize = ""
    var sSizeId = ""
    var sStyleId = ""
    var sStyle = ""
    var sPoStyleId = ""
    var sPoStyle = ""
    var sMMSId = ""
    var sMMS = ""
    var sColor = ""
    /**
     * Sample number as text. When it is empty, saveMeasurements scans the audit folder and takes
     * the next free number. A stored temp sample replaces it in setAvailableData.
     */
    var sSample = ""
    var sColorId = ""
    /**
     * Audit type. "CS" shows only the selected point ids and reveals the add or remove button,
     * "FB" shows all points of the set, and "C" shows only points whose nature is "C".
     */
    var sAuditId = ""
    /**
     * Progress dialog shown while rows load or a save runs; each async completion step closes it.
     */
    var progressBox = ProgressBox()
    /**
     * Rows of the calculation list. getSizeSpecs appends to this list and sorts it by ascending
     * position. The popup's Done button clears it before loading again, so rows are not added
     * twice.
     */
    val lMeasurementPoints: ArrayList<MeasurementPoint> = ArrayList()
    /**
     * JSON of a saved MeasurementData for this sample, or empty. Each row bind parses it and
     * copies the matching point's finding, value and etape marker into the row.
     */
    var readMeasurementData = ""
    val RecordAudioRequestCode = 1
    /**
     * One-element array used as a mutable flag for whether the mic is listening. The mic button,
     * the recognition callbacks and the result handling all flip it.
     */
    val check = booleanArrayOf(false)
    /**
     * Ids of the ticked points, in the order they were ticked. This order decides the order of ids
     * in strPointsId.
     */
    var checkedDataPoints: ArrayList<String> = ArrayList()
    /**
     * Every point of the matching spec set, for the popup. Each is a KeyValue with the id as key,
     * the name as value and the position as the third argument.
     */
    var alPoints: ArrayList<KeyValue> = ArrayList()
    /**
     * Names of the ticked points, kept beside checkedDataPoints and shown by rvPointsAdapter.
     */
    var alPointsSelected: ArrayList<String> = ArrayList()

    /**
     * Survives configuration changes. When onCreate gets a saved state it skips the intent, and
     * restoreData reads the earlier values from here.
     */
    val saveData by viewModels<SaveData>()

    /**
     * Registered in init for the system adapter state action. Turning Bluetooth off clears the
     * local and shared tape flags but leaves the icon as it is.
     */
    private val bStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF
            ) {
                isEtapeOn = false
                Common.bEtapeConnected = false
                bBluetoothOn = false
                Log.e("bluetooth13", bBluetoothOn.toString())
            }
        }
    }

    /**
     * Created as a field initializer because registerForActivityResult has to be called before the
     * activity reaches STARTED. The callback only logs when every permission was granted. A denial
     * changes nothing, and onResume does not ask again in the same instance.
     */
    private val requestMultiplePermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            var deniedCount = 0
            for (isGranted in permissions.values) {
                if (!isGranted) deniedCount++
            }
            if (deniedCount == 0) Log.i("Permissions", "All permissions are granted by user")
        }

    // Reacts to the Bluetooth on/off status broadcast
    private val brBluetoothStatus: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Kotlin's equals on a null String gives false here. A broadcast without a Status
            // extra therefore skips both toasts and only reaches setupConnectivity.
            if (intent.getStringExtra("Status").equals("OFF", ignoreCase = true)) {
                Common.showToast(
                    context,
                    getString(R.string.bluetoothDisabled)
                )
                // The icon is reset to the specs icon first. setupConnectivity just below may set
                // it again when permissions are held and no alt device was found.
                findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_specs_n)
            } else if (intent.getStringExtra("Status").equals("ON", ignoreCase = true)) {
                Common.showToast(
                    context,
                    getString(R.string.bluetoothEnabled)
                )
            }

            setupConnectivity()
        }
    }

    /**
     * Has an empty body but is still registered in setAvailableData and unregistered in onDestroy.
     * Removing it means changing both places.
     */
    private val brLocationStatus: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    // Reacts to the eTape connection status broadcast
    private val brEtapeStatus: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // When an alt device was found on resume, the status is ignored. setupConnectivity
            // below then does nothing either, because it also checks isEtapeOn.
            if (!isEtapeOn) {
                // A missing Status extra compares as not connected here, so it resets the icon to
                // the specs icon.
                if (!intent.getStringExtra("Status")
                        .equals("Connected", ignoreCase = true)
                ) {
                    findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_specs_n)
                } else if (intent.getStringExtra("Status")
                        .equals("Connected", ignoreCase = true)
                ) {
                    Common.showToast(
                        context,
                        getString(R.string.eTapeDeviceConnected)
                    )
                    findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_etape_connected)
                }
            }

            setupConnectivity()
        }
    }

    /**
     * Has an empty body. It is registered and unregistered like the other app broadcasts, so both
     * places need changing together.
     */
    private val brEtapeLog: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    // Writes an eTape reading into the focused findings field and moves focus to the next one
    private val brEtapeReading: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Formats with two decimals, rounded up once a focused row is found. A reading of
            // 10.123 becomes 10.13. In a cm audit, 10.13 × 2.54 = 25.7302, which formats up to
            // 25.74.
            val df = DecimalFormat("0.00")
            // Walks the row views currently attached to rvCalculation by child index, not by the
            // adapter's data positions.
            val childCount = rvCalculation!!.childCount
            var isSet = true
            var index = 0
            // Fills the focused row, then requests focus on the next child and stops. With four
            // children and focus on child 1, child 1 gets the value and child 2 gets focus,
            // leaving index at 2. With focus on the last child, or on none, the loop runs out and
            // index equals childCount.
            while (index < childCount) {

                val vChild = rvCalculation!!.getChildAt(index)
                val edtSpecsText = vChild.findViewById<EditText>(R.id.etFindings)

                if (edtSpecsText.hasFocus()) {
                    df.roundingMode = RoundingMode.CEILING

                    var value = df.format(intent.getStringExtra("Reading")!!.toDouble())
                    // readings arrive in inches
                    if (auditData.measurementsUnit.equals("cm", true)) {
                        value = df.format(value.toDouble() * 2.54)
                    }
                    edtSpecsText.setText(value)
                    // Marks the field with "Y", the same marker RvCalculation restores from a
                    // saved Specs.etape.
                    edtSpecsText.contentDescription = "Y"

                    // A new ToneGenerator is made for each reading. A failure to create or play it
                    // is caught, so the value already written stays.
                    try {
                        val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Focus is cleared before isSet turns false, so the else branch can move focus
                    // to the next child in the same pass.
                    edtSpecsText.clearFocus()
                    isSet = false
                } else if (!isSet) {
                    edtSpecsText.requestFocus()
                    break
                }
                index++
            }

            // Reached when the last row was filled, or when no row had focus and the reading was
            // written nowhere. All focus is cleared and moved to llResult, so no row takes the
            // next reading.
            if (childCount > 0 && childCount == index) {

                for (i in 0 until childCount) {
                    val vChild = rvCalculation!!.getChildAt(i)
                    val edtSpecsText = vChild.findViewById<EditText>(R.id.etFindings)

                    edtSpecsText.clearFocus()
                }

                rvCalculation?.clearFocus()
                findViewById<View>(R.id.llResult).requestFocus()
                findViewById<NestedScrollView>(R.id.svContents).run {
                }

            }

            // Tape input should not open the soft keyboard that the focus change could bring up.
            // The keyboard is hidden and the window is set to keep it hidden.
            val view = currentFocus
            if (view != null) {
                val inputManager =
                    Objects.requireNonNull(
                        getSystemService(INPUT_METHOD_SERVICE)
                    ) as InputMethodManager
                inputManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        }
    }

    /**
     * Runs on every onCreate, after the extras were copied on a fresh start, so fresh and
     * recreated activities both fill their fields from saveData. auditData is not kept in the view
     * model and is loaded again from storage by audit code.
     */
    private fun restoreData() {
        sAuditCode = saveData.auditCode.toString()
        auditData = Common.getAuditData(context, sAuditCode)
        sSize = saveData.size.toString()
        sSample = saveData.sampleNo.toString()
        sColorId = saveData.colorId.toString()
        sColor = saveData.color.toString()
        sAuditId = saveData.auditId.toString()
        sSizeId = saveData.sizeId.toString()
        sStyleId = saveData.styleId.toString()
        sStyle = saveData.style.toString()
        strPointsId = saveData.pointsId.toString()
        sPoStyleId = saveData.poStyleId.toString()
        sPoStyle = saveData.poStyle.toString()
        sMMSId = saveData.setId.toString()
        sMMS = saveData.set.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // BaseActivity's overload takes the layout id, so setContentView is not called here.
        super.onCreate(savedInstanceState, R.layout.activity_measurement_calculation)
        // Only a fresh start reads the intent. On recreation the view model still holds the values
        // and the intent is left alone.
        if (savedInstanceState == null) {
            try {
                saveData.clear()

                // Every extra is required. A missing one throws at its !!, the catch swallows the
                // exception, and saveData is left without the values after it; restoreData then
                // copies those back into the fields.
                sAuditCode = intent.getStringExtra("AuditCode")!!
                sSize = intent.getStringExtra("Size")!!
                sSample = intent.getStringExtra("Sample")!!
                sColorId = intent.getStringExtra("ColorId")!!
                sColor = intent.getStringExtra("Color")!!
                sAuditId = intent.getStringExtra("AuditId")!!
                sSizeId = intent.getStringExtra("SizeId")!!
                sStyleId = intent.getStringExtra("StyleId")!!
                sStyle = intent.getStringExtra("Style")!!
                strPointsId = intent.getStringExtra("PointsId")!!
                sPoStyleId = intent.getStringExtra("PoStyleId")!!
                sPoStyle = intent.getStringExtra("PoStyle")!!
                sMMSId = intent.getStringExtra("SetId")!!
                sMMS = intent.getStringExtra("Set")!!

                auditData = Common.getAuditData(context, sAuditCode)
                saveData.auditCode = sAuditCode
                saveData.size = sSize
                saveData.sampleNo = sSample
                saveData.colorId = sColorId
                saveData.color = sColor
                saveData.auditId = sAuditId
                saveData.sizeId = sSizeId
                saveData.styleId = sStyleId
                saveData.style = sStyle
                saveData.pointsId = strPointsId
                saveData.poStyleId = sPoStyleId
                saveData.poStyle = sPoStyle
                saveData.setId = sMMSId
                saveData.set = sMMS
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        restoreData()
        // Hidden first and shown only for audit type CS, the only type whose rows come from the
        // chosen point ids.
        findViewById<View>(R.id.btnAddRemovePOM).visibility = View.GONE
        if (sAuditId.equals("CS", ignoreCase = true)) {
            findViewById<View>(R.id.btnAddRemovePOM).visibility = View.VISIBLE
        }
        // init must run before eventCall and the back handler, because it assigns rvCalculation
        // and starts loading rows. Those listeners read rvCalculation and rvCalculationAdapter.
        init()

        eventCall()


        try {
            llBack1 = findViewById<LinearLayout>(R.id.llBack)
            if (llBack1 != null) {
                // Same check as onBackPressed. If any row's finding text differs from the value
                // stored in its tvTolerance content description during bind, the discard dialog
                // opens instead of leaving.
                llBack1!!.setOnClickListener {
                    try {
                        if (rvCalculationAdapter != null) {
                            for (key in 0 until rvCalculationAdapter!!.alData.size) {
                                val view = rvCalculation!!.getChildAt(key)
                                val etFindings = view.findViewById<EditText>(R.id.etFindings)
                                val tvTolerance = view.findViewById<TextView>(R.id.tvTolerance)
                                if (!etFindings.text.toString().equals(
                                        tvTolerance.getContentDescription().toString(),
                                        ignoreCase = true
                                    )
                                ) {
                                    dialogSpecs()
                                    return@setOnClickListener
                                }
                            }
                        }
                        super.onBackPressed()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Rebuilds checkedDataPoints, alPointsSelected and strPointsId from the saved
        // meas-stats.txt, so the popup opens with the earlier choice ticked.
        getSelectPomIds()


    }

    /**
     * Reads the point ids saved in meas-stats.txt and keeps those present in the spec whose set,
     * style-size and style ids match sMMSId, sPoStyleId and sStyleId. It turns them into KeyValue
     * entries whose position comes from sorted-specs-<set>.txt when that file has one. The sorted
     * entries are added once each to checkedDataPoints and alPointsSelected, and strPointsId is
     * rebuilt from checkedDataPoints. Example: Points "3,7" with both ids in the spec gives
     * strPointsId "3,7".
     */
    private fun getSelectPomIds() {
        var string = ""
        val alPointsODbj = StringBuilder()
        var StrPoints = ""
        var strPoints = ""
        val alSelectedPointsId = StringBuilder()
        val alDemo: ArrayList<KeyValue> = ArrayList()
        val sMeasurements = Common.readAuditFile(context, sAuditCode, "meas-stats.txt")
        // An empty file, or one without a Points key, leaves string empty. Splitting it yields one
        // empty item, so no point matches and strPointsId ends empty.
        if (sMeasurements != "") {
            try {
                val jsonObject = JSONObject(sMeasurements)
                val actualPoints = jsonObject.getString("Points")
                string = actualPoints
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        for (i in 0 until auditData.sizeSpecs!!.size) {
            val sizeSpecs: SizeSpecs = auditData.sizeSpecs!![i]
            // The spec must match set, style-size and style together. Both getSizeSpecs overloads
            // select rows by the same three keys.
            if (sizeSpecs.setId.toString().equals(sMMSId, ignoreCase = true)) {
                if (sizeSpecs.styleSizeId.toString().equals(sPoStyleId, ignoreCase = true)) {
                    if (sizeSpecs.styleId.toString().equals(sStyleId, ignoreCase = true)) {
                        for (j in 0 until sizeSpecs.points!!.size) {
                            val pPoints: Points = sizeSpecs.points!!.get(j)
                            // An id matches only as a whole item after splitting on commas,
                            // ignoring case. The break stops after the first match for this point.
                            for (str in string.split(",").toTypedArray()) {
                                if (str.equals(pPoints.pointId.toString(), ignoreCase = true)) {

                                    // Starts from the default position and replaces it with the
                                    // Point<id> value of this set's sorted-specs file when the
                                    // file exists and has the key. A missing key is caught and the
                                    // default stays. The file is read again for every matched
                                    // point.
                                    var strInchOrg = "" + pPoints.position.toString()
                                    val sMeasurements = Common.readAuditFile(
                                        context,
                                        sAuditCode,
                                        "sorted-specs-" + sMMSId + ".txt"
                                    )
                                    if (sMeasurements != "") {
                                        try {
                                            val jsonObject = JSONObject(sMeasurements)
                                            val actualPoints =
                                                jsonObject.getString("Point" + pPoints.pointId)
                                            strInchOrg = actualPoints
                                        } catch (e: java.lang.Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    alDemo.add(
                                        KeyValue(
                                            "" + (pPoints.pointId),
                                            pPoints.pointName!!,
                                            "" + strInchOrg
                                        )
                                    )
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
        var alNew = Common.noRepeat(alDemo)
        if (alNew.size > 1) {
            // SortByComparator orders the entries before their ids are copied, so
            // checkedDataPoints starts in that order.
            alNew.sortWith(SortByComparator())
        }


        // Adds only ids and names not already present, so calling this again keeps each id once.
        for (keyValue: KeyValue in alNew) {
            if (!(checkedDataPoints.contains(keyValue.key.toString()))) {
                checkedDataPoints.add(keyValue.key.toString())
            }
            if (!(alPointsSelected.contains(keyValue.value.toString()))) {
                alPointsSelected.add(keyValue.value.toString())
            }
        }
        // For each checked id, the first entry with that key supplies its name and id to the two
        // builders. This gives text such as "7,3," with a trailing separator.
        for (i in 0 until checkedDataPoints.size) {
            for (keyValue: KeyValue in alNew) {
                if (checkedDataPoints.get(i).equals(keyValue.key, ignoreCase = true)) {
                    alPointsODbj.append("" + keyValue.value)
                        .append(", ")
                    alSelectedPointsId.append("" + keyValue.key)
                        .append(",")
                    break
                }
            }
        }
        // Drops the trailing "," and ", ". With nothing selected both builders are empty,
        // substring gets a negative end and throws. The catch leaves both strings empty, and
        // strPointsId is then set to empty below.
        try {
            StrPoints = alSelectedPointsId.toString()
            StrPoints = StrPoints.substring(0, StrPoints.length - 1)


            strPoints = alPointsODbj.toString()
            strPoints = strPoints.substring(0, strPoints.length - 2)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        strPointsId = StrPoints
        if (strPoints.equals("")) {
            strPointsId = ""
        }
        Log.e("pointIdssss", "" + strPointsId +" ; " )
    }

    /**
     * Leaves only when each row's finding text equals its tvTolerance content description, the
     * value restored from the saved file; otherwise dialogSpecs asks first. An exception while
     * reading the rows is caught, and the screen stays open.
     */
    override fun onBackPressed() {
        try {
            if (rvCalculationAdapter != null) {
                for (key in 0 until rvCalculationAdapter!!.alData.size) {
                    val view = rvCalculation!!.getChildAt(key)
                    val etFindings = view.findViewById<EditText>(R.id.etFindings)
                    val tvTolerance = view.findViewById<TextView>(R.id.tvTolerance)
                    if (!etFindings.text.toString().equals(
                            tvTolerance.getContentDescription().toString(),
                            ignoreCase = true
                        )
                    ) {
                        dialogSpecs()
                        return
                    }
                }
            }
            super.onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks before leaving with changes. Yes calls the base onBackPressed directly, which skips the
     * row check above; No only closes the dialog.
     */
    fun dialogSpecs() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvText = dialog.findViewById<TextView>(R.id.tvText)
        tvText.setText(getString(R.string.unsavedChangesDiscard))
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            super.onBackPressed()
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun eventCall() {
        // A new SharePopup is made on every tap. Its createContentView reloads the point list, so
        // the popup always reflects the current ticks.
        findViewById<View>(R.id.btnAddRemovePOM).setOnClickListener { v: View? ->
            popup = SharePopup(Objects.requireNonNull(context))
            popup!!.dismissOnClickBack = true
            if (popup != null) {
                popup!!.show()
            }
        }

        // isFinish is set before saveMeasurements because its background step reads it to choose
        // the final file name and the follow-up screen.
        findViewById<View>(R.id.btnSubmit).setOnClickListener {
            try {
                progressBox.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            isFinish = true
            saveMeasurements()
        }

        // Without microphone permission a tap only asks for it. Once it is granted, the user taps
        // again to start.
        findViewById<View>(R.id.llMic)!!.setOnClickListener { v: View? ->
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                checkPermission()
            } else {
                hideKeyboard()
                // check[0] decides whether this tap starts or stops listening.
                if (!check[0]) {
                    // Resets the error count, so onError again gets its four automatic restarts.
                    iSpeechCount = 0
                    speechRecognizer?.startListening(speechRecognizerIntent)
                    // The icon and flag are set right after startListening, before the recognizer
                    // reports that it is ready.
                    findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_on)
                    check[0] = true

                    if (rvCalculationAdapter != null) {

                        // Focuses the first row whose specs block is visible, skipping heading
                        // rows, so the first spoken value lands there.
                        for (key in 0 until rvCalculationAdapter!!.alData.size) {
                            val view = rvCalculation!!.getChildAt(key)
                            val flSpecs = view.findViewById<View>(R.id.flSpecs)
                            if (flSpecs.visibility == View.VISIBLE) {
                                val etFindings = view.findViewById<EditText>(R.id.etFindings)
                                etFindings.requestFocus()
                                break
                            }
                        }
                    }

                } else {
                    // With the count at 5, a late error callback after stopListening does not
                    // restart the recognizer.
                    iSpeechCount = 5
                    speechRecognizer?.stopListening()
                    findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_off)
                    check[0] = false
                    if (rvCalculationAdapter != null) {
                        for (key in 0 until rvCalculationAdapter!!.alData.size) {
                            val view = rvCalculation!!.getChildAt(key)
                            val etFindings = view.findViewById<EditText>(R.id.etFindings)
                            etFindings.clearFocus()
                        }
                    }
                }
            }
        }
    }

    /**
     * The result arrives in onRequestPermissionsResult under RecordAudioRequestCode and only shows
     * a toast.
     */
    private fun checkPermission() {
        ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.RECORD_AUDIO),
            RecordAudioRequestCode
        )
    }

    override fun onResume() {
        super.onResume()
        try {
            // On API 31 and above, bonded devices cannot be read without BLUETOOTH_CONNECT, so the
            // permissions are requested once and the scan is skipped while it is missing.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 31
            ) {
                if (!btPermissionRequested) {
                    btPermissionRequested = true
                    requestMultiplePermissions.launch(
                        arrayOf(
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                        )
                    )
                }
            } else {
                // On a device without an adapter, the null result makes getBondedDevices throw.
                // The catch absorbs this, and isEtapeOn keeps its value.
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                val pairedDevice: Set<BluetoothDevice> = bluetoothAdapter.getBondedDevices()
                val iterator: Iterator<*> = pairedDevice.iterator()
                // Stops at the first name starting with "alt" and leaves isEtapeOn true. Names
                // that do not match set it to false until a match is found. With no bonded devices
                // the flag is not changed.
                while (iterator.hasNext()) {
                    val device = iterator.next() as BluetoothDevice
                    val deviceBluetooth = device.name.lowercase()
                    if (deviceBluetooth.startsWith("alt")) {
                        isEtapeOn = true
                        break
                    } else {
                        isEtapeOn = false
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads the saved or temporary findings for this sample and starts loading rows. It also
     * registers the app broadcast receivers and sets up the tape icon and speech input. It runs
     * from init and again from the popup's Done button, repeating all of these steps each time.
     */
    private fun setAvailableData() {
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A sample number stored by an earlier non-final save replaces the one from the intent. It
        // is kept under a key made of the audit code followed by TempSample.
        val sTempSample =
            context.getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE).getString(
                "${sAuditCode}TempSample",
                ""
            )
        if (sTempSample != "") {
            sSample = sTempSample.toString()
        }

        // With specsFlow "M", the file name carries the set, style, style-size and size ids before
        // the sample, for example measurements-4-9-21-3-2.txt. Other flows use names such as
        // measurements-2.txt.
        if (auditData.specsFlow.equals("M", true)) {
            readMeasurementData =
                Common.readAuditFile(
                    context,
                    sAuditCode,
                    "measurements-${sMMSId}-${sStyleId}-${sPoStyleId}-${sSizeId}-$sSample.txt"
                )
        } else {
            readMeasurementData =
                Common.readAuditFile(
                    context,
                    sAuditCode,
                    "measurements-$sSample.txt"
                )
        }

        // Before submitting, a temp file for this sample takes precedence over the saved file. In
        // both flows its name holds only the sample.
        if (!isFinish) {
            if (Common.isAuditFileExist(
                    context,
                    sAuditCode,
                    "temp-measurements-$sSample.txt"
                )
            ) {
                readMeasurementData =
                    Common.readAuditFile(
                        context,
                        sAuditCode,
                        "temp-measurements-$sSample.txt"
                    )
            }
        }

        getSizeSpecs(sPoStyleId, sStyleId)

        // The five app broadcasts below are registered here and unregistered together in
        // onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brBluetoothStatus, IntentFilter("BLUETOOTH_STATUS"), android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(brBluetoothStatus, IntentFilter("BLUETOOTH_STATUS"))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brLocationStatus, IntentFilter("LOCATION_STATUS"), android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(brLocationStatus, IntentFilter("LOCATION_STATUS"))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"), android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brEtapeReading, IntentFilter("ETAPE_READING"), android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(brEtapeReading, IntentFilter("ETAPE_READING"))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brEtapeLog, IntentFilter("ETAPE_LOG"), android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(brEtapeLog, IntentFilter("ETAPE_LOG"))
        }

        // Sets the starting icon from the shared Common.bEtapeConnected flag, unless an alt device
        // was found on resume.
        if (!isEtapeOn) {
            if (Common.bEtapeConnected) {
                findViewById<ImageView>(R.id.ivMainIcon)
                    .setImageResource(R.drawable.icon_etape_connected)
            } else {
                findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_specs_n)
            }
        }
        // llResult stays hidden. The tape and speech handlers only use it as a place to park focus
        // after the last row.
        findViewById<View>(R.id.llResult).visibility = View.GONE
        setupConnectivity()
        initSpeech()
    }

    /**
     * Shows the mic only when the logged-in user's text2Speech is "Y", then creates the recognizer
     * and a free-form intent in the default locale. The listener restarts itself after each result
     * or error. onResults turns spoken numbers, fractions and a confirmation word into a finding.
     */
    private fun initSpeech() {
        val loginInfo = Common.getLoginData(context)
        val user = loginInfo.data?.loginData?.user
        if (user?.text2Speech.equals("Y", true)) {
            findViewById<View>(R.id.llMic).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.llMic).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_off)

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
        speechRecognizerIntent =
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
        speechRecognizerIntent?.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
            Locale.getDefault()
        )
        speechRecognizerIntent?.putExtra(
            RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
            false
        )
        speechRecognizerIntent?.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE,
            Locale.getDefault()
        )

        speechRecognizerIntent?.putExtra(
            RecognizerIntent.EXTRA_CALLING_PACKAGE,
            applicationContext.packageName
        )
        speechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onBeginningOfSpeech() {}

            override fun onBufferReceived(buffer: ByteArray) {}

            // The end of speech only resets the icon and the flag. Starting again is left to
            // onResults and onError.
            override fun onEndOfSpeech() {
                Log.e("micStart2", "stop")
                findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_off)
                check[0] = false
            }

            override fun onError(error: Int) {
                // Only no-match and speech-timeout errors restart, and only while the count is at
                // most 4. After a mic tap, the first four such errors restart listening, and the
                // fifth stops it and resets the icon and count. Any other error code stops
                // listening at once.
                iSpeechCount++
                if (iSpeechCount <= 4 && (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) {
                    speechRecognizer?.startListening(speechRecognizerIntent)
                    findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_on)
                    check[0] = true
                } else {
                    findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_off)
                    check[0] = false
                    iSpeechCount = 0
                }
            }

            override fun onEvent(i: Int, b: Bundle) {}
            override fun onPartialResults(b: Bundle) {}
            override fun onReadyForSpeech(p0: Bundle) {
            }

            override fun onRmsChanged(p0: Float) {
            }

            override fun onResults(results: Bundle) {
                //getting all the matches
                val matches = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

                //taking the first match
                var data = ""
                data = matches!![0]

                // Records whether "and" appears, which selects the whole-plus-fraction path below.
                val ps = Pattern.compile("and")
                val isAnd = ps.matcher(data.lowercase(Locale.getDefault())).find()
                val sSpeechSpace = data

                // Keeps only digits and dots: "12.5 ok" becomes "12.5", and "five ok" becomes
                // empty.
                data = Regex("[^0-9.]*").replace(sSpeechSpace, "")

                // A result counts as activity, so the error count starts over.
                iSpeechCount = 0

                // A finding is accepted only when the text contains one of these confirmation
                // words as a whole word. Without one, the listener just restarts.
                val pat = Pattern.compile("\\b(?:ok|OK|Ok|oK|okay|Okay|OKAY|được|oke|ổn|giờ được|khorosho|хорошо|bueno|d'accord|好的|Hǎo de)\\b")

                var result = pat.matcher(sSpeechSpace).find()

                Log.e("micStart1", "extracted #: $data result: $sSpeechSpace ok: $result and: $isAnd")

                if (result && data.equals("", true)) {
                    // no digits spoken: convert the number words left after removing the "ok" word
                    val sOkSpeech =
                        sSpeechSpace.uppercase(Locale.getDefault())
                            .replace(Regex("OK|OKAY|ĐƯỢC|OKE|ỔN|GIỜ ĐƯỢC|хорошо|khorosho|bueno|d'accord|好的|Hǎo de", RegexOption.IGNORE_CASE), "")

                    // getIntegerValue matches a single whole word. "five ok" gives "5", while
                    // "twelve ok" gives empty and the result is dropped below.
                    data = getIntegerValue(sOkSpeech.trim()).toString()

                    Log.e("micStartOk", "$sOkSpeech : $data")
                }

                // "<whole> and <fraction> ok": whole number plus the value of the fraction part
                val aData = sSpeechSpace.lowercase(Locale.getDefault()).split("and").toTypedArray()
                // Runs only with a confirmation word and exactly two parts. "two and half ok"
                // splits into "two " and " half ok". The fraction part loses the confirmation word
                // and becomes "half", worth 0.5, and "two" maps to 2, so data becomes 2.5.
                if (isAnd && result) {
                    if (aData.size == 2) {
                        var aData2 = aData[1].lowercase(Locale.getDefault())
                            .replace(Regex("ok|okay|được|oke|ổn|giờ được|хорошо|khorosho|bueno|d'accord|好的|Hǎo de", RegexOption.IGNORE_CASE), "")

                        // The whole part uses its digits when it has any. "2 and 3 8th ok" gives 2
                        // + 0.375 = 2.375, which the row shows as 2.38.
                        var aData1 = Regex("[^0-9.]*").replace(aData[0], "")
                        if (aData1.equals("", true)) {
                            aData1 =
                                aData[0].uppercase(Locale.getDefault())
                                    .replace(Regex("OK|OKAY|ĐƯỢC|OKE|ỔN|GIỜ ĐƯỢC|хорошо|khorosho|bueno|d'accord|好的|Hǎo de"), "").trim()
                            aData1 = getIntegerValue(aData1).toString()
                        }
                        // An unrecognised whole-number word empties data and clears result.
                        // Nothing is written, and the listener restarts.
                        if (!aData1.equals("", true)) {
                            Log.e("micStart12", "${aData[0]} : $aData2 : $aData1")
                            data = (aData1.toInt() + getAndValue(aData2)).toString()
                        } else {
                            data = ""
                            result = false
                        }

                        Log.e("micStart123", "${aData[0]} : $aData2 : $data")
                    }


                }

                if (result && !data.equals("", true)) {
                    // isBreak starts at 1, so rows before the focused one are passed over. After
                    // the focused row is written it drops to 0, and the next row with a visible,
                    // nonzero specs block takes focus. With focus on child 1 and child 2 a
                    // heading, child 3 gets focus and the loop stops with iCount at 3.
                    var isBreak = 1
                    val decimalFormat = DecimalFormat("0.00")
                    val itemCount: Int = rvCalculation!!.childCount
                    var iCount = 0
                    // fill the focused field, then move the focus to the next field that has specs
                    for (i in 0 until itemCount) {
                        try {
                            val view: View = rvCalculation!!.getChildAt(i)
                            val etFinding = view.findViewById<EditText>(R.id.etFindings)
                            val tvSpecs = view.findViewById<TextView>(R.id.tvSpecs)
                            val flSpecs = view.findViewById<FrameLayout>(R.id.flSpecs)

                            if (!etFinding.hasFocus()) {
                                // Heading rows (flSpecs gone) and rows whose specs read 0 or 0.0
                                // are skipped. These are the rows that RvCalculation hides or
                                // makes read-only.
                                if (flSpecs.visibility != View.GONE && tvSpecs.text.toString() != "0" && tvSpecs.text.toString() != "0.0" && isBreak == 0) {
                                    etFinding.requestFocus()
                                    isBreak = 1
                                    break
                                }
                            } else {
                                // The spoken value is shown with two decimals, so data "2.5" is
                                // written as 2.50.
                                etFinding.setText(decimalFormat.format(data.toDouble()))
                                etFinding.contentDescription = "Y"
                                try {
                                    val toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                                    toneGen.startTone(44, 150)
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                }
                                etFinding.clearFocus()
                                isBreak = 0
                                Log.e("specs123", flSpecs.visibility.toString())
                                if (flSpecs.visibility != View.GONE && tvSpecs.text.toString() != "0" && tvSpecs.text.toString() != "0.0") {
                                    isBreak = 0
                                } else {
                                    isBreak = 0
                                }
                            }
                            iCount++
                        } catch (e: Exception) {
                            e.printStackTrace()
                            break
                        }
                    }

                    // && binds tighter than ||, so this reads as (itemCount > 0 && itemCount ==
                    // iCount) || isBreak == 0. It holds when the filled row was the last eligible
                    // one or when no row had focus.
                    if (itemCount > 0 && itemCount == iCount || isBreak == 0) {
                        for (i in 0 until itemCount) {
                            rvCalculation?.getChildAt(i)?.findViewById<EditText>(R.id.etFindings)
                                ?.clearFocus()
                        }

                        rvCalculation?.clearFocus()
                        findViewById<View>(R.id.llResult).requestFocus()
                        findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_off)
                        check[0] = false
                        // Focus is parked on llResult and the count is set to 5. Listening still
                        // starts again below, but the next error callback will stop it.
                        iSpeechCount = 5
                    }
                    hideKeyboard()
                    speechRecognizer?.startListening(speechRecognizerIntent)
                    Log.e("micStart", "start")
                    findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_on)
                    check[0] = true
                } else {
                    // No value was accepted, so listening restarts and the rows stay unchanged.
                    speechRecognizer?.startListening(speechRecognizerIntent)
                    findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_on)
                    check[0] = true
                }

            }

        })
    }

    fun hideKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

      /**
       * Turns the spoken fraction part into its decimal value in sixteenths, eighths, quarters or
       * halves. Spaces are removed first and matching ignores case, so "3 8th" becomes "38th" and
       * gives 3/8 = .375. Forms such as "516" are the numerator and denominator written together.
       * Anything else, including an empty string, gives 0.0, and the whole number is then used
       * unchanged.
       */
      fun getAndValue(number: String): Double {
        var value = 0.0

        var addValue = number
        addValue = addValue.replace(" ".toRegex(), "")

        when {
            addValue.equals("116th", true) ||
            addValue.equals("one16th", true) ||
            addValue.equals("116", true) ||
            addValue.equals("one16", true) ||
            addValue.equals("one-sixteenth", true) ||
            addValue.equals("onesixteenth", true) ||
            addValue.equals("1sixteenth", true) ||
            addValue.equals("one-sixteenths", true) ||
            addValue.equals("onesixteenths", true) ||
            addValue.equals("1sixteenths", true) -> {
                // .0625 is 1/16. Each branch below is its numerator over 16, 8, 4 or 2, for
                // example 13/16 = .8125.
                value = .0625
            }
            addValue.equals("18th", true) ||
            addValue.equals("one8th", true) ||
            addValue.equals("18", true) ||
            addValue.equals("one8", true) ||
            addValue.equals("one-eighth", true) ||
            addValue.equals("oneeighth", true) ||
            addValue.equals("1eighth", true) ||
            addValue.equals("one-eighths", true) ||
            addValue.equals("oneeighths", true) ||
            addValue.equals("1eighths", true) -> {
                value = .125
            }
            addValue.equals("316th", true) ||
            addValue.equals("three16th", true) ||
            addValue.equals("316", true) ||
            addValue.equals("three16", true) ||
            addValue.equals("three-sixteenth", true) ||
            addValue.equals("threesixteenth", true) ||
            addValue.equals("3sixteenth", true) ||
            addValue.equals("three-sixteenths", true) ||
            addValue.equals("threesixteenths", true) ||
            addValue.equals("3sixteenths", true) -> {
                value = .1875
            }
            addValue.equals("1/4", true) ||
            addValue.equals("one-quarter", true) ||
            addValue.equals("onequarter", true) ||
            addValue.equals("1quarter", true) ||
            addValue.equals("one-quarters", true) ||
            addValue.equals("onequarters", true) ||
            addValue.equals("1quarters", true) -> {
                value = .25
            }
            addValue.equals("516th", true) ||
            addValue.equals("five16th", true) ||
            addValue.equals("516", true) ||
            addValue.equals("five16", true) ||
            addValue.equals("five-sixteenth", true) ||
            addValue.equals("fivesixteenth", true) ||
            addValue.equals("5sixteenth", true) ||
            addValue.equals("five-sixteenths", true) ||
            addValue.equals("fivesixteenths", true) ||
            addValue.equals("5sixteenths", true) -> {
                value = .3125
            }
            addValue.equals("38th", true) ||
            addValue.equals("three8th", true) ||
            addValue.equals("38", true) ||
            addValue.equals("three8", true) ||
            addValue.equals("three-eighth", true) ||
            addValue.equals("threeeighth", true) ||
            addValue.equals("3eighth", true) ||
            addValue.equals("three-eighths", true) ||
            addValue.equals("threeeighths", true) ||
            addValue.equals("3eighths", true) -> {
                value = .375
            }
            addValue.equals("716th", true) ||
            addValue.equals("seven16th", true) ||
            addValue.equals("716", true) ||
            addValue.equals("seven16", true) ||
            addValue.equals("seven-sixteenth", true) ||
            addValue.equals("sevensixteenth", true) ||
            addValue.equals("7sixteenth", true) ||
            addValue.equals("seven-sixteenths", true) ||
            addValue.equals("sevensixteenths", true) ||
            addValue.equals("7sixteenths", true) -> {
                value = .4375
            }
            // This is the only branch for halves. "half" and "1/2" have no digit-run or hyphenated
            // forms.
            addValue.equals("half", true) ||
                    addValue.equals("1/2", true) -> {
                value = .50
            }
            addValue.equals("916th", true) ||
            addValue.equals("nine16th", true) ||
            addValue.equals("916", true) ||
            addValue.equals("nine16", true) ||
            addValue.equals("nine-sixteenth", true) ||
            addValue.equals("ninesixteenth", true) ||
            addValue.equals("9sixteenth", true) ||
            addValue.equals("nine-sixteenths", true) ||
            addValue.equals("ninesixteenths", true) ||
            addValue.equals("9sixteenths", true) -> {
                value = .5625
            }
            addValue.equals("58th", true) ||
            addValue.equals("five8th", true) ||
            addValue.equals("58", true) ||
            addValue.equals("five8", true) ||
            addValue.equals("five-eighth", true) ||
            addValue.equals("fiveeighth", true) ||
            addValue.equals("5eighth", true) ||
            addValue.equals("five-eighths", true) ||
            addValue.equals("fiveeighths", true) ||
            addValue.equals("5eighths", true) -> {
                value = .625
            }
            addValue.equals("1116th", true) ||
            addValue.equals("eleven16th", true) ||
            addValue.equals("1116", true) ||
            addValue.equals("eleven16", true) ||
            addValue.equals("eleven-sixteenth", true) ||
            addValue.equals("elevensixteenth", true) ||
            addValue.equals("11sixteenth", true) ||
            addValue.equals("eleven-sixteenths", true) ||
            addValue.equals("elevensixteenths", true) ||
            addValue.equals("11sixteenths", true) -> {
                value = .6875
            }
            addValue.equals("3/4", true) ||
            addValue.equals("three-quarter", true) ||
            addValue.equals("threequarter", true) ||
            addValue.equals("3quarter", true) ||
            addValue.equals("three-quarters", true) ||
            addValue.equals("threequarters", true) ||
            addValue.equals("3quarters", true) -> {
                value = .75
            }
            addValue.equals("1316th", true) ||
            addValue.equals("thirteen16th", true) ||
            addValue.equals("1316", true) ||
            addValue.equals("thirteen16", true) ||
            addValue.equals("thirteen-sixteenth", true) ||
            addValue.equals("thirteensixteenth", true) ||
            addValue.equals("13sixteenth", true) ||
            addValue.equals("thirteen-sixteenths", true) ||
            addValue.equals("thirteensixteenths", true) ||
            addValue.equals("13sixteenths", true) -> {
                value = .8125
            }
            addValue.equals("78th", true) ||
            addValue.equals("seven8th", true) ||
            addValue.equals("78", true) ||
            addValue.equals("seven8", true) ||
            addValue.equals("seven-eighth", true) ||
            addValue.equals("seveneighth", true) ||
            addValue.equals("7eighth", true) ||
            addValue.equals("seven-eighths", true) ||
            addValue.equals("seveneighths", true) ||
            addValue.equals("7eighths", true) -> {
                value = .875
            }
            addValue.equals("1516th", true) ||
            addValue.equals("fifteen16th", true) ||
            addValue.equals("1516", true) ||
            addValue.equals("fifteen16", true) ||
            addValue.equals("fifteen-sixteenth", true) ||
            addValue.equals("fifteensixteenth", true) ||
            addValue.equals("15sixteenth", true) ||
            addValue.equals("fifteen-sixteenths", true) ||
            addValue.equals("fifteensixteenths", true) ||
            addValue.equals("15sixteenths", true) -> {
                value = .9375
            }
        }
        return value
    }

    /**
     * Maps a single number word from zero to nine to its digit, and "to" also maps to "2". The
     * input must already be trimmed to one word. Anything else returns an empty string, which the
     * callers treat as no value.
     */
    fun getIntegerValue(addValue: String): String {
        var returnValue = ""

        when {
            addValue.equals("zero", true) -> {
                returnValue = "0"
            }
            addValue.equals("one", true) -> {
                returnValue = "1"
            }
            addValue.equals("two", true) ||
                    addValue.equals("to", true) -> {
                returnValue = "2"
            }
            addValue.equals("three", true) -> {
                returnValue = "3"
            }
            addValue.equals("four", true) -> {
                returnValue = "4"
            }
            addValue.equals("five", true) -> {
                returnValue = "5"
            }
            addValue.equals("six", true) -> {
                returnValue = "6"
            }
            addValue.equals("seven", true) -> {
                returnValue = "7"
            }
            addValue.equals("eight", true) -> {
                returnValue = "8"
            }
            addValue.equals("nine", true) -> {
                returnValue = "9"
            }
        }
        return returnValue
    }

    /**
     * Gives a fixed English message for a SpeechRecognizer error code. Codes outside the listed
     * ones get the retry text.
     */
    fun getErrorText(errorCode: Int): String {
        val message: String
        when (errorCode) {
            SpeechRecognizer.ERROR_AUDIO -> message = "Audio recording error"
            SpeechRecognizer.ERROR_CLIENT -> message = "Client side error"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> message = "Insufficient permissions"
            SpeechRecognizer.ERROR_NETWORK -> message = "Network error"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> message = "Network timeout"
            SpeechRecognizer.ERROR_NO_MATCH -> message = "No match"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> message = "RecognitionService busy"
            SpeechRecognizer.ERROR_SERVER -> message = "error from server"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> message = "No speech input"
            else -> message = "Didn't understand, please try again."
        }
        return message
    }

    /**
     * Fills the popup's point list. Every point of the spec matching sMMSId and the given
     * style-size and style ids goes into alPoints with its sorted position, and points listed in
     * strPointsId are ticked. The completion block closes the progress dialog. It then either
     * shows a toast and closes the popup when nothing was found, or attaches a new RVCheckBoxes
     * with llSelected as the block to reveal on a tick.
     */
    private fun getSizeSpecs(
        styleSizeId: String,
        styleId: String,
        pointsId: String,
        auditsId: String,
        rvPoints: RecyclerView,
        llSelected: LinearLayout
    ) {
        Common.executeAsyncTask(lifecycleScope, { },
            {
                // Cleared first because each opening of the popup calls this again.
                alPoints.clear()
                // An empty strPointsId splits into one empty item, so no point starts ticked.
                val strPoints = strPointsId.split(",".toRegex()).toTypedArray()
                val alPointsId = ArrayList(listOf(*strPoints))

                for (sizeSpecs in auditData.sizeSpecs!!) {
                    val setId = sizeSpecs.setId.toString()
                    if (setId.equals(sMMSId, true) && sizeSpecs.styleSizeId.toString()
                            .equals(styleSizeId, true) && sizeSpecs.styleId.toString()
                            .equals(styleId, true)
                    ) {
                        for (points in sizeSpecs.points!!) {
                            var measurement = points.position.toString()
                            // A saved sort order for this set overrides the default position
                            var data =
                                Common.readAuditFile(context, sAuditCode, "sorted-specs-$sMMSId.txt")
                            // A file without this point's key throws in getString, and the catch
                            // keeps the default position.
                            if (data != "") {
                                try {
                                    val measurementJSON = JSONObject(data)
                                    measurement =
                                        measurementJSON.getString("Point${points.pointId}")
                                } catch (exc: Exception) {
                                    exc.printStackTrace()
                                }
                            }
                            // Every point of the set is listed, whether ticked or not.
                            alPoints.add(
                                KeyValue(
                                    points.pointId.toString(),
                                    points.pointName!!,
                                    measurement
                                )
                            )
                            // Preselects the points listed in strPointsId, adding each id and name
                            // once.
                            if (alPointsId.contains(points.pointId.toString())) {
                                if (!checkedDataPoints.contains(points.pointId.toString())) {
                                    checkedDataPoints.add(points.pointId.toString())
                                }
                                if (!alPointsSelected.contains(points.pointName!!)) {
                                    alPointsSelected.add(points.pointName!!)
                                }
                            }

                        }
                        alPoints = Common.noRepeat(alPoints)

                        if (alPoints.size > 1) {
                            // Sorting by sPosition orders the list by the value taken from the
                            // sorted-specs file when it was read, or else by the default position.
                            // sPosition is read as a number, so "10" sorts after "9".
                            alPoints.sortBy { it.sPosition?.toIntOrNull() }
                        }
                    }
                }
                Common.status("OK", "Y")
            },
            { uploadResult ->
                try {
                    progressBox.dialog.dismiss()
                    progressBox.dialog.hide()
                } catch (exc: Exception) {
                    exc.printStackTrace()
                }

                // With no points, the popup is closed right after it opens.
                if (alPoints.isNullOrEmpty()) {
                    Common.showToast(context, getString(R.string.noSizeSpecsFound))
                    try {
                        popup?.dismiss()
                    } catch (exc: Exception) {
                        exc.printStackTrace()
                    }
                } else {
                    rvPointsAdapter?.notifyDataSetChanged()
                    rvPoints.layoutManager = LinearLayoutManager(this)
                    // A new adapter is made each time, holding alPoints itself, so later ticks
                    // read the same list that onClick maps ids through.
                    pointsAdapter = RVCheckBoxes(this, alPoints, "Points", llSelected)
                    rvPoints.adapter = pointsAdapter
                    rvPoints.isNestedScrollingEnabled = false
                }
            }
        )
    }

    // Collects the points of the matching size spec set for the audit type, using the saved
    // sort order as position when one exists, then shows them in the calculation list.
    private fun getSizeSpecs(styleSizeId: String, styleId: String) {
        // Only the first spec set matching set, style-size and style is used, because of the break
        // after its points. Audit types other than CS, FB and C add no rows and end in the error
        // path.
        Common.executeAsyncTask(lifecycleScope, { }, {
            try {
                for (mmsData in auditData.sizeSpecs!!) {
                    if (sMMSId.equals(
                            mmsData.setId.toString(),
                            true
                        ) && mmsData.styleSizeId.toString()
                            .equals(styleSizeId, true) && mmsData.styleId.toString()
                            .equals(styleId, true)
                    ) {
                        for (pointData in mmsData.points!!) {
                            if (sAuditId.equals("CS", true)) {
                                // Membership is by whole item. With strPointsId "3,17", points 3
                                // and 17 are shown, and point 1 is not.
                                if (strPointsId.split(",").contains(pointData.pointId.toString())) {
                                    // Uses the position from sorted-specs-<set>.txt when it has
                                    // the Point<id> key, and the default otherwise. A value toInt
                                    // cannot parse throws, and the outer catch turns that into the
                                    // no-size-specs error, which finishes the activity.
                                    var sSafePosition = pointData.position.toString()
                                    val strSortedSpecs = Common.readAuditFile(
                                        context,
                                        sAuditCode, "sorted-specs-" + mmsData.setId + ".txt"
                                    )

                                    if (strSortedSpecs != "") {
                                        try {
                                            sSafePosition =
                                                JSONObject(strSortedSpecs).getString("Point" + pointData.pointId)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }

                                    // A null name, nature, tolerance, minus or plus tolerance,
                                    // heading or multiplier throws at !!, with the same error
                                    // outcome.
                                    lMeasurementPoints.add(
                                        MeasurementPoint(
                                            pointData.pointId.toString(),
                                            pointData.pointName!!,
                                            pointData.nature!!,
                                            pointData.specs.toString(),
                                            pointData.tolerance!!,
                                            pointData.minusTolerance!!,
                                            pointData.plusTolerance!!,
                                            sSafePosition.toInt(),
                                            pointData.heading!!,
                                            pointData.multiplier!!
                                        )
                                    )
                                }
                            } else if (sAuditId.equals("FB", true)) {
                                var sSafePosition = pointData.position.toString()
                                val strSortedSpecs = Common.readAuditFile(
                                    context,
                                    sAuditCode, "sorted-specs-" + mmsData.setId + ".txt"
                                )

                                if (strSortedSpecs != "") {
                                    try {
                                        sSafePosition =
                                            JSONObject(strSortedSpecs).getString("Point" + pointData.pointId)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }

                                lMeasurementPoints.add(
                                    MeasurementPoint(
                                        pointData.pointId.toString(),
                                        pointData.pointName!!,
                                        pointData.nature!!,
                                        pointData.specs.toString(),
                                        pointData.tolerance!!,
                                        pointData.minusTolerance!!,
                                        pointData.plusTolerance!!,
                                        sSafePosition.toInt(),
                                        pointData.heading!!,
                                        pointData.multiplier!!
                                    )
                                )
                            } else if (sAuditId.equals("C", true)) {
                                // For type C, the point's own nature must also be C.
                                if (pointData.nature.equals("C", true)) {
                                    var sSafePosition = pointData.position.toString()
                                    val strSortedSpecs = Common.readAuditFile(
                                        context,
                                        sAuditCode, "sorted-specs-" + mmsData.setId + ".txt"
                                    )

                                    if (strSortedSpecs != "") {
                                        try {
                                            sSafePosition =
                                                JSONObject(strSortedSpecs).getString("Point" + pointData.pointId)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }

                                    lMeasurementPoints.add(
                                        MeasurementPoint(
                                            pointData.pointId.toString(),
                                            pointData.pointName!!,
                                            pointData.nature!!,
                                            pointData.specs.toString(),
                                            pointData.tolerance!!,
                                            pointData.minusTolerance!!,
                                            pointData.plusTolerance!!,
                                            sSafePosition.toInt(),
                                            pointData.heading!!,
                                            pointData.multiplier!!
                                        )
                                    )
                                }
                            }
                        }

                        break
                    }
                }

                // sort uses compareTo, so positions 5, 2, 9 end up as 2, 5, 9. The descending
                // compare in MeasurementPoint is not used here.
                lMeasurementPoints.sort()

                // An empty list is reported as an error, so the screen closes instead of showing
                // no rows.
                if (lMeasurementPoints.isNotEmpty())
                    return@executeAsyncTask Common.status("OK", "Y")
                else
                    return@executeAsyncTask Common.status(
                        "ERROR",
                        getString(R.string.noSizeSpecsFound)
                    )
            } catch (e: Exception) {
                e.printStackTrace()
                return@executeAsyncTask Common.status(
                    "ERROR",
                    getString(R.string.noSizeSpecsFound)
                )
            }
        }, {
            val status = Common.getStatus(it)

            // The match on "ERROR" is case-sensitive. On error the message is shown and the
            // activity finishes.
            if (status.status.equals("ERROR", false)) {
                Common.showToast(context, status.message!!)
                finish()
            } else {
                // The adapter is built in the completion block over lMeasurementPoints, which the
                // body above filled.
                rvCalculation?.layoutManager = LinearLayoutManager(this)
                rvCalculationAdapter = RvCalculation(this, lMeasurementPoints)
                rvCalculation?.adapter = rvCalculationAdapter
                rvCalculation?.isNestedScrollingEnabled = false

                findViewById<View>(R.id.llMeasurementConformity).visibility = View.VISIBLE
            }

            try {
                progressBox.dialog.dismiss()
                progressBox.dialog.hide()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Binds the header views and the list, keeps the screen on and usable over the lock screen,
     * then starts loading data. rvCalculation is looked up before setAvailableData because the
     * load's completion step sets its adapter.
     */
    private fun init() {
        bBluetoothOn = Common.isBluetoothOn()

        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMore(context, llViewMore!!, auditData)

        tvSize = findViewById(R.id.tvSize)
        tvAuditCode?.text =
            getString(R.string.inspectionCode) + " " + sAuditCode
        tvSize?.text = getString(R.string.poStyle) + " " + sPoStyle
        rvCalculation = findViewById(R.id.rvCalculation)

        // Read inside a try, so a failing read leaves the threshold at 0. Any out-of-tolerance row
        // then fails the sample.
        try {
            specsFailurePer = auditData.specsFailurePercent
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // From O_MR1, the lock-screen and turn-on behaviour is also set through the activity
            // methods. The window flags are added on all versions, with the deprecation warning
            // suppressed on the older path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                try {
                    setShowWhenLocked(true)
                    setTurnScreenOn(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                window.addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            } else {
                @Suppress("DEPRECATION")
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        setAvailableData()

        // Registered after setAvailableData. onDestroy removes it along with the other receivers.
        registerReceiver(
            bStateReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
    }

    /**
     * Compares one row's finding with its specs and writes the result to tvValue and tvDeviation.
     * The finding, with commas read as dots, is multiplied by multiplier. The deviation text shows
     * the sign and the difference with up to two decimals. The content description gets a code
     * that saveMeasurements stores: "a" for equal, empty or zero, "w" for within tolerance, and
     * "o" for outside tolerance, which counts as a failure. Specs that cannot be parsed show "-".
     */
    fun calculateDeviation(
        sSpecs: String,
        fMinusTolerance: Float,
        fPlusTolerance: Float,
        sFindings1: String,
        tvDeviation: TextView,
        tvValue: TextView,
        multiplier: Int
    ) {
        var fValue: Float
        var fSpecs: Float
        var bError = false

        try {
            val sFind: String = sFindings1.replace(",", ".")
            // An empty or unparsable finding becomes 0, which the end of this method treats as no
            // finding.
            fValue = if (!sFind.equals("", ignoreCase = true)) {
                sFind.toFloat()
            } else {
                0f
            }
        } catch (e: Exception) {
            e.printStackTrace()
            fValue = 0f
        }

        // Specs may be a plain number, a fraction ("1/2") or a mixed fraction ("1 1/2")
        try {
            var s = sSpecs
        var  spec= 0f
            // Specs "10 1/2" give 10 + 1/2 = 10.5, "3/4" gives 0.75, and "12" gives 12. Any parse
            // failure sets bError.
            if (s.contains("/")) {
                if (s.contains(" ")) {
                    var parts: List<String> = s.split(" ")
                    var Numerator: List<String> = parts[1].split("/")
                    var whole:Float =  parts[0].trim { it <= ' ' }.toFloat()
                    var Num:Float =  Numerator[0].trim { it <= ' ' }.toFloat()
                    var denominator:Float =  Numerator[1].trim { it <= ' ' }.toFloat()
                    spec =whole+Num/denominator
                } else {
                    var parts: List<String> = s.split("/")
                    var Num:Float =  parts[0].trim { it <= ' ' }.toFloat()
                    var denominator:Float =  parts[1].trim { it <= ' ' }.toFloat()
                    spec =  Num/denominator

                }

            } else {
                spec = s.toFloat()

            }
            fSpecs = spec.toFloat()
        }catch (e:Exception){
            bError = true
            fSpecs = 0f
        }



        var fnewValue: Float;
       // The multiplier scales the finding before the comparison: multiplier 2 and finding 5.3
       // give 10.6.
       fnewValue = multiplier*fValue;
        if (!bError) {
            tvValue.text = "    -"
            tvDeviation.text = "0"
            tvDeviation.contentDescription = "a"
            // With specs 10.5, minus 0.25 and plus 0.5, a finding of 10.3 lies between 10.25 and
            // 11.0 and shows "- 0.2" with code w. A finding of 10,1 is read as 10.1, which is
            // below 10.25, and shows "- 0.4" with code o.
            if (!sFindings1.trim { it <= ' ' }.equals("", ignoreCase = true) && fnewValue!=fSpecs) {

                if (fnewValue >= fSpecs - fMinusTolerance && fnewValue <= fSpecs + fPlusTolerance) {
                    if (fnewValue < fSpecs) {
                        val df = DecimalFormat("#.##")
                        tvDeviation.text =
                            "- " + df.format((fSpecs - fnewValue).toDouble())
                        tvValue.text = df.format(fnewValue.toDouble()).toString()
                    } else if (fnewValue > fSpecs) {
                        val df = DecimalFormat("#.##")
                        tvDeviation.text =
                            "+ " + df.format((fnewValue - fSpecs).toDouble())
                        tvValue.text = df.format(fnewValue.toDouble()).toString()
                    }
                    tvDeviation.contentDescription = "w"
                    tvDeviation.setTextColor(Color.parseColor("#ee960b"))
                } else {
                    if (fnewValue < fSpecs) {
                        val df = DecimalFormat("#.##")
                        tvDeviation.text =
                            "- " + df.format((fSpecs - fnewValue).toDouble())
                        tvValue.text = df.format(fnewValue.toDouble()).toString()
                    } else if (fnewValue > fSpecs) {
                        val df = DecimalFormat("#.##")
                        tvDeviation.text =
                            "+ " + df.format((fnewValue - fSpecs).toDouble())
                        tvValue.text = df.format(fnewValue.toDouble()).toString()
                    }
                    tvDeviation.contentDescription = "o"
                    tvDeviation.setTextColor(Color.parseColor("#bb0000"))
                }

            }
            else
            {
                tvDeviation.setTextColor(Color.parseColor("#00bb00"))
                tvDeviation.contentDescription = "a"
            }
            // tvValue always ends with the multiplied value, replacing the texts set in the
            // branches above.
            val df = DecimalFormat("#.##")
            tvValue.text = df.format(fnewValue.toDouble()).toString()

            // A finding of 0, whether typed, empty or unparsable, resets the row to the no-finding
            // state with code a.
            if (fValue == 0f) {
                tvValue.text = "    -"
                tvDeviation.text = "0"
                tvDeviation.contentDescription = "a"
                tvDeviation.setTextColor(getColor(R.color.tabColor));
            }
        } else {
            // Bad specs leave the content description as it was; only the texts and the color
            // change.
            tvValue.text = "    -"
            tvDeviation.text = "-"
            tvDeviation.setTextColor(Color.parseColor("#bb0000"))
        }
    }

    /**
     * Updates the main icon from Common.bEtapeConnected, but only when Common.hasPermissions
     * passes and no alt device was found on resume.
     */
    fun setupConnectivity() {
        if (Common.hasPermissions(this) && !isEtapeOn) {
            if (Common.bEtapeConnected) {
                val ivMainIcon = findViewById<ImageView>(R.id.ivMainIcon)
                ivMainIcon.setImageResource(R.drawable.icon_etape_connected)
            } else {
                val ivMainIcon = findViewById<ImageView>(R.id.ivMainIcon)
                ivMainIcon.setImageResource(R.drawable.icon_specs_n)
            }
        }
    }

    /**
     * All six receivers share one try block; they are registered in setAvailableData and init. The
     * recognizer is destroyed afterwards in its own try block.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(brBluetoothStatus)
            unregisterReceiver(brLocationStatus)
            unregisterReceiver(brEtapeStatus)
            unregisterReceiver(brEtapeReading)
            unregisterReceiver(brEtapeLog)

            unregisterReceiver(bStateReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (speechRecognizer != null) {
                if (speechRecognizer != null) speechRecognizer!!.destroy()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles the results of requests to enable Bluetooth or location, using Common's request
     * codes. Other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // The Bluetooth and location enable results both refresh the icon only on RESULT_OK.
            // The location cancel path reuses the Bluetooth denial text.
            Common.REQUEST_ENABLE_BLUETOOTH -> if (resultCode == Activity.RESULT_OK) {
                Common.showToast(context, getString(R.string.bluetoothEnabled))

                setupConnectivity()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Common.showToast(context, getString(R.string.bluetoothEnableRequestDenied))
            }
            Common.REQUEST_ENABLE_LOCATION -> if (resultCode == Activity.RESULT_OK) {
                Common.showToast(context, getString(R.string.locationEnabled))

                setupConnectivity()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Common.showToast(context, getString(R.string.bluetoothEnableRequestDenied))
            }
        }
    }

    /**
     * The location request toasts the outcome and refreshes the icon when granted. The audio
     * request only toasts on grant, so the user taps the mic again to start. Any other code goes
     * to the base class.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            Common.LOCATION_PERMISSION_REQUEST -> if (grantResults.isEmpty()) {
                Common.showToast(context, getString(R.string.permissionsRequestDenied))
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Common.showToast(
                    context,
                    getString(R.string.locationPermissionsGranted)

                )
                setupConnectivity()
            } else {
                Common.showToast(context, getString(R.string.permissionsRequestDenied))
            }
            RecordAudioRequestCode -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) Common.showToast(
                    context,
                    getString(R.string.permGrant)

                )
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Works out the sample number when none is set, saves the measurements as a JSON file
     * in the audit folder and reports the outcome.
     */
    private fun saveMeasurements() {
        // An empty sample is numbered from the existing files: with measurements-1.txt and
        // measurements-3.txt in the folder, the next sample is 4. The rows are read back from the
        // attached row views, not from lMeasurementPoints. The completion step acts only for a
        // final save.
        Common.executeAsyncTask(lifecycleScope, {
        }, {
            var res = false
            try {
                val sAuditDir: String? = Common.getAuditDir(context, sAuditCode, true)
                val auditsDir = File(sAuditDir!!)
                // A non-numeric sample makes toInt throw, which the catch reports as a save error.
                var iNextSample = if (sSample != "") sSample.toInt() else 0

                if(auditData.specsFlow.equals("M", true)){
                    if (iNextSample == 0){
                        // Lists this spec's measurement files by the same lowercased prefix used
                        // for naming below. The number after the prefix decides the next sample.
                        val ss = auditsDir.list { dir: File?, name: String ->
                            name.lowercase(
                                Locale.getDefault()
                            )
                                .startsWith("measurements-" + sMMSId + "-" + sStyleId + "-" + sPoStyleId + "-" + sSizeId + "-") && name.lowercase(
                                Locale.getDefault()
                            ).endsWith(".txt")
                        }
                        var last = 0
                        for (s in ss!!) {
                            val index =
                                s.replace("measurements-" + sMMSId + "-" + sStyleId + "-" + sPoStyleId + "-" + sSizeId + "-", "")
                                    .replace(".txt", "").toInt()
                            if (index > last) {
                                last = index
                            }
                        }
                        iNextSample = last + 1
                        sSample = iNextSample.toString()
                    }
                }
                else{
                    if (iNextSample == 0) {
                        // Without specsFlow M, every file starting with measurements- and ending
                        // with .txt is counted.
                        val ss = auditsDir.list { _, name: String ->
                            name.lowercase(
                                Locale.getDefault()
                            )
                                .startsWith("measurements-") && name.lowercase(
                                Locale.getDefault()
                            ).endsWith(
                                ".txt"
                            )
                        }
                        var last = 0
                        for (s in ss!!) {
                            val index: Int =
                                s.replace("measurements-", "").replace(".txt", "").toInt()
                            if (index > last) {
                                last = index
                            }
                        }
                        iNextSample = last + 1
                        sSample = iNextSample.toString()
                    }
                }

                // Only a non-final save records the sample under the TempSample key, so
                // setAvailableData reopens the same sample next time.
                if(!isFinish) {
                    val editor =
                        getSharedPreferences(Common.USER_INFO, MODE_PRIVATE).edit()
                    editor.putString("${sAuditCode}TempSample", sSample)
                    editor.apply()
                }

                val localLoginData = Common.getLoginData(context)
                //region create measurements data file
                val auditMeasurementsData : MeasurementData = MeasurementData()
                // The user id comes from the stored login data. It is null when the login has no
                // user, and Gson then leaves the field out of the JSON.
                auditMeasurementsData.user = localLoginData.data?.loginData?.user?.id
                auditMeasurementsData.auditCode = sAuditCode
                auditMeasurementsData.dateTime = Common.getDateTime()
                auditMeasurementsData.size = sSize
                auditMeasurementsData.sizeId = sSizeId
                auditMeasurementsData.style = sStyle
                auditMeasurementsData.styleId= sStyleId
                auditMeasurementsData.poStyle= sPoStyle
                auditMeasurementsData.poStyleId= sPoStyleId
                auditMeasurementsData.colorId = sColorId
                auditMeasurementsData.color = sColor
                auditMeasurementsData.pointIds = strPointsId
                auditMeasurementsData.setId = sMMSId
                auditMeasurementsData.set = sMMS
                auditMeasurementsData.nature = sAuditId
                auditMeasurementsData.sampleNo = sSample
                auditMeasurementsData.specs = ArrayList()

                var fail = 0
                var total = 0
                rvCalculationAdapter?.let{
                    // Each row view is read by child index. total is set to the number of data
                    // rows, which is what the failure share is divided by.
                    for (i in 0 until it.alData.size) {
                        total = it.alData.size
                        val viewHolder =
                            rvCalculation!!.getChildAt(i)

                        val etFindings = viewHolder.findViewById<EditText>(R.id.etFindings)
                        val tvPoint = viewHolder.findViewById<TextView>(R.id.tvPoint)
                        val tvValue = viewHolder.findViewById<TextView>(R.id.tvValue)
                        val tvDeviation = viewHolder.findViewById<TextView>(R.id.tvDeviation)
                        val sp = Specs()
                        // Point stores the shown multiplied value, or the dash text of an empty
                        // row. Both values use dots for decimals.
                        sp.point = tvValue.text.toString().replace(",",".")
                        sp.finding = etFindings.text.toString().replace(",",".")
                        // The point id comes from the content description that RvCalculation set
                        // on tvPoint during bind.
                        sp.pointId = tvPoint.contentDescription.toString()
                        sp.deviation = tvDeviation?.contentDescription.toString()
                        // The etape flag follows isEtapeOn at save time and is the same for every
                        // row, whatever way each value was entered.
                        if(isEtapeOn){
                            sp.etape ="Y"
                        }else{
                            sp.etape ="N"
                        }

                        // Only code o, outside tolerance, counts as a failure; w does not.
                        if(tvDeviation.contentDescription.toString().equals("o",true)){
                            fail++
                        }

                        auditMeasurementsData.specs?.add(sp)
                    }
                }

                //region identify result
                val per = (100* fail.toFloat()) / total.toFloat()

                if(specsFailurePer > 0){
                    if(per > specsFailurePer){
                        auditMeasurementsData.result = "F"
                    }else{
                        auditMeasurementsData.result = "P"
                    }
                }else{
                    if (fail > 0) {
                        auditMeasurementsData.result = "F"
                    } else {
                        auditMeasurementsData.result = "P"
                    }
                }

                var dataFileName = ""

                //endRegion

                //region write measurements to file
                var nameForMeasurement = ""
                // Final file names follow the naming setAvailableData reads, for example
                // measurements-4-9-21-3-2.txt in flow M or measurements-2.txt otherwise. A
                // non-final save always goes to a name such as temp-measurements-2.txt.
                if(auditData.specsFlow.equals("M",true)){
                    nameForMeasurement = "measurements-" + sMMSId + "-" +sStyleId + "-" + sPoStyleId + "-" + sSizeId + "-"
                }else{
                    nameForMeasurement = "measurements-"
                }
                dataFileName = nameForMeasurement + sSample + ".txt"

                if(isFinish.not()){
                    dataFileName = "temp-measurements-" + sSample + ".txt"
                }

                val g = Gson()

                // Gson writes the fields under their SerializedName keys, and RvCalculation reads
                // them back with the same class.
                val jsonData = g.toJson(auditMeasurementsData)

                res = Common.writeAuditFile(context, jsonData, sAuditCode, dataFileName, true, true, true)

                //endRegion

            } catch (e: Exception) {
                e.printStackTrace()
                res = false
            }
            if (res) {
                Common.status("OK", getString(R.string.inspectionMeasurementsSavedSuccessfully))
            } else {
                Common.status("ERROR", getString(R.string.errorSavingMeasurementsData))
            }
        }, {
            // A non-final save shows nothing and only closes the progress dialog. A successful
            // final save removes the TempSample key, shows the message and deletes the temp files.
            // It then opens MeasurementListActivity for this audit and finishes.
            if(isFinish){
                val status = Common.getStatus(it)

                if (status.status.equals("OK", ignoreCase = true)) {

                    val editor =
                        getSharedPreferences(Common.USER_INFO, MODE_PRIVATE).edit()
                    editor.remove("${sAuditCode}TempSample")
                    editor.apply()

                    Common.showToast(context, status.message!!)

                    //deleting temp files
                    Common.listOfFiles(context, sAuditCode, "temp-measurements-")!!.forEach{
                        Common.deleteAuditFile(context, sAuditCode, it)
                    }

                    val intent = Intent(this, MeasurementListActivity::class.java)
                    intent.putExtra("AuditCode",sAuditCode)
                    startActivity(intent)
                    finish()
                } else {
                    Common.showToast(context, getString(R.string.errorSavingMeasurementsData))
                }
            }

            try {
                progressBox.dialog.dismiss()
                progressBox.dialog.hide()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Tick list for the popup. In "Points" mode, each row is ticked when its key is in
     * checkedDataPoints, and a click toggles the point and rebuilds strPointsId. llEmailRecipient
     * is the selected-names block, made visible on a tick.
     */
    inner class RVCheckBoxes(ctx: Context, private val aData: ArrayList<KeyValue>, var check: String, var llEmailRecipient: LinearLayout? = null) : RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {

        private val context: Context

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_checkbox_item_start, parent, false)
            return ViewHolder(view, context, aData, check)
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value
            // The click listener is detached while the tick and checkData are reset for this
            // position, so a recycled holder starts from this row's state. The listener is
            // attached again at the end.
            holder.cbCheck.setOnClickListener(null)
            holder.cbCheck.isChecked = false
            holder.checkData[0] = false
            if (check.equals("Points", ignoreCase = true)) {
                for (i in checkedDataPoints.indices) {
                    if (aData[position].key!! == checkedDataPoints[i]) {
                        holder.cbCheck.isChecked = true
                        holder.checkData[0] = true
                        break
                    }
                }
            }
            holder.cbCheck.setOnClickListener(holder)
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        /**
         * Both the row and its checkbox send clicks to onClick. checkData holds this holder's tick
         * state as a one-element array.
         */
        inner class ViewHolder(view: View, var context: Context, var aData: ArrayList<KeyValue>, var check: String) : RecyclerView.ViewHolder(view), View.OnClickListener {
            var tvTitle: TextView = view.findViewById(R.id.tvTitle)
            var cbCheck: CustomCheckBox = view.findViewById(R.id.cbCheck)
            val checkData = booleanArrayOf(false)

            init {
                view.setOnClickListener(this)
            }

            @SuppressLint("SetTextI18n")
            override fun onClick(v: View) {
                val sD = StringBuilder()
                val sId = StringBuilder()
                var cD: ArrayList<String>? = ArrayList()
                var aD: ArrayList<KeyValue>? = ArrayList()

                // Ticking adds the id and name once, and unticking removes them. Both lists belong
                // to the activity and are shared with rvPointsAdapter and getSizeSpecs.
                if (check.equals("Points", ignoreCase = true)) {
                    if (!checkData[0]) {
                        checkData[0] = true
                        if (!checkedDataPoints.contains(aData[adapterPosition].key)) {
                            checkedDataPoints.add(aData[adapterPosition].key!!)
                        }
                        if (!alPointsSelected.contains(aData[adapterPosition].value)) {
                            alPointsSelected.add(aData[adapterPosition].value)
                        }
                        cbCheck.setChecked(true, true)
                        // Only ticking reveals the selected block; unticking the last point leaves
                        // it visible.
                        llEmailRecipient?.visibility = View.VISIBLE
                    } else {
                        checkedDataPoints.remove(aData[adapterPosition].key)
                        alPointsSelected.remove(aData[adapterPosition].value)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }
                    cD = checkedDataPoints
                    aD = alPoints
                }
                // Refreshes the selected-names list, which shows alPointsSelected.
                if (rvPointsAdapter != null) {
                    rvPointsAdapter?.notifyDataSetChanged()
                }
                // Ids are written in checkedDataPoints order, which is the order of ticking: tick
                // 7, then 3, and strPointsId becomes "7,3". Each id takes the first alPoints entry
                // with that key.
                for (i in cD!!.indices) {
                    for (k in aD!!) {
                        if (cD[i].equals(k.key, ignoreCase = true)) {
                            sD.append(k.value).append(", ")
                            sId.append(k.key).append(",")
                            break
                        }
                    }
                }

                var itemsId = ""
                var items = ""
                // Drop the trailing separators; throws when nothing is selected
                try {
                    itemsId = sId.toString().substring(0, sId.length - 1)
                    items = sD.toString().substring(0, sD.length - 2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // An empty name list means nothing is selected, so strPointsId is cleared.
                if (check.equals("Points", ignoreCase = true)) {
                    strPointsId = itemsId
                    if (items == "") {
                        strPointsId = ""
                    }
                }

                Log.e("pointssss", "$strPointsId :1")
            }
        }

        init {
            context = ctx
        }
    }

    /**
     * Plain list of the selected point names in the popup. It shows the list object it was given,
     * without copying it.
     */
    inner class rvRecipient(private val context: Context, private val aData: ArrayList<String>) : RecyclerView.Adapter<rvRecipient.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_recipient_email, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position]
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }
    }

    /**
     * Popup for choosing the points of a CS audit. createContentView wires the selected-names list
     * to alPointsSelected and loads the tick list through the 6-argument getSizeSpecs. On Done it
     * saves the choice to meas-stats.txt and reloads the calculation rows.
     */
    inner class SharePopup(context: Context) : BlurPopupWindow(context) {
        var rvPoints: RecyclerView? = null
        var tvDone: TextView? = null
        var tvClose: TextView? = null
        var rvPointsSelected: RecyclerView? = null
        var llPoints: LinearLayout? = null
        var llPointsSelected: LinearLayout? = null

        override fun createContentView(parent: ViewGroup): View {
            val mContentView = LayoutInflater.from(context)
                .inflate(R.layout.custom_measurement_item, parent, false)

            llPoints = mContentView.findViewById(R.id.llPoints)
            llPointsSelected = mContentView.findViewById(R.id.llPointsSelected)
            rvPoints = mContentView.findViewById(R.id.rvPoints)
            tvClose = mContentView.findViewById(R.id.tvClose)
            rvPointsSelected = mContentView.findViewById(R.id.rvPointsSelected)
            tvDone = mContentView.findViewById(R.id.tvDone)

            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.CENTER
            mContentView.layoutParams = layoutParams

            mContentView.visibility = View.VISIBLE

            rvPointsSelected?.layoutManager = LinearLayoutManager(this@MeasurementCalculationActivity)
            rvPointsAdapter = rvRecipient(this@MeasurementCalculationActivity, alPointsSelected)
            rvPointsSelected?.adapter = rvPointsAdapter

            rvPointsSelected?.isNestedScrollingEnabled = false

            // The selected block shows at once only when something was already ticked; otherwise
            // the first tick reveals it.
            if (checkedDataPoints.isNotEmpty()) {
                llPointsSelected?.visibility = View.VISIBLE
            }

            // The load is asynchronous, so rvPoints has no adapter until it finishes.
            getSizeSpecs(sPoStyleId, sStyleId, strPointsId, sAuditId.toString(), rvPoints!!, llPointsSelected!!)

            tvDone?.setOnClickListener {
                // Done with nothing ticked only shows a toast and keeps the popup open. The
                // wording differs for users of type CH.
                if (alPointsSelected.isEmpty()) {
                    val loginData: LoginData? = Common.getLoginData(context)
                        .data?.loginData
                    if (loginData?.user?.type.equals("CH", ignoreCase = true)) {
                        Common.showToast(
                            context,
                            getString(R.string.select) + " " + getString(R.string.customPOMIdSelectionD) + " " + getString(R.string.first)
                        )
                    } else {
                        Common.showToast(
                            context,
                            getString(R.string.selectCustomPOMIdFirst)
                        )
                    }
                } else {
                    // Saves the style, the audit type and the current strPointsId as JSON to
                    // meas-stats.txt, the file getSelectPomIds reads on the next start.
                    val customPointIds = MeasurementStartActivity.CustomPointIds()
                    customPointIds.style = sStyleId
                    customPointIds.type = sAuditId
                    customPointIds.points = strPointsId
                    val customPointIdsJson = Gson()
                    Common.writeAuditFile(
                        context,
                        customPointIdsJson.toJson(customPointIds),
                        sAuditCode,
                        "meas-stats.txt",
                        true,
                        true,
                        true
                    )

                    // Clears the rows before setAvailableData so getSizeSpecs does not append to
                    // the old ones. setAvailableData then repeats the whole load, including
                    // receiver registration and initSpeech.
                    lMeasurementPoints.clear()
                    setAvailableData()
                    dismiss()
                }
            }

            // Close dismisses without saving. Ticks already made stay in checkedDataPoints and
            // strPointsId, because each click changes them directly.
            tvClose?.setOnClickListener {
                dismiss()
            }

            return mContentView
        }

        /**
         * Once the popup is shown, attaches SharePopupOnShowListener to the content view's layout
         * passes.
         */
        override fun onShow() {
            super.onShow()

            contentView.viewTreeObserver.addOnGlobalLayoutListener(
                SharePopupOnShowListener(this)
            )
        }

        override fun createDismissAnimator(): ObjectAnimator? {
            val distance = contentView.measuredHeight / 2
            return null
        }

        override fun createShowAnimator(): ObjectAnimator? {
            return null
        }

        /**
         * Builder that sets the scale, blur radius and tint for the blurred background and creates
         * a SharePopup.
         */
        inner class Builder(context: Context?) : BlurPopupWindow.Builder<SharePopup>(context) {
            init {
                setScaleRatio(0.25f)
                    .setBlurRadius(8f)
                    .setTintColor(0x30000000)
            }

            override fun createPopupWindow(): SharePopup {
                return SharePopup(mContext)
            }
        }
    }

    /**
     * Adapter for the calculation rows. Each bind fills the texts from a MeasurementPoint and
     * restores any saved finding from readMeasurementData. It also hooks a TextWatcher that reruns
     * calculateDeviation, so the row's tvValue and tvDeviation follow etFindings.
     */
    inner class RvCalculation(var context: Context,val alData: ArrayList<MeasurementPoint>
    ) :
        RecyclerView.Adapter<RvCalculation.ViewHolder>() {

        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        // inflates the row layout from xml when needed
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val view: View =
                mInflater.inflate(R.layout.rv_calculation_item, parent, false)
            return ViewHolder(
                view,
                context
            )
        }

        // binds the data to the TextView in each row
        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            holder.tvPoint.setText(alData[position].sPoint)
            holder.tvSpecs.setText(alData[position].sSpecs)
            holder.tvTolerance.setText(alData[position].sTolerance)
            // The last row's keyboard shows Done and the others show Next, so typing moves down
            // the list.
            val isLastItem = (position == alData.size - 1)

            if (isLastItem)
                holder.etFindings.imeOptions = EditorInfo.IME_ACTION_DONE
            else
                holder.etFindings.imeOptions = EditorInfo.IME_ACTION_NEXT

            val mp: MeasurementPoint = alData[position]
            // The multiplier block shows only when the finding is scaled.
            if (mp.iMultiplier > 1) {
                holder.llMultiplier.visibility = View.VISIBLE
            } else {
                holder.llMultiplier.visibility = View.GONE
            }

            // Heading rows show the point name as a title and hide flSpecs. The mic and speech
            // handlers use that visibility to skip them.
            if (mp.sHeading.equals("Y", true)) {
                holder.tvHeading.visibility = View.VISIBLE
                holder.flSpecs.visibility = View.GONE
                holder.tvHeading.text = mp.sPoint
            } else {
                holder.tvHeading.visibility = View.GONE
                holder.flSpecs.visibility = View.VISIBLE
            }
            // saveMeasurements reads the point id back from here.
            holder.tvPoint.setContentDescription(mp.sPointId)
            if (readMeasurementData != "")
            {
                // The saved JSON is parsed again for each bind. The matching point's finding and
                // value fill the row, and its etape marker goes to etFindings. The saved value
                // goes to tvTolerance's content description, which the back check compares
                // against.
                var mData = Gson().fromJson(readMeasurementData, MeasurementData::class.java)
                for (point in mData.specs!!)
                {
                    if (point.pointId.equals(mp.sPointId, true))
                    {
                        Common.setEditTextFormattedNumber(holder.etFindings,""+point.finding)
                        Common.setTextViewFormattedNumber(holder.tvValue,""+point.point)
                        holder.etFindings.setContentDescription(point.etape)
                        holder.tvTolerance.setContentDescription(point.point)
                        calculateDeviation(mp.sSpecs,mp.fMinusTolerance,mp.fPlusTolerance,holder.etFindings.text.toString(),holder.tvDeviation,holder.tvValue,mp.iMultiplier)
                        break
                    }
                }
            }
            else
                holder.tvDeviation.setText("0")

            // Rows with zero specs accept no input, clear their text and hint, and hide llBrand
            // and llView1. tvPoint is then given the full width.
            if (alData[position].sSpecs.equals("0",true) || alData[position].sSpecs.equals("0.0",true)) {
                holder.etFindings.inputType = InputType.TYPE_NULL
                holder.etFindings.setText("")
                holder.etFindings.hint=""
                holder.llBrand.visibility=View.GONE
                holder.llView1.visibility=View.GONE
                val params =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                holder.tvPoint.layoutParams = params
            }

            holder.etFindings.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // recalculates the deviation whenever the finding changes
                override fun afterTextChanged(s: Editable?) {
                    calculateDeviation(mp.sSpecs,mp.fMinusTolerance,mp.fPlusTolerance,s.toString(),holder.tvDeviation,holder.tvValue,mp.iMultiplier)
                }
            })
        }

        // total number of rows
        override fun getItemCount(): Int {
            return alData.size
        }

        // stores and recycles views as they are scrolled off screen
        inner class ViewHolder(itemView: View, var context: Context) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvPoint: TextView = itemView.findViewById(R.id.tvPoint)
            var tvValue: TextView = itemView.findViewById(R.id.tvValue)
            var tvHeading: TextView = itemView.findViewById(R.id.tvHeading)
            var flSpecs: FrameLayout = itemView.findViewById(R.id.flSpecs)
            var rlAudit: RelativeLayout = itemView.findViewById(R.id.rlAudit)
            var llBrand: RelativeLayout = itemView.findViewById(R.id.llBrand)
            var llSpeaks: LinearLayout = itemView.findViewById(R.id.llSpeak)
            var llMultiplier: LinearLayout = itemView.findViewById(R.id.llMultiplier)
            var llView1: LinearLayout = itemView.findViewById(R.id.llView1)
            var tvDeviation: TextView = itemView.findViewById(R.id.tvDeviation)
            var tvDeviationL: TextView = itemView.findViewById(R.id.tvDeviationL)
            var tvSpecs: TextView = itemView.findViewById(R.id.tvSpecs)
            var tvTolerance: TextView = itemView.findViewById(R.id.tvTolerance)
            var etFindings: EditText = itemView.findViewById(R.id.etFindings)
            var tvSpecsL: TextView = itemView.findViewById(R.id.tvSpecsL)
            var tvToleranceL: TextView = itemView.findViewById(R.id.tvToleranceL)
            var etFindingsL: TextView = itemView.findViewById(R.id.etFindingsL)

            init {

                itemView.setOnClickListener(this)

            }



            override fun onClick(v: View) {
            }

        }
    }

    /**
     * Row model for RvCalculation. sTolerance is only shown, fMinusTolerance and fPlusTolerance
     * feed calculateDeviation, iMultiplier scales the finding, and iPosition orders the list.
     * toString returns the point id.
     */
    open class MeasurementPoint(
        var sPointId: String,
        var sPoint: String,
        var sNature: String,
        var sSpecs: String,
        var sTolerance: String,
        var fMinusTolerance: Float,
        var fPlusTolerance: Float,
        var iPosition: Int,
        var sHeading: String,
        var iMultiplier: Int
    ): Comparator<MeasurementPoint>, Comparable<MeasurementPoint> {

        override fun toString(): String {
            return sPointId
        }

        /**
         * Ascending order by position, used by lMeasurementPoints.sort().
         */
        override fun compareTo(other: MeasurementPoint): Int {
            if (this.iPosition > other.iPosition)
                return 1
            else if (this.iPosition < other.iPosition)
                return -1
            else return 0

        }

        // orders by descending position
        override fun compare(m1: MeasurementPoint, m2: MeasurementPoint): Int {

            if (m1.iPosition > m2.iPosition)
                return -1
            else if (m1.iPosition < m2.iPosition)
                return 1
            else return 0
        }

    }

    // Nested data holders MeasurementData and Specs carry measurement records with their serialized field names.
    class MeasurementData {
        /**
         * The SerializedName keys are the JSON field names of the measurement files. RvCalculation
         * reads earlier files back through this class, so changing a key stops saved findings from
         * loading.
         */
        @SerializedName("AuditCode")
        var auditCode: String? = null

        @SerializedName("Color")
        var color: String? = null

        @SerializedName("DateTime")
        var dateTime: String? = null

        @SerializedName("Nature")
        var nature: String? = null

        @SerializedName("PoStyle")
        var poStyle: String? = null

        @SerializedName("PointIds")
        var pointIds: String? = null

        @SerializedName("Position")
        var position: Int? = null

        @SerializedName("Set")
        var set: String? = null

        @SerializedName("Size")
        var size: String? = null

        @SerializedName("SizeId")
        var sizeId: String? = null

        /**
         * One entry per row, in row order.
         */
        @SerializedName("Specs")
        var specs: MutableList<Specs>? = null

        @SerializedName("Style")
        var style: String? = null

        @SerializedName("User")
        var user: String? = null

        @SerializedName("StyleId")
        var styleId: String = ""

        @SerializedName("PoStyleId")
        var poStyleId: String = ""

        @SerializedName("ColorId")
        var colorId: String = ""

        /**
         * "P" or "F", as decided in saveMeasurements.
         */
        @SerializedName("Result")
        var result: String = ""

        @SerializedName("SampleNo")
        var sampleNo: String = ""

        @SerializedName("SetId")
        var setId: String = ""
    }

    /**
     * Holds the values saved for one row. Deviation holds code a, w or o, Point the shown
     * multiplied value, Finding the entered text with dots, Etape "Y" or "N", and PointId the
     * point id.
     */
    class Specs {
        @SerializedName("Deviation")
        var deviation: String? = null

        @SerializedName("Etape")
        var etape: String? = null

        @SerializedName("Finding")
        var finding: String? = null

        @SerializedName("Point")
        var point: String? = null

        @SerializedName("PointId")
        var pointId: String? = null
    }
}
