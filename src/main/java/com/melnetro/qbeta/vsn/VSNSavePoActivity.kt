/*
 * Shows one purchase order's details received through intent extras, lets the user choose a start
 * date, an end date and a completion percentage, and posts them to the server. init fills the
 * views and the date, type and id fields from the extras, then calls eventCall, which attaches the
 * date pickers and the submit button. The listeners change sStartDate, sEndDate and iCompletion,
 * and submit reads them to build the request. For type "D" there is one date: the end date follows
 * the start date and completion is fixed at 100. A response with status 200 sets a shared Common
 * flag and closes the screen.
 */
package com.melnetro.qbeta.vsn

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.melnetro.qbeta.API
import com.melnetro.qbeta.APIParams
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.Common.Companion.convertString
import com.melnetro.qbeta.R
import com.melnetro.qbeta.RoundedCornersTransformation
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox

import java.io.IOException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Response

class VSNSavePoActivity : BaseActivity() {

    var sPo = ""
    var sEtd = ""
    /**
     * Completion percentage, 0 to 100, sent on submit; the seek bar updates it and type "D" forces
     * it to 100.
     */
    var iCompletion = 0
    /**
     * Dates are held as yyyy-MM-dd strings; an empty string means not chosen, and submit refuses
     * to send while either date is empty.
     */
    var sStartDate = ""
    var sEndDate = ""
    var sStageId = ""
    var sType = ""
    var sPoId = ""
    var sColorId = ""

    /**
     * View references are assigned in init, after the layout is set, which is why they are
     * nullable.
     */
    var ivBrand: ImageView? = null
    var tvBrand: TextView? = null
    var tvTimeline: TextView? = null
    var sbCompletion: SeekBar? = null
    var etCompletion: EditText? = null
    var tvEndDate: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vsnsave_po)
        init()
    }

    private fun init(){
        ivBrand = findViewById(R.id.ivBrand)
        tvBrand = findViewById(R.id.tvBrand)
        tvTimeline = findViewById(R.id.tvTimeline)
        sbCompletion = findViewById(R.id.sbCompletion)
        etCompletion = findViewById(R.id.etCompletion)
        tvEndDate = findViewById(R.id.tvEndDate)

        // Converts 70dp, 3dp and 1dp to pixels for the rounded-corner transformation applied to
        // the logo.
        val width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f, resources.displayMetrics)
                .toInt()
        val radius =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)
                .toInt()
        val margin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
                .toInt()
        Glide.with(this).load(intent.getStringExtra("Logo"))
            .apply(
                RequestOptions.bitmapTransform(
                    RoundedCornersTransformation(this, width, margin, "#3E4757", radius)
                )
            ).into(findViewById<ImageView>(R.id.ivBrand))

        tvBrand?.text = intent.getStringExtra("VendorName")
        findViewById<TextView>(R.id.tvPo).text = intent.getStringExtra("Po")
        findViewById<TextView>(R.id.tvStyle).text = intent.getStringExtra("Style")
        findViewById<TextView>(R.id.tvOrderQty).text = intent.getStringExtra("OrderQty")
        findViewById<TextView>(R.id.tvETDReq).text = intent.getStringExtra("EtdReq")

        // The !! makes these extras required, so a missing one throws here. "Completed" must be an
        // integer string: "45" sets the seek bar to 45, and a non-numeric value throws
        // NumberFormatException.
        sPo = intent.getStringExtra("PoId")!!
        sEtd = intent.getStringExtra("Etd")!!
        iCompletion = intent.getStringExtra("Completed")!!.toInt()

        findViewById<TextView>(R.id.tvTimeline).text =
            intent.getStringExtra("Days") + " " + getString(R.string.days)

        // With a maximum of 100, the seek bar progress equals the percentage directly.
        sbCompletion?.max = 100
        sbCompletion?.progress = iCompletion
        // TYPE_NULL stops keyboard input, so the seek bar is the only way to change the
        // percentage.
        etCompletion?.inputType = InputType.TYPE_NULL
        etCompletion?.setText("$iCompletion%");

        sbCompletion?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // This also fires for programmatic progress changes, because fromUser is ignored.
                etCompletion?.setText("$progress%");
                iCompletion = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        sStageId = intent.getStringExtra("StageId")!!
        sPoId = intent.getStringExtra("PoId")!!
        sStartDate = intent.getStringExtra("StartDate")!!
        sEndDate = intent.getStringExtra("EndDate")!!
        sType = intent.getStringExtra("Type")!!
        sColorId = intent.getStringExtra("ColorId")!!

        findViewById<TextView>(R.id.tvEndDate).text = sEndDate
        findViewById<TextView>(R.id.tvStartDate).text = sStartDate

        // The comparison ignores case. A single-date stage hides the end date and completion rows,
        // so their values are set here instead.
        if (sType.equals("D", true)) {
            findViewById<TextView>(R.id.tvSelectDate).text = getString(R.string.selectDate)
            findViewById<View>(R.id.llEndDate).visibility = View.GONE
            findViewById<View>(R.id.llCompletion).visibility = View.GONE
            sEndDate = sStartDate
            iCompletion = 100
        }

        eventCall()
    }

    private fun eventCall() {
        findViewById<View>(R.id.cvEndDate).setOnClickListener {
            // Sets the default locale, which the SimpleDateFormat below uses because it is built
            // without an explicit locale.
            Locale.setDefault(resources.configuration.locale)
            val mContext = this@VSNSavePoActivity
            val lang = Common.getLoginData(mContext).data?.loginData?.user?.language
            // The picker opens on today's date in a calendar built for the logged-in user's
            // language.
            val cal: Calendar = Calendar.getInstance(Locale(lang.toString()))
            val year: Int = cal.get(Calendar.YEAR)
            val month: Int = cal.get(Calendar.MONTH)
            val day: Int = cal.get(Calendar.DAY_OF_MONTH)

            val dpd = DatePickerDialog(
                mContext,
                R.style.DialogTheme,
                { _, mYear, mMonth, mDay ->

                    val mm = mMonth + 1
                    val sdf: DateFormat = SimpleDateFormat("yyyy-MM-dd")
                    try {
                        // mMonth is zero-based: picking 5 March gives mMonth 2, so mm is 3.
                        sEndDate = mYear.toString() + "-" + convertString(mm) + "-" + convertString(
                            mDay
                        )
                        val secondDate = sdf.parse(sEndDate)
                        val firstDate = sdf.parse(sStartDate)
                        val diff = difference(firstDate, secondDate)

                        // Same-day end dates give 0 and are accepted. For example, a start of
                        // 2024-03-10 and an end of 2024-03-09 gives -1, so the end date is
                        // cleared.
                        if (diff < 0) {
                            Common.showToast(context, getString(R.string.endDateShould))
                            tvEndDate!!.text = ""
                            sEndDate = ""
                            // Leaves only the picker callback, not the click listener.
                            return@DatePickerDialog
                        }
                        tvEndDate!!.text =
                            mYear.toString() + "-" + convertString(mm) + "-" + convertString(
                                mDay
                            )
                        // Reads the value back from the view, so the field holds exactly the text
                        // shown.
                        sEndDate = tvEndDate!!.text.toString()
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }, year, month, day
            )
            dpd.show()
        }

        findViewById<View>(R.id.cvStartDate).setOnClickListener {
            Locale.setDefault(resources.configuration.locale)
            val mContext = this@VSNSavePoActivity
            val lang = Common.getLoginData(mContext).data?.loginData?.user?.language
            val cal: Calendar = Calendar.getInstance(Locale(lang.toString()))
            val year: Int = cal.get(Calendar.YEAR)
            val month: Int = cal.get(Calendar.MONTH)
            val day: Int = cal.get(Calendar.DAY_OF_MONTH)

            val dpd = DatePickerDialog(
                mContext,
                R.style.DialogTheme,
                { _, mYear, mMonth, mDay ->

                    tvEndDate!!.text = ""
                    // Clears the end date whenever the start changes, so it must be picked again
                    // and checked against the new start; this picker does no validation of its
                    // own.
                    sEndDate = ""
                    findViewById<TextView>(R.id.tvStartDate).text =
                        mYear.toString() + "-" + convertString(mMonth + 1) + "-" + convertString(
                            mDay
                        )
                    sStartDate = findViewById<TextView>(R.id.tvStartDate).text.toString()

                    // The end picker is hidden for type "D", so the end date is kept equal to the
                    // start here.
                    if (sType.equals("D", true)) {
                        sEndDate = sStartDate
                    }

                }, year, month, day
            )
            dpd.show()
        }

        findViewById<View>(R.id.btnSubmit).setOnClickListener {
            if (sStartDate.equals("", true)) {
                Common.showToast(context, getString(R.string.pSelectStartDate))
                return@setOnClickListener
            } else if (sEndDate.equals("", true)) {
                Common.showToast(context, getString(R.string.pSelectEndDate))
                return@setOnClickListener
            }
            // Runs only after both date checks pass; in type "D" the end date is already the start
            // date.
            savePOsData()
        }
    }

    private fun savePOsData() {
        // Failures to show the progress box are swallowed, so the request is still sent.
        val mCons = ProgressBox()

        try {
            mCons.show(context)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        // The completion percentage is sent as a decimal string, for example "45".
        val values = APIParams.getSaveStatusParams(sPoId,sStageId,sStartDate,sEndDate,iCompletion.toString(),sColorId)

        // The !! throws if API.POST returns null, before any request is queued.
        val request = API.POST(context, "vsn/save-status.php", values)
        // enqueue calls these callbacks on an OkHttp background thread, so dialog, toast and
        // finish calls go through runOnUiThread.
        client.newCall(request!!).enqueue(object : okhttp3.Callback {
            // On a network failure the box is dismissed and the error logged; the screen stays
            // open so the user can submit again.
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                runOnUiThread {
                    try {
                        mCons.dialog.hide()
                        mCons.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                // The body is read on the background thread before switching, so network I/O stays
                // off the UI thread.
                val sResponse = response.body!!.string()
                Log.e("response", sResponse)
                runOnUiThread {
                    try {
                        val gson = Gson()
                        val keyValue = gson.fromJson(sResponse, KeyValue::class.java)

                        try {
                            // Copies the server's logout value into shared Common state for other
                            // screens to read.
                            Common.LOGOUT = keyValue.logout
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                        // Only status 200 counts as success: it flags Common.isVsnExecute and
                        // closes this screen. Any other status shows the server message.
                        if (keyValue.status == 200) {
                            Common.isVsnExecute = true
                            finish()
                        } else {
                            Common.showToast(context, keyValue.message)
                        }

                    } catch (e: Exception) {
                        Log.e("Exception --6", e.toString())
                        e.printStackTrace()
                    }

                    // Runs after both the success and error paths, including after finish, so the
                    // box does not outlive the request.
                    try {
                        mCons.dialog.hide()
                        mCons.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Get a diff between two dates
     *
     * @param oldDate the old date
     * @param newDate the new date
     * @return the diff value, in the days
     */
    private fun difference(
        oldDate: Date,
        newDate: Date?
    ): Long {
        // Millisecond difference is divided down to whole days using Long division, which
        // truncates toward zero. Two dates parsed at midnight one day apart give 86,400,000 ms,
        // which becomes 1 day.
        val diff = newDate!!.time - oldDate.time
        val seconds = diff / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        val days = hours / 24
        return days
    }
}
