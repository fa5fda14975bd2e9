/*
 * Styles the drop-down rows of a KeyValue spinner. Each row gets its background and text colours
 * from the activity's resources, and the collapsed spinner view is left unstyled.
 */
package com.melnetro.qbeta

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.melnetro.qbeta.app.KeyValue

class ChecklistDropDownAdapter2 (private val activity: WorkmanshipChecklistActivity) : ArrayAdapter<KeyValue>(activity, R.layout.spinner_light) {

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {

        // The recycled view is ignored, so a new row is built on every call. The TextView cast
        // holds only while the spinner_light layout's root is a TextView.
        val v = super.getDropDownView(position, null, parent)
        v.setBackgroundColor(
            activity.getColor(
                R.color.colorThemeBottom
            )
        )

        (v as TextView).setTextColor(
            activity.getColor(
                R.color.tabColor
            )
        )
        return v
    }
}
