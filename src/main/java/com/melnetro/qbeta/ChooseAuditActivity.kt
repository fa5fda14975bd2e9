/*
 * An Android screen that acts as the hub for one inspection audit, identified by the "AuditCode"
 * extra and kept in the SaveData view model so the screen can be rebuilt after recreation.
 * onCreate runs restoreData, init, setAuditMenusData and eventCall in that order; together they
 * load the audit and login data, build the grid of section tiles and the row of result buttons,
 * and attach the button handlers. Every section's progress is read from files in the audit's
 * directory, and the shared file audit-result.txt holds the chosen result, GPS location, comments
 * and a forced flag. onResume runs getCap, which ends by calling setData, so tile colours and the
 * selected result are recomputed each time the user returns from a section screen. Finalize checks
 * the required section files in a fixed order before a confirmation dialog marks the audit
 * completed.
 */
package com.melnetro.qbeta

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.melnetro.qbeta.API.POST
import com.melnetro.qbeta.APIParams.getEmailParams
import com.melnetro.qbeta.Common.Companion.deleteAuditFile
import com.melnetro.qbeta.Common.Companion.getApiCallsCount
import com.melnetro.qbeta.Common.Companion.getGpsLocation
import com.melnetro.qbeta.Common.Companion.getLoginData
import com.melnetro.qbeta.Common.Companion.getLotData
import com.melnetro.qbeta.Common.Companion.USER_INFO
import com.melnetro.qbeta.Common.Companion.isAuditFileExist
import com.melnetro.qbeta.Common.Companion.isQmip
import com.melnetro.qbeta.Common.Companion.listOfFiles
import com.melnetro.qbeta.Common.Companion.readAuditFile
import com.melnetro.qbeta.Common.Companion.isPastAuditCalled
import com.melnetro.qbeta.Common.Companion.showToast
import com.melnetro.qbeta.MeasurementAuditActivity.MeasurementData
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.fabric.FabricListActivity
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData
import com.melnetro.qbeta.models.StyleComments
import com.melnetro.qbeta.ppm.AccessoriesActivity
import com.melnetro.qbeta.ppm.MinMeetingActivity
import com.melnetro.qbeta.ppm.ProductSafetyActivity
import com.melnetro.qbeta.precut.MeasurementsListActivity
import mumayank.com.airlocationlibrary.AirLocation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The adapters below are inner classes, so they read and change this activity's state directly:
 * sAuditResult, the section flags, alFilterSections and the button views. A change to a flag here
 * therefore changes how the tiles are coloured and where they lead.
 */
class ChooseAuditActivity : BaseActivity() {
    private var tvDetail: TextView? = null
    private var airLocation: AirLocation? = null
    /**
     * The result code currently chosen. An empty string means nothing is chosen yet, and finalize
     * then refuses to go on. setPass, setFail, setHold, RvResult clicks and setData all write it,
     * and RvResult highlights the button whose code matches it, ignoring case.
     */
    private var sAuditResult: String? = ""
    /**
     * Key for every audit file read and write on this screen. On a fresh start it comes from the
     * intent; after recreation restoreData takes it from saveData.
     */
    internal var sAuditCode = ""
    private var sLogo = ""
    /**
     * Filled from the lot data's cumulativeSampleSize by isLotCompleted, but only when at least
     * one lot exists. Otherwise it stays "0", and the workmanship sample check compares against
     * zero and always passes. An empty string skips that check entirely. Any other value must
     * parse as an Int.
     */
    private var sCumulativeSampleSize = "0"
    private var btnPassed: Button? = null
    private var btnFailed: Button? = null
    private var btnFinalize: Button? = null
    private var btnPending: Button? = null
    private var nestedScrollView: ScrollView? = null
    private var etComments: EditText? = null
    private var rvAnnexures: RecyclerView? = null
    private var rvGridlayout: RecyclerView? = null
    private var rlNoInformation: RelativeLayout? = null
    private var cvOverallStats: CardView? = null
    private var rvResults: RecyclerView? = null
    private var rvProtoware: RecyclerView? = null
    private var llProtoware: LinearLayout? = null
    /**
     * These one-element arrays are mutable flags showing which of the pass, pending and fail
     * buttons is active. setPass, setFail and setHold keep exactly one of them true, and setData
     * clears all three.
     */
    private val checkPassed = booleanArrayOf(false)
    private val checkPending = booleanArrayOf(false)
    private val checkFailed = booleanArrayOf(false)
    /**
     * Replaced from Common.getAuditData both in onCreate and again in restoreData. Fields such as
     * auditStage, aql, checklist and the mandatory flags are read from it at bind and click time.
     */
    private var auditData = Audits()
    var auditDetailAdapter: RvAuditDetail? = null
    var rvResultsAdapter: RvResult? = null
    /**
     * Set to true just before a manual location refresh starts and reset to false when a location
     * fix arrives. A failed fix leaves it true.
     */
    internal var refreshLocation = false
    var rvAnnexuresAdapter: RvAnnexures? = null
    /**
     * Latitude and longitude are kept as strings. They stay "" until a GPS fix arrives or setData
     * restores them from audit-result.txt, and saveAuditStatus writes whatever they hold at that
     * moment.
     */
    internal var longitude = ""
    internal var latitude = ""
    /**
     * Receives a single pair in setAuditMenusData: the audit's reportId as key and its sections
     * value. KeyValue.findByKey then looks that pair up again.
     */
    private val alReportTypes = ArrayList<KeyValue>()
    /**
     * Every audit section listed in the login data, stored as id and name pairs.
     */
    private val alSections = ArrayList<KeyValue>()
    /**
     * The sections picked for this audit. For a PPM stage this is replaced by ids 18 and 19.
     * RvAnnexures also scans it by key.
     */
    private val alFilterSections = ArrayList<KeyValue>()
    /**
     * The tiles shown in the section grid, sorted by position. getCap adds or removes the id 20
     * tile here, and RvAuditDetail holds this very list.
     */
    private val alFilterUpdatedSections = ArrayList<Information>()
    /**
     * These section flags are set once by setAuditMenusData from the ids in alFilterSections. The
     * finalize checks and the workmanship tile logic read them later.
     */
    var isCapExist = false
    var isMandatoryChecklist = false
    var isWorkmanshipExist = false
    var isChecklistExist = false
    var isLotSectionExist = false
    var isMinMeetingSectionExist = false
    var isOverAllConclusionSectionExist = false
    var isPrecutStages = false
    var isFabricStage = false
    /**
     * True when the audit's customSampleSize is "Y". The completed-samples check is then skipped
     * in finalize, in the workmanship tile and in the overall conclusion click.
     */
    var customSampleSize = false
    /**
     * Only when the audit's editOverallResult is "Y" can the user change the result, through
     * either the three buttons or the RvResult grid.
     */
    var isResultEditable = false
    /**
     * Each of these holds the audit field's toString(). A null field becomes the text "null",
     * which is not "Y", so that section is then not required at finalize.
     */
    var productConfMandatory = ""
    var weightConfMandatory = ""
    var eanCodesMandatory = ""
    var assortmentMandatory = ""
    /**
     * Survives configuration changes, so restoreData can reload the audit from saveData.auditCode
     * after the activity is recreated.
     */
    val saveData: SaveData by viewModels()


    /**
     * Order matters here. restoreData must set sAuditCode and sLogo before init binds views and
     * reads files; setAuditMenusData sets the section flags and builds the grids; eventCall only
     * attaches listeners, and those read the flags when clicked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_choose_audit)
        // The intent is read only on a fresh start. On recreation the view model still holds the
        // audit code. A missing "AuditCode" extra throws at the !! and is caught, which skips
        // storing a code in saveData.
        if (savedInstanceState == null) {
            try {
                // Clearing first stops values left from an earlier audit in the same view model
                // from leaking into this one.
                saveData.clear()
                sAuditCode = intent!!.getStringExtra("AuditCode")!!
                auditData = Common.getAuditData(context, sAuditCode)
                saveData.auditCode = sAuditCode
                // If the logo is null, this throws and is caught here; restoreData falls back to "".
                sLogo = auditData.brand?.logo!!
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
        }
        restoreData()
        init()
        setAuditMenusData()
        eventCall()
    }

    /**
     * Runs on both the fresh and the recreated path, so sAuditCode and auditData always come from
     * the view model. The elvis operator turns a missing brand or logo into "".
     */
    private fun restoreData() {
        // restore local data
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)
        sLogo = auditData.brand?.logo ?: ""
    }

    /**
     * AuditDataCallback saves a successful response and closes the progress box, which is shown
     * only when isNotification is true.
     */
    private fun getAuditData(auditCode: String, isNotification: Boolean) {
        // The ProgressBox is handed to the callback even when it was not shown, that is, when
        // isNotification is false. Showing it is wrapped in try because it can throw, for example
        // if the activity window is no longer valid.
        var pb = ProgressBox()
        if (isNotification) {
            try {
                pb.show(this)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        // A new client is built for each call, with a 100 second connect timeout and a 300 second
        // read timeout. Completion is handled on OkHttp's callback thread by AuditDataCallback.
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        val params = getEmailParams(auditCode)
        val request = POST(this, "quonda/audit-data.php", params)
        // enqueue makes the call asynchronous, so this method returns at once. The !! throws if
        // POST gave no request.
        client.newCall(request!!).enqueue(AuditDataCallback(pb, this, auditCode, isNotification))
    }

    /**
     * Called mostly for its side effect of refreshing sCumulativeSampleSize. It returns true only
     * when the lot data has at least one lot. Any exception, such as null lots or a null
     * cumulativeSampleSize, is logged and gives false.
     */
    private fun isLotCompleted(): Boolean {
        try {
            val auditData = Common.getLotData(context, sAuditCode)
            if (auditData.lots!!.size > 0) {
                sCumulativeSampleSize = auditData.cumulativeSampleSize!!
                return true
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Counts approved workmanship samples across all "progress" files. A batch marked completed or
     * skipped counts its whole sampleSize; any other batch counts only the samples whose approved
     * is "Y". Example: a completed batch of 32 plus an open batch with 3 of 5 approved gives 35.
     */
    private fun workmanshipSamplesCompleted(): Int {
        var totalSamples = 0
        try {
            var batches = Common.listOfFiles(context, sAuditCode, "progress")!!
            for (item in batches) {
                val json =
                    Common.readAuditFile(context, sAuditCode, item)
                val objProgress = Gson().fromJson(
                    json,
                    WorkmanshipAuditActivity.AuditProgressInfo::class.java
                )
                if (objProgress.completed == "Y" || objProgress.skipped == "Y") {
                    totalSamples += objProgress.sampleSize!!.toInt()
                } else {
                    for (sample in objProgress.samples!!) {
                        if (sample.approved.equals("Y", true)) {
                            totalSamples += 1
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return totalSamples
    }

    private fun eventCall() {
        btnPassed?.setOnClickListener {

            // Clicking a button that is already active does nothing, so the result is not saved
            // again. Otherwise the choice is written with forced "Y", because
            // saveAuditStatus(false) marks it as a manual choice.
            if (!checkPassed[0]) {
                setPass()
                saveAuditStatus(false)
            }
        }
        btnPending?.setOnClickListener {
            if (!checkPending[0]) {
                setHold()
                saveAuditStatus(false)
            }
        }
        btnFailed?.setOnClickListener {
            if (!checkFailed[0]) {
                setFail()
                saveAuditStatus(false)
            }
        }
        // The checks run in a fixed order. The first one that fails shows a toast and leaves the
        // listener with return@setOnClickListener, and the confirmation dialog is shown only when
        // every check has passed.
        btnFinalize?.setOnClickListener {
            run {
                var isChecklistComplete = false
                val auditDir = Common.getAuditDir(context, sAuditCode, true)
                val conclusionFile = File(auditDir, "overall-conclusion.txt")
                // A PM stage uses different required files. Without section 21, both
                // accessories-details.txt and product-safety.txt must exist; with section 21, only
                // min-meeting.txt is needed.
                if (auditData.auditStage?.code.equals("PM", true)) {
                    if (!isMinMeetingSectionExist) {
                        val accessoriesFile = File(auditDir, "accessories-details.txt")
                        val productSafetyFile = File(auditDir, "product-safety.txt")
                        if (!accessoriesFile.exists()) {
                            Common.showToast(context, getString(R.string.compAcc))
                            return@setOnClickListener
                        }
                        if (!productSafetyFile.exists()) {
                            Common.showToast(context, getString(R.string.compPS))
                            return@setOnClickListener
                        }
                    } else {
                        val preProductionMeetingFile = File(auditDir, "min-meeting.txt")
                        if (!preProductionMeetingFile.exists()) {
                            Common.showToast(context, getString(R.string.compMM))
                            return@setOnClickListener
                        }
                    }

                } else {
                    // Lot details are required only when the lot section exists and this is not a
                    // precut stage. isLotCompleted also refreshes sCumulativeSampleSize, which the
                    // next check uses.
                    if (!isLotCompleted() && !isPrecutStages && isLotSectionExist) {
                        Common.showToast(context, getString(R.string.completeDescriptionFirst))
                        return@setOnClickListener
                    }
                    if (!customSampleSize) {
                        if (sCumulativeSampleSize != "") {
                            // Example: with a cumulative sample size of "50" and 35 completed
                            // samples, the finalize is refused when workmanship exists and this is
                            // not a precut stage.
                            if (workmanshipSamplesCompleted() < sCumulativeSampleSize.toInt() && !isPrecutStages && isWorkmanshipExist) {
                                Common.showToast(
                                    context,
                                    getString(R.string.completeWorkmanshipFirst)
                                )
                                return@setOnClickListener
                            }
                        }
                    }
                    // The checklist counts as complete when summary.txt parses and has at least
                    // one checklist entry. A read or parse failure is swallowed and leaves it
                    // incomplete.
                    try {
                        val json = Common.readAuditFile(
                            context,
                            sAuditCode,
                            "summary.txt"
                        )
                        if (json != "") {
                            val summary = Gson().fromJson(
                                json,
                                WorkmanshipChecklistActivity.WorkmanshipSummary::class.java
                            )
                            if (summary.checklist!!.size > 0) {
                                isChecklistComplete = true
                            }
                        }
                    } catch (ex: Exception) {

                    }
                    // A mandatory checklist that is not yet filled both shows a toast and opens
                    // the checklist screen in menu mode, so the user lands where the missing work
                    // is.
                    if (isChecklistExist && !isChecklistComplete && isMandatoryChecklist && !isPrecutStages) {
                        Common.showToast(context, getString(R.string.completeChecklistFirst))
                        var intent = Intent(context, WorkmanshipChecklistActivity::class.java)
                        intent.putExtra("AuditCode", sAuditCode)
                        if (isChecklistExist) {
                            intent.putExtra("Menu", "Y")
                        }
                        startActivity(intent)
                        return@setOnClickListener
                    }
                }


                // This check applies to every stage, including PM, whenever section 17 is part of
                // the audit.
                if (!conclusionFile.exists() && isOverAllConclusionSectionExist) {
                    Common.showToast(context, getString(R.string.compOC))
                    return@setOnClickListener
                }

                // Each of the four "Y" flags requires its own result file. The toast text is built
                // from four string resources joined with spaces.
                if (productConfMandatory.equals("Y", true)) {
                    if (!Common.isAuditFileExist(context, sAuditCode, "p-conformity.txt")) {
                        Common.showToast(
                            context, getString(R.string.please) + " " + getString(
                                R.string.complete
                            ) + " " + getString(R.string.productConformity) + " " + getString(R.string.first)
                        )
                        return@setOnClickListener
                    }
                }
                if (weightConfMandatory.equals("Y", true)) {
                    if (!Common.isAuditFileExist(context, sAuditCode, "weight-conformity.txt")) {
                        Common.showToast(
                            context, getString(R.string.please) + " " + getString(
                                R.string.complete
                            ) + " " + getString(R.string.weightConformity) + " " + getString(R.string.first)
                        )
                        return@setOnClickListener
                    }
                }
                if (eanCodesMandatory.equals("Y", true)) {
                    if (!Common.isAuditFileExist(context, sAuditCode, "ean-code.txt")) {
                        Common.showToast(
                            context, getString(R.string.please) + " " + getString(
                                R.string.complete
                            ) + " " + getString(R.string.eANCodes) + " " + getString(R.string.first)
                        )
                        return@setOnClickListener
                    }
                }

                if (assortmentMandatory.equals("Y", true)) {
                    if (!Common.isAuditFileExist(context, sAuditCode, "assortment.txt")) {
                        Common.showToast(
                            context, getString(R.string.please) + " " + getString(
                                R.string.complete
                            ) + " " + getString(R.string.assortments) + " " + getString(R.string.first)
                        )
                        return@setOnClickListener
                    }
                }

                // A result must be chosen last of all, either restored by setData or picked by the
                // user.
                if (sAuditResult == "") {
                    Common.showToast(context, getString(R.string.selectInspectionResultFirst))
                    return@setOnClickListener
                }
                dialog()
            }
        }
        // A manual refresh needs a network connection, presumably for the address lookup.
        // AirLocation begins its own permission and settings flow, which is why onActivityResult
        // and onRequestPermissionsResult forward their results to it.
        findViewById<View>(R.id.ivRefresh).setOnClickListener {
            if (!Common.isNetworkAvailable(this)) {
                Common.showToast(context, getString(R.string.connected))
                return@setOnClickListener
            }
            refreshLocation = true
            var locationBox = ProgressBox()
            Log.e("______", "Progress Started2")
            airLocation = AirLocation(
                this,
                true,
                true,
                RefreshLocationCallbacks(this, locationBox)
            )
        }
        // Opens the overall statistics screen for this audit, with the "Type" extra set to true.
        cvOverallStats?.setOnClickListener {
            val intent = Intent(context, OverAllStatsActivity::class.java)
            intent.putExtra("AuditCode", sAuditCode)
            intent.putExtra("Type", true)
            startActivity(intent)
        }
    }

    /**
     * A static nested class, so it holds the activity only through f and calls f's internal
     * members: latitude, longitude, sAuditCode, saveAuditStatus and refreshLocation.
     */
    private class RefreshLocationCallbacks(
        var f: ChooseAuditActivity,
        var pb: ProgressBox
    ) : AirLocation.Callbacks {
        /**
         * Shows the new coordinates, adds the address on a second line when the lookup returns
         * one, and then rewrites audit-result.txt with the new location.
         */
        override fun onSuccess(location: Location) {
            f.latitude = location.latitude.toString()
            f.longitude = location.longitude.toString()
            val address = getGpsLocation(f, f.latitude, f.longitude)
            // &#176; is the degree sign, rendered by Html.fromHtml.
            var location = f.latitude + "&#176; , " + f.longitude + "&#176;"
            if (!address.equals("", true)) {
                location += "<br />" + address
            }
            (f.findViewById<View>(R.id.tvLocation) as TextView).text =
                Html.fromHtml(location)
            // The forced flag already stored is kept, so a refresh alone does not force the result.
            val stored = Common.readAuditFile(f, f.sAuditCode, "audit-result.txt")
            val wasForced = stored != "" && Gson().fromJson(
                stored,
                MeasurementData::class.java
            ).forced.equals("Y", true)
            // A stored forced "Y" leads to saveAuditStatus(false), which writes "Y" again. A
            // stored "N", or no file at all, leads to saveAuditStatus(true), which writes "N".
            f.saveAuditStatus(!wasForced)
            f.refreshLocation = false
            try {
                // The dismissal is in try because the box may never have been shown or its dialog
                // may already be gone.
                pb.dialog.dismiss()
                pb.dialog.hide()
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * A failed fix is ignored, so the location text and audit-result.txt stay unchanged.
         */
        override fun onFailed(locationFailedEnum: AirLocation.LocationFailedEnum) {}
    }

    /**
     * A confirmation dialog built from the shared file_remove_dialog layout, with the question
     * text replaced. Only its Yes button finalizes the audit.
     */
    fun dialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tv = dialog.findViewById<TextView>(R.id.tvText)
        tv.text = this.resources.getString(R.string.rYouSure)

        dialog.findViewById<View>(R.id.btnNo).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            // Yes does several things in order: it saves the result with forced "N", removes
            // checklist.txt, writes "completed" into completed.txt, and records the audit and its
            // API call count in preferences.
            saveAuditStatus(true)
            dialog.dismiss()
            Common.deleteAuditFile(context, sAuditCode, "checklist.txt")
            Common.writeAuditFile(
                context,
                "completed",
                sAuditCode,
                "completed.txt",
                true,
                false,
                false
            )
            // USER_INFO preferences opened in mode 0, which is MODE_PRIVATE. The audit code is
            // stored under its own key, its API call count under code + "ApiCallsCount", and the
            // ImageSerialNo entry is removed.
            val editor = getSharedPreferences(USER_INFO, 0).edit()
            editor.putString(sAuditCode, sAuditCode)
            editor.putString(
                sAuditCode + "ApiCallsCount",
                getApiCallsCount(applicationContext, sAuditCode).toString()
            )
            editor.putString(sAuditCode, sAuditCode)
            editor.remove("ImageSerialNo")
            editor.apply()
            // After a 750 ms delay the app returns to MainActivity. The Handler uses the current
            // thread's looper, which here is the main thread because a click listener runs this
            // code.
            Handler().postDelayed({
                val intent = Intent(this, MainActivity::class.java)
                // Cleared before MainActivity starts, so that screen sees the flag reset.
                isPastAuditCalled = false
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }, 750)
        }
        dialog.show()
    }

    /**
     * Forwarding is needed so that AirLocation can finish a settings request it started. It is
     * null until a location request has been made.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        airLocation?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Passes permission results to AirLocation, which started the request in setLocation or in
        // the refresh handler.
        airLocation?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Runs after each return from a section screen. getCap finishes by calling setData, so the
     * tile colours and the selected result reflect any files the section screens wrote.
     */
    override fun onResume() {
        super.onResume()
        getCap()
        getSharedPreferences(USER_INFO, 0)
            .getString(sAuditCode + "StartDateTime", "")!!
        try {
            // Leftover "temp-measurements-" files for this audit are deleted on resume. The grid
            // is then refreshed so the measurement tile reads only saved data.
            val batches = Common.listOfFiles(context, sAuditCode, "temp-measurements-")
            for (item in batches!!) {
                deleteAuditFile(context, sAuditCode, item)
            }
            auditDetailAdapter?.notifyDataSetChanged()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    /**
     * A read-modify-write of audit-result.txt. Fields this method does not set, such as
     * measurementResult, which the measurements tile reads, are kept from the existing file. The
     * fields it owns are replaced each time.
     */
    internal fun saveAuditStatus(
        isFinalized: Boolean
    ) {
        var data = MeasurementData()
        val gson = Gson()
        val json = Common.readAuditFile(
            context,
            sAuditCode,
            "audit-result.txt"
        )
        // Without an existing file the method starts from an empty MeasurementData.
        if (json != "") {
            data = gson.fromJson(
                json,
                MeasurementData::class.java
            )
        }
        val startDateTime =
            getSharedPreferences(USER_INFO, 0)
                .getString(sAuditCode + "StartDateTime", "")!!
        // Whatever sAuditResult, latitude, longitude and comments hold at call time is written,
        // including "" values.
        data.auditResult = sAuditResult
        data.latitude = latitude
        data.longitude = longitude
        data.dateTime = Common.getDateTime()
        data.comments = etComments?.text.toString()
        data.startDateTime = startDateTime
        // forced is "N" only when isFinalized is true, as in the confirmation dialog and the first
        // location fix. Any manual result choice writes "Y", and the workmanship tile then lets
        // that choice override its computed result.
        data.forced = "N"
        if (!isFinalized) {
            data.forced = "Y"
        }
        val objJson = Gson().toJson(data)
        Common.writeAuditFile(
            context,
            objJson,
            sAuditCode,
            "audit-result.txt",
            true,
            true,
            true
        )
    }

    /**
     * Builds the section tiles and the result buttons from the login configuration and the audit
     * data, and sets the section flags the rest of the screen depends on.
     */
    private fun setAuditMenusData() {
        val loginData = getLoginData(context)
        try {
            val info = loginData.data?.loginData?.quonda?.auditSections
            // This single pair is what findByKey finds below. alFilterSections then receives
            // whatever KeyValue.filter returns for the login sections and the audit's sections
            // value.
            alReportTypes.add(
                KeyValue(
                    auditData.reportId.toString(),
                    auditData.sections.toString()
                )
            )
            // One checklist item with mandatory "Y" makes the whole checklist mandatory at
            // finalize. A null checklist throws here and skips the rest of the try block, leaving
            // alFilterSections empty, so the server fetch at the end runs.
            for (item in auditData.checklist!!) {
                if (item.mandatory.equals("Y", true)) {
                    isMandatoryChecklist = true
                    break
                }
            }

            for (item in info!!) {
                alSections.add(KeyValue(item.id.toString(), item.name))
                Log.e(
                    "sectionsData",
                    "${auditData.reportId} : ${item.id} : ${item.name} : ${auditData.sections}"
                )
            }
            // Asks the system to rebuild the options menu now that the section data has been
            // loaded.
            invalidateOptionsMenu()
            val sectionsData =
                KeyValue.findByKey(auditData.reportId.toString(), alReportTypes)
            if (sectionsData != null) {
                alFilterSections.addAll(KeyValue.filter(alSections, sectionsData.value))
            }
            // When the audit's stage matches a login stage whose ppm is "Y", the picked sections
            // are replaced by exactly two: ids 18 and 19.
            for (item in getLoginData(context).data!!.loginData!!.quonda!!.auditStages!!) {
                if (auditData.auditStage?.code.equals(item.code, true) && item.ppm.equals(
                        "Y",
                        true
                    )
                ) {
                    alFilterSections.clear()
                    alFilterSections.add(
                        KeyValue(
                            "18",
                            getString(R.string.productSafetyChecklist)
                        )
                    )
                    alFilterSections.add(
                        KeyValue("19", getString(R.string.accessoriesDetails))
                    )
                    break
                }
            }

            // isCapExist only records that id 20 was picked. Id 20 is not among the ids accepted
            // below, so its tile is added later by getCap, and only when qualifying defects exist.
            for (i in 0 until alFilterSections.size) {
                if (alFilterSections[i].key.equals("20", true)) {
                    isCapExist = true
                    break
                }
            }
            for (i in 0 until alFilterSections.size) {
                val id = alFilterSections[i].key!!
                // Only these 15 ids become tiles. Any other picked id is skipped here, though
                // RvAnnexures still reads alFilterSections directly.
                if (id.equals("21", true) || id.equals("19", true) || id.equals(
                        "18",
                        true
                    ) || id.equals("1", true) || id.equals("9", true) || id.equals(
                        "12",
                        true
                    ) || id.equals("10", true) || id.equals("17", true) || id.equals(
                        "22",
                        true
                    ) || id.equals("23", true) || id.equals("2", true) || id.equals(
                        "3",
                        true
                    ) || id.equals("4", true) || id.equals("5", true) || id.equals("24", true)
                ) {
                    // Position comes from the login section with the same id. It stays -1 when
                    // none matches, so such a tile sorts ahead of every positioned one.
                    var pos = -1
                    for (section in loginData.data!!.loginData!!.quonda!!.auditSections!!) {
                        if (id.equals(section.id.toString(), true)) {
                            pos = section.position!!
                            break
                        }
                    }
                    val selectedMenu = Information()
                    selectedMenu.id = id.toInt()
                    selectedMenu.value = alFilterSections[i].value
                    selectedMenu.position = pos
                    alFilterUpdatedSections.add(selectedMenu)
                    // These flags mirror tile presence and are read by finalize, by the
                    // workmanship tile and by the overall conclusion click.
                    if (id.equals("17", true)) {
                        isOverAllConclusionSectionExist = true
                    }
                    if (id.equals("21", true)) {
                        isMinMeetingSectionExist = true
                    }
                    if (id.equals("22", true)) {
                        isPrecutStages = true
                    }
                    if (id.equals("23", true)) {
                        isFabricStage = true
                    }
                    if (id.equals("24", true)) {
                        isChecklistExist = true
                    }
                    if (id.equals("1", true)) {
                        isLotSectionExist = true
                    }
                    if (id.equals("9", true)) {
                        isWorkmanshipExist = true
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Tiles are sorted by ascending login position. sortBy is stable, so tiles with equal
        // positions keep their order.
        if (alFilterUpdatedSections.size > 1) {
            alFilterUpdatedSections.sortBy { it.position }
        }

        // Precut and fabric stages hide the overall statistics card and the status view next to
        // it.
        if (isPrecutStages || isFabricStage) {
            findViewById<View>(R.id.llOverallStats).visibility = View.GONE
            findViewById<View>(R.id.viewStatus1).visibility = View.GONE
        }
        rvGridlayout?.layoutManager = GridLayoutManager(this, 2)
        auditDetailAdapter = RvAuditDetail(this, alFilterUpdatedSections)
        rvGridlayout?.adapter = auditDetailAdapter
        rvGridlayout?.isNestedScrollingEnabled = false
        rvGridlayout?.setHasFixedSize(true)
        auditDetailAdapter?.notifyDataSetChanged()
        try {
            // One result button per auditResults entry in the login data, copying its id, code,
            // colour and name.
            val alResults = ArrayList<Information>()
            for (set in getLoginData(context).data!!.loginData!!.quonda!!.auditResults!!) {
                val info = Information()
                info.id = set.id
                info.code = set.code
                info.color = set.color
                info.name = set.name
                alResults.add(info)
            }
            // The grid has 3 columns unless there are exactly 5 or exactly 2 results, in which
            // case it has 6 columns so rows can be split evenly.
            var rowCount = 3
            if (alResults.size == 4 || alResults.size == 6) {

            }
            if (alResults.size == 5 || alResults.size == 2) {
                rowCount = 6
            }
            val gridLayoutManager = GridLayoutManager(this, rowCount)
            // With 5 results on 6 columns, the first three span 2 each and the last two span 3
            // each, giving rows of three and then two. With 2 results, each spans 3, giving one
            // row of two.
            gridLayoutManager.spanSizeLookup = (object : SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (alResults.size == 5) {
                        when (position) {
                            0 -> 2
                            1 -> 2
                            2 -> 2
                            else -> 3
                        }
                    } else if (alResults.size == 2) {
                        when (position) {
                            0 -> 3
                            1 -> 3
                            else -> 6
                        }
                    } else {
                        when (position) {
                            0 -> 2
                            1 -> 2
                            2 -> 2
                            3 -> 3
                            4 -> 3
                            5 -> 3
                            else -> 6
                        }
                    }
                }
            })
            rvResults?.layoutManager = gridLayoutManager
            rvResultsAdapter = RvResult(this, alResults)
            rvResults?.adapter = rvResultsAdapter
            rvResults?.isNestedScrollingEnabled = false
            rvResults?.setHasFixedSize(true)
            rvResultsAdapter?.notifyDataSetChanged()
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }

        // No picked sections at all, for example because the checklist was null or the report type
        // matched nothing, triggers a fresh fetch of the audit data with a progress box.
        if (alFilterSections.size == 0) {
            getAuditData(sAuditCode, true)
        }
    }

    /**
     * The style comments list is shown when it has entries. Both branches hide the no-information
     * layout. A null list throws and is caught, and the views keep their layout state.
     */
    private fun setProtoware() {
        try {
            if (auditData.styleComments!!.isNotEmpty()) {
                rlNoInformation?.visibility = View.GONE
                llProtoware?.visibility = View.VISIBLE
                rvProtoware?.layoutManager = LinearLayoutManager(this)
                rvProtoware?.isNestedScrollingEnabled = false
                rvProtoware?.adapter =
                    RvProtoware(this, auditData.styleComments!!)
            } else {
                rlNoInformation?.visibility = View.GONE
                llProtoware?.visibility = View.GONE
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun setAnnexures() {
        // Titles and icons are matched by index, and RvAnnexures' onClick opens screens by
        // position 0 to 3, so all three must stay in the same order.
        var image = intArrayOf(
            R.drawable.icon_attachment_pin,
            R.drawable.icon_additional_images,
            R.drawable.icon_sign,
            R.drawable.icon_airway
        )
        var values = arrayOf(
            getString(R.string.attachments),
            getString (R.string.additionalImages),
            getString (R.string.signatures),
            getString (R.string.airwayBillForSamples),
        )
        // For isQmip only the first two annexures are listed, so positions 2 and 3 never exist.
        if (isQmip) {
            values = arrayOf(
                getString (R.string.attachments),
                getString (R.string.additionalImages)
            )
            image = intArrayOf(
                R.drawable.icon_attachment_pin,
                R.drawable.icon_additional_images
            )
        }
        rvAnnexures?.itemAnimator = DefaultItemAnimator()
        rvAnnexures?.layoutManager = GridLayoutManager(this, 2)
        rvAnnexuresAdapter = RvAnnexures(this, values, image, "Annexures")
        rvAnnexures?.adapter = rvAnnexuresAdapter
        rvAnnexures?.isNestedScrollingEnabled = false
        rvAnnexures?.setHasFixedSize(true)
        rvAnnexuresAdapter?.notifyDataSetChanged()
    }

    // Shows the CAP section only while the audit has recorded defects of nature 1 or 2
    private fun getCap() {
        // The second block scans the defect files and returns a status string built with
        // Common.status. The third block receives that string and decodes it with
        // Common.getStatus.
        Common.executeAsyncTask(lifecycleScope, {
        }, {
            // Scanning stops at the first defect whose defectNature is "1" or "2", ignoring case,
            // in any file. Empty files are skipped, and a null defects list throws.
            val files = Common.listOfFiles(context, sAuditCode, "defects")!!
            var isDefectFound = false
            if (files.isNotEmpty()) {
                for (file in files) {
                    val json = Common.readAuditFile(context, sAuditCode, file)
                    if (json != "") {
                        val defects = Gson().fromJson(
                            json,
                            DefectSubmitionActivity.DefectAuditInfo::class.java
                        ).defects!!
                        for (defect in defects) {
                            if (defect.defectNature.equals("1", true) || defect.defectNature.equals("2", true)) {
                                isDefectFound = true
                                break
                            }
                        }
                    }
                    if (isDefectFound) {
                        break
                    }
                }
            }
            if (isDefectFound) {
                Common.status("OK", "Success")
            } else {
                Common.status("ERROR", "Failure")
            }
        }, { it: String ->
            if (Common.getStatus(it).status.equals("OK", true)) {
                var isCapAdded = false
                for (i in 0 until alFilterUpdatedSections.size) {
                    if (alFilterUpdatedSections[i].id.toString().equals("20", true)) {
                        isCapAdded = true
                        break
                    }
                }
                if (!isCapAdded && isCapExist) {
                    var pos = -1
                    for (section in getLoginData(context).data?.loginData?.quonda?.auditSections!!) {
                        if ("20".equals(section.id.toString(), true)) {
                            pos = section.position!!
                            break
                        }
                    }
                    val capMenu = Information()
                    capMenu.id = 20
                    capMenu.value = "CAP"
                    capMenu.position = pos
                    alFilterUpdatedSections.add(capMenu)
                }
            } else {
                // Without qualifying defects, the first id 20 tile is removed. The loop breaks at
                // once, so removing while iterating by index does not skip any item.
                for (i in 0 until alFilterUpdatedSections.size) {
                    if (alFilterUpdatedSections[i].id.toString().equals("20", true)) {
                        alFilterUpdatedSections.removeAt(i)
                        break
                    }
                }
            }
            // The list is sorted again because an added CAP tile goes to the end. setData then
            // reloads the result, which happens on every resume.
            if (alFilterUpdatedSections.size > 1) {
                alFilterUpdatedSections.sortBy { it.position }
            }
            auditDetailAdapter?.notifyDataSetChanged()
            setData()
        })
    }

    /**
     * A location is requested only while audit-result.txt does not exist. The first successful fix
     * writes that file through saveAuditStatus(true), so later visits keep the stored location
     * instead of fetching a new one.
     */
    private fun setLocation() {
        val auditDir = Common.getAuditDir(applicationContext, sAuditCode, true)
        if (!File(auditDir, "audit-result.txt").exists()) {
            airLocation = AirLocation(this, true, true, object : AirLocation.Callbacks {
                override fun onSuccess(location: Location) {
                    latitude = location.latitude.toString()
                    longitude = location.longitude.toString()
                    val address = getGpsLocation(this@ChooseAuditActivity, latitude, longitude)!!
                    // Kept as HTML so that &#176; shows as a degree sign. The address, when
                    // present, goes on a second line.
                    var locationText = "$latitude&#176; , $longitude&#176;"
                    if (!address.equals("", true)) {
                        locationText += "<br />" + address
                    }
                    (findViewById<View>(R.id.tvLocation) as TextView).text =
                        Html.fromHtml(locationText)
                    saveAuditStatus(true)
                    refreshLocation = false
                }

                override fun onFailed(locationFailedEnum: AirLocation.LocationFailedEnum) {}
            })
            Common.isLocationEnabled(context)
        }
    }

    /**
     * Binds the views, draws the logo and intro text, applies the stage and editability rules to
     * the buttons, and records the server URL. sLogo must already be set by restoreData.
     */
    private fun init() {
        nestedScrollView = findViewById(R.id.nestedScrollView)
        rvAnnexures = findViewById(R.id.rvAnnexures)
        rvGridlayout = findViewById(R.id.rvGridLayout)
        btnPassed = findViewById(R.id.btnPassed)
        btnFailed = findViewById(R.id.btnFailed)
        btnPending = findViewById(R.id.btnPending)
        rvProtoware = findViewById(R.id.rvProtoware)
        rlNoInformation = findViewById(R.id.rlNoInformation)
        llProtoware = findViewById(R.id.llProtoware)
        btnFinalize = findViewById(R.id.btnFinalize)
        etComments = findViewById(R.id.etComments)
        cvOverallStats = findViewById(R.id.cvOverallStats)
        rvResults = findViewById(R.id.rvResults)
        tvDetail = findViewById(R.id.tvDetail)
        rvGridlayout?.itemAnimator = DefaultItemAnimator()
        nestedScrollView?.parent?.requestChildFocus(nestedScrollView, nestedScrollView)
        findViewById<ImageView>(R.id.ivRefresh)
            .setColorFilter(ContextCompat.getColor(context, R.color.colorGreen))
        Common.setPicture(context, sLogo, findViewById<View>(R.id.ivBrand) as ImageView, false)
        findViewById<View>(R.id.nestedScrollView).parent.requestChildFocus(
            findViewById(R.id.nestedScrollView),
            findViewById(R.id.nestedScrollView)
        )
        // The instruction line has three coloured font spans: grey intro text, the finalize label
        // in tabColor wrapped in quotes, and grey closing text.
        val intro = "<font color='#818796'>" + getString(R.string.completeSectionsBelow) + " </font>"
        val finalize = "<font color='" + Color.parseColor(
            "#" + Integer.toHexString(
                ContextCompat.getColor(
                    context,
                    R.color.tabColor
                )
            )
        ) + "'>'" + getString(R.string.finalizeTheInspection) + "'</font>"
        val submit = "<font color='#818796'> " + getString(R.string.toSubmitYourReport) + "</font>"
        tvDetail?.text = Html.fromHtml(intro + finalize + submit)
        // Keep the comment box scrollable inside the outer scroll view
        etComments?.setOnTouchListener { v, event ->
            if (v.id == R.id.etComments) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            false
        }
        if (auditData.customSampleSize.equals("Y", true)) {
            customSampleSize = true
        }
        // Order matters here. setData reads audit-result.txt before setLocation creates it on the
        // first visit, and customSampleSize is set before setData because RvAuditDetail can bind
        // later and read it.
        setProtoware()
        setAnnexures()
        setData()
        setLocation()
        // A PM stage hides the results grid in favour of the llResults button row. Pass and fail
        // get weight 1.5 each, pending is hidden, and fail takes the right-edge background.
        if (auditData.auditStage?.code.equals("PM", true)) {
            findViewById<View>(R.id.llResults).visibility = View.VISIBLE
            rvResults?.visibility = View.GONE
            btnPassed?.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.5f
            )
            btnFailed?.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.5f
            )
            btnFailed?.background = getDrawable(R.drawable.btn_state_right_no)
            btnPending?.visibility = View.GONE
            findViewById<View>(R.id.llOverallStats).visibility = View.GONE
        }
        if (auditData.editOverallResult.equals("Y", true)) {
            isResultEditable = true
        }
        assortmentMandatory = auditData.assortmentMandatory.toString()
        weightConfMandatory = auditData.weightConfMandatory.toString()
        eanCodesMandatory = auditData.eanCodesMandatory.toString()
        productConfMandatory = auditData.productConfMandatory.toString()
        // When the result is not editable, the three buttons are disabled. RvResult's click
        // handler also checks isResultEditable on its own.
        if (!isResultEditable) {
            btnPassed?.isEnabled = false
            btnFailed?.isEnabled = false
            btnPending?.isEnabled = false
        }
        // The login apiUrl is written to server.txt on every init. The !! chain requires login
        // data to be present.
        Common.writeAuditFile(
            context,
            getLoginData(context).data!!.loginData!!.apiUrl!!,
            sAuditCode,
            "server.txt",
            true,
            false,
            false
        )
    }

    /**
     * Resets the three buttons and the selection, restores location and result from
     * audit-result.txt, then lets overall-conclusion.txt override the result code.
     */
    private fun setData() {
        checkPending[0] = false
        checkPassed[0] = false
        checkFailed[0] = false
        btnPending?.isActivated = false
        btnPassed?.isActivated = false
        btnFailed?.isActivated = false
        // Stays "" unless a login result with pending "Y" exists. When several do, the last one
        // wins.
        var pendingCode: String? = ""
        sAuditResult = ""
        rvResultsAdapter?.notifyDataSetChanged()
        btnPassed?.contentDescription = ""
        Log.e("______", "Progress Started")
        // The progress box is shown and dismissed within this same call. The dismissal is in try
        // because show itself may have failed.
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        val auditDir = Common.getAuditDir(applicationContext, sAuditCode, true)
        val fAuditFile = File(auditDir, "audit-result.txt")
        if (fAuditFile.exists()) {
            try {
                val gson = Gson()
                val data = gson.fromJson(
                    Common.readAuditFile(context, sAuditCode, fAuditFile.name),
                    MeasurementData::class.java
                )
                latitude = data.latitude!!
                longitude = data.longitude!!
                val address = getGpsLocation(this, latitude, longitude)!!
                var location = "$latitude&#176; , $longitude&#176;"
                if (!address.equals("", true)) {
                    location += "<br />" + address
                }
                (findViewById<View>(R.id.tvLocation) as TextView).text = Html.fromHtml(location)
                // Codes other than P, F and H are kept in sAuditResult without activating any of
                // the three buttons; RvResult still highlights the matching code.
                sAuditResult = data.auditResult.toString()
                if (data.auditResult!!.equals("P", true)) {
                    sAuditResult = "P"
                    setPass()
                } else if (data.auditResult!!.equals("F", true)) {
                    sAuditResult = "F"
                    setFail()
                } else if (data.auditResult!!.equals("H", true)) {
                    sAuditResult = "H"
                    setHold()
                }
                rvResultsAdapter?.notifyDataSetChanged()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            try {
                Log.e("______", "Progress Stopd")
                progressBox.dialog.dismiss()
                progressBox.dialog.hide()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        try {
            Log.e("______", "Progress Stopd")
            progressBox.dialog.dismiss()
            progressBox.dialog.hide()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // A saved overall conclusion replaces sAuditResult but does not call setPass, setFail or
        // setHold. Example: overallResult "H", with a login result of code "X" marked pending,
        // gives sAuditResult "X".
        val json = Common.readAuditFile(this, sAuditCode, "overall-conclusion.txt")
        if (json != "") {
            val data = Gson().fromJson(json, OverallConclusionActivity.OverallData::class.java)
            for (result in getLoginData(context).data?.loginData?.quonda?.auditResults!!) {
                if (result.pending.equals("Y", true)) {
                    pendingCode = result.code
                }
            }
            when (data.overallResult) {
                "P" -> sAuditResult = "P"
                "H" -> sAuditResult = pendingCode
                "F" -> sAuditResult = "F"
            }
            rvResultsAdapter?.notifyDataSetChanged()
            Log.e("overallResult", "${data.overallResult!!} : $pendingCode : $sAuditResult")
        }
    }

    /**
     * setPass, setFail and setHold keep the three flags and activated states mutually exclusive.
     * Each writes the chosen code into btnPassed's contentDescription, whichever button it
     * concerns; RvResult writes the same field.
     */
    private fun setPass() {
        checkPassed[0] = true
        checkFailed[0] = false
        checkPending[0] = false
        btnPassed?.isActivated = true
        btnPending?.isActivated = false
        btnFailed?.isActivated = false
        sAuditResult = "P"
        btnPassed?.contentDescription = "P"
    }

    private fun setFail() {
        checkFailed[0] = true
        checkPassed[0] = false
        checkPending[0] = false
        btnFailed?.isActivated = true
        btnPending?.isActivated = false
        btnPassed?.isActivated = false
        sAuditResult = "F"
        btnPassed?.contentDescription = "F"
    }

    private fun setHold() {
        checkPending[0] = true
        checkPassed[0] = false
        checkFailed[0] = false
        btnPending?.isActivated = true
        btnPassed?.isActivated = false
        btnFailed?.isActivated = false
        sAuditResult = "H"
        btnPassed?.contentDescription = "H"
    }

    /**
     * Draws one tile per section and routes taps to that section's screen. Each bind recomputes
     * the tile background from the audit files: gray for no data, pass, fail or pending for a
     * result, and white_status_bar for data without a pass or fail.
     */
    inner class RvAuditDetail(
        var context: Context,
        var alData: ArrayList<Information>
    ) :
        RecyclerView.Adapter<RvAuditDetail.ViewHolder>() {

        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = mInflater.inflate(R.layout.grid_item, parent, false)
            return ViewHolder(view, context, alData)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The directory is looked up on every bind. The file-existence tiles for ids 20, 19,
            // 24, 18 and 21 check files in it.
            val auditDir = Common.getAuditDir(context, sAuditCode, true)
            holder.frameLayout.visibility = View.VISIBLE
            holder.tvAuditDetail.text = alData[position].value
            // Icons are chosen by id. An id without a branch here keeps the icon from the
            // grid_item layout.
            val id = alData[position].id.toString()
            if (id.equals("1", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_lot)
            } else if (id.equals("24", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_product_conformity)
            } else if (id.equals("2", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_product_conformity_n)
            } else if (id.equals("9", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_workmanship_n)
            } else if (id.equals("12", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_specs_n)
            } else if (id.equals("22", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_specs_n)
            } else if (id.equals("3", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_weight_conformity_n)
            } else if (id.equals("14", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_color_conformity)
            } else if (id.equals("4", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_ean_code_n)
            } else if (id.equals("5", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_assortment_n)
            } else if (id.equals("10", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_pack_labeling)
            } else if (id.equals("6", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_carton)
            } else if (id.equals("15", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_product_conformity)
            } else if (id.equals("16", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_pack_labeling)
            } else if (id.equals("23", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_cap)
            } else if (id.equals("20", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_cap)
            } else if (id.equals("19", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_lot)
            } else if (id.equals("18", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_product_conformity)
            } else if (id.equals("21", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_product_conformity)
            } else if (id.equals("17", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.areas_of_imrovements)
            }

            // Id 17 colours from overallResult in overall-conclusion.txt. An empty file gives
            // gray. A result other than P, F or H leaves the background as it was.
            if (alData[position].id.toString().equals("17", true)) {

                val overAllData = readAuditFile(
                    context,
                    sAuditCode,
                    "overall-conclusion.txt"
                )
                if (overAllData == "") {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.view_gray)
                } else {
                    val result =
                        Gson().fromJson(
                            overAllData,
                            OverallConclusionActivity.OverallData::class.java
                        )
                            .overallResult
                    when (result) {
                        "P" -> holder.view.background = getDrawable(R.drawable.view_pass)
                        "F" -> holder.view.background = getDrawable(R.drawable.view_fail)
                        "H" -> holder.view.background = getDrawable(R.drawable.view_pending)
                    }
                }
            } else if (id.equals("5", true)) {
                // Id 5 reads "Result" from assortment.txt: F gives fail, P gives pass, NA gives
                // pending, and anything else gives gray. A missing "Result" key throws
                // JSONException, which is caught and leaves the background unchanged.
                try {
                    val data = readAuditFile(
                        context,
                        sAuditCode,
                        "assortment.txt"
                    )
                    if (data != "") {
                        val result = JSONObject(data).getString("Result")
                        when {
                            result.equals("F", true) -> {
                                holder.view.background = getDrawable(R.drawable.view_fail)
                            }
                            result.equals("P", true) -> {
                                holder.view.background = getDrawable(R.drawable.view_pass)
                            }
                            result.equals("NA", true) -> {
                                holder.view.background = getDrawable(R.drawable.view_pending)
                            }
                            else -> {
                                holder.view.background = getDrawable(R.drawable.view_gray)
                            }
                        }
                    } else {
                        holder.view.background = context.resources.getDrawable(R.drawable.view_gray)
                    }
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            } else if (id.equals("3", true)) {
                // Id 3 reads "Result" from weight-conformity.txt. Unlike assortment, any value
                // other than F or P shows as pending.
                try {
                    val data = readAuditFile(
                        context,
                        sAuditCode,
                        "weight-conformity.txt"
                    )
                    if (data != "") {
                        val result = JSONObject(data).getString("Result")
                        when {
                            result.equals("F", true) -> {
                                holder.view.background = getDrawable(R.drawable.view_fail)
                            }
                            result.equals("P", true) -> {
                                holder.view.background = getDrawable(R.drawable.view_pass)
                            }
                            else -> {
                                holder.view.background = getDrawable(R.drawable.view_pending)
                            }
                        }
                    } else {
                        holder.view.background = context.resources.getDrawable(R.drawable.view_gray)
                    }
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            } else if (id.equals("4", true)) {
                // Id 4 reads "Result" from ean-code.txt, with the same rules as weight conformity.
                try {
                    val data =
                        readAuditFile(
                            context,
                            sAuditCode,
                            "ean-code.txt"
                        )
                    if (data != "") {
                        val result = JSONObject(data).getString("Result")
                        when {
                            result.equals("F", true) -> {
                                holder.view.background = getDrawable(R.drawable.view_fail)
                            }
                            result.equals("P", true) -> {
                                holder.view.background = getDrawable(R.drawable.view_pass)
                            }
                            else -> {
                                holder.view.background = getDrawable(R.drawable.view_pending)
                            }
                        }
                    } else {
                        holder.view.background = context.resources.getDrawable(R.drawable.view_gray)
                    }
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            } else if (id.equals("1", true)) {
                // The lot tile is white only when product-quantity.txt has content and the lot
                // data has at least one lot; otherwise it is gray. A null lots list throws here.
                if (readAuditFile(context, sAuditCode, "product-quantity.txt") != "") {
                    val lots =
                        Common.getLotData(context, sAuditCode).lots
                    if (lots!!.size > 0) {
                        holder.view.background = getDrawable(R.drawable.white_status_bar)
                    } else {
                        holder.view.background = getDrawable(R.drawable.view_gray)
                    }
                } else {
                    holder.view.background = getDrawable(R.drawable.view_gray)
                }
            } else if (id.equals("9", true)) {
                // The workmanship tile computes its own pass or fail from the defect totals
                // against the AQL limits. Without an overall conclusion section, that result also
                // becomes the audit's selected result.
                try {
                    var set = false
                    var totalSamples = 0
                    var totalSampleSize = 0
                    var totalMajor = 0
                    var totalMinor = 0
                    var majorAllowed = 0
                    var minorAllowed = 0
                    var totalCritical = 0
                    var batches = Common.listOfFiles(context, sAuditCode, "progress")!!
                    for (item in batches) {
                        set = true
                        val json =
                            readAuditFile(context, sAuditCode, item)
                        val objProgress = Gson().fromJson(
                            json,
                            WorkmanshipAuditActivity.AuditProgressInfo::class.java
                        )
                        // Defect counts are summed over every progress file. totalSampleSize keeps
                        // the last file's cumulativeSampleSize, and the lot data below replaces
                        // it.
                        totalMajor += objProgress.majorDefects!!.toInt()
                        totalMinor += objProgress.minorDefects!!.toInt()
                        totalCritical += objProgress.criticalDefects!!.toInt()
                        totalSampleSize = objProgress.cumulativeSampleSize!!.toInt()
                    }
                    try {
                        val lotData = Common.getLotData(context, sAuditCode)
                        val lots = lotData.lots!!
                        for (item in lots) {
                            // totalSamples is the sum of all lot sizes. It selects the chart row
                            // whose quantity range contains it.
                            totalSamples += item.lotSize!!.toInt()
                        }
                    } catch (ex: Exception) {
                        Log.e("Exception --2", "$ex")
                        ex.printStackTrace()
                    }

                    // First guess at the allowed defects: the first chart row whose from..to
                    // range, inclusive, contains the total lot size. Both loops stay at 0 when no
                    // row matches.
                    for (item in auditData.aql!!.chart!!) {
                        if (totalSamples >= item.quantity!!.from!! && totalSamples <= item.quantity!!.to!!) {
                            minorAllowed = item.defectsAllowed!!.minor!!
                            break
                        }
                    }

                    for (item in auditData.aql!!.chart!!) {
                        if (totalSamples >= item.quantity!!.from!! && totalSamples <= item.quantity!!.to!!) {
                            majorAllowed = item.defectsAllowed!!.major!!
                            break
                        }
                    }
                    try {
                        // The lot data's cumulative sample size replaces the progress file value
                        // and drives the second, sample-size based lookup, whose result overrides
                        // the first guess.
                        totalSampleSize = Common.getLotData(context, sAuditCode).cumulativeSampleSize!!.toInt()
                        // First chart row whose sample size exceeds the cumulative sample size
                        var index = 0
                        for (i in 0 until auditData.aql!!.chart!!.size) {
                            if (auditData.aql!!.chart!![i].sampleSize!! > totalSampleSize) {
                                index = i
                                break
                            }
                        }
                        try {
                            // Chart sample sizes 8, 13, 20 and 32 make a worked example. A
                            // cumulative 20 gives index 3 and uses row 2. A cumulative 5 gives
                            // index 0, so index -1 throws and the range-based limits stay. A
                            // cumulative 40 also gives index 0, and the last-row rule below then
                            // applies.
                            minorAllowed = auditData.aql!!.chart!![index - 1].defectsAllowed!!.minor!!
                            majorAllowed = auditData.aql!!.chart!![index - 1].defectsAllowed!!.major!!
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                        if (index == 0) {
                            try {
                                if (totalSampleSize > auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1].sampleSize!!) {
                                    majorAllowed = auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1].defectsAllowed!!.major!!
                                    minorAllowed = auditData.aql!!.chart!![auditData.aql!!.chart!!.size - 1].defectsAllowed!!.minor!!
                                }
                            } catch (ex: java.lang.Exception) {
                                ex.printStackTrace()
                            }
                        }
                    } catch (err: java.lang.Exception) {
                        err.printStackTrace()
                    }

                    // The local object only bundles the totals so the result can be computed in
                    // one place. It is used within this bind alone.
                    val obj = object {
                        var isSamplesStarted = set
                        var majorDefects = totalMajor
                        var samplesSize = totalSampleSize
                        var minorDefects = totalMinor
                        var majorDefectsSet = majorAllowed
                        var minorDefectsSet = minorAllowed
                        var criticalDefects = totalCritical
                        // The result is "" until a progress file exists and the sample size is
                        // above 0. Any critical defect gives F. When aql.minor is above 0, both
                        // the major and the minor limits must hold; otherwise only the major limit
                        // counts. Example: major 2 of 3 allowed and minor 5 of 4 allowed gives F,
                        // or P when aql.minor is 0.
                        var result =
                            if (isSamplesStarted && samplesSize > 0) {
                                if (criticalDefects > 0) "F" else {
                                    if (auditData.aql!!.minor!! > 0) {
                                        if (majorDefects <= majorDefectsSet && minorDefects <= minorDefectsSet) "P" else "F"
                                    } else {
                                        if (majorDefects <= majorDefectsSet) "P" else "F"
                                    }
                                }

                            } else ""
                    }

                    // Refreshes sCumulativeSampleSize from the lot data before it is compared.
                    isLotCompleted()
                    if (!customSampleSize) {
                        if (sCumulativeSampleSize != "") {
                            // Without a custom sample size, the tile shows a result only after the
                            // approved samples reach the cumulative sample size. Before that, it
                            // stays gray.
                            if (workmanshipSamplesCompleted() >= sCumulativeSampleSize.toInt() && !isPrecutStages && isWorkmanshipExist) {
                                // Without a conclusion section, the computed P or F also becomes
                                // the selected audit result, but only while overall-conclusion.txt
                                // does not exist. With the section, only the tile colour changes.
                                if (!isOverAllConclusionSectionExist) {
                                    when {
                                        obj.result.equals("F", true) -> {
                                            if (!Common.isAuditFileExist(
                                                    context,
                                                    sAuditCode,
                                                    "overall-conclusion.txt"
                                                )
                                            ) {
                                                setFail()
                                                sAuditResult = "F"
                                                rvResultsAdapter?.notifyDataSetChanged()
                                                holder.view.background =
                                                    getDrawable(R.drawable.view_fail)
                                            }
                                        }
                                        obj.result.equals("P", true) -> {
                                            if (!Common.isAuditFileExist(
                                                    context,
                                                    sAuditCode,
                                                    "overall-conclusion.txt"
                                                )
                                            ) {
                                                setPass()
                                                sAuditResult = "P"
                                                rvResultsAdapter?.notifyDataSetChanged()
                                                holder.view.background =
                                                    getDrawable(R.drawable.view_pass)
                                            }
                                        }
                                        else -> {
                                            holder.view.background = getDrawable(R.drawable.view_gray)
                                        }
                                    }
                                } else {
                                    holder.view.background = getDrawable(R.drawable.view_gray)
                                    if (!Common.isAuditFileExist(
                                            context,
                                            sAuditCode,
                                            "overall-conclusion.txt"
                                        )) {
                                        when {
                                            obj.result.equals("F", true) -> {
                                                if (!Common.isAuditFileExist(
                                                        context,
                                                        sAuditCode,
                                                        "overall-conclusion.txt"
                                                    )
                                                ) {
                                                    holder.view.background =
                                                        getDrawable(R.drawable.view_fail)
                                                }
                                            }
                                            obj.result.equals("P", true) -> {
                                                if (!Common.isAuditFileExist(
                                                        context,
                                                        sAuditCode,
                                                        "overall-conclusion.txt"
                                                    )
                                                ) {
                                                    holder.view.background =
                                                        getDrawable(R.drawable.view_pass)
                                                }
                                            }
                                            obj.result.equals("H", true) -> {
                                                if (!Common.isAuditFileExist(
                                                        context,
                                                        sAuditCode,
                                                        "overall-conclusion.txt"
                                                    )
                                                ) {
                                                    holder.view.background =
                                                        getDrawable(R.drawable.view_pending)
                                                }
                                            }
                                            else -> {
                                                holder.view.background =
                                                    getDrawable(R.drawable.view_gray)
                                            }
                                        }
                                    }
                                }
                            } else {
                                holder.view.background = getDrawable(R.drawable.view_gray)
                            }
                        } else {
                            holder.view.background = getDrawable(R.drawable.view_gray)
                        }
                    } else if (customSampleSize) {
                        // A custom sample size applies the same result rules, but without waiting
                        // for the completed-sample count.
                        if (!isOverAllConclusionSectionExist) {
                            when {
                                obj.result.equals("F", true) -> {
                                    if (!Common.isAuditFileExist(
                                            context,
                                            sAuditCode,
                                            "overall-conclusion.txt"
                                        )
                                    ) {
                                        setFail()
                                        sAuditResult = "F"
                                        rvResultsAdapter?.notifyDataSetChanged()
                                        holder.view.background = getDrawable(R.drawable.view_fail)
                                    }
                                }
                                obj.result.equals("P", true) -> {
                                    if (!Common.isAuditFileExist(
                                            context,
                                            sAuditCode,
                                            "overall-conclusion.txt"
                                        )
                                    ) {
                                        setPass()
                                        sAuditResult = "P"
                                        rvResultsAdapter?.notifyDataSetChanged()
                                        holder.view.background = getDrawable(R.drawable.view_pass)
                                    }
                                }
                                else -> {
                                    holder.view.background = getDrawable(R.drawable.view_gray)
                                }
                            }
                        } else {
                            holder.view.background = getDrawable(R.drawable.view_gray)
                            if (!Common.isAuditFileExist(
                                    context,
                                    sAuditCode,
                                    "overall-conclusion.txt"
                                )
                            ) {
                                when {
                                    obj.result.equals("F", true) -> {
                                        if (!Common.isAuditFileExist(
                                                context,
                                                sAuditCode,
                                                "overall-conclusion.txt"
                                            )
                                        ) {
                                            holder.view.background =
                                                getDrawable(R.drawable.view_fail)
                                        }
                                    }
                                    obj.result.equals("P", true) -> {
                                        if (!Common.isAuditFileExist(
                                                context,
                                                sAuditCode,
                                                "overall-conclusion.txt"
                                            )
                                        ) {
                                            holder.view.background =
                                                getDrawable(R.drawable.view_pass)
                                        }

                                    }
                                    obj.result.equals("H", true) -> {
                                        if (!Common.isAuditFileExist(
                                                context,
                                                sAuditCode,
                                                "overall-conclusion.txt"
                                            )
                                        ) {
                                            holder.view.background =
                                                getDrawable(R.drawable.view_pending)
                                        }
                                    }
                                    else -> {
                                        holder.view.background =
                                            getDrawable(R.drawable.view_gray)
                                    }
                                }
                            }
                        }
                    } else {
                        holder.view.background =
                            getDrawable(R.drawable.view_gray)
                    }
                    // Once overall-conclusion.txt exists, the tile follows the result stored in
                    // summary.txt. Before that, the computed result is copied into the summary and
                    // written back, so the summary keeps tracking it.
                    val summary = readAuditFile(
                        context,
                        sAuditCode,
                        "summary.txt"
                    )
                    if (summary != "") {
                        val objSummary = Gson().fromJson(
                            summary,
                            WorkmanshipChecklistActivity.WorkmanshipSummary::class.java
                        )
                        if (Common.isAuditFileExist(
                                context,
                                sAuditCode,
                                "overall-conclusion.txt"
                            )
                        ) {
                            val summaryResult = objSummary.result!!
                            when {
                                summaryResult.equals("F", true) -> {
                                    holder.view.background = getDrawable(R.drawable.view_fail)
                                    if (!Common.isAuditFileExist(
                                            context,
                                            sAuditCode,
                                            "overall-conclusion.txt"
                                        )
                                    ) {

                                    }
                                }
                                summaryResult.equals("P", true) -> {
                                    holder.view.background = getDrawable(R.drawable.view_pass)
                                    if (!Common.isAuditFileExist(
                                            context,
                                            sAuditCode,
                                            "overall-conclusion.txt"
                                        )
                                    ) {

                                    }
                                }
                                summaryResult.equals("H", true) -> {
                                    holder.view.background = getDrawable(R.drawable.view_pending)
                                }
                                else -> {
                                    holder.view.background = getDrawable(R.drawable.view_gray)
                                }

                            }
                        } else {
                            objSummary.result = obj.result
                        }
                        val json = Gson().toJson(objSummary)
                        if (!Common.isAuditFileExist(
                                context,
                                sAuditCode,
                                "overall-conclusion.txt"
                            )
                        ) {
                            Common.writeAuditFile(
                                context,
                                json,
                                sAuditCode,
                                "summary.txt",
                                true,
                                true,
                                true
                            )
                        }
                    }
                    // A forced "Y" in audit-result.txt means the user picked the result by hand,
                    // and that choice overrides the automatic selection made above. Any exception
                    // here, such as an unreadable file, repaints the tile gray.
                    val bytes = Common.readAuditFile(
                        context,
                        sAuditCode,
                        "audit-result.txt"
                    )
                    try {
                        val objData = Gson().fromJson(bytes, MeasurementData::class.java)
                        if (objData.forced.equals("Y", true)) {
                            sAuditResult = objData.auditResult.toString()
                            rvResultsAdapter?.notifyDataSetChanged()
                            if (objData.auditResult!!.equals("P", true)) {
                                setPass()
                            } else if (objData.auditResult!!.equals("F", true)) {
                                setFail()
                            } else if (objData.auditResult!!.equals("H", true)) {
                                setHold()
                            }
                        }
                    } catch (ex: java.lang.Exception) {
                        ex.printStackTrace()
                        holder.view.background = getDrawable(R.drawable.view_gray)
                    }
                } catch (ex: java.lang.Exception) {
                    Log.e("exceptionWork", ex.toString())
                    holder.view.background = getDrawable(R.drawable.view_gray)
                }
            } else if (id.equals("12", true)) {
                // Measurement images or specs-images.txt mean measurements were started, and the
                // tile then takes measurementResult from audit-result.txt. When neither exists,
                // the tile stays gray unless a conclusion section is present, in which case the
                // stored result is still shown.
                val images =
                    listOfFiles(context, sAuditCode, "measurements-")!!
                val isSpecsImagesPickedExist =
                    isAuditFileExist(context, sAuditCode, "specs-images.txt")
                if (images.size == 0 && !isSpecsImagesPickedExist) {
                    if (!isOverAllConclusionSectionExist) {
                        holder.view.background = getDrawable(R.drawable.view_gray)
                    } else {
                        val bytes = Common.readAuditFile(
                            context,
                            sAuditCode,
                            "audit-result.txt"
                        )
                        try {
                            val objData =
                                Gson().fromJson(bytes, MeasurementData::class.java)
                            when {
                                objData.measurementResult!!.equals("P", true) -> {
                                    holder.view.background = getDrawable(R.drawable.view_pass)

                                }
                                objData.measurementResult!!.equals("F", true) -> {
                                    holder.view.background = getDrawable(R.drawable.view_fail)
                                }
                                objData.measurementResult!!.equals("H", true) -> {
                                    holder.view.background = getDrawable(R.drawable.view_pending)
                                }
                                else -> {
                                    holder.view.background = getDrawable(R.drawable.view_gray)
                                }
                            }
                        } catch (ex: java.lang.Exception) {
                            ex.printStackTrace()
                            holder.view.background = getDrawable(R.drawable.view_gray)
                        }
                    }
                } else {
                    val bytes = Common.readAuditFile(
                        context,
                        sAuditCode,
                        "audit-result.txt"
                    )
                    try {
                        val objData = Gson().fromJson(bytes, MeasurementData::class.java)
                        when {
                            objData.measurementResult!!.equals("P", true) -> {
                                holder.view.background = getDrawable(R.drawable.view_pass)
                            }
                            objData.measurementResult!!.equals("F", true) -> {
                                holder.view.background = getDrawable(R.drawable.view_fail)
                            }
                            objData.measurementResult!!.equals("H", true) -> {
                                holder.view.background = getDrawable(R.drawable.view_pending)
                            }
                            else -> {
                                holder.view.background = getDrawable(R.drawable.view_gray)
                            }
                        }
                    } catch (ex: java.lang.Exception) {
                        ex.printStackTrace()
                        holder.view.background = getDrawable(R.drawable.view_gray)
                    }
                }
            } else if (id.equals("20", true)) {
                // Presence of cap.txt alone marks the CAP tile; there is no pass or fail state.
                if (File(auditDir, "cap.txt").exists()) {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.white_status_bar)
                } else {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.view_gray)
                }
            } else if (id.equals("2", true)) {
                // Id 2 reads "Result" from p-conformity.txt. Any value other than F or P gives
                // white instead of pending.
                try {
                    val json = readAuditFile(
                        context,
                        sAuditCode,
                        "p-conformity.txt"
                    )
                    if (json != "") {
                        val result = JSONObject(json).getString("Result")
                        if (result.equals("F", true)) {
                            holder.view.background = getDrawable(R.drawable.view_fail)
                        } else if (result.equals("P", true)) {
                            holder.view.background = getDrawable(R.drawable.view_pass)
                        } else {

                            holder.view.background = getDrawable(R.drawable.white_status_bar)
                        }
                    } else {
                        holder.view.background = context.resources.getDrawable(R.drawable.view_gray)
                    }
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            } else if (id.equals("22", true)) {
                // The precut tile is white once any "fabric-" file exists for the audit.
                val fabric = listOfFiles(context, sAuditCode, "fabric-")!!
                if (fabric.size != 0) {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.white_status_bar)
                } else {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.view_gray)
                }
            } else if (id.equals("23", true)) {
                // The fabric tile is white once any file matched by "griege-fab" exists.
                val fabricFab = Common.listOfFiles(context, sAuditCode, "griege-fab")!!
                if (fabricFab.size != 0) {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.white_status_bar)
                } else {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.view_gray)
                }
            } else if (id.equals("19", true)) {
                if (File(auditDir, "accessories-details.txt").exists()) {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.white_status_bar)
                } else {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.view_gray)
                }
            } else if (id.equals("24", true)) {
                if (File(auditDir, "checklist.txt").exists()) {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.white_status_bar)
                } else {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.view_gray)
                }
            } else if (id.equals("18", true)) {
                if (File(auditDir, "product-safety.txt").exists()) {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.white_status_bar)
                } else {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.view_gray)
                }
            } else if (id.equals("21", true)) {
                if (File(auditDir, "min-meeting.txt").exists()) {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.white_status_bar)
                } else {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.view_gray)
                }
            } else if (id.equals("10", true)) {
                // Packing, labeling and the conclusion's packingLabelingResult are combined: an F
                // from any of them wins, and otherwise the last P found sticks. Example: packaging
                // P and labeling missing gives P; packaging P and labeling F gives F.
                val gson = Gson()
                var packingResult = ""
                try {
                    val objPacking = gson.fromJson(
                        readAuditFile(
                            context,
                            sAuditCode,
                            "packaging.txt"
                        ), SalesActivity.SalesData::class.java
                    )
                    if (objPacking?.auditResult == "F") {
                        packingResult = "F"
                    } else if (objPacking?.auditResult == "P") {
                        packingResult = "P"
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                try {
                    val objLabeling = gson.fromJson(
                        readAuditFile(
                            context,
                            sAuditCode,
                            "labeling.txt"
                        ), SalesActivity.SalesData::class.java
                    )
                    if (packingResult == "F") {
                        packingResult = "F"
                    } else if (objLabeling?.auditResult == "F") {
                        packingResult = "F"
                    } else if (objLabeling?.auditResult == "P") {
                        packingResult = "P"
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                if (isAuditFileExist(context, sAuditCode, "overall-conclusion.txt")) {
                    try {
                        val objConclusion = gson.fromJson(
                            readAuditFile(
                                context,
                                sAuditCode,
                                "overall-conclusion.txt"
                            ), OverallConclusionActivity.OverallData::class.java
                        )
                        if (packingResult == "F") {
                            packingResult = "F"
                        } else if (objConclusion?.packingLabelingResult == "F") {
                            packingResult = "F"
                        } else if (objConclusion?.packingLabelingResult == "P") {
                            packingResult = "P"
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                if (packingResult.equals("F", true)) {
                    holder.view.background =
                        getDrawable(R.drawable.view_fail)
                } else if (packingResult.equals("P", true)) {
                    holder.view.background = getDrawable(R.drawable.view_pass)
                } else {
                    holder.view.background =
                        getDrawable(R.drawable.view_gray)
                }
            } else {
                // Ids without a colour rule, such as 14, 6, 15 and 16, always show gray.
                holder.view.background =
                    getDrawable(R.drawable.view_gray)
            }

        }

        override fun getItemCount(): Int {
            return alData.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Returning the position as the view type gives every position its own view type, so a
         * holder is never rebound to a different tile.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        /**
         * The holder keeps the adapter's own list reference, so tiles added or removed by getCap
         * are seen in onClick.
         */
        inner class ViewHolder(
            itemView: View,
            var context: Context,
            var alData: ArrayList<Information>
        ) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvAuditDetail: TextView = itemView.findViewById(R.id.tvAuditsDetails)
            var ivAuditDetail: ImageView = itemView.findViewById(R.id.ivAuditsDetails)
            var view: View = itemView.findViewById(R.id.view)
            var linearLayout: LinearLayout = itemView.findViewById(R.id.linearlayout)
            var frameLayout: FrameLayout = itemView.findViewById(R.id.frameLayout)

            init {
                itemView.setOnClickListener(this)
            }

            /**
             * Routes a tap by section id. Workmanship (9) and overall conclusion (17) first
             * require at least one defined lot.
             */
            override fun onClick(v: View) {
                val id = alData[adapterPosition].id.toString()
                if (id.equals("1", true)) {
                    gotoActivity(AddLotActivity::class.java, id)
                } else if (id.equals("9", true)) {
                    if (readAuditFile(
                            context,
                            sAuditCode,
                            "product-quantity.txt"
                        ) == ""
                    ) {
                        showToast(context, getString(R.string.defineLotSizesFirst))
                        return
                    } else {
                        val lots =
                            getLotData(context, sAuditCode).lots
                        // A null lots list does not block the tap here; only an empty list does.
                        if (lots != null && lots.size == 0) {
                            showToast(context, getString(R.string.defineLotSizesFirst))
                            return
                        }
                    }
                    gotoActivity(
                        WorkmanshipLotSizePickActivity::class.java,
                        id
                    )
                } else if (id.equals("12", true)) {
                    gotoActivity(
                        MeasurementAuditActivity::class.java,
                        id
                    )
                } else if (id.equals("2", true)) {
                    gotoActivity(
                        ProductConformityActivity::class.java,
                        id
                    )
                } else if (id.equals("3", true)) {
                    gotoActivity(
                        WeightConformityActivity::class.java,
                        id
                    )
                } else if (id.equals("4", true)) {
                    gotoActivity(
                        EANCodeActivity::class.java,
                        id
                    )
                } else if (id.equals("5", true)) {
                    gotoActivity(
                        AssortmentActivity::class.java,
                        id
                    )
                } else if (id.equals("10", true)) {
                    gotoActivity(
                        SalesActivity::class.java,
                        id
                    )
                } else if (id.equals("20", true)) {
                    gotoActivity(
                        CAPActivity::class.java,
                        id
                    )
                } else if (id.equals("19", true)) {
                    gotoActivity(
                        AccessoriesActivity::class.java,
                        id
                    )
                } else if (id.equals("18", true)) {
                    gotoActivity(
                        ProductSafetyActivity::class.java,
                        id
                    )
                } else if (id.equals("21", true)) {
                    gotoActivity(
                        MinMeetingActivity::class.java,
                        id
                    )
                } else if (id.equals("22", true)) {
                    gotoActivity(
                        MeasurementsListActivity::class.java,
                        id
                    )
                } else if (id.equals("23", true)) {
                    gotoActivity(
                        FabricListActivity::class.java,
                        id
                    )
                } else if (id.equals("24", true)) {
                    var intent = Intent(context, WorkmanshipChecklistActivity::class.java)
                    intent.putExtra("AuditCode", sAuditCode)
                    intent.putExtra("Menu", "Y")
                    startActivity(intent)
                } else if (id.equals("17", true)) {
                    if (Common.readAuditFile(
                            context,
                            sAuditCode,
                            "product-quantity.txt"
                        ) == ""
                    ) {
                        showToast(context, getString(R.string.defineLotSizesFirst))
                        return
                    } else {
                        val lots =
                            Common.getLotData(context, sAuditCode).lots
                        if (lots != null && lots.size == 0) {
                            showToast(context, getString(R.string.defineLotSizesFirst))
                            return
                        }
                    }
                    isLotCompleted()
                    if (!customSampleSize) {
                        if (sCumulativeSampleSize != "") {
                            // The overall conclusion also waits for all workmanship samples, the
                            // same check that finalize applies, unless a custom sample size is
                            // set.
                            if (workmanshipSamplesCompleted() < sCumulativeSampleSize.toInt() && !isPrecutStages && isWorkmanshipExist) {
                                Common.showToast(
                                    context,
                                    getString(R.string.completeWorkmanshipFirst)
                                )
                                return
                            }
                        }
                    }
                    gotoActivity(
                        OverallConclusionActivity::class.java,
                        id
                    )
                }
            }
        }
    }

    /**
     * Every section screen receives the audit code and the section id as string extras.
     */
    fun gotoActivity(cls: Class<*>?, sectionId: String) {
        val intent = Intent(context, cls)
        intent.putExtra("AuditCode", sAuditCode)
        intent.putExtra("SectionId", sectionId)
        startActivity(intent)
    }

    /**
     * One button per login audit result. Tapping one, when results are editable, selects its code
     * and saves it as a forced choice.
     */
    inner class RvResult(
        var context: Context,
        var data: ArrayList<Information>
    ) : RecyclerView.Adapter<RvResult.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = mInflater.inflate(R.layout.rv_result_model, parent, false)
            return ViewHolder(view, context, data)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.btnResult.text = data[position].name
            holder.btnResult.contentDescription = data[position].code
            // The matching button takes the result's colour through Color.parseColor, so that
            // colour must be in a format parseColor accepts. The others get colorBtn.
            if (sAuditResult.equals(data[position].code.toString(), true)) {
                btnPassed?.contentDescription = data[position].code.toString()
                holder.btnResult.setBackgroundColor(Color.parseColor(data[position].color.toString()))
            } else {
                holder.btnResult.setBackgroundColor(getColor(R.color.colorBtn))
            }

            holder.btnResult.setOnClickListener {
                if (!isResultEditable) {
                    return@setOnClickListener
                }
                // notifyDataSetChanged rebinds every result button, so the previous highlight is
                // cleared and the new one applied.
                sAuditResult = data[position].code.toString()
                rvResultsAdapter?.notifyDataSetChanged()
                btnPassed?.contentDescription = data[position].code.toString()
                saveAuditStatus(false)
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }


        inner class ViewHolder(
            itemView: View,
            var context: Context,
            var data: ArrayList<Information>
        ) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var btnResult: Button = itemView.findViewById(R.id.btnResult)

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {

            }
        }
    }

    /**
     * One row per style comment, showing the date and a bar in tabColor, the user in bold, the
     * comment in grey, and the user's picture. A null picture throws at the !!.
     */
    inner class RvProtoware(
        var context: Context,
        var data: List<StyleComments>
    ) :
        RecyclerView.Adapter<RvProtoware.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = mInflater.inflate(R.layout.rv_protoware_item, parent, false)
            return ViewHolder(view, context)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val iColor = "<font color='" + Color.parseColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        context,
                        R.color.tabColor
                    )
                )
            ) + "'> "
            val s1 = "|</font>"
            val iColor1 = "<font color='" + Color.parseColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        context,
                        R.color.tabColor
                    )
                )
            ) + "'><b> "
            val s2 = "</b></font>"
            var iColor2 = "<font color='#717B8B'>"
            val s3 = "</font>"
            val dt = iColor + data[position].date + s1
            val user = iColor1 + data[position].user + ": " + s2
            val comment = iColor2 + data[position].comments + s3
            holder.tvProtoware.text = Html.fromHtml("$dt$user$comment")
            Common.setPicture(context, data[position].picture!!, holder.ivProtoware, true)
        }

        override fun getItemCount(): Int {
            return data.size
        }


        inner class ViewHolder(itemView: View, var context: Context) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvProtoware: TextView = itemView.findViewById(R.id.tvProtoware)
            var ivProtoware: ImageView = itemView.findViewById(R.id.ivProtoware)

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {

            }
        }
    }

    /**
     * The annexure tiles reuse the grid_item layout, with titles and icons taken by position.
     */
    inner class RvAnnexures(
        var context: Context,
        var data: Array<String>,
        var dataIcon: IntArray,
        var check: String
    ) :
        RecyclerView.Adapter<RvAnnexures.ViewHolder>() {

        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = mInflater.inflate(R.layout.grid_item, parent, false)
            return ViewHolder(view, context, data, check)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvAuditDetail.text = data[position]
            holder.ivAuditDetail.setImageResource(dataIcon[position])
            // Each tile starts visible. Under isQmip, a tile titled "Signatures" or "Airway Bill
            // for Samples", ignoring case, is hidden.
            holder.frameLayout.visibility = View.VISIBLE

            for (i in 0 until alFilterSections.size) {
                if (position == 2) {
                    if (alFilterSections[i].key.equals("8", true)) {
                        holder.frameLayout.visibility = View.VISIBLE
                    }
                } else if (position == 3) {
                    if (alFilterSections[i].key.equals("13", true)) {
                        holder.frameLayout.visibility = View.VISIBLE
                    }

                }
            }
            if(alFilterSections.size == 0) {
                holder.frameLayout.visibility = View.VISIBLE
            }
            if (isQmip) {
                if (data[position].equals("Signatures", true)) {
                    holder.frameLayout.visibility = View.GONE
                }
                if (data[position].equals("Airway Bill for Samples", true)) {
                    holder.frameLayout.visibility = View.GONE
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        inner class ViewHolder(
            itemView: View,
            var context: Context,
            var data: Array<String>,
            var check: String
        ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvAuditDetail: TextView = itemView.findViewById(R.id.tvAuditsDetails)
            var ivAuditDetail: ImageView = itemView.findViewById(R.id.ivAuditsDetails)
            var frameLayout: FrameLayout = itemView.findViewById(R.id.frameLayout)
            var view: View = itemView.findViewById(R.id.view)

            init {
                // Annexure tiles have no status, so the status strip from grid_item is hidden.
                view.visibility = View.GONE
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                var position = adapterPosition

                // The screen is chosen by position, so this order must match the titles built in
                // setAnnexures. Each screen gets its own fixed SectionId.
                when (position) {
                    0 -> gotoActivity(AttachmentsActivity::class.java, "999")
                    1 -> gotoActivity(AdditionalImagesActivity::class.java, "22")
                    2 -> gotoActivity(SignaturesActivity::class.java, "997")
                    3 -> gotoActivity(AirwayBillActivity::class.java, "996")
                }
            }
        }
    }
}
