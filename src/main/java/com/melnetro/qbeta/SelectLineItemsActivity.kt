/*
 * Builds the list once in onCreate, from the audit's data or from the stored schedule answer, and
 * narrows it by the RefNo extra. The RecyclerView adapter gets a copy of that list, so the search
 * box can change what is shown without touching alData. Checked keys live in alChecked, which the
 * row checkboxes, the select-all box and done() all share. Quantities live in each Item and in
 * jaQuantities, which onCreate fills with one entry for every row that had none.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.LineItems
import org.json.JSONArray
import org.json.JSONObject

/**
 * Picks line items, with a quantity each.
 * - Scheduling (ScheduleLineActivity): the line items are the last catalogue answer kept in the
 *   "SchLineItems" pref (scheduleData with "Edit", else posData); rows are keyed by lineItemId.
 * - Lots (AddLotLineItemsActivity, "AuditCode" given): the audit's line items; rows are keyed by
 *   their index (styleId + colorId + poId + lineItemId) and "Qty" carries the quantities.
 * "Selected" holds the keys already chosen. The result has "Key" (chosen keys), "Ids" (their
 * lineItemIds) and "Qty" ([{Id, Index, Quantity}] of the chosen rows).
 */
class SelectLineItemsActivity : BaseActivity() {

    /** One line item as listed. */
    class Item {
        /**
         * styleId, colorId, poId and lineItemId are joined with no separator. This value is the
         * row key only when an AuditCode is given.
         */
        var index: String = ""
        var lineItemId: String = ""
        var quantity: String = ""
        var title: String = ""
        var details: String = ""
    }

    /**
     * Empty when scheduling. Any other value switches keys, quantity matching and the quantity
     * check in done() to the lot rules.
     */
    var sAuditCode: String = ""
    var alData = ArrayList<Item>()
    /**
     * Starts as the Qty extra and gains an entry for every listed row that has none, so in the end
     * it holds a quantity for every row.
     */
    var jaQuantities = JSONArray()
    /** Set while "select all" is applied, so rebinding rows does not write quantities back. */
    var isSelectAll1 = false

    /**
     * Holds keys, not positions, so ticks survive filtering and row recycling. Clicks remove a key
     * before adding it again, so a click never lists it twice.
     */
    private val alChecked = ArrayList<String>()
    private lateinit var rvCheckBoxes: RVCheckBoxes
    private lateinit var cbSelectAll: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_select_line_items)
        sAuditCode = intent.getStringExtra("AuditCode") ?: ""
        try {
            // A malformed Qty extra is only logged. The array stays empty, and every row then
            // takes its line item's own quantity.
            jaQuantities = JSONArray(intent.getStringExtra("Qty") ?: "[]")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        (intent.getStringExtra("Selected") ?: "").split(",").filter { it != "" }.forEach { alChecked.add(it) }

        val lineItems: List<LineItems> = if (sAuditCode != "") {
            Common.getAuditData(context, sAuditCode).lineItems ?: ArrayList()
        } else {
            // With the Edit extra the scheduleData line items are listed, otherwise the posData
            // ones. A missing section leaves the list empty.
            val kv = Gson().fromJson(getSharedPreferences(Common.USER_INFO, MODE_PRIVATE).getString("SchLineItems", ""), KeyValue::class.java)
            (if (intent.hasExtra("Edit")) kv?.data?.scheduleData?.lineItems else kv?.data?.posData?.lineItems) ?: ArrayList()
        }
        // Scheduling lists the line items of the styles (or reference nos) typed on the schedule screen.
        val refNos = (intent.getStringExtra("RefNo") ?: "").split(",").map { it.trim() }.filter { it != "" }
        // Rows follow the order LotLineItemSizeComparator gives, and alData keeps that order for
        // done() as well.
        for (line in lineItems.sortedWith(LotLineItemSizeComparator())) {
            // With RefNo "ST1, ST2", only lines whose styleNo or reference equals ST1 or ST2
            // exactly are kept. Without RefNo every line is listed.
            if (refNos.isNotEmpty() && !refNos.contains(line.styleNo) && !refNos.contains(line.reference)) continue
            val item = Item()
            item.lineItemId = line.lineItemId.toString()
            item.index = "${line.styleId}${line.colorId}${line.poId}${line.lineItemId}"
            // Null or empty parts are skipped. A line with PO P1, style S1, no colour and size M
            // reads "P1 / S1 / M".
            item.title = listOf(line.poNo, line.styleNo, line.colorName, line.sizeName).filter { !it.isNullOrEmpty() }.joinToString(" / ")
            item.details = line.reference ?: ""
            // A stored quantity wins over the line item's own. With Qty [{Id 7, Quantity 12}] and
            // a line quantity of 20, row 7 shows 12 when scheduling.
            item.quantity = quantityOf(item) ?: (line.quantity?.toString() ?: "")
            // A row without a stored quantity gets one appended, so from here on quantityOf finds
            // an entry for every row.
            if (quantityOf(item) == null) {
                jaQuantities.put(JSONObject().put("Id", item.lineItemId).put("Index", item.index).put("Quantity", item.quantity))
            }
            alData.add(item)
        }

        cbSelectAll = findViewById(R.id.cbSelectAll)
        val rvLineItems = findViewById<RecyclerView>(R.id.rvLineItems)
        rvLineItems.layoutManager = LinearLayoutManager(this)
        // The adapter gets its own copy because filter() clears and refills aData, while alData
        // stays the full list.
        rvCheckBoxes = RVCheckBoxes(ArrayList(alData))
        rvLineItems.adapter = rvCheckBoxes
        // Checked only when every row's key came in Selected. An empty list leaves it unchecked.
        cbSelectAll.isChecked = alData.isNotEmpty() && alData.all { alChecked.contains(keyOf(it)) }
        // Select-all changes only the rows the search currently shows. Each key is removed first,
        // so a row that is already checked is not added twice.
        cbSelectAll.setOnClickListener {
            isSelectAll1 = true
            for (item in rvCheckBoxes.aData) {
                alChecked.remove(keyOf(item))
                if (cbSelectAll.isChecked) alChecked.add(keyOf(item))
            }
            rvCheckBoxes.notifyDataSetChanged()
            // The flag is cleared in a task posted to the list, which runs after this click
            // handler has returned rather than inside it.
            rvLineItems.post { isSelectAll1 = false }
        }
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(FilterQueryListener(this))
        findViewById<TextView>(R.id.tvNoData).visibility = if (alData.isEmpty()) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btnDone).setOnClickListener { done() }
    }

    /** The stored quantity of a row, matched as the row watcher matches it. */
    private fun quantityOf(item: Item): String? {
        for (i in 0 until jaQuantities.length()) {
            val json = jaQuantities.getJSONObject(i)
            // Scheduling matches on Id and lots match on Index, both ignoring case. The first
            // match wins, and its Quantity is returned even when it is empty.
            val match = if (sAuditCode == "") json.optString("Id").equals(item.lineItemId, true) else json.optString("Index").equals(item.index, true)
            if (match) return json.optString("Quantity")
        }
        return null
    }

    /**
     * Uses the same rule as quantityOf: lineItemId when scheduling, the joined index for lots.
     */
    private fun keyOf(item: Item): String = if (sAuditCode == "") item.lineItemId else item.index

    /** Shows the rows whose title or reference contains the text (any case). */
    fun filter(text: String) {
        // Rows are always taken from alData, so clearing the search text brings every row back in
        // its original order.
        rvCheckBoxes.aData.clear()
        alData.filterTo(rvCheckBoxes.aData) { it.title.contains(text, true) || it.details.contains(text, true) }
        rvCheckBoxes.notifyDataSetChanged()
    }

    private fun done() {
        // Chosen rows come in list order, not click order. Checked keys that match no listed row,
        // such as ones dropped by the RefNo filter, are left out.
        val chosen = alData.filter { alChecked.contains(keyOf(it)) }
        if (chosen.isEmpty()) {
            Common.showToast(context, getString(R.string.selectLineItemsFirst))
            return
        }
        // For lots, every chosen row needs a whole-number quantity: "12" passes, while "" or "1.5"
        // stops with the lot size toast. Scheduling does not check quantities.
        if (sAuditCode != "" && chosen.any { it.quantity.toIntOrNull() == null }) {
            Common.showToast(context, getString(R.string.lotSizeFirst))
            return
        }
        // The returned Qty holds only the chosen rows, each with Id, Index and its current
        // quantity. jaQuantities, by contrast, covers every row.
        val jaSelected = JSONArray()
        for (item in chosen) {
            jaSelected.put(JSONObject().put("Id", item.lineItemId).put("Index", item.index).put("Quantity", item.quantity))
        }
        val intent = Intent()
        // Key lists the keys of the current mode, while Ids always lists lineItemIds, so the two
        // are equal when scheduling. Value is the count with its label, such as "3 " followed by
        // lineItemsSelected.
        intent.putExtra("Key", chosen.joinToString(",") { keyOf(it) })
        intent.putExtra("Value", "${chosen.size} " + getString(R.string.lineItemsSelected))
        intent.putExtra("Ids", chosen.joinToString(",") { it.lineItemId })
        intent.putExtra("Qty", jaSelected.toString())
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Positions refer to aData, the filtered rows. alChecked and alData belong to the activity.
     */
    inner class RVCheckBoxes(val aData: ArrayList<Item>) : RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.rv_select_line_item, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = aData[position]
            holder.cbCheck.text = item.title
            // The tick is read from alChecked on every bind, so a recycled view does not keep
            // another row's state.
            holder.cbCheck.isChecked = alChecked.contains(keyOf(item))
            holder.tvDetails.text = item.details
            holder.tvDetails.visibility = if (item.details == "") View.GONE else View.VISIBLE
            // The old row's watcher goes first, so filling the field does not write to another row.
            holder.watcher?.let { holder.etLotSize.removeTextChangedListener(it) }
            holder.etLotSize.setText(item.quantity)
            // Each bind makes a new watcher that carries this row's position and holder. It is
            // added only after setText, so the text just written is not reported to it.
            holder.watcher = RVCheckBoxesOnBindViewHolderWatcher(this@SelectLineItemsActivity, this, position, holder)
            holder.etLotSize.addTextChangedListener(holder.watcher)
        }

        override fun getItemCount(): Int = aData.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val cbCheck: CheckBox = view.findViewById(R.id.cbCheck)
            val tvDetails: TextView = view.findViewById(R.id.tvDetails)
            val etLotSize: EditText = view.findViewById(R.id.etLotSize)
            var watcher: RVCheckBoxesOnBindViewHolderWatcher? = null

            init {
                cbCheck.setOnClickListener {
                    // adapterPosition indexes aData, the filtered rows, so the key is that of the
                    // row on screen.
                    val key = keyOf(aData[adapterPosition])
                    alChecked.remove(key)
                    if (cbCheck.isChecked) alChecked.add(key)
                    // Select-all follows the whole list, not the search. Ticking every shown row
                    // of a filtered search leaves it unchecked while hidden rows stay unticked.
                    cbSelectAll.isChecked = alData.all { alChecked.contains(keyOf(it)) }
                }
            }
        }
    }
}
