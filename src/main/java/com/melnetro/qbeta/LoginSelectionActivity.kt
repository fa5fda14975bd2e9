/*
 * Reads the signed-in user's app sections and either forwards straight to the home of the only
 * enabled section or shows a two-column grid of section tiles to pick from. onCreate applies the
 * language and layout, and resets the shared Common section flags unless the activity is being
 * re-created for a theme switch. It then runs init, which fills the five "Y"/"N" fields and the
 * grid, then autoStartActivity, which routes from those fields, then event, which wires the fixed
 * tiles. Every route into a section first sets the Common.isQmip/isVman/isProtoware/isVsn flags,
 * and onConfigurationChanged reads those same flags back to relaunch the active home.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView

import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.NpaGridLayoutManager
import com.melnetro.qbeta.vsn.Dashboard

import java.util.ArrayList

/**
 * Section-picker screen; the inner adapter and holder reach its intent and startActivity through
 * this@LoginSelectionActivity.
 */
class LoginSelectionActivity : AppCompatActivity() {

    /**
     * Grid of section tiles; bound in init to RvSectionsAdapter.
     */
    var rvSections: RecyclerView? = null
    var tvTitle: TextView? = null
    var tvTitleReg: TextView? = null
    /**
     * Set to the activity itself at construction, so intents and toasts can use it from inner
     * classes and lambdas.
     */
    val context: Context = this
    /**
     * Time in milliseconds of the last back press that only showed the hint toast; 0 until the
     * first press.
     */
    private var backPressedTime: Long = 0
    /**
     * Section flags hold "Y" or "N" and start at "N"; only init turns them to "Y", from the
     * login's app sections, and autoStartActivity compares them case-insensitively.
     */
    var sProtoware = "N"
    var sQuonda = "N"
    var sVSN = "N"
    var sQmip = "N"
    var sVman = "N"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Common.setLanguage(context)

        setContentView(R.layout.activity_login_selection)

        // An intent carrying "ConfigChanges" means this start is a theme-switch restart, so the
        // previously active section is kept; any other start clears every section flag.
        if (!intent.hasExtra("ConfigChanges")) {
            Common.isQmip = false
            Common.isVman = false
            Common.isProtoware = false
            Common.isVsn = false
            Common.isThemeSwitch = true
        }

        // init must run before autoStartActivity, because the routing depends on the section
        // fields that init fills.
        init()

        autoStartActivity()

        event()
    }

    /**
     * Relaunches the home of the section that Common marks active, checked in the order Protoware,
     * VSN, VMAN, then everything else, including QMIP, which falls into the default branch. Every
     * branch except VSN passes Common.auditCode as the "Resume" extra.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (Common.isProtoware) {
            Common.isQmip = false
            Common.isVman = false
            Common.isProtoware = true
            Common.isVsn = false

            val intent = Intent(this, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("Resume", Common.auditCode)
            startActivity(intent)
        } else if (Common.isVsn) {
            Common.isQmip = false
            Common.isVman = false
            Common.isProtoware = false
            Common.isVsn = true

            val intent = Intent(this, Dashboard::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else if (Common.isVman) {
            Common.isQmip = false
            Common.isVman = true
            Common.isProtoware = false
            Common.isVsn = false

            val intent = Intent(this, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("Resume", Common.auditCode)
            startActivity(intent)
        } else {
            // Default branch: all flags false selects the section that MainActivity shows when no
            // flag is set, the same state the Quonda tile produces.
            Common.isQmip = false
            Common.isVman = false
            Common.isProtoware = false
            Common.isVsn = false

            val intent = Intent(context, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // Only the default route resets isPastAuditCalled, matching the Quonda tile and the
            // Quonda-only auto start.
            Common.isPastAuditCalled = false
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("Resume", Common.auditCode)
            startActivity(intent)
        }
    }

    /**
     * Click handlers for the fixed section tiles; each sets at most one Common section flag true
     * and opens that section's home. Unlike autoStartActivity and the grid adapter, these do not
     * forward "AuditCode" or "Action" extras and do not finish this screen.
     */
    private fun event() {
        // The QMIP tile changes no flags and opens nothing; it only shows the in-development
        // toast.
        findViewById<View>(R.id.llQmip).setOnClickListener {
            Common.showToast(context, resources.getString(R.string.isInDevelopment))
        }

        findViewById<View>(R.id.llVman).setOnClickListener {
            Common.isQmip = false
            Common.isVman = true
            Common.isProtoware = false
            Common.isVsn = false

            val intent = Intent(this, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        // All four flags false is how the Quonda section is chosen in MainActivity.
        findViewById<View>(R.id.ivQuonda).setOnClickListener {
            Common.isQmip = false
            Common.isVman = false
            Common.isProtoware = false
            Common.isVsn = false
            Common.isPastAuditCalled = false

            val intent = Intent(context, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        findViewById<View>(R.id.ivProtoware).setOnClickListener {
            Common.isQmip = false
            Common.isVman = false
            Common.isProtoware = true
            Common.isVsn = false

            val intent = Intent(this, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        findViewById<View>(R.id.llVSN).setOnClickListener {
            Common.isQmip = false
            Common.isVman = false
            Common.isProtoware = false
            Common.isVsn = true

            val intent = Intent(this, Dashboard::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        // Signing out is left entirely to Common.logout.
        findViewById<View>(R.id.tvSignout).setOnClickListener {
            Common.logout(this)
        }
    }

    private fun setVisibilities() {

        if (sQuonda.equals("Y", ignoreCase = true)) {
            findViewById<View>(R.id.llQuonda).visibility = View.VISIBLE
        } else
            findViewById<View>(R.id.llQuonda).visibility = View.GONE

        if (sProtoware.equals("Y", ignoreCase = true)) {
            findViewById<View>(R.id.llProtoware).visibility = View.VISIBLE
        } else
            findViewById<View>(R.id.llProtoware).visibility = View.GONE

        if (sVSN.equals("Y", ignoreCase = true)) {
            findViewById<View>(R.id.llVSN).visibility = View.VISIBLE
        } else
            findViewById<View>(R.id.llVSN).visibility = View.GONE

        if (sQmip.equals("Y", ignoreCase = true)) {
            findViewById<View>(R.id.llQmip).visibility = View.VISIBLE
        } else
            findViewById<View>(R.id.llQmip).visibility = View.GONE

        if (sVman.equals("Y", ignoreCase = true)) {
            findViewById<View>(R.id.llVman).visibility = View.VISIBLE
        } else
            findViewById<View>(R.id.llVman).visibility = View.GONE

        if (sQuonda.equals("N", ignoreCase = true) &&
            sProtoware.equals("N", ignoreCase = true) &&
            sVSN.equals("N", ignoreCase = true)
        ) {
            findViewById<View>(R.id.tvSelection).visibility = View.GONE
        }
    }

    /**
     * Forwards only when exactly one section field is "Y" and the other four are "N". For example
     * sQuonda="Y" with the rest "N" opens MainActivity with the notification extras and finishes.
     * With sQuonda="Y" and sVSN="Y" no branch matches, so nothing is launched and the grid stays
     * visible.
     */
    private fun autoStartActivity() {
        // Set when the launched screen already received the notification extras
        var sEdit = false

        if (sQuonda.equals("Y", ignoreCase = true) &&
            sProtoware.equals("N", ignoreCase = true) &&
            sVSN.equals("N", ignoreCase = true) &&
            sQmip.equals("N", ignoreCase = true) &&
            sVman.equals("N", ignoreCase = true)
        ) {
            Common.isQmip = false
            Common.isVman = false
            Common.isProtoware = false
            Common.isVsn = false

            val intent = Intent(context, MainActivity::class.java)
            if (this.intent.hasExtra("AuditCode")) {
                // Precondition: when "AuditCode" is present, "Action" must be present too, because
                // both are read with !! and a null throws.
                intent.putExtra("AuditCode", this.intent.getStringExtra("AuditCode")!!)
                intent.putExtra("Action", this.intent.getStringExtra("Action")!!)
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            Common.isPastAuditCalled = false
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()

            sEdit = true
        } else if (sQuonda.equals("N", ignoreCase = true) &&
            sProtoware.equals("N", ignoreCase = true) &&
            sVSN.equals("Y", ignoreCase = true) &&
            sQmip.equals("N", ignoreCase = true) &&
            sVman.equals("N", ignoreCase = true)
        ) {
            // The VSN-only route opens Dashboard without the notification extras and leaves sEdit
            // false, so the notification handling below still runs.
            Common.isQmip = false
            Common.isVman = false
            Common.isProtoware = false
            Common.isVsn = true

            val intent = Intent(this, Dashboard::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        } else if (sQuonda.equals("N", ignoreCase = true) &&
            sProtoware.equals("N", ignoreCase = true) &&
            sVSN.equals("N", ignoreCase = true) &&
            sQmip.equals("Y", ignoreCase = true) &&
            sVman.equals("N", ignoreCase = true)
        ) {
            // The QMIP-only case sets isQmip but opens nothing; the user stays on this screen with
            // a toast.
            Common.isQmip = true
            Common.isVman = false
            Common.isProtoware = false
            Common.isVsn = false

            Common.showToast(context, resources.getString(R.string.isInDevelopment))
        } else if (sQuonda.equals("N", ignoreCase = true) &&
            sProtoware.equals("N", ignoreCase = true) &&
            sVSN.equals("N", ignoreCase = true) &&
            sQmip.equals("N", ignoreCase = true) &&
            sVman.equals("Y", ignoreCase = true)
        ) {
            Common.isQmip = false
            Common.isVman = true
            Common.isProtoware = false
            Common.isVsn = false

            val intent = Intent(this, MainActivity::class.java)
            if (this.intent.hasExtra("AuditCode")) {
                intent.putExtra("AuditCode", this.intent.getStringExtra("AuditCode")!!)
                intent.putExtra("Action", this.intent.getStringExtra("Action")!!)
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()

            sEdit = true
        } else if (sQuonda.equals("N", ignoreCase = true) &&
            sProtoware.equals("Y", ignoreCase = true) &&
            sVSN.equals("N", ignoreCase = true) &&
            sQmip.equals("N", ignoreCase = true) &&
            sVman.equals("N", ignoreCase = true)
        ) {
            Common.isQmip = false
            Common.isVman = false
            Common.isProtoware = true
            Common.isVsn = false

            val intent = Intent(this, MainActivity::class.java)
            if (this.intent.hasExtra("AuditCode")) {
                intent.putExtra("AuditCode", this.intent.getStringExtra("AuditCode")!!)
                intent.putExtra("Action", this.intent.getStringExtra("Action")!!)
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()

            sEdit = true
        }

        // This view is hidden on every start, whichever branch ran above.
        findViewById<View>(R.id.llQmipHide).visibility = View.GONE

        // Handles a notification start only if no branch above already passed the extras on, no
        // chat is open, and "AuditCode" is present. "Action" chooses the target: "AuditSync" opens
        // OverAllStatsActivity with Type=false, "Comment" opens ChatActivity, and "AuditSchedule"
        // or "AuditReSchedule" opens MainActivity and finishes. Any other value opens nothing.
        if (!sEdit) if (!Common.isChatOpen) if (intent.hasExtra("AuditCode")) if (intent.getExtras() != null) {
            // Kotlin's nullable String.equals returns false for a null receiver, so a missing
            // "Action" fails every test instead of throwing.
            if (intent.getStringExtra("Action").equals("AuditSync", ignoreCase = true)) {
                // The local val shadows the activity's intent, which is why this.intent is used to
                // read the incoming extras.
                val intent = Intent(applicationContext, OverAllStatsActivity::class.java)
                intent.putExtra("Type", false)
                intent.putExtra("AuditCode", this.intent.getStringExtra("AuditCode")!!)
                startActivity(intent)
            } else if (intent.getStringExtra("Action").equals("Comment", ignoreCase = true)) {
                val mIntent = Intent(context, ChatActivity::class.java)
                mIntent.putExtra("AuditCode", this.intent.getStringExtra("AuditCode")!!)
                startActivity(mIntent)
            } else if (intent.getStringExtra("Action")
                    .equals("AuditReSchedule", ignoreCase = true) ||
                intent.getStringExtra("Action").equals("AuditSchedule", ignoreCase = true)
            ) {
                val intent = Intent(this, MainActivity::class.java)
                if (this.intent.hasExtra("AuditCode")) {
                    intent.putExtra("AuditCode", this.intent.getStringExtra("AuditCode")!!)
                    intent.putExtra("Action", this.intent.getStringExtra("Action")!!)
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Common.autoLogout runs before any view or login data is read; the method then sets the
     * titles, builds the section list and applies the theme for theme-switch restarts.
     */
    private fun init() {
        Common.autoLogout(this)

        rvSections = findViewById(R.id.rvSections)
        findViewById<ImageView>(R.id.ivQmip).setColorFilter(Color.parseColor("#7d8492"))
        tvTitle = findViewById(R.id.tvTitle)
        tvTitleReg = findViewById(R.id.tvTitleReg)

        tvTitle?.setText(getString(R.string.sourcepro))
        // "&#174;" renders a superscript registered-trademark sign next to each module title.
        tvTitleReg?.setText(Html.fromHtml("<sup>&#174;</sup>"))
        findViewById<TextView>(R.id.tvVSN).setText(getString(R.string.vsn))
        findViewById<TextView>(R.id.tvVSNReg).setText(Html.fromHtml("<sup>&#174;</sup>"))
        findViewById<TextView>(R.id.tvQmip).setText("QMIP")
        findViewById<TextView>(R.id.tvQmipReg).setText(Html.fromHtml("<sup>&#174;</sup>"))
        findViewById<TextView>(R.id.tvVman).setText("VMAN")
        findViewById<TextView>(R.id.tvVmanReg).setText(Html.fromHtml("<sup>&#174;</sup>"))
        findViewById<TextView>(R.id.tvQuondaReg).setText(Html.fromHtml("<sup>&#174;</sup>"))
        findViewById<TextView>(R.id.tvProtowareReg).setText(Html.fromHtml("<sup>&#174;</sup>"))

        val data = Common.getLoginData(context)

        val alInfo = ArrayList<Information>()

        // appSections is read with !!, so a null list throws. An empty list leaves every field "N"
        // and the grid empty.
        for (item in data.data?.loginData?.appSections!!) {
            // Quonda, Protoware and VSN are matched by id, while QMIP and VMAN are matched by a
            // case-insensitive name. For example, an item with id 4 named "vman" sets only sVman.
            // Every item becomes a tile whether or not it matched.
            if (item.id == 1) sQuonda = "Y"
            if (item.id == 2) sProtoware = "Y"
            if (item.id == 3) sVSN = "Y"
            if (item.name.equals("Qmip", true)) sQmip = "Y"
            if (item.name.equals("Vman", true)) sVman = "Y"

            val objInfo = Information()
            objInfo.id = item.id
            objInfo.name = item.name
            alInfo.add(objInfo)
        }

        val adapter =
            RvSectionsAdapter(context, alInfo)
        // Two tiles per row.
        rvSections?.layoutManager = NpaGridLayoutManager(context, 2)
        rvSections?.adapter = adapter
        // Nested scrolling is off, so scrolling is left to the enclosing layout.
        rvSections?.setNestedScrollingEnabled(false)

        // Only a theme-switch restart changes the night mode: "Checked"=true forces dark and false
        // or missing forces light, through AppCompat's app-wide default.
        if (intent.hasExtra("ConfigChanges")) {
            if (intent.getBooleanExtra("Checked", false)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
    }

    /**
     * Binds each Information (id and name) from init to one tile; the id picks both the icon and
     * the screen a tap opens.
     */
    inner class RvSectionsAdapter(
        var context: Context,
        var alData: ArrayList<Information>
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return viewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_sections_item, parent, false)
            )
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
        ) {

            val itemViewHolder = holder as viewHolder

            itemViewHolder.tvSection.setText(alData[position].name)
            itemViewHolder.tvSectionReg.setText(Html.fromHtml("<sup>&#174;</sup>"))

            // Ids 1 to 5 each pick an icon; any other id sets none, so the holder keeps whatever
            // image it already had.
            when (alData[position].id) {
                1 -> itemViewHolder.ivSection.setImageResource(R.drawable.icon_quonda_reg)
                2 -> itemViewHolder.ivSection.setImageResource(R.drawable.icon_protoware)
                3 -> itemViewHolder.ivSection.setImageResource(R.drawable.icon_vsn_reg)
                4 -> itemViewHolder.ivSection.setImageResource(R.drawable.icon_vman)
                5 -> itemViewHolder.ivSection.setImageResource(R.drawable.icon_qmip)
            }

            // The target defaults to MainActivity. Id 3 retargets it to Dashboard, and id 5 only
            // shows a toast and returns. An id outside 1 to 5 launches MainActivity with the
            // Common flags left as they were.
            holder.itemView.setOnClickListener {
                val intent = Intent(this@LoginSelectionActivity, MainActivity::class.java)

                when (alData[position].id) {
                    1 -> {
                        Common.isQmip = false
                        Common.isVman = false
                        Common.isProtoware = false
                        Common.isVsn = false
                        Common.isPastAuditCalled = false
                    }
                    2 -> {
                        Common.isQmip = false
                        Common.isVman = false
                        Common.isProtoware = true
                        Common.isVsn = false
                    }
                    3 -> {
                        Common.isQmip = false
                        Common.isVman = false
                        Common.isProtoware = false
                        Common.isVsn = true
                        // VSN opens its own home, the dashboard, instead of MainActivity.
                        intent.setClass(this@LoginSelectionActivity, Dashboard::class.java)
                    }
                    4 -> {
                        Common.isQmip = false
                        Common.isVman = true
                        Common.isProtoware = false
                        Common.isVsn = false
                    }
                    5 -> {
                        Common.showToast(context, resources.getString(R.string.isInDevelopment))

                        return@setOnClickListener
                    }
                }

                // Passes any notification extras on to the chosen screen, with the same rule as
                // autoStartActivity that "Action" must exist when "AuditCode" does.
                if (this@LoginSelectionActivity.intent.hasExtra("AuditCode")) {
                    intent.putExtra(
                        "AuditCode", this@LoginSelectionActivity.intent.getStringExtra(
                            "AuditCode"
                        )!!
                    )
                    intent.putExtra(
                        "Action", this@LoginSelectionActivity.intent.getStringExtra(
                            "Action"
                        )!!
                    )
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
        }

        /**
         * One tile per section built in init.
         */
        override fun getItemCount(): Int {
            return alData.size
        }
    }

    /**
     * Holds the tile's icon, name and trademark views so they are looked up once per holder rather
     * than on each bind.
     */
    inner class viewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var ivSection: ImageView = view.findViewById(R.id.ivSection)
        var tvSection: TextView = view.findViewById(R.id.tvSection)
        var tvSectionReg: TextView = view.findViewById(R.id.tvSectionReg)
    }

    override fun onBackPressed() {
        // Condition to identify if back pressed first time or second time
        val currentTime = System.currentTimeMillis()
        // A second press within 2000 ms exits. For example, a press at t=10000 only arms the
        // timer; a press at 11500 (1500 apart) leaves, while a press at 12500 (2500 apart) re-arms
        // instead. Because backPressedTime starts at 0, the first press always just shows the
        // toast.
        if (currentTime - backPressedTime > 2000) {
            backPressedTime = currentTime
            Common.showToast(context, getString(R.string.backAgain))
            return
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()

        // Reads the "Info" preferences, which hold the signed-in user and the stored version code.
        val editor = getSharedPreferences("Info", Context.MODE_PRIVATE)
        val version = editor.getString("VersionCode", "")

        try {
            Common.sUser = editor.getString("User", "")!!

            // Common.sUser is refreshed before finishActivity and the version check, so both see
            // the current user.
            Common.finishActivity(this)

            // Signs out when the intent's "VersionCode" differs case-insensitively from the stored
            // one. String.valueOf turns a null extra into "null", which only matches a stored
            // value of "null".
            if (intent.hasExtra("VersionCode")) if (!java.lang.String.valueOf(
                    intent.getStringExtra(
                        "VersionCode"
                    )
                ).equals(version, true)
            )
                Common.signout(this)
        } catch (e: Exception) {
            // Any exception here is printed and otherwise ignored, so resume carries on.
            e.printStackTrace()
        }
    }
}
