package com.melnetro.qbeta

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Screen for scheduling an audit. Each selectable field is a card (cv) with a value label (tv), an
 * icon (iv) and usually an expandable panel (el) holding a list (rv).
 */
class ScheduleLineActivity : BaseActivity() {

    private var tvProductionLine: TextView? = null
    private var tvPOS: TextView? = null
    private var tvInspectionLevel: TextView? = null
    private var tvVendor: TextView? = null
    private var tvBrand: TextView? = null
    private var tvAql: TextView? = null
    private var tvAuditStage: TextView? = null

    private var llLine: LinearLayout? = null
    private var etProductionLine: EditText? = null

    private var btnSchedule: Button? = null
    private var customCheckBoxSizes: CustomCheckBox? = null
    private var customCheckBoxColors: CustomCheckBox? = null
    private var customCheckBoxStyles: CustomCheckBox? = null
    private var customCheckBoxMMS: CustomCheckBox? = null
    private var tvMMS: TextView? = null
    private var ivMMS: ImageView? = null

    private var tvAuditType: TextView? = null
    private var tvReportType: TextView? = null
    private var tvProductCode: TextView? = null
    private var tvSizes: TextView? = null
    private var tvAuditDate: TextView? = null
    private var tvStartTime: TextView? = null
    private var tvEndTime: TextView? = null
    private var tvSampleSize: TextView? = null
    private var tvColors: TextView? = null
    private var tvStyles: TextView? = null
    private var tvVendorUnit: TextView? = null
    private var cvVendorUnit: CardView? = null

    private var ivAuditType: ImageView? = null
    private var ivBrand: ImageView? = null
    private var ivVendor: ImageView? = null
    private var ivPOS: ImageView? = null
    private var ivProductCode: ImageView? = null
    private var ivSizes: ImageView? = null
    private var ivAuditDate: ImageView? = null
    private var ivStartTime: ImageView? = null
    private var ivEndTime: ImageView? = null
    private var ivSampleSize: ImageView? = null
    private var ivColors: ImageView? = null
    private var ivStyles: ImageView? = null
    private var ivAuditStage: ImageView? = null
    private var ivVendorUnit: ImageView? = null
    private var ivReportType: ImageView? = null
    private var ivInspectionLevel: ImageView? = null
    private var ivProductionLine: ImageView? = null

    private var cvMMS: CardView? = null
    private var rvMMS: RecyclerView? = null
    private var elMMS: ExpandableLayout? = null

    private var rvAuditType: RecyclerView? = null
    private var cvAuditType: CardView? = null
    private var cvReportType: CardView? = null
    private var cvBrand: CardView? = null
    private var cvAql: CardView? = null
    private var cvPOS: CardView? = null
    private var cvInspectionLevel: CardView? = null
    private var cvVendor: CardView? = null
    private var cvProductCode: CardView? = null
    private var cvSampleSize: CardView? = null
    private var cvSizes: CardView? = null
    private var cvAuditDate: CardView? = null
    private var cvStartTime: CardView? = null
    private var cvEndTime: CardView? = null
    private var cvAuditStage: CardView? = null
    private var cvProductionLine: CardView? = null
    private var cvColors: CardView? = null
    private var cvStyles: CardView? = null

    private var rvReportType: RecyclerView? = null
    private var rvColors: RecyclerView? = null
    private var rvSizes: RecyclerView? = null
    private var rvStyles: RecyclerView? = null
    private var rvSampleSize: RecyclerView? = null
    private var rvProductionLine: RecyclerView? = null
    private var rvVendorUnit: RecyclerView? = null

    private var mactvPos: MultiAutoCompleteTextView? = null
    private var sFromDate: String? = null
    private var sToDate: String? = null

    private var llInspectionLevel: LinearLayout? = null
    private var llAuditors: LinearLayout? = null
    private var llMajorAql: LinearLayout? = null
    private var llMinorAql: LinearLayout? = null
    private var llProductionLine: LinearLayout? = null
    private var llVendorUnit: LinearLayout? = null

    private var elReportType: ExpandableLayout? = null

    private var elAuditStage: ExpandableLayout? = null
    private var elAuditType: ExpandableLayout? = null
    private var elBrand: ExpandableLayout? = null
    private var elVendor: ExpandableLayout? = null
    private var elPOS: ExpandableLayout? = null
    private var elSizes: ExpandableLayout? = null
    private var elProductCode: ExpandableLayout? = null
    private var elSampleSize: ExpandableLayout? = null
    private var elProductionLine: ExpandableLayout? = null
    private var elColors: ExpandableLayout? = null
    private var elStyles: ExpandableLayout? = null
    private var elVendorUnit: ExpandableLayout? = null

    /**
     * Binds every view, registers click handling, and fills in the default date, time and
     * date-range labels. It must run after the layout is set, or every lookup returns null.
     */
    private fun init(){
        try {
            tvMMS = findViewById(R.id.tvMMS)
            ivMMS = findViewById(R.id.ivMMS)
            cvMMS = findViewById(R.id.cvMMS)
            rvMMS = findViewById(R.id.rvMMS)
            customCheckBoxMMS = findViewById(R.id.cbCheckMMS)
            elMMS = findViewById(R.id.elMMS)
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
            // Layout ids for colour and style are singular (cvColor, tvColor, ivColor, elColor,
            // cvStyle), but the fields are plural. Keep these pairs in step when renaming.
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
            // The style list uses id rvStyle, while the colour list uses rvColors.
            rvStyles = findViewById(R.id.rvStyle)
            rvSampleSize = findViewById(R.id.rvSampleSize)
            rvProductionLine = findViewById(R.id.rvProductionLine)
            rvVendorUnit = findViewById(R.id.rvVendorUnit)

            llVendorUnit = findViewById(R.id.llVendorUnit)
            llProductionLine = findViewById(R.id.llProductionLine)



            etProductionLine = findViewById(R.id.etProductionLine)
            // The sizes checkbox is bound to the plain id cbCheck, not to a sizes-specific id.
            customCheckBoxSizes = findViewById(R.id.cbCheck)
            customCheckBoxColors = findViewById(R.id.cbCheckColors)
            customCheckBoxStyles = findViewById(R.id.cbStyleAll)
            mactvPos = findViewById(R.id.mactvPos)
            // The major AQL container is bound to id llAql. The minor one has its own id.
            llMajorAql = findViewById(R.id.llAql)
            llMinorAql = findViewById(R.id.llMinorAql)
            // llLine is bound to llProduction, a different view from llProductionLine above.
            llLine=findViewById(R.id.llProduction)
            llInspectionLevel=findViewById(R.id.llInspectionLevel)
            llAuditors=findViewById(R.id.llAuditors)



        }catch (e:Exception){
            Log.e("exception",e.toString())
        }



        // This activity is the single click listener for all these cards and checkboxes. Its click
        // handler has to tell them apart by the view that was clicked. A card left out of this
        // list never responds to taps.
        cvAuditType?.setOnClickListener(this)
        cvAuditStage?.setOnClickListener(this)
        cvBrand?.setOnClickListener(this)
        cvVendor?.setOnClickListener(this)
        cvPOS?.setOnClickListener(this)
        cvProductCode?.setOnClickListener(this)
        cvSizes?.setOnClickListener(this)
        cvSampleSize?.setOnClickListener(this)
        cvAuditDate?.setOnClickListener(this)
        cvStartTime?.setOnClickListener(this)
        cvEndTime?.setOnClickListener(this)
        cvReportType?.setOnClickListener(this)
        cvProductionLine?.setOnClickListener(this)
        cvStyles?.setOnClickListener(this)
        cvColors?.setOnClickListener(this)
        cvVendorUnit?.setOnClickListener(this)

        customCheckBoxSizes?.setOnClickListener(this)
        customCheckBoxColors?.setOnClickListener(this)
        customCheckBoxStyles?.setOnClickListener(this)
        cvAql?.setOnClickListener(this)
        cvInspectionLevel?.setOnClickListener(this)
        customCheckBoxMMS?.setOnClickListener(this)
        cvMMS?.setOnClickListener(this)

        // The audit date and both times default to the device's current local date and time.
        val calender = Calendar.getInstance()
        val year = calender.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so 1 is added before display. For example, March is 2 and
        // is shown as 3.
        val month = calender.get(Calendar.MONTH)
        val day = calender.get(Calendar.DAY_OF_MONTH)
        // HOUR_OF_DAY gives 0–23, so the times are 24-hour values, e.g. 17:05 rather than 5:05.
        val hour = calender.get(Calendar.HOUR_OF_DAY)
        val minuts = calender.get(Calendar.MINUTE)
        tvAuditDate?.text = convertString(year) + "-" + convertString(month+1)+"-"+convertString(day)
        tvStartTime?.text = convertString(hour)+":"+convertString(minuts)
        // Start and end are set to the same minute. Any later rule that needs end after start will
        // reject these defaults until the user edits one of them.
        tvEndTime?.text = convertString(hour)+":"+convertString(minuts)

        // Focus is requested on every touch so the production-line field can be typed into.
        // Returning false lets the EditText run its own touch handling as well, such as placing
        // the cursor and opening the keyboard.
        etProductionLine?.setOnTouchListener { view, motionEvent ->
                etProductionLine?.setFocusable(true);
                etProductionLine?.requestFocus()
                etProductionLine?.requestFocusFromTouch()
           return@setOnTouchListener false


        }

        sFromDate = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // Range ends 15 days ahead; it starts 180 days back for "CH" users, 60 days back otherwise
        val after = System.currentTimeMillis() + 1296000000L
        // The type can be null anywhere along this chain. Kotlin's nullable equals returns false
        // for null, so a missing login record falls into the 60-day range.
        val userType = Common.getLoginData(context).data?.loginData?.user?.type
        // 15,552,000,000 ms is 180 days and 5,184,000,000 ms is 60 days. The "CH" match ignores
        // case.
        val range = if (userType.equals("CH", true)) 15552000000L else 5184000000L
        val before = System.currentTimeMillis() - range
        // SimpleDateFormat.format accepts a Long because it takes any Number as epoch
        // milliseconds. The result uses the device time zone, so the date shown may differ from a
        // UTC date near midnight.
        sToDate = SimpleDateFormat("yyyy-MM-dd").format(after)
        // sFromDate ends up holding the start of the range (the past date) and sToDate the end
        // (the future date). Both use the yyyy-MM-dd pattern, the same year-month-day order as the
        // audit-date label.
        sFromDate = SimpleDateFormat("yyyy-MM-dd").format(before)
        (findViewById<View>(R.id.tvFromDate) as TextView).text = sFromDate
        (findViewById<View>(R.id.tvToDate) as TextView).text = sToDate


    }



}
