package com.melnetro.qbeta.ppm

import android.content.Context
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.models.AuditData

class AccessoriesActivity : BaseActivity() {

    private var cvStatusMain: CardView? = null
    private var cvLeather: CardView? = null
    private var cvCNC: CardView? = null
    private var cvP: CardView? = null
    private var cvI: CardView? = null
    private var cvE: CardView? = null
    private var cvH: CardView? = null
    private var cvUPC: CardView? = null
    private var cvTrialEmb: CardView? = null

    private var etPlacementM: EditText? = null
    private var etPlacementL: EditText? = null
    private var etPlacementC: EditText? = null
    private var etPlacementP: EditText? = null
    private var etPlacementI: EditText? = null
    private var etPlacementE: EditText? = null
    private var etPlacementH: EditText? = null
    private var etPlacementU: EditText? = null

    private var etIMM: EditText? = null
    private var etIML: EditText? = null
    private var etIMC: EditText? = null
    private var etIMP: EditText? = null
    private var etIMI: EditText? = null
    private var etIME: EditText? = null
    private var etIMH: EditText? = null
    private var etIMU: EditText? = null

    private var etSewingNeedle: EditText? = null
    private var etThreadType: EditText? = null
    private var etThreadColor: EditText? = null
    private var etEmbCards: EditText? = null
    private var etTrialEmb: EditText? = null
    private var etTrialFabric: EditText? = null
    private var etTrialInSizes: EditText? = null
    private var etTrimInspection: EditText? = null
    private var etGSM: EditText? = null
    private var etGmt: EditText? = null
    private var etGSMActual: EditText? = null

    private var etWashedNonWash: EditText? = null
    private var etWashType: EditText? = null
    private var etFabricType: EditText? = null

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
    private var btnNo: Button? = null
    private var btnYesWash: Button? = null
    private var btnNoNonWash: Button? = null
    private var btnYesThreadColor: Button? = null
    private var btnNoThreadColor: Button? = null
    private var btnYesThreadType: Button? = null
    private var btnNoThreadType: Button? = null
    private var btnYesEmbCard: Button? = null
    private var btnNoEmbCard: Button? = null
    private var btnYesFabric: Button? = null
    private var btnNoFabric: Button? = null
    private var btnYesTrim: Button? = null
    private var btnNoTrim: Button? = null
    private var isReport = false
    private var auditDataReport = AuditData()

    private val checkYes = booleanArrayOf(false)
    private val checkNo = booleanArrayOf(false)
    private val checkYesWash = booleanArrayOf(false)
    private val checkNoNonWash = booleanArrayOf(false)
    private val checkYesThreadColor = booleanArrayOf(false)
    private val checkNoThreadColor = booleanArrayOf(false)
    private val checkYesThreadType = booleanArrayOf(false)
    private val checkNoThreadType = booleanArrayOf(false)
    private val checkYesEmbCard = booleanArrayOf(false)
    private val checkNoEmbCard = booleanArrayOf(false)
    private val checkYesFabric = booleanArrayOf(false)
    private val checkNoFabric = booleanArrayOf(false)
    private val checkYesTrim = booleanArrayOf(false)
    private val checkNoTrim = booleanArrayOf(false)



    /**
     * Fills every field from auditDataReport and locks it so the screen shows a saved report
     * read-only. It does nothing unless isReport is true, so the same layout stays editable for a
     * new audit.
     */
    private fun setDigitalData()
    {
        if (isReport)
        {
            // Any exception, such as a null view from a !! or a null checklist, stops the fill at
            // that step and is only logged below. Fields set before that point keep their values,
            // and everything after it stays empty and enabled.
            try {


                (findViewById<View>(R.id.tvDocDate) as TextView).text=auditDataReport.generalDetails?.documentDate

                (findViewById<View>(R.id.tvSpecsDate) as TextView).text=auditDataReport.generalDetails?.specsDate
                (findViewById<View>(R.id.tvReviewDate) as TextView).text=auditDataReport.generalDetails?.reviewDate
                (findViewById<View>(R.id.tvPPDate) as TextView).text=auditDataReport.generalDetails?.approvalDate


                findViewById<View>(R.id.cvDocDate).isEnabled=false
                findViewById<View>(R.id.cvSpecsDate).isEnabled=false
                findViewById<View>(R.id.cvReviewDate).isEnabled=false
                findViewById<View>(R.id.cvPPDate).isEnabled=false
                // Hiding Save is what keeps a shown report from being submitted again. The
                // disabled date cards above only stop the dates from being picked.
                findViewById<View>(R.id.btnSave).visibility= View.GONE


                etWashedNonWash!!.let {
                    it.setText(auditDataReport.generalDetails?.washNonWash)
                    // TYPE_NULL keeps the soft keyboard from opening, so the text set just above
                    // cannot be typed over. The same pattern is used for every report EditText
                    // below.
                    it.setInputType(InputType.TYPE_NULL)
                }
                etWashType!!.let {
                    it.setText(auditDataReport.generalDetails?.washType)
                    it.setInputType(InputType.TYPE_NULL)
                }

                // Wash test report


                if (auditDataReport.generalDetails?.washTestReport.equals("Pass",true))
                {
                    // checkYes and checkNo are one-element arrays so a lambda can flip them. They
                    // mirror which button is activated and must always be opposite once a branch
                    // runs.
                    checkYes[0] = true
                    checkNo[0] = false
                    btnYes!!.let { it.isActivated=true }
                    btnNo!!.let { it.isActivated=false }
                    // The chosen value is stored as the Yes button's content description in both
                    // branches. In the Fail case the "Fail" text also goes onto btnYes, not btnNo,
                    // so btnYes's description holds the answer either way.
                    btnYes!!.let { it.setContentDescription("Pass") }
                }
                else if (auditDataReport.generalDetails?.washTestReport.equals("Fail",true))
                {
                    checkNo[0] = true
                    checkYes[0] = false
                    btnNo!!.let { it.isActivated=true }
                    btnYes!!.let { it.isActivated=false }
                    btnYes!!.let { it.setContentDescription("Fail") }
                }

                //Wash Type
                if (auditDataReport.generalDetails?.washNonWash.equals("Wash",true))
                {
                    checkYesWash[0] = true
                    checkNoNonWash[0] = false
                    btnYesWash!!.let { it.isActivated=true }
                    btnNoNonWash!!.let { it.isActivated=false }
                    btnYesWash!!.let { it.setContentDescription("Wash") }
                }
                else if (auditDataReport.generalDetails?.washNonWash.equals("Non-Wash",true))
                {
                    checkNoNonWash[0] = true
                    checkYesWash[0] = false
                    btnNoNonWash!!.let { it.isActivated=true }
                    btnYesWash!!.let { it.isActivated=false }
                    btnYesWash!!.let { it.setContentDescription("Non-Wash") }
                }

                // The buttons are disabled after the activation above, so the stored answer shows
                // but cannot be toggled. Disabling does not clear the activated state.
                btnYes!!.let { it.isEnabled=false }
                btnNo!!.let { it.isEnabled=false }
                btnYesWash!!.let { it.isEnabled=false }
                btnNoNonWash!!.let { it.isEnabled=false }

                // Disabling llAddColor blocks adding new color rows. Rows for the stored checklist
                // are still built at the end of this method.
                findViewById<View>(R.id.llAddColor).isEnabled=false


                etFabricType!!.let {
                    it.setText(auditDataReport.generalDetails?.fabricType)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etGSM!!.let {
                    it.setText(auditDataReport.generalDetails?.gmtGsm)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etGSMActual!!.let {
                    it.setText(auditDataReport.generalDetails?.gsmActual)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etGmt!!.let {
                        it.setText(auditDataReport.generalDetails?.gmtDescription)
                        it.setInputType(InputType.TYPE_NULL)
                }




                // Each accessory card shows its stored number in the TextView and is then disabled
                // so its picker cannot open. Placement and its paired etIM field are locked in the
                // same block.
                tvStatusMain!!.let { it.setText(auditDataReport.accessories?.mainLabelImNo) }
                cvStatusMain!!.let {
                    it.isEnabled=false

                }
                etPlacementM!!.let {
                    it.setText(auditDataReport.accessories?.mainLabelPlacement)
                    // etIMM is locked inside the main-label placement block. If etPlacementM is
                    // null, the !! throws before etIMM is reached.
                    etIMM!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)

                }



                tvLeather!!.let { it.setText(auditDataReport.accessories?.leatherPatchImNo) }
                cvLeather!!.let {
                    it.isEnabled = false
                }
                etPlacementL!!.let { it.setText(auditDataReport.accessories?.leatherPatchPlacement)
                    etIML!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)
                }



                tvCNC!!.let { it.setText(auditDataReport.accessories?.cncImNo) }
                cvCNC!!.let {
                    it.isEnabled=false
                }
                etPlacementC!!.let { it.setText(auditDataReport.accessories?.cncPlacement)
                    etIMC!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)
                }


                tvP!!.let { it.setText(auditDataReport.accessories?.poIdImNo) }
                cvP!!.let {
                    it.isEnabled=false
                }
                etPlacementP!!.let { it.setText(auditDataReport.accessories?.poIdPlacement)
                    etIMP!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)
                }


                tvI!!.let { it.setText(auditDataReport.accessories?.interFacingImNo) }
                cvI!!.let {
                    it.isEnabled=false
                }
                etPlacementI!!.let { it.setText(auditDataReport.accessories?.interFacingPlacement)
                    etIMI!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)
                }


                tvE!!.let { it.setText(auditDataReport.accessories?.elasticImNo) }
                cvE!!.let {
                    it.isEnabled=false
                }
                etPlacementE!!.let { it.setText(auditDataReport.accessories?.elasticPlacement)
                    etIME!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)
                }


                tvH!!.let { it.setText(auditDataReport.accessories?.hangTagImNo) }
                cvH!!.let {
                    it.isEnabled=false
                }

                etPlacementH!!.let {
                    it.setText(auditDataReport.accessories?.hangTagPlacement)
                    etIMH!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)
                }


                tvUPC!!.let { it.setText(auditDataReport.accessories?.upcImNo) }
                cvUPC!!.let {
                    it.isEnabled=false
                }
                etPlacementU!!.let {
                    it.setText(auditDataReport.accessories?.upcPlacement)
                    etIMU!!.setInputType(InputType.TYPE_NULL)
                    it.setInputType(InputType.TYPE_NULL)
                }



                etSewingNeedle!!.let {
                    it.setText(auditDataReport.trims?.sewingNeedle)
                    it.setInputType(InputType.TYPE_NULL)
                }
                // threadType fills this text and also drives the Actual / Not Actual buttons
                // further down. A value other than those two shows as text only, with no button
                // active.
                etThreadType!!.let {
                    it.setText(auditDataReport.trims?.threadType)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etThreadColor!!.let {
                    it.setText(auditDataReport.trims?.threadColors)
                    it.setInputType(InputType.TYPE_NULL)

                }
                etEmbCards!!.let {
                    it.setText(auditDataReport.trims?.embCards)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etTrialEmb!!.let {
                    it.setText(auditDataReport.trims?.trialEmb)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etTrialFabric!!.let {
                    it.setText(auditDataReport.trims?.trialFabric)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etTrialInSizes!!.let {
                    it.setText(auditDataReport.trims?.trialSizes)
                    it.setInputType(InputType.TYPE_NULL)
                }
                etTrimInspection!!.let {
                    it.setText(auditDataReport.trims?.inspections)
                    it.setInputType(InputType.TYPE_NULL)
                }


                // "Actual" and "Not Actual" are both matched as whole strings, ignoring case. "Not
                // Actual" does not match the first branch, so the order of the two checks does not
                // matter.
                if (auditDataReport.trims?.threadType.equals("Actual",true))
                {
                    checkYesThreadType[0] = true
                    checkNoThreadType[0] = false
                    btnYesThreadType!!.let { it.isActivated=true }
                    btnNoThreadType!!.let { it.isActivated=false }
                    btnYesThreadType!!.let { it.setContentDescription("Actual") }
                }
                else if (auditDataReport.trims?.threadType.equals("Not Actual",true))
                {
                    checkNoThreadType[0] = true
                    checkYesThreadType[0] = false
                    btnNoThreadType!!.let { it.isActivated=true }
                    btnYesThreadType!!.let { it.isActivated=false }
                    btnYesThreadType!!.let { it.setContentDescription("Not Actual") }
                }

                btnYesThreadType!!.let { it.isEnabled=false }
                btnNoThreadType!!.let { it.isEnabled=false }


                if (auditDataReport.trims?.threadColors.equals("Actual",true))
                {
                    checkYesThreadColor[0] = true
                    checkNoThreadColor[0] = false
                    btnYesThreadColor!!.let { it.isActivated=true }
                    btnNoThreadColor!!.let { it.isActivated=false }
                    btnYesThreadColor!!.let { it.setContentDescription("Actual") }
                }
                else if (auditDataReport.trims?.threadColors.equals("Not Actual",true))
                {
                    checkNoThreadColor[0] = true
                    checkYesThreadColor[0] = false
                    btnNoThreadColor!!.let { it.isActivated=true }
                    btnYesThreadColor!!.let { it.isActivated=false }
                    btnYesThreadColor!!.let { it.setContentDescription("Not Actual") }
                }
                btnYesThreadColor!!.let { it.isEnabled=false }
                btnNoThreadColor!!.let { it.isEnabled=false }



                // embCards and inspections use "Available" / "Not Available", not "Actual". Only
                // these exact words, ignoring case, activate a button.
                if (auditDataReport.trims?.embCards.equals("Available",true))
                {
                    checkYesEmbCard[0] = true
                    checkNoEmbCard[0] = false
                    btnYesEmbCard!!.let { it.isActivated=true }
                    btnNoEmbCard!!.let { it.isActivated=false }
                    btnYesEmbCard!!.let { it.setContentDescription("Available") }
                }
                else if (auditDataReport.trims?.embCards.equals("Not Available",true))
                {
                    checkNoEmbCard[0] = true
                    checkYesEmbCard[0] = false
                    btnNoEmbCard!!.let { it.isActivated=true }
                    btnYesEmbCard!!.let { it.isActivated=false }
                    btnYesEmbCard!!.let { it.setContentDescription("Not Available") }
                }
                btnYesEmbCard!!.let { it.isEnabled=false }
                btnNoEmbCard!!.let { it.isEnabled=false }



                if (auditDataReport.trims?.inspections.equals("Available",true))
                {
                    checkYesTrim[0] = true
                    checkNoTrim[0] = false
                    btnYesTrim!!.let { it.isActivated=true }
                    btnNoTrim!!.let { it.isActivated=false }
                    btnYesTrim!!.let { it.setContentDescription("Available") }
                }
                else if (auditDataReport.trims?.inspections.equals("Not Available",true))
                {
                    checkNoTrim[0] = true
                    checkYesTrim[0] = false
                    btnNoTrim!!.let { it.isActivated=true }
                    btnYesTrim!!.let { it.isActivated=false }
                    btnYesTrim!!.let { it.setContentDescription("Not Available") }
                }
                btnYesTrim!!.let { it.isEnabled=false }
                btnNoTrim!!.let { it.isEnabled=false }


                if (auditDataReport.trims?.trialFabric.equals("Actual",true))
                {
                    checkYesFabric[0] = true
                    checkNoFabric[0] = false
                    btnYesFabric!!.let { it.isActivated=true }
                    btnNoFabric!!.let { it.isActivated=false }
                    btnYesFabric!!.let { it.setContentDescription("Actual") }
                }
                else if (auditDataReport.trims?.trialFabric.equals("Not Actual",true))
                {
                    checkNoFabric[0] = true
                    checkYesFabric[0] = false
                    btnNoFabric!!.let { it.isActivated=true }
                    btnYesFabric!!.let { it.isActivated=false }
                    btnYesFabric!!.let { it.setContentDescription("Not Actual") }
                }


                // tvTrialEmb shows the same trialEmb value already written into etTrialEmb above.
                tvTrialEmb!!.let { it.setText(auditDataReport.trims?.trialEmb) }
                cvTrialEmb!!.let { it.isEnabled=false }
                // The fabric buttons are disabled only after both the trial-emb card and the
                // activation above. So a failure earlier in the method leaves them enabled.
                btnYesFabric!!.let { it.isEnabled=false }
                btnNoFabric!!.let { it.isEnabled=false }


                // One read-only color row per checklist entry
                for (item in auditDataReport.checklist?.checklist!!) {
                    // toString() on a null field gives the text "null", so a missing body color
                    // shows as "null". A missing Yes/No field matches neither branch below and
                    // leaves both buttons inactive.
                    var serial = item.serial.toString()
                    var body_color = item.bodyColor.toString()
                    var p = item.panels.toString()
                    var r = item.ribs.toString()
                    var t = item.twillTape.toString()
                    var d = item.drawCord.toString()
                    var z = item.zipper.toString()
                    var e = item.embellishment.toString()
                    var o = item.others.toString()

                    // The container is looked up again on every pass. The same llColors instance
                    // receives all rows.
                    val linearCustomTextLayout = findViewById<LinearLayout>(R.id.llColors)

                    val inflater =
                        this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    // Inflating with a null parent means the root layout parameters in
                    // pp_color_model are not applied. The row only joins the screen at addView
                    // below.
                    val view: LinearLayout =
                        inflater.inflate(R.layout.pp_color_model, null) as LinearLayout
                    val btnYesP = view.findViewById<Button>(R.id.btnYesP)
                    val btnNoP = view.findViewById<Button>(R.id.btnNoP)
                    val btnYesR = view.findViewById<Button>(R.id.btnYesR)
                    val btnNoR = view.findViewById<Button>(R.id.btnNoR)
                    val btnYesT = view.findViewById<Button>(R.id.btnYesT)
                    val btnNoT = view.findViewById<Button>(R.id.btnNoT)
                    val btnYesD = view.findViewById<Button>(R.id.btnYesD)
                    val btnNoD = view.findViewById<Button>(R.id.btnNoD)
                    val btnYesZ = view.findViewById<Button>(R.id.btnYesZ)
                    val btnNoZ = view.findViewById<Button>(R.id.btnNoZ)
                    val btnYesE = view.findViewById<Button>(R.id.btnYesE)
                    val btnNoE = view.findViewById<Button>(R.id.btnNoE)
                    val btnYesO = view.findViewById<Button>(R.id.btnYesO)
                    val btnNoO = view.findViewById<Button>(R.id.btnNoO)

                    val et = view.findViewById<EditText>(R.id.etBodyColor)
                    et.setText(body_color)
                    et.setInputType(InputType.TYPE_NULL)

                    // Every row button is disabled before its state is set, so report rows are
                    // view-only from the start.
                    btnYesP.let { it.isEnabled=false }
                    btnNoP.let { it.isEnabled=false }
                    btnYesR.let { it.isEnabled=false }
                    btnNoR.let { it.isEnabled=false }
                    btnYesT.let { it.isEnabled=false }
                    btnNoT.let { it.isEnabled=false }
                    btnYesD.let { it.isEnabled=false }
                    btnNoD.let { it.isEnabled=false }
                    btnYesZ.let { it.isEnabled=false }
                    btnNoZ.let { it.isEnabled=false }
                    btnYesE.let { it.isEnabled=false }
                    btnNoE.let { it.isEnabled=false }
                    btnYesO.let { it.isEnabled=false }
                    btnNoO.let { it.isEnabled=false }



                    // Each checklist field maps "Yes" or "No", ignoring case, to its pair of
                    // buttons. The answer is stored as "Y" or "N" on the Yes button's content
                    // description. Example: panels = "no" activates btnNoP and sets btnYesP's
                    // description to "N".
                    if (p.equals("Yes",true))
                    {
                        btnYesP.let { it.isActivated=true }
                        btnNoP.let { it.isActivated=false }
                        btnYesP.let { it.setContentDescription("Y") }
                    }
                    else if (p.equals("No",true))
                    {
                        btnNoP.let { it.isActivated=true }
                        btnYesP.let { it.isActivated=false }
                        btnYesP.let { it.setContentDescription("N") }
                    }

                    if (r.equals("Yes",true))
                    {
                        btnYesR.let { it.isActivated=true }
                        btnNoR.let { it.isActivated=false }
                        btnYesR.let { it.setContentDescription("Y") }
                    }
                    else if (r.equals("No",true))
                    {
                        btnNoR.let { it.isActivated=true }
                        btnYesR.let { it.isActivated=false }
                        btnYesR.let { it.setContentDescription("N") }
                    }
                    if (t.equals("Yes",true))
                    {
                        btnYesT.let { it.isActivated=true }
                        btnNoT.let { it.isActivated=false }
                        btnYesT.let { it.setContentDescription("Y") }
                    }
                    else if (t.equals("No",true))
                    {
                        btnNoT.let { it.isActivated=true }
                        btnYesT.let { it.isActivated=false }
                        btnYesT.let { it.setContentDescription("N") }
                    }
                    if (d.equals("Yes",true))
                    {
                        btnYesD.let { it.isActivated=true }
                        btnNoD.let { it.isActivated=false }
                        btnYesD.let { it.setContentDescription("Y") }
                    }
                    else if (d.equals("No",true))
                    {
                        btnNoD.let { it.isActivated=true }
                        btnYesD.let { it.isActivated=false }
                        btnYesD.let { it.setContentDescription("N") }
                    }
                    if (z.equals("Yes",true))
                    {
                        btnYesZ.let { it.isActivated=true }
                        btnNoZ.let { it.isActivated=false }
                        btnYesZ.let { it.setContentDescription("Y") }
                    }
                    else if (z.equals("No",true))
                    {
                        btnNoZ.let { it.isActivated=true }
                        btnYesZ.let { it.isActivated=false }
                        btnYesZ.let { it.setContentDescription("N") }
                    }
                    if (e.equals("Yes",true))
                    {
                        btnYesE.let { it.isActivated=true }
                        btnNoE.let { it.isActivated=false }
                        btnYesE.let { it.setContentDescription("Y") }
                    }
                    else if (e.equals("No",true))
                    {
                        btnNoE.let { it.isActivated=true }
                        btnYesE.let { it.isActivated=false }
                        btnYesE.let { it.setContentDescription("N") }
                    }
                    if (o.equals("Yes",true))
                    {
                        btnYesO.let { it.isActivated=true }
                        btnNoO.let { it.isActivated=false }
                        btnYesO.let { it.setContentDescription("Y") }
                    }
                    else if (o.equals("No",true))
                    {
                        btnNoO.let { it.isActivated=true }
                        btnYesO.let { it.isActivated=false }
                        btnYesO.let { it.setContentDescription("N") }
                    }

                    // The row is added only after all of its buttons are set. An exception while
                    // building a row means that row is never added, and no later rows are built
                    // either.
                    linearCustomTextLayout.addView(view)

                }

            } catch (x: Exception) {
                // The error is logged and printed, and the screen keeps whatever was filled before
                // the failure. No message is shown to the user.
                Log.e("ReportException", x.toString())
                x.printStackTrace()
            }

        }
    }

}
