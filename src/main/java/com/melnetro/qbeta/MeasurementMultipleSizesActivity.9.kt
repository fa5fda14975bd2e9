package com.melnetro.qbeta

import android.animation.ObjectAnimator
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.app.BlurPopupWindow
import com.melnetro.qbeta.app.KeyValue

class MeasurementMultipleSizesActivity : BaseActivity() {
    var tvAuditType: TextView? = null
    var tvPoStyle: TextView? = null
    var tvStyle: TextView? = null
    var strPointsIds: String = ""
    var alPoints: ArrayList<KeyValue> = ArrayList<KeyValue>()
    var alPointsSelected: ArrayList<String> = ArrayList<String>()

    /*   Adapters Start   */
    inner class rvRecipient(
        private val context: Context,
        private val aData: ArrayList<String>
    ) : RecyclerView.Adapter<MeasurementMultipleSizesActivity.rvRecipient.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MeasurementMultipleSizesActivity.rvRecipient.ViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_recipient_email, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: MeasurementMultipleSizesActivity.rvRecipient.ViewHolder,
            position: Int
        ) {
            holder.tvTitle.text = aData[position]
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }
    }

    inner class SharePopup(context: Context) : BlurPopupWindow(context) {
        var llPoints: LinearLayout? = null
        var llPointsSelected: LinearLayout? = null
        var rvPoints: RecyclerView? = null
        var rvPointsSelected: RecyclerView? = null
        var tvClose: TextView? = null
        var tvDone: TextView? = null

        override fun createContentView(parent: ViewGroup): View {
            val view = LayoutInflater.from(context).inflate(R.layout.custom_measurement_item, parent, false)
            llPoints = view.findViewById(R.id.llPoints)
            llPointsSelected = view.findViewById(R.id.llPointsSelected)
            rvPoints = view.findViewById(R.id.rvPoints)
            tvClose = view.findViewById(R.id.tvClose)
            rvPointsSelected = view.findViewById(R.id.rvPointsSelected)
            tvDone  = view.findViewById(R.id.tvDone)
            // Width matches the parent, height wraps the content, and the view is centred in its
            // frame.
            val params =
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER
            view.layoutParams = params
            view.visibility= (View.VISIBLE)

            /*    Points Selected Recycler View Start*/
            rvPointsSelected?.layoutManager = LinearLayoutManager(this@MeasurementMultipleSizesActivity)
            // The adapter is bound to alPointsSelected itself, so changes to that list appear here
            // once the adapter is notified.
            rvPointsAdapter = rvRecipient(
                this@MeasurementMultipleSizesActivity, alPointsSelected)
            rvPointsSelected?.adapter = rvPointsAdapter
            rvPointsSelected?.isNestedScrollingEnabled = false
            // The selected-points section is shown only when checkedDataPoints already holds
            // entries, so reopening the popup shows earlier choices; with none it keeps its layout
            // visibility.
            if(checkedDataPoints.size>0){
                llPointsSelected?.visibility = View.VISIBLE
            }
            /*    Points Recycler View Start*/
            rvPoints?.layoutManager = LinearLayoutManager(this@MeasurementMultipleSizesActivity)
            pointsAdapter =
                RVCheckBoxes(this@MeasurementMultipleSizesActivity, alPoints, "Points", llPointsSelected)
            rvPoints?.adapter = pointsAdapter
            rvPoints?.isNestedScrollingEnabled = false

            /*   Api Call to Get Points according to PO style, style, point ids and audit type*/
            alPoints.clear()
            // alPoints is cleared before the request so the list only holds points returned for
            // the current PO style, style, point ids and audit type; the values are read from each
            // view's contentDescription, not its visible text.
            getSizeSpecs(tvPoStyle?.contentDescription.toString(),tvStyle?.contentDescription.toString(),strPointsIds,tvAuditType?.contentDescription.toString())

            tvDone?.setOnClickListener {
                // Done refuses to close the popup while no point is selected, so at least one
                // selected point is required to leave through Done; Close has no such check.
                if(alPointsSelected.size == 0){
                    // The toast wording depends on the logged-in user's type: type "CH" (compared
                    // ignoring case) builds the message from three strings, every other type gets
                    // a single string.
                    if(Common.getLoginData(context).data?.loginData?.user?.type.equals("CH", ignoreCase = true)){
                        Common.showToast(context,getString(R.string.select)+" "+getString(R.string.customPOMIdSelectionD)+" "+getString(R.string.first))
                    }else{
                        Common.showToast(context,getString(R.string.selectCustomPOMIdFirst))
                    }
                }else{
                    dismiss()
                }
            }
            tvClose?.setOnClickListener {
                dismiss()
            }
            return view
        }

        override fun onShow() {
            super.onShow()
            val vto = contentView.viewTreeObserver
            // The layout listener is added on every show and receives this popup.
            vto.addOnGlobalLayoutListener(GlobalLayoutListener(this))
        }

        /**
         * Returning null from both animator overrides means no animator is supplied for showing or
         * dismissing.
         */
        override fun createDismissAnimator(): ObjectAnimator? {
            val dist = contentView.measuredHeight / 2
            return null
        }

        override fun createShowAnimator(): ObjectAnimator? {
            return null
        }

        inner class Builder(context: Context) : BlurPopupWindow.Builder<SharePopup>(context) {
            init {
                // The builder fixes the blur look for every SharePopup: scale ratio 0.25, blur
                // radius 8 and tint 0x30000000.
                setScaleRatio(0.25f)
                    .setBlurRadius(8f)
                    .setTintColor(0x30000000)
            }

            override fun createPopupWindow(): SharePopup {
                return SharePopup(mContext)
            }
        }
    }

    /*   Adapters End   */
    class CustomPointIds
    {
        /* API Variables Start  */
        @SerializedName("Style")
        var style:String?=null

        @SerializedName("Type")
        var type:String?=null

        @SerializedName("Points")
        var points:String?=null
    }

}
