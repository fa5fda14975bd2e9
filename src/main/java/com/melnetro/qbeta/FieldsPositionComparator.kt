/*
 * Sorts Fields by position, with a null position ordered first.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.models.Fields

class FieldsPositionComparator : Comparator<Fields> {
    override fun compare(a: Fields, b : Fields): Int {
        return compareValues(a.position, b.position)
    }
}
