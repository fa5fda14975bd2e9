package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.melnetro.qbeta.Common.Companion.getAuditDataSch
import com.melnetro.qbeta.Common.Companion.getAuditDir
import com.melnetro.qbeta.Common.Companion.getLoginData
import com.melnetro.qbeta.Common.Companion.isAuditFileExist
import com.melnetro.qbeta.Common.Companion.readAuditFile
import com.melnetro.qbeta.Common.Companion.saveAuditData
import com.melnetro.qbeta.Common.Companion.setPicture
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.models.Audits
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat

/**
 * Fragment listing today's audits; its nested adapter binds one row per audit and drives the
 * start, resume, update and view-report actions from files and preferences stored per audit code.
 */
class TodaysAuditsFragment : Fragment() {
    private var audits: Audits? = Audits()
    private var data: ArrayList<Audits>? = ArrayList()

    /**
     * Adapter for today's audits. `context` and `data` are lateinit, so both must be assigned
     * before the first bind, or accessing them throws UninitializedPropertyAccessException.
     */
    inner class TodayAudits : RecyclerView.Adapter<TodayAudits.ViewHolder>() {
        lateinit var context: Context
        lateinit var data: ArrayList<Audits>
        // Index of the highlighted row. Only one row is selected at a time, and it defaults to the
        // first.
        private var selectedItem: Int = 0

       // Each view field is nullable because `init` looks up only the views that belong to the
       // active layout mode (Vman, Protoware or default). A view that is not looked up stays null,
       // and the `?.` calls in bind skip it.
       inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
            ExpandableLayout.OnExpansionUpdateListener, View.OnLongClickListener {

           private var tvCode: TextView? = null
           private var tvVendor: TextView? = null
           private var tvProducts: TextView? = null
           private var tvStage: TextView? = null
           private var tvOrderSize: TextView? = null
           private var tvTime: TextView? = null
           private var tvDate: TextView? = null
           private var ivBrand: ImageView? = null
           private var ivBrandv: ImageView? = null
           private var tvInspector: TextView? = null
           private var tvVendorUnit: TextView? = null
           private var tvCategory: TextView? = null

           private var tvScore: TextView? = null

           private var btnEdit: ImageView? = null
           private var btnChat: ImageView? = null
           private var btnStart: ImageView? = null

           private var btnDelete: TextView? = null
           private var btnEditv: TextView? = null
           private var btnStartv: TextView? = null

           private var rvProtoware: RecyclerView? = null

           var rlRoot: RelativeLayout? = null
           var rlRootv: RelativeLayout? = null

           var llQuonda: LinearLayout? = null

           var llRef: LinearLayout? = null

           var llStyle: LinearLayout? = null
           var llWash: LinearLayout? = null
           var llSizes: LinearLayout? = null
           var llPo: LinearLayout? = null

           var llStage: LinearLayout? = null
           var llProtoware: LinearLayout? = null
           var tvStyle: TextView? = null
           var tvRef: TextView? = null
           var tvWash: TextView? = null
           var tvSizes: TextView? = null
           var tvLabelStyle: TextView? = null

           var tvPo: TextView? = null
           var tvVendorText: TextView? = null
           var tvProductsText: TextView? = null
           var tvOrderSizeText: TextView? = null
           var tvStageText: TextView? = null
           var llNoInformation: LinearLayout? = null
           var llButtons: LinearLayout? = null

           var ivCircle: ImageView? = null
           var ivCirclev: ImageView? = null

           var llBlink: LinearLayout? = null

           var tvTimev: TextView? = null
           var tvBrand: TextView? = null
           var tvVendorv: TextView? = null

           /**
            * Row clicks are handled by the listener set in `init`. This override is empty and is
            * not registered on any view here.
            */
           override fun onClick(view: View?) {

           }

           /**
            * Returning true marks a long press as consumed, so no click follows it, if this is
            * registered as a long-click listener.
            */
           override fun onLongClick(v: View?): Boolean {
               return true
           }

            /**
             * Binds the row at adapterPosition. Later steps override earlier ones, so the order
             * matters. The result-file colours are set first, then the auditResult field, then
             * permissions, then the Vman layout, then completed.txt, and last the update check.
             * Moving a block changes which button state wins.
             */
            fun bind() {
               val position = adapterPosition

                // Stores the row's current Gson snapshot under its audit code on every bind,
                // before any merge below overwrites it.
                saveAuditData(context, data[position].auditCode.toString(), Gson().toJson(data[position]))
                    if (Common.isVman){
                        rlRootv?.visibility = View.VISIBLE
                        llQuonda?.visibility = View.GONE
                    }else{
                        rlRootv?.visibility = View.GONE
                        llQuonda?.visibility = View.VISIBLE
                    }
                    val code: String = data[position].auditCode.toString()

                    // Reopen the audit that was being resumed
                    if (requireActivity().intent.hasExtra("Resume") && Common.isAuditStart && code.equals(
                            Common.auditCode,
                            true
                        )
                    ) {
                        // The flag is cleared before launching, so a later rebind of this same row
                        // does not open StartAuditActivity a second time.
                        Common.isAuditStart = false
                        val intent = Intent(activity, StartAuditActivity::class.java)
     saveAuditData(context,data[position].auditCode.toString(),Gson().toJson(data[position]))
                        try {
                            // Builds the saved audit from the schedule's data.auditData object and
                            // overlays fields from the "Info" preferences entry keyed by code +
                            // "auditData". If any lookup fails, the whole merge is abandoned and
                            // the plain snapshot saved above stays in place.
                            val datas = JSONObject(getAuditDataSch(context,data[position].auditCode.toString())).getJSONObject("data")
                                .getJSONObject("auditData")
                            datas.put("auditCode", data[position].auditCode)
                            val auditData = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
                                .getString(data[position].auditCode + "auditData", "")
                            // A missing preference yields "", and JSONObject("") throws. The catch
                            // below then skips the merge, and the activity is still started.
                            val tempData = JSONObject(auditData!!)
                            datas.put("auditor", tempData.getJSONObject("auditor"))
                            datas.put("reportId", data[position].reportId)
                            datas.put("auditStage", tempData.getJSONObject("auditStage"))
                            datas.put("brand", tempData.getJSONObject("brand"))
                            datas.put("vendor", tempData.getJSONObject("vendor"))
                            datas.put("po", tempData.getJSONObject("po"))
                            datas.put("style", tempData.getJSONObject("style"))
                            datas.put("styleComments", tempData.getJSONObject("styleComments"))
                            datas.put("orderQty", data[position].orderQty)
                            datas.put("sampleSize", data[position].sampleSize)
                            datas.put("completed", data[position].completed)
                            datas.put("auditResult", data[position].auditResult)
                            datas.put("commentsFeature", data[position].commentsFeature)
                            saveAuditData(context,data[position].auditCode!!,datas.toString())

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        intent.putExtra("AuditCode",data[position].auditCode)
                        startActivity(intent)
                    }

                    val auditDir = getAuditDir(context, code, false)
                    // The presence of product-quantity.txt marks an audit as begun, so editing is
                    // hidden and the start button is labelled RESUME.
                    if (File(auditDir, "product-quantity.txt").exists()) {
                        btnEdit?.visibility = View.INVISIBLE
                        btnStart?.contentDescription = "RESUME"
                    } else {
                        btnEdit?.visibility = View.VISIBLE
                        btnStart?.contentDescription = "START"
                    }
                    
                    // A stored audit-result.txt takes priority for the status circle. Any unlisted
                    // result code leaves the colours from earlier untouched, and only "" resets
                    // the circle to grey.
                    if (isAuditFileExist(context,code,"audit-result.txt")) {

                        val jsonObj = JSONObject(readAuditFile(context, code, "audit-result.txt"))

                        if (jsonObj.has("Result")) {
                            when (jsonObj.getString("Result")) {
                                "P" -> {

                                    btnEdit?.visibility = View.INVISIBLE
                                    btnStart?.contentDescription = "RESUME"
                                    ivCircle?.background = context.getDrawable(R.drawable.circle_green)
                                    btnDelete?.visibility=View.INVISIBLE
                                    btnEditv?.visibility = View.INVISIBLE
                                    btnStartv?.text = context.getString(R.string.resume)
                                    btnStartv?.contentDescription = "RESUME"
                                    ivCirclev?.background = context.getDrawable(R.drawable.circle_green)
                                }
                                "M" -> {

                                    btnEdit?.visibility = View.INVISIBLE
                                    btnStart?.contentDescription = "RESUME"
                                    ivCircle?.background = context.getDrawable(R.drawable.circle_m_pass)
                                    btnDelete?.visibility=View.INVISIBLE
                                    btnEditv?.visibility = View.INVISIBLE
                                    btnStartv?.text = context.getString(R.string.resume)
                                    btnStartv?.contentDescription = "RESUME"
                                    ivCirclev?.background = context.getDrawable(R.drawable.circle_m_pass)
                                }
                                "F" -> {

                                    btnEdit?.visibility = View.INVISIBLE
                                    btnStart?.contentDescription = "RESUME"
                                    ivCircle?.background = context.getDrawable(R.drawable.circle_fail)
                                    btnDelete?.visibility=View.INVISIBLE
                                    btnEditv?.visibility = View.INVISIBLE
                                    btnStartv?.text = context.getString(R.string.resume)
                                    btnStartv?.contentDescription = "RESUME"
                                    ivCirclev?.background = context.getDrawable(R.drawable.circle_fail)
                                }
                                "H" -> {

                                    btnEdit?.visibility = View.INVISIBLE
                                    btnStart?.contentDescription = "RESUME"
                                    ivCircle?.background = context.getDrawable(R.drawable.circle_pending)
                                    btnEditv?.visibility = View.INVISIBLE
                                    btnStartv?.text = context.getString(R.string.resume)
                                    btnStartv?.contentDescription = "RESUME"
                                    ivCirclev?.background = context.getDrawable(R.drawable.circle_pending)
                                    btnDelete?.visibility =View.INVISIBLE
                                }
                                ""->{
                                    ivCircle?.background = context.getDrawable(R.drawable.circle_grey)
                                }
                            }
                        }
                    } else {
                       ivCircle?.background = context.getDrawable(R.drawable.circle_grey)
                    }

               // Only the row equal to selectedItem is drawn as selected. The row click in `init`
               // changes it and rebinds every row.
               val isSelected = position == selectedItem
                rlRoot?.isSelected = isSelected
                // The reference and PO blocks start hidden on each bind, because recycled holders
                // keep the state from their last row. The branches below re-show them.
                llRef?.visibility = View.GONE
                llPo?.visibility = View.GONE

                // Converts the stored date from yyyy-MM-dd to dd MMM yyyy. On a parse failure,
                // including a null date, it logs the error and shows "".
                val sdf1 = SimpleDateFormat("yyyy-MM-dd")
                val sdf2 = SimpleDateFormat("dd MMM yyyy")
                var date=""
                try {
                    date=sdf2.format(sdf1.parse(data[position].auditDate?.date))
                }catch (e:Exception){
                    e.printStackTrace()
                }

                // Converts 24-hour time to 12-hour time, so "14:30:00" becomes "02:30 PM". On a
                // parse failure it logs the error and shows "".
                val sdf3 = SimpleDateFormat("HH:mm:ss")
                val sdf4 = SimpleDateFormat("hh:mm a")
                var date2=""

                try {
                    date2=sdf4.format(sdf3.parse(data[position].auditDate?.startTime))
                }catch (e:Exception){
                    e.printStackTrace()
                }
                tvCode?.text = code.toString()

                    // Default layout only, used when the mode is neither Vman nor Protoware.
                    if(!Common.isVman && !Common.isProtoware) {
                        tvVendor?.text = data[position].vendor?.name.toString()
                        tvProductsText?.text = context.getString(R.string.sampleSize) + ": "
                        tvProducts?.text = data[position].sampleSize.toString()
                        tvStage?.text = data[position].auditStage?.name
                        tvOrderSizeText?.text = context.getString(R.string.orderSize) + " "
                        tvOrderSize?.text = data[position].orderQty.toString()

                        // For stage code "PM" (matched ignoring case), the order-size slot shows
                        // the style number instead.
                        if (data[position].auditStage?.code.equals("PM", true)) {
                            tvOrderSizeText?.text =
                                context.getString(R.string.style) + ": "
                            tvOrderSize?.text = data[position].style?.styleNo.toString()
                        }

                        tvTime?.text = date2
                        tvDate?.text = date

                        // This report id relabels vendor as factory code, shows the first three
                        // characters of the vendor name, hides the stage, and shows the reference
                        // and PO blocks.
                        if (data[position].reportId == 69) {
                            tvTime?.text = date2
                            tvDate?.text = date
                            tvVendorText?.text = getString(R.string.factoryCode)
                            tvVendor?.text = data[position].vendor?.name?.substring(0, 3)
                            tvRef?.text = data[position].style?.referenceNo
                            llStage?.visibility = View.GONE
                            llRef?.visibility = View.VISIBLE
                            llPo?.visibility = View.VISIBLE
                            tvPo?.text = data[position].po?.poNo
                           }

                        // Reading login data can throw. The failure is logged and the PO and style
                        // blocks keep their earlier visibility.
                        try {
                            val loginData = getLoginData(context)
                            // Users of type "CH" (ignoring case) also see the PO and the style
                            // number, labelled with the iNumber string.
                            if (loginData.data?.loginData?.user?.type.equals("CH", true)) {
                                llPo?.visibility = View.VISIBLE
                                tvPo?.text = data[position].po?.poNo
                                llStyle?.visibility = View.VISIBLE
                                tvStyle?.text = data[position].style?.styleNo
                                tvLabelStyle?.text = getString(R.string.iNumber) + ":"
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Both branches hide the Protoware and no-information blocks. A non-empty
                        // styleComments list only adds the comments adapter on a single-column
                        // grid.
                        if (data[position].styleComments!!.isNotEmpty()) {
                                llProtoware?.visibility = View.GONE
                                llNoInformation?.visibility = View.GONE
                                protoware = RvProtoware(
                                    context,
                                    data[position].styleComments!!
                                )
                                rvProtoware?.layoutManager = GridLayoutManager(
                                    context,
                                    1
                                )
                                rvProtoware?.adapter = protoware

                        } else {

                                llProtoware?.visibility = View.GONE
                                llNoInformation?.visibility = View.GONE
                        }
                    }

                    // Protoware layout: shows wash, sizes, vendor, sample size and sample type,
                    // and uses the stage slot for the style number.
                    if(Common.isProtoware) {
                        // Joins size names with ", ", so [S, M, L] becomes "S, M, L" once the
                        // trailing ", " is cut off.
                        var sizes=""
                        try {
                            for (item in data[position].sizes!!) {
                                sizes += item.name + ", "
                            }
                            try {
                                // With no sizes the string is empty and substring(0, -2) throws.
                                // The catch keeps sizes as "".
                                sizes = sizes.substring(0, sizes.length - 2)
                            }catch (e:Exception){
                                e.printStackTrace()
                            }
                        }catch (e:Exception){
                            e.printStackTrace()
                            sizes=""
                        }
                        tvStageText?.text = getString(R.string.lblStyle)
                       llWash?.visibility=View.VISIBLE
                        llSizes?.visibility=View.VISIBLE
                        tvWash?.text = " "+data[position].wash
                        tvSizes?.text = " "+sizes
                        tvVendorText?.text = context.getString(R.string.vendor)
                        tvVendor?.text = data[position].vendor?.name.toString()
                        tvProductsText?.text = context.getString(R.string.sampleSize) + ":"
                        tvProducts?.text = data[position].sampleSize.toString()
                        tvStage?.text = data[position].style?.styleNo
                        tvOrderSizeText?.text = getString(R.string.sampleType)
                        tvOrderSize?.text = data[position].sampleType
                        tvTime?.text = date2
                        tvDate?.text = date
                    }

                    setPicture(context, data[position].brand?.logo.toString(), ivBrand!!,false)
                    setPicture(context, data[position].brand?.logo.toString(), ivBrandv!!,false)
                val sharedpreferences = activity?.getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
                // The preference under USER_INFO keyed by the audit code holds that code while it
                // is tracked locally. It is removed once the audit reaches a final P, F or H
                // result below.
                val localStorageCodes = sharedpreferences?.getString(code, "")!!
                    val anim = AnimationDrawable()
                    val anim2 = AnimationDrawable()
                    val handler = Handler()
                    // A blank auditResult means the audit is not finished. Whether
                    // audit-started.txt exists picks RESUME or START and decides whether edit and
                    // delete are offered.
                    when (data[position].auditResult) {
                        "" -> {
                            try {
                                if (isAuditFileExist(context, code, "audit-started.txt")) {
                                    anim.addFrame(context.resources.getDrawable(R.drawable.blink_pending), 400)

                                    btnEdit?.visibility = View.INVISIBLE
                                    btnStart?.visibility=View.VISIBLE
                                    btnStart?.contentDescription = "RESUME"
                                    btnEditv?.visibility = View.INVISIBLE
                                    btnDelete?.visibility=View.INVISIBLE
                                    btnStartv?.visibility=View.VISIBLE
                                    btnStartv?.text = getString(R.string.resume)
                                    btnStartv?.contentDescription = "RESUME"

                                } else {
                                    anim.addFrame(context.resources.getDrawable(R.drawable.blink_not_started), 400)

                                    btnEdit?.visibility = View.VISIBLE
                                    btnStart?.visibility=View.VISIBLE
                                    btnStart?.contentDescription = "START"
                                    btnEditv?.visibility = View.VISIBLE
                                    btnStartv?.visibility=View.VISIBLE
                                    btnDelete?.visibility=View.VISIBLE
                                    btnStartv?.text = getString(R.string.start)
                                    btnStartv?.contentDescription = "START"
                                }

                            } catch (e: java.lang.Exception) {
                                Log.e("exception", e.toString())
                                e.printStackTrace()
                            }
                        }
                        "P" -> {
                            // A single frame with a duration of 0 acts as a static background
                            // rather than a blink.
                            anim2.addFrame(context.resources.getDrawable(R.drawable.blink_pass), 0)
                            llBlink?.background = anim2
                            ivCircle?.background = context.resources.getDrawable(R.drawable.circle_green)
                            ivCirclev?.background = context.resources.getDrawable(R.drawable.circle_green)
                            btnEdit?.visibility =View.INVISIBLE
                            btnStart?.visibility=View.VISIBLE
                            btnStart?.contentDescription = "VIEW REPORT"
                            btnEditv?.visibility = View.INVISIBLE
                            btnDelete?.visibility=View.INVISIBLE
                            btnStartv?.visibility=View.VISIBLE
                            btnStartv?.text = getString(R.string.viewReport)
                            btnStartv?.contentDescription = "VIEW REPORT"

                            if (localStorageCodes.equals(code, true)) {
                                // The entry is removed only when its stored value equals the code,
                                // ignoring case, so an unrelated value under the same key is kept.
                                val editor = sharedpreferences.edit()
                                editor.remove(code)
                                editor.apply()
                            }
                        }
                        "F" -> {
                            anim2.addFrame(context.resources.getDrawable(R.drawable.blink_fail), 0)
                            llBlink?.background = anim2
                            ivCircle?.background = context.resources.getDrawable(R.drawable.circle_fail)
                            ivCirclev?.background = context.resources.getDrawable(R.drawable.circle_fail)
                            btnEdit?.visibility =View.INVISIBLE
                            btnStart?.visibility=View.VISIBLE
                            btnStart?.contentDescription = "VIEW REPORT"
                            btnEditv?.visibility = View.INVISIBLE
                            btnDelete?.visibility=View.INVISIBLE
                            btnStartv?.visibility=View.VISIBLE
                            btnStartv?.text = getString(R.string.viewReport)
                            btnStartv?.contentDescription = "VIEW REPORT"

                            if (localStorageCodes.equals(code, true)) {
                                val editor = sharedpreferences.edit()
                                editor.remove(code)
                                editor.apply()
                            }
                        }
                        "H" -> {
                            anim2.addFrame(context.resources.getDrawable(R.drawable.blink_hold), 0)
                            ivCircle?.background = context.resources.getDrawable(R.drawable.circle_pending)
                            ivCirclev?.background = context.resources.getDrawable(R.drawable.circle_pending)
                            btnEdit?.visibility =View.INVISIBLE
                            btnStart?.visibility=View.VISIBLE
                            btnStart?.contentDescription = "VIEW REPORT"
                            btnEditv?.visibility = View.INVISIBLE
                            btnDelete?.visibility=View.INVISIBLE
                            btnStartv?.visibility=View.VISIBLE
                            btnStartv?.text = getString(R.string.viewReport)
                            btnStartv?.contentDescription = "VIEW REPORT"
                            llBlink?.background = anim2

                            if (localStorageCodes.equals(code, true)) {
                                val editor = sharedpreferences.edit()
                                editor.remove(code)
                                editor.apply()
                            }
                        }
                    }

               // Permissions are applied after the status buttons, so a denied permission hides a
               // button that a status branch just showed.
               val loginData = getLoginData(context)

                val scheduleEdit = loginData.data?.loginData?.user?.permissions?.schedules?.edit

               // Only an explicit "N" hides editing. A missing permission gives null,
               // null.equals("N") is false, and edit stays visible.
               if (scheduleEdit.equals("N", ignoreCase = true)){
                   btnEdit?.visibility = View.INVISIBLE
                   btnEditv?.visibility = View.INVISIBLE
               }

                    val audit = loginData.data?.loginData?.user?.permissions?.audits?.add
                    audit.equals("N", ignoreCase = true)

                    val auditDelete = loginData.data?.loginData?.user?.permissions?.schedules?.delete


                    // As with edit, only an explicit "N" hides delete.
                    if (auditDelete.equals("N", ignoreCase = true)){
                        btnDelete?.visibility = View.INVISIBLE
                    }

                    // The Vman layout shows inspector, date with code, vendor, brand, category and
                    // unit, and re-decides the start, edit and delete buttons from
                    // audit-started.txt.
                    if (Common.isVman) {

                        tvInspector?.text = "${getString(R.string.inspector)}: ${getLoginData(context).data?.loginData?.user?.name}"
                        tvTimev?.text = "${data[position].auditDate?.date} (${code})"
                        tvVendorv?.text = "${context.getString(R.string.vendor)} ${data[position].vendor?.name}"
                        tvBrand?.text = "${getString(R.string.brand)} ${data[position].brand?.name}"
                        tvCategory?.text = "${getString(R.string.category)} ${data[position].category?.name}"
                        tvVendorUnit?.text = "${getString(R.string.vendorUnit)}: ${data[position].unit?.name}"
                        tvScore?.visibility = View.GONE
                        llButtons?.visibility = View.VISIBLE

                        // A blank unit name hides the unit line instead of showing only its label.
                        if (data[position].unit?.name.equals("", ignoreCase = true)) {
                            tvVendorUnit?.visibility = View.GONE
                        }
                        tvInspector?.visibility = View.GONE
                        llProtoware?.visibility = View.GONE
                        llNoInformation?.visibility = View.GONE
                        if (isAuditFileExist(context,code,"audit-started.txt")) {
                            anim.addFrame(context.resources.getDrawable(R.drawable.blink_pending), 400)
                            btnEditv?.visibility = View.INVISIBLE
                            btnDelete?.visibility=View.INVISIBLE
                            btnStartv?.visibility=View.VISIBLE
                            btnStartv?.text = getString(R.string.resume)
                            btnStartv?.contentDescription = "RESUME"
                        } else {
                            anim.addFrame(context.resources.getDrawable(R.drawable.blink_not_started), 400)
                            btnEditv?.visibility = View.VISIBLE
                            btnStartv?.visibility=View.VISIBLE
                            btnDelete?.visibility=View.VISIBLE
                            btnStartv?.text = getString(R.string.start)
                            btnStartv?.contentDescription = "START"
                        }
                    }

                    // completed.txt overrides every earlier state and hides all action buttons
                    // except chat.
                    if (isAuditFileExist(context, code, "completed.txt")) {
                        btnStart?.visibility = View.INVISIBLE
                        btnEdit?.visibility = View.INVISIBLE
                        btnDelete?.visibility = View.INVISIBLE

                        btnStartv?.visibility = View.INVISIBLE
                        btnEditv?.visibility = View.INVISIBLE
                    }

                    // Repeats the snapshot-and-merge on every bind. styleComments is read here as
                    // an array, and any failed lookup leaves the plain snapshot saved.
                    saveAuditData(context,data[position].auditCode.toString(),Gson().toJson(data[position]))
                    try {
                        val datas = JSONObject(getAuditDataSch(context,data[position].auditCode.toString())).getJSONObject("data")
                            .getJSONObject("auditData")
                        datas.put("auditCode", data[position].auditCode)
                        val auditData = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
                            .getString(data[position].auditCode + "auditData", "")
                        val tempData = JSONObject(auditData!!)
                        datas.put("auditor", tempData.getJSONObject("auditor"))
                        datas.put("reportId", data[position].reportId)
                        datas.put("auditStage", tempData.getJSONObject("auditStage"))
                        datas.put("brand", tempData.getJSONObject("brand"))
                        datas.put("vendor", tempData.getJSONObject("vendor"))
                        datas.put("po", tempData.getJSONObject("po"))
                        datas.put("style", tempData.getJSONObject("style"))
                        datas.put("styleComments", tempData.getJSONArray("styleComments"))
                        datas.put("orderQty", data[position].orderQty)
                        datas.put("sampleSize", data[position].sampleSize)
                        datas.put("completed", data[position].completed)
                        datas.put("auditResult", data[position].auditResult)
                        datas.put("commentsFeature", data[position].commentsFeature)
                        saveAuditData(context,data[position].auditCode.toString(), datas.toString())

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    try {
                        // Chat is offered only when commentsFeature is "Y", ignoring case. A null
                        // value or an error hides it.
                        if (data[position].commentsFeature.equals("Y", true)) {
                            btnChat?.visibility = View.VISIBLE
                        } else {
                            btnChat?.visibility = View.INVISIBLE
                        }
                    }catch (e:Exception){
                        btnChat?.visibility = View.INVISIBLE
                    }

                    // Protoware never allows editing, and this runs after all earlier branches so
                    // it wins.
                    if(Common.isProtoware){
                        btnEdit?.visibility = View.INVISIBLE
                    }

                    // An empty schedule record means the audit details have not been fetched. The
                    // fetch starts and the button shows UPDATE.
                    val jsonObj = getAuditDataSch(context,data[position].auditCode.toString())

                    if(jsonObj.equals("",true)) {

                        getAuditData(data[position].auditCode.toString(),false)

                        btnStart?.setImageResource(R.drawable.icon_update)
                        btnStart?.contentDescription = "UPDATE"

                    }else {
                        if(!getAuditDataSch(context,data[position].auditCode.toString()).equals("",true)){
                            btnStart?.setImageResource(R.drawable.icon_circle_play)
                        }

                        // An audit that has not been started is refetched when the listed
                        // timeStamp differs from the saved one, ignoring case. Started audits are
                        // never refreshed here, so in-progress work is kept.
                        if(!isAuditFileExist(requireActivity(),data[position].auditCode.toString(),"audit-started.txt")){
               try{

                        val savedAudit = Common.getAuditData(context,data[adapterPosition].auditCode.toString())
                           if(!data[position].timeStamp.equals(savedAudit.timeStamp,true)){
                        getAuditData(data[adapterPosition].auditCode.toString(),false)

                        btnStart?.setImageResource(R.drawable.icon_update)
                        btnStart?.contentDescription = "UPDATE"
                    }
                   }catch (e:java.lang.Exception){
                 e.printStackTrace()
               }
                        }
                    }
            }

           init {
               // Clicks that arrive while a row is detached report NO_POSITION and are ignored.
               // Otherwise the row is selected and the whole list is rebound.
               itemView.setOnClickListener {
                   val position = adapterPosition
                   if (position != RecyclerView.NO_POSITION) {
                       selectedItem = position
                       notifyDataSetChanged()
                   }
               }

               // Views are looked up by layout mode. In Vman mode the default-layout views stay
               // null.
               if (Common.isVman){
                   rlRootv = itemView.findViewById(R.id.rl_rootv)
                   llQuonda = itemView.findViewById(R.id.ll_quonda)
                   tvTimev = itemView.findViewById(R.id.tvTimev)
                   tvBrand = itemView.findViewById(R.id.tvBrand)
                   tvVendorv = itemView.findViewById(R.id.tvVendorv)
                   btnStartv = itemView.findViewById(R.id.btnStartv)
                   btnEditv = itemView.findViewById(R.id.btnEditv)
                   ivCirclev = itemView.findViewById(R.id.iv_circlev)
               }else {
                   tvVendor = itemView.findViewById(R.id.tvVendor)
                   tvProducts = itemView.findViewById(R.id.tvProducts)
                   tvStage = itemView.findViewById(R.id.tvStage)
                   tvOrderSize = itemView.findViewById(R.id.tvOrderSize)
                   llButtons = itemView.findViewById(R.id.llButtons)
                   tvVendorText = itemView.findViewById(R.id.tvVendorText)
                   tvProductsText = itemView.findViewById(R.id.tvProductsText)
                   tvOrderSizeText = itemView.findViewById(R.id.tvOrderSizeText)
                   tvPo = itemView.findViewById(R.id.tvPo)
                   tvRef = itemView.findViewById(R.id.tvRef)
                   tvWash=itemView.findViewById(R.id.tvWash)
                   tvSizes=itemView.findViewById(R.id.tvSizes)
                   llWash=itemView.findViewById(R.id.llWash)
                   llSizes=itemView.findViewById(R.id.llSizes)
                   tvStyle = itemView.findViewById(R.id.tvStyle)
                   tvLabelStyle = itemView.findViewById(R.id.tvLabelStyle)
                   llStyle = itemView.findViewById(R.id.llStyle)
                   llStage = itemView.findViewById(R.id.ll_style)
                   llPo = itemView.findViewById(R.id.llPo)
                   llRef = itemView.findViewById(R.id.ll_ref)
                   rvProtoware = itemView.findViewById(R.id.rv_protoware)
                   tvTime = itemView.findViewById(R.id.tvTime)
                   tvDate = itemView.findViewById(R.id.tvDate)
                   rlRoot = itemView.findViewById(R.id.rl_root)
                   ivCircle = itemView.findViewById(R.id.iv_circle)
                   llBlink = itemView.findViewById(R.id.ll_blink)
               }
                   // Protoware reuses many default-layout ids. These lookups repeat some from the
                   // branch above, which is harmless.
                   if(Common.isProtoware) {
                       tvProducts = itemView.findViewById(R.id.tvProducts)
                       tvStageText = itemView.findViewById(R.id.tvStageText)
                       tvOrderSize = itemView.findViewById(R.id.tvOrderSize)
                       tvVendorText = itemView.findViewById(R.id.tvVendorText)
                       tvProductsText = itemView.findViewById(R.id.tvProductsText)
                       tvTime = itemView.findViewById(R.id.tvTime)
                       tvStage = itemView.findViewById(R.id.tvStage)
                       tvVendor = itemView.findViewById(R.id.tvVendor)
                       tvDate = itemView.findViewById(R.id.tvDate)
                       tvOrderSizeText = itemView.findViewById(R.id.tvOrderSizeText)
                       tvOrderSize = itemView.findViewById(R.id.tvOrderSize)
                       rvProtoware = itemView.findViewById(R.id.rv_protoware)
                   }
                if(Common.isProtoware){
                    llProtoware = itemView.findViewById(R.id.ll_protoware)
                    llNoInformation = itemView.findViewById(R.id.ll_no_information)
                }

                // Default mode also needs the comments list and its placeholder blocks.
                if (!Common.isVman && !Common.isProtoware) {
                    rvProtoware = itemView.findViewById(R.id.rv_protoware)
                    llProtoware = itemView.findViewById(R.id.ll_protoware)
                    llNoInformation = itemView.findViewById(R.id.ll_no_information)
                }

                // These ids are looked up in every mode. Any that are absent from the inflated
                // layout come back null.
                tvCode = itemView.findViewById(R.id.tvCode)
                ivCirclev = itemView.findViewById(R.id.iv_circlev)

                tvScore = itemView.findViewById(R.id.tvScore)

               btnEdit = itemView.findViewById(R.id.btnEdit)
               btnStart = itemView.findViewById(R.id.btnStart)
               btnDelete = itemView.findViewById(R.id.btnDelete)
                btnChat = itemView.findViewById(R.id.btnChat)
                ivBrand = itemView.findViewById(R.id.ivBrand)
                ivBrandv = itemView.findViewById(R.id.ivBrandv)
                tvInspector = itemView.findViewById(R.id.tvInspector)
                tvVendorUnit = itemView.findViewById(R.id.tvVendorUnit)
                tvCategory = itemView.findViewById(R.id.tvCategory)
            }
        }
    }
}
