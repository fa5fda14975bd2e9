package com.melnetro.qbeta.ppm

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import com.melnetro.qbeta.API
import com.melnetro.qbeta.APIParams
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.MainActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ProgressBox
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject

class SchedulePPMActivity : BaseActivity() {
    var btnSchedule: Button? = null
    var etProductionLine: EditText? = null
    var strPos = ""
    var tvStartTime: TextView? = null
    var tvAuditDate: TextView? = null
    var llProductionLine: LinearLayout? = null
    var strProductionLine = ""
    var tvInspectionLevel: TextView? = null
    var tvAql: TextView? = null
    var llAuditors: LinearLayout? = null
    var mactvPos: MultiAutoCompleteTextView? = null
    var tvReportType: TextView? = null
    var tvAuditStage: TextView? = null
    var tvBrand: TextView? = null
    var tvVendor: TextView? = null
    var tvVendorUnit: TextView? = null

    var llVendorUnit: LinearLayout? = null

    var tvStyles: TextView? = null
    var tvColors: TextView? = null
    var tvSizes: TextView? = null

    var llMinorAql: LinearLayout? = null

    var llInspectionLevel: LinearLayout? = null

    var isPoStyle = false

    var endTime = ""

    // Validates the scheduling form and sends it to the server
    private fun scheduleAuditClick(
        schedulePPMActivity: SchedulePPMActivity,
        view: View?
    ) = schedulePPMActivity.run {
        setFocusable()
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(context, getString(R.string.connected))
            return@run
        }
        // Selected values are read from contentDescription, not from the displayed text. AQL,
        // minor AQL, audit date and start time are read from the text instead.
        var strReportType = tvReportType!!.contentDescription.toString()
        var strPhase = tvAuditStage!!.contentDescription.toString()
        val strBrand = tvBrand!!.contentDescription.toString()
        val strVendor = tvVendor!!.contentDescription.toString()
        val strVendorUnit = tvVendorUnit!!.contentDescription.toString()

        var strStyles = tvStyles!!.contentDescription.toString()
        var strColors = tvColors!!.contentDescription.toString()
        var strSizes = tvSizes!!.contentDescription.toString()

        var strAql = tvAql!!.text.toString()
        var strMinorAql = findViewById<TextView>(R.id.tvMinorAql).text.toString()
        var strInspectionLevel = tvInspectionLevel!!.contentDescription.toString()
        var strAuditors = findViewById<View>(R.id.tvAuditor).contentDescription.toString()


        var strAuditDate = tvAuditDate!!.text.toString()

        var strStartDate = tvStartTime!!.text.toString()


        if (strReportType == "") {
            Common.showToast(context, getString(R.string.selectReportTypeFirst))

            return@run
        }
        if (strPhase == "") {
            Common.showToast(context, getString(R.string.selectInspectionStageFirst))
            return@run
        }
        if (strBrand == "") {
            Common.showToast(context, getString(R.string.selectBrandFirst))
            return@run
        }
        if (strVendor == "") {
            Common.showToast(context, getString(R.string.selectVendorFirst))
            return@run
        }
        // The vendor unit is required only while its row is shown, so a hidden row lets an empty
        // value through.
        if (strVendorUnit == "" && llVendorUnit!!.visibility == View.VISIBLE) {
            Common.showToast(context, getString(R.string.selectVendorUnitFirst))
            return@run
        }
        val strPos2 = mactvPos!!.text.toString()

        // Trim leading and trailing whitespace from the entered POs
        val lastIndex = strPos2.length - 1
        var startIndex = 0
        var startFound = false
        var endIndex = lastIndex

        while (startIndex <= endIndex) {
            val index = if (!startFound) startIndex else endIndex
            val matches = strPos2.get(index) <= ' '
            if (!startFound) {
                if (matches) startIndex++ else startFound = true
            } else {
                if (!matches) break
                endIndex--
            }
        }

        var subSequence = strPos2.subSequence(startIndex, endIndex + 1).toString()
        // strPos is only cleared here when the box holds nothing but whitespace. Otherwise it
        // keeps whatever value was already assigned to it.
        if (subSequence.equals("", true)) {
            strPos = ""
        }
        // When no POs are given, the form always stops here; only the message changes. PM asks for
        // a style, PO/style mode asks for POs, and other phases ask by report type.
        if (strPos == "") {
            if (!strPhase.equals("PM", true)) {
                if (isPoStyle) {
                    Common.showToast(context, getString(R.string.selectPOsFirst))
                    return@run
                }
                // This throws NumberFormatException if the report type's contentDescription is not
                // an integer. Types 500 and above ask for styles, and lower types ask for a
                // reference number.
                var intReportType = Integer.parseInt(strReportType)
                if (intReportType >= 500) {
                    Common.showToast(context, getString(R.string.selectStylesFirst))
                    return@run
                } else {
                    Common.showToast(context, getString(R.string.selectRefNoFirst))
                    return@run
                }

            } else {
                Common.showToast(context, getString(R.string.selectStyleFirst))
                return@run
            }
        }
        // The PM phase skips the style, colour, size, production line, AQL, minor AQL and
        // inspection level checks. Only the auditor check below still applies, when its row is
        // visible.
        if (strStyles == "" && !strPhase.equals("PM", true)) {
            if (isPoStyle) {
                Common.showToast(context, getString(R.string.selectStylesFirst))
            } else {
                Common.showToast(context, getString(R.string.selectPosFirst))
            }

            return@run
        }
        if (strColors == "" && !strPhase.equals("PM", true)) {
            Common.showToast(context, getString(R.string.selectColorsFirst))

            return@run
        }
        if (strSizes == "" && !strPhase.equals("PM", true)) {
            Common.showToast(context, getString(R.string.selectSizesFirst))

            return@run
        }
        // Each of these optional fields is required only while its row is visible. A hidden row
        // lets an empty value pass to the server.
        if (strProductionLine == "" && !strPhase.equals(
                "PM",
                true
            ) && findViewById<View>(R.id.llProduction).visibility == View.VISIBLE
        ) {
            Common.showToast(context, getString(R.string.selectProductionLineFirst))

            return@run
        }
        // The typed production line is required only while its row is visible and the phase is not
        // PM.
        if (llProductionLine!!.visibility == View.VISIBLE && etProductionLine!!.length() == 0 && !strPhase.equals(
                "PM",
                true
            )
        ) {
            Common.showToast(context, getString(R.string.enterTheProductionLineFirst))
            etProductionLine!!.requestFocus()

            return@run
        }
        if (etProductionLine!!.length() > 0 && !strPhase.equals("PM", true)) {

            // A typed production line replaces any selected one and gets a "0_" prefix. Skipping
            // the prefix would change the value sent to the server.
            strProductionLine = "0_" + etProductionLine!!.text
        }
        if (strAql == "" && !strPhase.equals(
                "PM",
                true
            ) && findViewById<View>(R.id.llAql).visibility == View.VISIBLE
        ) {
            Common.showToast(context,  getString(R.string.selectAqlFirst))
            return@run
        }

        if (strMinorAql == "" && !strPhase.equals(
                "PM",
                true
            ) && findViewById<View>(R.id.llMinorAql).visibility == View.VISIBLE
        ) {
            Common.showToast(context, getString(R.string.minoraqlfirst))
            return@run
        }

        if (strInspectionLevel == "" && !strPhase.equals(
                "PM",
                true
            ) && findViewById<View>(R.id.llInspectionLevel).visibility == View.VISIBLE
        ) {
            Common.showToast(
                context,
                getString(R.string.pleaseSelectInspectionLevel)
            )
            return@run
        }
        if (strAuditors.equals("", true) && findViewById<View>(R.id.llAuditors).visibility == View.VISIBLE) {
            Common.showToast(context,  getString(R.string.inspectorfirst))
            return@run
        }
        var strAuditCode = ""
        // Having an AuditCode extra switches the request below to the reschedule endpoint. It also
        // selects the "rescheduled" success message.
        if (intent.hasExtra("AuditCode")) {
            strAuditCode = intent.getStringExtra("AuditCode")!!
        }
        var isPM = strPhase.equals("PM", true)
        val pgb = ProgressBox()
        try {
            pgb.show(context)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // The button stays disabled for the rest of this request, so further taps cannot send a
        // second request meanwhile.
        btnSchedule!!.isEnabled = false
        // Connections time out after 100 seconds and reads after 300 seconds, which allows for a
        // slow schedule call.
        var mClient =
            OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(
                300,
                TimeUnit.SECONDS
            ).build()

        // Four trailing values are sent as empty strings, and the argument order must match what
        // scheduleParams expects.
        var formBody = APIParams.scheduleParams(
            strReportType,
            strPhase,
            strBrand,
            strVendor,
            strVendorUnit,
            strPos,
            strStyles,
            strColors,
            strSizes,
            strProductionLine,
            strAuditDate,
            strStartDate,
            endTime,
            strInspectionLevel,
            strAql,
            strMinorAql,
            strAuditors,
            Common.getDeviceId(context),
            strAuditCode,
            "",
            isPM,
            isPoStyle,
            "", "", "", ""
        )
        var scheduleUrl = "quonda/schedule-audit.php"
        if (strAuditCode != "") {
            scheduleUrl = "quonda/re-schedule-audit.php"
        }
        var request = API.POST(applicationContext, scheduleUrl, formBody)



        mClient.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                try {
                    pgb.dialog.hide()

                    pgb.dialog.dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                Log.e("sResponse1", " : ${e.toString()}")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's background thread. Only the work that touches the
                // UI is posted to the main thread.
                val response = response.body!!.string()
                Log.e("response", response)
                runOnUiThread {
                    runOnUiThread {
                        try {
                            val auditCode = response

                            Common.saveAuditDataSch(context, auditCode, response)
                            try {
                                val j = JSONObject(response)
                                // A "logout" key in a JSON reply is stored in Common.LOGOUT.
                                // Replies that are not JSON skip this step and carry on.
                                if (j.has("logout")) {
                                    val logout = j.getString("logout")
                                    Common.LOGOUT = logout
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // This chains a second request, and the progress box stays open until
                            // that request finishes or fails.
                            getAuditData(auditCode, pgb, strAuditCode)
                        } catch (ex: Exception) {
                            Log.e("Exception --5", ex.toString())
                            ex.printStackTrace()

                            // The progress box is closed here only when handling the response
                            // throws. On the normal path it stays open for getAuditData.
                            try {
                                pgb.dialog.hide()

                                pgb.dialog.dismiss()
                            } catch (ex: Exception) {
                                ex.printStackTrace()

                            }


                        }
                    }
                }
            }

        })

    }

    /**
     * Fetches audit data for auditCode, saves it, shows the success message, returns to the main
     * screen and then closes the progress box.
     */
    fun getAuditData(auditCode: String, pgb: ProgressBox, strAuditCode: String) {
        val mClient =
            OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(
                300,
                TimeUnit.SECONDS
            ).build()


        var formBody = APIParams.getEmailParams(auditCode)
        var request = API.POST(applicationContext, "quonda/audit-data.php", formBody)

        mClient.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Dismissing the dialog must happen on the UI thread, so it is posted from this
                // background callback.
                runOnUiThread {
                    try {
                        pgb.dialog.hide()

                        pgb.dialog.dismiss()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : ${e.toString()}")
            }

            override fun onResponse(call: Call, response: Response) {
                val response = response.body!!.string()
                Log.e("response", response)
                runOnUiThread {
                    try {
                        // The reply is saved under auditCode before any check of its content.
                        Common.saveAuditDataSch(context, auditCode, response)
                        try {
                            val j = JSONObject(response)
                            if (j.has("logout")) {
                                val logout = j.getString("logout")
                                Common.LOGOUT = logout
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // An empty strAuditCode means a new schedule, and a non-empty one means a
                        // reschedule.
                        if (strAuditCode == "") {
                            Common.showToast(
                                context,
                                getString(R.string.inspectionScheduledSuccessfully)
                            )
                        } else {
                            Common.showToast(
                                context,
                                getString(R.string.inspectionRescheduledSuccessfully)
                            )
                        }
                        gotoMainActivity()
                    } catch (ex: Exception) {
                        Log.e("Exception --5", ex.toString())
                        ex.printStackTrace()

                    }
                    // The progress box is closed whether or not the block above succeeded.
                    try {
                        pgb.dialog.hide()

                        pgb.dialog.dismiss()
                    } catch (ex: Exception) {
                        ex.printStackTrace()

                    }
                }
            }

        })

    }


    private fun gotoMainActivity() {
        var intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK;
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // pastAuditCalled is reset before MainActivity starts.
        Common.pastAuditCalled = false
        startActivity(Intent(intent))
        // This activity is finished so that Back does not return to the submitted form.
        finish()
    }

}
