// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls.
package com.github.mikephil.charting.components

abstract class ComponentBase {
    @set:JvmName("setEnabledValue")
    var isEnabled = true

    fun setEnabled(enabled: Boolean) { isEnabled = enabled }
}
