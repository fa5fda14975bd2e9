/*
 * Orders items ascending by NameAndId.position using compareValues; any item that is not a
 * NameAndId makes the cast throw.
 */
package com.melnetro.qbeta.ppm

import com.melnetro.qbeta.models.NameAndId
import java.util.Comparator
import kotlin.comparisons.compareValues

class SchedulePPMActivitySetAvailableDataInlinedSortedBy1<T> :
    Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as NameAndId).position, (b as NameAndId).position)
}
