/*
 * Lets the user choose a report type, then opens the scheduling screen that matches that report's
 * flow, carrying forward any brand, vendor, PO, style, ETD and description filters. onCreate
 * checks the network, init binds the views, and eventCall loads report types from the stored login
 * data, restores the filters and wires the listeners. setReportDependentData stores the chosen
 * report in tvReportType, with the id in contentDescription and the name in text, and sets the
 * isLineItems, isPoStyle and isPPM flags that decide which activity is launched. A choice made in
 * the searchable list returns through onActivityResult and goes through the same method. When
 * exactly one report type exists, the choice step is skipped and the target screen opens at once.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import com.google.gson.Gson
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.SaveData
import com.melnetro.qbeta.ppm.SchedulePPMActivity

class ScheduleReportActivity : BaseActivity() {

    var btnSchedule: Button? = null
    var cvReportType: CardView? = null
    var ivReportType: ImageView? = null
    var tvReportType: TextView? = null

    /**
     * Request code that gotoSelectionScreen passes to startActivityForResult; onActivityResult
     * acts on no other code.
     */
    private val SELECT_REPORT_TYPE = 44444

    /**
     * Report types as KeyValue pairs whose key is the report id turned into a string; the list is
     * cleared and rebuilt on each eventCall.
     */
    private val alReportTypes = ArrayList<KeyValue>()
    /**
     * Set only by setReportDependentData; when true it overrides isPPM and isPoStyle and sends the
     * user to ScheduleLineActivity.
     */
    var isLineItems = false

    /**
     * Starts true and is reset to true before each report lookup, so a report id that matches
     * nothing in the login data falls back to ScheduleAuditActivity.
     */
    var isPoStyle: Boolean = true
    var isPPM: Boolean = false

    /**
     * Holds the filter values across activity recreation: filled from the Intent on a fresh start,
     * read back when savedInstanceState is present.
     */
    val saveData: SaveData by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_schedule_report)
        // finish() only asks for the activity to close, so init below still runs after the toast.
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(context, getString(R.string.connected))
            finish()
        }
        init(savedInstanceState)
    }

    private fun eventCall(savedInstanceState: Bundle?) {
        alReportTypes.clear()
        // The !! throws if the login data holds no reports list; each report id is turned into a
        // string key.
        Common.getLoginData(context).data?.loginData?.quonda?.reports!!.map {
            alReportTypes.add(KeyValue("${it.id}", it.name))
        }

        // Sorted in place, so KeyValue must define its own ordering for this call to compile.
        alReportTypes.sort()

        // An empty brand later means none of these filter values are forwarded to the next screen.
        var brand = ""
        var brandId = ""
        var vendor = ""
        var vendorId = ""
        var po = ""
        var poId = ""
        var style = ""
        var styleId = ""
        var etd = ""
        var etdTo = ""
        var etdFrom = ""
        var desc = ""

        // Filters come from the Intent only on a fresh start and only when both BrandId and Brand
        // extras exist. The string templates turn any other missing extra into the text "null", so
        // a launch without "Po" gives po = "null".
        if (intent != null && savedInstanceState == null) {
            if (intent.hasExtra("BrandId") && intent.hasExtra("Brand")) {
                try {
                    brand = "${intent.getStringExtra("Brand")}"
                    brandId = "${intent.getStringExtra("BrandId")}"
                    vendor = "${intent.getStringExtra("Vendor")}"
                    vendorId = "${intent.getStringExtra("VendorId")}"
                    po = "${intent.getStringExtra("Po")}"
                    poId = "${intent.getStringExtra("PoId")}"
                    style = "${intent.getStringExtra("Style")}"
                    styleId = "${intent.getStringExtra("StyleId")}"
                    etd = "${intent.getStringExtra("Etd")}"
                    etdTo = "${intent.getStringExtra("EtdTo")}"
                    etdFrom = "${intent.getStringExtra("EtdFrom")}"
                    desc = "${intent.getStringExtra("Desc")}"

                    // Copying into saveData lets the else branch restore the same filters after a
                    // configuration change.
                    saveData.brand = brand
                    saveData.brandId = brandId
                    saveData.vendor = vendor
                    saveData.vendorId = vendorId
                    saveData.po = po
                    saveData.poId = poId
                    saveData.style = style
                    saveData.styleId = styleId
                    saveData.etd = etd
                    saveData.etdTo = etdTo
                    saveData.etdFrom = etdFrom
                    saveData.desc = desc
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            brand = saveData.brand
            brandId = saveData.brandId
            vendor = saveData.vendor
            vendorId = saveData.vendorId
            po = saveData.po
            poId = saveData.poId
            style = saveData.style
            styleId = saveData.styleId
            etd = saveData.etd
            etdTo = saveData.etdTo
            etdFrom = saveData.etdFrom
            desc = saveData.desc
        }

        // With one report type there is nothing to choose, so that report is applied and the
        // matching screen starts straight away while this activity finishes.
        if (alReportTypes.size == 1) {
            val reportId = "${alReportTypes[0].key}"
            val reportName = alReportTypes[0].value

            setReportDependentData(reportId, reportName)
            // Default target, replaced below when the line-item or flow flags point elsewhere.
            var intent1 = Intent(applicationContext, ScheduleAuditActivity::class.java)
            Log.e("reportData", "$reportId : $reportName : $isPoStyle : ")
            if (isLineItems) {
                Intent(applicationContext, ScheduleLineActivity::class.java).apply {
                    putExtra("ReportId", reportId)
                    putExtra("ReportName", reportName)
                    // The filters go along only when a brand was received; otherwise the next
                    // screen gets just ReportId and ReportName.
                    if (brand != "") {
                        putExtra("BrandId", brandId)
                        putExtra("Brand", brand)
                        putExtra("VendorId", vendorId)
                        putExtra("Vendor", vendor)
                        putExtra("PoId", poId)
                        putExtra("Po", po)
                        putExtra("StyleId", styleId)
                        putExtra("Style", style)
                        putExtra("Etd", etd)
                        putExtra("EtdTo", etdTo)
                        putExtra("EtdFrom", etdFrom)
                        putExtra("Desc", desc)
                    }
                    startActivity(this)
                    finish()
                }
                // Returns before the listeners are wired, since this activity is already
                // finishing.
                return
            } else {
                // PPM is checked first. A scheduleFlow of "Style" gives isPPM true and isPoStyle
                // false, so SchedulePPMActivity opens. "PoStyle" opens ScheduleAuditActivity, and
                // any other value opens ScheduleStylePoActivity.
                if (isPPM) {
                    intent1 = Intent(applicationContext, SchedulePPMActivity::class.java)
                } else if (isPoStyle) {
                    intent1 = Intent(applicationContext, ScheduleAuditActivity::class.java)
                } else if (!isPoStyle) {
                    intent1 = Intent(applicationContext, ScheduleStylePoActivity::class.java)
                }
                intent1.putExtra("ReportId", reportId)
                intent1.putExtra("ReportName", reportName)
                if (brand != "") {
                    intent1.putExtra("BrandId", brandId)
                    intent1.putExtra("Brand", brand)
                    intent1.putExtra("VendorId", vendorId)
                    intent1.putExtra("Vendor", vendor)
                    intent1.putExtra("PoId", poId)
                    intent1.putExtra("Po", po)
                    intent1.putExtra("StyleId", styleId)
                    intent1.putExtra("Style", style)
                    intent1.putExtra("Etd", etd)
                    intent1.putExtra("EtdTo", etdTo)
                    intent1.putExtra("EtdFrom", etdFrom)
                    intent1.putExtra("Desc", desc)
                }
                Log.e(
                    "reportData",
                    "$reportId : $reportName : $isPoStyle :  : $brandId : $brand : $vendorId : $vendor : $poId : $po : $style : $styleId : $etd : $etdTo : $etdFrom : $desc"
                )
                startActivity(intent1)
                finish()
            }
        }

        cvReportType?.setOnClickListener {
            // Passes the current report id so the list screen can mark it as already chosen.
            val reportId = "${tvReportType?.contentDescription}"
            gotoSelectionScreen(
                alReportTypes,
                reportId,
                getString(R.string.selectReportType),
                SELECT_REPORT_TYPE
            )
        }

        // Sets the pressed state on touch down and returns false, so the touch is not consumed and
        // the click listener below still fires.
        btnSchedule?.setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                btnSchedule?.isPressed = true
            }
            return@setOnTouchListener false
        }

        btnSchedule?.setOnClickListener {
            // The progress box is dismissed on every path before another activity starts; dismiss
            // and hide are wrapped because the dialog may fail to show or close.
            ProgressBox().apply {
                try {
                    show(context)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val reportId = "${tvReportType?.contentDescription}"
                val reportName = "${tvReportType?.text}"
                // Before any selection, contentDescription holds the layout's start value "".
                if (reportId == "") {
                    Common.showToast(context, getString(R.string.selectReportTypeFirst))
                    try {
                        dialog.dismiss()
                        dialog.hide()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return@setOnClickListener
                }
                var intent = Intent(applicationContext, ScheduleAuditActivity::class.java)
                // Unlike the single-report path, this path does not finish the activity, so
                // leaving the scheduling screen returns the user to this choice.
                if (isLineItems) {
                    Intent(applicationContext, ScheduleLineActivity::class.java).apply {
                        putExtra("ReportId", reportId)
                        putExtra("ReportName", reportName)
                        if (brand != "") {
                            putExtra("BrandId", brandId)
                            putExtra("Brand", brand)
                            putExtra("VendorId", vendorId)
                            putExtra("Vendor", vendor)
                            putExtra("PoId", poId)
                            putExtra("Po", po)
                            putExtra("StyleId", styleId)
                            putExtra("Style", style)
                            putExtra("Etd", etd)
                            putExtra("EtdTo", etdTo)
                            putExtra("EtdFrom", etdFrom)
                            putExtra("Desc", desc)
                        }
                        try {
                            dialog.dismiss()
                            dialog.hide()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        startActivity(this)
                    }
                    return@setOnClickListener
                } else {
                    if (isPPM) {
                        intent = Intent(applicationContext, SchedulePPMActivity::class.java)
                    } else if (isPoStyle) {
                        intent = Intent(applicationContext, ScheduleAuditActivity::class.java)
                    } else if (!isPoStyle) {
                        intent = Intent(applicationContext, ScheduleStylePoActivity::class.java)
                    }

                    intent.putExtra("ReportId", reportId)
                    intent.putExtra("ReportName", reportName)
                    if (brand != "") {
                        intent.putExtra("BrandId", brandId)
                        intent.putExtra("Brand", brand)
                        intent.putExtra("VendorId", vendorId)
                        intent.putExtra("Vendor", vendor)
                        intent.putExtra("PoId", poId)
                        intent.putExtra("Po", po)
                        intent.putExtra("StyleId", styleId)
                        intent.putExtra("Style", style)
                        intent.putExtra("Etd", etd)
                        intent.putExtra("EtdTo", etdTo)
                        intent.putExtra("EtdFrom", etdFrom)
                        intent.putExtra("Desc", desc)
                    }
                    try {
                        dialog.dismiss()
                        dialog.hide()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Only RESULT_OK results are handled, and super is called only in that case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            val key = data?.getStringExtra("Key")
            val value = data?.getStringExtra("Value")

            when (requestCode) {
                SELECT_REPORT_TYPE -> {

                    // A missing Key extra becomes the string "null" through toString(). It matches
                    // no report id, so the flags keep their reset values and the report name shows
                    // as "null".
                    setReportDependentData(key.toString(), value.toString())
                }
            }

            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * isPoStyle and isLineItems are reset before the scan, and a matching report overwrites them.
     * Flow values are compared without regard to case: scheduleFlow "postyle" gives isPoStyle
     * true, and lineItems "y" gives isLineItems true. The loop does not stop at the first match,
     * so if several reports share the same id, the last one sets the flags.
     */
    private fun setReportDependentData(reportId: String, reportName: String) {
        tvReportType?.contentDescription = reportId
        tvReportType?.text = reportName
        isPoStyle = true
        isLineItems = false
        Common.getLoginData(context).data?.loginData?.quonda?.reports!!.map {
            if ("${it.id}" == reportId) {
                isPoStyle = "${it.scheduleFlow}".equals("PoStyle", true)
                isPPM = "${it.scheduleFlow}".equals("Style", true)
                isLineItems = "${it.lineItems}".equals("Y", true)
                Log.e("ppmData", "$isPPM : " + Gson().toJson(it))
            }
        }
    }

    /**
     * Opens SearchableListActivity for a result with the list, the current key, a title and the
     * Schedule flag "Y". The choice comes back as "Key" and "Value" extras through
     * onActivityResult under request_code.
     */
    private fun gotoSelectionScreen(
        list: ArrayList<KeyValue>,
        key: String, list_name: String,
        request_code: Int
    ) {
        Intent(applicationContext, SearchableListActivity::class.java).apply {
            putParcelableArrayListExtra("List", list)
            putExtra("Selected", key)
            putExtra("name", list_name)
            putExtra("Schedule", "Y")
            startActivityForResult(this, request_code)
        }
    }

    /**
     * The views must be found before eventCall runs, because its listeners and
     * setReportDependentData write to them.
     */
    private fun init(savedInstanceState: Bundle?) {

        btnSchedule = findViewById<Button>(R.id.btnSchedule)
        cvReportType = findViewById<CardView>(R.id.cvReportType)
        ivReportType = findViewById<ImageView>(R.id.ivReportType)
        tvReportType = findViewById<TextView>(R.id.tvReportType)

        eventCall(savedInstanceState)
    }

}
