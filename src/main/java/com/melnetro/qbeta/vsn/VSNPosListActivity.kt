/*
 * Shows a paged list of PO records fetched from the server for one vendor, brand and status,
 * filtered either by a type or by a month and year, and opens a colour-details screen when a row
 * is tapped. init reads the filters from the launching intent and requests the first page. getPOs
 * posts the request and parses each response on the UI thread. setPos appends the rows to alPos
 * and refreshes the adapter, and the endless scroll listener then asks for later pages with the
 * same filters. alPos is shared by the activity and the adapter, and rows are only ever appended
 * to it.
 */
package com.melnetro.qbeta.vsn

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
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
import com.melnetro.qbeta.Common.Companion.showToast
import com.melnetro.qbeta.R
import com.melnetro.qbeta.RoundedCornersTransformation
import com.melnetro.qbeta.app.DetailsData
import com.melnetro.qbeta.app.EndlessScrollListener
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox

import java.io.IOException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class VSNPosListActivity : BaseActivity() {

    /**
     * Holds the rows of every page loaded so far; the same list instance is handed to
     * RvAuditDetail, so appending here and calling notifyDataSetChanged is how a new page appears.
     */
    lateinit var alPos: ArrayList<Information>
    /**
     * Page number sent with the next request; it starts at 1, and onLoadMore sets it to page + 1,
     * so a reported page of 1 makes the next request ask for page 2.
     */
    var iPageNo = 1
    var ivBrand: ImageView? = null
    var tvBrand: TextView? = null
    var tvStatus: TextView? = null
    var sStatus: String = ""
    /**
     * Only read in ViewHolder.onClick, which forwards it to the detail screen; it stays empty when
     * the intent has no Type extra.
     */
    var sType: String = ""
    var rvPos: RecyclerView? = null
    var rvAuditDetailAdapter: RvAuditDetail? = null
    var endlessScrollListener: EndlessScrollListener? = null
    /**
     * Set only in the month/year branch of init, so both stay empty in type mode and are forwarded
     * unchanged to the detail screen.
     */
    var sMonth: String = ""
    var sYear: String = ""

    init {
        alPos = ArrayList<Information>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vsnpos_list)
        init()
    }

    private fun init() {

        ivBrand = findViewById<ImageView>(R.id.ivBrand)
        tvBrand = findViewById<TextView>(R.id.tvBrand)
        tvStatus = findViewById<TextView>(R.id.tvStatus)
        rvPos = findViewById(R.id.rvPos)
        val linearLayoutManager = LinearLayoutManager(this)
        rvPos?.setLayoutManager(linearLayoutManager)
        // Status is optional for this field, but every getPOs call below unwraps it with !!, so a
        // missing Status still throws.
        if (intent.hasExtra("Status")) {
            sStatus = intent.getStringExtra("Status")!!
        }

        // A Type extra selects type mode with empty year and month; otherwise Month and Year are
        // required and the type is sent empty. Brand and Vendor must be present in both branches,
        // or !! throws.
        if (intent.hasExtra("Type")) {
            sType = intent.getStringExtra("Type")!!
            getPOs(
                "",
                "",
                intent.getStringExtra("Status")!!,
                intent.getStringExtra("Brand")!!,
                intent.getStringExtra("Vendor")!!,
                intent.getStringExtra("Type")!!
            )
        } else {
            sMonth = intent.getStringExtra("Month")!!
            sYear = intent.getStringExtra("Year")!!
            getPOs(
                intent.getStringExtra("Year")!!,
                intent.getStringExtra("Month")!!,
                intent.getStringExtra("Status")!!,
                intent.getStringExtra("Brand")!!,
                intent.getStringExtra("Vendor")!!,
                ""
            )
        }

        // Fetches the next page with the same filters when the list reaches its end
        endlessScrollListener = object : EndlessScrollListener(linearLayoutManager) {
            // Repeats init's branching so that every later page uses the same filter mode as the
            // first page.
            override fun onLoadMore(page: Int, totalItemsCount: Int, rvMyOrders: RecyclerView?) {
                // Must be updated before getPOs runs, because getPOs reads iPageNo to build the
                // request.
                iPageNo = page + 1
                if (intent.hasExtra("Type")) {
                    getPOs(
                        "",
                        "",
                        intent.getStringExtra("Status")!!,
                        intent.getStringExtra("Brand")!!,
                        intent.getStringExtra("Vendor")!!,
                        intent.getStringExtra("Type")!!
                    )
                } else {
                    getPOs(
                        intent.getStringExtra("Year")!!,
                        intent.getStringExtra("Month")!!,
                        intent.getStringExtra("Status")!!,
                        intent.getStringExtra("Brand")!!,
                        intent.getStringExtra("Vendor")!!,
                        ""
                    )
                }
            }
        }
    }

    /**
     * Builds the request parameters, posts them asynchronously and hands a status-200 reply to
     * setPos on the UI thread; a progress dialog is shown for the call, and both callbacks dismiss
     * it.
     */
    fun getPOs(
        sYear: String,
        sMonth: String,
        sStatus: String,
        brand: String,
        vendor: String,
        type: String
    ) {
        // A new dialog is made for each call; if show fails, the error is only printed and the
        // request still goes out.
        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val sPageNo: String = iPageNo.toString()

        // A new client is built for every page, with a 100 s connect timeout and a 300 s read
        // timeout.
        val okHttpClient: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        // getPosParams takes month before year, while getPOs takes year first, so the order
        // differs between the two calls.
        val posParams: ContentValues =
            APIParams.getPosParams(sMonth, sYear, sStatus, type, brand, vendor, sPageNo)
        // A null request from API.POST throws here, before any callback is registered and with the
        // dialog still showing.
        val request: Request = API.POST(context, "vsn/pos.php", posParams)!!

        okHttpClient.newCall(request).enqueue(object : Callback {
            // Runs on OkHttp's background thread, so dismissing the dialog is posted to the UI
            // thread; the error is only logged.
            override fun onFailure(call: Call, e: IOException) {
                this@VSNPosListActivity.runOnUiThread(Runnable {
                    try {
                        progressBox!!.dialog.hide()
                        progressBox!!.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                })

                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the background thread and then used inside the UI runnable.
                val sResponse: String = response.body!!.string()
                Log.e("response", sResponse)
                this@VSNPosListActivity.runOnUiThread(Runnable {
                    try {
                        // A parse error, or any exception thrown inside setPos, lands in the outer
                        // catch below; the dialog is still dismissed afterwards because that block
                        // sits outside it.
                        val keyValue: KeyValue = Gson()!!.fromJson<KeyValue>(
                            sResponse,
                            KeyValue::class.java
                        )
                        try {
                            // Copies the logout flag for every response that parses, whatever its
                            // status.
                            Common.LOGOUT = keyValue.logout
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                        if (keyValue.status == 200) {
                            // Passes the status given to getPOs, not the activity's field, so the
                            // header and the row dots follow the request.
                            setPos(keyValue, sStatus)
                        } else {
                            showToast(
                                context,
                                keyValue.message
                            )
                        }
                    } catch (ex: java.lang.Exception) {
                        Log.e("Exception --6", ex.toString())
                        ex.printStackTrace()
                    }
                    try {
                        progressBox!!.dialog.hide()
                        progressBox!!.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                })
            }
        })
    }

    /**
     * Turns each returned detail into an Information row, loads the logo of the last detail into
     * the header, sets the header texts, then creates or refreshes the adapter and attaches the
     * scroll listener.
     */
    private fun setPos(keyValue: KeyValue, sStatus: String) {
        if (keyValue.data != null && keyValue.data!!.poData != null) {
            if (keyValue.data!!.poData!!.details != null) {
                // An empty first page means there is nothing to list, so the screen shows a toast
                // and closes; an empty later page keeps the rows already loaded.
                if (keyValue.data!!.poData!!.details!!.size == 0 && alPos.size == 0) {
                    showToast(context, getString(R.string.noPoDetailsExist))
                    finish()
                }
            }
        }
        lateinit var information: Information
        var logo: String = ""
        // data, poData and details are unwrapped with !!; a null throws and is caught in
        // onResponse.
        for (detailsData: DetailsData in keyValue.data!!.poData!!.details!!) {
            // String templates turn a null field into the text "null", so for example a missing
            // otp is stored as "null", not as an empty string.
            val index = "${detailsData.index}"
            val poId: String = "${detailsData.poId}"
            val orderNo: String = "${detailsData.orderNo}"
            val style = detailsData.style
            val etdRequired = detailsData.etdRequired
            val brand = detailsData.brand?.name
            val brandId = "${detailsData.brand?.id}"
            // Overwritten on each pass, so after the loop logo holds the last detail's value; with
            // an empty page it stays "".
            logo = "${detailsData.brand?.logo}"
            val vendor = detailsData.vendor
            val orderQty = "${detailsData.orderQty}"
            val onTimeQty = "${detailsData.onTimeQty}"
            val otp = "${detailsData.otp}"
            val finalAuditDate = "${detailsData.finalAuditDate}"

           information = Information()
           information.index = index
           information.otp = otp
           information.poId = poId
           information.orderQty = orderQty
           // A detail without a brand or brand name throws here; rows added earlier in the same
           // page stay in alPos.
           information.brandName = brand!!
           information.vendor = vendor
           information.style = style
           information.orderNo = orderNo
           information.etd = etdRequired
           information.onTime = onTimeQty
           information.date = finalAuditDate
           information.brandId = brandId
           information.logo = logo
           alPos.add(information)
        }

        // Converts 70, 3 and 1 dp to pixels for the current density; at density 2.0 this gives
        // 140, 6 and 2 px, and toInt drops any fraction.
        val padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            70f,
            getResources().getDisplayMetrics()
        ).toInt()
        val corner = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            3f,
            getResources().getDisplayMetrics()
        ).toInt()

        val border = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            getResources().getDisplayMetrics()
        ).toInt()
        // The logo is loaded only when the string is non-empty.
        if (!logo.equals("", true)) {
            Glide.with(this)
                .load(logo)
                .apply(
                    RequestOptions.bitmapTransform(
                        RoundedCornersTransformation(
                            this,
                            padding,
                            border,
                            "#3E4757",
                            corner
                        )
                    )
                )
                .into(findViewById<ImageView>(R.id.ivBrand))
        }
        // The header shows the VendorName extra as passed in.
        tvBrand!!.text = intent.getStringExtra("VendorName")
        // Matches the status case-insensitively; any other value leaves tvStatus unchanged.
        if (sStatus.equals("Pending", true)) {
            tvStatus!!.text = getString(R.string.ordersWithPendingStatus)
        } else if (sStatus.equals("Delayed", true)) {
            tvStatus!!.text = getString(R.string.ordersWithDelayedStatus)
        } else if (sStatus.equals("OnTime", true)) {
            tvStatus!!.text = getString(R.string.ordersWithOnTimeStatus)
        }
        // The adapter is created once, on the first page that is rendered; later pages reuse it
        // because it already holds alPos.
        if (rvAuditDetailAdapter == null) {
            rvAuditDetailAdapter = RvAuditDetail(
                this@VSNPosListActivity,
                alPos,
                sStatus
            )
            rvPos!!.adapter = rvAuditDetailAdapter
        }
        // Redraws every row, including the rows just appended.
        if (rvAuditDetailAdapter != null && rvAuditDetailAdapter != null) {
            rvAuditDetailAdapter!!.notifyDataSetChanged()
        }
        // The list container becomes visible only after a status-200 response has been rendered.
        findViewById<View>(R.id.frameLayout).setVisibility(View.VISIBLE)
        rvPos!!.addOnScrollListener(endlessScrollListener!!)
    }

    /**
     * Binds each Information in alData to one row and formats its dates; the status dot colour
     * comes from sStatus, which is the same for every row.
     */
    inner class RvAuditDetail(
        var context: Context,
        private val alData: ArrayList<Information>,
        var sStatus: String
    ) : RecyclerView.Adapter<RvAuditDetail.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RvAuditDetail.ViewHolder {
            val view: View = mInflater.inflate(R.layout.vsn_rv_pos_item, parent, false)
            return ViewHolder(view, context, alData)
        }

        /**
         * Reads etd and date as yyyy-MM-dd and shows them as dd MMM, yyyy; a value that cannot be
         * parsed shows the NA label.
         */
        override fun onBindViewHolder(holder: RvAuditDetail.ViewHolder, position: Int) {
            holder.tvPo.text = alData[position].orderNo
            holder.tvOrderQty.text = alData[position].orderQty
            var sDate: String = getString(R.string.lblNA)
            val inFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd")
            val outFormat: DateFormat = SimpleDateFormat("dd MMM, yyyy")
            var fromDate: Date? = null
            try {
                // A null etd skips parsing; a ParseException is printed and leaves fromDate null,
                // so the NA label stays.
                fromDate = alData[position].etd?.let { inFormat.parse(it) }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            if (fromDate != null) {
                sDate = outFormat.format(fromDate)
            }
            holder.tvETDReq.text = sDate

            // Any status other than the three handled values leaves the view's existing
            // background.
            if (sStatus.equals("Pending", true)) {
                holder.vStatus.background = getDrawable(R.drawable.circle_vsn_yellow)
            } else if (sStatus.equals("Delayed", true)) {
                holder.vStatus.background = getDrawable(R.drawable.circle_vsn_red)
            } else if (sStatus.equals("OnTime", true)) {
                holder.vStatus.background = getDrawable(R.drawable.circle_green)
            }
            // An empty final audit date shows the "not received" text in red; a stored "null"
            // fails to parse and shows NA in the normal colour.
            if (alData[position].date.equals("", true)) {
                holder.tvShippingDate.text = getString(R.string.notReceived)
                holder.tvShippingDate.setTextColor(Color.parseColor("#FF0000"))
            } else {
                var sDateS: String = getString(R.string.lblNA)
                val inFormatS: DateFormat = SimpleDateFormat("yyyy-MM-dd")
                val outFormatS: DateFormat = SimpleDateFormat("dd MMM, yyyy")
                var fromDateS: Date? = null
                try {
                    fromDateS = inFormatS.parse(alData[position].date)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                if (fromDateS != null) {
                    sDateS = outFormatS.format(fromDateS)
                }
                holder.tvShippingDate.text = sDateS
                holder.tvShippingDate.setTextColor(getColor(R.color.tabColor))
            }
        }

        /**
         * Counts the shared list, so rows appended by setPos show up after the notify call.
         */
        override fun getItemCount(): Int {
            return alData.size
        }

        /**
         * Holds the views of one row and opens VSNPoColorDetailsActivity with that row's data when
         * it is tapped.
         */
        inner class ViewHolder(itemView: View, var context: Context, var alData: ArrayList<Information>) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvPo: TextView = itemView.findViewById<TextView>(R.id.tvPo)
            var tvOrderQty: TextView = itemView.findViewById<TextView>(R.id.tvOrderQty)
            var tvETDReq: TextView = itemView.findViewById<TextView>(R.id.tvETDReq)
            var tvShippingDate: TextView = itemView.findViewById<TextView>(R.id.tvShippingDate)
            var vStatus: View = itemView.findViewById(R.id.vStatus)

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                val position = adapterPosition
                var etdReq = ""
                // An empty etd is sent as an empty EtdReq; any other value is forwarded as its
                // text.
                if (!alData.get(position).etd.equals("", true)) {
                    etdReq = "${alData.get(position).etd}"
                }
                val intent = Intent(context, VSNPoColorDetailsActivity::class.java)
                intent.putExtra("EtdReq", etdReq)
                intent.putExtra("Brand", alData.get(position).brandName)
                intent.putExtra("Po", alData.get(position).orderNo)
                intent.putExtra("PoId", alData.get(position).poId)
                intent.putExtra("Style", alData.get(position).style)
                intent.putExtra("OrderQty", alData.get(position).orderQty)
                intent.putExtra("Logo", alData.get(position).logo)
                // Forwards whatever the activity header currently shows as the vendor name.
                intent.putExtra("VendorName", "${tvBrand?.text}")
                intent.putExtra("Status", sStatus)
                // Type, Month and Year are forwarded from the activity fields, so the detail
                // screen receives the same filter mode and empty values as this list.
                intent.putExtra("Type", sType)
                intent.putExtra("Month", sMonth)
                intent.putExtra("Year", sYear)
                // The order number is sent twice, under both Po and OrderNo.
                intent.putExtra("OrderNo", alData.get(position).orderNo)
                context.startActivity(intent)
            }
        }
    }
}
