/*
 * Runs the closing screen of one audit, chosen by the "AuditCode" intent extra, and keys every
 * preference and audit file it touches by that code. onCreate loads the Audits JSON from
 * preferences, then builds a grid of four section tiles, a list of style comments, a grid of annex
 * tiles and the location line. The result buttons share one piece of state: setPass, setFail and
 * setHold set the three check flags, the activated buttons and sAuditResult together, and
 * saveAuditStatus writes that result with the location and comments into audit-result.txt. On
 * opening, setLocation either restores the location and result from that file or, when no file
 * exists yet, takes a fresh GPS fix and saves. Finalize needs a chosen result; it saves, writes a
 * completed.txt marker, records counters, deletes the front and back images, and returns to
 * MainActivity after a short delay.
 */
package com.melnetro.qbeta.protoware

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.melnetro.qbeta.AdditionalImagesActivity
import com.melnetro.qbeta.AttachmentsActivity
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.Common.Companion.USER_INFO
import com.melnetro.qbeta.Common.Companion.getApiCallsCount
import com.melnetro.qbeta.Common.Companion.getAuditDir
import com.melnetro.qbeta.Common.Companion.getDateTime
import com.melnetro.qbeta.Common.Companion.getGpsLocation
import com.melnetro.qbeta.Common.Companion.isLocationEnabled
import com.melnetro.qbeta.Common.Companion.isNetworkAvailable
import com.melnetro.qbeta.Common.Companion.isQmip
import com.melnetro.qbeta.Common.Companion.readAuditFile
import com.melnetro.qbeta.Common.Companion.isPastAuditCalled
import com.melnetro.qbeta.Common.Companion.setPicture
import com.melnetro.qbeta.Common.Companion.showToast
import com.melnetro.qbeta.MainActivity
import com.melnetro.qbeta.MeasurementAuditActivity
import com.melnetro.qbeta.OverAllStatsActivity
import com.melnetro.qbeta.OverallConclusionActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.SignaturesActivity
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.StyleComments

import java.io.File
import java.util.Locale

import mumayank.com.airlocationlibrary.AirLocation

import org.json.JSONObject

/**
 * Screens opened from here get the same "AuditCode" extra through gotoActivity, so they all read
 * and write the same audit directory.
 */
@Suppress("DEPRECATION")
class pChooseAuditActivity : BaseActivity() {
    private var btnFinalize: Button? = null
    private var cvOverallStats: CardView? = null
    private var etComments: EditText? = null
    private var tvDetail: TextView? = null
    /**
     * Kept as text because they are stored as text in audit-result.txt and shown in tvLocation;
     * they stay empty until a fix arrives or the saved file is read.
     */
    var longitude = ""
    var latitude = ""
    /**
     * Holds "P", "F" or "H" once a result is chosen, and "" for none; Finalize refuses to proceed
     * while it is "".
     */
    private var sAuditResult = ""
    private var sAuditCode = ""
    private var sLogo = ""
    private var btnPassed: Button? = null
    private var btnFailed: Button? = null
    private var btnPending: Button? = null
    /**
     * Set true only by the refresh icon, so that its success callback saves and shows a toast;
     * both callbacks set it back to false.
     */
    var refreshLocation = false
    var isResultEditable = false
    /**
     * Holds the most recent location request, so that activity and permission results can be
     * passed on to it.
     */
    private var airLocation: AirLocation? = null
    /**
     * Each flag is a one-element array set only through setPass, setFail, setHold or setLocation;
     * a click on an already selected button is ignored, so it causes no second save.
     */
    private val checkPassed = booleanArrayOf(false)
    private val checkPending = booleanArrayOf(false)
    private val checkFailed = booleanArrayOf(false)
    private var rvGridlayout: RecyclerView? = null
    private var rvAnnexures: RecyclerView? = null
    private var nestedScrollView: ScrollView? = null
    private var llProtoware: LinearLayout? = null
    private var rlNoInformation: RelativeLayout? = null
    private var rvProtoware: RecyclerView? = null
    /**
     * Kept in a field so that onResume can rebind the tiles after a section screen closes.
     */
    var auditDetailAdapter: RvAuditDetail? = null
    var rvAnnexuresAdapter: RvAnnexures? = null
    private var auditData = Audits()
    private val alFilterSections = ArrayList<KeyValue>()
    /**
     * The four section tiles as key/label pairs; the key, not the position, picks each tile's
     * icon, background and target screen.
     */
    private val alFilterUpdatedSections = ArrayList<KeyValue>()

    /**
     * The order is required: sAuditCode and auditData must be set before init, which shows sLogo
     * and reads styleComments; setAuditMenusData needs rvGridlayout from init; and eventCall needs
     * the buttons that init looks up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_pchoose_audit)
        // The audit code must be passed in the intent; the !! throws when it is missing.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        val pref = getSharedPreferences("Info", MODE_PRIVATE)
        // The audit JSON must already be stored under the audit code plus "AuditData"; the default
        // "" applies only when no entry exists.
        val sData = pref.getString(sAuditCode + "AuditData", "")
        val gson = Gson()
        auditData = gson.fromJson(sData, Audits::class.java)
        sLogo = auditData.brand?.logo!!
        init()
        setAuditMenusData()
        eventCall()
    }

    /**
     * Attaches every click listener and must run after init has looked up the views.
     */
    private fun eventCall() {
        // A choice is saved right away with saveAuditStatus(false), so the result is kept even
        // when the user leaves without finalizing.
        btnPassed!!.setOnClickListener {
            if (!checkPassed[0]) {
                setPass()
                saveAuditStatus(false)
            }
        }

        btnPending!!.setOnClickListener {
            if (!checkPending[0]) {
                setHold()
                saveAuditStatus(false)
            }
        }

        btnFailed!!.setOnClickListener {
            if (!checkFailed[0]) {
                setFail()
                saveAuditStatus(false)
            }
        }

        // Finalize stops at the toast when no result is chosen; otherwise it saves the status
        // before writing the completion marker.
        btnFinalize!!.setOnClickListener {
            if (sAuditResult == "") {
                showToast(context, getString(R.string.selectInspectionResultFirst))
                return@setOnClickListener
            } else {
                saveAuditStatus(true)
            }
            Common.writeAuditFile(context, "completed", sAuditCode, "completed.txt", true, false, false)
            // Records the audit code under its own key and the current API call count under the
            // code plus "ApiCallsCount" in the USER_INFO preferences.
            val uInfo = getSharedPreferences(USER_INFO, MODE_PRIVATE)
            val ed = uInfo.edit()
            ed.putString(sAuditCode, sAuditCode)
            ed.putString(sAuditCode + "ApiCallsCount", getApiCallsCount(applicationContext,sAuditCode).toString())
            ed.putString(sAuditCode, sAuditCode)
            ed.apply()
            val dir = getAuditDir(context, sAuditCode, true)
            // The saved front-image JSON names its image in "FileName", and that file is deleted
            // from the audit directory. Any parse or IO error is only printed, so the back-image
            // step and the navigation still run.
            try {
                val sfront = Common.readAuditFile(context, sAuditCode, "sav-front-image.txt")
                if (sfront != "") {
                    val objImg = JSONObject(sfront)
                    val filOld = File(dir, objImg.getString("FileName"))
                    if (filOld.exists()) {
                        filOld.delete()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Does the same for the back image, and has its own try block so a failure here is
            // independent of the front image.
            try {
                val sfront = Common.readAuditFile(context, sAuditCode, "sav-back-image.txt")
                if (sfront != "") {
                    val objImg = JSONObject(sfront)
                    val filOld = File(dir, objImg.getString("FileName"))
                    if (filOld.exists()) {
                        filOld.delete()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // MainActivity opens 750 ms later, and isPastAuditCalled is reset before it starts.
            Handler().postDelayed({
                val intent = Intent(this@pChooseAuditActivity, MainActivity::class.java)
                isPastAuditCalled = false
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }, 750)
        }

        // A manual refresh needs a network connection, most likely for the city lookup; without
        // one it shows a toast and does nothing more.
        findViewById<View>(R.id.ivRefresh).setOnClickListener {
            if (!isNetworkAvailable(this@pChooseAuditActivity)) {
                showToast(context, getString(R.string.connected))
                return@setOnClickListener
            }
            refreshLocation = true
            val progressBox = ProgressBox()
            try {
                progressBox.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Log.e("______", "Progress Started2")
            // Replaces the field so that onActivityResult and onRequestPermissionsResult pass
            // their results to this new request.
            airLocation = AirLocation(
                this@pChooseAuditActivity,
                true,
                true,
                object : AirLocation.Callbacks {
                    override fun onSuccess(location: Location) {
                        latitude = location.latitude.toString()
                        longitude = location.longitude.toString()
                        val cityName =
                            getGpsLocation(this@pChooseAuditActivity, latitude, longitude)
                        // The coordinates are shown with &#176; (the degree sign) as HTML. When
                        // geocoding returns a city name, it goes on a second line after <br />.
                        var address =
                            "${latitude}&#176; , ${longitude}&#176;"
                        // For example, 12.5 and 77.6 with a city give "12.5&#176; , 77.6&#176;<br
                        // />City"; with an empty city name only the coordinates line is shown.
                        if (!cityName.equals("", ignoreCase = true)) address += "<br />$cityName"
                        val ivBrand = findViewById<TextView>(R.id.tvLocation)
                        ivBrand.text = Html.fromHtml(address)
                        try {
                            progressBox.dialog.dismiss()
                            progressBox.dialog.hide()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // The fresh coordinates are written to audit-result.txt only while a
                        // refresh is pending, and the flag is cleared afterwards.
                        if (refreshLocation) {
                            saveAuditStatus(false)
                            showToast(context, getString(R.string.GPSlocationRefreshed))
                        }
                        refreshLocation = false
                    }

                    // On failure the dialog is closed and no toast is shown; latitude and
                    // longitude keep their earlier values, and nothing is saved.
                    override fun onFailed(locationFailedEnum: AirLocation.LocationFailedEnum) {
                        refreshLocation = false
                        try {
                            progressBox.dialog.dismiss()
                            progressBox.dialog.hide()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        }
        // Opens the statistics screen for this audit with "Type" set to true.
        cvOverallStats!!.setOnClickListener {
            val intent = Intent(context, OverAllStatsActivity::class.java)
            intent.putExtra("AuditCode", sAuditCode)
            intent.putExtra("Type", true)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebinding the section tiles lets each tile's white or gray background show files that
        // the section screens wrote while they were open.
        if (auditDetailAdapter != null) auditDetailAdapter!!.notifyDataSetChanged()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the result on to the current AirLocation so it can finish a pending
        // location-settings request.
        airLocation!!.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Permission results are passed on only when a location request has been made.
        if (airLocation != null) airLocation!!.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
    }

    /**
     * Reads audit-result.txt, or starts from a new MeasurementData when that file is empty. It
     * then overwrites the result, coordinates, timestamp, comments and start time, and writes the
     * whole object back, so any other fields in the file are kept.
     */
    fun saveAuditStatus(isFinalized: Boolean) {
        var auditData: MeasurementAuditActivity.MeasurementData? =
            MeasurementAuditActivity.MeasurementData()
        val gson = Gson()
        val sdata = Common.readAuditFile(context, sAuditCode, "audit-result.txt")
        if (sdata != "") {
            auditData = gson.fromJson(sdata, MeasurementAuditActivity.MeasurementData::class.java)
        }
        val s = getSharedPreferences(USER_INFO, MODE_PRIVATE)
        // The start time comes from USER_INFO under the audit code plus "StartDateTime", and is ""
        // when none is stored.
        val sStartDateTime = s.getString(sAuditCode + "StartDateTime", "")!!
        auditData!!.auditResult = sAuditResult
        auditData.latitude = latitude
        auditData.longitude = longitude
        // Every save stamps the current time, so dateTime shows the last save and not the first
        // one.
        auditData.dateTime = getDateTime()
        auditData.comments = etComments!!.text.toString()
        auditData.startDateTime = sStartDateTime
        val json: String = Gson().toJson(auditData)
        Common.writeAuditFile(context, json, sAuditCode, "audit-result.txt", true, true, true)
    }

    /**
     * The keys are added in the order 1, 2, 4, 3, so Comments comes last in the two-column grid;
     * onClick matches by key, so the order can change without breaking navigation.
     */
    private fun setAuditMenusData() {
        invalidateOptionsMenu()
        alFilterUpdatedSections.add(KeyValue("1", getString(R.string.exceptSheet)))
        alFilterUpdatedSections.add(KeyValue("2", getString(R.string.measurementConformity)))
        alFilterUpdatedSections.add(KeyValue("4", getString(R.string.workmanship)))
        alFilterUpdatedSections.add(KeyValue("3", getString(R.string.comments)))
        rvGridlayout!!.layoutManager = GridLayoutManager(this, 2)
        auditDetailAdapter = RvAuditDetail(this, alFilterUpdatedSections)
        rvGridlayout!!.adapter = auditDetailAdapter
        // The grid sits inside the outer ScrollView, so its own nested scrolling is turned off and
        // the page scrolls as a whole.
        rvGridlayout!!.isNestedScrollingEnabled = false
        rvGridlayout!!.setHasFixedSize(true)
        auditDetailAdapter!!.notifyDataSetChanged()
    }

    /**
     * Shows each section tile with a white background when that section already has saved data and
     * a gray one when it does not, and opens the section screen on a click.
     */
    inner class RvAuditDetail(
        var context: Context,
        var alData: ArrayList<KeyValue>
    ) : RecyclerView.Adapter<RvAuditDetail.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val view = mInflater.inflate(R.layout.grid_item, parent, false)
            return ViewHolder(view, context, alData)
        }

        @SuppressLint("ResourceAsColor")
        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            val dir = getAuditDir(context, sAuditCode, true)
            holder.frameLayout.visibility = View.VISIBLE
            holder.tvAuditDetail.text = alData[position].value
            // Keys are compared as strings without regard to case; a key outside 1 to 4 keeps
            // whatever icon the recycled view had.
            if (alData[position].key!!.equals("1", ignoreCase = true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_product_conformity)
            } else if (alData[position].key!!.equals("2", ignoreCase = true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_specs_n)
            } else if (alData[position].key!!.equals("3", ignoreCase = true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_cap)
            } else if (alData[position].key!!.equals("4", ignoreCase = true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.icon_workmanship_n)
            }
            // Key 1 is always shown white. Key 2 is white when Common.listOfFiles finds any
            // "measurements-" file for the audit, and gray when it finds none.
            if (alData[position].key!!.equals("1", ignoreCase = true)) {
                holder.view.background =
                    context.resources.getDrawable(R.drawable.white_status_bar)
            } else if (alData[position].key!!.equals("2", true)) {
                val imageFile = Common.listOfFiles(context, sAuditCode, "measurements-")
                if (imageFile!!.size == 0) {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.view_gray)
                } else {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.white_status_bar)
                }
            } else if (alData[position].key!!.equals("3", true)) {
                // The Comments tile is white when any of the front-image, back-image or comments
                // files exists.
                val dir1 = getAuditDir(applicationContext, sAuditCode, true)
                val fPath = File(dir1, "sav-back-image.txt")
                val bPath = File(dir1, "sav-front-image.txt")
                val cPath = File(dir1, "comments-p.txt")
                if (fPath.exists() || bPath.exists() || cPath.exists()) {
                    holder.view.background =
                        context.resources.getDrawable(R.drawable.white_status_bar)
                } else holder.view.background = context.resources.getDrawable(R.drawable.view_gray)
            } else if (alData[position].key!!.equals("4", true)) {
                // The Workmanship tile is white only when defects.txt holds a non-empty "Defects"
                // array. If parsing fails, the background is left as it was, so a recycled view
                // keeps its earlier color.
                val sdata = readAuditFile(context, sAuditCode, "defects.txt")
                if (sdata != "") {
                    try {
                        val jsonObj = JSONObject(sdata)
                        val arrListDefects = jsonObj.getJSONArray("Defects")
                        if (arrListDefects.length() > 0) {
                            holder.view.background =
                                context.resources.getDrawable(R.drawable.white_status_bar)
                        } else {
                            holder.view.background =
                                context.resources.getDrawable(R.drawable.view_gray)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    holder.view.background = context.resources.getDrawable(R.drawable.view_gray)
                }
            } else {
                holder.view.background = getDrawable(R.drawable.view_gray)
            }
        }

        override fun getItemCount(): Int {
            return alData.size
        }

        inner class ViewHolder(
            itemView: View?,
            var context: Context,
            var alData: ArrayList<KeyValue>
        ) :
            RecyclerView.ViewHolder(itemView!!), View.OnClickListener {
            var tvAuditDetail: TextView
            var ivAuditDetail: ImageView
            var view: View
            var linearLayout: LinearLayout
            var frameLayout: FrameLayout

            init {
                tvAuditDetail = itemView!!.findViewById(R.id.tvAuditsDetails)
                ivAuditDetail = itemView.findViewById(R.id.ivAuditsDetails)
                view = itemView.findViewById(R.id.view)
                linearLayout = itemView.findViewById(R.id.linearlayout)
                frameLayout = itemView.findViewById(R.id.frameLayout)
                itemView.setOnClickListener(this)
            }

            /**
             * Opens a screen chosen by the clicked item's key, not its position, through
             * gotoActivity, which passes the audit code along.
             */
            override fun onClick(view: View) {
                if (alData[adapterPosition].key!!.equals("1", ignoreCase = true)) {
                    gotoActivity(pExceptionalSheetsActivity::class.java)
                } else if (alData[adapterPosition].key!!.equals("2", ignoreCase = true)) {
                    gotoActivity(pMeasurementAuditActivity::class.java)
                } else if (alData[adapterPosition].key!!.equals("3", ignoreCase = true)) {
                    gotoActivity(pCommentsActivity::class.java)
                } else if (alData[adapterPosition].key!!.equals("4", ignoreCase = true)) {
                    gotoActivity(pWorkmanshipActivity::class.java)
                }
            }
        }
    }

    /**
     * Every screen opened from this activity receives the audit code as "AuditCode".
     */
    fun gotoActivity(Cls: Class<*>?) {
        val i = Intent(context, Cls)
        i.putExtra("AuditCode", sAuditCode)
        startActivity(i)
    }

    /**
     * Looks up the views first, then fills the lists and the location; setLocation comes last
     * because it uses the result buttons and may finish the activity.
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
        tvDetail = findViewById(R.id.tvDetail)
        rvGridlayout!!.itemAnimator = DefaultItemAnimator()
        // Asks the scroll view's parent to treat the scroll view as its focused child; the same
        // request is made again a few lines below.
        nestedScrollView!!.parent.requestChildFocus(nestedScrollView, nestedScrollView)
        setPicture(context, sLogo, findViewById(R.id.ivBrand), false)
        findViewById<View>(R.id.nestedScrollView).parent
            .requestChildFocus(
                findViewById(R.id.nestedScrollView),
                findViewById(R.id.nestedScrollView)
            )

        // The finalize phrase is shown in quotes in the tab color and the text around it in gray.
        // The color resource is turned into "#AARRGGBB" hex and parsed back to an int, and that
        // int is put into the font tag as a decimal number; for example, opaque black gives
        // "#ff000000", which becomes -16777216.
        tvDetail!!.text = Html.fromHtml(
            "<font color='#818796'>" + resources.getString(R.string.completeSectionsBelow) + " </font>" +
                    "<font color='" + Color.parseColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        context,
                        R.color.tabColor
                    )
                )
            ) + "'>" +
                    "'" + resources.getString(R.string.finalizeTheInspection) + "'</font>" +
                    "<font color='#818796'> " + resources.getString(R.string.toSubmitYourReport) + "</font>"
        )
        // While a finger is on the comment box, the parent may not take over the touch, so the box
        // scrolls its own text; ACTION_UP lets the parent take touches again. Returning false
        // keeps the EditText's normal handling.
        etComments!!.setOnTouchListener { v, event ->
            if (v!!.id == R.id.etComments) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                when (event!!.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_UP -> {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            false
        }
        setProtoware()
        setAnnexures()
        setLocation()
        // Button labels are set in code: Approved in upper case using the root locale, Hold and
        // Rejected as given.
        if (btnPassed != null) btnPassed!!.text =
            resources.getString(R.string.approved).uppercase(
                Locale.ROOT
            )
        if (btnPending != null) btnPending!!.text = resources.getString(R.string.lblHold)
        if (btnFailed != null) btnFailed!!.text = resources.getString(R.string.rejected)
    }

    /**
     * Clears any chosen result and shows a progress dialog. Without audit-result.txt it asks for a
     * fresh fix and saves once the fix arrives; with the file it restores the coordinates and
     * result from it. A saved overall conclusion then overrides the result.
     */
    private fun setLocation() {
        checkPending[0] = false
        checkPassed[0] = false
        checkFailed[0] = false
        btnPending!!.isActivated = false
        btnPassed!!.isActivated = false
        btnFailed!!.isActivated = false
        sAuditResult = ""
        btnPassed!!.contentDescription = ""
        Log.e("______", "Progress Started")
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val dir = getAuditDir(applicationContext, sAuditCode, true)
        val file = File(dir, "audit-result.txt")
        // The first visit has no result file, so it must take a GPS fix before anything else is
        // saved.
        if (!file.exists()) {
            airLocation = AirLocation(
                this@pChooseAuditActivity,
                true,
                true,
                object : AirLocation.Callbacks {
                    override fun onSuccess(location: Location) {
                        latitude = location.latitude.toString()
                        longitude = location.longitude.toString()
                        val cityName =
                            getGpsLocation(this@pChooseAuditActivity, latitude, longitude)!!
                        var address =
                            "${latitude}&#176; , ${longitude}&#176;"
                        if (!cityName.equals("", ignoreCase = true)) address += "<br />$cityName"
                        val ivBrand = findViewById<TextView>(R.id.tvLocation)
                        ivBrand.text = Html.fromHtml(address)
                        try {
                            progressBox.dialog.dismiss()
                            progressBox.dialog.hide()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // This first save creates audit-result.txt, so later visits take the
                        // restore branch instead of asking for a new fix.
                        saveAuditStatus(false)
                        refreshLocation = false
                    }

                    @SuppressLint("SetTextI18n")
                    override fun onFailed(locationFailedEnum: AirLocation.LocationFailedEnum) {
                        try {
                            progressBox.dialog.dismiss()
                            progressBox.dialog.hide()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        showToast(context, getString(R.string.enableLocation))
                        finish()
                    }
                })
            // When location services are off, the screen closes at once, even while the request
            // just made is still pending.
            if (!isLocationEnabled(context)) {
                showToast(context, getString(R.string.enableLocation))
                finish()
            }
        }
        // Restores the location from the file and maps the saved letter to a button. Any other
        // value, "" included, leaves no result chosen; a missing field throws, and the catch skips
        // the rest of the restore.
        if (file.exists()) {
            try {
                val gson = Gson()
                val sdata = Common.readAuditFile(context, sAuditCode, file.name)
                val auditData =
                    gson.fromJson(sdata, MeasurementAuditActivity.MeasurementData::class.java)
                latitude = auditData.latitude!!
                longitude = auditData.longitude!!
                val cityName = getGpsLocation(this@pChooseAuditActivity, latitude, longitude)!!
                var address =
                    "${latitude}&#176; , ${longitude}&#176;"
                if (!cityName.equals("", ignoreCase = true)) address += "<br />$cityName"
                val ivBrand = findViewById<TextView>(R.id.tvLocation)
                ivBrand.text = Html.fromHtml(address)
                val result = auditData.auditResult!!
                if (result.equals("P", ignoreCase = true)) {
                    setPass()
                } else if (result.equals("F", ignoreCase = true)) {
                    setFail()
                } else if (result.equals("H", ignoreCase = true)) {
                    setHold()
                }
            } catch (er: Exception) {
                er.printStackTrace()
            }
            try {
                Log.e("______", "Progress Stopd")
                progressBox.dialog.dismiss()
                progressBox.dialog.hide()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            Log.e("______", "Progress Stopd")
            progressBox.dialog.dismiss()
            progressBox.dialog.hide()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // When overall-conclusion.txt exists, its overallResult replaces the result restored
        // above; values other than P, F and H change nothing.
        val sConclusion = readAuditFile(this, sAuditCode, "overall-conclusion.txt")
        if (sConclusion != "") {
            val gson = Gson()
            val overallData =
                gson.fromJson(sConclusion, OverallConclusionActivity.OverallData::class.java)
            when (overallData.overallResult) {
                "P" -> setPass()
                "F" -> setFail()
                "H" -> setHold()
            }
            Log.e("overallResult", overallData.overallResult!!)
        }
    }

    /**
     * setPass, setFail and setHold each leave exactly one flag true and one button activated, and
     * set sAuditResult to the same letter. The letter is also put in btnPassed's content
     * description in all three methods.
     */
    private fun setPass() {
        checkPassed[0] = true
        checkFailed[0] = false
        checkPending[0] = false
        btnPassed!!.isActivated = true
        btnPending!!.isActivated = false
        btnFailed!!.isActivated = false
        sAuditResult = "P"
        btnPassed!!.contentDescription = "P"
    }

    private fun setFail() {
        checkFailed[0] = true
        checkPassed[0] = false
        checkPending[0] = false
        btnFailed!!.isActivated = true
        btnPending!!.isActivated = false
        btnPassed!!.isActivated = false
        sAuditResult = "F"
        btnPassed!!.contentDescription = "F"
    }

    private fun setHold() {
        checkPending[0] = true
        checkPassed[0] = false
        checkFailed[0] = false
        btnPending!!.isActivated = true
        btnPassed!!.isActivated = false
        btnFailed!!.isActivated = false
        sAuditResult = "H"
        btnPassed!!.contentDescription = "H"
    }

    /**
     * Shows the style comments list when the audit has any, and otherwise shows the no-information
     * panel; styleComments must not be null.
     */
    private fun setProtoware() {
        val data = auditData.styleComments!!
        if (data.isNotEmpty()) {
            rlNoInformation!!.visibility = View.GONE
            llProtoware!!.visibility = View.VISIBLE
            rvProtoware!!.layoutManager = LinearLayoutManager(this)
            rvProtoware!!.isNestedScrollingEnabled = false
            rvProtoware!!.adapter = RvProtoware(this, data)
        } else {
            rlNoInformation!!.visibility = View.VISIBLE
            llProtoware!!.visibility = View.GONE
        }
    }

    /**
     * Each row reads as the date and "|" in the tab color, then the user in bold, then the comment
     * in gray, with the commenter's picture beside it; rows do nothing when clicked.
     */
    inner class RvProtoware(var context: Context, var data: List<StyleComments>) :
        RecyclerView.Adapter<RvProtoware.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val view = mInflater.inflate(R.layout.rv_protoware_item, parent, false)
            return ViewHolder(view, context)
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            val tvDate = "<font color='" + Color.parseColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        context,
                        R.color.tabColor
                    )
                )
            ) + "'>" +
                    " " + data[position].date + "|" + "</font>"
            val tvNameBold = "<font color='" + Color.parseColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        context,
                        R.color.tabColor
                    )
                )
            ) + "'>" +
                    "<b> " + data[position].user + ": </b>" + "</font>"
            val tvText =
                "<font color='#717B8B'>" + data[position].comments + "</font>"
            holder.tvProtoware.text = Html.fromHtml("$tvDate$tvNameBold$tvText")
            setPicture(context, data[position].picture!!, holder.ivProtoware, true)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        inner class ViewHolder(itemView: View?, var context: Context) : RecyclerView.ViewHolder(
            itemView!!
        ), View.OnClickListener {
            var tvProtoware: TextView
            var ivProtoware: ImageView

            init {
                tvProtoware = itemView!!.findViewById(R.id.tvProtoware)
                ivProtoware = itemView.findViewById(R.id.ivProtoware)
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {}
        }
    }

    /**
     * The order of titles and icons here must match the position switch in
     * RvAnnexures.ViewHolder.onClick. Without isQmip the tiles are Additional Images and
     * Signatures; with isQmip they are Attachments and Additional Images.
     */
    private fun setAnnexures() {
        var annexuresData = arrayOf(
            getString(R.string.additionalImages),
            getString(R.string.signatures)
        )
        var icons = intArrayOf(R.drawable.icon_additional_images, R.drawable.icon_sign)
        if (isQmip) {
            annexuresData = arrayOf(
                getString(R.string.attachments),
                getString(R.string.additionalImages)
            )
            icons = intArrayOf(R.drawable.icon_attachment_pin, R.drawable.icon_additional_images)
        }
        rvAnnexures!!.itemAnimator = DefaultItemAnimator()
        rvAnnexures!!.layoutManager = GridLayoutManager(this, 2)
        rvAnnexuresAdapter = RvAnnexures(this, annexuresData, icons, "Annexures")
        rvAnnexures!!.adapter = rvAnnexuresAdapter
        rvAnnexures!!.isNestedScrollingEnabled = false
        rvAnnexures!!.setHasFixedSize(true)
        rvAnnexuresAdapter!!.notifyDataSetChanged()
    }

    /**
     * Uses the same grid_item layout as the section tiles, but hides the background strip and
     * takes its titles and icons from two parallel arrays of equal length.
     */
    inner class RvAnnexures(
        var context: Context,
        var data: Array<String>,
        var dataIcon: IntArray,
        var check: String
    ) : RecyclerView.Adapter<RvAnnexures.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val view = mInflater.inflate(R.layout.grid_item, parent, false)
            return ViewHolder(view, context, data, check)
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            holder.tvAuditDetail.text = data[position]
            holder.ivAuditDetail.setImageResource(dataIcon[position])
            holder.frameLayout.visibility = View.VISIBLE
            // Every branch in this loop and in the size check below only sets VISIBLE, the value
            // already set above, so a tile is hidden only by the isQmip label checks.
            for (i in alFilterSections.indices) {
                when (position) {
                    0 -> {}
                    2 -> {
                        if (alFilterSections[i].key.equals("8", ignoreCase = true)) {
                            holder.frameLayout.visibility = View.VISIBLE
                        }
                    }
                    3 -> {
                        if (alFilterSections[i].key.equals("13", ignoreCase = true)) {
                            holder.frameLayout.visibility = View.VISIBLE
                        }
                    }
                }
            }
            if (alFilterSections.size == 0) {
                holder.frameLayout.visibility = View.VISIBLE
            }
            // These checks compare the displayed title text, ignoring case, so they hide a tile
            // only when the localized title equals one of these English strings.
            if (isQmip) {
                if (data[position].equals("Signatures", ignoreCase = true)) {
                    holder.frameLayout.visibility = View.GONE
                }
                if (data[position].equals("Airway Bill for Samples", ignoreCase = true)) {
                    holder.frameLayout.visibility = View.GONE
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        inner class ViewHolder(
            itemView: View?,
            var context: Context,
            var data: Array<String>,
            var check: String
        ) :
            RecyclerView.ViewHolder(itemView!!), View.OnClickListener {
            var tvAuditDetail: TextView
            var ivAuditDetail: ImageView
            var view: View
            var frameLayout: FrameLayout

            init {
                tvAuditDetail = itemView!!.findViewById(R.id.tvAuditsDetails)
                ivAuditDetail = itemView.findViewById(R.id.ivAuditsDetails)
                view = itemView.findViewById(R.id.view)
                frameLayout = itemView.findViewById(R.id.frameLayout)
                // Hides the status strip, which the section tiles use to show whether a section
                // has saved data.
                view.visibility = View.GONE
                itemView.setOnClickListener(this)
            }

            /**
             * Clicks go by position, in the order setAnnexures gives the titles: Additional Images
             * and Signatures, or with isQmip Attachments and Additional Images.
             */
            override fun onClick(view: View) {
                when (adapterPosition) {
                    0 -> gotoActivity(if (isQmip) AttachmentsActivity::class.java else AdditionalImagesActivity::class.java)
                    1 -> gotoActivity(if (isQmip) AdditionalImagesActivity::class.java else SignaturesActivity::class.java)
                }
            }
        }
    }
}
