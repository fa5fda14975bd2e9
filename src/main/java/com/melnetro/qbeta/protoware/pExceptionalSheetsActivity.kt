/*
 * Shows the exceptional sheet of a protoware audit as read-only text. onCreate takes the audit
 * code and notes whether a Report extra exists. init sets the header and the view-more area, then
 * setAvailableData reads saved JSON from the Info shared preferences. The sheet normally comes
 * from the stored audit data, but in report mode it is replaced by the sheet inside the stored
 * digital report and the view-more area is hidden. Each sheet field is then copied into its own
 * TextView.
 */
package com.melnetro.qbeta.protoware

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.DigitalReport
import com.melnetro.qbeta.models.ExceptionalSheet

class pExceptionalSheetsActivity : BaseActivity() {
    var tvAuditCode: TextView? = null
    var llViewMore: LinearLayout? = null
    var isReport = false
    var auditCode = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_pexceptional_sheets)
        auditCode = intent!!.getStringExtra("AuditCode")!!
        // Only the presence of the Report extra matters, and its value is never read.
        if (intent.hasExtra("Report")) isReport = true

        init()


    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text = getString(R.string.auditCode) + " " + auditCode
        llViewMore = findViewById(R.id.llViewMore)

        Common.setViewMoreProtoware(context, auditCode, llViewMore!!)


        setAvailableData()
    }

    private fun setAvailableData() {
        val pref = getSharedPreferences("Info", MODE_PRIVATE)
        // Keys are the audit code plus a suffix, so code A1 reads A1AuditData here and
        // A1AuditDataReport in report mode.
        val auditDataStr = pref.getString(auditCode + "AuditData", "")
        // This parse runs even in report mode, so the plain audit data must also be stored under
        // its key.
        var exceptional: ExceptionalSheet? =
            Gson().fromJson(auditDataStr, Audits::class.java).exceptionalSheet

        if (isReport) {
            val auditDataStr = pref.getString(auditCode + "AuditDataReport", "")
            val digitalReport = Gson().fromJson(auditDataStr, DigitalReport::class.java)

            exceptional = digitalReport.data?.auditData?.exceptionalSheet
            // This throws if the report holds no exceptional sheet, so report mode never falls
            // back to the sheet from the audit data.
            exceptional!!

            // INVISIBLE, not GONE, so the hidden area still takes up its space in the layout.
            if (llViewMore != null) llViewMore!!.visibility = View.INVISIBLE
        }

        findViewById<TextView>(R.id.tvFabricComp).text = exceptional?.fabricComp
        findViewById<TextView>(R.id.tvFabricType).text = exceptional?.fabricType
        findViewById<TextView>(R.id.tvFabricColor).text = exceptional?.fabricColor
        findViewById<TextView>(R.id.tvLining).text = exceptional?.lining
        findViewById<TextView>(R.id.tvInterlining).text = exceptional?.interlining
        findViewById<TextView>(R.id.tvTrimsQuality).text = exceptional?.trimsQuality
        findViewById<TextView>(R.id.tvTrimsColor).text = exceptional?.trimsColor
        findViewById<TextView>(R.id.tvAccessories).text = exceptional?.accessories
        findViewById<TextView>(R.id.tvLabels).text = exceptional?.labels
        findViewById<TextView>(R.id.tvCareLabel).text = exceptional?.careLabel
        findViewById<TextView>(R.id.tvDisclaimerLabel).text = exceptional?.disclaimerLabel
        findViewById<TextView>(R.id.tvInseamLabel).text = exceptional?.inseamLabel
        findViewById<TextView>(R.id.tvSeasonWash).text = exceptional?.seasonLabel
        findViewById<TextView>(R.id.tvAddLabel).text = exceptional?.addLabel
        findViewById<TextView>(R.id.tvMainLabel).text = exceptional?.mainLabel
        findViewById<TextView>(R.id.tvEmbApplique).text = exceptional?.embPrint
        findViewById<TextView>(R.id.tvWash).text = exceptional?.washColor
        findViewById<TextView>(R.id.tvIronBadge).text = exceptional?.ironBadge
        findViewById<TextView>(R.id.tvRivets).text = exceptional?.rivets
        findViewById<TextView>(R.id.tvButtons).text = exceptional?.buttons
        findViewById<TextView>(R.id.tvOutWaistBadge).text = exceptional?.outWaistBadge
        findViewById<TextView>(R.id.tvThreads).text = exceptional?.threads


        findViewById<TextView>(R.id.tvComments).text = exceptional?.sheetComments

        // Only an empty comment string gets the placeholder, while a null sheet or null comments
        // leave the text empty.
        if (exceptional?.sheetComments.equals("", true))
            findViewById<TextView>(R.id.tvComments).text =
                getString(R.string.noCommentsAdded)


    }
}
