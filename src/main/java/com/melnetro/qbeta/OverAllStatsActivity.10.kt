package com.melnetro.qbeta

import android.animation.ObjectAnimator
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.melnetro.qbeta.app.BlurPopupWindow
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information

class OverAllStatsActivity : BaseActivity(), OnChartValueSelectedListener, OnChartGestureListener {
    var emailAdapter: RvCheckBoxes? = null
    private var ivBrand: ImageView? = null
    var rvRecipient: RvRecipient? = null
    /**
     * alRecipients and alEmail are shared with RvRecipient and must keep the same length and
     * order.
     */
    var alRecipients: ArrayList<String>  = ArrayList()
    var alEmail: ArrayList<String> = ArrayList()
    var checkedEmailData: ArrayList<String> = ArrayList()
    /**
     * Holds only addresses added through etAddEmail, and is one of the two conditions that allow
     * sending.
     */
    var alOthersEmails: ArrayList<String>  = ArrayList()

    inner class SharePopup(context: Context) : BlurPopupWindow(context) {
        private var ivBrand: ImageView? = null
        private var ivCircle: ImageView? = null
        private var tvVendor: TextView? = null
        private var tvStage: TextView? = null
        private var tvClose: TextView? = null
        private var tvProducts: TextView? = null
        private var tvTime: TextView? = null
        private var tvOrderSize: TextView? = null
        private var llBlink: LinearLayout? = null
        private var llEmailTo: LinearLayout? = null
        private var llEmail: LinearLayout? = null
        private var expandableLayout: ExpandableLayout? = null
        private var rvEmail: RecyclerView? = null
        var etAddEmail: EditText? = null
        private var etSearch: EditText? = null
        private var llEmailRecipient: LinearLayout? = null
        private var rvEmailRecipient: RecyclerView? = null
        var tvSend: TextView? = null
        private var tvAddEmail: TextView? = null
        private var llAddEmail: LinearLayout? = null
        override fun onShow() {
            super.onShow()
            contentView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Runs after the first layout, when the content view has its measured size to
                    // animate against.
                    val anim = AnimationSet(true)
                    val scaleAnim: Animation =
                        ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f)
                    scaleAnim.interpolator = AccelerateInterpolator()
                    scaleAnim.duration = 300
                    anim.addAnimation(scaleAnim)
                    contentView.startAnimation(anim)
                    // Global layout fires on every layout pass, so the listener removes itself to
                    // run the scale-in only once per show.
                    contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }

        override fun createShowAnimator(): ObjectAnimator? {
            // No show animator is returned here, so the scale started in onShow is the only entry
            // effect defined in this class.
            return null
        }

        override fun createDismissAnimator(): ObjectAnimator? {
            val distance = contentView.measuredHeight / 2
            return null
        }

        override fun createContentView(parent: ViewGroup?): View {
            val root = LayoutInflater.from(getContext()).inflate(R.layout.blur_popup, parent, false)
            ivBrand = root.findViewById(R.id.ivBrand)
            ivCircle = root.findViewById(R.id.ivCircle)
            tvVendor = root.findViewById(R.id.tvVendor)
            tvStage = root.findViewById(R.id.tvStage)
            tvClose = root.findViewById(R.id.tvClose)
            tvProducts = root.findViewById(R.id.tvProducts)
            tvTime = root.findViewById(R.id.tvTime)
            tvOrderSize = root.findViewById(R.id.tvOrderSize)
            llBlink = root.findViewById(R.id.llBlink)
            llEmailTo = root.findViewById(R.id.llEmailTo)
            llEmail = root.findViewById(R.id.llEmail)
            expandableLayout = root.findViewById(R.id.expandable_layout)
            rvEmail = root.findViewById(R.id.rvEmail)
            rvEmailRecipient = root.findViewById(R.id.rvEmailRecipient)
            etSearch = root.findViewById(R.id.etSearch)
            llEmailRecipient = root.findViewById(R.id.llEmailRecipient)
            tvSend = root.findViewById(R.id.tvSend)
            tvAddEmail = root.findViewById(R.id.tvAddEmail)
            etAddEmail = root.findViewById(R.id.etAddEmail)
            llAddEmail = root.findViewById(R.id.llAddEmail)
            // This popup shows the add-email row and hides the card and expandable sections of the
            // shared blur_popup layout.
            llAddEmail?.visibility = View.VISIBLE
            root.findViewById<View>(R.id.card).visibility = View.GONE
            root.findViewById<View>(R.id.expandable_layout).visibility = View.GONE
            etSearch?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, i: Int, before: Int, count: Int) {
                    // Refreshes the email list on every keystroke. No filtering happens in this
                    // watcher itself.
                    emailAdapter?.notifyDataSetChanged()
                }

                override fun afterTextChanged(editable: Editable) {}
            })
            tvAddEmail?.setOnClickListener {
                // trim { it <= ' ' } strips spaces and control characters from both ends, so
                // whitespace-only input counts as empty.
                if (etAddEmail?.text.toString().trim { it <= ' ' }
                        .equals("", ignoreCase = true)) {
                    Common.showToast(context, getString(R.string.entEmailFirst))
                } else if (!isValidEmail(etAddEmail?.text.toString().trim { it <= ' ' })) {
                    Common.showToast(context, getString(R.string.entValidEmail))
                } else {
                    // Duplicate check is case-insensitive against every entry in alEmails. A match
                    // shows a toast and leaves the click handler without adding anything.
                    for (i in alEmails.indices) {
                        if (etAddEmail?.text.toString().trim { it <= ' ' }
                                .equals(alEmails[i].email, ignoreCase = true)) {
                            Common.showToast(context, getString(R.string.emailAlreadyExist))
                            return@setOnClickListener
                        }
                    }
                    // A manually added address has no server id, so value and emailId are set to
                    // empty strings.
                    val information = Information()
                    information.value = ""
                    information.emailId = ""
                    information.email = etAddEmail?.text.toString().trim { it <= ' ' }
                    alEmails.add(information)
                    if (emailAdapter != null) {
                        emailAdapter?.notifyDataSetChanged()
                    }
                    // These four lists are updated together for each added address. alEmail gets
                    // an empty entry so it stays index-aligned with alRecipients, the two lists
                    // handed to RvRecipient.
                    checkedEmailData.add(etAddEmail?.text.toString().trim { it <= ' ' })
                    alOthersEmails.add(etAddEmail?.text.toString().trim { it <= ' ' })
                    alRecipients.add(etAddEmail?.text.toString().trim { it <= ' ' })
                    alEmail.add("")
                    if (rvRecipient != null) {
                        rvRecipient?.notifyDataSetChanged()
                    }
                    llEmailRecipient?.visibility = View.VISIBLE
                    // Clearing the field after a successful add means a second tap reports it as
                    // empty instead of adding the address again.
                    etAddEmail?.setText("")
                }
            }
            etSearch?.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        dismiss()
                        return@setOnKeyListener true
                    }
                }
                false
            }

            rvEmailRecipient?.layoutManager = LinearLayoutManager(this@OverAllStatsActivity)
            rvRecipient = RvRecipient(this@OverAllStatsActivity, alRecipients, alEmail)
            rvEmailRecipient?.adapter = rvRecipient
            val parms: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            tvSend?.setOnClickListener {
                if (Common.isNetworkAvailable(this@OverAllStatsActivity)) {
                    // Sending goes ahead if either strEmailIds is non-empty or at least one
                    // address was typed in by hand.
                    if (!strEmailIds.equals("", ignoreCase = true) || alOthersEmails.size != 0) {
                        sendEmails(strEmailIds, popup!!)
                    } else {
                        Common.showToast(
                            context,
                            getString(R.string.pleaseSelectEmailRecipientsFirst)
                        )
                    }
                } else {
                    Common.showToast(context, getString(R.string.connected))
                }
            }
            // LayoutParams margins are in pixels, so this 250 offset scales differently across
            // screen densities.
            parms.topMargin = 250
            root.setLayoutParams(parms)
            root.visibility = View.VISIBLE
            // The non-null assertions throw if blur_popup lacks any of these ids.
            getEmails(rvEmail!!, expandableLayout!!, llEmailTo!!, llEmailRecipient!!, rvEmailRecipient!!)
            tvClose?.setOnClickListener { _ -> dismiss() }
            return root
        }

        private fun isValidEmail(target: String): Boolean {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }

        inner class Builder(context: Context?) : BlurPopupWindow.Builder<SharePopup>(context) {
            override fun createPopupWindow(): SharePopup {
                return SharePopup(mContext)
            }

            init {
                // The tint 0x30000000 is black with alpha 0x30 (48 of 255, about 19%). The
                // background is downscaled to a quarter before an 8-radius blur.
                setScaleRatio(0.25f)
                    .setBlurRadius(8f)
                    .setTintColor(0x30000000)
            }
        }
    }
}
