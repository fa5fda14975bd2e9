/*
 * Sorts NameAndId values by ascending position; a null or non-NameAndId argument makes the cast
 * throw.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.models.NameAndId

import kotlin.comparisons.compareValues

class ScheduleLineSetAvailableDataComparator1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as NameAndId).position,(b as NameAndId).position)
    }
}
