/*
 * Works from an Audits parcel and the chosen ids: onCreate unpacks them once, and onResume
 * rebuilds the spec rows each time the screen shows. setSpecs filters the audit's size specs, and
 * addSpec counts the measurement files already saved for each spec. Each row's button hands the
 * spec's ids, the names looked up through nameOf and the pass-through extras to the calculation
 * screen. The button at the bottom opens the sample list for the same audit code.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.NameId
import com.melnetro.qbeta.models.SizeSpecs

/**
 * Shows the size specs of the selection made on MeasurementMultipleSizesActivity (the audit passed
 * under Audits::class.java.name, the chosen set, style, colour and type as extras), with the
 * samples measured so far for each, and opens the calculation screen for the next sample of a spec.
 */
class AuditMeasurementPageActivity : BaseActivity() {
    var tvAuditCode: TextView? = null
    var llViewMore: LinearLayout? = null
    var llSpecs: LinearLayout? = null
    var auditData: Audits = Audits()
    private var sAuditCode = ""
    private var sSetId = ""
    private var sStyleId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_audit_measurement_page)
        // The parcel is required and the !! throws without it; a null auditCode becomes empty.
        auditData = intent.getParcelableExtra<Audits>(Audits::class.java.name)!!
        sAuditCode = auditData.auditCode ?: ""
        sSetId = intent.getStringExtra("SetId") ?: ""
        sStyleId = intent.getStringExtra("StyleId") ?: ""
        init()
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)
        llSpecs = findViewById(R.id.llSpecs)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode
        Common.setViewMore(context, llViewMore!!, auditData)
        findViewById<Button>(R.id.btnSamples).setOnClickListener {
            val intent = Intent(context, MeasurementListActivity::class.java)
            intent.putExtra("AuditCode", sAuditCode)
            startActivity(intent)
        }
    }

    /**
     * Rebuilt on every return so the counts include samples saved meanwhile.
     */
    override fun onResume() {
        super.onResume()
        setSpecs()
    }

    private fun setSpecs() {
        llSpecs?.removeAllViews()
        // Ids are compared in their string form on both sides, so a spec matches the lists by
        // text.
        val sizeIds = auditData.sizes?.map { it.id.toString() } ?: listOf()
        val styleSizeIds = auditData.styleSizes?.map { it.id.toString() } ?: listOf()
        // Only the specs of the chosen sizes and PO sizes are listed; an empty choice lists all.
        for (spec in auditData.sizeSpecs ?: listOf()) {
            // A spec failing any filter is skipped. For example, SetId 3 with sizes [10, 12] keeps
            // only set 3 specs whose sizeId is 10 or 12.
            if (sSetId != "" && spec.setId.toString() != sSetId) continue
            if (sStyleId != "" && spec.styleId.toString() != sStyleId) continue
            if (sizeIds.isNotEmpty() && !sizeIds.contains(spec.sizeId.toString())) continue
            if (styleSizeIds.isNotEmpty() && !styleSizeIds.contains(spec.styleSizeId.toString())) continue
            addSpec(spec)
        }
    }

    private fun addSpec(spec: SizeSpecs) {
        val row = LayoutInflater.from(this)
            .inflate(R.layout.rv_audit_measurement_item, llSpecs, false) as LinearLayout
        // The size name falls back to the spec's own name, then to empty; set and PO size names
        // fall back to empty.
        val sSize = nameOf(auditData.sizes, spec.sizeId) ?: spec.name ?: ""
        val sSet = nameOf(auditData.measurementSets, spec.setId) ?: ""
        val sPoStyle = nameOf(auditData.styleSizes, spec.styleSizeId) ?: ""
        // Same file prefix the calculation screen uses for specsFlow "M".
        val prefix = "measurements-${spec.setId}-${spec.styleId}-${spec.styleSizeId}-${spec.sizeId}-"
        // Counts audit files whose names start with the prefix, e.g. measurements-3-7-5-10- for
        // set 3, style 7, PO size 5 and size 10. A null listing counts as 0.
        val measured = Common.listOfFiles(context, sAuditCode, prefix)?.size ?: 0
        row.findViewById<TextView>(R.id.tvSize).text = sSize
        row.findViewById<TextView>(R.id.tvSet).text = sSet
        row.findViewById<TextView>(R.id.tvSamples).text =
            "$measured / ${spec.sampleSize ?: 0}"
        row.findViewById<Button>(R.id.btnMeasure).setOnClickListener {
            // The key joins the audit code with TempSample, so only this audit's pending sample is
            // cleared before a fresh one starts.
            getSharedPreferences(Common.USER_INFO, MODE_PRIVATE).edit()
                .remove("${sAuditCode}TempSample").apply()
            val intent = Intent(context, MeasurementCalculationActivity::class.java)
            intent.putExtra("AuditCode", sAuditCode)
            intent.putExtra("SizeId", spec.sizeId.toString())
            intent.putExtra("Size", sSize)
            intent.putExtra("StyleId", spec.styleId.toString())
            // Style falls back from the extra to the audit's style number, then to empty.
            intent.putExtra("Style", this.intent.getStringExtra("Style") ?: auditData.style?.styleNo ?: "")
            intent.putExtra("PoStyleId", spec.styleSizeId.toString())
            intent.putExtra("PoStyle", sPoStyle)
            intent.putExtra("SetId", spec.setId.toString())
            intent.putExtra("Set", sSet)
            intent.putExtra("ColorId", this.intent.getStringExtra("ColorId") ?: "")
            intent.putExtra("Color", this.intent.getStringExtra("Color") ?: "")
            intent.putExtra("AuditId", this.intent.getStringExtra("AuditId") ?: "")
            // An empty sample makes the calculation screen number the next sample itself.
            intent.putExtra("Sample", "")
            intent.putExtra("PointsId", this.intent.getStringExtra("PointsId") ?: "")
            startActivity(intent)
        }
        llSpecs?.addView(row)
    }

    /**
     * Returns the first entry with a non-null id equal to the given one. A null id never matches,
     * so callers get null and use their fallback.
     */
    private fun nameOf(list: List<NameId>?, id: Int?): String? {
        return list?.firstOrNull { it.id != null && it.id == id }?.name
    }
}
