/*
 * Drives the screen where an inspector picks a measurement set, a style, a colour, a PO style and
 * sample count per size, and a measurement type before measuring an audit. Choices cascade. A new
 * set rebuilds the styles, a new style rebuilds the colours, sizes and per-size rows, and each
 * step clears whatever depended on the old choice. Every selector keeps its chosen id in a
 * TextView's contentDescription and its name in the text, and the RVRadioButton adapters read and
 * write the activity's lastSelectedPosition fields and expand flags. Continue checks those ids in
 * a fixed order and starts AuditMeasurementPageActivity, while saveSizeSpecs and getSizeSpecs
 * write or read measurement files and move on to the list or calculation screens.
 */
package com.melnetro.qbeta

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.app.BlurPopupWindow
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.Login
import com.melnetro.qbeta.models.NameId
import com.melnetro.qbeta.models.SaveData
import java.io.File
import java.util.ArrayList
import java.util.Locale
import java.util.Objects

class MeasurementMultipleSizesActivity : BaseActivity() {
    /**
     * Tappable header cards of the six collapsible selectors; eventCall gives them their click
     * behaviour, and their visibility decides which checks Continue applies.
     */
    var cvAuditType: CardView? = null
    var cvSize: CardView? = null
    var cvPoStyle: CardView? = null
    var cvStyle: CardView? = null
    var cvColor: CardView? = null
    var cvMMS: CardView? = null

    /**
     * Arrow icons turned to 180 degrees while their section is open and back to 0 when it
     * collapses.
     */
    var ivAuditType: ImageView? = null
    var ivSize: ImageView? = null
    var ivPoStyle: ImageView? = null
    var ivStyle: ImageView? = null
    var ivColor: ImageView? = null
    var ivMMS: ImageView? = null

    /**
     * Selection labels: the text shows the chosen name and contentDescription holds its id, which
     * validation, sample file names and intent extras all read back.
     */
    var tvAuditType: TextView? = null
    var tvAuditCode: TextView? = null
    var tvSize: TextView? = null
    var tvPoStyle: TextView? = null
    var tvStyle: TextView? = null
    var tvColor: TextView? = null
    var tvMMS: TextView? = null

    /**
     * Expandable bodies holding each selector's list; opening one section usually collapses the
     * others.
     */
    var elAuditType: ExpandableLayout? = null
    var elSize: ExpandableLayout? = null
    var elPoStyle: ExpandableLayout? = null
    var elStyle: ExpandableLayout? = null
    var elColor: ExpandableLayout? = null
    var elMMS: ExpandableLayout? = null

    var rvAuditType: RecyclerView? = null
    var rvSize: RecyclerView? = null
    var rvPoStyle: RecyclerView? = null
    var rvStyle: RecyclerView? = null
    var rvColor: RecyclerView? = null
    var rvMMS: RecyclerView? = null

    /**
     * Single-choice adapters, created anew each time the matching option list is recomputed.
     */
    var rvRadioButtonAdapterType: RVRadioButton? = null
    var rvRadioButtonAdapterSizes: RVRadioButton? = null
    var rvRadioButtonAdapterPoStyles: RVRadioButton? = null
    var rvRadioButtonAdapterStyles: RVRadioButton? = null
    var rvRadioButtonAdapterColor: RVRadioButton? = null
    var rvRadioButtonAdapterMMS: RVRadioButton? = null

    var btnContinue: Button? = null

    /**
     * Audit loaded by audit code; its measurementSets, lineItems, sizes, styleSizes and sizeSpecs
     * feed every list on this screen.
     */
    var auditData: Audits = Audits()

    /**
     * Audit code read from the launching intent on a fresh start and from saveData on every
     * create.
     */
    private var sAuditCode = ""

    /**
     * Comma-separated point ids of the custom selection, for example "12,7", with no trailing
     * comma and empty when nothing is chosen. getSelectPomIds and the checkbox adapter rebuild it,
     * and it travels as the PointsId extra and into meas-stats.txt.
     */
    var strPointsIds = ""

    /**
     * Index of the checked row in each RVRadioButton list, compared with the bound position; -1
     * means no row is checked.
     */
    private var lastSelectedPositionAuditType = -1
    private var lastSelectedPositionSize = -1
    private var lastSelectedPositionColors = -1
    private var lastSelectedPositionStyles = -1
    private var lastSelectedPositionPoStyles = -1
    private var lastSelectedPositionMMS = -1

    /**
     * Options behind each selector as id and name pairs, cleared or replaced whenever an upstream
     * choice changes.
     */
    private var alSizes = ArrayList<KeyValue>()
    private var alStyles = ArrayList<KeyValue>()
    private var alPoStyles = ArrayList<KeyValue>()
    private var alMMS = ArrayList<KeyValue>()
    private var alColors = ArrayList<KeyValue>()


    /**
     * View-model that holds the audit code so it outlives configuration changes; restoreData reads
     * it on every create.
     */
    private val saveDataDelegate: Lazy<SaveData> = viewModels()
    val saveData: SaveData get() = saveDataDelegate.value

    /**
     * Set only by the confirmation dialog's Yes button. The completion blocks of saveSizeSpecs and
     * getSizeSpecs navigate only while it is true, and they reset it afterwards.
     */
    var btnClick = false
    /**
     * Custom point popup opened when the CS type is picked; it is dismissed when loading points
     * finds none.
     */
    var popup: SharePopup? = null

    var llViewMore: LinearLayout? = null

    /**
     * Adapters of the popup's two lists, assigned when the popup builds its view and refreshed
     * after points are loaded or toggled.
     */
    var pointsAdapter: RVCheckBoxes? = null
    var rvPointsAdapter: rvRecipient? = null

    /**
     * Ids of the ticked points in the order they were added; every add is guarded by a contains
     * check, so the list holds no duplicates.
     */
    var checkedDataPoints = ArrayList<String>()
    /**
     * Every point of the matching size specs, shown as checkboxes in the popup. The adapter holds
     * this same list instance, so the list is refilled in place rather than replaced.
     */
    var alPoints = ArrayList<KeyValue>()
    /**
     * Names of the ticked points, kept in step with checkedDataPoints and shown in the popup's
     * selected panel.
     */
    var alPointsSelected = ArrayList<String>()

    var progressBox = ProgressBox()

    /**
     * Spinner adapter shared by every per-size row. Index 0 is a prompt entry with an empty key,
     * and the sorted style sizes follow it.
     */
    var aaPoStyle: ArrayAdapter<KeyValue>? = null

    /**
     * One-element arrays, so the same open/closed flag can be flipped both here and inside the
     * adapter that receives it; true means the section is open.
     */
    val checkAuditType = booleanArrayOf(false)
    val checkSize = booleanArrayOf(false)
    val checkPoStyle = booleanArrayOf(false)
    val checkColor = booleanArrayOf(false)
    val checkStyle = booleanArrayOf(false)
    val checkMMS = booleanArrayOf(false)

    /**
     * Restores or loads the audit, binds the views and builds the selector cascade, and only then
     * wires the clicks. getSelectPomIds runs last so the first custom point ids reflect the
     * preselected set and style.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_measurement_multiple_sizes)

        // Only a fresh start reads the intent; after recreation the audit code comes back from
        // saveData.
        if (savedInstanceState == null) {
            try {
                saveData.clear()

                // A missing AuditCode extra throws here, and the catch only logs it.
                sAuditCode = intent.getStringExtra("AuditCode")!!
                auditData = Common.getAuditData(context, sAuditCode)
                saveData.auditCode = sAuditCode

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Runs on the first create as well, so auditData is always reloaded from the code held in
        // saveData.
        restoreData()
        init()
        eventCall()
        getSelectPomIds()
    }

    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)
    }

    /**
     * Becomes true when onResume finds a paired device whose name begins with "alt". While it is
     * true, status broadcasts are ignored and the icon stays in its connected state.
     */
    var isEtapeOn = false
    /**
     * Limits the Bluetooth permission request to once per activity instance.
     */
    private var btPermissionRequested = false

    /**
     * Listens for eTape connection status broadcasts and updates the main icon,
     * the shared connection flag and shows a toast accordingly.
     */
    private val brEtapeStatus = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing Status extra counts as disconnected, because a null string never equals
            // "Connected".
            if (!isEtapeOn) {
                if (!intent.getStringExtra("Status").equals("Connected", ignoreCase = true)) {
                    findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_specs_n)
                    Common.bEtapeConnected = false
                    Common.showToast(context, getString(R.string.eTapeDeviceDisconnected))
                } else if (intent.getStringExtra("Status").equals("Connected", ignoreCase = true)) {
                    findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_etape_connected)
                    Common.bEtapeConnected = true
                    Common.showToast(context, getString(R.string.eTapeDeviceConnected))
                }
            }
        }
    }


    /**
     * Permissions management
     */
    private val requestMultiplePermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { _: Map<String, Boolean> -> }

    /**
     * Attaches the click behaviour of every section card and of Continue. Opening a section
     * rotates its arrow, expands it and sets its flag, then collapses the other sections and
     * resets their arrows and flags; tapping it again collapses it.
     */
    private fun eventCall() {
        cvSize?.setOnClickListener {
            // No sizes means the upstream choice is missing. The toast asks for a colour when the
            // colour row is visible and for a style otherwise.
            if (alSizes.size == 0) {
                if (findViewById<View>(R.id.llColors).visibility == View.VISIBLE) {
                    Common.showToast(context, getString(R.string.selectColorFirst))
                } else {
                    Common.showToast(context, getString(R.string.selectStyleFirst))
                }
            } else {
                if (!checkSize[0]) {
                    ivSize?.animate()?.rotation(180f)?.start()
                    elSize?.expand()
                    checkSize[0] = true
                    // Opening the size section leaves the PO style and set sections as they are.
                    elColor?.collapse(true)
                    elAuditType?.collapse(true)
                    elStyle?.collapse(true)
                    ivColor?.animate()?.rotation(0f)?.start()
                    checkColor[0] = false
                    ivAuditType?.animate()?.rotation(0f)?.start()
                    checkAuditType[0] = false
                    ivStyle?.animate()?.rotation(0f)?.start()
                    checkStyle[0] = false
                    // Opening sizes also recomputes the custom point ids for the current set and
                    // style.
                    getSelectPomIds()
                } else {
                    ivSize?.animate()?.rotation(0f)?.start()
                    elSize?.collapse()
                    checkSize[0] = false
                }
            }
        }
        cvPoStyle?.setOnClickListener {
            try {
                // An empty styleSizes list stops here with its own message, while a null list
                // skips this check and falls through to the alPoStyles test.
                if (auditData.styleSizes != null && auditData.styleSizes!!.size == 0){
                    Common.showToast(context, getString(R.string.sNoPoStyle))
                    return@setOnClickListener
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Only setPoStyleData fills alPoStyles, and it runs after a size is picked.
            if (alPoStyles.size == 0) {
                Common.showToast(
                    context,
                    getString(R.string.select) + " " + getString(R.string.poSize).replace(
                        ":",
                        ""
                    ) + " " + getString(R.string.first)
                )
            } else {
                if (!checkPoStyle[0]) {
                    ivPoStyle?.animate()?.rotation(180f)?.start()
                    elPoStyle?.expand()
                    checkPoStyle[0] = true
                    // The PO style section is the only one whose opening also collapses the size
                    // section.
                    elColor?.collapse(true)
                    elSize?.collapse(true)
                    elAuditType?.collapse(true)
                    elStyle?.collapse(true)
                    ivSize?.animate()?.rotation(0f)?.start()
                    ivColor?.animate()?.rotation(0f)?.start()
                    checkColor[0] = false
                    checkSize[0] = false
                    ivAuditType?.animate()?.rotation(0f)?.start()
                    checkAuditType[0] = false
                    ivStyle?.animate()?.rotation(0f)?.start()
                    checkStyle[0] = false
                } else {
                    ivPoStyle?.animate()?.rotation(0f)?.start()
                    elPoStyle?.collapse()
                    checkPoStyle[0] = false
                }
            }
        }
        cvColor?.setOnClickListener {
            if (alColors.size == 0) {
                Common.showToast(context, getString(R.string.selectStyleFirst))
            } else {
                if (!checkColor[0]) {
                    ivColor?.animate()?.rotation(180f)?.start()
                    elColor?.expand()
                    checkColor[0] = true
                    elSize?.collapse(true)
                    elAuditType?.collapse(true)
                    elStyle?.collapse(true)
                    ivSize?.animate()?.rotation(0f)?.start()
                    checkSize[0] = false
                    ivAuditType?.animate()?.rotation(0f)?.start()
                    checkAuditType[0] = false
                    ivStyle?.animate()?.rotation(0f)?.start()
                    checkStyle[0] = false
                } else {
                    ivColor?.animate()?.rotation(0f)?.start()
                    elColor?.collapse()
                    checkColor[0] = false
                }
            }
        }
        cvAuditType?.setOnClickListener {
            // The type list needs a set first, so an empty set id shows the prompt and leaves the
            // section closed.
            if (tvMMS?.contentDescription.toString().equals("", true)) {
                Common.showToast(
                    context,
                    getString(R.string.select) + " " + getString(R.string.mms).replace(
                        ":",
                        ""
                    ) + " " + getString(R.string.first)
                )
                return@setOnClickListener
            }
            if (!checkAuditType[0]) {
                ivAuditType?.animate()?.rotation(180f)?.start()
                elAuditType?.expand()
                checkAuditType[0] = true
                elSize?.collapse(true)
                elColor?.collapse(true)
                elStyle?.collapse(true)
                ivSize?.animate()?.rotation(0f)?.start()
                checkSize[0] = false

                ivColor?.animate()?.rotation(0f)?.start()
                checkColor[0] = false

                ivStyle?.animate()?.rotation(0f)?.start()
                checkStyle[0] = false
            } else {
                ivAuditType?.animate()?.rotation(0f)?.start()
                elAuditType?.collapse()
                checkAuditType[0] = false
            }
            // Runs after both opening and closing, so strPointsIds follows the current set and
            // style each time the card is tapped.
            getSelectPomIds()
        }

        cvStyle?.setOnClickListener {
            // The style card only toggles while its row is visible. Otherwise each visible
            // prerequisite row, segment or department, shows its own toast, so both toasts may
            // appear.
            if (findViewById<View>(R.id.llStyle).isVisible) {
                if (!checkStyle[0]) {
                    ivStyle?.animate()?.rotation(180f)?.start()
                    elStyle?.expand()
                    checkStyle[0] = true
                    elSize?.collapse(true)
                    elColor?.collapse(true)
                    elAuditType?.collapse(true)
                    ivSize?.animate()?.rotation(0f)?.start()
                    checkSize[0] = false
                    ivColor?.animate()?.rotation(0f)?.start()
                    checkColor[0] = false
                    ivAuditType?.animate()?.rotation(0f)?.start()
                    checkAuditType[0] = false
                } else {
                    ivStyle?.animate()?.rotation(0f)?.start()
                    elStyle?.collapse()
                    checkStyle[0] = false
                }
            } else {
                if (findViewById<View>(R.id.llSegment).visibility == View.VISIBLE) {
                    Common.showToast(context, getString(R.string.selectSegmentFirst))
                }
                if (findViewById<View>(R.id.llDepartment).visibility == View.VISIBLE) {
                    Common.showToast(context, getString(R.string.selectDepartmentFirst))
                }
            }
        }
        cvMMS?.setOnClickListener {
            if (findViewById<View>(R.id.llMMS).isVisible) {
                // The set is chosen in a bottom sheet rather than the inline list, and its
                // callback stores the choice and restarts the cascade.
                MultipleMeasurementSizeBottomSheet(auditData,
                    object : MultipleMeasurementSizeBottomSheet.MMSCallback {
                        override fun onMMSSelect(keyValue: KeyValue, isEmpty: Boolean) {
                            // Puts the audit into the activity's own intent, so any later read of
                            // that intent carries it.
                            intent.putExtra(Audits::class.java.name, auditData)

                            tvMMS!!.text = keyValue.name
                            tvMMS!!.contentDescription = keyValue.id.toString()
                            // As with the MMS list, the styles and the type depend on the set.
                            setStylesAdapter()
                            resetTypes()
                            // The sheet's isEmpty flag turns the label red; otherwise the normal
                            // dark text colour is restored.
                            if (isEmpty) {
                                tvMMS?.setTextColor(ContextCompat.getColor(context, R.color.red))
                            } else {
                                tvMMS?.setTextColor(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.tvColorDark
                                    )
                                )
                            }
                        }
                    }).show(supportFragmentManager, "")
            } else {
                // When the set row is hidden, the set selection is cleared.
                tvMMS?.text = ""
                tvMMS?.contentDescription = ""
            }
        }
        btnContinue?.setOnClickListener {
            // Branches are tried in order, and only the first failing check shows its toast, so
            // the user fixes one field at a time. A null card counts as hidden, because isVisible
            // == true is then false.
            when {
                cvMMS?.isVisible == true && tvMMS?.contentDescription.toString()
                    .equals("", true) -> {
                    Common.showToast(
                        context,
                        getString(R.string.select) + " " + getString(R.string.mms)
                            .replace(":", "")
                    )
                }
                // The chosen style is the id kept in tvStyle's contentDescription, as for the MMS
                // and audit type above; an empty one means no style has been picked.
                cvStyle?.isVisible == true && cvSize?.isVisible == true && cvColor?.isVisible == true
                        && tvStyle?.contentDescription.isNullOrEmpty() -> {
                        Common.showToast(
                                context,
                                getString(R.string.select) + " " + ApiConstant.StyleLabel().sdStyle
                        )
                    return@setOnClickListener
                }
                // Same style prompt when the style card is shown without the size and colour
                // cards.
                cvStyle?.isVisible == true && cvSize?.isVisible == false && cvColor?.isVisible == false
                        && tvStyle?.contentDescription.isNullOrEmpty() -> {
                    Common.showToast(
                            context,
                            getString(R.string.select) + " " + ApiConstant.StyleLabel().sdStyle
                    )
                }
                // The type id is read from the view looked up by id, the same view that init binds
                // to tvAuditType.
                cvAuditType?.isVisible == true && findViewById<TextView>(R.id.tvAuditType)?.contentDescription.toString()
                    .equals("", true) -> {
                    Common.showToast(
                        context,
                        getString(R.string.select) + " " + getString(R.string.auditType)
                            .replace(":", "")
                            .replace("*", "")
                            .replace("=", "")
                    )
                }
                // Checks only that the audit lists any sizes, not that the user picked one.
                cvSize?.isVisible == true && auditData.sizes!!.size == 0 -> {
                    Common.showToast(
                        context,
                        getString(R.string.select) + " " + getString(R.string.size)
                            .replace(":", "")
                    )
                }
                // Likewise checks only that the audit has style sizes.
                cvPoStyle?.isVisible == true && auditData.styleSizes!!.size == 0 -> {
                    Common.showToast(
                        context,
                        getString(R.string.select) + " " + getString(R.string.poSize)
                            .replace(":", "")
                    )
                }
                cvColor?.isVisible == true && tvColor?.contentDescription.isNullOrEmpty() -> {
                    Common.showToast(
                        context,
                        getString(R.string.select) + " " + getString(R.string.color)
                            .replace(":", "")
                    )
                }
                // Segment and department rows are checked only when visible, and their ids also
                // live in contentDescription.
                findViewById<View>(R.id.llSegment).isVisible && findViewById<TextView>(R.id.tvSegment).contentDescription.isNullOrEmpty() -> {
                    Common.showToast(
                        context, "${getString(R.string.select)} ${
                            getString(R.string.segment).replace(":", "")
                                .replace(
                                    "*", ""
                                )
                        }"
                    )
                }
                findViewById<View>(R.id.llDepartment).isVisible && findViewById<TextView>(R.id.tvDepartment).contentDescription.isNullOrEmpty() -> {
                    Common.showToast(
                        context, "${getString(R.string.select)} ${
                            getString(R.string.department).replace(":", "")
                                .replace(
                                    "*", ""
                                ).replace("=", "")
                        }"
                    )
                }
                else -> {
                    // Assigning intent replaces the activity's own intent through setIntent, so
                    // later reads of intent in this activity see this one. The extras send ids
                    // taken from contentDescription and names taken from text.
                    intent = Intent(context, AuditMeasurementPageActivity::class.java)
                    intent.putExtra(Audits::class.java.name, auditData)
                    // The chosen set, style, colour and measurement type go along with it.
                    intent.putExtra("SetId", tvMMS?.contentDescription.toString())
                    intent.putExtra("Set", tvMMS?.text.toString())
                    intent.putExtra("StyleId", tvStyle?.contentDescription.toString())
                    intent.putExtra("Style", tvStyle?.text.toString())
                    intent.putExtra("ColorId", tvColor?.contentDescription.toString())
                    intent.putExtra("Color", tvColor?.text.toString())
                    intent.putExtra("AuditId", tvAuditType?.contentDescription.toString())
                    // Empty unless a custom selection was made or getSelectPomIds found points
                    // flagged customSelected.
                    intent.putExtra("PointsId", strPointsIds)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Gson shape of meas-stats.txt: the JSON keys Style, Type and Points hold the style id, the
     * measurement type and the comma-separated point ids.
     */
    class CustomPointIds {
        @SerializedName("Style")
        var style: String? = null

        @SerializedName("Points")
        var points: String? = null

        @SerializedName("Type")
        var type: String? = null
    }

    /**
     * Writes blank measurement sample files for each per-size row until the row holds exactly its
     * entered sample count, removing surplus files first. It hands Common.executeAsyncTask an
     * empty first block, a work block that reads the rows and changes files, and a completion
     * block that reports or navigates. aPoints collects a trace of everything done, so an empty
     * list at the end means nothing was written or removed.
     */
    private fun saveSizeSpecs() {
        val aPoints = ArrayList<String>()
        // Set once any row asks for new samples. The completion block uses it to choose between
        // the "enter sample size" and "no size specs found" messages.
        var bZeroSampleSize = false
        Common.executeAsyncTask(lifecycleScope,
            { },
            {
                // Point ids of the custom selection, used only to filter points for the CS type.
                val aSelectedPoints =
                    strPointsIds.split(",".toRegex()).toTypedArray()
                val lstSelPoints: MutableList<String> = ArrayList(listOf(*aSelectedPoints))
                var acd = Common.getAuditDir(context, sAuditCode, true)
                val fDir = File(acd!!)
                // Each child of llSizes1 is a row inflated by addSizes, with the size name and id,
                // a PO style spinner and a sample size field.
                val parent = findViewById<View>(R.id.llSizes1) as LinearLayout
                for (i in 0 until parent.childCount) {
                    val v: View = parent.getChildAt(i)
                    val v_parent = v as LinearLayout
                    val sizeName = v_parent.findViewById<View>(R.id.tvSize1) as TextView
                    val tvStyleId = v_parent.findViewById<View>(R.id.tvPoStyle1) as TextView
                    val etSampleSize = v_parent.findViewById<View>(R.id.etSampleSize) as EditText
                    val spnr = v_parent.findViewById<View>(R.id.spnrPoStyle) as Spinner
                    // The row spinner uses the shared aaPoStyle, so its selected position indexes
                    // that adapter.
                    val selStyle = aaPoStyle?.getItem(spnr.selectedItemPosition)
                    val sRequiredSampleSize: Int
                    // Rows still showing the prompt entry, whose key is empty, are skipped
                    // entirely.
                    if (selStyle!!.key.toString().equals("", ignoreCase = true)) {
                        continue
                    }
                    // A blank sample size counts as 0, which below means removing every saved
                    // sample of that row.
                    sRequiredSampleSize = if (!etSampleSize.text.toString().equals("", ignoreCase = true)) etSampleSize.text.toString()
                        .toInt() else 0
                    // Saved samples of a row are named measurements-<set id>-<style id>-<PO style
                    // id>-<size id>-<n>.txt, where n counts from 1.
                    val li = fDir.list { dir: File?, name: String ->
                        name.lowercase(Locale.getDefault()).startsWith(
                            "measurements-" + tvMMS?.contentDescription + "-" + tvStyle?.contentDescription + "-" + selStyle.key + "-" + sizeName.contentDescription + "-"
                        )
                                && name.lowercase(Locale.getDefault()).endsWith(".txt")
                    }
                    val lstSampleNos = li!!
                    var scd = 0
                    // set when saved samples beyond the required sample size were removed
                    var bSamplesReduced = false
                    // With saved files and a positive target, at most the target is kept. For
                    // example, a target of 2 with 5 files deletes samples 3, 4 and 5, while a
                    // target of 5 with 3 files keeps them all and starts counting at 3.
                    if (!lstSampleNos.isEmpty() && sRequiredSampleSize > 0) {
                        if (lstSampleNos.size <= sRequiredSampleSize) {
                            scd = lstSampleNos.size
                        } else {
                            // Removal goes by sample number, from target + 1 up to the number of
                            // files found.
                            for (intensity in sRequiredSampleSize + 1..lstSampleNos.size) {
                                val kb =
                                    "measurements-" + tvMMS?.contentDescription + "-" + tvStyle?.contentDescription + "-" + selStyle.key + "-" + sizeName.contentDescription + "-" + intensity + ".txt"
                                val tempFile = File(fDir, kb)
                                if (tempFile.exists()) tempFile.delete()
                                aPoints.add(intensity.toString())
                                Log.e("fileeeeeee", kb + " : " + tempFile.exists())
                            }
                            // Trimming the last row ends the work block at once. For earlier rows,
                            // bSamplesReduced stops any new samples being written for that row.
                            if (i == parent.childCount - 1) {
                                Common.status("OK", "Y")
                                return@executeAsyncTask
                            }
                            bSamplesReduced = true
                        }
                    }
                    // A target of 0 deletes every saved sample of the row and records a marker
                    // entry afterwards.
                    if (!lstSampleNos.isEmpty() && sRequiredSampleSize == 0) {
                        for (intensity in 1..lstSampleNos.size) {
                            val kb =
                                "measurements-" + tvMMS?.contentDescription + "-" + tvStyle?.contentDescription + "-" + selStyle.key + "-" + sizeName.contentDescription + "-" + intensity + ".txt"
                            val tempFile = File(fDir, kb)
                            if (tempFile.exists()) tempFile.delete()
                            aPoints.add(intensity.toString())
                            Log.e("fileeeeeee", kb + " : " + tempFile.exists())
                        }
                        aPoints.add("1")
                    }
                    // When the saved samples already equal the target, nothing is written, but the
                    // count is recorded so the completion block treats the row as done.
                    if (!lstSampleNos.isEmpty() && scd == sRequiredSampleSize && sRequiredSampleSize == lstSampleNos.size) {
                        aPoints.add(scd.toString())
                    }
                    Log.e(
                        "fileeeeeee",
                        scd.toString() + " : " + sRequiredSampleSize + " : " + lstSampleNos.size
                    )
                    // New samples are added until scd reaches the target, and each pass writes one
                    // file for every spec whose set, PO style and style match and which has
                    // points. For example, a target of 3 with one saved file starts at scd 1 and
                    // makes two passes.
                    if (sRequiredSampleSize > 0 && !bSamplesReduced) {
                        // Records that samples were requested, even if no matching spec turns up.
                        bZeroSampleSize = true
                        while (scd < sRequiredSampleSize) {
                            // If no spec matches, the passes still run but write nothing, so
                            // aPoints stays empty and the noSizeSpecsFound toast appears.
                            for (objSpecs in auditData.sizeSpecs!!) {
                                if (objSpecs.setId.toString()
                                        .equals(
                                            tvMMS?.contentDescription.toString(),
                                            ignoreCase = true
                                        ) && objSpecs.styleSizeId.toString()
                                        .equals(selStyle.key, ignoreCase = true) && objSpecs.styleId.toString()
                                        .equals(tvStyle?.contentDescription.toString(), ignoreCase = true) && !objSpecs.points!!.isEmpty()
                                ) {
                                    val objLoginResponse: Login = Common.getLoginData(
                                        context
                                    )
                                    val soMeasurementData =
                                        MeasurementCalculationActivity.MeasurementData()
                                    soMeasurementData.user = objLoginResponse.data?.loginData?.user?.id
                                    soMeasurementData.auditCode = sAuditCode
                                    soMeasurementData.dateTime = Common.getDateTime()
                                    soMeasurementData.size = sizeName.text.toString()
                                    soMeasurementData.sizeId =
                                        sizeName.contentDescription.toString()
                                    // Position of the size within auditData.sizes; 99999 remains
                                    // when the size is not listed or a lookup fails.
                                    var lvIndex: Int = 99999
                                    try {
                                        var objSizeSpecs: NameId? = null
                                        for (objSS in auditData.sizes!!) {
                                            if (sizeName.contentDescription.toString()
                                                    .equals(objSS.id.toString(), true)
                                            ) {
                                                objSizeSpecs = objSS
                                                break
                                            }
                                        }
                                        if (objSizeSpecs != null) lvIndex = objSizeSpecs.position!!
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    soMeasurementData.position = lvIndex
                                    soMeasurementData.style = tvStyle?.text.toString()
                                    soMeasurementData.styleId =
                                        tvStyle?.contentDescription.toString()
                                    soMeasurementData.poStyle = selStyle.value
                                    soMeasurementData.poStyleId = selStyle.key.toString()
                                    soMeasurementData.colorId =
                                        tvColor?.contentDescription.toString()
                                    soMeasurementData.color =
                                        tvColor?.text.toString()
                                    soMeasurementData.pointIds = strPointsIds
                                    soMeasurementData.setId =
                                        tvMMS?.contentDescription.toString()
                                    soMeasurementData.set = tvMMS?.text.toString()
                                    soMeasurementData.nature =
                                        tvAuditType?.contentDescription.toString()
                                    var acd = Common.getAuditDir(context, sAuditCode, true)
                                    val fDir = File(acd!!)
                                    // The directory is listed again on each pass, so the next
                                    // sample number includes files written by earlier passes.
                                    val li = fDir.list { dir: File?, name: String ->
                                        name.lowercase(Locale.getDefault())
                                            .startsWith(
                                                "measurements-" + tvMMS?.contentDescription + "-"
                                                        + tvStyle?.contentDescription + "-" + selStyle.key + "-" + sizeName.contentDescription + "-"
                                            )
                                                && name.lowercase(Locale.getDefault()).endsWith(".txt")
                                    }
                                    // This scd shadows the row counter and holds the highest saved
                                    // sample number. For example, files ending -1.txt and -4.txt
                                    // give 4, so the new sample is numbered 5.
                                    var scd: Int = 0
                                    for (objS in li!!) {
                                        val intensity = objS.replace(
                                            "measurements-" + tvMMS?.contentDescription + "-"
                                                    + tvStyle?.contentDescription + "-" + selStyle.key + "-" + sizeName.contentDescription + "-",
                                            ""
                                        )
                                            .replace(".txt", "").toInt()
                                        if (intensity > scd) scd = intensity
                                    }
                                    scd++
                                    soMeasurementData.sampleNo = scd.toString()
                                    soMeasurementData.specs =
                                        ArrayList()
                                    // FB and C copy every point of the spec, while CS keeps only
                                    // points in the custom selection. Each spec entry starts blank
                                    // with etape "N", and any other type leaves specs empty.
                                    for (objSpecPoint in objSpecs.points!!) {
                                        if (tvAuditType?.contentDescription.toString()
                                                .equals("FB", ignoreCase = true)
                                        ) {
                                            aPoints.add(objSpecPoint.pointId.toString())
                                            val objS: MeasurementCalculationActivity.Specs =
                                                MeasurementCalculationActivity.Specs()
                                            objS.point = ""
                                            objS.pointId =
                                                objSpecPoint.pointId.toString()
                                            objS.deviation = ""
                                            objS.finding = ""
                                            objS.etape = "N"
                                            soMeasurementData.specs?.add(objS)
                                        } else if (tvAuditType?.contentDescription.toString()
                                                .equals("C", ignoreCase = true)
                                        ) {
                                            aPoints.add(objSpecPoint.pointId.toString())
                                            val objS: MeasurementCalculationActivity.Specs =
                                                MeasurementCalculationActivity.Specs()
                                            objS.point = ""
                                            objS.finding = ""
                                            objS.pointId =
                                                objSpecPoint.pointId.toString()
                                            objS.deviation = ""
                                            objS.etape = "N"
                                            soMeasurementData.specs?.add(objS)
                                        } else if (tvAuditType?.contentDescription.toString()
                                                .equals("CS", ignoreCase = true) && lstSelPoints.contains(
                                                objSpecPoint.pointId.toString()
                                            )
                                        ) {
                                            aPoints.add(objSpecPoint.pointId.toString())
                                            val objS: MeasurementCalculationActivity.Specs =
                                                MeasurementCalculationActivity.Specs()
                                            objS.point = ""
                                            objS.finding = ""
                                            objS.pointId =
                                                objSpecPoint.pointId.toString()
                                            objS.deviation = ""
                                            objS.etape = "N"
                                            soMeasurementData.specs?.add(objS)
                                        }
                                    }
                                    soMeasurementData.result = ""
                                    var fName: String
                                    // With specsFlow "M" the file takes the full per-row name;
                                    // otherwise it carries only the sample number, for example
                                    // measurements-5.txt.
                                    fName = if (auditData.specsFlow.equals("M", true)) {
                                        "measurements-" + tvMMS?.contentDescription + "-" +
                                                tvStyle?.contentDescription + "-" +
                                                selStyle.key + "-" +
                                                sizeName.contentDescription + "-" +
                                                scd + ".txt"
                                    } else {
                                        "measurements-" + scd + ".txt"
                                    }
                                    val gson = Gson()
                                    val json = gson.toJson(soMeasurementData)     //Takes Java object and converts to JSON string
                                    Common.writeAuditFile(
                                        context,
                                        json,
                                        sAuditCode,
                                        fName,
                                        true,
                                        true,
                                        true
                                    )
                                }
                            }
                            // Advances the row counter once per pass, however many specs matched.
                            scd++
                        }
                    }
                }
                Common.status("OK", "Y")
            },
            {
                // Both dismiss and hide are attempted, and any failure is only logged.
                try {
                    progressBox.dialog.dismiss()
                    progressBox.dialog.hide()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // aPoints is empty either when no row had a target or saved files, or when a
                // target was set but no spec matched; bZeroSampleSize tells the two apart.
                if (aPoints.size == 0) {
                    if (!bZeroSampleSize) Common.showToast(
                        context,
                        getString(R.string.please) + " " + getString(R.string.enterSampleSize) + " " + getString(
                            R.string.first
                        )
                    )
                    else Common.showToast(
                        context,
                        getString(R.string.noSizeSpecsFound)
                    )
                    try {
                        if (popup != null) popup?.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // Otherwise the popup lists are refreshed, and navigation happens only on the
                    // confirmation dialog path.
                    if (pointsAdapter != null) pointsAdapter?.notifyDataSetChanged()
                    if (rvPointsAdapter != null) rvPointsAdapter?.notifyDataSetChanged()
                    if (btnClick) {
                        val objCustomIds =
                            CustomPointIds()
                        objCustomIds.style = tvStyle?.contentDescription.toString()
                        objCustomIds.type = tvAuditType?.contentDescription.toString()
                        objCustomIds.points = strPointsIds
                        val gson1 = Gson()
                        val json1 = gson1.toJson(objCustomIds)     //Takes Java object and converts to JSON string
                        Common.writeAuditFile(
                            context,
                            json1,
                            sAuditCode,
                            "meas-stats.txt",
                            true,
                            true,
                            true
                        )
                        // Removes the audit's TempSample preference key before leaving.
                        val prefs =
                            getSharedPreferences(Common.USER_INFO, MODE_PRIVATE)
                        val ePrefs = prefs.edit()
                        ePrefs.remove("${sAuditCode}TempSample")
                        ePrefs.apply()
                        val i = Intent(
                            this,
                            MeasurementListActivity::class.java
                        )
                        i.putExtra("AuditCode", sAuditCode)
                        startActivity(i)
                        btnClick = false
                        // The activity finishes, so going back does not return to this selection
                        // screen.
                        finish()
                    }
                }
            })

    }

    /**
     * Confirmation dialog for saving size specs. Only its Yes button sets btnClick, shows progress
     * and runs saveSizeSpecs, and btnClick is what lets the completion block move on to the
     * measurement list.
     */
    fun dialog() {
        val dialog: Dialog =  Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        Objects.requireNonNull(dialog.getWindow())?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<TextView>(R.id.tvText).setText(getString(R.string.deleteSpecsEntries))
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            btnClick = true
            try {
                progressBox.show(context)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            saveSizeSpecs()
            dialog.dismiss()
        }
        dialog.show();
    }

    /**
     * Inflates one sample row for a size, keeps the size id in the row label's contentDescription
     * and appends the row to llSizes1. The row's PO style spinner is preset to the entry whose
     * name equals the size name and then locked, and the sample field is prefilled with the number
     * of saved sample files.
     */
    private fun addSizes(id: String, content: String) {
        val llSizes = findViewById<LinearLayout>(R.id.llSizes1)

        val view =
            (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.sizes_styles_samples_model,
                null
            ) as LinearLayout
        // Open/closed flag local to this row, shared with the row's own adapter.
        val checkSampleSizes = booleanArrayOf(false)
        val llCustomTypes = view.findViewById<CardView>(R.id.cvPoStyle1)
        val tvAuditType = view.findViewById<TextView>(R.id.tvPoStyle1)
        val tvSize = view.findViewById<TextView>(R.id.tvSize1)
        val spnrPoStyle = view.findViewById<Spinner>(R.id.spnrPoStyle)
        tvSize.text = content
        tvSize.contentDescription = id
        val ivBulletin = view.findViewById<ImageView>(R.id.ivPoStyle1)
        val elAuditTypes = view.findViewById<ExpandableLayout>(R.id.elPoStyle1)
        val rvAuditTypes = view.findViewById<RecyclerView>(R.id.rvPoStyle1)
        var alPocustomizedType:  ArrayList<KeyValue> = arrayListOf()

        spnrPoStyle.adapter = aaPoStyle

        try {
            // The range includes count, one past the last item. When no entry matches, getItem
            // throws there, and the catch leaves the spinner on the prompt and still enabled.
            for (i in 0..aaPoStyle!!.count) {
                if (aaPoStyle!!.getItem(i)!!.value.equals(content, true)) {
                    spnrPoStyle.setSelection(i)
                    spnrPoStyle.isEnabled = false
                    break
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // The row's option list starts empty, so tapping its card shows a toast: either the
        // no-PO-style message or the select-first prompt.
        alPocustomizedType = Common.noRepeat(alPocustomizedType)
        rvAuditTypes?.layoutManager = LinearLayoutManager(this)
        val rvRadioButtonAdapterType =
            RVRadioButton(this, alPocustomizedType, "PoStyles", tvAuditType, checkSampleSizes, elAuditTypes, ivBulletin)
        rvAuditTypes?.adapter = rvRadioButtonAdapterType
        rvAuditTypes?.isNestedScrollingEnabled = false
        llCustomTypes?.setOnClickListener {
            try {
                if (auditData.styleSizes?.size == 0) {
                    val sNoPoStyle = getString(R.string.sNoPoStyle)
                    Common.showToast(context, sNoPoStyle)
                    return@setOnClickListener
                }
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
            if(alPocustomizedType.size == 0) {
                val sSelect = getString(R.string.select)
                val sCustomType = getString(R.string.poSize)
                Common.showToast(context, sSelect+" "+sCustomType.replace(":","")+" "+getString(R.string.first))
            }
            else {
                if (!checkSampleSizes[0]) {
                    ivBulletin?.animate()?.rotation(180f)?.start()
                    checkSampleSizes[0] = true
                    elAuditTypes?.expand()
                    elColor?.collapse(true)
                    elAuditType?.collapse(true)
                    elStyle?.collapse(true)
                    ivColor?.animate()?.rotation(0f)?.start()
                    checkColor[0] = false
                    ivAuditType?.animate()?.rotation(0f)?.start()
                    checkAuditType[0] = false
                    ivStyle?.animate()?.rotation(0f)?.start()
                    checkStyle[0] = false
                } else {
                    ivBulletin?.animate()?.rotation(0f)?.start()
                    checkSampleSizes[0] = false
                    elAuditTypes?.collapse()
                }
            }
        }
        // Read after the preset above, so the file lookup uses the locked PO style. With the
        // prompt still selected, the empty key yields a ...--<size id>- prefix.
        val keyValue: KeyValue? = aaPoStyle?.getItem(spnrPoStyle.selectedItemPosition)
        val selPoSizePath = Common.getAuditDir(
            context, sAuditCode, true)

        val files: Array<String?>? =
            File(selPoSizePath!!).list { _, name -> name.lowercase(Locale.getDefault()).startsWith("measurements-"+tvMMS?.contentDescription.toString()+"-"+tvStyle?.contentDescription.toString()+"-"+ keyValue!!.key+"-"+id+"-") && name.lowercase(Locale.getDefault()).endsWith(".txt") }
        // For example, three saved files for this size put "3" in the sample field, and no files
        // leave it blank.
        if (files!!.size > 0) {
            view.findViewById<EditText>(R.id.etSampleSize).setText("${files?.size}")
        }
        llSizes.addView(view)
    }

    /**
     * Clears the measurement type and any custom point selection, because both depend on the set
     * and the size; it runs after a set or size change.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun resetTypes() {
        checkedDataPoints.clear()
        alPointsSelected.clear()
        strPointsIds = ""
        tvAuditType?.contentDescription = ""
        tvAuditType?.setText(getString(R.string.selectMeasurementType))
        ivAuditType?.animate()?.rotation(0f)?.start()
        elAuditType?.collapse()
        checkAuditType[0] = false
        lastSelectedPositionAuditType = -1
        rvRadioButtonAdapterType?.notifyDataSetChanged()
    }

    /**
     * Seeds the custom selection from the specs of the current set and style by adding points
     * flagged customSelected "Y" to checkedDataPoints and alPointsSelected. strPointsIds is then
     * rebuilt in checkedDataPoints order, keeping only ids among the flagged points. For example,
     * checked ids 12, 7 and 30 with 7 and 12 flagged give "12,7".
     */
    private fun getSelectPomIds() {
        var sbPomCustomTypeIds = StringBuilder()
        var sbPomSelectedTypes = StringBuilder()
        val alOptions: ArrayList<KeyValue> = ArrayList<KeyValue>()
        for (item in auditData.sizeSpecs!!) {
            if (item.setId.toString()!!.equals(tvMMS?.contentDescription.toString(), true) && (item.styleId.toString()!!.equals(tvStyle?.contentDescription.toString(), true))) {
                for (item1 in item!!.points!!) {
                    if (item1!!.customSelected.equals("Y", ignoreCase = true)) {
                        alOptions.add(
                            KeyValue(
                                item1!!.pointId.toString(),
                                item1!!.pointName!!
                            )
                        )
                        if (!checkedDataPoints.contains(item1!!.pointId.toString())) checkedDataPoints.add(
                            item1!!.pointId.toString()
                        )
                        if (!alPointsSelected.contains(item1!!.pointName.toString())) alPointsSelected.add(
                            item1!!.pointName.toString()
                        )
                    }
                }
            }
        }
        for (i in checkedDataPoints.indices) {
            for (item in alOptions) {
                if (checkedDataPoints[i].equals(item.key, ignoreCase = true)) {
                    sbPomSelectedTypes.append(item.value).append(", ")
                    sbPomCustomTypeIds.append(item.key).append(",")
                    break
                }
            }
        }
        var sPointsNames = ""
        var sPointIds = ""
        try {
            sPointIds = sbPomCustomTypeIds.toString()
            // Cuts the trailing separators. When nothing was appended, substring(0, -1) throws and
            // the catch leaves both strings empty.
            sPointIds = sPointIds.substring(0, sPointIds.length - 1)
            sPointsNames = sbPomSelectedTypes.toString()
            sPointsNames = sPointsNames.substring(0, sPointsNames.length - 2)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        strPointsIds = sPointIds
        // Ids are cleared whenever no names were found.
        if (sPointsNames == "") strPointsIds = ""
    }

    /**
     * Loads the popup's points from the specs of the current set and the given styleId, ticking
     * those already in strPointsIds. The completion block either reports that nothing was found or
     * refreshes the popup. With btnClick set, it also writes meas-stats.txt and opens
     * MeasurementCalculationActivity.
     */
    private fun getSizeSpecs(styleSizeId: String, styleId: String,
                             pointsId: String, auditsId: String) {
        Common.executeAsyncTask(lifecycleScope, { }, {

            val ssPoints : ArrayList<String> = ArrayList()
            // Splitting an empty strPointsIds yields a single empty string, which matches no point
            // id.
            val pidsptr = strPointsIds.split(",")
            ssPoints.addAll(pidsptr)

            for (ss in auditData.sizeSpecs!!){
                if(ss.setId.toString().equals(tvMMS?.contentDescription.toString(), true)
                    && ss.styleId.toString().equals(styleId, true)) {
                    for(pt in ss.points!!){

                        // Every point is listed, and only those in the current selection are also
                        // ticked.
                        alPoints.add(KeyValue(pt.pointId.toString(), pt.pointName!!))
                        if(ssPoints.contains(pt.pointId.toString())) {
                            if(!checkedDataPoints.contains(pt.pointId.toString()))
                                checkedDataPoints.add(pt.pointId.toString())
                            if(!alPointsSelected.contains(pt.pointName!!))
                                alPointsSelected.add(pt.pointName!!)
                        }
                    }
                    // The result of Common.noRepeat is copied back into the same list object,
                    // because the popup adapter holds that instance.
                    val uniquePoints = ArrayList(Common.noRepeat(alPoints))
                    alPoints.clear()
                    alPoints.addAll(uniquePoints)
                }
            }
            Common.status("OK", "Y")
        }, {
            try {
                progressBox.dialog.dismiss()
                progressBox.dialog.hide()
            }
            catch (e: Exception) {
                e.printStackTrace()
            }

            // When no points were found, the popup is closed with a toast.
            if(alPoints.size == 0) {
                Common.showToast(context, getString(R.string.noSizeSpecsFound))
                try {
                    if(popup != null)
                        popup?.dismiss()
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else{
                if(pointsAdapter != null) pointsAdapter?.notifyDataSetChanged()
                if(rvPointsAdapter != null) rvPointsAdapter?.notifyDataSetChanged()

                // Only the dialog's Yes button sets btnClick.
                if(btnClick) {

                    val customPointIds = CustomPointIds()
                    customPointIds.style = tvStyle?.contentDescription.toString()
                    customPointIds.type = tvAuditType?.contentDescription.toString()
                    customPointIds.points = strPointsIds

                    Common.writeAuditFile(context, Gson().toJson(customPointIds), sAuditCode,
                        "meas-stats.txt", true, true, true)

                    // clear temp sample
                    val prefs = getSharedPreferences(Common.USER_INFO, MODE_PRIVATE)
                    // Removes the audit's TempSample preference key before moving on.
                    val editor = prefs.edit()
                    editor.remove(sAuditCode +"TempSample")
                    editor.apply()

                    // The size and PO style extras come from the top-level labels, together with
                    // the set, style, colour and type; Sample is sent empty.
                    val intent = Intent(context, MeasurementCalculationActivity::class.java)
                    intent.putExtra("AuditCode", sAuditCode)
                    intent.putExtra("SizeId", tvSize?.contentDescription.toString())
                    intent.putExtra("StyleId", tvStyle?.contentDescription.toString())
                    intent.putExtra("PoStyleId", tvPoStyle?.contentDescription.toString())
                    intent.putExtra("PoStyle", tvPoStyle?.text.toString())
                    intent.putExtra("SetId", tvMMS?.contentDescription.toString())
                    intent.putExtra("Set", tvMMS?.text.toString())
                    intent.putExtra("Style", tvStyle?.text.toString())
                    intent.putExtra("ColorId", tvColor?.contentDescription.toString())
                    intent.putExtra("Color", tvColor?.text.toString())
                    intent.putExtra("Size", tvSize?.text.toString())
                    intent.putExtra("AuditId", tvAuditType?.contentDescription.toString())
                    intent.putExtra("Sample", "")
                    intent.putExtra("PointsId", strPointsIds)
                    startActivity(intent)

                    btnClick = false
                }
            }
        })
    }

    /**
     * Fills the header, decides whether the colour row is shown and registers the tape status
     * receiver. It then starts the cascade from the measurement sets and builds the type list.
     */
    private fun setAvailableData() {
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode

        // The colour row is shown only for these three report ids.
        if (auditData.reportId.toString().equals("69", true)
            || auditData.reportId.toString().equals("59", true) ||
            auditData.reportId.toString().equals("72", true)) {
            findViewById<View>(R.id.llColors).visibility = View.VISIBLE
        } else findViewById<View>(R.id.llColors).visibility = View.GONE

        // From Android O on, the receiver is registered with the not-exported flag; onDestroy
        // removes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"), RECEIVER_NOT_EXPORTED)
        }
        else registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"))

        // The set list is built once here, and setMMSAdapter then auto-selects it when there is
        // exactly one set.
        for(i in auditData.measurementSets!!) alMMS.add(KeyValue(i.id.toString(), i.name!!))
        auditData.sizes?.sortedBy { it.id }
        alMMS = Common.noRepeat(alMMS)

        setMMSAdapter()
        setTypeAdapter()
    }

    /**
     * Builds the top-level PO style list; a row whose key equals tvPoStyle's id is also drawn
     * checked.
     */
    private fun setPoStylesAdapter(){
        rvPoStyle?.layoutManager = LinearLayoutManager(this)
        rvRadioButtonAdapterPoStyles = RVRadioButton(this, alPoStyles,
            "PoStyles", tvPoStyle!!, checkPoStyle, elPoStyle!!, ivPoStyle!!)
        rvPoStyle?.adapter = rvRadioButtonAdapterPoStyles
        rvPoStyle?.isNestedScrollingEnabled = false

        setSinglePoStyle()
    }

    /**
     * Exactly one PO style is chosen automatically, and the custom point ids are recomputed.
     */
    private fun setSinglePoStyle(){
        if(alPoStyles.size == 1) {
            tvPoStyle?.text = alPoStyles[0].value
            tvPoStyle?.contentDescription = alPoStyles[0].key
            lastSelectedPositionPoStyles = 0
            rvRadioButtonAdapterPoStyles?.notifyDataSetChanged()

            getSelectPomIds()
        }
    }

    private fun setMMSAdapter(){
        rvMMS?.layoutManager = LinearLayoutManager(this)
        rvRadioButtonAdapterMMS = RVRadioButton(this, alMMS,
            "MMS", tvMMS!!, checkMMS, elMMS!!, ivMMS!!)
        rvMMS?.adapter = rvRadioButtonAdapterMMS
        rvMMS?.isNestedScrollingEnabled = false
        setSingleMMS()
    }

    /**
     * A single set is auto-selected, and setStylesAdapter runs in any case, so the whole cascade
     * is rebuilt even when no set is chosen.
     */
    private fun setSingleMMS(){
        if(alMMS.size == 1) {
            tvMMS?.text = alMMS[0].value
            tvMMS?.contentDescription = alMMS[0].key
            lastSelectedPositionMMS = 0
            rvRadioButtonAdapterMMS?.notifyDataSetChanged()
        }

        setStylesAdapter()
    }

    // Builds the style, colour, size, PO style and type selectors from the audit data and wires their adapters.
    private fun setStylesAdapter() {
        // Taken from the measurement set whose id matches the chosen set. If several match, the
        // last one wins; with no match, both stay empty.
        var styleId=""
        var match=""
        for (i in auditData.measurementSets!!){
            if(i.id.toString().equals("${tvMMS?.contentDescription}",true)){
                styleId= i.styleId.toString()
                match=i.match.toString()
            }
        }

        alStyles.clear()
        tvStyle?.text=getString(R.string.selectStyle)
        tvStyle?.contentDescription=""
        lastSelectedPositionStyles=-1

        // match "Y" limits the styles to the set's own style; any other value, including no set at
        // all, offers the style of every line item.
        if (match.equals("Y",true)){
            for (i in auditData.lineItems!!)
                if (styleId.equals(i.styleId.toString(),true)) {
                    alStyles.add(
                        KeyValue(
                            i.styleId.toString(),
                            i.styleNo!!
                        )
                    )
                }
        }
        else{
            for (i in auditData.lineItems!!)
                alStyles.add(KeyValue(i.styleId.toString(),i.styleNo!!))
        }

        alStyles= Common.noRepeat(alStyles)

        if (rvStyle!=null) {
            rvStyle?.layoutManager = LinearLayoutManager(this)
        }
        // A new adapter is created on each rebuild and bound to the reset
        // lastSelectedPositionStyles.
        rvRadioButtonAdapterStyles = RVRadioButton(this, alStyles, "Styles",tvStyle!!,checkStyle,elStyle!!,ivStyle!!)
        rvStyle?.adapter = rvRadioButtonAdapterStyles
        rvStyle?.setNestedScrollingEnabled(false)

        setSingleStyle()
    }

    /**
     * Auto-selects a single style, then always rebuilds colours and sizes for whichever style is
     * now chosen.
     */
    private fun setSingleStyle() {
        if(alStyles.size==1){
            tvStyle?.text=alStyles[0].value
            tvStyle?.contentDescription=alStyles[0].key
            lastSelectedPositionStyles=0
            rvRadioButtonAdapterStyles?.notifyDataSetChanged()
        }
        setColorsData()
    }

    /**
     * Resets the colour choice and lists the colours of line items carrying the chosen style.
     * Sizes are rebuilt before the colour adapter is set up.
     */
    private fun setColorsData() {
        alColors.clear()
        tvColor?.text=getString(R.string.selectColor)
        tvColor?.contentDescription=""
        lastSelectedPositionColors=-1

        for (i in auditData.lineItems!!)
            if ("${tvStyle?.contentDescription}".equals(i.styleId.toString(),true))
                alColors.add(KeyValue(i.colorId.toString(),i.colorName!!))

        alColors=Common.noRepeat(alColors)

        setSizesData()
        setColorsAdapter()
    }

    private fun setColorsAdapter() {
        if (rvColor!=null){
            rvColor?.layoutManager = LinearLayoutManager(this)
        }
        rvRadioButtonAdapterColor = RVRadioButton(this, alColors, "Colors",tvColor!!,checkColor,elColor!!,ivColor!!)
        rvColor?.adapter=rvRadioButtonAdapterColor
        rvColor?.setNestedScrollingEnabled(false)

        setSingleColor()

    }

    /**
     * A single colour is chosen automatically; with more, the prompt stays.
     */
    private fun setSingleColor() {
        if(alColors.size==1){
            tvColor?.text=alColors[0].value
            tvColor?.contentDescription=alColors[0].key
            lastSelectedPositionColors=0
            rvRadioButtonAdapterColor?.notifyDataSetChanged()
        }
    }

    /**
     * Resets the top-level PO style and lists the style sizes in comparator order. It preselects
     * the one whose name equals the size label, and sNo counts the index in that sorted list.
     */
    private fun setPoStyleData() {
        alPoStyles.clear()
        tvPoStyle?.text=getString(R.string.sPoStyle)
        tvPoStyle?.contentDescription=""
        lastSelectedPositionPoStyles=-1
        var sNo=0
        // Requires styleSizes to be present.
        for (i in auditData.styleSizes?.sortedWith(MeasurementMultipleSizesPoStyleDataComparator<NameId>())!!){
            alPoStyles.add(KeyValue(i.id.toString(),i.name!!))
            if ("${tvSize?.text}".equals(i.name.toString(),true)){
                tvPoStyle?.text=i.name
                tvPoStyle?.contentDescription=i.id.toString()
                lastSelectedPositionPoStyles=sNo
            }
            sNo+=1
        }

        alPoStyles=Common.noRepeat(alPoStyles)

        setPoStylesAdapter()

        // Recomputes the custom point ids after the PO style list changes.
        getSelectPomIds()

    }

    /**
     * Auto-selects a single size, then rebuilds the PO style list for it.
     */
    private fun setSingleSize() {
        if(alSizes.size==1){
            tvSize?.text=alSizes[0].value
            tvSize?.contentDescription=alSizes[0].key
            lastSelectedPositionSize=0
            rvRadioButtonAdapterSizes?.notifyDataSetChanged()
        }
        setPoStyleData()
    }

    /**
     * Offers the three measurement types FB, C and CS, whose keys the type checks in saveSizeSpecs
     * and RVRadioButton compare against. Users of type "CH" see a different label for CS.
     */
    private fun setTypeAdapter() {
        var alTypes: ArrayList<KeyValue> = ArrayList()
        alTypes.add(KeyValue("FB",getString(R.string.fullBodyMeasurement)))
        alTypes.add(KeyValue("C",getString(R.string.criticalMeasurement)))

        val userType = Common.getLoginData(context).data?.loginData?.user?.type
        if (userType.equals("CH",true))
            alTypes.add(KeyValue("CS",getString(R.string.customPOMIdSelectionD)))
        else
            alTypes.add(KeyValue("CS",getString(R.string.customPOMIdSelection)))

        if (rvAuditType!=null) {
            rvAuditType?.layoutManager = LinearLayoutManager(this)
        }

        rvRadioButtonAdapterType = RVRadioButton(this@MeasurementMultipleSizesActivity, alTypes, "Type",tvAuditType!!,checkAuditType,elAuditType!!,ivAuditType!!)
        rvAuditType?.adapter=rvRadioButtonAdapterType
        rvAuditType?.setNestedScrollingEnabled(false)


    }

    /**
     * Lists the sizes of line items carrying the chosen style, in the order of the sorted audit
     * sizes. For example, line items with M and S, and audit sizes sorted as S, M, L, give S then
     * M, and a size missing from auditData.sizes is dropped. It also rebuilds the shared PO style
     * spinner adapter and the per-size rows.
     */
    private fun setSizesData() {
        alSizes.clear()
        var arrayList = ArrayList<KeyValue>()
        tvSize?.text=getString(R.string.sPoSize)
        tvSize?.contentDescription=""
        lastSelectedPositionSize=-1

        for (i in auditData.lineItems!!) {
            if ("${tvStyle?.contentDescription}".equals(i.styleId.toString(), true)) {
                arrayList.add(KeyValue(i.sizeId.toString(),i.sizeName!!))
            }
        }

        arrayList=Common.noRepeat(arrayList)

        for (j in auditData.sizes?.sortedWith(MeasurementMultipleSizesSizesDataComparator<NameId>())!!){
            for (i in arrayList) {
                if (j.id.toString().equals(i.key, true)) {
                    alSizes.add(
                        KeyValue(
                            i.key.toString(),
                            i.value
                        )
                    )
                    break
                }
            }
        }

        //adapter for PO style
        aaPoStyle = MeasurementMultipleSizesSizesAdapter(this@MeasurementMultipleSizesActivity)
        // Rebuilt before any rows are added, because addSizes binds each row's spinner to it.
        aaPoStyle?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The prompt entry's empty key marks rows without a PO style, and saveSizeSpecs skips
        // those rows.
        aaPoStyle?.add(KeyValue("",getString(R.string.sPoStyle)))

        var l: List<NameId>? =null
        if(auditData.styleSizes!=null)
            l = auditData.styleSizes?.sortedWith(MeasurementMultipleSizesSizesDataSecondComparator<NameId>())

        // When styleSizes is null, l stays null and only the prompt entry is added.
        for (sp in l.orEmpty()){
            aaPoStyle?.add(KeyValue(sp.id.toString(),sp.name!!))
        }


        alSizes= Common.noRepeat(alSizes)
        val linearLayout: LinearLayout = findViewById<View>(R.id.llSizes1) as LinearLayout
        // Old rows are removed, so each rebuild shows only the current style's sizes.
        linearLayout.removeAllViews()

        for (j in alSizes) {
            addSizes(j.key.toString(),j.value)
        }

    }

    /**
     * Deletes the audit's temporary measurement files and refreshes the tape icon. Once Bluetooth
     * permission allows, it also starts or prompts the Bluetooth service and checks the paired
     * devices.
     */
    override fun onResume() {
        super.onResume()
        // Files whose names start with temp-measurements- are deleted on every resume.
        var arrFileNames = Common.listOfFiles(context, sAuditCode, "temp-measurements-")!!
        for (i in arrFileNames.indices) {
            Common.deleteAuditFile(context, sAuditCode, arrFileNames[i])
        }

        // Until a paired tape has been found, the icon follows the shared connected flag.
        if (!isEtapeOn) {
            if (Common.bEtapeConnected) {
                (findViewById<View>(R.id.ivMainIcon) as ImageView).setImageResource(R.drawable.icon_etape_connected)
            } else
                (findViewById<View>(R.id.ivMainIcon) as ImageView).setImageResource(R.drawable.icon_specs_n)
        }

        try {
            // The permission check only applies on Android 12 (S) and later. While
            // BLUETOOTH_CONNECT is missing, the first such resume requests both permissions and the
            // paired-device scan is skipped until a later resume.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                // After the single request, later resumes still return here while the permission
                // is missing.
                if (btPermissionRequested) return
                btPermissionRequested = true
                requestMultiplePermissions.launch(
                    arrayOf(
                        android.Manifest.permission.BLUETOOTH_SCAN,
                        android.Manifest.permission.BLUETOOTH_CONNECT
                    )
                )
                return
            }
            // The BLE tape is handled by BluetoothService; once it runs, CONNECT_ETAPE asks it to scan again.
            if (!Common.isServiceRunning(context, BluetoothService::class.java)) startService(Intent(context, BluetoothService::class.java))
            else sendBroadcast(Intent(Common.CONNECT_ETAPE).setPackage(packageName))
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            var pairedDevices: Set<BluetoothDevice>? = null
            pairedDevices = mBluetoothAdapter.bondedDevices

            // The first paired device whose name starts with "alt", ignoring case, marks the tape
            // as on and ends the loop. Devices before it reset the icon only while no tape is
            // connected.
            for (drivers in pairedDevices) {
                val deviceHardwareName = drivers.name
                if (deviceHardwareName.lowercase(Locale.ROOT).startsWith("alt")) {
                    isEtapeOn = true
                    (findViewById<View>(R.id.ivMainIcon) as ImageView).setImageResource(R.drawable.icon_etape_connected)
                    break
                } else if (!Common.bEtapeConnected) {
                    isEtapeOn = false
                    (findViewById<View>(R.id.ivMainIcon) as ImageView).setImageResource(R.drawable.icon_specs_n)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Binds the views first, because the cascade started by setAvailableData writes into these
     * labels and adapters.
     */
    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById<LinearLayout>(R.id.llViewMore)
        Common.setViewMore(context, llViewMore!!, auditData)

        ivSize = findViewById(R.id.ivSize)
        ivAuditType = findViewById(R.id.ivAuditType)
        ivColor = findViewById(R.id.ivColor)
        ivStyle = findViewById(R.id.ivStyle)
        ivPoStyle = findViewById(R.id.ivPoStyle)
        ivMMS = findViewById(R.id.ivMMS)

        tvSize = findViewById(R.id.tvSize)
        tvAuditType = findViewById(R.id.tvAuditType)
        tvColor = findViewById(R.id.tvColor)
        // The style label has the id tvStyles in the layout.
        tvStyle = findViewById(R.id.tvStyles)
        tvPoStyle = findViewById(R.id.tvPoStyle)
        tvMMS = findViewById(R.id.tvMMS)

        cvSize = findViewById(R.id.cvSize)
        cvAuditType = findViewById(R.id.cvAuditType)
        cvColor = findViewById(R.id.cvColor)
        cvStyle = findViewById(R.id.cvStyle)
        cvPoStyle = findViewById(R.id.cvPoStyle)
        cvMMS = findViewById(R.id.cvMMS)

        rvSize = findViewById(R.id.rvSize)
        rvColor = findViewById(R.id.rvColor)
        rvAuditType = findViewById(R.id.rvAuditType)
        rvStyle = findViewById(R.id.rvStyle)
        rvPoStyle = findViewById(R.id.rvPoStyle)
        rvMMS = findViewById(R.id.rvMMS)

        elSize = findViewById(R.id.elSize)
        elColor = findViewById(R.id.elColor)
        elAuditType = findViewById(R.id.elAuditType)
        elStyle = findViewById(R.id.elStyle)
        elPoStyle = findViewById(R.id.elPoStyle)
        elMMS = findViewById(R.id.elMMS)

        btnContinue = findViewById(R.id.btnContinueAudit)

        setAvailableData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering a receiver that is not registered throws, so the call is wrapped.
        try {
            this.unregisterReceiver(brEtapeStatus)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Checkbox list of points inside the popup. Only the check value "Points" changes the shared
     * selection: a tap toggles a point and then rebuilds strPointsIds from checkedDataPoints.
     */
    inner class RVCheckBoxes(
        ctx: Context,
        aData: ArrayList<KeyValue>,
        var check: String,
        var llEmailRecipient: LinearLayout? = null
    ) :
        RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {

        private val context: Context = ctx
        private val aData: ArrayList<KeyValue> = aData

        inner class ViewHolder(
            view: View,
            var context: Context,
            var aData: ArrayList<KeyValue>,
            var check: String
        ) : RecyclerView.ViewHolder(view), View.OnClickListener {
            var tvTitle: TextView
            var cbCheck: CustomCheckBox

            /**
             * Mirrors this row's checkbox and is reset and set again on every bind.
             */
            val checkData = booleanArrayOf(false)

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
                cbCheck = view.findViewById(R.id.cbCheck)
                view.setOnClickListener(this)
            }

            /**
             * Handles taps on both the row and its checkbox, because the holder listens on both.
             */
            override fun onClick(v: View) {
                var strNames = ArrayList<String>()
                var listDataKV = ArrayList<KeyValue>()
                val builder = StringBuilder()
                val builderKey = StringBuilder()
                if (check.equals("Points", ignoreCase = true)) {
                    if (!checkData[0]) {
                        checkData[0] = true
                        // Ticking adds the id and name without duplicates and reveals the selected
                        // panel. Unticking removes them but leaves the panel visible.
                        if (!checkedDataPoints.contains(
                                aData[adapterPosition].key
                            )
                        ) checkedDataPoints.add(aData[adapterPosition].key!!)
                        if (!alPointsSelected
                                .contains(aData[adapterPosition].value)
                        ) alPointsSelected!!.add(aData[adapterPosition].value!!)
                        cbCheck.setChecked(true, true)
                        llEmailRecipient?.visibility = View.VISIBLE
                    } else {
                        checkedDataPoints.remove(aData[adapterPosition].key)
                        alPointsSelected!!.remove(aData[adapterPosition].value)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }
                    // strNames refers to checkedDataPoints itself, not a copy.
                    strNames = checkedDataPoints
                    listDataKV = alPoints
                }
                // The selected-names list shares alPointsSelected, so a refresh shows the change
                // at once.
                if (rvPointsAdapter != null) rvPointsAdapter?.notifyDataSetChanged()
                var key: String?
                var value: String?
                var j = 0
                // Joins names with ", " and ids with "," in checkedDataPoints order, looking each
                // id up in alPoints. For example, ticked ids 7 and 12 give "7,12" together with
                // their two names.
                while (j < strNames.size) {
                    for (i in listDataKV.indices) {
                        if (strNames[j].equals(
                                listDataKV[i].key,
                                ignoreCase = true
                            )
                        ) {
                            key = listDataKV[i].key
                            value = listDataKV[i].value
                            builder.append(value).append(", ")
                            builderKey.append(key).append(",")
                            break
                        }
                    }
                    j++
                }
                var pointKey = ""
                var tvPointText1 = ""
                // Trailing separators are cut; an empty selection throws in substring and leaves
                // both strings empty.
                try {
                    pointKey = builderKey.toString()
                    pointKey = pointKey.substring(0, pointKey.length - 1)
                    tvPointText1 = builder.toString()
                    tvPointText1 = tvPointText1.substring(0, tvPointText1.length - 2)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                if (check.equals("Points", ignoreCase = true)) {
                    strPointsIds = pointKey
                    // No names means no ids.
                    if (tvPointText1 == "") {
                        strPointsIds = ""
                    }
                    Log.e("pointKey4", strPointsIds)
                }
            }
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_checkbox_item_start, parent, false)
            return ViewHolder(view, context, aData, check)
        }

        /**
         * The checkbox listener is detached while the tick is restored from checkedDataPoints and
         * reattached afterwards, and checkData is set to match, so a recycled row never keeps
         * another point's tick.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.setText(aData.get(position).value)
            holder.cbCheck.setOnClickListener(null);
            holder.cbCheck.setChecked(false)
            holder.checkData[0] = false

            if (check.equals("Points", ignoreCase = true)) {
                for (j in checkedDataPoints.indices) {
                    if (aData[position].key!!.equals(checkedDataPoints[j])) {
                        holder.cbCheck.setChecked(true)
                        holder.checkData[0] = true
                        break
                    }
                }
            }

            holder.cbCheck.setOnClickListener(holder);
        }

        override fun getItemCount(): Int {
            return aData.size
        }

    }

    /*   Adapters Start   */
    inner class rvRecipient(
        private val context: Context,
        private val aData: ArrayList<String>
    ) : RecyclerView.Adapter<MeasurementMultipleSizesActivity.rvRecipient.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MeasurementMultipleSizesActivity.rvRecipient.ViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_recipient_email, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: MeasurementMultipleSizesActivity.rvRecipient.ViewHolder,
            position: Int
        ) {
            // Each row shows one selected point name straight from alPointsSelected.
            holder.tvTitle.text = aData[position]
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }
    }

    /**
     * Blurred popup for choosing custom points. Building its view creates both lists, clears
     * alPoints and calls getSizeSpecs to fill them, and Done closes it only once at least one
     * point is ticked.
     */
    inner class SharePopup(context: Context) : BlurPopupWindow(context) {
        var llPoints: LinearLayout? = null
        var llPointsSelected: LinearLayout? = null
        var rvPoints: RecyclerView? = null
        var rvPointsSelected: RecyclerView? = null
        var tvClose: TextView? = null
        var tvDone: TextView? = null

        override fun createContentView(parent: ViewGroup): View {
            val view = LayoutInflater.from(context).inflate(R.layout.custom_measurement_item, parent, false)
            llPoints = view.findViewById(R.id.llPoints)
            llPointsSelected = view.findViewById(R.id.llPointsSelected)
            rvPoints = view.findViewById(R.id.rvPoints)
            tvClose = view.findViewById(R.id.tvClose)
            rvPointsSelected = view.findViewById(R.id.rvPointsSelected)
            tvDone  = view.findViewById(R.id.tvDone)
            val params =
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER
            view.layoutParams = params
            view.visibility= (View.VISIBLE)

            /*    Points Selected Recycler View Start*/
            rvPointsSelected?.layoutManager = LinearLayoutManager(this@MeasurementMultipleSizesActivity)
            // The selected panel's adapter is stored on the activity so that toggles and loads can
            // refresh it.
            rvPointsAdapter = rvRecipient(
                this@MeasurementMultipleSizesActivity, alPointsSelected)
            rvPointsSelected?.adapter = rvPointsAdapter
            rvPointsSelected?.isNestedScrollingEnabled = false
            // The selected panel starts visible only when points are already ticked.
            if(checkedDataPoints.size>0){
                llPointsSelected?.visibility = View.VISIBLE
            }
            /*    Points Recycler View Start*/
            rvPoints?.layoutManager = LinearLayoutManager(this@MeasurementMultipleSizesActivity)
            pointsAdapter =
                RVCheckBoxes(this@MeasurementMultipleSizesActivity, alPoints, "Points", llPointsSelected)
            rvPoints?.adapter = pointsAdapter
            rvPoints?.isNestedScrollingEnabled = false

            /*   Api Call to Get Points according to PO style, style, point ids and audit type*/
            alPoints.clear()
            // getSizeSpecs fills alPoints afterwards and then refreshes pointsAdapter.
            getSizeSpecs(tvPoStyle?.contentDescription.toString(),tvStyle?.contentDescription.toString(),strPointsIds,tvAuditType?.contentDescription.toString())

            // Users of type "CH" get a prompt built from the CS label, and everyone else gets the
            // generic one.
            tvDone?.setOnClickListener {
                if(alPointsSelected.size == 0){
                    if(Common.getLoginData(context).data?.loginData?.user?.type.equals("CH", ignoreCase = true)){
                        Common.showToast(context,getString(R.string.select)+" "+getString(R.string.customPOMIdSelectionD)+" "+getString(R.string.first))
                    }else{
                        Common.showToast(context,getString(R.string.selectCustomPOMIdFirst))
                    }
                }else{
                    dismiss()
                }
            }
            tvClose?.setOnClickListener {
                dismiss()
            }
            return view
        }

        /**
         * Once shown, registers MeasurementMultipleSizesSharePopupOnShowListener for this popup on
         * the content view's global layout.
         */
        override fun onShow() {
            super.onShow()
            val vto = contentView.viewTreeObserver
            vto.addOnGlobalLayoutListener(MeasurementMultipleSizesSharePopupOnShowListener(this))
        }

        override fun createDismissAnimator(): ObjectAnimator? {
            val dist = contentView.measuredHeight / 2
            return null
        }

        override fun createShowAnimator(): ObjectAnimator? {
            return null
        }

        /**
         * Builder preset with the scale ratio, blur radius and tint used for the blurred backdrop.
         */
        inner class Builder(context: Context) : BlurPopupWindow.Builder<SharePopup>(context) {
            init {
                setScaleRatio(0.25f)
                    .setBlurRadius(8f)
                    .setTintColor(0x30000000)
            }

            override fun createPopupWindow(): SharePopup {
                return SharePopup(mContext)
            }
        }
    }

    /**
     *   RV Radio Button Adapter handles its UI
     */

    inner class RVRadioButton(
        private val context: Context,
        private val aData: ArrayList<KeyValue>,
        var check: String,
        var tvStyleSizes: TextView,
        var poStyle: BooleanArray,
        var ePoStyle: ExpandableLayout,
        var iPoStyle: ImageView
    ) :
        RecyclerView.Adapter<RVRadioButton.ViewHolder>() {

        /**
         * Single-choice list used by every selector. check picks which lastSelectedPosition field
         * marks the checked row and what a tap does. The label, flag, layout and icon passed in
         * are used by the PoStyles branch, which lets each size row reuse the class.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_radiobutton_item, parent, false)
            return ViewHolder(v, context, aData, check)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value

            // A row is checked when its position equals the stored index for its list.
            when (check) {
                "MMS" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionMMS == position
                }
                "Styles" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionStyles == position
                }
                "PoStyles" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionPoStyles == position
                }
                "Type" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionAuditType == position
                }
                "Sizes" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionSize == position
                }
                "Colors" -> {
                    holder.rbCheck.isChecked = lastSelectedPositionColors == position
                }
            }

            // PoStyles rows are also checked when their key equals the id in the target label,
            // because a PoStyles tap stores no position.
            if (check.equals("PoStyles", true))
                if (aData[position].key.toString()
                    .equals(tvStyleSizes.contentDescription.toString(), true)
                ) {
                    holder.rbCheck.isChecked = true
                }
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        inner class ViewHolder(
            view: View,
            var context: Context,
            var aData: ArrayList<KeyValue>,
            var check: String
        ) :
            RecyclerView.ViewHolder(view), View.OnClickListener {

            var tvTitle: TextView = view.findViewById(R.id.tvTitle)
            var rbCheck: RadioButton = view.findViewById(R.id.rbCheck)

            /**
             * Both the row and its radio button route to onClick.
             */
            init {
                view.setOnClickListener(this)
                rbCheck.setOnClickListener(this)
            }

            /**
             * A tap stores the position, collapses the section, writes the name and id into the
             * label and rebuilds the dependent lists. Every branch refreshes this adapter except
             * the rejected CS case.
             */
            override fun onClick(v: View) {
                when {
                    // A new set rebuilds styles, colours and sizes, then clears the type and
                    // custom points.
                    check.equals("MMS", true) -> {
                        lastSelectedPositionMMS = adapterPosition
                        ivMMS?.animate()?.rotation(0F)?.start()
                        elMMS?.collapse()
                        checkMMS[0] = false
                        tvMMS?.text = aData[adapterPosition].value
                        tvMMS?.contentDescription = aData[adapterPosition].key
                        setStylesAdapter()
                        notifyDataSetChanged()
                        resetTypes()
                    }
                    // A new style rebuilds colours, sizes and rows, and the type is kept.
                    check.equals("Styles", true) -> {
                        lastSelectedPositionStyles = adapterPosition
                        ivStyle?.animate()?.rotation(0F)?.start()
                        elStyle?.collapse()
                        checkStyle[0] = false
                        tvStyle?.text = aData[adapterPosition].value
                        tvStyle?.contentDescription = aData[adapterPosition].key
                        setColorsData()
                        notifyDataSetChanged()
                    }
                    // Works on the views passed in, so the same code serves both the top-level PO
                    // style and each size row.
                    check.equals("PoStyles", true) -> {
                        iPoStyle.animate()?.rotation(0F)?.start()
                        ePoStyle?.collapse()
                        poStyle[0] = false
                        tvStyleSizes.text = aData[adapterPosition].value
                        tvStyleSizes.contentDescription = aData[adapterPosition].key
                        notifyDataSetChanged()
                    }
                    check.equals("Type", true) -> {
                        lastSelectedPositionAuditType = adapterPosition
                        ivAuditType?.animate()?.rotation(0F)?.start()
                        elAuditType?.collapse()
                        checkAuditType[0] = false
                        tvAuditType?.text = aData[adapterPosition].value
                        tvAuditType?.contentDescription = aData[adapterPosition].key
                        // CS needs a chosen style. Without one, the choice is undone and the
                        // method returns before refreshing; with one, the custom point popup
                        // opens.
                        if (aData[adapterPosition].key.equals("CS", true) && tvStyle?.contentDescription.toString() == "") {
                            Common.showToast(context, getString(R.string.selectStyleFirst))
                            tvAuditType?.text = getString(R.string.selectMeasurementType)
                            tvAuditType?.contentDescription = ""
                            lastSelectedPositionAuditType = -1
                            return
                        } else if (aData[adapterPosition].key.equals("CS", true) && tvStyle?.contentDescription.toString() != "") {
                            popup = SharePopup(context)
                            popup?.dismissOnClickBack = true
                            popup?.show()
                        }
                        notifyDataSetChanged()
                    }
                    // A new size clears the type and custom points and rebuilds the PO style list,
                    // which preselects the style size named like the size.
                    check.equals("Sizes", true) -> {
                        lastSelectedPositionSize = adapterPosition
                        ivSize?.animate()?.rotation(0F)?.start()
                        elSize?.collapse()
                        checkSize[0] = false
                        tvSize?.text = aData[adapterPosition].value
                        tvSize?.contentDescription = aData[adapterPosition].key
                        notifyDataSetChanged()
                        resetTypes()
                        setPoStyleData()
                    }
                    // Colour has nothing depending on it, so only the label and this list change.
                    check.equals("Colors", true) -> {
                        lastSelectedPositionColors = adapterPosition
                        ivColor?.animate()?.rotation(0F)?.start()
                        elColor?.collapse()
                        checkColor[0] = false
                        tvColor?.text = aData[adapterPosition].value
                        tvColor?.contentDescription = aData[adapterPosition].key
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
