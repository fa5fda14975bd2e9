/*
 * Spinner adapter for KeyValue items that uses the spinner layout and restyles every dropdown row
 * with theme colours.
 */
package com.melnetro.qbeta

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.melnetro.qbeta.app.KeyValue

class MeasurementMultipleSizesSizesAdapter(private val activity: MeasurementMultipleSizesActivity) : ArrayAdapter<KeyValue>(activity, R.layout.spinner) {
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Passing null instead of convertView builds a fresh row each time rather than recycling
        // one.
        val dropdown = super.getDropDownView(position, null, parent)
        // The cast below assumes the spinner layout's root view is a TextView.
        dropdown.setBackgroundColor(activity.getColor(R.color.colorThemeBottom))
        (dropdown as TextView).setTextColor(activity.getColor(R.color.tabColor))
        return dropdown
    }
}
