/*
 * Groups lists that Gson fills from matching JSON keys, with NameAndId, Reports, DefectTypes and
 * VendorWorkers as element types; each list stays null when its key is absent.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class Quonda {
    @SerializedName("aqlStandards")
    var aqlStandards: List<NameAndId>? = null

    @SerializedName("assortmentDefects")
    var assortmentDefects: List<Reports>? = null

    /**
     * Unlike the other lists here, audit results are parsed as DefectTypes elements.
     */
    @SerializedName("auditResults")
    var auditResults: List<DefectTypes>? = null

    @SerializedName("auditSections")
    var auditSections: List<NameAndId>? = null

    @SerializedName("auditStages")
    var auditStages: List<NameAndId>? = null

    @SerializedName("countryBlocks")
    var countryBlocks: List<Reports>? = null

    @SerializedName("inspectionLevels")
    var inspectionLevels: List<NameAndId>? = null

    @SerializedName("productConformity")
    var productConformity: List<Reports>? = null

    @SerializedName("reports")
    var reports: List<Reports>? = null

    @SerializedName("vendorWorkers")
    var vendorWorkers: List<VendorWorkers>? = null
}
