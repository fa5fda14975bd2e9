/*
 * Orders Information items by iSizePosition ascending; a null element throws NullPointerException.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.app.Information

class ISizePositionComparator: Comparator<Information?> {
    override fun compare(o1: Information?, o2: Information?): Int {
        return compareValues(o1!!.iSizePosition,o2!!.iSizePosition)
    }
}
