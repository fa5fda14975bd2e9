package com.melnetro.qbeta

import com.melnetro.qbeta.models.NameId

class NameIdPositionComparator: Comparator<NameId?> {
    override fun compare(o1: NameId?, o2: NameId?): Int {
        // Orders by position ascending; throws on a null element.
        return compareValues(o1!!.position,o2!!.position)
    }
}
