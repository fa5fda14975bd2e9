/*
 * Stateless singleton no-op: calling it runs nothing and returns Unit immediately.
 */
package com.melnetro.qbeta

internal object SavePhotosCallback : () -> Unit {
    override fun invoke() {}
}
