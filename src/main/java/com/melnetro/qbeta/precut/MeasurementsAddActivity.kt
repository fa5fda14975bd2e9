/*
 * Records one fabric inspection entry (lot, roll, width, yardage, defect counts and a pass or fail
 * result) for an audit, either as a new entry or by editing one passed in through intent extras.
 * onCreate loads the audit, then init finds the views, wires the listeners in eventCall and, in
 * edit mode, fills the form. Save checks the required fields and writes a JSON record to the audit
 * file "fabric-<index>.txt". The attachments screen gets the same index. For a new entry that was
 * never saved, onDestroy uses that index to delete the images attached to it.
 */
package com.melnetro.qbeta.precut

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.melnetro.qbeta.AdditionalImagesActivity
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.models.Audits

import java.io.File

import org.json.JSONObject

class MeasurementsAddActivity : BaseActivity() {

    /**
     * Taken from the required "AuditCode" extra; onCreate throws if the extra is missing.
     */
    private var sAuditCode = ""

    var btnPassed : Button? = null
    var btnFailed : Button? = null
    /**
     * Each one-element array holds whether its button is the current choice; after any click at
     * most one of the two is true.
     */
    private val checkPassed = booleanArrayOf(false)
    private val checkFailed = booleanArrayOf(false)

    var llViewMore : LinearLayout? = null
    var auditData = Audits()
    var tvAuditCode: TextView? = null

    /**
     * Stays empty until a result button is clicked or edit mode restores it; Save refuses to write
     * while it is empty.
     */
    var sResult = ""
    /**
     * Both values are fixed when the activity is created, and edit mode replaces them with the
     * original entry's values. currentTimeMillis is the shared key: for 1700000000000 the record
     * is "fabric-1700000000000.txt" and its image list is "precut-images-1700000000000.txt".
     */
    var dateTime = Common.getDateTime()
    var currentTimeMillis = System.currentTimeMillis().toString()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_measurements_add)
        sAuditCode = intent.getStringExtra("AuditCode")!!

        // Loaded before init because init passes auditData to setViewMore.
        auditData = Common.getAuditData(context, sAuditCode)

        init()

    }

    private fun eventCall() {
        btnPassed!!.setOnClickListener {
            // Clicking the already chosen button does nothing; clicking the other one clears this
            // choice, so the two buttons act as a single choice.
            if (!checkPassed[0]) {
                checkPassed[0] = true
                checkFailed[0] = false
                btnPassed!!.isActivated = true
                btnFailed!!.isActivated = false
                sResult = "P"
                btnPassed!!.contentDescription = sResult
                btnFailed!!.contentDescription = ""
            }
        }

        btnFailed!!.setOnClickListener {
            if (!checkFailed[0]) {
                checkFailed[0] = true
                checkPassed[0] = false
                btnFailed!!.isActivated = true
                btnPassed!!.isActivated = false
                sResult = "F"
                btnPassed!!.contentDescription = ""
                btnFailed!!.contentDescription = sResult
            }
        }

        // The current DateTime and Index are passed so that images added here are stored under
        // this entry's key; the listener reads the fields at click time, so in edit mode it sends
        // the restored values.
        findViewById<View>(R.id.btnAttachments).setOnClickListener {
            val intent = Intent(context, AdditionalImagesActivity::class.java)
            intent.putExtra("AuditCode", sAuditCode)
            intent.putExtra("Precut", "Y")
            intent.putExtra("DateTime", dateTime)
            intent.putExtra("Index", currentTimeMillis)
            startActivity(intent)
        }

        findViewById<View>(R.id.btnSave).setOnClickListener {
            val sLotNo = findViewById<EditText>(R.id.etLotNo).text.toString()
            val sRollNo = findViewById<EditText>(R.id.etRollNo).text.toString()
            val sWidth = findViewById<EditText>(R.id.etWidth).text.toString()
            val sTicketYards = findViewById<EditText>(R.id.etTicketYards).text.toString()
            val sActualYards = findViewById<EditText>(R.id.etActualYards).text.toString()
            val sHoles = findViewById<EditText>(R.id.etHoles).text.toString()
            val sSlubs = findViewById<EditText>(R.id.etSlubs).text.toString()
            val sStains = findViewById<EditText>(R.id.etStains).text.toString()
            val sFly = findViewById<EditText>(R.id.etFly).text.toString()
            val sOther = findViewById<EditText>(R.id.etOther).text.toString()

            // Fields are checked in form order and only the first empty one is reported and
            // focused. Holes, Slubs, Stains, Fly and Other are optional and are saved as empty
            // strings when left blank.
            if (sLotNo.equals("", true) || sLotNo.isEmpty()) {
                Common.showToast(context, getString(R.string.pEnterLotNo))
                findViewById<EditText>(R.id.etLotNo).requestFocus()
            } else if (sRollNo.equals("", true) || sRollNo.isEmpty()) {
                Common.showToast(context, getString(R.string.pEnterRollNo))
                findViewById<EditText>(R.id.etRollNo).requestFocus()
            } else if (sWidth.equals("", true) || sWidth.isEmpty()) {
                Common.showToast(context, getString(R.string.pEnterWidth))
                findViewById<EditText>(R.id.etWidth).requestFocus()
            } else if (sTicketYards.equals("", true) || sTicketYards.isEmpty()) {
                Common.showToast(context, getString(R.string.pEnterTicketYards))
                findViewById<EditText>(R.id.etTicketYards).requestFocus()
            } else if (sActualYards.equals("", true) || sActualYards.isEmpty()) {
                Common.showToast(context, getString(R.string.pEnterActualYards))
                findViewById<EditText>(R.id.etActualYards).requestFocus()
            } else if (sResult.equals("", true)) {
                Common.showToast(context, getString(R.string.pResultFirst))
            } else {
                // In edit mode currentTimeMillis holds the original index, so saving writes under
                // the original entry's file name.
                val sFileName = "fabric-$currentTimeMillis.txt"

                try {
                    val joFabric = JSONObject()

                    // If any part of the login chain is null, the !! throws; the catch below only
                    // prints it, so no toast is shown and the activity stays open.
                    joFabric.put("User", Common.getLoginData(context).data!!.loginData!!.user!!.id)
                    joFabric.put("AuditCode", sAuditCode)
                    joFabric.put("ReportId", auditData.reportId.toString())
                    joFabric.put("LotNo", sLotNo)
                    joFabric.put("RollNo", sRollNo)
                    joFabric.put("Width", sWidth)
                    joFabric.put("TicketYards", sTicketYards)
                    joFabric.put("ActualYards", sActualYards)
                    joFabric.put("Holes", sHoles)
                    joFabric.put("Slubs", sSlubs)
                    joFabric.put("Stains", sStains)
                    joFabric.put("Fly", sFly)
                    joFabric.put("Other", sOther)
                    joFabric.put("Result", sResult)
                    joFabric.put("DateTime", dateTime)
                    joFabric.put("Index", currentTimeMillis)

                    // The toast and finish happen only when the write returns true; on false the
                    // user sees nothing and can try again.
                    if (Common.writeAuditFile(context, joFabric.toString(), sAuditCode, sFileName, true, true, true)) {
                        Common.showToast(context, getString(R.string.dataSavedSuccessfully))
                        finish()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        // A new entry that was never saved leaves its attached images behind; remove them
        if (!intent.hasExtra("Edit")) {
            val sFileName = "fabric-$currentTimeMillis.txt"
            // The presence of the record file marks the entry as saved; only unsaved new entries
            // have their images removed.
            if (!Common.isAuditFileExist(context, sAuditCode, sFileName)) {
                val sFile =
                    Common.readAuditFile(context, sAuditCode, "precut-images-${currentTimeMillis}.txt")
                // An empty read means no images were attached, so there is nothing to clean up.
                if (sFile != "") {
                    val pictureData = Gson().fromJson(sFile, AdditionalImagesActivity.ImagesData::class.java)
                    // Each listed picture path is deleted from storage, and the list file is
                    // deleted afterwards so that no entries point to removed files.
                    val picturesList = pictureData.pictures!!
                    for (picture in picturesList) {
                        val file = File(picture.picture)
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                    Common.deleteAuditFile(context, sAuditCode, "precut-images-${currentTimeMillis}.txt")
                }
            }
        }
    }

    /**
     * Views must be found before eventCall and the edit block use them through !!.
     */
    private fun init() {
        btnPassed = findViewById(R.id.btnPassed)
        btnFailed = findViewById(R.id.btnFailed)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)

        Common.setViewMore(context, llViewMore!!, auditData)

        tvAuditCode!!.text = "${getString(R.string.inspectionCode)} $sAuditCode"

        eventCall()

        // Replacing dateTime and currentTimeMillis here, before any click, makes both Save and
        // Attachments use the edited entry's key.
        if (intent.hasExtra("Edit")) {
            dateTime = intent.getStringExtra("DateTime")!!
            currentTimeMillis = intent.getStringExtra("Index")!!

            sResult = intent.getStringExtra("Result")!!
            findViewById<EditText>(R.id.etLotNo).setText( intent.getStringExtra("LotNo")!!)
            findViewById<EditText>(R.id.etRollNo).setText(intent.getStringExtra("RollNo")!!)
            findViewById<EditText>(R.id.etWidth).setText(intent.getStringExtra("Width")!!)
            // Yardage values come from the "Ticket" and "Actual" extras.
            findViewById<EditText>(R.id.etTicketYards).setText(intent.getStringExtra("Ticket")!!)
            findViewById<EditText>(R.id.etActualYards).setText(intent.getStringExtra("Actual")!!)
            findViewById<EditText>(R.id.etHoles).setText(intent.getStringExtra("Holes")!!)
            findViewById<EditText>(R.id.etSlubs).setText(intent.getStringExtra("Slubs")!!)
            findViewById<EditText>(R.id.etStains).setText(intent.getStringExtra("Stains")!!)
            findViewById<EditText>(R.id.etFly).setText(intent.getStringExtra("Fly")!!)
            findViewById<EditText>(R.id.etOther).setText(intent.getStringExtra("Other")!!)

            // The check ignores case, and anything other than "P" selects Failed; for example "p"
            // becomes "P" and "x" becomes "F". The button flags are set to match the value, so
            // later clicks behave as they would after a normal choice.
            if (sResult.equals("P", true)) {
                checkPassed[0] = true
                checkFailed[0] = false
                btnPassed!!.isActivated = true
                btnFailed!!.isActivated = false
                sResult = "P"
                btnPassed!!.contentDescription = sResult
                btnFailed!!.contentDescription = ""
            } else {
                checkFailed[0] = true
                checkPassed[0] = false
                btnFailed!!.isActivated = true
                btnPassed!!.isActivated = false
                sResult = "F"
                btnPassed!!.contentDescription = ""
                btnFailed!!.contentDescription = sResult
            }
        }
    }
}
