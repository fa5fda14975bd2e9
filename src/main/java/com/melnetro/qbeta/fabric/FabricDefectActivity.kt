/*
 * Edits one defect of a greige fabric roll and saves it as JSON in an audit file. onCreate reads
 * the audit code, roll index and roll number from required extras, loads the audit and the defect
 * types of the report whose id equals the audit's reportId, then init fills the header and, in
 * edit mode, the form. Type and code are picked in SearchableListActivity, and each TextView keeps
 * the chosen id in contentDescription and the name in its text. save checks the fields in order
 * and writes the record keyed by roll index and defect index, the same two values the pictures
 * screen receives.
 */
package com.melnetro.qbeta.fabric

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.melnetro.qbeta.AdditionalImagesActivity
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.SearchableListActivity
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.DefectTypes

import org.json.JSONObject

/**
 * One defect of a greige fabric roll: defect type and code (from the audit's report), panel,
 * grade and number of defects, written to griege-defect-<roll index>-<defect index>.txt. Its
 * pictures are taken in AdditionalImagesActivity ("Greige"), which files them under the same two
 * indexes. With "Edit" the extras of the list row fill the form and the same file is rewritten.
 */
class FabricDefectActivity : BaseActivity() {

    /**
     * Request codes that tell onActivityResult which list answered.
     */
    private val SELECT_DEFECT_TYPE = 1
    private val SELECT_DEFECT_CODE = 2

    var llViewMore: LinearLayout? = null
    var tvAuditCode: TextView? = null
    var auditData = Audits()
    private var sAuditCode: String = ""
    private var sIndex: String = ""
    private var sRollNo: String = ""
    /** Key of this defect, the time it was first saved in milliseconds. */
    private var sDefectIndex = System.currentTimeMillis().toString()
    /**
     * Saved with the defect and passed to the pictures screen; edit mode replaces it with the
     * stored one, keeping the first save's time.
     */
    private var dateTime = Common.getDateTime()
    /**
     * Stays empty when no report matches the audit, leaving the type list empty and no code
     * selectable.
     */
    private var defectTypes: List<DefectTypes> = ArrayList()

    private lateinit var tvDefectType: TextView
    private lateinit var tvDefectCode: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_fabric_defect)
        // The !! throws if the caller leaves out AuditCode, Index or RollNo.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        sIndex = intent.getStringExtra("Index")!!
        sRollNo = intent.getStringExtra("RollNo")!!
        auditData = Common.getAuditData(context, sAuditCode)
        defectTypes = Common.getLoginData(context).data?.loginData?.quonda?.reports
            ?.firstOrNull { it.id == auditData.reportId }?.defectTypes ?: ArrayList()
        init()
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMore(context, llViewMore!!, auditData)
        tvAuditCode!!.text = getString(R.string.inspectionCode) + " " + sAuditCode
        findViewById<TextView>(R.id.tvRollNo).text = sRollNo
        tvDefectType = findViewById(R.id.tvDefectType)
        tvDefectCode = findViewById(R.id.tvDefectCode)

        if (intent.hasExtra("Edit")) {
            sDefectIndex = intent.getStringExtra("DefectIndex")!!
            dateTime = intent.getStringExtra("DateTime") ?: dateTime
            setSelection(tvDefectType, intent.getStringExtra("DefectType") ?: "", intent.getStringExtra("Type") ?: "")
            setSelection(tvDefectCode, intent.getStringExtra("DefectCode") ?: "", intent.getStringExtra("Code") ?: "")
            findViewById<EditText>(R.id.etPanel).setText(intent.getStringExtra("Panel"))
            findViewById<EditText>(R.id.etGrade).setText(intent.getStringExtra("Grade"))
            findViewById<EditText>(R.id.etDefects).setText(intent.getStringExtra("Defects"))
        }
        eventCall()
    }

    /**
     * An empty id means nothing is chosen, which save and the code picker both check.
     */
    private fun setSelection(tv: TextView, id: String, name: String) {
        tv.contentDescription = id
        tv.text = name
    }

    private fun eventCall() {
        findViewById<View>(R.id.cvDefectType).setOnClickListener {
            val alTypes = ArrayList<KeyValue>()
            // Ids become strings because contentDescription and the list results hold text.
            defectTypes.forEach { alTypes.add(KeyValue(it.id.toString(), it.name)) }
            gotoSelectionScreen(alTypes, tvDefectType, getString(R.string.selectDefectType), SELECT_DEFECT_TYPE)
        }
        findViewById<View>(R.id.cvDefectCode).setOnClickListener {
            // Looks the chosen type up again to list only its codes; with no type, or an id not in
            // this report, a toast is shown instead.
            val type = defectTypes.firstOrNull { it.id.toString() == tvDefectType.contentDescription?.toString() }
            if (type == null) {
                Common.showToast(context, getString(R.string.selectDefectTypeFirst))
                return@setOnClickListener
            }
            val alCodes = ArrayList<KeyValue>()
            // A defect with code "A1" and name "Hole" is listed as "A1 - Hole"; an empty code
            // shows the name alone.
            type.defects?.forEach { alCodes.add(KeyValue(it.id.toString(), if (it.code != "") it.code + " - " + it.name else it.name)) }
            gotoSelectionScreen(alCodes, tvDefectCode, getString(R.string.selectDefectCode), SELECT_DEFECT_CODE)
        }
        findViewById<View>(R.id.btnPictures).setOnClickListener {
            val intent = Intent(context, AdditionalImagesActivity::class.java)
            intent.putExtra("AuditCode", sAuditCode)
            intent.putExtra("Greige", "Y")
            intent.putExtra("RollIndex", sIndex)
            // Same roll and defect indexes as the file name, so pictures and record share a key
            // even before the defect is first saved.
            intent.putExtra("Index", sDefectIndex)
            intent.putExtra("DateTime", dateTime)
            startActivity(intent)
        }
        findViewById<View>(R.id.btnSave).setOnClickListener { save() }
    }

    private fun gotoSelectionScreen(data: ArrayList<KeyValue>, tv: TextView, name: String, selector: Int) {
        val intent = Intent(applicationContext, SearchableListActivity::class.java)
        intent.putParcelableArrayListExtra("List", data)
        // The current id, or an empty string when none is chosen, goes as Selected.
        intent.putExtra("Selected", tv.contentDescription?.toString() ?: "")
        intent.putExtra("name", name)
        startActivityForResult(intent, selector)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick changes nothing.
        if (resultCode != RESULT_OK || data == null) return
        // A missing extra becomes the text "null" rather than throwing.
        val id = data.getStringExtra("Key").toString()
        val name = data.getStringExtra("Value").toString()
        if (requestCode == SELECT_DEFECT_TYPE) {
            // A different type clears the code, since codes belong to one type: type 3 with code
            // 17, then type 5 picked, resets the code to an empty id and the prompt text;
            // re-picking 3 keeps 17.
            if (id != tvDefectType.contentDescription?.toString()) {
                setSelection(tvDefectCode, "", getString(R.string.selectDefectCode))
            }
            setSelection(tvDefectType, id, name)
        } else if (requestCode == SELECT_DEFECT_CODE) {
            setSelection(tvDefectCode, id, name)
        }
    }

    private fun save() {
        val sType = tvDefectType.contentDescription?.toString() ?: ""
        val sCode = tvDefectCode.contentDescription?.toString() ?: ""
        val etPanel = findViewById<EditText>(R.id.etPanel)
        val etGrade = findViewById<EditText>(R.id.etGrade)
        val etDefects = findViewById<EditText>(R.id.etDefects)
        // Checks stop at the first failure, so one toast shows: with type and code set and Panel
        // empty, Panel gets focus and Grade is not checked.
        when {
            sType == "" -> Common.showToast(context, getString(R.string.selectDefectTypeFirst))
            sCode == "" -> Common.showToast(context, getString(R.string.selectDefectCodeFirst))
            etPanel.text.isEmpty() -> {
                Common.showToast(context, getString(R.string.pEnterPanel))
                etPanel.requestFocus()
            }
            etGrade.text.isEmpty() -> {
                Common.showToast(context, getString(R.string.pEnterGrade))
                etGrade.requestFocus()
            }
            etDefects.text.isEmpty() -> {
                Common.showToast(context, getString(R.string.pEnterDefects))
                etDefects.requestFocus()
            }
            else -> {
                try {
                    val defect = JSONObject()
                    // Missing login data makes these !! throw; the catch only logs it, so nothing
                    // is saved and the screen stays open.
                    defect.put("User", Common.getLoginData(context).data!!.loginData!!.user!!.id)
                    defect.put("AuditCode", sAuditCode)
                    defect.put("ReportId", auditData.reportId.toString())
                    defect.put("Index", sIndex)
                    defect.put("RollNo", sRollNo)
                    defect.put("DefectIndex", sDefectIndex)
                    defect.put("DefectType", sType)
                    defect.put("DefectTypeName", tvDefectType.text.toString())
                    defect.put("DefectCode", sCode)
                    defect.put("DefectCodeName", tvDefectCode.text.toString())
                    defect.put("Panel", etPanel.text.toString())
                    defect.put("Grade", etGrade.text.toString())
                    defect.put("Defects", etDefects.text.toString())
                    defect.put("DateTime", dateTime)
                    // Only a true result shows the toast and closes the screen; otherwise the form
                    // stays as typed.
                    if (Common.writeAuditFile(context, defect.toString(), sAuditCode, "griege-defect-$sIndex-$sDefectIndex.txt", true, true, true)) {
                        Common.showToast(context, getString(if (intent.hasExtra("Edit")) R.string.defectUpdated else R.string.defectSaved))
                        finish()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
