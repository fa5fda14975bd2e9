/*
 * Lets the user pick one size for an audit and then opens the calculation screen with that choice.
 * The audit JSON is read from the "Info" preferences under auditCode + "AuditData", turned into a
 * key/value list of size id and name, and shown as a radio list inside an expandable card. The
 * chosen size is kept in tvSize itself: the name as its text and the id as its contentDescription,
 * which the Continue button reads. Beside this, the main icon tracks eTape status from an
 * "ETAPE_STATUS" broadcast and from the paired Bluetooth devices checked in onResume. onCreate
 * must read the AuditCode extra before init binds views, registers the receiver and loads sizes;
 * the receiver is released in onDestroy.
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
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits

import java.util.ArrayList
import java.util.Locale

class pMeasurementStartActivity : BaseActivity() {

    var llViewMore: LinearLayout? = null

    var tvAuditCode: TextView? = null

    var ivSize: ImageView? = null
    var tvSize: TextView? = null
    var rvSize: RecyclerView? = null
    var cvSize: CardView? = null
    var elSize: ExpandableLayout? = null
    /**
     * Built in setSizesAdapter and consulted by setSingleSize, which calls notifyDataSetChanged on
     * it.
     */
    var rvRadioButtonAdapterSizes: RVRadioButton? = null
    private var alSizes = ArrayList<KeyValue>()

    var btnContinue: Button? = null

    var auditCode = ""

    /**
     * checkSize[0] is true while the size card is expanded; both the card click and a row click
     * update it, so the next card click toggles the right way.
     */
    val checkSize = BooleanArray(1)
    /**
     * Index of the checked row, or -1 for none; onBindViewHolder compares each position against
     * it.
     */
    private var lastSelectedPositionSize: Int = -1
    var progressBox = ProgressBox()
    /**
     * Becomes true once a paired device named with the "alt" prefix is seen in onResume; while
     * true, the receiver and the first block of onResume leave the icon alone.
     */
    var isEtapeOn: Boolean = false
    /**
     * Limits the Bluetooth permission request to one launch for the life of this activity
     * instance.
     */
    private var btPermissionRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_pmeasurement_start)
        val intent1 = intent
        // The !! throws if the activity is started without an "AuditCode" extra.
        auditCode = intent1.getStringExtra("AuditCode")!!
        init()
        eventCall()
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text = getString(R.string.auditCode) + " " + auditCode

        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMoreProtoware(context, auditCode, llViewMore!!)

        // The overload taking flags exists from API 26 on, so older versions use the two-argument
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"), RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"))
        }

        ivSize = findViewById(R.id.ivSize)
        tvSize = findViewById(R.id.tvSize)
        cvSize = findViewById(R.id.cvSize)
        rvSize = findViewById(R.id.rvSize)
        elSize = findViewById(R.id.elSize)
        btnContinue = findViewById(R.id.btnContinueAudit)

        // Runs last because it writes to tvSize and rvSize, which must already be bound.
        setSizesData()
    }

    private fun setSizesData() {
        val aData = Gson().fromJson(
            getSharedPreferences("Info", MODE_PRIVATE).getString(auditCode + "AuditData", ""),
            Audits::class.java
        )
        alSizes.clear()
        // Clearing contentDescription marks "no size chosen", so Continue refuses until a row is
        // picked.
        tvSize!!.text = getString(R.string.selectSize)
        tvSize!!.contentDescription = ""
        lastSelectedPositionSize = -1

        for (pos in aData.sizes!!) {
            alSizes.add(
                KeyValue(
                    pos.id.toString(),
                    pos.name!!
                )
            )
        }
        // The adapter is created after this reassignment, so it holds the list returned here.
        alSizes = Common.noRepeat(alSizes)
        setSizesAdapter()
    }

    private fun setSizesAdapter() {
        rvSize!!.layoutManager = LinearLayoutManager(this)
        rvRadioButtonAdapterSizes = RVRadioButton(this, alSizes, "Sizes")
        rvSize!!.adapter = rvRadioButtonAdapterSizes
        rvSize!!.isNestedScrollingEnabled = false
        setSingleSize()
    }

    private fun setSingleSize() {
        // With exactly one size, for example id 7 named "M", the label becomes "M" with
        // contentDescription "7" and row 0 is checked, so Continue works without opening the card.
        if (alSizes.size == 1) {
            tvSize!!.text = alSizes[0].value
            tvSize!!.contentDescription = alSizes[0].key
            lastSelectedPositionSize = 0
            rvRadioButtonAdapterSizes!!.notifyDataSetChanged()
        }
    }

    private fun eventCall() {
        cvSize!!.setOnClickListener {
            if (checkSize[0]) {
                ivSize!!.animate().rotation(0f).start()
                checkSize[0] = false
                elSize!!.collapse()
            } else {
                ivSize!!.animate().rotation(180f).start()
                elSize!!.expand()
                checkSize[0] = true
            }
        }

        btnContinue!!.setOnClickListener {
            // An empty contentDescription means no size has been picked from the list or by
            // setSingleSize.
            if (tvSize!!.contentDescription.toString() != "") {
                val editor = getSharedPreferences(Common.USER_INFO, MODE_PRIVATE).edit()
                // Removes any value stored under auditCode + "TempSample" before each start of a
                // calculation.
                editor.remove(auditCode + "TempSample").apply()
                startActivity(
                    Intent(context, pMeasurementCalculationActivity::class.java).putExtra(
                        "SizeId",
                        tvSize!!.contentDescription.toString()
                    ).putExtra("Size", tvSize!!.text.toString())
                        .putExtra("Sample", "")
                        .putExtra("AuditCode", auditCode)
                )
            } else {
                Common.showToast(context, getString(R.string.selectSizeFirst))
            }
        }
    }

    /**
     * One adapter type serves by the check string; only "Sizes" has behaviour here. onClick
     * compares it ignoring case, while onBindViewHolder compares it exactly.
     */
    inner class RVRadioButton(
        private val context: Context,
        private val aData: ArrayList<KeyValue>,
        var check: String
    ) :
        RecyclerView.Adapter<RVRadioButton.ViewHolder>() {

        inner class ViewHolder(
            view: View,
            var context: Context,
            var aData: ArrayList<KeyValue>,
            var check: String
        ) : RecyclerView.ViewHolder(view), View.OnClickListener {
            var tvTitle: TextView
            var rbCheck: RadioButton

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
                rbCheck = view.findViewById(R.id.rbCheck)
                view.setOnClickListener(this)
                rbCheck.setOnClickListener(this)
            }

            /**
             * Records the tapped row, collapses the card and writes the name and id into tvSize;
             * notifyDataSetChanged then rebinds every row so only that one radio stays checked.
             */
            override fun onClick(v: View) {
                if (check.equals("Sizes", ignoreCase = true)) {
                    lastSelectedPositionSize = adapterPosition
                    ivSize!!.animate().rotation(0f).start()
                    elSize!!.collapse()
                    checkSize[0] = false
                    tvSize!!.text = aData[adapterPosition].value
                    tvSize!!.contentDescription = aData[adapterPosition].key
                    notifyDataSetChanged()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_radiobutton_item, parent, false)
            return ViewHolder(
                view,
                context,
                aData,
                check
            )
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            @SuppressLint("RecyclerView") position: Int
        ) {
            // The checked state comes from lastSelectedPositionSize at bind time, so recycled
            // views never keep a stale check.
            holder.tvTitle.text = aData[position].value
            if (check == "Sizes") {
                holder.rbCheck.isChecked = lastSelectedPositionSize == position
            }
        }

        override fun getItemCount(): Int {
            return aData.size
        }
    }

    private val brEtapeStatus: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!isEtapeOn) {
                // Any Status other than "Connected", including a missing extra, is handled as a
                // disconnect.
                if (intent.getStringExtra("Status").equals("Connected", ignoreCase = true)) {
                    findViewById<ImageView>(R.id.ivMainIcon)
                        .setImageResource(R.drawable.icon_etape_connected)
                    Common.bEtapeConnected = true
                    Common.showToast(context, getString(R.string.eTapeDeviceConnected))
                } else {
                    findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_specs_n)
                    Common.bEtapeConnected = false
                    Common.showToast(context, getString(R.string.eTapeDeviceDisconnected))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Restores the icon from the shared Common.bEtapeConnected flag, since broadcasts that
        // came while paused may have changed it.
        if (!isEtapeOn) {
            if (Common.bEtapeConnected) {
                findViewById<ImageView>(R.id.ivMainIcon)
                    .setImageResource(R.drawable.icon_etape_connected)
            } else {
                findViewById<ImageView>(R.id.ivMainIcon)
                    .setImageResource(R.drawable.icon_specs_n)
            }
        }
        try {
            // On API 31+ bonded devices cannot be read without BLUETOOTH_CONNECT, so permissions
            // are requested once and the scan is skipped while the permission is missing.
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
                            Manifest.permission.BLUETOOTH_CONNECT,
                        )
                    )
                }
                // Returns without scanning; the scan runs on a later resume once the permission is
                // granted.
                return
            }
            // Scans bonded devices in order. For example, with ["Phone", "ALT-1"] and no
            // connection flag, "Phone" sets isEtapeOn false and the plain icon, then "ALT-1" sets
            // it true with the connected icon and stops. With no bonded devices, isEtapeOn is
            // unchanged.
            val pairedDevices = BluetoothAdapter.getDefaultAdapter().bondedDevices
            for (device in pairedDevices) {
                // Lowercasing with Locale.ROOT lets "ALT", "Alt" and "alt" all match, whatever the
                // device language.
                if (device.name.lowercase(Locale.ROOT).startsWith("alt")) {
                    isEtapeOn = true
                    findViewById<ImageView>(R.id.ivMainIcon)
                        .setImageResource(R.drawable.icon_etape_connected)
                    break
                } else {
                    if (!Common.bEtapeConnected) {
                        isEtapeOn = false
                        findViewById<ImageView>(R.id.ivMainIcon)
                            .setImageResource(R.drawable.icon_specs_n)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure in the scan is only logged, and the screen keeps its current icon.
            e.printStackTrace()
        }
    }

    /**
     * Registered as a field initializer so that it exists before the activity is started, as the
     * Activity Result API requires. The result is not used, and each later resume checks the
     * permission again.
     */
    private val requestMultiplePermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            permissions.entries.forEach { }
        }

    override fun onDestroy() {
        super.onDestroy()

        try {
            // The try keeps an unregister failure, such as when init never registered the
            // receiver, from ending the activity with an exception.
            unregisterReceiver(brEtapeStatus)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
