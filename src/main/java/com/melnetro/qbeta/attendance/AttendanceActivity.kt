/*
 * Records a user's daily attendance check-in and check-out as JSON files in a per-day audit
 * directory, and shows buttons that match the day's state. onCreate starts a location request. Its
 * result fills the latitude, longitude and address fields, which both write paths copy into their
 * records and which decide whether the buttons are usable. On each resume, checkAttendance takes
 * today's times from shared preferences and from in.txt/out.txt. When neither file exists it asks
 * attendance.php for the times; otherwise it builds an equivalent response locally, and then picks
 * one of three button layouts. Check-in and check-out write files and preferences in a background
 * lambda, and on success pass the activity to Common.syncAudits.
 */
package com.melnetro.qbeta.attendance

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.melnetro.qbeta.API
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.TabAudits
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import mumayank.com.airlocationlibrary.AirLocation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * The layout must provide btnCheckIn, btnCheckOut, btnCheck, btnStatus and llCheck. Every handler
 * looks these up by id and casts the result, so a missing or differently typed view fails at the
 * cast.
 */
class AttendanceActivity : BaseActivity() {
    private var airLocation: AirLocation? = null
    private var refreshLocation = false
    /**
     * Coordinates are kept as strings and stay empty until the first location fix. checkAttendance
     * uses an empty sLongitude to disable the buttons and show "Reading Location ...".
     */
    private var sLatitude = ""
    private var sLongitude = ""
    /**
     * Holds the coordinates with HTML degree entities, plus a "<br />" and a place name when one
     * is found. It is written into every in/out record as is.
     */
    private var sAddress = ""
    /**
     * Today's date as yyyy-MM-dd in Common.TIME_ZONE. onResume, checkIn, checkOut and
     * checkAttendance each recompute it, so a day change selects a new audit directory.
     */
    private var sToday = ""

    /**
     * checkAttendance shows this dialog only when the network is available, and closes it at the
     * end of its failure, server-reply and local paths.
     */
    var progressBox = ProgressBox()
    /**
     * The location fields are cleared before a fix is requested. Until onSuccess runs, any record
     * gets empty coordinates and checkAttendance shows the waiting labels.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_attendance)
        sLatitude = ""
        sLongitude = ""
        sAddress = ""
        checkLocation()
    }

    /**
     * Starts a location request. Success stores the fix and unlocks the buttons; failure closes
     * the activity, so the screen cannot be used without a position.
     */
    private fun checkLocation() {

        // The fix can arrive before or after checkAttendance has laid out the buttons. The label
        // swaps in onSuccess cover the case where it arrives after.
        airLocation = AirLocation(this, true, true, object : AirLocation.Callbacks {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(location: Location) {
                sLatitude = location.latitude.toString()
                sLongitude = location.longitude.toString()
                // Looks up a place name for the coordinates. An empty result leaves only the
                // coordinates in the address.
                val gpsLocation = Common.getGpsLocation(this@AttendanceActivity, sLatitude, sLongitude)!!
                // Example: 24.86 and 67.01 give "24.86&#176; , 67.01&#176;". The string carries
                // HTML markup, not plain text.
                var address = "$sLatitude&#176; , $sLongitude&#176;"
                if (!gpsLocation.equals("", ignoreCase = true))
                    address += "<br />$gpsLocation"
                refreshLocation = false
                sAddress = address
                (findViewById<View>(R.id.btnCheckIn) as Button).isEnabled = true
                (findViewById<View>(R.id.btnCheckOut) as Button).isEnabled = true
                (findViewById<View>(R.id.btnCheck) as Button).isEnabled = true
                // Only labels still showing the waiting text are replaced, so a label such as "IN:
                // 09:00:00" keeps its text. The enabling just above does not depend on the current
                // layout.
                if ((findViewById<View>(R.id.btnCheckIn) as Button).getText().toString().equals("Reading Location ...", true))
                    (findViewById<View>(R.id.btnCheckIn) as Button).setText("Mark Attendance")
                if ((findViewById<View>(R.id.btnCheckOut) as Button).getText().toString().equals("Reading Location ...", true))
                    (findViewById<View>(R.id.btnCheckOut) as Button).setText("Check OUT")
                if ((findViewById<View>(R.id.btnCheck) as Button).getText().toString().equals("Reading Location ...", true))
                    (findViewById<View>(R.id.btnCheck) as Button).setText("Check IN")
            }

            // On any failure the user is asked to enable location and the activity closes, so no
            // record can be written from this screen without coordinates.
            override fun onFailed(locationFailedEnum: AirLocation.LocationFailedEnum) {
                Common.showToast(context, getString(R.string.enableLocation))
                finish()
            }
        })
    }

    /**
     * Recomputes the date and rebuilds the buttons each time the screen returns, so returning
     * after midnight in Common.TIME_ZONE shows the new day's state.
     */
    override fun onResume() {
        super.onResume()
        // Calendar months are zero-based, hence the +1. Month index 2 becomes "03", and day 5
        // becomes "05" through %02d.
        val c = Calendar.getInstance(TimeZone.getTimeZone(Common.TIME_ZONE))
        sToday = "${c[Calendar.YEAR]}-${
            String.format(
                "%02d",
                c[Calendar.MONTH] + 1
            )
        }-${String.format("%02d", c[Calendar.DATE])}"
        checkAttendance()
    }

    /**
     * This click handler only asks for confirmation. The record is written by the private checkOut
     * after the user taps Yes.
     */
    fun checkOut(v: View?) {
        dialog()
    }

    /**
     * Reuses the file_remove_dialog layout (tvText, btnNo, btnYes) with attendance wording.
     */
    fun dialog() {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        // A transparent window background lets only the layout's own background show.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvText = dialog.findViewById<TextView>(R.id.tvText)
        tvText.text = "Are you sure, You want to END Your Today's Work?"
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { dialog.dismiss() }
        // btnCheckOut is disabled before the write starts, so a second tap cannot start another
        // check-out. checkOut re-enables it if the save fails.
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            (findViewById<View>(R.id.btnCheckOut) as Button).isEnabled = false
            checkOut()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * btnCheckIn is disabled before the write. It is re-enabled only when the status string cannot
     * be parsed; on an ERROR status it stays disabled.
     */
    fun checkIn(v: View?) {
        (findViewById<View>(R.id.btnCheckIn) as Button).isEnabled = false
        checkIn()
    }

    /**
     * Writes a check-in record. doInBackground builds the files and returns a small JSON status
     * string, and onPostExecute parses that string and switches to the checked-in layout.
     */
    @SuppressLint("SetTextI18n")
    private fun checkIn() {
        // onPreExecute is empty; all the work is in the other two lambdas.
        Common.executeAsyncTask(lifecycleScope, onPreExecute = {

        }, doInBackground = {
            var status = ""
            var statusMessage = ""
            val c = Calendar.getInstance(TimeZone.getTimeZone(Common.TIME_ZONE))
            val sTime = "${String.format("%02d", c[Calendar.HOUR_OF_DAY])}:${
                String.format(
                    "%02d",
                    c[Calendar.MINUTE]
                )
            }:${String.format("%02d", c[Calendar.SECOND])}"
            sToday = "${c[Calendar.YEAR]}-${
                String.format(
                    "%02d",
                    c[Calendar.MONTH] + 1
                )
            }-${String.format("%02d", c[Calendar.DATE])}"


            val sAudits = Common.getAuditDir(applicationContext, sToday)
            File(sAudits).mkdirs()
            var fAttendance = File(sAudits, "in.txt")
            var fAttendanceOut = File(sAudits, "out.txt")
            // Keep earlier in/out records of the day under the next free index
            if (fAttendance.exists() || fAttendanceOut.exists()) {
                // Example: with in-1.txt and in-2.txt present, i ends at 3, so in.txt becomes
                // in-3.txt and out.txt becomes out-3.txt. Only in-N names are probed; the out file
                // takes the same index.
                var fAttendance1 = File(sAudits, "in-1.txt")
                var i = 1
                while (fAttendance1.exists()) {
                    val fName = "in-${++i}.txt"
                    fAttendance1 = File(sAudits, fName)
                }
                // When only out.txt exists, this rename has nothing to move and out.txt alone
                // takes index i.
                fAttendance.renameTo(fAttendance1)
                val fNameOut = "out-${i}.txt"
                fAttendanceOut.renameTo(File(sAudits, fNameOut))
                fAttendance = File(sAudits, "in.txt")
            }
            try {
                // Each record holds the user id, date, time and the current location fields. The
                // coordinates are empty strings when no fix has arrived, and with org.json a null
                // user id leaves out the User key.
                val joAttendance = JSONObject()
                joAttendance.put("User", Common.getLoginData(context).data?.loginData?.user?.id)
                joAttendance.put("Date", sToday)
                joAttendance.put("Time", sTime)
                joAttendance.put("Latitude", sLatitude)
                joAttendance.put("Longitude", sLongitude)
                joAttendance.put("Address", sAddress)
                // The record is a single line that overwrites in.txt; checkAttendance later reads
                // its "Time" field.
                var bw = BufferedWriter(FileWriter(fAttendance))
                bw.write(joAttendance.toString())
                bw.close()

                // server.txt stores the API URL next to the record. A missing URL throws at !!,
                // and the catch turns that into an ERROR status.
                fAttendance = File(sAudits, "server.txt")
                bw = BufferedWriter(FileWriter(fAttendance))
                bw.write(Common.getLoginData(context).data!!.loginData?.apiUrl!!)
                bw.close()

                // A second copy is written to quonda_server.txt only when Common.isQuonda is set.
                if (Common.isQuonda) {
                    fAttendance = File(sAudits, "quonda_server.txt")
                    bw = BufferedWriter(FileWriter(fAttendance))
                    bw.write(Common.getLoginData(context).data!!.loginData?.apiUrl!!)
                    bw.close()
                }

                // Stores today's date and time in. checkAttendance prefers these over in.txt when
                // the stored date equals today.
                val prefs = getSharedPreferences(Common.USER_INFO, MODE_PRIVATE)
                val edit = prefs?.edit()
                edit?.putString("Date", sToday)
                edit?.putString("TimeIn", sTime)
                edit?.apply()

                // Status and message go into the returned string, which is single-quoted JSON;
                // org.json's parser accepts single quotes.
                status = "OK"
                statusMessage = "Attendance Saved Successfully!"
            } catch (e: Exception) {
                // Any exception while writing gives ERROR. Files written before the failure stay
                // on disk.
                status = "ERROR"
                statusMessage = "An ERROR occurred, please re-try!"
            }
            "{'Status':'$status','Message':'$statusMessage'}"
        }, onPostExecute =  {
            try {
                // If the status string fails to parse, the catch re-enables btnCheckIn for another
                // try.
                val joResponse = JSONObject(it)
                // On OK, the layout switches to the checked-in state: btnCheck is shown, and
                // btnCheckOut is shown and enabled with the major background.
                if (joResponse.getString("Status").equals("OK", true)) {
                    (findViewById<View>(R.id.btnCheckIn) as Button).visibility = View.GONE
                    (findViewById<View>(R.id.llCheck) as LinearLayout).visibility = View.GONE
                    (findViewById<View>(R.id.btnCheck) as Button).visibility = View.VISIBLE
                    (findViewById<View>(R.id.btnCheckOut) as Button).text = "Check OUT"
                    (findViewById<View>(R.id.btnCheckOut) as Button).visibility = View.VISIBLE
                    (findViewById<View>(R.id.btnCheckOut) as Button).setBackgroundResource(R.drawable.btnmajor_bg)
                    (findViewById<View>(R.id.btnCheckOut) as Button).isEnabled = true
                    // Runs only after the record and preferences were saved successfully.
                    Common.syncAudits(this)
                } else {
                    // On ERROR the message is shown and the task moves to the background 2500 ms
                    // later.
                    Common.showToast(context, joResponse.getString("Message"))
                    // Handler() without a Looper argument posts to the current thread's looper.
                    Handler().postDelayed({ moveTaskToBack(true) }, 2500)
                }
            } catch (e: Exception) {
                (findViewById<View>(R.id.btnCheckIn) as Button).isEnabled = true
            }
        })
    }

    /**
     * Writes the check-out record to out.txt with the same fields as check-in. No rotation happens
     * here, so an existing out.txt is overwritten.
     */
    private fun checkOut() {
        Common.executeAsyncTask(lifecycleScope, onPreExecute =  {

        }, doInBackground = {
            var status = ""
            var statusMessage = ""
            val c = Calendar.getInstance(TimeZone.getTimeZone(Common.TIME_ZONE))
            val sTime = "${String.format("%02d", c[Calendar.HOUR_OF_DAY])}:${
                String.format(
                    "%02d",
                    c[Calendar.MINUTE]
                )
            }:${String.format("%02d", c[Calendar.SECOND])}"
            sToday = "${c[Calendar.YEAR]}-${
                String.format(
                    "%02d",
                    c[Calendar.MONTH] + 1
                )
            }-${String.format("%02d", c[Calendar.DATE])}"

            val sAudits = Common.getAuditDir(applicationContext, sToday)
            File(sAudits).mkdirs()
            var fAttendanceOut = File(sAudits, "out.txt")
            try {
                val joAttendance = JSONObject()
                joAttendance.put("User", Common.getLoginData(context).data?.loginData?.user?.id)
                joAttendance.put("Date", sToday)
                joAttendance.put("Time", sTime)
                joAttendance.put("Latitude", sLatitude)
                joAttendance.put("Longitude", sLongitude)
                joAttendance.put("Address", sAddress)
                var bw = BufferedWriter(FileWriter(fAttendanceOut))
                bw.write(joAttendance.toString())
                bw.close()

                // server.txt and quonda_server.txt are handled the same way as in check-in and are
                // rewritten on every save.
                var fAttendance = File(sAudits, "server.txt")
                bw = BufferedWriter(FileWriter(fAttendance))
                bw.write(Common.getLoginData(context).data!!.loginData?.apiUrl!!)
                bw.close()

                if (Common.isQuonda) {
                    fAttendance = File(sAudits, "quonda_server.txt")
                    bw = BufferedWriter(FileWriter(fAttendance))
                    bw.write(Common.getLoginData(context).data!!.loginData?.apiUrl!!)
                    bw.close()
                }

                // TimeIn is reset to "00:00:00", so checkAttendance no longer takes a time in from
                // the preferences and reads in.txt instead.
                val prefs = getSharedPreferences(Common.USER_INFO, MODE_PRIVATE)
                val edit = prefs?.edit()
                edit?.putString("Date", sToday)
                edit?.putString("TimeIn", "00:00:00")
                edit?.apply()
                status = "OK"
                statusMessage = "Attendance Saved Successfully!"
            } catch (e: Exception) {
                status = "ERROR"
                statusMessage = "An ERROR occurred, please re-try!"
            }
            "{'Status':'$status','Message':'$statusMessage'}"
        }, onPostExecute =  {
            try {
                // On OK, checkAttendance finds both files with times set, resets them and lays out
                // "Mark Attendance"; then sync runs and the activity closes.
                val joResponse = JSONObject(it)
                if (joResponse.getString("Status").equals("OK", true)) {
                    checkAttendance()
                    Common.syncAudits(this)
                    finish()
                } else {
                    (findViewById<View>(R.id.btnCheck) as Button).isEnabled = true
                    (findViewById<View>(R.id.btnCheckOut) as Button).isEnabled = true
                }
                // The toast shows the message for either outcome; on failure both buttons are
                // re-enabled first.
                Common.showToast(context, joResponse.getString("Message"))
            } catch (e: Exception) {
                (findViewById<View>(R.id.btnCheck) as Button).isEnabled = true
                (findViewById<View>(R.id.btnCheckOut) as Button).isEnabled = true
            }
        })
    }

    /**
     * Picks one of three layouts. With no time in it shows "Mark Attendance". With a time in but
     * no time out it shows Check IN and Check OUT. With both times it shows two disabled buttons
     * that display them. Local data decides, except when no in/out file exists for today, in which
     * case attendance.php decides.
     */
    @SuppressLint("SetTextI18n")
    private fun checkAttendance() {
        try {
            // The progress dialog appears only with a network connection. Errors while showing it
            // are logged and ignored.
            if(Common.isNetworkAvailable(context)) progressBox.show(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val prefs = getSharedPreferences(Common.USER_INFO, MODE_PRIVATE)
        // "00:00:00" is the marker for "no time" throughout: in the preferences, the files and the
        // response handling alike.
        var sTimeIn = "00:00:00"
        var sTimeOut = "00:00:00"
        val c = Calendar.getInstance(TimeZone.getTimeZone(Common.TIME_ZONE))
        sToday = "${c[Calendar.YEAR]}-${
            String.format(
                "%02d",
                c[Calendar.MONTH] + 1
            )
        }-${String.format("%02d", c[Calendar.DATE])}"

        // Each call makes sure today's directory exists before looking for files.
        val sAudits = Common.getAuditDir(applicationContext, sToday)
        File(sAudits).mkdirs()
        val fAttendanceIn = File(sAudits, "in.txt")
        val fAttendanceOut = File(sAudits, "out.txt")

        // The preferences win only when they belong to today and hold a real time in. Example: a
        // stored Date from an earlier day with TimeIn "09:12:00" is ignored, and in.txt decides.
        if (prefs.getString("Date", "0000-00-00").equals(sToday, true) && !prefs.getString("TimeIn", "00:00:00").equals("00:00:00", true)) {
            sTimeIn = prefs.getString("TimeIn", "00:00:00").toString()
        } else if (fAttendanceIn.exists() && fAttendanceIn.canRead()) {
            try {
                val br = BufferedReader(FileReader(fAttendanceIn))
                var line: String?
                val text = StringBuilder("")
                // Lines are joined without separators. Records are written as one line, so the
                // JSON stays intact.
                while (br.readLine().also { line = it } != null) {
                    text.append(line)
                }
                br.close()
                // A malformed file or a missing "Time" key is logged, and the time stays
                // "00:00:00".
                val jo = JSONObject(text.toString())
                sTimeIn = jo.getString("Time")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // out.txt is read whether the time in came from the preferences or from in.txt.
        if (fAttendanceOut.exists() && fAttendanceOut.canRead()) {
            try {
                val br = BufferedReader(FileReader(fAttendanceOut))
                var line: String?
                val text = StringBuilder("")
                while (br.readLine().also { line = it } != null) {
                    text.append(line)
                }
                br.close()
                val jo = JSONObject(text.toString())
                sTimeOut = jo.getString("Time")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // A completed in/out pair means a new attendance can be marked
        if (!sTimeIn.equals("00:00:00", true) && !sTimeOut.equals("00:00:00", true)) {
            // Example: in 09:00:00 and out 17:30:00 both become "00:00:00". The local branch below
            // then shows "Mark Attendance", and the next check-in rotates the pair to in-N/out-N.
            sTimeIn = "00:00:00"
            sTimeOut = "00:00:00"
        }

        // The server is asked only when today has neither file. Once either file exists, the state
        // comes only from local data.
        if(!fAttendanceIn.exists() && !fAttendanceOut.exists()) {
            // Connect timeout is 100 s and read timeout 300 s; the progress dialog stays up until
            // a reply or a failure arrives.
            val builder: OkHttpClient.Builder =
                OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
            val client = builder.build()
            // The only form field sent is Attendance=Y. A null request from API.POST throws at !!.
            val formBuilder: ContentValues = ContentValues()
            formBuilder.put("Attendance", "Y")
            val request: Request = API.POST(context, "attendance.php", formBuilder)!!
            // OkHttp runs enqueue callbacks on its own worker thread, so all view work is posted
            // with runOnUiThread.
            client.newCall(request).enqueue(object : Callback {
                // On a network failure only the progress dialog is closed; no buttons are changed.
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
                    // The body is read on the worker thread before switching threads; a missing
                    // body throws at !!.
                    var sResponse = response.body!!.string()

                    runOnUiThread {
                        try {
                            Log.e("response", sResponse)
                            var joResponse = JSONObject(sResponse)
                            // If both files appeared while the request was in flight, the server
                            // reply is replaced by one built from the times read earlier.
                            if( fAttendanceIn.exists() && fAttendanceOut.exists()) {
                                sResponse = "{'status':200,'message':'','data':{'responseData':{'timeIn':'$sTimeIn','timeOut':'$sTimeOut'}}}"
                                joResponse = JSONObject(sResponse)
                            }

                            (findViewById<View>(R.id.btnCheckIn) as Button).visibility = View.GONE
                            (findViewById<View>(R.id.btnCheckOut) as Button).visibility = View.GONE
                            (findViewById<View>(R.id.btnCheck) as Button).visibility = View.GONE
                            (findViewById<View>(R.id.btnStatus) as Button).visibility = View.GONE
                            (findViewById<View>(R.id.llCheck) as LinearLayout).visibility = View.GONE
                            // TabAudits supplies only status, logout and message; the times are
                            // read from joResponse.
                            val gson = Gson().fromJson(
                                sResponse,
                                TabAudits::class.java
                            )
                            val status = gson.status
                            // Any status other than 200, or none, shows btnStatus and the server's
                            // message instead of a layout.
                            if (status != null && status.equals(200)) {
                                try {
                                    Common.LOGOUT = gson.logout
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                }

                                val edit: SharedPreferences.Editor =
                                    getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE).edit()
                                // Missing data, responseData or time keys throw here and skip the
                                // rest of the block, leaving every button hidden.
                                val timeIn = joResponse.getJSONObject("data").getJSONObject("responseData").getString("timeIn")
                                val timeOut = joResponse.getJSONObject("data").getJSONObject("responseData").getString("timeOut")
                                // An empty or "00:00:00" timeIn means the user has not checked in
                                // today.
                                if (timeIn.equals("00:00:00", true) || timeIn.equals("", true)) {
                                    (findViewById<View>(R.id.btnCheckIn) as Button).text = "Mark Attendance"
                                    (findViewById<View>(R.id.btnCheckIn) as Button).visibility = View.VISIBLE
                                    (findViewById<View>(R.id.btnCheckIn) as Button).setBackgroundResource(R.drawable.btn_green)
                                    // While no longitude has arrived, the button is disabled with
                                    // the waiting label; the location callback later restores
                                    // "Mark Attendance".
                                    if (sLongitude.equals("", true) || sLongitude.equals("", true)) {
                                        (findViewById<View>(R.id.btnCheckIn) as Button).isEnabled = false
                                        (findViewById<View>(R.id.btnCheckIn) as Button).text = "Reading Location ..."
                                    }
                                    // Clearing TimeIn keeps a later check from reusing an earlier
                                    // time in.
                                    edit.putString("TimeIn", "00:00:00")
                                } else if (timeOut.equals("00:00:00", true) || timeOut.equals("", true)) {
                                    // Checked in but not out: the server's time in is stored, so
                                    // later checks can use the preferences.
                                    edit.putString("TimeIn", timeIn)
                                    (findViewById<View>(R.id.llCheck) as LinearLayout).visibility = View.GONE
                                    (findViewById<View>(R.id.btnCheck) as Button).text = "Check IN"
                                    (findViewById<View>(R.id.btnCheck) as Button).visibility = View.VISIBLE
                                    (findViewById<View>(R.id.btnCheck) as Button).setBackgroundResource(R.drawable.btn_green)
                                    (findViewById<View>(R.id.btnCheckOut) as Button).text = "Check OUT"
                                    (findViewById<View>(R.id.btnCheckOut) as Button).visibility = View.VISIBLE
                                    (findViewById<View>(R.id.btnCheckOut) as Button).setBackgroundResource(R.drawable.btnmajor_bg)
                                    // Both buttons wait for a fix the same way; the callback later
                                    // restores "Check OUT" and "Check IN".
                                    if (sLongitude.equals("", true) || sLongitude.equals("", true)) {
                                        (findViewById<View>(R.id.btnCheckOut) as Button).isEnabled = false
                                        (findViewById<View>(R.id.btnCheckOut) as Button).text = "Reading Location ..."
                                        (findViewById<View>(R.id.btnCheck) as Button).isEnabled = false
                                        (findViewById<View>(R.id.btnCheck) as Button).text = "Reading Location ..."
                                    }
                                } else {
                                    (findViewById<View>(R.id.btnCheckIn) as Button).isEnabled = false
                                    (findViewById<View>(R.id.btnCheckIn) as Button).visibility = View.VISIBLE
                                    (findViewById<View>(R.id.btnCheckIn) as Button).text = "IN: $timeIn"
                                    (findViewById<View>(R.id.btnCheckIn) as Button).setBackgroundResource(R.drawable.btn_skip_remaining)
                                    (findViewById<View>(R.id.btnCheckOut) as Button).isEnabled = false
                                    (findViewById<View>(R.id.btnCheckOut) as Button).visibility = View.VISIBLE
                                    (findViewById<View>(R.id.btnCheckOut) as Button).text = "OUT: $timeOut"
                                    (findViewById<View>(R.id.btnCheckOut) as Button).setBackgroundResource(R.drawable.btn_skip_remaining)
                                }
                                // Date is saved in every branch, which ties the stored TimeIn to
                                // today.
                                edit.putString("Date", sToday)
                                edit.apply()
                            } else {
                                (findViewById<View>(R.id.btnStatus) as Button).visibility = View.VISIBLE
                                // If message is absent, !! throws and the catch below logs it.
                                Common.showToast(context, gson.message!!)
                            }
                        } catch (e: java.lang.Exception) {
                            Log.e("Exception1", e.toString())
                            e.printStackTrace()
                        }
                        // The dialog is closed whether parsing succeeded or not.
                        try {
                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        }else{
            // Uses the same three-way layout as the server path, fed by a response string built
            // from sTimeIn and sTimeOut.
            runOnUiThread {
                try {
                    // A complete pair was reset earlier, so this branch reaches only the first two
                    // layouts. Example: in.txt with 09:00:00 and no out.txt gives the Check
                    // IN/Check OUT layout.
                    var sResponse = "{'status':200,'message':'','data':{'responseData':{'timeIn':'$sTimeIn','timeOut':'$sTimeOut'}}}"
                    var joResponse = JSONObject(sResponse)
                    Log.e("response1", "$sResponse : ")
                    (findViewById<View>(R.id.btnCheckIn) as Button).visibility = View.GONE
                    (findViewById<View>(R.id.btnCheckOut) as Button).visibility = View.GONE
                    (findViewById<View>(R.id.btnCheck) as Button).visibility = View.GONE
                    (findViewById<View>(R.id.btnStatus) as Button).visibility = View.GONE
                    (findViewById<View>(R.id.llCheck) as LinearLayout).visibility = View.GONE
                    // Same preference updates as the server path: TimeIn follows the chosen
                    // layout, and Date is set to today at the end.
                    val edit: SharedPreferences.Editor = getSharedPreferences(Common.USER_INFO, MODE_PRIVATE)!!.edit()
                    val timeIn = joResponse.getJSONObject("data").getJSONObject("responseData").getString("timeIn")
                    val timeOut = joResponse.getJSONObject("data").getJSONObject("responseData").getString("timeOut")
                    if (timeIn.equals("00:00:00", true) || timeIn.equals("", true)) {
                        (findViewById<View>(R.id.btnCheckIn) as Button).text = "Mark Attendance"
                        (findViewById<View>(R.id.btnCheckIn) as Button).visibility = View.VISIBLE
                        (findViewById<View>(R.id.btnCheckIn) as Button).setBackgroundResource(R.drawable.btn_green)
                        if (sLongitude.equals("", true) || sLongitude.equals("", true)) {
                            (findViewById<View>(R.id.btnCheckIn) as Button).isEnabled = false
                            (findViewById<View>(R.id.btnCheckIn) as Button).text = "Reading Location ..."
                        }
                        // Reached also when only out.txt exists and no time in is known, so the
                        // user can mark attendance again.
                        edit.putString("TimeIn", "00:00:00")
                    } else if (timeOut.equals("00:00:00", true) || timeOut.equals("", true)) {
                        // Caches the time in read from in.txt, so the next check can use the
                        // preferences.
                        edit.putString("TimeIn", timeIn)
                        (findViewById<View>(R.id.llCheck) as LinearLayout).visibility = View.GONE
                        (findViewById<View>(R.id.btnCheck) as Button).text = "Check IN"
                        (findViewById<View>(R.id.btnCheck) as Button).visibility = View.VISIBLE
                        (findViewById<View>(R.id.btnCheck) as Button).setBackgroundResource(R.drawable.btn_green)
                        (findViewById<View>(R.id.btnCheckOut) as Button).text = "Check OUT"
                        (findViewById<View>(R.id.btnCheckOut) as Button).visibility = View.VISIBLE
                        (findViewById<View>(R.id.btnCheckOut) as Button).setBackgroundResource(R.drawable.btnmajor_bg)
                        if (sLongitude.equals("", true) || sLongitude.equals("", true)) {
                            (findViewById<View>(R.id.btnCheckOut) as Button).isEnabled = false
                            (findViewById<View>(R.id.btnCheckOut) as Button).text = "Reading Location ..."
                            (findViewById<View>(R.id.btnCheck) as Button).isEnabled = false
                            (findViewById<View>(R.id.btnCheck) as Button).text = "Reading Location ..."
                        }
                    } else {
                        (findViewById<View>(R.id.btnCheckIn) as Button).isEnabled = false
                        (findViewById<View>(R.id.btnCheckIn) as Button).visibility = View.VISIBLE
                        (findViewById<View>(R.id.btnCheckIn) as Button).text = "IN: $timeIn"
                        (findViewById<View>(R.id.btnCheckIn) as Button).setBackgroundResource(R.drawable.btn_skip_remaining)
                        (findViewById<View>(R.id.btnCheckOut) as Button).isEnabled = false
                        (findViewById<View>(R.id.btnCheckOut) as Button).visibility = View.VISIBLE
                        (findViewById<View>(R.id.btnCheckOut) as Button).text = "OUT: $timeOut"
                        (findViewById<View>(R.id.btnCheckOut) as Button).setBackgroundResource(R.drawable.btn_skip_remaining)
                    }
                    edit.putString("Date", sToday)
                    edit.apply()

                } catch (e: java.lang.Exception) {
                    Log.e("Exception1", e.toString())
                    e.printStackTrace()
                }
                // Closes the dialog even when building the layout failed; if the dialog was never
                // shown, the error is logged.
                try {
                    progressBox.dialog.hide()
                    progressBox.dialog.dismiss()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
