package com.melnetro.qbeta

import android.content.Intent
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.melnetro.qbeta.Common.Companion.isNetworkAvailable
import com.melnetro.qbeta.Common.Companion.showToast
import com.melnetro.qbeta.app.KeyValue
import java.util.Locale
import java.util.Objects

class ScheduleLineActivity : BaseActivity() {
    var tvBrand: TextView? = null
    var tvAuditStage: TextView? = null
    var tvVendor: TextView? = null

    var isComma = false
    var isEditAudit = false
    private var alAllPos = ArrayList<KeyValue>()

    var strPos = ""
    var kvStyles: KeyValue? = null

    private var mactvPos: MultiAutoCompleteTextView? = null

    private var btnSchedule: Button? = null
    private var etProductionLine: EditText? = null

    /**
     * Pads single-digit values to two characters, for example 7 becomes "07" and 12 stays "12". A
     * negative value also gets "0" prepended, so -3 becomes "0-3".
     */
    private fun convertString(input: Int): String {
        return if (input >= 10) {
            "" + input
        } else "0$input"
    }

    private fun setFocusable() {
        mactvPos?.setCursorVisible(false)
        etProductionLine?.setFocusable(false)
    }

    private fun gotoSelectionScreen(
        alist: ArrayList<KeyValue>, s_value: String,
        s_name: String, selector: Int
    ) {
        val i = Intent(applicationContext, SearchableListActivity::class.java)
        i.putParcelableArrayListExtra("List", alist)
        i.putExtra("Selected", s_value)
        i.putExtra("name", s_name)
        i.putExtra("Schedule", "Y")
        startActivityForResult(i, selector)
    }

    private fun setMacTv() {
        mactvPos = findViewById<MultiAutoCompleteTextView>(R.id.mactvPos)

        // Suggestions appear after two characters. The CommaTokenizer lets the field hold several
        // comma-separated values.
        mactvPos?.setThreshold(2)
        mactvPos?.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
        mactvPos?.setOnItemClickListener { av, arg1, pos, arg3 ->
            val sPo = mactvPos?.text.toString().trim { it <= ' ' }
            val name = av.getItemAtPosition(pos).toString()
            val arr = sPo.split(",".toRegex()).toTypedArray()

            val list = java.util.ArrayList<String?>()
            list.addAll(mutableListOf(*arr))
            val sbKeys = StringBuilder()
            // strPos is rebuilt from every value present in the field, not just the clicked one.
            // It holds the keys of all matching alAllPos entries, each followed by a comma, and is
            // empty when none match.
            for (i in alAllPos) {
                if (list.contains(i.value)) {
                    sbKeys.append("${i.key},")
                }
            }

            strPos = sbKeys.toString()
            saveData.styleId = strPos

            val finalUser = sPo.replace("$name,", "")
            val temp = "$finalUser$name,"

            mactvPos?.setText("${temp}")
            mactvPos?.setSelection(temp.length)

            try {
                // kvStyles!! throws when no style is set. The catch swallows that throw so the
                // rest of the click handling still runs.
                setMMSData(kvStyles!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Outside the "PM" audit stage, changing the selected values clears the size and MMS
            // selections that depend on them.
            if (!tvAuditStage?.contentDescription.toString()
                    .equals("PM", ignoreCase = true)
            ) {
                resetSizes()
                resetMMS()
            }

            val imm: InputMethodManager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(mactvPos?.windowToken, 0)
        }
        mactvPos?.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                Objects.requireNonNull(imm).hideSoftInputFromWindow(v.windowToken, 0)

                val sPo = mactvPos?.text.toString().trim { it <= ' ' }
                val sPos = mactvPos?.text.toString().trim { it <= ' ' }
                    .split(",".toRegex()).toTypedArray()
                var temp = ""

                for (i in sPos.indices) {
                    if (!temp.lowercase(Locale.getDefault())
                            .contains("${sPos[i].lowercase(Locale.getDefault())},")
                    ) {
                        temp += "${sPos[i]},"
                    }
                }

                var isStyle = false

                // The key lookup splits the raw text sPo, not the de-duplicated temp. Duplicate
                // tokens cannot add duplicate keys, because each alAllPos entry appends at most
                // once.
                val arr = sPo.split(",".toRegex()).toTypedArray()

                val list = java.util.ArrayList<String?>()
                list.addAll(mutableListOf(*arr))
                val sbKeys = StringBuilder()
                val sbValues = StringBuilder()
                // The outer loop runs over alAllPos, so keys and values come out in alAllPos
                // order, not typed order. The inner break stops one entry from being added twice
                // when the text repeats it.
                for (i in alAllPos) {
                    for (j in list) {
                        // Matching here ignores case, while the item-click and comma paths use
                        // list.contains, which is case-sensitive. A token typed in a different
                        // case only resolves to a key on Enter.
                        if (i.value.equals(j, true)) {
                            sbKeys.append("${i.key},")
                            sbValues.append("${i.value},")
                            isStyle = true
                            break
                        }
                    }
                }

                Log.e("styleValue", "$isStyle sbKeys: $sbKeys sbValues: $sbValues sPo: $sPo sPos: $sPos temp: $temp")

                // When any token matched, the field is rewritten to the canonical values only, and
                // unmatched tokens are dropped. When nothing matched, the field is cleared and
                // then cleared again 50 ms later.
                if (isStyle) {
                    mactvPos?.setText(sbValues.toString())
                    mactvPos?.setSelection(sbValues.toString().length)
                } else {
                    mactvPos?.text?.clear()
                    mactvPos?.setSelection(0)
                    Handler().postDelayed({ mactvPos?.setText("") }, 50)
                }

                this.strPos = sbKeys.toString()
                saveData.styleId = strPos

                try {
                    setMMSData(kvStyles!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // resetLineItems runs only when the network is available. Without it, the style id
                // is still saved but only a toast is shown.
                if (isNetworkAvailable(this)) {
                    isComma = true
                    isEditAudit = false
                    resetLineItems()
                } else {
                    showToast(context, getString(R.string.connected))
                }
                // Returning false leaves the Enter key event unconsumed, so the view still gets
                // its default handling after this listener.
                return@setOnKeyListener false
            }
            false
        }
        mactvPos?.setOnTouchListener { view, motionEvent ->
            mactvPos?.setCursorVisible(true)
            false
        }
        mactvPos?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                val llBrand = findViewById<LinearLayout>(R.id.llBrand1)
                val scrollView = findViewById<NestedScrollView>(R.id.scrollView)
                scrollView.smoothScrollTo(0, llBrand!!.bottom + 5)
            }
        }
        mactvPos?.addTextChangedListener(object : TextWatcher {
            var sFieldValue = ""

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                sFieldValue = s.toString()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val brand = tvBrand?.contentDescription.toString()
                val vendor = tvVendor?.contentDescription.toString()

                // Outside the "PM" stage, both brand and vendor must be non-empty before anything
                // reacts to typing. In the "PM" stage only brand is needed.
                if ((if (!tvAuditStage?.contentDescription.toString()
                        .equals("PM", ignoreCase = true)
                ) !brand.equals(
                        "",
                        ignoreCase = true
                    ) && !vendor.equals("", ignoreCase = true) else !brand.equals(
                        "",
                        ignoreCase = true
                    ))
                ) {
                    if (tvAuditStage?.contentDescription.toString()
                            .equals("PM", ignoreCase = true) && mactvPos?.adapter != null
                    ) {
                        // A style fetch starts only when the text really changed, the adapter
                        // holds no items, and at least 3 characters are typed. The field and the
                        // saved style id are then cleared, and that setText re-enters this watcher
                        // with empty text.
                        if (!s.toString().equals(sFieldValue, ignoreCase = true) && mactvPos!!.adapter.count == 0
                            && s.length >= 3
                        ) {
                            if (isNetworkAvailable(this@ScheduleLineActivity)) {
                                isEditAudit = false
                                getPPStyles(brand, s.toString())
                                strPos = ""
                                saveData.styleId = ""
                                mactvPos?.setText("")
                            }
                        }
                    }
                    // A trailing comma marks a finished token. The check against sFieldValue skips
                    // the callback caused by the setText below, which keeps the same text and
                    // would otherwise loop.
                    if (s.toString().endsWith(",") && !s.toString().equals(sFieldValue, ignoreCase = true)) {
                        if (!tvAuditStage?.contentDescription.toString()
                                .equals("PM", ignoreCase = true)
                        ) {
                            // Posting with delay 0 moves the setText out of onTextChanged, because
                            // editing the text inside its own change callback is unsafe.
                            Handler().postDelayed({
                                val sPo = mactvPos?.text.toString().trim { it <= ' ' }
                                val sPos = mactvPos?.text.toString().trim { it <= ' ' }
                                    .split(",".toRegex())
                                    .toTypedArray()
                                var temp = ""

                                // temp keeps only the first occurrence of each token, compared
                                // case-insensitively. For example "a,B,A" becomes "a,B,". The
                                // check uses a substring test on "token,", so "b," also counts as
                                // present when temp already holds "ab,".
                                for (i in sPos.indices) {
                                    if (!temp.lowercase(Locale.getDefault())
                                            .contains("${sPos[i].lowercase(Locale.getDefault())},")
                                    ) {
                                        temp += "${sPos[i]},"
                                    }
                                }
                                mactvPos?.setText(temp)
                                mactvPos?.setSelection(temp.length)

                                val arr = sPo.split(",".toRegex())
                                    .toTypedArray()

                                val list = java.util.ArrayList<String?>()
                                list.addAll(mutableListOf(*arr))
                                val sbKeys = StringBuilder()
                                for (i in alAllPos) {
                                    if (list.contains(i.value)) {
                                        sbKeys.append("${i.key},")
                                    }
                                }

                                strPos = sbKeys.toString()
                                saveData.styleId = strPos
                                Log.e("strPosssss5", strPos + " : ")

                                try {
                                    setMMSData(kvStyles!!)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                if (isNetworkAvailable(this@ScheduleLineActivity)) {
                                    isComma = true
                                    isEditAudit = false
                                    resetLineItems()
                                } else {
                                    showToast(context, getString(R.string.connected))
                                }
                            }, 0)
                        }
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    private fun scheduleAudit() {
        btnSchedule?.setOnClickListener {
        }
    }
}
