/*
 * Returns the activity's default ViewModelProvider.Factory whenever invoked, so it can serve as a
 * factory producer.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class LotLineItemsFactoryProducer(private val activity: ComponentActivity)  :  () -> ViewModelProvider.Factory  {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
