/*
 * Returns the activity's default ViewModel factory, read each time it is invoked rather than when
 * built.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class AuditViewModelFactoryProvider(
    private val thisViewModels: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = thisViewModels.defaultViewModelProviderFactory
}
