/*
 * Handles OkHttp replies that carry an audit's data. Both callbacks read the body as a string. On
 * an HTTP success code they store it unchanged with Common.saveAuditDataSch under the audit code.
 * AuditDataCallback posts its work to the main thread and drives a ProgressBox dialog. Only when
 * built with isNotification does it record a "logout" value, and for an audit marked not completed
 * it saves a flattened copy and restarts ChooseAuditActivity. AuditDataApiCallback records
 * "logout" and saves, all on the worker thread, with no UI work.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log

import com.melnetro.qbeta.app.ProgressBox

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

/**
 * Holds the dialog to close, the activity to restart and the code the response is stored under.
 * isNotification alone enables the logout, completion and restart handling in onResponse; without
 * it only the raw save and the delayed dismissal run.
 */
class AuditDataCallback(
    private val progressBox: ProgressBox,
    private val activity: ChooseAuditActivity,
    private val auditCode: String,
    private val isNotification: Boolean
) : Callback {
    /**
     * Runs on an OkHttp worker thread, so the dialog is closed on the main thread; the exception
     * is caught because closing it may still throw.
     */
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(java.lang.Runnable {
            try {
                progressBox.dialog.hide()
                progressBox.dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        // The failure is only logged; nothing is saved and the activity stays as it is.
        Log.e("sResponse1", " : $e")
    }

    /**
     * An IOException from reading the body goes to OkHttp rather than being caught here.
     */
    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // The body is read here on the worker thread because string() does I/O and can be consumed
        // only once; the posted lambdas use the captured s.
        val s = response.body?.string()
        Log.e("responseN", s!!)
        try {
            activity.runOnUiThread(java.lang.Runnable {
                // isSuccessful means an HTTP code from 200 to 299. The raw string is saved
                // whatever isNotification is, and before any JSON parsing, so a body that is not
                // JSON is still stored.
                if (response.isSuccessful) {
                    Common.saveAuditDataSch(activity, auditCode, s)
                }
                if (isNotification) {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    try {
                        // This is parsed apart from the completion check, so a failure here does
                        // not skip that check; a missing "logout" key leaves Common.LOGOUT
                        // unchanged.
                        val joData = JSONObject(s)
                        if (joData.has("logout")) {
                            Common.LOGOUT = joData.getString("logout")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    try {
                        val joData = JSONObject(s)
                        // A missing data, auditData or completed key throws JSONException, caught
                        // below, so neither the flattened save nor the restart happens.
                        val completed =
                            joData.getJSONObject("data").getJSONObject("auditData")
                                .getString("completed")
                        // Only "N" in either case, such as "n", goes on; any other value, e.g.
                        // "Y", leaves the screen in place, closed only by the delayed dismissal.
                        if (completed.equals("N", ignoreCase = true)) {
                            Common.auditCode = auditCode
                            try {
                                // JSONObject.put changes auditData in place and returns it, so the
                                // stored text is auditData itself plus auditCode and copies of
                                // summary fields lifted to the top level. One missing summary key,
                                // or a non-number for reportId, orderQty or sampleSize, throws and
                                // nothing is saved, yet the restart below still runs.
                                Common.saveAuditData(
                                    activity.applicationContext,
                                    auditCode,
                                    joData.getJSONObject("data").getJSONObject("auditData")
                                        .put("auditCode", auditCode)
                                        .put(
                                            "auditor",
                                            joData.getJSONObject("data").getJSONObject("auditData")
                                                .getJSONObject("summary")
                                                .getJSONObject("auditor")
                                        )
                                        .put(
                                            "reportId", joData.getJSONObject("data")
                                                .getJSONObject("auditData").getJSONObject("summary")
                                                .getInt("reportId")
                                        )
                                        .put(
                                            "auditStage", joData.getJSONObject("data")
                                                .getJSONObject("auditData").getJSONObject("summary")
                                                .getJSONObject("auditStage")
                                        )
                                        .put(
                                            "brand",
                                            joData.getJSONObject("data").getJSONObject("auditData")
                                                .getJSONObject("summary").getJSONObject("brand")
                                        )
                                        .put(
                                            "vendor",
                                            joData.getJSONObject("data").getJSONObject("auditData")
                                                .getJSONObject("summary").getJSONObject("vendor")
                                        )
                                        .put(
                                            "po",
                                            joData.getJSONObject("data").getJSONObject("auditData")
                                                .getJSONObject("summary").getJSONObject("po")
                                        )
                                        .put(
                                            "style",
                                            joData.getJSONObject("data").getJSONObject("auditData")
                                                .getJSONObject("summary").getJSONObject("style")
                                        )
                                        .put(
                                            "styleComments", joData.getJSONObject("data")
                                                .getJSONObject("auditData").getJSONObject("summary")
                                                .getJSONArray("styleComments")
                                        )
                                        .put(
                                            "orderQty",
                                            joData.getJSONObject("data").getJSONObject("auditData")
                                                .getJSONObject("summary").getInt("orderQty")
                                        )
                                        .put(
                                            "sampleSize",
                                            joData.getJSONObject("data").getJSONObject("auditData")
                                                .getJSONObject("summary").getInt("sampleSize")
                                        )
                                        .put(
                                            "completed",
                                            joData.getJSONObject("data").getJSONObject("auditData")
                                                .getString("completed")
                                        )
                                        .put(
                                            "auditResult",
                                            joData.getJSONObject("data").getJSONObject("auditData")
                                                .getJSONObject("summary").getString("auditResult")
                                        )
                                        .put(
                                            "commentsFeature",
                                            joData.getJSONObject("data").getJSONObject("auditData")
                                                .getJSONObject("summary")
                                                .getString("commentsFeature")
                                        ).toString()
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // The no-argument Handler uses this thread's Looper, the main one
                            // here, and runs the block after 500 ms. The intent carries
                            // activity.sAuditCode, not this callback's auditCode, and finish()
                            // after startActivity replaces the current screen with the new one.
                            Handler().postDelayed(
                                {
                                    val inObj = Intent(activity.context, ChooseAuditActivity::class.java)
                                    inObj.putExtra("AuditCode", activity.sAuditCode)
                                    activity.startActivity(inObj)
                                    activity.finish()
                                    try {
                                        progressBox.dialog.hide()
                                        progressBox.dialog.dismiss()
                                    } catch (ee: Exception) {
                                        ee.printStackTrace()
                                    }
                                }, 500
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } catch (e: Exception) {
            // Exceptions inside the posted Runnable never reach this catch, since it runs later on
            // the main thread; only errors while posting do.
            Log.e("Exception --5", e.toString())
            e.printStackTrace()
        }
        // Runs for every response, whatever the status or isNotification, so the dialog closes
        // even when the branch above stops early. It may fire after the dialog is already gone;
        // the catch absorbs that.
        activity.runOnUiThread(java.lang.Runnable {
            Handler().postDelayed(
                {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, 500
            )
        })
    }
}

/**
 * Stores a successful audit response under auditCode and records any "logout" value it carries.
 */
class AuditDataApiCallback(private val context:Context,private val auditCode:String):Callback{


    /**
     * The failure is only logged; there is no dialog or activity to update.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e("sResponse1"," : "+e)
    }

    /**
     * Everything here runs on the OkHttp worker thread and no UI is touched.
     */
    override fun onResponse(call: Call, response: Response) {
        val sResponse= response.body!!.string()
        Log.e("response",""+sResponse)

        try {
            // A parse failure is caught so the save below still runs; a missing "logout" key
            // leaves Common.LOGOUT as it was.
            val json = JSONObject(sResponse)

            if(json.has("logout")){
                val logout = json.getString("logout")
                Common.LOGOUT = logout
            }

        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
        // A successful raw response is saved even when it is not valid JSON.
        try {
            if (response.isSuccessful) {
                Common.saveAuditDataSch(context,auditCode, sResponse)
            }
        }catch (e:java.lang.Exception){
            Log.e("Exception --5",""+e)
            e.printStackTrace()
        }
    }

}
