/*
 * Shows the EAN code checks of one audit as a list of cards, lets the user pick an overall pass,
 * fail or hold result with comments, and saves that result to the audit's "ean-code.txt" file.
 * onCreate loads the audit named by the "AuditCode" extra, and also its report data when the
 * "Report" extra is present. init then wires the views and restores any saved result through
 * getData, and onResume rebuilds the card list each time the screen comes back. Each card colors
 * itself from its own saved detail file or from the report, and opens EANCodeDetailsActivity when
 * tapped. setPass, setFail and setHold keep the result buttons, check flags and sResult in step.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.google.gson.Gson
import com.melnetro.qbeta.Common.Companion.getAuditData
import com.melnetro.qbeta.Common.Companion.getDateTime
import com.melnetro.qbeta.Common.Companion.getLoginData
import com.melnetro.qbeta.Common.Companion.getReportAuditData
import com.melnetro.qbeta.Common.Companion.readAuditFile
import com.melnetro.qbeta.Common.Companion.setViewMore
import com.melnetro.qbeta.Common.Companion.showToast
import com.melnetro.qbeta.Common.Companion.writeAuditFile
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Audits

import org.json.JSONArray
import org.json.JSONObject

class EANCodeActivity : BaseActivity() {
    private var btnPassed: Button? = null
    private var btnFailed: Button? = null
    private var btnPending: Button? = null
    var llViewMore: LinearLayout? = null
    var tvAuditCode : TextView? = null
    var llStyleSize : LinearLayout? = null

    var auditData : Audits = Audits()
    var auditDataReport : AuditData = AuditData()
    var isReport = false
    private var sAuditCode = ""

    /**
     * Each flag sits in a one-element array. setPass, setFail and setHold leave exactly one of
     * them true, and a button click is ignored while its own flag is already set.
     */
    private val checkPassed = booleanArrayOf(false)
    private val checkPending = booleanArrayOf(false)
    private val checkFailed = booleanArrayOf(false)
    /**
     * Overall result code, "P", "F" or "NA", which stays empty until one is chosen; saving is
     * refused while it is empty.
     */
    var sResult = ""
    /**
     * JSON strings of the audit's EAN position and caption data, filled by addEan() and passed to
     * every card's detail screen.
     */
    var position = ""
    var caption = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_eancode)
        // Report mode shows saved results read-only: the buttons are disabled, the comments are
        // locked and Save is hidden.
        isReport = intent.hasExtra("Report")
        // If the extra is missing or loading fails, the exception is only logged and the screen
        // keeps the default Audits and AuditData objects.
        try {
            sAuditCode = intent.getStringExtra("AuditCode")!!
            if(isReport) {
                auditDataReport = getReportAuditData(context,sAuditCode)
            }
            auditData = getAuditData(context,sAuditCode)
        }catch (e: Exception){
            e.printStackTrace()
        }

        init()
    }
    /**
     * Rebuilding here lets the cards pick up results saved in the detail screen after the user
     * returns from it.
     */
    override fun onResume() {
        super.onResume()
        addEan()
    }

    /**
     * The list is cleared before cards are re-added, so repeated onResume calls don't duplicate
     * them. Each entry passes its index, which ties the card and its detail file name to its list
     * position.
     */
    private fun addEan(){
        llStyleSize?.removeAllViews()
        val details = auditData.eanCodes?.eanCodes!!
        for(i in 0 until details.size){
            addEan(
                llStyleSize!!, i, details[i].style?.name!!, details[i].size?.name!!,details[i].style?.id.toString(), details[i].size?.id.toString(), details[i].eanCode!!)
        }
        // position and caption are set after the cards are built, but the click listeners read
        // these fields only when tapped, so they see these values.
        val gson = Gson()
        caption = gson.toJson(auditData.eanCodes?.caption)
        position = gson.toJson(auditData.eanCodes?.position)
    }

    /**
     * Builds one card for an EAN entry. In normal mode every card is added; in report mode only
     * cards matching a report detail by style, size and EAN (ignoring case) are added.
     */
    private fun addEan(listStyleSize : LinearLayout, index: Int, style : String, size : String, styleId : String, sizeId : String, ean : String){
        val cardView = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.ean_code_model, null) as CardView
        cardView.findViewById<TextView>(R.id.tvStyle).text = style
        cardView.findViewById<TextView>(R.id.tvSize).text = size
        cardView.findViewById<TextView>(R.id.tvEAN).text = ean
        cardView.setOnClickListener {
            val intent = Intent(applicationContext,EANCodeDetailsActivity::class.java)
            intent.putExtra("AuditCode",sAuditCode)
            intent.putExtra("Style",style)
            intent.putExtra("StyleId",styleId)
            intent.putExtra("Size",size)
            intent.putExtra("SizeId",sizeId)
            intent.putExtra("Ean",ean)
            intent.putExtra("Position",position)
            intent.putExtra("Caption",caption)
            if(isReport) {
                intent.putExtra("AuditCode",sAuditCode)
                intent.putExtra("Report",true)
            }
            intent.putExtra("Index",index.toString())
            startActivity(intent)
        }

        // Sets the result strip color: red if any saved detail entry has Result "F" in any case,
        // green otherwise. With no saved file the strip keeps its layout color. Example: entries
        // with results P, F, P give red.
        var failed = false
        // The file name includes the style id, size id and index, e.g. "ean-data-12-3-0.txt" for
        // style 12, size 3 at position 0.
        val data = readAuditFile(context, sAuditCode, "ean-data-$styleId-$sizeId-$index.txt")
        if(data != ""){
            try {
                val joData = JSONObject(data)
                val array = JSONArray(joData.getString("EanCodes"))
                for(i in 0 until  array.length()){
                    if (array.getJSONObject(i).getString("Result").equals("F",ignoreCase = true)){
                        failed = true
                        break
                    }
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
            if(failed){
                cardView.findViewById<View>(R.id.llResult).setBackgroundColor(Color.parseColor("#E15C4C"))
            }else{
                cardView.findViewById<View>(R.id.llResult).setBackgroundColor(Color.parseColor("#2CAC73"))
            }
        }


        // In report mode the report detail sets the color. failed may already be true from the
        // saved file, and a matching report item with result exactly "F" also sets it.
        var isAvailable = false
        if(isReport) {
            for (item in auditDataReport.eanCodes?.details!!) {
                if (item.style.equals(style, true) && item.size.equals(size, true) && item.ean.equals(ean, true)){
                    if (item.result == "F") {
                        failed = true
                    }
                    if(failed){
                        cardView.findViewById<View>(R.id.llResult).setBackgroundColor(Color.parseColor("#E15C4C"))
                    }else{
                        cardView.findViewById<View>(R.id.llResult).setBackgroundColor(Color.parseColor("#2CAC73"))
                    }
                    isAvailable = true
                }
            }
            // Cards with no matching report detail are dropped from the list.
            if(!isAvailable){
                return
            }
        }
        listStyleSize.addView(cardView)
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        btnPassed = findViewById(R.id.btnPassed)
        btnFailed = findViewById(R.id.btnFailed)
        btnPending = findViewById(R.id.btnNa)
        llViewMore = findViewById(R.id.llViewMore)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llStyleSize = findViewById(R.id.llStyleSize)

        tvAuditCode?.text = "${getString(R.string.inspectionCode)} $sAuditCode"
        // The view-more section is filled only outside report mode.
        if(!isReport) {
            setViewMore(context, llViewMore!!, auditData)
        }

        findViewById<View>(R.id.nestedScrollView).parent.requestChildFocus(findViewById<View>(R.id.nestedScrollView), findViewById<View>(R.id.nestedScrollView))

        btnPassed?.setOnClickListener{
            if (!checkPassed[0]) {
                setPass()
            }
        }

        btnPending?.setOnClickListener{
            if (!checkPending[0]) {
                setHold()
            }

        }

        btnFailed?.setOnClickListener{
            if (!checkFailed[0]) {
                setFail()
            }
        }

        // Save requires a chosen result; with none, a toast is shown and nothing is written.
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            if(sResult.equals("",ignoreCase = true)){
                showToast(context, getString(R.string.pleaseselectresultfirst))
                return@setOnClickListener
            }
            saveData()
        }
        // getData runs after the listeners are set and before report handling, so in report mode
        // the report's result and comments override values from the saved file.
        getData()

        if(isReport){
            btnFailed?.isEnabled = false
            btnPassed?.isEnabled = false
            btnPending?.isEnabled = false
            val data = auditDataReport.eanCodes
            // Any report result other than "P" or "F", including a missing one, shows as hold.
            if(data?.auditResult.equals("P",ignoreCase = true)){
                setPass()
            }else if(data?.auditResult.equals("F",ignoreCase = true)){
                setFail()
            }else {
                setHold()
            }
            findViewById<EditText>(R.id.etComments).setText(
                if(data?.comments == ""){
                    getString(R.string.noCommentsAdded)
                }else{
                    data?.comments
                }
            )
            findViewById<EditText>(R.id.etComments).isFocusable = false
            findViewById<EditText>(R.id.etComments).isEnabled = false
            findViewById<Button>(R.id.btnSave).visibility = View.GONE
        }
    }

    /**
     * Restores the comments and result saved earlier in "ean-code.txt"; an empty read means
     * nothing was saved. A result other than P, F or NA still sets sResult but activates no
     * button.
     */
    private fun getData(){
        val data = readAuditFile(context, sAuditCode, "ean-code.txt")
        if(data != ""){
            try {
                val joData = JSONObject(data)
                findViewById<EditText>(R.id.etComments).setText(joData.getString("Comments"))
                sResult = joData.getString("Result")
                if(sResult.equals("P",ignoreCase = true)){
                    setPass()
                }else if(sResult.equals("F",ignoreCase = true)){
                    setFail()
                }else if(sResult.equals("NA",ignoreCase = true)){
                    setHold()
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Writes the user id, audit code, timestamp, comments and result as one JSON object. The
     * screen closes only when writeAuditFile returns true; otherwise it stays open with no
     * message. Errors while building the JSON are logged.
     */
    private fun saveData(){
        try {
            val joData = JSONObject()
            joData.put("User",getLoginData(context).data?.loginData?.user?.id.toString())
            joData.put("AuditCode",sAuditCode)
            joData.put("DateTime", getDateTime())
            joData.put("Comments",findViewById<EditText>(R.id.etComments).text.toString())
            joData.put("Result",sResult)
            if(writeAuditFile(context, joData.toString(),sAuditCode,"ean-code.txt",true, true, true)){
                showToast(context,getString(R.string.dataSavedSuccessfully))
                finish()
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Each of the three set methods clears the other two flags and activations, so only one result
     * is active.
     */
    private fun setPass(){
        checkPassed[0] = true
        checkFailed[0] = false
        checkPending[0] = false
        btnPassed?.isActivated = true
        btnPending?.isActivated = false
        btnFailed?.isActivated = false
        sResult = "P"
        btnPassed?.contentDescription = "P"
    }

    private fun setFail(){
        checkFailed[0] = true
        checkPassed[0] = false
        checkPending[0] = false
        btnFailed?.isActivated = true
        btnPending?.isActivated = false
        btnPassed?.isActivated = false
        sResult = "F"
        btnPassed?.contentDescription = "F"

    }

    private fun setHold(){
        checkPending[0] = true
        checkPassed[0] = false
        checkFailed[0] = false
        btnPending?.isActivated = true
        btnPassed?.isActivated = false
        btnFailed?.isActivated = false
        sResult = "NA"
        btnPassed?.contentDescription = "NA"
    }
}
