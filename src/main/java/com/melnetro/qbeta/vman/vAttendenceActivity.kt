/*
 * Shows the opening and closing meeting remarks for one audit in two tabs and saves edits to that
 * audit's attendance.txt. onCreate reads the AuditCode extra, then init wires the views and the
 * Report flag and starts getAttendanceDetails. That method loads the remarks in the background
 * and, on completion, builds the ViewPager whose adapter hands each tab its remarks. The remarks,
 * audit code, Report flag and current instance all live in the companion object. The static
 * saveAttendance path works only after an instance has been constructed and auditCode has been
 * set.
 */
package com.melnetro.qbeta.vman

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ProgressBox
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import org.json.JSONException
import org.json.JSONObject

class vAttendenceActivity : BaseActivity() {

    var llViewMore: LinearLayout? = null
    var btnSave: Button? = null
    var tvAuditCode: TextView? = null

    /**
     * Each construction replaces the shared instance, which the companion's applicationContext()
     * and saveAttendanceData depend on.
     */
    init {
        instance = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vattendence)

        // The extra is required, and storing it in the companion lets static saves use the same
        // audit code.
        auditCode = intent!!.getStringExtra("AuditCode")!!
        init()
    }

    private fun init() {

        btnSave = findViewById(R.id.btnSave)

        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text = "${getString(R.string.auditCode)} ${auditCode}"

        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMoreVman(context, auditCode, llViewMore!!)

        // This only ever sets the shared flag to true; when Report is absent, a true value left in
        // the companion is not reset here.
        if (intent.hasExtra("Report")) {
            isReport = true
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        getAttendanceDetails()
    }

    /**
     * In the background block, stored report data is read first, then a local attendance.txt
     * overrides it. The completion block builds the tabs and closes the progress dialog.
     */
    private fun getAttendanceDetails() {
        Common.executeAsyncTask(lifecycleScope, {
        }, {
            var isException = false
            var bSynced = true
            try {
                // Clearing the cached remarks first stops values from an earlier audit from
                // reaching the tabs if nothing is found.
                sOpeningMeeting = ""
                sClosingMeeting = ""
                val isNewAudit = !isReport
                val dir = Common.getAuditDir(applicationContext, auditCode, isNewAudit)
                // Report mode takes the remarks from the "Info" preferences under auditCode +
                // "AuditData". It clears bSynced so that later failures are not flagged.
                if (isReport) {
                    val sp: SharedPreferences = getSharedPreferences("Info", Context.MODE_PRIVATE)
                    val data: String = sp.getString(auditCode + "AuditData", "")!!

                    val attendance: JSONObject = JSONObject(data).getJSONObject("Attendance")

                    sOpeningMeeting = attendance.getString("OpeningMeeting")
                    sClosingMeeting = attendance.getString("ClosingMeeting")

                    bSynced = false
                }

                // The local file holds the latest saved edits, so when it exists it replaces any
                // remarks taken from report data.
                val attendanceFile = File(dir, "attendance.txt")
                if(attendanceFile.exists()) {
                    val reportData = StringBuilder()
                    val br = BufferedReader(FileReader(attendanceFile))
                    var line: String? = br.readLine()
                    while (line != null) {
                        reportData.append(line)
                        line = br.readLine()
                    }
                    br.close()

                    if(!reportData.toString().equals("",true)) {
                        val attendance: JSONObject = JSONObject(reportData.toString())
                        sOpeningMeeting = attendance.getString("OpeningMeeting")
                        sClosingMeeting = attendance.getString("ClosingMeeting")
                    } else {
                        // An empty local file only counts as an error for a new audit
                        isException = bSynced
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // isException follows bSynced. It is true for a new audit but false in report
                // mode, so read failures there go unflagged.
                isException = bSynced
            }

            // Both results carry Status OK and differ only in Message, and the completion step
            // reads only Status.
            if (!isException) {
                "{'Status':'OK','Message':''}"
            } else {
                "{'Status':'OK','Message':'An ERROR occurred, please re-try'}"
            }
        }, { result ->
            try {
                val status = JSONObject(result).getString("Status")

                // Tabs are built only when the result parses and its Status is OK; a parse failure
                // shows a retry toast instead.
                if (status.equals("OK", true)) {
                    objViewPager = findViewById(R.id.vpTabs)
                    objViewPager!!.adapter = AttendanceAdapter(supportFragmentManager)
                    // With exactly two pages, a limit of 2 keeps both tab fragments alive while
                    // switching.
                    objViewPager!!.offscreenPageLimit = 2

                    val tabLayout = findViewById<TabLayout>(R.id.tlTabs)
                    tabLayout.setupWithViewPager(objViewPager)
                }
            } catch (e: JSONException) {
                Common.showToast(context, getString(R.string.errorRetry))
            }

            try {
                // A null dialog makes !! throw, and that is caught and only logged.
                progressBox.dialog!!.hide()
                progressBox.dialog!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Saves record vChooseActivity's latitude and longitude, and location settings are checked
        // again on each resume.
        Common.checkLocationSettings(this, this)
    }

    inner class AttendanceAdapter(fm: FragmentManager?) :
        FragmentPagerAdapter(fm!!) {
        private val sTabTitles = arrayOf(getString(R.string.openMeeting), getString(R.string.closeMeeting))
        override fun getPageTitle(position: Int): CharSequence? {
            return sTabTitles[position]
        }

        override fun getCount(): Int {
            return sTabTitles.size
        }

        /**
         * Position 0 gets the opening remarks and any other position gets the closing remarks, as
         * cached when the fragment is created.
         */
        override fun getItem(position: Int): Fragment {
            var sRemarks = ""
            if(position == 0) {
                sRemarks = sOpeningMeeting
            } else {
                sRemarks = sClosingMeeting
            }
            return AuditAttendanceTab.newInstance(position, sRemarks, sAuditDate)!!
        }
    }

    /**
     * This state outlives any single activity instance and is what the static save methods read
     * and write.
     */
    companion object {
        var instance: vAttendenceActivity? = null
        var isReport = false

        /**
         * Throws if no activity instance has been constructed yet.
         */
        fun applicationContext(): Context {
            return instance!!.applicationContext
        }

        private var objViewPager: ViewPager? = null

        private val progressBox: ProgressBox = ProgressBox()
        var auditCode: String = ""

        private var sOpeningMeeting = ""
        private var sClosingMeeting = ""
        private val sAuditDate = ""

        /**
         * For example, saveAttendance(1, "text", true) becomes saveAttendanceData("1", "text",
         * "Y"), which stores "text" as the closing remarks and finishes the activity.
         */
        fun saveAttendance(iTab: Int, sData: String, bFinish: Boolean) {
            saveAttendanceData(iTab.toString(), sData, if(bFinish) "Y" else "N")
        }

        /**
         * Works as a read-modify-write. It loads the existing file, refreshes both cached remarks
         * from it, replaces only the edited tab's text and writes the whole object back.
         */
        fun saveAttendanceData(tab: String, sData: String?, submit: String?) {
            try {
                var attendance: JSONObject = JSONObject()
                val auditResponseData = Common.readAuditFile(applicationContext(), auditCode, "attendance.txt")
                // Empty file content starts a fresh object, and the remarks already cached in the
                // companion fill the untouched tab.
                if(!auditResponseData.equals("", ignoreCase = true)) {
                    attendance = JSONObject(auditResponseData)

                    sOpeningMeeting = attendance.getString("OpeningMeeting")
                    sClosingMeeting = attendance.getString("ClosingMeeting")
                }

                // The tab string "0" means opening remarks, and any other string means closing
                // remarks.
                if (tab.equals("0", true)) {
                    attendance.put("OpeningMeeting", sData)
                    attendance.put("ClosingMeeting", sClosingMeeting)
                } else {
                    attendance.put("OpeningMeeting", sOpeningMeeting)
                    attendance.put("ClosingMeeting", sData)
                }

                // A null anywhere in this chain throws into the outer catch, so nothing is written
                // and no toast appears.
                attendance.put("User", Common.getLoginData(applicationContext()).data!!.loginData!!.user!!.id)
                attendance.put("AuditCode", auditCode)

                attendance.put("DateTime", Common.getDateTime())

                attendance.put("Latitude", vChooseActivity.latitude)
                attendance.put("Longitude", vChooseActivity.longitude)

                Common.writeAuditFile(applicationContext(), attendance.toString(), auditCode, "attendance.txt", true, true, false)

                Common.showToast(applicationContext(), applicationContext().getString(R.string.attSavedSuccess))

                // A null or any value other than "Y" (ignoring case) leaves the activity open.
                if (submit.equals("Y", true)) {
                    instance!!.finish()
                }

                try {
                    progressBox.dialog!!.dismiss()
                    progressBox.dialog!!.hide()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
