/*
 * Orders Brands by ascending position; any element that is not a Brands throws ClassCastException.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.models.Brands

class SetAvailableDataComparator2<T> : Comparator<T> {
    override fun compare(obj1: T, obj2: T): Int {
        return compareValues((obj1 as Brands).position, (obj2 as Brands).position)
    }

}
