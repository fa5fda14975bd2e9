package com.melnetro.qbeta

import com.melnetro.qbeta.models.NameId

/**
 * Orders items by NameId.position, with nulls first. An item that is not a NameId throws
 * ClassCastException.
 */
class NameIdPositionComparator<T> : kotlin.Comparator<T> {
    override fun compare(a: T, b: T): Int = kotlin.comparisons.compareValues(((a as NameId).position as Comparable<*>?), ((b as NameId).position as Comparable<*>?))
}
