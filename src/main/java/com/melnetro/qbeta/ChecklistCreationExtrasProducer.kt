/*
 * Supplies ViewModel creation extras on demand. A producer passed in takes priority, and the
 * activity's default extras are used only when that producer is null.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ChecklistCreationExtrasProducer(private val extrasProducer: (() -> CreationExtras)?,
                                      private val activity: ComponentActivity
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
