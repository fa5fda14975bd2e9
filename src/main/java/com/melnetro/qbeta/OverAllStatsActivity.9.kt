package com.melnetro.qbeta

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.melnetro.qbeta.app.BlurPopupWindow
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information
import java.util.Arrays

class OverAllStatsActivity : BaseActivity(), OnChartValueSelectedListener,OnChartGestureListener {
    private lateinit var ivBrand: ImageView
    var alRecipients = ArrayList<String>()
    var alEmail = ArrayList<String>()
    var checkedEmailData = ArrayList<String>()
    var alOthersEmails = ArrayList<String>()
    var rvRecipient: RvRecipient? = null

    inner class RvCheckBoxes : RecyclerView.Adapter<RvCheckBoxes.ViewHolder> {
        var check: String
        private val context: Context
        private var aData: ArrayList<Information>
        var rvEmails: RecyclerView
        var llEmailRecipient: LinearLayout
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var tvTitle: TextView
            var cbCheck: AppCompatCheckBox

            init {

                tvTitle = view.findViewById<TextView>(R.id.tvTitle)
                cbCheck = view.findViewById<AppCompatCheckBox>(R.id.cbCheck)
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.rv_checkboxes_email_item, parent, false)
            return ViewHolder(view)
        }

        fun updateList(list: ArrayList<Information>) {
            this.aData = list
            this.notifyDataSetChanged()

        }

        constructor(ctx: Context, aData: ArrayList<Information>, check: String, rvEmails: RecyclerView, llEmailRecipient: LinearLayout) {
            this.context = ctx
            this.aData = aData
            this.check = check
            this.rvEmails = rvEmails
            this.llEmailRecipient = llEmailRecipient
        }

        /**
         * Sets the row text and the checked state, then attaches the toggle listener only when
         * check is "Email". In every other mode the row shows its state but a tap changes nothing
         * here.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (aData.get(position).value.equals("")) {
                holder.tvTitle.text = aData.get(position).email
            } else {
                holder.tvTitle.text = aData.get(position).value + " (" + aData.get(position).email + ")"
            }

            // Clears the listener before setting isChecked, so a recycled holder cannot fire the
            // previous row's listener and add or remove that row's email twice.
            holder.cbCheck.setOnCheckedChangeListener(null)

            // Rows with an empty value are tracked in checkedEmailData by their email text, and
            // other rows by emailId. The bind check and both toggle branches must use the same
            // key.
            if (aData.get(position).value.equals("")) {
                if (checkedEmailData.contains(aData.get(position).email)) {
                    holder.cbCheck.isChecked = true
                } else
                    holder.cbCheck.isChecked = false
            } else {
                if (checkedEmailData.contains(aData.get(position).emailId)) {
                    holder.cbCheck.isChecked = true
                } else
                    holder.cbCheck.isChecked = false
            }


            if (check.equals("Email")) {

                holder.cbCheck.setOnCheckedChangeListener { cbCheckBox: CompoundButton, isChecked: Boolean ->
                    var strEmailID = ""
                    if (isChecked) {
                        hideKeyboard()
                        if (aData.get(position).value.equals("")) {
                            // Each check appends once to alRecipients and alEmail, keeping them
                            // the same length. RvRecipient indexes both lists by the same
                            // position.
                            checkedEmailData.add(aData.get(position).email!!)

                            alRecipients.add(aData.get(position).email!!)
                            alOthersEmails.add(aData.get(position).email!!)
                            // The empty entry in alEmail marks a row that has no name, so
                            // RvRecipient shows the bare address with no "(email)" suffix.
                            alEmail.add("")

                        } else {
                            checkedEmailData.add(aData.get(position).emailId!!)
                            alRecipients.add(aData.get(position).value!!)
                            alEmail.add(aData.get(position).email!!)
                        }
                        val text = Arrays.toString(checkedEmailData.toTypedArray())
                        // arrEmails comes from split, which always returns at least one element,
                        // so the isNotEmpty check below always passes.
                        val arrEmails = text.replace("[", "").replace("]", "").replace(" ", "").split(",").toTypedArray()
                        if (arrEmails.isNotEmpty()) {

                            // Join the ids of the known emails that are checked, in checked order
                            for (j in checkedEmailData.indices) {
                                for (k in alEmails.indices) {
                                    // Only checked keys that match an emailId in alEmails are
                                    // joined. Addresses tracked by email text are left out unless
                                    // one equals an emailId. For example, checked ["7", "x@y"]
                                    // with alEmails ids 7 and 9 gives "7".
                                    if (alEmails.get(k).emailId!! == checkedEmailData.get(j)) {
                                        if (!strEmailID.equals("", ignoreCase = true))
                                            strEmailID += ","
                                        strEmailID += alEmails.get(k).emailId
                                    }
                                }
                            }
                        }
                        // strEmailIds is rebuilt in full from checkedEmailData on every toggle
                        // instead of being edited in place.
                        strEmailIds = strEmailID

                        if (rvRecipient != null) {
                            llEmailRecipient.visibility = View.VISIBLE
                            rvRecipient?.notifyDataSetChanged()
                        }
                    } else {
                        hideKeyboard()
                        if (aData.get(position).value.equals("")) {
                            // remove deletes only the first matching entry. If the same email is
                            // checked twice, one copy stays in the lists.
                            checkedEmailData.remove(aData.get(position).email)

                            alRecipients.remove(aData.get(position).email)
                            alOthersEmails.remove(aData.get(position).email)
                            // Removes the first empty marker, which is not always the one that
                            // belongs to this row. When rows with and without a name are mixed,
                            // alEmail can pair a suffix with the wrong name in alRecipients.
                            alEmail.remove("")

                        } else {
                            checkedEmailData.remove(aData.get(position).emailId)
                            alRecipients.remove(aData.get(position).value)
                            alEmail.remove(aData.get(position).email)

                        }
                        // When the last box is unchecked, the recipient panel is hidden and
                        // strEmailIds is reset to "", so no stale ids remain.
                        if (checkedEmailData.size == 0) {
                            llEmailRecipient.visibility = View.GONE
                            strEmailIds = ""
                            if (rvRecipient != null) {
                                rvRecipient?.notifyDataSetChanged()
                            }
                        } else {
                            val text = Arrays.toString(checkedEmailData.toTypedArray())
                            val arrEmails = text.replace("[", "").replace("]", "").replace(" ", "").split(",").toTypedArray()

                            if (arrEmails.isNotEmpty()) {
                                // strEmailID starts as "" in this listener call, so after removal
                                // the join begins again from the remaining checked ids.
                                for (j in checkedEmailData.indices) {
                                    for (k in alEmails.indices) {
                                        if (alEmails.get(k).emailId!! == checkedEmailData.get(j)) {
                                            if (!strEmailID.equals("", ignoreCase = true))
                                                strEmailID += ","
                                            strEmailID += alEmails.get(k).emailId
                                        }
                                    }
                                }
                            }
                            strEmailIds = strEmailID
                            if (rvRecipient != null) {
                                rvRecipient?.notifyDataSetChanged()
                            }
                        }

                    }
                }
            }
        }// update view holder depending on the position

        override fun getItemCount(): Int {
            return aData.size
        }

    }

    /**
     * Shows the chosen recipients. aData and alEmail are read by the same position and must keep
     * equal lengths, and getItemCount uses aData's size. The adapter keeps the lists it was given,
     * so the caller must call notifyDataSetChanged after changing them.
     */
    class RvRecipient(context: Context, private val aData: ArrayList<String>, var alEmail: ArrayList<String>) : RecyclerView.Adapter<RvRecipient.ViewHolder>() {
        private val context: Context

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var tvTitle: TextView

            init {
                tvTitle = view.findViewById<TextView>(R.id.tvTitle)
            }
        }

        init {
            this.context = context
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.rv_recipient_email, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // An empty alEmail entry means a free-typed address that is already held in aData, so
            // no "(email)" suffix is added.
            if (alEmail.get(position).equals("", ignoreCase = true)) {
                holder.tvTitle.text = aData.get(position)
            } else {
                holder.tvTitle.text = aData.get(position) + " (" + alEmail.get(position) + ")"
            }

        }

        override fun getItemCount(): Int {
            return aData.size
        }

    }

    inner class SharePopup(context: Context) : BlurPopupWindow(context) {
        var tvClose: TextView? = null
        var tvOrderSize: TextView? = null
        private var tvSend: TextView? = null
        var rvEmail: RecyclerView? = null
        var rvEmailRecipient: RecyclerView? = null
        var etSearch: EditText? = null
        var etAddEmail: EditText? = null
        var tvAddEmail: TextView? = null
        var llEmail: LinearLayout? = null
        var llEmailTo: LinearLayout? = null
        var llAddEmail: LinearLayout? = null
        var llEmailRecipient: LinearLayout? = null
        var expandableLayout: ExpandableLayout? = null
        var ivBrand: ImageView? = null
        var llBlink: LinearLayout? = null
        var tvVendor: TextView? = null
        var tvStage: TextView? = null
        var tvTime: TextView? = null
        var tvProducts: TextView? = null
        var ivCircle: ImageView? = null

    }


}
