/*
 * Holds one calendar day's counts plus its audits, which Gson reads from the "audits" key.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class CalAudits {
    var day: Int = 0
    var total: Int = 0
    var completed: Int = 0
    var pending: Int = 0
    @SerializedName("audits") var auditList: MutableList<Audits>? = null
}
