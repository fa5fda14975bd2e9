/*
 * Lists every sample of an audit as a row and shows for each one whether a measurement has been
 * saved and whether it passed. The audit is loaded from shared preferences as JSON, and each
 * size's quantity is expanded into numbered rows for the RecyclerView adapter. The list is rebuilt
 * in onResume, so changes saved on the measurement screen appear on return. A broadcast receiver
 * and a scan of bonded Bluetooth devices both update the main icon, using the shared isEtapeOn
 * flag and Common.bEtapeConnected. Rows can open the measurement screen, and a confirmation dialog
 * deletes a saved measurement file and then refreshes the list or closes the screen.
 */
package com.melnetro.qbeta.protoware

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.MeasurementCalculationActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits
import java.io.File
import java.util.Locale

class pMeasurementListActivity : BaseActivity() {
    var recylerAdapter: RecylerAdapter? = null
    var rvMeasurement: RecyclerView? = null
    var auditCode=""
    var alSizeSpecs = ArrayList<Information>()
    /**
     * Becomes true in onResume when a bonded device whose name starts with "alt" is found. While
     * it is true, the icon updates in init, onResume and the receiver are skipped.
     */
    var isEtapeOn:Boolean=false
    /**
     * Ensures the Bluetooth permission prompt is launched at most once per activity instance, even
     * though onResume runs many times.
     */
    private var btPermissionRequested = false

    var tvAuditCode:TextView? = null
    var llViewMore:LinearLayout? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_pmeasurement_list)
        val intent = intent
        // The non-null assertion throws if the starting intent has no "AuditCode" extra, so
        // callers must always supply it.
        auditCode = intent.getStringExtra("AuditCode")!!
        init()
    }

    private fun init() {
        tvAuditCode=findViewById(R.id.tvAuditCode)
        tvAuditCode!!.setText(getString(R.string.auditCode)+" "+auditCode)
        llViewMore=findViewById(R.id.llViewMore)
        Common.setViewMoreProtoware(context,auditCode,llViewMore!!)
        rvMeasurement = findViewById(R.id.rvMeasurement)
        findViewById<View>(R.id.scrollView).parent.requestChildFocus(findViewById(R.id.scrollView), findViewById(R.id.scrollView))
        // isEtapeOn is still false when init runs from onCreate, so this branch sets the icon from
        // the shared Common.bEtapeConnected value.
        if (!isEtapeOn) {
            if (Common.bEtapeConnected)
                findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_etape_connected)
            else
                findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_specs_n)
        }
        // The receiver is registered once here and unregistered in onDestroy. The two branches
        // differ only in whether the not-exported flag is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"),
                RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"))
        }
    }

    /**
     * Rebuilds the adapter from the stored audit on every call. If parsing or any nested lookup
     * fails, the exception is logged and the adapter gets whatever rows were built before the
     * failure.
     */
    private fun getSizeSpecs() {
        alSizeSpecs.clear()
        val sp = getSharedPreferences("Info", Context.MODE_PRIVATE)
        val userString = sp.getString(auditCode + "AuditData", "")
        val gson = Gson()
        val audit = gson.fromJson(userString, Audits::class.java)
        var alSizeQuantities = ArrayList<Information>()
        var alActualQuantities = ArrayList<Information>()
        try {
            var arraySizeId = ArrayList<KeyValue>()
            var arraySize = ArrayList<KeyValue>()
            // Each sizeQuantities entry becomes a (size id, quantity) pair, and each sizes entry
            // becomes an (id, name) pair.
            for (item in audit.sizeQuantities!!) {
                val iQuantity = item.quantity!!.toInt()
                arraySizeId.add(KeyValue(item.size.toString(), item.quantity.toString()))
            }
            for (item in audit.sizes!!) {
                arraySize.add(KeyValue(item.id.toString(), item.name.toString()))
            }
            // Each size id is matched to its name without regard to case, and strSize stays blank
            // when no match exists. The pair is then expanded into one row per unit of quantity.
            // For example, sizes 3 (quantity 2) and 5 (quantity 1) give rows (3, sample 1), (3,
            // sample 2) and (5, sample 1).
            for (i in 0 until arraySizeId.size) {
                var strSize = ""
                for (k in 0 until arraySize.size) {
                    if (arraySizeId.get(i).key.equals(arraySize.get(k).key, true)) {
                        strSize = arraySize.get(k).value
                        break
                    }
                }
                for (j in 1..arraySizeId.get(i).value.toInt()) {
                    val info = Information()
                    info.setSizeId(arraySizeId.get(i).key)
                    info.setSize(strSize)
                    info.setSampleNo(j.toString())
                    info.setActual(j.toString())
                    alSizeQuantities.add(info)
                }
            }
            // This renumbers the rows across all sizes and keeps each row's per-size number in
            // "actual". With the example above, the sample numbers become 1, 2, 3 and the actual
            // values stay 1, 2, 1.
            for (i in 0 until alSizeQuantities.size) {
                val info = Information()
                info.setSizeId(alSizeQuantities.get(i).getSizeId())
                info.setSize(alSizeQuantities.get(i).getSize())
                info.setSampleNo((i+1).toString())
                info.setActual(alSizeQuantities.get(i).getActual())
                alActualQuantities.add(info)
            }
        } catch (e: Exception) {
            Log.e("Exception12", e.toString())
            e.printStackTrace()
        }
        // A new adapter is created on every refresh instead of updating the existing one. Nested
        // scrolling is turned off so the list scrolls together with the enclosing scroll view.
        recylerAdapter = RecylerAdapter(this, alActualQuantities)
        rvMeasurement!!.setLayoutManager(LinearLayoutManager(this))
        rvMeasurement!!.setAdapter(recylerAdapter)
        rvMeasurement!!.setNestedScrollingEnabled(false)
        recylerAdapter!!.notifyDataSetChanged()
        findViewById<View>(R.id.btnAddSpecs).setOnClickListener {
            val intent = Intent(this, pMeasurementStartActivity::class.java)
            intent.putExtra("AuditCode",auditCode)
            startActivity(intent)
        }
        // The click listener stays attached, but the button is hidden right away.
        findViewById<View>(R.id.btnAddSpecs).visibility=View.GONE
    }

    private val requestMultiplePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            permissions.entries.forEach {
            }
        }
    /**
     * This receiver responds only while isEtapeOn is false. The Status extra is compared without
     * regard to case: any value other than "Connected", including a missing extra, counts as
     * disconnected, updates the icon and shared flag, and shows a toast.
     */
    private val brEtapeStatus= object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

                if(!isEtapeOn) {

                    if (!intent.getStringExtra("Status").equals("Connected", true)) {
                        findViewById<ImageView>(R.id.ivMainIcon)
                            .setImageResource(R.drawable.icon_specs_n)
                        Common.bEtapeConnected = false
                        Common.showToast(context, getString(R.string.eTapeDeviceDisconnected))
                    } else if (intent.getStringExtra("Status").equals("Connected", true)) {
                        findViewById<ImageView>(R.id.ivMainIcon)
                            .setImageResource(R.drawable.icon_etape_connected)
                        Common.bEtapeConnected = true
                        Common.showToast(context, getString(R.string.eTapeDeviceConnected))
                    }
                }

        }
    }
    /**
     * The adapter holds the list built by getSizeSpecs. Every row uses the same layout, and
     * binding reads the row at the holder's current adapter position.
     */
    inner class RecylerAdapter(var context: Context, var data: ArrayList<Information>) :
        RecyclerView.Adapter<RecylerAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.rv_measurement_items, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind()
        }

        override fun getItemCount(): Int {
            return data.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener,
            ExpandableLayout.OnExpansionUpdateListener {
            private val tvSizes: TextView
            private val tvSampleNo: TextView
            var llBlink:LinearLayout
            var llColor: LinearLayout
            var llStyle: LinearLayout
            var llNature: LinearLayout
            var llMeasurementSet: LinearLayout
            var llStyleSize: LinearLayout
            var llSamples: LinearLayout
            private val rlRoot: RelativeLayout
            private val btnEdit: Button
            private val btnDelete: Button

            fun bind() {
                // Most detail sections are hidden and the delete button is made invisible, so each
                // row shows only the size, its per-size sample number and the edit action.
                val itemPosition: Int = adapterPosition
                tvSizes.setText(data.get(itemPosition).getSize())
                llMeasurementSet.setVisibility(View.GONE)
                llStyleSize.setVisibility(View.GONE)
                llNature.setVisibility(View.GONE)
                llStyle.setVisibility(View.GONE)
                llColor.setVisibility(View.GONE)
                llSamples.setVisibility(View.VISIBLE)
                btnDelete.visibility=View.INVISIBLE
                tvSampleNo.text = data.get(itemPosition).getActual()
                val animation= AnimationDrawable()
                var strActual=data.get(itemPosition).getActual()
                var sampleNo=data.get(itemPosition).getSizeId()
                // The measurement file name combines the per-size sample number and the size id.
                // For example, actual 2 of size 3 is read from "measurements-2-3.txt".
                var sFile=Common.readAuditFile(context,auditCode,"measurements-$strActual-$sampleNo.txt")

                Log.e("sampleNovalues",strActual+" : "+sampleNo+" : "+sFile)
                // When file content exists, it is parsed as MeasurementData. A result of "P",
                // compared without regard to case, shows the pass drawable and any other result
                // shows the fail drawable. Each is shown as the single frame of the background
                // animation. The button label switches between edit and add depending on whether
                // the file exists.
                if (sFile != "") {
                    btnEdit.text=getString(R.string.editSizeSpecs)
                    val gson = Gson()
                    val mdata= gson.fromJson(sFile, MeasurementCalculationActivity.MeasurementData::class.java)

                    if (mdata.result.equals("P",true))
                        animation.addFrame(resources.getDrawable(R.drawable.blink_pass),0)
                    else
                        animation.addFrame(context.resources.getDrawable(R.drawable.blink_fail),0)

                    llBlink.setBackground(animation)
                }else
                    btnEdit.text=getString(R.string.addSizeSpecs)
            }

            // Edit opens the measurement screen for the clicked sample; delete asks for confirmation.
            override fun onClick(v: View) {
                // Clicks on the whole row (rlRoot) reach this method but match no branch, so they
                // do nothing.
                when(v.id)
                {
                    R.id.btnEdit->{
                        // Any stored temporary sample for this audit is removed before the
                        // calculation screen opens. That screen receives the size id, size name,
                        // per-size sample number and audit code.
                        var sharedPreferences = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
                        val editor = sharedPreferences.edit()
                        editor.remove(auditCode+"TempSample")
                        editor.apply()
                        val intent = Intent(context, pMeasurementCalculationActivity::class.java)
                        intent.putExtra("SizeId", data.get(adapterPosition).getSizeId())
                        intent.putExtra("Size", data.get(adapterPosition).getSize())
                        intent.putExtra("Sample", data.get(adapterPosition).getActual())
                        intent.putExtra("AuditCode", auditCode)
                        startActivity(intent)
                    }
                    R.id.btnDelete->{
                        // The delete dialog receives the sequential sample number, not the
                        // per-size one.
                        dialog(data.get(adapterPosition).getSampleNo().toInt())
                    }
                }
            }

            /**
             * Required by ExpandableLayout.OnExpansionUpdateListener. Expansion changes are
             * ignored.
             */
            override fun onExpansionUpdate(expansionFraction: Float, state: Int) {}

            // Get references to the views defined in the layout file
            init {
                // Listen for clicks of the whole row and the buttons
                tvSizes=itemView.findViewById(R.id.tvSize)
                // These views are found once per holder and reused for every row the holder binds.
                tvSampleNo=itemView.findViewById(R.id.tvSampleNo)
                rlRoot = itemView.findViewById(R.id.rlRoot)
                llBlink=itemView.findViewById(R.id.llBlink)
                llColor=itemView.findViewById(R.id.llColors)
                llStyle=itemView.findViewById(R.id.llStyle)
                llNature=itemView.findViewById(R.id.llNature)
                llMeasurementSet=itemView.findViewById(R.id.llMeasurementSet)
                llStyleSize=itemView.findViewById(R.id.llStyleSize)
                llSamples=itemView.findViewById(R.id.llSamples)
                btnEdit = itemView.findViewById(R.id.btnEdit)
                btnDelete = itemView.findViewById(R.id.btnDelete)
                rlRoot.setOnClickListener(this)
                btnEdit.setOnClickListener(this)
                btnDelete.setOnClickListener(this)
            }
        }
    }

    /**
     * Exceptions from unregistering, such as when the receiver was never registered, are caught
     * and printed, so onDestroy does not fail because of them.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(brEtapeStatus)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt here and not in onCreate, so it also reflects measurements saved or
        // removed on other screens.
        getSizeSpecs()
        if (!isEtapeOn) {
            if (Common.bEtapeConnected)
                findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_etape_connected)
            else
                findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_specs_n)
        }

        try {
            // On Android 12 (API 31) and later, without BLUETOOTH_CONNECT, the scan and connect
            // permissions are requested once, and the granted results are not used here. Otherwise
            // the bonded devices are scanned.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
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
                // The scan stops at the first bonded device whose lowercased name starts with
                // "alt", and marks the tape as on. For earlier non-matching devices, the icon is
                // reset only if no tape connection is recorded in Common. Any exception in this
                // block is caught and ignored.
                for (bt in BluetoothAdapter.getDefaultAdapter().bondedDevices) {
                    if (bt.name.lowercase(Locale.getDefault()).startsWith("alt")) {
                        isEtapeOn = true
                        findViewById<ImageView>(R.id.ivMainIcon)!!.setImageResource(R.drawable.icon_etape_connected)
                        break
                    } else {
                        if(!Common.bEtapeConnected) {
                            isEtapeOn = false
                            findViewById<ImageView>(R.id.ivMainIcon)!!.setImageResource(R.drawable.icon_specs_n)
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Shows a confirmation dialog for deleting sample number pos. "No" only dismisses it.
     */
    fun dialog(pos: Int) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        val window = dialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<TextView>(R.id.tvText).setText(getString(R.string.deleteSpecsEntry))
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            var dir=Common.getAuditDir(applicationContext,auditCode,true)
            // A missing file is skipped, so confirming still continues to the refresh step.
            var fileToDelete= File(dir,"measurements-${pos}.txt")
            if(fileToDelete.exists())
                fileToDelete.delete()

            // After the deletion, the audit's files whose names start with "measurements-" are
            // counted. If none are left, the screen closes; otherwise the list is rebuilt. The
            // same toast is shown in both cases.
            var listFile=Common.listOfFiles(context,auditCode,"measurements-")
            if(listFile!!.size==0)
            {
                Common.showToast(context, getString(R.string.measurementsSpecsEntryRemoved))
                finish()
            }else{
                Common.showToast(context, getString(R.string.measurementsSpecsEntryRemoved))
                getSizeSpecs()
            }
            dialog.dismiss()
        }
        dialog.show()
    }
}
