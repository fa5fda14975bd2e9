/*
 * Orders NameAndId items by ascending position; any other element type throws ClassCastException.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.models.NameAndId

class SetAvailableDataComparator1<T> : Comparator<T> {
    override fun compare(obj1: T, obj2: T): Int {
        return compareValues((obj1 as NameAndId).position, (obj2 as NameAndId).position)
    }

}
