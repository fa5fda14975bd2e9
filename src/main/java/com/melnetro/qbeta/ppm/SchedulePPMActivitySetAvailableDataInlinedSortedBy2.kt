/*
 * Orders Brands items ascending by position; a cast throws for any other type.
 */
package com.melnetro.qbeta.ppm

import com.melnetro.qbeta.models.Brands
import java.util.Comparator
import kotlin.comparisons.compareValues

class SchedulePPMActivitySetAvailableDataInlinedSortedBy2<T> :
    Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Brands).position, (b as Brands).position)
}
