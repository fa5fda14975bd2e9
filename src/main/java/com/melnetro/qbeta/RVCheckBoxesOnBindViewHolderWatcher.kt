/*
 * Keeps a line item's quantity in step with edits to its lot-size field in the list row at the
 * given position. After each edit the field's text is written into the matching object of the
 * activity's jaQuantities JSON array, and then into the matching alData entry. The JSON array is
 * matched by Id when sAuditCode is empty and by Index otherwise. Each edit also reinstalls touch
 * and key listeners on the field: a touch makes it focusable and focused, and an Enter key-up
 * drops focus and hides the keyboard.
 */
package com.melnetro.qbeta

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager

import com.melnetro.qbeta.app.Information

class RVCheckBoxesOnBindViewHolderWatcher(
    private val activity: SelectLineItemsActivity,
    private val boxes: SelectLineItemsActivity.RVCheckBoxes,
    private val position: Int,
    private val holder: SelectLineItemsActivity.RVCheckBoxes.ViewHolder
) : TextWatcher {

    override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
    }

    override fun afterTextChanged(p0: Editable) {
        try {
            // This return leaves the whole method, not just the try block, so while the flag is
            // set the JSON array, the listeners and alData are all left untouched.
            if(activity.isSelectAll1) {
                return
            }
            // An empty audit code (compared ignoring case) selects matching by Id; any other value
            // matches by Index. The break means only the first matching object is updated.
            if (activity.sAuditCode.equals("", true)) {
                for (i in 0 until activity.jaQuantities.length()) {
                    if (activity.jaQuantities.getJSONObject(i).getString("Id")
                            .equals(boxes.aData[position].lineItemId, true)
                    ) {
                        activity.jaQuantities.getJSONObject(i)
                            .put("Quantity", holder.etLotSize.text.toString())
                        break
                    }
                }
            } else {
                for (i in 0 until activity.jaQuantities.length()) {
                    if (activity.jaQuantities.getJSONObject(i).getString("Index")
                            .equals(boxes.aData[position].index, true)
                    ) {
                        activity.jaQuantities.getJSONObject(i)
                            .put("Quantity", holder.etLotSize.text.toString())
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("exception13", e.toString())
            e.printStackTrace()
        }
        // Setting the listener on every text change replaces the previous one rather than stacking
        // them; returning false lets the touch go on to the field's normal handling.
        holder.etLotSize.setOnTouchListener { _, _ ->
            holder.etLotSize.isFocusable = true
            holder.etLotSize.requestFocus()
            holder.etLotSize.requestFocusFromTouch()
            false
        }
        // Only Enter on key-up is consumed; every other key event returns false and reaches the
        // field.
        holder.etLotSize.setOnKeyListener { view, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                holder.etLotSize.isFocusable = false
                val imm: InputMethodManager = activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                return@setOnKeyListener true
            }
            false
        }
        // alData is matched by index whatever the audit code is, and the raw text is stored, so an
        // empty field stores an empty string.
        for (i in activity.alData.indices) {
            if (activity.alData[i].index == boxes.aData[position].index) {
                Log.e(
                    "orderQty11",
                    activity.alData[i].quantity + " : " + holder.etLotSize.text.toString() + " : " + activity.alData[i].lineItemId
                )
                activity.alData[i].quantity = holder.etLotSize.text.toString()
                break
            }
        }
    }

    override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
    }
}
