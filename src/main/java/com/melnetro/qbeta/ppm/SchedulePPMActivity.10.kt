package com.melnetro.qbeta.ppm

import android.content.Intent
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.SearchableListActivity
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import java.util.ArrayList
import java.util.Calendar

/**
 * Screen for scheduling a PPM audit. The card views open pickers or toggles, and every click is
 * routed to this activity as the listener, so each card needs a distinct view id to be told apart.
 */
class SchedulePPMActivity : BaseActivity() {

    private var btnSchedule: Button? = null

    private var cvAuditType: CardView? = null
    private var cvAuditStage: CardView? = null
    private var cvBrand: CardView? = null
    private var cvVendor: CardView? = null
    private var cvPOS: CardView? = null
    private var cvProductCode: CardView? = null
    private var cvSampleSize: CardView? = null
    private var cvAuditDate: CardView? = null
    private var cvStartTime: CardView? = null
    private var cvEndTime: CardView? = null
    private var cvProductionLine: CardView? = null
    private var cvReportType: CardView? = null
    private var cvColors: CardView? = null
    private var cvStyles: CardView? = null
    private var cvSizes: CardView? = null
    private var cvVendorUnit: CardView? = null
    private var cvAql: CardView? = null
    private var cvInspectionLevel: CardView? = null

    private var tvAuditType: TextView? = null
    private var tvAuditStage: TextView? = null
    private var tvBrand: TextView? = null
    private var tvVendor: TextView? = null
    private var tvPOS: TextView? = null
    private var tvProductCode: TextView? = null
    private var tvSizes: TextView? = null
    private var tvSampleSize: TextView? = null
    private var tvAuditDate: TextView? = null
    private var tvStartTime: TextView? = null
    private var tvEndTime: TextView? = null
    private var tvProductionLine: TextView? = null
    private var tvReportType: TextView? = null
    private var tvColors: TextView? = null
    private var tvStyles: TextView? = null
    private var tvVendorUnit: TextView? = null
    private var tvAql: TextView? = null
    private var tvInspectionLevel: TextView? = null

    private var ivAuditType: ImageView? = null
    private var ivAuditStage: ImageView? = null
    private var ivBrand: ImageView? = null
    private var ivVendor: ImageView? = null
    private var ivPOS: ImageView? = null
    private var ivProductCode: ImageView? = null
    private var ivSizes: ImageView? = null
    private var ivSampleSize: ImageView? = null
    private var ivAuditDate: ImageView? = null
    private var ivStartTime: ImageView? = null
    private var ivEndTime: ImageView? = null
    private var ivProductionLine: ImageView? = null
    private var ivReportType: ImageView? = null
    private var ivColors: ImageView? = null
    private var ivStyles: ImageView? = null
    private var ivVendorUnit: ImageView? = null
    private var ivInspectionLevel: ImageView? = null

    private var elAuditType: ExpandableLayout? = null
    private var elAuditStage: ExpandableLayout? = null
    private var elBrand: ExpandableLayout? = null
    private var elVendor: ExpandableLayout? = null
    private var elPOS: ExpandableLayout? = null
    private var elProductCode: ExpandableLayout? = null
    private var elSizes: ExpandableLayout? = null
    private var elSampleSize: ExpandableLayout? = null
    private var elProductionLine: ExpandableLayout? = null
    private var elReportType: ExpandableLayout? = null
    private var elColors: ExpandableLayout? = null
    private var elStyles: ExpandableLayout? = null
    private var elVendorUnit: ExpandableLayout? = null

    private var rvAuditType: RecyclerView? = null
    private var rvReportType: RecyclerView? = null
    private var rvColors: RecyclerView? = null
    private var rvSizes: RecyclerView? = null
    private var rvStyles: RecyclerView? = null
    private var rvSampleSize: RecyclerView? = null
    private var rvProductionLine: RecyclerView? = null
    private var rvVendorUnit: RecyclerView? = null

    private var llVendorUnit: LinearLayout? = null
    private var llProductionLine: LinearLayout? = null
    private var etProductionLine: EditText? = null

    private var customCheckBoxSizes: CustomCheckBox? = null
    private var customCheckBoxColors: CustomCheckBox? = null
    private var customCheckBoxStyles: CustomCheckBox? = null

    private var mactvPos: MultiAutoCompleteTextView? = null

    private var llMajorAql: LinearLayout? = null
    private var llMinorAql: LinearLayout? = null

    private var llLine: LinearLayout? = null

    private var llInspectionLevel: LinearLayout? = null
    private var llAuditors: LinearLayout? = null

    /**
     * Binds every view and then wires its listener. Lookups sit inside the try, but the wiring
     * below sits outside it, so a lookup that throws leaves its field null and the later !! call
     * still crashes here instead of failing quietly.
     */
    private fun init() {
        try {
            btnSchedule = findViewById(R.id.btnSchedule)

            cvAuditType = findViewById(R.id.cvAuditType)
            cvAuditStage = findViewById(R.id.cvAuditStage)
            cvBrand = findViewById(R.id.cvBrand)
            cvVendor = findViewById(R.id.cvVendor)
            cvPOS = findViewById(R.id.cvPOS)
            cvProductCode = findViewById(R.id.cvProductCode)
            cvSampleSize = findViewById(R.id.cvSampleSize)
            cvAuditDate = findViewById(R.id.cvAuditDate)
            cvStartTime = findViewById(R.id.cvStartTime)
            cvEndTime = findViewById(R.id.cvEndTime)
            cvProductionLine = findViewById(R.id.cvProductionLine)
            cvReportType = findViewById(R.id.cvReportType)
            cvColors = findViewById(R.id.cvColor)
            cvStyles = findViewById(R.id.cvStyle)
            cvSizes = findViewById(R.id.cvSizes)
            cvVendorUnit = findViewById(R.id.cvVendorUnit)
            cvAql = findViewById(R.id.cvAql)

            tvAuditType = findViewById(R.id.tvAuditType)
            tvAuditStage = findViewById(R.id.tvAuditStage)
            tvBrand = findViewById(R.id.tvBrand)
            tvVendor = findViewById(R.id.tvVendor)
            tvPOS = findViewById(R.id.tvPOS)
            tvProductCode = findViewById(R.id.tvProductCode)
            tvSizes = findViewById(R.id.tvSizes)
            tvSampleSize = findViewById(R.id.tvSampleSize)
            tvAuditDate = findViewById(R.id.tvAuditDate)
            tvStartTime = findViewById(R.id.tvStartTime)
            tvEndTime = findViewById(R.id.tvEndTime)
            tvProductionLine = findViewById(R.id.tvProductionLine)
            tvReportType = findViewById(R.id.tvReportType)
            tvColors = findViewById(R.id.tvColor)
            tvStyles = findViewById(R.id.tvStyle)
            tvVendorUnit = findViewById(R.id.tvVendorUnit)
            tvAql = findViewById(R.id.tvAql)

            ivAuditType = findViewById(R.id.ivAuditType)
            ivAuditStage = findViewById(R.id.ivAuditStage)
            ivBrand = findViewById(R.id.ivBrand)
            ivVendor = findViewById(R.id.ivVendor)
            ivPOS = findViewById(R.id.ivPOS)
            ivProductCode = findViewById(R.id.ivProductCode)
            ivSizes = findViewById(R.id.ivSizes)
            ivSampleSize = findViewById(R.id.ivSampleSize)
            ivAuditDate = findViewById(R.id.ivAuditDate)
            ivStartTime = findViewById(R.id.ivStartTime)
            ivEndTime = findViewById(R.id.ivEndTime)
            ivProductionLine = findViewById(R.id.ivProductionLine)
            ivReportType = findViewById(R.id.ivReportType)
            ivColors = findViewById(R.id.ivColor)
            ivStyles = findViewById(R.id.ivStyle)
            ivVendorUnit = findViewById(R.id.ivVendorUnit)

            // These three are bound apart from their groups. cvInspectionLevel must be found
            // before the listener is set on it further down.
            ivInspectionLevel = findViewById(R.id.ivInspectionLevel)
            tvInspectionLevel = findViewById(R.id.tvInspectionLevel)
            cvInspectionLevel = findViewById(R.id.cvInspectionLevel)

            elAuditType = findViewById(R.id.elAuditType)
            elAuditStage = findViewById(R.id.elAuditStage)
            elBrand = findViewById(R.id.elBrand)
            elVendor = findViewById(R.id.elVendor)
            elPOS = findViewById(R.id.elPOS)
            elProductCode = findViewById(R.id.elProductCode)
            elSizes = findViewById(R.id.elSizes)
            elSampleSize = findViewById(R.id.elSampleSize)
            elProductionLine = findViewById(R.id.elProductionLine)
            elReportType = findViewById(R.id.elReportType)
            elColors = findViewById(R.id.elColor)
            elStyles = findViewById(R.id.elStyle)
            elVendorUnit = findViewById(R.id.elVendorUnit)

            rvAuditType = findViewById(R.id.rvAuditType)
            rvReportType = findViewById(R.id.rvReportType)
            rvColors = findViewById(R.id.rvColors)
            rvSizes = findViewById(R.id.rvSizes)
            rvStyles = findViewById(R.id.rvStyle)
            rvSampleSize = findViewById(R.id.rvSampleSize)
            rvProductionLine = findViewById(R.id.rvProductionLine)
            rvVendorUnit = findViewById(R.id.rvVendorUnit)

            llVendorUnit = findViewById(R.id.llVendorUnit)
            llProductionLine = findViewById(R.id.llProductionLine)
            etProductionLine = findViewById(R.id.etProductionLine)

            // The "select all" checkboxes take the same click listener as the cards, so the shared
            // handler has to tell them apart from the card ids.
            customCheckBoxSizes = findViewById(R.id.cbCheck)
            customCheckBoxColors = findViewById(R.id.cbCheckColors)
            customCheckBoxStyles = findViewById(R.id.cbStyleAll)

            mactvPos = findViewById(R.id.mactvPos)

            llMajorAql = findViewById(R.id.llAql)
            llMinorAql = findViewById(R.id.llMinorAql)
            llLine = findViewById(R.id.llProduction)

            llInspectionLevel = findViewById(R.id.llInspectionLevel)
            llAuditors = findViewById(R.id.llAuditors)
        } catch (e: Exception) {
            Log.e("exception", e.toString())
        }

        // Only the cards and checkboxes listed here react to taps. A card bound above but not
        // registered here stays inert.
        cvAuditType!!.setOnClickListener(this)
        cvAuditStage!!.setOnClickListener(this)
        cvBrand!!.setOnClickListener(this)
        cvVendor!!.setOnClickListener(this)
        cvPOS!!.setOnClickListener(this)
        cvProductCode!!.setOnClickListener(this)
        cvSizes!!.setOnClickListener(this)
        cvSampleSize!!.setOnClickListener(this)
        cvAuditDate!!.setOnClickListener(this)
        cvStartTime!!.setOnClickListener(this)
        cvEndTime!!.setOnClickListener(this)
        cvReportType!!.setOnClickListener(this)
        cvProductionLine!!.setOnClickListener(this)
        cvStyles!!.setOnClickListener(this)
        cvColors!!.setOnClickListener(this)
        cvVendorUnit!!.setOnClickListener(this)

        customCheckBoxSizes!!.setOnClickListener(this)
        customCheckBoxColors!!.setOnClickListener(this)
        customCheckBoxStyles!!.setOnClickListener(this)

        cvAql!!.setOnClickListener(this)
        cvInspectionLevel!!.setOnClickListener(this)

        // One Calendar snapshot feeds date, start and end time, so all three defaults come from
        // the same instant.
        val calendar = Calendar.getInstance()

        val year = calendar[Calendar.YEAR]
        // Calendar.MONTH is zero-based, which is why the date text adds 1. For example, March
        // reads 2 and is shown as "03".
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        // HOUR_OF_DAY is on a 24-hour clock, so the default times run from 00:00 to 23:59.
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]

        // The date is built as yyyy-MM-dd with zero padding, for example 2024, month index 0 and
        // day 5 give "2024-01-05".
        tvAuditDate!!.text = "${convertString(year)}-${convertString(month + 1)}-${convertString(day)}"
        tvStartTime!!.text = "${convertString(hour)}:${convertString(minute)}"
        // Start and end begin equal to the current time, so the pair starts out as a zero-length
        // range until one is changed.
        tvEndTime!!.text = "${convertString(hour)}:${convertString(minute)}"

        // The field is made focusable on touch. Returning false lets the EditText still handle the
        // touch itself, so the cursor and keyboard behave as usual.
        etProductionLine!!.setOnTouchListener { v, event ->
            etProductionLine!!.isFocusable = true
            etProductionLine!!.requestFocus()
            etProductionLine!!.requestFocusFromTouch()
            false
        }
    }

    /**
     * Pads to two digits for date and time text: 7 becomes "07" and 12 stays "12". Only values
     * from 0 to 9 get a zero. A negative number is below 10 too, so -3 would give "0-3".
     */
    private fun convertString(input: Int): String {
        return if (input < 10) {
            return "0$input"
        } else {
            "$input"
        }
    }

    /**
     * Takes focus away from the POS and production line inputs. The touch listener in init makes
     * the production line focusable again when it is tapped.
     */
    private fun setFocusable() {
        mactvPos!!.isCursorVisible = false
        etProductionLine!!.isFocusable = false
    }

    /**
     * Opens the searchable list picker with the options, the current selection and a title. The
     * selector is the request code, so the result handler uses it to know which field the choice
     * belongs to. Each field needs its own code.
     */
    private fun gotoSelectionScreen(data: ArrayList<KeyValue>, selected: String, name: String, selector: Int) {
        val intent = Intent(applicationContext, SearchableListActivity::class.java)
        intent.putParcelableArrayListExtra("List", data)
        intent.putExtra("Selected", selected)
        intent.putExtra("name", name)
        startActivityForResult(intent, selector)
    }
}
