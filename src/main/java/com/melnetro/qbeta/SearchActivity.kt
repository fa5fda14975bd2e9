/*
 * Search menu screen. Each of four cards opens SearchSpecificActivity with a "check" extra naming
 * the search type: "PO", "Style", "Inspection" or "Activity". init must run before eventCall,
 * because the listeners dereference the card fields with !!. The Common.isVman and Common.isVsn
 * flags reshape the menu.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView

class SearchActivity : BaseActivity() {

    var cvSearchPO: CardView? = null
    var cvSearchStyle: CardView? = null
    var cvSearchInspection : CardView? = null
    var cvSearchActivity: CardView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_search)

        init()

        eventCall()
    }

    private fun eventCall() {
        // Each !! throws if findViewById found no view for that id.
        cvSearchPO!!.setOnClickListener {
            gotoActivity("PO")
        }
        cvSearchStyle!!.setOnClickListener {
            gotoActivity("Style")
        }
        cvSearchInspection!!.setOnClickListener {
            gotoActivity("Inspection")
        }
        cvSearchActivity!!.setOnClickListener {
            gotoActivity("Activity")
        }
    }

    private fun init() {
        cvSearchPO = findViewById(R.id.cvSearchPO)
        cvSearchStyle = findViewById(R.id.cvSearchStyle)
        cvSearchInspection = findViewById(R.id.cvSearchInspection)
        cvSearchActivity = findViewById(R.id.cvSearchActivity)
        // When isVman is set, the llPoStyle group is hidden and three labels switch to audit
        // wording.
        if (Common.isVman) {
            findViewById<View>(R.id.llPoStyle).visibility = View.GONE
            val tvSearchInspection: TextView = findViewById(R.id.tvSearchInspection)
            tvSearchInspection.text = getString(R.string.searchForAnAudit)
            val tvSearchInspector: TextView = findViewById(R.id.tvSearchInspector)
            tvSearchInspector.text = getString(R.string.searchPartAud)
            val tvText: TextView = findViewById(R.id.tvText)
            tvText.text = getString(R.string.searchInfo)
        }
        // When isVsn is set, every card except cvSearchPO is hidden. The two checks are
        // independent, so both can apply at once.
        if (Common.isVsn) {
            cvSearchActivity?.visibility = View.GONE
            cvSearchStyle?.visibility = View.GONE
            cvSearchInspection?.visibility = View.GONE
        }
    }

    private fun gotoActivity(check:String) {
        // The only data sent is the check string, for example "Style" from the style card.
        val intent = Intent(applicationContext,SearchSpecificActivity::class.java)
        intent.putExtra("check",check)
        startActivity(intent)
    }

}
