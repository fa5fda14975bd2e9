// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
// Written in Java, as in the library, so that Kotlin implementations may declare the parameters
// either nullable or not.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
