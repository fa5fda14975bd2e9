package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

import kotlin.jvm.internal.Lambda

/**
 * Gives the activity's ViewModelStore each time it is invoked, as a zero-argument function.
 */
class ViewModelStoreProducer(private val activity: ComponentActivity) : Lambda<ViewModelStore>(0), Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
