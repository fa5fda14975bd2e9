/*
 * Single shared instance usable wherever a parameterless Unit-returning function is expected.
 */
package com.melnetro.qbeta

internal object OverallConclusionGetData : () -> Unit {
    override fun invoke() {
        // No-op callback
    }
}
