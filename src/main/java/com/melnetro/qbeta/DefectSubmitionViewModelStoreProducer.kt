/*
 * Each call returns the activity's view model store, which ties view models to the activity.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class DefectSubmitionViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
