/*
 * Gson-mapped defect category holding the inherited name and id, an optional nested defects list,
 * and string attributes that default to empty.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class DefectTypes : NameAndId() {

    @SerializedName("defects")
    var defects: List<Defects>? = null
    var stages: String = ""
    var color: String = ""
    var pending: String = ""
    var packing: String = ""
    var nature: String = ""
    var brands: String = ""
    var labeling: String = ""
}
