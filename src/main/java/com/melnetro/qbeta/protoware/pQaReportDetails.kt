/*
 * Shows the summary of one QA audit report and lets the user download or email it. On creation the
 * activity clears cached non-text files for the audit code, wires the buttons, and posts the audit
 * code to the report endpoint; the JSON reply fills the header fields, the result badge, a pie
 * chart of out-of-tolerance points and a four-row section list that opens the detail screens. The
 * PDF and Excel buttons queue a DownloadManager job, and a receiver registered from onResume to
 * onPause toasts when the most recent job finishes. The email popup loads the address list and
 * lets the user tick contacts or type addresses; the checkbox adapter and the popup change shared
 * lists on the activity, the recipient adapter displays those lists, and sendEmails posts them.
 * Every network call is an asynchronous OkHttp request whose UI work is posted back with
 * runOnUiThread, and the progress dialog is closed after each reply.
 */
package com.melnetro.qbeta.protoware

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
import android.text.style.StyleSpan
import android.util.Log
import android.util.Patterns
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

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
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
import java.io.FilenameFilter
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class pQaReportDetails : BaseActivity() {
    /**
     * Audit code taken from the launching intent. It names the cache folder cleared in init, is
     * the parameter of every request, and names the downloaded files, for example "A12.pdf".
     */
    var sAuditCode: String = ""
    var sAuditDate: String = ""
    var logo: String = ""
    var frontPic: String = ""
    var backPic: String = ""
    /**
     * Built from the layout in init and filled only after the report arrives, so setDataDefects
     * must not run before init.
     */
    private var mChartDefects: PieChart? = null
    /**
     * Created in SharePopup.createContentView and bound to alRecipients and alEmail. It stays null
     * until the popup is built, which is why the checkbox listener checks it before notifying.
     */
    var rvRecipient: RvRecipient? = null
    /**
     * Adapter for the address list, replaced each time getEmails succeeds. filter feeds it
     * narrowed lists.
     */
    var emailAdapter: RvCheckBoxes? = null
    var popup: SharePopup? = null
    var ivEmailAt: ImageView? = null
    var ivPDF: ImageView? = null
    var dManager: DownloadManager? = null
    /**
     * Id of the latest queued download. Each button press overwrites it, so the completion toast
     * only follows the most recent file.
     */
    var lDownloadId: Long = 0
    /**
     * Label of each selected recipient, either a contact name or a typed address. It is
     * index-aligned with alEmail because RvRecipient reads both lists at the same position.
     */
    var alRecipients = ArrayList<String>()
    /**
     * Address shown in brackets beside each alRecipients entry, or "" for typed addresses, which
     * already show the address as their label.
     */
    var alEmail = ArrayList<String>()
    /**
     * Comma-joined server ids of the ticked contacts, rebuilt on every tick change and sent as the
     * id list, for example "12,7".
     */
    var strEmailIds: String = ""
    /**
     * Full address list from the server plus any typed addresses. filter always searches this
     * list, not the adapter's current subset.
     */
    var alEmails = ArrayList<Information>()
    /**
     * Selection keys: the server id for contacts, and the address itself for typed entries whose
     * id is empty.
     */
    var checkedEmailData = ArrayList<String>()
    /**
     * Dialog for the initial report load only. getEmails and sendEmails each create their own
     * local dialog.
     */
    var progressBox = ProgressBox()
    /**
     * Typed addresses that are selected. They are sent separately from strEmailIds because they
     * have no server id.
     */
    var alOthersEmails = ArrayList<String>()
    /**
     * Slice values and slice colours, kept in the same order. setAvailableData appends to both,
     * and PieDataSet pairs them by index.
     */
    var entriesDefects = ArrayList<PieEntry>()
    var colorsDefects = ArrayList<Int>()
    var brDownloaded: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_pqa_report_details)
        // A missing AuditCode or Logo extra throws here, before any layout work.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        logo = intent.getStringExtra("Logo")!!
        init()
    }

    private fun init() {
        mChartDefects = findViewById(R.id.pieChartDefects)
        ivEmailAt = findViewById(R.id.ivEmailAt)
        ivPDF = findViewById(R.id.ivPDF)
        Common.setPicture(context, logo, findViewById<View>(R.id.ivBrand) as ImageView, false)
        try {
            // Per-audit cache folder inside the app directory, for example "<appDir>/A12".
            val sDir = Common.getAppDir(applicationContext) + File.separator + sAuditCode
            val fDel1 = File(sDir)
            // Keeps every name that does not end in ".txt", compared in lower case. "IMG1.JPG" is
            // deleted and "notes.TXT" is kept.
            val files = fDel1.list(FilenameFilter { dir, name ->
                !name.lowercase(Locale.getDefault()).endsWith(".txt")
            })
            // list returns null when the folder does not exist. Iterating that null throws, and
            // the catch below swallows it, so a missing folder simply skips the cleanup.
            for (file in files) {
                val myFile = File(sDir, file)
                if (myFile.exists()) myFile.delete()
            }
            // Deleting a directory only succeeds when it is empty, so the folder remains whenever
            // .txt files were kept.
            fDel1.delete()
        }
        catch (e: Exception){
            e.printStackTrace()
        }
        // Listeners are attached before the load starts, so the buttons respond even while the
        // report is still loading.
        eventCall()
        getAuditData()
    }

    private fun getAuditData() {
        try {
            progressBox.show(context)
        }
        catch (e: Exception){
            e.printStackTrace()
        }
        // Each request builds its own client with long connect and read timeouts, so a slow report
        // does not fail early.
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        val paramsBuilder = APIParams.qaReportDetailsParams(sAuditCode)
        val request = API.POST(applicationContext, "protoware/qa-report-details.php", paramsBuilder)
        client.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls onFailure and onResponse on a background thread, so dialog and view
                // work is posted to the UI thread. After a failure the screen stays open with
                // rlLayout still hidden, because only setAvailableData shows it.
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    }
                    catch (e: Exception){
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")

            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the network thread before posting, because reading it on the
                // main thread would block the UI.
                val sResponse = response.body!!.string()
                Log.e("sResponse1", "$sResponse : ")
                runOnUiThread {
                    try {
                        val gson = Gson()
                        val loginDetails =
                            gson.fromJson(
                                sResponse,
                                DigitalReport::class.java
                            )
                        // Status 200 is the only reply that fills the screen. Any other status
                        // shows the server message and closes the activity.
                        if (loginDetails.status == 200) {
                            val sharedPreference1 =
                                getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
                            val editor1 = sharedPreference1?.edit()
                            // The raw JSON is stored under the audit code plus a fixed suffix, for
                            // example "A12AuditDataReport", in the USER_INFO preferences.
                            editor1?.putString(sAuditCode + "AuditDataReport", sResponse)
                            editor1?.apply()
                            setAvailableData(loginDetails)
                        }
                        else {
                            Common.showToast(context, loginDetails.message!!)
                            finish()
                        }
                        try {
                            // Wrapped in its own try so that a failure here does not fall into the
                            // outer catch and close the screen.
                            Common.LOGOUT = loginDetails.logout
                        }
                        catch (e: Exception){
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        // The outer catch also receives every exception thrown inside
                        // setAvailableData, such as a !! on a missing field or a bad colour
                        // string. In that case the dialog is closed and the activity finishes.
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        }
                        catch (e: Exception){
                            e.printStackTrace()
                        }
                        Log.e("Exception1", e.toString())
                        e.printStackTrace()
                        finish()
                    }
                    // Runs after both the success and the error path, so the dialog closes however
                    // parsing went. It may also run after finish.
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    }
                    catch (e: Exception){
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Fills the header, the result badge, the download buttons, the chart and the section list
     * from a parsed report. getAuditData calls it on the UI thread; required fields are unwrapped
     * with !!, so a missing one throws back to the caller's catch.
     */
    private fun setAvailableData(digitalReport: DigitalReport) {
        (findViewById<View>(R.id.tvAuditCode) as TextView).text = sAuditCode
        (findViewById<View>(R.id.tvBrand) as TextView).text = digitalReport.data?.auditData?.auditDetails?.brand?.name
        (findViewById<View>(R.id.tvVendor) as TextView).text = digitalReport.data?.auditData?.auditDetails?.vendor?.name
        (findViewById<View>(R.id.tvStyle) as TextView).text = digitalReport.data?.auditData?.auditDetails?.style?.styleNo
        (findViewById<View>(R.id.tvSampleType) as TextView).text = digitalReport.data?.auditData?.auditDetails?.sampleType
        (findViewById<View>(R.id.tvWash) as TextView).text = digitalReport.data?.auditData?.auditDetails?.wash
        (findViewById<View>(R.id.tvSampleSize) as TextView).text = digitalReport.data?.auditData?.auditDetails?.sampleSize.toString()
        val tvResult = findViewById<TextView>(R.id.tvResult)
        val result = digitalReport.data?.auditData?.auditDetails?.auditResult
        // The audit date is required. A null throws here, before any later view is filled.
        sAuditDate = digitalReport.data?.auditData?.auditDetails?.auditDate!!
        // Kotlin's equals on a null receiver returns false, so a missing or unknown result leaves
        // tvResult as the layout defines it. The match ignores case, so "p" also counts as a pass.
        if (result.equals("P", ignoreCase = true)) {
            tvResult.text = getString(R.string.lblPass)
            tvResult.setBackgroundColor(getColor(R.color.colorGreen))
        } else if (result.equals("F", ignoreCase = true)) {
            tvResult.text = getString(R.string.lblFail)
            // The fail and hold badges use fixed colour literals, while a pass uses the colorGreen
            // resource.
            tvResult.setBackgroundColor(Color.parseColor("#FC2F00"))
        } else if (result.equals("H", ignoreCase = true)) {
            tvResult.text = getString(R.string.lblHold)
            tvResult.setBackgroundColor(Color.parseColor("#ECAA41"))
        }

        // The order of additions is the display order, and the key, not the position, selects the
        // icon and target screen. Workmanship appears third but carries key "4".
        val arrayList = ArrayList<KeyValue>()
        arrayList.add(KeyValue("1", getString(R.string.exceptSheet)))
        arrayList.add(KeyValue("2", getString(R.string.measurementConformity)))
        arrayList.add(KeyValue("4", getString(R.string.workmanship)))
        arrayList.add(KeyValue("3", getString(R.string.comments)))

        // A missing reportFormats makes the left side null, and null.equals("Y") is false, so the
        // button is hidden. INVISIBLE keeps its space in the layout. ivPDF2 is the PDF button.
        if (!digitalReport.data?.auditData?.reportFormats?.PDF.equals("Y")) {
            findViewById<View>(R.id.ivPDF2).visibility = View.INVISIBLE
        }
        // The Excel button is the view named ivPDF, hidden unless Excel is "Y".
        if (!digitalReport.data?.auditData?.reportFormats?.Excel.equals("Y")) {
            findViewById<View>(R.id.ivPDF).visibility = View.INVISIBLE
        }
        frontPic = digitalReport.data?.auditData?.frontPicture!!
        backPic = digitalReport.data?.auditData?.backPicture!!
        // Each point becomes one slice with its count as the value and its point text as the
        // label. A null count or an unparseable colour throws.
        val ootPoints = digitalReport.data?.auditData?.ootPoints!!
        for (e in ootPoints) {
            entriesDefects.add(PieEntry(e.count!!.toFloat(), e.point))
            colorsDefects.add(Color.parseColor(e.color))
        }
        mChartDefects?.visibility = View.VISIBLE
        try {
            // Passes the centre label text, so the chart shows "100%" in its hole whatever the
            // counts are.
            setDataDefects("100")
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        val rvDetails = findViewById<RecyclerView>(R.id.rvDetails)
        rvDetails.layoutManager = LinearLayoutManager(this)
        rvDetails.adapter = RvDetails(this, arrayList, "")
        // Disabling nested scrolling lets the list scroll with the enclosing layout instead of on
        // its own.
        rvDetails.isNestedScrollingEnabled = false
        // The content block is only revealed here, so it stays hidden after a failed or rejected
        // load.
        findViewById<View>(R.id.rlLayout).visibility = View.VISIBLE
    }
    /**
     * Configures the donut chart and binds entriesDefects and colorsDefects. Because percent
     * values are on and PercentFormatter is used, slices show each count's share: counts 3 and 1
     * show "75 %" and "25 %". sDr only sets the centre label.
     */
    private fun setDataDefects(sDr: String) {
        mChartDefects!!.setUsePercentValues(true)
        mChartDefects!!.getDescription().setEnabled(false)
        mChartDefects!!.setExtraOffsets(5f, 10f, 5f, 5f)
        mChartDefects!!.setDragDecelerationFrictionCoef(0.95f)
        mChartDefects!!.setCenterText(generateCenterSpannableTextDefects("$sDr%"))
        mChartDefects!!.setCenterTextSize(18f)
        mChartDefects!!.setDrawHoleEnabled(true)
        mChartDefects!!.setHoleColor(Color.TRANSPARENT)
        mChartDefects!!.setTransparentCircleColor(Color.TRANSPARENT)
        mChartDefects!!.setTransparentCircleAlpha(0)
        // Both radii are percentages of the chart radius, so the transparent ring shows as a thin
        // band between 58 and 61.
        mChartDefects!!.holeRadius = 58f
        mChartDefects!!.transparentCircleRadius = 61f
        mChartDefects!!.setDrawCenterText(true)
        mChartDefects!!.rotationAngle = 0f
        // enable rotation of the chart by touch
        mChartDefects!!.isRotationEnabled = true
        mChartDefects!!.isHighlightPerTapEnabled = true
        // The slices grow in over 1400 ms with ease-in-out.
        mChartDefects!!.animateY(1400, Easing.EasingOption.EaseInOutQuad)
        val l = mChartDefects!!.legend
        // The legend is off because slice labels are drawn beside the slices instead.
        l.isEnabled = false
        mChartDefects!!.setEntryLabelColor(getColor(R.color.tabColor))
        mChartDefects!!.setEntryLabelTextSize(12f)
        // The data set takes the entry list that setAvailableData filled. Calling this with empty
        // lists gives a chart with no slices.
        val dataSet = PieDataSet(entriesDefects, "")
        dataSet.setDrawIcons(false)
        dataSet.sliceSpace = 2f
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.selectionShift = 7f
        dataSet.colors = colorsDefects
        // These settings shape the leader lines from each slice to its outside label: they start
        // at 90% of the slice radius, then run 0.4 and 0.1 of the radius.
        dataSet.valueLinePart1OffsetPercentage = 90f
        dataSet.valueLinePart1Length = 0.4f
        dataSet.valueLinePart2Length = 0.1f
        dataSet.valueLineColor = Color.GRAY
        dataSet.valueTextColor = getColor(R.color.tabColor)
        // Percent values are drawn inside the slices and the point labels outside them.
        dataSet.yValuePosition = PieDataSet.ValuePosition.INSIDE_SLICE
        dataSet.xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
        val data = PieData(dataSet)
        data.setValueFormatter(PercentFormatter())
        data.setValueTextSize(8f)
        data.setValueTextColor(getColor(R.color.tabColor))
        mChartDefects!!.setData(data)
        // undo all highlights
        mChartDefects!!.highlightValues(null)
        mChartDefects!!.invalidate()
    }

    private fun customString(sDel: String): String {
        return "<font color='#FFFFFF'> <b>$sDel</b></font>"
    }
    /**
     * Applies a normal style and the tab colour across the whole centre text. Flags of 0 use the
     * default span behaviour.
     */
    private fun generateCenterSpannableTextDefects(text: String): SpannableString {
        val s = SpannableString(text)
        s.setSpan(StyleSpan(Typeface.NORMAL), 0, s.length, 0)
        s.setSpan(
            ForegroundColorSpan(getColor(R.color.tabColor)),
            0,
            s.length,
            0
        )
        return s
    }
    /**
     * Attaches the share, PDF and Excel click handlers. Each one first checks connectivity and
     * shows the same toast when offline.
     */
    private fun eventCall() {
        ivEmailAt!!.setOnClickListener {
            if (!Common.isNetworkAvailable(this)) {
                Common.showToast(
                    context,
                    getString(R.string.connected)
                )
                return@setOnClickListener
            }
            // Constructing the popup starts the address load through createContentView. The popup
            // is shown later from getEmails' success branch, not here.
            popup = SharePopup(this)
            // With both flags off, taps on the background and the back key do not close the popup.
            // It closes through tvClose, the back key inside the search box, or a successful send.
            popup!!.dismissOnClickBack = false
            popup!!.dismissOnTouchBackground = false
        }

        findViewById<View>(R.id.ivPDF2).setOnClickListener {
            if (!Common.isNetworkAvailable(this)) {
                Common.showToast(
                    context,
                    getString(R.string.connected)
                )
                return@setOnClickListener
            }
            // The download link carries the logged-in user's id, the file type and the audit code.
            // The !! chain throws if the stored login data lacks any of these parts.
            val url =
                Common.getServer(applicationContext) + "protoware/qa-report.php?User=" + Common.getLoginData(
                    context
                ).data!!.loginData!!.user!!.id + "&Type=PDF&AuditCode=" + sAuditCode
            val fileName = sAuditCode + ".pdf"
            // Saved to the downloads directory as the audit code plus the extension, for example
            // "A12.pdf". The Excel handler below uses ".xlsx".
            val destination = File(Common.getDownloadsDir(), fileName)
            dManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(url))
            request.setTitle(getString(R.string.insRep) + " " + sAuditCode)
            request.setDescription(resources.getString(R.string.app_name))
            request.setDestinationUri(Uri.fromFile(destination))
            request.setVisibleInDownloadsUi(true)
            // A system notification stays visible after the file finishes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // enqueue returns the job id that the receiver in onResume compares against.
            lDownloadId = dManager!!.enqueue(request)
            Common.showToast(
                context,
                getString(R.string.pleaseWaitWhilePrepareYourFilesForDownload)
            )
        }
        ivPDF!!.setOnClickListener {
            if (!Common.isNetworkAvailable(this)) {
                Common.showToast(
                    context,
                    getString(R.string.connected)
                )
                return@setOnClickListener
            }
            val url =
                Common.getServer(applicationContext) + "protoware/qa-report.php?User=" + Common.getLoginData(
                    context
                ).data!!.loginData!!.user!!.id + "&Type=Excel&AuditCode=" + sAuditCode
            val fileName = sAuditCode + ".xlsx"
            val destination = File(Common.getDownloadsDir(), fileName)
            dManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(url))
            request.setTitle(getString(R.string.excelInsRep) + ": " + sAuditCode)
            request.setDescription(resources.getString(R.string.app_name))
            request.setDestinationUri(Uri.fromFile(destination))
            request.setVisibleInDownloadsUi(true)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            lDownloadId = dManager!!.enqueue(request)
            Common.showToast(
                context,
                getString(R.string.pleaseWaitWhilePrepareYourFilesForDownload)
            )
        }
    }

    /**
     * Hides the soft keyboard with HIDE_NOT_ALWAYS when the input manager is active. It is called
     * whenever a checkbox changes.
     */
    fun hideKeyboard() {
        val imm = this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Case-insensitive substring match on each entry's name, using the ROOT locale. "an" matches
     * "Anna". Typed addresses have an empty name, so they only match an empty query, which
     * restores the full list.
     */
    fun filter(text: String) {
        val temp = ArrayList<Information>()
        for (d in alEmails) {
            if (d.value!!.lowercase(Locale.ROOT).contains(text.lowercase(Locale.ROOT))) {
                temp.add(d)
            }
        }
        //update recyclerview
        emailAdapter!!.updateList(temp)
    }

    /**
     * Loads the audit's address list and builds the checkbox list in the popup's views, then shows
     * the popup. The popup's createContentView calls this with its own views, and the popup field
     * must already be set by the time the reply arrives.
     */
    private fun getEmails(
        rvEmail: RecyclerView,
        expandableLayout: ExpandableLayout,
        llEmail: LinearLayout,
        llEmailRecipient: LinearLayout,
        rvEmailRecipient: RecyclerView
    ) {
        // This local dialog shadows the activity's progressBox, so this load never closes the
        // report dialog.
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        }
        catch (e: Exception){
            e.printStackTrace()
        }
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        val paramsBuilder = APIParams.getEmailParams(sAuditCode)
        val request = API.POST(applicationContext, "protoware/audit-emails.php", paramsBuilder)
        client.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    }
                    catch (e: Exception){
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()
                Log.e("sResponse1", " : $sResponse")
                runOnUiThread {
                    try {
                        val gson = Gson()
                        val loginDetails =
                            gson.fromJson(
                                sResponse,
                                DigitalReport::class.java
                            )
                        if (loginDetails.status == 200) {
                            // All selection state is cleared so that each opened popup starts
                            // empty. clear keeps the same list objects that RvRecipient was given,
                            // so it still reads the current lists.
                            alEmails.clear()
                            checkedEmailData.clear()
                            alRecipients.clear()
                            strEmailIds = ""
                            alEmail.clear()
                            alOthersEmails.clear()
                            // Each server entry becomes an Information with the name as value, the
                            // id as emailId and the address as email. A missing emails array
                            // throws and is only logged.
                            for (e in loginDetails.data!!.emailsData!!.emails!!) {
                                val info = Information()
                                info.value = (e.name)
                                info.emailId = (e.id.toString())
                                info.email = (e.email)
                                alEmails.add(info)
                            }
                            // Hides the expandable section and reveals the address list container,
                            // which createContentView passes in as llEmailTo.
                            expandableLayout.visibility = (View.GONE)
                            llEmail.visibility = (View.VISIBLE)
                            val layoutManager: RecyclerView.LayoutManager =
                                LinearLayoutManager(context)
                            rvEmail.layoutManager = (layoutManager)
                            emailAdapter =
                                RvCheckBoxes(
                                    context,
                                    alEmails,
                                    "Email",
                                    rvEmailRecipient,
                                    llEmailRecipient
                                )
                            rvEmail.adapter = (emailAdapter)
                            // The popup is only displayed once the list is ready. A non-200 reply
                            // or an exception leaves it unshown.
                            popup!!.show()
                        } else {
                            Common.showToast(context, loginDetails.message!!)
                        }
                    } catch (e: Exception) {
                        Log.e("Exception1", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    }
                    catch (e: Exception){
                        e.printStackTrace()
                    }
                }
            }
        })
    }
    /**
     * Posts the ticked contact ids and the comma-joined typed addresses for the audit. On success
     * the given popup is closed; otherwise it stays open so the user can retry.
     */
    private fun sendEmails(emailIds: String, popup: SharePopup) {
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        }
        catch (e: Exception){
            e.printStackTrace()
        }
        val both = StringBuilder()
        for (i in alOthersEmails.indices) {
            both.append(alOthersEmails[i]).append(",")
        }
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        val values = APIParams.sendEmailParams(sAuditCode, emailIds, both.toString())
        val request = API.POST(applicationContext, "protoware/email-qa-report.php", values)
        client.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    }
                    catch (e: Exception){
                        e.printStackTrace()
                    }
                }

                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()
                runOnUiThread {
                    try {
                        val gson = Gson()
                        val loginDetails =
                            gson.fromJson(
                                sResponse,
                                DigitalReport::class.java
                            )
                        if (loginDetails.status == 200) {
                            // The popup is only dismissed on status 200, and the selection lists
                            // are left as they are.
                            popup.dismiss()
                            Common.showToast(context, getString(R.string.qaRptEmailed))
                        } else {
                            Common.showToast(context, loginDetails.message!!)
                        }
                    } catch (e: Exception) {
                        Log.e("Exception1", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    }
                    catch (e: Exception){
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Registers a fresh completion receiver on every resume. It is unregistered in onPause, so it
     * only listens while the screen is in front.
     */
    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        brDownloaded = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // Broadcasts for other jobs are ignored. The -1 default never matches an id
                // returned by enqueue.
                if (downloadId == lDownloadId) {
                    val query = DownloadManager.Query()
                    query.setFilterById(lDownloadId)
                    val c: Cursor = dManager!!.query(query)
                    // moveToFirst is false when the job no longer exists, in which case nothing is
                    // shown.
                    if (c.moveToFirst()) {
                        val columnIndex: Int = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            // The title is the one set on the request, for example the report
                            // label followed by "A12", so the toast names the file.
                            val fileName: String =
                                c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE))
                            Common.showToast(
                                context, fileName + " " +
                                        (getString(R.string.downloadedSuccessfully))
                            )
                        }
                    }
                }
            }
        }
        // From Android O the flags overload is used with RECEIVER_NOT_EXPORTED, so only the system
        // and this app can deliver to it. Older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerReceiver(
            brDownloaded,
            intentFilter,
            RECEIVER_NOT_EXPORTED
        ) else registerReceiver(brDownloaded, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume. Pausing without a prior resume would find no
        // registered receiver.
        unregisterReceiver(brDownloaded)
    }

    /**
     * Adapter for the fixed section list built in setAvailableData. Rows show a title and a
     * key-chosen icon, and tapping a row opens that section's screen for the same audit.
     */
    inner class RvDetails @SuppressLint("NotifyDataSetChanged") constructor(
        context: Context,
        var data: ArrayList<KeyValue>,
        var check: String
    ) : RecyclerView.Adapter<RvDetails.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)
        var context: Context = context


        @SuppressLint("InflateParams")
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View =
                mInflater.inflate(R.layout.rv_details_model, parent, false)
            // Each holder receives the adapter's list by reference, so it resolves its key at
            // click time through adapterPosition.
            return ViewHolder(view, context, check, data)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        @SuppressLint("ResourceAsColor")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = data[position].value
            // Keys map to icons: "1" product conformity, "2" specs, "3" cap and "4" workmanship.
            // Any other key keeps the layout's icon.
            if (data[position].key.toString().equals("1", ignoreCase = true)) {
                holder.ivIcon.setImageResource(R.drawable.icon_product_conformity)
            }
            else if (data[position].key.toString().equals("3", ignoreCase = true)) {
                holder.ivIcon.setImageResource(R.drawable.icon_cap)
            }
            else if (data[position].key.toString().equals("2", ignoreCase = true)) {
                holder.ivIcon.setImageResource(R.drawable.icon_specs_n)
            }
            else if (data[position].key.toString().equals("4", ignoreCase = true)) {
                holder.ivIcon.setImageResource(R.drawable.icon_workmanship_n)
            }
        }

        /**
         * Row holder that listens for taps on the whole row and opens the screen matching the
         * row's key.
         */
        inner class ViewHolder(
            itemView: View,
            var context: Context,
            var check: String,
            var data: ArrayList<KeyValue>
        ) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var view: View? = null
            var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            var ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)


            init {
                itemView.setOnClickListener(this)
            }

            @SuppressLint("SimpleDateFormat")
            override fun onClick(view: View) {
                // The four checks are separate ifs, but each key occurs only once in the list, so
                // exactly one screen starts for the listed keys. Each target receives the audit
                // code.
                if (data[adapterPosition].key.toString().equals("1", ignoreCase = true)) {
                    val intent = Intent(this@pQaReportDetails, pExceptionalSheetsActivity::class.java)
                    intent.putExtra("Report", "Report")
                    intent.putExtra("AuditCode", sAuditCode)
                    context.startActivity(intent)
                }
                if (data[adapterPosition].key.toString().equals("2", ignoreCase = true)) {
                    val intent = Intent(this@pQaReportDetails, pReportMeasurementActivity::class.java)
                    // The measurement screen also receives the brand logo.
                    intent.putExtra("Logo", logo)
                    intent.putExtra("AuditCode", sAuditCode)
                    context.startActivity(intent)
                }
                if (data[adapterPosition].key.toString().equals("3", ignoreCase = true)) {
                    val intent = Intent(this@pQaReportDetails, pReportCommentsActivity::class.java)
                    intent.putExtra("Logo", logo)
                    intent.putExtra("AuditCode", sAuditCode)
                    // The comments screen also receives the logo and the front and back picture
                    // values read from the report.
                    intent.putExtra("FrontPicture", frontPic)
                    intent.putExtra("BackPicture", backPic)
                    context.startActivity(intent)
                }
                if (data[adapterPosition].key.toString().equals("4", ignoreCase = true)) {
                    val intent = Intent(this@pQaReportDetails, pReportWorkmanshipActivity::class.java)
                    intent.putExtra("AuditCode", sAuditCode)
                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * Checkbox list of addresses in the popup. Ticking a row changes the activity's selection
     * lists and rebuilds strEmailIds, which the recipient list and the send button rely on. check
     * must be "Email" for ticks to have any effect.
     */
    inner class RvCheckBoxes(
        ctx: Context,
        private var aData: ArrayList<Information>,
        var check: String,
        var rvEmails: RecyclerView,
        var llEmailRecipient: LinearLayout
    ) : RecyclerView.Adapter<RvCheckBoxes.ViewHolder>() {
        private val context: Context = ctx

        inner class ViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            var tvTitle: TextView
            var cbCheck: AppCompatCheckBox

            init {
                tvTitle = view.findViewById<View>(R.id.tvTitle) as TextView
                cbCheck = view.findViewById(R.id.cbCheck)
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_checkboxes_email_item, parent, false)
            return ViewHolder(view)
        }

        @SuppressLint("NotifyDataSetChanged")
        fun updateList(list: ArrayList<Information>) {
            // Swaps in the filtered list. alEmails stays the full list, so clearing the search
            // restores all rows.
            aData = list
            notifyDataSetChanged()
        }

        @SuppressLint("ResourceAsColor")
        override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
            if (aData[position].value == "") {
                holder.tvTitle.text = aData[position].email
            } else {
                holder.tvTitle.text = aData[position].value + " (" + aData[position].email + ")"
            }
            // The old listener is removed before setting isChecked. Otherwise a recycled row would
            // fire its previous row's listener and change the selection.
            holder.cbCheck.setOnCheckedChangeListener(null)
            if (aData[position].value == "") {
                // The checked state is looked up by the same key that the listener stores: the
                // address for typed entries and the id for contacts.
                holder.cbCheck.isChecked = checkedEmailData.contains(aData[position].email)
            } else {
                holder.cbCheck.isChecked = checkedEmailData.contains(aData[position].emailId)
            }
            if (check == "Email") {
                holder.cbCheck.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (isChecked) {
                        hideKeyboard()
                        val temp: String
                        // A typed entry is added to the selection, the labels and the
                        // typed-address list. Its "" in alEmail keeps alEmail aligned with
                        // alRecipients.
                        if (aData[position].value == "") {
                            checkedEmailData.add(aData[position].email!!)
                            alRecipients.add(aData[position].email!!)
                            alOthersEmails.add(aData[position].email!!)
                            alEmail.add("")
                        } else {
                            checkedEmailData.add(aData[position].emailId!!)
                            alRecipients.add(aData[position].value!!)
                            alEmail.add(aData[position].email!!)
                        }
                        val a = checkedEmailData.toTypedArray().contentToString()
                        val array = a.replace("[", "").replace("]", "").replace(" ", "").split(",")
                            .toTypedArray()
                        temp = if (array.size != 0) {
                            var tempIds = ""
                            for (i in checkedEmailData.indices) {
                                for (j in alEmails.indices) {
                                    if (alEmails[j].emailId!! == checkedEmailData[i]) {
                                        if (!tempIds.equals("", ignoreCase = true)) {
                                            tempIds = "$tempIds,"
                                        }
                                        tempIds += alEmails[j].emailId
                                    }
                                }
                            }
                            tempIds
                        } else {
                            ""
                        }
                        strEmailIds = temp
                        if (rvRecipient != null) {
                            // Adding a recipient reveals the recipient strip and redraws it, once
                            // the popup has created rvRecipient.
                            llEmailRecipient.visibility = View.VISIBLE
                            rvRecipient!!.notifyDataSetChanged()
                        }
                    } else {
                        hideKeyboard()
                        // Unticking removes the entries by value from the same lists they were
                        // added to.
                        if (aData[position].value == "") {
                            checkedEmailData.remove(aData[position].email)
                            alRecipients.remove(aData[position].email)
                            alOthersEmails.remove(aData[position].email)
                            alEmail.remove("")
                        } else {
                            checkedEmailData.remove(aData[position].emailId)
                            alRecipients.remove(aData[position].value)
                            alEmail.remove(aData[position].email)
                        }
                        // When nothing is left selected, the strip is hidden and the id list is
                        // reset to "".
                        if (checkedEmailData.size == 0) {
                            llEmailRecipient.visibility = View.GONE
                            strEmailIds = ""
                            if (rvRecipient != null) {
                                rvRecipient!!.notifyDataSetChanged()
                            }
                        } else {
                            // Otherwise strEmailIds is rebuilt from the remaining selection, the
                            // same way as when ticking.
                            val temp = if (checkedEmailData.toTypedArray()
                                    .contentToString().replace("[", "").replace("]", "").replace(
                                        " ",
                                        ""
                                    ).split(",").toTypedArray().size != 0
                            ) {
                                var tempIds = ""
                                for (i in checkedEmailData.indices) {
                                    for (j in alEmails.indices) {
                                        if (alEmails[j].emailId!! == checkedEmailData[i]) {
                                            if (!tempIds.equals("", ignoreCase = true)) {
                                                tempIds += ","
                                            }
                                            tempIds += alEmails[j].emailId
                                        }
                                    }
                                }
                                tempIds
                            } else {
                                ""
                            }
                            strEmailIds = temp
                            if (rvRecipient != null) {
                                rvRecipient!!.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return aData.size
        }
    }

    /**
     * Read-only list of chosen recipients. It holds the activity's alRecipients and alEmail list
     * objects, so a notifyDataSetChanged after those lists change redraws it. Being a nested
     * class, it gets all data through its constructor.
     */
    class RvRecipient(
        private val context: Context,
        private val aData: ArrayList<String>,
        var alEmail: ArrayList<String>
    ) : RecyclerView.Adapter<RvRecipient.ViewHolder>() {
        inner class ViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            var tvTitle: TextView

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
            }
        }

        @SuppressLint("ResourceAsColor", "NotifyDataSetChanged")
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_recipient_email, parent, false)
            return ViewHolder(view)
        }

        @SuppressLint("ResourceAsColor")
        override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
            // An empty address in alEmail marks a typed entry, which shows its label alone.
            // Contacts show "Name (address)".
            if (alEmail[position].equals("", ignoreCase = true)) {
                holder.tvTitle.text = aData[position]
            } else {
                holder.tvTitle.text = aData[position] + " (" + alEmail[position] + ")"
            }
        }

        override fun getItemCount(): Int {
            return aData.size
        }
    }

    /**
     * Blurred sharing popup. Building its view starts the address load, and its controls for
     * search, adding addresses and sending act on the activity's selection lists and adapters.
     */
    inner class SharePopup(context: Context) :
        BlurPopupWindow(context) {
        var ivBrand: ImageView? = null
        var ivCircle: ImageView? = null
        var tvVendor: TextView? = null
        var tvAddEmail: TextView? = null
        var tvStage: TextView? = null
        var tvProducts: TextView? = null
        var tvTime: TextView? = null
        var tvOrderSize: TextView? = null
        var tvClose: TextView? = null
        var llBlink: LinearLayout? = null
        var llEmailTo: LinearLayout? = null
        var llEmail: LinearLayout? = null
        var llEmailRecipient: LinearLayout? = null
        var llAddEmail: LinearLayout? = null
        var expandableLayout: ExpandableLayout? = null
        var rvEmail: RecyclerView? = null
        var rvEmailRecipient: RecyclerView? = null
        var etSearch: EditText? = null
        var etAddEmail: EditText? = null
        var tvSend: TextView? = null
        /**
         * Inflates the popup, wires search, add and send, binds the recipient list to the
         * activity's lists, and calls getEmails. The summary card and the expandable section are
         * hidden, so only the email controls remain.
         */
        override fun createContentView(parent: ViewGroup): View {
            val view: View = LayoutInflater.from(context)
                .inflate(R.layout.blur_popup, parent, false)
            ivBrand = view.findViewById(R.id.ivBrand)
            ivCircle = view.findViewById(R.id.ivCircle)
            tvVendor = view.findViewById(R.id.tvVendor)
            tvStage = view.findViewById(R.id.tvStage)
            tvClose = view.findViewById(R.id.tvClose)
            tvProducts = view.findViewById(R.id.tvProducts)
            tvTime = view.findViewById(R.id.tvTime)
            tvOrderSize = view.findViewById(R.id.tvOrderSize)
            llBlink = view.findViewById(R.id.llBlink)
            llEmailTo = view.findViewById(R.id.llEmailTo)
            llEmail = view.findViewById(R.id.llEmail)
            expandableLayout = view.findViewById(R.id.expandable_layout)
            rvEmail = view.findViewById(R.id.rvEmail)
            rvEmailRecipient = view.findViewById(R.id.rvEmailRecipient)
            etSearch = view.findViewById(R.id.etSearch)
            llEmailRecipient = view.findViewById(R.id.llEmailRecipient)
            tvSend = view.findViewById(R.id.tvSend)
            tvAddEmail = view.findViewById(R.id.tvAddEmail)
            etAddEmail = view.findViewById(R.id.etAddEmail)
            llAddEmail = view.findViewById(R.id.llAddEmail)
            llAddEmail!!.visibility = View.VISIBLE
            view.findViewById<View>(R.id.card).visibility = View.GONE
            view.findViewById<View>(R.id.expandable_layout).visibility = View.GONE
            // filter the email list as the search text changes
            etSearch!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    filter(s.toString())
                }
            })
            tvAddEmail!!.setOnClickListener {
                // trim with it <= ' ' strips spaces and control characters from both ends before
                // checking for empty input.
                if (etAddEmail!!.text.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) {
                    Common.showToast(
                        context,
                        getString(R.string.entEmailFirst)
                    )
                    return@setOnClickListener
                }
                if (!isValidEmail(etAddEmail!!.text.toString().trim { it <= ' ' })) {
                    Common.showToast(
                        context,
                        getString(R.string.entValidEmail)
                    )
                    return@setOnClickListener
                }
                // The duplicate check compares against every address in alEmails, ignoring case,
                // including addresses typed earlier.
                for (i in alEmails.indices) {
                    if (etAddEmail!!.text.toString().trim { it <= ' ' }
                            .equals(alEmails[i].email, ignoreCase = true)) {
                        Common.showToast(
                            context,
                            getString(R.string.emailAlreadyExist)
                        )
                        return@setOnClickListener
                    }
                }
                // A typed address becomes an entry with empty name and id. It is added to the list
                // and ticked at once: its address goes into the selection, the typed-address list
                // and the labels, and "" goes into alEmail to keep the recipient lists aligned.
                val information1 = Information()
                information1.value = ("")
                information1.emailId = ("")
                information1.email=etAddEmail!!.text.toString().trim { it <= ' ' }
                alEmails.add(information1)
                emailAdapter?.notifyDataSetChanged()
                checkedEmailData.add(etAddEmail!!.text.toString().trim { it <= ' ' })
                alOthersEmails.add(etAddEmail!!.text.toString().trim { it <= ' ' })
                alRecipients.add(etAddEmail!!.text.toString().trim { it <= ' ' })
                alEmail.add("")
                rvRecipient?.notifyDataSetChanged()
                llEmailRecipient!!.visibility = View.VISIBLE
                // The field is cleared after a successful add, so the same text cannot be added
                // twice.
                etAddEmail!!.setText("")
            }
            // Pressing back while the search box has focus closes the popup. Other keys pass
            // through.
            etSearch!!.setOnKeyListener { view, keyCode, keyEvent ->
                if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismiss()
                        return@setOnKeyListener true
                    }
                }
                false
            }
            rvEmailRecipient!!.layoutManager = LinearLayoutManager(context)
            // The recipient adapter receives the activity's label and address lists themselves, so
            // later additions and removals show after a notify.
            rvRecipient = RvRecipient(context!!, alRecipients, alEmail)
            rvEmailRecipient!!.adapter = (rvRecipient)
            tvSend!!.setOnClickListener {
                if (!Common.isNetworkAvailable(context!!)) {
                    Common.showToast(
                        context,
                        getString(R.string.connected)
                    )
                    return@setOnClickListener
                }
                // Sending needs at least one ticked contact or one typed address. Typed addresses
                // never appear in strEmailIds, so both are checked.
                if (strEmailIds.equals("", ignoreCase = true) && alOthersEmails.size == 0) {
                    Common.showToast(
                        context,
                        getString(R.string.pleaseSelectEmailRecipientsFirst)
                    )
                    return@setOnClickListener
                }
                sendEmails(strEmailIds, popup!!)
            }
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // The popup content is placed 250 px below the top of its container.
            params.topMargin = 250
            view.layoutParams = params
            view.visibility = View.VISIBLE
            // The address load starts as soon as the view is built. The list container llEmailTo
            // is what getEmails receives as llEmail.
            getEmails(rvEmail!!, expandableLayout!!, llEmailTo!!, llEmailRecipient!!, rvEmailRecipient!!)
            tvClose!!.setOnClickListener { dismiss() }
            return view
        }
        /**
         * Uses the platform's EMAIL_ADDRESS pattern, and the whole trimmed text must match.
         */
        private fun isValidEmail(target: String): Boolean {
            return (Patterns.EMAIL_ADDRESS.matcher(target)).matches()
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
            val distance = contentView.measuredHeight / 2
            return null
        }

        /**
         * Builder that creates a SharePopup with a 0.25 scale ratio, a blur radius of 8 and a
         * translucent dark tint.
         */
        inner class Builder(context: Context) :
            BlurPopupWindow.Builder<SharePopup?>(context) {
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
