/*
 * Gson target pairing the "audits" list with its "summary"; either stays null when its key is
 * absent.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class AuditsData {
    @SerializedName("audits") var auditList: MutableList<Audits>? = null
    @SerializedName("summary") var summary: Summary? = null
}
