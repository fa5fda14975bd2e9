/*
 * Sorts LineItems by sizePosition, smallest first; the unchecked cast fails on other element
 * types.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.models.LineItems

class SelectAllDataComparator2<T> : Comparator<T> {
    override fun compare(obj1: T, obj2: T): Int {
        return compareValues((obj1 as LineItems).sizePosition, (obj2 as LineItems).sizePosition)
    }

}
