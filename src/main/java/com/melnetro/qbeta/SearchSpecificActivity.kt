/*
 * Collects criteria for one of four searches (PO, Style, Inspection or Activity), chosen by the
 * "check" extra, checks them, and opens a results screen with them as extras. onCreate calls init,
 * which binds the views and runs setAvailableData to shape the layout and fill the brand, vendor
 * and auditor lists from login data; eventCall then attaches the listeners. Brand, vendor and
 * auditor choices go out to SearchableListActivity and come back through onActivityResult. The
 * chosen id is kept in contentDescription, which the search handler reads back. A picked date
 * range is held in startDate and endDate as milliseconds, with 0 meaning no range.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class SearchSpecificActivity : BaseActivity() {
    /**
     * Vendors offered for the current brand; empty until a brand is chosen, and rebuilt by
     * setBrandDependentData each time the brand changes.
     */
    private val alVendors = ArrayList<KeyValue>()
    private val alBrands = ArrayList<KeyValue>()
    /**
     * Formatted yyyy-MM-dd dates sent with a search; the PO, Inspection and Activity branches
     * reset both to empty before deciding whether a range applies.
     */
    private var sFromDate = ""
    private var sToDate = ""
    /**
     * Search kind copied from the "check" extra in setAvailableData; every comparison with it
     * ignores case.
     */
    var sCheck = ""
    /**
     * Request codes for startActivityForResult; onActivityResult tells the three selections apart
     * only by these values, so they must stay distinct.
     */
    private val SELECT_VENDOR = 22222
    private val SELECT_BRAND = 33333
    private val SELECT_AUDITOR = 22213

    var tvSpecificSearch: TextView? = null
    var llBrand: LinearLayout? = null
    var llVendor: LinearLayout? = null
    var llPoSearch: LinearLayout? = null
    var tvAuditor: TextView? = null
    var cvAuditor: CardView? = null
    var rvAuditor: RecyclerView? = null
    var elAuditor: ExpandableLayout? = null
    var ivAuditor: ImageView? = null
    var tvBrand: TextView? = null
    var tvVendor: TextView? = null
    var tvAndOr: TextView? = null
    var cvBrand: CardView? = null
    var cvVendor: CardView? = null
    var btnDateRange: Button? = null
    var btnSearch: Button? = null

    /**
     * alBrandVendors holds one entry per brand, keyed by brand id, whose value is that brand's
     * vendors field; lBrandVendors holds every vendor as id and name, and is the pool that
     * KeyValue.filter draws a brand's vendors from.
     */
    private val alBrandVendors = ArrayList<KeyValue>()
    private val lBrandVendors = ArrayList<KeyValue>()
    /**
     * Auditors from the login data, sorted once after loading and offered by the auditor selector.
     */
    var alAuditors = ArrayList<KeyValue>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // init must run before eventCall, because the listeners dereference the views that init
        // binds with !!.
        super.onCreate(savedInstanceState, R.layout.activity_search_specific)
        init()
        eventCall()
    }

    private fun eventCall() {
        // The current brand id is passed along so the list screen can mark the present choice.
        llBrand!!.setOnClickListener {
            gotoSelectionScreen(alBrands, cvBrand!!.contentDescription.toString(),getString(R.string.selectBrand),SELECT_BRAND)
        }

        llVendor!!.setOnClickListener {
            // A brand id of "0" counts as no brand, the same as in setBrandDependentData, so the
            // vendor list is never opened before it has been filled.
            if ((cvBrand!!.contentDescription.toString() == "" || cvBrand!!.contentDescription.toString() == "0" )){
                Common.showToast(context,getString(R.string.selectBrandFirst))
                return@setOnClickListener
            }
            gotoSelectionScreen(alVendors, cvVendor!!.contentDescription.toString(),getString(R.string.selectVendor),SELECT_VENDOR)
        }

        cvAuditor!!.setOnClickListener{
            gotoSelectionScreen(alAuditors, cvAuditor!!.contentDescription.toString(),getString(R.string.selectInspector),SELECT_AUDITOR)
        }

        btnDateRange!!.setOnClickListener {
            datePickerDialog()
        }
        // Network availability is checked first; each branch then validates its own fields in
        // order and returns at the first failure with a toast.
        btnSearch!!.setOnClickListener {
            if (!Common.isNetworkAvailable(this@SearchSpecificActivity)) {
                Common.showToast(context, getString(R.string.connected))
                return@setOnClickListener
            }
            if (sCheck.equals("PO", true)) {
                sFromDate = ""
                sToDate = ""
                val searchText = findViewById<EditText>(R.id.etSearch).text.toString()
                // With no PO number, the search is refused only when vendor, brand and date range
                // are all unset; any one of them lets it go on to the checks below.
                if (searchText.equals("", true)) {
                    if (cvVendor!!.contentDescription.toString().equals("", true) && cvBrand!!.contentDescription.toString().equals("", true) &&
                        (startDate.toInt() == 0 || endDate.toInt() == 0)) {
                        findViewById<View>(R.id.etSearch).requestFocus()
                        Common.showToast(context, getString(R.string.pleaseEnterPONumber))
                        return@setOnClickListener
                    }
                }
                // "C" means the PO date radio button is checked and "G" the GAC date one; an empty
                // value means neither, which is refused below once a range is set.
                val dateType = if (findViewById<RadioButton>(R.id.rbPoDate).isChecked) "C" else if (findViewById<RadioButton>(R.id.rbGacDate).isChecked) "G" else ""
                // When a range is set without a PO number, both brand and vendor are required;
                // with a PO number, only a date type is needed.
                if (startDate > 0 || endDate > 0) {
                    if (searchText.equals("", true)) {
                        if (cvBrand!!.contentDescription.toString().equals("", true)) {
                            Common.showToast(context, getString(R.string.pleaseSelectTheBrand))
                            return@setOnClickListener
                        }
                        if (cvVendor!!.contentDescription.toString().equals("", true)) {
                            Common.showToast(context, getString(R.string.pleaseSelectTheVendor))
                            return@setOnClickListener
                        }
                    }
                    if (dateType.equals("", true)) {
                        findViewById<View>(R.id.etSearch).requestFocus()
                        Common.showToast(context, getString(R.string.pleaseSelectDateSearchType))
                        return@setOnClickListener
                    }
                    // A non-zero date is set only from the picker, which fills both ends, so a
                    // non-zero startDate here means a full range is chosen; both ends are
                    // formatted in UTC, the zone of the picker's values.
                    sFromDate = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(startDate)
                    sToDate = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(endDate)
                    // Days come from whole-number division, so parts of a day are dropped: 1 to 15
                    // January gives 1,209,600,000 ms, which is 14 days and passes; 1 to 16 January
                    // gives 15 and is refused. The limit is 30 days when the "vsn" extra is
                    // present and 14 otherwise.
                    val diff = endDate - startDate
                    val seconds = diff / 1000
                    val minutes = seconds / 60
                    val hours = minutes / 60
                    val days = hours / 24
                    if (intent.hasExtra("vsn")){
                        if (days > 30) {
                            Common.showToast(context, getString(R.string.dateRangeBeyond))
                            return@setOnClickListener
                        }
                    }else{
                        if (days > 14) {
                            Common.showToast(context, getString(R.string.dateRangeBeyond))
                            return@setOnClickListener
                        }
                    }
                }
                // The presence of the "vsn" extra is passed on as the string "vsn" or "n".
                val vsn = if (intent.hasExtra("vsn")) "vsn" else "n"
                // Vendor and Brand may be sent as empty strings when only a PO number was entered.
                val i = Intent(this@SearchSpecificActivity, SearchPOResultActivity::class.java)
                i.putExtra("Vendor", cvVendor!!.contentDescription.toString())
                i.putExtra("Brand", cvBrand!!.contentDescription.toString())
                i.putExtra("OrderNo", searchText)
                i.putExtra("DateType", dateType)
                i.putExtra("FromDate", sFromDate)
                i.putExtra("ToDate", sToDate)
                i.putExtra("Check", sCheck)
                i.putExtra("vsn", vsn)
                startActivity(i)
            } else if (sCheck.equals("Style", true)) {
                val searchText = findViewById<EditText>(R.id.etSearch).text.toString()
                if (searchText.equals("", true)) {
                    findViewById<View>(R.id.etSearch).requestFocus()
                    Common.showToast(context, getString(R.string.pleaseEnterStyleNumber))
                    return@setOnClickListener
                }
                if (cvBrand!!.contentDescription.toString().equals("", true)) {
                    findViewById<View>(R.id.etSearch).requestFocus()
                    Common.showToast(context, getString(R.string.pleaseSelectTheBrand))
                    return@setOnClickListener
                }
                val i = Intent(this@SearchSpecificActivity, SearchPOResultActivity::class.java)
                i.putExtra("Brand", cvBrand!!.contentDescription.toString())
                i.putExtra("StyleNo", searchText)
                i.putExtra("Check", sCheck)
                startActivity(i)
            } else if (sCheck.equals("Inspection", true)) {
                sFromDate = ""
                sToDate = ""
                val searchText = findViewById<EditText>(R.id.etSearch).text.toString()
                if (searchText.equals("", true)) {
                    if (cvBrand!!.contentDescription.toString().equals("", true)) {
                        Common.showToast(context, getString(R.string.pleaseSelectRequiredFieldsFirst))
                        return@setOnClickListener
                    }
                }
                if (!(cvBrand!!.contentDescription.toString().equals("", true))) {
                    if (!(cvVendor!!.contentDescription.toString().equals("", true))) {
                    }
                    // The 14-day limit here holds whether or not the "vsn" extra is present.
                    if (startDate > 0 || endDate > 0) {
                        sFromDate = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(startDate)
                        sToDate = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(endDate)
                        val diff = endDate - startDate
                        val seconds = diff / 1000
                        val minutes = seconds / 60
                        val hours = minutes / 60
                        val days = hours / 24
                        if (days > 14) {
                            Common.showToast(context, getString(R.string.dateRangeBeyond))
                            return@setOnClickListener
                        }
                    }
                }
                // The typed text goes out as AuditCode and may be empty when a brand was chosen
                // instead.
                val i = Intent(this@SearchSpecificActivity, SearchAuditsActivity::class.java)
                i.putExtra("Check", sCheck)
                i.putExtra("Vendor", cvVendor!!.contentDescription.toString())
                i.putExtra("Brand", cvBrand!!.contentDescription.toString())
                i.putExtra("FromDate", sFromDate)
                i.putExtra("ToDate", sToDate)
                i.putExtra("AuditCode", searchText)
                startActivity(i)
            } else if (sCheck.equals("Activity", true)) {
                sFromDate = ""
                sToDate = ""
                if (cvAuditor!!.contentDescription.toString().equals("", true)) {
                    Common.showToast(context, getString(R.string.pleaseSelectAuditorFirst))
                    return@setOnClickListener
                }
                if (startDate > 0 || endDate > 0) {
                    sFromDate = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(startDate)
                    sToDate = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(endDate)
                    val diff = endDate - startDate
                    val seconds = diff / 1000
                    val minutes = seconds / 60
                    val hours = minutes / 60
                    val days = hours / 24
                    if (days > 14) {
                        Common.showToast(context, getString(R.string.dateRangeBeyond))
                        return@setOnClickListener
                    }
                }
                val i = Intent(this@SearchSpecificActivity, SearchAuditsActivity::class.java)
                i.putExtra("Check", sCheck)
                i.putExtra("Vendor", cvVendor!!.contentDescription.toString())
                i.putExtra("Brand", cvBrand!!.contentDescription.toString())
                i.putExtra("FromDate", sFromDate)
                i.putExtra("ToDate", sToDate)
                i.putExtra("Auditor", cvAuditor!!.contentDescription.toString())
                startActivity(i)
            }
        }
    }

    /**
     * An id of "" or "0" returns at once, so the current brand, vendor list and vendor choice stay
     * as they were. The new vendor list is found by looking up the brand id in alBrandVendors; if
     * no entry matches, the list stays empty.
     */
    private fun setBrandDependentData(id: String, name: String) {
        if (id.equals("", true) || id.equals("0", true)) {
            return
        }
        // The old vendor list is cleared first, so a vendor from the previous brand cannot be
        // chosen again. The vendor id on cvVendor is cleared too, so an earlier vendor choice is
        // not sent with the new brand.
        alVendors.clear()
        tvVendor!!.text = getString(R.string.selectVendor)
        cvVendor!!.contentDescription = ""
        tvVendor!!.contentDescription = ""
        val vendors = KeyValue.findByKey(id, alBrandVendors)
        if (vendors != null) {
            alVendors.addAll(KeyValue.filter(lBrandVendors, vendors.value))
        }

        // The selected id is kept in the content description
        tvBrand!!.text = name
        cvBrand!!.contentDescription = id
        tvBrand!!.contentDescription = id
    }

    /**
     * The same "" and "0" guard as for brands; the id goes into both views' contentDescription,
     * and the search reads it from cvVendor.
     */
    private fun setVendorDependentData(id: String, name: String) {
        if (id.equals("", true) || id.equals("0", true)) {
            return
        }
        tvVendor!!.text = name
        cvVendor!!.contentDescription = id
        tvVendor!!.contentDescription = id
    }

    /**
     * Stores the auditor id in contentDescription, where the Activity search reads it from
     * cvAuditor.
     */
    private fun setAuditorDependentData(id: String, name: String) {
        if (id.equals("", true) || id.equals("0", true)) {
            return
        }
        tvAuditor!!.text = name
        cvAuditor!!.contentDescription = id
        tvAuditor!!.contentDescription = id
    }

    /**
     * Only RESULT_OK results are handled; the list screen returns the chosen id in "Key" and its
     * display name in "Value", and the request code picks which selection to update.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            val key = data!!.getStringExtra("Key")
            val value = data.getStringExtra("Value")
            if (requestCode == SELECT_BRAND) {
                setBrandDependentData(key.toString(), value.toString())
            } else if (requestCode == SELECT_VENDOR) {
                setVendorDependentData(key.toString(), value.toString())
            }else if (requestCode == SELECT_AUDITOR) {
                setAuditorDependentData(key.toString(), value.toString())
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setAvailableData() {
        // The "check" extra must be present; !! throws if it is missing.
        sCheck = intent.getStringExtra("check")!!
        // PO shows its own panel and the and/or text, Style hides both, Inspection and Activity
        // hide the date-range label and date-type radio group, and Activity also hides the text
        // field and shows the auditor list.
        if (sCheck.equals("PO", true)) {
            tvSpecificSearch!!.text = getString(R.string.enterSpecificPONumberBelow)
            llPoSearch!!.visibility = View.VISIBLE
            tvAndOr!!.visibility = View.VISIBLE
        } else if (sCheck.equals("Style", true)) {
            tvSpecificSearch!!.text = getString(R.string.enterSpecificStyleNumberBelow)
            tvAndOr!!.visibility = View.GONE
            llPoSearch!!.visibility = View.GONE
        } else if (sCheck.equals("Inspection", true)) {
            tvSpecificSearch!!.text = getString(R.string.enterSpecificInspectionCodeBelow)
            findViewById<View>(R.id.tvDateRange)!!.visibility = View.GONE
            findViewById<View>(R.id.rgSearchType)!!.visibility = View.GONE
            if (Common.isVman) {
                tvSpecificSearch!!.text =  "Enter a Specific Audit Code Below:"
            }
        }else if (sCheck.equals("Activity", true)) {
            tvSpecificSearch!!.text = getString(R.string.selectInspectorNameBelow)
            findViewById<View>(R.id.llEditText)!!.visibility = View.GONE
            findViewById<View>(R.id.tvDateRange)!!.visibility = View.GONE
            findViewById<View>(R.id.rgSearchType)!!.visibility = View.GONE
            findViewById<View>(R.id.llAuditors)!!.visibility = View.VISIBLE
            if (Common.isVman) {
                tvSpecificSearch!!.text = "Select an Auditor Name Below:"
            }
        }

        // In this mode, the inspector labels are replaced for every search kind.
        if (Common.isVman) {
            findViewById<TextView>(R.id.tvInsp)!!.text = "Auditor"
            findViewById<TextView>(R.id.tvAuditor)!!.text = "Select Auditor"
        }

        // Auditors, brands and vendors in the login data must all be non-null, or !! throws. The
        // lists are only appended to, which works because this runs once per onCreate.
        val loginData = Common.getLoginData(context)
        for (auditor in loginData.data!!.loginData!!.auditors!!) {
            alAuditors.add(KeyValue(auditor.id.toString(), auditor.name))
        }
        alAuditors.sort()

        for (brand in loginData.data!!.loginData!!.brands!!) {
            alBrands.add(KeyValue(brand.id.toString(), brand.name))
            alBrandVendors.add(KeyValue(brand.id.toString(), brand.vendors!!))
        }
        for (vendor in loginData.data!!.loginData!!.vendors!!) {
            lBrandVendors.add(KeyValue(vendor.id.toString(), vendor.name))
        }
        // With exactly one brand, it is selected at once, which also fills the vendor list, so the
        // user need not open the brand selector.
        if (alBrands.size == 1) {
            setBrandDependentData(
                alBrands[0].key.toString(), alBrands[0].value
            )
        }
    }

    /**
     * Milliseconds chosen in the picker; 0 means no range. Both are reset to 0 together when a
     * picked range is too long.
     */
    var startDate = 0L
    var endDate = 0L
    /**
     * Views are bound before setAvailableData runs, since it sets their text and visibility.
     */
    private fun init() {
        tvSpecificSearch = findViewById<TextView>(R.id.tvSpecificSearch)
        llBrand = findViewById<LinearLayout>(R.id.llBrand)
        llVendor = findViewById<LinearLayout>(R.id.llVendor)
        llPoSearch = findViewById<LinearLayout>(R.id.llPoSearch)
        tvAuditor = findViewById<TextView>(R.id.tvAuditor)
        cvAuditor = findViewById<CardView>(R.id.cvAuditor)
        elAuditor = findViewById<ExpandableLayout>(R.id.elAuditor)
        rvAuditor = findViewById<RecyclerView>(R.id.rvAuditor)
        ivAuditor = findViewById<ImageView>(R.id.ivAuditor)
        tvBrand = findViewById<TextView>(R.id.tvBrand)
        tvVendor = findViewById<TextView>(R.id.tvVendor)
        tvAndOr = findViewById<TextView>(R.id.tvAndOr)
        cvBrand = findViewById<CardView>(R.id.cvBrand)
        cvVendor = findViewById<CardView>(R.id.cvVendor)
        btnDateRange = findViewById<Button>(R.id.btnDateRange)
        btnSearch = findViewById<Button>(R.id.btnSearch)
        setAvailableData()
    }

    /**
     * The calendar allows dates from 45 days before today to 45 days after: the first add moves
     * back 45 days and the second moves forward 90 from there. An earlier range is shown as
     * selected when startDate is set.
     */
    private fun datePickerDialog() {
        val dateRangePickerBuilder : MaterialDatePicker.Builder<Pair<Long, Long>> = MaterialDatePicker.Builder.dateRangePicker()
            .setTheme(R.style.CustomThemeOverlay_MaterialCalendar_Fullscreen)
        dateRangePickerBuilder.setTitleText(getString(R.string.selectDateRange))
        val cal = Calendar.getInstance()
        cal.add(Calendar.DATE, -45)
        val minDate = cal.time
        cal.add(Calendar.DATE, 90)
        val maxDate = cal.time

        val constraintsBuilderRange: CalendarConstraints.Builder = CalendarConstraints.Builder()
            .setStart(minDate.time)
            .setEnd(maxDate.time)
        dateRangePickerBuilder.setCalendarConstraints(constraintsBuilderRange.build())
        if (startDate > 0 ) {
            dateRangePickerBuilder.setSelection(Pair(startDate, endDate))
        }

        val datePicker: MaterialDatePicker<Pair<Long, Long>> = dateRangePickerBuilder.build()
        // The span uses the same whole-day division as the search check, but the limit here is 29
        // days with the "vsn" extra and 14 without. For example, 10 to 25 March gives 15 days, so
        // without "vsn" the range is cleared and a toast is shown.
        datePicker.addOnPositiveButtonClickListener {
            startDate = it.first
            endDate = it.second
            val diff = endDate - startDate
            val seconds = diff / 1000
            val minutes = seconds / 60
            val hours = minutes / 60
            val days = hours / 24
            if (intent.hasExtra("vsn")){
                if (days > 29) {
                    Common.showToast(context, getString(R.string.dateRangeBeyondThirty))
                    sFromDate = ""
                    sToDate = ""
                    startDate = 0
                    endDate = 0
                }
            } else {
                if (days > 14) {
                    Common.showToast(context, getString(R.string.dateRangeBeyond))
                    sFromDate = ""
                    sToDate = ""
                    startDate = 0
                    endDate = 0
                }
            }
            // The button shows the chosen range as two UTC dates, or returns to its prompt when
            // the range was cleared.
            if (startDate.toInt() == 0 || endDate.toInt() == 0) {
                findViewById<Button>(R.id.btnDateRange).text = getString(R.string.selectDateRange)
            } else {
                val s = "${SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(startDate)}   /   ${SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(endDate)}"
                findViewById<Button>(R.id.btnDateRange).text = s
            }

        }
        datePicker.show(supportFragmentManager, "DATE_PICKER")
    }

    /**
     * Sends the list, the current selected id and the title to SearchableListActivity; the
     * selector value comes back as the request code in onActivityResult.
     */
    private fun gotoSelectionScreen(data: ArrayList<KeyValue>, selected: String, name: String,  selector: Int){
        val i = Intent(applicationContext, SearchableListActivity::class.java)
        i.putParcelableArrayListExtra("List", data)
        i.putExtra("Selected", selected)
        i.putExtra("name", name)
        startActivityForResult(i, selector)
    }
}
