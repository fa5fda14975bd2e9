/*
 * Handles the OkHttp reply for ScheduleAuditActivity. OkHttp runs both callbacks off the main
 * thread, so every change to a widget or dialog is posted through runOnUiThread. A failed call, a
 * non-200 status or an unreadable reply re-enables the schedule button and closes the progress
 * dialog. A reply with status 200 records the logout flag and passes the returned audit code to
 * getAuditData, together with the progress box, which is still open.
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

class ScheduleAuditResponseCallback (private val activity: ScheduleAuditActivity, private val progressBox:ProgressBox):
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        //Some error

        activity.runOnUiThread {
            try {
                activity.btnSchedule?.isEnabled = true
                progressBox.dialog.hide()
                progressBox.dialog.dismiss()

            } catch (e: Exception) {
                e.printStackTrace()
            }


        }
        Log.e("sResponse1", " : "+e)

    }
    override fun onResponse(call: Call, response: Response) {
        // The body is read here, on OkHttp's worker thread, before anything is posted to the UI
        // thread; if there is no body, res is null.
        val res = response.body?.string()

        Log.e("response", "$res : ${activity.auditCode}")

        activity.runOnUiThread {
            try {
                activity.btnSchedule?.isEnabled = true
                // Malformed JSON throws here. A null res also throws, because the result is
                // assigned to a non-null KeyValue. Both cases end in the outer catch below.
                val kv : KeyValue = Gson().fromJson(res, KeyValue::class.java)
                if (kv.status == 200) {
                    try {
                        Common.LOGOUT = kv.logout
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                    val auditCode = kv.data?.auditData?.auditCode
                    // If data, auditData or auditCode is null, toString() passes the text "null"
                    // as the code.
                    activity.getAuditData(auditCode.toString(), progressBox, activity.auditCode)

                } else {
                    Common.showToast(activity.context, kv.message)

                    try {
                        activity.btnSchedule?.isEnabled = true
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            } catch (e: Exception) {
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
        }
    }
}
