package com.melnetro.qbeta

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class ScheduleLineActivity : BaseActivity() {

    private val SELECT_LINES: Int

    private var ivColors: ImageView? = null
    private var ivSizes: ImageView? = null

    private var tvStyles: TextView? = null
    private var tvMMS: TextView? = null
    private var tvStartTime: TextView? = null
    private var tvEndTime: TextView? = null
    private var tvAuditDate: TextView? = null
    private var tvProductionLine: TextView? = null
    private var isSelectedAllStyles: Boolean = false
    private var isSelectedAllMMS: Boolean = false

    private var customCheckBoxMMS: CustomCheckBox? = null
    private var customCheckBoxStyles: CustomCheckBox? = null

    private var llVendorUnit: LinearLayout? = null

    private var elSizes: ExpandableLayout? = null
    private var elColors: ExpandableLayout? = null

    /**
     * Each flag is a one-element array holding a mutable toggle state in a val.
     */
    private val checkColors: BooleanArray = booleanArrayOf(false)
    private val checkSizes: BooleanArray = booleanArrayOf(false)
    private val checkCCStyles: BooleanArray = booleanArrayOf(false)
    private val checkCCMMS: BooleanArray

    private var sampleSizeTime: Int = 0

    private lateinit var alColors: ArrayList<KeyValue>
    private lateinit var alSizes: ArrayList<KeyValue>
    private lateinit var alStyles: ArrayList<KeyValue>
    private val alLines: ArrayList<KeyValue>
    private lateinit var alMMS: ArrayList<KeyValue>

    private lateinit var checkedDataStyles: ArrayList<String>
    private lateinit var checkedDataMMS: ArrayList<String>

    private var isPoStyle: Boolean = false

    private var lTime: Long = 0

    /**
     * With isSelectAll, checkCCStyles[0] decides the direction: the first press fills the
     * selection with every style key, and a second press clears it. Without isSelectAll, the
     * current checkedDataStyles is only re-rendered.
     */
    private fun selectStylesData(keyValue: KeyValue, isSelectAll: Boolean) {
        if (isSelectAll) {
            if (!checkCCStyles[0]) {
                checkedDataStyles.clear()
                for (i in 0 until alStyles.size)
                    checkedDataStyles.add(alStyles[i].key.toString())
                isSelectedAllStyles = true
                customCheckBoxStyles?.setChecked(true)
                checkCCStyles[0] = true
            } else {
                checkedDataStyles.clear()
                isSelectedAllStyles = false
                customCheckBoxStyles?.setChecked(false)
                checkCCStyles[0] = false
            }
        }
        saveData.checkedDataStyles = checkedDataStyles

        val sbKey = StringBuilder()
        val sbValue = StringBuilder()
        // Keys and values follow the order of checkedDataStyles. Keys match case-insensitively,
        // and only the first match in alStyles is used.
        for (i in checkedDataStyles.indices)
            for (keyValueStyles in alStyles)
                if (checkedDataStyles[i].equals(keyValueStyles.key, true)) {
                    sbValue.append(keyValueStyles.value).append(", ")
                    sbKey.append(keyValueStyles.key).append(",")
                    break
                }

        // Selecting every style one by one also ticks the select-all box, so the next select-all
        // press clears the selection.
        if (checkedDataStyles.size == alStyles.size) {
            isSelectedAllStyles = true
            customCheckBoxStyles?.setChecked(true)
            checkCCStyles[0] = true
        }

        // Trim the trailing separators; an empty selection stops at the first failing substring
        var styleID = ""
        var styleValues = ""
        try {
            // Example: keys "A,B," become "A,B", and values "x, y, " become "x, y". Keys drop one
            // character and values drop two, matching their separators.
            styleID = sbKey.toString()
            styleID = styleID.substring(0, styleID.length - 1)
            styleValues = sbValue.toString()
            styleValues = styleValues.substring(0, styleValues.length - 2)
        } catch (e: Exception) {
            // On an empty selection, substring(0, -1) throws, so styleID and styleValues stay ""
            // and the placeholder text below is shown.
            e.printStackTrace()
        }
        Log.e("styleValues", "$styleID : $styleValues")
        tvStyles?.text = styleValues
        // contentDescription holds the comma-joined style keys, while the visible text holds the
        // values.
        tvStyles?.contentDescription = styleID
        if (styleValues == "")
            tvStyles?.text = getString(R.string.selectPOs)

        // Refreshing the adapters depends on the updated checkedDataStyles, so these calls must
        // stay after the selection is rebuilt.
        setStyleAdapter(keyValue)
        setColorsData(keyValue)
        setMMSData(keyValue)
    }

    /**
     * This mirrors selectStylesData, using checkCCMMS[0] as the select-all toggle.
     */
    private fun selectMMSData(keyValue: KeyValue, isSelectAll: Boolean) {
        if (isSelectAll) {
            if (!checkCCMMS[0]) {
                checkedDataMMS.clear()
                isSelectedAllMMS = true
                customCheckBoxMMS?.setChecked(true)
                for (i in 0 until alMMS.size)
                    checkedDataMMS.add(alMMS[i].key.toString())
                checkCCMMS[0] = true
            } else {
                checkedDataMMS.clear()
                isSelectedAllMMS = false
                customCheckBoxMMS?.setChecked(false)
                checkCCMMS[0] = false
            }
        }
        saveData.checkedDataMMS = checkedDataMMS

        val mDataKey = StringBuilder()
        val mDataValue = StringBuilder()
        for (i in checkedDataMMS.indices)
            for (keyValueMMS in alMMS)
                if (checkedDataMMS[i].equals(keyValueMMS.key, true)) {
                    // MMS values are listed one per line, so both strings drop exactly one
                    // trailing character.
                    mDataValue.append(keyValueMMS.value).append("\n")
                    mDataKey.append(keyValueMMS.key).append(",")
                    break
                }

        if (checkedDataMMS.size == alMMS.size) {
            isSelectedAllMMS = true
            customCheckBoxMMS?.setChecked(true)
            checkCCMMS[0] = true
        }

        // Trim the trailing separators; an empty selection stops at the first failing substring
        var mDataKeyValue = ""
        var mDataValues = ""
        try {
            // When nothing is selected, the first substring throws, both strings stay "", and the
            // placeholder below is shown.
            mDataKeyValue = mDataKey.toString()
            mDataKeyValue = mDataKeyValue.substring(0, mDataKeyValue.length - 1)
            mDataValues = mDataValue.toString()
            mDataValues = mDataValues.substring(0, mDataValues.length - 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        tvMMS?.text = mDataValues
        tvMMS?.contentDescription = mDataKeyValue
        if (mDataValues == "")
            tvMMS?.text = getString(R.string.smms)

        setMMSAdapter(keyValue)
    }

    private fun selectStyleAll(keyValue: KeyValue) {
        findViewById<View>(R.id.cbStyleAll).setOnClickListener {
            setFocusable()
            selectStylesData(keyValue, true)
        }
    }

    private fun selectMMSAll(keyValue: KeyValue) {
        findViewById<View>(R.id.cbCheckMMS).setOnClickListener {
            setFocusable()
            selectMMSData(keyValue, true)
        }
    }

    private fun selectColorsAll(keyValue: KeyValue) {
        findViewById<View>(R.id.cbCheckColors).setOnClickListener {
            setFocusable()
            selectColorsData(keyValue, true)
        }
    }

    companion object {

        /**
         * The companion handlers receive the activity explicitly and reach its private fields
         * through act.
         */
        private fun onColorsClick(act: ScheduleLineActivity, v: View?) {
            act.setFocusable()
            if (act.alColors.size > 0)
                // checkColors[0] tracks whether the panel is expanded. The arrow turns to 180
                // degrees while open and back to 0 when closed.
                if (!act.checkColors[0]) {
                    act.ivColors!!.animate().rotation(180F).start()
                    act.elColors?.expand(true)
                    act.checkColors[0] = true
                } else {
                    act.ivColors!!.animate().rotation(0F).start()
                    act.elColors?.collapse(true)
                    act.checkColors[0] = false
                }
            else
                if (act.isPoStyle)
                    Common.showToast(
                        act.context,
                        act.getString(R.string.selectStylesFirst)
                    )
                else
                    when {
                        act.alStyles.isNotEmpty() && act.alColors.size == 0 ->
                            Common.showToast(
                                act.context,
                                act.getString(R.string.colorsNotAvailable)
                            )
                        else ->
                            Common.showToast(act.context, act.getString(R.string.selectPosFirst))
                    }
        }

        private fun onSizesClick(act: ScheduleLineActivity, v: View?) {
            act.setFocusable()
            // The sizes panel opens only after sizes have loaded. Otherwise the user is asked to
            // pick line items first.
            if (act.alSizes.isNotEmpty())
                if (!act.checkSizes[0]) {
                    act.ivSizes!!.animate().rotation(180F).start()
                    act.elSizes?.expand(true)
                    act.checkSizes[0] = true
                } else {
                    act.ivSizes!!.animate().rotation(0F).start()
                    act.elSizes?.collapse(true)
                    act.checkSizes[0] = false
                }
            else
                Common.showToast(act.context, act.getString(R.string.selectLineItemsFirst))
        }

        private fun onLinesClick(act: ScheduleLineActivity, v: View?) {
            act.setFocusable()
            if (act.alLines.isNotEmpty())
                // The current line keys, stored in contentDescription, are passed so the selection
                // screen can show what is already chosen.
                act.gotoSelectionScreen(
                    act.alLines, act.tvProductionLine?.contentDescription.toString(),
                    act.getString(R.string.selectProductionLine), act.SELECT_LINES
                )
            else
                if (act.llVendorUnit != null && act.llVendorUnit?.visibility == View.VISIBLE)
                    Common.showToast(act.context, act.getString(R.string.selectVendorUnitFirst))
                else
                    Common.showToast(act.context, act.getString(R.string.selectVendorFirst))
        }

        private fun onAuditDateClick(act: ScheduleLineActivity, v: View?) {
            act.setFocusable()
            val userDetails = Common.getLoginData(act.context)
            val confLocale = act.resources.configuration.locale
            // The default locale is set from the app configuration before the calendar and dialog
            // are built.
            Locale.setDefault(confLocale)
            val c: Calendar =
                Calendar.getInstance(Locale(userDetails?.data?.loginData?.user?.language))
            val year: Int = c.get(Calendar.YEAR)
            val month: Int = c.get(Calendar.MONTH)
            val day: Int = c.get(Calendar.DAY_OF_MONTH)
            val datePickerDialog = DatePickerDialog(
                act, R.style.DialogTheme,
                { _, year, monthOfYear, dayOfMonth ->
                    act.tvAuditDate?.text = "$year-${act.convertString(
                        monthOfYear + 1
                    )}-${act.convertString(dayOfMonth)}"
                    act.saveData.dateTime = "$year-${act.convertString(
                        monthOfYear + 1
                    )}-${act.convertString(dayOfMonth)}"
                }, year, month, day
            )
            datePickerDialog.show()
        }

        private fun onStartTimeClick(act: ScheduleLineActivity, v: View?) {
            act.setFocusable()
            val userDetails = Common.getLoginData(act.context)
            val confLocale = act.resources.configuration.locale
            Locale.setDefault(confLocale)
            // now is captured when the dialog opens, not when a time is set, so the end time is
            // measured from that moment.
            val now: Long = System.currentTimeMillis()
            val c = Calendar.getInstance(Locale(userDetails?.data?.loginData?.user?.language))
            val hour: Int = c.get(Calendar.HOUR_OF_DAY)
            val minute: Int = c.get(Calendar.MINUTE)
            val timePickerDialog = TimePickerDialog(act, R.style.DialogTheme,
                TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                    act.tvStartTime?.text = "${act.convertString(
                        hourOfDay
                    )}:${act.convertString(minute)}"

                    val sdf = SimpleDateFormat("HH:mm")
                    try {
                        // lTime is the opening moment plus sampleSizeTime minutes.
                        act.lTime = TimeUnit.MINUTES.toMillis(act.sampleSizeTime.toLong()) + now
                        val date = sdf.parse(act.tvStartTime?.text.toString())
                        val currDate = sdf.parse(sdf.format(Date(now)))
                        // Both times are parsed as HH:mm on the same base day, so dMin is the
                        // offset of the chosen time from the current clock time.
                        val dMin = date.time - currDate.time

                        // Example: opened at 10:15, 11:00 chosen, sampleSizeTime 30. dMin is 45
                        // minutes, and 10:15 plus 30 plus 45 gives an end time of 11:45. Because
                        // of the HH:mm format, times past midnight wrap around.
                        val result = sdf.format(Date(dMin + act.lTime))
                        act.tvEndTime?.text = result
                        act.saveData.endTime = act.tvEndTime?.text.toString()
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }, hour, minute, false
            )
            timePickerDialog.setTitle(act.getString(R.string.startTime))
            timePickerDialog.show()
        }
    }
}
