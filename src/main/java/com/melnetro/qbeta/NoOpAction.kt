/*
 * A single shared callback with no state that does nothing when run.
 */
package com.melnetro.qbeta

internal object NoOpAction : () -> Unit {

    override fun invoke() {
    }
}
