/*
 * Process-wide Application that gives WorkManager a default configuration when asked, and keeps a
 * static foreground flag that screens set through activityResumed and activityPaused.
 */
package com.melnetro.qbeta.app

import android.app.Application
import androidx.work.Configuration

/**
 * Application: tracks whether a screen of the app is in the foreground, and gives WorkManager its
 * configuration (library manifests are not merged, so nothing initialises it on its own).
 */
class QApp : Application(), Configuration.Provider {

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        // Holds only the latest call of activityResumed or activityPaused, so each screen must
        // pair them in lifecycle order.
        var activityVisible = false
        var activityNotVisible = false

        fun activityResumed() {
            activityVisible = true
        }

        fun activityPaused() {
            activityVisible = false
        }
    }
}
