/*
 * A singleton no-argument callback whose invocation runs an empty handler, so calling it has no
 * effect.
 */
package com.melnetro.qbeta

internal object ImagesCallback : () -> Unit {
    override fun invoke() = onInvoke()

    private fun onInvoke() {

    }

}
