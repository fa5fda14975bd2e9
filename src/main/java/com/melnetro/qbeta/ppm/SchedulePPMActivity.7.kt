package com.melnetro.qbeta.ppm

import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView

import com.google.gson.Gson
import com.melnetro.qbeta.API
import com.melnetro.qbeta.APIParams
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox

import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class SchedulePPMActivity : BaseActivity() {
    private var tvReportType: TextView? = null
    private var mactvPos: MultiAutoCompleteTextView? = null
    private var tvAuditDate: TextView? = null
    private var tvStartTime: TextView? = null
    private var btnSchedule: Button? = null
    private var isEditAudit: Boolean = false
    private var isPoStyle: Boolean = true

    private val alAuditStage = ArrayList<KeyValue>()
    private val alBrands = ArrayList<KeyValue>()
    private var alAuditors = ArrayList<KeyValue>()
    private val alReportTypes = ArrayList<KeyValue>()
    private var alAllPos = ArrayList<KeyValue>()
    private val alVendors = ArrayList<KeyValue>()
    private val alUnit = ArrayList<KeyValue>()

    private var sAllPos = ArrayList<String>()
    private var aaPos: ArrayAdapter<String>? = null
    private var strPos = ""
    private var endTime = ""

    /**
     * The order matters: report type, stage, brand, vendor and unit are applied before the
     * PO/style list and the auditor, because each setter may depend on the choices made before it.
     */
    private fun setEditData(response: KeyValue) {
        // Report Type
        for (i in alReportTypes.indices) {
            // The scheduled values are matched case-insensitively against the keys of lists loaded
            // earlier. If a list is still empty or has no match, its dependent setter is skipped
            // and that field stays unset.
            if (alReportTypes[i].key.equals("${response.data!!.scheduleData!!.reportType}", true)) {
                setReportDependentData(alReportTypes[i].key!!, alReportTypes[i].value)
                break
            }
        }

        for (i in alAuditStage.indices) {
            if (alAuditStage[i].key.equals(response.data!!.scheduleData!!.auditStage!!, true)) {
                setAuditStageDependentData(alAuditStage[i].key!!, alAuditStage[i].value)
                break
            }
        }

        for (i in alBrands.indices) {
            if (alBrands[i].key.equals("${response.data!!.scheduleData!!.brand}", true)) {
                setBrandDependentData(alBrands[i].key!!, alBrands[i].value)
                break
            }
        }

        for (i in alVendors.indices) {
            if (alVendors[i].key.equals("${response.data!!.scheduleData!!.vendor}", true)) {
                setVendorDependentData(alVendors[i].key!!, alVendors[i].value)
                break
            }
        }

        for (i in alUnit.indices) {
            if (alUnit[i].key.equals("${response.data!!.scheduleData!!.unit}", true)) {
                setVendorUnitDependentData(alUnit[i].key!!, alUnit[i].value)
                break
            }
        }

        // isPPM is passed as true here, so edit mode always fills the field with styles rather
        // than POs.
        setMacEditData(response, true)

        for (i in alAuditors.indices) {
            if (alAuditors[i].key.equals("${response.data!!.scheduleData!!.auditorId}", true)) {
                setAuditorData(alAuditors[i].key!!, alAuditors[i].value)
                break
            }
        }

        tvAuditDate!!.text = response.data!!.scheduleData!!.auditDate
        tvStartTime!!.text = response.data!!.scheduleData!!.startTime
        // endTime has no view of its own; it is kept so an update can send the schedule's original
        // end time back. This line throws if the response has no end time.
        endTime = response.data!!.scheduleData!!.endTime!!

        btnSchedule!!.text = getString(R.string.updateSchedule)
        // The content description marks the button as being in update mode rather than create
        // mode.
        btnSchedule!!.contentDescription = "Update"
    }

    /**
     * Rebuilds the PO/style suggestions and the preselected text from the line items in the
     * response. With isPPM true it uses style ids and names; otherwise it uses PO ids and numbers.
     */
    private fun setMacEditData(response: KeyValue, isPPM: Boolean) {
        alAllPos.clear()
        sAllPos.clear()
        if (!isPPM) {
            for (pos in response.data!!.scheduleData!!.lineItems!!) {
                alAllPos.add(KeyValue("${pos.poId}", pos.poNo!!))
            }
        } else {
            for (pos in response.data!!.scheduleData!!.lineItems!!) {
                alAllPos.add(KeyValue("${pos.styleId}", pos.styleName!!))
            }
        }
        // Line items repeat the same PO or style across rows, so duplicates are removed before the
        // values feed the suggestion adapter; sAllPos is rebuilt from the deduplicated list so
        // both stay in the same order.
        alAllPos = Common.noRepeat(alAllPos)
        for (obj in alAllPos) {
            sAllPos.add(obj.value)
        }
        aaPos = ArrayAdapter(this, R.layout.multi_auto_complete_text_model, R.id.tvItem, sAllPos)
        mactvPos!!.setAdapter(aaPos)

        // PO
        var sPoStyle = ""
        val sb = StringBuilder()
        if (!isPPM) {
            // The saved selection is a comma-separated list of ids. Only ids that also appear
            // among the line items end up in the text, and their display names follow the
            // line-item order, not the saved order.
            val alSPos = response.data!!.scheduleData!!.pos!!.split(",".toRegex())
                .toTypedArray()
            for (aPos in alAllPos) {
                // The match is an exact string compare, so a saved list written as "12, 15" with
                // spaces would not match the key "15".
                if (alSPos.contains(aPos.key))
                    sb.append(aPos.value).append(", ")
            }
            sPoStyle = sb.toString()
        } else {
            val alSPos = response.data!!.scheduleData!!.styles!!.split(",".toRegex())
                .toTypedArray()
            for (aPos in alAllPos) {
                if (alSPos.contains(aPos.key))
                    sb.append(aPos.value).append(", ")
            }
            sPoStyle = sb.toString()
        }
        try {
            // Drops the trailing ", " left by the loop; e.g. "A, B, " becomes "A, B". When nothing
            // matched the string is empty, substring(0, -2) throws and the catch leaves it empty.
            sPoStyle = sPoStyle.substring(0, sPoStyle.length - 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.e("sPoStyle", "$sPoStyle ; ")
        mactvPos!!.setText(sPoStyle)

        //PO id keys
        val sb1 = StringBuilder()
        for (pos in alAllPos) {
            sb1.append(pos.key).append(",")
        }
        // strPos is always taken from the styles list, even though the same method also reads pos
        // when isPPM is false; the sb1 key list built just above is never read.
        strPos = "${response.data!!.scheduleData!!.styles}"
        try {
            // Only one trailing comma is stripped, so "12,15," becomes "12,15". An empty styles
            // value stays empty.
            if (strPos.endsWith(",", true)) {
                strPos = strPos.substring(0, (strPos.length - 1))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads an existing schedule by audit code and fills the form. The progress dialog is closed
     * on both failure and response, always on the UI thread.
     */
    private fun getEditData(auditCode: String) {
        val progressBox = ProgressBox()
        try {
            progressBox.show(getContext())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val client =
            OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(
                300,
                TimeUnit.SECONDS
            ).build()
        val params = APIParams.editScheduleParams(auditCode)
        val request = API.POST(applicationContext, "quonda/audit-schedule.php", params)

        client.newCall(request!!).enqueue(object : Callback {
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
                // The body is read on the OkHttp thread because string() blocks. Only the parsed
                // result is handled on the UI thread, since it touches views.
                val sResponse = response.body!!.string()
                Log.e("response", sResponse)
                runOnUiThread {
                    try {
                        val kvObj = Gson().fromJson(sResponse, KeyValue::class.java)

                        try {
                            // The logout flag is applied even when the status is not 200, so a
                            // session-expired reply is still acted on.
                            Common.setLOGOUT(kvObj.logout)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        if (kvObj.status == 200) {
                            setEditData(kvObj)
                        } else Common.showToast(getContext(), kvObj.message)

                    } catch (e: Exception) {
                        Log.e("Exception --6", e.toString())
                        e.printStackTrace()
                    }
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

    private fun getPos(brand: String, vendor: String) {
        // In edit mode the PO/style list comes from the schedule itself, so fetching it again is
        // skipped to avoid overwriting it.
        if (isEditAudit) return
        val progressBox = ProgressBox()
        try {
            progressBox.show(getContext())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val client =
            OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(
                300,
                TimeUnit.SECONDS
            ).build()
        val params = APIParams.posParams(brand, vendor, tvReportType!!.contentDescription.toString(), "")
        val request =
            API.POST(applicationContext, if (isPoStyle) "quonda/vendor-pos.php" else "quonda/brand-vendor-styles.php", params)

        client.newCall(request!!).enqueue(object : Callback {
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
                val sResponse = response.body!!.string()
                Log.e("response", sResponse)
                runOnUiThread {
                    try {
                        val kvObj = Gson().fromJson(sResponse, KeyValue::class.java)

                        try {
                            Common.setLOGOUT(kvObj.logout)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        if (kvObj.status == 200) {
                            setMacData(kvObj, false)
                        } else Common.showToast(getContext(), kvObj.message)

                    } catch (e: Exception) {
                        Log.e("Exception --5", e.toString())
                        e.printStackTrace()
                    }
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
