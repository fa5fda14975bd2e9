package com.melnetro.qbeta.ppm

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.CustomCheckBox
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class SchedulePPMActivity : BaseActivity() {
    private var tvAuditDate: TextView? = null
    private var tvProductionLine: TextView? = null
    private var tvStartTime: TextView? = null
    private var tvEndTime: TextView? = null
    private var llVendorUnit: LinearLayout? = null
    private val SELECT_LINES: Int
    private val alLines = ArrayList<KeyValue>()
    private var sampleSizeTime = 0
    private var lTime: Long = 0
    private var customCheckBoxColors: CustomCheckBox? = null
    private var customCheckBoxStyles: CustomCheckBox? = null
    private var elSizes: ExpandableLayout? = null
    private var isSelectedAllColors = false
    private var isSelectedAllStyles = false
    private var ivSizes: ImageView? = null
    private var tvColors: TextView? = null
    private var tvStyles: TextView? = null
    private val checkSizes = booleanArrayOf(false)
    private val checkCCColors = booleanArrayOf(false)
    private val checkCCStyles = booleanArrayOf(false)
    private var alSizes = ArrayList<KeyValue>()
    private var alStyles = ArrayList<KeyValue>()
    private var alColors = ArrayList<KeyValue>()
    private val checkedDataColors = ArrayList<String>()
    private val checkedDataStyles = ArrayList<String>()

    private fun selectSizesAll(keyValue: KeyValue) {
        findViewById<View>(R.id.cbCheck).setOnClickListener { v ->
            setFocusable()
            selectSizesData(keyValue, true)
        }
    }

    private fun selectStylesData(keyValue: KeyValue, isSelectAll: Boolean) {
        if (isSelectAll) {
            // checkCCStyles[0] holds the select-all state, so each click alternates between
            // checking every style and clearing all.
            if (!checkCCStyles[0]) {
                checkedDataStyles.clear()
                for (in1 in alStyles.indices) {
                    checkedDataStyles.add(alStyles[in1].key!!)
                }

                isSelectedAllStyles = true
                customCheckBoxStyles!!.setChecked(true)
                checkCCStyles[0] = true
            } else {
                checkedDataStyles.clear()
                isSelectedAllStyles = false
                customCheckBoxStyles!!.setChecked(false)
                checkCCStyles[0] = false
            }

        }
        val `val` = StringBuilder()
        val key = StringBuilder()
        var out = ""
        var out2 = ""
        for (in2 in checkedDataStyles.indices) {
            for (e in alStyles) {
                // Keys are matched case-insensitively; a checked key with no entry in alStyles
                // adds nothing to the text.
                if (checkedDataStyles[in2].equals(e.key, ignoreCase = true)) {
                    `val`.append(e.value).append(", ")
                    key.append(e.key).append(",")


                    break
                }

            }

        }
        // Selecting every style one by one also sets the select-all state, so the next select-all
        // click clears the list.
        if (checkedDataStyles.size == alStyles.size) {
            isSelectedAllStyles = true
            customCheckBoxStyles!!.setChecked(true)
            checkCCStyles[0] = true
        }

        // With nothing checked both builders are empty and substring(0, -1) throws; the catch
        // leaves out empty, so the placeholder text below is shown.
        try {
            // Trims the trailing "," so contentDescription holds keys like "a,b".
            out2 = key.toString().substring(0, key.toString().length - 1)
            out = `val`.toString()
            // Drops the trailing ", " separator from the display text.
            out = out.substring(0, out.length - 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        tvStyles!!.text = out
        tvStyles!!.contentDescription = out2
        if (out == "")
            tvStyles!!.text = getString(R.string.selectStyles)
        // Styles come before colors, so a style change rebuilds the color data, and the color step
        // in turn rebuilds sizes.
        setStyleAdapter(keyValue)
        setColorsData(keyValue)
    }


    private fun selectStyleAll(keyValue: KeyValue) {
        findViewById<View>(R.id.cbStyleAll).setOnClickListener { v ->
            setFocusable()
            selectStylesData(keyValue, true)
        }
    }

    private fun selectColorsData(keyValue: KeyValue, isSelectAll: Boolean) {
        if (isSelectAll) {
            // Alternates like the styles toggle: the first click checks all colors, the next
            // clears them.
            if (!checkCCColors[0]) {
                checkedDataColors.clear()
                isSelectedAllColors = true
                customCheckBoxColors!!.setChecked(true)
                for (in1 in alColors.indices) {
                    checkedDataColors.add(alColors[in1].key!!)
                }
                checkCCColors[0] = true
            } else {
                checkedDataColors.clear()
                isSelectedAllColors = false
                customCheckBoxColors!!.setChecked(false)
                checkCCColors[0] = false
            }

        }
        val `val` = StringBuilder()
        val key = StringBuilder()
        var out = ""
        var out2 = ""
        for (in2 in checkedDataColors.indices) {
            for (e in alColors) {
                if (checkedDataColors[in2].equals(e.key, ignoreCase = true)) {
                    `val`.append(e.value).append(", ")
                    key.append(e.key).append(",")


                    break
                }

            }

        }
        // Mirrors the style rule: a full manual selection turns the select-all box on.
        if (checkedDataColors.size == alColors.size) {
            isSelectedAllColors = true
            customCheckBoxColors!!.setChecked(true)
            checkCCColors[0] = true
        }
        // With no colors checked substring throws on the empty builders and out stays empty, which
        // shows the placeholder.
        try {
            out2 = key.toString().substring(0, key.toString().length - 1)
            out = `val`.toString()
            out = out.substring(0, out.length - 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        tvColors!!.text = out
        tvColors!!.contentDescription = out2
        if (out == "")
            tvColors!!.text = getString(R.string.selectColors)
        // Rebuilds sizes after colors change, since sizes follow from the chosen colors.
        setColorsAdapter(keyValue)
        setSizesData(keyValue)
    }

    private fun selectColorsAll(keyValue: KeyValue) {
        findViewById<View>(R.id.cbCheckColors).setOnClickListener { v ->
            setFocusable()
            selectColorsData(keyValue, true)
        }
    }

    override fun eventCall() {
        findViewById<View>(R.id.llSizes).setOnClickListener { v ->
            setFocusable()
            // Sizes can only open once a color choice has filled alSizes; otherwise a toast asks
            // for colors first.
            if (alSizes.size > 0) {
                // checkSizes[0] records whether the list is open; the arrow turns 180 degrees when
                // open and back to 0 when closed.
                if (!checkSizes[0]) {
                    ivSizes!!.animate().rotation(180.toFloat()).start()
                    elSizes!!.expand(true)
                    checkSizes[0] = true
                } else {
                    ivSizes!!.animate().rotation(0.toFloat()).start()
                    elSizes!!.collapse(true)
                    checkSizes[0] = false
                }
            } else {
                Common.showToast(context, getString(R.string.selectColorsFirst))
            }
        }



        findViewById<View>(R.id.llProductionLine).setOnClickListener { v ->
            setFocusable()

            // Lines exist only after a vendor, or a vendor unit when that row is shown, has been
            // chosen; the toast names whichever is missing.
            if (alLines.size > 0) {

                gotoSelectionScreen(alLines, tvProductionLine!!.contentDescription.toString(), getString(R.string.selectProductionLine), SELECT_LINES)
            } else {
                if (llVendorUnit!!.visibility == View.VISIBLE) {
                    Common.showToast(context, getString(R.string.selectVendorUnitFirst))
                } else {
                    Common.showToast(context, getString(R.string.selectVendorFirst))

                }

            }

        }

        findViewById<View>(R.id.rlAuditDate).setOnClickListener { v ->
            setFocusable()
            val userProfile = Common.getLoginData(context)
            // Sets the process default locale to the resource locale before the picker is built.
            Locale.setDefault(resources.configuration.locale)
            val cal = Calendar.getInstance(Locale(userProfile.data!!.loginData!!.user!!.language))
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)
            DatePickerDialog(this,
                    R.style.DialogTheme,
                    { view, year, monthOfYear, dayOfMonth ->
                        tvAuditDate!!.text = year.toString() + "-" + convertString(monthOfYear + 1) + "-" + convertString(dayOfMonth)
                    }, year, month, day).show()
        }

        findViewById<View>(R.id.rlStart).setOnClickListener { v ->
            setFocusable()
            val userProfile = Common.getLoginData(context)
            Locale.setDefault(resources.configuration.locale)
            // Captured once per click, so the offset is measured against when the picker opened,
            // not when the time was set.
            val currentTimeMillis = System.currentTimeMillis()
            val cal = Calendar.getInstance(Locale(userProfile.data!!.loginData!!.user!!.language))
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            val minute = cal.get(Calendar.MINUTE)
            val timePickerDialog = TimePickerDialog(this,
                    R.style.DialogTheme,
                    { view, hourOfDay, minute ->
                        tvStartTime!!.text = convertString(hourOfDay).toString() + ":" + convertString(minute)
                        // The pattern has no date part, so each parse yields that wall-clock time
                        // on the epoch day; it is formatted and read back in the default time
                        // zone.
                        val df = SimpleDateFormat("HH:mm")
                        try {
                            this.lTime = TimeUnit.MINUTES.toMillis(this.sampleSizeTime.toLong()) + currentTimeMillis
                            val dateStart = df.parse(tvStartTime!!.text.toString())
                            val dateNow = df.parse(df.format(java.util.Date(currentTimeMillis)))
                            // End time is the chosen start time plus sampleSizeTime minutes
                            val calcul = (dateStart.time - dateNow.time) + this.lTime

                            // Only hours and minutes are shown, so an end time past midnight
                            // wraps, for example 23:30 plus 45 minutes shows 00:15.
                            tvEndTime!!.text = df.format(java.util.Date(calcul))
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }, hour, minute, false)
            timePickerDialog.setTitle(getString(R.string.startTime))
            timePickerDialog.show()
        }
    }
}
