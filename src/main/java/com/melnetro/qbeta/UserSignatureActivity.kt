/*
 * Lets the user draw a signature for an audit, preloads any earlier copy from the audit folder and
 * saves the new drawing as a JPEG. onCreate puts the file name and audit code from the launching
 * intent into the SaveData view model, and restoreData reads them back so they survive recreation.
 * init binds the views, resolves the audit folder and calls setAvailableData to load the old image
 * and set the labels. eventCall wires the buttons, and saving ends the screen with RESULT_OK.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.viewModels
import com.melnetro.qbeta.app.SignatureView
import com.melnetro.qbeta.models.SaveData
import java.io.File
import java.io.FileOutputStream

class UserSignatureActivity : BaseActivity() {

    var svSignature: SignatureView? = null
    var btnClear: Button? = null
    var btnSave: Button? = null
    var tvAuditCode: TextView? = null
    var sAuditCode = ""
    var sAuditDir = ""
    private var fAuditDir: File? = null
    private var sFile = ""
    var tvInspector: TextView? = null
    val saveData: SaveData by viewModels()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_user_signature)
        // The intent is read only on first creation; after recreation the view model still holds
        // the values. The "File" and "AuditCode" extras must be present, or the non-null
        // assertions throw.
        if (savedInstanceState == null) {
            saveData.clear()
            sFile = intent.getStringExtra("File")!!
            sAuditCode = intent.getStringExtra("AuditCode")!!
            saveData.auditCode = sAuditCode
            saveData.fileName = sFile
        }
        // Must run before init, because init builds the heading and audit folder from sAuditCode,
        // and setAvailableData loads sFile.
        restoreData()
        init()
        eventCall()
    }

    private fun restoreData() {
        sAuditCode = saveData.auditCode
        sFile = saveData.fileName
    }

    private fun eventCall() {
        btnSave!!.setOnClickListener {
            // An empty canvas is refused with a toast and the screen stays open.
            if (svSignature!!.isBitmapEmpty()) {
                Common.showToast(context, getString(R.string.pleaseMarkTheSignature))
                return@setOnClickListener
            }
            try {
                val appDir: String = Common.getAppDir(applicationContext)
                val fAppDir = File(appDir)
                // remove the previously stored signature from the audit folder
                if (sFile.equals("inspector.jpg", ignoreCase = true)) {
                    // Only these two file names are deleted from the audit folder; any other name
                    // leaves the audit copy in place.
                    val fAS = File(fAuditDir, sFile)
                    if (fAS.exists()) {
                        fAS.delete()
                    }
                }
                if (sFile.equals("manufacturer.jpg", ignoreCase = true)) {
                    val fAS = File(fAuditDir, sFile)
                    if (fAS.exists()) {
                        fAS.delete()
                    }
                }
                val bitmap: Bitmap = svSignature!!.getSignatureBitmap()
                // The new image goes to the app directory under the same name, not to the audit
                // folder; for example, "inspector.jpg" becomes appDir/inspector.jpg.
                val fImageSignature = File(fAppDir, sFile)
                val fOut = FileOutputStream(fImageSignature)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut)

                val intent = Intent()
                // The result intent carries no extras, so the caller gets no path back.
                setResult(RESULT_OK, intent)
                finish()
            } catch (ex: Exception) {
                Common.showToast(context, getString(R.string.errorRetry))
            }
        }
        btnClear!!.setOnClickListener { svSignature!!.clearCanvas() }
    }

    private fun setAvailableData() {
        try {
            val fileSignature = File(fAuditDir, sFile)
            if (fileSignature.exists()) {
                val options = BitmapFactory.Options()
                // Decodes at the file's own pixel size with no density scaling, and returns a
                // mutable bitmap.
                options.inScaled = false
                options.inMutable = true
                val bitmap = BitmapFactory.decodeFile(fileSignature.absolutePath, options)
                svSignature!!.setBitmap(bitmap)
            }
        } catch (ex: java.lang.Exception) {
            Common.showToast(context, getString(R.string.errorRetry))
        }
        // The file name chooses the title. inspector.jpg shows the user name, manufacturer.jpg
        // hides it, and other names keep the layout defaults.
        if (sFile.equals("inspector.jpg", ignoreCase = true)) {
            tvInspector!!.visibility = View.VISIBLE
            (findViewById<View>(R.id.tvInspectorTitle) as TextView).text =
                    getString(R.string.inspector)
        }
        if (sFile.equals("manufacturer.jpg", ignoreCase = true)) {
            tvInspector!!.visibility = View.GONE
            (findViewById<View>(R.id.tvInspectorTitle) as TextView).text =
                    getString(R.string.factoryRepresentative)
        }
        val inspectorView = tvInspector!!
        // The name is set even when the view is hidden; it throws if the login data or user is
        // missing.
        val user = Common.getLoginData(context).data!!.loginData!!.user
        inspectorView.text = "(" + user!!.name + ")"
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text = getString(R.string.inspectionCode) + " " + sAuditCode
        svSignature = findViewById(R.id.svSignature)
        btnClear = findViewById(R.id.btnClear)
        btnSave = findViewById(R.id.btnSave)
        tvInspector = findViewById(R.id.tvInspector)
        // Throws if no folder path is returned.
        sAuditDir = Common.getAuditDir(applicationContext, sAuditCode, true)!!
        fAuditDir = File(sAuditDir)
        setAvailableData()
    }
}
