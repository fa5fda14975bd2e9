/*
 * Holds two AuditStats lists, read from the JSON keys auditStats and timeStats; either may be
 * null.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class GraphsData {
    @SerializedName("auditStats")
    var auditStats: List<AuditStats>? = null

    @SerializedName("timeStats")
    var timeStats: List<AuditStats>? = null
}
