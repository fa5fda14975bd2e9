/*
 * Shows one support ticket fetched from the server by the ticket id passed in the launching
 * Intent, and lets the user reply or open its attachments. onCreate reads the id, then getData
 * posts it with OkHttp on a background thread and, back on the UI thread, hands the parsed Gson
 * model to setData, which fills the header, the attachment list and the reply history. setData
 * stores the subject, department and priority, which later go to the reply screen and into
 * download descriptions. Tapping an attachment either opens an image viewer or queues a
 * DownloadManager download, whose completion is reported by a receiver registered in onResume and
 * removed in onPause.
 */
package com.melnetro.qbeta

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SupportTicketActivity : BaseActivity() {

    /**
     * Ticket id from the launching Intent, set once in onCreate and used by every fetch and by the
     * reply screen.
     */
    private var sTicket: String = ""
    /**
     * These three are filled by setData from the response and stay empty until the first
     * successful load, so a reply started before then forwards empty strings.
     */
    private var sSubject: String = ""
    private var sDepartment: String = ""
    private var sPriority: String = ""
    /**
     * Set once the first response has been handled, whether or not it parsed; after that every
     * onResume fetches again, so returning from the reply screen shows new replies. A network
     * failure leaves it unchanged.
     */
    private var bRefresh: Boolean = false

    /**
     * Only the id of the latest queued download is kept. The completion receiver ignores other
     * ids, so if two files are queued quickly only the last one gets a toast.
     */
    var dManager: DownloadManager? = null
    var lDownloadId = 0L
    /**
     * A new receiver is created in each onResume and unregistered in onPause, so it listens only
     * while the activity is in the foreground.
     */
    var brDownloaded: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_support_ticket)

        // The launching Intent must carry a Ticket extra; without it the !! throws and the
        // activity fails to start.
        sTicket = intent.getStringExtra("Ticket")!!

        getData()
        // The reply listener reads the fields when it is clicked, not now, so it can be set before
        // the data arrives.
        eventCall()
    }

    private fun eventCall() {
        findViewById<View>(R.id.btnReply).setOnClickListener {
            val intent = Intent(this, SupportReplyActivity::class.java)
            intent.putExtra("Ticket", sTicket)
            intent.putExtra("Subject", sSubject)
            intent.putExtra("Department", sDepartment)
            intent.putExtra("Priority", sPriority)
            startActivity(intent)
        }
    }

    /**
     * Shows a progress dialog, posts the ticket id to ticket-details.php asynchronously and closes
     * the dialog on both success and failure. The callbacks run on an OkHttp worker thread, so all
     * dialog and view work goes through runOnUiThread.
     */
    private fun getData() {
        val progressBox = ProgressBox()

        try {
            progressBox.show(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A new client is built for each call, allowing up to 100 seconds to connect and 300
        // seconds between reads.
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        val params = APIParams.getTicketParams(sTicket)
        // A null request from API.POST throws here, before anything is queued.
        val request: Request = API.POST(applicationContext, "ticket-details.php", params, true)!!
        client.newCall(request).enqueue(object : Callback {
            // Only closes the dialog and logs the error; the user sees no message and bRefresh
            // keeps its value.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the worker thread because string() blocks on the
                // network; only the resulting text is passed to the UI thread.
                val sRes = response.body!!.string()
                Log.e("response", sRes)
                runOnUiThread {
                    try {
                        val model = Gson().fromJson(sRes, SupportActivity.SupportModel::class.java)
                        // This status is the field from the JSON body, not the HTTP code. Only
                        // exactly 200 counts as success; any other value, including a missing one,
                        // shows the server's message.
                        if (model.status != null && model.status == 200) {
                            setData(model)
                        } else {
                            Common.showToast(context, model.message)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Set whatever the outcome, so every later onResume fetches again.
                    bRefresh = true
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Requires data.ticketData with subject, department, priority, id, created, closed and message
     * all present. If one is missing, the !! throws, getData's catch swallows it, and the views
     * after that point are not updated.
     */
    private fun setData(data: SupportActivity.SupportModel) {
        sSubject = data.data!!.ticketData!!.subject!!
        sDepartment = data.data!!.ticketData!!.department!!
        sPriority = data.data!!.ticketData!!.priority!!

        findViewById<TextView>(R.id.tvSubject).text = sSubject
        findViewById<TextView>(R.id.tvDepartment).text = sDepartment
        findViewById<TextView>(R.id.tvTicketId).text = data.data!!.ticketData!!.id!!
        findViewById<TextView>(R.id.tvCreated).text = data.data!!.ticketData!!.created!!
        // closed is compared with Y ignoring case, so y also counts as Closed; any other value,
        // for example N, shows Open.
        findViewById<TextView>(R.id.tvStatus).text = if(data.data!!.ticketData!!.closed!!.equals("Y", true)) "Closed" else "Open"
        findViewById<TextView>(R.id.tvMessage).text = data.data!!.ticketData!!.message!!

        // priority background color for subject text view
        if (sPriority.equals("low", true)) {
            // low and high get their own background colors; every other priority value gets the
            // third one.
            findViewById<View>(R.id.tvSubject)
                .setBackgroundColor(Color.parseColor("#ECAB41"))
        } else if (sPriority.equals("high", true)) {
            findViewById<View>(R.id.tvSubject)
                .setBackgroundColor(Color.parseColor("#BE3F2F"))
        } else {
            findViewById<View>(R.id.tvSubject)
                .setBackgroundColor(Color.parseColor("#E15C4C"))
        }

        // set attachments
        try {
            val inflater: LayoutInflater
            val layout: LinearLayout
            // Each attachment becomes a KeyValue built from its id and name. A null list, id or
            // name throws, and the catch below hides the whole attachment section.
            val list = ArrayList<KeyValue>()

            data.data!!.ticketData!!.attachments!!.forEach { list.add(KeyValue(it.id!!, it.name!!)) }

            if (list.size == 0) {
                findViewById<View>(R.id.llAttachmentSeparator).visibility = View.GONE
                findViewById<View>(R.id.llAttachments).visibility = View.GONE
            } else {
                findViewById<View>(R.id.llAttachmentSeparator).visibility = View.VISIBLE
                findViewById<View>(R.id.llAttachments).visibility = View.VISIBLE
            }
            layout = findViewById<LinearLayout>(R.id.llAttachments)
            // Cleared first because setData runs again on every refresh; otherwise rows from the
            // previous load would be added again.
            layout.removeAllViewsInLayout()
            inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            for (i in list.indices) {
                val llFile = inflater.inflate(R.layout.support_ticket_file, null) as LinearLayout
                layout.addView(llFile)
                val sFileUrl = list[i].value
                // File is used only to take the last path segment for display; for example
                // a/b/report.pdf shows as report.pdf.
                val file = File(sFileUrl)
                llFile.findViewById<TextView>(R.id.tvFileName).text = file.name
                // The same value is stored as both tag and content description. The click handler
                // reads both back, and processAttachmentClick uses the first as the URL and the
                // second for the extension check and the file name.
                llFile.findViewById<View>(R.id.tvFileName).tag = sFileUrl
                llFile.findViewById<View>(R.id.tvFileName).contentDescription = list[i].value
                llFile.findViewById<View>(R.id.tvFileName).setOnClickListener { v ->
                    val sUrl = v.tag as String
                    val sFile = v.contentDescription as String
                    processAttachmentClick(sUrl, sFile)
                }
            }
        } catch (e: Exception) {
            findViewById<View>(R.id.llAttachmentSeparator).visibility =View.GONE
            findViewById<View>(R.id.llAttachments).visibility = View.GONE
        }

        // set all replies
        val layout: LinearLayout
        var inflater: LayoutInflater

        layout = findViewById<LinearLayout>(R.id.llReplies)
        inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Cleared for the same reason as the attachments, so refreshes do not stack duplicate
        // replies.
        layout.removeAllViewsInLayout()

        // A null history throws here outside any local try, so getData's catch ends setData and
        // the reply button below keeps its previous visibility.
        for (list in data.data!!.ticketData!!.history!!) {
            val llReply = inflater.inflate(R.layout.support_ticket_reply, null) as LinearLayout
            layout.addView(llReply)

            llReply.findViewById<TextView>(R.id.tvUser).text = list.user
            llReply.findViewById<TextView>(R.id.tvDateTime).text = list.dateTime
            llReply.findViewById<TextView>(R.id.tvMessage).text = list.message
            // Replies of type admin, ignoring case, get one header color; every other type gets
            // the other color.
            if(list.type.equals("admin", true))
                llReply.findViewById<View>(R.id.llUser).setBackgroundColor(this.getColor(R.color.colorThemeBottom))
            else
                llReply.findViewById<View>(R.id.llUser).setBackgroundColor(this.getColor(R.color.skipRemaining))

            // Each reply's attachments are built the same way as the ticket's. A failure hides
            // only this reply's attachment area, and later replies still render.
            try {
                val listAttachments = ArrayList<KeyValue>()

                list.attachments!!.forEach { listAttachments.add(KeyValue(it.id!!, it.name!!)) }

                if (listAttachments.size == 0) {
                    llReply.findViewById<View>(R.id.llReplySeparator).visibility = View.GONE
                    llReply.findViewById<View>(R.id.llReplyAttachments).visibility = View.GONE
                } else {
                    llReply.findViewById<View>(R.id.llReplySeparator).visibility = View.VISIBLE
                    llReply.findViewById<View>(R.id.llReplyAttachments).visibility = View.VISIBLE
                }

                val llReplyAttachments = llReply.findViewById<LinearLayout>(R.id.llReplyAttachments)
                llReplyAttachments.removeAllViewsInLayout()
                inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                try {
                    for (i in listAttachments.indices) {
                        val llFile = inflater.inflate(R.layout.support_ticket_file, null) as LinearLayout
                        llReplyAttachments.addView(llFile)
                        val sFileUrl = listAttachments[i].value
                        val file = File(sFileUrl)
                        llFile.findViewById<TextView>(R.id.tvFileName).text = file.name
                        llFile.findViewById<View>(R.id.tvFileName)
                            .also { it.tag = sFileUrl }.contentDescription =
                            listAttachments[i].value
                        llFile.findViewById<View>(R.id.tvFileName)
                            .setOnClickListener { v ->
                                val sUrl = v.tag as String
                                val sFile = v.contentDescription as String
                                processAttachmentClick(sUrl, sFile)
                            }
                    }
                } catch (e: Exception) {
                    llReply.findViewById<View>(R.id.llReplySeparator).visibility = View.GONE
                    llReply.findViewById<View>(R.id.llReplyAttachments).visibility = View.GONE
                }
            } catch (e: Exception) {
                llReply.findViewById<View>(R.id.llReplySeparator).visibility = View.GONE
                llReply.findViewById<View>(R.id.llReplyAttachments).visibility = View.GONE
            }
        }

        // The reply button is shown only while the ticket is open, using the same case-insensitive
        // Y check as the status label.
        if(!data.data!!.ticketData!!.closed!!.equals("Y", true))
            findViewById<View>(R.id.llReplyButton).visibility = View.VISIBLE
        else
            findViewById<View>(R.id.llReplyButton).visibility = View.GONE

    }

    /**
     * Pairs with the registration at the end of onResume. A download that finishes while the
     * activity is paused shows no toast.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(brDownloaded)
    }

    /**
     * Chooses the action by the lowercased extension of sFile: jpg, jpeg, png, gif and bmp open
     * PictureActivity with the URL, and any other file is downloaded into the downloads directory
     * under its own name. For example, Scan.PNG opens the viewer and report.pdf is downloaded.
     */
    fun processAttachmentClick(sUrl: String?, sFile: String) {
        if (sFile.lowercase().endsWith(".jpg")
            || sFile.lowercase().endsWith(".jpeg")
            || sFile.lowercase().endsWith(".png")
            || sFile.lowercase().endsWith(".gif")
            || sFile.lowercase().endsWith(".bmp")
        ) {
            val intent = Intent(this, PictureActivity::class.java)
            intent.putExtra("Picture", sUrl)
            startActivity(intent)
        } else {
            // Get Downloads Directory
            val directory = Common.getDownloadsDir()

            // Get Save File Object
            val destinationPath = File(directory, File(sFile).name)

            // Stored so that the completion receiver can query this manager by download id.
            dManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

            val uri = Uri.parse(sUrl)
            val request = DownloadManager.Request(uri)
            // The success toast later reads COLUMN_TITLE, so it shows this label-plus-name title
            // rather than a file path.
            request.setTitle(getString(R.string.lblAttachment) + ": " + sFile)
            request.setDescription(getString(R.string.lblTicket) + ": " + sSubject)
            request.setDestinationUri(Uri.fromFile(destinationPath))
            request.setVisibleInDownloadsUi(true)
            // The system shows a notification while the download runs and keeps it after
            // completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // Overwrites any earlier id, so only this download is tracked from now on.
            lDownloadId = dManager?.enqueue(request)!!
        }
    }

    override fun onResume() {
        super.onResume()

        // Skipped on the first resume after onCreate, because bRefresh is still false and onCreate
        // has already fetched; also skipped when no network is available.
        if (bRefresh) {
            if (Common.isNetworkAvailable(baseContext)) {
                getData()
            }
        }

        // for download
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        brDownloaded = object : BroadcastReceiver() {
            override fun onReceive(context: Context, objIntent: Intent) {
                val lId = objIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // Completion broadcasts for other downloads are ignored; only the id from the last
                // processAttachmentClick is looked up.
                if (lId == lDownloadId) {
                    val query = DownloadManager.Query()
                    query.setFilterById(lDownloadId)
                    val cursor: Cursor = dManager!!.query(query)
                    if (cursor.moveToFirst()) {
                        val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        val status = cursor.getInt(columnIndex)
                        // Only successful completions are announced; failed or unfinished
                        // downloads pass silently.
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            val uriIndex =
                                cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)
                            val filePath = cursor.getString(uriIndex)
                            Toast.makeText(baseContext, "$filePath " + getString(R.string.downloadedSuccessfully), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }

        // The overload of registerReceiver that takes flags exists only from API 26, which is why
        // the version is checked here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brDownloaded, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(brDownloaded, filter)
        }
    }
}
