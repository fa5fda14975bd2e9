package com.melnetro.qbeta

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.app.Activity
import android.location.LocationManager
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits
import java.io.File
import java.io.FilenameFilter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class Common {

    companion object{

        fun getResultText(context: Context, result: String): String {
            // Throws if any part of the stored login data chain is null. A code with no match
            // returns an empty string; matching ignores case.
            for (data in getLoginData(context).data?.loginData?.quonda?.auditResults!!) {
                if (result.equals(data.code, true)) {
                    return data.name
                }
            }
            return ""
        }

        fun getDateTime(): String {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // Formats the current time in the app's fixed TIME_ZONE instead of the device zone, so
            // stamps agree across devices.
            dateFormat.timeZone = TimeZone.getTimeZone(TIME_ZONE)
            return dateFormat.format(Date())
        }

        fun listOfFiles(context: Context, auditCode: String, files: String): Array<String>? {
            val file = File(getAuditDir(context, auditCode, false))
            // Matches files whose lowercased name starts with the given prefix and ends in ".txt".
            // The prefix itself is not lowercased, so it must be passed in lower case to match.
            // Returns null if the audit directory cannot be listed.
            return file.list(FilenameFilter { s, name ->
                (name.toLowerCase(Locale.ROOT).startsWith(files) &&
                        name.toLowerCase(Locale.ROOT).endsWith(".txt"))

            })
        }

        fun getImagesAuditDir(): String {
            val file =
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path)
            try {
                // mkdirs reports failure by returning false rather than throwing, so the path is
                // returned whether or not the folder exists.
                file.mkdirs()
            } catch (ex: Exception) {
                Log.e("Exception", "Audit Folder :: $ex")
            }
            return file.absolutePath
        }

        fun checkLocationSettings(objContext: Context, objActivity: Activity) {
            val mLocationManager =
                objContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val bEnable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            // The dialog only appears when the GPS provider is off; network location alone does
            // not satisfy this check.
            if (!bEnable) {
                val alertDialog = AlertDialog.Builder(objContext)
                alertDialog.setTitle(objContext.getString(R.string.location))
                alertDialog.setMessage(objContext.getString(R.string.enableLocation))
                alertDialog.setPositiveButton(objContext.getString(R.string.locSettings)) { dialog, which ->
                    objContext.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    dialog.dismiss()
                }
                alertDialog.setNegativeButton(objContext.getString(R.string.cancel)) { dialog, which ->
                    objActivity.moveTaskToBack(true)
                    dialog.dismiss()
                }
                alertDialog.show()
            }
        }

        fun setViewMoreProtoware(context: Context, auditCode: String, llParent: LinearLayout) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val llContainer = inflater.inflate(R.layout.view_more_protoware, null) as LinearLayout
            // A one-element array holds the expanded state, so the click listener can flip it on
            // each tap; it starts collapsed.
            val clicked = booleanArrayOf(false)
            val llDropDown = llContainer.findViewById<LinearLayout>(R.id.llDropDown)
            val ivDropDown = llContainer.findViewById<ImageView>(R.id.ivDropdown)
            val expandableLayout = llContainer.findViewById<ExpandableLayout>(R.id.expandable_layout)
            val tvAuditDetail = llContainer.findViewById<TextView>(R.id.tvAuditDetail)
            val tvBrand = llContainer.findViewById<TextView>(R.id.tvBrand)
            val tvVendor = llContainer.findViewById<TextView>(R.id.tvVendor)
            val tvWashColor = llContainer.findViewById<TextView>(R.id.tvWashColor)
            val tvSampleType = llContainer.findViewById<TextView>(R.id.tvSampleType)
            val tvStyle = llContainer.findViewById<TextView>(R.id.tvStyle)
            val tvSeason = llContainer.findViewById<TextView>(R.id.tvSeason)
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences("Info", Context.MODE_PRIVATE)
            // An audit with no stored data gives an empty string, which JSONObject rejects; the
            // catch then leaves every field blank.
            val response = sharedPreferences.getString(auditCode + "AuditData", "")
            try {
                // The fields are set in order inside one try, so a missing key leaves that field
                // and all later ones unset.
                val fullObj = JSONObject(response)
                tvBrand.text = fullObj.getJSONObject("brand").getString("name")
                tvVendor.text = fullObj.getJSONObject("vendor").getString("name")
                tvStyle.text = fullObj.getJSONObject("style").getString("styleNo")
                tvSeason.text = fullObj.getJSONObject("season").getString("name")
                tvSampleType.text = fullObj.getString("sampleType")
                tvWashColor.text = fullObj.getString("wash")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The panel is still added when the drop-down row is absent, but it then cannot be
            // expanded.
            if (llDropDown != null) {
                llDropDown.setOnClickListener {
                    if (!clicked[0]) {
                        ivDropDown.animate().rotation(180f).start()
                        expandableLayout.expand(true)
                        tvAuditDetail.text = context.getString(R.string.showLess)
                        clicked[0] = true
                    } else {
                        ivDropDown.animate().rotation(0f).start()
                        expandableLayout.collapse(true)
                        tvAuditDetail.text = context.getString(R.string.viewMore)
                        clicked[0] = false
                    }
                }
            }
            llParent.addView(llContainer)
        }

        fun setViewMoreVman(context: Context, auditCode: String, llParent: LinearLayout) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val llContainer = inflater.inflate(R.layout.view_more_vman, null) as LinearLayout
            val clicked = booleanArrayOf(false)
            val llDropDown = llContainer.findViewById<LinearLayout>(R.id.llDropDown)
            val ivDropDown = llContainer.findViewById<ImageView>(R.id.ivDropdown)
            val expandableLayout = llContainer.findViewById<ExpandableLayout>(R.id.expandable_layout)
            val tvAuditDetail = llContainer.findViewById<TextView>(R.id.tvAuditDetail)
            val tvInspectionCategory = llContainer.findViewById<TextView>(R.id.tvInspectionCategory)
            val tvInspectionType = llContainer.findViewById<TextView>(R.id.tvInspectionType)
            val tvBrand = llContainer.findViewById<TextView>(R.id.tvBrand)
            val tvVendor = llContainer.findViewById<TextView>(R.id.tvVendor)
            val tvVendorUnit = llContainer.findViewById<TextView>(R.id.tvVendorUnit)
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences("Info", Context.MODE_PRIVATE)
            val response = sharedPreferences.getString(auditCode + "AuditData", "")
            // Unlike the other panel, the parse is outside the try, so missing or empty stored
            // data throws to the caller.
            val fullObj = JSONObject(response)
            try {
                tvInspectionCategory.text = fullObj.getJSONObject("category").getString("name")
                tvInspectionType.text = fullObj.getJSONObject("auditType").getString("name")
                tvBrand.text = fullObj.getJSONObject("brand").getString("name")
                tvVendor.text = fullObj.getJSONObject("vendor").getString("name")
                tvVendorUnit.text = fullObj.getJSONObject("unit").getString("name")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (llDropDown != null) {
                llDropDown.setOnClickListener {
                    if (!clicked[0]) {
                        ivDropDown.animate().rotation(180f).start()
                        expandableLayout.expand(true)
                        tvAuditDetail.text = context.getString(R.string.showLess)
                        clicked[0] = true
                    } else {
                        ivDropDown.animate().rotation(0f).start()
                        expandableLayout.collapse(true)
                        tvAuditDetail.text = context.getString(R.string.viewMore)
                        clicked[0] = false
                    }
                }
            }
            llParent.addView(llContainer)
        }

        fun setViewMore(context: Context, llParent: LinearLayout, audit: Audits) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val llContainer = inflater.inflate(R.layout.view_more_layout, null) as LinearLayout
            val clicked = booleanArrayOf(false)
            val llDropDown = llContainer.findViewById<LinearLayout>(R.id.llDropDown)
            val ivDropDown = llContainer.findViewById<ImageView>(R.id.ivDropdown)
            val expandableLayout = llContainer.findViewById<ExpandableLayout>(R.id.expandable_layout)
            val tvAuditDetail = llContainer.findViewById<TextView>(R.id.tvAuditDetail)
            val tvPos = llContainer.findViewById<TextView>(R.id.tvPos)
            val tvSeason = llContainer.findViewById<TextView>(R.id.tvSeason)
            val tvStyle = llContainer.findViewById<TextView>(R.id.tvStyle)
            val tvOrderQty = llContainer.findViewById<TextView>(R.id.tvOrderQty)
            val tvSizes = llContainer.findViewById<TextView>(R.id.tvSizes)
            val tvColors = llContainer.findViewById<TextView>(R.id.tvColors)

            val styles = ArrayList<KeyValue>()
            val colors = ArrayList<KeyValue>()
            var stylList = ""
            var sizeList = ""
            var colorList = ""

            //styles
            for (item in audit.lineItems!!) {
                // Throws if lineItems or any styleNo is null.
                styles.add(KeyValue("${item.styleId}", item.styleNo!!))
            }
            val styleListBuilder = StringBuilder()
            // Duplicate style ids from several line items are collapsed before joining, so each
            // style appears once; for example items with styles A, A, B give "A, B".
            for (id in noRepeat(styles)) {
                styleListBuilder.append(id.value).append(", ")
            }
            try {
                stylList = styleListBuilder.toString()
                try {
                    // A list with no entries builds an empty string, so substring(0, -2) throws;
                    // the catch leaves stylList empty, which later hides the style row.
                    stylList = stylList.substring(0, stylList.length - 2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            //sizes
            val sizeListBuilder = StringBuilder()
            // Sizes are listed in ascending id order, not in the order received. A null sizes list
            // throws here.
            for (id in audit.sizes?.sortedBy { it.id }!!) {
                sizeListBuilder.append(id.name).append(", ")
            }
            try {
                sizeList = sizeListBuilder.toString()
                try {
                    // With no sizes the builder is empty and substring throws; sizeList then stays
                    // empty and the sizes row is hidden below.
                    sizeList = sizeList.substring(0, sizeList.length - 2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            //colors
            for (item in audit.lineItems!!) {
                colors.add(KeyValue("${item.colorId}", item.colorName!!))
            }
            val colorListBuilder = StringBuilder()
            // Colors are deduplicated the same way as styles, so line items sharing a color list
            // it once.
            for (id in noRepeat(colors)) {
                colorListBuilder.append(id.value).append(", ")
            }
            try {
                colorList = colorListBuilder.toString()
                try {
                    // Drops the trailing ", " separator; on an empty list the throw is caught and
                    // colorList stays empty, hiding the colors row.
                    colorList = colorList.substring(0, colorList.length - 2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            tvPos.text = audit.po?.poNo
            tvSeason.text = audit.po?.season
            tvStyle.text = stylList
            tvSizes.text = sizeList
            tvColors.text = colorList
            tvOrderQty.text = "${audit.orderQty}"

            // equals on a null poNo returns false, so a missing PO keeps the row visible and shows
            // no text; only an empty string hides it.
            if (audit.po?.poNo.equals("", true)) {
                llContainer.findViewById<View>(R.id.llPos).visibility = View.GONE
            }
            if (stylList.equals("", true)) {
                llContainer.findViewById<View>(R.id.llStyle).visibility = View.GONE
            }
            if (audit.po?.season.equals("", true)) {
                llContainer.findViewById<View>(R.id.llSeason).visibility = View.GONE
            }
            if (colorList.equals("", true)) {
                llContainer.findViewById<View>(R.id.llColorM).visibility = View.GONE
            }
            if (sizeList.equals("", true)) {
                llContainer.findViewById<View>(R.id.llSizes).visibility = View.GONE
            }
            // Throws if orderQty is null; a quantity of zero hides the row.
            if (audit.orderQty!! == 0) {
                llContainer.findViewById<View>(R.id.llQty).visibility = View.GONE
            }
            // Only reportId 69 keeps PO numbers under the PO row and styles under the style row,
            // and also shows the reference number. Every other report swaps the two values and
            // their labels.
            if ("${audit.reportId}".equals("69", true)) {
                llContainer.findViewById<LinearLayout>(R.id.llReferenceNumber).visibility =
                    View.VISIBLE
                (llContainer.findViewById<View>(R.id.tvReferenceNumber) as TextView).text =
                    audit.style?.referenceNo
            }else{
                // The swap depends on stylList and the PO number both being computed above. The
                // rows hidden for empty values keep their layout ids, so a hidden row stays hidden
                // even though its content moved.
                tvStyle.text = audit.po?.poNo
                tvPos.text = stylList
                val styleLabel=llContainer.findViewById<View>(R.id.tvStyleLable) as TextView
                styleLabel.text=context.getString(R.string.PONumbers)
                val poLabel=llContainer.findViewById<View>(R.id.tvPoLable) as TextView
                poLabel.text=context.getString(R.string.styles)
            }

            if (llDropDown != null) {
                llDropDown.setOnClickListener {
                    if (!clicked[0]) {
                        ivDropDown.animate().rotation(180f).start()
                        expandableLayout.expand(true)
                        tvAuditDetail.text = context.getString(R.string.showLess)
                        clicked[0] = true
                    } else {
                        ivDropDown.animate().rotation(0f).start()
                        expandableLayout.collapse(true)
                        tvAuditDetail.text = context.getString(R.string.viewMore)
                        clicked[0] = false
                    }
                }
            }
            llParent.addView(llContainer)
        }
    }
}
