/*
 * Orders Information items by ascending iSizePosition; any argument that is not an Information
 * makes the cast throw.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.app.Information
import java.util.Comparator

class AddLotActivitySizePositionComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return (o1 as Information).iSizePosition.compareTo((o2 as Information).iSizePosition)
    }
}
