/*
 * When a spinner entry with a non-empty key is chosen, copies its value into the caption field,
 * swaps the spinner card for the caption row, focuses the field and resets the spinner.
 */
package com.melnetro.qbeta

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner

import com.melnetro.qbeta.app.KeyValue

import kotlin.jvm.internal.Ref

internal class CaptionSpinnerItemSelectedListener(
    private val alCaption: Ref.ObjectRef<ArrayAdapter<KeyValue>>,
    private val spnrCaption: Spinner,
    private val activity: AdditionalImagesCaptionActivity
) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(av: AdapterView<*>?, v: View?, pos: Int, row: Long) {
        // Uses the spinner's current selection, not pos, and reads the adapter through the Ref
        // each time.
        val item = alCaption.element.getItem(spnrCaption.selectedItemPosition)
        val caption: String = item?.value!!
        val key: String = item!!.key!!
        // A real caption (non-empty key) is copied into the editable field and the spinner is reset
        if(!key.equals("", true)){
            activity.findViewById<View>(R.id.llCaption).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.cvSpnr).visibility = View.GONE
            activity.findViewById<EditText>(R.id.etCaption).setText(caption)
            activity.findViewById<EditText>(R.id.etCaption).requestFocus()
            activity.findViewById<EditText>(R.id.etCaption).setSelection(caption.length)
            // Reselecting entry 0 can fire this listener again, which does nothing if that entry's
            // key is empty.
            spnrCaption.setSelection(0)
        }
    }

    override fun onNothingSelected(arg0: AdapterView<*>?) {}
}
