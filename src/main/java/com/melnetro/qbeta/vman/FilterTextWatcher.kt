/*
 * Passes every edit to the owning vOverallStatsActivity's filter as a String on each change; the
 * before and after callbacks do nothing.
 */
package com.melnetro.qbeta.vman

import android.text.Editable
import android.text.TextWatcher

class FilterTextWatcher(private val activity: vOverallStatsActivity) : TextWatcher {
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        activity.filter(s.toString())

    }

    override fun afterTextChanged(s: Editable) {}
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
}
