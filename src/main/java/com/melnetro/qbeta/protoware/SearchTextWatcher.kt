/*
 * Forwards each change to a search field's text to the report details screen's filter; the before
 * and after hooks do nothing.
 */
package com.melnetro.qbeta.protoware

import android.text.Editable
import android.text.TextWatcher

internal class SearchTextWatcher(private val details: pQaReportDetails) :
    TextWatcher {
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        details.filter(s.toString())
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(s: Editable) {

    }


}
