/*
 * Lets the user change the lot size of one lot stored in the audit's product-quantity file, and
 * lists the line items that make up that lot. On first creation onCreate copies the audit code and
 * optional lot index from the intent into the SaveData view model, and restoreData then reads them
 * back, so the same values apply after the activity is recreated. init fills the header and
 * decides the reference label, getLotData loads the lot and builds one row per line item, and
 * eventCall wires the save button. Saving rereads the file, writes the entered value into the
 * matching lot, marks the file unsynced and closes with RESULT_OK.
 */
package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData
import org.json.JSONArray

/**
 * Edits the lot size of a saved lot; the sample size is stored with the same value.
 */
class AddLotEditSampleSizeActivity : BaseActivity() {

    var llViewMore: LinearLayout? = null
    var tvAuditCode: TextView? = null

    /**
     * Set in init from the login reports and read by getLotData to choose the row label prefix, so
     * init has to run first.
     */
    var isReferenceLabel = false

    var auditData = Audits()
    var sAuditCode = ""
    var progressBox = ProgressBox()

    val saveData: SaveData by viewModels()

    /**
     * Lot key matched case-insensitively against each lot's index; while it stays empty, onCreate
     * skips getLotData.
     */
    var index = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.add_lot_edit_sample_size)
        // Only on first creation; after recreation the view model already holds the audit code and
        // index, so the intent is not read again.
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                // A missing extra makes this throw; the catch below then leaves sAuditCode empty.
                sAuditCode = intent.getStringExtra("AuditCode")!!
                auditData = Common.getAuditData(context!!, sAuditCode)
                saveData.auditCode = sAuditCode

                if (intent.hasExtra("Index")) {
                    index = intent.getStringExtra("Index")!!
                    saveData.index = index
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Runs in both cases, so the fields always come from the view model, whether it was just
        // filled or kept across recreation.
        restoreData()

        init()

        if (!index.equals("", true)) {
            getLotData()
        }

        eventCall()
    }

    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context!!, sAuditCode)
        // Only a non-empty stored index overrides the field, so an audit opened without an "Index"
        // extra keeps index empty.
        if (saveData.index.isNotEmpty()) {
            index = saveData.index
        }
    }

    @SuppressLint("SetTextI18n")
    private fun eventCall() {
        val btnSave = findViewById<Button>(R.id.btnSave)
        btnSave.setOnClickListener {
            // An empty field is rejected before any parsing, with its own message.
            if (findViewById<EditText>(R.id.etLotSize1).text.toString().equals("", true)) {
                Common.showToast(context!!, getString(R.string.ePresentedQty))
                return@setOnClickListener
            }
            try {
                // Values of 1 or less are rejected and cleared; for example "1" or "0" is refused,
                // while "2" passes.
                if (findViewById<EditText>(R.id.etLotSize1).text.toString().toInt() <= 1) {
                    Common.showToast(context!!, getString(R.string.preShouldBe))
                    findViewById<EditText>(R.id.etLotSize1).setText("")
                    findViewById<EditText>(R.id.etLotSize1).requestFocus()
                    return@setOnClickListener
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            /**read*/
            var result = Common.readAuditFile(context!!, sAuditCode, "product-quantity.txt")
            if (result != "") {
                val audits = Gson().fromJson(result, AddLotDetailsActivity.AuditLotInfo::class.java)
                try {
                    var lots = AddLotDetailsActivity.Lots()
                    for (obj in audits.lots!!) {
                        if (obj.index.equals(index, true)) {
                            lots = obj
                            break
                        }
                    }
                    lots.lotSize = findViewById<EditText>(R.id.etLotSize1).text.toString()
                    lots.sampleSize = findViewById<EditText>(R.id.etLotSize1).text.toString()
                    /**save*/
                    audits.syncStatus = "N"
                    result = Gson().toJson(audits)
                    // Only a successful write shows the toast, sets RESULT_OK and closes; on
                    // failure the screen stays open with the entered value.
                    if (Common.writeAuditFile(
                            context!!,
                            result,
                            sAuditCode,
                            "product-quantity.txt",
                            true,
                            true,
                            true
                        )
                    ) {
                        Common.showToast(this, getString(R.string.lotSizeSaved))
                        setResult(RESULT_OK, Intent())
                        finish()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun getLotSize() {
        Common.executeAsyncTask(lifecycleScope, {
            progressBox.show(context!!)
        }, {
            runOnUiThread {
                getLotData()
            }
        }, {
            try {
                progressBox.dialog.hide()
                progressBox.dialog.dismiss()
            } catch (e: Exception) {
                try {
                    e.printStackTrace()
                } catch (ex: Exception) {
                    Common.showToast(context!!, getString(R.string.errorRetry))
                }
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun getLotData() {
        /**read*/
        val result = Common.readAuditFile(context!!, sAuditCode, "product-quantity.txt")
        if (result != "") {
            val audits = Gson().fromJson(result, AddLotDetailsActivity.AuditLotInfo::class.java)
            try {
                for (lot in audits.lots!!) {
                    if (lot.index.equals(index, true)) {
                        // The lot's line item JSON is stored on the save button's
                        // contentDescription and read back below as the source for the rows.
                        findViewById<Button>(R.id.btnSave).contentDescription = lot.lineItems
                        findViewById<EditText>(R.id.etLotSize1).setText(lot.lotSize)
                        break
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val lineItems = findViewById<Button>(R.id.btnSave).contentDescription.toString()

            try {
                val llAddedListItem = findViewById<LinearLayout>(R.id.llLineItems)
                // The text is expected to be a JSON array of objects with "Index", "Id" and
                // "Quantity" keys; a parse error skips every row and the total.
                val jsonArray = JSONArray(lineItems)
                var totalQty = 0
                for (i in 0 until jsonArray.length()) {
                    val lineItemIndex = jsonArray.getJSONObject(i).getString("Index")
                    val lineItemId = jsonArray.getJSONObject(i).getString("Id")
                    val quantity = jsonArray.getJSONObject(i).getString("Quantity")
                    try {
                        // A quantity that is not an integer is left out of the total; for example
                        // "10", "x" and "5" give 15.
                        totalQty += quantity.toInt()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    for (item in auditData.lineItems!!) {
                        // An audit line item matches when this concatenated key and its lineItemId
                        // both equal the entry's values, compared case-insensitively.
                        val itemIndex =
                            "${item.styleId}${item.colorId}${item.poId}${item.lineItemId}"
                        if (lineItemIndex.equals(itemIndex, true) &&
                            lineItemId.equals(item.lineItemId.toString(), true)
                        ) {
                            val llItem = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                                .inflate(R.layout.rv_line_items_model, null) as LinearLayout

                            llItem.findViewById<TextView>(R.id.tvReferenceNo).text =
                                "${getString(R.string.referenceNo1)} ${item.reference}"
                            // Without the reference label flag, the row shows the reference under
                            // the style caption instead.
                            if (!isReferenceLabel) {
                                llItem.findViewById<TextView>(R.id.tvReferenceNo).text =
                                    "${getString(R.string.style)}: ${item.reference}"
                            }
                            llItem.findViewById<CustomCheckBox>(R.id.cbCheck).visibility = View.INVISIBLE
                            llItem.findViewById<TextView>(R.id.tvStyle).text = item.styleNo
                            llItem.findViewById<TextView>(R.id.tvPo).text = item.poNo
                            llItem.findViewById<TextView>(R.id.tvColor).text = item.colorName
                            llItem.findViewById<TextView>(R.id.tvOrderQty).text = "$quantity"
                            llItem.findViewById<TextView>(R.id.tvETDReq).text = item.poEtd
                            llItem.findViewById<TextView>(R.id.tvSize).text = item.sizeName
                            llItem.findViewById<LinearLayout>(R.id.llSize).visibility = View.VISIBLE
                            try {
                                // A second scan looks for audit items that also have the same
                                // quantity; each one found overwrites the size name, so the last
                                // such item wins.
                                for (items in auditData.lineItems!!) {
                                    if (itemIndex.equals(
                                            "${items.styleId}${items.colorId}${items.poId}${items.lineItemId}",
                                            true
                                        ) &&
                                        lineItemId.equals(items.lineItemId.toString(), true) &&
                                        items.quantity.toString().equals(quantity, true)
                                    ) {
                                        llItem.findViewById<TextView>(R.id.tvSize).text = items.sizeName
                                        Log.e(
                                            "indxxxxxxxx",
                                            "$itemIndex : ${items.sizeName} : ${items.lineItemId} : $lineItemId : ${items.colorName} : ${items.quantity}"
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            llAddedListItem.addView(llItem)
                            // Only the first matching audit item adds a row, so each JSON entry
                            // gives at most one row.
                            break
                        }
                    }
                }
                // The total covers every entry with a numeric quantity, even entries that matched
                // no audit item and so have no row.
                findViewById<TextView>(R.id.tvOrderQty1).text = "$totalQty"
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**Init*/
    @SuppressLint("SetTextI18n")
    private fun init() {
        /**viewMore*/
        llViewMore = findViewById(R.id.llViewMore)
        /**tvAuditCode*/
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode

        try {
            // A failure while filling the "view more" area is caught, so the rest of init still
            // runs.
            Common.setViewMore(context!!, llViewMore!!, auditData)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The flag ends up true only if some report with this audit's report id has referenceLabel
        // "Y"; the labelled return stops the scan at the first such report.
        isReferenceLabel = false
        run loop1@{
            // Any null along this chain throws, and nothing in init catches it.
            Common.getLoginData(context!!)
                .data!!.loginData!!.quonda!!
                .reports!!.forEach {
                    if (auditData.reportId.toString().equals(it.id.toString(), true)) {
                        if (it.referenceLabel.equals("Y", true)) {
                            isReferenceLabel = true
                            return@loop1
                        } else {
                            isReferenceLabel = false
                        }
                    }
                }
        }
    }
}
