/*
 * Vendor record inheriting NameAndId, with nested units and location strings.
 */
package com.melnetro.qbeta.models

open class Vendors : NameAndId() {
    var units: List<Vendors>? = null
    var address: String = ""
    var city: String = ""
    var country: String = ""
}
