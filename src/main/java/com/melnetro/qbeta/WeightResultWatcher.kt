/*
 * Recalculates the activity's weight result on every text change in the watched field, except when
 * the activity is in report mode.
 */
package com.melnetro.qbeta

import android.text.Editable
import android.text.TextWatcher

/**
 * Keeps the activity so that each keystroke reaches its setWeightResult.
 */
class WeightResultWatcher(private val activity: WeightConformityDetailsActivity) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (activity.isReport) return
        activity.setWeightResult()
    }
}
