// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.utils

class MPPointF(var x: Float, var y: Float)
