package com.melnetro.qbeta

import android.content.Context
import android.os.Handler
import android.util.Log
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import com.google.gson.Gson
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class ScheduleLineActivity : BaseActivity() {

    private var mactvPos: MultiAutoCompleteTextView? = null


    private var tvProductionLine: TextView? = null

    private var tvReportType: TextView? = null

    var kvStyles: KeyValue? = null

    private var isEditAudit = false
    private var isPoStyle = false

    private var sFromDate: String? = null
    private var sToDate: String? = null

    private var lastSelectedProductionLines = -1
    private var strProductionLine = ""

    private val alLines = ArrayList<KeyValue>()


    /**
     * Loads the saved schedule for auditCode and fills the form through setEditData when the
     * status is 200. Any other status only shows the server message.
     */
    private fun getEditData(auditCode: String) {

        val pBox = ProgressBox()
        try {
            pBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        val formBody = APIParams.editScheduleParams(auditCode)

        val request = API.POST(applicationContext, "quonda/audit-schedule.php", formBody)!!

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // Dialogs must be dismissed on the UI thread. onFailure runs on an OkHttp worker
                // thread.
                runOnUiThread {
                    try {
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {

                // The body can be read only once, so this string is reused for the preferences,
                // the log and parsing. The !! below throws on this OkHttp worker thread when there
                // is no body.
                val sResponse = response.body?.string()

                // The raw response is saved under "SchLineItems" before it is parsed, so it is
                // stored even when the status is an error.
                val editor = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE).edit()
                editor.putString("SchLineItems", sResponse)
                editor.apply()

                val gson = Gson()
                // Assigned on the OkHttp worker thread before the UI block runs. The UI block
                // parses the same string again into its own value.
                kvStyles = gson.fromJson(sResponse, KeyValue::class.java)

                Log.e("response", sResponse!!)

                runOnUiThread {
                    try {

                        val value = gson.fromJson(sResponse, KeyValue::class.java)

                        try {
                            // LOGOUT is copied before the status check, so it is updated for error
                            // responses too. The inner try keeps a failure here from skipping the
                            // status handling.
                            Common.LOGOUT = value.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        if (value.status == 200) {

                            setEditData(value)

                        } else {
                            Common.showToast(context, value.message)
                        }

                    } catch (e: Exception) {
                        Log.e("Exception --6", e.toString())
                        e.printStackTrace()
                    }

                    try {
                        // isDataLoad is cleared and the progress box is closed whether or not
                        // parsing succeeded, because this try is separate from the one above.
                        isDataLoad = false
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Fetches POs or styles for the brand and vendor within sFromDate..sToDate. When the status is
     * 200 it renders them, then applies the line items and the MMS data after a short delay.
     */
    private fun getPos(brand: String, vendor: String, isStyle: Boolean, po: String?) {

        Log.e("styles111", "$brand : $vendor : $isStyle")

        // In edit mode the form is filled from getEditData, so this lookup is skipped to keep it
        // from overwriting those values.
        if (isEditAudit) {
            return
        }


        var sStyle = ""

        if (isStyle) {

            // Only the style lookup sends the typed text. The trim drops every char at or below a
            // space, control characters included.
            sStyle = mactvPos?.text.toString().trim { it <= ' ' }
        }

        val pBox = ProgressBox()
        try {
            pBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        Log.e("styles111", sStyle)

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        val formBody = APIParams.refParams(
            brand,
            vendor,
            tvReportType?.contentDescription.toString(),
            sStyle,
            sFromDate,
            sToDate, po
        )

        // isPoStyle, not isStyle, picks the endpoint. The same parameters go to either one.
        val sUrl = if (isPoStyle) {
            "quonda/vendor-pos.php"
        } else {
            "quonda/brand-vendor-styles.php"
        }

        val request = API.POST(applicationContext, sUrl, formBody)!!

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {

                val sResponse = response.body?.string()
                val gson = Gson()
                Log.e("response", sResponse!!)

                runOnUiThread {
                    try {
                        kvStyles = gson.fromJson(sResponse, KeyValue::class.java)


                        val editor =
                            getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE).edit()
                        editor.putString("SchLineItems", sResponse)
                        editor.apply()

                        // MMS selections are cleared before the new response is rendered, so
                        // earlier picks do not carry over.
                        resetMMS()

                        // A fresh lookup replaces the line items, so they no longer count as
                        // edited.
                        isLineItemsEdit = false

                        try {
                            Common.LOGOUT = kvStyles!!.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        if (kvStyles?.status == 200) {

                            // isStyle decides the renderer: style results go to setStyleData, the
                            // others to setMacData.
                            if (!isStyle) setMacData(kvStyles!!, true)
                            else setStyleData(kvStyles!!)

                        } else {
                            Common.showToast(context, kvStyles!!.message)
                        }

                    } catch (e: Exception) {
                        Log.e("Exception --5", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        isDataLoad = false
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    try {
                        val h = Handler()
                        // Handler() binds to the current looper, which is the main thread because
                        // this runs inside runOnUiThread. The 500 ms delay lets the rendering
                        // above run first, and only then are the line items, the select-all state
                        // and the MMS data applied.
                        h.postDelayed({
                            if (isStyle) {

                                try {
                                    val alAll = ArrayList<String>()
                                    val sb = StringBuilder()

                                    // Each lineItemId is taken once, in first-seen order, into a
                                    // comma-separated list. For example, ids 5, 7, 5 give "5,7,",
                                    // and the trailing comma is cut below to "5,7". If there are
                                    // no line items, substring(0, -1) throws, and the catch below
                                    // skips setLineItems.
                                    for (lineItem in kvStyles?.data?.posData?.lineItems!!) {
                                        if (!alAll.contains(lineItem.lineItemId.toString())) {
                                            sb.append(lineItem.lineItemId).append(",")
                                            alAll.add(lineItem.lineItemId.toString())
                                        }
                                    }

                                    val sAll = sb.toString()
                                    setLineItems(sAll.substring(0, sAll.length - 1), "")

                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            }

                            // This runs even when status is not 200 or parsing failed. A null
                            // kvStyles then throws here, and that exception escapes this
                            // Runnable's own code.
                            selectAllData(kvStyles!!)

                            try {
                                Log.e("strPosssss", "$strPos : ")
                                setMMSData(kvStyles!!)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }, 500)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Fetches the styles for a brand and renders them through setMacData.
     */
    private fun getPPStyles(brand: String, style: String) {

        // Skipped in edit mode, the same as in getPos.
        if (isEditAudit) {
            return
        }

        val pBox = ProgressBox()
        try {
            pBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        val formBody = APIParams.ppStyleParams(brand, style)

        val request = API.POST(applicationContext, "quonda/brand-styles.php", formBody)!!

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {

                val sResponse = response.body?.string()

                Log.e("response", sResponse!!)

                runOnUiThread {
                    try {

                        val gson = Gson()
                        val value = gson.fromJson(sResponse, KeyValue::class.java)

                        try {
                            Common.LOGOUT = value.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        if (value.status == 200) {

                            setMacData(value, true)

                        } else {
                            Common.showToast(context, value.message)
                        }

                    } catch (e: Exception) {
                        Log.e("Exception --4", e.toString())
                        e.printStackTrace()
                    }

                    try {
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private var isVendorUnitClick = false

    /**
     * Fetches the production lines for a vendor and unit into alLines.
     */
    private fun getLines(vendor: String, unit: String) {

        // In edit mode, lines load only after an explicit vendor or unit click. Outside edit mode
        // they always load.
        if (isEditAudit) {
            if (!isVendorUnitClick) {
                return
            }
        }

        // The flag is reset on every call that gets this far, so each click allows one reload.
        isVendorUnitClick = false

        val pBox = ProgressBox()

        try {
            pBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        val formBody = APIParams.lineParams(vendor, unit)

        val request = API.POST(applicationContext, "quonda/vendor-lines.php", formBody)!!

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {

                val sResponse = response.body?.string()

                Log.e("response", sResponse!!)

                runOnUiThread {
                    try {

                        val gson = Gson()
                        val value = gson.fromJson(sResponse, KeyValue::class.java)

                        try {
                            Common.LOGOUT = value.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        if (value.status == 200) {

                            setLineData(value)

                        } else {
                            Common.showToast(context, value.message)
                        }

                    } catch (e: Exception) {
                        Log.e("Exception --2", e.toString())
                        e.printStackTrace()
                    }

                    try {
                        pBox.dialog.hide()
                        pBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    // Rebuilds the production line list, with the "new line" entry first
    private fun setLineData(value: KeyValue) {

        resetLines()

        // The "-1" entry is always at index 0, so a server line at position i in the response sits
        // at alLines index i + 1. alLines is cleared in resetLines just above, so this entry never
        // appears twice.
        alLines.add(KeyValue("-1", getString(R.string.enterNewLine)))

        // A null lines list throws here, after the list has already been reset. The caller's catch
        // then leaves only the "-1" entry.
        for (line in value.data?.vendorData?.lines!!) {
            alLines.add(KeyValue(line.id.toString(), line.name))
        }

    }

    /**
     * Clears both the shown text and the stored id, name and index. -1 marks that no production
     * line is selected.
     */
    private fun resetLines() {
        tvProductionLine?.text = getString(R.string.selectProductionLine)
        alLines.clear()
        tvProductionLine?.contentDescription = ""
        strProductionLine = ""
        lastSelectedProductionLines = -1
    }

}
