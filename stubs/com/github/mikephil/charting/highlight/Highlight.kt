// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.highlight

/**
 * A selected entry: its x and y, the index of its data set and, for the charts' own use, the
 * index of the data object holding that set (line data then bar data in a combined chart).
 */
class Highlight(internal val x: Float, internal val y: Float, internal val dataSetIndex: Int) {
    internal var dataIndex = 0

    internal fun equalTo(h: Highlight?): Boolean =
        h != null && h.x == x && h.y == y && h.dataSetIndex == dataSetIndex && h.dataIndex == dataIndex
}
