/*
 * Mutable holder whose numbers start at zero and whose strings are never null.
 */
package com.melnetro.qbeta.models

class Fields {
var group = 0
var position = 0
var name: String = ""
var type: String = ""
var param: String = ""
}
