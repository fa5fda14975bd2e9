package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.melnetro.qbeta.Common.Companion.getAuditDataSch
import com.melnetro.qbeta.Common.Companion.getDeviceId
import com.melnetro.qbeta.Common.Companion.isAuditFileExist
import com.melnetro.qbeta.Common.Companion.isNetworkAvailable
import com.melnetro.qbeta.Common.Companion.isProtoware
import com.melnetro.qbeta.Common.Companion.setAuditCode
import com.melnetro.qbeta.Common.Companion.showToast
import com.melnetro.qbeta.Common.Companion.startSchedule
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.protoware.pStartAuditActivity
import com.melnetro.qbeta.vman.vChooseActivity

/*
 * Excerpt: this file holds one part of TodaysAuditsFragment. It covers the adapter that
 * lists today's audits and the click handling of each row's view holder.
 *
 * Members used here but declared elsewhere in the class:
 *   fun setAStyleComments(aStyleComments: List<StyleComments>)
 *   fun setAudits(audits: Audits)
 *   private fun getAuditData(auditCode: String, isNotification: Boolean)
 *   fun dialog(auditCode: String, removeLocalData: Boolean)
 *   private fun auditStarted(sAuditCode: String)
 *   fun getData(): ArrayList<Audits>
 *   inner class SharePopup : BlurPopupWindow
 */
class TodaysAuditsFragment : Fragment() {

    private var recyclerView: RecyclerView? = null

    private var audits = Audits()

    /**
     * Adapter for today's audits. It keeps one selected row and sends each row's button taps to
     * the matching screen.
     */
    inner class TodayAudits internal constructor(context: Context?, private val recyclerView: RecyclerView) : RecyclerView.Adapter<TodayAudits.ViewHolder>()  {

        // -1 means no row is selected. It is the same value RecyclerView uses for NO_POSITION, so
        // looking it up returns no holder.
        private val UNSELECTED = -1
        private var selectedItem: Int

        init {
            selectedItem = UNSELECTED
        }
        inner class ViewHolder(itemView: View)
            : RecyclerView.ViewHolder(itemView), View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener,View.OnLongClickListener {
            private var btnEdit: ImageView? = null
            private var btnStart: ImageView? = null

            private var btnEditv: TextView? = null
            private var btnStartv: TextView? = null

            private var btnDelete: TextView? = null
            private var btnChat: ImageView? = null

            private var rlRootv: RelativeLayout? = null
            private var rlRoot: RelativeLayout? = null

            override fun onClick(view: View?) {
                // This looks up the previously selected holder before selectedItem changes. The
                // result is null when nothing is selected or that row is off screen, and then only
                // the saved index is reset.
                val selected = recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?
                if (view != null && view.id == R.id.rlRoot) {
                    if (selected != null) {
                        selected.rlRoot?.isSelected = false
                    }
                    val position = adapterPosition

                    // Tapping the selected row again clears the selection instead of selecting it
                    // a second time.
                    if (position == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        rlRoot?.isSelected = true
                        selectedItem = position
                        // Selecting the row at position 1 collapses the app bar with animation.
                        // This uses activity!!, so the fragment must still be attached when the
                        // tap happens.
                        if (adapterPosition == 1) {
                            val mAppBarLayout = activity!!.findViewById<View>(R.id.appbar) as AppBarLayout
                            mAppBarLayout.setExpanded(false, true)
                        }
                        // A completed.txt file for this audit code means the inspection is
                        // finished. The row stays selectable, and the toast only tells the user.
                        if (isAuditFileExist(context, (data[adapterPosition] as Audits).auditCode.toString(), "completed.txt")) {
                            showToast(context, getString(R.string.inspectionCompleted))
                        }
                    }
                    // styleComments!! throws when the audit has no comment list. The catch turns
                    // that into "no popup" instead of a crash.
                    try {
                        val styleComments = (data[position] as Audits).styleComments!!
                        if (styleComments.isNotEmpty()) {
                            // setAudits and setAStyleComments run before the popup is built, so
                            // SharePopup can read this audit's data.
                            setAudits(data[position] as Audits)
                            setAStyleComments((data[position] as Audits).styleComments!!)
                            SharePopup(requireActivity()).apply {
                                setDismissOnClickBack(true)
                            }.show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (view != null && view.id == R.id.rlRootv){
                    if (selected != null) {
                        selected.rlRootv?.isSelected = false
                    }
                    val position = adapterPosition

                    if (position == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        rlRootv?.isSelected = true
                        selectedItem = position
                        if (adapterPosition == 1) {
                            val mAppBarLayout = activity!!.findViewById<View>(R.id.appbar) as AppBarLayout
                            mAppBarLayout.setExpanded(false, true)
                        }
                        if (isAuditFileExist(context, (data[adapterPosition] as Audits).auditCode.toString(), "completed.txt")) {
                            showToast(context, getString(R.string.inspectionCompleted))
                        }
                    }
                    // Unlike the rlRoot branch, this has no try, so a null styleComments here
                    // throws.
                    val styleComments = (data[position] as Audits).styleComments!!
                    if (styleComments.isNotEmpty()) {

                    }
                } else if (view != null && view.id == R.id.btnChat) {
                    val position = adapterPosition
                    // adapterPosition is -1 while the holder is detached or its position is
                    // pending. Indexing data with it would fail.
                    if (position != -1){
                        // An empty schedule string means this audit's data is not stored locally
                        // yet. The fetch starts and the handler returns, so the user has to tap
                        // again once it is ready.
                        if (getAuditDataSch(context, (data[position] as Audits).auditCode.toString()).equals("",true)) {
                            showToast(requireActivity(),getString(R.string.pleaseWaitWhilePrepareYourInspectionData))
                            getAuditData((data[position] as Audits).auditCode.toString(), false)
                            return
                        }

                        startActivity(Intent(activity, ChatActivity::class.java).apply {
                            putExtra("AuditCode", (data[position] as Audits).auditCode)
                        })
                    }
                } else if (view != null && view.id == R.id.btnStart) {
                    val position = adapterPosition
                    if (position != -1){
                        // The button's contentDescription holds its current action label. The
                        // label is compared ignoring case, and only START or RESUME may open the
                        // audit.
                        if (btnStart?.contentDescription.toString().equals("START", true) ||
                                btnStart?.contentDescription.toString().equals("RESUME", true)) {

                            var strDeviceId = ""

                            // If reading the auditor or device id throws, strDeviceId stays empty
                            // and the audit is treated as unassigned.
                            try {
                                strDeviceId = "${(data[position] as Audits).auditor?.deviceId}"
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // Only an unassigned audit or one assigned to this device may be started here
                            if (strDeviceId.equals("", true) || strDeviceId.equals(getDeviceId(context), true)) {
                                // The protoware flow opens its own start screen without checking
                                // for local schedule data.
                                if(isProtoware()){
                                    startActivity(Intent(activity, pStartAuditActivity::class.java).apply {
                                        putExtra("AuditCode", (data[position] as Audits).auditCode)
                                    })
                                } else {
                                    if (getAuditDataSch(context, (data[position] as Audits).auditCode.toString()).equals("",true)) {
                                        showToast(requireActivity(),getString(R.string.pleaseWaitWhilePrepareYourInspectionData))
                                        getAuditData((data[position] as Audits).auditCode.toString(), false)
                                        return
                                    }

                                    // The current audit code is stored before the activity starts,
                                    // so the started screen can rely on it.
                                    setAuditCode((data[position] as Audits).auditCode.toString())
                                    startActivity(Intent(activity, StartAuditActivity::class.java).apply {
                                        putExtra("AuditCode", (data[position] as Audits).auditCode)
                                    })
                                }
                            } else {
                                showToast(context, getString(R.string.deviceIdConduct))
                            }
                        }
                        // This is a separate check rather than an else. A label that matches none
                        // of the three values does nothing.
                        if (btnStart?.contentDescription.toString().equals("VIEW REPORT", true)) {
                            // Viewing the report needs a connection, so this fails early with a
                            // toast before any lookup.
                            if (!isNetworkAvailable(context)) {
                                showToast(context, getString(R.string.connected))
                                return
                            }
                            // Position is read again after the network check and guarded the same
                            // way as the outer position.
                            val reportPosition = adapterPosition
                            if (reportPosition != -1){
                                if (getAuditDataSch(context, (data[reportPosition] as Audits).auditCode.toString()).equals("",true)) {
                                    showToast(requireActivity(),getString(R.string.pleaseWaitWhilePrepareYourInspectionData))
                                    getAuditData((data[reportPosition] as Audits).auditCode.toString(), false)
                                    return
                                }
                                val intent =
                                    Intent(context, OverAllStatsActivity::class.java)
                                intent.putExtra(
                                    "AuditCode",
                                    (data[reportPosition] as Audits).auditCode
                                )
                                // Type false is passed to OverAllStatsActivity for every report
                                // opened from this list.
                                intent.putExtra("Type", false)
                                startActivity(intent)
                            }
                        }
                    }
                } else if (view != null && view.id == R.id.btnDelete){
                    val position = adapterPosition
                    // Unlike the other buttons, delete does not check for -1 before indexing data.
                    // The false argument keeps local data.
                    dialog((data[position] as Audits).auditCode, false)
                } else if (view != null && view.id == R.id.btnStartv) {
                    // btnStartv's state is read from its text, while the VIEW REPORT check below
                    // reads contentDescription.
                    if (btnStartv?.text.toString().equals("START", true) ||
                            btnStartv?.text.toString().equals("RESUME", true)
                        ) {
                            val position = adapterPosition
                            if (position == -1) return
                            // An audit whose device id is not empty may only be started from the
                            // device whose id matches, ignoring case.
                            if (!(data[position] as Audits).auditor?.deviceId.equals("")) {
                                if (!(data[position] as Audits).auditor?.deviceId.equals(
                                        getDeviceId(context),
                                        true
                                    )
                                ) {
                                    showToast(context, getString(R.string.deviceIdConduct))
                                    return
                                }
                            }

                            setAuditCode((data[position] as Audits).auditCode.toString())
                            // auditStarted is recorded before vChooseActivity opens for the same
                            // audit code.
                            auditStarted((data[position] as Audits).auditCode.toString())
                            startActivity(
                                Intent(
                                    activity,
                                    vChooseActivity::class.java
                                ).apply {
                                    putExtra(
                                        "AuditCode",
                                        (data[position] as Audits).auditCode.toString()
                                    )
                                })
                    }
                    if (btnStartv?.contentDescription.toString().equals("VIEW REPORT", true)) {
                        if (!isNetworkAvailable(context)) {
                            showToast(context, getString(R.string.connected))
                            return
                        }
                        val intent2 =
                            Intent(context, OverAllStatsActivity::class.java)
                        intent2.putExtra(
                            "AuditCode",
                            (data[adapterPosition] as Audits).auditCode
                        )
                        intent2.putExtra("Type", false)
                        startActivity(intent2)
                    }
                } else if (view != null && view.id == R.id.btnEdit) {
                    // Editing goes online, so the connection is checked before the position or
                    // ownership checks.
                    if (!isNetworkAvailable(context)) {
                        showToast(context, getString(R.string.connected))
                        return
                    }
                    val position = adapterPosition
                    if (position != -1) {
                        // The same device-ownership rule as starting applies, but with the
                        // edit-specific message.
                        if (!(data[position] as Audits).auditor?.deviceId.equals("")) {
                            if (!(data[position] as Audits).auditor?.deviceId.equals(
                                    getDeviceId(
                                        context
                                    ), true
                                )
                            ) {
                                showToast(context, getString(R.string.deviceIdEdit))
                                return
                            }
                        }
                        // The arguments are report id, an empty string, audit code and audit stage
                        // code. A null stage becomes the text "null" through toString.
                        startSchedule(
                            context,
                            (data[position] as Audits).reportId.toString(),
                            "",
                            (data[position] as Audits).auditCode.toString(),
                            (data[position] as Audits).auditStage?.code.toString()
                        )
                    }
                } else if (view != null && view.id == R.id.btnEditv) {
                    if (!isNetworkAvailable(context)) {
                        showToast(context, getString(R.string.connected))
                        return
                    }
                    val position = adapterPosition
                    if (position != -1) {
                        if (!(data[position] as Audits).auditor?.deviceId.equals("")) {
                            if (!(data[position] as Audits).auditor?.deviceId.equals(
                                    getDeviceId(
                                        context
                                    ), true
                                )
                            ) {
                                showToast(context, getString(R.string.deviceIdEdit))
                                return
                            }
                        }
                        // Same as btnEdit, except the stage argument is always empty for this row
                        // type.
                        startSchedule(
                            context,
                            (data[position] as Audits).reportId.toString(),
                            "",
                            (data[position] as Audits).auditCode.toString(),
                            ""
                        )
                    }
                }
            }
        }

        // This is the context given to the constructor and is passed to the Common helpers and
        // intents. It may be null.
        var context: Context?

        init {
            this.context = context
        }

    }
}
