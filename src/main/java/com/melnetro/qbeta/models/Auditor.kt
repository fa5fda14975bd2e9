/*
 * Extends NameAndId with quonda and protoware strings, both empty by default.
 */
package com.melnetro.qbeta.models

class Auditor: NameAndId() {
    var quonda = ""
    var protoware = ""
}
