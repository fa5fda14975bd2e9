package com.melnetro.qbeta

import com.melnetro.qbeta.app.Information

/**
 * Orders Information items by position, ascending. Each item must be an Information with a
 * non-null position, otherwise the cast or !! throws.
 */
class InformationPositionComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o1 as Information).position!!,
            (o2 as Information).position!!
        )
    }
}
