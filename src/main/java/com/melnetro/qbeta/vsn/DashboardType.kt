/*
 * Shows a dashboard for one period, chosen by the "Type" extra. One of three circular gauges is
 * animated to the percentage passed in the "Otp" extra, and then a POST request fetches per-brand
 * figures that fill an expandable list. Control runs from onCreate to init, which reads the
 * extras, sets up the gauge and calls getOtp; its OkHttp callback parses the reply with Gson on
 * the UI thread, and setOtp turns each detail entry into an Information row held in alData. Each
 * brand row carries its vendors as a JSON string that bind parses into a second list shown by
 * RvProtoware, whose count labels open VSNPosListActivity. At most one brand row is expanded at a
 * time, tracked by selectedItem in RecylerAdapter.
 */
package com.melnetro.qbeta.vsn

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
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
import com.melnetro.qbeta.app.CircularProgressbarVSN
import com.melnetro.qbeta.app.CircularProgressbarVSN.ProgressAnimationListenerVSN
import com.melnetro.qbeta.app.DetailsData
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException

/**
 * Activity whose state is filled once in init from intent extras and once more in setOtp from the
 * server reply.
 */
class DashboardType : BaseActivity() {
    /**
     * Period key from the intent; it picks the gauge, is the only value sent to the API, and is
     * forwarded to VSNPosListActivity on every vendor click.
     */
    var sType = ""
    var recylerAdapter: RecylerAdapter? = null
    /**
     * Brand rows built by setOtp and shared by reference with RecylerAdapter; setOtp appends
     * without clearing, and getOtp runs once per onCreate.
     */
    var alData = ArrayList<Information>()
    /**
     * Percentage text for the gauge; it must parse as a float, because init calls sOtp.toFloat()
     * with no guard and a non-numeric value throws NumberFormatException.
     */
    var sOtp = ""
    var sPos = ""
    var sOnTime = ""
    var sDelayed = ""
    var sPending = ""
    var tvOTP: TextView? = null
    var rvOTP: RecyclerView? = null
    /**
     * Holds the vendor adapter from the most recent bind; each bound brand row replaces it, so it
     * never refers to more than the last one.
     */
    var protoware: RvProtoware? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_dashboard_type)
        init()
    }

    private fun init() {
        // All six extras are required: each uses !!, so a missing extra throws a
        // NullPointerException before the layout is filled.
        sType = intent.getStringExtra("Type")!!
        sOtp = intent.getStringExtra("Otp")!!
        sPos = intent.getStringExtra("Pos")!!
        sOnTime = intent.getStringExtra("OnTime")!!
        sDelayed = intent.getStringExtra("Delayed")!!
        sPending = intent.getStringExtra("Pending")!!

        rvOTP = findViewById(R.id.rvOTP)
        var cpb90: CircularProgressbarVSN = findViewById(R.id.cpbOTP90)
        var cpb30: CircularProgressbarVSN = findViewById(R.id.cpbOTP30)
        var cpbNext30: CircularProgressbarVSN = findViewById(R.id.cpbOTPNext30)
        tvOTP = findViewById(R.id.tvOTP)

        // The type is compared case-insensitively; a value other than the three known keys leaves
        // every gauge in its layout state but still runs getOtp.
        if (sType.equals("Next30Days", ignoreCase = true)) {
            cpbNext30.setVisibility(View.VISIBLE)
            tvOTP?.setText(getString(R.string.projOtp30))

            // The gauge is animated from 0 to the whole-number part of sOtp, so "87.6" gives an
            // end value of 87, while the label set below still shows "87.6%".
            cpbNext30.animateProgressTo(0, sOtp.toFloat().toInt(), object : ProgressAnimationListenerVSN {
                override fun onAnimationStart() {
                    // The labels and colour are applied in onAnimationStart, so they are in place
                    // before the first progress update.
                    cpbNext30.setTotalAudits(sOtp + "%")
                    cpbNext30.setAuditsToday(sPos + " " + getString(R.string.ordersFulfilled))
                    cpbNext30.setCompleted(sOnTime + " " + getString(R.string.ordersOnTime))
                    cpbNext30.setDelayed(sDelayed + " " + getString(R.string.delayed))
                    cpbNext30.setLeft(sPending + " " + getString(R.string.pending))
                    var per = sOtp.toFloat()
                    // Three colour bands: above 95, from 75 to 95 inclusive, and below 75; for
                    // example 95.0 falls in the middle band and 74.9 in the last.
                    if (per > 95) {
                        cpbNext30.setProgressColor("#BBD431")
                    } else if (per <= 95 && per >= 75) {
                        cpbNext30.setProgressColor("#ECAA41")
                    } else {
                        cpbNext30.setProgressColor("#E11E26")
                    }
                }

                override fun onAnimationProgress(progress: Int) {

                }

                override fun onAnimationFinish() {}
            })
        } else if (sType.equals("Last30Days", ignoreCase = true)) {

            cpb30.setVisibility(View.VISIBLE)
            // Unlike the Next30Days branch, this title is a literal string and not a string
            // resource.
            tvOTP?.setText("OTP in Last 30 days")
            cpb30.animateProgressTo(0, sOtp.toFloat().toInt(), object : ProgressAnimationListenerVSN {
                override fun onAnimationStart() {
                    cpb30.setTotalAudits(sOtp + "%")
                    cpb30.setAuditsToday(sPos + " " + getString(R.string.ordersFulfilled))
                    cpb30.setCompleted(sOnTime + " " + getString(R.string.ordersOnTime))
                    cpb30.setDelayed(sDelayed + " " + getString(R.string.delayed))
                    cpb30.setLeft(sPending + " " + getString(R.string.pending))
                    var per = sOtp.toFloat()
                    if (per > 95) {
                        cpb30.setProgressColor("#BBD431")
                    } else if (per <= 95 && per >= 75) {
                        cpb30.setProgressColor("#ECAA41")
                    } else {
                        cpb30.setProgressColor("#E11E26")
                    }

                }

                override fun onAnimationProgress(progress: Int) {

                }

                override fun onAnimationFinish() {}
            })
        } else if (sType.equals("Last90Days", ignoreCase = true)) {

            cpb90.setVisibility(View.VISIBLE)
            tvOTP?.setText("OTP in last 90 days")

            // Same setup as the two branches above, applied to the 90-day gauge.
            cpb90.animateProgressTo(0, sOtp.toFloat().toInt(), object : ProgressAnimationListenerVSN {
                override fun onAnimationStart() {
                    cpb90.setTotalAudits(sOtp + "%")
                    cpb90.setAuditsToday(sPos + " " + getString(R.string.ordersFulfilled))
                    cpb90.setCompleted(sOnTime + " " + getString(R.string.ordersOnTime))
                    cpb90.setDelayed(sDelayed + " " + getString(R.string.delayed))
                    cpb90.setLeft(sPending + " " + getString(R.string.pending))
                    var per = sOtp.toFloat()
                    if (per > 95) {
                        cpb90.setProgressColor("#BBD431")
                    } else if (per <= 95 && per >= 75) {
                        cpb90.setProgressColor("#ECAA41")
                    } else {
                        cpb90.setProgressColor("#E11E26")
                    }

                }

                override fun onAnimationProgress(progress: Int) {

                }

                override fun onAnimationFinish() {

                }
            })
        }


        // The fetch starts only after the gauge is set up, and it does not depend on which branch
        // ran.
        getOtp()
    }

    private fun getOtp() {
        // A failure to show the dialog is only printed, so the request is still sent.
        var progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A new client is built on each call, with a 100-second connect timeout and a 300-second
        // read timeout.
        var builder = OkHttpClient().newBuilder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .build()

        // Only the period key is filled; the other three parameters are passed as empty strings.
        val params = APIParams.getMonthYearParams("", "", "", sType)
        // The Request returned by API.POST is unwrapped with !! below, so a null result throws
        // before any call is enqueued.
        val url = API.POST(context, "vsn/otp-brands.php", params)

        builder.newCall(url!!).enqueue(object : Callback {
            // A network failure only dismisses the dialog on the UI thread and logs the error;
            // there is no retry, and the list stays empty.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox?.dialog?.hide()
                        progressBox?.dialog?.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : " + e);

            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's background thread, before the switch to the UI
                // thread.
                var sResponse = response.body!!.string()
                Log.e("response", sResponse)

                // Parsing and setOtp run on the main thread because setOtp touches views; any
                // exception they throw, including a null data path in setOtp, is caught and logged
                // below.
                runOnUiThread {
                    try {
                        val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)
                        // The logout flag is guarded on its own so that a problem with it does not
                        // stop the status check.
                        try {
                            Common.LOGOUT = keyValue.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Only status 200 fills the list; any other status shows the server's
                        // message as a toast.
                        if (keyValue.status == 200) {
                            setOtp(keyValue)
                        } else {
                            Common.showToast(context, keyValue.message)
                        }
                    } catch (e: Exception) {
                        Log.e("Exception --6", e.toString())
                        e.printStackTrace()
                    }

                    // The dialog is dismissed after both success and failure, because this block
                    // is outside the parsing try.
                    try {
                        progressBox?.dialog?.hide()
                        progressBox?.dialog?.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace();
                    }
                }
            }
        })
    }

    private fun setOtp(keyValue: KeyValue) {

        // If any link in this chain is null, the !! on the loop throws; the exception is caught by
        // the handler in onResponse, and the list is not built.
        var detailsData: List<DetailsData>? = keyValue?.data?.otpData?.details

        for (data in detailsData!!) {
            // Numeric fields are turned into text with toString(), so a null value becomes the
            // text "null". The same holds for brandId when the brand is missing, while brandName
            // and brandLogo stay null.
            var index: String = data.index.toString()
            var otp: String = data.otp.toString()
            var pos: String = data.pos.toString()
            var onTime: String = data.onTime.toString()
            var delayed: String = data.delayed.toString()
            var pending: String = data.pending.toString()
            var brandName: String? = data.brand?.name
            var brandId: String = data.brand?.id.toString()
            var brandLogo: String? = data.brand?.logo
            // Vendors are serialised back to JSON text so that Information can carry them as a
            // string; bind parses this text again with JSONArray.
            var vendorlist = Gson().toJson(data.vendors)

            var information = Information();
            information.index = index
            information.otp = otp
            information.pos = pos
            information.onTime = onTime
            information.delayed = delayed
            information.pending = pending
            information.brandName = brandName
            information.brandId = brandId
            information.logo = brandLogo
            information.vendor = vendorlist

            alData?.add(information)
        }

        var activity = this
        // The adapter receives alData itself, not a copy, along with rvOTP, which its click
        // handler uses to find the previously expanded row.
        recylerAdapter = RecylerAdapter(activity, rvOTP!!, alData)
        rvOTP?.layoutManager = LinearLayoutManager(activity)
        rvOTP?.setAdapter(recylerAdapter)
        rvOTP?.setNestedScrollingEnabled(false)
    }

    /**
     * Adapter for brand rows; selectedItem holds the adapter position of the one expanded row, or
     * UNSELECTED (-1) when none is open.
     */
    inner class RecylerAdapter(var context: Context, private val recyclerView: RecyclerView, var data: ArrayList<Information>) : RecyclerView.Adapter<RecylerAdapter.ViewHolder>() {
        private val UNSELECTED = -1
        var selectedItem = UNSELECTED
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.vsn_dashboard_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind()
        }

        override fun getItemCount(): Int {
            return data!!.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener, View.OnLongClickListener {
            private val expandableLayout: ExpandableLayout
            private val rlRoot: RelativeLayout
            lateinit var tvOnTime: TextView
            lateinit var tvDelayed: TextView
            lateinit var tvPending: TextView
            lateinit var tvBrand: TextView
            lateinit var rvVendors: RecyclerView
            lateinit var ivBrand: ImageView
            lateinit var ivCircle: ImageView
            lateinit var llBlink: LinearLayout

            init {
                expandableLayout = itemView.findViewById(R.id.expandable_layout)
                expandableLayout.interpolator = OvershootInterpolator()
                expandableLayout.setOnExpansionUpdateListener(this)
                rvVendors = itemView.findViewById(R.id.rvVendors)
                ivBrand = itemView.findViewById(R.id.ivBrand)
                tvOnTime = itemView.findViewById(R.id.tvOnTime)
                tvDelayed = itemView.findViewById(R.id.tvDelayed)
                tvPending = itemView.findViewById(R.id.tvPending)
                tvBrand = itemView.findViewById(R.id.tvBrand)
                ivCircle = itemView.findViewById(R.id.ivCircle)
                llBlink = itemView.findViewById(R.id.llBlink)

                rlRoot = itemView.findViewById(R.id.rlRoot)
                rlRoot.setOnClickListener(this)
                rlRoot.setOnLongClickListener(this)
            }

            fun bind() {
                // The holder reads its own adapter position instead of the argument to
                // onBindViewHolder; during a normal bind both are the same.
                var pos: Int = getAdapterPosition()

                // setOtp always stores Gson output here. For null vendors this is the text "null",
                // which JSONArray rejects with a JSONException; that exception is caught, so the
                // vendor list stays empty.
                var vendors: String = data.get(pos).vendor!!
                Log.e("vendorsList", vendors + ":")

                var information = ArrayList<Information>();

                try {
                    // Each vendor object must have all eight keys read below; a missing key
                    // throws, ends the loop, and keeps only the vendors parsed before it.
                    val jsonArray = JSONArray(vendors)
                    if (jsonArray.length() > 0) {
                        for (i in 0 until jsonArray.length()) {
                            var index: String = jsonArray.getJSONObject(i).getString("index")
                            var otp: String = jsonArray.getJSONObject(i).getString("otp")
                            var pos: String = jsonArray.getJSONObject(i).getString("pos")
                            var onTime: String = jsonArray.getJSONObject(i).getString("onTime")
                            var delayed: String = jsonArray.getJSONObject(i).getString("delayed")
                            var pending: String = jsonArray.getJSONObject(i).getString("pending")
                            // The "vendor" key goes into vendor and "id" into vendorId;
                            // RvProtoware displays the first and sends the second in its intents.
                            var brandName: String = jsonArray.getJSONObject(i).getString("vendor")
                            var brandId: String = jsonArray.getJSONObject(i).getString("id")

                            var inforDetails = Information();
                            inforDetails.index = index
                            inforDetails.otp = otp
                            inforDetails.pos = pos
                            inforDetails.onTime = onTime
                            inforDetails.delayed = delayed
                            inforDetails.pending = pending
                            inforDetails.vendor = brandName
                            inforDetails.vendorId = brandId
                            information?.add(inforDetails)
                        }
                    }
                } catch (e: JSONException) {
                    Log.e("exception", e.toString())
                    e.printStackTrace()
                }

                // Single-frame drawable with a frame duration of 0, used only as a background
                // holder for one of three drawables.
                var frameAnimation = AnimationDrawable()
                var otp = java.lang.Double.valueOf(data.get(pos).otp)
                // Bands for the row: for example, 75.5 and 95.5 match this first branch, 75 falls
                // into the second, and 96 into the third; a value between 95 and 96 never reaches
                // the third branch.
                if (otp > 75 && otp < 96) {
                    frameAnimation.addFrame(context.getResources().getDrawable(R.drawable.blink_hold), 0)
                    llBlink.setBackground(frameAnimation)
                    ivCircle.setBackground(context.getResources().getDrawable(R.drawable.circle_pending))
                } else if (otp < 76) {
                    frameAnimation.addFrame(context.getResources().getDrawable(R.drawable.blink_fail), 0)
                    llBlink.setBackground(frameAnimation)
                    ivCircle.setBackground(context.getResources().getDrawable(R.drawable.circle_red))
                } else if (otp > 95) {
                    frameAnimation.addFrame(context.getResources().getDrawable(R.drawable.blink_pass), 0)
                    llBlink.setBackground(frameAnimation)
                    ivCircle.setBackground(context.getResources().getDrawable(R.drawable.circle_green))
                }

                // The expanded state is derived again from selectedItem on every bind, without
                // animation, so a recycled view does not keep the expansion of the row it showed
                // before.
                val isSelected: Boolean = pos == selectedItem
                rlRoot.setSelected(isSelected)
                expandableLayout.setExpanded(isSelected, false)
                tvOnTime.text = data.get(pos).onTime
                tvDelayed.text = data.get(pos).delayed
                tvPending.text = data.get(pos).pending
                tvBrand.text = data.get(pos).brandName

                // A new vendor adapter is built on each bind; the brand id is passed through so
                // that its clicks can send it as "Brand". When the brand has no vendors, the
                // adapter is removed so that a recycled view shows no stale rows.
                if (information!!.size > 0) {
                    protoware = RvProtoware(context, information, data.get(pos).brandId!!)
                    rvVendors?.layoutManager = LinearLayoutManager(context)
                    rvVendors?.setAdapter(protoware)
                    rvVendors?.setNestedScrollingEnabled(false)
                } else {
                    rvVendors?.setAdapter(null)
                }
                // Converts 70 dp, 3 dp and 1 dp to whole pixels for the screen density; at a
                // density of 2.0 this gives 140, 6 and 2, which are passed to
                // RoundedCornersTransformation.
                val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f, getResources().getDisplayMetrics()).toInt()
                val strokeWidthpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, getResources().getDisplayMetrics()).toInt()
                val strokeMarginpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics()).toInt()

                // Glide loads the brand's logo string into ivBrand, applying the transformation
                // built from the pixel values above.
                Glide.with(context).load(data.get(pos).logo).apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(this@DashboardType, px, strokeMarginpx, "#20232e", strokeWidthpx))).into(ivBrand)
            }

            override fun onClick(view: View) {
                // Looks up the holder of the row that is expanded now; it is null when that row is
                // off screen or none is selected, and then only selectedItem records the state.
                val holder: ViewHolder? = recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?
                if (view.id == R.id.rlRoot) {
                    if (holder != null) {
                        holder!!.rlRoot.setSelected(false)
                        holder!!.expandableLayout.collapse()
                    }
                    // Toggle example: with row 2 open, tapping row 5 collapses row 2, expands row
                    // 5 and sets selectedItem to 5; tapping row 5 again collapses it through the
                    // lookup above and resets selectedItem to -1.
                    val position: Int = getAdapterPosition()
                    if (position == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        rlRoot.setSelected(true)
                        expandableLayout.expand()
                        selectedItem = position
                    }
                }
            }

            /**
             * Returning false leaves the long press unconsumed.
             */
            override fun onLongClick(v: View): Boolean {
                return false
            }

            override fun onExpansionUpdate(expansionFraction: Float, state: Int) {

            }


        }

    }

    /**
     * Adapter for the vendors of one brand; brand is that brand's id, which is sent with each
     * click together with the outer activity's sType.
     */
    inner class RvProtoware(var context: Context, var data: ArrayList<Information>, var brand: String) : RecyclerView.Adapter<RvProtoware.ViewHolder>() {
        private val mInflater: LayoutInflater

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = mInflater.inflate(R.layout.rv_vendors_list, parent, false)
            return ViewHolder(view, context, data)
        }

        /**
         * The three counts are shown as text; each one is tapped separately to open the matching
         * list.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvVendor.text = data!!.get(position).vendor
            holder.tvGreen.text = data!!.get(position).onTime;
            holder.tvRed.text = data!!.get(position).delayed
            holder.tvYellow.text = data!!.get(position).pending
        }

        override fun getItemCount(): Int {
            return data!!.size
        }

        inner class ViewHolder(itemView: View, var context: Context, var data: ArrayList<Information>) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            lateinit var tvVendor: TextView
            lateinit var tvGreen: TextView
            lateinit var tvRed: TextView
            lateinit var tvYellow: TextView

            init {
                tvVendor = itemView.findViewById(R.id.tvVendor)
                tvGreen = itemView.findViewById(R.id.tvGreen)
                tvRed = itemView.findViewById(R.id.tvRed)
                tvYellow = itemView.findViewById(R.id.tvYellow)

                // Each count label opens VSNPosListActivity with a Status that names the count:
                // OnTime for tvGreen, Pending for tvYellow and Delayed for tvRed. The vendor is
                // looked up by the holder's current adapter position when the tap happens.
                tvGreen.setOnClickListener {
                    var position: Int = adapterPosition
                    var intent = Intent(context, VSNPosListActivity::class.java)
                    intent.putExtra("Status", "OnTime")
                    intent.putExtra("Brand", brand)
                    intent.putExtra("Vendor", data.get(position).vendorId)
                    intent.putExtra("VendorName", data.get(position).vendor)
                    intent.putExtra("Type", sType)
                    context.startActivity(intent)
                }
                tvYellow.setOnClickListener {
                    var position: Int = adapterPosition
                    var intent = Intent(context, VSNPosListActivity::class.java)
                    intent.putExtra("Status", "Pending")
                    intent.putExtra("Brand", brand)
                    intent.putExtra("Vendor", data.get(position).vendorId)
                    intent.putExtra("Type", sType)
                    intent.putExtra("VendorName", data.get(position).vendor)
                    context.startActivity(intent)
                }
                tvRed.setOnClickListener {
                    var position: Int = adapterPosition
                    var intent = Intent(context, VSNPosListActivity::class.java)
                    intent.putExtra("Status", "Delayed")
                    intent.putExtra("Brand", brand)
                    intent.putExtra("Vendor", data.get(position).vendorId)
                    intent.putExtra("Type", sType)
                    intent.putExtra("VendorName", data.get(position).vendor)
                    context.startActivity(intent)

                }
                // The row itself is registered for clicks, but onClick has an empty body, so
                // tapping outside the three labels does nothing.
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {

            }


        }

        /**
         * This init block runs while the adapter is being constructed, so mInflater is set before
         * RecyclerView can call onCreateViewHolder.
         */
        init {
            mInflater = LayoutInflater.from(context)
        }
    }
}
