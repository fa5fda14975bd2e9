/*
 * Runs a product safety and garment checklist for one audit. It loads earlier answers from the
 * audit's product-safety.txt file, and in report mode it shows read-only values taken from the
 * report audit data. onCreate reads the audit code, init wires the fixed views, and getData loads
 * the saved JSON before eventCall builds one inflated row per ProductSafetyM. The buttons, text
 * watchers and the RVRadioButton adapter write each row's answer back into its model. saveAction
 * checks that every answer is filled, then saveData copies both lists by position into a
 * ProductSafety and writes it as JSON. The six lastSelected fields are state shared between
 * eventCall and the adapter.
 */
package com.melnetro.qbeta.ppm

import android.content.Context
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
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.BasicModel

class ProductSafetyActivity : BaseActivity() {

    var tvAuditCode: TextView? = null
    /**
     * True when the screen only shows an earlier report. onCreate sets it from the boolean
     * "Report" extra, and init forces it to true whenever that extra exists at all. It is read
     * when the row models are built, so it must be final before getData runs eventCall. It turns
     * every input off and hides Save.
     */
    var isReport = false
    var auditData = Audits()
    /**
     * Stays an empty string when the "AuditCode" extra is missing, because the !! throw in
     * onCreate is caught. It is the key passed to every audit file read and write and to each row
     * model's auditCode.
     */
    var sAuditCode = ""
    var btnSave: Button? = null
    /**
     * Stays null until getData parses a non-empty file. The list builders read it with ?., so when
     * nothing was saved every row starts with a null answer and null comments.
     */
    var productSafety: ProductSafety? = null
    /**
     * Report-side data. It is only replaced when the "Report" extra is present, and its
     * productSafety and garments parts supply the read-only values shown in eventCall.
     */
    var auditDataReport: AuditData = AuditData()
    /**
     * Eight product safety rows in the fixed order built by getCheckList. saveData reads them by
     * index 0 to 7, so the order of that list is part of the saved file's mapping.
     */
    var alUpdatedFilterChecklist: ArrayList<ProductSafetyM> = ArrayList()
    /**
     * Nine garment rows in the fixed order built by getOtherGarmentsList. saveData reads them by
     * index 0 to 8, so inserting or reordering rows shifts which JSON field each answer lands in.
     */
    var alGarmentCheckList: ArrayList<ProductSafetyM> = ArrayList()
    val alStatus: ArrayList<KeyValue> = ArrayList()

    /**
     * Each lastSelected field holds the checked option's position in one dropdown's option list,
     * and -1 means nothing is checked. Because no adapter position equals -1, no radio button is
     * checked at the start. Flam, Sharp, Small and Torque index the Pass/Fail/Pending/N/A list (0
     * to 3). Neck and Draw index the Approved/Not Approved/N/A list (0 to 2).
     */
    private var lastSelectedFlam = -1
    private var lastSelectedSharp = -1
    private var lastSelectedSmall = -1
    private var lastSelectedTorque = -1
    private var lastSelectedNeck = -1
    private var lastSelectedDraw = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_product_safety)
        try {
            // The !! throws when the extra is absent, and the catch swallows it. sAuditCode then
            // stays empty and auditData keeps its default.
            sAuditCode = intent.getStringExtra("AuditCode")!!
            auditData = Common.getAuditData(context, sAuditCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This only needs the extra to exist. isReport takes the extra's boolean here, but init
        // later sets it to true for any value.
        if (intent.hasExtra("Report")) {
            auditDataReport = Common.getReportAuditData(context, sAuditCode)
            isReport = intent.getBooleanExtra("Report", false)
        }

        // init must run first. It sets isReport and the Save button, and both are read when
        // getData's result step calls eventCall to build the rows.
        init()
        getData()
    }

    /**
     * Builds both checklist sections by inflating one checklist_model row per model. Only the part
     * matching the model's cellType is shown: DD is a dropdown, CB a two-button choice, TF a text
     * field and CC two buttons plus a comment field. It seeds each control from the model's answer
     * and, in report mode, from auditDataReport, then disables it. Listeners write user input back
     * into the same model objects that saveAction and saveData later read.
     */
    fun eventCall() {
        try {
            // The list is rebuilt from productSafety here, so getData must have parsed the file
            // before this runs.
            alUpdatedFilterChecklist = getCheckList()
            Log.e("exception", "${alUpdatedFilterChecklist.size} :")
            for (m in alUpdatedFilterChecklist) {
                val llParent = findViewById<LinearLayout>(R.id.llParent1)
                val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated without a parent, so the root's layout attributes are not applied.
                // addView at the end of the loop attaches the row to llParent1 with default
                // parameters.
                val childLayout = inflater.inflate(R.layout.checklist_model, null) as LinearLayout

                val rlCB: RelativeLayout = childLayout.findViewById(R.id.rlCB)
                val tvDDTitle: TextView = childLayout.findViewById(R.id.tvTitleI)
                val llDropdown: LinearLayout = childLayout.findViewById(R.id.llDropdownI)
                val tvDropdown: TextView = childLayout.findViewById(R.id.tvDropdownI)
                val ivDropdown: ImageView = childLayout.findViewById(R.id.ivDropdownI)
                val elDropdown: ExpandableLayout = childLayout.findViewById(R.id.elDropdownI)
                val rvDropdown: RecyclerView = childLayout.findViewById(R.id.rvDropdownI)
                val cvDropdown: CardView = childLayout.findViewById(R.id.cvDropdownI)
                val ivDD: ImageView = childLayout.findViewById(R.id.ivDD)
                val tvCB: TextView = childLayout.findViewById(R.id.tvCB)
                val ivCB: ImageView = childLayout.findViewById(R.id.ivCB)
                val btnYesCB: Button = childLayout.findViewById(R.id.btnYesCB)
                val btnNoCB: Button = childLayout.findViewById(R.id.btnNoCB)
                val vCB: View = childLayout.findViewById(R.id.vCB)
                val cellType = m.cellType
                val mandetroy = m.isMandetroy
                val question = m.question
                val param = m.param
                // The case-insensitive match means "dd" also counts. A cellType matching no branch
                // leaves every part hidden, but the empty row is still added.
                if (cellType.equals("DD", true)) {
                    // A one-element array, so the card's click listener and the adapter's onClick
                    // can share and flip the same expanded flag. The adapter sets it back to false
                    // after a pick so the next card tap expands again.
                    val checkMain = booleanArrayOf(false)
                    llDropdown.visibility = View.VISIBLE
                    if (mandetroy) {
                        ivDD.visibility = View.VISIBLE
                    }
                    ivDD.contentDescription = mandetroy.toString()
                    tvDropdown.text = "Select $question"
                    tvDDTitle.text = question
                    tvDDTitle.contentDescription = param
                    // Each tap toggles the expanded state, rotating the arrow to 180 and
                    // expanding, or back to 0 and collapsing. It also attaches a fresh adapter,
                    // which rebinds the rows from the current lastSelected value.
                    cvDropdown.setOnClickListener {
                        if (!checkMain[0]) {
                            ivDropdown.animate()
                                .rotation(180f)
                                .start()
                            elDropdown.expand(true)
                            checkMain[0] = true
                        } else {
                            ivDropdown.animate()
                                .rotation(0f)
                                .start()
                            elDropdown.collapse(true)
                            checkMain[0] = false
                        }

                        rvDropdown.layoutManager = LinearLayoutManager(this)
                        val rvRadioButton = RVRadioButton(
                            this,
                            m.optionList,
                            m.id,
                            checkMain,
                            tvDropdown,
                            ivDropdown,
                            elDropdown,
                            m
                        )
                        rvDropdown.adapter = rvRadioButton
                        rvDropdown.isNestedScrollingEnabled = false
                    }
                    try {
                        val result = m.answer
                        // Report view turns off the card, so the dropdown can't be opened and the
                        // answer can't change.
                        cvDropdown.isEnabled = !m.isReportView
                        if (result.equals("Pass", true)) {
                            // Maps the stored answer text to its option position for the ids that
                            // index the four-option list. For example, id 1 with answer "Fail"
                            // sets lastSelectedSharp to 1, so the second row is bound as checked.
                            // Ids 3 and 7 are CB rows and never reach this branch.
                            when (m.id) {
                                0 -> lastSelectedFlam = 0
                                1 -> lastSelectedSharp = 0
                                2 -> lastSelectedSmall = 0
                                4 -> lastSelectedTorque = 0
                            }
                        } else if (result.equals("Fail", true)) {
                            when (m.id) {
                                0 -> lastSelectedFlam = 1
                                1 -> lastSelectedSharp = 1
                                2 -> lastSelectedSmall = 1
                                4 -> lastSelectedTorque = 1
                            }
                        } else if (result.equals("Pending", true)) {
                            when (m.id) {
                                0 -> lastSelectedFlam = 2
                                1 -> lastSelectedSharp = 2
                                2 -> lastSelectedSmall = 2
                                4 -> lastSelectedTorque = 2
                            }
                        } else if (result.equals("N/A", true)) {
                            when (m.id) {
                                0 -> lastSelectedFlam = 3
                                1 -> lastSelectedSharp = 3
                                2 -> lastSelectedSmall = 3
                                4 -> lastSelectedTorque = 3
                                // Ids 5 and 6 use the three-option list, where N/A sits at
                                // position 2 rather than 3.
                                5 -> lastSelectedNeck = 2
                                6 -> lastSelectedDraw = 2
                            }
                        } else if (result.equals("Approved", true)) {
                            when (m.id) {
                                5 -> lastSelectedNeck = 0
                                6 -> lastSelectedDraw = 0
                            }
                        } else if (result.equals("Not Approved", true)) {
                            when (m.id) {
                                5 -> lastSelectedNeck = 1
                                6 -> lastSelectedDraw = 1
                            }
                        }
                        // Keeps the "Select …" prompt when there is no saved answer, and otherwise
                        // shows the saved text.
                        if (result != null && result.isNotEmpty()) {
                            tvDropdown.text = result
                        }
                        // Attaching an adapter here means the rows are bound from the seeded
                        // lastSelected values without a tap. Binding reads the fields when rows
                        // are laid out, so later changes in the report block below still show.
                        rvDropdown.layoutManager = LinearLayoutManager(this)
                        rvDropdown.adapter = RVRadioButton(
                            this,
                            m.optionList,
                            m.id,
                            checkMain,
                            tvDropdown,
                            ivDropdown,
                            elDropdown,
                            m
                        )
                        rvDropdown.isNestedScrollingEnabled = false
                    } catch (e: Exception) {
                        Log.e("exception", e.toString())
                        e.printStackTrace()
                    }
                    // In report mode the dropdown value comes from auditDataReport.productSafety,
                    // picked by the row's param. The match ignores case, so "Flammability" selects
                    // the flammability field.
                    if (isReport) {
                        try {
                            cvDropdown.isEnabled = false
                            var result = ""
                            if (param.equals("flammability", true)) {
                                // If the report part or the field is null, the !! throws. The
                                // catch skips the rest of this block, leaving the text and
                                // selection from the saved answer.
                                result = auditDataReport.productSafety!!.flammability!!
                                if (result.equals("Pass", true)) {
                                    lastSelectedFlam = 0
                                } else if (result.equals("Fail", true)) {
                                    lastSelectedFlam = 1
                                } else if (result.equals("Pending", true)) {
                                    lastSelectedFlam = 2
                                } else if (result.equals("N/A", true)) {
                                    lastSelectedFlam = 3
                                }
                            }

                            if (param.equals("sharpPoints", true)) {
                                result = auditDataReport.productSafety!!.sharpPoints!!
                                if (result.equals("Pass", true)) {
                                    lastSelectedSharp = 0
                                } else if (result.equals("Fail", true)) {
                                    lastSelectedSharp = 1
                                } else if (result.equals("Pending", true)) {
                                    lastSelectedSharp = 2
                                } else if (result.equals("N/A", true)) {
                                    lastSelectedSharp = 3
                                }
                            }

                            if (param.equals("smallParts", true)) {
                                result = auditDataReport.productSafety!!.smallParts!!
                                if (result.equals("Pass", true)) {
                                    lastSelectedSmall = 0
                                } else if (result.equals("Fail", true)) {
                                    lastSelectedSmall = 1
                                } else if (result.equals("Pending", true)) {
                                    lastSelectedSmall = 2
                                } else if (result.equals("N/A", true)) {
                                    lastSelectedSmall = 3
                                }
                            }

                            if (param.equals("torqueTension", true)) {
                                result = auditDataReport.productSafety!!.torqueTension!!
                                if (result.equals("Pass", true)) {
                                    lastSelectedTorque = 0
                                } else if (result.equals("Fail", true)) {
                                    lastSelectedTorque = 1
                                } else if (result.equals("Pending", true)) {
                                    lastSelectedTorque = 2
                                } else if (result.equals("N/A", true)) {
                                    lastSelectedTorque = 3
                                }
                            }

                            if (param.equals("neckStretch", true)) {
                                result = auditDataReport.productSafety!!.neckStretch!!
                                if (result.equals("Approved", true)) {
                                    lastSelectedNeck = 0
                                } else if (result.equals("Not Approved", true)) {
                                    lastSelectedNeck = 1
                                } else if (result.equals("N/A", true)) {
                                    lastSelectedNeck = 2
                                }
                            }

                            if (param.equals("drawCords", true)) {
                                result = auditDataReport.productSafety!!.drawCords!!
                                if (result.equals("Approved", true)) {
                                    lastSelectedDraw = 0
                                } else if (result.equals("Not Approved", true)) {
                                    lastSelectedDraw = 1
                                } else if (result.equals("N/A", true)) {
                                    lastSelectedDraw = 2
                                }
                            }
                            // Shows whichever report value the param matched. All six DD params
                            // have a branch, so this is the looked-up value.
                            tvDropdown.text = result
                            Log.e("result1", "$result : $param")
                            rvDropdown.layoutManager = LinearLayoutManager(this)
                            val rvRadioButton = RVRadioButton(
                                this,
                                m.optionList,
                                m.id,
                                checkMain,
                                tvDropdown,
                                ivDropdown,
                                elDropdown,
                                m
                            )
                            rvDropdown.isNestedScrollingEnabled = false
                        } catch (e: Exception) {
                            Log.e("exception", e.toString())
                            e.printStackTrace()
                        }
                    }
                } else if (cellType.equals("CB", true)) {
                    rlCB.visibility = View.VISIBLE
                    vCB.visibility = View.VISIBLE
                    if (mandetroy) {
                        ivCB.visibility = View.VISIBLE
                    }
                    tvCB.text = question
                    tvCB.contentDescription = param
                    ivCB.contentDescription = mandetroy.toString()
                    val checkA = booleanArrayOf(false)
                    val checkB = booleanArrayOf(false)

                    // Button labels come from the row's own options, for example "Required"/"Not
                    // Required" for MD and "Compliant"/"Not Compliant" for MCP.
                    btnYesCB.text = m.optionList[0].value
                    btnNoCB.text = m.optionList[1].value
                    // The checkA guard makes a second tap on the already active button do nothing.
                    // Each tap activates one button, deactivates the other and stores that
                    // option's value as the answer.
                    btnYesCB.setOnClickListener {
                        if (!checkA[0]) {
                            checkA[0] = true
                            checkB[0] = false

                            btnYesCB.isActivated = true
                            btnNoCB.isActivated = false

                            m.answer = m.optionList[0].value
                            btnYesCB.contentDescription = btnYesCB.text.toString()
                        }
                    }

                    btnNoCB.setOnClickListener {
                        if (!checkB[0]) {
                            checkB[0] = true
                            checkA[0] = false

                            btnNoCB.isActivated = true
                            btnYesCB.isActivated = false

                            m.answer = m.optionList[1].value
                            // The yes button's description carries the selected answer
                            btnYesCB.contentDescription = btnNoCB.text.toString()
                        }
                    }

                    // Restores the saved choice by its wording. Any negative form activates the
                    // second button and any positive form activates the first. A null or unknown
                    // answer leaves both off, so saveAction still treats the row as unanswered.
                    val result = m.answer
                    if (result.equals("Not Approved", true) ||
                        result.equals("Not Required", true) ||
                        result.equals("Not Compliant", true) ||
                        result.equals("No", true)
                    ) {
                        checkB[0] = true
                        checkA[0] = false

                        btnNoCB.isActivated = true
                        btnYesCB.isActivated = false

                        btnYesCB.contentDescription = result
                    } else if (result.equals("Approved", true) ||
                        result.equals("Required", true) ||
                        result.equals("Compliant", true) ||
                        result.equals("Yes", true)
                    ) {
                        checkA[0] = true
                        checkB[0] = false

                        btnYesCB.isActivated = true
                        btnNoCB.isActivated = false

                        btnYesCB.contentDescription = result
                    }
                    // Disabling both buttons in report view blocks the click listeners, so the
                    // model's answer is never changed.
                    btnYesCB.isEnabled = !m.isReportView
                    btnNoCB.isEnabled = !m.isReportView
                    // Report values for the two CB rows come from md or mcp, selected by param
                    // ignoring case. A param matching neither leaves result empty, so neither
                    // button is activated.
                    if (isReport) {
                        try {
                            var result = ""
                            if (param.equals("md", true)) {
                                result = auditDataReport.productSafety!!.md!!
                            }
                            if (param.equals("mcp", true)) {
                                result = auditDataReport.productSafety!!.mcp!!
                            }

                            if (result.equals("Not Approved", true) ||
                                result.equals("Not Required", true) ||
                                result.equals("Not Compliant", true) ||
                                result.equals("No", true)
                            ) {
                                checkB[0] = true
                                checkA[0] = false

                                btnNoCB.isActivated = true
                                btnYesCB.isActivated = false

                                btnYesCB.contentDescription = result
                            } else if (result.equals("Approved", true) ||
                                result.equals("Required", true) ||
                                result.equals("Compliant", true) ||
                                result.equals("Yes", true)
                            ) {
                                checkA[0] = true
                                checkB[0] = false

                                btnYesCB.isActivated = true
                                btnNoCB.isActivated = false

                                btnYesCB.contentDescription = result
                            }
                            btnYesCB.isEnabled = false
                            btnNoCB.isEnabled = false
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                }
                // The row is added only after all of its setup, so a throw outside the inner
                // catches loses this row and every later row in the section.
                llParent.addView(childLayout)
            }
        } catch (e: Exception) {
            Log.e("exception1", e.toString())

            e.printStackTrace()
        }

        // The garment section goes into llParent2. Its rows are labelled by the numeric id instead
        // of the param, and that id string picks the report field.
        try {
            alGarmentCheckList = getOtherGarmentsList()
            Log.e("exception", "${alGarmentCheckList.size} :")
            for (m in alGarmentCheckList) {
                val llParent = findViewById<LinearLayout>(R.id.llParent2)
                val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val childLayout = inflater.inflate(R.layout.checklist_model, null) as LinearLayout
                val rlCB: RelativeLayout = childLayout.findViewById(R.id.rlCB)
                val tvCB: TextView = childLayout.findViewById(R.id.tvCB)
                val tvTF: TextView = childLayout.findViewById(R.id.tvTF)
                val tvCC: TextView = childLayout.findViewById(R.id.tvCC)
                val ivCB: ImageView = childLayout.findViewById(R.id.ivCB)
                val ivTF: ImageView = childLayout.findViewById(R.id.ivTF)
                val ivCC: ImageView = childLayout.findViewById(R.id.ivCC)
                val llTF: LinearLayout = childLayout.findViewById(R.id.llTF)
                val llCC: LinearLayout = childLayout.findViewById(R.id.llCC)
                val btnYesCB: Button = childLayout.findViewById(R.id.btnYesCB)
                val btnNoCB: Button = childLayout.findViewById(R.id.btnNoCB)
                val btnYesCC: Button = childLayout.findViewById(R.id.btnYesCC)
                val btnNoCC: Button = childLayout.findViewById(R.id.btnNoCC)
                val btnNaCC: Button = childLayout.findViewById(R.id.btnNaCC)
                val etTF: EditText = childLayout.findViewById(R.id.etTF)
                val etCC: EditText = childLayout.findViewById(R.id.etCC)
                val vCB: View = childLayout.findViewById(R.id.vCB)
                val vTF: View = childLayout.findViewById(R.id.vTF)
                val vCC: View = childLayout.findViewById(R.id.vCC)
                val cellType = m.cellType
                val mandetroy = m.isMandetroy
                val question = m.question
                // The id is turned into a string, for example 3 becomes "3", which the report
                // branches compare against.
                val id = m.id.toString()

                if (cellType.equals("CB", true)) {
                    rlCB.visibility = View.VISIBLE
                    vCB.visibility = View.VISIBLE
                    if (mandetroy) {
                        ivCB.visibility = View.VISIBLE
                    }
                    tvCB.text = question
                    // Unlike the first section, the content description holds the numeric id, not
                    // the param.
                    tvCB.contentDescription = id
                    ivCB.contentDescription = mandetroy.toString()
                    val checkA = booleanArrayOf(false)
                    val checkB = booleanArrayOf(false)

                    btnYesCB.setOnClickListener {
                        if (!checkA[0]) {
                            checkA[0] = true
                            checkB[0] = false

                            btnYesCB.isActivated = true
                            btnNoCB.isActivated = false

                            m.answer = m.optionList[0].value
                            btnYesCB.contentDescription = btnYesCB.text.toString()
                        }
                    }

                    btnNoCB.setOnClickListener {
                        if (!checkB[0]) {
                            checkB[0] = true
                            checkA[0] = false

                            btnNoCB.isActivated = true
                            btnYesCB.isActivated = false

                            m.answer = m.optionList[1].value
                            btnYesCB.contentDescription = btnNoCB.text.toString()
                        }
                    }
                    // The labels are set after the listeners, but both are in place before the
                    // user can tap. The listeners store optionList values, so the stored answer
                    // matches the label.
                    btnYesCB.text = m.optionList[0].value
                    btnNoCB.text = m.optionList[1].value
                    // Only "Approved"/"No" and "Approved"/"Yes" forms are checked here, which
                    // covers this section's "Approved"/"Not Approved" options.
                    val result = m.answer
                    if (result.equals("Not Approved", true) ||
                        result.equals("No", true)
                    ) {
                        checkB[0] = true
                        checkA[0] = false

                        btnNoCB.isActivated = true
                        btnYesCB.isActivated = false

                        btnYesCB.contentDescription = result
                    } else if (result.equals("Approved", true) ||
                        result.equals("Yes", true)
                    ) {
                        checkA[0] = true
                        checkB[0] = false

                        btnYesCB.isActivated = true
                        btnNoCB.isActivated = false

                        btnYesCB.contentDescription = result
                    }
                    btnYesCB.isEnabled = !m.isReportView
                    btnNoCB.isEnabled = !m.isReportView

                    // Ids "0", "1" and "2" select spec accuracy before wash, after wash and shade
                    // band approval from the report garments. If garments is null, ?. yields null
                    // and !! throws into the catch.
                    if (isReport) {
                        try {
                            Log.e("result111", id)
                            var result = ""
                            if (id.equals("0", true)) {
                                result = auditDataReport.garments?.specAccuracyBeforeWash!!
                            }

                            if (id.equals("1", true)) {
                                result = auditDataReport.garments?.specAccuracyAfterWash!!
                            }

                            if (id.equals("2", true)) {
                                result = auditDataReport.garments?.shadeBandApproval!!
                            }

                            if (result.equals("Not Approved", true) ||
                                result.equals("Not Required", true) ||
                                result.equals("Not Compliant", true) ||
                                result.equals("No", true)
                            ) {
                                checkB[0] = true
                                checkA[0] = false

                                btnNoCB.isActivated = true
                                btnYesCB.isActivated = false

                                btnYesCB.contentDescription = result
                            } else if (result.equals("Approved", true) ||
                                result.equals("Required", true) ||
                                result.equals("Compliant", true) ||
                                result.equals("Yes", true)
                            ) {
                                checkA[0] = true
                                checkB[0] = false

                                btnYesCB.isActivated = true
                                btnNoCB.isActivated = false

                                btnYesCB.contentDescription = result
                            }
                            if (id.equals("specVerifier", true)) {
                                btnYesCB.text = "QAM"
                                btnNoCB.text = "QC Supervisor"
                                if (result.equals("QAS", true)) {
                                    checkB[0] = true
                                    checkA[0] = false
                                    btnNoCB.isActivated = true
                                    btnYesCB.isActivated = false
                                    btnYesCB.contentDescription = "N"
                                } else if (result.equals("QAM", true)) {
                                    checkA[0] = true
                                    checkB[0] = false
                                    btnYesCB.isActivated = true
                                    btnNoCB.isActivated = false
                                    btnYesCB.contentDescription = "Y"
                                }
                            }
                            // Both buttons are disabled only when the lookup above did not throw.
                            // After a throw, they keep the enabled state from isReportView, which
                            // is also off in report mode.
                            btnYesCB.isEnabled = false
                            btnNoCB.isEnabled = false
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else if (cellType.equals("TF", true)) {
                    llTF.visibility = View.VISIBLE
                    vTF.visibility = View.VISIBLE
                    if (mandetroy) {
                        ivTF.visibility = View.VISIBLE
                    }
                    tvTF.text = question
                    tvTF.contentDescription = id
                    ivTF.contentDescription = mandetroy.toString()
                    if (m.isReportView) {
                        // TYPE_NULL stops the soft keyboard from opening, so the field can't be
                        // typed into in report view.
                        etTF.inputType = InputType.TYPE_NULL
                    }

                    // The saved text is set before the watcher is added, so this initial fill does
                    // not go through onTextChanged.
                    etTF.setText(m.answer)

                    etTF.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // Every keystroke overwrites the answer with the whole current text.
                            // Clearing the field leaves an empty answer, which saveAction rejects.
                            m.answer = s.toString()
                        }

                        override fun afterTextChanged(s: Editable?) {

                        }
                    })
                    // This setText runs after the watcher is registered, so the report's
                    // specVerifier value is also copied into m.answer.
                    if (isReport) {
                        etTF.inputType = InputType.TYPE_NULL
                        try {
                            etTF.setText(auditDataReport.garments?.specVerifier!!)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else if (cellType.equals("CC", true)) {
                    llCC.visibility = View.VISIBLE
                    vCC.visibility = View.VISIBLE
                    if (mandetroy) {
                        ivCC.visibility = View.VISIBLE
                    }
                    tvCC.text = question
                    tvCC.contentDescription = id
                    ivCC.contentDescription = mandetroy.toString()

                    val checkA = booleanArrayOf(false)
                    val checkB = booleanArrayOf(false)
                    val checkC = booleanArrayOf(false)

                    btnYesCC.setOnClickListener {
                        if (!checkA[0]) {
                            checkA[0] = true
                            checkB[0] = false
                            checkC[0] = false

                            btnYesCC.isActivated = true
                            btnNaCC.isActivated = false
                            btnNoCC.isActivated = false

                            m.answer = m.optionList[0].value
                            btnYesCC.contentDescription = btnYesCC.text.toString()
                        }
                    }

                    btnNoCC.setOnClickListener {
                        if (!checkB[0]) {
                            checkB[0] = true
                            checkA[0] = false
                            checkC[0] = false

                            btnNoCC.isActivated = true
                            btnNaCC.isActivated = false
                            btnYesCC.isActivated = false

                            m.answer = m.optionList[1].value
                            btnYesCC.contentDescription = btnNoCC.text.toString()
                        }
                    }
                    // The third button is hidden, and the two remaining buttons get equal weights
                    // so they share the row's width.
                    btnNaCC.visibility = View.GONE
                    btnYesCC.layoutParams =
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1.53f
                        )
                    btnNoCC.layoutParams =
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1.53f
                        )
                    // The No button is now the last visible button, so it takes the right-edge
                    // background.
                    btnNoCC.background = getDrawable(R.drawable.btn_state_right_no)
                    val result = m.answer
                    val comments = m.comments

                    // The comments are filled before the watcher exists, so this does not rewrite
                    // m.comments. Report view then disables every kind of interaction with the
                    // box.
                    etCC.setText(comments)
                    etCC.isClickable = !m.isReportView
                    etCC.isCursorVisible = !m.isReportView
                    etCC.isLongClickable = !m.isReportView
                    etCC.isEnabled = !m.isReportView

                    // This section's options are "Yes"/"No", so only those two words are matched
                    // when restoring the saved choice.
                    if (result.equals("No", true)) {
                        checkB[0] = true
                        checkA[0] = false

                        btnNoCC.isActivated = true
                        btnYesCC.isActivated = false

                        btnYesCC.contentDescription = result
                    } else if (result.equals("Yes", true)) {
                        checkA[0] = true
                        checkB[0] = false

                        btnYesCC.isActivated = true
                        btnNoCC.isActivated = false

                        btnYesCC.contentDescription = result
                    }
                    btnYesCC.isEnabled = !m.isReportView
                    btnNoCC.isEnabled = !m.isReportView

                    etCC.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // The comment text is stored on every change. saveAction does not
                            // check comments, so empty comments are saved as they are.
                            m.comments = s.toString()
                        }

                        override fun afterTextChanged(s: Editable?) {

                        }
                    })

                    // Ids "4" to "8" select the report answer and comments fields in the same
                    // order as the garment list.
                    if (isReport) {
                        try {
                            Log.e("result11", id)
                            var result: String? = ""
                            var comments: String? = ""
                            if (id.equals("4", true)) {
                                result = auditDataReport.garments?.adjustThePaperPattern!!
                                comments = auditDataReport.garments?.adjustThePaperPatternComments!!
                            }

                            if (id.equals("5", true)) {
                                result = auditDataReport.garments?.patternCheckAgainstSpecs!!
                                comments = auditDataReport.garments?.patternCheckAgainstSpecsComments!!
                            }

                            if (id.equals("6", true)) {
                                result = auditDataReport.garments?.machinesNeedsAdjustment!!
                                comments = auditDataReport.garments?.machinesNeedsAdjustmentComments!!
                            }

                            if (id.equals("7", true)) {
                                result = auditDataReport.garments?.betterQualityAndProduction!!
                                comments = auditDataReport.garments?.betterQualityAndProductionComments!!
                            }

                            if (id.equals("8", true)) {
                                result = auditDataReport.garments?.workAidForStyle!!
                                comments = auditDataReport.garments?.workAidForStyleComments!!
                            }
                            // This runs after the watcher is registered, so the report comments
                            // are also copied into m.comments.
                            etCC.setText(comments)
                            etCC.isClickable = false
                            etCC.isCursorVisible = false
                            etCC.isLongClickable = false
                            etCC.isEnabled = false

                            if (result.equals("Not Approved", true) ||
                                result.equals("Not Required", true) ||
                                result.equals("Not Compliant", true) ||
                                result.equals("No", true)
                            ) {
                                checkB[0] = true
                                checkA[0] = false

                                btnNoCC.isActivated = true
                                btnYesCC.isActivated = false

                                btnYesCC.contentDescription = result
                            } else if (result.equals("Approved", true) ||
                                result.equals("Required", true) ||
                                result.equals("Compliant", true) ||
                                result.equals("Yes", true)
                            ) {
                                checkA[0] = true
                                checkB[0] = false

                                btnYesCC.isActivated = true
                                btnNoCC.isActivated = false

                                btnYesCC.contentDescription = result
                            }

                            btnYesCC.isEnabled = false
                            btnNoCC.isEnabled = false
                        } catch (e: Exception) {
                            Log.e("ReportException", e.toString())
                            e.printStackTrace()
                        }
                    }
                }

                llParent.addView(childLayout)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the saved answers for this audit and then builds the form. Common.executeAsyncTask is
     * passed an empty first step, a step that reads product-safety.txt and a final step that
     * receives that read's result.
     */
    private fun getData() {
        Common.executeAsyncTask(lifecycleScope,
            {},
            {
                Common.readAuditFile(context, sAuditCode, "product-safety.txt")
            },
            {
                // An empty read leaves productSafety null, so every row starts blank.
                if (it != "") productSafety = Gson().fromJson(it, ProductSafety::class.java)
                // Called whether or not anything was loaded, so the form is built even for a new
                // audit.
                eventCall()
            }
        )
    }

    /**
     * Copies every row's answer into a new ProductSafety by fixed list position, writes it as JSON
     * to the audit's product-safety.txt and closes the screen after a successful write.
     */
    private fun saveData() {
        Common.executeAsyncTask(lifecycleScope,
            {},
            {
                // This local shadows the productSafety field, so the loaded field is left
                // unchanged by a save.
                val productSafety = ProductSafety()
                // Any null along the login chain throws here inside the work step.
                productSafety.user = Common.getLoginData(context).data!!.loginData!!.user!!.id
                productSafety.dateTime = Common.getDateTime()
                productSafety.auditCode = sAuditCode
                // The index ties each row to one JSON field. For example, index 3 is the MD row
                // and index 7 the MCP row, which matches the ids set in getCheckList.
                productSafety.flammability = alUpdatedFilterChecklist[0].answer
                productSafety.sharpPoints = alUpdatedFilterChecklist[1].answer
                productSafety.smallParts = alUpdatedFilterChecklist[2].answer
                productSafety.md = alUpdatedFilterChecklist[3].answer
                productSafety.torqueTension = alUpdatedFilterChecklist[4].answer
                productSafety.neckStretch = alUpdatedFilterChecklist[5].answer
                productSafety.drawCords = alUpdatedFilterChecklist[6].answer
                productSafety.mcp = alUpdatedFilterChecklist[7].answer
                productSafety.specAccuracyBeforeWash = alGarmentCheckList[0].answer
                productSafety.specAccuracyAfterWash = alGarmentCheckList[1].answer
                productSafety.shadeBandApproval = alGarmentCheckList[2].answer
                // Garment index 3 is the TF row, so the typed spec verifier text is saved.
                productSafety.specVerifier = alGarmentCheckList[3].answer
                // Indexes 4 to 8 are the CC rows, and each saves its answer together with its
                // comment text.
                productSafety.adjustThePaperPattern = alGarmentCheckList[4].answer
                productSafety.adjustThePaperPatternComments = alGarmentCheckList[4].comments
                productSafety.patternCheckAgainstSpecs = alGarmentCheckList[5].answer
                productSafety.patternCheckAgainstSpecsComments = alGarmentCheckList[5].comments
                productSafety.machinesNeedsAdjustment = alGarmentCheckList[6].answer
                productSafety.machinesNeedsAdjustmentComments = alGarmentCheckList[6].comments
                productSafety.betterQualityAndProduction = alGarmentCheckList[7].answer
                productSafety.betterQualityAndProductionComments = alGarmentCheckList[7].comments
                productSafety.workAidForStyle = alGarmentCheckList[8].answer
                productSafety.workAidForStyleComments = alGarmentCheckList[8].comments

                // The write is asked to create the folder, validate the JSON and show its own
                // message. Its boolean result picks the status passed on to the final step.
                if (Common.writeAuditFile(
                        context,
                        Gson().toJson(productSafety),
                        sAuditCode,
                        "product-safety.txt",
                        bCreateFolder = true,
                        validateJson = true,
                        showMessage = true
                    )
                ) {
                    Common.status("OK", getString(R.string.dataSavedSuccessfully))
                } else {
                    Common.status("ERROR", getString(R.string.dataSavedSuccessfully))
                }
            },
            {
                // Only an "OK" status shows the toast and finishes. Any other status keeps the
                // screen open with the answers still in place.
                val statusData = Common.getStatus(it)
                if (statusData.status.equals("OK", true)) {
                    Common.showToast(context, statusData.message!!)
                    finish()
                }
            }
        )
    }

    /**
     * Binds the toolbar and Save views and sets isReport for any "Report" extra, which eventCall
     * relies on.
     */
    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text =
            "${getString(R.string.inspectionCode)} $sAuditCode"

        if (intent.hasExtra("Report")) {
            isReport = true
        }

        // These toolbar properties are assigned but not declared here, so they belong to
        // BaseActivity.
        toolbar = findViewById(R.id.toolbar)
        tvDateToolbar = findViewById(R.id.tvDate)
        tvTitleToolbar = findViewById(R.id.tvTitle)
        llBack = findViewById(R.id.llBack)
        ivEmail = findViewById(R.id.ivEmail)
        ivAdd = findViewById(R.id.ivAdd)
        ivReports = findViewById(R.id.ivReports)

        btnSave = findViewById(R.id.btnSave)
        // Hiding Save in report mode means saveAction can't be reached from this screen.
        if (isReport) btnSave!!.visibility = View.GONE

        btnSave!!.setOnClickListener {
            saveAction()
        }
    }

    /**
     * Builds the eight product safety rows with ids 0 to 7, prefilled from productSafety. The ids
     * drive both the lastSelected mapping in eventCall and the index mapping in saveData.
     */
    private fun getCheckList(): ArrayList<ProductSafetyM> {
        val userId = Common.getLoginData(context).data?.loginData?.user?.id
        val alCheckList: ArrayList<ProductSafetyM> = ArrayList()

        val m0 = ProductSafetyM()
        m0.id = 0
        m0.param = "Flammability"
        m0.auditCode = sAuditCode
        m0.user = userId
        m0.question = "Flammability Test"
        m0.isReportView = isReport
        m0.answer = productSafety?.flammability
        m0.isMandetroy = true
        // m1, m2 and m4 are given this same list object rather than a copy, so changing one of
        // these four lists changes all of them.
        m0.optionList.clear()
        m0.optionList.add(KeyValue("0", "Pass"))
        m0.optionList.add(KeyValue("1", "Fail"))
        m0.optionList.add(KeyValue("2", "Pending"))
        m0.optionList.add(KeyValue("3", "N/A"))
        m0.cellType = "DD"
        alCheckList.add(m0)

        val m1 = ProductSafetyM()
        m1.id = 1
        m1.auditCode = sAuditCode
        m1.user = userId
        m1.param = "SharpPoints"
        m1.question = "Sharp points Test"
        m1.isReportView = isReport
        m1.answer = productSafety?.sharpPoints
        m1.isMandetroy = true
        m1.optionList = m0.optionList
        m1.cellType = "DD"
        alCheckList.add(m1)

        val m2 = ProductSafetyM()
        m2.id = 2
        m2.auditCode = sAuditCode
        m2.user = userId
        m2.param = "SmallParts"
        m2.question = "Small parts Test"
        m2.isReportView = isReport
        m2.answer = productSafety?.smallParts
        m2.isDatafilled = false
        m2.isMandetroy = true
        m2.optionList = m0.optionList
        m2.cellType = "DD"
        alCheckList.add(m2)

        // MD is a two-button row, so it has no lastSelected field and the adapter's when has no
        // branch for id 3.
        val m3 = ProductSafetyM()
        m3.id = 3
        m3.auditCode = sAuditCode
        m3.user = userId
        m3.param = "Md"
        m3.question = "MD"
        m3.isReportView = isReport
        m3.answer = productSafety?.md
        m3.isDatafilled = false
        m3.isMandetroy = true
        m3.cellType = "CB"
        m3.optionList.clear()
        m3.optionList.add(KeyValue("0", "Required"))
        m3.optionList.add(KeyValue("1", "Not Required"))
        alCheckList.add(m3)

        val m4 = ProductSafetyM()
        m4.id = 4
        m4.auditCode = sAuditCode
        m4.user = userId
        m4.param = "TorqueTension"
        m4.question = "Torque & Tension Test"
        m4.isReportView = isReport
        m4.answer = productSafety?.torqueTension
        m4.isDatafilled = false
        m4.isMandetroy = true
        m4.optionList = m0.optionList
        m4.cellType = "DD"
        alCheckList.add(m4)

        // Neck Stretch gets its own three-option list, which m6 shares by reference.
        val m5 = ProductSafetyM()
        m5.id = 5
        m5.auditCode = sAuditCode
        m5.user = userId
        m5.param = "NeckStretch"
        m5.question = "Neck Stretch"
        m5.isReportView = isReport
        m5.answer = productSafety?.neckStretch
        m5.isDatafilled = false
        m5.isMandetroy = true
        m5.optionList.clear()
        m5.optionList.add(KeyValue("0", "Approved"))
        m5.optionList.add(KeyValue("1", "Not Approved"))
        m5.optionList.add(KeyValue("2", "N/A"))
        m5.cellType = "DD"
        alCheckList.add(m5)

        val m6 = ProductSafetyM()
        m6.id = 6
        m6.auditCode = sAuditCode
        m6.user = userId
        m6.param = "DrawCords"
        m6.question = "Drawcords"
        m6.isReportView = isReport
        m6.answer = productSafety?.drawCords
        m6.isDatafilled = false
        m6.isMandetroy = true
        m6.optionList = m5.optionList
        m6.cellType = "DD"
        alCheckList.add(m6)

        // MCP is the second CB row, stored at index 7 and read into mcp by saveData.
        val m7 = ProductSafetyM()
        m7.id = 7
        m7.auditCode = sAuditCode
        m7.user = userId
        m7.param = "Mcp"
        m7.question = "MCP"
        m7.isReportView = isReport
        m7.answer = productSafety?.mcp
        m7.isDatafilled = false
        m7.isMandetroy = true
        m7.cellType = "CB"
        m7.optionList.clear()
        m7.optionList.add(KeyValue("0", "Compliant"))
        m7.optionList.add(KeyValue("1", "Not Compliant"))
        alCheckList.add(m7)

        return alCheckList
    }

    /**
     * Builds the nine garment rows with ids 0 to 8. Rows 0 to 2 are CB, row 3 is TF and rows 4 to
     * 8 are CC, each prefilled from productSafety.
     */
    private fun getOtherGarmentsList(): ArrayList<ProductSafetyM> {
        val userId = Common.getLoginData(context).data?.loginData?.user?.id
        val alCheckList: ArrayList<ProductSafetyM> = ArrayList()

        val m0 = ProductSafetyM()
        m0.id = 0
        m0.auditCode = sAuditCode
        m0.user = userId
        m0.cellType = "CB"
        m0.param = "SpecAccuracyBeforeWash"
        m0.question = "Spec accuracy before wash"
        m0.isReportView = isReport
        m0.answer = productSafety?.specAccuracyBeforeWash
        m0.isDatafilled = false
        m0.isMandetroy = true
        m0.optionList.clear()
        m0.optionList.add(KeyValue("0", "Approved"))
        m0.optionList.add(KeyValue("1", "Not Approved"))
        alCheckList.add(m0)

        val m1 = ProductSafetyM()
        m1.id = 1
        m1.auditCode = sAuditCode
        m1.user = userId
        m1.param = "SpecAccuracyAfterWash"
        m1.question = "Spec accuracy after wash"
        m1.isReportView = isReport
        m1.answer = productSafety?.specAccuracyAfterWash
        m1.cellType = "CB"
        m1.isMandetroy = true
        // m1 and m2 share m0's Approved/Not Approved list by reference.
        m1.optionList = m0.optionList
        alCheckList.add(m1)

        val m2 = ProductSafetyM()
        m2.id = 2
        m2.auditCode = sAuditCode
        m2.user = userId
        m2.param = "ShadeBandApproval"
        m2.question = "Shade / Color"
        m2.isReportView = isReport
        m2.answer = productSafety?.shadeBandApproval
        m2.isDatafilled = false
        m2.isMandetroy = true
        m2.optionList = m0.optionList
        m2.cellType = "CB"
        alCheckList.add(m2)

        val m3 = ProductSafetyM()
        m3.id = 3
        m3.auditCode = sAuditCode
        m3.user = userId
        m3.question = "Who has checked & verified the spec by factory?"
        m3.param = "SpecVerifier"
        m3.isReportView = isReport
        m3.answer = productSafety?.specVerifier
        m3.isDatafilled = false
        m3.isMandetroy = true
        // A TF row has no options, because eventCall's TF branch never reads optionList.
        m3.cellType = "TF"
        alCheckList.add(m3)

        val m4 = ProductSafetyM()
        m4.id = 4
        m4.auditCode = sAuditCode
        m4.user = userId
        m4.question = "Do we need to adjust the paper pattern, if yes then which area, please elaborate."
        m4.param = "AdjustThePaperPattern"
        // param2 names the comment field that goes with param.
        m4.param2 = "AdjustThePaperPatternComments"
        m4.isReportView = isReport
        m4.answer = productSafety?.adjustThePaperPattern
        m4.comments = productSafety?.adjustThePaperPatternComments
        m4.isDatafilled = false
        m4.cellType = "CC"
        m4.isMandetroy = true
        m4.optionList.clear()
        m4.optionList.add(KeyValue("0", "Yes"))
        m4.optionList.add(KeyValue("1", "No"))
        alCheckList.add(m4)

        val m5 = ProductSafetyM()
        m5.id = 5
        m5.auditCode = sAuditCode
        m5.user = userId
        m5.question = "Does pattern verify against the specs by sample room?"
        m5.param = "PatternCheckAgainstSpecs"
        m5.param2 = "PatternCheckAgainstSpecsComments"
        m5.cellType = "CC"
        m5.isReportView = isReport
        m5.answer = productSafety?.patternCheckAgainstSpecs
        m5.comments = productSafety?.patternCheckAgainstSpecsComments
        m5.isDatafilled = false
        m5.isMandetroy = true
        // m5 to m8 share m4's Yes/No list by reference.
        m5.optionList = m4.optionList
        alCheckList.add(m5)

        val m6 = ProductSafetyM()
        m6.id = 6
        m6.auditCode = sAuditCode
        m6.user = userId
        m6.question = "Machines needs adjustment if previously had different fabrication?"
        m6.param = "MachinesNeedsAdjustment"
        m6.param2 = "MachinesNeedsAdjustmentComments"
        m6.cellType = "CC"
        m6.isReportView = isReport
        m6.answer = productSafety?.machinesNeedsAdjustment
        m6.comments = productSafety?.machinesNeedsAdjustmentComments
        m6.isDatafilled = false
        m6.isMandetroy = true
        m6.optionList = m4.optionList
        alCheckList.add(m6)

        val m7 = ProductSafetyM()
        m7.id = 7
        m7.auditCode = sAuditCode
        m7.user = userId
        m7.param = "BetterQualityAndProduction"
        m7.param2 = "BetterQualityAndProductionComments"
        m7.question = "Do we need to change any operation to have better quality and production?"
        m7.cellType = "CC"
        m7.isReportView = isReport
        m7.answer = productSafety?.betterQualityAndProduction
        m7.comments = productSafety?.betterQualityAndProductionComments
        m7.isDatafilled = false
        m7.isMandetroy = true
        m7.optionList = m4.optionList
        alCheckList.add(m7)

        val m8 = ProductSafetyM()
        m8.id = 8
        m8.auditCode = sAuditCode
        m8.user = userId
        m8.param = "WorkAidForStyle"
        m8.param2 = "WorkAidForStyleComments"
        m8.question = "What work aid do we require for this style?"
        m8.isReportView = isReport
        m8.answer = productSafety?.workAidForStyle
        m8.comments = productSafety?.workAidForStyleComments
        m8.isDatafilled = false
        m8.cellType = "CC"
        m8.isMandetroy = true
        m8.optionList = m4.optionList
        alCheckList.add(m8)

        return alCheckList
    }

    /**
     * Checks that every row has an answer before saving. All product safety rows are checked
     * first, then the garment rows, and isMandetroy is not consulted.
     */
    private fun saveAction() {
        var search: ProductSafetyM? = null
        for (m in alUpdatedFilterChecklist) {
            // Keeps the first empty answer found. For example, if flammability is answered but
            // sharp points is not, search becomes the Sharp points row.
            if (m.answer.isNullOrEmpty() && search == null) {
                search = m
            }
        }
        // The garment rows are only checked when every product safety row is answered, so the
        // toast always names the earliest missing row.
        if (search == null) {
            for (m in alGarmentCheckList) {
                Log.e("Anser", m.answer.toString())
                Log.e("Type", m.cellType.toString())

                if (m.answer.isNullOrEmpty() && search == null) {
                    search = m
                }
            }
        }

        if (search != null) {
            // The "TF" comparison is case-sensitive. For the example above, the toast reads
            // "Please Select Sharp points Test first".
            val msg = if (search.cellType.equals("TF", false)) "Please Enter " + search.question + " first" else "Please Select " + search.question + " first"
            Common.showToast(
                context,
                msg
            )
        } else {
            saveData()
        }
    }

    /**
     * One checklist row. The id, param, question, cellType and optionList describe the question.
     * answer and comments hold the user's input and are written by eventCall's listeners and the
     * adapter, then read by saveAction and saveData.
     */
    class ProductSafetyM {
        var id: Int? = null
        var isExpended = false
        var param: String? = null
        var auditCode: String? = null
        var user: String? = null
        var question: String? = null
        var answer: String? = null
        var cellType: String? = null
        var isMandetroy = false
        var isReportView = false
        var isDatafilled = false
        var param2: String? = null
        var comments: String? = null
        var overallComments: String? = null
        /**
         * Several rows can share one list object. getCheckList and getOtherGarmentsList assign the
         * same list to rows with identical options.
         */
        var optionList: ArrayList<KeyValue> = ArrayList()
    }

    /**
     * Lists one dropdown's options as radio rows. It is an inner class so it can read and write
     * the activity's lastSelected fields, and check holds the question id that picks which field.
     * A pick updates the dropdown text, the model's answer and the shared expanded flag.
     */
    inner class RVRadioButton(
        ctx: Context,
        private val aData: ArrayList<KeyValue>,
        var check: Int?,
        var checkMain: BooleanArray,
        var tvDD: TextView,
        var ivDD: ImageView,
        var elDD: ExpandableLayout,
        var itemG: ProductSafetyM?
    ) : RecyclerView.Adapter<RVRadioButton.ViewHolder>() {
        private val context: Context = ctx

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RVRadioButton.ViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_radiobutton_item, parent, false)
            return ViewHolder(
                view,
                context,
                aData,
                check,
                itemG
            )
        }

        override fun onBindViewHolder(
            holder: RVRadioButton.ViewHolder,
            position: Int
        ) {
            holder.tvTitle.text = aData[position].value
            // The row whose position equals the stored index is checked, and all others are
            // cleared. For example, lastSelectedNeck 2 checks the N/A row. Ids with no branch,
            // such as 3 or 7, are left unchanged.
            when (check) {
                0 -> {
                    holder.rbCheck.isChecked = lastSelectedFlam == position
                }
                1 -> {
                    holder.rbCheck.isChecked = lastSelectedSharp == position
                }
                2 -> {
                    holder.rbCheck.isChecked = lastSelectedSmall == position
                }
                4 -> {
                    holder.rbCheck.isChecked = lastSelectedTorque == position
                }
                5 -> {
                    holder.rbCheck.isChecked = lastSelectedNeck == position
                }
                6 -> {
                    holder.rbCheck.isChecked = lastSelectedDraw == position
                }
            }

        }

        override fun getItemCount(): Int {
            return aData.size
        }

        /**
         * The holder keeps references to the adapter's option list, id and model, not copies. Both
         * the whole row and the radio button are routed to the same onClick.
         */
        inner class ViewHolder(view: View, var context: Context, aData: ArrayList<KeyValue>, check: Int?, itemG: ProductSafetyM?) :
            RecyclerView.ViewHolder(view), View.OnClickListener {
            var tvTitle: TextView = view.findViewById(R.id.tvTitle)
            var rbCheck: RadioButton = view.findViewById(R.id.rbCheck)
            var aData: ArrayList<KeyValue> = aData
            var check: Int? = check
            var itemG: ProductSafetyM? = itemG

            init {
                view.setOnClickListener(this)
                rbCheck.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                when (check) {
                    0 -> {
                        // The tapped position becomes the stored index and is used to look up the
                        // option value. The dropdown text, the model's answer and the description
                        // then all get the same string.
                        lastSelectedFlam = adapterPosition
                        tvDD.text = aData[lastSelectedFlam].value
                        itemG?.answer = aData[lastSelectedFlam].value
                        tvDD.contentDescription = aData[lastSelectedFlam].value
                    }
                    1 -> {
                        lastSelectedSharp = adapterPosition
                        tvDD.text = aData[lastSelectedSharp].value
                        itemG?.answer = aData[lastSelectedSharp].value
                        tvDD.contentDescription = aData[lastSelectedSharp].value
                    }
                    2 -> {
                        lastSelectedSmall = adapterPosition
                        tvDD.text = aData[lastSelectedSmall].value
                        itemG?.answer = aData[lastSelectedSmall].value
                        tvDD.contentDescription = aData[lastSelectedSmall].value
                    }
                    4 -> {
                        lastSelectedTorque = adapterPosition
                        tvDD.text = aData[lastSelectedTorque].value
                        tvDD.contentDescription = aData[lastSelectedTorque].value
                        itemG?.answer = aData[lastSelectedTorque].value
                    }
                    5 -> {
                        lastSelectedNeck = adapterPosition
                        tvDD.text = aData[lastSelectedNeck].value
                        tvDD.contentDescription = aData[lastSelectedNeck].value
                        itemG?.answer = aData[lastSelectedNeck].value
                    }
                    6 -> {
                        lastSelectedDraw = adapterPosition
                        tvDD.text = aData[lastSelectedDraw].value
                        tvDD.contentDescription = aData[lastSelectedDraw].value
                        itemG?.answer = aData[lastSelectedDraw].value
                    }
                }
                // Rebinding every row clears the previous radio button, so only the new index
                // stays checked.
                notifyDataSetChanged()
                ivDD.animate().rotation(0f).start()
                elDD.collapse()
                // Closing the panel and resetting the shared flag keeps it in step with the card's
                // toggle, so the next card tap expands.
                checkMain[0] = false
            }
        }
    }

    /**
     * The JSON shape of product-safety.txt, used by both Gson.fromJson in getData and Gson.toJson
     * in saveData. The SerializedName values are the stored keys, so changing one stops older
     * files from filling that field, and Gson leaves it null. user, dateTime and auditCode are
     * assigned through the BasicModel base in saveData.
     */
    class ProductSafety : BasicModel() {
        @SerializedName("Flammability")
        var flammability: String? = null

        @SerializedName("SharpPoints")
        var sharpPoints: String? = null

        @SerializedName("SmallParts")
        var smallParts: String? = null

        @SerializedName("Md")
        var md: String? = null

        @SerializedName("TorqueTension")
        var torqueTension: String? = null

        @SerializedName("NeckStretch")
        var neckStretch: String? = null

        @SerializedName("DrawCords")
        var drawCords: String? = null

        @SerializedName("Mcp")
        var mcp: String? = null

        @SerializedName("SpecAccuracyBeforeWash")
        var specAccuracyBeforeWash: String? = null

        @SerializedName("SpecAccuracyAfterWash")
        var specAccuracyAfterWash: String? = null

        @SerializedName("ShadeBandApproval")
        var shadeBandApproval: String? = null

        @SerializedName("SpecVerifier")
        var specVerifier: String? = null

        @SerializedName("AdjustThePaperPattern")
        var adjustThePaperPattern: String? = null

        @SerializedName("AdjustThePaperPatternComments")
        var adjustThePaperPatternComments: String? = null

        @SerializedName("PatternCheckAgainstSpecs")
        var patternCheckAgainstSpecs: String? = null

        @SerializedName("PatternCheckAgainstSpecsComments")
        var patternCheckAgainstSpecsComments: String? = null

        @SerializedName("MachinesNeedsAdjustment")
        var machinesNeedsAdjustment: String? = null

        @SerializedName("MachinesNeedsAdjustmentComments")
        var machinesNeedsAdjustmentComments: String? = null

        @SerializedName("BetterQualityAndProduction")
        var betterQualityAndProduction: String? = null

        @SerializedName("BetterQualityAndProductionComments")
        var betterQualityAndProductionComments: String? = null

        @SerializedName("WorkAidForStyle")
        var workAidForStyle: String? = null

        @SerializedName("WorkAidForStyleComments")
        var workAidForStyleComments: String? = null

    }
}
