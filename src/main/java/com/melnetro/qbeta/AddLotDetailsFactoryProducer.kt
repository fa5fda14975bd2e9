/*
 * Returns the activity's default ViewModel factory each time it is invoked, reading it from the
 * activity only at that moment.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * A simple delegate to wrap the parameter to
 * [androidx.activity.ComponentActivity.defaultViewModelProviderFactory]
 * to make it lazy
 */
class AddLotDetailsFactoryProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
