/*
 * Loads and lists the colour lines of one purchase order. On create, init copies the launching
 * intent's extras into fields, then getPOs posts month, year, type and PO id to the po-details
 * endpoint on a background OkHttp call. The reply is parsed as KeyValue on the UI thread and
 * handed to setPoDetails, which appends each detail to alPos, loads the brand logo, sets the
 * headings and binds RvAuditDetail. The adapter reads the same alPos instance and one status
 * string for every row. Tapping a row opens VSNPoDetailsActivity with that row's fields plus the
 * PO fields held here.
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
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class VSNPoColorDetailsActivity : BaseActivity() {

    var ivBrand: ImageView? = null
    var tvBrand: TextView? = null
    var tvStatus: TextView? = null
    var rvPos: RecyclerView? = null
    var rvAuditDetailAdapter: RvAuditDetail? = null
    /**
     * The adapter holds this same list, so rows appended in setPoDetails show after
     * notifyDataSetChanged; nothing here clears it.
     */
    var alPos = ArrayList<Information>()
    /**
     * These fields are filled once in init and reused by the request parameters and by the row
     * click handler.
     */
    var sLogo: String = ""
    var sPoId: String = ""
    var sPo: String = ""
    var sType: String = ""
    var sMonth: String = ""
    var sYear: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vsnpo_color_details)
        init()
    }

    private fun init() {
        ivBrand = findViewById(R.id.ivBrand)
        tvBrand = findViewById(R.id.tvBrand)
        tvStatus = findViewById(R.id.tvStatus)
        rvPos = findViewById(R.id.rvPos)

        val layoutManager = LinearLayoutManager(this)
        rvPos?.layoutManager = layoutManager

        // Each !! throws if the extra is missing, so the launching screen must supply Logo, Type,
        // Month, Year, Po and PoId.
        sLogo = intent.getStringExtra("Logo")!!
        sType = intent.getStringExtra("Type")!!
        sMonth = intent.getStringExtra("Month")!!
        sYear = intent.getStringExtra("Year")!!
        sPo = intent.getStringExtra("Po")!!
        sPoId = intent.getStringExtra("PoId")!!

        if (intent.hasExtra("Type")) {
            // The Status extra is also required; it is passed through so setPoDetails can pick the
            // heading text and the adapter the row marker colour.
            getPOs(intent.getStringExtra("PoId")!!, intent.getStringExtra("Status")!!)
        } else {
            getPOs(intent.getStringExtra("PoId")!!, intent.getStringExtra("Status")!!)
        }
    }

    private fun getPOs(poId: String, status: String) {
        var progressBox = ProgressBox()
        try {
            // Showing the dialog is wrapped so that a failure to show it does not stop the
            // request.
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A new client is built for each call, with a 100-second connect timeout and a 300-second
        // read timeout.
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        val apiParams = APIParams.getPoDetailsParams(
            sMonth,
            sYear,
            sType,
            poId
        )
        // The !! makes a null request throw here, before any network call is made.
        val request = API.POST(context, "vsn/po-details.php", apiParams)

        // OkHttp runs these callbacks off the main thread, so every view and dialog change is
        // posted through runOnUiThread.
        client.newCall(request!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                this@VSNPoColorDetailsActivity.runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the background thread; string() consumes it, so it is read
                // once and the text is reused below.
                val responseBody = response.body!!
                val myResponse = responseBody.string()
                Log.e("response", myResponse)

                this@VSNPoColorDetailsActivity.runOnUiThread {
                    try {
                        // A parse failure lands in the outer catch, and the dialog is still closed
                        // by the separate try that follows.
                        val keyValue = Gson().fromJson(
                            myResponse,
                            KeyValue::class.java
                        )
                        try {
                            // The logout flag goes into the static Common.LOGOUT before the status
                            // check, so it is updated on non-200 replies too.
                            Common.LOGOUT = keyValue.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Only status 200 fills the list; any other status just shows the server's
                        // message.
                        if (keyValue.status == 200) {
                            setPoDetails(keyValue, status)
                        } else {
                            Common.showToast(context, keyValue.message)
                        }
                    } catch (e: Exception) {
                        Log.e("Exception --6", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun setPoDetails(keyValue: KeyValue, status: String) {
        // When poData exists but has no details and nothing has been loaded yet, a toast is shown
        // and finish is called; the method does not return, so the steps below still run on the
        // empty list.
        if (keyValue.data?.poData != null && keyValue.data?.poData?.details?.size == 0 && alPos.size == 0) {
            Common.showToast(
                context,
                getString(R.string.noPoDetailsExist)
            )
            finish()
        }
        // If data or poData is null, the !! throws here; the exception is caught and logged by the
        // catch in onResponse.
        for (detail in keyValue?.data?.poData!!.details!!) {
            val color: String? = detail.color
            val colorId: String = detail.colorId.toString()
            val line: String? = detail.line
            val style: String? = detail.style
            val oderQty: String = detail.orderQty.toString()
            val etdRequired: String? = detail.etdRequired
            val sDetails: Information = Information()
            sDetails.color = color
            sDetails.style = style
            sDetails.orderQty = oderQty
            sDetails.etd = etdRequired
            sDetails.line = line
            sDetails.colorId = colorId
            alPos.add(sDetails)
        }

        // Converts dp to pixels for the logo transformation; on a screen with density 2.0, 70dp
        // gives 140px, 3dp gives 6px and 1dp gives 2px, and toInt truncates any fraction.
        val size = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            70f,
            resources.displayMetrics
        ).toInt()
        val borderWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            3f,
            resources.displayMetrics
        ).toInt()
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            resources.displayMetrics
        ).toInt()
        var imageView = findViewById<ImageView>(R.id.ivBrand)
        // The logo URL from the intent is drawn with RoundedCornersTransformation, using the pixel
        // values above and a fixed border colour.
        Glide.with(this).load(sLogo).apply(RequestOptions.bitmapTransform(
            RoundedCornersTransformation(
                this,
                size,
                margin, "#808A9B", borderWidth)))
            .into(imageView)


        // A missing OrderNo extra sets null, which a TextView shows as empty text.
        tvBrand!!.text = intent.getStringExtra("OrderNo")

        // An unknown status leaves the heading as it is in the layout.
        if (status.equals("Pending", true)) {
            tvStatus!!.text = getString(R.string.ordersWithPendingStatus)
        } else if (status.equals("Delayed", true)) {
            tvStatus!!.text = getString(R.string.ordersWithDelayedStatus)
        } else if (status.equals("OnTime", true)) {
            tvStatus!!.text = getString(R.string.ordersWithOnTimeStatus)
        }
        // The adapter is created only once; on later calls only notifyDataSetChanged runs, which
        // picks up rows appended to the shared alPos.
        if (rvAuditDetailAdapter == null) {
            rvAuditDetailAdapter = RvAuditDetail(this, alPos, status)
            rvPos!!.adapter = rvAuditDetailAdapter
        }
        rvAuditDetailAdapter?.notifyDataSetChanged()
        // The content frame is made visible only after the list has been bound.
        findViewById<View>(R.id.frameLayout).visibility = View.VISIBLE

        // In search mode both headings are replaced, so this block has to stay after the status
        // heading above.
        if (intent.hasExtra("Search")) {
            tvBrand?.text = getString(R.string.searchData)
            tvStatus?.text = getString(R.string.poSearchData)
        }
    }

    /**
     * Binds each Information entry to a row; one status string applies to every row.
     */
    inner class RvAuditDetail(
        var context: Context,
        private val alData: ArrayList<Information>,
        var sStatus: String
    ) : RecyclerView.Adapter<RvAuditDetail.ViewHolder>() {

        /**
         * Assigned in the init block at the end of the class; Kotlin runs initializers in order
         * during construction, so it is set before any onCreateViewHolder call.
         */
        private val mInflater: LayoutInflater
        // data is passed into the constructor

        // inflates the row layout from xml when needed
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.vsn_rv_pos_item, parent, false)
            return ViewHolder(view, context, alData)
        }

        // binds the data to the TextView in each row
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The tvPo view shows the colour name, not the PO number.
            holder.tvPo.text = alData[position].color
            holder.tvOrderQty.text = alData[position].orderQty

            // The server date is parsed as yyyy-MM-dd and shown as dd MMM, yyyy, using the default
            // locale for the month name.
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val sdf1 = SimpleDateFormat("dd MMM, yyyy")

            var date: Date? = null
            var sDate = "NA"
            try {
                // A null etd becomes the text "null", which fails to parse, so the row shows NA,
                // as it does for any unparsable value.
                date = sdf.parse(alData[position].etd.toString())
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            if (date!=null) sDate = sdf1.format(date)
            holder.tvETDReq.text = sDate

            // Since the status is the same for every row, every marker gets the same colour; an
            // unknown status leaves the layout's background.
            if (sStatus.equals("Pending", true)) {
                holder.vStatus.background = getDrawable(R.drawable.circle_vsn_yellow)
            } else if (sStatus.equals("Delayed", true)) {
                holder.vStatus.background = getDrawable(R.drawable.circle_vsn_red)
            } else if (sStatus.equals("OnTime", true)) {
                holder.vStatus.background = getDrawable(R.drawable.circle_green)
            }

            // The style value is shown in tvShippingDate, while tvStyle only gets the label text.
            holder.tvShippingDate.text = alData[position].style
            holder.tvStyle.text = getString(R.string.lblStyle) + " "
            holder.tvShippingDate.setTextColor(getColor(R.color.tabColor))
        }



        // total number of rows
        override fun getItemCount(): Int {
            return alData.size
        }


        // stores and recycles views as they are scrolled off screen
        inner class ViewHolder(
            itemView: View,
            var context: Context,
            var alData: ArrayList<Information>
        ) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvPo: TextView
            var tvOrderQty: TextView
            var tvETDReq: TextView
            var vStatus: View
            var tvShippingDate: TextView
            var tvStyle: TextView

            init {
                tvPo = itemView.findViewById(R.id.tvPo)
                tvOrderQty = itemView.findViewById(R.id.tvOrderQty)
                tvETDReq = itemView.findViewById(R.id.tvETDReq)
                tvShippingDate = itemView.findViewById(R.id.tvShippingDate)
                tvStyle = itemView.findViewById(R.id.tvStyle)
                vStatus = itemView.findViewById(R.id.vStatus)
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                val sPos = adapterPosition
                // Here intent still means the activity's launching intent; the local val declared
                // below shadows it only from that point on.
                val sSearch =
                    if (intent.hasExtra("Search")) "Y" else "N"

                var sEtd = ""
                // An empty etd is sent as an empty string; any other value is passed on as its
                // text.
                if (!alData[sPos].etd.equals("", true))
                    sEtd = alData[sPos].etd.toString()

                // The next screen gets the row's colour, colour id, style, quantity and ETD plus
                // the activity's PO, PO id and logo, and a Y or N search flag.
                val intent = Intent(context, VSNPoDetailsActivity::class.java)
                intent.putExtra("EtdReq", sEtd)
                intent.putExtra("Po", sPo)
                intent.putExtra("PoId", sPoId)
                intent.putExtra("Style", alData[sPos].style)
                intent.putExtra("OrderQty", alData[sPos].orderQty)
                intent.putExtra("Logo", sLogo)
                intent.putExtra("Color", alData[sPos].color)
                intent.putExtra("ColorId", alData[sPos].colorId)
                intent.putExtra("Search", sSearch)
                context.startActivity(intent)
            }
        }


        init {
            // The inflater comes from the context passed to the adapter, here the activity itself.
            mInflater = LayoutInflater.from(context)
        }
    }
}
