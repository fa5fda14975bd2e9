/*
 * Returns the activity's view-model store on each call, scoping view models to that activity.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class OverallConclusionStoreProvider (
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
