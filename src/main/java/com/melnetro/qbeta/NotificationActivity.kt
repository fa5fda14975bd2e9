/*
 * Shows the signed-in user's notification list. Rows come from a locally stored JSON file and,
 * when online, from a paged POST request whose results are stored before the file is read again.
 * getNotifications drives each load: it reads the file, sends the current page number, and on the
 * UI thread hands the file text to notify. notify appends unseen entries to the shared Vector
 * behind NotificationsAdapter and then advances or stops paging. The scroll listener, the
 * NEW_NOTIFICATION receiver and notify share bProcessing, bReload and iPageNo, so only one load
 * runs at a time and a reload that arrives mid-load is replayed when that load ends. Tapping a row
 * opens a chat or a stats screen, or fetches audit data and opens the screen that matches the
 * audit's completion state.
 */
package com.melnetro.qbeta

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.melnetro.qbeta.app.CircleTransform
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.User

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.Vector
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NotificationActivity : BaseActivity() {

    /**
     * Set to "Notifications" in onResume and emptied in onPause. The receiver acts only while it
     * matches, ignoring case.
     */
    var sCurrentActivity = "Notifications"
    private var objInflator: LayoutInflater? = null
    /**
     * Ids of entries already placed in vNotifications. notify uses them to skip duplicates when
     * the same file contents are parsed again on each page load.
     */
    private var alNotifications1 = ArrayList<Int>()
    private var objAdapter: NotificationsAdapter? = null
    private var pbLoading: ProgressBox? = null
    /**
     * True from the start of getNotifications until notify or onFailure finishes. The receiver
     * defers reloads while it is set.
     */
    private var bProcessing = false
    /**
     * Page sent as PageNo with the next request. notify sets it to 0 when no further pages should
     * be requested, and the scroll listener only loads while it is at least 1.
     */
    private var iPageNo = 1

    /**
     * Set when a NEW_NOTIFICATION broadcast arrives during a load. notify clears it and
     * rebroadcasts, so the reset runs once the load completes.
     */
    private var bReload = false
    /**
     * Auditors from the login data, used by getView to turn mention ids into display names.
     */
    val usersList: ArrayList<User> = ArrayList()

    /**
     * Resets to page 1 and empties both the Vector and the id list before refetching, so the list
     * is rebuilt rather than appended to. The adapter is notified at once so the ListView doesn't
     * keep rows for removed items.
     */
    private val brNewNotification = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (sCurrentActivity.equals("Notifications",true)) {
                if (!bProcessing) {
                    iPageNo = 1
                    vNotifications!!.clear()
                    alNotifications1.clear()
                    objAdapter?.notifyDataSetChanged()

                    var isUdw = false
                    // A new ProgressBox is shown only when none is on screen, so a reload during
                    // an open dialog doesn't stack a second one.
                    if (pbLoading != null) {
                        if (pbLoading!!.dialog!!.isShowing) {
                            isUdw = true
                        }
                    }

                    if (!isUdw) {
                        try {
                            pbLoading = ProgressBox()
                            pbLoading!!.show(context)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    getNotifications()
                } else {
                    // A load is already running, so the reset is postponed until notify sees
                    // bReload.
                    bReload = true
                }
            }
        }
    }

    /**
     * Backing list of the adapter. notify appends to it and sorts it in place, then calls
     * notifyDataSetChanged.
     */
    private var vNotifications: Vector<AppNotification>? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_notification)


        // Only auditors whose quonda flag is "Y", ignoring case, and whose id string isn't empty
        // are kept for mention lookup.
        usersList.clear()
        for(auditors in Common.getLoginData(this).data!!.loginData!!.auditors!!){
            val user = User()
            if(auditors.quonda.equals("Y",true) && !"".equals(auditors.id.toString(),true)){
                user.name = auditors.name
                user.id = auditors.id.toString()
                usersList.add(user)
            }
        }



        // Stored in objInflator. getView replaces it with the inflater from the adapter's context
        // on each call.
        objInflator = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        vNotifications = Vector<AppNotification>()
        vNotifications!!.clear()

        // The adapter gets the same Vector instance that notify and the receiver mutate, so
        // changes appear after notifyDataSetChanged without rebuilding the adapter.
        objAdapter = NotificationsAdapter(
            this,
            R.layout.notifications_row,
            R.id.tvCode,
            vNotifications!!,
        )

        val lvNotifications = findViewById<View>(R.id.lvNotifications) as ListView

        lvNotifications.adapter = objAdapter
        lvNotifications.isTextFilterEnabled = true
        registerForContextMenu(lvNotifications)
        lvNotifications.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val appNotification = objAdapter!!.getItem(position)!!
        }

        // Fades the loading label from opaque to transparent over 600 ms and back, repeating
        // forever, so one full pulse takes 1.2 seconds.
        val a = AlphaAnimation(1f, 0f)
        a.duration = 600
        a.interpolator = LinearInterpolator()
        a.repeatMode = Animation.REVERSE
        a.repeatCount = Animation.INFINITE
        val tvLoading = findViewById<View>(R.id.tvLoading) as TextView
        tvLoading.startAnimation(a)

        val llLoading = findViewById<View>(R.id.llLoading) as LinearLayout

        lvNotifications.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(
                view: AbsListView,
                iFirstVisibleItem: Int,
                iVisibleItems: Int,
                iTotalItems: Int,
            ) {
                // Loads the next page once the last row is visible. For example, with 10 rows
                // visible starting at index 10 out of 20, 10 + 10 == 20 triggers a load.
                // llLoading's visibility acts as a guard: it is set visible before the call and
                // hidden by notify or onFailure, so repeated scroll events don't start parallel
                // requests. A zero total is ignored so an empty list doesn't trigger loads, and
                // iPageNo of 0 ends paging.
                if (Common.isNetworkAvailable(baseContext)) {
                    if (iFirstVisibleItem + iVisibleItems == iTotalItems) {
                        if (iTotalItems > 0) {
                            if (iPageNo >= 1) {
                                if (llLoading.visibility != View.VISIBLE) {
                                    llLoading.visibility = View.VISIBLE
                                    getNotifications()
                                }
                            }
                        }
                    }
                }
            }
        })

        // On first creation the Vector is always empty, so the initial load always runs here
        // behind a progress dialog.
        if (vNotifications!!.size == 0) {
            pbLoading = ProgressBox()
            pbLoading!!.show(context)

            getNotifications()
        }
    }

    public override fun onResume() {
        super.onResume()

        // Clears all of this app's posted system notifications while the list is in front, then
        // recomputes the unread count for the badge.
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancelAll()

        Common.notificationCount = Common.unreadNotifications(context)
        setupBadge()

        // Registered through LocalBroadcastManager, so only in-process broadcasts with this action
        // reach it. It is paired with unregisterReceiver in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            brNewNotification,
            IntentFilter("NEW_NOTIFICATION")
        )

        sCurrentActivity = "Notifications"
    }

    public override fun onPause() {
        super.onPause()

        // Unregistering is wrapped so a failure here is only logged and doesn't stop the pause.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brNewNotification)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Cleared so the receiver's screen check fails while this activity isn't in front.
        sCurrentActivity = ""
    }

    /**
     * Marks a load as running and reads the cached notification file. It then either requests the
     * current page from the server or, offline, hands the cached text straight to notify. Every
     * path ends by dismissing pbLoading; bProcessing is cleared by notify or onFailure.
     */
    private fun getNotifications() {
        bProcessing = true

        // The cache file is per user: for user id 42 it is notifications-42.txt in the app
        // directory. If the file is absent or unreadable, sNotifications stays an empty string,
        // which notify fails to parse as JSON and treats as no notifications.
        val fNotifications = File(
            Common.getAppDir(applicationContext),
            "notifications-" + Common.getLoginData(context).data?.loginData?.user?.id + ".txt"
        )
        var sNotifications: String? = ""
        try {
            val br = BufferedReader(FileReader(fNotifications))
            val sb = StringBuilder()

            // Lines are appended without separators. For JSON this only drops whitespace between
            // tokens.
            var sLine: String?
            while ((br.readLine().also { sLine = it }) != null) {
                sb.append(sLine)
            }
            br.close()

            sNotifications = sb.toString()

        } catch (e: Exception) {
            e.printStackTrace()
        }


        if (Common.isNetworkAvailable(baseContext)) {
            var newJsonArray = JSONArray()
            try {
                val jsonArray = JSONArray(sNotifications)
                for (i in 0 until jsonArray.length()) {
                    if (!jsonArray.getJSONObject(i).has("Id") || jsonArray.getJSONObject(i)
                            .getInt("Id") == 0
                    ) {
                        val obj = JSONObject()

                        obj.put("Notification", jsonArray.getJSONObject(i).getString("Notification"))
                        obj.put("AuditCode", jsonArray.getJSONObject(i).getString("AuditCode"))
                        obj.put("Type", jsonArray.getJSONObject(i).getString("Type"))
                        obj.put("Mentions", jsonArray.getJSONObject(i).getString("Mentions"))
                        obj.put("DateTime", jsonArray.getJSONObject(i).getString("DateTime"))
                        obj.put("Picture", jsonArray.getJSONObject(i).getString("Picture"))
                        obj.put("Name", jsonArray.getJSONObject(i).getString("Name"))

                        newJsonArray.put(obj)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            val getCredentials = ContentValues()

            // Sends the page as a string, for example "2" for the second page.
            getCredentials.put("PageNo", iPageNo.toString() + "")

            // Connect timeout is 100 s and read timeout 300 s. A timeout is reported through
            // onFailure.
            val client =
                OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(
                    300,
                    TimeUnit.SECONDS
                )
                    .build()

            var url: Request = API.POST(
                applicationContext,
                "quonda/notifications.php",
                getCredentials,
            )!!

            // enqueue runs the request off the main thread. Both callbacks switch to the UI thread
            // before touching views, the adapter or the paging fields.
            client.newCall(url).enqueue(object : Callback {
                // On failure the list is left as it was and notify isn't called, so bProcessing
                // and llLoading are reset here directly. Without this the scroll listener and the
                // receiver would stay blocked.
                override fun onFailure(call: Call, e: IOException) {
                    this@NotificationActivity.runOnUiThread(Runnable {
                        bProcessing = false
                        findViewById<View>(R.id.llLoading).visibility = View.GONE
                        try {
                            pbLoading?.dialog?.hide()
                            pbLoading?.dialog?.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    })

                    Log.e("sResponse1", " : $e")
                }


                override fun onResponse(call: Call, response: Response) {
                    // The body is read on OkHttp's callback thread, before switching threads,
                    // because string() consumes the response stream.
                    val responseText = response.body!!.string()
                    Log.e("response", responseText)
                    this@NotificationActivity.runOnUiThread(Runnable {
                        try {
                            // The status field from the KeyValue parse picks the path. Only status
                            // 200 stores the returned notifications.
                            val status = Gson().fromJson(responseText, KeyValue::class.java)
                            if (status.status == 200) {

                                // Each entry under data.notificationsData.notifications is passed
                                // to Common.addNotification field by field. A missing key throws
                                // JSONException, which the outer catch logs before dismissing the
                                // dialog.
                                val responseObj = JSONObject(responseText).getJSONObject("data")
                                    .getJSONObject("notificationsData")
                                val notifications = responseObj.getJSONArray("notifications")
                                for (i in 0 until notifications.length()) {
                                    Common.addNotification(
                                        context,
                                        notifications.getJSONObject(i).getString("id"),
                                        notifications.getJSONObject(i).getString("auditCode"),
                                        notifications.getJSONObject(i).getString("type"),
                                        notifications.getJSONObject(i)
                                            .getString("notification"),
                                        notifications.getJSONObject(i).getString("dateTime"),
                                        notifications.getJSONObject(i).getString("mentions"),
                                        notifications.getJSONObject(i).getString("picture"),
                                        notifications.getJSONObject(i).getString("name")
                                    )
                                }
                                // Records the time of this successful fetch.
                                Common.lNotificationsCall = System.currentTimeMillis()
                                // The cache file is read again after storing, so notify works from
                                // the file as it now stands rather than from the text read before
                                // the request.
                                try {
                                    val br1 = BufferedReader(FileReader(fNotifications))
                                    val sb1 = StringBuilder()
                                    var sLine: String?
                                    while ((br1.readLine().also { sLine = it }) != null) {
                                        sb1.append(sLine)
                                    }
                                    br1.close()

                                    sNotifications = sb1.toString()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            } else {
                                // For a non-200 status the server message is shown, and notify
                                // below still runs with the text read before the request.
                                Common.showToast(context, status.message)
                            }
                            // Apply the server's logout flag
                            try {
                                val logout = status.logout
                                Common.LOGOUT = logout
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            try {
                                pbLoading?.dialog?.hide()
                                pbLoading?.dialog?.dismiss()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // notify runs for both 200 and non-200 responses, and afterwards the
                            // badge count is recomputed.
                            notify(sNotifications)
                            Common.resetNotifications(applicationContext)

                            Common.notificationCount = Common.unreadNotifications(context)
                            setupBadge()
                        } catch (e: Exception) {
                            Log.e("Exception --", e.toString())
                            // If parsing or storing throws, only the dialog is dismissed; notify
                            // isn't reached from this path.
                            try {
                                pbLoading?.dialog?.hide()
                                pbLoading?.dialog?.dismiss()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })

                }
            })
        } else {
            // Offline, the cached file text is shown as it is, with no request sent.
            notify(sNotifications)

            try {
                pbLoading?.dialog?.hide()
                pbLoading?.dialog?.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Parses the text as a JSON array of stored notifications and merges it into the list. An
     * empty array shows the empty view only if nothing is listed yet, and it stops paging.
     */
    private fun notify(response: String?) {
        try {

            val notifications = JSONArray(response)

            if (notifications.length() == 0) {
                if (vNotifications != null && vNotifications!!.size == 0) {
                    val tvNoNotifications = findViewById<View>(R.id.tvNoNotifications) as TextView
                    tvNoNotifications.visibility = View.VISIBLE

                    val lvNotifications = findViewById<View>(R.id.lvNotifications) as ListView
                    lvNotifications.visibility = View.GONE
                }

                // A value of 0 blocks further scroll loads until the receiver resets it to 1.
                iPageNo = 0
            } else {
                val tvNoNotifications = findViewById<View>(R.id.tvNoNotifications) as TextView
                tvNoNotifications.visibility = View.GONE

                val lvNotifications = findViewById<View>(R.id.lvNotifications) as ListView
                lvNotifications.visibility = View.VISIBLE

                // Entries whose Id is already in alNotifications1 are skipped, so parsing the
                // whole file after each page only adds new ones. Every field, Status included, is
                // read with getString, so an entry missing any key throws and ends the loop;
                // entries added before it stay in the Vector.
                for (i in 0 until notifications.length()) {
                    if (!alNotifications1.contains(notifications.getJSONObject(i).getInt("Id"))) {
                        val appNotification = AppNotification(
                            notifications.getJSONObject(i).getString("Id"),
                            notifications.getJSONObject(i).getString("Mentions"),
                            notifications.getJSONObject(i).getString("AuditCode"),
                            notifications.getJSONObject(i).getString("Type"),
                            notifications.getJSONObject(i).getString("Notification"),
                            notifications.getJSONObject(i).getString("DateTime"),
                            notifications.getJSONObject(i).getString("Status"),
                            notifications.getJSONObject(i).getString("Picture"),
                            notifications.getJSONObject(i).getString("Name"),
                        )
                        vNotifications?.add(appNotification)
                        alNotifications1.add(notifications.getJSONObject(i).getInt("Id"))
                    }
                }

                // Paging stops once the parsed array has fewer than 20 entries. For example, 12
                // entries set iPageNo to 0, while 20 or more move page 1 to 2.
                if (notifications.length() < 20) {
                    iPageNo = 0
                } else {
                    iPageNo++
                }

                // Sorts by Id as an integer, highest first: Ids "9", "12", "10" become 12, 10, 9.
                // A plain string sort would put "9" first.
                if (vNotifications != null && vNotifications!!.size > 1) {
                    vNotifications!!.sortByDescending { it.iId.toInt() }
                }

                objAdapter?.notifyDataSetChanged()
            }
        } catch (e: JSONException) {
            if (vNotifications != null && vNotifications!!.size == 0) {
                val tvNoNotifications = findViewById<View>(R.id.tvNoNotifications) as TextView
                tvNoNotifications.visibility = View.VISIBLE

                val lvNotifications = findViewById<View>(R.id.lvNotifications) as ListView
                lvNotifications.visibility = View.GONE
            }
            e.printStackTrace()
        }

        // These last steps run on every path, including after a JSONException, so the footer is
        // hidden and the next load is allowed.
        val llLoading = findViewById<View>(R.id.llLoading) as LinearLayout
        llLoading.visibility = View.GONE

        // bProcessing is cleared before the rebroadcast so the receiver runs the reset instead of
        // deferring it again.
        bProcessing = false

        if (bReload) {
            bReload = false

            try {
                val iIntent = Intent("NEW_NOTIFICATION")
                LocalBroadcastManager.getInstance(this@NotificationActivity).sendBroadcast(iIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Binds each AppNotification to notifications_row. It shows the name and time in coloured
     * HTML, a circular avatar via Glide and the message with mentioned names highlighted, and it
     * sets a click handler chosen by type.
     */
    inner class NotificationsAdapter(
        context: Context,
        resource: Int,
        @IdRes textViewResourceId: Int,
        objects: Vector<AppNotification>,
    ) : ArrayAdapter<AppNotification?>(context, resource, textViewResourceId, objects) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val appNotification = getItem(position)!!
            val layoutInflater = context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
            objInflator = layoutInflater

            var vNotification: View? = convertView
            val holder: ViewHolder

            // Rows are recycled. A new row gets a ViewHolder stored in its tag, and a reused
            // convertView gets its holder back from the tag.
            if (vNotification == null) {
                vNotification = objInflator!!.inflate(R.layout.notifications_row, null)
                holder = ViewHolder(vNotification)
                vNotification.tag = holder
            } else {
                holder = vNotification.tag as ViewHolder
            }

            val ivUser = holder.picture
            val tvAuditCode1 = holder.auditCode
            tvAuditCode1?.text = appNotification!!.sAuditCode

            // The colour resource is turned into a "#" hex string, which Color.parseColor turns
            // back into an int. That int is concatenated into the font tag's color attribute.
            val sColorValue = "#" + Integer.toHexString(
                ContextCompat.getColor(
                    context,
                    R.color.tabColor
                )
            )
            val sNameHtml = "<font color='" + Color.parseColor(sColorValue) + "'>" + appNotification.name + "</font>"
            // The date and time follow the name in a fixed grey.
            val sDateTimeHtml = "<font color='#9d9d9d'>" + appNotification.sDateTime + "</font>"
            val tvUser = holder.user
            tvUser?.text = Html.fromHtml("$sNameHtml $sDateTimeHtml")

            //Picture
            Glide.with(context)
                .asDrawable()
                .load(appNotification.picture)
                .transform(CircleTransform(context))
                .into(ivUser!!)

            // The row's content description is set to the audit code.
            vNotification.contentDescription = appNotification.sAuditCode

            // sMentions is a comma-separated list of user ids. Each id is matched, ignoring case,
            // against usersList, and the first match's name is collected; ids with no matching
            // auditor are dropped.
            val mentions = appNotification.sMentions.split(",")
            var mentionNames = ArrayList<String>()
            for (mention in mentions){
                for (user in usersList){
                    if (mention.equals(user.id.toString(),true)){
                        mentionNames.add(user.name)
                        break
                    }
                }
            }

            // Each mentioned name is wrapped in ((( and ))) markers. String.replace wraps every
            // occurrence of that name in the message.
            var text = appNotification.sMessage
            for (mentionName in mentionNames){
                text = text.replace(mentionName, "(((" + mentionName + ")))")
            }

            // Example: mentions "12", with user 12 named Sara, turn "Sara replied" into
            // "(((Sara))) replied". Splitting on "(((" gives "" and "Sara))) replied", the text
            // before ")))" is "Sara", and the marked span is replaced by a bold font tag in the
            // tag colour.
            val array = text.split("(((")

            for(subArray in array){
                val pos = subArray.indexOf(")))")
                if(pos>-1) {
                    val finalText = subArray.substring(0, pos)
                    val strColorValue =
                        "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorTag))
                    text = text.replace("(((" + finalText + ")))", "<font color='" + Color.parseColor(strColorValue) + "'><b>" + finalText + "</b></font>")
                }
            }

            val tvMessage = holder.message
            if (text != null) {
                tvMessage?.text = Html.fromHtml(text)
            }

            if (vNotification != null) {
                // The listener is set on every bind, replacing the one left from the row's
                // previous item.
                vNotification.setOnClickListener {
                    // Every target needs the network, so an offline tap only shows a toast.
                    if (!Common.isNetworkAvailable(this@NotificationActivity)) {
                        var sError = getString(R.string.noInternetConnection)
                        Common.showToast(context, sError)
                        return@setOnClickListener
                    }

                    // Comments open ChatActivity. AuditSync opens OverAllStatsActivity with Type
                    // false. AuditSchedule and AuditReSchedule fetch audit data first. Other types
                    // do nothing.
                    if (appNotification!!.sType.equals("Comments", true)) {
                        var iTicket = Intent(context, ChatActivity::class.java)
                        iTicket.putExtra("AuditCode", appNotification.sAuditCode)
                        startActivity(iTicket)
                    }else if(appNotification.sType.equals("AuditSync", true)){
                        val iTicket = Intent(context, OverAllStatsActivity::class.java)
                        iTicket.putExtra("AuditCode", appNotification.sAuditCode)
                        iTicket.putExtra("Type", false)
                        startActivity(iTicket)
                    }else if(appNotification.sType.equals("AuditReSchedule", true) || appNotification.sType.equals("AuditSchedule", true)){
                        getAuditData(appNotification.sAuditCode)
                    }
                }
            }

            return vNotification!!
        }

        /**
         * Looks up each child view on first access and keeps it, so a recycled row calls
         * findViewById at most once per child.
         */
        private inner class ViewHolder(private val vNotification: View) {
            private var ivUser: ImageView? = null
            private var tvAuditCode1: TextView? = null
            private var tvUser: TextView? = null
            private var tvMessage: TextView? = null

            val user: TextView?
                get() {
                    if (tvUser == null) {
                        tvUser = vNotification.findViewById<View>(R.id.tvUser) as TextView?
                    }
                    return tvUser
                }

            val auditCode: TextView?
                get() {
                    if (tvAuditCode1 == null) {
                        tvAuditCode1 = vNotification.findViewById<View>(R.id.tvAuditCode1) as TextView?
                    }
                    return tvAuditCode1
                }


            val picture: ImageView?
                get() {
                    if (ivUser == null) {
                        ivUser = vNotification.findViewById<View>(R.id.ivUser) as ImageView?
                    }
                    return ivUser
                }

            val message: TextView?
                get() {
                    if (tvMessage == null) {
                        tvMessage = vNotification.findViewById<View>(R.id.tvMessage) as TextView?
                    }
                    return tvMessage
                }
        }

        /**
         * Shows its own ProgressBox and posts the parameters built by APIParams.getEmailParams for
         * the audit code to audit-data.php. On the UI thread it then opens a screen based on the
         * audit's completed flag. The dialog is dismissed after every outcome.
         */
        private fun getAuditData(sCode: String){
            val dialog = ProgressBox()
            try {
                dialog.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val getCredentials = APIParams.getEmailParams(sCode)
            val client = OkHttpClient().newBuilder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .build()

            var url: Request = API.POST(
                this@NotificationActivity,
                "quonda/audit-data.php",
                getCredentials
            )!!
            client.newCall(url).enqueue(object : Callback {
                // On failure nothing opens; only the dialog is closed.
                override fun onFailure(call: Call, e: IOException) {
                    this@NotificationActivity.runOnUiThread {
                        try {
                            dialog.dialog!!.hide()
                            dialog.dialog!!.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    Log.e("sResponse1", " : $e")
                }


                override fun onResponse(call: Call, response: Response) {
                    val responseText = response.body!!.string()

                    Log.e(
                        "response",
                        responseText
                    )
                    this@NotificationActivity.runOnUiThread {
                        try {
                            // The raw response is saved through Common.saveAuditDataSch only for a
                            // successful HTTP status, but the JSON is parsed and acted on either
                            // way.
                            if (response.isSuccessful) {
                                Common.saveAuditDataSch(
                                    this@NotificationActivity,
                                    sCode,
                                    responseText
                                )
                            }
                            val responseObject = JSONObject(responseText)

                            // completed "N", ignoring case, sets Common.auditCode and opens
                            // StartAuditActivity. "Y" opens OverAllStatsActivity with Type false,
                            // and any other value opens nothing. A missing data or auditData
                            // object throws and is logged.
                            if(responseObject.getJSONObject("data").getJSONObject("auditData").getString("completed").equals("N",true)) {
                                Common.auditCode = sCode
                                val iTicket = Intent(
                                    this@NotificationActivity,
                                    StartAuditActivity::class.java
                                )
                                iTicket.putExtra("AuditCode", sCode)
                                startActivity(iTicket)
                            }else if(responseObject.getJSONObject("data").getJSONObject("auditData").getString("completed").equals("Y",true)) {
                                val iTicket = Intent(
                                    context,
                                    OverAllStatsActivity::class.java
                                )
                                iTicket.putExtra("AuditCode", sCode)
                                iTicket.putExtra("Type", false)
                                startActivity(iTicket)
                            }

                        } catch (e: Exception) {
                            Log.e("Exception --5", e.toString())
                            e.printStackTrace()
                        }
                        // Runs after both the success and the exception paths of the try above.
                        try {
                            dialog.dialog!!.hide()
                            dialog.dialog!!.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        }
    }

    /**
     * Row model that notify builds from one stored entry. Every field is kept as a String; iId
     * must hold an integer for the sort in notify, and sMentions holds comma-separated user ids.
     */
    class AppNotification(
        var iId: String,
        var sMentions: String,
        var sAuditCode: String,
        var sType: String,
        var sMessage: String,
        var sDateTime: String,
        var sStatus: String,
        var picture: String,
        var name: String,
    )
}
