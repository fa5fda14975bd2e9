package com.melnetro.qbeta

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.BlurPopupWindow
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.StyleComments
import java.text.SimpleDateFormat

/**
 * Holds the data and nested types behind the audit detail popup (SharePopup) and the comment list
 * adapter (RvProtoware) it shows.
 */
class TodaysAuditsFragment : Fragment() {
    var data = ArrayList<Audits>()

    var aStyleComments: List<StyleComments>? = null

    private var protoware: RvProtoware? = null

    inner class SharePopup(context: Context) : BlurPopupWindow(context) {
        var tvClose1: TextView? = null
        var rvProtoware: RecyclerView? = null
        var ivClose: ImageView? = null
        var llNoInformation: LinearLayout? = null
        var llProtoware: LinearLayout? = null
        var llRef: LinearLayout? = null
        var llPo: LinearLayout? = null
        var tvCode: TextView? = null
        var tvVendor: TextView? = null
        var tvProductsText: TextView? = null
        var tvProducts: TextView? = null
        var tvStage: TextView? = null
        var tvOrderSizeText: TextView? = null
        var tvOrderSize: TextView? = null
        var tvTime: TextView? = null
        var tvDate: TextView? = null
        var tvVendorText: TextView? = null
        var tvRef: TextView? = null
        var llStage: LinearLayout? = null
        var tvPo: TextView? = null
        var ivBrand: ImageView? = null

        override fun createContentView(parent: ViewGroup?): View {
            val v = LayoutInflater.from(context).inflate(
                R.layout.protoware_comments_model,
                parent,
                false
            )
            ivClose = v.findViewById<ImageView>(R.id.ivClose)
            llRef = v.findViewById(R.id.llRef)
            llPo = v.findViewById(R.id.llPo)
            tvCode = v.findViewById<TextView>(R.id.tvCode)
            tvVendor = v.findViewById<TextView>(R.id.tvVendor)
            tvProductsText = v.findViewById<TextView>(R.id.tvProductsText)
            tvProducts = v.findViewById<TextView>(R.id.tvProducts)
            tvStage = v.findViewById<TextView>(R.id.tvStage)
            tvOrderSizeText = v.findViewById<TextView>(R.id.tvOrderSizeText)
            tvOrderSize = v.findViewById<TextView>(R.id.tvOrderSize)
            tvTime = v.findViewById<TextView>(R.id.tvTime)
            tvDate = v.findViewById<TextView>(R.id.tvDate)
            tvVendorText = v.findViewById<TextView>(R.id.tvVendorText)
            tvRef = v.findViewById(R.id.tvRef)
            llStage = v.findViewById<LinearLayout>(R.id.llStage)
            tvPo = v.findViewById<TextView>(R.id.tvPo)
            ivBrand = v.findViewById(R.id.ivBrand)
            ivClose = v.findViewById<ImageView>(R.id.ivClose)
            tvClose1 = v.findViewById<TextView>(R.id.tvClose1)
            rvProtoware = v.findViewById<RecyclerView>(R.id.rvProtoware)
            llNoInformation = v.findViewById<LinearLayout>(R.id.llNoInformation)
            llProtoware = v.findViewById<LinearLayout>(R.id.llProtoware)
            Common.setPicture(context, audits.brand?.logo.toString(), ivBrand!!, false)
            // Reference and PO rows start hidden and are only shown for report 69 further down.
            llRef?.visibility = View.GONE
            llPo?.visibility = View.GONE
            val date = SimpleDateFormat("yyyy-MM-dd")
            val outputDateFormat = SimpleDateFormat("dd MMM yyyy")

            // Stays empty if the audit date is missing or not in yyyy-MM-dd form, because the
            // catch below swallows both the parse error and the null unwrap.
            var cDate: String? = ""
            try {
                // Reformats, for example, "2023-04-05" into "05 Apr 2023".
                cDate = outputDateFormat.format(date.parse(audits.auditDate!!.date!!)!!)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            var time: String? = ""

            val dateTime = SimpleDateFormat("HH:mm:ss")
            val outputTime = SimpleDateFormat("hh:mm a")

            // Turns a 24-hour start time such as "14:30:00" into "02:30 PM"; a missing or
            // malformed value leaves time empty.
            try {
                time = outputTime.format(dateTime.parse(audits.auditDate!!.startTime!!)!!)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            tvCode?.text = audits.auditCode

            // Vman and Protoware users get only the audit code filled in; every other field keeps
            // its layout default.
            if (!Common.isVman() && !Common.isProtoware()) {
                tvVendor?.text = audits.vendor?.name.toString()
                tvProductsText?.text = context.getString(R.string.sampleSize) + ": "
                tvProducts?.text = audits.sampleSize.toString()
                tvStage?.text = audits.auditStage?.name
                tvOrderSizeText?.text = context.getString(R.string.orderSize) + " "
                tvOrderSize?.text = audits.orderQty.toString()
                // Pre-production stage (code "PM", any case) shows the style number in place of
                // the order quantity.
                if (audits.auditStage?.code.equals("PM", true)) {
                    tvOrderSizeText?.text = context.getString(R.string.style) + ": "
                    tvOrderSize?.text = audits.style?.styleNo.toString()
                }
                tvTime?.text = time
                tvDate?.text = cDate

                // Report 69 swaps the vendor label for a factory code, hides the stage row and
                // reveals the reference and PO rows that were hidden above.
                if (audits.reportId != null && audits.reportId == 69) {
                    tvTime?.text = time
                    tvDate?.text = cDate
                    tvVendorText?.text = getString(R.string.factoryCode)
                    // substring(0, 3) throws if the vendor name has fewer than three characters; a
                    // null name leaves the field null instead.
                    tvVendor?.text = audits.vendor?.name?.substring(0, 3)
                    tvRef?.text = audits.style?.referenceNo
                    llStage?.visibility = View.GONE

                    llRef?.visibility = View.VISIBLE
                    llPo?.visibility = View.VISIBLE
                    tvPo?.text = audits.po?.poNo
                }

            }

            val lp = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.gravity = Gravity.CENTER
            v.layoutParams = lp
            // The 100-pixel top padding is raw pixels, not dp, so the visible offset varies with
            // screen density.
            v.setPadding(0, 100, 0, 0)
            v.visibility = View.VISIBLE


            // aStyleComments is force-unwrapped here, so it must be assigned before the popup is
            // built or createContentView throws; an empty list shows llNoInformation instead of
            // the list.
            if (aStyleComments!!.isNotEmpty()) {
                val protoware = RvProtoware(requireActivity(), aStyleComments!!)
                rvProtoware?.layoutManager = LinearLayoutManager(requireActivity())
                rvProtoware?.adapter = protoware
                llProtoware?.visibility = View.VISIBLE
                llNoInformation?.visibility = View.GONE
            } else {
                llProtoware?.visibility = View.GONE
                llNoInformation?.visibility = View.VISIBLE
            }



            ivClose?.setOnClickListener(View.OnClickListener {
                dismiss()
            })

            tvClose1?.setOnClickListener(View.OnClickListener {
                dismiss()
            })

            return v
        }

        override fun onShow() {
            super.onShow()
            // The listener removes itself on the first layout pass and does nothing else.
            getContentView().viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        getContentView().viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            )
        }

        /**
         * Returning null here and in createShowAnimator means the popup appears and disappears
         * without animation; end is computed but not used.
         */
        override fun createDismissAnimator(): ObjectAnimator? {
            val end = getContentView().measuredHeight / 2
            return null
        }

        override fun createShowAnimator(): ObjectAnimator? {
            return null
        }

        /**
         * Sets the blur look for the popup: content is scaled to a quarter before an 8-pixel blur
         * and tinted with a translucent black overlay.
         */
        inner class Builder(context: Context?) :
            BlurPopupWindow.Builder<SharePopup>(context) {
            init {
                setScaleRatio(0.25f)
                    .setBlurRadius(8f)
                    .setTintColor(0x30000000)
            }

            override fun createPopupWindow(): SharePopup {
                return SharePopup(mContext)
            }
        }
    }

    inner class RvProtoware(ctx: Context, data: List<StyleComments>) :
        RecyclerView.Adapter<RvProtoware.ViewHolder>() {

        private val mInflater: LayoutInflater
        var ctx: Context
        var data: List<StyleComments>

        init {
            this.mInflater = LayoutInflater.from(ctx)
            this.data = data
            this.ctx = ctx
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v: View = mInflater.inflate(R.layout.rv_protoware_item, parent, false)
            return ViewHolder(v, ctx)
        }


        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // ContextCompat.getColor returns an ARGB int, so toHexString gives eight hex digits
            // and parseColor gives the same int back; the font tag therefore receives a decimal
            // integer, not a "#RRGGBB" string.
            var date = "<font color='" + Color.parseColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.tabColor
                    )
                )
            ) + "'> "+ data[position].date+"|</font>"

            var name = "<font color='" + Color.parseColor(
                "#" + Integer.toHexString(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.tabColor
                    )
                )
            ) + "'><b> "+ data[position].user+": </b></font>"

            // Masking with 0xFFFFFF drops alpha so the result formats as six hex digits, giving
            // "#717B8B".
            var comments = "<font color='" + String.format(
                "#%06X",
                0xFFFFFF and Color.parseColor(
                    "#717B8B"
                )
            ) + "'>"+ data[position].comments+"</font>"

            // The date, name and comment fragments are concatenated into one HTML string; any
            // markup inside the comment text is interpreted too.
            holder.tvProtoware.text = Html.fromHtml("$date$name$comments")
            Common.setPicture(
                ctx,
                data[position].picture.toString(),
                holder.ivProtoware,
                true
            )

        }


        /**
         * The count comes from the list passed in at construction; replacing aStyleComments later
         * does not change an existing adapter.
         */
        override fun getItemCount(): Int {
            return data.size
        }

        inner class ViewHolder(itemView: View, ctx: Context) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
            var tvProtoware: TextView
            var ivProtoware: ImageView
            var ctx: Context

            init {
                tvProtoware = itemView.findViewById(R.id.tvProtoware)
                ivProtoware = itemView.findViewById(R.id.ivProtoware)
                itemView.setOnClickListener(this)
                this.ctx = ctx
            }

            /**
             * Item clicks are registered but intentionally do nothing.
             */
            override fun onClick(v: View) {}
        }
    }

}
