/*
 * Gives view model creation extras from the given producer, or the activity's defaults when that
 * producer or its result is null.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class DefectSubmitionCreationExtrasProducer(private val extrasProducer: (() -> CreationExtras?)?, private val activity: ComponentActivity) : () -> CreationExtras {
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
