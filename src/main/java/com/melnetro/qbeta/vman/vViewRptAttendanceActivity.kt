/*
 * Shows a read-only view of one audit's attendance report. The audit code comes from the launching
 * intent, and each of the three fill steps reads the same JSON string from the "Info" preferences
 * under that code plus "AuditDataReport", parses it with Gson into a DigitalReport and writes
 * values into views. Summary fields are filled first, then the opening and closing meetings, each
 * with its own attendee container and date and time views. For each meeting, attendee rows are
 * inflated first, then filled by index and disabled.
 */
package com.melnetro.qbeta.vman

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.models.DigitalReport

class vViewRptAttendanceActivity : BaseActivity() {
    var sAuditCode = ""
    var sAuditDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vview_rpt_attendance)
        // The !! throws if the intent has no "AuditCode" extra. This must be set before init(),
        // since every fill step builds its preferences key from it.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        init()
    }

    private fun init() {
        setCommonAvailableData()
        setOpeningMeetingData()
        setClosingMeetingData()
    }

    private fun setOpeningMeetingData() {
        val sp = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
        val sReport = sp.getString(sAuditCode + "AuditDataReport", "")
        val roslist = Gson().fromJson(sReport, DigitalReport::class.java)
        val openingMeeting = roslist.data?.vmanResponseData?.attendance?.openingMeeting
        // The opening meeting and its attendee list must both exist, or nothing is filled. An empty
        // list adds no rows and skips the fill loop.
        if (openingMeeting == null || openingMeeting.attendees == null) return
        // All rows are added before the fill loop so that getChildAt(i) finds a row for each
        // attendee. Attendee i in the list is paired with child i of the container.
        val iAttendantsCount = openingMeeting?.attendees!!.size
        val llAttendants = findViewById<LinearLayout>(R.id.llAttendants)
        for (i in 0 until iAttendantsCount) addAttendant(llAttendants)
        findViewById<TextView>(R.id.btnDate).setText(openingMeeting.date)
        findViewById<TextView>(R.id.btnTime).setText(openingMeeting.time)
        // The size is read again here, but it matches iAttendantsCount because nothing changes the
        // list in between.
        for (i in 0 until openingMeeting.attendees!!.size) {
            val sName = openingMeeting.attendees!![i]?.person
            val sPosition = openingMeeting.attendees!![i]?.designation
            // The cast holds because each row comes from addAttendant, which inflates a
            // LinearLayout.
            val llAttendant = llAttendants.getChildAt(i) as LinearLayout
            llAttendant.findViewById<EditText>(R.id.etName).setText(sName)
            llAttendant.findViewById<EditText>(R.id.etPosition).setText(sPosition)
            // Disabling both fields after filling them makes each row display-only.
            llAttendant.findViewById<EditText>(R.id.etName).isEnabled = false
            llAttendant.findViewById<EditText>(R.id.etPosition).isEnabled = false
        }
    }

    private fun setClosingMeetingData() {
        val sp = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
        val sReport = sp.getString(sAuditCode + "AuditDataReport", "")
        val roslist = Gson().fromJson(sReport, DigitalReport::class.java)
        val closingMeeting = roslist.data?.vmanResponseData?.attendance?.closingMeeting
        // Follows the same steps and null guard as the opening meeting, using the views with the
        // "1" suffix.
        if (closingMeeting == null || closingMeeting.attendees == null) return
        val iAttendantsCount = closingMeeting?.attendees!!.size
        val llAttendants = findViewById<LinearLayout>(R.id.llAttendants1)
        for (i in 0 until iAttendantsCount) addAttendant(llAttendants)
        findViewById<TextView>(R.id.btnDate1).setText(closingMeeting.date)
        findViewById<TextView>(R.id.btnTime1).setText(closingMeeting.time)
        for (i in 0 until closingMeeting.attendees!!.size) {
            val sName = closingMeeting.attendees!![i]?.person
            val sPosition = closingMeeting.attendees!![i]?.designation
            val llAttendant = llAttendants.getChildAt(i) as LinearLayout
            llAttendant.findViewById<EditText>(R.id.etName).setText(sName)
            llAttendant.findViewById<EditText>(R.id.etPosition).setText(sPosition)
            llAttendant.findViewById<EditText>(R.id.etName).isEnabled = false
            llAttendant.findViewById<EditText>(R.id.etPosition).isEnabled = false
        }
    }

    private fun setCommonAvailableData() {
        val sp = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
        val sReport = sp.getString(sAuditCode + "AuditDataReport", "")
        val roslist = Gson().fromJson(sReport, DigitalReport::class.java)

        findViewById<TextView>(R.id.tvAuditCode).text = sAuditCode
        findViewById<TextView>(R.id.tvInspectionCategory).text =
            roslist.data?.vmanResponseData?.auditCategory
        findViewById<TextView>(R.id.tvInspectionType).text = roslist.data?.vmanResponseData?.auditType
        findViewById<TextView>(R.id.tvBrand).text = roslist.data?.vmanResponseData?.brand
        findViewById<TextView>(R.id.tvVendor).text = roslist.data?.vmanResponseData?.vendor
        findViewById<TextView>(R.id.tvVendorUnit).text = roslist.data?.vmanResponseData?.unit
        val unit= roslist.data?.vmanResponseData?.unit
        // With ignoreCase, this is true only when unit is an empty string. A null unit compares
        // false, so its row stays visible.
        if (unit.equals("",true))
        {
            findViewById<View>(R.id.llVendorUnit).visibility = View.GONE
        }
        // The string template joins both numbers with a slash. For example, scoreObtained 8 and
        // totalScore 10 display as "8/10".
        findViewById<TextView>(R.id.tvScore).text = "${roslist.data?.vmanResponseData?.scoreObtained}/${roslist.data?.vmanResponseData?.totalScore}"

        val tvResult = findViewById<TextView>(R.id.tvResult)
        val APResult = roslist.data?.vmanResponseData?.auditResult
        // Codes are matched ignoring case, so "p" and "P" both show Pass on green. "F" shows Fail
        // and "H" shows Hold, each with its own colour. Any other value, or null, leaves tvResult
        // as the layout defines it.
        if (APResult.equals("P", true)) {
            tvResult.text = getString(R.string.lblPass)
            tvResult.setBackgroundColor(getColor(R.color.colorGreen))
        } else if (APResult.equals("F", true)) {
            tvResult.text = getString(R.string.lblFail)
            tvResult.setBackgroundColor(Color.parseColor("#FC2F00"))
        } else if (APResult.equals("H", true)) {
            tvResult.text = getString(R.string.lblHold)
            tvResult.setBackgroundColor(Color.parseColor("#ECAA41"))
        }
    }

    /**
     * Inflates one attendant row without a parent and appends it to the given container. The fill
     * loops later reach the row by its child index.
     */
    fun addAttendant(llAttendants: LinearLayout) {
        val llAtt =
            (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.audit_attendnace_attendant,
                null
            ) as LinearLayout
        llAttendants.addView(llAtt)
    }
}
