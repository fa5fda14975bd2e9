/*
 * Shows the weight-conformity checks for one audit as two lists of rows, fabric and piece, and
 * lets the user record an overall P, F or NA result with comments. Each row has five sample cells
 * coloured from saved per-sample files and, in report mode, from report data. onCreate reads the
 * audit code and mode from the intent and loads the data. init wires the buttons and restores the
 * saved result. onResume rebuilds both lists every time. setPass, setFail and setHold keep the
 * three selection flags, the button states and sResult in step, and saveData writes the result to
 * the same file getData reads.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Audits

import org.json.JSONObject

class WeightConformityActivity : BaseActivity() {
    /**
     * Set in onCreate from whether the intent carries a "Report" extra; it switches the screen to
     * read-only report mode.
     */
    var isReport = false
    var llViewMore: LinearLayout? = null
    var tvAuditCode: TextView? = null
    var llStyleColorsF: LinearLayout? = null
    var llStyleColorsP: LinearLayout? = null
    var auditData: Audits = Audits()
    var auditDataReport: AuditData = AuditData()
    private var sAuditCode: String = ""
    private var btnPassed: Button? = null
    private var btnFailed: Button? = null
    private var btnPending: Button? = null
    /**
     * Single-element arrays holding which of the three result buttons is currently selected;
     * exactly one is true after any set call.
     */
    private val checkPassed = booleanArrayOf(false)
    private val checkPending = booleanArrayOf(false)
    private val checkFailed = booleanArrayOf(false)
    /**
     * Stays empty until a button is pressed or getData restores a saved value; the save button
     * refuses to save while it is empty.
     */
    var sResult: String = "" //P/F/NA

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_weight_conformity)
        // The AuditCode extra is required; the !! throws when it is absent.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        isReport = intent.hasExtra("Report")
        if (isReport)
            // Report data is loaded only in report mode; otherwise the field keeps its default
            // empty AuditData.
            auditDataReport = Common.getReportAuditData(context, sAuditCode)
        auditData = Common.getAuditData(context, sAuditCode)
        init()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here rather than in onCreate means per-sample results saved in the details
        // screen show up when the user returns.
        addWeightConformity()
    }

    /**
     * Builds one row for a style/colour (and size, for piece rows) and appends it to
     * listStyleColors. isFabric hides the size column and picks which report list to read, and
     * index gives the serial shown, index + 1.
     */
    private fun addWeightConformity(
        isFabric: Boolean,
        listStyleColors: LinearLayout,
        index: Int,
        style: String,
        color: String,
        size: String,
        styleId: String,
        colorId: String,
        sizeId: String,
        upperTol: String,
        lowerTol: String,
        value: String,
        unit: String,
    ) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mLayout = inflater.inflate(R.layout.weight_conformity_style_color_model, null) as LinearLayout
        mLayout.findViewById<TextView>(R.id.tvSerial).text = (index + 1).toString()
        mLayout.findViewById<TextView>(R.id.tvStyle).text = style
        mLayout.findViewById<TextView>(R.id.tvColor).text = color
        if (!isFabric) {
            mLayout.findViewById<TextView>(R.id.tvSize).visibility = View.VISIBLE
            mLayout.findViewById<TextView>(R.id.tvSize).text = size
        }
        // 180 degrees is the arrow position the click handler below uses when the details are
        // collapsed, so the row starts in that state.
        mLayout.findViewById<ImageView>(R.id.ivToggle).animate().rotation(180f).start()
        mLayout.findViewById<View>(R.id.card).setOnClickListener {
            val visibility = mLayout.findViewById<View>(R.id.llDetails)
            if (visibility.visibility == View.VISIBLE) {
                mLayout.findViewById<ImageView>(R.id.ivToggle).animate().rotation(180f).start()
                Common.collapse(visibility)
            } else {
                mLayout.findViewById<ImageView>(R.id.ivToggle).animate().rotation(0f).start()
                Common.expand(visibility)
            }
        }

        // Slot 0 is a placeholder so each array can be indexed directly by the sample number 1 to
        // 5.
        val llSampleIds = intArrayOf(0, R.id.llSample1, R.id.llSample2, R.id.llSample3, R.id.llSample4, R.id.llSample5)
        val tvSampleIds = intArrayOf(0, R.id.tvSample1, R.id.tvSample2, R.id.tvSample3, R.id.tvSample4, R.id.tvSample5)
        val cvSampleIds = intArrayOf(0, R.id.cvSample1, R.id.cvSample2, R.id.cvSample3, R.id.cvSample4, R.id.cvSample5)
        var anyFailed = false
        var anyFound = false
        for (i in 1..5) {
            // For example, a fabric row with styleId 12 and colorId 7 has an empty sizeId, so
            // sample 3 reads "wc-data-12-7--3.txt".
            val filename = "wc-data-${styleId}-${colorId}-${sizeId}-$i.txt"
            val jsonString = Common.readAuditFile(context, sAuditCode, filename)
            // An empty string means no result is stored for this sample, so the cell keeps its
            // layout colours.
            if (jsonString != "") {
                try {
                    val jo = JSONObject(jsonString)
                    val result = jo.getString("Result")
                    if (result.equals("P", true)) {
                        mLayout.findViewById<CardView>(cvSampleIds[i]).setCardBackgroundColor(Color.parseColor("#2CAC73"))
                        mLayout.findViewById<TextView>(tvSampleIds[i]).setBackgroundColor(Color.parseColor("#2CAC73"))
                    } else if (result.equals("F", true)) {
                        mLayout.findViewById<CardView>(cvSampleIds[i]).setCardBackgroundColor(Color.parseColor("#E15C4C"))
                        mLayout.findViewById<TextView>(tvSampleIds[i]).setBackgroundColor(Color.parseColor("#E15C4C"))
                        // anyFailed is never reset inside the loop, so one failed sample keeps the
                        // row's result strip red. For example, samples P, F, P give red after
                        // sample 3.
                        anyFailed = true
                    }
                } catch (e: Exception) {
                    // A file that is not valid JSON or lacks "Result" is logged and the row strip
                    // is still coloured from anyFailed below.
                    e.printStackTrace()
                }
                if (anyFailed) {
                    mLayout.findViewById<View>(R.id.llResult).setBackgroundColor(Color.parseColor("#E15C4C"))
                } else {
                    mLayout.findViewById<View>(R.id.llResult).setBackgroundColor(Color.parseColor("#2CAC73"))
                }
            }
            //Report Weight Conformity
            if (isReport) {
                // Fabric rows read the fabric list and piece rows the piece list; the !! below
                // throws if report data has no such list.
                val data = if (isFabric) auditDataReport.weightConformity?.fabricWeight else auditDataReport.weightConformity?.pieceWeight
                data!!.forEach{
                    // Matching is case-insensitive on style, colour and size; fabric rows pass an
                    // empty size.
                    if (it.color.equals(color, true) && it.style.equals(style, true) && it.size.equals(size, true)) {
                        // anyFound marks that the report has any entry for this row, even if its
                        // sample number is not the current i, and it decides whether the row is
                        // added at the end.
                        anyFound = true
                        val sample = it.sample
                        val result = it.result
                        if (sample != null)
                            // Only the entry whose sample number equals the current i colours this
                            // cell. The whole report list is scanned once for each of the five
                            // samples.
                            if (i == sample) {
                                if (result.equals("P", true)) {
                                    mLayout.findViewById<CardView>(cvSampleIds[i]).setCardBackgroundColor(Color.parseColor("#2CAC73"))
                                    mLayout.findViewById<TextView>(tvSampleIds[i]).setBackgroundColor(Color.parseColor("#2CAC73"))
                                    // The contentDescription tag records the report result on the
                                    // cell, and the click handler below reads it.
                                    mLayout.findViewById<LinearLayout>(llSampleIds[i]).contentDescription = "P"
                                } else if (result.equals("F", true)) {
                                    mLayout.findViewById<CardView>(cvSampleIds[i]).setCardBackgroundColor(Color.parseColor("#E15C4C"))
                                    mLayout.findViewById<TextView>(tvSampleIds[i]).setBackgroundColor(Color.parseColor("#E15C4C"))
                                    mLayout.findViewById<LinearLayout>(llSampleIds[i]).contentDescription = "F"
                                    anyFailed = true
                                }
                                if (anyFailed) {
                                    mLayout.findViewById<View>(R.id.llResult).setBackgroundColor(Color.parseColor("#E15C4C"))
                                } else {
                                    mLayout.findViewById<View>(R.id.llResult).setBackgroundColor(Color.parseColor("#2CAC73"))
                                }
                            }
                    }
                }
            }

            mLayout.findViewById<LinearLayout>(llSampleIds[i]).setOnClickListener {
                if (isReport) {
                    var dataAvailable = false
                    try { //Disable if Data not Available
                        // In report mode a cell opens the details screen only when its
                        // contentDescription is not the empty string; otherwise a toast is shown
                        // instead.
                        dataAvailable = !mLayout.findViewById<LinearLayout>(llSampleIds[i]).contentDescription.toString().equals("", true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (!dataAvailable) {
                        Common.showToast(context, getString(R.string.Datanotavailable))
                        return@setOnClickListener
                    }
                }
                // Passes the row's identifiers, tolerances, value and unit so the details screen
                // can find and grade the same sample.
                val intent = Intent(applicationContext, WeightConformityDetailsActivity::class.java)
                intent.run {
                    putExtra("AuditCode", sAuditCode)
                    putExtra("Style", style)
                    putExtra("StyleId", styleId)
                    putExtra("Color", color)
                    putExtra("ColorId", colorId)
                    putExtra("Size", size)
                    putExtra("SizeId", sizeId)
                    putExtra("LowerTolerance", lowerTol)
                    putExtra("UpperTolerance", upperTol)
                    putExtra("Value", value)
                    putExtra("Unit", unit)
                    if (isReport) {
                        putExtra("AuditCode", sAuditCode)
                        putExtra("Report", true)
                    }
                    // The sample is taken from the cell's displayed text, not from the loop index.
                    putExtra("Sample", mLayout.findViewById<TextView>(tvSampleIds[i]).text.toString())
                    putExtra("Fabric", isFabric)
                }
                startActivity(intent)
            }
        }
        // In report mode a row is shown only if some report entry matched it; otherwise every row
        // is shown.
        if (isReport) {
            if (anyFound)
                listStyleColors.addView(mLayout)
        } else
            listStyleColors.addView(mLayout)
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        btnPassed = findViewById(R.id.btnPassed)
        btnFailed = findViewById(R.id.btnFailed)
        btnPending = findViewById(R.id.btnNa)
        llViewMore = findViewById(R.id.llViewMore)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llStyleColorsF = findViewById(R.id.llStyleColorsF)
        llStyleColorsP = findViewById(R.id.llStyleColorsP)
        // Shows the audit code after the localised label.
        tvAuditCode!!.text = "${getString(R.string.inspectionCode)} $sAuditCode"
        if (!isReport)
            // The view-more panel is filled only when editing, not in report mode.
            Common.setViewMore(context, llViewMore!!, auditData)
        val focusedView = findViewById<View?>(R.id.nestedScrollView)
        // Asks the scroll view's parent to give the scroll view itself focus as the child that
        // gets focus.
        focusedView!!.parent.requestChildFocus(focusedView, focusedView)

        btnPassed!!.setOnClickListener {
            // Pressing an already selected button does nothing; the set calls also deselect the
            // other two.
            if (!checkPassed[0]) {
                setPass()
            }
        }

        btnPending!!.setOnClickListener {
            if (!checkPending[0]) {
                setHold()
            }
        }

        btnFailed!!.setOnClickListener {
            if (!checkFailed[0]) {
                setFail()
            }
        }

        findViewById<View>(R.id.btnSave).setOnClickListener {
            if (sResult.equals("", true)) {
                Common.showToast(context, getString(R.string.pleaseselectresultfirst))
                return@setOnClickListener
            }
            saveData()
        }
        // getData runs before the report branch, so in report mode the report's result and
        // comments overwrite anything restored from the local file.
        getData()
        if (isReport) {
            btnFailed!!.isEnabled = false
            btnPassed!!.isEnabled = false
            btnPending!!.isEnabled = false
            // Any audit result other than P or F, including a missing one, is shown as NA.
            if ("P".equals(auditDataReport.weightConformity?.auditResult, true))
                setPass()
            else if ("F".equals(auditDataReport.weightConformity?.auditResult, true))
                setFail()
            else
                setHold()

            findViewById<EditText>(R.id.etComments).setText(auditDataReport.weightConformity?.comments ?: "")
            if (auditDataReport.weightConformity?.comments == "")
                findViewById<EditText>(R.id.etComments).setText(getString(R.string.noCommentsAdded))
            findViewById<EditText>(R.id.etComments).isFocusable = false
            findViewById<EditText>(R.id.etComments).isEnabled = false
            findViewById<Button>(R.id.btnSave).visibility = View.GONE
        }
    }

    private fun getData() {
        // Restores the overall result and comments that saveData wrote; an empty string means
        // nothing was saved yet.
        val jsonString = Common.readAuditFile(context, sAuditCode, "weight-conformity.txt")
        if (jsonString != "") {
            try {
                val jo = JSONObject(jsonString)
                findViewById<EditText>(R.id.etComments).setText(jo.getString("Comments"))
                sResult = jo.getString("Result")
                if (sResult.equals("P", true))
                    setPass()
                else if (sResult.equals("F", true))
                    setFail()
                else if (sResult.equals("NA", true))
                    // A stored result other than P, F or NA leaves all buttons unselected, while
                    // sResult still holds that value.
                    setHold()
            } catch (e: Exception) {
                // Invalid JSON or a missing "Comments" or "Result" key leaves whatever was set
                // before the failure.
                e.printStackTrace()
            }
        }
    }

    /**
     * Writes the overall result with the user id, audit code, timestamp and comments as one JSON
     * object into weight-conformity.txt, the file getData reads on the next visit.
     */
    private fun saveData() {
        try {
            val mJsonObject = JSONObject()
            val loginJSON = Common.getLoginData(context)
            val userId = loginJSON.data?.loginData?.user?.id
            mJsonObject.put("User", userId.toString())
            mJsonObject.put("AuditCode", sAuditCode)
            mJsonObject.put("DateTime", Common.getDateTime())
            mJsonObject.put("Comments", findViewById<EditText>(R.id.etComments).text.toString())
            mJsonObject.put("Result", sResult)
            // When the write returns false or throws, the screen stays open with no success
            // toast.
            if (!Common.writeAuditFile(context, mJsonObject.toString(), sAuditCode, "weight-conformity.txt", true, true, true))
                return
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception while building or writing also returns before the success toast.
            return
        }
        Common.showToast(context, getString(R.string.dataSavedSuccessfully))
        // The screen closes only after a successful write.
        finish()
    }

    /**
     * setPass, setFail and setHold share one pattern: set one flag, clear the other two, mirror
     * all three onto the buttons' activated state, then store the result code in sResult.
     */
    private fun setPass() {
        checkPassed[0] = true
        checkFailed[0] = false
        checkPending[0] = false
        btnPassed!!.isActivated = checkPassed[0]
        btnPending!!.isActivated = checkPending[0]
        btnFailed!!.isActivated = checkFailed[0]
        sResult = "P"
        btnPassed!!.contentDescription = "P"
    }

    private fun setFail() {
        checkFailed[0] = true
        checkPassed[0] = false
        checkPending[0] = false
        btnPassed!!.isActivated = checkPassed[0]
        btnPending!!.isActivated = checkPending[0]
        btnFailed!!.isActivated = checkFailed[0]
        sResult = "F"
        btnPassed!!.contentDescription = "F"
    }

    private fun setHold() {
        checkPending[0] = true
        checkPassed[0] = false
        checkFailed[0] = false
        btnPassed!!.isActivated = checkPassed[0]
        btnPending!!.isActivated = checkPending[0]
        btnFailed!!.isActivated = checkFailed[0]
        sResult = "NA"
        btnPassed!!.contentDescription = "NA"
    }

    /**
     * Both containers are cleared first because this runs on every onResume; without it rows would
     * be added again each time.
     */
    private fun addWeightConformity() {
        llStyleColorsF?.removeAllViews()
        llStyleColorsP?.removeAllViews()
        // Fabric rows pass an empty size and sizeId, so they have no size column and their file
        // names carry an empty size part.
        for (i in 0 until auditData.weightConformity?.fabricWeightConformity!!.size) {
            addWeightConformity(
                true,
                llStyleColorsF!!,
                i,
                auditData.weightConformity?.fabricWeightConformity!![i].style!!.name!!,
                auditData.weightConformity?.fabricWeightConformity!![i].color!!.name!!,
                "", auditData.weightConformity?.fabricWeightConformity!![i].style?.id.toString(),
                auditData.weightConformity?.fabricWeightConformity!![i].color?.id.toString(), "",
                auditData.weightConformity?.fabricWeightConformity!![i].upperTolerance.toString(),
                auditData.weightConformity?.fabricWeightConformity!![i].lowerTolerance.toString(),
                auditData.weightConformity?.fabricWeightConformity!![i].value.toString(),
                 auditData.weightConformity?.fabricWeightConformity!![i].unit.toString()
            )
        }
        // Piece rows also pass the size name and id, so each size gets its own row and its own
        // sample files.
        for (i in 0 until auditData.weightConformity?.pieceWeightConformity!!.size) {
            addWeightConformity(false, llStyleColorsP!!, i,
                auditData.weightConformity?.pieceWeightConformity!![i].style!!.name!!,
                auditData.weightConformity?.pieceWeightConformity!![i].color!!.name!!,
                auditData.weightConformity?.pieceWeightConformity!![i].size!!.name!!,
                auditData.weightConformity?.pieceWeightConformity!![i].style?.id.toString(),
                auditData.weightConformity?.pieceWeightConformity!![i].color?.id.toString(),
                auditData.weightConformity?.pieceWeightConformity!![i].size?.id.toString(),
                auditData.weightConformity?.pieceWeightConformity!![i].upperTolerance.toString(),
                auditData.weightConformity?.pieceWeightConformity!![i].lowerTolerance.toString(),
                auditData.weightConformity?.pieceWeightConformity!![i].value.toString(),
                auditData.weightConformity?.pieceWeightConformity!![i].unit.toString()
            )
        }
        //If Report then check if any data found and any data headings should be displayed
        if (isReport) {
            //Set if any piece weight result shown
            if (llStyleColorsP != null)
                // In report mode, a section whose rows were all skipped for lack of report data
                // has its heading hidden.
                if (llStyleColorsP?.childCount!! == 0)
                    findViewById<View>(R.id.llPieceWeightConformity).visibility = View.GONE
            //Set if any fabric weight result shown
            if (llStyleColorsF != null)
                if (llStyleColorsF?.childCount!! == 0)
                    findViewById<View>(R.id.llFabricWeightConformity).visibility = View.GONE
        }
    }
}
