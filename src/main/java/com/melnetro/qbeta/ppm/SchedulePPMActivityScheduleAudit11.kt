/*
 * Handles the reply to a scheduling request for SchedulePPMActivity. All view work goes through
 * runOnUiThread, since OkHttp calls back off the main thread. On a failure or any error, it
 * re-enables btnSchedule and closes the progress dialog. On status 200, it passes the returned
 * audit code, the progress box and the held code to activity.getAuditData. Other statuses show the
 * server message and close the dialog.
 */
package com.melnetro.qbeta.ppm

import android.util.Log
import com.google.gson.Gson
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SchedulePPMActivityScheduleAudit11 (private val activity: SchedulePPMActivity, private val progressBox: ProgressBox, private val auditCode: Ref.ObjectRef<String>) :
    Callback {
    override fun   onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            try {
                activity.btnSchedule!!.isEnabled = true
                progressBox.dialog.hide()
                progressBox.dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        Log.e("sResponse1", " : $e")
    }

    @Throws(IOException::class)
    override fun   onResponse(call: Call, response: Response) {
        // The body is read here, off the UI thread, because string() does I/O and the body can be
        // consumed only once.
        val sResponse = response.body!!.string()
        Log.e("response", "$sResponse : ${auditCode.element}")
        activity.runOnUiThread {
            try {
                activity.btnSchedule!!.isEnabled = true
                val keyValue =
                    Gson().fromJson(sResponse, KeyValue::class.java)
                try {
                    // The logout flag is copied before the status check, so both success and error
                    // replies update it; a failure here is only logged.
                    Common.LOGOUT = keyValue.logout
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (keyValue.status == 200) {
                    val code = keyValue.data?.auditData?.auditCode
                    // The dialog stays open on this path, and the progress box is handed on with
                    // the codes.
                    activity.getAuditData(code.toString(),progressBox,auditCode.element)
                } else {
                    Common.showToast(activity.context, keyValue.message)
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                Log.e("Exception --1", e.toString())
                e.printStackTrace()
                try {
                    if (activity.btnSchedule != null) {
                        activity.btnSchedule!!.isEnabled = true
                    }
                    progressBox.dialog.hide()
                    progressBox.dialog.dismiss()
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }
}
