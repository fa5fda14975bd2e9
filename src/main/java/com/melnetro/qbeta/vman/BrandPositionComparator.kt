/*
 * Sorts Brands objects by their position value, smallest first, using compareValues.
 */
package com.melnetro.qbeta.vman

import com.melnetro.qbeta.models.Brands

class BrandPositionComparator<T> : Comparator<Brands> {
    override fun compare(a: Brands, b: Brands): Int {
        return compareValues(a.position, b.position)
    }
}
