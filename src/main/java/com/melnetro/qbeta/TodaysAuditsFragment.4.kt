package com.melnetro.qbeta

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.models.Audits
import java.util.ArrayList

class TodaysAuditsFragment : Fragment() {

    var recyclerView: RecyclerView? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    var adapter: TodayAudits? = null
    /**
     * Adapter data is passed in separately, so replacing this list does not change what an
     * existing adapter shows until it is given the new list.
     */
    var data: ArrayList<Audits> = ArrayList()

    /**
     * Being an inner class, the adapter and each ViewHolder keep a reference to the enclosing
     * fragment for as long as they live.
     */
    inner class TodayAudits(
            context: Context,
            private val recyclerView: RecyclerView,
            var data: ArrayList<Audits>
    ) : RecyclerView.Adapter<TodayAudits.ViewHolder>() {
        // Assigned once in init from the constructor argument and never reassigned within the
        // adapter.
        var context: Context
        private val UNSELECTED = -1
        // -1 means no row is selected, the same value as UNSELECTED. Valid selections are indices
        // 0 until data.size.
        private var selectedItem = -1

        init {
            this.context = context
        }

        // The holder implements its own click, long-click and expansion listeners, so each row's
        // callbacks run against that row's cached views.
        inner class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
                ExpandableLayout.OnExpansionUpdateListener, View.OnLongClickListener {

            private var expandableLayout: ExpandableLayout? = null
            private var btnEdit: ImageView? = null
            private var btnStart: ImageView? = null
            private var btnEditv: TextView? = null
            private var btnStartv: TextView? = null
            private var btnDelete: TextView? = null
            private var btnChat: ImageView? = null
            var rlRootv: RelativeLayout? = null
            var ivBrand: ImageView? = null
            private var tvBrand: TextView? = null
            private var tvStageText: TextView? = null
            var ivBrandv: ImageView? = null
            var llBlink: LinearLayout? = null
            var llNoInformation: LinearLayout? = null
            var llProtoware: LinearLayout? = null
            private var tvVendor: TextView? = null
            private var tvVendorv: TextView? = null
            private var tvVendorUnit: TextView? = null
            private var tvStage: TextView? = null
            private var tvScore: TextView? = null
            var llQuonda: LinearLayout? = null
            var llButtons: LinearLayout? = null
            private var tvProducts: TextView? = null
            private var tvTime: TextView? = null
            private var tvTimev: TextView? = null
            private var tvInspector: TextView? = null
            private var tvCategory: TextView? = null
            private var tvOrderSize: TextView? = null
            var rvProtoware: RecyclerView? = null
            var ivCircle: ImageView? = null
            var ivCirclev: ImageView? = null
            private var rlRoot: RelativeLayout? = null
            private var llStage: LinearLayout? = null
            private var tvPo: TextView? = null
            private var tvRef: TextView? = null
            private var tvWash: TextView? = null
            private var tvSizes: TextView? = null
            private var llCode: LinearLayout? = null
            private var tvCode: TextView? = null
            private var tvDate: TextView? = null
            private var tvVendorText: TextView? = null
            private var tvProductsText: TextView? = null
            private var tvOrderSizeText: TextView? = null
            private var llVendor: LinearLayout? = null
            private var llRef: LinearLayout? = null
            private var llPo: LinearLayout? = null
            private var llStyle: LinearLayout? = null
            private var tvStyle: TextView? = null
            private var tvLabelStyle: TextView? = null
            private var llOrderSize: LinearLayout? = null
            private var llWash: LinearLayout? = null
            private var llSizes: LinearLayout? = null
            private var llProducts: LinearLayout? = null
            fun bind() {

            }

            init {
                // findViewById returns null when the id is not in this row's layout, which is why
                // every field here is nullable and checked before use.
                expandableLayout = itemView.findViewById(R.id.expandable_layout)
                if (expandableLayout != null) {
                    // OvershootInterpolator makes the expand animation pass beyond its final
                    // height briefly and then settle back.
                    expandableLayout!!.interpolator = OvershootInterpolator()
                }
                if (expandableLayout != null) {
                    // The holder receives expansion progress as a fraction from 0 to 1 together
                    // with the state, through onExpansionUpdate.
                    expandableLayout!!.setOnExpansionUpdateListener(this)
                }
                btnEdit = itemView.findViewById(R.id.btnEdit)
                btnStart = itemView.findViewById(R.id.btnStart)
                btnEditv = itemView.findViewById(R.id.btnEditv)
                btnStartv = itemView.findViewById(R.id.btnStartv)
                btnDelete = itemView.findViewById(R.id.btnDelete)
                btnChat = itemView.findViewById(R.id.btnChat)
                rlRootv = itemView.findViewById(R.id.rlRootv)
                ivBrand = itemView.findViewById(R.id.ivBrand)
                tvBrand = itemView.findViewById(R.id.tvBrand)
                tvStageText = itemView.findViewById(R.id.tvStageText)
                ivBrandv = itemView.findViewById(R.id.ivBrandv)
                llBlink = itemView.findViewById(R.id.llBlink)
                llNoInformation = itemView.findViewById(R.id.llNoInformation)
                llProtoware = itemView.findViewById(R.id.llProtoware)
                tvVendor = itemView.findViewById(R.id.tvVendor)
                tvVendorv = itemView.findViewById(R.id.tvVendorv)
                tvVendorUnit = itemView.findViewById(R.id.tvVendorUnit)
                tvStage = itemView.findViewById(R.id.tvStage)
                tvScore = itemView.findViewById(R.id.tvScore)
                llQuonda = itemView.findViewById(R.id.llQuonda)
                llButtons = itemView.findViewById(R.id.llButtons)
                tvProducts = itemView.findViewById(R.id.tvProducts)
                tvTime = itemView.findViewById(R.id.tvTime)
                tvTimev = itemView.findViewById(R.id.tvTimev)
                tvInspector = itemView.findViewById(R.id.tvInspector)
                tvCategory = itemView.findViewById(R.id.tvCategory)
                tvOrderSize = itemView.findViewById(R.id.tvOrderSize)
                rvProtoware = itemView.findViewById(R.id.rvProtoware)
                ivCircle = itemView.findViewById(R.id.ivCircle)
                ivCirclev = itemView.findViewById(R.id.ivCirclev)
                rlRoot = itemView.findViewById(R.id.rlRoot)
                llStage = itemView.findViewById(R.id.llStage)
                tvPo = itemView.findViewById(R.id.tvPo)
                tvRef = itemView.findViewById(R.id.tvRef)
                tvWash = itemView.findViewById(R.id.tvWash)
                tvSizes = itemView.findViewById(R.id.tvSizes)
                llCode = itemView.findViewById(R.id.llCode)
                tvCode = itemView.findViewById(R.id.tvCode)
                tvDate = itemView.findViewById(R.id.tvDate)
                tvVendorText = itemView.findViewById(R.id.tvVendorText)
                tvProductsText = itemView.findViewById(R.id.tvProductsText)
                tvOrderSizeText = itemView.findViewById(R.id.tvOrderSizeText)
                llVendor = itemView.findViewById(R.id.llVendor)
                llVendor = itemView.findViewById(R.id.llVendor)
                llRef = itemView.findViewById(R.id.llRef)
                llPo = itemView.findViewById(R.id.llPo)
                llStyle = itemView.findViewById(R.id.llStyle)
                tvStyle = itemView.findViewById(R.id.tvStyle)
                tvLabelStyle = itemView.findViewById(R.id.tvLabelStyle)
                llOrderSize = itemView.findViewById(R.id.llOrderSize)
                llWash = itemView.findViewById(R.id.llWash)
                llSizes = itemView.findViewById(R.id.llSizes)
                llProducts = itemView.findViewById(R.id.llProducts)
                // All click targets share this holder as their listener, so onClick must tell them
                // apart by comparing the passed view with the cached fields. Safe calls skip any
                // target whose id is absent from the layout.
                rlRoot?.setOnClickListener(this)
                btnEdit?.setOnClickListener(this)
                btnStart?.setOnClickListener(this)
                btnEditv?.setOnClickListener(this)
                btnStartv?.setOnClickListener(this)
                btnDelete?.setOnClickListener(this)
                btnChat?.setOnClickListener(this)
                rlRoot?.setOnLongClickListener(this)
            }

            override fun onExpansionUpdate(expansionFraction: Float, state: Int) {

            }

            override fun onLongClick(v: View?): Boolean {
                // Returning true consumes the long press, so the click listener on rlRoot does not
                // also fire when the press is released.
                return (true)
            }

            override fun onClick(v: View?) {
                // The rlRoot comparison runs first, so expandableLayout is only dereferenced for
                // rlRoot clicks, and those require the inflated row to contain expandable_layout.
                if (v == rlRoot && expandableLayout!!.isExpanded) {

                }
            }


            /**
             * These accessors only swap the cached reference. Setting a different layout does not
             * move or replace anything in the row's view hierarchy.
             */
            fun getLlStyle(): LinearLayout? {
                return llStyle
            }

            fun setLlStyle(llStyle: LinearLayout?) {
                this.llStyle = llStyle
            }


            fun getLlCode(): LinearLayout? {
                return llCode
            }

            fun setLlCode(llCode: LinearLayout?) {
                this.llCode = llCode
            }

            fun getLlVendor(): LinearLayout? {
                return llVendor
            }

            fun setLlVendor(llVendor: LinearLayout?) {
                this.llVendor = llVendor
            }

            fun getLlRef(): LinearLayout? {
                return llRef
            }

            fun setLlRef(llRef: LinearLayout?) {
                this.llRef = llRef
            }


            fun getLlPo(): LinearLayout? {
                return llPo
            }

            fun setLlPo(llPo: LinearLayout?) {
                this.llPo = llPo
            }

            fun getLlOrderSize(): LinearLayout? {
                return llOrderSize
            }

            fun setLlOrderSize(llOrderSize: LinearLayout?) {
                this.llOrderSize = llOrderSize
            }

            fun getLlWash(): LinearLayout? {
                return llWash
            }

            fun setLlWash(llWash: LinearLayout?) {
                this.llWash = llWash
            }

            fun getLlSizes(): LinearLayout? {
                return llSizes
            }

            fun setLlSizes(llSizes: LinearLayout?) {
                this.llSizes = llSizes
            }

            fun getLlProducts(): LinearLayout? {
                return llProducts
            }

            fun setLlProducts(llProducts: LinearLayout?) {
                this.llProducts = llProducts
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // The parent is passed so the root's layout params resolve against the RecyclerView,
            // and attachToRoot is false because RecyclerView attaches the row itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_item, parent, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // bind() receives neither position nor item, so every row is bound the same way
            // whatever data[position] holds.
            holder.bind()
        }

        override fun getItemCount(): Int {
            // The count comes from the adapter's own list, not the fragment's data field. An empty
            // list shows no rows, and onBindViewHolder is never called.
            return data.size
        }

    }
}
