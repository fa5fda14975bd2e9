package com.melnetro.qbeta

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Yields the extras from [extrasProducer] when it gives any, otherwise the activity's
 * default [CreationExtras].
 */

class ScheduleAuditCreationExtrasProducer(
    private val extrasProducer: Function0<CreationExtras>?,
    private val thisViewModels: ComponentActivity
) : Lambda<CreationExtras>(0),
    Function0<CreationExtras> {

    /**
     * A null producer, or one that yields null, falls back to the activity's defaults; the
     * fallback is read on every call.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: thisViewModels.defaultViewModelCreationExtras
}
