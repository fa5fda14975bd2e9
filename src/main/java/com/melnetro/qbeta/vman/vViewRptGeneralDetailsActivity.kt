/*
 * Shows one audit report's general details as a read-only screen. onCreate takes the audit code
 * and date from the launching intent, and init binds the edit fields. Two methods then fill the
 * screen from a DigitalReport parsed out of JSON stored in the "Info" shared preferences under the
 * audit code plus "AuditDataReport": setCommonAvailableData fills the header first, then
 * setAvailableData fills, locks and decodes the vendor profile and builds the picture list.
 * refreshPicturesGrid lays the pictures out as a single horizontal row, and GridAdapter draws each
 * one as a thumbnail or an icon.
 */
package com.melnetro.qbeta.vman

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.PictureActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.DigitalReport

import java.io.File
import java.util.Locale

class vViewRptGeneralDetailsActivity : BaseActivity() {
    /**
     * Audit code from the intent; it is shown in the header and is also the prefix of the
     * preferences key that holds the report JSON.
     */
    var sAuditCode = ""
    var sAuditDate = ""
    private var gvPictures: GridView? = null
    private var caAdapter: GridAdapter? = null
    /**
     * Picture URLs or paths taken from the vendor profile; GridAdapter reads it by position and
     * refreshPicturesGrid uses its size for the grid width and column count.
     */
    private val sPictures = ArrayList<String>()
    private val pbLoading = ProgressBox()
    var etDateFoundation: EditText? = null
    var etProductRange: EditText? = null
    var etOwnership: EditText? = null
    var etProductionCapability: EditText? = null
    var etFactoryArea: EditText? = null
    var etProductionCapacity: EditText? = null
    var etTotalStitchingMachines: EditText? = null
    var etActiveCustomer: EditText? = null
    var etApprovedCustomers: EditText? = null
    var etCertifications: EditText? = null
    var et3rdPartyComplianceAudits: EditText? = null
    var etAnnualTurnoverVolume: EditText? = null
    var etAnnualTurnoverValue: EditText? = null
    var etFactoryAddress: EditText? = null
    var etFactoryCRContactName: EditText? = null
    var etFactoryCRContactPhone: EditText? = null
    var etGeneralObservations: EditText? = null
    var etFactoryCRContactEmail: EditText? = null

    /**
     * Raw ownership code from the profile: "O" or "R", matched without regard to case.
     */
    var sFactoryOwnership = ""
    var etTotalEmployees: EditText? = null
    var etAgeFacilityManufacturingOperations: EditText? = null
    var etMajorBuyers: EditText? = null
    var etFactoryUseSubcontractors: EditText? = null
    /**
     * These four hold raw "Y"/"N" codes from the profile, each decoded into a Yes/No label in
     * setAvailableData.
     */
    var sWasteWater = ""
    var sCanteen = ""
    var sChildcare = ""
    var sDormotories = ""
    var sProfile = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vview_rpt_general_details)

        // The !! makes both "AuditCode" and "AuditDate" required extras; a launch without either
        // throws here.
        sAuditCode = intent.getStringExtra("AuditCode")!!

        sAuditDate = intent.getStringExtra("AuditDate")!!
        // init looks views up by id, so it comes after super.onCreate, which receives the layout.
        init()
    }

    /**
     * The cast form `as EditText` throws at once if an id is not in the layout, while the three
     * lookups without a cast can store null and only fail later at the !! uses in
     * setAvailableData.
     */
    private fun init(){
        this.etDateFoundation = this.findViewById(R.id.etDateFoundation) as EditText
        this.etProductRange = this.findViewById(R.id.etProductRange) as EditText
        this.etOwnership = this.findViewById(R.id.etOwnership) as EditText
        this.etProductionCapability = this.findViewById(R.id.etProductionCapability) as EditText
        this.etFactoryArea = this.findViewById(R.id.etFactoryArea) as EditText
        this.etProductionCapacity = this.findViewById(R.id.etProductionCapacity) as EditText
        this.etTotalStitchingMachines = this.findViewById(R.id.etTotalStitchingMachines) as EditText
        this.etActiveCustomer = this.findViewById(R.id.etActiveCustomer) as EditText
        this.etApprovedCustomers = this.findViewById(R.id.etApprovedCustomers) as EditText
        this.etCertifications = this.findViewById(R.id.etCertifications) as EditText
        this.et3rdPartyComplianceAudits = this.findViewById(R.id.et3rdPartyComplianceAudits) as EditText
        this.etAnnualTurnoverVolume = this.findViewById(R.id.etAnnualTurnoverVolume) as EditText
        this.etAnnualTurnoverValue = this.findViewById(R.id.etAnnualTurnoverValue) as EditText
        this.etFactoryAddress = this.findViewById(R.id.etFactoryAddress) as EditText
        this.etFactoryCRContactName = this.findViewById(R.id.etFactoryCRContactName) as EditText
        this.etFactoryCRContactPhone = this.findViewById(R.id.etFactoryCRContactPhone) as EditText
        this.etGeneralObservations = this.findViewById(R.id.etGeneralObservations) as EditText
        this.etFactoryCRContactEmail = this.findViewById(R.id.etFactoryCRContactEmail) as EditText

        this.etTotalEmployees = this.findViewById<EditText>(R.id.etTotalEmployees) as EditText

        etAgeFacilityManufacturingOperations = this.findViewById<EditText>(R.id.etAgeFacilityManufacturingOperations)
        etMajorBuyers = this.findViewById<EditText>(R.id.etMajorBuyers)
        etFactoryUseSubcontractors = this.findViewById<EditText>(R.id.etFactoryUseSubcontractors)

        // The header runs first because it replaces sAuditDate with the report's own audit date,
        // which setAvailableData then writes to tvAuditDate.
        setCommonAvailableData()
        setAvailableData()
    }

    private fun setAvailableData() {
        val context: Context = context
        val prefs = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
        // With no stored entry the default empty string makes Gson return null, and reading
        // digitalReport.data then throws, so the report must be saved under this key before the
        // screen opens.
        val sReportDataJson = prefs.getString(sAuditCode + "AuditDataReport", "")
        val digitalReport = Gson().fromJson(
                sReportDataJson,
                DigitalReport::class.java
        )
        // Every field below is read through this one nullable vendor profile.
        val vendorProfile = digitalReport.data?.vmanResponseData?.vendorProfile
        findViewById<TextView>(R.id.tvAuditDate).setText(sAuditDate)
        etDateFoundation?.setText(vendorProfile?.dateOfFoundation)
        etProductRange?.setText(vendorProfile?.productRange)
        etOwnership?.setText(vendorProfile?.ownership)
        etProductionCapability?.setText(vendorProfile?.productionCapability)
        etFactoryArea?.setText(vendorProfile?.factoryArea)
        etProductionCapacity?.setText(vendorProfile?.productionCapacity)
        etTotalStitchingMachines?.setText(vendorProfile?.stitchingMachines)
        etActiveCustomer?.setText(vendorProfile?.activeCustomers)
        etApprovedCustomers?.setText(vendorProfile?.approvedCustomers)
        etCertifications?.setText(vendorProfile?.certifications)
        et3rdPartyComplianceAudits?.setText(vendorProfile?.thirdPartyComplianceAudits)
        etAnnualTurnoverVolume?.setText(vendorProfile?.annualTurnoverVolume)
        etAnnualTurnoverValue?.setText(vendorProfile?.annualTurnoverValue)
        etFactoryCRContactName?.setText(vendorProfile?.factoryCrName)
        etFactoryCRContactPhone?.setText(vendorProfile?.factoryCrPhone)
        etFactoryCRContactEmail?.setText(vendorProfile?.factoryCrEmail)
        etFactoryAddress?.setText(vendorProfile?.factoryAddress)
        // The !! throws if the profile or its factoryOwnership is null; once past it,
        // vendorProfile is smart-cast to non-null, which is why later lines use a plain dot.
        sFactoryOwnership = vendorProfile?.factoryOwnership!!
        etGeneralObservations?.setText(vendorProfile?.generalObservations)
        etTotalEmployees?.setText(vendorProfile.totalEmployees)

        // Hints are cleared so that a field with no stored value shows blank, not placeholder
        // text.
        etDateFoundation!!.hint = ""
        etGeneralObservations!!.hint = ""
        etProductRange!!.hint = ""
        etOwnership!!.hint = ""
        etProductionCapability!!.hint = ""
        etFactoryArea!!.hint = ""
        etProductionCapacity!!.hint = ""
        etTotalStitchingMachines!!.hint = ""
        etActiveCustomer!!.hint = ""
        etCertifications!!.hint = ""
        et3rdPartyComplianceAudits!!.hint = ""
        etAnnualTurnoverValue!!.hint = ""
        etAnnualTurnoverVolume!!.hint = ""
        etFactoryCRContactName!!.hint = ""
        etFactoryCRContactPhone!!.hint = ""
        etFactoryCRContactEmail!!.hint = ""
        etFactoryAddress!!.hint = ""
        etTotalEmployees!!.hint = ""
        etAgeFacilityManufacturingOperations!!.hint = ""
        etMajorBuyers!!.hint = ""
        etFactoryUseSubcontractors!!.hint = ""
        etApprovedCustomers!!.hint = ""

        // Every field is disabled so the screen only displays the report and cannot edit it.
        etDateFoundation!!.isEnabled = false
        etGeneralObservations!!.isEnabled = false
        etProductRange!!.isEnabled = false
        etOwnership!!.isEnabled = false
        etProductionCapability!!.isEnabled = false
        etFactoryArea!!.isEnabled = false
        etProductionCapacity!!.isEnabled = false
        etTotalStitchingMachines!!.isEnabled = false
        etActiveCustomer!!.isEnabled = false
        etCertifications!!.isEnabled = false
        et3rdPartyComplianceAudits!!.isEnabled = false
        etAnnualTurnoverValue!!.isEnabled = false
        etAnnualTurnoverVolume!!.isEnabled = false
        etFactoryCRContactName!!.isEnabled = false
        etFactoryCRContactPhone!!.isEnabled = false
        etFactoryCRContactEmail!!.isEnabled = false
        etFactoryAddress!!.isEnabled = false
        etTotalEmployees!!.isEnabled = false
        etAgeFacilityManufacturingOperations!!.isEnabled = false
        etMajorBuyers!!.isEnabled = false
        etFactoryUseSubcontractors!!.isEnabled = false
        etApprovedCustomers!!.isEnabled = false

        findViewById<View>(R.id.cvAuditDate).setEnabled(false)
        // This sets the date a second time, from the intent extra, so the intent's date is the one
        // that stays on screen rather than the report date set above.
        findViewById<TextView>(R.id.tvAuditDate).setText(intent.getStringExtra("AuditDate"))

        // Only "O" and "R" (either case) are mapped; any other code leaves whatever text the
        // layout already gives tvFactoryOwnership.
        if (sFactoryOwnership.equals("O", true))
            findViewById<TextView>(R.id.tvFactoryOwnership).setText("Owned")
        else if (sFactoryOwnership.equals("R", true))
            findViewById<TextView>(R.id.tvFactoryOwnership).setText("Rented")

        etAgeFacilityManufacturingOperations?.setText(vendorProfile.ageOfFacility)
        etMajorBuyers?.setText(vendorProfile.majorBuyers)
        etFactoryUseSubcontractors?.setText(vendorProfile.subContractors)

        // Each of these four codes uses !!, so a missing value throws; "y" or "Y" gives Yes, "n"
        // or "N" gives No, and anything else leaves the label unchanged.
        sWasteWater = vendorProfile.wasteWater!!
        if (sWasteWater.equals("Y", true))
            findViewById<TextView>(R.id.tvWasteWater).setText("Yes")
        else if (sWasteWater.equals("N", true))
            findViewById<TextView>(R.id.tvWasteWater).setText("No")

        sCanteen = vendorProfile.canteen!!
        if (sCanteen.equals("Y", true))
            findViewById<TextView>(R.id.tvCanteen).setText("Yes")
        else if (sCanteen.equals("N", true))
            findViewById<TextView>(R.id.tvCanteen).setText("No")

        sChildcare = vendorProfile.childCare!!
        if (sChildcare.equals("Y", true))
            findViewById<TextView>(R.id.tvChildren).setText("Yes")
        else if (sChildcare.equals("N", true))
            findViewById<TextView>(R.id.tvChildren).setText("No")

        sDormotories = vendorProfile.dormotories!!
        if (sDormotories.equals("Y", true))
            findViewById<TextView>(R.id.tvDormotories).setText("Yes")
        else if (sDormotories.equals("N", true))
            findViewById<TextView>(R.id.tvDormotories).setText("No")

        // pictures must not be null; a picture whose url is null becomes the literal string "null"
        // through toString.
        for(pic in vendorProfile.pictures!!){
            sPictures.add(pic.url.toString())
        }

        gvPictures = findViewById(R.id.gvPictures)
        // The adapter is given sPictures itself, so it draws the same list that
        // refreshPicturesGrid measures.
        caAdapter = GridAdapter(
            applicationContext,
            R.layout.audit_picture,
            R.id.ivPicture,
            sPictures
        )
        gvPictures?.adapter = caAdapter
        // Called after the list is filled so that the width and column count match the number of
        // pictures.
        refreshPicturesGrid()
    }

    private fun setCommonAvailableData() {
        val context: Context = context
        val prefs = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
        val sReportDataJson = prefs.getString(sAuditCode + "AuditDataReport", "")
        val digitalReport = Gson().fromJson(
                sReportDataJson,
                DigitalReport::class.java
        )
        findViewById<TextView>(R.id.tvAuditCode).setText(sAuditCode)
        // Missing values in the chain reach the views as null, so those TextViews show nothing.
        findViewById<TextView>(R.id.tvInspectionCategory).text = digitalReport.data?.vmanResponseData?.auditCategory
        findViewById<TextView>(R.id.tvInspectionType).text = digitalReport.data?.vmanResponseData?.auditType
        findViewById<TextView>(R.id.tvBrand).text = digitalReport.data?.vmanResponseData?.brand
        findViewById<TextView>(R.id.tvVendor).text = digitalReport.data?.vmanResponseData?.vendor
        findViewById<TextView>(R.id.tvVendorUnit).text = digitalReport.data?.vmanResponseData?.unit
        // The nullable equals is true only for an actual empty string: a null unit compares false,
        // so its row stays visible, while "" hides it.
        if (digitalReport.data?.vmanResponseData?.unit
                    .equals("", true)
        ) findViewById<View>(R.id.llVendorUnit).visibility = View.GONE
        // Both parts go through string conversion, so scores 45 and 50 show "45/50", and a missing
        // value shows as "null".
        findViewById<TextView>(R.id.tvScore).text = digitalReport.data?.vmanResponseData?.scoreObtained.toString() + "/" + digitalReport.data?.vmanResponseData?.totalScore
        val tvResult = findViewById<TextView>(R.id.tvResult)
        val sResult = digitalReport.data?.vmanResponseData?.auditResult
        // A missing date becomes the string "null" here.
        sAuditDate = digitalReport.data?.vmanResponseData?.auditDate.toString()
        // Codes match without regard to case: P is Pass on green, F is Fail on red-orange, H is
        // Hold on amber; any other code leaves tvResult as it is.
        if (sResult.equals("P", true)) {
            tvResult.text = getString(R.string.lblPass)
            tvResult.setBackgroundColor(getColor(R.color.colorGreen))
        } else if (sResult.equals("F", true)) {
            tvResult.text = getString(R.string.lblFail)
            tvResult.setBackgroundColor(Color.parseColor("#FC2F00"))
        } else if (sResult.equals("H", true)) {
            tvResult.text = getString(R.string.lblHold)
            tvResult.setBackgroundColor(Color.parseColor("#ECAA41"))
        }
    }

    /**
     * Sizes the grid so each picture gets its own column in one row; for example, 3 pictures on a
     * density-2.0 screen give 3 × 150 × 2 = 900 px wide with 3 columns.
     */
    fun refreshPicturesGrid() {

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // One 150dp column per picture, laid out in a single row
        val width = (sPictures.size * 150 * displayMetrics.density).toInt()
        // The height fills the parent while the width is the computed pixel count, which keeps all
        // pictures on one row.
        val params = LinearLayout.LayoutParams(
            width,
            LinearLayout.LayoutParams.FILL_PARENT
        )
        gvPictures!!.layoutParams = params
        gvPictures!!.numColumns = sPictures.size
        // With no pictures the width and column count are both 0, so the whole pictures block is
        // hidden.
        findViewById<View>(R.id.llPictures).visibility =
            if (sPictures.size == 0) View.GONE else View.VISIBLE
    }

    /**
     * Holds one grid item's view and looks each child up by id only on first request, caching it
     * for reuse; a missing id makes the cast throw.
     */
    private class ViewHolder(private val vGridItem: View) {
        private var ivPicture: ImageView? = null
        private var ivRemove: ImageView? = null
        private var tvName: TextView? = null

        fun getPicture(): ImageView {
            if (null == ivPicture) {
                ivPicture = vGridItem.findViewById<View>(R.id.ivPicture) as ImageView
            }
            return ivPicture as ImageView
        }

        fun getRemoveIcon(): ImageView {
            if (ivRemove == null) {
                ivRemove = vGridItem.findViewById<View>(R.id.ivRemove) as ImageView
            }
            return ivRemove as ImageView
        }

        fun getName(): TextView {
            if (tvName == null) {
                tvName = vGridItem.findViewById<View>(R.id.tvName) as TextView
            }
            return tvName as TextView
        }

    }

    /**
     * An inner class, so getView can read the activity's sPictures and start PictureActivity from
     * the activity; a null objects list throws at construction.
     */
    inner class GridAdapter(
        private val mContext: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: ArrayList<String>?
    ) :
        ArrayAdapter<String>(mContext, resource, textViewResourceId, objects!!) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val holder: ViewHolder
            // A new item is inflated only when nothing is recycled, and its holder is kept in the
            // tag so a reused view skips the id lookups.
            if (convertView == null) {
                val inflater = mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.audit_picture, null)
                holder = ViewHolder(convertView)
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }
            val picture = holder.getPicture()
            // A recycled item may still show an earlier image, so the placeholder is set before
            // the real content is chosen.
            picture.setImageResource(R.drawable.no_image)
            picture.contentDescription = position.toString()
            var sPicture = sPictures[position]
            if (sPicture.startsWith("/")) sPicture = "file://$sPicture"
            // The extension test ignores case: "scan.PDF" gets the PDF icon, .jpg, .jpeg and .png
            // are loaded as images, and any other name gets the generic file icon.
            if (sPicture.lowercase(Locale.getDefault()).endsWith(".pdf")) picture.setImageResource(
                R.drawable.icon_pdf
            ) else if (sPicture.lowercase(Locale.getDefault()).endsWith(".jpg") ||
                sPicture.lowercase(Locale.getDefault()).endsWith(".jpeg") ||
                sPicture.lowercase(Locale.getDefault()).endsWith(".png"))
                {
                Glide.with(this@vViewRptGeneralDetailsActivity)
                    .load(sPicture)
                    .into(picture)
                // Only image entries get a tap handler; it opens PictureActivity with the string
                // shown in this cell.
                picture.setOnClickListener { view ->
                    val intent = Intent(
                        applicationContext,
                        PictureActivity::class.java
                    )
                    intent.putExtra("Picture", sPicture)
                    this@vViewRptGeneralDetailsActivity.startActivity(intent)
                }
            } else {
                picture.setImageResource(R.drawable.icon_file)
            }
            val removeIcon = holder.getRemoveIcon()
            removeIcon.contentDescription = position.toString()
            // The remove icon in the item layout is always hidden because nothing on this screen
            // can be changed.
            removeIcon.visibility = View.GONE
            val file = File(sPicture)
            val picName = holder.getName()
            picName.text = file.name
            // convertView is either the recycled view or the one just inflated, so it is never
            // null at this point.
            return convertView!!
        }
    }
}
