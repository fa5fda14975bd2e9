package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Login
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

@SuppressLint("SetTextI18n", "CutPasteId")
class ScheduleLineActivity : BaseActivity() {
    private val SELECT_REPORT_TYPE = 0
    private val SELECT_LINE_ITEMS = 0
    private var strPos: String? = null
    private var alAuditors = ArrayList<KeyValue>()
    private val alBrands = ArrayList<KeyValue>()
    private val alAql = ArrayList<KeyValue>()
    private val alInspectionLevel = ArrayList<KeyValue>()
    private val lBrandVendors = ArrayList<KeyValue>()
    private val alBrandVendors = ArrayList<KeyValue>()
    private val alAuditStages = ArrayList<KeyValue>()
    private val alReportStages = ArrayList<KeyValue>()
    private val alReportTypes = ArrayList<KeyValue>()
    private var sFromDate: String? = null

    private var cvReportType: CardView? = null
    private var cvAuditStage: CardView? = null
    private var cvBrand: CardView? = null
    private var cvVendor: CardView? = null
    private var cvVendorUnit: CardView? = null
    private var cvStyles: CardView? = null
    private var cvColors: CardView? = null
    private var cvSizes: CardView? = null
    private var cvProductionLine: CardView? = null
    private var cvAuditDate: CardView? = null
    private var cvStartTime: CardView? = null
    private var cvMMS: CardView? = null
    private var cvInspectionLevel: CardView? = null
    private var mactvPos: MultiAutoCompleteTextView? = null
    private var tvReportType: TextView? = null
    private var tvBrand: TextView? = null
    private var tvVendor: TextView? = null

    private var isLineItemsEdit = false
    private var isReferenceLabel = false

    private fun setAvailableData(loginData: Login) {
        for (i in loginData.data?.loginData?.auditors!!) {
            alAuditors.add(KeyValue(i.id.toString(), i.name))
        }
        var brandIds = ""
        //Finding the available brands for the selected report
        for (i in loginData.data?.loginData?.quonda?.reports!!) {
            alReportTypes.add(KeyValue(i.id.toString(), i.name))
            alReportStages.add(KeyValue(i.id.toString(), i.stages))
            // Only the report whose id matches the "ReportId" extra sets brandIds, compared
            // ignoring case. If several match, the last one wins. If none match, brandIds stays
            // empty and every brand is offered.
            if (intent.getStringExtra("ReportId").toString().equals(i.id.toString(), true)) {
                brandIds = i.brands
            }
        }

        alReportTypes.sort()
        loginData.data?.loginData?.quonda?.auditStages?.sortedBy { it.name }

        loginData.data?.loginData?.brands?.sortedBy { it.name }

        // Preselect the logged-in user as auditor
        for (j in 0 until alAuditors.size) {
            // The user's auditorId is compared as text, ignoring case. Only the first matching
            // auditor is shown, and the loop stops there.
            if (alAuditors[j].key.equals(loginData.data?.loginData?.user?.auditorId.toString(), true)) {
                findViewById<TextView>(R.id.tvAuditor).text = alAuditors[j].value
                // The selected key is kept in contentDescription, which is where the auditor
                // picker reads the current selection.
                findViewById<View>(R.id.cvAuditor).contentDescription = alAuditors[j].key
                findViewById<TextView>(R.id.tvAuditor).contentDescription = alAuditors[j].key
                break
            }
        }

        for (i in loginData.data?.loginData?.quonda?.auditStages!!) {
            alAuditStages.add(KeyValue(i.code, i.name))
        }

        // Splitting "3,7" gives ["3","7"]. An empty brandIds gives a single empty element, but
        // that array is only read when brandIds is non-empty.
        val brandIdList = brandIds.split(",".toRegex()).toTypedArray()
        for (i in loginData.data?.loginData?.brands!!) {
            // An empty brand list on the report means there is no restriction, so every brand and
            // its vendor list is kept.
            if (brandIds.equals("", true)) {
                alBrands.add(KeyValue(i.id.toString(), i.name))
                // alBrandVendors keeps the same brand order as alBrands. Each value is the brand's
                // vendors as a string, which the vendor picker later splits on commas.
                alBrandVendors.add(KeyValue(i.id.toString(), i.vendors.toString()))
            } else {
                // A brand is added at most once, even if its id appears several times in brandIds,
                // because of the break.
                for (k in brandIdList) {
                    if (i.id.toString().equals(k, true)) {
                        alBrands.add(KeyValue(i.id.toString(), i.name))
                        alBrandVendors.add(KeyValue(i.id.toString(), i.vendors.toString()))
                        break
                    }
                }
            }
        }

        for (i in loginData.data?.loginData?.vendors!!) {
            lBrandVendors.add(KeyValue(i.id.toString(), i.name))
        }

        for (i in loginData.data?.loginData?.quonda?.aqlStandards!!) {
            alAql.add(KeyValue(i.id.toString(), i.name))
        }

        for (i in loginData.data?.loginData?.quonda?.inspectionLevels!!) {
            alInspectionLevel.add(KeyValue(i.id.toString(), i.name))
        }

        //Brand Auto Selection if it is single
        Handler().postDelayed(
            {
                val strBrandId: String
                val strBrandName: String
                if (alBrands.size == 1) {
                    strBrandId = alBrands[0].key.toString()
                    strBrandName = alBrands[0].value
                    setBrandDependentData(strBrandId, strBrandName, false)
                }
            },
            1000,
        )
    }

    private fun eventCall() {
        cvReportType?.setOnClickListener {
            setFocusable()
            val selectedReportType = tvReportType?.contentDescription.toString()
            val title = getString(R.string.selectReportType)

            // Each picker is told which field it serves through a request code: 0 for report type,
            // 1–11 for the other fields.
            gotoSelectionScreen(alReportTypes, selectedReportType, title, SELECT_REPORT_TYPE)
        }

        findViewById<View>(R.id.cvLineItems).setOnClickListener {
            val strSelectedBrandsId = tvBrand?.contentDescription.toString()
            val strSelectedVendorsId = tvVendor?.contentDescription.toString()

            // An empty contentDescription means no brand has been chosen yet.
            if (strSelectedBrandsId == "") {
                Common.showToast(getContext(), getString(R.string.selectBrandFirst))
                return@setOnClickListener
            }
            if (strSelectedVendorsId == "") {
                Common.showToast(getContext(), getString(R.string.selectVendorFirst))
                return@setOnClickListener
            }

            val strAllSelectedRefNo = mactvPos?.text.toString()
            val strSelectRefNos = strAllSelectedRefNo.trim()

            val i = Intent(applicationContext, SelectLineItemsActivity::class.java)
            setFocusable()
            i.putExtra("RefNo", strSelectRefNos)
            i.putExtra("ReportId", tvReportType?.contentDescription.toString())
            try {
                if (strSelectRefNos.isNotEmpty()) {
                    // The reference text must end with a comma. A finished entry such as "A1,"
                    // passes, while a partly typed "A1" is rejected.
                    val lastChar = strSelectRefNos.substring(strSelectRefNos.length - 1)
                    Log.e("lastChar", lastChar)
                    if (!lastChar.equals(",", true)) {
                        Common.showToast(getContext(), if (!isReferenceLabel) getString(R.string.styleNotSel) else getString(R.string.refNotSel))
                        return@setOnClickListener
                    }
                } else if (strSelectRefNos.isEmpty()) {
                    Common.showToast(getContext(), if (!isReferenceLabel) getString(R.string.styleNotSel) else getString(R.string.refNotSel))
                    return@setOnClickListener
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (isLineItemsEdit) {
                i.putExtra("Edit", "Y")
            }
            // The current line-item selection stored on the card is passed along so the next
            // screen can show it.
            i.putExtra("Selected", findViewById<View>(R.id.cvLineItems).contentDescription.toString())
            startActivityForResult(i, SELECT_LINE_ITEMS)
        }

        findViewById<View>(R.id.cvFromDate).setOnClickListener {
            val strSelectedBrandsId = tvBrand?.contentDescription.toString()
            val strSelectedVendorsId = tvVendor?.contentDescription.toString()
            setFocusable()
            val c = Calendar.getInstance()
            var year = c.get(Calendar.YEAR)
            var month = c.get(Calendar.MONTH)
            var day = c.get(Calendar.DAY_OF_MONTH)

            try {
                // The picker opens on the saved from-date when it parses as yyyy-MM-dd. If
                // sFromDate is null or malformed, the parse throws and the picker falls back to
                // today.
                val date1 = SimpleDateFormat("yyyy-MM-dd").parse(sFromDate)
                val mcurrentDate = Calendar.getInstance()
                mcurrentDate.time = date1
                month = mcurrentDate.get(Calendar.MONTH)
                day = mcurrentDate.get(Calendar.DAY_OF_MONTH)
                year = mcurrentDate.get(Calendar.YEAR)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val dpd = DatePickerDialog(
                getContext(),
                R.style.DialogTheme,
                { _, year1, monthOfYear, dayOfMonth ->
                    // Display Selected date in TextView
                    val selectedFromDate = "$year1-${convertString(monthOfYear + 1)}-${convertString(dayOfMonth)}"
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
                    try {
                        val date1 = simpleDateFormat.parse(selectedFromDate)!!
                        val fromDate = date1.time
                        val fd = findViewById<View>(R.id.tvToDate) as TextView
                        // The to-date text must already parse as yyyy-MM-dd. A ParseException here
                        // ends the callback without saving the from-date.
                        val date2 = simpleDateFormat.parse(fd.text.toString())
                        val toDate = date2.time
                        // A from-date later than the to-date is refused, and the shown date stays
                        // unchanged. Equal dates are allowed.
                        if (fromDate > toDate) {
                            Common.showToast(getContext(), getString(R.string.dateRangeOverlaps))
                        } else {
                            // The brand and vendor ids were captured when the picker opened, so a
                            // selection made while the dialog was open is not seen here.
                            if (strSelectedBrandsId == "") {
                                Common.showToast(getContext(), getString(R.string.selectBrandFirst))
                                return@DatePickerDialog
                            }
                            if (strSelectedVendorsId == "") {
                                Common.showToast(getContext(), getString(R.string.selectVendorFirst))
                                return@DatePickerDialog
                            }
                            // The brand id is read again from the view just before the fetch.
                            val strSelectedBrandsId = findViewById<View>(R.id.tvBrand).contentDescription.toString()

                            // Without a network the date is not applied, which keeps the shown
                            // range matching the fetched data.
                            if (Common.isNetworkAvailable(getContext())) {
                                // A new date range clears the chosen POs and style, because the
                                // earlier selection may not belong to the new range.
                                strPos = ""
                                getSaveData().setStyleId("")
                                mactvPos?.setText("")
                                findViewById<TextView>(R.id.tvFromDate).text = selectedFromDate
                                sFromDate = findViewById<TextView>(R.id.tvFromDate).text.toString()
                                getSaveData().setEtdFrom(sFromDate)
                                // The POs are refetched for the current brand and vendor with the
                                // new range. This happens only when online.
                                getPos(strSelectedBrandsId, strSelectedVendorsId, false, "")
                            } else {
                                Common.showToast(getContext(), getString(R.string.connected))
                            }
                        }
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                },
                year,
                month,
                day,
            )
            Log.e("fromDate", "$year : $month : $day")
            dpd.show()
        }

        findViewById<View>(R.id.cvToDate).setOnClickListener {
            val strSelectedBrandsId = tvBrand?.contentDescription.toString()
            val strSelectedVendorsId = tvVendor?.contentDescription.toString()
            setFocusable()
            val c = Calendar.getInstance()
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)

            val dpd = DatePickerDialog(
                getContext(),
                R.style.DialogTheme,
                { _, year1, monthOfYear, dayOfMonth ->
                    // Display Selected date in TextView
                    val selectedToDate = "$year1-${convertString(monthOfYear + 1)}-${convertString(dayOfMonth)}"

                    if (strSelectedBrandsId == "") {
                        Common.showToast(getContext(), getString(R.string.selectBrandFirst))
                        return@DatePickerDialog
                    }
                    if (strSelectedVendorsId == "") {
                        Common.showToast(getContext(), getString(R.string.selectVendorFirst))
                        return@DatePickerDialog
                    }

                    val strSelectedBrandsId = findViewById<View>(R.id.tvBrand).contentDescription.toString()
                    if (Common.isNetworkAvailable(getContext())) {
                        // Changing the to-date also clears the chosen POs and style before the
                        // refetch.
                        strPos = ""
                        getSaveData().setStyleId("")
                        mactvPos?.setText("")
                        // Unlike the from-date, the to-date is not checked against the from-date.
                        findViewById<TextView>(R.id.tvToDate).text = selectedToDate
                        getSaveData().setEtdTo(findViewById<TextView>(R.id.tvToDate).text.toString())
                        getPos(strSelectedBrandsId, strSelectedVendorsId, false, "")
                    } else {
                        Common.showToast(getContext(), getString(R.string.connected))
                    }
                },
                year,
                month,
                day,
            )
            dpd.show()
        }
        cvMMS?.setOnClickListener {
            scheduleAudit()
        }

        findViewById<View>(R.id.cvMinorAql).setOnClickListener {
            setFocusable()
            val selectedMinorAql = findViewById<TextView>(R.id.tvMinorAql).contentDescription.toString()
            val title = getString(R.string.minor_aql)

            // A blank entry is added so the user can clear the minor AQL selection.
            gotoSelectionScreen(getAddBlankKeyToList(alAql), selectedMinorAql, title, 1)
        }

        findViewById<View>(R.id.cvAql).setOnClickListener {
            setFocusable()
            val selectedMajorAql = findViewById<TextView>(R.id.tvAql).contentDescription.toString()
            val title = getString(R.string.critical_aql)

            // A blank entry is added here too, so the critical AQL can be cleared.
            gotoSelectionScreen(getAddBlankKeyToList(alAql), selectedMajorAql, title, 2)
        }

        findViewById<View>(R.id.cvAuditor).setOnClickListener {
            setFocusable()
            val selectedAuditors = findViewById<TextView>(R.id.tvAuditor).contentDescription.toString()
            val title = getString(R.string.auditor)

            gotoSelectionScreen(alAuditors, selectedAuditors, title, 3)
        }

        cvAuditStage?.setOnClickListener {
            setFocusable()
            val selectedAuditStage = findViewById<TextView>(R.id.tvAuditStage).contentDescription.toString()
            val title = getString(R.string.audit_stage)

            gotoSelectionScreen(alAuditStages, selectedAuditStage, title, 4)
        }

        cvBrand?.setOnClickListener {
            setFocusable()
            val selectedBrand = findViewById<TextView>(R.id.tvBrand).contentDescription.toString()
            val title = getString(R.string.brand)

            // A new brand makes the reference, style, colour and size choices stale, so they are
            // cleared. When line items are being edited, they are kept.
            if (!isLineItemsEdit) {
                getSaveData().setRefNo("")
                getSaveData().setStyles("")
                getSaveData().setColorways("")
                getSaveData().setSizes("")
                getSaveData().setStyleId("")
                findViewById<TextView>(R.id.tvRefNo).text = ""
                findViewById<TextView>(R.id.tvStyles).text = ""
                findViewById<TextView>(R.id.tvColors).text = ""
                findViewById<TextView>(R.id.tvSizes).text = ""
            }

            gotoSelectionScreen(alBrands, selectedBrand, title, 5)
        }

        cvVendor?.setOnClickListener {
            setFocusable()
            val strSelectedBrandsId = tvBrand?.contentDescription.toString()
            val selectedVendors = findViewById<TextView>(R.id.tvVendor).contentDescription.toString()
            val title = getString(R.string.vendor)

            val lVendors = ArrayList<KeyValue>()
            if (alBrandVendors.size > 0) {
                for (i in alBrandVendors.indices) {
                    if (alBrandVendors[i].key == strSelectedBrandsId) {
                        // The vendor string "4,9" becomes lookups for the keys "4" and "9" in
                        // lBrandVendors. Each id must match a loaded vendor key exactly.
                        for (vendorId in alBrandVendors[i].value.split(",")) {
                            lVendors.add(lBrandVendors.first { it.key == vendorId })
                        }
                        break
                    }
                }
                gotoSelectionScreen(lVendors, selectedVendors, title, 6)
            } else {
                // When no brand has vendor data yet, the click is retried after 100 ms. It repeats
                // for as long as the saved brand id differs from the shown one.
                Handler().postDelayed(
                    {
                        if (getSaveData().getSelectedBrandId() != strSelectedBrandsId) {
                            cvVendor?.performClick()
                        }
                    },
                    100,
                )
            }
        }

        cvVendorUnit?.setOnClickListener {
            setFocusable()
            val strSelectedVendorId = findViewById<View>(R.id.tvVendor).contentDescription.toString()
            val selectedVendorUnit = cvVendorUnit?.contentDescription.toString()
            val title = getString(R.string.vendor_unit)

            val lVendorUnits = ArrayList<KeyValue>()
            // The unit list is built locally from the vendor id, yet it is offered only when a
            // network is available.
            if (Common.isNetworkAvailable(getContext())) {
                lVendorUnits.clear()
                // Each unit key is "1" or "2", and its label is the vendor id followed by the unit
                // number.
                lVendorUnits.add(KeyValue("1", strSelectedVendorId + " Unit 1"))
                lVendorUnits.add(KeyValue("2", strSelectedVendorId + " Unit 2"))
                gotoSelectionScreen(lVendorUnits, selectedVendorUnit, title, 7)
            } else {
                Common.showToast(getContext(), getString(R.string.connected))
            }
        }

        cvInspectionLevel?.setOnClickListener {
            setFocusable()
            val selectedInspectionLevel = findViewById<TextView>(R.id.tvInspectionLevel).contentDescription.toString()
            val title = getString(R.string.insp_level)

            gotoSelectionScreen(alInspectionLevel, selectedInspectionLevel, title, 8)
        }

        cvStyles?.setOnClickListener {
            // When multiple styles are mandatory, picking a single style is blocked and the user
            // sees an alert.
            if (CUserInfo.getUserInfo().isMultipleStyleMandatory) {
                val myMessage = getString(R.string.ref_disabled)
                popupAlert(this@ScheduleLineActivity, myMessage, object : MyCallbackInterface {
                    override fun onDismiss() {
                    }
                })
                return@setOnClickListener
            }

            setFocusable()
            if (isReferenceLabel) {
                // The saved styles are cleared first, so the reference picker opens with nothing
                // selected.
                getSaveData().setStyles("")
                gotoSelectionScreen(getAddBlankKeyToList(getReferenceNo()), getSaveData().getStyles(), getString(R.string.refs), 9)
            } else {
                gotoSelectionScreen(getAddBlankKeyToList(getStyles()), getSaveData().getStyles(), getString(R.string.styles), 9)
            }
        }

        cvColors?.setOnClickListener {
            // When multiple styles are mandatory, colourways cannot be picked individually.
            if (CUserInfo.getUserInfo().isMultipleStyleMandatory) {
                val myMessage = getString(R.string.colorway_disabled)
                popupAlert(this@ScheduleLineActivity, myMessage, object : MyCallbackInterface {
                    override fun onDismiss() {
                    }
                })
                return@setOnClickListener
            }
            setFocusable()
            gotoSelectionScreen(getAddBlankKeyToList(getColors()), getSaveData().getColorways(), getString(R.string.colors), 10)
        }

        cvSizes?.setOnClickListener {
            // When multiple styles are mandatory, sizes cannot be picked individually.
            if (CUserInfo.getUserInfo().isMultipleStyleMandatory) {
                val myMessage = getString(R.string.size_disabled)
                popupAlert(this@ScheduleLineActivity, myMessage, object : MyCallbackInterface {
                    override fun onDismiss() {
                    }
                })
                return@setOnClickListener
            }
            setFocusable()
            gotoSelectionScreen(getAddBlankKeyToList(getSizes()), getSaveData().getSizes(), getString(R.string.sizes), 11)
        }

        cvProductionLine?.setOnClickListener {
            val layout = layoutInflater.inflate(R.layout.alert_dialog_edittext, findViewById(R.id.flAltDia))

            AlertDialog.Builder(getContext(), R.style.DialogThemeMaterialLight)
                .setTitle(getString(R.string.prod_line))
                .setView(layout)
                .setPositiveButton(
                    getString(R.string.btnOk),
                ) { dialog, _ ->
                    val strText = layout.findViewById<EditText>(R.id.etText).text.toString().trim()
                    // An empty or whitespace-only line name keeps the dialog open and leaves the
                    // previous value unchanged.
                    if (strText.isEmpty()) {
                        Common.showToast(getContext(), getString(R.string.enter_prod_line))
                        return@setPositiveButton
                    }
                    findViewById<TextView>(R.id.tvProductionLine).text = strText
                    dialog.dismiss()
                }
                .setNegativeButton(
                    getString(R.string.btnDismiss),
                ) { dialog, _ -> dialog.dismiss() }
                .show()
        }

        cvAuditDate?.setOnClickListener {
            setFocusable()
            val c = Calendar.getInstance()
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)

            val dpd = DatePickerDialog(
                getContext(),
                R.style.DialogTheme,
                { _, year1, monthOfYear, dayOfMonth ->
                    // Display Selected date in TextView
                    findViewById<TextView>(R.id.tvAuditDate).text = "$year1-${convertString(monthOfYear + 1)}-${convertString(dayOfMonth)}"
                },
                year,
                month,
                day,
            )
            dpd.show()
        }

        cvStartTime?.setOnClickListener {
            setFocusable()
            val c = Calendar.getInstance()
            val hour = c.get(Calendar.HOUR_OF_DAY)
            val min = c.get(Calendar.MINUTE)

            // The false argument gives a 12-hour picker, but the result is always stored in
            // 24-hour HH:mm form.
            val dpd = TimePickerDialog(
                getContext(), R.style.DialogTheme,
                { _, hourOfDay, minute ->
                    findViewById<TextView>(R.id.tvStartTime).text = "${convertString(hourOfDay)}:${convertString(minute)}"
                },
                hour,
                min,
                false,
            )
            dpd.show()
        }

        // scheduleAudit runs once when the listeners are installed, in addition to running on each
        // MMS card tap.
        scheduleAudit()
    }
}
