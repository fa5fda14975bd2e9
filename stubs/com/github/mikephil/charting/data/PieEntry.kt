// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.data

/** A pie slice: its value is the entry's y, the label is drawn next to it when given. */
class PieEntry(value: Float, internal val label: String?) : Entry(0f, value) {
    constructor(value: Float) : this(value, null)
}
