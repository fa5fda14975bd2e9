/*
 * Serves as the shared base screen: it applies the saved language, inflates the caller's layout,
 * and wires the toolbar, navigation drawer, dark-mode switch, back button and notification badge.
 * A subclass calls onCreate(savedInstanceState, layout), which sets the locale before
 * setContentView and then runs init() to find views and attach listeners. State is shared through
 * Common: audit code, notification count and flags, logout marker, and server and app flags.
 * onResume checks the stored user, syncs audits, refreshes the badge and may fetch notifications
 * over HTTP. The "NEW_NOTIFICATION" local receiver is registered at the end of init() and
 * unregistered in onDestroy.
 */
package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.WindowCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.melnetro.qbeta.activities.UserActivities
import com.melnetro.qbeta.app.CircleTransform
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.attendance.AttendanceActivity
import com.melnetro.qbeta.models.Login
import com.melnetro.qbeta.vman.vScheduleActivity
import com.melnetro.qbeta.vsn.Dashboard

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Open so each screen can inherit it; it acts as the click listener for the toolbar's ivAdd,
 * ivEmail and ivReports views.
 */
open class BaseActivity : AppCompatActivity(), View.OnClickListener {
    var tvNotification: TextView? = null
    var tvDateToolbar: TextView? = null
    var tvTitleReg: TextView? = null
    var tvTitleToolbar: TextView? = null
    var toolbar: Toolbar? = null
    /**
     * Holds the activity itself, so the `is` checks below test which subclass is running.
     */
    val context: Context = this
    var ivAdd: ImageView? = null
    var ivEmail: ImageView? = null
    var ivReports: ImageView? = null
    var llBack: LinearLayout? = null
    var navigationView: NavigationView? = null
    var actionBarDrawerToggle: ActionBarDrawerToggle? = null
    var drawerLayout: DrawerLayout? = null
    /**
     * Gates the theme switch listener. It is false until 500 ms after init(), so setting isChecked
     * at startup does not count as a user toggle. It is set false again after a toggle.
     */
    var bLoaded = false

    /**
     * Sets the locale before setContentView so that inflated strings use the chosen language;
     * init() must follow setContentView because it looks up views in that layout. The language
     * comes from the "Info" preferences under "Language".
     */
    protected fun onCreate(savedInstanceState: Bundle?, layout: Int) {
        super.onCreate(savedInstanceState)

        val  shared = getSharedPreferences("Info", Context.MODE_PRIVATE)
        var language = shared.getString("Language","")

        val res: Resources = resources
        val dm: DisplayMetrics = res.getDisplayMetrics()
        val conf: Configuration = res.getConfiguration()
        conf.setLocale(Locale(language!!))
        res.updateConfiguration(conf, dm)

        // With true, the content is laid out inside the system bars rather than drawn behind them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true)

        setContentView(layout)
        init()
    }

    @SuppressLint("SimpleDateFormat")
    @Throws(android.net.ParseException::class, java.text.ParseException::class)
    fun getMonth(date2: String): String {
        val inputDateFormat = SimpleDateFormat( "dd MMMM, yyyy",Locale.ENGLISH)
        val date: Date = inputDateFormat.parse(date2)
        val cal: Calendar = Calendar.getInstance()
        cal.setTime(date)
        val outputDateFormat = SimpleDateFormat("MMMM")
        return outputDateFormat.format(cal.getTime())
    }

    /**
     * Finds views with nullable results, so layouts without a toolbar icon still work. The
     * tvTitleToolbar!!, tvTitleReg!!, navHeader!! and switchTheme lookups do throw if those views
     * are absent.
     */
    private fun init() {
        navigationView = findViewById(R.id.navigationView)
        // A null tint list keeps each menu icon in its own colours instead of the default tint.
        navigationView?.itemIconTintList = null
        drawerLayout = findViewById(R.id.drawerLayout)

        toolbar = findViewById(R.id.toolbar)
        tvDateToolbar = findViewById(R.id.tvDate)
        tvTitleToolbar = findViewById(R.id.tvTitle)
        tvTitleReg = findViewById(R.id.tvTitleReg)
        ivEmail = findViewById(R.id.ivEmail)
        ivAdd = findViewById(R.id.ivAdd)
        ivReports = findViewById(R.id.ivReports)

        ivAdd?.setOnClickListener(this)
        ivEmail?.setOnClickListener(this)
        ivReports?.setOnClickListener(this)
        setSupportActionBar(toolbar)

        // The HTML entity renders as a superscript registered mark after the title.
        tvTitleReg?.text = Html.fromHtml("<sup>&#174;</sup>")

        val c: Calendar = Calendar.getInstance()
        c.setTime(Date())
        val sdf = SimpleDateFormat("dd MMM, yyyy")
        val date: String = sdf.format(c.getTime())

        tvDateToolbar?.text = date
        // Later checks override earlier ones. If several app flags are true, the title follows the
        // last one that matches, in the order QMIP, VMAN, PROTOWARE, Track IT.
        if (Common.isQmip) {
            tvTitleToolbar?.text = "QMIP"
        }else {
            tvTitleToolbar?.text = getString(R.string.app_name)
        }
        if (Common.isVman) {
            tvTitleToolbar?.text = "VMAN"
        }
        if (Common.isProtoware) {
            tvTitleToolbar?.text = "PROTOWARE"
        }
        if (Common.isVsn) {
            tvTitleToolbar?.text = "Track IT"
        }

        // Server type 2 turns the title red and type 1 uses colorBtnCenter. Any other value leaves
        // the layout's colour.
        if (Common.iServerType == 2) {
            tvTitleToolbar!!.setTextColor(Color.parseColor("#E15C4C"))
            tvTitleReg!!.setTextColor(Color.parseColor("#E15C4C"))
        }else if (Common.iServerType == 1) {
            tvTitleToolbar!!.setTextColor(getColor(R.color.colorBtnCenter))
            tvTitleReg!!.setTextColor(getColor(R.color.colorBtnCenter))
        }

        // Read once per screen. The drawer header, the menu visibility rules and the support
        // branch below all use this object.
        val loginResponse: Login = Common.getLoginData(this)

        val navHeader = navigationView?.inflateHeaderView(R.layout.nav_header_layout)
        navHeader?.findViewById<View>(R.id.ivClose)?.setOnClickListener {
            drawerLayout?.closeDrawer(GravityCompat.START)
        }
        navHeader?.findViewById<TextView>(R.id.tvNavUser)?.text = loginResponse.data?.loginData?.user?.name
        navHeader?.findViewById<TextView>(R.id.tvNavQuonda)?.text = "UONDA"
        navHeader?.findViewById<TextView>(R.id.tvNavQuondaR)?.text = Html.fromHtml("<sup>&#174;</sup>")
        Glide.with(context).load(loginResponse.data?.loginData?.user?.profilePicture).transform(CircleTransform(context)).into(navHeader!!.findViewById<ImageView>(R.id.ivNavUser))

        // Links the drawer to the toolbar's navigation icon. syncState sets the icon to match
        // whether the drawer is currently open.
        actionBarDrawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawerOpen, R.string.drawerClose)
        drawerLayout?.setDrawerListener(actionBarDrawerToggle)
        actionBarDrawerToggle?.syncState()

        // Every branch clears Common.auditCode. Returning false means the tapped item is not shown
        // as selected.
        navigationView?.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                // Finishes the current screen and opens the home screen: Dashboard when isVsn is
                // set, otherwise MainActivity after clearing isPastAuditCalled.
                R.id.dashboard -> {
                    finish()
                    if (!Common.isVsn) {
                        Common.auditCode = ""
                        val intent: Intent = Intent(context, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                        Common.isPastAuditCalled = false
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                    }else {
                        Common.auditCode = ""
                        val intent: Intent = Intent(context, Dashboard::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                    }
                }
                R.id.signout -> {
                    Common.auditCode = ""
                    drawerLayout?.closeDrawer(GravityCompat.START)
                    Common.logout(this)
                }
                R.id.pwChange -> {
                    Common.auditCode = ""
                    drawerLayout?.closeDrawer(GravityCompat.START)
                    Common.passwordChange(this)
                }
                R.id.syncStatus -> {
                    Common.auditCode = ""
                    drawerLayout?.closeDrawer(GravityCompat.START)
                    Common.syncStatusChange(this)
                }
                R.id.tasksEntry -> {
                    Common.auditCode = ""
                    drawerLayout?.closeDrawer(GravityCompat.START)
                    startActivity(Intent(applicationContext, UserActivities::class.java))
                }
                R.id.attendance -> {
                    Common.auditCode = ""
                    drawerLayout?.closeDrawer(GravityCompat.START)
                    startActivity(Intent(applicationContext, AttendanceActivity::class.java))
                }
                R.id.support -> {
                    Common.auditCode = ""
                    drawerLayout?.closeDrawer(GravityCompat.START)
                    // The support server knows the user by this e-mail (UserEmail).
                    Common.sEmail = loginResponse.data?.loginData?.user?.email ?: ""
                    startActivity(Intent(applicationContext, SupportActivity::class.java))
                }
                // Resets the audit state, finishes this screen and returns to
                // LoginSelectionActivity to choose another app section.
                R.id.switchApp -> {
                    Common.auditCode = ""
                    Common.isPastAuditCalled = false
                    drawerLayout?.closeDrawer(GravityCompat.START)
                    finish()
                    val intent = Intent(applicationContext, LoginSelectionActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                }
            }
            false
        }

        // The rules run in order inside one try. If appSections is null, the !! throws, and the
        // attendance, manager and tasks items keep their menu-file visibility.
        try {
            val menuNav: Menu? = navigationView?.menu
            val switchApp: MenuItem? = menuNav?.findItem(R.id.switchApp)
            if (switchApp != null)
                // Switch App is shown only when the login lists more than one app section.
                switchApp.isVisible = loginResponse.data?.loginData?.appSections!!.size > 1

            val attendance: MenuItem? = menuNav?.findItem(R.id.attendance)
            if (attendance != null)
                attendance.isVisible = loginResponse.data?.loginData?.user?.userAttendance.equals("Y", ignoreCase = true)

            val manager: MenuItem? = menuNav?.findItem(R.id.manager)
            val isAuditManager = loginResponse.data?.loginData?.user?.auditsManager
            // Manager is hidden only when auditsManager is "N". A null or any other value leaves
            // it as the menu defines it.
            if (isAuditManager.equals("N", ignoreCase = true) && manager != null)
                manager.isVisible = false

            val tasksEntry: MenuItem? = menuNav?.findItem(R.id.tasksEntry)
            if (tasksEntry != null)
                tasksEntry.isVisible = loginResponse.data?.loginData?.user?.userActivities.equals("Y", ignoreCase = true)

        }catch (e:Exception) {
            e.printStackTrace()
        }

        val switchTheme = findViewById<SwitchCompat>(R.id.switchTheme)
        // Ignored while bLoaded is false. On MainActivity or Dashboard the mode is saved at once
        // and LoginSelectionActivity is started with ConfigChanges "Y" and Checked. Other screens
        // ask for confirmation through dialog() first.
        switchTheme.setOnCheckedChangeListener { buttonView, isChecked ->
            if (bLoaded) {
                if (context is MainActivity || context is Dashboard) {
                    if (isChecked) {
                        bLoaded = false
                        drawerLayout?.closeDrawer(GravityCompat.START)
                        Common.setDarkMode(this@BaseActivity, "Y")
                    } else {
                        bLoaded = false
                        drawerLayout?.closeDrawer(GravityCompat.START)
                        Common.setDarkMode(this@BaseActivity, "N")
                    }
                    val intent2: Intent = Intent(context, LoginSelectionActivity::class.java)
                    intent2.putExtra("ConfigChanges", "Y")
                    intent2.putExtra("Checked", isChecked)
                    startActivity(intent2)
                }else {
                    dialog(isChecked);
                    bLoaded = false
                    drawerLayout?.closeDrawer(GravityCompat.START)
                }
            }
        }
        // Runs on the main looper 500 ms later, after the isChecked assignment below. That keeps
        // the initial state from reaching the listener as a change.
        val handler = Handler()
        handler.postDelayed({
            bLoaded = true
        }, 500)

        // An empty stored value means follow the system night mode. Otherwise "Y"
        // (case-insensitive) checks the switch.
        if (Common.getDarkMode(this).equals("", ignoreCase = true)) {
            switchTheme.isChecked =
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_NO
        } else {
            switchTheme.isChecked = Common.getDarkMode(this).equals("Y", ignoreCase = true)
        }

        // Keeps the screen on and lets it show over the lock screen. From O_MR1 the activity
        // methods are called as well as the window flags.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
                getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            } else {
                getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
        }catch (e:Exception) {
            e.printStackTrace()
        }

        try {
            // Returning here also skips the back-button wiring and the NEW_NOTIFICATION receiver
            // registration for MeasurementCalculationActivity.
            if (context is MeasurementCalculationActivity) {
                return
            }

            llBack = findViewById(R.id.llBack)

            // super refers to AppCompatActivity, so any onBackPressed override in a subclass is
            // not run by this button. StartAuditActivity also drops the current audit code.
            llBack?.setOnClickListener {
                if (context is StartAuditActivity) {
                    Common.auditCode = ""
                }
                super.onBackPressed()
            }
        }catch (e:Exception) {
            e.printStackTrace()
        }

        // Only in-app broadcasts with this action reach brNewNotification. onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            brNewNotification, IntentFilter(
               "NEW_NOTIFICATION"
            )
        )
    }

    /**
     * Asks for confirmation before applying a theme change outside MainActivity or Dashboard.
     * bLoaded is already false when this is shown.
     */
    fun dialog(checked:Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)

        val window: Window = Objects.requireNonNull(dialog.getWindow())!!
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val tvText = dialog.findViewById(R.id.tvText) as TextView
        tvText.text = getString(R.string.unsavedChanges)
        val btnNo = dialog.findViewById(R.id.btnNo) as View
        // Reverting the switch while bLoaded is false does not re-enter the listener. The gate
        // reopens 500 ms later.
        btnNo.setOnClickListener {
            val handler = Handler()
            handler.postDelayed({
                bLoaded = true
            }, 500)
            findViewById<SwitchCompat>(R.id.switchTheme).isChecked = !checked
            dialog.dismiss()
        }
        val btnYes = dialog.findViewById(R.id.btnYes) as View
        // Saves "Y" or "N", sets Common.isAuditStart, and restarts through LoginSelectionActivity
        // with the same extras as the direct path.
        btnYes.setOnClickListener {

            if (checked) {
                bLoaded = false
                drawerLayout?.closeDrawer(GravityCompat.START)
                Common.setDarkMode(this@BaseActivity, "Y")
            } else {
                bLoaded = false
                drawerLayout?.closeDrawer(GravityCompat.START)
                Common.setDarkMode(this@BaseActivity, "N")
            }
            Common.isAuditStart = true
            val intent: Intent = Intent(context, LoginSelectionActivity::class.java)
            intent.putExtra("ConfigChanges", "Y")
            intent.putExtra("Checked", checked)
            startActivity(intent)
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Search clears the audit code and opens SearchActivity. The four schedule screens also
     * finish, so they do not stay underneath it. Notification opens NotificationActivity unless
     * that screen is already showing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.search -> {
                Common.auditCode = ""
                startActivity(Intent(this, SearchActivity::class.java))
                if (context is ScheduleReportActivity || context is ScheduleAuditActivity || context is ScheduleStylePoActivity || context is ScheduleLineActivity) {
                    finish()
                }
                return true
            }
            R.id.notification -> {
                if (context !is NotificationActivity) {
                    startActivity(Intent(this, NotificationActivity::class.java))
                }
                return true
            }
        }
        // Other items, including the drawer toggle's home button, go to the default handling.
        return super.onOptionsItemSelected(item)
    }


    /**
     * ivAdd opens the schedule dialog except on the schedule screens themselves or when isVsn is
     * set. ivEmail resets audit state and goes to the home screen.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivAdd -> {
                if (context !is vScheduleActivity && context !is ScheduleReportActivity && context !is ScheduleStylePoActivity && context !is ScheduleLineActivity && context !is ScheduleAuditActivity) {
                    if (!Common.isVsn) {
                        Common.dialogSchedule(this)
                    }
                }
            }

            R.id.ivEmail -> {
                Common.auditCode = ""
                Common.isPastAuditCalled = false
                var intent: Intent = Intent(this, MainActivity::class.java)
                if (Common.isVsn) {
                    intent = Intent(context, Dashboard::class.java)
                }
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }
    }

    /**
     * Search is hidden only for Protoware. Notification uses a custom action view, which needs its
     * own click handler.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_toolbar, menu)
        val notification: MenuItem = menu.findItem(R.id.notification)
        val search: MenuItem = menu.findItem(R.id.search)
        if (Common.isProtoware) {
            search.isVisible = false
        }else{
            search.isVisible = true
        }

        // Taps on a custom action view are not delivered to onOptionsItemSelected by themselves,
        // so the listener below forwards them.
        val actionView = notification.actionView!!
        tvNotification = actionView.findViewById(R.id.tvNotification)
        // Called here because tvNotification stays null until the menu is inflated, so earlier
        // setupBadge calls do nothing.
        setupBadge()

        actionView.setOnClickListener {
            onOptionsItemSelected(notification)
        }

        return true
    }

    /**
     * Hides the badge when the count is 0. Otherwise it shows the count capped at 99, so 150
     * unread items display "99". Visibility is set only when it actually changes.
     */
    fun setupBadge() {
        if (tvNotification != null) {
            if (Common.notificationCount == 0) {
                if (tvNotification?.visibility != View.GONE) tvNotification?.visibility =
                    View.GONE
            } else {
                tvNotification?.text =
                    Integer.toString(Math.min(Common.notificationCount, 99))
                if (tvNotification?.visibility != View.VISIBLE) tvNotification?.visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * Throttles fetching. It skips when a fetch is already flagged or NotificationActivity is
     * showing, and it needs at least 60 s since the last successful load. With the last load at t,
     * a resume at t+30000 skips and one at t+61000 fetches.
     */
    private fun getNewNotifications() {
        if (!Common.isNotificationCall && context !is NotificationActivity) {
            if (System.currentTimeMillis() > Common.lNotificationsCall + 60000) {
                getNotifications()
            }
        }
    }

    /**
     * Posts an empty form to the notifications endpoint through API.POST and OkHttp. The reply is
     * handled on the UI thread.
     */
    private fun getNotifications() {
        // Cleared before the request is sent, so a broadcast arriving meanwhile does not start a
        // second fetch through that flag.
        Common.isNotificationCall = false
        val apiURL = "quonda/notifications.php"

        val values = ContentValues()
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        val request: Request? = API.POST(applicationContext, apiURL, values)
        // request!! throws if API.POST returns null.
        client.newCall(request!!)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("sResponse1", " : $e")
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // Read on OkHttp's background thread. A response body can be read only once,
                    // so the string is kept and parsed twice below.
                    val sResponse = response.body!!.string()
                    Log.e("response", sResponse)

                    this@BaseActivity.runOnUiThread {
                        try {
                            Common.isNotificationCall = false
                            if (Common.isCommentNotificationCall) Common.isCommentNotificationCall =
                                false
                            // Gson reads only status and logout. Status 200 leads on to walking
                            // data.notificationsData.notifications with JSONObject.
                            val resMsg = Gson().fromJson(sResponse, KeyValue::class.java)
                            if (resMsg.status == 200) {
                                val jsonObject = JSONObject(sResponse)
                                val jsonArray: JSONArray = jsonObject.getJSONObject("data")
                                    .getJSONObject("notificationsData")
                                    .getJSONArray("notifications")

                                try {
                                    // Stores the server's logout marker. onResume logs out after 5
                                    // s when it is non-empty.
                                    Common.LOGOUT = resMsg.logout
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                // Each entry is stored through Common.addNotification. A missing
                                // key throws JSONException, which the outer catch logs; later
                                // entries, the timestamp and the badge update are then skipped.
                                val length: Int = jsonArray.length()
                                for (i in 0 until length) {
                                    Common.addNotification(
                                        context,
                                        jsonArray.getJSONObject(i).getString("id"),
                                        jsonArray.getJSONObject(i).getString("auditCode"),
                                        jsonArray.getJSONObject(i).getString("type"),
                                        jsonArray.getJSONObject(i).getString("notification"),
                                        jsonArray.getJSONObject(i).getString("dateTime"),
                                        jsonArray.getJSONObject(i).getString("mentions"),
                                        jsonArray.getJSONObject(i).getString("picture"),
                                        jsonArray.getJSONObject(i).getString("name")
                                    )
                                }
                                // Updated only here, so after a failed or non-200 fetch the next
                                // onResume tries again.
                                Common.lNotificationsCall = System.currentTimeMillis()
                                Common.notificationCount =
                                    Common.unreadNotifications(
                                        applicationContext
                                    )
                                setupBadge()
                            }
                        } catch (e: java.lang.Exception) {
                            Log.e("Exception --", e.toString())
                        }
                    }
                }
            })
    }

    /**
     * An empty "User" preference finishes the screen. finish() does not return, so the sync and
     * badge steps still run.
     */
    override fun onResume() {
        super.onResume()

        val prefs = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
        try {
            val auth = prefs.getString("User", "")!!
            if (auth.equals("", ignoreCase = true)) {
                finish()
            }
        }catch (e:Exception) {
            e.printStackTrace()
        }

        // Starts a new audit sync, after clearing queued requests, only when the final sync
        // service is not running.
        if (!Common.isFinalServiceRunning) {
            Common.alRequests.clear()
            Common.syncAudits(this)
        }
        // Recounted from stored notifications, so the badge is right even when no fetch happens.
        Common.notificationCount = Common.unreadNotifications(applicationContext)
        setupBadge()
        getNewNotifications()

        // A non-empty LOGOUT signs out after 5 s on every screen except DefectSubmitionActivity.
        if (context !is DefectSubmitionActivity) {
            if (Common.LOGOUT != "") {
                val handler = Handler()
                handler.postDelayed({
                    Common.logout(this@BaseActivity)
                }, 5000)
            }
        }
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy. The receiver is an inner object that references
        // this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brNewNotification)
        super.onDestroy()
    }

    /**
     * Fetches when either flag is set. If both are set, the first call clears isNotificationCall
     * but not isCommentNotificationCall, so two requests go out. The second response clears the
     * comment flag.
     */
    private val brNewNotification: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent,
        ) {
            try {
                if (Common.isNotificationCall) getNotifications()
                if (Common.isCommentNotificationCall) {
                    getNotifications()
                    return
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

}
