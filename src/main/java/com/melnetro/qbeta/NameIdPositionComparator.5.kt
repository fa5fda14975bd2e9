package com.melnetro.qbeta

import com.melnetro.qbeta.models.NameId

/**
 * Orders NameId entries by position, ascending; compareValues puts a null position first.
 */
class NameIdPositionComparator : Comparator<NameId> {
    override fun compare(a: NameId, b : NameId): Int {
        return compareValues(a.position, b.position)
    }
}
