/*
 * Shows and saves the measurement result for one Protoware audit. onCreate restores the radio
 * choice and comments from audit-result.txt. onResume counts the measured samples against the
 * total ordered, and save writes the choice back into the same file. Coming back from
 * pMeasurementListActivity runs onResume again, so the count follows the samples just measured.
 */
package com.melnetro.qbeta.protoware

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.MeasurementAuditActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.models.Audits

/**
 * Measurement section of a Protoware audit: how many samples are measured so far, the
 * measurement result (Pass / Fail / Hold) with comments, kept in audit-result.txt like the
 * Quonda measurement result, and the way into the sample list (pMeasurementListActivity).
 */
class pMeasurementAuditActivity : BaseActivity() {

    private var auditCode = ""
    private lateinit var tvSamples: TextView
    private lateinit var rbPass: RadioButton
    private lateinit var rbFail: RadioButton
    private lateinit var rbHold: RadioButton
    private lateinit var etComments: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_pmeasurement_audit)
        // Must be started with an AuditCode extra; without one this throws.
        auditCode = intent.getStringExtra("AuditCode")!!
        findViewById<TextView>(R.id.tvAuditCode).text = getString(R.string.auditCode) + " " + auditCode
        Common.setViewMoreProtoware(context, auditCode, findViewById<LinearLayout>(R.id.llViewMore))
        tvSamples = findViewById(R.id.tvSamples)
        rbPass = findViewById(R.id.rbPass)
        rbFail = findViewById(R.id.rbFail)
        rbHold = findViewById(R.id.rbHold)
        etComments = findViewById(R.id.etComments)

        val sData = Common.readAuditFile(context, auditCode, "audit-result.txt")
        if (sData != "") {
            try {
                val data = Gson().fromJson(sData, MeasurementAuditActivity.MeasurementData::class.java)
                // Letters compare ignoring case, so "p" also checks Pass; any other value leaves
                // all three unchecked, and a parse failure leaves the form as laid out.
                rbPass.isChecked = "P".equals(data.measurementResult, true)
                rbFail.isChecked = "F".equals(data.measurementResult, true)
                rbHold.isChecked = "H".equals(data.measurementResult, true)
                etComments.setText(data.measurementComments ?: "")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        findViewById<Button>(R.id.btnMeasurements).setOnClickListener {
            val intent = Intent(this, pMeasurementListActivity::class.java)
            intent.putExtra("AuditCode", auditCode)
            startActivity(intent)
        }
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
    }

    override fun onResume() {
        super.onResume()
        // Every sample of every size is measured once, in its own measurements-<sample>-<sizeId>.txt file.
        var iTotal = 0
        try {
            // The audit is stored as JSON under auditCode + "AuditData"; each size's quantity is
            // summed, with null counted as 0. Example: 3, 5 and null give 8.
            val sAudit = getSharedPreferences(Common.USER_INFO, MODE_PRIVATE).getString(auditCode + "AuditData", "")
            Gson().fromJson(sAudit, Audits::class.java)?.sizeQuantities?.forEach { iTotal += it.quantity ?: 0 }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Counts files whose names start with "measurements-"; with no list the count is 0. Shown
        // like "4 / 8".
        val iMeasured = Common.listOfFiles(context, auditCode, "measurements-")?.size ?: 0
        tvSamples.text = "$iMeasured / $iTotal"
    }

    /** The result and comments are written into audit-result.txt, keeping its other fields. */
    private fun save() {
        // If more than one button were checked, the first in this order wins.
        val sResult = when {
            rbPass.isChecked -> "P"
            rbFail.isChecked -> "F"
            rbHold.isChecked -> "H"
            else -> ""
        }
        if (sResult == "") {
            Common.showToast(context, getString(R.string.selectInspectionResultFirst))
            return
        }
        val gson = Gson()
        val sData = Common.readAuditFile(context, auditCode, "audit-result.txt")
        // Starts from the stored data so its other fields survive; unreadable data falls back to a
        // fresh MeasurementData carrying only the new result and comments.
        var data = MeasurementAuditActivity.MeasurementData()
        if (sData != "") {
            try {
                data = gson.fromJson(sData, MeasurementAuditActivity.MeasurementData::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        data.measurementResult = sResult
        data.measurementComments = etComments.text.toString()
        // The screen closes only when the write succeeds.
        if (Common.writeAuditFile(context, gson.toJson(data), auditCode, "audit-result.txt", true, true, true)) {
            Common.showToast(context, getString(R.string.dataSavedSuccessfully))
            finish()
        }
    }
}
