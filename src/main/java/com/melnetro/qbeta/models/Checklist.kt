/*
 * Checklist item settings kept as strings, each empty until assigned.
 */
package com.melnetro.qbeta.models

class Checklist : NameAndId() {
    var type = ""
    var template = ""
    var mandatory = ""
    var default = ""
}
