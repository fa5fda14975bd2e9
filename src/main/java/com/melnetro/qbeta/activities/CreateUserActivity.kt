/*
 * Fills a form from the current date and time, or from the extras of an existing activity. The
 * user picks a location through SearchableListActivity and the date and times through picker
 * dialogs, and the form is posted with OkHttp. The chosen location id is held in tvLocation's
 * contentDescription and its name in the text, and onActivityResult updates both. save validates,
 * disables the button while the request runs and handles the JSON reply on the UI thread, closing
 * the screen on status 200.
 */
package com.melnetro.qbeta.activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.melnetro.qbeta.API
import com.melnetro.qbeta.APIParams
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.SearchableListActivity
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Adds a user activity (task), or edits one when UserActivities passes its "Code" and fields:
 * location (from the login locations), date, start and end time and details, sent to
 * save-activity.php.
 */
class CreateUserActivity : BaseActivity() {

    /**
     * Request code that onActivityResult matches to accept the location picker's result.
     */
    private val SELECT_LOCATION = 1

    /**
     * Empty for a new activity; set from the "Code" extra when editing, and sent with the save.
     */
    private var sCode = ""
    private lateinit var tvLocation: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvStartTime: TextView
    private lateinit var tvEndTime: TextView
    private lateinit var etDetails: EditText
    private lateinit var btnSave: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_create_user)
        tvLocation = findViewById(R.id.tvLocation)
        tvDate = findViewById(R.id.tvActivityDate)
        tvStartTime = findViewById(R.id.tvStartTime)
        tvEndTime = findViewById(R.id.tvEndTime)
        etDetails = findViewById(R.id.etDetails)
        btnSave = findViewById(R.id.btnSave)

        val calendar = Calendar.getInstance()
        // Calendar months are zero-based, hence the +1; for example, month index 2 is written as
        // "03".
        tvDate.text = String.format("%d-%02d-%02d", calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1, calendar[Calendar.DAY_OF_MONTH])
        // Start and end both begin at the current 24-hour time, so an unchanged form passes the
        // end-after-start check.
        tvStartTime.text = String.format("%02d:%02d", calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE])
        tvEndTime.text = tvStartTime.text
        // An empty id marks that no location is chosen until the picker or the edit extras set
        // one.
        tvLocation.contentDescription = ""
        // Only the presence of "Code" switches to edit mode. A missing date or time extra keeps
        // the current default, while the location text and id become empty.
        if (intent.hasExtra("Code")) {
            sCode = intent.getStringExtra("Code") ?: ""
            tvLocation.text = intent.getStringExtra("LocName") ?: ""
            tvLocation.contentDescription = intent.getStringExtra("LocId") ?: ""
            intent.getStringExtra("Date")?.let { tvDate.text = it }
            intent.getStringExtra("StartTime")?.let { tvStartTime.text = it }
            intent.getStringExtra("EndTime")?.let { tvEndTime.text = it }
            etDetails.setText(intent.getStringExtra("Details"))
        }

        findViewById<View>(R.id.cvLocation).setOnClickListener {
            // The list is rebuilt from the login locations on every tap, with the id as key and
            // the name as value; the current id is passed as "Selected".
            val alLocations = ArrayList<KeyValue>()
            Common.getLoginData(context).data?.loginData?.locations?.forEach { alLocations.add(KeyValue(it.id.toString(), it.name)) }
            val intent = Intent(applicationContext, SearchableListActivity::class.java)
            intent.putParcelableArrayListExtra("List", alLocations)
            intent.putExtra("Selected", tvLocation.contentDescription?.toString() ?: "")
            intent.putExtra("name", getString(R.string.location))
            startActivityForResult(intent, SELECT_LOCATION)
        }
        findViewById<View>(R.id.cvActivityDate).setOnClickListener {
            val cal = Calendar.getInstance()
            // The dialog opens at today's date, whatever date is already shown.
            DatePickerDialog(this, R.style.DialogTheme, { _, year, month, day ->
                tvDate.text = String.format("%d-%02d-%02d", year, month + 1, day)
            }, cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH]).show()
        }
        findViewById<View>(R.id.cvStartTime).setOnClickListener { pickTime(tvStartTime) }
        findViewById<View>(R.id.cvEndTime).setOnClickListener { pickTime(tvEndTime) }
        btnSave.setOnClickListener { save() }
    }

    private fun pickTime(tv: TextView) {
        val cal = Calendar.getInstance()
        // is24HourView is false, but the listener receives hours 0 to 23, so the text stays
        // "HH:mm" with leading zeros, as the comparison in save needs.
        TimePickerDialog(this, R.style.DialogTheme, { _, hour, minute ->
            tv.text = String.format("%02d:%02d", hour, minute)
        }, cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE], false).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker returns the id in "Key" and the name in "Value"; a cancel leaves both
        // unchanged.
        if (requestCode == SELECT_LOCATION && resultCode == RESULT_OK && data != null) {
            tvLocation.text = data.getStringExtra("Value")
            tvLocation.contentDescription = data.getStringExtra("Key")
        }
    }

    private fun save() {
        val sLocation = tvLocation.contentDescription?.toString() ?: ""
        // "HH:mm" texts compare in time order.
        when {
            // The text "null" is treated the same as no location.
            sLocation == "" || sLocation == "null" -> {
                Common.showToast(context, getString(R.string.selectLocationFirst))
                return
            }
            // For example, an end of 09:15 after a start of 09:30 is refused, while equal times
            // pass.
            tvEndTime.text.toString() < tvStartTime.text.toString() -> {
                Common.showToast(context, getString(R.string.endTimeAfterStartTime))
                return
            }
            etDetails.text.toString().trim().isEmpty() -> {
                Common.showToast(context, getString(R.string.completeDescriptionFirst))
                etDetails.requestFocus()
                return
            }
        }
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(context, getString(R.string.connected))
            return
        }
        // If the progress box fails to show, the save still goes ahead without it.
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Disabled so a second tap cannot send the request again; both callbacks enable it again.
        btnSave.isEnabled = false
        val params = APIParams.getSaveDetailsParams(sCode, sLocation, tvDate.text.toString(), tvStartTime.text.toString(),
            tvEndTime.text.toString(), etDetails.text.toString().trim())
        // A new client is built for each save, with a 100-second connect timeout and a 300-second
        // read timeout.
        val client = OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(300, TimeUnit.SECONDS).build()
        // enqueue runs the callbacks off the UI thread, so every view change is posted through
        // runOnUiThread.
        client.newCall(API.POST(context, APIParams.save_activity, params)!!).enqueue(object : Callback {
            // A network failure only enables the button again and hides the box; no message is
            // shown.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    btnSave.isEnabled = true
                    dismiss(progressBox)
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the callback thread, before switching to the UI thread.
                val sResponse = response.body?.string()
                Log.e("response", "$sResponse")
                runOnUiThread {
                    btnSave.isEnabled = true
                    try {
                        // The reply is parsed as KeyValue, and its logout flag is copied to
                        // Common.LOGOUT for every parsed reply. An unparsable reply prints a trace
                        // and keeps the screen open.
                        val kv = Gson().fromJson(sResponse, KeyValue::class.java)
                        Common.LOGOUT = kv.logout
                        if (kv.status == 200) {
                            Common.showToast(context, getString(R.string.dataSavedSuccessfully))
                            finish()
                        } else {
                            Common.showToast(context, kv.message)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The box is dismissed after handling, whether parsing succeeded or not.
                    dismiss(progressBox)
                }
            }
        })
    }

    /**
     * Errors from a dialog that was never shown or is already gone are printed and ignored.
     */
    private fun dismiss(progressBox: ProgressBox) {
        try {
            progressBox.dialog.hide()
            progressBox.dialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
