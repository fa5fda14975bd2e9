/*
 * Returns the given activity's own ViewModelStore on every call, so ViewModels kept there are
 * scoped to that activity.
 */
package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class ScheduleAuditViewModelStoreProducer(private val thisViewModels: ComponentActivity) :Lambda<ViewModelStore>(0),
    Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = thisViewModels.viewModelStore
}
