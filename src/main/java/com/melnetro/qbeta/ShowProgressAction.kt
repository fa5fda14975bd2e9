/*
 * Turns showing the progress box into a callable action that reads the activity's context only
 * when it runs.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.app.ProgressBox

internal class ShowProgressAction(
    private val progressBox: ProgressBox,
    private val activity: WorkmanshipChecklistActivity
) : () -> Unit {

    override fun invoke() {
        progressBox.show(activity.context)
    }
}
