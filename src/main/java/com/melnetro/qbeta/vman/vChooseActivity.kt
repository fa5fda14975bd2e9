/*
 * Presents one audit, whose code comes from the launching intent, as a two-column grid of section
 * tiles, and lets the user finalize it once the required sections are done. init reads the audit's
 * config from the "Info" preferences, turns the comma-separated section names into tiles and
 * prepares the location lookup. On each resume, onResume re-reads details-pics.txt into
 * bFactoryPic and starts checkActionPlan, which scans the audit directory in the background and
 * sets bActionPlan. The Finalize click checks the audit files against these flags. If they pass
 * and the user confirms, finishAudit writes the completion files, clears the audit's preference
 * keys and returns to MainActivity.
 */
package com.melnetro.qbeta.vman

import android.Manifest.permission
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.MainActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements LocationListener so that, when getLocation has no last known fix, the fix requested
 * from the provider arrives in onLocationChanged.
 */
class vChooseActivity : BaseActivity(), LocationListener {
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val PERMISSION_REQUEST_CODE = 20186
    /**
     * Raw section names from the "sections" config value; both the finalize checks and
     * checkActionPlan only require a section when its name is in here.
     */
    private val alSections = ArrayList<String>()
    /**
     * Tiles shown in the grid; the key "1" to "6" picks the tile's icon, its status colour and the
     * activity it opens. The adapter receives this same list object, so init fills it before
     * creating the adapter.
     */
    private val alFilterUpdatedSections = ArrayList<KeyValue>()
    /**
     * Set once in onCreate; used as the prefix of every preference key and to locate the audit's
     * directory.
     */
    var sAuditCode = ""

    /**
     * Stays null until getLocation runs with location enabled; onPause and onLocationChanged call
     * it through ?. so a null manager is a no-op.
     */
    var locationManager: LocationManager? = null

    var criteria: Criteria? = null
    var bestProvider: String? = null
    var rvGridlayout: RecyclerView? = null
    var auditDetailAdapter: RvAuditDetail? = null

    /**
     * Written by checkActionPlan's post step; hides or shows tile 6 and decides whether map- files
     * are required to finalize.
     */
    var bActionPlan = false
    /**
     * Recomputed on every onResume; the finalize check requires it when GeneralDetails is a
     * section.
     */
    private var bFactoryPic = false

    private var sSections: String? = null
    /**
     * JSON array text; checkActionPlan reads each element's "categories" value, itself a JSON
     * array string of objects carrying an "id".
     */
    var sPoints = ""
    var tvDetail: TextView? = null
    var pbLoading = ProgressBox()
    var sLogo = ""

    /**
     * Kept in the companion, so the coordinates outlive this instance within the process; an empty
     * string means no fix yet, which onResume tests before asking for updates again.
     */
    companion object {
        var longitude = ""
        var latitude = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_vchoose)

        // The !! throws if the launching intent carries no "AuditCode" extra.
        sAuditCode = intent.getStringExtra("AuditCode")!!

        init()
    }

    private fun init() {
        tvDetail = findViewById(R.id.tvDetail);
        rvGridlayout = findViewById(R.id.rvGridLayout);

        // Location is read only when both coarse and fine permission are held; otherwise both are
        // requested together.
        if (checkPermission() && checkPermission2()) {
            getLocation()
        } else {
            requestPermission()
        }

        findViewById<View>(R.id.nestedScrollView).getParent()
            .requestChildFocus(
                findViewById<View>(R.id.nestedScrollView),
                findViewById<View>(R.id.nestedScrollView)
            )

        // Builds one HTML line from three font spans; the middle span quotes the finalize label,
        // and its colour attribute is derived from R.color.tabColor.
        val text_1 = "<font color='#818796'>" + getString(R.string.completeSectionsBelow) + " </font>"
        val text_2 = "<font color='" + Color.parseColor(
            "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.tabColor))
        ) + "'>" + "'" + getString(R.string.finalizeTheAudit) + "'" + "</font>"
        val text_3 =
            "<font color='#818796'> " + getString(R.string.toSubmitAudPortal) + "</font>";
        tvDetail!!.text = Html.fromHtml(text_1 + text_2 + text_3)

        // If the stored config is missing, the "" default makes JSONObject throw, and alSections
        // stays empty. The same happens when "points", "brand" or "logo" is missing, because the
        // split runs only after every read succeeds. Either way no tiles are shown and no section
        // is required.
        try {
            val oSp = getSharedPreferences("Info", Context.MODE_PRIVATE)
            val jsonObject = JSONObject(oSp.getString(sAuditCode + "AuditData", "")!!)
            sSections = jsonObject.getString("sections")
            sPoints = jsonObject.getString("points")
            val oBrand = jsonObject.getJSONObject("brand")
            sLogo = oBrand.getString("logo")

            alSections.clear()
            // Splits on commas with no trimming, so names must match exactly:
            // "GeneralDetails,Attendance" gives two entries, but " Attendance" with a space would
            // match nothing.
            val arrSections = sSections!!.split(",")
            for (sSec in arrSections) {
                alSections.add(sSec)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // Tiles always appear in key order 1 to 6, whatever the order of the config string. The
        // action plan tile 6 is added whenever Observations is a section, and the adapter hides it
        // until bActionPlan is true.
        alFilterUpdatedSections.clear()
        if (alSections.contains("GeneralDetails")) {
            alFilterUpdatedSections.add(KeyValue("1", getString(R.string.generalDetails)))
        }
        if (alSections.contains("Attendance")) {
            alFilterUpdatedSections.add(KeyValue("2", getString(R.string.attendance)))
        }
        if (alSections.contains("Observations")) {
            alFilterUpdatedSections.add(KeyValue("3", getString(R.string.obs)))
        }
        if (alSections.contains("Certifications")) {
            alFilterUpdatedSections.add(KeyValue("4", getString(R.string.certifications)))
        }
        if (alSections.contains("SupplyChain")) {
            alFilterUpdatedSections.add(KeyValue("5", getString(R.string.supplyChain)))
        }
        if (alSections.contains("Observations")) {
            alFilterUpdatedSections.add(KeyValue("6", getString(R.string.actionPlan)))
        }

        // Loads the brand logo read from the config into the header image.
        Common.setPicture(context, sLogo, findViewById(R.id.ivBrand), false)

        // server.txt is written only once per audit, with the API url from the login data; any
        // missing link in the !! chain throws here.
        if (!Common.isAuditFileExist(context, sAuditCode, "server.txt")) {
            Common.writeAuditFile(
                context, Common.getLoginData(context).data!!.loginData!!.apiUrl!!,
                sAuditCode, "server.txt", true, false, false
            )
        }

        findViewById<View>(R.id.nestedScrollView).getParent()
            .requestChildFocus(
                findViewById<View>(R.id.nestedScrollView),
                findViewById<View>(R.id.nestedScrollView)
            )

        // Nested scrolling is turned off so the grid scrolls with the surrounding NestedScrollView
        // instead of on its own.
        rvGridlayout!!.setLayoutManager(GridLayoutManager(this, 2))
        auditDetailAdapter = RvAuditDetail(this, alFilterUpdatedSections)
        rvGridlayout!!.adapter = auditDetailAdapter
        rvGridlayout!!.setNestedScrollingEnabled(false)
        rvGridlayout!!.setHasFixedSize(true)
        auditDetailAdapter?.notifyDataSetChanged()

        val btnFinalize = findViewById<Button>(R.id.btnFinalize)
        btnFinalize.text = getString(R.string.finalizeTheAudit)
        // Attaches the Finalize click handler; the checks it runs use flags that onResume keeps
        // current.
        eventCall()

        // When Common.isQuonda is set, quonda_server.txt is written with empty content on every
        // init.
        if(Common.isQuonda) {
            Common.writeAuditFile(
                context, "", sAuditCode,
                "quonda_server.txt", true, false, false
            )
        }
    }

    /**
     * Runs the checks in a fixed order: details, factory picture, attendance, observations,
     * certifications, supply chain, then action plan. The first unmet check shows its toast and
     * stops the handler, so the confirmation dialog opens only when all pass.
     */
    private fun eventCall() {
        findViewById<View>(R.id.btnFinalize).setOnClickListener {
            // Resolves the audit's directory; the file-existence checks below all look inside it.
            val fDir = File(Common.getAuditDir(applicationContext, sAuditCode, true))
            if (!File(fDir, "details.txt").exists() && alSections.contains("GeneralDetails")) {
                Common.showToast(context, getString(R.string.pCompGDfirst))
                return@setOnClickListener
            } else if (!bFactoryPic && alSections.contains("GeneralDetails")) {
                Common.showToast(context, getString(R.string.pTakePic))
                return@setOnClickListener
            } else if (!File(fDir, "attendance.txt").exists() && alSections.contains("Attendance")) {
                Common.showToast(context, getString(R.string.pCompAtt))
                return@setOnClickListener
            } else {
                // Each file-count check applies only when its section is configured. For example,
                // with sections "Attendance" alone and attendance.txt present, zero point- files
                // still pass.
                val arrPointFiles = Common.listOfFiles(context, sAuditCode, "point-")
                if (arrPointFiles!!.size == 0 && alSections.contains("Observations")) {
                    Common.showToast(context, getString(R.string.pCompObs))
                    return@setOnClickListener
                }
                val arrCertiFiles = Common.listOfFiles(context, sAuditCode, "certification-")
                if (arrCertiFiles!!.size == 0 && alSections.contains("Certifications")) {
                    Common.showToast(context, getString(R.string.pCompCert))
                    return@setOnClickListener
                } else if (!File(fDir, "supply-chain.txt").exists() && alSections.contains("SupplyChain")) {
                    Common.showToast(context, getString(R.string.pCompSc))
                    return@setOnClickListener
                }
                val arrMapFiles = Common.listOfFiles(context, sAuditCode, "map-")
                // Map files are demanded only while bActionPlan is true, that is, after
                // checkActionPlan found a point- file with Status "0" or a map- file.
                if (arrMapFiles!!.size == 0 && alSections.contains("Observations") && bActionPlan) {
                    Common.showToast(context, getString(R.string.pCompAP))
                    return@setOnClickListener
                }
            }
            dialog()
        }
    }

    /**
     * Asks for confirmation using the shared two-button dialog layout. Yes shows the progress box,
     * starts finishAudit asynchronously and dismisses the dialog at once. The progress box stays
     * up until finishAudit's post step closes it.
     */
    fun dialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvHead = dialog.findViewById<TextView>(R.id.tvText)

        tvHead.text = getString(R.string.audMarkComp)

        dialog.findViewById<View>(R.id.btnNo).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            try {
                pbLoading!!.show(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            finishAudit()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * The background step writes the same JSON to completed.txt and completed2.txt, but only when
     * completed.txt is absent. If it already exists, nothing is written and "OK" is returned, so a
     * repeated finalize goes straight to cleanup.
     */
    private fun finishAudit() {
        Common.executeAsyncTask(lifecycleScope, onPreExecute = {
        }, doInBackground = {
            val fDir = File(Common.getAuditDir(applicationContext, sAuditCode, true))
            val fJson = File(fDir, "completed.txt")
            val fJson2 = File(fDir, "completed2.txt")
            if (!fJson.exists()) {
                try {
                    val oJ = JSONObject()
                    // A null anywhere in the login-data chain throws here; the catch turns that
                    // into "ERROR", so no completion file is written.
                    oJ.put("User", Common.getLoginData(context).data!!.loginData!!.user!!.id)

                    oJ.put("AuditCode", sAuditCode)
                    oJ.put("DateTime", Common.getDateTime())
                    // The coordinates are stored as they stand, which is the empty string if no
                    // fix ever arrived.
                    oJ.put("Latitude", latitude)
                    oJ.put("Longitude", longitude)
                    oJ.put("Completed", "Y")
                    oJ.put("Logo", sLogo)

                    Common.writeAuditFile(
                        context, oJ.toString(), sAuditCode, fJson.name,
                        true, true, false
                    )

                    Common.writeAuditFile(
                        context, oJ.toString(), sAuditCode, fJson2.name,
                        true, true, false
                    )
                } catch (e: java.lang.Exception) {
                    return@executeAsyncTask "ERROR".toString()
                }
            }
            return@executeAsyncTask "OK".toString()
        }, onPostExecute = { sResult ->
            if (sResult.equals("OK", true)) {
                // Cleans the audit's progress keys out of the Common.USER_INFO preferences. It
                // then stores the audit code under its own key and records the API call count as a
                // string.
                var oEd = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE).edit()
                oEd.remove(sAuditCode + "AuditData")
                oEd.remove(sAuditCode + "ObsCompleted")
                oEd.remove(sAuditCode + "ObsTotal")
                oEd.remove(sAuditCode + "MapCompleted")
                oEd.remove(sAuditCode + "MapTotal")
                oEd.putString(sAuditCode, sAuditCode)
                oEd.putString(
                    sAuditCode + "ApiCallsCount",
                    Common.getApiCallsCount(applicationContext, sAuditCode).toString()
                )
                oEd.apply()

                // Opens MainActivity and finishes this activity, so Back does not return to the
                // finalized audit.
                val intent = Intent(context, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            } else {
                Common.showToast(context, getString(R.string.errorRetry))
            }
            try {
                // Runs on both outcomes; the try covers the case where show() failed in dialog()
                // and the box never appeared.
                pbLoading.dialog.hide()
                pbLoading.dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Stops location updates while paused; without both permissions it asks for them again, which
     * can prompt on every pause.
     */
    override fun onPause() {
        super.onPause()

        if (checkPermission() && checkPermission2()) {
            if (isLocationEnabled()) {
                locationManager?.removeUpdates(this)
            }
        } else {
            requestPermission()
        }
    }

    /**
     * Only one fix is used: updates are removed on the first callback and the coordinates are
     * saved as decimal strings in the companion.
     */
    override fun onLocationChanged(location: Location) {
        if (checkPermission() && checkPermission2() && isLocationEnabled()) {
            locationManager?.removeUpdates(this)
            latitude = location.latitude.toString()
            longitude = location.longitude.toString()
        } else {
            requestPermission()
        }
    }

    override fun onResume() {
        super.onResume()

        // Location updates removed in onPause are requested again while no fix has arrived.
        if (latitude.isEmpty() && checkPermission() && checkPermission2() && isLocationEnabled()) {
            getLocation()
        }

        // checkActionPlan finishes later and refreshes the grid again; the refresh here redraws
        // the tiles at once from the current files and preferences.
        Common.syncAudits(this)
        checkActionPlan()
        if (auditDetailAdapter != null && auditDetailAdapter != null)
            auditDetailAdapter?.notifyDataSetChanged()

        val fDir = File(Common.getAuditDir(applicationContext, sAuditCode, true))

        // Reset first, then set only when details-pics.txt exists, is non-empty, parses as JSON
        // and holds a non-empty "Pictures" array. A missing file throws FileNotFoundException,
        // which is caught and leaves the flag false.
        bFactoryPic = false

        try {
            val fJson = File(fDir, "details-pics.txt")
            val stringBuilder = StringBuilder()
            var line: String? = ""
            val bufferedReader = BufferedReader(FileReader(fJson))
            // Lines are concatenated without separators, which is harmless for JSON because
            // newlines between tokens are only whitespace.
            while (bufferedReader.readLine()?.also { line = it } != null) {
                stringBuilder.append(line)
            }
            bufferedReader.close()
            if (!stringBuilder.toString().equals("", true)) {
                val oJ1 = JSONObject(stringBuilder.toString())
                if (oJ1.has("Pictures")) {
                    val arrFile = oJ1.getJSONArray("Pictures")
                    if (arrFile.length() > 0)
                        bFactoryPic = true
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True only while coarse location is granted.
     */
    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True only while fine location is granted.
     */
    private fun checkPermission2(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Requests coarse and fine together, in that order; onRequestPermissionsResult reads
     * grantResults[0], which therefore belongs to coarse location.
     */
    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION),
            PERMISSION_REQUEST_CODE
        )
    }

    /**
     * Only the first result, coarse location, decides success, and getLocation then runs. On
     * denial, a prompt to request again is offered only while the CAMERA permission is not
     * granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Common.showToast(context, getString(R.string.permGrant))
                    getLocation()
                } else {
                    Common.showToast(context, getString(R.string.permDenied))
                    if (ContextCompat.checkSelfPermission(
                            this,
                            permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        showMessageOKCancel(
                            getString(R.string.permAllow)
                        ) { _, _ ->
                            requestPermission()
                        }
                    }
                    return
                }
            }
        }
    }

    /**
     * Cancel passes a null listener, so it just closes the dialog without any action.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok), okListener)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
            .show()
    }

    /**
     * On API 28 and up it asks LocationManager directly. Older versions read
     * Settings.Secure.LOCATION_MODE, where a missing value counts as LOCATION_MODE_OFF.
     */
    private fun isLocationEnabled(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val locationManager =
                getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.isLocationEnabled
        } else {
            Settings.Secure.getInt(
                contentResolver,
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF
            ) != Settings.Secure.LOCATION_MODE_OFF
        }
    }

    /**
     * Uses the best enabled provider's last known location when there is one. Otherwise it asks
     * that provider for updates every 1000 ms with no minimum distance, and onLocationChanged
     * keeps the first fix. With location off it only shows a toast.
     */
    private fun getLocation() {
        if (isLocationEnabled()) {
            locationManager = this.getSystemService(LOCATION_SERVICE) as LocationManager
            criteria = Criteria()
            bestProvider = locationManager!!.getBestProvider(criteria!!, true).toString()
            var location: Location? = null

            location = locationManager!!.getLastKnownLocation(bestProvider!!)

            if (location != null) {
                latitude = "" + location!!.latitude
                longitude = "" + location!!.longitude

                val geocoder =
                    Geocoder(this, Locale.getDefault())
                try {
                    geocoder.getFromLocation(
                        latitude.toDouble(),
                        longitude.toDouble(),
                        1
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                locationManager?.requestLocationUpdates(bestProvider!!, 1000, 0f, this)
            }
        } else {
            Toast.makeText(this, getString(R.string.enableLocation), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Checks sections in a chain: details, attendance, observations, certifications, supply chain.
     * Each step is evaluated only if the one before passed, and a section not in alSections counts
     * as passed. A separate file scan sets the action plan flag. The result is returned as JSON
     * text, and only "ActionPlan" is read in the post step.
     */
    private fun checkActionPlan() {
        Common.executeAsyncTask(lifecycleScope, onPreExecute = {
        }, doInBackground = {
            var sStatus = "S"
            var sActionPlan = "N"

            val fDir = File(Common.getAuditDir(applicationContext, sAuditCode, true))
            if (File(fDir, "audit-started.txt").exists()) {
                var bAttFill = false
                var bObsFilling = false
                var bCertiFill = false
                var bSCFill = false

                val fJson2 = File(fDir, "details-pics.txt")
                // Ends false only when details.txt is missing and GeneralDetails is required; in
                // the else branch it is true even when reading details-pics.txt fails.
                var bDetailsFill = if (!File(fDir, "details.txt").exists() && alSections.contains(
                        "GeneralDetails"
                    )
                ) {
                    false
                } else {
                    try {
                        val stringBuilder = StringBuilder()
                        var line: String? = ""
                        val bufferedReader = BufferedReader(FileReader(fJson2))
                        while (bufferedReader.readLine()?.also { line = it } != null) {
                            stringBuilder.append(line)
                        }
                        bufferedReader.close()

                        if (!stringBuilder.toString().equals("", true)) {
                            val oJ1 = JSONObject(stringBuilder.toString())
                            if (oJ1.has("Pictures")) {
                                oJ1.getJSONArray("Pictures").length()
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                    true
                }

                // Attendance passes when attendance.txt exists or Attendance is not a section.
                if (bDetailsFill) {
                    Log.e("attendance", "attendance")
                    val fAttendance = File(fDir, "attendance.txt")
                    Log.e("Completed3nd", "true else")
                    if (!fAttendance.exists() && alSections.contains("Attendance")) {
                        Log.e("Completed4nd", "true else")
                    } else {
                        bAttFill = true
                    }
                }

                if (bAttFill) {
                    // Passes as soon as any point-<id>.txt exists for any category of any point;
                    // otherwise only when Observations is not a section. A parse failure of
                    // sPoints also counts as passed. For example, categories [{"id":"7"}] plus
                    // point-7.txt gives true.
                    bObsFilling = try {
                        val obja = JSONArray(sPoints)

                        var z = false
                        run {
                            var i = 0
                            while (i < obja.length()) {
                                val o = obja.getJSONObject(i)
                                val cats = JSONArray(o.getString("categories"))
                                for (j in 0 until cats.length()) {
                                    val fSub = File(fDir, "point-" + cats.getJSONObject(j).getString("id") + ".txt")
                                    if (fSub.exists()) {
                                        z = true
                                        break
                                    }
                                }
                                // The inner break leaves only the category loop; this check then
                                // leaves the point loop.
                                if (z) break
                                i++
                            }
                        }

                        if (z) {
                            true
                        } else {
                            if (alSections.contains("Observations")) false else true
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        true
                    }
                }

                // The certification list comes from the USER_INFO preference "Certifications"; a
                // single certification-<key>.txt file is enough to pass.
                if (bObsFilling) {
                    val sPref = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
                    var z = false
                    val arr = ArrayList<KeyValue>()
                    arr.addAll(KeyValue.list(sPref.getString("Certifications", ""))!!)
                    for (i in 0 until arr.size) {
                        val ff =
                            File(fDir, "certification-" + arr.get(i).key + ".txt")
                        if (ff.exists()) {
                            z = true
                            break
                        }
                    }

                    bCertiFill = if (z) {
                        true
                    } else {
                        if (alSections.contains("Certifications")) false else true
                    }
                }

                // Supply chain passes when supply-chain.txt exists or SupplyChain is not a
                // section.
                if (bCertiFill) {
                    if (File(fDir, "supply-chain.txt").exists()) {
                        bSCFill = true
                    } else {
                        bSCFill = if (alSections.contains("SupplyChain")) {
                            false
                        } else {
                            true
                        }
                    }
                }

                // Any point- file whose Status is "0" sets ActionPlan to Y. The first map- file
                // sets Y and bAPExists and ends the scan, so point- files listed after it are not
                // read; File.list gives no fixed order.
                var bAPExists = false
                val strFiles = fDir.list()
                for (f in strFiles) {
                    if (f.startsWith("point-")) {
                        try {
                            val stringBuilder = StringBuilder()
                            val fJson3 = File(fDir, f)
                            if (fJson3.exists()) {
                                var line: String? = ""
                                val bufferedReader = BufferedReader(FileReader(fJson3))
                                while (bufferedReader.readLine()?.also { line = it } != null) {
                                    stringBuilder.append(line)
                                }
                                bufferedReader.close()

                                if (!stringBuilder.toString().equals("", true)) {
                                    val ob = JSONObject(stringBuilder.toString())
                                    if (ob.getString("Status").equals("0", true)) {
                                        sActionPlan = "Y"
                                    }
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    } else if (f.startsWith("map-")) {
                        sActionPlan = "Y"
                        bAPExists = true
                        break
                    }
                }

                // Status becomes "C" when the chain passed and either a map file exists or no
                // point has Status "0". For example, a point-3.txt with Status "0" and no map file
                // gives ActionPlan Y with bAPExists false, so the status stays "S".
                if (bSCFill && ((bAPExists && sActionPlan.equals("Y", true)) || ((!bAPExists) && sActionPlan.equals("N", true)))) {
                    Log.e("sStatus", "c" )
                    sStatus = "C"
                }
            }
            return@executeAsyncTask "{'Status':'OK','AuditStatus':'" + sStatus + "','ActionPlan':'" + sActionPlan + "'}"
        }, onPostExecute = { sResult ->
            try {
                // Redraws the grid in both branches so tile 6 appears or disappears as soon as the
                // flag changes.
                val ob = JSONObject(sResult)
                if (ob.getString("ActionPlan").equals("Y", true)) {
                    bActionPlan = true
                    auditDetailAdapter?.notifyDataSetChanged()
                } else {
                    bActionPlan = false
                    auditDetailAdapter?.notifyDataSetChanged()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * As an inner class it reads the activity's sAuditCode and bActionPlan directly. Every bind
     * re-checks files and preferences, so each notifyDataSetChanged redraws the tiles from the
     * audit's current state.
     */
    inner class RvAuditDetail(
        var context: Context,
        var alData: ArrayList<KeyValue>
    ) : RecyclerView.Adapter<RvAuditDetail.ViewHolder>() {
        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.grid_item, parent, false)
            return ViewHolder(view, context, alData)
        }


        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val fDir = File(Common.getAuditDir(applicationContext, sAuditCode, true))
            val json = File(fDir.toString())

            // Holders are recycled, so visibility is reset on every bind; tile 6 is hidden with
            // INVISIBLE, which keeps its grid cell.
            holder.frameLayout.visibility = View.VISIBLE
            holder.tvAuditDetail.text = alData[position].value
            val sSection = alData[position].key.toString()
            if (sSection.equals("1", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.details)
            } else if (sSection.equals("2", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.attendance)
            } else if (sSection.equals("3", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.observations)
            } else if (sSection.equals("4", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.certifications)
            } else if (sSection.equals("5", true)) {
                holder.ivAuditDetail.setImageResource(R.drawable.supply_chain)
            } else if (sSection.equals("6", true) && bActionPlan) {
                holder.ivAuditDetail.setImageResource(R.drawable.map)
                holder.frameLayout.visibility = View.VISIBLE
            } else if (sSection.equals("6", true) && !bActionPlan) {
                holder.frameLayout.visibility = View.INVISIBLE
            }

            // Gray is the default; each section then picks white when complete or view_started
            // when begun but unfinished.
            holder.view.setBackground(context.resources.getDrawable(R.drawable.view_gray))

            if (sSection.equals("1", true)) {
                if (File(fDir, "details.txt").exists()) {
                    holder.view.setBackground(context.resources.getDrawable(R.drawable.white_status_bar))
                } else {
                    holder.view.setBackground(context.resources.getDrawable(R.drawable.view_gray))
                }
            } else if (sSection.equals("2", true)) {
                if (File(fDir, "attendance.txt").exists()) {
                    holder.view.setBackground(context.resources.getDrawable(R.drawable.white_status_bar))
                } else {
                    holder.view.setBackground(context.resources.getDrawable(R.drawable.view_gray))
                }
            } else if (sSection.equals("3", true)) {
                // Observations count as complete when point- files exist and ObsCompleted equals
                // ObsTotal in the "Info" preferences. Both default to 0, so missing counters
                // compare equal; 5 of 8 gives view_started.
                var sPref = getSharedPreferences("Info", Context.MODE_PRIVATE)
                val iComplted = sPref.getInt(sAuditCode + "ObsCompleted", 0)
                var iTotal = sPref.getInt(sAuditCode + "ObsTotal", 0)

                val arrPointFiles = Common.listOfFiles(context, sAuditCode, "point-")
                if (arrPointFiles!!.size != 0) {
                    if (iComplted == iTotal) {
                        holder.view.setBackground(context.resources.getDrawable(R.drawable.white_status_bar))
                    } else {
                        holder.view.setBackground(context.resources.getDrawable(R.drawable.view_started))
                    }
                } else {
                    holder.view.setBackground(context.resources.getDrawable(R.drawable.view_gray))
                }
            } else if (sSection.equals(
                    "4",
                    true
                )
            ) {
                val arrCertis = Common.listOfFiles(context, sAuditCode, "certification-")
                // Complete only when the number of certification- files equals the certification
                // count in the login data; the !! throws if that list is absent.
                val certiCount = Common.getLoginData(context).data?.loginData?.protoware?.certifications!!.size

                if (arrCertis!!.size != 0) {
                    if (arrCertis.size == Common.getLoginData(context).data?.loginData?.protoware?.certifications!!.size) {
                        holder.view.setBackground(context.resources.getDrawable(R.drawable.white_status_bar))
                    } else {
                        holder.view.setBackground(context.resources.getDrawable(R.drawable.view_started))
                    }
                } else {
                    holder.view.setBackground(context.resources.getDrawable(R.drawable.view_gray))
                }
            } else if (sSection.equals("5", true)) {
                if (File(fDir, "supply-chain.txt").exists()) {
                    holder.view.setBackground(context.resources.getDrawable(R.drawable.white_status_bar))
                } else {
                    holder.view.setBackground(context.resources.getDrawable(R.drawable.view_gray))
                }
            } else if (sSection.equals("6", true)) {
                // Same rule as observations, using map- files and the MapCompleted and MapTotal
                // counters.
                var sPref = getSharedPreferences("Info", Context.MODE_PRIVATE)
                val iComplted = sPref.getInt(sAuditCode + "MapCompleted", 0)
                var iTotal = sPref.getInt(sAuditCode + "MapTotal", 0)

                val arrPointFiles = Common.listOfFiles(context, sAuditCode, "map-")
                if (arrPointFiles!!.size != 0) {
                    if (iComplted == iTotal) {
                        holder.view.setBackground(context.resources.getDrawable(R.drawable.white_status_bar))
                    } else {
                        holder.view.setBackground(context.resources.getDrawable(R.drawable.view_started))
                    }
                } else {
                    holder.view.setBackground(context.resources.getDrawable(R.drawable.view_gray))
                }
            }
        }

        override fun getItemCount(): Int {
            return alData.size
        }

        /**
         * A tap opens the activity for the tile's key with the audit code; returning from it
         * triggers onResume, which refreshes the tile states.
         */
        inner class ViewHolder(
            itemView: View, var context: Context,
            var alData: ArrayList<KeyValue>
        ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var tvAuditDetail: TextView
            var ivAuditDetail: ImageView
            var linearLayout: LinearLayout
            var frameLayout: FrameLayout
            var view: View

            init {
                tvAuditDetail = itemView.findViewById(R.id.tvAuditsDetails)
                ivAuditDetail = itemView.findViewById(R.id.ivAuditsDetails)
                linearLayout = itemView.findViewById(R.id.linearlayout)
                frameLayout = itemView.findViewById(R.id.frameLayout)
                view = itemView.findViewById(R.id.view)
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                val sSection = alData[adapterPosition].key.toString()
                if (sSection.equals("1", true)) {
                    var intent = Intent(context, vGeneralDetailsActivity::class.java)
                    intent.putExtra("AuditCode", sAuditCode)
                    context.startActivity(intent)
                } else if (sSection.equals("2", true)) {
                    var intent = Intent(context, vAttendenceActivity::class.java)
                    intent.putExtra("AuditCode", sAuditCode)
                    context.startActivity(intent)
                } else if (sSection.equals("3", true)) {
                    var intent = Intent(context, vObservationActivity::class.java)
                    intent.putExtra("AuditCode", sAuditCode)
                    context.startActivity(intent)
                } else if (sSection.equals("4", true)) {
                    var intent = Intent(context, vCertificationsActivity::class.java)
                    intent.putExtra("AuditCode", sAuditCode)
                    context.startActivity(intent)
                } else if (sSection.equals("5", true)) {
                    var intent = Intent(context, vSupplyChainActivity::class.java)
                    intent.putExtra("AuditCode", sAuditCode)
                    context.startActivity(intent)
                } else if (sSection.equals("6", true)) {
                    var intent = Intent(context, vAuditMapActivity::class.java)
                    intent.putExtra("AuditCode", sAuditCode)
                    context.startActivity(intent)
                }
            }
        }
    }
}
