/*
 * Shows the defects recorded for one audit as editable rows and saves a corrective action plan for
 * them as JSON in the audit's "cap.txt" file. On creation the audit code is taken from the intent
 * and kept in the SaveData view model, and the audit is reloaded from it. Then init,
 * setAvailableData and getDefects run in that order to build the root-cause adapter, read the
 * defect files, merge repeated defects and inflate one row per merged defect, filling rows from
 * any earlier saved plan. The save button reads every row back into an ActionPlan, using view
 * content descriptions to carry the hidden values.
 */
package com.melnetro.qbeta

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.BasicModel
import com.melnetro.qbeta.models.SaveData
import java.util.Calendar

class CAPActivity : BaseActivity() {
    /**
     * Held in a view model, so the audit code stored here outlives recreation of the activity;
     * restoreData reads it back on every start.
     */
    val saveData: SaveData by viewModels()
    var auditData: Audits = Audits()
    var tvAuditCode: TextView? = null
    var llViewMore: LinearLayout? = null
    var btnSave: Button? = null
    /**
     * Empty until onCreate or restoreData sets it; every file read and write in this class is
     * keyed by it.
     */
    private var sAuditCode: String = ""
    /**
     * One adapter shared by every row's spinner; index 0 is always the placeholder with an empty
     * key, and the save handler rejects that key.
     */
    private var aaRootCause: ArrayAdapter<KeyValue>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_capactivity)
        // Only a fresh start reads the intent; after recreation the view model still holds the
        // code, so clearing it here would lose state.
        if (savedInstanceState == null) {
            // If the "AuditCode" extra is missing, the !! throws and is caught, leaving the audit
            // code as whatever the cleared view model holds.
            try {
                saveData.clear()
                sAuditCode = intent.getStringExtra("AuditCode")!!
                auditData = Common.getAuditData(context, sAuditCode)
                saveData.auditCode = sAuditCode
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // restoreData must run before init, because init shows sAuditCode and passes auditData to
        // setViewMore and the stage filter in getDefects.
        restoreData()
        init()
        // Runs after init because btnSave is only assigned there; called earlier, the safe call
        // would silently attach no save listener.
        eventCall()
    }

    private fun restoreData() {
        // This is the single source for the audit code on both fresh and recreated starts, so the
        // audit is reloaded here even if onCreate just loaded it.
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)
    }

    private fun eventCall() {
        findViewById<View>(R.id.btnSkip).setOnClickListener {
            finish()
        }
        btnSave?.setOnClickListener {
            // The rows read here are the ones getDefects inflated; the hidden values (id, defect
            // name, defect file) come back from the content descriptions it set on them.
            val llDefects = findViewById<LinearLayout>(R.id.llDefects)
            val actionPlan = ActionPlan()
            actionPlan.auditCode = sAuditCode
            actionPlan.dateTime = Common.getDateTime()
            actionPlan.user =
                Common.getLoginData(context).data?.loginData?.user?.id
            actionPlan.cap = mutableListOf()
            for (j in 0 until llDefects.childCount) {
                val row = llDefects.getChildAt(j)
                // The row's id is stored on etCap's content description, not in its text, which
                // holds the plan itself.
                val id = row.findViewById<View>(R.id.etCap).contentDescription.toString()
                val cap = row.findViewById<EditText>(R.id.etCap).text.toString()
                val date = row.findViewById<TextView>(R.id.tvAuditDate).text.toString()
                val type = row.findViewById<TextView>(R.id.tvType).text.toString()
                val name = row.findViewById<EditText>(R.id.etName).text.toString()
                val position = row.findViewById<EditText>(R.id.etPosition).text.toString()
                val defectFile = row.findViewById<View>(R.id.etName).contentDescription.toString()
                // tvType shows the type name but carries the defect name in its content
                // description, so both come from one view.
                val defect = row.findViewById<View>(R.id.tvType).contentDescription.toString()
                val spnrRootCause = row.findViewById<Spinner>(R.id.spnrRootCause)
                // The spinner's position indexes the shared adapter directly, so position 0 always
                // yields the placeholder key "".
                val keyValue = aaRootCause?.getItem(spnrRootCause.selectedItemPosition)
                // If this row's lookup throws, the exception is printed and the row is left out of
                // the plan, while the loop goes on to the next row.
                try {
                    val rootCause: String = keyValue?.key!!
                    // One unselected root cause aborts the whole save: nothing is written and the
                    // activity stays open, with the toast naming that row's type.
                    if (rootCause.equals("", ignoreCase = true)) {
                        Common.showToast(
                            context,
                            getString(R.string.pleaseSelectRootCause) + " " + type
                        )
                        return@setOnClickListener
                    }
                    val cap1 = Cap()
                    cap1.id = id
                    cap1.rootCause = rootCause
                    cap1.cap = cap
                    cap1.person = name
                    cap1.defect = defect
                    cap1.position = position
                    cap1.date = date
                    cap1.type = type
                    cap1.defectFile = defectFile
                    actionPlan.cap?.add(cap1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The plan is written whole, so it replaces any earlier cap.txt rather than adding to
            // it; getDefects later reads this same file to fill the rows.
            val json = Gson().toJson(actionPlan)
            val sFileName = "cap.txt"
            // The activity closes only when the write reports success; otherwise it stays open
            // with the entered values intact.
            if (Common.writeAuditFile(
                    context,
                    json,
                    sAuditCode,
                    sFileName,
                    true,
                    true,
                    true
                )
            ) {
                val sMessage = getString(R.string.correctiveActionPlanSaved)
                Common.showToast(context, sMessage)
                finish()
            }
        }
    }

    private fun setAvailableData() {
        // Each dropdown row is built with a null convertView, so it is inflated anew rather than
        // reused, and then recolored; the cast assumes the dropdown layout's root is a TextView.
        aaRootCause = object : ArrayAdapter<KeyValue>(this, R.layout.spinner) {
            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val view: View = super.getDropDownView(position, null, parent)
                view.setBackgroundColor(getColor(R.color.colorThemeBottom))
                (view as TextView).setTextColor(getColor(R.color.tabColor))
                return view
            }
        }
        aaRootCause?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The empty key marks "no selection"; the saved-plan restore loop starts at index 1 to
        // step past this entry.
        aaRootCause?.add(KeyValue("", getString(R.string.lblSelectRootCause)))
        aaRootCause?.add(KeyValue("Machine", getString(R.string.machine)))
        aaRootCause?.add(KeyValue("Method", getString(R.string.method)))
        aaRootCause?.add(KeyValue("ManPower", getString(R.string.manPower)))
        aaRootCause?.add(KeyValue("Material", getString(R.string.Material)))
        aaRootCause?.add(KeyValue("Environment", getString(R.string.environment)))
        aaRootCause?.add(KeyValue("Management", getString(R.string.management)))
        // Row building needs aaRootCause, so defects are loaded only after the adapter is
        // complete.
        getDefects()
    }

    private fun getDefects() {
        // Common.executeAsyncTask takes three blocks: an empty first one, a work block that
        // collects defects into an ActionPlan and encodes it as an "OK" status, and a last block
        // that decodes that status via Common.getStatus and builds the rows.
        Common.executeAsyncTask(lifecycleScope, {
        }, {
            // Collects one Cap per distinct defect name and type across all defect files of the
            // audit.
            val actionPlan = ActionPlan()
            actionPlan.cap = mutableListOf()
            try {
                val sDirectory = "defects"
                val listOfFiles =
                    Common.listOfFiles(context, sAuditCode, sDirectory)!!
                for (sFileName in listOfFiles) {
                    val info =
                        Common.readAuditFile(context, sAuditCode, sFileName)
                    // An empty read is skipped, so unreadable or blank files add no rows.
                    if (info != "") {
                        val defectInfo = Gson().fromJson(
                            info,
                            DefectSubmitionActivity.DefectAuditInfo::class.java
                        )
                        // Built fresh for each defect file from the login data's report whose id
                        // matches the audit's, compared as strings ignoring case.
                        val availableDefectTypes = mutableListOf<KeyValue>()
                        val availableDefects = mutableListOf<KeyValue>()
                        val reports =
                            Common.getLoginData(context).data?.loginData?.quonda?.reports!!
                        for (report in reports) {
                            if (auditData.reportId
                                    .toString().equals(report.id.toString(), ignoreCase = true)
                            ) {
                                for (defectTypes in report.defectTypes!!) {
                                    // An empty stage list means the entry applies to every audit stage
                                    val stages =
                                        defectTypes.stages.split(",".toRegex())
                                            .toTypedArray()
                                    // An entry is skipped only when its stage list is non-empty
                                    // and holds no match for the audit's stage code; for example
                                    // with stages "A,B", stage "B" keeps it, stage "C" skips it,
                                    // and "" keeps it for every stage.
                                    if (!defectTypes.stages.equals(
                                            "",
                                            ignoreCase = true
                                        ) && !stages.any {
                                            it.equals(
                                                auditData.auditStage?.code,
                                                ignoreCase = true
                                            )
                                        }
                                    ) {
                                        continue
                                    }

                                    // The type key is its id as text, which is what a defect's
                                    // defectType field is compared with below.
                                    availableDefectTypes.add(
                                        KeyValue(
                                            "" + (defectTypes.id),
                                            defectTypes.name
                                        )
                                    )

                                    for (defects in defectTypes.defects!!) {
                                        val stages1: Array<String> =
                                            defects.stages.split(",".toRegex())
                                                .toTypedArray()
                                        // Individual defects go through the same stage rule as
                                        // their type, so a kept type can still lose some of its
                                        // defects.
                                        if (!defects.stages.equals(
                                                "",
                                                ignoreCase = true
                                            ) && !stages1.any {
                                                it.equals(
                                                    auditData.auditStage?.code,
                                                    ignoreCase = true
                                                )
                                            }
                                        ) {
                                            continue
                                        }
                                        // The key joins type and defect ids with a dash, e.g. type
                                        // 3 and defect 12 give "3-12"; this is the form a recorded
                                        // defect's code must have to resolve to a name.
                                        availableDefects.add(
                                            KeyValue(
                                                "" + (defectTypes.id) + "-" + defects.id,
                                                defects.name
                                            )
                                        )
                                    }
                                }
                            }
                        }
                        for (defects in defectInfo.defects!!) {
                            val defect = defects.code
                            // Defects whose nature is "0" are never listed and get no plan row.
                            if (!defects.defectNature.equals("0", ignoreCase = true)) {
                                // When no lookup entry matches, the raw code and raw type stay as
                                // the names shown.
                                var sDefectName = defect
                                var sTypeName = defects.defectType
                                for (i in availableDefects.indices) {
                                    val keyValue = availableDefects[i]
                                    if (keyValue.key.equals(defect, ignoreCase = true)) {
                                        sDefectName = keyValue.value
                                        break
                                    }
                                }
                                for (i in availableDefectTypes.indices) {
                                    val keyValue = availableDefectTypes[i]
                                    if (keyValue.key.equals(
                                            defects.defectType,
                                            ignoreCase = true
                                        )
                                    ) {
                                        sTypeName = keyValue.value
                                        break
                                    }
                                }
                                // Defects with the same name and type share one row and are counted
                                var isFound = false
                                // Matching ignores case, so two recorded defects that resolve to
                                // the same name and type produce one row with count "2", shown as
                                // "Name (2)".
                                for (i in actionPlan.cap?.indices!!) {
                                    val cap = actionPlan.cap?.get(i)
                                    if (cap?.defect.equals(
                                            sDefectName,
                                            ignoreCase = true
                                        ) && cap?.type.equals(sTypeName, ignoreCase = true)
                                    ) {
                                        isFound = true
                                        // Count is kept as text, so it is parsed, incremented and
                                        // stored back as a string.
                                        cap?.count = (cap?.count?.toInt()!! + 1).toString()
                                        break
                                    }
                                }
                                if (!isFound) {
                                    val cap1 = Cap()
                                    // The recorded defect's dateTime becomes the row id; on merged
                                    // rows the first defect's value is kept.
                                    cap1.id = defects.dateTime
                                    cap1.defect = sDefectName
                                    cap1.type = sTypeName
                                    cap1.count = "1"
                                    cap1.cap = ""
                                    cap1.date = ""
                                    cap1.rootCause = ""
                                    cap1.person = ""
                                    cap1.position = ""
                                    // The directory name and position are joined with no
                                    // separator, e.g. position 4 gives "defects4.txt".
                                    cap1.defectFile = sDirectory + defects.position + ".txt"
                                    actionPlan.cap?.add(cap1)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val json = Gson().toJson(actionPlan)
            // The plan travels to the result block as a JSON string inside this status.
            Common.status("OK", json)
        }, {
            (Common.getStatus(it))?.let { status ->
                if (status.status.equals("OK", ignoreCase = true)) {
                    val actionPlan = Gson().fromJson(status.message, ActionPlan::class.java)
                    // With nothing to plan for, the activity closes without showing any rows.
                    if (actionPlan.cap?.size == 0) {
                        finish()
                    } else {
                        val llDefects = findViewById<LinearLayout>(R.id.llDefects)
                        val inflater = this.getSystemService(
                            LAYOUT_INFLATER_SERVICE
                        ) as LayoutInflater

                        for (i in actionPlan.cap?.indices!!) {
                            val cap = actionPlan.cap?.get(i)
                            val layout = inflater.inflate(
                                R.layout.audit_action_plan_row, null
                            ) as LinearLayout

                            llDefects.addView(layout)
                            // Only counts other than "1" are shown beside the name, so a single
                            // defect shows its bare name.
                            if (!cap?.count.equals("1", ignoreCase = true)) {
                                (layout.findViewById<View>(R.id.tvDefect) as TextView).text =
                                    ("" + (cap?.defect).toString() + " (" + cap?.count + ")")
                            } else {
                                (layout.findViewById<View>(R.id.tvDefect) as TextView).text =
                                    cap?.defect
                            }
                            (layout.findViewById<View>(R.id.tvType) as TextView).text = cap?.type
                            // These content descriptions are what the save handler reads back as
                            // id, defect name and defect file, so they must be kept in step with
                            // it.
                            layout.findViewById<View>(R.id.etCap).contentDescription = cap?.id
                            layout.findViewById<View>(R.id.tvType).contentDescription = cap?.defect
                            (layout.findViewById<View>(R.id.etCap) as EditText).setText(cap?.cap)
                            (layout.findViewById<View>(R.id.etName) as EditText).setText(cap?.person)
                            layout.findViewById<View>(R.id.etName).contentDescription =
                                cap?.defectFile
                            (layout.findViewById<View>(R.id.etPosition) as EditText).setText(cap?.position)
                            (layout.findViewById<View>(R.id.tvAuditDate) as TextView).text =
                                cap?.date
                            // Nothing in the save handler reads this value back.
                            layout.findViewById<View>(R.id.tvAuditDate).contentDescription =
                                cap?.toString()
                            val spnrRootCause =
                                layout.findViewById<Spinner>(R.id.spnrRootCause)
                            // All spinners share aaRootCause, but each keeps its own selection.
                            spnrRootCause.adapter = aaRootCause

                            // Fill the row with a previously saved plan for the same defect
                            val sFileName = "cap.txt"
                            // cap.txt is read again for each row, so every row is matched against
                            // the whole saved plan.
                            val info =
                                Common.readAuditFile(context, sAuditCode, sFileName)
                            if (info != "") {
                                val actionPlan1 = Gson().fromJson<ActionPlan>(
                                    info, ActionPlan::class.java
                                )
                                for (c in actionPlan1.cap!!) {
                                    // Unlike the merge above, this comparison is exact and
                                    // case-sensitive, so a saved entry differing only in letter
                                    // case is not restored.
                                    if (cap?.type == c.type && cap?.defect == c.defect) {
                                        // A saved entry replaces the row's id with the saved id,
                                        // so saving again keeps the id the plan was first stored
                                        // under.
                                        layout.findViewById<View>(R.id.etCap).contentDescription =
                                            c.id
                                        (layout.findViewById<View>(R.id.etCap) as EditText).setText(
                                            c.cap
                                        )
                                        (layout.findViewById<View>(R.id.etName) as EditText).setText(
                                            c.person
                                        )
                                        layout.findViewById<View>(R.id.etName).contentDescription =
                                            cap?.defectFile
                                        (layout.findViewById<View>(R.id.etPosition) as EditText).setText(
                                            c.position
                                        )
                                        (layout.findViewById<View>(R.id.tvAuditDate) as TextView).text =
                                            c.date
                                        layout.findViewById<View>(R.id.tvAuditDate).contentDescription =
                                            cap?.toString()
                                        layout.findViewById<Spinner>(R.id.spnrRootCause).adapter =
                                            aaRootCause
                                        // Starts at 1 so the empty-key placeholder is never chosen
                                        // from saved data; the first key equal to the saved root
                                        // cause, ignoring case, is selected.
                                        for (k in 1..aaRootCause!!.count) {
                                            val keyValue = aaRootCause?.getItem(k)
                                            if (keyValue?.key.equals(
                                                    c.rootCause,
                                                    ignoreCase = true
                                                )
                                            ) {
                                                layout.findViewById<Spinner>(R.id.spnrRootCause)
                                                    .setSelection(k)
                                                break
                                            }
                                        }
                                    }
                                }
                            }
                            val cvAuditDate = layout.findViewById<View>(R.id.cvAuditDate)
                            cvAuditDate.setOnClickListener {
                                // The keyboard is closed first so it does not stay over the date
                                // dialog when an EditText had focus.
                                hideKeyboard()
                                val c = Calendar.getInstance()
                                val year = c.get(Calendar.YEAR)
                                val month = c.get(Calendar.MONTH)
                                val day = c.get(Calendar.DAY_OF_MONTH)
                                // The picker opens at today's date; it returns a zero-based month,
                                // so the + 1 turns monthOfYear 2 into 3 before it is joined as
                                // year-month-day.
                                DatePickerDialog(
                                    this@CAPActivity, R.style.DialogTheme,
                                    { _, year1, monthOfYear, dayOfMonth ->
                                        (layout.findViewById<View>(R.id.tvAuditDate) as TextView).text =
                                            (year1).toString() + "-" + Common.convertString(
                                                monthOfYear + 1
                                            ) + "-" + Common.convertString(dayOfMonth)
                                    }, year, month, day
                                ).show()
                            }
                        }
                    }
                } else {
                    // A status other than "OK" closes the activity with no rows shown.
                    finish()
                }
            }
        })
    }

    /**
     * Must run after the audit code and audit data are set; its last step, setAvailableData,
     * starts loading the defects.
     */
    private fun init() {
        llViewMore = findViewById(R.id.llViewMore)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode
        Common.setViewMore(context, llViewMore!!, auditData)
        btnSave = findViewById(R.id.btnSave)
        // Asks the scroll view's parent to treat the scroll view itself as its focused child.
        findViewById<View>(R.id.nestedScrollView)
            .parent.requestChildFocus(
                findViewById(R.id.nestedScrollView),
                findViewById(R.id.nestedScrollView)
            )
        setAvailableData()
    }

    /**
     * Does nothing when no view in the window has focus.
     */
    fun hideKeyboard() {
        val view = this.currentFocus
        if (null != view) {
            val imm =
                (this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * The shape written to and read from cap.txt; the list is serialized under the "Cap" key.
     */
    class ActionPlan : BasicModel() {
        @SerializedName("Cap")
        var cap: MutableList<Cap>? = null
    }

    /**
     * One plan row; every field is a string, including count, and the JSON names are set by the
     * annotations.
     */
    class Cap {
        @SerializedName("Id")
        var id: String? = null

        @SerializedName("Defect")
        var defect: String? = null

        @SerializedName("Type")
        var type: String? = null

        @SerializedName("Count")
        var count: String? = null

        @SerializedName("Cap")
        var cap: String? = null

        @SerializedName("Date")
        var date: String? = null

        @SerializedName("RootCause")
        var rootCause: String? = null

        @SerializedName("Person")
        var person: String? = null

        @SerializedName("Position")
        var position: String? = null

        @SerializedName("DefectFile")
        var defectFile: String? = null
    }
}
