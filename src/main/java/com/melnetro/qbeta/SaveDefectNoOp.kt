/*
 * Stateless object callback; calling it has no effect or result.
 */
package com.melnetro.qbeta

internal object SaveDefectNoOp : () -> Unit {
    override fun invoke() {}
}
