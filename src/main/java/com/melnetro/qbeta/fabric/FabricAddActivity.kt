/*
 * Records one fabric roll entry (roll number, reference, actual and given values) for the audit
 * whose code arrives in the launching intent. onCreate loads the audit data, then init fills the
 * header, wires both buttons and, in edit mode, prefills the fields and takes over the stored
 * index. Both buttons validate the four fields, build the same JSON record and write it through
 * Common.writeAuditFile under a file name built from that index. Save then shows a toast and
 * closes the screen, while Defect opens FabricDefectListActivity with the same index. onResume
 * shows on the Defect button the count of files that Common.listOfFiles returns for the name
 * griege-defect- plus the index.
 */
package com.melnetro.qbeta.fabric

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.models.Audits

import org.json.JSONObject

class FabricAddActivity : BaseActivity() {
    var llViewMore: LinearLayout? = null
    var tvAuditCode: TextView? = null
    var auditData = Audits()
    private var sAuditCode: String = ""
    /**
     * This index is set once per screen, so every save from one screen reuses the same file name,
     * and it links the roll to its defect files; an index of 123 gives griege-fab-123.txt and
     * defect files named from griege-defect-123.
     */
    var currentTimeMillis = System.currentTimeMillis().toString()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(
            savedInstanceState,
            R.layout.activity_fabric_add
        )
        // The AuditCode extra is required; the !! throws if the launching intent lacks it.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        // This must run before init, because setViewMore reads auditData and both buttons later
        // read its reportId.
        auditData = Common.getAuditData(context,sAuditCode)
        init()
    }

    private fun eventCall() {
        findViewById<View>(R.id.btnSave).setOnClickListener {
            val sRoll = findViewById<EditText>(R.id.etRoll).text.toString()
            val sReference = findViewById<EditText>(R.id.etReference).text.toString()
            val sActual = findViewById<EditText>(R.id.etActual).text.toString()
            val sGiven = findViewById<EditText>(R.id.etGiven).text.toString()
            // Fields are checked in the order Roll, Reference, Actual, Given. The first empty one
            // gets a toast and focus, and nothing is written. Only emptiness is tested, so a field
            // holding just spaces passes.
            if (sRoll.isNotEmpty()) {
                if (sReference.isNotEmpty()) {
                    if (sActual.isNotEmpty()) {
                        if (sGiven.isNotEmpty()) {
                            val audit = JSONObject()
                            val sFileName = "griege-fab-$currentTimeMillis.txt"
                            try {
                                // Any missing link in this login chain makes the !! throw. The
                                // catch below handles it by printing the stack trace, so no file
                                // is written and the screen stays open without a message.
                                audit.put(
                                    "User",
                                    Common.getLoginData(context).data!!.loginData!!.user!!.id
                                )
                                audit.put("AuditCode", sAuditCode)
                                audit.put("ReportId", auditData.reportId.toString())
                                audit.put("Index", currentTimeMillis)
                                audit.put("RollNo", sRoll)
                                audit.put("Reference", sReference)
                                audit.put("Given", sGiven)
                                audit.put("Actual", sActual)
                                audit.put("DateTime", Common.getDateTime())
                                val content = audit.toString()
                                // Only a true result shows the toast and finishes the screen; a
                                // false result leaves the user on the form with no feedback.
                                if (Common.writeAuditFile(
                                        context, content, sAuditCode,
                                        sFileName, true, true, true
                                    )
                                ) {
                                    Common.showToast(
                                        context,
                                        getString(R.string.dataSavedSuccessfully)
                                    )
                                    this.finish()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            Common.showToast(context, getString(R.string.pEnterGiven))
                            findViewById<EditText>(R.id.etGiven).requestFocus()
                        }
                    } else {
                        Common.showToast(context, getString(R.string.pEnterActual))
                        findViewById<EditText>(R.id.etActual).requestFocus()
                    }
                } else {
                    Common.showToast(context, getString(R.string.pEnterReference))
                    findViewById<EditText>(R.id.etReference).requestFocus()
                }
            } else {
                Common.showToast(context, getString(R.string.pEnterRollNo))
                findViewById<EditText>(R.id.etRoll).requestFocus()
            }
        }
        // This builds and writes the same record as Save, so the roll is stored before its defects
        // are added. The screen is not finished, so returning from the defect list resumes it and
        // onResume refreshes the count.
        findViewById<View>(R.id.btnDefect).setOnClickListener {
            val sRoll = findViewById<EditText>(R.id.etRoll).text.toString()
            val sReference = findViewById<EditText>(R.id.etReference).text.toString()
            val sActual = findViewById<EditText>(R.id.etActual).text.toString()
            val sGiven = findViewById<EditText>(R.id.etGiven).text.toString()
            if (sRoll.isNotEmpty()) {
                if (sReference.isNotEmpty()) {
                    if (sActual.isNotEmpty()) {
                        if (sGiven.isNotEmpty()) {
                            val audit = JSONObject()
                            val sFileName = "griege-fab-$currentTimeMillis.txt"
                            try {
                                audit.put(
                                    "User",
                                    Common.getLoginData(context).data!!.loginData!!.user!!.id
                                )
                                audit.put("AuditCode", sAuditCode)
                                audit.put("ReportId", auditData.reportId.toString())
                                audit.put("Index", currentTimeMillis)
                                audit.put("RollNo", sRoll)
                                audit.put("Reference", sReference)
                                audit.put("Given", sGiven)
                                audit.put("Actual", sActual)
                                audit.put("DateTime", Common.getDateTime())
                                val content = audit.toString()
                                if (Common.writeAuditFile(
                                        context, content, sAuditCode,
                                        sFileName, true, true, true
                                    )
                                ) {
                                    val intent = Intent(context, FabricDefectListActivity::class.java)
                                    intent.putExtra("AuditCode", sAuditCode)
                                    intent.putExtra("RollNo", sRoll)
                                    // The defect list receives the same index used in the roll's
                                    // file name, which is how its defect files are tied to this
                                    // roll.
                                    intent.putExtra("Index", currentTimeMillis.toString())
                                    startActivity(intent)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            Common.showToast(context, getString(R.string.pEnterGiven))
                            findViewById<EditText>(R.id.etGiven).requestFocus()
                        }
                    } else {
                        Common.showToast(context, getString(R.string.pEnterActual))
                        findViewById<EditText>(R.id.etActual).requestFocus()
                    }
                } else {
                    Common.showToast(context, getString(R.string.pEnterReference))
                    findViewById<EditText>(R.id.etReference).requestFocus()
                }
            } else {
                Common.showToast(context, getString(R.string.pEnterRollNo))
                findViewById<EditText>(R.id.etRoll).requestFocus()
            }
        }
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMore(context,llViewMore!!,auditData)
        tvAuditCode!!.text = getString(R.string.inspectionCode) + " " + sAuditCode
        // The listeners read the fields and currentTimeMillis only when clicked, so wiring them
        // before the edit prefill still picks up the replaced index below.
        eventCall()
        // Edit mode depends only on the presence of the Edit extra. Once it is present, each of
        // Index, RollNo, Given, Reference and Actual must also be present, or its !! throws.
        if (this.intent.hasExtra("Edit")){
            // Reusing the stored index makes saves overwrite the existing roll file name instead
            // of creating a new entry.
            currentTimeMillis = this.intent.getStringExtra("Index")!!
            findViewById<EditText>(R.id.etRoll).setText(this.intent.getStringExtra("RollNo")!!)
            findViewById<EditText>(R.id.etGiven).setText(this.intent.getStringExtra("Given")!!)
            findViewById<EditText>(R.id.etReference).setText(this.intent.getStringExtra("Reference")!!)
            findViewById<EditText>(R.id.etActual).setText(this.intent.getStringExtra("Actual")!!)
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on first display and again after returning from the defect list, so the label
        // follows the defects added there.
        val files = Common.listOfFiles(context,sAuditCode,"griege-defect-$currentTimeMillis")
        // The !! throws if listOfFiles returns null; an empty list falls to the plain label.
        if (files!!.size > 0){
            // For example, three matching files give the label text followed by " (3)".
            findViewById<TextView>(R.id.btnDefect).text = getString(R.string.addViewDef) +" (${files.size})"
        } else {
            findViewById<TextView>(R.id.btnDefect).text = getString(R.string.addViewDef)
        }
    }

}
