package com.melnetro.qbeta

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits

class MeasurementMultipleSizesActivity : BaseActivity() {

    var auditData = Audits()
    private var sAuditCode = ""
    var strPointsIds = ""
    private var lastSelectedPositionPoStyles = -1
    private var lastSelectedPositionMMS = -1

    var rvPointsAdapter : rvRecipient? = null
    var pointsAdapter : RVCheckBoxes? = null
    var popup : SharePopup? = null
    private var alPoStyles: ArrayList<KeyValue> = ArrayList()
    private var alMMS: ArrayList<KeyValue> = ArrayList()
    var alPoints : ArrayList<KeyValue> = ArrayList()
    var alPointsSelected : ArrayList<String> = ArrayList()

    private val checkPoStyle = booleanArrayOf(false)
    private val checkMMS = booleanArrayOf(false)
    private var rvRadioButtonAdapterPoStyles: RVRadioButton? = null
    private var rvRadioButtonAdapterMMS: RVRadioButton? = null
    private var rvPoStyle : RecyclerView? = null
    private var rvMMS : RecyclerView? = null
    private var elPoStyle : ExpandableLayout? = null
    private var elMMS : ExpandableLayout? = null
    private var ivPoStyle : ImageView? = null
    private var ivMMS : ImageView? = null
    var tvPoStyle : TextView? = null
    var tvMMS : TextView? = null
    var tvAuditType : TextView? = null
    private var tvAuditCode : TextView? = null
    var tvStyle : TextView? = null
    var tvColor : TextView? = null
    var tvSize : TextView? = null
    private lateinit var brEtapeStatus: BroadcastReceiver

    class CustomPointIds {
        @SerializedName("Points")
        var points: String? = null
        @SerializedName("Style")
        var style: String? = null
        @SerializedName("Type")
        var type: String? = null
    }

    private fun getSizeSpecs(styleSizeId: String, styleId: String,
                             pointsId: String, auditsId: String) {
        Common.executeAsyncTask(lifecycleScope, { }, {

            val ssPoints : ArrayList<String> = ArrayList()
            // strPointsIds is a comma-separated list of point ids; an empty string splits into one
            // empty entry, which matches no point id.
            val pidsptr = strPointsIds.split(",")
            ssPoints.addAll(pidsptr)

            for (ss in auditData.sizeSpecs!!){
                // A size spec is used only when its set matches the chosen measurement set (held
                // in tvMMS's contentDescription) and its style matches styleId, compared
                // case-insensitively as strings.
                if(ss.setId.toString().equals(tvMMS?.contentDescription.toString(), true)
                    && ss.styleId.toString().equals(styleId, true)) {
                    for(pt in ss.points!!){

                        alPoints.add(KeyValue(pt.pointId.toString(), pt.pointName!!))
                        // A point whose id is in strPointsIds is marked checked by id and selected
                        // by name, each added once.
                        if(ssPoints.contains(pt.pointId.toString())) {
                            if(!checkedDataPoints.contains(pt.pointId.toString()))
                                checkedDataPoints.add(pt.pointId.toString())
                            if(!alPointsSelected.contains(pt.pointName!!))
                                alPointsSelected.add(pt.pointName!!)
                        }
                    }
                    // alPoints is appended to on every matching size spec, so duplicates are
                    // dropped after each matching set; without this the checkbox list would show
                    // repeated points.
                    alPoints = Common.noRepeat(alPoints)
                }
            }
            Common.status("OK", "Y")
        }, {
            try {
                // The dialog is dismissed inside try, so a failure here does not stop the result
                // handling below.
                progressBox.dialog.dismiss()
                progressBox.dialog.hide()
            }
            catch (e: Exception) {
                e.printStackTrace()
            }

            // With no points for this set and style, the user is told and the share popup is
            // closed instead of going on to the calculation screen.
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

                // btnClick gates the write-and-navigate step, so a refresh without a button press
                // only updates the adapters; it is reset after starting the activity so the next
                // refresh does not start it again.
                if(btnClick) {

                    val customPointIds = CustomPointIds()
                    customPointIds.style = tvStyle?.contentDescription.toString()
                    customPointIds.type = tvAuditType?.contentDescription.toString()
                    customPointIds.points = strPointsIds

                    // The chosen style, audit type and point ids are saved as JSON to the audit's
                    // meas-stats.txt before navigating.
                    Common.writeAuditFile(context, Gson().toJson(customPointIds), sAuditCode,
                        "meas-stats.txt", true, true, true)

                    // clear temp sample
                    val prefs = getSharedPreferences(Common.USER_INFO, MODE_PRIVATE)
                    val editor = prefs.edit()
                    // The stored temp sample for this audit is removed so the calculation screen
                    // starts without it; Sample is also passed empty.
                    editor.remove(sAuditCode +"TempSample")
                    editor.apply()

                    // Ids are read from each TextView's contentDescription and display names from
                    // its text, so both must be set when a choice is made.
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

    private fun setAvailableData() {
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode

        // The colours row is shown only for report ids 69, 59 and 72.
        if (auditData.reportId.toString().equals("69", true)
            || auditData.reportId.toString().equals("59", true) ||
            auditData.reportId.toString().equals("72", true)) {
            findViewById<View>(R.id.llColors).visibility = View.VISIBLE
        } else findViewById<View>(R.id.llColors).visibility = View.GONE

        // From API 26 the receiver is registered as not exported, so only this app's broadcasts
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"), RECEIVER_NOT_EXPORTED)
        }
        else registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"))

        // name is asserted non-null; a measurement set without a name throws here.
        for(i in auditData.measurementSets!!) alMMS.add(KeyValue(i.id.toString(), i.name!!))
        // sortedBy returns a new list, and its result is not kept, so auditData.sizes is left in
        // its original order.
        auditData.sizes?.sortedBy { it.id }
        alMMS = Common.noRepeat(alMMS)

        setMMSAdapter()
        setTypeAdapter()
    }

    private fun setPoStylesAdapter(){
        // Lists are shown inside a nested layout, so nested scrolling is disabled.
        rvPoStyle?.layoutManager = LinearLayoutManager(this)
        rvRadioButtonAdapterPoStyles = RVRadioButton(this, alPoStyles,
            "PoStyles", tvPoStyle!!, checkPoStyle, elPoStyle!!, ivPoStyle!!)
        rvPoStyle?.adapter = rvRadioButtonAdapterPoStyles
        rvPoStyle?.isNestedScrollingEnabled = false

        setSinglePoStyle()
    }

    private fun setSinglePoStyle(){
        // With exactly one PO style it is selected automatically and the POM ids are loaded right
        // away.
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

    private fun setSingleMMS(){
        // With exactly one measurement set it is selected automatically; the styles adapter is set
        // either way.
        if(alMMS.size == 1) {
            tvMMS?.text = alMMS[0].value
            tvMMS?.contentDescription = alMMS[0].key
            lastSelectedPositionMMS = 0
            rvRadioButtonAdapterMMS?.notifyDataSetChanged()
        }

        setStylesAdapter()
    }
}
