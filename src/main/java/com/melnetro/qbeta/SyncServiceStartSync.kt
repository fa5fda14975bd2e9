/*
 * Starts a sync from the service's start intent. With a network it marks the final service as
 * running, sets up the shared executor and schedules work. Without one, it clears pending request
 * keys, stops the service and removes its notification.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.util.Log

internal fun SyncService.startSync(intent: Intent?) {
    if (intent == null) return

    sAppDir = Common.getAppDir(applicationContext)

    if (Common.isNetworkAvailable(applicationContext)) {
        try {
            Common.isFinalServiceRunning = true
            Common.initializeExecutor()
            scheduleThread()
        } catch (e: java.lang.Exception) {
            Common.isFinalServiceRunning = false
        }
        Log.e(Common.SYNC_TAG, "Sync started")
    } else {
        Common.isFinalServiceRunning = false
        Common.alRequests.clear()
        stopSelf()
        removeNotification()
    }
}
