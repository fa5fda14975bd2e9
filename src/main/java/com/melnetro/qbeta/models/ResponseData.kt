/*
 * Holds a server message, empty by default but nullable.
 */
package com.melnetro.qbeta.models

class ResponseData {
    var message: String? = ""
}
