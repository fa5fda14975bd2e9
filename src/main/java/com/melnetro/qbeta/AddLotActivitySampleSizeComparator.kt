/*
 * Orders Information items by ascending sampleSize; any argument that is not an Information makes
 * the cast throw.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.app.Information
import java.util.Comparator

class AddLotActivitySampleSizeComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return (o1 as Information).sampleSize.compareTo((o2 as Information).sampleSize)
    }
}
