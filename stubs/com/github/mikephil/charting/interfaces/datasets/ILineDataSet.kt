// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.interfaces.datasets

/** Implemented by LineDataSet; LineData keeps the line sets it is given. */
interface ILineDataSet
