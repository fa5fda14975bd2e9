/*
 * Orders LineItems by sizePosition, smallest first; casting anything other than a LineItems
 * throws.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.models.LineItems

import kotlin.comparisons.compareValues

class ScheduleAuditSelectAllDataComparator2<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as LineItems).sizePosition,(b as LineItems).sizePosition)
    }
}
