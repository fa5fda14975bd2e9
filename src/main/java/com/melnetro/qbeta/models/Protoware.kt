/*
 * Holds lists of audit types, categories, certifications, reports and washes as parsed by Gson;
 * any key missing from the JSON leaves its list null.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class Protoware {
    @SerializedName("auditTypes")
    var auditTypes: List<NameAndId>? = null

    @SerializedName("categories")
    var categories: List<NameAndId>? = null

    @SerializedName("certifications")
    var certifications: List<NameAndId>? = null

    @SerializedName("reports")
    var reports: List<Reports>? = null

    @SerializedName("washes")
    var washes: List<NameAndId>? = null
}
