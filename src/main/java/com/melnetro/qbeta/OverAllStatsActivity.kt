/*
 * Shows the summary of one inspection audit: a defect-rate donut chart, a header of sample,
 * defect, AQL and order figures, a list of report sections that open detail screens, a PDF
 * download, and a popup for emailing the report. For a finalized audit (online), data comes from a
 * POST to qa-report-details.php parsed into digitalReport; for an offline audit, it comes from
 * files that Common reads under the audit code. Both paths end in setAvailableData, which calls
 * getDefectsCount, then getDefects, which draws the chart and calls setAuditMenusData to build the
 * section list. The audit code and offline flag live in the SaveData ViewModel, so they survive
 * recreation. The share popup, its two adapters and the activity share the recipient lists
 * declared as fields here.
 */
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
import android.content.Intent
import android.net.Uri
import com.google.gson.Gson
import java.io.File
import android.graphics.Color
import android.text.Html
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import android.content.ContentValues
import android.content.Context
import android.view.inputmethod.InputMethodManager
import java.text.DecimalFormat
import java.text.ParseException
import android.widget.LinearLayout
import com.melnetro.qbeta.app.ExpandableLayout
import java.util.Locale
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.MotionEvent
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.utils.MPPointF
import android.view.LayoutInflater
import android.view.ViewGroup
import com.melnetro.qbeta.fabric.ViewRollsPanelActivity
import com.melnetro.qbeta.ppm.AccessoriesActivity
import com.melnetro.qbeta.ppm.MinMeetingActivity
import com.melnetro.qbeta.ppm.ProductSafetyActivity
import com.melnetro.qbeta.precut.ViewMeasurementActivity
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.widget.AppCompatCheckBox
import com.melnetro.qbeta.app.BlurPopupWindow
import java.util.Arrays
import android.animation.ObjectAnimator
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout

class OverAllStatsActivity : BaseActivity(), OnChartValueSelectedListener, OnChartGestureListener {
    //Chart
    private var mChart: PieChart? = null
    /**
     * Per-defect-type breakdown chart, shown in place of mChart after a tap and hidden again by
     * the back button.
     */
    private var mChartDefects: PieChart? = null

    /**
     * Set when a PDF download is enqueued; the download-complete receiver queries it for the
     * finished file's status and title.
     */
    private lateinit var dManager: DownloadManager
    private lateinit var brDownloaded: BroadcastReceiver
    /**
     * Id returned by enqueue; the receiver ignores completion broadcasts whose id differs from it.
     */
    private var lDownloadId = 0L
    /**
     * Set by setAuditMenusData when section 22 is among the listed sections; setAvailableData then
     * hides the lots, AQL and defect rows.
     */
    var isPrecutStages = false
    /**
     * Set by setAuditMenusData when section 9 is present; when it stays false, setAvailableData
     * hides the same rows as for precut stages.
     */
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
    /**
     * Two slices for mChart, filled by setData; colors holds their colors in the same order.
     */
    var entries = ArrayList<PieEntry>()
    var colors = ArrayList<Int>()

    /**
     * One slice per defect type for mChartDefects, filled by getDefects, with colorsDefects built
     * from a separate pass over the colour map.
     */
    var entriesDefects = ArrayList<PieEntry>()
    var colorsDefects = ArrayList<Int>()

    var auditDetailAdapter: RvDetails? = null
    private var sAuditCode = ""
    private var sLogo = ""
    /**
     * Total sample size: for offline it is the lot file's cumulative sample size, for online
     * productQuantities.sampleSize; the offline defect rate divides by it.
     */
    var iCumulativeSampleSize = 0
    var iMinorDefect = 0
    var iMajorDefect = 0
    var iCriticalDefect = 0
    private var isOffline = false
    /**
     * Defect rate in percent, rounded to two decimals; NaN is turned into 0 and values over 100
     * are shown as "100".
     */
    var iDR = 0f
    /**
     * Shown as samples evaluated; offline it sums progress-file counts, online it is
     * auditDetails.sampleSize.
     */
    var iTotalSamplesCompleted = 0
    var iLots = 0
    /**
     * Count of distinct defective samples (major or critical defects), shown as defective
     * garments.
     */
    var iDefectiveSamples = 0
    /**
     * True once any major or critical defect is seen; only then does tapping the main chart open
     * the breakdown chart.
     */
    var bTap = false
    /**
     * alReportTypes holds the audit's report id with its section list; alSections holds every
     * section from the login data; alFilterSections is the subset for this report;
     * alFilterUpdatedSections is the subset the detail list shows.
     */
    private val alReportTypes = ArrayList<KeyValue>()
    private val alSections = ArrayList<KeyValue>()
    private val alFilterSections = ArrayList<KeyValue>()
    private val alFilterUpdatedSections = ArrayList<KeyValue>()
    var progressBox = ProgressBox()
    var digitalReport = DigitalReport()
    var emailAdapter: RvCheckBoxes? = null
    var rvRecipient: RvRecipient? = null
    /**
     * alRecipients and alEmail are read by RvRecipient by position: the display name or address,
     * and the matching address or "" for manually added emails.
     */
    var alRecipients = ArrayList<String>()
    var alEmail = ArrayList<String>()
    var popup: SharePopup? = null
    /**
     * Comma-joined ids of the checked known recipients, rebuilt on every checkbox change and sent
     * as the user ids by sendEmails.
     */
    var strEmailIds = ""
    /**
     * Every recipient offered in the popup: entries from audit-emails.php carry a name and id,
     * while manually added ones have value and emailId set to "".
     */
    var alEmails = ArrayList<Information>()
    /**
     * Selection keys: a known recipient is keyed by its emailId and a manual one by its address,
     * which is how RvCheckBoxes restores checkbox state on rebinding.
     */
    var checkedEmailData = ArrayList<String>()
    /**
     * Manually added addresses, sent to email-qa-report.php as a comma-terminated string alongside
     * the selected ids.
     */
    var alOthersEmails = ArrayList<String>()
    private var auditData = Audits()
    /**
     * ViewModel holding the audit code and offline flag; onCreate fills it only on a fresh start
     * and restoreData reads it every time.
     */
    val saveData: SaveData by viewModels()

    // Opens the share popup when the inspection is finalized and the network is available
    private val clickSharePopup = View.OnClickListener {
        if (isOffline) Common.showToast(
            context,
            getString(R.string.inspectionIsNotFinalizedSmall)
        ) else {
            if (!Common.isNetworkAvailable(this)) {
                Common.showToast(context, getString(R.string.connected))
            } else {
                // Building the popup runs its createContentView, which starts getEmails; the popup
                // is shown from that request's success path, not here.
                popup = SharePopup(this)
                popup!!.dismissOnClickBack = false
                popup?.dismissOnTouchBackground = false
            }
        }
    }

    // Downloads the audit report PDF through the system download manager
    private val clickAuditReport = View.OnClickListener {
        if (isOffline) Common.showToast(
            context,
            getString(R.string.inspectionIsNotFinalizedSmall)
        ) else {
            try {
                if (!Common.isNetworkAvailable(this)) {
                    Common.showToast(context, getString(R.string.connected))
                } else {
                    // The download URL is the server base plus qa-report.php, with the logged-in
                    // user's id and the audit code as query parameters.
                    val ServerUrl: String =
                        (Common.getServer(
                            applicationContext,
                            Common.iServerType
                        ) + "quonda/qa-report.php?User="
                                + Common.getLoginData(
                            context
                        ).data?.loginData?.user?.id) + "&AuditCode=" + sAuditCode
                    val filename = sAuditCode + ".pdf"
                    // The PDF is named after the audit code, so downloading the same audit again
                    // targets the same file in Common.getDownloadsDir().
                    val file: File = File(Common.getDownloadsDir(), filename)
                    dManager =
                        (getSystemService(DOWNLOAD_SERVICE) as DownloadManager)
                    val downloadUri = Uri.parse(ServerUrl)
                    val request = DownloadManager.Request(downloadUri)
                    request.setTitle(getString(R.string.insRep) + " " + sAuditCode)
                    request.setDescription(resources.getString(R.string.app_name))
                    request.setDestinationUri(Uri.fromFile(file))
                    request.setVisibleInDownloadsUi(true)
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // The returned id is kept so that the receiver registered in onResume can
                    // match the completion broadcast for this download.
                    lDownloadId = dManager!!.enqueue(request)
                    Common.showToast(
                        context,
                        getString(R.string.pleaseWaitWhilePrepareYourFilesForDownload)
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The audit data is saved under the audit code before launching so that the progression screen
     * can load it by that code; "Brand" true selects the brand view and false the style view.
     */
    private val clickBrandReport = View.OnClickListener {
        if (isOffline) Common.showToast(
            context,
            getString(R.string.inspectionIsNotFinalizedSmall)
        ) else {
            val intent = Intent(context, StyleBrandProgressionActivity::class.java)
            Common.saveReportAuditData(
                context,
                sAuditCode,
                Gson().toJson(digitalReport.data?.auditData)
            )
            intent.putExtra("AuditCode", sAuditCode)
            intent.putExtra("Brand", true)
            startActivity(intent)
        }
    }

    private val clickStyleReport = View.OnClickListener {
        if (isOffline) Common.showToast(
            context,
            getString(R.string.inspectionIsNotFinalizedSmall)
        ) else {
            val intent = Intent(context, StyleBrandProgressionActivity::class.java)
            Common.saveReportAuditData(
                context,
                sAuditCode,
                Gson().toJson(digitalReport.data?.auditData)
            )
            intent.putExtra("AuditCode", sAuditCode)
            intent.putExtra("Brand", false)
            startActivity(intent)
        }
    }

    /**
     * Key stats open for offline audits too; the audit data is saved only online, since offline
     * digitalReport is not filled from a response.
     */
    private val clickKeyStats = View.OnClickListener {
        val intent = Intent(context, KeyStatsImagesActivity::class.java)
        if (!isOffline) {
            Common.saveReportAuditData(
                context,
                sAuditCode,
                Gson().toJson(digitalReport.data?.auditData)
            )
        }
        intent.putExtra("AuditCode", sAuditCode)
        intent.putExtra("Type", isOffline)
        startActivity(intent)
    }

    /**
     * The layout id is passed to the base class's onCreate; initialization then runs in a fixed
     * order: state restore, view binding with data loading, then click wiring.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_over_all_stats)
        Common.isChatOpen = true
        // Intent extras are read only on a fresh start and copied into saveData; after recreation
        // the ViewModel already holds them.
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                sAuditCode = intent.getStringExtra("AuditCode")!!

                try {
                    auditData = Common.getAuditData(context, sAuditCode)
                    // A missing brand or logo throws on the !! and is caught, leaving sLogo as it
                    // was; restoreData repeats this lookup.
                    sLogo = auditData.brand?.logo!!
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                isOffline = intent.getBooleanExtra("Type", false)

                saveData.auditCode = sAuditCode
                saveData.offline = isOffline

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // restoreData must run before init, because init chooses between the offline and online
        // paths from isOffline.
        restoreData()
        init()
        eventCall()
    }

    /**
     * Reloads the audit code and offline flag from the ViewModel, then reads the stored audit data
     * and brand logo; failures are only printed, leaving auditData at its default.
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
     * Wires the header icons and cards; three icons only show an in-development toast.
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
            // The visibility check means a hidden icon never triggers the share flow even if a
            // click reaches it.
            if (ivEmailAt?.visibility == View.VISIBLE) clickSharePopup.onClick(it)
        }

        ivPDF?.setOnClickListener {
            if (ivPDF?.visibility == View.VISIBLE) clickAuditReport.onClick(it)
        }

        llBrandProgressionAtVendor?.setOnClickListener {
            // Each detail screen gets the same audit code.
            clickBrandReport.onClick(it)
        }

        llStyleProgressionHistory?.setOnClickListener {
            clickStyleReport.onClick(it)
        }

        llKeyStatsAndImages?.setOnClickListener {
            clickKeyStats.onClick(it)
        }
    }

    // Fills the summary header: audit code, brand logo, inspection level, sample size,
    // allowed and found defects, AQL, result and order details, and hides rows that do not apply.
    private fun setAvailableData() {
        val oLoginModel = Common.getLoginData(context)

        // Order matters here: getDefectsCount sets iCumulativeSampleSize and the defect counts
        // that getDefects uses, and getDefects ends in setAuditMenusData, which sets
        // isPrecutStages and isWorkmanshipExist before the hide blocks at the end of this method
        // read them.
        getDefectsCount()
        getDefects()

        // For online audits the logo comes from the response and replaces the one read from stored
        // audit data.
        if (!isOffline) {
            sLogo = digitalReport.data?.auditData?.auditDetails?.brand?.logo.toString()
        }

        // The resource color is turned into a "#aarrggbb" hex string and parsed back to an int,
        // which is then written into the font tags that label the critical, major and minor
        // counts.
        val resChanged = "#" + Integer.toHexString(
            ContextCompat.getColor(context, R.color.workTextAboveColor)
        )
        val resFinal = Color.parseColor(resChanged)
        val defMinor = "<font color='$resFinal'>" + getString(R.string.minor) + "</font>"
        val defMajor = "<font color='$resFinal'>" + getString(R.string.major) + ",</font>"
        val defCritical = "<font color='$resFinal'>" + getString(R.string.critical) + ",</font>"

        findViewById<TextView>(R.id.tvAuditCode).text = sAuditCode
        Common.setPicture(context, sLogo, findViewById<ImageView>(R.id.ivBrand), false)

        if (isOffline) {
            for (oReport in oLoginModel.data?.loginData?.quonda?.reports!!) {
                if (auditData.reportId.toString()
                        .equals(oReport.id.toString(), ignoreCase = true)
                ) {
                    if (oReport.minorAqlLevel.equals("Y", ignoreCase = true)) {
                        break
                    }
                }
            }
        } else {
            for (oReport in oLoginModel.data?.loginData?.quonda?.reports!!) {
                if (digitalReport.data?.auditData?.auditDetails?.reportId.toString().equals(
                        oReport.id.toString(),
                        ignoreCase = true
                    )
                ) {
                    if (oReport.minorAqlLevel.equals("Y", ignoreCase = true)) {
                        break
                    }
                }
            }
        }
        // Maps the stored level "1", "2" or "3" to roman numerals; any other value leaves it
        // empty, so the sample size line ends with an empty level.
        var inspectionLevel = ""

        if (isOffline) {
            if (auditData.inspectionLevel.toString().equals("1", ignoreCase = true)) {
                inspectionLevel = "I"
            } else if (auditData.inspectionLevel.toString().equals("2", ignoreCase = true)) {
                inspectionLevel = "II"
            } else if (auditData.inspectionLevel.toString().equals("3", ignoreCase = true)) {
                inspectionLevel = "III"
            }
        } else {
            if (digitalReport.data?.auditData?.auditDetails?.inspectionLevel.toString()
                    .equals("1", ignoreCase = true)
            ) {
                inspectionLevel = "I"
            } else if (digitalReport.data?.auditData?.auditDetails?.inspectionLevel.toString()
                    .equals("2", ignoreCase = true)
            ) {
                inspectionLevel = "II"
            } else if (digitalReport.data?.auditData?.auditDetails?.inspectionLevel.toString()
                    .equals("3", ignoreCase = true)
            ) {
                inspectionLevel = "III"
            }
        }

        // Sums lot sizes from the stored lot file; for example, lots of 500 and 700 give 1200. A
        // failure leaves the running total as it was.
        var totalOrderQty = 0

        try {
            val lotData = Common.getLotData(context, sAuditCode)
            for (k in lotData.lots!!) {
                totalOrderQty += k.lotSize!!.toInt()
            }
        } catch (e: Exception) {
            Log.e("Exception --2", e.toString())
            e.printStackTrace()
        }

        // Offline, the allowed minor count comes from the first AQL chart row whose quantity range
        // contains the order total; with 1200 and rows 501–1200 and 1201–3200, the first row is
        // used. Online, it is read from the response.
        var minor = 0
        if (isOffline) {
            for (aql in auditData.aql?.chart!!) {
                if (totalOrderQty >= aql.quantity?.from!! && totalOrderQty <= aql.quantity?.to!!) {
                    minor = aql.defectsAllowed?.minor!!
                    break
                }
            }
        } else {
            minor = digitalReport.data?.auditData?.auditDetails?.defectsAllowed?.minor!!
        }

        var major = 0
        if (isOffline) {
            for (aql in auditData.aql?.chart!!) {
                if (totalOrderQty >= aql.quantity?.from!! && totalOrderQty <= aql.quantity?.to!!) {
                    major = aql.defectsAllowed?.major!!
                    break
                }
            }

            // Limits follow the last chart row whose sample size the cumulative sample size has reached
            try {
                val ld = Common.getLotData(context, sAuditCode)
                // yr becomes the index of the first chart row whose sample size exceeds the
                // cumulative sample size, and the row before it then sets the limits. For example,
                // with sizes 32, 50, 80 and cumulative 60, yr is 2 and row 1 (size 50) is used.
                var yr = 0
                for (i in auditData.aql?.chart!!.indices) {
                    if (auditData.aql?.chart!![i].sampleSize!! > Integer.valueOf(ld.cumulativeSampleSize)) {

                        yr = i
                        break
                    }
                }
                // When yr is 0, index -1 throws here and is caught, so major and minor keep the
                // values from the order-quantity lookup.
                try {
                    major = auditData.aql?.chart!![yr - 1].defectsAllowed?.major!!
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    minor = auditData.aql?.chart!![yr - 1].defectsAllowed?.minor!!
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // yr stays 0 both when the first row already exceeds the cumulative size and when
                // no row does; only in the second case, with the cumulative size above the last
                // row's, does the last row supply the limits.
                try {
                    if (yr == 0) {
                        if (Integer.valueOf(ld.cumulativeSampleSize) > auditData.aql?.chart!![auditData.aql?.chart!!.size - 1].sampleSize!!) {
                            major =
                                auditData.aql?.chart!![auditData.aql?.chart!!.size - 1].defectsAllowed?.major!!
                            minor =
                                auditData.aql?.chart!![auditData.aql?.chart!!.size - 1].defectsAllowed?.minor!!
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            major = digitalReport.data?.auditData?.auditDetails?.defectsAllowed?.major!!
        }

        // Shows the cumulative sample size with the inspection level; a 100% inspection flag in
        // the response replaces this with a 100% label.
        tvSampleSize?.text =
            iCumulativeSampleSize.toString() + " (" + getString(R.string.generalInspectionLevel) + " " + inspectionLevel + ")"

        try {
            if (digitalReport.data?.auditData?.auditDetails?.hundredPercent.equals(
                    "Y",
                    ignoreCase = true
                )
            ) {
                tvSampleSize!!.text =
                    iCumulativeSampleSize.toString() + " (100% " + getString(R.string.inspection) + ")"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Allowed critical defects are always shown as 0; the major and minor figures come from
        // the limits worked out above.
        tvDefectsAllowed?.text = Html.fromHtml(
            Common.customString(
                context,
                "0"
            ) + " " + defCritical + " " + Common.customString(
                context,
                major.toString()
            ) + " " + defMajor + " " + Common.customString(
                context,
                minor.toString()
            ) + " " + defMinor
        )
        // Found counts come from getDefectsCount offline and from getDefects online.
        tvDefects?.text = Html.fromHtml(
            Common.customString(
                context,
                iCriticalDefect.toString()
            ) + " " + defCritical + " " + Common.customString(
                context,
                iMajorDefect.toString()
            ) + " " + defMajor + " " + Common.customString(
                context,
                iMinorDefect.toString()
            ) + " " + defMinor
        )
        // Defaults to the amber "not finalized" label; only the online branch below replaces it
        // with the audit result text and color.
        findViewById<View>(R.id.rlLayout).visibility = View.VISIBLE
        tvResult?.text = getString(R.string.inspectionIsNotFinalized)
        tvResult?.setBackgroundColor(Color.parseColor("#ECAA41"))

        if (isOffline) {
            tvAQL?.text = auditData.aql?.major.toString()
        } else {
            tvAQL?.text =
                digitalReport.data?.auditData?.auditDetails?.aql?.major.toString()
        }

        if (!isOffline) {
            val auditResult =
                Common.getResultColor(context, digitalReport.data?.auditData?.auditDetails?.auditResult.toString())
            val resultText = Common.getResultText(context, digitalReport.data?.auditData?.auditDetails?.auditResult.toString())
            tvResult?.text = resultText
            tvResult?.setBackgroundColor(Color.parseColor(auditResult))

            // For the "PM" audit stage, the audit-stage rows and the three report cards are
            // hidden.
            if (digitalReport.data?.auditData?.auditDetails?.auditStage.toString()
                    .equals("PM", ignoreCase = true)
            ) {
                findViewById<View>(R.id.llAuditStage).visibility = View.GONE
                findViewById<View>(R.id.llAuditStage1).visibility = View.GONE
                findViewById<View>(R.id.llKeyStatsAndImages).visibility = View.GONE
                findViewById<View>(R.id.llStyleProgressionHistory).visibility = View.GONE
                findViewById<View>(R.id.llBrandProgressionAtVendor).visibility = View.GONE
            }
        }

        if (isOffline) {
            tvOrderQty?.text = auditData.orderQty.toString()
            tvPoNo?.text = auditData.po?.poNo
            tvAQLTwo?.text =
                "@ AQL: " + auditData.aql?.major.toString()
        } else {
            tvOrderQty?.text =
                digitalReport.data?.auditData?.auditDetails?.orderQty.toString()
            tvPoNo?.text = digitalReport.data?.auditData?.auditDetails?.po?.name
            tvAQLTwo?.text =
                "@ AQL: " + digitalReport.data?.auditData?.auditDetails?.aql?.major.toString()
        }

        // The minor-AQL row appears only when a minor AQL above zero is set, and the main AQL
        // label is then renamed to the major-AQL text.
        if (isOffline) {
            if (auditData.aql?.minor!! > 0) {
                findViewById<View>(R.id.llMinorAql).visibility = View.VISIBLE

                findViewById<TextView>(R.id.tvAQLL).text =
                    getString(R.string.majorAql)

                findViewById<TextView>(R.id.tvMinorAQL).text =
                    auditData.aql?.minor.toString()
            }
        } else {
            if (digitalReport.data?.auditData?.auditDetails?.aql?.minor!! > 0) {
                findViewById<View>(R.id.llMinorAql).visibility = View.VISIBLE

                findViewById<TextView>(R.id.tvAQLL).text =
                    getString(R.string.majorAql)

                findViewById<TextView>(R.id.tvMinorAQL).text =
                    digitalReport.data?.auditData?.auditDetails?.aql?.minor.toString()
            }
        }

        // Both blocks hide the same rows; either condition alone is enough to remove them.
        if (isPrecutStages) {
            findViewById<View>(R.id.llLots).visibility = View.GONE
            findViewById<View>(R.id.llCumu).visibility = View.GONE
            findViewById<View>(R.id.llMinorAql).visibility = View.GONE
            findViewById<View>(R.id.llAql).visibility = View.GONE
            findViewById<View>(R.id.llMaxDefects).visibility = View.GONE
            findViewById<View>(R.id.llDefects).visibility = View.GONE
            findViewById<View>(R.id.llAuditStage1).visibility = View.GONE
        }

        if (!isWorkmanshipExist) {
            findViewById<View>(R.id.llLots).visibility = View.GONE
            findViewById<View>(R.id.llCumu).visibility = View.GONE
            findViewById<View>(R.id.llMinorAql).visibility = View.GONE
            findViewById<View>(R.id.llAql).visibility = View.GONE
            findViewById<View>(R.id.llMaxDefects).visibility = View.GONE
            findViewById<View>(R.id.llDefects).visibility = View.GONE
            findViewById<View>(R.id.llAuditStage1).visibility = View.GONE
        }
    }

    /**
     * Builds the section list for the detail RecyclerView. It looks up this audit's report type,
     * narrows all sections to that report's sections, swaps in fixed sections for PPM stages,
     * keeps only the section ids that have report screens, and sets the precut and workmanship
     * flags.
     */
    private fun setAuditMenusData() {
        val loginData = Common.getLoginData(context)
        if (isOffline) {
            // Only the current audit's report id is added, paired with its sections string, so
            // findByKey below finds this entry.
            alReportTypes.add(KeyValue(auditData.reportId.toString(), auditData.sections.toString()))
        } else {
            alReportTypes.add(
                KeyValue(
                    digitalReport.data?.auditData?.auditDetails?.reportId.toString(),
                    digitalReport.data?.auditData?.auditDetails?.sections.toString()
                )
            )
        }
        for (sec in loginData.data?.loginData?.quonda?.auditSections!!)
            alSections.add(KeyValue(sec.id.toString(), sec.name))

        val keyValue: KeyValue?
        if (!isOffline) {
            keyValue = KeyValue.findByKey(digitalReport.data?.auditData?.auditDetails?.reportId.toString(), alReportTypes)
        } else {
            keyValue = KeyValue.findByKey(auditData.reportId.toString(), alReportTypes)
        }
        // A null lookup leaves alFilterSections empty, and the detail list then has no rows.
        if (keyValue != null)
            alFilterSections.addAll(KeyValue.filter(alSections, keyValue.value))

        // If the audit stage matches a stage flagged ppm = "Y", the section list is replaced by
        // exactly sections 18 and 19.
        if (!isOffline) {
            for (stage in Common.getLoginData(context).data?.loginData?.quonda?.auditStages!!) {
                if (digitalReport.data?.auditData?.auditDetails?.auditStage.equals(
                        stage.code,
                        true
                    )
                ) {
                    if (stage.ppm.equals("Y", true)) {
                        alFilterSections.clear()
                        alFilterSections.add(KeyValue("18", getString(R.string.productSafetyChecklist)))
                        alFilterSections.add(KeyValue("19", getString(R.string.accessoriesDetails)))
                        break
                    }
                }
            }
        } else {
            for (stage in Common.getLoginData(context).data?.loginData?.quonda?.auditStages!!) {
                if (auditData.auditStage?.code.equals(
                        stage.code,
                        true
                    )
                ) {
                    if (stage.ppm.equals("Y", true)) {
                        alFilterSections.clear()
                        alFilterSections.add(
                            KeyValue(
                                "18",
                                getString(R.string.productSafetyChecklist)
                            )
                        )
                        alFilterSections.add(
                            KeyValue(
                                "19",
                                getString(R.string.accessoriesDetails)
                            )
                        )
                        break
                    }
                }
            }
        }

        // Only these ids are listed; each has a branch in RvDetails' click handler. Section 9 is
        // not among them, so it sets isWorkmanshipExist below but never appears as a row.
        for (itemData in 0 until alFilterSections.size) {
            if (alFilterSections[itemData].key!!.equals("21", true) ||
                alFilterSections[itemData].key.equals("19", true) ||
                alFilterSections[itemData].key.equals("2", true) ||
                alFilterSections[itemData].key.equals("3", true) ||
                alFilterSections[itemData].key.equals("4", true) ||
                alFilterSections[itemData].key.equals("5", true) ||
                alFilterSections[itemData].key.equals("18", true) ||
                alFilterSections[itemData].key.equals("12", true) ||
                alFilterSections[itemData].key.equals("10", true) ||
                alFilterSections[itemData].key.equals("17", true) ||
                alFilterSections[itemData].key.equals("23", true) ||
                alFilterSections[itemData].key.equals("24", true) ||
                alFilterSections[itemData].key.equals("22", true)
            ) {
                Log.e("ppmData", "${alFilterSections[itemData].key} : ${alFilterSections[itemData].value}")
                alFilterUpdatedSections.add(
                    KeyValue(
                        alFilterSections[itemData].key,
                        alFilterSections[itemData].value
                    )
                )
                // Section 22 marks a precut audit, which makes setAvailableData hide the AQL and
                // defect rows.
                if (alFilterSections[itemData].key.equals("22", true))
                    isPrecutStages = true
            }
        }

        // Scans the unfiltered list, so section 9 counts even though it is not displayed.
        for (section in 0 until alFilterSections.size) {
            if (alFilterSections[section].key!!.equals("9", true)) {
                isWorkmanshipExist = true
                break
            }
        }

        // Nested scrolling is off, so the list scrolls with its parent layout.
        rvDetails?.setLayoutManager(LinearLayoutManager(this))
        auditDetailAdapter = RvDetails(this, alFilterUpdatedSections,"")
        rvDetails?.setAdapter(auditDetailAdapter)
        rvDetails?.setNestedScrollingEnabled(false)
        rvDetails?.setHasFixedSize(true)
        auditDetailAdapter?.notifyDataSetChanged()
    }

    /**
     * Fetches the finalized audit's report with a POST to qa-report-details.php. OkHttp runs the
     * callbacks on a background thread, so parsing and UI updates go through runOnUiThread. On
     * status 200 the screen is filled; otherwise it shows the server message and closes.
     */
    private fun getAuditData() {
        Common.auditCode = ""
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Long timeouts (100 s connect, 300 s read) allow for a slow report endpoint.
        val client = OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()
        val hParams = APIParams.qaReportDetailsParams(sAuditCode)
        val request = API.POST(applicationContext, "quonda/qa-report-details.php", hParams)!!
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        // On failure only the progress dialog is closed; the screen stays open
                        // with empty values.
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the callback thread, before switching to the UI thread,
                // because it can be read only once and may block.
                val sResponse = response.body?.string()
                Log.e("sResponse1", "$sResponse : ")
                runOnUiThread {
                    try {
                        digitalReport = Gson().fromJson(sResponse, DigitalReport::class.java)
                        // Any other status, or a parse exception in the catch below, finishes the
                        // activity.
                        if (digitalReport.status != null && digitalReport.status == 200) {
                            try {
                                Common.LOGOUT = digitalReport.logout
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            setAvailableData()
                        } else {
                            Common.showToast(context, digitalReport.message!!)
                            finish()
                        }
                    } catch (e: Exception) {
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        Log.e("Exception123", e.toString())
                        finish()
                    }
                    // Runs after both the success and failure branches, so the progress dialog is
                    // always closed.
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Builds the defect-type breakdown, counts distinct defective samples and sets the defect
     * rate, then draws the main chart and fills the sample counts. Offline data comes from the
     * "defects" files saved for the audit; online data comes from the workmanship defects in the
     * response.
     */
    private fun getDefects() {
            var iDefectsTotalSum = 0
            if (isOffline) {
                val files =
                    Common.listOfFiles(context, sAuditCode, "defects")
                // Each non-empty file is parsed as DefectAuditInfo; only natures "1" and "2" add
                // to the chart, and the distinct sample/index pairs from each file add to the
                // defective-sample total.
                if (files!!.isNotEmpty()) {
                    val displayValues =
                        ContentValues()
                    val colorValues =
                        ContentValues()
                    var i = 0
                    for (items in files) {
                        val string =
                            Common.readAuditFile(
                                context,
                                sAuditCode,
                                items
                            )
                        if (string != "") {
                            val kValue =
                                ArrayList<KeyValue>()
                            val defectAuditInfo =
                                Gson().fromJson(
                                    string,
                                    DefectSubmitionActivity.DefectAuditInfo::class.java
                                )
                            for (defect in defectAuditInfo.defects!!) {
                                if (defect.defectNature.equals(
                                        "1",
                                        true
                                    ) || defect.defectNature.equals(
                                        "2",
                                        true
                                    )
                                ) {
                                    kValue.add(
                                        KeyValue.setData(
                                            defect.sampleNo,
                                            defect.defectIndex!!
                                        )
                                    )
                                    bTap = true
                                    val colorCode = defect.colorCode
                                    val displayName = defect.type
                                    i++
                                    var displayValue = 1
                                    // ContentValues is used as a map from defect type to count. An
                                    // existing count is found case-insensitively and increased; a
                                    // new type starts at 1.
                                    for (item in displayValues.valueSet()) {
                                        if (item.key.equals(displayName, true)) {
                                            displayValue =
                                                item.value.toString().toInt() + 1
                                            break
                                        }
                                    }
                                    displayValues.put(displayName, displayValue)
                                    // A type keeps the colour it had when first seen; later
                                    // defects of the same type do not change it.
                                    var defectColor = colorCode
                                    for (jItem in colorValues.valueSet()) {
                                        if (jItem.key.equals(displayName, true)) {
                                            defectColor = jItem.value.toString()
                                            break
                                        }
                                    }
                                    colorValues.put(displayName, defectColor)
                                }
                            }
                            // Duplicates within one file are removed by Common.noRepeat before
                            // counting, so several defects on one sample add 1.
                            val noRepeat = Common.noRepeat(kValue)
                            iDefectsTotalSum += noRepeat.size
                        }
                    }
                    for (display in displayValues.valueSet()) {
                        val displayName = display.key
                        val displayValue = display.value.toString().toInt()
                        // Each slice is the type's share of i, the number of counted defects,
                        // using integer division: 1 of 3 gives 33 and 2 of 3 gives 66. The chart
                        // then normalizes with percent values.
                        entriesDefects.add(
                            PieEntry(
                                (displayValue * 100 / i).toFloat(),
                                displayName
                            )
                        )
                    }
                    for (colour in colorValues.valueSet())
                        colorsDefects.add(Color.parseColor(colour.value.toString()))
                }
                // Example: 4 defective samples out of 80 gives 5.0. With no sample size this gives
                // NaN for zero defects (reset to 0 below) and Infinity otherwise, which is shown
                // as "100".
                iDR = (iDefectsTotalSum * 100.0f) / iCumulativeSampleSize
                val formatter = DecimalFormat("0.00")
                try {
                    // Formatting to "0.00" and parsing back rounds to two decimals: 1/3 of 100
                    // becomes 33.33.
                    iDR = Common.parseDecimal(formatter.format(iDR)).toFloat()
                } catch (nfe: NumberFormatException) {
                    Log.e("NumberFormat", nfe.toString())
                } catch (nfep: ParseException) {
                    Log.e("NumberFormatParse", nfep.toString())
                }
            } else {
                val kValue =
                    ArrayList<KeyValue>()
                val displayValues =
                    ContentValues()
                val colorValues =
                    ContentValues()
                // Online, nature 0 counts as minor, 1 as major and 2 as critical; only 1 and 2
                // feed the chart and the defective-sample list.
                iTotalSamplesCompleted = digitalReport.data?.auditData?.auditDetails?.sampleSize!!
                var i = 0
                for (item in digitalReport.data?.auditData?.workmanshipDefects!!) {
                    if (item.defectNature == 0)
                        iMinorDefect++

                    if (item.defectNature == 1)
                        iMajorDefect++

                    if (item.defectNature == 2)
                        iCriticalDefect++

                    if (item.defectNature == 1 || item.defectNature == 2) {
                        bTap = true
                        kValue.add(
                            KeyValue.setData(
                                item.sampleNo.toString(),
                                item.lotNo!!
                            )
                        )
                        val colorCode = item.defectColor
                        val displayName = item.defectType
                        i++
                        var displayValue = 1
                        for (display in displayValues.valueSet()) {
                            if (display.key.equals(displayName, true)) {
                                displayValue = Integer.parseInt(display.value.toString()) + 1
                                break
                            }
                        }
                        displayValues.put(displayName, displayValue)
                        var defectColor = colorCode
                        for (colour in colorValues.valueSet()) {
                            if (colour.key.equals(displayName, true)) {
                                defectColor = colour.value.toString()
                                break
                            }
                        }
                        colorValues.put(displayName, defectColor)
                    }
                }

                for (display in displayValues.valueSet()) {
                    val displayName = display.key
                    val displayValue = display.value.toString().toInt()
                    entriesDefects.add(
                        PieEntry(
                            (displayValue * 100 / i).toFloat(),
                            displayName
                        )
                    )
                }
                for (colour in colorValues.valueSet())
                    colorsDefects.add(Color.parseColor(colour.value.toString()))

                // Sample/lot pairs are compared case-insensitively. For example, two defects on
                // sample 3 of lot 1 plus one on sample 4 of lot 1 give 2 defective samples.
                var arraySamples: ArrayList<KeyValue> = ArrayList()

                // Keep each sample/lot pair only once
                for (k in kValue) {
                    var k1 = false
                    for (out in arraySamples) {
                        if ((out.key.equals(k.key, true) && out.value.equals(k.value,true)) || out == k) {
                            k1 = true
                            break
                        }
                    }
                    if (!k1)
                        arraySamples.add(k)
                }

                iDefectsTotalSum = arraySamples.size

                // Online, the rate is taken from the response's dr value rather than computed from
                // the counts above.
                iDR = digitalReport.data?.auditData?.auditDetails?.dr!!
                val formatter = DecimalFormat("0.00")
                try {
                    iDR = Common.parseDecimal(formatter.format(iDR)).toFloat()
                } catch (nfe: NumberFormatException) {
                    Log.e("NumberFormat", nfe.toString())
                } catch (nfep: ParseException) {
                    Log.e("NumberFormatParse", nfep.toString())
                }
            }

        try {
            if (iDR.isNaN()) {
                iDR = 0F
            }
            // Capping the label at "100" keeps the remainder slice in setData from going negative.
            setData(if (iDR > 100.0) "100" else iDR.toString())
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        tvSamplesEvaluated?.text = iTotalSamplesCompleted.toString()
        tvLots?.text = iLots.toString()
        // The section list is hidden by default and shown again only for online audits, so offline
        // audits never show report sections.
        rvDetails?.visibility = View.GONE
        findViewById<View>(R.id.llDetails).visibility = View.GONE
        iDefectiveSamples = iDefectsTotalSum
        tvDefectiveGarments?.text = iDefectiveSamples.toString()
        if(!isOffline)
        {rvDetails?.visibility = View.VISIBLE
        findViewById<View>(R.id.llDetails).visibility = View.VISIBLE}

        // Must come last here, since setAvailableData reads the flags that setAuditMenusData sets
        // once this method returns.
        setAuditMenusData()
    }

    /**
     * Offline, and only when the audit has a product-quantity file, sums the minor, major and
     * critical defects and completed samples over every "progress" file, and takes the lot count
     * and cumulative sample size from the lot data. Online, it reads the lot count and sample size
     * from the response.
     */
    private fun getDefectsCount() {
        if (Common.isFileExist(context,sAuditCode,"product-quantity.txt") && isOffline) {
            val objProduct = Common.getLotData(context,sAuditCode)
            iLots = objProduct.lots!!.size
            val listOfFile =
                Common.listOfFiles(context, sAuditCode, "progress")
            if (listOfFile!!.isNotEmpty()) {
                for (items in listOfFile) {
                    val response =
                        Common.readAuditFile(context, sAuditCode, items)
                    if (response != "") {
                        val progressInfo: WorkmanshipAuditActivity.AuditProgressInfo = Gson().fromJson(response, WorkmanshipAuditActivity.AuditProgressInfo::class.java)
                        iMajorDefect += progressInfo.majorDefects!!.toInt()
                        iMinorDefect += progressInfo.minorDefects!!.toInt()
                        iCriticalDefect += progressInfo.criticalDefects!!.toInt()
                        // A skipped entry adds its full sample size; otherwise the current sample
                        // number counts as the samples completed.
                        iTotalSamplesCompleted += if(progressInfo.skipped.equals("Y",true)) progressInfo.sampleSize!!.toInt() else progressInfo.sampleNo!!.toInt()
                    }


                }
            }

            // The rate here is (major + critical) * 100 / cumulative size; for offline audits
            // getDefects then recomputes iDR from distinct defective samples.
            iCumulativeSampleSize += objProduct.cumulativeSampleSize!!.toInt()
            iDR = ((iMajorDefect + iCriticalDefect) * 100.0f) / objProduct.cumulativeSampleSize!!.toInt()
            val formatter = DecimalFormat("0.00")
            try {
                iDR = Common.parseDecimal(formatter.format(iDR)).toFloat()
            } catch (nfe: NumberFormatException) {
                Log.e("NumberFormat", nfe.toString())
            } catch (nfep: ParseException) {
                Log.e("NumberFormatParse", nfep.toString())
            }
        }

        // Online values replace rather than add to the counters, since digitalReport is already
        // filled when this runs.
        if (!isOffline) {
            iLots = digitalReport.data?.auditData?.productQuantities?.lots!!.size
            iCumulativeSampleSize = digitalReport.data?.auditData?.productQuantities?.sampleSize!!
        }
    }

    /**
     * While the breakdown chart is showing, back returns to the main chart instead of leaving the
     * screen.
     */
    override fun onBackPressed() {
        if(mChartDefects != null && mChartDefects?.visibility == View.VISIBLE)
        {
            mChartDefects?.visibility = View.GONE
            mChart?.visibility = View.VISIBLE
        }
        else
        super.onBackPressed()
    }

    /**
     * Toggles the soft keyboard with HIDE_NOT_ALWAYS when the input method is active; called
     * whenever a recipient checkbox changes.
     */
    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Keeps recipients whose name contains the text, case-insensitively, and hands them to the
     * adapter. Manual entries have an empty name, so they match only an empty search.
     */
    fun filter(text: String) {
        val temp = ArrayList<Information>()
        for(d in alEmails){
            if(d?.value?.lowercase(Locale.ROOT)!!.contains(text.lowercase(Locale.ROOT))){
                temp.add(d)
            }
        }
        emailAdapter?.updateList(temp)
    }

    /**
     * Loads the recipients for this audit from audit-emails.php and binds them to the popup's
     * list. On success it clears every selection list, so each opening of the popup starts with
     * nothing checked, then shows the popup.
     */
    private fun getEmails(rv: RecyclerView, llEmails: ExpandableLayout, llVendors: LinearLayout, llEmailRecipient: LinearLayout, rvEmails: RecyclerView){
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        val request = API.POST ( applicationContext, "quonda/audit-emails.php", APIParams.getEmailParams(sAuditCode) )
        client.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body?.string()
                runOnUiThread {
                    try {
                        val report = Gson().fromJson(sResponse, DigitalReport::class.java)
                        if (report.status==200) {
                            try {
                                Common.LOGOUT = report.logout
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }

                            // The selection state is reset before the new list is built, so
                            // checkbox keys from an earlier load cannot carry over.
                            alEmails.clear()
                            checkedEmailData.clear()
                            alRecipients.clear()
                            strEmailIds = ""
                            alEmail.clear()
                            alOthersEmails.clear()

                            val arrEmails = report.data?.emailsData?.emails
                            for(emails in arrEmails!!) {
                                val information = Information()
                                information.value = emails.name
                                information.emailId = emails.id.toString()
                                information.email = emails.email
                                alEmails.add(information)
                            }

                            llEmails.visibility = View.GONE
                            llVendors.visibility = View.VISIBLE
                            rv.layoutManager = LinearLayoutManager(context)
                            // The adapter receives the recipient list and layout so that it can
                            // reveal the recipients panel when a box is checked.
                            emailAdapter = RvCheckBoxes(context, alEmails, "Email", rvEmails, llEmailRecipient)
                            rv.adapter = emailAdapter

                            // The popup is shown only after the recipient list is bound; on
                            // failure or a non-200 status it is not shown.
                            popup?.show()
                        } else {
                            Common.showToast(context, report.message!!)
                        }
                    } catch (e: java.lang.Exception) {
                        Log.e("Exception1", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Posts the selected recipient ids and manual addresses to email-qa-report.php; on status 200
     * it closes the popup and confirms with a toast.
     */
    private fun sendEmails(userIds: String, popup: SharePopup) {
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Extra recipient addresses, each followed by a comma
        var txt = ""
        for (i in 0 until alOthersEmails.size) {
            txt += "${alOthersEmails[i]},"
        }

        val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        // With manual addresses a and b, the extra parameter is "a,b," and the ids go separately
        // as userIds.
        val request = API.POST ( applicationContext, "quonda/email-qa-report.php", APIParams.sendEmailParams(sAuditCode, userIds, txt))
        client.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body?.string()
                runOnUiThread {
                    try {
                        val report = Gson().fromJson(sResponse, DigitalReport::class.java)
                        if (report.status==200) {
                            try {
                                Common.LOGOUT = report.logout
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                            // The popup stays open on error statuses and failures, so the
                            // selection can be sent again.
                            popup.dismiss()
                            Common.showToast(context, getString(R.string.qaRptEmailed))
                        } else {
                            Common.showToast(context, report.message!!)
                        }
                    } catch (e: java.lang.Exception) {
                        Log.e("Exception1", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Binds views, then loads data: offline audits are filled at once from stored files, while
     * online audits wait for the network response before setAvailableData runs.
     */
    private fun init() {
        mChart = findViewById<View>(R.id.pieChart) as PieChart

        mChartDefects = findViewById<View>(R.id.pieChartDefects) as PieChart
        ivEmail = findViewById(R.id.ivEmail)
        ivAdd = findViewById(R.id.ivAdd)
        ivReports = findViewById(R.id.ivReports)

        ivExclamation = findViewById(R.id.ivExclamation)
        ivEdit = findViewById(R.id.ivEdit)
        ivEmailAt = findViewById(R.id.ivEmailAt)
        ivPDF = findViewById(R.id.ivPDF)
        ivNotification = findViewById(R.id.ivNotification)
        llBrandProgressionAtVendor = findViewById(R.id.llBrandProgressionAtVendor)
        llStyleProgressionHistory = findViewById(R.id.llStyleProgressionHistory)
        llKeyStatsAndImages = findViewById(R.id.llKeyStatsAndImages)
        rvDetails = findViewById(R.id.rvDetails)
        ivBrand = findViewById(R.id.ivBrand)
        tvDefects = findViewById(R.id.tvDefects)
        tvDefectsAllowed = findViewById(R.id.tvDefectsAllowed)
        tvAQL = findViewById(R.id.tvAQL)
        tvSampleSize = findViewById(R.id.tvSampleSize)
        tvLots = findViewById(R.id.tvLots)
        tvShippedQty = findViewById(R.id.tvShippedQty)
        tvOrderQty = findViewById(R.id.tvOrderQty)
        tvPoNo = findViewById(R.id.tvPoNo)

        tvSamplesEvaluated = findViewById(R.id.tvSamplesEvaluated)
        tvDefectiveGarments = findViewById(R.id.tvDefectiveGarments)
        tvAQLTwo = findViewById(R.id.tvAQLTwo)
        tvResult = findViewById(R.id.tvResult)
        tvBadge = findViewById(R.id.tvBadge)

        if (isOffline) {
            setAvailableData()
        } else
            getAuditData()
    }

   /**
    * Configures and draws the per-type breakdown chart from entriesDefects and colorsDefects, with
    * the rate and a percent sign as its centre text; unlike the main chart, it can rotate and
    * highlight slices on tap.
    */
   private
   fun setDataDefects(sDr: String) {

      mChartDefects?.setUsePercentValues(true)
      mChartDefects?.description?.isEnabled = false
      mChartDefects?.setExtraOffsets(5f, 10f, 5f, 5f)
      mChartDefects?.dragDecelerationFrictionCoef = 0.95f
      mChartDefects?.centerText = generateCenterSpannableTextDefects(sDr + "%")
      mChartDefects?.setCenterTextSize(18f)
      mChartDefects?.isDrawHoleEnabled = true
      mChartDefects?.setHoleColor(Color.TRANSPARENT)
      mChartDefects?.setTransparentCircleColor(Color.TRANSPARENT)
      mChartDefects?.setTransparentCircleAlpha(0)
      mChartDefects?.holeRadius = 58f
      mChartDefects?.transparentCircleRadius = 61f
      mChartDefects?.setDrawCenterText(true)
      mChartDefects?.rotationAngle = 0f
      mChartDefects?.isRotationEnabled = true
      mChartDefects?.isHighlightPerTapEnabled = true
      mChartDefects?.setOnChartValueSelectedListener(this)
      mChartDefects?.animateY(1400, Easing.EasingOption.EaseInOutQuad)
      mChartDefects?.legend?.isEnabled = false
      mChartDefects?.setEntryLabelColor(getColor(R.color.tabColor))
      mChartDefects?.setEntryLabelTextSize(12f)

      // Slice values sit inside the slices and type labels outside, joined by grey lines.
      val dataSet = PieDataSet(entriesDefects, "")
      dataSet.setDrawIcons(false)
      dataSet.sliceSpace = 2f
      dataSet.iconsOffset = MPPointF(0f, 40f)
      dataSet.selectionShift = 7f
      // Colours are matched to entries by list position.
      dataSet.colors = colorsDefects
      dataSet.valueLinePart1OffsetPercentage = 90.0f
      dataSet.valueLinePart1Length = 0.4f
      dataSet.valueLinePart2Length = 0.1f
      dataSet.valueLineColor = Color.GRAY
      dataSet.valueTextColor = getColor(R.color.tabColor)
      dataSet.yValuePosition = PieDataSet.ValuePosition.INSIDE_SLICE
      dataSet.xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE

      val data = PieData(dataSet)
      data.setValueFormatter(PercentFormatter())
      data.setValueTextSize(8f)
      data.setValueTextColor(getColor(R.color.tabColor))

      mChartDefects?.setData(data)
      mChartDefects?.highlightValues(null)
      mChartDefects?.invalidate()
   }

   private
   /**
    * Draws the main donut: the defect rate as one slice and 100 minus it as the other, with "DR"
    * and the rate in the centre. Rotation and tap highlighting are off, so a tap reaches only the
    * gesture listener.
    */
   fun setData(sDr: String) {

      mChart?.setUsePercentValues(true)
      mChart?.description?.isEnabled = false
      mChart?.setExtraOffsets(5f, 10f, 5f, 5f)
      mChart?.dragDecelerationFrictionCoef = 0.95f
      mChart?.centerText = generateCenterSpannableText("DR\n" + sDr + "%")
      mChart?.setCenterTextSize(18f)
      mChart?.isDrawHoleEnabled = true
      mChart?.setHoleColor(Color.TRANSPARENT)
      mChart?.setTransparentCircleColor(Color.TRANSPARENT)
      mChart?.setTransparentCircleAlpha(0)
      mChart?.holeRadius = 72f
      mChart?.transparentCircleRadius = 61f
      mChart?.setDrawCenterText(true)
      mChart?.rotationAngle = 0f
      mChart?.isRotationEnabled = false
      mChart?.isHighlightPerTapEnabled = false

      mChart?.setOnChartValueSelectedListener(this)

      var ex: Float = 0f
      var exSum: Float = 0f

      // A label that does not parse leaves the rate at 0, so the chart shows a full remainder
      // slice.
      try {
         ex = sDr.toFloat()
      } catch (e: NumberFormatException) {
      }

      // Example: "12.5" gives slices 12.5 and 87.5; "100" gives 100 and 0.
      exSum = 100 - ex
      entries.add(PieEntry(ex))
      entries.add(PieEntry(exSum))

      // Slice colours are added in the same order as the two entries: the rate first, then the
      // remainder.
      colors.add(Color.parseColor("#E0CA3C"))
      colors.add(getColor(R.color.graphColor))

      mChart
       ?.animateY(1400, Easing.EasingOption.EaseInOutQuad)

      mChart?.legend?.isEnabled = false

      val dataSet = PieDataSet(entries, "")

      dataSet.setDrawIcons(false)
      dataSet.sliceSpace = 3f
      dataSet.iconsOffset = MPPointF(0f, 40f)

      dataSet.colors = colors

      val data = PieData(dataSet)
      data.setDrawValues(false)

      mChart?.setData(data)
      mChart?.highlightValues(null)
      mChart?.invalidate()
      // The gesture listener is set after the data so that a single tap can open the breakdown
      // chart.
      mChart?.setOnChartGestureListener(this)
   }

   override
   fun onNothingSelected() {}

   /**
    * The selected entry is only cast; selecting a slice has no other effect.
    */
   override
   fun onValueSelected(e: Entry?, h: Highlight?) {

      if (e == null)
         return

      val e1 = e as PieEntry
   }

   override
   fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {}

   override
   fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {}

   override
   fun onChartLongPressed(me: MotionEvent) {}

   override
   fun onChartDoubleTapped(me: MotionEvent) {}

   /**
    * Swaps to the breakdown chart only when a major or critical defect exists; each tap redraws it
    * from the current entries.
    */
   override
   fun onChartSingleTapped(me: MotionEvent) {

      if (bTap) {
         mChart?.visibility = View.GONE
         mChartDefects?.visibility = View.VISIBLE

             try {
                 setDataDefects(
                     if (iDR > 100) "100"
                     else iDR.toString()
                 )
             } catch (e: NumberFormatException) {
                 e.printStackTrace()
             }
      }
   }

   override
   fun onChartFling(
    me1: MotionEvent,
    me2: MotionEvent,
    velocityX: Float,
    velocityY: Float
   ) {
   }

   override
   fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {}

   override
   fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {}

   /**
    * Styles the centre text "DR\n<rate>%": the first two characters are grey, underlined and
    * smaller; from index 2 on the text is coloured and enlarged. The rate text is at least three
    * characters, so the end index 5 stays within the string.
    */
   private
   fun generateCenterSpannableText(data: String): SpannableString {

      val s = SpannableString(data)

      s.setSpan(StyleSpan(Typeface.NORMAL), 0, 2, 0)
      s.setSpan(UnderlineSpan(), 0, 2, 0)
      s.setSpan(RelativeSizeSpan(0.9f), 0, 2, 0)
      s.setSpan(ForegroundColorSpan(Color.parseColor("#9A9A9A")), 0, 2, 0)

      // Bold covers indices 2 to 5, the line break and the first three characters of the rate.
      s.setSpan(StyleSpan(Typeface.BOLD), 2, 5, 0)
      s.setSpan(ForegroundColorSpan(getColor(R.color.tabColor)), 2, s.length, 0)
      s.setSpan(RelativeSizeSpan(1.5f), 2, s.length, 0)

      return s
   }

   /**
    * Gives the breakdown chart's centre text a normal style in the tab colour.
    */
   private
   fun generateCenterSpannableTextDefects(data: String): SpannableString {

      val s = SpannableString(data)

      s.setSpan(StyleSpan(Typeface.NORMAL), 0, s.length, 0)
      s.setSpan(ForegroundColorSpan(getColor(R.color.tabColor)), 0, s.length, 0)
      return s
   }

   /**
    * Registers the download-complete receiver while the screen is visible; onPause unregisters it,
    * so each resume creates a fresh receiver.
    */
   override
   fun onResume() {
    super.onResume()

    val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
    brDownloaded = object : BroadcastReceiver() {
     override
     fun onReceive(context: Context, objIntent: Intent) {
      val id = objIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
      // Only this screen's last download is handled; the status is queried so that a toast with
      // the download's title appears only on success.
      if (id == lDownloadId) {
       val query = DownloadManager.Query()
       query.setFilterById(lDownloadId)
       val cursor = dManager?.query(query)!!
       if (cursor.moveToFirst()) {
        if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(
          cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
         )) {
         val title = cursor.getString(
               cursor.getColumnIndex(DownloadManager.COLUMN_TITLE))
         Common.showToast(
          context,
          "$title ${getString(R.string.downloadedSuccessfully)}")
         }
        }
       }
      }
     }

    // API 26 and above take the receiver-export flag; older versions use the two-argument
    // registration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
     registerReceiver(brDownloaded, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
     registerReceiver(brDownloaded, filter)
    }
   }

   /**
    * Must pair with onResume's registration; unregistering without a registered receiver throws.
    */
   override
   fun onPause() {
    super.onPause()
    unregisterReceiver(brDownloaded)
   }

    // Lists the report sections; clicking a row opens that section's report screen
    inner class RvDetails internal constructor(context: Context, data: ArrayList<KeyValue>, check: String) : RecyclerView.Adapter<RvDetails.ViewHolder>() {

        private val mInflater: LayoutInflater
        var data: ArrayList<KeyValue>
        var context: Context
        var check: String

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):ViewHolder {
            val view = mInflater.inflate(R.layout.rv_details_model, parent, false)
            return ViewHolder(view, context, check, data)
        }

        /**
         * Picks the row icon by section id; ids without a branch leave the icon the row was
         * inflated or recycled with.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text=data[position].value
            var sectionId:String=data[position].key!!
            when {
                sectionId.equals("2", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_product_conformity_n)
                }
                sectionId.equals("9", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_workmanship_n)
                }
                sectionId.equals("23", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_cap)
                }
                sectionId.equals("24", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_product_conformity)
                }
                sectionId.equals("22", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_specs_n)
                }
                sectionId.equals("12", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_specs_n)
                }
                sectionId.equals("3", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_weight_conformity_n)
                }
                sectionId.equals("14", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_color_conformity)
                }
                sectionId.equals("4", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_ean_code_n)
                }
                sectionId.equals("5", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_assortment_n)
                }
                sectionId.equals("10", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_pack_labeling)
                }
                sectionId.equals("6", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_carton)
                }
                sectionId.equals("19", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_lot)
                }
                sectionId.equals("18", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_product_conformity)
                }
                sectionId.equals("21", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.icon_product_conformity)
                }
                sectionId.equals("17", ignoreCase = true) -> {
                    holder.ivIcon.setImageResource(R.drawable.areas_of_imrovements)
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * Holds one section row and opens that section's report screen on click; the list and
         * context come through the constructor.
         */
        inner class ViewHolder internal constructor(itemView: View, context: Context, check: String, data: ArrayList<KeyValue>) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvTitle: TextView
            var view: View? = null
            var context: Context
            var check: String
            var data: ArrayList<KeyValue>
            var ivIcon: ImageView
            /**
             * Picks the target screen by section id. Many screens get "Report" true to open
             * read-only; section 24 reuses the workmanship report with the checklist flag.
             */
            override fun onClick(v: View) {
                var sectionId:String=data[adapterPosition].key!!
                var i: Intent = Intent()

                when {
                    sectionId.equals("18", ignoreCase = true) -> {
                        i = Intent(context, ProductSafetyActivity::class.java)
                        i.putExtra("Report",true)
                    }
                    sectionId.equals("21", ignoreCase = true) -> {
                        i = Intent(context, MinMeetingActivity::class.java)
                        i.putExtra("Report",true)
                    }
                    sectionId.equals("19", ignoreCase = true) -> {
                        i = Intent(context, AccessoriesActivity::class.java)
                        i.putExtra("Report",true)
                    }
                    sectionId.equals("12", ignoreCase = true) -> {
                        i = Intent(context, SpecsReportActivity::class.java)
                    }
                    sectionId.equals("9", ignoreCase = true) -> {
                        i = Intent(context, WorkmanshipReportActivity::class.java)
                    }
                    sectionId.equals("24", ignoreCase = true) -> {
                        i = Intent(context, WorkmanshipReportActivity::class.java)
                        i.putExtra("Checklist","Y")
                    }
                    sectionId.equals("22", ignoreCase = true) -> {
                        i = Intent(context, ViewMeasurementActivity::class.java)
                    }
                    sectionId.equals("23", ignoreCase = true) -> {
                        i = Intent(context, ViewRollsPanelActivity::class.java)
                    }
                    sectionId.equals("2", ignoreCase = true) -> {
                        i = Intent(context, ProductConformityViewActivity::class.java)
                    }
                    sectionId.equals("3", ignoreCase = true) -> {
                        i = Intent(context, WeightConformityActivity::class.java)
                        i.putExtra("Report",true)
                    }
                    sectionId.equals("4", ignoreCase = true) -> {
                        i = Intent(context, EANCodeActivity::class.java)
                        i.putExtra("Report",true)
                    }
                    sectionId.equals("5", ignoreCase = true) -> {
                        i = Intent(context, AssortmentActivity::class.java)
                        i.putExtra("Report",true)
                    }
                    // The conclusion screen receives the overall result, workmanship and
                    // measurements as JSON, plus a packing/labeling verdict.
                    sectionId.equals("17", ignoreCase = true) -> {
                        i = Intent(context, OverallConclusionActivity::class.java)
                        val gson = Gson()
                        val conclusion = gson.toJson(digitalReport.data?.auditData?.overallResult!!)

                        i.putExtra("Overall",conclusion)
                        i.putExtra("Report","Y")
                        i.putExtra("AuditCode", sAuditCode)
                        i.putExtra("Workmanship",gson.toJson(digitalReport.data?.auditData?.workmanship!!))
                        var auditResult: String = ""

                        // "F" wins if either packaging or labeling failed, then "P" if either is
                        // "P"; otherwise "H" is sent. For example, packaging "P" and labeling "F"
                        // give "F".
                        if (digitalReport.data?.auditData?.packaging?.auditResult == "F" || digitalReport.data?.auditData?.labeling?.auditResult == "F") {
                            auditResult = "F"
                        } else if (digitalReport.data?.auditData?.packaging?.auditResult == "P" || digitalReport.data?.auditData?.labeling?.auditResult == "P") {
                            auditResult = "P"
                        }
                        i.putExtra("Measurement",gson.toJson(digitalReport.data?.auditData?.measurements!!))
                        i.putExtra("PackLab",if(auditResult=="")"H" else auditResult)
                    }
                    sectionId.equals("10", ignoreCase = true) -> {
                        i = Intent(context, SalesActivity::class.java)
                        i.putExtra("Report",true)
                    }
                }
                i.putExtra("SectionId", sectionId)
                i.putExtra("AuditCode", sAuditCode)
                // The whole audit data is saved under the audit code before launch, so the target
                // screen can load it by the code passed in the extras.
                Common.saveReportAuditData(context,sAuditCode, Gson().toJson(digitalReport.data?.auditData))
                i.putExtra("AuditCode",sAuditCode)
                startActivity(i)
            }
            init {
                this.context = context
                this.check = check
                this.data = data
                tvTitle=itemView.findViewById(R.id.tvTitle)
                ivIcon = itemView.findViewById(R.id.ivIcon)
                itemView.setOnClickListener(this)
            }
        }

        // data is passed into the constructor
        init {
            mInflater = LayoutInflater.from(context)
            this.data = data
            this.context = context
            this.check = check
        }
    }

    /**
     * Shows recipients as checkboxes and keeps the activity's selection lists (checkedEmailData,
     * alRecipients, alEmail, alOthersEmails, strEmailIds) in step with each check or uncheck, then
     * refreshes the recipients panel.
     */
    inner class RvCheckBoxes : RecyclerView.Adapter<RvCheckBoxes.ViewHolder> {
        var check: String
        private val context: Context
        private var aData: ArrayList<Information>
        var rvEmails: RecyclerView
        var llEmailRecipient: LinearLayout
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var tvTitle: TextView
            var cbCheck: AppCompatCheckBox

            init {

                tvTitle = view.findViewById<TextView>(R.id.tvTitle)
                cbCheck = view.findViewById<AppCompatCheckBox>(R.id.cbCheck)
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.rv_checkboxes_email_item, parent, false)
            return ViewHolder(view)
        }

        /**
         * Swaps in a new list, such as the result of filter, and rebinds every row.
         */
        fun updateList(list: ArrayList<Information>) {
            this.aData = list
            this.notifyDataSetChanged()

        }

        constructor(ctx: Context, aData: ArrayList<Information>, check: String, rvEmails: RecyclerView, llEmailRecipient: LinearLayout) {
            this.context = ctx
            this.aData = aData
            this.check = check
            this.rvEmails = rvEmails
            this.llEmailRecipient = llEmailRecipient
        }

        /**
         * Manual entries have an empty name and show the address alone; known ones show "name
         * (address)".
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (aData.get(position).value.equals("")) {
                holder.tvTitle.text = aData.get(position).email
            } else {
                holder.tvTitle.text = aData.get(position).value + " (" + aData.get(position).email + ")"
            }

            // Clearing the listener first stops a recycled row's old listener from firing when
            // isChecked is set below.
            holder.cbCheck.setOnCheckedChangeListener(null)

            // Checked state is restored from checkedEmailData, using the address for manual
            // entries and the id for known ones.
            if (aData.get(position).value.equals("")) {
                if (checkedEmailData.contains(aData.get(position).email)) {
                    holder.cbCheck.isChecked = true
                } else
                    holder.cbCheck.isChecked = false
            } else {
                if (checkedEmailData.contains(aData.get(position).emailId)) {
                    holder.cbCheck.isChecked = true
                } else
                    holder.cbCheck.isChecked = false
            }


            // Only the "Email" mode updates the selection; the listener uses the position captured
            // at bind time.
            if (check.equals("Email")) {

                holder.cbCheck.setOnCheckedChangeListener { cbCheckBox: CompoundButton, isChecked: Boolean ->
                    var strEmailID = ""
                    if (isChecked) {
                        hideKeyboard()
                        // A manual entry adds its address to the selection, recipients and extra
                        // addresses, with "" in alEmail so that the recipient row shows the
                        // address alone.
                        if (aData.get(position).value.equals("")) {
                            checkedEmailData.add(aData.get(position).email!!)

                            alRecipients.add(aData.get(position).email!!)
                            alOthersEmails.add(aData.get(position).email!!)
                            alEmail.add("")

                        } else {
                            checkedEmailData.add(aData.get(position).emailId!!)
                            alRecipients.add(aData.get(position).value!!)
                            alEmail.add(aData.get(position).email!!)
                        }
                        // Splitting always yields at least one element, so the id-joining loop
                        // below always runs.
                        val text = Arrays.toString(checkedEmailData.toTypedArray())
                        val arrEmails = text.replace("[", "").replace("]", "").replace(" ", "").split(",").toTypedArray()
                        if (arrEmails.isNotEmpty()) {

                            // Join the ids of the known emails that are checked, in checked order
                            for (j in checkedEmailData.indices) {
                                for (k in alEmails.indices) {
                                    if (alEmails.get(k).emailId!! == checkedEmailData.get(j)) {
                                        if (!strEmailID.equals("", ignoreCase = true))
                                            strEmailID += ","
                                        strEmailID += alEmails.get(k).emailId
                                    }
                                }
                            }
                        }
                        strEmailIds = strEmailID

                        // The recipients panel is revealed only once the popup's recipient adapter
                        // exists.
                        if (rvRecipient != null) {
                            llEmailRecipient.visibility = View.VISIBLE
                            rvRecipient?.notifyDataSetChanged()
                        }
                    } else {
                        // Unchecking removes the same keys that checking added and hides the panel
                        // once nothing is selected.
                        hideKeyboard()
                        if (aData.get(position).value.equals("")) {
                            checkedEmailData.remove(aData.get(position).email)

                            alRecipients.remove(aData.get(position).email)
                            alOthersEmails.remove(aData.get(position).email)
                            alEmail.remove("")

                        } else {
                            checkedEmailData.remove(aData.get(position).emailId)
                            alRecipients.remove(aData.get(position).value)
                            alEmail.remove(aData.get(position).email)

                        }
                        if (checkedEmailData.size == 0) {
                            llEmailRecipient.visibility = View.GONE
                            strEmailIds = ""
                            if (rvRecipient != null) {
                                rvRecipient?.notifyDataSetChanged()
                            }
                        } else {
                            // The id string is rebuilt from scratch for the remaining selection,
                            // as in the checked branch.
                            val text = Arrays.toString(checkedEmailData.toTypedArray())
                            val arrEmails = text.replace("[", "").replace("]", "").replace(" ", "").split(",").toTypedArray()

                            if (arrEmails.isNotEmpty()) {
                                for (j in checkedEmailData.indices) {
                                    for (k in alEmails.indices) {
                                        if (alEmails.get(k).emailId!! == checkedEmailData.get(j)) {
                                            if (!strEmailID.equals("", ignoreCase = true))
                                                strEmailID += ","
                                            strEmailID += alEmails.get(k).emailId
                                        }
                                    }
                                }
                            }
                            strEmailIds = strEmailID
                            if (rvRecipient != null) {
                                rvRecipient?.notifyDataSetChanged()
                            }
                        }

                    }
                }
            }
        }// update view holder depending on the position

        override fun getItemCount(): Int {
            return aData.size
        }

    }

    /**
     * Lists chosen recipients in the popup from two position-matched lists: names or addresses in
     * aData, and addresses or "" in alEmail.
     */
    class RvRecipient(context: Context, private val aData: ArrayList<String>, var alEmail: ArrayList<String>) : RecyclerView.Adapter<RvRecipient.ViewHolder>() {
        private val context: Context

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var tvTitle: TextView

            init {
                tvTitle = view.findViewById<TextView>(R.id.tvTitle)
            }
        }

        init {
            this.context = context
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.rv_recipient_email, parent, false)
            return ViewHolder(view)
        }

        /**
         * An empty address means a manual entry, shown by its address alone; otherwise the row
         * shows "name (address)".
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (alEmail.get(position).equals("", ignoreCase = true)) {
                holder.tvTitle.text = aData.get(position)
            } else {
                holder.tvTitle.text = aData.get(position) + " (" + alEmail.get(position) + ")"
            }

        }

        override fun getItemCount(): Int {
            return aData.size
        }

    }

    /**
     * Blurred popup for emailing the report. Creating its content binds the views, sets up manual
     * address entry, the recipient list and send, then starts getEmails, whose success path shows
     * the popup.
     */
    inner class SharePopup(context: Context) : BlurPopupWindow(context) {
        private var ivBrand: ImageView? = null
        private var ivCircle: ImageView? = null
        private var tvVendor: TextView? = null
        private var tvStage: TextView? = null
        private var tvClose: TextView? = null
        private var tvProducts: TextView? = null
        private var tvTime: TextView? = null
        private var tvOrderSize: TextView? = null
        private var llBlink: LinearLayout? = null
        private var llEmailTo: LinearLayout? = null
        private var llEmail: LinearLayout? = null
        private var expandableLayout: ExpandableLayout? = null
        private var rvEmail: RecyclerView? = null
        var etAddEmail: EditText? = null
        private var etSearch: EditText? = null
        private var llEmailRecipient: LinearLayout? = null
        private var rvEmailRecipient: RecyclerView? = null
        var tvSend: TextView? = null
        private var tvAddEmail: TextView? = null
        private var llAddEmail: LinearLayout? = null
        /**
         * The scale animation waits for the first layout so that the view has its size; the
         * listener then removes itself so the animation runs once.
         */
        override fun onShow() {
            super.onShow()
            contentView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Scales only vertically, from 0 to full height, around the view's vertical
                    // middle over 300 ms.
                    val anim = AnimationSet(true)
                    val scaleAnim: Animation =
                        ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f)
                    scaleAnim.interpolator = AccelerateInterpolator()
                    scaleAnim.duration = 300
                    anim.addAnimation(scaleAnim)
                    contentView.startAnimation(anim)
                    contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }

        /**
         * Both animator hooks return null; opening uses the scale animation from onShow instead.
         */
        override fun createShowAnimator(): ObjectAnimator? {
            return null
        }

        override fun createDismissAnimator(): ObjectAnimator? {
            val distance = contentView.measuredHeight / 2
            return null
        }

        override fun createContentView(parent: ViewGroup): View {
            val root = LayoutInflater.from(context).inflate(R.layout.blur_popup, parent, false)
            ivBrand = root.findViewById(R.id.ivBrand)
            ivCircle = root.findViewById(R.id.ivCircle)
            tvVendor = root.findViewById(R.id.tvVendor)
            tvStage = root.findViewById(R.id.tvStage)
            tvClose = root.findViewById(R.id.tvClose)
            tvProducts = root.findViewById(R.id.tvProducts)
            tvTime = root.findViewById(R.id.tvTime)
            tvOrderSize = root.findViewById(R.id.tvOrderSize)
            llBlink = root.findViewById(R.id.llBlink)
            llEmailTo = root.findViewById(R.id.llEmailTo)
            llEmail = root.findViewById(R.id.llEmail)
            expandableLayout = root.findViewById(R.id.expandable_layout)
            rvEmail = root.findViewById(R.id.rvEmail)
            rvEmailRecipient = root.findViewById(R.id.rvEmailRecipient)
            etSearch = root.findViewById(R.id.etSearch)
            llEmailRecipient = root.findViewById(R.id.llEmailRecipient)
            tvSend = root.findViewById(R.id.tvSend)
            tvAddEmail = root.findViewById(R.id.tvAddEmail)
            etAddEmail = root.findViewById(R.id.etAddEmail)
            llAddEmail = root.findViewById(R.id.llAddEmail)
            // The manual-address row is shown, while the card and expandable layout start hidden.
            llAddEmail?.visibility = View.VISIBLE
            root.findViewById<View>(R.id.card).visibility = View.GONE
            root.findViewById<View>(R.id.expandable_layout).visibility = View.GONE
            etSearch?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                // Each keystroke only rebinds the email list; it does not call filter.
                override fun onTextChanged(s: CharSequence, i: Int, before: Int, count: Int) {
                    emailAdapter?.notifyDataSetChanged()
                }

                override fun afterTextChanged(editable: Editable) {}
            })
            // Whitespace is trimmed, then empty and invalid addresses are rejected with toasts, as
            // is an address already listed (matched case-insensitively).
            tvAddEmail?.setOnClickListener {
                if (etAddEmail?.text.toString().trim { it <= ' ' }
                        .equals("", ignoreCase = true)) {
                    Common.showToast(context, getString(R.string.entEmailFirst))
                } else if (!isValidEmail(etAddEmail?.text.toString().trim { it <= ' ' })) {
                    Common.showToast(context, getString(R.string.entValidEmail))
                } else {
                    for (i in alEmails.indices) {
                        if (etAddEmail?.text.toString().trim { it <= ' ' }
                                .equals(alEmails[i].email, ignoreCase = true)) {
                            Common.showToast(context, getString(R.string.emailAlreadyExist))
                            return@setOnClickListener
                        }
                    }
                    // A manual address is stored with an empty name and id, which marks it as
                    // manual for the adapters, and is checked at once by adding it to every
                    // selection list.
                    val information = Information()
                    information.value = ""
                    information.emailId = ""
                    information.email = etAddEmail?.text.toString().trim { it <= ' ' }
                    alEmails.add(information)
                    if (emailAdapter != null) {
                        emailAdapter?.notifyDataSetChanged()
                    }
                    checkedEmailData.add(etAddEmail?.text.toString().trim { it <= ' ' })
                    alOthersEmails.add(etAddEmail?.text.toString().trim { it <= ' ' })
                    alRecipients.add(etAddEmail?.text.toString().trim { it <= ' ' })
                    alEmail.add("")
                    if (rvRecipient != null) {
                        rvRecipient?.notifyDataSetChanged()
                    }
                    llEmailRecipient?.visibility = View.VISIBLE
                    etAddEmail?.setText("")
                }
            }
            // On key down, back dismisses the popup while the search field has focus; other keys
            // pass through.
            etSearch?.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        dismiss()
                        return@setOnKeyListener true
                    }
                }
                false
            }

            rvEmailRecipient?.layoutManager = LinearLayoutManager(this@OverAllStatsActivity)
            // The recipient adapter shares the activity's lists, so changes from the checkbox
            // adapter show here after notifyDataSetChanged.
            rvRecipient = RvRecipient(this@OverAllStatsActivity, alRecipients, alEmail)
            rvEmailRecipient?.adapter = rvRecipient
            val parms: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Sending needs network and at least one selected id or manual address.
            tvSend?.setOnClickListener {
                if (Common.isNetworkAvailable(this@OverAllStatsActivity)) {
                    if (!strEmailIds.equals("", ignoreCase = true) || alOthersEmails.size != 0) {
                        sendEmails(strEmailIds, popup!!)
                    } else {
                        Common.showToast(
                            context,
                            getString(R.string.pleaseSelectEmailRecipientsFirst)
                        )
                    }
                } else {
                    Common.showToast(context, getString(R.string.connected))
                }
            }
            // The popup sits 250 pixels below the top, full width, with height wrapping its
            // content.
            parms.topMargin = 250
            root.setLayoutParams(parms)
            root.visibility = View.VISIBLE
            // Loading recipients starts while the content is built; the popup appears only when
            // that request succeeds.
            getEmails(rvEmail!!, expandableLayout!!, llEmailTo!!, llEmailRecipient!!, rvEmailRecipient!!)
            tvClose?.setOnClickListener { _ -> dismiss() }
            return root
        }

        /**
         * Validation uses Android's Patterns.EMAIL_ADDRESS and requires the whole string to match.
         */
        private fun isValidEmail(target: String): Boolean {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }

        /**
         * Builder for this popup with a quarter scale ratio, blur radius 8 and a translucent black
         * tint.
         */
        inner class Builder(context: Context?) : BlurPopupWindow.Builder<SharePopup>(context) {
            override fun createPopupWindow(): SharePopup {
                return SharePopup(mContext)
            }

            init {
                setScaleRatio(0.25f)
                    .setBlurRadius(8f)
                    .setTintColor(0x30000000)
            }
        }
    }
}
