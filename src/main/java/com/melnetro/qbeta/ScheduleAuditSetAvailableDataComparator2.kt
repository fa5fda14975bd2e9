/*
 * Orders Brands by position, smallest first; a null or non-Brands argument makes the cast throw.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.models.Brands

import kotlin.comparisons.compareValues

class ScheduleAuditSetAvailableDataComparator2<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as Brands).position,(b as Brands).position)
    }
}
