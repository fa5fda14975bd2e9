/*
 * Shows and edits the minutes-of-meeting points for one audit, one text row per point. onCreate
 * reads the audit code and, when a "Report" extra is present, loads report data. init then wires
 * the toolbar and the save button. getData fills the rows either read-only from the report or from
 * the saved min-meeting.txt content. Saving gathers the non-blank rows into a JSON array, wraps it
 * in a Meeting with the user and audit code, and writes it back under the same file name; isReport
 * and sAuditCode, set before init, steer these steps.
 */
package com.melnetro.qbeta.ppm

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.BasicModel
import org.json.JSONArray
import org.json.JSONObject

class MinMeetingActivity : BaseActivity() {
    var isReport: Boolean = false
    var auditData: Audits = Audits()
    /**
     * Filled only when the "Report" extra is present; getData reads its ppMeeting list.
     */
    var auditDataReport: AuditData = AuditData()
    /**
     * Taken from the "AuditCode" extra; shown in the header and passed with the "min-meeting.txt"
     * name when reading and writing the audit file.
     */
    var sAuditCode: String = ""
    var tvAuditCode: TextView? = null

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance, R.layout.activity_min_meeting)

        // If the extra is missing, the !! throws and the catch only prints it, so the activity
        // goes on with the field defaults.
        try {
            sAuditCode = intent.getStringExtra("AuditCode")!!
            auditData = Common.getAuditData(context, sAuditCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (this.intent.hasExtra("Report")) {
            auditDataReport = Common.getReportAuditData(context, sAuditCode)
            isReport = this.intent.getBooleanExtra("Report", false)
        }
        // init must run after the fields above are set, because it reads sAuditCode and the Report
        // extra and then loads the rows.
        this.init()
    }

    /**
     * Adds one inflated row to llPoints per point: report rows come from ppMeeting, edit rows from
     * the JSON written by the save handler.
     */
    private fun getData() {

        if (isReport) {
            try {
                // An empty list closes the screen with a toast; a null list throws on !! and is
                // only logged, which leaves no rows.
                if (auditDataReport.ppMeeting!!.isEmpty()) {
                    Common.showToast(context, "Minutes of Meeting Data Not Exist")
                    finish()
                    return
                }
                for (ppmm in auditDataReport.ppMeeting!!) {
                    val llPoints: LinearLayout = findViewById(R.id.llPoints)
                    val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val layout =
                        inflater.inflate(R.layout.audit_pp_meeting_row, null) as LinearLayout
                    val etPoint = layout.findViewById<EditText>(R.id.etPoint)
                    etPoint.setText(ppmm.name)
                    // TYPE_NULL stops the soft keyboard from opening, so report rows can be read
                    // but not typed into.
                    etPoint.inputType = InputType.TYPE_NULL
                    llPoints.addView(layout)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            val sRaw: String = Common.readAuditFile(this, sAuditCode, "min-meeting.txt")
            // Nothing has been saved yet, so the screen starts with one blank row to type in.
            if (sRaw == "") {
                addPoint(null)
                return
            }
            val meeting = Gson().fromJson(sRaw, Meeting::class.java)
            // observations is itself JSON text: an array of objects, each with "Point" and
            // "DateTime", as built by the save handler.
            val jarAnswers = JSONArray(meeting.observations)
            try {
                val size = jarAnswers.length()
                for (i: Int in 0 until size) {
                    val llPoints: LinearLayout = findViewById(R.id.llPoints)
                    val inflater =
                        getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val layout =
                        inflater.inflate(R.layout.audit_pp_meeting_row, null) as LinearLayout
                    val etPoint = layout.findViewById<EditText>(R.id.etPoint)
                    // Only the Point text is restored. The saved DateTime is dropped, and the next
                    // save stamps a new one.
                    etPoint.setText(jarAnswers.getJSONObject(i).getString("Point"))
                    llPoints.addView(layout)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Registers the save handler. It walks the rows in screen order, so the saved points keep the
     * order shown.
     */
    private fun eventCall() {

        val btnSave: Button = findViewById(R.id.btnSave)
        btnSave.setOnClickListener { view: View ->
            val llPoints: LinearLayout = findViewById(R.id.llPoints)
            val jarPoints = JSONArray()
            for (i: Int in 0 until llPoints.childCount) {
                val llPoint: LinearLayout =
                    llPoints.getChildAt(i) as LinearLayout
                // Blank rows are skipped: with three rows of which one is empty, jarPoints ends
                // with two entries.
                if (llPoint.findViewById<EditText>(R.id.etPoint).text.toString() != "") {
                    try {
                        val objPoint = JSONObject()
                        objPoint.put(
                            "Point",
                            llPoint.findViewById<EditText>(R.id.etPoint).text.toString()
                        )
                        // Every point gets the time of this save, not the time it was typed.
                        objPoint.put("DateTime", Common.getDateTime())
                        jarPoints.put(objPoint)
                    } catch (e: Exception) {
                    }
                }
            }

            if (jarPoints.length() == 0) {
                Common.showToast(
                    this@MinMeetingActivity,
                    "Please enter at least one Meeting Point to continue"
                )
            } else {
                // Disabled before writing so it cannot be tapped again; on a successful write the
                // activity finishes.
                btnSave.setEnabled(false)
                val meeting = Meeting()
                // The chain of !! expects stored login data down to a user; if any level is
                // missing, it throws.
                meeting.user = Common.getLoginData(
                    context
                ).data!!.loginData!!.user!!.id
                meeting.auditCode = sAuditCode
                meeting.observations = jarPoints.toString()
                val sRaw = Gson().toJson(meeting)
                if (Common.writeAuditFile(
                        context,
                        sRaw,
                        sAuditCode,
                        "min-meeting.txt",
                        true,
                        true,
                        true
                    )
                ) {
                    Common.showToast(context, "Minutes of Meeting Saved Successfully!")
                    finish()
                }
            }
        }
    }

    /**
     * Sets the keyboard mode, header and toolbar views, hides the buttons in report mode, then
     * registers the save handler before loading the rows.
     */
    private fun init() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN) // Disable Auto Key Board on Activity Open
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text = this.getString(R.string.inspectionCode) + " " + sAuditCode
        // Any "Report" extra turns on report mode here, whatever boolean it carries.
        if (this.intent.hasExtra("Report")) {
            isReport = true
        }

        // These toolbar views are assigned to fields inherited from BaseActivity.
        this.toolbar = findViewById(R.id.toolbar)
        this.tvDateToolbar = findViewById(R.id.tvDate)
        this.tvTitleToolbar = findViewById(R.id.tvTitle)
        this.llBack = findViewById(R.id.llBack)
        this.ivEmail = findViewById(R.id.ivEmail)
        this.ivAdd = findViewById(R.id.ivAdd)
        this.ivReports = findViewById(R.id.ivReports)
        if (isReport) {
            findViewById<View>(R.id.btnSave).visibility = View.GONE
            findViewById<View>(R.id.btnAdd).visibility = View.GONE
        }

        this.eventCall()
        this.getData()
    }

    /**
     * Appends one empty row. The View parameter lets this serve as a click handler, and getData
     * calls it with null.
     */
    fun addPoint(view: View?) {
        val llPoints: LinearLayout = findViewById(R.id.llPoints)
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.audit_pp_meeting_row, null) as LinearLayout
        llPoints.addView(layout)
    }

    /**
     * Saved form of the minutes. user and auditCode come from BasicModel, and observations holds
     * the points array as JSON text under the key "Observations".
     */
    class Meeting : BasicModel() {
        @SerializedName("Observations")
        var observations: String? = null
    }
}
