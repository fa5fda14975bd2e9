/*
 * A single shared no-argument action that does nothing when invoked.
 */
package com.melnetro.qbeta

internal object EmptyAuditAction : () -> Unit {
    override operator fun invoke() {}
}
