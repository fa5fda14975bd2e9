package com.melnetro.qbeta.ppm

import android.util.Log
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import com.google.gson.Gson
import com.melnetro.qbeta.API
import com.melnetro.qbeta.APIParams
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class SchedulePPMActivity : BaseActivity() {

    private var ivColors: ImageView? = null
    private var ivSizes: ImageView? = null
    private var tvVendor: TextView? = null
    private var tvVendorUnit: TextView? = null
    private var tvProductionLine: TextView? = null
    private var tvBrand: TextView? = null
    private var tvReportType: TextView? = null
    private var elColors: ExpandableLayout? = null
    private var elSizes: ExpandableLayout? = null
    private var tvColors: TextView? = null
    private var tvSizes: TextView? = null
    private var customCheckBoxSizes: CustomCheckBox? = null
    private var customCheckBoxColors: CustomCheckBox? = null
    private var mactvPos: MultiAutoCompleteTextView? = null
    private var aaPos: ArrayAdapter<String>? = null
    private var isSelectedAllSizes: Boolean = false
    private var isSelectedAllColors: Boolean = false
    private var isPoStyle: Boolean = false
    private var isComma: Boolean = false
    private var isVendorUnitClick: Boolean = false
    private var isEditAudit: Boolean = false
    /**
     * Single-element arrays let the flag change in place while the reference stays a val.
     */
    private val checkColors = booleanArrayOf(false)
    private val checkSizes = booleanArrayOf(false)
    private val checkCCColors = booleanArrayOf(false)
    private val checkCCSizes = booleanArrayOf(false)
    private var lastSelectedProductionLines: Int = 0

    private var alAllPos = ArrayList<KeyValue>()
    private var sAllPos = ArrayList<String>()
    private var strPos: String = ""
    private var strProductionLine: String = ""
    private val alVendors = ArrayList<KeyValue>()
    private var alSizes = ArrayList<KeyValue>()
    private val alUnit = ArrayList<KeyValue>()
    private val alLines = ArrayList<KeyValue>()
    private var alColors = ArrayList<KeyValue>()
    private val checkedDataSizes = ArrayList<String>()
    private val checkedDataColors = ArrayList<String>()

    /**
     * Api call to get pp styles
     * isShow -> true if progress bar is to be shown otherwise false
     * */
    private fun getPPStyles(brand: String, styleName: String, isShow: Boolean) {
        // Editing an audit leaves the existing selections in place, so no style list is fetched.
        if (isEditAudit) return
        val progressBox = ProgressBox()
        // When isShow is false the dialog is never shown, but the callbacks still call hide and
        // dismiss, wrapped in try.
        if (isShow) {
            try {
                progressBox.show(context)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()
        val data = APIParams.ppStyleParams(brand, styleName)
        val request = API.POST(applicationContext, "quonda/brand-styles.php", data)!!
        client.newCall(request).enqueue(object : Callback {
            // The dialog is closed here as well, because onResponse never runs after a network
            // failure.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp callback thread because string() blocks on I/O.
                // Only the parsed result is handled on the UI thread.
                val sResponse = response.body!!.string()
                Log.e("response", "$sResponse")

                // Views and the progress dialog may only be touched on the main thread, and OkHttp
                // callbacks don't run there.
                runOnUiThread {
                    try {
                        val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)
                        // This has its own try so that a failure here doesn't stop the status
                        // check and the dialog dismissal below.
                        try {
                            Common.setLOGOUT(keyValue.logout)
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                        if (keyValue.status == 200) {
                            setMacData(keyValue, true)
                        } else {
                            Common.showToast(context, keyValue.message)
                        }
                    } catch (e: Exception) {
                        Log.e("Exception --4", e.toString())
                        e.printStackTrace()
                    }
                    // This sits outside the parsing try, so the dialog is closed even when the
                    // response can't be parsed.
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Api call to fetch Styles
     * */
    private fun getStyles(styleName: String, brandId: String, vendorId: String) {
        if (isEditAudit) return

        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        var strStyle = ""
        var strStyleR = ""
        var strPO = ""
        // In PO-style mode nothing is read from the text box, so strStyle and strPO stay empty.
        if (!isPoStyle) {
            val list = ArrayList<String>()
            val str = mactvPos!!.text.toString().split(Regex(",")).toTypedArray()
            list.addAll(str.toList())
            for (i in alAllPos.indices) {
                // The exact, case-sensitive match turns each chosen display value into its key.
                // For example, with "PO1,PO2" known as keys 11 and 12, the text "PO1,PO2,X9" gives
                // strStyle "11,12," and, if isComma was set, strPO "X9".
                if (list.contains(alAllPos[i].value)) {
                    strStyle += alAllPos[i].key + ","
                }
            }
            if (isComma) {
                // Only when the text ended with a comma is its last split piece taken as a typed
                // entry, and the flag is cleared so the next call doesn't reuse it.
                strStyleR = str[str.size - 1]
                isComma = false
            }
            // The last typed entry is only sent as free text when it is not a known value
            strPO = strStyleR
            for (i in alAllPos.indices) {
                // This match ignores case, so "po1" is dropped as free text even though the exact
                // match above would not have added its key.
                if (strStyleR.equals(alAllPos[i].value, true)) {
                    strPO = ""
                    break
                }
            }
            // strPos keeps the keys and any free-text entry together. strStyle and strPO are still
            // sent as separate fields below.
            strPos = strStyle + strPO
            Log.e("StyleResponse1", "$strStyle : $strPO")
        }


        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        // The report type is sent by the id held in the view's contentDescription, not by its
        // visible text.
        val data = APIParams.styleParams(brandId, vendorId, tvReportType!!.contentDescription.toString(), strStyle, strPO, styleName, isPoStyle)
        // The endpoint depends on isPoStyle, so both that flag and the parameters built above
        // decide how the server reads strStyle and strPO.
        val request = API.POST(applicationContext, if(isPoStyle) "quonda/po-styles.php" else "quonda/style-pos.php", data)!!

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()
                Log.e("response", "$sResponse")

                runOnUiThread {
                    try {
                        val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)
                        try {
                            Common.setLOGOUT(keyValue.logout)
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                        if (keyValue.status == 200) {
                            setStyleData(keyValue)
                        } else {
                            Common.showToast(context, keyValue.message)
                        }
                    } catch (e: Exception) {
                        Log.e("Exception --3", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Api call to fetch Lines
     * */
    private fun getLines(vendorId: String, vendorUnitId: String) {
        // In edit mode lines are loaded only after an explicit vendor unit click. The flag is
        // cleared next, so each click allows exactly one fetch.
        if (isEditAudit && !isVendorUnitClick) {
            return
        }
        isVendorUnitClick = false

        val progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        val data = APIParams.lineParams(vendorId, vendorUnitId)
        val request = API.POST(applicationContext, "quonda/vendor-lines.php", data)!!

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()
                Log.e("response", "$sResponse")

                runOnUiThread {
                    try {
                        val keyValue = Gson().fromJson(sResponse, KeyValue::class.java)
                        try {
                            Common.setLOGOUT(keyValue.logout)
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                        if (keyValue.status == 200) {
                            setLineData(keyValue)
                        } else {
                            Common.showToast(context, keyValue.message)
                        }
                    } catch (e: Exception) {
                        Log.e("Exception --2", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * set lines data
     * */
    private fun setLineData(keyValue: KeyValue) {
        // The list is cleared first, so repeated responses don't pile up duplicate lines.
        resetLines()
        // The "-1" entry always sits at index 0 as the option for entering a new line. Real line
        // ids follow in server order.
        alLines.add(KeyValue("-1", getString(R.string.enterNewLine)))
        for (i in keyValue.data!!.vendorData!!.lines!!) {
            alLines.add(KeyValue(i.id.toString(), i.name))
        }
    }

    /**
     * Reset lines arraylist
     * */
    private fun resetLines() {
        tvProductionLine!!.text = getString(R.string.selectProductionLine)
        alLines.clear()
        tvProductionLine!!.contentDescription = ""
        strProductionLine = ""
        // -1 marks that no production line is selected.
        lastSelectedProductionLines = -1
    }

    /**
     * Set Multi auto complete P.O data / Style data adapter
     * isPPM -> true if pp style data otherwise false
     * */
    private fun setMacData(keyValue: KeyValue, isPPM: Boolean) {
        // alAllPos and sAllPos are filled in the same order, so an adapter position in sAllPos
        // matches the same index in alAllPos.
        alAllPos.clear()
        sAllPos.clear()
        if (!isPPM) {
            for (i in keyValue.data!!.vendorData!!.pos!!) {
                alAllPos.add(KeyValue(i.id.toString(), i.name))
                sAllPos.add(i.name)
            }
        } else {
            for (i in keyValue.data!!.stylesData!!.styles!!) {
                alAllPos.add(KeyValue(i.id.toString(), i.name))
                sAllPos.add(i.name)
            }
        }
        // A new adapter is built on every load, so it must be set on the view again.
        aaPos = ArrayAdapter<String>(this, R.layout.multi_auto_complete_text_model, R.id.tvItem, sAllPos)
        mactvPos!!.setAdapter(aaPos)
    }

    /**
     * Reset brand, vendor and vendor unit
     * @param resetBrand -> Reset Brand if true
     * @param resetVendor -> Reset Vendor if true
     * @param resetUnit -> Reset Vendor Unit if true
     * */
    private fun resetBrandVendorAndUnit(resetBrand: Boolean, resetVendor: Boolean, resetUnit: Boolean) {
        if(resetBrand) {
            tvBrand!!.text = getString(R.string.selectBrand)
            tvBrand!!.contentDescription = ""
        }
        if(resetVendor) {
            alVendors.clear()
            tvVendor!!.text = getString(R.string.selectVendor)
            tvVendor!!.contentDescription = ""
        }
        // The vendor unit text is reset only when units were loaded. With an empty list, the
        // current text and contentDescription are kept even if resetUnit is true.
        if(alUnit.isNotEmpty() && resetUnit) {
            alUnit.clear()
            tvVendorUnit!!.text = getString(R.string.selectVendorUnit)
            tvVendorUnit!!.contentDescription = ""
        }
    }

    private fun resetPOs() {
        // Nothing is cleared when no POs were loaded, so any text typed into the box stays.
        if(alAllPos.isNotEmpty()) {
            mactvPos!!.setText("")
            alAllPos.clear()
            strPos = ""
        }
    }

    /**
     * This clears both the data and the select-all state, so a later load starts with nothing
     * checked.
     */
    private fun resetColors() {
        tvColors!!.text = getString(R.string.selectColors)
        alColors.clear()
        checkedDataColors.clear()
        customCheckBoxColors!!.isChecked = false
        isSelectedAllColors = false
        checkCCColors[0] = false
        checkColors[0] = false
        tvColors!!.contentDescription = ""
        // Collapsing the list and turning the arrow back to 0 degrees keeps the header in step
        // with the cleared selection.
        elColors!!.collapse(true)
        ivColors!!.animate().rotation(0f).start()
    }

    private fun resetSizes() {
        tvSizes!!.text = getString(R.string.selectSizes)
        alSizes.clear()
        checkedDataSizes.clear()
        customCheckBoxSizes!!.isChecked = false
        isSelectedAllSizes = false
        checkCCSizes[0] = false
        checkSizes[0] = false
        tvSizes!!.contentDescription = ""
        elSizes!!.collapse(true)
        ivSizes!!.animate().rotation(0f).start()
    }


}
