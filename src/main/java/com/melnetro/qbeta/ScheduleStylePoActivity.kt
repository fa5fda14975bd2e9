/*
 * Reuses the schedule screen of ScheduleAuditActivity with two overrides: isPoStyle is false, and
 * the answer to the schedule request goes to a ScheduleAuditCallback.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.app.ProgressBox
import okhttp3.Callback

/**
 * Schedules a Quonda audit for reports whose scheduleFlow is neither "PoStyle" nor "Style": the
 * brand's styles are picked first (quonda/brand-styles.php), then the POs, colours and sizes of
 * their line items for the chosen vendor (quonda/vendor-pos.php with Styles). The rest of the
 * screen is ScheduleAuditActivity's.
 */
class ScheduleStylePoActivity : ScheduleAuditActivity() {

    override val isPoStyle = false

    /**
     * Each call builds a new callback tied to the progress box it is given.
     */
    override fun scheduleCallback(progressBox: ProgressBox): Callback = ScheduleAuditCallback(this, progressBox)
}
