package com.melnetro.qbeta

import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.gson.Gson
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.DigitalReport
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class OverAllStatsActivity : BaseActivity(), OnChartValueSelectedListener,
    OnChartGestureListener {

    private var isWorkmanshipExist = false
    private val alReportTypes: ArrayList<KeyValue> = ArrayList()
    private val alSections: ArrayList<KeyValue> = ArrayList()
    private val alFilterSections: ArrayList<KeyValue> = ArrayList()
    private val alFilterUpdatedSections: ArrayList<KeyValue> = ArrayList()
    
    private var rvDetails: RecyclerView? = null
    private var isOffline = false
    private var auditDetailAdapter: RvDetails? = null
    private var sAuditCode: String = ""
    private var isPrecutStages = false
    var progressBox = ProgressBox()
    var digitalReport = DigitalReport()
    private var auditData = Audits()


    /**
     * The lists are added to and never cleared, so calling this a second time would duplicate
     * report types, sections and adapter rows.
     */
    private fun setAuditMenusData() {
        val loginData = Common.getLoginData(context)
        if (isOffline) {
            // When offline, the report type comes from auditData; otherwise it comes from the
            // downloaded digitalReport. When a value is missing, toString() gives "null", so the
            // lookup below searches for the key "null".
            alReportTypes.add(KeyValue(auditData.reportId.toString(), auditData.sections.toString()))
        } else {
            alReportTypes.add(
                KeyValue(
                    digitalReport.data?.auditData?.auditDetails?.reportId.toString(),
                    digitalReport.data?.auditData?.auditDetails?.sections.toString()
                )
            )
        }
        // Throws if the login data has no audit sections. The same goes for auditStages in the
        // loops below.
        for (sec in loginData.data?.loginData?.quonda?.auditSections!!)
            alSections.add(KeyValue(sec.id.toString(), sec.name))

        val keyValue: KeyValue?
        if (!isOffline) {
            keyValue = KeyValue.findByKey(digitalReport.data?.auditData?.auditDetails?.reportId.toString(), alReportTypes)
        } else {
            keyValue = KeyValue.findByKey(auditData.reportId.toString(), alReportTypes)
        }
        // If the report id matches no report type, alFilterSections stays empty here and only the
        // ppm branch below can fill it.
        if (keyValue != null)
            alFilterSections.addAll(KeyValue.filter(alSections, keyValue.value))

        if (!isOffline) {
            for (stage in Common.getLoginData(context).data?.loginData?.quonda?.auditStages!!) {
                if (digitalReport.data?.auditData?.auditDetails?.auditStage.equals(
                        stage.code,
                        true
                    )
                ) {
                    // For a stage flagged ppm "Y", the sections found from the report type are
                    // dropped and only sections 18 and 19 are kept. The loop stops at the first
                    // matching stage that has this flag.
                    if (stage.ppm.equals("Y", true)) {
                        alFilterSections.clear()
                        alFilterSections.add(KeyValue("18", getString(R.string.productSafetyChecklist)))
                        alFilterSections.add(KeyValue("19", getString(R.string.accessoriesDetails)))
                        break
                    }
                }
            }
        } else {
            for (stage in Common.getLoginData(context).data?.loginData?.quonda?.auditStages!!) {
                if (auditData.auditStage?.code.equals(
                        stage.code,
                        true
                    )
                ) {
                    if (stage.ppm.equals("Y", true)) {
                        alFilterSections.clear()
                        alFilterSections.add(
                            KeyValue(
                                "18",
                                getString(R.string.productSafetyChecklist)
                            )
                        )
                        alFilterSections.add(
                            KeyValue(
                                "19",
                                getString(R.string.accessoriesDetails)
                            )
                        )
                        break
                    }
                }
            }
        }

        // Keeps only the sections whose keys appear in this list, in the order they appear in
        // alFilterSections; key "22" also sets isPrecutStages. Its key!! throws if a filtered
        // section has a null key.
        for (itemData in 0 until alFilterSections.size) {
            if (alFilterSections[itemData].key!!.equals("21", true) ||
                alFilterSections[itemData].key.equals("19", true) ||
                alFilterSections[itemData].key.equals("2", true) ||
                alFilterSections[itemData].key.equals("3", true) ||
                alFilterSections[itemData].key.equals("4", true) ||
                alFilterSections[itemData].key.equals("5", true) ||
                alFilterSections[itemData].key.equals("18", true) ||
                alFilterSections[itemData].key.equals("12", true) ||
                alFilterSections[itemData].key.equals("10", true) ||
                alFilterSections[itemData].key.equals("17", true) ||
                alFilterSections[itemData].key.equals("23", true) ||
                alFilterSections[itemData].key.equals("24", true) ||
                alFilterSections[itemData].key.equals("22", true)
            ) {
                Log.e("ppmData", "${alFilterSections[itemData].key} : ${alFilterSections[itemData].value}")
                alFilterUpdatedSections.add(
                    KeyValue(
                        alFilterSections[itemData].key,
                        alFilterSections[itemData].value
                    )
                )
                if (alFilterSections[itemData].key.equals("22", true))
                    isPrecutStages = true
            }
        }

        // Reads alFilterSections, not alFilterUpdatedSections, so key "9" sets isWorkmanshipExist
        // even though "9" is not in the list above.
        for (section in 0 until alFilterSections.size) {
            if (alFilterSections[section].key!!.equals("9", true)) {
                isWorkmanshipExist = true
                break
            }
        }

        rvDetails?.setLayoutManager(LinearLayoutManager(this))
        // The adapter is built on alFilterUpdatedSections, which is already filled at this point.
        auditDetailAdapter = RvDetails(this, alFilterUpdatedSections,"")
        rvDetails?.setAdapter(auditDetailAdapter)
        rvDetails?.setNestedScrollingEnabled(false)
        rvDetails?.setHasFixedSize(true)
        auditDetailAdapter?.notifyDataSetChanged()
    }



    private fun getAuditData() {
        // Clears any stored audit code before the request starts.
        Common.setAuditCode("")
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Long timeouts (100 s to connect, 300 s to read) for what can be a large report response.
        val client = OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()
        val hParams = APIParams.qaReportDetailsParams(sAuditCode)
        // The !! throws if API.POST returns null, and the progress dialog shown above is then
        // never dismissed.
        val request = API.POST(applicationContext, "quonda/qa-report-details.php", hParams)!!
        client.newCall(request).enqueue(object : Callback {
            // OkHttp calls both callbacks on a background thread, so the dialog work goes through
            // runOnUiThread.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once. It is read here, off the UI thread, before
                // switching threads.
                val sResponse = response.body?.string()
                Log.e("sResponse1", "$sResponse : ")
                runOnUiThread {
                    try {
                        digitalReport = Gson().fromJson(sResponse, DigitalReport::class.java)
                        // Only status 200 counts as success. Any other status shows the server
                        // message and closes the screen, and a null message there throws into the
                        // catch below, which also finishes.
                        if (digitalReport.status != null && digitalReport.status == 200) {
                            try {
                                Common.setLOGOUT(digitalReport.logout)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            setAvailableData()
                        } else {
                            Common.showToast(context, digitalReport.message!!)
                            finish()
                        }
                    } catch (e: Exception) {
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        Log.e("Exception123", e.toString())
                        finish()
                    }
                    // Runs after both the success and the failure paths, so the dialog may be
                    // dismissed twice. Any exception from that is caught.
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
