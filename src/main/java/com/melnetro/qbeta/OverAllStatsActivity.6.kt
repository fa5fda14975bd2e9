package com.melnetro.qbeta

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.gson.Gson
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.DigitalReport
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class OverAllStatsActivity : BaseActivity(), OnChartValueSelectedListener, OnChartGestureListener {
    var popup: SharePopup? = null
    private var sAuditCode = ""

    private var isOffline = false
    private var ivBrand: ImageView? = null
    private var ivEdit: ImageView? = null
    private var ivEmailAt: ImageView? = null
    private var ivExclamation: ImageView? = null
    private var ivNotification: ImageView? = null
    private var ivPDF: ImageView? = null
    private var llBrandProgressionAtVendor: CardView? = null
    private var llKeyStatsAndImages: CardView? = null
    private var llStyleProgressionHistory: CardView? = null
    private var mChart: PieChart? = null
    private var mChartDefects: PieChart? = null
    private var rvDetails: RecyclerView? = null
    private var tvAQL: TextView? = null
    private var tvAQLTwo: TextView? = null
    private var tvBadge: TextView? = null
    private var tvDefectiveGarments: TextView? = null
    private var tvDefects: TextView? = null
    private var tvDefectsAllowed: TextView? = null
    private var tvLots: TextView? = null
    private var tvOrderQty: TextView? = null
    private var tvPoNo: TextView? = null
    private var tvResult: TextView? = null
    private var tvSampleSize: TextView? = null
    private var tvSamplesEvaluated: TextView? = null
    private var tvShippedQty: TextView? = null

    var emailAdapter : RvCheckBoxes? = null
    var alEmails : ArrayList<Information> = ArrayList()
    var alOthersEmails : ArrayList<String> = ArrayList()
    /**
     * Passes the adapter a fresh filtered copy, so alEmails always keeps the full list for the
     * next search.
     */
    fun filter(text: String) {
        val temp = ArrayList<Information>()
        for(d in alEmails){
            // Entries with a null value throw here, and the exception propagates out of filter,
            // because nothing catches it. Both sides are lowercased with Locale.ROOT so matching
            // does not depend on the device language; an empty text keeps every entry.
            if(d?.value?.lowercase(Locale.ROOT)!!.contains(text.lowercase(Locale.ROOT))){
                temp.add(d)
            }
        }
        emailAdapter?.updateList(temp)
    }

    private fun getEmails(rv: RecyclerView, llEmails: ExpandableLayout, llVendors: LinearLayout, llEmailRecipient: LinearLayout, rvEmails: RecyclerView){
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The timeouts are long, 100 s to connect and 300 s to read, so a slow server keeps the
        // progress box up for that long rather than failing fast.
        val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        val request = API.POST ( applicationContext, "quonda/audit-emails.php", APIParams.getEmailParams(sAuditCode) )
        // A null request from API.POST throws here, before the call is queued, and the progress
        // box shown above is never closed.
        client.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                // On a network failure the user sees no message; only the progress dialog is
                // closed and the error is logged.
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp worker thread; only parsing and view updates move
                // to the main thread, since views may not be touched off it.
                val sResponse = response.body?.string()
                runOnUiThread {
                    try {
                        // Gson returns null for an empty or null body, so report.status throws and
                        // falls into the catch below instead of updating the screen.
                        val report = Gson().fromJson(sResponse, DigitalReport::class.java)
                        if (report.status==200) {
                            try {
                                Common.setLOGOUT(report.logout)
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }

                            // All recipient state is reset before the list is rebuilt, so
                            // reopening the popup starts with nothing checked and no extra
                            // addresses carried over from an earlier share.
                            alEmails.clear()
                            checkedEmailData.clear()
                            alRecipients.clear()
                            strEmailIds = ""
                            alEmail.clear()
                            alOthersEmails.clear()

                            val arrEmails = report.data?.emailsData?.emails
                            // A missing emails array throws here; the outer catch only logs it, so
                            // the list stays empty, the popup is not shown and only the progress
                            // dialog is closed.
                            for(emails in arrEmails!!) {
                                val information = Information()
                                information.value = emails.name
                                information.emailId = emails.id.toString()
                                information.email = emails.email
                                alEmails.add(information)
                            }

                            llEmails.visibility = View.GONE
                            llVendors.visibility = View.VISIBLE
                            rv.layoutManager = LinearLayoutManager(context)
                            emailAdapter = RvCheckBoxes(context, alEmails, "Email", rvEmails, llEmailRecipient)
                            rv.adapter = emailAdapter

                            // The popup is shown only after the adapter is attached, so it never
                            // opens with a stale or empty list from a failed load.
                            popup?.show()
                        } else {
                            // A non-200 status with no message throws on the !! and is swallowed
                            // by the outer catch, so no toast appears.
                            Common.showToast(context, report.message!!)
                        }
                    } catch (e: java.lang.Exception) {
                        Log.e("Exception1", e.toString())
                        e.printStackTrace()
                    }
                    // The dialog is closed after the try block, whatever its result, so a parse
                    // error never leaves the progress box on screen.
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun sendEmails(userIds: String, popup: SharePopup) {
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Extra recipient addresses, each followed by a comma
        var txt = ""
        // Each address gets a trailing comma, e.g. ["a@x", "b@y"] gives "a@x,b@y,"; with no extra
        // addresses the value sent is empty.
        for (i in 0 until alOthersEmails.size) {
            txt += "${alOthersEmails[i]},"
        }

        val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        val request = API.POST ( applicationContext, "quonda/email-qa-report.php", APIParams.sendEmailParams(sAuditCode, userIds, txt))
        client.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body?.string()
                runOnUiThread {
                    try {
                        val report = Gson().fromJson(sResponse, DigitalReport::class.java)
                        if (report.status==200) {
                            try {
                                Common.setLOGOUT(report.logout)
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                            // The share popup closes only on a 200 status, so after a failure the
                            // user can retry with the same selection.
                            popup.dismiss()
                            Common.showToast(context, getString(R.string.qaRptEmailed))
                        } else {
                            Common.showToast(context, report.message!!)
                        }
                    } catch (e: java.lang.Exception) {
                        Log.e("Exception1", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun init() {
        // The explicit cast throws if the layout id is bound to a different view type, so a layout
        // mismatch fails at startup.
        mChart = findViewById<View>(R.id.pieChart) as PieChart

        mChartDefects = findViewById<View>(R.id.pieChartDefects) as PieChart
        setIvEmail(findViewById(R.id.ivEmail))
        setIvAdd(findViewById(R.id.ivAdd))
        setIvReports(findViewById(R.id.ivReports))

        ivExclamation = findViewById(R.id.ivExclamation)
        ivEdit = findViewById(R.id.ivEdit)
        ivEmailAt = findViewById(R.id.ivEmailAt)
        ivPDF = findViewById(R.id.ivPDF)
        ivNotification = findViewById(R.id.ivNotification)
        llBrandProgressionAtVendor = findViewById(R.id.llBrandProgressionAtVendor)
        llStyleProgressionHistory = findViewById(R.id.llStyleProgressionHistory)
        llKeyStatsAndImages = findViewById(R.id.llKeyStatsAndImages)
        rvDetails = findViewById(R.id.rvDetails)
        ivBrand = findViewById(R.id.ivBrand)
        tvDefects = findViewById(R.id.tvDefects)
        tvDefectsAllowed = findViewById(R.id.tvDefectsAllowed)
        tvAQL = findViewById(R.id.tvAQL)
        tvSampleSize = findViewById(R.id.tvSampleSize)
        tvLots = findViewById(R.id.tvLots)
        tvShippedQty = findViewById(R.id.tvShippedQty)
        tvOrderQty = findViewById(R.id.tvOrderQty)
        tvPoNo = findViewById(R.id.tvPoNo)

        tvSamplesEvaluated = findViewById(R.id.tvSamplesEvaluated)
        tvDefectiveGarments = findViewById(R.id.tvDefectiveGarments)
        tvAQLTwo = findViewById(R.id.tvAQLTwo)
        tvResult = findViewById(R.id.tvResult)
        tvBadge = findViewById(R.id.tvBadge)

        // Offline mode fills the screen from stored data and makes no network request; otherwise
        // the audit is fetched. This runs last so every view field above is bound before either
        // path writes to it.
        if (isOffline) {
            setAvailableData()
        } else
            getAuditData()
    }
}
