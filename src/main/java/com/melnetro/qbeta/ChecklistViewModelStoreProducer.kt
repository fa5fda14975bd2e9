/*
 * Returns the activity's own ViewModelStore on each call, so any ViewModels obtained through it
 * share the activity's lifetime.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ChecklistViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
