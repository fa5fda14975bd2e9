/*
 * Runs a three-step form that gathers what is needed to schedule a sample audit and posts it to
 * the server. Choices made in SearchableListActivity come back through onActivityResult. Each
 * choice puts its name in a label and its id in the contentDescription of the matching card, and
 * validation, the dependent pickers and the final request read those ids back. Picking a brand
 * filters the vendor list and fetches that brand's styles and sample types. Picking a style in the
 * multi-autocomplete field fetches its sizes, and RvSizes keeps a quantity for each size in
 * jaSizes. scheduleAudit sends the ids, dates, comments, radio-group codes and non-zero sizes in
 * one POST, then notifies and returns to MainActivity on success.
 */
package com.melnetro.qbeta.protoware

import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.MultiAutoCompleteTextView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.melnetro.qbeta.API
import com.melnetro.qbeta.APIParams
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.MainActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.SearchableListActivity
import com.melnetro.qbeta.SyncService
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.PoStyleData
import com.melnetro.qbeta.app.ProgressBox

import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Form state lives partly in fields and partly in the views: a selection card whose
 * contentDescription is an empty string has no choice yet, and every check and request in the
 * class relies on that.
 */
class pScheduleAuditActivity : BaseActivity() {

    /**
     * Request codes that gotoSelectionScreen passes to startActivityForResult and that
     * onActivityResult matches to choose a setter, so each must stay distinct.
     */
    private val SELECT_VENDOR = 1
    private val SELECT_AUDITOR = 2
    private val SELECT_BRAND = 3
    private val SELECT_SAMPLE_TYPE = 4
    private val SELECT_WASH_COLOR = 5
    private val SELECT_REPORT = 6
    private val SELECT_UNIT = 7

    /**
     * Key is the style id and value is the style name, both from the brand-styles response. It is
     * a var because setMacData replaces it with the list that Common.noRepeat returns.
     */
    private var alAllPos = ArrayList<KeyValue>()

    private val alSampleWashes = ArrayList<KeyValue>()
    private val alSampleType = ArrayList<KeyValue>()
    private val alAuditors = ArrayList<KeyValue>()
    private val alReportTypes = ArrayList<KeyValue>()
    /**
     * Style names in the same order as alAllPos, used as the autocomplete adapter's items; a
     * picked name is mapped back to its key by searching alAllPos.
     */
    private val aAllPos = ArrayList<String>()
    /**
     * Vendors offered for the selected brand; setBrandDependentData empties and refills it on
     * every brand change, and it stays empty until a brand is picked.
     */
    private var alVendors = ArrayList<KeyValue>()
    /**
     * Every vendor from the login data (id and name); it is the source that KeyValue.filter
     * narrows for one brand.
     */
    private val lBrandVendors = ArrayList<KeyValue>()
    private val alBrands = ArrayList<KeyValue>()
    /**
     * One entry per brand, keyed by brand id, whose value is that brand's vendors field from the
     * login data; this value is what the vendor filter gets.
     */
    private val alBrandVendors = ArrayList<KeyValue>()
    private val alUnit = ArrayList<KeyValue>()
    private var mactvPos: MultiAutoCompleteTextView? = null
    private lateinit var aaPos: ArrayAdapter<String>
    /**
     * Key of the style currently chosen. An empty string means no style, which makes Next stop
     * with a toast; it is cleared whenever the brand or vendor changes.
     */
    var strPos: String = ""
    var rvSizesAdapter: RvSizes? = null
    /**
     * Current form step, from 1 to 3: the Back handler hides Back at step 1 and the Next handler
     * hides Next at step 3, so the value stays in that range.
     */
    var iStep: Int = 1

    var progressBar: ProgressBar? = null
    var btnSchedule: Button? = null
    var btnBack: Button? = null
    var btnNext: Button? = null
    var rvSize: RecyclerView? = null

    /**
     * Each of these fields holds "A", "S" or "N" from its radio group in eventCall. They stay null
     * until eventCall runs, and scheduleAudit unwraps them with !!.
     */
    var FabricComp: String? = null
    var FabricType: String? = null
    var FabricColor: String? = null
    var Lining: String? = null
    var Interlining: String? = null
    var CareLabel: String? = null
    var InseamLabel: String? = null
    var AddLabel: String? = null
    var WashColor: String? = null
    var Rivets: String? = null
    var OutWaistBadge: String? = null
    var TrimsQuality: String? = null
    var TrimsColor: String? = null
    var Accessories: String? = null
    var Labels: String? = null
    var DisclaimerLabel: String? = null
    var SeasonLabel: String? = null
    var MainLabel: String? = null
    var EmbPrint: String? = null
    var IronBadge: String? = null
    var Buttons: String? = null
    var Threads: String? = null

    /**
     * Tag for the wake lock that sendNotification acquires.
     */
    private val LOCK_NAME: String = SyncService::class.java.name + ".Lock"
    /**
     * Size entries shaped as {"Size": key, "Quantity": text}; RvSizes appends and updates them,
     * and scheduleAudit sends only those whose quantity is not "0".
     */
    var jaSizes: JSONArray = JSONArray()

    /**
     * The layout goes through BaseActivity's two-argument onCreate before init, because init looks
     * up views in that layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_pschedule_audit)
        init()
        invalidateOptionsMenu()
    }

    /**
     * Looks up the step buttons and size list, shows only the first panel, loads the login-derived
     * lists, then wires listeners. mactvPos is assigned later in setMacTv, but eventCall's
     * listeners dereference it only when clicked, so this order works.
     */
    private fun init() {
        progressBar = findViewById(R.id.progressBar)
        btnSchedule = findViewById(R.id.btnSchedule)
        btnBack = findViewById(R.id.btnBack)
        btnNext = findViewById(R.id.btnNext)
        rvSize = findViewById(R.id.rvSize)

        // iStep is initialised to 1 and init runs only from onCreate, so this branch shows step 1
        // with Back and Schedule hidden.
        if (iStep == 1) {
            btnBack?.visibility = View.GONE
            findViewById<View>(R.id.llStep1).visibility = View.VISIBLE
            findViewById<View>(R.id.llStep2).visibility = View.GONE
            findViewById<View>(R.id.llStep3).visibility = View.GONE
            findViewById<View>(R.id.llStep4).visibility = View.GONE
            findViewById<View>(R.id.llStep5).visibility = View.GONE
            btnSchedule?.visibility = View.GONE
        }
        setAvailableData()
        eventCall()
        setMacTv()
    }

    /**
     * Sets up the style field. A threshold of 2 means suggestions appear after two characters, and
     * the comma tokenizer lets several comma-separated style names be completed one after another.
     */
    private fun setMacTv() {
        mactvPos = findViewById(R.id.mactvPos)
        mactvPos?.threshold = 2
        mactvPos?.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
        // Runs when a suggestion is picked: stores the picked style's key in strPos, rewrites the
        // text so the name appears once at the end, and requests that style's sizes.
        mactvPos?.onItemClickListener = AdapterView.OnItemClickListener { av, arg1, pos, id ->
            var str: String = ""
            val value = mactvPos?.text.toString().trim()
            val strValue = av.getItemAtPosition(pos).toString()
            // A case-insensitive match of the picked name against alAllPos gives the style key;
            // with no match strPos keeps its previous value.
            for ((index, valueNew) in alAllPos.withIndex()) {
                if (valueNew.value.equals(strValue, true)) {
                    strPos = valueNew.key.toString()
                    break
                }
            }

            // Removes every earlier "name," occurrence and appends one at the end. For example,
            // text "A,B," with "A" picked becomes "B," + "A," = "B,A,"; the cursor is then moved
            // to the end.
            val sText = value.replace("$strValue,", "") + strValue + ","
            mactvPos?.setText(sText)
            mactvPos?.setSelection(sText.length)
            // A second lookup with any commas stripped from the picked name; the key it finds is
            // what getSizes gets, and it stays empty if nothing matches.
            for ((index, valueNew) in alAllPos.withIndex()) {
                if (valueNew.value.equals(strValue.replace(",", ""), true)) {
                    str = valueNew.key.toString()
                    break
                }
            }

            // Offline, only a toast is shown and no sizes are fetched; strPos has already been set
            // either way.
            if (Common.isNetworkAvailable(this)) {
                getSizes(str)
            } else {
                Common.showToast(context, getString(R.string.connected))
            }

            // The soft keyboard is hidden after a pick so the size list below is not covered.
            val inputManager = getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
            inputManager.hideSoftInputFromWindow(mactvPos?.windowToken, 0)
        }

        // Enter hides the keyboard and returns true, which consumes the key so the field's default
        // Enter handling does not run; other keys return false and pass through.
        mactvPos?.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val inputManager = getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                inputManager.hideSoftInputFromWindow(v.windowToken, 0)
                true
            } else
                false
        }

        // Touching the field makes it focusable and focused, then returns false so the normal
        // touch handling (cursor and dropdown) still runs.
        mactvPos?.setOnTouchListener { v, event ->
            mactvPos?.isFocusable = true
            mactvPos?.requestFocus()
            mactvPos?.requestFocusFromTouch()
            false
        }

        // Handles typed entries, not only picks: once a brand and vendor are chosen and the text
        // has just changed to end with a comma, it cleans the list and fetches sizes for the last
        // entry.
        mactvPos?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Brand and vendor ids are read from their cards; if either is empty the watcher
                // does nothing, so clearing those cards also stops size fetches.
                val tvBrandValueId =
                    findViewById<View>(R.id.cvBrand).contentDescription.toString()
                val tvVendorValueId =
                    findViewById<View>(R.id.cvVendor).contentDescription.toString()

                // The sFieldValue comparison skips changes that leave the text as it was, which
                // ends the rewrite cycle once the text has no repeated entries.
                if (!(tvBrandValueId.equals("", true) || tvVendorValueId.equals("", true)) && s.toString()
                        .endsWith(",") && !s.toString().equals(sFieldValue, true)
                ) {
                    // Posting defers the rewrite by 50 ms so setText is not called from inside the
                    // onTextChanged that is still being dispatched; the runnable runs on the main
                    // looper of the thread that built this Handler.
                    Handler().postDelayed({

                        val str1 = mactvPos?.text.toString().trim()

                        val value = mactvPos?.text.toString().trim()
                        var strValue1 = ""
                        var strPos = ""
                        // Splitting a text that ends with a comma yields an empty last element,
                        // for example "A,B," gives ["A", "B", ""].
                        val listStr = value.split(",")

                        // rebuild the comma-separated text without repeated entries
                        for (s in listStr) {

                            // An entry is kept only if the rebuilt text does not yet contain it
                            // followed by a comma, ignoring case. For "A,B,A," the passes give
                            // "A,", then "A,B,"; the second "A" and the empty element are skipped,
                            // since "A,B," already contains "a," and ",".
                            if (!strValue1.lowercase(Locale.getDefault()).contains(
                                    s.lowercase(
                                        Locale.getDefault()
                                    ) + ","
                                )
                            ) {
                                strValue1 = "$strValue1$s,"
                            }
                        }


                        // Takes the last entry, for example "A,B,A," becomes "A,B,A" and then "A",
                        // and searches alAllPos for a name equal to it, ignoring case; with no
                        // match the key stays empty.
                        for ((index, valueNew) in alAllPos.withIndex()) {
                            // The style key is looked up by the last entry, the one just entered,
                            // as a pick from the list does.
                            if (valueNew.value.equals(str1.removeSuffix(",").substringAfterLast(",").trim(), true)) {
                                strPos = valueNew.key.toString()
                                break
                            }
                        }
                        // The local strPos declared above hides the field, so the qualified name
                        // is needed to store the key on the activity.
                        this@pScheduleAuditActivity.strPos = strPos

                        // Writing the cleaned text fires this watcher again; if entries were
                        // removed the text differs and the pass repeats once, after which the
                        // texts match and nothing more runs.
                        mactvPos?.setText(strValue1)
                        mactvPos?.setSelection(strValue1.length)

                        // Sizes are requested for the key found above, which may be empty when the
                        // last entry matched no style.
                        if (Common.isNetworkAvailable(this@pScheduleAuditActivity)) {
                            getSizes(strPos)
                        } else {
                            Common.showToast(context, getString(R.string.connected))
                        }

                    }, 50)
                }


            }

            // Text before the latest change, recorded in beforeTextChanged and compared in
            // onTextChanged.
            var sFieldValue = ""

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
                sFieldValue = s.toString()
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

    }

    /**
     * Only RESULT_OK results are handled, and super is called only in that branch. data is
     * asserted non-null, and a missing "Key" or "Value" extra turns into the string "null" through
     * toString before it reaches a setter.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            val sKey = data!!.getStringExtra("Key")
            val sValue = data.getStringExtra("Value")
            when (requestCode) {
                SELECT_REPORT -> setReportDependentData(sKey.toString(), sValue.toString())
                SELECT_BRAND -> setBrandDependentData(sKey.toString(), sValue.toString())
                SELECT_VENDOR -> setVendorDependentData(sKey.toString(), sValue.toString())
                SELECT_UNIT -> setVendorUnitDependentData(sKey.toString(), sValue.toString())
                SELECT_SAMPLE_TYPE -> setSampleTypeDependentData(sKey.toString(), sValue.toString())
                SELECT_WASH_COLOR -> setWashColorDependentData(sKey.toString(), sValue.toString())
                SELECT_AUDITOR -> setAuditorDependentData(sKey.toString(), sValue.toString())
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Each picker setter follows the same rule: the label shows the name and the card's
     * contentDescription keeps the id for validation and for the schedule request.
     */
    private fun setAuditorDependentData(id: String, name: String) {
        findViewById<TextView>(R.id.tvAuditor).text = name
        findViewById<View>(R.id.cvAuditor).contentDescription = id
    }

    private fun setWashColorDependentData(id: String, name: String) {
        findViewById<TextView>(R.id.tvWashColor).text = name
        findViewById<View>(R.id.cvWashColor).contentDescription = id
    }

    private fun setSampleTypeDependentData(id: String, name: String) {
        findViewById<TextView>(R.id.tvSampleType).text = name
        findViewById<View>(R.id.cvSampleType).contentDescription = id
    }

    private fun setVendorUnitDependentData(id: String, name: String) {
        findViewById<TextView>(R.id.tvVendorUnit).text = name
        findViewById<View>(R.id.cvVendorUnit).contentDescription = id
    }

    /**
     * A new vendor makes the chosen style invalid, so strPos and the style text are cleared. The
     * cleared text does not end with a comma, so the watcher starts no fetch.
     */
    private fun setVendorDependentData(id: String, name: String) {
        findViewById<TextView>(R.id.tvVendor).text = name
        findViewById<View>(R.id.cvVendor).contentDescription = id
        strPos = ""
        mactvPos!!.setText("")
    }

    /**
     * Handles a new brand: resets the vendor, clears the style list and text, rebuilds the vendor
     * list for this brand, stores the brand, then fetches its styles.
     */
    private fun setBrandDependentData(id: String, name: String) {

        // Changing the brand resets the vendor label and clears the vendor id kept in cvVendor's
        // contentDescription.
        findViewById<TextView>(R.id.tvVendor).text = getString(R.string.selectVendor)
        findViewById<View>(R.id.cvVendor).contentDescription = ""

        // The style text and strPos are cleared only when a style list was already loaded; with an
        // empty list there is nothing from an earlier brand to discard.
        if (!alAllPos.isNullOrEmpty()) {
            alAllPos.clear()
            mactvPos!!.setText("")
            strPos = ""
        }

        alVendors.clear()
        // The brand's entry in alBrandVendors supplies the value passed to KeyValue.filter over
        // every vendor; if the brand id has no entry, alVendors stays empty and the vendor picker
        // offers nothing.
        val value = KeyValue.findByKey(id, alBrandVendors)
        if (value != null) alVendors.addAll(KeyValue.filter(lBrandVendors, value.value))
        findViewById<TextView>(R.id.tvBrand).text = name
        // The brand id has to be stored before getStyles, because getStyles reads it back from
        // this card's contentDescription.
        findViewById<View>(R.id.cvBrand).contentDescription = id

        getStyles()
    }

    /**
     * Asks the server for the sizes of one style of the selected brand. A progress dialog covers
     * the call, and it is dismissed on failure and after any response.
     */
    private fun getSizes(style: String) {

        var progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // A new client is built per call, allowing up to 100 s to connect and 300 s to read.
        val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        // The brand id is read when the call is made, so it is whatever brand is stored at that
        // moment.
        val sHBrandId =
            findViewById<View>(R.id.cvBrand).contentDescription.toString()

        val params: ContentValues =
            APIParams.getStyleSizesParams(sHBrandId, style)

        val request: Request = API.POST(
            applicationContext,
            "protoware/style-sizes.php",
            params
        )!!

        // OkHttp calls these callbacks on a background thread, so all view work and dialog
        // dismissal is posted with runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {

                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {

                // The body is read on the callback thread before switching threads, since the
                // response body is a stream tied to this call.
                val body = response.body?.string()!!
                Log.e("response", body)
                runOnUiThread {
                    try {
                        // A parse or handling error is caught and logged, and the dialog is still
                        // dismissed because that happens in its own try block afterwards.
                        val keyValue = Gson().fromJson(body, KeyValue::class.java)
                        if (keyValue.status == 200) {
                            setSizes(keyValue)
                        } else {
                            Common.showToast(context, keyValue.message)
                        }
                        try {
                            // Common.LOGOUT is copied from every parsed response, both success and
                            // error status.
                            Common.LOGOUT = keyValue.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        Log.e("Exception --4", e.toString())
                        e.printStackTrace()
                    }

                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })

    }

    /**
     * Shows the sizes of the chosen style. An empty size list gives a toast and keeps the previous
     * list and jaSizes unchanged.
     */
    private fun setSizes(keyValue: KeyValue) {
        val alSizes = ArrayList<KeyValue>()

        if (keyValue.data?.stylesData?.sizes?.size == 0) {
            Common.showToast(context, getString(R.string.noSizeFound))
            return
        }

        // A new adapter is built each time and jaSizes is reset, so only the current style's
        // sizes are sent with the schedule.
        jaSizes = JSONArray()
        // jaSizes is reset above, so the new adapter's bindings refill it with this style's sizes
        // only.
        val multiList: List<PoStyleData> = keyValue.data?.stylesData?.sizes!!
        for (data in multiList) {
            alSizes.add(KeyValue(data.id.toString(), data.name))
        }

        // A new layout manager and adapter are set each time; nested scrolling is turned off so
        // the list scrolls together with the enclosing scroll view.
        rvSize!!.layoutManager = LinearLayoutManager(this)
        rvSizesAdapter = RvSizes(this, alSizes)
        rvSize!!.adapter = rvSizesAdapter
        rvSize!!.isNestedScrollingEnabled = false
    }

    /**
     * Fetches the selected brand's styles and sample types with the same dialog, client and
     * response handling as getSizes; a status 200 response goes to setMacData.
     */
    private fun getStyles() {

        var progressBox = ProgressBox()
        try {
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        val sHBrandId =
            findViewById<View>(R.id.cvBrand).contentDescription.toString()

        val params: ContentValues =
            APIParams.getStyleParams(sHBrandId)

        val request: Request = API.POST(
            applicationContext,
            "protoware/brand-styles.php",
            params
        )!!

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {

                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {

                val body = response.body?.string()!!
                Log.e("response", body)
                runOnUiThread {
                    try {
                        val keyValue = Gson().fromJson(body, KeyValue::class.java)
                        if (keyValue.status == 200) {
                            setMacData(keyValue)
                        } else {
                            Common.showToast(context, keyValue.message)
                        }
                        try {
                            Common.LOGOUT = keyValue.logout
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        Log.e("Exception --4", e.toString())
                        e.printStackTrace()
                    }

                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })

    }

    /**
     * Loads styles and sample types for the autocomplete field and the sample type picker. An
     * empty style list gives a toast and returns before either list changes, so earlier sample
     * types stay in place.
     */
    private fun setMacData(keyValue: KeyValue) {
        if (keyValue.data?.stylesData?.styles?.size == 0) {
            Common.showToast(context, getString(R.string.noStyleFound) + "!")
            return
        }

        alSampleType.clear()
        // Sample types are replaced on each successful brand-styles response, so the picker only
        // offers the current brand's types.
        val sampleTypes: List<PoStyleData> = keyValue.data?.stylesData?.sampleTypes!!
        for (data in sampleTypes) {
            alSampleType.add(KeyValue(data.id.toString(), data.name))
        }

        alAllPos.clear()
        val style: List<PoStyleData> = keyValue.data?.stylesData?.styles!!
        for (data in style) {
            alAllPos.add(KeyValue(data.id.toString(), data.name))
        }
        // alAllPos is replaced by Common.noRepeat's result, and aAllPos below is rebuilt from that
        // result so names and keys keep the same order.
        alAllPos = Common.noRepeat(alAllPos)

        aAllPos.clear()
        for (value in alAllPos) {
            aAllPos.add(value.value)
        }

        // A new adapter is set for every brand; each suggestion row uses
        // multi_auto_complete_text_model and shows its text in tvItem.
        aaPos =
            ArrayAdapter(this, R.layout.multi_auto_complete_text_model, R.id.tvItem, aAllPos)
        mactvPos!!.setAdapter(aaPos)
    }

    private fun setReportDependentData(id: String, name: String) {
        findViewById<TextView>(R.id.tvReportType).text = name
        findViewById<View>(R.id.cvReportType).contentDescription = id
    }

    /**
     * Fills the picker lists from the stored login data. The lists are appended to and never
     * cleared here; init calls this once per activity creation.
     */
    private fun setAvailableData() {
        val oLogin = Common.getLoginData(context)
        oLogin.data?.loginData?.brands!!.sortedBy { brand -> brand.name?.lowercase() }
        for (data in oLogin.data?.loginData?.auditors!!) {
            // Only auditors whose protoware flag equals "Y", ignoring case, can be chosen.
            if (data.protoware.equals("Y", true))
                alAuditors.add(KeyValue(data.id.toString(), data.name))
        }
        for (data in oLogin.data?.loginData?.protoware?.reports!!) {
            alReportTypes.add(KeyValue(data.id.toString(), data.name))
        }
        // Report types are ordered by KeyValue's own comparison before being offered.
        alReportTypes.sort()

        for (data in oLogin.data?.loginData?.brands!!) {
            alBrands.add(KeyValue(data.id.toString(), data.name))
            // Each brand gets two entries at once: its name for the brand picker and its vendors
            // field for the vendor filter, both keyed by the same brand id.
            alBrandVendors.add(KeyValue(data.id.toString(), data.vendors!!))
        }

        for (data in oLogin.data?.loginData?.vendors!!) {
            lBrandVendors.add(KeyValue(data.id.toString(), data.name))
        }

        for (data in oLogin.data?.loginData?.protoware?.washes!!) {
            alSampleWashes.add(KeyValue(data.id.toString(), data.name))
        }

    }

    /**
     * Wires every button, picker card, date field, radio group and the size toggle, and sets the
     * defaults: today's audit date, empty secondary dates and "N" for each radio-group field.
     */
    private fun eventCall() {
        // Back steps down one step. The buttons are first reset to Next and Back shown and
        // Schedule hidden, then the step decides: step 1 shows llStep1 and hides Back, step 2
        // shows llStep4, step 3 shows llStep5 with Schedule in place of Next.
        btnBack!!.setOnClickListener {
            iStep -= 1
            btnNext!!.visibility = View.VISIBLE
            btnBack!!.visibility = View.VISIBLE
            btnSchedule!!.visibility = View.GONE
            when (iStep) {
                1 -> {
                    btnBack!!.visibility = View.GONE
                    findViewById<View>(R.id.llStep1).visibility = View.VISIBLE
                    findViewById<View>(R.id.llStep2).visibility = View.GONE
                    findViewById<View>(R.id.llStep3).visibility = View.GONE
                    findViewById<View>(R.id.llStep4).visibility = View.GONE
                    findViewById<View>(R.id.llStep5).visibility = View.GONE
                }
                2 -> {
                    findViewById<View>(R.id.llStep1).visibility = View.GONE
                    findViewById<View>(R.id.llStep2).visibility = View.GONE
                    findViewById<View>(R.id.llStep3).visibility = View.GONE
                    findViewById<View>(R.id.llStep4).visibility = View.VISIBLE
                    findViewById<View>(R.id.llStep5).visibility = View.GONE
                }
                3 -> {
                    findViewById<View>(R.id.llStep1).visibility = View.GONE
                    findViewById<View>(R.id.llStep2).visibility = View.GONE
                    findViewById<View>(R.id.llStep3).visibility = View.GONE
                    findViewById<View>(R.id.llStep4).visibility = View.GONE
                    findViewById<View>(R.id.llStep5).visibility = View.VISIBLE
                    btnNext!!.visibility = View.GONE
                    btnSchedule!!.visibility = View.VISIBLE
                }

            }

            // Asks the scroll view's parent to treat nestedScrollView as its focused child after
            // the panels change.
            val parent: ViewParent =
                findViewById<View>(R.id.nestedScrollView).parent
            parent.requestChildFocus(
                findViewById(R.id.nestedScrollView),
                findViewById<View>(R.id.nestedScrollView)
            )
        }

        // Next checks the picks in a fixed order: report type, brand, vendor, style, sample type,
        // wash color, auditor. The first missing one shows its toast and stops; the checks run on
        // every press, including the move from step 2 to 3.
        btnNext!!.setOnClickListener {

            if (findViewById<View>(R.id.cvReportType).contentDescription.toString()
                    .equals("", true)
            ) {
                Common.showToast(context, getString(R.string.selectReportTypeFirst))
                return@setOnClickListener
            }

            if (findViewById<View>(R.id.cvBrand).contentDescription.toString()
                    .equals("", true)
            ) {
                Common.showToast(context, getString(R.string.selectBrandFirst))
                return@setOnClickListener
            }

            if (findViewById<View>(R.id.cvVendor).contentDescription.toString()
                    .equals("", true)
            ) {
                Common.showToast(context, getString(R.string.selectVendorFirst))
                return@setOnClickListener
            }

            if (strPos.equals("", true)) {
                Common.showToast(context, getString(R.string.selectStyleFirst))
                return@setOnClickListener
            }

            if (findViewById<View>(R.id.cvSampleType).contentDescription.toString()
                    .equals("", true)
            ) {
                Common.showToast(context, getString(R.string.selectSampleTypeFirst))
                return@setOnClickListener
            }

            if (findViewById<View>(R.id.cvWashColor).contentDescription.toString()
                    .equals("", true)
            ) {
                Common.showToast(context, getString(R.string.selectWashColorFirst))
                return@setOnClickListener
            }

            if (findViewById<View>(R.id.cvAuditor).contentDescription.toString()
                    .equals("", true)
            ) {
                Common.showToast(context, getString(R.string.selectAuditorFirst))
                return@setOnClickListener
            }

            // Uses the same step-to-panel mapping as the Back handler; Next is hidden at step 3,
            // so iStep cannot go past 3.
            iStep += 1
            btnNext!!.visibility = View.VISIBLE
            btnBack!!.visibility = View.VISIBLE
            btnSchedule!!.visibility = View.GONE
            when (iStep) {
                1 -> {
                    btnBack!!.visibility = View.GONE
                    findViewById<View>(R.id.llStep1).visibility = View.VISIBLE
                    findViewById<View>(R.id.llStep2).visibility = View.GONE
                    findViewById<View>(R.id.llStep3).visibility = View.GONE
                    findViewById<View>(R.id.llStep4).visibility = View.GONE
                    findViewById<View>(R.id.llStep5).visibility = View.GONE
                }
                2 -> {
                    findViewById<View>(R.id.llStep1).visibility = View.GONE
                    findViewById<View>(R.id.llStep2).visibility = View.GONE
                    findViewById<View>(R.id.llStep3).visibility = View.GONE
                    findViewById<View>(R.id.llStep4).visibility = View.VISIBLE
                    findViewById<View>(R.id.llStep5).visibility = View.GONE
                }
                3 -> {
                    findViewById<View>(R.id.llStep1).visibility = View.GONE
                    findViewById<View>(R.id.llStep2).visibility = View.GONE
                    findViewById<View>(R.id.llStep3).visibility = View.GONE
                    findViewById<View>(R.id.llStep4).visibility = View.GONE
                    findViewById<View>(R.id.llStep5).visibility = View.VISIBLE
                    btnNext!!.visibility = View.GONE
                    btnSchedule!!.visibility = View.VISIBLE
                }

            }

            val parent: ViewParent =
                findViewById<View>(R.id.nestedScrollView).parent
            parent.requestChildFocus(
                findViewById(R.id.nestedScrollView),
                findViewById<View>(R.id.nestedScrollView)
            )
        }

        // Each picker card hides the style field's cursor and opens the searchable list with the
        // card's current id as the preselection and its request code for onActivityResult.
        findViewById<View>(R.id.cvReportType).setOnClickListener {
            mactvPos!!.isCursorVisible = false
            gotoSelectionScreen(
                alReportTypes,
                findViewById<View>(R.id.cvReportType).contentDescription.toString(),
                getString(R.string.selectReportType),
                SELECT_REPORT
            )
        }

        findViewById<View>(R.id.cvBrand).setOnClickListener {
            mactvPos!!.isCursorVisible = false
            gotoSelectionScreen(
                alBrands,
                findViewById<View>(R.id.cvBrand).contentDescription.toString(),
                getString(R.string.selectBrand),
                SELECT_BRAND
            )
        }

        // Vendors depend on the brand, so an empty or "0" brand id gives a toast instead of
        // opening the list.
        findViewById<View>(R.id.cvVendor).setOnClickListener {
            if (findViewById<View>(R.id.cvBrand).contentDescription.toString() == ""
                || findViewById<View>(R.id.cvBrand).contentDescription.toString() == "0"
            ) {
                Common.showToast(context, getString(R.string.selectBrandFirst))
            } else {
                mactvPos!!.isCursorVisible = false
                gotoSelectionScreen(
                    alVendors,
                    findViewById<View>(R.id.cvVendor).contentDescription.toString(),
                    getString(R.string.selectVendor),
                    SELECT_VENDOR
                )
            }
        }

        // The unit list opens only once a vendor id is stored; an empty or "0" vendor id gives a
        // toast.
        findViewById<View>(R.id.cvVendorUnit).setOnClickListener {
            if (findViewById<View>(R.id.cvVendor).contentDescription.toString() == ""
                || findViewById<View>(R.id.cvVendor).contentDescription.toString() == "0"
            ) {
                Common.showToast(context, getString(R.string.selectVendorFirst))
            } else {
                mactvPos!!.isCursorVisible = false
                gotoSelectionScreen(
                    alUnit,
                    findViewById<View>(R.id.cvVendorUnit).contentDescription.toString(),
                    getString(R.string.selectVendorUnit),
                    SELECT_UNIT
                )
            }
        }

        findViewById<View>(R.id.cvSampleType).setOnClickListener {
            mactvPos!!.isCursorVisible = false
            // This picker's title is a fixed literal, unlike the others, which come from string
            // resources.
            gotoSelectionScreen(
                alSampleType,
                findViewById<View>(R.id.cvSampleType).contentDescription.toString(),
                "SELECT SAMPLE TYPE",
                SELECT_SAMPLE_TYPE
            )
        }

        findViewById<View>(R.id.cvWashColor).setOnClickListener {
            mactvPos!!.isCursorVisible = false
            gotoSelectionScreen(
                alSampleWashes,
                findViewById<View>(R.id.cvWashColor).contentDescription.toString(),
                getString(R.string.selectWashColor).uppercase(Locale.ROOT),
                SELECT_WASH_COLOR
            )
        }

        findViewById<View>(R.id.cvAuditor).setOnClickListener {
            mactvPos!!.isCursorVisible = false
            gotoSelectionScreen(
                alAuditors,
                findViewById<View>(R.id.cvAuditor).contentDescription.toString(),
                getString(R.string.sAuditor).uppercase(Locale.ROOT),
                SELECT_AUDITOR
            )
        }

        // Each date card opens a picker starting at today and writes year-month-day into its
        // label. The month is zero-based in both Calendar and DatePickerDialog, so +1 is added:
        // January arrives as 0 and is written as 1 passed through Common.convertString.
        findViewById<View>(R.id.cvAuditDate).setOnClickListener {
            mactvPos!!.isCursorVisible = false
            val c = Calendar.getInstance()
            val mYear = c[Calendar.YEAR]
            val mMonth = c[Calendar.MONTH]
            val mDay = c[Calendar.DAY_OF_MONTH]

            val datePickerDialog = DatePickerDialog(
                this,
                R.style.DialogTheme,
                { view, year, monthOfYear, dayOfMonth ->
                    findViewById<TextView>(R.id.tvAuditDate).text =
                        year.toString() + "-" + Common.convertString(monthOfYear + 1) + "-" + Common.convertString(
                            dayOfMonth
                        )
                },
                mYear,
                mMonth,
                mDay
            )
            datePickerDialog.show()
        }

        findViewById<View>(R.id.cvAuditDateS).setOnClickListener {
            mactvPos!!.isCursorVisible = false
            val c = Calendar.getInstance()
            val mYear = c[Calendar.YEAR]
            val mMonth = c[Calendar.MONTH]
            val mDay = c[Calendar.DAY_OF_MONTH]

            val datePickerDialog = DatePickerDialog(
                this,
                R.style.DialogTheme,
                { view, year, monthOfYear, dayOfMonth ->
                    findViewById<TextView>(R.id.tvAuditDateS).text =
                        year.toString() + "-" + Common.convertString(monthOfYear + 1) + "-" + Common.convertString(
                            dayOfMonth
                        )
                },
                mYear,
                mMonth,
                mDay
            )
            datePickerDialog.show()
        }

        findViewById<View>(R.id.cvAuditDateSB).setOnClickListener {
            mactvPos!!.isCursorVisible = false
            val c = Calendar.getInstance()
            val mYear = c[Calendar.YEAR]
            val mMonth = c[Calendar.MONTH]
            val mDay = c[Calendar.DAY_OF_MONTH]

            val datePickerDialog = DatePickerDialog(
                this,
                R.style.DialogTheme,
                { view, year, monthOfYear, dayOfMonth ->
                    findViewById<TextView>(R.id.tvAuditDateSB).text =
                        year.toString() + "-" + Common.convertString(monthOfYear + 1) + "-" + Common.convertString(
                            dayOfMonth
                        )
                },
                mYear,
                mMonth,
                mDay
            )
            datePickerDialog.show()
        }

        findViewById<View>(R.id.cvAuditDateRB).setOnClickListener {
            mactvPos!!.isCursorVisible = false
            val c = Calendar.getInstance()
            val mYear = c[Calendar.YEAR]
            val mMonth = c[Calendar.MONTH]
            val mDay = c[Calendar.DAY_OF_MONTH]

            val datePickerDialog = DatePickerDialog(
                this,
                R.style.DialogTheme,
                { view, year, monthOfYear, dayOfMonth ->
                    findViewById<TextView>(R.id.tvAuditDateRB).text =
                        year.toString() + "-" + Common.convertString(monthOfYear + 1) + "-" + Common.convertString(
                            dayOfMonth
                        )
                },
                mYear,
                mMonth,
                mDay
            )
            datePickerDialog.show()
        }

        // The main audit date defaults to today in the same format. The other three dates start
        // empty and are sent as empty strings if never picked.
        val c = Calendar.getInstance()
        val mYear = c[Calendar.YEAR]
        val mMonth = c[Calendar.MONTH]
        val mDay = c[Calendar.DAY_OF_MONTH]

        findViewById<TextView>(R.id.tvAuditDate).text =
            Common.convertString(mYear) + "-" + Common.convertString(mMonth + 1) + "-" + Common.convertString(mDay)

        findViewById<TextView>(R.id.tvAuditDateS).text = ""
        findViewById<TextView>(R.id.tvAuditDateSB).text = ""
        findViewById<TextView>(R.id.tvAuditDateRB).text = ""

        // Each radio group below maps its "Actual" button to "A", its "Substitute" button to "S"
        // and anything else, including a cleared group (-1), to "N". The field is set to "N"
        // before the listener is attached, whatever the layout checks, and changes only when the
        // checked button changes.
        FabricComp = "N"
        var radioGroup = findViewById<RadioGroup>(R.id.rgFabricComp)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualFC) {
                FabricComp = "A"
            } else if (checkedId == R.id.rbSubstituteFC) {
                FabricComp = "S"
            } else {
                FabricComp = "N"
            }
        }

        FabricType = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgFabricType)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualFT) {
                FabricType = "A"
            } else if (checkedId == R.id.rbSubstituteFT) {
                FabricType = "S"
            } else {
                FabricType = "N"
            }
        }

        FabricColor = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgFabricColor)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualFCo) {
                FabricColor = "A"
            } else if (checkedId == R.id.rbSubstituteFCo) {
                FabricColor = "S"
            } else {
                FabricColor = "N"
            }
        }

        Lining = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgLining)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualL) {
                Lining = "A"
            } else if (checkedId == R.id.rbSubstituteL) {
                Lining = "S"
            } else {
                Lining = "N"
            }
        }

        CareLabel = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgCareLabel)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualCL) {
                CareLabel = "A"
            } else if (checkedId == R.id.rbSubstituteCL) {
                CareLabel = "S"
            } else {
                CareLabel = "N"
            }
        }

        InseamLabel = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgInseamLabel)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualIL) {
                InseamLabel = "A"
            } else if (checkedId == R.id.rbSubstituteIL) {
                InseamLabel = "S"
            } else {
                InseamLabel = "N"
            }
        }

        AddLabel = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgAddLabel)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualAL) {
                AddLabel = "A"
            } else if (checkedId == R.id.rbSubstituteAL) {
                AddLabel = "S"
            } else {
                AddLabel = "N"
            }
        }

        Interlining = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgInterlining)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualIn) {
                Interlining = "A"
            } else if (checkedId == R.id.rbSubstituteIn) {
                Interlining = "S"
            } else {
                Interlining = "N"
            }
        }

        // WashColor here holds the rgWash code only; the wash color chosen in the picker is kept
        // separately in cvWashColor's contentDescription, and both are sent.
        WashColor = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgWash)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualW) {
                WashColor = "A"
            } else if (checkedId == R.id.rbSubstituteW) {
                WashColor = "S"
            } else {
                WashColor = "N"
            }
        }

        Rivets = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgRivets)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualR) {
                Rivets = "A"
            } else if (checkedId == R.id.rbSubstituteR) {
                Rivets = "S"
            } else {
                Rivets = "N"
            }
        }

        OutWaistBadge = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgOutWaistBadge)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualOWB) {
                OutWaistBadge = "A"
            } else if (checkedId == R.id.rbSubstituteOWB) {
                OutWaistBadge = "S"
            } else {
                OutWaistBadge = "N"
            }
        }

        TrimsQuality = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgTrimsQuality)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualTQ) {
                TrimsQuality = "A"
            } else if (checkedId == R.id.rbSubstituteTQ) {
                TrimsQuality = "S"
            } else {
                TrimsQuality = "N"
            }
        }

        TrimsColor = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgTrimsColor)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualTC) {
                TrimsColor = "A"
            } else if (checkedId == R.id.rbSubstituteTC) {
                TrimsColor = "S"
            } else {
                TrimsColor = "N"
            }
        }

        Accessories = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgAccessories)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualAcc) {
                Accessories = "A"
            } else if (checkedId == R.id.rbSubstituteAcc) {
                Accessories = "S"
            } else {
                Accessories = "N"
            }
        }

        Labels = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgLabels)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualLbls) {
                Labels = "A"
            } else if (checkedId == R.id.rbSubstituteLbls) {
                Labels = "S"
            } else {
                Labels = "N"
            }
        }

        DisclaimerLabel = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgDisclaimerLabel)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualDL) {
                DisclaimerLabel = "A"
            } else if (checkedId == R.id.rbSubstituteDL) {
                DisclaimerLabel = "S"
            } else {
                DisclaimerLabel = "N"
            }
        }

        SeasonLabel = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgSW)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualSW) {
                SeasonLabel = "A"
            } else if (checkedId == R.id.rbSubstituteSW) {
                SeasonLabel = "S"
            } else {
                SeasonLabel = "N"
            }
        }

        MainLabel = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgMainLabel)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualML) {
                MainLabel = "A"
            } else if (checkedId == R.id.rbSubstituteML) {
                MainLabel = "S"
            } else {
                MainLabel = "N"
            }
        }

        EmbPrint = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgEAP)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualEAP) {
                EmbPrint = "A"
            } else if (checkedId == R.id.rbSubstituteEAP) {
                EmbPrint = "S"
            } else {
                EmbPrint = "N"
            }
        }

        IronBadge = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgIronBadge)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualIB) {
                IronBadge = "A"
            } else if (checkedId == R.id.rbSubstituteIB) {
                IronBadge = "S"
            } else {
                IronBadge = "N"
            }
        }

        Buttons = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgButtons)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualBtns) {
                Buttons = "A"
            } else if (checkedId == R.id.rbSubstituteBtns) {
                Buttons = "S"
            } else {
                Buttons = "N"
            }
        }

        Threads = "N"
        radioGroup = findViewById<RadioGroup>(R.id.rgThreads)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rbActualT) {
                Threads = "A"
            } else if (checkedId == R.id.rbSubstituteT) {
                Threads = "S"
            } else {
                Threads = "N"
            }
        }

        // A one-element array holds the expanded state shared across clicks: the first click
        // rotates the arrow to 180 and expands elSize, the next rotates it back and collapses it.
        val checkSize = booleanArrayOf(false)
        findViewById<View>(R.id.cvSize).setOnClickListener {
            if (!checkSize[0]) {
                findViewById<View>(R.id.ivSize).animate().rotation(180F).start()
                val elSize: ExpandableLayout = findViewById(R.id.elSize)
                elSize.expand(true)
                checkSize[0] = true
            } else {
                findViewById<View>(R.id.ivSize).animate().rotation(0F).start()
                val elSize: ExpandableLayout = findViewById(R.id.elSize)
                elSize.collapse(true)
                checkSize[0] = false
            }
        }

        // Shows the shared progressBox field so that scheduleAudit's callbacks can dismiss the
        // same dialog, then starts the request 1 s later on the main thread.
        findViewById<View>(R.id.btnSchedule).setOnClickListener {
            try {
                progressBox.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Handler().postDelayed({
                scheduleAudit()
            }, 1000)


        }
    }

    /**
     * One dialog instance shared by the Schedule button and scheduleAudit's callbacks; it is
     * created at construction, before onCreate, so it exists when eventCall wires the button.
     */
    val progressBox = ProgressBox()

    /**
     * Sends the whole form as one POST. On status 200 it notifies, clears Common's audit lists,
     * shows a toast and moves to MainActivity; otherwise it shows the server message and the form
     * stays.
     */
    private fun scheduleAudit() {

        val sendSize = JSONArray()

        // only sizes with a non-zero quantity are submitted
        try {
            // For example, jaSizes [{"Size":"S1","Quantity":"2"}, {"Size":"S2","Quantity":"0"}]
            // gives sendSize [{"Size":"S1","Quantity":"2"}]. An exception ends the loop but keeps
            // the entries already copied.
            for (i in 0 until jaSizes.length()) {
                if (!jaSizes.getJSONObject(i).getString("Quantity").equals("0", true)){
                    sendSize.put(jaSizes.get(i))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The button stays disabled while the request is pending and is enabled again on failure
        // or after the response is handled.
        btnSchedule!!.isEnabled = false

        val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()

        // Values are passed by position, so their order is what binds each one to a parameter of
        // getProtowareScheduleParams; the radio-group fields are unwrapped with !!, which depends
        // on eventCall having set them.
        val params: ContentValues =
            APIParams.getProtowareScheduleParams(
                findViewById<View>(R.id.cvReportType).contentDescription.toString(),
                findViewById<View>(R.id.cvBrand).contentDescription.toString(),
                findViewById<View>(R.id.cvVendor).contentDescription.toString(),
                strPos,
                findViewById<View>(R.id.cvSampleType).contentDescription.toString(),
                findViewById<View>(R.id.cvWashColor).contentDescription.toString(),
                findViewById<View>(R.id.cvAuditor).contentDescription.toString(),
                findViewById<TextView>(R.id.tvAuditDate).text.toString(),
                findViewById<TextView>(R.id.tvAuditDateS).text.toString(),
                findViewById<EditText>(R.id.etCommentsS).text.toString(),
                findViewById<TextView>(R.id.tvAuditDateSB).text.toString(),
                findViewById<EditText>(R.id.etCommentsSB).text.toString(),
                findViewById<TextView>(R.id.tvAuditDateRB).text.toString(),
                findViewById<EditText>(R.id.etCommentsRB).text.toString(),
                findViewById<EditText>(R.id.etSampleSheetComments).text.toString(),
                FabricComp!!,
                FabricType!!,
                FabricColor!!,
                Lining!!,
                Interlining!!,
                TrimsQuality!!,
                TrimsColor!!,
                Accessories!!,
                Labels!!,
                CareLabel!!,
                DisclaimerLabel!!,
                InseamLabel!!,
                SeasonLabel!!,
                AddLabel!!,
                MainLabel!!,
                EmbPrint!!,
                WashColor!!,
                IronBadge!!,
                Rivets!!,
                Buttons!!,
                OutWaistBadge!!,
                Threads!!,
                sendSize.toString()
            )

        val request: Request = API.POST(
            applicationContext,
            "protoware/schedule-audit.php",
            params
        )!!

        client.newCall(request).enqueue(object : Callback {
            // On a network failure the button is enabled again and the dialog dismissed; no
            // message is shown to the user.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        btnSchedule!!.isEnabled = true


                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {

                val body = response.body?.string()!!
                Log.e("response", body)
                runOnUiThread {
                    try {
                        val keyValue = Gson().fromJson(body, KeyValue::class.java)
                        // On success the notification title is the audit code followed by a space
                        // and the success text. A missing audit code fails the !! inside this try,
                        // so the error is only logged and the activity stays open.
                        if (keyValue.status == 200) {
                            val sSuccess = getString(R.string.sampReqSubSuccess)

                            sendNotification(
                                sSuccess,
                                keyValue.data?.auditData?.auditCode!!, " $sSuccess"
                            )

                            Common.alAuditDataPast.clear()
                            Common.alAuditDataToday.clear()
                            Common.showToast(context, sSuccess)

                            try {
                                Common.LOGOUT = keyValue.logout
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // After success the form is left: MainActivity is started and this
                            // activity finishes.
                            val i = Intent(this@pScheduleAuditActivity, MainActivity::class.java)
                            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(i)
                            finish()

                        } else {
                            Common.showToast(context, keyValue.message)
                        }
                    } catch (e: Exception) {
                        Log.e("Exception --5", e.toString())
                        e.printStackTrace()
                    }

                    // The dialog is dismissed whatever the outcome of the handling above,
                    // including after finish has been called.
                    try {

                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    btnSchedule!!.isEnabled = true
                }
            }
        })

    }

    /**
     * Opens SearchableListActivity with the list, the current id as "Selected" and a title as
     * "name". The chosen item comes back as "Key" and "Value" extras, handled in onActivityResult
     * under the request code in selector.
     */
    private fun gotoSelectionScreen(
        data: ArrayList<KeyValue>,
        selected: String,
        name: String,
        selector: Int
    ) {
        val i = Intent(
            applicationContext,
            SearchableListActivity::class.java
        ).putParcelableArrayListExtra("List", data)
            .putExtra("Selected", selected)
            .putExtra("name", name)
        startActivityForResult(i, selector)
    }

    /**
     * Posts a high-priority notification titled with the audit code plus the scheduled suffix,
     * whose tap opens MainActivity.
     */
    fun sendNotification(sMessage: String?, sAuditCode: String, scheduled: String) {
        var builder: NotificationCompat.Builder? = null
        var notification: Notification? = null
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel id "Protoware" must match the channel created below for the notification to
        // be shown on Android 8 and later.
        builder = NotificationCompat.Builder(this, "Protoware")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(Notification.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.icon_qbeta_1)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.icon_qbeta_1
                )
            )
            .setContentTitle(sAuditCode + scheduled)
            .setTicker(sAuditCode + scheduled)
            .setContentText(sMessage)
            .setSubText(sMessage)
            .setDefaults(Notification.DEFAULT_ALL)
            .setStyle(NotificationCompat.BigTextStyle().bigText(sMessage))

        val i = Intent(applicationContext, MainActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 with FLAG_UPDATE_CURRENT makes later calls reuse and update the same
        // PendingIntent; FLAG_IMMUTABLE stops the receiver from changing it.
        builder.setContentIntent(
            PendingIntent.getActivity(
                applicationContext,
                0,
                i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        // A partial wake lock that also wakes the screen is held for at most 15 s and is released
        // only by that timeout.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock: PowerManager.WakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            LOCK_NAME
        )
        wakeLock.acquire(15 * 1000L)

        // Channels exist only from API 26; creating the same channel again on later calls does not
        // add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(
                "Protoware",
                "Protoware", NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(mChannel)
        }

        notification = builder.build()
        // The fixed id 2 means each new notification from here replaces the previous one.
        notificationManager.notify(2, notification)
    }

    /**
     * Adapter for the size rows. As an inner class it writes quantities straight into the
     * activity's jaSizes and uses the activity's getString.
     */
    inner class RvSizes
        (var context: Context, private val alData: ArrayList<KeyValue>) :
        RecyclerView.Adapter<RvSizes.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = mInflater.inflate(R.layout.p_rv_sizes_item, parent, false)
            return ViewHolder(
                view, context
            )
        }


        // Binding sets the size name and key on the row, appends an entry for that size with the
        // row's current tvNumber text as the quantity, and wires the plus and minus buttons.
        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {


            holder.tvSize.text = alData[position].value
            holder.tvSize.contentDescription = alData[position].key.toString()

            try {
                val jsonObject = JSONObject()
                jsonObject.put("Size", alData[position].key.toString())
                jsonObject.put("Quantity", holder.tvNumber.text.toString())
               jaSizes.put(jsonObject)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Plus stops at 10 with a toast. Otherwise it raises the shown number by one and
            // writes it into the first jaSizes entry whose Size matches this row's key, ignoring
            // case; for example "3" becomes "4" in both places.
            holder.ivAdd.setOnClickListener {
                var quantity = holder.tvNumber.text.toString().toInt()
                if (quantity.toInt() == 10) {
                    Common.showToast(context, getString(R.string.youCantAddMoreThan10Samples))
                    return@setOnClickListener
                }

                quantity += 1
                holder.tvNumber.text = quantity.toString()
                for (i in 0 until  jaSizes.length()) {
                    try {
                        val jsonObject = jaSizes.getJSONObject(i)
                        if (jsonObject.getString("Size").equals(alData[position].key.toString(), true)) {
                            jaSizes.getJSONObject(i).put("Quantity", holder.tvNumber.text.toString())
                            return@setOnClickListener
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Minus does nothing at 0, so the quantity never goes negative; otherwise it lowers
            // the number by one and updates the first matching jaSizes entry the same way as plus.
            holder.ivMinus.setOnClickListener {
                var quantity = holder.tvNumber.text.toString().toInt()
                if (quantity == 0) return@setOnClickListener
                quantity -= 1
                holder.tvNumber.text = quantity.toString()

                for (i in 0 until  jaSizes.length()) {
                    try {
                        val jsonObject = jaSizes.getJSONObject(i)
                        if (jsonObject.getString("Size").equals(alData[position].key.toString(), true)) {
                            jaSizes.getJSONObject(i).put("Quantity", holder.tvNumber.text.toString())
                            return@setOnClickListener
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // One row per size of the current style.
        override fun getItemCount(): Int {
            return alData.size
        }


        // Holds a row's four views, looked up once when the holder is created so bindings do not
        // search the row again.
        inner class ViewHolder             (itemView: View, var context: Context) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvSize: TextView
            var tvNumber: TextView
            var ivMinus: ImageView
            var ivAdd: ImageView


            override fun onClick(v: View) {}

            init {
                tvSize = itemView.findViewById(R.id.tvSize)
                tvNumber = itemView.findViewById(R.id.tvNumber)
                ivMinus = itemView.findViewById(R.id.ivMinus)
                ivAdd = itemView.findViewById(R.id.ivAdd)
            }
        }
    }


}
