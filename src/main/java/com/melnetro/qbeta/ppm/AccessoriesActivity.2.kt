package com.melnetro.qbeta.ppm

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Audits
import java.util.ArrayList

class AccessoriesActivity :  BaseActivity()
{
    var rvTrialEmb: RecyclerView? = null
    var tvTrialEmb: TextView? = null
    var elTrialEmb: ExpandableLayout? = null
    var cvTrialEmb: CardView? = null
    var ivTrialEmb: ImageView? = null
    var rvAdapterTrialEmb : RVRadioButton? = null
    var rvAdapterUPC : RVRadioButton? = null
    var btnYesThreadColor: Button? = null
    var btnNoThreadColor: Button? = null
    var btnYesThreadType: Button? = null
    var btnNoThreadType: Button? = null
    var btnNoEmbCard: Button? = null
    var btnYesEmbCard: Button? = null
    var btnNoFabric: Button? = null
    var btnYesFabric: Button? = null
    var btnYesTrim: Button? = null
    var btnNoTrim: Button? = null

    private var auditData: Audits = Audits()
    private var isReport: Boolean = false
    private var sAuditCode: String = ""

    /**
     * Single-element arrays keep the reference fixed while the flag inside can still be flipped,
     * for example from inside a listener.
     */
    val checkTrialEmb = booleanArrayOf(false)
    val checkYesThreadColor = booleanArrayOf(false)
    val checkNoThreadColor = booleanArrayOf(false)
    val checkYesThreadType = booleanArrayOf(false)
    val checkNoThreadType = booleanArrayOf(false)
    val checkYesEmbCard = booleanArrayOf(false)
    val checkNoEmbCard = booleanArrayOf(false)
    val checkYesFabric = booleanArrayOf(false)
    val checkNoFabric = booleanArrayOf(false)
    val checkYesTrim = booleanArrayOf(false)
    val checkNoTrim = booleanArrayOf(false)

    var alStatus = ArrayList<KeyValue>()
    var alTrialEmb= ArrayList<KeyValue>()

    var auditDataReport : AuditData = AuditData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_accessories)


        // A missing "AuditCode" extra makes the !! throw. The catch swallows it, so sAuditCode and
        // auditData keep their initial values and the screen still opens.
        try{
            sAuditCode = intent.getStringExtra("AuditCode")!!
            auditData = Common.getAuditData(getContext() , sAuditCode)

        }catch (e: Exception){
            e.printStackTrace()
        }

        // The report lookup runs after the try, so it uses whatever sAuditCode ended up as, even
        // if loading failed. isReport stays false unless the extra is present.
        if(intent.hasExtra("Report")){
            auditDataReport = Common.getReportAuditData( getContext() , sAuditCode )
            isReport = intent.getBooleanExtra("Report" , false)
        }

        // Order matters: views are bound before listeners are attached, and listeners exist before
        // saved data is applied to the views.
        init()
        eventCall()
        setDigitalData()
    }
}
