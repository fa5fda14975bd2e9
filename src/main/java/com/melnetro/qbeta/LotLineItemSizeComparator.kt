/*
 * Compares LineItems by sizePosition, so sorting puts them in ascending sizePosition order.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.models.LineItems

class LotLineItemSizeComparator : Comparator<LineItems> {
    override fun compare(a: LineItems, b: LineItems): Int {
        return compareValues(a.sizePosition, b.sizePosition)
    }
}
