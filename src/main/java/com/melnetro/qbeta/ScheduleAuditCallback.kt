/*
 * Handles the reply to a scheduling request sent with OkHttp. Every failure or non-200 path
 * re-enables btnSchedule and closes the progress dialog on the UI thread. A 200 status instead
 * hands the returned audit code and the still-open progressBox to activity.getAuditData.
 * Common.LOGOUT is refreshed from each parsed reply.
 */
package com.melnetro.qbeta

import android.util.Log
import com.google.gson.Gson
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ScheduleAuditCallback(
    private val activity: ScheduleStylePoActivity,
    private val progressBox: ProgressBox
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(Runnable {
            try {
                activity.btnSchedule?.isEnabled = true
                progressBox.dialog.hide()
                progressBox.dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        Log.e("sResponse1", " : $e")
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read on OkHttp's background thread before switching threads, and string()
        // consumes it, so it can be read only once.
        val sResponse = response.body?.string()
        Log.e("response", "$sResponse : ${activity.auditCode}")
        activity.runOnUiThread(Runnable {
            try {
                activity.btnSchedule?.isEnabled = true
                // A null body makes keyValue null, so the field reads below throw and end in the
                // outer catch.
                val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)
                try {
                    // This has its own try so that a failed logout read does not skip the status
                    // check.
                    Common.LOGOUT = keyValue.logout
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (keyValue.status == 200) {
                    // If auditData or auditCode is null, toString() passes the text "null" onward.
                    val auditCode = keyValue.data?.auditData?.auditCode
                    // The dialog is left open here, because getAuditData receives progressBox to
                    // finish the flow.
                    activity.getAuditData(auditCode.toString(),progressBox,activity.auditCode)
                }else{
                    Common.showToast(activity.context, keyValue.message)
                    try {
                        activity.btnSchedule?.isEnabled = true
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                // Any parse or UI error lands here, so the button and dialog are still restored.
                Log.e("Exception --1", e.toString())
                e.printStackTrace()
                try {
                    activity.btnSchedule?.isEnabled = true
                    progressBox.dialog.hide()
                    progressBox.dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }
}
