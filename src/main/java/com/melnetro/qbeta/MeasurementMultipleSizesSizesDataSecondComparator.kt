/*
 * Orders items by their NameId position; an element that is not a NameId, including null, fails
 * the cast.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.models.NameId

import java.util.Comparator

class MeasurementMultipleSizesSizesDataSecondComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as NameId).position, (b as NameId).position)
    }

}
