/*
 * A screen for reading and editing free-text comments on one audit category, kept as JSON in a
 * file for each category inside the audit directory. On create it reads the audit code and
 * category id from the intent, shows the audit code and the view-more panel, opens the progress
 * box, then loads any saved comments into the text field in the background. Save trims the text,
 * rejects an empty result, and overwrites the file with a new JSON object that holds the time,
 * category and the shared latitude and longitude. Each background task returns a single-quoted
 * JSON status string, which its post step parses before closing the progress box.
 */
package com.melnetro.qbeta.vman

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common.Companion.TIME_ZONE
import com.melnetro.qbeta.Common.Companion.executeAsyncTask
import com.melnetro.qbeta.Common.Companion.getAuditDir
import com.melnetro.qbeta.Common.Companion.setViewMoreVman
import com.melnetro.qbeta.Common.Companion.showToast
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ProgressBox
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

@Suppress("NAME_SHADOWING")
class vPointCommentsActivity : BaseActivity() {

    /**
     * Comes from the required AuditCode extra. It picks the audit directory and is written into
     * saved comments.
     */
    var auditCode: String = ""
    /**
     * Picks the comments-<id>.txt file inside the audit directory.
     */
    var sCategoryId = ""
    var llViewMore: LinearLayout? = null
    var tvAuditCode : TextView? = null
    /**
     * Opened in init and again on each save. Each task's post step hides and dismisses its dialog.
     */
    var progressBox : ProgressBox = ProgressBox()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vpoint_comments)
        // The !! makes onCreate throw if either extra is missing.
        auditCode   =  intent.getStringExtra("AuditCode")!!
        sCategoryId = intent.getStringExtra("CategoryId")!!
        init()
    }

    /**
     * Reads the saved file and returns its JSON with Status OK added. It returns an empty string
     * when the file is missing or empty, and an error string if reading fails.
     */
    private fun getComments() {
        executeAsyncTask(lifecycleScope, 
            onPreExecute = {

            }, doInBackground = {
                var error = false
                val data =
                    try {
                        val iAuditDir = getAuditDir(applicationContext, auditCode,true)
                        val iFile = File(iAuditDir, "comments-$sCategoryId.txt")
                        if (iFile.exists()) {
                            val sb = StringBuilder()
                            val input = BufferedReader(FileReader(iFile))
                            var line: String?
                            while (input.readLine().also { line = it } != null) {
                                // Lines are joined with no separator. The file holds one JSON
                                // object written by saveComments.
                                sb.append(line)
                            }
                            input.close()
                            if (sb.toString().equals("", true)) {
                                ""
                            } else {
                                val data = JSONObject(sb.toString())
                                // The saved object has no Status of its own, so this key lets the
                                // post step tell a loaded record from an error.
                                data.put("Status", "OK")
                                data.toString()
                            }
                        } else {
                            // nothing saved yet for this category
                            ""
                        }
                    } catch (e: Exception) {
                        // This flag swaps the empty data for the error string after the try.
                        error = true
                        ""
                }
                if (error) "{'Status':'ERROR','Message':'An ERROR occurred, please re-try'}" else data
            }, onPostExecute = { data ->
                try {
                    // org.json accepts single quotes, so the error string also parses. Its status
                    // is ERROR, so the field is left unchanged.
                    val jResp = JSONObject(data)
                    val status = jResp.getString("Status")
                    if (status.equals("OK", true)){
                        val etComments = findViewById<EditText>(R.id.etComments)
                        // getString throws if Comments is missing, and that falls to the catch
                        // below.
                        etComments.setText(jResp.getString("Comments"))
                    }
                } catch (e: Exception) {
                    showToast(context, getString(R.string.errorRetry))
                }
                try {
                    // Runs whether or not parsing succeeded, so the box opened in init is closed
                    // even after a parse error.
                    progressBox.dialog.hide()
                    progressBox.dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
        })
    }

    /**
     * Writes the comments record, replacing any earlier file for this category, and finishes the
     * screen when the status is OK. The Save button is re-enabled at the end of the post step.
     */
    private fun saveComments(comments:String) {
        executeAsyncTask(lifecycleScope,
            onPreExecute = {

            }, doInBackground = {
                val iAuditDir = getAuditDir(applicationContext, auditCode,true)
                val data =
                    try {
                        val iFile = File(iAuditDir, "comments-$sCategoryId.txt")
                        // The timestamp uses the pattern yyyy-MM-dd HH:mm:ss in TIME_ZONE, not the
                        // device's zone.
                        val dtdSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        dtdSdf.timeZone = TimeZone.getTimeZone(TIME_ZONE)
                        val iData = JSONObject()
                        iData.put("AuditCode", auditCode)
                        iData.put("DateTime", dtdSdf.format(Date()))
                        iData.put("Category", sCategoryId)
                        iData.put("Comments", comments)
                        iData.put("Latitude", vChooseActivity.latitude)
                        iData.put("Longitude", vChooseActivity.longitude)
                        // FileWriter without append truncates the file, so only the latest
                        // comments are kept.
                        val output = BufferedWriter(FileWriter(iFile))
                        output.write(iData.toString())
                        output.close()
                        "{'Status':'OK','Message':'Audit Observations Saved successfully!'}"
                    } catch (e: Exception) {
                        "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}"
                }
                data
            }, onPostExecute = { data ->
                try {
                    val jData1 = JSONObject(data)
                    if (jData1.getString("Status").equals("OK", true)) {
                        finish()
                        showToast(context, getString(R.string.audObsSavedSuccess))
                    }
                    // Any status other than OK, like a parse failure, shows the retry message.
                    else {
                        showToast(context, getString(R.string.errorRetry))
                    }
                } catch (e: Exception) {
                    showToast(context, getString(R.string.errorRetry))
                }
                try {
                    progressBox.dialog.hide()
                    progressBox.dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                findViewById<View>(R.id.btnSave).isEnabled = true
            })
    }

    /**
     * Looks up views, so it must run after super.onCreate sets the layout. It opens the progress
     * box before getComments so that the load's post step can close it.
     */
    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode!!.text = "${getString(R.string.auditCode)} $auditCode"
        llViewMore       = findViewById(R.id.llViewMore)
        setViewMoreVman(context, auditCode, llViewMore!!)
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        getComments()
        eventCall()
    }

    private fun eventCall() {
        findViewById<View>(R.id.btnSave).setOnClickListener {
            // The button is disabled first so that a second tap cannot start another save. It is
            // enabled again below on empty input or at the end of saveComments' post step.
            val btnSave = findViewById<Button>(R.id.btnSave)
            btnSave.isEnabled = false
            val etComments = findViewById<EditText>(R.id.etComments)
            // Drops characters up to and including space at both ends, control characters too. For
            // example, "  note\n" becomes "note".
            val trimComments = etComments.text.toString().trim { it <= ' ' }
            // Text that trims to nothing, such as only spaces, is rejected and nothing is written.
            if (trimComments.equals("",true)) {
                showToast(context, getString(R.string.pEnterObs))
                findViewById<View>(R.id.etComments).requestFocus()
                btnSave.isEnabled = true
                return@setOnClickListener
            }
            try {
                progressBox.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The trimmed text is saved, not the raw field contents.
            saveComments(trimComments)
        }
    }

}
