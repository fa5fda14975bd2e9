package com.melnetro.qbeta.ppm

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ExpandableLayout

class AccessoriesActivity : BaseActivity() {

    /**
     * Single-element array holding the UPC section's expanded state; false means collapsed.
     */
    private val checkUPC = booleanArrayOf(false)

    private var tvStatusMain: TextView? = null
    private var tvLeather: TextView? = null
    private var tvCNC: TextView? = null
    private var tvP: TextView? = null
    private var tvI: TextView? = null
    private var tvE: TextView? = null
    private var tvH: TextView? = null
    private var tvUPC: TextView? = null

    private var tvTrialEmb: TextView? = null

    private var btnYes: Button? = null
    private var btnYesWash: Button? = null
    private var btnYesThreadType: Button? = null
    private var btnYesThreadColor: Button? = null
    private var btnYesEmbCard: Button? = null
    private var btnYesTrim: Button? = null
    private var btnYesFabric: Button? = null

    private var ivUPC: ImageView? = null
    private var elUPC: ExpandableLayout? = null

    private var etGSM: EditText? = null
    private var etGSMActual: EditText? = null
    private var etGmt: EditText? = null
    private var etWashedNonWash: EditText? = null
    private var etWashType: EditText? = null
    private var etFabricType: EditText? = null
    private var etPlacementM: EditText? = null
    private var etIMM: EditText? = null
    private var etPlacementL: EditText? = null
    private var etIML: EditText? = null
    private var etPlacementC: EditText? = null
    private var etIMC: EditText? = null
    private var etPlacementP: EditText? = null
    private var etIMP: EditText? = null
    private var etPlacementI: EditText? = null
    private var etIMI: EditText? = null
    private var etPlacementE: EditText? = null
    private var etIME: EditText? = null
    private var etPlacementH: EditText? = null
    private var etIMH: EditText? = null
    private var etPlacementU: EditText? = null
    private var etIMU: EditText? = null
    private var etSewingNeedle: EditText? = null
    private var etThreadType: EditText? = null
    private var etThreadColor: EditText? = null
    private var etEmbCards: EditText? = null
    private var etTrimInspection: EditText? = null
    private var etTrialEmb: EditText? = null
    private var etTrialFabric: EditText? = null
    private var etTrialInSizes: EditText? = null

    /**
     * Flips the UPC section: expanding turns the arrow 180 degrees, collapsing turns it back to 0,
     * and the flag records the new state.
     */
    private fun onUpcToggleClick(view: View) {
        // The flag, not the layout, decides the direction, so it must be changed together with
        // every expand or collapse of elUPC.
        if(!checkUPC[0]) {
            ivUPC!!.animate().rotation(180f).start()
            elUPC!!.expand(true)
            checkUPC[0] = true
        } else {
            ivUPC!!.animate().rotation(0f).start()
            elUPC!!.collapse(true)
            checkUPC[0] = false
        }
    }

    // Checks the form fields in order, focusing the first missing one; saves when all are set.
    private fun onSubmitClick(view: View) {

        // All values are read before any check runs, so an unbound field throws here even when an
        // earlier date check would have stopped the submit.
        val gsm = etGSM!!.text.toString()
        val gsmActual = etGSMActual!!.text.toString()
        val gmt = etGmt!!.text.toString()
        // Yes/No answers are held in the button's contentDescription; an empty string there means
        // no choice was made yet.
        val washStatus = btnYesWash!!.contentDescription.toString()
        val washType = etWashType!!.text.toString()
        val internalTestReport = btnYes!!.contentDescription.toString()
        val fabricType = etFabricType!!.text.toString()
        // Read and discarded; the validation below checks the matching status TextView, not this
        // field, for each accessory row.
        etIMM!!.text.toString()
        val placementMain = etPlacementM!!.text.toString()
        etIML!!.text.toString()
        val placementLeather = etPlacementL!!.text.toString()
        etIMC!!.text.toString()
        val placementCnc = etPlacementC!!.text.toString()
        etIMP!!.text.toString()
        val placementPo = etPlacementP!!.text.toString()
        etIMI!!.text.toString()
        val placementInterFacing = etPlacementI!!.text.toString()
        etIME!!.text.toString()
        val placementElastic = etPlacementE!!.text.toString()
        etIMH!!.text.toString()
        val placementHangTag = etPlacementH!!.text.toString()
        etIMU!!.text.toString()
        val placementUpc = etPlacementU!!.text.toString()
        val sewingNeedle = etSewingNeedle!!.text.toString()
        val threadType = btnYesThreadType!!.contentDescription.toString()
        val threadColor = btnYesThreadColor!!.contentDescription.toString()
        val embCards = btnYesEmbCard!!.contentDescription.toString()
        val trimInspection = btnYesTrim!!.contentDescription.toString()
        etTrialEmb!!.text.toString()
        val trialFabric = btnYesFabric!!.contentDescription.toString()
        val trialInSizes = etTrialInSizes!!.text.toString()

        // The four date checks run first and each returns early, so field errors are only reported
        // once every date is chosen.
        val tvDocDate = findViewById<View>(R.id.tvDocDate) as TextView
        // A date counts as missing while the label still shows its prompt text, so the prompts
        // here must match the layout's initial text exactly.
        if(tvDocDate.text.toString().equals("Select Document Date", ignoreCase = true)) {
            Common.showToast(context, "Select Documents Date first")
            findViewById<View>(R.id.tvDocDate).requestFocus()
            return
        }

        val tvSpecsDate = findViewById<View>(R.id.tvSpecsDate) as TextView
        if(tvSpecsDate.text.toString().equals("Select Specs Date", ignoreCase = true)) {
            Common.showToast(context, "Select Specs Date first")
            findViewById<View>(R.id.tvSpecsDate).requestFocus()
            return
        }

        val tvReviewDate = findViewById<View>(R.id.tvReviewDate) as TextView
        if(tvReviewDate.text.toString().equals("Select Review Date", ignoreCase = true)) {
            Common.showToast(context, "Select Review Date first")
            findViewById<View>(R.id.tvReviewDate).requestFocus()
            return
        }

        val tvPPDate = findViewById<View>(R.id.tvPPDate) as TextView
        if(tvPPDate.text.toString().equals("Select PP Sample Approval Date", ignoreCase = true)) {
            Common.showToast(context, "Select PP Sample Approval Date first")
            findViewById<View>(R.id.tvPPDate).requestFocus()
            return
        }

        // Each branch stops at the first empty value, so only one message is shown per submit and
        // the order here sets which field gets focus first.
        if(gsm.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter GSM Require first")
            etGSM!!.requestFocus()
        } else if(gsmActual.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter GSM Actual first")
            etGSMActual!!.requestFocus()
        } else if(gmt.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Gmt Description first")
            etGmt!!.requestFocus()
        } else if(washStatus.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please select Wash / Non-Wash first")
            // The wash answer comes from btnYesWash, but focus is sent to etWashedNonWash.
            etWashedNonWash!!.requestFocus()
        } else if(washType.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Wash Type first")
            etWashType!!.requestFocus()
        } else if(internalTestReport.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please select Internal Test Report first")
            btnYes!!.requestFocus()
        } else if(fabricType.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Fabric Type first")
            etFabricType!!.requestFocus()
        } else if(placementMain.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of Main Label first")
            etPlacementM!!.requestFocus()
        } else if(tvStatusMain!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of Main Label first")
            etIMM!!.requestFocus()
        } else if(placementLeather.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of Leather Patch first")
            etPlacementL!!.requestFocus()
        } else if(tvLeather!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of Leather Patch first")
            etIML!!.requestFocus()
        } else if(placementCnc.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of CNC first")
            etPlacementC!!.requestFocus()
        } else if(tvCNC!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of CNC first")
            etIMC!!.requestFocus()
        } else if(placementPo.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of P.O ID first")
            etPlacementP!!.requestFocus()
        } else if(tvP!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of P.O ID first")
            etIMP!!.requestFocus()
        } else if(placementInterFacing.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of Inter Facing first")
            etPlacementI!!.requestFocus()
        } else if(tvI!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of Inter Facing first")
            etIMI!!.requestFocus()
        } else if(placementElastic.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of Elastic (Color/Width) first")
            etPlacementE!!.requestFocus()
        } else if(tvE!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of Elastic (Color/Width) first")
            etIME!!.requestFocus()
        } else if(placementHangTag.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of Hang Tag first")
            etPlacementH!!.requestFocus()
        } else if(tvH!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of Hang Tag first")
            etIMH!!.requestFocus()
        } else if(placementUpc.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Placement of UPC first")
            etPlacementU!!.requestFocus()
        } else if(tvUPC!!.text.toString().equals("Select Status", ignoreCase = true)) {
            Common.showToast(context, "Please select status of UPC first")
            etIMU!!.requestFocus()
        } else if(sewingNeedle.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Sewing Needle first")
            etSewingNeedle!!.requestFocus()
        } else if(threadType.equals("", ignoreCase = true)) {
            // Thread type, thread colour, emb cards and trim inspection read their answer from the
            // Yes button but focus the matching EditText.
            Common.showToast(context, "Please select Thread Type first")
            etThreadType!!.requestFocus()
        } else if(threadColor.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please select Thread Color first")
            etThreadColor!!.requestFocus()
        } else if(embCards.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please select Emb Cards / Report first")
            etEmbCards!!.requestFocus()
        } else if(trimInspection.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please select Trims Inspection Report first")
            etTrimInspection!!.requestFocus()
        } else if(tvTrialEmb!!.text.toString().lowercase().startsWith("select")) {
            Common.showToast(context, "Please select Embellishment first")
            etTrialEmb!!.requestFocus()
        } else if(trialFabric.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please select Fabric first")
            etTrialFabric!!.requestFocus()
        } else if(trialInSizes.equals("", ignoreCase = true)) {
            Common.showToast(context, "Please enter Presented Sizes first")
            etTrialInSizes!!.requestFocus()
        } else {
            // Reached only when every date, text field, Yes/No answer and status label above is
            // filled.
            saveData()
        }
    }

}
