/*
 * Compares records as Brands, casting each argument before comparing positions.
 */
package com.melnetro.qbeta.protoware

import com.melnetro.qbeta.models.Brands

import java.util.Comparator

// Orders brands by their position.
class BrandsPositionComparator<T> : Comparator<Any> {
    override fun compare(
        employee1: Any,
        employee2: Any
    ): Int {
        // Non-Brands input throws ClassCastException; null positions sort first.
        return compareValues(
            (employee1 as Brands).position,
            (employee2 as Brands).position
        )
    }
}
