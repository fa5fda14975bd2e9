/*
 * Returns the activity's default view-model factory each time it is invoked, as a lazily called
 * supplier.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class OverallConclusionFactoryProvider (
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
