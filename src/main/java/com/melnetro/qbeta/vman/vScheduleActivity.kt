/*
 * Runs a cascading audit form. Category, type and brand decide which question bank is fetched,
 * brand narrows the vendors, vendor decides the units, and type, vendor and unit decide which
 * earlier and group audits are listed. Each spinner listener calls a setter that ignores an
 * unchanged key, stores the new key in an s* field and refreshes the lists that depend on it. In
 * edit mode the stored schedule is kept in edit and replayed through the same setters, and it
 * decides which points and audit picks survive those refreshes. Submission checks the fields in a
 * fixed order and posts them, and all network calls go through post().
 */
package com.melnetro.qbeta.vman

import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.Gson
import com.melnetro.qbeta.API
import com.melnetro.qbeta.APIParams
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.MainActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.app.VendorData
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Schedules a VMAN audit (vman/schedule-audit.php), or re-schedules it when opened with "Edit"
 * and "AuditCode" (the stored schedule comes from vman/audit-schedule.php). Category, type, brand,
 * vendor and unit come from the login data; the question bank for category, type and brand from
 * vman/audit-points.php; the vendor's earlier and group audits from vman/get-group-audits.php, and
 * a picked group audit's settings from vman/get-group-audit-details.php.
 */
class vScheduleActivity : BaseActivity() {

    /**
     * Order must match the checkbox ids in init(): index i in both is the same section. These
     * names are what is sent and matched.
     */
    private val SECTIONS = arrayOf("GeneralDetails", "Attendance", "Observations", "Certifications", "SupplyChain")

    /**
     * Empty for a new audit; set only in edit mode, where it turns the request into a re-schedule.
     */
    private var sAuditCode = ""
    /**
     * Keys of the current picks. Empty means nothing is chosen, since every placeholder item has
     * an empty key.
     */
    private var sCategory = ""
    private var sType = ""
    private var sBrand = ""
    private var sVendor = ""
    private var sUnit = ""
    /**
     * Comma-separated point ids, taken from the question bank or from the edited or group audit.
     */
    private var sPoints = ""
    /**
     * Non-null only after the edited schedule has loaded; replies that arrive later consult it.
     */
    private var edit: VendorData? = null

    /**
     * All vendors from the login data; setVendors shows the subset listed on the chosen brand.
     */
    private val alVendors = ArrayList<KeyValue>()

    private lateinit var spCategory: Spinner
    private lateinit var spType: Spinner
    private lateinit var spBrand: Spinner
    private lateinit var spVendor: Spinner
    private lateinit var spUnit: Spinner
    private lateinit var spQuestionsType: Spinner
    private lateinit var spPreviousAudit: Spinner
    private lateinit var spGroupAuditId: Spinner
    private lateinit var llUnit: LinearLayout
    private lateinit var llPreviousAudit: LinearLayout
    private lateinit var llGroupAudit: LinearLayout
    private lateinit var cbGroupAudit: CheckBox
    private lateinit var tvAuditDate: TextView
    private lateinit var tvPoints: TextView
    private lateinit var btnSchedule: Button
    private val cbSections = ArrayList<CheckBox>()

    private lateinit var aaCategory: EditDataSpinnerAdapter
    private lateinit var aaType: EditDataSpinnerAdapter
    private lateinit var aaBrand: EditDataSpinnerAdapter
    private lateinit var aaVendor: EditDataSpinnerAdapter
    private lateinit var aaUnit: EditDataSpinnerAdapter
    private lateinit var aaQuestionsType: EditDataSpinnerAdapter
    private lateinit var aaPreviousAudit: EditDataSpinnerAdapter
    private lateinit var aaGroupAuditId: GroupAuditIdSpinnerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vschedule)
        // Without a network the screen closes at once, before any view is looked up.
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(context, getString(R.string.connected))
            finish()
            return
        }
        init()
        // Both extras are needed for edit mode; otherwise the form starts blank.
        if (intent.hasExtra("Edit") && intent.hasExtra("AuditCode")) {
            sAuditCode = intent.getStringExtra("AuditCode") ?: ""
            btnSchedule.text = getString(R.string.updateSchedule)
            post(APIParams.v_audit_schedule, APIParams.editScheduleParams(sAuditCode)) { kv ->
                kv.data?.vAudits?.let { setEditData(it) }
            }
        }
    }

    private fun init() {
        spCategory = findViewById(R.id.spCategory)
        spType = findViewById(R.id.spType)
        spBrand = findViewById(R.id.spBrand)
        spVendor = findViewById(R.id.spVendor)
        spUnit = findViewById(R.id.spUnit)
        spQuestionsType = findViewById(R.id.spQuestionsType)
        spPreviousAudit = findViewById(R.id.spPreviousAudit)
        spGroupAuditId = findViewById(R.id.spGroupAuditId)
        llUnit = findViewById(R.id.llUnit)
        llPreviousAudit = findViewById(R.id.llPreviousAudit)
        llGroupAudit = findViewById(R.id.llGroupAudit)
        cbGroupAudit = findViewById(R.id.cbGroupAudit)
        tvAuditDate = findViewById(R.id.tvAuditDate)
        tvPoints = findViewById(R.id.tvPoints)
        btnSchedule = findViewById(R.id.btnSchedule)
        // Filled in the same order as SECTIONS.
        for (id in intArrayOf(R.id.cbGeneralDetails, R.id.cbAttendance, R.id.cbObservations, R.id.cbCertifications, R.id.cbSupplyChain)) {
            cbSections.add(findViewById(id))
        }

        // Login data must be present; a missing value throws here.
        val loginData = Common.getLoginData(context).data!!.loginData!!
        aaCategory = EditDataSpinnerAdapter(this)
        // Each list opens with a placeholder whose empty key reads as not selected.
        aaCategory.add(KeyValue("", getString(R.string.category)))
        loginData.protoware?.categories?.forEach { aaCategory.add(KeyValue(it.id.toString(), it.name)) }
        aaType = EditDataSpinnerAdapter(this)
        aaType.add(KeyValue("", getString(R.string.auditType)))
        loginData.protoware?.auditTypes?.forEach { aaType.add(KeyValue(it.id.toString(), it.name)) }
        aaBrand = EditDataSpinnerAdapter(this)
        aaBrand.add(KeyValue("", getString(R.string.selectBrand)))
        loginData.brands?.sortedWith(BrandPositionComparator<Any>())?.forEach { aaBrand.add(KeyValue(it.id.toString(), it.name)) }
        loginData.vendors?.forEach { alVendors.add(KeyValue(it.id.toString(), it.name)) }
        aaVendor = EditDataSpinnerAdapter(this)
        aaUnit = EditDataSpinnerAdapter(this)
        aaQuestionsType = EditDataSpinnerAdapter(this)
        // N and P are the question-type keys that scheduleAudit checks.
        aaQuestionsType.add(KeyValue("N", getString(R.string.newQuestions)))
        aaQuestionsType.add(KeyValue("P", getString(R.string.previousAuditQuestions)))
        aaPreviousAudit = EditDataSpinnerAdapter(this)
        aaGroupAuditId = GroupAuditIdSpinnerAdapter(this)

        spCategory.adapter = aaCategory
        spType.adapter = aaType
        spBrand.adapter = aaBrand
        spVendor.adapter = aaVendor
        spUnit.adapter = aaUnit
        spQuestionsType.adapter = aaQuestionsType
        spPreviousAudit.adapter = aaPreviousAudit
        spGroupAuditId.adapter = aaGroupAuditId
        // Fills the vendor placeholder and the empty unit list before any brand is chosen.
        setVendors()

        // Spinners report their first item when laid out. Its empty key equals the initial field,
        // so the setter returns without sending a request.
        onSelected(spCategory) { setCategory(it) }
        onSelected(spType) { setType(it) }
        onSelected(spBrand) { setBrand(it) }
        onSelected(spVendor) { setVendor(it) }
        onSelected(spUnit) { setUnit(it) }
        onSelected(spQuestionsType) {
            llPreviousAudit.visibility = if (it == "P") View.VISIBLE else View.GONE
        }
        // Picking a group audit copies its settings, except for the edited schedule's own group
        // audit, whose stored settings are already loaded.
        onSelected(spGroupAuditId) { id ->
            if (id != "" && id != edit?.groupAuditId) {
                post(APIParams.get_group_audit_details, APIParams.auditDetailsParams(id)) { kv ->
                    kv.data?.vAudits?.let { setGroupAuditData(it) }
                }
            }
        }
        cbGroupAudit.setOnCheckedChangeListener { _, checked ->
            llGroupAudit.visibility = if (checked) View.VISIBLE else View.GONE
        }

        val calendar = Calendar.getInstance()
        // Defaults to today as yyyy-MM-dd; the zero-based month gets + 1.
        tvAuditDate.text = String.format("%d-%02d-%02d", calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1, calendar[Calendar.DAY_OF_MONTH])
        findViewById<View>(R.id.cvAuditDate).setOnClickListener {
            val cal = Calendar.getInstance()
            DatePickerDialog(this, R.style.DialogTheme, { _, year, month, day ->
                tvAuditDate.text = String.format("%d-%02d-%02d", year, month + 1, day)
            }, cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH]).show()
        }
        btnSchedule.setOnClickListener { scheduleAudit() }
    }

    private fun onSelected(spinner: Spinner, onChange: (String) -> Unit) {
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Passes on the item's key, with null read as empty.
                onChange((spinner.adapter.getItem(position) as KeyValue).key ?: "")
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Reads the current selection directly; it is already updated right after setSelection, before
     * any listener call.
     */
    private fun keyOf(spinner: Spinner): String = (spinner.selectedItem as KeyValue?)?.key ?: ""

    /**
     * Keys are compared ignoring case; no match leaves the spinner where it was.
     */
    private fun select(spinner: Spinner, adapter: ArrayAdapter<KeyValue>, key: String?) {
        for (i in 0 until adapter.count) {
            if (adapter.getItem(i)?.key.equals(key, true)) {
                spinner.setSelection(i)
                return
            }
        }
    }

    private fun setCategory(id: String) {
        // Every setter returns on an unchanged key. This also stops the listener call that follows
        // a programmatic selection from repeating the work.
        if (id == sCategory) return
        sCategory = id
        getPoints()
    }

    private fun setType(id: String) {
        if (id == sType) return
        sType = id
        // Type affects both the question bank and the list of group audits.
        getPoints()
        getGroupAudits()
    }

    /** A brand limits the vendors to those listed on it. */
    private fun setBrand(id: String) {
        if (id == sBrand) return
        sBrand = id
        setVendors()
        getPoints()
    }

    private fun setVendors() {
        // Clearing the vendor also clears the units; the spinner goes back to its placeholder.
        sVendor = ""
        aaVendor.clear()
        aaVendor.add(KeyValue("", getString(R.string.selectVendor)))
        // An unknown or empty brand leaves only the placeholder.
        val brand = Common.getLoginData(context).data?.loginData?.brands?.firstOrNull { it.id.toString() == sBrand }
        if (brand != null) aaVendor.addAll(KeyValue.filter(alVendors, brand.vendors ?: ""))
        spVendor.setSelection(0)
        setUnits()
    }

    private fun setVendor(id: String) {
        if (id == sVendor) return
        sVendor = id
        setUnits()
        getGroupAudits()
    }

    /** The unit row shows only for vendors that have units. */
    private fun setUnits() {
        sUnit = ""
        aaUnit.clear()
        aaUnit.add(KeyValue("", getString(R.string.selectVendorUnit)))
        Common.getLoginData(context).data?.loginData?.vendors?.firstOrNull { it.id.toString() == sVendor }?.units?.forEach {
            aaUnit.add(KeyValue(it.id.toString(), it.name))
        }
        spUnit.setSelection(0)
        // More than one item means at least one real unit besides the placeholder. scheduleAudit
        // requires a unit only while this row is visible.
        llUnit.visibility = if (aaUnit.count > 1) View.VISIBLE else View.GONE
    }

    private fun setUnit(id: String) {
        if (id == sUnit) return
        sUnit = id
        getGroupAudits()
    }

    /** The question bank of the category, type and brand; its point ids are sent as Points (an edited audit keeps its own for its own bank). */
    private fun getPoints() {
        // Points are reset first, so a changed pick shows 0 until the reply comes. They stay empty
        // while any of the three keys is missing.
        sPoints = ""
        tvPoints.text = "0"
        if (sCategory == "" || sType == "" || sBrand == "") return
        post(APIParams.audit_points, APIParams.getAuditPointsParams(sCategory, sType, sBrand)) { kv ->
            val own = edit?.takeIf { "${it.auditCategory}" == sCategory && "${it.auditType}" == sType && "${it.brand}" == sBrand }
            setPoints(own?.auditPoints ?: kv.data?.vAudits?.auditPoints ?: "")
        }
    }

    private fun setPoints(points: String) {
        sPoints = points
        // Counts non-empty ids: '4,7,,9' gives 3, and an empty string gives 0.
        tvPoints.text = points.split(",").count { it != "" }.toString()
    }

    /** The vendor's earlier audits (previous audit) and open group audits of the same type. */
    private fun getGroupAudits() {
        clearGroupAudits()
        // Needs type and vendor; brand and unit are sent even when empty.
        if (sType == "" || sVendor == "") return
        post(APIParams.get_group_audits, APIParams.auditsIdParams(sType, sBrand, sVendor, sUnit)) { kv ->
            clearGroupAudits()
            kv.data?.vAudits?.audits?.forEach { aaPreviousAudit.add(KeyValue(it.auditCode, "${it.auditCode} (${it.auditDate})")) }
            kv.data?.vAudits?.groupAudits?.forEach { aaGroupAuditId.add(KeyValue(it.auditCode, "${it.auditCode} (${it.auditDate})")) }
            // In edit mode the stored previous audit and group audit are reselected once their
            // lists exist.
            edit?.let {
                select(spPreviousAudit, aaPreviousAudit, it.peviousAudit)
                select(spGroupAuditId, aaGroupAuditId, it.groupAuditId)
            }
        }
    }

    private fun clearGroupAudits() {
        aaPreviousAudit.clear()
        aaPreviousAudit.add(KeyValue("", getString(R.string.select)))
        aaGroupAuditId.clear()
        aaGroupAuditId.add(KeyValue("", getString(R.string.select)))
    }

    /** A group audit lends its date, questions, points and sections to this one. */
    private fun setGroupAuditData(data: VendorData) {
        // Empty fields in the group audit leave the form's current values in place.
        if (data.auditDate != "") tvAuditDate.text = data.auditDate
        select(spQuestionsType, aaQuestionsType, data.questionsType)
        if (data.auditPoints != "") setPoints(data.auditPoints)
        setSections(data)
    }

    private fun setSections(data: VendorData) {
        // Uses the list when present; otherwise it splits the comma string.
        val sections = data.auditSections ?: data.sections.split(",")
        // Only a non-blank list changes the checkboxes. Each box is then ticked exactly when its
        // name appears, trimmed and ignoring case; for example, 'GeneralDetails, Observations'
        // ticks boxes 0 and 2 and unticks the rest.
        if (sections.any { it.trim() != "" }) {
            SECTIONS.forEachIndexed { i, name -> cbSections[i].isChecked = sections.any { it.trim().equals(name, true) } }
        }
    }

    /**
     * Fills the form from the stored schedule. The spinners are set in order (brand before
     * vendor before unit), as each one refills the next.
     */
    private fun setEditData(data: VendorData) {
        // Stored first, because the point and group-audit requests started below read it in their
        // replies.
        edit = data
        select(spCategory, aaCategory, data.auditCategory?.toString())
        // Calls the setter directly rather than waiting for the listener, so the next spinner is
        // already refilled before its own selection is made.
        setCategory(keyOf(spCategory))
        select(spType, aaType, data.auditType?.toString())
        setType(keyOf(spType))
        select(spBrand, aaBrand, data.brand?.toString())
        setBrand(keyOf(spBrand))
        select(spVendor, aaVendor, data.vendor?.toString())
        setVendor(keyOf(spVendor))
        select(spUnit, aaUnit, data.unit?.toString())
        setUnit(keyOf(spUnit))
        if (data.auditDate != "") tvAuditDate.text = data.auditDate
        select(spQuestionsType, aaQuestionsType, data.questionsType)
        cbGroupAudit.isChecked = data.groupAudit.equals("Y", true)
        setSections(data)
        // Applied last; a points reply that arrives later also keeps these points, since edit
        // still matches.
        if (data.auditPoints != "") setPoints(data.auditPoints)
    }

    private fun scheduleAudit() {
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(context, getString(R.string.connected))
            return
        }
        // Checked sections in SECTIONS order, e.g. 'GeneralDetails,Observations'.
        val sections = SECTIONS.filterIndexed { i, _ -> cbSections[i].isChecked }.joinToString(",")
        val questionsType = keyOf(spQuestionsType)
        val previousAudit = if (questionsType == "P") keyOf(spPreviousAudit) else ""
        val groupAuditId = if (cbGroupAudit.isChecked) keyOf(spGroupAuditId) else ""
        // Only the first failing check is reported.
        val message = when {
            sCategory == "" -> R.string.selectCategoryFirst
            sType == "" -> R.string.selectAuditTypeFirst
            sBrand == "" -> R.string.pleaseSelectTheBrand
            sVendor == "" -> R.string.pleaseSelectTheVendor
            sUnit == "" && llUnit.visibility == View.VISIBLE -> R.string.selectVendorUnitFirst
            questionsType == "P" && previousAudit == "" -> R.string.selectPreviousAuditFirst
            // Points count only for new questions; for P the previous audit is required instead,
            // and an empty points string is sent.
            questionsType == "N" && sPoints == "" -> R.string.noPointExist
            cbGroupAudit.isChecked && groupAuditId == "" -> R.string.selectGroupAuditFirst
            sections == "" -> R.string.selectSectionsFirst
            else -> 0
        }
        if (message != 0) {
            Common.showToast(context, getString(message))
            return
        }
        // Disabled until the request finishes, so a double tap does not post twice; onDone enables
        // it again.
        btnSchedule.isEnabled = false
        val params = APIParams.getVmanScheduleParams(
            context, sAuditCode, sCategory, sType, sBrand, sVendor, sUnit, tvAuditDate.text.toString(), questionsType,
            previousAudit, if (questionsType == "N") sPoints else "", if (cbGroupAudit.isChecked) "Y" else "N", groupAuditId, sections
        )
        post(APIParams.schedule_audit, params, { btnSchedule.isEnabled = true }) {
            Common.showToast(context, getString(if (sAuditCode == "") R.string.inspectionScheduledSuccessfully else R.string.inspectionRescheduledSuccessfully))
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP returns to an existing MainActivity and removes the screens above it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            Common.isPastAuditCalled = false
            startActivity(intent)
            finish()
        }
    }

    /**
     * Posts a request; a 200 reply goes to onOk on the UI thread, any other status shows the
     * server's message. onDone runs after every reply or failure.
     */
    private fun post(script: String, params: ContentValues, onDone: () -> Unit = {}, onOk: (KeyValue) -> Unit) {
        // If the progress box fails to show, the error is printed and the request still goes out.
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A new client for each call, with a 100 s connect timeout and a 300 s read timeout.
        val client = OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(300, TimeUnit.SECONDS).build()
        // API.POST must return a request; null throws here.
        client.newCall(API.POST(applicationContext, script, params)!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A failure shows nothing to the user; it only runs onDone and closes the box.
                runOnUiThread {
                    onDone()
                    dismiss(progressBox)
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp thread; parsing and UI work move to the UI
                // thread.
                val sResponse = response.body?.string()
                Log.e("response", "$script : $sResponse")
                runOnUiThread {
                    try {
                        val kv = Gson().fromJson(sResponse, KeyValue::class.java)
                        // The logout flag is copied from every parsed reply, whatever its status.
                        Common.LOGOUT = kv.logout
                        if (kv.status == 200) onOk(kv) else Common.showToast(context, kv.message)
                    } catch (e: Exception) {
                        Log.e("Exception --$script", e.toString())
                        e.printStackTrace()
                    }
                    // Runs even when parsing or onOk throws, since the exception is caught above.
                    onDone()
                    dismiss(progressBox)
                }
            }
        })
    }

    private fun dismiss(progressBox: ProgressBox) {
        try {
            // Both calls are guarded, so a dialog that is already gone only prints a trace.
            progressBox.dialog.hide()
            progressBox.dialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
