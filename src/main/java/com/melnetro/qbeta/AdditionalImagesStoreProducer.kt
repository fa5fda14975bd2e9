/*
 * Returns the activity's ViewModelStore on each call, as a zero-argument producer function.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class AdditionalImagesStoreProducer(private val activity: ComponentActivity)  :  () -> ViewModelStore  {
    override fun invoke() = activity.viewModelStore
}
