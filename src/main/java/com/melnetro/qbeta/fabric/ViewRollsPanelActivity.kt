/*
 * Shows a read-only list of one audit's fabric rolls. onCreate reads the audit code from the
 * launching intent and loads that audit's report data through Common. init then inflates one card
 * per roll into llData. Each card's edit button opens ViewRollsDefectsActivity for that roll under
 * the same audit code.
 */
package com.melnetro.qbeta.fabric

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.models.AuditData

class ViewRollsPanelActivity : BaseActivity() {
    /**
     * Set once in onCreate and captured by every card's click handler, so the defects screen is
     * opened for the same audit.
     */
    var sAuditCode: String = ""
    var auditDataReport: AuditData = AuditData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_view_rolls_panel)

        // The launching intent must carry an AuditCode extra; the !! assertion throws if it is
        // absent.
        sAuditCode = intent.getStringExtra("AuditCode")!!

        // Must run before init, which reads auditDataReport for both the header and the roll list.
        auditDataReport = Common.getReportAuditData(context, sAuditCode)

        init()
    }

    private fun init() {
        findViewById<TextView>(R.id.tvAuditCode).text =
            getString(R.string.inspectionCode) + " " + auditDataReport.auditCode

        // One card is added per roll, in list order; greigeFabric must be non-null, and an empty
        // list leaves llData with no cards.
        for (greigeFabric in auditDataReport.greigeFabric!!) {
            val llData: LinearLayout = findViewById(R.id.llData)

            val inflater: LayoutInflater =
                getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val cardView = inflater.inflate(
                R.layout.rv_greige_fabric_list_item,
                null
            ) as CardView

            cardView.findViewById<TextView>(R.id.tvRollNo).text = greigeFabric.rollNo.toString()
            cardView.findViewById<TextView>(R.id.tvReference).text =
                greigeFabric.reference.toString()
            cardView.findViewById<TextView>(R.id.tvGiven).text = greigeFabric.given.toString()
            cardView.findViewById<TextView>(R.id.tvActual).text = greigeFabric.actual.toString()

            // INVISIBLE rather than GONE keeps the delete button's space in the card layout while
            // making it unusable on this screen.
            cardView.findViewById<Button>(R.id.btnDelete).visibility = View.INVISIBLE

            // For a roll with 3 defects, the label reads the viewDefectsDetail text followed by "
            // (3)".
            cardView.findViewById<Button>(R.id.btnEdit).text =
                getString(R.string.viewDefectsDetail) + " (" + greigeFabric.defects?.size + ")"
            cardView.findViewById<Button>(R.id.btnEdit).setOnClickListener {
                val intent = Intent(context, ViewRollsDefectsActivity::class.java)
                // The roll id is sent as its string form under the Id key.
                intent.putExtra("Id", greigeFabric.id.toString())
                intent.putExtra("AuditCode", sAuditCode)
                startActivity(intent)
            }

            llData.addView(cardView)
        }
    }
}
