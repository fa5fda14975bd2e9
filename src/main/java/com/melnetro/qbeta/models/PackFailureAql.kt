/*
 * Pairs a float aql with an integer level, both starting at zero.
 */
package com.melnetro.qbeta.models

class PackFailureAql() {
    var aql: Float = 0.0f
    var level: Int = 0
}
