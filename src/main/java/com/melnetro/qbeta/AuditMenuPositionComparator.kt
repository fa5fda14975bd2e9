/*
 * Orders items by ascending position, casting each to Information; a null position throws.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.app.Information

class AuditMenuPositionComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o1 as Information).position!!,
            (o2 as Information).position!!
        )
    }
}
