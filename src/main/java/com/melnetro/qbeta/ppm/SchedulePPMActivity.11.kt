package com.melnetro.qbeta.ppm

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.KeyValue
import java.util.ArrayList
import java.util.Collections
import java.util.Objects

class SchedulePPMActivity : BaseActivity() {

    var tvBrand: TextView? = null
    var tvVendor: TextView? = null
    var tvAuditStage: TextView? = null
    private var mactvPos: MultiAutoCompleteTextView? = null
    private var alAllPos = ArrayList<KeyValue>()
    private lateinit var strPos: String
    private var btnSchedule: Button? = null

    var isEditAudit = false

    private fun setMacTv() {
        mactvPos = findViewById(R.id.mactvPos)
        mactvPos!!.threshold = 2
        mactvPos!!.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
        mactvPos!!.onItemClickListener =
            AdapterView.OnItemClickListener { adapterView: AdapterView<*>, _: View?, pos: Int, _: Long ->
                val str = mactvPos!!.text.toString().trim()

                val strText = adapterView.getItemAtPosition(pos).toString()
                val arrPos =
                    str.split(",".toRegex()).toTypedArray()

                //holds the entered values, used to look up their keys
                val arr2 = ArrayList<String>()
                // Tokens keep any spaces the comma tokenizer inserted after a comma, so only an
                // exact match against a KeyValue value contributes its key.
                Collections.addAll(arr2, *arrPos)
                val stringBuilder = StringBuilder()
                for (item in alAllPos) {
                    if (arr2.contains(item.value)) {
                        // strPos is rebuilt on every pick and always ends with a trailing comma
                        // when non-empty; entries with no matching value add nothing.
                        stringBuilder.append(item.key + ",")
                    }
                }
                strPos = stringBuilder.toString()

                //replace any existing value in text and add the current clicked one
                val strPost = "${str.replace("$strText,", "")}$strText"
                val strF = "$strPost,"
                // Captured before setText, so getStyles below receives the text as it was before
                // the clicked entry was normalised into it.
                val trim = mactvPos!!.text.toString().trim { it <= ' ' }
                mactvPos!!.setText(strF)
                mactvPos!!.setSelection(strF.length)

                val brand = findViewById<View>(R.id.tvBrand).contentDescription.toString()
                val vendor = findViewById<View>(R.id.tvVendor).contentDescription.toString()
                // Outside the PM stage, a pick triggers a style lookup immediately; in PM, lookups
                // are driven from the text watcher instead.
                if (!tvAuditStage!!.contentDescription.toString().equals("PM", ignoreCase = true)
                ) {
                    if (Common.isNetworkAvailable(this)) {
                        isEditAudit = false
                        getStyles(trim, brand, vendor)
                    } else {
                        Common.showToast(context, getString(R.string.connected))
                    }
                }
                resetStyles()
                resetColors()
                resetSizes()
                //Hide soft keyboard
                val keyboard =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                keyboard.hideSoftInputFromWindow(mactvPos!!.windowToken, 0)
            }

        mactvPos!!.setOnKeyListener { v: View, keyCode: Int, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val keyboard = Objects.requireNonNull(
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                )
                keyboard.hideSoftInputFromWindow(v.windowToken, 0)
                return@setOnKeyListener true
            }
            false
        }

        // Returning false lets the field still handle the touch normally.
        mactvPos!!.setOnTouchListener(View.OnTouchListener { _: View?, _: MotionEvent? ->
            mactvPos!!.isCursorVisible = true
            false
        })
        mactvPos!!.addTextChangedListener(object : TextWatcher {
            // Holds the text before each edit so onTextChanged can skip changes that leave the
            // text equal, ignoring case, including the setText calls this watcher makes itself.
            var sFieldValue = ""

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
                sFieldValue = s.toString()
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                val brand = tvBrand!!.contentDescription.toString()
                val vendor = tvVendor!!.contentDescription.toString()
                // PM requires only a brand; other stages need both brand and vendor before any
                // lookup or de-duplication runs.
                if (tvAuditStage!!.contentDescription.toString().equals("PM", ignoreCase = true)) {
                    if (brand.equals("", ignoreCase = true)) {
                        return
                    }
                } else if (brand.equals("", ignoreCase = true) ||
                    vendor.equals("", ignoreCase = true)
                ) {
                    return
                }

                if (tvAuditStage!!.contentDescription.toString().equals("PM", ignoreCase = true)) {
                    if (mactvPos!!.adapter != null &&
                        !s.toString().equals(sFieldValue, ignoreCase = true)
                    ) {
                        mactvPos!!.adapter.count
                        // PM style search fires from three characters, while dropdown suggestions
                        // start at two (threshold).
                        if (s.length >= 3 && Common.isNetworkAvailable(this@SchedulePPMActivity)) {
                            isEditAudit = false
                            getPPStyles(brand, s.toString(), false)
                        }
                    }
                }

                //remove duplicate entries once a new entry is completed with a comma
                if (s.toString().endsWith(",") &&
                    !s.toString().equals(sFieldValue, ignoreCase = true)
                ) {
                    if (tvAuditStage!!.contentDescription.toString().equals("PM", ignoreCase = true)) {
                        // Runs 50 ms later, after this change has been applied to the field, so
                        // the rewrite below reads the finished text rather than the mid-edit
                        // state.
                        Handler().postDelayed(
                            {
                                mactvPos!!.text.toString().trim { it <= ' ' }
                                val trim = mactvPos!!.text.toString().trim { it <= ' ' }
                                val arrPos = trim.split(",".toRegex()).toTypedArray()
                                var fString = ""
                                for (i in arrPos.indices) {
                                    // A token is kept only if "token," is not already in the
                                    // result, compared case-insensitively. For example,
                                    // "A1,b2,a1," becomes "A1,b2,". The check is a substring
                                    // match, so a token that is the tail of an earlier one, such
                                    // as "1" after "A1", is dropped too.
                                    if (!fString.toLowerCase().contains("${arrPos[i].toLowerCase()},")) {
                                        fString += arrPos[i] + ","
                                    }
                                }
                                mactvPos!!.setText(fString)
                                mactvPos!!.setSelection(fString.length)

                                if (Common.isNetworkAvailable(this@SchedulePPMActivity)) {
                                    // The flag is set only when a network is available.
                                    isComma = true
                                    isEditAudit = false
                                } else {
                                    Common.showToast(
                                        context,
                                        getString(R.string.connected)
                                    )
                                }
                                resetStyles()
                                resetColors()
                                resetSizes()
                            }, 50
                        )
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    private fun scheduleAudit() {
        btnSchedule!!.setOnClickListener { view -> onScheduleAuditClick(this, view) }
    }
}
