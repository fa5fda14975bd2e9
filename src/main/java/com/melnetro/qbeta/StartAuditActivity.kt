/*
 * Runs the start screen for the audit named by the "AuditCode" extra: it shows a three-item
 * checklist, the brand logo and a start or resume button. Starting goes through startTheAudit,
 * which posts to quonda/start-audit.php only on a first online start, and then through
 * startActivity, which builds the lots, records the start and opens ChooseAuditActivity after a
 * delay. One of three lot builders is chosen from the audit's Y/N flags, and each writes
 * product-quantity.txt only when that file is absent. Two of the builders then schedule
 * updateLots, which reads the lots back, computes AQL-based sample sizes, balances them in
 * cumulativeLotSize and rewrites the file through saveSampleSize. The checklist state lives in
 * sBattery, sFactory and sEtape, which the adapter, the low-battery dialog, checkStartedFile and
 * auditStarted all share.
 */
package com.melnetro.qbeta

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.AddLotDetailsActivity.AuditLotInfo
import com.melnetro.qbeta.AddLotDetailsActivity.Lots
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData
import mumayank.com.airlocationlibrary.AirLocation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.text.ParseException
import java.util.Objects
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Working state sits in mutable fields that the lifecycle methods, the network callback, the lot
 * builders and the checklist adapter all use. sAuditCode must be set before any Common audit-file
 * call, because every file read and write here is keyed by it.
 */
class StartAuditActivity : BaseActivity() {
    /**
     * Shown before the start request. It is closed by the failure path, by the non-OK and
     * exception paths, or by the delayed navigation runnable in startActivity. Each close is
     * wrapped in a try block, so an exception there is printed and ignored.
     */
    val progressBox = ProgressBox()
    /**
     * Starts as an empty Audits and is replaced by Common.getAuditData in onCreate and
     * restoreData. The lot builders, updateLots and cumulativeLotSize read its line items, sizes,
     * AQL chart and Y/N flags.
     */
    var auditData: Audits = Audits()

    /**
     * Logo value passed to Common.setPicture in init. It keeps its earlier value when the audit
     * has no brand or logo, because the !! failure is caught and printed.
     */
    var sLogo: String = ""
    var sAuditCode = ""
    /**
     * Checklist flags, here and in the next two fields: each is "P" while its item is ticked and
     * "F" otherwise. The adapter reads and writes them, auditStarted stores them in
     * audit-started.txt, and checkStartedFile restores them when resuming.
     */
    var sBattery = "F"
    var sFactory = "F"
    var sEtape = "F"
    /**
     * Remaining battery charge as a percentage, read once in init. Below 70, ticking the first
     * checklist item opens the confirmation dialog unless bCheck is already true.
     */
    var iBatterylevel = 0

    var rvCheckboxes: RecyclerView? = null
    var btnStart: Button? = null
    /**
     * Becomes true once the low-battery dialog is confirmed, or when a resumed audit had sBattery
     * "P". After that the first item can be ticked without the dialog.
     */
    var bCheck = false

    /**
     * Holds the audit code across activity recreation. onCreate writes it only on a fresh launch,
     * and restoreData reads it back on every creation.
     */
    val saveData: SaveData by viewModels()

    /**
     * Set in init from the login report whose id matches auditData.reportId. When true, the lot
     * builders, updateLots and saveSampleSize also fill the line, line item id, line item JSON and
     * reference fields.
     */
    var isLineItems = false

    /**
     * Stays null unless assigned; while it is null, the forwarding in onActivityResult and
     * onRequestPermissionsResult has no effect.
     */
    var airLocation: AirLocation? = null
    /**
     * Set when auditData.autoCreateLot is "Y", ignoring case. Each lot builder returns without
     * writing anything while it is false.
     */
    var isAutoCreateLot = false

    /**
     * On a fresh launch (no saved state), the view model is cleared and seeded from the
     * "AuditCode" extra. On recreation that block is skipped, so the stored code survives, and
     * restoreData then reloads auditData in both cases. init must run before eventCall and
     * checkStartedFile, because both dereference btnStart with !!. init itself needs auditData to
     * set isLineItems and the logo.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_start_audit)
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                // A missing extra makes !! throw; the outer catch prints it and leaves sAuditCode
                // and the view model code as they were.
                sAuditCode = intent.getStringExtra("AuditCode")!!
                auditData = Common.getAuditData(context, sAuditCode)
                saveData.auditCode = sAuditCode
                try {
                    sLogo = auditData.brand!!.logo!!
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        // Runs on every creation, so on a fresh launch the audit is loaded a second time, from the
        // code just stored in saveData.
        restoreData()
        init()
        eventCall()
        checkStartedFile()
    }


    /**
     * Rebuilds sAuditCode, auditData and sLogo from the view model instead of the intent, so a
     * recreated activity works on the same audit. A load failure is printed and leaves the
     * previous values in place.
     */
    private fun restoreData() {
        try {
            sAuditCode = saveData.auditCode
            auditData = Common.getAuditData(context, sAuditCode)
            try {
                sLogo = auditData.brand!!.logo!!
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * After the default handling, activity results are passed on to airLocation when it is set.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        airLocation?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Permission results are handed only to airLocation, and only when it exists.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (airLocation != null) {
            airLocation?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


    /**
     * Resumes an audit started earlier. Non-empty audit-started.txt contents are parsed as
     * AuditStartInfo, the button shows the resume string, and the three checklist flags are
     * restored from the file. startTheAudit then runs at once with no delay.
     */
    private fun checkStartedFile() {
        val sStartedFile = Common.readAuditFile(context, sAuditCode, "audit-started.txt")
        if (sStartedFile != "") {
            val auditStartInfo: AuditStartInfo = Gson().fromJson(
                sStartedFile, AuditStartInfo::class.java
            )
            btnStart!!.text = getString(R.string.resume)
            sBattery = auditStartInfo.battery!!
            // Restoring a ticked battery item also sets bCheck, so the low-battery dialog is not
            // shown for it again.
            if (sBattery.equals("P", true)) {
                bCheck = true
            }
            sFactory = auditStartInfo.factory!!
            sEtape = auditStartInfo.etape!!

            // Because audit-started.txt exists, startTheAudit skips the server request and goes
            // straight to startActivity. With a 0 ms delay, navigation is posted for the next pass
            // of the main looper.
            startTheAudit(0, Common.getDateTime())
        }
    }

    /**
     * Each tap calls startTheAudit with a 2500 ms navigation delay and the time of the tap. The
     * checklist flags are not checked before starting.
     */
    private fun eventCall() {
        btnStart!!.setOnClickListener {
            startTheAudit(2500, Common.getDateTime())
        }
    }

    /**
     * Contacts the server only when the device reports a network and audit-started.txt is absent,
     * that is, on a first online start. Offline, or when the audit was already started, it calls
     * startActivity directly, so an offline first start goes ahead locally. sDateTime is passed
     * both to the request parameters and to startActivity.
     */
    private fun startTheAudit(milli: Long, sDateTime: String) {
        val dirAudit =
            Common.getAuditDir(applicationContext, sAuditCode, true)
        // checkStartedFile reads this file and auditStarted writes it; its existence marks the
        // audit as started on this device.
        val file = File(dirAudit, "audit-started.txt")
        if (Common.isNetworkAvailable(context) && !file.exists()) {
            try {
                progressBox.show(context)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // A new client is built for each start, with a 100 s connect timeout and a 300 s read
            // timeout. The progress box stays up for the whole wait.
            val client = OkHttpClient().newBuilder()
                .connectTimeout(100L, TimeUnit.SECONDS)
                .readTimeout(300L, TimeUnit.SECONDS)
                .build()
            val request: Request =
                API.POST(
                    applicationContext,
                    "quonda/start-audit.php",
                    APIParams.startAuditParams(sAuditCode, sDateTime)
                )!!
            // enqueue runs both callbacks on an OkHttp worker thread, so every UI change and the
            // navigation are posted with runOnUiThread.
            client.newCall(request).enqueue(object : Callback {
                // On a network failure only the progress box is closed. The user stays on this
                // screen and can tap start again.
                override fun onFailure(call: Call, e: IOException) {
                    this@StartAuditActivity.runOnUiThread {
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    Log.e("sResponse1", " : $e")
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read on the worker thread before switching threads; parsing then
                    // happens on the UI thread.
                    val sResponse = response.body!!.string()
                    Log.e("response", sResponse)
                    this@StartAuditActivity.runOnUiThread {
                        try {
                            val keyValue = Gson().fromJson(
                                sResponse, KeyValue::class.java
                            )
                            // Success is decided by the status field inside the JSON body, not by
                            // the HTTP response code. Any other status shows the server's message
                            // instead.
                            if (keyValue.status == HttpURLConnection.HTTP_OK) {
                                try {
                                    // Common.LOGOUT takes the server's logout value. A failure
                                    // here is printed and does not stop the start.
                                    Common.LOGOUT = keyValue.logout
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                                // Writes the login API URL as the content of
                                // audit-started-server.txt. Navigation goes ahead only if
                                // Common.writeAuditFile reports success.
                                if (Common.writeAuditFile(
                                        context,
                                        Common.getLoginData(context).data!!.loginData!!.apiUrl!!,
                                        sAuditCode,
                                        "audit-started-server.txt",
                                        true, false, true
                                    )
                                ) {
                                    // Calls this class's private startActivity(Long, String), not
                                    // Android's startActivity(Intent); overload resolution picks
                                    // it by the argument types.
                                    this@StartAuditActivity.startActivity(milli, sDateTime)
                                }
                            } else {
                                // The server rejected the start: its message is shown as a toast
                                // and the progress box is closed. No audit files are written on
                                // this path.
                                Common.showToast(context, keyValue.message)
                                try {
                                    progressBox.dialog.dismiss()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (ex: Exception) {
                            // Reached when the body is not valid JSON or a !! in the success path
                            // fails. The progress box is closed and the user remains on this
                            // screen.
                            Log.e("Exception --C", ex.toString())
                            ex.printStackTrace()
                            try {
                                progressBox.dialog.dismiss()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            })
        } else {
            this@StartAuditActivity.startActivity(milli, sDateTime)
        }
    }

    /**
     * The order is fixed: lots are generated first, then the start info is written, then
     * server.txt. Navigation to ChooseAuditActivity is scheduled only if the server.txt write
     * succeeds. milli is 2500 after a tap and 0 when resuming.
     */
    private fun startActivity(milli: Long, sDateTime: String) {
        if (auditData.autoCreateLot.equals("Y", true)) {
            isAutoCreateLot = true
        }
        // autoCreateLot runs synchronously, so product-quantity.txt exists before navigation is
        // scheduled. The updateLots passes it schedules run later on the main looper.
        autoCreateLot()
        // Writes audit-started.txt. That makes later startTheAudit calls skip the server request
        // and makes the next visit to this screen resume at once.
        auditStarted(sDateTime)
        // server.txt gets the login API URL as content, like audit-started-server.txt. Its write
        // result gates the navigation.
        if (Common.writeAuditFile(
                context, Common.getLoginData(context).data!!.loginData!!.apiUrl!!, sAuditCode,
                "server.txt", true, false, true
            )
        ) {
            // Handler() binds to the calling thread's looper. Both callers run on the main thread,
            // so the runnable runs there after milli ms, and the progress box is closed after
            // finish() has been requested.
            Handler().postDelayed({
                val intent = Intent(context, ChooseAuditActivity::class.java)
                intent.putExtra("AuditCode", sAuditCode)
                startActivity(intent)
                this@StartAuditActivity.finish()
                try {
                    progressBox.dialog.hide()
                    progressBox.dialog.dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }, milli)
        }
    }

    /**
     * Picks the lot builder from auditData flags, compared ignoring case, with null counting as no
     * match. autoLotSizeWise "Y" with hundredPercent "Y" builds one lot per style, color and size,
     * sampled in full. autoLotSizeWise "Y" with hundredPercent "N" builds the same split with
     * AQL-balanced samples. Any other combination, including a null hundredPercent, builds one lot
     * per style. Nothing is built unless autoCreateLot is "Y".
     */
    private fun autoCreateLot() {
        if (auditData.autoCreateLot.equals("Y", true)) {
            isAutoCreateLot = true
        }
        if (isAutoCreateLot) {
            if (auditData.autoLotSizeWise.equals("Y", true) && auditData.hundredPercent.equals("Y", true)) {
                this.autoCreateLotSizeWiseHundredPercent()
            } else if (auditData.autoLotSizeWise.equals("Y", true) && auditData.hundredPercent.equals("N", true)) {
                this.autoCreateLotSizeWise()
            } else {
                this.autoCreateLotRegular()
            }
        }

    }

    /**
     * Builds one lot for each style, color and size combination found in the line items. Each
     * lot's lot size and sample size both equal the summed quantity of its matching line items,
     * and lots with a zero total are kept. The result is written to product-quantity.txt only when
     * that file is absent, so an existing lot file is left as it is. No updateLots pass is
     * scheduled.
     */
    private fun autoCreateLotSizeWiseHundredPercent() {
        if (isAutoCreateLot) {
            if (!Common.isAuditFileExist(context, sAuditCode, "product-quantity.txt")) {
                try {
                    // Any !! failure in this try block (missing login data, line items, names or
                    // quantities) aborts the whole build before the write, so either all lots are
                    // saved or none are.
                    val data = Common.getLoginData(context).data!!

                    val auditLotInfo = AuditLotInfo()
                    auditLotInfo.user = data.loginData!!.user!!.id
                    auditLotInfo.auditCode = sAuditCode
                    auditLotInfo.dateTime = Common.getDateTime()
                    auditLotInfo.lots = arrayListOf()

                    // Collects a style id and number pair from every line item. Common.noRepeat
                    // filters them, and each entry it returns drives one outer pass.
                    val alStyle = ArrayList<KeyValue>()

                    for (lineItem in auditData.lineItems!!) {
                        alStyle.add(
                            KeyValue.getInstance(
                                lineItem.styleId.toString(),
                                lineItem.styleNo!!
                            )
                        )
                    }
                    val alStyleNoRepeat = Common.noRepeat(alStyle)
                    // Counts lots across all styles; it is added to the current time to form each
                    // lot's index. With the clock at 1000, the first three lots get "1001", "1002"
                    // and "1003", and each later index stays larger as long as the clock does not
                    // go back.
                    var index = 0
                    for (i in alStyleNoRepeat.indices) {
                        // Colors seen on this style's line items, filtered the same way; each
                        // entry becomes one middle pass.
                        val alColor = ArrayList<KeyValue>()
                        // Sizes are collected separately for each color of the style
                        var alSizes = ArrayList<KeyValue>()
                        for (lineItem in auditData.lineItems!!) {
                            if (lineItem.styleId.toString()
                                    .equals(alStyleNoRepeat[i].key, true)
                            ) {
                                alColor.add(
                                    KeyValue.getInstance(
                                        lineItem.colorId.toString(),
                                        lineItem.colorName!!
                                    )
                                )
                            }
                        }
                        val alColorNoRepeat = Common.noRepeat(alColor)
                        for (j in alColorNoRepeat.indices) {
                            // Reset for each color, so a lot is made only for sizes that actually
                            // occur with this style and color.
                            alSizes = ArrayList()
                            for (lineItem in auditData.lineItems!!) {
                                if (lineItem.styleId.toString()
                                        .equals(
                                            alStyleNoRepeat[i].key,
                                            true
                                        ) && alColorNoRepeat[j].key.equals(
                                        lineItem.colorId.toString(),
                                        true
                                    )
                                ) {
                                    alSizes.add(
                                        KeyValue.getInstance(
                                            lineItem.sizeId.toString(),
                                            lineItem.sizeName!!
                                        )
                                    )
                                }
                            }
                            alSizes = Common.noRepeat(alSizes)
                            val alSizeNoRepeat = alSizes
                            // In this builder, each style, color and size triple yields exactly
                            // one lot, including triples with a zero total.
                            for (k in alSizeNoRepeat.indices) {
                                index++
                                val alPO = ArrayList<String>()
                                val alPOs = ArrayList<KeyValue>()
                                var sPO = ""
                                var sPOKey = ""
                                val line: MutableList<KeyValue> = ArrayList()
                                val alLine = ArrayList<KeyValue>()
                                val alLineItemId = ArrayList<KeyValue>()
                                var sLineItems = ""
                                var sLine = ""
                                var sReference = ""
                                var sLineKey = ""


                                // POs of the line items that match the triple. Their ids feed
                                // poIds and restrict the quantity and line-item filters below.
                                for (lineItem in auditData.lineItems!!) {
                                    if (lineItem.styleId.toString()
                                            .equals(
                                                alStyleNoRepeat[i].key,
                                                true
                                            ) && alColorNoRepeat[j].key
                                            .equals(
                                                lineItem.colorId.toString(),
                                                true
                                            ) && alSizeNoRepeat[k].key.equals(
                                            lineItem.sizeId.toString(),
                                            true
                                        )
                                    ) {
                                        alPOs.add(
                                            KeyValue.getInstance(
                                                lineItem.poId.toString(),
                                                lineItem.poNo!!
                                            )
                                        )
                                    }
                                }
                                val alPONoRepeat = Common.noRepeat(alPOs)
                                for (kv in alPONoRepeat) {
                                    sPO += kv.value + ", "
                                    sPOKey += kv.key.toString() + ","
                                    alPO.add(kv.key.toString())
                                }
                                // Drops the trailing separator: "12,15," becomes "12,15", and
                                // "PO1, PO2, " becomes "PO1, PO2". With no POs, substring(0, -1)
                                // throws and the catch leaves both strings empty.
                                try {
                                    sPOKey = sPOKey.substring(0, sPOKey.length - 1)
                                    sPO = sPO.substring(0, sPO.length - 2)
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                                // Sums quantity over the matching line items. A null quantity
                                // makes !! throw, which abandons the whole build.
                                var iTotalPOQty = 0
                                for (lineItem in auditData.lineItems!!) {
                                    if (lineItem.styleId.toString()
                                            .equals(
                                                alStyleNoRepeat[i].key,
                                                true
                                            )
                                        && alPO.contains(lineItem.poId.toString())
                                        && alColorNoRepeat[j].key
                                            .equals(
                                                lineItem.colorId.toString(),
                                                true
                                            )
                                        && alSizeNoRepeat[k].key.equals(
                                            lineItem.sizeId.toString(),
                                            true
                                        )
                                    ) {
                                        iTotalPOQty += lineItem.quantity!!
                                    }
                                }
                                val lots = Lots()
                                val millis = System.currentTimeMillis() //Generate lot

                                // With line items enabled, line names and references are gathered
                                // by line item id and filtered. The names are joined with ", " for
                                // display, while the ids are joined with "," for lineItemIds.
                                if (isLineItems) {
                                    for (lineItem in auditData.lineItems!!) {
                                        if (lineItem.styleId.toString()
                                                .equals(
                                                    alStyleNoRepeat[i].key,
                                                    true
                                                )
                                            && alPO.contains(lineItem.poId.toString())
                                            && alColorNoRepeat[j].key
                                                .equals(
                                                    lineItem.colorId.toString(),
                                                    true
                                                )
                                            && alSizeNoRepeat[k].key.equals(
                                                lineItem.sizeId.toString(),
                                                true
                                            )
                                        ) {
                                            alLine.add(
                                                KeyValue.getInstance(
                                                    lineItem.lineItemId.toString(),
                                                    lineItem.line!!
                                                )
                                            )
                                            alLineItemId.add(
                                                KeyValue.getInstance(
                                                    lineItem.lineItemId.toString(),
                                                    lineItem.reference!!
                                                )
                                            )
                                        }
                                    }
                                    val alLineNoRepeat = Common.noRepeat(alLine)
                                    val alLineItemNoRepeat = Common.noRepeat(alLineItemId)
                                    for (lineItem in alLineNoRepeat) {
                                        sLine += lineItem.value + ", "
                                        sLineKey += lineItem.key.toString() + ","
                                    }
                                    for (lineItem in alLineItemNoRepeat) {
                                        sReference += lineItem.value + ", "
                                    }
                                    // Same trailing-separator trim as for POs. An empty list
                                    // leaves the strings as "" through the caught exception.
                                    try {
                                        sReference = sReference.substring(
                                            0,
                                            sReference.length - 2
                                        )
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                    }
                                    try {
                                        sLineKey = sLineKey.substring(0, sLineKey.length - 1)
                                        sLineItems = sLine.substring(0, sLine.length - 2)
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                    }
                                }

                                Log.e("timeeeeeestamp", millis.toString())
                                val millis1 = millis + index
                                Log.e("timeeeeeestamp1", millis1.toString())
                                lots.index = millis1.toString()
                                lots.styleIds = alStyleNoRepeat[i].key
                                lots.styles = alStyleNoRepeat[i].value

                                lots.poIds = sPOKey
                                lots.po = sPO
                                lots.colors = alColorNoRepeat[j].key.toString()
                                lots.colorsName = alColorNoRepeat[j].value
                                lots.sizeIds = alSizeNoRepeat[k].key.toString()
                                lots.sizes = alSizeNoRepeat[k].value.toString()
                                // Looks up this size's position in auditData.sizes by id text,
                                // ignoring case, and gives -1 when the size is not listed. sizes
                                // must be non-null, and so must the position of the entry found.
                                lots.sizePos = auditData.sizes!!.find { it.id.toString().equals(alSizeNoRepeat[k].key.toString(), true) }?.let { it.position!! } ?: -1
                                if (isLineItems) {
                                    lots.line = sLineItems

                                    // Builds the JSON stored in lots.lineItems, one object with
                                    // Index, Id and Quantity per line item. Index joins the style,
                                    // color, PO and line item ids without separators: ids 12, 3,
                                    // 45 and 7 give "123457". alData skips a repeated Index.
                                    val alData = java.util.ArrayList<String>()
                                    val jsonArray = JSONArray()
                                    for (lineItem in auditData.lineItems!!) {
                                        if (lineItem.styleId.toString()
                                                .equals(
                                                    alStyleNoRepeat[i].key,
                                                    true
                                                ) && alPO.contains(lineItem.poId.toString()) && alColorNoRepeat[j].key
                                                .equals(
                                                    lineItem.colorId.toString(),
                                                    true
                                                ) && alSizeNoRepeat[k].key.equals(
                                                lineItem.sizeId.toString(),
                                                true
                                            )
                                        ) {

                                            val sIndex =
                                                lineItem.styleId.toString() + lineItem.colorId.toString() + lineItem.poId.toString() + lineItem.lineItemId.toString()

                                            if (!alData.contains(sIndex)) {
                                                val jsonObject = JSONObject()
                                                jsonObject.put(
                                                    "Index",
                                                    sIndex
                                                )
                                                jsonObject.put(
                                                    "Id",
                                                    lineItem.lineItemId.toString()
                                                )
                                                jsonObject.put(
                                                    "Quantity",
                                                    lineItem.quantity.toString()
                                                )
                                                jsonArray.put(jsonObject)
                                                alData.add(sIndex)
                                            }
                                        }
                                    }

                                    lots.lineItems = jsonArray.toString()
                                    lots.lineItemIds = sLineKey
                                    lots.reference = sReference
                                }

                                // Lot size and sample size are both the summed quantity. Two
                                // matching line items of 40 and 60 give "100" for each.
                                lots.lotSize = iTotalPOQty.toString()
                                lots.sampleSize = iTotalPOQty.toString()
                                auditLotInfo.lots!!.add(lots)

                            }
                        }
                    }
                    // The file-level cumulative sample size copies the audit's configured sample
                    // size, not the sum over these lots.
                    auditLotInfo.cumulativeSampleSize = auditData.sampleSize.toString()
                    // "N" is stored as the sync status of the newly built lot file.
                    auditLotInfo.syncStatus = "N"

                    val jsonData = Gson().toJson(auditLotInfo)

                    Common.writeAuditFile(
                        context, jsonData, sAuditCode,
                        "product-quantity.txt", true, true, false
                    )
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

    }

    /**
     * Splits lots like the hundred-percent builder, with three differences: sizes accumulate
     * across colors, lots whose matching quantity is 0 are dropped, and each lot starts with the
     * audit's sample size. After writing product-quantity.txt, it schedules two updateLots("")
     * passes. These replace those sample sizes with AQL-proportional ones and rewrite the file.
     */
    private fun autoCreateLotSizeWise() {
        if (isAutoCreateLot) {
            if (!Common.isAuditFileExist(context, sAuditCode, "product-quantity.txt")) {
                try {
                    val data = Common.getLoginData(context).data!!

                    val auditLotInfo = AuditLotInfo()
                    auditLotInfo.user = data.loginData!!.user!!.id
                    auditLotInfo.auditCode = sAuditCode
                    auditLotInfo.dateTime = Common.getDateTime()
                    auditLotInfo.lots = arrayListOf()

                    val alStyle = ArrayList<KeyValue>()

                    for (lineItem in auditData.lineItems!!) {
                        alStyle.add(
                            KeyValue.getInstance(
                                lineItem.styleId.toString(),
                                lineItem.styleNo!!
                            )
                        )
                    }
                    val alStyleNoRepeat = Common.noRepeat(alStyle)
                    for (kv in alStyleNoRepeat) {
                        Log.e("stylesssss", kv.key + " : " + kv.value + " : " + alStyleNoRepeat.size)
                    }
                    var index = 0
                    for (i in alStyleNoRepeat.indices) {
                        val alColor = ArrayList<KeyValue>()
                        // Sizes are collected across all colors of the style
                        var alSizes = ArrayList<KeyValue>()
                        for (lineItem in auditData.lineItems!!) {
                            if (lineItem.styleId.toString()
                                    .equals(alStyleNoRepeat[i].key, true)
                            ) {
                                alColor.add(
                                    KeyValue.getInstance(
                                        lineItem.colorId.toString(),
                                        lineItem.colorName!!
                                    )
                                )
                            }
                        }
                        val alColorNoRepeat = Common.noRepeat(alColor)
                        for (j in alColorNoRepeat.indices) {
                            Log.e("stylesssss1", alColorNoRepeat[j].key + " : " + alColorNoRepeat[j].value + " : " + alColorNoRepeat.size)
                            for (lineItem in auditData.lineItems!!) {
                                if (lineItem.styleId.toString()
                                        .equals(
                                            alStyleNoRepeat[i].key,
                                            true
                                        ) && alColorNoRepeat[j].key
                                        .equals(
                                            lineItem.colorId.toString(),
                                            true
                                        )
                                ) {
                                    alSizes.add(
                                        KeyValue.getInstance(
                                            lineItem.sizeId.toString(),
                                            lineItem.sizeName!!
                                        )
                                    )
                                }
                            }
                            // Because alSizes is not reset per color, later colors also loop over
                            // sizes first seen on earlier colors. If Red has S and M but Blue only
                            // M, the Blue pass visits S and M. S matches no line item, so its
                            // total is 0 and the quantity check drops it. index still advances for
                            // dropped lots, so lot indexes can have gaps.
                            alSizes = Common.noRepeat(alSizes)
                            val alSizeNoRepeat = alSizes
                            for (k in alSizeNoRepeat.indices) {
                                Log.e("stylesssss2", alSizeNoRepeat[k].key + " : " + alSizeNoRepeat[k].value + " : " + alSizeNoRepeat.size)
                                index++
                                val alPO = ArrayList<String>()
                                val alPOs = ArrayList<KeyValue>()
                                var sPO = ""
                                var sPOKey = ""
                                val line: MutableList<KeyValue> = ArrayList()
                                val alLine = ArrayList<KeyValue>()
                                val alLineItemId = ArrayList<KeyValue>()
                                var sLineItems = ""
                                var sLine = ""
                                var sReference = ""
                                var sLineKey = ""


                                for (lineItem in auditData.lineItems!!) {
                                    if (lineItem.styleId.toString()
                                            .equals(
                                                alStyleNoRepeat[i].key,
                                                true
                                            ) && alColorNoRepeat[j].key
                                            .equals(
                                                lineItem.colorId.toString(),
                                                true
                                            ) && alSizeNoRepeat[k].key.equals(
                                            lineItem.sizeId.toString(),
                                            true
                                        )
                                    ) {
                                        alPOs.add(
                                            KeyValue.getInstance(
                                                lineItem.poId.toString(),
                                                lineItem.poNo!!
                                            )
                                        )
                                        Log.e("size--1", alStyleNoRepeat[i].value + " : " + alColorNoRepeat[j].value + " : " + alSizeNoRepeat[k].value
                                                + " : " + lineItem.styleId + " : " + lineItem.colorId + " : " + lineItem.sizeId)
                                    }
                                }
                                Log.e("size--2", alStyleNoRepeat[i].value
                                        .toString() + " : " + alColorNoRepeat[j].value
                                    .toString() + " : " + alSizeNoRepeat[k].value
                                        .toString() + " : " + alStyleNoRepeat[i].key + " : " + alColorNoRepeat[j].key + " : " + alSizeNoRepeat[k].key)
                                val alPONoRepeat = Common.noRepeat(alPOs)
                                for (kv in alPONoRepeat) {
                                    sPO += kv.value + ", "
                                    sPOKey += kv.key.toString() + ","
                                    alPO.add(kv.key.toString())
                                }
                                try {
                                    sPOKey = sPOKey.substring(0, sPOKey.length - 1)
                                    sPO = sPO.substring(0, sPO.length - 2)
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                                var iTotalPOQty = 0
                                for (lineItem in auditData.lineItems!!) {
                                    if (lineItem.styleId.toString()
                                            .equals(
                                                alStyleNoRepeat[i].key,
                                                true
                                            )
                                        && alPO.contains(lineItem.poId.toString())
                                        && alColorNoRepeat[j].key
                                            .equals(
                                                lineItem.colorId.toString(),
                                                true
                                            )
                                        && alSizeNoRepeat[k].key.equals(
                                            lineItem.sizeId.toString(),
                                            true
                                        )
                                    ) {
                                        iTotalPOQty += lineItem.quantity!!
                                    }
                                }
                                val lots = Lots()
                                val millis = System.currentTimeMillis() //Generate lot

                                if (isLineItems) {
                                    for (lineItem in auditData.lineItems!!) {
                                        if (lineItem.styleId.toString()
                                                .equals(
                                                    alStyleNoRepeat[i].key,
                                                    true
                                                )
                                            && alPO.contains(lineItem.poId.toString())
                                            && alColorNoRepeat[j].key
                                                .equals(
                                                    lineItem.colorId.toString(),
                                                    true
                                                )
                                            && alSizeNoRepeat[k].key.equals(
                                                lineItem.sizeId.toString(),
                                                true
                                            )
                                        ) {
                                            alLine.add(
                                                KeyValue.getInstance(
                                                    lineItem.lineItemId.toString(),
                                                    lineItem.line!!
                                                )
                                            )
                                            alLineItemId.add(
                                                KeyValue.getInstance(
                                                    lineItem.lineItemId.toString(),
                                                    lineItem.reference!!
                                                )
                                            )
                                        }
                                    }
                                    val alLineNoRepeat = Common.noRepeat(alLine)
                                    val alLineItemNoRepeat = Common.noRepeat(alLineItemId)
                                    for (lineItem in alLineNoRepeat) {
                                        sLine += lineItem.value + ", "
                                        sLineKey += lineItem.key.toString() + ","
                                    }
                                    for (lineItem in alLineItemNoRepeat) {
                                        sReference += lineItem.value + ", "
                                    }
                                    try {
                                        sReference = sReference.substring(
                                            0,
                                            sReference.length - 2
                                        )
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                    }
                                    try {
                                        sLineKey = sLineKey.substring(0, sLineKey.length - 1)
                                        sLineItems = sLine.substring(0, sLine.length - 2)
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                    }
                                }

                                val millis1 = millis + index
                                lots.index = millis1.toString()
                                lots.styleIds = alStyleNoRepeat[i].key
                                lots.styles = alStyleNoRepeat[i].value

                                lots.poIds = sPOKey
                                lots.po = sPO
                                lots.colors = alColorNoRepeat[j].key.toString()
                                lots.colorsName = alColorNoRepeat[j].value
                                lots.sizeIds = alSizeNoRepeat[k].key.toString()
                                lots.sizes = alSizeNoRepeat[k].value.toString()
                                lots.sizePos = auditData.sizes!!.find { it.id.toString().equals(alSizeNoRepeat[k].key.toString(), true) }?.let { it.position!! } ?: -1
                                if (isLineItems) {
                                    lots.line = sLineItems

                                    val alData = java.util.ArrayList<String>()
                                    val jsonArray = JSONArray()
                                    for (lineItem in auditData.lineItems!!) {
                                        if (lineItem.styleId.toString()
                                                .equals(
                                                    alStyleNoRepeat[i].key,
                                                    true
                                                ) && alPO.contains(lineItem.poId.toString()) && alColorNoRepeat[j].key
                                                .equals(
                                                    lineItem.colorId.toString(),
                                                    true
                                                ) && alSizeNoRepeat[k].key.equals(
                                                lineItem.sizeId.toString(),
                                                true
                                            )
                                        ) {

                                            val sIndex =
                                                lineItem.styleId.toString() + lineItem.colorId.toString() + lineItem.poId.toString() + lineItem.lineItemId.toString()

                                            if (!alData.contains(sIndex)) {
                                                val jsonObject = JSONObject()
                                                jsonObject.put(
                                                    "Index",
                                                    sIndex
                                                )
                                                jsonObject.put(
                                                    "Id",
                                                    lineItem.lineItemId.toString()
                                                )
                                                jsonObject.put(
                                                    "Quantity",
                                                    lineItem.quantity.toString()
                                                )
                                                jsonArray.put(jsonObject)
                                                alData.add(sIndex)
                                            }
                                        }
                                    }

                                    lots.lineItems = jsonArray.toString()
                                    lots.lineItemIds = sLineKey
                                    lots.reference = sReference
                                }

                                //Only lots with an ordered quantity are added
                                if(iTotalPOQty > 0) {
                                    lots.lotSize = iTotalPOQty.toString()
                                    // A starting value only: the scheduled updateLots passes
                                    // overwrite each lot's sample size with its AQL share.
                                    lots.sampleSize = auditData.sampleSize.toString()
                                    auditLotInfo.lots!!.add(lots)
                                }

                            }
                        }
                    }
                    // Replaced by the sum of the balanced sample sizes when saveSampleSize
                    // rewrites the file.
                    auditLotInfo.cumulativeSampleSize = auditData.sampleSize.toString()
                    auditLotInfo.syncStatus = "N"

                    val jsonData = Gson().toJson(auditLotInfo)

                    Common.writeAuditFile(
                        context, jsonData, sAuditCode,
                        "product-quantity.txt", true, true, false

                    )

                    // Two passes run on the main looper, at 500 and 800 ms. Each reads the current
                    // file and recomputes from lot sizes alone, so the second gives the same
                    // sample sizes unless the file changed in between. Passing "" keeps the
                    // computed sample sizes rather than copying lot sizes.
                    Handler().postDelayed({
                        updateLots("")
                    }, 500)
                    Handler().postDelayed({
                        updateLots("")
                    }, 800)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Builds one lot per style, holding all of its POs, colors and sizes as comma-joined lists.
     * The audit's offered quantity is split evenly across styles, with the remainder on the last
     * one. hundredPercent "Y" replaces that split with the summed line-item quantity and sets
     * sample size to lot size, while customSampleSize "Y" zeroes the sizes. updateLots is
     * scheduled only when the audit's sample size text is "0" or empty.
     */
    private fun autoCreateLotRegular() {
        if (isAutoCreateLot) {
            if (!Common.isAuditFileExist(context, sAuditCode, "product-quantity.txt")) {
                try {
                    val data = Common.getLoginData(context).data!!

                    val auditLotInfo = AuditLotInfo()
                    auditLotInfo.user = data.loginData!!.user!!.id
                    auditLotInfo.auditCode = sAuditCode
                    auditLotInfo.dateTime = Common.getDateTime()
                    auditLotInfo.lots = arrayListOf()

                    val alStyle = ArrayList<KeyValue>()

                    for (lineItem in auditData.lineItems!!) {
                        alStyle.add(
                            KeyValue.getInstance(
                                lineItem.styleId.toString(),
                                lineItem.styleNo!!
                            )
                        )
                    }
                    val alStyleNoRepeat = Common.noRepeat(alStyle)
                    // Integer share per style: offeredQty 1000 over 3 styles gives 333. offeredQty
                    // must be non-null. With no styles, the division by zero throws and the catch
                    // skips the build.
                    val alStyleLength = (auditData.offeredQty!! / alStyleNoRepeat.size)
                    // Adds the audit's sample size once per style and becomes the
                    // cumulativeSampleSize written to the file.
                    var sampleSize = 0
                    var index = 0
                    // Holds the last hundred-percent lot size as text and is passed to updateLots.
                    // There, a non-empty value makes every lot sample its whole lot size.
                    var hundredPercentSampleSize = ""

                    for (i in alStyleNoRepeat.indices) {
                        val alPO = ArrayList<KeyValue>()
                        var sPO = ""
                        var sPOKey = ""

                        val line: MutableList<KeyValue> = ArrayList()
                        val alLine = ArrayList<KeyValue>()
                        val alLineItemId = ArrayList<KeyValue>()
                        var sLineItems = ""
                        var sLine = ""
                        var sReference = ""
                        var sLineKey = ""

                        // POs on any line item of this style. Their ids, kept in alPOArray,
                        // restrict the color, size, line-item and quantity filters below.
                        for (lineItem in auditData.lineItems!!) {
                            if (lineItem.styleId.toString()
                                    .equals(alStyleNoRepeat[i].key, true)
                            ) {
                                alPO.add(
                                    KeyValue.getInstance(
                                        lineItem.poId.toString(),
                                        lineItem.poNo!!
                                    )
                                )
                            }
                        }
                        val alPONoRepeat = Common.noRepeat(alPO)
                        val alPOArray = ArrayList<String>()
                        for (kv in alPONoRepeat) {
                            sPO += kv.value + ", "
                            sPOKey += kv.key.toString() + ","
                            alPOArray.add(kv.key.toString())
                        }
                        try {
                            sPOKey = sPOKey.substring(0, sPOKey.length - 1)
                            sPO = sPO.substring(0, sPO.length - 2)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                        //Colors
                        val alColor = ArrayList<KeyValue>()

                        // Colors occurring on this style's line items within those POs. Their ids
                        // in alColorArray narrow the size and line-item filters.
                        for (lineItem in auditData.lineItems!!) {
                            if (lineItem.styleId.toString()
                                    .equals(alStyleNoRepeat[i].key, true)
                                && alPOArray.contains(lineItem.poId.toString())
                            ) {
                                alColor.add(
                                    KeyValue.getInstance(
                                        lineItem.colorId.toString(),
                                        lineItem.colorName!!
                                    )
                                )
                            }
                        }

                        val alColorNoRepeat = Common.noRepeat(alColor)
                        val alColorArray = ArrayList<String>()
                        var sColors = ""
                        var sColorKey = ""

                        for (kv in alColorNoRepeat) {
                            alColorArray.add(kv.key.toString())
                            sColors += kv.value + ", "
                            sColorKey += kv.key.toString() + ","
                        }
                        try {
                            sColorKey = sColorKey.substring(0, sColorKey.length - 1)
                            sColors = sColors.substring(0, sColors.length - 2)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                        //Sizes
                        val alSize = ArrayList<KeyValue>()

                        // Walks auditData.sizes in ascending id order. The break takes only the
                        // first matching line item, so each size is added at most once, and sSize
                        // and sSizes list the sizes in id order.
                        for (alSizes in auditData.sizes!!.sortedBy { it.id }) {
                            for (lineItem in auditData.lineItems!!) {
                                if (lineItem.sizeId.toString()
                                        .equals(
                                            alSizes.id.toString(),
                                            true
                                        ) && lineItem.styleId.toString()
                                        .equals(alStyleNoRepeat[i].key, true)
                                    && alPOArray.contains(lineItem.poId.toString())
                                    && alColorArray.contains(lineItem.colorId.toString())
                                ) {
                                    alSize.add(
                                        KeyValue.getInstance(
                                            lineItem.sizeId.toString(),
                                            lineItem.sizeName!!
                                        )
                                    )
                                    break
                                }
                            }
                        }
                        val alSizeNoRepeat = Common.noRepeat(alSize)
                        val alSizeArray = ArrayList<String>()
                        var sSizes = ""
                        var sSize = ""

                        for (kv in alSizeNoRepeat) {
                            alSizeArray.add(kv.key.toString())
                            sSizes += kv.value + ", "
                            sSize += kv.key.toString() + ","
                        }

                        try {
                            sSize = sSize.substring(0, sSize.length - 1)
                            sSizes = sSizes.substring(0, sSizes.length - 2)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                        // Line names and references cover every line item of the style within its
                        // POs and colors, whatever the size.
                        if (isLineItems) {
                            for (lineItem in auditData.lineItems!!) {
                                if (lineItem.styleId.toString()
                                        .equals(alStyleNoRepeat[i].key, true)
                                    && alPOArray.contains(lineItem.poId.toString())
                                    && alColorArray.contains(lineItem.colorId.toString())
                                ) {
                                    alLine.add(
                                        KeyValue.getInstance(
                                            lineItem.lineItemId.toString(),
                                            lineItem.line!!
                                        )
                                    )
                                    alLineItemId.add(
                                        KeyValue.getInstance(
                                            lineItem.lineItemId.toString(),
                                            lineItem.reference!!
                                        )
                                    )
                                }
                            }
                            val alLineNoRepeat = Common.noRepeat(alLine)
                            val alLineItemNoRepeat = Common.noRepeat(alLineItemId)
                            for (lineItem in alLineNoRepeat) {
                                sLine += lineItem.value + ", "
                                sLineKey += lineItem.key.toString() + ","
                            }
                            for (lineItem in alLineItemNoRepeat) {
                                sReference += lineItem.value + ", "
                            }
                            try {
                                sReference = sReference.substring(0, sReference.length - 2)
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                            try {
                                sLineKey = sLineKey.substring(0, sLineKey.length - 1)
                                sLineItems = sLine.substring(0, sLine.length - 2)
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }

                        val lots = Lots()


                        val millis = System.currentTimeMillis() //Generate lot
                        val millis1 = millis + index
                        Log.e("timeStampppppp", millis1.toString())
                        // index is raised only after the lot is added, so the first lot's index is
                        // the current time plus 0.
                        lots.index = millis1.toString()
                        lots.styleIds = alStyleNoRepeat[i].key
                        lots.styles = alStyleNoRepeat[i].value

                        lots.poIds = sPOKey
                        lots.po = sPO
                        lots.colors = sColorKey
                        lots.colorsName = sColors
                        lots.sizeIds = sSize
                        lots.sizes = sSizes
                        // The lookup compares size ids with the whole comma-joined sSize, so it
                        // finds a position only when the style has a single size. "5" matches id
                        // 5, while "5,6" gives -1.
                        lots.sizePos = auditData.sizes!!.find { it.id.toString().equals(sSize.toString(), true) }?.let { it.position!! } ?: -1
                        if (isLineItems) {
                            lots.line = sLineItems
                            // Holds the joined line names only until the JSON array built below
                            // replaces it.
                            lots.lineItems = sLineItems
                            lots.lineItemIds = sLineKey
                            lots.reference = sReference

                            val alData = java.util.ArrayList<String>()
                            val jsonArray = JSONArray()
                            // Here every matching line item adds an object, and its Index is
                            // appended to alData without a check for repeats.
                            for (lineItem in auditData.lineItems!!) {
                                if (lineItem.styleId.toString()
                                        .equals(alStyleNoRepeat[i].key, true)
                                    && alPOArray.contains(lineItem.poId.toString())
                                    && alColorArray.contains(lineItem.colorId.toString())
                                    && alSizeArray.contains(lineItem.sizeId.toString())
                                ) {
                                    val sIndex =
                                        lineItem.styleId.toString() + lineItem.colorId.toString() + lineItem.poId.toString() + lineItem.lineItemId.toString()

                                    val jsonObject = JSONObject()
                                    jsonObject.put(
                                        "Index",
                                        sIndex
                                    )
                                    jsonObject.put(
                                        "Id",
                                        lineItem.lineItemId.toString()
                                    )
                                    jsonObject.put(
                                        "Quantity",
                                        lineItem.quantity.toString()
                                    )
                                    jsonArray.put(jsonObject)
                                    alData.add(sIndex)
                                }
                            }
                            Log.e("lineeeeeeee", jsonArray.toString())
                            lots.lineItems = jsonArray.toString()
                        }

                        // The even share by default; the last style and the hundred-percent case
                        // change it below.
                        lots.lotSize = alStyleLength.toString()

                        // The last style absorbs the remainder. For 1000 over 3 styles,
                        // iDifference = 1000 − 333×3 = 1, so the last lot gets 334 and the total
                        // stays 1000.
                        if (i == (alStyleNoRepeat.size - 1)) {
                            val iDifference = auditData.offeredQty!! - (alStyleLength * (i + 1))
                            val iLastStyleLength = alStyleLength + iDifference
                            lots.lotSize = iLastStyleLength.toString()
                        }

                        // With hundredPercent "Y", the offered-quantity split is discarded and the
                        // lot size becomes the summed quantity of the style's matching line items.
                        if (auditData.hundredPercent.equals("Y", true)) {
                            var iTotalPOQty = 0
                            for (lineItem in auditData.lineItems!!) {
                                if (lineItem.styleId.toString()
                                        .equals(alStyleNoRepeat[i].key, true)
                                    && alPOArray.contains(lineItem.poId.toString())
                                    && alColorArray.contains(lineItem.colorId.toString())
                                    && alSizeArray.contains(lineItem.sizeId.toString())
                                ) {
                                    iTotalPOQty += lineItem.quantity!!
                                }
                            }
                            lots.lotSize = iTotalPOQty.toString()
                        }
                        lots.sampleSize = auditData.sampleSize.toString()
                        // qty takes the lot size as it is at this point. The custom-sample-size
                        // reset below changes lotSize to "0" but leaves qty.
                        lots.qty = lots.lotSize

                        if (auditData.hundredPercent.equals("Y", true)) {
                            lots.sampleSize = lots.lotSize
                            hundredPercentSampleSize = lots.lotSize.toString()

                        }

                        // The lot is added before the custom reset below. The same object is
                        // changed afterwards and serialized only after the loop, so the saved lot
                        // carries the zeroed values.
                        auditLotInfo.lots!!.add(lots)
                        index++
                        sampleSize += auditData.sampleSize!!

                        // customSampleSize "Y" zeroes this lot's sizes, the pending
                        // hundred-percent value and the running sampleSize. Because sampleSize is
                        // reset on every pass, cumulativeSampleSize ends as "0".
                        if (auditData.customSampleSize.equals("Y", true)) {
                            lots.lotSize = "0"
                            lots.sampleSize = "0"
                            hundredPercentSampleSize = "0"
                            sampleSize = 0
                        }
                    }
                    auditLotInfo.cumulativeSampleSize = sampleSize.toString()
                    auditLotInfo.syncStatus = "N"

                    val jsonData = Gson().toJson(auditLotInfo)

                    Common.writeAuditFile(
                        context, jsonData, sAuditCode,
                        "product-quantity.txt", true, true, false
                    )

                    // Two AQL passes run, at 200 and 1000 ms, only when the audit's sample size
                    // text is "0" or empty. hundredPercentSampleSize is "" unless hundredPercent
                    // or customSampleSize set it. A non-empty value makes updateLots copy lot
                    // sizes into sample sizes.
                    if (auditData.sampleSize.toString().equals("0", true) ||
                        auditData.sampleSize.toString().equals("")) { //lots with no sample size
                        Handler().postDelayed({
                            updateLots(hundredPercentSampleSize)
                        }, 200)
                        Handler().postDelayed({
                            updateLots(hundredPercentSampleSize)
                        }, 1000)
                    }

                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Reads product-quantity.txt through Common.getLotData and totals the lot sizes. The AQL chart
     * row whose quantity range contains that total gives the target sample size. Each lot gets its
     * proportional share, rounded and raised to at least 2; cumulativeLotSize then nudges the
     * shares toward the target, and saveSampleSize rewrites the file. Example: lots of 300 and 500
     * total 800; a chart sample of 80 gives 30 and 50, which sum to 80, so nothing is adjusted.
     */
    fun updateLots(sHundredPercentSampleSize: String) {
        val sSampleSize = sHundredPercentSampleSize
        var alLotData = ArrayList<Information>()
        var alLotDataUpdated = ArrayList<Information>()
        val info: AddLotDetailsActivity.AuditLotInfo = try {
            // If the lot file cannot be read, the method returns without changing anything.
            Common.getLotData(context, sAuditCode)
        } catch (ex: Exception) {
            Log.e("Exception --1", ex.toString())
            ex.printStackTrace()
            return
        }
        var iTotalLotSize = 0
        var listSize = 0
        var iTotalTempCumulativeSampleSize = 0
        try {
            // Lot sizes must be integer text. A failure stops the sum at the lots added so far and
            // is only logged.
            for (lots in info.lots!!) {
                iTotalLotSize += lots.lotSize!!.toInt()
            }
        } catch (ex: Exception) {
            Log.e("Exception --2", ex.toString())
            ex.printStackTrace()
        }
        try {
            // Takes the first chart row with from ≤ total ≤ to, and 0 when none matches. A null
            // chart or null bounds throw, and the method returns without saving.
            listSize = auditData.aql?.chart!!
                .find { iTotalLotSize >= it.quantity?.from!! && iTotalLotSize <= it.quantity?.to!! }
                ?.let { it.sampleSize!! } ?: 0
            Log.e("Exception --2", iTotalLotSize.toString() + " : " + listSize + " : " + info.lots!!.size)
        } catch (ex: Exception) {
            Log.e("Exception --1", ex.toString())
            ex.printStackTrace()
            return
        }
        try {
            // Logs the truncated share of each lot; nothing from this loop is stored.
            for (lots in info.lots!!) {
                val iSampleSize = listSize * lots.lotSize!!.toFloat() / iTotalLotSize
                val iSSizeTemp = iSampleSize.toInt()
                val iSSize = if (iSSizeTemp < 2) 2 else iSSizeTemp
                Log.e("sampleSize1 --3", " : $listSize : $iSampleSize : $iSSize : $iTotalLotSize : $iTotalTempCumulativeSampleSize")
            }
            for (lots in info.lots!!) {
                val information = Information()
                val sCumFl = try {
                    // The share is computed as a double through Common.parseDecimal. A parse
                    // failure gives 0.0, which becomes 2 after the floor below.
                    listSize * Common.parseDecimal(lots.lotSize!!) / iTotalLotSize
                } catch (ex: NumberFormatException) {
                    Log.e("NumberFormat", ex.toString())
                    0.0
                } catch (ex: ParseException) {
                    Log.e("NumberFormatParse", ex.toString())
                    0.0
                }
                // Math.round rounds halves up: 25.0 stays 25 and 30.5 becomes 31. Shares below 2
                // are raised to 2, so with many small lots the sum can exceed the target.
                var sCum = Math.round(sCumFl).toInt()
                sCum = if (sCum < 2)  2 else sCum
                // With editSampleSize "Y", a lot whose size is exactly "1" samples 1 instead of
                // the floor of 2.
                if(auditData.editSampleSize.equals("Y", true) && (lots.lotSize.equals("1", true))){
                    sCum = 1
                }
                // Running sum of the computed shares, taken before any override; cumulativeLotSize
                // starts balancing from it.
                iTotalTempCumulativeSampleSize += sCum

                // A non-empty sHundredPercentSampleSize overrides the computed size with each
                // lot's own lot size.
                information.sampleSize = if (!sSampleSize.equals("", true))
                    lots.lotSize!!  else
                    sCum.toString()

                Log.e("indqtyyyyy1", lots.lotSize.toString() + " : ")
                information.lotSize = lots.lotSize
                information.colors = lots.colorsName
                information.colorId = lots.colors
                information.sizes = lots.sizes
                information.style = lots.styles
                information.index = lots.index
                information.sizeId = lots.sizeIds
                information.styleId = lots.styleIds
                information.poId = lots.poIds
                // sizePos must be non-null in the file. A null throws, and the catch skips both
                // balancing and saving.
                information.iSizePosition = lots.sizePos!!
                information.po = lots.po
                if (isLineItems) {
                    information.lineItemId = lots.lineItemIds
                    information.lineItems = lots.lineItems
                    information.reference = lots.reference
                }
                alLotData.add(information)
            }
            // Fills alLotDataUpdated in the same order as alLotData, using the chart sample size
            // listSize as the target.
            cumulativeLotSize(alLotData, alLotDataUpdated, iTotalTempCumulativeSampleSize, listSize, sSampleSize)
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e("Exception --3", ex.toString())
        }
        try {

            // Three stable sorts in a row, so the final order is by size position, then PO, then
            // lot size. Two lots at position 1 with POs "A" and "B" keep A first, and equal POs
            // keep the smaller lot first. Both branches of the autoLotSizeWise check apply the
            // same sort.
            if (alLotDataUpdated.size > 1) {
                alLotDataUpdated.sortBy { it.lotSize!!.toInt() }
            }
            if (alLotDataUpdated.size > 1) {
                alLotDataUpdated.sortBy { it.po }
            }
            if (auditData.autoLotSizeWise.equals("Y", true)) {
                if (alLotDataUpdated.size > 1) {
                    alLotDataUpdated.sortBy { it.iSizePosition }
                }
            } else {
                if (alLotDataUpdated.size > 1) {
                    alLotDataUpdated.sortBy { it.iSizePosition }
                }
            }
            Log.e("Exception --2", iTotalLotSize.toString() + " : " + listSize + " : " + info.lots!!.size + " lot: " + alLotDataUpdated.size + " ; " + alLotData.size)
            // Nothing is saved when balancing produced no lots, for instance after an exception
            // above, so the file keeps its previous content.
            if (alLotDataUpdated.size > 0) {
                saveSampleSize(alLotDataUpdated)
            }
        } catch (ex: Exception) {
            Log.e("Exception --1", ex.toString())
            ex.printStackTrace()
        }

    }

    /**
     * Walks the lots once, in order, adjusting only the current lot toward iCumulativeSampleSize
     * and tracking the running total in iCumSampleSize. Over target, a lot above 2 loses 1; under
     * target, a lot above 2 takes the whole shortfall. Lots at 2 or below are never changed. Over
     * example: target 80, sum 82, shares 30 and 52 become 29 (sum 81) and then 51 (sum 80). Under
     * example: target 80, sum 78, shares 30 and 48 give a first lot of 32 (sum 80), and the second
     * is unchanged.
     */
    private fun cumulativeLotSize(
        alLotData: ArrayList<Information>,
        alLotDataUpdated: ArrayList<Information>,
        iTotalTempCumulativeSampleSize: Int,
        iCumulativeSampleSize: Int,
        sSampleSize: String
    ) {
        var iCumSampleSize = iTotalTempCumulativeSampleSize

        for (i in alLotData.indices) {
            val information: Information = Information()
            val sColors = alLotData[i].colors!!
            val sColorId = alLotData[i].colorId!!
            val sStyle = alLotData[i].style!!
            val sSizes = alLotData[i].sizes!!
            val sLotSize = alLotData[i].lotSize!!
            val sIndex = alLotData[i].index!!
            val sSizeId = alLotData[i].sizeId!!
            val sStyleId = alLotData[i].styleId!!
            val sPOId = alLotData[i].poId!!
            // sSizeAbbr holds the lot's po text and is written back to po unchanged.
            val sSizeAbbr = alLotData[i].po!!
            // The sample size must be integer text. Otherwise toInt throws, and the catch in
            // updateLots ends balancing without a save.
            var iLotSampleSize = alLotData[i].sampleSize.toInt()
            Log.e(
                "Exception --3", iCumSampleSize.toString() + " : " + iCumulativeSampleSize
            )
            if (iCumSampleSize > iCumulativeSampleSize) {   //When the summed sample size is higher than the cumulative sample size, the lot sample size is decremented by 1
                // Each lot gives up at most one unit per call, so a large excess can remain. An
                // excess of 3 spread over two adjustable lots ends 1 above target.
                val iSampleSizeHigh = iCumSampleSize - iCumulativeSampleSize
                if (iSampleSizeHigh > 0 && iLotSampleSize > 2) {
                    val iLotSz = iLotSampleSize - 1
                    if (iLotSz >= 2) {
                        iLotSampleSize = iLotSz
                        iCumSampleSize -= 1
                    } else {
                        iCumSampleSize = iCumSampleSize - iLotSampleSize + 2
                        iLotSampleSize = 2
                    }
                }

            } else if (iCumSampleSize < iCumulativeSampleSize) {
                val iSampleSizeLow = iCumSampleSize - iCumulativeSampleSize
                if (iSampleSizeLow < 0 && iLotSampleSize > 2) {
                    var iSSizeNew = iLotSampleSize + abs(iSampleSizeLow)
                    //Sample size of the AQL chart range the lot size falls in
                    val to = auditData.aql?.chart!!
                        .find { sLotSize.toInt() >= it.quantity?.from!! && sLotSize.toInt() <= it.quantity?.to!! }
                        ?.let { it.sampleSize!! } ?: 0
                    // The new size is compared with the chart sample size for this lot's own lot
                    // size. Whichever branch runs, the lot grows by the shortfall, because
                    // iSSizeNew − iLotSampleSize equals it.
                    if (iSSizeNew <= to) {
                        iLotSampleSize = iSSizeNew
                        iCumSampleSize += abs(iSampleSizeLow)
                    }
                    else {
                        val i2 = iSSizeNew - iLotSampleSize
                        iLotSampleSize += i2
                        iCumSampleSize += i2
                    }
                }
            }
            // When sSampleSize is non-empty, the balanced value worked out above is not used for
            // the sample size.
            if (!sSampleSize.equals("", true)) information.sampleSize =
                sLotSize //It is used to sample each whole lot
            else information.sampleSize = iLotSampleSize.toString()

            information.lotSize = sLotSize
            information.colors = sColors
            information.colorId = sColorId
            information.sizes = sSizes
            information.style = sStyle
            information.index = sIndex
            information.sizeId = sSizeId
            information.styleId = sStyleId
            information.poId = sPOId
            information.po = sSizeAbbr

            information.iSizePosition = alLotData[i].iSizePosition
            // With line items enabled, these three fields must be non-null, or !! throws and the
            // whole list is dropped.
            if (isLineItems) {
                information.lineItemId = alLotData[i].lineItemId!!
                information.lineItems = alLotData[i].lineItems!!
                information.reference = alLotData[i].reference!!
            }
            alLotDataUpdated.add(information)
        }
    }


    /**
     * Reloads the lot file and replaces lots and lotsSampleSize with the given list, in its order.
     * The other fields of the loaded data are written back as read. lotsSampleSize keeps only the
     * index, sample size and lot size of each lot. cumulativeSampleSize becomes the sum of the
     * sample sizes: 29 and 51 give "80".
     */
    fun saveSampleSize(alData: ArrayList<Information>) {
        try {
            var data = Common.getLotData(context, sAuditCode)
            data.lots = arrayListOf()
            data.lotsSampleSize = arrayListOf()

            var iCumulativeSize = 0

            for (information in alData) {
                val lots = Lots()
                val lots1 = Lots()
                lots.index = information.index
                lots.styleIds = information.styleId
                lots.styles = information.style
                lots.poIds = information.poId
                lots.po = information.po
                lots.colors = information.colorId
                lots.colorsName = information.colors
                lots.sizeIds = information.sizeId
                lots.sizes = information.sizes
                lots.sampleSize = information.sampleSize
                lots.lotSize = information.lotSize
                lots.sizePos = information.iSizePosition
                lots1.index = information.index
                lots1.sampleSize = information.sampleSize
                lots1.lotSize = information.lotSize
                if (isLineItems) {
                    lots.lineItems = information.lineItems
                    lots.lineItemIds = information.lineItemId
                    lots.reference = information.reference
                }
                data.lotsSampleSize?.add(lots1)
                // A non-integer sample size throws here, and the catch logs it before the write,
                // leaving the file unchanged.
                iCumulativeSize += information.sampleSize.toInt()
                data.lots?.add(lots)
            }

            data.cumulativeSampleSize = iCumulativeSize.toString()
            val sJsonData = Gson().toJson(data)

            Common.writeAuditFile(
                context, sJsonData, sAuditCode,
                "product-quantity.txt", true, true, false
            )
        } catch (ex: Exception) {
            Log.e("Exception --4", ex.toString())
        }
    }

    /**
     * Clears the shared Common.auditCode before the default back handling closes the screen.
     */
    override fun onBackPressed() {
        Common.auditCode = ""
        super.onBackPressed()
    }


    /**
     * Serializes the user id, audit code, the three checklist flags and the current time into
     * audit-started.txt, and also into quonda_server.txt when Common.isQuonda is set. It stores
     * sDateTime under the audit code plus "StartDateTime" in the USER_INFO preferences, but only
     * on a first start. That means audit-started.txt is absent, the "Started" entry is not "Y",
     * and no start time is stored yet. Failures are logged and do not stop startActivity.
     */
    private fun auditStarted(sDateTime: String) {
        try {
            val loginData = Common.getLoginData(context)
            val auditStartInfo = AuditStartInfo()
            auditStartInfo.user = loginData.data!!.loginData!!.user!!.id
            auditStartInfo.auditCode = sAuditCode
            auditStartInfo.battery = sBattery
            // dateTime is the time of this write, while the preference below stores sDateTime,
            // captured when start was tapped or the resume began.
            auditStartInfo.dateTime = Common.getDateTime()
            auditStartInfo.etape = sEtape
            auditStartInfo.factory = sFactory

            val jsonData = Gson().toJson(auditStartInfo)
            var mPrefs = getSharedPreferences(Common.USER_INFO, MODE_PRIVATE)
            val startDateTime:String? = mPrefs.getString(sAuditCode+"StartDateTime","")
            val sStartedLocal: String? = mPrefs.getString(
                sAuditCode+"Started",
                ""
            )
            Log.e("startDateTime123", sStartedLocal + " : " + startDateTime +" : "+ sDateTime)
            // This check must run before the write below, which creates audit-started.txt and
            // would make the condition false on every call.
            if (!Common.isAuditFileExist(
                    context,
                    sAuditCode,
                    "audit-started.txt"
                ) && (!sStartedLocal.equals("Y",true)) && startDateTime.equals("",true)) {
                var mEditor = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE).edit()
                mEditor.putString(sAuditCode+"StartDateTime", sDateTime)
                mEditor.apply()
            }


            // Written on every start and every resume, so the file's dateTime and flags reflect
            // the latest call.
            Common.writeAuditFile(
                context, jsonData, sAuditCode, "audit-started.txt",
                true, true, false
            )
            if(Common.isQuonda) {
                Common.writeAuditFile(context,jsonData, sAuditCode,
                    "quonda_server.txt", true, true, false
                )
            }
            Log.e("jsonData", jsonData)
        } catch (ex: Exception) {
            Log.e("jsonData", ex.toString())
            ex.printStackTrace()
        }
    }

    /**
     * Binds the views, sets isLineItems and reads the battery level once. It then sets up the
     * checklist and the logo. The order of the three labels fixes the adapter positions 0, 1 and
     * 2, which map to sBattery, sFactory and sEtape.
     */
    private fun init() {
        rvCheckboxes = findViewById(R.id.rvCheckboxes)
        btnStart = findViewById(R.id.btnStart)

        val loginData = Common.getLoginData(context)
        // Every report with a matching id overwrites isLineItems, so the last match wins. With no
        // match it stays false.
        for (reportData in loginData.data!!.loginData!!.quonda!!.reports!!) {
            if (reportData.id.toString() == auditData.reportId.toString()) {
                isLineItems = reportData.lineItems.equals("Y", true)
            }
        }

        val data = arrayOf(
            """1. ${resources.getString(R.string.iEnsured)}""",
            """2. ${resources.getString(R.string.factoryAccess)}""",
            """3. ${resources.getString(R.string.etapeAvailable)}"""
        )

        val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
        // BATTERY_PROPERTY_CAPACITY gives the remaining charge as a percentage. It is read here
        // only and not refreshed while the screen is open.
        iBatterylevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

        val rvLayoutManager = LinearLayoutManager(this@StartAuditActivity)
        val rvCheckBoxes = RVCheckBoxes(data)

        rvCheckboxes!!.layoutManager = rvLayoutManager
        rvCheckboxes!!.adapter = rvCheckBoxes

        Common.setPicture(context, sLogo, findViewById<View>(R.id.ivBrand) as ImageView, false)
    }

    /**
     * Low-battery confirmation opened from the first checklist item. "No" unticks item 0, and
     * "Yes" sets bCheck and sBattery "P" and ticks it. Both buttons need item 0 to be laid out in
     * the RecyclerView, since findViewByPosition(0) is dereferenced with !!.
     */
    fun dialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        Objects.requireNonNull(dialog.window)!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.findViewById<TextView>(R.id.tvText).text =
            resources.getString(R.string.deviceUnder70Percent)


        dialog.findViewById<View>(R.id.btnNo).setOnClickListener {
            dialog.dismiss()
            rvCheckboxes!!.layoutManager!!.findViewByPosition(
                0
            )!!.findViewById<CustomCheckBox>(R.id.cbCheck).setChecked(false, false)
        }

        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            bCheck = true
            sBattery = "P"
            rvCheckboxes!!.layoutManager!!
                .findViewByPosition(0)!!
                .findViewById<CustomCheckBox>(R.id.cbCheck).setChecked(true, true)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Gson model of audit-started.txt; only User and AuditCode have explicit JSON names, and the
     * rest use their field names. auditStarted fills user, auditCode, battery, dateTime, etape and
     * factory and leaves the rest null. checkStartedFile reads battery, factory and etape back
     * with !!.
     */
    class AuditStartInfo {
        @SerializedName("User")
        var user: String? = null

        @SerializedName("AuditCode")
        var auditCode: String? = null
        var battery: String? = null
        var result: String? = null
        var comments: String? = null
        var dateTime: String? = null
        var etape: String? = null
        var factory: String? = null
        var isFinalized: Boolean? = null
        var latitude: String? = null
        var longitude: String? = null
    }

    /**
     * Checklist adapter with one row per label. As an inner class, its holders can read and write
     * the activity's flags and call dialog().
     */
    inner class RVCheckBoxes(var data: Array<String>) :
        RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.rv_checkbox_item, parent, false)
            return ViewHolder(view)
        }

        /**
         * Each rebind shows the stored flag, ticked when it is "P": position 0 shows sBattery, 1
         * shows sFactory and 2 shows sEtape. The click listener is removed while this state is
         * applied and set back to the holder afterwards.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = data[position]

            holder.cbCheck.setOnClickListener(null)
            when (position) {
                0 -> holder.cbCheck.setChecked(sBattery.equals("P", true))
                1 -> holder.cbCheck.setChecked(sFactory.equals("P", true))
                2 -> holder.cbCheck.setChecked(sEtape.equals("P", true))
            }
            // The holder gets clicks both from the checkbox and from the whole row, which its init
            // registers.
            holder.cbCheck.setOnClickListener(holder)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view),
            View.OnClickListener {
            var tvTitle: TextView
            var cbCheck: CustomCheckBox
            /**
             * Per-holder toggle state that starts false whatever the bound flag is. A row restored
             * as "P" therefore needs two taps to untick: the first tap keeps it ticked and "P".
             */
            private val checkData: BooleanArray

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
                cbCheck = view.findViewById(R.id.cbCheck)
                checkData = BooleanArray(1)
                checkData[0] = false
                view.setOnClickListener(this)
            }

            /**
             * Toggles checkData and the checkbox, then writes the flag for this row. For row 0,
             * when battery is below 70 and bCheck is false, the tick is reverted and the dialog
             * opens. At 55 percent, the tap leaves sBattery "F" until "Yes" in the dialog sets it
             * to "P".
             */
            override fun onClick(v: View) {
                if (!checkData[0]) {
                    cbCheck.setChecked(true)
                    checkData[0] = true

                    if (adapterPosition == 0 && iBatterylevel < 70 && !bCheck) {
                        this@StartAuditActivity.dialog()
                        cbCheck.setChecked(false)
                        checkData[0] = false
                    }

                } else {
                    checkData[0] = false
                    cbCheck.setChecked(false, true)
                }
                // After the low-battery revert, checkData is false, so row 0 writes "F" here; the
                // dialog's "Yes" handler is what sets "P".
                when (adapterPosition) {
                    0 -> sBattery = if (!checkData[0]) "F" else "P"
                    1 -> sFactory = if (!checkData[0]) "F" else "P"
                    2 -> sEtape = if (!checkData[0]) "F" else "P"
                }
            }
        }
    }
}
