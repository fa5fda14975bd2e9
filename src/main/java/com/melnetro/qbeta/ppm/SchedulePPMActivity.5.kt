package com.melnetro.qbeta.ppm

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.KeyValue

class SchedulePPMActivity : BaseActivity() {

    private lateinit var llAuditors:LinearLayout
    private lateinit var llLine:LinearLayout
    private lateinit var llInspectionLevel:LinearLayout

    private lateinit var tvBrand:TextView
    private lateinit var tvVendor:TextView
    private lateinit var tvReportType:TextView
    private lateinit var tvAuditStage:TextView
    private lateinit var tvSizes:TextView

    private lateinit var llMinorAql:LinearLayout
    private lateinit var llMajorAql:LinearLayout
    private lateinit var tvAql:TextView

    private var alSizes=ArrayList<KeyValue>()
    private val alAuditStage=ArrayList<KeyValue>()
    private lateinit var customCheckBoxSizes: CustomCheckBox
    private val checkedDataSizes = ArrayList<String>()
    private val checkCCSizes = booleanArrayOf(false)

    private var sReportTypeOld:String?=null
    private var isPoStyle=false
    private var isPoSearch=false

    private var isSelectedAllSizes=false

    private var isMajorAql=false
    private var isInspectionLevel=false
    private var isAuditor=false
    private var isLine=false
    private var isMinorAql=false

    /*--------------------------------------------------------Filter For Sizes[Start]---------------------------------------------------------------------*/
    private fun selectSizesData(keyValue:KeyValue,isSelectAll:Boolean){
        // A select-all tap toggles: when everything is already selected it clears the selection,
        // otherwise it fills checkedDataSizes with every key.
        if(isSelectAll){
            if(!checkCCSizes[0]){
                checkedDataSizes.clear()
                isSelectedAllSizes=true
                customCheckBoxSizes.setChecked(true)
                for (j in 0 until alSizes.size) {
                    checkedDataSizes.add(alSizes[j].key!!)
                }
                checkCCSizes[0]=true
            }else{
                checkedDataSizes.clear()
                isSelectedAllSizes=false
                customCheckBoxSizes.setChecked(false)
                checkCCSizes[0]=false
            }
        }
        val sbValue = StringBuilder()
        val sbId=StringBuilder()
        // The labels are rebuilt in checkedDataSizes order, matched case-insensitively against
        // alSizes; checked keys missing from alSizes are skipped.
        for (i in checkedDataSizes.indices) {
            for (j in alSizes.indices) {
                if (checkedDataSizes[i].equals(alSizes[j].key, ignoreCase = true)) {
                    sbValue.append(alSizes[j].value).append(", ")
                    sbId.append(alSizes[j].key).append(",")
                    break
                }
            }
        }
        // Checking every size one by one also marks the select-all box, so its next tap clears the
        // selection.
        if(checkedDataSizes.size==alSizes.size){
            isSelectedAllSizes=true
            customCheckBoxSizes.setChecked(true)
            checkCCSizes[0]=true
        }
        var sSizesId=""
        var sSizesValue=""
        var sValue = ""
        var chkId = ""
        // Trailing separators are stripped; an empty selection makes substring throw and keeps the raw text
        try {
            chkId = sbId.toString()
            // Example: ids "3,7," become "3,7" and values "S, M, " become "S, M".
            sSizesId = chkId.substring(0, chkId.length - 1)
            try {
                sValue = sbValue.toString()
                sSizesValue = sValue.substring(0, sValue.length - 2)
            } catch (e: Exception) {
                e.printStackTrace()
                sSizesValue = sValue
            }
        } catch (e: Exception) {
            e.printStackTrace()
            sSizesId = chkId
        }
        tvSizes.text = sSizesValue
        tvSizes.contentDescription = sSizesId
        // An empty selection shows the prompt text, while contentDescription keeps the id string,
        // which is empty in that case.
        if (sSizesValue == "") {
            tvSizes.text = getString(R.string.selectSizes)
        }
        setSizesAdapter(keyValue)
    }

    /*--------------------------------------------------------Filter For Sizes[End]---------------------------------------------------------------------*/

    /*--------------------------------------------------------Set ReportType Dependent Data[Start]---------------------------------------------------------------------*/
    private fun setReportDependentData(id:String,name:String) {
        val loginData=Common.getLoginData(context)
        tvReportType.contentDescription=id
        tvReportType.text=name

        tvAuditStage.contentDescription=""
        tvAuditStage.text = getString(R.string.selectInspectionStage)
        resetStagesList(id)

        // The flags are reset before the lookups because each loop only ever sets its flag to
        // true; without this, a previous report type's settings would persist.
        isMajorAql=false
        isInspectionLevel=false
        isAuditor=false
        isLine=false
        isMinorAql=false
        isPoStyle=false

        // Each loop below scans the logged-in user's reports for the matching id and sets one
        // flag. A missing reports list throws on the non-null assertions.
        for (reports in loginData.data!!.loginData!!.quonda!!.reports!!) {
            if (id.equals(reports.id.toString(), ignoreCase = true)) {
                if (reports.scheduleFlow.equals("PoStyle", ignoreCase = true)){
                    isPoStyle=true
                    break
                }
            }
        }

        for (reports in loginData.data!!.loginData!!.quonda!!.reports!!) {
            if (id.equals(reports.id.toString(), ignoreCase = true)) {
                if (reports.majorAqlLevel.equals("Y", ignoreCase = true)){
                    isMajorAql=true
                    break
                }
            }
        }

        for (reports in loginData.data!!.loginData!!.quonda!!.reports!!) {
            if (id.equals(reports.id.toString(), ignoreCase = true)) {
                if (reports.minorAqlLevel.equals("Y", ignoreCase = true)){
                    isMinorAql=true
                    break
                }
            }
        }

        for (reports in loginData.data!!.loginData!!.quonda!!.reports!!) {
            if (id.equals(reports.id.toString(), ignoreCase = true)) {
                if (reports.inspectionLevel.equals("Y", ignoreCase = true)){
                    isInspectionLevel=true
                    break
                }
            }
        }

        for (reports in loginData.data!!.loginData!!.quonda!!.reports!!) {
            if (id.equals(reports.id.toString(), ignoreCase = true)) {
                if (reports.auditorField.equals("Y", ignoreCase = true)){
                    isAuditor=true
                    break
                }
            }
        }

        for (reports in loginData.data!!.loginData!!.quonda!!.reports!!) {
            if (id.equals(reports.id.toString(), ignoreCase = true)) {
                if (reports.lineField.equals("Y", ignoreCase = true)){
                    isLine=true
                    break
                }
            }
        }

        if(!isPoSearch){
            findViewById<TextView>(R.id.tvStyle).text=getString(R.string.selectStyles)
            findViewById<TextView>(R.id.tvStyles).text=getString(R.string.styleNos)
            findViewById<View>(R.id.llStyles).visibility=View.VISIBLE
            findViewById<TextView>(R.id.tvAutoPo).text=getString(R.string.ponos)
        }

        // Non-PoStyle report types switch the style labels to PO numbers; this runs after the
        // PO-search block, so it overrides those labels.
        if(!isPoStyle){
            findViewById<TextView>(R.id.tvStyle).text=getString(R.string.selectPONos)
            findViewById<TextView>(R.id.tvStyles).text=getString(R.string.ponos)
            findViewById<View>(R.id.llStyles).visibility=View.VISIBLE
            findViewById<TextView>(R.id.tvAutoPo).text=getString(R.string.referencenos)

            findViewById<TextView>(R.id.tvAqlLabel).text=getString(R.string.selectMajorAql)
            findViewById<TextView>(R.id.tvMinorAqlLabel).text=getString(R.string.selectMinorAql)
            // When the numeric value of the report id is 500 or more, the auto-PO label shows
            // style numbers instead of reference numbers; this overrides the label set a few lines
            // above.
            if (Common.getInt(id)>=500){
                findViewById<TextView>(R.id.tvAutoPo).text=getString(R.string.styleNos)
            }
        }

        // Outside PO search the AQL label and prompt are reset to the generic text; the minor-AQL
        // block below can still replace them.
        if (!isPoSearch){
            findViewById<TextView>(R.id.tvAqlLabel).setText(R.string.Aql)
            findViewById<TextView>(R.id.tvAql).setText(R.string.selectAql)
        }
        // Every optional row is hidden first, so the flags below alone decide which rows show for
        // the new report type.
        llMajorAql.visibility=View.GONE
        llMinorAql.visibility=View.GONE
        llInspectionLevel.visibility=View.GONE
        llAuditors.visibility=View.GONE
        llLine.visibility=View.GONE

        if (isMajorAql){
            llMajorAql.visibility=View.VISIBLE
        }
        if (isMinorAql){
            // With a minor AQL the main AQL row is relabelled as the major AQL, and outside PO
            // search its previous selection is cleared so a stale value is not carried over.
            findViewById<TextView>(R.id.tvAqlLabel).setText(R.string.majorAql1)
            if (!isPoSearch){
                tvAql.contentDescription=""
                findViewById<TextView>(R.id.tvAql).setText(R.string.selectMajorAql)
            }
            llMinorAql.visibility=View.VISIBLE
        }
        if (isInspectionLevel){
            llInspectionLevel.visibility=View.VISIBLE
        }
        if (isAuditor){
            llAuditors.visibility=View.VISIBLE
        }
        if (isLine){
            llLine.visibility=View.VISIBLE
        }

        tvBrand.contentDescription.toString()
        tvVendor.contentDescription.toString()

        sReportTypeOld=id

        ///Set First Item By Default
        if(alAuditStage.size>0){
            // The first audit stage is selected by default once resetStagesList has repopulated
            // alAuditStage; with an empty list the stage stays at the placeholder text cleared
            // above.
            setAuditStageDependentData(alAuditStage[0].key!!,alAuditStage[0].value)
        }

        // An incoming StageCode extra is applied after the default first stage, so it replaces
        // that default; both StageCode and StageName must be present or the non-null assertions
        // throw.
        if (intent.hasExtra("StageCode")){
            val stageCode=intent.getStringExtra("StageCode")!!
            val stageName=intent.getStringExtra("StageName")!!
            setAuditStageDependentData(stageCode,stageName)
        }
    }
    /*--------------------------------------------------------Set ReportType Dependent Data[End]---------------------------------------------------------------------*/

    /*--------------------------------------------------------Set AuditStage Dependent Data[Start]---------------------------------------------------------------------*/
    private fun setAuditStageDependentData(id:String,name:String){
        tvAuditStage.contentDescription=id
        tvAuditStage.text=name

        findViewById<View>(R.id.llStyle).visibility=View.VISIBLE
        findViewById<View>(R.id.llColors).visibility=View.VISIBLE
        findViewById<View>(R.id.llSizes).visibility=View.VISIBLE

        findViewById<TextView>(R.id.tvAutoPo).setText(R.string.POs)
        // The "PM" stage hides style, colour, size, production, inspection level and AQL rows and
        // resets brand, vendor and unit. Other stages only re-show style, colours and sizes here.
        if (id.equals("PM", ignoreCase = true)) {
            findViewById<View>(R.id.llStyle).visibility=View.GONE
            findViewById<View>(R.id.llColors).visibility=View.GONE
            findViewById<View>(R.id.llSizes).visibility=View.GONE
            findViewById<View>(R.id.llProduction).visibility=View.GONE
            findViewById<View>(R.id.llInspectionLevel).visibility=View.GONE
            findViewById<View>(R.id.llAql).visibility=View.GONE
            llMinorAql.visibility=View.GONE

            findViewById<TextView>(R.id.tvAutoPo).text=getString(R.string.styless)


            resetBrandVendorAndUnit(true,true,true)
        }
    }
    /*--------------------------------------------------------Set AuditStage Dependent Data[End]---------------------------------------------------------------------*/
}
