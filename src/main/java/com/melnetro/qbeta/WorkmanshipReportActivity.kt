/*
 * Shows a read-only workmanship report for one audit, or its overall conclusion, by building rows
 * at run time inside the llParent container. onCreate reads the audit code from the launching
 * intent, loads the audit data through Common, keeps the brand logo and code, then calls init.
 * init binds the header views and then calls setAvailableData. That method branches on the Overall
 * intent extra: setOverall adds five fixed result rows; otherwise it adds one row per workmanship
 * field, then one row per checklist item in position order. Every row is a fresh inflation of the
 * same checklist_view_model layout, with only the blocks that row's kind needs made visible.
 */
package com.melnetro.qbeta

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.melnetro.qbeta.models.AuditData

/**
 * Holds the loaded audit and the views the report writes to; all of it is filled in by onCreate
 * and init before any row is built.
 */
class WorkmanshipReportActivity : BaseActivity() {

    /**
     * Brand logo reference taken from the loaded audit and handed to Common.setPicture.
     */
    var sLogo: String = ""
    /**
     * First holds the code from the intent, then is overwritten with the code carried by the
     * loaded audit, which is what the header shows.
     */
    var sAuditCode: String = ""
    /**
     * Empty default until onCreate replaces it with the loaded report data; every row builder
     * reads from it.
     */
    var auditData: AuditData = AuditData()
    /**
     * These view references stay null until init looks them up, so nothing may write through them
     * earlier.
     */
    var tvApprovedSamples: TextView?= null
    var tvTrimCard: TextView?= null
    var tvKnitted: TextView?= null
    var tvDyed: TextView?= null
    var tvCutting: TextView?= null
    var tvSewing: TextView?= null
    var tvFinishing: TextView?= null
    var tvPacked: TextView?= null
    var tvComments: TextView?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        // This BaseActivity overload takes the layout resource, so the content view exists before
        // any findViewById call below.
        super.onCreate(savedInstanceState, R.layout.activity_workmanship_report)

        // The non-null assertion makes a launch without an AuditCode extra throw here, before
        // anything is loaded.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        auditData = Common.getReportAuditData(context, sAuditCode)
        // A missing audit details, brand or logo throws here, before init runs, so no part of the
        // report is drawn.
        sLogo = auditData.auditDetails?.brand?.logo!!
        sAuditCode = auditData.auditCode!!
        // Must come last, because init and the row builders read auditData, sLogo and sAuditCode.
        init()
    }

    /** set available data as per the audit code */
    private fun setAvailableData() {
        // The trailing false is passed to Common.setPicture as given.
        Common.setPicture(context, sLogo, findViewById(R.id.ivBrand), false)

        // Only the presence of the Overall extra matters; its value is never read.
        if(intent.hasExtra("Overall")){
            findViewById<TextView>(R.id.tvActivityTitle).text = "Overall Conclusion"
            // In conclusion mode the additional comments block is hidden and tvComments is never
            // filled.
            findViewById<View>(R.id.llAdditionalComments).visibility = View.GONE
            // This call sits outside the try block below, so an exception thrown by setOverall is
            // not caught by that handler.
            setOverall()
        }else{
            // Any exception, including a failed non-null assertion on missing workmanship data,
            // ends row building at that point; rows already added stay on screen.
            try {
                val comments = auditData.workmanship?.comments!!
                // Checklist rows appear in ascending position order, while the field rows below
                // keep their list order.
                val checklist = auditData.workmanship?.checklist!!.sortedBy { it.position }

                // Both the literal text null and the empty string show the dashed placeholder; for
                // example, comments "null" displays as -----.
                if(comments.equals("null", ignoreCase = true))
                    tvComments!!.text = "-----"
                else if(comments.equals("", ignoreCase = true))
                    tvComments!!.text = "-----"
                else
                    tvComments!!.text = comments

                val fields = auditData.workmanship?.fields!!

                // Field rows are all appended to llParent before any checklist row.
                for (field in fields) {
                    val llParent = findViewById<LinearLayout>(R.id.llParent)
                    val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    // Inflating with a null parent means the row root's own layout attributes are
                    // not applied; addView then gives the row LinearLayout's default params.
                    val llCommon = inflater.inflate(R.layout.checklist_view_model, null) as LinearLayout

                    val title = field.name!!

                    val txtCommonTitleYN = llCommon.findViewById<TextView>(R.id.tvTitleYesNo)
                    val txtCommonNANoPassYes = llCommon.findViewById<TextView>(R.id.tvResult)
                    val vCommonYN = llCommon.findViewById<View>(R.id.vYesNo)
                    val llCommonYndX = llCommon.findViewById<LinearLayout>(R.id.llYesNo)

                    // Field rows show only the title and result block; the comment blocks keep
                    // whatever visibility the layout declares.
                    llCommonYndX.visibility = View.VISIBLE
                    vCommonYN.visibility = View.VISIBLE

                    txtCommonTitleYN.text = title
                    // The field value is shown as stored, with no code-to-label mapping as
                    // checklist items get.
                    txtCommonNANoPassYes.text = field.value
                    llParent.addView(llCommon)
                }
                for (cl in checklist) {
                    val llParent = findViewById<LinearLayout>(R.id.llParent)
                    val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val llCommon = inflater.inflate(R.layout.checklist_view_model, null) as LinearLayout

                    val title = cl.label!!

                    val txtCommonTitleYN = llCommon.findViewById<TextView>(R.id.tvTitleYesNo)
                    val txtCommonNANoPassYes = llCommon.findViewById<TextView>(R.id.tvResult)
                    val txtCommonDef = llCommon.findViewById<TextView>(R.id.tvCommentsCC)
                    val txtCommonDefTit = llCommon.findViewById<TextView>(R.id.tvTitleComments)
                    val llCommonDef = llCommon.findViewById<LinearLayout>(R.id.llCommentsCC)
                    val vCommonYN = llCommon.findViewById<View>(R.id.vYesNo)
                    val llCommonComments = llCommon.findViewById<LinearLayout>(R.id.llComments)
                    val txtCommonDefNormal = llCommon.findViewById<TextView>(R.id.tvComments)
                    val vCommonDef = llCommon.findViewById<View>(R.id.vComments)
                    val llCommonYndX = llCommon.findViewById<LinearLayout>(R.id.llYesNo)

                    // The type code, compared ignoring case, picks which blocks of the row appear
                    // and how the value is labelled. A null type throws and ends the loop through
                    // the catch below.
                    if(cl.type!!.equals("DD", ignoreCase = true)) {

                        llCommonYndX.visibility = View.VISIBLE
                        vCommonYN.visibility = View.VISIBLE

                        val comment = cl.value!!

                        txtCommonTitleYN.text = title
                        txtCommonNANoPassYes.text = comment

                        val description = cl.comments!!
                        // For DD the description text is still filled in, but its block is set to
                        // GONE, so only the title and the value show.
                        llCommonDef.visibility = View.GONE
                        if(description.equals("", ignoreCase = true))
                            txtCommonDef.text = "-----"
                        else
                            txtCommonDef.text = description
                    }
                    else if(cl.type!!.equals("DC", ignoreCase = true)) {
                        // DC follows the same steps as DD, except that the description block is
                        // visible.
                        llCommonYndX.visibility = View.VISIBLE
                        vCommonYN.visibility = View.VISIBLE

                        val comment = cl.value!!

                        txtCommonTitleYN.text = title
                        txtCommonNANoPassYes.text = comment

                        val description = cl.comments!!
                        llCommonDef.visibility = View.VISIBLE
                        if(description.equals("", ignoreCase = true))
                            txtCommonDef.text = "-----"
                        else
                            txtCommonDef.text = description
                    }
                    else if(cl.type!!.equals("CC", ignoreCase = true)) {
                        llCommonYndX.visibility = View.VISIBLE
                        vCommonYN.visibility = View.VISIBLE

                        // CC codes map to localized yes, no and not-applicable labels; any other
                        // code, for example X, shows an empty result.
                        var comment = cl.value!!
                        if(comment.equals("Y", ignoreCase = true))
                            comment = getString(R.string.yes)
                        else if(comment.equals("N", ignoreCase = true))
                            comment = getString(R.string.no)
                        else if(comment.equals("NA", ignoreCase = true))
                            comment = getString(R.string.lblNA)
                        else
                            comment = ""

                        txtCommonTitleYN.text = title
                        txtCommonNANoPassYes.text = comment

                        val description = cl.comments!!
                        // The description block is shown, and empty comments fall back to the
                        // dashed placeholder.
                        llCommonDef.visibility = View.VISIBLE
                        if(description.equals("", ignoreCase = true))
                            txtCommonDef.text = "-----"
                        else
                            txtCommonDef.text = description
                    }
                    else if(cl.type!!.equals("YN", ignoreCase = true) || cl.type!!.equals("CB", ignoreCase = true) || cl.type!!.equals("PF", ignoreCase = true)) {
                        // YN, CB and PF share one mapping and show no description block, even when
                        // comments exist.
                        llCommonYndX.visibility = View.VISIBLE
                        vCommonYN.visibility = View.VISIBLE

                        val comment = cl.value!!
                        txtCommonTitleYN.text = title

                        // Starts empty, so an unrecognized code such as Z leaves the result blank;
                        // for example, a value of p becomes PASS.
                        var newComment: String = ""
                        if (comment.equals("Y", ignoreCase = true))
                            newComment = getString(R.string.yes)
                        else if (comment.equals("N", ignoreCase = true))
                            newComment = getString(R.string.no)
                        else if (comment.equals("NA", ignoreCase = true))
                            newComment = getString(R.string.lblNA)
                        else if (comment.equals("P", ignoreCase = true))
                            // Unlike yes, no and NA, these three labels are fixed English text
                            // rather than string resources.
                            newComment = "PASS"
                        else if (comment.equals("F", ignoreCase = true))
                            newComment = "FAIL"
                        else if (comment.equals("A", ignoreCase = true))
                            newComment = "AWAITING"

                        txtCommonNANoPassYes.text = newComment
                    }else {
                        // Any other type becomes a comment-only row: the label is the comments
                        // title and cl.comments the body. The yes/no block keeps its layout
                        // default.
                        llCommonComments.visibility = View.VISIBLE
                        vCommonDef.visibility = View.VISIBLE

                        val comment = title
                        val description = cl.comments

                        txtCommonDefTit.text = comment
                        // A null comments value throws here and is handled by the catch below.
                        if(description!!.equals("", ignoreCase = true))
                            txtCommonDefNormal.text = "-----"
                        else
                            txtCommonDefNormal.text = description
                    }
                    llParent.addView(llCommon)
                }
            } catch (e: Exception) {
                // The failure is only logged, and the screen keeps whatever rows were built before
                // it.
                e.printStackTrace()
            }
        }
    }

    /**
     * Adds five result rows in a fixed order: conformity, packing and labeling, functionality,
     * safety and moisture check. Each run block repeats the same steps for one section of
     * overallResult, so a change to how a row is built has to be made in all five.
     */
    private fun setOverall() {
        run {
            val llParent = findViewById<LinearLayout>(R.id.llParent)
            val inflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val llCommon = inflater.inflate(R.layout.checklist_view_model, null) as LinearLayout
            val txtCommonTitleYN = llCommon.findViewById<TextView>(R.id.tvTitleYesNo)
            val txtCommonNANoPassYes = llCommon.findViewById<TextView>(R.id.tvResult)
            val txtCommonDef = llCommon.findViewById<TextView>(R.id.tvCommentsCC)
            val llCommonDef = llCommon.findViewById<LinearLayout>(R.id.llCommentsCC)
            val vCommonYN = llCommon.findViewById<View>(R.id.vYesNo)
            val llCommonYndX = llCommon.findViewById<LinearLayout>(R.id.llYesNo)

            llCommonYndX.visibility = View.VISIBLE
            vCommonYN.visibility = View.VISIBLE

            // A missing overallResult or conformity section throws from this non-null assertion.
            val result = auditData.overallResult?.conformity!!.result
            txtCommonTitleYN.text = getString(R.string.conformity)
            var comment = ""
            // Codes map ignoring case: P to pass, F to fail, H to hold. Any other code leaves the
            // result cell blank, so a result of h shows the hold label.
            if (result.equals("P", ignoreCase = true)) comment =
                getString(R.string.lblPass) else if (result.equals(
                    "F",
                    ignoreCase = true
                )
            ) comment = getString(R.string.lblFail) else if (result.equals("H", ignoreCase = true)
            ) comment = getString(R.string.lblHold)
            txtCommonNANoPassYes.text = comment
            val description = auditData.overallResult?.conformity!!.remarks
            // Every conclusion row shows its description block, and empty remarks display the
            // dashed placeholder.
            llCommonDef.visibility = View.VISIBLE
            if(description.equals("", ignoreCase = true)) txtCommonDef.text = "-----" else txtCommonDef.text =
                description
            llParent.addView(llCommon)
        }
        run {
            val llParent = findViewById<LinearLayout>(R.id.llParent)
            val inflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val llCommon = inflater.inflate(R.layout.checklist_view_model, null) as LinearLayout
            val txtCommonTitleYN = llCommon.findViewById<TextView>(R.id.tvTitleYesNo)
            val txtCommonNANoPassYes = llCommon.findViewById<TextView>(R.id.tvResult)
            val txtCommonDef = llCommon.findViewById<TextView>(R.id.tvCommentsCC)
            val llCommonDef = llCommon.findViewById<LinearLayout>(R.id.llCommentsCC)
            val vCommonYN = llCommon.findViewById<View>(R.id.vYesNo)
            val llCommonYndX = llCommon.findViewById<LinearLayout>(R.id.llYesNo)

            llCommonYndX.visibility = View.VISIBLE
            vCommonYN.visibility = View.VISIBLE

            // Same steps as the conformity row, reading the packing and labeling section instead.
            val result = auditData.overallResult?.packingLabeling!!.result
            txtCommonTitleYN.text = getString(R.string.packingLabeling)
            var comment = ""
            if (result.equals("P", ignoreCase = true)) comment =
                getString(R.string.lblPass) else if (result.equals(
                    "F",
                    ignoreCase = true
                )
            ) comment = getString(R.string.lblFail) else if (result.equals("H", ignoreCase = true)
            ) comment = getString(R.string.lblHold)
            txtCommonNANoPassYes.text = comment
            val description = auditData.overallResult?.packingLabeling!!.remarks
            llCommonDef.visibility = View.VISIBLE
            if(description.equals("", ignoreCase = true)) txtCommonDef.text = "-----" else txtCommonDef.text =
                description
            llParent.addView(llCommon)
        }
        run {
            val llParent = findViewById<LinearLayout>(R.id.llParent)
            val inflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val llCommon = inflater.inflate(R.layout.checklist_view_model, null) as LinearLayout
            val txtCommonTitleYN = llCommon.findViewById<TextView>(R.id.tvTitleYesNo)
            val txtCommonNANoPassYes = llCommon.findViewById<TextView>(R.id.tvResult)
            val txtCommonDef = llCommon.findViewById<TextView>(R.id.tvCommentsCC)
            val llCommonDef = llCommon.findViewById<LinearLayout>(R.id.llCommentsCC)
            val vCommonYN = llCommon.findViewById<View>(R.id.vYesNo)
            val llCommonYndX = llCommon.findViewById<LinearLayout>(R.id.llYesNo)

            llCommonYndX.visibility = View.VISIBLE
            vCommonYN.visibility = View.VISIBLE

            // The functionality section is handled exactly like the rows above, with the same P, F
            // and H mapping.
            val result = auditData.overallResult?.functionality!!.result
            txtCommonTitleYN.text = getString(R.string.functionality)
            var comment = ""
            if (result.equals("P", ignoreCase = true)) comment =
                getString(R.string.lblPass) else if (result.equals(
                    "F",
                    ignoreCase = true
                )
            ) comment = getString(R.string.lblFail) else if (result.equals("H", ignoreCase = true)
            ) comment = getString(R.string.lblHold)
            txtCommonNANoPassYes.text = comment
            val description = auditData.overallResult?.functionality!!.remarks
            llCommonDef.visibility = View.VISIBLE
            if(description.equals("", ignoreCase = true)) txtCommonDef.text = "-----" else txtCommonDef.text =
                description
            llParent.addView(llCommon)
        }
        run {
            val llParent = findViewById<LinearLayout>(R.id.llParent)
            val inflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val llCommon = inflater.inflate(R.layout.checklist_view_model, null) as LinearLayout
            val txtCommonTitleYN = llCommon.findViewById<TextView>(R.id.tvTitleYesNo)
            val txtCommonNANoPassYes = llCommon.findViewById<TextView>(R.id.tvResult)
            val txtCommonDef = llCommon.findViewById<TextView>(R.id.tvCommentsCC)
            val llCommonDef = llCommon.findViewById<LinearLayout>(R.id.llCommentsCC)
            val vCommonYN = llCommon.findViewById<View>(R.id.vYesNo)
            val llCommonYndX = llCommon.findViewById<LinearLayout>(R.id.llYesNo)

            llCommonYndX.visibility = View.VISIBLE
            vCommonYN.visibility = View.VISIBLE

            // The safety section uses the same mapping, and it also throws if the section is
            // missing.
            val result = auditData.overallResult?.safety!!.result
            txtCommonTitleYN.text = getString(R.string.safety)
            var comment = ""
            if (result.equals("P", ignoreCase = true)) comment =
                getString(R.string.lblPass) else if (result.equals(
                    "F",
                    ignoreCase = true
                )
            ) comment = getString(R.string.lblFail) else if (result.equals("H", ignoreCase = true)
            ) comment = getString(R.string.lblHold)
            txtCommonNANoPassYes.text = comment
            val description = auditData.overallResult?.safety!!.remarks
            llCommonDef.visibility = View.VISIBLE
            if(description.equals("", ignoreCase = true)) txtCommonDef.text = "-----" else txtCommonDef.text =
                description
            llParent.addView(llCommon)
        }
        run {
            val llParent = findViewById<LinearLayout>(R.id.llParent)
            val inflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val llCommon = inflater.inflate(R.layout.checklist_view_model, null) as LinearLayout
            val txtCommonTitleYN = llCommon.findViewById<TextView>(R.id.tvTitleYesNo)
            val txtCommonNANoPassYes = llCommon.findViewById<TextView>(R.id.tvResult)
            val txtCommonDef = llCommon.findViewById<TextView>(R.id.tvCommentsCC)
            val llCommonDef = llCommon.findViewById<LinearLayout>(R.id.llCommentsCC)
            val vCommonYN = llCommon.findViewById<View>(R.id.vYesNo)
            val llCommonYndX = llCommon.findViewById<LinearLayout>(R.id.llYesNo)

            llCommonYndX.visibility = View.VISIBLE
            vCommonYN.visibility = View.VISIBLE

            // Moisture check is added last, so its row sits at the bottom of llParent.
            val result = auditData.overallResult?.moistureCheck!!.result
            txtCommonTitleYN.text = getString(R.string.moistureCheck)
            var comment = ""
            if (result.equals("P", ignoreCase = true)) comment =
                getString(R.string.lblPass) else if (result.equals(
                    "F",
                    ignoreCase = true
                )
            ) comment = getString(R.string.lblFail) else if (result.equals("H", ignoreCase = true)
            ) comment = getString(R.string.lblHold)
            txtCommonNANoPassYes.text = comment
            val description = auditData.overallResult?.moistureCheck!!.remarks
            llCommonDef.visibility = View.VISIBLE
            if(description.equals("", ignoreCase = true)) txtCommonDef.text = "-----" else txtCommonDef.text =
                description
            llParent.addView(llCommon)
        }
    }

    /** initialize the objects */
    private fun init() {
        // The header shows the code taken from the loaded audit, not the raw intent extra.
        findViewById<TextView>(R.id.tvAuditCode).text = sAuditCode

        tvApprovedSamples = findViewById(R.id.tvApprovedSamples)
        tvTrimCard = findViewById(R.id.tvApprovedTrimCard)
        tvKnitted = findViewById(R.id.tvKnitted)
        tvDyed = findViewById(R.id.tvDyed)
        tvCutting = findViewById(R.id.tvCutting)
        tvSewing = findViewById(R.id.tvSewing)
        tvFinishing = findViewById(R.id.tvFinishing)
        tvPacked = findViewById(R.id.tvPacked)
        // tvComments must be assigned before setAvailableData, which writes through it with a
        // non-null assertion.
        tvComments = findViewById(R.id.tvComments)

        // Rows are built only after every header view above has been bound.
        setAvailableData()

        // This runs after setAvailableData, so when both the Checklist and Overall extras are
        // present, this title replaces Overall Conclusion.
        if (intent.hasExtra("Checklist"))
            findViewById<TextView>(R.id.tvActivityTitle).text =
                getString(R.string.checklist)
    }
}
