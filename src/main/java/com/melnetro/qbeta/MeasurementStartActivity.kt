/*
 * Lets the user choose, for one audit, a measurement set, style, colour, size, PO style and
 * measurement type, then opens MeasurementCalculationActivity with those choices. The options come
 * from the Audits record loaded for the audit code. Each pick clears and refills the lists after
 * it, in the order set, style, colour, size, PO style, and each of those lists is picked
 * automatically when it holds a single option. A chosen id is kept in the contentDescription of
 * that step's TextView and its label in the text; an empty contentDescription means the step is
 * not chosen, and the Continue button checks the steps in turn. For the custom type, a popup lists
 * the matching points as checkboxes, and the ticked points build the comma-separated strPointsIds.
 * On resume the screen deletes this audit's temp-measurements- files, starts or pings
 * BluetoothService, and shows the tape state from paired devices and ETAPE_STATUS broadcasts.
 */
package com.melnetro.qbeta

import android.Manifest
import android.animation.ObjectAnimator
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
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
import com.melnetro.qbeta.models.SaveData
import org.json.JSONObject
import java.util.Objects

@Suppress("DEPRECATION")
class MeasurementStartActivity : BaseActivity() {

    /**
     * Loaded from the audit code in onCreate and loaded again by restoreData. Every option list is
     * drawn from its measurementSets, lineItems, sizes, styleSizes and sizeSpecs.
     */
    var auditData: Audits = Audits()
    /**
     * Audit code of this screen. On a fresh start it is written to saveData, and restoreData reads
     * it back from there, so it survives a configuration change. It also names the audit files
     * read and written here.
     */
    private var sAuditCode = ""
    /**
     * Views description
     */
    var tvSize: TextView? = null
    var tvColor: TextView? = null
    var tvStyle: TextView? = null
    var tvPoStyle: TextView? = null
    var tvMMS: TextView? = null
    var tvAuditType: TextView? = null

    /**
     * Each tv* view shows the chosen label as text and holds the chosen id as contentDescription.
     * The Continue checks and the filters that build later lists compare against those ids. The
     * iv* arrow, cv* card, el* expandable panel and rv* list of the same name belong to the same
     * step.
     */
    var tvAuditCode: TextView? = null
    var ivSize: ImageView? = null
    var ivColor: ImageView? = null
    var ivStyle: ImageView? = null
    var ivPoStyle: ImageView? = null
    var ivMMS: ImageView? = null
    var ivAuditType: ImageView? = null
    var cvSize: CardView? = null
    var cvColor: CardView? = null
    var cvStyle: CardView? = null
    var cvPoStyle: CardView? = null
    var cvMMS: CardView? = null
    var cvAuditType: CardView? = null
    var elSize: ExpandableLayout? = null
    var elColor: ExpandableLayout? = null
    var elStyle: ExpandableLayout? = null
    var elPoStyle: ExpandableLayout? = null
    var elMMS: ExpandableLayout? = null
    var elAuditType: ExpandableLayout? = null
    var rvSize: RecyclerView? = null
    var rvColor: RecyclerView? = null
    var rvStyle: RecyclerView? = null
    var rvPoStyle: RecyclerView? = null
    var rvMMS: RecyclerView? = null
    var rvAuditType: RecyclerView? = null
    var llViewMore: LinearLayout? = null
    var btnContinue: Button? = null

    /**
     * One-element arrays that record whether each step's panel is open. A card click flips its own
     * flag. Opening the style, colour, size, PO style or type panel closes the others among those
     * and clears their flags, so at most one of them stays open.
     */
    val checkAuditType = booleanArrayOf(false)
    val checkSize = booleanArrayOf(false)
    val checkPoStyle = booleanArrayOf(false)
    val checkColor = booleanArrayOf(false)
    val checkStyle = booleanArrayOf(false)
    val checkMMS = booleanArrayOf(false)
    /**
     * Adapter position of the checked row in each list, or -1 when none is checked.
     * RVRadioButton.onBindViewHolder compares against the field named by its check string, so a
     * list must be notified after its field changes.
     */
    private var lastSelectedPositionAuditType = -1
    private var lastSelectedPositionSize = -1
    private var lastSelectedPositionColors = -1
    private var lastSelectedPositionStyles = -1
    private var lastSelectedPositionPoStyles = -1
    private var lastSelectedPositionMMS = -1
    /**
     * Kept so that the single-option pickers, the row clicks and resetTypes can redraw the radio
     * marks after changing a lastSelectedPosition field.
     */
    var rvRadioButtonAdapterMMS: RVRadioButton? = null
    var rvRadioButtonAdapterType: RVRadioButton? = null
    var rvRadioButtonAdapterColor: RVRadioButton? = null
    var rvRadioButtonAdapterStyles: RVRadioButton? = null
    var rvRadioButtonAdapterPoStyles: RVRadioButton? = null
    var rvRadioButtonAdapterSizes: RVRadioButton? = null

    /**
     * Option lists of id (key) and label (value) pairs. Each is rebuilt by its set*Data or
     * set*Adapter method, and its RVRadioButton reads it by reference. Reassigning the field after
     * the adapter is built leaves that adapter on the old list, which is why each adapter is
     * created after the final assignment.
     */
    private var alSizes = ArrayList<KeyValue>()
    private var alStyles = ArrayList<KeyValue>()
    private var alPoStyles = ArrayList<KeyValue>()
    private var alMMS = ArrayList<KeyValue>()
    private var alColors = ArrayList<KeyValue>()
    /**
     * Ids of the ticked points in the order they were ticked; this order sets the order of
     * strPointsIds. Only resetTypes and the untick branch of RVCheckBoxes remove entries.
     */
    var checkedDataPoints: ArrayList<String> = ArrayList()
    /**
     * Points of the current set, style and PO style, filled by getSizeSpecs, ordered by position
     * and shown by RVCheckBoxes in the popup.
     */
    var alPoints: ArrayList<KeyValue> = arrayListOf()
    /**
     * Names of the ticked points, kept in step with checkedDataPoints and shown by rvRecipient in
     * the popup's selected list.
     */
    var alPointsSelected: ArrayList<String> = arrayListOf()

    /**
     * Set in onResume when a paired device's name starts with alt. While it is true, the onResume
     * icon update and brEtapeStatus both leave the header icon alone.
     */
    var isEtapeOn = false
    var progressBox = ProgressBox()
    var popup: SharePopup? = null
    /**
     * Comma-separated ids of the ticked points with no spaces, for example 12,7, or empty when
     * none is ticked. It is rebuilt by getSelectPomIds and RVCheckBoxes and passed on as the
     * PointsId extra.
     */
    var strPointsIds = ""
    var rvPointsAdapter: rvRecipient? = null
    var pointsAdapter: RVCheckBoxes? = null
    /**
     * Set by a valid Continue click and cleared at the end of the navigating getSizeSpecs run, or
     * when that run finds no points. getSizeSpecs writes the stats file and starts the next screen
     * only while this flag is set, so the popup's own getSizeSpecs call only fills the list.
     */
    var btnClick = false
    /**
     * Makes onResume launch the Bluetooth permission request at most once for each activity
     * instance.
     */
    private var btPermissionsRequested = false


    /* Audit state kept in the view model across configuration changes. */
    val saveData: SaveData by viewModels()

    /**
     * Only a fresh start, with no saved state, clears the view model and reads the AuditCode
     * extra. After a configuration change the code comes from saveData through restoreData
     * instead. If the extra is missing, the !! throws, and the catch prints the error and lets
     * setup go on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_measurement_start)

        /**
         * Get the data from the starting intent
         */
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                sAuditCode = intent.getStringExtra("AuditCode")!!
                auditData = Common.getAuditData(context, sAuditCode)
                saveData.auditCode = sAuditCode
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        // Must run before init, because init fills every list from auditData and labels the screen
        // with sAuditCode. getSelectPomIds must run after init, because it reads the selected ids
        // from the views that init looks up.
        restoreData()
        //initialize views
        init()
        //dynamic click listeners
        eventCall()
        //preselect the custom POM ids of the current selection
        getSelectPomIds()
    }

    /**
     * Restores the audit code and audit data from the view model
     * */
    private fun restoreData() {
        sAuditCode = saveData.auditCode
        // Reloads auditData even when onCreate has just loaded it, so both the fresh path and the
        // restored path end with data for the code held in saveData.
        auditData = Common.getAuditData(context, sAuditCode)
    }

    /************************ Event Calling  */
    private fun eventCall() {
        // The listeners are attached after init has run the whole selection cascade. Sizes come
        // from the chosen style, so an empty size list is reported as a missing colour or a
        // missing style, depending on whether the colour row is visible.
        cvSize?.setOnClickListener {
            if (alSizes.isEmpty()) {
                if (findViewById<View>(R.id.llColors).visibility == View.VISIBLE)
                    Common.showToast(context, getString(R.string.selectColorFirst))
                else Common.showToast(context, getString(R.string.selectStyleFirst))
            } else {
                // Opening the size panel closes the colour, type and style panels. It also
                // recomputes the preselected custom point ids for the current choice.
                if (!checkSize[0]) {
                    ivSize?.animate()?.rotation(180f)?.start()
                    elSize?.expand()
                    checkSize[0] = true
                    elColor?.collapse(true)
                    elAuditType?.collapse(true)
                    elStyle?.collapse(true)
                    ivColor?.animate()?.rotation(0f)?.start()
                    checkColor[0] = false
                    ivAuditType?.animate()?.rotation(0f)?.start()
                    checkAuditType[0] = false
                    ivStyle?.animate()?.rotation(0f)?.start()
                    checkStyle[0] = false
                    getSelectPomIds()
                } else {
                    ivSize?.animate()?.rotation(0f)?.start()
                    elSize?.collapse()
                    checkSize[0] = false
                }
            }
        }
        cvPoStyle?.setOnClickListener {
            // If the audit has a styleSizes list and it is empty, there is no PO style to pick at
            // all, so a dedicated message is shown and the panel stays shut. A null list skips
            // this check.
            try {
                val alStyleSizes = auditData.styleSizes
                if (alStyleSizes != null) {
                    if (alStyleSizes.size == 0) {
                        Common.showToast(context, getString(R.string.sNoPoStyle))
                        return@setOnClickListener
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // alPoStyles stays empty until setPoStyleData finds PO styles with points for the
            // chosen set, so the message sends the user back to the size step.
            if (alPoStyles.size == 0) {
                Common.showToast(
                    context,
                    getString(R.string.select) + " " +
                            getString(R.string.poSize).replace(":", "") + " " +
                            getString(R.string.first)
                )
            } else {
                if (!checkPoStyle[0]) {
                    ivPoStyle?.animate()?.rotation(180f)?.start()
                    elPoStyle?.expand()
                    checkPoStyle[0] = true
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
            // setColorsData fills the colours from the chosen style, so an empty list means no
            // style has been chosen yet.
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
        // The type panel opens without any data check, because setTypeAdapter always gives it
        // three entries.
        cvAuditType?.setOnClickListener {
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
        }
        cvStyle?.setOnClickListener {
            // Styles are built from the chosen set, so an empty style list is reported with the
            // set step's label.
            if (alStyles.isEmpty()) {
                Common.showToast(
                    context,
                    getString(R.string.select) + " " +
                            getString(R.string.mms).replace(
                                ":",
                                ""
                            ) + " " + getString(R.string.first)
                )
            } else {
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
            }
        }
        cvMMS?.setOnClickListener {
            // The set panel opens and closes on its own and does not touch the other panels or
            // their flags.
            if (!checkMMS[0]) {
                ivMMS?.animate()?.rotation(180f)?.start()
                elMMS?.expand()
                checkMMS[0] = true
            } else {
                ivMMS?.animate()?.rotation(0f)?.start()
                elMMS?.collapse()
                checkMMS[0] = false
            }
        }

        // Checks the steps in the order set, style, colour, size, PO style, type, and stops at the
        // first one that is missing. Colour is required only while the colour row is visible. For
        // the custom type, key CS, at least one point must also be ticked, and the message for
        // that case depends on the logged-in user's type.
        btnContinue?.setOnClickListener {
            if (tvMMS?.contentDescription.toString() == "") {
                Common.showToast(
                    context,
                    getString(R.string.select) + " " +
                            getString(R.string.mms).replace(":", "") +
                            " " + getString(R.string.first)
                )
                return@setOnClickListener
            } else if (tvStyle?.contentDescription.toString() == "") {
                Common.showToast(context, getString(R.string.selectStyleFirst))
                return@setOnClickListener
            } else if (tvColor?.contentDescription.toString() == "" && findViewById<View>(R.id.llColors).visibility == View.VISIBLE) {
                Common.showToast(context, getString(R.string.selectColorFirst))
                return@setOnClickListener
            } else if (tvSize?.contentDescription.toString() == "") {
                Common.showToast(
                    context,
                    getString(R.string.select) + " " +
                            getString(
                                R.string.poSize
                            ).replace(":", "") + " " + getString(R.string.first)
                )
                return@setOnClickListener
            } else if (tvPoStyle?.contentDescription.toString() == "") {
                Common.showToast(
                    context,
                    getString(R.string.select) + " " +
                            getString(R.string.poStyle).replace(":", "") + " " +
                            getString(R.string.first)
                )
                return@setOnClickListener
            } else if (tvAuditType?.contentDescription.toString()
                    .equals("", true)
            ) {
                Common.showToast(context, getString(R.string.selectMeasurementTypeFirst))
                return@setOnClickListener
            } else if (tvAuditType?.contentDescription.toString()
                    .equals("CS", true) && strPointsIds.equals("", true)
            ) {
                val gUserType = Common.getLoginData(context).data?.loginData?.user?.type
                if (gUserType.equals("CH", true)) {
                    Common.showToast(
                        context,
                        getString(R.string.select) + " " + getString(R.string.customPOMIdSelectionD) + " " + getString(
                            R.string.first
                        )
                    )
                } else Common.showToast(context, getString(R.string.selectCustomPOMIdFirst))

                return@setOnClickListener
            }
            // Tells getSizeSpecs that this run should end by saving the choice and opening the
            // next screen.
            btnClick = true

            try {
                progressBox.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The set id is not passed on; getSizeSpecs reads it from tvMMS itself.
            val styleSizeId = tvPoStyle?.contentDescription.toString()
            val styleId = tvStyle?.contentDescription.toString()
            val pointsId = strPointsIds
            val auditsId = tvAuditType?.contentDescription.toString()
            getSizeSpecs(styleSizeId, styleId, pointsId, auditsId)
        }
    }

    /**
     * Clears the measurement type and every ticked point. The point lists depend on the set, size
     * and PO style, so the row clicks for those steps call this before building anything new.
     */
    private fun resetTypes() {
        checkedDataPoints.clear()
        alPointsSelected.clear()
        strPointsIds = ""
        tvAuditType?.contentDescription = ""
        tvAuditType?.text = getString(R.string.selectMeasurementType)
        ivAuditType?.animate()?.rotation(0f)?.start()
        elAuditType?.collapse()
        checkAuditType[0] = false
        lastSelectedPositionAuditType = -1
        rvRadioButtonAdapterType?.notifyDataSetChanged()
    }

    /**
     * Collects the custom-selected points of the current set, PO style and style
     * and builds the comma separated point ids from them.
     */
    private fun getSelectPomIds() {
        val strValue = StringBuilder()
        val strKey = StringBuilder()
        var strIdList = ""
        var strIdName  = ""
        val strAuto = ArrayList<KeyValue>()
        // Only specs whose set, PO style and style ids all equal the selected ones, ignoring case,
        // contribute. Their points marked customSelected Y are added to checkedDataPoints and
        // alPointsSelected, each at most once. Points already ticked stay ticked.
        for (specs in auditData.sizeSpecs!!) {
            if (specs.setId.toString()
                    .equals(tvMMS?.contentDescription.toString(), true)
            ) {
                if (specs.styleSizeId.toString()
                        .equals(tvPoStyle?.contentDescription.toString(), true)
                ) {
                    if (specs.styleId.toString()
                            .equals(tvStyle?.contentDescription.toString(), true)
                    ) {
                        for (point in specs.points!!) {
                            if (point.customSelected.equals("Y", true)) {
                                strAuto.add(
                                    KeyValue.setKeyValue(
                                        point.pointId.toString(),
                                        point.pointName!!
                                    )
                                )
                                if (!checkedDataPoints.contains(point.pointId.toString())) {
                                    checkedDataPoints.add(point.pointId.toString())

                                }
                                if (!alPointsSelected.contains(point.pointName.toString())) {
                                    alPointsSelected.add(
                                        point.pointName.toString()
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Joins the ids in checkedDataPoints order, keeping only those found among the preselected
        // points collected above. For example, checkedDataPoints 7,3 with both preselected gives
        // the keys 7,3, and names A and B give A, B.
        for (k in checkedDataPoints.indices) {
            for (x in strAuto.indices) {
                if (checkedDataPoints[k].equals(strAuto[x].key, true)) {
                    strValue.append(strAuto[x].value).append(", ")
                    strKey.append(strAuto[x].key).append(",")
                    break
                }
            }
        }
        // Trims the trailing comma and the trailing comma-space. When nothing matched, both
        // builders are empty, substring is given an end of -1 and throws, and the catch leaves
        // both strings empty, so strPointsIds becomes empty.
        try {
            strIdList = strKey.toString()
            strIdList = strIdList.substring(0, strIdList.length - 1)
            strIdName = strValue.toString()
            strIdName = strIdName.substring(0, strIdName.length - 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        strPointsIds = strIdList
        if (strIdName == ""){
            strPointsIds = ""
        }
    }

    /**
     * Rebuilds alPoints for the chosen set and for the given PO style and style ids in the
     * background block, then acts on the result in the trailing block. It either fills the popup's
     * checkbox list or, when btnClick is set, saves the choice and opens
     * MeasurementCalculationActivity. Only SharePopup passes rvPoints and llPointsSelected; from
     * the Continue button they are null, and the list lines do nothing.
     */
    private fun getSizeSpecs(
        styleSizeId: String, styleId: String,
        pointsId: String, auditsId: String,
        rvPoints: RecyclerView? = null,
        llPointsSelected: LinearLayout? = null
    ) {
        Common.executeAsyncTask(
            lifecycleScope,
            { },
            {
                alPoints.clear()
                // Ids from strPointsIds that should be ticked. An empty strPointsIds splits into
                // one empty string, which matches no point id.
                val list = ArrayList(listOf(*strPointsIds.split(",".toRegex()).toTypedArray()))
                for (specs in auditData.sizeSpecs!!) {
                    if (specs.setId.toString()
                            .equals(tvMMS?.contentDescription.toString(), true)
                    ) {
                        if (specs.styleSizeId.toString().equals(styleSizeId, true)) {
                            if (specs.styleId.toString().equals(styleId, true)) {
                                for (item in specs.points!!) {
                                    // A point's order starts as its own position. When this
                                    // audit's sorted-specs-<set id> file is not empty, its
                                    // Point<pointId> entry replaces that value. Bad JSON or a
                                    // missing key is caught, and the point keeps its position.
                                    var point = item.position.toString()
                                    val strFix = Common.readAuditFile(context, sAuditCode, "sorted-specs-${tvMMS?.contentDescription}.txt")
                                    if (!strFix.equals("")) {
                                        try {
                                            val jsonObj = JSONObject(strFix)
                                            point = jsonObj.getString("Point" + item.pointId)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    alPoints.add(
                                        KeyValue(
                                            item.pointId.toString(),
                                            item.pointName!!, point
                                        )
                                    )
                                    // Points whose id is in strPointsIds are added to the ticked
                                    // lists here, so the popup opens with the current ticks.
                                    if (list.contains(item.pointId.toString())) {
                                        if (!checkedDataPoints.contains(item.pointId.toString())) {
                                            checkedDataPoints.add(item.pointId.toString())
                                        }
                                        if (!alPointsSelected.contains(item.pointName!!)) {
                                            alPointsSelected.add(item.pointName!!)
                                        }
                                    }
                                }
                                // The list is passed through Common.noRepeat and then sorted by
                                // the order as a whole number. Orders that don't parse give a null
                                // key, which sortBy puts first. For example, orders 10, 2 and x
                                // become x, 2, 10.
                                alPoints = Common.noRepeat(alPoints)
                                if (alPoints.size > 1) {
                                    alPoints.sortBy { it.sPosition?.toIntOrNull() }
                                }
                            }
                        }
                    }
                }
                Common.status("OK", "Y")
            }
        ) {
            // Closing the progress dialog is wrapped in try, so a failure there does not stop the
            // steps below.
            try {
                progressBox.dialog.dismiss()
                progressBox.dialog.hide()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // With no points there is nothing to measure, so Continue is released and any open
            // popup is closed.
            if (alPoints.isEmpty()) {
                btnClick = false
                Common.showToast(context, getString(R.string.noSizeSpecsFound))
                try {
                    if (popup != null) {
                        popup?.dismiss()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                try {
                    // Sorted again by the same numeric order before the list is shown.
                    if (alPoints.size > 1) {
                        alPoints.sortBy { it.sPosition?.toIntOrNull() }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Redraws the popup's selected-names list, which reads alPointsSelected.
                if (rvPointsAdapter != null) {
                    rvPointsAdapter?.notifyDataSetChanged()
                }
                rvPoints?.layoutManager = LinearLayoutManager(this)
                // A new RVCheckBoxes over alPoints is built on each call; it ticks the rows whose
                // id is in checkedDataPoints.
                pointsAdapter = RVCheckBoxes(this, alPoints, "Points", llPointsSelected)
                rvPoints?.adapter = pointsAdapter
                rvPoints?.isNestedScrollingEnabled = false
                // Stores the style id, type key and point ids as JSON under the keys Style, Type
                // and Points in meas-stats.txt, passing three true flags to Common.writeAuditFile.
                // The audit's TempSample preference is then removed before the next screen starts.
                if (btnClick) {
                    val customPointIds = CustomPointIds()
                    customPointIds.style = tvStyle?.contentDescription.toString()
                    customPointIds.type = tvAuditType?.contentDescription.toString()
                    customPointIds.points = strPointsIds
                    val quote = Gson()
                    Common.writeAuditFile(
                        context,
                        quote.toJson(customPointIds),
                        sAuditCode,
                        "meas-stats.txt",
                        true,
                        true,
                        true
                    )
                    val editPrefs =
                        getSharedPreferences(Common.USER_INFO, MODE_PRIVATE).edit()
                    editPrefs.remove("${sAuditCode}TempSample")
                    editPrefs.apply()
                    // Each *Id extra carries the chosen id from contentDescription, and the
                    // matching extra without Id carries the visible label. Sample starts empty,
                    // and PointsId carries strPointsIds.
                    val intent = Intent(context, MeasurementCalculationActivity::class.java)
                    intent.putExtra("AuditCode", sAuditCode)
                    intent.putExtra("SizeId", tvSize?.contentDescription.toString())
                    intent.putExtra("StyleId", tvStyle?.contentDescription.toString())
                    intent.putExtra(
                        "PoStyleId",
                        tvPoStyle?.contentDescription.toString()
                    )
                    intent.putExtra("PoStyle", tvPoStyle?.text.toString())
                    intent.putExtra("SetId", tvMMS?.contentDescription.toString())
                    intent.putExtra("Set", tvMMS?.text.toString())
                    intent.putExtra("Style", tvStyle?.text.toString())
                    intent.putExtra("ColorId", tvColor?.contentDescription.toString())
                    intent.putExtra("Color", tvColor?.text.toString())
                    intent.putExtra("Size", tvSize?.text.toString())
                    intent.putExtra(
                        "AuditId",
                        tvAuditType?.contentDescription.toString()
                    )
                    intent.putExtra("Sample", "")
                    intent.putExtra("PointsId", strPointsIds)
                    startActivity(intent)
                    // Cleared so that a later popup call to getSizeSpecs fills the list without
                    // navigating again.
                    btnClick = false
                }
            }
        }
    }

    /**
     * Sets up the fixed parts of the screen and starts the selection cascade. The colour row is
     * shown only for three report ids, the status receiver is registered, and alMMS is filled from
     * the measurement sets. setMMSAdapter then sets off the chain that fills every later list.
     */
    private fun setAvailableData() {
        tvAuditCode?.text = "${getString(R.string.inspectionCode)} $sAuditCode"
        if (auditData.reportId.toString().equals("69", true)
            || auditData.reportId.toString().equals("59", true)
            || auditData.reportId.toString().equals("72", true)
        ) {
            findViewById<LinearLayout>(R.id.llColors).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llColors).visibility = View.GONE
        }
        // From API 26 the flag form of registerReceiver is used, with RECEIVER_NOT_EXPORTED. Older
        // versions use the form without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"),
                RECEIVER_NOT_EXPORTED)
        } else {
            this.registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"))
        }
        // Each measurement set becomes one option, with its id as key and its name as label.
        for (item in auditData.measurementSets!!) {
            alMMS.add(
                KeyValue.setKeyValue(
                    item.id.toString(),
                    item.name!!
                )
            )
        }
        auditData.sizes?.sortedBy { it.id }
        alMMS = Common.noRepeat(alMMS)
        setMMSAdapter()
        setTypeAdapter()
    }

    private fun setPoStylesAdapter() {
        rvPoStyle?.layoutManager = LinearLayoutManager(this)
        rvRadioButtonAdapterPoStyles = RVRadioButton(this, alPoStyles, "PoStyles")
        rvPoStyle?.adapter = rvRadioButtonAdapterPoStyles
        rvPoStyle?.isNestedScrollingEnabled = false
        setSinglePoStyle()
    }

    /**
     * Picks the PO style automatically when it is the only one and recomputes the preselected
     * point ids for it. With zero or several PO styles nothing is picked here.
     */
    private fun setSinglePoStyle() {
        if (alPoStyles.size == 1) {
            tvPoStyle?.text = alPoStyles[0].value
            tvPoStyle?.contentDescription = alPoStyles[0].key
            lastSelectedPositionPoStyles = 0
            rvRadioButtonAdapterPoStyles?.notifyDataSetChanged()
            getSelectPomIds()
        }
    }

    private fun setMMSAdapter() {
        rvMMS?.layoutManager = LinearLayoutManager(this)
        rvRadioButtonAdapterMMS = RVRadioButton(this, alMMS, "MMS")
        rvMMS?.adapter = rvRadioButtonAdapterMMS
        rvMMS?.isNestedScrollingEnabled = false
        setSingleMMS()
    }

    /**
     * Picks the set automatically when it is the only one. Either way it goes on to
     * setStylesAdapter, so the cascade always continues down to the PO styles.
     */
    private fun setSingleMMS() {
        if (alMMS.size == 1) {
            tvMMS?.text = alMMS[0].value
            tvMMS?.contentDescription = alMMS[0].key
            lastSelectedPositionMMS = 0
            rvRadioButtonAdapterMMS?.notifyDataSetChanged()
        }
        setStylesAdapter()
    }

    /**
     * Clears the style choice and rebuilds the style list for the chosen set. When the set's match
     * value is Y, only line items with the set's styleId are offered; otherwise every line item's
     * style is offered. When no set id matches, match stays empty and every style is offered.
     */
    private fun setStylesAdapter() {
        var strHasMATH = ""
        var strSTYLEID = ""
        for (set in auditData.measurementSets!!) {
            if (set.id.toString()
                    .equals(tvMMS?.contentDescription.toString(), true)
            ) {
                strSTYLEID = set.styleId.toString()
                strHasMATH = set.match.toString()
            }
        }
        alStyles.clear()
        tvStyle?.text = getString(R.string.selectStyle)
        tvStyle?.contentDescription = ""
        lastSelectedPositionStyles = -1
        // For example, a set with match Y and styleId 40 offers only line items with styleId 40.
        if (strHasMATH.equals("Y", true)) {
            for (item in auditData.lineItems!!) {
                if (strSTYLEID.equals(item.styleId.toString(), true)) {
                    alStyles.add(
                        KeyValue.setKeyValue(
                            item.styleId.toString(),
                            item.styleNo!!
                        )
                    )
                }
            }
        } else {
            for (item in auditData.lineItems!!) {
                alStyles.add(
                    KeyValue.setKeyValue(
                        item.styleId.toString(),
                        item.styleNo!!
                    )
                )
            }
        }
        alStyles = Common.noRepeat(alStyles)
        rvStyle?.layoutManager = LinearLayoutManager(this)
        rvRadioButtonAdapterStyles = RVRadioButton(this, alStyles, "Styles")
        rvStyle?.adapter = rvRadioButtonAdapterStyles
        rvStyle?.isNestedScrollingEnabled = false
        setSingleStyle()
    }

    /**
     * Picks the style automatically when it is the only one, then always goes on to the colours.
     */
    private fun setSingleStyle() {
        if (alStyles.size == 1) {
            tvStyle?.text = alStyles[0].value
            tvStyle?.contentDescription = alStyles[0].key
            lastSelectedPositionStyles = 0
            rvRadioButtonAdapterStyles?.notifyDataSetChanged()
        }
        setColorsData()
    }

    /**
     * Clears the colour choice and lists the colours of the line items whose style id equals the
     * chosen style, ignoring case.
     */
    private fun setColorsData() {
        alColors.clear()
        tvColor?.text = getString(R.string.selectColor)
        tvColor?.contentDescription = ""
        lastSelectedPositionColors = -1
        for (item in auditData.lineItems!!) {
            if (tvStyle?.contentDescription.toString()
                    .equals(item.styleId.toString(), true)
            ) {
                alColors.add(
                    KeyValue.setKeyValue(
                        item.colorId.toString(),
                        item.colorName!!
                    )
                )
            }
        }
        alColors = Common.noRepeat(alColors)
        setColorsAdapter()
    }

    private fun setColorsAdapter() {
        rvColor?.layoutManager = LinearLayoutManager(this)
        rvRadioButtonAdapterColor = RVRadioButton(this, alColors, "Colors")
        rvColor?.adapter = rvRadioButtonAdapterColor
        rvColor?.isNestedScrollingEnabled = false
        setSingleColor()
    }

    /**
     * Picks the colour automatically when it is the only one, then goes on to setSizesData. The
     * size list is filtered by the chosen style only, not by the colour.
     */
    private fun setSingleColor() {
        if (alColors.size == 1) {
            tvColor?.text = alColors[0].value
            tvColor?.contentDescription = alColors[0].key
            lastSelectedPositionColors = 0
            rvRadioButtonAdapterColor?.notifyDataSetChanged()
        }
        setSizesData()
    }

    /**
     * Clears the size choice, collects the sizes of the line items with the chosen style, and
     * reorders them by auditData.sizes sorted by id. Sizes missing from auditData.sizes are
     * dropped. For example, line items giving sizes 5 and 2, with sizes ids 1, 2 and 5, produce
     * the list 2, 5.
     */
    private fun setSizesData() {
        alSizes.clear()
        val alTemp = ArrayList<KeyValue>()
        tvSize?.text = getString(R.string.sPoSize)
        tvSize?.contentDescription = ""
        lastSelectedPositionSize = -1
        for (item in auditData.lineItems!!) {
            if (tvStyle?.contentDescription.toString()
                    .equals(item.styleId.toString(), true)
            ) {
                alTemp.add(
                    KeyValue.setKeyValue(
                        item.sizeId.toString(),
                        item.sizeName!!
                    )
                )
            }
        }
        val alSize = Common.noRepeat(alTemp)
        for (size in auditData.sizes?.sortedBy { it.id }!!) {
            // The inner loop stops at the first match, so each entry of auditData.sizes adds at
            // most one option.
            for (s in alSize.indices) {
                if (size.id.toString().equals(alSize[s].key, true)) {
                    alSizes.add(
                        KeyValue.setKeyValue(
                            alSize[s].key.toString(),
                            alSize[s].value
                        )
                    )
                    break
                }
            }
        }

        alSizes = Common.noRepeat(alSizes)
        setSizesAdapter()
    }

    /**
     * Clears the PO style choice and offers, in id order, each style size that has at least one
     * spec with points for the chosen set. When a style size's name equals the size label,
     * ignoring case, it is also written into tvPoStyle as the current choice. The adapter is then
     * built, which auto-picks a single option, and the preselected point ids are recomputed.
     */
    private fun setPoStyleData() {
        alPoStyles.clear()
        tvPoStyle?.text = getString(R.string.sPoStyle)
        tvPoStyle?.contentDescription = ""
        lastSelectedPositionPoStyles = -1
        val alTemp = auditData.styleSizes?.sortedBy { it.id }
        val arrListStyleSizeId = ArrayList<String>()
        // A spec with null points makes !! throw; the catch keeps the style size ids gathered
        // before it.
        try {
            for (specs in auditData.sizeSpecs!!) {
                if (tvMMS?.contentDescription.toString()
                        .equals(specs.setId.toString(), true)
                ) {
                    if (specs.points!!.isNotEmpty()) {
                        if (!arrListStyleSizeId.contains(specs.styleSizeId.toString()))
                            arrListStyleSizeId.add(specs.styleSizeId.toString())
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        var poIndex = 0
        for (sizes in alTemp!!) {
            if (arrListStyleSizeId.contains(sizes.id.toString())) {
                alPoStyles.add(KeyValue.setKeyValue(sizes.id.toString(), sizes.name!!))
                if (tvSize?.text.toString().equals(sizes.name.toString(), true)) {
                    tvPoStyle?.text = sizes.name
                    tvPoStyle?.contentDescription = sizes.id.toString()
                    lastSelectedPositionPoStyles = poIndex
                }
            }
            poIndex += 1
        }
        alPoStyles = Common.noRepeat(alPoStyles)
        setPoStylesAdapter()
        getSelectPomIds()
    }


    private fun setSizesAdapter() {
        rvSize?.layoutManager = LinearLayoutManager(this)
        rvRadioButtonAdapterSizes = RVRadioButton(this, alSizes, "Sizes")
        rvSize?.adapter = rvRadioButtonAdapterSizes
        rvSize?.isNestedScrollingEnabled = false
        setSingleSize()
    }

    /**
     * Picks the size automatically when it is the only one, then always goes on to setPoStyleData.
     */
    private fun setSingleSize() {
        if (alSizes.size == 1) {
            tvSize?.text = alSizes[0].value
            tvSize?.contentDescription = alSizes[0].key
            lastSelectedPositionSize = 0
            rvRadioButtonAdapterSizes?.notifyDataSetChanged()
        }
        setPoStyleData()
    }

    /**
     * Builds three fixed types with the keys FB, C and CS; only CS leads to the point popup in the
     * row click. The CS label depends on the logged-in user's type. No type starts checked,
     * because resetTypes and the initial value keep lastSelectedPositionAuditType at -1.
     */
    private fun setTypeAdapter() {
        val list = ArrayList<KeyValue>()
        list.add(KeyValue.setKeyValue("FB", getString(R.string.fullBodyMeasurement)))
        list.add(KeyValue.setKeyValue("C", getString(R.string.criticalMeasurement)))
        val gUserType = Common.getLoginData(context).data?.loginData?.user?.type
        list.add(
            if (gUserType.equals("CH", true)) KeyValue.setKeyValue(
                "CS",
                getString(R.string.customPOMIdSelectionD)
            ) else KeyValue.setKeyValue("CS", getString(R.string.customPOMIdSelection))
        )
        rvAuditType?.layoutManager = LinearLayoutManager(this)
        rvRadioButtonAdapterType = RVRadioButton(this, list, "Type")
        rvAuditType?.adapter = rvRadioButtonAdapterType
        rvAuditType?.isNestedScrollingEnabled = false
    }


    /**
     * On every resume, deletes each temp-measurements- file of this audit. Unless a paired tape
     * was already found, the header icon then shows the shared Common.bEtapeConnected state.
     */
    override fun onResume() {
        super.onResume()
        val arrFiles = Common.listOfFiles(context, sAuditCode, "temp-measurements-")!!
        for (k in arrFiles.indices) {
            Common.deleteAuditFile(context, sAuditCode, arrFiles[k])
        }
        if (!isEtapeOn) {
            if (Common.bEtapeConnected) {
                findViewById<ImageView>(R.id.ivMainIcon)
                    .setImageResource(R.drawable.icon_etape_connected)
            } else {
                findViewById<ImageView>(R.id.ivMainIcon)
                    .setImageResource(R.drawable.icon_specs_n)
            }
        }
        try {
            // On API 31 and above, the bonded-device scan runs only after BLUETOOTH_CONNECT is
            // granted. Until then the first such resume requests the permissions, and every such
            // resume returns. The scan then runs on a later resume.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                if (btPermissionsRequested) return
                btPermissionsRequested = true
                requestMultiplePermissions.launch(
                    arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                )
                return
            }
            // The BLE tape is handled by BluetoothService; once it runs, CONNECT_ETAPE asks it to scan again.
            if (!Common.isServiceRunning(context, BluetoothService::class.java)) startService(Intent(context, BluetoothService::class.java))
            else sendBroadcast(Intent(Common.CONNECT_ETAPE).setPackage(packageName))
            // A bonded device whose lower-cased name starts with alt marks the tape as on, sets
            // the connected icon and ends the method. Any other device switches the icon back only
            // while Common.bEtapeConnected is false.
            val mBluetoothAdapter =
                BluetoothAdapter.getDefaultAdapter()
            val mPairedDevices: Set<BluetoothDevice>
            mPairedDevices = mBluetoothAdapter.bondedDevices
            for (bt in mPairedDevices) {
                if (bt.name.lowercase().startsWith("alt")) {
                    isEtapeOn = true
                    findViewById<ImageView>(R.id.ivMainIcon)
                        .setImageResource(R.drawable.icon_etape_connected)
                    return
                } else {
                    if (!Common.bEtapeConnected) {
                        isEtapeOn = false
                        findViewById<ImageView>(R.id.ivMainIcon)
                            .setImageResource(
                                R.drawable.icon_specs_n
                            )
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Receives the eTape connection status broadcasts
     */
    private val brEtapeStatus: BroadcastReceiver = object : BroadcastReceiver() {
        // Ignored while isEtapeOn is true. A Status extra equal to Connected, in any case, sets
        // the shared Common.bEtapeConnected flag and the connected icon. Any other value,
        // including a missing extra, is treated as a disconnect.
        override fun onReceive(context: Context, intent: Intent) {
            if (!isEtapeOn) {
                if (intent.getStringExtra("Status").equals("Connected", true)) {
                    findViewById<ImageView>(R.id.ivMainIcon)
                        .setImageResource(R.drawable.icon_etape_connected)
                    Common.bEtapeConnected = true
                    Common.showToast(context, getString(R.string.eTapeDeviceConnected))
                } else {
                    findViewById<ImageView>(R.id.ivMainIcon)
                        .setImageResource(R.drawable.icon_specs_n)
                    Common.bEtapeConnected = false
                    Common.showToast(context, getString(R.string.eTapeDeviceDisconnected))
                }
            }
        }
    }

    /**
     * Get the Permission from user.
     */
    private val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        for (permission in permissions) {
        }
    }

    /**
     * Looks up every view and fills the view-more area from auditData, which requires llViewMore
     * to be present. It then calls setAvailableData, which runs the whole cascade.
     */
    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)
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

    /**
     * unregisterReceiver throws for a receiver that is not registered, for example when setup
     * failed before setAvailableData registered it; the catch covers that case.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(brEtapeStatus)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * One adapter class serves every single-choice list. The check string names the list, and it
     * decides both which lastSelectedPosition field sets the radio marks and which branch a click
     * runs.
     */
    inner class RVRadioButton(
        private val context: Context,
        private val aData: ArrayList<KeyValue>,
        var check: String
    ) :
        RecyclerView.Adapter<RVRadioButton.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.rv_radiobutton_item,
                parent, false
            )
            return ViewHolder(view, context, aData, check)
        }

        /**
         * Every row is rebound with its checked state from the shared field, so
         * notifyDataSetChanged unchecks the previous choice. A check string with no branch leaves
         * the radio as it was.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value
            when (check) {
                "Styles" -> holder.rbCheck.isChecked = lastSelectedPositionStyles == position
                "PoStyles" -> holder.rbCheck.isChecked = lastSelectedPositionPoStyles == position
                "MMS" -> holder.rbCheck.isChecked = lastSelectedPositionMMS == position
                "Type" -> holder.rbCheck.isChecked = lastSelectedPositionAuditType == position
                "Sizes" -> holder.rbCheck.isChecked = lastSelectedPositionSize == position
                "Colors" -> holder.rbCheck.isChecked = lastSelectedPositionColors == position
            }
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        /**
         * Takes its own copies of the context, list and check string from the adapter, so clicks
         * read the same list the adapter shows.
         */
        inner class ViewHolder(
            itemView: View,
            var context: Context,
            var aData: ArrayList<KeyValue>,
            var check: String
        ) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
            var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            var rbCheck: RadioButton = itemView.findViewById(R.id.rbCheck)
            /**
             * Each branch records the position, closes its panel, and stores the label and id in
             * its TextView before refreshing the steps that depend on it. The set branch rebuilds
             * the styles and everything below them and then clears the type. The style branch
             * rebuilds from the colours down, and the colour branch from the sizes down.
             */
            override fun onClick(v: View) {
                if (check.equals("Styles", true)) {
                    lastSelectedPositionStyles = adapterPosition
                    ivStyle?.animate()?.rotation(0f)?.start()
                    elStyle?.collapse()
                    checkStyle[0] = false
                    tvStyle?.text = aData[adapterPosition].value
                    tvStyle?.contentDescription = aData[adapterPosition].key
                    // setColorsData runs the cascade through sizes and PO styles before this list
                    // redraws.
                    setColorsData()
                    notifyDataSetChanged()
                } else if (check.equals("MMS", true)) {
                    lastSelectedPositionMMS = adapterPosition
                    ivMMS?.animate()?.rotation(0f)?.start()
                    elMMS?.collapse()
                    checkMMS[0] = false
                    tvMMS?.text = aData[adapterPosition].value
                    tvMMS?.contentDescription = aData[adapterPosition].key
                    setStylesAdapter()
                    notifyDataSetChanged()
                    resetTypes()
                } else if (check.equals("Colors", true)) {
                    try {
                        lastSelectedPositionColors = adapterPosition
                        ivColor?.animate()?.rotation(0f)?.start()
                        elColor?.collapse()
                        checkColor[0] = false
                        tvColor?.text = aData[adapterPosition].value
                        tvColor?.contentDescription = aData[adapterPosition].key
                        setSizesData()
                        notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (check.equals("Sizes", true)) {
                    try {
                        lastSelectedPositionSize = adapterPosition
                        ivSize?.animate()?.rotation(0f)?.start()
                        elSize?.collapse()
                        checkSize[0] = false
                        tvSize?.text = aData[adapterPosition].value
                        tvSize?.contentDescription = aData[adapterPosition].key
                        notifyDataSetChanged()
                        // The type and points are cleared before setPoStyleData, so the points
                        // that it preselects for the new PO style are the ones kept.
                        resetTypes()
                        setPoStyleData()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (check.equals("PoStyles", true)) {
                    try {
                        lastSelectedPositionPoStyles = adapterPosition
                        ivPoStyle?.animate()?.rotation(0f)?.start()
                        elPoStyle?.collapse()
                        checkPoStyle[0] = false
                        tvPoStyle?.text = aData[adapterPosition].value
                        tvPoStyle?.contentDescription = aData[adapterPosition].key
                        notifyDataSetChanged()
                        // resetTypes runs before getSelectPomIds, so the ticks left afterwards are
                        // those preselected for this PO style.
                        resetTypes()
                        getSelectPomIds()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (check.equals("Type", true)) {
                    try {
                        lastSelectedPositionAuditType = adapterPosition
                        ivAuditType?.animate()?.rotation(0f)?.start()
                        elAuditType?.collapse()
                        checkAuditType[0] = false
                        tvAuditType?.text = aData[adapterPosition].value
                        tvAuditType?.contentDescription = aData[adapterPosition].key
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // The custom type needs a style, size and PO style. If any is missing, the
                    // type choice is undone, the position goes back to -1 and the popup does not
                    // open. Otherwise SharePopup opens and loads the points for the current
                    // choice.
                    if (aData[adapterPosition].key.equals("CS", true)) {
                        if (tvStyle?.contentDescription.toString() == "") {
                            Common.showToast(context, getString(R.string.selectStyleFirst))
                            tvAuditType?.text = getString(R.string.selectMeasurementType)
                            tvAuditType?.contentDescription = ""
                            lastSelectedPositionAuditType = -1
                            return
                        } else if (tvSize?.contentDescription.toString() == "") {
                            Common.showToast(
                                context,
                                getString(R.string.select) + " " + getString(R.string.poSize)
                                    .replace(":", "") + " " + getString(R.string.first)
                            )
                            tvAuditType?.text = getString(R.string.selectMeasurementType)
                            tvAuditType?.contentDescription = ""
                            lastSelectedPositionAuditType = -1
                            return
                        } else if (tvPoStyle?.contentDescription.toString() == "") {
                            Common.showToast(
                                context,
                                getString(R.string.select) + " " + getString(
                                    R.string.poStyle
                                ).replace(":", "") + " " + getString(R.string.first)
                            )
                            tvAuditType?.text = getString(R.string.selectMeasurementType)
                            tvAuditType?.contentDescription = ""
                            lastSelectedPositionAuditType = -1
                            return
                        }

                        // popup is kept on the activity so that getSizeSpecs can close it when no
                        // points are found.
                        popup = SharePopup(Objects.requireNonNull(context))
                        popup?.dismissOnClickBack = true
                        popup?.show()
                    }
                    try {
                        notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            /**
             * Both the row and the radio button call onClick, so tapping either one picks the row.
             */
            init {
                itemView.setOnClickListener(this)
                rbCheck.setOnClickListener(this)
            }
        }
    }

    /**
     * Popup for the custom type. It lists the points of the current choice as checkboxes, with the
     * names of the ticked points in a panel above them.
     */
    inner class SharePopup(context: Context) : BlurPopupWindow(context) {
        var llPoints: LinearLayout? = null
        var llPointsSelected: LinearLayout? = null
        var rvPoints: RecyclerView? = null
        var tvClose: TextView? = null
        var tvDone: TextView? = null
        var rvPointsSelected: RecyclerView? = null
        /**
         * rvPointsAdapter is created here over alPointsSelected, so checkbox taps and getSizeSpecs
         * can redraw it. getSizeSpecs then fills rvPoints and opens the next screen only if
         * btnClick is set.
         */
        protected override fun createContentView(parent: ViewGroup): View {
            val view = LayoutInflater.from(context).inflate(
                R.layout.custom_measurement_item, parent, false
            )
            llPoints = view.findViewById(R.id.llPoints)
            llPointsSelected = view.findViewById(R.id.llPointsSelected)
            rvPoints = view.findViewById(R.id.rvPoints)
            tvClose = view.findViewById(R.id.tvClose)
            rvPointsSelected = view.findViewById(R.id.rvPointsSelected)
            tvDone = view.findViewById(R.id.tvDone)
            val lp = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.gravity = Gravity.CENTER
            view.layoutParams = lp
            view.visibility = View.VISIBLE
            rvPointsSelected?.layoutManager = LinearLayoutManager(this@MeasurementStartActivity)
            rvPointsAdapter =
                rvRecipient(this@MeasurementStartActivity, alPointsSelected)
            rvPointsSelected?.adapter = rvPointsAdapter
            rvPointsSelected?.isNestedScrollingEnabled = false
            // The selected panel starts visible only when some points are already ticked;
            // RVCheckBoxes shows it on the first tick.
            if (checkedDataPoints.isNotEmpty()) {
                llPointsSelected?.visibility = View.VISIBLE
            }
            getSizeSpecs(
                tvPoStyle?.contentDescription.toString(), tvStyle?.contentDescription.toString(),
                strPointsIds, tvAuditType?.contentDescription.toString(), rvPoints!!, llPointsSelected!!
            )
            // Done requires at least one ticked name, and its message depends on the user's type.
            // Close shuts the popup without that check. Either way the ticks stay in the shared
            // lists.
            tvDone?.setOnClickListener {
                if (alPointsSelected.isEmpty()) {
                    val gUserType = Common.getLoginData(context).data?.loginData?.user?.type
                    if (gUserType.equals("CH", true)) {
                        Common.showToast(
                            context,
                            getString(R.string.select) + " " + getString(R.string.customPOMIdSelectionD) + " " + getString(
                                R.string.first
                            )
                        )
                    } else Common.showToast(context, getString(R.string.selectCustomPOMIdFirst))
                    return@setOnClickListener
                }
                this.dismiss()
            }
            tvClose?.setOnClickListener { this.dismiss() }
            return view
        }

        /**
         * Starts the show animation once, after the first layout pass gives the content its size.
         * The listener removes itself before anything else. createShowAnimator returns null here,
         * so the safe call starts nothing.
         */
        protected override fun onShow() {
            super.onShow()
            val observer = contentView.viewTreeObserver
            observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    createShowAnimator()?.start()
                }
            })
        }

        protected override fun createShowAnimator(): ObjectAnimator? {
            return null
        }

        protected override fun createDismissAnimator(): ObjectAnimator? {
            val height = contentView.measuredHeight / 2
            return null
        }

        /**
         * Builder that creates this popup through createPopupWindow and applies the given scale
         * ratio, blur radius and tint.
         */
        inner class Builder(context: Context) : BlurPopupWindow.Builder<SharePopup>(context) {
            protected override fun createPopupWindow(): SharePopup {
                return SharePopup(mContext)
            }

            init {
                setScaleRatio(0.25f)
                    .setBlurRadius(8f)
                    .setTintColor(0x30000000)
            }
        }
    }

    /**
     * Shows the names in the list it was given by reference. Callers change alPointsSelected and
     * then call notifyDataSetChanged on this adapter.
     */
    inner class rvRecipient(private val context: Context, private val aData: ArrayList<String>) :
        RecyclerView.Adapter<rvRecipient.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.rv_recipient_email,
                parent, false
            )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position]
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        }
    }

    /**
     * Checkbox list of points. With check Points, a row is ticked when its id is in
     * checkedDataPoints, and each tap updates checkedDataPoints, alPointsSelected and
     * strPointsIds. llEmailRecipient is the selected-names panel, shown on the first tick.
     */
    inner class RVCheckBoxes(
        ctx: Context,
        private val aData: ArrayList<KeyValue>,
        var check: String,
        var llEmailRecipient: LinearLayout? = null
    ) : RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {
        private val context: Context = ctx
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.rv_checkbox_item_start,
                parent, false
            )

            return ViewHolder(view, context, aData, check)
        }

        /**
         * A recycled holder still carries the previous row's checkData, so the box and the flag
         * are both reset before an exact id match ticks them again. The checkbox listener is
         * detached during the reset and reattached at the end.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value
            holder.cbCheck.setOnClickListener(null)
            holder.cbCheck.setChecked(false)
            holder.checkData[0] = false
            if (check.equals("Points", true)) {
                for (k in checkedDataPoints.indices) {
                    if (aData[position].key!! == checkedDataPoints[k]) {
                        holder.cbCheck.setChecked(true)
                        holder.checkData[0] = true
                        break
                    }
                }
            }
            holder.cbCheck.setOnClickListener(holder)
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        inner class ViewHolder(
            itemView: View,
            var context: Context,
            var aData: ArrayList<KeyValue>, var check: String
        ) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
            var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            var cbCheck: CustomCheckBox = itemView.findViewById(R.id.cbCheck)
            val checkData = booleanArrayOf(false)
            /**
             * Toggles the row through checkData, then rebuilds strPointsIds from checkedDataPoints
             * in tick order, looking each id up in alPoints. For example, ticking 4 then 9 gives
             * 4,9, and unticking 4 leaves 9. After the last untick both builders are empty,
             * substring throws, and the catch leaves empty strings, so strPointsIds becomes empty.
             */
            override fun onClick(v: View?) {
                val strValue = StringBuilder()
                val strKey = StringBuilder()
                var strIdList = ""
                var strIdName = ""
                val strAuto: MutableList<String> = ArrayList()
                val alTemp = ArrayList<KeyValue>()
                if (check.equals("Points", true)) {
                    if (!checkData[0]) {
                        checkData[0] = true
                        if (!checkedDataPoints.contains(aData[adapterPosition].key)) {
                            checkedDataPoints.add(aData[adapterPosition].key!!)

                        }
                        if (!alPointsSelected.contains(aData[adapterPosition].value)) {
                            alPointsSelected.add(aData[adapterPosition].value)
                        }
                        cbCheck.setChecked(true, true)
                        llEmailRecipient?.visibility = View.VISIBLE
                    } else {
                        // Removal is by value, so the first equal id and the first equal name are
                        // removed.
                        checkedDataPoints.remove(aData[adapterPosition].key)
                        alPointsSelected.remove(aData[adapterPosition].value)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }
                    strAuto.clear()
                    strAuto.addAll(checkedDataPoints)
                    alTemp.clear()
                    alTemp.addAll(alPoints)
                }
                // Redraws the popup's selected-names list on every tap.
                if (rvPointsAdapter != null) {
                    rvPointsAdapter?.notifyDataSetChanged()
                }
                for (k in strAuto.indices) {
                    for (x in alTemp.indices) {
                        if (strAuto[k].equals(alTemp[x].key, true)) {
                            strValue.append(alTemp[x].value).append(", ")
                            strKey.append(alTemp[x].key).append(",")
                            break
                        }
                    }
                }
                try {
                    strIdList = strKey.toString()
                    strIdList = strIdList.substring(0, strIdList.length - 1)
                    strIdName = strValue.toString()
                    strIdName = strIdName.substring(0, strIdName.length - 2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (check.equals("Points", true)) {
                    strPointsIds = strIdList
                    if (strIdName == ""){
                        strPointsIds = ""
                    }
                    Log.e("pointKey4", strPointsIds)
                }
            }

            /**
             * Only the row is registered here; onBindViewHolder registers the same holder on the
             * checkbox.
             */
            init {
                itemView.setOnClickListener(this)
            }
        }
    }

    /**
     * Gson writes this into meas-stats.txt with the keys Style, Type and Points, as set in
     * getSizeSpecs.
     */
    class CustomPointIds {
        @SerializedName("Style")
        var style: String? = null

        @SerializedName("Type")
        var type: String? = null

        @SerializedName("Points")
        var points: String? = null
    }

}
