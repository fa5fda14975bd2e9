/*
 * Shows the comments saved for one audit, found by the audit code passed in the launching intent.
 * onCreate stores that code and then calls init, which reads a JSON report from the "Info" shared
 * preferences and parses it with Gson. It also loads optional front and back pictures from intent
 * URLs with Glide. The six comment fields are copied into their text views, and an empty value is
 * shown as "N/A".
 */
package com.melnetro.qbeta.protoware

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.models.DigitalReport

class pReportCommentsActivity : BaseActivity() {
    var auditCode: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_preport_comments)
        val intent = intent
        // The activity must be started with an AuditCode extra; `!!` throws if it is absent.
        auditCode = intent.getStringExtra("AuditCode")!!
        init()
    }

    private fun init() {
        val sharedPreferences =
            this.getSharedPreferences("Info", Context.MODE_PRIVATE)
        // The key is the audit code with a fixed suffix, e.g. "A12" gives "A12AuditDataReport"; ""
        // is returned when nothing is stored.
        val dataReport = sharedPreferences.getString(auditCode + "AuditDataReport", "")
        val gson = Gson()
        // Gson returns null for empty input, so with no stored report every chain below yields
        // null.
        val report: DigitalReport? = gson.fromJson(dataReport, DigitalReport::class.java)
        val tvAuditCode = findViewById<TextView>(R.id.tvAuditCode)
        tvAuditCode.text = auditCode
        // A missing extra is null, and null never equals "", so it takes the same branch as a
        // non-empty URL.
        if (!intent.getStringExtra("FrontPicture")
                .equals("", ignoreCase = true)
        ) {
            findViewById<View>(R.id.flFront).visibility = View.VISIBLE
            Glide.with(this)
                .load(intent.getStringExtra("FrontPicture"))
                .into(findViewById<ImageView>(R.id.ivPictureFront))
        }
        if (!intent.getStringExtra("BackPicture")
                .equals("", ignoreCase = true)
        ) {
            findViewById<View>(R.id.flBack).visibility = View.VISIBLE
            Glide.with(this)
                .load(intent.getStringExtra("BackPicture"))
                .into(findViewById<ImageView>(R.id.ivPictureBack))
        }
        // The try covers only view lookups and text updates; a throw there is printed, and the
        // fields after it keep their layout text.
        try {
            findViewById<TextView>(R.id.tvMerchantComments).text =
                report?.data?.auditData?.comments?.merchantComments
            // Only an empty string becomes "N/A"; a null comment fails this test and leaves the
            // view blank from the assignment above.
            if (report?.data?.auditData?.comments?.merchantComments.equals(
                    "",
                    ignoreCase = true
                )
            ) {
                findViewById<TextView>(R.id.tvMerchantComments).text = "N/A"
            }
            findViewById<TextView>(R.id.tvSpecsComments).text =
                report?.data?.auditData?.comments?.specComments
            if (report?.data?.auditData?.comments?.specComments.equals("", ignoreCase = true)) {
                findViewById<TextView>(R.id.tvSpecsComments).text = "N/A"
            }
            findViewById<TextView>(R.id.tvWorkmanshipComments).text =
                report?.data?.auditData?.comments?.otherComments
            if (report?.data?.auditData?.comments?.otherComments.equals("", ignoreCase = true)) {
                findViewById<TextView>(R.id.tvWorkmanshipComments).text = "N/A"
            }
            findViewById<TextView>(R.id.tvFittingComments).text =
                report?.data?.auditData?.comments?.fittingComments
            if (report?.data?.auditData?.comments?.fittingComments.equals(
                    "",
                    ignoreCase = true
                )
            ) {
                findViewById<TextView>(R.id.tvFittingComments).text = "N/A"
            }
            findViewById<TextView>(R.id.tvNoteComments).text =
                report?.data?.auditData?.comments?.noteSuggestions
            if (report?.data?.auditData?.comments?.noteSuggestions.equals("", ignoreCase = true)) {
                findViewById<TextView>(R.id.tvNoteComments).text = "N/A"
            }
            // Destination follows the same rule: "" shows "N/A", and null stays blank.
            findViewById<TextView>(R.id.tvDestination).text =
                report?.data?.auditData?.comments?.destination
            if (report?.data?.auditData?.comments?.destination.equals(
                    "",
                    ignoreCase = true
                )
            ) {
                findViewById<TextView>(R.id.tvDestination).text = "N/A"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
