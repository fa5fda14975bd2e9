/*
 * Orders Information items by ascending position; compareValues places a null position before any
 * value.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.app.Information

class InformationPositionComparator : Comparator<Information> {
    override fun compare(o1: Information, o2: Information): Int {
        return compareValues(
            o1.position,
            o2.position
        )
    }
}
