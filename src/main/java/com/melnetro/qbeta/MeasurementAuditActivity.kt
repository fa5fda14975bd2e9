/*
 * Section screen for the measurements of one audit. onCreate reads the audit code and optional
 * section id from the intent and loads the audit through Common.getAuditData; init then binds the
 * views and click handlers, each of which launches its screen with the audit code. onResume
 * recounts the saved sample files every time the screen comes back. The nested MeasurementData is
 * the Gson model of audit-result.txt, also read and rewritten by MeasurementListActivity.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.models.Audits

/**
 * Entry of the measurement section (12). Measuring starts on MeasurementMultipleSizesActivity when
 * the audit's specsFlow is "M", otherwise on MeasurementStartActivity. Saved samples, the specs
 * sheet images and the POM order are reached from here too.
 */
class MeasurementAuditActivity : BaseActivity() {
    var tvAuditCode: TextView? = null
    var tvSamples: TextView? = null
    var llViewMore: LinearLayout? = null
    var btnAddSpecs: Button? = null
    var btnSamples: Button? = null
    var btnSpecsImages: Button? = null
    var btnSortPoms: Button? = null
    var auditData: Audits = Audits()
    private var sAuditCode = ""
    /**
     * Used when no SectionId extra is sent; it is forwarded only to the specs images screen.
     */
    private var sectionId = "12"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_measurement_audit)
        // A missing "AuditCode" extra throws here, as on the other section screens.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        if (intent.hasExtra("SectionId")) {
            sectionId = intent.getStringExtra("SectionId")!!
        }
        // Loaded once here, so the specsFlow read by the click handlers is the value at creation.
        auditData = Common.getAuditData(context, sAuditCode)
        init()
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvSamples = findViewById(R.id.tvSamples)
        llViewMore = findViewById(R.id.llViewMore)
        btnAddSpecs = findViewById(R.id.btnAddSpecs)
        btnSamples = findViewById(R.id.btnSamples)
        btnSpecsImages = findViewById(R.id.btnSpecsImages)
        btnSortPoms = findViewById(R.id.btnSortPoms)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode
        // The layout must contain llViewMore, or !! throws.
        Common.setViewMore(context, llViewMore!!, auditData)

        btnAddSpecs?.setOnClickListener {
            // specsFlow "M" measures several sizes per set; any other value uses the single-size
            // start screen.
            val cls = if (auditData.specsFlow.equals("M", true))
                MeasurementMultipleSizesActivity::class.java
            else
                MeasurementStartActivity::class.java
            val intent = Intent(context, cls)
            intent.putExtra("AuditCode", sAuditCode)
            startActivity(intent)
        }
        btnSamples?.setOnClickListener {
            val intent = Intent(context, MeasurementListActivity::class.java)
            intent.putExtra("AuditCode", sAuditCode)
            startActivity(intent)
        }
        btnSpecsImages?.setOnClickListener {
            val intent = Intent(context, AdditionalImagesActivity::class.java)
            intent.putExtra("AuditCode", sAuditCode)
            intent.putExtra("SectionId", sectionId)
            // Together with SectionId, the Specs flag asks AdditionalImagesActivity for the specs
            // sheet images.
            intent.putExtra("Specs", "Y")
            startActivity(intent)
        }
        // The POM order screen is offered only to users with sortPoms "Y".
        btnSortPoms?.visibility = View.GONE
        try {
            if (Common.getLoginData(context).data?.loginData?.user?.sortPoms.equals("Y", true)) {
                btnSortPoms?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The listener is attached even while hidden; it can only fire once the button is visible.
        btnSortPoms?.setOnClickListener {
            val intent = Intent(context, MeasurementsSortActivity::class.java)
            intent.putExtra("AuditCode", sAuditCode)
            startActivity(intent)
        }
    }

    /**
     * The sample count is read again on every return, since the measurement screens add and
     * delete measurements-*.txt files.
     */
    override fun onResume() {
        super.onResume()
        // A null file list counts as no samples. With three measurement files the text reads the
        // label plus 3 and the Samples button shows; with none the button is gone.
        val samples = Common.listOfFiles(context, sAuditCode, "measurements-") ?: arrayOf()
        tvSamples?.text = getString(R.string.samplesMeasured) + " " + samples.size
        btnSamples?.visibility = if (samples.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Contents of audit-result.txt: the audit result with its location, times and comments, and
     * the measurement section's result and comments. Every writer reads the file first and
     * changes only its own fields.
     */
    class MeasurementData {
        /**
         * Each field maps to the JSON key in its annotation; keys absent from the file stay null
         * after parsing.
         */
        @SerializedName("AuditCode")
        var auditCode: String? = null

        @SerializedName("User")
        var user: String? = null

        // "Result" is the key the today list reads for an audit's status circle.
        @SerializedName("Result")
        var auditResult: String? = null

        @SerializedName("Comments")
        var comments: String? = null

        @SerializedName("DateTime")
        var dateTime: String? = null

        @SerializedName("StartDateTime")
        var startDateTime: String? = null

        @SerializedName("Forced")
        var forced: String? = null

        @SerializedName("Latitude")
        var latitude: String? = null

        @SerializedName("Longitude")
        var longitude: String? = null

        /**
         * MeasurementListActivity writes "F", "P" or "" here while no overall conclusion file
         * exists.
         */
        @SerializedName("MeasurementsResult")
        var measurementResult: String? = null

        @SerializedName("MeasurementsComments")
        var measurementComments: String? = null
    }
}
