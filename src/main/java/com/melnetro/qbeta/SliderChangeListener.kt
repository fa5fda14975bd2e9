/*
 * Routes a seek bar's progress into the checklist activity. The setter is picked by the stage name
 * held in param, and the value is also shown as a percentage in an EditText. Values are pushed on
 * every change, while saving waits until a drag ends.
 */
package com.melnetro.qbeta

import android.widget.EditText
import android.widget.SeekBar
import kotlin.jvm.internal.Ref

internal class SliderChangeListener(
    private val param: String,
    private val activity: WorkmanshipChecklistActivity,
    private val etSlider: Ref.ObjectRef<EditText>
) :
    SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Names are matched ignoring case. A param that matches no name updates only the text
        // field.
        if (param.equals("Knitted", ignoreCase = true)) {
            // Knitted and Dyed take the number itself. The other stages receive the progress as a
            // string.
            activity.setIKnitted(progress)
        } else if (param.equals("Dyed", ignoreCase = true)) {
            activity.setIDyed(progress)
        } else if (param.equals("Cutting", ignoreCase = true)) {
            activity.setCutting(progress.toString())
        } else if (param.equals("Sewing", ignoreCase = true)) {
            activity.setSewing(progress.toString())
        } else if (param.equals("Finishing", ignoreCase = true)) {
            activity.setFinishing(progress.toString())
        } else if (param.equals("Packing", ignoreCase = true)) {
            activity.setPacking(progress.toString())
        } else if (param.equals("Embellishment", ignoreCase = true)) {
            activity.setEmbellishing(progress.toString())
        }
        // The referenced EditText must be set before the first change. For example, progress 40 is
        // shown as 40%.
        etSlider.element!!.setText("$progress%")
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    /**
     * This runs once when a touch drag ends, so saveData(false) is not called for each
     * intermediate step.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        activity.saveData(false)
    }
}
