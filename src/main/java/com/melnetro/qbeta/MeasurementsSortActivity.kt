/*
 * Lets the user pick one measurement set of an audit, shows that set's size-spec points in a list
 * that can be reordered by dragging, and saves the new order to an audit file for that set.
 * onCreate loads the audit through the SaveData view model, and init fills a radio list of
 * measurement sets. Choosing a set, or having it chosen automatically when there is only one, puts
 * its id in tvMMS.contentDescription and calls getSizeSpecs. That builds the points in the
 * background and attaches a SortAdapter wrapped by a RecyclerViewDragDropManager. Save numbers the
 * adapter's current items and writes them as "Point<id>" keys, which getSizeSpecs reads back from
 * the same "sorted-specs-<setId>.txt" file.
 */
package com.melnetro.qbeta

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData

import org.json.JSONObject

class MeasurementsSortActivity : BaseActivity() {
    var cvMMS: CardView? = null
    var elMMS: ExpandableLayout? = null
    var tvMMS: TextView? = null
    var ivMMS: ImageView? = null
    var tvAuditCode: TextView? = null
    var llViewMore: LinearLayout? = null
    var rvMMS: RecyclerView? = null

    /**
     * Replaced in onCreate on a fresh start and again in restoreData, so the value used by init
     * always comes from the audit code held by the view model.
     */
    var auditData: Audits = Audits()
    private var sAuditCode = ""

    var progressBox = ProgressBox()

    val saveData: SaveData by viewModels()

    /**
     * Key is the measurement set id as a string, value is its name; Common.noRepeat is applied
     * before the adapter sees it.
     */
    private var alMMS = ArrayList<KeyValue>()
    /**
     * A value of -1 means no set is chosen, so onBindViewHolder leaves every radio button
     * unchecked.
     */
    private var lastSelectedPositionMMS = -1
    /**
     * One-element array holding whether elMMS is expanded; the card click toggles it and picking a
     * set resets it to false.
     */
    val checkMMS = BooleanArray(1)

    /**
     * Rebuilt on every getSizeSpecs call: key is the point id, value is "code - name", sPosition
     * is the order as a numeric string.
     */
    var alPoints = ArrayList<KeyValue>()

    var rvRadioButtonAdapterMMS: RVRadioButton? = null
    var rvSort: RecyclerView? = null
    var rvSortAdapter: SortAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_measurements_sort)
        // Only a fresh start reads the intent. If the AuditCode extra is missing, the !! throws,
        // the exception is only printed, and the remaining assignments are skipped.
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                sAuditCode = intent.getStringExtra("AuditCode")!!
                auditData = Common.getAuditData(context, sAuditCode)
                saveData.auditCode = sAuditCode
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Runs in both cases, so after recreation sAuditCode and auditData come back from the view
        // model, which survives configuration changes.
        restoreData()
        init()
        eventCall()
    }
    private fun init(){
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMore(context, llViewMore!!, auditData)
        tvAuditCode?.text = getString(R.string.inspectionCode)+" "+sAuditCode

        ivMMS = findViewById(R.id.ivMMS)
        tvMMS = findViewById(R.id.tvMMS)
        cvMMS = findViewById(R.id.cvMMS)
        rvMMS = findViewById(R.id.rvMMS)
        elMMS = findViewById(R.id.elMMS)

        rvSort = findViewById(R.id.rvSort)

        // A null measurementSets list or a null name throws here, because onCreate's try/catch
        // does not cover init.
        auditData.measurementSets!!.forEach { alMMS.add(KeyValue(it.id.toString(), it.name!!)) }
        auditData.sizes?.sortedBy { it.position }

        alMMS = Common.noRepeat(alMMS)

        // setMMSAdapter also auto-selects the set when there is exactly one.
        setMMSAdapter()
    }

    /**
     * Collects the points of every size spec whose setId matches the selected set id, compared as
     * strings ignoring case. A pointId already seen in an earlier matching spec is skipped, so the
     * first occurrence wins.
     */
    private fun getSizeSpecs(){
        Common.executeAsyncTask(
            lifecycleScope, onPreExecute = {
            },
            doInBackground = {
                alPoints = ArrayList()
                val apoR = ArrayList<String>()
                auditData.sizeSpecs!!.forEach {
                    if (it.setId.toString().equals(tvMMS?.contentDescription.toString(), true)){
                        it.points!!.forEach {
                           if (!apoR.contains(it.pointId.toString()))
                           {
                               apoR.add(it.pointId.toString())
                               // The default order is the spec's own position, unless a saved
                               // order replaces it below.
                               var str = it.position.toString()

                               // A previously saved order for this set overrides the default position
                               val sData = Common.readAuditFile(context, sAuditCode, "sorted-specs-${tvMMS?.contentDescription}.txt")
                               if (sData != ""){
                                   try {
                                       val json = JSONObject(sData)
                                       str = json.getString("Point"+it.pointId)
                                   }catch (e: Exception) { e.printStackTrace() }
                               }
                               alPoints.add(
                                   KeyValue(
                                       it.pointId.toString(),
                                       it.pointCode+" - "+it.pointName!!,
                                       str)
                               )
                           }
                        }
                    }
                }
                alPoints = Common.noRepeat(alPoints)
                if (alPoints.size>1){
                    // Sorting is numeric, so positions "10", "2", "1" come out as 1, 2, 10 rather
                    // than in string order. Ties keep insertion order because sortBy is stable.
                    alPoints.sortBy { it.sPosition!!.toInt() }
                }
                Common.status("OK", "Y")
            },
            onPostExecute = {
                try {
                    progressBox.dialog.dismiss()
                    progressBox.dialog.hide()
                }catch (e: Exception){e.printStackTrace()}
                if (alPoints.isEmpty()){
                    Common.showToast(context, getString(R.string.noSizeSpecsFound))
                }else{
                    rvSort?.layoutManager = LinearLayoutManager(this)
                    rvSortAdapter = SortAdapter(alPoints)
                    // A long press starts a drag; with initiate-on-move off, a plain touch and
                    // move scrolls the list instead. The RecyclerView gets the wrapped adapter,
                    // and the drag manager forwards moves to SortAdapter.onMoveItem.
                    val mDragDropManager: RecyclerViewDragDropManager = RecyclerViewDragDropManager()
                    mDragDropManager.setInitiateOnLongPress(true)
                    mDragDropManager.setInitiateOnMove(false)
                    val myItemAdapter: SortAdapter = rvSortAdapter!!
                    val myWrappedAdapter = mDragDropManager.createWrappedAdapter(myItemAdapter)
                    val linearLayoutManager = LinearLayoutManager(this)
                    rvSort?.layoutManager = linearLayoutManager
                    rvSort?.adapter = myWrappedAdapter
                    rvSort?.setHasFixedSize(true)
                    mDragDropManager.attachRecyclerView(rvSort!!)
                }
            })
    }

    private fun setMMSAdapter(){
        rvMMS?.layoutManager = LinearLayoutManager(this)
        rvRadioButtonAdapterMMS = RVRadioButton(this, alMMS, "MMS")
        rvMMS?.adapter = rvRadioButtonAdapterMMS
        rvMMS?.isNestedScrollingEnabled = false
        setSingleMMS()
    }

    /**
     * Does the same as a row click in RVRadioButton.ViewHolder.onClick, so a single set loads its
     * points without any user action.
     */
    private fun setSingleMMS(){
        if (alMMS.size == 1){
            tvMMS?.text = alMMS[0].value
            tvMMS?.contentDescription = alMMS[0].key
            lastSelectedPositionMMS = 0
            rvRadioButtonAdapterMMS?.notifyDataSetChanged()
            getSizeSpecs()
        }
    }

    private fun eventCall(){
        // Toggles the expandable set list and turns the arrow 180 degrees while it is open.
        cvMMS?.setOnClickListener {
            if (!checkMMS[0]) {
                ivMMS?.animate()?.rotation(180f)?.start()
                elMMS?.expand()
                checkMMS[0] = true
            } else {
                ivMMS?.animate()?.rotation(0f)?.start()
                elMMS?.collapse()
                checkMMS[0] = false
            }
        }

        findViewById<View>(R.id.btnSave).setOnClickListener {
            if (tvMMS?.contentDescription.toString() == ""){
                Common.showToast(context, getString(R.string.select)+" "+getString(R.string.mms).replace(":", "")+" "+getString(R.string.first))
                return@setOnClickListener
            }
            try {
                val loginData = Common.getLoginData(context)
                var joData = JSONObject()
                // Numbering starts at 1 and follows the adapter's current order after any drags.
                // Items with keys 5 and 9, in that order, give {"Point5":1,"Point9":2}, and
                // getSizeSpecs reads these numbers back as positions.
                var i = 0
                // If no points were loaded, rvSortAdapter is null, so !! throws. The catch below
                // then only prints it, nothing is written, and the activity stays open.
                rvSortAdapter!!.items.forEach {
                    val itemValue = it
                    i++
                    joData.put("Point"+itemValue.key, i)
                    Log.e("UpdatedList", "Position: ${i - 1}, ${"Value: "+itemValue.value+", Key: "+itemValue.key+", Position: "+itemValue.sPosition}")
                }
                joData.put("AuditCode", sAuditCode)
                joData.put("User", loginData.data?.loginData?.user?.id)
                joData.put("DateTime", Common.getDateTime())
                joData.put("SetId", tvMMS?.contentDescription.toString())
                // The set id is part of the file name, so each measurement set keeps its own order
                // under the same name getSizeSpecs reads.
                Common.writeAuditFile(context, joData.toString(), sAuditCode, "sorted-specs-${tvMMS?.contentDescription}.txt", true, true, false)

                Common.showToast(context, getString(R.string.dataSavedSuccessfully))
                finish()
            }catch (e: Exception) { e.printStackTrace() }
        }
    }

    /**
     * Reloads the audit from the code stored in the view model; used on every creation, including
     * after recreation.
     */
    private fun restoreData(){
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)
    }

    /**
     *
     * RecyclerView Custom adapter.
     */
    inner class RVRadioButton(    //This RecyclerView adapter is used for RadioButton List
        private val context: Context,
        private val aData: ArrayList<KeyValue>,
        var check: String
    ) : RecyclerView.Adapter<RVRadioButton.ViewHolder>() {
        /**
         * Holds the row views. The check string passed in decides what a click does, and only
         * "MMS" is handled.
         */
        inner class ViewHolder(
            view: View,
            var context: Context,
            var aData: ArrayList<KeyValue>,
            var check: String
        ) : RecyclerView.ViewHolder(view), View.OnClickListener {
            var tvTitle: TextView
            var rbCheck: RadioButton

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
                rbCheck = view.findViewById(R.id.rbCheck)
                view.setOnClickListener(this)
                // The row and its radio button share this listener, so tapping either one selects
                // the set.
                rbCheck.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                if (check.equals("MMS", true)) {
                    lastSelectedPositionMMS = getAdapterPosition()
                    ivMMS?.animate()?.rotation(0f)?.start()
                    elMMS?.collapse()
                    checkMMS[0] = false
                    tvMMS?.text = aData[adapterPosition].value
                    tvMMS?.contentDescription = aData[adapterPosition].key
                    // Rebinding every row leaves only lastSelectedPositionMMS checked, which gives
                    // single choice. The points list is then reloaded for the newly chosen set.
                    notifyDataSetChanged()
                    getSizeSpecs()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.rv_radiobutton_item, parent, false)
            return ViewHolder(view, context, aData, check)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value
            if (check == "MMS") {
                holder.rbCheck.isChecked = lastSelectedPositionMMS == position
            }
        }
        override fun getItemCount(): Int {
            return aData.size
        }
    }

    /**
     * items is the same list object as alPoints, so reordering here also reorders alPoints. The
     * save button reads this list.
     */
    inner class SortAdapter(val items: MutableList<KeyValue>) :
        RecyclerView.Adapter<SortAdapter.MyViewHolder>(),
        DraggableItemAdapter<SortAdapter.MyViewHolder> {
        init {
            // The drag manager follows rows by these ids, which getItemId takes from each item's
            // hashCode.
            setHasStableIds(true)
        }
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MyViewHolder {
            val v = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.rv_sort_item, parent, false)
            return MyViewHolder(v)
        }
        override fun getItemCount(): Int {
            return items.size
        }
        override fun onBindViewHolder(
            holder: MyViewHolder,
            position: Int
        ) {
            holder.title.text = items[position].value
            holder.title.contentDescription = items[position].key
            // Clears drag-state flags left from an earlier use of this recycled holder.
            holder.setDragStateFlags(0)
        }
        /**
         * Any row may be dropped at any position.
         */
        override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
            return true
        }
        override fun onCheckCanStartDrag(
            holder: MyViewHolder,
            position: Int,
            x: Int,
            y: Int
        ): Boolean {
            // A drag may start from any touch point on the row.
            return true
        }
        override fun onGetItemDraggableRange(holder: MyViewHolder, position: Int): ItemDraggableRange? {
            // A null range places no limit on where a row can move.
            return null
        }
        override fun onItemDragStarted(position: Int) {}
        /**
         * Nothing to do here, because onMoveItem has already reordered items.
         */
        override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {

        }
        inner class MyViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
            val title: TextView

            init {
                title = itemView.findViewById(R.id.tvTitle)
            }
        }
        override fun getItemId(position: Int): Long {
            // The id is the item's hashCode widened to Long.
            return items[position].hashCode().toLong()
        }
        /**
         * Removes the item and inserts it at the target index. Moving 0 to 2 in [A,B,C,D] gives
         * [B,C,D] and then [B,C,A,D]. notifyItemMoved lets the view animate the change without a
         * full rebind.
         */
        override fun onMoveItem(fromPosition: Int, toPosition: Int) {
            if (fromPosition == toPosition) {
                return
            }
            val movedItem = items.removeAt(fromPosition)
            items.add(toPosition, movedItem)
            notifyItemMoved(fromPosition, toPosition)
        }
    }
}
