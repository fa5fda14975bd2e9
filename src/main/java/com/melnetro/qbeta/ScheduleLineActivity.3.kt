package com.melnetro.qbeta

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.ArrayAdapter
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox

class ScheduleLineActivity : BaseActivity() {
    private var strPos: String? = null
    private var sFromDate: String? = null
    private var sToDate: String? = null

    private var auditCode: String? = null
    private var reportId: String? = null

    private var isLineItemsEdit: Boolean = false
    private var isPoStyle: Boolean = false
    private var isEditAudit: Boolean = false
    private var isPoSearch: Boolean = false
    private var isPoSearchDataRetain: Boolean = false

    private var sAllPos: ArrayList<String> = ArrayList()
    private var alAllPos: ArrayList<KeyValue> = ArrayList()

    private var mactvPos: MultiAutoCompleteTextView? = null
    private var aaPos: ArrayAdapter<String>? = null

    private var isDataLoad: Boolean = false
    private var tvAuditDate: TextView? = null
    private var tvStartTime: TextView? = null
    private var tvEndTime: TextView? = null

    // Fills the PO/style suggestions from the search result intent and reloads the POs.
    private fun loadIntentData(intent: Intent, pBox: ProgressBox) {
        setVendorDependentData(intent.getStringExtra("VendorId").toString(),
            intent.getStringExtra("Vendor").toString(), true)
        // Both lists are cleared before refilling so alAllPos and sAllPos stay the same length and
        // in the same order; the adapter shows sAllPos while alAllPos keeps the matching ids.
        alAllPos.clear()
        sAllPos.clear()
        try {
            if (Common.getLoginData(context).data?.loginData?.user?.type.equals("HB", true)) {
                // A login type of "HB" (any case) labels each suggestion with its Desc entry;
                // other users get the Style entry. StyleId and Desc are split on commas and paired
                // by index, so a Desc with fewer entries than StyleId throws IndexOutOfBounds,
                // which the catch swallows after adding the pairs before it.
                val lstStyleName = intent.getStringExtra("StyleId")!!.split(",")
                val styleNameList: ArrayList<String> = ArrayList(lstStyleName)
                val lstDesc = intent.getStringExtra("Desc")!!.split(",")
                val descList: ArrayList<String> = ArrayList(lstDesc)
                for (i in styleNameList.indices) {
                    alAllPos.add(KeyValue(styleNameList[i], descList[i]))
                    sAllPos.add(descList[i])
                }
            } else {
                val lstStyleName = intent.getStringExtra("StyleId")!!.split(",")
                val styleNameList: ArrayList<String> = ArrayList(lstStyleName)
                val lstStyle = intent.getStringExtra("Style")!!.split(",")
                val styleList: ArrayList<String> = ArrayList(lstStyle)
                for (i in styleNameList.indices) {
                    alAllPos.add(KeyValue(styleNameList[i], styleList[i]))
                    sAllPos.add(styleList[i])
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A missing extra is stored as the text "null" here, because toString() on a null String?
        // yields "null" instead of throwing.
        saveData.styleId = intent.getStringExtra("StyleId").toString()
        saveData.desc = intent.getStringExtra("Desc").toString()
        saveData.style = intent.getStringExtra("Style").toString()
        saveData.po = intent.getStringExtra("Po").toString()

        aaPos =
            ArrayAdapter(this@ScheduleLineActivity,
                R.layout.multi_auto_complete_text_model,
                R.id.tvItem,
                sAllPos)

        try {
            // The dialog is closed before the adapter and text are set; any failure while closing
            // is only logged so the field still gets filled.
            pBox.dialog.dismiss()
            pBox.dialog.hide()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        mactvPos?.setAdapter(aaPos)
        if (Common.getLoginData(context).data?.loginData?.user?.type.equals("HB", true)) {
            strPos = intent.getStringExtra("StyleId").toString()
            // The trailing comma ends the last token so the multi-select field treats the preset
            // entry as complete and starts a fresh one.
            mactvPos?.setText("${intent.getStringExtra("Desc")},")
        } else {
            strPos = intent.getStringExtra("StyleId").toString()
            mactvPos?.setText("${intent.getStringExtra("Style")},")
        }

        // Vendor data is applied before the POs are requested because that call resets the lists
        // this request fills.
        getPos(intent.getStringExtra("BrandId").toString(),
            intent.getStringExtra("VendorId").toString(),
            true,
            intent.getStringExtra("Po").toString())
    }

    private fun restore() {
        auditCode = saveData.auditCode
        reportId = saveData.reportId
    }

    private fun restoreData() {
        // Runs only while isDataLoad is false, so saved selections are not re-applied over ones
        // the user has already changed.
        if (!isDataLoad) {
            auditCode = saveData.auditCode

            isEditAudit = saveData.isEdit
            if (isEditAudit) {
                getEditData(auditCode.toString())
                isLineItemsEdit = true
            }

            if (saveData.reportId.isNotEmpty()) {
                setReportDependentData(saveData.reportId, saveData.reportName)
            }

            isPoSearchDataRetain = saveData.isPoSearchDataRetain

            val pBox = ProgressBox()
            pBox.show(this@ScheduleLineActivity)

            // Saved selections are applied after a delay so the dependent lists can load first.
            Handler().postDelayed({
                if (saveData.stageId.isNotEmpty()) {
                    setAuditStageDependentData(saveData.stageId, saveData.stage)
                }
                if (saveData.brandId.isNotEmpty()) {
                    setBrandDependentData(saveData.brandId, saveData.brand, true)
                }
                if (saveData.vendorId.isNotEmpty()) {
                    setVendorDependentData(saveData.vendorId, saveData.vendor, true)
                }
                if (saveData.unitId.isNotEmpty()) {
                    // This empty delayed block does nothing; the unit is applied right away below.
                    Handler().postDelayed({
                    }, 350)
                    setVendorUnitDependentData(saveData.unitId, saveData.unit)
                }
                // Style text is restored with the cursor placed at its end, and the POs are
                // fetched using the saved style ids.
                if (saveData.style.isNotEmpty()) {
                    mactvPos?.setText(saveData.style)
                    mactvPos?.setSelection(saveData.style.length)

                    strPos = saveData.styleId
                    getPos(saveData.brandId, saveData.vendorId, false, strPos)
                }
                if (saveData.lineId.isNotEmpty()) {
                    setLineDependentData(saveData.lineId, saveData.line)
                }
                if (saveData.majorAqlId.isNotEmpty()) {
                    setMajorAqlDependentData(saveData.majorAqlId, saveData.majorAql)
                }
                if (saveData.minorAqlId.isNotEmpty()) {
                    setMinorAqlDependentData(saveData.minorAqlId, saveData.minorAql)
                }
                if (saveData.etdTo.isNotEmpty()) {
                    sToDate = saveData.etdTo
                }
                if (saveData.etdFrom.isNotEmpty()) {
                    sFromDate = saveData.etdFrom
                }
                if (saveData.lineItemsId.isNotEmpty()) {
                    setLineItems(saveData.lineItemsId, "")
                }
                if (saveData.dateTime.isNotEmpty()) {
                    tvAuditDate?.text = saveData.dateTime
                }
                if (saveData.startTime.isNotEmpty()) {
                    tvStartTime?.text = saveData.startTime
                }
                if (saveData.endTime.isNotEmpty()) {
                    tvEndTime?.text = saveData.endTime
                }
                // The progress box shown above is closed only here, about two seconds later,
                // whatever was restored.
                try {
                    pBox.dialog.dismiss()
                    pBox.dialog.hide()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 2000)

            // Retained PO-search data rebuilds the suggestions after 1000 ms, so it runs before
            // the 2000 ms restore above; that restore can then overwrite the field text with
            // saveData.style.
            if (isPoSearchDataRetain) {
                isPoStyle = false
                isPoSearch = true

                if (saveData.styleId.isNotEmpty()) {
                    Handler().postDelayed({
                        setVendorDependentData(saveData.vendorId, saveData.vendor, true)
                        alAllPos.clear()
                        sAllPos.clear()
                        try {
                            // Same pairing rule as loadIntentData: the ids in styleId and the
                            // labels in desc or style are split on commas and matched by index,
                            // and an index mismatch is caught and logged.
                            if (Common.getLoginData(context).data?.loginData?.user?.type.equals("HB",
                                    true)) {
                                val lstStyleName = saveData.styleId.split(",")
                                val styleNameList: ArrayList<String> = ArrayList(lstStyleName)
                                val lstDesc = saveData.desc.split(",")
                                val descList: ArrayList<String> = ArrayList(lstDesc)
                                for (i in styleNameList.indices) {
                                    alAllPos.add(KeyValue(styleNameList[i], descList[i]))
                                    sAllPos.add(descList[i])
                                }
                            } else {
                                val lstStyleName = saveData.styleId.split(",")
                                val styleNameList: ArrayList<String> = ArrayList(lstStyleName)
                                val lstStyle = saveData.style.split(",")
                                val styleList: ArrayList<String> = ArrayList(lstStyle)
                                for (i in styleNameList.indices) {
                                    alAllPos.add(KeyValue(styleNameList[i], styleList[i]))
                                    sAllPos.add(styleList[i])
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        aaPos =
                            ArrayAdapter(this@ScheduleLineActivity,
                                R.layout.multi_auto_complete_text_model,
                                R.id.tvItem,
                                sAllPos)
                        mactvPos?.setAdapter(aaPos)
                        // The trailing comma closes the token in the multi-select field, as in
                        // loadIntentData.
                        if (Common.getLoginData(context).data?.loginData?.user?.type.equals("HB",
                                true)) {
                            strPos = saveData.styleId.toString()
                            mactvPos?.setText("${saveData.desc},")
                        } else {
                            strPos = saveData.styleId.toString()
                            mactvPos?.setText("${saveData.style},")
                        }

                        getPos(saveData.brandId.toString(),
                            saveData.vendorId.toString(),
                            true,
                            saveData.po.toString())
                    }, 1000)
                }
            }
        }
    }

    private fun resetLineItems() {

        (findViewById<View>(R.id.tvLineItems) as TextView).apply {
            // The label goes back to its prompt, and the content description, which holds the
            // selection, is emptied.
            text = getString(R.string.selectLineItems)
        }
        findViewById<View>(R.id.cvLineItems).contentDescription = ""
    }

}
