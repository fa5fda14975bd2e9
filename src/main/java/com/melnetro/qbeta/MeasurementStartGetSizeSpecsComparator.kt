/*
 * Orders KeyValue items by sPosition converted with toInt; a null sPosition fails the !! check.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.app.KeyValue

import java.util.Comparator

class MeasurementStartGetSizeSpecsComparator<T> : Comparator<Any> {
    override fun compare(a: Any?, b: Any?) : Int {
        return compareValues((a as KeyValue).sPosition!!.toInt(), (b as KeyValue).sPosition!!.toInt())
    }
}
