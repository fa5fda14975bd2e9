/*
 * Plain holder of two nullable strings, both null until set.
 */
package com.melnetro.qbeta.models

/**
 * Result of a local save, passed around as JSON: status is "OK" or "ERROR", message is the text
 * to show (or the saved JSON itself).
 */
class StatusData {
    var status: String? = null
    var message: String? = null
}
