// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

class LineData() : ChartData<LineDataSet>() {
    constructor(dataSets: List<ILineDataSet?>) : this() {
        for (set in dataSets) if (set is LineDataSet) addDataSet(set)
    }
}
