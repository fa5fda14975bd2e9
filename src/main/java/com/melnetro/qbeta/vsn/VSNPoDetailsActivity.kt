/*
 * Shows the stage timeline of one purchase order: header fields come from the launching intent,
 * and the stages are fetched from the server and listed in a RecyclerView. On create, init fills
 * the header from intent extras and calls getData. getData posts the production-details request
 * asynchronously, and its callback switches to the UI thread, parses a KeyValue and hands it to
 * setPoDetails. setPoDetails rebuilds alPos, sums the stage days into a week count and attaches a
 * new RvAuditDetail adapter. Each row's add icon opens VSNSavePoActivity with stage and order
 * extras, and onResume reloads only while Common.isVsnExecute is true; setPoDetails sets that flag
 * back to false.
 */
package com.melnetro.qbeta.vsn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.melnetro.qbeta.API
import com.melnetro.qbeta.APIParams
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.RoundedCornersTransformation
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class VSNPoDetailsActivity : BaseActivity() {

    var ivBrand: ImageView? = null
    var tvBrand: TextView? = null
    var rvPos: RecyclerView? = null
    var tvTimeline: TextView? = null
    /**
     * Stage rows shared by reference with the adapter. getData clears the list and setPoDetails
     * refills it, so the adapter only shows new rows after notifyDataSetChanged.
     */
    var alPos: ArrayList<Information> = ArrayList()
    var rvAuditDetailAdapter: RvAuditDetail? = null
    /**
     * Sum of every stage's days from the latest load. getData resets it to zero so that reloads
     * don't add onto the previous total.
     */
    var iDaysCount: Int = 0
    var sPo: String = ""
    var sEtd: String = ""
    var sLogo: String = ""
    /**
     * Stays "NA" when the EtdReq extra cannot be parsed as yyyy-MM-dd.
     */
    var sOutputDate: String = "NA"
    var sColor: String = ""
    var sColorId: String = ""
    /**
     * Compared case-insensitively against "Y" and forwarded unchanged to the save screen.
     */
    var sSearch: String = "N"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vsnpo_details)
        init()
    }

    private fun init() {
        ivBrand = findViewById(R.id.ivBrand)
        tvBrand = findViewById(R.id.tvBrand)
        rvPos = findViewById(R.id.rvPos)
        tvTimeline = findViewById(R.id.tvTimeline)
        rvPos?.setLayoutManager(LinearLayoutManager(this))

        // Converts dp to whole pixels for the current screen density; for example, 3dp at density
        // 2.0 gives 6 px for the border width.
        val iRoundedCorner = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            70f,
            resources.displayMetrics
        ).toInt()
        val iBorderWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            3f,
            resources.displayMetrics
        ).toInt()
        val iMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1F,
            resources.displayMetrics
        ).toInt()

        // The !! throws when the extra is absent, so a caller must supply Logo, EtdReq, Color,
        // ColorId, PoId and Search.
        sLogo = intent.getStringExtra("Logo")!!
        Glide.with(this)
            .load(sLogo)
            .apply(
                RequestOptions.bitmapTransform(
                    RoundedCornersTransformation(
                        this,
                        iRoundedCorner,
                        iMargin,
                        "#3E4757",
                        iBorderWidth
                    )
                )
            )
            .into(findViewById<ImageView>(R.id.ivBrand))

        (findViewById<TextView>(R.id.tvPo)).text = intent.getStringExtra("Po")
        (findViewById<TextView>(R.id.tvStyle)).text = intent.getStringExtra("Style")
        (findViewById<TextView>(R.id.tvOrderQty)).text = intent.getStringExtra("OrderQty")
        // Server dates arrive as yyyy-MM-dd and are shown in the header as day, short month name
        // and year.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd")
        val outputFormat = SimpleDateFormat("dd MMM, yyyy")
        var date: Date? = null
        try {
            // A malformed EtdReq is caught and leaves date null, so the label keeps "NA". A
            // missing EtdReq instead throws from the !!.
            date = inputFormat.parse(intent.getStringExtra("EtdReq")!!)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        date?.let { sOutputDate = outputFormat.format(it) }
        (findViewById<TextView>(R.id.tvETDReq)).text = sOutputDate
        sColor = intent.getStringExtra("Color")!!
        sColorId = intent.getStringExtra("ColorId")!!
        sPo = intent.getStringExtra("PoId")!!
        // Keeps the raw yyyy-MM-dd string, unlike the formatted header label, and is later
        // forwarded as the Etd extra.
        sEtd = intent.getStringExtra("EtdReq")!!
        tvBrand?.setText(sColor)

        sSearch = intent.getStringExtra("Search")!!
        // In search mode the heading shows the search string resource instead of the colour name.
        if (sSearch.equals("Y", true)) {
            tvBrand?.setText(getString(R.string.searchData))
        }
        getData()
    }

    private fun getData() {
        alPos.clear()
        iDaysCount = 0
        // Clearing the list before the adapter is told keeps a reload from showing stale rows
        // while the request runs.
        rvAuditDetailAdapter?.let { rvAuditDetailAdapter?.notifyDataSetChanged() }
        val pb = ProgressBox()
        // Showing the progress box is guarded, so a failure there does not stop the request from
        // being sent.
        try {
            pb.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A new client is built for each load, with long connect and read timeouts.
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        val requestPrimary = API.POST(
            context,
            "vsn/production-details.php",
            APIParams.getProdDetailsParams(sColorId, sPo)
        )

        // The !! throws if API.POST returned null. enqueue runs both callbacks on an OkHttp
        // background thread, which is why every view change is posted through runOnUiThread.
        okHttpClient.newCall(requestPrimary!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        pb.dialog.hide()
                        pb.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Logged after dismissal is posted; no toast or retry follows a network failure.
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the background thread before switching, because string()
                // does blocking I/O. The !! throws when the response has no body.
                val sResponse = response.body!!.string()
                Log.e("response", sResponse)

                this@VSNPoDetailsActivity.runOnUiThread {

                    try {
                        // Parsing and setPoDetails run inside one catch. Malformed JSON, a missing
                        // details list or a non-numeric days value is logged rather than crashing
                        // the app, and the dialog is still dismissed below.
                        val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)
                        try {

                            // The server's logout flag is copied into shared state for the whole
                            // app, whatever the status.
                            Common.LOGOUT = keyValue.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        if (keyValue.status == 200) {
                            setPoDetails(keyValue)
                        } else {
                            // Any status other than 200 shows only the server's message, and the
                            // list stays empty.
                            Common.showToast(this@VSNPoDetailsActivity.context, keyValue.message)
                        }
                    } catch (e: java.lang.Exception) {
                        Log.e("Exception --6", e.toString())
                        e.printStackTrace()
                    }

                    try {
                        pb.dialog.hide()
                        pb.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun setPoDetails(keyValue: KeyValue) {
        // Cleared here so that onResume does not reload again until other code sets the flag.
        Common.isVsnExecute = false
        if (keyValue.data != null && keyValue.data!!.responseData != null) {
            // An empty details list shows a toast and calls finish.
            if (keyValue.data!!.responseData!!.details?.size == 0) {
                Common.showToast(context, getString(R.string.noPoDetailsExist))
                finish()
            }
        }
        var index: String = "0"
        var stageId: String = "0"
        var stage: String? = ""
        var days: String = "0"
        var targetDate: String? = ""
        var startDate: String? = ""
        var endDate: String? = ""
        var completed: String? = ""
        var type: String? = ""
        // The !! throws a NullPointerException when data, responseData or details is null; the
        // catch in onResponse handles it.
        for (i in keyValue.data?.responseData?.details!!) {
            index = i.index.toString()
            stageId = i.stageId.toString()
            stage = i.stage
            days = i.days.toString()
            targetDate = i.targetDate
            startDate = i.startDate
            endDate = i.endDate
            completed = i.completed
            type = i.type
            val information = Information()
            information.index = index
            information.stageId = stageId
            information.stage = stage
            information.targetDate = targetDate
            information.startDate = startDate
            information.endDate = endDate
            information.completed = completed
            information.type = type
            information.days = days
            alPos.add(information)
            // days is the stage's value turned into a string, so a null or non-numeric value makes
            // toInt throw.
            iDaysCount += days.toInt()
        }
        // Integer division drops leftover days; for example, stages of 10 and 12 days total 22,
        // and 22 / 7 shows "3 Weeks".
        val iWeeks = iDaysCount / 7
        (findViewById<TextView>(R.id.tvTimeline)).text = "$iWeeks Weeks"
        // A fresh adapter is built on each load but wraps the same alPos list.
        rvAuditDetailAdapter = RvAuditDetail(this, alPos)
        rvPos!!.adapter = rvAuditDetailAdapter
        rvPos!!.isNestedScrollingEnabled = false
        rvAuditDetailAdapter?.let { rvAuditDetailAdapter?.notifyDataSetChanged() }
        (findViewById<View>(R.id.frameLayout)).visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // Lets a return from another screen refresh the stages only when Common.isVsnExecute has
        // been set.
        if (Common.isVsnExecute) {
            getData()
        }
    }

    //recyclerview audits
    inner class RvAuditDetail(
        var context: Context,
        private val alData: ArrayList<Information>
    ) :
        RecyclerView.Adapter<RvAuditDetail.ViewHolder>() {
        /**
         * Created in the adapter's init block from the adapter's context.
         */
        private val mInflater: LayoutInflater

        /**
         * Holds one row's views. Its add-icon listener reads alData and the activity's fields to
         * build the intent for the save screen.
         */
        inner class ViewHolder(itemView: View, var context: Context, var alData: ArrayList<Information>) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvStage: TextView
            var tvTargetCompletionDate: TextView
            var tvActualCompletionDate: TextView
            var tvDelay: TextView
            var vSquare: View
            var ivAdd: ImageView
            var pbPerGreen: ProgressBar
            var pbPerYellow: ProgressBar
            var pbPerRed: ProgressBar

            override fun onClick(v: View) {
            }

            init {
                tvStage = itemView.findViewById(R.id.tvStage)
                tvTargetCompletionDate = itemView.findViewById(R.id.tvTargetCompletionDate)
                tvActualCompletionDate = itemView.findViewById(R.id.tvActualCompletionDate)
                tvDelay = itemView.findViewById(R.id.tvDelay)
                vSquare = itemView.findViewById(R.id.vSquare)
                ivAdd = itemView.findViewById(R.id.ivAdd)
                pbPerGreen = itemView.findViewById(R.id.pbPerGreen)
                pbPerYellow = itemView.findViewById(R.id.pbPerYellow)
                pbPerRed = itemView.findViewById(R.id.pbPerRed)
                itemView.setOnClickListener(this)

                ivAdd.setOnClickListener {
                    // The position is read at click time, so it matches the row's current place in
                    // the list.
                    val position: Int = this.adapterPosition
                    val inputFormat = SimpleDateFormat("yyyy-MM-dd")
                    val outputFormat = SimpleDateFormat("dd MMM, yyyy")
                    var date: Date? = null
                    // A local value, separate from the activity's sOutputDate, holding this
                    // stage's target date formatted as dd MMM, yyyy.
                    var sOutputDate = "NA"
                    try {
                        date = inputFormat.parse(alData[position].targetDate.toString())
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    date?.let { sOutputDate = outputFormat.format(it) }

                    val intent = Intent(this.context, VSNSavePoActivity::class.java)
                    intent.putExtra("Brand", alData[position].stage)
                    intent.putExtra("StageId", alData[position].stageId)
                    intent.putExtra("Logo", sLogo)
                    // Po, Style and EtdReq are read back from the header views, so EtdReq carries
                    // the formatted label, while Etd below carries the raw sEtd.
                    intent.putExtra("Po", (findViewById<TextView>(R.id.tvPo)).text.toString())
                    intent.putExtra("Style", (findViewById<TextView>(R.id.tvStyle)).text.toString())
                    intent.putExtra("PoId", sPo)
                    intent.putExtra(
                        "EtdReq",
                        (findViewById<TextView>(R.id.tvETDReq)).text.toString()
                    )
                    intent.putExtra("StartDate", alData[position].startDate)
                    intent.putExtra("EndDate", alData[position].endDate)
                    intent.putExtra("Completed", alData[position].completed)
                    intent.putExtra("Type", alData[position].type)
                    // OrderQty receives this stage's formatted target date from above.
                    intent.putExtra("OrderQty", sOutputDate)
                    intent.putExtra("Days", alData[position].days)
                    intent.putExtra("Etd", sEtd)
                    intent.putExtra("VendorName", alData[position].stage)
                    intent.putExtra("ColorId", sColorId)
                    intent.putExtra("Search", sSearch)
                    startActivity(intent)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.vsn_rv_po_details_item, parent, false)
            return ViewHolder(view, context, alData)
        }

        /**
         * Fills one stage row with its target and actual completion dates, the delay between them,
         * and a colour band from the completion percentage.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvStage.text = alData[position].stage
            val inputFormat = SimpleDateFormat("yyyy-MM-dd")
            val outputFormat = SimpleDateFormat("dd-MM-yyyy")
            var sTargetDate = "NA"
            var sEndDate = "NA"
            var date: Date? = null
            var date2: Date? = null
            try {
                // A target date that does not parse leaves sTargetDate as "NA", and the same holds
                // for the end date below.
                date = inputFormat.parse(alData[position].targetDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            date?.let { sTargetDate = outputFormat.format(it) }

            try {
                date2 = inputFormat.parse(alData[position].endDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            date2?.let { sEndDate = outputFormat.format(it) }

            holder.tvTargetCompletionDate.text = sTargetDate
            // An empty endDate is shown as "NA" outright.
            if (alData[position].endDate == "") {
                holder.tvActualCompletionDate.text = "NA"
            } else {
                holder.tvActualCompletionDate.text = sEndDate
            }

            // The delay is computed only when both dates parsed; otherwise it reads "NA".
            if (sTargetDate.equals("NA", true) || sEndDate.equals("NA", true)) {
                holder.tvDelay.text = "NA"
            } else {
                try {
                    val d1 = inputFormat.parse(alData[position].targetDate.toString())
                    val d2 = inputFormat.parse(alData[position].endDate.toString())
                    // The result is positive when the stage ended after its target date.
                    val diffDays: Long = difference(d1!!, d2!!)
                    // One day reads "1 Day" and more reads "N Days". Zero or a negative value,
                    // when the stage ended on or before the target, reads "0 Day".
                    if (diffDays == 1L) {
                        holder.tvDelay.text = diffDays.toString() + " Day"
                    } else if (diffDays > 1) {
                        holder.tvDelay.text = diffDays.toString() + " Days"
                    } else {
                        holder.tvDelay.text = "0 Day"
                    }
                } catch (e1: ParseException) {
                    e1.printStackTrace()
                }
            }

            holder.pbPerGreen.max = 100
            // completed is a percentage string. The !! and toInt throw on null or non-numeric
            // values, and nothing in this method catches those errors.
            val per: Int = alData[position].completed!!.toInt()
            holder.pbPerGreen.progress = per
            holder.pbPerYellow.max = 100
            holder.pbPerYellow.progress = per
            holder.pbPerRed.max = 100
            holder.pbPerRed.progress = per

            // Rows are recycled, so all three bars are hidden first and then exactly one is shown.
            holder.pbPerGreen.visibility = View.GONE
            holder.pbPerYellow.visibility = View.GONE
            holder.pbPerRed.visibility = View.GONE
            // Above 95 is green and below 76 is red. The branch below covers 76 to 95, so 80 shows
            // yellow and 96 shows green.
            if (per > 95) {
                holder.pbPerGreen.visibility = View.VISIBLE
                holder.vSquare.background = getDrawable(R.drawable.vsn_square_green)
            } else if (per < 76) {
                holder.pbPerRed.visibility = View.VISIBLE
                holder.vSquare.background = getDrawable(R.drawable.vsn_square_red)
            } else if (per < 96) {
                holder.pbPerYellow.visibility = View.VISIBLE
                holder.vSquare.background = getDrawable(R.drawable.vsn_square_yellow)
            }
        }

        override fun getItemCount(): Int {
            return alData.size
        }

        init {
            mInflater = LayoutInflater.from(context)
        }
    }

    /**
     * Returns whole days from startDate to endDate by integer division, which truncates toward
     * zero. Three days gives 259,200,000 / 86,400,000 = 3; 36 hours gives 1.
     */
    fun difference(startDate: Date, endDate: Date): Long {
        //milliseconds
        val different: Long = endDate.time - startDate.time
        val secondsInMilli: Long = 1000
        val minutesInMilli = secondsInMilli * 60
        val hoursInMilli = minutesInMilli * 60
        val daysInMilli = hoursInMilli * 24

        return different / daysInMilli
    }
}
