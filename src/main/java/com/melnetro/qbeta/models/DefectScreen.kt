/*
 * Defect-entry screen settings parsed by Gson: ShowMandatory objects for size, color, style and
 * repairability, plus top defects and flag strings that start empty.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class DefectScreen {
    @SerializedName("size")
    var size: ShowMandatory? = null

    @SerializedName("color")
    var color: ShowMandatory? = null

    @SerializedName("style")
    var style: ShowMandatory? = null

    @SerializedName("repairability")
    var repairability: ShowMandatory? = null

    var topDefects: TopDefects? = null
    var defectAreaAsPosition = ""
    var galleryOption = ""
    var pictureMandatory = ""
    var add = ""
    var edit = ""
    var defectCarryover = ""
    var copyDefectToAll = ""
    var delete = ""
}
