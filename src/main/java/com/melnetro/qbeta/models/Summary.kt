/*
 * Holds sample counts and audit and sample summaries that Gson fills from JSON, and it is not
 * Parcelable.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class Summary {
    var inspectedSamples: Int? = null
    var pendingSamples: Int? = null
    var totalSamples: Int? = null

    @SerializedName("audits")
    var audits: AuditsSummary? = null


    @SerializedName("samples")
    var samples: AuditsSummary? = null
}
