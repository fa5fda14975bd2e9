/*
 * Shows the results of a PO or style search, fetching them page by page from the
 * "quonda/search.php" endpoint and appending each page to a list. The launching intent's extras
 * set the search criteria. getPos sends the request with the current page number, and settingData
 * turns the response into Po objects in vPos, which also backs the CustomAdapter. Tapping a row,
 * or a page with exactly one PO, calls showPoDetails. That method either opens the VSN colour
 * screen or fills the in-page detail pane, and it stores the shown Po as the tag of
 * ivScheduleAudit. The schedule-audit handlers later read that tag, so showPoDetails must run
 * before the llScheduleAudit click can work.
 */
package com.melnetro.qbeta

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.Gson
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.SearchData
import com.melnetro.qbeta.vsn.VSNPoColorDetailsActivity

import java.io.IOException
import java.util.Vector
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Keeps the search criteria, the paging state and the loaded POs as fields. The scroll listener,
 * the network callbacks and the back handling all read and change them on the main thread.
 */
class SearchPOResultActivity : BaseActivity() {
    private lateinit var liInflator: LayoutInflater
    private lateinit var caAdapter: CustomAdapter
    /**
     * The list of POs, filled in arrival order. The adapter is built over this same Vector, so
     * items added here appear after notifyDataSetChanged.
     */
    var vPos: Vector<Po>? = null
    /**
     * The page to request next. It starts at 1, goes up after each full page and is set to 0 once
     * a short or empty page arrives, which stops further loading on scroll.
     */
    private var iPageNo = 1
    /**
     * Search mode taken from the "Check" extra. "PO" and "Style" (ignoring case) select which
     * criteria are read and which labels are shown.
     */
    var sCheck = ""
    /**
     * Stays "N" until a page with at least one PO arrives. This lets an empty first page show the
     * not-found message while an empty later page only stops paging.
     */
    var sPageCheck = "N"
    private var sFromDate = ""
    private var sToDate = ""
    private var sDateType = ""
    private var sVendor = ""
    private var sStyleNo = ""
    private var sBrand = ""
    private var sOrderNo = ""
    var sVSN = ""
    var llScheduleAudit: LinearLayout? = null

    /**
     * Pairs of style id (key) and style name (value) for the PO whose schedule button was pressed,
     * rebuilt on each click.
     */
    private val aaStyles: ArrayList<KeyValue> = ArrayList()
    /**
     * Names of the styles currently chosen in the style dialog. It starts with every style, so all
     * boxes begin checked.
     */
    private val sStyles: ArrayList<String> = ArrayList()
    /**
     * One search result row. The fields starting with "i" hold ids and the quantity. The
     * comma-separated sStyle and iStyleId lists are paired by position when an audit is scheduled.
     */
    class Po(
        var sPoNo: String?,
        var sPoCode: String?,
        var sItemNumber: String?,
        var sCategory: String?,
        var sVendor: String?,
        var sBrand: String?,
        var sLogo: String?,
        var sStyle: String?,
        var sSeason: String?,
        var sSizes: String?,
        var sShippingDate: String?,
        var sCreationDate: String?,
        var sStyleSpecs: String?,
        var iPoId: String?,
        var iVendorId: Int?,
        var iBrandId: Int?,
        var iStyleId: String?,
        var iQuantity: Int?,
        var etd: String,
        var styleDesc: String,
        var etdFrom: String,
        var etdTo: String,
        var colors: String
    ) {
        // The PO number is what ArrayAdapter's text filter matches against. A null number yields
        // the text "null".
        override fun toString(): String {
            return sPoNo.toString()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_search_p_o_result)
        init()
        eventCall()
    }

    private fun eventCall() {
        // Reads the Po that showPoDetails left in the ivScheduleAudit tag. It splits that Po's
        // style names and ids into aaStyles and sStyles. It then either starts
        // ScheduleReportActivity directly or, with several styles, asks the user to pick first.
        llScheduleAudit!!.setOnClickListener { view ->
            val po: Po = findViewById<View>(R.id.ivScheduleAudit).tag as Po
            // Normalises the separator so a split on "," gives clean parts. For example, "A, B"
            // and "11, 12" become "A,B" and "11,12".
            var styles: String = po.sStyle.toString().replace(", ", ",")
            var styleIds: String = po.iStyleId.toString().replace(", ", ",")
            try {
                aaStyles.clear()
                sStyles.clear()
                val stylesV: List<String> = styles.split(",")
                val styleIdsV: List<String> = styleIds.split(",")
                val iSize = stylesV.size
                // Pairs names and ids by index. If there are fewer ids than names, the index error
                // is caught and only the pairs built so far are kept.
                for (i in 0..(iSize - 1)) {
                    aaStyles.add(KeyValue(styleIdsV[i], stylesV[i]))
                    sStyles.add(stylesV[i])
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }

            val intent = Intent(applicationContext, ScheduleReportActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("BrandId", po.iBrandId.toString())
            intent.putExtra("Brand", po.sBrand)
            intent.putExtra("VendorId", po.iVendorId.toString())
            intent.putExtra("Vendor", po.sVendor)
            intent.putExtra("PoId", po.iPoId)
            intent.putExtra("Po", po.sPoNo)
            intent.putExtra("StyleId", po.iStyleId)
            intent.putExtra("Desc", po.styleDesc)
            intent.putExtra("Style", styles)
            // The season is added only when the description does not already contain it. For
            // example, "Shirt" with season "SS" becomes "Shirt (SS)". A null season leaves the
            // description as it is.
            if (po.sSeason != null && !po.styleDesc.toString().contains(po.sSeason!!)) {
                intent.putExtra("Desc", po.styleDesc+" ("+po.sSeason+")")
            } else {
                intent.putExtra("Desc", po.styleDesc)
            }
            intent.putExtra("Etd", po.etd)
            intent.putExtra("EtdTo", po.etdTo)
            intent.putExtra("EtdFrom", po.etdFrom)
            // Several styles: let the user pick them first
            if (aaStyles.size > 1) {
                dialog()
            } else {
                startActivity(intent)
            }
        }
    }

    /**
     * Shows a multi-choice list of the PO's styles. Check changes edit sStyles directly, and
     * either button then builds the schedule request through changeStyles.
     */
    private fun dialog() {
        val aCheck = BooleanArray(aaStyles.size)
        val aStr = Array(aaStyles.size) {""}
        val iSize = aaStyles.size
        for (i in 0..(iSize - 1)) {
            // Each box starts checked when its name is already in sStyles. Right after the click
            // handler that is every style.
            aCheck[i] = sStyles.contains(aaStyles[i].value)
            aStr[i] = aaStyles[i].value
        }
        // `which` is the row index, which matches the index in aaStyles because aStr was built in
        // the same order.
        val alStyles = DialogInterface.OnMultiChoiceClickListener{ dialog, which, isChecked ->
            if (isChecked) {
                sStyles.add(aaStyles[which].value)
            }
            else {
                sStyles.remove(aaStyles[which].value)
            }
        }
        // Sends the schedule request with whatever styles are checked at that moment.
        val alAll = DialogInterface.OnClickListener { dialog, which ->
            changeStyles()
        }

        // Puts every style back into sStyles and ticks every row before sending. The result is
        // that all styles are scheduled.
        val alDones = DialogInterface.OnClickListener { dialog, which ->
            sStyles.clear()
            val iSize = aaStyles.size
            for (i in 0..(iSize - 1)) {
                sStyles.add(aaStyles[i].value)
                var alert = dialog as AlertDialog
                alert.listView.setItemChecked(i, true);
            }
            changeStyles()
        }

        val alertDialogBuilder =
            AlertDialog.Builder(
                ContextThemeWrapper(
                    this,
                    R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog
                )
            )
        alertDialogBuilder.setTitle(getString(R.string.selectStyles));
        alertDialogBuilder.setMultiChoiceItems(aStr, aCheck, alStyles);
        // dialog is only called when aaStyles has more than one entry, so both buttons are added
        // each time.
        if (aaStyles.size > 1) {
            alertDialogBuilder.setPositiveButton(getString(R.string.selectAll), alDones)
            alertDialogBuilder.setNegativeButton(getString(R.string.ok), alAll)
        }
        val aAlert: AlertDialog = alertDialogBuilder.create()
        aAlert.show()
        // AlertDialog creates its buttons only on show(), so their colours can only be set after
        // it.
        aAlert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.tabColor))
        aAlert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.tabColor))
    }

    /**
     * Joins the chosen styles and their matching ids in the order of sStyles, matching names
     * without regard to case. It then starts ScheduleReportActivity with those lists. For example,
     * sStyles ["B","A"] with aaStyles [(1,A),(2,B)] gives Style "B,A" and StyleId "2,1".
     */
    fun changeStyles() {
        var sStyleNames: StringBuilder = StringBuilder()
        var sStyleIds: StringBuilder = StringBuilder()
        val iSize = sStyles.size
        for (i in 0..(iSize - 1)) {
            for (ka: KeyValue in aaStyles) {
                if (ka.value.equals(sStyles[i], true)) {
                    sStyleNames.append(sStyles[i]).append(",")
                    sStyleIds.append(ka.key).append(",")
                    break
                }
            }
        }

        try {
            // Drops the trailing comma. With no style chosen the builders are empty, substring(0,
            // -1) throws, the catch block logs it, and no activity is started.
            var styles =sStyleNames.toString().substring(0, sStyleNames.toString().length - 1)
            var styleIds =sStyleIds.toString().substring(0, sStyleIds.toString().length - 1)


            // Same Po that the click handler read. showPoDetails sets it as the tag, so the detail
            // pane must have been shown.
            val po: Po = findViewById<View>(R.id.ivScheduleAudit).tag as Po

            val intent = Intent(applicationContext, ScheduleReportActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("BrandId", po.iBrandId.toString())
            intent.putExtra("Brand", po.sBrand)
            intent.putExtra("VendorId", po.iVendorId.toString())
            intent.putExtra("Vendor", po.sVendor)
            intent.putExtra("PoId", po.iPoId)
            intent.putExtra("Po", po.sPoNo)
            intent.putExtra("StyleId", styleIds)
            intent.putExtra("Desc", po.styleDesc)
            intent.putExtra("Style", styles)
            if (po.sSeason != null && !po.styleDesc.toString().contains(po.sSeason!!)) {
                intent.putExtra("Desc", po.styleDesc+" ("+po.sSeason+")")
            } else {
                intent.putExtra("Desc", po.styleDesc)
            }
            intent.putExtra("Etd", po.etd)
            intent.putExtra("EtdTo", po.etdTo)
            intent.putExtra("EtdFrom", po.etdFrom)
            startActivity(intent)
        }
        catch (e: Exception){
            e.printStackTrace()
        }
    }
    /**
     * Reads the search criteria from the intent, sets up the list, its paging scroll listener and
     * the back button, and requests the first page. The "Check" and "Brand" extras must be
     * present, because `!!` throws when either is missing.
     */
    private fun init() {
        llScheduleAudit = findViewById<LinearLayout>(R.id.llScheduleAudit)
        // Extract Data from Intent
        val intent = intent
        sCheck = intent.getStringExtra("Check")!!
        sBrand = intent.getStringExtra("Brand")!!
        val type = Common.getLoginData(context).data?.loginData?.user?.type
        if (type.equals("HB", true)) {
            findViewById<TextView>(R.id.tvStyleDescL1).text = getString(R.string.reference)
        }
        if (intent.hasExtra("vsn")) {
            sVSN = intent.getStringExtra("vsn")!!
        }

        // Check if search is based on PO or Style
        if (sCheck.equals("PO", true)) {
            // In PO mode, all five of these extras must be present. Style mode needs only StyleNo,
            // and any other mode leaves every criterion as an empty string.
            sFromDate = intent.getStringExtra("FromDate")!!
            sToDate = intent.getStringExtra("ToDate")!!
            sDateType = intent.getStringExtra("DateType")!!
            sVendor = intent.getStringExtra("Vendor")!!
            sOrderNo = intent.getStringExtra("OrderNo")!!
            findViewById<TextView>(R.id.tvPoSearchResult).text = getString(R.string.POSearchResult)
        } else if (sCheck.equals("Style", true)) {
            sStyleNo = intent.getStringExtra("StyleNo")!!
            findViewById<TextView>(R.id.tvPoSearchResult).text = getString(R.string.styleSearchResult)
        }

        // Array adapter to store PO details
        liInflator = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A fresh Vector is created here and handed to the adapter. Later code must add to this
        // same instance rather than replace it.
        vPos = Vector()
        vPos!!.clear()
        caAdapter = CustomAdapter(this@SearchPOResultActivity, R.layout.po_search_results_list_view, vPos)
        val lvPos = findViewById<ListView>(R.id.lvPos)
        lvPos.setAdapter(caAdapter)
        lvPos.setTextFilterEnabled(true)
        // Opens the detail view for the tapped PO. The position indexes the adapter, which is
        // vPos.
        lvPos.setOnItemClickListener { parent, view, position, id ->
            val po = caAdapter.getItem(position)!!
            showPoDetails(po)
        }

        // Set Scroll Listener
        val lvPos1 = findViewById<ListView>(R.id.lvPos)
        lvPos1.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(
                view: AbsListView,
                scrollState: Int
            ) {}

            override fun onScroll(
                view: AbsListView,
                iFirstVisibleItem: Int,
                iVisibleItems: Int,
                iTotalItems: Int
            ) {
                val llLoading = findViewById<LinearLayout>(R.id.llLoading)

                // Check if end of page is reached
                if (iFirstVisibleItem + iVisibleItems == iTotalItems && iTotalItems > 0) {
                    if (iPageNo >= 1) {
                        // llLoading doubles as an in-flight flag. onScroll fires many times while
                        // the last row is visible, and only the first call sends a request until a
                        // response or failure hides it again.
                        if (llLoading.visibility != View.VISIBLE) {
                            llLoading.visibility = View.VISIBLE
                            getPos()
                        }
                    }
                }
            }
        })

        // Get PO/Style details
        getPos()

        // Set Back Button
        try {
            llBack = findViewById(R.id.llBack)
            // Same rule as onBackPressed. With more than one PO loaded, back first closes the
            // detail pane and returns to the list. Otherwise it leaves the screen.
            llBack!!.setOnClickListener(View.OnClickListener {
                // Check to show results if only details are shown
                if (vPos!!.size > 1) {
                    if (findViewById<View>(R.id.svPoDetails).visibility == View.VISIBLE) {
                        findViewById<View>(R.id.svPoDetails).visibility = View.GONE
                        findViewById<View>(R.id.lvPos).visibility = View.VISIBLE
                        return@OnClickListener
                    }
                }
                super@SearchPOResultActivity.onBackPressed()
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Function to get PO/Style details
     */
    private fun getPos() {
        // Show Loading Dialog
        val objProgress = ProgressBox()
        // The progress box is shown for every page request, including scroll loads, and both
        // callbacks dismiss it.
        try {
            objProgress.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Make Request
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        // The page number is sent as text and must match iPageNo at the time of the call.
        // settingData advances it only after the response is handled.
        val aParams = APIParams.searchAuditsParams(
            "",
            sFromDate,
            sToDate,
            sVendor,
            sBrand,
            "",
            iPageNo.toString(),
            sDateType,
            sOrderNo,
            sStyleNo)
        // Connect and read timeouts of 100 and 300 seconds are set on the client built just above.
        val objRequest: Request = API.POST(applicationContext, "quonda/search.php", aParams)!!

        // OkHttp runs these callbacks on a background thread. Every view change is therefore
        // posted with runOnUiThread, while the response body is read here before posting.
        client.newCall(objRequest).enqueue(object: Callback {
            // Check if failure response received
            override fun onFailure(call: Call, e: IOException) {
                // Hiding llLoading on failure clears the in-flight flag, so scrolling to the end
                // again retries the same page.
                runOnUiThread {
                    findViewById<View>(R.id.llLoading).visibility = View.GONE
                    objProgress.dialog.hide()
                    objProgress.dialog.dismiss()
                    Common.showToast(context, getString(R.string.errorRetry))
                }
                Log.e("sResponse1", " : " + e)
            }

            override fun onResponse(call: Call, response: Response) {
                // Save Response
                val sResponse = response.body!!.string()
                // Parses the JSON into SearchData with Gson. Only status 200 leads to settingData.
                // Any other status shows the server's message, which must then be non-null.
                runOnUiThread {
                    // Log Response
                    Log.e("response", sResponse)
                    val objData = Gson().fromJson(sResponse, SearchData::class.java)

                    // Check if data received successfully
                    val status = objData.status
                    if (status != null && status == 200) {
                        try {
                            // Stores the server's logout value globally. A failure here is logged
                            // and does not block showing the data.
                            Common.LOGOUT = objData.logout
                        } catch (e: Exception) { e.printStackTrace() }
                        settingData(objData)
                    } else {
                        findViewById<View>(R.id.llLoading).visibility = View.GONE
                        Common.showToast(context, objData.message!!)
                    }

                    // Hide Loading Dialog
                    try {
                        objProgress.dialog.hide()
                        objProgress.dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Setting the PO/Style details in the PO array
     */
    private fun settingData(objData: SearchData) {
        // Appends one page of results to vPos and updates the paging state. Each page is expected
        // to hold at most 25 entries.
        findViewById<View>(R.id.llLoading).visibility = View.GONE
        val alPoDetails = objData.data!!.searchData!!.pos

        // An empty page ends paging. Only when nothing has been shown yet does it show the
        // not-found message and hide the PLM block.
        if (alPoDetails!!.isEmpty()) {
            if (sPageCheck.equals("N", true)) {
                showPoDetails(null)
                findViewById<View>(R.id.llPlmData).visibility = View.GONE
            }
            iPageNo = 0
            return
        }
        findViewById<View>(R.id.llPlmData).visibility = View.VISIBLE
        sPageCheck = "Y"

        // Add data to PO array
        val iSize = objData.data!!.searchData!!.pos!!.size
        // Maps each server entry into a Po. Nested objects that are missing give null names and
        // ids, and a null ETD range end becomes an empty string.
        for (i in 0 until iSize) {
            val sPo = objData.data!!.searchData!!.pos!![i].po?.name
            val sItemNumber = ""
            val sCategory = objData.data!!.searchData!!.pos!![i].category
            val sVendor = objData.data!!.searchData!!.pos!![i].vendor?.name
            val sBrand = objData.data!!.searchData!!.pos!![i].brand?.name
            val sLogo = objData.data!!.searchData!!.pos!![i].brand?.logo
            val sStyle = objData.data!!.searchData!!.pos!![i].style?.name
            val sSeason = objData.data!!.searchData!!.pos!![i].season
            val sSizes = objData.data!!.searchData!!.pos!![i].sizes
            val sShippingDate = objData.data!!.searchData!!.pos!![i].shippingDate
            val sCreationDate = objData.data!!.searchData!!.pos!![i].createdDate
            val sStyleSpecs = objData.data!!.searchData!!.pos!![i].styleSpecs
            val iPoId = objData.data!!.searchData!!.pos!![i].po?.id.toString()
            val iVendorId = objData.data!!.searchData!!.pos!![i].vendor?.id
            val iBrandId = objData.data!!.searchData!!.pos!![i].brand?.id
            val iStyleId = objData.data!!.searchData!!.pos!![i].style?.id
            val iQuantity = objData.data!!.searchData!!.pos!![i].quantity
            val etdReq = objData.data!!.searchData!!.pos!![i].etd.toString()
            val styleDesc = if (objData.data!!.searchData!!.pos!![i].style?.description.toString() != null ) {
                objData.data!!.searchData!!.pos!![i].style?.description.toString()
            } else if (objData.data!!.searchData!!.pos!![i].style?.description.toString().equals("", true)) {
                ""
            } else {
                objData.data!!.searchData!!.pos!![i].style?.description.toString()
            }
            val etdFrom = if(objData.data!!.searchData!!.pos!![i].etdFrom != null
                ) objData.data!!.searchData!!.pos!![i].etdFrom!! else ""
            val etdTo = if(objData.data!!.searchData!!.pos!![i].etdTo != null
            ) objData.data!!.searchData!!.pos!![i].etdTo!! else ""

            val colors = objData.data!!.searchData!!.pos!![i].colors.toString()
            // Arguments are positional. The second and third slots fill sPoCode and sItemNumber,
            // both with empty text here.
            val po = Po(
                sPo, sItemNumber, "", sCategory,
                sVendor, sBrand, sLogo, sStyle,
                sSeason, sSizes, sShippingDate, sCreationDate,
                sStyleSpecs, iPoId, iVendorId, iBrandId, iStyleId,
                iQuantity, etdReq, styleDesc, etdFrom, etdTo, colors
            )
            vPos!!.add(po)
        }

        // Conditional Page Number Update
        iPageNo = if (objData.data!!.searchData!!.pos!!.size < 25) 0 else iPageNo + 1
        // The page counter was just set from this page's size. Exactly 25 entries means more may
        // follow (1 → 2), while fewer sets it to 0 so the scroll listener stops.
        caAdapter.notifyDataSetChanged()

        // Check if only one PO shown then open PO details
        if (objData.data!!.searchData!!.pos!!.size == 1) {
            // A page holding exactly one PO opens that PO's details at once. It is the last
            // element because it was just appended.
            showPoDetails(vPos!!.lastElement())
        }
    }

    /**
     * Function to show PO details
     * @param objPo PO object
     */
    fun showPoDetails(objPo: Po?) {
        // With Common.isVsn and a real PO, this opens VSNPoColorDetailsActivity and leaves this
        // screen unchanged. Otherwise it swaps the list for the in-page detail pane and fills it,
        // or shows a not-found message when objPo is null.
        if (Common.isVsn && objPo != null) {

            // Status, Type, Month and Year are sent as empty strings, and Search "Y" is passed to
            // the next screen.
            val etdReq = objPo?.etd

                val intent = Intent(context, VSNPoColorDetailsActivity::class.java)
                intent.putExtra("EtdReq", etdReq)
                intent.putExtra("Brand", objPo?.sBrand)
                intent.putExtra("Po", objPo?.sPoNo)
                intent.putExtra("PoId", objPo?.iPoId.toString())
                intent.putExtra("Style", objPo?.sStyle)
                intent.putExtra("OrderQty", objPo?.iQuantity.toString())
                intent.putExtra("Logo", objPo?.sLogo)
                intent.putExtra("VendorName", objPo?.sVendor)
                intent.putExtra("Status", "")
                intent.putExtra("Type", "")
                intent.putExtra("Month", "")
                intent.putExtra("Year", "")
                intent.putExtra("OrderNo", objPo?.sPoNo)
                intent.putExtra("Search", "Y")
                context.startActivity(intent)

        } else {
            findViewById<View>(R.id.lvPos).visibility = View.GONE
            findViewById<View>(R.id.svPoDetails).visibility = View.VISIBLE
            // Check if no PO details available
            if (objPo == null) {
                // The not-found text depends on whether a PO or a style was searched. The order
                // number row is hidden in both cases.
                if (sCheck.equals("PO", true)) {
                    findViewById<TextView>(R.id.tvOrderDetails).text = getString(R.string.unableToLocatePONumber)
                    findViewById<View>(R.id.tvOrderNo).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tvOrderDetails).text = getString(R.string.unableToLocateStyleNumber)
                    findViewById<View>(R.id.tvOrderNo).visibility = View.GONE
                }
                return
            }
            findViewById<View>(R.id.tvOrderNo).visibility = View.VISIBLE
            // The description row is only made visible, never hidden again here, so it keeps the
            // state left by earlier calls.
            if (!objPo.styleDesc.equals("", true)) {
                findViewById<View>(R.id.trStyleDesc).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvStyleDesc1).text = objPo.styleDesc
            }
            // An empty colour string hides the colour row, but the text is set either way.
            if (objPo.colors.equals("", true)) {
                findViewById<View>(R.id.trColors).visibility = View.GONE
            }
            findViewById<TextView>(R.id.tvColors2).text = objPo.colors
            // Display PO details
            if (sCheck.equals("PO", true)) {
                findViewById<TextView>(R.id.tvOrderNo).text = objPo.sPoNo
            } else {
                findViewById<TextView>(R.id.tvOrderNo).text = objPo.sStyle
            }
            findViewById<View>(R.id.llPoDetails).visibility = View.VISIBLE
            findViewById<View>(R.id.llPlmData).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvOrderDetails).text = getString(R.string.orderDetails)
            findViewById<View>(R.id.llPoDetails).findViewById<TextView>(R.id.tvPoNo).text = objPo.sPoNo
            findViewById<View>(R.id.llPoDetails).findViewById<TextView>(R.id.tvVendor).text = objPo.sVendor
            findViewById<View>(R.id.llPoDetails).findViewById<TextView>(R.id.tvBrand).text = objPo.sBrand
            // The season label shows the styles here, one per line. Only "CH" users get the real
            // season below.
            val stringStyles = objPo.sStyle?.replace(", ", "\n")
            // For example, "A, B" shows as "A" and "B" on separate lines. A null style leaves the
            // label empty.
            findViewById<View>(R.id.llPoDetails).findViewById<TextView>(R.id.tvSeason).text = stringStyles
            findViewById<View>(R.id.llPoDetails).findViewById<TextView>(R.id.tvPoCode).text = objPo.sPoCode
            findViewById<View>(R.id.llPoDetails).findViewById<TextView>(R.id.tvQuantity).text = objPo.iQuantity.toString()
            findViewById<View>(R.id.llPoDetails).findViewById<TextView>(R.id.tvCreationDate).text = objPo.sCreationDate
            findViewById<View>(R.id.llPoDetails).findViewById<TextView>(R.id.tvShippingDate).text = objPo.sShippingDate
            findViewById<View>(R.id.llPoDetails).findViewById<TextView>(R.id.tvSizes).text = objPo.sSizes
            // sStyleSpecs equal to "Y" (ignoring case) selects the "PLM data exists" icon and
            // text. Any other value, including null, selects the other pair.
            if (objPo.sStyleSpecs.equals("Y", true)) {
                findViewById<ImageView>(R.id.ivPlmData).setImageResource(R.drawable.plm_data_yes)
                findViewById<TextView>(R.id.tvPlmData).text = getString(R.string.PLMDataExists)
            } else {
                findViewById<ImageView>(R.id.ivPlmData).setImageResource(R.drawable.plm_data_no)
                findViewById<TextView>(R.id.tvPlmData).text = getString(R.string.PLMDataDoesNotExist)
            }

            val type = Common.getLoginData(context).data?.loginData?.user?.type
            // For users of type "CH", this replaces the style list with the season and shows the
            // style without its season in brackets, followed by the description. For example,
            // style "ST1 (SS)", season "SS" and description "Shirt" give "ST1  (Shirt)".
            if (type.equals("CH", true)) {
                findViewById<TextView>(R.id.tvSeasonLabel).text = getString(R.string.lblSeason)
                findViewById<View>(R.id.llPoDetails).findViewById<TextView>(R.id.tvSeason).text = objPo.sSeason
                findViewById<TextView>(R.id.tvOrderNo).text = objPo.sStyle?.replace("(" +objPo.sSeason+")","") + " (" + objPo.styleDesc +")"
                findViewById<View>(R.id.trStyleDesc).visibility = View.GONE
            }
            // Stores the shown PO for the schedule-audit handlers. They read it back from this tag
            // rather than from a field.
            findViewById<ImageView>(R.id.ivScheduleAudit).tag = objPo
        }
    }

    /**
     * Hardware back follows the same two-step rule as the on-screen back button.
     */
    override fun onBackPressed() {
        // Check to show results if only details are shown
        if (vPos!!.size > 1) {
            if (findViewById<View>(R.id.svPoDetails).visibility == View.VISIBLE) {
                findViewById<View>(R.id.svPoDetails).visibility = View.GONE
                findViewById<View>(R.id.lvPos).visibility = View.VISIBLE
                return
            }
        }
        super.onBackPressed()
    }

    /**
     * ArrayAdapter over the activity's vPos list, drawing each row from
     * po_search_results_list_view. Rows show VSN or standard fields depending on Common.isVsn.
     */
    inner class CustomAdapter (
        context: Context,
        resource: Int,
        objects: MutableList<Po>?
    ) : ArrayAdapter<Po>(context, resource, objects!!) {
        /**
         * Reuses the recycled row and its ViewHolder when there is one, and inflates a new row
         * otherwise. It then fills the row from the Po at this position. Fields looked up through
         * the holder may be null when the layout lacks that view, hence the null checks.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView: View? = convertView
            val po = getItem(position)
            var holder: ViewHolder
            liInflator =  context.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The holder is stored in the row's tag. Later calls can then find the holder through
            // getTag and skip the view lookups.
            if (convertView == null) {
                convertView = liInflator.inflate(R.layout.po_search_results_list_view, null)
                holder = ViewHolder(convertView)
                convertView.tag = holder
            } else holder = convertView.getTag() as ViewHolder
            holder.getPoNo()!!.text = po!!.sPoNo
            holder.getVendor()!!.text = po.sVendor

            val tvBrand = holder.getBrand()
            val llQuonda = holder.getQuonda()
            val rlVsn = holder.getVsn()
            val tvStyleDesc = holder.getDescription()
            val tvStyleDescL = holder.getDescriptionL()
            val tvStyleQ = holder.getStyleQ()
            val tvEdt = holder.getEtdQ()
            val tvTest = holder.getSeason()
            val tvColors = holder.getColor()
            val llEtdQuona = holder.getLlStyle()
            val llColors = holder.getLlColors()
            // Shows the VSN block or the standard block of the row, never both.
            if (Common.isVsn) {
                rlVsn?.visibility = View.VISIBLE
                llQuonda?.visibility = View.GONE
            } else {
                rlVsn?.visibility = View.GONE
                llQuonda?.visibility = View.VISIBLE
            }
            if (tvTest != null) {
                tvTest.text = po.sSeason.toString()
            }
            if (tvColors != null) {
                tvColors.text = po.colors.toString()
            }
            // Rows with no colours hide the colour block. Recycled rows keep whatever visibility
            // they had before.
            if (po.colors.equals("", true)) {
                if (llColors != null) {
                    llColors.visibility = View.GONE
                }
            }

            // The description block is filled only when none of the VSN, Vman or Protoware flags
            // is set and the description is not empty.
            if (!Common.isVsn && !Common.isVman && !Common.isProtoware) {
                if (!po.styleDesc.toString().equals("")) {
                    llEtdQuona?.visibility = View.VISIBLE
                    tvStyleDesc?.visibility = View.VISIBLE
                    tvStyleDesc?.text = po.styleDesc
                }
            }

            val type = Common.getLoginData(context).data?.loginData?.user?.type
            if (type.equals("HB", true)) {
                if (tvStyleDescL != null) {
                    tvStyleDescL.text = getString(R.string.reference)
                }
            }

            tvBrand!!.text = po.sBrand
            holder.getQuantity()!!.text = po.iQuantity.toString()
            holder.getPoCode()!!.text = po.sStyle
            holder.getShippingDate()!!.text = po.sShippingDate
            val ivIcon = holder.getIcon()
            if (tvStyleQ != null) {
                tvStyleQ.text = po.sStyle
            }

            var etdString = po.etdTo
            // Shows a single ETD when both ends match ignoring case, for example "X" and "x" give
            // "x". Otherwise it shows both, for example "A" and "B" give "A / B".
            if (!po.etdFrom.equals(po.etdTo, true)) {
                etdString = po.etdFrom + " / " + po.etdTo
            }

            if (tvEdt != null) {
                tvEdt.text = etdString
            }
            ivIcon!!.setImageResource(R.drawable.icon_right)

            val tvPo = holder.getPo()
            val tvOQ = holder.getOrderQty()
            val tvEtd = holder.getEtd()
            holder.getStyle()
            val tvSp = holder.getShippingDate1()
            if (tvOQ != null) {
                tvOQ.text = po.iQuantity.toString()
            }

            if (tvPo != null) {
                tvPo.text = po.sPoNo
            }
            tvSp!!.text = po.sShippingDate
            if (tvEtd != null) {
                tvEtd.text = po.sShippingDate
            }
            tvSp.setTextColor(getColor(R.color.tabColor))
            // An empty shipping date is replaced by "Not Received" in red, overriding the colour
            // set just above.
            if (po.sShippingDate.equals("")) {
                tvSp.text = "Not Received"
                tvSp.setTextColor(Color.parseColor("#FF0000"))
            }

            return convertView!!
        }

        /**
         * Caches each child view of one row. Each getter looks its view up by id on first use and
         * returns the stored reference after that, or null when the row layout has no view with
         * that id.
         */
        private inner class ViewHolder(private val vPo: View) {
            private var tvPoNo: TextView? = null
            private var tvVendor: TextView? = null
            private var tvBrand: TextView? = null
            private var tvQuantity: TextView? = null
            private var tvPoCode: TextView? = null
            private var tvShippingDate: TextView? = null
            private var tvShippingDate1: TextView? = null
            private var tvStyle: TextView? = null
            private var ivIcon: ImageView? = null
            private var tvPo: TextView? = null
            private var tvEtd: TextView? = null
            private var tvStyleQ: TextView? = null
            private var tvStyleDesc: TextView? = null
            private var tvStyleDescL: TextView? = null
            private var tvETDReq: TextView? = null
            private var tvOrderQty: TextView? = null
            private var llQuonda: LinearLayout? = null
            private var llStyleDesc: LinearLayout? = null
            private var rlVsn: RelativeLayout? = null
            private var tvSeason: TextView? = null
            var tvColors1: TextView? = null
            var llColors1: LinearLayout? = null
            /**
             * Same lazy lookup as the other getters. The colour fields are public, unlike the
             * rest.
             */
            fun getColor(): TextView? {
                if (tvColors1 == null) {
                    tvColors1 = vPo.findViewById<TextView>(R.id.tvColors1)
                }
                return tvColors1
            }

            fun getLlColors(): LinearLayout? {
                if (llColors1 == null) {
                    llColors1 = vPo.findViewById<LinearLayout>(R.id.llColors1)
                }
                return llColors1
            }


            fun getPoNo(): TextView? {
                if (tvPoNo == null) {
                    tvPoNo = vPo.findViewById<TextView>(R.id.tvPoNo)
                }
                return tvPoNo
            }

            fun getStyle(): TextView? {
                if (tvStyle == null) {
                    tvStyle = vPo.findViewById<TextView>(R.id.tvStyle)
                }
                return tvStyle
            }

            fun getSeason(): TextView? {
                if (tvSeason == null) {
                    tvSeason = vPo.findViewById<TextView>(R.id.tvSeason1)
                }
                return tvSeason
            }

            fun getStyleQ(): TextView? {
                if (tvStyleQ == null) {
                    tvStyleQ = vPo.findViewById<TextView>(R.id.tvStyleQ)
                }
                return tvStyleQ
            }

            fun getDescription(): TextView? {
                if (tvStyleDesc == null) {
                    tvStyleDesc = vPo.findViewById<TextView>(R.id.tvStyleDesc)
                }
                return tvStyleDesc
            }

            fun getDescriptionL(): TextView? {
                if (tvStyleDescL == null) {
                    tvStyleDescL = vPo.findViewById<TextView>(R.id.tvStyleDescL)
                }
                return tvStyleDescL
            }


            fun getPo(): TextView? {
                if (tvPo == null) {
                    tvPo = vPo.findViewById<TextView>(R.id.tvPo)
                }
                return tvPo
            }

            fun getEtdQ(): TextView? {
                if (tvEtd == null) {
                    tvEtd = vPo.findViewById<TextView>(R.id.tvEtd)
                }
                return tvEtd
            }

            fun getEtd(): TextView? {
                if (tvETDReq == null) {
                    tvETDReq = vPo.findViewById<TextView>(R.id.tvETDReq)
                }
                return tvETDReq
            }

            fun getOrderQty(): TextView? {
                if (tvOrderQty == null) {
                    tvOrderQty = vPo.findViewById<TextView>(R.id.tvOrderQty)
                }
                return tvOrderQty
            }

            fun getQuonda(): LinearLayout? {
                if (llQuonda == null) {
                    llQuonda = vPo.findViewById<LinearLayout>(R.id.llQuonda)
                }
                return llQuonda
            }

            fun getLlStyle(): LinearLayout? {
                if (llStyleDesc == null) {
                    llStyleDesc = vPo.findViewById<LinearLayout>(R.id.llStyleDesc)
                }
                return llStyleDesc
            }

            fun getVsn(): RelativeLayout? {
                if (rlVsn == null) {
                    rlVsn = vPo.findViewById<RelativeLayout>(R.id.rlVsn)
                }
                return rlVsn
            }

            fun getVendor(): TextView? {
                if (tvVendor == null) {
                    tvVendor = vPo.findViewById<TextView>(R.id.tvVendor)
                }
                return tvVendor
            }

            fun getBrand(): TextView? {
                if (tvBrand == null) {
                    tvBrand = vPo.findViewById<TextView>(R.id.tvBrand)
                }
                return tvBrand
            }

            fun getQuantity(): TextView? {
                if (tvQuantity == null) {
                    tvQuantity = vPo.findViewById<TextView>(R.id.tvQuantity)
                }
                return tvQuantity
            }

            fun getIcon(): ImageView? {
                if (ivIcon == null) {
                    ivIcon = vPo.findViewById<ImageView>(R.id.ivIcon)
                }
                return ivIcon
            }

            fun getShippingDate(): TextView? {
                if (tvShippingDate == null) {
                    tvShippingDate = vPo.findViewById<TextView>(R.id.tvShippingDate)
                }
                return tvShippingDate
            }

            fun getShippingDate1(): TextView? {
                if (tvShippingDate1 == null) {
                    tvShippingDate1 = vPo.findViewById<TextView>(R.id.tvShippingDate1)
                }
                return tvShippingDate1
            }

            fun getPoCode(): TextView? {
                if (tvPoCode == null) {
                    tvPoCode = vPo.findViewById<TextView>(R.id.tvPoCode)
                }
                return tvPoCode
            }
        }
    }
}
