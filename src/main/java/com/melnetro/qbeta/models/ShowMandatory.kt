/*
 * String flags plus style and size id lists, each starting empty.
 */
package com.melnetro.qbeta.models

class ShowMandatory {
    var show: String = ""
    var mandatory: String = ""
    var editable: String = ""
    var styleId: ArrayList<String> = ArrayList()
    var sizeId: ArrayList<String> = ArrayList()
}
