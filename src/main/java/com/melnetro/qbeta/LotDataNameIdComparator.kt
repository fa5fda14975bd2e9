/*
 * Compares NameId values by position, so sorting yields ascending position order.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.models.NameId

class LotDataNameIdComparator : Comparator<NameId> {
    override fun compare(a: NameId, b: NameId): Int {
        return compareValues(a.position, b.position)
    }
}
