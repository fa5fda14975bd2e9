/*
 * Single defect entry: the inherited name and id plus three string attributes that default to
 * empty.
 */
package com.melnetro.qbeta.models

class Defects : NameAndId() {
    var nature: String = ""
    var stages: String = ""
    var brands: String = ""
}
