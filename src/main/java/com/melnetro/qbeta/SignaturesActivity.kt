/*
 * Collects the inspector's signature and name for one audit, plus the manufacturer's unless in
 * Protoware mode, and writes them with comments to the audit's signatures.txt. The audit code
 * comes from the intent on first creation and is kept in the SaveData view model, so restoreData
 * can reload it after recreation. onCreate must call restoreData before init, because init builds
 * the audit directory from that code. Tapping a signature image opens UserSignatureActivity;
 * onActivityResult moves the returned image into the audit directory, and onResume tints each
 * image whose file exists and refills the fields from signatures.txt.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.BasicModel
import com.melnetro.qbeta.models.SaveData
import java.io.File

class SignaturesActivity : BaseActivity() {
    var tvAuditCode: TextView? = null
    var ivInspector: ImageView? = null
    var ivManufacturer: ImageView? = null
    var btnSave: Button? = null
    var etComments: EditText? = null
    var etInspector: EditText? = null
    var etManufacturer: EditText? = null

    var auditData: Audits = Audits()

    /**
     * Empty until set from the intent or from saveData; every audit file path below is built from
     * it.
     */
    private var sAuditCode: String = ""

    var sAuditDir: String = ""
    /**
     * Set by init from sAuditDir, so the click handlers, onResume and onActivityResult all rely on
     * init having run first.
     */
    private var fAuditDir: File? = null

    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult to tell
     * which signature came back.
     */
    var INSPECTOR_SIGNATURE = 1111
    var MANUFACTURER_SIGNATURE = 2222

    /**
     * Gson writes this to signatures.txt; the user, auditCode, dateTime, reportId and comments set
     * in saveSignatures are not declared here, so they come from BasicModel, and the two names go
     * under the keys "Inspector" and "Manufacturer".
     */
    class SignatureData : BasicModel()
    {
        @SerializedName("Inspector")
        var inspector: String? = null

        @SerializedName("Manufacturer")
        var manufacturer: String? = null
    }


    /**
     * Kept by the viewModels delegate across configuration changes, so the audit code survives
     * when savedInstanceState is non-null and the branch below is skipped.
     */
    val saveData: SaveData by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_signatures)
        // Only on a fresh start: the view model is cleared and the code read from the intent, and
        // a missing "AuditCode" extra throws at the !! call.
        if (savedInstanceState == null) {
            saveData.clear()
            sAuditCode = getIntent().getStringExtra("AuditCode")!!
            saveData.auditCode = sAuditCode

            if(!Common.isProtoware)
                auditData = Common.getAuditData(context, sAuditCode)
            else
            {
                val sAuditDataShared = getSharedPreferences("Info", Context.MODE_PRIVATE).getString(sAuditCode + "AuditData", "")
                // With no stored entry the lookup returns an empty string, and Gson yields null
                // for empty input, so an empty Audits is used then.
                auditData = Gson().fromJson(sAuditDataShared, Audits::class.java) ?: Audits()
            }
        }
        restoreData()
        init()
        eventCall()
    }

    /**
     * Runs on every creation; in Protoware mode the audit is read from the "Info" preferences
     * under the code plus "AuditData", so code A12 uses key "A12AuditData".
     */
    private fun restoreData() {
        sAuditCode = saveData.auditCode

        if(!Common.isProtoware)
            auditData = Common.getAuditData(context, sAuditCode)
        else
        {
            val sAuditDataShared = getSharedPreferences("Info", Context.MODE_PRIVATE).getString(sAuditCode + "AuditData", "")
            auditData = Gson().fromJson(sAuditDataShared, Audits::class.java) ?: Audits()
        }
    }

    /**
     * Both image listeners pass the target file name and the audit code; only the request code
     * differs.
     */
    private fun eventCall() {
        ivInspector!!.setOnClickListener{
            val intent = Intent(getApplicationContext(), UserSignatureActivity::class.java)
            intent.putExtra("File", "inspector.jpg")
            intent.putExtra("AuditCode", sAuditCode)
            startActivityForResult(intent, INSPECTOR_SIGNATURE)
        }
        ivManufacturer!!.setOnClickListener{
            val intent = Intent(getApplicationContext(), UserSignatureActivity::class.java)
            intent.putExtra("File", "manufacturer.jpg")
            intent.putExtra("AuditCode", sAuditCode)
            startActivityForResult(intent, MANUFACTURER_SIGNATURE)
        }
        btnSave!!.setOnClickListener{
            val sInspector = etInspector!!.text.toString()
            val sManufacturer = etManufacturer!!.text.toString()
            val r1File = File(fAuditDir, "inspector.jpg")

            // Checks run in order: inspector signature file, inspector name, then the
            // manufacturer's file and name only outside Protoware mode. The first failure shows a
            // toast and returns without saving. Only an empty name is rejected; a name of spaces
            // passes.
            if (r1File.exists() == false)
            {
                Common.showToast(context, getString(R.string.pleaseEnterInspectorSignature))
                return@setOnClickListener
            }
            if (r1File.exists() && sInspector.equals("", ignoreCase = true)) {
                Common.showToast(context, getString(R.string.pleaseEnterInspectorName))
                etInspector!!.requestFocus()
                return@setOnClickListener
            }
            if(!Common.isProtoware)
            {
                val r2File = File(fAuditDir, "manufacturer.jpg")
                if (r2File.exists() == false)
                {
                    Common.showToast(context, getString(R.string.pleaseEnterFactoryRepresentativeSignature))
                    return@setOnClickListener
                }
                if (r2File.exists() && sManufacturer.equals("", ignoreCase = true))
                {
                    Common.showToast(context, getString(R.string.pleaseEnterFactoryRepresentativeName))
                    etManufacturer!!.requestFocus()
                    return@setOnClickListener
                }
            }

            saveSignatures()
        }
    }

    /**
     * The report id is stored as text. The activity closes only when writeAuditFile reports
     * success; otherwise it stays open with no message.
     */
    private fun saveSignatures() {
        val signatureData = SignatureData()
        signatureData.user = Common.getLoginData(context).data!!.loginData!!.user!!.id
        signatureData.auditCode = sAuditCode
        signatureData.dateTime = Common.getDateTime()
        signatureData.reportId = auditData.reportId.toString()
        signatureData.comments = etComments!!.text.toString()
        signatureData.inspector = etInspector!!.text.toString()
        signatureData.manufacturer = etManufacturer!!.text.toString()
        val sSignatureData = Gson().toJson(signatureData)
        val isSaved = Common.writeAuditFile(context, sSignatureData, sAuditCode, "signatures.txt", true, true, true)
        if (isSaved)
        {
            Common.showToast(context, getString(R.string.inspectionSignaturesSavedSuccessfully))
            finish()
        }
    }

    /**
     * Called from onResume, so whenever signatures.txt has content, the saved comments and names
     * replace what is in the fields, including text typed before opening the signature screen. An
     * empty read leaves the fields as they are.
     */
    private fun getSignatures() {
        val sSignatureData = Common.readAuditFile(context, sAuditCode, "signatures.txt")
        if (sSignatureData != "") {
            val signatureData = Gson().fromJson(sSignatureData, SignatureData::class.java)
            etComments!!.setText(signatureData.comments)
            etInspector!!.setText(signatureData.inspector)
            etManufacturer!!.setText(signatureData.manufacturer)
        }
    }

    /**
     * Fills the inspector name with the logged-in user's name only when the field is empty.
     * Because init runs before onResume, getSignatures then overwrites it with a saved name if one
     * exists.
     */
    private fun setAvailableData() {
        if (etInspector!!.text.toString().equals("", true)) etInspector!!.setText(Common.getLoginData(context).data!!.loginData!!.user!!.name)
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text = getString(R.string.inspectionCode) + " " + sAuditCode
        ivInspector = findViewById(R.id.ivInspector)
        ivManufacturer = findViewById(R.id.ivManufacturer)
        btnSave = findViewById(R.id.btnSave)
        etComments = findViewById(R.id.etComments)
        etInspector = findViewById(R.id.etInspector)
        etManufacturer = findViewById(R.id.etManufacturer)
        // A null directory from getAuditDir throws here.
        sAuditDir = Common.getAuditDir(applicationContext, sAuditCode, true)!!
        fAuditDir = File(sAuditDir)

        // Protoware mode hides the manufacturer section and relabels the code, matching the Save
        // handler's skipping of the manufacturer checks.
        if(Common.isProtoware)
        {
            findViewById<View>(R.id.llManufacturer).visibility = View.GONE
            tvAuditCode!!.text = getString(R.string.auditCode) + " " + sAuditCode
        }

        setAvailableData()
    }

    /**
     * onActivityResult runs before this, so a signature just captured is already in the audit
     * directory and is tinted green at once. A tint is only added here, never removed.
     */
    override fun onResume() {
        super.onResume()
        val r1File = File(fAuditDir, "inspector.jpg")
        val r2File = File(fAuditDir, "manufacturer.jpg")
        if (r1File.exists())
        {
            ivInspector!!.setColorFilter(resources.getColor(R.color.colorGreen))
        }
        if (r2File.exists())
        {
            ivManufacturer!!.setColorFilter(resources.getColor(R.color.colorGreen))
        }
        getSignatures()
    }

    // Moves the captured signature image from the app directory into the audit directory
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result other than RESULT_OK leaves both directories untouched.
        if (resultCode == RESULT_OK) {
            val sDirectory = Common!!.getAppDir(applicationContext)
            val fDirectory = File(sDirectory)

            if (requestCode == INSPECTOR_SIGNATURE) {
                val r1File = File(fDirectory, "inspector.jpg")
                val r1Target = File(fAuditDir, "inspector.jpg")

                // The old target is removed before the copy. If no new image exists in the app
                // directory, the audit is left without that signature. The source is deleted in
                // every case, so a later result cannot pick up an earlier capture.
                if (r1Target.exists())
                {
                    r1Target.delete()
                }

                if (r1File.exists())
                {
                    Common.copyFile(r1File, r1Target)
                }
                r1File.delete()
            }
            else if (requestCode == MANUFACTURER_SIGNATURE) {
                val r2File = File(fDirectory, "manufacturer.jpg")
                val r2Target = File(fAuditDir, "manufacturer.jpg")

                if (r2Target.exists())
                {
                    r2Target.delete()
                }

                if (r2File.exists())
                {
                    Common.copyFile(r2File, r2Target)
                }
                r2File.delete()
            }
        }
    }
}
