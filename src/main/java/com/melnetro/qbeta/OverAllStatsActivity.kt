package com.melnetro.qbeta

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.DigitalReport
import com.melnetro.qbeta.models.SaveData
import java.util.ArrayList

class OverAllStatsActivity : BaseActivity(), OnChartValueSelectedListener, OnChartGestureListener {
    //Chart
    private var mChart: PieChart? = null
    private var mChartDefects: PieChart? = null

    private lateinit var dManager: DownloadManager
    private lateinit var brDownloaded: BroadcastReceiver
    private var lDownloadId = 0L
    var isPrecutStages = false
    var isWorkmanshipExist = false

    var ivExclamation: ImageView? = null
    var ivEdit: ImageView? = null
    var ivEmailAt: ImageView? = null
    var ivNotification: ImageView? = null
    var ivPDF: ImageView? = null
    var ivBrand: ImageView? = null
    var tvDefects: TextView? = null
    var tvDefectsAllowed: TextView? = null
    var tvAQL: TextView? = null
    var tvSampleSize: TextView? = null
    var tvLots: TextView? = null
    var tvShippedQty: TextView? = null
    var tvOrderQty: TextView? = null
    var tvPoNo: TextView? = null
    var tvSamplesEvaluated: TextView? = null
    var tvDefectiveGarments: TextView? = null
    var tvAQLTwo: TextView? = null
    var tvResult: TextView? = null
    var tvBadge: TextView? = null
    var llBrandProgressionAtVendor: CardView? = null
    var llStyleProgressionHistory: CardView? = null
    var llKeyStatsAndImages: CardView? = null
    var rvDetails: RecyclerView? = null
    var entries = ArrayList<PieEntry>()
    var colors = ArrayList<Int>()

    var entriesDefects = ArrayList<PieEntry>()
    var colorsDefects = ArrayList<Int>()

    var auditDetailAdapter: RvDetails? = null
    private var sAuditCode = ""
    private var sLogo = ""
    var iCumulativeSampleSize = 0
    var iMinorDefect = 0
    var iMajorDefect = 0
    var iCriticalDefect = 0
    private var isOffline = false
    var iDR = 0f
    var iTotalSamplesCompleted = 0
    var iLots = 0
    var iDefectiveSamples = 0
    var bTap = false
    private val alReportTypes = ArrayList<KeyValue>()
    private val alSections = ArrayList<KeyValue>()
    private val alFilterSections = ArrayList<KeyValue>()
    private val alFilterUpdatedSections = ArrayList<KeyValue>()
    var progressBox = ProgressBox()
    var digitalReport = DigitalReport()
    var emailAdapter: RvCheckBoxes? = null
    var rvRecipient: RvRecipient? = null
    var alRecipients = ArrayList<String>()
    var alEmail = ArrayList<String>()
    var popup: SharePopup? = null
    var strEmailIds = ""
    var alEmails = ArrayList<Information>()
    var checkedEmailData = ArrayList<String>()
    var alOthersEmails = ArrayList<String>()
    private var auditData = Audits()
    val saveData: SaveData by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_over_all_stats)
        Common.setChatOpen(true)
        // Intent extras are read only on a fresh start; after recreation the values come back from
        // the SaveData view model, which outlives the activity, so clear() here must run before
        // the new audit code is stored.
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                // A missing "AuditCode" extra throws here, and the outer catch skips storing both
                // values, so saveData keeps the state clear() left.
                sAuditCode = intent.getStringExtra("AuditCode")!!

                try {
                    auditData = Common.getAuditData(context, sAuditCode)
                    // A brand or logo that is null throws and is caught just below, leaving sLogo
                    // empty while the rest of setup carries on.
                    sLogo = auditData.brand?.logo!!
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                // "Type" holds the offline flag and defaults to false (online) when the extra is
                // absent.
                isOffline = intent.getBooleanExtra("Type", false)

                saveData.auditCode = sAuditCode
                saveData.offline = isOffline

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // This runs on every create, so after a fresh start the audit data is loaded twice; it is
        // the only path that restores sAuditCode and isOffline after a configuration change.
        restoreData()
        init()
        eventCall()
    }

    /**
     * Rebuilds the audit fields from the view model, then reloads the stored audit for that code.
     */
    private fun restoreData() {
        sAuditCode = saveData.auditCode
        isOffline = saveData.offline

        try {
            auditData = Common.getAuditData(context, sAuditCode)
            sLogo = auditData.brand?.logo!!
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Must run after init(), because the listeners attach through safe calls on the view fields
     * and are silently skipped for any view still null.
     */
    private fun eventCall() {

        ivExclamation?.setOnClickListener {
            Common.showToast(context, getString(R.string.isInDevelopment))
        }

        ivEdit?.setOnClickListener {
            Common.showToast(context, getString(R.string.isInDevelopment))
        }

        ivNotification?.setOnClickListener {
            Common.showToast(context, getString(R.string.isInDevelopment))
        }

        ivEmailAt?.setOnClickListener {
            // The visibility check keeps a hidden icon from starting the email flow.
            if (ivEmailAt?.visibility == View.VISIBLE) getAllEmails()
        }

        ivPDF?.setOnClickListener {
            if (ivPDF?.visibility == View.VISIBLE) getDefaultReportTypes()
        }

        llBrandProgressionAtVendor?.setOnClickListener {
            // Each detail screen gets the same audit code and "IsOpen" = false.
            pushActivity(ChartActivity::class.java, "AuditCode", sAuditCode, "IsOpen", false)
        }

        llStyleProgressionHistory?.setOnClickListener {
            pushActivity(StyleActivity::class.java, "AuditCode", sAuditCode, "IsOpen", false)
        }

        llKeyStatsAndImages?.setOnClickListener {
            pushActivity(KeyStatsAndImageActivity::class.java, "AuditCode", sAuditCode, "IsOpen", false)
        }
    }


    /**
     * The charts are looked up first, then the other views, then the colours, and the details are
     * fetched last so that the views and colours they need are already in place.
     */
    private fun init() {
        mChart = findViewById(R.id.chart1)
        mChartDefects = findViewById(R.id.chart2)

        initializeViews()
        setColors()
        getQBeatDetail()

    }
}
