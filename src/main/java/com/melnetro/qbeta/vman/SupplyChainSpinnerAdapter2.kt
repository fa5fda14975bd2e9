/*
 * Adapts KeyValue items for a spinner and styles every drop-down row with the spnrColor
 * background.
 */
package com.melnetro.qbeta.vman

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.KeyValue

class SupplyChainSpinnerAdapter2(private val activity: vSupplyChainActivity) : ArrayAdapter<KeyValue>(activity, R.layout.spinner)
{
    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View
    {
        // Because convertView is replaced by null, no recycled row is reused.
        val view = super.getDropDownView(position, null, parent)
        view.setBackgroundColor(activity.getColor(R.color.spnrColor))
        view as TextView
        view.setTextColor(activity.getColor(R.color.tabColor))

        return view
    }
}
