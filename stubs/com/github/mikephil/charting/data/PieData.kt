// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.data

class PieData(dataSet: PieDataSet) : ChartData<PieDataSet>() {
    init {
        addDataSet(dataSet)
    }

    internal val dataSet: PieDataSet get() = mDataSets[0]
}
