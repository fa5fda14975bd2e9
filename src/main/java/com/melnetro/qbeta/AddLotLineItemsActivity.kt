/*
 * Lets the user pick line items for an audit, derive the sizes they cover, set lot and sample
 * sizes, and save the result as one lot inside the audit's "product-quantity.txt" JSON file.
 * onCreate stores the audit code and an optional lot index in the SaveData view model, restoreData
 * reads them back, init binds views and wires listeners, and getLotData refills everything when an
 * existing lot is being edited. onActivityResult turns the keys returned by
 * SelectLineItemsActivity into a size list shown by the RVCheckBoxes adapter. The adapter,
 * selectAllSizes and the save path share checkedDataSizes, strSizes, strSizesID and tvSize's text
 * and contentDescription. saveLotSize writes the file and finishes with RESULT_OK.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.melnetro.qbeta.AddLotDetailsActivity.AuditLotInfo
import com.melnetro.qbeta.AddLotDetailsActivity.Lots
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * Screen for adding or editing one lot. Several views double as state holders through
 * contentDescription: cvLineItems holds the comma-joined quantity Ids, cvSize holds the
 * comma-joined line item keys, and tvSize holds the comma-joined size ids. The save code reads
 * these back, so they must stay in step with the string fields below.
 */
class AddLotLineItemsActivity : BaseActivity() {

    /**
     * Sum of LotSize over the stored lots whose Index differs from sTimeStamp, filled once by
     * getLotSize. eventCall copies it when the listeners are wired, so later changes here do not
     * reach the text watcher.
     */
    var iTotalLotSize = 0
    /**
     * Sample size of the lot being edited, read in getLotData only when the audit allows editing
     * it; the save check compares the new entry against it.
     */
    var iSampleSize = 0

    /**
     * While true, resetSizes returns at once. getLotData clears it at its end and onCreate sets it
     * right after, so it stays true for the rest of an edit session.
     */
    var isEditLoadData = false

    var tvAuditCode: TextView? = null
    var customCheckBoxSizes: CustomCheckBox? = null
    var sAuditCode = ""
    var auditData = Audits()
    /**
     * Request code sent with the line item picker and checked in onActivityResult.
     */
    private val SELECT_LINE_ITEMS = 1240
    /**
     * Set true when a single size is auto-selected, false when the list offers several sizes.
     */
    var isSelectedAllSizes = false
    var etLotsize: EditText? = null
    var btnSave: Button? = null
    var tvLotPrompt: TextView? = null
    var tvSize: TextView? = null
    var ivSize: ImageView? = null
    var cvSize: CardView? = null
    var elSize: ExpandableLayout? = null
    var rvSize: RecyclerView? = null
    var rvCheckBoxesAdapterSizes: RVCheckBoxes? = null
    /**
     * Select-all state read by the adapter: new or rebound rows start checked while it is true.
     */
    var isSelectedSizes = false
    /**
     * Distinct sizes of the chosen line items, ordered by the audit's size position; this is the
     * list the adapter shows.
     */
    var alSizes = ArrayList<KeyValue>()
    /**
     * Ids of the ticked sizes, in tick order. The adapter, selectAllSizes and getLotData all edit
     * this same list, and the joined text in tvSize follows its order.
     */
    var checkedDataSizes: ArrayList<String> = ArrayList()
    /**
     * One entry per matching line item, so a size repeats once per line item that carries it; it
     * is deduplicated by size id before it fills alSizes.
     */
    var alSizeId = ArrayList<Information>()
    /**
     * One-element array so the adapter and listeners can flip it; true while "select all sizes" is
     * on.
     */
    val checkCCSizes = booleanArrayOf(false)
    /**
     * True while the size panel is expanded; the cvSize click toggles it together with the arrow
     * rotation.
     */
    val checkSizes = booleanArrayOf(false)
    /**
     * Quantity rows returned by the picker, each with "Quantity" and "Id". They are saved as the
     * lot's lineItems and sent back to the picker when it is reopened.
     */
    var jaQty = JSONArray()
    var sTimeStamp = ""
    /**
     * Display names of the selected sizes joined with ", "; the save button refuses to save while
     * this is empty.
     */
    var strSizes = ""
    /**
     * Ids of the selected sizes joined with ",", in the same order as strSizes.
     */
    var strSizesID = ""
    var sStyleIds = ""
    var sStyles = ""
    var sPos = ""
    var sPoIds = ""
    var sColors = ""
    var sColorIds = ""
    var sReferenceNo = ""
    /**
     * Position of the selected size in the audit's size list; 99999 stays when no match is found,
     * and the value is stored as the lot's sizePos.
     */
    var iSizePos = 99999

    /**
     * Holds the audit code and lot index across recreation, so onCreate only reads the intent on
     * the first launch.
     */
    val saveData: SaveData by viewModels()

    /**
     * Index of the lot being edited; an empty value means a new lot is being added.
     */
    var index = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_add_lot_line_items)
        // On recreation the bundle is non-null and the intent is skipped; restoreData then takes
        // the values from saveData. A missing AuditCode extra throws at !!, and the exception is
        // only logged.
        if (savedInstanceState == null) {
            try {
                // clear data
                saveData.clear()
                sAuditCode = intent.getStringExtra("AuditCode")!!
                auditData = Common.getAuditData(context, sAuditCode)
                saveData.auditCode = sAuditCode
                if (intent.hasExtra("Index")) {
                    index = intent.getStringExtra("Index")!!
                    saveData.index = index
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Must run before init, because init shows sAuditCode and reads auditData to set up the
        // sample size row and cache the audit.
        restoreData()
        init()
        // A non-empty index means edit mode: the stored lot is loaded into the views that init has
        // just bound.
        if (!index.equals("", true)) {
            getLotData()
            isEditLoadData = true
        }
    }

    /**
     * Reloads auditData on every call. The index is taken only when saveData holds one, so an
     * empty saved index leaves the field unchanged.
     */
    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)
        if (saveData.index.isNotEmpty())
            index = saveData.index
    }

    /**
     * Finds the stored lot whose index matches (ignoring case) and copies its fields into the
     * views and strings. It then rebuilds the size list from the line item keys, using the same
     * steps as onActivityResult, so a reopened lot shows its sizes and ticks. A missing or empty
     * file leaves the screen as init set it.
     */
    private fun getLotData() {
        val strLotData = Common.readAuditFile(context, sAuditCode, "product-quantity.txt")
        if (strLotData != "") {
            val obj = Gson().fromJson(strLotData, AddLotDetailsActivity.AuditLotInfo::class.java)
            // Called before the loop; in edit mode isEditLoadData is already false here on the
            // first load, so this clears any size state first.
            resetSizes()
            try {
                val arrLots = obj.lots!!
                for (lots in arrLots) {
                    if (lots.index.equals(index, true)) {
                        sStyles = lots.styles.toString()
                        sStyleIds = lots.styleIds.toString()

                        Log.e("reffffffff1", lots.index.toString() + " : " + index + " : " + lots.lineItems.toString())

                        try {
                            var strStyles = ""
                            val strLineItems = lots.lineItems
                            // Each stored lineItems row carries an "Index" value. These values are
                            // joined into the key list that is kept in cvSize and read again
                            // further down.
                            val jArray = JSONArray(strLineItems)
                            for (i in 0 until jArray.length()) {
                                strStyles = strStyles + jArray.getJSONObject(i).getString("Index") + ","
                            }
                            // Drops the trailing comma, e.g. "a,b," becomes "a,b". With no rows
                            // the substring throws and e1 logs it, so neither contentDescription
                            // is set.
                            strStyles = strStyles.substring(0, strStyles.length - 1)
                            findViewById<View>(R.id.cvLineItems).contentDescription = lots.lineItemIds
                            findViewById<View>(R.id.cvSize).contentDescription = strStyles

                            Log.e("reffffffff--1", strStyles + " : " )

                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }

                        try {
                            // The stored size ids are restored as ticked entries, without
                            // duplicates, so onBindViewHolder shows them checked.
                            val strSizeIds = lots.sizeIds!!
                            val strSizesId = strSizeIds.split(",".toRegex()).toTypedArray()
                            for (i in strSizesId.indices) {
                                if (!checkedDataSizes.contains(strSizesId[i])) {
                                    checkedDataSizes.add(strSizesId[i])
                                }
                            }
                            lots.po = lots.po
                            sPoIds = lots.poIds.toString()
                            strSizes = lots.sizes.toString()
                            strSizesID = lots.sizeIds.toString()
                            sColors = lots.colorsName.toString()
                            sColorIds = lots.colors.toString()
                            tvSize?.text = lots.sizes
                            // setText triggers the lot size TextWatcher wired in eventCall, which
                            // only logs its computed limits and adjusts the prompt.
                            etLotsize?.setText(lots.lotSize)
                            tvSize?.contentDescription = lots.sizeIds
                            // lots.sizePos!! throws when absent; the catch then skips every
                            // remaining assignment in this block, including the lot size and
                            // sample size.
                            iSizePos = lots.sizePos!!
                            jaQty = JSONArray(lots.lineItems.toString())
                            etLotsize?.setText(lots.lotSize)
                            sReferenceNo = lots.reference.toString()
                            // The sample size is restored only when the audit marks it editable. A
                            // missing value throws at !! and is caught with the rest of this
                            // block.
                            if (auditData.editSampleSize.equals("Y", true)) {
                                findViewById<EditText>(R.id.etSampleSize).setText(lots.sampleSize)
                                iSampleSize = lots.sampleSize!!.toInt()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Only the first lot with the matching index is used.
                        break
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val strStyles = StringBuilder()
            val strStyleIds = StringBuilder()
            val strPos = StringBuilder()
            val strPoIds = StringBuilder()
            val strColors = StringBuilder()
            val strColorIds = StringBuilder()
            val checkStyles = ArrayList<String>()
            val checkStyleIds = ArrayList<String>()
            val checkPos = ArrayList<String>()
            val checkPoIds = ArrayList<String>()
            val checkColors = ArrayList<String>()
            val checkColorIds = ArrayList<String>()
            val checkReference = ArrayList<String>()
            val strReferenceNo = StringBuilder()

            // Reads back the keys placed on cvSize above; each key is matched against the audit's
            // line items below.
            val strSelected = findViewById<View>(R.id.cvSize).contentDescription.toString()

            val arrSelected = strSelected.split(",").toTypedArray()
            findViewById<TextView>(R.id.tvLineItems).text = (arrSelected.size.toString() + " " +
                    getString(R.string.lineItemsSelected))

            try {
                val lineItemsData = auditData.lineItems
                var strIndex: String
                // Each line item's key concatenates styleId, colorId, poId and lineItemId with no
                // separator. For example 12, 3, 45 and 6 give "123456", which must equal a
                // selected key ignoring case. The sort by sizeId only affects the order of
                // alSizeId; the final order comes from size positions later.
                for (line in lineItemsData?.sortedBy { it.sizeId }!!) {
                    strIndex = line.styleId.toString() + line.colorId +
                            line.poId + line.lineItemId
                    Log.e(
                        "reffffffff",
                        strReferenceNo.toString() + " : " + strStyleIds + " ; " + strIndex
                    )
                    for (i in arrSelected.indices) {
                        if (arrSelected[i].equals(strIndex, true)) {
                            val sizeId = line.sizeId.toString()
                            val sizeName = line.sizeName!!
                            val styleId = line.styleId.toString()
                            val colorId = line.colorId.toString()
                            // get size position
                            var sizePos = 99999
                            for (size in auditData.sizes!!) {
                                if (sizeId.equals(size.id.toString(), true)) {
                                    sizePos = size.position!!
                                    break
                                }
                            }
                            val info = Information()
                            info.setStyleId(styleId)
                            info.setColorId(colorId)
                            info.setSize(sizeName)
                            info.setSizeId(sizeId)
                            info.setISizePosition(sizePos)
                            alSizeId.add(info)
                            // Each check list keeps the first occurrence of a value, so every
                            // joined string below lists unique values in line item order with a
                            // trailing comma.
                            if (!checkStyleIds.contains(styleId)) {
                                checkStyleIds.add(styleId)
                                strStyleIds.append(styleId).append(",")
                            }
                            if (!checkColorIds.contains(colorId)) {
                                checkColorIds.add(colorId)
                                strColorIds.append(colorId).append(",")
                            }
                            if (!checkPoIds.contains(line.poId.toString())) {
                                checkPoIds.add(line.poId.toString())
                                strPoIds.append(line.poId.toString()).append(",")
                            }
                            if (!checkPos.contains(line.poNo.toString())) {
                                checkPos.add(line.poNo.toString())
                                strPos.append(line.poNo.toString()).append(",")
                            }
                            if (!checkStyles.contains(line.styleNo.toString())) {
                                checkStyles.add(line.styleNo.toString())
                                strStyles.append(line.styleNo.toString()).append(",")
                            }
                            if (!checkColors.contains(line.colorName.toString())) {
                                checkColors.add(line.colorName.toString())
                                strColors.append(line.colorName.toString()).append(",")
                            }
                            if (!checkReference.contains(line.reference)) {
                                checkReference.add(line.reference.toString())
                                strReferenceNo.append(line.reference).append(",")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                // Trimming the references is wrapped on its own: with no matching line items the
                // builder is empty, substring throws and is logged, and sReferenceNo stays at the
                // empty joined text.
                sReferenceNo = strReferenceNo.toString()
                sReferenceNo = sReferenceNo.substring(0, strReferenceNo.length - 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Drops the trailing comma from each joined list, e.g. "7,9," becomes "7,9".
            sStyleIds = strStyleIds.toString()
            sStyleIds = sStyleIds.substring(0, strStyleIds.length - 1)
            sPoIds = strPoIds.toString()
            sPoIds = sPoIds.substring(0, strPoIds.length - 1)
            sColorIds = strColorIds.toString()
            sColorIds = sColorIds.substring(0, strColorIds.length - 1)

            sStyles = strStyles.toString()
            sStyles = sStyles.substring(0, strStyles.length - 1)
            sPos = strPos.toString()
            sPos = sPos.substring(0, strPos.length - 1)
            sColors = strColors.toString()
            sColors = sColors.substring(0, strColors.length - 1)

            val alPrev = ArrayList<KeyValue>()
            val alFinal = ArrayList<KeyValue>()
            try {
                for (i in alSizeId.indices) {
                    val key = alSizeId[i].getSizeId()
                    val value = alSizeId[i].getSize()!!
                    alPrev.add(KeyValue(key, value))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Keeps the first entry for each size id. For example, three line items with sizes 5,
            // 3 and 5 give the entries 5 and 3.
            for (prev in alPrev) {
                var addToList = true
                for (fin in alFinal) {
                    if (fin.key.equals(prev.key) || fin == prev) {
                        addToList = false
                        break
                    }
                }
                if (addToList) {
                    alFinal.add(prev)
                }
            }
            // Re-orders the unique sizes by the audit's size position and drops ids the audit does
            // not list. For example, id 5 at position 2 and id 3 at position 1 give the order 3,
            // 5.
            for (size in auditData.sizes?.sortedBy { it.position }!!) {
                for (i in alFinal.indices) {
                    if (size.id.toString().equals(alFinal[i].key, true)) {
                        this.alSizes.add(
                            KeyValue(
                                alFinal[i].key.toString(),
                                alFinal[i].value
                            )
                        )
                        break
                    }
                }
            }
            this.alSizes = Common.noRepeat(this.alSizes)

            // A single size is auto-selected: the select-all box is hidden and the name and id are
            // taken directly. tvSize's id list was already restored from the stored lot above.
            if (this.alSizes.size == 1) {
                customCheckBoxSizes?.visibility = View.GONE
                findViewById<View>(R.id.tvSizesAll).visibility = View.GONE
                tvSize?.text = this.alSizes[0].value
                strSizes = this.alSizes[0].value.toString()
                strSizesID = this.alSizes[0].key.toString()
                rvSize?.layoutManager = LinearLayoutManager(this)
                rvCheckBoxesAdapterSizes = RVCheckBoxes(this, alSizes, "Sizes")
                rvSize?.adapter = rvCheckBoxesAdapterSizes
                rvSize?.isNestedScrollingEnabled = false
                isSelectedAllSizes = true
                rvCheckBoxesAdapterSizes?.notifyDataSetChanged()
            } else {
                customCheckBoxSizes?.visibility = View.VISIBLE
                findViewById<View>(R.id.tvSizesAll).visibility = View.VISIBLE
                isSelectedAllSizes = false
                customCheckBoxSizes?.isChecked = false
                checkCCSizes[0] = false
            }

            // Any non-empty list gets a fresh adapter; in the single-size case this replaces the
            // one created just above.
            if (this.alSizes.size > 0) {
                rvSize?.layoutManager = LinearLayoutManager(this)
                rvCheckBoxesAdapterSizes = RVCheckBoxes(this, alSizes, "Sizes")
                rvSize?.adapter = rvCheckBoxesAdapterSizes
                rvSize?.isNestedScrollingEnabled = false
                rvCheckBoxesAdapterSizes?.notifyDataSetChanged()
            }
            // Applies the same visibility rule again after the adapter swap: the select-all
            // controls are hidden only for a single size.
            if (this.alSizes.size == 1) {
                customCheckBoxSizes?.visibility = View.GONE
                findViewById<View>(R.id.tvSizesAll).visibility = View.GONE
            } else {
                customCheckBoxSizes?.visibility = View.VISIBLE
                findViewById<View>(R.id.tvSizesAll).visibility = View.VISIBLE
            }

            rvCheckBoxesAdapterSizes?.notifyDataSetChanged()
            // When every listed size was stored as ticked, selectAllSizes runs with checkCCSizes
            // false. It therefore takes its select branch, turns select-all on and rebuilds the
            // size text from alSizes.
            if (this.alSizes.size == checkedDataSizes.size) {
                selectAllSizes()
            }
        }
        // onCreate sets this back to true right after this method returns.
        isEditLoadData = false
    }

    /**
     * Wires the lot size watcher, the two card clicks, the select-all box and the save button.
     * init calls getLotSize first, so the total captured on the next line already includes the
     * stored lots.
     */
    private fun eventCall() {
        val finalITotalLotSize = iTotalLotSize
        etLotsize?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {

                try {
                    //5% of order qty
                    val tempOrderQty = ((auditData.orderQty!! * 5) / 100)
                    val iOrderQtyPlus = (auditData.orderQty!! + tempOrderQty)
                    val iOrderQtyMinus = (auditData.orderQty!! - tempOrderQty)
                    val iSizePlus = iOrderQtyPlus - finalITotalLotSize
                    val iSizeMinus = iOrderQtyMinus - finalITotalLotSize

                    // Empty text makes parseInt throw, so clearing the field ends here through the
                    // catch.
                    val iEditValue = Integer.parseInt(etLotsize?.text.toString())
                    Log.e("AppLots", "tempOrderQty: " + tempOrderQty + " iOrderQtyPlus: " + iOrderQtyPlus + " iOrderQtyMinus: " + iOrderQtyMinus
                            +" iSizePlus: " + iSizePlus + " iSizeMinus: " + iSizeMinus + " iEditValue: " + iEditValue + " finalITotalLotSize: " + finalITotalLotSize)
                    if (etLotsize!!.length() > 0) {
                        // A zero or negative entry is wiped. That setText runs this watcher again
                        // with empty text, which ends at the parse above.
                        if (iEditValue <= 0) {
                            etLotsize?.setText("")
                            etLotsize?.requestFocus()
                        } else if (finalITotalLotSize > 0) {
                            if ((iEditValue > iSizePlus) || (iEditValue < iSizeMinus))
                                tvLotPrompt?.visibility = View.GONE
                            else
                                tvLotPrompt?.visibility = View.GONE
                        } else {
                            if ((iEditValue > iOrderQtyPlus) || (iEditValue < iOrderQtyMinus))
                                tvLotPrompt?.visibility = View.GONE
                            else
                                tvLotPrompt?.visibility = View.GONE
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
        })

        // The soft keyboard gets no text input type, because the lot size is filled in code from
        // the chosen quantities.
        etLotsize?.inputType = InputType.TYPE_NULL
        findViewById<View>(R.id.cvLineItems).setOnClickListener {
            // Editing is locked for an existing lot when the audit lets the sample size be edited;
            // the same check guards the size card.
            if (auditData.editSampleSize.equals("Y", true) && !index.equals("", true)) {
                return@setOnClickListener
            }
            val intent = Intent(applicationContext, SelectLineItemsActivity::class.java)
            intent.putExtra("RefNo", "")
            intent.putExtra("AuditCode", sAuditCode)
            intent.putExtra("Qty", jaQty.toString())
            intent.putExtra("ReportId", auditData.reportId.toString())
            // Passes the keys currently kept on cvSize, together with the current quantities, to
            // the picker.
            intent.putExtra("Selected", findViewById<View>(R.id.cvSize).contentDescription.toString())
            startActivityForResult(intent, SELECT_LINE_ITEMS)
        }
        findViewById<View>(R.id.cvSize).setOnClickListener {
            if (auditData.editSampleSize.equals("Y", true) && !index.equals("", true)) {
                return@setOnClickListener
            }
            // Sizes come only from chosen line items, so an empty list shows a prompt instead of
            // expanding the panel.
            if (alSizes.isEmpty()) {
                Common.showToast(context, getString(R.string.selectLineItemsFirst))
            } else {
                if (!checkSizes[0]) {
                    ivSize?.animate()?.rotation(180F)?.start()
                    elSize?.expand(true)
                    checkSizes[0] = true
                } else {
                    ivSize?.animate()?.rotation(0F)?.start()
                    elSize?.collapse(true)
                    checkSizes[0] = false
                }
            }
        }
        customCheckBoxSizes?.setOnClickListener { selectAllSizes() }

        btnSave?.setOnClickListener {

            // Checks run in order: line items, then sizes, then sample size not above the lot
            // size, then the cumulative sample rule. The first failure shows a toast and stops the
            // save.
            if (findViewById<View>(R.id.cvLineItems).contentDescription.toString().equals("", true)) {
                Common.showToast(context, getString(R.string.selectLineItemsFirst))
                return@setOnClickListener
            }
            if (strSizes.equals("", true)) {
                Common.showToast(context, getString(R.string.selectSizesFirst))
                return@setOnClickListener
            }
            val iValue = Integer.parseInt(etLotsize?.text.toString())
            // Applies only while the sample size row is shown. For example, lot 80 with sample 100
            // is rejected and the sample field is cleared.
            if (findViewById<EditText>(R.id.etSampleSize).text.toString() != "" && Integer.parseInt(findViewById<EditText>(R.id.etSampleSize).text.toString()) > iValue &&
                findViewById<View>(R.id.llSampleSize).visibility == View.VISIBLE) {
                Common.showToast(context, getString(R.string.sampleSizeShould))
                findViewById<EditText>(R.id.etSampleSize).setText("")
                findViewById<EditText>(R.id.etSampleSize).requestFocus()
                return@setOnClickListener
            }
            if(auditData.editSampleSize.equals("Y", true)){
                // Total sample size across the audit's lots, as reported by Common.getLotData; it
                // stays null when that value is absent.
                var iCumulativePlusCurrent: Int? = null
                Common.getLotData(context, sAuditCode).cumulativeSampleSize?.let {
                    iCumulativePlusCurrent = Integer.parseInt(it)
                }

                if (findViewById<EditText>(R.id.etSampleSize).text.toString().equals("", true)) {
                    Common.showToast(context, getString(R.string.enterSampleSize))
                    return@setOnClickListener
                }
                try {
                    // Only checked when the sample size is lowered. The total after the change is
                    // the cumulative value minus the reduction. For example, cumulative 10, old 5
                    // and new 3 give 8, which passes; cumulative 3, old 5 and new 2 give 0, which
                    // is rejected. A null cumulative value throws at !!, and the check is skipped
                    // through the catch.
                    if (Integer.parseInt(findViewById<EditText>(R.id.etSampleSize).text.toString()) <= iSampleSize) {
                        val iFinalSampleSize = iCumulativePlusCurrent!! - (iSampleSize - Integer.parseInt(findViewById<EditText>(R.id.etSampleSize).text.toString()))
                        if (iFinalSampleSize < 2) {
                            Common.showToast(context, getString(R.string.sampleSizeShouldBe))
                            findViewById<EditText>(R.id.etSampleSize).setText("")
                            findViewById<EditText>(R.id.etSampleSize).requestFocus()
                            return@setOnClickListener
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }

            saveLotSize()
        }
    }

    /**
     * Handles the picker's result: "Key" holds the selected line item keys, and "Qty" holds the
     * JSON rows with Quantity and Id. A Key of "" or "0" leaves the current selection as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && requestCode == SELECT_LINE_ITEMS) {
            val strSelected = data?.getStringExtra("Key")
            data?.getStringExtra("Ids")
            val jaSelected = data?.getStringExtra("Qty")
            var strStyleIds = ""
            if (!strSelected.equals("", true) && !strSelected.equals("0", true)) {
                // Clears the size selection inline, the same way resetSizes does but without its
                // edit-mode guard, because new line items invalidate the old sizes.
                strSizesID = ""
                strSizes = ""
                alSizes.clear()
                tvSize?.text = getString(R.string.selectSizes)
                checkedDataSizes.clear()
                ivSize?.animate()?.rotation(0F)?.start()
                elSize?.collapse()
                checkSizes[0] = false
                tvSize?.contentDescription = ""
                isSelectedSizes = false
                customCheckBoxSizes?.isChecked = false
                customCheckBoxSizes?.visibility = View.VISIBLE
                findViewById<View>(R.id.tvSizesAll).visibility = View.VISIBLE

                val ids = strSelected?.split(",")?.toTypedArray()
                findViewById<TextView>(R.id.tvLineItems).text = (ids?.size.toString() + " " +
                        getString(R.string.lineItemsSelected))

                val checkIds = ArrayList<String>()
                // A local total, separate from the field of the same name. For example, rows with
                // quantities 100 and 250 give 350, which is written to the lot size field. The row
                // Ids are kept once each for cvLineItems.
                var iTotalLotSize = 0
                try {
                    jaQty = JSONArray(jaSelected)
                    for (i in 0 until jaQty.length()) {
                        val iQuantity = Integer.parseInt(jaQty.getJSONObject(i).getString("Quantity"))
                        iTotalLotSize += iQuantity
                        if (!checkIds.contains(jaQty.getJSONObject(i).getString("Id"))) {
                            strStyleIds += jaQty.getJSONObject(i).getString("Id") + ","
                            checkIds.add(jaQty.getJSONObject(i).getString("Id"))
                        }
                    }
                    strStyleIds = strStyleIds.substring(0, strStyleIds.length - 1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                findViewById<View>(R.id.cvLineItems).contentDescription = strStyleIds
                findViewById<View>(R.id.cvSize).contentDescription = strSelected

                alSizeId.clear()
                alSizes.clear()

                // Writing the total fires the lot size TextWatcher. The parsed value then selects
                // the sample size from the AQL chart.
                etLotsize?.setText(iTotalLotSize.toString())
                var iSampleSize = 0
                // The first chart band with from ≤ lot ≤ to gives the sample size. For example, a
                // band 91–150 with sample 20 gives 20 for a lot of 120. With no matching band it
                // stays 0.
                for (sizeSpecs in auditData.aql?.chart!!) {
                    if (Integer.parseInt(etLotsize?.text.toString()) >= sizeSpecs.quantity?.from!!) {
                        if (Integer.parseInt(etLotsize?.text.toString()) <= sizeSpecs.quantity?.to!!) {
                            iSampleSize = sizeSpecs.sampleSize!!
                            break
                        }
                    }
                }
                findViewById<EditText>(R.id.etSampleSize).setText(iSampleSize.toString())

                try {
                    var strIndex = ""
                    val strStyles = StringBuilder()
                    val strStyleIds1 = StringBuilder()
                    val strPos = StringBuilder()
                    val strPoIds = StringBuilder()
                    val strColors = StringBuilder()
                    val strColorIds = StringBuilder()
                    val checkStyles = ArrayList<String>()
                    val checkStyleIds = ArrayList<String>()
                    val checkPos = ArrayList<String>()
                    val checkPoIds = ArrayList<String>()
                    val checkColors = ArrayList<String>()
                    val checkColorIds = ArrayList<String>()
                    val checkReference = ArrayList<String>()
                    val strReferenceNo = StringBuilder()
                    // The same key matching as in getLotData, but without sorting and without
                    // storing a size position on each entry. A failure anywhere below skips the
                    // rest of the block and is logged at the end.
                    for (line in auditData.lineItems!!) {
                        strIndex = line.styleId.toString() + line.colorId +
                                line.poId + line.lineItemId
                        for (i in ids!!.indices) {
                            if (ids[i].equals(strIndex, true)) {
                                val sizeId = line.sizeId.toString()
                                val sizeName = line.sizeName!!
                                val styleId = line.styleId.toString()
                                val colorId = line.colorId.toString()
                                val info = Information()
                                info.setStyleId(styleId)
                                info.setColorId(colorId)
                                info.setSize(sizeName)
                                info.setSizeId(sizeId)
                                alSizeId.add(info)
                                if (!checkStyleIds.contains(styleId)) {
                                    checkStyleIds.add(styleId)
                                    strStyleIds1.append(styleId).append(",")
                                }
                                if (!checkColorIds.contains(colorId)) {
                                    checkColorIds.add(colorId)
                                    strColorIds.append(colorId).append(",")
                                }
                                if (!checkPoIds.contains(line.poId.toString())) {
                                    checkPoIds.add(line.poId.toString())
                                    strPoIds.append(line.poId.toString()).append(",")
                                }
                                if (!checkPos.contains(line.poNo.toString())) {
                                    checkPos.add(line.poNo.toString())
                                    strPos.append(line.poNo.toString()).append(",")
                                }
                                if (!checkStyles.contains(line.styleNo.toString())) {
                                    checkStyles.add(line.styleNo.toString())
                                    strStyles.append(line.styleNo.toString()).append(",")
                                }
                                if (!checkColors.contains(line.colorName.toString())) {
                                    checkColors.add(line.colorName.toString())
                                    strColors.append(line.colorName.toString()).append(",")
                                }
                                if (!checkReference.contains(line.reference)) {
                                    checkReference.add(line.reference.toString())
                                    strReferenceNo.append(line.reference).append(",")
                                }
                            }
                        }
                    }
                    // Trims the trailing comma from each joined list. With no matching line items
                    // the first substring throws and the catch at the end ends the whole rebuild.
                    sReferenceNo = strReferenceNo.toString()
                    sReferenceNo = sReferenceNo.substring(0, strReferenceNo.length - 1)

                    sStyleIds = strStyleIds1.toString()
                    sStyleIds = sStyleIds.substring(0, strStyleIds1.length - 1)
                    sPoIds = strPoIds.toString()
                    sPoIds = sPoIds.substring(0, strPoIds.length - 1)
                    sColorIds = strColorIds.toString()
                    sColorIds = sColorIds.substring(0, strColorIds.length - 1)
                    sStyles = strStyles.toString()
                    sStyles = sStyles.substring(0, strStyles.length - 1)
                    sPos = strPos.toString()
                    sPos = sPos.substring(0, strPos.length - 1)
                    sColors = strColors.toString()
                    sColors = sColors.substring(0, strColors.length - 1)

                    val alPrev = ArrayList<KeyValue>()
                    val alFinal = ArrayList<KeyValue>()
                    for (i in alSizeId.indices) {
                        val key = alSizeId[i].getSizeId()
                        val value = alSizeId[i].getSize()!!
                        alPrev.add(KeyValue(key, value))
                    }
                    for (prev in alPrev) {
                        var addToList = true
                        for (fin in alFinal) {
                            if (fin.key.equals(prev.key) || fin == prev) {
                                addToList = false
                                break
                            }
                        }
                        if (addToList) {
                            alFinal.add(prev)
                        }
                    }
                    for (size in auditData.sizes?.sortedBy { it.position }!!) {
                        for (i in alFinal.indices) {
                            if (size.id.toString().equals(alFinal[i].key, true)) {
                                this.alSizes.add(KeyValue(alFinal[i].key.toString(), alFinal[i].value))
                                break
                            }
                        }
                    }
                    alSizes = Common.noRepeat(alSizes)

                    // A single size is fully selected here: text, id list, position and checked
                    // list are all set, so saving works without opening the size panel.
                    if (alSizes.size == 1) {
                        customCheckBoxSizes?.visibility = View.GONE
                        findViewById<View>(R.id.tvSizesAll).visibility = View.GONE
                        tvSize?.text = alSizes[0].value
                        strSizes = alSizes[0].value.toString()
                        strSizesID = alSizes[0].key.toString()
                        tvSize?.contentDescription = strSizesID
                        for (size in auditData.sizes!!) {
                            if (size.id.toString().equals(strSizesID, true)) {
                                iSizePos = size.position!!
                                break
                            }
                        }
                        checkedDataSizes.add(strSizesID)
                        rvSize?.layoutManager = LinearLayoutManager(this)
                        rvCheckBoxesAdapterSizes = RVCheckBoxes(this, alSizes, "Sizes")
                        rvSize?.adapter = rvCheckBoxesAdapterSizes
                        rvSize?.isNestedScrollingEnabled = false
                        isSelectedAllSizes = true
                        rvCheckBoxesAdapterSizes?.notifyDataSetChanged()
                    } else {
                        customCheckBoxSizes?.visibility = View.VISIBLE
                        findViewById<View>(R.id.tvSizesAll).visibility = View.VISIBLE
                        isSelectedAllSizes = false
                        customCheckBoxSizes?.isChecked = false
                        checkCCSizes[0] = false
                    }

                    if (alSizes.size > 0) {
                        rvSize?.layoutManager = LinearLayoutManager(this)
                        rvCheckBoxesAdapterSizes = RVCheckBoxes(this, alSizes, "Sizes")
                        rvSize?.adapter = rvCheckBoxesAdapterSizes
                        rvSize?.isNestedScrollingEnabled = false
                        rvCheckBoxesAdapterSizes?.notifyDataSetChanged()
                    }

                    if (alSizes.size == 1) {
                        customCheckBoxSizes?.visibility = View.GONE
                        findViewById<View>(R.id.tvSizesAll).visibility = View.GONE
                    } else {
                        customCheckBoxSizes?.visibility = View.VISIBLE
                        findViewById<View>(R.id.tvSizesAll).visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    Log.e("exception", e.toString())
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Binds the views, shows the audit code, sums the stored lot sizes and wires listeners in that
     * order. It also caches auditData as JSON in the user preferences under the audit code plus
     * "SchLineItems".
     */
    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        customCheckBoxSizes = findViewById(R.id.cbCheckSizes)
        etLotsize = findViewById(R.id.etLotSize)
        btnSave = findViewById(R.id.btnSave)
        tvLotPrompt = findViewById(R.id.tvLotPrompt)
        tvSize = findViewById(R.id.tvSize)
        ivSize = findViewById(R.id.ivSize)
        cvSize = findViewById(R.id.cvSize)
        elSize = findViewById(R.id.elSize)
        rvSize = findViewById(R.id.rvSize)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode
        btnSave = findViewById(R.id.btnSave)

        getLotSize()
        eventCall()

        // save schedule data
        val pref = getSharedPreferences(Common.USER_INFO, MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString(sAuditCode + "SchLineItems", Gson().toJson(auditData))
        editor.apply()

        // Only an exact uppercase "Y" shows the sample size row here; the save check at the button
        // tests this row's visibility.
        if (auditData.editSampleSize.equals("Y", false))
            findViewById<View>(R.id.llSampleSize).visibility = View.VISIBLE
        else
            findViewById<View>(R.id.llSampleSize).visibility = View.GONE
    }

    /**
     * Toggles select-all. checkedDataSizes is cleared first, so turning it on refills the list
     * with every size in alSizes, and turning it off leaves it empty. Either way the size text and
     * ids are then rebuilt from that list.
     */
    private fun selectAllSizes() {
        checkedDataSizes.clear()
        if (!checkCCSizes[0]) {
            isSelectedSizes = true
            rvCheckBoxesAdapterSizes?.notifyDataSetChanged()
            customCheckBoxSizes?.isChecked = true
            try {
                for (i in alSizes.indices) {
                    if (!checkedDataSizes.contains(alSizes[i].key)) {
                        checkedDataSizes.add(alSizes[i].key!!)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            checkCCSizes[0] = true
        } else {
            isSelectedSizes = false
            rvCheckBoxesAdapterSizes?.notifyDataSetChanged()
            customCheckBoxSizes?.isChecked = false
            checkCCSizes[0] = false
        }
        val strValues = StringBuilder()
        val strKeys = StringBuilder()
        // Names and ids follow the order of checkedDataSizes, so the text shows the sizes in list
        // order.
        for (i in checkedDataSizes.indices) {
            for (kv in alSizes) {
                if (checkedDataSizes[i].equals(kv.key, true)) {
                    strValues.append(kv.value).append(", ")
                    strKeys.append(kv.key).append(",")
                    break
                }
            }
        }
        var strTemp1 = ""
        var strTemp2 = ""
        try {
            strTemp2 = strKeys.toString()
            // Drops the trailing separators: one character from the ids and two from the names.
            // For example, "S, M, " becomes "S, M" and "1,2," becomes "1,2". With nothing selected
            // the substring throws, is caught, and both stay empty.
            strTemp2 = strTemp2.substring(0, strTemp2.length - 1)
            strTemp1 = strValues.toString()
            strTemp1 = strTemp1.substring(0, strTemp1.length - 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val strFinalValue = strTemp1
        val strFinalKeys = strTemp2
        tvSize?.text = strFinalValue
        tvSize?.contentDescription = strFinalKeys
        // The whole joined id list is compared with one size id, so iSizePos changes only when
        // exactly one size is selected; "3,5" matches nothing.
        for (size in auditData.sizes!!) {
            if (size.id.toString().equals(strFinalKeys, true)) {
                iSizePos = size.position!!
                break
            }
        }
        strSizes = strFinalValue
        strSizesID = strFinalKeys
        // An empty selection restores the placeholder text, and the empty strSizes then blocks
        // saving.
        if (strFinalValue == "") {
            tvSize?.text = getString(R.string.selectSizes)
        }
    }


    /**
     * Returns the size selection, panel and select-all box to their initial state, unless an edit
     * load has set isEditLoadData.
     */
    private fun resetSizes() {
        if (isEditLoadData)
            return
        strSizesID = ""
        strSizes = ""
        alSizes.clear()
        tvSize?.text = getString(R.string.selectSizes)
        checkedDataSizes.clear()
        ivSize?.animate()?.rotation(0F)?.start()
        elSize?.collapse()
        checkSizes[0] = false
        tvSize?.contentDescription = ""
        isSelectedSizes = false
        customCheckBoxSizes?.isChecked = false
        customCheckBoxSizes?.visibility = View.VISIBLE
        findViewById<View>(R.id.tvSizesAll).visibility = View.VISIBLE
    }

    /**
     * Adds each stored lot's LotSize to the running field total, skipping the lot whose Index
     * equals sTimeStamp. A missing file leaves the total unchanged. A missing key or non-numeric
     * value stops the loop, keeps the partial sum and is logged.
     */
    private fun getLotSize(){
        val auditPath: String = Common.getAuditDir(applicationContext, sAuditCode, true)
        try{
            val strFileName = "product-quantity.txt"
            val file = File(auditPath,strFileName)
            if(file.exists()){
                val data = Common.readAuditFile(context, sAuditCode, strFileName)
                val jsonObjects = JSONObject(data)
                val jsonArray = jsonObjects.getJSONArray("Lots")
                for (i in 0 until jsonArray.length()) {
                    if(!jsonArray.getJSONObject(i).getString("Index").equals(sTimeStamp,true)){
                        val pLotType = jsonArray.getJSONObject(i).getString("LotSize")
                        iTotalLotSize += Integer.parseInt(pLotType)
                    }
                }
            }
        }catch (ex:Exception){ex.printStackTrace()}
    }

    /**
     * Passes three blocks to Common.executeAsyncTask. The middle block builds and writes the lot,
     * then returns a JSON status object; the last block receives that string as result and reacts
     * to it.
     */
    private fun saveLotSize() {
        Common.executeAsyncTask(lifecycleScope,
            {
            },
            {
                var isError = true
                try {
                    val logAuditData = Common.getLoginData(context)
                    // A new lot gets the current time in milliseconds as its index; editing reuses
                    // the stored index found below.
                    var qtyIndex = System.currentTimeMillis().toString()
                    var lotsData = AuditLotInfo()
                    lotsData.user = logAuditData.data?.loginData?.user?.id
                    lotsData.auditCode = sAuditCode
                    lotsData.dateTime = Common.getDateTime()
                    val lotData =
                        Common.readAuditFile(context, sAuditCode, "product-quantity.txt")
                    var isGotIt = false
                    lotsData.lots = ArrayList()
                    var data = Lots()
                    try {
                        if (lotData != "") {
                            // When the file has content, the parsed object replaces lotsData, so
                            // the stored user, audit code and date stay. The values set above
                            // apply only to the first save.
                            lotsData = Gson().fromJson(lotData, AuditLotInfo::class.java)
                            for (lots in lotsData.lots!!) {
                                if (lots.index.equals(index, true)) {
                                    // edit the existing lot in place
                                    isGotIt = true
                                    // data is the element inside the parsed list, so the
                                    // assignments below update that lot in place without re-adding
                                    // it.
                                    data = lots
                                    qtyIndex = lots.index!!
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    data.index = qtyIndex
                    data.styleIds = sStyleIds
                    data.styles = sStyles
                    data.lineItems = jaQty.toString()
                    // The Ids kept on cvLineItems by onActivityResult or getLotData are stored as
                    // lineItemIds.
                    data.lineItemIds = findViewById<View>(R.id.cvLineItems).contentDescription.toString()
                    data.poIds = sPoIds
                    data.po = sPos
                    data.colors = sColorIds
                    data.colorsName = sColors
                    data.sizeIds = tvSize?.contentDescription.toString()
                    // The position is taken from the first selected size id. For example, "3,5"
                    // uses the position of size 3, while the other lookups need a single id.
                    tvSize?.contentDescription.toString().split(",".toRegex())
                        .toTypedArray().let {
                            if (it.isNotEmpty()) {
                                for (size in auditData.sizes!!) {
                                    if (size.id.toString().equals(it[0], true)) {
                                        iSizePos = size.position!!
                                        break
                                    }
                                }
                            }
                        }
                    data.sizePos = iSizePos
                    data.sizes = tvSize?.text.toString()
                    data.reference = sReferenceNo
                    data.lotSize = etLotsize?.text.toString()
                    // Only a new lot is appended; an edited lot is already in the list.
                    if (!isGotIt) {
                        lotsData.lots?.add(data)
                    }

                    // Set after the append, but data is the same object in the list, so the value
                    // is still written. Parsing normalises the entry to plain integer text.
                    if (findViewById<EditText>(R.id.etSampleSize).text.toString() != "" && auditData.editSampleSize.equals("Y", true)) {
                        data.sampleSize = Integer.parseInt(findViewById<EditText>(R.id.etSampleSize).text.toString()).toString()
                    }
                    // The whole file's syncStatus is set to "N" on every save.
                    lotsData.syncStatus = "N"
                    // Success depends only on writeAuditFile returning true; its return value is
                    // the only thing that clears isError.
                    if (Common.writeAuditFile(
                            context,
                            Gson().toJson(lotsData),
                            sAuditCode,
                            "product-quantity.txt",
                            true,
                            true,
                            true
                        )
                    ) {
                        isError = false
                    }
                } catch (ex: Exception) {
                }
                // Any exception above leaves isError true, so the result carries the lot size
                // error message.
                val resultData = AuditLotInfo()
                if (isError) {
                    resultData.status = "ERROR"
                    resultData.message = getString(R.string.errorLotSize)
                } else {
                    resultData.status = "OK"
                    resultData.message = getString(R.string.lotSizeSaved)
                }
                Gson().toJson(resultData)
            },
            { result ->
                try {
                    val resultData = Gson().fromJson(
                        result,
                        AuditLotInfo::class.java
                    )
                    // On OK the activity returns RESULT_OK with an empty intent and finishes. The
                    // message toast is shown for both outcomes.
                    if (resultData.status.equals("OK", true)) {
                        val resultIntent = Intent()
                        setResult(RESULT_OK, resultIntent)
                        finish()
                    }
                    Common.showToast(context, resultData.message!!)
                } catch (e: JSONException) {
                    Log.e("exception", e.toString())
                    Common.showToast(context, getString(R.string.errorRetry))
                }
            })
    }

    /**
     * Adapter for the size checkboxes. The check tag "Sizes" enables the size handling. Rows read
     * and change the activity's checkedDataSizes, isSelectedSizes, checkCCSizes and tvSize, so the
     * adapter must be rebuilt whenever alSizes is replaced.
     */
    inner class RVCheckBoxes(
        ctx: Context,
        private val aData: ArrayList<KeyValue>,
        var check: String,
    ) :
        RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {

        private val context: Context = ctx

        /**
         * Each holder keeps its own checked flag in checkData; onClick and onBindViewHolder
         * recompute it from checkedDataSizes.
         */
        inner class ViewHolder(
            view: View, var context: Context,
            var aData: ArrayList<KeyValue>, var check: String
        ) : RecyclerView.ViewHolder(view), View.OnClickListener {

            var tvTitle: TextView = view.findViewById(R.id.tvTitle)
            var cbCheck: CustomCheckBox = view.findViewById(R.id.cbCheck)
            val checkData = booleanArrayOf(false)

            init {
                view.setOnClickListener(this)
                // Starts checked for a single-item list or while select-all is on. The loop below
                // tests every item in the list, not just this row, so the flag also becomes true
                // when any size is ticked.
                if (this.aData.size == 1 || isSelectedSizes && this.check.equals("Sizes", true)) {
                    checkData[0] = true
                }
                if (this.check.equals("Sizes", true)) {
                    try {
                        for (kv in this.aData) {
                            for (i in checkedDataSizes.indices) {
                                if (kv.key!! == checkedDataSizes[i]) {
                                    checkData[0] = true
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            /**
             * Toggles this row's size in checkedDataSizes. Unticking a size also turns select-all
             * off. The joined names and ids are then rebuilt in tick order; for example, ticking S
             * (id 1) and then M (id 2) gives "S, M" and "1,2".
             */
            override fun onClick(v: View) {
                val strValues = StringBuilder()
                val strKeys = StringBuilder()
                var checkValues = ArrayList<String>()
                var kvValues = ArrayList<KeyValue>()
                // getOrNull avoids an exception for a holder with no valid position; a null key is
                // never in the list, so the row is treated as unticked.
                val rowKey = aData.getOrNull(adapterPosition)?.key
                checkData[0] = checkedDataSizes.contains(rowKey)
                if (check.equals("Sizes", true)) {

                    try {
                        if (!checkData[0]) {
                            checkData[0] = true
                            if (!checkedDataSizes.contains(aData[adapterPosition].key)) {
                                checkedDataSizes.add(aData[adapterPosition].key!!)
                            }
                            cbCheck.setChecked(true, true)
                        } else {
                            isSelectedSizes = false
                            checkCCSizes[0] = false
                            customCheckBoxSizes?.setChecked(false, false)
                            checkedDataSizes.remove(aData[adapterPosition].key)
                            checkData[0] = false
                            cbCheck.setChecked(false, true)
                        }
                        // Both point to the live activity lists, so the join below sees the change
                        // just made.
                        checkValues = checkedDataSizes
                        kvValues = alSizes
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                for (i in checkValues.indices) {
                    for (kv in kvValues) {
                        if (checkValues[i].equals(kv.key, true)) {
                            strValues.append(kv.value).append(", ")
                            strKeys.append(kv.key).append(",")
                            break
                        }
                    }
                }
                var strTemp1 = ""
                var strTemp2 = ""
                try {
                    strTemp2 = strKeys.toString()
                    // The same trimming as in selectAllSizes: one trailing comma from the ids and
                    // ", " from the names. An empty selection leaves both strings empty.
                    strTemp2 = strTemp2.substring(0, strTemp2.length - 1)
                    strTemp1 = strValues.toString()
                    strTemp1 = strTemp1.substring(0, strTemp1.length - 2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val strFinalValue = strTemp1
                val strFinalKeys = strTemp2
                if (check.equals("Sizes", true)) {
                    tvSize?.text = strFinalValue
                    tvSize?.contentDescription = strFinalKeys
                    // As in selectAllSizes, iSizePos updates only when exactly one size id remains
                    // selected.
                    for (size in auditData.sizes!!) {
                        if (size.id.toString().equals(strFinalKeys, true)) {
                            iSizePos = size.position!!
                            break
                        }
                    }
                    strSizes = strFinalValue
                    strSizesID = strFinalKeys
                    if (strFinalValue == "") {
                        tvSize?.text = getString(R.string.selectSizes)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_checkbox_item_start, parent, false)
            return ViewHolder(view, context, aData, check)
        }

        /**
         * The checkbox starts from the select-all flag and is forced on when this row's id is in
         * checkedDataSizes (exact match). Its click listener is cleared while the state is set and
         * then pointed at the holder, so tapping the box acts like tapping the row.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value
            holder.cbCheck.setOnClickListener(null)

            if (check.equals("Sizes", true)) {
                try {
                    holder.cbCheck.isChecked = isSelectedSizes
                    for (i in checkedDataSizes.indices) {
                        if (aData[position].key!! == checkedDataSizes[i]) {
                            holder.cbCheck.isChecked = true
                            holder.checkData[0] = true
                            break
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            holder.cbCheck.setOnClickListener(holder)
        }

        override fun getItemCount(): Int {
            return aData.size
        }
    }
}
