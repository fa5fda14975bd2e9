package com.melnetro.qbeta

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Objects

/**
 * Shows the measurement points for an audit and fills the findings fields from voice input or from
 * eTape readings received over Bluetooth.
 */
class MeasurementCalculationActivity : BaseActivity() {
    var bBluetoothOn = false
    var iSpeechCount = 0
    private var isEtapeOn = false
    var isFinish = false
    var llBack1: LinearLayout? = null
    var llViewMore: LinearLayout? = null
    var pointsAdapter: RVCheckBoxes? = null
    var popup: SharePopup? = null
    var rvCalculation: RecyclerView? = null
    var rvCalculationAdapter: RvCalculation? = null
    var rvPointsAdapter: rvRecipient? = null
    var specsFailurePer = 0f
    private var speechRecognizer: SpeechRecognizer? = null
    var speechRecognizerIntent: Intent? = null
    var tvAuditCode: TextView? = null
    var tvSize: TextView? = null
    var auditData = Audits()
    private var sAuditCode = ""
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
    var sSample = ""
    var sColorId = ""
    var sAuditId = ""
    var progressBox = ProgressBox()
    val lMeasurementPoints: ArrayList<MeasurementPoint> = ArrayList()
    var readMeasurementData = ""
    val RecordAudioRequestCode = 1
    val check = booleanArrayOf(false)
    var checkedDataPoints: ArrayList<String> = ArrayList()
    var alPoints: ArrayList<KeyValue> = ArrayList()
    var alPointsSelected: ArrayList<String> = ArrayList()

    val saveData by viewModels<SaveData>()

    private val bStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A Bluetooth adapter turning off also drops the eTape connection, so both flags are
            // reset here. The extra defaults to -1, which never equals STATE_OFF, so an intent
            // without it changes nothing.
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

    private val requestMultiplePermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            var deniedCount = 0
            // Denied permissions are only counted. Nothing beyond the log line depends on the
            // count.
            for (isGranted in permissions.values) {
                if (!isGranted) deniedCount++
            }
            if (deniedCount == 0) Log.i("Permissions", "All permissions are granted by user")
        }

    // Reacts to the Bluetooth on/off status broadcast
    private val brBluetoothStatus: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A null or unknown Status matches neither branch, but the connectivity setup still
            // runs.
            if (intent.getStringExtra("Status").equals("OFF", ignoreCase = true)) {
                Common.showToast(
                    context,
                    getString(R.string.bluetoothDisabled)
                )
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

    private val brLocationStatus: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    // Reacts to the eTape connection status broadcast
    private val brEtapeStatus: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The icon and toast only change while isEtapeOn is false. In every case the
            // connectivity setup still runs afterwards.
            if (!isEtapeOn) {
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

    private val brEtapeLog: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    // Writes an eTape reading into the focused findings field and moves focus to the next one
    private val brEtapeReading: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val df = DecimalFormat("0.00")
            // Only the row views currently attached to the RecyclerView are visited, so a reading
            // can only land in a row that is on screen, and focus can only advance to such a row.
            val childCount = rvCalculation!!.childCount
            var isSet = true
            var index = 0
            // Each reading fills exactly one field, the first one found with focus, and then focus
            // moves to the row after it.
            while (index < childCount) {

                val vChild = rvCalculation!!.getChildAt(index)
                val edtSpecsText = vChild.findViewById<EditText>(R.id.etFindings)

                if (edtSpecsText.hasFocus()) {
                    df.roundingMode = RoundingMode.CEILING

                    // The reading is rounded up to two decimals before any unit conversion, so a
                    // cm value is rounded twice: 10.001 in becomes 10.01, then 10.01 × 2.54 =
                    // 25.4254, which rounds up to 25.43.
                    var value = df.format(intent.getStringExtra("Reading")!!.toDouble())
                    // readings arrive in inches
                    if (auditData.measurementsUnit.equals("cm", true)) {
                        value = df.format(value.toDouble() * 2.54)
                    }
                    edtSpecsText.setText(value)
                    // The "Y" content description marks this field as filled from the eTape rather
                    // than typed.
                    edtSpecsText.contentDescription = "Y"

                    // The confirmation tone is best effort. If creating the ToneGenerator fails,
                    // the exception is caught so the value already written is kept.
                    try {
                        val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    edtSpecsText.clearFocus()
                    // The field that took the reading has lost focus, so the loop goes on until
                    // the next row and gives that row focus instead.
                    isSet = false
                } else if (!isSet) {
                    edtSpecsText.requestFocus()
                    break
                }
                index++
            }

            // The loop only runs to the end without breaking when the focused field was the last
            // visible row, or when no row had focus. In either case all focus moves to the result
            // area.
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

            val view = currentFocus
            if (view != null) {
                val inputManager =
                    Objects.requireNonNull(
                        getSystemService(INPUT_METHOD_SERVICE)
                    ) as InputMethodManager
                inputManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
            // The soft keyboard is hidden as well as suppressed for the window, so readings coming
            // from the tape do not bring the keyboard back up.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        }
    }
}
