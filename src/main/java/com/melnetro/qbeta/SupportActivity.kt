/*
 * Loads support data with one asynchronous POST to "app.php" and shows it in three tabs: open
 * tickets, closed tickets and a create-ticket page. getData shows a progress dialog, sends the
 * request with OkHttp, and on the UI thread parses the body with Gson into SupportModel. The raw
 * body is kept in sResponse and passed to each tab fragment when the pager adapter creates it; on
 * a later load the existing ticket fragments are refreshed instead. Common.refreshSupport is
 * cleared on create and set after a parsed response, so a later onResume restarts the activity to
 * reload. The nested classes mirror the JSON fields.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.BasicModel
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class SupportActivity : BaseActivity() {

    /**
     * Stays null until the first status-200 response, and getData uses that to choose between
     * building the tabs and refreshing the fragments that already exist.
     */
    private var objViewPager: ViewPager? = null

    /**
     * Raw JSON of the last response. It is assigned before the adapter is attached because getItem
     * passes it to each new fragment.
     */
    private var sResponse: String = ""

    /**
     * Set at the start of getData so the onResume that follows onCreate does not send a second
     * request for the same launch.
     */
    private var bDataRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_support)

        // Without network no request is made here; onResume then shows the offline panel and
        // requests the data once the network is back.
        if (Common.isNetworkAvailable(baseContext))
            getData()

        // The response sets this flag to true later, on another thread, so the first onResume sees
        // false, and only a later return to the activity triggers a restart.
        Common.refreshSupport = false
    }

    private fun getData() {

        bDataRequested = true

        val objProgressBox = ProgressBox()

        try {
            objProgressBox.show(this)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        val request = API.POST(applicationContext, "app.php", null, true)

        client.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

                // A failed call only closes the dialog and logs the error. bDataRequested stays
                // true, so onResume will not request the data again.
                runOnUiThread {
                    try {
                        objProgressBox!!.dialog.hide()
                        objProgressBox!!.dialog.dismiss()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }

                Log.e("sResponse1", " : $e")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {

                val responseBody = response.body!!
                // string() reads the whole body on OkHttp's background thread, and only the
                // resulting text is handed to the UI thread.
                val sResponse1 = responseBody.string()

                Log.e("response", sResponse1)

                runOnUiThread {

                    try {

                        sResponse = sResponse1

                        val sModel = Gson().fromJson(sResponse1, SupportModel::class.java)

                        // Any other status shows the server message, but refreshSupport is still
                        // set and the dialog is still closed.
                        if (sModel.status == 200) {

                            if (objViewPager == null) {
                                try {
                                    objViewPager = findViewById<View>(R.id.vpTabs) as ViewPager
                                    objViewPager!!.adapter = SupportAdapter(supportFragmentManager)
                                    // Three pages on each side is enough to keep all three tabs
                                    // alive, so their fragments and tags persist while the user
                                    // switches tabs.
                                    objViewPager!!.offscreenPageLimit = 3

                                    val objTabLayout = findViewById<TabLayout>(R.id.tlTabs)
                                    objTabLayout.setupWithViewPager(objViewPager)
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            } else {
                                try {
                                    // FragmentPagerAdapter tags its fragments
                                    // "android:switcher:<pager id>:<position>", so position 0 is
                                    // the open list and position 1 the closed list, refreshed with
                                    // the same labels getItem gave them.
                                    var objFragment1: Fragment? = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.vpTabs}:0")

                                    if (objFragment1 != null) {
                                        objFragment1 = objFragment1 as SupportTicketsFragment
                                        objFragment1.refreshList("Open")
                                    }

                                    objFragment1 = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.vpTabs}:1")

                                    if (objFragment1 != null) {
                                        objFragment1 = objFragment1 as SupportTicketsFragment
                                        objFragment1.refreshList("Close")
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }

                            }

                        } else
                            Common.showToast(context, sModel.message)

                        Common.refreshSupport = true

                        try {
                            objProgressBox!!.dialog.hide()
                            objProgressBox!!.dialog.dismiss()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                    } catch (ex: Exception) {

                        // Any exception while parsing or updating, such as malformed JSON, closes
                        // the dialog, shows a generic error and finishes the activity.
                        try {
                            objProgressBox!!.dialog.hide()
                            objProgressBox!!.dialog.dismiss()
                        } catch (exe: Exception) {
                            exe.printStackTrace()
                        }

                        Common.showToast(context, getString(R.string.error))
                        finish()
                        ex.printStackTrace()
                    }

                }
            }
        })


    }

    override fun onResume() {
        super.onResume()

        if (!Common.isNetworkAvailable(baseContext)) {
            findViewById<View>(R.id.llTabs).visibility = View.GONE
            findViewById<View>(R.id.llInternet).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.llTabs).visibility = View.VISIBLE
            findViewById<View>(R.id.llInternet).visibility = View.GONE

            // Reloading is done by restarting the activity, which builds a new pager from a fresh
            // response.
            if (Common.refreshSupport) {
                finish()
                startActivity(Intent(this, SupportActivity::class.java))
            } else if (!bDataRequested) {
                getData()
            }
        }
    }

    /**
     * Switches to the open-tickets tab, then restarts the activity when online to reload the data;
     * offline it only switches the tab.
     */
    fun updateTickets() {
        (findViewById<View>(R.id.vpTabs) as ViewPager).currentItem = 0

        if (Common.isNetworkAvailable(baseContext)) {
            finish()
            startActivity(Intent(context, SupportActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Activity results are forwarded to the create-ticket fragment at pager position 2 before
        // the superclass handles them.
        val objFragment = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.vpTabs}:2")

        if (objFragment != null) {
            objFragment.onActivityResult(requestCode, resultCode, data)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * fm!! throws when no FragmentManager is given; the adapter always reports exactly three
     * pages.
     */
    inner class SupportAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm!!) {

        /**
         * The order of the titles must match the positions used in getItem.
         */
        private val sTabTitles = arrayOf(getString(R.string.openTickets), getString(R.string.closedTickets), getString(R.string.createTicket))

        /**
         * getItem builds both fragment kinds on every call and returns one: position 0 gives
         * newInstance(1, "Open", ...), 1 gives newInstance(2, "Close", ...), and 2 gives the
         * create page.
         */
        override fun getItem(position: Int): Fragment {

            val objNewFragment = SupportNewFragment()
            val objTicketFragment = SupportTicketsFragment()

            if (position == 2)
                return objNewFragment.newInstance(sResponse)

            return objTicketFragment.newInstance(position + 1, if (position == 0) "Open" else "Close", sResponse)!!
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return sTabTitles[position]
        }

        override fun getCount(): Int {
            return 3
        }
    }

    /**
     * status and message come from BasicModel; data holds the payload that the fragments read from
     * the raw JSON.
     */
    class SupportModel : BasicModel() {
        @SerializedName("data")
        var data: Data? = null

    }

    /**
     * supportData carries the form choices and ticket lists, while ticketData holds a single
     * ticket.
     */
    class Data {
        @SerializedName("supportData")
        var supportData: SupportData? = null

        @SerializedName("ticketData")
        var ticketData: TicketData? = null
    }

    /**
     * The subjects and departments lists use NameId; the priorities and ticket lists use
     * NameAndId.
     */
    class SupportData {
        @SerializedName("subjects")
        var subjects: List<NameId>? = null

        @SerializedName("priorities")
        var priorities: List<NameAndId>? = null

        @SerializedName("departments")
        var departments: List<NameId>? = null

        @SerializedName("openTickets")
        var openTickets: List<NameAndId>? = null

        @SerializedName("closedTickets")
        var closedTickets: List<NameAndId>? = null

    }

    /**
     * Gson maps these unannotated properties by their own names, so they must match the JSON keys
     * exactly.
     */
    class NameId {
        var name: String? = null
        var departmentId: Int? = null
        var id: Int? = null
    }

    /**
     * One shape shared by tickets, history entries and attachments, which is why attachments can
     * nest the same type.
     */
    class NameAndId {
        var id: String? = null
        var message: String? = null
        var priority: String? = null
        var subject: String? = null
        var department: String? = null
        var name: String? = null

        var dateTime: String? = null
        var waiting: String? = null
        var replied: String? = null
        var type: String? = null

        var created: String? = null
        var user: String? = null

        @SerializedName("attachments")
        var attachments: List<NameAndId>? = null
    }

    /**
     * history lists the replies on the ticket as NameAndId entries, and attachments lists its
     * files.
     */
    class TicketData {
        var id: String? = null
        var message: String? = null
        var priority: String? = null
        var subject: String? = null
        var department: String? = null
        var replied: String? = null
        var waiting: String? = null
        var closed: String? = null
        var created: String? = null


        @SerializedName("history")
        var history: List<NameAndId>? = null

        @SerializedName("attachments")
        var attachments: List<NameAndId>? = null
    }
}
