/*
 * Reacts to a selection on one card's conformity spinner. A non-empty selected key marks the
 * activity as failed when the product list holds exactly one child, and is also stored as the card
 * number's content description.
 */
package com.melnetro.qbeta

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.melnetro.qbeta.app.KeyValue
import kotlin.jvm.internal.Ref

class ProductConformitySpinnerListener(val alProductConformity: Ref.ObjectRef<ArrayAdapter<KeyValue>>, val spnrConformity:Spinner, val llProdList:LinearLayout, val activity:ProductConformityActivity, val itemView:CardView) : AdapterView.OnItemSelectedListener {

    override fun onNothingSelected(arg0: AdapterView<*>?) {

    }

    override fun onItemSelected(av: AdapterView<*>?, v: View?, pos: Int, row: Long) {
        // Reads the adapter item at the spinner's current selection rather than the pos argument;
        // a null item or null key throws.
        val key = alProductConformity.element.getItem(spnrConformity.selectedItemPosition)!!.key!!
        if(!key.equals("", true) && llProdList.childCount == 1)
            activity.setFail()

        if(!key.equals("", true))
            itemView.findViewById<TextView>(R.id.tvNo).contentDescription =  key
    }

}
