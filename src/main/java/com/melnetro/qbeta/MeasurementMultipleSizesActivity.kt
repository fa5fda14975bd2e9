package com.melnetro.qbeta

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData

class MeasurementMultipleSizesActivity : BaseActivity() {
    var cvAuditType: CardView? = null
    var cvSize: CardView? = null
    var cvPoStyle: CardView? = null
    var cvStyle: CardView? = null
    var cvColor: CardView? = null
    var cvMMS: CardView? = null

    var ivAuditType: ImageView? = null
    var ivSize: ImageView? = null
    var ivPoStyle: ImageView? = null
    var ivStyle: ImageView? = null
    var ivColor: ImageView? = null
    var ivMMS: ImageView? = null

    var tvAuditType: TextView? = null
    var tvAuditCode: TextView? = null
    var tvSize: TextView? = null
    var tvPoStyle: TextView? = null
    var tvStyle: TextView? = null
    var tvColor: TextView? = null
    var tvMMS: TextView? = null

    var elAuditType: ExpandableLayout? = null
    var elSize: ExpandableLayout? = null
    var elPoStyle: ExpandableLayout? = null
    var elStyle: ExpandableLayout? = null
    var elColor: ExpandableLayout? = null
    var elMMS: ExpandableLayout? = null

    var rvAuditType: RecyclerView? = null
    var rvSize: RecyclerView? = null
    var rvPoStyle: RecyclerView? = null
    var rvStyle: RecyclerView? = null
    var rvColor: RecyclerView? = null
    var rvMMS: RecyclerView? = null

    var rvRadioButtonAdapterType: RVRadioButton? = null
    var rvRadioButtonAdapterSizes: RVRadioButton? = null
    var rvRadioButtonAdapterPoStyles: RVRadioButton? = null
    var rvRadioButtonAdapterStyles: RVRadioButton? = null
    var rvRadioButtonAdapterColor: RVRadioButton? = null
    var rvRadioButtonAdapterMMS: RVRadioButton? = null

    var btnContinue: Button? = null

    var auditData: Audits = Audits()

    private var sAuditCode = ""

    var strPointsIds = ""

    /**
     * -1 means no item has been chosen yet in the matching list.
     */
    private var lastSelectedPositionAuditType = -1
    private var lastSelectedPositionSize = -1
    private var lastSelectedPositionColors = -1
    private var lastSelectedPositionStyles = -1
    private var lastSelectedPositionPoStyles = -1
    private var lastSelectedPositionMMS = -1

    private var alSizes = ArrayList<KeyValue>()
    private var alStyles = ArrayList<KeyValue>()
    private var alPoStyles = ArrayList<KeyValue>()
    private var alMMS = ArrayList<KeyValue>()
    private var alColors = ArrayList<KeyValue>()


    /**
     * SaveData is obtained through viewModels(), so it outlives configuration changes;
     * restoreData() reads the audit code back from it when the activity is recreated.
     */
    private val saveDataDelegate: Lazy<SaveData> = viewModels()
    val saveData: SaveData get() = saveDataDelegate.value

    var btnClick = false
    var popup: SharePopup? = null

    var llViewMore: LinearLayout? = null

    var pointsAdapter: RVCheckBoxes? = null
    var rvPointsAdapter: rvRecipient? = null

    var checkedDataPoints = ArrayList<String>()
    var alPoints = ArrayList<KeyValue>()
    var alPointsSelected = ArrayList<String>()

    var progressBox = ProgressBox()

    var aaPoStyle: ArrayAdapter<KeyValue>? = null

    /**
     * Each single-element array acts as a mutable boolean flag that can be captured and changed
     * from inside lambdas or listeners.
     */
    val checkAuditType = booleanArrayOf(false)
    val checkSize = booleanArrayOf(false)
    val checkPoStyle = booleanArrayOf(false)
    val checkColor = booleanArrayOf(false)
    val checkStyle = booleanArrayOf(false)
    val checkMMS = booleanArrayOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_measurement_multiple_sizes)

        // Only a fresh launch clears the shared SaveData and reads the audit code from the intent;
        // on recreation the previous selection state in SaveData is kept.
        if (savedInstanceState == null) {
            try {
                saveData.clear()

                // A missing "AuditCode" extra throws here and is caught below, leaving SaveData
                // cleared and the audit code empty for restoreData().
                sAuditCode = intent.getStringExtra("AuditCode")!!
                auditData = Common.getAuditData(context, sAuditCode)
                // The audit code is stored in SaveData so restoreData() can reload the same audit
                // after recreation without the intent.
                saveData.setAuditCode(sAuditCode)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // restoreData() runs on every launch path, so auditData is always reloaded from the code
        // held in SaveData, even right after it was loaded above.
        restoreData()
        init()
        eventCall()
        getSelectPomIds()
    }

    private fun restoreData() {
        sAuditCode = saveData.getAuditCode()
        auditData = Common.getAuditData(context, sAuditCode)
    }

    var isEtapeOn = false

    /**
     * Listens for eTape connection status broadcasts and updates the main icon,
     * the shared connection flag and shows a toast accordingly.
     */
    private val brEtapeStatus = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // While isEtapeOn is true, status broadcasts are ignored: neither the icon nor the
            // shared connection flag changes.
            if (!isEtapeOn) {
                // Any status other than "Connected", including a missing extra, is treated as a
                // disconnect; the comparison ignores case.
                if (!intent.getStringExtra("Status").equals("Connected", ignoreCase = true)) {
                    findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_specs_n)
                    Common.setBEtapeConnected(false)
                    Common.showToast(context, getString(R.string.eTapeDeviceDisconnected))
                } else if (intent.getStringExtra("Status").equals("Connected", ignoreCase = true)) {
                    findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_etape_connected)
                    Common.setBEtapeConnected(true)
                    Common.showToast(context, getString(R.string.eTapeDeviceConnected))
                }
            }
        }
    }


    /**
     * Permissions management
     */
    private val requestMultiplePermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { _: Map<String, Boolean> -> }

}
