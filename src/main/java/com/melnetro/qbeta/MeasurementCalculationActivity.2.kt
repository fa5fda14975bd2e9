package com.melnetro.qbeta

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.Points
import com.melnetro.qbeta.models.SizeSpecs
import org.json.JSONObject
import java.util.Objects

// Members declared elsewhere in this class and used here:
//   fun getSaveData(): SaveData
//   fun hideKeyboard()
//   private fun init()
//   fun saveMeasurements()
//   inner class SharePopup : BlurPopupWindow
//   inner class RvCalculation : RecyclerView.Adapter<RvCalculation.ViewHolder>
class MeasurementCalculationActivity : BaseActivity() {


    /**
     * Reset to 0 when listening starts and set to 5 when the user stops it.
     */
    private var iSpeechCount = 0
    private var isEtapeOn: Boolean = false
    private var isFinish: Boolean = false
    private var auditData = Audits()
    private var sAuditCode: String = ""
    private var strPointsId: String = ""


    private var sSize: String = ""

    private var sSizeId: String = ""
    private var sStyleId: String = ""
    private var sStyle: String = ""
    private var sPoStyleId: String = ""
    private var sPoStyle: String = ""
    private var sMMSId: String = ""
    private var sMMS: String = ""
    private var sColor: String = ""
    private var sSample: String = ""
    private var sColorId: String = ""
    private var sAuditId: String = ""
    private var progressBox = ProgressBox()

    private val RecordAudioRequestCode = 1
    private var speechRecognizer: SpeechRecognizer? = null
    private var speechRecognizerIntent: Intent? = null
    /**
     * The array holds whether the speech recognizer is currently listening.
     */
    private val check = booleanArrayOf(false)
    private var checkedDataPoints: ArrayList<String> = ArrayList()
    private var alPointsSelected: ArrayList<String> = ArrayList()
    private var llBack1: LinearLayout? = null
    private var rvCalculation: RecyclerView? = null
    private var rvCalculationAdapter: RvCalculation? = null

    private val requestMultiplePermissions: androidx.activity.result.ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            requestMultiplePermissionsResult(permissions)
        }

    /**
     * Reloads every selection field from SaveData. auditData is re-read from the audit file for
     * the saved audit code.
     */
    private fun restoreData() {
        sAuditCode = getSaveData().auditCode.toString()
        auditData = Common.getAuditData(context, sAuditCode)
        sSize = getSaveData().size.toString()
        sSample = getSaveData().sampleNo.toString()
        sColorId = getSaveData().colorId.toString()
        sColor = getSaveData().color.toString()
        sAuditId = getSaveData().auditId.toString()
        sSizeId = getSaveData().sizeId.toString()
        sStyleId = getSaveData().styleId.toString()
        sStyle = getSaveData().style.toString()
        strPointsId = getSaveData().pointsId.toString()
        sPoStyleId = getSaveData().poStyleId.toString()
        sPoStyle = getSaveData().poStyle.toString()
        sMMSId = getSaveData().setId.toString()
        sMMS = getSaveData().set.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_measurement_calculation)
        // Intent extras are copied into SaveData only on a fresh start. After recreation the saved
        // state is read back by restoreData below. A missing extra throws at its `!!`, and the
        // copying stops at that point.
        if (savedInstanceState == null) {
            try {
                getSaveData().clear()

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
                getSaveData().auditCode = sAuditCode
                getSaveData().size = sSize
                getSaveData().sampleNo = sSample
                getSaveData().colorId = sColorId
                getSaveData().color = sColor
                getSaveData().auditId = sAuditId
                getSaveData().sizeId = sSizeId
                getSaveData().styleId = sStyleId
                getSaveData().style = sStyle
                getSaveData().pointsId = strPointsId
                getSaveData().poStyleId = sPoStyleId
                getSaveData().poStyle = sPoStyle
                getSaveData().setId = sMMSId
                getSaveData().set = sMMS
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // This runs on every start, so the fields always come from SaveData, including right after
        // they were just written above.
        restoreData()
        findViewById<View>(R.id.btnAddRemovePOM).visibility = View.GONE
        // The add/remove POM button is shown only for audits whose id is "CS", ignoring case.
        if (sAuditId.equals("CS", ignoreCase = true)) {
            findViewById<View>(R.id.btnAddRemovePOM).visibility = View.VISIBLE
        }
        init()

        eventCall()


        try {
            llBack1 = findViewById<LinearLayout>(R.id.llBack)
            if (llBack1 != null) {
                // The back arrow applies the same unsaved-change check as onBackPressed.
                llBack1!!.setOnClickListener {
                    try {
                        if (rvCalculationAdapter != null) {
                            // A row counts as changed when its finding text differs from the
                            // tolerance view's content description, ignoring case. getChildAt only
                            // covers attached rows, and a null view throws; that exception is
                            // caught and the back action is skipped.
                            for (key in 0 until rvCalculationAdapter!!.alData.size) {
                                val view = rvCalculation!!.getChildAt(key)
                                val etFindings = view.findViewById<EditText>(R.id.etFindings)
                                val tvTolerance = view.findViewById<TextView>(R.id.tvTolerance)
                                if (!etFindings.text.toString().equals(
                                        tvTolerance.getContentDescription().toString(),
                                        ignoreCase = true
                                    )
                                ) {
                                    // The first changed row opens the discard prompt, and the back
                                    // action is not performed.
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

        // Runs after init so the selected point ids are rebuilt from the audit files each time the
        // screen is created.
        getSelectPomIds()


    }


    private fun getSelectPomIds() {
        var string = ""
        val alPointsODbj = StringBuilder()
        var StrPoints = ""
        var strPoints = ""
        val alSelectedPointsId = StringBuilder()
        val alDemo: ArrayList<KeyValue> = ArrayList()
        val sMeasurements = Common.readAuditFile(context, sAuditCode, "meas-stats.txt")
        if (sMeasurements != "") {
            try {
                val jsonObject = JSONObject(sMeasurements)
                val actualPoints = jsonObject.getString("Points")
                string = actualPoints
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // A spec is used only when set, style-size and style ids all match this screen's
        // selection. The comparison ignores case and compares the string forms.
        for (i in 0 until auditData.sizeSpecs!!.size) {
            val sizeSpecs: SizeSpecs = auditData.sizeSpecs!![i]
            if (sizeSpecs.setId.toString().equals(sMMSId, ignoreCase = true)) {
                if (sizeSpecs.styleSizeId.toString().equals(sPoStyleId, ignoreCase = true)) {
                    if (sizeSpecs.styleId.toString().equals(sStyleId, ignoreCase = true)) {
                        for (j in 0 until sizeSpecs.points!!.size) {
                            val pPoints: Points = sizeSpecs.points!!.get(j)
                            // Only points whose id appears in the comma-separated "Points" list
                            // from meas-stats.txt are kept. An empty or missing file splits to
                            // [""], so nothing matches and no point is added.
                            for (str in string.split(",").toTypedArray()) {
                                if (str.equals(pPoints.pointId.toString(), ignoreCase = true)) {

                                    // The point's own position is the fallback order value. It is
                                    // replaced by the "Point<id>" entry from
                                    // sorted-specs-<setId>.txt when that file exists and has the
                                    // key.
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
                                    // Stops scanning the list once this point has matched, so a
                                    // point is added once per spec even if its id is repeated in
                                    // the list.
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
        // noRepeat removes repeated entries, since several matching size specs can carry the same
        // point. Sorting is skipped for zero or one entries.
        var alNew = Common.noRepeat(alDemo)
        if (alNew.size > 1) {
            alNew.sortWith(SortByComparator())
        }


        for (keyValue: KeyValue in alNew) {
            // Both lists are filled in the sorted order of alNew and skip duplicates, so a key
            // already present keeps its earlier position; checkedDataPoints then fixes the order
            // the output strings are built in.
            if (!(checkedDataPoints.contains(keyValue.key.toString()))) {
                checkedDataPoints.add(keyValue.key.toString())
            }
            if (!(alPointsSelected.contains(keyValue.value.toString()))) {
                alPointsSelected.add(keyValue.value.toString())
            }
        }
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
        try {
            StrPoints = alSelectedPointsId.toString()
            // Drops the trailing "," left by the loop, as in "12,15," becoming "12,15". With no
            // points selected the builder is empty, substring(0, -1) throws, and StrPoints stays
            // "".
            StrPoints = StrPoints.substring(0, StrPoints.length - 1)


            strPoints = alPointsODbj.toString()
            // Drops the trailing ", " so "Waist, Hip, " becomes "Waist, Hip". It throws on an
            // empty builder, leaving strPoints "".
            strPoints = strPoints.substring(0, strPoints.length - 2)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        strPointsId = StrPoints
        // When no point name was collected, the ids are cleared too, so strPointsId is never left
        // holding a partial result.
        if (strPoints.equals("")) {
            strPointsId = ""
        }
        Log.e("pointIdssss", "" + strPointsId +" ; " )
    }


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

    fun dialogSpecs() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvText = dialog.findViewById<TextView>(R.id.tvText)
        tvText.setText(getString(R.string.unsavedChangesDiscard))
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            // Calls the superclass back handling directly, so the changed-row check is bypassed
            // once the user confirms the discard.
            super.onBackPressed()
            dialog.dismiss()
        }
        dialog.show()
    }

    private var popup: SharePopup? = null

    private fun eventCall() {
        findViewById<View>(R.id.btnAddRemovePOM).setOnClickListener { v: View? ->
            popup = SharePopup(Objects.requireNonNull(context))
            popup!!.setDismissOnClickBack(true)
            if (popup != null) {
                popup!!.show()
            }
        }

        findViewById<View>(R.id.btnSubmit).setOnClickListener {
            try {
                progressBox.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Set before saving so saveMeasurements can tell that this save comes from Submit.
            isFinish = true
            saveMeasurements()
        }

        findViewById<View>(R.id.llMic)!!.setOnClickListener { v: View? ->
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                checkPermission()
            } else {
                hideKeyboard()
                // check[0] tracks whether the recognizer is currently listening, and each click
                // toggles it.
                if (!check[0]) {
                    // The speech count is reset to 0 on start. Stopping sets it to 5, which the
                    // recognizer callbacks can read to tell a manual stop apart.
                    iSpeechCount = 0
                    speechRecognizer?.startListening(speechRecognizerIntent)
                    findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_on)
                    check[0] = true

                    if (rvCalculationAdapter != null) {

                        for (key in 0 until rvCalculationAdapter!!.alData.size) {
                            val view = rvCalculation!!.getChildAt(key)
                            val flSpecs = view.findViewById<View>(R.id.flSpecs)
                            // Focus goes to the first attached row whose specs block is visible,
                            // so that row receives the recognized text.
                            if (flSpecs.visibility == View.VISIBLE) {
                                val etFindings = view.findViewById<EditText>(R.id.etFindings)
                                etFindings.requestFocus()
                                break
                            }
                        }
                    }

                } else {
                    iSpeechCount = 5
                    speechRecognizer?.stopListening()
                    findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_off)
                    check[0] = false
                    if (rvCalculationAdapter != null) {
                        for (key in 0 until rvCalculationAdapter!!.alData.size) {
                            val view = rvCalculation!!.getChildAt(key)
                            // Clears focus on every attached row when listening stops.
                            val etFindings = view.findViewById<EditText>(R.id.etFindings)
                            etFindings.clearFocus()
                        }
                    }
                }
            }
        }
    }

    private fun checkPermission() {
        ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.RECORD_AUDIO),
            RecordAudioRequestCode
        )
    }

    private fun requestMultiplePermissionsResult(permissions: Map<String, Boolean>) {
        for (it in permissions) {

        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // On API 31 and above, bonded devices cannot be read without BLUETOOTH_CONNECT, so the
            // permissions are requested and the scan is skipped until a later resume.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 31
            ) {
                requestMultiplePermissions.launch(
                    arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                )
            } else {
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                // getDefaultAdapter returns null on devices without Bluetooth, and the exception
                // that follows is caught.
                val pairedDevice: Set<BluetoothDevice> = bluetoothAdapter.getBondedDevices()
                val iterator: Iterator<*> = pairedDevice.iterator()
                while (iterator.hasNext()) {
                    val device = iterator.next() as BluetoothDevice
                    // BluetoothDevice.name can be null, and the exception that follows is caught,
                    // leaving isEtapeOn as it was.
                    val deviceBluetooth = device.name.lowercase()
                    // isEtapeOn is set only from the first bonded device whose name starts with
                    // "alt", ignoring case. With no such device it ends false, and with no bonded
                    // devices it keeps its previous value.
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
}
