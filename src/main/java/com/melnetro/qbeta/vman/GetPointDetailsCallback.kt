/*
 * A callback object whose invoke takes no arguments and does nothing.
 */
package com.melnetro.qbeta.vman

internal object GetPointDetailsCallback: () -> Unit {
    override fun invoke() {
    }
}
