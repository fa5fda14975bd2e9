/*
 * Extends NameAndId with brand settings stored as strings, each defaulting to empty.
 */
package com.melnetro.qbeta.models

class Brands : NameAndId() {
    var vendors: String? = ""
    var inspectionLevel: String? = ""
    var logo: String? = ""
    var aqlMajor: String? = ""
    var aqlMinor: String? = ""
}
