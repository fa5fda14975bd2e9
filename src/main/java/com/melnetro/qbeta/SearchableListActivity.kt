/*
 * Shows a searchable single-choice list of key/value pairs sent in the launching intent and
 * returns the chosen pair as the activity result. On a fresh start, the list, the preselected key
 * and the heading are read from intent extras and stored in the SaveData view model, and
 * restoreData reloads them on every creation. init wires an adapter to an empty Vector, and
 * onStart fills that Vector from alList, ticking the entry whose key equals the selected key.
 * Typing in the SearchView sets the ListView's filter text, which runs the adapter's Filter over
 * the display values and swaps the list the adapter shows.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView

import androidx.activity.viewModels

import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.SaveData

import java.util.ArrayList
import java.util.Locale
import java.util.Vector

class SearchableListActivity : BaseActivity(), SearchView.OnQueryTextListener, View.OnClickListener {
    private var lvItems: ListView? = null
    private var objAdapter: ItemsAdapter? = null
    private var objInflator: LayoutInflater? = null
    private var vItems: Vector<Item>? = null
    var alList = ArrayList<KeyValue>()
    private var sSelected = ""
    private var name = ""
    val saveData: SaveData by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_searchable_list)
        // Extras are read only when there is no saved state; after recreation the view model
        // already holds them.
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                val intent = intent
                // A missing List extra throws here, which skips the assignments below it; the
                // exception is only logged.
                alList = intent.getParcelableArrayListExtra("List")!!
                sSelected = intent.getStringExtra("Selected").toString()
                name = intent.getStringExtra("name").toString()
                saveData.alList = alList
                saveData.selected = sSelected
                saveData.name = name
            } catch (e: Exception) {
                Log.e("exception --", e.toString())
                e.printStackTrace()
            }
            try {
                // Only the presence of the Schedule extra matters, not its value; it is stored as
                // "Y" so restoreData disables the add button again after recreation.
                if (intent.hasExtra("Schedule")) {
                    saveData.schedule = "Y"
                    findViewById<View>(R.id.ivAdd).isEnabled = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        restoreData()
        init()
        invalidateOptionsMenu()
    }

    private fun restoreData() {
        alList = saveData.alList
        name = saveData.name
        sSelected = saveData.selected
        if (saveData.schedule.equals("Y", ignoreCase = true)) {
            findViewById<View>(R.id.ivAdd).isEnabled = false
        }
    }

    override fun onStart() {
        super.onStart()
        // init gives each activity instance a new empty Vector, so it is filled once; a later
        // onStart, such as on return from the background, finds it non-empty and skips this.
        if (vItems != null && vItems!!.size == 0) {
            try {
                val tvHeading = findViewById<TextView>(R.id.tvHeading)
                tvHeading.text = name
                val nSize = alList.size
                var sId: String
                var sValue: String
                var bChecked: Boolean
                var objItem: Item
                var i = 0
                while (i < nSize) {
                    sId = alList[i].key.toString()
                    sValue = alList[i].value
                    // Only an item whose key equals the preselected key gets the tick shown in
                    // getView.
                    bChecked = alList[i].key == sSelected
                    objItem = Item(sId, sValue, bChecked)
                    vItems!!.add(objItem)
                    i++
                }
                // An empty source list yields one placeholder item with an empty key, which the
                // click handler answers with RESULT_CANCELED.
                if (vItems != null && vItems!!.size == 0) {
                    vItems!!.add(Item("", getString(R.string.noOptionAvailableForSelection),false))
                }
                if (objAdapter != null) {
                    objAdapter!!.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                Common.showToast(context, getString(R.string.noOptionAvailableForSelection))
                finish()
            }
        }
    }

    private fun init() {
        objInflator = getSystemService("layout_inflater") as LayoutInflater
        vItems = Vector()
        vItems!!.clear()
        // The same Vector becomes the adapter's originalData and filteredData, so items added in
        // onStart appear after notifyDataSetChanged without a new adapter.
        objAdapter = ItemsAdapter(this, R.layout.searchable_list_item, R.id.tvItem, vItems!!)
        lvItems = findViewById(R.id.lvItems)
        lvItems!!.setAdapter(objAdapter)
        // Text filtering lets setFilterText in onQueryTextChange reach the adapter's Filter.
        lvItems!!.setTextFilterEnabled(true)
        registerForContextMenu(lvItems)
        invalidateOptionsMenu()
        lvItems!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            val objItem = objAdapter!!.getItem(i)
            val objIntent = Intent()
            objIntent.putExtra("Key", objItem.sKey)
            objIntent.putExtra("Value", objItem.sValue)
            // An empty key marks the placeholder; the result is canceled, though the intent still
            // carries both extras.
            if(objItem.sKey=="") {
                setResult(RESULT_CANCELED, objIntent)
            } else {
                setResult(RESULT_OK, objIntent)
            }
            finish()
        }
        val objSVFilter = findViewById<SearchView>(R.id.svFilter)
        objSVFilter.setIconifiedByDefault(false)
        objSVFilter.setOnQueryTextListener(this)
        objSVFilter.isSubmitButtonEnabled = false
        objSVFilter.queryHint = getString(R.string.filterList)
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * Looks each child view up once per row view and caches it, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder(private val vItem: View) {
        private var tvItem: TextView? = null
        private var ivSelected: ImageView? = null
        val item: TextView?
            get() {
                if (tvItem == null) {
                    tvItem = vItem.findViewById(R.id.tvItem)
                }
                return tvItem
            }

        val selected: ImageView?
            get() {
                if (ivSelected == null) {
                    ivSelected = vItem.findViewById(R.id.ivSelected)
                }
                return ivSelected
            }

    }

    inner class Item(
        var sKey: String,
        var sValue: String,
        var bSelected: Boolean
    ) {
        override fun toString(): String {
            return sKey
        }

    }

    inner class ItemsAdapter(
        context: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: List<Item>
    ) :
        ArrayAdapter<Item?>(
            context,
            resource,
            textViewResourceId, objects
        ),
        Filterable {
        /**
         * originalData always holds the full list, while filteredData is what getCount, getItem
         * and getView read.
         */
        var originalData: List<Item>? = null
        var filteredData: List<Item>? = null
        override fun getFilter(): Filter? {
            return object : Filter() {
                /**
                 * Case-insensitive substring match on the display value in the default locale; for
                 * example "ban" keeps both "Banana" and "Urban", and an empty constraint keeps
                 * every item.
                 */
                override fun performFiltering(constraint: CharSequence): FilterResults {
                    val sConstraint = constraint.toString().lowercase(Locale.getDefault())
                    val results = FilterResults()
                    val objFilteredItems = ArrayList<Item>()
                    var i = 0
                    val nSize = originalData!!.size
                    var sValue: String
                    while (i < nSize) {
                        sValue = originalData!![i].sValue.lowercase(Locale.getDefault())
                        if (sValue.contains(sConstraint)) {
                            objFilteredItems.add(originalData!![i])
                        }
                        i++
                    }
                    results.values = objFilteredItems
                    results.count = objFilteredItems.size
                    return results
                }

                override fun publishResults(constraint: CharSequence, results: FilterResults) {
                    // From here on the adapter shows this new list instead of the shared Vector.
                    filteredData = results.values as ArrayList<Item>
                    notifyDataSetChanged()
                }
            }
        }

        override fun getCount(): Int {
            return filteredData!!.size
        }

        override fun getItem(position: Int): Item {
            return filteredData!![position]
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val objItem = getItem(position)
            objInflator =
                context.getSystemService("layout_inflater") as LayoutInflater
            var vItem: View
            var objViewHolder: ViewHolder
            if (convertView == null) {
                vItem = objInflator!!.inflate(R.layout.searchable_list_item, null)
                objViewHolder = ViewHolder(vItem)
                vItem.setTag(objViewHolder)
            } else {
                vItem = convertView
                objViewHolder = vItem.tag as ViewHolder
            }
            var ivSelected = objViewHolder.selected
            objViewHolder.item?.text = objItem.sValue
            // The tick is hidden on every bind because a recycled row may still show the previous
            // item's tick; it is shown again below only for the selected item.
            if (ivSelected != null) {
                ivSelected.setImageResource(R.drawable.icon_tick)
                ivSelected.visibility = View.GONE
            }
            // Rows alternate between two greys by position in the filtered list: even positions
            // get #f0f0f0 and odd ones #f9f9f9.
            vItem.setBackgroundColor(if (position % 2 == 0) Color.parseColor("#f0f0f0") else Color.parseColor("#f9f9f9"))
            if (objItem.bSelected && ivSelected != null) {
                ivSelected.visibility = View.VISIBLE
            }
            return vItem
        }

        /**
         * Both lists start as the same objects list, so the adapter shows everything until a
         * filter result is published.
         */
        init {
            originalData = objects
            filteredData = objects
        }
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // A null or empty query clears the filter; returning true marks the change as handled.
        if (TextUtils.isEmpty(newText)) {
            lvItems!!.clearTextFilter()
        } else {
            lvItems!!.setFilterText(newText)
        }
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }
}
