/*
 * Plain mutable holder, open for subclassing; strings default to empty, integers to null.
 */
package com.melnetro.qbeta.models

open class NameAndId{
    var id : Int? = null
    var name : String = ""
    var sampleSize : Int? = null
    var dr : String = ""
    var code : String = ""
    var ppm : String = ""
    var selected : String = ""
    var position: Int? = null
}
