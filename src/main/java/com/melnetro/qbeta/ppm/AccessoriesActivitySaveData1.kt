/*
 * A shared no-argument callback that does nothing: invoke calls the empty onInvoke.
 */
package com.melnetro.qbeta.ppm

import kotlin.jvm.internal.Lambda

internal object AccessoriesActivitySaveData1 : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        onInvoke()
    }

    fun onInvoke() {}
}
