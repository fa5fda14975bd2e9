/*
 * Orders Information items by lotSize ascending; a null element throws NullPointerException.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.app.Information

class LotSizeComparator: Comparator<Information?> {
    override fun compare(o1: Information?, o2: Information?): Int {
        return compareValues(o1!!.lotSize,o2!!.lotSize)
    }
}
