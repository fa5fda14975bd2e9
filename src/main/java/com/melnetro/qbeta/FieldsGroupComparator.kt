/*
 * Sorts Fields by group; compareValues puts a null group first.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.models.Fields

class FieldsGroupComparator : Comparator<Fields> {
    override fun compare(a: Fields, b : Fields): Int {
        return compareValues(a.group, b.group)
    }
}
