/*
 * Records whether an airway bill applies to an audit and, if it does, the bill number, together
 * with free-text comments. On a fresh start onCreate takes the audit code from the intent and
 * stores it in the SaveData view model. restoreData then reads the code back from there, so a
 * recreated activity keeps it. init binds the views and calls getAirwayBill, which refills the
 * form from any airway-bill.txt written earlier. The Yes, No and Cancel buttons switch between the
 * choice row and the entry row and set sApplicable, and Save checks it before writing the record
 * as JSON.
 */
package com.melnetro.qbeta

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.BasicModel
import com.melnetro.qbeta.models.SaveData

class AirwayBillActivity : BaseActivity() {
    var tvAuditCode: TextView? = null
    var llAirway: LinearLayout? = null
    var llYesNo: LinearLayout? = null
    var etComments: EditText? = null
    var etAirway: EditText? = null
    var btnSave: Button? = null
    var btnYes: Button? = null
    var btnNo: Button? = null
    var btnCancel: Button? = null
    var sAuditDir = ""
    var auditData = Audits()
    private var sAuditCode = ""
    // "Y" or "N" once the user has chosen, "" while undecided
    var sApplicable = ""
    /**
     * The view model outlives configuration changes, and onCreate clears it only when there is no
     * saved state.
     */
    val saveData by viewModels<SaveData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_airway_bill)
        // If the AuditCode extra is missing, the !! throws and the exception is caught, so
        // saveData keeps its cleared audit code.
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
        // restoreData runs on both paths, so sAuditCode always comes from saveData. init must run
        // after it because it uses sAuditCode for the title and the file lookup.
        restoreData()
        init()
        eventCall()
    }

    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)
    }

    private fun eventCall() {
        // Cancel restores the undecided state by resetting the hint and re-enabling the field that
        // No changed, and by clearing both text fields.
        btnCancel?.setOnClickListener(View.OnClickListener {
            llAirway?.setVisibility(View.GONE)
            llYesNo?.setVisibility(View.VISIBLE)
            etAirway?.setHint(getString(R.string.type))
            sApplicable = ""
            etComments?.setText("")
            etAirway?.setText("")
            etAirway?.setEnabled(true)
        })

        btnYes?.setOnClickListener(View.OnClickListener {
            llAirway?.setVisibility(View.VISIBLE)
            findViewById<View>(R.id.tvPlease).setVisibility(View.VISIBLE)
            sApplicable = "Y"
            llYesNo?.setVisibility(View.GONE)
            etAirway?.requestFocus()
        })

        // No only disables the airway field. Any text already in it is still saved as AirwayBill.
        btnNo?.setOnClickListener(View.OnClickListener {
            llAirway?.setVisibility(View.VISIBLE)
            llYesNo?.setVisibility(View.GONE)
            etAirway?.setHint(getString(R.string.airwayBillNotApplicable))
            etAirway?.setEnabled(false)
            sApplicable = "N"
            findViewById<View>(R.id.tvPlease).setVisibility(View.GONE)
        })

        btnSave?.setOnClickListener(View.OnClickListener {
            val airwayBill = etAirway?.getText().toString()
            // An empty choice blocks saving, and "Y" with a blank bill number also blocks it. "N"
            // saves with whatever the field holds.
            if (sApplicable.equals("", ignoreCase = true)) {
                Common.showToast(context, getString(R.string.isAirway))
            } else if (sApplicable.equals("Y", ignoreCase = true) && airwayBill.equals(
                    "",
                    ignoreCase = true
                )
            ) {
                Common.showToast(context, getString(R.string.enterAirway))
                etAirway?.requestFocus()
            } else {
                saveAirwayBill()
            }
        })
    }

    private fun saveAirwayBill() {
        val airwayData = AirwayData()
        // The user id stays null if any link in the login data is null. Gson leaves null fields
        // out of the JSON by default.
        airwayData.user = Common.getLoginData(context).data?.loginData?.user?.id
        airwayData.auditCode = sAuditCode
        airwayData.reportId = auditData.reportId.toString()
        airwayData.applicable = sApplicable
        airwayData.dateTime = Common.getDateTime()
        airwayData.airwayBill = etAirway?.getText().toString()
        airwayData.comments = etComments?.getText().toString()
        // The toast and finish happen only when the write returns true. On false the screen stays
        // open and shows no message.
        if (Common.writeAuditFile(
                context,
                Gson().toJson(airwayData),
                sAuditCode,
                "airway-bill.txt",
                true,
                true,
                true
            )
        ) {
            val toastMsg = getString(R.string.airwayBillSaved)
            Common.showToast(context, toastMsg)
            finish()
        }
    }


    /**
     * Only these two JSON names are set here. User, audit code, report id, date-time and comments
     * come from BasicModel.
     */
    class AirwayData : BasicModel() {
        @SerializedName("AirwayBill")
        var airwayBill: String? = null

        @SerializedName("Applicable")
        var applicable: String? = null
    }

    private fun getAirwayBill() {
        val sStockAvailable =
            Common.readAuditFile(context, sAuditCode, "airway-bill.txt")
        // An empty string from readAuditFile means there is no earlier record, and the form stays
        // in its undecided state.
        if (sStockAvailable != "") {
            val stockResultData = Gson().fromJson(
                sStockAvailable,
                AirwayData::class.java
            )
            etComments?.setText(stockResultData.comments)
            etAirway?.setText(stockResultData.airwayBill)

            // If the stored value is neither "Y" nor "N", the text fields are filled but the
            // choice row stays visible and sApplicable stays "", so Save asks for a choice again.
            if (stockResultData.applicable.equals("Y", ignoreCase = true)) {
                // The activated flags only mark the stored choice, because the choice row is
                // hidden just after.
                btnYes?.setActivated(true)
                btnNo?.setActivated(false)
                llAirway?.setVisibility(View.VISIBLE)
                findViewById<View>(R.id.tvPlease).setVisibility(View.VISIBLE)
                sApplicable = "Y"
                llYesNo?.setVisibility(View.GONE)
            } else if (stockResultData.applicable.equals("N", ignoreCase = true)) {
                btnNo?.setActivated(true)
                btnYes?.setActivated(false)
                llAirway?.setVisibility(View.VISIBLE)
                llYesNo?.setVisibility(View.GONE)
                etAirway?.setHint(getString(R.string.airwayBillNotApplicable))
                etAirway?.setEnabled(false)
                sApplicable = "N"
                findViewById<View>(R.id.tvPlease).setVisibility(View.GONE)
            }
        }
    }

    private fun init() {
        tvAuditCode = findViewById<TextView>(R.id.tvAuditCode)
        tvAuditCode?.setText(getString(R.string.inspectionCode) + " " + sAuditCode)
        etComments = findViewById<EditText>(R.id.etComments)
        etAirway = findViewById<EditText>(R.id.etAirway)
        btnSave = findViewById<Button>(R.id.btnSave)
        btnYes = findViewById<Button>(R.id.btnYes)
        btnNo = findViewById<Button>(R.id.btnNo)
        btnCancel = findViewById<Button>(R.id.btnCancel)
        llAirway = findViewById<LinearLayout>(R.id.llAirway)
        llYesNo = findViewById<LinearLayout>(R.id.llYesNo)
        etComments?.setCursorVisible(true)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)


        try {
            // A null directory throws at the !! and is caught, which leaves sAuditDir as an empty
            // string.
            sAuditDir = Common.getAuditDir(getApplicationContext(), sAuditCode, true)!!
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // This must come after the findViewById calls above, because it writes into those views.
        getAirwayBill()
    }
}
