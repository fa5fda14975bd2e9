package com.melnetro.qbeta

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.melnetro.qbeta.app.BlurPopupWindow
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.LoginData

class MeasurementCalculationActivity : BaseActivity() {

    var rvPointsAdapter: rvRecipient? = null
    private var sAuditCode = ""
    var strPointsId = ""
    var sStyleId = ""
    var sPoStyleId = ""
    private lateinit var check: BooleanArray
    lateinit var checkedDataPoints: ArrayList<String>
    lateinit var alPointsSelected: ArrayList<String>

    inner class RVCheckBoxes(ctx: Context, private val aData: ArrayList<KeyValue>, var check: String, var llEmailRecipient: LinearLayout? = null) : RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {

        private val context: Context

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_checkbox_item_start, parent, false)
            return ViewHolder(view, context, aData, check)
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value
            // Drop the previous listener before forcing the checkbox state, so a recycled holder's
            // listener cannot fire while it is re-bound to another row.
            holder.cbCheck.setOnClickListener(null)
            holder.cbCheck.isChecked = false
            // checkData mirrors the checkbox for this holder and must be reset on every bind; a
            // recycled holder would otherwise carry the toggle state of the row it showed before.
            holder.checkData[0] = false
            if (check.equals("Points", ignoreCase = true)) {
                // A row is checked only when its key appears in checkedDataPoints, so the check
                // marks survive scrolling and reopening the popup.
                for (i in checkedDataPoints.indices) {
                    if (aData[position].key!! == checkedDataPoints[i]) {
                        holder.cbCheck.isChecked = true
                        holder.checkData[0] = true
                        break
                    }
                }
            }
            // The click listener is attached last, after the checked state has been restored.
            holder.cbCheck.setOnClickListener(holder)
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        inner class ViewHolder(view: View, var context: Context, var aData: ArrayList<KeyValue>, var check: String) : RecyclerView.ViewHolder(view), View.OnClickListener {
            var tvTitle: TextView = view.findViewById(R.id.tvTitle)
            var cbCheck: CustomCheckBox = view.findViewById(R.id.cbCheck)
            val checkData = booleanArrayOf(false)

            init {
                view.setOnClickListener(this)
            }

            @SuppressLint("SetTextI18n")
            override fun onClick(v: View) {
                val sD = StringBuilder()
                val sId = StringBuilder()
                var cD: ArrayList<String>? = ArrayList()
                var aD: ArrayList<KeyValue>? = ArrayList()

                if (check.equals("Points", ignoreCase = true)) {
                    // checkData[0] toggles between add and remove. The contains checks keep both
                    // lists free of duplicates when a row is tapped again after a re-bind.
                    if (!checkData[0]) {
                        checkData[0] = true
                        if (!checkedDataPoints.contains(aData[adapterPosition].key)) {
                            checkedDataPoints.add(aData[adapterPosition].key!!)
                        }
                        if (!alPointsSelected.contains(aData[adapterPosition].value)) {
                            alPointsSelected.add(aData[adapterPosition].value)
                        }
                        cbCheck.setChecked(true, true)
                        llEmailRecipient?.visibility = View.VISIBLE
                    } else {
                        // A key and its value are removed together so checkedDataPoints and
                        // alPointsSelected stay paired.
                        checkedDataPoints.remove(aData[adapterPosition].key)
                        alPointsSelected.remove(aData[adapterPosition].value)
                        checkData[0] = false
                        cbCheck.setChecked(false, true)
                    }
                    // When check is not "Points", cD and aD stay empty, the loops below do
                    // nothing, and strPointsId keeps its old value.
                    cD = checkedDataPoints
                    aD = alPoints
                }
                if (rvPointsAdapter != null) {
                    // The selected-points list shown in the popup is rebuilt from alPointsSelected
                    // after every toggle.
                    rvPointsAdapter?.notifyDataSetChanged()
                }
                // Ids and labels are joined in the order the keys were checked, not the order of
                // alPoints. Keys match case-insensitively and only the first match is used; a
                // checked key missing from alPoints is skipped.
                for (i in cD!!.indices) {
                    for (k in aD!!) {
                        if (cD[i].equals(k.key, ignoreCase = true)) {
                            sD.append(k.value).append(", ")
                            sId.append(k.key).append(",")
                            break
                        }
                    }
                }

                var itemsId = ""
                var items = ""
                // Drop the trailing separators; throws when nothing is selected
                try {
                    // Example: keys "12" and "15" give "12,15," and "A, B, ", which trim to
                    // "12,15" and "A, B". The id separator is one character and the label
                    // separator is two, so each is trimmed by its own length.
                    itemsId = sId.toString().substring(0, sId.length - 1)
                    items = sD.toString().substring(0, sD.length - 2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (check.equals("Points", ignoreCase = true)) {
                    strPointsId = itemsId
                    // If no label was built, the id string is also forced empty, so a stale
                    // partial value is never kept.
                    if (items == "") {
                        strPointsId = ""
                    }
                }

                Log.e("pointssss", "$strPointsId :1")
            }
        }

        init {
            context = ctx
        }
    }

    inner class rvRecipient(private val context: Context, private val aData: ArrayList<String>) : RecyclerView.Adapter<rvRecipient.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rv_recipient_email, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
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
        var rvPoints: RecyclerView? = null
        var tvDone: TextView? = null
        var tvClose: TextView? = null
        var rvPointsSelected: RecyclerView? = null
        var llPoints: LinearLayout? = null
        var llPointsSelected: LinearLayout? = null

        override fun createContentView(parent: ViewGroup): View {
            val mContentView = LayoutInflater.from(context)
                .inflate(R.layout.custom_measurement_item, parent, false)

            llPoints = mContentView.findViewById(R.id.llPoints)
            llPointsSelected = mContentView.findViewById(R.id.llPointsSelected)
            rvPoints = mContentView.findViewById(R.id.rvPoints)
            tvClose = mContentView.findViewById(R.id.tvClose)
            rvPointsSelected = mContentView.findViewById(R.id.rvPointsSelected)
            tvDone = mContentView.findViewById(R.id.tvDone)

            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.CENTER
            mContentView.layoutParams = layoutParams

            mContentView.visibility = View.VISIBLE

            rvPointsSelected?.layoutManager = LinearLayoutManager(this@MeasurementCalculationActivity)
            // The adapter wraps alPointsSelected itself, so toggles in RVCheckBoxes show up here
            // through notifyDataSetChanged without handing over a new list.
            rvPointsAdapter = rvRecipient(this@MeasurementCalculationActivity, alPointsSelected)
            rvPointsSelected?.adapter = rvPointsAdapter

            rvPointsSelected?.isNestedScrollingEnabled = false

            // If points were already chosen, the selected section opens already visible.
            if (checkedDataPoints.isNotEmpty()) {
                llPointsSelected?.visibility = View.VISIBLE
            }

            // The point list is loaded with strPointsId, so earlier choices can be pre-selected.
            getSizeSpecs(sPoStyleId, sStyleId, strPointsId, sAuditId.toString(), rvPoints!!, llPointsSelected!!)

            tvDone?.setOnClickListener {
                // Done with nothing selected only shows a toast and keeps the popup open. Users of
                // type "CH" get a message built from three string resources; everyone else gets a
                // single string.
                if (alPointsSelected.isEmpty()) {
                    val loginData: LoginData? = Common.getLoginData(context)
                        .data?.loginData
                    if (loginData?.user?.type.equals("CH", ignoreCase = true)) {
                        Common.showToast(
                            context,
                            getString(R.string.select) + " " + getString(R.string.customPOMIdSelectionD) + " " + getString(R.string.first)
                        )
                    } else {
                        Common.showToast(
                            context,
                            getString(R.string.selectCustomPOMIdFirst)
                        )
                    }
                } else {
                    // The current selection is written as JSON to "meas-stats.txt" for this audit
                    // code, then the measurement list is cleared and rebuilt before the popup
                    // closes.
                    val customPointIds = MeasurementStartActivity.CustomPointIds()
                    customPointIds.setStyle(sStyleId)
                    customPointIds.setType(sAuditId)
                    customPointIds.setPoints(strPointsId)
                    val customPointIdsJson = Gson()
                    Common.writeAuditFile(
                        context,
                        customPointIdsJson.toJson(customPointIds),
                        sAuditCode,
                        "meas-stats.txt",
                        true,
                        true,
                        true
                    )

                    // Clear before setAvailableData so the rebuilt list does not keep entries from
                    // the previous selection.
                    lMeasurementPoints.clear()
                    setAvailableData()
                    dismiss()
                }
            }

            tvClose?.setOnClickListener {
                dismiss()
            }

            return mContentView
        }

        override fun onShow() {
            super.onShow()

            contentView.viewTreeObserver.addOnGlobalLayoutListener(
                SharePopupOnShowListener(this)
            )
        }

        override fun createDismissAnimator(): ObjectAnimator? {
            // distance is computed but not used; returning null means the window is dismissed
            // without an animator.
            val distance = contentView.measuredHeight / 2
            return null
        }

        override fun createShowAnimator(): ObjectAnimator? {
            return null
        }

        inner class Builder(context: Context?) : BlurPopupWindow.Builder<SharePopup>(context) {
            init {
                // These defaults set the blur scale, the blur radius and a translucent black tint
                // behind the popup.
                setScaleRatio(0.25f)
                    .setBlurRadius(8f)
                    .setTintColor(0x30000000)
            }

            override fun createPopupWindow(): SharePopup {
                return SharePopup(mContext)
            }
        }
    }
}
