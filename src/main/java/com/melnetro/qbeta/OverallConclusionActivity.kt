/*
 * Runs the final conclusion step of an audit: seven fixed rows, each with Passed, Failed or
 * Pending and a comment, saved as JSON in overall-conclusion.txt. onCreate takes the audit code
 * and report extras from the intent, or from the SaveData view model after recreation. init then
 * loads earlier results from the workmanship, measurement, packing and labeling files, so setData
 * can prefill the rows before getData restores a saved conclusion. Each tap autosaves; Save checks
 * mandatory rows, writes the rolled-up Result to audit-result.txt and finishes. Report mode shows
 * the rows read-only from JSON extras.
 */
package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter

/**
 * Row state lives in the views, not in a model list: each row's id sits in its title TextView's
 * contentDescription, its mandatory flag in the marker ImageView's contentDescription, and its
 * chosen code in the Yes button's contentDescription. eventCall, collectChecklist and getData all
 * read and write those properties.
 */
class OverallConclusionActivity : BaseActivity() {

    /**
     * True when the intent carries a Report extra. It hides Save and View More, makes the result
     * getters and getData skip the audit files, and makes setData fill the rows read-only from the
     * JSON extras.
     */
    var isReport = false
    /**
     * Audit record from Common.getAuditData; it feeds the View More panel, and
     * getWorkmanshipResultComments reads its aql chart and minor level.
     */
    var auditData = Audits()
    var llViewMore: LinearLayout? = null
    var tvAuditCode: TextView? = null
    /**
     * Key for every audit file read or written here.
     */
    private var sAuditCode = ""
    /**
     * Title of the first mandatory row found empty on Save, quoted in the toast.
     */
    var sTitle = ""
    /**
     * JSON array text of row objects. eventCall builds it from every row; saveData(false) rebuilds
     * it from the CC rows only; saveData then parses it for the per-category fields and the
     * overall result.
     */
    var sChecklist = ""
    /**
     * Report-mode measurement extra, parsed as a JSON object whose auditResult and comments fill
     * row id 1.
     */
    var sMeasurement = ""
    /**
     * Comments and result code for the workmanship row (id 0). getWorkmanshipResultComments fills
     * them and setData applies them, so the getter must run first.
     */
    var sWorkmanshipComments = ""
    var sWorkmanshipResult = ""
    /**
     * Measurement comments and result from audit-result.txt; setData uses them to prefill row id 1
     * only while overall-conclusion.txt does not exist.
     */
    var sMeasurementComments = ""
    var sMeasurementResult = ""
    /**
     * Packing and labeling comments and results come from packaging.txt and labeling.txt, and
     * setData merges them into row id 3.
     */
    var sPackingComments = ""
    var sLabelingComments = ""
    var sPackingResult = ""
    var sLabelingResult = ""
    /**
     * Seven fixed CC items rebuilt by getChecklist; setData inflates one row per entry, in list
     * order.
     */
    var alUpdatedFilterChecklist = arrayListOf<Information>()

    /**
     * Report-mode JSON object whose conformity, packingLabeling, functionality, safety and
     * moistureCheck sections each hold a result and remarks.
     */
    var sOverallResult = ""
    /**
     * Activity-scoped view model that keeps the audit code, report flag and report extras across
     * recreation; restoreData copies them back into the fields.
     */
    val saveData: SaveData by viewModels()
    /**
     * Report-mode workmanship JSON whose auditResult and comments fill row id 0.
     */
    var sWorkmanship = ""
    /**
     * PackLab extra, kept in the view model across recreation.
     */
    var sPackLab = ""
    
    /**
     * Order matters here. Intent values reach saveData only on first creation. restoreData copies
     * saveData into the fields on every creation. init must run last because it builds the rows
     * from those fields. After a configuration change savedInstanceState is non-null, so the
     * intent is not reread and the view model is the only source.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_overall_conclusion)
        if (savedInstanceState == null) {
            try {
                // Drops values left over from an earlier audit before this audit's values are
                // stored.
                saveData.clear()
                // A missing AuditCode extra throws at !!, and the catch leaves the audit code
                // empty.
                sAuditCode = intent.getStringExtra("AuditCode")!!
                auditData = Common.getAuditData(context, sAuditCode)
                saveData.auditCode = sAuditCode
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (savedInstanceState == null) {
            try {
                // The presence of the Report extra selects report mode; its value is never read.
                if (intent.hasExtra("Report")) {
                    isReport = true
                    saveData.isReport = isReport
                }
                if (!isReport)
                    auditData = Common.getAuditData(context, sAuditCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // On first creation this reloads what was just stored; after recreation it is the only
        // place the fields get their values.
        restoreData()

        try {
            // 1) view more
            if (!isReport) {
                Common.setViewMore(context, llViewMore!!, auditData)
            }

            // 2) Extract "Overall" and the other report extras
            if (savedInstanceState == null) {
                // Report extras are read once and mirrored into saveData, so a recreated activity
                // gets them back through restoreData.
                if (intent.hasExtra("Overall")) {
                    sOverallResult = intent.getStringExtra("Overall")!!
                    saveData.overall = sOverallResult
                }
                if (intent.hasExtra("Workmanship")) {
                    sWorkmanship = intent.getStringExtra("Workmanship")!!
                    saveData.workmanship = sWorkmanship
                }
                if (intent.hasExtra("Measurement")) {
                    sMeasurement = intent.getStringExtra("Measurement")!!
                    saveData.specs = sMeasurement
                }
                if (intent.hasExtra("PackLab")) {
                    sPackLab = intent.getStringExtra("PackLab")!!
                    saveData.packlab = sPackLab
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        init()
    }

    /**
     * Copies saveData back into the fields and reloads auditData for the stored audit code.
     */
    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)

        isReport = saveData.isReport
        if (!isReport) {
            auditData = Common.getAuditData(context, sAuditCode)
        }

        sOverallResult   = saveData.overall

        sWorkmanship     = saveData.workmanship

        sMeasurement     = saveData.specs

        sPackLab         = saveData.packlab

    }

    /**
     * Views are looked up here, after the layout set in onCreate. getChecklist must run before
     * setData, which inflates one row per item, and so must the three result getters, whose fields
     * setData reads for prefills. getData runs last and is asynchronous, so once its file is read
     * a saved conclusion overrides the prefills.
     */
    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode
        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMore(context, llViewMore!!, auditData)
        // Hiding Save in report mode means no file is written from this screen.
        if (isReport) {
            llViewMore?.visibility = View.GONE
            findViewById<View>(R.id.btnSave).visibility = View.GONE
        }
        getChecklist()
        getWorkmanshipResultComments()
        getSpecsResultComments()
        getPLResultComment()
        setData()
        eventCall()
        if (!isReport) {
            getData()
        }
    }

    /**
     * Wires the Save button. It walks the rows in order, stops at the first mandatory row without
     * a choice or value, and otherwise turns each row into a JSON object. The fail and hold flags
     * from the CC rows become the Result written into audit-result.txt, and saveData(true) then
     * writes overall-conclusion.txt and finishes.
     */
    private fun eventCall() {
        // Single-element arrays let the click lambda update the flags. Both are reset for each
        // row, so after a break they describe only the row that stopped the loop.
        val found = booleanArrayOf(false)
        val foundField = booleanArrayOf(false)
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            val llParent = findViewById<LinearLayout>(R.id.llParent)
            val jaChecklist = JSONArray()

            var foundFail = 0
            var foundHold = 0

            // Each child of llParent is one inflated checklist_model row, in checklist order.
            for (position in 0 until llParent.childCount) {
                val llMain = llParent.getChildAt(position) as LinearLayout
                found[0] = false
                foundField[0] = false
                val rlYN = llMain.findViewById<RelativeLayout>(R.id.rlYN)
                val rlCB = llMain.findViewById<RelativeLayout>(R.id.rlCB)
                val tvYN = llMain.findViewById<TextView>(R.id.tvYN)
                val tvCB = llMain.findViewById<TextView>(R.id.tvCB)
                val tvTF = llMain.findViewById<TextView>(R.id.tvTF)
                val tvNF = llMain.findViewById<TextView>(R.id.tvNF)
                val tvCC = llMain.findViewById<TextView>(R.id.tvCC)

                val ivYN = llMain.findViewById<ImageView>(R.id.ivYN)
                val ivCB = llMain.findViewById<ImageView>(R.id.ivCB)
                val ivTF = llMain.findViewById<ImageView>(R.id.ivTF)
                val ivNF = llMain.findViewById<ImageView>(R.id.ivNF)
                val ivCC = llMain.findViewById<ImageView>(R.id.ivCC)
                val llTF = llMain.findViewById<LinearLayout>(R.id.llTF)
                val llNF = llMain.findViewById<LinearLayout>(R.id.llNF)
                val llCC = llMain.findViewById<LinearLayout>(R.id.llCC)
                val btnYesYN = llMain.findViewById<Button>(R.id.btnYesYN)
                val btnYesCB = llMain.findViewById<Button>(R.id.btnYesCB)
                val btnYesCC = llMain.findViewById<Button>(R.id.btnYesCC)
                val etTF = llMain.findViewById<EditText>(R.id.etTF)
                val etNF = llMain.findViewById<EditText>(R.id.etNF)
                val etCC = llMain.findViewById<EditText>(R.id.etCC)

                // Checks run in the order CB, CC, TF, NF, YN on the marker's contentDescription,
                // which setData set to the item's mandatory value; only one section is shown per
                // row. Choice sections count as missing when the Yes button's stored code is
                // empty, text sections when the field is empty.
                if (ivCB.contentDescription.toString().equals("Y", true)) {
                    if (btnYesCB.contentDescription.toString().equals("", true)) {
                        found[0] = true
                        sTitle = tvCB.text.toString()
                        rlCB.requestFocus()
                        break
                    }
                } else if (ivCC.contentDescription.toString().equals("Y", true)) {
                    if (btnYesCC.contentDescription.toString().equals("", true)) {
                        found[0] = true
                        sTitle = tvCC.text.toString()
                        llCC.requestFocus()
                        break
                    }
                } else if (ivTF.contentDescription.toString().equals("Y", true)) {
                    if (etTF.text.toString().equals("", true)) {
                        foundField[0] = true
                        sTitle = tvTF.text.toString()
                        etTF.requestFocus()
                        break
                    }
                } else if (ivNF.contentDescription.toString().equals("Y", true)) {
                    if (etNF.text.toString().equals("", true)) {
                        foundField[0] = true
                        sTitle = tvNF.text.toString()
                        etNF.requestFocus()
                        break
                    }
                } else if (ivYN.contentDescription.toString().equals("Y", true)) {
                    if (btnYesYN.contentDescription.toString().equals("", true)) {
                        found[0] = true
                        sTitle = tvYN.text.toString()
                        rlYN.requestFocus()
                        break
                    }
                }

                // Each section stores its code under Checklist plus the row id. CC, NF and TF rows
                // also store their comment under the same key with a Comments suffix. For example,
                // id 2 gives Checklist2 and Checklist2Comments, the keys saveData reads.
                if (!found[0] && !foundField[0]) {
                    try {
                        val jo = JSONObject()
                        if (rlCB.visibility == View.VISIBLE) {
                            jo.put("id", tvCB.contentDescription.toString())
                            jo.put("title", tvCB.text.toString())
                            jo.put(
                                "Checklist" + tvCB.contentDescription,
                                btnYesCB.contentDescription.toString()
                            )
                        } else if (rlYN.visibility == View.VISIBLE) {
                            jo.put("id", tvYN.contentDescription.toString())
                            jo.put("title", tvYN.text.toString())
                            jo.put(
                                "Checklist" + tvYN.contentDescription,
                                btnYesYN.contentDescription.toString()
                            )
                        } else if (llCC.visibility == View.VISIBLE) {
                            jo.put("id", tvCC.contentDescription.toString())
                            jo.put("title", tvCC.text.toString())
                            jo.put(
                                "Checklist" + tvCC.contentDescription,
                                btnYesCC.contentDescription.toString()
                            )
                            jo.put(
                                "Checklist" + tvCC.contentDescription + "Comments",
                                etCC.text.toString()
                            )
                        } else if (llNF.visibility == View.VISIBLE) {
                            jo.put("id", tvNF.contentDescription.toString())
                            jo.put("title", tvNF.text.toString())
                            jo.put(
                                "Checklist" + tvNF.contentDescription + "Comments",
                                etNF.text.toString()
                            )
                        } else if (llTF.visibility == View.VISIBLE) {
                            jo.put("id", tvTF.contentDescription.toString())
                            jo.put("title", tvTF.text.toString())
                            jo.put(
                                "Checklist" + tvTF.contentDescription + "Comments",
                                etTF.text.toString()
                            )
                        }

                        jaChecklist.put(jo)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // Track hold and fail selections; fail takes priority over hold below

                    if (btnYesCC.contentDescription.toString().equals("H", true)) {
                        foundHold = 1
                    }

                    if (btnYesCC.contentDescription.toString().equals("F", true)) {
                        foundFail = 1
                    }
                }
                Log.e(
                    "workmanshipData",
                    tvCC.contentDescription.toString() + " :  : " + btnYesCC.contentDescription + " : " + etCC.text
                )
                // Rows 0 and 1 write their choice and comment to summary.txt and audit-result.txt
                // as the loop passes them, before later rows are checked. A Save that stops at a
                // later empty row has therefore already updated these two files.
                if (tvCC.contentDescription.toString().equals("0", true))
                    saveWorkmanshipResultComments(
                        btnYesCC.contentDescription.toString(),
                        etCC.text.toString()
                    )
                if (tvCC.contentDescription.toString().equals("1", true))
                    saveSpecsResultComments(
                        btnYesCC.contentDescription.toString(),
                        etCC.text.toString()
                    )

            }

            // A missing choice is reported before a missing value. Neither case writes
            // overall-conclusion.txt or the Result in audit-result.txt.
            if (found[0]) {
                Common.showToast(
                    this, getString(R.string.pleaseSelectThe) + " '"
                            + sTitle + "' " + getString(R.string.lblResult)
                )
                return@setOnClickListener
            }
            if (foundField[0]) {
                Common.showToast(
                    this, getString(R.string.pleaseEnterThe) + " '"
                            + sTitle + "' " + getString(R.string.lblValues)
                )
                return@setOnClickListener
            }

            // Store the combined result in audit-result.txt
            val fRepo = File(
                Common.getAuditDir(applicationContext, sAuditCode, true),
                "audit-result.txt"
            )

            var jaMeasurement = JSONObject()

            try {

                // The Result is added only when audit-result.txt already exists. When
                // saveSpecsResultComments has just rewritten it for row 1, the key is added to
                // that fresh content.
                if (fRepo.exists()) {

                    val stringBuilder = StringBuilder()

                    val br = BufferedReader(FileReader(fRepo))

                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                    }

                    br.close()

                    jaMeasurement = JSONObject(stringBuilder.toString())


                    // Any F outranks any H, and P needs neither; for example, rows P, H, F give F,
                    // and rows P, H, P give H.
                    val resultMsr = when {

                        foundFail == 1 ->
                            "F"

                        foundHold == 1 ->
                            "H"

                        foundHold == 0 && foundFail == 0 ->
                            "P"

                        else -> ""

                    }

                    jaMeasurement.put(
                        "Result",
                        resultMsr
                    )

                    val bw =
                        BufferedWriter(
                            FileWriter(fRepo)
                        )

                    bw.write(
                        jaMeasurement.toString()
                    )

                    bw.close()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Replaces any autosaved checklist with the full array built above, which
            // saveData(true) uses as is.
            sChecklist = jaChecklist.toString()

            saveData(true)
        }
    }

    /**
     * Serializes an OverallData to overall-conclusion.txt. Autosaves pass false and rebuild the
     * checklist from the CC rows. Save passes true and reuses the array built in eventCall; it
     * shows a toast and finishes only when the write reports success.
     */
    private fun saveData(isFinish: Boolean) {
        if (!isFinish) {
            sChecklist = collectChecklist()
        }
        val obj = OverallData()
        // The user id comes from stored login data; a null anywhere in the chain leaves it null,
        // and Gson by default omits null fields from the JSON.
        obj.user = Common.getLoginData(context).data?.loginData?.user?.id
        obj.auditCode = sAuditCode
        obj.dateTime = Common.getDateTime()
        try {
            //set conformity, packing, functionality, safety, moistureCheck from Checklist

            var checklist = JSONArray(sChecklist)
            // Rows with ids 2 to 6 also fill dedicated fields; ids 0 and 1 appear only in the
            // checklist. getString throws when a key is missing, and the catch then stops filling
            // for the remaining rows.
            for (index in 0 until checklist.length()) {
                val id = checklist.getJSONObject(index).getString("id")
                if (id.equals("2", true)) {
                    obj.conformityResult =
                        checklist.getJSONObject(index).getString("Checklist" + "2")
                    obj.conformityRemarks =
                        checklist.getJSONObject(index).getString("Checklist" + "2Comments")
                } else if (id.equals("3", true)) {
                    obj.packingLabelingResult =
                        checklist.getJSONObject(index).getString("Checklist" + "3")
                    obj.packingLabelingRemarks =
                        checklist.getJSONObject(index).getString("Checklist" + "3Comments")
                } else if (id.equals("4", true)) {
                    obj.functionalityResult =
                        checklist.getJSONObject(index).getString("Checklist" + "4")
                    obj.functionalityRemarks =
                        checklist.getJSONObject(index).getString("Checklist" + "4Comments")
                } else if (id.equals("5", true)) {
                    obj.safetyResult = checklist.getJSONObject(index).getString("Checklist" + "5")
                    obj.safetyRemarks =
                        checklist.getJSONObject(index).getString("Checklist" + "5Comments")
                } else if (id.equals("6", true)) {
                    obj.moistureCheckResult =
                        checklist.getJSONObject(index).getString("Checklist" + "6")
                    obj.moistureCheckRemarks =
                        checklist.getJSONObject(index).getString("Checklist" + "6Comments")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var result = "P"
        try {
            //set final OverallResult
            var checklist = JSONArray(sChecklist)
            // Relies on the row at index n having id n, as getChecklist builds it, to look up
            // Checklist plus the index. The first loop stops at an F; without one, result ends as
            // the last row's code. The second loop runs only if that code is P, stopping at an H.
            // Examples: P, H, P gives H; P, P, H gives H from the first loop; an empty last code
            // gives an empty result; an empty array keeps P.
            for (position in 0 until checklist.length()) {
                if (checklist.getJSONObject(position).has("Checklist" + position)) {
                    val sResult = checklist.getJSONObject(position).getString("Checklist" + position)
                    result = sResult
                    if (sResult.equals("F", true)) {
                        break
                    }
                }
            }
            if (result == "P") {
                for (position in 0 until checklist.length()) {
                    if (checklist.getJSONObject(position).has("Checklist" + position)) {
                        val sResult =
                            checklist.getJSONObject(position).getString("Checklist" + position)
                        result = sResult
                        if (sResult.equals("H", true)) {
                            break
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Checklist is a String field, so Gson writes the array as an escaped JSON string; getData
        // unwraps it with getString before parsing.
        val gson = Gson()
        obj.checklist = sChecklist
        obj.overallResult = result
        val data = gson.toJson(obj)
        if (Common.writeAuditFile(
                this,
                data,
                sAuditCode,
                "overall-conclusion.txt",
                true,
                true,
                true
            )
        ) {
            if (isFinish) {
                Common.showToast(this, getString(R.string.ocDataSaved))
                finish()
            }
        }
    }

    // Reads the current result and comments of every CC row, in row order.
    private fun collectChecklist(): String {
        val llParent = findViewById<LinearLayout>(R.id.llParent)
        val ja = JSONArray()
        for (position in 0 until llParent.childCount) {
            val llMain = llParent.getChildAt(position) as LinearLayout
            // Non-CC rows are skipped. A row with no choice yet stores an empty code rather than
            // failing.
            if (llMain.findViewById<LinearLayout>(R.id.llCC).visibility != View.VISIBLE) continue
            val tvCC = llMain.findViewById<TextView>(R.id.tvCC)
            val btnYesCC = llMain.findViewById<Button>(R.id.btnYesCC)
            val etCC = llMain.findViewById<EditText>(R.id.etCC)
            val jo = JSONObject()
            jo.put("id", tvCC.contentDescription.toString())
            jo.put("title", tvCC.text.toString())
            jo.put("Checklist" + tvCC.contentDescription, btnYesCC.contentDescription?.toString() ?: "")
            jo.put("Checklist" + tvCC.contentDescription + "Comments", etCC.text.toString())
            ja.put(jo)
        }
        return ja.toString()
    }

    /**
     * Passes three lambdas to Common.executeAsyncTask: an empty one, one that reads
     * overall-conclusion.txt, and one that applies the text to the rows. Entry n of the Checklist
     * array goes to row n and is matched to the section whose title holds that id. Empty or
     * malformed text raises JSONException, which is caught and leaves setData's prefills in place.
     */
    private fun getData() {
        Common.executeAsyncTask(
            lifecycleScope,
            {},
            {
                Common.readAuditFile(
                    this,
                    sAuditCode, "overall-conclusion.txt"
                )
            },
            {
                try {
                    val response = JSONObject(it)
                    // The array is stored as a string inside the object (see saveData), hence
                    // getString followed by JSONArray.
                    val checklist = JSONArray(response.getString("Checklist"))
                    val llParent = findViewById<LinearLayout>(R.id.llParent)
                    for (position in 0 until checklist.length()) {
                        val id = checklist.getJSONObject(position).getString("id")
                        val llMain = llParent.getChildAt(position) as LinearLayout

                        val tvYN = llMain.findViewById<TextView>(R.id.tvYN)
                        val tvCB = llMain.findViewById<TextView>(R.id.tvCB)
                        val tvTF = llMain.findViewById<TextView>(R.id.tvTF)
                        val tvNF = llMain.findViewById<TextView>(R.id.tvNF)
                        val tvCC = llMain.findViewById<TextView>(R.id.tvCC)
                        val btnYesYN = llMain.findViewById<Button>(R.id.btnYesYN)
                        val btnNoYN = llMain.findViewById<Button>(R.id.btnNoYN)
                        val btnNaYN = llMain.findViewById<Button>(R.id.btnNaYN)
                        val btnYesCB = llMain.findViewById<Button>(R.id.btnYesCB)
                        val btnNoCB = llMain.findViewById<Button>(R.id.btnNoCB)
                        val btnYesCC = llMain.findViewById<Button>(R.id.btnYesCC)
                        val btnNoCC = llMain.findViewById<Button>(R.id.btnNoCC)
                        val btnNaCC = llMain.findViewById<Button>(R.id.btnNaCC)
                        val etTF = llMain.findViewById<EditText>(R.id.etTF)
                        val etNF = llMain.findViewById<EditText>(R.id.etNF)
                        val etCC = llMain.findViewById<EditText>(R.id.etCC)

                        // The CB branch maps P and F to its buttons, while setData's CB buttons
                        // store Y and N.
                        if (id.equals(tvCB.contentDescription.toString(), true)) {
                            if (checklist.getJSONObject(position)
                                    .has("Checklist" + tvCB.contentDescription)
                            ) {
                                val sResult = checklist.getJSONObject(position)
                                    .getString("Checklist" + tvCB.contentDescription)
                                if (sResult.equals("P", true)) {
                                    btnYesCB.isActivated = true
                                    btnNoCB.isActivated = false
                                    btnYesCB.contentDescription = "P"
                                } else if (sResult.equals("F", true)) {
                                    btnNoCB.isActivated = true
                                    btnYesCB.isActivated = false
                                    btnYesCB.contentDescription = "F"
                                }
                            }
                        } else if (id.equals(tvYN.contentDescription.toString(), true)) {
                            if (checklist.getJSONObject(position)
                                    .has("Checklist" + tvYN.contentDescription)
                            ) {
                                val sResult = checklist.getJSONObject(position)
                                    .getString("Checklist" + tvYN.contentDescription)
                                if (sResult.equals("Y", true)) {
                                    btnYesYN.isActivated = true
                                    btnNaYN.isActivated = false
                                    btnNoYN.isActivated = false
                                    btnYesYN.contentDescription = "Y"
                                } else if (sResult.equals("N", true)) {
                                    btnNoYN.isActivated = true
                                    btnNaYN.isActivated = false
                                    btnYesYN.isActivated = false
                                    btnYesYN.contentDescription = "N"
                                } else if (sResult.equals("NA", true)) {
                                    btnNaYN.isActivated = true
                                    btnYesYN.isActivated = false
                                    btnNoYN.isActivated = false
                                    btnYesYN.contentDescription = "NA"
                                }
                            }
                        } else if (id.equals(tvCC.contentDescription.toString(), true)) {
                            if (checklist.getJSONObject(position)
                                    .has("Checklist" + tvCC.contentDescription)
                            ) {
                                val sResult = checklist.getJSONObject(position)
                                    .getString("Checklist" + tvCC.contentDescription)
                                // A PSQ1 id keeps the row's current button state; labels and
                                // comment are still applied.
                                if (id.equals("PSQ1", true)) {

                                }
                                else {
                                    if (sResult.equals("P", true)) {
                                        btnYesCC.isActivated = true
                                        btnNaCC.isActivated = false
                                        btnNoCC.isActivated = false
                                        btnYesCC.contentDescription = "P"
                                    } else if (sResult.equals("F", true)) {
                                        btnNoCC.isActivated = true
                                        btnNaCC.isActivated = false
                                        btnYesCC.isActivated = false
                                        btnYesCC.contentDescription = "F"
                                    } else if (sResult.equals("H", true)) {
                                        btnNaCC.isActivated = true
                                        btnYesCC.isActivated = false
                                        btnNoCC.isActivated = false
                                        btnYesCC.contentDescription = "H"
                                    }
                                }

                                // CC codes P, F and H activate Passed, Failed and Pending in turn,
                                // the same mapping setData uses.
                                btnNaCC.text = getString(R.string.pending)
                                btnYesCC.text = getString(R.string.passed)
                                btnNoCC.text = getString(R.string.failed)

                                // getString throws if the Comments key is missing, which ends the
                                // loop for all remaining rows.
                                etCC.setText(
                                    checklist.getJSONObject(position)
                                        .getString("Checklist" + tvCC.contentDescription + "Comments")
                                )
                            }
                        } else if (id.equals(tvTF.contentDescription.toString(), true)) {
                            if (checklist.getJSONObject(position)
                                    .has("Checklist" + tvTF.contentDescription + "Comments")
                            ) {
                                etTF.setText(
                                    checklist.getJSONObject(position)
                                        .getString("Checklist" + tvTF.contentDescription + "Comments")
                                )
                            }
                        } else if (id.equals(tvNF.contentDescription.toString(), true)) {
                            if (checklist.getJSONObject(position)
                                    .has("Checklist" + tvNF.contentDescription + "Comments")
                            ) {
                                etNF.setText(
                                    checklist.getJSONObject(position)
                                        .getString("Checklist" + tvNF.contentDescription + "Comments")
                                )
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        )
    }

    /**
     * Inflates checklist_model once per item and shows only the section named by its type (CB, YN,
     * TF, NF or CC). The id, mandatory flag and selected code go into contentDescription
     * properties that eventCall, collectChecklist and getData read back. CC rows are prefilled
     * from the results init loaded; in report mode they are filled from the JSON extras and
     * locked.
     */
    private fun setData() {
        for (position in alUpdatedFilterChecklist.indices) {
            val llParent = findViewById<LinearLayout>(R.id.llParent)

            val linInflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with no parent, so the root's layout_ attributes are not used; addView
            // below gives the row default layout parameters.
            @SuppressLint("InflateParams") val llMain =
                linInflater.inflate(
                    R.layout.checklist_model,
                    null
                ) as LinearLayout

            val rlYN = llMain.findViewById<RelativeLayout>(R.id.rlYN)
            val rlCB = llMain.findViewById<RelativeLayout>(R.id.rlCB)
            val tvYN = llMain.findViewById<TextView>(R.id.tvYN)
            val tvCB = llMain.findViewById<TextView>(R.id.tvCB)
            val tvTF = llMain.findViewById<TextView>(R.id.tvTF)
            val tvNF = llMain.findViewById<TextView>(R.id.tvNF)
            val tvCC = llMain.findViewById<TextView>(R.id.tvCC)

            val ivYN = llMain.findViewById<ImageView>(R.id.ivYN)
            val ivCB = llMain.findViewById<ImageView>(R.id.ivCB)
            val ivTF = llMain.findViewById<ImageView>(R.id.ivTF)
            val ivNF = llMain.findViewById<ImageView>(R.id.ivNF)
            val ivCC = llMain.findViewById<ImageView>(R.id.ivCC)
            val llTF = llMain.findViewById<LinearLayout>(R.id.llTF)
            val llNF = llMain.findViewById<LinearLayout>(R.id.llNF)
            val llCC = llMain.findViewById<LinearLayout>(R.id.llCC)
            val btnYesYN = llMain.findViewById<Button>(R.id.btnYesYN)
            val btnNoYN = llMain.findViewById<Button>(R.id.btnNoYN)
            val btnNaYN = llMain.findViewById<Button>(R.id.btnNaYN)
            val btnYesCB = llMain.findViewById<Button>(R.id.btnYesCB)
            val btnNoCB = llMain.findViewById<Button>(R.id.btnNoCB)
            val btnYesCC = llMain.findViewById<Button>(R.id.btnYesCC)
            val btnNoCC = llMain.findViewById<Button>(R.id.btnNoCC)
            val btnNaCC = llMain.findViewById<Button>(R.id.btnNaCC)
            val etTF = llMain.findViewById<EditText>(R.id.etTF)
            val etNF = llMain.findViewById<EditText>(R.id.etNF)
            val etCC = llMain.findViewById<EditText>(R.id.etCC)

            val vYN = llMain.findViewById<View>(R.id.vYN)
            val vCB = llMain.findViewById<View>(R.id.vCB)
            val vTF = llMain.findViewById<View>(R.id.vTF)
            val vNF = llMain.findViewById<View>(R.id.vNF)
            val vCC = llMain.findViewById<View>(R.id.vCC)

            val type = alUpdatedFilterChecklist[position].type!!
            val mandatory = alUpdatedFilterChecklist[position].mandatory!!
            val title = alUpdatedFilterChecklist[position].title!!
            // The item id is kept as text, for example 3 becomes "3", to match the string keys
            // compared elsewhere.
            val id = "${alUpdatedFilterChecklist[position].id}"
            if (type.equals("CB", true)) {
                rlCB.visibility = View.VISIBLE
                vCB.visibility = View.VISIBLE
                if (mandatory.equals("Y", true))
                    ivCB.visibility = View.VISIBLE

                tvCB.text = title
                tvCB.contentDescription = id
                ivCB.contentDescription = mandatory

                // Per-row flags ignore a repeated tap on the already chosen button, so it does not
                // autosave again; choosing another button clears them.
                val isClickedCB = booleanArrayOf(false)
                val isNoCB = booleanArrayOf(false)
                btnYesCB.setOnClickListener {
                    if (!isClickedCB[0]) {
                        isClickedCB[0] = true
                        isNoCB[0] = false
                        btnYesCB.isActivated = true
                        btnNoCB.isActivated = false
                        // The Yes button's contentDescription holds the row's code whichever
                        // button was tapped; CB rows use Y and N.
                        btnYesCB.contentDescription = "Y"
                        saveData(false)
                    }
                }

                btnNoCB.setOnClickListener {
                    if (!isNoCB[0]) {
                        isNoCB[0] = true
                        isClickedCB[0] = false
                        btnNoCB.isActivated = true
                        btnYesCB.isActivated = false
                        btnYesCB.contentDescription = "N"
                        saveData(false)
                    }
                }
            } else if (type.equals("YN", true)) {
                rlYN.visibility = View.VISIBLE
                vYN.visibility = View.VISIBLE
                if (mandatory.equals("Y", true))
                    ivYN.visibility = View.VISIBLE

                tvYN.text = title
                tvYN.contentDescription = id
                ivYN.contentDescription = mandatory

                val isClickedYN = booleanArrayOf(false)
                val isNoYN = booleanArrayOf(false)
                val isNaYN = booleanArrayOf(false)
                btnYesYN.setOnClickListener {
                    if (!isClickedYN[0]) {
                        isClickedYN[0] = true
                        isNoYN[0] = false
                        isNaYN[0] = false
                        btnYesYN.isActivated = true
                        btnNaYN.isActivated = false
                        btnNoYN.isActivated = false
                        btnYesYN.contentDescription = "Y"
                        saveData(false)
                    }
                }

                btnNoYN.setOnClickListener {
                    if (!isNoYN[0]) {
                        isNoYN[0] = true
                        isClickedYN[0] = false
                        isNaYN[0] = false
                        btnNoYN.isActivated = true
                        btnNaYN.isActivated = false
                        btnYesYN.isActivated = false
                        btnYesYN.contentDescription = "N"
                        saveData(false)
                    }
                }

                btnNaYN.setOnClickListener {
                    if (!isNaYN[0]) {
                        isNaYN[0] = true
                        isNoYN[0] = false
                        isClickedYN[0] = false

                        btnNaYN.isActivated = true
                        btnYesYN.isActivated = false
                        btnNoYN.isActivated = false
                        // The third YN button stores H, while getData's YN branch recognizes Y, N
                        // and NA.
                        btnYesYN.contentDescription = "H"
                        saveData(false)
                    }
                }
            } else if (type.equals("TF", true)) {
                llTF.visibility = View.VISIBLE
                vTF.visibility = View.VISIBLE
                if (mandatory.equals("Y", true))
                    ivTF.visibility = View.VISIBLE

                tvTF.text = title
                tvTF.contentDescription = id
                ivTF.contentDescription = mandatory
            } else if (type.equals("NF", true)) {
                llNF.visibility = View.VISIBLE
                vNF.visibility = View.VISIBLE
                if (mandatory.equals("Y", true))
                    ivNF.visibility = View.VISIBLE

                tvNF.text = title
                tvNF.contentDescription = id
                ivNF.contentDescription = mandatory
            } else if (type.equals("CC", true)) {
                llCC.visibility = View.VISIBLE
                vCC.visibility = View.VISIBLE
                if (mandatory.equals("Y", true))
                    ivCC.visibility = View.VISIBLE

                tvCC.text = title
                tvCC.contentDescription = id
                ivCC.contentDescription = mandatory

                val isClickedCC = booleanArrayOf(false)
                val isNoCC = booleanArrayOf(false)
                val isNaCC = booleanArrayOf(false)

                // Whether overall-conclusion.txt exists decides if rows 1 and 3 are prefilled from
                // the other audit files; once a conclusion is saved, getData supplies them
                // instead.
                val fResult =

                    File(
                        Common.getAuditDir(
                            applicationContext,
                            sAuditCode,
                            true
                        ),
                        "overall-conclusion.txt"
                    )

                var sResult = ""

                // Row 0 takes the workmanship result and comments whether or not a conclusion
                // exists; any code other than P, F or H leaves no choice selected.
                if (id.equals("0", true)) {

                    sResult = when {

                        sWorkmanshipResult.equals("P", true) ->
                            "P"

                        sWorkmanshipResult.equals("F", true) ->
                            "F"

                        sWorkmanshipResult.equals("H", true) ->
                            "H"

                        else ->
                            ""

                    }

                    etCC.setText(sWorkmanshipComments)

                }

                if (!fResult.exists()) {

                    if (id.equals("1", true)) {

                        sResult = when {

                            sMeasurementResult.equals("P", true) ->
                                "P"

                            sMeasurementResult.equals("F", true) ->
                                "F"

                            sMeasurementResult.equals("H", true) ->
                                "H"

                            else ->
                                ""

                        }

                        etCC.setText(sMeasurementComments)

                    }

                    // F on either packing or labeling wins, then P on either. For example, packing
                    // P with labeling H gives P, and both H gives no choice.
                    if (id.equals("3", true)) {

                        sResult = when {

                            sPackingResult.equals("F", true) ||
                                    sLabelingResult.equals("F", true) ->

                                "F"


                            sPackingResult.equals("P", true) ||
                                    sLabelingResult.equals("P", true) ->

                                "P"


                            else ->
                                ""

                        }


                        // Packing and labeling comments are joined with a blank line. trimIndent
                        // strips the raw string's indentation and its blank first and last lines.
                        // It measures the indent over all non-blank lines, including lines inside
                        // the comments.
                        etCC.setText(

                            """
                        $sPackingComments
                        
                        $sLabelingComments
                        """.trimIndent()

                        )

                    }

                }

                // Each tap stores P, F or H and autosaves through saveData(false), which rebuilds
                // the checklist from all CC rows.
                btnYesCC.setOnClickListener {

                    if (!isClickedCC[0]) {

                        isClickedCC[0] = true
                        isNoCC[0] = false
                        isNaCC[0] = false

                        btnYesCC.isActivated = true
                        btnNaCC.isActivated = false
                        btnNoCC.isActivated = false

                        btnYesCC.contentDescription = "P"

                        saveData(false)
                    }
                }
                btnNoCC.setOnClickListener {
                    if (!isNoCC[0]) {
                        isNoCC[0] = true
                        isClickedCC[0] = false
                        isNaCC[0] = false
                        btnNoCC.isActivated = true
                        btnNaCC.isActivated = false
                        btnYesCC.isActivated = false
                        btnYesCC.contentDescription = "F"
                        saveData(false)
                    }
                }

                btnNaCC.setOnClickListener {
                    if (!isNaCC[0]) {
                        isNaCC[0] = true
                        isNoCC[0] = false
                        isClickedCC[0] = false

                        btnNaCC.isActivated = true
                        btnYesCC.isActivated = false
                        btnNoCC.isActivated = false
                        btnYesCC.contentDescription = "H"
                        saveData(false)
                    }
                }
                when {
                    // The prefill sets the same state as a tap, including the guard flags, but
                    // does not autosave.
                    sResult.equals("P", true) -> {
                        isClickedCC[0] = true
                        isNoCC[0] = false
                        isNaCC[0] = false
                        btnYesCC.isActivated = true
                        btnNaCC.isActivated = false
                        btnNoCC.isActivated = false
                        btnYesCC.contentDescription = "P"
                    }

                    sResult.equals("F", true) -> {
                        isNoCC[0] = true
                        isClickedCC[0] = false
                        isNaCC[0] = false
                        btnNoCC.isActivated = true
                        btnNaCC.isActivated = false
                        btnYesCC.isActivated = false
                        btnYesCC.contentDescription = "F"
                    }

                    sResult.equals("H", true) -> {
                        isNaCC[0] = true
                        isClickedCC[0] = false
                        isNoCC[0] = false
                        btnNaCC.isActivated = true
                        btnYesCC.isActivated = false
                        btnNoCC.isActivated = false
                        btnYesCC.contentDescription = "H"
                    }
                }
                // Labels are set on every CC row, so the three buttons read Passed, Failed and
                // Pending whatever the layout's defaults are.
                btnNaCC.text = getString(R.string.pending)
                btnYesCC.text = getString(R.string.passed)
                btnNoCC.text = getString(R.string.failed)
                Log.e("sResult", "$sResult : ")

                // Every row parses all three extras, so an empty or malformed one throws before
                // this row's result, comment and locking are applied, and the catch leaves the row
                // as prefilled.
                if (isReport) {
                    // Report mode: show the stored results read-only
                    try {
                        val obj = JSONObject(sOverallResult)
                        // workmanship quality
                        val jaWorkmanship = JSONObject(sWorkmanship)
                        var workmanshipResult = ""
                        var workmanshipComments = ""
                        if (id.equals("0", true)) {
                            workmanshipResult = jaWorkmanship.getString("auditResult")
                            workmanshipComments = jaWorkmanship.getString("comments")
                        }
                        // measurement
                        val jaMSM = JSONObject(sMeasurement)
                        if (id.equals("1", true)) {
                            workmanshipResult = jaMSM.getString("auditResult")
                            workmanshipComments = jaMSM.getString("comments")
                        }
                        // Rows 2 to 6 read result and remarks from the matching section of the
                        // overall JSON; getJSONObject throws if that section is missing.
                        if (id.equals("2", true)) {
                            workmanshipResult = obj.getJSONObject("conformity").getString("result")
                            workmanshipComments =
                                obj.getJSONObject("conformity").getString("remarks")
                        }
                        if (id.equals("3", true)) {
                            workmanshipResult =

                                obj.getJSONObject("packingLabeling")

                                    .getString("result")

                            workmanshipComments =

                                obj.getJSONObject("packingLabeling")

                                    .getString("remarks")
                        }
                        if (id.equals("4", true)) {
                            workmanshipResult = obj.getJSONObject("functionality").getString("result")
                            workmanshipComments =
                                obj.getJSONObject("functionality").getString("remarks")
                        }
                        if (id.equals("5", true)) {
                            workmanshipResult = obj.getJSONObject("safety").getString("result")
                            workmanshipComments =
                                obj.getJSONObject("safety").getString("remarks")
                        }
                        if (id.equals("6", true)) {
                            workmanshipResult = obj.getJSONObject("moistureCheck").getString("result")
                            workmanshipComments =
                                obj.getJSONObject("moistureCheck").getString("remarks")
                        }

                        findViewById<Button>(R.id.btnSave).visibility = View.GONE
                        etCC.setText(workmanshipComments)

                        // An empty comment is replaced by placeholder text.
                        if (workmanshipComments.equals("", true)) {
                            etCC.setText(getString(R.string.noAdditionalCommentsAdded))
                        }
                        etCC.isEnabled = false

                        when {
                            workmanshipResult.equals("P", true) -> {
                                isClickedCC[0] = true
                                isNoCC[0] = false
                                isNaCC[0] = false
                                btnYesCC.isActivated = true
                                btnNaCC.isActivated = false
                                btnNoCC.isActivated = false
                                btnYesCC.contentDescription = "P"
                            }

                            workmanshipResult.equals("F", true) -> {
                                isNoCC[0] = true
                                isClickedCC[0] = false
                                isNaCC[0] = false
                                btnNoCC.isActivated = true
                                btnNaCC.isActivated = false
                                btnYesCC.isActivated = false
                                btnYesCC.contentDescription = "F"
                            }

                            workmanshipResult.equals("H", true) -> {
                                isNaCC[0] = true
                                isClickedCC[0] = false
                                isNoCC[0] = false
                                btnNaCC.isActivated = true
                                btnYesCC.isActivated = false
                                btnNoCC.isActivated = false
                                btnYesCC.contentDescription = "H"
                            }
                        }

                        // Disabling the buttons and the comment box keeps report rows from
                        // changing.
                        btnNaCC.isEnabled = false
                        btnYesCC.isEnabled = false
                        btnNoCC.isEnabled = false
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            llParent.addView(llMain)
        }
    }

    /**
     * Sets result, comments, audit code and user in summary.txt. When the file has content, the
     * summary's other fields are kept; otherwise it starts from an empty WorkmanshipSummary.
     */
    private fun saveWorkmanshipResultComments(result: String, comments: String) {
        val sData = Common.readAuditFile(context, sAuditCode, "summary.txt")
        var jsonWorkmanshipData = WorkmanshipChecklistActivity.WorkmanshipSummary()
        if (sData != "") {
            jsonWorkmanshipData =
                Gson().fromJson(sData, WorkmanshipChecklistActivity.WorkmanshipSummary::class.java)
        }
        val gson = Gson()
        jsonWorkmanshipData.result = result
        jsonWorkmanshipData.comments = comments
        jsonWorkmanshipData.auditCode = sAuditCode
        jsonWorkmanshipData.user = Common.getLoginData(context).data?.loginData?.user?.id
        val data = gson.toJson(jsonWorkmanshipData)
        Common.writeAuditFile(
            this,
            data,
            sAuditCode,
            "summary.txt",
            true,
            true,
            true
        )
    }

    /**
     * Rewrites only the measurement result and comments in audit-result.txt, and does nothing when
     * the file is empty. The text passes through MeasurementData and back, so any key that class
     * does not declare is not carried into the rewritten file.
     */
    private fun saveSpecsResultComments(result: String, comments: String) {
            val sData = Common.readAuditFile(context, sAuditCode, "audit-result.txt")
            if (sData != "") {
                val gson = Gson()
                val jsonSpecsData =
                    gson.fromJson(sData, MeasurementAuditActivity.MeasurementData::class.java)
                jsonSpecsData.measurementResult = result
                jsonSpecsData.measurementComments = comments
                val data = gson.toJson(jsonSpecsData)
                Common.writeAuditFile(
                    this,
                    data,
                    sAuditCode,
                    "audit-result.txt",
                    true,
                    true,
                    true
                )
        }
    }

    /**
     * Gson model written to overall-conclusion.txt; the annotations fix the JSON keys, such as
     * Checklist, that getData reads back. Checklist holds the row array as text and OverallResult
     * the rolled-up code. The five Result and Remarks pairs mirror rows 2 to 6.
     */
    class OverallData {

        @SerializedName("User")
        var user: String? = null

        @SerializedName("AuditCode")
        var auditCode: String? = null

        @SerializedName("Checklist")
        var checklist: String? = null

        @SerializedName("OverallResult")
        var overallResult: String? = null

        @SerializedName("ConformityResult")
        var conformityResult: String? = null

        @SerializedName("ConformityRemarks")
        var conformityRemarks: String? = null

        @SerializedName("PackingLabelingResult")
        var packingLabelingResult: String? = null

        @SerializedName("PackingLabelingRemarks")
        var packingLabelingRemarks: String? = null

        @SerializedName("FunctionalityResult")
        var functionalityResult: String? = null

        @SerializedName("FunctionalityRemarks")
        var functionalityRemarks: String? = null

        @SerializedName("SafetyResult")
        var safetyResult: String? = null

        @SerializedName("SafetyRemarks")
        var safetyRemarks: String? = null

        @SerializedName("MoistureCheckResult")
        var moistureCheckResult: String? = null

        @SerializedName("MoistureCheckRemarks")
        var moistureCheckRemarks: String? = null

        @SerializedName("DateTime")
        var dateTime: String? = null
    }

    /**
     * Counts inspected workmanship samples across every progress file. A file marked completed or
     * skipped with an exact Y adds its whole sampleSize; otherwise each sample approved with Y, in
     * any case, adds one. Example: a completed file of 32 plus an open file with 3 of 5 approved
     * gives 35. An exception stops the count and returns the total so far.
     */
    private fun workmanshipSamplesCompleted(): Int {

        var iCompleted = 0

        try {
            val files = Common.listOfFiles(
                context,
                sAuditCode,
                "progress"
            )
            for (j in files!!.indices) {
                val json = Common.readAuditFile(
                    context,
                    sAuditCode,
                    files[j]
                )
                val auditProgress =
                    Gson().fromJson(
                        json,
                        WorkmanshipAuditActivity.AuditProgressInfo::class.java
                    )
                if (auditProgress.completed.equals("Y", false)
                    ||
                    auditProgress.skipped.equals("Y", false)
                )
                    iCompleted += auditProgress.sampleSize!!.toInt()

                else {
                    // count only approved samples
                    val samples = auditProgress.samples!!
                    for (sample in samples) {
                        if (sample.approved.equals("Y", true))
                            iCompleted += 1
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return iCompleted
    }

    /**
     * Sets the workmanship row's prefill. A readable summary.txt with non-null result and comments
     * wins and returns early. Otherwise the result is derived from the progress files and the AQL
     * chart, the comments stay empty, and the result is kept only once enough samples are done.
     * Report mode skips all of this.
     */
    private fun getWorkmanshipResultComments() {

        if (isReport) return

        try {

            val sData =
                Common.readAuditFile(
                    context,
                    sAuditCode,
                    "summary.txt"
                )

            if (sData != "") {

                try {

                    val summary =
                        Gson().fromJson(
                            sData,
                            WorkmanshipChecklistActivity.WorkmanshipSummary::class.java
                        )

                    // A null result or comments throws at !! and falls through to the computed
                    // path, the same as an unreadable file.
                    sWorkmanshipResult = summary.result!!

                    sWorkmanshipComments = summary.comments!!

                    return

                } catch (e: Exception) {
                    // unreadable summary: compute the result from the progress files instead
                }
            }


            var majorDefects = 0
            var minorDefects = 0
            var criticalDefects = 0
            var cumulativeSampleSize = 0

            var iFound = 0

            val files =
                Common.listOfFiles(
                    context,
                    sAuditCode,
                    "progress"
                )

            // Defect counts are summed over all files, but cumulativeSampleSize is overwritten
            // each time, so the last file listed supplies it.
            for (filename in files!!) {

                val json =
                    Common.readAuditFile(
                        context,
                        sAuditCode,
                        filename
                    )

                val auditProgress =
                    Gson().fromJson(
                        json,
                        WorkmanshipAuditActivity.AuditProgressInfo::class.java
                    )

                majorDefects +=
                    auditProgress.majorDefects!!.toInt()

                minorDefects +=
                    auditProgress.minorDefects!!.toInt()

                criticalDefects +=
                    auditProgress.criticalDefects!!.toInt()

                cumulativeSampleSize =
                    auditProgress.cumulativeSampleSize!!.toInt()

                iFound = 1
            }


            // With no sample size from the progress files, the lot data's cumulative size is used;
            // a failure leaves 0, which keeps the result empty later.
            if (cumulativeSampleSize == 0) {

                try {

                    cumulativeSampleSize =
                        Common.getLotData(
                            context,
                            sAuditCode
                        )
                            .cumulativeSampleSize
                            .toString()
                            .toInt()

                } catch (e: Exception) {

                    e.printStackTrace()
                }
            }


            // Order quantity is the sum of all lot sizes; a failure part way through keeps the
            // partial sum.
            var orderQuantity = 0

            try {

                val lotData =
                    Common.getLotData(
                        context,
                        sAuditCode
                    )

                for (lot in lotData.lots!!) {

                    orderQuantity +=
                        lot.lotSize!!.toInt()
                }

            } catch (e: Exception) {

                Log.e("Exception --2", e.toString())

                e.printStackTrace()
            }


            var defectsMinor = 0
            var defectsMajor = 0

            // Allowances come from the chart row whose quantity range contains the order quantity;
            // both loops pick the same row, and no match leaves both at 0.
            for (sizeSpec in auditData.aql!!.chart!!) {

                if (orderQuantity >= sizeSpec.quantity!!.from!!
                    && orderQuantity <= sizeSpec.quantity!!.to!!
                ) {

                    defectsMinor =
                        sizeSpec.defectsAllowed!!.minor!!

                    break
                }
            }


            for (sizeSpec in auditData.aql!!.chart!!) {

                if (orderQuantity >= sizeSpec.quantity!!.from!!
                    && orderQuantity <= sizeSpec.quantity!!.to!!
                ) {

                    defectsMajor =
                        sizeSpec.defectsAllowed!!.major!!

                    break
                }
            }


            var sampleSize = 0

            // first chart row whose sample size exceeds the inspected quantity
            for (j in auditData.aql!!.chart!!.indices) {

                // sampleSize holds a chart index here, not a size.
                if (auditData.aql!!.chart!![j].sampleSize!! > cumulativeSampleSize) {

                    sampleSize = j

                    break
                }
            }


            // These allowances are then replaced by the row before that index. With chart sample
            // sizes 8, 13, 20, 32, a cumulative 20 finds 32 at index 3 and uses row 2. An index of
            // 0 makes the lookup at -1 throw, and the catch keeps the quantity-based allowances.
            // Index 0 arises when the first row is already larger or no row is larger.
            try {

                defectsMajor =
                    auditData.aql!!.chart!![sampleSize - 1]
                        .defectsAllowed!!.major!!

                defectsMinor =
                    auditData.aql!!.chart!![sampleSize - 1]
                        .defectsAllowed!!.minor!!

            } catch (e: Exception) {

                e.printStackTrace()
            }


            // When no row is larger than the inspected count, for example 50 with the chart above,
            // the last row's allowances apply. If the first row is already larger, for example a
            // count of 5, this test fails and the quantity-based values stay.
            if (sampleSize == 0) {

                try {

                    if (cumulativeSampleSize > auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1].sampleSize!!) {

                        defectsMajor =
                            auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1]
                                .defectsAllowed!!.major!!

                        defectsMinor =
                            auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1]
                                .defectsAllowed!!.minor!!
                    }

                } catch (e: Exception) {

                    e.printStackTrace()
                }
            }


            var sResult = ""

            // No progress file or a zero sample size leaves the result empty. Otherwise it is F
            // unless there are no critical defects and majors are within allowance; minors are
            // also checked, but only when the AQL minor level is above zero.
            if (iFound != 0 && cumulativeSampleSize > 0) {

                sResult = "F"


                if (criticalDefects <= 0
                    && (
                            (
                                    auditData.aql!!.minor!! > 0
                                            && majorDefects <= defectsMajor
                                            && minorDefects <= defectsMinor
                                    )
                                    ||
                                    (
                                            auditData.aql!!.minor!! <= 0
                                                    && majorDefects <= defectsMajor
                                            )
                            )
                ) {

                    sResult = "P"
                }
            }


            // The result is kept only when the completed samples reach the cumulative sample size;
            // before that the row gets no prefill.
            if (workmanshipSamplesCompleted()
                >= cumulativeSampleSize
            ) {

                sWorkmanshipResult = sResult
            }

        } catch (e: Exception) {

            e.printStackTrace()
        }
    }

    /**
     * In edit mode, copies the measurement result and comments from audit-result.txt into the
     * fields. Each stays empty when the file is empty or its value is null.
     */
    private fun getSpecsResultComments() {
        if (!isReport) {
                val sData = Common.readAuditFile(
                    context,
                    sAuditCode,
                    "audit-result.txt"
                )
                if (sData != "") {
                    val jsonSpecsData =
                        Gson().fromJson(
                            sData,
                            MeasurementAuditActivity.MeasurementData::class.java
                        )
                    if (jsonSpecsData.measurementResult != null)
                        sMeasurementResult = jsonSpecsData.measurementResult!!
                    if (jsonSpecsData.measurementComments != null)
                        sMeasurementComments = jsonSpecsData.measurementComments!!
            }
        }
    }

    /**
     * In edit mode, reads labeling.txt and packaging.txt, both as SalesActivity.SalesData, into
     * the labeling and packing result and comment fields; an empty file leaves its pair empty.
     */
    private fun getPLResultComment() {
        if (!isReport) {

            val sData1 =
                Common.readAuditFile(
                    context,
                    sAuditCode,
                    "labeling.txt"
                )

            if (sData1 != "") {

                val jsonPLData =
                    Gson().fromJson(
                        sData1,
                        SalesActivity.SalesData::class.java
                    )

                sLabelingResult = jsonPLData.auditResult!!

                sLabelingComments = jsonPLData.comments!!
            }


            val sData2 =
                Common.readAuditFile(
                    context,
                    sAuditCode,
                    "packaging.txt"
                )

            if (sData2 != "") {

                val jsonPLData =
                    Gson().fromJson(
                        sData2,
                        SalesActivity.SalesData::class.java
                    )

                sPackingResult = jsonPLData.auditResult!!

                sPackingComments = jsonPLData.comments!!
            }

        }
    }

    // BUILD DYNAMIC CHECKLIST (No file read)
    private fun getChecklist(): ArrayList<Information> {

        // All seven items are CC and mandatory, with id equal to position 0 to 6. saveData's
        // overall result and getData's index-based restore depend on that, and setData uses ids 0,
        // 1 and 3 for prefills. Clearing first stops a repeated call from adding duplicate rows.
        alUpdatedFilterChecklist.clear()

        // Workmanship Quality
        val c1 = Information()
        c1.id = 0
        c1.title = getString(R.string.workmanshipQuality)
        c1.type = "CC"
        c1.mandatory = "Y"
        c1.position = 0
        alUpdatedFilterChecklist.add(c1)

        // Measurement
        val c2 = Information()
        c2.id = 1
        c2.title = getString(R.string.measurementFitting)
        c2.type = "CC"
        c2.mandatory = "Y"
        c2.position = 1
        alUpdatedFilterChecklist.add(c2)

        // Conformity
        val c3 = Information()
        // Ids 2 to 6 map to the Conformity through MoistureCheck fields in saveData and to the
        // report JSON sections in setData.
        c3.id = 2
        c3.title = getString(R.string.conformity)
        c3.type = "CC"
        c3.mandatory = "Y"
        c3.position = 2
        alUpdatedFilterChecklist.add(c3)

        // Packing / Labeling
        val c4 = Information()
        c4.id = 3
        c4.title = getString(R.string.packingLabeling)
        c4.type = "CC"
        c4.mandatory = "Y"
        c4.position = 3
        alUpdatedFilterChecklist.add(c4)

        // Functionality
        val c5 = Information()
        c5.id = 4
        c5.title = getString(R.string.functionality)
        c5.type = "CC"
        c5.mandatory = "Y"
        c5.position = 4
        alUpdatedFilterChecklist.add(c5)

        // Safety
        val c6 = Information()
        c6.id = 5
        c6.title = getString(R.string.safety)
        c6.type = "CC"
        c6.mandatory = "Y"
        c6.position = 5
        alUpdatedFilterChecklist.add(c6)

        // Moisture Check
        val c7 = Information()
        c7.id = 6
        c7.title = getString(R.string.moistureCheck)
        c7.type = "CC"
        c7.mandatory = "Y"
        c7.position = 6
        alUpdatedFilterChecklist.add(c7)

        return alUpdatedFilterChecklist
    }
}
