package com.melnetro.qbeta

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits
import java.util.Locale

// This file holds one part of the MeasurementMultipleSizesActivity class: the resume and
// destroy handling, the permission callback, the view lookup on start-up, and the checkbox
// list adapter with its holder.
// Used here, declared in other parts:
//   var strPointsIds: String
//   alPoints: ArrayList<KeyValue>
//   alPointsSelected: ArrayList<String>
//   private fun setAvailableData()
//   class rvRecipient : RecyclerView.Adapter<rvRecipient.ViewHolder>
class MeasurementMultipleSizesActivity: BaseActivity() {
    private var auditData = Audits()

    private var tvAuditCode: TextView? = null
    private var tvSize: TextView? = null
    private var tvAuditType: TextView? = null
    private var tvColor: TextView? = null
    private var tvStyle: TextView? = null
    private var tvPoStyle: TextView? = null
    private var tvMMS: TextView? = null

    private var cvSize: CardView? = null
    private var cvAuditType: CardView? = null
    private var cvColor: CardView? = null
    private var cvStyle: CardView? = null
    private var cvPoStyle: CardView? = null
    private var cvMMS: CardView? = null

    private var rvSize: RecyclerView? = null
    private var rvColor: RecyclerView? = null
    private var rvAuditType: RecyclerView? = null
    private var rvStyle: RecyclerView? = null
    private var rvPoStyle: RecyclerView? = null
    private var rvMMS: RecyclerView? = null

    private var elSize: ExpandableLayout? = null
    private var elColor: ExpandableLayout? = null
    private var elAuditType: ExpandableLayout? = null
    private var elStyle: ExpandableLayout? = null
    private var elPoStyle: ExpandableLayout? = null
    private var elMMS: ExpandableLayout? = null

    private var btnContinue: Button? = null

    private var ivSize: ImageView? = null
    private var ivColor: ImageView? = null
    private var ivAuditType: ImageView? = null
    private var ivStyle: ImageView? = null
    private var ivPoStyle: ImageView? = null
    private var ivMMS: ImageView? = null

    var rvPointsAdapter: rvRecipient? = null
    var checkedDataPoints = ArrayList<String>()
    private var llViewMore: LinearLayout? = null
    private var isEtapeOn = false

    private var sAuditCode: String = ""


    private lateinit var brEtapeStatus: BroadcastReceiver
    private val requestMultiplePermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            for (entry in permissions.entries) {
            }
        }

    override fun onResume() {
        super.onResume()
        // Temporary measurement files for this audit are deleted each time the screen comes back
        // into view. The !! throws if the listing returns null.
        var arrFileNames = Common.listOfFiles(context, sAuditCode, "temp-measurements-")!!
        for (i in arrFileNames.indices) {
            Common.deleteAuditFile(context, sAuditCode, arrFileNames[i])
        }

        // Once a paired device has set isEtapeOn, the icon is left alone. Otherwise it follows the
        // shared connection flag.
        if (!isEtapeOn) {
            if (Common.bEtapeConnected) {
                (findViewById<View>(R.id.ivMainIcon) as ImageView).setImageResource(R.drawable.icon_etape_connected)
            } else
                (findViewById<View>(R.id.ivMainIcon) as ImageView).setImageResource(R.drawable.icon_specs_n)
        }

        try {
            // The permission check only applies on Android 12 (S) and later. While
            // BLUETOOTH_CONNECT is missing, both permissions are requested and the paired-device
            // scan is skipped until a later resume.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                requestMultiplePermissions.launch(
                    arrayOf(
                        android.Manifest.permission.BLUETOOTH_SCAN,
                        android.Manifest.permission.BLUETOOTH_CONNECT
                    )
                )
                return
            }
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            var pairedDevices: Set<BluetoothDevice>? = null
            pairedDevices = mBluetoothAdapter.bondedDevices

            for (drivers in pairedDevices) {
                val deviceHardwareName = drivers.name
                // A paired device whose name starts with "alt", in any case, marks the tape as on.
                // The break stops a later device from resetting the icon.
                if (deviceHardwareName.lowercase(Locale.ROOT).startsWith("alt")) {
                    isEtapeOn = true
                    (findViewById<View>(R.id.ivMainIcon) as ImageView).setImageResource(R.drawable.icon_etape_connected)
                    break
                } else if (!Common.bEtapeConnected) {
                    isEtapeOn = false
                    (findViewById<View>(R.id.ivMainIcon) as ImageView).setImageResource(R.drawable.icon_specs_n)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById<LinearLayout>(R.id.llViewMore)
        // The view-more layout must be found before this call. The !! throws if the layout has no
        // llViewMore.
        Common.setViewMore(context, llViewMore!!, auditData)

        ivSize = findViewById(R.id.ivSize)
        ivAuditType = findViewById(R.id.ivAuditType)
        ivColor = findViewById(R.id.ivColor)
        ivStyle = findViewById(R.id.ivStyle)
        ivPoStyle = findViewById(R.id.ivPoStyle)
        ivMMS = findViewById(R.id.ivMMS)

        tvSize = findViewById(R.id.tvSize)
        tvAuditType = findViewById(R.id.tvAuditType)
        tvColor = findViewById(R.id.tvColor)
        tvStyle = findViewById(R.id.tvStyles)
        tvPoStyle = findViewById(R.id.tvPoStyle)
        tvMMS = findViewById(R.id.tvMMS)

        cvSize = findViewById(R.id.cvSize)
        cvAuditType = findViewById(R.id.cvAuditType)
        cvColor = findViewById(R.id.cvColor)
        cvStyle = findViewById(R.id.cvStyle)
        cvPoStyle = findViewById(R.id.cvPoStyle)
        cvMMS = findViewById(R.id.cvMMS)

        rvSize = findViewById(R.id.rvSize)
        rvColor = findViewById(R.id.rvColor)
        rvAuditType = findViewById(R.id.rvAuditType)
        rvStyle = findViewById(R.id.rvStyle)
        rvPoStyle = findViewById(R.id.rvPoStyle)
        rvMMS = findViewById(R.id.rvMMS)

        elSize = findViewById(R.id.elSize)
        elColor = findViewById(R.id.elColor)
        elAuditType = findViewById(R.id.elAuditType)
        elStyle = findViewById(R.id.elStyle)
        elPoStyle = findViewById(R.id.elPoStyle)
        elMMS = findViewById(R.id.elMMS)

        btnContinue = findViewById(R.id.btnContinueAudit)

        setAvailableData()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // unregisterReceiver throws if brEtapeStatus was never assigned or never registered,
            // and the catch keeps that from failing destroy.
            this.unregisterReceiver(brEtapeStatus)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * This adapter lists KeyValue rows as checkboxes. Only the check value "Points" feeds the
     * selection lists and strPointsIds; other values only refresh the points adapter.
     */
    inner class RVCheckBoxes(
        ctx: Context,
        aData: ArrayList<KeyValue>,
        var check: String,
        var llEmailRecipient: LinearLayout? = null
    ) :
        RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {

        private val context: Context = ctx
        private val aData: ArrayList<KeyValue> = aData

        inner class ViewHolder(
            view: View,
            var context: Context,
            var aData: ArrayList<KeyValue>,
            var check: String
        ) : RecyclerView.ViewHolder(view), View.OnClickListener {
            var tvTitle: TextView
            var cbCheck: CustomCheckBox

            /**
             * A one-element array gives the holder a mutable flag that onBindViewHolder resets and
             * the click handler toggles.
             */
            val checkData = booleanArrayOf(false)

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
                cbCheck = view.findViewById(R.id.cbCheck)
                view.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                var strNames = ArrayList<String>()
                var listDataKV = ArrayList<KeyValue>()
                val builder = StringBuilder()
                val builderKey = StringBuilder()
                // Only the "Points" list changes selection state. For other lists strNames stays
                // empty, so the ids are left untouched.
                if (check.equals("Points", ignoreCase = true)) {
                    if (!checkData[0]) {
                        checkData[0] = true
                        // This guard keeps a key from being added twice when a row is checked
                        // again after a rebind.
                        if (!checkedDataPoints.contains(
                                aData[adapterPosition].key
                            )
                        ) checkedDataPoints.add(aData[adapterPosition].key!!)
                        if (!alPointsSelected
                                .contains(aData[adapterPosition].value)
                        ) alPointsSelected!!.add(aData[adapterPosition].value!!)
                        cbCheck.setChecked(true, true)
                        // The optional layout is shown on the first check and is never hidden
                        // again here.
                        llEmailRecipient?.visibility = View.VISIBLE
                    } else {
                        // The key and its value are removed by equality, so the two lists stay in
                        // step only while keys and values are each unique.
                        checkedDataPoints.remove(aData[adapterPosition].key)
                        alPointsSelected!!.remove(aData[adapterPosition].value)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }
                    strNames = checkedDataPoints
                    listDataKV = alPoints
                }
                // The whole points list is refreshed so every row rebinds its check state from
                // checkedDataPoints.
                if (rvPointsAdapter != null) rvPointsAdapter?.notifyDataSetChanged()
                var key: String?
                var value: String?
                var j = 0
                // The output follows the order of checkedDataPoints, which is click order, not
                // list order. Keys match without regard to case, and only the first match in
                // alPoints counts.
                while (j < strNames.size) {
                    for (i in listDataKV.indices) {
                        if (strNames[j].equals(
                                listDataKV[i].key,
                                ignoreCase = true
                            )
                        ) {
                            key = listDataKV[i].key
                            value = listDataKV[i].value
                            builder.append(value).append(", ")
                            builderKey.append(key).append(",")
                            break
                        }
                    }
                    j++
                }
                var pointKey = ""
                var tvPointText1 = ""
                try {
                    pointKey = builderKey.toString()
                    // Every key was appended with a trailing ",", so one char is cut: "3,7,"
                    // becomes "3,7". With nothing selected the builder is empty, substring(0, -1)
                    // throws, and the catch leaves pointKey "".
                    pointKey = pointKey.substring(0, pointKey.length - 1)
                    tvPointText1 = builder.toString()
                    // Values end with ", ", so two chars are cut: "Waist, Hip, " becomes "Waist,
                    // Hip". An empty builder throws here too, and the catch leaves tvPointText1
                    // "".
                    tvPointText1 = tvPointText1.substring(0, tvPointText1.length - 2)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                if (check.equals("Points", ignoreCase = true)) {
                    strPointsIds = pointKey
                    // No names means no selection, so the ids are cleared rather than left with a
                    // partial key string.
                    if (tvPointText1 == "") {
                        strPointsIds = ""
                    }
                    Log.e("pointKey4", strPointsIds)
                }
            }
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_checkbox_item_start, parent, false)
            return ViewHolder(view, context, aData, check)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.setText(aData.get(position).value)
            // The holder is not attached as the click listener until the checked state has been
            // restored from checkedDataPoints.
            holder.cbCheck.setOnClickListener(null);
            holder.cbCheck.setChecked(false)
            // Holders are recycled, so state left from an earlier row is cleared before this row's
            // state is applied.
            holder.checkData[0] = false

            if (check.equals("Points", ignoreCase = true)) {
                for (j in checkedDataPoints.indices) {
                    // A row shows as checked when its key is already in checkedDataPoints. The
                    // comparison here is case-sensitive, unlike the lookup in onClick.
                    if (aData[position].key!!.equals(checkedDataPoints[j])) {
                        holder.cbCheck.setChecked(true)
                        holder.checkData[0] = true
                        break
                    }
                }
            }

            holder.cbCheck.setOnClickListener(holder);
        }

        override fun getItemCount(): Int {
            return aData.size
        }

    }

}
