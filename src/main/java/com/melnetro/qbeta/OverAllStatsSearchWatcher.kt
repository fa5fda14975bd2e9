/*
 * Passes the full current search text to the activity's filter on every text change; the before
 * and after hooks do nothing.
 */
package com.melnetro.qbeta

import android.text.Editable
import android.text.TextWatcher

class OverAllStatsSearchWatcher(private val activity: OverAllStatsActivity) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // The whole text is sent, not just the changed range given by start and count.
        activity.filter(s.toString())
    }
}
