package com.melnetro.qbeta.ppm

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Audits
import java.util.ArrayList

class AccessoriesActivity : BaseActivity() {

    /**
     * Defaults to false, so the screen starts in non-report mode unless this is set.
     */
    var isReport = false

    /**
     * Starts as a fresh Audits instance rather than null, so reads before loading see that
     * object's defaults.
     */
    var auditData = Audits()
    var sAuditCode = ""
    var tvAuditCode: TextView? = null
    /**
     * A lateinit view must be assigned before its first read; reading it earlier throws
     * UninitializedPropertyAccessException instead of yielding null.
     */
    private lateinit var btnYesThreadColor: Button
    private lateinit var btnNoThreadColor: Button
    private lateinit var btnYesThreadType: Button
    private lateinit var btnNoThreadType: Button
    /**
     * Nullable views, unlike the lateinit ones, need a null check or a safe call at every use.
     */
    var btnNo: Button? = null
    var btnYes: Button? = null
    var etSewingNeedle: EditText? = null
    var etThreadType: EditText? = null
    var etThreadColor: EditText? = null
    var tvE: TextView? = null
    var tvH: TextView? = null
    var tvI: TextView? = null
    var tvUPC: TextView? = null
    var tvP: TextView? = null
    var tvCNC: TextView? = null
    var tvLeather: TextView? = null
    private lateinit var tvTrialEmb: TextView

    private lateinit var btnNoEmbCard: Button
    private lateinit var btnYesEmbCard: Button

    private lateinit var btnNoFabric: Button
    private lateinit var btnYesFabric: Button

    private lateinit var btnNoTrim: Button
    private lateinit var btnYesTrim: Button
    var etTrimInspection: EditText? = null

    var cvE: CardView? = null
    var cvH: CardView? = null
    var cvI: CardView? = null
    var cvUPC: CardView? = null
    var cvP: CardView? = null
    var cvCNC: CardView? = null
    var cvLeather: CardView? = null
    private lateinit var cvTrialEmb: CardView

    var etPlacementE: EditText? = null
    var etPlacementH: EditText? = null
    var etPlacementI: EditText? = null
    var etIME: EditText? = null
    var etIMH: EditText? = null
    var etIMI: EditText? = null
    var etIMU: EditText? = null
    var etIMC: EditText? = null
    var etPlacementC: EditText? = null
    var etIMM: EditText? = null
    var etPlacementM: EditText? = null
    var etIMP: EditText? = null
    var etPlacementP: EditText? = null
    var etIML: EditText? = null
    var etPlacementL: EditText? = null
    var etPlacementU: EditText? = null
    var etFabricType: EditText? = null
    var etGSM: EditText? = null
    var etGSMActual: EditText? = null
    var cvStatusMain: CardView? = null
    var elStatusMain: ExpandableLayout? = null
    var ivStatusMain: ImageView? = null
    var tvStatusMain: TextView? = null
    var rvStatusMain: RecyclerView? = null
    var rvAdapterMain: RVRadioButton? = null
    /**
     * Starts empty, so the main status list shows no rows until entries are added.
     */
    private var alStatus: ArrayList<KeyValue> = ArrayList()

    var etTrialFabric: EditText? = null
    var etTrialEmb: EditText? = null
    var etTrialInSizes: EditText? = null
    var etGmt: EditText? = null
    var etWashType: EditText? = null
    var etEmbCards: EditText? = null
    var isAddColorClick = false

    var btnYesWash: Button? = null
    var btnNoNonWash: Button? = null
    var etWashedNonWash: EditText? = null

    var elLeather: ExpandableLayout? = null
    var ivLeather: ImageView? = null
    var rvLeather: RecyclerView? = null
    var rvAdapterLeather: RVRadioButton? = null

    var elCNC: ExpandableLayout? = null
    var ivCNC: ImageView? = null
    var rvCNC: RecyclerView? = null
    var rvAdapterCNC: RVRadioButton? = null

    var elP: ExpandableLayout? = null
    var ivP: ImageView? = null
    var rvP: RecyclerView? = null
    var rvAdapterP: RVRadioButton? = null

    var elI: ExpandableLayout? = null
    var ivI: ImageView? = null
    var rvI: RecyclerView? = null
    var rvAdapterI: RVRadioButton? = null

    var elE: ExpandableLayout? = null
    var ivE: ImageView? = null
    var rvE: RecyclerView? = null
    var rvAdapterE: RVRadioButton? = null

    var elH: ExpandableLayout? = null
    var ivH: ImageView? = null
    var rvH: RecyclerView? = null
    var rvAdapterH: RVRadioButton? = null

    var elUPC: ExpandableLayout? = null
    var ivUPC: ImageView? = null
    var rvUPC: RecyclerView? = null
    /**
     * Assigned separately from the nullable adapters above; it must be set before the UPC list is
     * first used.
     */
    private lateinit var rvAdapterUPC: RVRadioButton

    private lateinit var elTrialEmb: ExpandableLayout
    private lateinit var ivTrialEmb: ImageView
    private lateinit var rvTrialEmb: RecyclerView
    private lateinit var rvAdapterTrialEmb: RVRadioButton
    /**
     * Starts empty, so the trial embroidery list shows no rows until entries are added.
     */
    private var alTrialEmb: ArrayList<KeyValue> = ArrayList()

    var btnSave: Button? = null

    // Single-element arrays used as mutable selection flags
    val checkYes = booleanArrayOf(false)
    /**
     * Both flags start false, so neither yes nor no counts as chosen until the user acts.
     */
    val checkNo = booleanArrayOf(false)

    val checkYesWash = booleanArrayOf(false)
    val checkNoNonWash = booleanArrayOf(false)

    val checkMain = booleanArrayOf(false)
    /**
     * Starts at -1, which is never a valid list index, so no row of the main status list counts as
     * selected until one is picked.
     */
    private var lastSelectedPositionMain = -1

    /**
     * Each checkX flag is paired with the lastSelectedPositionX below it; the pair for one section
     * starts at false and -1 together.
     */
    val checkLeather = booleanArrayOf(false)
    private var lastSelectedPositionLeather = -1

    val checkCNC = booleanArrayOf(false)
    private var lastSelectedPositionCNC = -1

    val checkP = booleanArrayOf(false)
    private var lastSelectedPositionP = -1

    val checkI = booleanArrayOf(false)
    private var lastSelectedPositionI = -1

    val checkE = booleanArrayOf(false)
    private var lastSelectedPositionE = -1

    val checkH = booleanArrayOf(false)
    private var lastSelectedPositionH = -1

    val checkUPC = booleanArrayOf(false)
    private var lastSelectedPositionUPC = -1

    /**
     * The trial embroidery section keeps its flag, position and list private, unlike the other
     * sections, which are public.
     */
    private val checkTrialEmb = booleanArrayOf(false)
    private var lastSelectedPositionTrialEmb = -1

    /**
     * Each yes/no pair starts with both flags false, so an untouched question reads as neither yes
     * nor no rather than as a default answer.
     */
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
     * Starts as a fresh AuditData instance rather than null.
     */
    private var auditDataReport = AuditData()

}
