/*
 * Has the same shape as Auditor: NameAndId plus quonda and protoware, empty by default.
 */
package com.melnetro.qbeta.models

class Auditors: NameAndId() {
    var quonda = ""
    var protoware = ""
}
