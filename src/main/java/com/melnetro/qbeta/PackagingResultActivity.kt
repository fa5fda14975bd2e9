/*
 * Records a pass or fail verdict and comments for one audit file, treated as packaging or labeling
 * depending on the file name. On first creation onCreate takes the audit code, file name and
 * report id from the launching intent and stores them in the SaveData view model. restoreData then
 * copies them back, so a recreated activity reuses the same values. init binds the views, parses
 * the audit file into SalesActivity.SalesData and preselects the stored result and comments;
 * eventCall then wires the buttons. Saving rereads the file, replaces only auditResult and
 * comments, writes it back and finishes on success.
 */
package com.melnetro.qbeta

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.activity.viewModels

import com.google.gson.Gson
import com.melnetro.qbeta.models.SaveData

class PackagingResultActivity : BaseActivity() {

    //Views
    var btnSave: Button? = null
    var tvAuditCode: TextView? = null
    var btnPassed: Button? = null
    var btnFailed: Button? = null
    var etComments: EditText? = null

    //Data Variables
    var isPackaging = false
    var sFileName = ""
    var sAuditCode = ""
    /**
     * Single-element flags for the current selection; every handler sets one and clears the other,
     * so at most one is true.
     */
    private val checkPassed = booleanArrayOf(false)
    private val checkFailed = booleanArrayOf(false)
    /**
     * Holds "P" or "F" once a choice exists; empty means no choice and blocks saving.
     */
    var sResult = ""
    var sReportId = ""

    val saveData: SaveData by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_packaging_result)

        // On recreation the view model already holds the values, so the intent extras are read
        // only here.
        if (savedInstanceState == null) {
            saveData.clear()

            // The `!!` throws if the launcher omits any of these three extras.
            sAuditCode = intent.getStringExtra("AuditCode")!!
            sFileName = intent.getStringExtra("FileName")!!
            sReportId = intent.getStringExtra("ReportId")!!

            saveData.auditCode = sAuditCode
            saveData.fileName = sFileName
            saveData.reportId = sReportId
        }

        restoreData()

        // Any other file name counts as labeling, which changes the title and the toast texts.
        if (sFileName.equals("packaging.txt", ignoreCase = true))
            isPackaging = true

        // init must follow restoreData and the isPackaging check because it reads sAuditCode and
        // sFileName and picks the title; eventCall needs the views that init binds.
        init()
        eventCall()
    }

    private fun restoreData() {
        sAuditCode = saveData.auditCode
        sFileName = saveData.fileName
        sReportId = saveData.reportId
    }

    private fun eventCall() {
        btnPassed!!.setOnClickListener {
            // Clicking the already selected button does nothing.
            if (!checkPassed[0]) {
                checkPassed[0] = true
                checkFailed[0] = false

                btnPassed!!.isActivated = true
                btnFailed!!.isActivated = false

                sResult = "P"
                btnPassed!!.contentDescription = sResult
                btnFailed!!.contentDescription = ""
            }
        }

        btnFailed!!.setOnClickListener {
            if (!checkFailed[0]) {
                checkFailed[0] = true
                checkPassed[0] = false

                btnFailed!!.isActivated = true
                btnPassed!!.isActivated = false

                sResult = "F"
                btnPassed!!.contentDescription = ""
                btnFailed!!.contentDescription = sResult
            }
        }

        btnSave!!.setOnClickListener {
            // With no result chosen, a toast matching the inspection type is shown and nothing is
            // written.
            if (sResult.equals("", ignoreCase = true)) {
                var sSelectResult = getString(R.string.pleaseSelectThePackagingInspectionResult)
                if(!isPackaging)
                    sSelectResult = getString(R.string.PleaseselecttheLabelingInspectionResult)

                Common.showToast(context, sSelectResult)

                return@setOnClickListener
            }

            //read inspection data
            val gson = Gson()
            // The full stored object is parsed again so that its other fields are written back
            // unchanged.
            val salesData = gson.fromJson(Common.readAuditFile(context,sAuditCode,sFileName), SalesActivity.SalesData::class.java)

            //change result and comments
            salesData.auditResult = sResult
            salesData.comments = etComments!!.text.toString()

            //reassign object to string
            val sJson = gson.toJson(salesData)

            //save file
            val bSaved = Common.writeAuditFile(context,sJson,sAuditCode,sFileName,
                true, true, true)
            // If the write fails, no message is shown and the activity stays open.
            if (bSaved) {
                var sSuccess = getString(R.string.LabelingInspectionSavedSuccessfully)
                if(isPackaging)
                    sSuccess = getString(R.string.packingInspectionSavedSuccessfully)

                Common.showToast(context, sSuccess)
                finish()
            }
        }
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        btnSave = findViewById(R.id.btnSave)
        btnPassed = findViewById(R.id.btnPassed)
        btnFailed = findViewById(R.id.btnFailed)
        etComments = findViewById(R.id.etComments)

        //Audit Code
        tvAuditCode!!.text = getString(R.string.inspectionCode) + " " + sAuditCode

        if(!isPackaging) {
            val tvTitleName = findViewById<TextView>(R.id.tvTitleName)
            tvTitleName.text = getString(R.string.LabelingResult)
        }

        //read inspection data
        val gson = Gson()
        val salesData = gson.fromJson(Common.readAuditFile(context,sAuditCode,sFileName), SalesActivity.SalesData::class.java)

        // Any stored value other than P or F leaves both buttons unselected and sResult empty.
        if (salesData.auditResult.equals("P", ignoreCase = true)) {
            checkPassed[0] = true
            checkFailed[0] = false

            btnPassed!!.isActivated = true
            btnFailed!!.isActivated = false

            sResult = "P"
            btnPassed!!.contentDescription = sResult
            btnFailed!!.contentDescription = ""
        } else if (salesData.auditResult.equals("F", ignoreCase = true)) {
            checkFailed[0] = true
            checkPassed[0] = false

            btnFailed!!.isActivated = true
            btnPassed!!.isActivated = false

            sResult = "F"
            btnPassed!!.contentDescription = ""
            btnFailed!!.contentDescription = sResult
        }

        etComments!!.setText(salesData.comments)
    }
}
