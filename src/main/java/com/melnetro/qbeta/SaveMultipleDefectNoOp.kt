/*
 * Empty zero-argument action; invoking it performs no work whatsoever.
 */
package com.melnetro.qbeta

internal object SaveMultipleDefectNoOp : () -> Unit {
    override fun invoke() {}
}
