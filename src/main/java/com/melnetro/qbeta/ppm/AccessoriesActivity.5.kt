package com.melnetro.qbeta.ppm

import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.app.ExpandableLayout

// Holds the click handlers for the yes/no option buttons and the expand/collapse
// toggles for the accessory sections. Those handlers read and update the buttons,
// icons, expandable layouts and check-state flags declared here.
class AccessoriesActivity : BaseActivity() {

    // Buttons
    private var btnYes: Button? = null
    private var btnNo: Button? = null
    private var btnYesWash: Button? = null
    private var btnNoNonWash: Button? = null
    private var btnYesThreadType: Button? = null
    private var btnNoThreadType: Button? = null
    private var btnYesThreadColor: Button? = null
    private var btnNoThreadColor: Button? = null
    private var btnYesEmbCard: Button? = null
    private var btnNoEmbCard: Button? = null
    private var btnYesFabric: Button? = null
    private var btnNoFabric: Button? = null
    private var btnYesTrim: Button? = null
    private var btnNoTrim: Button? = null

    // Status main expandable
    private var elStatusMain: ExpandableLayout? = null
    private var ivStatusMain: ImageView? = null

    // Accessory sections
    private var elLeather: ExpandableLayout? = null
    private var ivLeather: ImageView? = null
    private var elP: ExpandableLayout? = null
    private var ivP: ImageView? = null
    private var elI: ExpandableLayout? = null
    private var ivI: ImageView? = null
    private var elE: ExpandableLayout? = null
    private var ivE: ImageView? = null
    private var elH: ExpandableLayout? = null
    private var ivH: ImageView? = null
    private var elCNC: ExpandableLayout? = null
    private var ivCNC: ImageView? = null
    private var elTrialEmb: ExpandableLayout? = null
    private var ivTrialEmb: ImageView? = null

    // Check-state flags, each held in a single-element array
    private val checkYes = booleanArrayOf(false)
    private val checkNo = booleanArrayOf(false)
    private val checkYesWash = booleanArrayOf(false)
    private val checkNoNonWash = booleanArrayOf(false)
    private val checkMain = booleanArrayOf(false)
    private val checkLeather = booleanArrayOf(false)
    private val checkCNC = booleanArrayOf(false)
    private val checkP = booleanArrayOf(false)
    private val checkI = booleanArrayOf(false)
    private val checkE = booleanArrayOf(false)
    private val checkH = booleanArrayOf(false)
    private val checkTrialEmb = booleanArrayOf(false)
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

    // ─── Click handlers ───────────────────────────────────────────────────────

    private fun onYesClick(view: View) {
        // Tapping the option that is already selected does nothing, so a choice can be switched to
        // the other side but never cleared back to "none".
        if (!checkYes[0]) {
            // The two flags of a pair are set together, so at most one of them is true; both stay
            // false until the first tap.
            checkYes[0] = true; checkNo[0] = false
            // Each button view must be assigned before the first tap, or the !! throws a
            // NullPointerException.
            btnYes!!.isActivated = true
            btnNo!!.isActivated = false
            // "Pass" or "Fail" on btnYes holds the pair's current result.
            btnYes!!.contentDescription = "Pass"
        }
    }

    private fun onNoClick(view: View) {
        if (!checkNo[0]) {
            checkNo[0] = true; checkYes[0] = false
            btnNo!!.isActivated = true
            btnYes!!.isActivated = false
            // The No handler writes the result onto the Yes button, not onto btnNo, so one pair's
            // outcome is always read from btnYes whichever side was picked.
            btnYes!!.contentDescription = "Fail"
        }
    }

    private fun onYesWashClick(view: View) {
        if (!checkYesWash[0]) {
            checkYesWash[0] = true; checkNoNonWash[0] = false
            btnYesWash!!.isActivated = true
            btnNoNonWash!!.isActivated = false
            // btnYesWash holds the result for both Wash and Non-Wash.
            btnYesWash!!.contentDescription = "Wash"
        }
    }

    private fun onNoNonWashClick(view: View) {
        if (!checkNoNonWash[0]) {
            checkNoNonWash[0] = true; checkYesWash[0] = false
            btnNoNonWash!!.isActivated = true
            btnYesWash!!.isActivated = false
            // Written to btnYesWash, the same button the Wash handler writes to.
            btnYesWash!!.contentDescription = "Non-Wash"
        }
    }

    private fun onYesThreadTypeClick(view: View) {
        if (!checkYesThreadType[0]) {
            checkYesThreadType[0] = true; checkNoThreadType[0] = false
            btnYesThreadType!!.isActivated = true
            btnNoThreadType!!.isActivated = false
            // btnYesThreadType holds the result for both Actual and Not Actual.
            btnYesThreadType!!.contentDescription = "Actual"
        }
    }

    private fun onNoThreadTypeClick(view: View) {
        if (!checkNoThreadType[0]) {
            checkNoThreadType[0] = true; checkYesThreadType[0] = false
            btnNoThreadType!!.isActivated = true
            btnYesThreadType!!.isActivated = false
            // Written to btnYesThreadType, the same button the Actual handler writes to.
            btnYesThreadType!!.contentDescription = "Not Actual"
        }
    }

    private fun onYesThreadColorClick(view: View) {
        if (!checkYesThreadColor[0]) {
            checkYesThreadColor[0] = true; checkNoThreadColor[0] = false
            btnYesThreadColor!!.isActivated = true
            btnNoThreadColor!!.isActivated = false
            // btnYesThreadColor holds the result for both thread-colour options.
            btnYesThreadColor!!.contentDescription = "Actual"
        }
    }

    private fun onNoThreadColorClick(view: View) {
        if (!checkNoThreadColor[0]) {
            checkNoThreadColor[0] = true; checkYesThreadColor[0] = false
            btnNoThreadColor!!.isActivated = true
            btnYesThreadColor!!.isActivated = false
            // Written to btnYesThreadColor, the same button the Actual handler writes to.
            btnYesThreadColor!!.contentDescription = "Not Actual"
        }
    }

    private fun onYesEmbCardClick(view: View) {
        if (!checkYesEmbCard[0]) {
            checkYesEmbCard[0] = true; checkNoEmbCard[0] = false
            btnYesEmbCard!!.isActivated = true
            btnNoEmbCard!!.isActivated = false
            // btnYesEmbCard holds the result for both Available and Not Available.
            btnYesEmbCard!!.contentDescription = "Available"
        }
    }

    private fun onNoEmbCardClick(view: View) {
        if (!checkNoEmbCard[0]) {
            checkNoEmbCard[0] = true; checkYesEmbCard[0] = false
            btnNoEmbCard!!.isActivated = true
            btnYesEmbCard!!.isActivated = false
            // Written to btnYesEmbCard, the same button the Available handler writes to.
            btnYesEmbCard!!.contentDescription = "Not Available"
        }
    }

    private fun onYesTrimClick(view: View) {
        if (!checkYesTrim[0]) {
            checkYesTrim[0] = true; checkNoTrim[0] = false
            btnYesTrim!!.isActivated = true
            btnNoTrim!!.isActivated = false
            // btnYesTrim holds the result for both trim options.
            btnYesTrim!!.contentDescription = "Available"
        }
    }

    private fun onNoTrimClick(view: View) {
        if (!checkNoTrim[0]) {
            checkNoTrim[0] = true; checkYesTrim[0] = false
            btnNoTrim!!.isActivated = true
            btnYesTrim!!.isActivated = false
            // Written to btnYesTrim, the same button the Available handler writes to.
            btnYesTrim!!.contentDescription = "Not Available"
        }
    }

    private fun onYesFabricClick(view: View) {
        if (!checkYesFabric[0]) {
            checkYesFabric[0] = true; checkNoFabric[0] = false
            btnYesFabric!!.isActivated = true
            btnNoFabric!!.isActivated = false
            // btnYesFabric holds the result for both fabric options.
            btnYesFabric!!.contentDescription = "Actual"
        }
    }

    private fun onNoFabricClick(view: View) {
        if (!checkNoFabric[0]) {
            checkNoFabric[0] = true; checkYesFabric[0] = false
            btnNoFabric!!.isActivated = true
            btnYesFabric!!.isActivated = false
            // Written to btnYesFabric, the same button the Actual handler writes to.
            btnYesFabric!!.contentDescription = "Not Actual"
        }
    }

    // ─── Expand / collapse helpers ────────────────────────────────────────────

    private fun onStatusMainToggle(view: View) {
        // checkMain starts false, so the first tap expands. Each tap then flips between expanded
        // and collapsed.
        if (!checkMain[0]) {
            // The rotation is absolute, not relative, so repeated taps swing the arrow between 0
            // and 180 degrees and never build up to 360 or more.
            ivStatusMain!!.animate().rotation(180f).start()
            elStatusMain!!.expand(true)
            // The flag is updated after the animation and expand calls, so it tracks the state
            // just requested.
            checkMain[0] = true
        } else {
            ivStatusMain!!.animate().rotation(0f).start()
            elStatusMain!!.collapse(true)
            checkMain[0] = false
        }
    }

    private fun onLeatherToggle(view: View) {
        // The same expand/collapse pattern as the status section: the first tap expands and the
        // arrow points to 180 degrees.
        if (!checkLeather[0]) {
            ivLeather!!.animate().rotation(180f).start()
            elLeather!!.expand(true)
            checkLeather[0] = true
        } else {
            ivLeather!!.animate().rotation(0f).start()
            elLeather!!.collapse(true)
            checkLeather[0] = false
        }
    }

    private fun onCncToggle(view: View) {
        // The CNC section flips with each tap, using checkCNC as its open flag.
        if (!checkCNC[0]) {
            ivCNC!!.animate().rotation(180f).start()
            elCNC!!.expand(true)
            checkCNC[0] = true
        } else {
            ivCNC!!.animate().rotation(0f).start()
            elCNC!!.collapse(true)
            checkCNC[0] = false
        }
    }

    private fun onPToggle(view: View) {
        // The P section flips with each tap, using checkP as its open flag.
        if (!checkP[0]) {
            ivP!!.animate().rotation(180f).start()
            elP!!.expand(true)
            checkP[0] = true
        } else {
            ivP!!.animate().rotation(0f).start()
            elP!!.collapse(true)
            checkP[0] = false
        }
    }

    private fun onIToggle(view: View) {
        if (!checkI[0]) {
            ivI!!.animate().rotation(180f).start()
            elI!!.expand(true)
            checkI[0] = true
        } else {
            ivI!!.animate().rotation(0f).start()
            elI!!.collapse(true)
            checkI[0] = false
        }
    }

    private fun onEToggle(view: View) {
        // The E section flips with each tap, using checkE as its open flag.
        if (!checkE[0]) {
            ivE!!.animate().rotation(180f).start()
            elE!!.expand(true)
            checkE[0] = true
        } else {
            ivE!!.animate().rotation(0f).start()
            elE!!.collapse(true)
            checkE[0] = false
        }
    }

    private fun onHToggle(view: View) {
        // The H section flips with each tap, using checkH as its open flag.
        if (!checkH[0]) {
            ivH!!.animate().rotation(180f).start()
            elH!!.expand(true)
            checkH[0] = true
        } else {
            ivH!!.animate().rotation(0f).start()
            elH!!.collapse(true)
            checkH[0] = false
        }
    }

    private fun onTrialEmbToggle(view: View) {
        // The trial embroidery section flips with each tap, using checkTrialEmb as its open flag.
        if (!checkTrialEmb[0]) {
            ivTrialEmb!!.animate().rotation(180f).start()
            elTrialEmb!!.expand(true)
            checkTrialEmb[0] = true
        } else {
            ivTrialEmb!!.animate().rotation(0f).start()
            elTrialEmb!!.collapse(true)
            checkTrialEmb[0] = false
        }
    }
}
