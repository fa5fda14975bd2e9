package com.melnetro.qbeta

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.Login
import com.melnetro.qbeta.models.SaveData

import org.json.JSONException

class AddLotDetailsActivity : BaseActivity() {

    val checkColors = booleanArrayOf(false)
    val checkLine = booleanArrayOf(false)
    val checkSizes = booleanArrayOf(false)
    val checkStyles = booleanArrayOf(false)
    val checkCCColors = booleanArrayOf(false)
    val checkCCStyles = booleanArrayOf(false)
    val checkCCSizes = booleanArrayOf(false)
    val checkCCPos = booleanArrayOf(false)
    val checkReferenceNo = booleanArrayOf(false)

    /**
     * Open/closed flag for the PO panel, kept in step with the other panels by the card click
     * handlers in eventCall.
     */
    val checkPos = booleanArrayOf(false)
    /**
     * Row in alStyles whose radio button is shown as checked, or -1 for none; set by the radio
     * click, by setSingleStyle and by getLotSize, and read in RVRadioButton.onBindViewHolder.
     */
    private var lastSelectedPositionStyles = -1
    /**
     * Being a val fixed at -1, no row is ever bound as checked when an RVRadioButton runs in
     * "Lines" mode.
     */
    private val lastSelectedPositionLines = -1

    /**
     * Expandable panels holding the option lists; the card click handlers expand one and collapse
     * the rest.
     */
    var elStyle: ExpandableLayout? = null
    var elSize: ExpandableLayout? = null
    var elColor: ExpandableLayout? = null
    var elPos: ExpandableLayout? = null
    var elLine: ExpandableLayout? = null
    var elReference: ExpandableLayout? = null

    /**
     * Summary rows: for style, PO, color and size the text shows the chosen names and
     * contentDescription holds the chosen keys joined by commas, and an empty contentDescription
     * is how the save button tells that nothing is chosen.
     */
    var tvStyle: TextView? = null
    var tvSize: TextView? = null
    var tvColor: TextView? = null
    var tvPos: TextView? = null
    var tvLine: TextView? = null
    var tvReference: TextView? = null
    var tvLotPrompt: TextView? = null
    /**
     * Arrow icons rotated to 180 degrees while their panel is open and back to 0 when it closes.
     */
    var ivStyle: ImageView? = null
    var ivSize: ImageView? = null
    var ivColor: ImageView? = null
    var ivPos: ImageView? = null
    var ivLine: ImageView? = null
    var ivReference: ImageView? = null

    /**
     * Header cards whose clicks open or close the panel below them.
     */
    var cvStyle: CardView? = null
    var cvSize: CardView? = null
    var cvColor: CardView? = null
    var cvPos: CardView? = null
    var cvLine: CardView? = null
    var cvReference: CardView? = null

    /**
     * Adapters are created anew by each set*Adapter call, so these always point at the adapter
     * bound to the current list.
     */
    var rvRadioButtonStyles: RVRadioButton? = null
    var rvCheckBoxesAdapterPos: RVCheckBoxes? = null
    var rvCheckBoxesAdapterColors: RVCheckBoxes? = null
    var rvCheckBoxesAdapterSizes: RVCheckBoxes? = null

    var rvStyle: RecyclerView? = null
    var rvSize: RecyclerView? = null
    var rvColor: RecyclerView? = null
    var rvPos: RecyclerView? = null
    var rvLine: RecyclerView? = null
    var rvReference: RecyclerView? = null

    /**
     * Select-all boxes for POs, colors and sizes; setSingle* hides them when a list has one entry
     * and the reset methods show them again.
     */
    var customCheckBoxColors: CustomCheckBox? = null
    var customCheckBoxSizes: CustomCheckBox? = null
    var customCheckBoxPos: CustomCheckBox? = null

    /**
     * True while the matching select-all is on; RVCheckBoxes uses it as the default checked state
     * when binding a row and when a holder is created.
     */
    var isSelectedPos = false
    var isSelectedSizes = false
    var isSelectedColors = false
    var isSelectedStyles = false
    var etLotsize: EditText? = null
    var btnSave: Button? = null
    var tvAuditCode: TextView? = null
    /**
     * Audit code taken from the launching intent and kept in the view model so it survives
     * recreation.
     */
    var sAuditCode = ""
    /**
     * Audit definition loaded by Common.getAuditData; its lineItems feed every option list, and
     * its orderQty, aql chart, sizes and editSampleSize drive the checks below.
     */
    var auditData = Audits()
    /**
     * Keys of the checked rows for each list, in the order they were checked; the summary texts
     * and the filtering of the next list are both built from these.
     */
    var checkedDataSizes = ArrayList<String>()
    var checkedDataColors = ArrayList<String>()
    var checkedDataPos = ArrayList<String>()
    var checkedDataStyles = ArrayList<String>()

    /**
     * Option lists of key/id and display value pairs; each is cleared by its reset method and
     * refilled by its set*Adapter method.
     */
    var alSizes = ArrayList<KeyValue>()
    var alLines = ArrayList<KeyValue>()
    var alColors = ArrayList<KeyValue>()
    var alStyles = ArrayList<KeyValue>()
    var alPos = ArrayList<KeyValue>()
    /**
     * Index given to a newly saved lot, the current time in milliseconds as a string; when an
     * existing lot is updated it becomes that lot's stored index instead.
     */
    var timeStamp = ""
    /**
     * View model holding the audit code and lot index, so a recreated activity can restore them
     * without the intent extras.
     */
    val saveData: SaveData by viewModels()
    /**
     * Index of the lot being edited; it stays empty for a new lot, which is what onCreate checks
     * before loading one.
     */
    var index: String = ""
    /**
     * Set from the audit's editSampleSize flag; it shows the sample-size row, makes that field
     * required on save and lets it be stored.
     */
    var isSampleSizeEdit: Boolean = false
    /**
     * While true, resetPos, resetColors and resetSizes return at once, so rebuilding adapters for
     * a loaded lot keeps the checked keys read from the file.
     */
    var isEditLoadData: Boolean = false
    /**
     * Last sample size found in the audit's AQL chart for the typed lot size; when no chart row
     * matches, the previous value is kept, 0 at first.
     */
    var iCumulativeSampleSize = 0

    /**
     * First launch reads the intent extras into the view model; on recreation savedInstanceState
     * is not null, the extras are skipped and restoreData reads the values back from the view
     * model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_add_lot_details)
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                sAuditCode = intent.getStringExtra("AuditCode")!!
                auditData = Common.getAuditData(context, sAuditCode)
                saveData.auditCode = sAuditCode
                // The Index extra marks an edit of a stored lot; without it index stays empty and
                // saving adds a new lot.
                if (intent.hasExtra("Index")) {
                    index = intent.getStringExtra("Index")!!
                    saveData.index = index
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // restoreData must come before init, because init shows sAuditCode and builds the lists
        // from auditData, and init must come before eventCall, whose listeners go on the views
        // that init finds.
        restoreData()
        init()
        eventCall()
        // Only an edit loads a stored lot; the flag set after the call is what getLotSize's result
        // handler clears.
        if (!index.equals("", ignoreCase = true)) {
            getLotSize()
            isEditLoadData = true
        }
    }

    /**
     * Reloads the audit definition from the stored code on every start; an empty stored index
     * leaves the field as it is, so a new lot stays new.
     */
    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)
        if (saveData.index.length > 0)
            index = saveData.index
    }

    /**
     * Attaches the listeners: the four cards act as an accordion where opening one closes the
     * others and resets their arrows and flags, then come the select-all boxes, the lot-size
     * watcher and the save button.
     */
    private fun eventCall() {
        // The style card can always open; the other cards need a non-empty list, which only exists
        // once the earlier choice in the cascade has been made.
        cvStyle?.setOnClickListener {
            if (!checkStyles[0]) {
                ivStyle?.animate()?.rotation(180f)?.start()
                elStyle?.expand(true)
                checkStyles[0] = true
                elSize?.collapse(true)
                elColor?.collapse(true)
                elPos?.collapse(true)
                elLine?.collapse(true)
                ivLine?.animate()?.rotation(0f)?.start()
                checkLine[0] = false
                ivColor?.animate()?.rotation(0f)?.start()
                checkColors[0] = false
                ivPos?.animate()?.rotation(0f)?.start()
                checkPos[0] = false
                ivSize?.animate()?.rotation(0f)?.start()
                checkSizes[0] = false
            } else {
                ivStyle?.animate()?.rotation(0f)?.start()
                elStyle?.collapse(true)
                checkStyles[0] = false
            }
        }

        // alSizes fills only after at least one color is checked, so an empty list shows the toast
        // asking for colors first.
        cvSize?.setOnClickListener {
            if (alSizes.size > 0) {
                if (!checkSizes[0]) {
                    ivSize?.animate()?.rotation(180f)?.start()
                    elSize?.expand(true)
                    checkSizes[0] = true
                    elStyle?.collapse(true)
                    elColor?.collapse(true)
                    elPos?.collapse(true)
                    elLine?.collapse(true)
                    ivLine?.animate()?.rotation(0f)?.start()
                    checkLine[0] = false
                    ivStyle?.animate()?.rotation(0f)?.start()
                    checkStyles[0] = false
                    ivPos?.animate()?.rotation(0f)?.start()
                    checkPos[0] = false
                    ivColor?.animate()?.rotation(0f)?.start()
                    checkColors[0] = false
                } else {
                    ivSize?.animate()?.rotation(0f)?.start()
                    elSize?.collapse(true)
                    checkSizes[0] = false
                }
            } else {
                Common.showToast(context, getString(R.string.selectColorsFirst))
            }
        }

        // alColors fills only after at least one PO is checked, so an empty list asks for POs
        // first.
        cvColor?.setOnClickListener {
            if (alColors.size > 0) {
                if (!checkColors[0]) {
                    ivColor?.animate()?.rotation(180f)?.start()
                    elColor?.expand(true)
                    checkColors[0] = true
                    elStyle?.collapse(true)
                    elSize?.collapse(true)
                    elPos?.collapse(true)
                    elLine?.collapse(true)
                    ivLine?.animate()?.rotation(0f)?.start()
                    checkLine[0] = false
                    ivStyle?.animate()?.rotation(0f)?.start()
                    checkStyles[0] = false
                    ivPos?.animate()?.rotation(0f)?.start()
                    checkPos[0] = false
                    ivSize?.animate()?.rotation(0f)?.start()
                    checkSizes[0] = false
                } else {
                    ivColor?.animate()?.rotation(0f)?.start()
                    elColor?.collapse(true)
                    checkColors[0] = false
                }
            } else
                Common.showToast(context, getString(R.string.selectPOsFirst))
        }

        // alPos fills only after a style is chosen, so an empty list asks for a style first.
        cvPos?.setOnClickListener {
            if (alPos.size > 0) {
                if (!checkPos[0]) {
                    ivPos?.animate()?.rotation(180f)?.start()
                    elPos?.expand(true)
                    checkPos[0] = true
                    elStyle?.collapse(true)
                    elSize?.collapse(true)
                    elColor?.collapse(true)
                    ivStyle?.animate()?.rotation(0f)?.start()
                    checkStyles[0] = false
                    elLine?.collapse(true)
                    ivLine?.animate()?.rotation(0f)?.start()
                    checkLine[0] = false
                    ivColor?.animate()?.rotation(0f)?.start()
                    checkColors[0] = false
                    ivSize?.animate()?.rotation(0f)?.start()
                    checkSizes[0] = false
                } else {
                    ivPos?.animate()?.rotation(0f)?.start()
                    elPos?.collapse(true)
                    checkPos[0] = false
                }
            } else {
                Common.showToast(context, getString(R.string.selectStyleFirst))
            }
        }

        // Each click flips the matching select-all state; see selectAllPos for how the list and
        // summary are rebuilt.
        customCheckBoxPos?.setOnClickListener { selectAllPos() }
        customCheckBoxColors?.setOnClickListener { selectAllColors() }
        customCheckBoxSizes?.setOnClickListener { selectAllSizes() }

        // Sums the lot sizes of the audit's other lots once, here, and attaches the watcher that
        // uses that total.
        lotSizeEnterEvent()
        // Checks run in cascade order and stop at the first failure with its own message; a lot
        // size of 1 or less is refused and cleared, for example 1 fails while 2 passes, and the
        // sample size is needed only when the audit makes it editable.
        btnSave?.setOnClickListener {
            if (tvStyle?.contentDescription.toString() == "") {
                Common.showToast(context, getString(R.string.selectStyleFirst))
                return@setOnClickListener
            } else if (tvPos?.contentDescription.toString() == "") {
                Common.showToast(context, getString(R.string.selectPOsFirst))
                return@setOnClickListener
            } else if (tvColor?.contentDescription.toString() == "") {
                Common.showToast(context, getString(R.string.selectColorsFirst))
                return@setOnClickListener
            } else if (tvSize?.contentDescription.toString() == "") {
                Common.showToast(context, getString(R.string.selectSizesFirst))
                return@setOnClickListener
            } else if (etLotsize?.text.toString() == "") {
                Common.showToast(context, getString(R.string.lotSizeFirst))
                return@setOnClickListener
            } else if (etLotsize?.text.toString().toInt() <= 1) {
                Common.showToast(context, getString(R.string.lotSizeShouldBe))
                etLotsize?.setText("")
                etLotsize?.requestFocus()
                return@setOnClickListener

            } else if (isSampleSizeEdit && findViewById<EditText>(R.id.etSampleSize).text.toString().equals("", true)) {
                Common.showToast(context, getString(R.string.enterSampleSize))
                return@setOnClickListener
            }
            saveLotSize()
        }

    }

    /**
     * Writes the lot through Common.executeAsyncTask: the second lambda reads, updates and
     * rewrites the audit file and returns a status object as JSON, and the third parses that JSON,
     * closes the screen with RESULT_OK on success and shows the message in both cases.
     */
    private fun saveLotSize() {
        Common.executeAsyncTask(lifecycleScope, {}, {
            // Starts as an error, so any exception in the try skips the assignment below and
            // yields the ERROR result.
            var err = true
            try {
                val loginData: Login = Common.getLoginData(context)
                timeStamp = System.currentTimeMillis().toString()
                // User, audit code and time set here remain only when the file is empty; when it
                // has data, lotInfo is replaced by the parsed file and its own values stay.
                var lotInfo = AuditLotInfo()
                lotInfo.user = loginData.data?.loginData?.user?.id
                lotInfo.auditCode = sAuditCode
                lotInfo.dateTime = Common.getDateTime()
                val data: String = Common.readAuditFile(
                    context,
                    sAuditCode,
                    "product-quantity.txt"
                )
                // Gives an empty file a list to add the new lot into.
                lotInfo.lots = ArrayList<Lots>()
                var lots = Lots()
                var lotFound = 0
                if (data != "") {
                    lotInfo = Gson().fromJson(data, AuditLotInfo::class.java)
                    // Looks up the lot being edited by its index, ignoring case; with an empty
                    // index no stored lot matches, so a new one is added.
                    val existingLot = lotInfo.lots!!
                        .firstOrNull { it.index.equals(index, true) }
                    if (existingLot != null) {
                        // An edited lot keeps its stored index, and lots then points at the object
                        // already in the list, so the field updates below change it in place and
                        // it must not be added again.
                        timeStamp = existingLot.index!!
                        lotFound = 1
                        lots = existingLot
                    }
                }
                Log.e("index --lot", lotFound.toString())
                lots.index = timeStamp
                // Keys come from the contentDescription of each summary row and display names from
                // its text, matching how getLotSize reads them back.
                lots.styleIds = tvStyle?.contentDescription.toString()
                lots.styles = tvStyle?.text.toString()
                lots.poIds = tvPos?.contentDescription.toString()
                lots.po = tvPos?.text.toString()
                lots.colors = tvColor?.contentDescription.toString()
                lots.colorsName = tvColor?.text.toString()
                lots.sizeIds = tvSize?.contentDescription.toString()
                lots.sizes = tvSize?.text.toString()
                lots.sizePos = 9999
                lots.lotSize = etLotsize?.text.toString()

                // Sample size is written only when the audit allows editing and the field is not
                // empty; otherwise an edited lot keeps its old value and a new lot leaves it null.
                if (!findViewById<EditText>(R.id.etSampleSize).text.toString()
                        .equals("", true) && isSampleSizeEdit
                ) {
                    lots.sampleSize =
                        findViewById<EditText>(R.id.etSampleSize).text.toString()
                }
                if (lotFound == 0)
                    lotInfo.lots?.add(lots)
                // Marks the whole file, not just this lot, with sync status "N" on every save.
                lotInfo.syncStatus = "N"
                val jsonStr: String = Gson().toJson(lotInfo)
                err = !Common.writeAuditFile(
                    context,
                    jsonStr,
                    sAuditCode,
                    "product-quantity.txt",
                    true,
                    true, true
                )
            } catch (e: Exception) {
            }
            // A fresh AuditLotInfo carries only status and message back to the result handler.
            val result = AuditLotInfo()
            if (err) {
                result.status = "ERROR"
                result.message = getString(R.string.errorLotSize)
            } else {
                result.status = "OK"
                result.message = getString(R.string.lotSizeSaved)
            }
            Gson().toJson(result)
        }, { response ->
            try {
                val result = Gson().fromJson(response, AuditLotInfo::class.java)
                if (result.status.equals("OK", ignoreCase = true)) {
                    val returnIntent = Intent()
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()
                }
                Common.showToast(context, result.message!!)

            } catch (e: JSONException) {
                Common.showToast(context, getString(R.string.errorRetry))
            }
        })
    }

    /**
     * Reads the audit file through Common.executeAsyncTask and, for the lot whose index matches,
     * puts its names and keys back into the summary rows and checked lists, then rebuilds the
     * lists and re-applies select-all where every listed item was saved.
     */
    private fun getLotSize() {
        Common.executeAsyncTask(lifecycleScope, {}, {
            Common.readAuditFile(context, sAuditCode, "product-quantity.txt")
        }, { response ->
            try {
                if (response != "") {
                    val completeAuditData = Gson().fromJson(response, AuditLotInfo::class.java)
                    for (lot in completeAuditData.lots!!) {
                        if (lot.index.equals(index, true)) {
                            tvStyle?.text = lot.styles
                            tvStyle?.contentDescription = lot.styleIds
                            // Stored keys are comma-joined, so "12,15" becomes the two entries
                            // "12" and "15"; an entry already present is not added twice.
                            for (posId in lot.poIds!!.split(",")) {
                                if (!checkedDataPos.contains(posId))
                                    checkedDataPos.add(posId)
                            }
                            for (colorsId in lot.colors!!.split(",")) {
                                if (!checkedDataColors.contains(colorsId))
                                    checkedDataColors.add(colorsId)
                            }
                            for (sizesId in lot.sizeIds!!.split(",")) {
                                if (!checkedDataSizes.contains(sizesId))
                                    checkedDataSizes.add(sizesId)
                            }
                            tvPos?.text = lot.po
                            tvColor?.text = lot.colorsName
                            tvSize?.text = lot.sizes
                            // Setting the lot size fires the text watcher, which fills the sample
                            // size from the AQL chart; the next line then overwrites it with the
                            // stored sample size.
                            etLotsize?.setText(lot.lotSize)
                            findViewById<EditText>(R.id.etSampleSize).setText(lot.sampleSize)
                            tvPos?.contentDescription = lot.poIds
                            tvColor?.contentDescription = lot.colors
                            tvSize?.contentDescription = lot.sizeIds
                            break
                        }
                    }

                    // indexOfFirst gives -1 when the stored style key is no longer among the
                    // styles, and then no radio row is shown checked.
                    lastSelectedPositionStyles = alStyles.indexOfFirst {
                        it.key.equals(tvStyle?.contentDescription.toString())
                    }
                    // Rebuilds the PO, color and size lists for the loaded style; with
                    // isEditLoadData still true the resets return early and the checked keys read
                    // above stay.
                    setPosAdapter()
                    rvRadioButtonStyles?.notifyDataSetChanged()
                    rvCheckBoxesAdapterPos?.notifyDataSetChanged()
                    rvCheckBoxesAdapterColors?.notifyDataSetChanged()
                    rvCheckBoxesAdapterSizes?.notifyDataSetChanged()

                    // Equal counts mean every listed PO was saved, so select-all is switched on to
                    // match; colors and sizes are handled the same way.
                    if (alPos.size == checkedDataPos.size) {
                        selectAllPos()
                    }
                    if (alColors.size == checkedDataColors.size) {
                        selectAllColors()
                    }
                    if (alSizes.size == checkedDataSizes.size) {

                        selectAllSizes()
                    }
                }
                // Reached after a found lot, a missing lot or an empty file alike, so the reset
                // methods work normally from here on.
                isEditLoadData = false
            } catch (e: Exception) {
                Common.showToast(context, getString(R.string.errorRetry))
            }
        })

    }

    /**
     * Counts the total lot size of all other lots of this audit, leaving out the one being edited,
     * and attaches a watcher that compares the typed size with what remains of the order within 5
     * percent either way. The total is read once here and is not refreshed while the screen stays
     * open.
     */
    private fun lotSizeEnterEvent() {
        var lotSize = 0
        var data: String = Common.readAuditFile(context, sAuditCode, "product-quantity.txt")
        if (data != "") {
            val completeAuditData =
                Gson().fromJson(data, AuditLotInfo::class.java)
            try {

                completeAuditData.lots!!.forEach {
                    if (!it.index.equals(index, ignoreCase = true)) {
                        // A lot whose lotSize is missing or not a number throws, and the catch
                        // stops the summing with the total reached so far.
                        lotSize += it.lotSize!!.toInt()
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        etLotsize?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                try {
                    // Bounds use integer arithmetic: with orderQty 1000, 1000*5/100 is 50, so lrl
                    // is 1050 and url is 950; with orderQty 333 the margin is 16, giving 349 and
                    // 317.
                    val lrl = auditData.orderQty!! * 5 / 100 + auditData.orderQty!!
                    val url = auditData.orderQty!! - auditData.orderQty!! * 5 / 100
                    // Subtracting the other lots gives the range for this lot: with bounds 950 to
                    // 1050 and 400 already in other lots, this lot should be 550 to 650.
                    val lrlOverLots = lrl - lotSize
                    val urlOverLots = url - lotSize
                    // An empty field makes toInt throw NumberFormatException, which the catch
                    // absorbs, so clearing the field, including the clearing done below, leaves
                    // the prompt and sample size as they were.
                    val insertedQty = etLotsize?.text.toString().toInt()

                    if (etLotsize!!.length() > 0) {
                        if (lotSize > 0) {
                            if (insertedQty <= 0) {
                                etLotsize?.setText("")
                                etLotsize?.requestFocus()
                                return
                            } else if (insertedQty in urlOverLots..lrlOverLots) {
                                tvLotPrompt?.visibility = View.GONE
                            } else
                                tvLotPrompt?.visibility = View.VISIBLE
                        } else {
                            if (insertedQty <= 0) {
                                etLotsize?.setText("")
                                etLotsize?.requestFocus()
                                return
                            } else if (insertedQty in url..lrl) {
                                tvLotPrompt?.visibility = View.GONE
                            } else
                                tvLotPrompt?.visibility = View.VISIBLE
                        }
                        // Takes the sample size of the first chart row whose from..to range, both
                        // ends included, holds the lot size; with rows 1 to 50 giving 5 and 51 to
                        // 100 giving 8, a lot of 60 gives 8, and a size outside every row keeps
                        // the previous value.
                        for (spec in auditData.aql?.chart!!) {
                            if (etLotsize?.text.toString().toInt() < spec.quantity?.from!!)
                                continue
                            if (etLotsize?.text.toString().toInt() > spec.quantity?.to!!)
                                continue
                            iCumulativeSampleSize = spec.sampleSize!!
                            break
                        }
                        // Every change to the lot size overwrites the sample-size field, including
                        // a value the user typed there.
                        findViewById<EditText>(R.id.etSampleSize).setText(iCumulativeSampleSize.toString())
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
    }

    /**
     * Toggles select-all for POs: colors and sizes are reset first because they depend on the PO
     * set, the checked list is refilled with every PO key when turning on and left empty when
     * turning off, then the summary row is rebuilt and the color list is recalculated.
     */
    private fun selectAllPos() {
        resetColors()
        checkedDataPos.clear()
        var sbValue = StringBuilder()
        var sbData = StringBuilder()
        if (!checkCCPos[0]) {
            isSelectedPos = true
            rvCheckBoxesAdapterPos?.notifyDataSetChanged()
            customCheckBoxPos?.isChecked = true

            try {
                for (k in alPos.indices) {
                    if (!checkedDataPos.contains(alPos[k].key))
                        checkedDataPos.add(alPos[k].key!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            checkCCPos[0] = true
        } else {
            isSelectedPos = false
            rvCheckBoxesAdapterPos?.notifyDataSetChanged()
            customCheckBoxPos?.isChecked = false
            checkCCPos[0] = false
        }

        // Builds names joined by ", " and keys joined by ",", for example names A and B with keys
        // 3 and 7 give "A, B, " and "3,7,", which the trims below turn into "A, B" and "3,7".
        for (i in checkedDataPos.indices) {
            for (k in alPos.indices) {
                if (checkedDataPos[i].equals(alPos[k].key, ignoreCase = true)) {
                    sbValue.append(alPos[k].value).append(", ")
                    sbData.append(alPos[k].key).append(",")
                    break
                }
            }
        }
        var sItemSelectedData: String = "";
        var sItemSelectedValue: String = ""
        try {
            // With nothing checked the builders are empty, substring with a negative end throws,
            // the catch leaves both strings empty and the placeholder text is shown.
            sItemSelectedValue = sbValue.toString().substring(0, sbValue.length - 2)
            sItemSelectedData = sbData.toString().substring(0, sbData.length - 1)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        tvPos?.text = sItemSelectedValue
        tvPos?.contentDescription = sItemSelectedData
        if (sItemSelectedValue == "")
            tvPos?.text = getString(R.string.selectPOs)
        setColorsAdapter()
    }

    /**
     * Same toggle as selectAllPos for colors; only sizes depend on colors, so only they are reset
     * before and rebuilt after.
     */
    private fun selectAllColors() {
        resetSizes()
        checkedDataColors.clear()
        var sbValue = StringBuilder()
        var sbData = StringBuilder()
        if (!checkCCColors[0]) {
            isSelectedColors = true
            rvCheckBoxesAdapterColors?.notifyDataSetChanged()
            customCheckBoxColors?.isChecked = true

            try {
                for (k in alColors.indices) {
                    if (!checkedDataColors.contains(alColors[k].key))
                        checkedDataColors.add(alColors[k].key!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            checkCCColors[0] = true
        } else {
            isSelectedColors = false
            rvCheckBoxesAdapterColors?.notifyDataSetChanged()
            customCheckBoxColors?.isChecked = false
            checkCCColors[0] = false
        }

        for (i in checkedDataColors.indices) {
            for (k in alColors.indices) {
                if (checkedDataColors[i].equals(alColors[k].key, ignoreCase = true)) {
                    sbValue.append(alColors[k].value).append(", ")
                    sbData.append(alColors[k].key).append(",")
                    break
                }
            }
        }
        var sItemSelectedData: String = "";
        var sItemSelectedValue: String = ""
        try {
            sItemSelectedValue = sbValue.toString().substring(0, sbValue.length - 2)
            sItemSelectedData = sbData.toString().substring(0, sbData.length - 1)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        tvColor?.text = sItemSelectedValue
        tvColor?.contentDescription = sItemSelectedData
        if (sItemSelectedValue == "")
            tvColor?.text = getString(R.string.selectColors)
        setSizesAdapter()
    }

    /**
     * Same toggle for sizes, with no later list to reset or rebuild.
     */
    private fun selectAllSizes() {
        checkedDataSizes.clear()
        var sbValue = StringBuilder()
        var sbData = StringBuilder()
        if (!checkCCSizes[0]) {
            isSelectedSizes = true
            rvCheckBoxesAdapterSizes?.notifyDataSetChanged()
            customCheckBoxSizes?.isChecked = true

            try {
                for (k in alSizes.indices) {
                    if (!checkedDataSizes.contains(alSizes[k].key))
                        checkedDataSizes.add(alSizes[k].key!!)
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

        for (i in checkedDataSizes.indices) {
            for (k in alSizes.indices) {
                if (checkedDataSizes[i].equals(alSizes[k].key, ignoreCase = true)) {
                    sbValue.append(alSizes[k].value).append(", ")
                    sbData.append(alSizes[k].key).append(",")
                    break
                }
            }
        }
        var sItemSelectedData: String = "";
        var sItemSelectedValue: String = ""
        try {
            sItemSelectedValue = sbValue.toString().substring(0, sbValue.length - 2)
            sItemSelectedData = sbData.toString().substring(0, sbData.length - 1)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        tvSize?.text = sItemSelectedValue
        tvSize?.contentDescription = sItemSelectedData
        if (sItemSelectedValue == "")
            tvSize?.text = getString(R.string.selectSizes)
    }

    /**
     * Builds the style list from every line item, keyed by style id, and a line list from items
     * with a non-empty line, then starts the adapter cascade and shows or hides the sample-size
     * row. If lineItems is null the loop throws before adding anything and the lists stay empty.
     */
    private fun setAvailableData() {
        try {
            for (item in auditData.lineItems!!) {
                alStyles.add(KeyValue(item.styleId.toString(), item.styleNo!!))
                if (!item.line.equals("", ignoreCase = true))
                    alLines.add(KeyValue(item.styleId.toString(), item.line!!))
            }
        } catch (exp: Exception) {
            exp.printStackTrace()
        }
        // Both lists are passed through Common.noRepeat, since many line items share a style.
        alStyles = Common.noRepeat(alStyles)
        alLines = Common.noRepeat(alLines)
        setStyleAdapter()
        try {
            if (auditData.editSampleSize.equals("Y", ignoreCase = true)) {
                isSampleSizeEdit = true
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        if (isSampleSizeEdit)
            findViewById<View>(R.id.llSampleSize).visibility = View.VISIBLE
        else findViewById<View>(R.id.llSampleSize).visibility = View.GONE
    }

    /**
     * Resets the style choice and, through resetPos, every later choice, then binds a new radio
     * adapter and carries on down the cascade.
     */
    private fun setStyleAdapter() {
        resetStyles()
        rvStyle?.layoutManager = LinearLayoutManager(this)
        rvRadioButtonStyles = RVRadioButton(this, alStyles, "Styles")
        rvStyle?.adapter = rvRadioButtonStyles
        rvRadioButtonStyles?.notifyDataSetChanged()
        setSingleStyle()
    }

    /**
     * With exactly one style it is chosen without a tap; the PO list is built either way, and is
     * empty while no style is chosen.
     */
    private fun setSingleStyle() {
        if (alStyles.size == 1) {
            tvStyle?.text = alStyles[0].value
            tvStyle?.contentDescription = (alStyles[0].key)
            lastSelectedPositionStyles = 0
            rvRadioButtonStyles?.notifyDataSetChanged()
        }
        setPosAdapter()
    }

    /**
     * Lists the POs of line items whose style id equals the chosen style key, compared as strings
     * ignoring case, then binds a new checkbox adapter and checks for a single PO.
     */
    private fun setPosAdapter() {
        resetPos()
        try {
            for (item in auditData.lineItems!!) {
                if (item.styleId.toString().equals(tvStyle?.contentDescription.toString(), true)) {
                    alPos.add(KeyValue(item.poId.toString(), item.poNo!!))
                }
            }
        } catch (exp: Exception) {
            exp.printStackTrace()
        }
        alPos = Common.noRepeat(alPos)
        rvPos?.layoutManager = LinearLayoutManager(this)
        rvCheckBoxesAdapterPos = RVCheckBoxes(this, alPos, "Pos")
        rvPos?.adapter = rvCheckBoxesAdapterPos
        rvPos?.isNestedScrollingEnabled = false
        rvCheckBoxesAdapterPos?.notifyDataSetChanged()
        setSinglePo()
    }

    /**
     * A lone PO is chosen and checked without a tap and its select-all controls are hidden, since
     * there is nothing else to choose; its key is added so the color filter sees it.
     */
    private fun setSinglePo() {
        try {
            if (alPos.size == 1) {
                tvPos?.text = alPos[0].value
                tvPos?.contentDescription = alPos[0].key
                rvCheckBoxesAdapterPos?.notifyDataSetChanged()
                customCheckBoxPos?.visibility = View.GONE
                findViewById<View>(R.id.tvPosAll).visibility = View.GONE
                if (!checkedDataPos.contains(alPos[0].key!!))
                    checkedDataPos.add(alPos[0].key!!)
            }
        } catch (exp: Exception) {
            exp.printStackTrace()
        }
        setColorsAdapter()
    }

    /**
     * Lists the colors of line items that match the chosen style and one of the checked POs;
     * resetColors first also clears the color and size choices.
     */
    private fun setColorsAdapter() {
        resetColors()
        try {
            for (item in auditData.lineItems!!) {
                if (item.styleId.toString().equals(tvStyle?.contentDescription.toString(), true)) {
                    if (checkedDataPos.contains(item.poId.toString()))
                        alColors.add(KeyValue(item.colorId.toString(), item.colorName!!))
                }
            }
        } catch (exp: Exception) {
            exp.printStackTrace()
        }
        alColors = Common.noRepeat(alColors)
        rvColor?.layoutManager = LinearLayoutManager(this)
        rvCheckBoxesAdapterColors = RVCheckBoxes(this, alColors, "Colors")
        rvColor?.adapter = rvCheckBoxesAdapterColors
        rvColor?.isNestedScrollingEnabled = false
        rvCheckBoxesAdapterColors?.notifyDataSetChanged()
        setSingleColor()
    }

    /**
     * A lone color is chosen and checked automatically, as with a lone PO.
     */
    private fun setSingleColor() {
        try {
            if (alColors.size == 1) {
                tvColor?.text = alColors[0].value
                tvColor?.contentDescription = alColors[0].key
                rvCheckBoxesAdapterColors?.notifyDataSetChanged()
                customCheckBoxColors?.visibility = View.GONE
                findViewById<TextView>(R.id.tvColorsAll).visibility = View.GONE
                if (!checkedDataColors.contains(alColors[0].key!!))
                    checkedDataColors.add(alColors[0].key!!)
            }
        } catch (exp: Exception) {
            exp.printStackTrace()
        }
        setSizesAdapter()
    }

    /**
     * Lists the sizes of line items that match the chosen style, a checked PO and a checked color,
     * then orders them by the audit's size table.
     */
    private fun setSizesAdapter() {
        resetSizes()
        val colorSizes = ArrayList<KeyValue>()
        try {
            for (item in auditData.lineItems!!) {
                if (item.styleId.toString().equals(tvStyle?.contentDescription.toString(), true)) {
                    if (checkedDataPos.contains(item.poId.toString()))
                        if (checkedDataColors.contains(item.colorId.toString()))
                            colorSizes.add(KeyValue(item.sizeId.toString(), item.sizeName!!))
                }
            }
        } catch (exp: Exception) {
            exp.printStackTrace()
        }

        // The table is walked by ascending size id and only sizes found above are kept, so with
        // found sizes 7 and 3 and table ids 3, 5 and 7 the list becomes 3 then 7, and a size
        // missing from the table is dropped.
        val uniqueSizes = Common.noRepeat(colorSizes)
        // keeps the order of the audit's size list
        for (item in auditData.sizes?.sortedBy { it.id }!!) {
            for (item2 in uniqueSizes) {
                if (item.id.toString().equals(item2.key, true)) {
                    alSizes.add(KeyValue(item2.key.toString(), item2.value))
                    break
                }
            }
        }
        alSizes = Common.noRepeat(alSizes)
        rvSize?.layoutManager = LinearLayoutManager(this)
        rvCheckBoxesAdapterSizes = RVCheckBoxes(this, alSizes, "Sizes")
        rvSize?.adapter = rvCheckBoxesAdapterSizes
        rvSize?.isNestedScrollingEnabled = false
        rvCheckBoxesAdapterSizes?.notifyDataSetChanged()
        setSingleSize()
    }

    /**
     * A lone size is chosen and checked automatically, as with a lone PO or color.
     */
    private fun setSingleSize() {
        try {
            if (alSizes.size == 1) {
                tvSize?.text = alSizes[0].value
                tvSize?.contentDescription = alSizes[0].key
                rvCheckBoxesAdapterSizes?.notifyDataSetChanged()
                customCheckBoxSizes?.visibility = View.GONE
                findViewById<TextView>(R.id.tvSizesAll).visibility = View.GONE
                if (!checkedDataSizes.contains(alSizes[0].key!!))
                    checkedDataSizes.add(alSizes[0].key!!)
            }
        } catch (exp: Exception) {
            exp.printStackTrace()
        }
    }

    /**
     * Not guarded by isEditLoadData, so it always clears the style key; it leaves the style text
     * and cascades into resetPos.
     */
    private fun resetStyles() {
        ivStyle?.animate()?.rotation(0f)?.start()
        elStyle?.collapse()
        checkStyles[0] = false
        tvStyle?.contentDescription = ""
        resetPos()
    }

    /**
     * Clears the PO choice and shows the select-all controls that setSinglePo may have hidden,
     * then cascades into resetColors; the early return while loading a lot keeps the keys read
     * from the file.
     */
    private fun resetPos() {
        if (isEditLoadData)
            return
        alPos.clear()
        tvPos?.text = getString(R.string.selectPOs)
        checkedDataPos.clear()
        ivPos?.animate()?.rotation(0f)?.start()
        elPos?.collapse()
        checkPos[0] = false
        tvPos?.contentDescription = ""
        isSelectedPos = false
        customCheckBoxPos?.isChecked = false
        customCheckBoxPos?.visibility = View.VISIBLE
        findViewById<View>(R.id.tvPosAll).visibility = View.VISIBLE
        resetColors()
    }

    /**
     * Clears the color choice the same way and cascades into resetSizes.
     */
    private fun resetColors() {
        if (isEditLoadData)
            return
        alColors.clear()
        tvColor?.text = getString(R.string.selectColors)
        checkedDataColors.clear()
        ivColor?.animate()?.rotation(0f)?.start()
        elColor?.collapse()
        checkColors[0] = false
        tvColor?.contentDescription = ""
        isSelectedColors = false
        customCheckBoxColors?.isChecked = false
        customCheckBoxColors?.visibility = View.VISIBLE
        findViewById<View>(R.id.tvColorsAll).visibility = View.VISIBLE
        resetSizes()
    }

    /**
     * Clears the size choice; it ends the reset cascade.
     */
    private fun resetSizes() {
        if (isEditLoadData)
            return
        alSizes.clear()
        tvSize?.text = getString(R.string.selectSizes)
        checkedDataSizes.clear()
        ivSize?.animate()?.rotation(0f)?.start()
        elSize?.collapse()
        checkSizes[0] = false
        tvSize?.contentDescription = ""
        isSelectedSizes = false
        customCheckBoxSizes?.isChecked = false
        customCheckBoxSizes?.visibility = View.VISIBLE
        findViewById<View>(R.id.tvSizesAll).visibility = View.VISIBLE
    }

    /**
     * Finds every view, shows the audit code and then calls setAvailableData, which must come last
     * because the adapters it creates are set on the RecyclerViews found here.
     */
    private fun init() {
        customCheckBoxColors = findViewById(R.id.cbCheckColors)
        customCheckBoxSizes = findViewById(R.id.cbCheckSizes)
        customCheckBoxPos = findViewById(R.id.cbCheckPos)
        tvLotPrompt = findViewById(R.id.tvLotPrompt)
        tvStyle = findViewById(R.id.tvStyle)
        tvSize = findViewById(R.id.tvSize)
        tvColor = findViewById(R.id.tvColor)
        tvPos = findViewById(R.id.tvPos)
        tvLine = findViewById(R.id.tvLine)
        tvReference = findViewById(R.id.tvRefernceNo)
        ivStyle = findViewById(R.id.ivStyle)
        ivSize = findViewById(R.id.ivSize)
        ivColor = findViewById(R.id.ivColor)
        ivPos = findViewById(R.id.ivPos)
        ivLine = findViewById(R.id.ivLine)
        ivReference = findViewById(R.id.ivRefernceNo)
        cvStyle = findViewById(R.id.cvStyle)
        cvSize = findViewById(R.id.cvSize)
        cvColor = findViewById(R.id.cvColor)
        cvPos = findViewById(R.id.cvPos)
        cvLine = findViewById(R.id.cvLine)
        cvReference = findViewById(R.id.cvRefernceNo)
        elStyle = findViewById(R.id.elStyle)
        elSize = findViewById(R.id.elSize)
        elColor = findViewById(R.id.elColor)
        elPos = findViewById(R.id.elPos)
        elLine = findViewById(R.id.elLine)
        elReference = findViewById(R.id.elRefernceNo)
        rvStyle = findViewById(R.id.rvStyle)
        rvSize = findViewById(R.id.rvSize)
        rvColor = findViewById(R.id.rvColor)
        rvPos = findViewById(R.id.rvPos)
        rvLine = findViewById(R.id.rvLine)
        rvReference = findViewById(R.id.rvRefernceNo)
        etLotsize = findViewById(R.id.etLotSize)
        btnSave = findViewById(R.id.btnSave)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode?.text = "${getString(R.string.inspectionCode)} $sAuditCode"
        setAvailableData()
    }

    /**
     * Single-choice list used for styles: the checked row comes from lastSelectedPositionStyles,
     * and a tap makes that row the style and rebuilds the lists below it.
     */
    inner class RVRadioButton(
        private val context: Context,
        private val aData: ArrayList<KeyValue>,
        var check: String
    ) : RecyclerView.Adapter<RVRadioButton.ViewHolder>() {

        /**
         * The holder gets the adapter's list and mode, so its clicks index the same list the rows
         * were bound from.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_radiobutton_item, parent, false)
            return ViewHolder(view, context, aData, check)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value
            if (check == "Styles")
                holder.rbCheck.isChecked = lastSelectedPositionStyles == position
            if (check == "Lines")
                holder.rbCheck.isChecked = lastSelectedPositionLines == position
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        inner class ViewHolder(
            view: View,
            var context: Context,
            var aData: ArrayList<KeyValue>,
            var check: String
        ) :
            RecyclerView.ViewHolder(view), View.OnClickListener {
            var tvTitle: TextView = view.findViewById<View>(R.id.tvTitle) as TextView
            var rbCheck: RadioButton = view.findViewById<View>(R.id.rbCheck) as RadioButton
            /**
             * resetStyles must run before the new key is written, because it clears the style
             * contentDescription; setPosAdapter then lists the new style's POs and
             * notifyDataSetChanged redraws which radio is on.
             */
            override fun onClick(v: View) {
                when {
                    check.equals("Styles", true) -> {
                        resetStyles()
                        lastSelectedPositionStyles = adapterPosition
                        ivStyle?.animate()?.rotation(0f)?.start()
                        elStyle?.collapse()
                        checkStyles[0] = false
                        tvStyle?.text = aData[adapterPosition].value
                        tvStyle?.contentDescription = (aData[adapterPosition].key)
                        setPosAdapter()
                        notifyDataSetChanged()
                    }

                }
            }

            /**
             * Both the row and its radio button send taps to onClick.
             */
            init {
                view.setOnClickListener(this)
                rbCheck.setOnClickListener(this)
            }
        }

    }

    /**
     * Multi-choice list for POs, colors, sizes or styles, chosen by the check string; a tap
     * toggles the row's key in the matching checked list, updates the summary row and, for POs and
     * colors, rebuilds the later lists.
     */
    inner class RVCheckBoxes(
        ctx: Context,
        private val aData: ArrayList<KeyValue>,
        var check: String
    ) : RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {

        private val context: Context = ctx

        inner class ViewHolder(
            view: View,
            var context: Context,
            var aData: ArrayList<KeyValue>,
            var check: String
        ) : RecyclerView.ViewHolder(view), View.OnClickListener {

            var tvTitle: TextView = view.findViewById<View>(R.id.tvTitle) as TextView
            var cbCheck: CustomCheckBox = view.findViewById<View>(R.id.cbCheck) as CustomCheckBox
            /**
             * checkData is set when the holder is created and refreshed from this row at each
             * click. At creation it is true if any item in the
             * list is checked, not only this row, so a recycled holder can start out with the
             * wrong toggle state.
             */
            private val checkData = booleanArrayOf(false)

            /**
             * A list of one row starts checked, matching the automatic choice made by setSingle*.
             */
            init {
                view.setOnClickListener(this)

                if (aData.size == 1) {
                    checkData[0] = true
                } else if (isSelectedStyles && check.equals("Styles", true))
                    checkData[0] = true
                else if (isSelectedColors && check.equals("Colors", true))
                    checkData[0] = true
                else if (isSelectedSizes && check.equals("Sizes", true))
                    checkData[0] = true
                else if (isSelectedPos && check.equals("Pos", true))
                    checkData[0] = true
                if (check.equals("Styles", true)) {
                    try {
                        for (item in aData) {
                            for (k in checkedDataStyles.indices) {
                                if (item.key!! == checkedDataStyles[k]) {
                                    checkData[0] = true
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (check.equals("Pos", true)) {
                    try {
                        for (item in aData) {
                            for (k in checkedDataPos.indices) {
                                if (item.key!! == checkedDataPos[k]) {
                                    checkData[0] = true
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else if (check.equals("Colors", true)) {
                    try {
                        for (item in aData) {
                            for (k in checkedDataColors.indices) {
                                if (item.key!! == checkedDataColors[k]) {
                                    checkData[0] = true
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else if (check.equals("Sizes", true)) {
                    try {
                        for (item in aData) {
                            for (k in checkedDataSizes.indices) {
                                if (item.key!! == checkedDataSizes[k]) {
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
             * Works out this row's state from the checked list, flips it, updates the list and
             * boxes, then rebuilds the summary row from every checked key in the order they were
             * checked.
             */
            override fun onClick(v: View) {
                val sbValue = StringBuilder()
                val sbData = StringBuilder()
                var size = ArrayList<String>()
                var aItems = ArrayList<KeyValue>()
                var sItemSelectedValue = ""
                var sItemSelectedData = ""
                // getOrNull gives null when adapterPosition is -1, and a null key is in no list,
                // so the row counts as unchecked.
                val rowKey = aData.getOrNull(adapterPosition)?.key
                checkData[0] = when {
                    check.equals("Pos", true) -> checkedDataPos.contains(rowKey)
                    check.equals("Colors", true) -> checkedDataColors.contains(rowKey)
                    check.equals("Sizes", true) -> checkedDataSizes.contains(rowKey)
                    else -> checkedDataStyles.contains(rowKey)
                }

                if (check.equals("Styles", true)) {
                    try {
                        if (!checkData[0]) {
                            checkData[0] = true
                            if (!checkedDataStyles.contains(aData[adapterPosition].key))
                                checkedDataStyles.add(aData[adapterPosition].key!!)
                            cbCheck.setChecked(true, true)
                        } else {
                            isSelectedStyles = false
                            checkCCStyles[0] = false
                            checkedDataStyles.remove(aData[adapterPosition].key)
                            checkData[0] = false
                            cbCheck.setChecked(false, true)
                        }

                        size = checkedDataStyles
                        aItems = alStyles
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (check.equals("Pos", true)) {
                    try {
                        if (!checkData[0]) {
                            checkData[0] = true
                            if (!checkedDataPos.contains(aData[adapterPosition].key))
                                checkedDataPos.add(aData[adapterPosition].key!!)
                            cbCheck.setChecked(true, true)
                        } else {
                            // Unchecking one PO also turns the select-all state and box off, since
                            // not every PO is checked any more.
                            isSelectedPos = false
                            checkCCPos[0] = false
                            customCheckBoxPos!!.setChecked(false, false)
                            checkedDataPos.remove(aData[adapterPosition].key)
                            checkData[0] = false
                            cbCheck.setChecked(false, true)
                        }
                        size = checkedDataPos
                        aItems = alPos
                        // Rebuilding colors resets colors and sizes, so changing the PO set drops
                        // any color and size choices.
                        setColorsAdapter()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else if (check.equals("Colors", true)) {
                    try {
                        if (!checkData[0]) {
                            checkData[0] = true
                            if (!checkedDataColors.contains(aData[adapterPosition].key))
                                checkedDataColors.add(aData[adapterPosition].key!!)
                            cbCheck.setChecked(true, true)
                        } else {
                            isSelectedColors = false
                            checkCCColors[0] = false
                            customCheckBoxColors!!.setChecked(false, false)
                            checkedDataColors.remove(aData[adapterPosition].key)
                            checkData[0] = false
                            cbCheck.setChecked(false, true)
                        }
                        size = checkedDataColors
                        aItems = alColors
                        // Rebuilding sizes resets the size choices, so changing the color set
                        // drops them.
                        setSizesAdapter()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else if (check.equals("Sizes", true)) {
                    try {
                        if (!checkData[0]) {
                            checkData[0] = true
                            if (!checkedDataSizes.contains(aData[adapterPosition].key))
                                checkedDataSizes.add(aData[adapterPosition].key!!)
                            cbCheck.setChecked(true, true)
                        } else {
                            isSelectedSizes = false
                            checkCCSizes[0] = false
                            customCheckBoxSizes!!.setChecked(false, false)
                            checkedDataSizes.remove(aData[adapterPosition].key)
                            checkData[0] = false
                            cbCheck.setChecked(false, true)
                        }

                        size = checkedDataSizes
                        aItems = alSizes
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                // Walks the checked keys in click order, so with checked keys 9 then 4 and colors
                // 4 for Red and 9 for Blue, the summary reads "Blue, Red" with keys "9,4".
                for (i in size.indices) {
                    for (k in aItems.indices) {
                        if (size[i].equals(aItems[k].key, true)) {
                            sbValue.append(aItems[k].value).append(", ")
                            sbData.append(aItems[k].key).append(",")
                            break
                        }
                    }
                }

                try {
                    sItemSelectedValue = sbValue.toString().substring(0, sbValue.length - 2)
                    sItemSelectedData = sbData.toString().substring(0, sbData.length - 1)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                if (check.equals("Styles", true)) {
                    tvStyle?.text = sItemSelectedValue
                    tvStyle?.contentDescription = sItemSelectedData
                    if (sItemSelectedValue == "")
                        tvStyle?.text = getString(R.string.selectStyles)
                } else if (check.equals("Pos", true)) {
                    tvPos?.text = sItemSelectedValue
                    tvPos?.contentDescription = sItemSelectedData
                    if (sItemSelectedValue == "")
                        tvPos?.text = getString(R.string.selectPOs)
                } else if (check.equals("Colors", true)) {
                    tvColor?.text = sItemSelectedValue
                    tvColor?.contentDescription = sItemSelectedData
                    if (sItemSelectedValue == "")
                        tvColor?.text = getString(R.string.selectColors)
                } else if (check.equals("Sizes", true)) {
                    tvSize?.text = sItemSelectedValue
                    tvSize?.contentDescription = sItemSelectedData
                    if (sItemSelectedValue == "")
                        tvSize?.text = getString(R.string.selectSizes)
                }
            }

        }

        /**
         * The holder gets the adapter's list and mode so its clicks act on the same list it was
         * bound from.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_checkbox_item_start, parent, false)
            return ViewHolder(view, context, aData, check)
        }

        /**
         * A row is checked when select-all is on for its list or its key is in the matching
         * checked list; the box's click listener is detached while its state is set and reattached
         * at the end.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value
            holder.cbCheck.setOnClickListener(null)

            if (check.equals("Sizes", true)) {
                try {
                    holder.cbCheck.isChecked = isSelectedSizes
                    for (k in checkedDataSizes.indices) {
                        if (aData[position].key!! == checkedDataSizes[k]) {
                            holder.cbCheck.isChecked = true
                            break
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else if (check.equals("Styles", true)) {
                try {
                    holder.cbCheck.isChecked = isSelectedStyles
                    for (k in checkedDataStyles.indices) {
                        if (aData[position].key!! == checkedDataStyles[k]) {
                            holder.cbCheck.isChecked = true
                            break
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else if (check.equals("Colors", true)) {
                try {
                    holder.cbCheck.isChecked = isSelectedColors
                    for (k in checkedDataColors.indices) {
                        if (aData[position].key!! == checkedDataColors[k]) {
                            holder.cbCheck.isChecked = true
                            break
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else if (check.equals("Pos", true)) {
                try {
                    holder.cbCheck.isChecked = isSelectedPos
                    for (k in checkedDataPos.indices) {
                        if (aData[position].key!! == checkedDataPos[k]) {
                            holder.cbCheck.isChecked = true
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

    /**
     * Gson model of the audit's "product-quantity.txt" file, with the JSON key names given by
     * SerializedName; saveLotSize also uses it to carry status and message from its work lambda to
     * its result handler.
     */
    class AuditLotInfo {

        /**
         * Lots stored for the audit; saveLotSize adds to or updates this list and getLotSize and
         * lotSizeEnterEvent read it.
         */
        @SerializedName("Lots")
        var lots: MutableList<Lots>? = null

        @SerializedName("LotsSampleSize")
        var lotsSampleSize: MutableList<Lots>? = null

        @SerializedName("Samples")
        var samples: List<WorkmanshipAuditActivity.Samples>? = null

        @SerializedName("SampleSize")
        var sampleSize: String? = null

        @SerializedName("CumulativeSampleSize")
        var cumulativeSampleSize: String? = null

        /**
         * Set to "N" by saveLotSize whenever a lot is written.
         */
        @SerializedName("SyncStatus")
        var syncStatus: String? = null

        @SerializedName("User")
        var user: String? = null

        @SerializedName("AuditCode")
        var auditCode: String? = null

        @SerializedName("DateTime")
        var dateTime: String? = null

        @SerializedName("SampleNo")
        var sampleNo: String? = null

        @SerializedName("Defect")
        var defect: String? = null

        /**
         * Only set on the result object passed between the lambdas of saveLotSize, as "OK" or
         * "ERROR".
         */
        @SerializedName("Status")
        var status: String? = null

        @SerializedName("Message")
        var message: String? = null

        @SerializedName("AdditionalComments")
        var additionalComments: String = ""
    }

    /**
     * One saved lot: the id fields hold comma-joined keys, for example "12,15", and the name
     * fields hold names joined by ", " as shown in the summary rows.
     */
    class Lots {

        /**
         * Identity of the lot, the time-in-milliseconds string given when it was first saved,
         * matched ignoring case when editing.
         */
        @SerializedName("Index")
        var index: String? = null

        @SerializedName("StyleIds")
        var styleIds: String? = null

        @SerializedName("Styles")
        var styles: String? = null

        /**
         * saveLotSize always writes 9999 here.
         */
        @SerializedName("SizePosition")
        var sizePos: Int? = null

        @SerializedName("Reference")
        var reference: String? = null

        @SerializedName("PoIds")
        var poIds: String? = null

        @SerializedName("Po")
        var po: String? = null

        @SerializedName("LineItemIds")
        var lineItemIds: String? = null

        @SerializedName("LineItems")
        var lineItems: String? = null

        @SerializedName("ColorsName")
        var colorsName: String? = null

        @SerializedName("Colors")
        var colors: String? = null

        @SerializedName("SizeIds")
        var sizeIds: String? = null

        @SerializedName("Sizes")
        var sizes: String? = null

        /**
         * Stored as text; lotSizeEnterEvent parses it with toInt when summing the other lots.
         */
        @SerializedName("LotSize")
        var lotSize: String? = null

        @SerializedName("Qty")
        var qty: String? = null

        @SerializedName("Line")
        var line: String? = null

        /**
         * Written only when the audit makes the sample size editable and the field is filled;
         * getLotSize puts it back into the sample-size field.
         */
        @SerializedName("SampleSize")
        var sampleSize: String? = null
    }
}
