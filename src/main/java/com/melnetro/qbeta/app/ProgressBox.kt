/*
 * Shows a modal progress dialog. It inflates progress_view, optionally sets the title, tints the
 * card and spinner, and shows the result in a CustomDialog. The dialog is stored in the dialog
 * field, so the caller can dismiss it later; each show call replaces the stored reference. The
 * context must be an Activity, or the cast throws ClassCastException.
 */
package com.melnetro.qbeta.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import com.melnetro.qbeta.R

class ProgressBox {

    fun show(context: Context) : Dialog {
        return show(context, null)
    }

    fun show(context: Context, title: CharSequence?) : Dialog {
        val act = context as Activity
        val inflater = act.layoutInflater
        val dialogView = inflater!!.inflate(R.layout.progress_view, null)

        // With a null title, the title view keeps the text from the layout.
        if (null != title) {
            val cpTitle = dialogView.findViewById<TextView>(R.id.cp_title)
            cpTitle.text = title
        }

        val cpCardView = dialogView.findViewById<CardView>(R.id.cp_cardview)

        cpCardView.setCardBackgroundColor(Color.parseColor("#454545"))

        val mProgressBar = dialogView.findViewById<ProgressBar>(R.id.cp_pbar)

        val prgsBar = mProgressBar as ProgressBar
        val drawable = prgsBar.indeterminateDrawable
        val color = ResourcesCompat.getColor(act.resources, R.color.colorGreen, null)
        setColorFilter(drawable, color)

        val wTitle = dialogView.findViewById<TextView>(R.id.cp_title)
        wTitle.setTextColor(Color.WHITE)

        dialog = CustomDialog(context)
        dialog.setContentView(dialogView)
        dialog.show()
        return dialog
    }

    class CustomDialog(context: Context): Dialog(context, R.style.CustomDialogTheme) {
        init {
            window?.decorView?.rootView?.setBackgroundResource(R.color.dialogBg)
            // Returns the insets with system window insets consumed, so views inside the decor
            // view do not receive them.
            window?.decorView?.setOnApplyWindowInsetsListener { _, insets ->
                insets.consumeSystemWindowInsets()
            }
        }
    }

    /**
     * Reading this before the first show call throws UninitializedPropertyAccessException.
     */
    lateinit var dialog: CustomDialog

    private fun setColorFilter(drawable: Drawable, color: Int) {
        // BlendModeColorFilter is only available from API 29
        if (Build.VERSION.SDK_INT >= 29) {
            // SRC_ATOP paints the colour only where the drawable is already opaque, so the
            // spinner's shape keeps its alpha while taking the green colour.
            drawable.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else drawable.setColorFilter(
            color,
            PorterDuff.Mode.SRC_ATOP)
    }
}
