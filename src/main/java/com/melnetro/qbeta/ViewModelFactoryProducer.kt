package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

import kotlin.jvm.internal.Lambda

/**
 * Gives the activity's default ViewModel factory each time it is invoked, as a zero-argument
 * function.
 */
class ViewModelFactoryProducer(private val activity: ComponentActivity) : Lambda<ViewModelProvider.Factory>(0), Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
