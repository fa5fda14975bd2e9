/*
 * A shared function object with no arguments that does nothing when it is called.
 */
package com.melnetro.qbeta.vman

internal object NoOpGetPointDetails : () -> Unit {
    override fun invoke() {
        // No-op Function
    }
}
