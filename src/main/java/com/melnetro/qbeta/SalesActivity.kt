/*
 * Runs the screen where an auditor starts or resumes the packing and labeling checks for one audit
 * code, or views their saved results in report mode. onCreate copies the audit code, report flag
 * and section id from the intent into the SaveData view model on first creation only. restoreData
 * then reloads that state on every creation, init binds and fills the fields and picks the layout
 * from the report's splFeatures, and eventCall wires the buttons and the auto-fill watchers.
 * Starting a check validates the counts, writes packaging.txt or labeling.txt as SalesData JSON
 * and opens PackagingActivity, and onResume reads those files back into the fields.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.viewModels

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.app.AQL_PL
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.Reports
import com.melnetro.qbeta.models.SaveData

import java.io.File

import org.json.JSONException
import org.json.JSONObject

class SalesActivity : BaseActivity() {

    lateinit var btnPictures: Button
    lateinit var etLabelingSampleSize: EditText
    lateinit var etLabelingTotalCartons: EditText
    lateinit var etPackingSampleSize: EditText
    lateinit var etPackingTotalCartons: EditText

    /**
     * While true, the packing total watcher ignores changes. The labeling watcher sets it before
     * mirroring its value into the packing fields, and a posted Handler callback clears it 1000 ms
     * later.
     */
    var isCartonValueSet: Boolean = false
    /**
     * While true, the labeling total watcher ignores changes. The packing watcher sets and clears
     * it the same way isCartonValueSet is set and cleared.
     */
    var isLabelValueSet: Boolean = false
    /**
     * True only when the intent's "Report" extra is true. It makes the screen read-only, sources
     * the numbers from auditDataReport and sends the buttons to PLReportActivity instead of
     * starting an audit.
     */
    var isReport = false
    lateinit var llViewMore: LinearLayout
    lateinit var tvAuditCode: TextView
    /**
     * Audit data used in editing mode for the report id lookup and the view-more panel.
     */
    var auditData: Audits = Audits()
    /**
     * Saved report data, loaded only in report mode, that supplies the packaging and labeling
     * counts, details and images.
     */
    var auditDataReport: AuditData = AuditData()
    /**
     * Key for every audit file read or written here and for every extra passed on. It stays empty
     * until onCreate or restoreData sets it.
     */
    private  var sAuditCode: String = ""
    /**
     * Code copied from the matching report in init. "A" shows both the pictures and entries
     * sections, "E" shows entries only, and "P" shows pictures only and jumps straight to
     * AdditionalImagesActivity.
     */
    var splFeatures: String = ""
    /**
     * The view model survives configuration changes, so the values copied into it on first
     * creation are still there when savedInstanceState is non-null.
     */
    val saveData: SaveData by viewModels()
    var sectionId : String = ""

    /**
     * The call order matters: restoreData must fill sAuditCode and isReport before init reads
     * them, and init must bind the EditTexts before eventCall attaches watchers to them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, layout = R.layout.activity_sales)
        // Runs only on first creation, so a recreation keeps the view model's state. A missing
        // AuditCode extra makes !! throw, and the catch leaves auditCode empty.
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                sAuditCode = intent.getStringExtra("AuditCode")!!
                saveData.auditCode = sAuditCode
                auditData = Common.getAuditData(context, sAuditCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The flag takes the extra's value, so a "Report" extra of false keeps editing mode even
        // though the report data was loaded.
        if (intent.hasExtra("Report") && savedInstanceState == null) {
            auditDataReport = Common.getReportAuditData(context, sAuditCode)
            isReport = intent.getBooleanExtra("Report", false)
            saveData.isReport = isReport
        }
        if (intent.hasExtra("SectionId") && savedInstanceState == null) {
            sectionId = intent.getStringExtra("SectionId")!!
            saveData.sectionId = sectionId
        }
        // Runs on every creation and is the single place the fields are read back from saveData,
        // so fresh and recreated activities end up in the same state.
        restoreData()
        init()
        eventCall()
    }

    /**
     * auditData is reloaded every time, while the report data is loaded only when the restored
     * flag is true.
     */
    private fun restoreData() {
        sAuditCode = saveData.auditCode
        try {
            auditData = Common.getAuditData(context, sAuditCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        isReport = saveData.isReport
        if (isReport) {
            auditDataReport = Common.getReportAuditData(context, sAuditCode)
        }
        sectionId = saveData.sectionId
    }

    /**
     * Wires the three buttons and, when carton AQL checking is on, the watchers that derive sample
     * sizes. The packing and labeling handlers differ only in their fields, file name and the Pack
     * extra.
     */
    private fun eventCall() {
        findViewById<Button>(R.id.btnStartPackingAudit).setOnClickListener {
            // In report mode the button opens PLReportActivity with Pack=true, or shows a toast
            // when the report has no packaging details.
            if (isReport) {
                if (auditDataReport.packaging!!.details!!.isEmpty()) {
                    Common.showToast(context, getString(R.string.Datanotavailable))
                    return@setOnClickListener
                }
                val intent = Intent(context, PLReportActivity::class.java)
                intent.putExtra("AuditCode", sAuditCode)
                intent.putExtra("Pack", true)
                startActivity(intent)
                return@setOnClickListener
            }
            // trim { it <= ' ' } strips spaces and control characters at both ends. A blank field
            // becomes 0 without parsing.
            val totalCartons = etPackingTotalCartons.text.toString().trim { it <= ' ' }
            val sampleSize = etPackingSampleSize.text.toString().trim { it <= ' ' }
            var iTotalCartons = 0
            var iSampleSize = 0

            // A non-numeric total throws before the sample is parsed, so both values stay 0. A
            // non-numeric sample leaves only the sample at 0.
            try {
                iTotalCartons = if(!totalCartons.equals("", true)) totalCartons.toInt() else 0
                iSampleSize = if(!sampleSize.equals("", true) ) sampleSize.toInt() else 0
            } catch (e: Exception) {
                e.printStackTrace()
            }

            when {
                iTotalCartons <= 0 -> {
                    Common.showToast(context, getString(R.string.PleaseentertheNoofTotalCartons))
                    etPackingTotalCartons.requestFocus()
                }
                iSampleSize <= 0 -> {
                    Common.showToast(context, getString(R.string.PleaseentertheNoofCartonsPicked))
                    etPackingSampleSize.requestFocus()
                }
                iSampleSize > iTotalCartons -> {
                    Common.showToast(context, getString(R.string.TheNoofCartonsPickedcannot))
                    etPackingSampleSize.requestFocus()
                }
                else -> {
                    // Disabling the button blocks a second tap while the file is written.
                    // startPackingLabeling re-enables both start buttons only after a successful
                    // write.
                    findViewById<Button>(R.id.btnStartPackingAudit).isEnabled = false
                    startPackingLabeling("packaging.txt")
                }
            }
        }

        // Mirrors the packing handler, but uses the labeling fields, labeling.txt and Pack=false
        // for the report view.
        findViewById<Button>(R.id.btnStartLabelingAudit).setOnClickListener {
            if (isReport) {
                if (auditDataReport.labeling!!.details!!.isEmpty()) {
                    Common.showToast(context, getString(R.string.Datanotavailable))
                    return@setOnClickListener
                }
                val intent = Intent(context, PLReportActivity::class.java)
                intent.putExtra("AuditCode", sAuditCode)
                intent.putExtra("Pack", false)
                startActivity(intent)
                return@setOnClickListener
            }
            val totalCartons = etLabelingTotalCartons.text.toString().trim { it <= ' ' }
            val sampleSize = etLabelingSampleSize.text.toString().trim { it <= ' ' }
            var iTotalCartons = 0
            var iSampleSize = 0

            try {
                iTotalCartons = if(!totalCartons.equals("", true)) totalCartons.toInt() else 0
                iSampleSize = if(!sampleSize.equals("", true) ) sampleSize.toInt() else 0
            } catch (e: Exception) {
                e.printStackTrace()
            }

            when {
                iTotalCartons <= 0 -> {
                    Common.showToast(context, getString(R.string.PleaseentertheNoofTotalCartons))
                    etLabelingTotalCartons.requestFocus()
                }
                iSampleSize <= 0 -> {
                    Common.showToast(context, getString(R.string.PleaseentertheNoofCartonsPicked))
                    etLabelingSampleSize.requestFocus()
                }
                iSampleSize > iTotalCartons -> {
                    Common.showToast(context, getString(R.string.TheNoofCartonsPickedcannot))
                    etLabelingSampleSize.requestFocus()
                }
                else -> {
                    findViewById<Button>(R.id.btnStartLabelingAudit).isEnabled = false
                    startPackingLabeling("labeling.txt")
                }
            }
        }

        // In report mode, an empty image list stops here with a toast. Otherwise the section id,
        // Pack "Y" and the audit code are forwarded, plus Report=true in report mode.
        findViewById<Button>(R.id.btnPictures).setOnClickListener {
            if (isReport) {
                if (auditDataReport.packagingLabelingImages!!.isEmpty()) {
                    Common.showToast(context, getString(R.string.Datanotavailable))
                    return@setOnClickListener
                }
            }
            val intent = Intent(context, AdditionalImagesActivity::class.java)
            if (isReport) {
                intent.putExtra("Report", true)
            }
            intent.putExtra("SectionId", sectionId)
            intent.putExtra("Pack", "Y")
            intent.putExtra("AuditCode", sAuditCode)
            startActivity(intent)
        }

        // The directory is resolved the same way startPackingLabeling and onResume resolve it. The
        // watchers check the files' existence on each keystroke, not once here.
        val auditDir = Common.getAuditDir(applicationContext, sAuditCode, !isReport)
        val fLabeling = File(auditDir, "labeling.txt")
        val fPacking = File(auditDir, "packaging.txt")

        val loginData = Common.getLoginData(context)
        // This local shadows the splFeatures field. It holds cartonsAqlCheck from the report whose
        // id matches as a case-insensitive string, and "N" when none matches. In report mode a
        // null reportId compares as the text "null".
        val splFeatures: String? = if (isReport) {
            val reports = loginData.data!!.loginData!!.quonda!!.reports!!
            var cartons: String? = "N"
            for (report in reports) {
                if ((auditDataReport.auditDetails?.reportId).toString().equals(report.id.toString(), true)) {
                    cartons = report.cartonsAqlCheck
                    break
                }
            }
            cartons
        } else {
            val reports = loginData.data!!.loginData!!.quonda!!.reports!!
            var cartons: String? = "N"
            for (report in reports) {
                if (auditData.reportId.toString().equals(report.id.toString(), true)) {
                    cartons = report.cartonsAqlCheck
                    break
                }
            }
            cartons
        }

        // With carton AQL checking on, the sample sizes are computed rather than typed, so both
        // sample fields are locked and the total watchers fill them.
        if (splFeatures.equals("Y", true)) {
            etPackingSampleSize.isEnabled = false
            etLabelingSampleSize.isEnabled = false
            etPackingSampleSize.isFocusable = false
            etLabelingSampleSize.isFocusable = false

            // On each edit of the packing total, parses it and derives the sample size with
            // AQL_PL.charType(iValue, false). It copies both numbers into the labeling fields only
            // if labeling.txt does not exist yet and the labeling total is not being edited.
            etPackingTotalCartons.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    Handler().postDelayed({ }, 2000)
                    if (!isCartonValueSet) {
                        try {
                            val iValue = etPackingTotalCartons.text.toString().toInt()
                            // Entering 0 empties the field. That setText re-runs this watcher with
                            // "", which fails to parse and clears the sample size through the
                            // catch.
                            if (iValue == 0) {
                                etPackingTotalCartons.setText("")
                                return
                            }
                            val value = AQL_PL.charType(iValue, false)
                            etPackingSampleSize.setText(value.toString())
                            if (!fLabeling.exists()) {
                                if (!etLabelingTotalCartons.hasFocus()) {
                                    // Mirror the value into the labeling fields without triggering their watcher
                                    isLabelValueSet = true
                                    etLabelingTotalCartons.setText(iValue.toString())
                                    etLabelingSampleSize.setText(value.toString())
                                    // TextWatcher callbacks run inside setText, so the flag is
                                    // already true while the two setText calls above fire the
                                    // labeling watcher. The delayed reset only reopens it
                                    // afterwards.
                                    Handler().postDelayed({ isLabelValueSet = false }, 1000)
                                }
                            }
                        } catch (e: Exception) {
                            // Reached for an empty or unparsable total, such as the field just
                            // emptied. It clears the derived sample and, under the same file and
                            // focus conditions, the labeling fields.
                            etPackingSampleSize.setText("")
                            if (!fLabeling.exists()) {
                                if (!etLabelingTotalCartons.hasFocus()) {
                                    etLabelingTotalCartons.setText("")
                                    etLabelingSampleSize.setText("")
                                }
                            }
                        }
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(s: Editable) {}
            })

            // Same logic as the packing watcher with the roles swapped. It mirrors into the
            // packing fields only while packaging.txt is absent and the packing total is not
            // focused.
            etLabelingTotalCartons.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (!isLabelValueSet) {
                        try {
                            val iValue = etLabelingTotalCartons.text.toString().toInt()
                            if (iValue == 0) {
                                etLabelingTotalCartons.setText("")
                                return
                            }
                            val value = AQL_PL.charType(iValue, false)
                            etLabelingSampleSize.setText(value.toString())
                            if (!fPacking.exists()) {
                                if (!etPackingTotalCartons.hasFocus()) {
                                    // Mirror the value into the packing fields without triggering their watcher
                                    isCartonValueSet = true
                                    etPackingTotalCartons.setText(iValue.toString())
                                    etPackingSampleSize.setText(value.toString())
                                    Handler().postDelayed({ isCartonValueSet = false }, 1000)
                                }
                            }
                        } catch (e: Exception) {
                            etLabelingSampleSize.setText("")
                            if (!fPacking.exists()) {
                                if (!etPackingTotalCartons.hasFocus()) {
                                    etPackingTotalCartons.setText("")
                                    etPackingSampleSize.setText("")
                                }
                            }
                        }
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(s: Editable) {

                }
            })
        }

    }

    /**
     * Loads or creates the SalesData for packaging.txt or labeling.txt, trims it to the current
     * sample size, stores the entered counts, writes it back and opens PackagingActivity. It is
     * only reached outside report mode, because report taps return earlier.
     */
    private fun startPackingLabeling(file: String) {
        val auditDir = Common.getAuditDir(applicationContext, sAuditCode, !isReport)
        val file1 = File(auditDir, file)
        val loginData = Common.getLoginData(context)
        var salesData = SalesData()
        if (file1.exists()) {
            val gson1 = Gson()
            // An existing file is read as the starting state, so resumed audits keep their
            // details, result and start time.
            salesData = gson1.fromJson(
                Common.readAuditFile(
                    context,
                    sAuditCode,
                    file1.name
                ), SalesData::class.java
            )
        }
        // A new file starts with the logged-in user's id, identical start and end times, Checked
        // "0" and an empty details list. TotalCartons and SampleSize are filled further down.
        if (!file1.exists()) {
            salesData.user = loginData.data!!.loginData!!.user!!.id
            salesData.auditCode = sAuditCode
            salesData.auditResult = ""
            salesData.comments = ""
            salesData.startDateTime = Common.getDateTime()
            salesData.endDateTime = Common.getDateTime()
            salesData.checked = "0"
            salesData.details = ArrayList()
        } else {
            // When the sample size shrinks, keep the first entries and delete the defect files of the rest
            if (file.equals("labeling.txt", true)) {
                // Example: a stored SampleSize of 10 with 6 now entered keeps entries 0 to 5,
                // copying their index, carton number and result. For entries 6 to 9 it deletes
                // every file listed for "labeling-" plus the entry's index, along with that file's
                // picture. A larger or equal sample leaves the details untouched.
                if (etLabelingSampleSize.text.toString()
                        .toInt() < salesData.sampleSize!!.toInt()
                ) {
                    val sl = SalesData()
                    sl.details = ArrayList()
                    for (i in salesData.details!!.indices) {
                        if (i < etLabelingSampleSize.text.toString().toInt()) {
                            val d = Details()
                            d.index = salesData.details!![i].index
                            d.cartonNo = salesData.details!![i].cartonNo
                            d.result = salesData.details!![i].result
                            sl.details!!.add(d)
                        } else {
                            // The third argument true matches !isReport here, since this method
                            // never runs in report mode.
                            val dir = Common.getAuditDir(context, sAuditCode, true)
                            val ll = Common.listOfFiles(
                                context,
                                sAuditCode,
                                "labeling-" + salesData.details!![i].index
                            )!!
                            for (j in ll.indices) {
                                val file2 = File(dir, ll[j])
                                if (file2.exists()) {
                                    val gson = Gson()
                                    val data = gson.fromJson(
                                        Common.readAuditFile(
                                            context,
                                            sAuditCode,
                                            file2.name
                                        ), PackagingDefectActivity.DefectData::class.java
                                    )
                                    // The picture is deleted before its defect JSON because the
                                    // picture's name is only known from that JSON.
                                    val file3 = File(dir, data.picture)
                                    if (file3.exists()) {
                                        file3.delete()
                                    }
                                    file2.delete()
                                }
                            }
                        }
                    }
                    Log.e("salesData", Gson().toJson(sl.details))
                    salesData.details = sl.details
                }
            } else {
                // Same trimming as for labeling, applied to packaging entries and to files listed
                // for "packaging-" plus the index.
                if (etPackingSampleSize.text.toString()
                        .toInt() < salesData.sampleSize!!.toInt()
                ) {
                    val sl = SalesData()
                    sl.details = ArrayList()
                    for (i in salesData.details!!.indices) {
                        if (i < etPackingSampleSize.text.toString().toInt()) {
                            val d = Details()
                            d.index = salesData.details!![i].index
                            d.cartonNo = salesData.details!![i].cartonNo
                            d.result = salesData.details!![i].result
                            sl.details!!.add(d)
                        } else {
                            val dir = Common.getAuditDir(context, sAuditCode, true)
                            val ll = Common.listOfFiles(
                                context,
                                sAuditCode,
                                "packaging-" + salesData.details!![i].index
                            )!!
                            for (j in ll.indices) {
                                val file2 = File(dir, ll[j])
                                if (file2.exists()) {
                                    val gson = Gson()
                                    val data = gson.fromJson(
                                        Common.readAuditFile(
                                            context,
                                            sAuditCode,
                                            file2.name
                                        ), PackagingDefectActivity.DefectData::class.java
                                    )
                                    val file3 = File(dir, data.picture)
                                    if (file3.exists()) {
                                        file3.delete()
                                    }
                                    file2.delete()
                                }
                            }
                        }
                    }
                    Log.e("salesData", Gson().toJson(sl.details))
                    salesData.details = sl.details
                }
            }
        }

        // The counts are copied both into the intent and into salesData, so the saved file always
        // matches the fields at the moment of launch.
        val intent = Intent(applicationContext, PackagingActivity::class.java)
        intent.putExtra("FileName", file1.name)
        if (file.equals("labeling.txt", true)) {
            intent.putExtra("TotalCartons", etLabelingTotalCartons.text.toString())
            intent.putExtra("SampleSize", etLabelingSampleSize.text.toString())
            salesData.totalCartons = etLabelingTotalCartons.text.toString()
            salesData.sampleSize = etLabelingSampleSize.text.toString()
        } else {
            intent.putExtra("TotalCartons", etPackingTotalCartons.text.toString())
            intent.putExtra("SampleSize", etPackingSampleSize.text.toString())
            salesData.totalCartons = etPackingTotalCartons.text.toString()
            salesData.sampleSize = etPackingSampleSize.text.toString()
        }

        val gson = Gson()
        // The next activity opens only if the write succeeds. On failure, the button disabled by
        // the click stays disabled.
        if (Common.writeAuditFile(
                context,
                gson.toJson(salesData),
                sAuditCode,
                file1.name,
                true,
                true,
                true
            )
        ) {
            findViewById<Button>(R.id.btnStartPackingAudit).isEnabled = true
            findViewById<Button>(R.id.btnStartLabelingAudit).isEnabled = true
            intent.putExtra("AuditCode", sAuditCode)
            startActivity(intent)
        }

    }

    /**
     * Binds the views, then fills and locks the fields for the CheckReport and report modes, caps
     * their length and applies the report's splFeatures layout.
     */
    private fun init() {

        btnPictures = findViewById(R.id.btnPictures)
        etPackingTotalCartons = findViewById(R.id.etPackingTotalCartons)
        etLabelingSampleSize = findViewById(R.id.etLabelingSampleSize)
        etLabelingTotalCartons = findViewById(R.id.etLabelingTotalCartons)
        etPackingSampleSize = findViewById(R.id.etPackingSampleSize)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)
        if (!isReport) {
            Common.setViewMore(context, llViewMore, auditData)
        }
        tvAuditCode.text = getString(R.string.inspectionCode) + " " + sAuditCode

        // With CheckReport, the fields are filled from the PackagingJSON and LabelingJSON extras.
        // inputType 0 stops keyboard editing, and a malformed or missing key leaves the remaining
        // fields unset.
        if (intent.hasExtra("CheckReport")) {
            findViewById<Button>(R.id.btnStartPackingAudit).setText(R.string.Packing)
            findViewById<Button>(R.id.btnPictures).setText(getString(R.string.PackingLabelingPictures) + " >>")
            findViewById<Button>(R.id.btnStartLabelingAudit).setText(R.string.Labeling)
            etPackingTotalCartons.inputType = 0
            etPackingSampleSize.inputType = 0
            etLabelingTotalCartons.inputType = 0
            etLabelingSampleSize.inputType = 0
            try {
                val packagingObject = JSONObject(intent.getStringExtra("PackagingJSON"))
                val labelingObject = JSONObject(intent.getStringExtra("LabelingJSON"))
                etPackingTotalCartons.setText(packagingObject.getString("TotalCartons"))
                etPackingSampleSize.setText(packagingObject.getString("SampleSize"))
                etLabelingTotalCartons.setText(labelingObject.getString("TotalCartons"))
                etLabelingSampleSize.setText(labelingObject.getString("SampleSize"))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // Report mode shows the saved report counts and hides the view-more panel, which is only
        // filled in editing mode.
        if (isReport) {
            findViewById<Button>(R.id.btnStartPackingAudit).setText(R.string.Packing)
            btnPictures.text = getString(R.string.PackingLabelingPictures) + " >>"
            findViewById<Button>(R.id.btnStartLabelingAudit).setText(R.string.Labeling)
            findViewById<EditText>(R.id.etPackingTotalCartons).inputType = 0
            findViewById<EditText>(R.id.etPackingSampleSize).inputType = 0
            findViewById<EditText>(R.id.etLabelingTotalCartons).inputType = 0
            findViewById<EditText>(R.id.etLabelingSampleSize).inputType = 0
            findViewById<EditText>(R.id.etPackingTotalCartons).setText(
                auditDataReport.packaging!!.totalCartons.toString()
            )
            findViewById<EditText>(R.id.etPackingSampleSize).setText(
                auditDataReport.packaging!!.sampleSize.toString()
            )
            findViewById<EditText>(R.id.etLabelingTotalCartons).setText(
                auditDataReport.labeling!!.totalCartons.toString()
            )
            findViewById<EditText>(R.id.etLabelingSampleSize).setText(
                auditDataReport.labeling!!.sampleSize.toString()
            )
            llViewMore.visibility = View.INVISIBLE
        }

        // Eight characters allow at most 99,999,999, which stays below Int.MAX_VALUE
        // (2,147,483,647), so the toInt calls cannot overflow. These assignments replace any
        // filters set earlier on the fields.
        etPackingTotalCartons.filters = arrayOf<InputFilter>(LengthFilter(8))
        etLabelingSampleSize.filters = arrayOf<InputFilter>(LengthFilter(8))
        etLabelingTotalCartons.filters = arrayOf<InputFilter>(LengthFilter(8))
        etPackingSampleSize.filters = arrayOf<InputFilter>(LengthFilter(8))
        // The report is matched by id as a case-insensitive string. If none matches, splFeatures
        // stays "" and the layout's default visibility is kept.
        val loginData = Common.getLoginData(context)
        val reports: List<Reports> = loginData.data!!.loginData!!.quonda!!.reports!!
        if (isReport) {
            for (i in reports.indices) {
                if (auditDataReport.auditDetails?.reportId.toString().equals(
                        reports[i].id.toString(), true
                    )
                ) {
                    splFeatures = reports[i].splFeatures
                    break
                }
            }
        } else {
            for (i in reports.indices) {
                if (auditData.reportId.toString().equals(reports[i].id.toString(), true)) {
                    splFeatures = reports[i].splFeatures
                    break
                }
            }
        }
        if (splFeatures != "") {
            if (splFeatures.equals("A", true)) {
                findViewById<View>(R.id.llPics).visibility = View.VISIBLE
                findViewById<View>(R.id.llEntries).visibility = View.VISIBLE
            } else if (splFeatures.equals("E", true)) {
                findViewById<View>(R.id.llPics).visibility = View.GONE
                findViewById<View>(R.id.llEntries).visibility = View.VISIBLE
            } else if (splFeatures.equals("P", true)) {
                findViewById<View>(R.id.llPics).visibility = View.VISIBLE
                findViewById<View>(R.id.llEntries).visibility = View.GONE
                // In report mode with no images, it shows a toast and returns without finishing,
                // so the screen stays open with entries hidden. Otherwise it opens the pictures
                // screen and closes this one.
                if (isReport) {
                    if (auditDataReport.packagingLabelingImages!!.isEmpty()) {
                        Common.showToast(context, getString(R.string.Datanotavailable))
                        return
                    }
                }
                val intent = Intent(context, AdditionalImagesActivity::class.java)
                if (isReport) {
                    intent.putExtra("Report", true)
                }
                intent.putExtra("Pack", "Y")
                intent.putExtra("AuditCode", sAuditCode)
                intent.putExtra("SectionId", sectionId)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * JSON shape of packaging.txt and labeling.txt. SerializedName maps each property to its
     * capitalised key. All values are nullable strings, and SampleSize is parsed with toInt when
     * entries are trimmed.
     */
    class SalesData {
        @SerializedName("AuditCode")
        var auditCode: String? = null

        @SerializedName("AuditResult")
        var auditResult: String? = null

        @SerializedName("Checked")
        var checked: String? = null

        @SerializedName("Comments")
        var comments: String? = null

        @SerializedName("Details")
        var details: MutableList<Details>? = null

        @SerializedName("EndDateTime")
        var endDateTime: String? = null

        @SerializedName("SampleSize")
        var sampleSize: String? = null

        @SerializedName("StartDateTime")
        var startDateTime: String? = null

        @SerializedName("TotalCartons")
        var totalCartons: String? = null

        @SerializedName("User")
        var user: String? = null
    }

    /**
     * One sampled carton. Index is the key used to find the carton's defect files, so trimming
     * copies it unchanged.
     */
    class Details {
        @SerializedName("CartonNo")
        var cartonNo: String? = null

        @SerializedName("Index")
        var index: String? = null

        @SerializedName("Result")
        var result: String? = null
    }

    /**
     * Runs after onCreate and on every return from PackagingActivity. Each existing file switches
     * its button to the resume label and refills its fields. With carton AQL checking on, setting
     * the total fires its watcher, which recomputes the sample size that was just set.
     */
    override fun onResume() {
        super.onResume()
        val auditDir = Common.getAuditDir(applicationContext, sAuditCode, !isReport)
        val fPacking = File(auditDir, "packaging.txt")
        val fLabeling = File(auditDir, "labeling.txt")
        if (fPacking.exists()) {
            findViewById<Button>(R.id.btnStartPackingAudit).text = getString(R.string.resumePacking)
            val gson = Gson()
            val data = gson.fromJson(
                Common.readAuditFile(
                    context,
                    sAuditCode,
                    fPacking.name
                ), SalesData::class.java
            )
            etPackingSampleSize.setText(data.sampleSize)
            etPackingTotalCartons.setText(data.totalCartons)
        }
        if (fLabeling.exists()) {
            findViewById<Button>(R.id.btnStartLabelingAudit).text =
                getString(R.string.resumeLabeling)
            val gson = Gson()
            val data = gson.fromJson(
                Common.readAuditFile(
                    context,
                    sAuditCode,
                    fLabeling.name
                ), SalesData::class.java
            )
            etLabelingSampleSize.setText(data.sampleSize)
            etLabelingTotalCartons.setText(data.totalCartons)
        }

    }
}
