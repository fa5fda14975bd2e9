package com.melnetro.qbeta

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits

/**
 * Bottom sheet listing the audit's measurement sets. Tapping one reports it as KeyValue(set id,
 * set name) and closes the sheet; isEmpty is true when the audit has no size specs for that set.
 */
class MultipleMeasurementSizeBottomSheet(
    private val auditData: Audits? = null,
    private val callback: MMSCallback? = null
) : BottomSheetDialogFragment() {

    interface MMSCallback {
        fun onMMSSelect(keyValue: KeyValue, isEmpty: Boolean)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet that the system re-creates after a rotation or a process restore comes back
        // without the audit and the screen's callback, so it closes and the set is picked again.
        if (callback == null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        list.setPadding(0, pad / 2, 0, pad)

        val title = TextView(context)
        title.text = getString(R.string.mms).replace(":", "")
        title.textSize = 18f
        title.setTypeface(null, Typeface.BOLD)
        title.setPadding(pad, pad / 2, pad, pad / 2)
        list.addView(title)

        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        for (set in auditData?.measurementSets.orEmpty()) {
            val row = TextView(context)
            row.text = set.name
            row.textSize = 16f
            row.setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4)
            row.setBackgroundResource(outValue.resourceId)
            row.setOnClickListener {
                val isEmpty = auditData?.sizeSpecs.orEmpty().none { it.setId == set.id }
                callback?.onMMSSelect(KeyValue(set.id.toString(), set.name.orEmpty()), isEmpty)
                dismiss()
            }
            list.addView(row)
        }
        val scroll = ScrollView(context)
        scroll.addView(list)
        return scroll
    }
}
