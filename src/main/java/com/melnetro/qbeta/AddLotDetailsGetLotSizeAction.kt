/*
 * Single shared instance; invoking it has no effect and returns Unit.
 */
package com.melnetro.qbeta

/** Callback for the lot size request that does nothing. */
internal object AddLotDetailsGetLotSizeAction : () -> Unit {
    override fun invoke() {
    }
}
