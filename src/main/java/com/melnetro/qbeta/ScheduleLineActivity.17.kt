package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.PowerManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class ScheduleLineActivity : BaseActivity() {
    private var strPos: String? = null
    private var strProductionLine: String? = null
    private var tvAuditStage: TextView? = null
    private var tvReportType: TextView? = null
    private var tvBrand: TextView? = null
    private var tvVendor: TextView? = null
    private var tvVendorUnit: TextView? = null
    private var tvStyles: TextView? = null
    private var tvColors: TextView? = null
    private var tvSizes: TextView? = null
    private var tvMMS: TextView? = null
    private var tvAql: TextView? = null
    private var tvInspectionLevel: TextView? = null
    private var tvAuditDate: TextView? = null
    private var tvStartTime: TextView? = null

    private var btnSchedule: Button? = null
    private var isReferenceLabel: Boolean = false
    private var llVendorUnit: LinearLayout? = null
    private var llMinorAql: LinearLayout? = null
    private var llInspectionLevel: LinearLayout? = null
    private var etProductionLine: EditText? = null
    private var llProductionLine: LinearLayout? = null
    private var llAuditors: LinearLayout? = null
    private var sFromDate: String? = null
    private var sToDate: String? = null
    private var mactvPos: MultiAutoCompleteTextView? = null
    private lateinit var LOCK_NAME: String
    private var auditCode: String? = null
    private var endTime: String? = null


    private fun scheduleAudit(v: View) {
        setFocusable()
        if (!Common.isNetworkAvailable(this)) {
            Common.showToast(getContext(), getString(R.string.connected))
            return
        }
        // Most selections are read from contentDescription, which carries the selected value,
        // while AQL, minor AQL, date and time come from the visible text. A null view gives the
        // string "null", not "", so the empty checks below would not catch it.
        val strMMS = tvMMS?.contentDescription.toString()
        val strReportType = tvReportType?.contentDescription.toString()
        val strAuditStage = tvAuditStage?.contentDescription.toString()
        val strBrand = tvBrand?.contentDescription.toString()
        val strVendor = tvVendor?.contentDescription.toString()
        val strVendorUnit = tvVendorUnit?.contentDescription.toString()

        val strStyle = tvStyles?.contentDescription.toString()
        val strColor = tvColors?.contentDescription.toString()
        val strSize = tvSizes?.contentDescription.toString()
        val strAQL = tvAql?.text.toString()
        val strMinorAQL = (findViewById<View>(R.id.tvMinorAql) as TextView).text.toString()
        val strInspectionLevel = tvInspectionLevel?.contentDescription.toString()
        val strAuditors = findViewById<View>(R.id.tvAuditor).contentDescription.toString()
        val strAuditDate = tvAuditDate?.text.toString()
        val strStartTime = tvStartTime?.text.toString()
        var lineitems = findViewById<View>(R.id.cvLineItems).contentDescription.toString()
        if (strReportType == "") {
            Common.showToast(
                getContext(),
                getString(R.string.selectReportTypeFirst)
            )
            return
        }
        if (strAuditStage == "") {
            Common.showToast(
                getContext(),
                getString(R.string.selectInspectionStageFirst)
            )
            return
        }
        if (strBrand == "") {
            Common.showToast(
                getContext(),
                getString(R.string.selectBrandFirst)
            )
            return
        }
        if (strVendor == "") {
            Common.showToast(
                getContext(),
                getString(R.string.selectVendorFirst)
            )
            return
        }
        // Vendor unit is only required while its row is shown.
        if (strVendorUnit == "" && llVendorUnit?.visibility == View.VISIBLE) {
            Common.showToast(
                getContext(),
                getString(R.string.selectVendorUnitFirst)
            )
            return
        }

        // trim leading and trailing whitespace of the entered numbers
        val posText = mactvPos?.text.toString()
        // Manual trim: any char with code at or below space counts as whitespace, matching
        // Kotlin's String.trim(); the scan moves start forward until a non-blank char, then end
        // backward. An all-blank or empty input leaves start past end, so the substring below is
        // empty.
        var start = 0
        var end = posText.length - 1
        var startFound = false
        while (start <= end) {
            // While start is unfound, the front char is tested; once found, the back char is
            // tested instead.
            var value = posText[if (startFound) end else start].toInt()
            var isWhiteSpace = value <= ' '.toInt()
            if (!startFound) {
                if (!isWhiteSpace) {
                    startFound = true
                } else {
                    start++
                }
            } else {
                if (!isWhiteSpace) {
                    break
                }
                end--
            }
        }
        val posf = posText.subSequence(start, end + 1).toString()
        // strPos is only ever cleared here, never set from the trimmed text, so the
        // reference/style check below depends on strPos having been set elsewhere for a non-blank
        // entry.
        if (posf.equals("", ignoreCase = true)) {
            strPos = ""
        }

        if (isReferenceLabel && strPos == "") {
            Common.showToast(
                getContext(),
                getString(R.string.selectRefNoFirst)
            )
            return
        } else if (!isReferenceLabel && strPos == "") {
            Common.showToast(
                getContext(),
                getString(R.string.selectStylesFirst)
            )
            return
        }
        // Line items, MMS, AQL, minor AQL, inspection level and auditors are likewise only
        // required when their rows are visible.
        if (lineitems.equals("", ignoreCase = true)
            && findViewById<View>(R.id.llLineItems).visibility == View.VISIBLE
        ) {
            Common.showToast(getContext(), getString(R.string.selectLineItemsFirst))
            return
        }
        // PM audits skip the size, MMS, production line, AQL, minor AQL and inspection level
        // checks.
        if (strSize == "" && !strAuditStage.equals("PM", ignoreCase = true)) {
            Common.showToast(
                getContext(),
                getString(R.string.selectSizesFirst)
            )
            return
        }

        if (
            findViewById<View>(R.id.llMMS).visibility == View.VISIBLE &&
            strMMS == "" &&
            !strAuditStage.equals("PM", ignoreCase = true)
        ) {
            Common.showToast(
                getContext(),
                getString(R.string.smms) + " " + getString(R.string.first)
            )
            return
        }
        if (strProductionLine == "" && !strAuditStage.equals("PM", ignoreCase = true) && findViewById<View>(
                R.id.llProduction
            ).visibility == View.VISIBLE
        ) {
            Common.showToast(getContext(), getString(R.string.selectProductionLineFirst))
            return
        }
        if (llProductionLine?.visibility == View.VISIBLE) {
            if (etProductionLine?.length() == 0 &&
                !strAuditStage.equals("PM", ignoreCase = true)
            ) {
                Common.showToast(
                    getContext(),
                    getString(R.string.enterTheProductionLineFirst)
                )
                etProductionLine?.requestFocus()
                return
            }
        }
        // The typed production line overrides any selected one and is sent with a "0_" prefix,
        // e.g. "12" becomes "0_12"; PM audits skip this and keep strProductionLine as it was.
        if (etProductionLine!!.length() > 0 &&
            !strAuditStage.equals("PM", ignoreCase = true)
        ) {
            strProductionLine = "0_" + etProductionLine?.text
        }
        if (strAQL == "" && !strAuditStage.equals("PM", ignoreCase = true)
            && findViewById<View>(R.id.llAql).visibility == View.VISIBLE
        ) {
            Common.showToast(
                getContext(),
                getString(R.string.selectAqlFirst)
            )
            return
        }
        if (strMinorAQL == "" && !strAuditStage.equals(
                "PM",
                ignoreCase = true
            ) && findViewById<View?>(R.id.llMinorAql).visibility == View.VISIBLE
        ) {
            Common.showToast(
                getContext(),
                getString(R.string.minoraqlfirst)
            )
            return
        }
        if (strInspectionLevel == "" && !strAuditStage.equals(
                "PM",
                ignoreCase = true
            ) && findViewById<View?>(R.id.llInspectionLevel).visibility == View.VISIBLE
        ) {
            Common.showToast(
                getContext(),
                getString(R.string.pleaseSelectInspectionLevel)
            )
            return
        }

        if (strAuditors.equals("", ignoreCase = true)
            && findViewById<View>(R.id.llAuditors).visibility == View.VISIBLE
        ) {
            Common.showToast(getContext(), getString(R.string.inspectorfirst))
            return
        }
        // Checked again here because the flag is passed to the request as a boolean.
        val isPMAudit = strAuditStage.equals("PM", ignoreCase = true)
        val progressBox = ProgressBox()
        try {
            progressBox.show(getContext())
        } catch (e2: Exception) {
            e2.printStackTrace()
        }
        // Disabled so a second tap cannot send a duplicate request while this one is in flight.
        btnSchedule?.isEnabled = false
        // Long timeouts: 100 s to connect and 300 s to read, so the progress box can stay up for
        // minutes on a slow link.
        val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        val params =
            APIParams.scheduleParams(
                strReportType,
                strAuditStage,
                strBrand,
                strVendor,
                strVendorUnit,
                strPos,
                strStyle,
                strColor,
                strSize,
                strProductionLine,
                strAuditDate,
                strStartTime,
                endTime,
                strInspectionLevel,
                strAQL,
                strMinorAQL,
                strAuditors,
                Common.getDeviceId(
                    getContext()
                ),
                auditCode,
                lineitems,
                isPMAudit,
                false,
                "",
                sFromDate,
                sToDate,
                strMMS
            )
        // An empty auditCode means a new schedule; any other value re-schedules that audit. A null
        // auditCode is not equal to "" and takes the re-schedule path.
        val request: Request = API.POST(
            applicationContext,
            if (auditCode == "") "quonda/schedule-audit.php" else "quonda/re-schedule-audit.php",
            params
        )!!
        client.newCall(request).enqueue(ScheduleAuditCallback(this, progressBox))
    }


    //Here we get the data of the scheduled audit and save it
    internal fun getAuditData(
        auditCode: String,
        progressBox: ProgressBox,
        previousAuditCode: String
    ) {
        val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        val params = APIParams.getEmailParams(auditCode)
        val request: Request = API.POST(applicationContext, "quonda/audit-data.php", params)!!
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp thread; a null body throws here, before any UI
                // work, and the progress box is then left showing.
                val sResponse = response.body?.string()!!
                Log.e("response", sResponse)
                runOnUiThread {
                    try {
                        // The logout flag is parsed on its own so malformed JSON still lets the
                        // raw response be saved and navigation go ahead.
                        try {
                            val `object` = JSONObject(sResponse)
                            if (`object`.has("logout"))
                                Common.setLOGOUT(`object`.getString("logout"))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        //Save data
                        Common.saveAuditDataSch(getContext(), auditCode, sResponse)
                        // An empty previousAuditCode means a fresh schedule, so the scheduled
                        // message is shown; otherwise the rescheduled one.
                        if (previousAuditCode == "") {
                            Common.showToast(
                                getContext(),
                                getString(R.string.inspectionScheduledSuccessfully)
                            )
                        } else {
                            Common.showToast(
                                getContext(),
                                getString(R.string.inspectionRescheduledSuccessfully)
                            )
                        }
                        gotoMainActivity()
                    } catch (e: Exception) {
                        Log.e("Exception --5", e.toString())
                        e.printStackTrace()
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                }
            }
        })
    }

    private fun gotoMainActivity() {
        //go back to MainActivity
        val nextActivity = Intent(
            this,
            MainActivity::class.java
        )
        // The second assignment replaces the first, so only FLAG_ACTIVITY_CLEAR_TOP is in effect.
        nextActivity.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        nextActivity.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Resets the past-audit flag before MainActivity starts.
        Common.setPastAuditCalled(false)
        startActivity(Intent(nextActivity))
        finish()
    }

    /**
     * Posts a high-priority notification titled with the audit code plus the scheduled text.
     * Tapping it opens MainActivity.
     */
    fun sendNotification(sMessage: String?, sAuditCode: String, scheduled: String) {
        val notificationManager = getSystemService(
            NOTIFICATION_SERVICE
        ) as NotificationManager
        //prepare builder
        var builder = NotificationCompat.Builder(this, "Quonda")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)  //show messages on phone screen even if phone is locked
            .setPriority(NotificationCompat.PRIORITY_MAX)  //show important notifications at top
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true) //auto remove on tap
            .setSmallIcon(R.drawable.icon_qbeta_1)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.icon_qbeta_1))
            .setContentTitle(sAuditCode + scheduled)
            .setTicker(sAuditCode + scheduled)
            .setContentText(sMessage)
            .setSubText(sMessage)
            .setDefaults(-1) //for sound & vibration
            .setStyle(NotificationCompat.BigTextStyle().bigText(sMessage))

        //for navigation to intended activity
        val nextActivity = Intent(
            applicationContext,
            MainActivity::class.java
        )
        // As in gotoMainActivity, only CLEAR_TOP survives the second assignment.
        nextActivity.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        nextActivity.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        val intent = PendingIntent.getActivity(
            applicationContext, 0,
            nextActivity, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setContentIntent(intent)

        val powerManager =
            getSystemService(POWER_SERVICE) as PowerManager
        // LOCK_NAME is lateinit; calling this before it is assigned throws
        // UninitializedPropertyAccessException.
        val wakeLock = powerManager.newWakeLock(
            PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.PARTIAL_WAKE_LOCK,
            LOCK_NAME
        )
        // The timeout releases the wake lock after 15 seconds, since it is never released
        // explicitly.
        wakeLock.acquire(15000)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val NOTIFICATION_CHANNEL_ID = "Quonda"
            val channelName = "Quonda"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                channelName,
                importance
            )
            // Creating a channel that already exists with the same id is a no-op, so this is safe
            // to repeat on each call.
            notificationManager.createNotificationChannel(mChannel)
        }
        // A fixed id means each new notification replaces the previous one rather than stacking.
        val NOTIFICATION_ID = 2
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    @SuppressLint("InflateParams")
    inner class RVCheckBoxes constructor(
        private val context: Context,
        private val aData: ArrayList<KeyValue>,
        private val keyValue: KeyValue
    ) : RecyclerView.Adapter<RVCheckBoxes.ViewHolder>() {
        private var check: String? = null

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_multiple_choice, null)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return aData.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        }
    }

}
