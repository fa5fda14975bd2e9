// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.components

/** Only the on/off switch: the app turns every legend off, and no legend is drawn. */
class Legend : ComponentBase()
