/*
 * Handles the reply to one audit download started from the today's-audits screen. onFailure runs
 * on the OkHttp thread, closes the progress dialog and logs the error. onResponse reads the body
 * there, then posts the rest to the fragment's activity on the UI thread. On that thread it saves
 * the raw body for a successful reply and refreshes the list adapter, and it copies any "logout"
 * value into Common.LOGOUT. For a notification request, it closes the dialog and reads
 * data.auditData.completed to choose between opening the audit and opening its stats screen.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.util.Log
import com.melnetro.qbeta.app.ProgressBox
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * Handles a download of one audit's data. A successful raw body is saved for the list. When the request
 * came from a notification, it also opens the audit or its stats screen.
 */
class GetAuditDataCallback(
    private val progressBox: ProgressBox,
    private val fragment: TodaysAuditsFragment,
    private val auditCode: String,
    private val isNotification: Boolean
) : Callback {

    /**
     * Runs without moving to the UI thread and changes neither the saved data nor the list, so a
     * failed download leaves the row as it was.
     */
    override fun onFailure(call: Call, e: IOException) {
        try {

            // The hide and dismiss calls sit in their own try, so an exception while closing the
            // dialog only prints a trace and the log line below still runs.
            progressBox.dialog.hide()
            progressBox.dialog.dismiss()

        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.e("sResponse1", " : " + e)
    }


    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // The body is read once, here on the OkHttp thread, and this one string is reused for the
        // save and both JSON parses, since an OkHttp response body can only be consumed once.
        val sResponse = response.body?.string()
        Log.e("responseN", sResponse!!)

        try {
            // When the fragment is detached its activity is null and the whole reply is dropped:
            // nothing is saved, no list is refreshed and no dialog is closed.
            if (fragment.activity != null && fragment.activity != null) {

                // The adapter refresh and startActivity must run on the main thread, so everything
                // from here on runs inside this posted block.
                fragment.activity?.runOnUiThread {

                    // Only 2xx replies are saved, but error bodies still go through the logout
                    // check and the notification routing below.
                    if (response.isSuccessful) {
                        Common.saveAuditDataSch(fragment.activity!!, auditCode, sResponse)
                        // todayAudits may be null, and then no refresh happens; the saved body is
                        // still kept.
                        fragment.todayAudits?.notifyDataSetChanged()
                    }

                    try {
                        // This is parsed apart from the routing parse, so a non-JSON body only
                        // prints a trace and Common.LOGOUT keeps its old value.
                        val joData = JSONObject(sResponse)
                        if (joData.has("logout")) {
                            Common.LOGOUT = joData.getString("logout")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // When isNotification is false, this callback leaves the progress dialog open
                    // and opens no screen.
                    if (isNotification) {
                        try {

                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        try {
                            val joData = JSONObject(sResponse)
                            // completed is compared ignoring case: "n" or "N" opens
                            // StartAuditActivity, "y" or "Y" opens OverAllStatsActivity. Any other
                            // value opens nothing. A missing data, auditData or completed key
                            // throws, is caught below, and also opens nothing.
                            if (joData.getJSONObject("data")
                                    .getJSONObject("auditData").getString("completed")
                                    .equals("N", ignoreCase = true)
                            ) {
                                // The audit code is kept in Common.auditCode and is also passed as
                                // the "AuditCode" extra of the intent below.
                                Common.auditCode = auditCode
                                try {
                                    // requireActivity throws when the fragment is detached; that
                                    // exception is caught by the inner try, so the save is skipped
                                    // but the screen below is still started.
                                    val context2: Context = fragment.requireActivity()
                                    // Summary fields are copied up to the top level of auditData,
                                    // so the saved record has them flat. For example,
                                    // summary.reportId 42 becomes auditData.reportId 42, and
                                    // summary stays in place.
                                    val joAuditData =
                                        joData.getJSONObject("data").getJSONObject("auditData")
                                    joAuditData.put("auditCode", auditCode)
                                    joAuditData.put(
                                        "auditor",
                                        joData.getJSONObject("data").getJSONObject("auditData")
                                            .getJSONObject("summary").getJSONObject(
                                                "auditor"
                                            )
                                    )
                                    // getInt throws if reportId is missing or not a number. Any
                                    // throw in this chain stops every later put and the save, but
                                    // the screen is still opened.
                                    joAuditData.put(
                                        "reportId",
                                        joData.getJSONObject("data").getJSONObject("auditData")
                                            .getJSONObject("summary").getInt(
                                                "reportId"
                                            )
                                    )
                                    joAuditData.put(
                                        "auditStage",
                                        joData.getJSONObject("data").getJSONObject("auditData")
                                            .getJSONObject("summary").getJSONObject(
                                                "auditStage"
                                            )
                                    )
                                    joAuditData.put(
                                        "brand",
                                        joData.getJSONObject("data").getJSONObject("auditData")
                                            .getJSONObject("summary").getJSONObject(
                                                "brand"
                                            )
                                    )
                                    joAuditData.put(
                                        "vendor",
                                        joData.getJSONObject("data").getJSONObject("auditData")
                                            .getJSONObject("summary").getJSONObject(
                                                "vendor"
                                            )
                                    )
                                    joAuditData.put(
                                        "po",
                                        joData.getJSONObject("data").getJSONObject("auditData")
                                            .getJSONObject("summary").getJSONObject("po")
                                    )
                                    joAuditData.put(
                                        "style",
                                        joData.getJSONObject("data").getJSONObject("auditData")
                                            .getJSONObject("summary").getJSONObject(
                                                "style"
                                            )
                                    )
                                    // styleComments must be a JSON array, unlike the neighbouring
                                    // fields, which are objects, ints or strings.
                                    joAuditData.put(
                                        "styleComments",
                                        joData.getJSONObject("data").getJSONObject("auditData")
                                            .getJSONObject("summary").getJSONArray(
                                                "styleComments"
                                            )
                                    )
                                    joAuditData.put(
                                        "orderQty",
                                        joData.getJSONObject("data").getJSONObject("auditData")
                                            .getJSONObject("summary").getInt(
                                                "orderQty"
                                            )
                                    )
                                    joAuditData.put(
                                        "sampleSize",
                                        joData.getJSONObject("data").getJSONObject("auditData")
                                            .getJSONObject("summary").getInt(
                                                "sampleSize"
                                            )
                                    )
                                    // This rewrites the completed value auditData already holds,
                                    // which in this branch is "N" in some case.
                                    joAuditData.put(
                                        "completed",
                                        joData.getJSONObject("data").getJSONObject("auditData")
                                            .getString("completed")
                                    )
                                    joAuditData.put(
                                        "auditResult",
                                        joData.getJSONObject("data").getJSONObject("auditData")
                                            .getJSONObject("summary").getString(
                                                "auditResult"
                                            )
                                    )
                                    joAuditData.put(
                                        "commentsFeature",
                                        joData.getJSONObject("data").getJSONObject("auditData")
                                            .getJSONObject("summary").getString(
                                                "commentsFeature"
                                            )
                                    )
                                    // This save is reached only when every put above succeeded. It
                                    // stores the flattened object with saveAuditData, while the
                                    // raw body went to saveAuditDataSch earlier.
                                    Common.saveAuditData(
                                        context2,
                                        auditCode,
                                        joAuditData.toString()
                                    )
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                                // Started whether or not the save above succeeded.
                                val startAuditActivity =
                                    Intent(fragment.context, StartAuditActivity::class.java)
                                startAuditActivity.putExtra("AuditCode", auditCode)
                                fragment.startActivity(startAuditActivity)
                            } else if (joData.getJSONObject("data").getJSONObject("auditData")
                                    .getString("completed").equals("Y", ignoreCase = true)
                            ) {
                                val startAuditActivity = Intent(
                                    fragment.context,
                                    OverAllStatsActivity::class.java
                                )
                                startAuditActivity.putExtra("AuditCode", auditCode)
                                // Apart from the target class, the Type extra set to false is the
                                // only difference from the start-audit intent.
                                startAuditActivity.putExtra("Type", false)
                                fragment.startActivity(startAuditActivity)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                }
            }
        } catch (e: java.lang.Exception) {
            // Only covers steps on the OkHttp thread; the block given to runOnUiThread runs later
            // on the main thread, outside this catch.
            Log.e("Exception --5", e.toString())
            e.printStackTrace()
        }
    }

}
