/*
 * Loads the audit and its saved workmanship summary, builds rows from the report's fields and the
 * audit's checklist items, and writes the answers back into the same summary JSON. onCreate stores
 * the audit code and menu flag in the activity-scoped SaveData only on a fresh start. restoreData
 * reads them back together with summary.txt into the member fields, and init then decides which
 * blocks to show before building them. Slider moves reach the member fields through the public
 * setters, while spinner, text and button answers stay in the views until saveData reads them.
 * saveData rereads summary.txt, overwrites only this screen's values and writes it, plus
 * checklist.txt when there are checklist answers.
 */
package com.melnetro.qbeta

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelLazy
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.Checklist
import com.melnetro.qbeta.models.Fields
import com.melnetro.qbeta.models.SaveData
import kotlin.jvm.internal.Ref

/**
 * Workmanship checklist and summary (section 24). The production stages, approvals and checkers'
 * summary come from the report's fields (by param), the checklist items from the audit. Opened
 * from the section tile ("Menu" = "Y") it shows the checklist; opened from the workmanship screen
 * it shows the fields and comments, plus the checklist when the audit has no checklist tile.
 * Everything is kept in summary.txt (uploaded to save-workmanship.php); checklist.txt marks the
 * checklist as filled until the audit is finalized.
 */
class WorkmanshipChecklistActivity : BaseActivity() {
    /**
     * These views are bound in init() and stay null until then, so setFields, setChecklist and
     * saveData must not run before init.
     */
    var tvAuditCode: TextView? = null
    var llViewMore: LinearLayout? = null
    var llFields: LinearLayout? = null
    var llChecklist: LinearLayout? = null
    var etComments: EditText? = null
    /**
     * Replaced in restoreData by Common.getAuditData; its sections, reportId and checklist decide
     * what init builds.
     */
    var auditData: Audits = Audits()
    /**
     * Taken from the intent only on a fresh start, otherwise from checklistData.
     */
    private var sAuditCode = ""
    /**
     * True when the "Menu" extra was "Y" in any letter case.
     */
    private var isMenu = false
    /**
     * Decided in init; saveData reads only the blocks whose flag is set, so a hidden block's
     * values are written back as they were loaded from summary.txt.
     */
    private var isChecklistShown = false
    private var isFieldsShown = false

    /**
     * Scoped to this activity, so the audit code and menu flag survive recreation.
     */
    val checklistData: SaveData by ViewModelLazy(
        SaveData::class,
        ChecklistViewModelStoreProducer(this),
        ChecklistViewModelFactoryProducer(this),
        ChecklistCreationExtrasProducer(null, this)
    )

    // Production stages in percent, set by SliderChangeListener.
    private var iKnitted = 0
    private var iDyed = 0
    /**
     * The other stages are held as text; restoreData normalises each through Common.getInt and
     * back to a string, and setFields turns it into a number again for its slider.
     */
    private var cutting = "0"
    private var sewing = "0"
    private var finishing = "0"
    private var packing = "0"
    private var embellishing = "0"
    /**
     * Keys of the Yes/No/N/A spinners ("", "Y", "N" or "NA") and the checkers' text; saveData
     * copies them from the views.
     */
    private var approvedSamples = ""
    private var trimCard = ""
    private var checkersSummary = ""

    /**
     * Last summary read from summary.txt, or an empty one when the file is empty or unparsable;
     * saveData modifies and writes this same object.
     */
    private var summary = WorkmanshipSummary()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_workmanship_checklist)
        // Only a fresh start reads the intent. After recreation the ViewModel still holds these
        // values, and clearing it then would lose them.
        if (savedInstanceState == null) {
            checklistData.clear()
            // The caller must supply "AuditCode"; the !! throws when it is missing.
            sAuditCode = intent.getStringExtra("AuditCode")!!
            checklistData.auditCode = sAuditCode
            checklistData.type = intent.getStringExtra("Menu") ?: ""
        }
        // restoreData must come before init, which reads sAuditCode, isMenu, auditData and
        // summary.
        restoreData()
        init()
    }

    private fun restoreData() {
        sAuditCode = checklistData.auditCode
        isMenu = checklistData.type.equals("Y", true)
        auditData = Common.getAuditData(context, sAuditCode)
        val json = Common.readAuditFile(context, sAuditCode, "summary.txt")
        // An empty file leaves summary as a new WorkmanshipSummary with all fields null; a parse
        // error does the same after printing the trace.
        if (json != "") {
            try {
                summary = Gson().fromJson(json, WorkmanshipSummary::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Each stored stage goes through Common.getInt, so the sliders start from whatever number
        // it gives for a null or non-numeric value.
        iKnitted = Common.getInt(summary.knitted)
        iDyed = Common.getInt(summary.dyed)
        cutting = Common.getInt(summary.cutting).toString()
        sewing = Common.getInt(summary.sewing).toString()
        finishing = Common.getInt(summary.finishing).toString()
        packing = Common.getInt(summary.packed).toString()
        embellishing = Common.getInt(summary.embellishing).toString()
        // Missing text values become empty strings, which positionOf maps to the "Select" entry.
        approvedSamples = summary.approvedSamples ?: ""
        trimCard = summary.trimCard ?: ""
        checkersSummary = summary.checkersSummary ?: ""
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)
        llFields = findViewById(R.id.llFields)
        llChecklist = findViewById(R.id.llChecklist)
        etComments = findViewById(R.id.etComments)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode
        Common.setViewMore(context, llViewMore!!, auditData)

        // sections is a comma-separated list trimmed per entry. For example, "12, 24" gives ["12",
        // "24"], so "24" is found despite the space; a null list gives [""].
        val sections = (auditData.sections ?: "").split(",").map { it.trim() }
        // The checklist shows from the menu tile, or on the fields screen when section 24 is
        // absent. For example, with isMenu false, sections "12,24" hide it and "12" shows it. The
        // fields block shows only when not opened from the menu tile.
        isChecklistShown = isMenu || !sections.contains("24")
        isFieldsShown = !isMenu
        findViewById<View>(R.id.llChecklistBlock).visibility = if (isChecklistShown) View.VISIBLE else View.GONE
        findViewById<View>(R.id.llFieldsBlock).visibility = if (isFieldsShown) View.VISIBLE else View.GONE
        // Comments are filled even when the fields block is hidden, but saveData takes them back
        // from the screen only when isFieldsShown.
        etComments?.setText(summary.comments ?: "")
        if (isFieldsShown) setFields()
        if (isChecklistShown) setChecklist()
        // The button saves with finish, which checks the mandatory items and closes the screen on
        // success.
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            saveData(true)
        }
    }

    /**
     * Fields of the audit's report, in group and position order. Params Knitted, Dyed, Cutting,
     * Sewing, Finishing, Packing and Embellishment are percent sliders; ApprovedSample and
     * ApprovedTrims are Yes/No/N/A choices; CheckersSummary is free text.
     */
    private fun setFields() {
        // Stays empty when the login data has no report matching auditData.reportId or reading it
        // throws, so no field rows are added.
        var fields: List<Fields> = listOf()
        try {
            val report = Common.getLoginData(context).data?.loginData?.quonda?.reports
                ?.firstOrNull { it.id == auditData.reportId }
            // Sorted by group, then by position within a group; for example, (2,1), (1,3), (1,1)
            // becomes (1,1), (1,3), (2,1).
            fields = (report?.fields ?: listOf()).sortedWith(compareBy({ it.group }, { it.position }))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        for (field in fields) {
            // llFields is passed only for layout params; the row is attached at the end of the
            // loop, and rows that hit continue are never added.
            val row = LayoutInflater.from(this).inflate(R.layout.workmanship_field_model, llFields, false) as LinearLayout
            row.findViewById<TextView>(R.id.tvTitle).text = field.name
            val param = field.param
            when {
                // Params are matched against SLIDERS ignoring case; a param that matches none of
                // the branches gets no row.
                SLIDERS.any { it.equals(param, true) } -> {
                    // The label is handed to SliderChangeListener inside a Ref.ObjectRef, together
                    // with the param and this activity.
                    val etSlider = Ref.ObjectRef<EditText>()
                    etSlider.element = row.findViewById(R.id.etSlider)
                    val sbSlider = row.findViewById<SeekBar>(R.id.sbSlider)
                    row.findViewById<View>(R.id.llSlider).visibility = View.VISIBLE
                    // Embellishment is the only SLIDERS entry left for else.
                    val progress = when {
                        param.equals("Knitted", true) -> iKnitted
                        param.equals("Dyed", true) -> iDyed
                        param.equals("Cutting", true) -> Common.getInt(cutting)
                        param.equals("Sewing", true) -> Common.getInt(sewing)
                        param.equals("Finishing", true) -> Common.getInt(finishing)
                        param.equals("Packing", true) -> Common.getInt(packing)
                        else -> Common.getInt(embellishing)
                    }
                    // Range 0..100; for example, a stored "45" shows the bar at 45 and the label
                    // "45%".
                    sbSlider.max = 100
                    sbSlider.progress = progress
                    etSlider.element.setText("$progress%")
                    sbSlider.setOnSeekBarChangeListener(SliderChangeListener(param, this, etSlider))
                }
                param.equals("ApprovedSample", true) || param.equals("ApprovedTrims", true) -> {
                    val isSample = param.equals("ApprovedSample", true)
                    // Both adapters hold KeyValue items; the param chooses which adapter class
                    // draws them.
                    val adapter: ArrayAdapter<KeyValue> =
                        if (isSample) ChecklistDropDownAdapter(this) else ChecklistDropDownAdapter2(this)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    // The blank "Select" entry comes first, so position 0 means no answer.
                    addYesNoNa(adapter)
                    val spnrValue = row.findViewById<Spinner>(R.id.spnrValue)
                    spnrValue.visibility = View.VISIBLE
                    spnrValue.adapter = adapter
                    // Preselects the stored key ignoring case, or Select when none matches.
                    spnrValue.setSelection(positionOf(adapter, if (isSample) approvedSamples else trimCard))
                    // contentDescription carries the param so saveData can tell the two spinners
                    // apart; any visible spinner that is not ApprovedSample is read as
                    // ApprovedTrims.
                    spnrValue.contentDescription = param
                }
                param.equals("CheckersSummary", true) -> {
                    // saveData finds this text box by its visibility, not by its param.
                    val etValue = row.findViewById<EditText>(R.id.etValue)
                    etValue.visibility = View.VISIBLE
                    etValue.setText(checkersSummary)
                    etValue.contentDescription = param
                }
                else -> continue
            }
            llFields?.addView(row)
        }
    }

    /**
     * The order sets the positions: 0 is Select (key ""), 1 is Y, 2 is N and 3 is NA.
     */
    private fun addYesNoNa(adapter: ArrayAdapter<KeyValue>) {
        adapter.add(KeyValue("", getString(R.string.select)))
        adapter.add(KeyValue("Y", getString(R.string.yes)))
        adapter.add(KeyValue("N", getString(R.string.no)))
        adapter.add(KeyValue("NA", getString(R.string.lblNA)))
    }

    /**
     * Linear search with a case-insensitive key match; it returns 0, the Select entry, for an
     * unknown key. For example, "na" in the Yes/No/N/A list gives 3.
     */
    private fun positionOf(adapter: ArrayAdapter<KeyValue>, key: String): Int {
        for (i in 0 until adapter.count) {
            if (adapter.getItem(i)!!.key.equals(key, true)) return i
        }
        return 0
    }

    /**
     * One row per checklist item of the audit. YN, CB, PF and CC are answered with buttons, DD and
     * DC from the options in the item's template (comma separated), TF and NF as text; CC and DC
     * also take comments. The saved answer, else the item's default, is preselected.
     */
    private fun setChecklist() {
        // A null checklist builds no rows, which leaves getChecklistValues empty.
        for (item in auditData.checklist ?: listOf()) {
            val row = LayoutInflater.from(this).inflate(R.layout.workmanship_checklist_item, llChecklist, false) as LinearLayout
            // The Checklist item is kept in the row tag; getChecklistValues and saveData depend on
            // it and on the rows staying in this order.
            row.tag = item
            row.findViewById<TextView>(R.id.tvTitle).text = item.name
            row.findViewById<View>(R.id.tvMandatory).visibility =
                if (item.mandatory.equals("Y", true)) View.VISIBLE else View.GONE
            // Saved answers are matched by id as text, since ChecklistValue stores the id as a
            // String.
            val saved = summary.checklist?.firstOrNull { it.id == item.id.toString() }
            // A saved answer wins even when it is empty; only a missing entry or a null answer
            // falls back to item.default.
            val value = saved?.checklist ?: item.default
            // Types are compared upper-cased, so "yn" and "YN" behave alike; any type not listed,
            // not only TF and NF, gets the text box.
            val type = item.type.uppercase()
            when (type) {
                "YN", "CB", "PF", "CC" -> {
                    val btnYes = row.findViewById<Button>(R.id.btnYes)
                    val btnNo = row.findViewById<Button>(R.id.btnNo)
                    val btnNa = row.findViewById<Button>(R.id.btnNa)
                    row.findViewById<View>(R.id.llButtons).visibility = View.VISIBLE
                    // Codes line up with the buttons by index: PF gives P/F/A (Pass, Fail,
                    // Awaiting), the others give Y/N/NA.
                    val codes = if (type == "PF") arrayOf("P", "F", "A") else arrayOf("Y", "N", "NA")
                    if (type == "PF") {
                        btnYes.text = getString(R.string.lblPass)
                        btnNo.text = getString(R.string.lblFail)
                        btnNa.text = getString(R.string.awaiting)
                    }
                    if (type == "CB") btnNa.visibility = View.GONE
                    val buttons = arrayOf(btnYes, btnNo, btnNa)
                    for (i in buttons.indices) {
                        // A tap deactivates all three buttons and then activates this one. It
                        // records the code in the llButtons contentDescription, which is where
                        // getChecklistValues reads the answer.
                        buttons[i].setOnClickListener {
                            for (b in buttons) b.isActivated = false
                            buttons[i].isActivated = true
                            llButtonsOf(row).contentDescription = codes[i]
                        }
                        // Preselection matches the value ignoring case. With no match, no button
                        // is active and no code is recorded, which reads back as an empty answer.
                        if (codes[i].equals(value, true)) {
                            buttons[i].isActivated = true
                            llButtonsOf(row).contentDescription = codes[i]
                        }
                    }
                }
                "DD", "DC" -> {
                    val adapter = ChecklistDropDownAdapter3(this)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    adapter.add(KeyValue("", getString(R.string.select)))
                    // Options come from the comma-separated template, trimmed, with blanks
                    // dropped; for example, "S, M,,L" gives Select, S, M, L, with key and label
                    // equal.
                    for (option in item.template.split(",")) {
                        if (option.trim() != "") adapter.add(KeyValue(option.trim(), option.trim()))
                    }
                    val spnrOption = row.findViewById<Spinner>(R.id.spnrOption)
                    spnrOption.visibility = View.VISIBLE
                    spnrOption.adapter = adapter
                    spnrOption.setSelection(positionOf(adapter, value))
                }
                else -> {
                    val etValue = row.findViewById<EditText>(R.id.etValue)
                    etValue.visibility = View.VISIBLE
                    // NF accepts numbers with a decimal point; TF and other types keep the
                    // layout's input type.
                    if (type == "NF") etValue.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    // Text answers are saved as comments, so they are restored from
                    // checklistComments rather than from checklist.
                    etValue.setText(saved?.checklistComments ?: item.default)
                }
            }
            // Only CC and DC show the comment box; other button and dropdown rows keep it hidden,
            // but getChecklistValues still reads it.
            if (type == "CC" || type == "DC") {
                val etItemComments = row.findViewById<EditText>(R.id.etItemComments)
                etItemComments.visibility = View.VISIBLE
                etItemComments.setText(saved?.checklistComments ?: "")
            }
            llChecklist?.addView(row)
        }
    }

    /**
     * Each checklist row's button container also holds the chosen code in its contentDescription.
     */
    private fun llButtonsOf(row: View): View = row.findViewById(R.id.llButtons)

    /**
     * Answers of the checklist rows; text types keep their text as the comments.
     */
    private fun getChecklistValues(): ArrayList<ChecklistValue> {
        // One value per row in display order, so index i matches llChecklist child i in saveData.
        val alValues = ArrayList<ChecklistValue>()
        for (i in 0 until llChecklist!!.childCount) {
            val row = llChecklist!!.getChildAt(i)
            val item = row.tag as Checklist
            val value = ChecklistValue()
            value.id = item.id.toString()
            when (item.type.uppercase()) {
                "YN", "CB", "PF", "CC" -> {
                    // When no button has been pressed, the answer is empty.
                    value.checklist = llButtonsOf(row).contentDescription?.toString() ?: ""
                    value.checklistComments = row.findViewById<EditText>(R.id.etItemComments).text.toString()
                }
                "DD", "DC" -> {
                    // The Select entry has key "", so an unchosen dropdown gives an empty answer.
                    value.checklist = (row.findViewById<Spinner>(R.id.spnrOption).selectedItem as KeyValue?)?.key ?: ""
                    value.checklistComments = row.findViewById<EditText>(R.id.etItemComments).text.toString()
                }
                else -> {
                    // Text types have no answer code; the trimmed text goes into comments.
                    value.checklist = ""
                    value.checklistComments = row.findViewById<EditText>(R.id.etValue).text.toString().trim()
                }
            }
            alValues.add(value)
        }
        return alValues
    }

    /**
     * SliderChangeListener calls these setters; they only update the member fields, which saveData
     * writes into summary.txt.
     */
    fun setIKnitted(value: Int) {
        iKnitted = value
    }

    fun setIDyed(value: Int) {
        iDyed = value
    }

    fun setCutting(value: String) {
        cutting = value
    }

    fun setSewing(value: String) {
        sewing = value
    }

    fun setFinishing(value: String) {
        finishing = value
    }

    fun setPacking(value: String) {
        packing = value
    }

    fun setEmbellishing(value: String) {
        embellishing = value
    }

    /**
     * Merges this screen's values into summary.txt, keeping the fields other screens write there
     * (result, and the comments when they are not shown here). With finish, every mandatory
     * checklist item must be answered, and the screen closes after saving; SliderChangeListener
     * saves without finishing.
     */
    fun saveData(finish: Boolean) {
        // Field values are copied from the views only when the fields block was built; otherwise
        // the values loaded from summary.txt are written back unchanged.
        if (isFieldsShown) {
            for (i in 0 until llFields!!.childCount) {
                val row = llFields!!.getChildAt(i)
                val spnrValue = row.findViewById<Spinner>(R.id.spnrValue)
                // Each field row holds both a spinner and a text box. The visible one tells which
                // kind of field the row is; slider rows match neither.
                if (spnrValue.visibility == View.VISIBLE) {
                    val key = (spnrValue.selectedItem as KeyValue?)?.key ?: ""
                    if (spnrValue.contentDescription.toString().equals("ApprovedSample", true)) approvedSamples = key
                    else trimCard = key
                }
                val etValue = row.findViewById<EditText>(R.id.etValue)
                if (etValue.visibility == View.VISIBLE) checkersSummary = etValue.text.toString()
            }
        }
        // Stays null when the checklist is hidden, which keeps the checklist already stored in
        // summary.txt.
        var alValues: ArrayList<ChecklistValue>? = null
        if (isChecklistShown) {
            alValues = getChecklistValues()
            if (finish) {
                for (i in alValues.indices) {
                    // alValues[i] came from child i, so the row tag gives the item it answers.
                    val item = llChecklist!!.getChildAt(i).tag as Checklist
                    // A mandatory item fails when its answer is empty and either its comments are
                    // also empty or it is a button or dropdown type. So text types pass on their
                    // text alone, while button and dropdown types need a chosen answer. Only the
                    // first failing item is reported, and nothing is saved.
                    if (item.mandatory.equals("Y", true) && alValues[i].checklist == "" &&
                        (alValues[i].checklistComments == "" || item.type.uppercase() in arrayOf("YN", "CB", "PF", "CC", "DD", "DC"))) {
                        Common.showToast(context, getString(R.string.completeChecklistFirst) + ": " + item.name)
                        return
                    }
                }
            }
        }
        // Another screen may have written summary.txt meanwhile, so it is read again.
        val json = Common.readAuditFile(context, sAuditCode, "summary.txt")
        if (json != "") {
            try {
                summary = Gson().fromJson(json, WorkmanshipSummary::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Only these fields are overwritten; Result and anything else read from the file keep
        // their values.
        summary.auditCode = sAuditCode
        summary.user = Common.getLoginData(context).data?.loginData?.user?.id
        summary.knitted = iKnitted.toString()
        summary.dyed = iDyed.toString()
        summary.cutting = cutting
        summary.sewing = sewing
        summary.finishing = finishing
        summary.packed = packing
        summary.embellishing = embellishing
        summary.approvedSamples = approvedSamples
        summary.trimCard = trimCard
        summary.checkersSummary = checkersSummary
        // Comments come from the screen only when the fields block is shown; otherwise the stored
        // text stays. A missing value becomes an empty string.
        if (isFieldsShown) summary.comments = etComments?.text.toString()
        if (summary.comments == null) summary.comments = ""
        // Checklist is never written as null: the answers replace it when shown, else the stored
        // list or an empty one stays.
        if (alValues != null) summary.checklist = alValues
        if (summary.checklist == null) summary.checklist = ArrayList()
        val gson = Gson()
        // When writeAuditFile returns false, the method stops here, so checklist.txt is not
        // written and the screen stays open; finish is passed on as the last argument.
        if (!Common.writeAuditFile(context, gson.toJson(summary), sAuditCode, "summary.txt", true, true, finish))
            return
        // checklist.txt holds just the answers array and is written only when the checklist is
        // shown and has at least one item.
        if (alValues != null && alValues.isNotEmpty()) {
            Common.writeAuditFile(context, gson.toJson(alValues), sAuditCode, "checklist.txt", true, true, false)
        }
        // Slider-triggered saves pass false, so they neither show a toast nor close the screen.
        if (finish) {
            Common.showToast(context, getString(R.string.dataSavedSuccessfully))
            finish()
        }
    }

    /**
     * Contents of summary.txt, sent by APIParams.saveSummaryParams.
     */
    class WorkmanshipSummary {
        @SerializedName("AuditCode")
        var auditCode: String? = null

        @SerializedName("User")
        var user: String? = null

        /**
         * This screen never sets Result; the value survives because saveData reads the file before
         * writing.
         */
        @SerializedName("Result")
        var result: String? = null

        @SerializedName("Comments")
        var comments: String? = null

        /**
         * Several JSON names differ from the property names: ApprovedSample, ApprovedTrims,
         * Packing and Embellishment map to approvedSamples, trimCard, packed and embellishing.
         */
        @SerializedName("ApprovedSample")
        var approvedSamples: String? = null

        @SerializedName("ApprovedTrims")
        var trimCard: String? = null

        /**
         * Stage percentages are stored as strings.
         */
        @SerializedName("Knitted")
        var knitted: String? = null

        @SerializedName("Dyed")
        var dyed: String? = null

        @SerializedName("Cutting")
        var cutting: String? = null

        @SerializedName("Sewing")
        var sewing: String? = null

        @SerializedName("Finishing")
        var finishing: String? = null

        @SerializedName("Packing")
        var packed: String? = null

        @SerializedName("Embellishment")
        var embellishing: String? = null

        @SerializedName("CheckersSummary")
        var checkersSummary: String? = null

        @SerializedName("Checklist")
        var checklist: MutableList<ChecklistValue>? = null
    }

    /**
     * One checklist answer: the item id as text, the chosen code (empty for text types), and the
     * comments or typed text.
     */
    class ChecklistValue {
        @SerializedName("Id")
        var id: String? = null

        @SerializedName("Checklist")
        var checklist: String? = null

        @SerializedName("Comments")
        var checklistComments: String? = null
    }

    companion object {
        /**
         * The params drawn as sliders, matched ignoring case in setFields; their order is not
         * used.
         */
        private val SLIDERS = arrayOf("Knitted", "Dyed", "Cutting", "Sewing", "Finishing", "Packing", "Embellishment")
    }
}
