/*
 * Text watcher that stores the field's current text in item.comments after every change and logs
 * it. It reads the view from the Ref at that moment, which must be set by then, or !! throws.
 */
package com.melnetro.qbeta.ppm

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import kotlin.jvm.internal.Ref

class ProductSafetyActivityEventCall9 (private val item: ProductSafetyActivity.ProductSafetyM,private val etCC: Ref.ObjectRef<EditText?>) :
     TextWatcher {
    override fun   afterTextChanged(s: Editable) {
        item.comments = etCC.element!!.text.toString()
        Log.e("Comments ",item.comments!!)
    }

    override fun   onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun   beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
}
