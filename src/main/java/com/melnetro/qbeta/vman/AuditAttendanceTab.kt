/*
 * Builds one meeting tab from the fragment arguments. The stored meeting JSON in Remarks fills the
 * date, time and attendee rows; without it the tab falls back to the audit date or today, and to
 * the current time. Each attendee row is inflated into llAttendants with its own remove icon, and
 * save() reads the rows back in screen order into a new JSON object. The activity's report flag is
 * read when the view is built and when each row is added; it disables editing and hides the add
 * and save buttons.
 */
package com.melnetro.qbeta.vman

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * One meeting tab of vAttendenceActivity (0 opening, 1 closing): date, time and the attendees
 * (name and designation). The meeting is kept as {"date","time","attendees":[{"person",
 * "designation"}]} and saved through vAttendenceActivity.saveAttendance; in report mode it is
 * read only.
 */
class AuditAttendanceTab : Fragment() {

    /**
     * Which meeting this tab holds; passed unchanged to saveAttendance.
     */
    private var iPosition = 0
    private var sRemarks = ""
    private var sAuditDate = ""
    private lateinit var btnDate: Button
    private lateinit var btnTime: Button
    private lateinit var llAttendants: LinearLayout

    companion object {
        /**
         * Everything the tab needs travels in the arguments bundle, so it survives the fragment
         * being recreated.
         */
        fun newInstance(position: Int, sRemarks: String, sAuditDate: String): Fragment? {
            val args = Bundle()
            args.putInt("Position", position)
            args.putString("Remarks", sRemarks)
            args.putString("AuditDate", sAuditDate)
            val fragment = AuditAttendanceTab()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iPosition = requireArguments().getInt("Position")
        // Missing strings become empty, which means no stored meeting or no audit date.
        sRemarks = requireArguments().getString("Remarks") ?: ""
        sAuditDate = requireArguments().getString("AuditDate") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val vRoot = inflater.inflate(R.layout.audit_attendance_tab, container, false)
        btnDate = vRoot.findViewById(R.id.btnDate)
        btnTime = vRoot.findViewById(R.id.btnTime)
        llAttendants = vRoot.findViewById(R.id.llAttendants)

        val calendar = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so month 2 is written as 03.
        btnDate.text = if (sAuditDate != "") sAuditDate
        else String.format("%d-%02d-%02d", calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1, calendar[Calendar.DAY_OF_MONTH])
        btnTime.text = String.format("%02d:%02d", calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE])
        // Stored values replace the defaults only when present and non-empty. A parse error is
        // printed and keeps the defaults and any rows already added.
        try {
            if (sRemarks != "") {
                val meeting = JSONObject(sRemarks)
                if (meeting.optString("date") != "") btnDate.text = meeting.optString("date")
                if (meeting.optString("time") != "") btnTime.text = meeting.optString("time")
                // A missing attendees array adds no rows.
                val attendees = meeting.optJSONArray("attendees") ?: JSONArray()
                for (i in 0 until attendees.length()) {
                    addAttendant(attendees.getJSONObject(i).optString("person"), attendees.getJSONObject(i).optString("designation"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val isReport = vAttendenceActivity.isReport
        // An editable tab always starts with at least one blank row; a report tab may show none.
        if (llAttendants.childCount == 0 && !isReport) addAttendant("", "")
        btnDate.isEnabled = !isReport
        btnTime.isEnabled = !isReport
        vRoot.findViewById<View>(R.id.btnAdd).visibility = if (isReport) View.GONE else View.VISIBLE
        vRoot.findViewById<View>(R.id.btnSaveMeeting).visibility = if (isReport) View.GONE else View.VISIBLE

        btnDate.setOnClickListener {
            val cal = Calendar.getInstance()
            // The picker opens on today, not on the date shown, and writes yyyy-MM-dd.
            DatePickerDialog(requireContext(), R.style.DialogTheme, { _, year, month, day ->
                btnDate.text = String.format("%d-%02d-%02d", year, month + 1, day)
            }, cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH]).show()
        }
        btnTime.setOnClickListener {
            val cal = Calendar.getInstance()
            // The dial is in 12-hour mode, but the text is stored as 24-hour HH:mm.
            TimePickerDialog(requireContext(), R.style.DialogTheme, { _, hour, minute ->
                btnTime.text = String.format("%02d:%02d", hour, minute)
            }, cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE], false).show()
        }
        vRoot.findViewById<View>(R.id.btnAdd).setOnClickListener { addAttendant("", "") }
        vRoot.findViewById<View>(R.id.btnSaveMeeting).setOnClickListener { save() }
        return vRoot
    }

    private fun addAttendant(sName: String, sPosition: String) {
        // attachToRoot is false, so the row is added explicitly below after its fields are set.
        val llAttendant = layoutInflater.inflate(R.layout.audit_attendnace_attendant, llAttendants, false)
        val etName = llAttendant.findViewById<EditText>(R.id.etName)
        val etPosition = llAttendant.findViewById<EditText>(R.id.etPosition)
        etName.setText(sName)
        etPosition.setText(sPosition)
        val isReport = vAttendenceActivity.isReport
        etName.isEnabled = !isReport
        etPosition.isEnabled = !isReport
        val ivRemove = llAttendant.findViewById<View>(R.id.ivRemove)
        ivRemove.visibility = if (isReport) View.GONE else View.VISIBLE
        // A removed row is no longer collected by save().
        ivRemove.setOnClickListener { llAttendants.removeView(llAttendant) }
        llAttendants.addView(llAttendant)
    }

    /** Rows without a name are left out; at least one named attendee is needed. */
    private fun save() {
        val attendees = JSONArray()
        // Rows are read in screen order. A row whose trimmed name is blank is skipped even if it
        // has a designation; for example, rows named 'A' and '' give one attendee.
        for (i in 0 until llAttendants.childCount) {
            val row = llAttendants.getChildAt(i)
            val sName = row.findViewById<EditText>(R.id.etName).text.toString().trim()
            if (sName == "") continue
            val attendee = JSONObject()
            attendee.put("person", sName)
            attendee.put("designation", row.findViewById<EditText>(R.id.etPosition).text.toString().trim())
            attendees.put(attendee)
        }
        // With no named attendee nothing is saved, and a toast asks for one.
        if (attendees.length() == 0) {
            Common.showToast(requireContext(), getString(R.string.enterAttendeeFirst))
            return
        }
        // The saved object uses the same keys that onCreateView reads back.
        val meeting = JSONObject()
        meeting.put("date", btnDate.text.toString())
        meeting.put("time", btnTime.text.toString())
        meeting.put("attendees", attendees)
        // Date and time are saved exactly as the button texts.
        vAttendenceActivity.saveAttendance(iPosition, meeting.toString(), true)
    }
}
