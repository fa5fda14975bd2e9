/*
 * Provides a no-argument callable whose invocation has no effect.
 */
package com.melnetro.qbeta.vman

object SaveSupplyChainNoOp : () -> Unit {
    override fun invoke() {
    }

}
