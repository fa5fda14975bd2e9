package com.melnetro.qbeta

import com.melnetro.qbeta.app.Information

/**
 * Orders Information items by position, ascending; compareValues puts a null position first.
 */
class InformationPositionComparator : Comparator<Information> {
    override fun compare(p0: Information, p1: Information): Int {
        return compareValues(p0.position, p1.position)
    }
}
