/*
 * Returns the caller's extras producer result when one is given, otherwise the activity's default
 * creation extras; nothing is read from the activity until invoke runs.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * A simple delegate to wrap the default value to
 * [androidx.activity.ComponentActivity.defaultViewModelCreationExtras]
 * to make it lazy
 */
class AddLotDetailsExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras =
        // Default value coming from the activity delegate
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
