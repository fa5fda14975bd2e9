/*
 * Yields creation extras from the supplied producer, or the activity's default extras when that
 * producer is null.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class LotLineItemsExtrasProducer(private val extrasProducer: (() -> CreationExtras)?, private val activity: ComponentActivity )  :  () -> CreationExtras  {
    override fun invoke() = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
