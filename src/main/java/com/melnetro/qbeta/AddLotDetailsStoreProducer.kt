/*
 * Returns the activity's ViewModelStore on every invoke, reading it from the activity only at that
 * moment.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * A simple delegate to wrap
 * [androidx.activity.ComponentActivity.viewModelStore]
 * to make it lazy
 */
class AddLotDetailsStoreProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
