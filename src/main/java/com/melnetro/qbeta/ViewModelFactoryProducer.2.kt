package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Supplies the activity's default ViewModel factory each time it is called, as a lazy factory
 * producer.
 */
class ViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
