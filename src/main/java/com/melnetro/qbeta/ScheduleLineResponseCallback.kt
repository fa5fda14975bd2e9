/*
 * Handles the OkHttp reply for ScheduleLineActivity. OkHttp runs both callbacks off the main
 * thread, so every change to a widget or dialog is posted through runOnUiThread. A failed call, a
 * non-200 status or an unreadable reply re-enables the schedule button and closes the progress
 * dialog. A reply with status 200 passes the returned audit code and the progress box, which is
 * still open, to getAuditData. It then removes the saved SchLineItems entry.
 */
package com.melnetro.qbeta

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ScheduleLineResponseCallback(val activity: ScheduleLineActivity, private val progressBox: ProgressBox) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        //Some error

        activity.runOnUiThread {
            try {
                activity.btnSchedule?.isEnabled = true
                progressBox.dialog.hide()
                progressBox.dialog.dismiss()

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }


        }
        Log.e("sResponse1", " : " + e)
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
                // assigned to a non-null KeyValue. Both cases end in the outer catch.
                val kv : KeyValue = Gson().fromJson(res, KeyValue::class.java)
                try {
                    // The logout flag is copied before the status check, so replies with any
                    // status set it.
                    Common.LOGOUT = kv.logout
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (kv.status == 200) {
                    val auditCode = kv.data?.auditData?.auditCode
                    // If data, auditData or auditCode is null, the text "null" is passed as the
                    // code.
                    activity.getAuditData(auditCode.toString(), progressBox, activity.auditCode)
                    val editor = activity.getSharedPreferences(
                        Common.USER_INFO,
                        Context.MODE_PRIVATE
                    ).edit()
                    // Runs only after a 200 reply. apply() writes the removal from the USER_INFO
                    // preferences asynchronously.
                    editor.remove("SchLineItems")
                    editor.apply()
                } else {
                    Common.showToast(activity.context, kv.message)
                    try {
                        activity.btnSchedule?.isEnabled = true
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                }
            } catch (e: java.lang.Exception) {
                Log.e("Exception --1", e.toString())
                e.printStackTrace()
                try {
                    activity.btnSchedule?.isEnabled = true
                    progressBox.dialog.hide()
                    progressBox.dialog.dismiss()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
