/*
 * Holds view, add, edit and delete values as strings, each defaulting empty.
 */
package com.melnetro.qbeta.models

class SchedulesAudits {
    var view: String = ""
    var add: String = ""
    var edit: String = ""
    var delete: String = ""
}
