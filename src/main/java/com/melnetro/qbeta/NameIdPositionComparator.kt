/*
 * Orders NameId items by position in ascending natural order.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.models.NameId

import kotlin.comparisons.compareValues

class NameIdPositionComparator:Comparator<NameId> {

     override fun compare(o1: NameId, o2: NameId): Int {
        return compareValues(o1.position, o2.position)
    }
}
