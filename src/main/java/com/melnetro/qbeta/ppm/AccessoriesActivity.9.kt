package com.melnetro.qbeta.ppm

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ExpandableLayout

class AccessoriesActivity : BaseActivity() {

    //region - Button
    private var btnNoNonWash: Button? = null
    private var btnYesWash: Button? = null
    private var btnSave: Button? = null

    //  EmbCard
    private var btnYesEmbCard: Button? = null
    private var btnNoEmbCard: Button? = null
    private var btnYesFabric: Button? = null
    private var btnNoFabric: Button? = null
    private var btnYesTrim: Button? = null
    private var btnNoTrim: Button? = null
    //endregion

    //region - Cardview
    private var cvStatusMain: CardView? = null
    private var cvCNC: CardView? = null
    private var cvLeather: CardView? = null
    private var cvP: CardView? = null
    private var cvI: CardView? = null
    private var cvE: CardView? = null
    private var cvH: CardView? = null
    private var cvUPC: CardView? = null
    private var cvTrialEmb: CardView? = null
    //endregion

    //region - EditText
    private var btnYesThreadType: Button? = null
    private var btnNoThreadType: Button? = null
    private var btnYesThreadColor: Button? = null
    private var btnNoThreadColor: Button? = null

    private var etGSM: EditText? = null
    private var etGSMActual: EditText? = null
    private var etGmt: EditText? = null
    private var etWashedNonWash: EditText? = null
    private var etWashType: EditText? = null
    private var etFabricType: EditText? = null
    private var etIMM: EditText? = null
    private var etPlacementM: EditText? = null
    private var etIML: EditText? = null
    private var etPlacementL: EditText? = null
    private var etIMC: EditText? = null
    private var etPlacementC: EditText? = null
    private var etIMP: EditText? = null
    private var etPlacementP: EditText? = null
    private var etIMI: EditText? = null
    private var etPlacementI: EditText? = null
    private var etIME: EditText? = null
    private var etPlacementE: EditText? = null
    private var etIMH: EditText? = null
    private var etPlacementH: EditText? = null
    private var etIMU: EditText? = null
    private var etPlacementU: EditText? = null
    private var etSewingNeedle: EditText? = null
    private var etThreadType: EditText? = null
    private var etThreadColor: EditText? = null
    private var etEmbCards: EditText? = null
    private var etTrialInSizes: EditText? = null
    private var etTrialFabric: EditText? = null
    private var etTrialEmb: EditText? = null
    private var etTrimInspection: EditText? = null
    //endregion

    //region - ImageView
    private var ivLeather: ImageView? = null
    private var ivStatusMain: ImageView? = null
    private var ivCNC: ImageView? = null
    private var ivP: ImageView? = null
    private var ivI: ImageView? = null
    private var ivE: ImageView? = null
    private var ivH: ImageView? = null
    private var ivUPC: ImageView? = null
    private var ivTrialEmb: ImageView? = null
    //endregion

    //region - ExpandableLayout
    private var elCNC: ExpandableLayout? = null
    private var elStatusMain: ExpandableLayout? = null
    private var elLeather: ExpandableLayout? = null
    private var elP: ExpandableLayout? = null
    private var elI: ExpandableLayout? = null
    private var elE: ExpandableLayout? = null
    private var elH: ExpandableLayout? = null
    private var elUPC: ExpandableLayout? = null
    private var elTrialEmb: ExpandableLayout? = null
    //endregion

    //region - RecyclerView
    private var rvCNC: RecyclerView? = null
    private var rvE: RecyclerView? = null
    private var rvH: RecyclerView? = null
    private var rvI: RecyclerView? = null
    private var rvLeather: RecyclerView? = null
    private var rvP: RecyclerView? = null
    private var rvStatusMain: RecyclerView? = null
    private var rvTrialEmb: RecyclerView? = null
    private var rvUPC: RecyclerView? = null
    //endregion

    private var tvAuditCode: TextView? = null
    private var tvStatusMain: TextView? = null
    private var tvLeather: TextView? = null
    private var tvCNC: TextView? = null
    private var tvP: TextView? = null
    private var tvI: TextView? = null
    private var tvE: TextView? = null
    private var tvH: TextView? = null
    private var tvUPC: TextView? = null
    private var tvTrialEmb: TextView? = null

    /**
     * Set by the caller before init; it is shown after the inspection-code label in the header.
     */
    private var sAuditCode: String = ""
    /**
     * Switched on in init when the activity is opened with the "Report" extra.
     */
    private var isReport: Boolean = false

    /**
     * Must run after the content view is set, since every view below is looked up by id in that
     * layout. sAuditCode is read here once, so it has to be assigned before init is called; later
     * changes do not update the header.
     */
    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        // The !! throws if the layout has no tvAuditCode, so this line fails fast on a wrong
        // layout instead of leaving a null field.
        tvAuditCode!!.text = getString(R.string.inspectionCode) + " " + sAuditCode

        // Only the presence of the "Report" extra counts; its value is never read. isReport is
        // never set back to false, so report mode lasts for the life of the activity.
        if (intent.hasExtra("Report")) {
            isReport = true
        }

        // In report mode the add-colour row is removed from the layout (GONE, not INVISIBLE), so
        // the space it used collapses too.
        if (isReport) {
            findViewById<View>(R.id.llAddColor).visibility = View.GONE
        }

        btnNoNonWash = findViewById(R.id.btnNoNonWash)
        btnYesWash = findViewById(R.id.btnYesWash)
        btnSave = findViewById(R.id.btnSave)

        // These hand the shared toolbar views to BaseActivity; they need the views from this
        // layout, so they run only after the content view exists.
        setToolbar(findViewById(R.id.toolbar))
        setTvDateToolbar(findViewById(R.id.tvDate))
        setTvTitleToolbar(findViewById(R.id.tvTitle))
        setLlBack(findViewById(R.id.llBack))
        setIvEmail(findViewById(R.id.ivEmail))
        setIvAdd(findViewById(R.id.ivAdd))
        setIvReports(findViewById(R.id.ivReports))

        btnYesThreadType = findViewById(R.id.btnYesThreadType)
        btnNoThreadType = findViewById(R.id.btnNoThreadType)
        btnYesThreadColor = findViewById(R.id.btnYesThreadColor)
        btnNoThreadColor = findViewById(R.id.btnNoThreadColor)
        btnYesEmbCard = findViewById(R.id.btnYesEmbCard)
        btnNoEmbCard = findViewById(R.id.btnNoEmbCard)
        btnYesFabric = findViewById(R.id.btnYesFabric)
        btnNoFabric = findViewById(R.id.btnNoFabric)
        btnYesTrim = findViewById(R.id.btnYesTrim)
        btnNoTrim = findViewById(R.id.btnNoTrim)

        // Each section uses the same five views: card, title, arrow icon, expandable body and
        // list. Keep the ids in the layout matching the field suffix, or a field stays null.
        cvStatusMain = findViewById(R.id.cvStatusMain)
        tvStatusMain = findViewById(R.id.tvStatusMain)
        ivStatusMain = findViewById(R.id.ivStatusMain)
        elStatusMain = findViewById(R.id.elStatusMain)
        rvStatusMain = findViewById(R.id.rvStatusMain)

        cvLeather = findViewById(R.id.cvLeather)
        tvLeather = findViewById(R.id.tvLeather)
        ivLeather = findViewById(R.id.ivLeather)
        elLeather = findViewById(R.id.elLeather)
        rvLeather = findViewById(R.id.rvLeather)

        cvCNC = findViewById(R.id.cvCNC)
        tvCNC = findViewById(R.id.tvCNC)
        ivCNC = findViewById(R.id.ivCNC)
        elCNC = findViewById(R.id.elCNC)
        rvCNC = findViewById(R.id.rvCNC)

        cvP = findViewById(R.id.cvP)
        tvP = findViewById(R.id.tvP)
        ivP = findViewById(R.id.ivP)
        elP = findViewById(R.id.elP)
        rvP = findViewById(R.id.rvP)

        cvI = findViewById(R.id.cvI)
        tvI = findViewById(R.id.tvI)
        ivI = findViewById(R.id.ivI)
        elI = findViewById(R.id.elI)
        rvI = findViewById(R.id.rvI)

        cvE = findViewById(R.id.cvE)
        tvE = findViewById(R.id.tvE)
        ivE = findViewById(R.id.ivE)
        elE = findViewById(R.id.elE)
        rvE = findViewById(R.id.rvE)

        cvH = findViewById(R.id.cvH)
        tvH = findViewById(R.id.tvH)
        ivH = findViewById(R.id.ivH)
        elH = findViewById(R.id.elH)
        rvH = findViewById(R.id.rvH)

        cvUPC = findViewById(R.id.cvUPC)
        tvUPC = findViewById(R.id.tvUPC)
        ivUPC = findViewById(R.id.ivUPC)
        elUPC = findViewById(R.id.elUPC)
        rvUPC = findViewById(R.id.rvUPC)

        cvTrialEmb = findViewById(R.id.cvTrialEmb)
        tvTrialEmb = findViewById(R.id.tvTrialEmb)
        ivTrialEmb = findViewById(R.id.ivTrialEmb)
        elTrialEmb = findViewById(R.id.elTrialEmb)
        rvTrialEmb = findViewById(R.id.rvTrialEmb)

        etGSM = findViewById(R.id.etGSM)
        etGSMActual = findViewById(R.id.etGSMActual)
        etGmt = findViewById(R.id.etGmt)
        etWashedNonWash = findViewById(R.id.etWashedNonWash)
        etWashType = findViewById(R.id.etWashType)
        etFabricType = findViewById(R.id.etFabricType)
        etIMM = findViewById(R.id.etIMM)
        etPlacementM = findViewById(R.id.etPlacementM)
        etIML = findViewById(R.id.etIML)
        etPlacementL = findViewById(R.id.etPlacementL)
        etIMC = findViewById(R.id.etIMC)
        etPlacementC = findViewById(R.id.etPlacementC)
        etIMP = findViewById(R.id.etIMP)
        etPlacementP = findViewById(R.id.etPlacementP)
        etIMI = findViewById(R.id.etIMI)
        etPlacementI = findViewById(R.id.etPlacementI)
        etIME = findViewById(R.id.etIME)
        etPlacementE = findViewById(R.id.etPlacementE)
        etIMH = findViewById(R.id.etIMH)
        etPlacementH = findViewById(R.id.etPlacementH)
        etIMU = findViewById(R.id.etIMU)
        etPlacementU = findViewById(R.id.etPlacementU)
        etSewingNeedle = findViewById(R.id.etSewingNeedle)
        etThreadType = findViewById(R.id.etThreadType)
        etThreadColor = findViewById(R.id.etThreadColor)
        etEmbCards = findViewById(R.id.etEmbCards)
        etTrimInspection = findViewById(R.id.etTrimInspection)
        etTrialEmb = findViewById(R.id.etTrialEmb)
        etTrialFabric = findViewById(R.id.etTrialFabric)
        etTrialInSizes = findViewById(R.id.etTrialInSizes)
    }

    // Yes/No click handlers used by addColor: each activates one button of the pair
    // and deactivates the other, keeping the shared yes/no flags in sync.
    companion object {

        /**
         * Each flag is a one-element BooleanArray so that callers and this function share the same
         * mutable value; only index 0 is used. The guard makes a repeat tap on an already chosen
         * Yes do nothing. After it runs, the yes flag is true and the no flag is false, so the
         * pair stays mutually exclusive. Before any tap both flags may be false.
         */
        private fun yesClickT(checkYesT: BooleanArray, checkNoT: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkYesT[0]) {
                checkYesT[0] = true
                checkNoT[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                // contentDescription carries the chosen answer as "Y" on the tapped button.
                button.contentDescription = "Y"
            }
        }

        /**
         * Mirror of yesClickT: a repeat tap on No does nothing. Otherwise the no flag becomes true
         * and the yes flag false.
         */
        private fun noClickT(checkNoT: BooleanArray, checkYesT: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkNoT[0]) {
                checkNoT[0] = true
                checkYesT[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                // Here "N" is written to otherButton, not to the tapped button.
                otherButton.contentDescription = "N"
            }
        }

        /**
         * Same behaviour as yesClickT, with its own flag pair, so this pair's state does not
         * affect the others.
         */
        private fun yesClickD(checkYesD: BooleanArray, checkNoD: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkYesD[0]) {
                checkYesD[0] = true
                checkNoD[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                button.contentDescription = "Y"
            }
        }

        /**
         * Same behaviour as noClickT, with the D flag pair.
         */
        private fun noClickD(checkNoD: BooleanArray, checkYesD: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkNoD[0]) {
                checkNoD[0] = true
                checkYesD[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                otherButton.contentDescription = "N"
            }
        }

        /**
         * Same behaviour as yesClickT, with the Z flag pair.
         */
        private fun yesClickZ(checkYesZ: BooleanArray, checkNoZ: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkYesZ[0]) {
                checkYesZ[0] = true
                checkNoZ[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                button.contentDescription = "Y"
            }
        }

        /**
         * Same behaviour as noClickT, with the Z flag pair.
         */
        private fun noClickZ(checkNoZ: BooleanArray, checkYesZ: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkNoZ[0]) {
                checkNoZ[0] = true
                checkYesZ[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                otherButton.contentDescription = "N"
            }
        }

        /**
         * Same behaviour as yesClickT, with the E flag pair.
         */
        private fun yesClickE(checkYesE: BooleanArray, checkNoE: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkYesE[0]) {
                checkYesE[0] = true
                checkNoE[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                button.contentDescription = "Y"
            }
        }

        /**
         * Same behaviour as noClickT, with the E flag pair.
         */
        private fun noClickE(checkNoE: BooleanArray, checkYesE: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkNoE[0]) {
                checkNoE[0] = true
                checkYesE[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                otherButton.contentDescription = "N"
            }
        }

        /**
         * Same behaviour as yesClickT, with the O flag pair.
         */
        private fun yesClickO(checkYesO: BooleanArray, checkNoO: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkYesO[0]) {
                checkYesO[0] = true
                checkNoO[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                button.contentDescription = "Y"
            }
        }

        /**
         * Same behaviour as noClickT, with the O flag pair.
         */
        private fun noClickO(checkNoO: BooleanArray, checkYesO: BooleanArray, button: Button, otherButton: Button, view: View) {
            if (!checkNoO[0]) {
                checkNoO[0] = true
                checkYesO[0] = false
                button.isActivated = true
                otherButton.isActivated = false
                otherButton.contentDescription = "N"
            }
        }
    }
}
