/*
 * Orders items by their NameId position; an element that is not a NameId throws
 * ClassCastException.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.models.NameId

import java.util.Comparator

class MeasurementStartSizesDataComparator<T> : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as NameId).position, (b as NameId).position)
}
