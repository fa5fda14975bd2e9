/*
 * Callback with no arguments whose invocation does nothing at all.
 */
package com.melnetro.qbeta

internal object RotateImageNoOp : () -> Unit {
    override fun invoke() {}
}
