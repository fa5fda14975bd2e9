/*
 * Compares two KeyValue points by sPosition read as an integer, so the rule can be passed wherever
 * a Comparator is expected. Two unreadable positions compare as equal.
 */
package com.melnetro.qbeta

import com.melnetro.qbeta.app.KeyValue

import java.util.Comparator

/**
 * Sorts points numerically by sPosition, so "10" comes after "9"; a null or non-numeric value
 * sorts first, as in the sortBy calls of the measurement screens.
 */
class SortByComparator : Comparator<KeyValue> {
    override fun compare(a: KeyValue, b: KeyValue): Int {
        return compareValues(a.sPosition?.toIntOrNull(), b.sPosition?.toIntOrNull())
    }
}
