/*
 * Shows the lots recorded for one audit, spreads the audit's sample size across them, and lets the
 * user add, edit or delete lots and save additional comments. The lot list is read from and
 * written back to the audit's product-quantity.txt through Common. updateLots rebuilds the
 * on-screen list, cumulativeLotSize balances the per-lot sample sizes to the chart total, and
 * saveSampleSize stores the result together with the cumulative sample count that the row delete
 * check reads. Add and edit go through gotoActivity, whose results return to onActivityResult and
 * trigger updateLots again. When defect or progress files already exist, dialog and deleteLotSize
 * first discard that recorded work and then continue with the add, edit or delete.
 */
package com.melnetro.qbeta

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.melnetro.qbeta.AddLotDetailsActivity.AuditLotInfo
import com.melnetro.qbeta.AddLotDetailsActivity.Lots
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.Login
import com.melnetro.qbeta.models.SaveData
import java.io.File
import java.text.ParseException
import java.util.Objects
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the screen's state in fields shared by the lifecycle methods, the inner adapter and the
 * async tasks. The flags set in init decide which actions the adapter rows and the add button
 * offer.
 */
class AddLotActivity : BaseActivity() {

    var llViewMore: LinearLayout? = null
    var tvAuditCode: TextView? = null
    var rvAddLot: RecyclerView? = null
    var rvLotAdapter: RvAddLot? = null
    var btnSave: Button? = null
    var llAddLot: LinearLayout? = null
    var tvOrder: TextView? = null
    var tvLotSize: TextView? = null
    var llProgress: LinearLayout? = null
    var pbFirst: ProgressBar? = null
    var pbSecond: ProgressBar? = null
    var pbThird: ProgressBar? = null
    /**
     * Audit settings looked up by audit code: report id, AQL chart, order quantity and the Y/N
     * switches. onCreate loads it and restoreData loads it again, so later reads see the copy for
     * the current sAuditCode.
     */
    var auditData = Audits()
    var llAdditionalComments: CardView? = null
    var etComments: EditText? = null
    var sAuditCode = ""
    /**
     * Request code for every screen opened through gotoActivity. A RESULT_OK reply under it makes
     * onActivityResult rebuild the list.
     */
    private val SELECT_LOT: Int = 11111
    /**
     * Request code for the sample-size picker opened after a -3 discard. Its Key/Value reply is
     * handled separately in onActivityResult.
     */
    private val SELECT_SAMPLESIZE: Int = 33333
    var isLineItems: Boolean = false
    var isSampleSizeEdit: Boolean = false
    var isAutoCreateLot: Boolean = false
    /**
     * Filled once in init and handed whole to the picker as its list of choices.
     */
    var aaSampleSize = ArrayList<KeyValue>()
    /**
     * Records the pos code of the last dialog the user confirmed with Yes.
     */
    var removePos = -1
    var tvCumulativeSampleSize: TextView? = null
    /**
     * Sum of the sample sizes last written by saveSampleSize. The row delete check compares
     * against this value.
     */
    var iCumuSampleSize: Int = 0
    var sPreviousComments = ""
    var progressBox = ProgressBox()
    /**
     * Sample size taken from the AQL chart row whose range contains the cumulative lot size. It is
     * the target the per-lot sizes are balanced to, and it keeps its previous value when no chart
     * row matches.
     */
    var iCumulativeSampleSize = 0
    /**
     * Cumulative lot size as text, set in updateLots. A picked sample size larger than this number
     * is refused.
     */
    var sLotSize = ""

    /**
     * View-model copy of the audit code. It outlives a configuration change, so restoreData can
     * recover sAuditCode without reading the intent.
     */
    val saveData: SaveData by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_add_lot)

        // Only a fresh start clears the view model and takes the audit code from the intent. A
        // recreated activity keeps the view-model value.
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
        // The order matters. restoreData sets the sAuditCode and auditData that init reads, init
        // finds the views the listeners attach to, and getLotSize fills those views last.
        restoreData()
        init()
        eventCall()
        getLotSize()
    }

    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)
    }

    private fun getLotSize() {

        // Runs the first updateLots as the background step while the progress box is shown, then
        // hides and dismisses the box. A failure while closing the box is only printed.
        Common.executeAsyncTask(lifecycleScope, onPreExecute = {
            progressBox.show(context)
        }, doInBackground = {
            updateLots("")
        }, onPostExecute = {
            try {
                progressBox.dialog.hide()
                progressBox.dialog.dismiss()
            } catch (e: Exception) {
                try {
                    e.printStackTrace()
                } catch (e2: Exception) {
                    Log.e("Exception --31", e2.toString())
                    e2.printStackTrace()
                    Common.showToast(context, getString(R.string.errorRetry))
                }
            }
        })
    }

    private fun eventCall() {

        // If defect or progress files are on disk, adding a lot goes through the confirm dialog
        // with code -1, which discards that work before opening the add screen. Otherwise the add
        // screen opens at once, and it is the line-item screen when the report uses line items.
        llAddLot?.setOnClickListener {
            var files = Common.listOfFiles(context, sAuditCode, "defects")
            var files2 = Common.listOfFiles(context, sAuditCode, "progress")
            try {
                if (files!!.isNotEmpty() || files2!!.isNotEmpty()) {
                    val sMsg = getString(R.string.editDeleting)
                    dialog(-1, sMsg, "-2", 0)
                } else {
                    if (isLineItems) {
                        gotoActivity("", AddLotLineItemsActivity::class.java)
                    } else {
                        gotoActivity("", AddLotDetailsActivity::class.java)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        btnSave?.setOnClickListener {
            // A hidden list means updateLots found no lots, so there is nothing to attach comments
            // to.
            if (rvAddLot!=null && rvAddLot?.visibility == View.GONE){
                Common.showToast(context,getString(R.string.addLotFirst))
                return@setOnClickListener
            }
            saveComments()
        }
    }

    private fun saveComments() {
        try {
            // Rereads the lot file so that only the comment and the sync flag change. syncStatus
            // is set to N.
            val auditLotinfo: AuditLotInfo = Common.getLotData(context, sAuditCode)
            var comments: String = etComments?.text.toString()
            auditLotinfo.additionalComments = comments
            auditLotinfo.syncStatus = "N"
            val gson = Gson()
            val json = gson.toJson(auditLotinfo)
            val status: Boolean = Common.writeAuditFile(context, json, sAuditCode, "product-quantity.txt", true, true, true)
            if (status) {
                // Both branches leave the screen once the write succeeds. The toast appears only
                // when the comment is non-empty and differs from the loaded one, ignoring case. If
                // the write fails, the user stays on this screen.
                if (comments.equals("", true) || sPreviousComments.equals(comments, true)) {
                    super.onBackPressed()
                    finish()
                } else {
                    Common.showToast(context, getString(R.string.additionalCommentsSaved))
                    super.onBackPressed()
                    finish()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_LOT) {
                updateLots("")
            } else if (requestCode == SELECT_SAMPLESIZE) {
                // The picker returns the chosen entry as Key (display text) and Value (number).
                // Value is compared with the cumulative lot size: for example, 125 against a lot
                // total of 100 is refused.
                var selectedText = data?.getStringExtra("Key")
                var selectedSample = data?.getStringExtra("Value")
                var iCumu = Integer.valueOf(selectedSample)
                var iMaxCumu = Integer.valueOf(sLotSize)
                if (iCumu > iMaxCumu){
                    Common.showToast(context,getString(R.string.selectedSampleSize))
                }else{
                    // The choice is kept in the hidden view's content description so the picker
                    // can reopen with it selected. updateLots then gives every lot this sample
                    // size.
                    findViewById<View>(R.id.tvEditSampleSize).contentDescription = selectedText
                    try {
                        updateLots(selectedSample!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }


    /**
     * Binds the lot rows built by updateLots. It reads the activity's flags and audit settings
     * directly, so init must have set them before the list is shown.
     */
    inner class RvAddLot(
        var context: Context,
        private var alData: ArrayList<Information>?,
        var check: String?
    ) :
        RecyclerView.Adapter<RvAddLot.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = mInflater.inflate(R.layout.rv_add_lot_item, parent, false)
            return ViewHolder(view, context, check!!)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            try {
                holder.tvSizes.setText(alData!![position].sizes)
                holder.tvLotSize.setText(alData!![position].lotSize)
                holder.tvColors.setText(alData!![position].colors)
                holder.tvStyles.setText(alData!![position].style)
                holder.tvSampleSize.setText(alData!![position].sampleSize)
                holder.ivDelete.contentDescription = alData!![position].index
                holder.tvEdit.contentDescription = alData!![position].index
                holder.llLine.visibility = View.GONE
                // The PO row is made visible only when the lot has PO text.
                if (!alData!![position].po.equals("", true)) {
                    holder.llPos.visibility = View.VISIBLE
                    holder.tvPos.text = alData!![position].po
                }

                // Report id 69 adds a labelled reference line to the row.
                if (auditData.reportId.toString().equals("69", true)) {
                    holder.llLine.visibility = View.VISIBLE
                    holder.tvLineLabel.text = getString(R.string.referenceNo1)
                    holder.tvLine.text = alData!![position].reference
                }

                // The edit and delete icons start from isSampleSizeEdit, but the lotActions flags
                // below overwrite that. N hides an icon, and any other value, including null,
                // shows it.
                if (isSampleSizeEdit) {
                    holder.tvEdit.visibility = View.VISIBLE
                    holder.tvDelete.visibility = View.VISIBLE
                } else {
                    holder.tvEdit.visibility = View.INVISIBLE
                    holder.tvDelete.visibility = View.INVISIBLE
                }

                try {
                    var sEdit = auditData.lotActions?.edit

                    if (sEdit.equals("N", true)) {
                        holder.tvEdit.visibility = View.INVISIBLE
                    } else {
                        holder.tvEdit.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    var sDelete = auditData.lotActions?.delete

                    if (sDelete.equals("N", true)) {
                        holder.tvDelete.visibility = View.INVISIBLE
                    } else {
                        holder.tvDelete.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                // With custom sample sizes and automatic lot creation, the rows are locked. Both
                // icons are hidden, and the activity's add button is removed as well.
                if (auditData.customSampleSize.equals("Y", true)) {
                    if (isAutoCreateLot) {
                        holder.tvEdit.visibility = View.INVISIBLE
                        holder.tvDelete.visibility = View.INVISIBLE
                        findViewById<View>(R.id.llAddLot).visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun getItemCount(): Int {
            return alData!!.size
        }

        /**
         * Finds its views once and wires the edit and delete icons. adapterPosition is read inside
         * the click handlers, so each handler acts on the row's current place in the list.
         */
        inner class ViewHolder(itemView: View, var context: Context, var check: String) :
            RecyclerView.ViewHolder(itemView) {
            lateinit var tvProduct: TextView
            lateinit var tvPos: TextView
            lateinit var tvLotSize: TextView
            lateinit var tvSampleSize: TextView
            lateinit var tvColors: TextView
            lateinit var tvStyles: TextView
            lateinit var tvSizes: TextView
            lateinit var tvEdit: ImageView
            lateinit var tvDelete: ImageView
            lateinit var tvLine: TextView
            lateinit var tvLineLabel: TextView
            lateinit var llProgress: LinearLayout
            lateinit var llPos: LinearLayout
            lateinit var llLine: LinearLayout
            lateinit var ivDelete: ImageView


            init {
                tvProduct = itemView.findViewById(R.id.tvProduct)
                tvPos = itemView.findViewById(R.id.tvPos1)
                tvLotSize = itemView.findViewById(R.id.tvLotSize)
                tvSampleSize = itemView.findViewById(R.id.tvSampleSize)
                tvColors = itemView.findViewById(R.id.tvColors)
                tvStyles = itemView.findViewById(R.id.tvStyles)
                tvSizes = itemView.findViewById(R.id.tvSizes)
                tvEdit = itemView.findViewById(R.id.tvEdit)
                tvDelete = itemView.findViewById(R.id.tvDelete)
                tvLine = itemView.findViewById(R.id.tvLine)
                tvLineLabel = itemView.findViewById(R.id.tvLineLabel)
                llProgress = itemView.findViewById(R.id.llProgress)
                llPos = itemView.findViewById(R.id.llPos)
                llLine = itemView.findViewById(R.id.llLine)
                ivDelete = itemView.findViewById(R.id.ivDelete)


                tvEdit.setOnClickListener {
                    try {
                        var files2 =
                            Common.listOfFiles(context, sAuditCode, "defects")
                        var files8 =
                            Common.listOfFiles(context, sAuditCode, "progress")

                        // If workmanship already exists, the edit waits for the -2 dialog, which
                        // discards that work and then opens the edit screen with this row's index.
                        if (files2!!.isNotEmpty() || files8!!.isNotEmpty()) {
                            val sMsg = getString(R.string.editDeleting)
                            dialog(-2, sMsg, alData!![adapterPosition].index!!, adapterPosition)
                        } else {
                            // Clears any earlier picker choice before leaving. For a line-item
                            // report with 100% inspection the sample-size editor opens; other
                            // line-item reports open the line-item screen, and all the rest open
                            // the details screen.
                            findViewById<View>(R.id.tvEditSampleSize).contentDescription = ""

                            if (isLineItems) {
                                if (auditData.hundredPercent.equals("Y", true)){
                                    try {
                                        gotoActivity(
                                            alData!![adapterPosition].index!!,
                                            AddLotEditSampleSizeActivity::class.java
                                        )
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }else{
                                    try {
                                        gotoActivity(
                                            alData!![adapterPosition].index!!,
                                            AddLotLineItemsActivity::class.java
                                        )
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            } else {
                                try {
                                    gotoActivity(
                                        alData!![adapterPosition].index!!,
                                        AddLotDetailsActivity::class.java
                                    )
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                tvDelete.setOnClickListener {
                    // When sample sizes are editable, a lot may be removed only if the other lots
                    // keep more than 1 sample in total. For example, with a cumulative 10 and this
                    // lot at 9, the difference is 1 and the delete is refused.
                    if (auditData.editSampleSize.equals("Y", true)) {
                        val iLotSampleSize = alData!![adapterPosition].sampleSize!!.toInt()
                        if (iCumuSampleSize - iLotSampleSize <= 1) {
                            Common.showToast(context, getString(R.string.lotCannotBeDeleted))
                            return@setOnClickListener
                        }
                        if (iCumuSampleSize == 2) {
                            if (iLotSampleSize > 0) {
                                Common.showToast(context, getString(R.string.lotCannotBeDeleted))
                                return@setOnClickListener
                            }
                        }
                    }

                    // A delete always asks for confirmation, using the row position as the code.
                    // The extra warning is added only when defect or progress files will be
                    // discarded.
                    var files2 =
                        Common.listOfFiles(context, sAuditCode, "defects")
                    var files8 =
                        Common.listOfFiles(context, sAuditCode, "progress")
                    try {
                        if (files2!!.isNotEmpty() || files8!!.isNotEmpty()) {
                            val sMsg = getString(R.string.editDeleting)
                            dialog(adapterPosition, sMsg, "1", adapterPosition)
                        } else {
                            dialog(adapterPosition, "", "1", adapterPosition)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Copies each lot into alLotDataUpdated and adjusts the per-lot sample sizes so that their sum
     * approaches the target iCumulativeSampleSize. The running total starts at the sum of the
     * rounded shares. A lot changes only while a surplus or shortfall remains and its share is
     * above 2, which keeps the floor of 2.
     */
    private fun cumulativeLotSize(
        alLotData: ArrayList<Information>,
        alLotDataUpdated: ArrayList<Information>,
        initialTotalTempCumulativeSampleSize: Int,
        iCumulativeSampleSize : Int,
        sampleSize : String
    ) {
        var iTotalTempCumulativeSampleSize = initialTotalTempCumulativeSampleSize

        alLotDataUpdated.clear()

        for (i in alLotData.indices) {
            var dData = Information()
            var sColor = alLotData[i].colors!!
            var sColorId = alLotData[i].colorId!!
            var sStyle = alLotData[i].style!!
            var sSize: String = alLotData[i].sizes!!
            var sLotSize = alLotData[i].lotSize!!
            var sIndex = alLotData[i].index!!
            var sSizeId = alLotData[i].sizeId!!
            var sStyleId = alLotData[i].styleId!!
            var sPoId = alLotData[i].poId!!
            var sPo = alLotData[i].po!!
            var iSampleSize: Int = Integer.valueOf(alLotData[i].sampleSize)

            // Surplus case: each lot above 2 gives up one sample while the total is above the
            // target. Example: target 80 with shares 40, 39, 2 (sum 81). The first lot drops to
            // 39, the total reaches 80, and the rest are kept, giving 39, 39, 2.
            if (iTotalTempCumulativeSampleSize > iCumulativeSampleSize) {
                if (iTotalTempCumulativeSampleSize - iCumulativeSampleSize > 0) {
                    if (iSampleSize > 2) {
                        iSampleSize -= 1
                        if (iSampleSize >= 2) {
                            iTotalTempCumulativeSampleSize -= 1
                        } else {
                            iTotalTempCumulativeSampleSize -= Integer.valueOf(alLotData[i].sampleSize)
                            iTotalTempCumulativeSampleSize += 2
                            iSampleSize = 2
                        }
                    }
                }
            } else {
                // Shortfall case: the whole difference goes to the first lot above 2, and the
                // total is raised by the same amount, so later lots stay as they are. Example:
                // target 80 with shares 18, 18, 43 (sum 79). The first lot becomes 19.
                if (iTotalTempCumulativeSampleSize < iCumulativeSampleSize) {
                    var iCurrentDiff =
                        iCumulativeSampleSize - iTotalTempCumulativeSampleSize
                    if (iCurrentDiff > 0) {
                        if (iSampleSize > 2) {
                            iSampleSize += iCurrentDiff

                            var iSSize = 0
                            // Looks up the chart row for this lot's own size. Both branches below
                            // then add the whole difference to the running total.
                            for (sizespecs in auditData.aql?.chart!!) {
                                if (sLotSize.toInt() >= sizespecs.quantity?.from!!) {
                                    if (sLotSize.toInt() <= sizespecs.quantity!!.to!!) {
                                        iSSize = sizespecs.sampleSize!!
                                        break
                                    }
                                }
                            }

                            if (iSampleSize > iSSize) {
                                iTotalTempCumulativeSampleSize += iCurrentDiff
                            } else {
                                iTotalTempCumulativeSampleSize += iCurrentDiff
                            }
                        }
                    }
                }
            }

            // Overrides are applied in order and the last one wins. A picked sample size replaces
            // the balanced share for every lot, editable sample sizes keep the stored value, and
            // 100% inspection uses the lot size itself.
            if (!sampleSize.equals("",true)){
                dData.sampleSize = sampleSize
            }else{
                dData.sampleSize = iSampleSize.toString()
            }

            dData.lotSize = sLotSize

            if (isSampleSizeEdit){
                dData.sampleSize = alLotData[i].sampleSize
            }
            if (auditData.hundredPercent.equals("Y", true)){
                dData.sampleSize = alLotData[i].lotSize
            }

            dData.colors = sColor
            dData.colorId = sColorId
            dData.sizes = sSize
            dData.style = sStyle
            dData.index = sIndex
            dData.sizeId = sSizeId
            dData.styleId = sStyleId
            dData.poId = sPoId
            dData.po = sPo
            dData.iSizePosition = alLotData[i].iSizePosition

            // Line-item fields are copied only for line-item reports, and they must be non-null
            // there.
            if (isLineItems) {
                dData.lineItemId = alLotData[i].lineItemId!!
                dData.lineItems = alLotData[i].lineItems!!
                dData.reference = alLotData[i].reference!!
            }
            alLotDataUpdated.add(dData)
        }
    }

    /**
     * Rebuilds the lot list from product-quantity.txt. SampleSize is empty for a normal rebuild;
     * otherwise it is a number picked from the sample-size list and is applied to every lot.
     */
    fun updateLots(SampleSize : String) {

        try {
            // Posted through runOnUiThread because updateLots also runs as the background step of
            // getLotSize.
            runOnUiThread {
                findViewById<View>(R.id.nestedScrollView).parent.requestChildFocus(
                    findViewById<View>(
                        R.id.nestedScrollView
                    ), findViewById<View>(R.id.nestedScrollView)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var iTotalLotSize = 0
        var iSampleSize = 0
        var alLotDataUpdated = ArrayList<Information>()
        var alLotData = ArrayList<Information>()

        try {
            var auditLot: AuditLotInfo = Common.getLotData(context, sAuditCode)
            try {
                // Lot sizes are summed as integers. A missing or non-integer size stops the sum at
                // that lot, and the partial total is used.
                for (lot in auditLot.lots!!) {
                    iTotalLotSize += lot.lotSize!!.toInt()
                }
            } catch (e: Exception) {
                Log.e("Exception --2", e.toString())
                e.printStackTrace()
            }
            tvOrder?.text = getString(R.string.orderQty) + " " + auditData.orderQty
            tvLotSize?.text = getString(R.string.cumulativeLotSize) + " " + iTotalLotSize

            sLotSize = iTotalLotSize.toString()

            var iSize = 0
            // The first chart row whose from..to range contains the total gives the target sample
            // size, and the loop stops there.
            for (sizespecs in auditData.aql?.chart!!) {
                if (iTotalLotSize >= sizespecs.quantity?.from!!) {
                    if (iTotalLotSize <= sizespecs.quantity!!.to!!) {
                        iSize = sizespecs.sampleSize!!
                        iCumulativeSampleSize = iSize
                        break
                    }
                }
            }

            // First bar: the lot total as a percent of the order quantity. For example, 1030 of
            // 1000 gives 103, which the bar caps at its maximum.
            val firstProgress =
                (iTotalLotSize * 100f / auditData.orderQty!!).toFloat()
            pbFirst?.progress = Math.round(firstProgress)

            // The second and third bars show quantity beyond the order: up to 5% over, then up to
            // a further 45%. With an order of 1000, the maxima are 50 and 450 and the thresholds
            // are 1050 and 1450. A total of 1200 fills the second bar (50) and puts 150 on the
            // third. Integer division truncates, so an order of 30 gives a 5% maximum of 1.
            val firstPbMax = ((auditData.orderQty!! * 5) / 100)
            val secondPbMax = ((auditData.orderQty!! * 45) / 100)
            pbSecond?.max = firstPbMax
            pbThird?.max = secondPbMax
            var progress = 0
            val firstPercentage = auditData.orderQty!! + firstPbMax
            val secondPercentage = auditData.orderQty!! + secondPbMax
            if (iTotalLotSize > auditData.orderQty!!) {
                if (iTotalLotSize < firstPercentage) {
                    progress = iTotalLotSize - auditData.orderQty!!
                } else {
                    progress = firstPbMax
                }
            }
            pbSecond?.progress = progress
            progress = 0
            if (iTotalLotSize > firstPercentage) {
                if (iTotalLotSize < secondPercentage) {
                    progress = iTotalLotSize - firstPercentage
                } else {
                    progress = secondPbMax
                }
            }
            pbThird?.progress = progress

            try {
                // every lot size has to be numeric before the sample sizes are spread over the lots
                for (lot in auditLot.lots!!) {
                    lot.lotSize!!.toFloat()
                }
                var iTempCumulativeSampleSize = 0

                // Each lot's share is target × lot size / total, rounded, with a floor of 2. For
                // example, target 80 with lots of 500, 490 and 10 out of 1000 gives 40, 39 and 2
                // (0.8 rounds to 1, then rises to 2). If the lot size can't be parsed, the share
                // stays at 2.
                for (lot in auditLot.lots!!) {
                    var dData = Information()
                    var ii = 2.0
                    try {
                        ii =
                            (iCumulativeSampleSize * Common.parseDecimal(lot.lotSize!!)) / iTotalLotSize.toDouble()
                    } catch (e: NumberFormatException) {
                        Log.e("NumberFormat", e.toString())
                    } catch (e: ParseException) {
                        Log.e("NumberFormatParse", e.toString())
                    }
                    iSampleSize = Math.round(ii).toInt()
                    if (iSampleSize < 2) {
                        iSampleSize = 2
                    }
                    // The running sum of the shares becomes the starting total that
                    // cumulativeLotSize balances.
                    iTempCumulativeSampleSize += iSampleSize
                    if (!SampleSize.equals("",true)){
                        dData.sampleSize = SampleSize
                    }else{
                        dData.sampleSize = iSampleSize.toString()
                    }

                    if (isSampleSizeEdit){
                        dData.sampleSize = lot.sampleSize
                    }

                    if (auditData.hundredPercent.equals("Y", true)){
                        dData.sampleSize = lot.lotSize
                    }

                    Log.e("indqtyyyyy3", lot.lotSize + " : "+lot.sampleSize)
                    dData.lotSize = lot.lotSize
                    dData.colors = lot.colorsName
                    dData.colorId = lot.colors
                    dData.sizes = lot.sizes
                    // A lot holding several sizes sorts by the position of its first size id in
                    // the audit's size list, or by 9999 (last) if that id is not listed. A
                    // single-size lot uses its stored position.
                    if (lot.sizes!!.contains(",")) {
                        dData.iSizePosition = 9999
                        val ss = lot.sizeIds!!.split(",".toRegex()).toTypedArray()
                        if (ss.isNotEmpty()) {
                            for (sizes in auditData.sizes!!) {
                                if (sizes.id.toString().equals(ss[0], true)) {
                                    dData.iSizePosition = sizes.position!!
                                    break
                                }
                            }
                        }
                    } else {
                        dData.iSizePosition = lot.sizePos!!
                    }
                    dData.style = lot.styles
                    dData.index = lot.index
                    dData.sizeId = lot.sizeIds
                    dData.styleId = lot.styleIds
                    dData.poId = lot.poIds
                    dData.po = lot.po

                    if (isLineItems) {
                        dData.lineItemId = lot.lineItemIds
                        dData.lineItems = lot.lineItems
                        dData.reference = lot.reference
                    }
                    alLotData.add(dData)
                }
                alLotDataUpdated.clear()
                // Balancing fills alLotDataUpdated. An exception anywhere in this block leaves the
                // list empty, which the code below treats as no lots.
                cumulativeLotSize(alLotData, alLotDataUpdated, iTempCumulativeSampleSize, iCumulativeSampleSize, SampleSize)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("Exception --3", e.toString())
            }

            // Every branch ends with the sample-size label hidden. Only clearing its content
            // description depends on the branch.
            if (alLotDataUpdated.size == 1) {
                if (auditData.reportId.toString().equals("67", true)) {
                    findViewById<View>(
                        R.id.tvEditSampleSize
                    ).visibility = View.GONE
                } else {
                    findViewById<View>(R.id.tvEditSampleSize).visibility =
                        View.GONE
                    findViewById<View>(R.id.tvEditSampleSize).contentDescription =
                        ""
                }
            } else {
                findViewById<View>(R.id.tvEditSampleSize).visibility =
                    View.GONE
                findViewById<View>(R.id.tvEditSampleSize).contentDescription =
                    ""
            }

            // Rows sort by size position when lots are created size-wise, otherwise by index.
            // index is a String, so it sorts as text and "10" comes before "2".
            if (auditData.autoLotSizeWise.equals("Y", true)) {
                alLotDataUpdated.sortBy { it.iSizePosition }
            } else {
                alLotDataUpdated.sortBy { it.index }
            }
            // The loaded comment is also kept so that saveComments can tell whether it changed.
            etComments?.setText(auditLot.additionalComments)
            sPreviousComments = auditLot.additionalComments
        } catch (e: Exception) {
            Log.e("Exception --1", e.toString())
            e.printStackTrace()
        }

        if (auditData.hundredPercent.equals("Y", true)){
            findViewById<TextView>(R.id.tvAsAQL).text = "(100% "+getString(R.string.inspection)+")"
        }

        // With no lot quantity, the summary views are hidden. The list check below can still
        // change them again.
        if (iTotalLotSize == 0) {
            tvOrder?.visibility = View.GONE
            tvLotSize?.visibility = View.GONE
            llProgress?.visibility = View.GONE
            tvCumulativeSampleSize?.visibility = View.GONE
            findViewById<View>(R.id.tvAsAQL).visibility = View.GONE
        } else {
            tvOrder?.visibility = View.VISIBLE
            tvLotSize?.visibility = View.VISIBLE
            llProgress?.visibility = View.VISIBLE
            tvCumulativeSampleSize?.visibility = View.VISIBLE
            findViewById<View>(R.id.tvAsAQL).visibility = View.VISIBLE
        }

        // A non-empty list is written back through saveSampleSize before it is shown, so the
        // stored sample sizes follow what is displayed. Each rebuild creates a new adapter that
        // replaces the old one.
        if (alLotDataUpdated.size > 0) {
            saveSampleSize(alLotDataUpdated)
            rvAddLot?.visibility = View.VISIBLE
            llAdditionalComments?.visibility = View.VISIBLE
            rvAddLot?.layoutManager = LinearLayoutManager(this)
            rvLotAdapter = RvAddLot(this, alLotDataUpdated, "LotSize")
            rvAddLot?.adapter = rvLotAdapter
            rvAddLot?.isNestedScrollingEnabled = false

            tvOrder?.visibility = View.VISIBLE
            tvLotSize?.visibility = View.VISIBLE
            llProgress?.visibility = View.VISIBLE
            tvCumulativeSampleSize?.visibility = View.VISIBLE
            findViewById<View>(R.id.tvAsAQL).visibility = View.VISIBLE
        } else {
            rvAddLot?.visibility = View.GONE
            llAdditionalComments?.visibility = View.GONE
            tvOrder?.visibility = View.GONE
            tvLotSize?.visibility = View.GONE
            llProgress?.visibility = View.GONE
            tvCumulativeSampleSize?.visibility = View.GONE
            findViewById<View>(R.id.tvAsAQL).visibility = View.GONE
        }

        if (isSampleSizeEdit){
            findViewById<TextView>(R.id.tvAsAQL).visibility = View.GONE
        }
    }


    /**
     * Hides any open progress box, then opens cls for this audit. An empty index means add;
     * otherwise the index picks the lot to edit. Every screen opened here replies under
     * SELECT_LOT.
     */
    private fun gotoActivity(index: String, cls: Class<*>) {
        try {
            progressBox.dialog.hide()
            progressBox.dialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val i = Intent(context, cls)
        i.putExtra("AuditCode", sAuditCode)
        if (index != "") {
            i.putExtra("Index", index)
        }
        startActivityForResult(i, SELECT_LOT)
    }


    /**
     * Builds the confirm dialog. pos is a code: -1 add, -2 edit and -3 sample-size change show
     * only the given text, while a row position (0 or more) adds the delete prompt. Yes passes all
     * arguments on to deleteLotSize, which does the work and the follow-up navigation.
     */
    fun dialog(pos: Int, text: String, index: String?, position: Int) {
        // custom dialog
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        Objects.requireNonNull(dialog.window)!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        var sMsg = ""
        if (pos == -3 || pos == -2 || pos == -1) {
            sMsg = "<font></font>"
        } else {
            val sConfirm: String = getString(R.string.deleteLotDetails)
            sMsg = "<font color='#FFFFFF'>" + sConfirm + " " + "</font>"
        }
        // The text, when given, follows in white after two line breaks. A delete with existing
        // workmanship therefore shows the delete prompt, a gap, then the warning.
        sMsg = sMsg + (if (text.equals(
                "",
                true
            )
        ) "<font>" else "<font color='#FFFFFF'>" + "<br></br> <br></br>") + text + "</font>" + "<br></br>"
        dialog.findViewById<TextView>(R.id.tvText).text = Html.fromHtml(sMsg)
        //adding button click event
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { v: View? ->
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.btnYes)
            .setOnClickListener { v: View? ->
                removePos = pos
                // pos and position are passed as strings, and deleteLotSize parses them back with
                // toInt.
                deleteLotSize(index.toString(), pos.toString() + "", position.toString() + "", dialog)
                rvLotAdapter?.notifyDataSetChanged()
            }
        dialog.show()
    }

    /**
     * Runs the discard-and-save work in the background and returns a JSON string with Status and
     * Message. onPostExecute parses that string to choose the next step.
     */
    private fun deleteLotSize(index: String, pos: String, position: String, dialog: Dialog) {

        Common.executeAsyncTask(lifecycleScope, onPreExecute = {
            try {
                progressBox.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, doInBackground = task@{
            val auditCode: String = sAuditCode
            val sDir: String = Common.getAuditDir(context, auditCode, true)
            val authInfo: Login = Common.getLoginData(context)
            try {

                var files2 =
                    Common.listOfFiles(context, sAuditCode, "defects")
                var files8 =
                    Common.listOfFiles(context, sAuditCode, "progress")

                // Existing workmanship is discarded. The synced-picture list is deleted, and
                // delete-all.txt and delete-progress.txt are each written only if they are not
                // already present.
                if (files2!!.isNotEmpty() || files8!!.isNotEmpty()) {

                    var eSyncedPicsFile: File = File(sDir, "synced-pics.txt")
                    if (eSyncedPicsFile.exists()) {
                        eSyncedPicsFile.delete()
                    }

                    val fileDeleteAll = File(sDir, "delete-all.txt")
                    if (!fileDeleteAll.exists()) {
                        var data = AuditLotInfo()
                        data.auditCode = sAuditCode
                        data.user = authInfo.data?.loginData?.user?.id
                        data.defect = "0"
                        val gson = Gson()
                        val json = gson.toJson(data)
                        Common.writeAuditFile(context, json, sAuditCode, fileDeleteAll.name, true, true, true)
                    }

                    val fileProgress = File(sDir, "delete-progress.txt")
                    if (!fileProgress.exists()) {
                        var data = AuditLotInfo()
                        data.auditCode = sAuditCode
                        data.user = authInfo.data?.loginData?.user?.id
                        data.samples = ArrayList()
                        data.sampleNo = "0"
                        val gson = Gson()
                        val json = gson.toJson(data)
                        Common.writeAuditFile(context, json, sAuditCode, fileProgress.name, true, true, true)
                    }
                }

                var auditLot: AuditLotInfo = Common.getLotData(context, sAuditCode)

                val samples = auditLot.lots

                // The progress files and the defect image list are removed. files8 must be
                // non-null here; otherwise the whole task ends with the error result.
                for (i in files8!!.indices) {
                    var file11: File = File(sDir, files8[i])
                    if (file11.exists()) {
                        file11.delete()
                    }
                }

                val fileAddDefectImage = File(sDir, "add-defect-images.txt")
                if (fileAddDefectImage.exists()) {
                    fileAddDefectImage.delete()
                }

                // For each defect file, every referenced picture is deleted, and the file itself
                // is deleted after its last defect entry. A file whose defects list is empty
                // therefore stays on disk.
                if (files2.isNotEmpty()) {
                    for (i in files2.indices) {
                        var jsObj: String = Common.readAuditFile(
                            context,
                            sAuditCode,
                            files2[i]
                        )
                        if (jsObj != "") {
                            val s = Gson().fromJson(
                                jsObj,
                                DefectSubmitionActivity.DefectAuditInfo::class.java
                            )
                            for (j in s.defects!!.indices) {
                                for (defects in s.defects!![j].pics!!) {
                                    if (defects.picture != null) {
                                        var file1: File = File(sDir, defects.picture.toString())
                                        if (file1.exists()) {
                                            file1.delete()
                                        }
                                    }
                                }
                                if (j == s.defects!!.size - 1) {
                                    var file1: File = File(sDir, files2[i])
                                    if (file1.exists()) {
                                        file1.delete()
                                    }
                                }
                            }
                        }
                    }
                }

                val fileProductAQl = File(sDir, "product-quantity.txt")
                val fileAuditResult = File(sDir, "audit-result.txt")

                // adding audit status
                saveAuditStatus()

                // Results that depend on the lots are deleted so that they are worked out again.
                val fileOverall = File(sDir, "overall-conclusion.txt")
                if (fileOverall.exists()) {
                    fileOverall.delete()
                }

                val fileDefectFile = File(sDir, "defect-status.txt")
                if (fileDefectFile.exists()) {
                    fileDefectFile.delete()
                }

                val fileCap = File(sDir, "cap.txt")
                if (fileCap.exists()) {
                    fileCap.delete()
                }


                // The row at position is removed only for a delete, where pos is a row position.
                // The add, edit and sample-size codes are negative and keep every lot.
                if (pos.toInt() >= 0) {
                    samples?.removeAt(position.toInt())
                }

                // The lot file is rewritten even when no lot was removed, and it is marked N so
                // that it syncs again.
                auditLot.syncStatus = "N"
                val gson = Gson()
                val json = gson.toJson(auditLot)
                Common.writeAuditFile(
                    context,
                    json,
                    sAuditCode,
                    fileProductAQl.name,
                    true,
                    true,
                    true
                )

                // When the last lot is gone, the same JSON is written as delete-lots.txt. The lot
                // file is deleted only if that write succeeded.
                if (auditLot.lots!= null && auditLot.lots!!.size== 0) {
                    if (fileProductAQl.exists()) {
                        var status: Boolean = Common.writeAuditFile(
                            context,
                            json,
                            sAuditCode,
                            "delete-lots.txt",
                            true,
                            true,
                            true
                        )
                        if (status) {
                            fileProductAQl.delete()
                        }
                    }
                }

            } catch (e: Exception) {
                // Any failure returns the error result. onPostExecute shows nothing for it, but
                // the navigation for codes -1 and -2 still follows.
                return@task "{'Status':'ERROR','Message':'" + getString(R.string.errorLotSize) + "'}"
            }
            // The messages use single quotes, which org.json's JSONObject accepts. Code -3 returns
            // its own code as the message so that onPostExecute can recognise it.
            if (pos.equals("-1", true) || pos.equals("-2", true)) {
                return@task "{'Status':'OK','Message':'" + getString(R.string.workmanshipDataDiscarded) + "'}"
            } else {
                if (pos.equals("-3", true)) {
                    return@task "{'Status':'OK','Message':'" + pos + "'}"
                } else {
                    return@task "{'Status':'OK','Message':'" + getString(R.string.lotSizeRemoved) + "'}"
                }
            }
        }, onPostExecute = post@{ result ->
            try {
                // -3 opens the sample-size picker after the discard. Any other OK result clears
                // the picked size, shows the message and rebuilds the list.
                val respInfo = JSONObject(result)
                if (respInfo.getString("Status").equals("OK", true)) {
                    if (respInfo.getString("Message").equals("-3", true)) {
                        Common.showToast(context, getString(R.string.workmanshipDataDiscarded))
                        val intent = Intent(applicationContext, SearchableListActivity::class.java)
                        intent.putParcelableArrayListExtra("List", aaSampleSize)
                        intent.putExtra("Selected", findViewById<View>(R.id.tvEditSampleSize).contentDescription.toString())
                        intent.putExtra("name", getString(R.string.selectSampleSize))
                        startActivityForResult(intent, SELECT_SAMPLESIZE)
                    } else {
                        findViewById<View>(R.id.tvEditSampleSize).contentDescription = ""
                        Common.showToast(context, respInfo.getString("Message"))
                        updateLots("")
                    }
                }
            } catch (je: JSONException) {
                Common.showToast(context, getString(R.string.errorRetry))
            }

            // -1 continues to the add screen, which is the line-item screen for line-item reports.
            if (pos.toInt() == -1) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (isLineItems) {
                    try {
                        gotoActivity("", AddLotLineItemsActivity::class.java)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return@post
                } else {
                    gotoActivity("", AddLotDetailsActivity::class.java)
                }
            }

            // -2 continues to the edit screen for index, chosen the same way as for the row's edit
            // icon.
            if (pos.toInt() == -2) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    if (isLineItems) {
                        if (auditData.hundredPercent.equals("Y", true)){
                            try {
                                gotoActivity(index,AddLotEditSampleSizeActivity::class.java)
                            }catch (e:Exception){
                                e.printStackTrace()
                            }
                            return@post
                        }else{
                            try {
                                gotoActivity(index, AddLotLineItemsActivity::class.java)
                            }catch (e:Exception){
                                e.printStackTrace()
                            }
                            return@post
                        }
                    } else {
                        gotoActivity(index, AddLotDetailsActivity::class.java)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Finally the dialog and the progress box are closed. Each close has its own try, so a
            // failure in one still lets the other run.
            try {
                dialog.dismiss()
            } catch (ee: Exception) {
                ee.printStackTrace()
            }
            try {
                progressBox.dialog.hide()
                progressBox.dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    // adding auditstatus
    fun saveAuditStatus() {
        // Keeps the stored audit-result record but clears its result, marks it as not forced, and
        // stamps the user and time, so a new result has to be reached after the lots change. With
        // no file, a new record is written.
        val auditCode = sAuditCode
        val authInfo: Login = Common.getLoginData(context)
        var data = MeasurementAuditActivity.MeasurementData()
        val gson = Gson()
        if (Common.readAuditFile(
                context,
                auditCode,
                "audit-result.txt"
            ) != ""
        ) {
            val jsonString: String =
                Common.readAuditFile(context, auditCode, "audit-result.txt")
            data = gson.fromJson(
                jsonString,
                MeasurementAuditActivity.MeasurementData::class.java
            )
        }
        data.auditCode = sAuditCode
        data.user = authInfo.data?.loginData?.user?.id
        data.dateTime = Common.getDateTime()
        data.auditResult = ""
        data.forced = "N"
        val json = Gson().toJson(data)
        Common.writeAuditFile(
            context,
            json,
            auditCode,
            "audit-result.txt",
            true,
            true,
            true
        )
    }

    /**
     * Finds the views and sets the flags that the adapter and updateLots read. It runs before
     * eventCall and getLotSize.
     */
    private fun init() {

        llViewMore = findViewById<LinearLayout>(R.id.llViewMore)
        tvAuditCode = findViewById<TextView>(R.id.tvAuditCode)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode

        try {
            Common.setViewMore(context, llViewMore!!, auditData)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        llAdditionalComments = findViewById<CardView>(R.id.llAdditionalComments)
        etComments = findViewById<EditText>(R.id.etComments)
        rvAddLot = findViewById<RecyclerView>(R.id.rvAddLot)
        llAddLot = findViewById<LinearLayout>(R.id.llAddLot)
        btnSave = findViewById<Button>(R.id.btnSave)
        tvOrder = findViewById(R.id.tvOrder)
        tvLotSize = findViewById(R.id.tvLotSize)
        llProgress = findViewById(R.id.llProgress)
        pbFirst = findViewById(R.id.pbFirst)
        pbSecond = findViewById(R.id.pbSecond)
        pbThird = findViewById(R.id.pbThird)
        tvCumulativeSampleSize = findViewById(R.id.tvCumulativeSampleSize)

        try {
            runOnUiThread {
                findViewById<View>(R.id.nestedScrollView).parent.requestChildFocus(
                    findViewById<View>(
                        R.id.nestedScrollView
                    ), findViewById<View>(R.id.nestedScrollView)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // Fixed list of sample sizes offered by the picker, with the same number as key and value.
        aaSampleSize.add(KeyValue("2", "2"))
        aaSampleSize.add(KeyValue("3", "3"))
        aaSampleSize.add(KeyValue("5", "5"))
        aaSampleSize.add(KeyValue("8", "8"))
        aaSampleSize.add(KeyValue("13", "13"))
        aaSampleSize.add(KeyValue("20", "20"))
        aaSampleSize.add(KeyValue("32", "32"))
        aaSampleSize.add(KeyValue("50", "50"))
        aaSampleSize.add(KeyValue("80", "80"))
        aaSampleSize.add(KeyValue("125", "125"))
        aaSampleSize.add(KeyValue("200", "200"))
        aaSampleSize.add(KeyValue("315", "315"))
        aaSampleSize.add(KeyValue("500", "500"))
        aaSampleSize.add(KeyValue("800", "800"))
        aaSampleSize.add(KeyValue("1250", "1250"))


        try {
            // isLineItems comes from the logged-in user's report entry whose id matches this
            // audit's report id. With no match, it stays false.
            for (i in Common.getLoginData(context).data?.loginData?.quonda?.reports!!){
                if (i.id.toString() == auditData.reportId.toString()) {
                    isLineItems = i.lineItems.equals("Y", true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (auditData.editSampleSize.equals("Y", true)) {
                isSampleSizeEdit = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (auditData.autoCreateLot.equals("Y", true)) {
                isAutoCreateLot = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Custom sample sizes override the edit flag, which then follows the automatic-lot flag.
        if (auditData.customSampleSize.equals("Y", true)) {
            isSampleSizeEdit = isAutoCreateLot
        }

        try {
            // The add button is hidden only for N. A null flag leaves it visible, because Kotlin's
            // nullable equals returns false when null is compared with N.
            var sAdd = auditData.lotActions?.add
            if (sAdd.equals("N", true)) {
                llAddLot?.visibility = View.GONE
            } else {
                llAddLot?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Replaces the stored lots and lotsSampleSize with the displayed rows, so the balanced sample
     * sizes become the saved ones. The summed sample size goes into iCumuSampleSize for the delete
     * check, and into the cumulative label and the file. For example, rows of 39, 39 and 2 store
     * 80.
     */
    fun saveSampleSize(alData: ArrayList<Information>) {
        try {
            var auditLot: AuditLotInfo = Common.getLotData(context, sAuditCode)

            auditLot.lots = ArrayList<Lots>()
            auditLot.lotsSampleSize = ArrayList<Lots>()
            iCumuSampleSize = 0
            for (lots in alData) {
                var dData = Lots()
                // dData2 carries only the index, sample size and lot size, for the lotsSampleSize
                // list.
                var dData2 = Lots()
                dData.index = lots.index
                dData.styleIds = lots.styleId
                dData.styles = lots.style
                dData.poIds = lots.poId
                dData.po = lots.po
                dData.colors = lots.colorId
                dData.colorsName = lots.colors
                dData.sizeIds = lots.sizeId
                dData.sizes = lots.sizes
                dData.sampleSize = lots.sampleSize
                dData.sizePos = lots.iSizePosition
                dData.lotSize = lots.lotSize

                dData2.index = lots.index
                dData2.sampleSize = lots.sampleSize
                dData2.lotSize = lots.lotSize

                // Line-item fields are kept only for line-item reports, matching what
                // cumulativeLotSize and updateLots copied.
                if (isLineItems) {
                    dData.lineItems = lots.lineItems
                    dData.lineItemIds = lots.lineItemId
                    dData.reference = lots.reference
                }

                auditLot.lotsSampleSize?.add(dData2)
                iCumuSampleSize += Integer.valueOf(lots.sampleSize)
                auditLot.lots?.add(dData)
            }

            auditLot.cumulativeSampleSize = iCumuSampleSize.toString()
            tvCumulativeSampleSize?.text =
                getString(R.string.cumulativeSampleSize) + " " + iCumuSampleSize

            val gson = Gson()
            val json = gson.toJson(auditLot)

            Common.writeAuditFile(
                context,
                json,
                sAuditCode,
                "product-quantity.txt",
                true,
                true,
                true
            )

        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("Exception --4", e.toString())
        }
    }
}
