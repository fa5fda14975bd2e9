/*
 * Builds its six EditText boxes in code at construction and links them through the boxes list.
 * Each box's TextWatcher and key listener capture their own index, so they can move focus forward
 * after a digit or back on delete. value reads all boxes when it is read, so an empty box adds
 * nothing and the result can be shorter than six.
 */
package com.melnetro.qbeta.otp

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Row of six one-digit boxes for a verification code. Typing a digit moves to the next box and
 * delete on an empty box moves back; value is the digits entered so far, in box order.
 */
class Pinview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val boxes = ArrayList<EditText>()

    val value: String
        get() = boxes.joinToString("") { it.text.toString() }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val size = Utils.getPixels(context, 40)
        val gap = Utils.getPixels(context, 4)
        for (i in 0 until PIN_LENGTH) {
            val box = EditText(context)
            box.gravity = Gravity.CENTER
            box.inputType = InputType.TYPE_CLASS_NUMBER
            // At most one character per box; further keystrokes into a full box are dropped.
            box.filters = arrayOf(InputFilter.LengthFilter(1))
            box.isSingleLine = true
            box.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Clearing a box leaves focus where it is; the last box, index 5, has no next
                    // box to move to.
                    if (!s.isNullOrEmpty() && i < PIN_LENGTH - 1) boxes[i + 1].requestFocus()
                }
            })
            // Acts only on key-down, only when this box is already empty and is not the first: the
            // previous digit is cleared and that box focused, and true stops further handling of
            // the key.
            box.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN
                    && box.text.isEmpty() && i > 0
                ) {
                    boxes[i - 1].text.clear()
                    boxes[i - 1].requestFocus()
                    true
                } else {
                    false
                }
            }
            // Fixed width per box, with gap on both sides.
            val lp = LayoutParams(size, LayoutParams.WRAP_CONTENT)
            lp.setMargins(gap, 0, gap, 0)
            addView(box, lp)
            boxes.add(box)
        }
    }

    fun setTextColor(color: Int) {
        for (box in boxes) box.setTextColor(color)
    }

    private companion object {
        const val PIN_LENGTH = 6
    }
}
