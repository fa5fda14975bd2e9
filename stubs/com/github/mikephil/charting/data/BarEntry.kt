// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.data

class BarEntry(x: Float, y: Float) : Entry(x, y)
