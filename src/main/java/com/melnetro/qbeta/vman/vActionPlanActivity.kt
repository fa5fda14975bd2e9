/*
 * Guides the user through the failed points of one audit category, one point at a time. For each
 * point the user sets a review status, writes a corrective action, picks a due date and attaches
 * pictures or documents. On creation the audit JSON is read from shared preferences and only the
 * points listed in the FailPoints extra are kept; the first resume then loads the current point's
 * saved details from per-point files through getPointDetails. Save, skip, next and previous all
 * call saveActionPlan, whose callback clears the per-point state and then either moves
 * iCurrentPoint and reloads the point, or finishes on the last one. The shown files sit in
 * sPictures and sPointPictures, which GridAdapter displays and the refresh methods size.
 */
package com.melnetro.qbeta.vman

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.PointsTab

import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Most state lives in mutable fields shared by the click handlers, the two async callbacks and the
 * inner GridAdapter, so changing a field's meaning affects all of them.
 */
class vActionPlanActivity : BaseActivity() {
    /**
     * Shown before every save and before the first load; it is dismissed only at the end of the
     * saveActionPlan or getPointDetails result callbacks, so every path that shows it must reach
     * one of them.
     */
    var progressBox = ProgressBox()
    var btnPassed: Button? = null
    var btnFailed: Button? = null
    var btnPending: Button? = null
    /**
     * Comes from a required extra; it keys both the shared-preferences entry and every
     * Common.getAuditDir lookup.
     */
    var auditCode: String = ""
    var tvAuditCode: TextView? = null
    private var gvPictures: GridView? = null
    /**
     * Documents recorded for the point, read from its point-<id>.txt file; GridAdapter shows them
     * with the remove icon hidden.
     */
    private val sPointPictures: ArrayList<String> = ArrayList()
    /**
     * Files attached to the current point's action plan: camera photos, gallery images and
     * documents, plus any read from map-<id>.txt. A successful save clears the list.
     */
    val sPictures: ArrayList<String> = ArrayList()
    private var gvPointPictures: GridView? = null
    /**
     * Limits the initial getPointDetails to the first onResume. Returning from the camera or
     * picker also resumes the activity, and reloading then could replace sPictures with the saved
     * file contents.
     */
    private var bNewActivity: Boolean = true
    /**
     * The buttons set "Y", "NA" or "N"; getPointDetails also maps "0" and "1" read from saved
     * files onto the buttons.
     */
    var sReviewStatus: String = "N"
    /**
     * Comma-separated point ids; setAvailableData only compares entries from index 1 onward.
     */
    private var sFailPoints: String? = null
    /**
     * One-element arrays used as mutable flags. Each button handler sets its own flag and clears
     * the other two, and getPointDetails does the same for the loaded status.
     */
    val checkPassed = booleanArrayOf(false)
    val checkPending = booleanArrayOf(false)
    val checkFailed = booleanArrayOf(false)
    /**
     * Empty means no date was chosen, and save refuses to send in that case. The date picker and
     * the loaded map file are the only places that set it.
     */
    var sDueDate: String = ""
    var llViewMore: LinearLayout? = null
    /**
     * Set on each resume; the camera writes into it, and the grid's remove action deletes only
     * files whose path contains it.
     */
    private var fAppDir: File? = null
    /**
     * Name of the pending camera shot; takePhoto sets it and onActivityResult reads it to find the
     * captured file.
     */
    private var sPicture: String = ""
    /**
     * Zero-based index into aAuditPoints; updateStats shows it plus one.
     */
    var iCurrentPoint = 0
    private var iTotalAuditPoints = 0
    /**
     * Path and name pairs appended for every accepted attachment in setDataA.
     */
    var customs = ArrayList<Custom>()
    /**
     * Failed points of the chosen category, in the order the category lists them.
     */
    var aAuditPoints = ArrayList<PointsTab>()
    var sCategory: String = ""
    /**
     * Set when the Report extra is present. Only onResume reads it; the other methods test the
     * intent extra directly.
     */
    var isReport = false
    /**
     * AuditCode and Category are asserted non-null and throw if absent. FailPoints may be null
     * here, but setAvailableData asserts it too.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vaction_plan)
        auditCode = intent.getStringExtra("AuditCode")!!
        sFailPoints = intent.getStringExtra("FailPoints")
        sCategory = intent.getStringExtra("Category")!!

        init()
    }

    /**
     * The buttons must be bound before eventCall attaches listeners. No point is shown yet; the
     * first point is displayed when onResume schedules getPointDetails.
     */
    private fun init() {
        if (intent.hasExtra("Report")) {
            isReport = true
        }

        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text =
            getString(R.string.auditCode).toString() + " " + auditCode
        llViewMore = findViewById(R.id.llViewMore)

        Common.setViewMoreVman(context, auditCode, llViewMore!!)
        btnPassed = findViewById(R.id.btnPassed)
        btnFailed = findViewById(R.id.btnFailed)
        btnPending = findViewById(R.id.btnPending)

        setAvailableData()
        eventCall()
    }

    /**
     * Makes the three status buttons mutually exclusive. A click on an inactive button raises its
     * flag, activates only that button, stores its status code and puts a one-letter content
     * description on it only. A click on a button that is already active finds its flag set and
     * does nothing. Example: tapping Failed while Passed is active clears checkPassed, sets
     * checkFailed and stores "NA".
     */
    private fun eventCall() {
        btnPassed!!.setOnClickListener {
            if (!checkPassed[0]) {
                checkPassed[0] = true
                checkFailed[0] = false
                checkPending[0] = false
                btnPassed!!.isActivated = true
                btnPending!!.isActivated = false
                btnFailed!!.isActivated = false

                sReviewStatus = "Y"

                btnPassed!!.contentDescription = "P"
                btnFailed!!.contentDescription = ""
                btnPending!!.contentDescription = ""
            }
        }
        btnFailed!!.setOnClickListener {
            if (!checkFailed[0]) {
                checkFailed[0] = true
                checkPassed[0] = false
                checkPending[0] = false
                btnFailed!!.isActivated = true
                btnPending!!.isActivated = false
                btnPassed!!.isActivated = false

                sReviewStatus = "NA"

                btnPassed!!.contentDescription = ""
                btnFailed!!.contentDescription = "F"
                btnPending!!.contentDescription = ""
            }
        }
        btnPending!!.setOnClickListener {
            if (!checkPending[0]) {
                checkPending[0] = true
                checkPassed[0] = false
                checkFailed[0] = false
                btnPending!!.isActivated = true
                btnPassed!!.isActivated = false
                btnFailed!!.isActivated = false

                sReviewStatus = "N"

                btnPassed!!.contentDescription = ""
                btnFailed!!.contentDescription = ""
                btnPending!!.contentDescription = "H"
            }
        }
    }

    /**
     * The audit must already be stored under auditCode + "AuditData". With the default empty
     * string, Gson's fromJson returns null and the dereference of audit.points throws.
     */
    private fun setAvailableData() {
        //Getting data from preferences
        val prefs = getSharedPreferences("Info", Context.MODE_PRIVATE)
        val sData = prefs.getString(auditCode + "AuditData", "")

        val gson = Gson()
        var i: Int

        //Converting JSON to Audit model class
        val audit = gson.fromJson(sData, Audits::class.java)

        val aFailPoints = sFailPoints!!.split(",").toTypedArray()

        //Getting points of the selected category
        var aOldPoints: ArrayList<PointsTab> = ArrayList()

        // The labelled break stops at the first section whose name matches the Section extra,
        // ignoring case, and at the first matching category inside it. If nothing matches,
        // aOldPoints stays empty and so does aAuditPoints.
        outer@ for (section in audit.points!!) {
            if (section.name.equals(intent.getStringExtra("Section"), true)) {
                for (category in section.categories!!) {
                    if (category.name.equals(intent.getStringExtra("Category"), true)) {
                        aOldPoints = category.points as ArrayList<PointsTab>

                        break@outer
                    }
                }
            }
        }

        // Keeps each point whose id text equals one of the fail ids, ignoring case, starting from
        // index 1. Example: FailPoints "A,12,15" keeps the points with ids 12 and 15, in category
        // order. The inner break stops a repeated id from adding the same point twice.
        for (point in aOldPoints) {
            i = 1
            while (i < aFailPoints.size) {
                if (point.id.toString().equals(aFailPoints[i], true)) {
                    aAuditPoints.add(point)
                    break
                }

                i++
            }
        }

        iTotalAuditPoints = aAuditPoints.size
        // With a single point there is nothing to step through, so the navigation row is hidden;
        // updateStats also switches the buttons to plain save and skip labels.
        if (iTotalAuditPoints == 1) {
            findViewById<View>(R.id.tlNavigation).visibility = View.GONE
        }
    }

    /**
     * Derives the counter, the arrow visibility and the button labels from iCurrentPoint and
     * iTotalAuditPoints, then fills in the point text. Example: with 3 points at index 2 the
     * counter reads "3 " and " 3", ibNext is hidden and the labels become save-and-finish. Index 0
     * hides ibPrevious. If aAuditPoints is empty, reading the point throws and is caught, so only
     * the header changes.
     */
    fun updateStats() {
        //Updating stats
        try {
            findViewById<TextView>(R.id.tvCurrentPoint).text =
                (iCurrentPoint + 1).toString() + " "
            findViewById<TextView>(R.id.tvTotalPoints).text =
                " $iTotalAuditPoints"

            if (iCurrentPoint == 0) {
                findViewById<View>(R.id.ibPrevious).visibility = View.INVISIBLE
            } else {
                findViewById<View>(R.id.ibPrevious).visibility = View.VISIBLE
            }

            if (iTotalAuditPoints == 1) {
                findViewById<Button>(R.id.btnSave).text = getString(R.string.save)
                findViewById<Button>(R.id.btnSkip).text = getString(R.string.skip)
            } else if (iCurrentPoint == iTotalAuditPoints - 1) {
                findViewById<View>(R.id.ibNext).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btnSave).text =
                    getString(R.string.saveAndFinish)
                findViewById<Button>(R.id.btnSkip).text =
                    getString(R.string.skipAndFinish)
            } else {
                findViewById<View>(R.id.ibNext).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnSave).text =
                    getString(R.string.saveContinue)
                findViewById<Button>(R.id.btnSkip).text =
                    getString(R.string.skipContinue)
            }

            //Updating data
            val point = aAuditPoints[iCurrentPoint]

            // Category, point text and number are filled only outside report mode; the colour
            // below is applied in both modes.
            if (!intent.hasExtra("Report")) {
                findViewById<TextView>(R.id.tvCategory).text = sCategory
                findViewById<TextView>(R.id.tvPoint).text = point.point
                findViewById<View>(R.id.tvPointComments).visibility = View.GONE

                var sNumber = point.no
                // A number missing from the JSON can arrive as the text "null" or as empty; both
                // display as "--".
                if (sNumber.equals("null", true) || sNumber.equals("", true)) {
                    sNumber = "--"
                }

                findViewById<TextView>(R.id.tvPointNo).text = sNumber
            }

            // The point's nature code picks the text colour: "Z" and "C" each get a fixed colour,
            // and anything else uses tabColor.
            if (point.nature.equals("Z", true)) {
                findViewById<TextView>(R.id.tvPoint).setTextColor(Color.parseColor("#E15C4C"))
            } else if (point.nature.equals("C", true)) {
                findViewById<TextView>(R.id.tvPoint).setTextColor(Color.parseColor("#ECAA41"))
            } else {
                findViewById<TextView>(R.id.tvPoint)
                    .setTextColor(getColor(R.color.tabColor))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs outside the try, so each new point opens scrolled to the top even if filling the
        // fields failed.
        findViewById<NestedScrollView>(R.id.nestedScrollView).smoothScrollTo(
            0,
            0
        )
    }

    /**
     * Opens a picker at today's date. The chosen date is written to btnDueDate, and sDueDate is
     * copied from the button text so the two match. The listener adds one to mm because the
     * picker's month is zero-based.
     */
    fun selectDueDate(v: View?) {
        val cal = Calendar.getInstance()

        val y = cal[Calendar.YEAR]
        val m = cal[Calendar.MONTH]
        val d = cal[Calendar.DAY_OF_MONTH]
        val selector = DatePickerDialog(
            this@vActionPlanActivity, R.style.DialogTheme,
            { view, yy, mm, dd ->
                findViewById<TextView>(R.id.btnDueDate).text =(yy.toString() + "-" + Common.convertString(mm + 1) + "-" + Common.convertString(dd))
                sDueDate = findViewById<TextView>(R.id.btnDueDate).text.toString() }, y, m, d
        )

        selector.show()
    }

    /**
     * showNote and hideNote only toggle the llNote panel; no state changes.
     */
    fun showNote(v: View?) {
        findViewById<View>(R.id.llNote).visibility = View.VISIBLE
    }

    fun hideNote(v: View?) {
        findViewById<View>(R.id.llNote).visibility = View.GONE
    }

    /**
     * Sends "Previous" with an empty corrective action. The result callback steps back one point
     * and reloads it. The progress call is wrapped so a failure to show it does not stop the save.
     */
    fun previous(v: View?) {
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        saveActionPlan("Previous", "")
    }

    /**
     * next and skip send the same "Next" action with empty text, so they move forward the same
     * way.
     */
    fun next(v: View?) {
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        saveActionPlan("Next", "")
    }

    /**
     * The corrective action is trimmed of every character up to the space, and must be non-empty;
     * a due date must also be chosen. If either check fails, a toast shows and focus moves to the
     * missing field. No progress box is shown then, so nothing has to be dismissed.
     */
    fun save(v: View?) {
        if (findViewById<EditText>(R.id.etCorrectiveAction).text.toString().trim {
                it <= ' '
            }.equals("", true)) {
            Common.showToast(context, getString(R.string.eCap))
            findViewById<EditText>(R.id.etCorrectiveAction).requestFocus()
            return
        } else if (sDueDate.equals("", true)) {
            Common.showToast(context, getString(R.string.sDueDate))
            findViewById<View>(R.id.btnDueDate).requestFocus()
            return
        }

        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        saveActionPlan(
            "Save", findViewById<EditText>(R.id.etCorrectiveAction).text.toString().trim { it <= ' ' })
    }

    fun skip(v: View?) {
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        saveActionPlan("Next", "")
    }

    private var caAdapter: GridAdapter? = null
    private var caPointAdapter: GridAdapter? = null
    /**
     * Builds fresh adapters over the same two lists on every start. The point adapter passes true
     * so its remove icons stay hidden. The grids are sized here because onStart runs before
     * onResume.
     */
    override fun onStart() {
        super.onStart()

        gvPictures = findViewById(R.id.gvPictures)

        caAdapter = GridAdapter(this@vActionPlanActivity, R.layout.audit_picture, R.id.ivPicture, sPictures, false)
        gvPictures?.adapter = caAdapter
        //Point content
        gvPointPictures = findViewById(R.id.gvPointPictures)
        caPointAdapter = GridAdapter(this@vActionPlanActivity, R.layout.audit_picture, R.id.ivPicture, sPointPictures, true)
        gvPointPictures?.adapter = caPointAdapter
        refreshPointPicturesGrid()
        refreshPicturesGrid()
    }

    /**
     * Recomputes fAppDir on every resume, passing !isReport. Only the first resume shows progress
     * and posts getPointDetails to the main thread after a 500 ms delay.
     */
    override fun onResume() {
        super.onResume()

        val audit = !isReport

        fAppDir = File(Common.getAuditDir(applicationContext, auditCode, audit))
        refreshPointPicturesGrid()
        refreshPicturesGrid()

        if (bNewActivity) {
            try {
                progressBox.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val handler = Handler()
            handler.postDelayed({ getPointDetails() }, 500)

            bNewActivity = false
        }
    }

    /**
     * Runs SaveActionPlanFunction through Common.executeAsyncTask and expects a JSON reply
     * carrying Status and Action. On OK the corrective text, due date, pending picture and both
     * lists are cleared before moving. Next or Save advances one point and Previous goes back one,
     * except that Next or Save on the last point finishes the activity. Example: 3 points at index
     * 2, Save finishes; Previous at index 2 goes to 1. A non-OK reply or a parse error shows a
     * retry toast, leaves the index and fields as they are, and dismisses the progress.
     */
    private fun saveActionPlan(sAction: String?, sCorrectiveAction: String) {
        Common.executeAsyncTask(
            lifecycleScope,
            SaveActionPlanCallback,
            SaveActionPlanFunction(sAction!!, this,sCorrectiveAction),
            { result: String ->
                run {
                    try {
                        val response = JSONObject(result)

                        if (response.getString("Status").equals("OK", true)) {
                            findViewById<EditText>(R.id.etCorrectiveAction).setText("")
                            sDueDate = ""
                            sPicture = ""
                            sPointPictures.clear()
                            sPictures.clear()
                            refreshPointPicturesGrid()
                            refreshPicturesGrid()
                            //Updating data
                            if (iCurrentPoint != iTotalAuditPoints - 1
                                || response.getString("Action").equals("Previous", true)
                            ) {
                                // Both Next and Save advance, so the only difference is the saved
                                // toast; getPointDetails then reloads the new point.
                                if (response.getString("Action").equals("Next", true)
                                    || response.getString("Action")
                                        .equals("Save", true)
                                ) {
                                    iCurrentPoint++
                                } else if (response.getString("Action").equals(
                                        "Previous",
                                        true
                                    )
                                ) {
                                    iCurrentPoint--
                                }

                                if (response.getString("Action").equals("Save", true)) {
                                    Toast.makeText(
                                        baseContext,
                                        "Action Plan Saved!",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                getPointDetails()
                                // The progress box stays until the point details are loaded
                                return@run
                            } else {
                                // Finishing falls through to the dismissal below, because
                                // getPointDetails is not called on this path.
                                finish()
                            }
                        } else {
                            Common.showToast(context, getString(R.string.errorRetry))
                        }
                    } catch (e: Exception) {
                        Common.showToast(context, getString(R.string.errorRetry))
                    }

                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * The background lambda reads the current point's two JSON files when not in report mode.
     * point-<id>.txt supplies the status, remarks and point documents; map-<id>.txt supplies the
     * status, corrective action, due date and plan documents. The map file is read second, so its
     * ReviewStatus wins. Errors are caught and the returned Status is always OK. Documents holds a
     * count stored as text: "2" reads Document0 and Document1.
     */
    private fun getPointDetails() {
        Common.executeAsyncTask(lifecycleScope,
            NoOpGetPointDetails,
            {
                var sRemarks = ""
                var sCorrectiveAction = ""

                try {
                    //Reading saved point details
                    if (!intent.hasExtra("Report")) {
                        val fPoint = File(
                            Common.getAuditDir(applicationContext, auditCode, !intent.hasExtra("Report")),
                            "point-" + aAuditPoints[iCurrentPoint].id + ".txt"
                        )

                        if (fPoint.exists()) {
                            val sContent = Common.readAuditFile(context, auditCode, fPoint.name)

                            if (!sContent.equals("", true)) {
                                val joParams = JSONObject(sContent.toString())
                                sReviewStatus = joParams.getString("Status")
                                sRemarks = joParams.getString("Remarks")

                                sPointPictures.clear()
                                val iPictures = Integer.valueOf(joParams.getString("Documents"))
                                for (i in 0 until iPictures) {
                                    sPointPictures.add(joParams.getString("Document$i"))
                                }
                            }
                        }
                    }

                    //Reading saved action plan
                    if (!intent.hasExtra("Report")) {
                        val fMap = File(
                            Common.getAuditDir(applicationContext, auditCode, true),
                            "map-" + aAuditPoints[iCurrentPoint].id + ".txt"
                        )

                        if (fMap.exists()) {
                            val sContent = Common.readAuditFile(context, auditCode, fMap.name)

                            if (!sContent.equals("", true)) {
                                val joParams = JSONObject(sContent.toString())
                                sReviewStatus = joParams.getString("ReviewStatus")
                                sCorrectiveAction = joParams.getString("CorrectiveAction")
                                sDueDate = joParams.getString("DueDate")

                                sPictures.clear()
                                val iPictures = Integer.valueOf(joParams.getString("Documents"))
                                for (i in 0 until iPictures) {
                                    sPictures.add(joParams.getString("Document$i"))
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Only the remarks and corrective action travel in the result; the status, due
                // date and picture lists are passed back through the shared fields.
                JSONObject()
                    .put("Status", "OK")
                    .put("Remarks", sRemarks)
                    .put("CorrectiveAction", sCorrectiveAction)
                    .toString()
            },
            { result: String ->
                run {
                    //Updating data
                    refreshPointPicturesGrid()
                    refreshPicturesGrid()
                    updateStats()
                    // rlRoot becomes visible here, after the first point has been loaded.
                    findViewById<View>(R.id.rlRoot).visibility = View.VISIBLE

                    // tvPics shows when the point has no documents of its own.
                    if (sPointPictures.size == 0) {
                        findViewById<View>(R.id.tvPics).visibility = View.VISIBLE
                    } else {
                        findViewById<View>(R.id.tvPics).visibility = View.GONE
                    }

                    // Two status chains run in turn. The first handles "NA", "N" and "Y"; the
                    // second handles "NA", "0" and "1", turning "0" into "N". A status matching
                    // neither chain leaves the buttons and flags as they were.
                    if (sReviewStatus.equals("NA", true)
                    ) {
                        checkFailed[0] = true
                        checkPassed[0] = false
                        checkPending[0] = false

                        btnFailed?.isActivated = true
                        btnPending?.isActivated = false
                        btnPassed?.isActivated = false

                        btnPassed?.contentDescription = ""
                        btnFailed?.contentDescription = "F"
                        btnPending?.contentDescription = ""
                    } else if (sReviewStatus.equals("N", true)) {
                        checkPending[0] = true
                        checkPassed[0] = false
                        checkFailed[0] = false
                        btnPending?.isActivated = true
                        btnPassed?.isActivated = false
                        btnFailed?.isActivated = false

                        btnPassed?.contentDescription = ""
                        btnFailed?.contentDescription = ""
                        btnPending?.contentDescription = "H"
                    } else if (sReviewStatus.equals("Y", true)
                    ) {
                        checkPassed[0] = true
                        checkFailed[0] = false
                        checkPending[0] = false
                        btnPassed?.isActivated = true
                        btnPending?.isActivated = false
                        btnFailed?.isActivated = false

                        btnPassed?.contentDescription = "P"
                        btnFailed?.contentDescription = ""
                        btnPending?.contentDescription = ""
                    }
                    if (sReviewStatus.equals("NA", true)
                    ) {
                        checkFailed[0] = true
                        checkPassed[0] = false
                        checkPending[0] = false

                        btnFailed?.isActivated = true
                        btnPending?.isActivated = false
                        btnPassed?.isActivated = false

                        btnPassed?.contentDescription = ""
                        btnFailed?.contentDescription = "F"
                        btnPending?.contentDescription = ""
                    } else if (sReviewStatus.equals("0", true)) {
                        checkPending[0] = true
                        checkPassed[0] = false
                        checkFailed[0] = false
                        btnPending?.isActivated = true
                        btnPassed?.isActivated = false
                        btnFailed?.isActivated = false

                        sReviewStatus = "N"

                        btnPassed?.contentDescription = ""
                        btnFailed?.contentDescription = ""
                        btnPending?.contentDescription = "H"
                    } else if (sReviewStatus.equals(
                            "1",
                            true
                        )
                    ) {
                        checkPassed[0] = true
                        checkFailed[0] = false
                        checkPending[0] = false
                        btnPassed?.isActivated = true
                        btnPending?.isActivated = false
                        btnFailed?.isActivated = false

                        btnPassed?.contentDescription = "P"
                        btnFailed?.contentDescription = ""
                        btnPending?.contentDescription = ""
                    }

                    try {
                        val objData = JSONObject(result)

                        // An empty remarks, due date or corrective action gets placeholder text
                        // instead. The editable field and the read-only tvCorrectiveAction are
                        // both filled from the same value.
                        if (objData.getString("Status").equals("OK", true)) {
                            findViewById<TextView>(R.id.tvRemarks).text = if (objData.getString("Remarks").equals("", true)) getString(R.string.noRemarksGiven) else objData.getString("Remarks")
                            findViewById<EditText>(R.id.etCorrectiveAction).setText(objData.getString("CorrectiveAction"))
                            findViewById<Button>(R.id.btnDueDate).text = if (sDueDate.equals("", true)) getString(R.string.select) else sDueDate
                            findViewById<TextView>(R.id.tvCorrectiveAction).text = objData.getString("CorrectiveAction")

                            if (objData.getString("CorrectiveAction").equals("", true))
                                findViewById<TextView>(R.id.tvCorrectiveAction).text = getString(R.string.noCapAdded)

                        }
                    } catch (e: Exception) {
                        Common.showToast(context, getString(R.string.errorRetry))
                    }

                    // Dismisses the progress shown by onResume or carried over from a successful
                    // saveActionPlan.
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Does nothing if fAppDir does not exist. StrictMode.disableDeathOnFileUriExposure is called
     * by reflection, and any failure is ignored. The capture target is named from the current
     * epoch milliseconds and exposed through FileProvider. Write and read grants let the camera
     * app fill the file; onActivityResult handles the result under CAMERA_PHOTO.
     */
    fun takePhoto(v: View?) {
        //If picture directory exists
        if (fAppDir!!.exists()) {
            try {
                val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                m.invoke(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            sPicture = System.currentTimeMillis().toString() + ".jpg"

            val file = File(fAppDir, sPicture)
            val uriForFile = FileProvider.getUriForFile(
                this,
                "com.melnetro.qbeta.fileprovider",
                file
            )

            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile)
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivityForResult(takePictureIntent, CAMERA_PHOTO)
        }
    }

    fun pickPhoto(v: View?) {
        showGallery()
    }

    /**
     * The request codes 1001, 1002 and ATTACHMENT (1003) tell onActivityResult which flow a result
     * belongs to.
     */
    val CAMERA_PHOTO = 1001
    val GALLERY_PHOTO = 1002
    /**
     * The type is set to all files, while EXTRA_MIME_TYPES narrows the offer to JPEG and PNG.
     * Local content only, single selection. setData checks the extension again after the pick.
     */
    private fun showGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val mimeTypes = arrayOf("image/jpeg", "image/jpg", "image/png")
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, GALLERY_PHOTO)
    }

    /**
     * A single result URI goes to setData; otherwise each clip item is handled in turn. Any
     * exception shows the validPic toast.
     */
    private fun setGalleryImage(data: Intent) {
        try {
            val uri = data.data

            // if single image is selected
            if (uri != null) {
                setData(uri, 0, 1)
            } else {
                // if multiple image are selected
                val clipData = data.clipData
                if (clipData != null) {
                    val count = clipData.itemCount

                    // for iterating through all the selected images
                    for (j in 0 until count) {
                        val uri2 = clipData.getItemAt(j).uri
                        setData(uri2, j, count)
                    }
                }
            }
        } catch (e: Exception) {
            Common.showToast(this, getString(R.string.validPic))
        }
    }

    /**
     * Only names ending in jpg, png or jpeg, in any case, are accepted. The file at the resolved
     * path is rotated in place according to its EXIF orientation, then copied into the audit
     * directory. The copy's name is prefixed with the seconds since midnight: at 14:05:09, 3600*14
     * + 60*5 + 9 = 50709, giving 50709_photo.jpg. The source path is then deleted, the copy gets a
     * location tag, and its absolute path is added once.
     */
    private fun setData(uri: Uri, j: Int, count: Int) {
        try {
            //Getting file info
            val sFileName = Common.getFileName(this, uri)
            var sFilePath: String?
            sFilePath = Common.getFilePath(this, uri)

            if (!sFileName!!.lowercase(Locale.getDefault()).endsWith(".jpg")
                && !sFileName.lowercase(Locale.getDefault())
                    .endsWith(".png")
                && !sFileName.lowercase(Locale.getDefault())
                    .endsWith(".jpeg")
            ) {
                Common.showToast(context, this.getString(R.string.validFile))
                return
            }

            //Rotating image
            val fOldFile = File(sFilePath)
            if (fOldFile.exists()) {
                try {
                    val ei = ExifInterface(fOldFile.absolutePath)
                    val orientation = ei.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED
                    )

                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> {
                            Common.rotateImage(fOldFile, 90F)
                        }

                        ExifInterface.ORIENTATION_ROTATE_180 -> {
                            Common.rotateImage(fOldFile, 180F)
                        }

                        ExifInterface.ORIENTATION_ROTATE_270 -> {
                            Common.rotateImage(fOldFile, 270F)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (fOldFile.exists()) {
                val fAuditDir = File(Common.getAuditDir(applicationContext, auditCode, true))
                val time = Date()
                val iSeconds =
                    3600 * time.hours + 60 * time.minutes + time.seconds
                val sPicture = iSeconds.toString() + "_" + fOldFile.name
                val fNewFile = File(fAuditDir, sPicture)
                if (!sPictures.contains(fNewFile.name)) {
                    Common.copyFile(fOldFile, fNewFile)
                }
                fOldFile.delete()

                Common.setLocationTag(fNewFile)

                if (!sPictures.contains(fNewFile.absolutePath)) {
                    sPictures.add(fNewFile.absolutePath)
                }
            }

            if (caAdapter != null) caAdapter!!.notifyDataSetChanged()
            refreshPicturesGrid()
        } catch (e: Exception) {
            Common.showToast(this, getString(R.string.validPic))
        }
    }

    /**
     * Works like showGallery, but offers the mimeTypes list and returns under ATTACHMENT.
     */
    fun pickFile(v: View?) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, ATTACHMENT)
    }

    /**
     * Same single-or-multiple dispatch as setGalleryImage, sending each URI to setDataA.
     */
    private fun setAttachmentData(data: Intent) {
        val uri = data.data

        // if single file is selected
        if (uri != null) {
            setDataA(uri, 0, 1)
        } else {
            val clipData = data.clipData
            // if multiple files are selected
            if (clipData != null) {
                val count = clipData.itemCount
                // for iterating through all the selected files
                for (j in 0 until count) {
                    val uri2 = clipData.getItemAt(j).uri
                    setDataA(uri2, j, count)
                }
            }
        }
    }

    /**
     * In the check below, && binds tighter than ||, so a file is refused when its path is null or
     * when its name ends in none of the listed extensions. An accepted name is stripped by the
     * regex, so "My Report (1).pdf" becomes "MyReport1.pdf". It is then prefixed with seconds
     * since midnight, as in setData, and copied into the audit directory. The copy is recorded in
     * customs and sPictures, and the source path is deleted.
     */
    private fun setDataA(uri: Uri, j: Int, count: Int) {
        //Getting file info
        val sFileName = Common.getFileName(this, uri)
        var sFilePath: String?
        sFilePath = Common.getFilePath(this, uri)

        // Allowed attachment extensions; a missing path is refused as an invalid file.
        if (sFilePath == null
            || !sFileName.lowercase(Locale.getDefault()).endsWith(".pdf")
            && !sFileName.lowercase(Locale.getDefault())
                .endsWith(".xlsx")
            && !sFileName.lowercase(Locale.getDefault())
                .endsWith(".xls")
            && !sFileName.lowercase(Locale.getDefault())
                .endsWith(".docx")
            && !sFileName.lowercase(Locale.getDefault())
                .endsWith(".doc")
            && !sFileName.lowercase(Locale.getDefault())
                .endsWith(".pptx")
            && !sFileName.lowercase(Locale.getDefault())
                .endsWith(".ppt")
            && !sFileName.lowercase(Locale.getDefault())
                .endsWith(".zip")
            && !sFileName.lowercase(Locale.getDefault())
                .endsWith(".rar")
        ) {
            Common.showToast(context, getString(R.string.validFile))
            return
        }
        val information =
            Information()

        val sFileA = sFileName.replace("[^A-Za-z0-9-.]".toRegex(), "")

        val fInfoDir = File(Common.getAuditDir(applicationContext, auditCode, true))

        val time = Date()
        val iSeconds = 3600 * time.hours + 60 * time.minutes + time.seconds
        val sFilePathA: String = iSeconds.toString() + "_" + sFileA
        val fNewFile = File(sFilePath)
        val fInfoFile = File(fInfoDir, sFilePathA)

        Common.copyFile(fNewFile, fInfoFile)

        information.setFileName(fInfoFile.name)
        information.setPath(fInfoFile.absolutePath)

        customs.add(Custom(fInfoFile.absolutePath, fInfoFile.name
            ))

        sPictures.add(fInfoFile.absolutePath)

        if (caAdapter != null) caAdapter!!.notifyDataSetChanged()
        refreshPicturesGrid()

        fNewFile.delete()
    }

    /**
     * Results other than RESULT_OK are ignored. A camera result is rotated by EXIF, then resized
     * into the audit directory under the same name, limited by Common.MISC_IMG_MAX_SIZE. The
     * resized copy is location-tagged and added to sPictures. Gallery and attachment results
     * assert that data is non-null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_PHOTO) {
                if (sPicture != null && !sPicture.equals("", true)) {
                    val fTakenPicture = File(fAppDir, sPicture)

                    if (fTakenPicture.exists()) {
                        //Rotating image
                        try {
                            val ei = ExifInterface(fTakenPicture.absolutePath)
                            val orientation = ei.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED
                            )

                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> {
                                    Common.rotateImage(fTakenPicture, 90F)
                                }

                                ExifInterface.ORIENTATION_ROTATE_180 -> {
                                    Common.rotateImage(fTakenPicture, 180F)
                                }

                                ExifInterface.ORIENTATION_ROTATE_270 -> {
                                    Common.rotateImage(fTakenPicture, 270F)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        //Resizing and copying to audit directory
                        val fNewFile = File(
                            Common.getAuditDir(applicationContext, auditCode, true),
                            fTakenPicture.name
                        )
                        Common.resizeImage(fTakenPicture, fNewFile, Common.MISC_IMG_MAX_SIZE!!)

                        Common.setLocationTag(fNewFile)

                        sPictures.add(fNewFile.absolutePath)

                        if (caAdapter != null) caAdapter!!.notifyDataSetChanged()
                        refreshPicturesGrid()
                    }
                }
            } else if (requestCode == GALLERY_PHOTO) {
                setGalleryImage(data!!)
            } else if (requestCode == ATTACHMENT) {
                setAttachmentData(data!!)
            }
        }
    }

    /**
     * The grid gets one column per picture and a width of 150 dp per picture, converted to pixels
     * by the screen density; the height of -1 means MATCH_PARENT. Example: 3 pictures at density
     * 2.0 give 150*3*2.0 = 900 px. The container is hidden when the list is empty.
     */
    fun refreshPointPicturesGrid() {
        //This method will ensure the width of grid is equal to the total width of all images
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val dip = 150
        val scale = displayMetrics.density

        val linearLayoutParams =
            LinearLayout.LayoutParams((dip * sPointPictures.size * scale).toInt(), -1)
        gvPointPictures!!.layoutParams = linearLayoutParams

        gvPointPictures!!.numColumns = sPointPictures.size

        findViewById<View>(R.id.llPointPictures).visibility =
            if (sPointPictures.size == 0) View.GONE else View.VISIBLE
    }

    /**
     * Same sizing as refreshPointPicturesGrid, applied to sPictures, gvPictures and llPictures.
     */
    fun refreshPicturesGrid() {
        //This method will ensure the width of grid is equal to the total width of all images
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val dip = 150
        val scale = displayMetrics.density

        val linearLayoutParams =
            LinearLayout.LayoutParams((dip * sPictures.size * scale).toInt(), -1)
        gvPictures!!.layoutParams = linearLayoutParams

        gvPictures!!.numColumns = sPictures.size

        findViewById<View>(R.id.llPictures).visibility =
            if (sPictures.size == 0) View.GONE else View.VISIBLE
    }

    /**
     * Filters the attachment picker only. setDataA checks extensions separately, so a type
     * accepted here is still refused if its extension is not in that list.
     */
    var mimeTypes: Array<String> = arrayOf(
        "application/pdf",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/zip",
        "application/vnd.android.package-archive"
    )
    val ATTACHMENT: Int = 1003

    /**
     * Looks up each child view on first access and caches it. The holder is stored in the item
     * view's tag, so a recycled view skips the lookups.
     */
    private class ViewHolder(private val vGridItem: View?) {
        private var ivPicture: ImageView? = null
        private var ivRemove: ImageView? = null
        private var tvName: TextView? = null

        val picture: ImageView?
            get() {
                if (ivPicture == null) {
                    ivPicture = vGridItem!!.findViewById<View>(R.id.ivPicture) as ImageView
                }
                return ivPicture
            }

        val removeIcon: ImageView?
            get() {
                if (ivRemove == null) {
                    ivRemove = vGridItem!!.findViewById<View>(R.id.ivRemove) as ImageView
                }
                return ivRemove
            }

        val name: TextView?
            get() {
                if (tvName == null) {
                    tvName = vGridItem!!.findViewById<View>(R.id.tvName) as TextView
                }
                return tvName
            }
    }

    /**
     * An inner class, so getView can index sPictures or sPointPictures directly; bPoint picks the
     * list and hides the remove icon. The same list is passed to ArrayAdapter, which therefore
     * reports the matching count. Both adapters inflate R.layout.audit_picture themselves.
     */
    inner class GridAdapter(
        val mContext: Context,
        resource: Int,
        textViewResourceId: Int,
        objects: List<String>?,
        val bPoint: Boolean
    ) : ArrayAdapter<String?>(mContext, resource, textViewResourceId, objects!!) {
        /**
         * Every item is first reset to no_image, so a recycled view never shows the previous
         * item's image. PDFs get a PDF icon and other non-image files a generic icon. JPEG and PNG
         * files load through Glide, except in report mode, where the placeholder stays.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val holder: ViewHolder
            if (convertView == null) {
                val inflater =
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.audit_picture, null)

                holder = ViewHolder(convertView)
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }

            //Image item
            val vPicture = holder.picture!!
            vPicture.setImageResource(R.drawable.no_image)
            vPicture.contentDescription = position.toString()

            var sImageURL: String = if (bPoint) sPointPictures[position] else sPictures[position]
            if (sImageURL.startsWith("/")) {
                sImageURL = "$sImageURL"
            }

            vPicture.contentDescription = sImageURL

            if (sImageURL.lowercase(Locale.getDefault()).endsWith(".pdf")) {
                vPicture.setImageResource(R.drawable.icon_pdf)
            } else if (sImageURL.lowercase(Locale.getDefault()).endsWith(".jpg")
                || sImageURL.lowercase(Locale.getDefault()).endsWith(".jpeg")
                || sImageURL.lowercase(Locale.getDefault()).endsWith(".png")
            ) {

                if (!intent.hasExtra("Report")) {
                    val file = File(sImageURL)
                    Glide.with(this@vActionPlanActivity as FragmentActivity)
                        .load(file)
                        .into(vPicture)

                }

            } else {
                vPicture.setImageResource(R.drawable.icon_file)
            }

            //Name
            val vName = holder.name!!
            vName.text = File(sImageURL).name

            //Remove
            val vRemove = holder.removeIcon!!
            if (bPoint) {
                vRemove.visibility = View.GONE
            } else {
                vRemove.visibility = View.VISIBLE
                vRemove.contentDescription = position.toString()
                // The position is stored in the icon's content description and read back on click.
                // The file is deleted only when its path contains fAppDir; otherwise it is just
                // dropped from the list. The adapter is then notified and the grid resized.
                vRemove.setOnClickListener { v: View ->
                    val selectedItem = (v as ImageView).contentDescription.toString().toInt()
                    if (sPictures[selectedItem].contains(fAppDir!!.absolutePath)) {
                        val file = File(sPictures[selectedItem])

                        if (file.exists()) {
                            file.delete()
                        }
                    }
                    sPictures.removeAt(selectedItem)
                    if (caAdapter != null) caAdapter!!.notifyDataSetChanged()
                    refreshPicturesGrid()
                }
            }

            return convertView!!
        }
    }

    /**
     * item1 holds the copied attachment's absolute path and item2 its file name, as built in
     * setDataA.
     */
    data class Custom(
        val item1: String, val item2: String,

        )
}
