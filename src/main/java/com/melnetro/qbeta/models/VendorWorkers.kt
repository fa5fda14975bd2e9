/*
 * Extends NameAndId with vendorId, reports and stages strings, each empty by default.
 */
package com.melnetro.qbeta.models

class VendorWorkers : NameAndId() {
    var vendorId: String = ""
    var reports: String = ""
    var stages: String = ""
}
