/*
 * Orders Information items by sampleSize ascending; a null element throws NullPointerException.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.app.Information

class SampleSizeComparator: Comparator<Information?> {
    override fun compare(o1: Information?, o2: Information?): Int {
        return compareValues(o1!!.sampleSize,o2!!.sampleSize)
    }
}
