/*
 * Shows the pre-audit checklist for one audit code and starts or resumes that audit. onCreate
 * reads the brand logo from the stored audit JSON, builds the three-item checklist and restores
 * earlier answers from audit-started.txt. The answers are kept as "P"/"F" flags in sBattery,
 * sFactory and sEtape. Pressing start may first wait for a location fix. startTheAudit then
 * notifies the server once, and startActivity records the start info and opens
 * pChooseAuditActivity.
 */
package com.melnetro.qbeta.protoware

import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.BatteryManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.content.Intent

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.melnetro.qbeta.API
import com.melnetro.qbeta.APIParams
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.StartAuditActivity
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import mumayank.com.airlocationlibrary.AirLocation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class pStartAuditActivity : BaseActivity() {

    /**
     * Kept as a field so the two result callbacks below can forward to it. It stays null until
     * start is pressed while location is off.
     */
    var airLocation: AirLocation? = null
    var sAuditCode = ""
    var rvCheckboxes: RecyclerView? = null
    var btnStart: Button? = null
    var sLogo = ""
    /**
     * Percentage read once in init. onClick compares it with 70 to decide whether the low-battery
     * dialog appears.
     */
    var iBatterylevel = 0
    /**
     * True once the battery item has been accepted, either through the dialog's Yes button or
     * restored as "P". It suppresses the low-battery dialog.
     */
    var bCheck = false
    /**
     * The flags are compared case-insensitively with "P". Any other value counts as unticked and
     * is written back as "F" or "P".
     */
    var sBattery = "F"
    var sFactory = "F"
    var sEtape = "F"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_pstart_audit)

        // The extra is required, because !! throws when the activity is launched without it.
        sAuditCode = intent.getStringExtra("AuditCode")!!

        //Get AuditData
        val shared = getSharedPreferences("Info", Context.MODE_PRIVATE)
        val sAuditData = shared.getString(sAuditCode + "AuditData", "")
        val auditData = Gson().fromJson(sAuditData, Audits::class.java)
        // The logo must be present in the stored JSON, or !! throws before the screen is built.
        sLogo = auditData.brand?.logo!!

        // Order matters: init reads sLogo and finds btnStart, and both later calls dereference
        // btnStart with !!.
        init()
        eventCall()
        getAuditData()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding lets AirLocation finish its location-settings flow and then call onSuccess or
        // onFailed.
        airLocation?.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        airLocation?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun getAuditData(){
        val sData = Common.readAuditFile(context, sAuditCode, "audit-started.txt")
        // A non-empty result means this audit was started before. The button then reads resume and
        // the saved flags replace the "F" defaults.
        if (sData != "") {
            val auditStartInfo = Gson().fromJson(sData, StartAuditActivity.AuditStartInfo::class.java)
            btnStart!!.text = getString(R.string.resume)
            sBattery = auditStartInfo.battery!!
            // A saved "P" means low battery was already accepted, so the dialog is not shown
            // again.
            if (sBattery.equals("P", true))
                bCheck = true

            sFactory = auditStartInfo.factory!!
            sEtape = auditStartInfo.etape!!
        }
    }

    private fun eventCall() {
        val auditDir = Common.getAuditDir(applicationContext, sAuditCode, true)
        val resultFile = File(auditDir, "audit-result.txt")

        btnStart!!.setOnClickListener {
            // A location fix is requested only when the audit has no result file and location is
            // off. In every other case the audit starts at once.
            if (!resultFile.exists() && !Common.isLocationEnabled(context)) {
                // A new AirLocation is created on each such click. The audit starts only from
                // onSuccess, while onFailed just shows a toast and nothing else changes.
                airLocation = AirLocation(this, true, true, object : AirLocation.Callbacks {
                    override fun onSuccess(location: Location) {
                        startTheAudit()
                    }

                    override fun onFailed(locationFailedEnum: AirLocation.LocationFailedEnum) {
                        Common.showToast(context, getString(R.string.enableLocation))
                    }
                })
            } else {
                startTheAudit()
            }
        }
    }

    internal fun startTheAudit() {
        val auditDir = Common.getAuditDir(applicationContext, sAuditCode, true)
        // This marker file is written after a 200 response. Once it exists, or when there is no
        // network, the server call is skipped and startActivity runs directly.
        val resultFile1 = File(auditDir, "audit-started-server.txt")

        if (Common.isNetworkAvailable(context) && !resultFile1.exists()) {
            val progressBox = ProgressBox()

            try {
                // Wrapped so that a failure to show the progress dialog does not stop the request.
                progressBox.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val okHttpClient: OkHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .build()

            val formData: ContentValues = APIParams.startAuditProtowareParams(
                sAuditCode, Common.getDateTime()
            )

            val request: Request = API.POST(applicationContext, "protoware/start-audit.php", formData)!!
            val call: Call = okHttpClient.newCall(request)
            // OkHttp calls these callbacks off the main thread, so dialog and navigation work is
            // posted with runOnUiThread.
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // On a network failure only the progress dialog closes. There is no
                    // navigation, so the user can press start again.
                    runOnUiThread {
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    Log.e("sResponse1", " : $e")
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // The body is read here, on the callback thread, and only the resulting string
                    // is passed to the UI block.
                    val sResponse = response.body!!.string()
                    Log.e("response", sResponse)
                    runOnUiThread {
                        try {
                            val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)
                            // Status 200 writes the marker file, sets the PwAudit preference to
                            // "Y" and navigates. Any other status shows the server message and
                            // stays on this screen.
                            if (keyValue.status == 200) {
                                try {
                                    Common.LOGOUT = keyValue.logout
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                                // The file's content is the login API URL. startTheAudit checks
                                // only whether the file exists.
                                Common.writeAuditFile(context, Common.getLoginData(context).data?.loginData?.apiUrl!!,
                                    sAuditCode, "audit-started-server.txt", true, false, false)

                                //Change data on preference
                                val preferences: SharedPreferences = getSharedPreferences(
                                    Common.USER_INFO,
                                    MODE_PRIVATE
                                )
                                val editor = preferences.edit()
                                editor.putString(sAuditCode + "PwAudit", "Y")
                                editor.apply()
                                startActivity()
                            } else {
                                Common.showToast(context, keyValue.message)
                            }
                        } catch (e: Exception) {
                            Log.e("Exception --C", e.toString())
                            e.printStackTrace()
                        }
                        // The progress dialog is closed after success, after an error status and
                        // after a parsing exception.
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        } else {
            startActivity()
        }
    }

    /**
     * This no-argument overload is separate from Activity.startActivity(Intent), which is called
     * at the end. The current activity is not finished, so back returns here.
     */
    private fun startActivity() {
        auditStarted()
        Common.writeAuditFile(context, Common.getLoginData(context).data?.loginData?.apiUrl!!,
            sAuditCode, "server.txt", true, false, false)

        val intent = Intent(context, pChooseAuditActivity::class.java)
        intent.putExtra("AuditCode", sAuditCode)
        startActivity(intent)
    }

    /**
     * Writes the current answers and start time to audit-started.txt, which getAuditData reads on
     * the next visit. Any exception is logged and swallowed, so navigation still goes ahead.
     */
    private fun auditStarted() {
        try {
            val loginInfo = Common.getLoginData(context)

            val auditStartInfo = StartAuditActivity.AuditStartInfo()
            auditStartInfo.user = loginInfo.data!!.loginData!!.user!!.id
            auditStartInfo.auditCode = sAuditCode
            auditStartInfo.dateTime = Common.getDateTime()
            auditStartInfo.battery = sBattery
            auditStartInfo.factory = sFactory
            auditStartInfo.etape = sEtape

            val jsonData = Gson().toJson(auditStartInfo)

            val preferences = getSharedPreferences(
                Common.USER_INFO,
                MODE_PRIVATE
            )
            val editor = preferences.edit()
            // Common.getDateTime is called here separately from the JSON's dateTime, so the two
            // stored times may differ slightly.
            editor.putString(sAuditCode + "StartDateTime", Common.getDateTime())
            editor.apply()

            Common.writeAuditFile(context, jsonData, sAuditCode, "audit-started.txt", true, true, false)

            // The same JSON is also copied to quonda_server.txt, but only when Common.isQuonda is
            // set.
            if (Common.isQuonda)
                Common.writeAuditFile(context, jsonData, sAuditCode, "quonda_server.txt", true, true, false)

            Log.e("jsonData", jsonData)
        } catch (e: Exception) {
            Log.e("jsonData", e.toString())
            e.printStackTrace()
        }
    }

    private fun init() {
        rvCheckboxes = findViewById(R.id.rvCheckboxes)
        btnStart = findViewById(R.id.btnStart)

        // The order is fixed: adapter positions 0, 1 and 2 map to sBattery, sFactory and sEtape.
        val data: Array<String> = arrayOf("1. " + resources.getString(R.string.iEnsured), "2. " + resources.getString(R.string.factoryAccess), "3. " + resources.getString(R.string.etapeAvailable))

        val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
        // BATTERY_PROPERTY_CAPACITY gives the remaining charge as an integer percentage, for
        // example 55. It is not refreshed while the screen is open.
        iBatterylevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

        val layoutManager = LinearLayoutManager(this)
        val adapter = RVCheckBoxes(data)
        rvCheckboxes!!.layoutManager = layoutManager
        rvCheckboxes!!.adapter = adapter

        //Set Brand Logo
        val ivBrand = findViewById<ImageView>(R.id.ivBrand)
        Common.setPicture(context, sLogo, ivBrand, false)
    }

    /**
     * Shown when the battery item is ticked below 70% and has not been accepted. No leaves item 0
     * unticked, while Yes sets bCheck and "P" and ticks it again.
     */
    fun dialog() {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val tvHelp = dialog.findViewById<TextView>(R.id.tvText)
        tvHelp.text = resources.getString(R.string.deviceUnder70Percent)

        dialog.findViewById<View>(R.id.btnNo).setOnClickListener {
            dialog.dismiss()
            // Row 0 must be laid out on screen, because findViewByPosition returns null otherwise
            // and !! throws.
            val liChoice = rvCheckboxes?.layoutManager?.findViewByPosition(0)!!
            val cbCheck = liChoice.findViewById<CustomCheckBox>(R.id.cbCheck)
            cbCheck.setChecked(false, false)
        }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            bCheck = true
            sBattery = "P"
            val liChoice = rvCheckboxes?.layoutManager?.findViewByPosition(0)!!
            val cbCheck = liChoice.findViewById<CustomCheckBox>(R.id.cbCheck)
            cbCheck.setChecked(true, true)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Binds each label and mirrors the matching flag into its checkbox.
     */
    inner class RVCheckBoxes(var data: Array<String>) : RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.rv_checkbox_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val title = data[position]
            holder.tvTitle.text = title

            // The click handler is detached while the saved flag is applied and reattached
            // afterwards.
            holder.cbCheck.setOnClickListener(null)
            when (position) {
                // For example, a restored sBattery of "p" still shows as ticked because the
                // comparison ignores case.
                0 -> holder.cbCheck.setChecked(sBattery.equals("P", true))
                1 -> holder.cbCheck.setChecked(sFactory.equals("P", true))
                2 -> holder.cbCheck.setChecked(sEtape.equals("P", true))
            }
            holder.cbCheck.setOnClickListener(holder)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
            var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            var cbCheck: CustomCheckBox = itemView.findViewById(R.id.cbCheck)
            /**
             * A one-element toggle per holder that starts false. It is not set from the flags
             * during binding.
             */
            private val checkData = booleanArrayOf(false)

            init {
                itemView.setOnClickListener(this)
            }

            /**
             * Row clicks and checkbox clicks both arrive here. At battery 55 with bCheck false, a
             * first click on row 0 ticks the box, opens the dialog and immediately unticks it, so
             * sBattery becomes "F" until Yes is pressed. At battery 80 the same click leaves
             * sBattery "P", and a second click sets it back to "F".
             */
            override fun onClick(view: View) {
                if (!checkData[0]) {
                    cbCheck.setChecked(true)
                    checkData[0] = true
                    if (getAdapterPosition() == 0 && iBatterylevel < 70 && !bCheck) {
                        dialog()
                        cbCheck.setChecked(false)
                        checkData[0] = false
                    }
                } else {
                    checkData[0] = false
                    cbCheck.setChecked(false, true)
                }
                // The flag stores checkData as it stands after the branch above, including the
                // revert made for low battery.
                when (getAdapterPosition()) {
                    0 -> sBattery = if (!checkData[0]) "F" else "P"
                    1 -> sFactory = if (!checkData[0]) "F" else "P"
                    2 -> sEtape = if (!checkData[0]) "F" else "P"
                }
            }
        }
    }
}
