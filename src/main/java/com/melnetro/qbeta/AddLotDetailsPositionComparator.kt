/*
 * Sorts NameId entries by ascending position. compareValues places a null position, if the type
 * allows one, before any other, and a non-NameId argument makes the cast throw.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.models.NameId
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders sizes by their position. */
class AddLotDetailsPositionComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return compareValues((o1 as NameId).position, (o2 as NameId).position)
    }
}
