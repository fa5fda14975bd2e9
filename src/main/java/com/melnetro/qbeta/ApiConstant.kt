/*
 * Holds one fixed label, read through a StyleLabel instance.
 */
package com.melnetro.qbeta

/**
 * Fixed labels used in messages about the form fields.
 */
object ApiConstant {
    class StyleLabel {
        /**
         * Name of the style field, as in "Select Style".
         */
        val sdStyle: String = "Style"
    }
}
