/*
 * Single shared instance; invoking it has no effect and returns Unit.
 */
package com.melnetro.qbeta

/** Callback for saving the lot size that does nothing. */
internal object AddLotDetailsSaveLotSizeAction : () -> Unit {
    override fun invoke() {
    }
}
