/*
 * Shows the summary of one audit. On creation it clears cached files for the audit code and posts
 * the code to the report endpoint; a 200 reply fills the header fields, a result badge, a score
 * donut chart and a list of sections that open per-section screens. Two network actions sit on
 * top: one enqueues the PDF with DownloadManager, whose completion broadcast is caught by a
 * receiver registered between onResume and onPause; the other builds SharePopup, which fetches
 * recipients and shows itself only when that fetch succeeds. Recipient selection lives in
 * activity-level lists that SharePopup, RvCheckBoxes, RvRecipient and sendEmails all read and
 * write. Every OkHttp callback moves to the UI thread before it touches views or this shared
 * state.
 */
package com.melnetro.qbeta.vman

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.utils.MPPointF
import com.google.gson.Gson
import com.melnetro.qbeta.API
import com.melnetro.qbeta.APIParams
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.BlurPopupWindow
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.DigitalReport

import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class vOverallStatsActivity : BaseActivity() {

    /**
     * Filled from the "AuditCode" extra in onCreate. It names the cache folder cleared in init and
     * is posted to all three endpoints. It also builds the PDF URL and file name and is forwarded
     * to every section screen.
     */
    var sAuditCode: String = ""
    var ivEmailAt: ImageView? = null
    var ivPDF: ImageView? = null
    private var mChart: PieChart? = null
    /**
     * Id returned by the latest DownloadManager enqueue. The completion receiver ignores
     * broadcasts for any other id, so a second PDF tap replaces the download being watched.
     */
    var lDownloadId: Long = 0
    var dManager: DownloadManager? = null
    /**
     * Set on each email tap. getEmails calls show on this field, and the send button passes this
     * field to sendEmails, so both act on the most recently created popup.
     */
    var popup: SharePopup? = null
    /**
     * Both adapters stay null until the popup content is built and the recipient fetch succeeds,
     * which is why callers check for null before notifying.
     */
    var rvRecipient: RvRecipient? = null
    var emailAdapter: RvCheckBoxes? = null
    /**
     * setData appends two items to each list per call: the obtained percentage with the yellow
     * colour, then the remainder with graphColor. Entries and colours match by index.
     */
    var entries = ArrayList<PieEntry>()
    var colors = ArrayList<Int>()
    /**
     * Taken from the report with toString, so a missing date becomes the text "null". It is passed
     * as "AuditDate" to every section screen.
     */
    var sAuditDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_voverall_stats)

        // The !! makes the launch fail when "AuditCode" is missing. The code must be set before
        // init, because both the cache path and the request use it.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        init()
    }

    private fun init() {
        mChart = findViewById(R.id.pieChart)
        ivEmailAt = findViewById(R.id.ivEmailAt)
        ivPDF = findViewById(R.id.ivPDF)

        // The "Logo" extra is also required, since !! throws when it is absent.
        Common.setPicture(context, intent.getStringExtra("Logo")!!, findViewById(R.id.ivBrand), false)

        // Deletes every non-.txt file in <appDir>/<auditCode>, then tries to remove the folder.
        // File.delete only removes an empty directory, so a folder that still holds .txt files
        // stays. When the folder does not exist, list returns null, the cast throws, and the catch
        // skips the cleanup.
        try {
            val dir = File("${Common.getAppDir(applicationContext)}${File.separator}$sAuditCode")

            val fileList: Array<String> = dir.list { _: File, name: String ->
                !name.lowercase(Locale.getDefault()).endsWith(".txt")
            } as Array<String>

            for (filePath in fileList) {
                val file = File("${Common.getAppDir(applicationContext)}${File.separator}$sAuditCode", filePath)
                if (file.exists()) {
                    file.delete()
                }
            }
            dir.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Listeners are attached first. getAuditData only starts an asynchronous request, so the
        // views are filled later on the UI thread.
        eventCall()
        getAuditData()
    }

    /**
     * Posts the audit code with a 100 s connect timeout and a 300 s read timeout. On a network
     * failure it only closes the progress dialog: the views stay unfilled and the screen stays
     * open.
     */
    private fun getAuditData() {
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        val request = API.POST(
            applicationContext, "vman/audit-report.php",
            APIParams.qaReportDetailsParams(sAuditCode)
        )!!

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body on the OkHttp worker thread. Parsing and every
                // view change happen afterwards inside runOnUiThread.
                val sResponse = response.body!!.string()
                Log.e("sResponse1", "$sResponse : ")

                runOnUiThread {
                    try {

                        val loginDataModel =
                            Gson().fromJson(sResponse, DigitalReport::class.java)
                        // Only status 200 counts as success. Any other status, including a missing
                        // one, shows the server message and closes the screen. A null message
                        // makes !! throw, and the outer catch then finishes instead.
                        if (loginDataModel.status != null && loginDataModel.status == 200) {
                            // The raw JSON is cached in USER_INFO under "<code>AuditDataReport",
                            // for example "A12AuditDataReport" for code A12. This happens before
                            // setAvailableData runs, so the JSON is stored even if filling the
                            // views throws later.
                            getSharedPreferences(Common.USER_INFO, MODE_PRIVATE)?.edit()?.apply {
                                putString("${sAuditCode}AuditDataReport", sResponse)
                                apply()
                            }
                            setAvailableData(loginDataModel)
                        } else {
                            Common.showToast(context, loginDataModel.message!!)

                            finish()
                        }

                        // The logout flag is copied for success and non-success replies alike. Its
                        // own try keeps a failure here from reaching the outer catch, which would
                        // finish the screen.
                        try {
                            Common.LOGOUT = loginDataModel.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } catch (e: Exception) {
                        // Any exception in this block closes the dialog and the screen. That
                        // covers malformed JSON, a null auditSections and a non-numeric score.
                        Log.e("Exception1", e.toString())
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }
                        finish()
                    }

                    // Runs after both paths. When the dialog was already dismissed in the catch
                    // above, errors from doing it again are swallowed.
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
     * Fills the screen from a successful report and must run on the UI thread. Nested values may
     * be null and are shown as-is or as "null" text, except where noted below.
     */
    private fun setAvailableData(digitalReport: DigitalReport) {
        findViewById<TextView>(R.id.tvAuditCode).text = sAuditCode
        findViewById<TextView>(R.id.tvInspectionCategory).text = digitalReport.data?.vmanResponseData?.auditCategory
        findViewById<TextView>(R.id.tvInspectionType).text = digitalReport.data?.vmanResponseData?.auditType
        findViewById<TextView>(R.id.tvBrand).text = digitalReport.data?.vmanResponseData?.brand
        findViewById<TextView>(R.id.tvVendor).text = digitalReport.data?.vmanResponseData?.vendor
        findViewById<TextView>(R.id.tvVendorUnit).text = digitalReport.data?.vmanResponseData?.unit
        // The row is hidden only for an empty string. For a null unit, String?.equals returns
        // false against "", so the row stays visible.
        if (digitalReport.data?.vmanResponseData?.unit.equals("", true)){
            findViewById<LinearLayout>(R.id.llVendorUnit).visibility = View.GONE
        }
        // For example, 45 obtained out of 60 shows "45/60". A null part is printed as "null".
        findViewById<TextView>(R.id.tvScore).text =
            "${digitalReport.data?.vmanResponseData?.scoreObtained}/${digitalReport.data?.vmanResponseData?.totalScore}"


        val tvResult = findViewById<TextView>(R.id.tvResult)

        val result = digitalReport.data?.vmanResponseData?.auditResult
        sAuditDate = digitalReport.data?.vmanResponseData?.auditDate.toString()
        // "P", "F" and "H" are compared without regard to case. Any other value leaves the badge
        // text and colour as the layout defines them.
        if (result.equals("P", true)) {
            tvResult.text = getString(R.string.lblPass)
            tvResult.setBackgroundColor(getColor(R.color.colorGreen))
        } else if (result.equals("F", true)) {
            tvResult.text = getString(R.string.lblFail)
            tvResult.setBackgroundColor(Color.parseColor("#FC2F00"))
        } else if (result.equals("H", true)) {
            tvResult.text = getString(R.string.lblHold)
            tvResult.setBackgroundColor(Color.parseColor("#ECAA41"))
        }

        // Expects a comma-separated list of exact section names with no spaces, since nothing is
        // trimmed. A null value makes !! throw into the outer catch. For example,
        // "GeneralDetails,Observations" produces keys 1, 3 and 6.
        val alDetailsItems = digitalReport.data?.vmanResponseData?.auditSections
        val alDetails = ArrayList<String>()
        Collections.addAll(alDetails, *alDetailsItems!!.split(",").toTypedArray())

        // Keys 1 to 6 decide both the icon and the target screen in RvDetails. Rows follow the
        // order of these checks, not the order in the server string.
        val alDetailsData = ArrayList<KeyValue>()
        if (alDetails.contains("GeneralDetails")) {
            alDetailsData.add(KeyValue("1", getString(R.string.generalDetails)))
        }
        if (alDetails.contains("Attendance")) {
            alDetailsData.add(KeyValue("2", getString(R.string.attendance)))
        }
        if (alDetails.contains("Observations")) {
            alDetailsData.add(KeyValue("3", getString(R.string.obs)))
        }
        if (alDetails.contains("Certifications")) {
            alDetailsData.add(KeyValue("4", getString(R.string.certifications)))
        }
        if (alDetails.contains("SupplyChain")) {
            alDetailsData.add(KeyValue("5", getString(R.string.supplyChain)))
        }
        // The action plan row (key 6) also depends on "Observations", so it appears exactly when
        // the observations row does.
        if (alDetails.contains("Observations")) {
            alDetailsData.add(KeyValue("6", getString(R.string.actionPlan)))
        }
        // Both scores go through a string template and then toInt. A null becomes "null", fails to
        // parse and throws into the outer catch, which closes the screen.
        setData(
            "${digitalReport.data?.vmanResponseData?.scoreObtained}".toInt(),
            "${digitalReport.data?.vmanResponseData?.totalScore}".toInt()
        )

        // Turning off nested scrolling stops the list from scrolling on its own inside its parent,
        // so it moves with the enclosing scroll view.
        findViewById<RecyclerView>(R.id.rvDetails).apply {
            layoutManager = LinearLayoutManager(this@vOverallStatsActivity)
            val rvAdapter = RvDetails(this@vOverallStatsActivity, alDetailsData, "")
            adapter = rvAdapter
            isNestedScrollingEnabled = false
        }
        // The root becomes visible only after every field above is set. Any exception before this
        // line leaves it as the layout defines it.
        findViewById<View>(R.id.rlRoot).visibility = View.VISIBLE
    }

    /**
     * Both actions first check the network and show the R.string.connected toast when it is
     * unavailable.
     */
    private fun eventCall() {
        ivEmailAt!!.setOnClickListener {
            if (!Common.isNetworkAvailable(this)) {
                Common.showToast(context, getString(R.string.connected))
                return@setOnClickListener
            }
            // Building the popup here does not show it. getEmails calls show on the popup field
            // once the recipient list loads. With both dismiss flags off, outside taps and back
            // presses on the popup do not close it.
            popup = SharePopup(this)
            popup!!.dismissOnClickBack = false
            popup!!.dismissOnTouchBackground = false
        }
        ivPDF!!.setOnClickListener {
            if (!Common.isNetworkAvailable(this)) {
                Common.showToast(context, getString(R.string.connected))
                return@setOnClickListener
            }

            // For example, user id 7 and code A12 give
            // <server>vman/download-audit-report.php?User=7&AuditCode=A12. Any missing part of the
            // stored login data makes a !! throw.
            val url =
                Common.getServer(applicationContext, Common.iServerType) + "vman/download-audit-report.php?User=" +
                        Common.getLoginData(context).data!!.loginData!!.user!!.id +
                        "&AuditCode=" + sAuditCode
            val path = sAuditCode + ".pdf"
            // The destination is fixed as "<AuditCode>.pdf" in Common.getDownloadsDir(), so downloading
            // the same audit again targets the same name.
            val outputFile = File(Common.getDownloadsDir(), path)

            // Kept in a field because the completion receiver queries this same manager by
            // lDownloadId.
            dManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

            val request = DownloadManager.Request(Uri.parse(url))
            request.setTitle("Inspection Report: $sAuditCode")
            request.setDescription(resources.getString(R.string.app_name))
            request.setDestinationUri(Uri.fromFile(outputFile))
            request.setVisibleInDownloadsUi(true)
            // The system notification shows while the download runs and stays after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // enqueue returns the id at once while the system service does the download. The toast
            // therefore appears before the file exists.
            lDownloadId = dManager!!.enqueue(request)
            Common.showToast(
                context,
                getString(R.string.pleaseWaitWhilePrepareYourFilesForDownload)
            )
        }
    }

    /**
     * Turns the two scores into a percentage donut. For example, 45 and 60 give 75.0, which
     * becomes slices of 75 and 25; the center shows the score label, a newline, then "45/60".
     */
    private fun setData(pointObt: Int, totalScore: Int) {
        mChart!!.setUsePercentValues(true)
        mChart!!.description.isEnabled = false
        mChart!!.setExtraOffsets(5f, 10f, 5f, 5f)
        mChart!!.dragDecelerationFrictionCoef = 0.95f
        // The percentage is kept as text and parsed back below. When parsing fails, the fallback
        // of 0 makes the remainder slice the full 100.
        val score = ((pointObt * 100f) / totalScore).toString()
        mChart!!.centerText = generateCenterSpannableText(
            getString(R.string.score) + "\n" + pointObt +
                    "/$totalScore"
        )
        mChart!!.setCenterTextSize(18f)
        mChart!!.isDrawHoleEnabled = true
        mChart!!.setHoleColor(Color.TRANSPARENT)
        mChart!!.setTransparentCircleColor(Color.TRANSPARENT)
        mChart!!.setTransparentCircleAlpha(0)
        // A 72% hole leaves a thin ring. The transparent inner circle is hidden by its transparent
        // colour and zero alpha.
        mChart!!.holeRadius = 72f
        mChart!!.transparentCircleRadius = 61f
        mChart!!.setDrawCenterText(true)
        mChart!!.rotationAngle = 0f
        mChart!!.isRotationEnabled = false
        // Rotation and tap highlighting are off, so the chart is a static display.
        mChart!!.isHighlightPerTapEnabled = false
        val fScore = try {
            score.toFloat()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            0f
        }
        val fRemaining = 100 - fScore
        entries.add(PieEntry(fScore))
        entries.add(PieEntry(fRemaining))

        colors.add(Color.parseColor("#E0CA3C"))
        colors.add(getColor(R.color.graphColor))

        // Slices animate in over 1400 ms with ease-in-out.
        mChart!!.animateY(1400, Easing.EasingOption.EaseInOutQuad)
        val l = mChart!!.legend
        l.isEnabled = false
        val dataSet = PieDataSet(entries, "")
        dataSet.setDrawIcons(false)
        dataSet.sliceSpace = 3f
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.colors = colors
        val data = PieData(dataSet)
        // Slice values and the legend are hidden, so the center text is the only place the numbers
        // appear.
        data.setDrawValues(false)
        mChart!!.data = data
        // Passing null clears any highlighted slice, and invalidate forces a redraw with the new
        // data.
        mChart!!.highlightValues(null)
        mChart!!.invalidate()
    }

    /**
     * Applies spans at fixed offsets: bold and tabColor on characters 0–2, bold on 2–5, then
     * tabColor from 2 to the end. RelativeSizeSpan(1f) leaves the size unchanged. setSpan throws
     * when an end is past the length, so the first four spans need at least five characters; only
     * the last two are inside the try.
     */
    private fun generateCenterSpannableText(data: String): SpannableString {
        val s = SpannableString(data)
        s.setSpan(StyleSpan(Typeface.BOLD), 0, 2, 0)
        s.setSpan(RelativeSizeSpan(1f), 0, 2, 0)
        s.setSpan(ForegroundColorSpan(getColor(R.color.tabColor)), 0, 2, 0)
        s.setSpan(StyleSpan(Typeface.BOLD), 2, 5, 0)
        try {
            s.setSpan(ForegroundColorSpan(getColor(R.color.tabColor)), 2, s.length, 0)
            s.setSpan(RelativeSizeSpan(1f), 2, s.length, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return s
    }

    /**
     * Lists the sections present in the report. Each row's key picks both its icon and the screen
     * opened on tap.
     */
    inner class RvDetails(var context: Context, var data: ArrayList<KeyValue>, var check: String) :
        RecyclerView.Adapter<RvDetails.ViewHolder>() {

        private var mInflater: LayoutInflater? = null

        init {
            mInflater = LayoutInflater.from(context)
        }

        @NonNull
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            // The row is inflated against the parent but not attached, because RecyclerView
            // attaches it itself.
            val view: View = mInflater?.inflate(R.layout.rv_details_model, parent, false)!!
            return ViewHolder(view, context, check, data)
        }

        inner class ViewHolder(itemView: View, var context: Context, var check: String, var data: ArrayList<KeyValue>) :
            RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
            var view: View? = null
            var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            var ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)

            init {
                // The whole row is the click target.
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                // Reads the key at the holder's current position. Keys map 1 to general details, 2
                // to attendance, 3 to observations, 4 to certifications, 5 to supply chain and 6
                // to the map screen. Each intent carries the same "Report", "AuditCode" and
                // "AuditDate" extras, and unknown keys do nothing.
                when (data[adapterPosition].key.toString()) {
                    "1".lowercase() -> {
                        val intent = Intent(this@vOverallStatsActivity, vViewRptGeneralDetailsActivity::class.java)
                        intent.putExtra("Report", "Report")
                        intent.putExtra("AuditCode", sAuditCode)
                        intent.putExtra("AuditDate", sAuditDate)
                        context.startActivity(intent)
                    }
                    "2".lowercase() -> {
                        val intent = Intent(this@vOverallStatsActivity, vViewRptAttendanceActivity::class.java)
                        intent.putExtra("Report", "Report")
                        intent.putExtra("AuditCode", sAuditCode)
                        intent.putExtra("AuditDate", sAuditDate)
                        context.startActivity(intent)
                    }
                    "3".lowercase() -> {
                        val intent = Intent(this@vOverallStatsActivity, vViewRptObservationActivity::class.java)
                        intent.putExtra("Report", "Report")
                        intent.putExtra("AuditCode", sAuditCode)
                        intent.putExtra("AuditDate", sAuditDate)
                        context.startActivity(intent)
                    }
                    "4".lowercase() -> {
                        val intent = Intent(this@vOverallStatsActivity, vViewRptCertificationActivity::class.java)
                        intent.putExtra("Report", "Report")
                        intent.putExtra("AuditCode", sAuditCode)
                        intent.putExtra("AuditDate", sAuditDate)
                        context.startActivity(intent)
                    }
                    "5".lowercase() -> {
                        val intent = Intent(this@vOverallStatsActivity, vViewRptSupplyChainActivity::class.java)
                        intent.putExtra("Report", "Report")
                        intent.putExtra("AuditCode", sAuditCode)
                        intent.putExtra("AuditDate", sAuditDate)
                        context.startActivity(intent)
                    }
                    "6".lowercase() -> {
                        val intent = Intent(this@vOverallStatsActivity, vViewRptMapActivity::class.java)
                        intent.putExtra("Report", "Report")
                        intent.putExtra("AuditCode", sAuditCode)
                        intent.putExtra("AuditDate", sAuditDate)
                        context.startActivity(intent)
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = data[position].value
            // Uses the same keys as onClick to choose the row icon.
            when (data[position].key.toString()) {
                "1".lowercase() -> {
                    holder.ivIcon.setImageResource(R.drawable.details)
                }
                "2".lowercase() -> {
                    holder.ivIcon.setImageResource(R.drawable.attendance)
                }
                "3".lowercase() -> {
                    holder.ivIcon.setImageResource(R.drawable.observations)
                }
                "4".lowercase() -> {
                    holder.ivIcon.setImageResource(R.drawable.certifications)
                }
                "5".lowercase() -> {
                    holder.ivIcon.setImageResource(R.drawable.supply_chain)
                }
                "6".lowercase() -> {
                    holder.ivIcon.setImageResource(R.drawable.map)
                }
            }
        }
    }

    /**
     * Blurred sharing popup that builds its views in createContentView. It reads and writes the
     * activity-level recipient lists through the outer instance.
     */
    inner class SharePopup(context: Context) :
        BlurPopupWindow(context) {

        var ivBrand: ImageView? = null
        var ivCircle: ImageView? = null
        var llBlink: LinearLayout? = null
        var tvVendor: TextView? = null
        var tvStage: TextView? = null
        var tvClose: TextView? = null
        var tvProducts: TextView? = null
        var tvTime: TextView? = null
        var tvOrderSize: TextView? = null
        var tvSend: TextView? = null
        var llEmailTo: LinearLayout? = null
        var tvAddEmail: TextView? = null
        var etAddEmail: EditText? = null
        var llAddEmail: LinearLayout? = null
        var llEmail: LinearLayout? = null
        var expandableLayout: ExpandableLayout? = null
        var rvEmail: RecyclerView? = null
        var rvEmailRecipient: RecyclerView? = null
        var etSearch: EditText? = null
        var llEmailRecipient: LinearLayout? = null

        override fun createContentView(parent: ViewGroup): View {

            // The popup layout is inflated against the parent without attaching it.
            @SuppressLint("InflateParams") val rootView = LayoutInflater.from(context).inflate(
                R.layout.blur_popup, parent, false
            )

            ivBrand = rootView.findViewById(R.id.ivBrand)
            ivCircle = rootView.findViewById(R.id.ivCircle)
            tvVendor = rootView.findViewById(R.id.tvVendor)
            tvStage = rootView.findViewById(R.id.tvStage)
            tvClose = rootView.findViewById(R.id.tvClose)
            tvProducts = rootView.findViewById(R.id.tvProducts)
            tvTime = rootView.findViewById(R.id.tvTime)
            tvOrderSize = rootView.findViewById(R.id.tvOrderSize)
            llBlink = rootView.findViewById(R.id.llBlink)
            llEmailTo = rootView.findViewById(R.id.llEmailTo)
            llEmail = rootView.findViewById(R.id.llEmail)
            expandableLayout = rootView.findViewById(R.id.expandable_layout)
            rvEmail = rootView.findViewById(R.id.rvEmail)
            rvEmailRecipient = rootView.findViewById(R.id.rvEmailRecipient)
            etSearch = rootView.findViewById(R.id.etSearch)
            llEmailRecipient = rootView.findViewById(R.id.llEmailRecipient)
            tvSend = rootView.findViewById(R.id.tvSend)
            tvAddEmail = rootView.findViewById(R.id.tvAddEmail)
            etAddEmail = rootView.findViewById(R.id.etAddEmail)
            llAddEmail = rootView.findViewById(R.id.llAddEmail)

            // Shows the add-email row and hides the card and the expandable section. On success,
            // getEmails hides the expandable section again and shows the "email to" list.
            llAddEmail!!.visibility = View.VISIBLE
            rootView.findViewById<View>(R.id.card).visibility = View.GONE
            rootView.findViewById<View>(R.id.expandable_layout).visibility = View.GONE

            // Each edit re-filters the recipient list by name through the activity's filter
            // method.
            etSearch!!.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    filter(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
            // Validates the trimmed text, where trimming drops every character up to and including
            // a space. An empty entry, a pattern mismatch, or an address already in alEmails
            // (ignoring case) each shows its own toast. Otherwise the address is added as a new
            // recipient.
            tvAddEmail!!.setOnClickListener {
                var emailExist = false
                when {
                    etAddEmail!!.text.toString().trim { it <= ' ' }.equals("", true) -> {
                        Common.showToast(context, getString(R.string.entEmailFirst))
                    }
                    !isValidEmail(etAddEmail!!.text.toString().trim { it <= ' ' }) -> {
                        Common.showToast(context, getString(R.string.entValidEmail))
                    }
                    else -> {
                        for (i in 0 until alEmails.size) {
                            if (etAddEmail!!.text.toString().trim { it <= ' ' }.equals(alEmails[i].email, true)) {
                                emailExist = true
                                break
                            }
                        }
                        if (emailExist) {
                            Common.showToast(context, getString(R.string.emailAlreadyExist))
                        } else {
                            // A typed address gets a blank name and id. The blank name makes
                            // RvCheckBoxes show the address alone and track its selection by
                            // address.
                            val information = Information()
                            information.value = ""
                            information.emailId = ""
                            information.email = etAddEmail!!.text.toString().trim { it <= ' ' }

                            alEmails.add(information)
                            if (emailAdapter != null) {
                                emailAdapter!!.notifyDataSetChanged()
                            }
                            // Adding the address to checkedEmailData makes its checkbox appear
                            // ticked. alOthersEmails is sent as plain addresses. alRecipients with
                            // a blank alEmail entry keeps the two recipient lists aligned, and
                            // RvRecipient shows the address without parentheses.
                            checkedEmailData.add(etAddEmail!!.text.toString().trim { it <= ' ' })
                            alOthersEmails.add(etAddEmail!!.text.toString().trim { it <= ' ' })
                            alRecipients.add(etAddEmail!!.text.toString().trim { it <= ' ' })
                            alEmail.add("")
                            if (rvRecipient != null) {
                                rvRecipient!!.notifyDataSetChanged()
                            }
                            llEmailRecipient!!.visibility = View.VISIBLE

                            etAddEmail!!.setText("")
                        }
                    }
                }
            }
            // Back-key dismissal is turned off for the popup, so a back press while the search
            // field has focus closes it here.
            etSearch!!.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_BACK
                ) {
                    dismiss()
                    return@setOnKeyListener true
                }
                false
            }

            // RvRecipient holds the same alRecipients and alEmail list objects, so changes made
            // elsewhere appear after notifyDataSetChanged.
            rvEmailRecipient!!.layoutManager = LinearLayoutManager(context)
            rvRecipient = RvRecipient(context, alRecipients, alEmail)
            rvEmailRecipient!!.adapter = rvRecipient

            // Sending needs the network and at least one selected directory id or typed address.
            // It passes the current strEmailIds and the popup field to sendEmails.
            tvSend!!.setOnClickListener {
                if (!Common.isNetworkAvailable(context)) {
                    Common.showToast(context, getString(R.string.connected))
                    return@setOnClickListener
                }
                if (strEmailIds.equals("", true) && alOthersEmails.size == 0) {
                    Common.showToast(context, getString(R.string.pleaseSelectEmailRecipientsFirst))
                    return@setOnClickListener
                }
                sendEmails(strEmailIds, popup!!)
            }

            // The content fills the width, wraps its height and sits 250 px from the top.
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.topMargin = 250
            rootView.layoutParams = layoutParams
            rootView.visibility = View.VISIBLE

            // Runs last, after all views and listeners exist, because its success handler fills
            // them and shows the popup.
            getEmails(
                rvEmail!!,
                expandableLayout!!,
                llEmailTo!!,
                llEmailRecipient!!,
                rvEmailRecipient!!
            )

            tvClose!!.setOnClickListener { dismiss() }

            return rootView
        }

        /**
         * Uses Android's built-in email pattern, which must match the whole trimmed text.
         */
        private fun isValidEmail(email: String): Boolean {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        override fun onShow() {
            super.onShow()
            contentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }

        override fun createShowAnimator(): ObjectAnimator? {

            return null
        }

        override fun createDismissAnimator(): ObjectAnimator? {

            val height = contentView.measuredHeight / 2

            return null
        }

        /**
         * Popup window builder class
         */
        inner class Builder(context: Context) :
            BlurPopupWindow.Builder<SharePopup>(context) {

            /**
             * The builder's popups use a 0.25 scale ratio, an 8 px blur and a dark translucent
             * tint.
             */
            init {

                setScaleRatio(0.25f)
                    .setBlurRadius(8f)
                    .setTintColor(0x30000000)
            }

            /**
             * The builder creates the popup with the builder's own context.
             */
            override fun createPopupWindow(): SharePopup {

                return SharePopup(mContext)
            }
        }
    }

    /**
     * Shows the chosen recipients from two parallel lists. A blank alEmail entry shows the name or
     * address alone; otherwise the row reads "<name> (<email>)".
     */
    class RvRecipient(
        private val context: Context,
        private val aData: ArrayList<String>,
        var alEmail: ArrayList<String>,
    ) :
        RecyclerView.Adapter<RvRecipient.ViewHolder>() {

        @NonNull
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val view: View =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.rv_recipient_email, parent, false
                )
            return ViewHolder(
                view
            )
        }

        inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        /**
         * Indexes both lists with the same position, so alEmail must be at least as long as aData.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (alEmail[position].equals("", true)) {
                holder.tvTitle.text = aData[position]
            } else {
                holder.tvTitle.text = aData[position] + " (" + alEmail[position] + ")"
            }
        }
    }

    /**
     * Checkbox list of directory contacts and typed addresses. Ticking or unticking a box updates
     * the activity's selection lists and strEmailIds.
     */
    inner class RvCheckBoxes(
        ctx: Context,
        private var aData: ArrayList<Information>,
        var check: String,
        var rvEmails: RecyclerView,
        var llEmailRecipient: LinearLayout
    ) :
        RecyclerView.Adapter<RvCheckBoxes.ViewHolder>() {

        private val context: Context = ctx

        @NonNull
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val view: View =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.rv_checkboxes_email_item, parent, false
                )
            return ViewHolder(
                view
            )
        }

        inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            var cbCheck: AppCompatCheckBox = itemView.findViewById(R.id.cbCheck)
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        /**
         * Replaces only the displayed list, as filter does. checkedEmailData is untouched, so
         * ticks survive filtering.
         */
        fun updateList(information: ArrayList<Information>) {
            aData = information
            notifyDataSetChanged()
        }

        @RequiresApi(Build.VERSION_CODES.N)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Compares with "" case-sensitively. A blank name shows only the address.
            if (aData[position].value.equals("", false)) {
                holder.tvTitle.text = aData[position].email
            } else {
                holder.tvTitle.text = aData[position].value + " (" + aData[position].email + ")"
            }

            // The old listener is removed before isChecked is set. Otherwise a recycled holder's
            // listener, bound to another row, would fire and change the selection.
            holder.cbCheck.setOnCheckedChangeListener(null)

            // Directory contacts are tracked by emailId and typed addresses by the address itself,
            // matching what the listener adds.
            if (aData[position].value.equals("", false)) {
                holder.cbCheck.isChecked = checkedEmailData.contains(aData[position].email)
            } else {
                holder.cbCheck.isChecked = checkedEmailData.contains(aData[position].emailId)
            }

            // Selection only changes in "Email" mode, which is the mode getEmails uses.
            if (check == "Email") {
                holder.cbCheck.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        // For a typed address, the address goes into checkedEmailData,
                        // alRecipients and alOthersEmails, with a blank alEmail entry. For a
                        // directory contact, its id, name and address go into checkedEmailData,
                        // alRecipients and alEmail respectively.
                        hideKeyboard()
                        var empty = ""
                        if (aData[position].value.equals("", false)) {
                            checkedEmailData.add(aData[position].email!!)
                            alRecipients.add(aData[position].email!!)
                            alOthersEmails.add(aData[position].email!!)
                            alEmail.add("")
                        } else {
                            checkedEmailData.add(aData[position].emailId!!)
                            alRecipients.add(aData[position].value!!)
                            alEmail.add(aData[position].email!!)
                        }
                        if (Arrays.toString(checkedEmailData.toTypedArray()).replace(
                                "[",
                                "",
                                false
                            )
                                .replace(
                                    "]",
                                    "",
                                    false
                                )
                                .replace(" ", "", false).split(",").toTypedArray().isNotEmpty()
                        ) {
                            // Rebuilds strEmailIds by walking checkedEmailData in order and
                            // appending the id of each alEmails entry whose id matches, separated
                            // by commas. Checked ids "12" and "5" give "12,5". Typed addresses
                            // match no id, so they are left out.
                            for (i in 0 until checkedEmailData.size) {
                                for (j in 0 until alEmails.size) {
                                    if (alEmails[j].emailId!! == checkedEmailData[i]) {
                                        if (!empty.equals("", true)) {
                                            empty += ","
                                        }
                                        empty += alEmails[j].emailId
                                    }
                                }
                            }
                        }
                        strEmailIds = empty
                        // The recipient panel is shown and refreshed only once its adapter exists.
                        if (rvRecipient != null) {
                            llEmailRecipient.visibility = View.VISIBLE
                            rvRecipient!!.notifyDataSetChanged()
                        }
                    } else {
                        // Each remove drops only the first equal element. For a typed address, one
                        // blank placeholder leaves alEmail, keeping it as long as alRecipients.
                        hideKeyboard()
                        var empty = ""
                        if (aData[position].value.equals("", false)) {
                            checkedEmailData.remove(aData[position].email)
                            alRecipients.remove(aData[position].email)
                            alOthersEmails.remove(aData[position].email)
                            alEmail.remove("")
                        } else {
                            checkedEmailData.remove(aData[position].emailId)
                            alRecipients.remove(aData[position].value)
                            alEmail.remove(aData[position].email)
                        }
                        // With nothing checked, the panel is hidden and the ids are cleared. Typed
                        // addresses live in checkedEmailData, so they count here too.
                        if (checkedEmailData.size == 0) {
                            llEmailRecipient.visibility = View.GONE
                            strEmailIds = ""
                            if (rvRecipient != null) {
                                rvRecipient!!.notifyDataSetChanged()
                            }
                        } else {
                            if (Arrays.toString(checkedEmailData.toTypedArray()).replace(
                                    "[",
                                    "",
                                    false
                                )
                                    .replace(
                                        "]",
                                        "",
                                        false
                                    )
                                    .replace(" ", "", false).split(",").toTypedArray().isNotEmpty()
                            ) {
                                // Same rebuild of strEmailIds as in the checking branch, now over
                                // the reduced selection.
                                for (i in 0 until checkedEmailData.size) {
                                    for (j in 0 until alEmails.size) {
                                        if (alEmails[j].emailId!! == checkedEmailData[i]) {
                                            if (!empty.equals("", true)) {
                                                empty += ","
                                            }
                                            empty += alEmails[j].emailId
                                        }
                                    }
                                }
                            }
                            strEmailIds = empty
                            if (rvRecipient != null) {
                                rvRecipient!!.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles the soft keyboard with HIDE_NOT_ALWAYS, and only when the input method manager
     * reports it is active.
     */
    fun hideKeyboard() {
        val systemService = getSystemService(INPUT_METHOD_SERVICE)
        val imm: InputMethodManager = systemService as InputMethodManager
        if (imm.isActive) imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Keeps the entries whose name contains the text, ignoring case. Typed addresses have a blank
     * name, so they match only an empty search.
     */
    fun filter(text: String) {
        val temp = ArrayList<Information>()
        for (d in alEmails) {
            if (d.value!!.lowercase().contains(text.lowercase())) {
                temp.add(d)
            }
        }
        emailAdapter!!.updateList(temp)
    }

    /**
     * Fetches the audit's recipients using its own local progress dialog. On status 200 it resets
     * every selection list and strEmailIds, rebuilds alEmails from name, id and address, installs
     * the checkbox adapter and shows the popup. Any other status shows the server message, and a
     * network failure only closes the dialog; in both cases the popup is not shown.
     */
    private fun getEmails(
        rvEmail: RecyclerView,
        expandableLayout: ExpandableLayout, llEmailTo: LinearLayout,
        llEmailRecipient: LinearLayout, rvEmailRecipient: RecyclerView
    ) {
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        val request = API.POST(
            applicationContext, "vman/audit-emails.php",
            APIParams.getEmailParams(sAuditCode)
        )!!

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            @RequiresApi(Build.VERSION_CODES.N)
            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()
                Log.e("sResponse1", " : $sResponse")

                runOnUiThread {
                    try {
                        val loginDataModel =
                            Gson().fromJson(sResponse, DigitalReport::class.java)
                        if (loginDataModel.status != null && loginDataModel.status == 200) {
                            alEmails.clear()
                            checkedEmailData.clear()
                            alRecipients.clear()
                            strEmailIds = ""
                            alEmail.clear()
                            alOthersEmails.clear()

                            // Each id is stored as a string so it can be compared with the entries
                            // of checkedEmailData.
                            for (i in 0 until loginDataModel.data!!.emailsData!!.emails!!.size ) {
                                val information = Information()
                                information.value = loginDataModel.data!!.emailsData!!.emails!![i].name
                                information.emailId = loginDataModel.data!!.emailsData!!.emails!![i].id.toString()
                                information.email = loginDataModel.data!!.emailsData!!.emails!![i].email
                                alEmails.add(information)
                            }

                            expandableLayout.visibility = View.GONE
                            llEmailTo.visibility = View.VISIBLE
                            rvEmail.layoutManager = LinearLayoutManager(context)
                            emailAdapter = RvCheckBoxes(context, alEmails, "Email", rvEmailRecipient, llEmailRecipient)
                            rvEmail.adapter = emailAdapter
                            // Shows the popup held in the activity field, which eventCall set when
                            // the popup was built.
                            popup!!.show()
                        } else {
                            Common.showToast(context, loginDataModel.message!!)
                        }

                        try {
                            Common.LOGOUT = loginDataModel.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        Log.e("Exception1", e.toString())
                        e.printStackTrace()
                    }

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
     * Posts the audit code, the comma-joined directory ids and the typed addresses. The addresses
     * are joined with a trailing comma, so "a" and "b" give "a,b,", and an empty list gives "".
     */
    private fun sendEmails(empty: String, popup: SharePopup) {
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var strOtherEmails = ""
        for (i in 0 until alOthersEmails.size) {
            strOtherEmails += alOthersEmails[i] + ","
        }

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        val request = API.POST(
            applicationContext, "vman/email-audit-report.php",
            APIParams.sendEmailParams(sAuditCode, empty, strOtherEmails)
        )!!

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()

                runOnUiThread {
                    try {
                        val loginDataModel =
                            Gson().fromJson(sResponse, DigitalReport::class.java)
                        // The popup closes only on success. On any other status it stays open with
                        // its selections, so the user can send again.
                        if (loginDataModel.status != null && loginDataModel.status == 200) {
                            popup.dismiss()
                            Common.showToast(context, getString(R.string.qaRptEmailed))
                        } else {
                            Common.showToast(context, loginDataModel.message!!)
                        }
                        try {
                            Common.LOGOUT = loginDataModel.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        Log.e("Exception1", e.toString())
                        e.printStackTrace()
                    }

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
     * Selection state shared by the popup and both adapters. alRecipients and alEmail are parallel
     * display lists, strEmailIds holds comma-joined directory ids, alEmails holds every listed
     * recipient, and checkedEmailData holds the ticked ids or addresses. These initialisers run at
     * construction, before onCreate.
     */
    var alRecipients = ArrayList<String>()
    var alEmail = ArrayList<String>()
    var strEmailIds = ""
    var alEmails = ArrayList<Information>()
    var checkedEmailData = ArrayList<String>()
    /**
     * getAuditData is the only user of this dialog; getEmails and sendEmails create their own
     * local ones.
     */
    var progressBox = ProgressBox()
    /**
     * Typed addresses, sent separately from the directory ids.
     */
    var alOthersEmails = ArrayList<String>()

    /**
     * Registers a fresh download-complete receiver on every resume, and it stays registered until
     * onPause. A download that finishes while the screen is paused is therefore not reported here.
     */
    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        brDownloaded = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The id defaults to -1 when the extra is missing.
                val id: Long = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id == lDownloadId) {
                    val query = DownloadManager.Query()
                    query.setFilterById(lDownloadId)
                    val c: Cursor = dManager!!.query(query)
                    // moveToFirst is false when the download record no longer exists, and then
                    // nothing is shown.
                    if (c.moveToFirst()) {
                        val columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            // The title column holds the title set on the request, "Inspection
                            // Report: <code>", which goes into the success toast.
                            val fileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE))
                            Common.showToast(
                                context,
                                fileName + " " + getString(R.string.downloadedSuccessfully)
                            )
                        }
                    }
                }
            }
        }
        // The flag-taking overload of registerReceiver is used from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            this.registerReceiver(brDownloaded, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            this.registerReceiver(brDownloaded, filter)
        }
    }

    /**
     * Replaced on every onResume. onPause unregisters whichever receiver is current.
     */
    var brDownloaded: BroadcastReceiver? = null
    override fun onPause() {
        super.onPause()
        this.unregisterReceiver(brDownloaded)
    }
}
