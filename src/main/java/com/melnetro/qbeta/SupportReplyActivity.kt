/*
 * Shows the ticket, subject, department and priority passed in by the caller, and lets the user
 * add a message and files. Files come from the system picker as paths in alFiles and are drawn by
 * SupportNewFragment.showFiles, which also removes a tapped one. send() validates the input, then
 * posts the reply with OkHttp while the send button is disabled and a ProgressBox is up. Both are
 * restored on the UI thread, and a 200 answer closes the screen.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.melnetro.qbeta.app.ProgressBox
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Reply to a support ticket opened in SupportTicketActivity: a message, optional files and the
 * choice to close the ticket, sent to reply-ticket.php on the support server.
 */
class SupportReplyActivity : BaseActivity() {

    /**
     * Request code that onActivityResult checks to pick out the file picker's answer.
     */
    private val PICK_FILE = 301

    private var sTicket = ""
    private val alFiles = ArrayList<String>()
    private lateinit var llFiles: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_support_reply)
        // The caller must pass Ticket, or the !! throws while the screen starts. The other extras
        // may be missing and then show as blank text.
        sTicket = intent.getStringExtra("Ticket")!!
        findViewById<TextView>(R.id.tvTicket).text = getString(R.string.lblTicket) + ": " + sTicket
        findViewById<TextView>(R.id.tvSubject).text = intent.getStringExtra("Subject")
        findViewById<TextView>(R.id.tvDepartment).text = intent.getStringExtra("Department")
        findViewById<TextView>(R.id.tvPriority).text = intent.getStringExtra("Priority")
        llFiles = findViewById(R.id.llFiles)

        findViewById<View>(R.id.btnAttach).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(Intent.createChooser(intent, getString(R.string.attachments)), PICK_FILE)
        }
        findViewById<View>(R.id.btnSend).setOnClickListener { send() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other requests and cancelled picks change nothing.
        if (requestCode != PICK_FILE || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        // A URI that yields no file path is refused with a toast.
        val sPath = Common.getFilePath(context, uri)
        if (sPath == null) {
            Common.showToast(context, getString(R.string.validFile))
            return
        }
        alFiles.add(sPath)
        // The shared helper redraws every row, and it removes a path from alFiles itself when that
        // row is tapped.
        SupportNewFragment.showFiles(llFiles, alFiles)
    }

    private fun send() {
        val etMessage = findViewById<EditText>(R.id.etMessage)
        val sMessage = etMessage.text.toString().trim()
        // A blank or whitespace-only message is refused before the network is checked.
        if (sMessage == "") {
            Common.showToast(context, getString(R.string.enterMessageFirst))
            etMessage.requestFocus()
            return
        }
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(context, getString(R.string.connected))
            return
        }
        val btnSend = findViewById<Button>(R.id.btnSend)
        val progressBox = ProgressBox()
        try {
            progressBox.show(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The button stays disabled until either callback runs, so the reply is not posted twice.
        btnSend.isEnabled = false
        // The close choice is sent as Y or N.
        val sClose = if (findViewById<CheckBox>(R.id.cbClose).isChecked) "Y" else "N"
        val params = APIParams.getReplyTicketParams(sTicket, sMessage, sClose, alFiles)
        // The client waits up to 100 seconds to connect and 300 seconds for the answer.
        val client = OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(300, TimeUnit.SECONDS).build()
        client.newCall(API.POST(applicationContext, APIParams.reply_ticket, params, true)!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls back off the UI thread, so the button and dialog are restored on
                // it.
                runOnUiThread {
                    btnSend.isEnabled = true
                    dismiss(progressBox)
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body?.string()
                Log.e("response", "$sResponse")
                runOnUiThread {
                    btnSend.isEnabled = true
                    dismiss(progressBox)
                    try {
                        val model = Gson().fromJson(sResponse, SupportActivity.SupportModel::class.java)
                        // Only status 200 closes the screen. Any other status shows the server
                        // message and keeps the text and files in place, and a body that is not
                        // the expected JSON is only logged.
                        if (model.status == 200) {
                            Common.showToast(context, getString(R.string.replySent))
                            finish()
                        } else {
                            Common.showToast(context, model.message)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Hide and dismiss run inside a try, so a failure of either is only logged.
     */
    private fun dismiss(progressBox: ProgressBox) {
        try {
            progressBox.dialog.hide()
            progressBox.dialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
