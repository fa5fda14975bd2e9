/*
 * Produces ViewModel creation extras. A given producer is used when present, and otherwise the
 * activity's default extras are returned.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class SummaryCreationExtrasProducer(private val extrasProducer: (() -> CreationExtras)?,
                                      private val activity: ComponentActivity
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
