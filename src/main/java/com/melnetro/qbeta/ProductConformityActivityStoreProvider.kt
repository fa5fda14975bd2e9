/*
 * Hands out the activity's own ViewModelStore when invoked, so view models obtained through it are
 * scoped to that activity.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ProductConformityActivityStoreProvider(
    private val activity: ComponentActivity
) : kotlin.jvm.functions.Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
