/*
 * A no-op callback; invoking it does nothing and returns Unit.
 */
package com.melnetro.qbeta

object MeasurementMultipleSizesSaveSizeSpecsAction : () -> Unit {
    override fun invoke() {}
}
