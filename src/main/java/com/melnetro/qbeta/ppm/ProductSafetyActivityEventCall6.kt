/*
 * Text watcher that copies a field's text into item.answer after each edit and logs it. The
 * EditText is read through the Ref when the change fires, so the Ref must hold the view by then or
 * the !! throws.
 */
package com.melnetro.qbeta.ppm

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import kotlin.jvm.internal.Ref

class ProductSafetyActivityEventCall6 (private val item: ProductSafetyActivity.ProductSafetyM,private val etTF: Ref.ObjectRef<EditText?>): TextWatcher{
    override fun   afterTextChanged(s: Editable) {
        item.answer = etTF.element!!.text.toString()
        Log.e("Anser saved ", item.answer!!)
    }

    override fun   onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun   beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
}
