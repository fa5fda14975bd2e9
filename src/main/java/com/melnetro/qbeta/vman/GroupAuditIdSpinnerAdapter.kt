/*
 * A spinner adapter of KeyValue items that recolours each drop-down row with the activity's
 * spinner background and tab text colours.
 */
package com.melnetro.qbeta.vman

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.KeyValue

@Suppress("NAME_SHADOWING")
class GroupAuditIdSpinnerAdapter(private val activity: vScheduleActivity): ArrayAdapter<KeyValue>(activity, R.layout.spinner) {

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // With null in place of convertView, no row is recycled. The TextView cast depends on the
        // spinner layout being a single TextView.
        val view = super.getDropDownView(position, null, parent)
        view.setBackgroundColor(activity.getColor(R.color.spnrColor))
        (view as TextView).setTextColor(activity.getColor(R.color.tabColor))
        return view
    }
}
